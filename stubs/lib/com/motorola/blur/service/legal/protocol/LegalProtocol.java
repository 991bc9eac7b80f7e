/*
 * Stands in for the legal service's protocol classes (protoc output in the original library):
 * the legal text request and response, written by hand in the protobuf wire format. Field numbers:
 *   message TextRequest {
 *       enum Type { TERMS_OF_SERVICE = 1; PRIVACY_POLICY = 2; }
 *       required Type type = 1; optional ClientDeviceInfo deviceInfo = 2; }
 *   message TextResponse {
 *       enum Error { BAD_PARAM = 1; NOT_FOUND = 2; INTERNAL_SERVER_ERROR = 3; UNKNOWN_ERROR = 4; }
 *       optional string text = 1; optional Error error = 2; }
 * ClientDeviceInfo and MessageBase (the wire-format machinery both messages extend) are
 * ProvisioningProtocol's. parseFrom throws InvalidProtocolBufferException when a required field is
 * missing; an enum number not listed here is skipped as an unknown field.
 */
package com.motorola.blur.service.legal.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol;

import java.io.IOException;

/**
 * Each message writes only the fields whose has-flag is set, reads fields back by wire tag, and is
 * made through a Builder that hands over its one instance and then refuses to build again.
 */
public final class LegalProtocol {
    private LegalProtocol() {
    }

    public static final class TextRequest extends ProvisioningProtocol.MessageBase {
        public enum Type {
            TERMS_OF_SERVICE(1), PRIVACY_POLICY(2);

            private final int number;

            private Type(int number) {
                this.number = number;
            }

            public int getNumber() {
                return number;
            }

            public static Type valueOf(int number) {
                for (Type value : values()) {
                    if (value.number == number) {
                        return value;
                    }
                }
                return null;
            }
        }

        private boolean hasType;
        private Type type = Type.TERMS_OF_SERVICE;
        private boolean hasDeviceInfo;
        private ProvisioningProtocol.ClientDeviceInfo deviceInfo = ProvisioningProtocol.ClientDeviceInfo.newBuilder().build();

        private TextRequest() {
        }

        public Type getType() {
            return type;
        }

        protected void writeFields(CodedOutputStream out) throws IOException {
            if (hasType) {
                out.writeEnum(1, type.getNumber());
            }
            if (hasDeviceInfo) {
                out.writeBytes(2, ByteString.copyFrom(deviceInfo.toByteArray()));
            }
        }

        protected boolean readField(CodedInputStream in, int wireTag) throws IOException {
            switch (wireTag) {
                case (1 << 3) | 0:
                    Type value = Type.valueOf(in.readEnum());
                    if (value != null) {
                        hasType = true;
                        type = value;
                    }
                    return true;
                case (2 << 3) | 2:
                    hasDeviceInfo = true;
                    deviceInfo = ProvisioningProtocol.ClientDeviceInfo.parseFrom(in.readBytes().toByteArray());
                    return true;
                default:
                    return false;
            }
        }

        protected String missingField() {
            return !hasType ? "type" : null;
        }

        public static TextRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new TextRequest(), data);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private TextRequest result = new TextRequest();

            private Builder() {
            }

            public Builder setType(Type value) {
                result.hasType = true;
                result.type = checkNotNull(value);
                return this;
            }

            /** Builds the given builder, as protoc's setter taking a Builder does. */
            public Builder setDeviceInfo(ProvisioningProtocol.ClientDeviceInfo.Builder value) {
                result.hasDeviceInfo = true;
                result.deviceInfo = value.build();
                return this;
            }

            /** A Builder builds once, as protoc's do. */
            public TextRequest build() {
                // Unlike protoc's build(), which throws UninitializedMessageException when the
                // required type was never set, this stub never checks it, so a Builder with no
                // setType call yields a TextRequest whose getType() reads TERMS_OF_SERVICE but
                // which writes no type field at all.
                if (result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                TextRequest built = result;
                result = null;
                return built;
            }
        }
    }

    public static final class TextResponse extends ProvisioningProtocol.MessageBase {
        public enum Error {
            BAD_PARAM(1), NOT_FOUND(2), INTERNAL_SERVER_ERROR(3), UNKNOWN_ERROR(4);

            private final int number;

            private Error(int number) {
                this.number = number;
            }

            public int getNumber() {
                return number;
            }

            public static Error valueOf(int number) {
                for (Error value : values()) {
                    if (value.number == number) {
                        return value;
                    }
                }
                return null;
            }
        }

        private boolean hasText;
        private String text = "";
        private boolean hasError;
        private Error error = Error.BAD_PARAM;

        private TextResponse() {
        }

        public boolean hasText() {
            return hasText;
        }

        public String getText() {
            return text;
        }

        public boolean hasError() {
            return hasError;
        }

        public Error getError() {
            return error;
        }

        protected void writeFields(CodedOutputStream out) throws IOException {
            if (hasText) {
                out.writeString(1, text);
            }
            if (hasError) {
                out.writeEnum(2, error.getNumber());
            }
        }

        protected boolean readField(CodedInputStream in, int wireTag) throws IOException {
            switch (wireTag) {
                case (1 << 3) | 2:
                    hasText = true;
                    text = in.readString();
                    return true;
                case (2 << 3) | 0:
                    Error value = Error.valueOf(in.readEnum());
                    if (value != null) {
                        hasError = true;
                        error = value;
                    }
                    return true;
                default:
                    return false;
            }
        }

        protected String missingField() {
            return null;
        }

        public static TextResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new TextResponse(), data);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private TextResponse result = new TextResponse();

            private Builder() {
            }

            public Builder setText(String value) {
                result.hasText = true;
                result.text = checkNotNull(value);
                return this;
            }

            public Builder setError(Error value) {
                result.hasError = true;
                result.error = checkNotNull(value);
                return this;
            }

            /** A Builder builds once, as protoc's do. */
            public TextResponse build() {
                if (result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                TextResponse built = result;
                result = null;
                return built;
            }
        }
    }
}
