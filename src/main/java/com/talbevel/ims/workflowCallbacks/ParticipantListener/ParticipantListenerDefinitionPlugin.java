package com.talbevel.ims.workflowCallbacks.ParticipantListener;

import com.talbevel.llsdk6.imsapi.plugin.ImsPlugin;
import com.talbevel.llsdk6.imsapi.utility.VersionInfo;

import java.util.List;
import java.util.Vector;

/**
 * ParticipantListenerDefinitionPlugin plugin to be used by IME to get a
 * definition of the plugin, currently it only gives a name and description
 */

public class ParticipantListenerDefinitionPlugin implements ImsPlugin {

    /**
     * plugin started or not
     */
    protected boolean started;

    /**
     * set at construction time to class
     */
    private Class participantListenerClass;

    public static final String PARTICIPANT_PLUGIN = "ParticipantListenerDefinition";

    /**
     * A null class here makes getName and getDescription throw NullPointerException on first call.
     */
    public ParticipantListenerDefinitionPlugin(Class participanListenerClass) {
        this.participantListenerClass = participanListenerClass;
    }

    public Class getParticipanListenerClass() {
        return participantListenerClass;
    }

    /**
     * clean up any thing that needs to be done
     */
    public void cleanup() {
    }

    /**
     * init work ready for a start
     */
    public void init() {
    }

    /**
     * mark plugin as started
     */
    public void start() {
        // Nothing in this class sets started back to false; cleanup leaves it as it is.
        this.started = true;
    }

    /**
     * true if started
     */
    public boolean isStarted() {
        return this.started;
    }

    /**
     * the plugin types
     */
    public List getPluginTypeKeys() {
        // A new Vector holding only PARTICIPANT_PLUGIN on each call, so changing the returned list
        // leaves later calls unaffected.
        Vector v = new Vector();
        v.add(PARTICIPANT_PLUGIN);
        return v;
    }

    /**
     * return the plugin name
     */
    public String getName() {
        // Name and description are identical, e.g. "ParticipantListenerDefinition for
        // com.example.MyListener".
        return "ParticipantListenerDefinition for "
                + participantListenerClass.getName();
    }

    /**
     * return the plugin description
     */
    public String getDescription() {
        return "ParticipantListenerDefinition for "
                + participantListenerClass.getName();
    }

    /**
     * return the plugin version
     */
    public VersionInfo getVersion() {
        // The version is fixed at 1.0.0.0.0 whatever listener class is wrapped.
        return new VersionInfo(1, 0, 0, 0, 0);
    }

}
