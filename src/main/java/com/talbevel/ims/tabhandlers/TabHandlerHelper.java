/*
 * Static helpers shared by the tab handlers. At class load, a substitution resource bundle fills
 * two maps that convert special characters to substitute strings and back. Tab and screen handlers
 * are built by reflection from class names in tab and screen metadata, and the createScreenHandler
 * overloads chain from property name to tag to Screen. Other helpers copy managed objects into an
 * AssignmentCollection, parse dot-separated rule-map keys into RawData or ExtRawData, and copy
 * workflow properties from property dictionaries onto an IMSEvent. The organization helpers
 * resolve the parent organization for a create task and record any failure as an error object on
 * the TaskSession.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.impl.ScreenHandlerContextImpl;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.exception.InvalidActionException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.WorkflowApprovalPolicyHelper;
import com.talbevel.ims.util.WorkflowTemplateHelper;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.ScreenDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.provider.ScreenProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helper methods are all static for now. they might change.
 */
public class TabHandlerHelper {
    /**
     * Maps a special character to its substitute string. The static block fills it from bundle
     * keys of the form "char2string.<substitute>", whose value is the special character.
     */
    private static Map<String,String> _specialCharToString = new HashMap<>();
    /**
     * Maps a substitute string back to its special character. It is filled from bundle keys of the
     * form "string2char.<substitute>", whose value is the special character.
     */
    private static Map<String,String> _stringToSpecialChar = new HashMap<>();
    
    // The special character substitutions are read from a properties file

    private static final String TEWS6_SUBS_BUNDLE = "tews6_subs";
    /**
     * Qualifier, taken as the first dot-separated token of a bundle key, that routes the entry
     * into _specialCharToString.
     */
    private static final String C2S = "char2string";
    /**
     * Qualifier that routes a bundle entry into _stringToSpecialChar.
     */
    private static final String S2C = "string2char";
    /**
     * A bundle value equal to this word is stored as a single space character instead of the word
     * itself.
     */
    private static final String WHITESPACE = "WHITESPACE";
    /**
     * Loaded once during class initialization; if ResourceBundle cannot find the bundle it throws
     * MissingResourceException, and the class fails to initialize.
     */
    private static final ResourceBundle tewsSubsBundle = ResourceBundle.getBundle (TEWS6_SUBS_BUNDLE);
    /**
     * Logging category used for all the debug output of the raw-data parsing methods below.
     */
    private static final String RAWDATA_CATEGORY ="tmt.rawdata";

    static {
        // Every key in the bundle is visited once. Because this block runs during class
        // initialization, both maps are filled before any static method of this class can use
        // them.
        Enumeration<String> e = tewsSubsBundle.getKeys ();
        while (e.hasMoreElements ()) {
            String fullKey = e.nextElement ();
            String val = tewsSubsBundle.getString (fullKey);
            if (val.equals (WHITESPACE)) {
                val = " ";
            }
            // Each key needs at least two dot-separated tokens, and tokens after the second are
            // ignored. For example, key "char2string.amp" with value "&" stores "&"→"amp" in
            // _specialCharToString. Keys with any other qualifier are skipped.
            StringTokenizer st = new StringTokenizer (fullKey, ".", false);
            String keyQual = st.nextToken ();
            String key = st.nextToken ();
            if (keyQual.equals (C2S)) {
                // The direction is reversed here: the map key is the bundle value and the map
                // value is the key's second token.
                _specialCharToString.put (val, key); //val is the special character, key is the substitute string.
            } else if (keyQual.equals (S2C)) {
                // Here the key's second token (the substitute) is the map key and the bundle value
                // is the special character.
                _stringToSpecialChar.put (key, val);
            }
        }
    }
    /**
     * Replaces special chars of attrName with sub strings
     * @param attrName
     * @throws Exception
     */
    public static String replaceSpecialChar(String attrName, String sSpecialChar)
        throws Exception {
        // Only the one special character passed in is replaced. replaceSpecialChars below applies
        // every mapping.
        String retString = attrName;

        // sSpecialChar must be a key that was loaded from the bundle; otherwise sSub is null and
        // replaceAll throws.
        String sSub = _specialCharToString.get (sSpecialChar);
        // String.replaceAll reads the first argument as a regular expression and the second as a
        // replacement pattern, so characters that have meaning in either syntax are interpreted
        // rather than matched literally.
        retString = retString.replaceAll (sSpecialChar, sSub);
        return retString;
    }
    /**
    Returns the action from the param name.
    */
    public static String getAction(String paramName, String tagName) throws InvalidActionException {
        // first find the first '.'
        int index = paramName.indexOf(".");
        // Takes everything after the first '.', so "roles.additions" yields "additions". With no
        // dot, indexOf returns -1 and the whole name is used. With more dots, "a.b.additions"
        // yields "b.additions" and is rejected.
        String action = paramName.substring(index + 1);
        // Only the two exact, case-sensitive values "additions" and "deletions" are accepted;
        // anything else throws InvalidActionException carrying the tag and parameter name.
        if (action.equals("additions") || action.equals("deletions")) {
            return  (action);
        } else {
            throw new InvalidActionException (tagName, paramName);
        }
       }
    /**
    * @param filterData
    * @return true if the filterdata contains Subject key, false otherwise
    */
    public static boolean containsSubjectKey(Map<String,String> filterData) {
        // Returns on the first key that starts with "Subject" (case-sensitive prefix match). An
        // empty map returns false.
        Set<String> keys = filterData.keySet();
        Iterator<String>  iter = keys.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            if (key.startsWith("Subject")) {
                return true;
            }
        }
        return false;
    }
    /**
    * @param filterData
    * @return true if the filterdata contains Filter key, false otherwise
    */
    public static boolean containsFilter(HashMap filterData) {
        // Same scan as containsSubjectKey but for the "Filter" prefix. Keys are cast to String, so
        // a non-String key throws ClassCastException.
        Set keys = filterData.keySet();
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (key.startsWith("Filter")) {
                return true;
            }
        }
        return false;
    }
    /**
     *
     * @param tab
     * @throws Exception
     */
    public static TabHandler createTabHandler(Tab tab) throws Exception {

        // The implementation class name comes from the tab's metadata definition, not from code.
        String tabHandlerClassName = tab.getTabDefinition().getTabClassname();
        // The class is loaded and initialized through the console class loader. newInstance needs
        // an accessible no-argument constructor, and the cast fails if the class does not
        // implement TabHandler.
        Class classDefinition = Class.forName(tabHandlerClassName, true, InternalServiceAccessor.getConsoleClassLoader());
        return (TabHandler)classDefinition.newInstance();
    }


    /**
     * Read the screen tag from the PropertyDict and create the screen
     *
     * @throws Exception
     */
    public static ScreenHandler createScreenHandler(String configPropertyName, PropertyDict configProperties,
            TaskSession taskSession) throws Exception {
        // Returns null in two cases: the property is absent, or the handler cannot be built.
        // Callers must check for null.
        ScreenHandler screenhandler = null;
        try {
            // First read the screen tag from the PropertyDict
            String screenName = configProperties.getString(configPropertyName);
            // The inner try catches every creation failure, logs it as an error and swallows it.
            // Because of this, the outer AttributeNotPresentException catch can only come from the
            // property lookup and is logged at debug level.
            try {
                screenhandler = createScreenHandler(screenName, taskSession);
            } catch (Exception ex) {
               TheContainer.logErrorMessage("Unable to create screen handler for property \"" + configPropertyName + "\" and screen tag \"" + screenName + "\"");

            }
        } catch (AttributeNotPresentException ex) {
           TheContainer.logDebugMessage("No configuration property \"" + configPropertyName + "\" + was present to create screen");
        }
        return screenhandler;
    }

    /**
     *
     * @throws Exception
     */
    public static ScreenHandler createScreenHandler(String screenName, TaskSession taskSession) throws Exception {
        ScreenHandler screenhandler = null;

        // A null or empty tag returns null without contacting the ScreenProvider.
        if(screenName != null && screenName.length()>0)
        {
            // Get the ScreenProvider
            ScreenProvider sp = InternalServiceAccessor.getScreenProvider(taskSession.getIMSEnvironment());
            // Get the screen object
            Screen screen = sp.getScreenByTag(screenName);

            // Delegates to the Screen overload, which builds the handler and then initializes it
            // with the session.
            screenhandler = createScreenHandler(screen, taskSession);
        }
        return screenhandler;
    }

    public static ScreenHandler createScreenHandler(Screen screen, TaskSession taskSession) throws Exception {
        // Initialization must follow construction. The context pairs this task session with the
        // screen, which the bare Screen overload does not do.
        ScreenHandler screenhandler = createScreenHandler(screen);
        screenhandler.initialize(new ScreenHandlerContextImpl(taskSession, screen));
        return screenhandler;
    }

   /**
    *
    * @throws Exception
    */
   public static ScreenHandler createScreenHandler(Screen screen) throws Exception {
       ScreenDefinition screenDef = screen.getScreenDefinition();
       String className = screenDef.getScreenClassname();
       // Unlike createTabHandler, the screen class is loaded through the current thread's context
       // class loader. The instance is returned uninitialized.
       Class classDefinition = Class.forName(className, true, Thread.currentThread().getContextClassLoader() );
       ScreenHandler handler = (ScreenHandler)classDefinition.newInstance();
       TheContainer.logDebugMessage("Creating Screen " +  screen.getTag() +   " " + classDefinition.getName());
       return handler;
   }

    public static boolean toBoolean(String value) {
        // Only "1" or "true" in any letter case give true; every other string gives false. value
        // must not be null.
        return (value.equals("1") || value.equalsIgnoreCase("true"));
    }

    /**
     * Iterates over an ArrayList copy of the vector and records each object as an initial member.
     */
    public static void processMembership(Vector<? extends ManagedObject> objects, AssignmentCollection assignments) {
        List<ManagedObject> objectSet = new ArrayList<>(objects);
        for(ManagedObject mObj : objectSet)
        {
            assignments.addInitialMembership(mObj);
        }
    }

    /**
     * Records each object as an initial admin, in vector order.
     */
    public static void processAdmins(Vector<? extends ManagedObject> adds, AssignmentCollection assignments) {
        for(ManagedObject mObj : adds)
        {
            assignments.addInitialAdmin(mObj);
        }
    }

    /**
     * Removes each object's membership from the collection.
     */
    public static void processRemoveMembership(Vector<? extends ManagedObject> removes, AssignmentCollection assignments) {
        for(ManagedObject mObj : removes)
        {
            assignments.removeMembership(mObj);
        }
    }

    /**
     * Removes each object's admin assignment from the collection.
     */
    public static void processRemoveAdmins(Vector<? extends ManagedObject> removes, AssignmentCollection assignments) {
        for(ManagedObject mObj : removes)
        {
            assignments.removeAdmin(mObj);
        }
    }

    /**
     * For each object in turn: record initial membership, mark it as a current member and, only
     * when canBeMember is true, mark it as eligible for membership.
     */
    public static void processMembershipAndUpdateCurrentValues(Vector<? extends ManagedObject> objects, AssignmentCollection assignments, boolean canBeMember) {
        for(ManagedObject mObj : objects)
        {
            assignments.addInitialMembership(mObj);
            assignments.setCurrentMember(mObj);
            if(canBeMember)
            {
                assignments.updateCanBeMember(mObj);
            }
        }
    }

    /**
     * Admin counterpart of processMembershipAndUpdateCurrentValues. It iterates a copy and records
     * initial admin, then current admin, then eligibility when canBeAdmin is true.
     */
    public static void processAdminsAndUpdateCurrentValues(Vector<? extends ManagedObject> objects, AssignmentCollection assignments, boolean canBeAdmin) {
        List<? extends ManagedObject> objectSet = new ArrayList<>(objects);
        for(ManagedObject mObj : objectSet)
        {
            assignments.addInitialAdmin(mObj);
            assignments.setCurrentAdmin(mObj);
            if(canBeAdmin)
            {
                assignments.updateCanBeAdmin(mObj);
            }
        }
    }

    /**
     * Marks each object as a current member without recording any initial membership.
     */
    public static void updateCurrentMembers(Vector<? extends ManagedObject> objects, AssignmentCollection assignments) {
        List<? extends ManagedObject> objectSet = new ArrayList<>(objects);
        for(ManagedObject mObj : objectSet)
        {
           assignments.setCurrentMember(mObj);
        }
    }
    
    /**
     * Marks each object as eligible for membership only.
     */
    public static void updateCanBeMember(Vector<? extends ManagedObject> objects, AssignmentCollection assignments) {
        List<? extends ManagedObject> objectSet = new ArrayList<>(objects);
        for(ManagedObject mObj : objectSet)
        {
           assignments.updateCanBeMember(mObj);
        }
    }
    
    /**
     * Marks each object as a current admin only.
     */
    public static void updateCurrentAdmins(Vector<? extends ManagedObject> objects, AssignmentCollection assignments) {
        List<? extends ManagedObject> objectSet = new ArrayList<>(objects);
        for(ManagedObject mObj : objectSet)
        {
           assignments.setCurrentAdmin(mObj);
        }
    }
    
    /**
     * Marks each object as eligible to be an admin only.
     */
    public static void updateCanBeAdmin(Vector<? extends ManagedObject> objects, AssignmentCollection assignments) {
        List<? extends ManagedObject> objectSet = new ArrayList<>(objects);
        for(ManagedObject mObj : objectSet)
        {
           assignments.updateCanBeAdmin(mObj);
        }
    }

    /**
     * Builds a RawDataCollection from the rule map.
     * @param ht
     */
    public static RawDataCollection buildRawDataCollection(Map<String, String> ht) {
       // Produces one RawData per map entry: the key is parsed by parseKey and the entry's value
       // is attached. Element order follows the map's iteration order, and an empty map gives an
       // empty collection.
       RawDataCollection collection = new RawDataCollection();

       Set<Map.Entry<String, String>> set = ht.entrySet();
       Iterator<Map.Entry<String, String>> iter = set.iterator();
       while(iter.hasNext()) {
           Map.Entry<String, String> entry = iter.next();
           String key = entry.getKey();
           TheContainer.logDebugMessage("BuildRawDataCollection key " + key, RAWDATA_CATEGORY);
           String value = entry.getValue();
           // Logs the value through a second map lookup, which returns the same value as the
           // entry.
           TheContainer.logDebugMessage("BuildRawDataCollection value " + ht.get(key), RAWDATA_CATEGORY);
           RawData data = parseKey(key);
           data.setValue(value);
           collection.add(data);
       }

        return collection;
   }

    /**
     * Builds a RawDataCollection from the rule map, grouping filter keys into ExtRawData.
    * @param ht
    */
   public static RawDataCollection buildRawDataCollectionFilter(HashMap ht) {
      // Keys containing "Filter" anywhere are grouped into one ExtRawData per paramName.modKey
      // pair. All other keys become plain RawData, as in buildRawDataCollection.
      RawDataCollection collection = new RawDataCollection();
      ExtRawData extData;
      // Keyed by "paramName.modKey" so that several filter keys with the same first two tokens
      // merge into one ExtRawData.
      HashMap collectionFilter = new HashMap();//used to hold extrawData collection corresponding to filter
      Set set = ht.keySet();
      Iterator iter = set.iterator();
      while(iter.hasNext()) {
          String key = (String) iter.next();
          TheContainer.logDebugMessage("BuildRawDataCollection key " + key, RAWDATA_CATEGORY);
          String value = (String) ht.get(key);
          TheContainer.logDebugMessage("BuildRawDataCollection value " + ht.get(key), RAWDATA_CATEGORY);
          if (key.indexOf("Filter") >= 0) {

              // parseKeyFilter registers the ExtRawData in collectionFilter itself. setValue is
              // applied to the shared object, so the value of the last filter key processed for a
              // group is the one that remains.
              extData = parseKeyFilter(key, value, collectionFilter);
              extData.setValue(value);

          } else if (key.indexOf("Filter") ==-1) {
              RawData data = parseKey(key);
              data.setValue(value);
              collection.add(data);
          }
      }
      // Grouped ExtRawData objects are appended after all plain entries. For example,
      // "rule.add0.Filter1.attr" and "rule.add0.Filter2.attr" produce a single ExtRawData holding
      // "Filter.1.attr" and "Filter.2.attr".
      set = collectionFilter.keySet();
      iter = set.iterator();
      while(iter.hasNext()) {
          String key = (String) iter.next();
          collection.add((ExtRawData) collectionFilter.get(key));
      }
       return collection;
  }
    /**
     * Builds a Vector of RawData from the rule map.
     */
    public static Vector buildRawDataVector(HashMap ht){
        // Same parsing as buildRawDataCollection, but the RawData items go into a Vector presized
        // to the map's entry count.
        Vector v = new Vector(ht.size());
        Set set = ht.keySet();
        Iterator iter = set.iterator();
       while(iter.hasNext()) {
           String key = (String) iter.next();
           TheContainer.logDebugMessage("BuildRawDataVector key " + key, RAWDATA_CATEGORY);
           String value = (String) ht.get(key);
           TheContainer.logDebugMessage("BuildRawDataVector value " + ht.get(key), RAWDATA_CATEGORY);
           RawData data = parseKey(key);
           data.setValue(value);
           v.add(data);
       }

       return v;
    }
    /**
     * This is called for every key in the rulemap.
     * Sets RawData fields based on RuleKey pieces.
     * @param key
     * @return RawData
     */
    private static RawData parseKey(String key) {
       // Expected key shape: paramName.modKey.action, then either attribute or
       // secondModKey.attribute. StringTokenizer skips empty tokens, so "a..b" counts as two
       // tokens. Missing trailing tokens leave the matching fields unset, and tokens after the
       // fifth are ignored.
       String modKey ;
       RawData data = new RawData();

       StringTokenizer tokenizeString = new StringTokenizer(key, ".", false);
       if (tokenizeString.hasMoreElements()) {
           String paramName = (String) tokenizeString.nextElement();
           TheContainer.logDebugMessage("PARAM NAME " + paramName, RAWDATA_CATEGORY);
           data.setParamName(paramName);
       }
       // The second token is the modKey; its numeric suffix becomes the index, so "add2" gives
       // index 2.
       if (tokenizeString.hasMoreElements()) {//Next comes parsed Modkey
           modKey = (String) tokenizeString.nextElement();
           data.setModKey(modKey);
           TheContainer.logDebugMessage("MODKEY " + modKey, RAWDATA_CATEGORY);
           //Also keep the index.
           int index = getIndex(modKey);
           data.setIndex(index);
           TheContainer.logDebugMessage("INDEX " + index, RAWDATA_CATEGORY);
       }
       if (tokenizeString.hasMoreElements()) {
           String action = (String) tokenizeString.nextElement();
           TheContainer.logDebugMessage("Action is " + action, RAWDATA_CATEGORY);
           data.setAction(action);
       }
       // The fourth token is ambiguous. For example, "roles.add2.additions.name" sets attribute
       // "name", while "roles.add2.additions.add1.name" sets second modKey "add1", second index 1
       // and attribute "name".
       if (tokenizeString.hasMoreElements()){
           String attribute = (String) tokenizeString.nextElement();
           if (isAttribute(attribute)) {
               TheContainer.logDebugMessage("Attribute is " + attribute, RAWDATA_CATEGORY);
               data.setAttribute(attribute);
           } else {
               //get 2nd index number
               data.setSecondModKey(attribute);
               TheContainer.logDebugMessage("Second MODKEY " + attribute, RAWDATA_CATEGORY);
               int index = getIndex(attribute);
               data.setSecondIndex(index);
               TheContainer.logDebugMessage("Second index " + index, RAWDATA_CATEGORY);
           }
       }
       // A fifth token is reached only in the second-modKey layout and is always stored as the
       // attribute.
       if (tokenizeString.hasMoreElements()) { //attribute phase
           String attribute = (String) tokenizeString.nextElement();
           TheContainer.logDebugMessage("Attribute is " + attribute, RAWDATA_CATEGORY);
           data.setAttribute(attribute);
       }
       TheContainer.logDebugMessage("ParseKey set RawData: "+data.toString(),RAWDATA_CATEGORY);
       return data;
   }
    /**
     * This is called for every key containing filter in the rulemap.
     * @param key
     * @param val
     * @param collectionFilter will be populated with extRawData
     * @return ExtRawData
     */
    private static ExtRawData parseKeyFilter(String key, String val, HashMap collectionFilter) {
        // Parses one filter key of the shape paramName.modKey.FilterN.field, for example
        // "rule.add0.Filter1.attr". It returns the ExtRawData for "rule.add0", creating and
        // registering it on first sight.
        String paramName=null, modKey;
        RawData data = new RawData();
        ExtRawData extData = null;
        // Accumulates the entry name stored in the ExtRawData, for example "Filter.1.attr".
        String keyf = "";
        //used in creating extRawData
        StringTokenizer tokenizeString = new StringTokenizer(key, ".", false);
        if (tokenizeString.hasMoreElements()) {
            paramName = (String) tokenizeString.nextElement();
            TheContainer.logDebugMessage("PARAM NAME " + paramName, RAWDATA_CATEGORY);
        }
        if (tokenizeString.hasMoreElements()) {//Next comes parsed Modkey
            modKey = (String) tokenizeString.nextElement();
            //check if the paramName and the modkey combination exists in collectionFilter
            String cFilterKey = paramName+"."+modKey;
            //if so get the ExtRawData corresponding to this
            if (collectionFilter.containsKey(cFilterKey)) {
                // A later key in the same group reuses the existing ExtRawData. Its index and
                // modKey were set when it was first created.
                extData = (ExtRawData) collectionFilter.get(cFilterKey);
            } else {//create new ExtRawData
                extData = new ExtRawData();
                extData.setParamName(paramName);
                extData.setModKey(modKey);
                TheContainer.logDebugMessage("MODKEY " + modKey, RAWDATA_CATEGORY);
                //Also keep the index.
                int index = getIndex(modKey);
                extData.setIndex(index);
                TheContainer.logDebugMessage("INDEX " + index, RAWDATA_CATEGORY);
                // put new extRawData corr. to cFilterKey in collectionFilter
                collectionFilter.put(cFilterKey,extData);
            }
        }
        // The third token is used only when it starts with "Filter". Otherwise nothing is added,
        // although the group may already have been registered above.
        if (tokenizeString.hasMoreElements()) {//get Filter Action
            String action = (String) tokenizeString.nextElement();
            if (action.startsWith("Filter")){
                TheContainer.logDebugMessage("Action is " + action, RAWDATA_CATEGORY);
                // Each filter key overwrites the group's action, so the last filter token
                // processed remains.
                extData.setAction(action);
                data.setParamName("Filter");
                //get the index for the filter. Like modKey below for Filter array
                data.setModKey(action.substring("Filter".length()));
                // The text after "Filter" becomes the filter number, so "Filter1" contributes
                // "Filter.1.".
                keyf += "Filter."+action.substring("Filter".length())+".";
                //get filter attribute
                if (tokenizeString.hasMoreElements()) {
                    String actionF = (String) tokenizeString.nextElement();
                    data.setAction(actionF);
                    keyf += actionF;
                }
                //set filter properties
                extData.add(keyf, val);
            }
        }

        // Returns null when the key has fewer than two tokens, because no ExtRawData is looked up
        // or created in that case.
        return extData;
    }
    /**
     * Third token is not a modkey.tells if it's attribute or not.
     * @param attribute
     * @return boolean
     */
    private static boolean isAttribute(String attribute) {
         //check if begins with add, remove modify, currentvalue.
        if (attribute.startsWith("add")
                   || attribute.startsWith("remove")
                   || attribute.startsWith("modify")
                   || attribute.startsWith("currentvalue"))
           {
               // Tokens starting with add, remove, modify or currentvalue count as a second
               // modKey. This list is shorter than the prefix list in getIndex, so a token such as
               // "roleactions1" in this position is treated as an attribute.
               TheContainer.logDebugMessage("isAttribute(" + attribute + ") not an attribute but second modkey", RAWDATA_CATEGORY);
               return false;
           } else {
               //check to see if non-numeric.
               try {
                   // A plain integer such as "3", including one with a leading sign, is also
                   // treated as a second modKey; any token that fails to parse is an attribute.
                   Integer.parseInt(attribute);
                   TheContainer.logDebugMessage("isAttribute(" + attribute + ") not an attribute but second modkey", RAWDATA_CATEGORY);
                   return false;
               } catch (NumberFormatException ex) {
                return true;
            }
        }
     }

    /**
     * Get the index from the modkey, for add0 return 0
     * @param modKey
     * @return the numeric index, or 0 if it is not numeric
     */
    private static int getIndex(String modKey) {
        // Strips the first matching prefix, checked in the order listed, and parses the rest as an
        // int. For example, "add0"→0, "remove12"→12, and a bare "7"→7.
        String index = "";
        //check if begins with add, remove modify, currentvalue.
        if (modKey.startsWith("add")) {
            index = modKey.substring("add".length());
        } else if (modKey.startsWith("remove")) {
            index = modKey.substring("remove".length());
        } else if (modKey.startsWith("modify")) {
            index = modKey.substring("modify".length());
        } else if (modKey.startsWith("currentvalue")) {
            index = modKey.substring("currentvalue".length());
        }  else if (modKey.startsWith("roleactions")) {
            index = modKey.substring("roleactions".length());
        }  else if (modKey.startsWith("approveactions")) {
            index = modKey.substring("approveactions".length());
        }  else if (modKey.startsWith("rejectactions")) {
            index = modKey.substring("rejectactions".length());
        } else {
            index = modKey; //then it is just a second mod key.
        }
        //check to see if non-numeric.
        TheContainer.logDebugMessage("Setting index to " + index);
        // A non-numeric or empty remainder gives 0, so "add" and "modifyX" both give index 0, the
        // same as "add0".
        try {
            Integer intIndex = new Integer(index);
            return intIndex.intValue();
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }


    /**
     * Records the prefix on the event as INTERNAL_PREFIX, then copies every property whose key
     * starts with that prefix under the same key. An empty prefix copies every property.
     */
    public static void setInternalWorkflow(String prefix, IMSEvent event, Hashtable properties) {

        event.setAttribute("INTERNAL_PREFIX", prefix);

        for(Enumeration keys = properties.keys(); keys.hasMoreElements(); ) {

            String key = (String) keys.nextElement();
            if  ( key.startsWith(prefix) ) {
                event.setAttribute(key, properties.get(key));
            }
        }
    }



    public static void setGlobalEventLevelWorkflow(IMSEvent event, PropertyDict envLinkedData) {
        // Only keys starting with the event name plus a dot belong to this event.
        final String  prefix = event.getEventName() + ".";

        // A null dictionary leaves the event unchanged.
        if (envLinkedData != null) {
            for(Enumeration keys = envLinkedData.keys(); keys.hasMoreElements(); ) {
    
                String key = (String) keys.nextElement();
                if  ( key.startsWith(prefix) ) {
                    // The copied key is renamed with a "GlobalPolicy_" prefix; for example,
                    // "CreateUser.approver" becomes "GlobalPolicy_CreateUser.approver".
                    event.setAttribute("GlobalPolicy_" + key, (Object) envLinkedData.get(key));
                }
            }
        }
    }
    
    /**
     * Add an additional check to see if the event has selected the Workflow Template type.
     * Use the Linked data to find the Workflow Process Id.
     * 
     * @param event
     * @param properties
     */
    public static void setTaskWorkflow(IMSEvent event, PropertyDict properties) {
        // Stays empty unless a workflow id is found, and the closing debug message reports it
        // either way.
        String workflowID = "";
        // find the prefix for the event
        try {
            final String eventName = event.getEventName();
            String prefix = eventName + ".";
            PropertyDict prop = properties;
            String ldNamePrefix = eventName;
            String wfTemplateType = prefix + "selectedWorkFlowType";
            // A template is used only when "<event>.selectedWorkFlowType" equals
            // "workflowTemplateType". The template is then looked up with the value stored under
            // the bare event name.
            boolean checkProperty = prop.containsKey(wfTemplateType)
            && "workflowTemplateType"
            .equals(prop.get(wfTemplateType));

            if (checkProperty) {
                prop = WorkflowTemplateHelper.getWorkflowTemplateOnEvent(event.getEnvironmentId(), 
                        properties.get(eventName), eventName);
                // With no template found, the method falls back to the task properties and behaves
                // as if no template had been selected.
                if (prop == null) {
                    prop = properties;
                    checkProperty = false;
                } else {
                    // Template dictionaries use the fixed prefix WORKFLOW_PROCESS in place of the
                    // event name.
                    ldNamePrefix = "WORKFLOW_PROCESS";
                    prefix = ldNamePrefix + ".";
                }
                
            }
            // The workflow id is set only when the selected dictionary is not rule-based and holds
            // a value under the bare prefix name. With a template, the rule-based check reads
            // "WORKFLOW_PROCESS.selectedWorkFlowType".
            if (!isThisRuleBasedWorkflow(ldNamePrefix, prop) && prop.containsKey(ldNamePrefix)) { 
                workflowID = prop.getString(ldNamePrefix);
                event.setTaskEventWorkflow(workflowID);

            }

            for (Enumeration keys = prop.keys(); keys.hasMoreElements();) {

                String key = (String) keys.nextElement();
                if (key.startsWith(prefix)) {
                    String newKey;
                    if (checkProperty) {
                        // Template keys are mapped back to the event's namespace; for example,
                        // "WORKFLOW_PROCESS.approver" becomes "CreateUser.approver" on the event.
                        newKey = key.replaceFirst("WORKFLOW_PROCESS", 
                                eventName);
                    } else {
                        newKey = key;
                    }
                    event.setAttribute(newKey, (Object) prop.get(key));
                }
            }
            
            // copy the workflow approval policy attributes to the event
            String attrNamePrefix = WorkflowApprovalPolicyHelper.getApprovalPolicyPrefix(eventName);
            // Approval-policy attributes are copied unchanged from the same dictionary as above,
            // so this is the template dictionary when one is in use.
            for (Enumeration keys = prop.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                if (key.startsWith(attrNamePrefix)) {
                    event.setAttribute(key, (Object) prop.get(key));
                }
            }

            TheContainer.logDebugMessage("Event " + event.getEventName() + " is configured for task event workflow " + workflowID);

        } catch (Exception ex) {
            TheContainer.logDebugMessage("Event " + event.getEventName() + " is NOT configured for task event workflow");
            // no workflow on this event, skip it.
        }
    }


    /**
      Handle setting the org when the task is a create user task.
    */
    public static Organization handleOrgOnCreate (ManagedObject obj, TaskSession taskSession, PropertyDict configData, ProfileTabHandler tab, String tagName) throws Exception {
      String orgName = "";
      String orgDNToCreateUser;
      Organization parentOrg = null;
      // The error message number depends on the task's action type: CREATE tasks use a different
      // number from all other tasks.
      String msgNum = "4089";
      
      if (taskSession.getTask().getActionType () == ActionType.CREATE) msgNum = "4084";

      // orgless environment: use the root organization
      if (InternalServiceAccessor.getImsEnvironment(taskSession.getIMSEnvironment()).getImsDirectory().doesSupportOrganizations() == false) {
          // Organization-less environments always get the root organization, and the object's
          // attributes are not read.
          TheContainer.logDebugMessage("In Create on an ORGLESS environment" +  ", returning root organization");
          parentOrg = InternalServiceAccessor.getImsEnvironment(taskSession.getIMSEnvironment()).getRootOrganization();
          return parentOrg;
      }

      // set up org if create task

      try {
         // An explicit %ORG_MEMBERSHIP% value takes precedence over the configured
         // DefaultOrganization.
         if (obj.containsAttribute("%ORG_MEMBERSHIP%")) {
           orgName = obj.getAttribute("%ORG_MEMBERSHIP%");
         }
         if( orgName.length() > 0) {
           // createFindOrg reads %ORG_MEMBERSHIP% again itself, so the orgName passed here serves
           // only as its fallback.
           parentOrg = createFindOrg(obj, taskSession.getIMSEnvironment(), orgName, taskSession, tagName);
         } else {
            try {
                // get the default org.
                orgDNToCreateUser = configData.getString("DefaultOrganization");
                // When the object has %ORG_MEMBERSHIP_NAME%, createFindOrg uses it ahead of this
                // default.
                if (orgDNToCreateUser.length() > 0) {
                   parentOrg  = createFindOrg(obj, taskSession.getIMSEnvironment(), orgDNToCreateUser, taskSession, tagName);
                } else {
                    // An empty default records a validation error on the session and leaves
                    // parentOrg null.
                    TheContainer.logErrorMessage("Unable to create user during self registration, organization is not specified");
                    IMSException ex2 = new IMSException();
                    Object params[] = new Object [0];
                    taskSession.addErrorObject( ex2.createTaskErrorObject(taskSession.getLocale(),
                                                                            msgNum,
                                                                            params,
                                                                            "",
                                                                            ProcessStep.DATAVALIDATE,
                                                                            ErrorLevel.ERROR,
                                                                            tagName ));
                }
            } catch(AttributeNotPresentException exattr) {
                  // The same validation error is recorded when the DefaultOrganization property is
                  // missing from the configuration.
                  TheContainer.logErrorMessage("Unable to create user, organization is not specified");
                  IMSException ex2 = new IMSException();
                  Object params[] = new Object [0];
                  taskSession.addErrorObject( ex2.createTaskErrorObject(taskSession.getLocale(),
                                                                           msgNum,
                                                                           params,
                                                                           "",
                                                                           ProcessStep.DATAVALIDATE,
                                                                           ErrorLevel.ERROR,
                                                                           tagName ));
            }
         }
       } catch(AttributeNotPresentException ex) {
          // Reached when reading the object's membership attribute throws.
          TheContainer.logErrorMessage("Unable to create user during self registration, organization is not specified");
          IMSException ex2 = new IMSException();
          Object params[] = new Object [0];
          taskSession.addErrorObject( ex2.createTaskErrorObject(taskSession.getLocale(),
                                                                    msgNum,
                                                                    params,
                                                                    "",
                                                                    ProcessStep.DATAVALIDATE,
                                                                    ErrorLevel.ERROR,
                                                                    tagName ));
       }
      // Null means no organization was resolved. The reason is either recorded on the task session
      // or was recorded by createFindOrg.
      return parentOrg;
    }

    public static Organization createFindOrg (ManagedObject obj, String imsEnvOID, String defaultOrg, TaskSession taskSession, String tagName) throws Exception {
        // Returns null after recording a task error when no name can be determined or no
        // organization by that name exists.
        Organization newOrg = null;
        String orgName = "";

        try {
          try {
            // Name resolution order: %ORG_MEMBERSHIP%, then %ORG_MEMBERSHIP_NAME%, then
            // defaultOrg. Each later source is used only if the earlier ones are empty.
            if (obj.containsAttribute("%ORG_MEMBERSHIP%")) {
              orgName = obj.getAttribute ("%ORG_MEMBERSHIP%");
            }
            if ( orgName.length() == 0 && obj.containsAttribute("%ORG_MEMBERSHIP_NAME%")) {
                orgName = obj.getAttribute ("%ORG_MEMBERSHIP_NAME%");
            }
            if ( orgName.length() == 0) {
                orgName = defaultOrg;
            }
            if ( orgName.length() == 0) {
                // Thrown so that an empty name goes through the same catch below, which records
                // the error and returns null.
                throw new RuntimeException();
            }
          }
          catch (Exception ex) {
            // This catch handles an empty name and any exception raised while reading the
            // attributes.
            TheContainer.logErrorMessage("Unable to create user event, org is not known ");
            Object param[] = new Object [0];
            taskSession.addErrorObject ( new TaskErrorObject  ("4084", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, tagName));
            return null;
          }

          OrganizationProvider op = InternalServiceAccessor.getOrgProvider(imsEnvOID);
          // A missing organization surfaces as NoSuchObjectException and is handled by the outer
          // catch.
          newOrg = op.findOrg(orgName,null);
          //Make sure that we set the org in case the org field is not on screen
          //because the task is a create task.
          obj.move(newOrg);
        } catch (NoSuchObjectException ex) {
          // The error carries the unresolved organization name as its single message parameter.
          TheContainer.logErrorMessage("Unable to create user event, org " + orgName + " is not found ");
          Object param[] = new Object[1];
          param[0] = orgName;
          taskSession.addErrorObject ( new TaskErrorObject  ("4085", param, "", ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, tagName));
          return null;
        }
        return newOrg;
    }
    /**
     * Replaces special chars of attrName with sub strings
     * @param attrName
     */
    public static String replaceSpecialChars (String attrName) {
        // Applies every loaded mapping in turn, following HashMap iteration order. The result can
        // depend on that order when one substitute string contains another mapped character.
        Set charSet = _specialCharToString.keySet ();
        Iterator i = charSet.iterator ();
        String retString = attrName;
        while (i.hasNext ()) {
            String sSpecialChar = (String) i.next (); // sSpecialChar is the special character
            String sSub = _specialCharToString.get (sSpecialChar); // _specialCharToString maps special char to sub string
            // Uses replaceAll, so each key is read as a regular expression and each substitute as
            // a replacement pattern.
            retString = retString.replaceAll (sSpecialChar, sSub);
        }
        return retString;
    }
    /**
     * Replaces sub strings with appropriate special chars
     * @param xmlEltName
     * @throws Exception
     */
    public static String replaceSubstitutionStrings (String xmlEltName)
    throws Exception {
        // Reverse of replaceSpecialChars: each substitute string found in the text is replaced by
        // its special character, using the string2char entries.
        Set charSet = _stringToSpecialChar.keySet ();
        Iterator i = charSet.iterator ();
        String retString = xmlEltName;
        while (i.hasNext ()) {
            String sSub = (String) i.next ();
            String sSpecialChar = _stringToSpecialChar.get (sSub);
            // For example, with "string2char.amp" mapped to "&", the text "aampb" becomes "a&b".
            retString = retString.replaceAll (sSub, sSpecialChar);
        }
        return retString;
    }

    // provides one-to-one mapping from special char to substitutions
    public static String getSpecialCharSubstitution (char c)
    throws Exception {
        // Builds a one-character string so that it can be looked up in the map. An unmapped
        // character returns null.
        String cS = new String ();
        cS += c;
        return _specialCharToString.get (cS);
    }

    // provides one-to-one mapping from substitutions to special char
    public static char getSpecialChar (String substitution)
    throws Exception {
        // Returns the first character of the mapped value, so a WHITESPACE entry yields ' '.
        // substitution must be mapped, because a null result throws at charAt.
        String ret = _stringToSpecialChar.get (substitution);
        return (ret.charAt (0));
    }

  /*
   * Returns true if a rule based workflow is selected for this, false otherwise.
   * @param eventName: Name of the Task Event
   * @param properties: Task Properties
   * @return Returns true if a rule based workflow is selected for this, false otherwise. if the
   * <eventName>.selectedWorkFlowType entry does not exist, set it as false.
   */
public static boolean isThisRuleBasedWorkflow (String eventName, PropertyDict properties) {
  
  // True only when "<eventName>.selectedWorkFlowType" equals "ruleBasedWorkflowType"; any other
  // value, or a missing entry, gives false.
  boolean ruleBased = false;
  String workflowType;
  String selectedWorkflowTypeConst = eventName + "." + "selectedWorkFlowType";
  try {
    // getString signals a missing key with AttributeNotPresentException, which the catch below
    // turns into false.
    workflowType = properties.getString (selectedWorkflowTypeConst);
    if (workflowType != null && workflowType.equals("ruleBasedWorkflowType")) {
      ruleBased = true;
    }
  } catch (AttributeNotPresentException e) {
    // if the workflow Property does not exist, set the rule based workflow false.  ignore exception.
    TheContainer.logDebugMessage("TabHandlerHelper.isThisRuleBasedWorkflow()-Event " + eventName 
      + " does not have <eventName>.selectedWorkFlowType entry.  Setting the flag as false.");
    ruleBased = false;
  } 
  return ruleBased;
}

/*
 * checks whether a screen field is associated with the given attribute
 * @param attributeName: Name of the attribute
 * @param screenFields: fields on the screen
 * return true if fields exists else false
 */

public static boolean validateAttributeField(String attributeName, Vector<ScreenField> screenFields) {

  // Linear scan that returns on the first field whose associated attribute name equals
  // attributeName exactly. An empty vector gives false. Each field must have a non-null associated
  // attribute name, because equals is called on it.
  for (ScreenField field : screenFields) {

    if (field.getAssociatedAttributeName().equals(attributeName)) {
      return true;
    }
  }
  return false;
}

}
