package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.imapi.OrgSelectorAdapter;
import com.talbevel.ims.TheContainer;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.llsdk6.imsapi.managedobject.Organization;
import com.talbevel.llsdk6.imsapi.type.ObjectType;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A Logical Attribute Adapter class
 */
public class ImsSelfRegHandler extends OrgSelectorAdapter {

    private final String LA_SELECT_ORG_FIELD = "SelectOrgField";
    /**
     * Set by init from the SelectOrgField property, and null until init runs.
     */
    private String laSelectOrgFieldAttrName;

    public ImsSelfRegHandler()
    {
    }



	public void init(Hashtable imeProperties) throws Exception{
		laSelectOrgFieldAttrName = (String)imeProperties.get(LA_SELECT_ORG_FIELD);
		logDebugMessage("select org.init(). Attribute Names:"+laSelectOrgFieldAttrName,true);
    }
    /**
	 * This method is called for the data to be stored in the underlying
	 * directories or application.  When this method is called, the physical
	 * attribute values mapped to the logical attribute should be set with
	 * the logical attribute value.
	 */
	public void toPhysical(LogicalAttributeContext attrContext) throws Exception {
		logDebugMessage("in ConfirmPassword toPhysical",true);
    }

    /**
	 * This method is called for the workflow or modify to populate the
	 * logical attribute(s) with values from the directory prior to those
	 * values being presented.  When this method is called, the logical
	 * attribute(s) identified in the LAH should be set by getting physical
	 * attribute(s) values from directories.
	 */
	public void toLogical(LogicalAttributeContext attrContext) throws Exception {

		logDebugMessage("in ConfirmPassword toLogical",true);
		// Prefills the selector field with prompt text. validate rejects that text just as it
		// rejects an empty value.
		attrContext.setLogicalAttributeValue(laSelectOrgFieldAttrName, "Please Specify the Department");
    }



    /*
     * This method is called to validate user input.  This method may be
	 * called prior to going to the next page in the workflow or prior
	 * to a modify.
     */
    public void validate(LogicalAttributeContext attrContext) throws Exception {
		logDebugMessage("in ImsSelfRegHandler validate",true);
		logDebugMessage("in ImsSelfRegHandler validate" + attrContext.getLogicalAttributeValue(laSelectOrgFieldAttrName),true);

            // An empty selector value is rejected with message 3002, attached to the selector
            // field.
            if (attrContext.getLogicalAttributeValue(laSelectOrgFieldAttrName).length() == 0
                    || "Please Specify the Department".equals(attrContext.getLogicalAttributeValue(laSelectOrgFieldAttrName)))
            {
                IMSException ims_ex = new IMSException();
                Object[] params = new Object[]{};
                ims_ex.addUserMessage(laSelectOrgFieldAttrName,"3002", params);
                throw ims_ex;

            }

    }

	/*
	 * This method is called prior to the account screen being presented.
	 */
    public void initialize(LogicalAttributeContext attrContext) throws Exception {
		logDebugMessage("in ConfirmPassword initalize",true);
    }




    /**
	 * Selects the organization from the value of the select-org logical
	 * attribute, falling back to the object's own organization when empty.
	 */
	public Organization getOrganization(LogicalAttributeContext attrContext) throws Exception {

		TheContainer.logDebugMessage("in ImsSelfRegHandler.getOrganization ");

		String attrValue = attrContext.getLogicalAttributeValue(laSelectOrgFieldAttrName);

		TheContainer.logDebugMessage("Selector attribute value:" + attrValue );

		Organization org;
		// A null or empty selector value falls back to the object's own organization.
		if (attrValue != null && attrValue.length()>0){

			// The match is case-sensitive. For example, "1A" or "X9" selects Org1.1.3, while
			// "Sales" or "x9" selects Org1.1.2.
			if (attrValue.startsWith("X") || attrValue.startsWith("1") ){
				org = (Organization)attrContext.getManagedObject("ou=Org1.1.3,ou=Org1.1,ou=Org1,o=security.com",ObjectType.ORG,new Vector().elements());
			}else{
				org = (Organization)attrContext.getManagedObject("ou=Org1.1.2,ou=Org1.1,ou=Org1,o=security.com",ObjectType.ORG,new Vector().elements());
			}

		}else{

			org = attrContext.getObjectOrganization();
		}
		return org;

	}





}
