/*
 * Decodes Base64 text and turns the platform's IllegalArgumentException for bad input into the
 * checked exception b, so callers must handle it.
 */
package com.unity3d.player.b;

import android.util.Base64;

/** Base64 decoding. */
public final class a {
    public static byte[] a(String encoded) throws b {
        try {
            return Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new b(e);
        }
    }
}
