/*
 * Receives the licensing service's answer over Binder. The service calls the listener's first
 * transaction, and onTransact unpacks it into the abstract a(int, String, String) that a subclass
 * implements.
 */
package com.unity3d.player.a;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/** The licensing service's answer listener. */
public final class c {
    /** Receives the service's answer through the binder. */
    public abstract static class a extends Binder {
        public abstract void a(int responseCode, String signedData, String signature);

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a parcel written for another interface, then reads the response code, signed
            // data and signature in that order.
            data.enforceInterface("com.android.vending.licensing.ILicenseResultListener");
            a(data.readInt(), data.readString(), data.readString());
            return true;
        }
    }
}
