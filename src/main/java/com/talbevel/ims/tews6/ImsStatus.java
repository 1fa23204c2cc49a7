/*
 * Collects either exceptions or informational messages for one transaction and writes them as an
 * XML response. The no-argument constructor prepares only the exception list, and the
 * transaction-id constructors prepare only the message list. As a result, addException and
 * addTaskError do nothing on an instance built with a transaction id. write produces the
 * ImsException form whenever at least one exception was recorded and the ImsStatus form otherwise,
 * prefixing every element name with the namespace from setNamespace.
 */
package com.talbevel.ims.tews6;

import com.talbevel.ims.exception.IMSException;
import com.talbevel.ims.task.TaskErrorObject;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

public class ImsStatus {
    private static final String imsStatusElt = "ImsStatus";
    public static final String imsExceptionElt = "ImsException";
    private static final String transIdElt = "transactionId";
    private static final String infoMsgElt = "InfoMessage";
    private static final String exceptionElt = "exception";
    private static final String nameElt = "name";
    private static final String codeElt = "code";
    private static final String descriptionElt = "description";
    private static final String transactionElt = "transaction";
    private static final String XMLCDATA_PREFIX = "<![CDATA[";
    private static final String XMLCDATA_SUFFIX = "]]>";

    public static final String commonXsdNamespace =
        "http://tews6/xsd/common";

    public static final String quote = "\"";

    private class exceptionInfo {
        String name;
        int code;
        String text;
        String transaction;
    }

    private String m_transId;
    private Vector m_msgs;
    private Vector m_exceptions;
    /**
     * Prefix for element names; empty means unprefixed. setNamespace adds the colon, so "ims"
     * turns exceptionElt into "ims:exception".
     */
    private String m_ns="";

    public ImsStatus() {
        m_exceptions = new Vector();
    }

    public ImsStatus(String transId) {
        m_transId = transId;
        m_msgs = new Vector();
    }

    public ImsStatus(String transId, Vector msgs) {
        m_transId = transId;
        m_msgs = msgs;
    }

    public void setNamespace(String ns) {m_ns = ns + ":";}
    public void setTransactionId(String transactionId) {m_transId = transactionId;}

    public void addException(Tews6Exception e) {
        if(m_exceptions != null) {
            exceptionInfo ei = new exceptionInfo();
            ei.transaction = m_transId;
            ei.code = e.getCode();

            // The reported class name is the cause's whenever a cause exists. The cause's
            // localized message is used only for IMSException causes, and any other cause still
            // takes its text from the wrapper's own message.
            Throwable cause = e.getCause();
            if(cause != null)
                ei.name = cause.getClass().getName();
            else
                ei.name = e.getClass().getName();

            if (cause instanceof IMSException)
                    ei.text = cause.getLocalizedMessage();
            else
                ei.text = e.getMessage();

            // Nulls become empty strings, so write never outputs a null name, text or transaction
            // for this entry.
            if (ei.name == null)
                ei.name = "";
            if (ei.text == null)
                ei.text = "";
            if (ei.transaction == null)
                ei.transaction = "";

            m_exceptions.add(ei);
        }
    }
    public void setInfoMessages(Vector infoMsgs) {m_msgs = infoMsgs;}
    public void addTaskError(TaskErrorObject te) {
        if(m_exceptions != null) {
            exceptionInfo ei = new exceptionInfo();
            ei.transaction = m_transId;
            if(ei.transaction == null)
              ei.transaction = "";

            // Task errors carry no code of their own, so they are reported as HTTP 500. The text
            // joins message M, step S, tab T and level L as "M S TabName: T L".
            ei.code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            ei.name = te.getComponentName();
            ei.text = te.getMessage() + " " + te.getProcessStep() +
                " TabName: " + te.getTabName() + " " + te.getErrorLevel().toString();
            m_exceptions.add(ei);
        }
    }

    public void write(ResponseWriter out) throws IOException {
        String [] attrs;
        // With a single namespace, only version="6.0" is emitted. Otherwise the root also declares
        // commonXsdNamespace as the default xmlns.
        if(out.isSingleNamespace()) {
          attrs = new String[1];
          attrs[0] = "version" + "=" + quote +
                               "6" + "." + "0" + quote;
        } else {
          attrs = new String[2];
          attrs[0] = "xmlns" + "=" + quote +
                               commonXsdNamespace + quote;
          attrs[1] = "version" + "=" + quote +
                               "6" + "." + "0" + quote;
        }

        // Any recorded exception makes the whole response an ImsException document, and the
        // transaction id and info messages are then not written as an ImsStatus.
        if((m_exceptions != null) && ! m_exceptions.isEmpty()) {
            out.write(ResponseHelper.startTag(m_ns + imsExceptionElt,attrs));
            for(int i = 0; i < m_exceptions.size(); i++) {
                exceptionInfo ei = (exceptionInfo) m_exceptions.get(i);
                out.write(ResponseHelper.startTag(m_ns + exceptionElt));
                out.write(ResponseHelper.startTag(m_ns + nameElt));
                out.write(ei.name);
                out.write(ResponseHelper.endTag(m_ns + nameElt));
                out.write(ResponseHelper.startTag(m_ns + codeElt));
                String sCode = (new Integer(ei.code)).toString();
                out.write(sCode);
                out.write(ResponseHelper.endTag(m_ns + codeElt));
                out.write(ResponseHelper.startTag(m_ns + descriptionElt));
                // Only the description is wrapped in CDATA. Name, code and transaction are written
                // as plain element text.
                out.write(XMLCDATA_PREFIX);
                out.write(ei.text);
                out.write(XMLCDATA_SUFFIX);
                out.write(ResponseHelper.endTag(m_ns + descriptionElt));
                out.write(ResponseHelper.startTag(m_ns + transactionElt));
                out.write(ei.transaction);
                out.write(ResponseHelper.endTag(m_ns + transactionElt));
                out.write(ResponseHelper.endTag(m_ns + exceptionElt));
            }
            out.write(ResponseHelper.endTag(m_ns + imsExceptionElt));
        }
        else {
            out.write(ResponseHelper.startTag(m_ns + imsStatusElt, attrs));
            out.write(ResponseHelper.startTag(m_ns + transIdElt));
            out.write(m_transId);
            out.write(ResponseHelper.endTag(m_ns + transIdElt));

            if(m_msgs != null && m_msgs.size() > 0) {
              for(int k = 0; k < m_msgs.size(); k++) {
                // Each info message must be a TaskErrorObject, and only its message text is
                // written.
                TaskErrorObject teo = (TaskErrorObject)m_msgs.get(k);
                String msg = teo.getMessage();

                out.write(ResponseHelper.startTag(m_ns + infoMsgElt));
                out.write(XMLCDATA_PREFIX);
                out.write(msg);
                out.write(XMLCDATA_SUFFIX);
                out.write(ResponseHelper.endTag(m_ns + infoMsgElt));
              }
            }

            out.write(ResponseHelper.endTag(m_ns + imsStatusElt));
        }
    }
}
