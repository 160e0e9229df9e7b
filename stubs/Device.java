import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.intel.vtune.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the device: the start class, run by Robolectric (mvn test -Dtest=Device). It
 * launches the activity that -Dactivity names (MainActivity unless told), creates the services
 * that the app starts, keeps the main looper turning for -Dseconds (30 unless told), delivers the
 * steps of -Dsteps at their second (unplug@S, plug@S, tap@S: a tap on collectionButton) and prints
 * a line whenever what the screen shows changes, and for each notification posted.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String name = System.getProperty("activity", "MainActivity");
		Activity activity = Robolectric.buildActivity(
				Class.forName("com.intel.vtune." + name).asSubclass(Activity.class)).setup().get();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> service =
					Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(service, started).create().startCommand(0, 1);
		}
		List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("steps", "").split(",")));
		long start = System.currentTimeMillis();
		long end = start + 1000L * Integer.getInteger("seconds", 30);
		String shown = null;
		Notification notified = null;
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		while (System.currentTimeMillis() < end) {
			for (Iterator<String> step = steps.iterator(); step.hasNext(); ) {
				String[] at = step.next().split("@");
				if (at.length == 2 && System.currentTimeMillis() - start >= 1000L * Integer.parseInt(at[1])) {
					step.remove();
					System.out.println("device: " + at[0]);
					if (at[0].equals("tap")) {
						activity.findViewById(R.id.collectionButton).performClick();
					} else {
						// Here the app itself sends the power broadcast at the step's second. On
						// Android, ACTION_POWER_CONNECTED and ACTION_POWER_DISCONNECTED are
						// protected broadcasts that only the system sends, when a charger is
						// attached or removed.
						app.sendBroadcast(new Intent(at[0].equals("plug")
								? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
					}
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			String now = show(activity.getWindow().getDecorView());
			if (!now.equals(shown)) {
				System.out.println("screen: " + now);
				shown = now;
			}
			Notification last = shadowOf(notifications).getNotification(0);
			if (last != null && last != notified) {
				System.out.println("notification: " + last.extras.getCharSequence(Notification.EXTRA_TEXT));
				notified = last;
			}
			Thread.sleep(100);
		}
	}

	/** The visible views' text, button label, image, progress bar and background colour. */
	static String show(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		String text = "";
		if (view.getBackground() instanceof ColorDrawable) {
			text += String.format("[background #%06X] ", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF);
		}
		if (view instanceof Button) {
			text += "[button" + ((Button) view).getText() + "] ";
		} else if (view instanceof TextView) {
			text += "\"" + ((TextView) view).getText().toString().replace('\n', ' ') + "\" ";
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			text += "[image " + view.getResources().getResourceEntryName(id) + "] ";
		} else if (view instanceof ProgressBar) {
			text += "[progress] ";
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text += show(((ViewGroup) view).getChildAt(i));
			}
		}
		return text;
	}
}
