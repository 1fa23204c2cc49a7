/*
 * Base class for workflow approval objects that are stored as JDBC managed objects. It holds a
 * name, description, type and ApprovalObjectId, plus a map of data fields kept in the object's
 * "MODataField" linked-data section. An instance is either built unsaved from an environment OID
 * and then stored once through createMO, or built from an existing managed object, whose
 * attributes and data fields are copied in. setDataField reloads the stored object through loadMO,
 * writes the field, saves, and then refreshes the local map. Static helpers build AND/OR search
 * contexts, bulk-delete matches, convert JDBC date strings and split "env|user" workflow names.
 */
package com.talbevel.portal.service.workflow.core.impl.approval;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.baseclass.BaseManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsimpl.ImsApiImpl;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObject;
import com.talbevel.llsdk6.imsimpl.jdbcmanagedobject.JDBCManagedObjectProvider;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.utility.AttributeUtility;
import com.talbevel.portal.service.workflow.core.IDataAccessor;
import com.talbevel.portal.service.workflow.core.IWFObject;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.talbevel.portal.service.workflow.core.IWFSession;
import com.talbevel.portal.service.workflow.core.WorkflowException;
import com.talbevel.sdk.apiutil.SmApiException;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/*
 * The basis for all the workflow classes.
 */
public abstract class BaseApprovalObject
    implements IWFObject, IDataAccessor {

    protected static final Logger logger = Logger.getLogger("ims.workflow.approval");

    // Special attributes common to all workflow objects in this implementation
    protected static final String ATTR_ENVIRONMENT_OID  = "env_oid";
    /**
     * Linked-data section key under which each managed object stores its data-field map.
     */
    protected static final String MO_DATAFIELD_SECTION = "MODataField";
    protected static final String ATTR_NAME             = "name";
    private static final String ATTR_DESCRIPTION        = "description";
    
    /**
     * Stays null when the OID is null or the lookup fails; getMOProvider then falls back to the
     * global provider for the type.
     */
    private ImsEnvironment environment;
    
    private IWFSession session = null;
    private int type;
    private ObjectType moType;
    /**
     * moExists must be false for createMO and true for setDataField; supportsLD records whether
     * the managed object definition allows linked data.
     */
    private boolean moExists, supportsLD;
    private String name;
    private String description;
    private ApprovalObjectId id;
    /**
     * Local cache of the data fields; after construction from a managed object, or after
     * setDataField, it matches the stored section.
     */
    private HashMap<String,String> dataFields = new HashMap<String,String>();

    /**
     * Builds an unsaved object: supportsLD stays false until createMO computes it, and the id
     * carries only the type until the object is stored.
     */
    BaseApprovalObject(String envOID, ApprovalSession session, int type, ObjectType moType, String name, String description) {
        this.moExists = false;
        
        // Store the environment details
        try {
            // A failed lookup is logged and leaves environment null rather than failing
            // construction.
            environment = (envOID == null) ? null : InternalServiceAccessor.getImsEnvironment(envOID);
        }
        catch(Exception e) {
            BaseApprovalObject.logger.error("Unable to find environment \"" + envOID + "\"", e);
        }
        this.session = session;
        this.type = type;
        this.moType = moType;
        this.name = name;
        this.description = description;
        this.id = new ApprovalObjectId(type);
    }

    // If from a managedobject then we read the data from that object
    BaseApprovalObject(ApprovalSession session, int type, JDBCManagedObject mo)
        throws SmApiException {

        // The object already exists in the store, so setDataField is allowed and createMO will
        // refuse.
        this.moExists = true;
        
        // Capture the environment if we can
        try {
        	// The environment is captured only when the managed object names one; otherwise it
        	// stays null.
        	if(mo._getEnvUniqueName() != null)
        		environment = mo.getImsEnvironment();
		} catch (NoSuchObjectException e) {
			BaseApprovalObject.logger.error("foo!", e);
		}
        this.session = session;
        this.type = type;
        this.moType = mo.getObjectType();
        // Must be set before the linked-data block below, which depends on it.
        this.supportsLD = moTypeSupportsLD(moType);
        this.name = mo.getAttribute(ATTR_NAME);
        this.description = mo.getAttribute(ATTR_DESCRIPTION);
        this.id = new ApprovalObjectId(type, mo.getUniqueName());
        if (supportsLD) {
            // Linked data has to be loaded before getLinkedData can return the section; a missing
            // section leaves dataFields empty.
            mo.loadManagedObjectLinkedData();
            Map<String,String> map = (Map<String,String>)mo.getLinkedData(MO_DATAFIELD_SECTION);
            if (map != null) {
                this.dataFields.putAll(map);
            }
        }
    }

    public ImsEnvironment getEnvironment() {
    	return environment;
    }

	public IWFSession getSession() {
        return session;
    }

    public final IWFObjectId getId() {
        return id;
    }

    /**
     * Replaces the id while keeping this object's type.
     */
    protected void setInternalID(String id) {
        this.id = new ApprovalObjectId(type, id);
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live cache, so caller changes alter it but are never stored.
     */
    public final Map<String,String> getDataFields() {
        return dataFields;
    }

    public final String getDataField(String name) {
        return dataFields.get(name);
    }

    /**
     * Throws IllegalStateException if the object is unsaved and UnsupportedOperationException if
     * the type lacks linked data. It rereads the stored section so fields written elsewhere are
     * kept: if {a=1} is stored, setDataField("b","2") saves {a=1,b=2} and the cache becomes
     * exactly that.
     */
    public void setDataField(String name, String value) throws WorkflowException {
        if (!moExists) {
            throw new IllegalStateException();
        }
        if (!supportsLD) {
            throw new UnsupportedOperationException();
        }
        try {
            JDBCManagedObject mo = loadMO();
            Hashtable<String,String> map = (Hashtable<String,String>)mo.getLinkedData(MO_DATAFIELD_SECTION);
            if (map == null) {
                map = new Hashtable<String,String>();
            }
            map.put(name, value);
            mo.setLinkedData(MO_DATAFIELD_SECTION, map);
            mo.modifyObject();
            // Clearing before copying makes the cache match the stored section, dropping keys that
            // exist only locally.
            this.dataFields.clear();
            this.dataFields.putAll(map);
        }
        catch(SmApiException e) {
            throw new WorkflowException(e);
        }
    }
    
    /**
     * Always throws; bulk data fields are not supported here.
     */
    public void setBulkDataField(String name, String value)
            throws WorkflowException {
        throw new UnsupportedOperationException();
    }

    /**
     * Provides equality by checking the IDs of the two objects - this must be consistent
     * with the hashcode().
     */
    public boolean equals(Object o) {
    	// Equality depends only on the id, so objects of different subclasses with equal ids
    	// compare equal.
    	return (o != null) && (o instanceof BaseApprovalObject) && this.getId().equals(((BaseApprovalObject) o).getId());
    }

    /**
     * The hashcode provided by the ID - should generally follow from the equals
     */
    public int hashCode() {
        // Uses the id alone, consistent with equals; a null id gives 97 * 7 + 0 = 679.
        int hash = 7;
        hash = 97 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;

    }
    
    /**
     * Reasonably generic creation methods.
     *
     * This supports attributes and linked data.
     */
    protected JDBCManagedObject createMO(Map<String,String> attributes, Map<String,Collection<String>> mvs, Map<String,Map<String,String>> ld)
    	throws SmApiException {
        // Creation is allowed once per object and needs a managed object type.
        if (moExists) {
            throw new IllegalStateException();
        }
        if (this.moType == null) {
            throw new IllegalStateException();
        }
        // Name and the optional description go in first, so caller attributes with the same keys
        // override them.
        Map<String,String> m = new HashMap<String,String>();
        // These are mandatory
        m.put(ATTR_NAME, name);
        // Description field is optional
        if(this.description != null)
        	m.put(ATTR_DESCRIPTION, description);
        
        if (attributes != null) {
            m.putAll(attributes);
        }
        // Computed here because the unsaved constructor never sets it.
        supportsLD = moTypeSupportsLD(moType);
        // Plain attributes are set at creation; multi-valued attributes and linked data are added
        // below and stored by the single modifyObject call.
        JDBCManagedObject mo = (JDBCManagedObject)getMOProvider(this.environment, moType).createManagedObject(m, null);

        if (mvs != null) {
            for (Map.Entry<String,Collection<String>> e : mvs.entrySet()) {
                mo.setAttributeMultiValue(e.getKey(), new Vector<String>(e.getValue()));
            }
        }
        if (ld != null) {
            // Caller-supplied linked data is rejected for a type without linked-data support.
            if (!supportsLD) {
                throw new IllegalStateException();
            }
            for (Map.Entry<String,Map<String,String>> e : ld.entrySet()) {
                mo.setLinkedData(e.getKey(), new Hashtable<String,String>(e.getValue()));
            }
        }
        if (supportsLD) {
            // Written after the caller's sections, so a caller "MODataField" section is replaced
            // by the cached data fields.
            mo.setLinkedData(MO_DATAFIELD_SECTION, new Hashtable<String,String>(dataFields));
        }
        mo.modifyObject();
        moExists = true;
        // The id now carries the unique name assigned by the store, which loadMO and equals rely
        // on.
        id = new ApprovalObjectId(type, mo.getUniqueName());
        return mo;
    }

    /**
     * Fetches by the stored unique name and loads linked data so callers can read and write
     * sections.
     */
    protected JDBCManagedObject loadMO() throws SmApiException {
        JDBCManagedObject mo = (JDBCManagedObject)getMOProvider(this.environment, moType).getManagedObject(id.id, null);
        mo.loadManagedObjectLinkedData();
        return mo;
    }

    /**
     * Searches with no environment, so the global provider is used; every match is deleted one at
     * a time, and errors are logged and wrapped.
     */
    protected static void deleteAll(ObjectType type, AttributeExpression exp)
            throws WorkflowException {
        try {
            SearchContext sc = searchContextAND(type, exp);
            SearchResults<ManagedObject> results = getMOProvider(null, type).findManagedObjects(sc, true);
            for (ManagedObject mo : results.getDataAsList()) {
                mo.delete();
            }
        }
        catch(SmApiException e) {
            logger.error("Error deleting " + type.getDisplayName() + " objects", e);
            throw new WorkflowException(e);
        }
    }

    /**
     * Uses the environment's provider when one is given, otherwise the global provider looked up
     * by the type's marshalling code.
     */
    protected static JDBCManagedObjectProvider<ManagedObject> getMOProvider(ImsEnvironment env, ObjectType type) throws SmApiException {
    	if(env != null)
    		return (JDBCManagedObjectProvider<ManagedObject>)env.getManagedObjectProvider(type);
        return (JDBCManagedObjectProvider<ManagedObject>)(ImsApiImpl.getJDBCManagedObjectProvider(type.getMarshallingCode()));
    }

    private boolean moTypeSupportsLD(ObjectType type)
        throws SmApiException {
        return ((BaseManagedObjectDefinition)getMOProvider(this.environment, type).getManagedObjectDefinition()).getLinkedData();
    }

    /**
     * Builds a scope rule over a single attribute comparison.
     */
    protected static SearchContext searchContext(ObjectType type, String attrName, OperatorType op, String attrValue) {
        AttributeExpression idExpression = new AttributeExpression(attrName,
                op, attrValue);
        ScopeRule scopeRule = new ScopeRule(new GenericAttributeFilter(type, idExpression), type);
        SearchContext sc = new SearchContext();
        sc.setScopeRule(scopeRule);
        return sc;
    }

    protected static SearchContext searchContextAND(ObjectType type, AttributeExpression... expressions) {
        return searchContext(type, ConjunctionType.AND, expressions);
    }

    protected static SearchContext searchContextOR(ObjectType type, AttributeExpression... expressions) {
        return searchContext(type, ConjunctionType.OR, expressions);
    }

    /**
     * Joins n expressions with n-1 copies of conj; for example, three expressions with AND give
     * conjunctions [AND, AND]. An empty array makes the Vector capacity -1, which throws
     * IllegalArgumentException.
     */
    protected static SearchContext searchContext(ObjectType type, ConjunctionType conj, AttributeExpression... expressions) {
        Vector<AttributeExpression> exps = new Vector<AttributeExpression>(Arrays.asList(expressions));
        Vector<ConjunctionType> conjs = new Vector<ConjunctionType>(expressions.length - 1);
        for (int i = 0; i < expressions.length - 1; i++) {
            conjs.add(conj);
        }
        ScopeRule scopeRule = new ScopeRule(new GenericAttributeFilter(type, exps, conjs), type);
        SearchContext sc = new SearchContext();
        sc.setScopeRule(scopeRule);
        return sc;
    }

    /**
     * Formats epoch milliseconds with the JDBC date-time format supplied by AttributeUtility.
     */
    protected static String toJDBCDateTime(long time) {
        DateFormat df = AttributeUtility.getJdbcDateTimeFormat();
        return df.format(new Date(time));
    }

    protected static long fromJDBCDateTime(String date)
        throws WorkflowException {
        try {
            DateFormat df = AttributeUtility.getJdbcDateTimeFormat();
            // Strict parsing makes out-of-range fields fail instead of rolling over; the
            // ParseException is wrapped in WorkflowException.
            df.setLenient(false);
            return df.parse(date).getTime();
        }
        catch(ParseException e) {
            throw new WorkflowException(e);
        }
    }

    protected static String getOptionalAttribute(ManagedObject mo, String attributeName)
        throws SmApiException {
        // An empty value, or none (a NULL column), is reported as null.
        String value = mo.getAttribute(attributeName);
        return value == null || value.isEmpty() ? null : value;
    }

    // Extracts the user part of the workflow name
    protected static String getUserFromWorkflowName(String userWFName) {
        // Index 1 is the part after the pipe.
        return parseWorkflowName(userWFName)[1];
    }

    // Extracts the environment OID part of the workflow name
    protected static String getEnvOIDFromWorkflowName(String userWFName) throws Exception {
        return parseWorkflowName(userWFName)[0];
    }
    
    // Wrap the splitting of the workflow name into environment and user
    private static String[] parseWorkflowName(String userWFName) {
        // The pipe is escaped because split takes a regex. Exactly two parts are required, e.g.
        // "E|U" gives ["E","U"]; "a|b|c", a name with no pipe, or "E|" (split drops the trailing
        // empty string) throws IllegalArgumentException.
        String[] parts = userWFName.split("\\|");
        if (parts.length != 2) {
            throw new IllegalArgumentException();
        }
        else {
            return parts;
        }
    }
}
