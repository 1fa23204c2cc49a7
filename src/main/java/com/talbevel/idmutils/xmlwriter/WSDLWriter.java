/*
 * Adds WSDL 1.1 element helpers on top of the schema writer. A caller writes a definitions
 * document by calling the start methods in document order and closing each element with endTag;
 * close ends any elements still open. startDefinitions declares the default WSDL namespace and the
 * soap, tns and xs prefixes, so the "xs:" markup that the inherited schema methods write matches a
 * declared prefix. Every start method only opens an element, and startTag leaves out attributes
 * whose value is null. That is how the one-argument and no-argument variants omit their message
 * attribute.
 */
package com.talbevel.idmutils.xmlwriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * Writes a WSDL 1.1 document with a SOAP binding, its types as XML schema. The target namespace
 * of the definitions is http://tews6/wsdl with the prefix "tns".
 */
public class WSDLWriter extends XSDWriter {

    public static final String TARGET_NAMESPACE = "http://tews6/wsdl";

    public WSDLWriter(Writer out) throws IOException {
        // A null prefix makes the schema methods write "xs:", which matches the xmlns:xs that
        // startDefinitions declares.
        super(out, null);
    }

    public void startDefinitions(String name) throws IOException {
        // Written raw, so this must be the first call on a fresh writer; startTag then puts
        // "definitions" on the next line.
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        startTag("definitions", new String[] { "name", name, "targetNamespace", TARGET_NAMESPACE,
                "xmlns", "http://schemas.xmlsoap.org/wsdl/",
                "xmlns:soap", "http://schemas.xmlsoap.org/wsdl/soap/",
                "xmlns:tns", TARGET_NAMESPACE,
                "xmlns:xs", "http://www.w3.org/2001/XMLSchema" });
    }

    public void startTypes() throws IOException {
        startTag("types", null);
    }

    /**
     * Writes a standard schema template into the open schema, its schema location set to the
     * schema root.
     */
    public void includeXsd(InputStream in, String schemaRoot) throws IOException {
        // Passing null for the namespace and the element name leaves the %TARGETNAMESPACE% and
        // %ELEMENTNAME% placeholders of the template untouched.
        includeXsd(in, null, null, schemaRoot);
    }

    public void startMessage(String name) throws IOException {
        startTag("message", new String[] { "name", name });
    }

    public void startPartElement(String name, String element) throws IOException {
        startTag("part", new String[] { "name", name, "element", element });
    }

    public void startPortType(String name) throws IOException {
        startTag("portType", new String[] { "name", name });
    }

    public void startOperation(String name) throws IOException {
        startTag("operation", new String[] { "name", name });
    }

    public void startInput() throws IOException {
        startInput(null);
    }

    public void startInput(String message) throws IOException {
        // With a null message the attribute is left out, which gives a bare input element as
        // written inside a binding operation; startOutput and startFault use the same rule.
        startTag("input", new String[] { "message", message });
    }

    public void startOutput() throws IOException {
        startOutput(null);
    }

    public void startOutput(String message) throws IOException {
        startTag("output", new String[] { "message", message });
    }

    public void startFault(String name) throws IOException {
        startFault(name, null);
    }

    public void startFault(String name, String message) throws IOException {
        // With a null message, only the name attribute is written.
        startTag("fault", new String[] { "name", name, "message", message });
    }

    public void startBinding(String name, String type) throws IOException {
        startTag("binding", new String[] { "name", name, "type", type });
    }

    public void startSoapBinding(String style, String transport) throws IOException {
        // Both attributes are optional in the same way: passing null drops that attribute.
        startTag("soap:binding", new String[] { "style", style, "transport", transport });
    }

    public void startSoapOperation(String soapAction) throws IOException {
        startTag("soap:operation", new String[] { "soapAction", soapAction });
    }

    public void startSoapBody(String use, String parts) throws IOException {
        // A null parts value writes soap:body with only its use attribute.
        startTag("soap:body", new String[] { "use", use, "parts", parts });
    }

    public void startSoapHeader(String use, String message, String part) throws IOException {
        startTag("soap:header", new String[] { "use", use, "message", message, "part", part });
    }

    public void startSoapFault(String name, String use) throws IOException {
        startTag("soap:fault", new String[] { "name", name, "use", use });
    }

    public void startService(String name) throws IOException {
        startTag("service", new String[] { "name", name });
    }

    public void startPort(String name, String binding) throws IOException {
        startTag("port", new String[] { "name", name, "binding", binding });
    }

    public void startSoapAddress(String location) throws IOException {
        startTag("soap:address", new String[] { "location", location });
    }
}
