// Stand-in for the old AdMob SDK, which can't be had here: the banner's size in dp.
package com.google.ads;

public class AdSize
{
	public static final AdSize	BANNER	= new AdSize(320, 50);
	public final int	mWidth;
	public final int	mHeight;
	public AdSize(int iWidth, int iHeight)
	{
		mWidth = iWidth;
		mHeight = iHeight;
	}
}
