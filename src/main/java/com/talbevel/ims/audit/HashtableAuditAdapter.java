/*
 * Presents a pair of before and after attribute hashtables as a read-only AttributeCollection.
 * Current values come from newValues and original values from oldValues. An attribute held only in
 * the other map reads as null, and one in neither map throws AttributeNotPresentException. The
 * constructor swaps null maps for empty ones, so the lookups never need null checks. Mutating
 * methods do nothing, and the Map methods behave as if the collection were empty, so callers must
 * use the attribute accessors to see data.
 */
package com.talbevel.ims.audit;

import com.talbevel.llsdk6.imsapi.abstractinterface.AttributeCollection;
import com.talbevel.llsdk6.imsapi.abstractinterface.ExtendedAttribute;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class HashtableAuditAdapter implements AttributeCollection
{

	/**
	 * Attribute values before the change, keyed by name; a Vector value marks a multi-valued
	 * attribute.
	 */
	private Hashtable oldValues;
	/**
	 * Attribute values after the change, read as the current values.
	 */
	private Hashtable newValues;
	
	public HashtableAuditAdapter(Hashtable oldValues, Hashtable newValues)
	{
		this.oldValues = oldValues;
		if (this.oldValues == null)
		{
			this.oldValues = new Hashtable();
		}
		this.newValues = newValues;
		if (this.newValues == null)
		{
			this.newValues = new Hashtable();
		}
	}
	
	public void addAttributes(AttributeRightsCollection attrRequests) throws SmApiException
	{
		
	}

	public void addValueToAttribute(String attributeName, Object attributeValue) throws SmApiException
	{
		
	}

	public boolean containsAttribute(String name)
	{
		return oldValues.containsKey(name) || newValues.containsKey(name);
	}

	@Override
	public boolean doesAttributeHaveMultipleValues(String attributeName) throws SmApiException
	{
		// True if either side holds a Vector, so an attribute that is multi-valued on only one
		// side still counts as multi-valued.
		return oldValues.get(attributeName) instanceof Vector || newValues.get(attributeName) instanceof Vector;
	}

	@Override
	public Vector enumerateAttributes()
	{
		// TreeSet merges the names from both maps without duplicates and sorts them, so the keys
		// must be mutually comparable, as String names are.
		Set set = new TreeSet();
		set.addAll(oldValues.keySet());
		set.addAll(newValues.keySet());
		return new Vector(set);
	}

	@Override
	public String getAttribute(String attributeName) throws SmApiException
	{
		if (newValues.containsKey(attributeName))
		{
			// Casts to String, so a Vector value here throws ClassCastException; multi-valued
			// attributes go through getAttributeMultiValue.
			return (String)newValues.get(attributeName);
		}
		
		if (oldValues.containsKey(attributeName))
		{
			// An attribute present only in oldValues has no current value, so null is returned
			// rather than an exception.
			return null;
		}

		throw new AttributeNotPresentException(attributeName);
	}

	@Override
	public Vector getAttributeMultiValue(String attributeName) throws SmApiException
	{
		if (newValues.containsKey(attributeName))
		{
			return (Vector)newValues.get(attributeName);
		}
		
		if (oldValues.containsKey(attributeName))
		{
			return null;
		}

		throw new AttributeNotPresentException(attributeName);
	}

	public PermissionType getAttributePermission(String attributeName) throws SmApiException
	{
		if (newValues.containsKey(attributeName) || oldValues.containsKey(attributeName))
		{
			// Any known attribute is reported as read-write; an unknown name gives null rather
			// than an exception.
			return PermissionType.READWRITE;
		}
		else
		{
			return null;
		}
	}

	public Hashtable getAttributes()
	{
		Hashtable ht = new Hashtable();
		ht.putAll(oldValues);
		// newValues is copied last, so on a shared name the new value overwrites the old one in
		// the merged copy.
		ht.putAll(newValues);
		return ht;
	}

	public String getLastCommittedAttribute(String attributeName) throws SmApiException
	{
		// No pending changes are ever tracked here, so the last committed value is the current
		// value.
		return getAttribute(attributeName);
	}

	public Vector getLastCommittedAttributeMultiValue(String attributeName) throws SmApiException
	{
		return getAttributeMultiValue(attributeName);
	}

	@Override
	public String getOriginalAttribute(String attributeName) throws SmApiException
	{
		if (oldValues.containsKey(attributeName))
		{
			return (String)oldValues.get(attributeName);
		}

		if (newValues.containsKey(attributeName))
		{
			// An attribute present only in newValues had no original value, so null is returned
			// rather than an exception.
			return null;
		}

		throw new AttributeNotPresentException(attributeName);
	}

	@Override
	public Vector getOriginalAttributeMultiValue(String attributeName) throws SmApiException
	{
		if (oldValues.containsKey(attributeName))
		{
			return (Vector)oldValues.get(attributeName);
		}

		if (newValues.containsKey(attributeName))
		{
			return null;
		}

		throw new AttributeNotPresentException(attributeName);
	}

	@Override
	public boolean hasAttributeChanged(String attributeName) throws SmApiException
	{
		// Hashtable cannot store null values, so a null from get means the name is absent from
		// that map.
		Object oldValue = oldValues.get(attributeName);
		Object newValue = newValues.get(attributeName);
		if (oldValue == null && newValue == null)
		{
			throw new AttributeNotPresentException(attributeName);
		}
		
		// The null checks come first, so equals is only reached with both values non-null. For
		// example, old "a" and new "b" give true, old "a" and new "a" give false, and a name found
		// only in newValues gives true.
		if ((oldValue == null && newValue != null) || (oldValue != null && newValue == null) || !oldValue.equals(newValue))
		{
			return true;
		}
		
		return false;
	}

	public boolean isAttributeUncommitted(String attributeName) throws SmApiException
	{
		// Nothing is staged, so every attribute counts as committed.
		return false;
	}

	public boolean isUncommitted()
	{
		return false;
	}

	public Object modifyObject() throws SmApiException
	{
		return null;
	}

	public Object modifyObject(Hashtable extraProps) throws SmApiException
	{
		return modifyObject();
	}

	public void removeAttributes(Vector attrNames)
	{
		
	}

	public void setAttribute(String attributeName, Object attributeValue) throws SmApiException
	{
		
	}

	public void setAttributeMultiValue(String attributeName, Vector values) throws SmApiException
	{
		
	}

	public void setAttributes(Hashtable attributes)
	{
		
	}

	public void updateAttributeSet(AttributeRightsCollection attrRequests) throws SmApiException
	{
		
	}

	/**
	 * The Map view is always empty: size is 0, isEmpty is true, and the key and value lookups
	 * return false or null whatever the attribute maps hold.
	 */
	public int size()
	{
		return 0;
	}

	public void clear()
	{
		
	}

	public boolean isEmpty()
	{
		return true;
	}

	public boolean containsKey(Object key)
	{
		return false;
	}

	public boolean containsValue(Object value)
	{
		return false;
	}

	public Collection values()
	{
		return null;
	}

	public void putAll(Map t)
	{
		
	}

	public Set entrySet()
	{
		return null;
	}

	public Set keySet()
	{
		return null;
	}

	public Object get(Object key)
	{
		return null;
	}

	public Object remove(Object key)
	{
		return null;
	}

	public Object put(Object key, Object value)
	{
		return null;
	}

	public void makeCurrentValueOriginal(String attributeName) throws SmApiException
	{
		
	}

	public Object getValue(String attributeName) throws SmApiException
	{
		// Delegates to getAttribute, so it shares that method's String cast and its behaviour for
		// missing names.
		return getAttribute(attributeName);
	}

	public Object getLastCommittedValue(String attributeName) throws SmApiException
	{
		return getLastCommittedAttribute(attributeName);
	}

	public Object getOriginalValue(String attributeName) throws SmApiException
	{
		return getOriginalAttribute(attributeName);
	}

	public void setValue(String attributeName, Object value) throws SmApiException
	{
		
	}

	public ExtendedAttribute getExtendedAttribute(String attributeName)
	throws SmApiException
	{
		// No extended attributes exist in this view, so every name is reported as not present.
		throw new AttributeNotPresentException(attributeName);
	}

}
