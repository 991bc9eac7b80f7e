package com.motorola.blur.accounts;

import com.motorola.blur.accounts.exception.AccountException;
import com.motorola.blur.service.accounts.protocol.MotoAccount;

import java.util.List;

/**
 * This interface represents the admin operations that exist on the Motorola
 * account services. 
 *
 */
public interface AccountManagerAdmin {    
		
    /**
     * Returns the UserInfo given a userId. This API does not deal 
     * with tokens.
     * <p/>
     * @param inputUserId id of the user
     * @return {@link MotoAccount.UserInfo} Valid UserInfo object.
     * @throws {@link AccountException}
     */
    public MotoAccount.UserInfo getUserByUserIdWithoutToken(String inputUserId) throws AccountException;

    /**
     * Confirm the user's email address.
     * <p/>
     * @param inputUserId id of the user
     * @param inputConfirmationToken confirmation token
     * @throws {@link AccountException}
     */
	public void confirmUserEmail(String inputUserId, String inputConfirmationToken) 
            throws AccountException;
    /**
     * Request a new confirmation email to be sent.
     * 
     * @param inputUserId id of the user to whom the email is to be sent.
     * @param inputEmail targeted email address.
     * @throws {@link AccountException}
     */
    public void sendUserConfirmationEmail(String inputUserId, String inputEmail)
            throws AccountException;
    
    /**
     * forgot user password.
     * <p/>
     * @param userId id of the user.
     * @param inputEmail Target email address
     * @param emailAddressesToBeNotified ADDITIONAL email addresses to be notified.
     * @throws {@link AccountException} If user information is not valid. 
     */
    public void forgotPassword(String userId, 
            String inputEmail, List<String> emailAddressesToBeNotified) throws AccountException;
    
    /**
     * forgot user password.
     * <p/>
     * @param targetUserEmailAddress email address of the user.
     * @param additionalEmailAddressesToBeNotified ADDITIONAL email addresses to be notified.
     * @throws {@link AccountException} If user information is not valid. 
     */
    public void forgotPassword(String targetUserEmailAddress, 
            List<String> additionalEmailAddressesToBeNotified) throws AccountException;    
    
    /**
     * Delete a user
     * <p/>
     * @param userData the user
     * @throws {@link AccountException}
     */
	public void deleteUser(MotoAccount.UserInfo userData) throws AccountException;

    /**
     * Disable a user
     * <p/>
     * @param userData the user
     * @throws {@link AccountException}
     */
	public void disableUser(MotoAccount.UserInfo userData) throws AccountException;

    /**
     * ReEnable a user
     * <p/>
     * @param userData the user
     * @throws {@link AccountException}
     */
	public void reenableUser(MotoAccount.UserInfo userData) throws AccountException;


    /**
     * Unlock a user
     * <p/>
     * @param userData the user
     * @throws {@link AccountException}
     */
	public void unlockUser(MotoAccount.UserInfo userData) throws AccountException;
    
    /**
     * Checks whether token is valid for userId under the given token type. As with the other calls
     * here, a failed check can surface as an AccountException rather than a false result, so
     * callers should inspect AccountException#getErrorCode() as well as the boolean.
     */
    public boolean isTokenValid(String userId, String token, MotoAccount.TokenValidationRequest.TokenType tokenType)
		throws AccountException;
}
