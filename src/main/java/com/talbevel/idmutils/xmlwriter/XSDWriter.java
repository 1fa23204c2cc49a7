/*
 * Adds schema helpers on top of XMLWriter. Each start method opens one schema element under the
 * prefix fixed at construction and held in xs, and the caller closes it with endTag. Occurs and
 * Use bundle the optional occurrence and use attributes, which occursAttrs and startAttribute turn
 * into name and value pairs; null values are dropped by startTag. includeXsd copies the
 * declarations of a template file into the schema element that is currently open.
 */
package com.talbevel.idmutils.xmlwriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

/**
 * Writes XML schema (XSD) markup with the "xs" prefix.
 */
public class XSDWriter extends XMLWriter {

    /** minOccurs, maxOccurs, default and fixed of an element; null parts are left out. */
    public static class Occurs {
        /**
         * Package-private and read directly by occursAttrs; a null part means that attribute is
         * not written.
         */
        final String min;
        final String max;
        final String def;
        final String fixed;

        public Occurs(String min, String max, String def, String fixed) {
            this.min = min;
            this.max = max;
            this.def = def;
            this.fixed = fixed;
        }
    }

    /** use, default and fixed of an attribute; null parts are left out. */
    public static class Use {
        final String use;
        final String def;
        final String fixed;

        public Use(String use, String def, String fixed) {
            this.use = use;
            this.def = def;
            this.fixed = fixed;
        }
    }

    /**
     * Shared presets; OCCURS_REQUIRED writes minOccurs="1" maxOccurs="1" explicitly, even though
     * those are the schema defaults.
     */
    public static final Occurs OCCURS_REQUIRED = new Occurs("1", "1", null, null);
    public static final Occurs OCCURS_OPTIONAL = new Occurs("0", "1", null, null);
    public static final Occurs OCCURS_0_MORE = new Occurs("0", "unbounded", null, null);
    public static final Occurs OCCURS_1_MORE = new Occurs("1", "unbounded", null, null);
    public static final Use USE_REQUIRED = new Use("required", null, null);

    protected final String xs;

    /**
     * @param prefix the prefix of the schema namespace; null for "xs"
     */
    public XSDWriter(Writer out, String prefix) throws IOException {
        super(out);
        // The prefix "xsd" gives element names like "xsd:element"; a null prefix gives
        // "xs:element".
        xs = (prefix != null ? prefix : "xs") + ":";
    }

    /**
     * Opens a schema whose target namespace is bound to the prefix.
     */
    public void startSchema(String prefix, String targetNamespace) throws IOException {
        // The prefix is bound to the target namespace, so references such as prefix:Type resolve
        // inside the schema. elementFormDefault is always "qualified".
        startTag(xs + "schema", new String[] { "targetNamespace", targetNamespace, "xmlns:" + prefix, targetNamespace,
                "elementFormDefault", "qualified" });
    }

    public void startElement(String name, String type, Occurs occurs) throws IOException {
        startElement(name, type, occurs, null);
    }

    public void startElement(String name, String type, Occurs occurs, Boolean nillable) throws IOException {
        // A null nillable leaves the attribute out; Boolean.TRUE writes nillable="true".
        startTag(xs + "element", occursAttrs(new String[] { "name", name, "type", type,
                "nillable", nillable != null ? nillable.toString() : null }, occurs));
    }

    public void startElementRef(String ref, Occurs occurs) throws IOException {
        startTag(xs + "element", occursAttrs(new String[] { "ref", ref }, occurs));
    }

    public void startAttribute(String name, String type, Use use) throws IOException {
        // A null Use leaves out all three attributes: use, default and fixed.
        startTag(xs + "attribute", new String[] { "name", name, "type", type,
                "use", use != null ? use.use : null, "default", use != null ? use.def : null,
                "fixed", use != null ? use.fixed : null });
    }

    public void startComplexType(String name, boolean mixed) throws IOException {
        // A false mixed flag omits the attribute instead of writing mixed="false".
        startTag(xs + "complexType", new String[] { "name", name, "mixed", mixed ? "true" : null });
    }

    public void startComplexContent() throws IOException {
        startTag(xs + "complexContent", null);
    }

    public void startExtension(String base) throws IOException {
        startTag(xs + "extension", new String[] { "base", base });
    }

    public void startSequence(Occurs occurs) throws IOException {
        // With null occurs, the empty array yields a bare sequence element; the same holds for
        // choice and all.
        startTag(xs + "sequence", occursAttrs(new String[0], occurs));
    }

    public void startChoice(Occurs occurs) throws IOException {
        startTag(xs + "choice", occursAttrs(new String[0], occurs));
    }

    public void startAll(Occurs occurs) throws IOException {
        startTag(xs + "all", occursAttrs(new String[0], occurs));
    }

    /**
     * Writes the declarations of a schema template into the open schema. The placeholders
     * %TARGETNAMESPACE%, %ELEMENTNAME% and %SCHEMALOCATION% take the given values (a null value
     * leaves its placeholder alone), the "nst:" prefix becomes "tns:", and the XML declaration,
     * the xs:schema element around the declarations and its xs:import elements are dropped.
     */
    public void includeXsd(InputStream in, String namespace, String elementName, String schemaLocation) throws IOException {
        // A null stream, such as a resource that was not found, is reported as an IOException
        // before any output is written.
        if (in == null)
            throw new IOException("Schema template not found");
        StringBuilder sb = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; )
                sb.append(buf, 0, n);
        } finally {
            // Closes the caller's stream as well, so the stream cannot be reused after this call.
            reader.close();
        }
        String text = sb.toString();
        if (namespace != null)
            text = text.replace("%TARGETNAMESPACE%", namespace);
        if (elementName != null)
            text = text.replace("%ELEMENTNAME%", elementName);
        if (schemaLocation != null)
            text = text.replace("%SCHEMALOCATION%", schemaLocation);
        // This is a plain text replace, so every "nst:" in the template changes, not only element
        // and attribute prefixes.
        text = text.replace("nst:", "tns:");
        text = text.replaceAll("<\\?xml[^>]*\\?>", "");
        // (?s) lets ".*?" run across lines, so both self-closing imports and imports with content
        // are removed. These patterns match the literal "xs:" prefix of the template, whatever
        // prefix this writer was given.
        text = text.replaceAll("(?s)<xs:import\\b[^>]*?(/>|>.*?</xs:import>)", "");
        int p = text.indexOf("<xs:schema");
        if (p >= 0)
            text = text.substring(text.indexOf('>', p) + 1);
        p = text.indexOf("</xs:schema>");
        if (p >= 0)
            text = text.substring(0, p);
        // Prefixes each non-blank line with the indentation of the open element; any indentation
        // the template already has is kept after it.
        writeBlockIndented(text);
    }

    private static String[] occursAttrs(String[] attrs, Occurs occurs) {
        if (occurs == null)
            return attrs;
        // Eight extra slots hold four name and value pairs. For example, {"ref","a"} with
        // OCCURS_OPTIONAL becomes ten entries, and startTag skips the null default and fixed
        // values, so the output is ref="a" minOccurs="0" maxOccurs="1".
        String[] all = new String[attrs.length + 8];
        System.arraycopy(attrs, 0, all, 0, attrs.length);
        String[] extra = { "minOccurs", occurs.min, "maxOccurs", occurs.max, "default", occurs.def, "fixed", occurs.fixed };
        System.arraycopy(extra, 0, all, attrs.length, extra.length);
        return all;
    }
}
