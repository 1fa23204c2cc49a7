/*
 * Checks that a ProvisioningDirectoryImpl keeps endpoint accounts in line with the roles, enabled
 * state and deletion of its users. Users are bare proxies told apart by friendly name. accounts()
 * reduces a user's accounts to a sorted string of endpoint names, so each assertion compares a
 * short string against the sample's map of roles to endpoints.
 */
package com.talbevel.llsdk6.imsimpl.directory;

import static org.junit.Assert.*;

import com.talbevel.llsdk6.imsapi.exception.JIAMOperationException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsimpl.managedobject.AccountImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.TreeSet;

import org.junit.Test;

/**
 * A provisioning directory's users on the provisioning server of its name (the sample's: role
 * Sales on endpoints CRM and Mail, Staff on HR and Mail, Support on CRM).
 */
public class ProvisioningDirectoryTest {

    private final ProvisioningDirectoryImpl dir = new ProvisioningDirectoryImpl("pd-test", "Sample Directory", null);

    /**
     * The proxy answers only getFriendlyName and isEnabled, and every other call returns null; an
     * unhandled method with a primitive return type would therefore throw on unboxing. A fresh
     * proxy with the same name reaches the same accounts, which the state test relies on.
     */
    private static User user(String name, boolean enabled) {
        return (User) Proxy.newProxyInstance(User.class.getClassLoader(), new Class[] { User.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                return method.getName().equals("getFriendlyName") ? name : method.getName().equals("isEnabled") ? (Object) enabled : null;
            }
        });
    }

    /**
     * Sorts the endpoint names and marks a suspended account with a trailing dash: a single
     * suspended CRM account gives "CRM-", and no accounts give the empty string.
     */
    private String accounts(User user) throws Exception {
        TreeSet<String> names = new TreeSet<String>();
        for (AccountImpl account : dir.getAccounts(user))
            names.add(account.getEndPointName() + ("true".equals(account.getAttribute("suspended")) ? "-" : ""));
        return String.join(",", names);
    }

    @Test
    public void accountsFollowTheRolesOfTheUser() throws Exception {
        User user = user("pdt-roles", true);
        dir.changeRole(user, "Sales", true, true, "op1");
        assertEquals("CRM,Mail", accounts(user));
        dir.changeRole(user, "Staff", true, true, "op2");
        // Both roles need Mail, yet it appears once.
        assertEquals("CRM,HR,Mail", accounts(user));
        dir.changeRole(user, "Sales", false, false, "op3");
        assertEquals("accounts stay until synchronized", "CRM,HR,Mail", accounts(user));
        // A null role with the last flag true brings the accounts in line with the remaining role,
        // Staff: CRM, needed only by Sales, goes, while Mail stays.
        dir.changeRole(user, null, false, true, "op4");
        assertEquals("HR,Mail", accounts(user));
    }

    @Test
    public void disabledUsersHaveSuspendedAccountsAndDeletedUsersNone() throws Exception {
        dir.changeRole(user("pdt-state", true), "Support", true, true, null);
        // Storing the same name as disabled suspends that user's accounts.
        dir.storeUser(user("pdt-state", false), null);
        assertEquals("CRM-", accounts(user("pdt-state", false)));
        dir.storeUser(user("pdt-state", true), null);
        assertEquals("CRM", accounts(user("pdt-state", true)));
        dir.deleteUser(user("pdt-state", true), null);
        assertEquals("", accounts(user("pdt-state", true)));
    }

    @Test
    public void unknownRolesAndEndpointsAreRefused() throws Exception {
        User user = user("pdt-unknown", true);
        try {
            dir.changeRole(user, "Nobody", true, true, null);
            fail("unknown role");
        } catch (JIAMOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Nobody"));
        }
        try {
            dir.createAccount(user, "Nowhere", "Aok2");
            fail("unknown endpoint");
        } catch (JIAMOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Nowhere"));
        }
        // A known endpoint gets an account even though the user holds no role.
        assertEquals("HR", dir.createAccount(user, "HR", "Aok2").getEndPointName());
        assertEquals("HR", accounts(user));
    }
}
