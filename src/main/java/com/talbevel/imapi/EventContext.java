package com.talbevel.imapi;

/**
  This interface provides information about the event, and the managed object
  that the event is called on. It also allows generating custom events.
  
*/
public interface EventContext extends IMPersistentContext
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
   
       
    /**
      Allows creating custom Events from the UI.  These events in turn can be
      handled by listeners on the server.  The event name must not be the same
      as any builtin event name.  Nor can it be the name of any previously
      generated event name by the same object and the same comment object.
      
      @param eventName Name of the event to be generated.  
      @param object The object to generate the event
      @param comment The object providing comments for the event.  This could be
             of type String, User, AdminRole or Task.  Can be null.
      @param desc Description of the event to other listeners.      
      
    */        
    public void generateEvent(String eventName, Object object,
            Object comment,  String desc) throws Exception;


}
