package com.talbevel.ims.tabhandlers;

import com.talbevel.idmutils.xmlwriter.XSDWriter;
import com.talbevel.imapi.TabHandlerContext;
import com.talbevel.imapi.TabHandlerMetaDataContext;
import com.talbevel.ims.exception.DataNotFoundException;
import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
 * Contract for one tab of a task screen: initialization, entry and exit validation, security
 * checks and event generation. Implementations are serializable, so their fields must be
 * serializable too.
 */
public interface TabHandler extends Serializable {

	public void initialize(TabHandlerContext context) throws Exception;

	//this is necessary for nested screens to work properly.
	public void setPrimaryTab(String isPrimary) throws Exception;

	// Validate data prior to entry into this tab. Throw an exception if the data
	// is invalid or to fail the task on entry.
	public void entryValidate() throws Exception;

	// Validate data prior to exit from this tab. Throw an exception if the data
	// is invalid or to fail the task on exit from this tab.
	public void dataValidate() throws Exception;

	// Verify that the current IMS Administrator has permission to execute the
	// task involved with this tab and all the events generated from this tab.
	public void securityValidate() throws Exception;

	// Generate an event for the event queue
	public void generateEvents() throws Exception;

	// update the tab handler's data from the map of raw names and values.
	public void updateRawData(HashMap rawData)
			throws TabNotFoundException, TabDataNotFoundException, DataNotFoundException, Exception;

	// get all of the data for this tab handler.
	public HashMap getRawData() throws Exception;

	// get the context data about the tab
	public TabHandlerContext getTHContext();

	// get the tag
	public String getTagName();

	// get the screen handler
	public ScreenHandler getScreenHandler() throws Exception;

	/**
	 * Returns the default search handler; the overload below selects one by name.
	 */
	public SearchHandler getSearchHandler() throws Exception;

	public ScreenHandler getScreenHandler(String screenName) throws Exception;

	// This method is called to determine the tab element class defaults
	// to support legacy tabs. Tab elements with the versioned=false
	// attribute will use the provided class.
	public Vector getFields() throws Exception;

	public Vector getFields(TabHandlerMetaDataContext metaDataContext) throws Exception;

	// This method is called when IMS is gathering information about the
	// rights that are required to run this tabhandler.
	public AttributeRightsCollection getAttributeRightsCollection(TabHandlerMetaDataContext metaDataContext)
			throws Exception;

	/**
	 * Names of the events this tab may generate; securityValidate must cover these as well as the
	 * task itself.
	 */
	public Vector getEventsGeneratedFromTab(TabHandlerMetaDataContext metaDataContext) throws Exception;

	public boolean genRawDataSchema(TabHandlerMetaDataContext metaDataContext, XSDWriter xsdw, String tabName, String NS,
			String defaultNamespacePrefix) throws Exception;

	// called during the setup of the workflow to determine if the
	// TEWS needs to be stateful.
	public boolean requiresStatefulTEWS(TabHandlerMetaDataContext metaDataContext);

	// called during the setup of the workflow to determine if there are
	// any tabs which require nested TEWS calls made on them.
	public boolean requiresNestedTEWS(TabHandlerMetaDataContext metaDataContext);

	// called during the setup of the workflow to determine if the admin creds
	// should be passed in to the workflow and used for the TEWS calls.
	public boolean requiresAdminCredentials(TabHandlerMetaDataContext metaDataContext);

	// notification that a child task that this tab handler handles screens for
	// has been submitted successfully.
	public void nestedTaskSubmitted(TaskSession childSession);

	// If this tab generated events - need to extract this tab from
	// any Modify events in the list and put the list back into the task queue.
	public boolean generatesEventsFromPrimaryTab();

	public boolean hasPendingChanges();

	public SearchHandler getSearchHandler(String searchHandlerName) throws Exception;
}
