package com.talbevel.ims.adapters;

import com.talbevel.imapi.LogicalAttributeAdapter;
import com.talbevel.imapi.LogicalAttributeContext;

import java.util.Hashtable;

/**
 * Maps a logical "true"/"false" subscription flag to a physical "1"/"0" attribute and back.
 */
public class SelfSubscribingHandler extends LogicalAttributeAdapter
{
	private final String LA_SUBSCRIPTION_FLAG = "SubscriptionFlag";
	private final String PA_SUBSCRIPTION_ATTR = "SubscriptionAttribute";

	private final String TRUE = "true";
	private final String FALSE = "false";
	private final String ONE = "1";
	private final String ZERO = "0";

	/*
	 * NOTE: when we go to toLogical, the test data will be "1" "0" ""
	 * NOTE: when we come back from toPhysical, the test will be "true" and "false"
	 */
	

	@Override
	public void init(Hashtable imeProperties) throws Exception
	{
	}
		
	

	/**
	 * Method translates a logical attribute into a physical attribute
	 *
	 * @param attrContext LogicalAttributeContext
	 *
	 * @throws Exception in case toPhysical fails. The exception will be wrapped
	 *         into <code>IMSException</code> by the API.
	 */
	@Override
	public void toPhysical(LogicalAttributeContext attrContext) throws Exception
	{
		String laSubscrFlagName = attrContext.getLogicalAttributeName(LA_SUBSCRIPTION_FLAG);
		String paSubscrAttrName = attrContext.getPhysicalAttributeName(PA_SUBSCRIPTION_ATTR);
		
		logDebugMessage("in SelfSubscription toPhysical" + paSubscrAttrName, true);


		String LASubscriptionValue = attrContext.getLogicalAttributeValue(laSubscrFlagName);


		// The comparison ignores case, so "TRUE" also gives "1". Every other value gives "0".
		attrContext.setPhysicalAttributeValue(paSubscrAttrName,
			TRUE.equalsIgnoreCase(LASubscriptionValue) ? ONE : ZERO);
	}

	/**
	 * Method translates a physical attribute into a logical attribute
	 *
	 * @param attrContext LogicalAttributeContext
	 *
	 * @throws Exception in case toLogical fails. The exception will be wrapped
	 *         into <code>IMSException</code> by the API.
	 */
	@Override
	public void toLogical(LogicalAttributeContext attrContext) throws Exception
	{
		String laSubscrFlagName = attrContext.getLogicalAttributeName(LA_SUBSCRIPTION_FLAG);
		String paSubscrAttrName = attrContext.getPhysicalAttributeName(PA_SUBSCRIPTION_ATTR);
		
		logDebugMessage("in SelfSubscription toLogical:" + laSubscrFlagName + ":" + paSubscrAttrName, true);


		String PASubscriptionValue = attrContext.getPhysicalAttributeValue(paSubscrAttrName);
		logDebugMessage("in SelfSubscription PA Value:" + PASubscriptionValue, true);
		
		// Only an exact "1" yields "true". Null, empty, "0" or any other physical value yields
		// "false".
		String LASubscriptionValue = FALSE;

		
		if (PASubscriptionValue != null)
		{
			if (PASubscriptionValue.equals(ONE))
			{
				LASubscriptionValue = TRUE;
			}
		}

		attrContext.setLogicalAttributeValue(laSubscrFlagName, LASubscriptionValue);
	}

	/**
	 * Method validates.
	 *
	 * @param attrContext LogicalAttributeContext
	 *
	 * @throws Exception in case validation fails. The exception will be wrapped
	 *         into <code>IMSException</code> by the API.
	 */
	@Override
	public void validate(LogicalAttributeContext attrContext) throws Exception
	{
		logDebugMessage("in SelfSubscription validate", true);
		String laSubscrFlagName = attrContext.getLogicalAttributeName(LA_SUBSCRIPTION_FLAG);
		String paSubscrAttrName = attrContext.getPhysicalAttributeName(PA_SUBSCRIPTION_ATTR);
		
		String LASubscriptionValue = attrContext.getLogicalAttributeValue(laSubscrFlagName);
		String PASubscriptionValue = attrContext.getPhysicalAttributeValue(paSubscrAttrName);

		// A null logical value passes. Otherwise it must be "true" or "false", ignoring case.
		if (LASubscriptionValue != null)
		{
			if (!LASubscriptionValue.equalsIgnoreCase(TRUE) && !LASubscriptionValue.equalsIgnoreCase(FALSE))
			{
				logDebugMessage("Incorrect value for " + laSubscrFlagName + " = " + LASubscriptionValue, true);

				throw new Exception("Incorrect value for " + laSubscrFlagName + " = " + LASubscriptionValue);
			}
		}

		// A null or empty physical value passes. Otherwise it must be exactly "1" or "0".
		if (PASubscriptionValue != null && PASubscriptionValue.length() != 0)
		{
			if (!PASubscriptionValue.equals(ONE) && !PASubscriptionValue.equals(ZERO))
			{
				logDebugMessage("Incorrect value for " + paSubscrAttrName + " = " + PASubscriptionValue, true);

				throw new Exception("Incorrect value for " + paSubscrAttrName + " = " + PASubscriptionValue);
			}
		}
	}

	/**
	 * Initializes logical value from physical value
	 *
	 * @param attrContext LogicalAttributeContext
	 *
	 * @throws Exception in case initialize fails. The exception will be wrapped
	 *         into <code>IMSException</code> by the API.
	 */
	@Override
	public void initialize(LogicalAttributeContext attrContext) throws Exception
	{
		logDebugMessage("in SelfSubscription initalize", true);
		String laSubscrFlagName = attrContext.getLogicalAttributeName(LA_SUBSCRIPTION_FLAG);
		String paSubscrAttrName = attrContext.getPhysicalAttributeName(PA_SUBSCRIPTION_ATTR);
		logDebugMessage("SelfSubscription. Attribute Names:" + laSubscrFlagName + ":" + paSubscrAttrName, true);

		String LASubscriptionValue = attrContext.getLogicalAttributeValue(laSubscrFlagName);
		String PASubscriptionValue = attrContext.getPhysicalAttributeValue(paSubscrAttrName);
		
		// Acts only when both values are present. Both sides are then rewritten to a matching
		// pair. A physical "1" gives "true" and "1". Anything else gives "false" and "0",
		// overwriting an unexpected physical value.
		if (LASubscriptionValue != null && PASubscriptionValue != null)
		{
			if (PASubscriptionValue.equals(ONE))
			{
				attrContext.setLogicalAttributeValue(laSubscrFlagName, TRUE);
				attrContext.setPhysicalAttributeValue(paSubscrAttrName, ONE);
			}
			else
			{	
				attrContext.setLogicalAttributeValue(laSubscrFlagName, FALSE);
				attrContext.setPhysicalAttributeValue(paSubscrAttrName, ZERO);
			}
		}
	}

}
