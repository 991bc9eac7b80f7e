/*
 * Maps the error-name string of a failed cloud response to an enum constant, with UNKNOWN catching
 * any name not listed.
 */
package com.motorola.blur.service.blur;

/**
 * The error names the MMApi cloud puts in the "error" field of a failed response.
 */
public final class MMApiError {

    private MMApiError() {
    }

    public enum ErrorType {
        INVALID_SESSION,
        OAUTH_SIGNATURE_INVALID,
        OAUTH_TIMESTAMP_REFUSED,
        NO_MATCHING_SERVICE,
        URI_MISSING_FORMAT_STRING,
        URI_FORMAT_STRING_ERROR,
        ACCESS_DENIED,
        MISSING_PARAMETER,
        INVALID_ARGUMENT,
        PAYLOAD_PARSING_ERROR,
        APP_BLOCKED,
        INVALID_APP,
        CACHE_ITEM_NOT_FOUND,
        UNSUPPORTED_HTTP_METHOD,
        OAUTH_HEADER_MISSING,
        OAUTH_VERSION_REJECTED,
        OAUTH_PARAMETER_ABSENT,
        OAUTH_PARAMETER_REJECTED,
        OAUTH_SIGNATURE_METHOD_REJECTED,
        OAUTH_INVALID_USED_NONCE,
        SIGNED_BODY_HASH_INVALID,
        SIGNED_PAYLOAD_BYTES_READ_ERROR,
        SIGNED_QUERY_STRING_PARAM_ERROR,
        OAUTH_CONSUMER_KEY_REFUSED,
        OAUTH_INVALID_CONSUMER_KEY,
        OAUTH_INVALID_EXPIRED_TOKEN,
        OAUTH_TOKEN_NOT_AUTHORIZED,
        OAUTH_NONCE_DUPLICATED_ERROR,
        RATE_LIMITED,
        INTERNAL_ERROR,
        /**
         * UNKNOWN is what fromName returns when nothing matches, so it must stay among the
         * constants.
         */
        UNKNOWN;

        /**
         * Case-insensitive; a null or unknown name gives UNKNOWN.
         */
        public static ErrorType fromName(String name) {
            // A linear scan comparing names without regard to case, so "rate_limited" gives
            // RATE_LIMITED; equalsIgnoreCase is false for null, so a null name falls through to
            // UNKNOWN.
            for (ErrorType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
