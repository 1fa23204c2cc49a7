package com.talbevel.llsdk6.imsapi.search;

/**
 * Criteria for searching roles. A criterion left unset (null) doesn't restrict the search.
 */
public class RoleObjectQuery {

    private String _name;
    private Boolean _enabled;
    private Boolean _assignable;
    private final String[] _custom = new String[10];

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /** Null when the enabled state doesn't matter. */
    public Boolean getRoleEnabledFlag() {
        return _enabled;
    }

    public void setRoleEnabledFlag(boolean enabled) {
        _enabled = Boolean.valueOf(enabled);
    }

    /** Null when it doesn't matter whether the role can be assigned. */
    public Boolean getRoleAssignableFlag() {
        return _assignable;
    }

    public void setRoleAssignableFlag(boolean assignable) {
        _assignable = Boolean.valueOf(assignable);
    }

    public void setCustom01(String value) { _custom[0] = value; }
    public void setCustom02(String value) { _custom[1] = value; }
    public void setCustom03(String value) { _custom[2] = value; }
    public void setCustom04(String value) { _custom[3] = value; }
    public void setCustom05(String value) { _custom[4] = value; }
    public void setCustom06(String value) { _custom[5] = value; }
    public void setCustom07(String value) { _custom[6] = value; }
    public void setCustom08(String value) { _custom[7] = value; }
    public void setCustom09(String value) { _custom[8] = value; }
    public void setCustom10(String value) { _custom[9] = value; }

    /** The custom field 1 to 10. */
    public String getCustom(int number) { return _custom[number - 1]; }

    /** True when no criterion restricts the search: a name of "*" matches every role. */
    public boolean isSameAsSearchAll() {
        if ((_name != null && !"*".equals(_name)) || _enabled != null || _assignable != null) {
            return false;
        }
        for (String c : _custom) {
            if (c != null && !"*".equals(c)) {
                return false;
            }
        }
        return true;
    }
}
