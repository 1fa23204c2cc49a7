/*
 * Checks audit filtering against a definition built from indexed Properties keys. A
 * CreateUserEvent profile is run through AuditFilter in several states and the test asserts
 * whether each passes, checking the severity for REJECTED. A second test edits one attribute of a
 * provisioning role and checks that RoleAuditAdapter reports only that attribute as changed, along
 * with its value before the edit.
 */
package com.talbevel.ims.audit;

import static org.junit.Assert.*;

import com.talbevel.ims.EventProfile;
import com.talbevel.ims.IMSState;
import com.talbevel.llsdk6.imsapi.type.AuditEventStateSeverityType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.managedobject.ProvisioningRoleImpl;
import com.talbevel.llsdk6.imsimpl.settings.AuditDefinitionImpl;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.Test;

/**
 * Which events the audit settings pass, as the sample stores them (one Event "ALL" child, stored with its index),
 * and which attributes of an audited role count as changed.
 */
public class AuditFilterTest {

    /**
     * Only the enabled flag varies. A state in the states list may carry a severity after a colon,
     * as REJECTED:WARNING does, and an attribute may carry an audit level the same way, as
     * %EMAIL%:NEW does.
     */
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
        // REJECTED is the only state listed with a severity, so it is the only one with a severity
        // to check.
        if (state == IMSState.REJECTED)
            assertEquals(AuditEventStateSeverityType.WARNING, filter.getAuditEventStateSeverity());
        return passed;
    }

    @Test
    public void eventsPassInTheirListedStatesWhenAuditIsOn() throws Exception {
        assertTrue(passes(definition("true"), IMSState.COMPLETED));
        assertTrue(passes(definition("true"), IMSState.REJECTED));
        // PENDING is not in the states list, so it is expected to be dropped; with enabled set to
        // false, even COMPLETED is expected to be dropped.
        assertFalse(passes(definition("true"), IMSState.PENDING));
        assertFalse(passes(definition("false"), IMSState.COMPLETED));
        // attribute levels are read back by their names
        assertEquals("NEW", definition("true").getAuditEventDefinition("ALL").getAuditManagedObjectDefinition(ObjectType.USER)
            .getAttributeAuditLevels().get("%EMAIL%"));
    }

    @Test
    public void provisioningRoleFieldsCountAsChangedOnlyWhenEdited() throws Exception {
        Hashtable props = new Hashtable();
        props.put("name", "Sales");
        props.put("comments", "Accounts of the sales staff");
        props.put("department", "Sales");
        // The role starts from these properties, and the setAttribute call afterwards is the edit,
        // so comments keeps its starting value.
        ProvisioningRoleImpl role = new ProvisioningRoleImpl(null, null, "role-sales", props);
        role.setAttribute("department", "Marketing");
        RoleAuditAdapter audited = new RoleAuditAdapter(null, role);
        assertFalse(audited.hasAttributeChanged("comments"));
        assertTrue(audited.hasAttributeChanged("department"));
        // The adapter reports the value from before the edit, not the current Marketing.
        assertEquals("Sales", audited.getOriginalAttribute("department"));
    }
}
