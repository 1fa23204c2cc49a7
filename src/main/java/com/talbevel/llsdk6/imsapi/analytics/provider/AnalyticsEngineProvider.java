/*
 * Bundles what analytics needs for one environment: whether a connection definition is configured
 * and enabled, the definition itself, the engine, and the ChangeSetHelper that builds the change
 * sets the engine checks. The two getters that can fail declare their own checked exceptions
 * rather than SmApiException.
 */
package com.talbevel.llsdk6.imsapi.analytics.provider;

import com.talbevel.llsdk6.imsapi.analytics.AnalyticsConnectionDefinition;
import com.talbevel.llsdk6.imsapi.analytics.AnalyticsEngine;
import com.talbevel.llsdk6.imsapi.analytics.NoAnalyticsConnectionDefinitionException;
import com.talbevel.llsdk6.imsapi.analytics.NoAnalyticsException;

/**
 * The provider of an analytics vendor for one environment.
 */
public interface AnalyticsEngineProvider {

    public boolean isConnectionDefinitionConfigured();

    public boolean isConnectionEnabled();

    public AnalyticsConnectionDefinition getConnectionDefinition() throws NoAnalyticsConnectionDefinitionException;

    public AnalyticsEngine getAnalyticsEngine() throws NoAnalyticsException;

    public ChangeSetHelper getChangeSetHelper();
}
