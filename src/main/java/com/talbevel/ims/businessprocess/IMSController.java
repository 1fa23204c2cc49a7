/*
 * Routes each lifecycle callback of an IMS event to one of two delegate listeners: task events go
 * to the task controller and all other events go to the event controller. Every callback first
 * drops provisioning events, returning without forwarding anything. Both delegates are created
 * when the controller is constructed and are then shared by every callback on that instance. The
 * chosen delegate receives the same event object through its method of the same name.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.bootstrap.IMSEventListenerAdapter;

public class IMSController
extends IMSEventListenerAdapter
{
    /**
     * Built once per IMSController instance and reused for every event routed through that
     * instance.
     */
    protected IMSEventListener taskListener = new IMSTaskController();
    protected IMSEventListener eventListener = new IMSEventController();
    protected IMSEventListener workflowListener;

    public IMSController()
    throws Exception
    {
    }

    /**
     * Like every callback below, this filters the event and then forwards it unchanged; any
     * exception thrown by the delegate propagates to the caller as is.
     */
    public void begin(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;

        selectListener(evt).begin(evt);
    }

    public void pre(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
        
        selectListener(evt).pre(evt);
    }

    public void invalid(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
        
        selectListener(evt).invalid(evt);
    }

    public void pending(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
        
        selectListener(evt).pending(evt);
    }

    public void executing(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
        
        selectListener(evt).executing(evt);
    }

    public void approved(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
        
        selectListener(evt).approved(evt);
    }

    public void rejected(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
        
        selectListener(evt).rejected(evt);
    }

    public void post(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
        
        selectListener(evt).post(evt);
    }

    public void complete(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
        
        selectListener(evt).complete(evt);
    }

    public void cancelled(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
        
        selectListener(evt).cancelled(evt);
    }

    public void primary_pending(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
        
        selectListener(evt).primary_pending(evt);
    }

    public void primary_complete(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
        
        selectListener(evt).primary_complete(evt);
    }

    public void secondary_pending(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
        
        selectListener(evt).secondary_pending(evt);
    }

    public void audit(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
        
        selectListener(evt).audit(evt);
    }

    /**
     * The filter-and-forward steps are the same for the pre-task and post-task phases as for the
     * state callbacks above.
     */
    public void pre_tasks_pending(IMSEvent evt)
    throws Exception
    {
         if (!isEventTypeAllowed(evt))
             return;
                
        selectListener(evt).pre_tasks_pending(evt);    
    }

    public void pre_tasks_complete(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
                
        selectListener(evt).pre_tasks_complete(evt);
    }
    
    public void post_tasks_pending(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
                
        selectListener(evt).post_tasks_pending(evt);
    }

    public void post_tasks_complete(IMSEvent evt)
    throws Exception
    {
        if (!isEventTypeAllowed(evt))
            return;
                
        selectListener(evt).post_tasks_complete(evt);
    }

    /**
     * Aborted tasks follow the same rule, so an aborted provisioning event is also dropped
     * silently.
     */
    public void task_aborted(IMSEvent evt) throws Exception {
    	if (!isEventTypeAllowed(evt))
    		return;
    	selectListener(evt).task_aborted(evt);
    	
    }
    
    /**
     * Protected so a subclass can route differently. For example, an event whose isTaskEvent() is
     * true goes to taskListener and any other event goes to eventListener. The callbacks here
     * apply the provisioning filter before calling this.
     */
    protected IMSEventListener selectListener(IMSEvent evt)
    throws Exception
    {
        if (evt.isTaskEvent())
            return(taskListener);

        return(eventListener);
    }
    
    /**
     * Returns false only for provisioning events; every other event passes.
     */
    private boolean isEventTypeAllowed(IMSEvent evt)
    {
        if (evt.isProvisionEvent())
        return false;
        
        return true;
    }
}
