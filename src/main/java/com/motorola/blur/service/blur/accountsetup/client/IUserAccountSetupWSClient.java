package com.motorola.blur.service.blur.accountsetup.client;

import com.motorola.blur.service.accounts.protocol.MotoAccount;

/** The proxy to call functions on the CCC server.*/
public interface IUserAccountSetupWSClient {
	/** Perform the user logout.
	 * @return an instance of the Error Codes, ErrorCodes.None in case of success. */
	ErrorCodes logoutUser();
	
	/** Perform the user account create web service.
	 * @param login the user email address
	 * @param passwd the user password
	 * @param alias the name associated to the account
	 * @return an instance of the Error Codes, ErrorCodes.None in case of success. */
	ErrorCodes newUser( String login, String passwd, String alias );
	
	/** Perform the user login web service.
	 * @param login the user email address
	 * @param passwd the user password
	 * @param restoreDevice indicates if the device should be restored
	 * @return an instance of the Error Codes, ErrorCodes.None in case of success. */
	ErrorCodes loginUser( String login, String passwd, boolean restoreDevice );
	
	/** Perform the user login web service.
	 * @param login the user email address
	 * @param token the authentication token
	 * @param domain the token provider
	 * @param profile the user profile
	 * @param info the account info
	 * @param restoreDevice indicates if the device should be restored
	 * @return an instance of the Error Codes, ErrorCodes.None in case of success. */
	ErrorCodes loginUser( String login, String token, String domain, MotoAccount.UserProfile profile, MotoAccount.AccountInfo info, boolean restoreDevice );
	
	/** Perform the user change login web service.
	 * @param login the user email address
	 * @return an instance of the Error Codes, ErrorCodes.None in case of success. */
	ErrorCodes changeLogin( String login );
	
	/** Perform the user change password web service.
	 * @param oldPass the user old password
	 * @param newPass the user new password
	 * @return an instance of the Error Codes, ErrorCodes.None in case of success. */
	ErrorCodes changePassword( String oldPass, String newPass );
	
	/** Perform the user password recovery web service.
	 * @param login the user email address
	 * @return an instance of the Error Codes, ErrorCodes.None in case of success. */
	ErrorCodes forgotPassword( String login );
	
	/**  Perform the user session validation web service.
	 * @param userId the user id
	 * @param token the authentication token
	 * @return an instance of the Error Codes, ErrorCodes.None in case of success. */
	ErrorCodes validateSession( String userId, String token );	
	
	/** Perform the device account restore WS. 
	 * @param userId the user id
	 * @return an instance of the Error Codes, ErrorCodes.None in case of success. */
	ErrorCodes restoreDevice( String userId );
	
	/** Request the account verification email WS.
	 * @return an instance of the Error Codes, ErrorCodes.None in case of success. */
	ErrorCodes requestVerificationEmail();
	
	/** Checks for account verification status WS.
	 * @return an instance of the Error Codes, ErrorCodes.None in case of success. */
	ErrorCodes getVerifiedStatus();
	
	/** verifyAccount WS.
	 * @param pin the verification pin
	 * @return an instance of the Error Codes, ErrorCodes.None in case of success. */
	ErrorCodes verifyAccount(final String pin);
	
}
