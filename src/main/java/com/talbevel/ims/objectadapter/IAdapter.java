package com.talbevel.ims.objectadapter;

import com.talbevel.llsdk6.imsapi.objectadapter.ObjectAdapter;

/**
 * Interface implemented by adapters, used to fill in and parse out dynamic attributes
 * associated with task view components.
 * 
 */
public interface IAdapter extends ObjectAdapter
{
}
