package com.talbevel.imsconfig.model;

import com.talbevel.imsconfig.ImsConfig;
import com.talbevel.llsdk6.imsapi.ImsApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * One element of a configuration file: its name, attributes, text and child elements. The
 * top-level elements of the files are subclasses that also know how to apply themselves.
 */
public class ObjectModel
{
    private final String m_name;
    private final AttributesImpl m_attributes;
    private final List<ObjectModel> m_children = new ArrayList<ObjectModel>();
    private final StringBuilder m_text = new StringBuilder();

    public ObjectModel(String name, Attributes attributes)
    {
        m_name = name;
        m_attributes = new AttributesImpl(attributes);
    }

    public String getName()
    {
        return m_name;
    }

    /** The element's attributes; an AttributesImpl that may be changed before an export. */
    public Attributes getAttributes()
    {
        return m_attributes;
    }

    /** The attribute's value, or null when the element has none. */
    public String getAttribute(String name)
    {
        return m_attributes.getValue(name);
    }

    public boolean getBooleanAttribute(String name, boolean defaultValue)
    {
        String value = getAttribute(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /** Sets the attribute, adding it when the element has none of that name; null is skipped. */
    public void setAttribute(String name, String value)
    {
        if (value == null)
            return;
        int i = m_attributes.getIndex(name);
        if (i < 0)
            m_attributes.addAttribute("", name, name, "CDATA", value);
        else
            m_attributes.setValue(i, value);
    }

    public List<ObjectModel> getChildren()
    {
        return m_children;
    }

    public void addChild(ObjectModel child)
    {
        m_children.add(child);
    }

    public String getText()
    {
        return m_text.toString().trim();
    }

    public void appendText(String text)
    {
        m_text.append(text);
    }

    public void setText(String text)
    {
        m_text.setLength(0);
        m_text.append(text);
    }

    /**
     * The element's content as flat properties: its own attributes by name, and those of its
     * child elements as "child.attribute" (children that occur more than once get their index:
     * "child.0.attribute"); an element's text is stored under its own path.
     */
    public Properties toProperties()
    {
        return toProperties(false);
    }

    /**
     * The element's content as flat properties, as toProperties(); when the child elements are
     * lists, every child gets its index, also one that occurs once ("child.0.attribute").
     */
    public Properties toProperties(boolean listChildren)
    {
        Properties props = new Properties();
        addProperties(props, "", listChildren);
        return props;
    }

    private void addProperties(Properties props, String prefix, boolean listChildren)
    {
        for (int i = 0; i < m_attributes.getLength(); i++)
            props.setProperty(prefix + m_attributes.getQName(i), m_attributes.getValue(i));
        if (prefix.length() > 0 && getText().length() > 0)
            props.setProperty(prefix.substring(0, prefix.length() - 1), getText());
        Map<String, Integer> count = new HashMap<String, Integer>();
        for (ObjectModel child : m_children)
            count.put(child.getName(), count.containsKey(child.getName()) ? count.get(child.getName()) + 1 : 1);
        Map<String, Integer> index = new HashMap<String, Integer>();
        for (ObjectModel child : m_children)
        {
            String path = prefix + child.getName() + ".";
            if (listChildren || count.get(child.getName()) > 1)
            {
                int i = index.containsKey(child.getName()) ? index.get(child.getName()) : 0;
                index.put(child.getName(), i + 1);
                path = prefix + child.getName() + "." + i + ".";
            }
            child.addProperties(props, path, listChildren);
        }
    }

    /**
     * Applies the element to the policy store. Only the top-level elements of the files can be
     * applied.
     */
    public void apply(ImsApi api, ImsConfig config, ObjectModelManager mgr) throws Exception
    {
        throw new Exception("Element " + m_name + " cannot be applied on its own");
    }

    void write(XMLStreamWriter out, String indent) throws XMLStreamException
    {
        out.writeCharacters(indent);
        if (m_children.isEmpty() && getText().length() == 0)
            out.writeEmptyElement(m_name);
        else
            out.writeStartElement(m_name);
        for (int i = 0; i < m_attributes.getLength(); i++)
            out.writeAttribute(m_attributes.getQName(i), m_attributes.getValue(i));
        if (m_children.isEmpty() && getText().length() == 0)
            return;
        out.writeCharacters(getText());
        for (ObjectModel child : m_children)
            child.write(out, indent + "    ");
        if (!m_children.isEmpty())
            out.writeCharacters(indent);
        out.writeEndElement();
    }
}
