package com.talbevel.llsdk6.imsapi.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.talbevel.llsdk6.imsapi.ImsDirectory;

/**
 * Type of a managed object. Every type is one fixed instance, so types can be compared with ==.
 * A type has an upper-case friendly name (fromString) and an integer marshalling code
 * (unmarshall). Besides the constants below, the JDBC managed object types are known by name
 * only; their codes are 20200 and above.
 */
public final class ObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_BUNDLE = "resourceBundles.IMSResources";

    private static final Map<String, ObjectType> byName = new LinkedHashMap<String, ObjectType>();
    private static final Map<Integer, ObjectType> byCode = new LinkedHashMap<Integer, ObjectType>();

    public static final ObjectType UNKNOWN = new ObjectType(-1, "UNKNOWN");
    public static final ObjectType NONE = new ObjectType(0, "NONE");
    public static final ObjectType USER = new ObjectType(1, "USER");
    public static final ObjectType GROUP = new ObjectType(2, "GROUP");
    public static final ObjectType ORG = new ObjectType(3, "ORGANIZATION");
    public static final ObjectType ACCESS_ROLE = new ObjectType(4, "ACCESS ROLE");
    public static final ObjectType ACCESS_TASK = new ObjectType(5, "ACCESS TASK");
    public static final ObjectType ADMIN_ROLE = new ObjectType(6, "ADMINISTRATIVE ROLE");
    public static final ObjectType ADMIN_TASK = new ObjectType(7, "ADMINISTRATIVE TASK");
    public static final ObjectType PROVISIONING_ROLE = new ObjectType(8, "PROVISIONING ROLE");
    public static final ObjectType PASSWORD_POLICY = new ObjectType(9, "PASSWORD POLICY");
    public static final ObjectType IDENTITY_POLICYSET = new ObjectType(10, "IDENTITY POLICY SET");
    public static final ObjectType LAHDEFINITION = new ObjectType(11, "LOGICAL ATTRIBUTE HANDLER");
    public static final ObjectType REPORT_INSTANCE = new ObjectType(12, "REPORT INSTANCE");
    public static final ObjectType RELATIONSHIP = new ObjectType(13, "RELATIONSHIP");
    public static final ObjectType PARENTORG = new ObjectType(14, "PARENT ORGANIZATION");
    public static final ObjectType CUSTOM = new ObjectType(15, "CUSTOM");
    /** An account on an endpoint of the provisioning server, and such an endpoint. */
    public static final ObjectType ACCOUNT = new ObjectType(16, "ACCOUNT");
    public static final ObjectType ENDPOINT = new ObjectType(17, "ENDPOINT");
    public static final ObjectType ALL = new ObjectType(99, "ALL");

    private static final ObjectType[] PRIMARY = { USER, GROUP, ORG, ACCESS_ROLE, ACCESS_TASK, ADMIN_ROLE,
            ADMIN_TASK, PROVISIONING_ROLE, PASSWORD_POLICY, IDENTITY_POLICYSET };

    static {
        String[] jdbcTypes = { "ACCOUNT TEMPLATE", "CONNECTION", "CA SERVICE CONNECTION", "EE ENTITLEMENT",
                "TAB", "FWSERVICE", "OFFLINE ENDPOINT TASK", "QUESTION AND ANSWER CONFIGURATION",
                "SMS CONFIGURATION", "TASK RESUBMISSION POLICY", "TRUST CONFIGURATION", "WORKFLOW TEMPLATE",
                "WF PROCESS DEF", "WF PROCESS INSTANCE", "WF ACTIVITY INSTANCE", "WF WORK ITEM" };
        // TAB has code 20204; ENVIRONMENT follows the list at 20220.
        for (int i = 0; i < jdbcTypes.length; i++) {
            new ObjectType(20200 + i, jdbcTypes[i]);
        }
        // The stored key store passwords and dynamic keys of the environments.
        new ObjectType(20216, "PASSWORDS");
        new ObjectType(20217, "DYNAMIC KEYS");
        new ObjectType(20220, "ENVIRONMENT");
    }

    private final int code;
    private final String friendlyName;

    private ObjectType(int code, String friendlyName) {
        this.code = code;
        this.friendlyName = friendlyName;
        byName.put(friendlyName, this);
        byCode.put(Integer.valueOf(code), this);
    }

    public int marshall() {
        return code;
    }

    public int getMarshallingCode() {
        return code;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * The friendly name in title case, for example "Access Role".
     */
    public String getDisplayName() {
        return EnumSupport.titleCase(friendlyName);
    }

    public String getBundleName() {
        return DEFAULT_BUNDLE;
    }

    public String toString() {
        return friendlyName;
    }

    /**
     * The type with this friendly name, ignoring case; null for null or an unknown name.
     */
    public static ObjectType fromString(String name) {
        if (name == null) {
            return null;
        }
        return byName.get(name.trim().toUpperCase());
    }

    /**
     * The type with this marshalling code, or null when no type has it.
     */
    public static ObjectType unmarshall(int code) {
        return byCode.get(Integer.valueOf(code));
    }

    /**
     * The object types that an admin task can have as its primary object. Organizations and groups
     * are included only when the directory supports them.
     */
    public static ObjectType[] getPrimaryObjectArray(ImsDirectory dir) {
        List<ObjectType> types = new ArrayList<ObjectType>();
        for (ObjectType type : PRIMARY) {
            if ((type == ORG && !dir.doesSupportOrganizations()) || (type == GROUP && !dir.doesSupportGroups())) {
                continue;
            }
            types.add(type);
        }
        return types.toArray(new ObjectType[types.size()]);
    }

    private Object readResolve() {
        ObjectType type = unmarshall(code);
        return type != null ? type : this;
    }
}
