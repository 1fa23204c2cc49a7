/*
 * Builds an internal aux data provider and its element tree from the SAX events of an XML
 * document. startDocument resets the counters and seeds the precedence stack. Each startElement
 * creates either the provider, for the first element, or a child of parentElement, and then
 * descends into it. Each endElement climbs back to the parent and advances the sibling counter.
 * Messages go to the given PrintWriter and to the debug log, and the element, warning and error
 * counts can be read once parsing ends. precedenceStack is created only in startDocument, so the
 * parser must call it before any element callback.
 */
package com.talbevel.ims.auxdata;

import com.talbevel.ims.TheContainer;
import com.talbevel.ims.businessprocess.AuxDataService;
import com.talbevel.ims.util.Localizer;

import java.io.PrintWriter;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *SAX compatible doc reader for storing aux data
 */
public class AuxDocumentReader extends DefaultHandler {
    private PrintWriter log;
    public static final String NAME_ATTRIBUTE = "name";
    public static final String DISPLAYNAME_ATTRIBUTE = "displayName";
    public static final String UNKNOWN_NAME = "unknown_name_";
    /**
     * Suffix for generated names; startDocument does not reset it, so a reader reused for a second
     * document keeps counting from where it stopped.
     */
    private int unknownNameIndex = 1;
    private AuxDataService auxDataService;
    /**
     * The element whose children are being read; null until the first element arrives.
     */
    private AuxDataElement parentElement = null;
    private AuxDataProvider provider = null;
    /**
     * Holds one Integer per open element level: the precedence the next child at that level will
     * get.
     */
    private Stack  precedenceStack;
    private String providerName;
    private String providerDescription;
    private int    providerPrecedence;
    private int    elementCount = 0;
    private int    warnings = 0;
    private int    errors = 0;
    private Localizer loc;
    private Localizer eloc;

    /**
     *  Public constructor
     */
    public AuxDocumentReader(PrintWriter log, AuxDataService auxDataService
                            ,String providerName, String providerDescription, int providerPrecedence) {
        this.log = log;
        this.auxDataService  = auxDataService;
        this.providerName    = providerName;
        this.providerDescription = providerDescription;
        this.providerPrecedence  = providerPrecedence;
        this.loc  = Localizer.getInstance();
        this.eloc = Localizer.getInstance("resourceBundles.IMSExceptions");
    }

    /**
     * Called when start document
     * @throws SAXException
     */
    public void startDocument() throws SAXException {
        precedenceStack = new Stack();
        // Base counter for the document element's level. The document element itself is created
        // with precedence 0 and never reads it.
        precedenceStack.push(new Integer(1));
        this.elementCount = 0;
        this.warnings = 0;
        this.errors = 0;
    }

    /**
     * Callback from SAX parser.  
     * @param uri fully qualified URI
     * @param localName tag name without namespace
     * @param qName tag name including namespace
     * @throws SAXException
     */
    public void endElement(String uri, String localName,
            String qName) throws SAXException
    {
        TheContainer.logDebugMessage("Closing element " + qName);
        // Drops the closing element's own child counter, then bumps its parent's counter. For
        // example, after the first child closes under a parent whose counter was 1, the counter
        // becomes 2, so the next sibling gets precedence 2.
        precedenceStack.pop();
    	int newPrecedence = ((Integer)precedenceStack.pop()).intValue()+1;
    	precedenceStack.push(new Integer(newPrecedence));
        // Climbs back up so that following siblings attach to the right parent; this relies on
        // persistence returning the parent of the element just closed.
        parentElement = parentElement.getParent();
    }

    /**
     * Callback from SAX parser.
     * @param uri fully qualified URI
     * @param localName tag name without namespace
     * @param qName tag name including namespace
     * @param attributes list of attributes passed to the tag
     */
    public void startElement(String uri, String localName,
            String qName, Attributes attributes) throws SAXException
    {
        TheContainer.logDebugMessage("Opening element " + qName);
        String name = attributes.getValue(NAME_ATTRIBUTE);
        // An element without a name attribute gets a generated name such as "unknown_name_1", and
        // the case is counted as a warning.
        if (name == null) {
            name = UNKNOWN_NAME + Integer.toString(unknownNameIndex++);
            logMessage(loc.getFormattedString("auxdata.warning.name", new String[]{name}));
            warnings++;
        }

        String displayName = attributes.getValue(DISPLAYNAME_ATTRIBUTE);
        // With no displayName attribute, the name is shown instead.
        if (displayName == null) {
            displayName = name;
        }
        // lets use the value of the Qname for the element type
        String type = qName;

        // Stays 0 for the provider's root element; every other element takes the current counter
        // at its level.
        int precedence = 0;
        
        AuxDataElement newElement = null;
            
        // Only the first element creates the provider, and that element becomes its root. Every
        // later element is stored as a child of parentElement.
        if( provider == null ) 
        {
            // the first element becomes the provider's root element
            provider = auxDataService.createInternalAuxDataProvider(providerName
                                                                   ,providerDescription
                                                                   ,providerPrecedence
                                                                   ,"" // no filename
                                                                   ,name
                                                                   ,type
                                                                   ,displayName);
            newElement = provider.getProviderRootElement();
            String messageParams[] = { provider.getDisplayName(), provider.getDescription(), provider.getId() };
            logMessage( loc.getFormattedString( "auxdata.provider.created", messageParams ) );
        }
        else
        {
            precedence = ((Integer)precedenceStack.peek()).intValue();
            newElement = auxDataService.createInternalAuxDataElement( parentElement, name, type, displayName, precedence );
        }
        String messageParams[] = { newElement.getName(), newElement.getType(), newElement.getDisplayName(), 
        		Integer.toString( precedence ), newElement.getId() };
        logMessage( loc.getFormattedString( "auxdata.element.created", messageParams ) );
        elementCount ++;
        // Opens a fresh counter for the children of the new element, so its first child gets
        // precedence 1.
        precedenceStack.push(new Integer(1));
        parentElement = newElement;
    }

    private void logMessage(String message) {
        log.println(message);
        log.flush();
        TheContainer.logDebugMessage(message);
    }
    
    public int getElementCount() {
        return elementCount;
    }


    /**
     * Logs the parse message and a general failure text, counts one error, then rethrows, which
     * stops the parse.
     */
    public void fatalError(SAXParseException e) throws SAXException
    {
        logMessage( eloc.getFormattedString( "3305"
                                           ,new String[]{ e.getMessage() }));
        logMessage( eloc.getLocalizedString( "3303" ));
        this.errors++;
        throw e;
    }
    
    /**
     * Warnings take the same path as fatal errors: each one is counted in errors, not warnings,
     * and ends the parse.
     */
    public void warning(SAXParseException e) throws SAXException
    {
        fatalError(e);
    }

    public int getErrors() { 
        return this.errors;
    }

    public int getWarnings() { 
        return this.warnings;
    }
}
