package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** An object of no directory type is created, viewed by its name and deleted; an unknown one is not found. */
public class GenericObjectIT {

    @Test
    public void genericObjectIsCreatedViewedAndDeleted() throws Exception {
        String admin = context("imadmin", "Password01");
        String subject = "<w:Subject><w:FriendlyName>GenericPrinter</w:FriendlyName></w:Subject>";
        String created = call("/TEWS6/sample", admin + "<w:CreateObject><w:CreateObjectSearch><w:CreateNew>true</w:CreateNew>"
            + "</w:CreateObjectSearch><w:CreateObjectObjectProfileTab><w:_pct_FRIENDLY_NAME_pct_>GenericPrinter</w:_pct_FRIENDLY_NAME_pct_>"
            + "<w:description>Second floor</w:description></w:CreateObjectObjectProfileTab></w:CreateObject>");
        assertFalse(created, created.contains("Fault"));
        Callable<String> view = () -> call("/TEWS6/sample", admin + "<w:ViewObjectQuery><w:ViewObjectSearch>" + subject
            + "</w:ViewObjectSearch></w:ViewObjectQuery>");
        String viewed = await("<description>Second floor</description>", view);
        assertTrue(viewed, viewed.contains("<description>Second floor</description>"));
        String refused = call("/TEWS6/sample", admin + "<w:DeleteObject><w:DeleteObjectSearch>" + subject + "</w:DeleteObjectSearch>"
            + "<w:DeleteObjectDeleteObjectTab><w:Object><w:remove index=\"0\"><w:Name>NoSuchGenericObject</w:Name></w:remove>"
            + "</w:Object></w:DeleteObjectDeleteObjectTab></w:DeleteObject>");
        assertTrue(refused, refused.contains("The object NoSuchGenericObject was not found"));
        call("/TEWS6/sample", admin + "<w:DeleteObject><w:DeleteObjectSearch>" + subject + "</w:DeleteObjectSearch></w:DeleteObject>");
        String gone = await("No object was found", view);
        assertTrue(gone, gone.contains("No object was found"));
    }
}
