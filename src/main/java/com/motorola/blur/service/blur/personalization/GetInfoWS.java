/*
 * Supplies the info-fetch step of the bootstrap exchange. Its request reuses the shared JSON
 * builder with its own endpoint path and three retries, and its response is parsed by the shared
 * base class unchanged.
 */
package com.motorola.blur.service.blur.personalization;

public class GetInfoWS {

    public static class Request extends PersonalizationWS.Request {
        private static final String BASE_URL = "v1/dm/devices/bootstrap";
        /**
         * Fewer retries than the acknowledgement's ten; written into the request as the string
         * "3".
         */
        private static final int RETRY_COUNT = 3;

        public Request(String bootstrapId, String bootstrapSecret, String appId) {
            super(bootstrapId, bootstrapSecret, appId);
        }

        @Override
        protected String getBaseUrl() {
            return BASE_URL;
        }

        @Override
        protected int getRetryCount() {
            return RETRY_COUNT;
        }
    }

    public static class Response extends PersonalizationWS.Response {
        public Response(String httpResponse) {
            super(httpResponse);
        }
    }
}
