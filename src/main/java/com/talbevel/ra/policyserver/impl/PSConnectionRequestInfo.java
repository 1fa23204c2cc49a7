/*
 * Holds the user and password from a connection request, built by
 * PSConnectionFactory.getConnection(ConnectionSpec). It compares by value so that equal requests
 * match.
 */
package com.talbevel.ra.policyserver.impl;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * PSConnectionRequestInfo stores the ConnectionRequest information (user and password) of a PSConnection request
 */

public class PSConnectionRequestInfo implements ConnectionRequestInfo 
{ 
	  
	protected String m_user = null;        // (or other credentials, e.g. an application certifier)
	protected String m_password = null;

      public PSConnectionRequestInfo()
      {
          
      }
      
	  public PSConnectionRequestInfo(String user, String password)
	  { 
		m_user =  user;
		m_password = password;		
	  }	
	  
	  public String getUser()  
	  {
	      return m_user;
	  }
	  
	  public String getPassword() 
	  {
        return m_password;
      }
	  
	  
	  public boolean equals(Object obj) 
	  {
		 if (obj == null) 
		 {
				  return false;
		 }
		
		 else if (obj instanceof PSConnectionRequestInfo) 
		 { 
			 PSConnectionRequestInfo other = 
				  (PSConnectionRequestInfo) obj;
			  // Both fields must match; isEqual treats two nulls as equal.
			  return isEqual(m_user, other.m_user) && 
					 isEqual(m_password, other.m_password);
		 }
		
		 else{
			  return false;
		 }
	  }
	  
	public int hashCode()
	{
		// A null field is concatenated as "null", which stays consistent with equals. Different
		// pairs can share a hash: ("a","bc") and ("ab","c") both give "abc", and equals still
		// tells them apart.
		String result = "" + this.m_user + this.m_password;
		return result.hashCode();
	}
	  
	  private boolean isEqual(Object o1, Object o2) 
	  {
			if (o1 == null) {
			 return o2 == null;
		}else{
			 return o1.equals(o2);
		}
	 } 
  
}
