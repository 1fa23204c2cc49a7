package com.talbevel.ims.bootstrap;

import static com.talbevel.ims.bootstrap.ServerStartIT.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The logical attribute handler stored in the sample settings is loaded and viewed with its properties. */
public class LAHDefinitionIT {

    static String view(String name) throws Exception {
        return call("/TEWS6/sample", context("imadmin", "Password01") + "<w:ViewLAHDefinitionQuery><w:ViewLAHDefinitionSearch>"
            + "<w:Subject><w:UniqueName>" + name + "</w:UniqueName></w:Subject></w:ViewLAHDefinitionSearch></w:ViewLAHDefinitionQuery>");
    }

    @Test
    public void storedDefinitionIsViewed() throws Exception {
        String viewed = view("LastCertifiedDate");
        assertTrue(viewed, viewed.contains("<ClassName>com.talbevel.ims.adapters.DateDisplayHandler</ClassName>"));
        assertTrue(viewed, viewed.contains("<Name>Format</Name>") && viewed.contains("<Value>yyyy-MM-dd HH:mm</Value>"));
        String unknown = view("NoSuchHandler");
        assertTrue(unknown, unknown.contains("No object was found"));
    }
}
