package com.talbevel.ims.auxdata;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * Interface for finding external data for use with IMS.  Providers render AuxDataElements.
 */
public interface AuxDataProvider extends Serializable, Comparable {

    /**
     * The key for the add new aux data provider select list
     */
    public final static String PROVIDER_KEY = "auxDataProvider";

    /**
     * Numeric provider kinds. They are separate from getType, which InternalAuxDataProvider
     * answers with a localized string rather than either constant.
     */
    public final static int PROVIDER_TYPE_INTERNAL = 0;

    /**
     * Keep this value distinct from PROVIDER_TYPE_INTERNAL; the two are plain ints with no other
     * marker.
     */
    public final static int PROVIDER_TYPE_CUSTOM = 1;

    /**
     * Get the root element for this provider.  The root element does not correspond to any
     * actual aux data.
     */
    AuxDataElement getProviderRootElement();

    /**
     * Each aux data provider must maintain a unique id.  This id is nothing more than an
     * arbitrary identifier for the data provider.  This has no bearing on the user
     * facing name or any of the data in the source.
     */
    String getId();

    
    /**
     * Get a human readable description of this provider
     */
    String getDescription();
    
    /**
     * Get a human readable description of this provider in the specified language
     */
    String getDescription(Locale locale);
    
    /**
     * Get a human readable name of this provider
     */
    String getDisplayName();
    
    /**
     * Get a human readable name of this provider in the specified language
     */
    String getDisplayName(Locale locale);
    
    /**
     * Get the descriptive type of this provider
     */
    String getType();
    /**
     * get the precedence of this element in relation to other aux data providers
     */
    int getPrecedence();
    /**
     * Write all of the aux data contained by this provider.  If for example, this
     * aux data provider reads from a file, then this method should write the file
     * of aux data to the given OutputStream so that the text identical to the
     * original would be displayed.
     */
    public void export( OutputStream os ) throws Exception;

    /**
     * Returns the AuxDataElement from the aux data provider whose id is equal to the 
     * input param.
     * 
     * @param id the aux data element id
     * @return the aux data element from the aux data provider whose id is equal to 'id'
     * 			or null if no such element exists.
     */
    public AuxDataElement getElementById( String id );

}
