/*
 * Binder interface for four progress callbacks from a retail media install: copying and extracting
 * OBB files, installing the application and configuring the device. On the receiving side, Stub is
 * implemented by the listener, and its onTransact checks the interface token and dispatches codes
 * 1 to 4 to the matching method. On the sending side, asInterface wraps a remote binder in Proxy,
 * whose methods write the token and send one-way transactions. In the same process asInterface
 * returns the Stub itself, so calls are plain method invocations.
 */
package com.samsung.dct.sta.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRetailMediaInstallerCallback extends IInterface {
    abstract class Stub extends Binder implements IRetailMediaInstallerCallback {
        /**
         * Both sides must use the same descriptor: Proxy writes it as the token, and onTransact
         * checks it with enforceInterface.
         */
        private static final String DESCRIPTOR = "com.samsung.dct.sta.service.IRetailMediaInstallerCallback";
        /**
         * These codes must match the literal numbers used in Proxy and onTransact; changing only
         * one side sends calls to the wrong method.
         */
        static final int TRANSACTION_onStartCofiguringDevice = 4;
        static final int TRANSACTION_onStartCopyObb = 1;
        static final int TRANSACTION_onStartExtractObb = 2;
        static final int TRANSACTION_onStartInstallApplication = 3;

        private static class Proxy implements IRetailMediaInstallerCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onStartCopyObb() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flag 1 is IBinder.FLAG_ONEWAY, so the call returns without waiting for the
                    // receiver. That is why the reply parcel is null and no receiver-side
                    // exception reaches the caller.
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    // Returns the parcel to its pool; the finally block does this even when
                    // transact throws.
                    _data.recycle();
                }
            }

            public void onStartExtractObb() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void onStartInstallApplication() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(3, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void onStartCofiguringDevice() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(4, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface finds it,
            // letting asInterface skip the proxy within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a local Stub is returned cast, and any other binder is wrapped
         * in a new Proxy.
         */
        public static IRetailMediaInstallerCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IRetailMediaInstallerCallback)) {
                return new Proxy(obj);
            }
            return (IRetailMediaInstallerCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface throws SecurityException when the caller's token does not
                    // match the descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    onStartCopyObb();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onStartExtractObb();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    onStartInstallApplication();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    onStartCofiguringDevice();
                    return true;
                // Descriptor query: writes the descriptor into the reply without checking any
                // token.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onStartCofiguringDevice() throws RemoteException;

    void onStartCopyObb() throws RemoteException;

    void onStartExtractObb() throws RemoteException;

    void onStartInstallApplication() throws RemoteException;
}
