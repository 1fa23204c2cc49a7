package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.ims.managedobjectprovider.impl.WorkItemProviderImpl;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.managedobject.ManagedObjectImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;

/**
 * The provider of ObjectType NONE: the blank subject of a task that acts on no object (cleanups,
 * submitted tasks, recurring jobs). Its objects hold their attributes in memory and are never
 * stored, so none is ever found.
 */
public class NoneObjectProviderImpl extends WorkItemProviderImpl {

    private final String envOid;

    public NoneObjectProviderImpl(ImsEnvironment env) throws SmApiException {
        super(ObjectType.NONE, env, env.getImsDirectory(), null);
        envOid = env.getUniqueName();
    }

    public ManagedObject createManagedObject(Map props, AttributeRightsCollection arc) throws SmApiException {
        return new Blank(envOid, new Hashtable(props), arc);
    }

    /** A blank object: its attributes are kept in memory only. */
    static class Blank extends ManagedObjectImpl {

        private static final long serialVersionUID = 1L;

        Blank(String envOid, Map props, AttributeRightsCollection arc) {
            super(ObjectType.NONE, envOid, null, "", props, arc);
        }

        protected Object createPersistedObject(Hashtable extraProps) {
            return this;
        }

        protected Object modifyPersistedObject(Hashtable extraProps) {
            return this;
        }

        protected void deletePersistedObject() {
        }

        public Object duplicate() {
            return new Blank(_envOid, new Hashtable(getAttributes()), new AttributeRightsCollection());
        }

        public Object createCopyAsNew() {
            return duplicate();
        }
    }
}
