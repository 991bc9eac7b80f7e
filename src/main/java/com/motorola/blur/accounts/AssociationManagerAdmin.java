package com.motorola.blur.accounts;

import com.motorola.blur.accounts.exception.AccountException;
import com.motorola.blur.service.accounts.protocol.MotoAccount;

import java.util.List;

/**
 * This interface represents the admin components for Association managements 
 *
 */
public interface AssociationManagerAdmin {  
   
    /**
     * Gets the list of associations associated with a device
     * @param inputDeviceId identifying the device sans appId 
     * @return associations - {@link List} of associations associated with the device. It could potentially
     *          return an empty list if it finds no associations.
     * @throws {@link AccountException} If the associations cannot be returned successfully.
     */
    public List<MotoAccount.Association> getAssociationsByDevice(String inputDeviceId) 
    throws AccountException;
    
    /**
     * Gets the list of associations associated with an email address
     * @param email address of the targeted entity.
     * @return associations - {@link List} of associations associated with the email.
     *          It could potentially return an empty list if it finds no associations.
     * @throws {@link AccountException} If the associations cannot be returned successfully.
     */
    public List<MotoAccount.Association> getAssociationsByEmail(String email) 
            throws AccountException;
	
    /**
     * Gets the list of associations associated with a Global device Id
     * @param inputGlobalDeviceId identifying the device with appId 
     * @return associations - {@link List} of associations associated with the device. It could potentially
     *          return an empty list if it finds no associations.
     * @throws {@link AccountException} If the associations cannot be returned successfully.
     */
    public List<MotoAccount.Association> getAssociationsByGlobalDeviceId(String inputGlobalDeviceId) 
            throws AccountException;
}
