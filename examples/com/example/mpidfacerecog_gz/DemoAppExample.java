/*
 * Robolectric run that finds the launcher activity through the package manager and starts it
 * fully. It then clicks three buttons found by resource name and, for each, prints the button text
 * with the class, "tag" extra and request code of the activity it started for result. Nothing is
 * asserted; all output goes to standard out.
 */
package com.example.mpidfacerecog_gz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.example.mpidfacerecog_gz.util.MResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start of the demo app under Robolectric: the manifest's launcher activity, its three buttons
 * tapped, and the screen each one opens with its "tag".
 * mvn -B test -Dtest=DemoAppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class DemoAppExample {

	@Test
	public void start() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("启动: " + launcher.getComponent().getClassName());
		// Class.forName loads the launcher name at run time, and asSubclass throws
		// ClassCastException if that class is not an Activity.
		Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(type, launcher).setup().get();
		for (String id : new String[] {"btn_start_camera1", "btn_start_camera0", "btn_start_camera"}) {
			Button button = (Button) main.findViewById(MResource.getIdByName(main, "id", id));
			button.performClick();
			// The shadow returns started-for-result intents one at a time, so each click is read
			// before the next one. A missing tag prints -1.
			ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
			System.out.println(button.getText() + " -> " + opened.intent.getComponent().getClassName()
					+ " tag=" + opened.intent.getIntExtra(MainActivity.EXTRA_TAG_NAME, -1)
					+ " requestCode=" + opened.requestCode);
		}
	}
}
