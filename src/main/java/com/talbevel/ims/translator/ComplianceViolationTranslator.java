package com.talbevel.ims.translator;

/**
 *	Translator for compliance violation change actions; all of its behaviour
 *	comes from MessageActionTranslatorBase.
 */
public class ComplianceViolationTranslator extends MessageActionTranslatorBase	{
	
	//	constructor
	public ComplianceViolationTranslator() {
		super();
	}
}
