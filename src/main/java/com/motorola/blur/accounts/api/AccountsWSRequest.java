/*
 * Exposes account web-service operations as blocking Java calls. Each operation builds a protocol
 * buffer request with the inherited mAppInfo and a MessageInfo, POSTs its bytes to one relative
 * account path through the inherited sendRequest, and parses the matching response type. Bad
 * inputs, a missing reply, an unparsable reply and an error field in the reply all become an
 * AccountException; the one exception is token checking, which reports an invalid-token error as
 * false. Login, forgotten-password and account-lookup overloads funnel into shared helpers, so
 * changing a helper changes every entry point that delegates to it.
 */
package com.motorola.blur.accounts.api;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.accounts.exception.AccountException;
import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.accounts.exception.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.accounts.protocol.MotoAccount.AccountLoginResponse;
import com.motorola.blur.service.accounts.protocol.MotoAccount.ChangeAccountStateRequest;
import com.motorola.blur.service.accounts.protocol.MotoAccount.ChangeAccountStateRequest.AccountState;
import com.motorola.blur.service.accounts.protocol.MotoAccount.ChangeAccountStateResponse;
import com.motorola.blur.service.accounts.protocol.MotoAccount.ChangeLoginResponse;
import com.motorola.blur.service.accounts.protocol.MotoAccount.ChangePasswordResponse;
import com.motorola.blur.service.accounts.protocol.MotoAccount.ConfirmationEmailRequest;
import com.motorola.blur.service.accounts.protocol.MotoAccount.ConfirmationEmailResponse;
import com.motorola.blur.service.accounts.protocol.MotoAccount.EmailVerificationResponse;
import com.motorola.blur.service.accounts.protocol.MotoAccount.ForgotPasswordRequest;
import com.motorola.blur.service.accounts.protocol.MotoAccount.ForgotPasswordResponse;
import com.motorola.blur.service.accounts.protocol.MotoAccount.GetAccountRequest;
import com.motorola.blur.service.accounts.protocol.MotoAccount.NewAccountResponse;
import com.motorola.blur.service.accounts.protocol.MotoAccount.ResetPasswordResponse;
import com.motorola.blur.service.accounts.protocol.MotoAccount.RestoreAccountRequest;
import com.motorola.blur.service.accounts.protocol.MotoAccount.RestoreLevel;
import com.motorola.blur.service.accounts.protocol.MotoAccount.TokenValidationRequest;
import com.motorola.blur.service.accounts.protocol.MotoAccount.TokenValidationResponse;
import com.motorola.blur.service.accounts.protocol.MotoAccount.UpdateAccountResponse;
import com.motorola.blur.service.accounts.protocol.MotoAccount.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Keeps no per-call state of its own: request, message id and reply live in locals of each method.
 * The only values shared between calls are the inherited mAppInfo and sLog.
 */
public class AccountsWSRequest extends GenericWSRequest {
  /**
   * Uses the simple class name, so the log category is "AccountsWSRequest" rather than the fully
   * qualified name; the constructor wraps it into sLog.
   */
  private static final Log logger = LogFactory.getLog(AccountsWSRequest.class.getSimpleName());

  /**
   * Relative service paths, each resolved through getAccountServiceUrl just before sending. This
   * one is used only by getUserByUserIdWithoutToken.
   */
  private static final String ACCOUNT_PRIVATEGET_URL = "account/1/getaccount";
  private static final String ACCOUNT_UPDATE_URL = "account/1/update";
  /**
   * Default path of the three-argument getUser, shared by the lookup by user id with token and the
   * lookup by login with password.
   */
  private static final String ACCOUNT_GET_URL = "account/1/get";
  private static final String ACCOUNT_LOGIN_URL = "account/1/login";
  private static final String ACCOUNT_CHANGE_STATE_URL = "account/1/changestate";
  private static final String ACCOUNT_VALIDATION_URL = "account/1/validateuser";
  private static final String ACCOUNT_LOGIN_CHANGE_URL = "account/1/changelogin";
  private static final String ACCOUNT_PASSWORD_CHANGE_URL = "account/1/changepassword";
  private static final String ACCOUNT_PASSWORD_FORGOT_URL = "account/1/forgotpassword";
  private static final String ACCOUNT_PASSWORD_RESET_URL = "account/1/resetpassword";
  private static final String ACCOUNT_CREATION_URL = "account/1/newaccount";
  private static final String ACCOUNT_RESTORE_URL = "account/1/restore";
  private static final String ACCOUNT_TOKEN_VALIDATION_URL = "account/1/validatetoken";
  private static final String ACCOUNT_EMAIL_VERIFICATION_URL = "account/1/emailverification";
  private static final String ACCOUNT_SEND_CONFIRMATION_EMAIL_URL = "account/1/sendconfirmationemail";
  private static final String ACCOUNT_SEND_VERIFICATION_EMAIL_URL = "account/1/sendverificationemail";
  private static final String ACCOUNT_VERIFICATION_URL = "account/1/verifyaccount";
  private static final String ACCOUNT_VERIFIED_STATUS_URL = "account/1/getverifiedstatus";

  public AccountsWSRequest(MotoAccount.AppInfo appData, HttpHost serverInfo,
      DefaultHttpClient httpClient) {
    super(appData, serverInfo, httpClient);
    // Runs after the superclass constructor, so sLog is a CustomLogger around this class's logger
    // before any request method logs through it.
    sLog = new GenericWSRequest.CustomLogger(logger);
  }

  /**
   * Registers a new account and returns the SessionData from the server's reply. userInfo goes to
   * validateInputs first; deviceInfo is optional.
   */
  public MotoAccount.SessionData createUser(MotoAccount.UserInfo userInfo,
      MotoAccount.DeviceInfo deviceInfo) throws AccountException {

    validateInputs(userInfo);

    // The message id comes from the same MessageInfo placed in the request, so the log lines of
    // this call and the sendRequest call carry the id the server receives.
    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    MotoAccount.NewAccountRequest request;
    // The two builder chains differ only by setDeviceInfo. Generated protobuf setters do not
    // accept null, so the null case needs a chain without that setter, and the field is then
    // absent from the encoded request.
    if (deviceInfo != null) {
      request =
          MotoAccount.NewAccountRequest.newBuilder().setUserInfo(userInfo).setAppInfo(mAppInfo)
              .setDeviceInfo(deviceInfo).setMessageInfo(messageInfo).build();
    } else {
      request =
          MotoAccount.NewAccountRequest.newBuilder().setUserInfo(userInfo).setAppInfo(mAppInfo)
              .setMessageInfo(messageInfo).build();
    }

    sLog.d("Mama", messageId, "creating user account " + userInfo.getLogin());
    // The request is serialized with toByteArray and sent as the POST body; the raw reply bytes,
    // or null, come back from the inherited sendRequest.
    byte[] response =
        sendRequest("POST", getAccountServiceUrl(ACCOUNT_CREATION_URL), request.toByteArray(),
            messageId);

    // Both a null and a zero-length byte array count as no reply here, whereas most other methods
    // in this class reject only null before parsing.
    if (response == null || response.length == 0) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      // Malformed bytes make parseFrom throw InvalidProtocolBufferException, which the catch below
      // turns into ProtocolError. A reply that parses but carries an error field is handled next.
      NewAccountResponse resp = MotoAccount.NewAccountResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());

        // The server's error enum is converted by its numeric value, so this mapping depends on
        // ErrorCodes using the server's numbering; the enum name appears only in the message text.
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

      sLog.d("Mama", messageId, "account uid: " + resp.getSession().getUserId());

      // The session is returned as the server sent it, without checking its user id or token. If
      // the reply has no session field, the protobuf getter yields the default instance instead of
      // null.
      return resp.getSession();

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      // Parse failures lose the original exception; only its message survives, in the error log
      // line above.
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }


  /**
   * Shorthand for the four-argument loginUser with no AccountInfo. restoreDataTypes may be null,
   * in which case no restore types are sent.
   */
  public MotoAccount.SessionData loginUser(MotoAccount.UserInfo userInfo,
      MotoAccount.DeviceInfo deviceInfo, List<RestoreLevel> restoreDataTypes)
      throws AccountException {
    return loginUser(userInfo, deviceInfo, null, restoreDataTypes);
  }

  /**
   * Signs in with the given credentials and returns the server's SessionData. deviceInfo,
   * accountInfo and restoreDataTypes are each optional and are added only when non-null.
   */
  public MotoAccount.SessionData loginUser(MotoAccount.UserInfo userInfo,
      MotoAccount.DeviceInfo deviceInfo, MotoAccount.AccountInfo accountInfo,
      List<RestoreLevel> restoreDataTypes) throws AccountException {

    validateInputs(userInfo);

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    // A builder is kept instead of one chain so that the optional fields can be added
    // conditionally after the three mandatory ones are set.
    MotoAccount.AccountLoginRequest.Builder accountRequestBuilder = MotoAccount.AccountLoginRequest.newBuilder();
     accountRequestBuilder.setUserInfo(userInfo)
     .setAppInfo(mAppInfo)
     .setMessageInfo(messageInfo);

    if (deviceInfo != null) {
      accountRequestBuilder.setDeviceInfo(deviceInfo);
    }
    if( restoreDataTypes != null) {
      // Appends every element of the list; an empty list adds nothing and encodes the same as
      // null.
      accountRequestBuilder.addAllRestoreDataTypes(restoreDataTypes);
    }
    if (accountInfo != null) {
      accountRequestBuilder.setAccountInfo(accountInfo);
    }

    // After build() the request is immutable; everything sent must have been set on the builder
    // before this point.
    MotoAccount.AccountLoginRequest request = accountRequestBuilder.build();

    sLog.d("Mama", messageId, " signing-in to account " + userInfo.getLogin());
    byte[] response =
        sendRequest("POST", getAccountServiceUrl(ACCOUNT_LOGIN_URL), request.toByteArray(),
            messageId);

    // As in createUser, a null reply and a zero-length reply both end as NoServerResponseError.
    if (response == null || response.length == 0) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      AccountLoginResponse resp = MotoAccount.AccountLoginResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());

        String username = null;
        if (resp.hasSession() && resp.getSession().hasUserInfo()) {
          if (resp.getSession().getUserInfo().hasProfile()) {
            username = resp.getSession().getUserInfo().getProfile().getUserName();
          } else {
            username = resp.getSession().getUserInfo().getLogin();
          }
        }

        // Unlike the other methods, this exception gets a third argument: the name found above, or
        // null when the reply had none.
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server", username);
      }

      sLog.d("Mama", messageId, "account uid: " + resp.getSession().getUserId());

      return resp.getSession();

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }

  /**
   * Asks the server whether the session is still accepted. The only possible return value is true;
   * a rejected session arrives as an AccountException carrying the server's error code, so callers
   * must catch rather than test the result.
   */
  public boolean validateUserSession(MotoAccount.SessionData session) throws AccountException {

    // The whole session is passed to validateInputs before the request is built.
    validateInputs(session);

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    MotoAccount.ValidateAccountRequest request =
        MotoAccount.ValidateAccountRequest.newBuilder().setSession(session).setAppInfo(mAppInfo)
            .setMessageInfo(messageInfo).build();

    sLog.d("Mama", messageId, "validating session for userId: " + session.getUserId());
    byte[] response =
        sendRequest("POST", getAccountServiceUrl(ACCOUNT_VALIDATION_URL), request.toByteArray(),
            messageId);

    // Only null is rejected at this step; an empty array goes on to parseFrom.
    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      MotoAccount.ValidateAccountResponse resp =
          MotoAccount.ValidateAccountResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

      // The logged user id is the caller's, not one from the reply, since the reply is only
      // checked for an error.
      sLog.d("Mama", messageId, "session is valid for userId: " + session.getUserId());

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
    return true;
  }

  /**
   * Asks the server to replace the login of the account in userInfo with newLogin. Both are passed
   * to validateInputs; success means returning without an exception.
   */
  public void changeUserLogin(MotoAccount.UserInfo userInfo, String newLogin)
      throws AccountException {

    validateInputs(userInfo, newLogin);

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    MotoAccount.ChangeLoginRequest request =
        MotoAccount.ChangeLoginRequest.newBuilder().setUserInfo(userInfo).setAppInfo(mAppInfo)
            .setMessageInfo(messageInfo).setNewLogin(newLogin).build();

    sLog.d("Mama", messageId, "user login change for user: " + userInfo.getLogin());
    // Nothing from a successful reply is used; the parse only serves to detect an error field or
    // malformed bytes.
    byte[] response = sendRequest("POST", getAccountServiceUrl(ACCOUNT_LOGIN_CHANGE_URL),
            request.toByteArray(), messageId);

    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      ChangeLoginResponse resp = MotoAccount.ChangeLoginResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }

  /**
   * Follows the same sequence as changeUserLogin but sets the new password and uses the
   * password-change path. No value is returned; any server error surfaces as AccountException.
   */
  public void changeUserPassword(MotoAccount.UserInfo userInfo, String newPassword)
      throws AccountException {
    validateInputs(userInfo, newPassword);

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    MotoAccount.ChangePasswordRequest request =
        MotoAccount.ChangePasswordRequest.newBuilder().setUserInfo(userInfo).setAppInfo(mAppInfo)
            .setMessageInfo(messageInfo).setNewPassword(newPassword).build();

    // Only the login goes into the log line; the new password is placed in the request but not
    // logged.
    sLog.d("Mama", messageId, "user password change for user: " + userInfo.getLogin());
    byte[] response = sendRequest("POST", getAccountServiceUrl(ACCOUNT_PASSWORD_CHANGE_URL),
            request.toByteArray(), messageId);

    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      ChangePasswordResponse resp = MotoAccount.ChangePasswordResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }

  /**
   * Passes null both for device info and for the extra email list; the private three-argument
   * version does the work.
   */
  public void forgotUserPassword(MotoAccount.UserInfo userInfo) throws AccountException {
     this.forgotUserPassword(userInfo, null, null);
  }

  public void forgotUserPassword(MotoAccount.UserInfo userInfo, MotoAccount.DeviceInfo deviceInfo)
      throws AccountException {
     // Same as the one-argument form but forwards deviceInfo, which may itself be null.
     this.forgotUserPassword(userInfo, deviceInfo, null);
  }
  /**
   * Shared by both public forgotUserPassword overloads and both forgotPassword methods, its only
   * callers. Because it is private, an email list can reach the request only through
   * forgotPassword.
   */
  private void forgotUserPassword(MotoAccount.UserInfo userInfo, MotoAccount.DeviceInfo deviceInfo,
      List<String> emails)
      throws AccountException {

    validateInputs(userInfo);

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    MotoAccount.ForgotPasswordRequest.Builder builder = MotoAccount.ForgotPasswordRequest.newBuilder();
    builder.setUserInfo(userInfo);
    builder.setAppInfo(mAppInfo);
    builder.setMessageInfo(messageInfo);

    if (deviceInfo != null){
      builder.setDeviceInfo(deviceInfo);
    }
    // Emails are added only when the list is non-null and has at least one entry. A null list and
    // an empty list both leave the repeated field empty, so they encode identically.
    if (emails != null && emails.size() > 0){
      builder.addAllEmails(emails);
    }

    ForgotPasswordRequest request = builder.build();


    // The log names only the login; the extra emails are sent but not logged.
    sLog.d("Mama", messageId, "Sending ForgotPassword message for user: " + userInfo.getLogin());
    byte[] response = sendRequest("POST", getAccountServiceUrl(ACCOUNT_PASSWORD_FORGOT_URL),
        request.toByteArray(), messageId);

    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      ForgotPasswordResponse resp = MotoAccount.ForgotPasswordResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }

  /**
   * Only userInfo goes to validateInputs; the token is placed in the request as given.
   */
  public void resetUserPassword(MotoAccount.UserInfo userInfo, String token)
      throws AccountException {
    validateInputs(userInfo);

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    // Unlike most requests here, the token is set between the user info and the app info. Builder
    // call order has no effect on the encoded message.
    MotoAccount.ResetPasswordRequest request =
        MotoAccount.ResetPasswordRequest.newBuilder().setUserInfo(userInfo).setToken(token)
        .setAppInfo(mAppInfo).setMessageInfo(messageInfo).build();

    sLog.d("Mama", messageId, "user password reset for user: " + userInfo.getLogin());
    byte[] response = sendRequest("POST", getAccountServiceUrl(ACCOUNT_PASSWORD_RESET_URL),
            request.toByteArray(), messageId);

    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      ResetPasswordResponse resp = MotoAccount.ResetPasswordResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }

  /**
   * Sends the whole userInfo as the update. The reply is checked only for an error field, and
   * nothing from it is returned.
   */
  public void updateUser(MotoAccount.UserInfo userInfo) throws AccountException {

    validateInputs(userInfo);

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    MotoAccount.UpdateAccountRequest request =
        MotoAccount.UpdateAccountRequest.newBuilder().setUserInfo(userInfo).setAppInfo(mAppInfo)
            .setMessageInfo(messageInfo).build();

    sLog.d("Mama", messageId, "updating user profile for user: " + userInfo.getLogin());
    byte[] response =
        sendRequest("POST", getAccountServiceUrl(ACCOUNT_UPDATE_URL), request.toByteArray(),
            messageId);

    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      UpdateAccountResponse resp = MotoAccount.UpdateAccountResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }

  /**
   * Looks up an account by user id and auth token through ACCOUNT_GET_URL. The id also labels the
   * log lines in getUser.
   */
  public UserInfo getUserByUserId(String userId, String userToken) throws AccountException {

    validateInputs(userId, userToken);

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    GetAccountRequest request =
        GetAccountRequest.newBuilder().setUserId(userId).setAuthToken(userToken)
            .setAppInfo(mAppInfo).setMessageInfo(messageInfo).build();

    return getUser(request, userId, messageId);
  }

  /**
   * The same lookup without an auth token, sent to ACCOUNT_PRIVATEGET_URL through the
   * four-argument getUser. Only userId goes to validateInputs.
   */
  public UserInfo getUserByUserIdWithoutToken(String userId) throws AccountException {

    validateInputs(userId);
    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    GetAccountRequest request =
        GetAccountRequest.newBuilder().setUserId(userId).setAppInfo(mAppInfo)
            .setMessageInfo(messageInfo).build();

    return getUser(request, userId, messageId, ACCOUNT_PRIVATEGET_URL);
  }

  /**
   * Looks up an account by login and password on the default path. Only loginId goes to
   * validateInputs; the password is copied into the request as given.
   */
  public UserInfo getUserByLoginId(String loginId, String password) throws AccountException {
    validateInputs(loginId);

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    GetAccountRequest request =
        GetAccountRequest.newBuilder().setLogin(loginId).setPassword(password)
            .setAppInfo(mAppInfo).setMessageInfo(messageInfo).build();

    return getUser(request, loginId, messageId);
  }

  /**
   * Fixes the path to ACCOUNT_GET_URL for the two lookups that send credentials.
   */
  private UserInfo getUser(GetAccountRequest request, String id, String messageId)
      throws AccountException {
    return getUser(request, id, messageId, ACCOUNT_GET_URL);
  }

  /**
   * Common tail of all three lookups: sends the prepared request to url and accepts the reply only
   * when it has no error, has user info, and that user info has a profile. id serves only as a log
   * label.
   */
  private UserInfo getUser(GetAccountRequest request, String id, String messageId, String url)
      throws AccountException {
    sLog.d("Mama", messageId, "get user: " + id);
    byte[] response = sendRequest("POST", getAccountServiceUrl(url), request.toByteArray(), messageId);

    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      MotoAccount.GetAccountResponse resp = MotoAccount.GetAccountResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

      // A reply with no error but no profile is treated as incomplete and raised as InternalError,
      // so every returned UserInfo has hasProfile true. Example: a reply holding user info with a
      // login but no profile is rejected here.
      if (!resp.hasUserInfo() || !resp.getUserInfo().hasProfile()) {
        sLog.e("Mama", messageId, "no user data received for user: " + id);
        throw new AccountException(ErrorCodes.InternalError, "Server response is missing information");
      }

      return resp.getUserInfo();

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }

  /**
   * Marks the User's account with the given state.
   *
   * @param userInfo The User's information
   * @param state the state that will mark the user's account.
   *
   * @throws AccountException
   */
  public void changeUserAccountState(MotoAccount.UserInfo userInfo, AccountState state)
      throws AccountException {

    validateInputs(userInfo);

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    // state is set on the request as given and also appears in the debug log through its toString.
    ChangeAccountStateRequest request =
        ChangeAccountStateRequest.newBuilder().setUserInfo(userInfo)
            .setAppInfo(mAppInfo).setMessageInfo(messageInfo).setState(state).build();

    sLog.d("Mama", messageId, "mark account " + state + " for user: " + userInfo.getLogin());
    byte[] response =
        sendRequest("POST", getAccountServiceUrl(ACCOUNT_CHANGE_STATE_URL), request.toByteArray(),
            messageId);

    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      ChangeAccountStateResponse resp =
          MotoAccount.ChangeAccountStateResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }

  /**
   * Asks the server to restore data for the device under the given account. userId and deviceInfo
   * go to validateInputs; userToken is placed in the request as given.
   */
  public void restoreDevice(String userId, String userToken, MotoAccount.DeviceInfo deviceInfo,
                            List<RestoreLevel> restoreDataTypes) throws AccountException {
    validateInputs(userId, deviceInfo);

    // A null list means everything: it is replaced by a one-element list holding RestoreLevel.ALL.
    // A non-null empty list is kept and sends no restore types. The caller's list is never
    // modified, since only the parameter is reassigned.
    if (restoreDataTypes == null){
      restoreDataTypes = new ArrayList<RestoreLevel>(1);
      restoreDataTypes.add(RestoreLevel.ALL);
    }

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    // addAllRestoreDataTypes copies the list into the request, so the list built above never
    // leaves this method.
    RestoreAccountRequest request =
        RestoreAccountRequest.newBuilder().setAppInfo(mAppInfo).setUserId(userId)
            .setAuthToken(userToken).setDeviceInfo(deviceInfo).setMessageInfo(messageInfo)
              .addAllRestoreDataTypes(restoreDataTypes).build();

    sLog.d("Mama", messageId, "restoring device for userId: " + userId);
    byte[] response =
        sendRequest("POST", getAccountServiceUrl(ACCOUNT_RESTORE_URL), request.toByteArray(),
            messageId);

    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      MotoAccount.RestoreAccountResponse resp =
          MotoAccount.RestoreAccountResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }

  /**
   * Checks a token of the given type for the login email, with three outcomes: a reply without an
   * error gives true, an error numbered like InvalidTokenError gives false, and any other error is
   * thrown. Only token goes to validateInputs.
   */
  public boolean isTokenValid(String email, String token, MotoAccount.TokenValidationRequest.TokenType type) throws AccountException {

    validateInputs(token);

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    // The email is sent as the login of a minimal UserInfo with no other fields set.
    MotoAccount.UserInfo user = MotoAccount.UserInfo.newBuilder().setLogin(email).build();
    String messageId = messageInfo.getMessageId();

    TokenValidationRequest request = TokenValidationRequest.newBuilder()
        .setToken(token)
        .setType(type).setAppInfo(mAppInfo)
        .setMessageInfo(messageInfo).setUserInfo(user).build();

    sLog.d("Mama", messageId, "checking token, email " + email);
    byte[] response = sendRequest("POST", getAccountServiceUrl(ACCOUNT_TOKEN_VALIDATION_URL), request.toByteArray(),
        messageId);

    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      TokenValidationResponse  resp = MotoAccount.TokenValidationResponse.parseFrom(response);
      // Boolean.FALSE and Boolean.TRUE are unboxed into the primitive; valid starts false and
      // becomes true only when the reply has no error.
      boolean valid = Boolean.FALSE;

      if (resp.hasError() == false) {
        valid = Boolean.TRUE;
      } else {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        // The reply's error number is compared with the local code's value, so an invalid token is
        // an ordinary false result rather than an exception. Example: if the reply's error number
        // equals InvalidTokenError.toValue(), the method returns false.
        if (resp.getError().getNumber() == ErrorTranslator.ErrorCodes.InvalidTokenError.toValue()) {
          valid = Boolean.FALSE;
        } else  {
          throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
              "Received " + resp.getError().name() + " error from server");
        }
      }

      return valid;

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }

  /**
   * Sends email and token to the email verification path. Both go to validateInputs, the email is
   * wrapped as the login of a new UserInfo, and success means returning without an exception.
   */
  public void confirmUserEmail(String email, String token)
      throws AccountException {

    validateInputs(email, token);

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    MotoAccount.EmailVerificationRequest request =
        MotoAccount.EmailVerificationRequest.newBuilder().setUserInfo(
            MotoAccount.UserInfo.newBuilder().setLogin(email).build())
            .setToken(token).setAppInfo(mAppInfo).setMessageInfo(messageInfo)
            .build();

    sLog.d("Mama", messageId, "confirm user email as valid for user: " + email);
    byte[] response =
        sendRequest("POST", getAccountServiceUrl(ACCOUNT_EMAIL_VERIFICATION_URL), request.toByteArray(),
            messageId);

    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      EmailVerificationResponse resp =
          MotoAccount.EmailVerificationResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }

  /**
   * Sends email and token to the confirmation-email path. The request has the same layout as in
   * confirmUserEmail; only the message types and the path differ.
   */
  public void sendConfirmationEmail(String email, String token)
      throws AccountException {
    validateInputs(email, token);

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    ConfirmationEmailRequest request =
        ConfirmationEmailRequest.newBuilder().setUserInfo(
            UserInfo.newBuilder().setLogin(email).build())
            .setToken(token).setAppInfo(mAppInfo).setMessageInfo(messageInfo)
            .build();

    sLog.d("Mama", messageId, "request confirmation email for user: " + email);
    byte[] response =
        sendRequest("POST", getAccountServiceUrl(ACCOUNT_SEND_CONFIRMATION_EMAIL_URL), request.toByteArray(),
            messageId);

    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      ConfirmationEmailResponse resp =
          MotoAccount.ConfirmationEmailResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }

  /**
   * Builds a UserInfo holding only the login and passes it to the private forgotUserPassword with
   * no device info.
   */
  public void forgotPassword(String userEmail, List<String> emails) throws AccountException {
    validateInputs(userEmail);

    MotoAccount.UserInfo userInfo = MotoAccount.UserInfo.newBuilder().setLogin(userEmail).build();

    this.forgotUserPassword(userInfo, null, emails);
  }

  /**
   * Sends a forgot-password request for the given account email.
   *
   * @param userEmail the email registered with the account
   * @param language the user's language, set on the profile when not null
   * @param emails additional email addresses sent with the request
   * @throws AccountException
   */
  public void forgotPassword(String userEmail, String language, List<String> emails) throws AccountException {
    validateInputs(userEmail);

    MotoAccount.UserInfo.Builder bld = MotoAccount.UserInfo.newBuilder();
    // A profile carrying the language is attached only when language is non-null. With a null
    // language, the request matches the two-argument forgotPassword.
    if (language != null) {
      bld.setProfile(MotoAccount.UserProfile.newBuilder().setLanguage(language).build());
    }

    bld.setLogin(userEmail);

    MotoAccount.UserInfo userInfo = bld.build();

    this.forgotUserPassword(userInfo, null, emails);
  }


  /**
   * Requests a new verification e-mail to be sent.
   *
   * @param userId The uid of the user
   * @param userToken The auth token
   *
   * @throws AccountException
   */
  public void requestVerificationEmail(String userId,
      String userToken) throws AccountException {

    // These checks are inline instead of going through validateInputs: a null or whitespace-only
    // value is rejected with InvalidParamsError before any request is built. Example: a userId of
    // "   " trims to empty and throws.
    if (userId == null || userId.trim().isEmpty()) {
      throw new AccountException(
          ErrorTranslator.ErrorCodes.InvalidParamsError, "userId is null or empty");
    }

    if (userToken == null || userToken.trim().isEmpty()) {
      throw new AccountException(ErrorCodes.InvalidParamsError, "userToken is null or empty");
    }

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    // The request carries no UserInfo. userId and token are packed into a fresh SessionData, the
    // same form verifyAccount uses.
    MotoAccount.SendVerifyEmailRequest request =
        MotoAccount.SendVerifyEmailRequest.newBuilder()
        .setAppInfo(mAppInfo)
        .setMessageInfo(messageInfo)
        .setSession(MotoAccount.SessionData.newBuilder()
            .setUserId(userId)
            .setAuthToken(userToken)
            .build())
        .build();


    sLog.d("Mama", messageId, "requesting verification email for userId: " + userId);
    byte[] response = sendRequest("POST", getAccountServiceUrl(ACCOUNT_SEND_VERIFICATION_EMAIL_URL),
        request.toByteArray(), messageId);

    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      MotoAccount.SendVerifyEmailResponse resp =
          MotoAccount.SendVerifyEmailResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }

  /**
   * Verify an account with the PIN received by email.
   * The resulting status can be fetched by calling
   * {@link #getVerifiedStatus(String, String)}
   *
   * @param userId The uid of the user
   * @param userToken The auth token
   * @param verificationPIN The PIN received in the verification email
   *
   * @throws AccountException
   */
  public void verifyAccount(String userId, String userToken, String verificationPIN) throws AccountException {

    // All three inputs, the PIN included, must be non-null and non-blank after trimming, and each
    // failure names its parameter in the message. Example: a PIN of " " is rejected before
    // anything is sent.
    if (userId == null || userId.trim().isEmpty()) {
      throw new AccountException(
          ErrorCodes.InvalidParamsError, "userId is null or empty");
    }

    if (userToken == null || userToken.trim().isEmpty()) {
      throw new AccountException(ErrorCodes.InvalidParamsError, "userToken is null or empty");
    }

    if (verificationPIN == null || verificationPIN.trim().isEmpty()) {
      throw new AccountException(ErrorCodes.InvalidParamsError, "VerificationPIN is null or empty");
    }

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    // The PIN travels next to a SessionData built from userId and token. The reply is inspected
    // only for an error, and nothing from it is returned.
    MotoAccount.VerifyAccountRequest request =
        MotoAccount.VerifyAccountRequest.newBuilder()
        .setAppInfo(mAppInfo)
        .setMessageInfo(messageInfo)
        .setPin(verificationPIN)
        .setSession(MotoAccount.SessionData.newBuilder()
            .setUserId(userId)
            .setAuthToken(userToken)
            .build())
        .build();

    sLog.d("Mama", messageId, "sending verification request for userId: " + userId);
    byte[] response = sendRequest("POST", getAccountServiceUrl(ACCOUNT_VERIFICATION_URL),
        request.toByteArray(), messageId);

    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      MotoAccount.VerifyAccountResponse resp =
          MotoAccount.VerifyAccountResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }

  /**
   * Fetch an account's verification status.
   * Either the user id or an email is required to request user status.
   *
   * @param emailAddress Email address of the account.
   * @param userId Account user id.
   *
   * @return UserProfile.AccountVerificationStatus returned by the server.
   *
   * @throws AccountException
   */
  public MotoAccount.UserProfile.AccountVerificationStatus getVerifiedStatus(
      String emailAddress, String userId) throws AccountException {

    if (emailAddress == null) {
      if (userId == null || userId.trim().isEmpty()) {
        throw new AccountException(
            ErrorCodes.InvalidParamsError, "userId is null or empty");
      }
    } else {
      if (userId == null && (emailAddress == null || emailAddress.trim().isEmpty())) {
        throw new AccountException(
            ErrorCodes.InvalidParamsError, "emailAddress is null or empty");
      }
    }

    MotoAccount.MessageInfo messageInfo = getMessageInfo();
    String messageId = messageInfo.getMessageId();

    MotoAccount.GetVerifiedStatusRequest.Builder requestBuilder =
        MotoAccount.GetVerifiedStatusRequest.newBuilder()
        .setAppInfo(mAppInfo)
        .setMessageInfo(messageInfo);

    // Each identifier is set only when non-null, so either or both may be sent; a non-null blank
    // value is sent as given.
    if (emailAddress != null) {
      requestBuilder.setEmail(emailAddress);
    }

    if (userId != null) {
      requestBuilder.setUserId(userId);
    }

    MotoAccount.GetVerifiedStatusRequest request = requestBuilder.build();

    // The log label prefers the email and falls back to the user id when the email is null.
    sLog.d("Mama", messageId, "get verified status for : "
        + (emailAddress == null ? userId : emailAddress));

    byte[] response = sendRequest("POST", getAccountServiceUrl(ACCOUNT_VERIFIED_STATUS_URL),
        request.toByteArray(), messageId);

    if (response == null) {
      sLog.e("Mama", messageId, "no response from server");
      throw new AccountException(ErrorCodes.NoServerResponseError,
          "Failed to receive response from Server");
    }

    try {
      MotoAccount.GetVerifiedStatusResponse resp =
          MotoAccount.GetVerifiedStatusResponse.parseFrom(response);

      if (resp.hasError()) {
        sLog.e("Mama", messageId, "error response from server: " + resp.getError().name());
        throw new AccountException(ErrorCodes.fromValue(resp.getError().getNumber()),
            "Received " + resp.getError().name() + " error from server");
      }

      // Returns the status enum from the reply. If the field is absent, the protobuf getter yields
      // the enum's default value rather than null.
      return resp.getVerificationStatus();

    } catch (InvalidProtocolBufferException e) {
      sLog.e("Mama", messageId, "error parsing server response " + e.getMessage());
      throw new AccountException(ErrorCodes.ProtocolError, "Failed to parse server response");
    }
  }
}
