/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.motorola.blur.service.blur;

public class BlurBadSignatureException extends Exception {
    private static final long serialVersionUID = 1L;

    public BlurBadSignatureException(String msg) {
        super(msg);
    }
}
