package com.talbevel.ims.task;

import com.talbevel.ims.exception.TabDataNotFoundException;
import com.talbevel.ims.exception.TabNotFoundException;

import java.util.Hashtable;

/**
 * TaskSessionData
 *
 * Limited access to the tab data of a task session.
 *
 */

public interface TaskSessionData {

 /**
  * setTabParamData
  *
  * sets the parameter data of a tab
  */

  public void setTabParamData( String tabName, String paramName, Object paramData ) throws TabNotFoundException, TabDataNotFoundException;



 /**
  * removeTabParamData
  *
  * removes the parameter data of a tab
  */

  public void removeTabParamData( String tabName, String paramName ) throws TabNotFoundException, TabDataNotFoundException;



 /**
  * setTabData
  *
  * sets the data of a tab
  */

  public void setTabData( String tabName, Hashtable tabData ) throws TabNotFoundException;



 /**
  * getTabParamData
  *
  * gets the parameter data of a tab based on the param name
  */

  public Object getTabParamData( String tabName, String paramName ) throws TabNotFoundException, TabDataNotFoundException;



 /**
  * getTabData
  *
  * gets the data of a tab
  */

  public Hashtable getTabData( String tabName ) throws TabNotFoundException;

}
