/*
 * Sends account setup requests to the blur service as broadcast intents. Each public method checks
 * that its required arguments are non-null, builds the matching WS Request object, passes its
 * intent to the private sendBroadcast helper and returns at once. The returned ErrorCodes.None
 * therefore only means the request was broadcast. The server's outcome arrives later as a separate
 * response broadcast, such as the one VerifyAccountWS.Response reads. The constructor starts the
 * service before any request is sent so that it is listening when requests arrive.
 */
package com.motorola.blur.service.blur.accountsetup.client;

import android.content.Context;
import android.content.Intent;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.accountsetup.ForgotUserPasswordWS;
import com.motorola.blur.service.blur.accountsetup.GetVerifiedStatusWS;
import com.motorola.blur.service.blur.accountsetup.NewUserAccountWS;
import com.motorola.blur.service.blur.accountsetup.NewUserLoginWS;
import com.motorola.blur.service.blur.accountsetup.NewUserPasswordWS;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.RequestVerificationEmailWS;
import com.motorola.blur.service.blur.accountsetup.RestoreDeviceWS;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.blur.service.blur.accountsetup.ValidateUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.VerifyAccountWS;

public class UserAccountSetupWSClient implements IUserAccountSetupWSClient
{
	private static final String CCE_APK_PACKAGE_NAME = "com.motorola.ccc.cce";
	/** Intent action that starts the blur services.*/
	private static final String START_BLUR_SERVICES = "com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES";
	private static final String INTERACT_BLUR_SERVICE = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";
	
	protected Context mCtx;
	
	/**
	 * Protected, so instances come from subclasses or this package. The service is started with an
	 * explicit package target so that it is already running before the first broadcast.
	 */
	protected UserAccountSetupWSClient(Context ctx)
	{
		mCtx = ctx;
		//start the service, so it will be listening.
		Intent intent = new Intent(START_BLUR_SERVICES);
		intent.setPackage( CCE_APK_PACKAGE_NAME );
		mCtx.startService(intent);
	}
	
	@Override
	public ErrorCodes newUser(String login, String passwd, String alias )
	{
		ErrorCodes ret = null;
		// All three arguments are required. If any is null, e.g. newUser(login, null, alias), no
		// intent is sent and InvalidParamsError is returned instead of None.
		if( login != null && passwd != null && alias != null )
		{
			NewUserAccountWS.Request req = new NewUserAccountWS.Request(login, passwd, alias );
			sendBroadcast(req.getIntent());
			ret = ErrorCodes.None;
		}
		else
			ret = ErrorCodes.InvalidParamsError;
		
		return ret;
	}
	
	@Override
	public ErrorCodes loginUser(String login, String passwd, boolean restoreDevice )
	{	
		ErrorCodes ret = null;
		if( login != null && passwd != null )
		{
			// Password login fills the token, domain, profile and info slots of the shared session
			// request with null. The token variant below passes null for the password instead, so
			// one Request type serves both ways of logging in.
			NewUserSessionWS.Request req = new NewUserSessionWS.Request( login, passwd, null, null, null, null, restoreDevice );
			sendBroadcast(req.getIntent());
			ret = ErrorCodes.None;
		}
		else
			ret = ErrorCodes.InvalidParamsError;
		
		return ret;
	}
	
	
	@Override
	public ErrorCodes loginUser(String login, String token, String domain, MotoAccount.UserProfile profile, 
							MotoAccount.AccountInfo info, boolean restoreDevice )
	{	
		ErrorCodes ret = null;
		// Only login, token and domain are checked. Profile and info may be null and are forwarded
		// as given.
		if( login != null && token != null && domain != null )
		{
			NewUserSessionWS.Request req = new NewUserSessionWS.Request( login, null, token, domain, profile, info, restoreDevice );
			sendBroadcast(req.getIntent());
			ret = ErrorCodes.None;
		}
		else
			ret = ErrorCodes.InvalidParamsError;
		
		return ret;
	}
	
	
	
	
	
	@Override
	public ErrorCodes changeLogin(String login)
	{
		ErrorCodes ret = null;
		if( login == null )
			ret = ErrorCodes.InvalidParamsError;
		else
		{
			NewUserLoginWS.Request req = new NewUserLoginWS.Request(login);
			sendBroadcast(req.getIntent());
			ret = ErrorCodes.None;
		}
		
		return ret;
	}
	
	@Override
	public ErrorCodes changePassword(String oldPass, String newPass)
	{
		ErrorCodes ret = null;
		if( oldPass != null && newPass != null )
		{
			NewUserPasswordWS.Request req = new NewUserPasswordWS.Request(oldPass, newPass);
			sendBroadcast(req.getIntent());
			ret = ErrorCodes.None;
		}
		else
			ret = ErrorCodes.InvalidParamsError;
		
		return ret;
	}
	
	@Override
	public ErrorCodes forgotPassword(String login)
	{
		ErrorCodes ret = null;
		if( login == null )
			ret = ErrorCodes.InvalidParamsError;
		else
		{
			ForgotUserPasswordWS.Request req = new ForgotUserPasswordWS.Request(login);
			sendBroadcast(req.getIntent());
			ret = ErrorCodes.None;
		}
		return ret;
	}
	
	@Override
	public ErrorCodes validateSession(String userId, String token) {
		ErrorCodes ret = null;
		if( userId == null || token == null )
			ret = ErrorCodes.InvalidParamsError;
		else
		{
			ValidateUserSessionWS.Request req = new ValidateUserSessionWS.Request( userId, token);
			sendBroadcast( req.getIntent() );
			ret = ErrorCodes.None;
		}
		return ret;
	}
	
	@Override
	public ErrorCodes restoreDevice(String userId) {
		ErrorCodes ret = null;
		if( userId == null )
			ret = ErrorCodes.InvalidParamsError;
		else
		{
			RestoreDeviceWS.Request req = new RestoreDeviceWS.Request( userId );
			sendBroadcast( req.getIntent() );
			ret = ErrorCodes.None;
		}
		return ret;
	}
	
	@Override
	public ErrorCodes logoutUser() {

		// Methods without arguments have nothing to validate, so they always broadcast and return
		// None.
		UserLogoutWS.Request req = new UserLogoutWS.Request();
		sendBroadcast( req.getIntent() );
		return ErrorCodes.None;
	}

	@Override
	public ErrorCodes requestVerificationEmail() {
		RequestVerificationEmailWS.Request req = new RequestVerificationEmailWS.Request();
		sendBroadcast(req.getIntent());
		return ErrorCodes.None;
	}
	
	@Override
	public ErrorCodes getVerifiedStatus() {
		GetVerifiedStatusWS.Request req = new GetVerifiedStatusWS.Request();
		sendBroadcast(req.getIntent());
		return ErrorCodes.None;
	}
	
	@Override
	public ErrorCodes verifyAccount(final String pin) {
		// The pin is forwarded without a null check. The server's result comes back later in a
		// VerifyAccountWS.Response broadcast, not in this return value.
		VerifyAccountWS.Request req = new VerifyAccountWS.Request( pin );
		sendBroadcast(req.getIntent());
		return ErrorCodes.None;
	}
		
	
	
	/**
	 * Common exit for every request. setPackage limits delivery to receivers in the caller's own
	 * package, and the permission argument means only receivers holding INTERACT_BLUR_SERVICE get
	 * the intent.
	 */
	private void sendBroadcast( Intent req) {
		req.setPackage( mCtx.getPackageName() );
		mCtx.sendBroadcast( req, INTERACT_BLUR_SERVICE );
	}
}
