/*
 * Checks that ExceptionManager.Publish stores one ExceptionsLog row built from the exception and
 * from the registry's device and user attributes, and shows the same details as a toast. A script
 * that fails in CommandProcessor adds no row. PublishThrow logs the exception and rethrows the
 * same instance.
 */
package exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import general.beCommand;
import log.LogPublisher;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import synchronization.SyncTestBase;
import utilities.CommandProcessor;

public class ExceptionManagerTest extends SyncTestBase {

	/** J21: Publish writes an ExceptionsLog row and the log line; a failing script (ExecuteScript) is not logged; PublishThrow rethrows. */
	@Test
	public void J21_PublishLogsAndPublishThrowRethrows() throws Exception {
		app.SetDeviceID("D1");
		app.SetAttribute("UserID", 5);
		// Clearing the table makes the single-row query and the later count of 1 depend only on
		// this test.
		Exec("DELETE FROM ExceptionsLog");
		LogPublisher.showToast = true;

		ExceptionManager.Publish(new Exception("disk full"), "Cls", "Save");
		assertEquals("D1|Save|Cls|disk full|0|5", Query("SELECT DeviceID || '|' || Method || '|' || ClassName || '|' || Message"
				+ " || '|' || Uploaded || '|' || UpdatedBy FROM ExceptionsLog"));
		ShadowLooper.idleMainLooper();
		// The toast's message puts the exception's simple class name before its text, while the
		// stored Message holds only the text.
		assertEquals("Class: Cls\nMethod: Save\nMessage: Exception: disk full", ShadowToast.getTextOfLatestToast());

		beCommand script = new beCommand();
		script.Command = "DELETE FROM NoSuchTable";
		assertFalse(new CommandProcessor().ProcessCommand(script));
		// The count is still 1, so the failed DELETE added no row.
		assertEquals("1", Query("SELECT COUNT(*) FROM ExceptionsLog"));

		Exception ex = new IllegalStateException("again");
		try {
			ExceptionManager.PublishThrow(ex, "Cls", "Throw");
			fail();
		} catch (Exception thrown) {
			assertSame(ex, thrown);
		}
		assertEquals("again", Query("SELECT Message FROM ExceptionsLog WHERE Method = 'Throw'"));
	}
}
