package com.talbevel.imsconfig.parser;

import com.talbevel.imsconfig.model.ObjectModel;
import com.talbevel.imsconfig.model.ObjectModelManager;
import com.talbevel.imsconfig.model.directory.DirectoryObjectModel;
import com.talbevel.imsconfig.model.environment.EnvironmentObjectModel;
import com.talbevel.imsconfig.model.environment.TemplateObjectModel;
import com.talbevel.imsconfig.model.environment.settings.EnvironmentSettingsObjectModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a configuration file into object models (SAX). Substitutions are applied to every
 * attribute value and text: keys starting with '@' are replaced wherever they occur, keys
 * ending with ObjectModelManager.WILDCARD_SUBSTITUTE replace the prefix of values that start
 * with the rest of the key; other keys are ignored. Entities and the files that an
 * environment names are looked up through the entity resolver.
 */
public class InputFileParser
{
    /**
     * An entity resolver that falls back to a base resolver for the system ids it does not know.
     */
    public interface ICustomEntityResolver extends EntityResolver
    {
        public void setBaseResolver(EntityResolver baseEntityResolver);
    }

    private EntityResolver m_resolver;

    /**
     * @param loader  class loader for system ids that are not URLs
     */
    public InputFileParser(final ClassLoader loader)
    {
        m_resolver = new EntityResolver()
        {
            public InputSource resolveEntity(String publicId, String systemId) throws IOException
            {
                InputStream in;
                try
                {
                    in = new URL(systemId).openStream();
                }
                catch (MalformedURLException e)
                {
                    in = loader.getResourceAsStream(systemId);
                }
                if (in == null)
                    return null;
                InputSource source = new InputSource(in);
                source.setSystemId(systemId);
                return source;
            }
        };
    }

    /**
     * The resolver is used first; the parser's own resolver becomes its base resolver.
     */
    public void setEntityResolver(ICustomEntityResolver resolver)
    {
        resolver.setBaseResolver(m_resolver);
        m_resolver = resolver;
    }

    /**
     * Opens the file with the given system id through the entity resolver.
     */
    public InputSource resolve(String systemId) throws Exception
    {
        InputSource source = m_resolver.resolveEntity(null, systemId);
        if (source == null)
            throw new IOException("Cannot find " + systemId);
        return source;
    }

    /**
     * Parses the file and returns the model of its root element.
     */
    public ObjectModel parse(InputSource source, Hashtable substitutions) throws Exception
    {
        final Substitutions subs = new Substitutions(substitutions);
        final LinkedList<ObjectModel> stack = new LinkedList<ObjectModel>();
        final ObjectModel[] root = new ObjectModel[1];
        DefaultHandler handler = new DefaultHandler()
        {
            public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
            {
                return m_resolver.resolveEntity(publicId, systemId);
            }

            public void startElement(String uri, String localName, String qName, Attributes attrs)
            {
                AttributesImpl values = new AttributesImpl(attrs);
                for (int i = 0; i < values.getLength(); i++)
                    values.setValue(i, subs.apply(values.getValue(i)));
                ObjectModel model = stack.isEmpty() ? createModel(qName, values) : new ObjectModel(qName, values);
                if (stack.isEmpty())
                    root[0] = model;
                else
                    stack.getLast().addChild(model);
                stack.addLast(model);
            }

            public void endElement(String uri, String localName, String qName)
            {
                ObjectModel model = stack.removeLast();
                model.setText(subs.apply(model.getText()));
            }

            public void characters(char[] ch, int start, int length)
            {
                stack.getLast().appendText(new String(ch, start, length));
            }

            public void error(org.xml.sax.SAXParseException e) throws SAXException
            {
                throw e;
            }
        };
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.newSAXParser().parse(source, handler);
        return root[0];
    }

    /**
     * The model of a file's root element: ImsDirectory, ImsEnvironment, ImsTemplate and
     * EnvironmentSettings have their own models.
     */
    protected ObjectModel createModel(String name, Attributes attrs)
    {
        if (DirectoryObjectModel.ELEMENT.equals(name))
            return new DirectoryObjectModel(attrs);
        if (EnvironmentObjectModel.ELEMENT.equals(name))
            return new EnvironmentObjectModel(attrs);
        if (TemplateObjectModel.ELEMENT.equals(name))
            return new TemplateObjectModel(attrs);
        if (EnvironmentSettingsObjectModel.ELEMENT.equals(name))
            return new EnvironmentSettingsObjectModel(attrs);
        return new ObjectModel(name, attrs);
    }

    /**
     * The substitution table, longest keys first, so that a longer key wins over its prefix.
     */
    private static class Substitutions
    {
        private final List<Map.Entry<String, String>> m_tokens = new ArrayList<Map.Entry<String, String>>();
        private final List<Map.Entry<String, String>> m_prefixes = new ArrayList<Map.Entry<String, String>>();

        Substitutions(Hashtable table)
        {
            if (table != null)
            {
                for (Object o : table.entrySet())
                {
                    Map.Entry e = (Map.Entry) o;
                    String key = String.valueOf(e.getKey());
                    String value = String.valueOf(e.getValue());
                    if (key.endsWith(ObjectModelManager.WILDCARD_SUBSTITUTE))
                        m_prefixes.add(new java.util.AbstractMap.SimpleEntry<String, String>(
                            key.substring(0, key.length() - ObjectModelManager.WILDCARD_SUBSTITUTE.length()), value));
                    else if (key.startsWith("@"))
                        m_tokens.add(new java.util.AbstractMap.SimpleEntry<String, String>(key, value));
                }
            }
            Comparator<Map.Entry<String, String>> longestFirst = new Comparator<Map.Entry<String, String>>()
            {
                public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b)
                {
                    return b.getKey().length() - a.getKey().length();
                }
            };
            Collections.sort(m_tokens, longestFirst);
            Collections.sort(m_prefixes, longestFirst);
        }

        String apply(String value)
        {
            for (Map.Entry<String, String> e : m_prefixes)
            {
                if (value.startsWith(e.getKey()))
                {
                    value = e.getValue() + value.substring(e.getKey().length());
                    break;
                }
            }
            for (Map.Entry<String, String> e : m_tokens)
                value = value.replace(e.getKey(), e.getValue());
            return value;
        }
    }
}
