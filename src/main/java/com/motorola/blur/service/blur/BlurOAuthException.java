/*
 * A checked exception that carries a message together with its underlying cause.
 */
package com.motorola.blur.service.blur;

public class BlurOAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public BlurOAuthException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
