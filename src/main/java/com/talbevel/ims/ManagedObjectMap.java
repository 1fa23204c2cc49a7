/*
 * Tracks loaded objects against a snapshot of whether each was persisted and of its uncommitted
 * attribute values, so that a later call can tell whether any of them was deleted or has changed.
 * Keys are the objects and each value is an inner ChangeObject holding that object's snapshot. The
 * constructor takes the first snapshots and hasValueChanged compares against them. update()
 * re-snapshots the entries in place or, after setSerializedObjects, rebuilds the map once from
 * that list.
 */
package com.talbevel.ims;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsimpl.BaseObject;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/*
 * Keeps track of loaded objects together with a snapshot of their persistency and uncommitted
 * attribute values, so that later changes of these objects can be detected.
 **/
public class ManagedObjectMap extends HashMap<BaseObject, Object>
{
	private static final long serialVersionUID = -5610548761858885778L;
	/**
	 * Trace-level logger; every message is formatted only after isTraceEnabled(), so the string
	 * building costs nothing otherwise.
	 */
	private static final Logger LOGGER_CHANGES = Logger.getLogger("ims.tmt.eventChanges");
	/**
	 * Takes five values: method, event name, event id, type friendly name and unique name. For
	 * example update(), Evt, 42, "", "" gives "ManagedObjectMap.update() Evt[42]  : ".
	 */
	private static final String LOGMO_PREFIX_FORMAT = ManagedObjectMap.class.getSimpleName()+".%s %s[%s] %s %s: "; 

	/**
	 * A non-static inner class, so its trace lines can read the outer _evtName and _evtId; one
	 * instance is stored as each key's value.
	 */
	private class ChangeObject
	{
		//persistency: created => not persisted; updated => persisted
		Boolean _moPersisted = null;
		
		//dirty attributes: uncommitted attribute values at the time of the snapshot
		Map<String, Object> _moDirtyAttributes = null;
		
		ChangeObject(BaseObject mo)
		{
			setMO(mo);
		}
		
		void clear()
		{
			if (_moPersisted != null)
			{
				_moPersisted = null;
			}
			if (_moDirtyAttributes != null)
			{
				_moDirtyAttributes.clear();
				_moDirtyAttributes = null;
			}
		}
		
		private void setMO(BaseObject mo)
		{
			String logPrefix = null;
			if (LOGGER_CHANGES.isTraceEnabled())
			{
				if (mo!=null && mo instanceof ManagedObject)
				{
					logPrefix = String.format(LOGMO_PREFIX_FORMAT, "setMO()", _evtName, _evtId, ((ManagedObject)mo).getObjectType()!=null?((ManagedObject)mo).getObjectType().getFriendlyName():"",  ((ManagedObject)mo).getUniqueName());
				}
				else
				{
					logPrefix = String.format(LOGMO_PREFIX_FORMAT, "setMO()", _evtName, _evtId, "", "null");
				}
			}
			
			// The dirty map is filled only for objects that are unpersisted or uncommitted; for a
			// persisted, committed object it stays null, which hasMOChanged reads as nothing
			// pending.
			_moPersisted = new Boolean(mo.persisted()); 
			if (!_moPersisted || mo.isUncommitted())//created/updated/updated-committed/updated-part-committed
			{
				Vector<?> attrNames = mo.enumerateAttributes();
				_moDirtyAttributes = new HashMap<String, Object>(attrNames.size());
				for (Object attrName:attrNames)
				{
					String attrNameStr = attrName.toString();
					Object val;
					try
					{
						// Only uncommitted attributes enter the snapshot; one whose check or read
						// throws SmApiException is left out, while a null value that is read is
						// stored.
						if (!mo.isAttributeUncommitted(attrNameStr))
							continue;
						
						val = mo.get(attrName);
						_moDirtyAttributes.put(attrNameStr, val);
					}
					catch (SmApiException e) 
					{
					}
				}
				if (logPrefix != null) LOGGER_CHANGES.trace(logPrefix + " >> " + _moDirtyAttributes.toString());
			}
			else if (logPrefix != null)//persisted/updated-part-part-committed/updated-committed
				LOGGER_CHANGES.trace(logPrefix + " >>");
		}
		
		void update(BaseObject mo)
		{
			// Clearing first is required because setMO assigns the dirty map only in its first
			// branch; without it a now-committed object would keep its stale map.
			clear();
			setMO(mo);
		}
		
		/**
		 * Tries four cases in order and the first match wins: newly persisted; no snapshot map but
		 * now uncommitted; snapshot map and still unpersisted or uncommitted, compared attribute
		 * by attribute; non-empty snapshot map but now fully committed. Any other state, including
		 * a null mo, gives false.
		 */
		boolean hasMOChanged(BaseObject mo)
		{
			boolean ret = false;
			String logPrefix = null;
			if (LOGGER_CHANGES.isTraceEnabled())
			{
				if (mo!=null && mo instanceof ManagedObject)
				{
					logPrefix = String.format(LOGMO_PREFIX_FORMAT, "hasMOChanged()", _evtName, _evtId, ((ManagedObject)mo).getObjectType()!=null?((ManagedObject)mo).getObjectType().getFriendlyName():"",  ((ManagedObject)mo).getUniqueName());
				}
				else
				{
					logPrefix = String.format(LOGMO_PREFIX_FORMAT, "hasMOChanged()", _evtName, _evtId, "", "null");
				}
			}
			if (_moPersisted!=null && !_moPersisted && mo!=null && mo.persisted())//was not persisted, but is persisted now
			{
				ret = true;
				if (logPrefix != null) LOGGER_CHANGES.trace(logPrefix + "mo created");
			}
			else if (_moDirtyAttributes == null && mo!=null && mo.isUncommitted())//update-nocommit
			{
				ret = true;
				if (logPrefix != null) LOGGER_CHANGES.trace(logPrefix + "mo uncommited");
			}
			else if (_moDirtyAttributes != null && mo!=null && (!mo.persisted()||mo.isUncommitted()))//present uncommited changes
			{
				Vector<?> attrNames = mo.enumerateAttributes();
				Map<String, Object> uncommitedAttrNow = new HashMap<String, Object>(attrNames.size());
				for (Object attrName:attrNames)
				{
					String attrNameStr = attrName.toString();
					Object val = null;
					try
					{
						if (!mo.isAttributeUncommitted(attrNameStr))
							continue;
						
						val = mo.get(attrName);
						
					}
					catch (SmApiException e) 
					{
						continue;
					}
					if (val != null)
						uncommitedAttrNow.put(attrNameStr, val);
					// An attribute is unchanged if it was in the snapshot and now reads null
					// or equals the snapshot value; a failed read skips the attribute.
					if (_moDirtyAttributes.containsKey(attrNameStr) && (val == null || val.equals(_moDirtyAttributes.get(attrNameStr))))
						continue;
					
					ret = true;
					if (logPrefix != null) LOGGER_CHANGES.trace(logPrefix + attrNameStr + " changed");
					break;
				}
				// Catches attributes that were dirty at snapshot time but no longer are. With a
				// snapshot of {a=1, b=2} and now only a uncommitted with value 1, the loop finds
				// nothing, the sizes 1 and 2 differ, and the result is true. This check is skipped
				// after a break, when the current map is incomplete.
				if (!ret && uncommitedAttrNow.size()!=_moDirtyAttributes.size())
				{
					ret = true;
					if (logPrefix != null) LOGGER_CHANGES.trace(logPrefix + "dirty attributes count changed " + uncommitedAttrNow.size() + "!=" + _moDirtyAttributes.size() + " uncommitedAttrNow=" + uncommitedAttrNow.toString() + " _moDirtyAttributes=" + _moDirtyAttributes.toString());
				}
			}
			else if (_moDirtyAttributes != null && !_moDirtyAttributes.isEmpty() && mo!=null && !mo.isUncommitted())//all committed
			{
				ret = true;
				if (logPrefix != null) LOGGER_CHANGES.trace(logPrefix + " all changes reverted: " + _moDirtyAttributes.toString());
			}
				
			if (logPrefix != null) LOGGER_CHANGES.trace(logPrefix + " >> " + ret);
			
			return ret;
		}
	}
	
	private String _evtName = "";
	private String _evtId = "";
	private List<BaseObject> _serializedObjects = null;
	
	public ManagedObjectMap(String name, String id, List<BaseObject> bos)
	{
		_evtName = name;
		if (id!=null)
			_evtId = id;
		// bos must not be null; null and deleted entries are skipped and so never tracked.
		for (BaseObject bo : bos)
		{
			if (bo!=null && !bo.isDeleted())
				put(bo, new ChangeObject(bo));
		}
		if (LOGGER_CHANGES.isTraceEnabled())
			LOGGER_CHANGES.trace(String.format(LOGMO_PREFIX_FORMAT, "ctor()", _evtName, _evtId, "", "") + ">>");
	}
	
	public void setEventId(String id)
	{
		_evtId = id;
	}

	public void setSerializedObjects(List<BaseObject> list)
	{
		_serializedObjects = list;
	}
	
	public void update()
	{
		// A pending list replaces the whole map once: the list passed to setSerializedObjects is
		// itself cleared and the reference dropped, so the next call takes the in-place branch.
		if (_serializedObjects!=null)
		{
			clear();
			for (BaseObject bo : _serializedObjects)
			{
				if (!bo.isDeleted())
					put(bo, new ChangeObject(bo));
			}
			_serializedObjects.clear();
			_serializedObjects = null;
		}
		else
		{
			//update the entries, and remove deleted objects
			//beware Changing values of existing keys is permitted but does not cause the map to reorganize
			Iterator<Map.Entry<BaseObject, Object>> it = entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<BaseObject, Object> entry = it.next();
				// Removing through the iterator keeps the loop valid; surviving entries are
				// re-snapshotted in place with their keys unchanged.
				if (entry.getKey().isDeleted())
					it.remove();
				else
				{
					((ChangeObject)entry.getValue()).update(entry.getKey());
				}
			}
		}
		if (LOGGER_CHANGES.isTraceEnabled())
			LOGGER_CHANGES.trace(String.format(LOGMO_PREFIX_FORMAT, "update()", _evtName, _evtId, "", "") + ">>");
	}
	
	/**
	 * Returns true at the first tracked object that is deleted or whose snapshot reports a change;
	 * an empty map gives false.
	 */
	public boolean hasValueChanged()
	{
		boolean ret = false;
		for (Map.Entry<BaseObject, Object> entry : entrySet())
		{
			BaseObject bo = entry.getKey();
			if (bo.isDeleted())
			{
				ret = true;
				break;
			}
			else
			{
				ChangeObject obj = (ChangeObject)entry.getValue();
				if (obj!=null && obj.hasMOChanged(bo))
				{
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}
}
