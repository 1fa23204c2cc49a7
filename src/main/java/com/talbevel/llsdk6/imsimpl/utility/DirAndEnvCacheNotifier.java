package com.talbevel.llsdk6.imsimpl.utility;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.type.AuthorizationType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

/**
 * Told when cached directory and environment objects change, so that other servers can flush
 * their copies.
 */
public interface DirAndEnvCacheNotifier {

    public void notifyFlushAll(ImsEnvironment environment);

    public void notifyFlushUser(User user);

    public void notifyFlushAzType(ImsEnvironment environment, AuthorizationType authorizationType, ObjectType ot);

    public void notifyInvalidateObject(ObjectType type, String uniqueName);

    public void invalidateAdminTask(String admintaskOID);

    public void invalidateScreen(String envOID, String tag);
}
