/*
 * Cross-process contract with a single call, getRunningTaskList, returning task ids as strings.
 * Stub is the service side: it checks and decodes incoming transactions and dispatches to the
 * implemented method. Proxy is the client side: it writes the descriptor token, sends the
 * transaction code and reads back a string list. asInterface picks between them, returning the
 * local object when caller and service share a process and otherwise a Proxy around the binder.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.remote.aidl;

import android.os.RemoteException;

import java.util.List;

/**
 * 待运行程序处理服务的接口定义，做跨进程调用
 */
public interface ILCPRemoteAidl extends android.os.IInterface {
	public static abstract class Stub extends android.os.Binder implements
			com.lenovo.leos.cloud.lcp.sync.modules.common.remote.aidl.ILCPRemoteAidl {
		private static final java.lang.String DESCRIPTOR = "com.lenovo.leos.cloud.lcp.sync.modules.common.remote.aidl.ILCPRemoteAidl";
		
		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ILCPRemoteAidl interface, generating a
		 * proxy if needed.
		 */
		public static com.lenovo.leos.cloud.lcp.sync.modules.common.remote.aidl.ILCPRemoteAidl asInterface(
				android.os.IBinder obj) {
			// A null binder gives null, which RemoteAPIImpl then treats as not connected.
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface finds the object only within the same process, where calls need
			// no parceling.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.lenovo.leos.cloud.lcp.sync.modules.common.remote.aidl.ILCPRemoteAidl))) {
				return ((com.lenovo.leos.cloud.lcp.sync.modules.common.remote.aidl.ILCPRemoteAidl) iin);
			}
			return new com.lenovo.leos.cloud.lcp.sync.modules.common.remote.aidl.ILCPRemoteAidl.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
				// Answers the framework's descriptor query so a client can check which interface
				// it reached.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getRunningTaskList: {
					// Rejects a call whose token differs from DESCRIPTOR before running the
					// method.
					data.enforceInterface(DESCRIPTOR);
					java.util.List<java.lang.String> _result = this.getRunningTaskList();
					reply.writeNoException();
					reply.writeStringList(_result);
					return true;
				}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Must equal the code Proxy sends; a second method would take FIRST_CALL_TRANSACTION + 1.
		 */
		static final int TRANSACTION_getRunningTaskList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

		private static class Proxy implements ILCPRemoteAidl {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public List<String> getRunningTaskList()
					throws android.os.RemoteException {

				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.util.List<java.lang.String> _result = null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getRunningTaskList, _data,
							_reply, 0);
					// Rethrows an exception the service wrote in place of writeNoException, before
					// the list is read.
					_reply.readException();
					_result = _reply.createStringArrayList();
				}
				finally { // 异常时也回收Parcel
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	/**
	 * 获取当前运行的任务列表
	 * @return 任务列表
	 * @throws RemoteException 
	 */
	public java.util.List<java.lang.String> getRunningTaskList()
			throws android.os.RemoteException;
}
