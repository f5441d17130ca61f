package gps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.MainReceiver;
import general.Registry;

import tracking.solutions.framework.R;

/**
 * Keeps the newest GPS fix in currentBestLocation while tracking is on, records tracking events as
 * Tracker rows (sent later by the UDP sync) and drives the location checks through one-shot alarms
 * to MainReceiver; every check rearms its own alarm while the GPS runs.
 */
public class LocationService extends Service {
	/** Set in onCreate; GetInstance returns null before the service is created. */
	private static LocationService locationService;

	public static Location currentBestLocation;

	/** An event waiting for the service to start (BOOT_COMPLETED); recorded by onStartCommand. */
	public static enumGPSEvent Temp_GpsEvent;

	/**
	 * The UDP tracking server, read on first use from the string resources, which the default
	 * preferences of the same names override; and the flags set by the app's modules: tracking on,
	 * tracking events saved (and sent by the UDP sync), tracking sent also after logout.
	 */
	public static class Settings {
		public static String ServerIP;
		public static int ServerPort;
		public static boolean TrackingOn;
		public static boolean TrackingSave;
		public static boolean TrackingOnLogout;

		static {
			try {
				Registry oRegistry = Registry.GetInstance();
				SharedPreferences oSettings = PreferenceManager.getDefaultSharedPreferences(oRegistry);
				ServerIP = oSettings.getString("tracking_server_ip", oRegistry.getString(R.string.tracking_server_ip));
				ServerPort = Integer.parseInt(oSettings.getString("tracking_server_port", oRegistry.getString(R.string.tracking_server_port)));
			} catch (Exception e) {
				ExceptionManager.Publish(e, "LocationService.Settings", "Load");
			}
		}
	}

	// Alarm request codes, apart from the sync ones (enumRequestCode).
	private static final int RC_IDLING = 1001, RC_TRAVELSTOP = 1002, RC_HEARTBEAT = 1003, RC_POIS = 1004, RC_GPSTIMEOUT = 1005;

	// Delays in milliseconds.
	private static final int TIMER_IDLING = 300000;			// 5 minutes
	private static final int TIMER_TRAVELSTOP = 600000;		// 10 minutes
	private static final int TIMER_HEARTBEAT = 900000;		// 15 minutes
	private static final int TIMER_POIS = 60000;			// 1 minute
	private static final int TIMER_GPSTIMEOUT = 300000;		// 5 minutes without a first fix
	private static final int GPS_MIN_TIME = 10000;			// between GPS updates

	// Distance in meters from CurrentPOI that counts as arrived.
	private static final float POI_RADIUS = 100;

	/** True while GPS updates are requested. */
	public boolean TRACKING_RUNNING = false;

	/** The point of interest being watched by CheckPOIs; null when none. */
	public Location CurrentPOI = null;

	private boolean boIgnitionOn = false;

	// No accelerometer listener is registered here; stopAccelerometer releases one when set.
	private SensorEventListener oAccelerometerListener = null;

	private PendingIntent pi_Idling, pi_TravelStop, pi_HeartBeat, pi_POIsMonitor, pi_GPSTimeout;

	private final LocationListener oLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			currentBestLocation = location;
			// A fix came, so the GPS did not time out.
			StopTimer_GPSTimeout();
		}

		// Needed on API levels where these have no default body.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		@Override
		public void onProviderEnabled(String provider) { }
		@Override
		public void onProviderDisabled(String provider) { }
	};

	public static LocationService GetInstance() {
		return locationService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationService = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (Temp_GpsEvent != null) {
				GenerateEvent(Temp_GpsEvent, CurrentPOI);
				Temp_GpsEvent = null;
			}
			ValidateLocationService();
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onStartCommand");
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopGPS();
		locationService = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static boolean IsGPSAvailabled() {
		try {
			LocationManager oManager = (LocationManager) Registry.GetInstance().getSystemService(Context.LOCATION_SERVICE);
			return oManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			ExceptionManager.Publish(e, "LocationService", "IsGPSAvailabled");
		}
		return false;
	}

	/**
	 * Starts the GPS updates when tracking should be on, the GPS provider is available and the
	 * updates are not running yet.
	 */
	public void ValidateLocationService() {
		try {
			if (Settings.TrackingOn && !TRACKING_RUNNING && IsGPSAvailabled()) {
				LocationManager oManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				oManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MIN_TIME, 0, oLocationListener, Looper.getMainLooper());
				TRACKING_RUNNING = true;
				pi_GPSTimeout = SetAlarm(pi_GPSTimeout, "GPS_TIMEOUT", RC_GPSTIMEOUT, TIMER_GPSTIMEOUT);
				StartTimer_Idling();
				StartTimer_TravelStop();
				StartTimer_HeartBeat();
				StartTimer_POIsMonitor();
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ValidateLocationService");
		}
	}

	public void stopGPS() {
		try {
			LocationManager oManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			oManager.removeUpdates(oLocationListener);
			// The alarms armed with the GPS that no caller stops.
			StopTimer_GPSTimeout();
			pi_TravelStop = CancelAlarm(pi_TravelStop);
			TRACKING_RUNNING = false;
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "stopGPS");
		}
	}

	public void stopAccelerometer() {
		try {
			if (oAccelerometerListener != null) {
				((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(oAccelerometerListener);
				oAccelerometerListener = null;
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "stopAccelerometer");
		}
	}

	/** Idling: stopped (a fix with speed 0) with the ignition on. */
	public void CheckIdling() {
		if (TRACKING_RUNNING) {
			if (boIgnitionOn && IsStopped())
				GenerateEvent(enumGPSEvent.IDLING, CurrentPOI);
			StartTimer_Idling();
		}
	}

	/** Travel stop: stopped (a fix with speed 0). */
	public void CheckTravelStop() {
		if (TRACKING_RUNNING) {
			if (IsStopped())
				GenerateEvent(enumGPSEvent.TRAVEL_STOP, CurrentPOI);
			StartTimer_TravelStop();
		}
	}

	/** Heartbeat: recorded at every run while tracking. */
	public void CheckPeriodic() {
		if (TRACKING_RUNNING) {
			GenerateEvent(enumGPSEvent.HEARTBEAT, CurrentPOI);
			StartTimer_HeartBeat();
		}
	}

	/** Arrived: the current fix is within POI_RADIUS meters of CurrentPOI. */
	public void CheckPOIs() {
		if (TRACKING_RUNNING) {
			Location oLocation = currentBestLocation;
			if (CurrentPOI != null && oLocation != null && oLocation.distanceTo(CurrentPOI) <= POI_RADIUS)
				GenerateEvent(enumGPSEvent.POI_ARRIVED, CurrentPOI);
			StartTimer_POIsMonitor();
		}
	}

	public void onIgnitionChanged(boolean pboIgnition) {
		boIgnitionOn = pboIgnition;
		GenerateEvent(pboIgnition ? enumGPSEvent.IGNITION_ON : enumGPSEvent.IGNITION_OFF, CurrentPOI);
	}

	public void onBatteryChanged(boolean pboConnected) {
		GenerateEvent(pboConnected ? enumGPSEvent.POWER_CONNECTED : enumGPSEvent.POWER_DISCONNECTED, CurrentPOI);
	}

	/** Records that the clock was changed by hand. */
	public void CheckDateTime() {
		GenerateEvent(enumGPSEvent.DATETIME_CHANGED, CurrentPOI);
	}

	/**
	 * With TrackingSave, inserts a Tracker row at the current fix (0, 0 when none). The message is
	 * "[MESSAGEID],deviceId,eventId,lat,lng,yyyy-MM-dd HH:mm:ss" (UTC); the UDP sync puts the row ID
	 * in place of [MESSAGEID].
	 */
	public void GenerateEvent(enumGPSEvent event, Location poi) {
		ConnectionManager oManager = null;
		try {
			if (Settings.TrackingSave) {
				Location oLocation = currentBestLocation;
				double dblLatitude = (oLocation != null ? oLocation.getLatitude() : 0);
				double dblLongitude = (oLocation != null ? oLocation.getLongitude() : 0);
				String sUTC = DateManagement.UTCDateNowDB();
				ContentValues oValues = new ContentValues();
				oValues.put("EventID", event.getValue());
				oValues.put("Latitude", dblLatitude);
				oValues.put("Longitude", dblLongitude);
				oValues.put("Message", "[MESSAGEID]," + Registry.GetInstance().GetDeviceID() + "," + event.getValue() + ","
						+ dblLatitude + "," + dblLongitude + "," + sUTC);
				oValues.put("Uploaded", 0);
				oValues.put("UpdatedOn", sUTC);
				oManager = new ConnectionManager();
				oManager.GetConnection();
				oManager.sqliteDBInstance.insert("Tracker", null, oValues);
			}
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "GenerateEvent");
		} finally {
			if (oManager != null)
				oManager.CloseConnection();
		}
	}

	/**
	 * Stores the odometer (meters) in the default preferences under "Odometer"; pboCommit writes it
	 * at once (commit) instead of in the background (apply).
	 */
	public static void SaveOdometer(double pdblMeters, boolean pboCommit) {
		try {
			SharedPreferences.Editor oEditor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
			oEditor.putString("Odometer", String.valueOf(pdblMeters));
			if (pboCommit)
				oEditor.commit();
			else
				oEditor.apply();
		} catch (Exception e) {
			ExceptionManager.Publish(e, "LocationService", "SaveOdometer");
		}
	}

	public void StartTimer_Idling() { pi_Idling = SetAlarm(pi_Idling, "IDLING", RC_IDLING, TIMER_IDLING); }
	public void StopTimer_Idling() { pi_Idling = CancelAlarm(pi_Idling); }
	public void StartTimer_TravelStop() { pi_TravelStop = SetAlarm(pi_TravelStop, "TRAVELSTOP", RC_TRAVELSTOP, TIMER_TRAVELSTOP); }
	public void StartTimer_HeartBeat() { pi_HeartBeat = SetAlarm(pi_HeartBeat, "HEARTBEAT", RC_HEARTBEAT, TIMER_HEARTBEAT); }
	public void StopTimer_HeartBeat() { pi_HeartBeat = CancelAlarm(pi_HeartBeat); }
	public void StartTimer_POIsMonitor() { pi_POIsMonitor = SetAlarm(pi_POIsMonitor, "POIs_MONITORING", RC_POIS, TIMER_POIS); }
	public void StopTimer_POIsMonitor() { pi_POIsMonitor = CancelAlarm(pi_POIsMonitor); }
	private void StopTimer_GPSTimeout() { pi_GPSTimeout = CancelAlarm(pi_GPSTimeout); }

	private boolean IsStopped() {
		Location oLocation = currentBestLocation;
		return (oLocation != null && oLocation.getSpeed() == 0);
	}

	/** Cancels the pending alarm and arms a one-shot broadcast to MainReceiver with the given Type. */
	private PendingIntent SetAlarm(PendingIntent piPending, String sType, int siRequestCode, int siMilis) {
		try {
			CancelAlarm(piPending);
			Intent oIntent = new Intent(this, MainReceiver.class);
			oIntent.putExtra("Type", sType);
			PendingIntent oPending = PendingIntent.getBroadcast(this, siRequestCode, oIntent, 0);
			AlarmManager oAlarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			oAlarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + siMilis, oPending);
			return oPending;
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "StartTimer " + sType);
		}
		return null;
	}

	private PendingIntent CancelAlarm(PendingIntent piPending) {
		try {
			if (piPending != null)
				((AlarmManager) this.getSystemService(Context.ALARM_SERVICE)).cancel(piPending);
		} catch (Exception e) {
			ExceptionManager.Publish(e, this.getClass().getSimpleName(), "StopTimer");
		}
		return null;
	}
}
