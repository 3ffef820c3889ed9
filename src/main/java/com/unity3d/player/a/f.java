/*
 * Callback through which g reports a licence check as allowed, not allowed, or one of the
 * application errors named by the enum.
 */
package com.unity3d.player.a;

/** The caller's answer to a licence check; the engine hands it in. */
public interface f {
    /** Access allowed. */
    void a();

    /** Access not allowed. */
    void b();

    /** The check could not be made, through the application's fault. */
    void a(a error);

    enum a {
        INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, MISSING_PERMISSION
    }
}
