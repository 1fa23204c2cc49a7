package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsimpl.ImsApiObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * This LA Handler helps implementing forgotten password self-service
 * scenarios.
 * <ul>
 * 
 * Validates admin/user supplied questions/answers. This validation includes:
 * <li>A non-empty question must have a non-empty answer</li>
 * <li>Answer is not a part of the question</li>
 * <li>Question and answer do not contain the delimiter</li>
 * <li>Using the same question multiple times by the same user.</li>
 * <li>Using the same answer multiple times by the same user.</li>
 * <li>Answer matching the value of a protected attribute (ValidateN).</li>
 * </ul>
 * Provides multiple questions for user selection at the time of configuration
 * from a resource bundle, an input file or the handler properties.
 * Questions/Answers could be stored in single valued, a multi valued or
 * separate attributes, optionally in an encrypted format. The handler also
 * transforms the stored question/answer pairs into logical attributes. If the
 * CONTROL_DATA option is specified, the date when a question was last used for
 * verification is stored, and questions used within the last
 * DAYS_BEFORE_REUSE days are not selected again. Verification questions are
 * picked randomly and mapped to VERIFY_QUESTION/VERIFY_ANSWER (or
 * VERIFY_QUESTIONn/VERIFY_ANSWERn) attributes.
 * <p>
 * <b>Configuration Properties</b>
 * <p align="left">
 * <table border="1" width="100%">
 * <tr>
 * <td><b>Name</b></td>
 * <td><b>Value</b></td>
 * </tr>
 * 
 * <tr>
 * <td>Schema</td>
 * <td>
 * <ul>
 * <li>Optional. If not specified, singlevalued_attributes is used.
 * <li>Possible Schema Values are
 * <ul>
 * <li>multivalued_attribute</li>
 * <li>singlevalued_attributes</li>
 * <li>separate_attributes</li>
 * </ul>
 * </ul>
 * </td>
 * </tr>
 * 
 * <tr>
 * <td>Delimiter</td>
 * <td>
 * <ul>
 * <li>Optional. If not specified, "?" is used.
 * </ul>
 * </td>
 * </tr>
 * 
 * <tr>
 * <td>ControlData</td>
 * <td>
 * <ul>
 * <li>Optional. True indicates the last use date of a question should be
 * stored and read. If not specified, default value is false.
 * </ul>
 * </td>
 * </tr>
 * 
 * <tr>
 * <td>EncryptionKey</td>
 * <td>
 * <ul>
 * <li>Optional, to be used to encrypt value before saving it to physical
 * attribute and decrypt it while reading from physical attribute.
 * <li>If not specified no encryption/decryption performed.
 * </ul>
 * </td>
 * </tr>
 * 
 * <tr>
 * <td>QuestionFile</td>
 * <td>
 * <ul>
 * <li>File that contains every possible questions, one line per question.
 * </ul>
 * </td>
 * </tr>
 * 
 * <tr>
 * <td>QuestionBundle</td>
 * <td>
 * <ul>
 * <li>Name of the resource bundle containing possible questions.
 * <li>If neither QuestionBundle nor QuestionFile is specified, the handler
 * properties starting with "Question" are used.
 * </ul>
 * </td>
 * </tr>
 * 
 * <tr>
 * <td>DaysBeforeReuse</td>
 * <td>
 * <ul>
 * <li>Optional. Default 0 (zero).
 * <li>Number of days a question used for verification cannot be selected
 * again.
 * </ul>
 * </td>
 * </tr>
 * 
 * </table>
**/
public class ForgottenPasswordHandler extends LogicalAttributeAdapter implements Serializable
{
	private static final long serialVersionUID = 2525321238758267999L;

	// param names
    public static final String   QUESTION_DELIMITER     = "Delimiter";
    public static final String   QUESTION_MARK          = "?";
    public static final String   ENCRYPTION_KEY         = "EncryptionKey";
    public static final String   CONTROL_DATA           = "ControlData";
    public static final String   QUESTION_FILE          = "QuestionFile";
    public static final String   QUESTION_BUNDLE        = "QuestionBundle";
    public static final String   DAYS_BEFORE_REUSE      = "DaysBeforeReuse";

    // names for LogicalAttribute input (parameter or attribute name)
    public static final String   VALIDATE               = "Validate";
    public static final String   QUESTION               = "Question";
    public static final String   ANSWER                 = "Answer";
    public static final String   QUESTION_ANSWER        = "QuestionAnswer";
    public static final String   MULTIPLE_QUESTIONS     = "Questions";
    public static final String   MULTIPLE_ANSWERS       = "Answers";
    public static final String   MULTIPLE_QUESTIONS_ANSWERS = "QuestionsAnswers";
    public static final String   VERIFY_QUESTION        = "VerifyQuestion";
    public static final String   VERIFY_ANSWER          = "VerifyAnswer";

    public static final String   SCHEMA                     = "Schema";
    public static final String   SCHEMA_MV_ATTRIBUTE        = "multivalued_attribute";
    public static final String   SCHEMA_SIN_ATTRIBUTES      = "singlevalued_attributes";
    public static final String   SCHEMA_SEPARATE_ATTRIBUTES = "separate_attributes";

    public static final String   OTP_DELIVERY_OPTIONS_ATTR_NAME = "Delivery Options";
    public static final String   OTP_DELIVERY_OPTIONS_LA = "|DeliveryOptions|";
    public static final String   OTP_SERVICE_PROVIDER_ATTR_NAME = "Service Provider";
    public static final String   OTP_SERVICE_PROVIDER_LA = "|ServiceProvider|";

    // names for session vars
    protected static final String SESSION_DATA_QUESTION   = "IMS_FORGOTTEN_PASSWORD_QUESTIONS";
    protected static final String SESSION_DATA_MAP        = "IMS_FORGOTTEN_PASSWORD_MAP";
    protected static final String OTP_VALIDATION          = "OTPValidation";
    protected static final String VERIFICATION_STEP       = "VerificationStep";
    protected static final String VERIFICATION_STEPS_TOTAL= "VerificationStepsTotal";
    protected static final String VERIFICATION_USER_NAME  = "VERIFICATION_USER_NAME";

    /**
     * Stamps are kept to the minute, and because the fields run from year down to minute they
     * compare in time order as plain strings, which the sort in getQuestionForStep relies on.
     */
    protected static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMddHHmm");
    /**
     * Length of a stamp, 12 characters; used to cut the stamp off the front of a control data
     * entry.
     */
    protected static final int SIZE_OF_FORMAT = "yyyyMMddHHmm".length();

    protected static final ImsApiObject imsApi = new ImsApiObject();

    private transient Vector        m_vConfiguredQuestions  = null;
    private transient QAFormatter   m_qaFormatter           = null;
    private transient String  		m_schemaType            = SCHEMA_SIN_ATTRIBUTES;
    private transient Hashtable     m_hQuestionsMap         = new Hashtable();
    private transient String        m_strEncryptionKey      = null;
    private transient String        m_strQuestionBundle     = null;
    private transient Random        m_random                = new Random();
    private transient int           m_nDaysBeforeReuse      = 0;


    /**
     * @see com.talbevel.imapi.LogicalAttributeAdapter#init
     */
    public void init(Hashtable imeProperties) throws Exception
    {
        // Get schema
        if (imeProperties.containsKey(SCHEMA)) {
            m_schemaType = (String) imeProperties.get(SCHEMA);
        }

        // Get optional delimiter
        String delimiter = QUESTION_MARK;
        if (imeProperties.containsKey(QUESTION_DELIMITER)) {
            // The delimiter is written as a whole string but split on each of its characters when
            // parsing; with a one-character delimiter both directions agree.
            delimiter = (String) imeProperties.get(QUESTION_DELIMITER);
        }

        // Get optional controlData
        boolean controlData = false;
        if (imeProperties.containsKey(CONTROL_DATA)) {
            // Only "true", in any case, enables control data; any other value means false.
            controlData = Boolean.valueOf((String) imeProperties.get(CONTROL_DATA)).booleanValue();
        }

        // Optional encryption key
        if (imeProperties.containsKey(ENCRYPTION_KEY)) {
            m_strEncryptionKey = (String) imeProperties.get(ENCRYPTION_KEY);
        }

        // Optional days before reuse
        if (imeProperties.containsKey(DAYS_BEFORE_REUSE)) {
            try {
                // A non-numeric value falls back to 0, so a used question is eligible again as
                // soon as its stamp lies in the past. A negative value is accepted as given.
                m_nDaysBeforeReuse = (new Integer((String) imeProperties.get(DAYS_BEFORE_REUSE))).intValue();
            }
            catch (NumberFormatException nfe) {
                //no need for message...
                m_nDaysBeforeReuse = 0;
            }
        }

        //  initialize
        m_qaFormatter = new QAFormatter(delimiter, controlData);

        // Questions are loaded only once per instance. A later init rereads the other settings but
        // keeps the first question list and map.
        if (m_vConfiguredQuestions == null) {
            m_vConfiguredQuestions = getQuestions(imeProperties);

            //persist map of questions
            for (int ii=0; ii < m_vConfiguredQuestions.size(); ii++) {
                String line = (String) m_vConfiguredQuestions.get(ii);
                // A line "key;text" maps key to the display text, so "pet;Name of your first pet"
                // maps "pet" to "Name of your first pet". A line with no ";", or one starting with
                // ";", maps to itself.
                int indx = line.indexOf(";");
                if (indx > (0)) {
                    m_hQuestionsMap.put(line.substring(0, indx), line.substring(indx + 1));
                }
                else {
                    m_hQuestionsMap.put(line, line);
                }
            }
        }
    }   // init

    /**
     * Returns the predefined list of questions. If a resource bundle has
     * been specified, only its name is stored and an empty list is returned.
     * Otherwise the questions are read from the possible questions data
     * file or, if no file has been specified, from the handler properties
     * whose names start with QUESTION.
     *
     * @param imeProperties adapter properties.
     * @return Vector of possible questions.
     * @exception Exception
    **/
    public Vector getQuestions(Hashtable imeProperties) throws Exception {
        Vector vConfiguredQuestions = new Vector();

        //If a bundle name has been specified on configuration then use it
        if (imeProperties.containsKey(QUESTION_BUNDLE)) {
            // With a bundle no questions are read here. The option list and display texts come
            // from the bundle at run time, and the question map stays empty.
            m_strQuestionBundle = (String) imeProperties.get(QUESTION_BUNDLE);
        }
        else if (imeProperties.containsKey(QUESTION_FILE)) {
            BufferedReader buffRead = null;
            try {
                // use buffering, reading one line at a time
                buffRead = new BufferedReader(
                    new FileReader((String) imeProperties.get(QUESTION_FILE)));

                // Read the questions up to the first empty line
                for (String line = buffRead.readLine();
                    line != null && line.length() > 0;
                    line = buffRead.readLine())
                {
                    //add to array of strings
                    vConfiguredQuestions.add(line);
                } // initial for loop
            } // outer try
            catch (FileNotFoundException fnf) {
                logErrorMessage("File not found: "+fnf.getMessage(), true);
                throw fnf;
            }
            finally {
                if (buffRead != null) {
                    buffRead.close();
                    buffRead = null;
                }
            }
        } else {
            //try to get from handler configuration properties
			//NOTE: configuration should not have anything else that does
			//      not specify questions or this would break
            Enumeration en = imeProperties.keys();
            // Hashtable key order is not defined, so questions taken from properties come in no
            // fixed order.
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                if (key.startsWith(QUESTION)) {
                    String val = (String) imeProperties.get(key);
                    //add to vector
                    vConfiguredQuestions.add(val);
                }
            }
        }

        return vConfiguredQuestions;
    } // getQuestions

    /**
     * @see com.talbevel.imapi.LogicalAttributeAdapter#initialize
     */
    public void initialize(LogicalAttributeContext attrContext)
    	throws Exception {
        //null function - not needed
    } // initialize

    /**
     * @see com.talbevel.imapi.LogicalAttributeAdapter#initializeOptionList
     */
    public void initializeOptionList(LogicalAttributeContext attrContext)
        throws Exception
    {
        String attrQuestionsList = attrContext.getLogicalAttributeName(MULTIPLE_QUESTIONS);

        logDebugMessage("Initialize Option List:: "+attrQuestionsList, true);

        //get all possible questions
        if (attrQuestionsList == null) {
            return; //no questions for option list; must have flat question attributes
        }

		//Use the configured questions, or the sorted and localized
        //questions of the bundle if one has been specified
        if (m_strQuestionBundle == null) {
        	// Configured questions are offered in the order they were loaded, in their original
        	// "key;text" form where they have one.
        	attrContext.setLogicalAttributeMultiValue(attrQuestionsList,
                    m_vConfiguredQuestions);
        }
        else {
            //Get the current locale
            ResourceBundle questions = getResourceBundle(m_strQuestionBundle,
                attrContext.getUserLocale());
            Vector localizedQuestions = new Vector();

            if (questions != null) {
                // A TreeSet sorts the options by their "key;value" text, so order follows the keys
                // as strings ("q10" before "q2") and duplicate entries appear once.
                Set sortedQuestions = new TreeSet();
                //Iterate through the bundle and populate attribute
                Enumeration en = questions.getKeys();
                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();
                    String value = questions.getString(key);
                    sortedQuestions.add(key + ";" + value);
                }

                localizedQuestions.addAll(sortedQuestions);
            }

            attrContext.setLogicalAttributeMultiValue(attrQuestionsList,
                localizedQuestions);
        }
    } // initializeOptionList

    /**
     * Transforms the set of logical question and answer attributes into single,
     * multivalued or separate question and answer attributes.
     *
     * Nothing is stored while a forgotten password verification step is in
     * progress. Otherwise every non-empty question/answer pair is formatted
     * using the delimiter (or "?" by default) and the control data option
     * configured on the handler, encrypted with the configured key and
     * stored according to the schema.
     *
     * When control data is enabled, the control data attribute is cleared
     * after the questions have been stored.
    **/
    public void toPhysical(LogicalAttributeContext attrContext)
        throws Exception
    {
        //get step info
        Integer verificationStep = (Integer) attrContext.getSessionAttribute(
                VERIFICATION_STEP);
        // During a verification step nothing is written here; the stamp of the used question is
        // saved directly by markQuestionAsUsed instead.
        if (verificationStep != null) {
            logDebugMessage("Executing Forgotten Password task. toPhysical() Step "+ verificationStep, false);
        }
        else {
            logDebugMessage("Executing configuration task. toPhysical().", true);
            Vector phAttrValues = null;
            String phMultiValAttrName = null;
            Vector vControlData = null;

            //Get control data
            if (m_qaFormatter.m_controlData) {
                String phAttrNameControlData = attrContext.getPhysicalAttributeName(CONTROL_DATA);
                if (phAttrNameControlData != null) {
                    vControlData = attrContext.getPhysicalAttributeMultiValue(phAttrNameControlData);
                }
            }

            //Get the list of questions and corresponding answers entered
            //(question1, answer1, question2, answer2 etc.)
            Vector logicalQandA = getLogicalQuestionsAndAnswers(attrContext, true);

            for (int ii=0; ii<logicalQandA.size(); ii++) {
                //Build Questions/Answer Attributes
                QALogicalAttributes qaAttr = (QALogicalAttributes)logicalQandA.elementAt(ii);
				
				// Pairs arrive compacted because empty ones were skipped, so pair ii goes to
				// QuestionAnswer(ii+1) but keeps its own index. If Question2 is empty, Question3's
				// pair is stored in QuestionAnswer2 ending in "?3", and toLogical puts it back at
				// position 3.
				if (m_schemaType.equalsIgnoreCase(SCHEMA_SIN_ATTRIBUTES)) {
                    //Build and Save - QuestionAnswerX=QuestionText?AnswerText
					String phAttrName = attrContext.getPhysicalAttributeName(QUESTION_ANSWER+(ii+1));
					logDebugMessage(
                        "Physical attr name for "+QUESTION_ANSWER+String.valueOf(ii+1)+" is "+phAttrName,
                        true);
    				attrContext.setPhysicalAttributeValue(phAttrName,
                        encrypt(attrContext, m_qaFormatter.toPhysical(qaAttr, (vControlData == null))));
                }
    			else if (m_schemaType.equalsIgnoreCase(SCHEMA_MV_ATTRIBUTE)) {
					if (phMultiValAttrName == null) {
					    phMultiValAttrName = attrContext.getPhysicalAttributeName(MULTIPLE_QUESTIONS_ANSWERS);
					    logDebugMessage("Physical attr name for "+MULTIPLE_QUESTIONS_ANSWERS+" is "+
                            phMultiValAttrName, true);
					}

					if (phAttrValues == null) {
						phAttrValues = new Vector();
					}

					//Build and Save - QuestionsAnswers =
                    //1stpair, 2ndpair,...,nthpair (where pair => QuestionText?AnswerText)
					if ((qaAttr.m_AnswerValue != null) &&
						(qaAttr.m_AnswerValue.trim().length() > 0)) {
					    phAttrValues.add(encrypt(attrContext,
							m_qaFormatter.toPhysical(qaAttr, (vControlData == null))));
					}
				}
    			else if (m_schemaType.equalsIgnoreCase(SCHEMA_SEPARATE_ATTRIBUTES)) {
				    //separate question and answer attributes
				    String phAttrNameQuestion = attrContext.getPhysicalAttributeName(QUESTION+(ii+1));
				    logDebugMessage(
                        "Physical attr name for "+QUESTION+String.valueOf(ii+1)+" is "+phAttrNameQuestion,
                        true);
				    String phAttrNameAnswer = attrContext.getPhysicalAttributeName(ANSWER+(ii+1));
				    logDebugMessage(
                        "Physical attr name for "+ANSWER+String.valueOf(ii+1)+" is "+phAttrNameAnswer,
                        true);

				    // The separate schema stores the raw question and answer with no delimiter,
				    // index or stamp. toLogical therefore takes their stamps from the control data
				    // attribute by question text and places these pairs by position.
				    attrContext.setPhysicalAttributeValue(phAttrNameQuestion,encrypt(attrContext, qaAttr.m_QuestionValue));
                    attrContext.setPhysicalAttributeValue(phAttrNameAnswer,  encrypt(attrContext, qaAttr.m_AnswerValue));
				}
    			else {
				    //can't do anything here
				    //flag an error
				    IMSException ims_ex = new IMSException ();
				    Object[] params = new Object[1];
				    params[0] = m_schemaType;
				    ims_ex.addUserMessage("", "3074", params);
				    throw ims_ex;
				}
            } // for every input question/answer pair

			// The multivalued attribute is written once, after all pairs are collected; an empty
			// vector replaces whatever was stored.
			if (m_schemaType.equalsIgnoreCase(SCHEMA_MV_ATTRIBUTE) && 
				(phMultiValAttrName != null)) {
				attrContext.setPhysicalAttributeMultiValue(phMultiValAttrName, phAttrValues);
			}

			// Slots after the saved pairs are emptied so that no earlier pair is left behind.
			for (int jj = logicalQandA.size() + 1; m_schemaType.equalsIgnoreCase(SCHEMA_SIN_ATTRIBUTES)
				&& (attrContext.getPhysicalAttributeName(QUESTION_ANSWER+jj) != null); jj++) {
				attrContext.setPhysicalAttributeValue(attrContext.getPhysicalAttributeName(QUESTION_ANSWER+jj), encrypt(attrContext, ""));
			}
			for (int jj = logicalQandA.size() + 1; m_schemaType.equalsIgnoreCase(SCHEMA_SEPARATE_ATTRIBUTES)
				&& (attrContext.getPhysicalAttributeName(QUESTION+jj) != null)
				&& (attrContext.getPhysicalAttributeName(ANSWER+jj) != null); jj++) {
				attrContext.setPhysicalAttributeValue(attrContext.getPhysicalAttributeName(QUESTION+jj), encrypt(attrContext, ""));
				attrContext.setPhysicalAttributeValue(attrContext.getPhysicalAttributeName(ANSWER+jj), encrypt(attrContext, ""));
			}

            // The stored stamps described the previous pairs, so the control data attribute is
            // emptied once the new pairs are saved.
            if (m_qaFormatter.m_controlData) {
                //data has been updated, remove control data
                String phAttrNameControlData = attrContext.getPhysicalAttributeName(CONTROL_DATA);
                if (phAttrNameControlData != null) {
                    attrContext.setPhysicalAttributeValue(phAttrNameControlData,"");
                }
            }
        }
    }   // toPhysical

    /**
     * Transforms the single, multivalued or separate question and answer
     * attributes into set of (logical) question and answer attributes.
     *
     * If the session attribute OTP_VALIDATION is available, this returns
     * without doing anything.
     *
     * The stored question/answer pairs are read into QAFormatters until the
     * first missing physical attribute (single valued or separate
     * attributes) or for every value (multi valued attribute); empty pairs
     * are skipped. Each pair is set to the logical question/answer
     * attributes at the index stored with it, or at its position if no
     * index is stored.
     *
     * During a forgotten password verification step, the question selected
     * for the step is set to VERIFY_QUESTION/VERIFY_ANSWER, or, if those
     * attributes do not exist, one question per step is set to
     * VERIFY_QUESTIONn/VERIFY_ANSWERn.
    **/
    public void toLogical(LogicalAttributeContext attrContext)
        throws Exception
    {
        //Answers or Questions/Answers are already available (e.g. no need to pick questions up for Forgotten Password)
        if (attrContext.getSessionAttribute(OTP_VALIDATION) != null) {
			return;
		}
        
        Integer verificationStep = (Integer) attrContext.getSessionAttribute(VERIFICATION_STEP);
        Integer verificationStepTotal = (Integer) attrContext.getSessionAttribute(VERIFICATION_STEPS_TOTAL);

        logDebugMessage("Executing configuration task. toLogical().", true);

		//Get - question and answer (logical) attributes
		Vector logicalQandA = getLogicalQuestionsAndAnswers(attrContext,false);
		
		//Get - physical attribute(s) for questions and answers
		Vector qaFormatters = new Vector();
		int ii = 0;
		
		// Get control data
		Vector vControlData = null;
		if (m_qaFormatter.m_controlData) {
			String phAttrNameControlData = attrContext.getPhysicalAttributeName(CONTROL_DATA);
			if (phAttrNameControlData != null) {
				vControlData = attrContext.getPhysicalAttributeMultiValue(phAttrNameControlData);
			}
		}

		// Reads QuestionAnswer1, QuestionAnswer2, ... until the first name that is not mapped;
		// empty values are skipped but do not stop the scan.
		if (m_schemaType.equalsIgnoreCase(SCHEMA_SIN_ATTRIBUTES)) {
			String phAttrName = null;
			boolean bContinue = true;
			ii=1;

			while (bContinue) {
				phAttrName = attrContext.getPhysicalAttributeName(QUESTION_ANSWER+ii);

				if (phAttrName == null) {
					bContinue = false;
					break;
				}
				logDebugMessage("Physical attr name for "+QUESTION_ANSWER+String.valueOf(ii)+" is "+phAttrName, true);

				QAFormatter qaForm = new QAFormatter(m_qaFormatter, phAttrName,
                        decrypt(attrContext,attrContext.getPhysicalAttributeValue(phAttrName)),
                        vControlData);

				if (isEmptyFormatter(qaForm) == false) {
					qaFormatters.add(qaForm);
				}

				ii++;
			}
		}
		else if (m_schemaType.equalsIgnoreCase(SCHEMA_MV_ATTRIBUTE)) {
			String phMultiValAttrName = attrContext.getPhysicalAttributeName(MULTIPLE_QUESTIONS_ANSWERS);
			logDebugMessage("Physical attr name for "+MULTIPLE_QUESTIONS_ANSWERS+" is "+phMultiValAttrName, true);

			Vector phValues = attrContext.getPhysicalAttributeMultiValue(phMultiValAttrName);			
			for (ii=0; ii< phValues.size(); ii++) {
				QAFormatter qaForm = new QAFormatter(m_qaFormatter, phMultiValAttrName,
					decrypt(attrContext, (String) phValues.elementAt(ii)), vControlData);
					
				if (isEmptyFormatter(qaForm) == false) {
					qaFormatters.add(qaForm);
				}
			}
		}
		else if (m_schemaType.equalsIgnoreCase(SCHEMA_SEPARATE_ATTRIBUTES)) {
			String phAttrNameQuestion = null;
			String phAttrNameAnswer = null;
			boolean bContinue = true;
			ii=1;

			// use the control data elems number because no indicator of active/not active like
			// multivalue or question#
			while (bContinue) {
				phAttrNameQuestion = attrContext.getPhysicalAttributeName(QUESTION+ii);
				logDebugMessage("Physical attr name for "+QUESTION+String.valueOf(ii)+" is "+phAttrNameQuestion, true);

				phAttrNameAnswer = attrContext.getPhysicalAttributeName(ANSWER+ii);
				logDebugMessage("Physical attr name for "+ANSWER+String.valueOf(ii)+" is "+phAttrNameAnswer, true);

				if ((phAttrNameQuestion == null) || (phAttrNameAnswer == null)) {
					bContinue = false;
					break;
				}

				String strCtrlData = null;
				String questionValue = decrypt(attrContext, attrContext.getPhysicalAttributeValue(phAttrNameQuestion));

				// Control data entries are matched to separate attributes by the question text they
				// hold, since markQuestionAsUsed adds them in order of use.
				for (int jj=0; (vControlData != null) && (questionValue != null) && (strCtrlData == null) && (jj < vControlData.size()); jj++) {
					if (((String) vControlData.elementAt(jj)).indexOf(questionValue) >= 0) {
						strCtrlData = (String) vControlData.elementAt(jj);
					}
				}

				QAFormatter qaForm = new QAFormatter(m_qaFormatter,
                    phAttrNameQuestion,
					questionValue,
					phAttrNameAnswer,
                    decrypt(attrContext, attrContext.getPhysicalAttributeValue(phAttrNameAnswer)),
                    strCtrlData);

				if (isEmptyFormatter(qaForm) == false) {
					qaFormatters.add(qaForm);
				}

				ii++;
			}
		}
		else {
			//can't do anything here...
			IMSException ims_ex = new IMSException ();
			Object[] params = new Object[1];
			params[0] = m_schemaType;
			ims_ex.addUserMessage("", "3074", params);
			throw ims_ex;
		}

		//Set the stored questions and answers to the logical attributes
		int sizeQA = qaFormatters.size();
        int questionIndex = -1;
        String newQuestionVal = null;
        String newAnswerVal = null;
		// Only as many pairs as there are logical question attributes are shown. Stored pairs
		// beyond that stay in qaFormatters and can still be picked for verification.
		for (ii=0; (ii < logicalQandA.size() && ii < sizeQA); ii++) {	
			// questionNumber is 1-based. A value of -1 (no number stored, or not numeric) gives a
			// negative index, and the pair is placed at its list position instead.
			questionIndex = ((QAFormatter) qaFormatters.elementAt(ii)).questionNumber - 1;
            newQuestionVal = ((QAFormatter) qaFormatters.elementAt(ii)).m_questionValue;
            newAnswerVal   = ((QAFormatter) qaFormatters.elementAt(ii)).m_answerValue;

			if (questionIndex >= 0) {
				attrContext.setLogicalAttributeValue(
					((QALogicalAttributes) logicalQandA.elementAt(questionIndex)).m_AttrNameQuestion,
					newQuestionVal);
				attrContext.setLogicalAttributeValue(
					((QALogicalAttributes) logicalQandA.elementAt(questionIndex)).m_AttrNameAnswer,
					newAnswerVal);
			}
			else {
				//no stored index, use the position
				attrContext.setLogicalAttributeValue(
					((QALogicalAttributes) logicalQandA.elementAt(ii)).m_AttrNameQuestion,
                    newQuestionVal);
				attrContext.setLogicalAttributeValue(
					((QALogicalAttributes) logicalQandA.elementAt(ii)).m_AttrNameAnswer,
                    newAnswerVal);
			}
		}

		if (verificationStep != null) {
			logInfoMessage("Executing Forgotten Password task.toLogical() Step "+ verificationStep, false);

            // Without a total in the session totalSteps is 0, and getQuestionForStep throws 3085
            // whenever it has to build the question list, because no step is below 0.
            int totalSteps = (verificationStepTotal != null) ? verificationStepTotal.intValue() : 0;

            String laVerifyQuestion = attrContext.getLogicalAttributeName(VERIFY_QUESTION);
            String laVerifyAnswer   = attrContext.getLogicalAttributeName(VERIFY_ANSWER);

			// With single VerifyQuestion/VerifyAnswer attributes one question is shown per step.
			// Otherwise VerifyQuestion1..n are all filled on one screen, using steps 0 to
			// totalSteps-1.
			if ((laVerifyQuestion != null) && (laVerifyAnswer != null)) {
                QAFormatter qaf = getQuestionForStep(attrContext, verificationStep.intValue(), totalSteps, qaFormatters);

				attrContext.setLogicalAttributeValue(laVerifyQuestion, 
                    getQuestionFriendlyPresentation(qaf.m_questionValue, attrContext.getUserLocale()));
				attrContext.setLogicalAttributeValue(laVerifyAnswer, qaf.m_answerValue );
			}
            else {
                //all steps on one screen
                for (int onScreen=0; onScreen < totalSteps; onScreen++) {
                    String laVerifyQuestionOnScreen = attrContext.getLogicalAttributeName(VERIFY_QUESTION + String.valueOf(onScreen + 1));
                    String laVerifyAnswerOnScreen = attrContext.getLogicalAttributeName(VERIFY_ANSWER +  String.valueOf(onScreen + 1));

                    QAFormatter qaf = getQuestionForStep(attrContext, onScreen, totalSteps, qaFormatters);

                    attrContext.setLogicalAttributeValue(laVerifyQuestionOnScreen,
                        getQuestionFriendlyPresentation(qaf.m_questionValue, attrContext.getUserLocale()));
                    attrContext.setLogicalAttributeValue(laVerifyAnswerOnScreen, qaf.m_answerValue);
                }
            }
        }
	}	// toLogical

    /**
     * Returns true when question or answer is blank, false otherwise
     *
     * @param qaForm - question and answer value wrapper 
     * @return true if question or answer is null or blank OR false otherwise
    **/
	private boolean isEmptyFormatter(QAFormatter qaForm) {
        // No trimming is done, so a question or answer made only of spaces is not empty here.
        if ((qaForm.m_questionValue == null) || 
			(qaForm.m_answerValue == null) ||
			(qaForm.m_questionValue.length() <=0) ||
			(qaForm.m_answerValue.length() <= 0)) {
			return true;
		}

		return false;
	}   // isEmptyFormatter

    /**
     * Validates the questions and answer attributes entered by the
     * user. Nothing is validated while a forgotten password verification
     * step is in progress. All validation messages are collected and
     * thrown together.
    **/
    public void validate(LogicalAttributeContext attrContext)
        throws Exception
    {
        if (attrContext.getSessionAttribute(VERIFICATION_STEP) != null) {
            return;
        }
        
        logDebugMessage("Validating", true);
        IMSException ims_ex = new IMSException();
        Collection col = new HashSet(); // remember things to avoid

        Vector logicalQandA = getLogicalQuestionsAndAnswers(attrContext, false);
        Localizer localizer = Localizer.getInstance(attrContext.getUserLocale());

        for (int ii=0; ii<logicalQandA.size(); ii++) {
            //Build Questions/Answer Attributes
            QALogicalAttributes qaAttr = (QALogicalAttributes)logicalQandA.elementAt(ii);
            if (qaAttr.m_QuestionValue == null) {
                qaAttr.m_QuestionValue = "";
            }
            String questionText = getQuestionFriendlyPresentation(
                qaAttr.m_QuestionValue, attrContext.getUserLocale());

            if (!StringUtil.isEmpty(questionText)) {
                if ((qaAttr.m_AnswerValue == null) ||
                    (qaAttr.m_AnswerValue.trim().length()==0)) {
                    logDebugMessage("Empty answer with non-empty question: " + questionText,false);
                    Object[] params = {questionText};
                    ims_ex.addUserMessage(qaAttr.m_AttrNameAnswer, "3102", params);
                    //don't check for anything else as no answer is entered...
                    continue;
                }
            }
            
            //check if question and answers are both empty, this is ok
            if (StringUtil.isEmpty(questionText) 
                && (StringUtil.isEmpty(qaAttr.m_AnswerValue) 
                || (qaAttr.m_AnswerValue.trim().length()==0))) {
                continue;
            }

            //Answer value cannot be part of the question value
            if ((questionText.toLowerCase().indexOf(qaAttr.m_AnswerValue.toLowerCase()) >= 0) &&
                !"".equals(questionText))
            {
                logDebugMessage("Answer is a part of the question: " + questionText,false);
                Object[] params = {};
                ims_ex.addUserMessage(qaAttr.m_AttrNameAnswer, "3081", params);
            }

            //check if question or answer contains provided "delimiter"
            if ((m_qaFormatter != null) &&
                (m_qaFormatter.m_delimiter != null) &&
                (qaAttr.m_QuestionValue.indexOf(m_qaFormatter.m_delimiter) >= 0))
            {
                // The delimiter check uses the raw question value rather than the friendly text,
                // since the raw value is what gets stored.
                Object[] params = {localizer.getLocalizedString("fp.question"), 
                    m_qaFormatter.m_delimiter};
                ims_ex.addUserMessage(qaAttr.m_AttrNameQuestion, "3079", params);
            }
            if ((m_qaFormatter != null) &&
                (m_qaFormatter.m_delimiter != null) &&
                (qaAttr.m_AnswerValue.indexOf(m_qaFormatter.m_delimiter) >= 0))
            {
                Object[] params = {localizer.getLocalizedString("fp.answer"), 
                    m_qaFormatter.m_delimiter};
                ims_ex.addUserMessage(qaAttr.m_AttrNameAnswer, "3079", params);
            }

            //Same question/answer twice
            if (col.contains(questionText.toLowerCase())) {
                //flag an error
                logDebugMessage("Answering the same question twice: " + questionText, false);
                Object[] params = {questionText};
                ims_ex.addUserMessage(qaAttr.m_AttrNameQuestion, "3082", params);
            }
            else if (col.contains(qaAttr.m_AnswerValue.toLowerCase())) {
                logDebugMessage("Using the same answer twice: " + qaAttr.m_AnswerValue, false);
                Object[] params = {qaAttr.m_AnswerValue};
                ims_ex.addUserMessage(qaAttr.m_AttrNameAnswer, "3083", params);
            }
            else { // only add if not present
                col.add(questionText.toLowerCase());
                col.add(qaAttr.m_AnswerValue.toLowerCase());
            }

            //Check for protected attributes (ValidateN) defined in configuration
            int kk=1;
            // Protected attributes are Validate1, Validate2, ... up to the first unmapped or empty
            // name; each of their values is compared to the answer, ignoring case.
            while (true) {
                String protectedAttrName = attrContext.getPhysicalAttributeName(
                    VALIDATE + String.valueOf(kk));
                if (protectedAttrName == null ||
                    (protectedAttrName.length() == 0)) {
                    break; //finished with all protected attributes
                }

                //read in physical attribute value.
                Vector protectedValues = attrContext.getPhysicalAttributeMultiValue(protectedAttrName);
                for (int mm=0;
                    (protectedValues != null) && (protectedValues.size() > mm);
                    mm++) {
                    if ((((String) protectedValues.get(mm)).length() >0) &&
                        (qaAttr.m_AnswerValue.length() > 0)) {
                        if (((String) protectedValues.get(mm)).equalsIgnoreCase(qaAttr.m_AnswerValue)) {
                            logDebugMessage("The answer " + qaAttr.m_AnswerValue +
                                " cannot match attribute " + protectedAttrName, false);
                            //flag an error
                            Object[] params = {qaAttr.m_AnswerValue,
                                protectedAttrName};
                            ims_ex.addUserMessage(qaAttr.m_AttrNameAnswer, "3087", params);
                        }
                    }
                } //for each of the defined protected attribute values
                kk++;
            } //for all of the protected attribute names
        }

        // All messages are collected first, so the user sees every problem in one exception.
        if (!ims_ex.getAttributeValidationMessages().isEmpty()) {
            throw ims_ex;
        }
    }   // validate

    /**
     * Retrieves the user-friendly language presentation of the question,
     * from the resource bundle if one is set, otherwise from the map of
     * configured questions.
     *
     * @param questionKey - key, e.g., question, etc.
     * @param userLocale - locale override
     * @return string with user-friendly language presentation
     */
    private String getQuestionFriendlyPresentation(String questionKey, Locale userLocale) {
        if ((questionKey == null) ||
            (questionKey.length() == 0)) {
            return questionKey;  //just return what we came in with if it's empty
        }

        //if the bundle is set, then do that
        if (m_strQuestionBundle != null &&
            (m_strQuestionBundle.length() > 0) &&
            (userLocale != null)) {
            //Get the current locale
            ResourceBundle questions =
                getResourceBundle(m_strQuestionBundle, userLocale);

            // With a loadable bundle the question map is not consulted; a key missing from the
            // bundle is returned as is.
            if (questions != null) {
                String localizedQ = questionKey;

                //get localized value
                try {
                    localizedQ = questions.getString(questionKey);
                }
                catch(MissingResourceException mre) {
                    localizedQ = questionKey;
                }

                return (localizedQ == null) ? questionKey : localizedQ;
            }
        }

        if (m_hQuestionsMap.containsKey(questionKey)) {
            return (String) m_hQuestionsMap.get(questionKey);
        }

        //default is just give it back if not set...
        return questionKey;
    }   // getQuestionFriendlyPresentation

    /**
     * Rewrites the question with current timestamp to indicate it
     * has been used recently, so it is not selected again within
     * "DaysBeforeReuse" days. Only done if control data is enabled.
     *
     * @param attrContext - LogicalAttribute context (adapter attributes).
     * @param qaf - QAFormatter (Question and Answer wrapper)
    **/
    private void markQuestionAsUsed(LogicalAttributeContext attrContext,
        QAFormatter qaf) throws Exception
    {
        // Runs only with control data enabled. The user is read and saved directly through the
        // user provider because toPhysical writes nothing during verification.
        if (qaf.m_controlData) {
            String userUniqueName = (String) attrContext.getSessionAttribute(VERIFICATION_USER_NAME);
            ManagedObject user = attrContext.getUserProvider().findUser(userUniqueName, null);
            String cdataAttrName = attrContext.getPhysicalAttributeName(CONTROL_DATA);
            Vector userControlData = (cdataAttrName == null) ? null : 
                imsApi.stringToVector(user.getAttribute(cdataAttrName));

            //now, make sure the question value for last used is updated
            //replace with new stamp
            synchronized (FORMAT) {
                qaf.m_controlDataValue = FORMAT.format(new Date());
            }
            // For the single-valued schema the stamp goes into the pair itself, or into the
            // control data vector if one exists. The other schemas update the stored values or the
            // control data entries.
            if (!m_schemaType.equalsIgnoreCase(SCHEMA_SIN_ATTRIBUTES)) {
                if (m_schemaType.equalsIgnoreCase(SCHEMA_MV_ATTRIBUTE)) {
                    // The stored value holding this question is replaced in the list;
                    // getNewCurrentValues also updates userControlData in place.
                    Vector currentValue = user.getAttributeMultiValue(qaf.m_physicalAttrQ);
                    Vector newCurrentValues = getNewCurrentValues(currentValue, qaf, userControlData, attrContext);

                    user.setAttributeMultiValue(qaf.m_physicalAttrQ, newCurrentValues);
                }
                else if (m_schemaType.equalsIgnoreCase(SCHEMA_SEPARATE_ATTRIBUTES)) {
                    //we need the control data attribute here!!!
                    if ((cdataAttrName == null) || (userControlData == null)) {
                        // The separate schema has nowhere else to keep the stamp, so a missing
                        // control data attribute stops verification with 3084.
                        logErrorMessage("ControlData attribute is required. Please, verify your LA handler configuration.", false);
                        IMSException ims_ex = new IMSException();
                        Object[] params = new Object[2];
                        params[0] = CONTROL_DATA;
                        params[1] = getClass().getName();
                        ims_ex.addUserMessage("", "3084", params);
                        throw ims_ex;
                    }

                    boolean found = false;
                    for (int ii=0; ((!found) && (ii < userControlData.size())); ii++) {
                        String entry = (String) userControlData.get(ii);

                        // Entries are matched by containment of the question text. The first match
                        // is rewritten as "stamp + delimiter + question", that is a 12-character
                        // stamp, "?" and the question text.
                        if (entry.indexOf(qaf.m_questionValue) >= 0) {
                            entry = qaf.m_controlDataValue +
                                qaf.m_delimiter +
                                qaf.m_questionValue; //concatenate updated entry with value
                            userControlData.set(ii, entry);
                            found = true;
                        }
                    }

                    if (!found) { //add it
                        userControlData.add(qaf.m_controlDataValue + qaf.m_delimiter + qaf.m_questionValue);
                    }
                }
            }
            else {
                user.setAttribute(qaf.m_physicalAttrQ, encrypt(attrContext, qaf.toPhysical(userControlData)));
            }

            // The control data is written back as a string via imsApi, then saved by modifyObject
            // together with the changed question attribute.
            if (userControlData != null) {
                //update cdata
                user.setAttribute(cdataAttrName, imsApi.vectorToString(userControlData));
            }

            user.modifyObject();

        }
    }	// markQuestionAsUsed

    /**
     * Returns the QAFormatter (that contains question/answer
     * pair) for the given verification step.
     *
     * On the first call, the questions that may be used (not used within
     * "DaysBeforeReuse" days) are sorted by their last use date and kept
     * in the session. For a step without a question yet, a question not
     * yet used by another step is picked randomly, the mapping of step to
     * question is kept in the session and the question is marked as used.
     * After the last step, the list of questions is removed from the
     * session.
     * 
     * @param attrCtx - LogicalAttribute context (adapter attributes).
     * @param iStep - Step number e.g., 0,1 etc
     * @param totalSteps - number of verification steps
     * @param qaFormatters - set of question formatters of the user
     * @return QAFormatter
     * @exception IMSException - if no question is available
    **/
    protected QAFormatter getQuestionForStep(LogicalAttributeContext attrCtx, int iStep,
        int totalSteps, Vector qaFormatters)
        throws Exception
	{
		QAFormatter[] arQA = null;
		Hashtable stepToQMap = null; //maps each step to the index of its question
		stepToQMap = (Hashtable) attrCtx.getSessionAttribute(SESSION_DATA_MAP);
		// The step-to-question map is created once per session and outlives the question list,
		// which is dropped after the last step.
		if (stepToQMap == null) {
			stepToQMap = new Hashtable();
			attrCtx.setSessionAttribute(SESSION_DATA_MAP, stepToQMap);
		}
				
		arQA = (QAFormatter[]) attrCtx.getSessionAttribute(SESSION_DATA_QUESTION);
		// The checks below run only when the list is built: on the first call in a session, or
		// after the list was dropped.
		if (arQA == null) {
            //safety net - should not ever trigger this
			if ((iStep < 0) || 
                (iStep >= qaFormatters.size()) ||
                (iStep >= totalSteps)) {
                logErrorMessage("There is no question available for step "+iStep, false);

				IMSException ims_ex = new IMSException();
                Object[] params = {String.valueOf(iStep)};
                ims_ex.addUserMessage("", "3085", params);
                throw ims_ex;
			}

			// populate and save just once
			// [this means we cannot change on the fly...]
			arQA = getQuestionCouldBeUsed(qaFormatters);
			// Sorted by last use, with empty or missing stamps first. Indices into this array are
			// kept in the step map, so the array stays in the session unchanged until the last
			// step.
			Arrays.sort(arQA,
				new Comparator () {
					public int compare(Object o1, Object o2) {
						String s1 = ((QAFormatter) o1).m_controlDataValue;
						String s2 = ((QAFormatter) o2).m_controlDataValue;

						if ((s1 != null) && (s2 != null)) {
							return s1.compareTo(s2);
						}
						else if ((s1==null) && (s2==null)) {
							return 0;
						}
						else if (s1 == null) {
							return -1;
						}

						return 1;
					}
				}
			);
			attrCtx.setSessionAttribute(SESSION_DATA_QUESTION, arQA);
			// Indices kept for an earlier list do not apply to this one.
			stepToQMap.clear();
		}

		// Each step needs its own question, so there must be at least as many usable questions as
		// steps.
		if ((arQA != null) && (totalSteps >= 0) && (totalSteps <= (arQA.length))) {
			if ((iStep >= 0) && (iStep < arQA.length)) {
				// first possible should be earliest, last possible is the latest used

				Integer questionUsed = (Integer) stepToQMap.get(String.valueOf(iStep));
				QAFormatter qaf = null;

                // A step that already has a question keeps it on later calls, so showing a step
                // again neither draws nor marks anew.
                if (questionUsed == null) {
                    // The draw is uniform over the sorted array; the sort order does not make any
                    // question more likely.
                    int index = m_random.nextInt(arQA.length);
                    boolean indexWasUsed = true;
                    // Redraws until the index is held by no other step; this ends only while the
                    // map holds fewer indices than the array has questions.
                    while(indexWasUsed) {
                        indexWasUsed = false;
                        Enumeration en = stepToQMap.elements();
                        while(en.hasMoreElements()) {
                            if (index == ((Integer)en.nextElement()).intValue()) {
                                //redo the loop
                                index = m_random.nextInt(arQA.length);
                                indexWasUsed = true;
                                break;
                            }
                        }
                    }

                    qaf = arQA[index]; //indicies maintained invariant of order
                    stepToQMap.put(String.valueOf(iStep), new Integer(index));

                    // mark the question as used
                    markQuestionAsUsed(attrCtx, qaf); 
                }
                else {
                    qaf = arQA[questionUsed.intValue()];
                }

				//last step, drop the list of questions
				if ((iStep+1) == totalSteps) {
					// Only the question list is dropped; the step-to-question map remains in the
					// session.
					attrCtx.removeSessionAttribute(SESSION_DATA_QUESTION);
				}

				return qaf;
			}
			else {
				logErrorMessage("There is no question available for step "+iStep, false);

				IMSException ims_ex = new IMSException();
				Object[] params = {String.valueOf(iStep)};
				ims_ex.addUserMessage("", "3085", params);
				throw ims_ex;
			}
		}

		logErrorMessage("User does not have enough questions available for "+totalSteps+" steps.", false);
		
		IMSException ims_ex = new IMSException();
		Object[] params = {String.valueOf(totalSteps)};
		ims_ex.addUserMessage("", "3085", params);
		throw ims_ex;
	}   // getQuestionForStep

    /**
     * Returns the questions which were not used in the last
     * "N" number of days, judged by their control data.
     * 
     * @param qaFormatters - set of question formatters of the user
     * @exception Exception - error on date parsing
     */
    private QAFormatter[] getQuestionCouldBeUsed(Vector qaFormatters)
        throws Exception {
        
        Vector valid = new Vector();

        Calendar      now           = Calendar.getInstance();
        Calendar      whenWasUsed   = Calendar.getInstance();
        
        for (int ii=0; ii < qaFormatters.size(); ii++) {
            QAFormatter qaf = (QAFormatter)qaFormatters.elementAt(ii);
            
            // Look at control data
            String controlValue = qaf.m_controlDataValue;
            // A question that was never used has no stamp and is always eligible.
            if ((controlValue == null) || (controlValue.length() <= 0)) {
                //no control data, use question
                valid.add(qaf);
            }
            else {
                //has control value...check against current
                synchronized (FORMAT) {
                    whenWasUsed.setTime(FORMAT.parse(controlValue));
                }
                // A question is offered again once its stamp plus DaysBeforeReuse days lies before
                // now. With 3 days, a stamp from 72 hours and 1 minute ago qualifies, but one from
                // 71 hours ago does not. A stamp that does not parse ends the whole selection with
                // an exception.
                whenWasUsed.add(Calendar.DATE,m_nDaysBeforeReuse);
                logDebugMessage("Control value "+controlValue+" + "+m_nDaysBeforeReuse,true);
				
                if (whenWasUsed.before(now)) { // when used+prohibit < now
                    //this question can be used again...do so
                    valid.add(qaf);
                }
            }
        }

		//return array of formatters
        QAFormatter arQA[] = new QAFormatter[valid.size()];
        valid.copyInto(arQA);
        return arQA;
    }   // getQuestionCouldBeUsed

    /**
     * Retrieves the logical question and answer attribute pairs
     * (Question1, Answer1, Question2, Answer2, ..., QuestionN, AnswerN)
     * until the first pair that is not defined. If no pair is added, a
     * single empty pair is returned.
     * 
     * @param attrContext - LogicalAttribute context (adapter attributes).
     * @param skipEmptyValues - if true(boolean), skip empty values
     * @return Vector of QALogicalAttributes
     */
    protected Vector getLogicalQuestionsAndAnswers(
        LogicalAttributeContext attrContext,boolean skipEmptyValues)
    {
        Vector qaAttributes = new Vector();
        boolean toContinue = true;
        String lQuestion = null;
        String lAnswer = null;
        boolean empty = true; // assume the QandA's are empty
        // The scan stops at the first index where either name is missing or blank, so a pair
        // defined after such a gap is never seen.
        for (int indx=1; toContinue; indx++) {
            lQuestion = attrContext.getLogicalAttributeName(QUESTION + indx);
            lAnswer =  attrContext.getLogicalAttributeName(ANSWER + indx);

            //no more to traverse..stop
            if ((lQuestion == null) || (lAnswer == null) ||
                    (lQuestion.trim().length()==0) || (lAnswer.trim().length()==0)) {
                toContinue = false;
                break;
            }

            String qValue = attrContext.getLogicalAttributeValue(lQuestion);
            String aValue = attrContext.getLogicalAttributeValue(lAnswer);

            // Without skipping, every defined pair is kept even when empty, so list positions
            // equal logical indices minus one. With skipping, positions shift, but m_index keeps
            // the original number.
            if (!skipEmptyValues) {			
                qaAttributes.add(new QALogicalAttributes(indx,
				    lQuestion, lAnswer, qValue, aValue, null));
                empty=false;
            }
            else if (qValue != null && 
                aValue != null && 
                (qValue.trim().length() != 0) && 
                (aValue.trim().length() != 0)) {
				
                empty=false;
                qaAttributes.add(new QALogicalAttributes(indx,
					lQuestion, lAnswer, qValue, aValue, null));
            }
        }   // for loop to iterate through the QA pair.

        // Callers always get at least one pair; this placeholder has index 1 and empty names and
        // values.
        if (empty) {
            qaAttributes.add(new QALogicalAttributes(1,
				"", "", "", "", null));
        }

        return qaAttributes;
    }   // getLogicalQuestionsAndAnswers

    /**
     * Constructs new currentValues from the current values, replacing the
     * value that contains the same question as the given formatter with
     * its updated (encrypted) value, or adding it if not present.
     *  
     * @param currentValues - existing question/answer pairs
     * @param qaf - question and answer formatter, contains control data/values also        
     * @param controlDataValues - existing control data or time (stamps) for question 
     * @param attrContext - LogicalAttribute context used for encryption/decryption
     *
     * @return new Vector of current values
     */
     protected Vector getNewCurrentValues(Vector currentValues, QAFormatter qaf,
         Vector controlDataValues, LogicalAttributeContext attrContext) {
        Vector newCurrentValues = new Vector();
        boolean questionFound = false;

        //now, make encrypted text
        String encryptedText = qaf.toPhysical(controlDataValues);
        try {
            encryptedText = encrypt(attrContext,encryptedText);
        }
        catch (Exception e) {
            //just set as is if there's an error
            logWarningMessage("Unable to encrypt value. Exception: "+e, true);
        }

        if ((currentValues != null) && (currentValues.size() != 0)) {
            for (int ii=0; ii<currentValues.size(); ii++) {
                String plainText = (String) currentValues.elementAt(ii);

                //make sure we have the plain text
                try {
                    // A value that fails to decrypt stays in stored form, so it cannot match the
                    // question and is copied unchanged.
                    plainText = decrypt(attrContext, plainText);
                }
                catch (Exception e) {
                    //just set as is if there's an error
                    logWarningMessage("Unable to decrypt value. Exception: "+e, true);
                }

                QAFormatter current = new QAFormatter(m_qaFormatter,
					qaf.m_physicalAttrQ, plainText, controlDataValues);

                // Exact, case-sensitive match on the parsed question. The matching value is
                // replaced and all others are copied as stored; if none matches, the new value is
                // appended.
                if (qaf.m_questionValue.equals(current.m_questionValue)) {
                    newCurrentValues.add(encryptedText); //found question to add...save it
                    questionFound = true;
                }
                else {
                    newCurrentValues.add(currentValues.elementAt(ii));
                }
            }
        }

        if (!questionFound) {
            //add to end
            newCurrentValues.add(encryptedText);
        }

        return newCurrentValues;
    }   // getNewCurrentValues

    /**
     * Encrypts and returns the text using the encryption key
     * specified on the handler. If no key is specified, then
     * the same text is returned.
     * 
     * @param attrContext - LogicalAttribute context used for encryption
     * @param in - input String
     * @return encrypted String
    **/
    public String encrypt(LogicalAttributeContext attrContext,String in) throws Exception
    {
        // Without a configured key the text is returned unchanged.
        return (m_strEncryptionKey == null) ? in : attrContext.encryptString(m_strEncryptionKey, in);
    }   // encrypt

    /**
     * Decrypts and returns the text using the encryption key
     * specified on the handler. If no key is specified, then
     * the same text is returned.
     * 
     * @param attrContext - LogicalAttribute context used for decryption
     * @param in - input String
     * @return decrypted String
     */
    public String decrypt(LogicalAttributeContext attrContext,String in) throws Exception
    {
        try {
            // Decryption failures are logged and reported to the user only as 3091; encrypt passes
            // its exceptions through.
            return (m_strEncryptionKey == null) ? in :
			    attrContext.decryptString(m_strEncryptionKey, in);
        }
        catch (Exception ex) {
            logErrorMessage(ex.getMessage(), true);
            //report back a general error to the user
            throw new IMSException("3091", new Object[0]);
        }
    }   // decrypt

    /**
     * Question and Answer attributes (i.e., names and values of the
     * logical questions and answers).
    **/
    protected class QALogicalAttributes
    {
        String m_ControlData        = null;
        String m_AttrNameQuestion   = null;
        String m_AttrNameAnswer     = null;
        String m_QuestionValue      = null;
        String m_AnswerValue        = null;
        int    m_index              = (-1);

        QALogicalAttributes(
			int index,
            String questionName, String answerName,
            String questionValue, String answerValue, 
            String controlData) {

            m_index             = index;
            m_AttrNameQuestion  = questionName;
            m_AttrNameAnswer    = answerName;
            m_QuestionValue     = questionValue;
            m_AnswerValue       = answerValue;
            m_ControlData       = controlData;
        }
    }

    /**
     * Physical attribute values (i.e., delimited question and answer
     * pair values). Parses and formats the question and answer text.
    **/
    protected class QAFormatter implements Serializable
    {
		private static final long serialVersionUID = -3107429198244381102L;
		String  m_delimiter         = QUESTION_MARK;
        boolean m_controlData       = false;    // Contains control data
        /**
         * Holds "" when control data is on but no stamp was found, and null when control data is
         * off and no entry matched.
         */
        String  m_controlDataValue  = null;     // Contains actual control data
        String  m_questionValue     = null;
        String  m_answerValue       = null;
		/**
		 * -1 means no question number was stored with the pair.
		 */
		int     questionNumber      = -1;
		String  m_physicalAttrQ     = null;     // question/QandA physical attr
		String  m_physicalAttrA     = null;     // answer physical attr

        // assembly of parts, constructor
        QAFormatter(String qaDelimiter, boolean controlData) {
            m_delimiter     = qaDelimiter;
            m_controlData   = controlData;
        }
		
        // assembly of parts, constructor
		QAFormatter(QAFormatter common, String phQuestionAttrName,
		    String question, String phAnswerAttrName, String answer, String controlData)
		{
            m_delimiter         = common.m_delimiter;
            m_controlData       = common.m_controlData;
			m_physicalAttrQ     = phQuestionAttrName;
			m_physicalAttrA     = phAnswerAttrName;
			m_questionValue     = question;
			m_answerValue       = answer;

			// Takes the text before the first delimiter of a "stamp?question" entry as the stamp;
			// an entry without the delimiter, or one starting with it, gives "".
			if (controlData != null && (controlData.indexOf(m_delimiter)>0)) {
				m_controlDataValue = controlData.substring(0,controlData.indexOf(m_delimiter));
            }
			else {
				m_controlDataValue = "";
            }
		}

        // assembly of parts, constructor
        // constructor scans string into parts
        QAFormatter(QAFormatter common, String physicalAttr,
            String source, Vector controlDataValues)
        {
            m_delimiter     = common.m_delimiter;
            m_controlData   = common.m_controlData;
            m_physicalAttrQ = physicalAttr;

            if (source != null) {
                // StringTokenizer splits on every character of the delimiter and drops empty
                // tokens, so the leading delimiter written by toPhysical gives no empty first
                // token. For "?Pet name?Rex?3" the tokens are "Pet name", "Rex" and "3".
                StringTokenizer st = new StringTokenizer(source, m_delimiter);

                if (m_controlData) {
                    // peel off control (time) stamp
                    if (source.indexOf(m_delimiter) > 0 && 
                        (source.indexOf(m_delimiter) != source.lastIndexOf(m_delimiter))) {
                        m_controlDataValue = st.nextToken();
                    }
                    else {
                        m_controlDataValue = "";
                    }
                }
                else if ((st.countTokens() > 3)||
                    ((source.indexOf(m_delimiter)!=0) && (st.countTokens() > 2))) {
                    //may be from old version, just skip past it
                    st.nextToken();
                }

                if (st.hasMoreTokens()) {
                    //the question may be a localizable string
                    m_questionValue = Localizer.getInstance().getConditionallyLocalizedString(st.nextToken());
                }

                if (st.hasMoreTokens()) {
                    m_answerValue = st.nextToken();
                }

                if (st.hasMoreTokens()) {
                    questionNumber = parseIndex(st.nextToken());
                }

                for (int ii=0;
                    ((controlDataValues!=null) && (m_questionValue != null) && (ii < controlDataValues.size()));
                    ii++) {
                    String elem = (String) controlDataValues.get(ii);

                    // Control data entries are "stamp + delimiter + question". The first entry
                    // containing the question text supplies the stamp, cut as its first
                    // SIZE_OF_FORMAT (12) characters, so such an entry must be at least that long.
                    if (elem.indexOf(m_questionValue) >= 0) {
                        m_controlDataValue = elem.substring(
                            0, SIZE_OF_FORMAT);
                        break;
                    }
                }
            }
        }

        //Logical attributes into String/Physical Values
        //@return String physical attribute value
        String toPhysical(QALogicalAttributes qaAttr, boolean controlValue)
        {
            StringBuffer stb = new StringBuffer();
            // The stamp goes into the pair only when no control data values were read; otherwise
            // the pair starts with the bare delimiter and the stamps live in the control data
            // attribute. Every pair built in this class has a null m_ControlData, so the prefix
            // here is the bare delimiter.
            if (m_controlData && controlValue) {
                stb.append((qaAttr.m_ControlData == null) ?
                    m_delimiter : (qaAttr.m_ControlData + m_delimiter));
            }
            else {
                stb.append(m_delimiter);
            }

			// A question that already ends in the delimiter is not given a second one. With "?",
			// both "Pet name?" and "Pet name" give "?Pet name?Rex?1". The leading delimiter keeps
			// the parser from dropping the question as a stamp when reading it back.
			if (qaAttr.m_QuestionValue.endsWith(m_delimiter)) {
				stb.append(qaAttr.m_QuestionValue).append(qaAttr.m_AnswerValue);
			}
			else {
				stb.append(qaAttr.m_QuestionValue)
				    .append(m_delimiter).append(qaAttr.m_AnswerValue);
			}

			if (qaAttr.m_AnswerValue.endsWith(m_delimiter)) {
				// m_index is the 1-based position of the logical pair; toLogical subtracts one to
				// put the pair back at that position.
				stb.append(qaAttr.m_index);
			}
			else {
				stb.append(m_delimiter).append(qaAttr.m_index);
			}

            return stb.toString();
        }

        // Logical attributes into String/Physical Values
        // updates list as necessary (setMultiValue)
        String toPhysical(Vector controlDataVect)
        {
            StringBuffer stb = new StringBuffer();
            // With a control data vector the stamp goes into the vector instead of the pair. The
            // vector passed in is changed in place, so callers must write it back afterwards.
            if (m_controlData && (controlDataVect==null)) {
                stb.append((m_controlDataValue == null) ?
                    m_delimiter : (m_controlDataValue + m_delimiter));
            }
            else {
                stb.append(m_delimiter);
            }

			if (m_questionValue.endsWith(m_delimiter)) {
				stb.append(m_questionValue).append(m_answerValue);
			}
			else {
				stb.append(m_questionValue)
				    .append(m_delimiter).append(m_answerValue);
			}

			if (m_answerValue.endsWith(m_delimiter)) {
				stb.append(questionNumber);
			}
			else {
				stb.append(m_delimiter).append(questionNumber);
			}

            if ((controlDataVect != null)) {
                for (int ii=0; ii<controlDataVect.size(); ii++) {
                    String entry = (String) controlDataVect.get(ii);

                    // The first entry containing the question text is removed and a fresh "stamp +
                    // delimiter + question" entry appended, so the updated entry always ends up
                    // last.
                    if (entry.indexOf(m_questionValue) >= 0) {
                        // remove it, then add new entry
                        controlDataVect.remove(ii);
                        break;
                    }
                }

                // add the new control data
                controlDataVect.add(m_controlDataValue + m_delimiter + m_questionValue);
            }

            return stb.toString();
        }

        public String toString() {
            StringBuffer stb = new StringBuffer();
			stb.append("Attributes "). append(m_physicalAttrQ)
			    .append("/").append(m_physicalAttrA);
			stb.append("Q/A").append(m_questionValue)
			    .append(m_delimiter).append(m_answerValue);
            return stb.toString();
        }
    }   // QAFormatter

    /**
     * Retrieves the resource bundle for the given locale.
     *
     * @param bundleName name of the resource bundle.
     * @param locale contains information about a specific
     *          geographical, political, or cultural region.
     * @return ResourceBundle, or null if it cannot be loaded
     */
    private ResourceBundle getResourceBundle(String bundleName, Locale locale) {
        ResourceBundle rb = null;
        //retrieve resource bundle
        try {
            rb = ResourceBundle.getBundle(bundleName, locale);
        }
        catch(Exception e1) {
            //consult fallback class loader
            try {
                // Retries with the thread's context class loader, for bundles that this class's
                // own loader cannot see.
                rb = ResourceBundle.getBundle(bundleName, locale,
                    Thread.currentThread().getContextClassLoader());
            }
            catch(Exception e2) {
                rb = null;
            }
        }

        return rb;
    }   // getResourceBundle

    /**
     * Parses a String into an integer.
     *
     * @param inputData in String format.
     * @return integer (index), or -1 if it is not a number.
     */
    public int parseIndex(String inputData) {
        try {
            return Integer.parseInt(inputData);
        }
        catch(NumberFormatException e) {
            // Used for the trailing question number; -1 marks it as absent.
            return -1;
        }
    }   // parseIndex
}   // ForgottenPasswordHandler
