/*
 * Robolectric tests for OCRPlugin's shootIdCard, shootHandCard and shootBankCard actions. They run
 * against a real CordovaInterfaceImpl on a bare AppCompatActivity, with a CallbackContext that
 * records every PluginResult in sent. A test executes an action, then opened polls for the screen
 * the plugin starts from another thread, and screen builds it so the test can drive it. reply
 * hands the screen's result back through cordova.onActivityResult and waits for the single result
 * the plugin sends. Permission paths withhold the grants and answer the request through
 * onRequestPermissionResult.
 */
package com.renbetec.ocr.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.example.mpidfacerecog_gz.CameraActivity;
import com.example.mpidfacerecog_gz.Frames;
import com.example.mpidfacerecog_gz.JpegYuvImage;
import com.example.mpidfacerecog_gz.PhotoCamera;
import com.example.mpidfacerecog_gz.util.ControlUtil;
import com.ixlevia.micropattern.moduleidcard.activity.IdcardCameraActivity;
import com.ixlevia.micropattern.moduleutil.util.Constant;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cordova's part only: the real CordovaInterfaceImpl on an activity, and a callback that keeps what is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhotoCamera.class, JpegYuvImage.class})
public class OCRPluginTest {
	// Order matters: the permission test compares the requested array element by element, and
	// grant results are given by position.
	private static final String[] PERMISSIONS = {OCRPlugin.READ_STORAGE, OCRPlugin.WRITE_STORAGE, OCRPlugin.CAMERA};
	private static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;

	private AppCompatActivity host;
	private CordovaInterfaceImpl cordova;
	private final OCRPlugin plugin = new OCRPlugin();
	// JUnit makes a new instance for each test, so sent starts empty every time.
	private final List<PluginResult> sent = new ArrayList<>();
	// The override keeps results in sent and never calls up to the base class, so the null web
	// view is not touched there.
	private final CallbackContext callback = new CallbackContext("OCRPlugin1", null) {
		@Override
		public void sendPluginResult(PluginResult result) {
			sent.add(result);
		}
	};

	@Before
	public void initialise() {
		// Runs first so that ControlUtil's fast-click state does not carry over from an earlier
		// test.
		Frames.resetFastClick(ControlUtil.class);
		// The host is only created, not set up; CordovaInterfaceImpl uses it to start screens and
		// request permissions.
		host = Robolectric.buildActivity(AppCompatActivity.class).get();
		cordova = new CordovaInterfaceImpl(host);
		plugin.privateInitialize("OCRPlugin", cordova, null, null);
	}

	private void execute(String action, boolean permitted) throws Exception {
		if (permitted) {
			// When permitted is false nothing is granted, which the permission test relies on to
			// see a request.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		}
		assertTrue(plugin.execute(action, new CordovaArgs(new JSONArray()), callback));
	}

	/** The screen the plugin opened from Cordova's thread pool (permission requests are not screens of this app). */
	private ShadowActivity.IntentForResult opened() throws InterruptedException {
		// Polls up to 200 times. An entry with no component is a permission request and is skipped
		// at once. An empty queue waits 10 ms, so the total wait is about 2 s.
		for (int i = 0; i < 200; i++) {
			ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
			if (started != null && started.intent.getComponent() != null) {
				return started;
			}
			Thread.sleep(started == null ? 10 : 0);
		}
		throw new AssertionError("no screen opened");
	}

	private void assertNoScreenOpened() throws InterruptedException {
		// The pause gives a late start from the thread pool time to be recorded. Every recorded
		// start is then drained, and any that names a component fails.
		Thread.sleep(100);
		for (ShadowActivity.IntentForResult started; (started = shadowOf(host).getNextStartedActivityForResult()) != null; ) {
			assertNull(started.intent.getComponent());
		}
	}

	private static <T extends Activity> T screen(Class<T> type, ShadowActivity.IntentForResult opened, int tag) {
		assertEquals(type.getName(), opened.intent.getComponent().getClassName());
		assertEquals(tag, opened.intent.getIntExtra("tag", -1));
		// The screen is built from the very intent the plugin sent, so it sees the plugin's
		// extras.
		return Robolectric.buildActivity(type, opened.intent).setup().get();
	}

	/** Hands the screen's result to Cordova, and waits for LoadImgDataTask's reply. */
	private PluginResult reply(ShadowActivity.IntentForResult opened, Activity screen) throws InterruptedException {
		assertTrue(screen.isFinishing());
		// Passing the plugin's own request code lets Cordova route the result back to the plugin.
		cordova.onActivityResult(opened.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// Waits up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so work
		// posted there runs.
		for (int i = 0; i < 500 && sent.isEmpty(); i++) {
			Thread.sleep(10);
			Frames.idle(0);
		}
		assertEquals(1, sent.size());
		return sent.get(0);
	}

	private static byte[] image(JSONObject json, String key) throws Exception {
		byte[] jpeg = Base64.decode(json.getString(key), Base64.DEFAULT);
		assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
		return jpeg;
	}

	@Test
	public void shootIdCardSendsBothSidesTheScreenWrote() throws Exception {
		// Constant.MP_PATH was fixed when first read; external storage is to be where it points.
		ShadowEnvironment.setExternalStorageDirectory(new File(Constant.MP_PATH).getParentFile().getParentFile().toPath());
		execute("shootIdCard", true);
		ShadowActivity.IntentForResult opened = opened();
		// -1 means the ID card screen is opened without a tag extra.
		IdcardCameraActivity screen = screen(IdcardCameraActivity.class, opened, -1);
		Frames.captureBothIdCardSides(screen, PhotoCamera.last);

		JSONObject json = new JSONObject(reply(opened, screen).getMessage());
		// The sent Base64 must match the written files byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(Constant.MP_PATH, "po_front.jpg").toPath()),
				image(json, "idCardPositiveBase64"));
		assertArrayEquals(Files.readAllBytes(new File(Constant.MP_PATH, "ne_back.jpg").toPath()),
				image(json, "idCardNegativeBase64"));
	}

	@Test
	public void shootHandCardSendsTheConfirmedFaceWithIdCardWithinAbout120KB() throws Exception {
		execute("shootHandCard", true);
		ShadowActivity.IntentForResult opened = opened();
		CameraActivity screen = screen(CameraActivity.class, opened, 0);
		Frames.click(screen, "btn_abcc_goon");
		Frames.feed(Frames.surfaceCreated(screen), Frames.idCard(true, true), 4);
		Frames.idle(3000);
		// Pressing the dialog's positive button is what finishes the screen with its result.
		Frames.press("mp_dialog_positive");

		byte[] hand = image(new JSONObject(reply(opened, screen).getMessage()), "handBase64");
		// Integer division lets any length below 121 × 1024 = 123904 bytes pass; 123903 bytes
		// gives 120.
		assertTrue(hand.length / 1024 <= 120);
	}

	@Test
	public void shootBankCardSendsTheConfirmedCardAndAnErrorForAnEmptyPath() throws Exception {
		execute("shootBankCard", true);
		ShadowActivity.IntentForResult opened = opened();
		CameraActivity screen = screen(CameraActivity.class, opened, 2);
		// The shutter photo and the preview frame use the same card box.
		PhotoCamera.photo = Frames.jpeg(Frames.bankCard(49, 48, 475, 368));
		Frames.feed(Frames.surfaceCreated(screen), Frames.bankCard(49, 48, 475, 368), 1);
		Frames.idle(3000);
		Frames.press("mp_dialog_positive");
		image(new JSONObject(reply(opened, screen).getMessage()), "bankBase64");

		execute("shootBankCard", true);
		// sent.get(1) is this second reply, after the first action's success; an empty img_path
		// must give ERROR.
		cordova.onActivityResult(opened().requestCode, Activity.RESULT_OK, new Intent().putExtra("img_path", ""));
		// getStatus returns an int, hence the ordinal comparison.
		assertEquals(PluginResult.Status.ERROR.ordinal(), sent.get(1).getStatus());
	}

	@Test
	public void missingPermissionsAreAskedForAndTheActionResumesOnlyWhenAllAreGranted() throws Exception {
		execute("shootBankCard", false);
		ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
		assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
		// No screen may open before the permission request is answered.
		assertNoScreenOpened();
		cordova.onRequestPermissionResult(request.requestCode, PERMISSIONS, new int[] {GRANTED, GRANTED, GRANTED});
		// Once all three are granted, the pending bank card action resumes and opens tag 2.
		assertEquals(2, opened().intent.getIntExtra("tag", -1));

		execute("shootHandCard", false);
		request = shadowOf(host).getLastRequestedPermission();
		// Camera denied while storage is granted gives the camera message.
		cordova.onRequestPermissionResult(request.requestCode, PERMISSIONS, new int[] {GRANTED, GRANTED, DENIED});
		assertEquals("摄像头权限被拒绝.", ShadowToast.getTextOfLatestToast());
		execute("shootIdCard", false);
		request = shadowOf(host).getLastRequestedPermission();
		// With both storage and camera denied, the storage message is the one shown last.
		cordova.onRequestPermissionResult(request.requestCode, PERMISSIONS, new int[] {DENIED, GRANTED, DENIED});
		assertEquals("存储权限被拒绝.", ShadowToast.getTextOfLatestToast());
		assertNoScreenOpened();
		// Each denied request sends one error. The granted bank card screen never returned, so it
		// sent nothing.
		assertErrors(2);
	}

	private void assertErrors(int count) {
		assertEquals(count, sent.size());
		for (PluginResult result : sent) {
			assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		}
	}

	@Test
	public void aScreenLeftWithNoPhotoSendsAnError() throws Exception {
		for (String action : new String[] {"shootHandCard", "shootBankCard", "shootIdCard"}) {
			execute(action, true);
			// A cancelled screen with no intent must still send one error per action.
			cordova.onActivityResult(opened().requestCode, Activity.RESULT_CANCELED, null);
		}
		execute("shootHandCard", true);
		cordova.onActivityResult(opened().requestCode, Activity.RESULT_OK, new Intent().putExtra("img_path", ""));
		// Three cancellations plus one empty path make four errors.
		assertErrors(4);
	}
}
