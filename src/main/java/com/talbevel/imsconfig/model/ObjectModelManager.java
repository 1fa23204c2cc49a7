package com.talbevel.imsconfig.model;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * The top-level object models read from configuration files, or loaded from the policy store
 * for an export, in the order they were added (which is the order they are applied in).
 */
public class ObjectModelManager
{
    /**
     * A substitution key ending with this matches every value that starts with the rest of the
     * key: "webinf://" + WILDCARD_SUBSTITUTE -> "file:/app/WEB-INF/" turns "webinf://a.xml"
     * into "file:/app/WEB-INF/a.xml".
     */
    public static final String WILDCARD_SUBSTITUTE = "*";

    private final List<ObjectModel> m_models = new ArrayList<ObjectModel>();
    private boolean m_ootbDirUpdate = false;

    /**
     * Set when the out-of-the-box directory is updated to a new version: an existing directory
     * is then replaced by the file even without overwrite.
     */
    public void setOOTBDirUpdate(boolean update)
    {
        m_ootbDirUpdate = update;
    }

    public boolean isOOTBDirUpdate()
    {
        return m_ootbDirUpdate;
    }

    public void add(ObjectModel model)
    {
        m_models.add(model);
    }

    public List<ObjectModel> getModels()
    {
        return m_models;
    }

    /**
     * Writes the models as an XML document in UTF-8: the model itself when there is one, an
     * ImsConfig element holding them otherwise. The stream is flushed, not closed.
     */
    public void export(OutputStream out) throws Exception
    {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
        xml.writeStartDocument("UTF-8", "1.0");
        if (m_models.size() == 1)
        {
            m_models.get(0).write(xml, "\n");
        }
        else
        {
            xml.writeCharacters("\n");
            xml.writeStartElement("ImsConfig");
            for (ObjectModel model : m_models)
                model.write(xml, "\n    ");
            xml.writeCharacters("\n");
            xml.writeEndElement();
        }
        xml.writeCharacters("\n");
        xml.writeEndDocument();
        xml.flush();
        writer.flush();
    }
}
