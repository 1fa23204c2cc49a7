package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;

import java.util.Hashtable;

/**
 * Maps a logical force-password-reset flag onto the PWMUSTCHANGE bit of the numeric physical
 * enabled state, leaving the other state bits as they are.
 */
public class ForcePasswordResetHandler extends LogicalAttributeAdapter
{
	// attribute names are looked up through the schema by these names
	private final String LA_FORCE_PASSWORD_RESET = "ForcePasswordResetAttributeName";
	private final String PA_ENABLED_STATE = "EnabledStateAttributeName";

	private static final int ENABLED_STATE_ENABLED = 0x00;
	private static final int ENABLED_STATE_ADMINDISABLED = 0x01;
	private static final int ENABLED_STATE_MAXLOGINFAIL = 0x02;
	private static final int ENABLED_STATE_INACTIVITY = 0x04;
	private static final int ENABLED_STATE_PWEXPIRED = 0x08;

	/**
	 * The mask is the complement of this bit (~0x01000000), so AND-ing clears only PWMUSTCHANGE.
	 */
	public static final int ENABLED_STATE_PWMUSTCHANGE = 0x01000000;
	public static final int ENABLED_STATE_PWMUSTCHANGEMASK = 0xFEFFFFFF;

	public void init(Hashtable imeProperties) throws Exception
	{

	}

	/**
	 * Sets or clears the PWMUSTCHANGE bit of the physical enabled state value
	 * according to the logical force reset value.
	 * 
	 * @param attrContext
	 *            LogicalAttributeContext -- gives info about logical attributes
	 *            on the ManagedObject
	 */
	public void toPhysical(LogicalAttributeContext attrContext) throws Exception
	{
		logDebugMessage("in ForcePasswordReset toPhysical", true);

		String laForceResetFieldAttrName = attrContext.getLogicalAttributeName(LA_FORCE_PASSWORD_RESET);
		String paEnabledStateFieldAttrName = attrContext.getPhysicalAttributeName(PA_ENABLED_STATE);
		logDebugMessage("Initialized Attribute Names:" + laForceResetFieldAttrName + ":" + paEnabledStateFieldAttrName, true);

		// get the logical force reset value
		String forceReset = attrContext.getLogicalAttributeValue(laForceResetFieldAttrName);
		// A missing logical value keeps the must-change bit; trimming lets " true " count as true.
		if (forceReset != null)
			forceReset = forceReset.trim();

		// get the existing ENABLED_STATE value
		String enabledState = attrContext.getPhysicalAttributeValue(paEnabledStateFieldAttrName);

		int final_state = ENABLED_STATE_ENABLED;

		logDebugMessage("As Force reset is :" + forceReset, true);

		int enabledInt = ENABLED_STATE_ADMINDISABLED;
		// A missing or unparsable state is treated as 0, so in those cases the result holds no bit
		// but possibly PWMUSTCHANGE.
		if (enabledState == null || enabledState.equals(""))
			enabledState = "0";
		try
		{
			enabledInt = Integer.parseInt(enabledState);
		}

		catch (NumberFormatException e)
		{
			enabledInt = ENABLED_STATE_ENABLED;
		}

		if (forceReset == null)
		{
			final_state = enabledInt;
		}
		// if true, then set the ENABLED_STATE field to PWMUSTCHANGE state
		else if (forceReset.equalsIgnoreCase("true"))
		{
			// State 1 with reset true becomes 16777217 (0x01000001); reset false turns 16777217
			// back into 1.
			final_state = (enabledInt | ENABLED_STATE_PWMUSTCHANGE);

		} else
		{
			final_state = (enabledInt & ENABLED_STATE_PWMUSTCHANGEMASK);
		}
		attrContext.setPhysicalAttributeValue(paEnabledStateFieldAttrName, Integer.toString(final_state));
		logDebugMessage("ForcePasswordReset final state = " + final_state, true);
	}

	/**
	 * Sets the logical force reset value to "true" when the PWMUSTCHANGE bit
	 * of the physical enabled state value is set, otherwise to "false".
	 * 
	 * @param attrContext
	 *            LogicalAttributeContext -- gives info about logical attributes
	 *            on the ManagedObject
	 */
	public void toLogical(LogicalAttributeContext attrContext) throws Exception
	{
		logDebugMessage("in ForcePasswordReset toLogical", true);

		String pwMustChange = "false";
		String laForceResetFieldAttrName = attrContext.getLogicalAttributeName(LA_FORCE_PASSWORD_RESET);
		String paEnabledStateFieldAttrName = attrContext.getPhysicalAttributeName(PA_ENABLED_STATE);

		logDebugMessage("Initialized Attribute Names:" + laForceResetFieldAttrName + ":" + paEnabledStateFieldAttrName, true);
		// get the existing ENABLED_STATE value
		String enabledState = attrContext.getPhysicalAttributeValue(paEnabledStateFieldAttrName);

		// Empty and unparsable states both read as not forced.
		if (enabledState == null || enabledState.equals(""))
		{
			logDebugMessage("No value in the %ENABLED_STATE% field " + "- assuming the user is not being forced ", true);
			pwMustChange = "false";
		} else
		{
			try
			{
				// Only the PWMUSTCHANGE bit is tested; other bits such as admin-disabled do not
				// affect the result.
				if ((Integer.parseInt(enabledState) & ENABLED_STATE_PWMUSTCHANGE) == ENABLED_STATE_PWMUSTCHANGE)
					pwMustChange = "true";
				else
					pwMustChange = "false";
			}

			catch (NumberFormatException ex)
			{
				logDebugMessage("Illegal value in the %ENABLED_STATE% field" + " - assuming the user is not forced.", true);
				pwMustChange = "false";
			}
		}
		attrContext.setLogicalAttributeValue(laForceResetFieldAttrName, pwMustChange);
		logDebugMessage("ForcePasswordReset final state = " + pwMustChange, true);
	}

	/**
	 * No checks are made; validation and initialization only log.
	 */
	public void validate(LogicalAttributeContext attrContext) throws Exception
	{
		logDebugMessage("in ForcePasswordReset validate", true);
	}

	public void initialize(LogicalAttributeContext attrContext) throws Exception
	{
		logDebugMessage("in ForcePasswordReset initalize", true);
	}
}
