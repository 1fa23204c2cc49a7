/*
 * Sends one ConfigureGlobalProxy request as imadmin, waits through TaskStatusCalls for its task
 * status to show the event completed, then reads the settings back with the view query.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The system manager sets the environment's global proxy, whose event completes, and reads it back from the environment. */
public class GlobalProxyIT {

    @Test
    public void globalProxyIsSetAndReadBack() throws Exception {
        String admin = context("imadmin", "Password01");
        String set = call("/TEWS6/sample", admin + "<w:ConfigureGlobalProxy><w:ConfigureGlobalProxyGlobalProxyTab>"
            + "<w:EnableProxy>true</w:EnableProxy><w:ProxyHost>proxy.localhost</w:ProxyHost><w:ProxyPort>3128</w:ProxyPort>"
            + "<w:ProxyUser>proxyit</w:ProxyUser><w:ProxyPassword>pw</w:ProxyPassword><w:ProxyBypassHosts>127.0.0.1</w:ProxyBypassHosts>"
            + "</w:ConfigureGlobalProxyGlobalProxyTab></w:ConfigureGlobalProxy>");
        assertFalse(set, set.contains("Fault"));
        // awaitStatus is given the answer of the set request and the text that the status must
        // reach.
        String status = TaskStatusCalls.awaitStatus(admin, set, "</Description><State>completed</State>");
        // (?s) lets .* cross line breaks, and the lazy .*? ties the GlobalProxyEvent name to the
        // first completed state after it.
        assertTrue(status, status.matches("(?s).*<Name>GlobalProxyEvent</Name>.*?</Description><State>completed</State>.*"));
        // the environment's settings as the EnvironmentSettingsLAH logical attributes compute them
        String read = call("/TEWS6/sample", admin + "<w:ViewGlobalProxyQuery/>");
        // Only host and port are read back; the user, password and bypass hosts are not checked.
        assertTrue(read, read.contains("<_bar_globalproxyproperty_ProxyHost_bar_>proxy.localhost</"));
        assertTrue(read, read.contains("<_bar_globalproxyproperty_ProxyPort_bar_>3128</"));
    }
}
