/*
 * Returns 0 for every user. g passes that 0 to the policy as the licensed response, so no device
 * count is ever enforced.
 */
package com.unity3d.player.a;

/** Device limiter: how many of a user's devices may run the application. This one sets no limit. */
final class b {
    int a(String userId) {
        return 0;
    }
}
