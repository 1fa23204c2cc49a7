package com.talbevel.llsdk6.imsimpl.paging;

import com.talbevel.llsdk6.imsapi.paging.PagingCallback;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * A paging callback that runs the search again by calling a method (taking the search context and
 * returning the search results) on an object, usually the provider that ran the first search.
 */
public class PagingCallbackImpl<T> implements PagingCallback<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private transient Object callbackObject;
    private transient Method callbackMethod;

    public PagingCallbackImpl(Object callbackObject, Method callbackMethod) {
        this.callbackObject = callbackObject;
        this.callbackMethod = callbackMethod;
    }

    public Object getCallbackObject() {
        return callbackObject;
    }

    public Method getCallbackMethod() {
        return callbackMethod;
    }

    @SuppressWarnings("unchecked")
    public SearchResults<T> callback(SearchContext searchContext) throws SmApiException {
        if (callbackObject == null || callbackMethod == null)
            return new SearchResults<T>(new java.util.ArrayList<T>());
        try {
            return (SearchResults<T>) callbackMethod.invoke(callbackObject, searchContext);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof SmApiException)
                throw (SmApiException) e.getCause();
            throw new SmApiException(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            throw new SmApiException(e.toString());
        }
    }

    /** Nothing to prepare by default. */
    public void preparePage(List<T> data, SearchContext searchContext) throws SmApiException {
    }
}
