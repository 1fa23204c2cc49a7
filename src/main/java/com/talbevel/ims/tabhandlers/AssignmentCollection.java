/*
 * Tracks, for each managed object, its wanted and current member and admin assignments and its
 * permission flags. Each entry is keyed by the object's unique name in lower case, so names that
 * differ only in case share one entry. The mutators either create an AssignmentProperties entry or
 * change flags on the existing one. The "initial" paths skip permission checks, while
 * addMembership, addAdmin and the remove methods consult canBeMember and canBeAdmin. The query
 * methods filter the cached snapshot from getProperties and compare wanted flags with current ones
 * to derive new assignments and revocations.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.SecurityAssignmentViolationException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.paging.Message;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class AssignmentCollection implements Serializable {

    private static final long serialVersionUID = 6777613628122500046L;
    /**
     * Maps each lower-cased unique name to its entry and is the single source of truth; because
     * every key is built with toLowerCase, every lookup must lower-case as well.
     */
    protected ConcurrentHashMap<String,AssignmentProperties> _collection;
    /**
     * Holds a cached copy of the map's values, built on demand by getProperties. Any method that
     * adds or removes a key resets it to null, but flag changes need no reset because the cached
     * vector holds the same entry objects.
     */
    protected Vector<AssignmentProperties> _properties;
    /**
     * Keeps insertion order, so equal messages are stored once and returned in the order they were
     * first added.
     */
    protected Set<Message> messages = new LinkedHashSet<Message>();

    public AssignmentCollection() {
		 _collection = new ConcurrentHashMap<String, AssignmentProperties>();
    }

    public Vector<AssignmentProperties> getProperties() {

         // Rebuilt only after an invalidation; its order follows the map's iteration order, not
         // the order in which objects were added.
         if (_properties == null) {
            _properties = new Vector<AssignmentProperties>();
            _properties.addAll(_collection.values());
         }
    	return _properties;
    }

    @SuppressWarnings("unchecked")
	public void addMembership(Vector<?> objects) {
    	// The first element decides how the whole vector is read: an empty vector does nothing, a
    	// vector starting with AssignmentProperties is stored as entries, and anything else is
    	// cast element by element to ManagedObject.
    	if ((!objects.isEmpty()) && (objects.elementAt(0) instanceof AssignmentProperties)) {
    		addObjects((Vector<AssignmentProperties>) objects);
    		return;
    	}
    	// Each object goes through the permission-checked single-object addMembership.
    	for (int i=0; i<objects.size(); i++) {
    		ManagedObject object = (ManagedObject) objects.elementAt(i);
    		addMembership(object);
    	}
    }
    
    public void addInitialMembership(Vector<? extends ManagedObject> objects) {
    	for (ManagedObject object : objects) {
    		addInitialMembership(object);
    	}
    }

    public AssignmentProperties getObject(ManagedObject mObj) {

    	// Returns null when no entry exists under the lower-cased name.
    	if (_collection.containsKey(uniqueNameToLowerCase(mObj))) {
    		return _collection.get(uniqueNameToLowerCase(mObj));
    	}
    	return null;
    }

    public <T extends ManagedObject> Vector<T> getManagedObjects() {

   		Vector<T> managedObjects = new Vector<T>();
        // Includes every entry whatever its flags; the cast to T is unchecked, so a wrong T fails
        // only when the caller reads an element.
        for (AssignmentProperties assignmentProperties : _collection.values()) {
   			 ManagedObject managedObject = assignmentProperties.getObject();
   			 managedObjects.addElement((T)managedObject);
   		}
   		return managedObjects;
    }

    public void addObjects(Vector<AssignmentProperties> assignmentProperties) {

   		for (AssignmentProperties properties : assignmentProperties) {
   			if (properties != null) {
   				// An entry with the same lower-cased name replaces the existing one together with
   				// its flags; null elements are logged and skipped.
   				_collection.put(properties.getObject().getUniqueName().toLowerCase(), properties);
   			} else {
   				TheContainer.logDebugMessage("Unable to add object to assignment collection...  properties is not found ..");
   			}
   		}
        _properties = null;
    }

    public void addObject(AssignmentProperties ap) {
   		// Works like addObjects for a single entry, but ap must not be null because its object's
   		// name is read directly.
   		_collection.put(ap.getObject().getUniqueName().toLowerCase(), ap);
        _properties = null;
    }

    public void removeObject(AssignmentProperties ap) {
   		// Drops the entry outright whatever flags it carries, so it no longer appears in any list,
   		// revocations included.
   		_collection.remove(ap.getObject().getUniqueName().toLowerCase());
        _properties = null;
    }

    public void addMembership(ManagedObject mObj) throws SecurityAssignmentViolationException {
    	// For a known object the member flag is set only if canBeMember is already true; otherwise
    	// the refusal is just logged, nothing changes and no exception reaches the caller.
    	if (_collection.containsKey(mObj.getUniqueName().toLowerCase())) {
    		AssignmentProperties roleData = _collection.get(uniqueNameToLowerCase(mObj));
    		if (roleData.canBeMember()){
    			roleData.setMember();
    		} else {
                TheContainer.logErrorMessage("Unable to add membership, permission denied");
    		}
    	} else {
            // A new entry is marked member and given both permission flags, so it shows up in
            // getSearchResults and can later be removed or made admin.
            AssignmentProperties prop = new AssignmentProperties(mObj);
            prop.setMember();
            prop.setCanBeMember();
    		prop.setCanBeAdmin();
    		TheContainer.logDebugMessage("AssignmnetCollection - adding member " + uniqueNameToLowerCase(mObj));
            _collection.put(uniqueNameToLowerCase(mObj), prop);
            _properties = null;
    	}
    }

    // Used with adding initial member/admin assignments.  No permission checking needed.
    public void addInitialMembership(ManagedObject mObj) {

		// An existing entry is marked member even without canBeMember, and a new entry gets no
		// permission flags at all.
		if (_collection.containsKey(mObj.getUniqueName().toLowerCase())) {
    		AssignmentProperties roleData = _collection.get(uniqueNameToLowerCase(mObj));
   			roleData.setMember();
		} else {
			AssignmentProperties prop = new AssignmentProperties(mObj);
	   		prop.setMember();
	        TheContainer.logDebugMessage("AssignmnetCollection - adding member " + uniqueNameToLowerCase(mObj));
	        _collection.put(uniqueNameToLowerCase(mObj), prop);
	        _properties = null;
		}
    }

    public void setCurrentMember(ManagedObject mObj) {
    	// Does nothing for an object not yet in the collection, so the entry must be added first;
    	// once set, it counts as already assigned and drops out of getNewMembershipAssignments.
    	if (_collection.containsKey(mObj.getUniqueName().toLowerCase())) {
   			AssignmentProperties data = _collection.get(uniqueNameToLowerCase(mObj));
   			data.setCurrentMember();
    	}
    }

    public void setCurrentAdmin(ManagedObject mObj) {
    	if (_collection.containsKey(uniqueNameToLowerCase(mObj))) {
    		AssignmentProperties data = _collection.get(uniqueNameToLowerCase(mObj));
    		data.setCurrentAdmin();
    	}
    }

    public void removeMembership(Vector<? extends ManagedObject> objects) {
    	for (ManagedObject obj : objects) {
    		removeMembership(obj);
    	}
    }
    
    public void removeMembership(ManagedObject mObj) throws SecurityAssignmentViolationException {

    	// An unknown object, or an entry that is not a member, is left alone; a member without
    	// canBeMember throws and keeps its flag. Otherwise the entry stays in the map with member
    	// cleared, so after setCurrentMember then removeMembership it has member false and
    	// currentMember true and appears in getNewMemberRevocations.
    	if (_collection.containsKey(mObj.getUniqueName().toLowerCase())) {
    		AssignmentProperties data = _collection.get(uniqueNameToLowerCase(mObj));
    		if (data.isMember()) {
    			if (data.canBeMember()) {
    				data.removeMember();
    			} else {
    				TheContainer.logDebugMessage("AssignmentCollection: Administrator asked to remove role member, but administrator does not have privilege to do so.");
                    throw new SecurityAssignmentViolationException(mObj);
    			}
    		}
    	}
    }

    public void addAdmin(Vector<? extends ManagedObject> objects) {
    	for (ManagedObject obj : objects) {
    		addAdmin(obj);
    	}
    }
    
    public void addInitialAdmin(Vector<? extends ManagedObject> objects) {
    	for (ManagedObject obj : objects) {
    		addInitialAdmin(obj);
    	}
    }

    public void addInitialAdmin(ManagedObject mObj) throws SecurityAssignmentViolationException {
    	// Sets admin without a permission check and gives a new entry no permission flags, so
    	// removeAdmin on that entry throws until updateCanBeAdmin grants canBeAdmin.
    	if (_collection.containsKey(mObj.getUniqueName().toLowerCase())){
   			AssignmentProperties data = _collection.get(uniqueNameToLowerCase(mObj));
   			data.setAdmin();
    	} else {
            AssignmentProperties prop = new AssignmentProperties(mObj);
            prop.setAdmin();
            _collection.put(uniqueNameToLowerCase(mObj), prop);
            _properties = null;
    	}
    }

    public void addAdmin(ManagedObject mObj) throws SecurityAssignmentViolationException {
    	if (_collection.containsKey(mObj.getUniqueName().toLowerCase())) {
    		AssignmentProperties data = _collection.get(uniqueNameToLowerCase(mObj));
    		// Follows the same refusal pattern as addMembership: without canBeAdmin the error is
    		// only logged and the entry is left unchanged.
    		if (data.canBeAdmin()) {
    			data.setAdmin();
    		} else {
    		    TheContainer.logErrorMessage("Unable to add Admin, permission denied");
    		}
    	} else {
            // A new entry gets the admin flag and canBeAdmin, so a later removeAdmin on it can
            // undo it.
            AssignmentProperties prop = new AssignmentProperties(mObj);
            prop.setAdmin();
            prop.setCanBeAdmin();
            _collection.put(uniqueNameToLowerCase(mObj), prop);
            _properties = null;
    	}
    }

    public void removeAdmin(Vector<? extends ManagedObject> objects) {
    	for (ManagedObject obj : objects) {
    		removeAdmin(obj);
    	}
    	
    }
    
    /**
     * Throws for an admin entry that lacks canBeAdmin. An entry that is not an admin is dropped
     * from the map only when it holds no member or current flags.
     */
    public void removeAdmin(ManagedObject mObj) throws SecurityAssignmentViolationException {

    	if (_collection.containsKey(mObj.getUniqueName().toLowerCase())) {
    		AssignmentProperties data = _collection.get(uniqueNameToLowerCase(mObj));
    		if (data.isAdmin()) {
		    	if (data.canBeAdmin()) {
		    		// The entry is kept after admin is cleared, so one with currentAdmin set then
		    		// appears in getNewAdminRevocations.
		    		data.removeAdmin();
		    	} else {
                    throw new SecurityAssignmentViolationException(mObj);
		    	}
            } else if (!data.isMember() && !data.isCurrentMember() && !data.isCurrentAdmin()) {
              _collection.remove(uniqueNameToLowerCase(mObj));
              _properties = null;
    		}
        }
    }

    public Vector<AssignmentProperties> getRoleMembership() {

    	Vector<AssignmentProperties> results = new Vector<AssignmentProperties>();
    	Vector<AssignmentProperties> values = getProperties();
    	for (AssignmentProperties prop : values) {
    		// Uses the same filter as getMembers but returns the entries rather than the managed
    		// objects.
    		if (prop.isMember()) {
    			results.add(prop);
    		}
    	}
		return results;
    }

    public Vector<AssignmentProperties> getAdmins() {

    	Vector<AssignmentProperties> results = new Vector<AssignmentProperties>();
		Vector<AssignmentProperties> values = getProperties();
		for (AssignmentProperties prop: values) {
			// Reports the wanted admin state, not the current one; getCurrentAdminAssignments
			// covers the current assignments.
			if (prop.isAdmin()) {
				results.add(prop);
			}
		}
		return results;
    }

    public void updateCanBeMember(ManagedObject mObj) {

    	TheContainer.logDebugMessage("CAN BE MEMBER - " + uniqueNameToLowerCase(mObj));
		// Flags only an entry that already exists; for an unknown object it just logs, so the
		// object must be added first.
		if (_collection.containsKey(mObj.getUniqueName().toLowerCase())) {
			TheContainer.logDebugMessage("The assignment collection contains the key ...  will set canBeMember");
			AssignmentProperties data = _collection.get(uniqueNameToLowerCase(mObj));
			data.setCanBeMember();
		} else {
			TheContainer.logDebugMessage("The AssignmentCollection does not contain the key ... ");
		}
    }

    public void updateCanBeAdmin(ManagedObject mObj) {

    	// Like updateCanBeMember, it ignores objects that are not yet in the collection, without
    	// logging.
    	if (_collection.containsKey(mObj.getUniqueName().toLowerCase())) {
    		AssignmentProperties data = _collection.get(uniqueNameToLowerCase(mObj));
    		data.setCanBeAdmin();
    	}
    }

    public boolean containsObject(ManagedObject mObj) {

        if (_collection.containsKey(uniqueNameToLowerCase(mObj))) {
            return true;
        }
        return false;
    }

    public boolean containsObject(String uniqueName) {

        // Uses the string as the key exactly as given, so only an already lower-cased unique name
        // can match.
        if (_collection.containsKey(uniqueName)) {
            return true;
        }
        return false;
    }

    public void updateAddToSearchMember(ManagedObject mObj) {

        // Sets both the permission and the member flag and creates the entry if needed, so the
        // object is at once a search result and a pending member.
        if (_collection.containsKey(uniqueNameToLowerCase(mObj))) {
            AssignmentProperties data = _collection.get(uniqueNameToLowerCase(mObj));
            data.setCanBeMember();
            data.setMember();
        } else {
            AssignmentProperties prop = new AssignmentProperties(mObj);
            prop.setCanBeMember();
            prop.setMember();
            _collection.put(uniqueNameToLowerCase(mObj), prop);
            _properties = null;
        }
    }

    public void updateAddToSearchAdmin(ManagedObject mObj) {

        // Admin counterpart of updateAddToSearchMember: sets canBeAdmin and admin, creating the
        // entry if needed.
        if (_collection.containsKey(uniqueNameToLowerCase(mObj))) {
            AssignmentProperties data = _collection.get(uniqueNameToLowerCase(mObj));
            data.setCanBeAdmin();
            data.setAdmin();
        } else {
            AssignmentProperties prop = new AssignmentProperties (mObj);
            prop.setCanBeAdmin();
            prop.setAdmin();
            _collection.put(uniqueNameToLowerCase(mObj), prop);
            _properties = null;
        }
    }

	/**
	 * Only entries with a permission flag are included, so entries created by the initial paths
	 * do not appear.
	 */
	public Vector<AssignmentProperties> getSearchResults() {

    	Vector<AssignmentProperties> values = getProperties();
   		Vector<AssignmentProperties> results = new Vector<AssignmentProperties>();
   		for (AssignmentProperties prop: values) {
   			if (prop.canBeMember() || prop.canBeAdmin()) {
   				results.add(prop);
   			}
   		}
   		return results;
   }
	
	@SuppressWarnings("unchecked")
	public <T extends ManagedObject> Vector<T> getSearchResultsManagedObjects() {

		Vector<AssignmentProperties> values = getProperties();
   		Vector<T> results = new Vector<T>();
   		for (AssignmentProperties prop: values) {
   			// Uses the same filter as getSearchResults but returns the managed objects instead of
   			// the entries; the cast to T is unchecked.
   			if (prop.canBeMember() || prop.canBeAdmin()) {
   				results.add((T)prop.getObject());
   			}
   		}
   		return results;
   }

    public <T extends ManagedObject> Vector<T> getNewMembershipAssignments() {

    	Vector<AssignmentProperties> properties = getProperties();
    	Vector<T> results = new Vector<T>();
    	for (AssignmentProperties assign : properties) {
    		// An object is a new assignment when it is wanted but not yet current; for example,
    		// after addMembership on an unknown object, member is true and currentMember false, so
    		// it is listed.
    		if (assign.isMember() && !assign.isCurrentMember()) {
    			results.add((T)assign.getObject());
    		}
    	}
    	return results;
	}

    public <T extends ManagedObject> Vector<T> getNewAdminAssignments() {

    	Vector<AssignmentProperties> properties = getProperties();
    	Vector<T> results = new Vector<T>();
    	for (AssignmentProperties assign : properties) {
    		if (assign.isAdmin() && !assign.isCurrentAdmin()) {
    			results.add((T)assign.getObject());
    		}
    	}
    	return results;
	}

    // Returns the objects whose current admin assignment is to be revoked.
    public <T extends ManagedObject> Vector<T> getNewAdminRevocations() {

    	Vector<AssignmentProperties> properties = getProperties();
    	Vector<T> results = new Vector<T>();
    	for (AssignmentProperties assign : properties) {
    		if (!assign.isAdmin() && assign.isCurrentAdmin()) {
    			results.add((T)assign.getObject());
    		}
    	}
    	return results;
    }

    // Returns the objects whose current membership is to be revoked.
    public <T extends ManagedObject> Vector<T> getNewMemberRevocations() {

    	Vector<AssignmentProperties> properties = getProperties();
    	Vector<T> results = new Vector<T>();
    	for (AssignmentProperties assign : properties) {
    		if (!assign.isMember() && assign.isCurrentMember()) {
    			results.add((T)assign.getObject());
    		}
    	}
    	return results;
    }

    public <T extends ManagedObject> Vector<T> getMembers() {

    	Vector<AssignmentProperties> properties = getProperties();
    	Vector<T> results = new Vector<T>();
    	for (AssignmentProperties assign : properties) {
    		if (assign.isMember()) {
    			results.add((T)assign.getObject());
    		}
    	}
    	return results;
    }

    public <T extends ManagedObject> Vector<T> getCurrentAssignments() {

    	Vector<AssignmentProperties> properties = getProperties();
    	Vector<T> results = new Vector<T>();
    	for (AssignmentProperties assign : properties) {
    		// Lists an object once even when it is both current member and current admin.
    		if (assign.isCurrentMember() || assign.isCurrentAdmin()) {
    			results.add((T)assign.getObject());
    		}
    	}
    	return results;
    }

    public <T extends ManagedObject> Vector<T> getCurrentAdminAssignments() {

    	Vector<AssignmentProperties> properties = getProperties();
    	Vector<T> results = new Vector<T>();
    	for (AssignmentProperties assign : properties) {
    		if (assign.isCurrentAdmin()) {
    			results.add((T)assign.getObject());
    		}
    	}
    	return results;
    }

    public <T extends ManagedObject> Vector<T> getCurrentMemberAssignments() {

    	Vector<AssignmentProperties> properties = getProperties();
    	Vector<T> results = new Vector<T>();
    	for (AssignmentProperties assign : properties) {
    		if (assign.isCurrentMember()) {
    			results.add((T)assign.getObject());
    		}
    	}
    	return results;
    }

    @SuppressWarnings("unchecked")
	public <T extends ManagedObject> Vector<T> getNewMembershipAssignmentsByObjectType(ObjectType objType) {
	
		Vector<AssignmentProperties> properties = getProperties();
		Vector<T> results = new Vector<T>();
		for (AssignmentProperties assign : properties) {
			// ObjectType is compared with ==, so objType must be the very instance the object
			// reports, not merely an equal one.
			if (assign.isMember() && !assign.isCurrentMember() && (assign.getObject().getObjectType() == objType)) {
				results.add((T)assign.getObject());
			}
		}
		return results;
	}

    @SuppressWarnings("unchecked")
	public <T extends ManagedObject> Vector<T> getNewAdminAssignmentsByObjectType(ObjectType objType) {

		Vector<AssignmentProperties> properties = getProperties();
		Vector<T> results = new Vector<T>();
		for (AssignmentProperties assign : properties) {
			if (assign.isAdmin() && !assign.isCurrentAdmin() && (assign.getObject().getObjectType() == objType)) {
				results.add((T)assign.getObject());
			}
		}
		return results;
	}

    @SuppressWarnings("unchecked")
	public <T extends ManagedObject> Vector<T> getNewMembershipRevocationsByObjectType(ObjectType objType) {

		Vector<AssignmentProperties> properties = getProperties();
   		Vector<T> results = new Vector<T>();
   		for (AssignmentProperties assign : properties) {
   			// Applies the revocation filter of getNewMemberRevocations, narrowed to one object
   			// type by reference comparison.
   			if (!assign.isMember() && assign.isCurrentMember() && (assign.getObject().getObjectType() == objType)) {
   				results.add((T)assign.getObject());
   			}
   		}
   		return results;
	}

    @SuppressWarnings("unchecked")
	public <T extends ManagedObject> Vector<T> getNewAdminRevocationsByObjectType(ObjectType objType) {

		Vector<AssignmentProperties> properties = getProperties();
		Vector<T> results = new Vector<T>();
		for (AssignmentProperties assign : properties) {
   			if (!assign.isAdmin() && assign.isCurrentAdmin() && (assign.getObject().getObjectType() == objType)) {
   				results.add((T)assign.getObject());
   			}
   		}
   		return results;
	}

	public void addMessage(Message message) {
	    // The set ignores a message equal to one already held.
	    messages.add(message);
	}

    public void addMessages(Collection<Message> messages) {
        this.messages.addAll(messages);
    }

    public Collection<Message> getMessages() {
        // Returns the live set, so changes the caller makes affect this collection's messages.
        return messages;
    }
    
    /**
     * Every key is derived here; mo and its unique name must be non-null.
     */
    private String uniqueNameToLowerCase (ManagedObject mo) { 
        return mo.getUniqueName().toLowerCase();
    }

}
