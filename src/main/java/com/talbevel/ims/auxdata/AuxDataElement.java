package com.talbevel.ims.auxdata;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;

/**
 * Base interface for elements of aux data.  AuxDataProviders contain AuxDataElements.
 */
public interface AuxDataElement extends Serializable, Comparable {

    /**
     * RootAuxDataElement.getId always returns this value. Provider roots are looked up by
     * comparing their own ids against the caller's id.
     */
    public static final String ROOT_ID          = "###ROOT###";
    public static final String ROOT_NAME        = "Root";
    /**
     * RootAuxDataElement reports this name and type, but its matches() always returns false, so
     * name/type pattern searches never select the root.
     */
    public static final String ROOT_TYPE        = "Root";
    /**
     * This is a resource key, not display text. The root localizes it in getDisplayName and
     * returns it unchanged from getRawDisplayName.
     */
    public static final String ROOT_DISPLAYNAME = "auxdata.rootDisplayName";
    
    /**
     * Get the pure root aux data element
     */
    AuxDataElement getRoot();

    /**
     * Get the parent of this element.  The parent may be the provider's root element.  For
     * provider root elements, return the RootAuxDataElement.
     */
    AuxDataElement getParent();

    /**
     * Get the children of this element.  The Collection returned contains only AuxDataElements.
     * This Collection must be read-only.
     */
    Collection getChildren();

    /**
     * Get the children of this element filtered by name and type. Wildcards are allowed in the name and type.
     * This Collection must be read-only.
     */
    Collection getChildren(String namePattern, String typePattern);


    /**
     * Get the name of this element.
     */
    String getName();

    /**
     * return the raw display name - ONLY to be used by display code that wants to get Localizer to pull from another bundle
     */
    String getRawDisplayName();

    /**
     * Get the display name for this element.
     */
    String getDisplayName();

    /**
     * Get the display name for this element in the given locale.
     */
    String getDisplayName( Locale locale );

    /**
     * Get the Type of this element. If your data source has xml info such as:
     * <application>
     *    <folder name="a" />
     * </application>
     * Type would be folder.
     */
    String getType();

    /**
     * Determine if a name and type match this aux data element
     * @param name The name to match, wildcards allowed
     * @param type The type to match, wildcards allowed
     * @return True if name and type match this element, false otherwise
     */
    boolean matches(String name, String type);

    /**
     * Get a child of this element whose name and type match, wildcards allowed for both
     * The first match will be returned.
     */
	AuxDataElement getChild( String namePattern, String typePattern );

    /**
     * Get the child of this element with the given id, or null if there is none.
     */
	AuxDataElement getChild( String id );

    /**
     * Get the aux data provider for this element.  If not known, return null.
     */
	AuxDataProvider getProvider();

	/**
	 * Returns the id of this aux data element. This should be unique to this element
	 */
	String getId();

}
