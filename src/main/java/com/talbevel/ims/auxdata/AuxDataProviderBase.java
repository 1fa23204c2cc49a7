package com.talbevel.ims.auxdata;

import com.talbevel.ims.util.Localizer;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * implements basic interface for AuxDataProviders
 */
public abstract class AuxDataProviderBase
	implements AuxDataProvider
{

	String id;
	int precedence; 
	String description;
	String displayName;

	/**
	 * constructor
	 * 
	 * @param id a unique id identifying this aux data provider
	 * @param prec the precendece of this element in relation to other aux data providers
	 */
	public AuxDataProviderBase( String id, int prec, String description, String displayName  )
	{
		// The id is kept as given. The description and display name are stored escaped, so the
		// getters and compareTo all see the escaped text. For example, "R&D (old)" is stored as
		// "R&amp;D &#40;old&#41;".
		this.id = id;
		precedence = prec;
		// escape markup characters in the description and display name
		this.description = escape(description);
		this.displayName = escape(displayName);
	}

	public String getDescription()
	{
		return Localizer.getInstance().getConditionallyLocalizedString( description );
	}
	
	public String getDescription( Locale locale )
	{
		return Localizer.getInstance( locale ).getConditionallyLocalizedString( description );
	}
	
	public String getDisplayName()
	{
		return Localizer.getInstance().getConditionallyLocalizedString( displayName );
	}
	
	public String getDisplayName( Locale locale )
	{
		return Localizer.getInstance( locale ).getConditionallyLocalizedString( displayName );
	}
	
	public int getPrecedence()
	{ 
		return precedence;
	}

	public String getId()
	{
		return id;
	}

	public int compareTo(Object o)
	{
		// A null argument ranks below every provider.
		if (o == null)
		{
			return 1;
		}

		// Any argument that is not an AuxDataProvider throws ClassCastException.
		AuxDataProvider prov = (AuxDataProvider) o;
		
		// 
		// order on precedence, then display name, then description
		//
		int comparison = precedence - prov.getPrecedence();
		if( comparison != 0 )
		{
		    return comparison;
		}
		comparison = getDisplayName().compareTo( prov.getDisplayName() );
		if( comparison != 0 )
		{
		    return comparison;
		}
		return getDescription().compareTo( prov.getDescription() );
	}

	
	
    /**
     * Write all of the aux data contained by this provider.  If for example, this
     * aux data provider reads from a file, then this method should write the file
     * of aux data to the given OutputStream so that the text identical to the
     * original would be displayed.
     * 
     */
    public void export(OutputStream os) throws Exception
    {
        // Writes the provider tree as indented UTF-8 XML, starting from the provider root element.
        StreamResult streamResult = new StreamResult( os );
        
        SAXTransformerFactory transformFactory = (SAXTransformerFactory)
        SAXTransformerFactory.newInstance();
        TransformerHandler th = transformFactory.newTransformerHandler();
        Transformer serializer = th.getTransformer();
        serializer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
        serializer.setOutputProperty( OutputKeys.INDENT, "yes" );
     
        th.setResult( streamResult );
        th.startDocument();
        export( th, getProviderRootElement() );
        th.endDocument();
        // The caller owns the stream: it is flushed so the document reaches it, but it is not
        // closed here.
        os.flush();
    }
    
    /**
     * Recursive, so depth follows tree depth. The element type becomes the tag name, and the name
     * and raw (unlocalized) display name become attributes. These are the same three things
     * AuxDocumentReader reads back.
     */
    private void export( TransformerHandler th, AuxDataElement element ) throws SAXException
    {

		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute( "", "", "name", "xs:string", element.getName() );
		attrs.addAttribute( "", "", "displayName", "xs:string", element.getRawDisplayName() );
		th.startElement( "", "", element.getType(), attrs ); 
		for( Iterator i = element.getChildren().iterator(); i.hasNext(); )
		{
			export( th, (AuxDataElement)i.next() );
		}
		th.endElement( "", "", element.getType() );
        
    }

    //escape html
    private static String escape(String s)
    {
		
		// for null strings return null
		if (s == null) {
			return null;
		}

		char[] chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		// The extra 50 chars leave room for entity expansion; the buffer still grows if more is
		// needed.
		StringBuffer escaped = new StringBuffer(chars.length + 50);
		for (int i = 0; i < chars.length; ++i) {
			switch (chars[i]) {
				case '"':
					escaped.append("&quot;");
					break;
				case '#':
					escaped.append("&#35;");
					break;
				case '&':
					// An '&' that begins one of the five listed entity texts is copied as is;
					// every other '&' becomes &amp;.
					String escapeStr = s.substring(i);
					if ( !escapeStr.startsWith("&lt;") && !escapeStr.startsWith("&gt;") &&
						 !escapeStr.startsWith("&amp;") && !escapeStr.startsWith("&quot;") && !escapeStr.startsWith("&#39;") )
				 		escaped.append("&amp;");
					else {
						int end = s.indexOf(';', i);
						escaped.append(s.substring(i, end + 1));
						i = end;
					}
					break;
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '\'':
					escaped.append("&#39;");
					break;
				case '(' :
					escaped.append("&#40;");
					break;
				case ')' :
					escaped.append("&#41;");
					break;
				case '/' :
					escaped.append("&#47;");
					break;
				case ';' :
					escaped.append("&#59;");
					break;
				default:
					escaped.append(chars[i]);
			}
		}  
		return escaped.toString();
    }
}
