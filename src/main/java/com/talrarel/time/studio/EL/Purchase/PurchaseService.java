/*
 * Drives the store's billing service. Each public request builds a BillingRequest, which is sent
 * at once if the binder is held; otherwise the service is bound and the request is queued until
 * onServiceConnected sends the queue. The synchronous reply goes to ResponseReceived and files the
 * request under the store's request ID. The later RESPONSE_CODE broadcast is matched by that ID to
 * ResponseCodeReceived. Purchase-state broadcasts are verified and passed to ResponseHandler.
 * SetPackageName and SetContext must be called before any request.
 */
package com.talrarel.time.studio.EL.Purchase;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;

//===============================================================================
/**
 * Binds the store's in-app billing service on the first request, sends the requests once bound, and
 * maps the store's broadcast answers back to their requests for ResponseHandler.
 */
public class PurchaseService extends BroadcastReceiver implements ServiceConnection
{
//-------------------------------------------------------------------------------
	private static final String	ACTION			= "com.android.vending.billing.";
	/**
	 * Static, so it is shared by every instance and written into each request's PACKAGE_NAME.
	 */
	private static String		sPackageName	= null;
	private Context								mContext			= null;
	private IBinder								mService			= null;
	/**
	 * Filled by RunRequest after bindService succeeds, and drained by onServiceConnected.
	 */
	private final LinkedList<BillingRequest>	mPendingRequests	= new LinkedList<BillingRequest>();
	/**
	 * Requests the service accepted, keyed by the REQUEST_ID in its reply. An entry is removed
	 * when its response code broadcast arrives.
	 */
	private final HashMap<Long, BillingRequest>	mSentRequests		= new HashMap<Long, BillingRequest>();
//-------------------------------------------------------------------------------
	public static void SetPackageName(String iPackageName)
	{
		sPackageName = iPackageName;
	}
//-------------------------------------------------------------------------------
	public void SetContext(Context iContext)
	{
		// Must run before any request, because RunRequest binds through this context and Unbind
		// unregisters the receiver registered here.
		mContext = iContext;
		IntentFilter	aFilter = new IntentFilter(ACTION + "RESPONSE_CODE");
		aFilter.addAction(ACTION + "IN_APP_NOTIFY");
		aFilter.addAction(ACTION + "PURCHASE_STATE_CHANGED");
		// The store is another application, so its broadcasts need an exported receiver.
		mContext.registerReceiver(this, aFilter, Context.RECEIVER_EXPORTED);
	}
//-------------------------------------------------------------------------------
	public boolean CheckBillingSupported(final String iProductType)
	{
		// The anonymous subclass keeps the product type so the synchronous reply can be reported
		// with it. A missing RESPONSE_CODE reads as -1, which becomes RESULT_ERROR and is reported
		// as unsupported.
		return(new BillingRequest("CHECK_BILLING_SUPPORTED", "ITEM_TYPE", iProductType)
		{
			@Override
			void ResponseReceived(Bundle iResponse)
			{
				ResponseHandler.CheckBillingSupportedResponse(Consts.ResponseCode.valueOf(iResponse.getInt("RESPONSE_CODE", -1)) == Consts.ResponseCode.RESULT_OK, iProductType);
			}
		}.RunRequest());
	}
//-------------------------------------------------------------------------------
	public boolean RequestPurchase(String iProductID, String iProductType)
	{
		// With no developer payload, null is stored under DEVELOPER_PAYLOAD.
		return(RequestPurchase(iProductID, iProductType, null));
	}
//-------------------------------------------------------------------------------
	public boolean RequestPurchase(String iProductID, String iProductType, String iDeveloperPayload)
	{
		return(new RequestPurchase(iProductID, iProductType, iDeveloperPayload).RunRequest());
	}
//-------------------------------------------------------------------------------
	public boolean ConfirmNotifications(String[] iNotificationIDs)
	{
		// All IDs travel in one request, as a string array under NOTIFY_IDS.
		return(new BillingRequest("CONFIRM_NOTIFICATIONS", "NOTIFY_IDS", iNotificationIDs).RunRequest());
	}
//-------------------------------------------------------------------------------
	public boolean RestoreTransactions()
	{
		return(new RestoreTransactions().RunRequest());
	}
//-------------------------------------------------------------------------------
	public void Unbind()
	{
		mContext.unregisterReceiver(this);
		try
		{
			mContext.unbindService(this);
		}
		catch (IllegalArgumentException e)
		{
			// Never bound.
		}
		// Clearing the binder makes the next request bind again. Requests still queued stay queued
		// and go out with that next binding.
		mService = null;
	}
//-------------------------------------------------------------------------------
	@Override
	public void onServiceConnected(ComponentName iName, IBinder iService)
	{
		// Queued requests are sent in arrival order. If one transaction fails it clears mService,
		// so each later request returns false and, having been polled, is dropped.
		mService = iService;
		BillingRequest	aRequest;
		while ((aRequest = mPendingRequests.poll()) != null)
		{
			aRequest.RunIfConnected();
		}
	}
//-------------------------------------------------------------------------------
	@Override
	public void onServiceDisconnected(ComponentName iName)
	{
		// Only the binder is cleared, so the next RunRequest calls bindService again.
		mService = null;
	}
//-------------------------------------------------------------------------------
	@Override
	public void onReceive(Context iContext, Intent iIntent)
	{
		String	aAction = iIntent.getAction();
		// This broadcast carries the signed JSON and its signature. Each order that passes
		// PurchaseSecurity's checks produces one ResponseHandler call.
		if (aAction.equals(ACTION + "PURCHASE_STATE_CHANGED"))
		{
			for (JSONObject aOrder : PurchaseSecurity.VerifyPurchase(iIntent.getStringExtra("inapp_signed_data"), iIntent.getStringExtra("inapp_signature")))
			{
				ResponseHandler.PurchaseResponse(aOrder);
			}
		}
		else if (aAction.equals(ACTION + "IN_APP_NOTIFY"))
		{
			// The store tells of a change by its notification ID; the signed purchase data must be asked for.
			new BillingRequest("GET_PURCHASE_INFORMATION", "NOTIFY_IDS", new String[] {iIntent.getStringExtra("notification_id")}).RunRequest();
		}
		else
		{
			// The remaining filtered action is RESPONSE_CODE. Removing the entry makes a second
			// broadcast with the same ID do nothing, and an unknown ID is ignored.
			BillingRequest	aRequest = mSentRequests.remove(iIntent.getLongExtra("request_id", -1));
			if (aRequest != null)
			{
				aRequest.ResponseCodeReceived(Consts.ResponseCode.valueOf(iIntent.getIntExtra("response_code", -1)));
			}
		}
	}
//===============================================================================
class BillingRequest
{
	/**
	 * This bundle is serialized into the binder call; subclass constructors add their own keys to
	 * it.
	 */
	final Bundle			mRequest	= new Bundle();
	final boolean			mIsNonce;
//-------------------------------------------------------------------------------
	BillingRequest(String iMethod, String iKey, Object iValue)
	{
		mRequest.putString("BILLING_REQUEST", iMethod);
		mRequest.putInt("API_VERSION", 2);
		mRequest.putString("PACKAGE_NAME", sPackageName);
		// The signed purchase data that these two ask for must carry a nonce of ours.
		mIsNonce = iMethod.equals("GET_PURCHASE_INFORMATION") || iMethod.equals("RESTORE_TRANSACTIONS");
		// NOTIFY_IDS takes an array; every other value, including null, is stored as a single
		// string.
		if (iValue instanceof String[])
		{
			mRequest.putStringArray(iKey, (String[])iValue);
		}
		else
		{
			mRequest.putString(iKey, (String)iValue);
		}
	}
//-------------------------------------------------------------------------------
	/** Sends the request now, or binds and sends it once bound. False when the store can't be bound. */
	boolean RunRequest()
	{
		// Example: with the binder held, the request goes out and true is returned. Otherwise the
		// request is queued only if bindService accepts, so false means nothing was sent or
		// queued.
		if (RunIfConnected())
		{
			return(true);
		}
		if (mContext.bindService(new Intent(ACTION + "MarketBillingService.BIND").setPackage("com.android.vending"), PurchaseService.this, Context.BIND_AUTO_CREATE))
		{
			mPendingRequests.add(this);
			return(true);
		}
		return(false);
	}
//-------------------------------------------------------------------------------
	/** The service's one call, sendBillingRequest(Bundle), by its binder protocol. */
	boolean RunIfConnected()
	{
		if (mService == null)
		{
			return(false);
		}
		// The nonce is made at send time, so a request that waits in the queue gets its nonce only
		// when it actually goes out.
		if (mIsNonce)
		{
			mRequest.putLong("NONCE", PurchaseSecurity.GenerateNonce());
		}
		Parcel	aData = Parcel.obtain();
		Parcel	aReply = Parcel.obtain();
		try
		{
			// Builds the transaction for the service's first method by hand: the interface token,
			// then 1 to mark a non-null Bundle, then the Bundle.
			aData.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
			aData.writeInt(1);
			mRequest.writeToParcel(aData, 0);
			mService.transact(IBinder.FIRST_CALL_TRANSACTION, aData, aReply, 0);
			aReply.readException();
			// A reply flag of 0 means the service returned no Bundle, so an empty one is used and
			// the handlers read only defaults.
			Bundle	aResponse = (aReply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(aReply) : new Bundle();
			// The store answers later by a broadcast that carries this request ID.
			mSentRequests.put(aResponse.getLong("REQUEST_ID", -1), this);
			ResponseReceived(aResponse);
			return(true);
		}
		catch (RemoteException e)
		{
			// A failing binder is dropped so the next RunRequest rebinds. This request is not
			// queued again.
			mService = null;
			return(false);
		}
		finally
		{
			// Both parcels go back to the pool on every path, including after an exception.
			aData.recycle();
			aReply.recycle();
		}
	}
//-------------------------------------------------------------------------------
	void ResponseReceived(Bundle iResponse)
	{
	}

	/**
	 * The default hooks do nothing, so plain requests such as CONFIRM_NOTIFICATIONS or
	 * GET_PURCHASE_INFORMATION ignore both their reply and their later response code.
	 */
	void ResponseCodeReceived(Consts.ResponseCode iResponseCode)
	{
	}
}
//===============================================================================
public class RequestPurchase extends BillingRequest
{
	/**
	 * Kept so the observer can tell which product a later response code belongs to.
	 */
	private final String	mProductID;
	private final String	mProductType;
//-------------------------------------------------------------------------------
	RequestPurchase(String iProductID, String iProductType, String iDeveloperPayload)
	{
		super("REQUEST_PURCHASE", "ITEM_ID", iProductID);
		mProductID = iProductID;
		mProductType = iProductType;
		// Item type and payload are extra keys for REQUEST_PURCHASE; a null payload is stored as
		// null.
		mRequest.putString("ITEM_TYPE", iProductType);
		mRequest.putString("DEVELOPER_PAYLOAD", iDeveloperPayload);
	}
//-------------------------------------------------------------------------------
	public String GetProductID()
	{
		return(mProductID);
	}

	public String GetProductType()
	{
		return(mProductType);
	}
//-------------------------------------------------------------------------------
	@Override
	void ResponseReceived(Bundle iResponse)
	{
		// PURCHASE_INTENT in the synchronous reply is the buy page. Without it nothing is shown,
		// and only the later response code reports the outcome.
		PendingIntent	aBuyPage = iResponse.getParcelable("PURCHASE_INTENT");
		if (aBuyPage != null)
		{
			ResponseHandler.BuyPageIntentResponse(aBuyPage);
		}
	}
//-------------------------------------------------------------------------------
	@Override
	void ResponseCodeReceived(Consts.ResponseCode iResponseCode)
	{
		ResponseHandler.ResponseCodeReceived(this, iResponseCode);
	}
}
//===============================================================================
public class RestoreTransactions extends BillingRequest
{
	RestoreTransactions()
	{
		// No item type is sent: ITEM_TYPE holds null.
		super("RESTORE_TRANSACTIONS", "ITEM_TYPE", null);
	}
//-------------------------------------------------------------------------------
	@Override
	void ResponseCodeReceived(Consts.ResponseCode iResponseCode)
	{
		ResponseHandler.ResponseCodeReceived(this, iResponseCode);
	}
}
//===============================================================================
}
//===============================================================================
