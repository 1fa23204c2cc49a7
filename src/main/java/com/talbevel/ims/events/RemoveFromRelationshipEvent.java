/*
 * Event that removes one or more related objects from a named relationship on a primary managed
 * object. All constructors chain to the six-argument form, which stores the objects and, when both
 * the primary and related object exist, builds a localized description from their friendly names.
 * For a binding relationship, the object on its far side is resolved lazily and cached in a
 * transient field. execute removes either the single related object or a batch built by
 * addRelatedObject, and in the batch case the single object is moved to the front of the batch.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.EnhancedAuditData;
import com.talbevel.imapi.IMEventName;
import com.talbevel.imapi.ext.AddResourceEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.BindingRelationship;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Relationship;

import java.util.Calendar;
import java.util.Collection;
import java.util.Vector;

/**
 * A generic remove from relationship event
 * relationshipName attribute on primaryObject
 * related object 'object'
 */
public class RemoveFromRelationshipEvent extends IMSEvent implements AddResourceEvent {
    private static final long serialVersionUID = -61403405679058331L;
    protected ManagedObject primaryObject = null;
    protected String relationshipName = null;
    protected ManagedObject relatedObject = null;
    /**
     * Transient, so after deserialization the cached relationship and secondary object are null
     * and are fetched again on next use.
     */
    protected transient ManagedObject secondaryRelatedObject = null;
    protected transient Relationship relationship = null;
    /**
     * The collection of related objects to be removed
     * -should be null if empty, and initialized when objects are added
     */
    protected Collection<ManagedObject> relatedObjects = null;


    public RemoveFromRelationshipEvent(TaskSession ts,
                                       ManagedObject primaryObject,
                                       String relationshipName,
                                       ManagedObject relatedObject)
            throws Exception {
        this(ts, primaryObject, relationshipName, relatedObject, null);
    }

    public RemoveFromRelationshipEvent(TaskSession ts,
                                       ManagedObject primaryObject,
                                       String relationshipName,
                                       ManagedObject relatedObject,
                                       Relationship relationship)
            throws Exception {
        this(ts, IMEventName.getName(RemoveFromRelationshipEvent.class), primaryObject, relationshipName, relatedObject, relationship);
    }

    public RemoveFromRelationshipEvent(TaskSession ts,
                                       String name,
                                       ManagedObject primaryObject,
                                       String relationshipName,
                                       ManagedObject relatedObject)
            throws Exception {
        this(ts, name, primaryObject, relationshipName, relatedObject, null);
    }

    public RemoveFromRelationshipEvent(TaskSession ts,
                                       String name,
                                       ManagedObject primaryObject,
                                       String relationshipName,
                                       ManagedObject relatedObject,
                                       Relationship relationship)
            throws Exception {
        super(ts, name);
        this.primaryObject = primaryObject;
        this.relationshipName = relationshipName;
        this.relatedObject = relatedObject;
        this.relationship = relationship;

        if (primaryObject != null && relatedObject != null) {
            // Description arguments are the related object's name first, then the primary object's
            // name.
            super.setLocalizedDescription(_name, new Object[]{relatedObject.getFriendlyName(), primaryObject.getFriendlyName()});
        }
    }

    @Override
    public ManagedObject getPrimaryManagedObject() throws Exception {
        return (primaryObject);
    }

    @Override
    public ManagedObject getSecondaryManagedObject() throws Exception {
        // Prefers the object on the far side of a binding relationship; for other relationships,
        // or when none is found, it falls back to the directly related object.
        ManagedObject mo = getSecondaryRelatedManagedObject();
        if (mo != null) {
            return mo;
        }
        return relatedObject;
    }

    public ManagedObject getSecondaryRelatedManagedObject() throws Exception {
        // Uses the relationship given to the constructor if there is one, otherwise reads it from
        // the primary object's extended attribute; a value that is not a Relationship would throw
        // ClassCastException.
        if (relationship == null) {
            relationship = (Relationship) primaryObject.getExtendedAttribute(relationshipName);
        }
        // Fetches the secondary object at most once and requests default attributes; a null result
        // is not cached, so the fetch repeats on the next call.
        if (relationship instanceof BindingRelationship && secondaryRelatedObject == null) {
            BindingRelationship brel = (BindingRelationship) relationship;
            AttributeRightsCollection arc = new AttributeRightsCollection();
            arc.setFetchDefaultAttrs(true);
            this.secondaryRelatedObject = brel.getSecondaryRelatedObject(relatedObject, arc);
        }
        return secondaryRelatedObject;
    }

    /**
     * @param data EnhancedAuditData
     * @throws Exception
     */
    @Override
    public void extractAuditData(EnhancedAuditData data)
            throws Exception {
        super.extractAuditData(data);
        // Adds the directly related object only when a secondary object exists, that is, when
        // getSecondaryManagedObject returns something other than that object.
        ManagedObject mo = getSecondaryRelatedManagedObject();
        if (mo != null) {
            data.addManagedObject(relatedObject);
        }
    }

    public String getRelationshipName() {
        return this.relationshipName;
    }

    @Override
    public int execute() throws EventExecuteStateException {
        int retVal = 1;
        try {
            // Always re-reads the relationship from the primary object rather than using the
            // constructor's relationship; a missing attribute raises InternalError, which is an
            // Error and so escapes the catch below.
            Relationship rel = (Relationship) primaryObject.getExtendedAttribute(relationshipName);
            if (rel == null) {
                throw new InternalError("relationship attribute " + relationshipName +
                        " not present on " + primaryObject.getObjectType());
            }
            if (relatedObjects != null) {
                // The single related object goes to index 0 of the batch and is then cleared, so
                // it is removed with the rest and not again later; for example, related A plus
                // added B and C gives the batch [A, B, C].
                if (relatedObject != null) {
                    ((Vector) relatedObjects).add(0, relatedObject);
                    relatedObject = null;
                }
                try {
                    rel.persistRemoveRelatedObjects(relatedObjects);
                } catch (UnsupportedOperationException e) {
                    for (ManagedObject o : this.relatedObjects) {
                        rel.persistRemoveRelatedObject(o);
                    }
                }
            } else if (relatedObject != null) {
                rel.persistRemoveRelatedObject(this.relatedObject);
            }
        } catch (Exception e) {
            throw new EventExecuteStateException(this, e);
        }
        return (retVal);
    }


    /**
     * Add a related object to remove from the relationship
     *
     * @param relatedObject The related object to be removed
     */
    @Override
    public void addRelatedObject(ManagedObject relatedObject) {
        if (this.relatedObjects == null) {
            // Creates the batch as a Vector, which execute relies on when it casts the collection
            // and inserts at index 0.
            this.relatedObjects = new Vector<ManagedObject>();
        }

        // Duplicates are not filtered out.
        this.relatedObjects.add(relatedObject);

        // record when the related objects were last changed
        setAttribute("relatedObjects", Long.valueOf(Calendar.getInstance().getTimeInMillis()));
    }
}
