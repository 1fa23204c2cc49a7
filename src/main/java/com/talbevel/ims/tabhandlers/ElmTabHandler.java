/*
 * Exposes this tab's configuration strings and flags to an ELM client, and resolves place-holders
 * inside the configured filter and parameter values. getActualFilter and getActualParams pass each
 * raw value to ELMClient.getActualValue with this handler as the place-holder accessor, whose
 * getPlaceHolderValue reads the named attribute from the task subject or, for names with the
 * "environment." prefix, from the environment object. A missing configuration key is logged and
 * yields null or false, while a failure during resolution is rethrown as IMSException. Parameters
 * are stored as flat keys of the form parametersXML.n.attribute, which extractList groups into one
 * map per index n.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.tews6.SchemaAttribute;
import com.talbevel.ims.tews6.SchemaElement;
import com.ca.elm.client.api.ElmPlaceHolderAccessor;
import com.ca.elm.client.impl.ELMApiException;
import com.ca.elm.client.impl.ELMClient;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.LogicalAttributeServiceImpl;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.AttributeRight;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.type.PermissionType;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ElmTabHandler extends TabHandlerBase implements ElmPlaceHolderAccessor {
  /**
   * Marks a place-holder that is read from the environment object instead of the subject; the
   * prefix is stripped before lookup, so "environment.X" reads attribute "X".
   */
  private static final String ENVIRONMENT = "environment.";
  public static final String PARAMETERS_XML = "parametersXML";
  public static final String FILTERS_XML = "filtersXML";
  public static final String SHOW_PROMPT = "showPrompt";
  public static final String INCLUDE_FEDERATED_DATA = "includeFederatedData";

  private static Logger _log = Logger.getLogger("com.ca.elm.client.ElmTabHandler");

  public String getElmObjectType() {
    return getConfigString("ObjectType");
  }

  public String getElmObjectId() {
    return getConfigString("uniqueName");
  }

  public String getElmParameters() {
    return getConfigString(PARAMETERS_XML);
  }

  public String getElmFilters() {
    return getConfigString(FILTERS_XML);
  }

  /**
   * TEWS reads the log manager filter with its place-holders filled in, through getActualFilter.
   */
  public SchemaElement[] getSchema(TabHandlerMetaDataContext mdcontext) throws Exception {
    return new SchemaElement[] { new SchemaAttribute("ActualFilter", "actualFilter", SchemaAttribute.TYPE_STRING) };
  }

  public ManagedObject getSubject() {
    return _taskSession.getSubject();
  }

  public boolean showPrompt() {
    return getConfigBool(SHOW_PROMPT);
  }

  public boolean includeFederatedData() {
    return getConfigBool(INCLUDE_FEDERATED_DATA);
  }

  public Tab getTab() {
    return _tab;
  }

  /**
   * Returns the raw value, or null after a warning when the key is absent; getActualFilter treats
   * that null as "no filter configured".
   */
  private String getConfigString(String name) {
    try {
      return _configProperties.getString(name);
    } catch (AttributeNotPresentException e) {
      _log.warn("Attribute '" + name + "' not present");
      return null;
    }
  }

  /**
   * Only the exact string "1" counts as true, so "true", "yes" or an absent key all give false.
   */
  private boolean getConfigBool(String name) {
    try {
      String value = _configProperties.getString(name);
      return "1".equals(value);
    } catch (AttributeNotPresentException e) {
      _log.warn("Attribute '" + name + "' not present");
      return false;
    }
  }

  public String getActualFilter() {
    String filter = getElmFilters();
    if (filter == null) {
      return null;
    }

    // The subject may be null, and then the conversion is skipped; a place-holder naming a subject
    // attribute will then fail in getPlaceHolderValue with error 6005.
    ManagedObject obj = _taskSession.getSubject();
    LogicalAttributeServiceImpl laSvc = (LogicalAttributeServiceImpl) InternalServiceAccessor.getLogicalAttributeService();
    if (obj != null) {
      try {
        // The subject goes through convertPhysicalToLogical before any place-holder is resolved
        // against it, and any failure aborts the whole lookup.
        laSvc.convertPhysicalToLogical(obj, _taskSession);
      } catch (Exception e) {
        _log.error("Unable to convert logical to physical", e);
        throw new IMSException(e);
      }
    }

    try {
      // A new ELMClient is created for each call, with this handler supplying the place-holder
      // values.
      return new ELMClient().getActualValue(filter, this);
    } catch (ELMApiException e) {
      _log.error("Unable to replace place-holders", e);
      throw new IMSException(e);
    }
  }

  public Collection getActualParams() {
    // extractList always returns a Vector, so an empty configuration gives an empty collection
    // that is returned unchanged.
    Collection params = this.extractList(_configProperties, PARAMETERS_XML);
    if (params.size() == 0) {
      return params;
    }

    Iterator iter = params.iterator();
    while (iter.hasNext()) {
      // Each element is the attribute map for one index; only "paramValue" is replaced, in place,
      // so the returned collection is the same one, now holding resolved values.
      Map param = (Map) iter.next();
      String value = (String) param.get("paramValue");
      try {
        param.put("paramValue", new ELMClient().getActualValue(value, this));
      } catch (ELMApiException e) {
        _log.error("Unable to process", e);
        throw new IMSException(e);
      }
    }
    return params;
  }

  public String getPlaceHolderValue(String placeHolder) {
    ManagedObject obj = null;
    if (placeHolder.startsWith(ENVIRONMENT)) {
      placeHolder = placeHolder.substring(ENVIRONMENT.length());
      try {
        obj = (ManagedObject) InternalServiceAccessor.getImsEnvironment(_taskSession.getIMSEnvironment());
      } catch (Exception e) {
        _log.error("Failure to access environment", e);
        throw new IMSException(e);
      }
    } else {
      obj = _taskSession.getSubject();
    }

    // A null object, or one without the attribute, falls through to error 6005 below.
    if (obj != null && obj.containsAttribute(placeHolder)) {
      try {
        // get the attribute
        AttributeRightsCollection arc = new AttributeRightsCollection();
        // The attribute is put into an AttributeRightsCollection with READWRITE permission and
        // added to the object before its value is read.
        arc.addEntry(
          new AttributeRight(
            placeHolder,
            PermissionType.READWRITE));
        obj.addAttributes(arc);

        if (obj.doesAttributeHaveMultipleValues(placeHolder)) {
          _log.error("Multi valued attributes are not supported: " + placeHolder);
          // This IMSException is thrown inside the try, so the catch below wraps it in a further
          // IMSException.
          throw new IMSException("6004", new Object[] {placeHolder});
        }

        return obj.getAttribute(placeHolder);
      } catch (Exception e) {
        _log.error("Failure to access environment", e);
        throw new IMSException(e);
      }
    }

    _log.error("Unable to find attribute: " + placeHolder);
    throw new IMSException("6005", new Object[] {placeHolder});
  }

  public void addError(IMSException ex) {
    addError(ex, true);
  }

  /**
   * Either throws the exception or reports it to the user and rejects the task.
   */
  public void addError(IMSException ex, boolean shouldThrow) {
    if (shouldThrow) {
      throw ex;
    } else {
      try {
        // add it to user message and add error message to task session
        _taskSession.addMessageObject(ex, this.getTagName(), ProcessStep.DATAVALIDATE, ErrorLevel.ERROR);
        _taskSession.reject();
      } catch (Exception e) {
        _log.error("Unable to show error to the user", e);
      }
    }
  }

  /**
   * Groups keys such as "parametersXML.2.paramValue" into one map per index. The TreeMap sorts
   * indices numerically, so indices 10 and 2 come out as 2 then 10. Every matching key must have
   * the form prefix.n.attribute with numeric n; without a dot after n, indexOf gives -1 and
   * substring throws.
   */
  private Vector extractList(PropertyDict config, String listName) {
    String listNamePrefix = listName + ".";
    int prefixLen = listNamePrefix.length();

    Map results = new TreeMap();
    int totalResults = 0;
    Enumeration keyEnum = config.keys();
    while (keyEnum.hasMoreElements()) {
      String key = (String) keyEnum.nextElement();
      if (key.startsWith(listNamePrefix)) {
        // okay, is the .n there?
        int indexEnd = key.indexOf(".", prefixLen);
        String indexStr = key.substring(prefixLen, indexEnd);
        int index = Integer.parseInt(indexStr);
        String attribute = key.substring(indexEnd + 1);
        String value = config.getString(key);
        Integer indexKey = new Integer(index);
        Map map = (Map) results.get(indexKey);
        // Keys of the same index share one map, so "p.1.a" and "p.1.b" end up in a single map with
        // entries a and b.
        if (map == null) {
          map = new HashMap();
        }

        map.put(attribute, value);
        results.put(indexKey, map);
        totalResults++;
      }
    }

    // totalResults counts matching keys, not indices, so the initial capacity can exceed the final
    // size.
    Vector list = new Vector(totalResults);
    Iterator iter = results.values().iterator();
    while (iter.hasNext()) {
      Map map = (Map) iter.next();
      list.add(map);
    }
    return list;
  }
}
