/*
 * Profile tab handler for connection objects that reads its display options from the tab's
 * configuration dictionary and can run a configured JavaScript as a connection test. dataValidate
 * runs the base validation and then, when testConnectionDuringSubmission is true, calls
 * testConnection, which delegates to callValidationJavaScript; a non-empty result aborts the
 * submission with that text. The script is evaluated with Rhino, and the first function found in
 * its scope is called with a task-context wrapper, the environment and a scriptable string. A
 * false result becomes an error message. The label getters localize configured values, or fall
 * back to default message keys.
 */
package com.talbevel.ims.tabhandlers;

import com.talbevel.imapi.impl.BLTHContextImpl;
import com.talbevel.ims.util.Localizer;
import com.talbevel.ims.util.StringUtil;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeValidationException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;

public class ConnectionManagedProfileTabHandler extends ObjectProfileTabHandler {

	private static final long serialVersionUID = 2169418297806197456L;
	/**
	 * Config key holding the script source; when it is absent or empty, no script runs and the
	 * test counts as passed.
	 */
	public final static String CONFIG_VALIDATION_JAVA_SCRIPT = "ValidationJavaScript";

    /**
     * Config keys read through getConfigString or getConfigBoolean; the boolean options default to
     * false when absent.
     */
    public static final String SHOW_PROPERTIES_SECTION          = "showPropertiesSection";
    public static final String PROPERTIES_LABEL                 = "propertiesLabel";
    public static final String PROPERTY_LABEL                   = "propertyLabel";
    public static final String VALUE_LABEL                      = "valueLabel";
    public static final String ADD_PROPERTY_LABEL               = "addPropertyLabel";
    public static final String  SHOW_PROPERTIES_UPLOAD           = "showPropertiesUpload";
    public static final String  UPLOAD_LABEL       		        = "uploadLabel";
    public static final String SHOW_TEST_CONNECTION_BUTTON   =  "showTestConnectionButton";
    public static final String TEST_CONNECTION_DURING_SUBMISSION = "testConnectionDuringSubmission";

    // Default values
    public static final String DEFAULT_PROPERTIES_LABEL_KEY     = "page.connectionMOProfile.propertiesLabel";
    /**
     * Default message keys, localized by getConfigString only when the matching config key is
     * absent.
     */
    public static final String DEFAULT_PROPERTY_LABEL_KEY       = "page.config.property";
    public static final String DEFAULT_VALUE_LABEL_KEY          = "page.config.value";
    public static final String DEFAULT_ADD_PROPERTY_LABEL_KEY   = "page.connectionMOProfile.addPropertyLabel";
	public static final String DEFAULT_UPLOAD_LABEL_KEY         = "page.connectionMOProfile.uploadLabel";

    public boolean alwaysGenerateEvent() {
        return true;
    }

    /**
	 * Validates the data and, if configured, tests the connection during submission.
     * @throws Exception 
	 */
	public void dataValidate() throws Exception {
		// Base validation runs first; if it throws, no connection test is run.
		super.dataValidate();

		// A non-empty message returned by testConnection stops the submission, as does an
		// exception thrown by the script path.
		if (testConnectionDuringSubmit()) {
		  String status = testConnection();
		  if (!UtilMethods.empty(status)) {
		    throw new Exception(status);
		  }
		}
	}
	
    /**
     * This routine is called to test the connection
     * 
     * @return an error message, or an empty string if the test succeeded
     * @throws Exception
     */
    public String testConnection() throws Exception {
		// Returns an empty string on success and an error text otherwise; script errors are thrown
		// rather than returned.
		return callValidationJavaScript();
    }
    
    protected String callValidationJavaScript() throws Exception {
    	
		// Stays empty when no script is configured or when the script's function returns a true
		// value.
		String statusStr = "";
		String validationJS = null;
		
        try 
        {
        	validationJS = getValidationJS();

        	if (!UtilMethods.empty(validationJS)) {

        		// get name of handler for exception handling
	            String name = getProfileHandler().getScreen().getFriendlyName();
	            boolean success;
	            Object result;
	            // Context.enter is paired with Context.exit in the finally block, which is guarded
	            // by the same emptiness test on the script.
	            Context cx = Context.enter();
	            Scriptable scope = new ImporterTopLevel(cx);
                // Evaluating the script defines its functions in the scope so that they can be
                // found through getIds below.
                cx.evaluateString(scope, validationJS, null, 0, null);
	            Object[] ids = scope.getIds();
	            Function ff = null;
	            for (int i = 0;i<ids.length;i++) {
	            	Object scriptable = scope.get((String)ids[i],scope);
	                if (scriptable instanceof Function) {
	                    ff = (Function)scriptable;
	                    // first method found will get called
	                    break;
	                }
	            }
	            if (ff==null) {
	                // The reported line number is 1, since the failure concerns the script as a
	                // whole.
	                throw new JavaScriptException("Validation javascript contains no functions", name, 1 );
	            }
                Scriptable[] jsArgs = new Scriptable[3];
	            jsArgs[0] = Context.toObject(new BLTHContextImpl(getTHContext().getTaskSession()), scope);
                jsArgs[1] = Context.toObject(getTHContext().getImsEnvironment(), scope);
                // The third argument is an empty string wrapped as a scriptable; the script can
                // set a "reference" property on it to supply its own error text.
                jsArgs[2] = Context.toObject(new String(), scope);
	            result = ff.call(cx, scope,  ff, jsArgs);
	            // The result is converted by JavaScript truthiness, so values such as 0, "" or
	            // undefined count as failure.
	            success = Context.toBoolean(result);
		        logger.debug("JScript returned " + result);
		        boolean hasData = jsArgs[2].has("reference", jsArgs[2]);
		        
				// On failure, the script's "reference" text is returned if it was set; otherwise a
				// generic localized connection-settings message is used.
				if (!success) {
					if (hasData) {
						statusStr = Context.toString(jsArgs[2].get("reference",jsArgs[2]));
						return statusStr;
					}
		            statusStr = Localizer.getInstance().getLocalizedString("connection.settings.error");
		        } 
            }
        }

        catch (JavaScriptException jse) {
		  logger.error("Java Script Exception " + jse.getValue() + " Message:" + jse.getMessage());
		  logger.debug("Java Script Exception", jse);
          throw jse;
        }
        catch (Exception ex) {
	        // AttributeValidationException is rethrown unchanged; JavaScript and Ecma errors are
	        // logged first, and every exception is rethrown.
	        if (ex instanceof AttributeValidationException) {
	            throw (AttributeValidationException)ex;
	        }
	        else if (ex instanceof JavaScriptException) {
                JavaScriptException jse = (JavaScriptException) ex;
	        	logger.error("Java Script Exception " + jse.getValue() + " Message:" + jse.getMessage());
                logger.debug("Java Script Exception", jse);
	        } else if (ex instanceof EcmaError) {
	            EcmaError ee = (EcmaError) ex;
	    		logger.error("Java Script Exception " + ee.getMessage() + " Message:" + ee.getMessage());
	    		logger.debug("Java Script Exception", ee);
	        }
	        throw ex;
	    }
	    finally {
	    	if (!UtilMethods.empty(validationJS))
	      	    Context.exit();
	    }
  
        return statusStr;
    }
    
    public String getValidationJS() {
        return getConfigString(CONFIG_VALIDATION_JAVA_SCRIPT, "");
    }



    public boolean showPropertiesSection() {
        return getConfigBoolean(SHOW_PROPERTIES_SECTION, false);
    }

    public String getPropertiesLabel() {
        return getConfigString(PROPERTIES_LABEL, DEFAULT_PROPERTIES_LABEL_KEY);
    }

    public String getPropertyLabel() {
        return getConfigString(PROPERTY_LABEL, DEFAULT_PROPERTY_LABEL_KEY);
    }

    public String getValueLabel() {
        return getConfigString(VALUE_LABEL, DEFAULT_VALUE_LABEL_KEY);
    }

    public String getAddPropertyLabel() {
        return getConfigString(ADD_PROPERTY_LABEL, DEFAULT_ADD_PROPERTY_LABEL_KEY);
    }

    public boolean showPropertiesUpload() {
        return getConfigBoolean(SHOW_PROPERTIES_UPLOAD, false);
    }

    public String getUploadLabel() {
        return getConfigString(UPLOAD_LABEL, DEFAULT_UPLOAD_LABEL_KEY);
    }

    public boolean testConnectionDuringSubmit(){
      return getConfigBoolean(TEST_CONNECTION_DURING_SUBMISSION, false);
    }
    
    /**
     * A configured value goes through conditional localization; when the key is absent, an empty
     * default is returned as is (as for the validation script), and any other default is treated
     * as a message key and localized.
     */
    protected String getConfigString(String configKey, String defaultValue) {
        PropertyDict dict = getTHContext().getConfig();
        if (dict.containsKey(configKey)) {
            String label = dict.getString(configKey);
            label = Localizer.getInstance().getConditionallyLocalizedString(label);
            return label;
        }
        if (StringUtil.isEmpty(defaultValue))
            return defaultValue;
        else {
          return Localizer.getInstance().getLocalizedString(defaultValue);
        }
    }

    /**
     * A configured value is parsed by parseBooleanDef with the default as its fallback; an absent
     * key returns the default.
     */
    protected boolean getConfigBoolean(String configKey, boolean defaultValue) {
        boolean configValue = defaultValue;
        PropertyDict dict = getTHContext().getConfig();

        if (dict.containsKey(configKey)) {
            String propVal = dict.getString(configKey);
            configValue = StringUtil.parseBooleanDef(propVal, defaultValue);
       }
       return configValue;
    }


}
