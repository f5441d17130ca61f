/*
 * Drives MainActivity through Robolectric: the location disclosure and permission request on first
 * launch, the start of the sync and location services and of the page once granted, the JavaScript
 * bridge named "android", the no-connection layer, link handling and the back key. setUp stores
 * device id D7 in preferences, clears SyncAgent's static instance and the best location, so each
 * test starts fresh. Launch fakes a later start with the disclosure accepted and permissions
 * granted. The tests read outcomes from the shadow application's started services and activities,
 * the WebView shadow's loaded URLs and the alarm manager.
 */
package general;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gps.LocationService;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import synchronization.SyncAgent;

import tracking.solutions.ptlib.R;

/** J1-J4: MainActivity's start, its page bridge, the no-connection layer, links and back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The device id in the query string is the D7 stored in setUp.
	 */
	private static final String PAGE = "http://127.0.0.1:18080/mobile/index.html?did=D7&lan=en";

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("DeviceID", "D7").commit();
		Field agent = SyncAgent.class.getDeclaredField("syncAgent");
		agent.setAccessible(true);
		// Nulling the static agent lets an agent from an earlier test leave nothing behind for
		// this one.
		agent.set(null, null);
		LocationService.currentBestLocation = null;
	}

	@Test
	public void J1_firstLaunchShowsDisclosureThenLoadsPageOnceGranted() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(disclosure.isShowing());
		// While the disclosure is open, nothing has been loaded into the page.
		assertNull(web(main).getUrl());

		disclosure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(prefs.getBoolean("showDisclosure", false));
		PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));
		// Until the permission result arrives, no service has been started.
		assertNull(shadowOf(app).getNextStartedService());

		Answer(main, request, PackageManager.PERMISSION_GRANTED);
		Registry registry = Registry.GetInstance();
		// A granted result registers the ApplicationInfo module as the registry's core app info
		// and sets ApplicationID to 1.
		assertSame(registry.coreAppInfo, Module(registry));
		assertEquals(1, registry.GetAttributeAsInt("ApplicationID"));
		// Started services come back in start order, so the sync agent, carrying SyncStarted, is
		// expected before LocationService.
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(SyncAgent.class.getName(), sync.getComponent().getClassName());
		assertTrue(sync.getBooleanExtra("SyncStarted", false));
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(PAGE, shadowOf(web(main)).getLastLoadedUrl());
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Location already allowed when Accept is tapped: nothing is asked, the page loads at once.
		prefs.edit().putBoolean("showDisclosure", false).commit();
		// The disclosure flag and the registry's grant flag are reset to force the dialog again;
		// the shadow application keeps the permissions granted by Answer.
		registry.PERMISSIONS_GRANTED = false;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertNull(web(main).getUrl());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(main).getLastRequestedPermission());
		assertEquals(PAGE, shadowOf(web(main)).getLastLoadedUrl());
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void declinedDisclosureOrRefusedPermissionsLeaveThePageUnloaded() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Declining leaves the disclosure flag false and requests no permissions.
		assertFalse(prefs.getBoolean("showDisclosure", false));
		assertNull(shadowOf(main).getLastRequestedPermission());

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// When permissions are refused, the grant flag stays false and no page, service or splash
		// is started.
		Answer(main, shadowOf(main).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
		assertFalse(Registry.GetInstance().PERMISSIONS_GRANTED);
		assertNull(shadowOf(web(main)).getLastLoadedUrl());
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void laterLaunchSkipsTheDisclosure() {
		MainActivity main = Launch();
		// With the flag set and permissions held, no dialog is created and the page loads during
		// setup.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(main).getLastRequestedPermission());
		assertEquals(PAGE, shadowOf(web(main)).getLastLoadedUrl());
		assertEquals(SyncAgent.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void J2_pageBridgeClosesSplashAndAnswersLocation() throws Exception {
		MainActivity main = Launch();
		// The splash is built from the intent MainActivity started, so the bridge's LOADED command
		// can be checked to finish that same instance.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		MainActivity.WebAppInterface android = Bridge(main);

		// The bridge answers in JSON with a code and a data field; LOADED gives code 1 and data
		// true, and finishes the splash once the looper runs.
		JSONObject loaded = new JSONObject(android.externalCommand("LOADED", ""));
		ShadowLooper.idleMainLooper();
		assertTrue(loaded.getBoolean("data"));
		assertEquals(1, loaded.getInt("code"));
		assertTrue(splash.isFinishing());

		// With no best location, LOCATION answers with an empty object.
		assertEquals("{}", android.externalCommand("LOCATION", ""));
		Location fix = new Location("gps");
		fix.setLatitude(19.4326);
		fix.setLongitude(-99.1332);
		fix.setTime(1700000000000L);
		LocationService.currentBestLocation = fix;
		JSONObject location = new JSONObject(android.externalCommand("LOCATION", ""));
		assertEquals(1, location.getInt("code"));
		assertEquals(19.4326, location.getJSONObject("data").getDouble("lat"), 0);
		assertEquals(-99.1332, location.getJSONObject("data").getDouble("lng"), 0);
		// lat, lng and tim are taken straight from the fix's latitude, longitude and time.
		assertEquals(1700000000000L, location.getJSONObject("data").getLong("tim"));

		// The page's geolocation: granted to the app's own site only.
		boolean[] allowed = new boolean[2];
		WebChromeClient chrome = shadowOf(web(main)).getWebChromeClient();
		// The callbacks record the allow flag for each origin, so both prompts can be checked.
		chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1:18080/", (origin, allow, retain) -> allowed[0] = allow);
		chrome.onGeolocationPermissionsShowPrompt("http://example.com/", (origin, allow, retain) -> allowed[1] = allow);
		assertTrue(allowed[0]);
		assertFalse(allowed[1]);
	}

	@Test
	public void J3_noConnectionLayerRetryAndSyncEvent() {
		MainActivity main = Launch();
		shadowOf(app).clearNextStartedActivities();
		SyncAgent agent = Robolectric.buildService(SyncAgent.class).create().get();
		// With the agent offline, loading a page resource schedules the connectivity check that
		// FireAlarm triggers.
		agent.isConnected = false;
		WebView web = web(main);
		View layer = main.findViewById(R.id.not_network_layout);
		Bridge(main).externalCommand("LOADED", "");

		// Offline for less than 5 s: the alarm's check leaves the page.
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://127.0.0.1:18080/mobile/app.js");
		FireAlarm();
		// The layer stays hidden when the connection has been down for less than 5 s.
		assertEquals(View.GONE, layer.getVisibility());

		// An alarm that fires while the screen is paused leaves later checks to be scheduled.
		main.onPause();
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://127.0.0.1:18080/mobile/app.js");
		FireAlarm();
		main.onResume();
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://127.0.0.1:18080/mobile/app.js");
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

		// Moving the status change 6 s back puts the outage past the 5 s limit, so the next check
		// shows the layer.
		agent.connectionStatusChangedOn -= 6000;
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://127.0.0.1:18080/mobile/app.js");
		FireAlarm();
		assertEquals(View.VISIBLE, layer.getVisibility());

		app.sendBroadcast(new Intent("tso.sync.syncevent"));
		ShadowLooper.idleMainLooper();
		// The sync event reloads the page once and hides the layer.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertEquals(View.GONE, layer.getVisibility());

		// A CHECKCONNECTIVITY broadcast shows the layer straight away; the retry button hides it
		// again and starts the splash.
		app.sendBroadcast(new Intent(MainActivity.BROADCAST_ACTION_PT).putExtra("Type", "CHECKCONNECTIVITY"));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, layer.getVisibility());
		main.findViewById(R.id.btn_retry).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, layer.getVisibility());
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pageNotLoadedIn30sShowsLayer_syncEventThenLoadsItAgain() {
		MainActivity main = Launch();
		shadowOf(app).clearNextStartedActivities();
		WebView web = web(main);
		View layer = main.findViewById(R.id.not_network_layout);

		shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
		// Advancing the looper 30 s after onPageStarted with no LOADED from the page runs the
		// timeout, which shows the layer.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, layer.getVisibility());

		app.sendBroadcast(new Intent("tso.sync.syncevent"));
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, layer.getVisibility());
		// Here the sync event hides the layer without calling reload, and starts the splash again.
		assertEquals(0, shadowOf(web).getReloadInvocations());
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
		Bridge(main).externalCommand("LOADED", "");
		// LOADED arriving before the 30 s pass keeps the timeout from showing the layer.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals(View.GONE, layer.getVisibility());
	}

	@Test
	public void J4_telDialsHttpStaysAndBackWalksHistory() {
		MainActivity main = Launch();
		shadowOf(app).clearNextStartedActivities();
		WebView web = web(main);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// A tel: link is handled by the activity: it opens the dialer with the same URI and
		// returns true.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234"));
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/mobile/next.html"));
		assertEquals("http://127.0.0.1:18080/mobile/next.html", shadowOf(web).getLastLoadedUrl());
		// A link to the app's own site loads inside the WebView and starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		// A link to another site opens in the browser.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://example.com/other.html"));
		Intent browse = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://example.com/other.html", browse.getDataString());
		// The external link leaves the WebView on its last page.
		assertEquals("http://127.0.0.1:18080/mobile/next.html", shadowOf(web).getLastLoadedUrl());

		shadowOf(web).pushEntryToHistory(PAGE);
		shadowOf(web).pushEntryToHistory("http://127.0.0.1:18080/mobile/next.html");
		// With two history entries, back calls goBack and keeps the screen; the next press
		// finishes the activity.
		main.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** A later launch: the disclosure was accepted and the permissions are granted. */
	private MainActivity Launch() {
		prefs.edit().putBoolean("showDisclosure", true).commit();
		// Permissions are granted before the activity is built, so onCreate finds them held and
		// asks for nothing.
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** The user's answer to the permission request, as Android hands it back. */
	private void Answer(MainActivity main, PermissionsRequest request, int result) {
		// Every requested permission gets the same result, as one answer to the whole dialog.
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, result);
		// Activities started before the answer are cleared, so the assertions see only what the
		// answer starts.
		shadowOf(app).clearNextStartedActivities();
		if (result == PackageManager.PERMISSION_GRANTED)
			shadowOf(app).grantPermissions(request.requestedPermissions);
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		ShadowLooper.idleMainLooper();
	}

	private void FireAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The next scheduled alarm is fired, and idling the looper then lets the activity handle
		// what it delivers.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
	}

	private static Object Module(Registry registry) {
		try {
			return registry.GetModule("webreferences.ApplicationInfo");
		}
		catch (Exception ex) {
			// The checked exception is wrapped, so Module can be called inside an assertion
			// expression.
			throw new AssertionError(ex);
		}
	}

	private static WebView web(MainActivity main) {
		return (WebView) main.findViewById(R.id.webView);
	}

	private static MainActivity.WebAppInterface Bridge(MainActivity main) {
		// This is the object the activity registered as the page's "android" JavaScript interface.
		return (MainActivity.WebAppInterface) shadowOf(web(main)).getJavascriptInterface("android");
	}
}
