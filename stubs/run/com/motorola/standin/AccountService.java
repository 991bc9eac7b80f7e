/*
 * Stand-in for the account and association web services, a plain sign-in service: accounts,
 * sessions, associations and the e-mails it would send are kept in memory, and every answer comes
 * from them. It serves the MotoAccount protocol messages on the stand-in cloud's port:
 * POST /account-service-1.0/ws/account/1/<op> and
 * POST /association-service-1.0/ws/association/1/associationcrud.
 * Errors come back as the response's error field with HTTP 200, as the clients read them.
 */
package com.motorola.standin;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.accounts.protocol.MotoAccount.AppInfo;
import com.motorola.blur.service.accounts.protocol.MotoAccount.Association;
import com.motorola.blur.service.accounts.protocol.MotoAccount.ErrorCode;
import com.motorola.blur.service.accounts.protocol.MotoAccount.SessionData;
import com.motorola.blur.service.accounts.protocol.MotoAccount.UserInfo;
import com.motorola.blur.service.accounts.protocol.MotoAccount.UserProfile;
import com.motorola.blur.service.accounts.protocol.MotoAccount.UserProfile.AccountVerificationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class AccountService {
    public static final String ACCOUNT_PATH = "/account-service-1.0/ws/account/1/";
    public static final String ASSOCIATION_PATH = "/association-service-1.0/ws/association/1/associationcrud";

    /** One account: its login, password, profile and the associations made with it. */
    public static final class Account {
        public final String userId;
        public volatile String login;
        public volatile String password;
        public volatile String userName;
        public volatile String language = "";
        public volatile boolean verified;
        /** The PIN of the last verification e-mail. */
        public volatile String pin;
        /** The restore levels of each restore, in order. */
        public final List<List<MotoAccount.RestoreLevel>> restores = new CopyOnWriteArrayList<>();
        public final List<Association> associations = new CopyOnWriteArrayList<>();

        Account(String userId, String login, String password, String userName) {
            this.userId = userId;
            this.login = login;
            this.password = password;
            this.userName = userName;
        }
    }

    /** An e-mail the service would have sent: to whom, and what for. */
    public static final class Mail {
        public final String to;
        public final String kind;

        Mail(String to, String kind) {
            this.to = to;
            this.kind = kind;
        }
    }

    private static final class Session {
        final String userId;
        volatile boolean expired;

        Session(String userId) {
            this.userId = userId;
        }
    }

    /** A request's answer is an error. */
    private static final class Failure extends Exception {
        final ErrorCode code;

        Failure(ErrorCode code) {
            super(code.name(), null, false, false);
            this.code = code;
        }
    }

    private static AccountService sInstance;

    private final Map<String, Account> mByLogin = new ConcurrentHashMap<>();
    private final Map<String, Account> mById = new ConcurrentHashMap<>();
    private final Map<String, Session> mSessions = new ConcurrentHashMap<>();
    private final AtomicInteger mIds = new AtomicInteger();
    private final Random mRandom = new Random();
    /** Every e-mail sent, oldest first. */
    public final List<Mail> outbox = new CopyOnWriteArrayList<>();

    static void install(StandInCloud cloud) {
        final AccountService s = new AccountService();
        sInstance = s;
        cloud.route("POST", ACCOUNT_PATH + "(\\w+)", req -> s.account(req.param(0), req.body));
        cloud.route("POST", ASSOCIATION_PATH, req -> s.association(req.body));
    }

    /** The service of the stand-in cloud of this process. */
    public static AccountService get() throws Exception {
        StandInCloud.get();
        return sInstance;
    }

    /** The account with the login, or null. */
    public Account find(String login) {
        return login == null ? null : mByLogin.get(key(login));
    }

    /** An account made elsewhere (another phone, the web). */
    public Account add(String login, String password, String userName) throws Exception {
        return create(UserInfo.newBuilder().setLogin(login).setPassword(password)
                .setProfile(UserProfile.newBuilder().setUserName(userName).build()).build());
    }

    /** Makes every session of the account expire, as time would. */
    public void expireSessions(String login) {
        String userId = find(login).userId;
        for (Session s : mSessions.values()) {
            if (s.userId.equals(userId)) {
                s.expired = true;
            }
        }
    }

    private static String key(String login) {
        return login.trim().toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- account service

    private StandInCloud.Response account(String op, byte[] body) throws Exception {
        switch (op) {
            case "newaccount": {
                MotoAccount.NewAccountRequest r = MotoAccount.NewAccountRequest.parseFrom(body);
                MotoAccount.NewAccountResponse.Builder b = MotoAccount.NewAccountResponse.newBuilder();
                try {
                    checkApp(r.getAppInfo());
                    b.setSession(session(create(r.getUserInfo()), r.getAppInfo(), r.hasDeviceInfo() ? r.getDeviceInfo() : null));
                } catch (Failure f) {
                    b.setError(f.code);
                }
                return ok(b.build().toByteArray());
            }
            case "login": {
                MotoAccount.AccountLoginRequest r = MotoAccount.AccountLoginRequest.parseFrom(body);
                MotoAccount.AccountLoginResponse.Builder b = MotoAccount.AccountLoginResponse.newBuilder();
                try {
                    checkApp(r.getAppInfo());
                    b.setSession(session(signIn(r.getUserInfo()), r.getAppInfo(), r.hasDeviceInfo() ? r.getDeviceInfo() : null));
                } catch (Failure f) {
                    b.setError(f.code);
                }
                return ok(b.build().toByteArray());
            }
            case "validateuser": {
                MotoAccount.ValidateAccountRequest r = MotoAccount.ValidateAccountRequest.parseFrom(body);
                MotoAccount.ValidateAccountResponse.Builder b = MotoAccount.ValidateAccountResponse.newBuilder();
                try {
                    checkApp(r.getAppInfo());
                    signedIn(r.getSession().getUserId(), r.getSession().getAuthToken());
                } catch (Failure f) {
                    b.setError(f.code);
                }
                return ok(b.build().toByteArray());
            }
            case "changelogin": {
                MotoAccount.ChangeLoginRequest r = MotoAccount.ChangeLoginRequest.parseFrom(body);
                MotoAccount.ChangeLoginResponse.Builder b = MotoAccount.ChangeLoginResponse.newBuilder();
                try {
                    checkApp(r.getAppInfo());
                    Account a = withPassword(r.getUserInfo());
                    String newLogin = required(r.getNewLogin());
                    if (find(newLogin) != null) {
                        throw new Failure(ErrorCode.AlreadyExists);
                    }
                    mByLogin.remove(key(a.login));
                    a.login = newLogin;
                    mByLogin.put(key(newLogin), a);
                } catch (Failure f) {
                    b.setError(f.code);
                }
                return ok(b.build().toByteArray());
            }
            case "changepassword": {
                MotoAccount.ChangePasswordRequest r = MotoAccount.ChangePasswordRequest.parseFrom(body);
                MotoAccount.ChangePasswordResponse.Builder b = MotoAccount.ChangePasswordResponse.newBuilder();
                try {
                    checkApp(r.getAppInfo());
                    Account a = withPassword(r.getUserInfo());
                    a.password = required(r.getNewPassword());
                } catch (Failure f) {
                    b.setError(f.code);
                }
                return ok(b.build().toByteArray());
            }
            case "forgotpassword": {
                MotoAccount.ForgotPasswordRequest r = MotoAccount.ForgotPasswordRequest.parseFrom(body);
                MotoAccount.ForgotPasswordResponse.Builder b = MotoAccount.ForgotPasswordResponse.newBuilder();
                try {
                    checkApp(r.getAppInfo());
                    Account a = known(r.getUserInfo().getLogin());
                    outbox.add(new Mail(a.login, "password reset"));
                    for (String cc : r.getEmailsList()) {
                        outbox.add(new Mail(cc, "password reset"));
                    }
                } catch (Failure f) {
                    b.setError(f.code);
                }
                return ok(b.build().toByteArray());
            }
            case "get": {
                MotoAccount.GetAccountRequest r = MotoAccount.GetAccountRequest.parseFrom(body);
                MotoAccount.GetAccountResponse.Builder b = MotoAccount.GetAccountResponse.newBuilder();
                try {
                    checkApp(r.getAppInfo());
                    Account a = r.hasUserId() ? signedIn(r.getUserId(), r.getAuthToken())
                            : withPassword(UserInfo.newBuilder().setLogin(r.getLogin()).setPassword(r.getPassword()).build());
                    b.setUserInfo(userInfo(a));
                } catch (Failure f) {
                    b.setError(f.code);
                }
                return ok(b.build().toByteArray());
            }
            case "restore": {
                MotoAccount.RestoreAccountRequest r = MotoAccount.RestoreAccountRequest.parseFrom(body);
                MotoAccount.RestoreAccountResponse.Builder b = MotoAccount.RestoreAccountResponse.newBuilder();
                try {
                    checkApp(r.getAppInfo());
                    signedIn(r.getUserId(), r.getAuthToken()).restores.add(r.getRestoreDataTypesList());
                } catch (Failure f) {
                    b.setError(f.code);
                }
                return ok(b.build().toByteArray());
            }
            case "getverifiedstatus": {
                MotoAccount.GetVerifiedStatusRequest r = MotoAccount.GetVerifiedStatusRequest.parseFrom(body);
                MotoAccount.GetVerifiedStatusResponse.Builder b = MotoAccount.GetVerifiedStatusResponse.newBuilder();
                try {
                    checkApp(r.getAppInfo());
                    Account a = r.hasEmail() ? known(r.getEmail()) : mById.get(r.getUserId());
                    if (a == null) {
                        throw new Failure(ErrorCode.AccountNotFound);
                    }
                    b.setVerificationStatus(status(a));
                } catch (Failure f) {
                    b.setError(f.code);
                }
                return ok(b.build().toByteArray());
            }
            case "sendverificationemail": {
                MotoAccount.SendVerifyEmailRequest r = MotoAccount.SendVerifyEmailRequest.parseFrom(body);
                MotoAccount.SendVerifyEmailResponse.Builder b = MotoAccount.SendVerifyEmailResponse.newBuilder();
                try {
                    checkApp(r.getAppInfo());
                    Account a = signedIn(r.getSession().getUserId(), r.getSession().getAuthToken());
                    a.pin = String.format("%06d", mRandom.nextInt(1000000));
                    outbox.add(new Mail(a.login, "verification " + a.pin));
                } catch (Failure f) {
                    b.setError(f.code);
                }
                return ok(b.build().toByteArray());
            }
            case "verifyaccount": {
                MotoAccount.VerifyAccountRequest r = MotoAccount.VerifyAccountRequest.parseFrom(body);
                MotoAccount.VerifyAccountResponse.Builder b = MotoAccount.VerifyAccountResponse.newBuilder();
                try {
                    checkApp(r.getAppInfo());
                    Account a = signedIn(r.getSession().getUserId(), r.getSession().getAuthToken());
                    if (a.pin == null || !a.pin.equals(r.getPin())) {
                        throw new Failure(ErrorCode.InvalidVerificationCode);
                    }
                    a.verified = true;
                } catch (Failure f) {
                    b.setError(f.code);
                }
                return ok(b.build().toByteArray());
            }
            default:
                return StandInCloud.Response.json(404, "{\"error\":\"NO_SUCH_OPERATION\"}");
        }
    }

    private static void checkApp(AppInfo app) throws Failure {
        if (app.getAppId().isEmpty()) {
            throw new Failure(ErrorCode.InvalidAppIdError);
        }
    }

    private static String required(String value) throws Failure {
        if (value.trim().isEmpty()) {
            throw new Failure(ErrorCode.InvalidParamsError);
        }
        return value;
    }

    private Account create(UserInfo u) throws Failure {
        String login = required(u.getLogin());
        String password = required(u.getPassword());
        Account a = new Account("user-" + mIds.incrementAndGet(), login, password, u.getProfile().getUserName());
        a.language = u.getProfile().getLanguage();
        if (mByLogin.putIfAbsent(key(login), a) != null) {
            throw new Failure(ErrorCode.AlreadyExists);
        }
        mById.put(a.userId, a);
        return a;
    }

    private Account known(String login) throws Failure {
        Account a = find(required(login));
        if (a == null) {
            throw new Failure(ErrorCode.AccountNotFound);
        }
        return a;
    }

    private Account withPassword(UserInfo u) throws Failure {
        Account a = known(u.getLogin());
        if (!a.password.equals(u.getPassword())) {
            throw new Failure(ErrorCode.InvalidCredsError);
        }
        return a;
    }

    /**
     * A sign-in by password, or by a provider's token (which this stand-in has no provider to ask
     * about, so any token of a known login is taken).
     */
    private Account signIn(UserInfo u) throws Failure {
        if (u.hasPassword() || !u.hasToken()) {
            return withPassword(u);
        }
        required(u.getToken());
        return known(u.getLogin());
    }

    /** The account of a live session of that user. */
    private Account signedIn(String userId, String token) throws Failure {
        Session s = mSessions.get(token);
        if (s == null || !s.userId.equals(userId)) {
            throw new Failure(ErrorCode.InvalidSessionError);
        }
        if (s.expired) {
            throw new Failure(ErrorCode.SessionExpiredError);
        }
        return mById.get(userId);
    }

    /** A new session; a device that comes with it is associated with the account. */
    private SessionData session(Account a, AppInfo app, MotoAccount.DeviceInfo device) {
        String token = DeviceRegistry.newToken();
        mSessions.put(token, new Session(a.userId));
        if (device != null) {
            remove(a, Association.newBuilder().setDeviceInfo(device).build());
            a.associations.add(Association.newBuilder().setAppInfo(AppInfo.newBuilder()
                    .setAppId(app.getAppId()).build()).setDeviceInfo(device).build());
        }
        return SessionData.newBuilder().setUserId(a.userId).setAuthToken(token).setUserInfo(userInfo(a)).build();
    }

    private static AccountVerificationStatus status(Account a) {
        return a.verified ? AccountVerificationStatus.VERIFIED : AccountVerificationStatus.UNVERIFIED;
    }

    private static UserInfo userInfo(Account a) {
        return UserInfo.newBuilder().setLogin(a.login).setProfile(UserProfile.newBuilder()
                .setUserName(a.userName).setLanguage(a.language).setVerificationStatus(status(a)).build()).build();
    }

    private static StandInCloud.Response ok(byte[] body) {
        return StandInCloud.Response.bytes(200, body);
    }

    // ---------------------------------------------------------------- association service

    private StandInCloud.Response association(byte[] body) throws Exception {
        MotoAccount.AssociationRequest r = MotoAccount.AssociationRequest.parseFrom(body);
        MotoAccount.AssociationResponse.Builder b = MotoAccount.AssociationResponse.newBuilder();
        try {
            checkApp(r.getAppInfo());
            if (r.getAction() == MotoAccount.AssociationRequest.Action.GET_ASSOCIATION) {
                b.addAllAssociations(find(r));
            } else {
                Account a = r.hasAuthToken() ? signedIn(r.getUserId(), r.getAuthToken()) : mById.get(r.getUserId());
                if (a == null) {
                    throw new Failure(ErrorCode.AccountNotFound);
                }
                change(a, r.getAction(), r.getAssociation());
            }
        } catch (Failure f) {
            b.setError(f.code);
        }
        return ok(b.build().toByteArray());
    }

    /** The associations that meet every criterion the request gives. */
    private List<Association> find(MotoAccount.AssociationRequest r) throws Failure {
        List<Account> accounts = new ArrayList<>(mById.values());
        if (r.hasLogin()) {
            accounts.retainAll(List.of(known(r.getLogin())));
        }
        if (r.hasUserId()) {
            Account a = r.hasAuthToken() ? signedIn(r.getUserId(), r.getAuthToken()) : mById.get(r.getUserId());
            accounts.retainAll(a != null ? List.of(a) : List.of());
        }
        List<Association> found = new ArrayList<>();
        for (Account a : accounts) {
            for (Association as : a.associations) {
                String device = as.getDeviceInfo().getDeviceId();
                if ((!r.hasAppId() || r.getAppId().equals(as.getAppInfo().getAppId()))
                        && (!r.hasDeviceId() || r.getDeviceId().equals(device))
                        && (!r.hasGlobalDeviceId() || r.getGlobalDeviceId().equals(device))) {
                    found.add(as);
                }
            }
        }
        return found;
    }

    private void change(Account a, MotoAccount.AssociationRequest.Action action, Association as) throws Failure {
        boolean exists = !matching(a, as).isEmpty();
        switch (action) {
            case ADD_ASSOCIATION:
                required(as.getAppInfo().getAppId());
                if (exists) {
                    throw new Failure(ErrorCode.AlreadyExists);
                }
                a.associations.add(as);
                break;
            case UPDATE_ASSOCIATION:
                if (!exists) {
                    throw new Failure(ErrorCode.InvalidAssociationError);
                }
                remove(a, as);
                a.associations.add(as);
                break;
            default:
                remove(a, as);
        }
    }

    /**
     * An association names a device (then it is that device's association, whatever the app) or
     * an app of the user.
     */
    private static List<Association> matching(Account a, Association as) {
        List<Association> found = new ArrayList<>();
        for (Association have : a.associations) {
            if (as.hasDeviceInfo() ? have.hasDeviceInfo()
                    && have.getDeviceInfo().getDeviceId().equals(as.getDeviceInfo().getDeviceId())
                    : !have.hasDeviceInfo() && have.getAppInfo().getAppId().equals(as.getAppInfo().getAppId())) {
                found.add(have);
            }
        }
        return found;
    }

    private static void remove(Account a, Association as) {
        a.associations.removeAll(matching(a, as));
    }
}
