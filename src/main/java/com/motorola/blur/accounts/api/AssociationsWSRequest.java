package com.motorola.blur.accounts.api;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.accounts.exception.AccountException;
import com.motorola.blur.accounts.exception.AssociationException;
import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.service.accounts.protocol.MotoAccount;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class represents class to handle all Association webservices 
 */
public class AssociationsWSRequest extends GenericWSRequest {
	private static final String ASSOCIATION_URL = "association/1/associationcrud";
	private static final Log logger = LogFactory.getLog(AssociationsWSRequest.class.getSimpleName());
	
	public AssociationsWSRequest(MotoAccount.AppInfo appData, HttpHost serverInfo, 
                                    DefaultHttpClient httpClient) {
		super(appData, serverInfo, httpClient);
		// The base constructor leaves sLog unset, so it must be assigned here before any request
		// is sent. sendRequest and the methods below all log through it.
		sLog = new CustomLogger(logger);
	}
	
	/**
	 * Create an {@link MotoAccount.Association}
	 * @param userId unique userId
	 * @param userToken valid authentication token for user
	 * @param ass {@link MotoAccount.Association} representing entity to attach to user
	 * @throws AccountException
	 */
	public void createAssociation(String userId, String userToken, MotoAccount.Association ass)
		throws AssociationException, AccountException {
	
		// userId and ass must be non-null. userToken may be null, and the request is then sent
		// without an auth token.
		handleAssociationRequest(MotoAccount.AssociationRequest.Action.ADD_ASSOCIATION,
				userId, userToken, ass);
	}

	/**
	 * Remove an {@link MotoAccount.Association}
	 * @param userId unique userId
	 * @param userToken valid authentication token for user
	 * @param ass {@link MotoAccount.Association} representing entity to remove from user
	 * @throws AccountException
	 */
	public void removeAssociation(String userId, String userToken, MotoAccount.Association ass)
        throws AssociationException, AccountException {
		
		handleAssociationRequest(MotoAccount.AssociationRequest.Action.REMOVE_ASSOCIATION,
				userId, userToken, ass);
	}

	/**
	 * Update an {@link MotoAccount.Association}
	 * @param userId unique userId
	 * @param userToken valid authentication token for user
	 * @param ass {@link MotoAccount.Association} representing entity to update
	 * @throws AccountException
	 */
	public void updateAssociation(String userId, String userToken, MotoAccount.Association ass)
		throws AssociationException, AccountException {
	
		handleAssociationRequest(MotoAccount.AssociationRequest.Action.UPDATE_ASSOCIATION,
				userId, userToken, ass);
	}


	/**
	 * Lists all associations that are associated to the login id
	 * @param loginId email address of the user
	 * @return List<Association>
	 * @throws AccountException 
	 */
	public List<MotoAccount.Association> listAssociationsByLoginId(String loginId) throws AccountException {
		// Only the login filter is set. Every other criterion is left out of the request instead
		// of being sent empty.
		return getAssociation(loginId, null, null, null, null, null);
	}
	
	/**
	 * Lists all associations that are associated to the userId / userToken
	 * @param userId unique userId
	 * @param userToken valid authentication token for user
	 * @return List<Association>
	 * @throws AccountException 
	 */
	public List<MotoAccount.Association> listAssociationsByUserId(String userId, String userToken)
		throws AccountException {
		
		return getAssociation(null, userId, userToken, null, null, null);
	}

	/**
	 * Lists all associations that are associated to a device ID
	 * @param deviceId unique id for a device
	 * @return List<Association>
	 * @throws AccountException
	 */
	public List<MotoAccount.Association> listAssociationsByDeviceId(String deviceId) throws AccountException {
		return getAssociation(null, null, null, null, deviceId, null);
	}

	/**
	 * Lists all associations that are associated to a global device ID
	 * @param globalDeviceId unique id for a device
	 * @return List<Association>
	 * @throws AccountException
	 */
	public List<MotoAccount.Association> listAssociationsByGlobalDeviceId(String globalDeviceId)
		throws AccountException {
		return getAssociation(null, null, null, null, null, globalDeviceId);
	}

    /**
     * Lists all associations that are associated to a userId / userToken / appId
     * @param userId unique userId
     * @param userToken valid authentication token for user
     * @param appId app id
     * @return List<Association>
     * @throws AccountException 
     */
    public List<MotoAccount.Association> listAssociationsByUserIdAndAppId(String userId, String userToken,
        String appId) throws AccountException {
        return getAssociation(null, userId, userToken, appId, null, null);
    }


	/**
	 * Lists all associations matching the given, non-null criteria
	 * @param loginId email address of the user
	 * @param userId unique userId
	 * @param userToken valid authentication token for user
	 * @param appId app id
	 * @param deviceId unique id for a device
	 * @param globalDeviceId global id for a device
	 * @return List<Association>
	 * @throws AccountException 
	 */
	private List<MotoAccount.Association> getAssociation(String loginId, String userId, String userToken,
                                                String appId, String deviceId, String globalDeviceId)
        throws AccountException {
		
		// The same messageId goes into the request and into every log line for this call, so
		// server and client logs can be matched.
		MotoAccount.MessageInfo messageInfo = getMessageInfo();
		String messageId = messageInfo.getMessageId();
        
		MotoAccount.AssociationRequest.Builder requestBuilder = MotoAccount.AssociationRequest.newBuilder()
			.setAppInfo(mAppInfo).setMessageInfo(messageInfo)
            .setAction(MotoAccount.AssociationRequest.Action.GET_ASSOCIATION);
        
        // Only non-null criteria reach the builder. Passing an empty string still sets that field.
        if (loginId != null)                requestBuilder.setLogin(loginId);
        if (userId != null)                 requestBuilder.setUserId(userId);
        if (userToken != null)              requestBuilder.setAuthToken(userToken);
        if (appId != null)                  requestBuilder.setAppId(appId);
        if (deviceId != null)               requestBuilder.setDeviceId(deviceId);
        if (globalDeviceId != null)         requestBuilder.setGlobalDeviceId(globalDeviceId);
		
		MotoAccount.AssociationRequest request = requestBuilder.build();
		
		sLog.d(TAG, messageId, "getting associations");
		byte[] response = sendRequest(POST_METHOD, getAssociationServiceUrl(ASSOCIATION_URL),
				request.toByteArray(), messageId);
		
		// A null body is reported as NoServerResponseError, the same code sendRequest uses for a
		// 200 response without an entity.
		if (response == null) {
			sLog.e(TAG, messageId, "no response from server");
			throw new AccountException(ErrorTranslator.ErrorCodes.NoServerResponseError,
					"Failed to receive response from Server");
		}

		// parse server response
		try {
			MotoAccount.AssociationResponse resp = MotoAccount.AssociationResponse.parseFrom(response);
			if (resp.hasError()) {
				// throw error if we have one
				sLog.e(TAG, messageId, "error response from server: " +
					resp.getError().name());
				// The server's error enum is mapped onto ErrorCodes by its numeric value, so both
				// enums must keep matching numbers.
				throw new AccountException(ErrorTranslator.ErrorCodes.fromValue(resp.getError().getNumber()),
						"Received " + resp.getError().name() + " error from server");
			}
			sLog.d(TAG, messageId, "got " + resp.getAssociationsList().size() + " associations");
			// This is the list from the parsed message and may be empty. Generated protobuf lists
			// cannot be modified, so callers must copy it before changing it.
			return resp.getAssociationsList();
		} catch (InvalidProtocolBufferException e) {
			sLog.e(TAG, messageId, "error parsing server response " +
				e.getMessage());
			throw new AccountException(ErrorTranslator.ErrorCodes.ProtocolError,
					"Failed to parse server response");
		}
		
	}

	/**
	 * Shared path for add, remove and update. Server, transport and parse failures are thrown as
	 * AssociationException, while a null userId or association fails in validateInputs with an
	 * AccountException of InvalidParamsError.
	 */
	private void handleAssociationRequest(MotoAccount.AssociationRequest.Action action, String userId,
			String userToken, MotoAccount.Association association)
		throws AssociationException, AccountException {
	
		// This must run before the builder below, because protobuf setters throw
		// NullPointerException on null arguments.
		validateInputs(userId, association);
	
		MotoAccount.MessageInfo messageInfo = getMessageInfo();
		String messageId = messageInfo.getMessageId();

		MotoAccount.AssociationRequest.Builder requestBuilder = MotoAccount.AssociationRequest.newBuilder()
				.setUserId(userId).setAppInfo(mAppInfo).setMessageInfo(messageInfo)
				.setAssociation(association).setAction(action);

		if (userToken != null) {
			requestBuilder.setAuthToken(userToken);
		}

		MotoAccount.AssociationRequest request = requestBuilder.build();

		sLog.d(TAG, messageId, action + " for userId: " + userId);
		byte[] response = sendRequest(POST_METHOD, getAssociationServiceUrl(ASSOCIATION_URL),
				request.toByteArray(), messageId);

		if (response == null) {
			sLog.e(TAG, messageId, "no response from server");
			throw new AssociationException(
					ErrorTranslator.ErrorCodes.NoServerResponseError, "Failed to receive response from Server");
		}

		// parse server response
		try {
			MotoAccount.AssociationResponse resp = MotoAccount.AssociationResponse.parseFrom(response);
			if (resp.hasError()) {
				// throw error if we have one
				sLog.e(TAG, messageId, "error response from server: " +
					resp.getError().name());
				throw new AssociationException(ErrorTranslator.ErrorCodes.fromValue(
					resp.getError().getNumber()), "Received " + resp.getError().name() +
					" error from server");
			}
			// A write response carries nothing else that is used here. Success means only that no
			// error field came back.
			sLog.d(TAG, messageId, action + " association complete");
		} catch (InvalidProtocolBufferException e) {
			sLog.e(TAG, messageId, "error parsing server response " +
				e.getMessage());
			throw new AssociationException(ErrorTranslator.ErrorCodes.ProtocolError,
					"Failed to parse server response");
		}
	}	
}
