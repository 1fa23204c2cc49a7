package com.talbevel.ims.tabhandlers;

import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.businessprocess.WorkflowService;
import com.talbevel.ims.businessprocess.WorkflowUser;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.ManagedObjectProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.portal.service.workflow.core.IWorkItem;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A search handler that returns the work items of the subject's work list as
 * managed objects.
 * <p>The following filter tokens are recognized:
 * <ul>
 * <li>Filter.0.Field - the field to filter on ("name" maps to the process title)
 * <li>Filter.0.Value - value to match against
 * </ul>
 */
public class WorkListSearchHandler extends SearchHandlerBase {
	/**
	 * The field alias map is built on the first search and reused by the instance.
	 */
	HashMap<String, String> _fieldMap = null;
	/**
	 * Retrieve the subject's work items, optionally filtered by the first filter.
	 * @param map A map of filter key/value pairs.
	 * @return The work items as managed objects.
	 * @exception Exception Thrown if the work list cannot be retrieved.
	 */
	public Object search ( HashMap map ) throws Exception {
		if (_fieldMap == null) {
			_fieldMap = new HashMap();
			// Only "name" is translated, to the process title attribute; any other field name is
			// passed to the work list query unchanged.
			_fieldMap.put("name", "nete.NISProcessTitle");
		}

		WorkflowService ws = InternalServiceAccessor.getWorkflowService();
		
		String field;
		Vector mos = new Vector();
		WorkflowUser subject = new WorkflowUser( (User) _taskSession.getSubject() );
		// Only the Filter.0 pair is read; filters with other indices are ignored.
		field = (String) map.get ( "Filter.0.Field" );
		HashMap<String, String> filterData = null;
		// Without Filter.0.Field the filter map stays null and the whole work list is returned.
		// With a Field but no Value, the filter value is null.
		if ( field != null ) {
			if (_fieldMap.containsKey(field)) {
				field = _fieldMap.get(field);
			}
			filterData = new HashMap();
			filterData.put(field, (String) map.get("Filter.0.Value"));
		} 
		// A null work list gives an empty result vector.
		List<IWorkItem> workitemList = ws.getWorklist(null, subject, subject.getEnvironmentOid(), true, filterData);
		if (workitemList != null) {
			ManagedObjectProvider provider = getManagedObjectProvider();
			// One attribute rights collection is shared by every managed object created below.
			AttributeRightsCollection attributeCollection = new AttributeRightsCollection();
			for (IWorkItem workItem : workitemList) {
				Hashtable attributeNames = new Hashtable();
				attributeNames.put("statename", workItem.getStateName());
				attributeNames.put("name", workItem.getTitle());
				// The last update date and id must be non-null, since toString is called on them.
				attributeNames.put("lastupdate", workItem.getLastUpdateDate().toString());
				attributeNames.put("initiator", workItem.getInitiator());
				attributeNames.put("mappinglevel", workItem.getMappingLevel());
				attributeNames.put("id", workItem.getId().toString());
				workItem.getActivityInstance().getDataFields();
				mos.add(provider.createManagedObject(attributeNames, attributeCollection));
			}
		}
		return mos;
	}

	private ManagedObjectProvider getManagedObjectProvider() throws SmApiException {
		return getContext().getImsEnvironment().getManagedObjectProvider(getObjectType());
	}

	private ObjectType getObjectType() throws SmApiException {
		return getContext().getScreen().getAssociatedObjectType();
	}

}
