package com.motorola.blur.accounts;

import com.motorola.blur.accounts.exception.AccountException;
import com.motorola.blur.accounts.exception.AssociationException;
import com.motorola.blur.service.accounts.protocol.MotoAccount;

import java.util.List;

/**
 * This interface represents the top level interface for MANAGING associations. 
 *
 */
public interface AssociationManager {  
	
	/**
     * Associate an entity (represented by an Association object) with a user id. 
     * <p/>
     * @param userId containing valid server side id
     * @param association {@link MotoAccount.Association} representing association to be added
     * @throws {@link AccountException} If the entity cannot be added to the user.
     */
	@Deprecated
	public void addAssociation(String userId, MotoAccount.Association association)
			throws AccountException, AssociationException;
	
	/**
     * Associate an entity (represented by an Association object) with a user id. 
     * <p/>
     * @param userId containing valid server side id
     * @param userToken containing valid server side authentication token
     * @param association {@link MotoAccount.Association} representing association to be added
     * @throws {@link AccountException} If the entity cannot be added to the user.
     */
	public void addAssociation(String userId, String userToken, MotoAccount.Association association)
			throws AccountException, AssociationException;
	
	/**
     * Update an existing association with a user id. 
     * <p/>
     * @param userId containing valid server side id
     * @param association {@link MotoAccount.Association} representing association to be updated
     * @throws {@link AccountException} If the association cannot be updated.
     */
	@Deprecated
	public void updateAssociation(String userId, MotoAccount.Association association)
			throws AccountException, AssociationException;
	
	/**
     * Update an existing association with a user id. 
     * <p/>
     * @param userId containing valid server side id
     * @param userToken containing valid server side authentication token
     * @param association {@link MotoAccount.Association} representing association to be updated
     * @throws {@link AccountException} If the association cannot be updated.
     */
	public void updateAssociation(String userId, String userToken, MotoAccount.Association association)
			throws AccountException, AssociationException;
	
	/**
     * Remove an existing association with a user id. 
     * <p/>
     * @param userId containing valid server side id
     * @param association {@link MotoAccount.Association} representing association to be removed
     * @throws {@link AccountException} If the entity cannot be removed from the user.
     */
	@Deprecated
	public void removeAssociation(String userId, MotoAccount.Association association)
			throws AccountException, AssociationException;
	
	/**
     * Remove an existing association with a user id. 
     * <p/>
     * @param userId containing valid server side id
     * @param authToken containing valid server side authentication token
     * @param association {@link MotoAccount.Association} representing association to be removed
     * @throws {@link AccountException} If the entity cannot be removed from the user.
     */
	public void removeAssociation(String userId, String authToken, MotoAccount.Association association)
			throws AccountException, AssociationException;
	
	/**
     * Lists all associations that are currently associated with a user identified by
     * userId param. Not to be confused with userToken
     * <p/>
     * @param userId containing valid user identifier.
     * @return associations - {@link List} associations of the user. It could potentially
     *                                      return an empty list if it finds no associations.
     * @throws {@link AccountException} If the associations cannot be returned successfully.
     */
	@Deprecated
	public List<MotoAccount.Association> getAssociationsByUser(String userId)
			throws AccountException;
	
	/**
     * Lists all associations that are currently associated with a user identified by
     * userId param and appId param. Not to be confused with userToken
     * <p/>
     * @param userId containing valid user identifier
     * @param authToken containing valid server side authentication token
     * @param appId containing valid server side appId for provided userId
     * @return associations - {@link List} associations of the user. It could potentially
     *                                      return an empty list if it finds no associations.
     * @throws {@link AccountException} If the associations cannot be returned successfully
     */
	public List<MotoAccount.Association> getAssociationsByUserAndApp(String userId, String authToken,
			String appId) throws AccountException;


    /**
     * Lists all associations that are currently associated with a user identified by
     * userId param. Not to be confused with userToken
     * <p/>
     * @param userId containing valid user identifier.
     * @param authToken containing valid server side authentication token
     * @return associations - {@link List} associations of the user. It could potentially
     *                                      return an empty list if it finds no associations.
     * @throws {@link AccountException} If the associations cannot be returned successfully.
     */
	public List<MotoAccount.Association> getAssociationsByUser(String userId, String authToken)
			throws AccountException;
    
    /**
     * Gets the list of associations associated with a device
     * @param deviceId identifying the device sans appId
     * @return associations - {@link List} of associations associated with the device. It could potentially
     *          return an empty list if it finds no associations.
     * @throws {@link AccountException} If the associations cannot be returned successfully.
     */
    public List<MotoAccount.Association> getAssociationsByDevice(String deviceId) 
            throws AccountException;
}
