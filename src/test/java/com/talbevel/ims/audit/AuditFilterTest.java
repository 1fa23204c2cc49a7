package com.talbevel.ims.audit;

import static org.junit.Assert.*;

import com.talbevel.ims.EventProfile;
import com.talbevel.ims.IMSState;
import com.talbevel.llsdk6.imsapi.type.AuditEventStateSeverityType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.settings.AuditDefinitionImpl;

import java.util.Properties;

import org.junit.Test;

/** Which events the audit settings pass, as the sample stores them (one Event "ALL" child, stored with its index). */
public class AuditFilterTest {

    static AuditDefinitionImpl definition(String enabled) {
        Properties p = new Properties();
        p.setProperty("enabled", enabled);
        p.setProperty("auditlevel", "BOTH");
        p.setProperty("Event.0.name", "ALL");
        p.setProperty("Event.0.states", "BEGIN,REJECTED:WARNING,COMPLETE");
        p.setProperty("Event.0.ManagedObject.0.type", "USER");
        p.setProperty("Event.0.ManagedObject.0.attributes", "%EMAIL%:NEW,%USER_ID%");
        return new AuditDefinitionImpl(p);
    }

    static boolean passes(AuditDefinitionImpl def, IMSState state) throws Exception {
        EventProfile profile = new EventProfile();
        profile.setEventName("CreateUserEvent");
        profile.setEventState(state.toString());
        AuditFilter filter = new AuditFilter(def, profile);
        boolean passed = filter.filterEventSettingsAndSetSeverity();
        if (state == IMSState.REJECTED)
            assertEquals(AuditEventStateSeverityType.WARNING, filter.getAuditEventStateSeverity());
        return passed;
    }

    @Test
    public void eventsPassInTheirListedStatesWhenAuditIsOn() throws Exception {
        assertTrue(passes(definition("true"), IMSState.COMPLETED));
        assertTrue(passes(definition("true"), IMSState.REJECTED));
        assertFalse(passes(definition("true"), IMSState.PENDING));
        assertFalse(passes(definition("false"), IMSState.COMPLETED));
        // attribute levels are read back by their names
        assertEquals("NEW", definition("true").getAuditEventDefinition("ALL").getAuditManagedObjectDefinition(ObjectType.USER)
            .getAttributeAuditLevels().get("%EMAIL%"));
    }
}
