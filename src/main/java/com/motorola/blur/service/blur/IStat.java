/*
 * The one method a registered stat implements to render its report line.
 */
package com.motorola.blur.service.blur;

/**
 * A stat registered with BlurServiceMother; report() gives its line of the running-stats report,
 * or null to leave it out.
 */
public interface IStat {
    public String report(boolean dateFirst);
}
