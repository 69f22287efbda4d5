/*
 * Declares the remote task service as a binder interface and implements both ends of its
 * transport. A client turns an IBinder into an IRemoteTaskService with Stub.asInterface. A call on
 * the returned Proxy writes an interface token and any arguments into a Parcel, transacts with a
 * fixed code, then reads back an exception marker and the result. On the service side,
 * Stub.onTransact checks the token, dispatches on the code to the implementing method, and writes
 * the reply in the order the Proxy reads it. Codes, argument order and reply layout must stay
 * identical on both sides.
 */
package com.lenovo.leos.cloud.sync.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRemoteTaskService extends IInterface {
	
	/**
	 * Every method declares RemoteException because the Proxy implementations go through
	 * IBinder.transact and Parcel.readException, which can throw it.
	 */
	public boolean isUserLogin () throws RemoteException;
	public boolean isTaskRunning() throws RemoteException;
	public void stopRunningTask() throws RemoteException;
	public void startBackupTask(String appkey) throws RemoteException;
	public ContactChangeData getContactDiff() throws RemoteException;
	public void registerCallback(IRemoteTaskCallback cb) throws RemoteException;
	public void unregisterCallback(IRemoteTaskCallback cb) throws RemoteException;
	
	public abstract static class Stub extends Binder implements IRemoteTaskService {
		/**
		 * The Proxy writes this string as the interface token and onTransact checks it with
		 * enforceInterface, so both processes must use the same value. asInterface also uses it to
		 * look for an in-process implementation.
		 */
		private static final String DESCRIPTOR = "com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskService";
		/**
		 * Each code is an offset from FIRST_CALL_TRANSACTION in declaration order, and client and
		 * service must agree on it. Inserting a method in the middle renumbers every later one;
		 * for example, getContactDiff is FIRST_CALL_TRANSACTION + 4.
		 */
		static final int TRANSACTION_isUserLogin = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_isTaskRunning = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_stopRunningTask = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_startBackupTask = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getContactDiff = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 6);



		public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface returns it, letting
            // asInterface skip the Proxy for a caller in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }
		
		/**
		 * Returns null for a null binder. It returns the object itself when the binder lives in
		 * this process and implements the interface, and otherwise a Proxy that marshals every
		 * call.
		 */
		public static IRemoteTaskService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteTaskService) {
                return (IRemoteTaskService) iin;
            }
            return new Proxy(obj);
        }
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		 /**
		  * Each handled case writes the no-exception marker, then any result, and returns true.
		  * Codes not listed fall through to Binder.onTransact.
		  */
		 public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
	            switch (code) {
	            // Answers a descriptor query without checking a token.
	            case INTERFACE_TRANSACTION:
	                reply.writeString(DESCRIPTOR);
	                return true;

	            case TRANSACTION_isUserLogin:
	                data.enforceInterface(DESCRIPTOR);
	                // Booleans travel as ints, 1 for true and 0 for false; the Proxy reads any
	                // non-zero value as true.
	                boolean result = this.isUserLogin();
	                reply.writeNoException();
	                reply.writeInt(result ? 1 : 0);
	                return true;
	                
	            case TRANSACTION_isTaskRunning:
	                data.enforceInterface(DESCRIPTOR);
	                // Reuses the variable declared in the previous case, since all cases of one
	                // switch share a single scope.
	                result = this.isTaskRunning();
	                reply.writeNoException();
	                reply.writeInt(result ? 1 : 0);
	                return true;

	            case TRANSACTION_stopRunningTask:
	                data.enforceInterface(DESCRIPTOR);
	                this.stopRunningTask();
	                reply.writeNoException();
	                return true;

	            case TRANSACTION_startBackupTask:
	                data.enforceInterface(DESCRIPTOR);
	                String appkey = data.readString();
	                this.startBackupTask(appkey);
	                reply.writeNoException();
	                return true;

	            case TRANSACTION_getContactDiff:
	                data.enforceInterface(DESCRIPTOR);
	                ContactChangeData changeData = this.getContactDiff();
	                reply.writeNoException();
	                // A leading 1 or 0 flags whether a ContactChangeData follows, so a null return
	                // survives the trip. The Proxy reads the same flag before rebuilding the
	                // object.
	                if (changeData != null) {
	                    reply.writeInt(1);
	                    changeData.writeToParcel(reply,
	                            Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	                } else {
	                    reply.writeInt(0);
	                }
	                return true;

	            case TRANSACTION_registerCallback:
	                data.enforceInterface(DESCRIPTOR);
	                // The callback arrives as a raw binder and is wrapped by
	                // IRemoteTaskCallback.Stub.asInterface before the implementation sees it.
	                IRemoteTaskCallback cb = IRemoteTaskCallback.Stub
	                        .asInterface(data.readStrongBinder());
	                this.registerCallback(cb);
	                reply.writeNoException();
	                return true;

	            case TRANSACTION_unregisterCallback:
	                data.enforceInterface(DESCRIPTOR);
	                IRemoteTaskCallback cb1 = IRemoteTaskCallback.Stub
	                        .asInterface(data.readStrongBinder());
	                this.unregisterCallback(cb1);
	                reply.writeNoException();
	                return true;
	            }
	            return super.onTransact(code, data, reply, flags);
	        }
		
		private static class Proxy implements IRemoteTaskService {
            /**
             * The remote service's binder; every Proxy call goes through its transact method.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of the interface; it only exposes DESCRIPTOR.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isUserLogin() throws RemoteException {
                // Both Parcels are taken from the pool and recycled in finally, so they go back
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isUserLogin, _data, _reply, 0);
                    // readException must precede reading the result. It consumes the marker
                    // written by writeNoException, or throws if an exception was written instead.
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            @Override
			public boolean isTaskRunning() throws RemoteException {
            	 Parcel _data = Parcel.obtain();
                 Parcel _reply = Parcel.obtain();
                 boolean _result;
                 try {
                     _data.writeInterfaceToken(DESCRIPTOR);
                     mRemote.transact(TRANSACTION_isTaskRunning, _data, _reply, 0);
                     _reply.readException();
                     _result = 0 != _reply.readInt();
                 } finally {
                     _reply.recycle();
                     _data.recycle();
                 }
                 return _result;
			}

            @Override
            public void stopRunningTask() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stopRunningTask, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startBackupTask(String appkey) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // appkey is the only argument and is read back with readString in onTransact;
                    // a null string is carried as null.
                    _data.writeString(appkey);
                    mRemote.transact(TRANSACTION_startBackupTask, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public ContactChangeData getContactDiff() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ContactChangeData _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getContactDiff, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag written by onTransact; 0 means the service returned
                    // null.
                    if (0 != _reply.readInt()) {
                        // Rebuilds the object through the Parcel constructor, which reads fields
                        // in writeToParcel order.
                        _result = ContactChangeData.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerCallback(IRemoteTaskCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder. Otherwise the callback's own
                    // binder is sent, which the service side wraps again with
                    // IRemoteTaskCallback.Stub.asInterface.
                    _data.writeStrongBinder((null != cb ? cb.asBinder() : null));
                    mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IRemoteTaskCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The callback is encoded exactly as in registerCallback, with a null callback
                    // sent as a null binder.
                    _data.writeStrongBinder((null != cb ? cb.asBinder() : null));
                    mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
       }
	}
}
