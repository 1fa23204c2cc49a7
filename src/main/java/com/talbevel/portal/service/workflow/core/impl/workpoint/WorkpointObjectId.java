/*
 * Identifies a Workpoint object by its TableID, an optional iteration and a workflow object type;
 * it is the IWFObjectId that the wrappers return. equals and hashCode use all three fields. equals
 * also accepts a wrapper by comparing against its getId, which matches BaseWorkpointObject.equals.
 * toString builds a space-separated text form once and caches it.
 */
package com.talbevel.portal.service.workflow.core.impl.workpoint;

import com.talbevel.portal.service.workflow.IWorkflowConstants;
import com.talbevel.portal.service.workflow.core.IWFObjectId;
import com.workpoint.common.util.TableID;

import java.io.Serializable;

public class WorkpointObjectId implements IWFObjectId, Serializable
{
	private static final long serialVersionUID = 1784538456901493233L;
  /**
   * This value means no iteration was given, and constructors without an iteration argument keep
   * it.
   */
  protected 	static final int    ITERATION_DEFAULT   = -1;
  protected   TableID             m_workpointId       = null;
  /**
   * Caches the toString result. It is transient, so it is rebuilt after deserialization.
   */
  protected   transient String    m_string             = null;
  protected   int                 m_objectType        = IWorkflowConstants.WF_OBJECT_TYPE_INVALID;
  protected   short               m_iteration         = ITERATION_DEFAULT;


  public WorkpointObjectId(TableID workpointId, int type) {

    m_workpointId = workpointId;
    m_objectType=type;
  }


  public WorkpointObjectId(String workpointStringId, short iteration, int type) {

    m_workpointId = new TableID(workpointStringId);
    m_iteration = iteration;
    m_objectType =type;
  }

  public WorkpointObjectId(String workpointStringId, int type) {

    m_workpointId = new TableID(workpointStringId);
    m_objectType =type;
  }

  public WorkpointObjectId(TableID activityId, short iteration, int type) {

    m_workpointId = activityId;
    m_iteration = iteration;
    m_objectType =type;
  }
  
  @Override
  public int getType() {
    return m_objectType;
  }


  @Override
  public void setType(int type) {
     m_objectType =type;
    
  }

  @Override
  public int hashCode() 
  {
    final int prime = 31;
    int result = 1;
    // The hash uses the same three fields as equals, so equal ids hash alike.
    result = prime * result + m_iteration;
    result = prime * result + m_objectType;
    result = prime * result + ((m_workpointId == null) ? 0 : m_workpointId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
      // Null is not equal.
      if (obj == null) {
          return false;
      }

      boolean eq = false;

      try {
          if (obj instanceof BaseWorkpointObject) {
              // Unwrapping lets an id compare equal to the wrapper it came from.
              obj = ((BaseWorkpointObject)obj).getId();
          }
          // An argument that is not an id fails this cast, is caught, and gives false.
          WorkpointObjectId id = (WorkpointObjectId)obj;
          // The iteration counts, so the same TableID with iteration -1 and with iteration 0 are
          // different ids.
          if (id.m_workpointId.equals(m_workpointId) &&
              id.m_iteration == m_iteration &&
              id.m_objectType == m_objectType) {
              eq = true;
          }
      }
      catch (Exception e) { }

      return eq;
  }

  @Override
  public String toString() {
  
      if (m_string == null) {

          StringBuffer buf = new StringBuffer();
          
          // prepend iteration and type if we have values.
          if (m_objectType != IWorkflowConstants.WF_OBJECT_TYPE_INVALID) {
              if (m_iteration != ITERATION_DEFAULT) {
                  buf.append(String.valueOf(m_iteration));
                  buf.append(" ");
              }
              buf.append(String.valueOf(m_objectType));
              buf.append(" ");
          }
          
          // add workpoint id string.
          buf.append(m_workpointId.toString());

          // set member string.
          m_string = buf.toString();
      }
      
      // return value.
      return m_string;
  }


  @Override
  public Object getNativeID() {

      return m_workpointId;
  }

}
