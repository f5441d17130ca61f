/*
 * Exercises LocationService through MainReceiver broadcasts, Robolectric service controllers and
 * simulated GPS fixes. It checks the tracking state, the alarms the service schedules and the rows
 * written to the Tracker table. Static state on LocationService is reset around every test because
 * each test depends on it: the singleton field, the best location, the last event and the Settings
 * flags. Receive and Column are package-visible helpers that other gps tests reuse. Receive builds
 * either an action broadcast or a Type-extra alarm intent, and Column reads one Tracker column in
 * insertion order.
 */
package gps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import dataaccess.ConnectionManager;
import general.MainReceiver;
import general.Registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** J15 power and ignition, J16 GPS tracking, J17 location checks, J18 manual clock change. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
	private Application app;
	private LocationManager lm;
	/**
	 * Captured when the test object is built, so tearDown can restore Build.MANUFACTURER after a
	 * test overrides it.
	 */
	private final String manufacturer = Build.MANUFACTURER;

	@Before
	public void setUp() {
		// Clears the service singleton so each test begins with a fresh LocationService instance.
		ReflectionHelpers.setStaticField(LocationService.class, "locationService", null);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Runs pending main-looper work, so any handling triggered by enabling the GPS provider is
		// done before the test body starts.
		ShadowLooper.idleMainLooper();
		LocationService.currentBestLocation = null;
		LocationService.Temp_GpsEvent = null;
		LocationService.Settings.TrackingOn = true;
		LocationService.Settings.TrackingSave = true;
		Registry.GetInstance().SetDeviceID("DEV-7");
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
		ReflectionHelpers.setStaticField(LocationService.class, "locationService", null);
		LocationService.Settings.TrackingOn = LocationService.Settings.TrackingSave = false;
	}

	static void Receive(String action, String type) {
		// A null type gives an action-only intent, as a system broadcast would be. Otherwise the
		// intent has no action and only the Type extra, which is how the alarms are delivered
		// here. The Registry instance serves as the context.
		Intent intent = (type == null) ? new Intent(action) : new Intent().putExtra("Type", type);
		new MainReceiver().onReceive(Registry.GetInstance(), intent);
	}

	/** EventIDs of the Tracker rows, oldest first. */
	static List<Integer> Events() {
		return Column("EventID");
	}

	static List<Integer> Column(String column) {
		List<Integer> list = new ArrayList<Integer>();
		ConnectionManager m = new ConnectionManager();
		m.GetConnection();
		// Ordering by ID returns rows oldest first; values are read with getInt, so only integer
		// columns give meaningful results.
		Cursor c = m.sqliteDBInstance.rawQuery("SELECT " + column + " FROM Tracker ORDER BY ID", null);
		while (c.moveToNext())
			list.add(c.getInt(0));
		c.close();
		m.CloseConnection();
		return list;
	}

	private List<String> AlarmTypes() {
		List<String> types = new ArrayList<String>();
		// Reads the Type extra back from each pending alarm's saved intent, so tests can check
		// which kinds of alarm are scheduled.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			types.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("Type"));
		return types;
	}

	private static Location Fix(double lat, double lng, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private ServiceController<LocationService> StartGps() {
		// Creates the service and delivers one start command with flags 0 and startId 1, as a
		// startService call would.
		return Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
	}

	/** Android broadcasts PROVIDERS_CHANGED, which reaches MainReceiver through the manifest. */
	private void SetGps(boolean enabled) {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void J16_GpsWakeupTracksFixesUntilTimeout() {
		Receive(null, "GPS_WAKEUP");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		// The intent the receiver queued is the one delivered, so any extras it carries reach
		// onStartCommand.
		LocationService ls = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).get();
		assertTrue(ls.TRACKING_RUNNING);
		assertTrue(AlarmTypes().containsAll(Arrays.asList("GPS_TIMEOUT", "IDLING", "TRAVELSTOP", "HEARTBEAT", "POIs_MONITORING")));

		// The first fix should set currentBestLocation and cancel the GPS_TIMEOUT alarm.
		shadowOf(lm).simulateLocation(Fix(10, 20, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(20, LocationService.currentBestLocation.getLongitude(), 0);
		assertFalse(AlarmTypes().contains("GPS_TIMEOUT"));

		// Once the timeout stops tracking, a new fix must not replace the best location, so the
		// longitude stays 20.
		Receive(null, "GPS_TIMEOUT");
		assertFalse(ls.TRACKING_RUNNING);
		shadowOf(lm).simulateLocation(Fix(30, 40, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(20, LocationService.currentBestLocation.getLongitude(), 0);
	}

	@Test
	public void ProvidersChanged_RecordsAndStopsOrRestartsTracking() {
		ServiceController<LocationService> sc = StartGps();
		LocationService ls = sc.get();
		// Clears the start made by StartGps, so the later read sees only the restart caused by
		// re-enabling GPS.
		shadowOf(app).clearStartedServices();
		shadowOf(lm).simulateLocation(Fix(10, 20, 0));
		SetGps(false);
		assertFalse(ls.TRACKING_RUNNING);
		assertEquals(Arrays.asList(enumGPSEvent.GPS_PROV_DISABLED.getValue()), Events());
		// The disabled-event row carries the last fix's latitude, 10.
		assertEquals(Arrays.asList(10), Column("Latitude"));

		SetGps(true);
		// The first row is the disabled event asserted above, so GPS_PROV_DISABLED has value 3;
		// re-enabling appends the enabled event after it.
		assertEquals(Arrays.asList(3, enumGPSEvent.GPS_PROV_ENABLED.getValue()), Events());
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Delivering the queued start with startId 2 is what turns tracking back on.
		sc.startCommand(0, 2);
		assertTrue(ls.TRACKING_RUNNING);
		// Already tracking: no second enabled event.
		Receive(LocationManager.PROVIDERS_CHANGED_ACTION, null);
		assertEquals(2, Events().size());
	}

	@Test
	public void GpsStaysOff_WithoutTrackingOnOrProvider() {
		// With TrackingOn false, a started service stays idle. With TrackingOn true but the
		// provider disabled, validation also leaves tracking off and schedules no alarm.
		LocationService.Settings.TrackingOn = false;
		LocationService ls = StartGps().get();
		assertFalse(ls.TRACKING_RUNNING);
		LocationService.Settings.TrackingOn = true;
		SetGps(false);
		ls.ValidateLocationService();
		assertFalse(ls.TRACKING_RUNNING);
		assertTrue(AlarmTypes().isEmpty());
	}

	@Test
	public void J15_PowerConnectedAndDisconnected() {
		StartGps();
		Receive(Intent.ACTION_POWER_CONNECTED, null);
		assertTrue(Registry.GetInstance().GetAttributeAsBoolean("IsCharging"));
		Receive(Intent.ACTION_POWER_DISCONNECTED, null);
		assertFalse(Registry.GetInstance().GetAttributeAsBoolean("IsCharging"));
		assertEquals(Arrays.asList(enumGPSEvent.POWER_CONNECTED.getValue(), enumGPSEvent.POWER_DISCONNECTED.getValue()), Events());
	}

	@Test
	public void Power_OnMitavikRecordsIgnitionFromInput0() {
		// Overriding MANUFACTURER sends power events down the input-based ignition path. The test
		// expects an IGNITION_OFF row instead of POWER_CONNECTED, and no IsCharging attribute,
		// which reads back as an empty string.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Mitavik");
		StartGps();
		Receive(Intent.ACTION_POWER_CONNECTED, null);
		// No device node here: input 0 reads -1, so the ignition is off.
		assertEquals(Arrays.asList(enumGPSEvent.IGNITION_OFF.getValue()), Events());
		assertEquals("", Registry.GetInstance().GetAttributeAsString("IsCharging"));
	}

	@Test
	public void Events_NeedTrackingSaveAndTheService() {
		ServiceController<LocationService> sc = StartGps();
		// Neither broadcast may write a row: the first runs with TrackingSave off, and the second
		// runs after the service is destroyed.
		LocationService.Settings.TrackingSave = false;
		Receive(Intent.ACTION_POWER_CONNECTED, null);
		LocationService.Settings.TrackingSave = true;
		sc.destroy();
		Receive(Intent.ACTION_POWER_CONNECTED, null);
		assertTrue(Events().isEmpty());
	}

	/**
	 * Sends the four check alarms in a fixed order, and that order decides the order of any rows
	 * they write.
	 */
	private void AllChecks() {
		for (String type : new String[] { "IDLING", "TRAVELSTOP", "HEARTBEAT", "POIs_MONITORING" })
			Receive(null, type);
	}

	@Test
	public void J17_ChecksRecordTheirEvents() {
		LocationService ls = StartGps().get();
		shadowOf(lm).simulateLocation(Fix(10, 20, 0));
		ShadowLooper.idleMainLooper();
		// The POI is 0.0005 degrees of latitude from the fix, about 55 m. In the next test it is
		// 0.01 degrees away, about 1.1 km.
		ls.CurrentPOI = Fix(10.0005, 20, 0);
		ls.onIgnitionChanged(true);
		AllChecks();
		// Five rows are expected, in the order listed, from the ignition change and the four
		// checks together.
		assertEquals(Arrays.asList(4, 8, 9, 10, 11), Events());
	}

	@Test
	public void Checks_RecordOnlyWhenTheirConditionHolds() {
		LocationService ls = StartGps().get();
		ls.CurrentPOI = Fix(10.01, 20, 0);
		// Moving at speed 5 with the POI about 1.1 km away, only the heartbeat check writes a row.
		LocationService.currentBestLocation = Fix(10, 20, 5);
		AllChecks();
		assertEquals(Arrays.asList(enumGPSEvent.HEARTBEAT.getValue()), Events());
		// Stopped with the ignition off: travel stop but no idling.
		LocationService.currentBestLocation = Fix(10, 20, 0);
		AllChecks();
		// The first entry is the heartbeat from the first pass, so HEARTBEAT has value 10. The
		// stopped pass adds one row and then its own heartbeat.
		assertEquals(Arrays.asList(10, 9, 10), Events());
		// Once GPS is stopped the checks write nothing, so the count stays at 3.
		ls.stopGPS();
		AllChecks();
		assertEquals(3, Events().size());
	}

	@Test
	public void J18_ManualTimeSetRunsCheckDateTime() {
		StartGps();
		// AUTO_TIME 0 marks the clock as set by hand, the case in which these tests expect a
		// DATETIME_CHANGED row.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
		Receive(Intent.ACTION_TIME_CHANGED, null);
		assertEquals(Arrays.asList(enumGPSEvent.DATETIME_CHANGED.getValue()), Events());
	}

	@Test
	public void ClockChange_IgnoredWithAutomaticTime() {
		StartGps();
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		Receive(Intent.ACTION_TIME_CHANGED, null);
		// A time change and a timezone change are both ignored while automatic time is on; once it
		// is off, a timezone change alone writes one row.
		Receive(Intent.ACTION_TIMEZONE_CHANGED, null);
		assertTrue(Events().isEmpty());
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
		Receive(Intent.ACTION_TIMEZONE_CHANGED, null);
		assertEquals(1, Events().size());
	}
}
