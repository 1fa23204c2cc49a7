/*
 * Routes SAX start and end events for the elements of a SOAP request to per-element handlers and
 * tracks the parse state those handlers return. A static table, built once, maps each handler's
 * name to its instance. Names with no entry go to a task element handler, and elements met while
 * the state is in the SOAP header go to a header block handler. startElement saves the old state
 * before dispatching and endElement restores it, except that closing the header or body resets the
 * state to SOAP_ENV_START.
 */
package com.talbevel.ims.tews6;

import com.talbevel.ims.tews6.handlers.ActionHandler;
import com.talbevel.ims.tews6.handlers.AdminIdHandler;
import com.talbevel.ims.tews6.handlers.AdminPasswordHandler;
import com.talbevel.ims.tews6.handlers.ConnectionIdHandler;
import com.talbevel.ims.tews6.handlers.DelegatorIdHandler;
import com.talbevel.ims.tews6.handlers.IHandler;
import com.talbevel.ims.tews6.handlers.NoNamespaceOnFaultsHandler;
import com.talbevel.ims.tews6.handlers.PublicTaskContextHandler;
import com.talbevel.ims.tews6.handlers.SoapBodyHandler;
import com.talbevel.ims.tews6.handlers.SoapEnvelopeHandler;
import com.talbevel.ims.tews6.handlers.SoapHeaderBlockHandler;
import com.talbevel.ims.tews6.handlers.SoapHeaderHandler;
import com.talbevel.ims.tews6.handlers.SubmitActionHandler;
import com.talbevel.ims.tews6.handlers.TaskContextHandler;
import com.talbevel.ims.tews6.handlers.TaskElementHandler;
import com.talbevel.ims.tews6.handlers.TransactionIdHandler;
import com.talbevel.ims.tews6.handlers.WorkItemIdHandler;

import java.text.ParseException;
import java.util.Hashtable;

import org.xml.sax.Attributes;

public class RequestElements implements IHandler
{
	private TewsSOAPState m_state  = TewsSOAPState.UNDEFINED;
	/**
	 * Holds one saved value, written by the latest startElement, so endElement restores only the
	 * state from before the most recent start.
	 */
	private TewsSOAPState previous_state  = TewsSOAPState.UNDEFINED;
	/**
	 * Shared by every instance. If two handlers report the same name(), the later put replaces the
	 * earlier one.
	 */
	static Hashtable  elements = null;
	static TaskElementHandler  teh = null;
	static SoapHeaderBlockHandler  hbh = null;
	/**
	 * Both hold handler names and are also used as suffixes to recognise context elements.
	 */
	static String PUBLIC_TASK_CONTEXT = "";
	static String TASK_CONTEXT = "";
	
    static
    {
		elements = new Hashtable();
		
		TaskContextHandler tcth = new TaskContextHandler();
		elements.put(tcth.name(), tcth);
		TASK_CONTEXT = tcth.name();
		
		PublicTaskContextHandler ptcth = new PublicTaskContextHandler();
		elements.put(ptcth.name(), ptcth);
		PUBLIC_TASK_CONTEXT = ptcth.name();
		
		AdminIdHandler aih = new AdminIdHandler();
		elements.put(aih.name(), aih);
		
		AdminPasswordHandler aph = new AdminPasswordHandler();
		elements.put(aph.name(), aph);
		
		TransactionIdHandler tih = new TransactionIdHandler();
		elements.put(tih.name(), tih);
		
		ConnectionIdHandler cih = new ConnectionIdHandler();
		elements.put(cih.name(), cih);
		
		WorkItemIdHandler wih = new WorkItemIdHandler();
		elements.put(wih.name(), wih);
		
		DelegatorIdHandler dih = new DelegatorIdHandler();
		elements.put(dih.name(), dih);
		
		NoNamespaceOnFaultsHandler npof = new NoNamespaceOnFaultsHandler();
		elements.put(npof.name(), npof);
		
		ActionHandler ah = new ActionHandler();
		elements.put(ah.name(), ah);
		
		SubmitActionHandler sah = new SubmitActionHandler();
		elements.put(sah.name(), sah);
		
		SoapEnvelopeHandler seh = new SoapEnvelopeHandler();
		elements.put(seh.name(), seh);
		
		SoapHeaderHandler shh = new SoapHeaderHandler();
		elements.put(shh.name(), shh);
		
		SoapBodyHandler sbh = new SoapBodyHandler();
		elements.put(sbh.name(), sbh);
		
		// teh and hbh are kept out of the table, so they are reached only through the fallback and
		// header-block routes.
		teh = new TaskElementHandler();
		
		hbh = new SoapHeaderBlockHandler();
    }

	public String name()
	{
		return "";
	}
	
	public TewsSOAPState startElement(String namespaceURI, String sName, String qName, Attributes attrs, XmlHandler parentHandler) throws ParseException
	{
		// Saved before the white-list check, so even a skipped element overwrites the saved state.
		previous_state = m_state;
		if (checkWhiteList(sName))
		{
			// If this is a element which we know about but don't care about, ignore it
			return m_state;			
		}
		
		// If there is any SOAP header block element, process it
		if ((m_state == TewsSOAPState.SOAP_HEADER_START || m_state == TewsSOAPState.SOAP_HEADER_BLOCK) && !sName.endsWith(TASK_CONTEXT))
		{
			// Elements inside the SOAP header block other than the task context go to the header block handler
			m_state =hbh.startElement(namespaceURI, sName, qName, attrs, parentHandler);
			
		}
		else
		{
			// This branch also takes context elements inside the header, which bypass hbh. A
			// longer name ending in a context handler's name is reduced to that name so the table
			// lookup finds it.
			if (sName.endsWith(TASK_CONTEXT))
				sName = getTaskContext(sName);
			
			IHandler  handler = (IHandler)elements.get(sName);
			
			if (handler == null)
				m_state = teh.startElement(namespaceURI, sName, qName, attrs, parentHandler);
			else
				m_state =handler.startElement(namespaceURI, sName, qName, attrs, parentHandler);
			
		}
		
		return m_state;
		
	}

	/**
	 * Routing uses m_state as left by the latest startElement, so a header element's end goes to
	 * hbh just as its start did.
	 */
	public void endElement(String namespaceURI, String sName, String qName, String data, XmlHandler parentHandler) throws ParseException
	{
			if ((m_state == TewsSOAPState.SOAP_HEADER_START || m_state == TewsSOAPState.SOAP_HEADER_BLOCK))
			{
				// Elements inside the SOAP header block go to the header block handler
				hbh.endElement(namespaceURI, sName, qName, data, parentHandler);
			}
			else
			{
				if (sName.endsWith(TASK_CONTEXT))
					sName = getTaskContext(sName);
				
				IHandler  handler = (IHandler)elements.get(sName);
				
				if (handler == null)
					teh.endElement(namespaceURI, sName, qName, data, parentHandler);
				else
					handler.endElement(namespaceURI, sName, qName, data, parentHandler);
			}

	        // sName may already have been reduced to a context name above. It is compared with the
	        // names of freshly built handler instances.
	        if (sName.equals(new SoapHeaderHandler().name()) || sName.equals(new SoapBodyHandler().name()))
	        {
				m_state = TewsSOAPState.SOAP_ENV_START;
	        }
	        else
	        {
	        	m_state = previous_state;
	        }
	        
	        return;
	}
		
    private String getTaskContext(String name)
    {
        // The public name is tested first; any other name ending in TASK_CONTEXT maps to
        // TASK_CONTEXT.
        return  ((name.endsWith(PUBLIC_TASK_CONTEXT)) ? PUBLIC_TASK_CONTEXT : TASK_CONTEXT);	
    }
    
    private static String whiteList;
    
    private boolean checkWhiteList(String testStr)
    {
        // A name matches only when it equals a whole entry of the list string; whiteList is null
        // until addWhiteList runs, so that must happen before parsing.
        for (String entry : whiteList.split("[^\\w.:-]+"))
    	{
    		if (entry.equals(testStr))
    			return true;
    	}	
    	return false;
    }
    
    protected static void addWhiteList(String list)
    {
    	// Replaces the whole list for all instances at once.
    	whiteList = list;
    }
}
