/*
 * Checks LogPublisher's two outputs under Robolectric, both gated by the static showToast flag.
 * Publish shows a toast in a fixed Class/Method/Message layout, and WriteToFile appends entries to
 * a file under external storage. A third test publishes from a worker thread with no Looper and
 * expects the toast to reach the main thread through the activity stored as CurrentContext.
 */
package log;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Environment;

import general.Registry;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogPublisherTest {

	/**
	 * The file the tests read back; it must not exist while showToast is off.
	 */
	private final File logFile = new File(Environment.getExternalStorageDirectory(), "InCabin/LogPublisher.txt");

	@After
	public void tearDown() {
		LogPublisher.showToast = false;
	}

	@Test
	public void J22_PublishToastsAndWriteToFileAppendsEntries() throws Exception {
		LogPublisher.showToast = true;
		LogPublisher.Publish("Cls", "Run", "boom");
		assertEquals("Class: Cls\nMethod: Run\nMessage: boom", ShadowToast.getTextOfLatestToast());

		LogPublisher.WriteToFile("first");
		LogPublisher.WriteToFile("second");
		// each entry: timestamp, message, dashes, empty line; the first entry is kept (append)
		List<String> lines = Files.readAllLines(logFile.toPath());
		assertEquals(8, lines.size());
		assertEquals("first", lines.get(1));
		assertEquals("------------------------------", lines.get(2));
		assertEquals("", lines.get(3));
		assertEquals("second", lines.get(5));
	}

	@Test
	public void disabledShowsAndWritesNothing() {
		// showToast is false here, since each test's tearDown resets it.
		LogPublisher.Publish("hidden");
		LogPublisher.WriteToFile("hidden");
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(logFile.exists());
	}

	@Test
	public void publishFromThreadWithoutLooperGoesThroughCurrentContext() throws Exception {
		LogPublisher.showToast = true;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Registry.GetInstance().SetAttribute("CurrentContext", activity);
		Thread thread = new Thread(() -> LogPublisher.Publish("from worker"));
		thread.start();
		thread.join(30000);
		// The join caps the wait at 30 s; idling the main looper then runs the toast that was
		// posted to the main thread.
		ShadowLooper.idleMainLooper();
		assertEquals("from worker", ShadowToast.getTextOfLatestToast());
	}
}
