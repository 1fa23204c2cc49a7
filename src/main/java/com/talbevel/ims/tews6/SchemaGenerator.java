/*
 * Builds a WSDL document that describes the SOAP operations of an IMS environment's admin tasks.
 * The public GenerateSchema methods fetch and filter the environment's admin tasks, then emit the
 * types, messages, port types, bindings and service sections in that fixed order through a
 * WSDLWriter. Only the types pass writes XSD elements, and it records each generated element name
 * in m_definedElements. Each later pass checks that set and leaves out operations whose elements
 * were not produced, so the types pass must run first. A WS-I flag read at construction changes
 * how task context elements and SOAP headers are written, and a non-empty public alias adds a
 * second port type, binding and port for public tasks.
 */
package com.talbevel.ims.tews6;

import com.talbevel.idmutils.xmlwriter.WSDLWriter;
import com.talbevel.idmutils.xmlwriter.XSDWriter;
import com.talbevel.imapi.ScreenHandlerMetaDataContext;
import com.talbevel.imapi.impl.ScreenHandlerMetaDataContextImpl;
import com.talbevel.imapi.impl.TabHandlerMetaDataContextImpl;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.ims.tabhandlers.SearchHandler;
import com.talbevel.ims.tabhandlers.TabHandler;
import com.talbevel.ims.tabhandlers.TabHandlerHelper;
import com.talbevel.ims.util.Localizer;
import com.talbevel.llsdk6.imsapi.ImsApi;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.PropertyDict;
import com.talbevel.llsdk6.imsapi.exception.AttributeNotPresentException;
import com.talbevel.llsdk6.imsapi.managedobject.AdminTask;
import com.talbevel.llsdk6.imsapi.managedobject.Task;
import com.talbevel.llsdk6.imsapi.metadata.Screen;
import com.talbevel.llsdk6.imsapi.metadata.Tab;
import com.talbevel.llsdk6.imsapi.provider.AdminTaskProvider;
import com.talbevel.llsdk6.imsapi.provider.ScreenProvider;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.ra.policyserver.IPolicyServerConnection;
import com.talbevel.sdk.apiutil.SmApiException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SchemaGenerator {
    private final static String file_sep = "/";
    /**
     * Platform line separator that log appends to each console message.
     */
    private final static String NL       = System.getProperty("line.separator");

    /**
     * Classpath prefix under which getStandardXsd looks up the bundled schema templates; it is
     * resolved through the thread's context class loader, not through a file system path.
     */
    private final static String XSD_PATH        = "com/talbevel/ims/tews6/SchemaTemplates/";
    // Used for split search screens.
    private static final String TAB_SEPARATOR = "-Tab-";
    /**
     * Joins a tab tag to an object name in multi-search labels: task ModifyUser, tab Roles and
     * object Group give ModifyUser-Tab-Roles-Object-Group, and the Search suffix is added
     * afterwards.
     */
    private static final String OBJECT_SEPARATOR = "-Object-";

    private String m_dir;
    private String m_endPoint;
    private String m_schemaRoot;
    private ImsEnvironment m_env;
    /**
     * Names of the XSD elements written so far in this run: tab elements, Search, SearchResult,
     * Query, QueryResult, exec and task status elements. Message, port type and binding generation
     * check it to skip operations whose elements were never generated, so generateWSDLTypes must
     * fill it first. Nothing shown clears it, so a second GenerateSchema call on the same instance
     * starts with the names from the first.
     */
    private HashSet m_definedElements = new HashSet(17);
    private ImsApi m_ImsApi = null;
    private Writer m_consoleWriter;
    /**
     * Controls which admin tasks survive getWebServiceTasks. It defaults to tasks flagged as web
     * service tasks unless the six-argument constructor supplies another mode.
     */
    private GenerationTasksMode generationMode = GenerationTasksMode.WEBSERVICES_ONLY;
    /**
     * Read once in init from the environment's web service definition. When true, each operation
     * gets its own TaskContext-derived element and a SOAP header, and spaces in the definitions
     * name are replaced.
     */
    private boolean m_bGenerateWSDLInWSIFormat;

    private Logger m_logger = Logger.getLogger("ims.tews6.SchemaGenerator");


    /**
     * ALL keeps every admin task, PUBLIC keeps only public tasks, and WEBSERVICES_ONLY keeps only
     * tasks marked as web service tasks.
     */
    enum GenerationTasksMode {
        ALL, PUBLIC, WEBSERVICES_ONLY
    }

    /**
     * Prefix of the target namespaces passed to the search and tab schema generators; the primary
     * search of task ModifyUser uses this base followed by ModifyUserSearch.
     */
    private static final String xsdNamespaceBase = "http://tews6/xsd/";
    /**
     * Message name suffixes: task ModifyUser yields ModifyUserRequestMessage,
     * ModifyUserResponseMessage and ModifyUserFaultMessage, and part names end in Part.
     */
    private static final String reqMsgSuffix = "RequestMessage";
    private static final String respMsgSuffix = "ResponseMessage";
    private static final String faultMsgSuffix = "FaultMessage";
    private static final String partSuffix = "Part";



    //names of elements
    private static final String taskContext = "TaskContext";
    /**
     * Suffix for the context elements of public tasks; writeContextTag uses it instead of
     * TaskContext when the task is public.
     */
    private static final String publicTaskContext = "PublicTaskContext";
    private static final String statusElt = "ImsStatus";
    private static final String exceptionElt = "ImsException";

    private static final String typesXsd = "Types.xsd";
    private static final String statusXsd = "ImsStatus.xsd";
    private static final String searchXsd = "Search.xsd";
    private static final String taskStatusSearchXsd = "TaskStatusSearch.xsd";
    private static final String taskStatusQueryResultXsd = "TaskStatusQueryResult.xsd";


    //names of bindings
    private static final String privateBinding = "Tews6SoapBinding";
    private static final String publicBinding = "Tews6PublicSoapBinding";

    // portType ports
    private static final String privatePortType = "Tews6PortType";
    private static final String publicPortType = "Tews6PublicPortType";

    //ports
    private static final String privateServicePort = "Tews6Port";
    private static final String publicServicePort  = "Tews6PublicPort";

    /**
     * Placed before TaskContext in the WS-I element and header part names of public tasks, so task
     * ModifyUser yields ModifyUserPublicTaskContext.
     */
    private static final String publicTask = "Public";

    // task context type schemas, one for WS-I format and one for the default format
    private static final String wsitaskcontexttypeXsd = "TaskContextTypeForWSI.xsd";
    /**
     * Exactly one of these two templates is included in the types section, chosen by the WS-I
     * flag.
     */
    private static final String taskcontexttypeXsd = "TaskContextType.xsd";

    /**
     * Writes a message plus the platform line separator to the console writer and flushes at once
     * so progress appears during generation. It does nothing when there is no console stream, and
     * write errors are only logged at debug level.
     */
    private void log(String msg) {
        try {
            if (m_consoleWriter !=null) {
                m_consoleWriter.write(msg+NL);
                m_consoleWriter.flush();
            }
        } catch (IOException e) {
            m_logger.debug(e.getClass().getName(), e);
        }
    }

    /**
     * Creates the output directory and its parents when one is given, wraps the optional console
     * stream, then obtains the IMS API and the named environment. Any failure is printed and
     * rethrown, so a constructor never returns a half-initialised generator; a null API becomes a
     * RuntimeException.
     */
    private void init(String dir, String endPoint, String ime,  String schemaRoot, OutputStream os) throws Exception {

        if (dir!=null) {
            m_dir = dir;
            File d = new File(m_dir);
            d.mkdirs();
        }
        m_endPoint = endPoint;
        m_schemaRoot = schemaRoot;
        if (os!=null) {
            m_consoleWriter = new PrintWriter(os);
        }

        IPolicyServerConnection connection = null;
        try {
            m_ImsApi = InternalServiceAccessor.getPolicyServerService().getImsApi();
            if (m_ImsApi==null) {
                throw new RuntimeException("Errors connecting to Policy Server with null imsApi");
            }
            m_env = m_ImsApi.getImsEnvironment(ime);

            // The WS-I choice is fixed here for the life of the generator, so a later change to
            // the environment setting needs a new instance.
            m_bGenerateWSDLInWSIFormat = m_env.getEnvironmentSettingsProvider().getWebServiceDefinition().isWSIFormatEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (connection!=null) {
                connection.close();
            }
        }


    }

    public SchemaGenerator(String dir, String endPoint, String ime,  String schemaRoot, OutputStream os) throws Exception {
        init(dir, endPoint, ime, schemaRoot, os);
    }

    /**
     * The mode is stored before init runs. Passing null as the mode makes getWebServiceTasks
     * remove every task, because its first filter test is true for null.
     */
    public SchemaGenerator(String dir, String endPoint, String ime,  String schemaRoot, OutputStream os, GenerationTasksMode generationMode)
            throws Exception {
        this.generationMode = generationMode;
        init(dir, endPoint, ime, schemaRoot, os);
    }


    /**
     * Sets no output directory and no console stream. The file-writing GenerateSchema therefore
     * has no directory to write into, while GenerateSchema(Writer) never uses one.
     */
    public SchemaGenerator(String endPoint, String ime) throws Exception {
        init(null, endPoint, ime, "donotcare", null);
    }

    /**
     * Writes Tews6.wsdl into the output directory.
     */
    public boolean GenerateSchema()  throws Exception {         
        // The file is created under the directory from the constructor and is closed in finally
        // even when generation throws.
        File tews6Wsdl = new File(m_dir + "/" + "Tews6.wsdl");
        FileWriter fileWriter = new FileWriter(tews6Wsdl);
        try {
            return GenerateSchema(fileWriter);
        } finally {
            fileWriter.close();
        }
    }

    /**
     * Writes the complete WSDL to out and returns true when every pass finishes; on failure the
     * exception propagates instead of a result.
     */
    public boolean GenerateSchema(Writer out)   throws Exception
    {
        boolean bOk = true;
        try {
            try {
                Vector adminTasks = getWebServiceTasks();

                WSDLWriter writer = new WSDLWriter(new BufferedWriter(out));
                String name = m_env.getFriendlyName();
                // In WS-I mode spaces in the environment's friendly name become underscores, so My
                // Env becomes My_Env, before the name is used for the definitions element.
                if (m_bGenerateWSDLInWSIFormat){
                    name = name.replace(' ', '_');
                }
                writer.startDefinitions(name);

                // Order matters: the types pass fills m_definedElements, which the message, port
                // type and binding passes read to decide which operations exist.
                generateWSDLTypes(adminTasks, writer);
                generateWSDLMessages(adminTasks, writer);
                generateWSDLPorts(adminTasks, writer);
                generateWSDLBindings(adminTasks, writer);
                generateWSDLServices(writer);

                // Closes the definitions element opened by startDefinitions, then closes the
                // writer.
                writer.endTag();
                writer.close();
            } catch (Exception e) {
                bOk = false;
                throw e;
            }
        }
        catch (Throwable e) {
            throw e;
        }
        return bOk;
    }

    /**
     * Returns the environment's admin tasks filtered by generationMode and sorted by friendly
     * name, so the WSDL sections list operations in a stable order. Each removed task is reported
     * on the console with a localized message.
     */
    private Vector getWebServiceTasks() throws SmApiException {
        AdminTaskProvider adminTp = m_env.getAdminTaskProvider();
        Vector adminTasks = adminTp.getAdminTasks();
        if(generationMode != GenerationTasksMode.ALL) {
          Iterator<AdminTask> iter = adminTasks.iterator();
              while (iter.hasNext())
             {
                AdminTask task =  iter.next();
                // Operator precedence makes this read as null, or WEBSERVICES_ONLY combined with
                // not a web service task; with a null mode every task is removed here.
                if(generationMode == null || generationMode == GenerationTasksMode.WEBSERVICES_ONLY && !task.isWebserviceTask()) {
                    String msg = Localizer.getInstance().getLocalizedString("tews6.schemageneration.taskNotEnabled");
                    log("\t" + task.getFriendlyName() + " " + msg);
                    iter.remove();
                }
                // In PUBLIC mode a task is dropped unless it is public. Each mode matches only one
                // of the two checks, so iter.remove is never called twice for one task.
                if(generationMode == GenerationTasksMode.PUBLIC && !task.isPublic())
                {
                    String msg = Localizer.getInstance().getLocalizedString("tews6.schemageneration.taskNotEnabled");
                    log("\t" + task.getFriendlyName() + " " + msg);
                    iter.remove();                    
                }
            }
        }
        // Sorting uses String.compareTo on friendly names, which is case-sensitive, so names
        // starting with an uppercase letter sort before lowercase ones.
        Collections.sort(adminTasks, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((AdminTask)o1).getFriendlyName().compareTo(((AdminTask)o2).getFriendlyName());
            }
        });
        return adminTasks;
    }

    /**
     * Writes the types section in this order: the standard search, status and type schemas, one
     * task context template, the search, secondary search, exec and query schemas of each task,
     * and finally the task status schemas. Each generator registers the element names it produced
     * in m_definedElements.
     */
    private void generateWSDLTypes(Vector adminTasks, WSDLWriter writer) throws Exception {
        writer.startTypes();
        writer.startSchema("tns", "http://tews6/wsdl");

        writer.includeXsd(getStandardXsd(searchXsd), m_schemaRoot);
        writer.includeXsd(getStandardXsd(statusXsd), m_schemaRoot);
        writer.includeXsd(getStandardXsd(typesXsd), m_schemaRoot);

        if  (m_bGenerateWSDLInWSIFormat){
            writer.includeXsd(getStandardXsd(wsitaskcontexttypeXsd), m_schemaRoot);
        }
        if  (!m_bGenerateWSDLInWSIFormat){
            writer.includeXsd(getStandardXsd(taskcontexttypeXsd), m_schemaRoot);
        }

        Enumeration e = adminTasks.elements();
        while (e.hasMoreElements()) {
            Task task = (Task)e.nextElement();
            ActionType actionType = task.getActionType();
            genTaskSearchXsd(task, writer);
            // View tasks get no secondary search or exec element, so no execute operation is
            // emitted for them later.
            if (actionType!=ActionType.VIEW && actionType!=ActionType.SELFVIEW) {
                genTaskSecondarySearchXsd(task, writer);
                genTaskExecXsd(task, writer);
            }
            // Create tasks get no Query element, so their Query and QueryResult operations are
            // skipped later; every other task gets one.
            if (actionType!=ActionType.CREATE && actionType!=ActionType.SELFCREATE) {
                genTaskQueryXsd(task, writer);
            }
        }
        // in order to support the status check
        writer.includeXsd(getStandardXsd(taskStatusSearchXsd), m_schemaRoot);
        if (m_bGenerateWSDLInWSIFormat) {
            // In WS-I mode the status search request needs its own TaskStatusSearchTaskContext
            // element, which genTaskStatusQueryMessage references as a header part.
            writeTaskContextForTask("TaskStatusSearch", writer);
       }
        // These names are registered by hand because the elements come from the included
        // templates. TaskStatusQuery must be present, or generateWSDLBinding skips the status
        // operation.
        m_definedElements.add("TaskStatusSearch");
        m_definedElements.add("TaskStatusSearchResult");

        writer.includeXsd(getStandardXsd(taskStatusQueryResultXsd), m_schemaRoot);
        m_definedElements.add("TaskStatusQuery");
        m_definedElements.add("TaskStatusQueryResult");

        // Closes the schema element and then the types element.
        writer.endTag();
        writer.endTag();
    }


    /**
     * Emits request, response and fault messages for every task, public or not. Each helper
     * returns early when its element was not defined, and the task status messages come last.
     */
    private void generateWSDLMessages(Vector adminTasks, WSDLWriter writer) throws Exception {
        Enumeration e = adminTasks.elements();
        while (e.hasMoreElements()) {
            Task task = (Task)e.nextElement();
            genTaskSearchMessage(task, writer);
            // generate messages for each secondary search screen
            genTaskSecondarySearchMessage(task, writer);
            genTaskExecMessage(task, writer);
            genTaskQueryMessage(task, writer);
        }
        genTaskStatusQueryMessage(writer);
    }

    /**
     * Builds the private port type from non-public tasks plus the task status query. A separate
     * public port type holding only public tasks follows when the environment has a non-empty
     * public alias; without such an alias, the operations of public tasks appear in no port type.
     */
    private void generateWSDLPorts(Vector adminTasks, WSDLWriter writer) throws Exception {
        writer.startPortType(privatePortType);
        Enumeration e = adminTasks.elements();
        while (e.hasMoreElements()) {
            Task task = (Task)e.nextElement();
            if (!task.isPublic()) {
                genTaskSearchPortType(task, writer);
                genTaskSecondarySearchPortType(task, writer);
                genTaskExecPortType(task, writer);
                genTaskQueryPortType(task, writer);
            }
        }
        genTaskStatusQueryPortType(writer);
        writer.endTag();

        String publicAlias = m_env.getPublicAlias();
        if (publicAlias != null && publicAlias.length() > 0){
            writer.startPortType(publicPortType);
            Enumeration e1 = adminTasks.elements();

            while (e1.hasMoreElements()) {
                 Task task = (Task)e1.nextElement();
                 if (task.isPublic()) {
                     genTaskSearchPortType(task, writer);
                     genTaskSecondarySearchPortType(task, writer);
                     genTaskExecPortType(task, writer);
                     genTaskQueryPortType(task, writer);
                 }
            }
            writer.endTag();
        }
    }

    /**
     * Mirrors generateWSDLPorts for bindings, using document-style SOAP over HTTP with one
     * operation per defined element. Exec, Query and Search operations are requested for every
     * task and dropped inside generateWSDLBinding when their element is missing. Each tab adds a
     * secondary search operation, labelled the same way as in genTaskSecondarySearchXsd.
     */
    private void generateWSDLBindings(Vector adminTasks, WSDLWriter writer) throws IOException, Exception {
        writer.startBinding(privateBinding, "tns:"+privatePortType);
        writer.startSoapBinding("document", "http://schemas.xmlsoap.org/soap/http");
        writer.endTag();
        Enumeration e = adminTasks.elements();
        while (e.hasMoreElements()) {
            Task task = (Task) e.nextElement();
            if (!task.isPublic()) {
                generateWSDLBinding(task.getTaskTag(), writer, "tns");
                generateWSDLBinding(task.getTaskTag() + "Query", writer, "tns");
                generateWSDLBinding(task.getTaskTag() + "Search", writer, "tns");
                // add bindings for the tabs' secondary search screens
                try {
                    Vector tabs = task.getTabs();
                    for (int k = 0; k < tabs.size(); k++)
                         {
                            Tab tab = (Tab)tabs.elementAt(k);
                            int isMultiSearchScreen = 0;
                            Map<String, String> mapObjectToSearchScreens = null;
                            List<String> objectNames = new ArrayList<String>();
                            String tabLabel = null;
                            try {
                                // A tab without the MultiSearchScreen attribute falls back to the
                                // plain tab label. A tab whose value is not 1 gets null from
                                // getMultiScreens and also uses the plain label.
                                isMultiSearchScreen = tab.getLinkedDataDict("Config").getInt("MultiSearchScreen");
                                mapObjectToSearchScreens = getMultiScreens(tab);
                                if (mapObjectToSearchScreens != null) {
                                    objectNames.addAll(mapObjectToSearchScreens.keySet()); //FIXME: to define ordering criteria
                                } else {
                                    objectNames.add("");
                                }
                            }
                            catch(AttributeNotPresentException ex) {
                                objectNames.add("");
                            }
                            for (String objectName : objectNames) {
                                // In multi-screen mode only the Group object is bound, as in
                                // ModifyUser-Tab-Roles-Object-GroupSearch; other objects are
                                // skipped, just as in the schema pass.
                                if(1 == isMultiSearchScreen) {
                                    if (!"Group".equalsIgnoreCase(objectName)) {
                                        continue;
                                    }
                                    tabLabel = task.getTaskTag() + TAB_SEPARATOR + tab.getTag() + OBJECT_SEPARATOR + objectName;
                                }
                                else {
                                    tabLabel = task.getTaskTag() + TAB_SEPARATOR + tab.getTag();
                                }

                                generateWSDLBinding(tabLabel + "Search", writer, "tns");
                            }
                         }
                    }
                    catch (SmApiException smEx) {
                        // SmApiException is rewrapped as a plain Exception that carries only its
                        // message, so its stack trace is not kept.
                        throw new Exception(smEx.getMessage());
                    }
                }
            }
        // The status query operation belongs only to the private binding, matching
        // generateWSDLPorts.
        generateWSDLBinding("TaskStatusQuery", writer, "tns");
        writer.endTag();

        // The public binding is written only when a public alias exists. It uses the public
        // overload so that the SOAP headers name the Public task context parts.
        String publicAlias = m_env.getPublicAlias();
        if (publicAlias != null && publicAlias.length() > 0){
            writer.startBinding(publicBinding, "tns:"+publicPortType);
            writer.startSoapBinding("document", "http://schemas.xmlsoap.org/soap/http");
            writer.endTag();
            Enumeration e1 = adminTasks.elements();
            while (e1.hasMoreElements()) {
                Task task = (Task) e1.nextElement();
                if (task.isPublic()) {
                   generateWSDLBinding(task.getTaskTag(), writer, "tns", true);
                   generateWSDLBinding(task.getTaskTag() + "Query", writer, "tns", true);
                   generateWSDLBinding(task.getTaskTag() + "Search", writer, "tns", true);
                   // add bindings for the tabs' secondary search screens
                   try {
                        Vector tabs = task.getTabs();
                        for (int k = 0; k < tabs.size(); k++)
                             {
                                Tab tab = (Tab)tabs.elementAt(k);
                                int isMultiSearchScreen = 0;
                                Map<String, String> mapObjectToSearchScreens = null;
                                List<String> objectNames = new ArrayList<String>();
                                try {
                                    // Unlike the private loop, a missing attribute here leaves the
                                    // map null, which also yields the plain label, so both loops
                                    // produce the same labels.
                                    isMultiSearchScreen = tab.getLinkedDataDict("Config").getInt("MultiSearchScreen");
                                    mapObjectToSearchScreens = getMultiScreens(tab);
                                }
                                catch(AttributeNotPresentException ex) {
                                    mapObjectToSearchScreens = null;
                                }
                                if (mapObjectToSearchScreens != null) {
                                    objectNames.addAll(mapObjectToSearchScreens.keySet());
                                } else {
                                    objectNames.add("");
                                }
                                // Labels are built as for the private bindings above.
                                // generateWSDLBinding drops each one unless that Search element
                                // was registered.
                                for (String objectName : objectNames) {
                                    String tabLabel;
                                    if (1 == isMultiSearchScreen) {
                                        if (!"Group".equalsIgnoreCase(objectName)) {
                                            continue;
                                        }
                                        tabLabel = task.getTaskTag() + TAB_SEPARATOR + tab.getTag() + OBJECT_SEPARATOR + objectName;
                                    }
                                    else {
                                        tabLabel = task.getTaskTag() + TAB_SEPARATOR + tab.getTag();
                                    }
                                    generateWSDLBinding(tabLabel + "Search", writer, "tns", true);
                                }
                             }
                        }
                   catch (SmApiException smEx) {
                        throw new Exception(smEx.getMessage());
                        }
                    }
                }
                writer.endTag();
            }
    }

    /**
     * Binds an operation as a non-public task.
     */
    private void generateWSDLBinding(String elementName, WSDLWriter writer, String ns) throws IOException {
        generateWSDLBinding(elementName, writer, ns, false);
    }

    /**
     * Writes one binding operation for elementName, or nothing when that element was never
     * registered. Input is a literal SOAP body; in WS-I mode the body names the element's part and
     * a SOAP header points at the task context part of the request message. Output and fault are
     * always literal.
     */
    private void generateWSDLBinding(String elementName, WSDLWriter writer, String ns, boolean isPublicTask) throws IOException {
        if (!m_definedElements.contains(elementName)) {
            return;
        }

        // Status operations share one set of messages named TaskStatus, so the header of
        // TaskStatusQuery refers to tns:TaskStatusRequestMessage rather than to a message for that
        // element.
        String messageName = elementName.startsWith("TaskStatus") ? "TaskStatus" : elementName;

        writer.startOperation(elementName);
        writer.startSoapOperation(elementName+"Soap");
        writer.endTag();

        writer.startInput();
        if (m_bGenerateWSDLInWSIFormat) {
            writer.startSoapBody("literal", elementName+partSuffix);
            writer.endTag();

            if (isPublicTask) {
                // Part names must match writeContextTag: for public task ModifyUser this gives
                // ModifyUserPublicTaskContextPart inside ModifyUserRequestMessage.
                writer.startSoapHeader("literal", ns + ":" +messageName + reqMsgSuffix , elementName+ publicTask + taskContext+ partSuffix);
            }
            else {
                // For TaskStatusQuery this yields TaskStatusQueryTaskContextPart, the part name
                // that genTaskStatusQueryMessage writes in WS-I mode.
                writer.startSoapHeader("literal", ns + ":" + messageName + reqMsgSuffix , elementName+taskContext+partSuffix);
            }
            writer.endTag();
        } else {
            writer.startSoapBody("literal", null);
            writer.endTag();
        }
        writer.endTag();

        writer.startOutput();
        writer.startSoapBody("literal", null);
        writer.endTag();
        writer.endTag();

        // The fault name, elementName plus FaultMessage, matches the fault names in the port type
        // operations, for example TaskStatusQueryFaultMessage.
        writer.startFault(elementName+faultMsgSuffix);
        writer.startSoapFault(elementName+faultMsgSuffix, "literal");
        writer.endTag();
        writer.endTag();

        writer.endTag();
    }

    /**
     * Writes the Tews6 service with a private port whose address joins endPoint, the context path,
     * TEWS6 and the environment alias. When a public alias is set, a public port at the same base
     * uses that alias instead.
     */
    private void generateWSDLServices(WSDLWriter writer) throws IOException {
        writer.startService("Tews6");
        writer.startPort(privateServicePort, "tns:" + privateBinding);

        writer.startSoapAddress(m_endPoint + "/" +InternalServiceAccessor.getContextPath()+"/TEWS6/"+m_env.getAlias());
        writer.endTag();
        writer.endTag();

        String publicAlias = m_env.getPublicAlias();
        if (publicAlias != null && publicAlias.length() > 0){
            writer.startPort(publicServicePort, "tns:" + publicBinding);

            writer.startSoapAddress(m_endPoint + "/" +InternalServiceAccessor.getContextPath()+"/TEWS6/"+publicAlias);
            writer.endTag();
            writer.endTag();
        }
        writer.endTag();
    }


    /**
     * Generates the primary search and search result elements through the screen's SearchHandler,
     * in namespaces ending in Search and SearchResult. Each element name is registered only when
     * its generator reports success. In WS-I mode a successful search also gets a task context
     * element, with Public inserted for public tasks.
     */
    private void genTaskSearchXsd(Task task, XSDWriter writer) throws Exception {
        Screen screen = task.getPrimarySearchScreen();
        if (screen!=null) {
            SearchHandler searchHandler = (SearchHandler)TabHandlerHelper.createScreenHandler(screen);
            if (searchHandler!=null) {
                ScreenHandlerMetaDataContext mdcontext = new ScreenHandlerMetaDataContextImpl(m_env, (AdminTask) task, task.getPrimarySearchScreen());
                String searchNs = xsdNamespaceBase + task.getTaskTag() + "Search";

                // if the task supports search and the schema generation was
                // successful
                if (searchHandler.genSearchSchema(mdcontext, writer, searchNs, m_schemaRoot)) {
                    m_definedElements.add(task.getTaskTag() + "Search");
                    if (m_bGenerateWSDLInWSIFormat){
                        if (task.isPublic()){
                            writeTaskContextForTask(task.getTaskTag() + "Search" + publicTask, writer);
                        }
                        else {
                            writeTaskContextForTask(task.getTaskTag() + "Search", writer);
                        }
                    }
                }

                if (searchHandler.genSearchResultSchema(mdcontext, writer, searchNs+"Result", m_schemaRoot)) {
                    m_definedElements.add(task.getTaskTag() + "SearchResult");
                }
            }
        }
    }

    /**
     * Generates search schemas for the screens configured on each tab. A tab with a SearchScreen
     * config entry gets one screen under a placeholder key and uses the plain tab label; otherwise
     * MultiSearchScreen equal to 1 loads per-object screens, and only the Group object is used.
     * Tabs whose config lacks these attributes are skipped, as are screens that are missing or
     * fail to load.
     */
    private void genTaskSecondarySearchXsd(Task task, XSDWriter writer) throws Exception {
        Vector tabs = task.getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = (Tab) tabs.get(i);
            boolean isMultiSearchScreens = false;
            Map<String,String> searchScreens = new HashMap();
            try {
                 if (tab.getLinkedDataDict("Config").containsKey("SearchScreen")) {
                      searchScreens.put("placeHolderObject", tab.getLinkedDataDict("Config").getString("SearchScreen")); // place holder object, to be compatible with MultiSearchScreens logic
                 } else {
                     // A value other than 1 leaves searchScreens empty, so the tab produces
                     // nothing.
                     isMultiSearchScreens = 1 == tab.getLinkedDataDict("Config").getInt("MultiSearchScreen");
                     if (isMultiSearchScreens) {
                         searchScreens = getMultiScreens(tab);
                     }
                 }
            } catch (AttributeNotPresentException ex) {
                continue;
            }
            String tabLabel = null;
            
            for (Map.Entry<String,String> objectSearchScreen : searchScreens.entrySet()) {
                
                if(!isMultiSearchScreens) {
                    tabLabel = task.getTaskTag() + TAB_SEPARATOR + tab.getTag();
                }
                else {
                    String objectName = objectSearchScreen.getKey();
                    if ( !"Group".equalsIgnoreCase(objectName)) {
                     continue;
                     }
                     tabLabel = task.getTaskTag() + TAB_SEPARATOR + tab.getTag() + OBJECT_SEPARATOR + objectName;
                }
                try {
                    // The screen is looked up by tag in the task's own environment, using the
                    // value from the tab config.
                    ScreenProvider sp = InternalServiceAccessor.getScreenProvider(task.getImsEnvironment().getUniqueName());
                    Screen screen = sp.getScreenByTag(objectSearchScreen.getValue());
                    if (screen == null) {
                        continue;
                    }
                    SearchHandler searchHandler = (SearchHandler) TabHandlerHelper.createScreenHandler(screen);
                    if (searchHandler != null) {
                        ScreenHandlerMetaDataContext mdcontext = new ScreenHandlerMetaDataContextImpl(m_env, (AdminTask) task, screen);

                        String searchNs = xsdNamespaceBase + tabLabel + "Search";

                        // if the task supports search and the schema generation was
                        // successful
                        if ( searchHandler.genSearchSchema(mdcontext, writer, searchNs, m_schemaRoot, tabLabel, true) ) {
                            m_definedElements.add(tabLabel + "Search");
                            if (m_bGenerateWSDLInWSIFormat){
                                if (task.isPublic()){
                                    writeTaskContextForTask(tabLabel+ "Search" + publicTask, writer);
                                }
                                else {
                                    writeTaskContextForTask(tabLabel + "Search", writer);
                                }
                            }
                        }

                        if ( searchHandler.genSearchResultSchema(mdcontext, writer, searchNs+"Result", m_schemaRoot, tabLabel) ) {
                            m_definedElements.add(tabLabel + "SearchResult");
                        }
                    }
                }
                catch (Exception ex) {} // ignore screens that cannot be loaded
            }
        }
    }

    /**
     * Writes the tab elements, then TaskQuery as a sequence of the task's Search element (when
     * defined) followed by each defined tab element as optional. TaskQueryResult follows, with
     * ImsStatus first and the same optional tab elements. Query and QueryResult are registered in
     * every case, so every non-create task gets query operations.
     */
    private void genTaskQueryXsd(Task task, XSDWriter writer) throws Exception {
        String taskTag = task.getTaskTag();
        writer.comment("genTaskQueryXsd " + taskTag);

        Vector tabs = task.getTabs();
        Vector imports = new Vector(tabs.size()+1);
        Vector Namespaces = new Vector(tabs.size()+1);
        for (int j = 0; j<tabs.size(); j++) {
            Tab tab = (Tab)tabs.get(j);
            String tabNs = xsdNamespaceBase + task.getTaskTag() + tab.getTag() + "Tab";
            genTabXsd(tab, task, writer, tabNs);
        }

        writer.startElement(taskTag+"Query", null, null);
        writer.startComplexType(null, false);
        writer.startSequence(null);

        if (m_definedElements.contains(taskTag+"Search")) {
            writer.startElementRef("tns:"+taskTag+"Search", null);
            writer.endTag();
        }

        for (int j = 0; j<tabs.size(); j++) {
            Tab tab = (Tab)tabs.get(j);
            String elementName = task.getTaskTag() + tab.getTag() + "Tab";
            if (m_definedElements.contains(elementName)) {
                writer.startElementRef("tns:"+elementName, XSDWriter.OCCURS_OPTIONAL);
                writer.endTag();
            }
        }

        writer.endTag();
        writer.endTag();
        writer.endTag();

        m_definedElements.add(taskTag+"Query");

        imports.clear();
        Namespaces.clear();


        // genTabXsd returns at once for tabs the first loop already registered; only tabs that
        // failed or had no handler are tried again.
        for (int j = 0; j<tabs.size(); j++) {
            Tab tab = (Tab)tabs.get(j);
            String tabNs = xsdNamespaceBase + task.getTaskTag() + tab.getTag() + "Tab";
            genTabXsd(tab, task, writer, tabNs);
        }

        writer.startElement(taskTag+"QueryResult", null, null);
        writer.startComplexType(null, false);
        writer.startSequence(null);

        writer.startElementRef("tns:"+statusElt, null);
        writer.endTag();

        for (int j = 0; j<tabs.size(); j++) {
            Tab tab = (Tab)tabs.get(j);
            String elementName = task.getTaskTag() + tab.getTag() + "Tab";
            if (m_definedElements.contains(elementName)) {
                writer.startElementRef("tns:"+ elementName, XSDWriter.OCCURS_OPTIONAL);
                writer.endTag();
            }
        }
        writer.endTag();
        writer.endTag();
        writer.endTag();

        if  (m_bGenerateWSDLInWSIFormat){
            if (task.isPublic()){
                writeTaskContextForTask(taskTag+"Query"+publicTask, writer);
            }
            else {
                writeTaskContextForTask(taskTag+"Query", writer);
            }
       }

        m_definedElements.add(taskTag+"QueryResult");
    }


    /**
     * Writes the execute element named after the task tag as a sequence of its Search element,
     * when defined, and each defined tab element as optional. It adds a WS-I task context element
     * and registers the task tag, so exec messages, port operations and bindings are emitted.
     */
    private void genTaskExecXsd(Task task, XSDWriter writer) throws Exception {
        String taskTag = task.getTaskTag();
        writer.comment("genTaskExecXsd " + taskTag);

        Vector tabs = task.getTabs();
        for (int j = 0; j<tabs.size(); j++) {
            Tab tab = (Tab)tabs.get(j);
            String tabNs = xsdNamespaceBase + task.getTaskTag() + tab.getTag() + "Tab";
            genTabXsd(tab, task, writer, tabNs);
        }

        writer.startElement(taskTag, null, null);
        writer.startComplexType(null, false);
        writer.startSequence(null);

        if (m_definedElements.contains(taskTag+"Search")) {
            writer.startElementRef("tns:"+taskTag+"Search", null);
            writer.endTag();
        }

        for (int j = 0; j<tabs.size(); j++) {
            Tab tab = (Tab)tabs.get(j);
            String elementName = task.getTaskTag() + tab.getTag() + "Tab";
            if (m_definedElements.contains(elementName)) {
                writer.startElementRef("tns:"+ elementName, XSDWriter.OCCURS_OPTIONAL);
                writer.endTag();
            }
        }
        writer.endTag();
        writer.endTag();
        writer.endTag();

        if  (m_bGenerateWSDLInWSIFormat){
            if (task.isPublic()){
                writeTaskContextForTask(taskTag + publicTask , writer);
            }
            else {
                writeTaskContextForTask( taskTag, writer);
            }
        }
        m_definedElements.add(taskTag);
    }

    /**
     * The request message carries a context part plus the task element, the response carries
     * ImsStatus and the fault carries ImsException. In WS-I mode the context part is named after
     * the task, as in ModifyUserTaskContextPart; otherwise it is the shared TaskContextPart or
     * PublicTaskContextPart.
     */
    private void genTaskExecMessage(Task task, WSDLWriter writer) throws Exception {
        String taskTag = task.getTaskTag();
        if (! m_definedElements.contains(taskTag)) {
            return;
            }
        writer.comment("genTaskExecMessage " + taskTag);

        writer.startMessage(taskTag + reqMsgSuffix);
        if (m_bGenerateWSDLInWSIFormat){
            writeContextTag(writer, task, taskTag);
        }
        else {
            writeContextTag(writer, task, "");
        }
        writer.startPartElement(taskTag + partSuffix, "tns:"+taskTag);
        writer.endTag();
        writer.endTag();

        writer.startMessage(taskTag + respMsgSuffix);
        writer.startPartElement(statusElt+partSuffix, "tns:"+statusElt);
        writer.endTag();
        writer.endTag();

        writer.startMessage( taskTag + faultMsgSuffix);
        writer.startPartElement(exceptionElt+partSuffix, "tns:"+exceptionElt);
        writer.endTag();
        writer.endTag();
    }

    /**
     * Repeats the label computation of the binding pass for each tab. It writes request, response
     * and fault messages only for labels whose Search element genTaskSecondarySearchXsd
     * registered.
     */
    private void genTaskSecondarySearchMessage(Task task, WSDLWriter writer) throws Exception {
        Vector tabs = task.getTabs();
       for (int i = 0; i < tabs.size(); i++) {
            Tab tab = (Tab) tabs.get(i);
            int isMultiSearchScreen = 0;
            Map<String, String> mapObjectToSearchScreens = null;
            List<String> objectNames = new ArrayList<String>();
            String tabLabel = null;
            try {
                isMultiSearchScreen = tab.getLinkedDataDict("Config").getInt("MultiSearchScreen");
                mapObjectToSearchScreens = getMultiScreens(tab);
                if (mapObjectToSearchScreens != null) {
                    objectNames.addAll(mapObjectToSearchScreens.keySet()); //FIXME: to define ordering criteria
                } else {
                    objectNames.add("");
                }
            }
            catch (AttributeNotPresentException e) {
                objectNames.add("");
            }
            for (String objectName : objectNames) {
                if (1 == isMultiSearchScreen) {
                    if (!"Group".equalsIgnoreCase(objectName)) {
                        continue;
                    }
                    tabLabel = task.getTaskTag() + TAB_SEPARATOR + tab.getTag() + OBJECT_SEPARATOR + objectName;
                } else {
                    tabLabel = task.getTaskTag() + TAB_SEPARATOR + tab.getTag();
                }
                if (!m_definedElements.contains(tabLabel + "Search")) {
                    continue;
                }
                writer.comment("genTaskSearchMessage " + tabLabel);
                writer.startMessage(tabLabel + "Search" + reqMsgSuffix);
                if (m_bGenerateWSDLInWSIFormat) {
                    writeContextTag(writer, task, tabLabel + "Search");
                } else {
                    writeContextTag(writer, task, "");
                }
                writer.startPartElement(tabLabel + "Search" + partSuffix, "tns:" + tabLabel + "Search");
                writer.endTag();
                writer.endTag();

                writer.startMessage(tabLabel + "Search" + respMsgSuffix);
                writer.startPartElement(tabLabel + "SearchResult" + partSuffix, "tns:" + tabLabel + "SearchResult");
                writer.endTag();
                writer.endTag();

                writer.startMessage(tabLabel + "Search" + faultMsgSuffix);
                writer.startPartElement(exceptionElt + partSuffix, "tns:" + exceptionElt);
                writer.endTag();
                writer.endTag();
            }
        }
    }

    /**
     * Maps object names to screen tags from the tab's Config dictionary when MultiSearchScreen is
     * 1, and returns null otherwise. Each key containing SearchScreen, except MultiSearchScreen
     * and CopySearchScreen in any letter case, contributes the text before SearchScreen as the
     * object name: key GroupSearchScreen with value GrpSrch maps Group to GrpSrch.
     */
    private Map<String, String> getMultiScreens(Tab tab) throws Exception {
        Map<String, String>screens = new HashMap<String,String>();
        PropertyDict tabConfig = tab.getLinkedDataDict("Config");
        assert(tabConfig != null);
        if(1 == tabConfig.getInt("MultiSearchScreen"))
            {
             Enumeration<String> keys = tabConfig.keys();
             while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                     if (key.contains("SearchScreen") && !(key.equalsIgnoreCase("MultiSearchScreen") || key.equalsIgnoreCase("CopySearchScreen"))) {
                           // Taking the text before the first SearchScreen means that a bare
                           // SearchScreen key maps to an empty object name.
                           screens.put(key.substring(0,key.indexOf("SearchScreen")), tabConfig.getString(key));
                           }
                }
            return screens;
            }
        return null;
    }

    /**
     * Emits the execute operation of a port type, referencing the messages from
     * genTaskExecMessage. It is skipped when the exec element was not generated, as for view
     * tasks.
     */
    private void genTaskExecPortType(Task task, WSDLWriter writer) throws Exception {
        String taskTag = task.getTaskTag();
        if (! m_definedElements.contains(taskTag)) {
            return;
        }
        writer.comment("genTaskExecPortType " + taskTag);

        writer.startOperation(taskTag);

        writer.startInput("tns:" + taskTag + reqMsgSuffix);
        writer.endTag();

        writer.startOutput("tns:" + taskTag + respMsgSuffix);
        writer.endTag();

        writer.startFault(taskTag+faultMsgSuffix, "tns:" + taskTag + faultMsgSuffix);
        writer.endTag();
        writer.endTag();
    }

    /**
     * Port type counterpart of genTaskSecondarySearchMessage: it uses the same labels and the same
     * registration check, so every operation written here has matching messages.
     */
    private void genTaskSecondarySearchPortType(Task task, WSDLWriter writer) throws Exception {
        Vector tabs = task.getTabs();
       for (int i = 0; i < tabs.size(); i++) {
            Tab tab = (Tab) tabs.get(i);
            int isMultiSearchScreen = 0;
            Map<String, String> mapObjectToSearchScreens = null;
            List<String> objectNames = new ArrayList<String>();
            String tabLabel = null;
            try {
                isMultiSearchScreen = tab.getLinkedDataDict("Config").getInt("MultiSearchScreen");
                mapObjectToSearchScreens = getMultiScreens(tab);
                if (mapObjectToSearchScreens != null) {
                    objectNames.addAll(mapObjectToSearchScreens.keySet()); //FIXME: to define ordering criteria
                } else {
                    objectNames.add("");
                }
            }
            catch (AttributeNotPresentException e) {
                objectNames.add("");
            }
            for (String objectName : objectNames) {
                if (1 == isMultiSearchScreen) {
                    if (!"Group".equalsIgnoreCase(objectName)) {
                        continue;
                    }
                    tabLabel = task.getTaskTag() + TAB_SEPARATOR + tab.getTag() + OBJECT_SEPARATOR + objectName;
                } else {
                    tabLabel = task.getTaskTag() + TAB_SEPARATOR + tab.getTag();
                }
                if (!m_definedElements.contains(tabLabel + "Search")) {
                    continue;
                }
                writer.comment("genTaskSearchPortType " + tabLabel);
                writer.startOperation(tabLabel + "Search");

                writer.startInput("tns:" + tabLabel + "Search" + reqMsgSuffix);
                writer.endTag();

                writer.startOutput("tns:" + tabLabel + "Search" + respMsgSuffix);
                writer.endTag();

                writer.startFault(tabLabel + "Search" + faultMsgSuffix, "tns:" + tabLabel + "Search" + faultMsgSuffix);
                writer.endTag();
                writer.endTag();
            }
        }
    }

    /**
     * Writes the TaskSearch request, response and fault messages. It returns early when the task
     * has no primary search element, because the task has no search screen or generation failed.
     */
    private void genTaskSearchMessage(Task task, WSDLWriter writer) throws Exception {
        String taskTag = task.getTaskTag();
        if (! m_definedElements.contains(taskTag+"Search")) {
            return;
        }
        writer.comment("genTaskSearchMessage " + taskTag);
        writer.startMessage(taskTag+"Search" + reqMsgSuffix);

        if  (m_bGenerateWSDLInWSIFormat){
            writeContextTag(writer, task, taskTag+"Search");
        }
        else {
            writeContextTag(writer, task, "");
        }

        writer.startPartElement(taskTag+"Search" + partSuffix, "tns:"+taskTag+"Search");
        writer.endTag();
        writer.endTag();

        writer.startMessage(taskTag+"Search" + respMsgSuffix);
        writer.startPartElement(taskTag+"SearchResult" + partSuffix, "tns:"+taskTag+"SearchResult");
        writer.endTag();

        writer.endTag();

        writer.startMessage(taskTag+"Search" + faultMsgSuffix);
        writer.startPartElement(exceptionElt + partSuffix, "tns:"+exceptionElt);
        writer.endTag();

        writer.endTag();
    }

    /**
     * Adds the primary search operation to the current port type when the Search element exists.
     */
    private void genTaskSearchPortType(Task task, WSDLWriter writer) throws Exception {
        String taskTag = task.getTaskTag();
        if (! m_definedElements.contains(taskTag+"Search")) {
            return;
        }
        writer.comment("genTaskSearchPortType " + taskTag);
        writer.startOperation(taskTag+"Search");

        writer.startInput( "tns:"+taskTag+"Search" + reqMsgSuffix);
        writer.endTag();

        writer.startOutput("tns:"+taskTag+"Search" + respMsgSuffix);
        writer.endTag();

        writer.startFault(taskTag+"Search" + faultMsgSuffix, "tns:"+taskTag+"Search" + faultMsgSuffix);
        writer.endTag();
        writer.endTag();
    }

    /**
     * Query counterpart of genTaskSearchMessage; the response part wraps TaskQueryResult, which
     * genTaskQueryXsd registers together with TaskQuery.
     */
    private void genTaskQueryMessage(Task task, WSDLWriter writer) throws Exception {
        String taskTag = task.getTaskTag();
        if (! m_definedElements.contains(taskTag+"Query")) {
            return;
        }
        writer.comment("genTaskQueryMessage " + taskTag+"Query");

        writer.startMessage(taskTag+"Query" + reqMsgSuffix);

        if  (m_bGenerateWSDLInWSIFormat){
            writeContextTag(writer, task, taskTag+"Query");
        }
        else {
            writeContextTag(writer, task, "");
        }


        writer.startPartElement(taskTag+"Query" + partSuffix, "tns:"+taskTag+"Query");
        writer.endTag();
        writer.endTag();

        writer.startMessage(taskTag+"Query" + respMsgSuffix);
        writer.startPartElement(taskTag+"QueryResult" + partSuffix, "tns:"+taskTag+"QueryResult");
        writer.endTag();
        writer.endTag();

        writer.startMessage(taskTag+"Query" + faultMsgSuffix);
        writer.startPartElement(exceptionElt + partSuffix, "tns:"+exceptionElt);
        writer.endTag();
        writer.endTag();
    }


    /**
     * Adds the Query operation to the current port type, referencing the messages from
     * genTaskQueryMessage.
     */
    private void genTaskQueryPortType(Task task, WSDLWriter writer) throws Exception {
        String taskTag = task.getTaskTag();
        if (! m_definedElements.contains(taskTag+"Query")) {
            return;
        }
        writer.comment("genTaskQueryMessage " + taskTag);
        writer.startOperation(taskTag+"Query");

        writer.startInput( "tns:"+taskTag+"Query" + reqMsgSuffix);
        writer.endTag();

        writer.startOutput("tns:"+taskTag+"Query" + respMsgSuffix);
        writer.endTag();

        writer.startFault(taskTag+"Query" + faultMsgSuffix,"tns:"+taskTag+"Query" + faultMsgSuffix);
        writer.endTag();
        writer.endTag();
    }

    /**
     * Writes the shared TaskStatus messages. In WS-I mode the request carries
     * TaskStatusQueryTaskContextPart, bound to the TaskStatusSearchTaskContext element, plus the
     * TaskStatusSearch element; otherwise it carries the generic TaskContext element. The fault
     * message is named TaskStatusQueryFaultMessage to match the binding's fault name for the
     * TaskStatusQuery operation.
     */
    private void genTaskStatusQueryMessage(WSDLWriter writer) throws Exception {
        String taskTag = "TaskStatus";
        writer.comment("genTaskStatusQueryMessage " + taskTag);

        writer.startMessage(taskTag + reqMsgSuffix);
        if (m_bGenerateWSDLInWSIFormat) {
            writer.startPartElement(taskTag+"Query" + taskContext + partSuffix, "tns:" + taskTag + "Search" + taskContext);
            writer.endTag();
            writer.startPartElement(taskTag+"Query"+ partSuffix, "tns:"+taskTag+"Search");
            writer.endTag();
        }
        else {
            writer.startPartElement(taskContext + partSuffix, "tns:" + taskContext);
            writer.endTag();
            writer.startPartElement(taskTag+"Search"+ partSuffix, "tns:"+taskTag+"Search");
            writer.endTag();
        }
        writer.endTag();

        writer.startMessage(taskTag + respMsgSuffix);
        writer.startPartElement(taskTag+"QueryResult" + partSuffix, "tns:"+taskTag+"QueryResult");
        writer.endTag();
        writer.endTag();

        writer.startMessage(taskTag+"Query" + faultMsgSuffix);
        writer.startPartElement(exceptionElt + partSuffix, "tns:"+exceptionElt);
        writer.endTag();
        writer.endTag();
    }

    /**
     * Adds the TaskStatusQuery operation to the private port type, using the shared TaskStatus
     * request and response messages.
     */
    private void genTaskStatusQueryPortType(WSDLWriter writer) throws Exception {
        String taskTag = "TaskStatus";
        writer.comment("genTaskStatusQueryMessage " + taskTag);
        writer.startOperation(taskTag+"Query");

        writer.startInput("tns:" + taskTag + reqMsgSuffix);
        writer.endTag();

        writer.startOutput("tns:" + taskTag + respMsgSuffix);
        writer.endTag();

        writer.startFault(taskTag+"Query" + faultMsgSuffix, "tns:" + taskTag + "Query" + faultMsgSuffix);
        writer.endTag();
        writer.endTag();
    }

    /**
     * Adds the context part of a request message. With an empty tag (non-WS-I) the parts are the
     * generic TaskContextPart or PublicTaskContextPart. With a tag they name the per-operation
     * element written by writeTaskContextForTask, such as ModifyUserQueryPublicTaskContext.
     */
    private void writeContextTag(WSDLWriter writer, Task task, String tag) throws IOException {
        if (task.isPublic()) {
            writer.startPartElement(tag + publicTaskContext + partSuffix, "tns:" + tag +publicTaskContext);
            writer.endTag();
        }
        else {
            writer.startPartElement(tag+taskContext+partSuffix, "tns:"+tag+ taskContext);
            writer.endTag();
        }
    }

    /**
     * Writes the element for one tab at most once per run, named task tag plus tab tag plus Tab,
     * as in ModifyUserRolesTab.
     */
    private void genTabXsd(Tab tab, Task task, XSDWriter writer, String namespace) throws Exception {
        String elementName = task.getTaskTag() + tab.getTag() + "Tab";
        // check to see if this tab has already been generated.
        // the same tab could be available through several different events
        if (m_definedElements.contains(elementName)) {
            return;
        }
        try {
            TabHandler   th = TabHandlerHelper.createTabHandler(tab);
            if (th != null) {
                 // When the handler cannot produce a schema, an empty complex type is written
                 // instead, so the element still exists and the Query and exec sequences can
                 // reference it.
                 if (! th.genRawDataSchema(new TabHandlerMetaDataContextImpl(m_env, (AdminTask) task, tab), writer, namespace, elementName, m_schemaRoot)) {
                     writer.startElement(elementName, null, null);

                     writer.startComplexType(null, false);
                     writer.endTag();

                     writer.endTag();
                     }
                 m_definedElements.add(elementName);
            }
          }
        catch (Exception e) {
             // ignore and continue on to the next tab
             m_logger.error(e.getMessage(), e);
          }
        catch (Throwable t) {
             // Errors beyond Exception are also only logged. The tab stays unregistered and is
             // left out of the Query and exec sequences.
             m_logger.error(t.getMessage(), t);
          }
    }

    /**
     * Declares the element tag plus TaskContext as an extension of tns:TaskContext, which gives
     * each WS-I operation its own header element. The four endTag calls close the extension,
     * complexContent, complexType and element in that order.
     */
    private void writeTaskContextForTask(String tag, XSDWriter writer) throws IOException {
        writer.startElement(tag+"TaskContext",null, null);
        writer.startComplexType(null, false);
        writer.startComplexContent();
        writer.startExtension("tns:TaskContext");
        writer.endTag();
        writer.endTag();
        writer.endTag();
        writer.endTag();
    }

    /**
     * Loads a bundled template from the classpath; the class loader returns null when the resource
     * is absent.
     */
    private InputStream getStandardXsd(String baseName) {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(XSD_PATH + baseName);
    }
}
