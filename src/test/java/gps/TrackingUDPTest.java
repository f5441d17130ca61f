/*
 * Runs UDP upload of Tracker rows against a local stub SyncServer listening on free ports, with
 * LocationService writing the rows and SyncAgent sending them. The first test fires the
 * SYNCUDP_TIMER alarm and waits for the background send. It then checks the uploaded flags, the
 * datagrams and the agent's sent counter, and finally sends one more row through brSync directly
 * with a Tracker sync object. The second test stops the server so no reply ever arrives, and
 * checks that rows stay unsent and how many failures are counted.
 */
package gps;

import static gps.LocationServiceTest.Column;
import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceManager;

import general.Registry;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.SyncServer;
import synchronization.SyncAgent;
import synchronization.brSync;
import synchronization.daSync;

/** J9: UDP tracking through the SYNCUDP_TIMER alarm. */
@RunWith(RobolectricTestRunner.class)
public class TrackingUDPTest {
	private SyncServer server;
	private SyncAgent agent;
	private LocationService ls;
	/**
	 * Saved so tearDown can restore the static receive timeout, which the failure test lowers.
	 */
	private final int receiveTimeout = brSync.SOCKET_TIMEOUT_RECEIVING;

	@Before
	public void setUp() throws Exception {
		brSync.SOCKET_SENDING = false;
		LocationService.currentBestLocation = null;
		LocationService.Settings.TrackingSave = true;
		Registry r = Registry.GetInstance();
		r.SetDeviceID("DEV-9");
		PreferenceManager.getDefaultSharedPreferences(r).edit().putBoolean("LoggedIn", true).commit();
		int udp, http;
		// Binding to port 0 picks free ports; both sockets close at the end of the block, so the
		// stub server can bind the same numbers.
		try (DatagramSocket d = new DatagramSocket(0); ServerSocket s = new ServerSocket(0)) {
			udp = d.getLocalPort();
			http = s.getLocalPort();
		}
		server = SyncServer.Start(new File("stubs/data"), http, udp);
		LocationService.Settings.ServerIP = "127.0.0.1";
		LocationService.Settings.ServerPort = udp;
		// Data sync not started: only the UDP tracking runs (TrackingSave).
		agent = Robolectric.buildService(SyncAgent.class, new Intent().putExtra("SyncStarted", false)).create().startCommand(0, 1).get();
		ls = Robolectric.buildService(LocationService.class).create().get();
	}

	@After
	public void tearDown() {
		brSync.SOCKET_TIMEOUT_RECEIVING = receiveTimeout;
		LocationService.Settings.TrackingSave = false;
		if (server != null)
			server.Stop();
	}

	@Test
	public void J9_SyncUdpTimerSendsTrackerRows() throws Exception {
		ls.GenerateEvent(enumGPSEvent.HEARTBEAT, null);
		ls.GenerateEvent(enumGPSEvent.IDLING, null);
		LocationServiceTest.Receive(null, "SYNCUDP_TIMER");
		// Polls up to 100 times at 100 ms, about 10 s, while a send is in progress or any row
		// still has Uploaded 0.
		for (int i = 0; i < 100 && (brSync.SOCKET_SENDING || Column("Uploaded").contains(0)); i++)
			Thread.sleep(100);
		assertEquals(Arrays.asList(1, 1), Column("Uploaded"));
		List<String> sent = server.Datagrams();
		assertEquals(2, sent.size());
		// Each datagram begins with the row ID and the device ID; currentBestLocation is null from
		// setUp, so the first row's coordinates are 0.0.
		assertTrue(sent.get(0), sent.get(0).startsWith("1,DEV-9,10,0.0,0.0,"));
		assertTrue(sent.get(1), sent.get(1).startsWith("2,DEV-9,8,"));
		assertEquals(2, agent.TotalUDPMessagesSent);

		// A Tracker sync object without a filter sends the unsent rows, as no object does
		new daSync().ExecuteQuery("INSERT INTO SyncObjects (TableName) VALUES ('Tracker')");
		ls.GenerateEvent(enumGPSEvent.HEARTBEAT, null);
		// The assertion right after this call expects the new row already flagged, so this path
		// completes before returning.
		new brSync().SendTrackingByUDP("DEV-9", 0, new brSync().GetSyncObjects("Tracker").get(0));
		assertEquals(Arrays.asList(1, 1, 1), Column("Uploaded"));
	}

	@Test
	public void UnansweredRowsStayUnsent_ThreeFailuresEndTheRun() {
		server.Stop();
		server = null;
		// Lowered so that each unanswered datagram times out quickly.
		brSync.SOCKET_TIMEOUT_RECEIVING = 200;
		for (int i = 0; i < 4; i++)
			ls.GenerateEvent(enumGPSEvent.HEARTBEAT, null);
		agent.SyncUDP();
		assertEquals(Arrays.asList(0, 0, 0, 0), Column("Uploaded"));
		// Four rows were queued but three failures are counted, so the run is expected to stop
		// after the third failure.
		assertEquals(3, agent.TotalUDPMessagesFailed);
	}
}
