package com.talbevel.ims.aok.util;

import com.ca.iam.model.IAMException;
import com.ca.iam.model.IAMSession;
import com.talbevel.ims.aok.plugins.JCSConnectionInitializer;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Helper class to get a IAMSession object
 * IMP NOTE: <b>Please ensure you close JIAMSession after use using {@link #closeJIAMSession(IAMSession)} </b> 
 * 
 */
public class JCSJIAMSessionHelper {
	private static final Logger logger = Logger.getLogger("ims.aok.util.JCSJIAMSessionHelper");
	/**
	 * returns an IAMSession object from JCSConnectionInitializer
	 * @param ime
	 * @throws IAMException
	 * @throws SmApiException
	 */
	public static IAMSession getJIAMSession(ImsEnvironment ime) throws IAMException, SmApiException{
		JCSConnectionInitializer jciPlugin = getJCSConnectionInitializerPlugin(ime);
		// When no JCSConnectionInitializer plugin is registered, the caller gets null rather than
		// an exception.
		if(jciPlugin == null){
			logger.error("getJIAMSession:Could not fetch JCSConnectionInitializer.");
			return null;
		}
		return getJCSConnectionInitializerPlugin(ime).getJIAMSession();
	}//end getIAMsession
	
	/**
	 * Finds the JCSConnectionInitializer plugin, preferring the one bound to the given environment.
	 * @param ime
	 * @return the plugin, or null if none is registered
	 */
	private static JCSConnectionInitializer getJCSConnectionInitializerPlugin(ImsEnvironment ime){
		JCSConnectionInitializer jciPlugin = null;
		Object curObj = null;
		tempLoop:
		for (Iterator it = ime.getPluginManager().getPlugins("EnvironmentInitializer").iterator(); it.hasNext();)  {
			curObj = it.next();
			if (curObj instanceof JCSConnectionInitializer){
				jciPlugin = (JCSConnectionInitializer)curObj;
				if(jciPlugin.getIme().getUniqueName().equals(ime.getUniqueName()))
					break tempLoop;
			}
		}
		return jciPlugin;
	}//end getJCSConnectionInitializerPlugin
	/**
	 * Closes the <b> IAMSession </b>.
	 * Used loosely, a session is really transaction handle in which updates are
	 * performed. Therefore, it is up to the caller to ensure that the session is closed
	 * when work is complete. Make sure to issue a reset before to nullify uncommitted changes
	 * and close() the session once done.
	 * 
	 * @param jiamS instance of IAMSession
	 */
	public static void closeJIAMSession(IAMSession jiamS){
		
		// Null is accepted so finally blocks can call this even when the session was never
		// obtained.
		if (jiamS == null)
			return;
		// Reset before close so that uncommitted changes are discarded rather than kept.
		jiamS.reset();
		jiamS.close();
	}//end closeJIAMSession

}
