package com.talbevel.ims.audit;

import com.talbevel.ims.EventProfile;
import com.talbevel.ims.IMSState;
import com.talbevel.ims.LogicalAttributeDef;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.LogicalAttributeService;
import com.talbevel.ims.util.I18N;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.abstractinterface.AttributeCollection;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.DeletedObjectException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.metadata.AuditDefinition;
import com.talbevel.llsdk6.imsapi.metadata.AuditEventDefinition;
import com.talbevel.llsdk6.imsapi.metadata.AuditManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.metadata.EventStateDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.AuditEventStateSeverityType;
import com.talbevel.llsdk6.imsapi.type.AuditLevelType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The class <code>AuditFilter</code> 
 * filter the events and attributes by the definitions and extract profile data for auditing
 */
public class AuditFilter
{
	private AuditDefinition			m_auditDefinition		= null;
	private AuditEventDefinition	m_eventDefinition		= null;
	private AuditEventDefinition    m_defaultEventDefinition = null;
	private AuditManagedObjectDefinition    m_moDefinition          = null;
	private AuditManagedObjectDefinition    m_defaultMoDefinition   = null;
	private String					m_eventName				= null;
	private EventProfile			m_eventData				= null;
    private final String	masked			= "****";
    
    private AuditEventStateSeverityType m_eventStateSeverity = AuditEventStateSeverityType.UNKNOWN;
    
    /**
     * Maps the string form of each IMSState to the state name used in audit event definitions.
     * EXECUTING maps to "EXECUTE" and COMPLETED maps to "COMPLETE", so definitions must use these
     * spellings. A state missing from this map never passes filterEventSettingsAndSetSeverity.
     */
    private static Hashtable m_eventStateNameMap = null;

    private static Logger       logger      = null;
    static
    {
        logger      = Logger.getLogger("ims.audit");
        m_eventStateNameMap = new Hashtable();
        m_eventStateNameMap.put(IMSState.BEGIN.toString(), "BEGIN");
        m_eventStateNameMap.put(IMSState.PRE.toString(), "PRE");
        m_eventStateNameMap.put(IMSState.INVALID.toString(), "INVALID");
        m_eventStateNameMap.put(IMSState.PENDING.toString(), "PENDING");
        m_eventStateNameMap.put(IMSState.EXECUTING.toString(), "EXECUTE");
        m_eventStateNameMap.put(IMSState.APPROVED.toString(), "APPROVED");
        m_eventStateNameMap.put(IMSState.REJECTED.toString(), "REJECTED");
        m_eventStateNameMap.put(IMSState.POST.toString(), "POST");
        m_eventStateNameMap.put(IMSState.COMPLETED.toString(), "COMPLETE");
        m_eventStateNameMap.put(IMSState.CANCELLED.toString(), "CANCELLED");
        m_eventStateNameMap.put(IMSState.AUDIT.toString(), "AUDIT");
    }
    
	public AuditFilter( AuditDefinition auditDefinition, EventProfile evtProfile) throws SmApiException
	{
		m_eventData = evtProfile;
		m_auditDefinition = auditDefinition;

		m_eventName = m_eventData.getEventName();
		try {
			// A missing definition leaves the field null rather than failing construction. The
			// event counts as unsupported only when both this and the "ALL" definition are
			// missing.
			m_eventDefinition = m_auditDefinition.getAuditEventDefinition(m_eventName);
		} catch (NoSuchObjectException e) {
			//do nothing
		}
		try {
			// "ALL" names the definition used for events that have no definition of their own.
			m_defaultEventDefinition = m_auditDefinition.getAuditEventDefinition( "ALL" );
		} catch (NoSuchObjectException e) {
			//do nothing
		}

	}

    /**
     * getAuditEventStateSeverity - The method <code>getAuditEventStateSeverity</code>
     * returns the audit severity of the event that is filtered.
     * @return <code>AuditEventStateSeverityType</code> the severity of the event
     */
    public AuditEventStateSeverityType getAuditEventStateSeverity()
    {
        return m_eventStateSeverity;
    }
    
    /**
     * filterEventSettingsAndSetSeverity - The method <code>filterEventSettingsAndSetSeverity</code>
     * first checks the audit definition to find out whether the event is could be audited
     * by the definition. Then checks the event state to find out whether the event could be
     * audited by the definition. If the definition does not exist, the global default event definition
     * will be used for comparison.
     * @return <code>boolean</code> true if all conditions have been met for auditing an event,
     * otherwise it returns false
     */
    public boolean filterEventSettingsAndSetSeverity() {
         // Stays false when global auditing is off, when no definition applies, when the chosen
         // definition is disabled, or when the event state is not enabled.
         boolean retVal = false;
        // check whether global auditing is enabled
        if ( m_auditDefinition.isEnabled() )
        {
            // check whether the events have any definitions or the default event definition exists
            if ((m_eventDefinition == null) && (m_defaultEventDefinition == null))
            {
                logger.warn(I18N.lookup("ImsAudit.AuditFilter.EventNotSupported", m_eventName));
            }
            else
            {
                // use the event's own definition, or the default one if there is none
                AuditEventDefinition auditEventDef = (m_eventDefinition!=null ? m_eventDefinition:m_defaultEventDefinition);
                /* Check to see if the event is enabled in the definition */
                if ( auditEventDef.isEnabled() )
                {
                    // compare the event state in the event with the states enabled in the definition
                	String eventState = m_eventData.getEventState();
                	Vector enableStateDefinitions = auditEventDef.getEnabledStates();
                	Vector enableStates = new Vector();
                	String enableState = null;

                	for (int i=0; i<enableStateDefinitions.size(); i++)
                	{
                		enableState = ((EventStateDefinition)enableStateDefinitions.get(i)).getState();
                		enableStates.add(enableState);
                		// Severity comes from the enabled state whose name matches ignoring case.
                		// If several match, the last one wins. With no match the severity keeps
                		// its previous value, which is UNKNOWN on a new filter.
                		if (enableState.equalsIgnoreCase((String)m_eventStateNameMap.get(eventState)))
                		{
                		    // take the severity of the matching state
                		    m_eventStateSeverity = ((EventStateDefinition)enableStateDefinitions.get(i)).getStateSeverity();
                		    logger.debug("filterEventSettingsAndSetSeverity: set severity" + m_eventStateSeverity);
                		}
                		logger.debug("filterEventSettingsAndSetSeverity: enableState: " + enableState + 
                		            " eventState: " + eventState + " m_eventStateSeverity " + m_eventStateSeverity);
                	}
                	// Vector.contains compares with equals, so here the state passes only when the
                	// definition spells it with the same case as the map value.
                	if ( enableStates.contains( m_eventStateNameMap.get(eventState) ))
                	{
                	    retVal = true;
                	}
                    else
                    {
                        logger.debug(I18N.lookup("ImsAudit.AuditFilter.EventStateNotSupported", m_eventName, eventState));
                    }
                }
            }
        }
        return retVal;
    }
    
    /**
     * Returns null when any argument is null. The object definitions found here are kept in
     * fields, and _getAuditAttributeTable reads them.
     */
    public AuditProfile extractAuditProfile( String profileName, ObjectType objectType, AttributeCollection obj ) {

        if ((obj!=null) && (objectType != null) && (profileName != null)) {
        	AuditProfile auditProfile = new AuditProfile(profileName, objectType);
            m_moDefinition = null;
            m_defaultMoDefinition = null;

            // try to get the local managed object definition
            try {
                if (m_eventDefinition != null) {
                    m_moDefinition = m_eventDefinition.getAuditManagedObjectDefinition( objectType );
                }
            } catch (NoSuchObjectException e) {
                //do nothing
            } catch (SmApiException e) {
                logger.debug( "Exception: ", e);
            }
            // try to get the global managed object definition
            try {
            	if (m_defaultEventDefinition != null)
                m_defaultMoDefinition = m_defaultEventDefinition.getAuditManagedObjectDefinition( objectType );
            } catch (NoSuchObjectException e) {
                //do nothing
            } catch (SmApiException e) {
                logger.debug( "Exception: ", e);
            }
                    	
            // get the related attribute collection, get audit level for filter collection
            Hashtable attrCol = _getAuditAttributeTable( obj );

            // extract the profile data from the old/new attributes
            if (attrCol != null) {
                _fetchProfileData(auditProfile, obj, attrCol);
            }

            //make sure we have a name, in case we try to pull attributes that the "do not provide" audit old level.
            String fullName = null;
            try {
                // Event names compare ignoring case. This runs after the attribute pass, so for a
                // user or group delete it replaces any "Name" old value recorded there with the
                // full or group name. A null name is not recorded.
                if (m_eventData.getEventName().equalsIgnoreCase("DeleteUserEvent") && obj instanceof User){
                    fullName = obj.getAttribute("%FULL_NAME%");
                } else if (m_eventData.getEventName().equalsIgnoreCase("DeleteGroupEvent") && obj instanceof Group) {
                    fullName = obj.getAttribute("%GROUP_NAME%");
                }

            } catch (SmApiException e) {
                logger.error(e.getMessage(), e);
            } catch (AttributeNotPresentException e) {
                logger.error(e.getMessage(), e);
            }

            if (fullName != null) {
                // The display name "Name" is used only if "Name" has no display name yet.
                auditProfile.setOldAttribute("Name", fullName, "Name");
            }

            return auditProfile;
        }
        return null;
    }

    /**
     * Each entry maps an attribute name to its AuditLevelType. Hashtable key order is unspecified,
     * so attributes are written in no fixed order.
     */
    private void _fetchProfileData(AuditProfile auditProfile, AttributeCollection obj, Hashtable attrCol) {
        // get the iterator
        Enumeration attrIterator = attrCol.keys();
        // prepare the attribute values
        String attrName = null;
        AuditLevelType auditLevel = null;
        // nothing to filter out
        if ( attrIterator.hasMoreElements() ) {
            // loop for each attribute checking if a audit record should be produced or not
            while(attrIterator.hasMoreElements()) {
                attrName = (String)attrIterator.nextElement();
                auditLevel = (AuditLevelType) attrCol.get( attrName );
                _setProfileData( auditProfile, obj, attrName, auditLevel );
            }
        }
    }

    /**
     * Records the original value, before the change. A sensitive attribute is stored as the masked
     * text instead of its value. With a definition, the definition decides whether to read a list
     * of values; without one, the object decides. Without a definition the display name stays the
     * empty string.
     */
    private void setOldAttributeValue(AuditProfile auditProfile, 
                                   AttributeCollection obj,
                                   String attrName) throws SmApiException {
      //Get the display name of the attribute with the supplied attribute name     
      String displayName = "";
      boolean isSensitive = false;
      ImsManagedObjectAttrDefinition attrDef = null;
      ImsManagedObjectDefinition moDef = null;
      ManagedObject mo = null;
      if(obj instanceof ManagedObject)
      {
          moDef = getManagedObjectDefinition((ManagedObject)obj);
          mo = (ManagedObject)obj;
      }
      
      if(moDef != null)
      {
          attrDef = mo.getAttributeDefinition(attrName);
          if (attrDef != null)
          {
              displayName = attrDef.getDisplayName();
          }
          
          isSensitive = isSensitive(moDef, attrDef, mo, attrName);
      }
        
      if (isSensitive) {
         auditProfile.setOldAttribute( attrName , masked , displayName);
      } 
      else {
         if(attrDef==null)
         {
             // get the old value of the given attribute
             // handles deleted object exception from impl.
             if (obj.doesAttributeHaveMultipleValues(attrName))
                 auditProfile.setOldAttribute(attrName , obj.getOriginalAttributeMultiValue(attrName), displayName );
             else
                 auditProfile.setOldAttribute(attrName , obj.getOriginalAttribute(attrName), displayName );
         }   
         else
         {
             if (attrDef.isMultiValued())
             {
                 auditProfile.setOldAttribute(attrName , obj.getOriginalAttributeMultiValue(attrName), displayName );
             }
             else
             {
                 auditProfile.setOldAttribute(attrName , obj.getOriginalAttribute(attrName), displayName );
             }
         }
      } 
    }
    
    /**
     * Returns null when the object has no provider. The callers then skip the attribute
     * definition, the display name and the sensitivity check.
     */
    private ImsManagedObjectDefinition getManagedObjectDefinition(ManagedObject obj) throws SmApiException {
     ImsManagedObjectDefinition moDef = null;
     ManagedObjectProvider moProv = obj.getProvider();
     if(moProv != null)
     {
         moDef = moProv.getManagedObjectDefinition();
     } else {
         logger.warn("The managed object, " + obj.getClass().getName() + ", does not have a provider associated with it which means a managed object definition cannot be obtained.");
     }
     return moDef;
 }

    /**
     * Follows the same rules as setOldAttributeValue, but reads the current value instead of the
     * original one.
     */
    private void setNewAttributeValue(AuditProfile auditProfile, 
                                AttributeCollection obj,
                                String attrName) throws SmApiException {
      //Get the display name of the attribute with the supplied attribute name     
      String displayName = "";
      boolean isSensitive = false;
      ImsManagedObjectAttrDefinition attrDef = null;
      ImsManagedObjectDefinition moDef = null;
      ManagedObject mo = null;
      if(obj instanceof ManagedObject)
      {
          moDef = getManagedObjectDefinition((ManagedObject)obj);
          mo = (ManagedObject)obj;
      }
      
      if(moDef != null)
      {
          attrDef = mo.getAttributeDefinition(attrName);
          if ( attrDef != null )
          {
              displayName = attrDef.getDisplayName();
          }
          
          isSensitive = isSensitive(moDef, attrDef, mo, attrName);
      }
        
      if (isSensitive) {
         auditProfile.setNewAttribute( attrName , masked , displayName);
      } 
      else 
      {
         if(attrDef==null)
         {
             // get the new value of the given attribute
             // handles deleted object exception from impl.
             if (obj.doesAttributeHaveMultipleValues(attrName))
                 auditProfile.setNewAttribute(attrName , obj.getAttributeMultiValue(attrName), displayName );
             else
                 auditProfile.setNewAttribute(attrName , obj.getAttribute(attrName), displayName );
         }   
         else
         {
            if (attrDef.isMultiValued())
            {
                auditProfile.setNewAttribute(attrName , obj.getAttributeMultiValue(attrName), displayName );
            }
            else
            {
                auditProfile.setNewAttribute(attrName , obj.getAttribute(attrName), displayName );
            }
         }
      } 
    }
    
    /**
 * _setProfileData - The method <code>_setProfileData</code>
 * fills in an AuditProfile data structure given:
 * 1. a name: object name 
 * 2. attribute values : old and new and
 * 3. an audit level of type: AuditLevelType
 *  
 */
public void _setProfileData( AuditProfile auditProfile, AttributeCollection obj, String attrName, AuditLevelType auditLevel) {
        String objName = auditProfile.getProfileName();
        try {
         if (auditLevel == AuditLevelType.BOTH) {
            // take both old and new to produce the profile
            auditProfile.addNewOldBothAttrs(attrName);
            // The new value is set first, so its display name is the one kept; display names are
            // recorded only once per attribute.
            setNewAttributeValue( auditProfile, obj, attrName );
            setOldAttributeValue( auditProfile, obj, attrName );
         }
         else if (auditLevel == AuditLevelType.NEW) {
            // take the new as the profile
            auditProfile.addNewOldBothAttrs(attrName);
            setNewAttributeValue( auditProfile, obj, attrName );
         }
         else if (auditLevel == AuditLevelType.NONE) {
			    // take nothing as the profile, but trace it
			    logger.debug(I18N.lookup("ImsAudit.LogData.AttributeValueAuditingDisabled", attrName, objName, m_eventName) );
         }
         else if (auditLevel == AuditLevelType.OLD) {
            // take the old as the profile
            auditProfile.addNewOldBothAttrs(attrName);
            setOldAttributeValue( auditProfile, obj, attrName );
         }
         else if (auditLevel == AuditLevelType.BOTHCHANGED && obj.hasAttributeChanged(attrName)) {
            // take both old and new as the profile if changed
            // hasAttributeChanged handles deleted object 
            setNewAttributeValue( auditProfile, obj, attrName );
            setOldAttributeValue( auditProfile, obj, attrName );
         }
         else if (auditLevel == AuditLevelType.NEWCHANGED && obj.hasAttributeChanged(attrName)) {
            // take the new as the profile, if changed
            // hasAttributeChanged handles deleted object 
            setNewAttributeValue( auditProfile, obj, attrName );
         }
         else if (auditLevel == AuditLevelType.OLDCHANGED && obj.hasAttributeChanged(attrName)) {
                // take the old as the profile if changed
                // hasAttributeChanged handles deleted object 
                setOldAttributeValue( auditProfile, obj, attrName );
         }
       } catch (AttributeNotPresentException ane)
        {
            logger.info(I18N.lookup("ImsAudit.LogData.AttributeNotFoundMsg", attrName, objName, m_eventName, ane.getMessage() ) );
        } catch (DeletedObjectException dobje)
        {
            logger.info(I18N.lookup("ImsAudit.LogData.ObjectDeletedMsg", attrName, objName, m_eventName, dobje.getMessage() ) );
        } catch (SmApiException sme)
        {
            logger.info(I18N.lookup("ImsAudit.LogData.AttributeNotFoundMsg", attrName, objName, m_eventName, sme.getMessage() ) );
        }
        
    }

    /**
     * Builds a table from attribute name to AuditLevelType for every attribute the object
     * enumerates, and never returns null. The default level comes from the first definition
     * present, in this order: object, default object, event, default event, global.
     */
    private Hashtable _getAuditAttributeTable( AttributeCollection obj ) {
        AuditLevelType 	parentLevel;
        Hashtable		retVal = new Hashtable();
        
        // choose the default audit level according to hierarchy (mo, event, global)
        if ( m_moDefinition != null ) {
            parentLevel = m_moDefinition.getAuditLevel();
        } else if ( m_defaultMoDefinition != null ) {
            parentLevel = m_defaultMoDefinition.getAuditLevel();
        } else if( m_eventDefinition != null ) {
            parentLevel = m_eventDefinition.getAuditLevel();
        } else if ( m_defaultEventDefinition != null ) {
            parentLevel = m_defaultEventDefinition.getAuditLevel();
        } else {
            // make sure to use the global level as the default
            parentLevel = m_auditDefinition.getAuditLevel();
        }

        // get the related attribute audit level, override default level with it
        Hashtable auditLevelMap = null;
        // Per-attribute overrides are read only from an object definition, preferring the event's
        // own. A failed read leaves the map null, and every attribute then takes the default
        // level.
        if ( m_moDefinition!=null ) {
            try {
				auditLevelMap = m_moDefinition.getAttributeAuditLevels();
			} catch (SmApiException e) {
	            logger.debug( "Exception: ", e);
			}
        } else if ( m_defaultMoDefinition!=null ) {
        	try {
				auditLevelMap = m_defaultMoDefinition.getAttributeAuditLevels();
			} catch (SmApiException e) {
	            logger.debug( "Exception: ", e);
			}        	
        }
        
        // determine the attributes using enumerateAttributes() in the api,
        // taking the attribute's own audit level if one is defined
        Enumeration attrIterator = obj.enumerateAttributes().elements();
        while( attrIterator.hasMoreElements() ) {
        	// if the audit attribute name exists, add to the result with specific audit level
            String attrName = (String)attrIterator.nextElement();
            AuditLevelType auditLevel = null;
            // The direct name is tried before the well-known name. For example, with a default
            // level of NEW and a map holding only "a" -> "BOTH", attribute "a" gets BOTH.
            // Attribute "b" gets BOTH if its well-known name is "a", otherwise NEW.
            if ( (auditLevelMap != null) ) { 
            	if (auditLevelMap.get(attrName) != null) {
            		// Map values are stored as strings and converted with unmarshall.
            		auditLevel = AuditLevelType.unmarshall( (String)auditLevelMap.get(attrName) ); 
            	} else {
                    String wellKnownAttrName = "";
                    if(obj instanceof ManagedObject)
                    {
                        ImsManagedObjectAttrDefinition attrDefn = ((ManagedObject)obj).getAttributeDefinition(attrName);
                        if(attrDefn!= null)
                        {
                            wellKnownAttrName = attrDefn.getWellKnownAttr();
                        }
                    }

                    if (!UtilMethods.empty(wellKnownAttrName)) {
                        if (auditLevelMap.get(wellKnownAttrName) != null)
                        {
                            auditLevel = AuditLevelType.unmarshall( (String)auditLevelMap.get(wellKnownAttrName) );
                        }
                    }
                }
            }
            
            if ( auditLevel == null ){
            	// if not exist audit attribute, choose default level defined in global/local defs
            	auditLevel = parentLevel;
            }
            // add into result collection
            retVal.put( attrName, auditLevel);
        }
        
        
        return retVal;
    }

    /**
     * True when the attribute's definition is classified "sensitive". For a logical attribute with
     * no definition, true when any physical attribute it maps to is sensitive; physical attributes
     * without a definition are ignored. Reassigning attrDef here does not change the caller's
     * variable.
     */
    private boolean isSensitive(ImsManagedObjectDefinition moDef, ImsManagedObjectAttrDefinition attrDef, ManagedObject mo, String attrName) throws SmApiException
    {
        boolean isSensitive = false;
        LogicalAttributeService las = InternalServiceAccessor.getLogicalAttributeService();

        if ( attrDef != null )
        {
            // if it was sensitive, mask it up
            if ( attrDef.hasDataClassification ( "sensitive" ) )
            {
                isSensitive = true;
            }
        } 
        else if ( (attrDef == null) && (las.isLogical(attrName)) ) 
        {
            // The lookup uses the event's environment and the object's type. A null result leaves
            // the attribute not sensitive.
            LogicalAttributeDef lad = las.getLogicalAttributeDefByLogicalAttributeName(m_eventData.getIMSEnvOID(), attrName, mo.getObjectType());
            if (lad != null)
            {
                Map physicalAttributes = lad.getPhysicalAttributes();

                // the logical attribute is treated as sensitive if any of the
                // physical attributes it maps to is sensitive
                Iterator attrIter = physicalAttributes.values().iterator();
                while (attrIter.hasNext())
                {
                    String physicalAttr = (String) attrIter.next();
                    attrDef = moDef.findAttributeDefinition(physicalAttr);
                    if (attrDef != null)
                    {
                        // Sensitive
                        if ( attrDef.hasDataClassification("sensitive") )
                            isSensitive = true;
                    }
                }
            }
        }
        return isSensitive;

    }

}
