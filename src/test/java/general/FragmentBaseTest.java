/*
 * Hosts a FragmentBase in a minimal ActivityBase and checks ShowMsg's dialog and ShowToast. Each
 * dialog button with a label calls the named method on the target through the button, and an empty
 * label hides its button. Toasts are shown through the hosting activity. Show and Click idle the
 * main looper, so queued UI work runs before the assertions.
 */
package general;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J25: FragmentBase's dialog and toast, hosted by an ActivityBase. */
@RunWith(RobolectricTestRunner.class)
public class FragmentBaseTest {

	/** A screen of the app, whose method a dialog button names. */
	public static class Host extends ActivityBase {
		/**
		 * Counts calls made by name through the dialog, so a test can tell whether the button
		 * reached the target.
		 */
		int answers;

		public void Answer() {
			answers++;
		}
	}

	private Host host;
	private FragmentBase fragment;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Host.class).setup().get();
		fragment = new FragmentBase();
		host.getSupportFragmentManager().beginTransaction().add(fragment, "dialogs").commit();
		// Running the pending transaction attaches the fragment before any test calls ShowMsg on
		// it.
		host.getSupportFragmentManager().executePendingTransactions();
	}

	@Test
	public void J25_buttonCallsTheTargetsMethodAndToastShowsThroughTheActivity() {
		AlertDialog dialog = Show("Yes", "", "No", host, "Answer");
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The neutral label was empty, so that button is hidden, not shown blank.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		Click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, host.answers);
		assertFalse(dialog.isShowing());

		// An ERROR toast is expected to use the long duration.
		fragment.ShowToast("Saved", ActivityBase.ToastType.ERROR);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void withoutTargetButtonCancels_nullLabelShowsNothing() {
		AlertDialog dialog = Show("", "Later", "", null, null);
		// With no target or method, the button only closes the dialog, and the counter stays at 0.
		Click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());
		assertEquals(0, host.answers);

		// A null neutral label makes ShowMsg show nothing new, so the latest dialog is still the
		// previous one.
		assertSame(dialog, Show("OK", null, "", host, "Answer"));
	}

	private AlertDialog Show(String pos, String neutral, String neg, Object target, String method) {
		fragment.ShowMsg("Title", "Message", pos, neutral, neg, target, method);
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void Click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}
}
