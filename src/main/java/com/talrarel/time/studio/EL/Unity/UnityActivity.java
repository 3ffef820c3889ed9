/*
 * Base activity that creates a UnityPlayer in onCreate and forwards the activity's pause, resume
 * and destroy to it. Constructor flags choose whether the screen is kept on, whether the
 * overridable SetupActivity hook runs at the end of onCreate, and whether the player is quit on
 * destroy. The class has no no-argument constructor, so a subclass must supply one that passes the
 * flags, because the system creates activities itself.
 */
package com.talrarel.time.studio.EL.Unity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

//===============================================================================
public class UnityActivity extends Activity
{
//-------------------------------------------------------------------------------
	private boolean		mIsSetupOnCreate;
	private boolean		mIsKeepScreen;
	private boolean		mIsUnityQuitOnDestroy;
	private UnityPlayer	mUnityPlayer	= null;
//-------------------------------------------------------------------------------
	public UnityActivity(boolean iIsSetupOnCreate, boolean iIsKeepScreen, boolean iIsUnityQuitOnDestroy)
	{
		mIsSetupOnCreate = iIsSetupOnCreate;
		mIsKeepScreen = iIsKeepScreen;
		mIsUnityQuitOnDestroy = iIsUnityQuitOnDestroy;
	}
//-------------------------------------------------------------------------------
	public UnityPlayer GetUnityPlayer()
	{
		return(mUnityPlayer);
	}
//-------------------------------------------------------------------------------
	public void SetupActivity()
	{
	}
//-------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and before the player exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		if (mIsKeepScreen)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (mIsSetupOnCreate)
		{
			// The hook runs after the player exists, so it can use GetUnityPlayer. With the flag
			// off, it runs only if a subclass calls it.
			SetupActivity();
		}
	}
//-------------------------------------------------------------------------------
	@Override
	protected void onDestroy()
	{
		if (mIsUnityQuitOnDestroy)
		{
			// mUnityPlayer is non-null here because onCreate always creates it.
			mUnityPlayer.quit();
		}
		super.onDestroy();
	}
//-------------------------------------------------------------------------------
	@Override
	protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}
//-------------------------------------------------------------------------------
	@Override
	protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}
}
//===============================================================================
