// Stand-in for the store's licensing server, which can't be had here. It always refuses: every
// check is answered "not licensed", by the service's binder protocol, signed with the key it is given.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;

public class LicensingServer extends Binder
{
	private final Context		mContext;
	private final PrivateKey	mKey;

	public LicensingServer(Context iContext, PrivateKey iKey)
	{
		mContext = iContext;
		mKey = iKey;
	}

	@Override
	protected boolean onTransact(int iCode, Parcel iData, Parcel iReply, int iFlags) throws RemoteException
	{
		iData.enforceInterface("com.android.vending.licensing.ILicensingService");
		long	aNonce = iData.readLong();
		String	aPackage = iData.readString();
		Parcel	aAnswer = Parcel.obtain();
		try
		{
			int		aVersionCode = mContext.getPackageManager().getPackageInfo(aPackage, 0).versionCode;
			String	aSignedData = "1|" + aNonce + "|" + aPackage + "|" + aVersionCode + "|user|" + System.currentTimeMillis();
			Signature	aSigner = Signature.getInstance("SHA1withRSA");
			aSigner.initSign(mKey);
			aSigner.update(aSignedData.getBytes("UTF-8"));
			aAnswer.writeInterfaceToken("com.android.vending.licensing.ILicenseResultListener");
			aAnswer.writeInt(1);
			aAnswer.writeString(aSignedData);
			aAnswer.writeString(Base64.encodeToString(aSigner.sign(), Base64.NO_WRAP));
			// The listener is called within the check's own call, whereas the real service answers
			// later, once the store's servers reply.
			iData.readStrongBinder().transact(FIRST_CALL_TRANSACTION, aAnswer, null, FLAG_ONEWAY);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		finally
		{
			aAnswer.recycle();
		}
		return(true);
	}
}
