/*
 * Supplies the shared strings and tag builders for Tews SOAP responses. The namespace attributes,
 * XML declaration, SOAP prefix and SOAP version are read from the "tews6" resource bundle once,
 * when the class loads, and the schema location is chosen from that version. Element names and
 * namespace URIs are fixed constants. The static helpers return tags as plain strings with no
 * escaping, so callers pass attributes already formatted as name="value".
 */
package com.talbevel.ims.tews6;

import java.util.ResourceBundle;

/**
 * Utility methods for Tews.
 */

public class ResponseHelper {

    private static final String TEWS6_BUNDLE = "tews6";
    /**
     * If the "tews6" bundle or any key read below is missing, MissingResourceException is thrown
     * during class initialization and the whole class becomes unusable.
     */
    private static final ResourceBundle tewsBundle = ResourceBundle.getBundle(TEWS6_BUNDLE);


    public static final String SOAP_VER_12 = "12";  // SOAP 1.2
    public static final String SOAP_VER_11 = "11";  // SOAP 1.1


    /**
     * Platform line separator, for example "\n" on Unix and "\r\n" on Windows.
     */
    public static final String NL = System.getProperty("line.separator");

    public final static String xmlIndicator = tewsBundle.getString("xmlIndicator");

    public final static String soapEnvNameSpaceAttr = tewsBundle.getString("soapEnvNameSpaceAttr");
    public final static String soapTnsAttr = tewsBundle.getString("soapTnsAttr");
    public final static String soapXsdAttr = tewsBundle.getString("soapXsdAttr");
    public final static String soapEncAttr = tewsBundle.getString("soapEncAttr");
    public final static String soapXsiAttr = tewsBundle.getString("soapXsiAttr");

    /**
     * Compared against SOAP_VER_12 in the static block; any value other than "12" selects the SOAP
     * 1.1 schema location.
     */
    public final static String soapVersion = tewsBundle.getString("soapVersion");

    public static String locAttr;

    public final static String soapSchemaLocAttr;

    // pick the schema location matching the configured SOAP version
    static {
        // This block must stay below soapVersion, because static initializers run in text order
        // and moving it up would read soapVersion while it is still null.
        if (soapVersion.equals(SOAP_VER_12)) {
            locAttr = tewsBundle.getString("soap12SchemaLocAttr");
        } else {
            locAttr = tewsBundle.getString("soap11SchemaLocAttr");
        }
        // locAttr stays publicly writable, but soapSchemaLocAttr keeps the value chosen here.
        soapSchemaLocAttr = locAttr;
    }

    /**
     * Declared before the three derived names below, which concatenate it during class
     * initialization; a prefix such as "soapenv" gives "soapenv:Envelope".
     */
    public static final String soapNamespace = tewsBundle.getString("soapNamespace");
    public final static String soapEnvelope = soapNamespace + ":Envelope";
    public final static String soapBody = soapNamespace + ":Body";
    public final static String soapHeader = soapNamespace + ":Header";

    public final static String resultItem = "ResultItem";

    public final static String tabXsdNamespaceBase = "http://tews6/xsd/";
    public final static String taskXsdNamespaceBase = "http://tews6/xsd/";
    public final static String taskStatusXsdNamespace = "http://tews6/xsd/TaskStatus";
    public final static String taskStatusQueryResultXsdNamespace = "http://tews6/xsd/TaskStatusQueryResult";
    public final static String taskWsdlNamespace = "http://tews6/wsdl/task";
    public final static String searchXsdNamespaceBase = "http://tews6/xsd/";
    public final static String queryXsdNamespace = "http://tews6/xsd/query";
    public final static String commonXsdNamespace = "http://tews6/xsd/common";
    public final static String quote = "\"";


    public static String startTag(String elementName) {
        return "<"+elementName+">";
    }
    /**
     * Appends each non-null entry followed by a space: ("Item", {"a=\"1\"", null}) gives <Item
     * a="1" >, and an empty array gives <Item >.
     */
    public static String startTag(String elementName, String[] attributes) {
        String tag = "<"+elementName+" ";
        for (int i=0; i<attributes.length; i++) {
            if (attributes[i] != null && attributes[i] != "")
                tag+=attributes[i]+" ";
        }
        tag = tag + ">";
        return tag;
    }

    /**
     * Filters attributes the same way as startTag and closes with " />": ("Item", {"a=\"1\""})
     * gives <Item a="1"  />.
     */
    public static String startEndTag(String elementName, String[] attributes) {
        String tag = "<"+elementName+" ";
        for (int i=0; i<attributes.length; i++) {
            if (attributes[i] != null && attributes[i] != "")
                tag+=attributes[i]+" ";
        }
        tag = tag + " />";
        return tag;
    }

    public static String startEndTag(String elementName) {
        return "<"+elementName+"/>";
    }

    public static String endTag(String elementName) {
        return "</"+elementName+">";
    }

    /**
     * A negative value means no index: ("Item", 2) gives <Item index="2">, and ("Item", -1) gives
     * <Item>.
     */
    public static String startTag(String elementName, int attrValue) {
        if (attrValue >= 0)
            return "<"+elementName+" index=\""+attrValue+"\">";
        return "<"+elementName+">";
    }

    /**
     * Self-closing form of the indexed start tag; 0 still writes index="0", since only negative
     * values are dropped.
     */
    public static String startEndTag(String elementName, int attrValue) {
        if (attrValue >= 0)
            return "<"+elementName+" index=\""+attrValue+"\"/>";
        return "<"+elementName+"/>";
    }

    public final static String LOG_CATEGORY = "tews6";

    public final static String taskStatus = "TaskStatus";
    public final static String taskStatusQuery = "TaskStatusQuery";

    public final static String taskDetails = "ImsTaskDetails";

    // TaskQuery elements
    public final static String taskQueryTaskName = "Name";
    public final static String taskQueryTaskId = "Id";
    public final static String taskQueryTaskDesc = "Description";
    public final static String taskQueryTaskState = "State";
    public final static String taskQueryTaskStatus = "Status";
    public final static String taskQueryTaskBy = "SubmittedBy";
    public final static String taskQueryTaskTime = "SubmittedTime";
    public final static String taskQueryTaskCompTime = "CompletedTime";

    // EventQuery elements and inside taskDetails
    public static final String taskQueryEventDetails = "EventDetails";
    /**
     * Each event name has the same value as the matching task name above.
     */
    public final static String taskQueryEventName = "Name";
    public final static String taskQueryEventId = "Id";
    public final static String taskQueryEventDesc = "Description";
    public final static String taskQueryEventState = "State";
    public final static String taskQueryEventStatus = "Status";
    public final static String taskQueryEventTime = "SubmittedTime";
    public final static String taskQueryEventCompTime = "CompletedTime";

    // Also TaskQuery and EventQuery elements
    public final static String taskQuerySequenceNumber = "TaskNumber";
}
