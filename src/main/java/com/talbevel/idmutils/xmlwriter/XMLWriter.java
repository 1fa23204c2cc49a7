package com.talbevel.idmutils.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Writes indented XML to a writer. A start tag stays open until its first content or its end, so
 * an element without content is closed with "/>". Text written through write() goes out as is.
 * Nothing is buffered here: what was written is in the target writer at once.
 */
public class XMLWriter extends Writer {

    private static final String INDENT = "  ";

    private final Writer out;
    private final ArrayList<String> openTags = new ArrayList<String>();
    private boolean startTagOpen = false;
    private boolean hasChildren = false;

    public XMLWriter(Writer out) throws IOException {
        this.out = out;
    }

    /**
     * Opens an element; attributes with a null value are left out. Closed by {@link #endTag()}.
     */
    public void startTag(String name, String[] attributes) throws IOException {
        closeStartTag();
        newLine(openTags.size());
        out.write("<" + name);
        for (int i = 0; attributes != null && i + 1 < attributes.length; i += 2) {
            if (attributes[i + 1] != null)
                out.write(" " + attributes[i] + "=\"" + escape(attributes[i + 1]) + "\"");
        }
        openTags.add(name);
        startTagOpen = true;
        hasChildren = false;
    }

    /**
     * Closes the innermost open element.
     */
    public void endTag() throws IOException {
        String name = openTags.remove(openTags.size() - 1);
        if (startTagOpen) {
            out.write("/>");
            startTagOpen = false;
        } else {
            if (hasChildren)
                newLine(openTags.size());
            out.write("</" + name + ">");
        }
        hasChildren = true;
    }

    public void comment(String text) throws IOException {
        closeStartTag();
        newLine(openTags.size());
        out.write("<!-- " + text + " -->");
        hasChildren = true;
    }

    /**
     * Writes a piece of XML as it is, as content of the open element.
     */
    public void writeXML(String xml) throws IOException {
        closeStartTag();
        newLine(openTags.size());
        out.write(xml);
        hasChildren = true;
    }

    /**
     * Writes a block of XML lines, each indented to the depth of the open element.
     */
    public void writeBlockIndented(String block) throws IOException {
        closeStartTag();
        String[] lines = block.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() == 0)
                continue;
            newLine(openTags.size());
            out.write(lines[i]);
        }
        hasChildren = true;
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        closeStartTag();
        out.write(cbuf, off, len);
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Ends the elements still open, then closes the target writer.
     */
    public void close() throws IOException {
        while (!openTags.isEmpty())
            endTag();
        out.flush();
        out.close();
    }

    public static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void closeStartTag() throws IOException {
        if (startTagOpen) {
            out.write(">");
            startTagOpen = false;
        }
    }

    private void newLine(int depth) throws IOException {
        out.write("\n");
        for (int i = 0; i < depth; i++)
            out.write(INDENT);
    }
}
