/*
 * Turns failures into ErrorCodes values from two sources: caught exceptions, looked up by their
 * exact class in a table built once in the static initializer, and HTTP status codes, matched in a
 * switch. Each ErrorCodes constant carries a fixed int that toValue returns and fromValue maps
 * back, so codes can travel as plain numbers, as the exception classes beside this one do. Input
 * that neither source knows is logged at info level and becomes UnknownError.
 */
package com.motorola.blur.accounts.exception;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.blur.BlurBadSignatureException;
import com.motorola.blur.service.blur.BlurIllegalLengthException;
import com.motorola.blur.service.blur.BlurOAuthException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class ErrorTranslator {

    private static final Log logger =
        LogFactory.getLog(ErrorTranslator.class.getSimpleName());

    /**
     * Keyed by concrete Class objects, so an exception matches only when its runtime class is
     * exactly a key; subclasses are not found through their parents.
     */
    private static final Map<Class<?>, ErrorCodes> EXCEPTION_TO_CODE;

    static {
        EXCEPTION_TO_CODE = new HashMap<Class<?>, ErrorCodes>();

        EXCEPTION_TO_CODE.put(UnsupportedEncodingException.class, ErrorCodes.InternalError);
        EXCEPTION_TO_CODE.put(ConnectTimeoutException.class, ErrorCodes.ServiceDownError);
        EXCEPTION_TO_CODE.put(HttpHostConnectException.class, ErrorCodes.ServiceDownError);
        EXCEPTION_TO_CODE.put(UnknownHostException.class, ErrorCodes.ServiceDownError);
        // Covers only IOException itself; other IO subclasses need their own entry, as
        // SocketException has below, or they fall to UnknownError.
        EXCEPTION_TO_CODE.put(IOException.class, ErrorCodes.IOError);
        EXCEPTION_TO_CODE.put(SocketTimeoutException.class, ErrorCodes.SocketTimeoutError);
        EXCEPTION_TO_CODE.put(NullPointerException.class, ErrorCodes.NullPointerError);
        EXCEPTION_TO_CODE.put(NoHttpResponseException.class, ErrorCodes.NoServerResponseError);
        EXCEPTION_TO_CODE.put(UnsupportedEncodingException.class, ErrorCodes.InternalError);
        EXCEPTION_TO_CODE.put(InvalidProtocolBufferException.class, ErrorCodes.ProtocolError);
        EXCEPTION_TO_CODE.put(FileNotFoundException.class, ErrorCodes.NotFoundError);
        EXCEPTION_TO_CODE.put(CancellationException.class, ErrorCodes.CancelledError);
        EXCEPTION_TO_CODE.put(SSLException.class, ErrorCodes.SSLError);
        EXCEPTION_TO_CODE.put(SocketException.class, ErrorCodes.IOError);
        EXCEPTION_TO_CODE.put(InvalidParameterException.class, ErrorCodes.InvalidParamsError);
        EXCEPTION_TO_CODE.put(BlurBadSignatureException.class, ErrorCodes.SignatureMismatch);
        EXCEPTION_TO_CODE.put(BlurIllegalLengthException.class, ErrorCodes.IllegalLengthError);
        EXCEPTION_TO_CODE.put(BlurOAuthException.class, ErrorCodes.OAuthError);
    }

    /**
     * These are plain int constants rather than an enum so that toErrorCode(int) can use them as
     * switch case labels.
     */
    public static class HTTP_STATUS_CODES {
        public static final int NONE = 0;
        public static final int OK = 200;
        public static final int INTERNAL_SERVER_ERROR = 500;
        public static final int FORBIDDEN = 403;
        public static final int BAD_REQUEST = 400;
        public static final int ACCEPTED = 202;
        public static final int SERVICE_UNAVAILABLE = 503;
        public static final int BAD_GATEWAY = 502;
        public static final int MOVED_TEMPORARILY = 302;
        public static final int MOVED_PERMANENTLY = 301;
    }

    /**
     * Values step by 10 from None at 10 to TooLargeError at 690, with 30 unused; no two constants
     * share a value, which fromValue relies on to map a number back to one constant.
     */
    public enum ErrorCodes {
        None(10),
        UnknownError(20),
        ProtocolError(40),
        InternalError(50),
        ConnectTimeoutError(60),
        IOError(70),
        SocketTimeoutError(80),
        NullPointerError(90),
        NoServerResponseError(100),
        InternalServerError(110),
        ForbiddenError(120),
        BadRequestError(130),
        InvalidCredsError(140),
        ServiceDownError(150),
        ServiceBusyError(160),
        WrongDevice(170),
        AlreadyExists(180),
        SignatureMismatch(190),
        OAuthError(200),
        NotFoundError(210),
        CancelledError(220),
        InvalidParamsError(230),
        PasswordMismatchError(240),
        RadioDownError(250),
        InvalidPhotoIdError(260),
        MissingPhotoError(270),
        PhotoStorageError(280),
        PhotoSharingError(290),
        InvalidEmailError(300),
        TooManyError(310),
        UnauthorizedError(320),
        ShutdownError(330),
        NotInitializedError(340),
        ResponseResetError(350),
        NotAllowedError(360),
        AccountDisabledError(370),
        AccountNotFound(380),
        ResponseFinishedError(390),
        AlreadyInitializedError(400),
        AccountMovedError(410),
        CaptchaInvalidError(420),
        CaptchaExpiredError(430),
        AccountDeletedError(440),
        SNPError(450),
        SSLError(460),
        SyncPolicyOff(470),
        ServiceUnavailableError(480),
        ExternalServerError(490),
        MaxRetriesExceededError(500),
        BadGatewayError(510),
        IllegalLengthError(520),
        TooLongError(530),
        ServicesDied(540),
        NotLoggedInError(550),
        InvalidSessionError(560),
        AccountRestoreError(570),
        ValidSession(580),
        PushNotAvailableError(590),
        SessionExpiredError(600),
        AccountLockedError(610),
        InvalidAppIdError(620),
        InvalidPasswordFormatError(630),
        InvalidNameFormatError(640),
        InvalidAssociationError(650),
        InvalidTokenError(660),
        AccountUnverifiedError(670),
        InvalidVerificationCode(680),
        TooLargeError(690);

        /**
         * Set once per constant by the constructor; this number, not ordinal(), is what callers
         * see.
         */
        private int mValue;

        ErrorCodes(int value) {
            mValue = value;
        }

        public int toValue() {
            return mValue;
        }

        /**
         * Scans the constants in declaration order and returns the first whose value equals the
         * argument; a value that matches none, such as 30 or 15, yields null rather than
         * UnknownError, so callers must handle null.
         */
        public static ErrorCodes fromValue(int value) {
            for (ErrorCodes ec: ErrorCodes.values()) {
                if (ec.mValue == value) {
                    return ec;
                }
            }
            return null;
        }
    }

    /**
     * Example: a SocketTimeoutException gives SocketTimeoutError, while an IllegalStateException
     * has no entry, so it is logged and becomes UnknownError. A null argument fails at getClass
     * with a NullPointerException.
     */
    public static ErrorCodes toErrorCode(Exception e) {
        ErrorCodes code = EXCEPTION_TO_CODE.get(e.getClass());
        if (code == null) {
            // Logged at info level rather than thrown, so an unmapped exception still produces a
            // usable code.
            logger.info("Unknown exception mapping for: " + e);
            code = ErrorCodes.UnknownError;
        }
        return code;
    }

    /**
     * Seven statuses have cases, with 200 giving None. NONE, MOVED_TEMPORARILY and
     * MOVED_PERMANENTLY have no case, so 0, 302 and 301, like 404, take the default branch.
     */
    public static ErrorCodes toErrorCode(int code) {
        switch (code) {
            case HTTP_STATUS_CODES.INTERNAL_SERVER_ERROR:
                return ErrorCodes.InternalServerError;
            case HTTP_STATUS_CODES.FORBIDDEN:
                return ErrorCodes.ForbiddenError;
            case HTTP_STATUS_CODES.BAD_REQUEST:
                return ErrorCodes.BadRequestError;
            case HTTP_STATUS_CODES.OK:
                return ErrorCodes.None;
            case HTTP_STATUS_CODES.ACCEPTED:
                return ErrorCodes.TooLongError;
            case HTTP_STATUS_CODES.SERVICE_UNAVAILABLE:
                return ErrorCodes.ServiceUnavailableError;
            case HTTP_STATUS_CODES.BAD_GATEWAY:
                return ErrorCodes.BadGatewayError;
            default:
                // The default case only logs; control then leaves the switch and reaches the
                // shared UnknownError return.
                logger.info("unknown error code mapping for: " + code);
        }
        return ErrorCodes.UnknownError;
    }
}
