/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.motorola.blur.service.blur;

public class BlurIllegalLengthException extends Exception {
    private static final long serialVersionUID = 1L;

    public BlurIllegalLengthException(String msg) {
        super(msg);
    }
}
