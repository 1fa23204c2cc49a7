package com.talbevel.llsdk6.imsimpl.utility;

import com.talbevel.llsdk6.imsapi.ImsDirectory;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectAttrDefinition;
import com.talbevel.llsdk6.imsapi.metadata.ImsManagedObjectDefinition;
import com.talbevel.llsdk6.imsapi.type.AttributeBindType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.sdk.apiutil.SmApiException;

/**
 * Reads how the user directory holds the certification status of users: the well-known
 * attributes %CERTIFICATION_STATUS% and %LAST_CERTIFIED_DATE% of the user object.
 */
public class CertificationStatusHelper {

    public static final String CERTIFICATION_STATUS = "%CERTIFICATION_STATUS%";
    public static final String LAST_CERTIFIED_DATE = "%LAST_CERTIFIED_DATE%";

    private CertificationStatusHelper() {
    }

    /** True when the directory's user object defines both certification well-known attributes. */
    public static boolean isCertificationStatusWellKnownDefined(ImsDirectory dir) throws SmApiException {
        return findWellKnown(dir, CERTIFICATION_STATUS) != null && findWellKnown(dir, LAST_CERTIFIED_DATE) != null;
    }

    /** The value type of the attribute holding %LAST_CERTIFIED_DATE%, null when there is none. */
    public static AttributeBindType getLastCertifiedDateDateType(ImsDirectory dir) throws SmApiException {
        ImsManagedObjectAttrDefinition def = findWellKnown(dir, LAST_CERTIFIED_DATE);
        return def == null ? null : def.getAttributeBindType();
    }

    private static ImsManagedObjectAttrDefinition findWellKnown(ImsDirectory dir, String wellKnown) throws SmApiException {
        ImsManagedObjectDefinition userDef = dir == null ? null : dir.findManagedObjectDefinition(ObjectType.USER);
        if (userDef == null)
            return null;
        for (ImsManagedObjectAttrDefinition def : userDef.getAttributeDefinitions())
            if (wellKnown.equalsIgnoreCase(def.getWellKnownAttr()))
                return def;
        return null;
    }
}
