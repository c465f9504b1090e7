package com.samsung.dct.sta.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of StaService, written out in the form the aidl tool gives (no .aidl file in
 * the tree), like IRetailMediaInstallerCallback.
 */
public interface IStaService extends IInterface {
    abstract class Stub extends Binder implements IStaService {
        private static final String DESCRIPTOR = "com.samsung.dct.sta.service.IStaService";
        static final int TRANSACTION_startComplianceMonitoring = 1;
        static final int TRANSACTION_resetComplianceAlram = 2;

        private static class Proxy implements IStaService {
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

            public void startComplianceMonitoring() throws RemoteException {
                call(TRANSACTION_startComplianceMonitoring);
            }

            public void resetComplianceAlram() throws RemoteException {
                call(TRANSACTION_resetComplianceAlram);
            }

            private void call(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IStaService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IStaService)) {
                return new Proxy(obj);
            }
            return (IStaService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_startComplianceMonitoring:
                    data.enforceInterface(DESCRIPTOR);
                    startComplianceMonitoring();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_resetComplianceAlram:
                    data.enforceInterface(DESCRIPTOR);
                    resetComplianceAlram();
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void startComplianceMonitoring() throws RemoteException;

    void resetComplianceAlram() throws RemoteException;
}
