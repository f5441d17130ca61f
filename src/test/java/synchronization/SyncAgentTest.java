/*
 * Drives SyncAgent through whole runs against SyncServer: the first sync after a login, the
 * per-row upload of one table, connectivity loss and return, and delayed stop, sleep and pause.
 * Alarms are fired by passing their saved intents to MainReceiver by hand, and each run's end is
 * awaited by counting BROADCAST_ACTION_SYNC_FINISH broadcasts. Every check reads the server's
 * recorded calls, uploads and queues, or the local database, preferences and scheduled alarms. The
 * tests depend on SyncTestBase having emptied the agent singleton and started a new server before
 * each one.
 */
package synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import exceptions.ExceptionManager;
import general.MainReceiver;
import gps.LocationService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import synchronization.beSyncInfo.enumSyncStatus;
import synchronization.beSyncResult.enumSyncResult;

public class SyncAgentTest extends SyncTestBase {

	/** J6: after a login the started agent uploads, downloads in pages, acknowledges, runs hooks and maintenance; its alarm runs it again. */
	@Test
	public void J6_SyncAfterLogin() throws Exception {
		String deviceID = Login();
		// A local user the server never sends; the run is expected to remove it.
		Exec("INSERT INTO Users (UserID, Login, Name) VALUES (9, 'old', 'Old')");
		// This row is already marked uploaded, so the run's maintenance step is expected to delete
		// it.
		Exec("INSERT INTO Tracker (Message, Uploaded) VALUES ('sent', 1)");
		// Publish logs an ExceptionsLog row that the upload must carry and then delete.
		ExceptionManager.Publish(new Exception("boom"), "J6", "Run");

		StartAgent();
		assertTrue(String.join("", server.Uploads(deviceID)).contains("boom"));
		assertNull(Query("SELECT GUID FROM ExceptionsLog WHERE Message = 'boom'"));
		assertEquals(url, Query("SELECT Value FROM Settings WHERE Name = 'REPORTURL'"));
		assertEquals("Ann Co", Query("SELECT Name FROM Users WHERE UserID = 6"));
		assertNull(Query("SELECT Name FROM Users WHERE UserID = 9"));
		// Three rows in pages of two: the second page says none remain, so no third fetch
		assertEquals(2, server.Calls("GetNewData").size());
		assertEquals(3, server.AckedIDs().size());
		assertEquals(0, server.Pending(deviceID));
		assertEquals(url, app.GetAttributeAsString("reportURL")); // the Settings hook ran
		// The server's only clock value is GetAppInfo's ServerDate in seconds; the 60 s window
		// allows for the run's delay.
		assertTrue(Math.abs(app.GetAttributeAsLong("ServerUnixTime") - System.currentTimeMillis() / 1000) < 60);
		assertNull(Query("SELECT ID FROM Tracker")); // maintenance

		// An upload table without a filter sends its rows too
		Exec("UPDATE SyncObjects SET FilterToApply = NULL WHERE TableName = 'ExceptionsLog'");
		ExceptionManager.Publish(new Exception("bang"), "J6", "Run");
		server.QueueRow(deviceID, "Users", false, "<Users UserID=\"7\"><Login>cy</Login><Name>Cy</Name></Users>");
		// The saved SYNC_TIMER intent is fired by hand; AwaitSyncs counts every finish broadcast
		// so far, the first run's included, hence 2.
		new MainReceiver().onReceive(app, Alarm("SYNC_TIMER"));
		AwaitSyncs(2);
		assertTrue(String.join("", server.Uploads(deviceID)).contains("bang"));
		assertEquals("Cy", Query("SELECT Name FROM Users WHERE UserID = 7"));
		assertEquals(0, server.Pending(deviceID));
	}

	/** Each row goes up alone with its key; only the rows sent and unchanged since the run began are removed. */
	@Test
	public void UploadRemovesTheRowsSentByKey() throws Exception {
		Robolectric.buildService(SyncAgent.class).create();
		// The doubled quote puts an apostrophe in the key, so the delete by key must quote it.
		Exec("INSERT INTO ExceptionsLog (GUID, Message, Uploaded, UpdatedOn) VALUES ('it''s-1', 'quoted', 0, '2020-01-01 00:00:00')");
		Exec("INSERT INTO ExceptionsLog (GUID, Message, Uploaded, UpdatedOn) VALUES ('g-2', 'plain', 0, '2020-01-01 00:00:00')");
		// A far-future UpdatedOn counts as changed after the run began, so this row is sent but
		// kept with Uploaded still 0.
		Exec("INSERT INTO ExceptionsLog (GUID, Message, Uploaded, UpdatedOn) VALUES ('g-late', 'late', 0, '2999-01-01 00:00:00')");
		brSync sync = new brSync();

		beSyncResult result = sync.SendNewDataToServer(1, "D1", 5, sync.GetSyncObjectsUpload().get(0));
		assertEquals(enumSyncResult.OK, result.Result);
		List<String> uploads = server.Uploads("D1");
		// One upload per row, the late row included, since each row goes up alone.
		assertEquals(3, uploads.size());
		assertTrue(uploads.get(0).startsWith("<Upload><ExceptionsLog GUID=\""));
		assertNull(Query("SELECT GUID FROM ExceptionsLog WHERE GUID IN ('it''s-1', 'g-2')"));
		assertEquals("0", Query("SELECT Uploaded FROM ExceptionsLog WHERE GUID = 'g-late'"));
	}

	/** J12: losing the network pauses the sync and stops calls going out; getting it back resumes it; each change is rebroadcast. */
	@Test
	public void J12_ConnectivityPausesAndResumes() throws Exception {
		Login();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		MainReceiver receiver = new MainReceiver();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		// Started offline, each timer is set, and set again when its alarm fires offline
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setActiveNetworkInfo(null);
		LocationService.Settings.TrackingSave = true;
		Robolectric.buildService(SyncAgent.class, new Intent(app, SyncAgent.class).putExtra("SyncStarted", true)).create().startCommand(0, 1);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		String[] timers = { "SYNC_TIMER", "SYNCUDP_TIMER", "SYNCBINARIES_TIMER" };
		// Polls at most 100 × 50 ms, 5 s, until all three timers are scheduled.
		for (int i = 0; i < 100 && (Alarm(timers[0]) == null || Alarm(timers[1]) == null || Alarm(timers[2]) == null); i++)
			Thread.sleep(50);
		for (String timer : timers)
			assertNotNull(timer, Alarm(timer));
		// The list is copied because the receiver sets alarms again while it is walked; each one
		// is cancelled first so any alarm found afterwards was newly set.
		for (ScheduledAlarm alarm : new ArrayList<ScheduledAlarm>(shadowOf(alarms).getScheduledAlarms())) {
			alarms.cancel(alarm.operation);
			receiver.onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		}
		for (int i = 0; i < 100 && (Alarm(timers[0]) == null || Alarm(timers[1]) == null || Alarm(timers[2]) == null); i++)
			Thread.sleep(50);
		for (String timer : timers)
			assertNotNull(timer, Alarm(timer));
		AwaitSyncs(2);
		// Clearing broadcasts resets both what LastEvent sees and the finish count that AwaitSyncs
		// reads.
		shadowOf(app).clearBroadcastIntents();
		LocationService.Settings.TrackingSave = false;
		shadowOf(cm).setActiveNetworkInfo(wifi);

		SyncAgent agent = StartAgent();

		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setActiveNetworkInfo(null);
		receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(agent.isConnected);
		assertEquals(enumSyncStatus.PAUSED, agent.SYNCSTATUS);
		assertNull(Alarm("SYNC_TIMER"));
		assertFalse(LastEvent().getBooleanExtra("Connected", true));
		// Offline nothing reaches the server
		int calls = server.Calls("GetAppInfo").size();
		assertEquals(enumSyncResult.CONNECTIONERROR, agent.SyncNow(false).Result);
		// A call from a separate MobileSync is refused locally too, so the server's GetAppInfo
		// count stays the same.
		beSyncResult info = new MobileSync().GetAppInfo(1, "D1", 5);
		assertEquals("HttpException CONNECTION_DISABLED", info.ServerMessage);
		assertEquals(calls, server.Calls("GetAppInfo").size());

		shadowOf(cm).setActiveNetworkInfo(wifi);
		receiver.onReceive(app, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		AwaitSyncs(3);
		assertTrue(agent.isConnected);
		assertTrue(LastEvent().getBooleanExtra("Connected", false));
		assertTrue(app.GetAttributeAsBoolean("WiFiEnabled"));
		assertEquals(enumSyncStatus.STARTED, agent.SYNCSTATUS);
		assertNotNull(Alarm("SYNC_TIMER"));
	}

	/** J13: a delayed stop arrives as SYNC_STOPSERVICE; sleep mode cancels the timers and keeps the status; pause and stop set theirs. */
	@Test
	public void J13_StopAndPause() throws Exception {
		Login();
		SyncAgent agent = StartAgent();

		// A 60 s delayed stop in sleep mode only schedules the SYNC_STOPSERVICE alarm, so the sync
		// timer is still set until that alarm fires.
		agent.StopService(60000, true);
		assertNotNull(Alarm("SYNC_TIMER"));
		// In sleep mode the stop cancels the timers but leaves the status STARTED.
		new MainReceiver().onReceive(app, Alarm("SYNC_STOPSERVICE"));
		assertEquals(enumSyncStatus.STARTED, agent.SYNCSTATUS);
		assertNull(Alarm("SYNC_TIMER"));
		assertNull(Alarm("SYNCBINARIES_TIMER"));

		agent.PauseService();
		assertEquals(enumSyncStatus.PAUSED, agent.SYNCSTATUS);
		agent.StopService(0, false);
		assertEquals(enumSyncStatus.STOPED, agent.SYNCSTATUS);
		// A stopped agent does not run a sync and reports UNDEFINED.
		assertEquals(enumSyncResult.UNDEFINED, agent.SyncNow(false).Result);
		assertNull(Alarm("SYNC_TIMER"));

		// A later delayed full stop carries its own SleepMode, not the earlier sleep stop's.
		agent.StartService_Data();
		agent.StopService(30000, false);
		new MainReceiver().onReceive(app, Alarm("SYNC_STOPSERVICE"));
		assertEquals(enumSyncStatus.STOPED, agent.SYNCSTATUS);
	}

	/**
	 * Returns the newest broadcast with MainReceiver's events action, or null when there is none.
	 */
	private Intent LastEvent() {
		Intent last = null;
		for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
			last = MainReceiver.eventsBroacast.equals(intent.getAction()) ? intent : last;
		return last;
	}
}
