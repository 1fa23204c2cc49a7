package com.talbevel.webapp.authentication;

import com.talbevel.ims.authentication.AuthenticationModuleBase;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.exception.FwAuthenticationException;
import com.talbevel.llsdk6.imsapi.exception.FwDisabledException;
import com.talbevel.llsdk6.imsapi.managedobject.User;
import com.talbevel.sdk.apiutil.SmApiException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The default authentication module: the user is the one whose user id is the posted user name,
 * and is authenticated by the password kept in the user directory.
 */
public class DefaultAuthenticationModule extends AuthenticationModuleBase
{
    /**
     * Finds the user whose user id is the "username" parameter. A missing user name is thrown as
     * FwAuthenticationException, an unknown one as NoSuchObjectException.
     */
    public User disambiguateUser(HttpServletRequest secureRequest, HttpServletResponse secureResponse, ImsEnvironment env)
        throws Exception
    {
        String userId = secureRequest.getParameter(PARAM_FORM_VAR_USERNAME);
        if (userId == null || userId.trim().length() == 0)
            throw new FwAuthenticationException("No user name was given");
        return env.getImsDirectory().getUserProvider().disambiguateUser(userId.trim(), MANDATORY_USER_ATTRIBS.elements(), true);
    }

    /**
     * Checks the "password" parameter against the user's password. A disabled user is thrown as
     * FwDisabledException and a wrong password as FwAuthenticationException, since the TEWS servlet
     * acts on the exception only.
     */
    public boolean authenticate(HttpServletRequest secureRequest, HttpServletResponse secureResponse, ImsEnvironment env, User user)
        throws FwAuthenticationException
    {
        try
        {
            if (!user.isEnabled())
                throw new FwDisabledException("The user " + user.getFriendlyName() + " is disabled");
            if (!user.authenticate(secureRequest.getParameter(PARAM_FORM_VAR_PASSWORD)))
                throw new FwAuthenticationException("Wrong password for user " + user.getFriendlyName());
            return true;
        }
        catch (FwAuthenticationException e)
        {
            throw e;
        }
        catch (SmApiException e)
        {
            throw new FwAuthenticationException(e.getMessage());
        }
    }
}
