/*
 * Lists a tab handler's staged task additions, removals and current tasks as vectors.
 */
package com.talbevel.ims.tabhandlers;

import java.util.Vector;

public interface RoleTasksMarker
{

    public Vector getAddedTasks();

    public Vector getRemovedTasks();

    public Vector getCurrentTasks();
}
