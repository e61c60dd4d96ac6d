/*
 * Robolectric tests that drive IdcardCameraActivity with synthetic preview frames and shutter
 * photos from Frames and the PhotoCamera shadow. They check that the portrait side must be
 * captured before the back, that a quality hint shows and clears after two seconds, and that both
 * sides end up in the save path (or Constant.MP_PATH by default). Every test enters through start,
 * and Frames.idle advances the looper clock so that delayed work runs.
 */
package com.ixlevia.micropattern.moduleidcard.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.example.mpidfacerecog_gz.Frames;
import com.example.mpidfacerecog_gz.PhotoCamera;
import com.ixlevia.micropattern.moduleutil.util.Constant;
import com.ixlevia.micropattern.moduleutil.util.MResource;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The licence check refuses (no licence ships) and exits 5 s after onCreate: every test stays
 * below that on the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoCamera.class)
public class IdcardCameraActivityTest {

	/** The guide's continue button starts detection. */
	private static IdcardCameraActivity start(Intent intent) {
		IdcardCameraActivity screen = Robolectric.buildActivity(IdcardCameraActivity.class, intent).setup().get();
		// Setup has already run the licence check, so its refusal toast is the latest one at this
		// point.
		assertEquals("非法授权，请联系示例科技解决", ShadowToast.getTextOfLatestToast());
		// Until the guide's continue button is tapped, no detection runs.
		Frames.click(screen, "btn_aidc_goon");
		return screen;
	}

	private static void assertBothSidesSaved(Activity screen, String folder) {
		// Success means the screen finishes with RESULT_OK and both files decode as images, not
		// merely exist.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertNotNull(BitmapFactory.decodeFile(folder + "/po_front.jpg"));
		assertNotNull(BitmapFactory.decodeFile(folder + "/ne_back.jpg"));
	}

	@Test
	public void framesCaptureThePortraitSideThenTheBack() {
		IdcardCameraActivity screen = start(new Intent());	// as the plugin starts it
		// Ten back-side frames go to the camera whose preview callback was set last. They must not
		// finish the screen, because the portrait side is still missing.
		Frames.feed(PhotoCamera.last, Frames.idCard(false, true), 10);
		Frames.idle(1000);
		assertFalse("the back is not taken first", screen.isFinishing());
		// The first flag set gives portrait-side frames, which trigger the toast asking for the
		// other side.
		Frames.feed(PhotoCamera.last, Frames.idCard(true, true), 10);
		Frames.idle(1000);
		assertEquals("身份证人像面抓拍成功,请更换国徽面检测", ShadowToast.getTextOfLatestToast());
		// Tapping continue again dismisses the back-side guide and resumes detection.
		Frames.click(screen, "btn_aidc_goon");
		Frames.feed(PhotoCamera.last, Frames.idCard(false, true), 10);
		Frames.idle(1000);
		// With no savepath extra, both files land in Constant.MP_PATH.
		assertBothSidesSaved(screen, Constant.MP_PATH);
	}

	@Test
	public void aFrameFailingAQualityCheckShowsItsHintForTwoSeconds() {
		IdcardCameraActivity screen = start(new Intent());
		TextView hint = (TextView) screen.findViewById(MResource.getIdByName(screen, "id", "toast_tv"));
		// With the second flag false, the frames fail a quality check.
		Frames.feed(PhotoCamera.last, Frames.idCard(true, false), 10);
		// idle(0) runs only tasks already due, so the hint is read before its delayed clear.
		Frames.idle(0);
		assertEquals("图像模糊", hint.getText().toString());
		// After 2000 ms on the looper clock the delayed clear has run, leaving the hint empty.
		Frames.idle(2000);
		assertEquals("", hint.getText().toString());
	}

	@Test
	public void theShutterCapturesEachSideIntoTheGivenSavePath() throws InterruptedException {
		String folder = RuntimeEnvironment.getApplication().getCacheDir() + "/idcard";
		IdcardCameraActivity screen = start(new Intent().putExtra("savepath", folder));
		// PhotoCamera hands this JPEG to the picture callback when the shutter is pressed.
		PhotoCamera.photo = Frames.jpeg(Frames.idCard(true, true));
		Frames.click(screen, "btn_shutter");
		Frames.idle(0);
		assertEquals("身份证人像面抓拍成功,请更换国徽面检测", ShadowToast.getTextOfLatestToast());
		Thread.sleep(1000);	// isFastClick reads the real clock
		PhotoCamera.photo = Frames.jpeg(Frames.idCard(false, true));
		Frames.click(screen, "btn_shutter");
		Frames.idle(0);
		assertBothSidesSaved(screen, folder);
	}

	@Test
	public void aShutterPhotoThatCannotBeSavedIsNotCounted() throws Exception {
		// A plain file sits where a folder would be needed, so the save path below it cannot be
		// created and saving fails.
		File notAFolder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "file");
		notAFolder.createNewFile();
		IdcardCameraActivity screen = start(new Intent().putExtra("savepath", notAFolder + "/idcard"));
		View shutter = screen.findViewById(MResource.getIdByName(screen, "id", "btn_shutter"));
		TextView hint = (TextView) screen.findViewById(MResource.getIdByName(screen, "id", "toast_tv"));
		PhotoCamera.photo = Frames.jpeg(Frames.idCard(true, true));
		shutter.performClick();
		Frames.idle(0);
		assertEquals("图片保存失败", hint.getText().toString());
		Frames.idle(2000);
		// Once the failure hint clears, the shutter is visible again so another shot can be taken.
		assertEquals(View.VISIBLE, shutter.getVisibility());
		// The latest toast is still the refusal from setup, so no success toast was raised.
		assertEquals("非法授权，请联系示例科技解决", ShadowToast.getTextOfLatestToast());
		// The back-side guide stays hidden, so the failed photo did not advance capture to the
		// back.
		assertEquals("no back side guide", View.GONE,
				screen.findViewById(MResource.getIdByName(screen, "id", "rl_aidc_guide")).getVisibility());
	}
}
