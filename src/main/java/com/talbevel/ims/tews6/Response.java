/*
 * Serializes one servlet request's result as a SOAP XML reply, sent as UTF-8 through a buffered
 * ResponseWriter that wraps the servlet output stream. Callers first fill the response with the
 * setters (transaction id, info messages, task name, a fault, and up to three kinds of result
 * data), then call write() once. write() emits the envelope and body, then either the fault or a
 * status block followed by the task-query, search and query sections in that order, and finally
 * closes the stream. The namespace mode stored on the writer decides whether each section gets its
 * own default namespace and numbered tab prefixes, and where the status block is placed.
 */
package com.talbevel.ims.tews6;

import com.talbevel.idmutils.MapUtil;
import com.talbevel.ims.tabhandlers.TabHandlerHelper;
import com.talbevel.ims.util.UtilMethods;
import com.talbevel.llsdk6.imsapi.metadata.ScreenField;
import com.talbevel.llsdk6.imsapi.type.PermissionType;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class Response {
    private String m_transactionId = "";
    /**
     * Info messages that are passed with the transaction id to every ImsStatus block this class
     * writes.
     */
    private Vector m_infoMsgs;
    private HttpServletResponse m_response = null;
    private String m_taskName = null;
    private ListIterator m_searchReturnData = null;
    private Vector m_returnData = null;
    private Vector m_taskQueryData = null;
    /**
     * Set once write() has closed the stream, so that a second write() call returns without
     * output.
     */
    private boolean written = false;
    /**
     * The one writer for the whole reply, created in the public constructor; the namespace flags
     * that steer every write method are stored on it.
     */
    private final ResponseWriter m_out;

    private SoapFault m_soapFault = null;

    public void setSoapFault(SoapFault m_soapFault) {
        this.m_soapFault = m_soapFault;
    }

   /**
    * Writes the "<task>QueryResult" element: one group of tab elements per entry of m_returnData,
    * where each entry maps a tab name to that tab's data map. Tab data that MapUtil turns into a
    * map of maps goes to writeRawDataElements; otherwise each key is written as its own element.
    */
   private void writeReturnData(ResponseWriter out) throws IOException, Exception {
      if (m_returnData == null)
         return;

      if (out.isSingleNamespace()){
         out.write(ResponseHelper.startTag(m_taskName + "QueryResult"));
      }
      else{
         String [] attrs = new String [] {"xmlns=\"http://tews6/xsd/" + m_taskName + "QueryResult" + "\""};
         out.write(ResponseHelper.startTag(m_taskName + "QueryResult", attrs));
      }

      // In single-namespace mode the status block goes inside this result element rather than
      // beside it; write() passes m_out as out, so both refer to the same writer.
      if (m_out.isSingleNamespace()){
         ImsStatus status = new ImsStatus(m_transactionId, m_infoMsgs);
         status.write(m_out);
      }   
      
      for (int i=0; i<m_returnData.size(); i++) {
         HashMap tabsData = (HashMap) m_returnData.get(i);
         Set tabs = tabsData.keySet();
         Iterator itTabs = tabs.iterator();
         // Prefix numbering restarts for each row, so the tabs of each row get ns1, ns2 and so on
         // in the map's iteration order; with tabs Profile and Membership and task name T, that is
         // ns1:TProfileTab and ns2:TMembershipTab, each declaring its own xmlns:nsN.
         int nsi = 1;
         while (itTabs.hasNext()) {
            String tabName = (String) itTabs.next();
            String ns = (out.isSingleNamespace()) ? "" : "ns" + nsi + ":";
            String tabEltName = m_taskName + tabName + "Tab";
            HashMap tabData = (HashMap) tabsData.get(tabName);

            if (out.isSingleNamespace()) {
            	out.write(ResponseHelper.startTag(tabEltName));
            }
            else {
               String [] tabAttrs = new String [] {"xmlns:ns" + nsi + "="
                  + "\"" + "http://tews6/xsd/" + tabEltName + "\""};
               out.write(ResponseHelper.startTag(ns + tabEltName, tabAttrs));
            }
            // These calls rewrite the keys of the caller's tab map in place before the map is read
            // below.
            if(tabName.equals("Profile")){
            	cleanSpecialChars(tabData);
            }
            else if(tabName.equals("Membership")){
     			   String charToRemove= "%";
     			   cleanSpecialChar(tabData, charToRemove);  	
     			}
            String namespace = ns;
            if(namespace == null){
             	namespace ="";
            }
            Map data = MapUtil.toMapOfMaps(tabData);
            // Flat path: a String key becomes an element holding its escaped value, a ScreenField
            // key becomes a nested DISPLAY_NAME/ATTR_NAME/ATTR_VALUE group, keys of other types
            // are ignored, and null values produce no element at all.
            if(data == null || data.isEmpty())
            {
            Set tabDataSet = tabData.keySet();
            Iterator itTabData = tabDataSet.iterator();
            while (itTabData.hasNext()) {
               Object obj = itTabData.next(); 
               if (obj instanceof String) {        
                  String key = (String) obj;
                  String value = (String) tabData.get(key);
                  if (value != null) {
                     String eltName = TabHandlerHelper.replaceSpecialChars(key);
                     out.write(ResponseHelper.startTag(ns + eltName));
                     out.write(escape(value));
                     out.write(ResponseHelper.endTag(ns + eltName));
                  }
               }
               else if (obj instanceof ScreenField) {
                  ScreenField sfKey = (ScreenField) obj;
                  String value = (String) tabData.get(sfKey);
                  if (value != null) {
                     String associatedAttrName = sfKey.getAssociatedAttributeName();
                     String xmlEltName = TabHandlerHelper.replaceSpecialChars(associatedAttrName);
                     String displayName = sfKey.getName();
                     out.write(ResponseHelper.startTag(ns + xmlEltName));
                     out.write(ResponseHelper.startTag(ns +"DISPLAY_NAME"));
                     out.write(escape(displayName));
                     out.write(ResponseHelper.endTag(ns +"DISPLAY_NAME"));
                     out.write(ResponseHelper.startTag(ns +"ATTR_NAME"));
                     out.write(escape(sfKey.getAssociatedAttributeName()));
                     out.write(ResponseHelper.endTag(ns +"ATTR_NAME"));
                     // the value of WRITEMANDATORY fields is not returned
                     if(sfKey.getPermission() != PermissionType.WRITEMANDATORY)
                     {
                        out.write(ResponseHelper.startTag(ns +"ATTR_VALUE"));
                        out.write(escape(value));
                        out.write(ResponseHelper.endTag(ns +"ATTR_VALUE"));
                     }
                     out.write(ResponseHelper.endTag(ns + xmlEltName));
                  }
               }
            } // while
         }
            else
               writeRawDataElements(data, out);
            
            // The tab element is closed with the same prefixed name used to open it, and the
            // counter moves on so the next tab gets a fresh prefix.
            out.write(ResponseHelper.endTag(ns + tabEltName));
            nsi++;
         } // while tabs
      } // for returnData
         out.write(ResponseHelper.endTag(m_taskName + "QueryResult"));

   }

	/**
	 * @param tabData
	 * @param charToReplace
	 */
	private void cleanSpecialChar(HashMap tabData, String charToReplace) throws Exception {
		// Builds a second map and then swaps its contents into tabData, because keys cannot be
		// renamed while iterating the key set; every key must be a String, since each one is cast.
		// If two keys clean to the same name, the one seen later in iteration order keeps its
		// value.
		Set tabDataKeys = tabData.keySet();
		Iterator itKeys = tabDataKeys.iterator();
		String key = null;
		String value = null;
		String cleanKey = null;
		HashMap newTabData = new HashMap();
		while(itKeys.hasNext()){
			key = (String) itKeys.next();
			value = (String) tabData.get(key);
			cleanKey = TabHandlerHelper.replaceSpecialChar(key, charToReplace);
			newTabData.put(cleanKey, value);
		}
		tabData.clear();
		tabData.putAll(newTabData);
	}
   /**
    * Key prefixes whose Profile keys keep their original name; filled in the static block below.
    */
   private static Vector PROFILE_EXCEPTIONS = new Vector();
   /**
    * Same in-place key rewrite as cleanSpecialChar, but using replaceSpecialChars on every key
    * except those starting with an entry of PROFILE_EXCEPTIONS. For example, a key
    * "ParticipantPolicy3" is kept unchanged.
    */
   private void cleanSpecialChars(HashMap tabData) throws Exception {
      Set tabDataKeys = tabData.keySet();
      Iterator itKeys = tabDataKeys.iterator();
      String key = null;
      String value = null;
      String cleanKey = null;
      HashMap newTabData = new HashMap();
      boolean exception = false;
      while(itKeys.hasNext()){
    	  exception = false;
    	  key = (String) itKeys.next();
          Iterator k = PROFILE_EXCEPTIONS.iterator();
      	while(k.hasNext()){
      		if(key.startsWith((String)k.next())){
      			exception = true;
      			break;
      		}
      	}    	  
    	  value = (String) tabData.get(key);
    	  if (exception) {
    		  cleanKey = key;
    	  	} 
    	  else {
    		  cleanKey = TabHandlerHelper.replaceSpecialChars(key);
    	  }
    	  newTabData.put(cleanKey, value);
      }
      tabData.clear();
      tabData.putAll(newTabData);
   }
    /**
     * Maps each of the five XML special characters to its entity; escape() looks up every
     * character outside CDATA here.
     */
    private static final Map ESCAPE_PAIRS = new HashMap();

      static
      {
         ESCAPE_PAIRS.put(new Character('&'), "&amp;");
         ESCAPE_PAIRS.put(new Character('<'), "&lt;");
         ESCAPE_PAIRS.put(new Character('>'), "&gt;");
         ESCAPE_PAIRS.put(new Character('\''), "&apos;");
         ESCAPE_PAIRS.put(new Character('"'), "&quot;");

         PROFILE_EXCEPTIONS.add("ParticipantPolicy");
      }
    /**
  * write the return data for profileSearch
  * @param out the output writer
  * @exception IOException when there an error writing the output data
  */
   private void writeSearchReturnData(ResponseWriter out) throws IOException, Exception {
   	
   	// m_searchReturnData is an iterator that this method runs to its end, so the results can be
   	// written only once per iterator that is set.
   	if (m_searchReturnData == null)
   	   return;

      if (out.isSingleNamespace()){
      	out.write(ResponseHelper.startTag(m_taskName + "SearchResult"));      	
      }
      else{
         String [] nsAttrs = new String [] {"xmlns=\"http://tews6/xsd/" + m_taskName + "SearchResult" + "\""};
      	out.write(ResponseHelper.startTag(m_taskName + "SearchResult", nsAttrs));      	
      }
      
      if (m_out.isSingleNamespace()){
         ImsStatus status = new ImsStatus(m_transactionId, m_infoMsgs);
         status.write(m_out);
      }      

      // Each item is a map from display name to either a plain String value or a Vector whose
      // element 0 is the ScreenField and element 1 is the String value.
      while(m_searchReturnData.hasNext()){
      	out.write(ResponseHelper.startTag("ResultItem"));      	
         HashMap attrNames = (HashMap) m_searchReturnData.next();
         Set attrs = attrNames.keySet();
         Iterator itAttrs = attrs.iterator();
     
         String attrName;
         Object attrValue;
         while(itAttrs.hasNext()) 
         {
            attrName = (String)itAttrs.next();
            attrValue = attrNames.get(attrName);
            if(attrValue instanceof java.util.Vector){
               Vector sfs = (Vector)attrValue;
               ScreenField sf = (ScreenField) sfs.get(0);
               String value = (String) sfs.get(1);
               String displayName = attrName;
               String attr = sf.getAssociatedAttributeName();
               String eltName = TabHandlerHelper.replaceSpecialChars(attr);
               PermissionType perm = sf.getPermission();               

               out.write(ResponseHelper.startTag(eltName));
               out.write(ResponseHelper.startTag("DISPLAY_NAME"));
               out.write(escape(displayName));
               out.write(ResponseHelper.endTag("DISPLAY_NAME"));
               out.write(ResponseHelper.startTag("ATTR_NAME"));
               out.write(escape(attr));
               out.write(ResponseHelper.endTag("ATTR_NAME"));
               out.write(ResponseHelper.startTag("ATTR_VALUE"));
               // Unlike the query path, ATTR_VALUE is always emitted here, left empty for
               // WRITEMANDATORY fields, and the field's permission follows it as ATTR_PERMISSION.
               if(perm != PermissionType.WRITEMANDATORY)
                  out.write(escape(value));
               out.write(ResponseHelper.endTag("ATTR_VALUE"));
               out.write(ResponseHelper.startTag("ATTR_PERMISSION"));
               out.write(escape(perm.getFriendlyName()));
               out.write(ResponseHelper.endTag("ATTR_PERMISSION"));

               out.write(ResponseHelper.endTag(eltName));
            }
            else{
               out.write(ResponseHelper.startTag(attrName));
               String attr = (String)attrValue;
               out.write(escape(attr));
               out.write(ResponseHelper.endTag(attrName));               
            }
         }
         out.write(ResponseHelper.endTag("ResultItem"));         
      }
      out.write(ResponseHelper.endTag(m_taskName + "SearchResult"));
      
   }
    /**
  * write the return data for profileTaskQuery
  * @param out the output writer
  */
   private void writeTaskQueryReturnData(ResponseWriter out) throws IOException, Exception {
      // Writes one ResultItem/ImsTaskDetails per task map in a fixed element order. Name, Id,
      // Description, State, SubmittedBy, SubmittedTime and CompletedTime must all be present as
      // non-null Strings, because escape() splits its argument; TaskNumber and EventDetails may be
      // missing.
      if (m_taskQueryData == null)
         return;
      
      if (out.isSingleNamespace()){
      	out.write(ResponseHelper.startTag(m_taskName + "Result"));
      }
      else{
         // The default namespace is the fixed TaskStatusQueryResult one, whatever the task name
         // is, although the element itself is named "<task>Result".
         String [] nsAttrs = new String [] {"xmlns=\"http://tews6/xsd/TaskStatusQueryResult\""};
      	out.write(ResponseHelper.startTag(m_taskName + "Result", nsAttrs));
      }

      if (m_out.isSingleNamespace()){
         ImsStatus status = new ImsStatus(m_transactionId, m_infoMsgs);
         status.write(m_out);
      }  

      for(int i=0; i < m_taskQueryData.size(); i++){
      	out.write(ResponseHelper.startTag("ResultItem"));
      	out.write(ResponseHelper.startTag("ImsTaskDetails"));      	
         
         HashMap attrNames = (HashMap) m_taskQueryData.get(i);
         //get the task name
         String taskName =(String) attrNames.get("Name");
         out.write(ResponseHelper.startTag("Name"));
         out.write(escape(taskName));
         out.write(ResponseHelper.endTag("Name"));
         
         //get the task id
         String taskId = (String)attrNames.get("Id"); 
         out.write(ResponseHelper.startTag("Id"));
         out.write(escape(taskId));
         out.write(ResponseHelper.endTag("Id"));
         
         String taskDesc = (String)attrNames.get("Description"); 
         out.write(ResponseHelper.startTag("Description"));
         out.write(escape(taskDesc));
         out.write(ResponseHelper.endTag("Description"));
         
         //get the task state
         String taskState = (String)attrNames.get("State"); 
         out.write(ResponseHelper.startTag("State"));
         out.write(escape(taskState));
         out.write(ResponseHelper.endTag("State"));
         
         //get the task submitted by
         String taskSubmittedBy = (String)attrNames.get("SubmittedBy");
         out.write(ResponseHelper.startTag("SubmittedBy"));
         out.write(escape(taskSubmittedBy));
         out.write(ResponseHelper.endTag("SubmittedBy"));
         
         //get the submission time
         String taskTime = (String) attrNames.get("SubmittedTime");
         out.write(ResponseHelper.startTag("SubmittedTime"));
         out.write(escape(taskTime));
         out.write(ResponseHelper.endTag("SubmittedTime"));
         
         //get the time the task is completed
         String taskComp = (String)attrNames.get("CompletedTime");
         out.write(ResponseHelper.startTag("CompletedTime"));
         out.write(escape(taskComp));
         out.write(ResponseHelper.endTag("CompletedTime"));
         
         //get the task number
         String taskSeqNumber = (String)attrNames.get("TaskNumber");
         if(taskSeqNumber != null)
         {
            out.write(ResponseHelper.startTag("TaskNumber"));
            out.write(escape(taskSeqNumber));
            out.write(ResponseHelper.endTag("TaskNumber"));
         }
         
         //get the event details
         Vector events = (Vector)attrNames.get("EventDetails"); 
     
         // write the event details
         if (events != null && events.size() > 0)
         {
               // Events are nested inside ImsTaskDetails, after TaskNumber, so they come before
               // that element is closed.
               writeTaskQueryEventDetails(out, events);
         }
      out.write(ResponseHelper.endTag("ImsTaskDetails"));
      out.write(ResponseHelper.endTag("ResultItem"));
      }
      out.write(ResponseHelper.endTag(m_taskName + "Result"));
   }
    
    /**
  * write the event details
  * @param out the output writer
  */
   private void writeTaskQueryEventDetails(Writer out, Vector events) throws IOException, Exception {
      // Writes one EventDetails element per map in events, with the same fixed field order and the
      // same non-null rule as the task fields.
      String eventName;
      String eventId;
      String eventState;
      String eventTime;
      String eventDesc;
      String eventCompletedTime;
      
      for(int i=0; i < events.size(); i++){
         out.write(ResponseHelper.startTag("EventDetails"));
      
         HashMap details = (HashMap)events.get(i);
         //get the event name
         eventName = (String)details.get("Name");
         out.write(ResponseHelper.startTag("Name"));
         out.write(escape(eventName));
         out.write(ResponseHelper.endTag("Name"));
         
         //get the event id
         eventId = (String)details.get("Id");
         out.write(ResponseHelper.startTag("Id"));
         out.write(escape(eventId));
         out.write(ResponseHelper.endTag("Id"));
         
         //get the event description
         eventDesc = (String)details.get("Description");
         out.write(ResponseHelper.startTag("Description"));
         out.write(escape(eventDesc));
         out.write(ResponseHelper.endTag("Description"));
         
         //get the event state
         eventState = (String)details.get("State");
         out.write(ResponseHelper.startTag("State"));
         out.write(escape(eventState));
         out.write(ResponseHelper.endTag("State"));
         
         //get the submitted time
         eventTime = (String)details.get("SubmittedTime");
         out.write(ResponseHelper.startTag("SubmittedTime"));
         out.write(escape(eventTime));
         out.write(ResponseHelper.endTag("SubmittedTime"));
         
         //get the completed time
         eventCompletedTime = (String)details.get("CompletedTime");
         out.write(ResponseHelper.startTag("CompletedTime"));
         out.write(escape(eventCompletedTime));
         out.write(ResponseHelper.endTag("CompletedTime"));
         out.write(ResponseHelper.endTag("EventDetails"));
      }
   }
  
   /**
    * Sets the XML content type and opens the output stream at construction time; an IOException
    * from getOutputStream is wrapped in a ServletException.
    */
   public Response(HttpServletResponse response) throws ServletException {
      m_response = response;
      m_response.setContentType("text/xml; charset=utf-8");
      try {
	         ServletOutputStream sos =  m_response.getOutputStream();
         m_out = new ResponseWriter(new BufferedWriter(new OutputStreamWriter(sos, "UTF8")));
      } catch (IOException ioe) {
         throw new ServletException(ioe);
      }
   }

   public void setTransactionId(String transactionId) {
      m_transactionId = transactionId;
   }

   public void setInfoMessages(Vector vecInfo) {
      m_infoMsgs = vecInfo;
   }

   public void setTaskName(String taskName) {
      m_taskName = taskName;
   }
   
   /**
    * Stores the same field as setSoapFault; once it is set, write() emits the fault instead of any
    * status or data.
    */
   public void setFault(SoapFault soapFault){
     m_soapFault = soapFault; 
   }

   /**
    * Only the data vector is stored; the element name passed in is not used when writing.
    */
   public void setReturnData(Vector returnData, String returnElt) {
      m_returnData = returnData;
   }

   public void setSearchReturnData(ListIterator searchReturnData){
      m_searchReturnData = searchReturnData;
   }

   public void setTaskQueryReturnData(Vector returnData) {
      m_taskQueryData = returnData;
   }

   /**
    * Must be called after the setters and the namespace flags, since it reads all of them. Whether
    * it succeeds or throws, the finally block closes Body and Envelope, closes the stream and
    * marks the response as written.
    */
   public void write() throws IOException, Exception {
   	//if the soap message is already written return
   	if(written)
   		return;

      m_response.setContentType("text/xml; charset=utf-8");
      try {
         String [] attrs = new String [] {
            ResponseHelper.soapEnvNameSpaceAttr,
            (m_soapFault != null)?"xmlns:tews=\"http://tews6/wsdl\"":"xmlns=\"http://tews6/wsdl\"",
            ResponseHelper.soapXsdAttr,
            ResponseHelper.soapEncAttr,
            ResponseHelper.soapXsiAttr,
            ResponseHelper.soapSchemaLocAttr
         };

         m_out.write(ResponseHelper.startTag(ResponseHelper.soapEnvelope, attrs));
         if(m_soapFault != null){ 
            m_soapFault.writeHeaders(m_out);
         }        
         m_out.write(ResponseHelper.startTag(ResponseHelper.soapBody));
         
         if(m_soapFault != null)
            m_soapFault.write(m_out, m_transactionId);
         else{        
         //even if the report is empty, always write the status
  		if(!m_out.isSingleNamespace() || (m_taskQueryData == null && m_searchReturnData == null && m_returnData == null)){    
         ImsStatus status = new ImsStatus(m_transactionId, m_infoMsgs);
         status.write(m_out);
  		}
		
         // Each of these returns at once when its data is null, so normally only the section that
         // was set produces output.
         writeTaskQueryReturnData(m_out);         
         writeSearchReturnData(m_out);
         writeReturnData(m_out);
        }
      } catch (IOException ioe) {
	  	throw ioe;
      } catch (Exception e){
      	throw e;
      }
      finally{
      	if(m_out != null)
      	{
            m_out.write(ResponseHelper.endTag(ResponseHelper.soapBody));
            m_out.write(ResponseHelper.endTag(ResponseHelper.soapEnvelope));	
         	m_out.close();
         	written = true;
      	}
      }
   }
    /**
     * Leaves the writer null; the finally block in write() checks for this before closing.
     */
    private Response(){
        m_out = null;
    }
    // escapes XML special characters, leaving CDATA sections untouched
    private String escape(String value){
         StringBuffer result = new StringBuffer();
         Character val = null;
         Character val1 = null;
         Character val2 = null;
         boolean bCDATA = false;
         Set keys = ESCAPE_PAIRS.keySet();
         String tempCData="";
         
         String[] cDataArr = value.split("<!\\[CDATA\\[");

         int i = 0;
         int p = 0;
         for(int j=0; j < cDataArr.length; j++)
         {
            bCDATA = false;
            // A value that starts with the opener splits into a leading empty part, so the CDATA
            // text is still handled by this branch.
            if (j > 0 && cDataArr.length > 1)
            {
               bCDATA = true;
               result.append("<![CDATA[");
               p += 8;
            }
            tempCData = cDataArr[j];

            for(i=0;i< tempCData.length(); p++, i++)
            {
               val = new Character (tempCData.charAt(i));
               // The "]]>" check needs two more characters, so it only runs when at least three
               // characters remain; a "]]>" outside CDATA is also copied as is instead of having
               // its '>' escaped.
               if((i + 2) < tempCData.length())
               {
                  val1 = new Character (tempCData.charAt(i + 1));
                  val2 = new Character (tempCData.charAt(i + 2));
                  if (val.charValue()==']' && val1.charValue()==']' && val2.charValue()=='>' )
                  {
                     bCDATA = false;
                     result.append("]]>");
                     i += 2;
                     continue;
                  }
               }
               if (!keys.contains(val) || bCDATA)
               {
                  result.append(val);
               }
               else
               {
                  result.append(ESCAPE_PAIRS.get(val));
               }
            }
         }
         return result.toString();
    }

    /**
     * Delegates to the shared writer; the flag must be set before write() to take effect.
     */
    public void setSingleNamespace(boolean singleNamespace) {
        m_out.setSingleNamespace(singleNamespace);
    }

    public boolean isSingleNamespace() {
        return m_out.isSingleNamespace();
    }
    
    /**
     * Base names for which a trailing number in a raw element name is moved into an index
     * argument; the set is public and can be changed by other code.
     */
    public static HashSet INDEX_PREFIXES;
    static{
        INDEX_PREFIXES = new HashSet();
        INDEX_PREFIXES.add("currentvalue");
        INDEX_PREFIXES.add("roleactions");
        INDEX_PREFIXES.add("ParticipantPolicy");
        INDEX_PREFIXES.add("ParticipantResolverInput");
        INDEX_PREFIXES.add("ApprovalConditions");
    }
    /**
     * Group 1 is the name up to its last character that is neither a digit nor whitespace, and
     * group 2 is the trailing run of digits; a name containing whitespace, made only of digits, or
     * empty does not match.
     */
    private static Pattern pattern = Pattern.compile("([^\\s]*[^\\s\\d])(\\d*)");
    
    /**
     * Writes a map of maps as nested elements, recursing for Map values. For "currentvalue12" the
     * name becomes "currentvalue" with index 12, while "foo12" keeps its full name with index -1,
     * because foo is not in INDEX_PREFIXES.
     */
    private void writeRawDataElements(Map data, Writer out)
        throws IOException
    {
        Matcher matcher = pattern.matcher("");
        for(Iterator elements = data.entrySet().iterator(); elements.hasNext();) {
            Map.Entry element = (Map.Entry)elements.next();
            String elementName = TabHandlerHelper.replaceSpecialChars((String)element.getKey());
            Object elementValue = element.getValue();
            int elementIndex = -1;
            matcher.reset(elementName);
            if(!matcher.matches())
                throw new IllegalArgumentException(elementName + " is not a valid element name");
            if(matcher.group(2).length() > 0 && INDEX_PREFIXES.contains(matcher.group(1))) {
                elementName = matcher.group(1);
                // A digit run too long for an int makes parseInt throw a NumberFormatException.
                elementIndex = Integer.parseInt(matcher.group(2));
            }
            // Null values and empty Strings, as judged by UtilMethods.empty, become a single
            // self-closing element.
            if(elementValue == null || (elementValue instanceof String) && UtilMethods.empty((String)elementValue)) {
                out.write(ResponseHelper.startEndTag(elementName, elementIndex));
                continue;
            }
            out.write(ResponseHelper.startTag(elementName, elementIndex));
            // A value that is neither a String nor a Map produces only an empty start and end tag
            // pair.
            if(elementValue instanceof String)
                out.write(escape((String)elementValue));
            else
                if(elementValue instanceof Map)
                    writeRawDataElements((Map)elementValue, out);
            // The end tag uses the name without its index digits, which matches how the start tag
            // was named.
            out.write(ResponseHelper.endTag(elementName));
        }

    }
    
    /**
     * Read from the shared writer; write() itself never looks at this flag.
     */
    public boolean isNoNamespaceOnSoapFaultsHeader(){
        return m_out.isNoNamespaceOnSoapFaultsHeader();
    }
    
    public void setNoNamespaceOnSoapFaultsHeader(boolean noNamespaceOnSoapFaultsHeader){
        m_out.setNoNamespaceOnSoapFaultsHeader(noNamespaceOnSoapFaultsHeader);
    }

   }
