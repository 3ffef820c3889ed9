/*
 * Checked exception thrown by a when text cannot be decoded; the original error is kept as its
 * cause.
 */
package com.unity3d.player.b;

/** Text that is not valid Base64. */
public final class b extends Exception {
    public b(Throwable cause) {
        super(cause);
    }
}
