/*
 * Builds logical attribute definitions from property names shaped like
 * logical_attribute.<name>.<param>[.<identifier>], keeping a separate set for each key of the
 * table passed to loadLogicalAttributes. Each environment gets its own Vector of
 * LogicalAttributeDef objects and its own map from definition name to adapter.
 * findLogicalAttributeDef creates a definition the first time its name appears. A .class property
 * instantiates the definition's class and records it as an adapter when its direct superclass is
 * LogicalAttributeAdapter. Once all properties of an environment are read, each of its adapters
 * gets startup() and then init() with that environment's properties. getLogicalAttributeDefs
 * returns the Vectors built by the last load, or null before any load.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.ims.LogicalAttributeDef;
import com.talbevel.ims.TheContainer;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class LogicalAttributeConfigServiceImpl extends LogicalAttributeConfigService {
    /**
     * Maps each environment key to a Vector of LogicalAttributeDef; it is replaced wholesale on
     * every loadLogicalAttributes call.
     */
    private Hashtable			logicalAttributeDefsForAllEnv;
    /**
     * Maps each environment key to a Hashtable from definition name to its LogicalAttributeAdapter
     * instance; it is also rebuilt on every load.
     */
    private Hashtable			logicalAttributeAdaptersForAllEnv;

    /**
     * Only property names whose first dot-separated token equals this prefix are processed; all
     * other names are ignored.
     */
    public static final String	LOGICAL_ATTRIBUTE_DEF		= "logical_attribute";
    /**
     * Third token of a four-part mapping name, e.g.
     * logical_attribute.Dept.logicalAttribute.dn=value; PHYSICAL_ATTRIBUTES plays the same role
     * for physical mappings.
     */
    public static final String	LOGICAL_ATTRIBUTES				= "logicalAttribute";
    public static final String	PHYSICAL_ATTRIBUTES				= "physicalAttribute";
    public static final String	OBJECT_TYPE                = "objectType";
    /**
     * Third token of a three-part name whose value, compared with YES ignoring case, turns the
     * option list on; any other value turns it off.
     */
    public static final String OPTIONLIST_TYPE = "optionList";
    public static final String	YES                            = "yes";
    public static final String	NO                             = "no";

    // Constructors
    public LogicalAttributeConfigServiceImpl() throws Exception {
	}

    // Public methods
    public void startUp() {
    
    }

    /**
     * Discards earlier results, then parses each environment's properties in turn. Exceptions from
     * Class.forName, instantiation or adapter startup/init propagate and stop the loop, leaving
     * the tables filled only up to that point.
     */
    public void loadLogicalAttributes(Hashtable imsEnv) throws Exception {
        logicalAttributeDefsForAllEnv = new Hashtable();
        logicalAttributeAdaptersForAllEnv = new Hashtable();
        Vector vLogicalAttributeDefs = null;
        Hashtable laAdaptersOneEnv = null;
        String key = null;
        Properties imsProp = null;
        LogicalAttributeDef logicalAttributeDef = null;
        // Enumerate through all environments and their properties.
        // e.g. logical_attribute.<name>.class=<classDef>
        for (Enumeration env = imsEnv.keys(); env.hasMoreElements(); ) {
            // Keys must be Strings and values Properties, or the casts throw ClassCastException.
            key = (String) env.nextElement();
            TheContainer.logDebugMessage("Loading Logical Attributes for Environment: " + key);
            imsProp = (Properties) imsEnv.get(key);

            vLogicalAttributeDefs = new Vector();
            // The list is registered before parsing, so even an environment with no
            // logical_attribute properties gets an empty entry.
            logicalAttributeDefsForAllEnv.put(key, vLogicalAttributeDefs);

            laAdaptersOneEnv = new Hashtable();
            logicalAttributeAdaptersForAllEnv.put(key, laAdaptersOneEnv);

            // Parse properties for the specified environment
            String name = null;
            // propertyNames also lists names from the Properties defaults chain, while imsProp.get
            // below reads only the table itself and not the defaults.
            for (Enumeration names = imsProp.propertyNames(); names.hasMoreElements();) {
                // Var used for tokenner
                String token		= null;
                String servType		= null;
                String className    = null;
                String servParam    = null;
                String paramIdentifier = null;
                String paramValue = null;
                name				= (String) names.nextElement();
                
                // Splits on dots: logical_attribute.Dept.class gives the tokens logical_attribute,
                // Dept and class, and tokenNumber ends as the token count, here 3.
                StringTokenizer st = new StringTokenizer(name, ".");
                int tokenNumber    = 0;

                while (st.hasMoreTokens()) {
                    token = st.nextToken();
                    // Cases fall through; later tokens overwrite the following fields
                    switch (tokenNumber) {
                        // Token k writes its own field and each later one, so each field keeps the
                        // last token that reached it. For a.b.c.d the result is servType=a,
                        // className=b, servParam=c, paramIdentifier=d; with three tokens
                        // paramIdentifier merely copies servParam.
                        case 0 :
                            servType =  token;
                        case 1 :
                            className = token;
                        case 2 :
                            servParam = token;
                        case 3 :
                            paramIdentifier = token;
                            break;
                        // Tokens past the fourth are counted but stored nowhere, so a five-part
                        // name matches neither the 3-token nor the 4-token branch below.
                        default :
                            break;
                    }
                    tokenNumber++;
                }

                //  If name is in the format:  logical_attribute.XYZ

                if (servType.equals(LOGICAL_ATTRIBUTE_DEF)) {
                    // Runs for every logical_attribute name, even one matching no branch below, so
                    // a name such as logical_attribute.Dept still creates an empty definition.
                    logicalAttributeDef = findLogicalAttributeDef(className, vLogicalAttributeDefs);
                    paramValue = (String) imsProp.get(name);
                    // Three-part names: class, objectType or optionList
                    if (tokenNumber == 3) {
                        // Class.forName resolves the value through this class's own loader, and a
                        // missing class throws ClassNotFoundException out of the load.
                        if (servParam.equals("class")) {
                            TheContainer.logDebugMessage(" New logical attribute found " + name);
                            Class classDefinition = Class.forName((String) imsProp.get(name));
                            TheContainer.logDebugMessage("classDefinition: "+classDefinition+" is assignable? " + classDefinition.isAssignableFrom(LogicalAttributeAdapter.class));
                            TheContainer.logDebugMessage("classDefinition: "+classDefinition+" superclass=" + classDefinition.getSuperclass());
                            // Only the direct superclass is checked; a class that extends a
                            // subclass of LogicalAttributeAdapter takes the else branch, so it is
                            // instantiated but never registered, started or initialised.
                            if(classDefinition != null && classDefinition.getSuperclass().equals(LogicalAttributeAdapter.class)) {
                                TheContainer.logDebugMessage("5.6 Adapter! ");
                                // The definition builds the instance from the same class name.
                                // That instance is then stored as the adapter for this name,
                                // replacing any earlier entry with the same name.
                                logicalAttributeDef.createLogicalAttributeInstance((String) imsProp.get(name));
                                LogicalAttributeAdapter adapter = (LogicalAttributeAdapter)logicalAttributeDef.getLogicalAttributeInstance();                                
                                laAdaptersOneEnv.put(className, adapter);
                            } else {
                                logicalAttributeDef.createLogicalAttributeInstance((String) imsProp.get(name));
                            }
                            
                            TheContainer.logDebugMessage("Successfully instantiated class " + logicalAttributeDef.getName());
                        }
                        // Values are matched against USER, GROUP and ORG ignoring case; any other
                        // value only logs a warning and leaves the object type unchanged.
                        if (servParam.equals(OBJECT_TYPE)) {
                            if (paramValue.equalsIgnoreCase("USER")) {
                                logicalAttributeDef.setObjectType(ObjectType.USER);
                            }
                            else if (paramValue.equalsIgnoreCase("GROUP")) {
                                logicalAttributeDef.setObjectType(ObjectType.GROUP);
                            }
                            else if (paramValue.equalsIgnoreCase("ORG")) {
                                logicalAttributeDef.setObjectType(ObjectType.ORG);
                            }
                            else {
                                TheContainer.logWarningMessage("Unknown ObjectType: "+ paramValue);
                            }
                        }
                        // For example, optionList=YES or yes sets true, while no, an empty value
                        // or a typo sets false.
                        if (servParam.equals(OPTIONLIST_TYPE)) {
                            if (paramValue.equalsIgnoreCase(YES)) {                                
                                logicalAttributeDef.setOptionList(true);
                            } else {
                                logicalAttributeDef.setOptionList(false);
                            }
                        }
                    }

                    // Mapping between logical and physical attributes
                    if (tokenNumber == 4 ) {
                        // Logical attribute mapping
                        if (servParam.equals(LOGICAL_ATTRIBUTES)) {
                            // For logical_attribute.Dept.logicalAttribute.dn=cn, paramIdentifier
                            // is dn and paramValue is cn.
                            TheContainer.logDebugMessage("Setting logical attribute for " + logicalAttributeDef.getName() + " Identifier: " + paramIdentifier + ":" + paramValue);
                            logicalAttributeDef.addLogicalAttribute(paramIdentifier,paramValue);
                        }
                        // Physical attribute mapping
                        if (servParam.equals(PHYSICAL_ATTRIBUTES)) {
                            TheContainer.logDebugMessage("Setting physical attribute for class " + logicalAttributeDef.getName() + " Identifier " + paramIdentifier + ":" + paramValue);
                            // Physical mappings are stored the same way, keyed by the fourth
                            // token.
                            logicalAttributeDef.addPhysicalAttribute(paramIdentifier, paramValue);
                        }
                    }
                }
            }

            // perform startup on all LogicalAttributeAdapters of this environment
            Enumeration en = laAdaptersOneEnv.elements();
            // Adapters start only after the whole environment is parsed, so their definitions
            // already hold every mapping and object type. All startup() calls finish before the
            // first init(), and Hashtable gives no fixed order among adapters.
            while(en.hasMoreElements()) {
                LogicalAttributeAdapter laAdapter = (LogicalAttributeAdapter)en.nextElement();  
                laAdapter.startup();
            }
            
            // perform init() on all LogicalAttributeAdapters with the environment properties
            en = laAdaptersOneEnv.elements();
            while(en.hasMoreElements()) {
                LogicalAttributeAdapter laAdapter = (LogicalAttributeAdapter)en.nextElement();
                // init receives the whole environment's Properties, not only the entries for the
                // adapter's own definition.
                laAdapter.init(imsProp);
            }
            
        } 
    }
    
    public void shutdown() throws Exception {
    }

    /**
     * Returns the field itself rather than a copy, so callers see the live per-environment
     * Vectors; it is null until loadLogicalAttributes has run.
     */
    public Hashtable getLogicalAttributeDefs() {
        return logicalAttributeDefsForAllEnv;
    }

    // Private methods
    private LogicalAttributeDef findLogicalAttributeDef(String className, Vector handlers) {
        TheContainer.logDebugMessage("Finding LogicalAttributeDef for class Def:" + className);
        for (int i = 0; i < handlers.size(); i++) {
            LogicalAttributeDef lAHandler = (LogicalAttributeDef) handlers.elementAt(i);
            if (lAHandler.getName().equals(className)) {
                return lAHandler;
            }
        }
        
        LogicalAttributeDef newHandler = new LogicalAttributeDef();
        newHandler.setName(className);
        handlers.add(newHandler);
        return newHandler;        
    }
}
