/*
 * Checks that SettingDownloadProcessor applies downloaded settings through its AfterDownload hook,
 * using SyncTestBase's app, database and sync helpers. The test opens a serial port from a
 * SERIAL_PORTS setting and downloads new REPORTURL and SERIAL_PORTS values through DataProcessor.
 * It then runs the hook and expects the REST URL updated and reachable, the toast flag set and the
 * port reopened as a new object. A second hook call with unchanged settings must leave the port
 * alone and clear the toast flag.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android_serialport_api.ICoreSerialPort;
import android_serialport_api.SerialPortCom;
import android_serialport_api.SerialPortService;
import general.ICoreSync;
import log.LogPublisher;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

import synchronization.DataProcessor;
import synchronization.MobileSync;
import synchronization.SyncTestBase;
import synchronization.beSyncResult.enumSyncResult;

public class SettingDownloadProcessorTest extends SyncTestBase {

	/** The module a SERIAL_PORTS entry names. */
	public static class Port implements ICoreSerialPort {
		/**
		 * Ignores incoming data; it is needed only as the Processor class that a port entry names.
		 */
		public void onDataReceived(String key, byte[] buffer, int size) {
		}
	}

	@After
	public void closePorts() throws Exception {
		SerialPortService.GetInstance().CloseCommunication();
		// Clears the SerialPortService singleton so the next test builds a fresh one.
		SetStatic(SerialPortService.class, "serialService", null);
	}

	/** J8: downloaded REPORTURL becomes the REST URL, a changed SERIAL_PORTS restarts the open ports, the command processor hears it. */
	@Test
	public void J8_AfterDownloadAppliesSettings() throws Exception {
		SetStatic(SerialPortService.class, "serialService", null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Port 0 picks a free port and the socket closes right away, so the stored reportURL
		// points at a port with nothing listening until the download replaces it.
		try (ServerSocket unused = new ServerSocket(0)) {
			prefs.edit().putString("reportURL", "http://127.0.0.1:" + unused.getLocalPort() + "/").commit();
		}
		app.InitializeApp(app);
		// The Device is a new temporary file path and the Processor is the Port class above.
		String ports = "[{\"Device\":\"" + File.createTempFile("tty", null) + "\",\"BaudRate\":9600,\"Module\":\"P1\",\"Processor\":\""
				+ Port.class.getName() + "\"}]";
		Exec("INSERT INTO Settings (Name, Value, UpdatedOn) VALUES ('SERIAL_PORTS', ?, '2020-01-01T00:00:00')", ports);
		SerialPortService service = SerialPortService.GetInstance();
		service.StartCommunication();
		SerialPortCom opened = service.GetSerial("P1");
		assertNotNull(opened);

		// url comes from SyncTestBase; the assertions below expect the reportURL preference, the
		// REST URL and a GetAppInfo call all to use it.
		assertTrue(new DataProcessor("D1", 5, Xml("Settings", false, "<Settings Name=\"REPORTURL\"><Value>" + url + "</Value></Settings>")).ProcessData());
		assertTrue(new DataProcessor("D1", 5, Xml("Settings", false, "<Settings Name=\"SERIAL_PORTS\"><Value>" + ports + "</Value></Settings>")).ProcessData());
		ICoreSync hook = (ICoreSync) app.GetModule("settings.SettingDownloadProcessor");
		// This call is expected to reopen P1 as a new SerialPortCom and set showToast; the later
		// call with 0 and false clears the flag again.
		hook.AfterDownload(2, true);

		assertEquals(url, prefs.getString("reportURL", ""));
		assertEquals(url, app.coreAppInfo.GetRestUrl());
		assertEquals(enumSyncResult.OK, new MobileSync().GetAppInfo(1, "D1", 5).Result);
		assertTrue(LogPublisher.showToast);
		SerialPortCom reopened = service.GetSerial("P1");
		assertNotNull(reopened);
		assertNotSame(opened, reopened);

		// SERIAL_PORTS unchanged since the restart read it: the ports stay as they are
		hook.AfterDownload(0, false);
		assertSame(reopened, service.GetSerial("P1"));
		assertFalse(LogPublisher.showToast);
	}
}
