package com.renbetec.ocr.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import com.example.mpidfacerecog_gz.CameraActivity;
import com.example.mpidfacerecog_gz.Frames;
import com.example.mpidfacerecog_gz.PhotoCamera;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start of the Cordova plugin under Robolectric. No Cordova app runs here, so this does the host's
 * part: the real CordovaInterfaceImpl on an activity, execute with each action, the permission
 * request answered with a grant, and the bank card screen's result handed back as Cordova would;
 * it prints what the plugin asked for, the screen it opened and the JSON it sent.
 * mvn -B test -Dtest=OCRPluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoCamera.class)
public class OCRPluginExample {
	private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
			PackageManager.PERMISSION_GRANTED};

	@Test
	public void start() throws Exception {
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).get();
		CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(host);
		OCRPlugin plugin = new OCRPlugin();
		plugin.privateInitialize("OCRPlugin", cordova, null, null);
		final PluginResult[] sent = new PluginResult[1];
		CallbackContext callback = new CallbackContext("OCRPlugin1", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				sent[0] = result;
			}
		};

		ShadowActivity.IntentForResult opened = null;
		for (String action : new String[] {"shootIdCard", "shootHandCard", "shootBankCard"}) {
			plugin.execute(action, new CordovaArgs(new JSONArray()), callback);
			ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
			System.out.println(action + " 请求权限: " + Arrays.toString(request.requestedPermissions));
			cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, GRANTED);
			opened = opened(host);
			System.out.println(action + " 打开: " + opened.intent.getComponent().getClassName()
					+ " tag=" + opened.intent.getIntExtra("tag", -1) + " requestCode=" + opened.requestCode);
		}

		// The bank card screen, shown a card and confirmed; its result goes back through Cordova.
		Activity screen = Robolectric.buildActivity(CameraActivity.class, opened.intent).setup().get();
		PhotoCamera.photo = Frames.jpeg(Frames.bankCard(49, 48, 475, 368));
		Frames.feed(Frames.surfaceCreated(screen), Frames.bankCard(49, 48, 475, 368), 1);
		Frames.idle(3000);
		Frames.press("mp_dialog_positive");
		cordova.onActivityResult(opened.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		for (int i = 0; i < 500 && sent[0] == null; i++) {
			Thread.sleep(10);
			Frames.idle(0);
		}
		String json = sent[0].getMessage();
		System.out.println("shootBankCard 返回: " + json.substring(0, Math.min(json.length(), 120)) + "... ("
				+ json.length() + " 字符)");
	}

	private static ShadowActivity.IntentForResult opened(Activity host) throws InterruptedException {
		while (true) {
			ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
			if (started != null && started.intent.getComponent() != null) {
				return started;
			}
			Thread.sleep(10);
		}
	}
}
