/*
 * Splits a challenge question and answer, held as two logical attributes, into and out of one
 * physical attribute joined by a "?" separator. toPhysical joins the two values, toLogical splits
 * the stored value back at the separator, and validate rejects values whose "?" would make that
 * split come out wrong. Each method first resolves the three configured attribute names through
 * the context, using the fixed keys below.
 */
package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.ims.exception.IMSException;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class PasswordChallengeHandler extends LogicalAttributeAdapter
{
	/**
	 * Separator between question and answer in the stored value; toLogical also appends it back to
	 * the question, so a question is always read back ending in "?".
	 */
	private final String DELIM =  "?";
	/**
	 * These are keys, not attribute names: each is passed to the context, which returns the
	 * configured name of the question, answer or combined challenge attribute.
	 */
	private final String LA_QUESTION = "QuestionAttributeName";
	private final String LA_ANSWER = "AnswerAttributeName";
	private final String PA_CHALLENGE = "PasswordChallengeAttributeName";

	/**
	 * @see com.talbevel.imapi.LogicalAttributeAdapter#init(java.util.Hashtable)
	 */
	public void init(Hashtable imeProperties) throws Exception
	{
	}

	/**
	 * @see com.talbevel.imapi.LogicalAttributeAdapter#toPhysical(com.talbevel.imapi.LogicalAttributeContext)
	 */
	public void toPhysical(LogicalAttributeContext attrContext) throws Exception
	{
		String laQuestionAttrName = attrContext.getLogicalAttributeName(LA_QUESTION);
		String laAnswerAttrName = attrContext.getLogicalAttributeName(LA_ANSWER);
		String paChallengeAttrName = attrContext.getPhysicalAttributeName(PA_CHALLENGE);
		logDebugMessage("Initialized Attribute Names:" + laQuestionAttrName + ":" + laAnswerAttrName + ":" + paChallengeAttrName, true);

		logDebugMessage("PasswordChallengeHandler toPhysical" + paChallengeAttrName, true);
		String LAQuestionValue = attrContext.getLogicalAttributeValue(laQuestionAttrName);
		String LAAnswerValue = attrContext.getLogicalAttributeValue(laAnswerAttrName);
		
		//If the Question ends with delimiter, we will not insert it again
		if (LAQuestionValue.endsWith(DELIM))
		{
			// Question "Pet?" with answer "Rex" is stored as "Pet?Rex", the same value that
			// question "Pet" gives below, so both read back as question "Pet?".
			attrContext.setPhysicalAttributeValue(paChallengeAttrName,  LAQuestionValue + LAAnswerValue);
		}
		else
		{
			attrContext.setPhysicalAttributeValue(paChallengeAttrName,  LAQuestionValue + DELIM + LAAnswerValue);				
		}
	}
	
	/**
	 * @see com.talbevel.imapi.LogicalAttributeAdapter#toLogical(com.talbevel.imapi.LogicalAttributeContext)
	 */
	public void toLogical(LogicalAttributeContext attrContext) throws Exception
	{
		String laQuestionAttrName = attrContext.getLogicalAttributeName(LA_QUESTION);
		String laAnswerAttrName = attrContext.getLogicalAttributeName(LA_ANSWER);
		String paChallengeAttrName = attrContext.getPhysicalAttributeName(PA_CHALLENGE);
		logDebugMessage("Initialized Attribute Names:" + laQuestionAttrName + ":" + laAnswerAttrName + ":" + paChallengeAttrName, true);
		logDebugMessage("PasswordChallengeHandler toLogical:" + laAnswerAttrName + ":" + laQuestionAttrName, true);

		String PAChallengeValue = attrContext.getPhysicalAttributeValue(paChallengeAttrName);
		// StringTokenizer skips empty tokens, so a leading or doubled "?" yields no empty piece:
		// "?Rex" gives the single token "Rex", which becomes question "Rex?" with an empty answer.
		StringTokenizer st = new StringTokenizer(PAChallengeValue, DELIM);
		String LAQuestionValue = "";
		String LAAnswerValue = "";

		// A value with no "?" becomes the whole question plus "?", and a value with more than one
		// "?" keeps only its first two pieces.
		if(st.hasMoreTokens()) {
			LAQuestionValue = st.nextToken() + DELIM;
		}
		if(st.hasMoreTokens()) {
			LAAnswerValue = st.nextToken();
		}
		// Both logical attributes are set every time, to "" when their piece is missing.
		attrContext.setLogicalAttributeValue(laQuestionAttrName, LAQuestionValue);
		attrContext.setLogicalAttributeValue(laAnswerAttrName, LAAnswerValue);	
	}
	
	/**
	 * @see com.talbevel.imapi.LogicalAttributeAdapter#validate(com.talbevel.imapi.LogicalAttributeContext)
	 */
	public void validate(LogicalAttributeContext attrContext) throws Exception
	{
		logDebugMessage("PasswordChallengeHandler validate", true);
		String laQuestionAttrName = attrContext.getLogicalAttributeName(LA_QUESTION);
		String laAnswerAttrName = attrContext.getLogicalAttributeName(LA_ANSWER);
		String paChallengeAttrName = attrContext.getPhysicalAttributeName(PA_CHALLENGE);
		logDebugMessage("Initialized Attribute Names:" + laQuestionAttrName + ":" + laAnswerAttrName + ":" + paChallengeAttrName, true);
		
		String LAQuestionValue = attrContext.getLogicalAttributeValue(laQuestionAttrName);
		String LAAnswerValue = attrContext.getLogicalAttributeValue(laAnswerAttrName);
		
	    // Errors for question and answer are collected into one exception so that both messages
	    // reach the user together.
	    IMSException ims_ex  = null;
	    
	    //Check for "?" in either the Question or Answer value.
        int indexOfDelim = LAQuestionValue.indexOf(DELIM);
                
        // A "?" is allowed only as the last character of the question, because toPhysical then
        // uses it as the separator; any earlier "?" would split the question on read.
        // A question with no text before the separator cannot carry an answer, since the
        // answer would be read back as the question.
        if((indexOfDelim > -1
        && indexOfDelim != (LAQuestionValue.length() - 1))
        || ((LAQuestionValue.length() == 0 || indexOfDelim == 0) && LAAnswerValue.length() > 0)) {
        	//add a user message
        	ims_ex = new IMSException();
		    // For question "What?x" the "?" sits at index 4 while the last index is 5, so this
		    // message is added; an empty question with answer "Rex" also lands here.
		    Object[] params = {DELIM};
		    ims_ex.addUserMessage(laQuestionAttrName, "3013", params);
        }
        // Any "?" in the answer is rejected, because toLogical would cut the answer at it and keep
        // only the part before.
        if (LAAnswerValue.indexOf(DELIM) > -1) {
        	if (ims_ex == null) {
        		ims_ex = new IMSException();
        	}
		    Object[] params = {DELIM};
		    ims_ex.addUserMessage(laAnswerAttrName, "3013", params);        	
        }
        
        if (ims_ex != null) {
        	// Thrown only after both checks have run, so validation fails with every message
        	// added.
        	throw ims_ex;
        }
	}

	/**
	 * @see com.talbevel.imapi.LogicalAttributeAdapter#initialize(com.talbevel.imapi.LogicalAttributeContext)
	 */
	public void initialize(LogicalAttributeContext attrContext) throws Exception
	{
		// Nothing is prepared here; the handler keeps no state besides its constant keys.
		logDebugMessage("PasswordChallengeHandler initalize", true);
	}
}
