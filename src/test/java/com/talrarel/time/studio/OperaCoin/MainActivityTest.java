/*
 * Tests MainActivity under Robolectric. setUp registers a MarketBillingService instance to answer
 * the store's bind intent, builds and sets up the activity, and installs a freshly generated RSA
 * public key, so purchase data signed with the matching private key verifies. Messages the
 * activity sends to Unity collect in UnityPlayer.sMessages, which is cleared first; Sent and
 * Answers read them. Each test then checks layout, intents, banner visibility or one billing flow
 * through those messages.
 */
package com.talrarel.time.studio.OperaCoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.vending.billing.MarketBillingService;
import com.google.ads.AdView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * MainActivity as Robolectric, its host here, builds it: the app's own work, then the billing
 * bridge called as Unity calls it, against the store's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private MarketBillingService				mStore;
	private ActivityController<MainActivity>	mController;
	private MainActivity						mActivity;
	private RelativeLayout						mRootLayout;
	private KeyPair								mKeys;

	@Before
	public void setUp() throws Exception
	{
		// The list is static and shared across tests, so it is cleared first to keep earlier
		// messages out.
		UnityPlayer.sMessages.clear();
		mStore = new MarketBillingService(RuntimeEnvironment.getApplication());
		// Ties that exact intent to mStore, so the activity's bindService reaches it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				null, mStore);
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		mRootLayout = mActivity.findViewById(R.id.RootLayout);
		mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The private half stays in mKeys so the store can sign with it.
		mActivity.SetPublicKey(Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.DEFAULT));
	}

	private static List<String> Sent()
	{
		// Flattens each message to target.method, so targets and order can be compared without the
		// payload.
		return(UnityPlayer.sMessages.stream().map(aMessage -> aMessage[0] + "." + aMessage[1]).collect(Collectors.toList()));
	}

	@Test
	public void startShowsUnityFullScreenWithTheBannerAtBottomCentre()
	{
		View	aUnityView = mRootLayout.getChildAt(0);
		assertEquals(mActivity.GetUnityPlayer(), aUnityView);
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, aUnityView.getLayoutParams().width);
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, aUnityView.getLayoutParams().height);
		assertTrue(mRootLayout.getChildAt(1) instanceof AdView);
		int[]	aRules = ((RelativeLayout.LayoutParams)mRootLayout.getChildAt(1).getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, aRules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, aRules[RelativeLayout.CENTER_HORIZONTAL]);
		// Setup sends exactly these two messages, in this order.
		assertEquals(List.of("EL_PurchaseManager.OnSetupActivity", "Native.OnCreateActivity"), Sent());
	}

	@Test
	public void closeTellsUnityQuitsThePlayerAndLetsBillingGo()
	{
		// Goes through pause and stop before destroy, as a real shutdown does.
		mController.pause().stop().destroy();
		assertEquals(List.of("EL_PurchaseManager.OnSetupActivity", "Native.OnCreateActivity",
				"Native.OnDestroyActivity", "EL_PurchaseManager.OnDestroyActivity"), Sent());
		assertTrue(mActivity.GetUnityPlayer().mIsQuit);
		// An empty receiver list shows that the billing receiver was unregistered on destroy.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void applicationURLIsTheStorePageOfThisPackage()
	{
		assertEquals("http://play.google.com/store/apps/details?id=com.talrarel.time.studio.OperaCoin", mActivity.GetApplicationURL());
	}

	@Test
	public void marketAndReviewsOpenTheMarketPageInANewTask()
	{
		mActivity.LoadMarketURL();
		mActivity.OpenReviews();
		for (int aIndex = 0; aIndex < 2; aIndex++)
		{
			// Both calls start the same intent, read back in the order they were started.
			Intent	aIntent = shadowOf(mActivity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, aIntent.getAction());
			assertEquals("market://details?id=com.talrarel.time.studio.OperaCoin", aIntent.getDataString());
			assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, aIntent.getFlags());
		}
	}

	@Test
	public void bannerVisibilityChangesOnlyWhileTheBannerLives()
	{
		View	aBanner = mRootLayout.getChildAt(1);
		// An activity that was built but never created must take the call without effect or error.
		Robolectric.buildActivity(MainActivity.class).get().SetAdmobVisiblity(false);
		mActivity.SetAdmobVisiblity(false);
		// Visibility changes are posted to the main thread, so the looper is idled before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, aBanner.getVisibility());
		mActivity.SetAdmobVisiblity(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, aBanner.getVisibility());
		mController.pause().stop().destroy();
		// After destroy the call changes nothing, so the banner stays VISIBLE from the step
		// before.
		mActivity.SetAdmobVisiblity(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, aBanner.getVisibility());
	}

	/** The JSON answers that reached Unity's EL_PurchaseManager under this name. */
	private static List<JsonObject> Answers(String iMethod)
	{
		// Idling first delivers answers that were posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		return(UnityPlayer.sMessages.stream().filter(aMessage -> aMessage[0].equals("EL_PurchaseManager") && aMessage[1].equals(iMethod))
				.map(aMessage -> JsonParser.parseString(aMessage[2]).getAsJsonObject()).collect(Collectors.toList()));
	}

	private JsonObject PaidPurchase()
	{
		// Buys coins with a payload after AnswerPaid with the matching private key, checks that
		// the request was answered RESULT_OK, and returns the first state-change answer.
		mStore.AnswerPaid(mKeys.getPrivate());
		assertTrue(mActivity.RequestPurchase_InApp("coins", "payload"));
		assertEquals("RESULT_OK", Answers("OnRequestPurchaseResponse").get(0).get("ResponseCode").getAsString());
		return(Answers("OnPurchaseStateChange").get(0));
	}

	@Test
	public void billingIsSupported()
	{
		assertTrue(mActivity.CheckBillingSupported_Subscription());
		JsonObject	aAnswer = Answers("OnBillingSupported").get(0);
		assertTrue(aAnswer.get("Supported").getAsBoolean());
		assertEquals("subs", aAnswer.get("ProductType").getAsString());
	}

	@Test
	public void unpaidPurchaseIsAnsweredCanceledAndNeverChangesState()
	{
		// Without AnswerPaid, the purchase is answered RESULT_USER_CANCELED, the buy page still
		// starts, and no state change follows.
		assertTrue(mActivity.RequestPurchase_InApp("coins"));
		JsonObject	aAnswer = Answers("OnRequestPurchaseResponse").get(0);
		assertEquals("coins", aAnswer.get("ProductID").getAsString());
		assertEquals("RESULT_USER_CANCELED", aAnswer.get("ResponseCode").getAsString());
		assertEquals(Intent.ACTION_VIEW, shadowOf(mActivity).getNextStartedActivity().getAction());
		assertTrue(Answers("OnPurchaseStateChange").isEmpty());
	}

	@Test
	public void paidPurchaseReachesUnityOnlyWhenSignedUnderTheKey() throws Exception
	{
		JsonObject	aAnswer = PaidPurchase();
		assertEquals("PURCHASED", aAnswer.get("PurchaseState").getAsString());
		assertEquals("coins", aAnswer.get("ProductID").getAsString());
		assertEquals("payload", aAnswer.get("DeveloperPayload").getAsString());
		UnityPlayer.sMessages.clear();
		// Data signed with an unrelated key still gets a response code, but verification refuses
		// it, so no state change reaches Unity.
		mStore.AnswerPaid(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		assertTrue(mActivity.RequestPurchase_Subscription("club"));
		assertEquals(1, Answers("OnRequestPurchaseResponse").size());
		assertTrue(Answers("OnPurchaseStateChange").isEmpty());
	}

	@Test
	public void confirmReachesTheStore()
	{
		String	aNotificationID = PaidPurchase().get("NotificationID").getAsString();
		assertTrue(mActivity.ConfirmNotification(aNotificationID));
		// mConfirmed shows that the store received the same ID that came back with the purchase.
		assertEquals(List.of(aNotificationID), mStore.mConfirmed);
	}

	@Test
	public void restoreFindsNothingUnpaidThenTheOwnedItem()
	{
		// Before any purchase, restore answers RESULT_OK with no orders.
		assertTrue(mActivity.RestoreTransactions());
		assertEquals("RESULT_OK", Answers("OnRestoreTransactionsResponse").get(0).get("ResponseCode").getAsString());
		assertTrue(Answers("OnPurchaseStateChange").isEmpty());
		PaidPurchase();
		UnityPlayer.sMessages.clear();
		// After a paid purchase, a second restore reports the owned coins as a state change.
		assertTrue(mActivity.RestoreTransactions());
		assertEquals(1, Answers("OnRestoreTransactionsResponse").size());
		assertEquals("coins", Answers("OnPurchaseStateChange").get(0).get("ProductID").getAsString());
	}

	@Test
	public void callsAnswerFalseBeforeSetupAndNothingReachesUnityAfterStop()
	{
		// Built but never created, so billing is not set up and every call returns false.
		MainActivity	aActivity = Robolectric.buildActivity(MainActivity.class).get();
		assertFalse(aActivity.CheckBillingSupported_InApp() || aActivity.RequestPurchase_InApp("coins") || aActivity.ConfirmNotification("1") || aActivity.RestoreTransactions());
		// Stopped but not destroyed: the call still reaches the store and returns true, yet no
		// answer reaches Unity.
		mController.pause().stop();
		assertTrue(mActivity.CheckBillingSupported_InApp());
		assertTrue(Answers("OnBillingSupported").isEmpty());
	}
}
