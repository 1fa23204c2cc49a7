/*
 * Wraps a servlet request so that authentication fields can come from the query string of the
 * environment's configured login page when the request itself lacks them. The constructor parses
 * that URL once and stores each name=value pair as a request attribute, recording the names.
 * getParameter answers from real parameters first and falls back to those attributes for the
 * recorded names and for username, password and usermapattr.
 */
package com.talbevel.ims.tews6;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.provider.UserProvider;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

public class HttpRequestAuthenticationWrapper extends HttpServletRequestWrapper
{

    public static final String AD_FORM_VAR_USERATTR = "usermapattr";
    /**
     * getParameter may fall back to a request attribute for these names even if the constructor
     * did not set them.
     */
    private static List<String> authenticationAttrs_ = Arrays.asList("username", "password", AD_FORM_VAR_USERATTR);
    private static Logger logger_ = Logger.getLogger(HttpRequestAuthenticationWrapper.class.getCanonicalName());
    private List<String> _attributes = new LinkedList<String>();
    public HttpRequestAuthenticationWrapper(HttpServletRequest request,
                                            ImsEnvironment env)
    {
        super(request);

        String loginPage = null;

        // Get the user console page reference
        if (env != null)
        {
            try
            {
                // A null environment or a failed lookup leaves loginPage null, which skips all the
                // parsing below.
                loginPage = env.getEnvironmentSettingsProvider()
                               .getUserConsoleDefinition().getLoginPage();
            }
            catch (SmApiException e)
            {
                logger_.error("Error trying to get login page: " +
                              e.getMessage());
                loginPage = null;
            }
        }

        if (loginPage != null)
        {
            // The limit of 2 splits only at the first '?', so "login.jsp?username=a&foo=b" gives
            // parts[1] = "username=a&foo=b". A page without '?' gives one part, and nothing is
            // set.
            String[] parts = loginPage.split("\\?", 2);
            if (parts != null && parts.length == 2)
            {

                String[] attrs = parts[1].split("&");
                if (attrs != null && attrs.length == 1)
                {
                    // Fall back to ';' separated parameters
                    attrs = parts[1].split(";");
                }

                if (attrs != null && attrs.length > 0)
                {
                    for (int i = 0; i < attrs.length; i++)
                    {
                        // Only pairs that split into exactly two pieces are used: "foo=b" yields
                        // foo and b, while "foo=" and "a=b=c" are skipped.
                        String[] attrparts = attrs[i].split("=");
                        if (attrparts != null && attrparts.length == 2)
                        {
                            // The name match ignores case, but this branch always stores the value
                            // under the constant name.
                            if (attrparts[0].equalsIgnoreCase(AD_FORM_VAR_USERATTR))
                            {

                                /*
                                 * The user mapping attribute is only set when the
                                 * user provider defines the named attribute.
                                 */
                                try
                                {
                                    UserProvider up =
                                        env.getImsDirectory().getUserProvider();
                                    if (up != null &&
                                        up.getManagedObjectDefinition()
                                          .findAttributeDefinition(attrparts[1]) !=
                                        null)
                                    {
                                        request.setAttribute(AD_FORM_VAR_USERATTR,
                                                             attrparts[1]);
                                    }
                                }
                                catch (SmApiException e)
                                {
                                    logger_.error("Failed to get user attribute " +
                                                  attrparts[1], e);
                                }
                            }
                            else
                            {
                                request.setAttribute(attrparts[0],
                                                     attrparts[1]);
                                // Only names stored in this branch join the fallback list.
                                // usermapattr is already covered by authenticationAttrs_.
                                _attributes.add(attrparts[0]);
                            }
                        }
                    }
                }
            }
        }
    }

  public String getParameter(String name) {
      String paramValue = super.getParameter(name);
      // A real request parameter always wins. The attribute is read only when the parameter is
      // absent and the name is a fixed authentication name or one the constructor set.
      if (paramValue == null && (authenticationAttrs_.contains(name) || _attributes.contains(name))) {
          paramValue = (String) getAttribute(name);
      }
      return paramValue;
  }
}
