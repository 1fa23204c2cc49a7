/*
 * Presents a provisioning-server endpoint handle as a read-only managed object. Its unique name is
 * the handle's string form, and it holds only two values: "name" (the handle's base name) and
 * "%ENDPOINT_TYPE%" (its namespace). duplicate rebuilds the object from the same handle, while
 * create, modify, delete and copy-as-new each throw the same SmApiException.
 */
package com.talbevel.llsdk6.imsimpl.managedobject;

import com.ca.iam.model.IAMHandle;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;

/**
 * An endpoint of the provisioning server, as its provisioning directory reads it: its name and
 * endpoint type (namespace). The server keeps its endpoints; they are not changed here.
 */
public class EndpointImpl extends ManagedObjectImpl {

    private static final long serialVersionUID = 1L;

    /**
     * Kept so that duplicate can build an equal object whose values are read again from the
     * handle.
     */
    private final IAMHandle handle;

    public EndpointImpl(ImsEnvironment env, ImsDirectory dir, IAMHandle handle) {
        // The parent organization, environment name and directory name are passed as null, and
        // setContext then attaches env and dir.
        super(ObjectType.ENDPOINT, null, null, handle.toString(), values(handle), null);
        this.handle = handle;
        setContext(env, dir);
    }

    private static Hashtable values(IAMHandle handle) {
        Hashtable<String, Object> v = new Hashtable<String, Object>();
        v.put("name", handle.getBaseName());
        v.put("%ENDPOINT_TYPE%", handle.getNamespace());
        return v;
    }

    protected String getFriendlyNameAttribute() {
        return "name";
    }

    public Object duplicate() throws SmApiException {
        return new EndpointImpl(getImsEnvironment(), getImsDirectory(), handle);
    }

    public Object createCopyAsNew() throws SmApiException {
        throw unchanged();
    }

    protected Object createPersistedObject(Hashtable extraProps) throws SmApiException {
        throw unchanged();
    }

    protected Object modifyPersistedObject(Hashtable extraProps) throws SmApiException {
        throw unchanged();
    }

    protected void deletePersistedObject() throws SmApiException {
        throw unchanged();
    }

    /**
     * This only builds the exception; each caller throws it.
     */
    private static SmApiException unchanged() {
        return new SmApiException("Endpoints are kept by the provisioning server");
    }
}
