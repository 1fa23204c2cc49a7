/*
 * Reads and writes attributes of managed objects of one object type in one IMS environment, taking
 * either a ManagedObject or an AssignmentProperties wrapper. The constructor resolves the
 * environment and the type's object definition once. Each accessor then looks up the attribute's
 * definition to choose between extended values (getValue/setValue) and directory attributes. Reads
 * go through localization or conversion to display form and give empty results on SmApiException,
 * while writes convert browser input and rethrow failures unchecked.
 */
package com.talbevel.ims.objectadapter;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.ValueTypeFormatException;
import com.talbevel.ims.tabhandlers.AssignmentProperties;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.ManagedObjectUtil;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Role;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.metadata.AttributeDetails;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Vector;

public class ManagedObjectAdapter extends AbstractAdapter
{
    /**
     * Stays null when the type has no managed object provider or the lookup fails, and
     * getAttributeDetails then returns null.
     */
    private ImsManagedObjectDefinition objectDef;
    private Localizer localizer;
    private ObjectType objectType;
    protected ImsEnvironment env;

    /**
     * A null localizer falls back to the shared Localizer instance; a null objectType is rejected
     * with IllegalArgumentException before the environment is looked up.
     */
    public ManagedObjectAdapter(Localizer localizer, ObjectType objectType, String envOid) {
		if(localizer == null)
			this.localizer = Localizer.getInstance();
		else
			this.localizer = localizer;
        if (objectType == null)
           throw new IllegalArgumentException();
        this.objectType = objectType;
        env = InternalServiceAccessor.getEnvironmentService().getIMSEnvironmentObject(envOid);
        try
        {
            // User, group and org definitions come from the IMS directory; any other type is
            // resolved through its managed object provider, which may be absent.
            if (ObjectType.USER.equals(objectType) || ObjectType.GROUP.equals(objectType) || ObjectType.ORG.equals(objectType))
            {
                objectDef = env.getImsDirectory().findManagedObjectDefinition(objectType);
            }
            else
            {
                ManagedObjectProvider<? extends ManagedObject> managedObjectProvider = env.getManagedObjectProvider(objectType);
                if(managedObjectProvider != null)
                {
                    objectDef = managedObjectProvider.getManagedObjectDefinition();
                }
            }
        }
        catch(SmApiException e)
        {
            // The failure is only logged, so construction still succeeds with a null definition.
            TheContainer.logDebugThrowable(e, "could not find definition for " + objectType);
        }
    }

    public String getAttribute(Object object, String attributeName)
    {
        try
        {
        	String v = "";
        	
            ManagedObject mo = convertToManagedObject(object);
            
            // The attribute definition is looked up per call through ManagedObjectUtil rather than
            // from objectDef; a null definition sends the attribute down the directory path.
            ImsManagedObjectAttrDefinition ad = ManagedObjectUtil.getAttributeDefinition(env, objectType, attributeName);

            // Extended attributes are held as values rather than directory attributes.
            // A null value gives an empty string.
            if (ad != null && ad.isExtendedAttribute())
            {
    			Object o = mo.getValue(attributeName);
    			v = (o == null) ? "" : String.valueOf(o);
            }
            else 
            {
	            // A directory attribute not yet loaded on the object is first registered with a
	            // read-only right, so the read that follows can return it.
	            if (! mo.containsAttribute(attributeName))
	            {
                    AttributeRightsCollection arc = new AttributeRightsCollection();
                    arc.addEntry(new AttributeRight(attributeName, PermissionType.READONLY));
	                mo.addAttributes(arc);
	            }
				v = mo.getAttribute(attributeName);
            }
				
			// Role and task values get only conditional localization; every other type gets the
			// type-aware conversion from stored to display form, keyed by object type and
			// attribute name.
			if (mo instanceof Role || mo instanceof Task) {
				return localizer.getConditionallyLocalizedString(v);
			}
            else
            {
                return ManagedObjectUtil.convertInternalValue(env, localizer, objectType, attributeName, v);
            }
        }
        
        catch (SmApiException e)
        {
            // Read failures are logged and reach the caller only as an empty string.
            TheContainer.logDebugThrowable(e, "could not read " + attributeName);
            return "";
        }
    }

    public Vector getAttributeMultiValue(Object object, String attributeName)
    {
        try
        {
        	ManagedObject mo = convertToManagedObject(object);
        	Vector v = new Vector();
        	
            ImsManagedObjectAttrDefinition ad = ManagedObjectUtil.getAttributeDefinition(env, objectType, attributeName);
            
            // For an extended attribute only a Vector value is returned; any other stored value,
            // null included, leaves the empty Vector.
            if (ad != null && ad.isExtendedAttribute())
            {
    			Object o = mo.getValue(attributeName);
    			if (o instanceof Vector)
    				v = (Vector) o;
            }
            else 
            {                
                // Same read-only registration as in getAttribute, so the multi-value read finds
                // the attribute.
                if (!mo.containsAttribute(attributeName))
                {
                    AttributeRightsCollection arc = new AttributeRightsCollection();
                    arc.addEntry(new AttributeRight(attributeName, PermissionType.READONLY));
                    mo.addAttributes(arc);
                }
            	v = mo.getAttributeMultiValue(attributeName);
            }
            
            return v;
        }

        catch (SmApiException e)
        {
            TheContainer.logDebugThrowable(e, "could not read" + attributeName);
            return new Vector();
        }
    }

    public void setAttribute(Object object, String attributeName, String attributeValue)
    {
        try
        {
            ManagedObject mo = convertToManagedObject(object);
            try {
            	// Browser input is turned into internal form before writing; if conversion fails,
            	// a warning is logged and the unconverted value is still written.
            	attributeValue = ManagedObjectUtil.convertBrowserValue(env, localizer, objectType, attributeName, attributeValue);
            }
            catch(ValueTypeFormatException e) {
            	TheContainer.logWarningMessage("ManagedObjectAdapter: could not convert value " + e.getValue() + " for attribute: " + e.getAttribute());
            }
            
            ImsManagedObjectAttrDefinition ad = ManagedObjectUtil.getAttributeDefinition(env, objectType, attributeName);
            
            if (ad != null && ad.isExtendedAttribute())
            {
    			mo.setValue(attributeName, attributeValue);
            }
            else 
            {
            	mo.setAttribute(attributeName, attributeValue);
            }            
        }
        
        catch (SmApiException e)
        {
            // The interface declares no checked exception, so a write failure reaches the caller
            // unchecked.
            TheContainer.logDebugThrowable(e, "could not set" + attributeName);
            throw new RuntimeException(e);
        }
    }

    public void setAttributeMultiValue(Object object, String attributeName, Vector values)
    {
        try
        {
            ManagedObject mo = convertToManagedObject(object);
            
            // Multi-values are written as given, without the browser conversion that setAttribute
            // applies.
            ImsManagedObjectAttrDefinition ad = ManagedObjectUtil.getAttributeDefinition(env, objectType, attributeName);
            
            if (ad != null && ad.isExtendedAttribute())
            {
    			mo.setValue(attributeName, values);
            }
            else 
            {            
            	mo.setAttributeMultiValue(attributeName, values);
            }
        }
        catch (SmApiException e)
        {
            TheContainer.logDebugThrowable(e, "could not set" + attributeName);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Unwraps an AssignmentProperties to its object; any other argument, null included, yields
     * null.
     */
    public ManagedObject convertToManagedObject(Object object)
    {
    	if(object instanceof ManagedObject)
    		return (ManagedObject) object;
    	if(object instanceof AssignmentProperties)
    		return ((AssignmentProperties)object).getObject();
    	return null;
    }

	/**
	 * Returns the definition of the given attribute from the managed object definition, or null if unavailable.
	 */
	public AttributeDetails getAttributeDetails (String attributeName) {
		try {
			if (objectDef == null)
				return null;
			return objectDef.findAttributeDefinition(attributeName);
		}
		catch (SmApiException e) {
			// A lookup failure is logged and treated like an unknown attribute, giving null.
			TheContainer.logDebugThrowable(e, e.getClass().getName());
		}
		return null;
	}
}
