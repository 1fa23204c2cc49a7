package com.talbevel.llsdk6.imsapi.type;

/**
 * Certification status of a user.
 */
public enum CertificationStatusType {

    CERTIFIED, NOTCERTIFIED, INCERTIFICATION, REQUIRESCERTIFICATION
}
