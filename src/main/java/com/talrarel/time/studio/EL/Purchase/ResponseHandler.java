/*
 * Forwards billing results from PurchaseService to a single registered PurchaseObserver. Every
 * method is synchronized on the class, so registration changes and callbacks never interleave.
 * Each method checks for an observer first, so results that arrive while none is registered are
 * lost, not queued. Register replaces any earlier observer.
 */
package com.talrarel.time.studio.EL.Purchase;

import android.app.PendingIntent;

import org.json.JSONObject;

//===============================================================================
/** Hands the billing answers to the one registered observer; with none registered they are dropped. */
public class ResponseHandler
{
//-------------------------------------------------------------------------------
	private static PurchaseObserver	sPurchaseObserver	= null;
//-------------------------------------------------------------------------------
	public static synchronized void Register(PurchaseObserver iObserver)
	{
		sPurchaseObserver = iObserver;
	}
//-------------------------------------------------------------------------------
	public static synchronized void Unregister(PurchaseObserver iObserver)
	{
		// Only the current observer can unregister itself, so a late Unregister from a replaced
		// observer leaves the newer one in place.
		if (sPurchaseObserver == iObserver)
		{
			sPurchaseObserver = null;
		}
	}
//-------------------------------------------------------------------------------
	static synchronized void CheckBillingSupportedResponse(boolean iSupported, String iProductType)
	{
		if (sPurchaseObserver != null)
		{
			sPurchaseObserver.OnBillingSupported(iSupported, iProductType);
		}
	}
//-------------------------------------------------------------------------------
	static synchronized void BuyPageIntentResponse(PendingIntent iPendingIntent)
	{
		if (sPurchaseObserver != null)
		{
			sPurchaseObserver.StartBuyPageActivity(iPendingIntent);
		}
	}
//-------------------------------------------------------------------------------
	/** One verified order of the store's purchase data. */
	static synchronized void PurchaseResponse(JSONObject iOrder)
	{
		if (sPurchaseObserver != null)
		{
			// Missing string fields become null and a missing purchaseTime becomes 0. The purchase
			// state number is converted by its position in Consts.PurchaseState.
			sPurchaseObserver.OnPurchaseStateChange(iOrder.optString("notificationId", null),
					Consts.PurchaseState.valueOf(iOrder.optInt("purchaseState")), iOrder.optString("productId", null),
					iOrder.optString("orderId", null), iOrder.optLong("purchaseTime"), iOrder.optString("developerPayload", null));
		}
	}
//-------------------------------------------------------------------------------
	static synchronized void ResponseCodeReceived(PurchaseService.RequestPurchase iRequest, Consts.ResponseCode iResponseCode)
	{
		// The compile-time class of the request picks between the two overloads, sending purchase
		// and restore codes to separate observer callbacks.
		if (sPurchaseObserver != null)
		{
			sPurchaseObserver.OnRequestPurchaseResponse(iRequest, iResponseCode);
		}
	}
//-------------------------------------------------------------------------------
	static synchronized void ResponseCodeReceived(PurchaseService.RestoreTransactions iRequest, Consts.ResponseCode iResponseCode)
	{
		if (sPurchaseObserver != null)
		{
			sPurchaseObserver.OnRestoreTransactionsResponse(iRequest, iResponseCode);
		}
	}
}
//===============================================================================
