/*
 * Models an owner policy holding just a member rule. One constructor builds it from rule XML,
 * turning null into an empty string. The other rebuilds a stored policy and records its id.
 */
package com.talbevel.llsdk6.imsimpl.policy;

import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.policy.OwnerPolicy;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;

/**
 * An owner policy: the members of its member rule own the owner object.
 */
public class OwnerPolicyImpl extends PolicyImpl implements OwnerPolicy {

    private static final long serialVersionUID = 1L;

    public static final String OWNER_ATTRIBUTE = "ownerpolicies";

    public OwnerPolicyImpl(ManagedObject owner, String memberRuleXML) {
        super(owner, props(memberRuleXML));
    }

    /** A stored policy read from its XML. */
    public OwnerPolicyImpl(ManagedObject owner, String storedXML, boolean stored) throws SmApiException {
        // The boolean sets this overload apart from the two-argument constructor, which takes the
        // same owner and String.
        super(owner, unmarshall(storedXML));
        _loaded(getAttribute("id"));
    }

    private static Hashtable props(String member) {
        Hashtable h = new Hashtable();
        // Null becomes an empty string, since a Hashtable takes no null values.
        h.put(ATTR_MEMBER_RULE, member == null ? "" : member);
        return h;
    }

    protected PolicyImpl fromXml(String xml) throws SmApiException {
        return new OwnerPolicyImpl(_parent, xml, true);
    }

    protected String getTag() {
        return "OwnerPolicy";
    }

    public String getOwnerAttribute() {
        return OWNER_ATTRIBUTE;
    }
}
