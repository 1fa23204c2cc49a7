/*
 * Round-trips a record through the on-disk fallback: _writeRSD encrypts and stores a populated
 * RuntimeStatusDetailImpl in RSD_TMP_DIR, and _readRSD must give back the same field values.
 */
package com.talbevel.ims.statusDetail;

import java.io.File;
import java.util.Date;

import junit.framework.TestCase;

public class RuntimeStatusDetailsPersistancyTestCase extends TestCase {

	private static final String TEST_PARENT_IM_EVENT_ID = "8adab0c3-4f636df0-84306618-f5d4432";
	/**
	 * This ID is both the encryption environment and the file name prefix that _readRSD parses to
	 * pick its decryption key, so it must contain no underscore.
	 */
	private static final String TEST_IME_ID = "1";
	private static final String TEST_SERVER = "Test Server";
	private static final String TEST_PROV_DOMAIN = "Test Prov Domain";
	private static final String TEST_PARENT_ID = "Test Parent Id";
	private static final String TEST_DISPLAY_NAME = "Test Display Name";
	private static final String TEST_DESCRIPTION = "Test Description";

    public
    void testWriteRead()
    {
	    RuntimeStatusDetailImpl	rsd = new RuntimeStatusDetailImpl();
	    rsd.setDescription(TEST_DESCRIPTION);
	    Date originationTime = new Date();
	    rsd.setOriginationTime(originationTime);
	    rsd.setDisplayName(TEST_DISPLAY_NAME);
	    rsd.setParentID(TEST_PARENT_ID);
	    rsd.setProvDomainName(TEST_PROV_DOMAIN);
	    rsd.setServerName(TEST_SERVER);
	    rsd.setIMEID(TEST_IME_ID);
	    rsd.setParentIMEventID(TEST_PARENT_IM_EVENT_ID);

        // The directory must hold no other files before the test, because the test expects exactly
        // one file, the one just written.
        File rsdDir = new File(RuntimeStatusDetailService.RSD_TMP_DIR);

        rsdDir.mkdirs();
        assertTrue("Directory should be present on disk: " + RuntimeStatusDetailService.RSD_TMP_DIR,
                   rsdDir.exists());
        File origFile = RuntimeStatusDetailService._writeRSD(rsd);

        File[] rsds = rsdDir.listFiles();

        assertNotNull("File should be present on disk", rsds);
        assertEquals("Single file should be present on disk", 1, rsds.length);

        RuntimeStatusDetail  rsdObject = null;

        for (File file : rsds) {
            // File equality compares paths, so this checks that the listed file is the one
            // _writeRSD returned.
            assertEquals("This is the file that was just written", origFile, file);

            try {
                rsdObject = RuntimeStatusDetailService._readRSD(file);
                assertNotNull("Status detail should be read back from: " + file, rsdObject);
		    	assertEquals("Expected description: " + TEST_DESCRIPTION, TEST_DESCRIPTION, rsdObject.getDescription());
		    	assertEquals("Expected date: " + originationTime, originationTime, rsdObject.getOriginationTime());
		    	assertEquals("Expected display name: " + TEST_DISPLAY_NAME, TEST_DISPLAY_NAME, rsdObject.getDisplayName());
		    	assertEquals("Expected parent id: " + TEST_PARENT_ID, TEST_PARENT_ID, rsdObject.getParentID());
		    	assertEquals("Expected prov domain: " + TEST_PROV_DOMAIN, TEST_PROV_DOMAIN, rsdObject.getProvDomainName());
		    	assertEquals("Expected server: " + TEST_SERVER, TEST_SERVER, rsdObject.getServerName());
		    	assertEquals("Expected IME id: " + TEST_IME_ID, TEST_IME_ID, rsdObject.getIMEID());
		    	assertEquals("Expected parent IM  event id: " + TEST_PARENT_IM_EVENT_ID, TEST_PARENT_IM_EVENT_ID, rsdObject.getParentIMEventID());

            } finally {
		        // The file is removed whether or not the read succeeds, so nothing is left
		        // behind for the next run.
		        if (!file.delete()) {
		            file.deleteOnExit();
		        }
            }

        }

    }
    
}
