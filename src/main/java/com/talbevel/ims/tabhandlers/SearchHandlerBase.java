package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.xmlwriter.XSDWriter;
import com.talbevel.imapi.ScreenHandlerMetaDataContext;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.ims.LogicalAttributeDef;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;
import com.talbevel.ims.tews6.SchemaHelper;
import com.talbevel.ims.tews6.SchemaModKeyBeanAdapter;
import com.talbevel.ims.tews6.SchemaObject;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.Group;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.AttributeExpression;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GenericAttributeFilter;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.GlobalOrg;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgMembershipConstraint;
import com.talbevel.llsdk6.imsapi.policy.rule.constraints.OrgScopeConstraint;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.provider.OrganizationProvider;
import com.talbevel.llsdk6.imsapi.search.SearchExpression;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ConjunctionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import com.talbevel.llsdk6.imsapi.type.ScopeSecurityType;
import com.talbevel.llsdk6.imsapi.type.SearchDepthType;
import com.talbevel.llsdk6.imsimpl.paging.PagingContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.llsdk6.imsimpl.paging.SortRule;
import com.talbevel.rtl.jce.JSafeTools;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Base for search screen handlers. It turns search-screen filter rows and the Filter.<index>.*
 * config properties into search expressions or attribute filters, resolves the organization and
 * group a search is scoped to, builds paging and sort settings, and emits the request and result
 * XML schema for the task.
 */
public abstract class SearchHandlerBase extends ScreenHandlerBase implements SearchHandler{

  private static final long serialVersionUID = 252664994364059791L;

  //config strings
  public static final String FIELD="Field";
  public static final String VALUE="Value";
  public static final String OP="Op";
  public static final String CONJ="Conj";
  public static final String ORGTREE="OrgTree";
  public static final String SELECT="Select";
  public static final String EXPAND="Expand";
  public static final String ORG="Organization";
  public static final String ANDLOWER="AndLower";

  //constants for the paging - publically available by whoever instantiates the hander
  public static final String CONFIG_SORTORDER = "SortOrder";
  public static final String PAGE_SIZE = "ResultPageSize";
  public static final String MAX_ROWS = "ResultMaxRows";
  protected static final String GROUP_ID = "Group.UniqueName";
  protected static final String ORG_ID = "Organization.UniqueName";

  /**
   * Shared by all instances. Having no elements, it can never be exhausted by a caller, and it is
   * passed as the attribute list for group lookups.
   */
  protected static final Enumeration EMPTY = (new Vector()).elements();

  protected SecurityObject _securityPolicy = null;
  protected SearchHandler _orgPicker = null;
  protected SearchHandler _groupSelector = null;

  protected boolean _secondarySearch = true;

  //hold the TabHandlerContext
  protected TabHandlerContext thContext = null;

  /**
   * The _additionalScreenAttributes variable is a collection of the attributes configured on the search screen
   * including the ones configured for Logical Attribute Handler.  It is intended to be optional and
   * for internal use only.
   */
  protected Set<String> _additionalSearchScreenAttributes = new HashSet<String>();

  /**
   * The list of result screen attributes.  This set should be set in the process of creating the search handler.
   * If not set, then the attribute rights of the base screen handler are used.
   */
  protected Set<String> _resultAttributes = null;

  //field config keys used for sorting
  private static final String CONFIG_SECTION = "Config";
  private static final String CONFIG_FOR_LAH = "ForLAH";
  private static final String CONFIG_SORTABLE = "Sortable";
  private static final String CONFIG_SORTATTR = "SortAttribute";
  private static final String CONFIG_SORTDESC = "SortDescending";

  /**
   * Set the security policy on this tab handler
   * @param p
   */
  public void setSecurity(SecurityObject p){
    _securityPolicy = p;
  }

  /**
   * Indicate that this is a search / create operation
   */
  public void setPrimarySearch(){
    _secondarySearch = false;
  }

  /**
   * Copies the given names into this handler's own set. Null leaves the set empty.
   */
  public void setAdditionalSearchScreenAttributes(Set<String> attributes) {
    _additionalSearchScreenAttributes.clear();
    if (attributes != null) {
      _additionalSearchScreenAttributes.addAll(attributes);
    }
  }

  /**
   * Keeps the caller's set itself, not a copy. Null restores the base screen handler's attribute
   * rights.
   */
  public void setResultAttibutes(Set<String> resultAttributes) {
    _resultAttributes = resultAttributes;
  }

  /**
   * Return the attribute names associated with the search screen and including any logical attributes that
   * are attached to this screen handler.
   *
   * @return  The list of attributes including any attributed managed by the Logical Attribute Handler.
   */
  public Set<String> getSearchAttributes() throws Exception {

    Set<String> results = new HashSet<String>();

    Vector<ScreenField> searchScreenFields = getSearchScreenFields();
    if (searchScreenFields != null) {
      for (ScreenField searchScreenField : searchScreenFields) {
        String attributeName = searchScreenField.getAssociatedAttributeName();
        // Fields with no associated attribute, or only whitespace, are left out. The result is
        // what filter rows are checked against, so a field missing from it makes any filter on it
        // fail with 4064.
        if (attributeName != null && !attributeName.trim().isEmpty()) {
          results.add(attributeName);
        }
      }
    }

    // Add in the attributes that were used only by the Logical Attribute Handler and not exposed on the screen.
    results.addAll(_additionalSearchScreenAttributes);

    return results;
  }

  /**
   * When a special result screen is used for search, we return only those attributes (when such attribute exists in search object class).
   */
  @Override
  public AttributeRightsCollection getAttributeRightsCollection() throws Exception{
    // With no result attributes set, the base screen handler's rights apply unchanged.
    if (_resultAttributes == null) {
      return super.getAttributeRightsCollection();
    }

    ManagedObjectProvider<?> mop = _screen.getEnvironment().getManagedObjectProvider(_screen.getAssociatedObjectType());
    ImsManagedObjectDefinition mod = mop.getManagedObjectDefinition();
    Vector<ImsManagedObjectAttrDefinition> attributeDefinitions = mod.getAttributeDefinitions();
    AttributeRightsCollection collection = new AttributeRightsCollection();

    // Blank names are skipped. Names that match neither a physical nor a logical attribute are
    // dropped without an error.
    for (String resultAttribute : _resultAttributes) {

      if (resultAttribute == null || resultAttribute.trim().isEmpty()) {
        continue;
      }

      // Search for this attribute amongst the physical attributes.  If we
      // can't find it, we'll look in the logical attributes.
      ImsManagedObjectAttrDefinition matchingAttribute = null;
      for (ImsManagedObjectAttrDefinition definition : attributeDefinitions) {
        // Extended attributes are never matched here. Well-known attributes are matched by their
        // well-known name, and all others by their physical name.
        if (definition.isExtendedAttribute()) {
          continue;
        }

        if (definition.isWellKnownAttr()) {
          if (definition.getWellKnownAttr() != null && resultAttribute.equals(definition.getWellKnownAttr())) {
            matchingAttribute = definition;
            break;
          }
        } else {
          if (definition.getPhysicalName() != null && resultAttribute.equals(definition.getPhysicalName())) {
            matchingAttribute = definition;
            break;
          }
        }
      }

      // Physical result attributes are read-only. Logical ones below are read-write, and so is
      // every logical and physical attribute managed by the same logical attribute handler.
      if (matchingAttribute != null) {
        // "Physical" attribute matched
        AttributeRight right = new AttributeRight(resultAttribute, PermissionType.READONLY);
        collection.addEntry(right);
      }
      else if (InternalServiceAccessor.getLogicalAttributeService().isLogical(resultAttribute)) {
        LogicalAttributeDef logicalHandler = InternalServiceAccessor.getLogicalAttributeService().getLogicalAttributeDefByLogicalAttributeName(_taskSession.getIMSEnvironment(),
          resultAttribute, _screen.getAssociatedObjectType());
        if (logicalHandler != null) {

          // Logical attribute matched.  A LAH was found that recognizes this attribute.
          // Add an entry for the logical attribute and any additional logical or physical
          // attributes that may be managed by the LAH.
          AttributeRight right = new AttributeRight(resultAttribute, PermissionType.READWRITE);
          collection.addEntry(right);
          for (String logicalAttr : logicalHandler.getLogicalAttributes().values()) {
            collection.addEntry(new AttributeRight(logicalAttr, PermissionType.READWRITE));
          }
          for (String phisicalAttr : logicalHandler.getPhysicalAttributes().values()) {
            collection.addEntry(new AttributeRight(phisicalAttr, PermissionType.READWRITE));
          }
        }
      }
    }

    // Retain the entries for default attributes as well.
    collection.setFetchDefaultAttrs(true, PermissionType.READONLY);

    // Default attributes are fetched read-only as well, in addition to the entries added above.
    return collection;
  }

  /**
   * True only after setPrimarySearch(); every handler starts as a secondary search.
   */
  public boolean isPrimarySearch(){
    if (_secondarySearch){
      return false;
    }
    return true;
  }

  /**
   * With no security policy set, searching is always permitted.
   */
  public boolean isSearchPermitted(){
    if (_securityPolicy != null){
      return _securityPolicy.isSearchPermitted();
    }
    return true;
  }

  public SecurityObject getSecurity(){
    return _securityPolicy;
  }

  /**
   * Return the list of ScreenFields of the search screen.
   */
  public Vector getSearchScreenFields() throws Exception{
    return _screen.getScreenFields("SearchFields");
  }

  /**
   * Return the list of ScreenFields of the search results.
   */
  public Vector getSearchResultsFields() throws Exception{
    return _screen.getScreenFields("ResultFields");
  }


  //utility function to populate filter expressions with the defaults set in the Filter.<index>.* config properties
  protected void applyDefaultFilter(Vector filter) throws Exception{
    String attributeName = "";
    String attributeValue = "";
    String op = "";
    String index = "";

    String key = "";

    // Only Filter.<n>.Field keys start an expression. Unlike applyDefaultDOFilter, the result
    // follows the config's enumeration order, and no conjunctions are kept.
    for (Enumeration e = _configProperties.keys (); e.hasMoreElements (); ){
      key = (String) e.nextElement();

      if (!(key.startsWith("Filter.") && key.endsWith(".Field"))){ //only want filter lines
        continue;
      }
      try{
        // A Field without a matching Value is logged and skipped. Other entries are still
        // processed.
        index = getIndex(key);
        attributeName = _configProperties.getString (key);
        attributeValue = _configProperties.getString ("Filter." + index + "." +  VALUE);

        OperatorType operator = OperatorType.EQUALS;
        try{
          // A missing Op means EQUALS.
          op = _configProperties.getString ("Filter." + index + "." +  OP);
          operator = OperatorType.fromString(op);
        }catch(AttributeNotPresentException ex){
          //default to Equals if no operator is configured
          operator = OperatorType.EQUALS;
        }

        SearchExpression expression = new SearchExpression(attributeName, operator, attributeValue);
        filter.add(expression);

      }
      catch(AttributeNotPresentException ex){
          TheContainer.logErrorMessage("Default filter is missing field information");
      }
    }
  }

  /**
   * Applies a default filter to a GenericAttributeFilter
   * @param filter
   * @param filterClass
   */
  protected GenericAttributeFilter applyDefaultDOFilter(GenericAttributeFilter filter,
      Class<? extends GenericAttributeFilter> filterClass) throws Exception {
    return applyDefaultDOFilter(filter, filterClass, (ObjectType)null);
  }

  /**
   * Applies a default filter to a GenericAttributeFilter.  If <i>filter</i> is null, a new filter of
   * <i>filterClass</i> is created, using <i>objectType</i> when it is non-null
   * @param filter - the filter to have attributes added to
   * @param filterClass - the class of the filter to create if <i>filter</i> is null
   * @param objectType - the object type of the resulting object.  Will be used if <i>filter</i> is null
   * @throws Exception
   */
  protected GenericAttributeFilter applyDefaultDOFilter(GenericAttributeFilter filter,
      Class<? extends GenericAttributeFilter> filterClass, ObjectType objectType) throws Exception {

    String attributeName = "";
    String attributeValue = "";
    String op = "";
    String conjunction = "";
    String index = "";

    String key = "";

    //need to be able to sort the filters into the right order
    Map<Integer, Vector<Object>> sortedFilters = new TreeMap<Integer, Vector<Object>>();

    //put all the field filters into the treemap with each having their index into config as the map key
    for (Enumeration e = _configProperties.keys (); e.hasMoreElements (); ){
      key = (String) e.nextElement();

      if (!(key.startsWith("Filter.") && key.endsWith(".Field"))){ //only want filter lines
        continue;
      }
      try{
        // The index is the text between the first and last dot of the key. It must parse as an
        // integer for the TreeMap below. A non-numeric index throws NumberFormatException, which
        // is not caught here and propagates to the caller. Keys that parse to the same integer,
        // such as "Filter.1.Field" and "Filter.01.Field", share one slot, and whichever is
        // enumerated later replaces the other.
        index = getIndex(key);
        attributeName = _configProperties.getString (key);
        attributeValue = _configProperties.getString ("Filter." + index + "." +  VALUE);

        OperatorType operator = OperatorType.EQUALS;
        try{
          op = _configProperties.getString ("Filter." + index + "." +  OP);
          operator = OperatorType.fromString(op);
        }catch(AttributeNotPresentException ex){
          //default to Equals if no operator is configured
          operator = OperatorType.EQUALS;
        }

        ConjunctionType conj = ConjunctionType.AND;
        try{
          conjunction = _configProperties.getString ("Filter." + index + "." +  CONJ);
          conj = ConjunctionType.fromString(conjunction);
        }catch(AttributeNotPresentException ex){
          //default to AND if no conjunction is configured
          conj = ConjunctionType.AND;
        }

        //add the filter to the sorted filters
        Vector<Object> tempHolder = new Vector<Object>();
        // Each slot holds the expression at position 0 and its conjunction at position 1. The loop
        // below casts by these positions, so the order of these two adds must not change.
        AttributeExpression expression = new AttributeExpression(attributeName, operator, attributeValue);
        tempHolder.add(expression);
        tempHolder.add(conj);

        //store in treemap with the key being the index
        sortedFilters.put(Integer.valueOf(index), tempHolder);

      }
      catch(AttributeNotPresentException ex){
          TheContainer.logErrorMessage("Default filter is missing field information");
      }
    } //end for

   //now iterate over the treemap, pulling out the expression and conj and adding to the filter in index order
   for(Integer curIndex : sortedFilters.keySet()){
     // Config keys enumerate in no defined order, so the TreeMap is what puts the expressions in
     // numeric index order: 2 comes before 10, unlike string order. The conjunction stored with an
     // index joins that expression to the one before it.
     Vector<?> curTempHolder = sortedFilters.get(curIndex); //get the values

     AttributeExpression curExp = (AttributeExpression) curTempHolder.elementAt(0);
     ConjunctionType curConjType = (ConjunctionType) curTempHolder.elementAt(1);

     // The filter is only created once at least one Filter.<n>.Field entry exists. With no entries
     // and a null filter, null is returned. filterClass must have a no-argument constructor, or
     // one taking a single ObjectType when objectType is given.
     if (filter == null) {
       if (objectType == null) {
         filter = filterClass.newInstance();
       } else {
         Constructor<? extends GenericAttributeFilter> cons = filterClass.getDeclaredConstructor(new Class[] {ObjectType.class});
         filter = cons.newInstance(new Object[] {objectType});
       }

       // Its the first one so we assume its not supposed to have a conjunction
       filter.addExpression(null, curExp);
     }
     // Apply a conjunction
     else if (curIndex == 0) {
       // When a filter was passed in, index 0 is always joined to its existing expressions with
       // AND, and any configured Conj.0 is ignored. When the filter was created here, the lowest
       // index instead gets a null conjunction in the branch above.
       filter.addExpression(ConjunctionType.AND, curExp);  //it is an attribute filter, so and' all conditions
     } else{
       filter.addExpression(curConjType, curExp);
     }
   }

   return filter;
  }

  /**
   * most config strings are in the form xxx.0.xxx and this splits the 0 num out
   * @param key
   * @return
   */
  private String getIndex(String key){
    // Example: "Filter.12.Field" gives "12". A key with more dots, such as "Filter.a.b.Field",
    // gives "a.b".
    int beginOffSet = key.indexOf(".") + 1;
    int endOffSet = key.lastIndexOf(".");
    return key.substring(beginOffSet,endOffSet);
  }


  protected Vector buildFilter(RawDataCollection rawFilterData) throws Exception{
    String attributeName="";
    String value = "";
    String op="";
    String conjunction="";

    Vector addSearch = new Vector();
    // Only fields on the search screen, or in the additional attribute set, may be filtered. Any
    // row that breaks a rule throws at once.
    Set<String> searchAttributes = getSearchAttributes();

    TheContainer.logDebugMessage("The SearchScreenAttributes are " + searchAttributes + " for task " + _taskSession.getTSContext().getTask().getFriendlyName());

    //get all the filter info
    SearchExpression searchExpression = null;

    Vector filters = rawFilterData.getDataByAction(FIELD); //filter is a bunch of filters
    for(int i=0; i<filters.size(); i++){
      RawData filter = (RawData) filters.elementAt(i);
      attributeName = filter.getValue();
      TheContainer.logDebugMessage("Processing filter data for task search ");

      if (attributeName.length() > 0){
        if(searchAttributes.contains(attributeName)){

          TheContainer.logDebugMessage("Attribute " + attributeName + " is in search and is allowed");
          //value
          RawData filterValue = rawFilterData.getIndexActionData(filter.getIndex(), VALUE);
          if(filterValue == null){
              TheContainer.logErrorMessage ("Unable to add filter to user search - value not specified");
              IMSException imsEx = new IMSException();
              Object params[] = {getAttributeDisplayName(attributeName)};
              imsEx.addUserMessage("4065", params);
              throw imsEx;
          }

          // The value is trimmed, so a value of only spaces counts as missing.
          value = filterValue.getValue().trim();
          if (value==null || value.length()==0){
              TheContainer.logErrorMessage ("Unable to add filter to user search - value not specified");
              IMSException imsEx = new IMSException();
              Object params[] = {getAttributeDisplayName(attributeName)};
              imsEx.addUserMessage("4065", params);
              throw imsEx;
          }

          TheContainer.logDebugMessage("Processsing filter " + attributeName + "= " + value);

          //op
          RawData opFilter = rawFilterData.getIndexActionData(filter.getIndex(), OP);
          if(opFilter == null){
              TheContainer.logErrorMessage ("Unable to add filter to user search - op not specified");
              IMSException imsEx = new IMSException();
              Object params[] = {getAttributeDisplayName(attributeName)};
              imsEx.addUserMessage("4066", params);
              throw imsEx;

          }
          op = rawFilterData.getIndexActionData(filter.getIndex(), OP).getValue();

          if (op.length()==0){
              TheContainer.logErrorMessage ("Unable to add filter to user search - op not specified");
              IMSException imsEx = new IMSException();
              Object params[] = {getAttributeDisplayName(attributeName)};
              imsEx.addUserMessage("4066", params);
              throw imsEx;
          }
          OperatorType opType = OperatorType.fromString(op);

          //conj
          RawData conjFilter = rawFilterData.getIndexActionData(filter.getIndex(), CONJ);
          ConjunctionType conType = ConjunctionType.UNKNOWN;
          // A missing Conj is only logged when the row is not the last. The expressions returned
          // carry no conjunctions.
          if(conjFilter == null){
            if (i<filters.size()-1){ //if not last filter then there must be conj filter too
              TheContainer.logErrorMessage("No conjunction type specified ... assuming AND");
              conType = ConjunctionType.AND;
            }

          }else{
            conjunction = rawFilterData.getIndexActionData(filter.getIndex(), CONJ).getValue();
            if(conjunction.length()==0) {
              TheContainer.logErrorMessage("No conjunction type specified ... assuming AND");
              conType = ConjunctionType.AND;
            }
            else{
                conType = ConjunctionType.fromString(conjunction);
            }
          }

          searchExpression = new SearchExpression(attributeName, opType, value);
          TheContainer.logDebugMessage("Adding search expression " + searchExpression);
          addSearch.add(searchExpression);
        }
        else{
            TheContainer.logErrorMessage("Attribute: " + attributeName + "is not on search screen  - not included in search");
            IMSException imsEx = new IMSException();
            Object params[] = {getAttributeDisplayName(attributeName)};
            imsEx.addUserMessage("4064", params);
            throw imsEx;
        }
      }else{
          TheContainer.logErrorMessage("Unable to add filter to user search - attributeName not specified");
          IMSException imsEx = new IMSException();
          Object params[] = {};
          imsEx.addUserMessage("4063", params);
          throw imsEx;
      }
    }
    return addSearch;
  }

  private ObjectType getObjectType() throws Exception {
    return getContext().getScreen().getAssociatedObjectType();

  }

  /**
   * Builds a list which contains the attribute name and the value of field from the search filter
   * @param rawFilterData
   * @return a list containing two items: Field, Value or null if errors occur (and added the overall errors to the taskSession obj)
   * @throws Exception
   */
  protected Vector<String> processRawDataFilter(RawDataCollection rawFilterData, RawData filter) throws Exception{
    // Unlike the builders, this records the error on the task session and returns null instead of
    // throwing. The returned vector is always [attribute name, trimmed value].
    String attributeName="";
    String value = "";

    //get all the filter info
    Vector<String> values = null;

    attributeName = filter.getValue().trim();

    RawData filterValue = rawFilterData.getIndexActionData(filter.getIndex(), VALUE);
    value = (filterValue == null) ? "" : filterValue.getValue().trim();
    TheContainer.logDebugMessage("Processsing filter " + attributeName + "= " + value);

    TabHandler th = getTabHandler();
    String tabName = null;
    if (th != null) tabName = th.getTagName();

    if (attributeName != null && !attributeName.isEmpty()) {
      if(value == null || value.length()==0){
          TheContainer.logErrorMessage ("Unable to add filter to user search - value not specified");
          IMSException imsEx = new IMSException();
          Object params[] = {getAttributeDisplayName(attributeName)};
          imsEx.addUserMessage("4065", params);
          TaskErrorObject taskError = imsEx.createTaskErrorObject(_taskSession.getLocale(), "4065", params, "",
              ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, tabName);
          _taskSession.addErrorObject(taskError);
      }  else {
        values = new Vector<String>();
        values.add(attributeName);
        values.add(value);
        return values;
      }
    }  else {
        TheContainer.logErrorMessage("Unable to add filter to user search - attributeName not specified");
        IMSException imsEx = new IMSException();
        Object[] params = new Object[0];
        imsEx.addUserMessage("4063", params);
        TaskErrorObject taskError = imsEx.createTaskErrorObject(_taskSession.getLocale(), "4063", params, "",
            ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, tabName);
        _taskSession.addErrorObject(taskError);
    }
      return null;
  }

  /**
   * Builds an attribute filter and sets on the supplied <i>filter</i> object
   *
   * @param rawFilterData  - the raw data which contains the expression elements and conjunction info
   * @param filter - the type of filter to be used.
   */
  protected <T extends GenericAttributeFilter> T buildAttributeFilter(RawDataCollection rawFilterData, T filter) throws Exception{
    Vector<AttributeExpression> expressions = new Vector<AttributeExpression>();
    Vector<ConjunctionType> conjunctions = new Vector<ConjunctionType>();

    getExpressionsConjunctions(rawFilterData, expressions, conjunctions);

    // With no rows, null is returned instead of the filter that was passed in, so callers must
    // handle null. With one row, any conjunction is dropped and the expression is added with a
    // null conjunction.
    switch (expressions.size()) {
    case 0:
      filter = null;
      break;
    case 1:
      AttributeExpression expression = expressions.elementAt(0);

      // Yes, we set a filter for a single expression
      filter.addExpression(null, expression);
      break;
    default:
      // With two or more rows, the expressions and conjunctions go to the filter as collected.
      // Pairing them up is left to the filter.
      filter.setExpressions(expressions,conjunctions);
    } // end switch

    return filter;

  }

  /**
   * retrieve the attribute filter expressions and conjunctions based off of the raw data filters.
   *
   * @param rawFilterData  - the raw data which contains the expression elements and conjunction info
   * @param expressions - the out param holding the expressions
   * @param conjunctions - the out param holding the conjunctions
   */
  protected void getExpressionsConjunctions(RawDataCollection rawFilterData,
      Vector<AttributeExpression> expressions, Vector<ConjunctionType> conjunctions) throws Exception {
    String attributeName="";
    String value = "";
    String op="";
    String conjunction="";

    Set<String> searchAttributes = getSearchAttributes();

    TheContainer.logDebugMessage("The SearchScreenAttributes are " + searchAttributes + " for task " + _taskSession.getTSContext().getTask().getFriendlyName());

    //get all the filter info
    AttributeExpression searchExpression = null;

    Vector<RawData> filters = rawFilterData.getDataByAction(FIELD); //filter is a bunch of filters

    //get tab handler name
    String tabName = null;
    // The tab tag comes from the tab handler, or from the TabHandlerContext when there is no tab
    // handler. It labels every error recorded below. It also lets the
    // ActiveDirectoryAccountTemplateGroups tab use fields that are not on the search screen.
    TabHandler th = getTabHandler();
    if(th != null){
      tabName = th.getTagName();
    }else if(getThContext() != null){
      tabName = getThContext().getTabTag();
    }

    // Every failure is both recorded on the task session and thrown. The first bad row stops
    // processing, and any expressions already added stay in the caller's vectors.
    for(int i=0; i<filters.size(); i++){
      RawData filter = filters.elementAt(i);
      attributeName = filter.getValue();
      TheContainer.logDebugMessage("Processing filter data for task search ");

      //make sure the attribute name exists
      if(attributeName.isEmpty()) {
          TheContainer.logErrorMessage("Unable to add filter to user search - attributeName not specified");
          IMSException imsEx = new IMSException();
          Object[] params = new Object[0];
          imsEx.addUserMessage("4063", params);
          TaskErrorObject taskError = imsEx.createTaskErrorObject(_taskSession.getLocale(), "4063", params, "",
              ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, tabName);
          _taskSession.addErrorObject(taskError);

          throw imsEx;
      }

      //if filter element is on searchscreen or Active Directory Account Template then include
      if(searchAttributes.contains(attributeName) || "ActiveDirectoryAccountTemplateGroups".equals(tabName)){

        //at this point, the attribuite iis allowed and can be processed
        TheContainer.logDebugMessage("Attribute " + attributeName + " is in search and is allowed");

        //value
        RawData filterValue = rawFilterData.getIndexActionData(filter.getIndex(), VALUE);
        if(filterValue == null){
            TheContainer.logErrorMessage ("Unable to add filter to user search - value not specified");
            IMSException imsEx = new IMSException();
            Object[] params = {getAttributeDisplayName(attributeName)};
            imsEx.addUserMessage("4065", params);
            TaskErrorObject taskError = imsEx.createTaskErrorObject(_taskSession.getLocale(), "4065", params, "",
                ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, tabName);
            _taskSession.addErrorObject(taskError);

            throw imsEx;
        }

        //make sure the value exists
        value = filterValue.getValue().trim();
        if (value==null || value.length()==0){
            TheContainer.logErrorMessage ("Unable to add filter to user search - value not specified");
            IMSException imsEx = new IMSException();
            Object[] params = {getAttributeDisplayName(attributeName)};
            imsEx.addUserMessage("4065", params);
            TaskErrorObject taskError = imsEx.createTaskErrorObject(_taskSession.getLocale(), "4065", params, "",
                ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, tabName);
            _taskSession.addErrorObject(taskError);

            throw imsEx;
        }

        TheContainer.logDebugMessage("Processsing filter " + attributeName + "= " + value);

        //op
        RawData opFilter = rawFilterData.getIndexActionData(filter.getIndex(), OP);
        if(opFilter == null){
            TheContainer.logErrorMessage ("Unable to add filter to user search - op not specified");
            IMSException imsEx = new IMSException();
            Object[] params = {getAttributeDisplayName(attributeName)};
            imsEx.addUserMessage("4066", params);
            TaskErrorObject taskError = imsEx.createTaskErrorObject(_taskSession.getLocale(), "4066", params, "",
                ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, tabName);
            _taskSession.addErrorObject(taskError);

            throw imsEx;
        }

        //make sure the op exists
        op = rawFilterData.getIndexActionData(filter.getIndex(), OP).getValue();
        if (op.length()==0){
            TheContainer.logErrorMessage ("Unable to add filter to user search - op not specified");
            IMSException imsEx = new IMSException();
            Object[] params = {getAttributeDisplayName(attributeName)};
            imsEx.addUserMessage("4066", params);
            TaskErrorObject taskError = imsEx.createTaskErrorObject(_taskSession.getLocale(), "4066", params, "",
                ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, tabName);
            _taskSession.addErrorObject(taskError);

            throw imsEx;
        }

        OperatorType opType = OperatorType.fromString(op);

        //conj
        RawData conjFilter = rawFilterData.getIndexActionData(filter.getIndex(), CONJ);
        // A conjunction is added when the row carries a Conj entry, and a row other than the last
        // without one gets AND. An empty Conj becomes AND. The conjunctions vector can therefore
        // only be shorter than the expressions vector by the last row, and position k belongs to row k.
        ConjunctionType conType = ConjunctionType.UNKNOWN;
        if(conjFilter == null){
          //we won't throw an error here because this might be a single expression
          if (i < filters.size()-1) {
            conType = ConjunctionType.AND;
          }
        } else {
          conjunction = rawFilterData.getIndexActionData(filter.getIndex(), CONJ).getValue();
          if(conjunction.length()==0) {
            TheContainer.logErrorMessage("No conjunction type specified ... assuming AND");
            conType = ConjunctionType.AND;
          } else {
              conType = ConjunctionType.fromString(conjunction);
          }
        }

        //need to prepend an asterisk when we're sending through an ends with or contains operator
        if((null != attributeName) && (null != opType) && ("%ACCOUNT_NAME%".equalsIgnoreCase(attributeName)) &&
            ("ENDS_WITH".equals(opType.getDisplayName()) ||
                ("CONTAINS".equalsIgnoreCase(opType.getDisplayName())))){
          // For %ACCOUNT_NAME% only, an ends-with or contains match gets a leading "*". Example:
          // CONTAINS with "smith" sends "*smith". The ENDS_WITH name is compared case-sensitively
          // and CONTAINS case-insensitively.
          value = "*" + value;
        }
        searchExpression = new AttributeExpression(attributeName, opType, value);

        //add to the supplied vector of expressions
        expressions.add(searchExpression);
        //add to supplied vector of conjunctions
        if (conType != ConjunctionType.UNKNOWN)
          conjunctions.add(conType);
      }
      else{
          TheContainer.logErrorMessage("Attribute: " + attributeName + "is not on search screen  - not included in search");
          IMSException imsEx = new IMSException();
          Object[] params = {getAttributeDisplayName(attributeName)};
          imsEx.addUserMessage("4064", params);
          TaskErrorObject taskError = imsEx.createTaskErrorObject(_taskSession.getLocale(), "4064", params, "",
              ProcessStep.DATAVALIDATE, ErrorLevel.ERROR, tabName);
          _taskSession.addErrorObject(taskError);

          throw imsEx;
      }
    } //end of for loop
  }

  protected OrgMembershipConstraint getOrgMembershipConstraint(RawDataCollection data) throws Exception{
    Organization org = getSearchOrganization(data);
    SearchDepthType depth = getSearchDepthType(data);

    OrgMembershipConstraint orgMembership = new OrgMembershipConstraint();
    try {
      if (depth == SearchDepthType.N){
        TheContainer.logDebugMessage("ADDING GlobalOrg " + org.getUniqueName() + " and LOWER");
        GlobalOrg globalOrg = new GlobalOrg(org.getUniqueName(), true);
        orgMembership.addIdentifier(globalOrg);
      }
      else{
        TheContainer.logDebugMessage("ADDING GlobalOrg " + org.getUniqueName());
        GlobalOrg globalOrg = new GlobalOrg(org.getUniqueName(), false);
        orgMembership.addIdentifier(globalOrg);
      }
    } catch(NoSuchObjectException ex){
      TheContainer.logErrorMessage("Unable to find org to fill in for org constraint ");
    }
    return orgMembership;
  }

  protected OrgScopeConstraint getOrgFilter(RawDataCollection data) throws Exception{
    Organization org = getSearchOrganization(data);
    SearchDepthType depth = getSearchDepthType(data);

    OrgScopeConstraint orgConstraint = new OrgScopeConstraint();
    try {
      // A subtree search also sets the search root to be included, which
      // getOrgMembershipConstraint does not do.
      if (depth == SearchDepthType.N){
        TheContainer.logDebugMessage("ADDING GlobalOrg " + org.getUniqueName() + " and LOWER");
        GlobalOrg globalOrg = new GlobalOrg(org.getUniqueName(), true);
        globalOrg.setIncludeSearchRoot(true);
        orgConstraint.addIdentifier(globalOrg);
      }
      else{
        TheContainer.logDebugMessage("ADDING GlobalOrg " + org.getUniqueName());
        GlobalOrg globalOrg = new GlobalOrg(org.getUniqueName(), false);
        orgConstraint.addIdentifier(globalOrg);
      }
      return orgConstraint;
    } catch(NoSuchObjectException ex){
      TheContainer.logErrorMessage("Unable to find org to fill in for org constraint ");
    }
    // Unlike getOrgMembershipConstraint, which returns an empty constraint, this returns null when
    // the organization can't be resolved.
    return null;
  }

  protected Organization getSearchOrganization(RawDataCollection data) throws Exception{
    //expect only one
    Vector orgData = data.getDataByParamName(ORG);

    // The first UniqueName entry that resolves is used. Names that do not resolve are only logged,
    // and the search then falls back to the root organization, so this method does not return null
    // for an unknown org.
    for (Iterator it = orgData.iterator(); it.hasNext();) {
      RawData orgSpecific = (RawData)it.next();
      if(orgSpecific.getModKey().equals("UniqueName")){
        OrganizationProvider op = InternalServiceAccessor.getOrgProvider(_taskSession.getIMSEnvironment());
        try{
          TheContainer.logDebugMessage("Searh contained an org - returning " + orgSpecific.getValue());
          return op.findOrg(orgSpecific.getValue(), null);
        }
        catch(NoSuchObjectException ex){
          TheContainer.logErrorMessage("Unable to find specified org " + orgSpecific.getValue() + " for search");
        }
      }
    }

    TheContainer.logDebugMessage("Search did not specify an org, returining the root org");
    return (InternalServiceAccessor.getImsEnvironment( _taskSession.getIMSEnvironment())).getRootOrganization();
  }

  protected Group getSearchGroup(HashMap data) throws Exception{

    Group group = null;
    // A missing Group.UniqueName key returns null. A key naming no group always throws 4074,
    // whether the provider returns null or throws NoSuchObjectException.
    if(data.containsKey(GROUP_ID)){

      String groupUniqueName = (String)data.get(GROUP_ID);
      try{
        group = (InternalServiceAccessor.getGroupProvider(_taskSession.getIMSEnvironment())).findGroup(groupUniqueName,EMPTY);
        if(group == null){
          IMSException imsEx = new IMSException();
          TheContainer.logErrorMessage("Can't find specified group " + groupUniqueName);
          Object[] params = {groupUniqueName};
          imsEx.addUserMessage("4074", params);
          throw imsEx;
        }
      }

      catch(NoSuchObjectException ex){
        if(group == null){
          IMSException imsEx = new IMSException();
          TheContainer.logErrorMessage("Can't find specified group " + groupUniqueName);
          Object[] params = {groupUniqueName};
          imsEx.addUserMessage("4074", params);
          throw imsEx;
        }
      }
    }
    return group;
  }


  protected SearchDepthType getSearchDepthType(RawDataCollection data) throws Exception{
    Vector orgData = data.getDataByParamName(ORG);
    // With no Organization data at all, the search covers the whole subtree. If Organization data
    // is present but AndLower is missing or false, it covers the base org only.
    if(orgData.isEmpty()) {
      TheContainer.logDebugMessage("NO SEARCHDEPTH WAS SPECIFIED FOR ORG - reutrning N");
      return SearchDepthType.N;
    }

    for (Iterator it = orgData.iterator(); it.hasNext();) {
      RawData orgSpecific = (RawData)it.next();
      if(orgSpecific.getModKey().equals(ANDLOWER)){
        // Only "1" or "true" in any case turns on the subtree search. Any other value, such as
        // "yes", means BASE.
        if (orgSpecific.getValue().equals("1") || orgSpecific.getValue().equalsIgnoreCase("True") ){
          TheContainer.logDebugMessage("NO SEARCHDEPTH N was specified");
          return SearchDepthType.N;
        }
      }
    }
    TheContainer.logDebugMessage("NO SEARCHDEPTH WAS BASE was specified");
    return SearchDepthType.BASE;
  }

  public SearchHandler getOrgSearchHandler(){
    // The org search handler is created once and cached. Without an OrgSearchScreen property this
    // returns null. Any failure other than a missing property throws a 4032 error carrying the
    // cause's message.
    if(_orgPicker == null && _configProperties.containsKey("OrgSearchScreen")){
      try{
        _orgPicker = (SearchHandler) TabHandlerHelper.createScreenHandler(_configProperties.getString("OrgSearchScreen"), _taskSession);
      }
    catch(AttributeNotPresentException e){
    }
    catch( Exception ex){
      TheContainer.logDebugThrowable(ex);
      TheContainer.logErrorMessage("Unable to create org Search Handler");
      IMSException imsEx = new IMSException();
      Object params[] = { ex.getMessage()};
      imsEx.addUserMessage("4032",params);
      throw imsEx;
      }
    }
    return _orgPicker;
  }

  public java.util.List getCreateTypes() throws Exception{
    return new Vector();
  }

  private boolean isStringEmpty(String s) {
      return s == null || s.length() < 1;
  }


  private String decryptUniqueName(String uniqueName) throws Exception {
      String envOID = this._taskSession.getIMSEnvironment();
      String encryptedUniqueName = uniqueName; // this should be encrypted
      String uName = null;
      // Null or empty input is returned unchanged without decrypting. When decryption yields null,
      // the original text is used, so a plain unique name passes through as given.
      if (!isStringEmpty(encryptedUniqueName)) {
          uName = JSafeTools.decryptText(envOID, encryptedUniqueName);
      }
      if (uName == null) {
          return uniqueName;
      }
      return uName;
  }

  protected ManagedObject getManagedObjectFromSubject(Map<String, String> filterData) throws Exception{
    return getManagedObjectFromSubject(filterData, getScreen().getAssociatedObjectType());
  }

  protected ManagedObject getManagedObjectFromSubject(Map<String, String> filterData, ImsEnvironment env) throws Exception{
    return getManagedObjectFromSubject(filterData,getScreen().getAssociatedObjectType(), env);
  }

  /**
   * Retrieve the ManagedObject underlying the request.  The subject is derived by searching through
   * filterData for a key starting with "Subject".  If "CreateCopy" is set to "1" or "true" (case-insensitive),
   * the object is retrieved without attribute rights.  The subject key is matched by its suffix:
   * UniqueName or OID (the value is decrypted first), otherwise FriendlyName, Name or UID.
   *
   * @param filterData
   * @return ManagedObject referred to by the subject
   * @throws Exception
   */
    protected ManagedObject getManagedObjectFromSubject(Map<String, String> filterData, ObjectType objectType) throws Exception{
      ManagedObject mo = null;
      String key = "";
      try
      {
        // Without any Subject key, a 5101 error is thrown. A NoSuchObjectException from any lookup
        // below becomes a 5102 error naming the key and value last examined.
        if (TabHandlerHelper.containsSubjectKey(filterData)) {
          Set keys = filterData.keySet();
          Iterator iter = keys.iterator();
          while (iter.hasNext()) {
            ManagedObjectProvider mop = InternalServiceAccessor.getManagedObjectProvider(_taskSession.getIMSEnvironment(),getScreen().getAssociatedObjectType());
            key = (String)iter.next();
            // The first key starting with "Subject" that ends in a known suffix decides the
            // lookup. The map's key order decides which key that is when several are present.
            // Subject keys with other suffixes are skipped, and if none qualify the method returns
            // null.
            if (key.startsWith("Subject")) {
              String value = filterData.get(key);
              boolean isCopy = false;
              // CreateCopy of "1" or "true" in any case loads the object with no attribute rights
              // and skips the logical-attribute conversion.
              String createCopy = filterData.get("CreateCopy");
              if ("1".equals(createCopy) ||
                  "true".equalsIgnoreCase(createCopy)) {
                isCopy = true;
              }
              // This test must come before the Name test below, because "UniqueName" also ends
              // with "Name". Only UniqueName and OID values go through decryption.
              if (key.endsWith("UniqueName") || key.endsWith("OID")) {
                value = decryptUniqueName(value);
                if (isCopy) {
                  mo = mop.getManagedObject(value, null);
                  return mo;
                }
                else {
                  // The value is first used as an identifier. If no object has that identifier, it
                  // is then used as a search key before the error is raised.
                  try {
                    mo = mop.getManagedObject(value, getAttributeRightsCollection());
                  }
                  catch(NoSuchObjectException ex) {
                    mo = mop.findManagedObject(value, getAttributeRightsCollection());
                  }
                  // Converts physical attribute values on the loaded object to logical ones, so
                  // only the non-copy path gets logical attributes.
                  InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(mo, _taskSession);
                  return mo;
                }
              }
              else if (key.endsWith("FriendlyName") || key.endsWith("Name") || key.endsWith("UID")) {
                // FriendlyName, Name and UID values are always resolved by a search, never by a
                // direct identifier lookup.
                if (isCopy) {
                  mo = mop.findManagedObject(value, null);
                  return mo;
                }
                else {
                  mo = mop.findManagedObject(value, getAttributeRightsCollection());
                  InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(mo, _taskSession);
                  return mo;
                }
              }
            }
          }
          return null;
        }
        else {
          IMSException imsEx = new IMSException();
          TheContainer.logErrorMessage("Copy object was requested, but subject data not specified");
          Object[] params = new Object[0];
          imsEx.addUserMessage("5101", params);
          throw imsEx;
        }
      }catch(NoSuchObjectException ex){
        IMSException imsEx = new IMSException();
        TheContainer.logErrorMessage("Unable to copy object - object could not be found: key- " + key + " value " + filterData.get(key));
        Object[]params = { key, filterData.get(key) };
        imsEx.addUserMessage("5102", params);
        throw imsEx;
      }
    }

    /**
   * Retrieve the ManagedObject underlying the request from the provider of the given environment.
   * The subject is derived by searching through filterData for a key starting with "Subject".
   * If "CreateCopy" is set to "1" or "true" (case-insensitive), the object is retrieved without
   * attribute rights.  The subject key is matched by its suffix: UniqueName or OID (the value is
   * decrypted first), otherwise FriendlyName, Name or UID.
   *
   * @param filterData
   * @return ManagedObject referred to by the subject
   * @throws Exception
   */
    protected ManagedObject getManagedObjectFromSubject(Map<String, String> filterData, ObjectType objectType, ImsEnvironment env) throws Exception{
      // Same resolution as the overload above, except that the provider comes from the supplied
      // environment rather than the task session's.
      ManagedObject mo = null;
      String key = "";
      try
      {
        if (TabHandlerHelper.containsSubjectKey(filterData)) {
          Set keys = filterData.keySet();
          Iterator iter = keys.iterator();
          while (iter.hasNext()) {
            ManagedObjectProvider mop = env.getManagedObjectProvider(getScreen().getAssociatedObjectType());
            key = (String)iter.next();
            if (key.startsWith("Subject")) {
              String value = filterData.get(key);
              boolean isCopy = false;
              String createCopy = filterData.get("CreateCopy");
              if ("1".equals(createCopy) ||
                  "true".equalsIgnoreCase(createCopy)) {
                isCopy = true;
              }
              if (key.endsWith("UniqueName") || key.endsWith("OID")) {
                value = decryptUniqueName(value);
                if (isCopy) {
                  mo = mop.getManagedObject(value, null);
                  return mo;
                }
                else {
                  try {
                    mo = mop.getManagedObject(value, getAttributeRightsCollection());
                  }
                  catch(NoSuchObjectException ex) {
                    mo = mop.findManagedObject(value, getAttributeRightsCollection());
                  }
                  InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(mo, _taskSession);
                  return mo;
                }
              }
              else if (key.endsWith("FriendlyName") || key.endsWith("Name") || key.endsWith("UID")) {
                if (isCopy) {
                  mo = mop.findManagedObject(value, null);
                  return mo;
                }
                else {
                  mo = mop.findManagedObject(value, getAttributeRightsCollection());
                  InternalServiceAccessor.getLogicalAttributeService().convertPhysicalToLogical(mo, _taskSession);
                  return mo;
                }
              }
            }
          }
          return null;
        }
        else {
          IMSException imsEx = new IMSException();
          TheContainer.logErrorMessage("Copy object was requested, but subject data not specified");
          Object[] params = new Object[0];
          imsEx.addUserMessage("5101", params);
          throw imsEx;
        }
      }catch(NoSuchObjectException ex){
        IMSException imsEx = new IMSException();
        TheContainer.logErrorMessage("Unable to copy object - object could not be found: key- " + key + " value " + filterData.get(key));
        Object[]params = { key, filterData.get(key) };
        imsEx.addUserMessage("5102", params);
        throw imsEx;
      }
    }

    public boolean genSearchResultSchema(ScreenHandlerMetaDataContext mdcontext,
                XSDWriter writer,
                String namespace,
                String schemaLocation)
    throws Exception{
    return genSearchResultSchema(mdcontext, writer, namespace, schemaLocation, null);
  }

  public boolean genSearchResultSchema(ScreenHandlerMetaDataContext mdcontext,
                XSDWriter writer,
                String namespace,
                String schemaLocation,
                String elementName)
    throws Exception{

    // The handler's screen is replaced with the metadata context's screen, so the result fields
    // below come from that screen.
    this._screen = mdcontext.getScreen();
    String elementname = elementName;
    if (elementname == null) {
      elementname = mdcontext.getTask().getTaskTag();
    }
    Task task = mdcontext.getTask();
    String tabTag = task.getTaskTag();

    Vector fields = getSearchResultsFields();

    StringBuffer buf = new StringBuffer(256);

    buf.append("<!-- SearchHandlerBase.genSearchResultSchema " + namespace + " -->");
    buf.append("<xs:element ");
    buf.append(" name=");
    buf.append(quote);
    buf.append(elementname + "SearchResult");
    buf.append(quote);
    buf.append(elementClose);
    buf.append(complexTypeStart);
    buf.append(sequenceStart);
    buf.append("<xs:element ref=\"tns:ImsStatus\"/>");
    // ResultItem may be absent (minOccurs 0) only for view tasks. For all other tasks at least one
    // item is required.
    ActionType actionType = mdcontext.getTask().getActionType();
    buf.append("<xs:element  name=\"ResultItem\" maxOccurs=\"unbounded\"");
    if(actionType.isView())
      buf.append(" minOccurs=\"0\"");
    buf.append(">");
    buf.append(complexTypeStart); // start 2
    buf.append(allStart);

    // OID is always emitted first in each result item. Each result field follows as an element
    // named after its attribute, with display name, attribute name, optional value and permission.
    buf.append("<xs:element  name=\"OID\" type=\"xs:string\"/>");

    for (int j = 0; j < fields.size(); j++) {
      ScreenField sf = (ScreenField)fields.get(j);
      String associatedAttrName = sf.getAssociatedAttributeName();
      // Attribute names are passed through replaceSpecialChars so that they can be used as XML
      // element names.
      String xmlEltName = TabHandlerHelper.replaceSpecialChars(associatedAttrName);
      buf.append("<xs:element " + " name=" + quote + xmlEltName + quote  + ">");
      buf.append(complexTypeStart); // start 3
      buf.append(sequenceStart);
      // They may have a display name
      buf.append(displayNameElt);
      buf.append(attrNameElt);
      buf.append(attrValueElt);
      buf.append(attrPermissionElt);
      buf.append(sequenceEnd);
      buf.append(complexTypeEnd); // end 3
      buf.append(elementEnd);
    }

    // end FirstPart
    buf.append(allEnd);
    buf.append(complexTypeEnd); // end 2
    buf.append(elementEnd);

    buf.append(sequenceEnd);
    buf.append(complexTypeEnd); // end 1
    buf.append(elementEnd);

    writer.writeXML(buf.toString());
    return true;

  }

  /**
   * Generate the Schema for the "xxxSearch" element.  This will include CreateCopy/CreateNew for the appropriate types
   */
  public boolean genSearchSchema(ScreenHandlerMetaDataContext mdcontext,
                XSDWriter writer,
                String namespace,
                String schemaLocation)
    throws Exception{

    return genSearchSchema(mdcontext, writer, namespace, schemaLocation, null, false);
  }

  public boolean genSearchSchema(ScreenHandlerMetaDataContext mdcontext,
                XSDWriter writer,
                String namespace,
                String schemaLocation,
                String elementName,
                boolean isSecondary)
    throws Exception {

    this._screen = mdcontext.getScreen();
    Task task = mdcontext.getTask();
    String elementname = elementName;
    if (elementname == null) {
      elementname = task.getTaskTag();
    }
    String tabTag = task.getTaskTag();

    boolean ret = false;

    InputStream inStream = null;
    if(!isSecondary)
      inStream = getSchemaInputStream(task,objectTypeToString(task.getPrimaryObjectType()));
    else
      inStream = getSecondarySearchSchemaInputStream(task,objectTypeToString(_screen.getAssociatedObjectType()));

    if (inStream != null) {
      Reader reader = new InputStreamReader(inStream);
      StringBuffer inSb = new StringBuffer();
      int ic;
      while ( (ic = reader.read()) != -1) {
        inSb.append( (char)ic);
      }
      //now substitute the namespace and schemaLocation, and elementname while writing this
      int iTns = inSb.indexOf("%TARGETNAMESPACE%");
      // Every occurrence of each placeholder is replaced. Namespace and schema location are
      // written as given. The element name gets the suffix "Search", as in the static schema
      // below.
      while(iTns>0){
        int e1 = iTns + "%TARGETNAMESPACE%".length();
        inSb.replace(iTns, e1,namespace);
        iTns = inSb.indexOf("%TARGETNAMESPACE%");
      }
      int iSchemaLoc = inSb.indexOf("%SCHEMALOCATION%");
      while(iSchemaLoc>0){
        int e2 = iSchemaLoc + "%SCHEMALOCATION%".length();
        inSb.replace(iSchemaLoc, e2,schemaLocation);
        iSchemaLoc = inSb.indexOf("%SCHEMALOCATION%");
      }
      int iEltName = inSb.indexOf("%ELEMENTNAME%");
      while(iEltName>0){
        int e2 = iEltName + "%ELEMENTNAME%".length();
        inSb.replace(iEltName, e2,elementname + "Search");
        iEltName = inSb.indexOf("%ELEMENTNAME%");
      }
      // Templates refer to shared types with the nst: prefix, while the schema being written uses
      // tns:, so every nst: is rewritten. This must run before the ConjunctionType edits below,
      // which match on "tns:".
      int iPrefix = inSb.indexOf("nst:");
      while(iPrefix>0){
        int e2 = iPrefix + "nst:".length();
        inSb.replace(iPrefix, e2,"tns:");
        iPrefix = inSb.indexOf("nst:");
      }
       // Both forms of a ConjunctionType element reference are marked nillable: one closing right
       // after the type, one followed by min/maxOccurs. This lets a request send a nil Conj, and
       // the filter builders treat a missing conjunction as allowed.
       iPrefix = inSb.indexOf("tns:ConjunctionType\"/>");
      //adding nillable="true" to conjunction type
      while(iPrefix>0){
        int e2 = iPrefix + "tns:ConjunctionType\"/>".length();
        inSb.replace(iPrefix, e2,"tns:ConjunctionType\" nillable=\"true\"/>");
        iPrefix = inSb.indexOf("tns:ConjunctionType\"/>");
      }

       iPrefix = inSb.indexOf("tns:ConjunctionType\" min");
      while(iPrefix>0){
        int e2 = iPrefix + "tns:ConjunctionType\" min".length();
        inSb.replace(iPrefix, e2,"tns:ConjunctionType\" nillable=\"true\" min");
        iPrefix = inSb.indexOf("tns:ConjunctionType\" min");
      }

      // Remove the opening <xs:schema ...> tag, everything from </xs:schema> on, and the first
      // <xs:import .../>. Only the inner declarations are then written, so they fit inside the
      // schema the writer is already producing.
      int p = inSb.indexOf("<xs:schema");

      if (p != -1) {
        p = inSb.indexOf(">", p);
        if (p != -1)
          inSb.delete(0, p+1);
      }
      p = inSb.indexOf("</xs:schema>");
      if (p != -1)
        inSb.delete(p, inSb.length());
      p = inSb.indexOf("<xs:import");

      if (p != -1) {
        int e = inSb.indexOf("/>", p);
        if (e != -1)
          inSb.delete(p, e + 2);
      }
      writer.writeXML("<!-- SearchHandlerBase.genSearchSchema " + namespace + " -->");
      writer.writeXML(inSb.toString());
      reader.close();
      ret = true;
    }

    // Used only when no template resource was found. The request element is then generated from
    // getSearchSchema().
    if(!ret){ //if nothing found, do the static

      //get elements
      elementname += "Search";
      SchemaElement[] searchSchema = getSearchSchema(mdcontext, writer, elementname);
      if (searchSchema != null) {
        // Secondary searches and non-create tasks get the plain Subject/Filter element. Primary
        // searches of create tasks instead get a choice of CreateCopy or CreateNew followed by the
        // Subject/Filter group.
        if (isSecondary || !mdcontext.getTask().getActionType().isCreate()) {
          SchemaHelper.genRawDataSchema(writer,
                        namespace,
                        elementname,
                        searchSchema,
                        schemaLocation,
                        this,
                        true);
        }
        else {
          //always output CreateCopy/CreateNew for create tasks for Primary Search
          writer.startElement(elementname,null,XSDWriter.OCCURS_REQUIRED);
          writer.startComplexType(null,false);
          writer.startSequence(null);
          writer.startChoice(null);
          writer.startElement("CreateCopy","xs:boolean",XSDWriter.OCCURS_REQUIRED);
          writer.endTag();
          writer.startElement("CreateNew","xs:boolean",XSDWriter.OCCURS_REQUIRED);
          writer.endTag();
          // Closes the choice. The three endTag calls below close, in order, the sequence, the
          // complex type and the element.
          writer.endTag();
          //output the group
          SchemaHelper.genRawDataSchemaChoice(writer, searchSchema,this, true);
          writer.endTag();
          writer.endTag();
          writer.endTag();

        }
          ret = true;
      }
    }
    return ret;
  }

  public ListIterator getSearchReturnData(Object matches) throws Exception{
    // Any argument that is not a Vector is cast to SearchResults; another type throws
    // ClassCastException.
    if (matches instanceof Vector)
      return getSearchReturnData((Vector)matches);
    else
      return getSearchReturnData((SearchResults) matches);
  }
  public ListIterator getSearchReturnData(Vector<ManagedObject> matches) throws Exception{
    PagingContext pc = getPagingContext();
    // Sets the total count to the full size of the vector before it is wrapped for paging.
    pc.setTotalCount(matches.size());
    return getSearchReturnData(new SearchResults(matches));
 }

  /**
 * Decorate the results' callback so that it formats the data for the search result fields.
 */
  public ListIterator getSearchReturnData(SearchResults matches) throws Exception {
      // The new callback wraps the existing one and formats each page for the ResultFields screen
      // fields. The cast relies on SearchResults being a ListIterator.
      matches.setCallback(new SearchDataPagingCallback(matches.getCallback(),
                getSearchResultsFields()));
      return (ListIterator)matches;
    }

  //constants
  protected static final String file_sep = System.getProperty("file.separator");
  protected static final String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
  protected static final String schemaStartOld = "<xs:schema targetNamespace=\"http://tews6/xsd/search\" elementFormDefault=\"qualified\" attributeFormDefault=\"unqualified\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:nst=\"http://tews6/xsd/types\" xmlns:msbs=\"http://tews6/xsd/search\" >";
  protected static final String schemaStartTemplate = "<xs:schema targetNamespace=\"%NAMESPACE%\" elementFormDefault=\"qualified\" attributeFormDefault=\"unqualified\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:nst=\"http://tews6/xsd/types\" xmlns:msbs=\"%NAMESPACE%\" >";
  protected static final String importTypesStart = "<xs:import namespace=\"http://tews6/xsd/types\" schemaLocation=\"";
  protected static final String importTypesEnd = "/Types.xsd\"/>";
  protected static final String permTypeAttr = " type=\"tns:PermissionType\"" ;
  protected static final String stringTypeAttr = " type=\"xs:string\"" ;
  protected static final String schemaEnd = "</xs:schema>";
  protected static final String elementStart = "<xs:element ";
  protected static final String elementClose = ">";
  protected static final String elementEndClose = "/>";
  protected static final String elementEnd = "</xs:element>";
  protected static final String complexTypeStart = "<xs:complexType>";
  protected static final String complexTypeEnd = "</xs:complexType>";
  protected static final String sequenceStart = "<xs:sequence>";
  protected static final String sequenceEnd = "</xs:sequence>";
  protected static final String allStart = "<xs:all>";
  protected static final String allEnd = "</xs:all>";
  protected static final String choiceStart = "<xs:choice>";
  protected static final String choiceEnd = "</xs:choice>";

  protected static final String attrStart = "<xs:attribute ";
  protected static final String attrEnd = "/>";
  protected static final String nameAttr = " name=";
  protected static final String typeAttr = " type=";
  protected static final String useAttr = " use=";
  protected static final String quote = "\"";
  protected static final String minOccurs0 = " minOccurs=\"0\"";
  protected static final String maxOccursUnbounded = " maxOccurs=\"unbounded\"" ;

  protected static final String displayNameElt = "<xs:element  name=\"DISPLAY_NAME\" type=\"xs:string\"/>";
  protected static final String attrNameElt = "<xs:element  name=\"ATTR_NAME\" type=\"xs:string\"/>";
  protected static final String attrValueElt = "<xs:element  name=\"ATTR_VALUE\" minOccurs=\"0\" type=\"xs:string\"/>";
  protected static final String attrPermissionElt = "<xs:element  name=\"ATTR_PERMISSION\" type=\"tns:PermissionType\"/>";

  public void setScopeSecurityType(ScopeSecurityType scopeSecurityType)
  {

  }
  //the default for search tab handlers's requiresStatefulTEWS is false and requiresAdminCredentials is false
  public boolean requiresStatefulTEWS(ScreenHandlerMetaDataContext mdcontext) {return false;}
  public boolean requiresAdminCredentials(ScreenHandlerMetaDataContext mdcontext) {return false;}

  //convert object type into a string
  private String objectTypeToString(ObjectType ot){
    // The listed types map to fixed names used in template file names. Any other type falls back
    // to its friendly name in upper camel case.
    String ret;
    if (ot == ObjectType.USER){
       ret = "User";
    }
    else if(ot == ObjectType.ORG){
      ret="Org";
     }
    else if(ot == ObjectType.ACCESS_ROLE)
      ret="AccessRole";
    else if(ot == ObjectType.ADMIN_ROLE)
      ret="AdminRole";
    else if(ot == ObjectType.ACCESS_TASK)
      ret="AccessTask";
    else if(ot == ObjectType.ADMIN_TASK)
      ret="AdminTask";
    else if(ot == ObjectType.GROUP)
      ret="Group";
    else if (ot == ObjectType.LAHDEFINITION)
      ret = "LAHDefinition";
    else if (ot == ObjectType.PASSWORD_POLICY)
      ret = "PasswordPolicy";
    else if(ot == ObjectType.IDENTITY_POLICYSET)
      ret = "IdentityPolicySet";
    else if(ot == ObjectType.PROVISIONING_ROLE)
      ret = "ProvisioningRole";
    else
      ret = StringUtil.toUpperCamelCase(ot.getFriendlyName());
    return ret;
  }

  //pick up files from the com/talbevel/ims/tews6/SchemaTemplates directory
  private InputStream getSecondarySearchSchemaInputStream(Task task, String screenName){
    String templateFileName = "" ;
    ScopeSecurityType st = task.getScopeSecurityType();
    String suffix = ".xsd";
    InputStream ret = null;
    // Secondary searches have only one lookup, keyed by the screen's object type, and always use
    // the ".xsd" suffix whatever the scope. Null is returned when the resource is absent.
    templateFileName = "com/talbevel/ims/tews6/SchemaTemplates/SecondarySearch" +screenName+ suffix;
    ret =   Thread.currentThread().getContextClassLoader().getResourceAsStream(templateFileName);
    return ret;
  }

  private InputStream getSchemaInputStream(Task task, String screenName){
    String templateFileName = "" ;
    ScopeSecurityType st = task.getScopeSecurityType();
    // Tasks whose scope is ALL_OBJECTS_INSCOPE use "<name>.xsd" templates. All other scopes use
    // "<name>NoFilter.xsd".
    String suffix = (st == ScopeSecurityType.ALL_OBJECTS_INSCOPE)?".xsd":"NoFilter.xsd";
    InputStream ret = null;

    // first try to pick up the one with this name. This will allow users of this class to "override" the default
    templateFileName = getClass().getName().replace('.','/')+suffix;
    // Lookup order: a resource named after this class's full name, then
    // SchemaTemplates/Search<object type>, then SchemaTemplates/Search<simple class name>. The
    // first one found wins. Example: a class a.b.UserSearch looks first for "a/b/UserSearch.xsd".
    ret =   Thread.currentThread().getContextClassLoader().getResourceAsStream(templateFileName);
    if (ret != null) {
      return ret;
    }

    //  now try to pick up files from the com/talbevel/ims/tews6/SchemaTemplates directory
    templateFileName = "com/talbevel/ims/tews6/SchemaTemplates/Search" +screenName+ suffix;
    ret =   Thread.currentThread().getContextClassLoader().getResourceAsStream(templateFileName);

    if (ret != null) {
      return ret;
    }

    String className = getClass().getName();
    int i = className.lastIndexOf(".");
    className = className.substring(i + 1);
    templateFileName = "com/talbevel/ims/tews6/SchemaTemplates/Search" +className+ suffix;
    ret =   Thread.currentThread().getContextClassLoader().getResourceAsStream(templateFileName);

    return ret;
  }

  public void nestedTaskSubmitted(TaskSession nestedTask){

  }

  /**
   * Returns a display name for an attribute by searching screen fields.
   * Returns attribute name if the there is no matching screen field or
   * screen field has no associated attribute name
   * @param attributeName
   * @return display name of attribute
   * @throws Exception
   */
  private String getAttributeDisplayName(String attributeName) throws Exception{
      String displayName = attributeName;

      Vector fields = getSearchScreenFields();

      for(int i=0; i<fields.size(); i++){
        ScreenField field = (ScreenField)fields.elementAt(i);

        // The first screen field bound to the attribute supplies the display name. Without one,
        // the attribute name itself is used in error messages.
        if (!"".equals(field.getAssociatedAttributeName()) && attributeName.equals(field.getAssociatedAttributeName())){
          displayName = field.getName();
          break;
        }
      }
      return displayName;
  }

  /**
   * returns array of SchemaElements: a Subject object (UniqueName, FriendlyName) and
   * a Filter of &lt;Field>&lt;Op>&lt;Value>&lt;Conj> which may repeat
   * @return
   * @throws Exception
   */
  public SchemaElement[] getSearchSchema(ScreenHandlerMetaDataContext mdcontext, XSDWriter writer, String elementName) throws Exception{
    String[] attrs       =  { "Field",                 "Op",                "Value", "Conj"};
    String[] types       =  { "xs:string",             "tns:OperatorType",  "xs:string", "tns:ConjunctionType"};

    // Subject selects one object by UniqueName or FriendlyName. Filter rows carry Field, Op, Value
    // and Conj, in the order of the attrs and types arrays, which must stay the same length.
    return new SchemaElement[] {
        new SchemaObject("Subject",
            new SchemaElement[]{
                new SchemaAttribute("UniqueName"),
                new SchemaAttribute("FriendlyName")
                }),

        new SchemaModKeyBeanAdapter("Filter",
            "ObjectFactory",
            3,
            "Adapter",
            attrs,
            types)
       };
   }

  /**
   * Return a default paging context as defined for this object.
   *
   * @return  A paging context with some reasonable default values.
   */
  public PagingContext getPagingContext() {
    // Zero for both values leaves page size and max rows to SearchHandlerHelper's defaults.
    return getPagingContext(0,0);
  }

  /**
   * Return a PagingContext object with the paging settings defined in
   * the argument.
   *
   * @param pageSize  The initial seach page size
   * @param maxObjects    The initial maximum number of objects
   */
  public PagingContext getPagingContext(int pageSize, int maxObjects) {
    return SearchHandlerHelper.getPagingContext(pageSize, maxObjects);
  }

  /**
   * This method generates a sort rule list based on the attribute sort order configured for
   * the screen.  This method by default implements the basic algorithm for using the
   * config properties for the search screen, but the behavior maybe redefined for each
   * screen by its subclass.
   *
   * @return  The list of generated sort rules.
   */
  protected List<SortRule> getSortRule() {
    List<SortRule> sortRules = new ArrayList<SortRule>();
    try {
      Vector<ScreenField> fields = getScreen().getScreenFields("ResultFields");
      // Fields without a SortOrder get 1000 and so come after every field ordered below 1000.
      // Collections.sort is stable, so ties keep their screen order. The difference order1 -
      // order2 is only a correct comparison while SortOrder values stay far enough from the int
      // limits not to overflow.
      Collections.sort(fields, new Comparator() {
        public int compare(Object o1, Object o2) {
          ScreenField field1 = (ScreenField)o1;
          ScreenField field2 = (ScreenField)o2;
          PropertyDict fieldConfig1 = null;
          PropertyDict fieldConfig2 = null;
          try {
            fieldConfig1 = field1.getLinkedDataDict(CONFIG_SECTION);
          }
          catch(SmApiException e) {
            ScreenHandlerBase.logger.error("Unabel to get field config", e);
          }
          try {
            fieldConfig2 = field2.getLinkedDataDict(CONFIG_SECTION);
          }
          catch(SmApiException e) {
            ScreenHandlerBase.logger.error("Unabel to get field config", e);
          }
          // Set a default order so all fields without an order go to the end.
          int order1 = ((fieldConfig1.containsKey(CONFIG_SORTORDER)) ? fieldConfig1.getInt(CONFIG_SORTORDER) : 1000);
          int order2 = ((fieldConfig2.containsKey(CONFIG_SORTORDER)) ? fieldConfig2.getInt(CONFIG_SORTORDER) : 1000);
          return order1 - order2;
        }
      });
      SortRule rule = null;
      for (ScreenField field : fields) {
        // A field yields a sort rule only when Sortable is "1" and ForLAH is not "1". Its
        // SortAttribute, if set, replaces the field's attribute name. SortDescending of "1"
        // reverses the order.
        PropertyDict fieldConfig = field.getLinkedDataDict(CONFIG_SECTION);
        // Skip this entry if is for the LAH or hasn't been configured
        // to be sortable
        if ((fieldConfig.containsKey(CONFIG_FOR_LAH) && "1".equals(fieldConfig.getString(CONFIG_FOR_LAH)))
            || (!fieldConfig.containsKey(CONFIG_SORTABLE) || !"1".equals(fieldConfig.getString(CONFIG_SORTABLE)))) {
          continue;
        }
        String attributeName = field.getAssociatedAttributeName();
        // Override the attribute if going to use a different one for
        // sorting.
        if (fieldConfig.containsKey(CONFIG_SORTATTR)) {
          attributeName = fieldConfig.getString(CONFIG_SORTATTR);
        }
        // Sort descending if that is the setting.
        if (fieldConfig.containsKey(CONFIG_SORTDESC) && "1".equals(fieldConfig.getString(CONFIG_SORTDESC))) {
            rule = new SortRule(attributeName, SortRule.SortOrder.Descending);
        }
        else {
          // Otherwise, default to ascending.
          rule = new SortRule(attributeName, SortRule.SortOrder.Ascending);
        }
        sortRules.add(rule);
      }
      // Log failures reading the screen fields as an error.
      } catch (SmApiException e) {
          logger.error("Error processing sort order", e);
      }
      return sortRules;
  }

  /**
   * Build a PagingContext object from the data structure.  This value should be indicated by the
   * configuration properties for the tab handler (PAGE_SIZE and MAX_ROWS).  These values should be
   * a number.  Non-numeric values will be logged as an error and treated as zero (the provider value).
   * The sort rules of the context are taken from getSortRule().
   *
   * @param data
   * @return  The created paging context.
   */
  public PagingContext getPagingContext(Map data) {
    // A value of 0 implies the default of the provider.
    int pageSize = 0;
    // Zero means "not configured". A non-numeric setting is logged and left at zero.
    int maxRows = 0;
    ManagedObjectProvider<? extends ManagedObject> moProvider = null;
    if (data.containsKey(PAGE_SIZE)) {
      try {
        pageSize = Integer.parseInt((String)data.get(PAGE_SIZE));
      }
      catch (NumberFormatException nfe) {
        logger.error("Unsupported page size", nfe);
      }
    }
    if (data.containsKey(MAX_ROWS)) {
      try {
        maxRows = Integer.parseInt((String)data.get(MAX_ROWS));
      }
      catch(NumberFormatException nfe) {
        logger.error("Unsupported max rows", nfe);
      }
    }

    try {
      moProvider = getManagedObjectProvider();
    }
    catch (SmApiException e) {
      logger.error("Unable to access provider", e);
    } catch (Exception e) {
      logger.error("Unable to access provider", e);
    }
    // Only if we retrieved the provider and one of the settings isn't
    // configured do we fall back to the provider.
    if (moProvider != null && (pageSize == 0 || maxRows == 0)) {
      // Each setting falls back to the provider on its own. Example: a ResultPageSize of "50" with
      // no ResultMaxRows gives page size 50 and the provider's max rows. If the provider could not
      // be read, zeros are passed on unchanged.
      PagingContext pContext = moProvider.getPagingContext();
      if (pageSize == 0) {
        pageSize = pContext.getPageSize();
      }
      if (maxRows == 0) {
        maxRows = pContext.getMaxRows();
      }
    }

    PagingContext context = getPagingContext(pageSize, maxRows);
    // Sort rules always come from the screen's ResultFields config, whatever the map holds.
    context.setSortRule(getSortRule());

    return context;
  }

  private ManagedObjectProvider<? extends ManagedObject> getManagedObjectProvider() throws SmApiException, Exception {
    return getContext().getImsEnvironment().getManagedObjectProvider(getObjectType());
  }

  public boolean isInternalSearchHandlerRequired(){
    return false;
  }

  /**
   * The base class supplies no internal search handler and returns null.
   */
  public SearchHandler getSearchHandler(HashMap searchHm) throws Exception {
    return null;
  }

  public TabHandlerContext getThContext() {
    return thContext;
  }

  public void setThContext(TabHandlerContext thContext) {
    this.thContext = thContext;
  }

}
