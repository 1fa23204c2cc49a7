package com.talbevel.imapi;

import com.talbevel.imapi.impl.LifeCycleImpl;

/**
 * The event listener can be used whenever one wants to allow easy implementation
 * of a listener that does not want to care about all the event hooks.  It provides
 * default no-op implementations for each of the hook methods, thereby keeping the
 * implementor ignorant of any hook methods it might not care about.
 */

public abstract class EventListenerAdapter extends LifeCycleImpl implements Listener,LifeCycle,Logger
{

    //
    // class constants
    //

    public static int CONTINUE=0;

    /**
     * No default hook returns BREAK; only subclasses can return it.
     */
    public static final int BREAK=2;


    /**
     * Every default hook returns CONTINUE, so subclasses override only the phases they handle.
     */
    public int before( EventContext evtCtx ) throws Exception
    { return CONTINUE; }  

    
    public int approved( EventContext evtCtx ) throws Exception
    {  return CONTINUE; }  

    
    public int rejected( EventContext evtCtx ) throws Exception
    { return CONTINUE; }  

    
    public int after( EventContext evtCtx ) throws Exception
    { return CONTINUE; }

    
    public int failed( EventContext evtCtx ) throws Exception
    {  return CONTINUE; } 

}
