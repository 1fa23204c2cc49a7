/*
 * Adds owner policies to a managed object. They can be created from a member rule object or from
 * its XML, then listed, cleared and resolved into the owners they yield, with
 * AttributeRightsCollection selecting the attributes.
 */
package com.talbevel.llsdk6.imsapi.abstractinterface;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.sdk.apiutil.SmApiException;
import java.text.ParseException;
import java.util.Vector;

/**
 * An object whose owners are given by owner policies.
 */
public interface Ownable extends ManagedObject {

    public OwnerPolicy createOwnerPolicy(MemberRule trigger) throws SmApiException;

    /**
     * The XML form also declares ParseException for unparsable text and takes a validate flag that
     * the object form lacks.
     */
    public OwnerPolicy createOwnerPolicy(String MemberRuleXML, boolean validate) throws SmApiException, ParseException;

    public Vector getOwnerPolicies() throws SmApiException;

    public void clearOwnerPolicies() throws SmApiException;

    public Vector getOwners(AttributeRightsCollection attribs) throws SmApiException;
}
