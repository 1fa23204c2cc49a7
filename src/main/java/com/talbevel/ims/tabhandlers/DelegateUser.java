package com.talbevel.ims.tabhandlers;

import com.talbevel.llsdk6.imsapi.abstractinterface.NamedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * Instances of the class are used
 * to assign an existing delegate event to an existing user.
 *
 */
public class DelegateUser implements Serializable, Comparable, NamedObject
{
    static final long serialVersionUID = 1760156664586817489L;

    // The user from whom this event is delegated
    private String delegateFromDN;
    
    // The user to whom this event is delegated
    private User delegateTo;
    /**
     * Dates are only handed out as clones, so callers cannot change them. A null end date means
     * the delegation is open-ended.
     */
    private Date startGMTDate = null;  // immutable
    private Date endGMTDate = null;    // immutable

    // Gui usage - is this DelegateUser to be set in a delegation operation
    private boolean selected = true;

    private boolean hasDelegatesOfOwn = false;

    private boolean isInScope = true;


    /**
     * Creates a DelegateUser object from supplied component objects. This method <i>does not</i> read database
     * information.
     *
     * @param delegateTo Person to whom an event is delegated
     * @param delegateFromDN Person from whom an event is delegated.
     * @param startGMTDate Start date of this event delegation, specified in GMT
     * @param endGMTDate End date of this event delegation, specified in GMT. If null then open ended
     */
    private DelegateUser(User delegateTo, String delegateFromDN, Date startGMTDate, Date endGMTDate)
    {
    	// NB nothing in this class is reloaded from the DB - see this class' get accessors

    	this.delegateTo = delegateTo;
        this.delegateFromDN = delegateFromDN;
        this.startGMTDate = startGMTDate;
        this.endGMTDate = endGMTDate;
    }
    
    /**
     * Creates a DelegateUser object from the supplied values, without reading database information
     * @param delegateTo Person to whom an event is delegated
     */
    public static DelegateUser createDelegateUser(User delegateTo, String delegateFromDN, Date startGMTDate, Date endGMTDate)
    {
        return new DelegateUser(delegateTo, delegateFromDN, startGMTDate, endGMTDate);
    }
    
    /**
     * Copies a delegate user, changing the start & end dates.
     */
    public static DelegateUser copyWithNewDates(DelegateUser original, Date startGMTDate, Date endGMTDate)
    {
    	// The User reference is shared with the original, not copied. The flags are carried over
    	// because the constructor leaves them at their defaults.
    	DelegateUser copy = new DelegateUser(original.getDelegateToUser(), original.getDelegateFromUserDN(), startGMTDate, endGMTDate);
    	// and copy the remaining properties over
    	copy.selected = original.selected;
    	copy.hasDelegatesOfOwn = original.hasDelegatesOfOwn;
    	copy.isInScope = original.isInScope;
    	
        return copy;
    }
    
    /**
     * Creates a DelegateUser object from current SM database information
     * @throws IllegalStateException if the attribute values cannot be read
     */
    public static DelegateUser loadDelegateUser(User delegateTo, String delegateFromDN)
    {
    	DelegateUser delegateUser;
		try {
			// The entry for delegateFromDN is read from the %DELEGATORS% attribute. A missing or
			// unparseable entry throws IllegalArgumentException, which passes through unchanged;
			// only SmApiException becomes IllegalStateException.
			Date[] dates = DelegationDateUtils.getDelegationDates(delegateTo, delegateFromDN);
	    	delegateUser = new DelegateUser(delegateTo, delegateFromDN, dates[0], dates[1]);
		} catch (SmApiException e) {
    		throw new IllegalStateException("Error connecting to SM to read attribute values");
		}
    	
		return delegateUser;
    }

    public boolean isSelected()  
    {
    	return selected;
    }
    public void setSelected(boolean selected)  
    {
    	this.selected = selected;
    }
    /**
     * This overloads equals(Object) and does not override it, so maps, collections and any call
     * through an Object reference still compare by identity. Unique names are compared without
     * case.
     */
    public boolean equals(DelegateUser other)
    {
    	// No equality implementation on the Java Business objects
        if (!this.getUniqueName().equalsIgnoreCase(other.getUniqueName())) return false;
        if (this.getStartDate().compareTo( other.getStartDate() ) != 0) return false;
        // An open-ended delegation never equals one with an end date, and end dates are compared
        // only when both sides have one.
        if (this.hasEndDate() != other.hasEndDate()) return false;
        if (this.hasEndDate() && (this.getEndDate().compareTo( other.getEndDate() )!= 0)) return false;
        
        return true;
    }
    public User getDelegateToUser()
    {
    	return delegateTo;
    }

    /*
     * The following delegate to the User object
     */
    @Override
    public String getFriendlyName()
    {
        return delegateTo.getFriendlyName(); 
    }
    @Override
    public String getUniqueName()
    {
        return delegateTo.getUniqueName(); 
    }
    public String getDelegateFromUserDN()
    {
    	return delegateFromDN;
    }

    public String getAttribute(String attributeName) throws SmApiException
    {
        return delegateTo.getAttribute(attributeName);
    }
    public Vector getAttributeMultiValue(String attributeName) throws SmApiException
    {
        return delegateTo.getAttributeMultiValue(attributeName);
    }

    public Date getStartDate()
    {
    	// clone to maintain immutability
    	return (Date)startGMTDate.clone();
    }
    public boolean hasEndDate()
    {
    	return endGMTDate != null;
    }
    public Date getEndDate()
    {
    	if (hasEndDate())
    	{
        	// clone to maintain immutability
        	return (Date)endGMTDate.clone();
    	}
    	else
    	{
    		return null;
    	}
    }


    public void setHasDelegatesOfOwn(boolean hasDelegatesOfOwn)
    {
    	this.hasDelegatesOfOwn = hasDelegatesOfOwn;
    }
    public boolean hasDelegatesOfOwn()
    {
    	return hasDelegatesOfOwn;
    }


    public boolean isInScope()
    {
		return isInScope;
	}
    public void setInScope(boolean isInScope)
    {
		this.isInScope = isInScope;
	}


    @Override
    public int compareTo(Object anotherUser) 
    {
        // Orders by friendly name with the case-sensitive String.compareTo, so two different users
        // with the same friendly name compare as 0.
        if ( !(anotherUser instanceof DelegateUser))
            throw new ClassCastException();

        if (anotherUser == null)
        	throw new NullPointerException();
        
        DelegateUser user = (DelegateUser)anotherUser;
        return getFriendlyName().compareTo(user.getFriendlyName());
    }
}
