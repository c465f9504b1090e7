/*
 * Defines a one-method Binder IPC contract that passes a byte array and a subject string to
 * another process and returns a boolean. Stub is the service-side base: onTransact reads the array
 * and string in the order Proxy writes them, calls the implementation's sendData, and writes back
 * a no-exception marker and the result. asInterface hands back the local object when the binder
 * lives in the same process and otherwise wraps it in a Proxy that marshals each call. Both sides
 * must agree on DESCRIPTOR and the transaction code.
 */
package com.samsung.sta.mi.rtp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRTPService extends IInterface
{
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IRTPService
    {
        private static final String DESCRIPTOR = "com.samsung.sta.mi.rtp.IRTPService";

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
            // object in-process, so same-process callers skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.samsung.sta.mi.rtp.IRTPService interface,
         * generating a proxy if needed.
         */
        public static IRTPService asInterface(IBinder obj)
        {
            if (obj == null)
                return null;

            IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
            // A non-null local interface means caller and service share a process, so the object
            // is used directly.
            if (((iin != null) && (iin instanceof IRTPService)))
                return (IRTPService)iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the standard descriptor query so a caller can check which interface this
                // binder implements.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendData:
                {
                    // Checks the token written by writeInterfaceToken on the proxy side and throws
                    // if it does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Must read in the same order Proxy writes: byte array first, then subject.
                    final byte[] _arg0 = data.createByteArray();
                    final String _arg1 = data.readString();
                    final boolean _result = this.sendData(_arg0, _arg1);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0; Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRTPService
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public boolean sendData(byte[] byData, String szSubject) throws RemoteException
            {
                boolean _result = false;
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(byData);
                    _data.writeString(szSubject);
                    // Flags 0 makes this a synchronous call that blocks until the remote side has
                    // written the reply.
                    mRemote.transact(Stub.TRANSACTION_sendData, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote in place of the no-exception
                    // marker, before the result is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    // The finally block returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * The first code available to application calls; Stub and Proxy both use this constant to
         * route sendData.
         */
        static final int TRANSACTION_sendData = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public boolean sendData(byte[] byData, String szSubject) throws RemoteException;

}
