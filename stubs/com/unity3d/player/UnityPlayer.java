// Stand-in for the Unity engine's player, which can't be had here: a plain dark view in place of
// the game, and a record of every message sent to the engine (each is also printed).
package com.unity3d.player;

import android.content.ContextWrapper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout
{
	/** Each message as {object, method, parameter}, in the order sent. */
	public static final List<String[]>	sMessages	= new ArrayList<String[]>();
	public boolean	mIsQuit	= false;

	public UnityPlayer(ContextWrapper iContext)
	{
		super(iContext);
		setBackgroundColor(0xFF202040);
	}

	public static void UnitySendMessage(String iObject, String iMethod, String iParameter)
	{
		System.out.println("UnitySendMessage(" + iObject + ", " + iMethod + ", " + iParameter + ")");
		sMessages.add(new String[] {iObject, iMethod, iParameter});
	}

	public View getView()
	{
		return(this);
	}

	/**
	 * Empty, unlike Unity, which suspends the game.
	 */
	public void pause()
	{
	}

	public void resume()
	{
	}

	/**
	 * Only sets a flag; Unity shuts the player down.
	 */
	public void quit()
	{
		mIsQuit = true;
	}
}
