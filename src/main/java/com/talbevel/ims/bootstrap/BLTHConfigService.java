/*
 * Abstract contract whose loadBLTHs builds handler definitions from an environment table, later
 * returned by getBLTHDefs.
 */
package com.talbevel.ims.bootstrap;

import java.util.Hashtable;

public abstract class BLTHConfigService extends Service {

    public BLTHConfigService() throws Exception {
        super(BLTHConfigService.class.getSimpleName());
    }

    public abstract void loadBLTHs(Hashtable imsEnv) throws Exception;

    public abstract Hashtable getBLTHDefs();
}
