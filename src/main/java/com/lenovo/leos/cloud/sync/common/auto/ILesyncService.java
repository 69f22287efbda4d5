package com.lenovo.leos.cloud.sync.common.auto;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface in the AIDL pattern through which other apps ask how the contacts differ from
 * the last backup; AutoSyncService hands out the Stub. Both sides must agree on DESCRIPTOR, the
 * transaction code and the Parcel layout.
 */
public interface ILesyncService extends IInterface {

	public BackupDiffInfo getContactDiff() throws RemoteException;

	public abstract static class Stub extends Binder implements ILesyncService {

		private static final String DESCRIPTOR = "com.lenovo.leos.cloud.sync.common.auto.ILesyncService";

		static final int TRANSACTION_getContactDiff = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null for a null binder, the object itself in the same process, otherwise a Proxy.
		 */
		public static ILesyncService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ILesyncService) {
				return (ILesyncService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_getContactDiff:
					data.enforceInterface(DESCRIPTOR);
					BackupDiffInfo info = this.getContactDiff();
					reply.writeNoException();
					// 1 and the object's fields, or 0 for null.
					if (info != null) {
						reply.writeInt(1);
						info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ILesyncService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public BackupDiffInfo getContactDiff() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				BackupDiffInfo _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getContactDiff, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						_result = BackupDiffInfo.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
