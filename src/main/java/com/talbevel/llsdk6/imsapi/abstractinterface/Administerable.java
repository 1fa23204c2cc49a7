/*
 * Adds admin policies to a managed object. They can be created from rule objects or from rule XML,
 * then listed, cleared and resolved into the administrators they yield. The object also carries
 * two assignability flags, and only the admin-assignable one has a setter here.
 */
package com.talbevel.llsdk6.imsapi.abstractinterface;

import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.AdminPolicy;
import com.talbevel.llsdk6.imsapi.policy.rule.MemberRule;
import com.talbevel.llsdk6.imsapi.policy.rule.ScopeRule;
import com.talbevel.sdk.apiutil.SmApiException;
import java.text.ParseException;
import java.util.Vector;

/**
 * An object whose administrators are given by admin policies.
 */
public interface Administerable extends ManagedObject {

    public AdminPolicy createAdminPolicy(MemberRule trigger, ScopeRule user, boolean assignable, boolean adminassignable) throws SmApiException;

    /**
     * Unlike the overload that takes rule objects, this one also declares ParseException for XML
     * text that cannot be parsed, and it adds a validate flag.
     */
    public AdminPolicy createAdminPolicy(String MemberRuleXML, String UserScopeRuleXML, boolean assignable, boolean adminassignable, boolean validate) throws SmApiException, ParseException;

    /**
     * Returns a raw Vector, so callers must cast its elements.
     */
    public Vector getAdministrators(AttributeRightsCollection attribs) throws SmApiException;

    public Vector getAdminPolicies() throws SmApiException;

    public void clearAdminPolicies() throws SmApiException;

    public boolean isAssignable();

    public boolean isAdminAssignable();

    public void setAdminAssignable(boolean b);
}
