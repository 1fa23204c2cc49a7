package com.talbevel.imapi;

import java.util.Vector;

/**
   Informaion required to be used in the eventing framework
   for exposing the same to the universal user interface framework
*/

public interface ExposedTaskContextInformation extends IMContext
{
    /**
    * @return a vector of all event context information for which
    *  the task was validated and submitted
    */
    public Vector getExposedEventContexts();

    /**
    * @return the name of the ims environment in which task was created.
    */
    public String getOrgName();

    /**
    * @return the name of the task being performed.
    */
    public String getTaskName();

    /**
    * @return the name of the Trusted Admin who performed the task.
    */
    public String getAdminName();

  /** 
      This method returns an attribute belonging to the subject of the task
                                                                                                                   


      @param sessionId : The Task Id for which this event is requested
      @param attributeName : The attribute which the caller desires to get
      @return : the attribute value back, if it doesn't exist will generate an exception
   */
    public String getTaskSubjectAttribute(String sessionId, String attributeName ) throws  Exception;


  /**
      This method returns an attribute belonging to an admin user
                                                                                                                   
                                                                                                                   
      @param sessionId : The Task Id for which this event is requested
      @param attributeName : The attribute which the caller desires to get
      @return : the attribute value back, if it doesn't exist will generate an exception
   */
    public String getAdminAttribute(String sessionId, String attributeName ) throws   Exception;


}
