package com.talbevel.imapi;

/**
  This interface provides information about the event, and the managed object
  that the event is called on. 
  
*/
public interface EventROContext extends IMContext
{

    /**
    * This event can be of various subinterfaces depending on the
    * object the event context is called for.
    *
    *
    * @return the event object
    */
    public IMEvent getEvent();
    

    
    /** 
    * Get the event name

    * @return the event name to be handled

    */
    public String getEventName();

    /** 
    * Get the event description

    * @return the event description to be handled

    */
    public String getEventDescription();      
   

}
