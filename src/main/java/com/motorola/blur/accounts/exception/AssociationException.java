/*
 * Checked exception that pairs a message with an ErrorTranslator.ErrorCodes value, which
 * getErrorCode exposes as an int, such as 190 for SignatureMismatch.
 */
package com.motorola.blur.accounts.exception;

public class AssociationException extends Exception {

    private static final long serialVersionUID = 1L;
    private ErrorTranslator.ErrorCodes mErrorCode;

    public AssociationException(ErrorTranslator.ErrorCodes errorCode, String errorMsg) {
        super(errorMsg);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode.toValue();
    }

}
