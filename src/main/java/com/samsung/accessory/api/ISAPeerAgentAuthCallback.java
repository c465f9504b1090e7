/*
 * Binder interface with one call, code 1, that delivers an optional Bundle reporting an
 * authenticated peer agent. Stub receives the transaction in the implementing process and calls
 * onPeerAgentAuthenticated; Proxy, in the caller's process, writes the same interface token,
 * presence flag and Bundle and sends code 1. asInterface returns the local object when the binder
 * lives in this process and otherwise wraps it in a Proxy.
 */
package com.samsung.accessory.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISAPeerAgentAuthCallback extends IInterface {
	void onPeerAgentAuthenticated(Bundle bundle) throws RemoteException;

	public static abstract class Stub extends Binder implements
			ISAPeerAgentAuthCallback {
		public Stub() {
			this.attachInterface(
					(IInterface) this,
					"com.samsung.accessory.api.ISAPeerAgentAuthCallback");
		}

		/**
		 * A null binder gives null rather than a Proxy.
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

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			default:
				return super.onTransact(code, data, reply, flags);
			// Replies with the descriptor so a remote caller can check which interface this binder
			// implements.
			case INTERFACE_TRANSACTION:
				reply.writeString("com.samsung.accessory.api.ISAPeerAgentAuthCallback");
				return true;
			case 1:
				// Checks the token written by writeInterfaceToken and throws SecurityException on
				// a mismatch.
				data.enforceInterface("com.samsung.accessory.api.ISAPeerAgentAuthCallback");
				Bundle bundle;
				// A leading int marks whether a Bundle follows: 1 for present, 0 for null,
				// matching what Proxy writes.
				if (data.readInt() != 0) {
					bundle = Bundle.CREATOR.createFromParcel(data);
				} else {
					bundle = null;
				}
				this.onPeerAgentAuthenticated(bundle);
				// Lets the proxy's readException return normally; an exception from the
				// implementation skips this line.
				reply.writeNoException();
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
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.samsung.accessory.api.ISAPeerAgentAuthCallback");
					if (bundle != null) {
						_data.writeInt(1);
						bundle.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Flags of 0 make the call wait for the reply instead of being one-way.
					this.mRemote.transact(
										1,
										_data,
										_reply,				
										0);
					_reply.readException();
				} finally {
					// Runs in finally, so both parcels go back to the pool even when transact
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
