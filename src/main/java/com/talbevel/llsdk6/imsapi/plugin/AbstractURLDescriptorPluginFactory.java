/*
 * Both create methods run one pipeline and differ only in the hook they call: list descriptor URLs
 * through one class loader, parse and validate each with readDescriptor, and let the subclass
 * append plug-ins to a single list shared by all descriptors of that call. Nothing is cached, so
 * every call, including each per-environment call, lists and parses every descriptor again. The
 * protected helpers read DOM attributes for the subclass and turn missing, blank, unknown or
 * unloadable values into ValidationError.
 */
package com.talbevel.llsdk6.imsapi.plugin;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import com.talbevel.ims.plugin.ValidationError;
import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.RelationshipActionType;
import com.talbevel.llsdk6.imsapi.type.ScreenType;

/**
 * Builds plug-ins from XML descriptors found on the class path. Every resource named
 * {@link #getDescriptorXML()} is read, checked against the schema {@link #getDescriptorXSD()} when
 * that resource is present, and handed to the subclass as a DOM document together with its URL.
 * The schema's system id is resolved to the local XSD, so nothing is fetched over the network.
 * A descriptor that can't be read or doesn't validate is logged and skipped.
 */
public abstract class AbstractURLDescriptorPluginFactory implements ImsGlobalPluginFactory, ImsEnvironmentPluginFactory {

    /**
     * Runs during construction of this base class, before subclass fields are set, so
     * getLogCategory must not depend on instance fields.
     */
    protected final Logger logger = Logger.getLogger(getLogCategory());

    protected abstract String getLogCategory();

    protected abstract String getDescriptorSystemID();

    protected abstract String getDescriptorXSD();

    protected abstract String getDescriptorXML();

    /**
     * Called once per readable descriptor; implementations add to the list passed in, which
     * collects the plug-ins of all descriptors.
     */
    protected abstract void processGlobalPlugins(URL url, Document doc, List plugins);

    protected abstract void processEnvironmentPlugins(ImsEnvironment env, URL url, Document doc, List plugins);

    /**
     * Returns an empty list when no descriptor is found or every descriptor fails to read.
     */
    public List createPluginInstances() {
        List plugins = new ArrayList();
        for (URL url : getDescriptorURLs()) {
            Document doc = readDescriptor(url);
            if (doc != null) {
                processGlobalPlugins(url, doc, plugins);
            }
        }
        return plugins;
    }

    /**
     * Same loop as the global variant, but each call parses every descriptor again for this one
     * environment.
     */
    public List createPluginInstances(ImsEnvironment env) {
        List plugins = new ArrayList();
        for (URL url : getDescriptorURLs()) {
            Document doc = readDescriptor(url);
            if (doc != null) {
                processEnvironmentPlugins(env, url, doc, plugins);
            }
        }
        return plugins;
    }

    private ClassLoader getLoader() {
        // The context loader is preferred and the class's own loader is the fallback; resources,
        // the schema and plug-in classes are all found through this same loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : getClass().getClassLoader();
    }

    private List<URL> getDescriptorURLs() {
        List<URL> urls = new ArrayList<URL>();
        try {
            // getResources yields every match on the class path, so two jars each holding the
            // descriptor give two URLs and two processing calls.
            for (Enumeration<URL> e = getLoader().getResources(getDescriptorXML()); e.hasMoreElements();) {
                urls.add(e.nextElement());
            }
        } catch (Exception e) {
            // A listing failure is logged, and the URLs gathered so far, possibly none, are still
            // returned.
            logger.error("Unable to list " + getDescriptorXML() + ": " + e.getMessage(), e);
        }
        return urls;
    }

    /** The parsed and validated descriptor, null when it can't be read or is invalid. */
    private Document readDescriptor(URL url) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives elements the namespace URIs the schema validator matches
            // against.
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Only the configured system id is mapped to the schema resource; for any other id the
            // resolver returns null, leaving the parser's default resolution.
            db.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return getDescriptorSystemID().equals(systemId) ? openXSD() : null;
                }
            });
            Document doc;
            InputStream in = url.openStream();
            try {
                // Passing the URL as system id lets relative references resolve against the
                // descriptor's location and names it in parse errors.
                doc = db.parse(in, url.toExternalForm());
            } finally {
                // The stream is closed even when parsing throws.
                in.close();
            }
            // Validation runs on the parsed DOM as a separate step; without the schema resource
            // the document is still returned unvalidated.
            URL xsd = getLoader().getResource(getDescriptorXSD());
            if (xsd != null) {
                Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd);
                // A validation error throws, so the catch below returns null and the caller skips
                // this descriptor.
                schema.newValidator().validate(new DOMSource(doc));
            } else {
                logger.debug("Schema " + getDescriptorXSD() + " not found, " + url + " is read without validation");
            }
            return doc;
        } catch (Exception e) {
            // Any failure here, whether reading, parsing, compiling the schema or validating, is
            // logged, and null makes callers skip only this descriptor.
            logger.error("Invalid plug-in descriptor " + url + ": " + e.getMessage(), e);
            return null;
        }
    }

    private InputSource openXSD() {
        InputStream in = getLoader().getResourceAsStream(getDescriptorXSD());
        // Null when the schema resource is absent, which the resolver passes on as null.
        return in == null ? null : new InputSource(in);
    }

    /** The attribute's value, null when the node doesn't have it. */
    protected String getAttribute(Node node, String name) {
        // getAttributes is null for non-element nodes, so they yield null rather than a
        // NullPointerException.
        Node attr = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
        return attr == null ? null : attr.getNodeValue();
    }

    protected String getRequiredAttribute(Node node, String name) throws ValidationError {
        String value = getAttribute(node, name);
        // A whitespace-only value counts as missing; a value that passes is returned untrimmed.
        if (value == null || value.trim().length() == 0) {
            throw new ValidationError("Missing attribute " + name + " in " + node.getNodeName());
        }
        return value;
    }

    /** True only for the value "true" in any letter case. */
    protected boolean getBooleanAttribute(Node node, String name) {
        // A missing attribute gives false.
        return "true".equalsIgnoreCase(getAttribute(node, name));
    }

    protected String getTag(Node node, String name) throws ValidationError {
        return getRequiredAttribute(node, name);
    }

    /** The class named by the attribute, null when there is no such attribute. */
    protected Class getClass(Node node, String name) throws ValidationError {
        String classname = getAttribute(node, name);
        // A blank name is treated as absent, returning null instead of an error.
        if (classname == null || classname.trim().length() == 0) {
            return null;
        }
        try {
            // Any Throwable, from ClassNotFoundException to linkage errors, becomes a
            // ValidationError; the cause is not attached.
            return Class.forName(classname.trim(), false, getLoader()); // initialized on first use, after the services start
        } catch (Throwable t) {
            throw new ValidationError("Unable to load class " + classname + " (" + name + " of " + node.getNodeName() + ")");
        }
    }

    /** The class name of the attribute, checked to load; null when there is no such attribute. */
    protected String getClassname(Node node, String name) throws ValidationError {
        Class clazz = getClass(node, name);
        // The name comes from the loaded class, so surrounding spaces in the attribute are gone,
        // e.g. " a.B " gives "a.B".
        return clazz == null ? null : clazz.getName();
    }

    protected ActionType getActionType(Node node, String name, boolean required) throws ValidationError {
        // If required, a missing or blank value throws; otherwise a missing value returns null,
        // but a blank one still reaches fromString.
        String value = required ? getRequiredAttribute(node, name) : getAttribute(node, name);
        if (value == null) {
            return null;
        }
        ActionType type = ActionType.fromString(value);
        if (type == null) {
            throw new ValidationError("Unknown action type " + value + " in " + node.getNodeName());
        }
        return type;
    }

    protected RelationshipActionType getRelationshipActionType(Node node, String name, boolean required)
            throws ValidationError {
        String value = required ? getRequiredAttribute(node, name) : getAttribute(node, name);
        if (value == null) {
            return null;
        }
        RelationshipActionType type = RelationshipActionType.fromString(value);
        if (type == null) {
            throw new ValidationError("Unknown relationship action type " + value + " in " + node.getNodeName());
        }
        return type;
    }

    protected ObjectType getObjectType(Node node, String name, boolean required) throws ValidationError {
        String value = required ? getRequiredAttribute(node, name) : getAttribute(node, name);
        if (value == null) {
            return null;
        }
        ObjectType type = ObjectType.fromString(value);
        // Unlike the other type helpers, ObjectType.UNKNOWN is rejected as well as null.
        if (type == null || type == ObjectType.UNKNOWN) {
            throw new ValidationError("Unknown object type " + value + " in " + node.getNodeName());
        }
        return type;
    }

    protected ObjectType getManagedObjectType(Node node, String name) throws ValidationError {
        return getObjectType(node, name, true);
    }

    protected ScreenType getScreenType(Node node, String name) throws ValidationError {
        // The screen type is always required; there is no optional form.
        String value = getRequiredAttribute(node, name);
        ScreenType type = ScreenType.fromString(value);
        if (type == null) {
            throw new ValidationError("Unknown screen type " + value + " in " + node.getNodeName());
        }
        return type;
    }
}
