package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.sdk.apiutil.SmApiException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Provides safe methods to get / set delegation to a user
 *
 */
public final class DelegationDateUtils
{
    /**
     * Entries in %DELEGATORS% take the form fromDN#%$startMillis[#%$endMillis]. For example,
     * "cn=a#%$1000#%$2000" delegates from cn=a from 1000 to 2000 ms after the epoch. Without the
     * last part the delegation is open-ended.
     */
    public static final String DELEGATION_DELIMITTER = "#%$";
    /**
     * split takes a regular expression, and $ is special in one, so the delimiter characters are
     * escaped here.
     */
    private static final String DELEGATION_DELIMITTER_REGEXP = "\\#\\%\\$";
	
    public static void setDelegationDates(User delegateTo, String delegateFromDN, Date startDate, Date endDate) throws SmApiException
    {
    	// Removing the old entry first keeps at most one entry per delegator, the rule
    	// DelegateList relies on. Only the first matching entry is removed.
    	removeDelegation(delegateTo, delegateFromDN);
    	
    	String newDelegationEntry = formatDelegationEntry(delegateFromDN, startDate, endDate);
    	delegateTo.directAddAttributeValue("%DELEGATORS%", newDelegationEntry);
    }
    
    
    public static void removeDelegation(User delegateTo, String delegateFromDN) throws SmApiException
    {
    	Vector delegations = delegateTo.getAttributeMultiValue("%DELEGATORS%");
		int index = getUserDelegationIndex(delegations, delegateFromDN);
        if (index >= 0)
        {
        	String delegationEntry = (String)delegations.get(index);
        	// The value is removed by its exact stored string, so it is read back from the
        	// attribute rather than rebuilt from the DN.
        	delegateTo.directRemoveAttributeValue("%DELEGATORS%", delegationEntry);
        }
    }
    
    
    /**
     * Returns the stored attribute strings themselves, not parsed entries. A malformed entry is
     * included here rather than thrown.
     */
    public static List getDelegationsToBeCleanedUp(User delegateTo) throws SmApiException
    {
    	Vector delegations = delegateTo.getAttributeMultiValue("%DELEGATORS%");

    	Date now = new Date();
    	
    	List delegationsToBeCleanedUp = new ArrayList(delegations.size());
    	for (int i=0; i<delegations.size(); i++)
    	{
    		String delegation = (String)delegations.get(i);
    		DelegationEntry delegationEntry;
			try {
				delegationEntry = parseDelegation(delegation);
			} catch (ParseException e) {
				// A badly formed entry may have been tampered with, so it is cleaned up.
				TheContainer.logWarningMessage("Badly formed delegation entry found <" + delegation +
						">. User <" + delegateTo.getUniqueName() + "> may have been manually modified in an attempt to give them access to the first user's workitems.");
	        	delegationsToBeCleanedUp.add(delegation);
	        	continue;
			}

    		// An entry without an end date is never treated as expired, and its start date is not
    		// checked.
    		if (delegationEntry.endDate != null)
    		{
	        	if (now.after(delegationEntry.endDate))
	        	{
	        		// Delegation has expired.
	    			delegationsToBeCleanedUp.add(delegation);
	    			continue;
	        	}
	        	else if (delegationEntry.startDate.after(delegationEntry.endDate))
	        	{
	        		// Delegation has a bad start/end date
	    			delegationsToBeCleanedUp.add(delegation);
	        		continue;
	        	}
    		}
    		
			// A delegation from the user to themselves is flagged even when its dates are valid.
			if (delegateTo.getUniqueName().equalsIgnoreCase(delegationEntry.delegateFromDN))
			{
	    		// If delegation has been tampered with, like they've made it old delegator the new
	    		// delegator then enable it to be cleaned up. Stops them being able to see workflow
	    		// items assigned to the previous user if a delegation is created to themselves.
				delegationsToBeCleanedUp.add(delegation);
			}
    	}
    
    	return delegationsToBeCleanedUp;
    }
    
    
    public static Date[] getDelegationDates(User delegateTo, String delegateFromDN) throws SmApiException
    {
    	try {
        	Vector delegations = delegateTo.getAttributeMultiValue("%DELEGATORS%");
    		int index = getUserDelegationIndex(delegations, delegateFromDN);
    		// A missing entry and an unparseable one both end as a logged
    		// IllegalArgumentException. result[1] is null for an open-ended delegation.
    		if (index < 0) throw getIllegalArgumentException(delegateTo);
    		
    		String delegation = (String)delegations.get(index);
    		DelegationEntry entry = parseDelegation(delegation);

    		Date[] result = new Date[2];
    		result[0] = entry.startDate;
    		result[1] = entry.endDate;
    		return result;
    	}
    	catch (ParseException e) {
    		throw getIllegalArgumentException(delegateTo);
    	}
    }
    
    
    public static boolean isDelegateFor(User delegateTo, String delegateFromDN) throws SmApiException
    {
    	Vector delegations = delegateTo.getAttributeMultiValue("%DELEGATORS%");
		int index = getUserDelegationIndex(delegations, delegateFromDN);
		return index >= 0;
    }
    
    
	public static List<String> getCurrentDelegators(User delegateTo) throws SmApiException 
	{
		return getDelegators(delegateTo, true);	
	}
	
	
	public static List getAllDelegators(User delegateTo) throws SmApiException 
	{
		return getDelegators(delegateTo, false);	
	}
	
	
	/**
	 * Gets a list of delegate from users (delegators)
	 * 
	 * @param delegateTo
	 * @param onlyRetrieveCurrent
	 * @return
	 * @throws SmApiException
	 */
	private static List<String> getDelegators(User delegateTo, boolean onlyRetrieveCurrent) throws SmApiException 
	{
    	Vector<String> delegations = delegateTo.getAttributeMultiValue("%DELEGATORS%");
    	List<String> result = new ArrayList<String>(delegations.size());
    	try {
    		for( String delegation: delegations )
    		{
    			// One malformed entry makes the whole call throw IllegalArgumentException, unlike
    			// getDelegationsToBeCleanedUp, which collects it and carries on.
    			DelegationEntry delegationEntry = parseDelegation(delegation);
    			if (!onlyRetrieveCurrent)
    			{
    		    	// Add it regardless of it's effective dates
    		    	result.add(delegationEntry.delegateFromDN);
    			}
    			else
    			{
    		    	// Both bounds below are strict, so a delegation starting or ending exactly now
    		    	// is not current, whereas isDelegationActive counts both as active.
    		    	Date now = new Date();
    		    	
    	    		// See if currently active
    		    	if (now.after(delegationEntry.startDate))
    		    	{
    		    		if (delegationEntry.endDate == null || now.before(delegationEntry.endDate))
    		    		{
    		    			// OK - currently effective
    		    	    	result.add(delegationEntry.delegateFromDN);
    		    		}
    		    	}
    			}
    		}
    	}
    	catch (ParseException e) {
    		throw getIllegalArgumentException(delegateTo);
    	}
    	return result;
	}
	
	
	/**
	 * Determines whether two delegations intersect in a period in time. Assumes the set start & end dates
	 * respect the SM API semantics - otherwise you will get undefined results (namely this methods
	 * return true when it should return false).
	 * 
	 * @return true if delegations intersect, otherwise false.
	 */
	public static boolean doDelegationsIntersect(Date now, Date[] proposedDates, Date[] existingDates)
	{
		// Touching boundaries count as overlap: a proposal ending exactly when the existing one
		// starts intersects. A null end is unbounded. With existing 100 to 200 and proposed 150 to
		// 300, the result is true at now 50 and false at now 250.
		Date existingStart = existingDates[0];
		Date existingEnd = existingDates[1];
		
		// Eliminate existing case if it has expired
		if (existingEnd != null && now.after(existingEnd)) return false;
			
		Date proposedStart = proposedDates[0];
		Date proposedEnd = proposedDates[1];
		
		// Eliminate proposed case if it ends before the existing case starts
		if (proposedEnd != null && existingStart.after(proposedEnd)) return false;
		
		// Eliminate proposed case if it starts after the existing case ends
		if (existingEnd != null && proposedStart.after(existingEnd)) return false;

		return true;
	}
	
	
	/**
	 * Determines whether a delegation is currently active. Assumes the set start & end dates
	 * respect the SM API semantics - otherwise you will get undefined results (namely this methods
	 * return true when it should return false).
	 * 
	 * @return true if active, otherwise false.
	 */
	public static boolean isDelegationActive(Date now, Date[] delegationDates)
	{
		// Both ends are inclusive. With start 100 and end 200, now 100 and now 200 are active, and
		// now 201 is not.
		Date delegationStart = delegationDates[0];
		Date delegationEnd = delegationDates[1];
		
		// Eliminate delegation if it has expired
		if (delegationEnd != null && now.after(delegationEnd)) return false;
			
		// Eliminate if it starts after current date (not yet started)
		if (delegationStart.after(now)) return false;
		
		return true;
	}
	
	
	/**
	 * Returns the exact delegation string used for a delegation between two users. This string can be
	 * inserted in/removed from the delegators attribute to effect delegation. 
	 * 
	 * @param delegateTo
	 * @param delegateFromDN
	 * @return the delegation entry, or an empty string if none is found
	 * @throws SmApiException
	 */
	public static String getDelegationAttributeEntry(User delegateTo, String delegateFromDN) throws SmApiException
	{
    	Vector delegations = delegateTo.getAttributeMultiValue("%DELEGATORS%");
		int index = getUserDelegationIndex(delegations, delegateFromDN);
		// Returns "" rather than null when the delegator has no entry.
		if (index < 0 || !(index < delegations.size())) return "";
		
		return (String)delegations.get(index);
	}
	

	// Returns the index of the first occurrence in delegations
	// of an entry for delegateFromDN. If none found, returns -1.
	// Ignores case since a dn is case insensitive (according to X500)
	private static int getUserDelegationIndex(Vector delegations, String delegateFromDN) 
	{
		for (int i=0; i<delegations.size(); i++)
		{
			// The compared length is the DN plus two delimiter characters. For example, "cn=a"
			// gives 4 + 3 - 1 = 6 and compares "cn=a#%" without case. The delimiter part keeps
			// "cn=a" from matching an entry for "cn=ab".
			String delegation = (String)delegations.get(i);

			// note the regionMatches() method takes the # of chars to compare
			// and not the index (unlike the indexOf() method)
			if (delegation.regionMatches(true, 0, delegateFromDN + DELEGATION_DELIMITTER, 0,
					                     delegateFromDN.length() + DELEGATION_DELIMITTER.length() - 1) )
			{
				return i;
			}
		}
		return -1;
	}
	
	
	private static DelegationEntry parseDelegation(String delegation) throws ParseException
	{
		// split takes a regexp and not a plain string
		String[] splitDelegationStr = delegation.split(DELEGATION_DELIMITTER_REGEXP);
		
		// split always returns at least one element, so index 0 is read safely before the length
		// check. A trailing empty field is dropped, so "cn=a#%$1000#%$" parses as open-ended.
		String delegateFromDN = splitDelegationStr[0];
		if (splitDelegationStr.length < 2  || splitDelegationStr.length > 3)
		{
			throw new ParseException("Couldnt parse delegationStr <" + delegation + ">", 0);
		}

		Date startDate = parseDate(splitDelegationStr[1]);
		
		Date finishDate = null;
		if (splitDelegationStr.length > 2)
		{
			finishDate = parseDate(splitDelegationStr[2]);
		}
		
		return new DelegationEntry(delegateFromDN, startDate, finishDate);
	}


	private static String formatDelegationEntry(
			String delegateFromDN, Date startDate, Date endDate)
	{
		StringBuffer newValue = new StringBuffer(delegateFromDN);
		newValue.append(DELEGATION_DELIMITTER);
		// startDate must not be null. A null endDate leaves out the third field and makes the
		// entry open-ended.
		newValue.append(formatDate(startDate));
		if (endDate != null)
		{
			newValue.append(DELEGATION_DELIMITTER);
			newValue.append(formatDate(endDate));
		}
		return newValue.toString();
	}
	
	
	// Dates are stored as milliseconds since the epoch
	private static Date parseDate(String dateStr) throws ParseException
	{
		long dateNo;
		try {
			// Dates are stored as plain millisecond counts; any other text becomes a
			// ParseException.
			dateNo = Long.parseLong(dateStr);
		} catch (NumberFormatException e) {
			throw new ParseException("Couldnt parse date <" + dateStr + ">", 0);
		}
		return new Date(dateNo);
	}
	
	
	private static String formatDate (Date date)
	{
		return Long.toString(date.getTime());
	}
	
	private static IllegalArgumentException getIllegalArgumentException(User delegateTo)
	{
		// The message is logged as soon as the exception is built, so it is recorded even if a
		// caller later catches the exception.
		String message = "Invalid delegation period specified for user: " + delegateTo.getUniqueName(); 
		TheContainer.logErrorMessage(message);
		return new IllegalArgumentException(message);
	}
		
	private DelegationDateUtils()
	{}
	
	
	private static class DelegationEntry 
	{ 
		protected String delegateFromDN; 
		protected Date startDate; 
		protected Date endDate; //may be null 
		
	    public DelegationEntry (String delegateFromDN, Date startDate, Date endDate) 
	    { 
	        this.delegateFromDN = delegateFromDN;
	        this.startDate = startDate;
	        this.endDate = endDate;
	    } 
	} 	
}
