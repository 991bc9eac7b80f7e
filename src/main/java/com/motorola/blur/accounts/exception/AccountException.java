/*
 * Checked exception that carries an ErrorTranslator.ErrorCodes value along with its message, plus
 * an optional extra string that hasExtra reports as present whenever it is non-null.
 */
package com.motorola.blur.accounts.exception;

public class AccountException extends Exception {

    private static final long serialVersionUID = 1L;

    private ErrorTranslator.ErrorCodes mErrorCode;
    private String mExtra = null;

    public AccountException(ErrorTranslator.ErrorCodes errorCode, String errorMsg) {
        super(errorMsg);
        mErrorCode = errorCode;
    }

    public AccountException(ErrorTranslator.ErrorCodes errorCode, String errorMsg, String extra) {
        this(errorCode, errorMsg);
        mExtra = extra;
    }

    public boolean hasExtra() {
        return (mExtra != null);
    }

    public String getExtra() {
        return mExtra;
    }

    /**
     * Returns the code's numeric value, for example 150 for ServiceDownError.
     */
    public int getErrorCode() {
        return mErrorCode.toValue();
    }

}
