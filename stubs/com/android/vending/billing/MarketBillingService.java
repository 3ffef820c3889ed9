// Stand-in for the store's in-app billing service, which can't be had here. It answers by the
// service's protocol (a response bundle, then broadcasts to the asking package): billing is
// supported; by default the buyer never pays (RESULT_USER_CANCELED) and a restore finds nothing.
// Only a test's own call to AnswerPaid makes purchases complete, their data signed with its key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class MarketBillingService extends Binder
{
	private final Context							mContext;
	private PrivateKey								mPaidKey	= null;
	private long									mLastID		= 0;
	/** Every paid order, by its notification ID. */
	private final LinkedHashMap<String, JSONObject>	mOrders		= new LinkedHashMap<String, JSONObject>();
	public final List<String>						mConfirmed	= new ArrayList<String>();

	public MarketBillingService(Context iContext)
	{
		mContext = iContext;
	}

	public void AnswerPaid(PrivateKey iKey)
	{
		mPaidKey = iKey;
	}

	@Override
	protected boolean onTransact(int iCode, Parcel iData, Parcel iReply, int iFlags)
	{
		iData.enforceInterface("com.android.vending.billing.IMarketBillingService");
		Bundle	aRequest = (iData.readInt() != 0) ? Bundle.CREATOR.createFromParcel(iData) : new Bundle();
		String	aMethod = aRequest.getString("BILLING_REQUEST");
		String	aID = String.valueOf(++mLastID);
		Bundle	aResponse = new Bundle();
		aResponse.putInt("RESPONSE_CODE", 0);
		aResponse.putLong("REQUEST_ID", mLastID);
		try
		{
			if (!aMethod.equals("CHECK_BILLING_SUPPORTED"))
			{
				Send(aRequest, new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", mLastID)
						.putExtra("response_code", (aMethod.equals("REQUEST_PURCHASE") && (mPaidKey == null)) ? 1 : 0));
			}
			if (aMethod.equals("REQUEST_PURCHASE"))
			{
				String	aItem = aRequest.getString("ITEM_ID");
				// The purchase intent only opens the item's store page, whereas the real service's
				// intent starts the store's checkout.
				aResponse.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext, 0,
						new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + aItem)), PendingIntent.FLAG_IMMUTABLE));
				// With a key, the order is paid and announced at once, within the request itself;
				// the real service does this only after the buyer completes checkout.
				if (mPaidKey != null)
				{
					mOrders.put(aID, new JSONObject().put("notificationId", aID).put("orderId", "order." + aID).put("productId", aItem)
							.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
							.put("developerPayload", aRequest.getString("DEVELOPER_PAYLOAD")));
					Send(aRequest, new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", aID));
				}
			}
			else if (aMethod.equals("GET_PURCHASE_INFORMATION"))
			{
				JSONArray	aOrders = new JSONArray();
				for (String aNotificationID : aRequest.getStringArray("NOTIFY_IDS"))
				{
					aOrders.put(mOrders.get(aNotificationID));
				}
				SendPurchaseState(aRequest, aOrders);
			}
			else if (aMethod.equals("CONFIRM_NOTIFICATIONS"))
			{
				mConfirmed.addAll(Arrays.asList(aRequest.getStringArray("NOTIFY_IDS")));
			}
			else if (aMethod.equals("RESTORE_TRANSACTIONS") && !mOrders.isEmpty())
			{
				SendPurchaseState(aRequest, new JSONArray(mOrders.values()));
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		iReply.writeNoException();
		iReply.writeInt(1);
		aResponse.writeToParcel(iReply, 0);
		return(true);
	}

	private void SendPurchaseState(Bundle iRequest, JSONArray iOrders) throws Exception
	{
		String		aSignedData = new JSONObject().put("nonce", iRequest.getLong("NONCE")).put("orders", iOrders).toString();
		Signature	aSigner = Signature.getInstance("SHA1withRSA");
		aSigner.initSign(mPaidKey);
		aSigner.update(aSignedData.getBytes("UTF-8"));
		Send(iRequest, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", aSignedData)
				.putExtra("inapp_signature", Base64.encodeToString(aSigner.sign(), Base64.NO_WRAP)));
	}

	private void Send(Bundle iRequest, Intent iIntent)
	{
		mContext.sendBroadcast(iIntent.setPackage(iRequest.getString("PACKAGE_NAME")));
	}
}
