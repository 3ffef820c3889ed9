/*
 * Maps the integer codes of the store's billing protocol to enums by ordinal position, so the
 * order of the constants is part of the protocol and must not change.
 */
package com.talrarel.time.studio.EL.Purchase;

//===============================================================================
/** The answers of the store's in-app billing protocol. */
public class Consts
{
//-------------------------------------------------------------------------------
	/** The state of one order, by its number in the store's purchase data. */
	public enum PurchaseState
	{
		PURCHASED, CANCELED, REFUNDED, EXPIRED;

		public static PurchaseState valueOf(int iIndex)
		{
			// The index is the ordinal and must lie in 0 to 3; any other number makes the values()
			// lookup throw.
			return(values()[iIndex]);
		}
	}
//-------------------------------------------------------------------------------
	/** The store's response codes, by their number. An unknown number is RESULT_ERROR. */
	public enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int iIndex)
		{
			// Example: 4 gives RESULT_ITEM_UNAVAILABLE, while -1 (the default PurchaseService uses
			// when the field is missing) or 7 give RESULT_ERROR.
			return((iIndex >= 0) && (iIndex < values().length) ? values()[iIndex] : RESULT_ERROR);
		}
	}
}
//===============================================================================
