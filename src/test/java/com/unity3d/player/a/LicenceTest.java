/*
 * Runs e through its a(f) call against binders that Robolectric hands to any bindService on the
 * application, and checks what e then reports and in what order. The anonymous i and f write each
 * call into the shared events list, so every test asserts on one sequence of policy responses and
 * callback calls. A fresh RSA pair is made before each test: its public key, Base64-encoded, goes
 * to e, and its private key, or another pair's, signs a LicensingServer's answers. Results only
 * appear once queued work runs, so check and pass drain the main looper and then every other
 * looper before anything is asserted.
 */
package com.unity3d.player.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.licensing.LicensingServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The licence check, with a policy and a callback as the engine hands them in. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private KeyPair keys;

    /**
     * The boolean a() always answers false, and each response code given to the policy is logged
     * as "policy N", so tests can tell -1 from 1.
     */
    private final i policy = new i() {
        public boolean a() { return false; }
        public void a(int response, String signedData) { events.add("policy " + response); }
    };

    private final f callback = new f() {
        public void a() { events.add("allow"); }
        public void b() { events.add("don't allow"); }
        // The error is logged by its toString, which gives "MISSING_PERMISSION" in the
        // forbidden-bind test.
        public void a(f.a error) { events.add(error.toString()); }
    };

    @Before
    public void setUp() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** Starts a check against this server. */
    private e check(Context checkContext, IBinder server) {
        // A null component name makes this binder the answer to every bindService on the
        // application, whatever the intent; a null server binds with no binder.
        shadowOf(context).setComponentNameAndServiceForBindService(null, server);
        e checker = new e(checkContext, policy, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        checker.a(callback);
        // A zero duration moves no clock, so only work already due runs before the checker is
        // handed back.
        pass(Duration.ZERO);
        return checker;
    }

    /** Lets time pass; runs what falls due on the main thread, then on the checker's. */
    private static void pass(Duration time) {
        // Main comes first; anything another looper posts back to main after this waits for the
        // next pass.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void serversRefusalIsNotAllowedAndUnbinds() {
        e checker = check(context, new LicensingServer(context, keys.getPrivate()));
        assertEquals(List.of("policy 1", "don't allow"), events);
        // This holds only if e was itself the ServiceConnection and unbound once it had an answer.
        assertTrue(shadowOf(context).getUnboundServiceConnections().contains(checker));
    }

    @Test
    public void answerSignedUnderAnotherKeyIsRefusedWithoutThePolicy() throws Exception {
        check(context, new LicensingServer(context, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()));
        // The policy never hears of an answer whose signature fails against the public key.
        assertEquals(List.of("don't allow"), events);
    }

    @Test
    public void refusedOrForbiddenBindTakesItsPath() {
        // The wrapper refuses the bind and never reaches the shadow, so the binder setting plays
        // no part here.
        check(new ContextWrapper(context) {
            public boolean bindService(Intent service, ServiceConnection connection, int flags) { return false; }
        }, null);
        shadowOf(context).setThrowInBindService(new SecurityException());
        check(context, null);
        // Both checks log into the same list, so the first check's two events come before the
        // second check's error.
        assertEquals(List.of("policy -1", "don't allow", "MISSING_PERMISSION"), events);
    }

    @Test
    public void serverThatNeverAnswersTimesOutAfterTenSeconds() {
        // A plain Binder never calls a listener back, so only the time limit can end this check.
        check(context, new Binder());
        pass(Duration.ofSeconds(9));
        assertTrue(events.isEmpty());
        // Ten seconds in all, after which the check ends just as a refused bind does.
        pass(Duration.ofSeconds(1));
        assertEquals(List.of("policy -1", "don't allow"), events);
    }
}
