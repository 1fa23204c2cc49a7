/*
 * Checks logical attribute handler definitions through view, which queries by name with
 * TaskStatusCalls.query, and create, which sends a CreateLAHDefinition with a name and a class
 * name. One test reads the definition stored in the sample settings and then an unknown name. The
 * other refuses two classes, creates ITUniqueId, waits for it, changes its description, deletes it
 * and waits for the not-found answer.
 */
package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The logical attribute handler stored in the sample settings is loaded and viewed with its properties;
 * a new one is created (a class that is no handler refused), modified and deleted.
 */
public class LAHDefinitionIT {

    static String view(String name) throws Exception {
        return TaskStatusCalls.query("ViewLAHDefinition", name);
    }

    /**
     * CreateNew true asks for a new definition instead of a search for an existing one; the
     * handler object type is USER for every definition created here.
     */
    static String create(String name, String className) throws Exception {
        return call("/TEWS6/sample", context("imadmin", "Password01") + "<w:CreateLAHDefinition><w:CreateLAHDefinitionSearch>"
            + "<w:CreateNew>true</w:CreateNew></w:CreateLAHDefinitionSearch><w:CreateLAHDefinitionLAHDefinitionTab><w:Name>" + name
            + "</w:Name><w:HandlerObjectType>USER</w:HandlerObjectType><w:ClassName>" + className
            + "</w:ClassName></w:CreateLAHDefinitionLAHDefinitionTab></w:CreateLAHDefinition>");
    }

    @Test
    public void storedDefinitionIsViewed() throws Exception {
        // The stored definition names DateDisplayHandler and carries a Format property with a date
        // pattern.
        String viewed = view("LastCertifiedDate");
        assertTrue(viewed, viewed.contains("<ClassName>com.talbevel.ims.adapters.DateDisplayHandler</ClassName>"));
        assertTrue(viewed, viewed.contains("<Name>Format</Name>") && viewed.contains("<Value>yyyy-MM-dd HH:mm</Value>"));
        String unknown = view("NoSuchHandler");
        assertTrue(unknown, unknown.contains("No object was found"));
    }

    @Test
    public void definitionIsCreatedModifiedAndDeleted() throws Exception {
        String admin = context("imadmin", "Password01");
        // A class that exists but is no handler and a class that does not exist get the same
        // message, with only the class name differing.
        String refused = create("NotAHandler", "java.lang.String");
        assertTrue(refused, refused.contains("java.lang.String is not a valid logical attribute handler class"));
        String unknown = create("NoHandler", "com.example.NoSuchHandler");
        assertTrue(unknown, unknown.contains("com.example.NoSuchHandler is not a valid logical attribute handler class"));
        assertFalse(create("ITUniqueId", "com.talbevel.ims.adapters.UniqueIdHandler").contains("Fault"));
        assertTrue(await("UniqueIdHandler</ClassName>", new Callable<String>() {
            public String call() throws Exception {
                return view("ITUniqueId");
            }
        }).contains("UniqueIdHandler</ClassName>"));
        // The definition's name serves as its unique name in both the modify and the delete
        // request.
        String subject = "<w:Subject><w:UniqueName>ITUniqueId</w:UniqueName></w:Subject>";
        call("/TEWS6/sample", admin + "<w:ModifyLAHDefinition><w:ModifyLAHDefinitionSearch>" + subject + "</w:ModifyLAHDefinitionSearch>"
            + "<w:ModifyLAHDefinitionLAHDefinitionTab><w:Description>Ids of new users</w:Description>"
            + "</w:ModifyLAHDefinitionLAHDefinitionTab></w:ModifyLAHDefinition>");
        String modified = await("<Description>Ids of new users</Description>", new Callable<String>() {
            public String call() throws Exception {
                return view("ITUniqueId");
            }
        });
        assertTrue(modified, modified.contains("<Description>Ids of new users</Description>"));
        // The answer of the delete is not checked; only the view afterwards is.
        call("/TEWS6/sample", admin + "<w:DeleteLAHDefinition><w:DeleteLAHDefinitionSearch>" + subject
            + "</w:DeleteLAHDefinitionSearch></w:DeleteLAHDefinition>");
        String gone = await("No object was found", new Callable<String>() {
            public String call() throws Exception {
                return view("ITUniqueId");
            }
        });
        assertTrue(gone, gone.contains("No object was found"));
    }
}
