/*
 * Pairs one managed object with six independent flags: wanted member and admin state, permission
 * to be member or admin, and current member and admin state. Only the member and admin flags can
 * be cleared again; the other four stay true once set.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;

import java.io.Serializable;

public class AssignmentProperties implements Serializable {

    private static final long   serialVersionUID = 4705109942181507370L;
	
    private ManagedObject _managedObject   = null;
    private boolean       _member          = false;
    private boolean       _admin           = false;
    private boolean       _canBeMember     = false;
    private boolean       _canBeAdmin      = false;
    private boolean       _currentMember   = false;
    private boolean       _currentAdmin    = false;

    public AssignmentProperties(ManagedObject mObj) {

        _managedObject = mObj;
    }

    public void setMember() {

    	_member = true;
    }

    public void setAdmin() {

    	_admin = true;
    }

    public boolean isAdmin() {

    	return _admin;
    }

    public boolean isMember() {

    	return _member;
    }

    public ManagedObject getObject() {

        return _managedObject;
    }
    
    /**
     * Replacing the object does not re-key the entry in an AssignmentCollection, which stored it
     * under the previous object's lower-cased name.
     */
    public void setObject(ManagedObject mo) {

        _managedObject = mo;
    }

    /**
     * Returns the name as the object reports it, without the lower-casing used for collection
     * keys.
     */
    public String getName() {

    	return _managedObject.getUniqueName();
    }

    public void removeMember() {

    	_member = false;
    }

    public void removeAdmin() {

    	_admin = false;
    }

    public void setCanBeMember() {

    	_canBeMember = true;
    }

    public void setCanBeAdmin() {

    	_canBeAdmin = true;
    }

    public boolean canBeMember() {

    	return _canBeMember;
    }

    public boolean canBeAdmin() {

    	return _canBeAdmin;
    }

    public void setCurrentMember() {

    	_currentMember = true;
    }

    public boolean isCurrentMember() {

    	return _currentMember;
    }

    public void setCurrentAdmin() {

    	_currentAdmin = true;
    }

    public boolean isCurrentAdmin() {

    	return _currentAdmin;
    }
}
