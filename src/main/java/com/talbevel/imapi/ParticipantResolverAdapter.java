package com.talbevel.imapi;

import com.talbevel.imapi.impl.LifeCycleImpl;
import com.talbevel.portal.service.workflow.core.EventMapping;
import com.talbevel.portal.service.workflow.core.ParticipantPolicy;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Adapter class for developers extending the set of available participants.
 * <p/>
 * The following methods implement the functionality of the ParticipantResolverAdapter:
 *      resolve
 *      validate
 *      setEventMapping
 *
 */
public abstract class ParticipantResolverAdapter extends LifeCycleImpl implements LifeCycle, Logger
{
    /**
     * Package-private and null until setEventMapping is called. Subclasses outside this package
     * read it through getEventMapping.
     */
    EventMapping mapping = null;

    /**
     * Java class name of the editor used to configure the participant on the UI.
     */
    public static String EDITOR_CLASSNAME = "com.talbevel.webapp.page.special.StandardParticipantPolicyEditor";

    /**
     * Resolves participants to a list of participants to be used in tasks.
     *
     * @param context Context used to obtain the configured participant attributes
     * @param participant the participant policy entry
     * @param mappingLevel the current mapping level
     * @return a Vector of UniqueNames (Strings)
     * @throws Exception
     */
    public abstract Vector resolve(ParticipantResolverContext context, Hashtable participant, String mappingLevel) throws Exception;

    /**
     * Validates configurations where a ParticipantResolverAdapter is used. Returns true if valid and false otherwise.
     * Default implementation always returns true.
     *
     * @param imContext
     * @param mappingLevelName
     * @param tabNode
     * @param participantButtonNode
     * @return return true if validation was successful; false otherwise
     * @throws Exception if an error occurs
     */
    public boolean validate(IMContext imContext,
                            String mappingLevelName,
                            String tabNode,
                            ParticipantPolicy participantButtonNode) throws Exception
    {
        // default always returns success
        return true;
    }

    /**
     * Optional method which provides information about the current mapping level
     * (e.g. collaboration name, etc.)
     * <p/>
     * Subclasses can obtain the current collaboration mapping by calling the getter
     *
     * @param mapping the current collaboration mapping
     */
    public void setEventMapping(EventMapping mapping)
    {
        // Overwrites any earlier mapping. One adapter instance keeps only the most recently set
        // mapping, so a shared instance sees whichever was set last.
        this.mapping = mapping;
    }

    /**
     * Returns the current collaboration mapping
     *
     * @return EventMapping the collaboration mapping at runtime
     */
    protected EventMapping getEventMapping()
    {
        // Returns null if setEventMapping has never been called, so subclasses must handle a
        // missing mapping.
        return mapping;
    }

}
