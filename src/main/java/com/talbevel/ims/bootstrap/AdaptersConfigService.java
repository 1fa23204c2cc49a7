/*
 * Abstract service contract that supplies adapter configuration per environment id: logical
 * attribute definitions, task handler and event adapters, notification rules and participant
 * resolvers, plus creation of task handler instances and reloading or removal of logical attribute
 * handlers, all left to subclasses.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;

import java.util.Hashtable;
import java.util.Vector;

public abstract class AdaptersConfigService extends Service {

    public AdaptersConfigService() throws Exception {
        // Passes the fixed simple name of this abstract class, so every subclass reaches Service
        // with the name "AdaptersConfigService", not its own class name.
        super(AdaptersConfigService.class.getSimpleName());
    }

    public abstract Hashtable getLogicalAttributeDefs();

    // Task Handler
    public abstract Vector getBLTHAdapters(String envId);

    // Event Adapters
    public abstract Vector getSpecificEventAdapters(String envId, String eventName);

    public abstract Vector getAnyEventAdapters(String envId);

    public abstract Hashtable getAllSpecificEventAdapters(String envId);

    public abstract Hashtable getNotificationRules(String envId);

    public abstract Hashtable getParticipantResolvers(String env);

    public abstract Object createTaskBlthInstance(String envId, String taskName, Hashtable props) throws Exception;

    public abstract void reinitLAHandler(ImsEnvironment imsEnv, String handlerClassName, LogicalAttributeHandlerDefinition laHandlerDef) throws Exception;

    public abstract void removeLAHandler(ImsEnvironment imsEnv, String handlerClassName, String laHandlerName) throws Exception;
}
