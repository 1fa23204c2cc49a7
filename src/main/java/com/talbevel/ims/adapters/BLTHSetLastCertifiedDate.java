package com.talbevel.ims.adapters;

import com.talbevel.idmutils.UnicenterDate;
import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Sets the configured user attribute to the current date when the task runs.
 */

public class BLTHSetLastCertifiedDate extends BLTHAdapter
{
	private static final String ATTRIBUTE_PROP = "Attribute";

	/**
	 * Stays null when the "Attribute" property is absent, and then handleTask changes nothing.
	 */
	private String attributeName = null;


	//pull any extra params into the class for later use
	//the most common will be the attribute name to reset
	public void init(Hashtable htProp) throws Exception
	{
		super.init(htProp);
		// The property value is cast to String, so a non-string value fails init.
		this.attributeName = (String)htProp.get(ATTRIBUTE_PROP);
	}

	public int handleTask(BLTHContext ctx) throws Exception
	{
		if (attributeName != null)
		{
			// SmApiException is logged at error level and rethrown.
			// Other exceptions propagate.
			Logger log = Logger.getLogger("ims.BLTHSetLastCertifiedDate");
			try
			{
				//get the user uniquename and the user provider from the blthcontext
				String unique = ctx.getUser().getUniqueName();
				UserProvider up = ctx.getUserProvider();

				//create a vector to hold the attribute we want
				Vector attrList = new Vector();
				// Only the attribute being overwritten is fetched with the user.
				attrList.add(this.attributeName);

				//get the user
				User userObj = up.findUser(unique, attrList.elements());

				//set the attribute
				userObj.setAttribute(this.attributeName,
									 new UnicenterDate(System.currentTimeMillis()).toString());

				log.debug("Resetting " + this.attributeName);

				//commit the object
				userObj.modifyObject();
			}
			catch(SmApiException smae)
			{
				//there was a problem, log the message
				log.error("Exception resetting " + this.attributeName, smae);
				throw smae;
			}
		}

		//return the normal action
		return 0;
	}
}
