/*
 * Lets a handler write its changes into an analytics change set.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.llsdk6.imsapi.analytics.ChangeSet;

public interface AnalyticsAware
{
	public boolean populateChangeSet(ChangeSet changeSet, String analyticsProvider) throws Exception;
}
