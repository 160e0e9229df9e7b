/*
 * Turns charger events into collection commands: connecting power stops the collection and the
 * daemon, and disconnecting clears old status files and starts it. Nothing happens unless both the
 * start and stop files exist, and other actions are ignored.
 */
package com.intel.vtune;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

public class PowerBroadcastReceiver extends BroadcastReceiver {
	public static final String TAG = "VTUNE_POWER_BROADCASTER";
	@Override
	public void onReceive(Context ctx, Intent intent) {
		UnpluggedHelper helper = new UnpluggedHelper(ctx);

		File startFile = helper.getStartFile();
		File stopFile = helper.getStopFile();

		// only if start and stop files exist
		if (startFile.exists() && stopFile.exists()) {
			String action = intent.getAction();
			String command;
			if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
				Log.d(TAG, "Power connect");
				command = "stop";

				helper.sendNotification(command, TAG);
				helper.sendCommand2Daemon(command, TAG);
				// Power connect also sends stop-daemon, which the screen's stop button does not.
				helper.sendCommand2Daemon(command + "-daemon", TAG);
			}
			else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
				Log.d(TAG, "Power disconnect");
				command = "start";
				try {
					// The status files are removed before starting, so the screen does not show
					// the previous run's stop or error result.
					helper.getStartStatusFile().delete();
					helper.getStopStatusFile().delete();
				} catch (Exception e) {
					Log.d(TAG, "onReceive: could not remove status files");
				}

				helper.sendNotification(command, TAG);
				helper.sendCommand2Daemon(command, TAG);
			}
		}
	}
}
