/*
 * Robolectric tests that start CameraActivity in modes 0, 1 and 2 through the "tag" extra. They
 * open the preview by running the surface callbacks by hand, feed synthetic frames from Frames and
 * advance the main looper clock to let countdowns run. They then check the confirm dialog, the
 * toast, the result code, the returned "img_path" and the saved JPEG. PhotoCamera.photo holds the
 * JPEG the next capture hands over.
 */
package com.example.mpidfacerecog_gz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

import com.example.mpidfacerecog_gz.util.ControlUtil;
import com.example.mpidfacerecog_gz.util.MResource;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PhotoCamera and JpegYuvImage shadows apply to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhotoCamera.class, JpegYuvImage.class})
public class CameraActivityTest {
	// The file each mode saves to. Each test deletes them first, so any file found was written
	// during that test.
	private static final String FACE = "/sdcard/mp/idface-gz.jpg";
	private static final String ID_FRONT = "/sdcard/mp/idfront-gz.jpg";
	private static final String BANK = "/sdcard/mp/bankcard-gz.jpg";

	@Before
	public void clear() {
		// lastClickTime is static and outlives a single test, so it is zeroed to keep an earlier
		// test's click from making this test's first tap look fast.
		Frames.resetFastClick(ControlUtil.class);
		for (String path : new String[] {FACE, ID_FRONT, BANK}) {
			new File(path).delete();
		}
	}

	private static CameraActivity start(int tag) {
		// setup runs create, start and resume, so the layout exists before any surface or click.
		return Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("tag", tag)).setup().get();
	}

	/** "确定" returns the path with RESULT_OK, and a JPEG is there. */
	static void assertConfirmReturns(Activity screen, String path) {
		// Presses "确定". The screen must be finishing with RESULT_OK, return the expected path and
		// leave a decodable image at that path.
		Frames.press("mp_dialog_positive");
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(path, shadowOf(screen).getResultIntent().getStringExtra("img_path"));
		assertNotNull(BitmapFactory.decodeFile(path));
	}

	@Test
	public void faceWithIdCardCountsDownAfterMoreThanThreeDetectionsAndReturnsTheBestFrame() {
		CameraActivity screen = start(0);
		Camera camera = Frames.surfaceCreated(screen);
		byte[] frame = Frames.idCard(true, true);
		// Frames fed while the guide is showing are ignored, so no face file is written.
		Frames.feed(camera, frame, 5);
		assertFalse("the guide is up: nothing is detected", new File(FACE).exists());

		Frames.click(screen, "btn_abcc_goon");
		// Three detections followed by 3 seconds bring up no dialog. A fourth detection plus 3
		// seconds of countdown brings up the confirm dialog.
		Frames.feed(camera, frame, 3);
		Frames.idle(3000);
		assertNull(ShadowDialog.getLatestDialog());
		Frames.feed(camera, frame, 1);
		Frames.idle(3000);
		assertConfirmReturns(screen, FACE);
	}

	@Test
	public void idCardFrontIsRetakenWhenThePhotoFailsTheQualityCheck() {
		CameraActivity screen = start(1);
		Camera camera = Frames.surfaceCreated(screen);
		// The next photo is the back side, so the capture triggered by a front-side frame should
		// fail the quality check.
		PhotoCamera.photo = Frames.jpeg(Frames.idCard(false, true));
		// A back-side frame does not count as a front detection, so no capture or dialog follows.
		Frames.feed(camera, Frames.idCard(false, true), 1);
		Frames.idle(3000);
		assertNull("the back side is not the front", ShadowDialog.getLatestDialog());

		// The front frame triggers a capture of the back-side photo: a toast appears and the
		// dialog does not.
		Frames.feed(camera, Frames.idCard(true, true), 1);
		Frames.idle(3000);
		assertEquals("质量评判不通过，请重新检测抓拍", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// With a matching photo the same frame now reaches the dialog and returns the front path.
		PhotoCamera.photo = Frames.jpeg(Frames.idCard(true, true));
		Frames.feed(camera, Frames.idCard(true, true), 1);
		Frames.idle(3000);
		assertConfirmReturns(screen, ID_FRONT);
	}

	@Test
	public void bankCardEdgesAreDrawnAndAllFourTakeThePhoto() {
		CameraActivity screen = start(2);
		Camera camera = Frames.surfaceCreated(screen);
		PhotoCamera.photo = Frames.jpeg(Frames.bankCard(49, 48, 475, 368));
		// The card runs past the bottom of the box (49,48)-(475,368): no bottom edge.
		Frames.feed(camera, Frames.bankCard(49, 48, 475, 480), 1);
		// The overlay is drawn onto a small canvas. The canvas size does not matter, because
		// ShadowCanvas records each drawLine call.
		View edges = screen.findViewById(MResource.getIdByName(screen, "id", "drawrect_view"));
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		edges.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		// Four edges are drawn in the order top, bottom, left, right; only the bottom edge is red,
		// since the card overruns the bottom of the box.
		assertEquals(4, drawn.getLinePaintHistoryCount());
		int[] colours = {Color.GREEN, Color.RED, Color.GREEN, Color.GREEN};	// top, bottom, left, right
		for (int i = 0; i < 4; i++) {
			assertEquals(colours[i], drawn.getDrawnLine(i).paint.getColor());
		}
		// Past the right of the box: the right edge is no longer held as found.
		Frames.feed(camera, Frames.bankCard(49, 48, 640, 368), 1);
		// Once the card passes the right side, the right edge held as found is cleared.
		assertFalse(ControlUtil.DetectBankCard_rl);
		Frames.idle(3000);
		// With one edge missing, no capture starts.
		assertNull(ShadowDialog.getLatestDialog());

		// A card exactly inside the box shows all four edges, so the countdown ends in the confirm
		// dialog.
		Frames.feed(camera, Frames.bankCard(49, 48, 475, 368), 1);
		Frames.idle(3000);
		assertConfirmReturns(screen, BANK);
	}

	@Test
	public void shutterTakesTheBankCardPhotoAndRetakeRestartsDetection() throws InterruptedException {
		CameraActivity screen = start(2);
		Camera camera = Frames.surfaceCreated(screen);
		PhotoCamera.photo = Frames.jpeg(Frames.bankCard(49, 48, 475, 368));
		// The shutter takes a photo without any detection. Pressing the negative button closes the
		// dialog, shows the shutter again and keeps the screen open.
		Frames.click(screen, "btn_shutter");
		Frames.press("mp_dialog_negative");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, screen.findViewById(MResource.getIdByName(screen, "id", "btn_shutter")).getVisibility());
		assertFalse(screen.isFinishing());

		// Removes the retaken file so the later check proves a new capture was saved.
		new File(BANK).delete();
		Frames.feed(camera, Frames.bankCard(49, 48, 475, 368), 1);
		Frames.idle(3000);
		// Keeps the confirm press more than 1000 ms after the accepted shutter click, outside the
		// fast-click window.
		Thread.sleep(1000);	// isFastClick reads the real clock
		assertConfirmReturns(screen, BANK);
	}

	@Test
	public void backAndCancelLeaveWithNoResult() {
		CameraActivity screen = start(1);
		// Back finishes the screen with RESULT_CANCELED and no result intent.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertNull(shadowOf(screen).getResultIntent());

		screen = start(1);
		Camera camera = Frames.surfaceCreated(screen);
		// The cancel button needs a looper pass before the screen finishes, and by then the opened
		// camera has been released.
		Frames.click(screen, "btn_cancel_back");
		Frames.idle(0);
		assertTrue(screen.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertNull(shadowOf(screen).getResultIntent());
	}
}
