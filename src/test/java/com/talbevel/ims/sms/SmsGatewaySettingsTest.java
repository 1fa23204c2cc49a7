/*
 * Checks the plugin provider that builds SMS gateway objects from Properties. Complete settings
 * give a ClickATell instance, while a missing URL, a retry count that is not a number, or an
 * unknown gateway name is refused with an exception.
 */
package com.talbevel.ims.sms;

import static org.junit.Assert.*;

import com.talbevel.ims.sms.impl.ClickATell;
import com.talbevel.ims.sms.plugins.SmsUIPluginProvider;

import java.util.Properties;

import org.junit.Test;

/** The settings check of the SMS gateway that the sample's one-time passwords go through. */
public class SmsGatewaySettingsTest {

    /**
     * Builds the keys the gateway reads; passing null leaves out the URL key, so the incomplete
     * case comes from the same helper.
     */
    private static Properties settings(String url) {
        Properties p = new Properties();
        if (url != null)
            p.setProperty("clickatell.url.name", url);
        p.setProperty("clickatell.api.key", "key");
        p.setProperty("clickatell.retry.count", "1");
        return p;
    }

    @Test
    public void aGatewayIsMadeOnlyFromCompleteSettings() throws Exception {
        SmsUIPluginProvider provider = SmsUIPluginProvider.getInstance();
        // Port 1 on localhost only fills the URL key; nothing is sent in this test.
        assertTrue(provider.getPluginInstance("ClickATell", settings("http://localhost:1/sms"), false, false) instanceof ClickATell);
        try {
            // With the last argument true, the missing URL makes the provider throw, and the test
            // checks the exact message.
            provider.getPluginInstance("ClickATell", settings(null), false, true);
            fail("a gateway without its URL was made");
        } catch (Exception e) {
            assertEquals("Invalid settings for SMS gateway ClickATell", e.getMessage());
        }
        try {
            // An unknown name throws IllegalArgumentException, and its message includes that name.
            provider.getPluginInstance("NoSuchGateway", settings("http://localhost:1/sms"), false, false);
            fail("an unknown gateway was made");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("NoSuchGateway"));
        }
    }

    @Test
    public void aRetryCountThatIsNoNumberIsRefused() throws Exception {
        Properties p = settings("http://localhost:1/sms");
        // Replaces the retry count of an otherwise complete set with a word.
        p.setProperty("clickatell.retry.count", "three");
        try {
            SmsUIPluginProvider.getInstance().getPluginInstance("ClickATell", p, false, true);
            fail("a gateway with a retry count that is no number was made");
        } catch (Exception e) {
            assertEquals("Invalid settings for SMS gateway ClickATell", e.getMessage());
        }
    }
}
