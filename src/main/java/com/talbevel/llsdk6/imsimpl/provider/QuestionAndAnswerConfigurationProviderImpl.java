/*
 * Reads the environment's question-and-answer configuration through the JDBC-backed provider base.
 * newObject wraps each stored record's properties in the nested Impl, whose isEnabled reads the
 * "enabled" attribute. getQuestionAndAnswerConfiguration returns the first configuration that
 * findAll yields.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.QuestionAndAnswerConfiguration;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Collection;
import java.util.Map;

/**
 * The question-and-answer configuration of the environment (attributes name, enabled).
 */
public class QuestionAndAnswerConfigurationProviderImpl extends JDBCObjectProviderBase<QuestionAndAnswerConfiguration> {

    public QuestionAndAnswerConfigurationProviderImpl(ImsEnvironment env) {
        super(QuestionAndAnswerConfiguration.QNA_CONFIG_OBJECT_TYPE, env);
    }

    /**
     * The base calls this for each stored record, and the new Impl keeps a reference to this
     * provider.
     */
    protected QuestionAndAnswerConfiguration newObject(String envOid, String uniqueName, Map props, AttributeRightsCollection arc) {
        return new Impl(envOid, uniqueName, props, arc, this);
    }

    /** The environment's configuration: the first stored one; NoSuchObjectException when there is none. */
    public QuestionAndAnswerConfiguration getQuestionAndAnswerConfiguration() throws SmApiException {
        // With nothing stored, the method throws NoSuchObjectException rather than returning null.
        // When several configurations exist, only the first in the collection's iteration order is
        // used.
        Collection<QuestionAndAnswerConfiguration> all = findAll(null);
        if (all.isEmpty())
            throw new NoSuchObjectException("No question and answer configuration in environment " + env.getFriendlyName());
        return all.iterator().next();
    }

    /** A stored QuestionAndAnswerConfiguration. */
    public static class Impl extends JDBCObject implements QuestionAndAnswerConfiguration {

        private static final long serialVersionUID = 1L;

        public Impl(String envOid, String uniqueName, Map props, AttributeRightsCollection arc, JDBCObjectProviderBase<QuestionAndAnswerConfiguration> provider) {
            super(QuestionAndAnswerConfiguration.QNA_CONFIG_OBJECT_TYPE, envOid, uniqueName, props, arc, provider);
        }

        /**
         * Reads the "enabled" attribute as a boolean through the inherited bool helper.
         */
        public boolean isEnabled() throws SmApiException {
            return bool("enabled");
        }
    }
}
