/*
 * Drives the app the way a device would. The single test starts the stub server, builds
 * MainActivity and then makes forty passes. Each pass creates newly requested components, fires
 * due alarms and advances the main looper by half a second. It prints the screen summary only when
 * it differs from the previous one. The services map and startId persist across passes, so each
 * service is created once and every start gets a new id. The server is stopped in finally even if
 * a step throws.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import general.MainActivity;
import general.Registry;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.SyncServer;

import tracking.solutions.ptlib.R;

/**
 * The start launcher (mvn -q -Pstart test): launches the app under Robolectric against the stub
 * server on this machine, accepts the disclosure and grants the permissions like a user, then for
 * about 20 seconds starts what the app asks Android to start, delivers the alarms that come due
 * and prints what the screen shows whenever it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Keyed by class name, so a second start of the same service reuses the instance already
	 * created.
	 */
	private final HashMap<String, Service> services = new HashMap<String, Service>();
	/**
	 * Incremented before each onStartCommand, so the first start id is 1.
	 */
	private int startId = 0;

	@Test
	public void Run() throws Exception {
		SyncServer server = SyncServer.Start(new File("stubs/data"), 18080, 18081);
		try {
			Application app = RuntimeEnvironment.getApplication();
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Runs work posted during create and resume, so a dialog shown from them exists before
			// it is looked up.
			ShadowLooper.idleMainLooper();

			AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
			// Only the latest dialog is checked; when none is showing, the run goes on without
			// accepting anything.
			if (disclosure != null && disclosure.isShowing()) {
				System.out.println("disclosure shown: accepting it");
				disclosure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				ShadowLooper.idleMainLooper();
			}

			ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
			if (request != null) {
				System.out.println("permissions asked: " + Arrays.toString(request.requestedPermissions) + ": granting them");
				// Permissions are granted on the application first, so checks made inside the
				// callback see them granted; the result is then delivered as if the system dialog
				// had answered.
				shadowOf(app).grantPermissions(request.requestedPermissions);
				// One PERMISSION_GRANTED entry for each requested permission, the same length as
				// the names array.
				int[] results = new int[request.requestedPermissions.length];
				Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
				main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}

			String shown = "";
			for (int i = 0; i < 40; i++) {
				StartRequested(app);
				FireDueAlarms(app);
				// The looper's clock moves 500 ms here, and the sleep below lets real time pass as
				// well, so both kinds of alarm can come due.
				ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
				String screen = Screen(main);
				if (!screen.equals(shown))
					System.out.println(shown = screen);
				Thread.sleep(500);
			}
		}
		finally {
			server.Stop();
		}
	}

	/** Creates the services and activities the app started; a running service gets the new intent. */
	private void StartRequested(Application app) throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null) {
				// The service is built with its intent and created once, then every start,
				// including the first, goes through onStartCommand.
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
				services.put(name, service);
			}
			service.onStartCommand(intent, 0, ++startId);
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			// Intents with no component name no class, so they are skipped.
			if (intent.getComponent() != null)
				Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		}
	}

	private void FireDueAlarms(Application app) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
			// Wall-clock alarms are compared with real time; elapsed-time alarms are compared with
			// Robolectric's SystemClock, which the looper idling advances.
			if (alarm.getTriggerAtMs() <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime()))
				alarms.fireAlarm(alarm);
		}
	}

	private String Screen(MainActivity main) {
		WebView webView = main.findViewById(R.id.webView);
		View noConnection = main.findViewById(R.id.not_network_layout);
		// The splash counts as open only while an object stored under SplashWindow is an Activity
		// that is not finishing; the cast assumes it is an Activity.
		Object splash = Registry.GetInstance().GetAttribute("SplashWindow");
		return "screen: url=" + shadowOf(webView).getLastLoadedUrl()
				+ ", layer=" + (noConnection.getVisibility() == View.VISIBLE ? "no connection" : "page")
				+ ", splash=" + ((splash != null && !((Activity) splash).isFinishing()) ? "open" : "closed");
	}
}
