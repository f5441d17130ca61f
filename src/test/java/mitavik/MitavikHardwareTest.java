/*
 * Checks how MitavikHardware behaves on a host with none of its device nodes: the getters return
 * -1, and the setters refuse bad indices, bad values or missing files. The first test also writes
 * two temporary pin files relative to the working directory, to show that a numeric reading is
 * parsed and a text reading gives -1, then deletes them. The second test reads the class's log
 * lines to check which failures are logged.
 */
package mitavik;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.PowerManager;

import general.Registry;

import mitavik.hardware.MitavikHardware;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MitavikHardwareTest {

	private final MitavikHardware hardware = MitavikHardware.getInstance();

	@Test
	public void J26_GettersGiveMinusOneWhereNodesAreAbsent() throws Exception {
		assertEquals(-1, hardware.getSignatureMode());
		assertEquals(-1, hardware.getInputDebouncetime(0));
		assertEquals(-1, hardware.GetInputState(0));
		assertEquals(-1, hardware.getOutState(6));
		assertEquals(-1, hardware.GetAnalogInput());
		assertEquals(-1, hardware.getAnalogInput(MitavikHardware.TYPE_ANALOG_INPUT3));
		assertEquals(-1, hardware.GetDelayedPowerDownTime());
		assertEquals(-1, hardware.getPowerUpIgnitionState());
		PowerManager pm = (PowerManager) Registry.GetInstance().getSystemService(Context.POWER_SERVICE);
		// Setting the backlight has no node to write to, so reading it back still gives -1.
		hardware.setKeyboardBacklight(pm, 5);
		assertEquals(-1, hardware.getKeyboardBacklight(pm));

		// A pin node read as text gives -1 too. The pin nodes are relative to the working
		// directory, as on the device (where it is "/").
		File dir = new File("sys/devices/virtual/input/input1");
		dir.mkdirs();
		try {
			Files.write(new File(dir, "in1_input").toPath(), "1\n".getBytes());
			Files.write(new File(dir, "in2_input").toPath(), "high\n".getBytes());
			// The test expects "1" followed by a newline to parse as 1, and "high" to give -1.
			assertEquals(1, hardware.getInputState(1));
			assertEquals(-1, hardware.getInputState(2));
		} finally {
			new File(dir, "in1_input").delete();
			// Walks up from the file through each parent and deletes it; File.delete fails on a
			// non-empty directory, so only directories emptied here are removed.
			for (File f = new File(dir, "in2_input"); f != null; f = f.getParentFile()) f.delete();
		}
	}

	@Test
	public void settersRefuseOutOfRangeValuesAndAbsentNodes() {
		// Both calls return false; with the nodes absent, this test does not separate a refused
		// index from a missing node.
		assertFalse(hardware.setInputDebouncetime(3, 250));
		assertFalse(hardware.setInputDebouncetime(10, 250));
		assertEquals(-1, hardware.getInputDebouncetime(-1));
		assertEquals(-1, hardware.getInputState(11));
		assertEquals(-1, hardware.getOutState(7));
		hardware.SetOutputState(0, 2);
		hardware.SetOutputState(7, 1);
		hardware.SetOutputState(2, 1);
		StringBuilder logs = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MitavikHardware.TAG)) logs.append(item.msg).append('|');
		// Only two lines are logged: value 2 is rejected as a bad value, index 7 logs nothing, and
		// index 2 passes the checks but finds no out2_output file.
		assertEquals("SetOutputState Bad value:2|File not foundsys/devices/virtual/input/input1/out2_output|", logs.toString());
	}
}
