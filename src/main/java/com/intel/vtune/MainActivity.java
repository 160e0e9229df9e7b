/*
 * Shows the on-device side of an unplugged collection. A background loop checks every 900 ms for
 * the running processes and for the start, stop and status files, then posts the matching screen
 * state to the UI thread. The screen moves between a configure prompt, an unplug prompt, a running
 * view with a progress bar, a done view and a failure view. buttonOnClick sends start or stop
 * commands through UnpluggedHelper. The saved state string carries the last button label across
 * re-creation, and onDestroy interrupts the loop to end it.
 */
package com.intel.vtune;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity {
	public static final String TAG = "VTUNE_MAIN";
	static final String confMsg = "Please configure and start the analysis in the unplugged mode on the host and then switch to this device for further instructions.";
	static final String unplugMsg = "Unplug the device please.\nCollection will start automatically.";
	static final String doneMsg = "Collection is done.\nPlease connect the device to the host or restart the collection.";
	static final String failMsg = "Collection has failed.\nPlease connect the device to the host and check for error messages.";
	static final String progMsg = "Data is collecting...\nYou can stop the collection at any moment.";
	/**
	 * Last label the poll loop applied, " START " or " STOP ", or empty before any; it is saved
	 * and restored through the bundle under the key "state".
	 */
	String state = "";

	/**
	 * Overwritten on every poll pass, so these initial true values only hold until the first scan
	 * finishes.
	 */
	boolean isRunss = true;
	boolean isRunssDaemon = true;

	/**
	 * View references are looked up the first time the poll posts an update on the UI thread, then
	 * reused on later passes.
	 */
	TextView textMsgView = null;
	ImageView imageView = null;
	Button collectButton = null;
	ProgressBar collectProgress = null;
	Thread pollThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//start PowerChecker service
		startService(new Intent(this, PowerChecker.class));

		final TextView t = (TextView) findViewById(R.id.textView);
		// On re-creation this restores the label the poll loop last set, so the move-to-back step
		// for " STOP " is not repeated.
		if (savedInstanceState!= null) {
			state = savedInstanceState.getString("state");
		}

		//setting width for textView get it from screen resolution
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		// Landscape caps the text at 35 % of the width, e.g. 1920 wide gives 672 px; portrait uses
		// 70 % less 96 px, e.g. 1080 wide gives 756 - 96 = 660 px.
		if (width > height) {
			t.setMaxWidth(width * 7 / 20);
		}
		else {
			t.setMaxWidth(width * 7 / 10 - 96);
		}
		t.setText(confMsg);
		// This loop ends when the activity is destroyed. Each pass collects facts off the UI thread
		// and posts the view changes to the UI thread.
		pollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					UnpluggedHelper helper = new UnpluggedHelper(getApplicationContext());

					//get list of process
					ArrayList<String> processList;
					// Both flags are reset before the scan so that a process that exited since the
					// last pass reads as not running.
					isRunss = false;
					isRunssDaemon = false;
					processList = helper.getProcessList();
					for (int i = 0; i < processList.size(); i++) {
						String it = processList.get(i);
						// A name ending in amplxe-runss-daemon does not end in amplxe-runss, so
						// each suffix test matches only its own process.
						if (it.endsWith("amplxe-runss-daemon")) {
							isRunssDaemon = true;
							Log.d(TAG, "Collection configurator was found");
						}
						if (it.endsWith("amplxe-runss")) {
							isRunss = true;
							Log.d(TAG, "Collector tool was found");
						}
					}
					if (!isRunssDaemon) {
						Log.d(TAG, "Collection configurator was not found");
					}
					if (!isRunss) {
						Log.d(TAG, "Collection tool was not found");
					}
					//check status file for errors
					File statusFile = helper.getStartStatusFile();
					String status = helper.readFile(statusFile);
					// A status with an error or fatal marker leaves the collector flag as found;
					// only a status without those markers that mentions /feedback forces it false,
					// and the UI then shows that run as finished.
					boolean isError = status.contains("\"fatal\"") || status.contains("\"error\"");
					if (!isError) {
						if (status.contains("/feedback")) {
							isRunss = false;
							Log.d(TAG, "Collector tool force was not found");
							Log.d(TAG, status);
						}
					}
					// The flags are copied into finals for the posted Runnable, so the UI update
					// uses this pass's values even if the next pass has begun changing the fields.
					final boolean runss = isRunss;
					final boolean runssDaemon = isRunssDaemon;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UnpluggedHelper helper = new UnpluggedHelper(getApplicationContext());
							File startFile = helper.getStartFile();
							File stopFile = helper.getStopFile();
							File startStatusFile = helper.getStartStatusFile();
							File stopStatusFile = helper.getStopStatusFile();

							if (textMsgView == null) {
								textMsgView = (TextView) findViewById(R.id.textView);
							}
							if (imageView == null) {
								imageView = (ImageView) findViewById(R.id.imageView);
							}
							if (collectButton == null) {
								collectButton = (Button) findViewById(R.id.collectionButton);
							}
							if (collectProgress == null) {
								collectProgress = (ProgressBar) findViewById(R.id.progressBar);
							}

							// Branch order matters: a missing daemon overrides everything; then
							// start without status means waiting for unplug; then any stop status
							// means done; then start with status means running or ended.
							if (!runssDaemon) {
								textMsgView.setText(confMsg);
								findViewById(R.id.mainLayout).setBackgroundColor(0xFF053658);
								changeVisibility(imageView, View.VISIBLE);
								changeVisibility(collectButton, View.INVISIBLE);
								changeVisibility(collectProgress, View.GONE);
								imageView.setImageResource(R.drawable.iconwelcome);
							}
							else {
								if (startFile.exists() && !startStatusFile.exists()) {
									textMsgView.setText(unplugMsg);
									changeVisibility(imageView, View.VISIBLE);
									changeVisibility(collectButton, View.INVISIBLE);
									changeVisibility(collectProgress, View.GONE);
									imageView.setImageResource(R.drawable.connection);
								}
								else if (stopStatusFile.exists()) {
									// The label check makes this a one-time step: the done text is
									// set and the stop notification sent only when the button did
									// not already show START.
									if (collectButton.getText() != " START ") {
										state = " START ";
										collectButton.setText(" START ");
										textMsgView.setText(doneMsg);
										changeVisibility(imageView, View.VISIBLE);
										changeVisibility(collectButton, View.VISIBLE);
										changeVisibility(collectProgress, View.GONE);
										imageView.setImageResource(R.drawable.connection);
										helper.sendNotification("stop", TAG + "_run");
									}
								}
								else if (startFile.exists() && startStatusFile.exists()) {
									if (!runss) {
										state = " START ";
										collectButton.setText(" START ");
										String status = helper.readFile(startStatusFile);
										boolean showErrorTab = status.contains("\"fatal\"") || status.contains("\"error\"");
										if (showErrorTab) {
											// shown records whether the failure view was already
											// on screen, so the stop notification goes out once
											// and not on every 900 ms pass.
											boolean shown = textMsgView.getText().equals(failMsg);
											textMsgView.setText(failMsg);
											findViewById(R.id.mainLayout).setBackgroundColor(0xFF581605);
											changeVisibility(imageView, View.VISIBLE);
											changeVisibility(collectButton, View.INVISIBLE);
											changeVisibility(collectProgress, View.GONE);
											imageView.setImageResource(R.drawable.error);
											if (!shown) {
												helper.sendNotification("stop", TAG + "_run");
											}
										}
										else {
											boolean shown = textMsgView.getText().equals(doneMsg);
											textMsgView.setText(doneMsg);
											changeVisibility(imageView, View.VISIBLE);
											changeVisibility(collectButton, View.VISIBLE);
											changeVisibility(collectProgress, View.GONE);
											imageView.setImageResource(R.drawable.connection);
											if (!shown) {
												helper.sendNotification("stop", TAG + "_run");
											}
										}
									} else {
										// The running view is set up only when the label changes
										// to STOP, not again on each later pass.
										if (collectButton.getText() != " STOP ") {
											collectButton.setText(" STOP ");
											if (!textMsgView.getText().equals(progMsg)) {
												textMsgView.setText(progMsg);
											}
											changeVisibility(imageView, View.GONE);
											changeVisibility(collectButton, View.VISIBLE);
											changeVisibility(collectProgress, View.VISIBLE);

											// The app is moved to the back only when the running
											// state is first reached; after re-creation the
											// restored state is already STOP, so the app stays in
											// front.
											if (!" STOP ".equals(state)) {
												state = " STOP ";
												moveTaskToBack(true);
											}
											state = " STOP ";
										}
									}
								}
								// With neither the start nor the stop file present, this overrides
								// the visibility chosen above and hides the button.
								if (!startFile.exists() && !stopFile.exists()) {
									imageView.setVisibility(View.VISIBLE);
									collectButton.setVisibility(View.INVISIBLE);
									collectProgress.setVisibility(View.GONE);
								}
							}
						}
					});

					// The interrupt from onDestroy lands here, either during the sleep or, if it
					// was set earlier, at the next sleep, and the return ends the loop.
					try {
						Thread.sleep(900);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		pollThread.start();
	}

	@Override
	protected void onDestroy() {
		pollThread.interrupt();
		super.onDestroy();
	}

	/**
	 * Visibility is set only on change, so repeated polling does not touch views that are already
	 * in the wanted state.
	 */
	public void changeVisibility(View v, int visibility) {
		if (v.getVisibility() != visibility) {
			v.setVisibility(visibility);
		}
	}

	public void buttonOnClick(View v) {
		Button button = (Button)v;
		UnpluggedHelper helper = new UnpluggedHelper(getApplicationContext());

		File startFile = helper.getStartFile();
		File stopFile = helper.getStopFile();
		// The button acts only while both the start and the stop file exist; otherwise a click
		// does nothing.
		if (startFile.exists() && stopFile.exists()) {
			String command = "stop";

			// A START label means a new run, so the old status files are removed first; otherwise
			// the poll loop would read the previous run's stop or error status as the new run's
			// result.
			if (button.getText() == " START ") {
				command = "start";
				try {
					helper.getStartStatusFile().delete();
					helper.getStopStatusFile().delete();
				} catch (Exception e) {
					Log.d(TAG, "buttonOnClick: could not remove status files");
				}
			}

			helper.sendNotification(command, TAG + "_buttonOnClick");
			helper.sendCommand2Daemon(command, TAG + "_buttonOnClick");
			// The wait for the daemon to write the stop status runs off the UI thread, so the screen
			// does not freeze for up to 10 s.
			if (button.getText() == " STOP ") {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// wait up to 10 seconds for the stop status file
						for (int i = 0; i < 10; i++) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							File stopStatusFile = helper.getStopStatusFile();
							if (stopStatusFile.exists()) {
								break;
							}
						}
					}
				}).start();

			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the last label so onCreate can restore it after re-creation.
		savedInstanceState.putString("state", state);
	}
}
