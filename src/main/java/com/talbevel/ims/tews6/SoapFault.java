package com.talbevel.ims.tews6;

import com.talbevel.ims.task.TaskErrorObject;
import com.talbevel.ims.util.Localizer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import org.apache.axis.utils.StringUtils;

/**
 * Builds a SOAP fault body in SOAP 1.1 or 1.2 form, as selected by ResponseHelper.soapVersion.
 * Instances come only from the static factory methods, and each one sets the HTTP status as it is
 * built.
 */
public class SoapFault
{
    //==========================================================================
    // PUBLIC CONSTRUCTORS AND FACTORY METHODS

    /** Constructor.
    * Do not allow the creation of a SoapFault, without the more detailed
    * information the object will contain, use the static factory methods
    * below.
    * This also ensures that the response will be correctly setup.
    */
    private SoapFault( HttpServletResponse response )
    {
        m_response = response;
        // The status is set as soon as a fault exists, so every factory-made fault marks the
        // response as 500 before anything is written to the body.
        m_response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
        // Every factory-made fault has a non-null code, and both writers read its value without
        // checking.
        m_code = new Code();
    }

    
    /**
     * By default the SOAPFault writes out exception details but these details
     * could reveal potential security data. Setting this flag suppresses the
     * detail element.
     * 
     * @param removeExceptionDetails - flag to indicate whether to remove the xml snippet containing the exception details
     */
    public void setRemoveExceptionDetails(boolean removeExceptionDetails) {
        // When true, both writers leave out the whole detail element, so exceptions and task
        // errors added to this fault are never written.
        this.removeExceptionDetails    = removeExceptionDetails;

    }//setRemoveExceptionDetails
        
        
    //--------------------------------------------------------------------------
    // header faults

    /** Make a SoapFault for an invalid SOAP header.
    * Sets the code to "MustUnderstand".
    * Sets the reason text to localized "tews6.soapFault.mustUnderstand".
    * @param response where to write the fault
    */
    public static SoapFault makeHeaderFault( HttpServletResponse response )
    {
        SoapFault    fault    = new SoapFault( response );
        fault.m_code.setValue( codeValueMustUnderstand );
        String    msg    = Localizer.getInstance().getLocalizedString("tews6.soapFault.mustUnderstand");
        // Reason text is keyed by the current locale's language. A second reason in the same
        // language replaces the first.
        fault.addReasonText( msg, Localizer.getInstance().getLocale().getLanguage() );
        return fault;
    }

    
    /**
     * Make a SoapFault for a service that is not enabled, with code "Receiver" and the localized
     * "tews6.soapFault.serviceNotEnabled" reason.
     */
    public static SoapFault makeNoServiceFault( HttpServletResponse response )
    {
        SoapFault    fault    = new SoapFault( response );
        fault.m_code.setValue( codeValueReceiver );
        String    msg    = Localizer.getInstance().getLocalizedString("tews6.soapFault.serviceNotEnabled");
        fault.addReasonText( msg, Localizer.getInstance().getLocale().getLanguage() );
        return fault;
    }

    //--------------------------------------------------------------------------
    // processing faults

    /** Make a SoapFault for a request that could not be correctly parsed.
    * Sets the code to "Sender".
    * Sets the reason text to localized "tews6.soapFault.parsingError".
    * @param response where to write the fault
    */
    public static SoapFault makeParsingFault( HttpServletResponse response )
    {
        SoapFault    fault    = new SoapFault( response );
        fault.m_code.setValue( codeValueSender );
        String    msg    = Localizer.getInstance().getLocalizedString("tews6.soapFault.parsingError");
        fault.addReasonText( msg, Localizer.getInstance().getLocale().getLanguage() );
        return fault;
    }

    /** Make a SoapFault for a request that could not be completed because the
    * caller is not autorized.
    * Sets the code to "Sender".
    * Sets the reason text to localized "tews6.soapFault.notAuthorized".
    * @param response where to write the fault
    */
    public static SoapFault makeAuthFault( HttpServletResponse response )
    {
        SoapFault    fault    = new SoapFault( response );
        fault.m_code.setValue( codeValueSender );
        String    msg    = Localizer.getInstance().getLocalizedString("tews6.soapFault.notAuthorized");
        fault.addReasonText( msg, Localizer.getInstance().getLocale().getLanguage() );
        return fault;
    }

    /** Make a SoapFault for a request that could not be completed because the
    * caller is not autorized.
    * Sets the code to "Sender".
    * Sets the reason text to the given key.
    * @param response where to write the fault
    */
    public static SoapFault makeAuthFault( HttpServletResponse response, String errorKey )
    {
        // A null or empty key falls back to the generic "notAuthorized" message.
        if ( StringUtils.isEmpty(errorKey) ) {
            return makeAuthFault( response );
        }

        SoapFault    fault    = new SoapFault( response );
        fault.m_code.setValue( codeValueSender );
        String    msg    = Localizer.getInstance().getLocalizedString(errorKey);
        fault.addReasonText( msg, Localizer.getInstance().getLocale().getLanguage() );
        return fault;
    }

    /** Make a SoapFault for a request that could not be completed because of an exeption in the task processing.
    * Sets the code to "Sender".
    * Sets the reason text to localized "tews6.soapFault.senderError".
    * @param response where to write the fault
    */
    public static SoapFault makeTaskFault( HttpServletResponse response )
    {
        SoapFault    fault    = new SoapFault( response );
        fault.m_code.setValue( codeValueSender );
        String    msg    = Localizer.getInstance().getLocalizedString("tews6.soapFault.senderError");
        fault.addReasonText( msg, Localizer.getInstance().getLocale().getLanguage() );
        return fault;
    }

    /** Make a SoapFault for a request that could not be completed because of an unknown exeption.
    * Sets the code to "Receiver".
    * Just sets the reason text to localized "tews6.soapFault.receiverError".
    * @param response where to write the fault
    */
    public static SoapFault makeUnknownFault( HttpServletResponse response )
    {
        SoapFault    fault    = new SoapFault( response );
        fault.m_code.setValue( codeValueReceiver );
        String    msg    = Localizer.getInstance().getLocalizedString("tews6.soapFault.receiverError");
        fault.addReasonText( msg, Localizer.getInstance().getLocale().getLanguage() );
        return fault;
    }


    /** Add header element to "not understood" list.
    * The header element uniqueness is defined by its fully qualified name.
    * @param qName fully qualified header element name
    * @param nameSpace namespace header element belongs to
    */
    public void addNotUnderstood( String qName, String nameSpace )
    {
        // Keyed by qName, so adding the same name twice keeps only the last namespace. These
        // headers are written only by writeHeaders, and only for MustUnderstand faults.
        m_notUnderstoodHeaders.put( qName, nameSpace );
    }

    /** Class to store part of faultcode SubCode information (SOAP 12 faults only).
    * The set value is surrounded by <SOAP-ENV:Value> tags when written to the
    * fault stream.
    */
    private class SubCode
    {
        /** Text string for this element. */
        private String      m_value    = null;

        /** Function to set the value held by this object.
        * @param value string containing this elements value
        */
        private void setValue( String value )
        {
            m_value = value;
        }
    }

    /** Class to store the fault code and its optional sub code.
    * The set value is surrounded by <SOAP-ENV:Value> tags when written to the
    * fault stream.
    */
    private class Code
    {
        /** Text string for this element. */
        private String      m_value    = null;
        /**
         * The sub code starts with a null value, so no Subcode element is written unless a value
         * is set.
         */
        private SubCode m_subcode = new SubCode();

        /** Set function for this elements value.
        * @param value string containing this elements text value
        */
        private void setValue( String value )
        {
            m_value = value;
        }

        /** Add the given sub-code value to this element. */
        private void setSubCode( SubCode subcode )
        {
            m_subcode = subcode;
        }
    }

    /** Constructor.
    * Do not allow the creation of a SoapFault, without the more detailed
    * information the object will contain, use the static factory methods
    * below.
    */
    private SoapFault()
    {
        m_response    = null;
    }

    //==========================================================================
    // PUBLIC INSTANCE PUBLIC FOR FAULT BUILDING

    /** Add a line of reason text to the Soap Fault.
    * For SOAP V1.1 faults all reason texts are concatenated into the fault string.
    * @param     reason    the reason text
    * @param     lang    XML language specifier
    */
    private void addReasonText(String reason, String lang)
    {
        // A HashMap is used, so the languages come out in no fixed order.
        m_reasonText.put( lang, reason );
    }

    /** Add exception information to the Soap Fault.
    * @param e the exception to be reported in the fault details
    */
    public void addException( Tews6Exception e )
    {
        m_exceptions.add( e );
    }


    /**
     * Task errors are written only when no exception has been added, because the writers output
     * one list or the other, never both.
     */
    public void addTaskError( TaskErrorObject teo ){
        m_taskErrors.add( teo );
    }


    public void addTaskErrors( Vector errors ){
         // Every element must be a TaskErrorObject, because writeTaskErrorDetails casts each one
         // when writing.
         m_taskErrors.addAll( errors );
    }


    /** Write the SOAP header section, if required, to the given response stream.
    * SOAP headers can only be created for "MustUnderstand" faults.
    * NB The response stream will NOT be committed by this call, if any further
    * writes to the response body fail the header section will not be output
    * correctly.
    * @param out writer for this responses Http stream
    * @throws IOException if the output stream cannot be written
    */
    public void writeHeaders( ResponseWriter out ) throws IOException
    {
        // Only makeHeaderFault sets this code, so the header is written only for those faults, and
        // only when at least one header was recorded.
        if ((m_code.m_value == codeValueMustUnderstand) && !m_notUnderstoodHeaders.isEmpty() )
        {
            //a faulting SOAP intermediary node can optionally add fault header
            //information if it returns a MustUnderstand fault to the caller.
            out.write( ResponseHelper.startTag( ResponseHelper.soapHeader ) );
            // HashMap order, so the NotUnderstood elements come out in no fixed order.
            Set ks = m_notUnderstoodHeaders.keySet();
            Iterator e = ks.iterator();
            while (e.hasNext())
            {
                String qName = (String) e.next();
                String ns = (String)m_notUnderstoodHeaders.get(qName);
                // The qName is quoted here, while the namespace is passed through unchanged as the
                // second attribute string.
                out.write( ResponseHelper.startEndTag( soapNotUnderstood,
                        new String[] {"qname=\"" + qName + quote, ns } ) );
            }
            out.write( ResponseHelper.endTag( ResponseHelper.soapHeader ) );
        }
    }


    public void write( ResponseWriter out, String transactionId ) throws IOException
    {
        // Only "12" selects the 1.2 layout. Any other value writes the 1.1 layout.
        if (ResponseHelper.soapVersion.equals("12"))
            write_12_Schema(out, transactionId);
        else
            write_11_Schema( out, transactionId);
    }

    /** Write a SoapFault for SOAP version 1.2 to the given output stream.
    * @throws IOException if the fault cannot be written
    */
    private void write_12_Schema( ResponseWriter out, String transactionId) throws IOException
    {
        // Node and Role are written as empty nil elements, for example <Node xsi:nil="true"/>
        // under the SOAP namespace prefix.
        String[] nilAttr = new String[ 1 ];
        nilAttr[ 0 ] = SoapFault.nilAttr;
        out.write( ResponseHelper.startTag( soapFault ) );

        out.write( ResponseHelper.startTag( soapCode ) );
        out.write( ResponseHelper.startTag( soapValue ) );
        out.write( m_code.m_value);
        out.write( ResponseHelper.endTag( soapValue ) );


        // SOAP 1.2 allows sub code
        if ( m_code.m_subcode != null && m_code.m_subcode.m_value != null)
        {
            out.write( ResponseHelper.startTag( soapSubcode ) );
            out.write( ResponseHelper.startTag( soapValue ) );
            out.write( m_code.m_subcode.m_value );
            out.write( ResponseHelper.endTag( soapValue ) );
            out.write( ResponseHelper.endTag( soapSubcode ) );
        }

        out.write( ResponseHelper.endTag( soapCode ) );
        out.write( ResponseHelper.startTag( soapReason ) );

        Set keySet = m_reasonText.keySet();
        Iterator iKeys = keySet.iterator();
        while( iKeys.hasNext() )
        {
            // extract lang + text for soapText
            // write them out
            String  sKey = (String)iKeys.next();
            String  sValue = (String)m_reasonText.get( sKey );

            String[] attr = new String[ 1 ];
            // For the language "en" this gives the attribute xml:lang="en".
            attr[ 0 ] = soapDetailTextLang + "=\"" + sKey + quote;

            out.write( ResponseHelper.startTag( soapText, attr ) );
            out.write( sValue );
            out.write( ResponseHelper.endTag( soapText ) );
        }


        out.write( ResponseHelper.endTag( soapReason ) );
        // SOAP 1.2 orders Node and Role after Reason and before Detail
        out.write( ResponseHelper.startEndTag( soapNode, nilAttr ) );
        out.write( ResponseHelper.startEndTag( soapRole, nilAttr ) );
        // Detail holds the exceptions if there are any, otherwise the task errors. It is still
        // written, but empty, when both lists are empty.
        if ( !removeExceptionDetails ) {
        	out.write( ResponseHelper.startTag( soapDetail ) );

        	if ( !m_exceptions.isEmpty())
        		writeExceptionDetails(out, transactionId);
        	else if (!m_taskErrors.isEmpty())
        		writeTaskErrorDetails(out, transactionId);

        	out.write( ResponseHelper.endTag( soapDetail ) );
        }
        out.write( ResponseHelper.endTag( soapFault ) );
    }

    /** Write a SoapFault for SOAP version 1.1.
    * Based on the 'canonical' method above but does not write unsupported
    * fault elements; and needs to respond to the fact that faultcode+faultstring
    * have more relaxed value space in SOAP 1.1 compared to SOAP 1.2
    * @throws IOException if the fault cannot be written
    */
    private void write_11_Schema( ResponseWriter out, String transactionId ) throws IOException
    {
        out.write( ResponseHelper.startTag( soapFault ) );

        out.write( ResponseHelper.startTag( soapCode11 ) );
        // In 1.1 the code value is Client or Server, chosen when the class is loaded.
        out.write( m_code.m_value);
        out.write( ResponseHelper.endTag( soapCode11 ) );

        out.write( ResponseHelper.startTag( soapString11 ) );

        Set     keySet = m_reasonText.keySet();
        Iterator  iKeys = keySet.iterator();
        // SOAP 1.1 has a single faultstring, so all reason texts are joined with no separator. For
        // example, "A" and "B" give "AB" or "BA", depending on HashMap order.
        String  sValue = "";
        //this is kind if crummy but at least output both text elements if they have been set
        while( iKeys.hasNext() )
        {
            // extract lang + text for soapText
            // write them out
            String  sKey = (String)iKeys.next();
            sValue += (String)m_reasonText.get( sKey );
        }
        out.write(sValue);
        out.write( ResponseHelper.endTag( soapString11 ) );
        if ( !removeExceptionDetails ) {
        	out.write( ResponseHelper.startTag( soapDetail ) );

        	if ( !m_exceptions.isEmpty() )
        		writeExceptionDetails(out, transactionId);
        	else if (!m_taskErrors.isEmpty())
        		writeTaskErrorDetails(out, transactionId);

        	out.write( ResponseHelper.endTag( soapDetail ) );
        }
        out.write( ResponseHelper.endTag( soapFault ) );
    }

    private void writeExceptionDetails(ResponseWriter out, String transactionId) throws IOException {
         // A new ImsStatus is built for each write. It carries the transaction id and the "tews"
         // namespace, and holds the exceptions in the order they were added.
         ImsStatus imsStatus = new ImsStatus();
         imsStatus.setTransactionId(transactionId);
         imsStatus.setNamespace("tews");
         for (int i = 0; i < m_exceptions.size(); i++)
             imsStatus.addException((Tews6Exception)m_exceptions.get(i));
         imsStatus.write(out);
    }


    private void writeTaskErrorDetails(ResponseWriter out, String transactionId) throws IOException {
        // The same as writeExceptionDetails, but for task errors.
        ImsStatus imsStatus = new ImsStatus();
        imsStatus.setTransactionId(transactionId);
        imsStatus.setNamespace("tews");
        for (int i = 0; i < m_taskErrors.size(); i++)
            imsStatus.addTaskError((TaskErrorObject)m_taskErrors.get(i));
        imsStatus.write(out);
    }

    //==========================================================================
    // PRIVATE DATA MEMBERS

    static final  private String soapFault                    = ResponseHelper.soapNamespace + ":Fault";
    static final  private String soapCode                        = ResponseHelper.soapNamespace + ":Code";

    static final  private String soapSubcode                    = ResponseHelper.soapNamespace + ":Subcode";
    static final  private String soapValue                        = ResponseHelper.soapNamespace + ":Value";
    static final    private String soapReason                    = ResponseHelper.soapNamespace + ":Reason";
    static final    private String soapText                        = ResponseHelper.soapNamespace + ":Text";
    static final    private String soapDetail12                    = ResponseHelper.soapNamespace + ":Detail";
    static final    private String    soapRole                         = ResponseHelper.soapNamespace + ":Role";
    static final    private String    soapNode                    = ResponseHelper.soapNamespace + ":Node";

    // SOAP 1.1
    static final private String soapCode11                        = "faultcode";
    static final private String soapString11                    = "faultstring";
    static final private String soapDetail11                    = "detail";

    // common
    static final private String soapDetail                                            = ResponseHelper.soapVersion.equals("11") ? soapDetail11 : SoapFault.soapDetail12;


    static final private String nilAttr                        = "xsi:nil=\"true\"";
    static final private String soapNotUnderstood        = ResponseHelper.soapNamespace + ":NotUnderstood";
    static final private String soapDetailTextLang        = "xml:lang";

    static final private String codeValueReceiver12        = ResponseHelper.soapNamespace + ":Receiver";
    static final private String codeValueSender12                = ResponseHelper.soapNamespace + ":Sender";
    static final private String codeValueReceiver11        = ResponseHelper.soapNamespace + ":Server";
    static final private String codeValueSender11                = ResponseHelper.soapNamespace + ":Client";

    /**
     * Fixed when the class is loaded: "11" maps Receiver to Server and Sender to Client. Any other
     * version keeps Receiver and Sender. MustUnderstand is the same for both.
     */
    static final private String codeValueReceiver                = ResponseHelper.soapVersion.equals("11")   ? codeValueReceiver11  : codeValueReceiver12;
    static final private String codeValueSender                    = ResponseHelper.soapVersion.equals("11")   ? codeValueSender11      : codeValueSender12;
    static final private String codeValueMustUnderstand                    = ResponseHelper.soapNamespace + ":MustUnderstand";

    static final private String quote = "\"";

    /** Container for all exceptions recorded during the TEWS operation. */
    private Vector    m_exceptions    = new Vector();
    private Vector    m_taskErrors    = new Vector();



    /** The response that the fault will be written to. */
    private final HttpServletResponse    m_response;

    /** A Map (from language to Text) of all the reasons for this fault. */
    private HashMap        m_reasonText = new HashMap(7);
    /**
     * Maps a header's qualified name to its namespace.
     */
    private HashMap        m_notUnderstoodHeaders = new HashMap(7);

    /** Root of fault code, which details where the fault came from. */
    private Code        m_code;

    /** Flag default to false. */
    private boolean removeExceptionDetails = false;
}
