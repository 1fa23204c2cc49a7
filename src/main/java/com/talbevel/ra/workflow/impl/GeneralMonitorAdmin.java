/*
 * Starts and stops one WpQMonitors instance held in a field, and reports each resulting running
 * state to AdminService. Start and stop each hold a single private lock for their whole body, so
 * they never interleave. Start builds the monitor from two fixed classpath resource names (monitor
 * configuration and its log4j configuration), registers the monitors, and takes the started flag
 * from the monitor's own isStartedOK. Stop requests shutdown and clears the instance whatever the
 * outcome. The started flag gates start, while the non-null monitor field gates stop.
 */
package com.talbevel.ra.workflow.impl;

import com.talbevel.ims.admin.impl.AdminService;
import com.talbevel.ra.workflow.IGeneralMonitorAdmin;
import com.workpoint.queue.WpQMonitors;

import java.net.URL;

import org.apache.log4j.Logger;

public class GeneralMonitorAdmin implements IGeneralMonitorAdmin {
    private WpQMonitors     generalMonitor;
    /**
     * The same lock object guards generalMonitor and started in both start and stop, so these
     * fields are only read and written under it.
     */
    private final Object    lock = new Object();
    private boolean         started = false;
    /**
     * Resource names resolved through this class's class loader, both for the log lines in start
     * and by the monitor itself.
     */
    private static String   GM_FILENAME = "wpqmonitor.xml";
    private static String   GM_LOGCONF_FILENAME = "wpqmonitor.log4j.properties";
    private Logger          m_logger = Logger.getLogger("ims.GeneralMonitor");

    /**
     * The default constructor.
     *
     */
    public GeneralMonitorAdmin() {
      super();
    }
    
    /**
     * The stopGeneralMonitor stops the process of monitoring for outstanding alerts on processes
     * or activities registered with the general monitor.
     *
     * @see IGeneralMonitorAdmin
     */
    public void stopGeneralMonitor() throws Exception {
        // Stop keys off the monitor reference, not the started flag, so a monitor that was built
        // but reported not started can still be shut down.
        synchronized (lock) {
            if (generalMonitor == null) {
                m_logger.info("STOP - General Monitor is not running");
                // The status is forced to false even when nothing is running, keeping AdminService
                // in step after repeated stops.
                AdminService.setRunningStatus(false);
            } else {
                // The finally block clears both fields and reports false even when requestShutdown
                // throws; the exception then propagates and the "Stopped" message is not logged.
                try {        
                    generalMonitor.requestShutdown();
                } catch (Exception e) {
                    throw e;
                } finally {
                    started = false;
                    generalMonitor = null;
                    AdminService.setRunningStatus(false);
                }                
                m_logger.info("STOP - General Monitor is Stopped");
            }
        }
    }
    
    /**
     * The startGeneralMonitor starts the process of monitoring for outstanding alerts on processes
     * or activities registered with the general monitor.
     *
     * @see IGeneralMonitorAdmin
     */
    public void startGeneralMonitor() throws Exception {
        synchronized (lock) {
            if (started) {
                m_logger.info("START - General Monitor is already running");
                AdminService.setRunningStatus(true);
            } else {                
                // The URL lookups only feed the log messages; the monitor is handed the bare
                // resource names below, so a missing resource is logged but does not stop the
                // start.
                URL fileUrlGM = getClass().getClassLoader().getResource(GM_FILENAME);
                if (fileUrlGM == null) {
                    m_logger.debug(GM_FILENAME + " Not available");
                }        
                m_logger.info("Using " + fileUrlGM + " as " + GM_FILENAME);
                URL fileUrlLog = getClass().getClassLoader().getResource(GM_LOGCONF_FILENAME);
                if (fileUrlLog == null) {
                    m_logger.debug(GM_LOGCONF_FILENAME + " Not available");
                }        
                m_logger.info("Using " + fileUrlLog + " as " + GM_LOGCONF_FILENAME);
                try {
                    // The monitor receives the same class loader used for the lookups above.
                    generalMonitor = new WpQMonitors(getClass().getClassLoader());
                    generalMonitor.setLogConfigurationPropertiesFilePath(GM_LOGCONF_FILENAME, false);
                    generalMonitor.setConfigurationFilePath(GM_FILENAME);
                    // A false result is only logged; whether the monitor counts as started is
                    // decided by isStartedOK on the next step.
                    if (!generalMonitor.registerMonitors()) {
                        m_logger.debug("Monitors were not registered properly");
                    }
                    started = generalMonitor.isStartedOK();
                    AdminService.setRunningStatus(started);
                } catch (Exception e) {
                    // Any failure resets to the not-started state and reports false before
                    // rethrowing, so a later start call builds a fresh instance.
                    generalMonitor = null;
                    started = false;
                    AdminService.setRunningStatus(false);
                    throw e;
                }
                m_logger.info("START - General Monitor is Running");
            }
        }
    }
    
    /**
     * Does nothing in this implementation.
     *
     * @see IGeneralMonitorAdmin
     */
     public void restartGeneralMonitor() throws Exception {
     }

    /**
     * Does nothing in this implementation.
     *
     * @see IGeneralMonitorAdmin
     */
     public void initialize() throws Exception {
    }
}
