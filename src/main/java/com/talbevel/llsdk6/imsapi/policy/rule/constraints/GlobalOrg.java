package com.talbevel.llsdk6.imsapi.policy.rule.constraints;

import com.talbevel.llsdk6.imsapi.exception.NoSuchObjectException;

/**
 * Identifies an organization by unique name, optionally with the organizations below it.
 */
public class GlobalOrg {

    private String orgUniqueName;
    private boolean andLower;
    private boolean includeSearchRoot;

    /**
     * @throws NoSuchObjectException when no organization is named
     */
    public GlobalOrg(String orgUniqueName, boolean andLower) throws NoSuchObjectException {
        if (orgUniqueName == null) {
            throw new NoSuchObjectException("No organization named");
        }
        this.orgUniqueName = orgUniqueName;
        this.andLower = andLower;
    }

    public void setIncludeSearchRoot(boolean includeSearchRoot) {
        this.includeSearchRoot = includeSearchRoot;
    }

    /**
     * True for the organization itself and, with andLower, for the organizations whose unique
     * name (a distinguished name) ends with it.
     */
    public boolean contains(String uniqueName) {
        if (uniqueName == null || orgUniqueName == null) {
            return false;
        }
        String name = uniqueName.trim().toLowerCase();
        String root = orgUniqueName.trim().toLowerCase();
        return name.equals(root) || (andLower && name.endsWith("," + root));
    }

    /**
     * True when an organization that is itself searched matches: the root only when it is
     * included.
     */
    public boolean containsSearched(String uniqueName) {
        if (uniqueName != null && orgUniqueName != null && uniqueName.trim().equalsIgnoreCase(orgUniqueName.trim())) {
            return includeSearchRoot;
        }
        return andLower && contains(uniqueName);
    }

    public String marshall() {
        return "<Org uniquename=\"" + ScopeMatchConstraint.xml(orgUniqueName) + "\" andlower=\"" + andLower
                + "\" includesearchroot=\"" + includeSearchRoot + "\"/>";
    }
}
