/*
 * Listens for charger connect and disconnect while the service runs: onCreate registers one
 * PowerBroadcastReceiver for both actions, and onDestroy unregisters that same instance.
 */
package com.intel.vtune;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps a PowerBroadcastReceiver registered for power connect and disconnect while the service
 * lives.
 */
public class PowerChecker extends Service {
	private final PowerBroadcastReceiver receiver = new PowerBroadcastReceiver();

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so binding returns no interface.
		return null;
	}
}
