package com.talbevel.llsdk6.imsimpl;

import com.talbevel.llsdk6.imsapi.utility.MultiValueCodec;

import java.util.Vector;

/**
 * Helpers of the API for attribute values: a multi-valued attribute held as one string.
 */
public class ImsApiObject {

    /** The values of a multi-valued attribute held as one string; empty for null. */
    public Vector stringToVector(String value) {
        return value == null ? new Vector() : MultiValueCodec.decodeMultiValueString(value);
    }

    /** The values as one string, as multi-valued attributes are held. */
    public String vectorToString(Vector values) {
        return MultiValueCodec.encodeMultiValueString(values == null ? new Vector() : values);
    }
}
