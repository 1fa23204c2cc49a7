/*
 * Stamps system-generated events with their trigger and source details, and appends triggering
 * policies to an event's source name and source ID lists, which are kept as ";"-separated strings
 * with no repeated entries.
 */
package com.talbevel.ims.util;

import com.talbevel.ims.IMSEvent;
import com.talbevel.llsdk6.imsapi.type.ChangeActionSource;

public class TranslatorHelper {

    private static String SEPARATOR = ";";

    public static void initEvent(IMSEvent event, ChangeActionSource src, String unique, String name, String triggerEventId) {
        event.setAttribute("TRIGGER_EVENT_ID", triggerEventId);
        event.setAttribute("SYSTEM_GENERATED", Boolean.TRUE.toString());
        event.setAttribute("SOURCE_UNIQUE_ID", unique);
        event.setAttribute("SOURCE_NAME", name);
        event.setAttribute("CHANGE_ACTION ", src.getFriendlyName());
    }

    /**
     * The policy name goes into SOURCE_NAME and the OID into SOURCE_UNIQUE_ID, each checked and
     * appended on its own, so one can change while the other already holds its value. Example:
     * name "A" plus policy "B" becomes "A;B", a second call with "B" leaves it as is, and a null
     * or empty list becomes just "B".
     */
    public static void setTriggeredPoliciesEvent(IMSEvent event, String policyName, String policyOid) {
        String sourceId = event.getSourceID();
        String sourceName = event.getSourceName();

        if (!isPolicyExist(sourceName, policyName)) {
            if (sourceName != null && !sourceName.equals("")) {
                sourceName += SEPARATOR + policyName;
            } else {
                sourceName = policyName;
            }
            event.setAttribute("SOURCE_NAME", sourceName);
        }

        if (!isPolicyExist(sourceId, policyOid)) {
            if (sourceId != null && !sourceId.equals("")) {
                sourceId += SEPARATOR + policyOid;
            } else {
                sourceId = policyOid;
            }
            event.setAttribute("SOURCE_UNIQUE_ID", sourceId);
        }
    }

    /**
     * A null list never matches. Otherwise it matches when the list equals the policy, or holds
     * the policy as one of its ";"-separated entries. Example: "A;B" matches "A".
     */
    private static boolean isPolicyExist(String policiesList, String policy){
        boolean result = false;
        if(policiesList != null){
            // Matches whole entries only, so "A;BC" does not hold "B".
            if(policiesList.equals(policy) ||  policiesList.indexOf(SEPARATOR + policy + SEPARATOR) >= 0 || policiesList.startsWith(policy + SEPARATOR) || policiesList.endsWith(SEPARATOR + policy)) result = true; 
        }
        return result;
    }
}
