package com.talbevel.ims.exception;

/**
 * DataNotFoundException is thrown when no object can be found for an OID in a tag.
 * Callers may wish to catch this exception since it may be an non error situation,
 * depending upon what is expected for handling.
 */
public class DataNotFoundException extends RuntimeException {

    protected String _data;
    protected String _tagName;


    /**
     * Only the two names are stored. The message is built on each getMessage call and is not
     * localized, since this extends RuntimeException, not IMSException.
     */
    public DataNotFoundException(String tagName, String dataName) {
        _tagName = tagName;
        _data = dataName;
    }

    /**
     * Returns the dataName given to the constructor, which may be null.
     */
    public String getDataOID(){
        return _data;
    }


    public String getMessage(){

        return "Unable to find object for OID " + _data + " in tag " + _tagName ;
    }

    public String toString() {
        return "DataNotFoundException: " + getMessage();
    }
}
