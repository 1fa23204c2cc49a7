/*
 * Supplies the connection objects that a connection-management screen works on, choosing one of
 * three paths in search. On a create task with CreateNew set, it returns either a blank connection
 * object or one prefilled from a JNDI data source. When a subject key is present, it returns that
 * object, or a copy of it. Otherwise it runs a scoped search built from the filter data. JNDI
 * prefill goes through getJNDIMetaData, which reads the database metadata and parses the JDBC URL
 * by vendor into a map keyed by the element-name constants. getCreateTypes and search share the
 * format "localized JNDI label, space, friendly name", so the two must stay in step.
 */
package com.talbevel.ims.tabhandlers;

import com.ca.commons.sql.JDBCMetadataHelper;
import com.talbevel.idmutils.DBConnectionUtil;
import com.talbevel.idmutils.Localizer;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.LogicalAttributeService;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.MatchAll;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.ScopeMatchConstraint;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObject;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObjectProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ConnectionManagedObjectSearchHandler extends SearchHandlerBase {
	

	protected final static Logger logger = Logger.getLogger("ims.tabhandlers.ConnectionManagedObjectSearchHandler");

	/**
	 * Message key whose localized text starts each JNDI create type built in getCreateTypes;
	 * search strips it off again to get the friendly name.
	 */
	private static final String JNDI_CONNECTION_OBJECT = "page.adapter.create.jndi.connection";
	private static final String CREATE_CONNECTION_OBJECT = "page.adapter.create.connection";

	/** Element names for JDBC Connection object */
	private static final String CONNECTION_URL			= "url";
	/**
	 * The constants from here to DB_SERVER are keys of the settings map that getJNDIMetaData fills
	 * and loadJNDIObjectInfo reads; initJNDIMapWithDefaults seeds each of them with an empty
	 * string.
	 */
	private static final String USER_NAME 				= "user";
	private static final String DB_TYPE		 			= "dbType";
	private static final String DB_DRIVER			 	= "jdbcDriver";
	private static final String DB_NAME 			    = "dbName";
	private static final String PORT 					= "port";
	private static final String DB_SERVER 				= "server";
	
	/**
	 * Stored as the database type for every URL parsed by getURLFromSQLServer, even when parsing
	 * fails.
	 */
	private static final String SQL_SERVER_NAME			= "SQL Server";
	/**
	 * Lower-case prefix compared against each lower-cased URL segment, so "DatabaseName=" matches
	 * whatever its case.
	 */
	private static final String DB_NAME_KEYWORD			= "databasename";
	
	public static final String PROTOCOL_JDBC 			= "JDBC";
	
	/** JNDI names */
	private static final String AUDIT_DS				= "auditDbDataSource";
	private static final String WPDS_DS				    =  "jdbc/WPDS";
	private static final String REPORTSNAPSHOT_DS				= "jdbc/reportsnapshot";

	public Object search(HashMap filterData) throws Exception {
		Vector connMOs = new Vector<ConnectionManagedObject> ();

		//check for create
		if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
			//check for JNDI
			String createNew = (String)filterData.get("CreateNew");
			// Only "1" or "true" in any case start a create; any other value, including a missing
			// one, falls through to the subject check.
			if ("1".equals(createNew) || "true".equalsIgnoreCase(createNew)) {
				String createType = (String)filterData.get("CreateType");
				String jndiConnectonObject = Localizer.getInstance().getLocalizedString(JNDI_CONNECTION_OBJECT);
				if (createType.startsWith(jndiConnectonObject)) {
					// The create type is the label, one space, then the friendly name, so skipping
					// the label length plus one drops the space; for example, label "Use" and type
					// "Use Audit DS" give "Audit DS".
					String jndiName = (createType.substring(jndiConnectonObject.length()+1));
					return loadJNDIObjectInfo(jndiName.trim());
				}
				// A create without a JNDI source returns a single blank object for the user to
				// fill in.
				TheContainer.logDebugMessage("SnapshotTypeSearchHandler: CREATECOPY is not set - creating one. ");
				ConnectionManagedObjectProvider provider = (ConnectionManagedObjectProvider) getContext().getImsEnvironment().
	            getManagedObjectProvider(getContext().getScreen().getAssociatedObjectType());
				AttributeRightsCollection attributeCollection = new AttributeRightsCollection();
				//we need to add the attributes for a blank mo
				Hashtable attributeNames = new Hashtable();
				//add the blank MO
				ManagedObject mo = provider.createManagedObject(attributeNames, attributeCollection);
				connMOs.add(mo);
				return connMOs;
			}
		}
		
		if (TabHandlerHelper.containsSubjectKey(filterData)){
			TheContainer.logDebugMessage("AccessTaskSearchHandler: Action is not create, but subject is set returning task");
			ConnectionManagedObject connMO = getConnectionManagedObjectFromSubject(filterData);
			String createCopy = (String)filterData.get("CreateCopy");
			// With CreateCopy ("1" or "true"), a copy of the subject's object is returned as a new
			// object, which is allowed on create tasks.
			if ("1".equals(createCopy) || "true".equalsIgnoreCase(createCopy)) {
				ConnectionManagedObject newConnMO = (ConnectionManagedObject) connMO.createCopyAsNew();
				connMOs.add(newConnMO);
			} else {
				// A subject without CreateCopy is only valid for non-create tasks; on a create
				// task it fails with user message 5100, which carries the task's friendly name.
				if (_taskSession.getTask().getActionType() == ActionType.CREATE) {
					TheContainer.logErrorMessage("Subject is set on a create without a copy");
					IMSException imsEx = new IMSException();
					Object[] params = {_taskSession.getTask().getFriendlyName() };
					imsEx.addUserMessage("5100", params);
					throw imsEx;
				} else {
					connMOs.add(connMO);
				}
			}
			return connMOs;
		}
		
		// Neither a create request nor a subject was given, so fall back to a scoped search over
		// the filter fields.
		return getConnectionMOs(filterData);
	}

	/**
	 * Appends the plain "create connection" entry and then one JNDI entry per friendly name from
	 * getAvailableJNDIs, after whatever the base class offers.
	 */
	public List getCreateTypes() throws Exception {
		List createTypes = super.getCreateTypes();
		createTypes.add(Localizer.getInstance().getLocalizedString(CREATE_CONNECTION_OBJECT));
		List jndis = getAvailableJNDIs();
		for (int i = 0; i < jndis.size(); i++)
			createTypes.add(Localizer.getInstance().getLocalizedString(JNDI_CONNECTION_OBJECT)
					+ " " + jndis.get(i));
		return createTypes;
	}
	

	/**
	 * Returns null when the object found from the subject is not a connection object.
	 */
	private ConnectionManagedObject getConnectionManagedObjectFromSubject(HashMap filterData) throws Exception {
		ConnectionManagedObject connection = null;
		ManagedObject mo = getManagedObjectFromSubject(filterData);
		if (mo instanceof ConnectionManagedObject)
			connection =  (ConnectionManagedObject)mo;
		return connection;
	}

	private Vector getConnectionMOs(HashMap filterData) throws Exception	{
		Vector connMos = null;
        ConnectionManagedObjectProvider provider = (ConnectionManagedObjectProvider) getContext().getImsEnvironment().
                                                    getManagedObjectProvider(getContext().getScreen().getAssociatedObjectType());

		// Raw filter data is turned into attribute expressions; with no expressions the constraint
		// is MatchAll and gFilter starts out null.
		RawDataCollection rawFilterData = TabHandlerHelper.buildRawDataCollection(filterData);

		ScopeMatchConstraint constraint = buildScopeRuleFilter(rawFilterData);

		GenericAttributeFilter gFilter = null;

		if (constraint instanceof GenericAttributeFilter)
			gFilter = (GenericAttributeFilter) constraint;

		// The default filter from the base class is applied to gFilter, which may still be null at
		// this point.
		gFilter = applyDefaultDOFilter(gFilter, GenericAttributeFilter.class, getObjectType());

		// The constraint is replaced only when it was a generic filter or the default-filter step
		// produced one; otherwise the MatchAll constraint stays.
		if (constraint instanceof GenericAttributeFilter || gFilter != null)
			constraint = gFilter;

		ScopeRule filter = new ScopeRule(constraint,null,getObjectType());

		TheContainer.logDebugMessage ("StandardSearchHandler:findInScope - Admin is " + _taskSession.getTSContext().getAdministrator().getUniqueName() );
		TheContainer.logDebugMessage ("StandardSearchHandler:findInScope - task is " + _taskSession.getTSContext().getTask().getFriendlyName());

		// The search runs under the task session's context and the screen's attribute rights, so
		// it only sees what the administrator's scope allows.
		connMos = provider.findManagedObjectsInScope(_taskSession.getTSContext(),filter,getAttributeRightsCollection());
		TheContainer.logDebugMessage ("StandardSearchHandler: findInScope - number of managed objects returned is " + connMos.size());

		LogicalAttributeService laSvc = InternalServiceAccessor.getLogicalAttributeService();
		// The found objects go through the logical attribute service before they are returned.
		laSvc.convertPhysicalToLogical(connMos, _taskSession);
		return connMos;
	}

	private ObjectType getObjectType()throws SmApiException{
		return getContext().getScreen().getAssociatedObjectType();
	}

	/**
	 * No expressions gives MatchAll; one expression is added with a null conjunction; two or more
	 * are set together with their conjunctions.
	 */
	private ScopeMatchConstraint buildScopeRuleFilter(RawDataCollection rawFilterData) throws Exception {
		GenericAttributeFilter doFilter = new GenericAttributeFilter(getObjectType());

		Vector expressions = new Vector();
		Vector conjunctions = new Vector();
		getExpressionsConjunctions(rawFilterData,expressions,conjunctions);

		if (expressions.size() == 0)
			return new MatchAll();

		if (expressions.size() == 1) {
			AttributeExpression expression = (AttributeExpression)expressions.elementAt(0);
			doFilter.addExpression(null,expression);
		} else 
			doFilter.setExpressions(expressions,conjunctions);

		return doFilter;
	}

	/**
	 * Friendly names in the order audit, then report snapshot; getJNDINameFromFriendlyName must
	 * recognise each one listed here.
	 */
	private List getAvailableJNDIs() {
		List jndis = new Vector();
		jndis.add(Localizer.getInstance().getLocalizedString("page.standardsearch.connection.audit.ds" + ".friendly.name"));
		jndis.add(Localizer.getInstance().getLocalizedString("page.standardsearch.connection.reportsnapshot.ds" + ".friendly.name"));


		return jndis;
	}

	/**
	 * Builds a blank connection object and fills it from the data source behind the chosen
	 * friendly name; fields the lookup could not find stay as empty strings.
	 */
	private Vector loadJNDIObjectInfo(String selectedJNDIName) throws Exception{
		ConnectionManagedObjectProvider provider = (ConnectionManagedObjectProvider) getContext().getImsEnvironment().
		getManagedObjectProvider(getContext().getScreen().getAssociatedObjectType());
		AttributeRightsCollection attributeCollection = new AttributeRightsCollection();
		//we need to add the attributes for a blank mo
		Hashtable attributeNames = new Hashtable();
		//add the blank MO
		ConnectionManagedObject mo = provider.createManagedObject(attributeNames, attributeCollection);
		// An unknown friendly name maps to null, and any lookup or connection failure inside
		// getJNDIMetaData still yields the empty-string defaults.
		Map jndiInfo = getJNDIMetaData(getJNDINameFromFriendlyName(selectedJNDIName));
		//fill info
		mo.setConnectionName(selectedJNDIName);
		mo.setConnectionDescription(Localizer.getInstance().getLocalizedString("attribute.displayName.connection.DERIVED_FROM") + " " + selectedJNDIName);
		mo.setHostName((String)jndiInfo.get(DB_SERVER));
		mo.setPort((String)jndiInfo.get(PORT));
		mo.setDatabaseName((String)jndiInfo.get(DB_NAME));
		mo.setUserID((String)jndiInfo.get(USER_NAME));
		mo.setDatabaseDriver((String)jndiInfo.get(DB_DRIVER));
		mo.setDatabaseType((String)jndiInfo.get(DB_TYPE));
		mo.setProtoCol(PROTOCOL_JDBC);
		Vector jndiObjs = new Vector();
		jndiObjs.add(mo);

		return jndiObjs;
	}

	/**
	 * Matches the selected name exactly against each localized friendly name and returns its
	 * alias; a name that matches neither returns null.
	 */
	private String getJNDINameFromFriendlyName(String selectedJNDIName) {
		//Use audit_ds
		String friendlyName = Localizer.getInstance().getLocalizedString("page.standardsearch.connection.audit.ds" + ".friendly.name");
		if (friendlyName.equals(selectedJNDIName))
			return "alias_audit_ds";

		//Use report snapshot ds
		friendlyName = Localizer.getInstance().getLocalizedString("page.standardsearch.connection.reportsnapshot.ds" + ".friendly.name");
		if (friendlyName.equals(selectedJNDIName))
			return "alias_report_ds";
		
		
		return null;
		
	}
	
	/**
	 * Looks up the data source, opens a connection to read its metadata, and merges the parsed URL
	 * parts over the empty defaults.
	 */
	private Map getJNDIMetaData(String selectedJNDIName){

		Map<String,String> dbSettings = initJNDIMapWithDefaults();
		try{
		  ServiceLocator serviceLocator = ServiceLocator.getInstance();
		  DataSource dataSource = null;

    	try{
        dataSource = (DataSource) serviceLocator.lookup(selectedJNDIName);
      }
  		catch (NameNotFoundException e){
    		// The name is tried once as given and, if it is not found, once more with the "java:"
    		// prefix.
    		dataSource = (DataSource) serviceLocator.lookup("java:"+selectedJNDIName);
      }
	
		  // try-with-resources closes the connection even when metadata reading or URL parsing
		  // throws.
		  try (Connection connection = dataSource.getConnection()) {
		  DatabaseMetaData metadata = connection.getMetaData();

		  String dbName = metadata.getDatabaseProductName();
		  // The driver class is chosen from the product name the database reports, not from the
		  // URL.
		  String driverName = DBConnectionUtil.getJDBCDriverForDB(dbName);

		  String username = metadata.getUserName();
		  String url = metadata.getURL();

		  //Get the Server, Port, Database
		  dbSettings.put(DB_DRIVER,driverName);
		  dbSettings.put(USER_NAME,username);

		  // splitURL returns null for products other than Oracle, SQL Server and MySQL; an empty
		  // map is put in its place so that putAll below cannot fail.
		  Map urlMap = splitURL(dbName,url);
		  if (urlMap == null) {
			  logger.error("The URL map is null.  The supported database are SQL Server and Oracle.");
			  urlMap = new HashMap<String, String>();
		  }

   	  // Parsed entries overwrite the defaults; keys the parser did not set keep their empty
   	  // strings.
   	  dbSettings.putAll(urlMap);
		  }

	   }
		catch(Exception e) {
			// Any failure is logged, and the map is returned as far as it was filled, with empty
			// strings elsewhere.
			logger.info( "Could not find specified data source \"" + selectedJNDIName, e); //if you cannot find it, just return what defaults you have and let the handler deal with it.
	}
		
		checkDBEntries(dbSettings);

		return dbSettings;
	}

	/**
	 * Oracle and SQL Server names are compared without case, MySQL with exact case; any other
	 * product returns null.
	 */
	private Map splitURL (String dbType, String url) {
		Map urlMap = null;

		if (DBConnectionUtil.ORACLE_DB.equalsIgnoreCase(dbType)) 
		  urlMap = getURLFromOracle(url);
        else
		if (DBConnectionUtil.SQL_SERVER_DB.equalsIgnoreCase(dbType)) 
		  urlMap = getURLFromSQLServer(url);
		else
			if (JDBCMetadataHelper.MYSQL.equals(dbType)) {
				urlMap = getURLFromMySQL(url);
			}
		return urlMap;
	}

	
	/**
	 * MySQL URLs share the Oracle host:port/db layout, so only the database type differs.
	 */
	private Map getURLFromMySQL(String url) {
		Map urlMap = getURLFromOracleType(url);
		urlMap.put(DB_TYPE, DBConnectionUtil.MYSQL_DB);
		return urlMap;
	}
	
	private Map getURLFromOracle(String url) {
		Map urlMap = getURLFromOracleType(url);
		urlMap.put(DB_TYPE, DBConnectionUtil.ORACLE_DB);
		return urlMap;
	}
	
	/*
	* This routine gets the server, port and database from a
	* connection url of the form used for Oracle and MySQL databases.
	* The url is assumed to be of the format:
	* ...//hostname:portnum/dbName
	*/
	private Map getURLFromOracleType(String url){
		Map<String, String> urlMap = new Hashtable<String, String>();

		try{
		  // Example: "jdbc:oracle:thin:@//dbhost:1521/ORCL?x=1" splits into
		  // "dbhost:1521/ORCL?x=1", then into "dbhost:1521" and "ORCL?x=1", giving server dbhost,
		  // port 1521 and database ORCL; a missing port or database throws an index error that is
		  // caught, leaving the entries set before it.
		  String[] entries = url.split("//");
		  if(entries.length > 1){
			  String[] nextentries = entries[1].split("/");
			  if(nextentries.length > 0){
				  String[] serverAndPort = nextentries[0].split(":");
				  urlMap.put(DB_SERVER,serverAndPort[0]);
				  urlMap.put(PORT,serverAndPort[1]);
				  urlMap.put(DB_NAME, nextentries[1].split("\\?")[0]);
			  }
		  }
		}
		catch(Exception e){
			logger.error("Could not parse the given connection URL:" + url,e);
		}

	  return urlMap;

	}

	/*
	* This routine gets the server, port and database from the 
	* default connection url for SQL server databases.  
	* The url is assumed to be of the format:
	* jdbc:datadirect:sqlServer://hostname:Port;InstanceName=InstanceName;DatabaseName=dbName
	*/
	private Map<String, String> getURLFromSQLServer(String url){
		// The type is set before parsing, so it is kept even if parsing fails.
		Map<String, String> urlMap = new Hashtable<String, String>();
		urlMap.put(DB_TYPE,SQL_SERVER_NAME);
		
		try{
		  String[] entries = url.split("//");
		  if(entries.length > 1){
			  String[] nextentries = entries[1].split(";");
			  if(nextentries.length > 0){
				  String[] serverAndPort = nextentries[0].split(":");
				  urlMap.put(DB_SERVER,serverAndPort[0]);
				  urlMap.put(PORT,serverAndPort[1]);
				  for(int i=0;i<nextentries.length;i++){
					  String val = nextentries[i].toLowerCase();
					  if(UtilMethods.empty(val))
					    continue;
					  // The loop stops at the first segment that starts with the keyword, so a
					  // later DatabaseName entry is ignored.
					  if(val.startsWith(DB_NAME_KEYWORD)){
					    urlMap.put(DB_NAME,nextentries[i].substring(DB_NAME_KEYWORD.length()+1).trim());
					    break;
					  }
				  }
			  }
		  }
		}
		catch(Exception e){
			logger.error("Could not parse the given connection URL:" + url,e);			
		}
	
	  return urlMap;
	}

	
	/**
	 * Only logs a warning for each of server, port, name and type that is empty; the map itself is
	 * left as it is.
	 */
	private void checkDBEntries(Map urlMap){
		
		try{
		  if(UtilMethods.empty((String) urlMap.get(DB_SERVER)))
			logger.warn("Connection Management JDBC Connection:Database Server information is not found.");
		  if(UtilMethods.empty((String) urlMap.get(PORT)))
				logger.warn("Connection Management JDBC Connection:Database Port information is not found.");
		  if(UtilMethods.empty((String) urlMap.get(DB_NAME)))
				logger.warn("Connection Management JDBC Connection:Database name information is not found.");
		  if(UtilMethods.empty((String) urlMap.get(DB_TYPE)))
				logger.warn("Connection Management JDBC Connection:Database type information is not found.");
		}
		catch(Exception e){
		  logger.error( e.getMessage() + e);
		}
	}

	/**
	 * All six keys start as empty strings, so the reads in loadJNDIObjectInfo find a value even
	 * when nothing could be looked up.
	 */
	private Map<String, String> initJNDIMapWithDefaults(){
		Map<String,String> dbSettings = new Hashtable<String,String>();

		dbSettings.put(DB_SERVER, "");
		dbSettings.put(PORT, "");
		dbSettings.put(DB_NAME, "");
		dbSettings.put(USER_NAME,"");
		dbSettings.put(DB_DRIVER,"");
		dbSettings.put(DB_TYPE,"");

		return dbSettings;
	}
	
	
}
