package synchronization;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import dataaccess.ConnectionManager;
import general.Registry;
import gps.LocationService;
import log.LogPublisher;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubserver.SyncServer;
import synchronization.beSyncResult.enumSyncResult;

/** Starts the stub server on free ports (its data folder copied with those ports), points the app at it, resets statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class SyncTestBase {

	protected SyncServer server;
	protected String url;
	protected Registry app;

	@Before
	public void startServer() throws Exception {
		app = Registry.GetInstance();
		SetStatic(SyncAgent.class, "syncAgent", null);
		LogPublisher.showToast = false;
		LocationService.Settings.TrackingSave = false;
		LocationService.Settings.TrackingOnLogout = false;
		int http, udp;
		try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
			http = s.getLocalPort();
			udp = d.getLocalPort();
		}
		url = "http://127.0.0.1:" + http + "/";
		File data = Files.createTempDirectory("syncdata").toFile();
		for (String name : new String[] { "accounts.txt", "rows.txt", "server.properties" })
			Files.write(new File(data, name).toPath(), new String(Files.readAllBytes(Paths.get("stubs/data", name)), StandardCharsets.UTF_8)
					.replace("127.0.0.1:18080", "127.0.0.1:" + http).getBytes(StandardCharsets.UTF_8));
		server = SyncServer.Start(data, http, udp);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("reportURL", url).commit();
	}

	@After
	public void stopServer() throws Exception {
		server.Stop();
		SetStatic(SyncAgent.class, "syncAgent", null);
	}

	protected static void SetStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The XML string a login reply carries: one row of an entity. */
	protected static String Xml(String entity, boolean deleted, String row) {
		return "<Data><EntityName>" + entity + "</EntityName><XMLRow>" + row.replace("<", "&lt;").replace(">", "&gt;")
				+ "</XMLRow><IsDeleted>" + deleted + "</IsDeleted></Data>";
	}

	/** First column of the query's first row, null when there is none. */
	protected static String Query(String sql, String... args) {
		ConnectionManager manager = new ConnectionManager();
		manager.GetConnection();
		try (Cursor c = manager.sqliteDBInstance.rawQuery(sql, args)) {
			return c.moveToNext() ? c.getString(0) : null;
		} finally {
			manager.CloseConnection();
		}
	}

	protected static void Exec(String sql, Object... args) {
		ConnectionManager manager = new ConnectionManager();
		manager.GetConnection();
		manager.sqliteDBInstance.execSQL(sql, args);
		manager.CloseConnection();
	}

	/** The intent of the scheduled alarm whose Type extra is type, null when none is scheduled. */
	protected Intent Alarm(String type) {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (type.equals(intent.getStringExtra("Type")))
				return intent;
		}
		return null;
	}

	protected int Broadcasts(String action) {
		int count = 0;
		for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
			count += action.equals(intent.getAction()) ? 1 : 0;
		return count;
	}

	/** Logs bob in as the app does; returns the device id the server gave. */
	protected String Login() throws Exception {
		app.InitializeApp(app);
		assertEquals(enumSyncResult.OK, new MobileSync().AuthenticateRemotely("bob", "secret", true, true).Result);
		return app.GetDeviceID();
	}

	/** Starts SyncAgent as the login does (SyncStarted) and waits for the data and binaries runs it begins. */
	protected SyncAgent StartAgent() throws Exception {
		SyncAgent agent = Robolectric.buildService(SyncAgent.class, new Intent(app, SyncAgent.class).putExtra("SyncStarted", true))
				.create().startCommand(0, 1).get();
		AwaitSyncs(1);
		for (int i = 0; i < 600 && (agent.lastSyncTime_Binaries == 0 || Alarm("SYNCBINARIES_TIMER") == null); i++)
			Thread.sleep(50);
		return agent;
	}

	/** Waits (at most 30 s) until count sync runs have broadcast their end. */
	protected void AwaitSyncs(int count) throws InterruptedException {
		for (int i = 0; i < 600 && Broadcasts(SyncAgent.BROADCAST_ACTION_SYNC_FINISH) < count; i++)
			Thread.sleep(50);
	}
}
