package com.talbevel.ims.audit;

import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The class is used to shared the Audit information between the different classes.
 * 
 * The information contained within this profile may come from any of the available Audit
 * information providers. 
 * 
 * 
 */
public class AuditProfile
{
	private String m_profileName = null;
	private ObjectType m_objectType;
	/**
	 * Old and new values are keyed by attribute name, each holding a Vector of strings. A later
	 * set for the same attribute replaces the earlier value. Hashtable rejects null keys and
	 * values, so a null name or null Vector throws.
	 */
	private java.util.Hashtable m_oldValues = null;
	private java.util.Hashtable m_newValues = null;
	private java.util.ArrayList m_newOldBothAtts;
    /**
     * Display names are shared by the old and new maps. The first setter to record an attribute
     * fixes its display name.
     */
    private Hashtable<String, String> attrDisplayNames = null;

	
	/**
	 * Duplicates are kept, so calling this twice for one attribute lists it twice.
	 */
	public void addNewOldBothAttrs(String attrName)
	{
	    if(m_newOldBothAtts == null) {
	        m_newOldBothAtts = new ArrayList<String>();
	    }
	    m_newOldBothAtts.add(attrName);
	}
	
	/**
	 * Returns the profile's own list, not a copy, so changes by the caller show in the profile.
	 */
	public ArrayList getNewOldBothAttrs()
	{
	    return m_newOldBothAtts;
	}
	
	/**
	 * Default empty <code>AuditProfile</code> constructor.
	 */
	public AuditProfile()
	{
		m_profileName = null;
		m_objectType = ObjectType.UNKNOWN;
		m_oldValues = new Hashtable();
		m_newValues = new Hashtable();
        attrDisplayNames = new Hashtable<String, String>();
        m_newOldBothAtts = new ArrayList<String>();
	}
	/**
	 * The constructor with the profile name and object type.
	 */
	public AuditProfile(String profileName, ObjectType objectType)
	{
		m_profileName = profileName;
		m_objectType = objectType;
		m_oldValues = new Hashtable();
		m_newValues = new Hashtable();
        attrDisplayNames = new Hashtable<String, String>();
        m_newOldBothAtts = new ArrayList<String>();
	}
	
	public ObjectType getObjectType( )
	{ return m_objectType; }
	/**
	 * The method <code>setObjectType</code> is used to set the
	 * object type, i.e. <code>USER</code>, <code>GROUP</code>,
	 * <code>ORG</code>, <code>IMS_REQ</code>, etc.
	 * <p>
	 * This method replaces any previously available object type
	 * data.
	 * 
	 * @param objectType that represents the <b>new</b> object type.
	 */
	public void setObjectType( ObjectType objectType )
	{ m_objectType = objectType; }
	
	/**
	 * The <code>getProfileName</code> method is used to 
	 * retrieve the profile's name.
	 * 
	 * @return <code>String</code> that represents the profile's
	 *         name.
	 */
	public String getProfileName()
	{ return m_profileName; }
	
	/**
	 * The <code>setProfileName</code> method is used
	 * to set the current profile's name.
	 * <p>
	 * This method replaces any previously available profile name.
	 * 
	 * @param prName is the <b>new</b> profile's name.
	 */
	public void setProfileName(String prName)
	{ m_profileName = prName; }

	/**
	 * The <code>getOldAttrValues</code> method is used to retrieve
	 * the old values of the profile's attributes.
	 * 
	 * @return <code>Hashtable</code> contains the old profile attribute
	 *         values. Each hash value holds a single <code>Vector</code>
	 *         containing the values.
	 */
	public Hashtable getOldAttrValues()
	{ return m_oldValues; }
	
	/**
	 * The <code>getNewAttrValues</code> method is used to retrieve the new
	 * values of the profile's attributes.
	 * 
	 * @return <code>Hashtable</code> contains the new profile attribute
	 *         values. Each hash value holds a single <code>Vector</code>
	 *         containing the values.
	 */
	public Hashtable getNewAttrValues()
	{ return m_newValues; }

	/**
	 * The <code>getAttributeDisplayName</code> method is used to retrieve
	 * the attribute display name of a specific profile attribute.
	 * 
	 * @param attrName of the attribute, for which DisplayName should be retrieved.
	 * @returns The display name for the attribute with the supplied name
	 */
	public String getAttributeDisplayName(String attrName) 
	{ 
		// Returns null when no value was ever recorded for the attribute.
		return attrDisplayNames.get(attrName); 
	}
	
	/**
	 * The <code>setOldAttribute(String, Vector)</code> method is used to
	 * append the old value of an attribute to the profile.
	 * 
	 * @param attr is the name of the attribute that should be added with
	 *        the value result of the method call.
	 * @param values <code>Vector</code> contains the old string values 
	 *        the attributes.
	 * @param displayName which corresponds to the attribute name. 
	 */
	public void setOldAttribute(String attr, Vector values, String displayName)
	{ 
		if  (m_oldValues != null) {
			m_oldValues.put(attr, values); 
			// displayName must be non-null the first time an attribute is recorded, because
			// Hashtable.put rejects null values.
			if(attrDisplayNames.get(attr) == null) 
			{
				attrDisplayNames.put(attr, displayName);
			}
		}
	}
	
	/**
	 * The <code>setOldAttribute(String, String)</code> method is used to
	 * append the old value of an attribute to the profile. A null value
	 * is ignored.
	 * 
	 * @param attr is the name of the attribute that should be added with
	 *        the value result of the method call. The specified value will
	 *        be the only list value for the attribute.
	 * @param value <code>String</code> that represents the old value
	 *        of the specified attribute name.
	 * @param displayName which corresponds to the attribute name. 
	 */
	public void setOldAttribute(String attr, String value, String displayName)
	{
		// A null value is skipped entirely. Neither the value nor the display name is recorded,
		// and any earlier value stays.
		if ( (m_oldValues != null) && (value != null) ) {
			Vector v = new Vector();
			v.add(value);
			m_oldValues.put(attr,v);
			//Put attribute display name only if it has not been defined
			if(attrDisplayNames.get(attr) == null) 
			{
				attrDisplayNames.put(attr, displayName);
			}
		}
	}
	
	/**
	 * The <code>setNewAttribute(String, Vector)</code> method is used to
	 * append the new value of an attribute to the profile.
	 * 
	 * @param attr is the name of the attribute that should be added with
	 *        the value result of the method call.
	 * @param values <code>Vector</code> contains the new string values 
	 *        the attributes.
	 * @param displayName which corresponds to the attribute name. 
	 */
	public void setNewAttribute(String attr, Vector values, String displayName)
	{ 
		if ( m_newValues != null) {
		    m_newValues.put(attr, values); 
	    	//Put attribute display name only if it has not been defined
			if(attrDisplayNames.get(attr) == null) 
			{
				attrDisplayNames.put(attr, displayName);
			}
		}
	}

	/**
	 * The <code>setNewAttribute(String, String)</code> method is used to
	 * append the new value of an attribute to the profile. A null value
	 * is ignored.
	 * 
	 * @param attr is the name of the attribute that should be added with
	 *        the value result of the method call. The specified value will
	 *        be the only list value for the attribute.
	 * @param value <code>String</code> that represents the new value
	 *        of the specified attribute name.
	 * @param displayName which corresponds to the attribute name. 
	 */
	public void setNewAttribute(String attr, String value, String displayName)
	{
		// The string is wrapped in a one-element Vector, so readers always get a Vector for each
		// attribute.
		if ( (m_newValues != null) && (value != null) ) {
			Vector v = new Vector();
			v.add(value);
			m_newValues.put(attr, v);
			//Put attribute display name only if it has not been defined
			if(attrDisplayNames.get(attr) == null) 
			{
				attrDisplayNames.put(attr, displayName);
			}
		}
	}
}
