/*
 * Bridges a Unity game to in-app billing: it builds a purchase service and a response observer,
 * answers Unity's calls with booleans, and sends billing results back to a Unity GameObject as
 * JSON. Setup either runs inside onCreate or is left to a subclass. Before setup the service is
 * null, and every purchase method then returns false. The observer is registered in onStart and
 * unregistered in onStop. The static Gson instance exists only between onCreate and onDestroy.
 * Each observer callback builds a HashMap, serializes it with Gson, and passes it to
 * UnityPlayer.UnitySendMessage aimed at SEND_MESSAGE_OBJECT_NAME.
 */
package com.talrarel.time.studio.EL.Unity;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrarel.time.studio.EL.Debug;
import com.talrarel.time.studio.EL.Purchase.Consts;
import com.talrarel.time.studio.EL.Purchase.PurchaseObserver;
import com.talrarel.time.studio.EL.Purchase.PurchaseSecurity;
import com.talrarel.time.studio.EL.Purchase.PurchaseService;
import com.talrarel.time.studio.EL.Purchase.ResponseHandler;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

//===============================================================================
public class UnityPurchaseActivity extends UnityActivity
{
//-------------------------------------------------------------------------------
	private final static String	SEND_MESSAGE_OBJECT_NAME	= "EL_PurchaseManager";
//-------------------------------------------------------------------------------
	public static UnityPurchaseActivity	sInstance	= null;
//-------------------------------------------------------------------------------
	private static Gson	sGson	= null;
//-------------------------------------------------------------------------------
	private boolean					mIsSetupOnCreate;
	/**
	 * Null until SetupActivity runs. It is registered with ResponseHandler both in SetupActivity
	 * and in each onStart, so callbacks reach Unity only while the activity is started and set up.
	 */
	private UnityPurchaseObserver	mPurchaseObserver;
	/**
	 * Null until SetupActivity runs. Every public billing method and onDestroy check it first, so
	 * calls made before setup return false instead of throwing.
	 */
	private PurchaseService			mPurchaseService;
//-------------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	public UnityPurchaseActivity(boolean iIsSetupOnCreate, boolean iIsKeepScreen, boolean iIsUnityQuitOnDestroy)
	{
		// Always passes false as the first argument to UnityActivity. Whether setup runs during
		// creation is decided only by mIsSetupOnCreate, which onCreate checks after super.onCreate
		// and after the statics are set.
		super(false, iIsKeepScreen, iIsUnityQuitOnDestroy);
	// Event Life Cycle of UnityActivity class
		mIsSetupOnCreate = iIsSetupOnCreate;
	// Event Life Cycle of UnityPurchaseActivity class
		mPurchaseObserver = null;
		mPurchaseService = null;
	}
//-------------------------------------------------------------------------------
	@Override
	public void SetupActivity()
	{
		// The observer must exist before ResponseHandler.Register below. The package name must be
		// set statically before the PurchaseService is constructed, and the context must be given
		// before any billing call.
		mPurchaseObserver = new UnityPurchaseObserver(this);
	// -------------------------
		PurchaseService.SetPackageName(getPackageName());
		mPurchaseService = new PurchaseService();
		mPurchaseService.SetContext(this);
	// -------------------------
		ResponseHandler.Register(mPurchaseObserver);
	// -------------------------
		super.SetupActivity();
	// -------------------------
		UnitySendMessage("OnSetupActivity", "");
	}
//-------------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// sInstance and sGson are assigned after super.onCreate but before the optional
		// SetupActivity. Observer callbacks that start once setup registers them can therefore
		// already serialize with sGson.
		super.onCreate(savedInstanceState);
	// -------------------------
		sInstance = this;
	// -------------------------
		sGson = new GsonBuilder().create();
	// -------------------------
		if (mIsSetupOnCreate)
		{
			SetupActivity();
		}
	}
//-------------------------------------------------------------------------------
	@Override
	protected void onDestroy()
	{
		// Unity is told first, while its player is still running, and the player is quit
		// afterwards. The service is unbound only if setup ever created it. The statics are
		// cleared last, so any JSON message sent after this point throws a NullPointerException on
		// sGson.
		UnitySendMessage("OnDestroyActivity", "");
	// -------------------------
		GetUnityPlayer().quit();
	// -------------------------
		if (mPurchaseService != null)
		{
			mPurchaseService.Unbind();
		}
	// -------------------------
		super.onDestroy();
	// -------------------------
		sInstance = null;
		sGson = null;
	}
//-------------------------------------------------------------------------------
	@Override
	protected void onStart()
	{
		// Before setup mPurchaseObserver is still null, and that null is what gets passed to
		// Register here.
		super.onStart();
	// -------------------------
		ResponseHandler.Register(mPurchaseObserver);
	}
//-------------------------------------------------------------------------------
	@Override
	protected void onStop()
	{
		// Unregistering while stopped means billing callbacks that arrive in the background are
		// not forwarded to Unity by this observer.
		super.onStop();
	// -------------------------
		ResponseHandler.Unregister(mPurchaseObserver);
	}
//-------------------------------------------------------------------------------
	public void SetPublicKey(String iBase64EncodedPublicKey)
	{
		// Stores the key statically in PurchaseSecurity, so it applies to every PurchaseService,
		// not only to this activity's.
		PurchaseSecurity.SetPublicKey(iBase64EncodedPublicKey);
	}
//-------------------------------------------------------------------------------
	public boolean CheckBillingSupported_InApp()
	{
		// "inapp" and "subs" are the product-type strings handed to the service. The result is
		// false when setup has not run; otherwise it is whatever the service returns.
		Debug.LogDebug(getClass(), "CheckBillingSupported_InApp()");
	// -------------------------
		return((mPurchaseService != null) && mPurchaseService.CheckBillingSupported("inapp"));
	}
//-------------------------------------------------------------------------------
	public boolean CheckBillingSupported_Subscription()
	{
		return((mPurchaseService != null) && mPurchaseService.CheckBillingSupported("subs"));
	}
//-------------------------------------------------------------------------------
	public boolean RequestPurchase_InApp(String iProductID)
	{
		// Both overloads use product type "inapp". This one sends no developer payload, and the
		// next one forwards the given payload after logging it.
		return((mPurchaseService != null) && mPurchaseService.RequestPurchase(iProductID, "inapp"));
	}
//-------------------------------------------------------------------------------
	public boolean RequestPurchase_InApp(String iProductID, String iDeveloperPayload)
	{
		Debug.LogDebug(getClass(), "DeveloperPayload = " + iDeveloperPayload);
	// -------------------------
		return((mPurchaseService != null) && mPurchaseService.RequestPurchase(iProductID, "inapp", iDeveloperPayload));
	}
//-------------------------------------------------------------------------------
	public boolean RequestPurchase_Subscription(String iProductID)
	{
		return((mPurchaseService != null) && mPurchaseService.RequestPurchase(iProductID, "subs"));
	}
//-------------------------------------------------------------------------------
	public boolean ConfirmNotification(String iNotificationID)
	{
		// Wraps the single ID in a one-element array, because the service confirms notifications
		// in batches.
		return((mPurchaseService != null) && mPurchaseService.ConfirmNotifications(new String[] {iNotificationID}));
	}
//-------------------------------------------------------------------------------
	public boolean RestoreTransactions()
	{
		return((mPurchaseService != null) && mPurchaseService.RestoreTransactions());
	}
//===============================================================================
// Unity SendMessage wrappers.
//===============================================================================
	private static void UnitySendMessage(String iFunction, String iParameter)
	{
		// This private static is the one every call in this class reaches. MainActivity declares
		// its own static method with the same signature that targets a different GameObject, but
		// that method does not replace this one for code here.
		Debug.LogDebug(UnityPurchaseActivity.class, "UnitySendMessage(" + SEND_MESSAGE_OBJECT_NAME + ", " + iFunction + ", " + iParameter + ")");
	// -------------------------
		UnityPlayer.UnitySendMessage(SEND_MESSAGE_OBJECT_NAME, iFunction, iParameter);
	}
//-------------------------------------------------------------------------------
	private static void UnitySendMessage(String iFunction, HashMap<String, Object> iParameters)
	{
		// Gson turns the map into a JSON object. For example, true and "inapp" give
		// {"Supported":true,"ProductType":"inapp"}, and key order follows the HashMap, not
		// insertion order. Valid only while sGson is set.
		UnitySendMessage(iFunction, sGson.toJson(iParameters));
	}
//===============================================================================
private class UnityPurchaseObserver extends PurchaseObserver
{
	/**
	 * An inner, non-static class, so its callbacks use this class's static UnitySendMessage and
	 * the GameObject name "EL_PurchaseManager".
	 */
	public UnityPurchaseObserver(UnityPurchaseActivity iActivity)
	{
		super(iActivity);
	}
//-------------------------------------------------------------------------------
	@Override
	public void OnBillingSupported(boolean iSupported, String iProductType)
	{
		HashMap<String, Object>		aParameters = new HashMap<String, Object>();
		aParameters.put("Supported",	iSupported);
		aParameters.put("ProductType",	iProductType);
	// -------------------------
		UnitySendMessage("OnBillingSupported", aParameters);
	}
//-------------------------------------------------------------------------------
	/**
	 * This is called when the state of a purchase changes.
	 * 
	 * @param iNotificationID
	 *            the notification ID that can be passed to
	 *            {@link PurchaseService#ConfirmNotifications}.
	 * @param iPurchaseState
	 * @param iProductID
	 * @param iOrderID
	 *            the order ID of this transaction
	 */
	@Override
	public void OnPurchaseStateChange(String iNotificationID, Consts.PurchaseState iPurchaseState, String iProductID, String iOrderID, long iPurchaseTime, String iDeveloperPayload)
	{
		// Null notification IDs and payloads become "" so Unity always receives a string under
		// those two keys. ProductID and OrderID are passed through unchanged.
		Debug.LogDebug(getClass(), "DeveloperPayload = " + iDeveloperPayload);
	// -------------------------
		if (iNotificationID == null)
		{
			iNotificationID = "";
		}
	// -------------------------
		if (iDeveloperPayload == null)
		{
			iDeveloperPayload = "";
		}
	// -------------------------
		HashMap<String, Object>		aParameters = new HashMap<String, Object>();
		aParameters.put("NotificationID",	iNotificationID);
		// Enum values are sent by their toString name. PurchaseTime stays a JSON number, the long
		// as given.
		aParameters.put("PurchaseState",	iPurchaseState.toString());
		aParameters.put("ProductID",		iProductID);
		aParameters.put("OrderID",			iOrderID);
		aParameters.put("PurchaseTime",		iPurchaseTime);
		aParameters.put("DeveloperPayload",	iDeveloperPayload);
	// -------------------------
		UnitySendMessage("OnPurchaseStateChange", aParameters);
	}
//-------------------------------------------------------------------------------
	@Override
	public void OnRequestPurchaseResponse(PurchaseService.RequestPurchase request, Consts.ResponseCode iResponseCode)
	{
		// The product ID and type come from the request object the service kept, not from the
		// response.
		Debug.LogDebug(getClass(), request.GetProductID() + ":" + iResponseCode);
	// -------------------------
		HashMap<String, Object>		aParameters = new HashMap<String, Object>();
		aParameters.put("ProductID",	request.GetProductID());
		aParameters.put("ProductType",	request.GetProductType());
		aParameters.put("ResponseCode",	iResponseCode.toString());
	// -------------------------
		UnitySendMessage("OnRequestPurchaseResponse", aParameters);
	}
//-------------------------------------------------------------------------------
	@Override
	public void OnRestoreTransactionsResponse(PurchaseService.RestoreTransactions request, Consts.ResponseCode iResponseCode)
	{
		// Only the response code's name is forwarded. The request object is not used beyond the
		// signature.
		Debug.LogDebug(getClass(), "RestoreTransactions:" + iResponseCode);
	// -------------------------
		HashMap<String, Object>		aParameters = new HashMap<String, Object>();
		aParameters.put("ResponseCode",	iResponseCode.toString());
	// -------------------------
		UnitySendMessage("OnRestoreTransactionsResponse", aParameters);
	}
//-------------------------------------------------------------------------------
}
//===============================================================================
}
//===============================================================================
