/*
 * Declares the administration operations: listing events and event interfaces, giving out the
 * ImsApi handle, checking whether the general monitor can be configured or started and stopped,
 * controlling it and reading its running state, reporting version information, and generating a
 * schema written to a caller-supplied stream.
 */
package com.talbevel.ims.admin;

import com.talbevel.config.VersionInfo;
import com.talbevel.imapi.ext.EventDefinition;
import com.talbevel.llsdk6.imsapi.ImsApi;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public interface IAdminService {
    
    /**
     * In AdminService the three event getters below throw unless this returns true.
     */
    public boolean isEventsAvailable()
        throws Exception;

    public Vector getUserEventNames()
        throws Exception;

    public Vector getEventNames()
        throws Exception;

    public Hashtable<String, EventDefinition> getEventDefinitions()
        throws Exception;

    public Vector getEventInterfaceNames()
        throws Exception;

    public ImsApi getImsApi() 
        throws Exception;

    public boolean isGeneralMonitorConfigAvailable()
        throws Exception;

    /**
     * In AdminService this needs both the configuration check and the workflow service to report
     * availability.
     */
    public boolean isGeneralMonitorStartStopAvailable()
        throws Exception;
    
    public void stopGeneralMonitor()
        throws Exception;

    public void startGeneralMonitor()
        throws Exception;

    public void restartGeneralMonitor()
        throws Exception;

    public Hashtable getGeneralMonitorProperties()
        throws Exception;

    public void saveGeneralMonitorProperties(Hashtable props)
        throws Exception;

    public boolean isGeneralMonitorRunning();
    
    public VersionInfo getVersionInformation();
    
    public boolean GenerateTews6Schema(String dir, String endPoint, String ime, String schemaRoot, String adminId, OutputStream os) throws Exception;

}
