/*
 * Sends each engine-module alarm type through the shared MainReceiver helper and checks, by the
 * toast LogPublisher raises, which method of the engine-module service handled it.
 */
package gps;

import static org.junit.Assert.assertEquals;

import log.LogPublisher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J20: the ECM_* alarms reach the engine-module service (seen through its log toasts). */
@RunWith(RobolectricTestRunner.class)
public class EngineModuleAlarmsTest {
	@After
	public void tearDown() {
		// showToast is static; resetting it keeps later tests from seeing toasts.
		LogPublisher.showToast = false;
	}

	@Test
	public void J20_EcmAlarmsReachEcmService() {
		LogPublisher.showToast = true;
		// Each pair is an alarm Type extra and the method name expected in the resulting toast.
		String[][] alarms = { { "ECM_LOG_DEBUG", "EndLogDebug" }, { "ECM_COMM_RECONNECT", "ConnectToDevice" },
				{ "ECM_COMM_RECONNECTTIMEOUT", "onConnectionTimeOut" }, { "ECM_PROTOCOL_WRITECOMMAND", "WriteCommand" },
				{ "ECM_CHECK_IGNITION", "setIgnitionCheck" } };
		for (String[] alarm : alarms) {
			LocationServiceTest.Receive(null, alarm[0]);
			assertEquals("Class: ECMService\nMethod: " + alarm[1] + "\nMessage: called", ShadowToast.getTextOfLatestToast());
		}
	}
}
