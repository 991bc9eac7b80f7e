package com.motorola.blur.accounts;

import com.motorola.blur.accounts.exception.AccountException;
import com.motorola.blur.service.accounts.protocol.MotoAccount;

import java.util.List;

/**
 * This interface represents the top level interface for operations
 * that can be performed on an account. 
 *
 */
public interface AccountManager {  
     
    /**
     * Creates the user given a UserInfo object.
     * <p/>
     * @param userData {@link MotoAccount.UserInfo} object representing the user.
     * @return {@link MotoAccount.SessionData} Valid session data with authToken. 
     * @throws {@link AccountException}
     * 			Exception will be thrown either because of network issues or 
     * 			failed to create the user. refer {@link AccountException#getErrorCode()}  
     */
	public MotoAccount.SessionData createUser(MotoAccount.UserInfo userData) throws AccountException;
		
    /**
     * Creates the user given a UserInfo object, together with a DeviceInfo object
     * containing information about the device.
     * <p/>
     * @param userData {@link MotoAccount.UserInfo} object representing the user.
     * @param deviceData {@link MotoAccount.DeviceInfo} describing the device.
     * @return {@link MotoAccount.SessionData} Valid session data with authToken
     * @throws {@link AccountException}
     *			Exception will be thrown either because of network issues or
     *			failed to create the user. refer {@link AccountException#getErrorCode()}
     */
	public MotoAccount.SessionData createUser(MotoAccount.UserInfo userData, MotoAccount.DeviceInfo deviceData)
			throws AccountException;
	
    /**
     * Log a user in.
     * <p/>
     * @param userData {@link MotoAccount.UserInfo} object representing the user.
     * @return {@link MotoAccount.SessionData} Valid session data with authToken.
     * @throws {@link AccountException} 
     * 			Exception will be thrown either because of network issues or 
     * 			failed to log the user in. refer {@link AccountException#getErrorCode()}  
     */
	public MotoAccount.SessionData loginUser(MotoAccount.UserInfo userData) throws AccountException;
	
    /**
     * Log a user in, provides support to add device
     * <p/>
     * @param userData {@link MotoAccount.UserInfo} object representing the user.
     * @param deviceData DeviceInfo containing valid device info
     * @return {@link MotoAccount.SessionData} Valid session data with authToken.
     * @throws {@link AccountException}
     *			Exception will be thrown either because of network issues or
     *			failed to log the user in. refer {@link AccountException#getErrorCode()}
     */
	public MotoAccount.SessionData loginUser(MotoAccount.UserInfo userData, MotoAccount.DeviceInfo deviceData)
			throws AccountException;
	
    /**
     * Log a user in, provides support to add device
     * <p/>
     * @param userData {@link MotoAccount.UserInfo} object representing the user.
     * @param deviceData DeviceInfo containing valid device info
     * @param accountSettings Server side account settings to be associated with client
     * @return {@link MotoAccount.SessionData} Valid session data with authToken.
     * @throws {@link AccountException}
     *			Exception will be thrown either because of network issues or
     *			failed to log the user in. refer {@link AccountException#getErrorCode()}
     */
	public MotoAccount.SessionData loginUser(MotoAccount.UserInfo userData, MotoAccount.DeviceInfo deviceData,
	                                MotoAccount.AccountInfo accountSettings) throws AccountException;
	
    /**
     * Log a user in, provides support to add device
     * <p/>
     * @param userData {@link MotoAccount.UserInfo} object representing the user.
     * @param deviceData DeviceInfo containing valid device info
     * @param resLevels Which levels of restore we want to perform
     * @return {@link MotoAccount.SessionData} Valid session data with authToken.
     * @throws {@link AccountException}
     *			Exception will be thrown either because of network issues or
     *			failed to log the user in. refer {@link AccountException#getErrorCode()}
     */
	public MotoAccount.SessionData loginUser(MotoAccount.UserInfo userData, MotoAccount.DeviceInfo deviceData,
	                                List<MotoAccount.RestoreLevel> resLevels) throws AccountException;
	
    /**
     * Log a user in, provides support to add device
     * <p/>
     * @param userData {@link MotoAccount.UserInfo} object representing the user.
     * @param deviceData DeviceInfo containing valid device info
     * @param accountSettings Server side account settings to be associated with client
     * @param resLevels Which restore levels we want to perform
     * @return {@link MotoAccount.SessionData} Valid session data with authToken.
     * @throws {@link AccountException}
     *			Exception will be thrown either because of network issues or
     *			failed to log the user in. refer {@link AccountException#getErrorCode()}
     */
	public MotoAccount.SessionData loginUser(MotoAccount.UserInfo userData, MotoAccount.DeviceInfo deviceData,
	                                MotoAccount.AccountInfo accountSettings, List<MotoAccount.RestoreLevel> resLevels)
		throws AccountException;
	
	/**
     * Performs restore for a device
     * <p/>
	 * @param userId id of the user
	 * @param authToken server side authentication token
	 * @param deviceInfo containing valid device info
	 * @param resLevels Which restore levels we want to perform
	 * @throws {@link AccountException}
	 */
	public void restoreDevice(String userId, String authToken, MotoAccount.DeviceInfo deviceInfo,
	                             List<MotoAccount.RestoreLevel> resLevels) throws AccountException;
	
    /**
     * Returns the UserInfo based on loginid.
     * <p/>
     * @param loginid Email of the user.
     * @param emailAddressForCaptcha email address used for the captcha check.
     * @return {@link MotoAccount.UserInfo} object representing the user.
     * @throws {@link AccountException} 
     * 			Exception will be thrown either because of network issues or 
     * 			failed to fetch the user. refer {@link AccountException#getErrorCode()}
     */
    public MotoAccount.UserInfo getUserByLoginId(String loginid, String emailAddressForCaptcha)
            throws AccountException; 
	
    /**
     * Returns the UserInfo based on UserId. The token for the corresponding userid is expected.
     * <p/>
     * @param userId Id of the user.
     * @param token Valid token given the userid
     * @return {@link MotoAccount.UserInfo} object representing the user.
     * @throws {@link AccountException} 
     * 			Exception will be thrown either because of network issues or 
     * 			failed to fetch the user. refer {@link AccountException#getErrorCode()}
     */
    public MotoAccount.UserInfo getUserByUserId(String userId, String token) throws AccountException;    
		
    /**
     * Updates user information for valid user.
     * <p/>
     * @param userData {@link MotoAccount.UserInfo} object representing the user.
     * @throws {@link AccountException} If user information is not valid or not changed.
     */
	public void updateUser(MotoAccount.UserInfo userData) throws AccountException;
	
    /**
     * forgot user password.
     * <p/>
     * @param userData {@link MotoAccount.UserInfo} object representing the user.
     * @throws {@link AccountException} If user information is not valid. 
     */
	public void forgotUserPassword(MotoAccount.UserInfo userData) throws AccountException;
	
   	/**
     * forgot user password.
     * <p/>
     * @param userData {@link MotoAccount.UserInfo} object representing the user.
     * @param deviceData DeviceInfo containing valid device info
     * @throws {@link AccountException} If user information is not valid. 
     */
	public void forgotUserPassword(MotoAccount.UserInfo userData, MotoAccount.DeviceInfo deviceData)
			throws AccountException;
	
    /**
     * Validates session data. Throws exception if user session is not valid.  
     * Note, this should NOT be relied upon. The valid status of the authToken
     * might change in the server at any time.
     * 
     * This API is now deprecated, use isUserSessionValid method instead
     * <p/>
     * @param sessionData  {@link MotoAccount.SessionData}
     * @return true/false
     * @throws {@link AccountException} If user session is invalid. (also the reason for
     * any other failures)
     */
	@Deprecated
	public boolean validateUserSession(MotoAccount.SessionData sessionData) throws AccountException;
	
    /**
     * Returns true if the user session is valid, throws {@link AccountException} otherwise.
     * Note that the reason for failure can be found in the exception code
     * <p/>
     * @param sessionData  {@link MotoAccount.SessionData}
     * @return true/false
     * @throws {@link AccountException} If user session is invalid. (also the reason for
     * any other failures)
     */
	public boolean isUserSessionValid(MotoAccount.SessionData sessionData) throws AccountException;
	
    /**
     * Changes user login.
     * <p/>
     * @param userData {@link MotoAccount.UserInfo} object representing the logged in user.
     * @param newLoginId new LoginId for the user.
     * @throws {@link AccountException} If user information is not valid.
     */
	public void changeUserLogin(MotoAccount.UserInfo userData, String newLoginId) throws AccountException;
	
    /**
     * Change user password
     * <p/>
     * @param userData {@link MotoAccount.UserInfo} object representing the logged in user.
     * @param newPassword New password for the user.
     * @throws {@link AccountException} If user information is not valid. 
     */
	public void changeUserPassword(MotoAccount.UserInfo userData, String newPassword) throws AccountException;
	
    /**
     * Reset user password
     * <p/>
     * @param userData {@link MotoAccount.UserInfo} object representing the logged in user.
     * @param newPassword New password for the user.
     * @throws {@link AccountException} If user information is not valid. 
     */
	public void resetUserPassword(MotoAccount.UserInfo userData, String newPassword)
			throws AccountException;

    /**
     * Verify user given a valid userId, authtoken and a valid verificationCode
     * <p/>
     * @param userId id of the user
     * @param authToken valid server side authtoken
     * @param verificationCode verification code sent to the user
     * @throws {@link AccountException} If user information is not valid. 
     */
	public void verifyAccount(String userId, String authToken, String verificationCode)
			throws AccountException;

    /**
     * Send the user a verification email
     * <p/>
     * @param loginId email address
     * @param emailAddressForCaptcha if we expect recaptcha to be done before sending out email
     * @throws {@link AccountException}
     */
	public void requestVerificationEmail(String loginId, String emailAddressForCaptcha)
			throws AccountException;

    /**
     * Returns the verified status account by loginId
     * <p/>
     * @param loginId email address
     * @return AccountVerificationStatus of the account
	 * @throws {@link AccountException}
     */
	public MotoAccount.UserProfile.AccountVerificationStatus getVerifiedStatusByLoginId(String loginId)
		throws AccountException;

    /**
     * Returns the verified status account by userId
     * <p/>
     * @param userId id of the user
     * @return AccountVerificationStatus of the account
	 * @throws {@link AccountException}
     */
	public MotoAccount.UserProfile.AccountVerificationStatus getVerifiedStatusByUserId(String userId)
		throws AccountException;
}
