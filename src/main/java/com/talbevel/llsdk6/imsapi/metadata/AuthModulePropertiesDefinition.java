package com.talbevel.llsdk6.imsapi.metadata;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import java.util.Map;

/**
 * Properties of an authentication module of an environment.
 */
public interface AuthModulePropertiesDefinition extends ManagedObject {

    /**
     * @param decrypt whether encrypted values are returned decrypted
     */
    public Map getAuthModuleProperties(boolean decrypt);

    /**
     * @param encrypt whether sensitive values are stored encrypted
     */
    public void setAuthModuleProperties(Map properties, boolean encrypt);
}
