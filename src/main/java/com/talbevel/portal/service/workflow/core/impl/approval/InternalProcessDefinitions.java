/*
 * Loads approval process definitions for a session from META-INF/ApprovalDefinitions.xml on the
 * context class loader. init returns false without reading anything if the session already has
 * definitions. Otherwise, for each ApprovalProcessDefinition element it builds activities with
 * sequential ids and action maps, creates a definition whose start activity is the first one
 * listed, and returns true. Any exception is wrapped in WorkflowException.
 */
package com.talbevel.portal.service.workflow.core.impl.approval;

import com.talbevel.portal.service.workflow.core.WorkflowException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * This class manages reading the process definitions from an XML file.
 */
public class InternalProcessDefinitions{

	/**
	 * This reads the definitions from an xml document
	 */
	@SuppressWarnings("unchecked")
    public static boolean init(ApprovalSession session)
        throws WorkflowException {
        if (!ApprovalProcessDefinition.getProcessDefinitions(session).isEmpty()) {
            return false;
        }
        
        // Activity ids count up across every definition in the file, starting at "1", and are not
        // reset per definition.
        int activityID = 0;
        try {
	    	final Document doc = new SAXReader().read(Thread.currentThread().getContextClassLoader().getResourceAsStream("META-INF/ApprovalDefinitions.xml"));
	            
	    	for (Element def : (List<Element>)doc.getRootElement().elements("ApprovalProcessDefinition")) {
        		List<ApprovalProcessActivity> activities = new ArrayList<ApprovalProcessActivity>();
        		for (Element activity : (List<Element>)def.elements("Activity")) {
        			activities.add(new ApprovalProcessActivity(
      			    	activity.attributeValue("name"), 
      			    	activity.elementText("name"),
      			    	activity.elementText("description"),
      			    	Integer.toString(++activityID),
      			    	getActionMap(activity)));
        		}
        		new ApprovalProcessDefinition(session,
        				def.attributeValue("name"),
        				def.attributeValue("desc"),
        				activities.get(0).getActivityName(),
        				Boolean.parseBoolean(getAttribute(def, "internal", "false")),
        				activities);
        	}
	        return true;
	    }
	    catch (Exception e) {
	        throw new WorkflowException(e);
	    }
    }
    
    /**
     * Starts from the defaults approved to "IM Approve", and rejected and notFound to "IM Reject".
     * Each action element overrides its named key, and an empty body removes that key, so an empty
     * notFound action leaves only approved and rejected.
     */
    private static Map<String,String> getActionMap(Element activity) {
        Map<String,String> map = new HashMap<String,String>();
        map.put("approved", "IM Approve");
        map.put("rejected", "IM Reject");
        map.put("notFound", "IM Reject");
        for (Element action : (List<Element>)activity.elements("action")) {
            String key = action.attributeValue("name");
            String value = action.getTextTrim();
            if (value.isEmpty()) {
                map.remove(key);
            }
            else {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Returns the default when the attribute is absent; here "internal" defaults to "false".
     */
    private static String getAttribute(Element element, String attrName, String defaultValue) {
        String value = element.attributeValue(attrName);
        return ((value == null) ? defaultValue : value);
    }
}
