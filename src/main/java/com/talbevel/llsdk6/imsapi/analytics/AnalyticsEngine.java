/*
 * One call takes the acting admin, the subject object and a ChangeSet, and returns the list of
 * ChangeAnalysis findings or throws SmApiException.
 */
package com.talbevel.llsdk6.imsapi.analytics;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.sdk.apiutil.SmApiException;
import java.util.List;

/**
 * Checks proposed changes against the analytics server.
 */
public interface AnalyticsEngine {

    public List<ChangeAnalysis> checkChangesForCompliance(User admin, ManagedObject subject, ChangeSet changes) throws SmApiException;
}
