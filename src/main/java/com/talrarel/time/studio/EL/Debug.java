/*
 * Writes a debug-level message to the Android log, tagged with the caller's simple class name so
 * entries can be filtered per class.
 */
package com.talrarel.time.studio.EL;

import android.util.Log;

//===============================================================================
public class Debug
{
//-------------------------------------------------------------------------------
	public static void LogDebug(Class<?> iClass, String iMessage)
	{
		Log.d(iClass.getSimpleName(), iMessage);
	}
}
//===============================================================================
