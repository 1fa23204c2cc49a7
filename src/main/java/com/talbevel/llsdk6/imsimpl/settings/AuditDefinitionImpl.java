/*
 * Reads audit settings from the flat properties held by Definition: the definition's own enabled
 * flag, level and data source, then one Event child picked by name and wrapped in an EventDef.
 * Levels fall back step by step: an attribute without a level takes its managed object's level,
 * which takes the event's, which takes the definition's, and a missing or unreadable level ends as
 * NONE.
 */
package com.talbevel.llsdk6.imsimpl.settings;

import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.metadata.AuditDefinition;
import com.talbevel.llsdk6.imsapi.metadata.AuditEventDefinition;
import com.talbevel.llsdk6.imsapi.metadata.AuditManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.metadata.EventStateDefinition;
import com.talbevel.llsdk6.imsapi.type.AuditEventStateSeverityType;
import com.talbevel.llsdk6.imsapi.type.AuditLevelType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * &lt;AuditDefinition enabled auditlevel datasource&gt; with &lt;Event name enabled auditlevel
 * states="STATE:SEVERITY,..."&gt; children, each with &lt;ManagedObject type auditlevel
 * attributes="name:LEVEL,..."/&gt; children (levels handed out by name, as AuditFilter reads them).
 */
public class AuditDefinitionImpl extends Definition implements AuditDefinition {

    private static final long serialVersionUID = 1L;

    public AuditDefinitionImpl(Properties props) {
        super(props);
    }

    public boolean isEnabled() {
        // Absent means disabled; Definition.bool also accepts "yes" and "1" as true.
        return bool("enabled", false);
    }

    public AuditLevelType getAuditLevel() {
        return level(str("auditlevel"));
    }

    public String getDataSource() {
        return str("datasource");
    }

    /**
     * Scans the Event.0, Event.1, … tables in order, and the first name equal to eventName,
     * ignoring case, wins; a null eventName matches none and so throws.
     */
    public AuditEventDefinition getAuditEventDefinition(String eventName) throws NoSuchObjectException {
        Vector<Hashtable<String, String>> events = children("Event");
        for (int i = 0; i < events.size(); i++) {
            if (eventName != null && eventName.equalsIgnoreCase(events.get(i).get("name"))) {
                Properties p = new Properties();
                // The child's table is copied into Properties so that EventDef reads bare
                // attribute names such as "auditlevel" through str and bool.
                p.putAll(events.get(i));
                // The definition's level is read now and fixed as the event's default.
                return new EventDef(p, getAuditLevel());
            }
        }
        throw new NoSuchObjectException("No audit definition for event " + eventName);
    }

    static AuditLevelType level(String value) {
        AuditLevelType t = AuditLevelType.unmarshall(value);
        // A null from unmarshall becomes NONE, so callers never get a null level.
        return t == null ? AuditLevelType.NONE : t;
    }

    private static class EventDef extends Definition implements AuditEventDefinition {

        private static final long serialVersionUID = 1L;
        private final AuditLevelType defaultLevel;

        EventDef(Properties props, AuditLevelType defaultLevel) {
            super(props);
            this.defaultLevel = defaultLevel;
        }

        public boolean isEnabled() {
            // Unlike the whole definition, an event without an enabled attribute counts as
            // enabled.
            return bool("enabled", true);
        }

        public AuditLevelType getAuditLevel() {
            return str("auditlevel") == null ? defaultLevel : level(str("auditlevel"));
        }

        public Vector<EventStateDefinition> getEnabledStates() {
            Vector<EventStateDefinition> states = new Vector<EventStateDefinition>();
            String s = str("states");
            if (s == null)
                return states;
            // For "A:x, ,B" the blank token trims to "", splits to [""] and is skipped, giving two
            // states; B has no severity part, so its getStateSeverity returns UNKNOWN.
            for (String one : s.split(",")) {
                final String[] parts = one.trim().split(":");
                if (parts[0].length() == 0)
                    continue;
                states.add(new EventStateDefinition() {
                    public String getState() {
                        return parts[0];
                    }

                    public AuditEventStateSeverityType getStateSeverity() {
                        // Severity is matched against each type's friendly name, ignoring case, on
                        // every call rather than once.
                        for (AuditEventStateSeverityType t : AuditEventStateSeverityType.values())
                            if (parts.length > 1 && t.getFriendlyName().equalsIgnoreCase(parts[1]))
                                return t;
                        return AuditEventStateSeverityType.UNKNOWN;
                    }
                });
            }
            return states;
        }

        public AuditManagedObjectDefinition getAuditManagedObjectDefinition(ObjectType objectType) {
            // Returns the first ManagedObject child whose type attribute converts to the requested
            // type; a null type or no match gives null.
            for (final Hashtable<String, String> mo : children("ManagedObject")) {
                if (objectType != null && objectType == ObjectType.fromString(mo.get("type"))) {
                    // The event's level is captured once here and serves as the object's fallback.
                    final AuditLevelType eventLevel = getAuditLevel();
                    return new AuditManagedObjectDefinition() {
                        public AuditLevelType getAuditLevel() {
                            return mo.get("auditlevel") == null ? eventLevel : level(mo.get("auditlevel"));
                        }

                        public Hashtable getAttributeAuditLevels() {
                            Hashtable levels = new Hashtable();
                            String a = mo.get("attributes");
                            if (a != null)
                                for (String one : a.split(",")) {
                                    String[] parts = one.trim().split(":");
                                    if (parts[0].length() > 0)
                                        levels.put(parts[0], parts.length > 1 ? level(parts[1]).name() : getAuditLevel().name());
                                }
                            return levels;
                        }
                    };
                }
            }
            return null;
        }
    }
}
