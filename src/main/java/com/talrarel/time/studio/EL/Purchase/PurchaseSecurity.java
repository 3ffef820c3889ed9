/*
 * Generates random nonces for billing requests and checks the signed purchase data that the store
 * broadcasts back. A nonce is recorded when a request is sent and removed when a matching signed
 * answer is accepted, so each answer is accepted once. SetPublicKey must be called before any
 * answer arrives. Both checking methods are synchronized because they share the nonce set.
 */
package com.talrarel.time.studio.EL.Purchase;

import android.util.Base64;

import com.talrarel.time.studio.EL.Debug;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

//===============================================================================
/** Checks the store's signed purchase data against the application's public key and its own nonces. */
public class PurchaseSecurity
{
//-------------------------------------------------------------------------------
	private static final SecureRandom	sRandom			= new SecureRandom();
	/**
	 * Nonces issued but not yet answered. An answer whose nonce is not here, including a repeat of
	 * one already accepted, yields no orders.
	 */
	private static final HashSet<Long>	sKnownNonces	= new HashSet<Long>();
	/**
	 * VerifyPurchase reads this on every call.
	 */
	private static String				sPublicKey		= null;
//-------------------------------------------------------------------------------
	public static void SetPublicKey(String iBase64EncodedPublicKey)
	{
		sPublicKey = iBase64EncodedPublicKey;
	}
//-------------------------------------------------------------------------------
	static synchronized long GenerateNonce()
	{
		long	aNonce = sRandom.nextLong();
		sKnownNonces.add(aNonce);
		return(aNonce);
	}
//-------------------------------------------------------------------------------
	/**
	 * The orders of the signed data, or none at all when the signature does not check out under the
	 * public key, the data is malformed or its nonce is not one that this application sent.
	 */
	static synchronized List<JSONObject> VerifyPurchase(String iSignedData, String iSignature)
	{
		ArrayList<JSONObject>	aOrders = new ArrayList<JSONObject>();
		try
		{
			Signature	aSignature = Signature.getInstance("SHA1withRSA");
			// The key is decoded and rebuilt on every call, so a later SetPublicKey takes effect
			// for the next answer.
			aSignature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(sPublicKey, Base64.DEFAULT))));
			aSignature.update(iSignedData.getBytes("UTF-8"));
			JSONObject	aData = new JSONObject(iSignedData);
			// Because && short-circuits, the nonce is removed only when the signature holds, so a
			// forged answer leaves the real nonce in place. A missing nonce field throws
			// JSONException, which the catch handles.
			if (aSignature.verify(Base64.decode(iSignature, Base64.DEFAULT)) && sKnownNonces.remove(aData.getLong("nonce")))
			{
				JSONArray	aArray = aData.getJSONArray("orders");
				for (int aIndex = 0; aIndex < aArray.length(); aIndex++)
				{
					aOrders.add(aArray.getJSONObject(aIndex));
				}
			}
		}
		catch (Exception e)
		{
			// No key, a bad key or signature, or malformed data.
			Debug.LogDebug(PurchaseSecurity.class, "Purchase data refused: " + e);
			// Drops any orders added before the exception, so the result is all orders or none.
			aOrders.clear();
		}
		return(aOrders);
	}
}
//===============================================================================
