/*
 * Runs a license check against a service bound by the store's package. Requests are queued until
 * the service connects and then sent, each with a fresh random nonce, the package name and the
 * version code. Sent requests sit in k until an answer or a 10-second timeout removes them, and
 * the service is unbound once k is empty. Answers and timeouts run on a private HandlerThread
 * under e's lock, so k and d_2 change only while the lock is held. The intent action b is built
 * once, in the static initializer.
 */
package com.unity3d.player.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public final class e implements ServiceConnection {
    protected static byte[] a_3 = {-99, -111, -109, -46, -97, -110, -100, -114, -111, -105,
    -100, -46, -118, -101, -110, -100, -105, -110, -103, -46, -108, -105, -99, -101, -110, -115, -105,
    -110, -103, -46, -73, -76, -105, -99, -101, -110, -115, -101, -82, -101, -115, -117, -108, -116,
    -76, -105, -115, -116, -101, -110, -101, -114};

    /**
     * Filled once below: the first 30 bytes of a_3 after each is negated, then the 17 suffix bytes
     * each XORed with 127, 47 bytes in all. It is used only as the service's intent action.
     */
    protected static byte[] b;

    static {
      // Descramble the obfuscated byte arrays.
      byte[] suffix = {54, 51, 22, 28, 26, 17, 12, 22, 17, 24, 44, 26, 13, 9, 22, 28, 26};
      b = new byte[suffix.length + 30];
      for (int index = 0; index < a_3.length; index++) {
        a_3[index] = (byte) -a_3[index];
        if(index < 30){
          b[index] = a_3[index];
          if(index < suffix.length){
            b[index + 30] = (byte) (suffix[index] ^ 127);
          }
        }
      }
    }

    /**
     * Source of the per-request nonce passed as an int to g's constructor.
     */
    private static final SecureRandom c = new SecureRandom();

    /**
     * Null until onServiceConnected, and reset by c() or a disconnect. a(f) uses it to choose
     * between binding and sending at once.
     */
    private d d_2; // The bound licensing service

    final Set k = new HashSet(); // Requests awaiting a response
    private final Queue l = new LinkedList(); // Requests waiting for the service

    private final Context f_2; // The application's context
    private final i g;

    PublicKey e_2;

    private final String i; // The application's package name
    private final String j; // The application's version code
    private Handler h;

    /**
     * The public key must parse, or the constructor throws. A HandlerThread named after the
     * package is started. Its looper runs every timeout and answer, and it stays alive until a()
     * quits it.
     */
    public e(Context context, i policy,
            String encodedPublicKey) {
        this.f_2 = context;
        this.g = policy;
        this.e_2 = a(encodedPublicKey);

        i = this.f_2.getPackageName();
        j = a(context, i);
        HandlerThread handlerThread = new HandlerThread(i);
        handlerThread.start();
        h = new Handler(handlerThread.getLooper());
    }

    /**
     * Returns versionCode as decimal text; for example, 12 gives "12". An unknown package gives
     * "".
     */
    private static String a(Context context, String packageName) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            version = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return version;
        }
        return version;
    }

    /**
     * The text passed through com.unity3d.player.b.a.a must yield X.509-encoded RSA public key
     * bytes. A com.unity3d.player.b.b failure and a bad key spec both become
     * IllegalArgumentException; a missing RSA provider becomes RuntimeException.
     */
    private static PublicKey a(String encodedPublicKey) {
        try {
            byte[] decodedKey = com.unity3d.player.b.a.a(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (com.unity3d.player.b.b e) {
            throw new IllegalArgumentException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public final synchronized void a(f callback) {
      // When g.a() is true, the callback's a() runs at once on the caller's thread, and no
      // request, nonce or binding is made.
      if (g.a()) {
        // Then call the event handler directly.
        callback.a();
        return;
      }

      // Otherwise queue a request for the licensing service.
      g validator =
          new g(g, new b(), callback, c.nextInt(), i,
              j);

      // When not bound, the request waits in l and is sent by onServiceConnected. If binding is
      // refused, b(validator) answers the callback with g's decision. A SecurityException instead
      // reports MISSING_PERMISSION.
      if (d_2 == null) {
        try {
          Intent service = new Intent(new String(b));
          // A service must be bound by an explicit intent: name the store's package.
          service.setPackage("com.android.vending");
          boolean bindResult = f_2.bindService(service, this, Context.BIND_AUTO_CREATE);
          if (bindResult) {
            l.offer(validator);
          } else {
            b(validator);
          }
        } catch (SecurityException e) {
          callback.a(f.a.MISSING_PERMISSION);
        }
      } else {
        // Already bound: queue, then drain l straight away, still under this method's lock.
        l.offer(validator);
        b();
      }
    }

    final class a extends c.a {
        final g b;
        Runnable c;


        public a(g request) {
            this.b = request;

            final a callback = this;

            this.c = new Runnable() {
              @Override
              public final void run() {
                e.this.b(callback.b);
                e.this.a(callback.b);
              }
            };
            // The 10000 ms timeout is scheduled as soon as the request is sent. When it fires, the
            // callback gets g's decision through b(g), and the request leaves k; a later real
            // answer then finds nothing in k.
            e.this.h.postDelayed(c, 10000L);
        }

        @Override
        public final void a(final int responseCode, final String signedData, final String signature) {
          // Only records the answer and posts it to h's thread, where e$a$2 handles it under e's
          // lock.
          e.this.h.post(new e$a$2(this, responseCode, signedData, signature));
        }
    }

    /** Handles the service's answer to one request, on h's thread. */
    final class e$a$2 implements Runnable {
        private final a listener;
        private final int responseCode;
        private final String signedData;
        private final String signature;

        e$a$2(a listener, int responseCode, String signedData, String signature) {
            this.listener = listener;
            this.responseCode = responseCode;
            this.signedData = signedData;
            this.signature = signature;
        }

        @Override
        public final void run() {
            // Holding e's lock waits until b() has put the request in k, even when the answer came at once.
            // An answer that comes after the timeout finds its request gone from k, and is dropped.
            synchronized (e.this) {
                if (k.contains(listener.b)) {
                    // Cancelling the timeout first keeps the same request from being answered
                    // twice.
                    h.removeCallbacks(listener.c);
                    listener.b.a(e_2, responseCode, signedData, signature);
                    a(listener.b);
                }
            }
        }
    }

    /**
     * Callers must hold e's lock with d_2 set, as onServiceConnected and a(f) do. Each request is
     * added to k only after it is handed to d_2. A RemoteException answers that request through
     * b(g) without adding it to k.
     */
    private void b() {
        while (true) {
            g request = (g)l.poll();
            if (request == null) {
                break;
            }

            try {
                d_2.a(request.b(),
                        request.c(), new a(request));
                k.add(request);
            } catch (RemoteException e) {
                b(request);
            }
        }
    }

    /**
     * Passes -1 with null data to g, then reports g.a(): true calls the callback's a(), false
     * calls its b().
     */
    private synchronized void b(g request) {
        g.a(-1, null);

        // Notify the callback with the policy's decision
        if (g.a()) {
            request.a().a();
        } else {
            request.a().b();
        }
    }

    /**
     * Unbinds as soon as no sent request is waiting. Requests still queued in l are not counted.
     */
    private synchronized void a(g request) {
        k.remove(request);
        if (k.isEmpty()) {
            c();
        }
    }

    /**
     * An IllegalArgumentException from unbindService is swallowed, so calling this twice does no
     * harm. d_2 is cleared either way.
     */
    private void c() {
        if (d_2 != null) {
            try {
                f_2.unbindService(this);
            } catch (IllegalArgumentException e) {
              // Already unbound; ignored.
            }
            d_2 = null;
        }
    }

    /**
     * Unbinds and stops h's looper. Timeouts and answers still waiting in its queue are discarded,
     * so their callbacks never run.
     */
    public final synchronized void a() {
      c();
      h.getLooper().quit();
    }

    @Override
    public final synchronized void onServiceConnected(ComponentName name,
            IBinder service) {
        // The binder is wrapped by d.a.a, and any requests queued while binding are sent at once.
        d_2 = d.a.a(service);
        b();
    }

    @Override
    public final synchronized void onServiceDisconnected(ComponentName name) {
        // Requests already in k stay there and are settled only by their timeouts.
        d_2 = null;
    }
}
