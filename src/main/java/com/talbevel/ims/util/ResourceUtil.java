package com.talbevel.ims.util;

import com.talbevel.llsdk6.imsapi.type.ActionType;
import com.talbevel.llsdk6.imsapi.type.AutoSynchType;
import com.talbevel.llsdk6.imsapi.type.ObjectType;
import com.talbevel.llsdk6.imsapi.type.OperatorType;
import com.talbevel.llsdk6.imsapi.type.PermissionType;
import java.util.Locale;

public class ResourceUtil {

    /**
     * Gets resource bundle key suffixed with the friendly name for the type
     * @param key
     * @param objectType
     * @return
     */
    public static String getKeyForObjectType(String key, ObjectType objectType) {
        return key + "." + getObjectTypeKeySuffix(objectType);
    }

    /**
     * Lowercases the friendly name and turns spaces into underscores. With the friendly name
     * "Password Policy" and key "msg", getKeyForObjectType gives "msg.password_policy".
     * Lowercasing uses the root locale.
     */
    public static String getObjectTypeKeySuffix(ObjectType objectType) {
        return objectType.getFriendlyName().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    public static String getObjectTypeMessage(String baseKey, ObjectType objectType) {
        String msg = com.talbevel.idmutils.Localizer.getInstance(objectType.getBundleName()).getLocalizedString(
                getKeyForObjectType(baseKey, objectType));
        // A result wrapped in "???" counts as a missing key. In that case baseKey + ".default" is
        // read from the default bundle and every "{OT}" is replaced by the type's display name.
        if (msg.startsWith("???") && msg.endsWith("???")) {
            msg = com.talbevel.idmutils.Localizer.getInstance().getLocalizedString(baseKey + ".default");
            msg = msg.replaceAll("\\{OT\\}", objectType.getDisplayName());
        }
        return msg;        
    }

    /**
     * Gets resource bundle key suffixed with the friendly name for the action type
     * @param key
     * @param actionType
     * @return
     */
    public static String getKeyForActionType(String key, ActionType actionType) {
        return key + "." + getActionTypeKeySuffix(actionType);
    }

    public static String getKeyForAutoSynchType(String key, AutoSynchType autoSynchType) {
        return key + "." + getAutoSynchKeySuffix(autoSynchType);
    }
    
    /**
     * The same suffix rule as for object types, so keys built for each type stay in one format.
     */
    public static String getActionTypeKeySuffix(ActionType actionType) {
        return actionType.getFriendlyName().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    public static String getAutoSynchKeySuffix(AutoSynchType autoSynchType) {
        return autoSynchType.getFriendlyName().toLowerCase(Locale.ROOT).replace(' ', '_');
    }
    /**
     * Gets resource bundle key suffixed with the friendly name for the operator type
     * @param key
     * @param operatorType
     * @return
     */
    public static String getKeyForOperatorType(String key, OperatorType operatorType) {
        return key + "." + getOperatorTypeKeySuffix(operatorType);
    }

    public static String getOperatorTypeKeySuffix(OperatorType operatorType) {
        return operatorType.getFriendlyName().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Gets resource bundle key suffixed with the friendly name for the permission type
     * @param key
     * @param permissionType
     * @return
     */
    public static String getKeyForPermissionType(String key, PermissionType permissionType) {
        return key + "." + getPermissionTypeKeySuffix(permissionType);
    }

    public static String getPermissionTypeKeySuffix(PermissionType permissionType) {
        return permissionType.getFriendlyName().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Get resource bundle key for an attribute
     * @param key
     * @param physicalAttribute
     * @return
     */
    public static String getKeyForAttribute(String key, String physicalAttribute) {
        return key + "." + getAttributeKeySuffix(physicalAttribute);
    }

    public static String getAttributeKeySuffix(String physicalAttribute) {
        // Removes every "##", e.g. "##mail##" becomes "mail".
        return physicalAttribute.replaceAll("##", "");
    }

    /**
     * Get resource bundle key for an attribute of an ObjectType
     * @param ot
     * @param physicalAttribute
     * @return
     */
    public static String getKeyForObjectAttribute(ObjectType ot, String physicalAttribute) {
        // For a type with friendly name "User" and attribute "##mail##", this gives
        // "attribute.displayName.user.mail".
        String key = ResourceUtil.getKeyForObjectType("attribute.displayName", ot);
        key = ResourceUtil.getKeyForAttribute(key, physicalAttribute);
        return key;
    }

}
