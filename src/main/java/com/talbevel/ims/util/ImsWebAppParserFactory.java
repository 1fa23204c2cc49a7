package com.talbevel.ims.util;

import com.talbevel.IdmutilsSchemaResourceAnchor;
import com.talbevel.ImsconfigSchemaResourceAnchor;
import com.talbevel.ims.businessprocess.InternalServiceAccessor;
import com.talbevel.imsconfig.parser.InputFileParser;
import com.talbevel.imsconfig.parser.InputFileParserFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Factory that creates input file parsers for the Management and User Console
 *
 */
public class ImsWebAppParserFactory extends InputFileParserFactory
{
    /**
     * Token used to define IME installation directory.
     */
    public static final String IME_TOKEN = "@IME/";
    public static final String FILEIME_TOKEN= "file:/"+IME_TOKEN;

    public static final String WEBINF_PREFIX = "webinf://";
    public static final String METAINF_PREFIX = "metainf://";
    public static final String IDMUTILS_PREFIX = "idmutils://";
    public static final String IMSCONFIG_PREFIX = "imsconfig://";

    /** Path for templates. */
    public static final String TEMPLATE_PATH = WEBINF_PREFIX + "Template/";

    /** Path where the IME is installed (ends with a '/'). */
    protected static final String IME_PATH = "/";
    /** Path where WEB App is installed (ends with a '/'). */
    public static final String WEBINF_PATH = "/WEB-INF/";
    public static final String METAINF_PATH = "/META-INF/";
    /** Path for install schema files (ends with a '/'). */
    protected static final String SCHEMA_PATH = "/schema/";

    private static final String SLASH_CHAR = "/";

    private static final IdmutilsSchemaResourceAnchor m_anchorIdmutils
        = new IdmutilsSchemaResourceAnchor();
    private static final ImsconfigSchemaResourceAnchor m_anchorImsconfig
        = new ImsconfigSchemaResourceAnchor();

    private ServletContext context = null;

    /**
     * Default Constructor
     */
    public ImsWebAppParserFactory ()
    {
        super();
        context = null;
    }

    /**
     * Constructor taking in a servlet context, used as a fallback to get the
     * real path of resources under the web application.
     */
    public ImsWebAppParserFactory (ServletContext context)
    {
        this.context = context;
    }

    /**
     * Returns absolute path to the WEB-INF directory under the server's
     * deployment directory.
     *
     * @return absolute path
     */
    public String getWebInfFullPath ()
    {
        String path = null;
        URL pathURL = InternalServiceAccessor.getManagementConsoleResource(WEBINF_PATH);

        path = pathURL.toString();
        if (!path.endsWith(SLASH_CHAR))
            path = path + SLASH_CHAR;

        return path;
    }

    /**
     * Returns absolute path to the META-INF directory under the server's
     * deployment directory.
     *
     * @return absolute path
     */
    public String getMetaInfFullPath()
    {
        String path = null;
        URL pathURL = InternalServiceAccessor.getUserConsoleResource(METAINF_PATH);

        path = pathURL.toString();
        if (!path.endsWith(SLASH_CHAR))
            path = path + SLASH_CHAR;

       return path;
    }

    /**
     * Returns absolute path to the Install Management Environment("IME") directory under the server's
     * deployment directory
     *
     * @return absolute path
     */
    public String getIMEFullPath()
    {
        String path = null;
        path = getWebInfFullPath();
        if (path != null)
            path = path.substring(0, path.length() - WEBINF_PATH.length()) + SLASH_CHAR;
        return path;
    }

    /**
     * Creates a parser whose entity resolver looks into the console's resources.
     *
     * @param  bXML  passed on to the base factory
     */
    public InputFileParser createInputFileParser (boolean bXML)
    {
        InputFileParser parser = super.createInputFileParser(bXML);
        parser.setEntityResolver(new ImsWebAppEntityResolver(this.context));
        return parser;
    }

    /**
     * ImsWebAppEntityResolver is an entity resolver for the Management and User
     * Console. The resolveEntity() method specializes the EntityResolver to look
     * into the correct directories.
     */
    protected class ImsWebAppEntityResolver implements InputFileParser.ICustomEntityResolver
    {
        protected EntityResolver m_baseEntityResolver;

        private ServletContext context = null;

        public ImsWebAppEntityResolver()
        {
            super();
        }

        public ImsWebAppEntityResolver(ServletContext context)
        {
            this.context = context;
        }

        public void setBaseResolver(EntityResolver baseEntityResolver)
        {
            m_baseEntityResolver = baseEntityResolver;
        }

        public InputSource resolveEntity (String publicId, String systemId)
            throws SAXException, IOException
        {
            InputSource retSource = null;
            try
            {
                InputStream inputStream = null;
                try
                {
                    URL idURL = null;
                    // For this, we always look into the WebInf resource since
                    // this is the Console.
                    if(systemId.startsWith(WEBINF_PREFIX))
                    {
                        try
                        {
                            // Look the resource up through the Management Console
                            inputStream = InternalServiceAccessor.getManagementConsoleResource(WEBINF_PATH +
                            systemId.substring(WEBINF_PREFIX.length())).openStream();
                        }
                        catch (Exception e)
                        {
                            if (context != null)
                            {
                                // Use the ServletContext to look for the
                                // WEB-INF if we can't find it with the console
                                String path = context.getRealPath(WEBINF_PATH +
                                    systemId.substring(WEBINF_PREFIX.length()));
                                inputStream = new File(path).toURL().openStream();
                            }
                        }

                    }
                    // otherwise, we possibly look into the META-INF
                    else if(systemId.startsWith(METAINF_PREFIX))
                    {
                        inputStream = InternalServiceAccessor.getUserConsoleResource(
                            METAINF_PATH + systemId.substring(METAINF_PREFIX.length())).openStream();
                    }
                    else if(systemId.startsWith(IDMUTILS_PREFIX))
                    {
                        inputStream = m_anchorIdmutils.getClass().getClassLoader().
                            getResourceAsStream(systemId.substring(IDMUTILS_PREFIX.length()));
                    }
                    else if(systemId.startsWith(IMSCONFIG_PREFIX))
                    {
                        inputStream = m_anchorImsconfig.getClass().getClassLoader().
                            getResourceAsStream(systemId.substring(IMSCONFIG_PREFIX.length()));
                    } else {
                        int iIndex = systemId.indexOf(IME_TOKEN);
                        if(iIndex>=0){
                        	try
                        	{
                        	    inputStream = InternalServiceAccessor.getManagementConsoleResource(
                        		SLASH_CHAR+systemId.substring(iIndex+IME_TOKEN.length())).openStream();
                        	}
                        	catch(Exception e)
                        	{
                        	    if(context!=null)
                        	    {
	                        		String path = context.getRealPath(SLASH_CHAR+
			                            systemId.substring(iIndex+IME_TOKEN.length()));
			                        inputStream = new File(path).toURL().openStream();
			                    }
                        	}
                        }
                        else
                        {
                        	//Let's try anyway.
                        	idURL = new URL(systemId);
                        	if(idURL!=null)
                        		inputStream = idURL.openConnection().getInputStream();

                        }
                    }
                }
                catch(MalformedURLException mue)
                {
                    inputStream = InternalServiceAccessor.getConsoleClassLoader().
                    getResourceAsStream(systemId);
                }

                if (inputStream != null)
                    retSource = new InputSource(inputStream);
                else
                {
                    if(m_baseEntityResolver != null)
                        retSource = m_baseEntityResolver.resolveEntity(publicId, systemId);
                }
            }
            catch(Exception e)
            {
                if (m_baseEntityResolver != null)
                    retSource = m_baseEntityResolver.resolveEntity(publicId, systemId);
            }
            return retSource;
        }
    }
}
