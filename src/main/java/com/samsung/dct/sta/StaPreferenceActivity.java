/*
 * Preference-screen counterpart of StaActivity: starts the STA service by explicit component,
 * binds to it, and keeps the binder proxy in staService while connected. It offers no connection
 * hooks, so subclasses must check staService for null before each use, since it is null until
 * connected and after a disconnect.
 */
package com.samsung.dct.sta;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;

import com.samsung.dct.sta.service.IStaService;
import com.samsung.dct.utils.Log;

public class StaPreferenceActivity extends PreferenceActivity {
	protected final String LOG_TAG = this.getClass().getName();
	
	protected IStaService staService;
	
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,IBinder service) {	
			staService = IStaService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(LOG_TAG, "Service has unexpectedly disconnected");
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
		// Without BIND_AUTO_CREATE the binding depends on the startService call above having
		// brought the service up.
		bindService(serviceIntent, conn, 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(conn);
		conn = null;
	}
	
}
