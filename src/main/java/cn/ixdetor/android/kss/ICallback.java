/*
 * Defines a one-way Binder callback that delivers a single Result, possibly null, across
 * processes. Stub is the receiving side: it checks the interface token, reads a presence flag and
 * the Result, then calls done. Proxy is the sending side and writes the same layout. asInterface
 * returns the local object when the binder is in the same process and a Proxy otherwise.
 */
package cn.ixdetor.android.kss;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallback extends IInterface {
    public static abstract class Stub extends Binder implements ICallback {
        /**
         * Written by the proxy and checked by enforceInterface on receipt, so both sides must use
         * the same string.
         */
        private static final String DESCRIPTOR = "cn.ixdetor.android.kss.ICallback";

        static final int TRANSACTION_done = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (null != iin && iin instanceof ICallback) {
                return (ICallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean out = true;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case TRANSACTION_done: {
                    data.enforceInterface(DESCRIPTOR);
                    Result result = null;
                    // A leading int of 0 means the Result was null; anything else means a Result
                    // follows.
                    if (0 != data.readInt()) {
                        result = Result.CREATOR.createFromParcel(data);
                    }
                    done(result);
                    break;
                }
                default: {
                    out = super.onTransact(code, data, reply, flags);
                }
            }
            return out;
        }

        private static class Proxy implements ICallback {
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
            public void done(Result ret) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (ret != null) {
                        data.writeInt(1);
                        ret.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY returns without waiting, so there is no reply parcel and the
                    // receiver's errors never come back to the caller.
                    mRemote.transact(TRANSACTION_done, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    public void done(Result result) throws RemoteException;
}
