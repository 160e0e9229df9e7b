/*
 * Coordinates the app with a separate daemon through named files in the app's private tmp
 * directory and a loopback TCP socket. The constructor fixes that directory, and the file getters
 * and getPortNumber resolve names beneath it. sendCommand2Daemon reads the daemon's port from the
 * channel file via readFile, then writes a single command line to 127.0.0.1. The process helpers
 * run ps and scan its output, and sendNotification posts a status notification that opens
 * MainActivity.
 */
package com.intel.vtune;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

public class UnpluggedHelper {

	/**
	 * File names joined to TMP_DIR; the channel file holds the daemon's TCP port as decimal text.
	 */
	public static String SOCKET_ADDRESS = "unplugged_channel";
	public static String START_SCRIPT = "unplugged_start";
	public static String STOP_SCRIPT = "unplugged_stop";
	public static String START_STATUS = "unplugged_status";
	public static String STOP_STATUS = "unplugged_stop_status";
	private Context helperCtx;
	private String TMP_DIR;

	public UnpluggedHelper(Context ctx) {
		helperCtx = ctx;
		// With a data directory of /data and package com.intel.vtune this gives
		// "/data/data/com.intel.vtune/tmp/"; the trailing slash lets the names be concatenated
		// directly.
		TMP_DIR = Environment.getDataDirectory().getPath()
				+ "/data/"
				+ helperCtx.getPackageName()
				+ "/tmp/";
	}


	public File getStartFile() {
		return new File(TMP_DIR + START_SCRIPT);
	}

	public File getStopFile() {
		return new File(TMP_DIR + STOP_SCRIPT);
	}

	public File getStartStatusFile() {
		return new File(TMP_DIR + START_STATUS);
	}

	public File getStopStatusFile() {
		return new File(TMP_DIR + STOP_STATUS);
	}

	/**
	 *Get tcp port number
	 **/
	private int getPortNumber(){
		// -1 means no port; sendCommand2Daemon checks for exactly this value.
		int ret = -1;
		String socketPortFile = TMP_DIR + SOCKET_ADDRESS;
		File file = new File(socketPortFile);
		if(!file.exists()) {
			ret = -1;
		}
		else {
			String num = readFile(file);
			// parseInt needs the whole file text to be a decimal integer, otherwise
			// NumberFormatException reaches the caller.
			ret = Integer.parseInt(num);
		}
		return ret;
	}



	/**
	 * Check if process exist or not. i.e. daemon
	 * */
	public boolean isProcessExist(String processname) {
		Process p = null;
		BufferedReader input = null;
		boolean found = false;
		try {
			p = Runtime.getRuntime().exec("ps");
			input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line = input.readLine()) != null) {
				// Suffix match on each ps line, so a shorter name such as "daemon" also matches
				// "mydaemon".
				if (line.endsWith(processname)) {
					found = true;
					break;
				}

			}
		} catch (IOException e) {
		} finally {
			try {
				if(input != null)
				input.close();
			} catch (IOException e) {

			}

		}
		// An exec or read failure leaves found false, so errors look like "not running".
		return found;

	}


	public ArrayList<String> getProcessList() {
		Process p = null;
		BufferedReader input = null;
		ArrayList<String> processList = new ArrayList<String>();
		try {
			p = Runtime.getRuntime().exec("ps");
			input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line = input.readLine()) != null) {
				// Raw lines are kept unparsed, including the ps header row.
				processList.add(line);

			}
		} catch (IOException e) {
		} finally {
			try {
				if(input != null)
				input.close();
			} catch (IOException e) {

			}

		}
		// Empty if ps could not be run or read.
		return processList;

	}

	public String readFile(File file) {
		if (!file.exists())
			return "";
		// One read is expected to fill the buffer; an empty file gives a zero-length buffer and so
		// "".
		int len = (int) file.length();
		byte[] buf = new byte[len];
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			fin.read(buf);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {


				}
			}
		}
		// On a read error the zero-filled buffer is still decoded, using the platform default
		// charset.
		return new String(buf);
	}


	public void sendNotification(String type, String traceFlag) {
		Log.d(traceFlag, "Call sendNotification with " + type);
		String action = "stopped";
		// Any type other than "stop", including null or "start", reports "started".
		if ("stop".equals(type))
			action = "stopped";
		else
			action = "started";
		String ticker_text = "Collection is " + action;
		Intent intent = new Intent(helperCtx, MainActivity.class);
		PendingIntent pintent = PendingIntent.getActivity(helperCtx, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification notification = new NotificationCompat.Builder(helperCtx).setContentTitle("VTune info").
				setContentText(ticker_text).setContentIntent(pintent).setSmallIcon(R.drawable.ic_launcher).build();

		NotificationManager notificationManager = (NotificationManager) helperCtx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// A fixed id makes each call replace the previous notification instead of adding another.
		int id = 0;
		notificationManager.notify(id, notification);
	}

	/**
	 * Send a command to the daemon over its local tcp port
	 * */
	public void sendCommand2Daemon(String type, String traceFlag) {
		Log.d(traceFlag, "Call sendCommand2Daemon with " + type);
		int port = getPortNumber();
		if(port == -1) {
			Log.d(traceFlag, "Could not get port number. Check that daemon is alive.");
			return;
		}
		Log.d(traceFlag, "Power port number " + port + ".");

		try {

			// permitAll lifts StrictMode checks for the calling thread, so opening the socket does
			// not raise NetworkOnMainThreadException on the main thread; the relaxed policy stays
			// on that thread afterwards.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			Socket socket = new Socket("127.0.0.1", port);
			try {

				OutputStream os = socket.getOutputStream();

				// Auto-flush makes println push the command out before the socket is closed.
				PrintWriter out = new PrintWriter(os, true);

				// Sends the type plus a line terminator; no reply is read.
				out.println(type);

			} catch (IOException ex) {
				Log.d(traceFlag, "Could not write to socket stream");
			}
			finally {
				try {
					if(socket != null)
					socket.close();
				} catch (IOException ex) {

				}
			}
		} catch (IOException ex) {
			// A refused connection to the port lands here, and the command is dropped.
			Log.d(traceFlag, "Service not yet listen()ing; try again");
		}

	}
}
