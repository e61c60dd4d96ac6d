/*
 * Robolectric tests for MainActivity. Each of its three capture buttons must start CameraActivity
 * for a result, with the button's index as both the tag extra and the request code. Returned image
 * paths must show up as toasts. The bank card button must start nothing while the camera
 * permission is missing.
 */
package com.example.mpidfacerecog_gz;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void eachButtonOpensTheCaptureScreenInItsModeAndTheReturnedPathIsShown() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(main);
		// The array order is the expected mode order: index 0 must open tag 0, and so on.
		String[] buttons = {"btn_start_camera0", "btn_start_camera", "btn_start_camera1"};
		for (int tag = 0; tag < 3; tag++) {
			Frames.click(main, buttons[tag]);
			// Each call takes one recorded start off the queue, so a button that started nothing
			// gives null here and fails on the next line.
			ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
			assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
			assertEquals(tag, started.intent.getIntExtra(MainActivity.EXTRA_TAG_NAME, -1));
			assertEquals(tag, started.requestCode);
		}

		shadow.callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("img_path", "/sdcard/mp/idfront-gz.jpg"));
		assertEquals("/sdcard/mp/idfront-gz.jpg", ShadowToast.getTextOfLatestToast());
		shadow.callOnActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("img_path", "/sdcard/mp/bankcard-gz.jpg"));
		// For request code 2 the toast appends a second labelled value, which is null because the
		// result intent carries only img_path.
		assertEquals("/sdcard/mp/bankcard-gz.jpg,切片路径： null", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bankCardNeedsTheCameraPermission() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Below SDK 23 a permission is granted when the manifest asks for it: here it does not.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName())
				.requestedPermissions = new String[0];
		Frames.click(main, "btn_start_camera1");
		// Null means the click was refused before any screen was started.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("没有摄像头权限", ShadowToast.getTextOfLatestToast());
	}
}
