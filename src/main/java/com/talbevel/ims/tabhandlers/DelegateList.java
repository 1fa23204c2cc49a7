package com.talbevel.ims.tabhandlers;

import com.talbevel.llsdk6.imsapi.managedobject.User;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * A class to keep track of people to whom an event's delegation can be assigned. 
 * Tracks the initial delegates and the current, modified ones, so that the added,
 * removed and modified delegates can be determined.
 *
 */
public class DelegateList implements Serializable
{
	static final long serialVersionUID = -5195595467104353141L;
	
	private String delegateFromUserDN;
	
    // A user must exist as ONLY one mapped DelegateUser object, regardless
    // of start/end delegation date, in the SM DB. This is because delegation is
    // implemented as a multi valued attribute of a user, associating that user
    // with a SINGLE time period for delegation.
    // Case insensitive mapping of users dn -> initial DelegateUsers
    private Map initial = new CaseInsensitiveMap();
    // Case insensitive mapping of users dn -> current DelegateUsers after modification
    private Map current = new CaseInsensitiveMap();

    /**
     * Every element must be a DelegateUser or IllegalArgumentException is thrown. Each element
     * goes into both initial and current, so a later element with the same unique name, in any
     * case, replaces an earlier one.
     */
    public DelegateList(String delegateFromUserDN, List initialDelegateUserList)
    {
        this.delegateFromUserDN = delegateFromUserDN;

        for (int i = 0;  i<initialDelegateUserList.size(); i++) 
        {
        	Object user = initialDelegateUserList.get(i);
        	if (!(user instanceof DelegateUser))
        	{
        		throw new IllegalArgumentException(
        				"Initial list of delegates must contain only DelegateUsers found <" + user.getClass().getName() + ">");
        	}
        	DelegateUser delegateUser = (DelegateUser)user;
        	addInitial(delegateUser);
        }
    }
    
    /**
     * Keys are unique names compared without case, so adding a user already present replaces that
     * entry instead of adding a second one.
     */
    public void addDelegateUser(DelegateUser user)
    {
        String key = user.getUniqueName();
        // remove first if this is ovewriting
        if (current.containsKey(key)) 
        {
            current.remove(key);
        }
        current.put(key, user);
    }
    public void removeDelegateUser(String uniqueName)
    {
        current.remove(uniqueName);
    }
    public String getDelegateFromDN()
    {
    	return delegateFromUserDN;
    }
    public boolean containsObject(User user)
    {
    	String uniqueName = user.getUniqueName();
    	return current.containsKey(uniqueName);
    }
    public Collection getInitial()
    {
        return initial.values();
    }
    public Collection getCurrent()
    {
        return current.values();
    }
    public Collection getAdded()
    {
        // Only selected current users count here. A user that is not selected and not in initial
        // counts as neither added nor removed.
        Map added = getUnique(getCurrentSelected(), initial);
        return added.values();
    }
    public boolean changed()
    { 
        if (getAdded().size() > 0) return true;
        if (getRemoved().size() > 0) return true;
        if (getModified().size() > 0) return true;
        return false;
    }
    public Collection getModified()
    {
        Map intersection = getIntersection(getCurrentSelected(), initial);
        Set keySet = intersection.keySet();

        Map result = new CaseInsensitiveMap();

        Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) 
        {
            Object key = iterator.next();
            Object initialValue = initial.get(key);
            Object currentValue = current.get(key);
            // The static type is Object, so Object.equals is called, not
            // DelegateUser.equals(DelegateUser). An entry counts as modified when the current
            // instance differs from the initial one, as after copyWithNewDates.
            if (!initialValue.equals(currentValue))
            {
            	result.put(key, currentValue);
            }
        }
        return result.values();
    }
    public Collection getRemoved()
    {
        // An initial user that is deselected counts as removed, the same as one taken out with
        // removeDelegateUser.
        Map removed = getUnique(initial, getCurrentSelected());
        return removed.values();
    }
    /* Adds a user to both the initial and the current delegates.
     */ 
    private void addInitial(DelegateUser user)
    {
        String uniqueName = user.getUniqueName();
        initial.put(uniqueName, user);
        current.put(uniqueName, user);
    }

    /**
     * A fresh map is built on every call, so getAdded, getModified and getRemoved each see the
     * selection as it is at that moment.
     */
    private Map getCurrentSelected() 
    {
    	Map result = new CaseInsensitiveMap();

        Iterator iterator = getCurrent().iterator();
        while (iterator.hasNext()) 
        {
            DelegateUser user = (DelegateUser)iterator.next();
            if (user.isSelected()) 
            {
                String uniqueName = user.getUniqueName();
                result.put(uniqueName, user);
            }
        }
        return result;
    }
    
    /*
     * The following 3 static methods provide calculations for set
     * operations on Maps, using keysets from those maps. 
     * The results are new maps, the arguments are left unchanged.
     */
    // returns a new map containing the entries of first whose keys
    // are also in second.
    private static Map getIntersection(Map first, Map second)
    {
    	// Both key sets come from CaseInsensitiveMaps, which hold their keys in lower case, so
    	// this plain HashSet comparison still matches names that differ only in case.
    	Set intersectionKeys = new HashSet(first.keySet());
    	intersectionKeys.retainAll(second.keySet());
    	
        return copyMapByKeyset(first, intersectionKeys);
    }

    // returns a new map containing all entries of first whose keys
    // are not in second.
    private static Map getUnique(Map first, Map second)
    {
        Set uniqueKeys = new HashSet(first.keySet());
        uniqueKeys.removeAll(second.keySet());
        
        return copyMapByKeyset(first, uniqueKeys);
    }


    private static Map copyMapByKeyset(Map map, Set keys){
        Map result = new CaseInsensitiveMap();
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            // Every key came from this map's own key set, so get never misses here.
            result.put(key, map.get(key));
        }
        return result;
    }
}
