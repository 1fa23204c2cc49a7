/*
 * Abstract service, registered with its base under a fixed name, whose subclasses load logical
 * attribute definitions from a table and return them.
 */
package com.talbevel.ims.bootstrap;

import java.util.Hashtable;

public abstract class LogicalAttributeConfigService extends Service {
    public LogicalAttributeConfigService() throws Exception {
        super( "LogicalAttributeConfigService" );
	}

    // Public methods
    public abstract void loadLogicalAttributes(Hashtable imsEnv) throws Exception;

    public abstract Hashtable getLogicalAttributeDefs();
}
