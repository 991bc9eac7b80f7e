/*
 * Supplies the acknowledgement step of the bootstrap exchange. Its request reuses the shared JSON
 * builder with its own endpoint path and ten retries, and its response is parsed by the shared
 * base class unchanged.
 */
package com.motorola.blur.service.blur.personalization;

public class AcknowledgeWS {

    public static class Request extends PersonalizationWS.Request {
        private static final String BASE_URL = "v1/dm/devices/bootstrap/ack";
        /**
         * Written into the request JSON as the string "10" under "retries".
         */
        private static final int RETRY_COUNT = 10;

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
