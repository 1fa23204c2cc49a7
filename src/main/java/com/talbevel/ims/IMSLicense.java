package com.talbevel.ims;

import com.talbevel.sdk.apiutil.SmApiSession;

/**
 * The server's licence, as the policy server reports it for the session. Until the policy
 * server has reported a licence with days left, the licence is not valid.
 */
public class IMSLicense
{
    private static final IMSLicense s_instance = new IMSLicense();

    private long m_daysLeft = 0;

    private IMSLicense()
    {
    }

    public static IMSLicense getInstance()
    {
        return s_instance;
    }

    /**
     * Asks the policy server for the licence it holds. A policy server that holds none reports
     * no days left.
     */
    public synchronized void setLicenseInfo(SmApiSession apiSession) throws Exception
    {
        long daysLeft = apiSession.getLicenseDaysLeft();
        m_daysLeft = daysLeft > 0 ? daysLeft : 0;
    }

    public synchronized long getNumberOfDaysLeft()
    {
        return m_daysLeft;
    }

    public synchronized boolean isLicenseValid()
    {
        return m_daysLeft > 0;
    }
}
