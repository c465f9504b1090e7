/*
 * Activity base that starts the STA service by explicit component, binds to it, and keeps the
 * binder proxy in staService for subclasses. Subclasses override the two empty hooks to react when
 * the connection comes up or drops.
 */
package com.samsung.dct.sta;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.samsung.dct.sta.service.IStaService;
import com.samsung.dct.utils.Log;

public class StaActivity extends RMActivity {
	protected final String LOG_TAG = this.getClass().getName();
	
	protected IStaService staService;
	
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			staService = IStaService.Stub.asInterface(service);
			onStaServiceConnectd();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(LOG_TAG, "Service has unexpectedly disconnected");
			onStaServiceDisconnectd();
			// Cleared only after the hook returns, so the field is still set while
			// onStaServiceDisconnectd runs.
			staService = null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// explicitly start STA service
		Intent serviceIntent = new Intent();
		ComponentName component = new ComponentName("com.samsung.dct.consumerretailagent.h", "com.samsung.dct.sta.service.StaService");
		serviceIntent.setComponent(component);
		startService(serviceIntent);
		// Flag 0 omits BIND_AUTO_CREATE, so the binding relies on the startService call above to
		// bring the service up.
		bindService(serviceIntent, conn, 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(conn);
		conn = null;
	}
	
	protected void onStaServiceConnectd() {
	}
	
	protected void onStaServiceDisconnectd() {
	}
}
