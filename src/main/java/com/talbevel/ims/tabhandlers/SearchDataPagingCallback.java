/*
 * Wraps another paging callback. Fetching a page is delegated to it, or yields an empty result
 * when there is none. After the wrapped callback prepares a page, each managed object in it is
 * replaced by a HashMap of display values. Each map holds the object's unique name under "OID"
 * and, for every configured result field, maps the field name to a two-element Vector holding the
 * ScreenField and the field's value as a string.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.paging.PagingCallback;
import com.talbevel.llsdk6.imsimpl.paging.SearchContext;
import com.talbevel.llsdk6.imsimpl.paging.SearchResults;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Custom wrapper for the SearchPagingCallback, which takes a list of ManagedObjects, extracts the data from them, and populates a list
 * of HashMaps.
 */
public class SearchDataPagingCallback<T> implements PagingCallback<T> {

  PagingCallback<T> callback;
  private Vector searchResultsFields = null;

  public SearchDataPagingCallback(PagingCallback<T> callback, Vector searchResultsFields) {
    this.callback = callback;
    this.searchResultsFields = searchResultsFields;
  }

  public SearchResults<T> callback(SearchContext searchContext) throws SmApiException {
    if (callback != null) {
      return callback.callback(searchContext);
    } else {
      return new SearchResults(new ArrayList());
    }
  }

  @SuppressWarnings("unchecked")
public void preparePage(List<T> data, SearchContext searchContext) throws SmApiException {
    if (callback != null) {
      callback.preparePage(data, searchContext);
    }

    // Convert the list of objects from the callback into a list of HashMaps
    List<T> originalData = new ArrayList<T>(data);
    // The page list is refilled in place, so the caller's list ends up holding maps rather than T
    // objects, and null entries are dropped.
    data.clear();
    ManagedObject mo = null;
    for (T object : originalData) {
      mo = (ManagedObject) object;

      if (mo == null) {
        continue;
      }

      String OID = mo.getUniqueName();
      HashMap attrs = new HashMap();
      attrs.put("OID", OID);

      for (int i = 0; i < searchResultsFields.size(); i++) {
        ScreenField sf = (ScreenField)searchResultsFields.get(i);

        String displayName =  sf.getName();
        Vector sfInfo = new Vector(2);
        String attrName = sf.getAssociatedAttributeName();
        Vector values = mo.getAttributeMultiValue(attrName);
        String result = "";
        // Multiple values are joined with a bar; for example, values a, b and c give a|b|c. A
        // single value is used as it is, and no values give an empty string.
        if(values.size() > 1){
          for(int x=0; x < values.size(); x++){
            String value = (String)values.elementAt(x);
            if(x==0)
              result = value;
            else
              result = result + "|" + value;
          }
        }
        else if(values.size() > 0)
          result = (String)values.elementAt(0);

        sfInfo.add(sf);
        sfInfo.add(result);
        attrs.put(displayName, sfInfo);


      }

      // Add the newly created HashMap to data
      data.add((T)attrs);
    }

  }
}
