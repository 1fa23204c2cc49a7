/*
 * Exposes the e-mail notification switches for events, tasks and workflow, the template root, the
 * admin address and raw Vectors of events and tasks.
 */
package com.talbevel.llsdk6.imsapi.metadata;

import java.util.Vector;

/**
 * E-mail notification settings of an environment.
 */
public interface EmailDefinition {

    public boolean isEventsMailEnabled();

    public boolean isTasksMailEnabled();

    public boolean isWorkflowMailEnabled();

    public String getTemplateRoot();

    public String getAdminEmailAddress();

    public Vector getEvents();

    public Vector getTasks();
}
