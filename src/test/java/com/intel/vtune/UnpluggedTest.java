/*
 * Runs the app's activities and PowerChecker under Robolectric against a real app data directory
 * and checks what they show and send. Tests drive the app through files in tmp (script markers,
 * status files, the port file), power broadcasts, clicks and named shell processes. They observe
 * it through a loopback socket, the notification and the views. until() polls while idling the
 * main looper, because some updates come from other threads.
 */
package com.intel.vtune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UnpluggedTest {
	/**
	 * Every path below lives under this directory. setUp deletes and recreates it, so each test
	 * starts from an empty data tree.
	 */
	final File data = new File(System.getenv("ANDROID_DATA") + "/data/com.intel.vtune/");
	final File tmp = new File(data, "tmp");
	final List<Process> processes = new ArrayList<>();
	Application app;

	@Before
	public void setUp() throws Exception {
		new ProcessBuilder("rm", "-rf", data.getPath()).start().waitFor();
		tmp.mkdirs();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		for (Process p : processes) {
			// Killing and reaping each shell started by process() or the daemon stops a named
			// process from outliving its test.
			p.destroy();
			p.waitFor();
		}
	}

	/** A process whose ps line ends with the given name. */
	Process process(String name) throws Exception {
		// The argument after the script becomes $0 of sh, so the ps line ends with it. The
		// trailing colon keeps sh from replacing itself with sleep, which would drop that name.
		// Each process lives 60 s unless tearDown kills it sooner.
		processes.add(new ProcessBuilder("sh", "-c", "sleep 60; :", name).start());
		return processes.get(processes.size() - 1);
	}

	void write(String name, String text) throws Exception {
		Files.writeString(new File(tmp, name).toPath(), text);
	}

	void markers() throws Exception {
		// Empty files are written for both scripts. powerEventsCommandDaemonOnlyWithMarkersAndPort
		// shows that a power event sends nothing once the stop script is gone.
		write(UnpluggedHelper.START_SCRIPT, "");
		write(UnpluggedHelper.STOP_SCRIPT, "");
	}

	void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling runs the receivers queued on the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	ServerSocket listen() throws Exception {
		// Port 0 lets the system pick a free loopback port. Writing it to SOCKET_ADDRESS is how
		// the app learns where to connect. The 500 ms timeout is what ends received().
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		server.setSoTimeout(500);
		write(UnpluggedHelper.SOCKET_ADDRESS, String.valueOf(server.getLocalPort()));
		return server;
	}

	/** The commands sent to the port until none comes for half a second. */
	List<String> received(ServerSocket server) throws Exception {
		List<String> commands = new ArrayList<>();
		try {
			while (true) {
				try (Socket s = server.accept()) {
					// Each connection carries one command: only its first line is kept.
					commands.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
				}
			}
		} catch (SocketTimeoutException e) {
			// A timeout is the normal exit, so each call waits at least 500 ms after the last
			// command. No connection at all gives an empty list.
			return commands;
		}
	}

	void until(Callable<Boolean> shown) throws Exception {
		// The loop runs at most 150 rounds of 100 ms, about 15 s. Each round idles the main looper
		// so that posted UI updates run before the condition is read again.
		for (int i = 0; i < 150 && !shown.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(shown.call());
	}

	String notified() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// This reads the notification with id 0 and checks that tapping it opens MainActivity.
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	int background(MainActivity a) {
		// The background is an ARGB int, for example 0xFF053658 on the welcome screen and
		// 0xFF581605 on failure.
		return ((ColorDrawable) a.findViewById(R.id.mainLayout).getBackground()).getColor();
	}

	int image(MainActivity a) {
		return shadowOf(a.imageView.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void welcomeWithoutDaemonAndPollEndsOnDestroy() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		assertEquals(PowerChecker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		until(() -> a.textMsgView != null);
		assertEquals(MainActivity.confMsg, a.textMsgView.getText().toString());
		assertEquals(R.drawable.iconwelcome, image(a));
		assertEquals(0xFF053658, background(a));
		assertEquals(View.INVISIBLE, a.collectButton.getVisibility());
		assertEquals(View.GONE, a.collectProgress.getVisibility());
		controller.destroy();
		// Destroying the activity must end its poll thread. The 5 s join bounds the wait.
		a.pollThread.join(5000);
		assertFalse(a.pollThread.isAlive());
	}

	@Test
	public void installLaysOutCollector() throws Exception {
		Robolectric.buildActivity(InstallActivity.class).setup();
		File perfrun = new File(data, "perfrun");
		// Equal canonical files mean bin64 and bin resolve to the same place; the same holds for
		// lib64 and lib.
		assertEquals(new File(perfrun, "bin64").getCanonicalFile(), new File(perfrun, "bin").getCanonicalFile());
		assertEquals(new File(perfrun, "lib64").getCanonicalFile(), new File(perfrun, "lib").getCanonicalFile());
		assertTrue(new File(perfrun, "bin/amplxe-runss").canExecute());
		assertTrue(Files.isSymbolicLink(new File(data, "intel/libittnotify.so").toPath()));
		assertTrue(Files.isSymbolicLink(new File(perfrun, "lib64/runtime/libittnotify.so").toPath()));
		for (String dir : new String[] {"results", "tmp", "mediasdk", "intel"}) {
			assertTrue(dir, new File(data, dir).isDirectory());
		}
		for (String file : new String[] {"amplxe-errorlevel", "amplxe-stdout", "cmd.txt", "out.txt"}) {
			assertEquals(file, 0, new File(data, file).length());
		}
	}

	/** The daemon stand-in runs the installed collector; unplug, STOP and plug-in drive it. */
	@Test
	public void screenFollowsCollection() throws Exception {
		Robolectric.buildActivity(InstallActivity.class).setup();
		// The daemon's output is discarded. The test waits only until SOCKET_ADDRESS exists before
		// starting MainActivity.
		Process daemon = new ProcessBuilder("stubs/amplxe-runss-daemon").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		processes.add(daemon);
		until(() -> new File(tmp, UnpluggedHelper.SOCKET_ADDRESS).exists());
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Creating the service runs PowerChecker.onCreate, which registers the receiver that the
		// broadcasts below reach.
		Robolectric.buildService(PowerChecker.class).create();
		until(() -> MainActivity.unplugMsg.equals(a.textMsgView.getText().toString()));
		assertEquals(R.drawable.connection, image(a));

		broadcast(Intent.ACTION_POWER_DISCONNECTED);
		until(() -> a.collectProgress.getVisibility() == View.VISIBLE);
		assertEquals(MainActivity.progMsg, a.textMsgView.getText().toString());
		assertEquals(" STOP ", a.collectButton.getText().toString());
		// Unplugging must also send the task to the back.
		assertTrue(shadowOf(a).isTaskMovedToBack());

		a.collectButton.performClick();
		until(() -> new File(tmp, UnpluggedHelper.STOP_STATUS).exists());
		until(() -> MainActivity.doneMsg.equals(a.textMsgView.getText().toString()));
		assertEquals(" START ", a.collectButton.getText().toString());
		assertEquals(View.VISIBLE, a.collectButton.getVisibility());
		assertEquals("Collection is stopped", notified());

		broadcast(Intent.ACTION_POWER_CONNECTED);
		// Plugging in must end the daemon within 10 s and leave no SOCKET_ADDRESS behind.
		assertTrue(daemon.waitFor(10, TimeUnit.SECONDS));
		assertFalse(new File(tmp, UnpluggedHelper.SOCKET_ADDRESS).exists());
	}

	@Test
	public void collectorGoneShowsDoneOrFailure() throws Exception {
		// Named processes plus a START_STATUS with a trace must show done. A dead collector plus
		// an error status must then show failure.
		process("amplxe-runss-daemon");
		Process collector = process("amplxe-runss");
		markers();
		write(UnpluggedHelper.START_STATUS, "{\"trace\": \"/feedback\"}");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		until(() -> MainActivity.doneMsg.equals(a.textMsgView.getText().toString()));
		assertEquals(" START ", a.collectButton.getText().toString());

		collector.destroy();
		write(UnpluggedHelper.START_STATUS, "{\"status\": \"error\"}");
		until(() -> MainActivity.failMsg.equals(a.textMsgView.getText().toString()));
		assertEquals(0xFF581605, background(a));
		assertEquals(R.drawable.error, image(a));
		assertEquals(View.INVISIBLE, a.collectButton.getVisibility());
	}

	@Test
	public void tapsClearStatusAndSendStartOrStopWithoutBlocking() throws Exception {
		markers();
		write(UnpluggedHelper.START_STATUS, "");
		write(UnpluggedHelper.STOP_STATUS, "");
		ServerSocket server = listen();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button button = a.findViewById(R.id.collectionButton);
		button.setText(" START ");
		button.performClick();
		// The START tap must delete both status files that were written just before it.
		assertFalse(new File(tmp, UnpluggedHelper.START_STATUS).exists());
		assertFalse(new File(tmp, UnpluggedHelper.STOP_STATUS).exists());
		assertEquals("Collection is started", notified());
		assertEquals(List.of("start"), received(server));

		// The daemon writes no stop status; the tap still returns at once.
		button.setText(" STOP ");
		long tapped = System.currentTimeMillis();
		button.performClick();
		// Returning in under 1 s shows that the STOP tap does not wait for a stop status that
		// never comes.
		assertTrue(System.currentTimeMillis() - tapped < 1000);
		assertEquals(List.of("stop"), received(server));
	}

	@Test
	public void powerEventsCommandDaemonOnlyWithMarkersAndPort() throws Exception {
		Robolectric.buildService(PowerChecker.class).create();
		markers();
		write(UnpluggedHelper.STOP_STATUS, "");
		ServerSocket server = listen();
		broadcast(Intent.ACTION_POWER_DISCONNECTED);
		// Unplugging with the markers and port in place deletes STOP_STATUS and sends start.
		// Plugging in then sends stop and stop-daemon, in that order.
		assertFalse(new File(tmp, UnpluggedHelper.STOP_STATUS).exists());
		assertEquals(List.of("start"), received(server));
		broadcast(Intent.ACTION_POWER_CONNECTED);
		assertEquals(List.of("stop", "stop-daemon"), received(server));

		// Nothing is sent without the port file. Nothing is sent either when the port is back but
		// the stop script is gone.
		new File(tmp, UnpluggedHelper.SOCKET_ADDRESS).delete();
		broadcast(Intent.ACTION_POWER_DISCONNECTED);
		assertEquals(List.of(), received(server));

		write(UnpluggedHelper.SOCKET_ADDRESS, String.valueOf(server.getLocalPort()));
		new File(tmp, UnpluggedHelper.STOP_SCRIPT).delete();
		broadcast(Intent.ACTION_POWER_DISCONNECTED);
		assertEquals(List.of(), received(server));
	}

	@Test
	public void packageInfoAnswersCommand() throws Exception {
		File cmd = new File(data, "cmd.txt");
		File out = new File(data, "out.txt");
		Files.writeString(cmd.toPath(), "all\n");
		// Each new PackageInfoActivity answers whatever cmd.txt holds at that moment, writing to
		// out.txt. "all" gives the package summary, a package name gives a class name, and an
		// unknown or empty name gives null.
		Robolectric.buildActivity(PackageInfoActivity.class).setup();
		assertTrue(Files.readString(out.toPath()).contains("Package name: com.intel.vtune\n\nApp name: VTune\n"));
		Files.writeString(cmd.toPath(), "com.intel.vtune");
		Robolectric.buildActivity(PackageInfoActivity.class).setup();
		assertEquals("com.intel.vtune.MainActivity\n", Files.readString(out.toPath()));
		Files.writeString(cmd.toPath(), "no.such.package");
		Robolectric.buildActivity(PackageInfoActivity.class).setup();
		assertEquals("null\n", Files.readString(out.toPath()));
		Files.writeString(cmd.toPath(), "");
		Robolectric.buildActivity(PackageInfoActivity.class).setup();
		assertEquals("null\n", Files.readString(out.toPath()));
	}
}
