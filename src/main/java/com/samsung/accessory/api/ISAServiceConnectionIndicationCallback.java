package com.samsung.accessory.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback with one call, transaction code 1, that delivers an optional Bundle for a
 * connection request.
 */
public interface ISAServiceConnectionIndicationCallback extends
		IInterface {
	void onServiceConnectionRequested(Bundle bundle) throws RemoteException;

	public static abstract class Stub extends Binder implements
			ISAServiceConnectionIndicationCallback {
		public Stub() {
			this.attachInterface(
					(IInterface) this,
					"com.samsung.accessory.api.ISAServiceConnectionIndicationCallback");
		}

		public static ISAServiceConnectionIndicationCallback asInterface(
				IBinder binder) {
			if (binder == null) {
				return null;
			}
			// Returns the local object when the binder lives in this process. Otherwise calls go
			// through a Proxy.
			IInterface local = binder
					.queryLocalInterface("com.samsung.accessory.api.ISAServiceConnectionIndicationCallback");
			return local != null && local instanceof ISAServiceConnectionIndicationCallback ? (ISAServiceConnectionIndicationCallback) local
					: new Proxy(binder);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int n, Parcel parcel, Parcel parcel2, int n2)
				throws RemoteException {
			Bundle bundle;
			switch (n) {
			default:
				return super.onTransact(n, parcel, parcel2, n2);
			case INTERFACE_TRANSACTION:
				parcel2.writeString("com.samsung.accessory.api.ISAServiceConnectionIndicationCallback");
				return true;
			case 1:
				// Rejects parcels whose interface token differs from the one Proxy writes.
				parcel.enforceInterface("com.samsung.accessory.api.ISAServiceConnectionIndicationCallback");
				// The int flag says whether a Bundle follows, and 0 yields null.
				if (parcel.readInt() != 0) {
					bundle = (Bundle) Bundle.CREATOR.createFromParcel(parcel);
				} else {
					bundle = null;
				}
				this.onServiceConnectionRequested(bundle);
				parcel2.writeNoException();
				return true;
			}
		}
		
		static class Proxy implements ISAServiceConnectionIndicationCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			public void onServiceConnectionRequested(Bundle bundle)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel parcel2 = Parcel.obtain();
				try {
					parcel.writeInterfaceToken("com.samsung.accessory.api.ISAServiceConnectionIndicationCallback");
					// The flag must come before the Bundle, in the same order onTransact reads it.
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
					// Rethrows any exception the remote side wrote into the reply. Both parcels
					// are recycled even if this throws.
					parcel2.readException();
				} finally {
					parcel2.recycle();
					parcel.recycle();
				}
			}
		}
	}
}
