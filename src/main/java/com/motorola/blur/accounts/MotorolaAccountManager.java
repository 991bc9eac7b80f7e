/*
 * Maps the account, account-admin, association and association-admin interfaces onto two request
 * objects, so every public method is a single forwarding call and the manager holds no other
 * state. The constructor builds one AppInfo from the app id and gives it, the host and one http
 * client to both request objects, so every request of either kind carries the same app id and goes
 * through the same client. Overloads with fewer arguments pass null for the ones they lack. The
 * deprecated association methods pass a null token. The four admin state changes are one request
 * that differs only in the AccountState it sends.
 */
package com.motorola.blur.accounts;

import com.motorola.blur.accounts.api.AccountsWSRequest;
import com.motorola.blur.accounts.api.AssociationsWSRequest;
import com.motorola.blur.accounts.exception.AccountException;
import com.motorola.blur.accounts.exception.AssociationException;
import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.accounts.protocol.MotoAccount.ChangeAccountStateRequest.AccountState;

import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The account and association services of one host, for one app id. Every call is one request of
 * AccountsWSRequest or AssociationsWSRequest; their errors come back as the exceptions they throw.
 * Without an http client of the caller's, the manager makes its own.
 */
public class MotorolaAccountManager implements AccountManager, AccountManagerAdmin,
        AssociationManager, AssociationManagerAdmin {

    /**
     * Serves every account method, user and admin alike; it is set once in the constructor and
     * never replaced.
     */
    private final AccountsWSRequest mAccounts;
    /**
     * Serves every association method and shares its AppInfo and http client with mAccounts.
     */
    private final AssociationsWSRequest mAssociations;

    public MotorolaAccountManager(String appId, HttpHost host, DefaultHttpClient httpClient) {
        // The app id is the only AppInfo field set here, and it stays fixed for the manager's
        // lifetime.
        MotoAccount.AppInfo appInfo = MotoAccount.AppInfo.newBuilder().setAppId(appId).build();
        // A caller's client is handed on as given, so both request objects use that same instance;
        // only a null argument makes the manager create its own.
        DefaultHttpClient client = httpClient != null ? httpClient : new DefaultHttpClient();
        mAccounts = new AccountsWSRequest(appInfo, host, client);
        mAssociations = new AssociationsWSRequest(appInfo, host, client);
    }

    // ---------------------------------------------------------------- AccountManager

    public MotoAccount.SessionData createUser(MotoAccount.UserInfo userData) throws AccountException {
        // Same request as the two-argument overload below, with null in the device info slot.
        return mAccounts.createUser(userData, null);
    }

    public MotoAccount.SessionData createUser(MotoAccount.UserInfo userData, MotoAccount.DeviceInfo deviceData)
            throws AccountException {
        return mAccounts.createUser(userData, deviceData);
    }

    public MotoAccount.SessionData loginUser(MotoAccount.UserInfo userData) throws AccountException {
        // Every loginUser overload ends in this four-argument request and fills what it lacks with
        // null; for example, the (user, device, restore levels) form sends null account settings.
        return mAccounts.loginUser(userData, null, null, null);
    }

    public MotoAccount.SessionData loginUser(MotoAccount.UserInfo userData, MotoAccount.DeviceInfo deviceData)
            throws AccountException {
        return mAccounts.loginUser(userData, deviceData, null, null);
    }

    public MotoAccount.SessionData loginUser(MotoAccount.UserInfo userData, MotoAccount.DeviceInfo deviceData,
            MotoAccount.AccountInfo accountSettings) throws AccountException {
        return mAccounts.loginUser(userData, deviceData, accountSettings, null);
    }

    public MotoAccount.SessionData loginUser(MotoAccount.UserInfo userData, MotoAccount.DeviceInfo deviceData,
            List<MotoAccount.RestoreLevel> resLevels) throws AccountException {
        return mAccounts.loginUser(userData, deviceData, null, resLevels);
    }

    public MotoAccount.SessionData loginUser(MotoAccount.UserInfo userData, MotoAccount.DeviceInfo deviceData,
            MotoAccount.AccountInfo accountSettings, List<MotoAccount.RestoreLevel> resLevels)
            throws AccountException {
        return mAccounts.loginUser(userData, deviceData, accountSettings, resLevels);
    }

    public void restoreDevice(String userId, String authToken, MotoAccount.DeviceInfo deviceInfo,
            List<MotoAccount.RestoreLevel> resLevels) throws AccountException {
        mAccounts.restoreDevice(userId, authToken, deviceInfo, resLevels);
    }

    /** The request has no captcha field: the second value goes in its only other slot. */
    public MotoAccount.UserInfo getUserByLoginId(String loginid, String emailAddressForCaptcha)
            throws AccountException {
        return mAccounts.getUserByLoginId(loginid, emailAddressForCaptcha);
    }

    public MotoAccount.UserInfo getUserByUserId(String userId, String token) throws AccountException {
        return mAccounts.getUserByUserId(userId, token);
    }

    public void updateUser(MotoAccount.UserInfo userData) throws AccountException {
        mAccounts.updateUser(userData);
    }

    public void forgotUserPassword(MotoAccount.UserInfo userData) throws AccountException {
        mAccounts.forgotUserPassword(userData);
    }

    public void forgotUserPassword(MotoAccount.UserInfo userData, MotoAccount.DeviceInfo deviceData)
            throws AccountException {
        mAccounts.forgotUserPassword(userData, deviceData);
    }

    @Deprecated
    public boolean validateUserSession(MotoAccount.SessionData sessionData) throws AccountException {
        // Same call as isUserSessionValid: both return the request's boolean and throw its
        // AccountException.
        return mAccounts.validateUserSession(sessionData);
    }

    public boolean isUserSessionValid(MotoAccount.SessionData sessionData) throws AccountException {
        return mAccounts.validateUserSession(sessionData);
    }

    public void changeUserLogin(MotoAccount.UserInfo userData, String newLoginId) throws AccountException {
        mAccounts.changeUserLogin(userData, newLoginId);
    }

    public void changeUserPassword(MotoAccount.UserInfo userData, String newPassword) throws AccountException {
        mAccounts.changeUserPassword(userData, newPassword);
    }

    public void resetUserPassword(MotoAccount.UserInfo userData, String newPassword) throws AccountException {
        mAccounts.resetUserPassword(userData, newPassword);
    }

    public void verifyAccount(String userId, String authToken, String verificationCode)
            throws AccountException {
        mAccounts.verifyAccount(userId, authToken, verificationCode);
    }

    /** Its callers pass the user id and session token, the two values the request sends. */
    public void requestVerificationEmail(String loginId, String emailAddressForCaptcha)
            throws AccountException {
        mAccounts.requestVerificationEmail(loginId, emailAddressForCaptcha);
    }

    public MotoAccount.UserProfile.AccountVerificationStatus getVerifiedStatusByLoginId(String loginId)
            throws AccountException {
        // Exactly one lookup key is non-null: the login id goes first with a null user id, and the
        // by-user-id form sends the reverse.
        return mAccounts.getVerifiedStatus(loginId, null);
    }

    public MotoAccount.UserProfile.AccountVerificationStatus getVerifiedStatusByUserId(String userId)
            throws AccountException {
        // Swapping these two arguments would send the user id as if it were a login id.
        return mAccounts.getVerifiedStatus(null, userId);
    }

    // ---------------------------------------------------------------- AccountManagerAdmin

    public MotoAccount.UserInfo getUserByUserIdWithoutToken(String inputUserId) throws AccountException {
        // Looks the user up by id alone, with no token; getUserByUserId is the form that sends a
        // token.
        return mAccounts.getUserByUserIdWithoutToken(inputUserId);
    }

    public void confirmUserEmail(String inputUserId, String inputConfirmationToken) throws AccountException {
        mAccounts.confirmUserEmail(inputUserId, inputConfirmationToken);
    }

    /** The e-mail goes where the request carries the address; the user id in its other slot. */
    public void sendUserConfirmationEmail(String inputUserId, String inputEmail) throws AccountException {
        // The arguments go out in the reverse of this method's parameter order, so keep that order
        // in step when either signature changes.
        mAccounts.sendConfirmationEmail(inputEmail, inputUserId);
    }

    /** The request identifies the user by the e-mail alone. */
    public void forgotPassword(String userId, String inputEmail, List<String> emailAddressesToBeNotified)
            throws AccountException {
        mAccounts.forgotPassword(inputEmail, emailAddressesToBeNotified);
    }

    public void forgotPassword(String targetUserEmailAddress, List<String> additionalEmailAddressesToBeNotified)
            throws AccountException {
        // Passes both arguments through unchanged and reaches the same request as the
        // three-argument overload above.
        mAccounts.forgotPassword(targetUserEmailAddress, additionalEmailAddressesToBeNotified);
    }

    public void deleteUser(MotoAccount.UserInfo userData) throws AccountException {
        // deleteUser, disableUser, reenableUser and unlockUser all send this one request and
        // differ only in the AccountState; this one sends DELETED.
        mAccounts.changeUserAccountState(userData, AccountState.DELETED);
    }

    public void disableUser(MotoAccount.UserInfo userData) throws AccountException {
        mAccounts.changeUserAccountState(userData, AccountState.DISABLED);
    }

    public void reenableUser(MotoAccount.UserInfo userData) throws AccountException {
        mAccounts.changeUserAccountState(userData, AccountState.ENABLED);
    }

    public void unlockUser(MotoAccount.UserInfo userData) throws AccountException {
        // UNLOCKED is a separate state from ENABLED, which is what reenableUser sends.
        mAccounts.changeUserAccountState(userData, AccountState.UNLOCKED);
    }

    /** The request names the user by the login of its user info. */
    public boolean isTokenValid(String userId, String token, MotoAccount.TokenValidationRequest.TokenType tokenType)
            throws AccountException {
        return mAccounts.isTokenValid(userId, token, tokenType);
    }

    // ---------------------------------------------------------------- AssociationManager

    @Deprecated
    public void addAssociation(String userId, MotoAccount.Association association)
            throws AccountException, AssociationException {
        // The deprecated association overloads put null in the token slot, where the
        // non-deprecated ones put the caller's token.
        mAssociations.createAssociation(userId, null, association);
    }

    public void addAssociation(String userId, String userToken, MotoAccount.Association association)
            throws AccountException, AssociationException {
        mAssociations.createAssociation(userId, userToken, association);
    }

    @Deprecated
    public void updateAssociation(String userId, MotoAccount.Association association)
            throws AccountException, AssociationException {
        // Null token, as in the deprecated addAssociation.
        mAssociations.updateAssociation(userId, null, association);
    }

    public void updateAssociation(String userId, String userToken, MotoAccount.Association association)
            throws AccountException, AssociationException {
        mAssociations.updateAssociation(userId, userToken, association);
    }

    @Deprecated
    public void removeAssociation(String userId, MotoAccount.Association association)
            throws AccountException, AssociationException {
        // Null token, as in the deprecated addAssociation.
        mAssociations.removeAssociation(userId, null, association);
    }

    public void removeAssociation(String userId, String authToken, MotoAccount.Association association)
            throws AccountException, AssociationException {
        mAssociations.removeAssociation(userId, authToken, association);
    }

    @Deprecated
    public List<MotoAccount.Association> getAssociationsByUser(String userId) throws AccountException {
        // Null token, as in the deprecated addAssociation; the two-argument overload below sends
        // the caller's token to the same request.
        return mAssociations.listAssociationsByUserId(userId, null);
    }

    public List<MotoAccount.Association> getAssociationsByUserAndApp(String userId, String authToken,
            String appId) throws AccountException {
        // The only lookup that also filters by app id, and that id comes from the argument, not
        // from the AppInfo built in the constructor.
        return mAssociations.listAssociationsByUserIdAndAppId(userId, authToken, appId);
    }

    public List<MotoAccount.Association> getAssociationsByUser(String userId, String authToken)
            throws AccountException {
        return mAssociations.listAssociationsByUserId(userId, authToken);
    }

    /** Both AssociationManager and AssociationManagerAdmin. */
    public List<MotoAccount.Association> getAssociationsByDevice(String deviceId) throws AccountException {
        // Device lookups send no token, and neither do the e-mail and global device id lookups
        // below.
        return mAssociations.listAssociationsByDeviceId(deviceId);
    }

    // ---------------------------------------------------------------- AssociationManagerAdmin

    public List<MotoAccount.Association> getAssociationsByEmail(String email) throws AccountException {
        // The e-mail is sent as a login id.
        return mAssociations.listAssociationsByLoginId(email);
    }

    public List<MotoAccount.Association> getAssociationsByGlobalDeviceId(String inputGlobalDeviceId)
            throws AccountException {
        return mAssociations.listAssociationsByGlobalDeviceId(inputGlobalDeviceId);
    }
}
