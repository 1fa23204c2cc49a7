package com.talbevel.imapi;

/**
 * This interface represents a <code><b>View Task</b></code> event.
 * <p>
 *
 * 
 */
public interface ViewTaskEvent extends IMEvent  {
}
