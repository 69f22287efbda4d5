package com.lenovo.leos.cloud.sync.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface in the AIDL pattern through which an app that started a backup over
 * IRemoteTaskService hears how it goes: the progress in percent, then the result (0 for success,
 * otherwise the task's result code). Both sides must agree on DESCRIPTOR, the transaction codes and
 * the Parcel layout. The calls are one-way, so the service never waits for the app.
 */
public interface IRemoteTaskCallback extends IInterface {

	public void onProgress(int progress) throws RemoteException;

	public void onFinish(int result) throws RemoteException;

	public abstract static class Stub extends Binder implements IRemoteTaskCallback {

		private static final String DESCRIPTOR = "com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskCallback";

		static final int TRANSACTION_onProgress = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onFinish = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null for a null binder, the object itself in the same process, otherwise a Proxy.
		 */
		public static IRemoteTaskCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IRemoteTaskCallback) {
				return (IRemoteTaskCallback) iin;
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
				case TRANSACTION_onProgress:
					data.enforceInterface(DESCRIPTOR);
					this.onProgress(data.readInt());
					return true;
				case TRANSACTION_onFinish:
					data.enforceInterface(DESCRIPTOR);
					this.onFinish(data.readInt());
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IRemoteTaskCallback {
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
			public void onProgress(int progress) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(progress);
					mRemote.transact(TRANSACTION_onProgress, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onFinish(int result) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(result);
					mRemote.transact(TRANSACTION_onFinish, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}
}
