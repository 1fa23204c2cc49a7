package com.talbevel.ims.tabhandlers;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

/**
 * This interface is required for all handlers supporting profiles
 */
public interface ProfileHandler extends ScreenHandler
{    
    /**
     * Parameter used with getElement for one of the IMS "tabItem" that displays the 
     * profile fields.
     */
    public static final String FIELDS = "Fields";
    
    
    /**
     * Retrieve the managed object represented by this profile
     * @return the managed object represented by this profile
     */
    public ManagedObject getProfileObject();

    /**
     * Set the managed object that represents this profile
     * @param profileObject the object that represents this object, it can be
     * new at this time all that this method doing is assigning the object to
     * an instance variable, it does no logic
     * @throws Exception if any errors occur during initialization
     */
    
    public void setProfileObject(ManagedObject profileObject) throws Exception;

    /**
     * For dynamic profile types, the handler must know which ObjectType
     * to create a SearchHandler for so that it can create the proper
     * organization element for the type. This method implements
     * getCreateObjectOrgSelector using an ObjectType to make
     * the create request.
     * @param selectorID the selectorID of the org element
     * @param objectType the object type to be created
     * @return the SearchHandler or null if an error occurs creating
     * the SearchHandler
     * @throws Exception if any errors occur during processing
     */
    public SearchHandler getCreateObjectOrgSelector(String selectorID,
                                                    ObjectType objectType)
            throws Exception;
                                                    
                                                    
    /**
     * Create the profile fields and lock any fields that should not
     * be user-modifiable.
     * @throws Exception if any errors occur during initialization
     */
    public void initializeFields() throws Exception;

    /**
     * Validate the profile fields
     * @throws Exception if any errors occur during validation of the fields or
     * this exception can contain one or more error messages
     */
    public void validateFields() throws Exception;
}
