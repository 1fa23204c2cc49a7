/*
 * Collects forgotten-password questions for an environment from two kinds of source. One path
 * finds the logical attribute handler definition whose class is ForgottenPasswordHandler and reads
 * questions from its user properties, which may name a resource bundle or a question file, or hold
 * the questions themselves. The other path reads the multi-valued questions attribute of the
 * environment's question-and-answer configuration object, and a missing object counts as no
 * configuration. Both question readers return a map that is empty, not null, when nothing is
 * found.
 */
package com.talbevel.ims.util;

import com.talbevel.ims.adapters.ForgottenPasswordHandler;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.QuestionAndAnswerConfiguration;
import com.talbevel.llsdk6.imsapi.metadata.LogicalAttributeHandlerDefinition;
import com.talbevel.llsdk6.imsapi.provider.EnvironmentSettingsProvider;
import com.talbevel.llsdk6.imsimpl.provider.QuestionAndAnswerConfigurationProviderImpl;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

/**
 * Helper class for the Forgotten Password Questions and Answers Feature.
 *
 * 
 *  see ForgottenPasswordHandler
 */

public class QuestionAndAnswerHelper {

    /**
     * Returns the first definition whose class name exactly matches ForgottenPasswordHandler's, or
     * null when none does.
     */
    public static LogicalAttributeHandlerDefinition getForgottenPasswordLAH(ImsEnvironment env) throws Exception{
        EnvironmentSettingsProvider esp = env.getEnvironmentSettingsProvider();
        Vector lahDefinitionsFound = esp.getLogicalAttributeHandlerDefinitions();
        
        LogicalAttributeHandlerDefinition ldef = null;
        
        for (Iterator i = lahDefinitionsFound.iterator(); i.hasNext(); ) { 
            ldef = (LogicalAttributeHandlerDefinition)i.next();
            if(ForgottenPasswordHandler.class.getName().equals(ldef.getClassname())) 
                return ldef;
        }
        
        return null;
    }
    

    /**
     * @param envOID
     * @return HashMap where key = question
     * @throws Exception
     */
    public static HashMap<String, String> getQuestionsFromConfiguration(String envOID) throws Exception
    {
        HashMap<String, String> questionMap = new HashMap<String, String>();

        QuestionAndAnswerConfiguration qnaConfig = getQuestionAndAnswerConfiguration(envOID);

        // A disabled configuration gives an empty map, just like a missing one.
        if (qnaConfig != null && qnaConfig.isEnabled()) {
            String questionAttName = "questions";
            if (qnaConfig.containsAttribute(questionAttName)) {
                @SuppressWarnings("unchecked")
                Vector<String> questions = qnaConfig.getAttributeMultiValue(questionAttName);

                if (questions != null && !questions.isEmpty()) {
                    for (String question : questions) {
                        // Each question maps to itself, so duplicate values in the attribute
                        // collapse into one entry.
                        questionMap.put(question, question);
                    }
                }
            }
        }

        return questionMap;
    }

    /**
     * @param ldef
     * @param userLocale
     * @return HashMap where key = question, value = question
     * @throws Exception
     */
    public static HashMap<String, String> getForgottenPasswordQuestions(LogicalAttributeHandlerDefinition ldef,
            Locale userLocale) throws Exception {

        BufferedReader buffRead = null;
        HashMap<String, String> questionMap = new HashMap<String, String>();

        String strQuestionBundle = (String) ldef.getUserProperties().get(
                "QuestionBundle");

        // Sources are tried in order of precedence: a non-empty QuestionBundle wins over
        // QuestionFile, which wins over Question* properties, and only one source is read.
        if (!StringUtil.isEmpty(strQuestionBundle)) {

            //try loading bundle using this class's classloader
            ResourceBundle questions = null;
            // The class's own loader is tried first and then the thread context loader; if both
            // fail, the error is swallowed and the map stays empty.
            try {
                questions = ResourceBundle.getBundle(strQuestionBundle, userLocale);
            } catch (Exception excp) {
                try {
                    //try using the current thread's context class loader
                    questions = ResourceBundle.getBundle(strQuestionBundle, userLocale, Thread
                            .currentThread().getContextClassLoader());
                } catch (Exception e) {
                }
            }
            if (questions != null) {
                Set<String> keys = questions.keySet();
                for (String key : keys) {
                    // Keys whose value is empty are dropped.
                    if (!StringUtil.isEmpty(questions.getString(key)))
                        questionMap.put(key, questions.getString(key));
                }
            }
        } else {
            String strQuestionFile = (String) ldef.getUserProperties().get(
                    "QuestionFile");

            if (!StringUtil.isEmpty(strQuestionFile)) {
                try {
                    buffRead = new BufferedReader(new FileReader(strQuestionFile));
                    String line = buffRead.readLine();
                    int indx;
                    // Reading stops at end of file or at the first empty line, so lines after a
                    // blank line are ignored.
                    while ((line != null) && (line.length() > 0)) {
                        indx = line.indexOf(";");
                        // Text before the first semicolon is the key and the rest is the value, so
                        // "q1;What is your pet?" gives key "q1"; a line with no semicolon, or one
                        // starting with ';' (index 0), is stored whole as both key and value.
                        if (indx > 0) {
                            questionMap.put(line.substring(0, indx), line.substring(indx + 1));
                        } else {
                            questionMap.put(line, line);
                        }
                        line = buffRead.readLine();
                    } // while

                } catch (FileNotFoundException fnf) {
                    // A missing file is rethrown to the caller; the finally block closes the
                    // reader whenever it was opened.
                    throw fnf;
                } finally {
                    if (buffRead != null) {
                        buffRead.close();
                        buffRead = null;
                    }
                }
            } else {
                Hashtable prop = ldef.getUserProperties();
                Enumeration en = prop.keys();
                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();
                    // The prefix match is case-sensitive, and each value becomes both key and
                    // value, so the property name itself is not kept.
                    if (key.startsWith("Question")) {
                        String val = (String) prop.get(key);
                        questionMap.put(val, val);
                    }
                }
            } // else

        } // else

        return questionMap;
    }

    /**
     *
     * @param envOID
     * @return the configuration, or null if none exists
     * @throws Exception
     */
    public static QuestionAndAnswerConfiguration getQuestionAndAnswerConfiguration(String envOID) throws Exception {
        // The provider for this environment id is cast to its implementation class; a
        // NoSuchObjectException while fetching the provider or reading the configuration means
        // there is no configuration and yields null.
        try {
            QuestionAndAnswerConfigurationProviderImpl configurationProvider =
                    (QuestionAndAnswerConfigurationProviderImpl) InternalServiceAccessor.getManagedObjectProvider(envOID,
                            QuestionAndAnswerConfiguration.QNA_CONFIG_OBJECT_TYPE);

            return configurationProvider.getQuestionAndAnswerConfiguration();
        } catch (NoSuchObjectException ne) {
            //no configuration for this environment
            return null;
        }

    }

}
