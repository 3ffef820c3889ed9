/*
 * Calls the licensing service's check method over a raw binder. a(IBinder) wraps the binder in a d
 * whose a method writes the nonce, package name and listener binder, then fires a one-way
 * transaction. The answer comes back later through the listener in c.
 */
package com.unity3d.player.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** The licensing service: checks the licence of a package and answers its listener. */
public interface d {
    void a(long nonce, String packageName, c.a listener) throws RemoteException;

    final class a {
        /** The service behind a binder, local or in another process. */
        public static d a(final IBinder service) {
            return new d() {
                @Override
                public void a(long nonce, String packageName, c.a listener) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.android.vending.licensing.ILicensingService");
                        data.writeLong(nonce);
                        data.writeString(packageName);
                        data.writeStrongBinder(listener);
                        // FLAG_ONEWAY with a null reply means the call does not wait for the
                        // service; the result arrives only through the listener.
                        service.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                }
            };
        }
    }
}
