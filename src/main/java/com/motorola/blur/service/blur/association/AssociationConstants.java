/*
 * Holds the action vocabulary shared by association broadcasts; senders and receivers must agree
 * on these names.
 */
package com.motorola.blur.service.blur.association;

/**
 * Names shared by the association request and response broadcasts.
 */
public final class AssociationConstants {
    private AssociationConstants() {
    }

    /** What an association request asks for; it travels as the constant's name. */
    public enum Action {
        ADD, GET, DELETE
    }
}
