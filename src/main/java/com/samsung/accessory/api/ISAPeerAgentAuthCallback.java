package com.samsung.accessory.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback with one call, transaction code 1, carrying an optional Bundle.
 */
public interface ISAPeerAgentAuthCallback extends IInterface {
	void onPeerAgentAuthenticated(Bundle bundle) throws RemoteException;

	public static abstract class Stub extends Binder implements
			ISAPeerAgentAuthCallback {
		/**
		 * Attaching the descriptor lets queryLocalInterface return this object to callers in the
		 * same process.
		 */
		public Stub() {
			this.attachInterface(
					(IInterface) this,
					"com.samsung.accessory.api.ISAPeerAgentAuthCallback");
		}

		/**
		 * Same-process callers get the object itself with no parceling. Remote binders are wrapped
		 * in a Proxy.
		 */
		public static ISAPeerAgentAuthCallback asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder
					.queryLocalInterface("com.samsung.accessory.api.ISAPeerAgentAuthCallback");
			return local != null && local instanceof ISAPeerAgentAuthCallback ? (ISAPeerAgentAuthCallback) local
					: new Proxy(binder);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int n, Parcel parcel, Parcel parcel2, int n2)
				throws RemoteException {
			switch (n) {
			default:
				return super.onTransact(n, parcel, parcel2, n2);
			case INTERFACE_TRANSACTION:
				parcel2.writeString("com.samsung.accessory.api.ISAPeerAgentAuthCallback");
				return true;
			case 1:
				parcel.enforceInterface("com.samsung.accessory.api.ISAPeerAgentAuthCallback");
				Bundle bundle;
				// A leading int flags the Bundle: 0 means null, anything else means a Bundle
				// follows. This matches how Proxy writes it.
				if (parcel.readInt() != 0) {
					bundle = (Bundle) Bundle.CREATOR.createFromParcel(parcel);
				} else {
					bundle = null;
				}
				this.onPeerAgentAuthenticated(bundle);
				parcel2.writeNoException();
				return true;
			}
		}

		static class Proxy implements ISAPeerAgentAuthCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			@Override
			public void onPeerAgentAuthenticated(Bundle bundle)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel2 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.samsung.accessory.api.ISAPeerAgentAuthCallback");
					if (bundle != null) {
						parcel.writeInt(1);
						bundle.writeToParcel(parcel, 0);
					} else {
						parcel.writeInt(0);
					}
					// Flag 0 makes the call synchronous, so it waits for the reply.
					this.mRemote.transact(
										1,
										parcel,
										parcel2,				
										0);
					// Rethrows any exception the remote side wrote into the reply.
					parcel2.readException();
				} finally {
					parcel2.recycle();
					parcel.recycle();
				}
			}
		}
	}
}
