/*
 * Stand-in for the device-provisioning service's exception library: only what this app names.
 */
package com.motorola.dp.exception;

/**
 * A device-provisioning failure; the Error names are what the server's "error" field holds.
 */
public class DPException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum Error {
        OK, DM_INVALID_CREDENTIALS, DM_SERVER_ERROR
    }
}
