/*
 * Shared state and behaviour for aux data elements: name, type, raw display name and the envoid
 * that selects persistence and the per-environment root. Subclasses supply tree navigation, ids
 * and provider lookup.
 */
package com.talbevel.ims.auxdata;

import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.UtilMethods;

import java.util.Locale;

public abstract class BaseAuxDataElement implements AuxDataElement
{
    protected String name;
    protected String type;
    protected String displayName;
    protected String envoid;
    public BaseAuxDataElement( String envoid, String name, String type, String displayName )
    {
        this.name = name;
        this.type = type;
        this.displayName = displayName;
        this.envoid = envoid;
    }
    
    /**
     * The stored display name is passed to getConditionallyLocalizedString of the default-locale
     * Localizer.
     */
    public String getDisplayName()
    {
        return Localizer.getInstance().getConditionallyLocalizedString( displayName );
    }

    public String getDisplayName( Locale locale )
    {
        return Localizer.getInstance( locale ).getConditionallyLocalizedString( displayName );
    }
    
    public String getName()
    {
        return name;
    }

    public AuxDataElement getRoot()
    {
        return RootAuxDataElement.getInstance( envoid );
    }

    public String getType()
    {
        return type;
    }

    /**
     * Both patterns must glob-match: the first against the name and the second against the type.
     */
    public boolean matches(String pName, String pType)
    {
        return UtilMethods.globMatch(pName, name) && UtilMethods.globMatch(pType, type);
    }

    /**
     * Orders elements by their localized display names, so two unequal elements with the same
     * display name compare as 0.
     */
    public int compareTo(Object o)
    {
        if (equals(o))
        {
            return 0;
        }
        if (o ==  null) 
        {
            return 1;
        }
        
        AuxDataElement elem = (AuxDataElement)o;
        
        return this.getDisplayName().compareTo( elem.getDisplayName() );
    }
    
    public String getRawDisplayName()
    {
        return displayName;
    }
}
