package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The external tab answers its URL with the administrator, the task and the subject's mapped attribute;
 * the external URL task runs as an external task.
 */
public class ExternalTabIT {

    static String view(String userId) throws Exception {
        return TaskStatusCalls.query("ViewUserExternalLink", userId);
    }

    @Test
    public void externalTabAnswersItsUrl() throws Exception {
        String viewed = view("imadmin");
        assertTrue(viewed, viewed.contains("<ExternalUrl>http://localhost/userinfo?AdminDN=uid%3Dimadmin%2Co%3Droot"
            + "&amp;TaskName=View+User+External+Link&amp;uid=imadmin</ExternalUrl>"));
        String unknown = view("nosuchexternaluser");
        assertTrue(unknown, unknown.contains("No object was found"));
        // the external task runs as one: its subject is audited
        String admin = context("imadmin", "Password01");
        String sent = call("/TEWS6/sample", admin + "<w:UserExternalLink><w:UserExternalLinkSearch><w:Subject><w:UniqueName>imadmin"
            + "</w:UniqueName></w:Subject></w:UserExternalLinkSearch></w:UserExternalLink>");
        String status = TaskStatusCalls.awaitStatus(admin, sent, "<Name>ExternalTaskUserEvent</Name>");
        assertTrue(status, status.contains("<Name>ExternalTaskUserEvent</Name>"));
    }
}
