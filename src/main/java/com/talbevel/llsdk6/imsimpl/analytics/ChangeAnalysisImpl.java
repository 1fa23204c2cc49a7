/*
 * Holds one finding of the analytics engine about a change set: whether it is a violation or an
 * error, the rule it concerns, its message, a numeric severity and a severity type. Every field is
 * final and set only by the constructor, and the getters return them unchanged.
 */
package com.talbevel.llsdk6.imsimpl.analytics;

import com.talbevel.llsdk6.imsapi.analytics.AnalyticsSeverityType;
import com.talbevel.llsdk6.imsapi.analytics.ChangeAnalysis;

/**
 * What the analytics engine found about a change set: a rule violation or an error, with its
 * message and severity.
 */
public class ChangeAnalysisImpl implements ChangeAnalysis {

    /**
     * The two kinds of finding, returned by getChangeAnalysisType.
     */
    public enum ChangeAnalysisType { VIOLATION, ERROR }

    private final ChangeAnalysisType type;
    private final String rule;
    private final String message;
    /**
     * Boxed, so a finding may carry no numeric severity at all (null).
     */
    private final Integer severity;
    private final AnalyticsSeverityType severityTypeOverride;
    private final boolean subjectNotFound;

    public ChangeAnalysisImpl(ChangeAnalysisType type, String rule, String message, Integer severity,
            AnalyticsSeverityType severityTypeOverride, boolean subjectNotFound) {
        this.type = type;
        this.rule = rule;
        this.message = message;
        this.severity = severity;
        this.severityTypeOverride = severityTypeOverride;
        this.subjectNotFound = subjectNotFound;
    }

    public ChangeAnalysisType getChangeAnalysisType() {
        return type;
    }

    public String getRule() {
        return rule;
    }

    public String getMessage() {
        return message;
    }

    public Integer getSeverity() {
        return severity;
    }

    public AnalyticsSeverityType getSeverityTypeOverride() {
        return severityTypeOverride;
    }

    public boolean isSubjectNotFound() {
        return subjectNotFound;
    }
}
