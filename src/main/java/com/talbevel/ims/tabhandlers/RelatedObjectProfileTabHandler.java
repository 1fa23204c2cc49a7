package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.imapi.impl.ScreenHandlerMetaDataContextImpl;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.ImsRuntimeException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Relationship;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.provider.RelationshipProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Iterator;
import java.util.Vector;

/**
 * The RelatedObjectProfileTabHandler takes a Relationship attribute and handles
 * the persistence of any attributes that are changed for any objects in the
 * relationship's collection.
 */
public class RelatedObjectProfileTabHandler
    extends ObjectProfileTabHandler
{

    // ------------------------------------------------------------------------
    // Constants

    private static final long serialVersionUID = -1574262459526795037L;

    public static final String RELATIONSHIP_ATTRIBUTE = "RelationshipAttribute";

    // ------------------------------------------------------------------------
    // Instance Variables

    protected Relationship _relationship;

    // ------------------------------------------------------------------------
    // Methods overridden from ObjectProfileTabHandler

    /**
     * Generate events based on any changes to the related objects.
     */
    public void generateEvents() throws Exception
    {
        // Only when the provider persists related objects with the primary do their changes need
        // the primary's events. Without a relationship nothing is enabled, and one changed object
        // is enough, so the loop stops at the first.
        if (_relationship != null) {
            RelationshipProvider provider = (RelationshipProvider)_relationship.getProvider();
            if (provider.isPersistWithPrimary()) {
                Iterator iterator = getManagedObjects().iterator();
                while (iterator.hasNext()) {
                    ManagedObject managedObj = (ManagedObject)iterator.next();
                    if (hasChanges(managedObj)) {
                        _taskSession.enablePrimaryEventGeneration();
                        break;
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // Methods

    /**
     * Get the attribute of the relationship as a Collection
     *  
     */
    public Vector getManagedObjects() throws SmApiException
    {
        // Callers that can run without a relationship check _relationship first, so reaching here
        // without one is treated as a setup error.
        if (_relationship == null) {
            throw new ImsRuntimeException("Relationship was not set.");
        }

        Vector result = null;
        // A multi-valued relationship already holds a Vector. A single value is wrapped in a
        // one-element Vector so callers can always iterate.
        if (_relationship.getAttributeDefinition().isMultiValued()) {
            result = (Vector)_relationship.getValue();
        } else {
            result = new Vector();
            result.add(_relationship.getValue());
        }

        return result;
    }

    /**
     * Get the AttributeRightsCollection for the objects on the other side of the
     * relationship. Try to get the ARC from the screen. If this doesn't exist,
     * then assume no SelfService rights.
     * 
     * @param mdcontext The TabHandlerMetaDataContext containing the context under which the
     * tab handler operations are being performed.
     * 
     * @return The related AttributeRightsCollection
     */
    private AttributeRightsCollection getRelatedAttributeRightsCollection(TabHandlerMetaDataContext mdcontext)
        throws Exception
    {
        // Each lookup below yields null when its config, screen or handler is missing, and that
        // ends in an empty rights collection rather than an error.
        Screen screen = getScreen(mdcontext);
        ScreenHandler screenHandler = getScreenHandler(screen);
        AttributeRightsCollection arc;

        /*
         * If the screen handler is not null, then generate the arc. Otherwise
         * create a new empty one
         */
        if (screenHandler != null) {
            arc = screenHandler.getAttributeRightsCollection(new ScreenHandlerMetaDataContextImpl(mdcontext.getImsEnvironment(), mdcontext.getTask(), screen));
        } else {
            arc = new AttributeRightsCollection();
        }

        return arc;
    }

    private Screen getScreen(TabHandlerMetaDataContext mdcontext)
        throws Exception
    {
        // A missing config key is logged at debug level and a failed screen lookup at error level;
        // both return null instead of throwing.
        String configName = getDefaultScreenTagConfigPropertyName();
        String screenName = null;
        Screen screen = null;

        if (configName != null) {
            try {
                screenName = mdcontext.getConfig().getString(configName);
            } catch (AttributeNotPresentException ex) {
                TheContainer.logDebugMessage("No screen was present for "
                    + getClass().getName());
            }
        }

        if (screenName != null) {
            try {
                screen = mdcontext.getImsEnvironment().getScreenProvider().getScreenByTag(screenName);
            } catch (Exception ex) {
                TheContainer.logErrorMessage("Unable to get screen for "
                    + getClass().getName());
            }
        }
        return screen;
    }

    private ScreenHandler getScreenHandler(Screen screen)
        throws Exception
    {
        ScreenHandler screenHandler = null;

        // A handler creation failure is logged and yields null, which the caller turns into an
        // empty rights collection.
        if (screen != null) {
            try {
                screenHandler = TabHandlerHelper.createScreenHandler(screen);
            } catch (Exception ex) {
                TheContainer.logErrorMessage("Unable to get screen handler for "
                    + getClass().getName());
            }
        }
        return screenHandler;
    }

    /**
     * Determine if the managed object has any changed attribute
     */
    private boolean hasChanges(ManagedObject mo)
        throws SmApiException
    {
        Vector attributes = mo.enumerateAttributes();
        for (int i = 0; i < attributes.size(); i++) {
            String attr = (String)attributes.elementAt(i);
            // Logical attributes are skipped; only physical attributes count as changes.
            if (!InternalServiceAccessor.getLogicalAttributeService().isLogical(attr)) {
                if (mo.hasAttributeChanged(attr)) { return true; }
            }
        }
        return false;
    }

    /**
     * Returns true if any related object has a changed attribute.
     */
    public boolean hasPendingChanges()
    {
        if (_relationship != null) {
            try {
                // An error while reading related objects is logged and reported as no pending
                // changes.
                Iterator iterator = getManagedObjects().iterator();
                while (iterator.hasNext()) {
                    ManagedObject managedObj = (ManagedObject)iterator.next();
                    if (hasChanges(managedObj)) { return true; }
                }
            } catch (SmApiException e) {
                logger.error(e.getMessage(), e);
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------
    // Override methods from ObjectProfileTabHandler

    /**
     * Default implementation of initialize override to load the relationship.
     * 
     * @param context The context under which this tab handler is being initialized.
     *  
     */
    public void initialize(TabHandlerContext context)
        throws Exception
    {
        // Runs before the relationship lookup, which reads _configProperties and _taskSession.
        super.initialize(context);

        // Without the RelationshipAttribute setting, or with an empty value, _relationship stays
        // null. The handler then reports no pending changes and generates no events.
        if (_configProperties.containsKey(RELATIONSHIP_ATTRIBUTE)) {
            String attributeName = _configProperties.getString(RELATIONSHIP_ATTRIBUTE);
            if (!StringUtil.isEmpty(attributeName)) {
                _relationship = (Relationship)_taskSession.getSubject().getExtendedAttribute(attributeName);
                // The related rights collection is built only when the relationship has none yet,
                // so an existing one is kept.
                if (_relationship.getRelatedARC() == null) {
                    _relationship.setRelatedARC(getRelatedAttributeRightsCollection(getTHMDContext()));
                }
            }
        }
    }
}
