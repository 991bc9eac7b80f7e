/*
 * Stands in for the provisioning service's protocol classes (protoc output in the original
 * library): only the device and SIM info messages the app sends, written by hand in the
 * protobuf wire format. Field numbers:
 *   message ClientDeviceInfo {
 *       enum FlagBit { MULTIPLE_HOME_SCREEN_CAPABILITY = 1; NO_GOOGLE_PROVIDER = 2;
 *           YAHOO_AUTH_CAPABILITY = 4; SNP_OAUTH_CAPABILITY = 8; EMAIL_VERIFICATION_CAPABILITY = 16;
 *           LOCK_DEVICE_CAPABILITY = 32; STATUS_APP_SYNC_SOURCE_CAPABILITY = 64;
 *           STABLE_4_5_FEATURES_SUPPORT = 128; HSS6_FEATURES_SUPPORT = 256; HSS7_FEATURES_SUPPORT = 512; }
 *       optional string blurVersion = 1; optional string serialNumber = 2; optional string language = 3;
 *       optional string barCode = 4; optional int32 flags = 5; optional ClientSimInfo simInfo = 6; }
 *   message ClientSimInfo { optional string phone = 1; optional string IMSI = 2; }
 * flags is an OR of FlagBit numbers.
 */
package com.motorola.blur.service.provisioning.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ProvisioningProtocol {
    private ProvisioningProtocol() {
    }

    /**
     * What the messages share: writing and reading the wire format field by field. Public, with
     * protected hooks, because LegalProtocol's messages (another package) extend it too.
     */
    public abstract static class MessageBase {
        /** Writes the fields that are set, in field number order. */
        protected abstract void writeFields(CodedOutputStream out) throws IOException;

        /** Reads the field with this tag, or returns false if the field is unknown. */
        protected abstract boolean readField(CodedInputStream in, int wireTag) throws IOException;

        /** The name of a required field that is not set, or null. */
        protected abstract String missingField();

        public final void writeTo(OutputStream output) throws IOException {
            CodedOutputStream out = CodedOutputStream.newInstance(output);
            writeFields(out);
            out.flush();
        }

        public final byte[] toByteArray() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                writeTo(bytes);
            } catch (IOException e) {
                throw new IllegalStateException("writing to a byte array failed", e);
            }
            return bytes.toByteArray();
        }

        protected static <M extends MessageBase> M parse(M message, byte[] data)
                throws InvalidProtocolBufferException {
            CodedInputStream in = CodedInputStream.newInstance(data);
            try {
                for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                    if (!message.readField(in, tag)) {
                        in.skipField(tag);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage());
            }
            String missing = message.missingField();
            if (missing != null) {
                throw new InvalidProtocolBufferException(
                        message.getClass().getSimpleName() + " is missing required field " + missing);
            }
            return message;
        }

        protected static <T> T checkNotNull(T value) {
            if (value == null) {
                throw new NullPointerException();
            }
            return value;
        }
    }

    public static final class ClientDeviceInfo extends MessageBase {
        /**
         * Unlike the FlagBit enum protoc generates, this one has no static valueOf(int), so a
         * single FlagBit number cannot be mapped back to its constant here; only getNumber() links
         * a constant to its number.
         */
        public enum FlagBit {
            MULTIPLE_HOME_SCREEN_CAPABILITY(1),
            NO_GOOGLE_PROVIDER(2),
            YAHOO_AUTH_CAPABILITY(4),
            SNP_OAUTH_CAPABILITY(8),
            EMAIL_VERIFICATION_CAPABILITY(16),
            LOCK_DEVICE_CAPABILITY(32),
            STATUS_APP_SYNC_SOURCE_CAPABILITY(64),
            STABLE_4_5_FEATURES_SUPPORT(128),
            HSS6_FEATURES_SUPPORT(256),
            HSS7_FEATURES_SUPPORT(512);

            private final int number;

            private FlagBit(int number) {
                this.number = number;
            }

            public int getNumber() {
                return number;
            }

        }

        /**
         * Unlike protoc's messages, which give each field public hasX() and getX() methods, this
         * stub keeps the has-flags and values private with no getters, so a parsed message can be
         * written out again but not read field by field.
         */
        private boolean hasBlurVersion;
        private String blurVersion = "";
        private boolean hasSerialNumber;
        private String serialNumber = "";
        private boolean hasLanguage;
        private String language = "";
        private boolean hasBarCode;
        private String barCode = "";
        private boolean hasFlags;
        private int flags;
        private boolean hasSimInfo;
        private ClientSimInfo simInfo = ClientSimInfo.newBuilder().build();

        private ClientDeviceInfo() {
        }

        protected void writeFields(CodedOutputStream out) throws IOException {
            if (hasBlurVersion) {
                out.writeString(1, blurVersion);
            }
            if (hasSerialNumber) {
                out.writeString(2, serialNumber);
            }
            if (hasLanguage) {
                out.writeString(3, language);
            }
            if (hasBarCode) {
                out.writeString(4, barCode);
            }
            if (hasFlags) {
                out.writeInt32(5, flags);
            }
            if (hasSimInfo) {
                out.writeBytes(6, ByteString.copyFrom(simInfo.toByteArray()));
            }
        }

        protected boolean readField(CodedInputStream in, int wireTag) throws IOException {
            switch (wireTag) {
                case (1 << 3) | 2:
                    hasBlurVersion = true;
                    blurVersion = in.readString();
                    return true;
                case (2 << 3) | 2:
                    hasSerialNumber = true;
                    serialNumber = in.readString();
                    return true;
                case (3 << 3) | 2:
                    hasLanguage = true;
                    language = in.readString();
                    return true;
                case (4 << 3) | 2:
                    hasBarCode = true;
                    barCode = in.readString();
                    return true;
                case (5 << 3) | 0:
                    hasFlags = true;
                    flags = in.readInt32();
                    return true;
                case (6 << 3) | 2:
                    hasSimInfo = true;
                    simInfo = ClientSimInfo.parseFrom(in.readBytes().toByteArray());
                    return true;
                default:
                    return false;
            }
        }

        protected String missingField() {
            return null;
        }

        public static ClientDeviceInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new ClientDeviceInfo(), data);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ClientDeviceInfo result = new ClientDeviceInfo();

            private Builder() {
            }

            public Builder setBlurVersion(String value) {
                result.hasBlurVersion = true;
                result.blurVersion = checkNotNull(value);
                return this;
            }

            public Builder setSerialNumber(String value) {
                result.hasSerialNumber = true;
                result.serialNumber = checkNotNull(value);
                return this;
            }

            public Builder setLanguage(String value) {
                result.hasLanguage = true;
                result.language = checkNotNull(value);
                return this;
            }

            public Builder setBarCode(String value) {
                result.hasBarCode = true;
                result.barCode = checkNotNull(value);
                return this;
            }

            public Builder setFlags(int value) {
                result.hasFlags = true;
                result.flags = value;
                return this;
            }

            /** Builds the given builder, as protoc's setter taking a Builder does. */
            public Builder setSimInfo(ClientSimInfo.Builder value) {
                // Only this Builder overload exists in this stub, whereas protoc also generates a
                // setSimInfo(ClientSimInfo) that takes an already built message.
                result.hasSimInfo = true;
                result.simInfo = value.build();
                return this;
            }

            /** A Builder builds once, as protoc's do. */
            public ClientDeviceInfo build() {
                if (result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                ClientDeviceInfo built = result;
                result = null;
                return built;
            }
        }
    }

    public static final class ClientSimInfo extends MessageBase {
        private boolean hasPhone;
        private String phone = "";
        private boolean hasIMSI;
        private String IMSI = "";

        private ClientSimInfo() {
        }

        protected void writeFields(CodedOutputStream out) throws IOException {
            if (hasPhone) {
                out.writeString(1, phone);
            }
            if (hasIMSI) {
                out.writeString(2, IMSI);
            }
        }

        protected boolean readField(CodedInputStream in, int wireTag) throws IOException {
            switch (wireTag) {
                case (1 << 3) | 2:
                    hasPhone = true;
                    phone = in.readString();
                    return true;
                case (2 << 3) | 2:
                    hasIMSI = true;
                    IMSI = in.readString();
                    return true;
                default:
                    return false;
            }
        }

        protected String missingField() {
            return null;
        }

        public static ClientSimInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new ClientSimInfo(), data);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ClientSimInfo result = new ClientSimInfo();

            private Builder() {
            }

            public Builder setPhone(String value) {
                result.hasPhone = true;
                result.phone = checkNotNull(value);
                return this;
            }

            public Builder setIMSI(String value) {
                result.hasIMSI = true;
                result.IMSI = checkNotNull(value);
                return this;
            }

            /** A Builder builds once, as protoc's do. */
            public ClientSimInfo build() {
                if (result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                ClientSimInfo built = result;
                result = null;
                return built;
            }
        }
    }
}
