package android_serialport_api;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Intent;

import dataaccess.ConnectionManager;
import general.MainReceiver;
import general.Registry;
import log.LogPublisher;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J19: the ports of the SERIAL_PORTS setting, read by the module each one names. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
	/** The port's module, as the app that lists the port would supply it. */
	public static class Recorder implements ICoreSerialPort {
		final StringBuffer got = new StringBuffer();

		public void onDataReceived(String key, byte[] buffer, int size) {
			got.append(key).append('=').append(new String(buffer, 0, size)).append(';');
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SerialPortService service;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(SerialPortService.class, "serialService", null);
		service = SerialPortService.GetInstance();
	}

	@After
	public void tearDown() {
		service.CloseCommunication();
		LogPublisher.showToast = false;
	}

	/** Stores SERIAL_PORTS with one entry per device/key pair and returns the ports' module. */
	private Recorder Ports(String... deviceKeys) throws Exception {
		JSONArray ports = new JSONArray();
		for (int i = 0; i < deviceKeys.length; i += 2)
			ports.put(new JSONObject().put("Device", deviceKeys[i]).put("BaudRate", 9600).put("Module", deviceKeys[i + 1])
					.put("Processor", Recorder.class.getName()));
		ContentValues row = new ContentValues();
		row.put("Name", "SERIAL_PORTS");
		row.put("Value", ports.toString());
		row.put("UpdatedOn", "2026-01-01 00:00:00");
		ConnectionManager m = new ConnectionManager();
		m.GetConnection();
		m.sqliteDBInstance.insert("Settings", null, row);
		m.CloseConnection();
		return (Recorder) Registry.GetInstance().GetModule(Recorder.class.getName());
	}

	private String Device(String data) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), data.getBytes());
		return f.getPath();
	}

	private static void WaitFor(Recorder r, String text) throws InterruptedException {
		for (int i = 0; i < 50 && !r.got.toString().equals(text); i++)
			Thread.sleep(100);
		assertEquals(text, r.got.toString());
	}

	private static void Ack(String key) {
		new MainReceiver().onReceive(Registry.GetInstance(), new Intent().putExtra("Type", "SERIAL_COMMAND_ACK").putExtra("SerialKey", key));
	}

	@Test
	public void J19_PortsReadByTheirModule_AckAndRestart() throws Exception {
		// LINE blocks until data comes, like a real serial line: a named pipe kept open for writing.
		File fifo = new File(tmp.getRoot(), "ttyS1");
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		RandomAccessFile line = new RandomAccessFile(fifo, "rw");
		Recorder r = Ports(Device("$GPRMC"), "GPS1", fifo.getPath(), "LINE");
		service.StartCommunication();
		WaitFor(r, "GPS1=$GPRMC;");

		// The first check finds data received; the second finds none and says so.
		LogPublisher.showToast = true;
		Ack("GPS1");
		assertNull(ShadowToast.getTextOfLatestToast());
		Ack("GPS1");
		assertEquals("Class: SerialPortCom\nMethod: CheckACK\nMessage: Nothing received on GPS1", ShadowToast.getTextOfLatestToast());

		SerialPortCom first = service.GetSerial("GPS1");
		service.Restart();
		assertNotSame(first, service.GetSerial("GPS1"));
		WaitFor(r, "GPS1=$GPRMC;GPS1=$GPRMC;");
		line.write("A".getBytes());
		WaitFor(r, "GPS1=$GPRMC;GPS1=$GPRMC;LINE=A;");
		Ack("LINE"); // the restarted port got it, not the closed one's blocked read
		assertFalse(ShadowToast.getTextOfLatestToast().contains("LINE"));

		// Data written after the close does not reach the module.
		service.CloseCommunication();
		line.write("late".getBytes());
		Thread.sleep(300);
		assertEquals("GPS1=$GPRMC;GPS1=$GPRMC;LINE=A;", r.got.toString());
		line.close();
	}

	@Test
	public void PortThatCannotOpen_DoesNotStopTheOthers() throws Exception {
		Recorder r = Ports(new File(tmp.getRoot(), "absent/ttyS9").getPath(), "BAD", Device("ok"), "GPS2");
		service.StartCommunication();
		assertNull(service.GetSerialPort("BAD"));
		WaitFor(r, "GPS2=ok;");
	}
}
