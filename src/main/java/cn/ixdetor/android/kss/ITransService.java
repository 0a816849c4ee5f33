/*
 * Defines a Binder interface for a transfer service, together with its two sides. Stub is the side
 * a service subclasses: it turns incoming transactions back into calls on the abstract methods.
 * Proxy is the side a client gets from Stub.asInterface: it packs each call into a Parcel. A call
 * goes from a Proxy method, into a Parcel holding the interface token and the arguments, through
 * transact with a numeric code, into Stub.onTransact, and on to the matching method. The eleven
 * task calls are sent one-way with no reply. The two Wi-Fi setting calls wait for a reply and
 * rethrow remote exceptions. For each code, the write order in Proxy and the read order in
 * onTransact must stay identical.
 */
package cn.ixdetor.android.kss;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Extends IInterface so that asBinder can hand any implementation, local or proxied, to Binder
 * APIs.
 */
public interface ITransService extends IInterface {

	/**
	 * A concrete service extends this class and implements the interface methods, which onTransact
	 * calls after unpacking the arguments.
	 */
	public static abstract class Stub extends Binder implements ITransService {

		/**
		 * Used only when the binder lives in another process; each method copies its arguments
		 * into a Parcel in a fixed order and sends it to mRemote.
		 */
		private static class Proxy implements ITransService {

			/**
			 * Binder handle of the remote Stub; every transact goes through it.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Must equal DESCRIPTOR, because onTransact checks the token written from the same
			 * string.
			 */
			public String getInterfaceDescriptor() {
				return "cn.ixdetor.android.kss.ITransService";
			}

			public void addUploadTask(String accountUid, long remoteParentId,
					String[] localPath, @SuppressWarnings("rawtypes") Map existFile,
					ICallback callback) throws RemoteException {
				// Parcels come from a pool, so each one obtained here is handed back in the
				// finally block.
				Parcel data = Parcel.obtain();
				try {
					// The token comes first so that enforceInterface on the receiving side can
					// check it before any argument is read.
					data.writeInterfaceToken("cn.ixdetor.android.kss.ITransService");
					data.writeString(accountUid);
					data.writeLong(remoteParentId);
					data.writeStringArray(localPath);
					// The raw map is flattened with writeMap; the service rebuilds it as a HashMap
					// using its own class loader.
					data.writeMap(existFile);
					// A missing callback is sent as a null binder rather than skipped, so the
					// argument positions that follow do not shift.
					data.writeStrongBinder(callback != null ? callback
							.asBinder() : null);
					// FLAG_ONEWAY with a null reply means transact returns without waiting for the
					// service, so any result has to come back through callback.
					mRemote.transact(TRANSACTION_OP_ADDUPLOADTASK, data, null, FLAG_ONEWAY);
				} finally {
					// Runs even when transact throws RemoteException, so the pooled parcel is
					// never leaked.
					data.recycle();
				}
			}

			public void addDownloadTask(boolean directTask, String accountUid,
					TransInfo[] transInfos, String localDir, ICallback callback)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.ixdetor.android.kss.ITransService");
					// Parcel has no boolean write here, so true travels as 1 and false as 0, and
					// onTransact decodes it with != 0.
					data.writeInt(directTask ? 1 : 0);
					data.writeString(accountUid);
					// Each TransInfo writes itself through writeToParcel with flags 0; the service
					// side rebuilds the array with TransInfo.CREATOR.
					data.writeTypedArray(transInfos, 0);
					data.writeString(localDir);
					data.writeStrongBinder(callback != null ? callback
							.asBinder() : null);
					mRemote.transact(TRANSACTION_OP_ADDDOWNLOADTASK, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			public void removeTask(boolean direct, String accountUid,
					int transid, ICallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.ixdetor.android.kss.ITransService");

					// Same 1/0 boolean encoding as in addDownloadTask; the flag is read before
					// accountUid on the other side.
					data.writeInt(direct ? 1 : 0);
					data.writeString(accountUid);
					data.writeInt(transid);
					data.writeStrongBinder(callback != null ? callback
							.asBinder() : null);

					mRemote.transact(TRANSACTION_OP_REMOVETASK, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			public void pauseTask(String accountUid, int transid,
					ICallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.ixdetor.android.kss.ITransService");
					data.writeString(accountUid);
					data.writeInt(transid);
					data.writeStrongBinder(callback != null ? callback
							.asBinder() : null);

					mRemote.transact(TRANSACTION_OP_PAUSETASK, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			public void resumeTask(String accountUid, int transid,
					ICallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.ixdetor.android.kss.ITransService");

					data.writeString(accountUid);
					data.writeInt(transid);
					data.writeStrongBinder(callback != null ? callback
							.asBinder() : null);

					mRemote.transact(TRANSACTION_OP_RESUMETASK, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			public void removeAllTask(String accountUid, ICallback callback)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.ixdetor.android.kss.ITransService");

					data.writeString(accountUid);
					data.writeStrongBinder(callback != null ? callback
							.asBinder() : null);

					mRemote.transact(TRANSACTION_OP_REMOVEALL, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			public void pauseAllTask(String accountUid, int taskType,
					ICallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.ixdetor.android.kss.ITransService");

					data.writeString(accountUid);
					// taskType is a plain int with no check on this side; its range is whatever
					// the service implementation accepts.
					data.writeInt(taskType);
					data.writeStrongBinder(callback != null ? callback
							.asBinder() : null);

					mRemote.transact(TRANSACTION_OP_PAUSEALL, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			public void resumeAllTask(String accountUid, int taskType,
					ICallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.ixdetor.android.kss.ITransService");

					data.writeString(accountUid);
					data.writeInt(taskType);
					data.writeStrongBinder(callback != null ? callback
							.asBinder() : null);

					mRemote.transact(TRANSACTION_OP_RESUMEALL, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			public void removeAllFinishedTask(String accountUid, int taskType,
					ICallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.ixdetor.android.kss.ITransService");

					data.writeString(accountUid);
					data.writeInt(taskType);
					data.writeStrongBinder(callback != null ? callback
							.asBinder() : null);

					mRemote.transact(TRANSACTION_OP_REMOVEFINISH, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			public void removeAllNotFinishedTask(String accountUid,
					int taskType, ICallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.ixdetor.android.kss.ITransService");

					data.writeString(accountUid);
					data.writeInt(taskType);
					data.writeStrongBinder(callback != null ? callback
							.asBinder() : null);

					mRemote.transact(TRANSACTION_OP_REMOVENOTFINISH, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			public void checkDownloadTask(String accountUid, String fileId,
					ICallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.ixdetor.android.kss.ITransService");

					data.writeString(accountUid);
					// Two strings in a row: swapping accountUid and fileId here or in onTransact
					// would go unnoticed at runtime.
					data.writeString(fileId);
					data.writeStrongBinder(callback != null ? callback
							.asBinder() : null);
					
					mRemote.transact(TRANSACTION_OP_CHECK, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
			
			public void setOnlyUseWifi(boolean only) throws RemoteException {
				Parcel data = Parcel.obtain();
				// Unlike the task calls, this one waits, so it needs a reply parcel to carry back
				// the exception status.
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("cn.ixdetor.android.kss.ITransService");

					data.writeInt(only ? 1 : 0);

					// Flag 0 makes the call synchronous: the thread blocks until the service's
					// onTransact returns.
					mRemote.transact(TRANSACTION_OP_UL_ONLY_WIFI_SET, data, reply, 0);
					// Rethrows on this side any exception the service wrote into the reply; after
					// a normal run it finds writeNoException's marker.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public boolean isOnlyUseWifi() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken("cn.ixdetor.android.kss.ITransService");
					mRemote.transact(TRANSACTION_OP_UL_ONLY_WIFI, data, reply, 0);
					reply.readException();
					// The service writes the boolean as 1 or 0 after the exception marker, so it
					// has to be read only after readException.
					int res = reply.readInt();
					_result = res != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Both the token Proxy writes and the key attachInterface registers, which lets
		 * asInterface and enforceInterface match them.
		 */
		private static final String DESCRIPTOR = "cn.ixdetor.android.kss.ITransService";
		/**
		 * Proxy passes these codes to transact, and onTransact dispatches on them, 1 through 13.
		 */
		static final int TRANSACTION_OP_ADDUPLOADTASK = 1;
		static final int TRANSACTION_OP_ADDDOWNLOADTASK = 2;
		static final int TRANSACTION_OP_REMOVETASK = 3;
		static final int TRANSACTION_OP_PAUSETASK = 4;
		static final int TRANSACTION_OP_RESUMETASK = 5;
		static final int TRANSACTION_OP_REMOVEALL = 6;
		static final int TRANSACTION_OP_PAUSEALL = 7;
		static final int TRANSACTION_OP_RESUMEALL = 8;
		static final int TRANSACTION_OP_REMOVEFINISH = 9;
		static final int TRANSACTION_OP_REMOVENOTFINISH = 10;
		static final int TRANSACTION_OP_CHECK = 11;
		static final int TRANSACTION_OP_UL_ONLY_WIFI_SET = 12;
		static final int TRANSACTION_OP_UL_ONLY_WIFI = 13;

		/**
		 * Registers this object under DESCRIPTOR, so that queryLocalInterface in the same process
		 * returns it directly.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. In the service's own process it returns the Stub itself,
		 * so calls skip parceling. Otherwise it wraps the binder in a new Proxy.
		 */
		public static ITransService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ITransService) {
				return (ITransService) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// Standard Binder query for the interface name; it answers with the descriptor and
			// reads no arguments.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_OP_ADDUPLOADTASK:
				// Rejects a parcel whose leading token is not DESCRIPTOR before any argument is
				// read.
				data.enforceInterface(DESCRIPTOR);
				// Java evaluates the arguments left to right, so the reads consume the parcel in
				// the same order addUploadTask in Proxy wrote it.
				this.addUploadTask(data.readString(), data.readLong(),
						data.createStringArray(), data.readHashMap(this
								.getClass().getClassLoader()), ICallback.Stub
								.asInterface(data.readStrongBinder()));
				// Nothing is written to reply, because the Proxy sent this code one-way with no
				// reply parcel.
				return true;
			case TRANSACTION_OP_ADDDOWNLOADTASK:
				data.enforceInterface(DESCRIPTOR);
				this.addDownloadTask(data.readInt() != 0, data.readString(),
						data.createTypedArray(TransInfo.CREATOR),
						data.readString(),
						ICallback.Stub.asInterface(data.readStrongBinder()));
				return true;
			case TRANSACTION_OP_REMOVETASK:
				data.enforceInterface(DESCRIPTOR);
				this.removeTask(data.readInt() != 0, data.readString(),
						data.readInt(),
						ICallback.Stub.asInterface(data.readStrongBinder()));
				return true;
			case TRANSACTION_OP_PAUSETASK:
				data.enforceInterface(DESCRIPTOR);
				this.pauseTask(data.readString(), data.readInt(),
						ICallback.Stub.asInterface(data.readStrongBinder()));
				return true;
			case TRANSACTION_OP_RESUMETASK:
				data.enforceInterface(DESCRIPTOR);
				this.resumeTask(data.readString(), data.readInt(),
						ICallback.Stub.asInterface(data.readStrongBinder()));
				return true;
			case TRANSACTION_OP_REMOVEALL:
				data.enforceInterface(DESCRIPTOR);
				this.removeAllTask(data.readString(),
						ICallback.Stub.asInterface(data.readStrongBinder()));
				return true;
			case TRANSACTION_OP_PAUSEALL:
				data.enforceInterface(DESCRIPTOR);
				this.pauseAllTask(data.readString(), data.readInt(),
						ICallback.Stub.asInterface(data.readStrongBinder()));
				return true;
			case TRANSACTION_OP_RESUMEALL:
				data.enforceInterface(DESCRIPTOR);
				this.resumeAllTask(data.readString(), data.readInt(),
						ICallback.Stub.asInterface(data.readStrongBinder()));
				return true;
			case TRANSACTION_OP_REMOVEFINISH:
				data.enforceInterface(DESCRIPTOR);
				this.removeAllFinishedTask(data.readString(), data.readInt(),
						ICallback.Stub.asInterface(data.readStrongBinder()));
				return true;
			case TRANSACTION_OP_REMOVENOTFINISH:
				data.enforceInterface(DESCRIPTOR);
				this.removeAllNotFinishedTask(data.readString(),
						data.readInt(),
						ICallback.Stub.asInterface(data.readStrongBinder()));
				return true;
			case TRANSACTION_OP_CHECK:
				data.enforceInterface(DESCRIPTOR);
				this.checkDownloadTask(data.readString(), data.readString(),
						ICallback.Stub.asInterface(data.readStrongBinder()));
				return true;
			case TRANSACTION_OP_UL_ONLY_WIFI_SET:
				data.enforceInterface(DESCRIPTOR);
				this.setOnlyUseWifi(data.readInt() != 0);
				// Marks success so that readException in the Proxy returns normally.
				reply.writeNoException();
				return true;
			case TRANSACTION_OP_UL_ONLY_WIFI:
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isOnlyUseWifi();
				reply.writeNoException();
				// Written after the no-exception marker, matching the order isOnlyUseWifi reads in
				// the Proxy.
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			// Codes outside 1 to 13 and other system codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

	}

	public void addUploadTask(String accountUid, long remoteParentId,
			String[] localPath, @SuppressWarnings("rawtypes") Map existFile,
			ICallback callback) throws RemoteException;

	/**
	 * directTask crosses the process boundary as an int, and transInfos as a typed array of
	 * TransInfo.
	 */
	public void addDownloadTask(boolean directTask, String accountUid,
			TransInfo[] transInfos, String localDir, ICallback callback)
			throws RemoteException;

	public void removeTask(boolean direct, String accountUid, int transid,
			ICallback callback) throws RemoteException;

	public void pauseTask(String accountUid, int transid, ICallback callback)
			throws RemoteException;

	public void resumeTask(String accountUid, int transid, ICallback callback)
			throws RemoteException;

	public void removeAllTask(String accountUid, ICallback callback)
			throws RemoteException;

	public void pauseAllTask(String accountUid, int taskType, ICallback callback)
			throws RemoteException;

	public void resumeAllTask(String accountUid, int taskType,
			ICallback callback) throws RemoteException;

	public void removeAllFinishedTask(String accountUid, int taskType,
			ICallback callback) throws RemoteException;

	public void removeAllNotFinishedTask(String accountUid, int taskType,
			ICallback callback) throws RemoteException;

	public void checkDownloadTask(String accountUid, String fileId,
			ICallback callback) throws RemoteException;

	/**
	 * Unlike the task methods, this and isOnlyUseWifi run synchronously, so a failure in the
	 * service reaches the caller as an exception.
	 */
	public void setOnlyUseWifi(boolean only) throws RemoteException;

	public boolean isOnlyUseWifi() throws RemoteException;

}
