/*
 * Stand-in for the account service's protocol classes: the protobuf messages that the account and
 * association web services exchange with the app (requests posted by AccountsWSRequest and
 * AssociationsWSRequest, their responses, and the data messages inside them).
 *
 * protoc can't be had here, so the messages are written by hand with only the members the app
 * calls, plus the getters and builder setters the stand-in account server needs to read the
 * requests it serves and build its responses. The bytes are the real protobuf wire format, written and read
 * with protobuf-java 2.3.0's CodedOutputStream and CodedInputStream.
 *
 * Field numbers: each message's SPEC lists its fields in field-number order, starting at 1. Every
 * request begins with app_info = 1 and message_info = 2, every response with error = 1. All fields
 * are optional. Nested messages are length-delimited fields, repeated fields are not packed, and
 * on parse unknown fields, fields with an unexpected wire type and unknown enum numbers are
 * skipped, and a message field that comes twice is merged. Unset getters give the protobuf
 * defaults ("", 0, the first enum constant, an empty message, an empty list); setters throw
 * NullPointerException on null, as protobuf's do.
 */
package com.motorola.blur.service.accounts.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Internal.EnumLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class MotoAccount {
    private MotoAccount() {
    }

    // ---------------------------------------------------------------- enums

    /**
     * The error of every response. Names and numbers are those of the app's
     * ErrorTranslator.ErrorCodes, which turns getError().getNumber() back into its own value.
     */
    public enum ErrorCode implements EnumLite {
        None(10), UnknownError(20), ProtocolError(40), InternalError(50),
        ConnectTimeoutError(60), IOError(70), SocketTimeoutError(80), NullPointerError(90),
        NoServerResponseError(100), InternalServerError(110), ForbiddenError(120),
        BadRequestError(130), InvalidCredsError(140), ServiceDownError(150),
        ServiceBusyError(160), WrongDevice(170), AlreadyExists(180), SignatureMismatch(190),
        OAuthError(200), NotFoundError(210), CancelledError(220), InvalidParamsError(230),
        PasswordMismatchError(240), RadioDownError(250), InvalidPhotoIdError(260),
        MissingPhotoError(270), PhotoStorageError(280), PhotoSharingError(290),
        InvalidEmailError(300), TooManyError(310), UnauthorizedError(320), ShutdownError(330),
        NotInitializedError(340), ResponseResetError(350), NotAllowedError(360),
        AccountDisabledError(370), AccountNotFound(380), ResponseFinishedError(390),
        AlreadyInitializedError(400), AccountMovedError(410), CaptchaInvalidError(420),
        CaptchaExpiredError(430), AccountDeletedError(440), SNPError(450), SSLError(460),
        SyncPolicyOff(470), ServiceUnavailableError(480), ExternalServerError(490),
        MaxRetriesExceededError(500), BadGatewayError(510), IllegalLengthError(520),
        TooLongError(530), ServicesDied(540), NotLoggedInError(550), InvalidSessionError(560),
        AccountRestoreError(570), ValidSession(580), PushNotAvailableError(590),
        SessionExpiredError(600), AccountLockedError(610), InvalidAppIdError(620),
        InvalidPasswordFormatError(630), InvalidNameFormatError(640),
        InvalidAssociationError(650), InvalidTokenError(660), AccountUnverifiedError(670),
        InvalidVerificationCode(680), TooLargeError(690);

        private final int number;
        ErrorCode(int number) { this.number = number; }
        public int getNumber() { return number; }
    }

    /** What a login or restore asks the server to restore on the device. */
    public enum RestoreLevel implements EnumLite {
        ALL(1);

        private final int number;
        RestoreLevel(int number) { this.number = number; }
        public int getNumber() { return number; }
    }

    private static <E extends EnumLite> E forNumber(E[] constants, int number) {
        for (E constant : constants) {
            if (constant.getNumber() == number) {
                return constant;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- machinery

    /** Field types in a Spec; an enum type is its class, a message type is its SPEC. */
    private static final Object STRING = String.class, INT32 = Integer.class, INT64 = Long.class;

    /** A repeated field of the given type. */
    private static final class Repeated {
        final Object type;
        Repeated(Object type) { this.type = type; }
    }

    private static Repeated repeated(Object type) {
        return new Repeated(type);
    }

    /** Names (as in text format) and types of one message's fields, in field-number order. */
    static final class Spec<M extends Message> {
        private final Function<Object[], M> make;
        private final String[] names;
        private final Object[] types;
        private M defaultInstance;

        Spec(Function<Object[], M> make, Object... namesAndTypes) {
            this.make = make;
            names = new String[namesAndTypes.length / 2];
            types = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = (String) namesAndTypes[2 * i];
                types[i] = namesAndTypes[2 * i + 1];
            }
        }

        M defaultInstance() {
            if (defaultInstance == null) {
                defaultInstance = make.apply(new Object[types.length]);
            }
            return defaultInstance;
        }

        /** Makes a message of the values (copied; lists become unmodifiable copies). */
        M create(Object[] values) {
            Object[] copy = values.clone();
            for (int i = 0; i < copy.length; i++) {
                if (copy[i] instanceof List) {
                    copy[i] = Collections.unmodifiableList(
                            new ArrayList<Object>((List<?>) copy[i]));
                }
            }
            return make.apply(copy);
        }

        M merge(Message first, Message second) throws InvalidProtocolBufferException {
            byte[] a = first.toByteArray(), b = second.toByteArray();
            byte[] both = new byte[a.length + b.length];
            System.arraycopy(a, 0, both, 0, a.length);
            System.arraycopy(b, 0, both, a.length, b.length);
            return parse(both);
        }

        @SuppressWarnings("unchecked")
        M parse(byte[] data) throws InvalidProtocolBufferException {
            Object[] values = new Object[types.length];
            CodedInputStream in = CodedInputStream.newInstance(data);
            try {
                for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                    int number = tag >>> 3;
                    Object type = number >= 1 && number <= types.length ? types[number - 1] : null;
                    boolean isRepeated = type instanceof Repeated;
                    if (isRepeated) {
                        type = ((Repeated) type).type;
                    }
                    if (type == null || (tag & 7) != wireType(type)) {
                        if (!in.skipField(tag)) {
                            break;
                        }
                        continue;
                    }
                    Object value = read(in, type);
                    if (value == null) {
                        continue; // an enum number this side does not know
                    }
                    if (!isRepeated && type instanceof Spec && values[number - 1] != null) {
                        // a message field seen again is merged into the earlier one
                        value = ((Spec<?>) type).merge((Message) values[number - 1],
                                (Message) value);
                    }
                    if (!isRepeated) {
                        values[number - 1] = value;
                    } else {
                        if (values[number - 1] == null) {
                            values[number - 1] = new ArrayList<Object>();
                        }
                        ((List<Object>) values[number - 1]).add(value);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage());
            }
            return create(values);
        }
    }

    private static int wireType(Object type) {
        return type == STRING || type instanceof Spec ? 2 : 0;
    }

    private static Object read(CodedInputStream in, Object type) throws IOException {
        if (type == STRING) return in.readString();
        if (type == INT32) return in.readInt32();
        if (type == INT64) return in.readInt64();
        if (type instanceof Spec) return ((Spec<?>) type).parse(in.readBytes().toByteArray());
        return forNumber((EnumLite[]) ((Class<?>) type).getEnumConstants(), in.readEnum());
    }

    private static void write(CodedOutputStream out, int number, Object type, Object value)
            throws IOException {
        if (type == STRING) {
            out.writeString(number, (String) value);
        } else if (type == INT32) {
            out.writeInt32(number, (Integer) value);
        } else if (type == INT64) {
            out.writeInt64(number, (Long) value);
        } else if (type instanceof Spec) {
            out.writeBytes(number, ByteString.copyFrom(((Message) value).toByteArray()));
        } else {
            out.writeEnum(number, ((EnumLite) value).getNumber());
        }
    }

    private static Object defaultValue(Object type) {
        if (type instanceof Repeated) return Collections.emptyList();
        if (type == STRING) return "";
        if (type == INT32) return 0;
        if (type == INT64) return 0L;
        if (type instanceof Spec) return ((Spec<?>) type).defaultInstance();
        return ((Class<?>) type).getEnumConstants()[0];
    }

    /** An immutable message: one value per field, null when unset, a List when repeated. */
    abstract static class Message {
        private final Spec<?> spec;
        private final Object[] values;

        Message(Spec<?> spec, Object[] values) {
            this.spec = spec;
            this.values = values;
        }

        final boolean has(int number) {
            return values[number - 1] != null;
        }

        @SuppressWarnings("unchecked")
        final <T> T get(int number) {
            Object value = values[number - 1];
            return (T) (value != null ? value : defaultValue(spec.types[number - 1]));
        }

        public byte[] toByteArray() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                CodedOutputStream out = CodedOutputStream.newInstance(bytes);
                for (int i = 0; i < values.length; i++) {
                    if (values[i] instanceof List) {
                        for (Object value : (List<?>) values[i]) {
                            write(out, i + 1, ((Repeated) spec.types[i]).type, value);
                        }
                    } else if (values[i] != null) {
                        write(out, i + 1, spec.types[i], values[i]);
                    }
                }
                out.flush();
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException("Serializing to a byte array threw an IOException", e);
            }
        }

        /** Protobuf text format, as generated messages print themselves. */
        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            appendText(text, "");
            return text.toString();
        }

        private void appendText(StringBuilder text, String indent) {
            for (int i = 0; i < values.length; i++) {
                List<?> list = values[i] instanceof List ? (List<?>) values[i]
                        : values[i] != null ? Collections.singletonList(values[i])
                        : Collections.emptyList();
                for (Object value : list) {
                    text.append(indent).append(spec.names[i]);
                    if (value instanceof Message) {
                        text.append(" {\n");
                        ((Message) value).appendText(text, indent + "  ");
                        text.append(indent).append("}\n");
                    } else if (value instanceof String) {
                        // Only backslash, double quote and newline are escaped here; protobuf's
                        // TextFormat also escapes single quotes, tabs, carriage returns and other
                        // control or non-ASCII bytes, so strings holding these print differently.
                        text.append(": \"").append(((String) value).replace("\\", "\\\\")
                                .replace("\"", "\\\"").replace("\n", "\\n")).append("\"\n");
                    } else {
                        text.append(": ").append(value).append('\n');
                    }
                }
            }
        }
    }

    abstract static class BaseBuilder<M extends Message, B extends BaseBuilder<M, B>> {
        private final Spec<M> spec;
        private final Object[] values;

        BaseBuilder(Spec<M> spec) {
            this.spec = spec;
            values = new Object[spec.types.length];
        }

        @SuppressWarnings("unchecked")
        final B set(int number, Object value) {
            if (value == null) {
                throw new NullPointerException();
            }
            values[number - 1] = value;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        final B add(int number, Object value) {
            if (value == null) {
                throw new NullPointerException();
            }
            if (values[number - 1] == null) {
                values[number - 1] = new ArrayList<Object>();
            }
            ((List<Object>) values[number - 1]).add(value);
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        final B addAll(int number, Iterable<?> values) {
            for (Object value : values) {
                add(number, value);
            }
            return (B) this;
        }

        public M build() {
            return spec.create(values);
        }
    }

    /** Every request starts with app_info = 1 and message_info = 2. */
    abstract static class Request extends Message {
        Request(Spec<?> spec, Object[] values) { super(spec, values); }
        public AppInfo getAppInfo() { return get(1); }
    }

    abstract static class RequestBuilder<M extends Request, B extends RequestBuilder<M, B>>
            extends BaseBuilder<M, B> {
        RequestBuilder(Spec<M> spec) { super(spec); }
        public B setAppInfo(AppInfo value) { return set(1, value); }
        public B setMessageInfo(MessageInfo value) { return set(2, value); }
    }

    private static <M extends Request> Spec<M> request(Function<Object[], M> make,
            Object... fields) {
        return new Spec<M>(make, prepend(fields, "app_info", AppInfo.SPEC,
                "message_info", MessageInfo.SPEC));
    }

    /** Every response starts with error = 1, set only when the call failed. */
    abstract static class Response extends Message {
        Response(Spec<?> spec, Object[] values) { super(spec, values); }
        public boolean hasError() { return has(1); }
        public ErrorCode getError() { return get(1); }
    }

    abstract static class ResponseBuilder<M extends Response, B extends ResponseBuilder<M, B>>
            extends BaseBuilder<M, B> {
        ResponseBuilder(Spec<M> spec) { super(spec); }
        public B setError(ErrorCode value) { return set(1, value); }
    }

    private static <M extends Response> Spec<M> response(Function<Object[], M> make,
            Object... fields) {
        return new Spec<M>(make, prepend(fields, "error", ErrorCode.class));
    }

    private static Object[] prepend(Object[] fields, Object... first) {
        Object[] all = new Object[first.length + fields.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(fields, 0, all, first.length, fields.length);
        return all;
    }

    // ---------------------------------------------------------------- data messages

    public static final class MessageInfo extends Message {
        static final Spec<MessageInfo> SPEC = new Spec<MessageInfo>(MessageInfo::new,
                "message_id", STRING, "time_stamp", INT64, "version", INT32);
        private MessageInfo(Object[] values) { super(SPEC, values); }
        public String getMessageId() { return get(1); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends BaseBuilder<MessageInfo, Builder> {
            private Builder() { super(SPEC); }
            public Builder setMessageId(String value) { return set(1, value); }
            public Builder setTimeStamp(long value) { return set(2, value); }
            public Builder setVersion(int value) { return set(3, value); }
        }
    }

    public static final class AppInfo extends Message {
        static final Spec<AppInfo> SPEC = new Spec<AppInfo>(AppInfo::new,
                "app_id", STRING, "app_data", STRING);
        private AppInfo(Object[] values) { super(SPEC, values); }
        public String getAppId() { return get(1); }
        public String getAppData() { return get(2); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends BaseBuilder<AppInfo, Builder> {
            private Builder() { super(SPEC); }
            public Builder setAppId(String value) { return set(1, value); }
            public Builder setAppData(String value) { return set(2, value); }
        }
    }

    public static final class UserProfile extends Message {
        public enum AccountVerificationStatus implements EnumLite {
            UNVERIFIED(1), VERIFIED(2);

            private final int number;
            AccountVerificationStatus(int number) { this.number = number; }
            public int getNumber() { return number; }
        }

        static final Spec<UserProfile> SPEC = new Spec<UserProfile>(UserProfile::new,
                "user_name", STRING, "language", STRING,
                "verification_status", AccountVerificationStatus.class);
        private UserProfile(Object[] values) { super(SPEC, values); }
        public boolean hasUserName() { return has(1); }
        public String getUserName() { return get(1); }
        public String getLanguage() { return get(2); }
        public boolean hasVerificationStatus() { return has(3); }
        public AccountVerificationStatus getVerificationStatus() { return get(3); }
        public static Builder newBuilder() { return new Builder(); }
        public static UserProfile parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends BaseBuilder<UserProfile, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserName(String value) { return set(1, value); }
            public Builder setLanguage(String value) { return set(2, value); }
            public Builder setVerificationStatus(AccountVerificationStatus value) {
                return set(3, value);
            }
        }
    }

    public static final class UserInfo extends Message {
        /** Who vouches for the user: the account service itself, or a sign-in by token. */
        public enum ProviderType implements EnumLite {
            MOTOID(1), GOOGLE(2);

            private final int number;
            ProviderType(int number) { this.number = number; }
            public int getNumber() { return number; }
        }

        static final Spec<UserInfo> SPEC = new Spec<UserInfo>(UserInfo::new,
                "login", STRING, "password", STRING, "token", STRING,
                "provider_type", ProviderType.class, "profile", UserProfile.SPEC);
        private UserInfo(Object[] values) { super(SPEC, values); }
        public boolean hasLogin() { return has(1); }
        public String getLogin() { return get(1); }
        public boolean hasPassword() { return has(2); }
        public String getPassword() { return get(2); }
        public boolean hasToken() { return has(3); }
        public String getToken() { return get(3); }
        public boolean hasProfile() { return has(5); }
        public UserProfile getProfile() { return get(5); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends BaseBuilder<UserInfo, Builder> {
            private Builder() { super(SPEC); }
            public Builder setLogin(String value) { return set(1, value); }
            public Builder setPassword(String value) { return set(2, value); }
            public Builder setToken(String value) { return set(3, value); }
            public Builder setProviderType(ProviderType value) { return set(4, value); }
            public Builder setProfile(UserProfile value) { return set(5, value); }
        }
    }

    public static final class SessionData extends Message {
        static final Spec<SessionData> SPEC = new Spec<SessionData>(SessionData::new,
                "user_id", STRING, "auth_token", STRING, "user_info", UserInfo.SPEC);
        private SessionData(Object[] values) { super(SPEC, values); }
        public String getUserId() { return get(1); }
        public String getAuthToken() { return get(2); }
        public boolean hasUserInfo() { return has(3); }
        public UserInfo getUserInfo() { return get(3); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends BaseBuilder<SessionData, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserId(String value) { return set(1, value); }
            public Builder setAuthToken(String value) { return set(2, value); }
            public Builder setUserInfo(UserInfo value) { return set(3, value); }
        }
    }

    public static final class DeviceInfo extends Message {
        static final Spec<DeviceInfo> SPEC = new Spec<DeviceInfo>(DeviceInfo::new,
                "device_id", STRING, "device_account_id", STRING, "device_type", STRING,
                "device_version", STRING, "device_cloud", STRING, "device_token", STRING,
                "device_secret", STRING, "device_email", STRING);
        private DeviceInfo(Object[] values) { super(SPEC, values); }
        public String getDeviceId() { return get(1); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends BaseBuilder<DeviceInfo, Builder> {
            private Builder() { super(SPEC); }
            public Builder setDeviceId(String value) { return set(1, value); }
            public Builder setDeviceAccountId(String value) { return set(2, value); }
            public Builder setDeviceType(String value) { return set(3, value); }
            public Builder setDeviceVersion(String value) { return set(4, value); }
            public Builder setDeviceCloud(String value) { return set(5, value); }
            public Builder setDeviceToken(String value) { return set(6, value); }
            public Builder setDeviceSecret(String value) { return set(7, value); }
            public Builder setDeviceEmail(String value) { return set(8, value); }
        }
    }

    /** Account settings a token sign-in hands to the server. */
    public static final class AccountInfo extends Message {
        static final Spec<AccountInfo> SPEC = new Spec<AccountInfo>(AccountInfo::new,
                "login", STRING, "password", STRING);
        private AccountInfo(Object[] values) { super(SPEC, values); }
        public boolean hasLogin() { return has(1); }
        public String getLogin() { return get(1); }
        public boolean hasPassword() { return has(2); }
        public static AccountInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }
    }

    public static final class Association extends Message {
        static final Spec<Association> SPEC = new Spec<Association>(Association::new,
                "app_info", AppInfo.SPEC, "device_info", DeviceInfo.SPEC);
        private Association(Object[] values) { super(SPEC, values); }
        public AppInfo getAppInfo() { return get(1); }
        public boolean hasDeviceInfo() { return has(2); }
        public DeviceInfo getDeviceInfo() { return get(2); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends BaseBuilder<Association, Builder> {
            private Builder() { super(SPEC); }
            public Builder setAppInfo(AppInfo value) { return set(1, value); }
            public Builder setDeviceInfo(DeviceInfo value) { return set(2, value); }
        }
    }

    // ---------------------------------------------------------------- account service

    /** account/1/newaccount */
    public static final class NewAccountRequest extends Request {
        static final Spec<NewAccountRequest> SPEC = request(NewAccountRequest::new,
                "user_info", UserInfo.SPEC, "device_info", DeviceInfo.SPEC);
        private NewAccountRequest(Object[] values) { super(SPEC, values); }
        public UserInfo getUserInfo() { return get(3); }
        public boolean hasDeviceInfo() { return has(4); }
        public DeviceInfo getDeviceInfo() { return get(4); }
        public static Builder newBuilder() { return new Builder(); }
        public static NewAccountRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends RequestBuilder<NewAccountRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserInfo(UserInfo value) { return set(3, value); }
            public Builder setDeviceInfo(DeviceInfo value) { return set(4, value); }
        }
    }

    public static final class NewAccountResponse extends Response {
        static final Spec<NewAccountResponse> SPEC = response(NewAccountResponse::new,
                "session", SessionData.SPEC);
        private NewAccountResponse(Object[] values) { super(SPEC, values); }
        public SessionData getSession() { return get(2); }
        public static Builder newBuilder() { return new Builder(); }
        public static NewAccountResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends ResponseBuilder<NewAccountResponse, Builder> {
            private Builder() { super(SPEC); }
            public Builder setSession(SessionData value) { return set(2, value); }
        }
    }

    /** account/1/login */
    public static final class AccountLoginRequest extends Request {
        static final Spec<AccountLoginRequest> SPEC = request(AccountLoginRequest::new,
                "user_info", UserInfo.SPEC, "device_info", DeviceInfo.SPEC,
                "account_info", AccountInfo.SPEC,
                "restore_data_types", repeated(RestoreLevel.class));
        private AccountLoginRequest(Object[] values) { super(SPEC, values); }
        public UserInfo getUserInfo() { return get(3); }
        public boolean hasDeviceInfo() { return has(4); }
        public DeviceInfo getDeviceInfo() { return get(4); }
        public static Builder newBuilder() { return new Builder(); }
        public static AccountLoginRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends RequestBuilder<AccountLoginRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserInfo(UserInfo value) { return set(3, value); }
            public Builder setDeviceInfo(DeviceInfo value) { return set(4, value); }
            public Builder setAccountInfo(AccountInfo value) { return set(5, value); }
            public Builder addAllRestoreDataTypes(Iterable<? extends RestoreLevel> values) {
                return addAll(6, values);
            }
        }
    }

    public static final class AccountLoginResponse extends Response {
        static final Spec<AccountLoginResponse> SPEC = response(AccountLoginResponse::new,
                "session", SessionData.SPEC);
        private AccountLoginResponse(Object[] values) { super(SPEC, values); }
        public boolean hasSession() { return has(2); }
        public SessionData getSession() { return get(2); }
        public static Builder newBuilder() { return new Builder(); }
        public static AccountLoginResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends ResponseBuilder<AccountLoginResponse, Builder> {
            private Builder() { super(SPEC); }
            public Builder setSession(SessionData value) { return set(2, value); }
        }
    }

    /** account/1/validateuser */
    public static final class ValidateAccountRequest extends Request {
        static final Spec<ValidateAccountRequest> SPEC = request(ValidateAccountRequest::new,
                "session", SessionData.SPEC);
        private ValidateAccountRequest(Object[] values) { super(SPEC, values); }
        public SessionData getSession() { return get(3); }
        public static Builder newBuilder() { return new Builder(); }
        public static ValidateAccountRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends RequestBuilder<ValidateAccountRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setSession(SessionData value) { return set(3, value); }
        }
    }

    public static final class ValidateAccountResponse extends Response {
        static final Spec<ValidateAccountResponse> SPEC =
                response(ValidateAccountResponse::new);
        private ValidateAccountResponse(Object[] values) { super(SPEC, values); }
        public static Builder newBuilder() { return new Builder(); }
        public static ValidateAccountResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder
                extends ResponseBuilder<ValidateAccountResponse, Builder> {
            private Builder() { super(SPEC); }
        }
    }

    /** account/1/changelogin */
    public static final class ChangeLoginRequest extends Request {
        static final Spec<ChangeLoginRequest> SPEC = request(ChangeLoginRequest::new,
                "user_info", UserInfo.SPEC, "new_login", STRING);
        private ChangeLoginRequest(Object[] values) { super(SPEC, values); }
        public UserInfo getUserInfo() { return get(3); }
        public String getNewLogin() { return get(4); }
        public static Builder newBuilder() { return new Builder(); }
        public static ChangeLoginRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends RequestBuilder<ChangeLoginRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserInfo(UserInfo value) { return set(3, value); }
            public Builder setNewLogin(String value) { return set(4, value); }
        }
    }

    public static final class ChangeLoginResponse extends Response {
        static final Spec<ChangeLoginResponse> SPEC = response(ChangeLoginResponse::new);
        private ChangeLoginResponse(Object[] values) { super(SPEC, values); }
        public static Builder newBuilder() { return new Builder(); }
        public static ChangeLoginResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends ResponseBuilder<ChangeLoginResponse, Builder> {
            private Builder() { super(SPEC); }
        }
    }

    /** account/1/changepassword */
    public static final class ChangePasswordRequest extends Request {
        static final Spec<ChangePasswordRequest> SPEC = request(ChangePasswordRequest::new,
                "user_info", UserInfo.SPEC, "new_password", STRING);
        private ChangePasswordRequest(Object[] values) { super(SPEC, values); }
        public UserInfo getUserInfo() { return get(3); }
        public String getNewPassword() { return get(4); }
        public static Builder newBuilder() { return new Builder(); }
        public static ChangePasswordRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends RequestBuilder<ChangePasswordRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserInfo(UserInfo value) { return set(3, value); }
            public Builder setNewPassword(String value) { return set(4, value); }
        }
    }

    public static final class ChangePasswordResponse extends Response {
        static final Spec<ChangePasswordResponse> SPEC = response(ChangePasswordResponse::new);
        private ChangePasswordResponse(Object[] values) { super(SPEC, values); }
        public static Builder newBuilder() { return new Builder(); }
        public static ChangePasswordResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder
                extends ResponseBuilder<ChangePasswordResponse, Builder> {
            private Builder() { super(SPEC); }
        }
    }

    /** account/1/forgotpassword; emails are additional addresses to notify. */
    public static final class ForgotPasswordRequest extends Request {
        static final Spec<ForgotPasswordRequest> SPEC = request(ForgotPasswordRequest::new,
                "user_info", UserInfo.SPEC, "device_info", DeviceInfo.SPEC,
                "emails", repeated(STRING));
        private ForgotPasswordRequest(Object[] values) { super(SPEC, values); }
        public UserInfo getUserInfo() { return get(3); }
        public List<String> getEmailsList() { return get(5); }
        public static Builder newBuilder() { return new Builder(); }
        public static ForgotPasswordRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends RequestBuilder<ForgotPasswordRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserInfo(UserInfo value) { return set(3, value); }
            public Builder setDeviceInfo(DeviceInfo value) { return set(4, value); }
            public Builder addAllEmails(Iterable<? extends String> values) {
                return addAll(5, values);
            }
        }
    }

    public static final class ForgotPasswordResponse extends Response {
        static final Spec<ForgotPasswordResponse> SPEC = response(ForgotPasswordResponse::new);
        private ForgotPasswordResponse(Object[] values) { super(SPEC, values); }
        public static Builder newBuilder() { return new Builder(); }
        public static ForgotPasswordResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder
                extends ResponseBuilder<ForgotPasswordResponse, Builder> {
            private Builder() { super(SPEC); }
        }
    }

    /** account/1/resetpassword */
    public static final class ResetPasswordRequest extends Request {
        static final Spec<ResetPasswordRequest> SPEC = request(ResetPasswordRequest::new,
                "user_info", UserInfo.SPEC, "token", STRING);
        private ResetPasswordRequest(Object[] values) { super(SPEC, values); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends RequestBuilder<ResetPasswordRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserInfo(UserInfo value) { return set(3, value); }
            public Builder setToken(String value) { return set(4, value); }
        }
    }

    public static final class ResetPasswordResponse extends Response {
        static final Spec<ResetPasswordResponse> SPEC = response(ResetPasswordResponse::new);
        private ResetPasswordResponse(Object[] values) { super(SPEC, values); }
        public static ResetPasswordResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }
    }

    /** account/1/update */
    public static final class UpdateAccountRequest extends Request {
        static final Spec<UpdateAccountRequest> SPEC = request(UpdateAccountRequest::new,
                "user_info", UserInfo.SPEC);
        private UpdateAccountRequest(Object[] values) { super(SPEC, values); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends RequestBuilder<UpdateAccountRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserInfo(UserInfo value) { return set(3, value); }
        }
    }

    public static final class UpdateAccountResponse extends Response {
        static final Spec<UpdateAccountResponse> SPEC = response(UpdateAccountResponse::new);
        private UpdateAccountResponse(Object[] values) { super(SPEC, values); }
        public static UpdateAccountResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }
    }

    /** account/1/get (by user id and token, or by login and password) and account/1/getaccount. */
    public static final class GetAccountRequest extends Request {
        static final Spec<GetAccountRequest> SPEC = request(GetAccountRequest::new,
                "user_id", STRING, "auth_token", STRING, "login", STRING, "password", STRING);
        private GetAccountRequest(Object[] values) { super(SPEC, values); }
        public boolean hasUserId() { return has(3); }
        public String getUserId() { return get(3); }
        public String getAuthToken() { return get(4); }
        public String getLogin() { return get(5); }
        public String getPassword() { return get(6); }
        public static Builder newBuilder() { return new Builder(); }
        public static GetAccountRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends RequestBuilder<GetAccountRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserId(String value) { return set(3, value); }
            public Builder setAuthToken(String value) { return set(4, value); }
            public Builder setLogin(String value) { return set(5, value); }
            public Builder setPassword(String value) { return set(6, value); }
        }
    }

    public static final class GetAccountResponse extends Response {
        static final Spec<GetAccountResponse> SPEC = response(GetAccountResponse::new,
                "user_info", UserInfo.SPEC);
        private GetAccountResponse(Object[] values) { super(SPEC, values); }
        public boolean hasUserInfo() { return has(2); }
        public UserInfo getUserInfo() { return get(2); }
        public static Builder newBuilder() { return new Builder(); }
        public static GetAccountResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends ResponseBuilder<GetAccountResponse, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserInfo(UserInfo value) { return set(2, value); }
        }
    }

    /** account/1/changestate */
    public static final class ChangeAccountStateRequest extends Request {
        /** The state the account is put in (reenable, disable, unlock, delete). */
        public enum AccountState implements EnumLite {
            ENABLED(1), DISABLED(2), UNLOCKED(3), DELETED(4);

            private final int number;
            AccountState(int number) { this.number = number; }
            public int getNumber() { return number; }
        }

        static final Spec<ChangeAccountStateRequest> SPEC = request(ChangeAccountStateRequest::new,
                "user_info", UserInfo.SPEC, "state", AccountState.class);
        private ChangeAccountStateRequest(Object[] values) { super(SPEC, values); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder
                extends RequestBuilder<ChangeAccountStateRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserInfo(UserInfo value) { return set(3, value); }
            public Builder setState(AccountState value) { return set(4, value); }
        }
    }

    public static final class ChangeAccountStateResponse extends Response {
        static final Spec<ChangeAccountStateResponse> SPEC =
                response(ChangeAccountStateResponse::new);
        private ChangeAccountStateResponse(Object[] values) { super(SPEC, values); }
        public static ChangeAccountStateResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }
    }

    /** account/1/restore */
    public static final class RestoreAccountRequest extends Request {
        static final Spec<RestoreAccountRequest> SPEC = request(RestoreAccountRequest::new,
                "user_id", STRING, "auth_token", STRING, "device_info", DeviceInfo.SPEC,
                "restore_data_types", repeated(RestoreLevel.class));
        private RestoreAccountRequest(Object[] values) { super(SPEC, values); }
        public String getUserId() { return get(3); }
        public String getAuthToken() { return get(4); }
        public List<RestoreLevel> getRestoreDataTypesList() { return get(6); }
        public static Builder newBuilder() { return new Builder(); }
        public static RestoreAccountRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends RequestBuilder<RestoreAccountRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserId(String value) { return set(3, value); }
            public Builder setAuthToken(String value) { return set(4, value); }
            public Builder setDeviceInfo(DeviceInfo value) { return set(5, value); }
            public Builder addAllRestoreDataTypes(Iterable<? extends RestoreLevel> values) {
                return addAll(6, values);
            }
        }
    }

    public static final class RestoreAccountResponse extends Response {
        static final Spec<RestoreAccountResponse> SPEC = response(RestoreAccountResponse::new);
        private RestoreAccountResponse(Object[] values) { super(SPEC, values); }
        public static Builder newBuilder() { return new Builder(); }
        public static RestoreAccountResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder
                extends ResponseBuilder<RestoreAccountResponse, Builder> {
            private Builder() { super(SPEC); }
        }
    }

    /** account/1/validatetoken; the user is named by the login of user_info. */
    public static final class TokenValidationRequest extends Request {
        /** What the token was issued for. */
        public enum TokenType implements EnumLite {
            AUTH(1), EMAIL_CONFIRMATION(2), PASSWORD_RESET(3);

            private final int number;
            TokenType(int number) { this.number = number; }
            public int getNumber() { return number; }
        }

        static final Spec<TokenValidationRequest> SPEC = request(TokenValidationRequest::new,
                "user_info", UserInfo.SPEC, "token", STRING, "type", TokenType.class);
        private TokenValidationRequest(Object[] values) { super(SPEC, values); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends RequestBuilder<TokenValidationRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserInfo(UserInfo value) { return set(3, value); }
            public Builder setToken(String value) { return set(4, value); }
            public Builder setType(TokenType value) { return set(5, value); }
        }
    }

    public static final class TokenValidationResponse extends Response {
        static final Spec<TokenValidationResponse> SPEC =
                response(TokenValidationResponse::new);
        private TokenValidationResponse(Object[] values) { super(SPEC, values); }
        public static TokenValidationResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }
    }

    /** account/1/emailverification: confirms the e-mail given as the login of user_info. */
    public static final class EmailVerificationRequest extends Request {
        static final Spec<EmailVerificationRequest> SPEC = request(EmailVerificationRequest::new,
                "user_info", UserInfo.SPEC, "token", STRING);
        private EmailVerificationRequest(Object[] values) { super(SPEC, values); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder
                extends RequestBuilder<EmailVerificationRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserInfo(UserInfo value) { return set(3, value); }
            public Builder setToken(String value) { return set(4, value); }
        }
    }

    public static final class EmailVerificationResponse extends Response {
        static final Spec<EmailVerificationResponse> SPEC =
                response(EmailVerificationResponse::new);
        private EmailVerificationResponse(Object[] values) { super(SPEC, values); }
        public static EmailVerificationResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }
    }

    /** account/1/sendconfirmationemail */
    public static final class ConfirmationEmailRequest extends Request {
        static final Spec<ConfirmationEmailRequest> SPEC = request(ConfirmationEmailRequest::new,
                "user_info", UserInfo.SPEC, "token", STRING);
        private ConfirmationEmailRequest(Object[] values) { super(SPEC, values); }
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder
                extends RequestBuilder<ConfirmationEmailRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setUserInfo(UserInfo value) { return set(3, value); }
            public Builder setToken(String value) { return set(4, value); }
        }
    }

    public static final class ConfirmationEmailResponse extends Response {
        static final Spec<ConfirmationEmailResponse> SPEC =
                response(ConfirmationEmailResponse::new);
        private ConfirmationEmailResponse(Object[] values) { super(SPEC, values); }
        public static ConfirmationEmailResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }
    }

    /** account/1/sendverificationemail; the session carries only user id and auth token. */
    public static final class SendVerifyEmailRequest extends Request {
        static final Spec<SendVerifyEmailRequest> SPEC = request(SendVerifyEmailRequest::new,
                "session", SessionData.SPEC);
        private SendVerifyEmailRequest(Object[] values) { super(SPEC, values); }
        public SessionData getSession() { return get(3); }
        public static Builder newBuilder() { return new Builder(); }
        public static SendVerifyEmailRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends RequestBuilder<SendVerifyEmailRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setSession(SessionData value) { return set(3, value); }
        }
    }

    public static final class SendVerifyEmailResponse extends Response {
        static final Spec<SendVerifyEmailResponse> SPEC =
                response(SendVerifyEmailResponse::new);
        private SendVerifyEmailResponse(Object[] values) { super(SPEC, values); }
        public static Builder newBuilder() { return new Builder(); }
        public static SendVerifyEmailResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder
                extends ResponseBuilder<SendVerifyEmailResponse, Builder> {
            private Builder() { super(SPEC); }
        }
    }

    /** account/1/verifyaccount: the PIN from the verification e-mail. */
    public static final class VerifyAccountRequest extends Request {
        static final Spec<VerifyAccountRequest> SPEC = request(VerifyAccountRequest::new,
                "session", SessionData.SPEC, "pin", STRING);
        private VerifyAccountRequest(Object[] values) { super(SPEC, values); }
        public SessionData getSession() { return get(3); }
        public String getPin() { return get(4); }
        public static Builder newBuilder() { return new Builder(); }
        public static VerifyAccountRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends RequestBuilder<VerifyAccountRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setSession(SessionData value) { return set(3, value); }
            public Builder setPin(String value) { return set(4, value); }
        }
    }

    public static final class VerifyAccountResponse extends Response {
        static final Spec<VerifyAccountResponse> SPEC = response(VerifyAccountResponse::new);
        private VerifyAccountResponse(Object[] values) { super(SPEC, values); }
        public static Builder newBuilder() { return new Builder(); }
        public static VerifyAccountResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder
                extends ResponseBuilder<VerifyAccountResponse, Builder> {
            private Builder() { super(SPEC); }
        }
    }

    /** account/1/getverifiedstatus, by e-mail or user id. */
    public static final class GetVerifiedStatusRequest extends Request {
        static final Spec<GetVerifiedStatusRequest> SPEC = request(GetVerifiedStatusRequest::new,
                "email", STRING, "user_id", STRING);
        private GetVerifiedStatusRequest(Object[] values) { super(SPEC, values); }
        public boolean hasEmail() { return has(3); }
        public String getEmail() { return get(3); }
        public String getUserId() { return get(4); }
        public static Builder newBuilder() { return new Builder(); }
        public static GetVerifiedStatusRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder
                extends RequestBuilder<GetVerifiedStatusRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setEmail(String value) { return set(3, value); }
            public Builder setUserId(String value) { return set(4, value); }
        }
    }

    public static final class GetVerifiedStatusResponse extends Response {
        static final Spec<GetVerifiedStatusResponse> SPEC = response(
                GetVerifiedStatusResponse::new,
                "verification_status", UserProfile.AccountVerificationStatus.class);
        private GetVerifiedStatusResponse(Object[] values) { super(SPEC, values); }
        public UserProfile.AccountVerificationStatus getVerificationStatus() { return get(2); }
        public static Builder newBuilder() { return new Builder(); }
        public static GetVerifiedStatusResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder
                extends ResponseBuilder<GetVerifiedStatusResponse, Builder> {
            private Builder() { super(SPEC); }
            public Builder setVerificationStatus(UserProfile.AccountVerificationStatus value) {
                return set(2, value);
            }
        }
    }

    // ---------------------------------------------------------------- association service

    /**
     * association/1/associationcrud. Add, update and remove carry user_id, auth_token and the
     * association; a get carries the non-null criteria among the other fields.
     */
    public static final class AssociationRequest extends Request {
        public enum Action implements EnumLite {
            GET_ASSOCIATION(1), ADD_ASSOCIATION(2), UPDATE_ASSOCIATION(3), REMOVE_ASSOCIATION(4);

            private final int number;
            Action(int number) { this.number = number; }
            public int getNumber() { return number; }
        }

        static final Spec<AssociationRequest> SPEC = request(AssociationRequest::new,
                "action", Action.class, "user_id", STRING, "auth_token", STRING,
                "login", STRING, "app_id", STRING, "device_id", STRING,
                "global_device_id", STRING, "association", Association.SPEC);
        private AssociationRequest(Object[] values) { super(SPEC, values); }
        public Action getAction() { return get(3); }
        public boolean hasUserId() { return has(4); }
        public String getUserId() { return get(4); }
        public boolean hasAuthToken() { return has(5); }
        public String getAuthToken() { return get(5); }
        public boolean hasLogin() { return has(6); }
        public String getLogin() { return get(6); }
        public boolean hasAppId() { return has(7); }
        public String getAppId() { return get(7); }
        public boolean hasDeviceId() { return has(8); }
        public String getDeviceId() { return get(8); }
        public boolean hasGlobalDeviceId() { return has(9); }
        public String getGlobalDeviceId() { return get(9); }
        public Association getAssociation() { return get(10); }
        public static Builder newBuilder() { return new Builder(); }
        public static AssociationRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends RequestBuilder<AssociationRequest, Builder> {
            private Builder() { super(SPEC); }
            public Builder setAction(Action value) { return set(3, value); }
            public Builder setUserId(String value) { return set(4, value); }
            public Builder setAuthToken(String value) { return set(5, value); }
            public Builder setLogin(String value) { return set(6, value); }
            public Builder setAppId(String value) { return set(7, value); }
            public Builder setDeviceId(String value) { return set(8, value); }
            public Builder setGlobalDeviceId(String value) { return set(9, value); }
            public Builder setAssociation(Association value) { return set(10, value); }
        }
    }

    public static final class AssociationResponse extends Response {
        static final Spec<AssociationResponse> SPEC = response(AssociationResponse::new,
                "associations", repeated(Association.SPEC));
        private AssociationResponse(Object[] values) { super(SPEC, values); }
        public List<Association> getAssociationsList() { return get(2); }
        public static Builder newBuilder() { return new Builder(); }
        public static AssociationResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException { return SPEC.parse(data); }

        public static final class Builder extends ResponseBuilder<AssociationResponse, Builder> {
            private Builder() { super(SPEC); }
            public Builder addAllAssociations(Iterable<? extends Association> values) {
                return addAll(2, values);
            }
        }
    }
}
