package com.talbevel.imapi;

import com.talbevel.ims.auxdata.AuxDataElement;
import com.talbevel.ims.util.Localizer;

/**
 * The base context for all interfaces associated with the IMAPI layer
 * 
 */
public interface IMContext extends Logger, TaskInfo, ServiceProvider, ProviderAccessor
{
   /**
    * Retrieves the value of a specified attribute
    * @param name - the name of the attribute to retrieve
    * @return the value of the specified attribute
    */
    public Object getSessionAttribute(String name) throws Exception;
    
    /**
     * Sets the value of a specified attribute
     * @param name - the name of the attribute to set
     * @param value - the value of the attribute to be set
     */
    public void setSessionAttribute(String name, Object value) throws Exception;

    /**
     * Removes a specified attribute
     * @param name - the name of the attribute to remove
     */
    public void removeSessionAttribute(String name);

    /**
     * Returns the root AuxDataElement for this context. Unlike the session attribute methods, it
     * declares no checked exception, so implementations must not fail with one.
     */
    public AuxDataElement getAuxDataRoot();

    /**
     * Access the localizer containing the user's I18N setting for this
     * application
     * 
     * @return the Localizer
     */
    public Localizer getLocalizer();

    /**
     * Access the localizer for the specified properties file
     * 
     * @return the Localizer
     */
    public Localizer getLocalizer(String propertyBundle);

}
