/*
 * A fixed URL type, set in code; changing it needs a rebuild.
 */
package com.motorola.blur.service.blur;

/**
 * Which kind of cloud this build talks to.
 */
public final class CloudConfig {
    public static final Configuration.MMApiUrlType MMAPI_URL_TYPE = Configuration.MMApiUrlType.PRODUCTION;

    private CloudConfig() {
    }
}
