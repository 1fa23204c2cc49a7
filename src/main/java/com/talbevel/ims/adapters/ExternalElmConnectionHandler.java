/*
 * Copies external host, external port and the session-for-external-auth flag between logical
 * attributes and an ELM connection definition built around the subject. Both directions act only
 * when the subject is a ConnectionManagedObject whose connection type is "ELM"; other subjects are
 * left unchanged. toPhysical writes only non-null logical values. toLogical sets host and port
 * only when they are non-empty, but always sets the flag.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.elm.ELMConnectionDefinition;
import com.talbevel.llsdk6.imsimpl.connectionmgr.ConnectionManagedObject;
import com.talbevel.llsdk6.imsimpl.elm.ELMConnectionDefinitionImpl;

public class ExternalElmConnectionHandler extends LogicalAttributeAdapter {

	/**
	 * Logical attribute names are resolved through the keys "externalHost", "externalPort" and
	 * "useSession4ExternalAuth".
	 */
	public void toPhysical(LogicalAttributeContext attrContext) throws Exception {
		ELMConnectionDefinition emo;
		if (attrContext.getSubject() != null && attrContext.getSubject() instanceof ConnectionManagedObject) {
			ConnectionManagedObject connMO = (ConnectionManagedObject) attrContext.getSubject();
			if ("ELM".equals(connMO.getConnectionType())) {
				emo = new ELMConnectionDefinitionImpl(connMO);
				String value = attrContext.getLogicalAttributeValue(attrContext.getLogicalAttributeName("externalHost"));
				if (value != null) {
					emo.setExternalHostName(value);
				}
				value = attrContext.getLogicalAttributeValue(attrContext.getLogicalAttributeName("externalPort"));
				if (value != null) {
					emo.setExternalPort(value);
				}
				value = attrContext.getLogicalAttributeValue(attrContext.getLogicalAttributeName("useSession4ExternalAuth"));
				if (value != null) {
					// Boolean.valueOf yields true only for "true" in any case; any other text sets
					// false.
					emo.setUseSession4ExternalAuth(Boolean.valueOf(value));
				}
			}
		}
	}

	public void toLogical(LogicalAttributeContext attrContext) throws Exception {
		ELMConnectionDefinition emo;
		String value;

		if (attrContext.getSubject() != null && attrContext.getSubject() instanceof ConnectionManagedObject) {
			ConnectionManagedObject connMO = (ConnectionManagedObject) attrContext.getSubject();
			if ("ELM".equals(connMO.getConnectionType())) {
				emo = new ELMConnectionDefinitionImpl(connMO);
				value = emo.getExternalHostName();
				if (!StringUtil.isEmpty(value)) {
					attrContext.setLogicalAttributeValue(attrContext.getLogicalAttributeName("externalHost"), value);
				}
				value = emo.getExternalPort();
				if (!StringUtil.isEmpty(value)) {
					attrContext.setLogicalAttributeValue(attrContext.getLogicalAttributeName("externalPort"), value);
				}
				// Always written as "true" or "false", so this attribute is never blank after
				// toLogical.
				attrContext.setLogicalAttributeValue(attrContext.getLogicalAttributeName("useSession4ExternalAuth"), Boolean
						.toString(emo.useSession4ExternalAuth()));
			}
		}
	}

}
