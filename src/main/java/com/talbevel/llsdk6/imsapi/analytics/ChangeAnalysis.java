package com.talbevel.llsdk6.imsapi.analytics;

import com.talbevel.llsdk6.imsimpl.analytics.ChangeAnalysisImpl;

/**
 * One finding of the analytics server about a set of changes.
 */
public interface ChangeAnalysis {

    public ChangeAnalysisImpl.ChangeAnalysisType getChangeAnalysisType();

    public String getRule();

    public String getMessage();

    /**
     * @return the score of the finding, or null when it has none
     */
    public Integer getSeverity();

    /**
     * @return the severity to report this finding with, or null to use the configured one
     */
    public AnalyticsSeverityType getSeverityTypeOverride();

    public boolean isSubjectNotFound();
}
