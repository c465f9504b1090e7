/*
 * Binder interface whose single method, code 1, hands an optional Bundle to the side receiving a
 * service connection request. The nested Stub unmarshals the call in the receiving process and
 * passes it to the implementation, while Proxy in the sending process writes the interface token,
 * a presence flag and the Bundle before transacting. asInterface picks between the two, returning
 * the in-process object when queryLocalInterface finds one.
 */
package com.samsung.accessory.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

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
			// No binder, no interface: null is returned instead of a Proxy wrapping nothing.
			if (binder == null) {
				return null;
			}
			IInterface local = binder
					.queryLocalInterface("com.samsung.accessory.api.ISAServiceConnectionIndicationCallback");
			return local != null && local instanceof ISAServiceConnectionIndicationCallback ? (ISAServiceConnectionIndicationCallback) local
					: new Proxy(binder);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			Bundle bundle;
			switch (code) {
			default:
				return super.onTransact(code, data, reply, flags);
			// Answers the standard descriptor query with this interface's name.
			case INTERFACE_TRANSACTION:
				reply.writeString("com.samsung.accessory.api.ISAServiceConnectionIndicationCallback");
				return true;
			case 1:
				// Rejects parcels whose token names another interface by throwing
				// SecurityException.
				data.enforceInterface("com.samsung.accessory.api.ISAServiceConnectionIndicationCallback");
				// Zero means the caller passed null; otherwise the Bundle follows in the parcel,
				// in the layout Proxy writes.
				if (data.readInt() != 0) {
					bundle = Bundle.CREATOR.createFromParcel(data);
				} else {
					bundle = null;
				}
				this.onServiceConnectionRequested(bundle);
				// An empty exception header tells Proxy's readException that the call succeeded.
				reply.writeNoException();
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
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token must come first because enforceInterface reads it before anything
					// else.
					_data.writeInterfaceToken("com.samsung.accessory.api.ISAServiceConnectionIndicationCallback");
					if (bundle != null) {
						_data.writeInt(1);
						bundle.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Synchronous: with flags 0 the caller blocks until the remote side has
					// written its reply.
					this.mRemote.transact(
										1,
										_data,
										_reply,					
										0);
					_reply.readException();
				} finally {
					// Recycling in finally returns both parcels to the pool even if transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
