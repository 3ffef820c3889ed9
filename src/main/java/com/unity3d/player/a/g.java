/*
 * Holds one licence request and checks the service's answer to it. For licensed and not-licensed
 * codes, the public a method first checks the signature and the signed fields. It then maps each
 * code either to a policy response, after which the callback follows the policy's decision, or
 * straight to a callback error. The nonce kept here must reappear in the signed data.
 */
package com.unity3d.player.a;

import java.security.PublicKey;
import java.security.Signature;

/** One licence request, and the check of the service's answer to it. */
final class g {
    private final i policy;
    private final b deviceLimiter;
    private final f callback;
    private final int nonce;
    private final String packageName;
    private final String versionCode;

    g(i policy, b deviceLimiter, f callback, int nonce, String packageName, String versionCode) {
        this.policy = policy;
        this.deviceLimiter = deviceLimiter;
        this.callback = callback;
        this.nonce = nonce;
        this.packageName = packageName;
        this.versionCode = versionCode;
    }

    public f a() {
        return callback;
    }

    public int b() {
        return nonce;
    }

    public String c() {
        return packageName;
    }

    /**
     * Checks the answer: a licensed or not licensed answer must be signed under the key and name
     * this request (response code, nonce, package, version code) and a user. Then the policy is
     * given the response and the callback told its decision; a malformed answer is not allowed.
     */
    public void a(PublicKey key, int responseCode, String signedData, String signature) {
        String userId = null;
        // Only codes 0 to 2 carry signed data. Other codes skip verification and go straight to
        // the switch, with userId still null.
        if (responseCode >= 0 && responseCode <= 2) {
            try {
                Signature verifier = Signature.getInstance("SHA1withRSA");
                verifier.initVerify(key);
                verifier.update(signedData.getBytes("UTF-8"));
                // responseCode|nonce|packageName|versionCode|userId|timestamp[:extra]
                String[] fields = signedData.split(":", 2)[0].split("\\|");
                // A signature that is not Base64 makes the decoder throw, and fewer than five
                // fields make the indexing throw; both end in the catch as not allowed.
                if (!verifier.verify(com.unity3d.player.b.a.a(signature))
                        || Integer.parseInt(fields[0]) != responseCode || Long.parseLong(fields[1]) != nonce
                        || !fields[2].equals(packageName) || !fields[3].equals(versionCode) || fields[4].length() == 0) {
                    callback.b();
                    return;
                }
                userId = fields[4];
            } catch (Exception exception) {
                // No signature, a bad one, or malformed data.
                callback.b();
                return;
            }
        }

        switch (responseCode) {
            case 0x0: // licensed
            case 0x2: // licensed, old key
                // Codes 0 and 2 passed verification above, so userId is set, and the device
                // limiter's answer is the response given to the policy.
                a(deviceLimiter.a(userId), signedData);
                break;
            case 0x1: // not licensed
                a(1, signedData);
                break;
            case 0x101: // contacting server
            case 0x4: // server failure
            case 0x5: // over quota
                // No usable answer: the policy gets -1, meaning retry, and no signed data.
                a(-1, null);
                break;
            case 0x102:
                callback.a(f.a.INVALID_PACKAGE_NAME);
                break;
            case 0x103:
                callback.a(f.a.NON_MATCHING_UID);
                break;
            case 0x3:
                callback.a(f.a.NOT_MARKET_MANAGED);
                break;
            default:
                // Unknown codes are not allowed, and the policy is not consulted.
                callback.b();
        }
    }

    /**
     * The policy records the response before deciding, and the callback receives exactly one of
     * allow or deny.
     */
    private void a(int response, String signedData) {
        policy.a(response, signedData);
        if (policy.a()) {
            callback.a();
        } else {
            callback.b();
        }
    }
}
