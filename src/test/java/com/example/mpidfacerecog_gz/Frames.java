package com.example.mpidfacerecog_gz;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.example.mpidfacerecog_gz.dialog.CustomDialog2;
import com.example.mpidfacerecog_gz.util.MResource;
import com.example.mpidfacerecog_gz.view.CameraView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 640x480 NV21 preview frames (Robolectric's preview size) drawn for the recogniser stand-ins'
 * rules, their grey JPEGs as camera photos, and helpers that drive the screens.
 */
public final class Frames {
	public static final int W = 640, H = 480;

	/** An ID card: striped (sharp) or flat (blurred) bright card, portrait side with a dark photo block from x = 240. */
	public static byte[] idCard(boolean portrait, boolean sharp) {
		byte[] f = blank();
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				f[y * W + x] = (byte) (portrait && x >= 240 ? 20 : !sharp ? 200 : x % 2 == 0 ? 160 : 240);
		return f;
	}

	/** A bright bank card on a dark table, covering the given rectangle. */
	public static byte[] bankCard(int l, int t, int r, int b) {
		byte[] f = blank();
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				f[y * W + x] = (byte) (x >= l && x < r && y >= t && y < b ? 200 : 40);
		return f;
	}

	private static byte[] blank() {
		byte[] f = new byte[W * H * 3 / 2];
		java.util.Arrays.fill(f, W * H, f.length, (byte) 128);
		return f;
	}

	/** The frame's luma as a JPEG, what the camera hands over for a photo. */
	public static byte[] jpeg(byte[] nv21, int width, int height, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		grey(nv21, width, height).compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	public static byte[] jpeg(byte[] nv21) {
		return jpeg(nv21, W, H, 95);
	}

	static Bitmap grey(byte[] nv21, int width, int height) {
		int[] px = new int[width * height];
		for (int i = 0; i < px.length; i++) {
			int v = nv21[i] & 0xff;
			px[i] = 0xff000000 | v << 16 | v << 8 | v;
		}
		return Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888);
	}

	/** Creates CameraActivity's preview surface, as the window does on a device, and returns the opened camera. */
	public static Camera surfaceCreated(Activity activity) {
		CameraView view = (CameraView) activity.findViewById(MResource.getIdByName(activity, "id", "camera_view"));
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
		return view.getCamera();
	}

	public static void feed(Camera camera, byte[] frame, int times) {
		for (int i = 0; i < times; i++) {
			shadowOf(camera).invokePreviewCallback(frame);
		}
	}

	/** Robolectric's clock starts anew in every test, the last accepted click of a screen's isFastClick does not. */
	public static void resetFastClick(Class<?> owner) {
		try {
			java.lang.reflect.Field last = owner.getDeclaredField("lastClickTime");
			last.setAccessible(true);
			last.setLong(null, 0);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs what is due now, then lets the main looper's clock run on. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Past each side's guide, ten frames of the portrait side, then ten of the back, with the second that each capture shows its tick. */
	public static void captureBothIdCardSides(Activity screen, Camera camera) {
		click(screen, "btn_aidc_goon");
		feed(camera, idCard(true, true), 10);
		idle(1000);
		click(screen, "btn_aidc_goon");
		feed(camera, idCard(false, true), 10);
		idle(1000);
	}

	/** The confirm dialog is up: presses one of its buttons. */
	public static void press(String button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomDialog2 && dialog.isShowing());
		dialog.findViewById(MResource.getIdByName(dialog.getContext(), "id", button)).performClick();
		idle(0);
	}

	public static void click(Activity activity, String id) {
		activity.findViewById(MResource.getIdByName(activity, "id", id)).performClick();
	}
}
