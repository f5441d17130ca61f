/*
 * Drives MainReceiver directly with boot broadcasts under Robolectric and checks what the receiver
 * starts. With location permissions granted, a completed boot should record the boot GPS event on
 * LocationService and mark permissions granted in the Registry. It should also start SyncAgent and
 * then LocationService in that order, open MainActivity in a new task and send a broadcast
 * carrying the action. Without permissions, both quick-boot actions only open MainActivity. The
 * shared helper takes items off the started-activity queue, so each call must match exactly one
 * launch.
 */
package general;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import gps.LocationService;
import gps.enumGPSEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import synchronization.SyncAgent;

/** J14: the boot broadcasts to MainReceiver. */
@RunWith(RobolectricTestRunner.class)
public class MainReceiverBootTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Temp_GpsEvent is static, so it is cleared before each test; otherwise a value left by an
		// earlier test could satisfy the boot assertion.
		LocationService.Temp_GpsEvent = null;
	}

	@Test
	public void J14_bootInitializesTheAppAndStartsTheBootActivity() {
		// Granting before the broadcast sends the receiver down its permitted path; the second
		// test skips this and sees no service started.
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		new MainReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertEquals(enumGPSEvent.BOOT_COMPLETED, LocationService.Temp_GpsEvent);
		assertTrue(Registry.GetInstance().PERMISSIONS_GRANTED);
		// getNextStartedService removes items from a queue, so reading twice checks that SyncAgent
		// was started before LocationService.
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(SyncAgent.class.getName(), sync.getComponent().getClassName());
		assertTrue(sync.getBooleanExtra("SyncStarted", false));
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		AssertBootActivity();
		assertEquals(Intent.ACTION_BOOT_COMPLETED, shadowOf(app).getBroadcastIntents().get(0).getStringExtra("Action"));
	}

	/** Without the permissions a boot (no activity to ask from) starts no service, yet opens the app. */
	@Test
	public void quickBootActionsWithoutPermissionsOnlyOpenTheApp() {
		for (String action : new String[] { "android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON" }) {
			new MainReceiver().onReceive(app, new Intent(action));
			assertFalse(Registry.GetInstance().PERMISSIONS_GRANTED);
			// Null means the receiver queued no service start for this action.
			assertNull(shadowOf(app).getNextStartedService());
			AssertBootActivity();
		}
	}

	/**
	 * Removes the next started activity and checks that it targets MainActivity with
	 * FLAG_ACTIVITY_NEW_TASK set; the mask ignores any other flags. It then requires the queue to
	 * be empty, so a duplicate launch fails the test.
	 */
	private void AssertBootActivity() {
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
