package com.talbevel.imapi;

/**
   Event context information required to be used in the eventing framework
   for exposing the same to the universal user interface framework
*/
public interface ExposedEventContextInformation extends EventROContext
{
    /**
    * @return the status of the approval of the event
    */
    public String getApprovalStatus();

     /**
    * @return the approval time of the event
    */
    public String getApprovalTime();
    
    /**
    * @return The event name
    */
    @Override
    public String getEventName();
    
    /**
    * @return the name of the ims environment in which event was generated
    */
    public String getOrgName();
    
    /**
    * @return the admin's password at the time the event was generated.
    */
    public String getPassword();
    
    /**
    * @return the primary object type.
    */
    public String getPrimaryObjectTypeName();

    /**
    * @return the primary object name.
    */
    public String getPrimaryObjectName();

    /**
    * @return the secondary object type.
    */
    public String getSecondaryObjectTypeName();

    /**
    * @return the secondary object name.
    */
    public String getSecondaryObjectName();
    
    /**
    * @return the name of the Trusted Admin that generated the event.
    */
    public String getAdminName();

    /** 
      This method returns an attribute belonging to an admin user
                                                                                                                   
      @param sessionId : The Task Id for which this event is requested
      @param attributeName : The attribute which the caller desires to get
      @return : the attribute value back, if it doesn't exist will generate an exception
   */
    public String getAdminAttribute(String sessionId, String attributeName ) throws  Exception;

  /**
      This method returns an attribute belonging to the primary object
                                                                                                                   
                                                                                                                   
      @param sessionId : The Task Id for which this event is requested
      @param attributeName : The attribute which the caller desires to get
      @return : the attribute value back, if it doesn't exist will generate an exception
   */
    public String getPrimaryObjectAttribute(String sessionId, String attributeName ) throws  Exception;

  /**
      This method returns an attribute belonging to the secondary object
                                                                                                                   

      @param sessionId : The Task Id for which this event is requested
      @param attributeName : The attribute which the caller desires to get
      @return : the attribute value back, if it doesn't exist will generate an exception
   */
    public String getSecondaryObjectAttribute(String sessionId, String attributeName ) throws
     Exception;

    /**
      This method returns an attribute belonging to the subject of the task
                                                                                                                   


      @param sessionId : The Task Id for which this event is requested
      @param attributeName : The attribute which the caller desires to get
      @return : the attribute value back, if it doesn't exist will generate an exception
   */

    public String getTaskSubjectAttribute(String sessionId, String attributeName) throws  Exception;

    /**
    * @return The duration of the event
    */
    public String getDuration();

    /**
    * @return The user data of the event
    */	  

    public String getUserData();

    /**
    * @return The user comments of the event
    */

    public String getUserComments();
 
    /**
    * @return the Source Ip address of the session in which the event was generated
    */

    public String getSessionIpAddress();


   
}
