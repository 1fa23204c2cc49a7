package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;
import com.talbevel.llsdk6.imsapi.ImsApiResult;
import com.talbevel.sdk.apiutil.SmApiException;

import java.util.Hashtable;

/**
 * This is a trivial example for a logical adapter.
 * <P>
 * The purpose of this adapter is to handle a user being enabled or disabled
 * by the %ENABLED_STATE% attribute. 
 * <P>
 * You would use this adapter if you have a %USER.ENABLED% attribute in the 
 * meta data that is mapped to the %ENABLED_STATE% physical attribute. 
 * 
 * In the initialize method the %USER.ENABLED% attribute is taken from the
 * SYNCHRONIZATION_ENABLE_FLAG session attribute if it is set. Otherwise the
 * %USER.ENABLED% flag is kept as false if it is false and set to true in all other cases.
 * 
 * In addition, the status of the %USER.ENABLED% is mapped to the value of 
 * the %ENABLED_STATE% attribute when creating or modifying users.
 * If %USER.ENABLED% is false and the bottom four bits of the %ENABLED_STATE%
 * attribute are zero, the attribute is set to one. If %USER.ENABLED% is true,
 * all of the bottom four bits of the %ENABLED_STATE% attribute are set to zero
 */
public class EnableUserHandler extends LogicalAttributeAdapter {

    /**
     * Key passed to getLogicalAttributeName, which maps it to the actual logical attribute name.
     */
    private final String LA_ENABLE_USER = "EnableAttributeName";
    /**
     * Key passed to getPhysicalAttributeName, which maps it to the actual physical attribute name.
     */
    private final String PA_ENABLED_STATE = "EnabledStateAttributeName";

    private final String TRUE = "true";
    private final String FALSE = "false";

    // enabled State bits and masks for the ENABLED_STATE attribute in userview
    private static final int ENABLED_STATE_DISABLEDMASK = 15;
    /**
     * -16 is the two's complement of 15, so ANDing with it clears the four status bits and keeps
     * every higher bit.
     */
    private static final int ENABLED_STATE_ENABLEDMASK = -16;
    private static final int ENABLED_STATE_ENABLED = 0;
    private static final int ENABLED_STATE_ADMINDISABLED = 1;
    private static final int ENABLED_STATE_MAXLOGINFAIL = 2;
    private static final int ENABLED_STATE_INACTIVITY = 4;
    private static final int ENABLED_STATE_PWEXPIRED = 8;

    /**
     * Lies above the low four bits, so enabling a user keeps it, e.g. 0x1000002 & -16 = 0x1000000.
     */
    public static final int ENABLED_STATE_PWMUSTCHANGE = 0x1000000;

    /**
     * Constructor.  Does nothing.
     */
    public EnableUserHandler() {
    }

    /**
     * Initialize this adapter. The init parameters are passed in as a table of (key, value) pairs.
     * @param imeProperties The contents of the INIT parameter
     * in the IME definition.
     * @exception java.lang.Exception Any exception thrown by this method.
     */
    public void init(Hashtable imeProperties) throws Exception {
    }

    /**
     * When the user is being created or modified, this method converts
     * the value of the %USER.ENABLED% attribute to an equivalent value for
     * the mapped %ENABLED_STATE% attribute. The %USER.ENABLED% Boolean value is 
     * expected to be a true or false value in the %USER.ENABLED% attribute
     * of the LogicalAttributeContext.
     * A status of true in %USER.ENABLED% clears the bottom four bits 
     * in %ENABLED_STATE%. A status of false in %USER.ENABLED% is converted to 
     * a 1 in %ENABLED_STATE% if the bottom four bits of the %ENABLED_STATE% attribute were zero,
     * otherwise it is left unchanged.
     * @exception java.lang.Exception Any exception thrown by this method.
     * @param attrContext an object that contains the value of the logical attribute being processed.
     */
    public void toPhysical(LogicalAttributeContext attrContext) throws Exception {
        // Get the current values
        logDebugMessage("EnableUserHandler toPhysical", true);
        String laEnableUserFieldAttrName = attrContext.getLogicalAttributeName(LA_ENABLE_USER);
        String paEnabledStateFieldAttrName = attrContext.getPhysicalAttributeName(PA_ENABLED_STATE);
        String enable = attrContext.getLogicalAttributeValue(laEnableUserFieldAttrName);
        // Trimmed so that a value such as " true " still matches below.
        enable = (enable == null) ? "" : enable.trim();
        String enabledState = attrContext.getPhysicalAttributeValue(paEnabledStateFieldAttrName);
        int enabledInt = 0;
        // A missing or empty physical value counts as enabled (0).
        if (enabledState == null || enabledState.equals(""))
            enabledState = String.valueOf(ENABLED_STATE_ENABLED);
        try
        {
            enabledInt = Integer.parseInt(enabledState);
        } catch (NumberFormatException e)
        {
            // An unparsable value is also treated as 0 here, whereas toLogical reports an
            // unparsable value as disabled.
            enabledInt = 0;
        }
        int final_state = ENABLED_STATE_ENABLED;
        if (enable.equalsIgnoreCase(TRUE))
        {
            // clear all disabled bits in the enabled state field
            final_state = enabledInt & ENABLED_STATE_ENABLEDMASK;
        } else if (enable.equalsIgnoreCase(FALSE))
        {
            // Disabling writes exactly 1 when no status bit is set, so higher bits are not kept:
            // 0x1000000 becomes 1. Any existing status bit, e.g. 4 or 8, is kept unchanged instead
            // of being replaced by 1.
            if ((enabledInt & ENABLED_STATE_DISABLEDMASK) == 0)
            {
                // set the admin disabled bit in the enabled state field 
                final_state = ENABLED_STATE_ADMINDISABLED;
            } else
            {
                final_state = enabledInt;
            }
        } else
        {
            // A value that is neither "true" nor "false", in any case, writes the parsed state
            // back unchanged.
            final_state = enabledInt;
        }
        attrContext.setPhysicalAttributeValue(paEnabledStateFieldAttrName, Integer.toString(final_state));
        logDebugMessage("EnableUserHandler final state = " + final_state, true);
    }

    /**
     * When the user details are being returned, this method converts
     * the value of the %ENABLED_STATE% attribute to an equivalent value for
     * the mapped %USER.ENABLED% attribute. The %USER.ENABLED% Boolean value is 
     * returned as a true or false value in the LogicalAttributeContext. If the status bits 
     * in %ENABLED_STATE% are non-zero %USER.ENABLED% is set to false. 
     * @exception java.lang.Exception Any exception thrown by this method.
     * @param attrContext an object that contains the value of the physical attribute being processed.
     */
    public void toLogical(LogicalAttributeContext attrContext) throws Exception {
        logDebugMessage("EnableUserHandler toLogical", true);

        // Get the current values
        String laEnableUserFieldAttrName = attrContext.getLogicalAttributeName(LA_ENABLE_USER);
        String paEnabledStateFieldAttrName = attrContext.getPhysicalAttributeName(PA_ENABLED_STATE);
        String enabled = FALSE;
        String enabledState = attrContext.getPhysicalAttributeValue(paEnabledStateFieldAttrName);
        // A null physical value is an error, while an empty string below means enabled.
        if (enabledState == null) {
            logDebugMessage("%ENABLED_STATE% field was null- throwing a bad attribute exception", true);
            throw new SmApiException(ImsApiResult.IMS_BAD_ATTRIBUTE);
        }
        if (enabledState.equals("")) {
            logDebugMessage("No value in the %ENABLED_STATE% field - assuming the user is enabled", true);
            enabled = TRUE;
        } else {
            //check to see if disabled bits are all 0
            try {
                // Only the low four bits decide: "3" gives 3 & 15 = 3, disabled; "16" gives 16 &
                // 15 = 0, enabled.
                if ((Integer.parseInt(enabledState) & ENABLED_STATE_DISABLEDMASK) == 0) {
                    enabled = TRUE;
                } else {
                    enabled = FALSE;
                }
            } catch (NumberFormatException ex) {
                logDebugMessage("Illegal value in the %ENABLED_STATE% field - assuming the user is disabled", true);
                enabled = FALSE;
            }
        }
        attrContext.setLogicalAttributeValue(laEnableUserFieldAttrName, enabled);
        logDebugMessage("EnableUserHandler final state = " + enabled, true);
    }

    /**
     * Validate the attribute. This implementation only logs a debug message.
     *
     * @exception java.lang.Exception Any exception thrown by this method.
     * @param attrContext an object that contains the value of the attribute being processed.
     */
    public void validate(LogicalAttributeContext attrContext) throws Exception {
        logDebugMessage("in EnableUser validate", true);
    }

    /**
     * Initialize the attribute. The %USER.ENABLED% attribute is set from the
     * session attribute value of SYNCHRONIZATION_ENABLE_FLAG if there is one.
     * @exception java.lang.Exception Any exception thrown by this method.
     * @param attrContext an object that contains the value of the attribute being processed.
     */
    public void initialize(LogicalAttributeContext attrContext) throws Exception {
        logDebugMessage("in EnableUser initalize", true);

        // Get the current values
        String enableFlag = (String) attrContext.getSessionAttribute("SYNCHRONIZATION_ENABLE_FLAG");
        // A non-null SYNCHRONIZATION_ENABLE_FLAG is stored exactly as given, without the
        // true/false normalisation applied below.
        String laEnableUserFieldAttrName = attrContext.getLogicalAttributeName(LA_ENABLE_USER);

        // Check if there is a SYNCHRONIZATION_ENABLE_FLAG value
        if (enableFlag != null)
            attrContext.setLogicalAttributeValue(laEnableUserFieldAttrName, enableFlag);
        else {
            String enable = attrContext.getLogicalAttributeValue(laEnableUserFieldAttrName);
            // Only a case-insensitive "false" stays false; null, empty or any other value becomes
            // "true".
            if (enable != null && enable.equalsIgnoreCase(FALSE))
                attrContext.setLogicalAttributeValue(laEnableUserFieldAttrName, Boolean.FALSE.toString());
            else
                attrContext.setLogicalAttributeValue(laEnableUserFieldAttrName, Boolean.TRUE.toString());
        }
    }

}
