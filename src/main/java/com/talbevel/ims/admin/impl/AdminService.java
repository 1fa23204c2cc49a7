/*
 * Implements the administration service by asking the policy server service for its ImsApi in the
 * constructor, and construction fails if there is none. Event names and definitions are read from
 * the plugin manager on first use and cached in this instance, and the event getters share that
 * single load. Each general monitor command first checks availability, then opens the workflow
 * connection on first use and delegates to it. The running flag is static, so every instance
 * reports the value last set through setRunningStatus.
 */
package com.talbevel.ims.admin.impl;

import com.talbevel.config.VersionInfo;
import com.talbevel.imapi.UserEvent;
import com.talbevel.imapi.ext.EventDefinition;
import com.talbevel.imapi.ext.EventInterfaceDefinition;
import com.talbevel.ims.admin.IAdminService;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.j2ee.ServiceLocator;
import com.talbevel.ims.tews6.SchemaGenerator;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsimpl.ImsApiFactory;
import com.talbevel.ra.workflow.IGeneralMonitorAdmin;
import com.talbevel.ra.workflow.IWorkflowConnection;
import com.talbevel.ra.workflow.IWorkflowConnectionFactory;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.resource.cci.Connection;

public class AdminService  implements IAdminService {

    /**
     * Shared by every instance, written only by setRunningStatus and read by
     * isGeneralMonitorRunning.
     */
    private static volatile boolean running = false;

    private boolean gmConfigAvailable = false;
    /**
     * Set once an attempt has been made, even a failed one; gmConfigAvailable becomes true only
     * after success.
     */
    private boolean gmConfigInitialized = false;

    private ImsApi      imsApi = null;
    private IGeneralMonitorAdmin igma = null;

    private boolean eventsAvailable = false;
    /**
     * Same pairing as the general monitor flags: attempted versus succeeded.
     */
    private boolean eventsInitialized = false;

    /**
     * Filled together by getEvents and null until the first load succeeds.
     */
    private Vector events = null, userevents = null;
    private Hashtable<String, EventDefinition> eventDefinitions = null;

    public AdminService ()
        throws java.lang.Exception
    {
        // Any failure here propagates, so no instance exists without an ImsApi.
        getPSResourceAdapter();
    }

    public ImsApi getImsApi() throws Exception {
        return imsApi;
    }

    private void getPSResourceAdapter()
                throws Exception {

        // The local copy keeps the field unassigned until the null check has passed.
        ImsApi imsApi = null;

        try {
            imsApi = InternalServiceAccessor.getPolicyServerService().getImsApi();
            if (imsApi == null) {
                throw new RuntimeException("Errors connecting to Policy Server with null imsApi");
            }
        } catch (Exception e) {
            // The RuntimeException thrown for a null result is also caught here, so callers see
            // this message in both cases.
            throw new RuntimeException("Errors connecting to Policy Server.");
        }

        this.imsApi = imsApi;
    } // private void getPSResourceAdapter()

    public boolean isEventsAvailable()
        throws java.lang.Exception {

        // Because the initialized flag is set in finally, a failing load throws only on the first
        // call. Later calls skip loading and return false, so the getters then throw "Events not
        // available."
        if (!eventsInitialized) {

            try {

                getEvents();

                eventsAvailable = true;

            } catch (Exception e) {
                throw e;
            } finally {
                eventsInitialized = true;
            }

        }

        return eventsAvailable;

    }

    public Vector getUserEventNames() throws Exception {

        // Returns the cached Vector itself, not a copy.
        if (isEventsAvailable()) {
            return userevents;
        } else {
            throw new Exception ("Events not available.");
        }

    }

    public Vector getEventNames() throws Exception {

        if (isEventsAvailable()) {
            return events;
        } else {
            throw new Exception ("Events not available.");
        }

    }

    public Hashtable<String, EventDefinition> getEventDefinitions() throws Exception {

        if (isEventsAvailable()) {
            return eventDefinitions;
        } else {
            throw new Exception ("Events not available.");
        }

    }

    private void getEvents()
        throws Exception
    {

        // Builds into temporaries and assigns the fields only at the end, so a failure partway
        // leaves the earlier values in place.
        Vector tempAllEvents = new Vector();
        Vector tempUserEvents = new Vector();
        Hashtable tempEventDefs = new Hashtable();

        Iterator iter = ImsApiFactory.getPluginManager().getPlugins("EventDefinition").iterator();
        for (EventDefinition eventDefinition; iter.hasNext(); ) {
            // Every plugin registered under "EventDefinition" is cast, and one of another type
            // throws ClassCastException.
            eventDefinition = (EventDefinition)iter.next();
            tempAllEvents.add(eventDefinition.getEventName());

            // If two definitions share a name, the table keeps the later one while the name list
            // holds it twice.
            tempEventDefs.put(eventDefinition.getEventName(), eventDefinition);

            if (isUserEvent(eventDefinition.getEventClass())) {
                tempUserEvents.add(eventDefinition.getEventName());
            }

        }

        // Sorted in natural order, so all names must be mutually Comparable.
        Collections.sort(tempAllEvents);
        Collections.sort(tempUserEvents);

        events = tempAllEvents;
        userevents = tempUserEvents;
        eventDefinitions = tempEventDefs;

    }

    /**
     * Nothing is cached here; the list is rebuilt and sorted on every call.
     */
    public Vector getEventInterfaceNames()
        throws Exception {

        Vector eventInterfaces = new Vector();

        Iterator iter = ImsApiFactory.getPluginManager().getPlugins("EventInterfaceDefinition").iterator();
        for (EventInterfaceDefinition eventInterfaceDefinition; iter.hasNext(); ) {
            eventInterfaceDefinition = (EventInterfaceDefinition)iter.next();
            eventInterfaces.add(eventInterfaceDefinition.getEventInterfaceName());
        }

        Collections.sort(eventInterfaces);

        return eventInterfaces;
    }

    private boolean isUserEvent(Class eventClass) {

        boolean bRet = false;

        // getInterfaces returns only interfaces declared directly by this class. A class
        // inheriting UserEvent through a superclass or a superinterface is therefore not counted.
        Class[] interfaceClasses = eventClass.getInterfaces();

        for (int iIndex = 0; iIndex < interfaceClasses.length; iIndex++) {
            if (interfaceClasses[iIndex] == UserEvent.class) {
                bRet = true;
                break;
            }
        }

        return bRet;

    }

    public boolean isGeneralMonitorConfigAvailable()
        throws Exception
    {

        // Follows the same once-only pattern as isEventsAvailable.
        if (!gmConfigInitialized) {

            try {

                setupGeneralMonitorConfig();

                gmConfigAvailable = true;

            } catch (Exception e) {
                throw e;
            } finally {
                gmConfigInitialized = true;
            }

        }

        return gmConfigAvailable;

    }

    public boolean isGeneralMonitorStartStopAvailable()
        throws Exception

    {
        // Short-circuits, so the workflow service is asked only when configuration is available.
        return isGeneralMonitorConfigAvailable() && InternalServiceAccessor.getWorkflowService().isWorkflowProcessesAvailable();
    }

    private void setupGeneralMonitorConfig()
    throws Exception {

	} // private void setupGeneralMonitorConfig()

	public void stopGeneralMonitor()
		throws Exception {

		try {

		    if (!isGeneralMonitorStartStopAvailable()) {
		        // Thrown inside the try, so callers receive it wrapped with the GM-1 prefix.
		        throw new Exception("Service Not Available");
		    }

		    // The connection is opened on first use and reused by stop, start and restart
		    // afterwards.
		    if (igma == null) {
		        getWFResourceAdapter();
		    }

			// call
			igma.stopGeneralMonitor();

		} catch (Exception e) {
		    e.printStackTrace();
			// The new Exception carries only the message text and does not keep the original as
			// its cause.
			throw new Exception("GM-1: Unable to stop general monitor\n" + e.getMessage());
		}

	} // public void stopGeneralMonitor()

	public void startGeneralMonitor()
		throws Exception {

		try {

		    if (!isGeneralMonitorStartStopAvailable()) {
		        throw new Exception("Service Not Available");
		    }

		    if (igma == null) {
		        getWFResourceAdapter();
		    }

			// call
			igma.startGeneralMonitor();

		} catch (Exception e) {
		    e.printStackTrace();
			throw new Exception("GM-2: Unable to start general monitor\n" + e.getMessage());
		}

	} // public void startGeneralMonitor()

    public void restartGeneralMonitor()
        throws Exception {

        try {

            if (!isGeneralMonitorStartStopAvailable()) {
                throw new Exception("Service Not Available");
            }

            if (igma == null) {
                getWFResourceAdapter();
            }

            // call
            igma.restartGeneralMonitor();

        } catch (Exception e) {
            // Unlike stop and start, no stack trace is printed before wrapping.
            throw new Exception("GM-3: Unable to restart general monitor\n" + e.getMessage());
        }

    } // public void restartGeneralMonitor()

    public Hashtable getGeneralMonitorProperties()
        throws Exception {

        // Always throws.
        throw new Exception("getGeneralMonitorProperties: Method not Implemented");

    }

    public void saveGeneralMonitorProperties(Hashtable props)
        throws Exception {

        throw new Exception("saveGeneralMonitorProperties: Method not Implemented");
    }

    public boolean isGeneralMonitorRunning() {
        // False until some caller invokes setRunningStatus.
        return running;
    }

    public VersionInfo getVersionInformation() {

        return VersionInfo.getInstance();
    }

    /**
     * The synchronized static method serializes writers, and volatile makes each write visible to
     * readers in other threads.
     */
    public static synchronized void setRunningStatus(boolean runningStatus) {
        running = runningStatus;
    }
    
    public boolean GenerateTews6Schema(String dir, String endPoint, String ime, String schemaRoot, String adminId, OutputStream os) throws Exception{
        // A new generator is built for each call, and its result is returned unchanged.
        SchemaGenerator sg = new SchemaGenerator(dir, endPoint, ime, schemaRoot, os); 
        return sg.GenerateSchema();
    }
    
    
    /**
     * The single connection serves as both the workflow connection and the monitor admin, so it
     * must implement both interfaces. igma is set only after getSystemSession succeeds; if that
     * call throws, the connection is closed and later calls repeat the lookup.
     */
    private void getWFResourceAdapter()
    throws Exception {
		// A ClassCastException results if the object bound under this name is not a workflow
		// connection factory.
		IWorkflowConnectionFactory iwfcf = (IWorkflowConnectionFactory)ServiceLocator.getInstance().lookup("alias_wf_rar");
		Connection conn = iwfcf.getConnection();
		IWorkflowConnection iwfConn = (IWorkflowConnection)conn;
		try {
			iwfConn.getSystemSession();
		} catch (Exception e) {
			conn.close();
			throw e;
		}
		igma = (IGeneralMonitorAdmin)conn;
    }
}
