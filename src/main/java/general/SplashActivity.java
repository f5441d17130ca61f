package general;

import android.app.Activity;
import android.os.Bundle;

import tracking.solutions.ptlib.R;

/**
 * Covers the screen while the page loads; MainActivity closes it through the SplashWindow
 * attribute.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		Registry.GetInstance().SetAttribute("SplashWindow", this);
	}

	public void closeWindow() {
		finish();
	}
}
