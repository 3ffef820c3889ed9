package com.unity3d.player.a;

/** The caller's licence policy; the engine hands it in. */
public interface i {
    /** Whether access is allowed now. */
    boolean a();

    /**
     * Takes a server response: 0 licensed, 1 not licensed, -1 retry (no answer could be had), with
     * the signed data that came with it, or null.
     */
    void a(int response, String signedData);
}
