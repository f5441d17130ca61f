package general;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import exceptions.ExceptionManager;

import tracking.solutions.ptlib.R;

/**
 * Base of the app's screens: toasts, the title with the device ID, and the current activity kept
 * as attribute CurrentContext once it comes to the front. A FragmentActivity, so it can host the
 * FragmentBase fragments.
 */
public class ActivityBase extends FragmentActivity {

	public enum ToastType { INFO, WARNING, ERROR }

	@Override
	protected void onResume() {
		super.onResume();
		try {
			Registry.GetInstance().SetAttribute("CurrentContext", this);
			SetTitle();
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onResume");
		}
	}

	/**
	 * Errors stay on screen longer than the other types.
	 */
	public void ShowToast(String msg, ToastType type) {
		try {
			Toast.makeText(this, msg, (type == ToastType.ERROR) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "ShowToast");
		}
	}

	public void SetTitle() {
		setTitle(getString(R.string.app_name) + " - " + Registry.GetInstance().GetDeviceID());
	}
}
