/*
 * Runs business logic task handlers for one task session at one execution stage. First come the
 * handler definitions attached to the task itself, then the adapters registered for the session's
 * environment. The task definitions are either JavaScript, run through Rhino, or Java adapters
 * created on first use and kept in the context's task handler map. Every handler in a call shares
 * one BLTHContext, which gathers the error messages. When a JavaScript definition has no inline
 * script, the script is read from the validationscripts folder before it runs.
 */
package com.talbevel.ims.businessprocess;

import com.talbevel.imapi.BLTHAdapter;
import com.talbevel.imapi.BLTHContext;
import com.talbevel.imapi.impl.BLTHContextImpl;
import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.tabhandlers.ErrorLevel;
import com.talbevel.ims.tabhandlers.ProcessStep;
import com.talbevel.ims.task.TaskSession;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.exception.BadExpressionException;
import com.talbevel.llsdk6.imsapi.exception.InvalidConfigurationSettingException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.metadata.IAttributeValidator;
import com.talbevel.llsdk6.imsapi.metadata.TaskHandlerDefinition;
import com.talbevel.llsdk6.imsapi.type.AttributeValidationRuleType;
import com.talbevel.llsdk6.imsimpl.utility.UtilityMethods;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Task handler that runs the business logic task handlers (BLTHs) defined in a task
 * and those registered for the environment.
 */
public class BLTHTaskHandler extends TaskHandler 
{
    // BLTH execution stages
    public final static int BLTH_STAGE_START                    = 0x0001;
    /**
     * Each stage code is a single distinct bit, but every dispatch here compares for equality in a
     * switch. A combined value such as 0x0005 therefore falls to the default branch: it is only
     * logged and no handler method runs.
     */
    public final static int BLTH_STAGE_SET_SUBJECT              = 0x0002;
    public final static int BLTH_STAGE_VALIDATE                 = 0x0004;
    public final static int BLTH_STAGE_SUBMIT                   = 0x0008;
    public final static int BLTH_STAGE_VALIDATE_BEFORE_SUBMIT   = 0x0010;
    /**
     * Global function names that a script must define to take part in a stage; preIM80JavaScript
     * also probes all five to tell newer scripts from legacy ones.
     */
    public final static String BLTH_JS_FUNCTION_START                    = "handleStart";
    public final static String BLTH_JS_FUNCTION_SET_SUBJECT              = "handleSetSubject";
    public final static String BLTH_JS_FUNCTION_VALIDATION               = "handleValidation";
    public final static String BLTH_JS_FUNCTION_SUBMISSION               = "handleSubmission";
    public final static String BLTH_JS_FUNCTION_VALIDATE_BEFORE_SUBMISSION = "handleValidationBeforeSubmission";
    protected final static String BLTH_TASK_HANDLER = "BLTHTaskHandler";
    private static final String PATH_SEPARATOR = "/";
    private static final String VALIDATION_JAVA_SCRIPT = "validationscripts";
    /**
     * Set in the constructor. It supplies the environment's adapters and creates the instances for
     * Java task handler definitions.
     */
    protected BLTHService blthService;

    private static Logger _log = Logger.getLogger("ims.tmt.submit.validation.blth");     // Log message.

    /**
     * Calls BLTH Task Handler's default constructor to create the BLTH Task Handler's instance.
     */
    public BLTHTaskHandler() throws Exception {
        blthService = InternalServiceAccessor.getBLTHService();
    }

	/**
	 * 
	 * @param   ts the task session.
	 * @return  int return code.
	 * @throws Exception any error raised while running the handlers.
	 */
    public int handleTask(TaskSession ts) throws Exception
    {
        // The single-argument form always runs the validation stage.
        return handleTask(ts, BLTH_STAGE_VALIDATE);
    }
	/**
	 * 
	 * @param   ts the task session.
     * @param   executionStage is the code of validation point
	 * @return  int return code.
	 * @throws Exception any error raised while running the handlers.
	 */
	public int handleTask(TaskSession ts, int executionStage) throws Exception
	{
        // A new context is built on every call, so the messages and the task handler map it holds
        // belong to this call's context.
        BLTHContext context = new BLTHContextImpl(ts);

        // Get handlers defined directly in this task.
        AdminTask admTask = ts.getTask();
        Vector taskBlths = admTask.getTaskHandlerDefinitions();
        int i = 0;
        int returnCode = 0;
   
        // The task's own definitions always run, in vector order. doTaskValidation returns 0 or
        // throws, so returnCode ends this loop as 0. An exception from a task definition is not
        // caught here and leaves handleTask before any environment adapter runs.
        while(i < taskBlths.size())
        {
            returnCode = doTaskValidation(context, (TaskHandlerDefinition)taskBlths.elementAt(i++), executionStage);
        }
        // Get blths vector
        String key = ts.getIMSEnvironment();
        Vector blths = blthService.getBLTHByEnvironment(key);
        _log.debug("Processing BLTHS - " + blths.size());
        i = 0;
        // The returnCode test never stops this loop early, because nothing in the loop body
        // changes it. Every environment adapter runs unless an exception escapes.
        while(i < blths.size() && returnCode == 0)
        {
            BLTHAdapter adapter = (BLTHAdapter) blths.elementAt(i++);
            // Errors are caught per adapter, so one failing adapter is recorded as a message and
            // the remaining adapters still run. An IMSException is passed as an object, while any
            // other exception passes only its message text. The process step is BLTHVALIDATE
            // whatever the stage.
            try{
                switch(executionStage)
                {
                case BLTH_STAGE_START:
                    _log.debug("Calling handleStart");
                    adapter.handleStart(context);
                    break;
                case BLTH_STAGE_SET_SUBJECT:
                    _log.debug("Calling handleSetSubject");
                    adapter.handleSetSubject(context);
                    break;
                case BLTH_STAGE_VALIDATE:
                    _log.debug("Calling handleValidation");
                    adapter.handleValidation(context);
                    break;
                case BLTH_STAGE_SUBMIT:
                    _log.debug("Calling handleSubmission");
                    adapter.handleSubmission(context);
                    break;
                case BLTH_STAGE_VALIDATE_BEFORE_SUBMIT:
                    _log.debug("Calling handleValidationBeforeSubmission");
                    adapter.handleValidationBeforeSubmission(context);
                    break;
                default:
                    _log.error("Unknown BLTH execution stage " + executionStage);
                }
                
            }catch(IMSException ex){
                _log.error("IMSException in BLTH handleTask:" + ex.getMessage());
                // Convert the IMSException to blth format.
                context.addMessageObject(ex, adapter.getClass().getName(), ProcessStep.BLTHVALIDATE, ErrorLevel.ERROR);
            }catch(Exception e){
                _log.error("Exception in BLTH handleTask: ", e);
                context.addMessageObject(e.getMessage(), adapter.getClass().getName(), ProcessStep.BLTHVALIDATE, ErrorLevel.ERROR);
            }

            // This is also logged after a caught exception, so it does not show that the adapter
            // succeeded.
            _log.debug("BLTH returned OK");
        }

        return returnCode;
	}

    /**
     * Runs one task handler definition at the given stage. A JavaScript failure that the script
     * reports by returning false is stored as a message on the context and does not throw.
     * Configuration problems, exceptions thrown by Java handlers and unsupported script types all
     * throw to the caller.
     */
    private int doTaskValidation(BLTHContext blthContext, TaskHandlerDefinition handlerDef, int executionStage) throws Exception
    {
        _log.debug("Executing Task BLTH " + handlerDef.getFriendlyName());
        if (handlerDef.getScriptType() == AttributeValidationRuleType.JAVASCRIPT)
        {
            String script = handlerDef.getScript();
            // An inline script takes precedence over a file; only when it is null or empty is the
            // class name used as a file name.
            if (script == null || script.length() == 0)
            {
                // Load the script from the validation scripts folder
                String fileName = handlerDef.getClassname();
                if (fileName != null)
                {
                    _log.debug("Java Script file " + fileName);
                    try
                    {
                        // The lookup path is "validationscripts/<classname>", resolved by
                        // UtilityMethods.getFile.
                        String fileN = VALIDATION_JAVA_SCRIPT + PATH_SEPARATOR + fileName;
                        URL fileUrl = UtilityMethods.getFile(fileN);
                        if (fileUrl == null)
                        {
                            throw new InvalidConfigurationSettingException(" file not found " + fileName); 
                        }
                        // '+' is escaped to %2B before URL decoding so that URLDecoder does not
                        // turn a literal plus into a space. For example "a+b%20c.js" decodes to
                        // "a+b c.js", not "a b c.js".
                        File ff = new File(URLDecoder.decode(fileUrl.getFile().replace("+", "%2B"), "UTF-8"));
                        try (FileInputStream fis = new FileInputStream(ff))
                        {
                            // The buffer is sized from the file length. The bytes become a String
                            // in the platform default charset.
                            byte _bytes[] = new byte[(int)ff.length()];
                            fis.read(_bytes);                        
                            script = new String(_bytes);
                        }
                    }
                    catch (Exception ex)
                    {
                        // A not-found error is rethrown unchanged; any other failure while reading
                        // is wrapped with its message.
                        if (ex instanceof InvalidConfigurationSettingException)
                          throw (InvalidConfigurationSettingException) ex;
                        throw new InvalidConfigurationSettingException(" failed to get source file " + ex.getMessage());
                    }
                }                    
            }
            IAttributeValidator.StringRef error = new IAttributeValidator.StringRef();
            // A false result turns the script's error text (out.reference) into an IMSException
            // user message, which is recorded under the definition's friendly name.
            if (! executeJScriptValidate(script, blthContext, error, executionStage))
            {
                _log.debug("Error returned by the java script BLTH " + error.reference);
                IMSException imsx = new IMSException();
                imsx.addUserMessage(error.reference);
                blthContext.addMessageObject(imsx, handlerDef.getFriendlyName(), ProcessStep.BLTHVALIDATE, ErrorLevel.ERROR);
            }
        }
        else if (handlerDef.getScriptType() == AttributeValidationRuleType.JAVA)
        {
            _log.debug("Executing task BLTH (java impl) " + handlerDef.getClassname());
            // Java handlers are cached in the context's map by unique name. Within one context,
            // the same instance therefore serves every stage run for that definition and keeps its
            // state.
            BLTHAdapter blth = (BLTHAdapter)((BLTHContextImpl)blthContext).getTaskBlthMap().get(handlerDef.getUniqueName());
            if (blth == null)
            {
                // Create BLTH instance
                blth = (BLTHAdapter)(blthService.createTaskBlthInstance(blthContext.getEnvironmentUniqueName(), handlerDef.getClassname(),  handlerDef.getUserProperties()));
                ((BLTHContextImpl)blthContext).getTaskBlthMap().put(handlerDef.getUniqueName(), blth);
            }
            // Unlike the environment adapter loop, nothing is caught here, so a handler exception
            // propagates through handleTask.
            switch(executionStage)
            {
            case BLTH_STAGE_START:
                _log.debug("Calling handleStart");
                blth.handleStart(blthContext);
                break;
            case BLTH_STAGE_SET_SUBJECT:
                _log.debug("Calling handleSetSubject");
                blth.handleSetSubject(blthContext);
                break;
            case BLTH_STAGE_VALIDATE:
                _log.debug("Calling handleValidation");
                blth.handleValidation(blthContext);
                break;
            case BLTH_STAGE_SUBMIT:
                _log.debug("Calling handleSubmission");
                blth.handleSubmission(blthContext);
                break;
            case BLTH_STAGE_VALIDATE_BEFORE_SUBMIT:
                _log.debug("Calling handleBeforeSubmission");
                blth.handleValidationBeforeSubmission(blthContext);
                break;
            default:
                _log.error("Unknown BLTH execution stage " + executionStage);
            }
            
        }
        else 
        {
            // Unsupported type
            throw new Exception("Unsupported type of task handler " + handlerDef.getScriptType() + " in handler " + handlerDef.getFriendlyName());
        }
        _log.debug("Done Executing Task BLTH " + handlerDef.getFriendlyName());
        return 0;
    }

    /**
     * Evaluates the whole script, which defines its functions in a fresh scope, then picks the
     * function for the stage and calls it with (context, out). The function's return value goes
     * through Context.toBoolean. If no function matches, nothing is called and the result stays
     * true, so a script with no handler for a stage passes that stage.
     */
    public static boolean executeJScriptValidate(String jScript, BLTHContext in, IAttributeValidator.StringRef out, int executionStage) throws SmApiException
    {
        boolean result = true;
        Context cx = null;
        try
        {
            _log.debug("BLTH: Executing javascript validate");
            // Context.enter is paired with the Context.exit in finally, so the Rhino context is
            // released even when evaluation throws.
            cx = Context.enter();
            Scriptable scope = UtilMethods.prepareJSScopeForBLTH(cx);
            cx.evaluateString(scope, jScript, null, 0, null);
            // Both Java objects are wrapped for the scope. This lets the script call methods on
            // the context and assign out.reference, which is read back after the call.
            Scriptable[] jsObjects = new Scriptable[2];
            jsObjects[0] = org.mozilla.javascript.Context.toObject(in, scope);
            jsObjects[1] = org.mozilla.javascript.Context.toObject(out, scope);
            org.mozilla.javascript.Function ff = null;
            Object o = null;
            switch(executionStage)
            {
            case BLTH_STAGE_START:
                o = scope.get(BLTH_JS_FUNCTION_START, scope);
                if (o instanceof org.mozilla.javascript.Function){
                    _log.debug("Calling handleStart");
                    ff = (org.mozilla.javascript.Function)o;
                }
                break;
            case BLTH_STAGE_SET_SUBJECT:
                o = scope.get(BLTH_JS_FUNCTION_SET_SUBJECT, scope);
                if (o instanceof org.mozilla.javascript.Function){
                    _log.debug("Calling handleSetSubject");
                    ff = (org.mozilla.javascript.Function)o;
                }
                break;
            case BLTH_STAGE_VALIDATE:
                // For old IM versions return the value of the first declared function
                if (preIM80JavaScript(scope)) {
                    Object[] ids = scope.getIds();
                    for (int i=0; i<ids.length; i++)
                    {
                        o = scope.get((String)ids[i], scope);
                        if (o instanceof org.mozilla.javascript.Function)
                        {
                            ff = (org.mozilla.javascript.Function)o;
                            break;
                        }                    
                    }
                    // This break leaves the switch, skipping the handleValidation lookup below.
                    break;                    
                }
                o = scope.get(BLTH_JS_FUNCTION_VALIDATION, scope);
                if (o instanceof org.mozilla.javascript.Function){
                    _log.debug("Calling handleValidation");
                    ff = (org.mozilla.javascript.Function)o;
                }
                break;
            case BLTH_STAGE_SUBMIT:
                o = scope.get(BLTH_JS_FUNCTION_SUBMISSION, scope);
                if (o instanceof org.mozilla.javascript.Function){
                    _log.debug("Calling handleSubmission");
                    ff = (org.mozilla.javascript.Function)o;
                }
                break;
            case BLTH_STAGE_VALIDATE_BEFORE_SUBMIT:
                o = scope.get(BLTH_JS_FUNCTION_VALIDATE_BEFORE_SUBMISSION, scope);
                if (o instanceof org.mozilla.javascript.Function){
                    _log.debug("Calling handleValidationBeforeSubmission");
                    ff = (org.mozilla.javascript.Function)o;
                }
                break;
            default:
                _log.error("Unknown BLTH execution stage " + executionStage);
            }
           
            // Call the selected function with the context and the output reference
            if (ff != null)
            {
                // The function is passed as its own this object. The result is evaluated in the
                // same scope the script was loaded into.
                Object res = ff.call(cx, scope, ff, jsObjects);
                _log.debug("JScript returned " + res);
                result = Context.toBoolean(res);
                // out.reference is overwritten after every call, whether the function returned
                // true or false.
                out.reference = Context.toString(jsObjects[1].get("reference", jsObjects[1]));
            }
        }
        catch (org.mozilla.javascript.JavaScriptException jse){
            _log.error("Java Script Exception " + jse.getValue() + " Message:" + jse.getMessage(), jse);
            throw new BadExpressionException("Failed to execute JavaScript: " + jse.getMessage());
        }
        finally
        {
            Context.exit();
        }
        // True unless a selected function returned a false-like value.
        return result;
    }
    /**
     * Checks if there are no 8.0 style functions in the script.
     * @param scope is the initiated JS script
     * @return true if there are no functions intented for a blth 
     */
    private static boolean preIM80JavaScript(Scriptable scope) {
        // Every stage name is probed here.
        Object f1 = scope.get(BLTH_JS_FUNCTION_START, scope);
        Object f2 = scope.get(BLTH_JS_FUNCTION_SET_SUBJECT, scope);
        Object f3 = scope.get(BLTH_JS_FUNCTION_VALIDATION, scope);
        Object f4 = scope.get(BLTH_JS_FUNCTION_SUBMISSION, scope);
        Object f5 = scope.get(BLTH_JS_FUNCTION_VALIDATE_BEFORE_SUBMISSION, scope);
        // A single defined stage function is enough to mark the script as newer style. For
        // example, a script defining only handleStart is not legacy. At the validation stage it
        // finds no handleValidation, calls nothing, and passes.
        if ((f1 instanceof org.mozilla.javascript.Function) ||
            (f2 instanceof org.mozilla.javascript.Function) ||
            (f3 instanceof org.mozilla.javascript.Function) ||
            (f4 instanceof org.mozilla.javascript.Function) ||
            (f5 instanceof org.mozilla.javascript.Function)) return false;
        return true;
    }
}

/* end BLTHTaskHandler.java. ================================================ */
