/*
 * Declares the callbacks an application implements to receive billing results, and keeps the
 * activity from which the store's buy page is started. ResponseHandler calls the abstract methods
 * and StartBuyPageActivity on its one registered observer. The observer must therefore be
 * registered there before requests are sent, or their answers are dropped.
 */
package com.talrarel.time.studio.EL.Purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.talrarel.time.studio.EL.Debug;

//===============================================================================
/** Receives the billing answers that ResponseHandler passes on, while it is registered there. */
public abstract class PurchaseObserver
{
//-------------------------------------------------------------------------------
	private final Activity	mActivity;
//-------------------------------------------------------------------------------
	public PurchaseObserver(Activity iActivity)
	{
		// Kept only for StartBuyPageActivity, which sends the store's pending intent from this
		// activity.
		mActivity = iActivity;
	}
//-------------------------------------------------------------------------------
	public abstract void OnBillingSupported(boolean iSupported, String iProductType);
	public abstract void OnPurchaseStateChange(String iNotificationID, Consts.PurchaseState iPurchaseState, String iProductID, String iOrderID, long iPurchaseTime, String iDeveloperPayload);
	public abstract void OnRequestPurchaseResponse(PurchaseService.RequestPurchase request, Consts.ResponseCode iResponseCode);
	public abstract void OnRestoreTransactionsResponse(PurchaseService.RestoreTransactions request, Consts.ResponseCode iResponseCode);
//-------------------------------------------------------------------------------
	/** Starts the store's purchase page from the observer's activity. */
	void StartBuyPageActivity(PendingIntent iPendingIntent)
	{
		try
		{
			// Sends the store's pending intent with an empty fill-in intent and code 0. A canceled
			// intent is only logged, so the observer gets no callback for it.
			iPendingIntent.send(mActivity, 0, new Intent());
		}
		catch (PendingIntent.CanceledException e)
		{
			Debug.LogDebug(getClass(), e.toString());
		}
	}
}
//===============================================================================
