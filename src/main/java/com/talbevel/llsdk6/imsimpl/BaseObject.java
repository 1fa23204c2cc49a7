package com.talbevel.llsdk6.imsimpl;

import com.talbevel.llsdk6.imsapi.abstractinterface.BaseObjectList;
import com.talbevel.llsdk6.imsapi.baseclass.BaseManagedObject;
import com.talbevel.llsdk6.imsimpl.utility.InstanceCache;
import com.talbevel.rtl.jce.JSafeTools;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * Root of the managed objects of the API (ManagedObjectImpl keeps their attributes). It knows the
 * instance cache the object belongs to, the attributes its directory stores encrypted, and
 * registers itself with the stream (a BaseObjectList) that serializes or deserializes it.
 */
public abstract class BaseObject extends BaseManagedObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient InstanceCache _instanceCache;
    private Set<String> _encryptedAttrs;

    protected abstract String _getEnvUniqueName();

    public abstract boolean isDeleted();

    /** The instance cache of the object; one holding only this object when none was set. */
    public synchronized InstanceCache getInstanceCache() {
        if (_instanceCache == null) {
            _instanceCache = new InstanceCache();
            _instanceCache.addManagedObject(this);
        }
        return _instanceCache;
    }

    /** The physical names of the attributes stored encrypted; null when none are. */
    public Collection<String> getEncryptedAttrs() {
        return _encryptedAttrs;
    }

    public void setEncryptedAttrs(Set<String> encryptedAttrs) {
        _encryptedAttrs = encryptedAttrs;
    }

    /** The data encrypted with the keys of the object's environment, as encrypted attributes are stored. */
    public String encryptData(String data) throws SmApiException {
        try {
            return JSafeTools.encryptText(_getEnvUniqueName(), data);
        } catch (Exception e) {
            throw new SmApiException("Unable to encrypt data: " + e.getMessage());
        }
    }

    /** Takes over the changed values of the other object (one of the same class). */
    public abstract void _updateFromOther(BaseObject other);

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        if (out instanceof BaseObjectList)
            ((BaseObjectList) out).addBaseObject(this);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (in instanceof BaseObjectList)
            ((BaseObjectList) in).addBaseObject(this);
    }
}
