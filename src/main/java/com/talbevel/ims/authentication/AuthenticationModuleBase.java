package com.talbevel.ims.authentication;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.FwAuthenticationException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.llsdk6.imsimpl.utility.log.Log;
import com.talbevel.llsdk6.imsimpl.utility.log.LogFactory;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract authentication module.
 * <br>An authentication module does its work in two parts:
<ul>
<li>Given a request, decide which user it corresponds to.  If any of several
given fields are missing, throw an exception as a signal to user to manually designate
him/herself
<li>Given a request and the user that it corresponds to, decide whether he/she
is authenticated
</ul>
 *
 */
public abstract class AuthenticationModuleBase
{
	/**
	 * Request parameter names a login form is expected to post for the user name and password.
	 */
	public static final String PARAM_FORM_VAR_USERNAME   = "username";
	public static final String PARAM_FORM_VAR_PASSWORD   = "password";
	public static final String ATTR_FOR_TEWS			 = "for_tews";
	public static final String FWAUTH_EXCEPTION          = "IAMFW_LOGIN_EXCEPTION";

	/**
	 * Filled once by the static block below with three attribute names. The Vector is public and
	 * not final, so every caller shares and can change the same list.
	 */
	public static Vector MANDATORY_USER_ATTRIBS			 = null;
	public static		 Log _log						 = null;
	
	static
	{
    	_log = LogFactory.createLog("im.AuthenticationModule");

	    MANDATORY_USER_ATTRIBS = new Vector();
	    MANDATORY_USER_ATTRIBS.add("%ENABLED_STATE%");
	    MANDATORY_USER_ATTRIBS.add("%USER_ID%");
	    MANDATORY_USER_ATTRIBS.add("%PASSWORD_DATA%");
	}

    /**
     * Maps a request to a user. Per the class note, throwing here signals that required fields are
     * missing and the user must designate himself or herself.
     */
    public abstract User disambiguateUser(HttpServletRequest secureRequest
	                                     ,HttpServletResponse secureResponse
	                                     ,ImsEnvironment env
	                                     ) throws Exception;

    /**
     * Receives the user that disambiguateUser resolved. A failed check can surface either as false
     * or as FwAuthenticationException.
     */
    public abstract boolean authenticate(HttpServletRequest secureRequest
		                                ,HttpServletResponse secureResponse
		                                ,ImsEnvironment env
		                                ,User user
		                                ) throws FwAuthenticationException;
}
