package com.samsung.dct.sta.trafficstats;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Traffic statistics of the installed packages, per package (AIDL interface).
 */
public interface ITrafficStatsService extends IInterface
{
    public static abstract class Stub extends Binder implements ITrafficStatsService
    {
        private static final String DESCRIPTOR = "com.samsung.dct.sta.trafficstats.ITrafficStatsService";

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITrafficStatsService asInterface(IBinder obj)
        {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof ITrafficStatsService))
                return (ITrafficStatsService)iin;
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
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getTrafficInfo:
                {
                    data.enforceInterface(DESCRIPTOR);
                    final List<NetworkStatsInfo> _result = this.getTrafficInfo();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITrafficStatsService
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

            @Override
            public List<NetworkStatsInfo> getTrafficInfo() throws RemoteException
            {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTrafficInfo, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createTypedArrayList(NetworkStatsInfo.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_getTrafficInfo = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public List<NetworkStatsInfo> getTrafficInfo() throws RemoteException;
}
