/*
 * Hosts the Unity player full-screen with a banner ad fixed bottom-centre, on top of the billing
 * bridge it inherits. Its own static UnitySendMessage methods address the "Native" GameObject.
 * These carry creation and destruction events, separate from the billing messages the parent
 * sends. The class also opens the app's store page by its package name, derived from the class
 * name. Banner visibility can be requested from any thread: the request is posted to a Handler
 * created on the thread that ran onCreate.
 */
package com.talrarel.time.studio.OperaCoin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.talrarel.time.studio.EL.Unity.UnityPurchaseActivity;
import com.unity3d.player.UnityPlayer;

//===============================================================================
public class MainActivity extends UnityPurchaseActivity
{
//-------------------------------------------------------------------------------
	private static final String	UNITY_NATIVE_OBJECT_NAME	= "Native";
//-------------------------------------------------------------------------------
	public static MainActivity	sInstance;
//-------------------------------------------------------------------------------
	private AdView	mAdView			= null;
//-------------------------------------------------------------------------------
	private Handler	mMainThreadHandler			= null;
//-------------------------------------------------------------------------------
	private static final String MARKET_URL			= "market://details?id=";
	/**
	 * Each URL prefix is completed by appending the result of GetApplicationPackage.
	 */
	private static final String APPLICATION_URL		= "http://play.google.com/store/apps/details?id=";
//-------------------------------------------------------------------------------
	public MainActivity()
	{
		// Passes false for setup-on-create, so the parent's onCreate skips setup. This onCreate
		// calls SetupActivity itself, before building the layout. The other two flags are passed
		// as true.
		super(false, true, true);
	}
//===============================================================================
// Unity Native SendMessage wrappers.
//===============================================================================
	public static void UnitySendMessage(String iFunction)
	{
		// These static methods share a signature with the parent's private one, but calls made in
		// this class target the "Native" object, not "EL_PurchaseManager".
		UnitySendMessage(iFunction, "");
	}
//-------------------------------------------------------------------------------
	public static void UnitySendMessage(String iFunction, String iParameter)
	{
		// Unity looks up the GameObject by this name and calls the named method with the string
		// argument.
		UnityPlayer.UnitySendMessage(UNITY_NATIVE_OBJECT_NAME, iFunction, iParameter);
	}
//-------------------------------------------------------------------------------
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The parent's onCreate runs first, so sGson and the parent's sInstance exist before
		// SetupActivity. The Handler is bound to the looper of this onCreate thread, which
		// SetAdmobVisiblity relies on.
		super.onCreate(savedInstanceState);
	// ------------------------
		mMainThreadHandler = new Handler();
	// ------------------------
	    sInstance = this;
	// ------------------------
		SetupActivity();
	// ------------------------
		setContentView(R.layout.main);
	// ------------------------
		RelativeLayout	aRootLayout = findViewById(R.id.RootLayout);
	// ------------------------
		RelativeLayout.LayoutParams		aLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	// ------------------------
		aRootLayout.addView(GetUnityPlayer().getView(), aLayoutParams);
	// ------------------------
		aLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	// ------------------------
		aLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The Unity view was added first with fill-parent size. A RelativeLayout draws later
		// children above earlier ones, so the wrap-content banner, aligned bottom and centred,
		// sits over the game.
		aLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	// ------------------------
		// Create the adView
		mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
	// ------------------------
		aRootLayout.addView(mAdView, aLayoutParams);
	// ------------------------
	    // Initiate a generic request to load it with an ad
	    mAdView.loadAd(new AdRequest());
	// ------------------------
		UnitySendMessage("OnCreateActivity");
	}
//------------------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Nothing is added here; results go straight to the parent.
		super.onActivityResult(requestCode, resultCode, data);
	}
//------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		// Notifies "Native" first, then destroys the banner and nulls the field. The parent's
		// onDestroy runs last; it sends its own "OnDestroyActivity" to "EL_PurchaseManager" and
		// quits the Unity player.
		UnitySendMessage("OnDestroyActivity");
	// ------------------------
		mAdView.destroy();
	// ------------------------
		mAdView = null;
	// ------------------------
		super.onDestroy();
	}
//------------------------------------------------------------------------------
	private String GetApplicationPackage()
	{
        // The package is the class name without its last part
        String[] aPackageParts = MainActivity.class.getName().split("\\.");
        // Joins every part but the last with dots. "com.talrarel.time.studio.OperaCoin.MainActivity"
        // gives "com.talrarel.time.studio.OperaCoin"; a class in the default package gives "".
        String	aPackageName = "";
// ------------------------
        for (int aIndex = 0; aIndex < aPackageParts.length - 1; aIndex++)
        {
            aPackageName += aPackageParts[aIndex];
    // ------------------------
            if (aIndex != (aPackageParts.length - 2))
            {
                aPackageName += ".";
            }
        }
// ------------------------
		return(aPackageName);
	}
//-------------------------------------------------------------------------------
	public String GetApplicationURL()
	{
		// Builds the web store page address for this package; unlike the market methods, it only
		// returns the string.
		return APPLICATION_URL + GetApplicationPackage();
	}
//-------------------------------------------------------------------------------
	public void LoadMarketURL()
	{
		// LoadMarketURL and OpenReviews build the same intent. FLAG_ACTIVITY_NEW_TASK starts the
		// store in its own task. If nothing can handle the URI, startActivity throws
		// ActivityNotFoundException.
		Uri		aUri = Uri.parse(MARKET_URL + GetApplicationPackage());
		Intent	aMarketIntent = new Intent(Intent.ACTION_VIEW, aUri);
	// ------------------------
		aMarketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	// ------------------------
		startActivity(aMarketIntent);
	}
//-------------------------------------------------------------------------------
	public void OpenReviews()
	{
		Uri		aUri = Uri.parse(MARKET_URL + GetApplicationPackage());
		Intent	aMarketIntent = new Intent(Intent.ACTION_VIEW, aUri);
	// ------------------------
		aMarketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	// ------------------------
		startActivity(aMarketIntent);
	}
//-------------------------------------------------------------------------------
	public void SetAdmobVisiblity(boolean iVisibility)
	{
		// Checked on the caller's thread, but the view change happens later on the main thread
		// through mMainThreadHandler, because views must be changed on the UI thread.
		if (mAdView != null)
		{
			mMainThreadHandler.post(new SetAdmobVisibilityRunnable(iVisibility));
		}
	}
//===============================================================================
private class SetAdmobVisibilityRunnable implements Runnable
{
	/**
	 * Captured when the request is made; only the latest posted runnable decides the final state.
	 */
	private boolean	mVisibility;
//-------------------------------------------------------------------------------
	public SetAdmobVisibilityRunnable(boolean iVisibility)
	{
		mVisibility = iVisibility;
	}
//-------------------------------------------------------------------------------
	@Override
	public void run()
	{
		// INVISIBLE keeps the banner's space in the layout; the ad is not destroyed. A change posted
		// before onDestroy finds the banner gone and does nothing.
		if (mAdView != null)
		{
			mAdView.setVisibility(mVisibility ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
//===============================================================================
}
//===============================================================================
