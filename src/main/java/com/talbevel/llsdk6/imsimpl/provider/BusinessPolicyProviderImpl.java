/*
 * Provides identity policy sets through StoredObjectProvider, declaring the set's multi-valued
 * attributes. getManagedObject also resolves the unique name of an identity policy to the set that
 * holds it. It does this by unmarshalling each value of every set's owner attribute and comparing
 * its "id". Name searches and category lists scan all sets from getAll, and creation builds an
 * enabled, unstored set after checking that the name is free.
 */
package com.talbevel.llsdk6.imsimpl.provider;

import com.talbevel.llsdk6.imsapi.ImsEnvironment;
import com.talbevel.llsdk6.imsapi.collections.AttributeRightsCollection;
import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;
import com.talbevel.llsdk6.imsapi.managedobject.BusinessPolicySet;
import com.talbevel.llsdk6.imsapi.managedobject.ManagedObject;
import com.talbevel.llsdk6.imsapi.provider.BusinessPolicySetProvider;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsimpl.environment.StoredObjectProvider;
import com.talbevel.llsdk6.imsimpl.policy.BusinessPolicyImpl;
import com.talbevel.llsdk6.imsimpl.policy.BusinessPolicySetImpl;
import com.talbevel.llsdk6.imsimpl.policy.PolicyImpl;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The environment's identity policy sets, kept in the object store.
 */
public class BusinessPolicyProviderImpl extends StoredObjectProvider<BusinessPolicySet> implements BusinessPolicySetProvider {

    public BusinessPolicyProviderImpl(ImsEnvironment env) {
        super(env, ObjectType.IDENTITY_POLICYSET, BusinessPolicySetImpl.ATTRIBUTES, BusinessPolicySetImpl.MULTI_VALUED);
    }

    protected BusinessPolicySet newObject(String uniqueName, Map props, ManagedObject parent) {
        // The parent is ignored; a set is built from its unique name and properties only.
        return new BusinessPolicySetImpl(env, this, uniqueName, props);
    }

    /**
     * The policy set with the unique name; for the unique name of an identity policy, the policy
     * set that holds it; NoSuchObjectException when there is neither.
     */
    public BusinessPolicySet getManagedObject(String uniqueName, AttributeRightsCollection requestedAttrs) throws SmApiException {
        // A direct read comes first. A null unique name with no set returns null here rather than
        // scanning or throwing.
        BusinessPolicySet set = readObject(uniqueName);
        if (set != null || uniqueName == null)
            return set;
        // The fallback unmarshalls every owner value of every set, so its cost grows with the
        // number of policies. The first set holding a policy whose "id" equals the name is
        // returned.
        for (BusinessPolicySet s : getAll())
            for (Object xml : s.getAttributeMultiValue(BusinessPolicyImpl.OWNER_ATTRIBUTE))
                if (uniqueName.equals(PolicyImpl.unmarshall((String) xml).get("id")))
                    return s;
        throw new NoSuchObjectException("No identity policy set " + uniqueName);
    }

    /**
     * A new (enabled) policy set, not stored yet: its create event stores it. An existing set of
     * the same name is an error.
     */
    public BusinessPolicySet createIdentityPolicySet(String name, String description, String category) throws SmApiException {
        // A duplicate name fails before any properties are built.
        if (findByName(name) != null)
            throw new SmApiException("Identity policy set " + name + " already exists");
        Hashtable props = new Hashtable();
        props.put(BusinessPolicySetImpl.ATTR_NAME, name);
        props.put(BusinessPolicySetImpl.ATTR_DESCRIPTION, description == null ? "" : description);
        props.put(BusinessPolicySetImpl.ATTR_CATEGORY, category == null ? "" : category);
        // Enabled is stored as the text "true", and null description or category become empty
        // strings.
        props.put(BusinessPolicySetImpl.ATTR_ENABLED, "true");
        // A null unique name gives a set that is not stored yet.
        return newObject(null, props, null);
    }

    public BusinessPolicySet findBusinessPolicySet(String name) throws SmApiException {
        return findByName(name);
    }

    public BusinessPolicySet getBusinessPolicySet(String uniqueName) throws SmApiException {
        // Calling super skips this class's policy-to-set lookup, so only unique names of policy
        // sets resolve here.
        return super.getManagedObject(uniqueName, null);
    }

    public Vector getBusinessPolicySets() throws SmApiException {
        return getAll();
    }

    public Vector getBusinessPolicySetsByCategory(String category) throws SmApiException {
        // Only sets whose category value the store matches are returned.
        return findByValue(BusinessPolicySetImpl.ATTR_CATEGORY, category);
    }

    /** The sets whose name matches, "*" being a wildcard; ignoring case. */
    public Vector searchBusinessPolicySets(String name) throws SmApiException {
        Vector ret = new Vector();
        // Pattern.quote wraps the name in \Q...\E, and each "*" becomes \E.*\Q to leave the
        // quoting. For example "pol*" gives (?i)\Qpol\E.*\Q\E, which matches "Policy A". Since
        // matches needs the whole name, a name without "*" is an exact match ignoring case, and a
        // null name matches every set that has a friendly name.
        String regex = name == null ? ".*" : "(?i)" + java.util.regex.Pattern.quote(name).replace("*", "\\E.*\\Q");
        for (BusinessPolicySet s : getAll())
            if (s.getFriendlyName() != null && s.getFriendlyName().matches(regex))
                ret.add(s);
        return ret;
    }

    /** The categories in use, sorted. */
    public Vector getIdentityPolicySetCategories() throws SmApiException {
        // The categories come out distinct and sorted, with null and empty ones skipped.
        TreeSet<String> categories = new TreeSet<String>();
        for (BusinessPolicySet s : getAll())
            if (s.getCategory() != null && s.getCategory().length() > 0)
                categories.add(s.getCategory());
        return new Vector(categories);
    }
}
