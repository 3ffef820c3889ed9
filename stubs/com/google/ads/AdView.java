// Stand-in for the old AdMob SDK, which can't be had here: a plain banner-sized placeholder. It
// fetches nothing; a loaded ad shows as a light bar with the word "Ad", a destroyed one is cleared.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView
{
	private final AdSize	mAdSize;
	/**
	 * The ad unit ID is ignored here; the SDK uses it to choose which ads to fetch.
	 */
	public AdView(Activity iActivity, AdSize iAdSize, String iAdUnitID)
	{
		super(iActivity);
		mAdSize = iAdSize;
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
	}

	@Override
	protected void onMeasure(int iWidthSpec, int iHeightSpec)
	{
		float	aDensity = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int)(mAdSize.mWidth * aDensity), (int)(mAdSize.mHeight * aDensity));
	}

	public void loadAd(AdRequest iRequest)
	{
		setBackgroundColor(0xFFE0E0A0);
		setText("Ad");
	}

	public void destroy()
	{
		setBackgroundColor(Color.TRANSPARENT);
		setText("");
	}
}
