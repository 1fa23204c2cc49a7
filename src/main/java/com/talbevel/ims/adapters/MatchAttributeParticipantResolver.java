/*
 * Finds approvers whose user attribute equals a value taken from the target object. resolve gets
 * the target values and checks that the attribute named by TargetObjectAttribute is defined and
 * searchable. It then writes one EQUALS filter into userData and calls the default filter resolver
 * once per value, pooling the results. validate checks the same attribute when a policy is set up,
 * and also requires the target type to be users, before deferring to the parent's checks.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.IMContext;
import com.talbevel.imapi.ParticipantResolverContext;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.portal.service.workflow.core.ParticipantPolicy;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MatchAttributeParticipantResolver extends RuleBasedParticipantResolver {

	private static final String FILTER_NUM = "1";
	private static final String MATCH_ATTRIBUTE = "Match attribute";
	public static final String TARGET_OBJECT_ATTRIBUTE = "TargetObjectAttribute";
	private static final Logger logger = Logger.getLogger("ims.workflow.participantResolver");
	
	/**
	 * The parent's policy attribute names are copied into a new Vector and TargetObjectAttribute
	 * is appended; the parent's list itself is left as it is.
	 */
	public static Vector POLICY_ATTRIBUTES = new Vector(RuleBasedParticipantResolver.POLICY_ATTRIBUTES);
	static
	{
		POLICY_ATTRIBUTES.add(TARGET_OBJECT_ATTRIBUTE);
	}

	public Vector resolve(ParticipantResolverContext partResolverApiContext, Hashtable userData, String approvalTaskName) throws Exception {
		Vector approvers = new Vector();
        Collection targetValues = getTargetValues(partResolverApiContext, userData);
        // No target values means no approvers: an empty Vector is returned rather than null.
        if (targetValues == null || targetValues.isEmpty()) {
        	return approvers;
        }
        String attributeName = (String)userData.get(TARGET_OBJECT_ATTRIBUTE);
        ImsManagedObjectAttrDefinition attrDefinitions = getAttributeDefinitions(partResolverApiContext.getUserProvider().getManagedObjectDefinition(), attributeName);
        // A missing or unsearchable attribute also yields an empty result; only the unsearchable
        // case is logged.
        if (attrDefinitions == null) {
        	return approvers;
        }
        else if (!attrDefinitions.isSearchable()) {
        	logger.warn("Specified attribute " + attributeName + " is not a serchable attribute. Resolver " + getResolverName() + "cannot look for approvers.");
        	return approvers;
        }
        
        	//build the filter
    		userData.put("APPROVER_OBJECTTYPE", ObjectType.USER.getFriendlyName());
    		// These keys are written into the caller's userData, so the table still holds the
    		// filter settings after resolve returns.
    		userData.put("APPROVER_FILTER_NO", FILTER_NUM);
    		userData.put("APPROVER_FILTER_1_ATTRIBUTE", attrDefinitions.getPhysicalName());
    		userData.put("APPROVER_FILTER_1_OP", "EQUALS");
    		
    		// Each value reruns the filter with only APPROVER_FILTER_1_VALUE changed. For values A
    		// and B, two lookups run and both result sets are appended, and a user matched by both
    		// appears twice.
    		Iterator it = targetValues.iterator();
    		while (it.hasNext()) {
    			Object value = it.next();
    			userData.remove("APPROVER_FILTER_1_VALUE");
    			userData.put("APPROVER_FILTER_1_VALUE", value);
    			approvers.addAll(DefaultParticipantResolverAdapter.filterResolver(partResolverApiContext, userData));
    		}

        return approvers;
    }

	public boolean validate(IMContext imContext, String mappingLevel, String tabName, ParticipantPolicy policy) throws Exception {
		String targetObjectType = (String)policy.getResolverInput().get("TargetType");
		// An unset target type fails the same way as a type other than users, with error 3200
		// naming TargetType.
		if ( UtilMethods.empty(targetObjectType) || !ObjectType.USER.getFriendlyName().equals(targetObjectType)) {
			imContext.addErrorObject("3200", new String[]{"TargetType", policy.getRequestKey()}, tabName);
			return false;
		}
		String attributeName = (String)policy.getResolverInput().get(TARGET_OBJECT_ATTRIBUTE);
		ImsManagedObjectAttrDefinition attrDefinitions = getAttributeDefinitions(imContext.getUserProvider().getManagedObjectDefinition(), attributeName);
        if (attrDefinitions == null) {
        	imContext.addErrorObject("3200", new String[]{TARGET_OBJECT_ATTRIBUTE, policy.getRequestKey()}, tabName);
			return false;
        }
        else if (!attrDefinitions.isSearchable()) {
        	imContext.addErrorObject("3200", new String[]{TARGET_OBJECT_ATTRIBUTE, policy.getRequestKey()}, tabName);
			return false;
        }
		return super.validate(imContext, mappingLevel, tabName, policy);
	}
	
	protected String getResolverName() {
		return MATCH_ATTRIBUTE;
	}
}
