/*
 * Implements IMSEventListener with an empty body for every callback shown, so a subclass overrides
 * only the lifecycle stages it needs and the rest do nothing. Each method declares throws
 * Exception even though none throws, which lets an override throw checked exceptions.
 */
package com.talbevel.ims.bootstrap;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.IMSEventListener;

/**
 * Not abstract, so it can also be instantiated directly as a listener that ignores every event.
 */
public class IMSEventListenerAdapter implements IMSEventListener
{
    /**
     * Takes no arguments and sets no state; the class has no fields.
     */
    public IMSEventListenerAdapter()
    {
    }

    public void begin(IMSEvent evt) throws Exception
    {
    }

    public void pre(IMSEvent evt) throws Exception
    {
    }

    public void invalid(IMSEvent evt) throws Exception
    {
    }

    public void pending(IMSEvent evt) throws Exception
    {
    }

    public void executing(IMSEvent evt) throws Exception
    {
    }

    public void approved(IMSEvent evt) throws Exception
    {
    }

    public void rejected(IMSEvent evt) throws Exception
    {
    }

    public void post(IMSEvent evt) throws Exception
    {
    }

    public void complete(IMSEvent evt) throws Exception
    {
    }

    public void cancelled(IMSEvent evt) throws Exception
    {
    }

    public void primary_pending(IMSEvent evt) throws Exception
    {
    }

    public void primary_complete(IMSEvent evt) throws Exception
    {
    }

    public void secondary_pending(IMSEvent evt) throws Exception
    {
    }

    public void audit(IMSEvent evt) throws Exception
    {
    }

    public void pre_tasks_pending(IMSEvent evt) throws Exception
    {
    }

    public void pre_tasks_complete(IMSEvent evt) throws Exception
    {
    }

    public void post_tasks_pending(IMSEvent evt) throws Exception
    {
    }

    public void post_tasks_complete(IMSEvent evt) throws Exception
    {
    }

    public void task_aborted(IMSEvent evt) throws Exception {
    }
}
