/*
 * Names the states of a SOAP message walk, each holding the element or marker text that toString
 * returns. Start and end states share the same text, so they can be told apart only by reference,
 * not by name. Only UNDEFINED is final; the other constants can be reassigned.
 */
package com.talbevel.ims.tews6;

public class TewsSOAPState {
    private final String name;

    public TewsSOAPState(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static final TewsSOAPState UNDEFINED = new TewsSOAPState("");
    public static TewsSOAPState SOAP_ENV_START  = new TewsSOAPState("SOAP-ENV:Envelope");
    public static TewsSOAPState SOAP_ENV_END    = new TewsSOAPState("SOAP-ENV:Envelope");
    public static TewsSOAPState SOAP_HEADER_START = new TewsSOAPState("SOAP-ENV:Header");
    public static TewsSOAPState SOAP_HEADER_END = new TewsSOAPState("SOAP-ENV:Header");    
    public static TewsSOAPState SOAP_HEADER_BLOCK = new TewsSOAPState("HeaderBlock"); 
    public static TewsSOAPState SOAP_BODY_START = new TewsSOAPState("SOAP-ENV:Body"); 
    public static TewsSOAPState SOAP_BODY_END   = new TewsSOAPState("SOAP-ENV:Body");     

    public static TewsSOAPState SOAP_PAYLOAD    = new TewsSOAPState("$$$");  
    public static TewsSOAPState SOAP_IGNORE     = new TewsSOAPState("IGNORE");      
}
