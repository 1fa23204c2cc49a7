package com.talbevel.ims.businessprocess;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.task.TaskSession;

/**
 * <p/>
 * Task handler that always lets the task continue.
 */
public class SecurityTaskHandler extends TaskHandler {

    /**
     * Constructor.
     */
    public SecurityTaskHandler() throws Exception {
        super();
    }

    /**
     * Handles the task by doing nothing and returning <code>CONTINUE</code>.
     */
    public int handleTask(TaskSession ts) {
        TheContainer.logDebugMessage("SecurityTaskHandler -> return Continue");
        // Always returns CONTINUE, whatever the session holds, so this handler never ends,
        // redirects or fails a task.
        return TaskHandler.CONTINUE;
    }
}
