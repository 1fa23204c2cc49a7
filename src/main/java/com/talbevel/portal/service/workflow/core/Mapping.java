/*
 * Base for mappings that tie a workflow process or template to participant policies keyed by
 * request key. Mappings are stored in a linked-data PropertyDict under dotted keys below a root
 * name. persist writes the root value, and only when a process is set, one key group per policy
 * under root.pp.<requestKey>. processLDEntry reads those keys back one entry at a time, creating
 * policies on first sight through makeParticipantPolicy. checkParticipantPolicies drops policies
 * that fail valid(), and copyParticipantPolicies fills a copy's table.
 */
package com.talbevel.portal.service.workflow.core;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class Mapping implements Cloneable, Serializable {

	protected String workflowProcess;
	protected String workflowTemplate;
	/**
	 * Request key to ParticipantPolicy. It is a raw Hashtable, so every read casts, and Hashtable
	 * rejects null keys and values.
	 */
	public Hashtable participantPolicies;

	public String getWorkflowProcess() {
		return workflowProcess;
	}

	public void setWorkflowProcess(String workflowProcess) {
		this.workflowProcess = workflowProcess;
	}

	public String getWorkflowTemplate() {
		return workflowTemplate;
	}

	public void setWorkflowTemplate(String workflowTemplate) {
		this.workflowTemplate = workflowTemplate;
	}

	public Mapping(String process) {
		this.workflowProcess = process;
		workflowTemplate = null;
		this.participantPolicies = new Hashtable();
	}

	/**
	 * Get-or-create: an unknown key gets a policy built from the request key and three nulls. That
	 * policy is stored, so later entries for the same key fill the same object.
	 */
	public ParticipantPolicy makeParticipantPolicy(String requestKey) {
		ParticipantPolicy pp = (ParticipantPolicy) participantPolicies.get(requestKey);
		if (pp == null) {
			pp = new ParticipantPolicy(requestKey, null, null, null);
			participantPolicies.put(requestKey, pp);
		}
		return pp;
	}

	protected void copyParticipantPolicies(Mapping other) {
		for (Enumeration e = participantPolicies.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// Overwrites any policy already held under the same key in the target mapping.
			other.participantPolicies.put(key, ((ParticipantPolicy) participantPolicies.get(key)).clone());
		}
	}


	public void checkParticipantPolicies() {
		// Removal goes through the iterator, so entries can be dropped while the key set is
		// walked.
		for (Iterator keys = participantPolicies.keySet().iterator(); keys.hasNext();) {
			String requestKey = (String) keys.next();
			ParticipantPolicy pp = (ParticipantPolicy) participantPolicies.get(requestKey);
			if (pp == null || !pp.valid()) {
				TheContainer.logWarningMessage("Removed an invalid participant policy from " + this.toString());
				keys.remove();
			}
		}
	}

	protected void processLDEntry(String[] ldKey, String ldValue, String ldRootName) {
		// Entries under another root are skipped, so one dictionary can hold several mappings.
		if (!(ldKey[0].equals(ldRootName))) {
			return;
		}
		class BadLinkedDataException extends Exception {
			private static final long serialVersionUID = 7993311175866873830L;
		};
		try {
			// The key arrives split on dots. For root R: R alone sets the process, R.pp.K.field
			// sets one policy field, and R.pp.K.rd.name adds resolver input. R.Workflow Approval
			// Policy and R.selectedWorkFlowType are ignored.
			if (ldKey.length > 1 && ("Workflow Approval Policy".equals(ldKey[1]) || "selectedWorkFlowType".equals(ldKey[1])))
				return;
			else if (ldKey.length == 1) {
				// A bare root entry sets the process only when no template is held.
				if (StringUtil.isEmpty(workflowTemplate))
					setWorkflowProcess(ldValue);
			}
			else if (ldKey.length == 4) {
				String requestKey = ldKey[2];
				ParticipantPolicy pp = makeParticipantPolicy(requestKey);
				if (!"pp".equals(ldKey[1]))
					throw new BadLinkedDataException();
				// Example: for key R.pp.mgr.timeout, the value goes through convertTimeout before
				// setTimeout on policy mgr. An unknown field name falls through to the warning.
				if ("resolverName".equals(ldKey[3]))
					pp.setParticipantResolver(ldValue);
				else if ("aprovalTaskName".equals(ldKey[3]))
					pp.setApprovalTaskName(ldValue);
				else if ("emailPolicyName".equals(ldKey[3]))
					pp.setEmailPolicyName(ldValue);
				else if ("timeout".endsWith(ldKey[3]))
					pp.setTimeout(ParticipantPolicy.convertTimeout(ldValue));
				else if ("requiredTimeout".endsWith(ldKey[3]))
					pp.setRequiresTimeout(ldValue);
				else
					throw new BadLinkedDataException();
			}
			else if (ldKey.length == 5) {
				String requestKey = ldKey[2];
				ParticipantPolicy pp = makeParticipantPolicy(requestKey);
				if (ldKey.length != 5 || !"pp".equals(ldKey[1]) || !"rd".equals(ldKey[3]))
					throw new BadLinkedDataException();
				String resolverDataKey = ldKey[4];
				// Example: R.pp.mgr.rd.group = admins stores admins under group in mgr's resolver
				// input.
				pp.getResolverInput().put(resolverDataKey, ldValue);
			}
			else {
				throw new BadLinkedDataException();
			}
		}
		catch (BadLinkedDataException e) {
			// Malformed keys are logged and dropped, and the method returns normally instead of
			// throwing.
			TheContainer.logWarningMessage("Participant Policy loader ignored linked data key " + UtilMethods.join(ldKey, ".") + " = "
					+ ldValue);
		}
	}

	public void persist(PropertyDict ldDict, String ldRootName) throws Exception {
		final String workflowProcessStr = getWorkflowProcess();
		final String workflowTemplateStr = getWorkflowTemplate();
		// The root value is chosen in this order. It is removed when both process and template are
		// empty. If the root contains "Workflow Approval Policy" after its first character, the
		// process goes to root.WorkflowProcess. Otherwise the root gets the process, or the
		// template when there is no process.
		if (UtilMethods.empty(workflowProcessStr) && UtilMethods.empty(workflowTemplateStr))
			ldDict.remove(ldRootName);
		else if (ldRootName.indexOf("Workflow Approval Policy") > 0)
			ldDict.put(ldRootName + "." + "WorkflowProcess", workflowProcessStr);
		else if (!UtilMethods.empty(workflowProcessStr))
			ldDict.put(ldRootName, workflowProcessStr);
		else
			ldDict.put(ldRootName, workflowTemplateStr);

		// nuke old participant policies, if any
		final String configPrefix = ldRootName + "." + "pp" + ".";
		// Every existing root.pp.* key is cleared first, so policies no longer in this mapping do
		// not stay in the dictionary.
		for (final Enumeration keys = ldDict.keys(); keys.hasMoreElements();) {
			final String ldKey = (String) keys.nextElement();
			if (ldKey.startsWith(configPrefix))
				ldDict.remove(ldKey);
		}
		// store participant policies if process is defined
		if (!UtilMethods.empty(workflowProcessStr)) {
			// Policies are written only when a process is set; with a template alone they are left
			// out, though old ones were still cleared above.
			for (final Iterator pps = this.participantPolicies.values().iterator(); pps.hasNext();) {
				final ParticipantPolicy pp = (ParticipantPolicy) pps.next();
				ldDict.put(configPrefix + pp.getRequestKey() + "." + "resolverName", pp.getParticipantResolver());
				ldDict.put(configPrefix + pp.getRequestKey() + "." + "aprovalTaskName", pp.getApprovalTaskName());
				// emailPolicyName is optional and skipped when null; resolverName and
				// aprovalTaskName are written as they are.
				if (pp.getEmailPolicyName() != null)
					ldDict.put(configPrefix + pp.getRequestKey() + "." + "emailPolicyName", pp.getEmailPolicyName());
				for (final Iterator rds = pp.getResolverInput().keySet().iterator(); rds.hasNext();) {
					final String rdKey = (String) rds.next();
					ldDict.put(configPrefix + pp.getRequestKey() + "." + "rd" + "." + rdKey, pp.getResolverInput().get(rdKey));
				}
				// Written for every policy, under the same key names processLDEntry reads, for
				// example R.pp.mgr.timeout.
				ldDict.put(configPrefix + pp.getRequestKey() + "." + "requiredTimeout", pp.requiresTimeout());
				ldDict.put(configPrefix + pp.getRequestKey() + "." + "timeout", pp.getTimeout());
			}
		}
	}

}
