/*
 * Lifecycle operations for the general monitor, implemented by GeneralMonitorAdmin and also
 * exposed to clients through WFConnection.
 */
package com.talbevel.ra.workflow;

/**
 * Administration of the general monitor.
 */
public interface IGeneralMonitorAdmin {
      public void stopGeneralMonitor() throws Exception;

      public void startGeneralMonitor() throws Exception;

      public void restartGeneralMonitor() throws Exception;

      public void initialize() throws Exception;
}
