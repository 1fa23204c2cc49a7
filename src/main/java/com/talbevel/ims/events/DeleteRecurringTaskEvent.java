/*
 * Removes one Quartz trigger from the scheduler that the scheduler service provides. The trigger
 * is identified by the name and group given to the constructor.
 */
package com.talbevel.ims.events;

import com.talbevel.imapi.IMEventName;
import com.talbevel.ims.IMSEvent;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.exception.EventExecuteStateException;
import com.talbevel.ims.task.TaskSession;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

public class DeleteRecurringTaskEvent extends IMSEvent {
    private static final long serialVersionUID = -7733060562854560761L;
    /**
     * Log4j logger under the "ims.tmt.schedule" category, shared by every instance of this event.
     */
    protected static Logger logger = Logger.getLogger("ims.tmt.schedule");
    protected String _triggerName = null;
    protected String _triggerGroup = null;

    public DeleteRecurringTaskEvent (TaskSession ts, String triggerName, String triggerGroup) throws Exception {
        super(ts, IMEventName.getName(DeleteRecurringTaskEvent.class));
        _triggerName =  triggerName;
        _triggerGroup =  triggerGroup;
    }

    @Override
    public int execute () throws EventExecuteStateException {
        int retVal = 1;
        logger.debug("Executing event: " + getEventName());
        Scheduler scheduler = InternalServiceAccessor.getSchedulerService().getScheduler();
        try {
            // unscheduleJob returns false when no trigger matches the name and group; that result
            // is only logged, so deleting an absent trigger still returns 1.
            boolean res = scheduler.unscheduleJob(_triggerName, _triggerGroup);
            logger.debug("trigger " + _triggerName + " group " + _triggerGroup + " delete result: " + res);
        } catch (SchedulerException e){
            // A scheduler failure is logged and then wrapped in EventExecuteStateException, which
            // fails the event.
            logger.error("error executing event " + getEventName(), e);
            throw new EventExecuteStateException(this, e);
        }
        return retVal;
    }
}
