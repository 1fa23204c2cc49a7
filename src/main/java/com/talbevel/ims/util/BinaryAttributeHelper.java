package com.talbevel.ims.util;

import com.talbevel.imapi.IMEvent;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.persistence.PersistenceProvider;
import com.talbevel.ims.persistence.PersistenceProviderFactory;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A utility class for managing binary attributes. Their contents are cached
 * in the task session so that every tab of a task sees the same contents.</br>
 * </br>
 * To use this class:</br>
 * <ul>
 * <li>Call {@link #setReadOnlyBinaryAttribute(TaskSession, String, byte[])} if
 * the contents are retrieved from the directory and are never changed by the
 * tab.</li>
 * <li>Call {@link #getBinaryAttribute(ImsEnvironment, TaskSession, ManagedObject, String)}
 * to retrieve the contents of the attribute. Changed contents cached by
 * {@link #update(TaskSession, String, byte[])} take precedence over cached
 * read contents, which take precedence over the directory.</li>
 * <li>Call {@link #update(TaskSession, String, byte[])} when the contents of a
 * widget on the tab have changed as a result of user input</li>
 * <li>Call {@link #persist(TaskSession, ManagedObject)} when persisting the
 * subject</li>
 * </ul>
 * <br/>
 * This class keeps its state in attributes of the task session named
 * {@link #BINARY_ATTRIBUTE_MAP} and {@link #DIRTY_BINARY_ATTRIBUTE_MAP}.
 * Other code should not use these attribute names.
 *
 */
public class BinaryAttributeHelper {

   /**
    * Debug output for every method in this helper goes to this named logger.
    */
   private static final Logger logger = Logger.getLogger("ims.tmt.BinaryAttributeHelper");

   /**
    * Static, so one name-to-value table is shared by every caller for the life of the class. It is
    * filled only through addbinaryAttributeNametoMap.
    */
   public static Map binaryAttributeNameMap = new HashMap();

   /**
    * Task session attribute holding the binary attribute contents read so far.
    */
   public static final String BINARY_ATTRIBUTE_MAP = "BinaryAttributeMap";

    /**
    * Task session attribute holding changed binary attribute contents. A null
    * value marks an attribute to be cleared.
    */
   public static final String DIRTY_BINARY_ATTRIBUTE_MAP = "DirtyBinaryAttributeMap";

   /**
    * Returns the contents of the binary attribute for the specified attribute
    * name and managed object subject.
    * @param env the environment containing the managed object. The environment
    * is used to acquire the directory for retrieving the attribute contents.
    * @param ts the task session that has blind storage of attributes.
    * @param subject the subject
    * @param attributeName the name of the attribute.
    * @return the contents of the attribute. <b>null</b> is returned if the
    * attribute has no contents.
    */
   public static byte[] getBinaryAttribute( ImsEnvironment env , TaskSession ts , ManagedObject subject , String attributeName ) throws Exception
   {
      Map map = null;
      byte[] content = null;
      boolean foundInCache = false;

      // For an approval task this is the workflow event's session, so reads and writes here meet
      // the cache that update and persist use.
      TaskSession taskSession = getCorrectTaskSession(ts);
      try {
         map  = (Map) taskSession.getAttributeValue( DIRTY_BINARY_ATTRIBUTE_MAP );
         // containsKey rather than a null check: a null value is a "clear" marker. A cleared
         // attribute therefore returns null without consulting the read cache or the directory.
         if (map != null && map.containsKey(attributeName)) {
            content = (byte[]) map.get( attributeName );
            foundInCache = true;
         }
      } catch ( AttributeNotPresentException anpe ) {
      }

      // The read cache is consulted only when the dirty map has no entry for the name.
      if (!foundInCache && content == null) {
         try {
            map  = (Map) taskSession.getAttributeValue( BINARY_ATTRIBUTE_MAP );
            if (map != null && map.containsKey(attributeName)) {
               content = (byte[]) map.get( attributeName );
               foundInCache = true;
            }
         } catch ( AttributeNotPresentException anpe ) {
         }
      }
      // not cached: read it from the directory
      if( (!foundInCache) && (subject != null) && (subject.persisted())) {
         // A null or never-persisted subject has no directory entry, so in that case the result
         // stays null.
         ImsDirectory dir = env.getImsDirectory();
         try {
            // An absent attribute leaves content null rather than failing the call; other
            // directory errors propagate to the caller.
            content = dir.getBinaryAttribute( subject.getUniqueName() , attributeName);
         }
         catch ( AttributeNotPresentException e ) {
         }
      }

      // Whatever was found is stored in the read cache, even content taken from the dirty map, so
      // later reads skip the directory. A null result is not stored, so the next call asks the
      // directory again.
      if ( content != null ) {
         try {
            map  = (Map) taskSession.getAttributeValue( BINARY_ATTRIBUTE_MAP );
         } catch ( AttributeNotPresentException anpe ) {
         }

         // Checked again under the session lock so two tabs racing here share one map instead of
         // one replacing the other's.
         if ( map == null ) {
            synchronized (taskSession) {
               try {
                  map = (Map) taskSession.getAttributeValue( BINARY_ATTRIBUTE_MAP );
               } catch ( AttributeNotPresentException anpe ) {
               }
               if ( map == null ) {
                  map = new HashMap();
                  taskSession.setAttribute( BINARY_ATTRIBUTE_MAP , map );
               }
            }
         }
         // The put is done under the same lock that guards the map's creation.
         synchronized (taskSession) {
            map.put( attributeName , content );
         }
      }

      if( logger.isDebugEnabled() ) {
         String message = subject == null ? "" : " of " + subject.getUniqueName();
         if( content != null ) {
            logger.debug( "returning " + content.length + " bytes for " + attributeName + message);
         } else {
            logger.debug( "returning no content for " + attributeName + message);
         }
      }

      return content;
   }

   /**
    * Returns the contents of a binary attribute cached in the task session.
    * No subject is given, so the directory is not consulted.
    * @param env the environment
    * @param ts the task session that has blind storage of attributes.
    * @param attributeName the name of the attribute.
    * @return the contents of the attribute. <b>null</b> is returned if the
    * attribute has no contents.
    * @exception Exception
    */
   public static byte[] getBinaryAttribute( ImsEnvironment env , TaskSession ts , String attributeName ) throws Exception
   {
      // With no subject the directory branch never runs, so only cached contents can be returned.
      return getBinaryAttribute( env , ts , null , attributeName );
   }

   /**
    * Sets the contents of the binary attribute to the specified data. This
    * method is used when acquiring data from the directory into the task
    * session
    * @param ts the task session that has blind storage of attributes. For an
    * approval task the task session of the workflow event is used.
    * @param attributeName the name of the attribute.
    * @param content the content of the attribute
    */
   public static void setReadOnlyBinaryAttribute( TaskSession ts , String attributeName , byte[] content)
   {
      Map map = null;

      // Same redirection as the getter, so an approval task reads this content from the workflow
      // event's session.
      TaskSession taskSession = getCorrectTaskSession(ts);
      try {
         map = (Map) taskSession.getAttributeValue( BINARY_ATTRIBUTE_MAP );
      } catch ( AttributeNotPresentException anpe ) {
         // noop
      } catch ( Exception e ) {
         logger.error(e.getClass().getName(), e);
      }

      // A new map is also created when the lookup failed with an error other than absence.
      if ( map == null ) {
         map = new HashMap();
         taskSession.setAttribute( BINARY_ATTRIBUTE_MAP , map );
      }

      if( logger.isDebugEnabled() ) {
         logger.debug( "updating " + content.length + " bytes to " + attributeName + " of "
               + taskSession.getSubject().getUniqueName() );
      }
      // Replaces any earlier read content for the name. The dirty map is untouched and still takes
      // precedence in getBinaryAttribute.
      map.put( attributeName , content );
   }

    /**
    * Updates the contents of the binary attribute to the specified data. This
    * method is used when editting binary attributes in the task session
    * @param ts the task session that has blind storage of attributes.
    * @param attributeName the name of the attribute.
    * @param content the content of the attribute
    */
   public static void update(TaskSession ts, String attributeName, byte[] content) {

      Map map = null;

      // Taken from the given session's task before redirecting to the workflow event's session.
      boolean isApproval = ts.getTask().getActionType().isApproval();
      TaskSession taskSession = getCorrectTaskSession(ts);

      try {
         map = ( Map ) taskSession.getAttributeValue( DIRTY_BINARY_ATTRIBUTE_MAP );
      } catch ( AttributeNotPresentException anpe ) {
      } catch ( Exception e ) {
         logger.error(e.getClass().getName(), e);
      }

      if ( map == null ) {
         map = new HashMap();
         taskSession.setAttribute( DIRTY_BINARY_ATTRIBUTE_MAP , map );
      }

      // A null content records that the attribute should be cleared when persisted.
      map.put(attributeName, content);

      // For approvals the task event is saved right away so the change is kept with the event. A
      // save failure is only logged; the cached change remains.
      if (isApproval) {
         try {
            PersistenceProvider pp = PersistenceProviderFactory.getPersistenceProvider(ts.getIMSEnvironment());
            IMSEvent taskEvent = taskSession.getTaskEvent();
            taskSession.setDirty(true);
            pp.saveObject(taskEvent, taskEvent.getState(), taskEvent.getEventId());
         } catch (Exception e) {
            logger.error(e.getClass().getName(), e);
         }
      }
   }

   /**
    * This method should be called when an managed object subject is created or
    * modified and the modifications need to be persisted to the directory.
    * @param ts  the task session that has blind storage of attributes.
    * @param subject
    */
   public static void persist( TaskSession ts , ManagedObject subject ) throws Exception
   {
      TaskSession taskSession = getCorrectTaskSession(ts);
      Map map;
      try {
         map = (Map) taskSession.getAttributeValue( DIRTY_BINARY_ATTRIBUTE_MAP );
      } catch ( AttributeNotPresentException anpe ) {
         // No dirty map means no changes were made, so nothing is written.
         return;
      }

      if ( map == null )
         return;

      // Entries are written in map order and are not removed afterwards, so the dirty map still
      // exists after this returns.
      Iterator iterator = map.entrySet().iterator();
      while ( iterator.hasNext() ) {
         Map.Entry entry = (Map.Entry) iterator.next();
         String attributeName = (String) entry.getKey();
         Object value = entry.getValue();
         byte[] content = value != null ? (byte[]) entry.getValue() : null;

         if( logger.isDebugEnabled() ) {
            if( value == null ) {
               logger.debug( "clearing binary attribute contents on " + attributeName + " of "
                     + subject.getUniqueName() );
            } else {
               logger.debug( "persisting " + content.length + " bytes to " + attributeName + " of "
                     + subject.getUniqueName() );
            }
         }
         // A null content is passed through to clear the attribute. A failing write throws out of
         // the loop, leaving later entries unwritten.
         InternalServiceAccessor.getImsEnvironment( taskSession.getIMSEnvironment() )
               .getImsDirectory().setBinaryAttribute( subject.getUniqueName() , attributeName ,
               content );
      }
   }

   /**
    * Tells whether changed binary attributes are held in the task session that
    * may not have been persisted to the directory yet.
    * @param ts  the task session that has blind storage of attributes.
    * @param subject
    */
   public static boolean hasNewBinaryAttributeInSession( TaskSession ts , ManagedObject subject ) throws Exception
   {
      TaskSession taskSession = getCorrectTaskSession(ts);
      try {
         Map map = (Map) taskSession.getAttributeValue( DIRTY_BINARY_ATTRIBUTE_MAP );
         // An existing dirty map counts even when it is empty or holds only clear markers.
         return (map != null);
      } catch ( AttributeNotPresentException anpe ) {
         return false;
      }
   }


   /**
    * A utility method to check in the directory if an attibute has content.
    *
    * @param subject subject
    * @param env the environment whose directory is queried
    * @param attributeName attribute name
    * @return <b>true</b> if the specified binary attribute has content; <b>false</b> is returned
    * otherwise.
    * @exception IOException
    */
   public static boolean hasBinaryAttributeContentInDirectory( ManagedObject subject , ImsEnvironment env , String attributeName )
         throws IOException
   {
      // An unsaved subject cannot have directory content, so the directory is not queried.
      if( ( subject == null ) || ( !subject.persisted() ) )
         return false;

      byte[] content = null;
      try {
         ImsDirectory dir = env.getImsDirectory();
         content = dir.getBinaryAttribute( subject.getUniqueName() , attributeName );
      } catch ( AttributeNotPresentException anpe ) {
         // Absence and API errors are logged and reported as no content.
         logger.error(anpe.getClass().getName(), anpe);
      } catch ( SmApiException apie ) {
         logger.error(apie.getClass().getName(), apie);
      }
      return content != null;
   }

   /**
    * Will return true if changed content of an attribute is held in the cache
    * and is still dirty. An attribute marked to be cleared is not reported.
    * @param ts the task session to query
    * @param attributeName attribute name
    * @return <b>true</b> if the attribute has dirty content in the cache, <b>false</b> otherwise
    * @exception IOException
    */
   public static boolean hasAttributeInCache( TaskSession ts , String attributeName ) throws IOException
   {
      Map map = null;
      byte[] content = null;
      boolean inCache = false;

      TaskSession taskSession = getCorrectTaskSession(ts);
      try {
         map = (Map) taskSession.getAttributeValue( DIRTY_BINARY_ATTRIBUTE_MAP );
         if (map != null) {
            content = (byte[]) map.get( attributeName );
            // Clear markers hold null and are not counted here; hasClearedAttributeInCache reports
            // them.
            if ( content != null ) {
               inCache = true;
            }
         }
      } catch ( AttributeNotPresentException anpe ) {
      } catch ( Exception e ) {
         logger.error(e.getClass().getName(), e);
      }
      return inCache;
   }

   /**
    * Will return true if an attribute was marked to be cleared in the cache.  This is indicated by the key being
    * in the cache and holding a null value.  See also {@link #hasAttributeInCache}
    * @param ts the task session to query
    * @param attributeName attribute name
    * @return <b>true</b> if the attribute is marked for clearing, <b>false</b> otherwise
    * @exception IOException
    */
   public static boolean hasClearedAttributeInCache( TaskSession ts , String attributeName ) throws IOException
   {
      Map map = null;
      byte[] content = null;
      boolean clearedAttributeInCache = false;
      TaskSession taskSession = getCorrectTaskSession(ts);
      try {
         map = (Map) taskSession.getAttributeValue( DIRTY_BINARY_ATTRIBUTE_MAP );
         if (map != null) {
            content = (byte[]) map.get( attributeName );
            // containsKey separates a clear marker, which is a present key with a null value, from
            // a name that was never updated.
            if (map.containsKey(attributeName) && content == null) {
               clearedAttributeInCache = true;
            }
         }
      } catch ( AttributeNotPresentException anpe ) {
      // noop
      } catch ( Exception e ) {
         logger.error(e.getClass().getName(), e);
      }
      return clearedAttributeInCache;

   }

   // For approval tasks the attributes live in the task session of the workflow event
   private static TaskSession getCorrectTaskSession(TaskSession taskSession) {

      ActionType actionType = taskSession.getTask().getActionType();

      if (actionType.isApproval()) {
         IMEvent wfEvent = taskSession.getWFEvent();
         // Without a workflow event of the expected type the given session is used, even for an
         // approval.
         if (wfEvent != null && wfEvent instanceof IMSEvent) {
            return ((IMSEvent)wfEvent).getTaskSession();
         }
      }

      return taskSession;
   }

   public static String getbinaryAttributeName(String name){
      // Returns null for a name that was never registered.
      return (String) binaryAttributeNameMap.get(name);
   }

   public static void addbinaryAttributeNametoMap(String name , String value){
      binaryAttributeNameMap.put(name, value);
   }
}
