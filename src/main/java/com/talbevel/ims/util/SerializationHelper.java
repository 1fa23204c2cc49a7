package com.talbevel.ims.util;

import com.talbevel.llsdk6.imsapi.abstractinterface.ConnectableObject;
import com.talbevel.sdk.apiutil.SmApiSession;

/**
 *
 * Helper class to connect objects to a shared api session
 * 
 *
 */


public class SerializationHelper {

    private SmApiSession apiSession = null;

	private SerializationHelper() {

	}

    static SerializationHelper m_Self = null;

    public synchronized static SerializationHelper getInstance() {
		if(null == m_Self)
		   m_Self = new SerializationHelper();

        return m_Self;
	}

    
    /**
     * 
     * @param session Set a SmApiSession before making a call to connectObject
     */
    public void setApiSession (SmApiSession session) {
        apiSession = session;
    }

     /**
      * Uses the session held by the single shared instance, so one session serves every caller.
      * Throws until setApiSession has been given a non-null session.
      */
     public static void connectObject(ConnectableObject objectToConnect) throws Exception{
        if (getInstance().apiSession == null)  {
            throw new Exception("No valid api session is available");
        }
     	objectToConnect.connectToSession(getInstance().apiSession);
    }

   
}
