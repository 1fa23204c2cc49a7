package com.talbevel.llsdk6.imsimpl.settings;

import com.talbevel.llsdk6.imsapi.metadata.EmailDefinition;

import java.util.Properties;
import java.util.Vector;

/**
 * &lt;EmailDefinition eventsmail tasksmail workflowmail templateroot adminemail&gt; with
 * &lt;Event name=""/&gt; and &lt;Task name=""/&gt; children for the events and tasks that send mail.
 */
public class EmailDefinitionImpl extends Definition implements EmailDefinition {

    private static final long serialVersionUID = 1L;

    public EmailDefinitionImpl(Properties props) {
        super(props);
    }

    public boolean isEventsMailEnabled() { return bool("eventsmail", false); }

    public boolean isTasksMailEnabled() { return bool("tasksmail", false); }

    public boolean isWorkflowMailEnabled() { return bool("workflowmail", false); }

    public String getTemplateRoot() { return str("templateroot"); }

    public String getAdminEmailAddress() { return str("adminemail"); }

    public Vector getEvents() { return childValues("Event", "name"); }

    public Vector getTasks() { return childValues("Task", "name"); }
}
