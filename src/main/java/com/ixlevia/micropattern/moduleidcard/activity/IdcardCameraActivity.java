/*
 * Captures the front and then the back of an ID card, either automatically from preview frames or
 * with the shutter button, and finishes with RESULT_OK once both sides have a saved picture. Every
 * tenth preview frame passed to onPreviewFrame goes through the native quality check inside a
 * centred crop box. The result is posted to mCameraHandler, which either shows a hint and re-arms
 * detection after 2 s or, on a pass, posts MSG_CAMERA_SCAN_OK. The shutter path writes the picture
 * to disk, checks that file and posts MSG_CAMERA_SCAN_OK directly. Both paths share the flags
 * misReadyToDetect, bPrepareTakePic and isProcessingData and the per-side markers idFrontCtrl and
 * idBackCtrl, which only the handler marks as done; onCreate runs the license check, onResume
 * resets the sides and opens the camera, and onPause releases it.
 */
package com.ixlevia.micropattern.moduleidcard.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevia.micropattern.moduleidcard.data.IdcardPreferenceUtil;
import com.ixlevia.micropattern.moduleidcard.engine.EngineIDCardQuality;
import com.ixlevia.micropattern.moduleidcard.recorder.IPreviewCamera;
import com.ixlevia.micropattern.moduleidcard.recorder.MediaCamera;
import com.ixlevia.micropattern.moduleutil.activity.BaseActivity;
import com.ixlevia.micropattern.moduleutil.util.AppHelper;
import com.ixlevia.micropattern.moduleutil.util.Constant;
import com.ixlevia.micropattern.moduleutil.util.FileUtil;
import com.ixlevia.micropattern.moduleutil.util.LogUtil;
import com.ixlevia.micropattern.moduleutil.util.MResource;
import com.ixlevia.micropattern.moduleutil.util.lc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.samples.facedetect.IDCardQuality;

public class IdcardCameraActivity extends BaseActivity implements IPreviewCamera {

    private static final String TAG = IdcardCameraActivity.class.getSimpleName();

    private Context mContext = null;

    private static final int HEIGHT_CLIP = 200;

    private SurfaceView mSurfaceView;
    private MediaCamera mCamera = null;

    private ImageView imgView_idcard = null;
    private ImageButton btnCancelBack = null;

    private ImageButton imgTakePic = null;
    private TextView toastTv = null;
    private ImageView mivScanOk;
    private RelativeLayout mrlGuide;
    private Button mbtnGoon;
    private Button mbtnBack;
    private ImageView mivTip;

    /**
     * Size of the latest preview frame, refreshed on every gated frame in onPreviewFrame and read
     * by processDetect to place the crop box.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Counts frames received while the guide flag is set; only every tenth one is a detection
     * candidate.
     */
    private int mFrameCount;

    private static final int MSG_CAMERA_IDCARD_DETECTED = 4;
    private static final int MSG_CAMERA_DETECT_DELAY = 9;
    private static final int MSG_CAMERA_SCAN_OK = 6;
    private static final int MSG_CAMERA_OPEN_ERROR = 7;
    private static final int MSG_FINISH = 10;

    /**
     * -1 means the side still has to be captured. On MSG_CAMERA_SCAN_OK for that side's path, the
     * handler sets idFrontCtrl to SUCCESS_ID_FRONT and idBackCtrl to the literal 0, and both are
     * needed before the activity finishes.
     */
    private int idFrontCtrl = -1;
    private int idBackCtrl = -1;
    /**
     * Cleared while a detection result is on screen so that no new frame is checked, and set again
     * by MSG_CAMERA_DETECT_DELAY or MSG_CAMERA_SCAN_OK.
     */
    private boolean misReadyToDetect = true;

    private static final int SUCCESS_ID_FRONT = 0;
    private static final int SUCCESS_ID_BACK = 1;

    /**
     * Set when the shutter is tapped so that preview detection stays off until the handler resets
     * it.
     */
    private boolean bPrepareTakePic = false;

    public static final String positiveIDCardFileName = "po_front.jpg";
    public static final String negativeIDCardFileName = "ne_back.jpg";
    /**
     * Default output files under Constant.MP_PATH; onCreate replaces both when the intent carries
     * a non-empty "savepath".
     */
    String positiveIDpath = Constant.MP_PATH + "/" + positiveIDCardFileName;
    String negativeIDpath = Constant.MP_PATH + "/" + negativeIDCardFileName;

    private ProgressDialog mDlgProgressUpload = null;
    /**
     * True while processDetect runs; onPreviewFrame skips frames while it is set.
     */
    private boolean isProcessingData = false;



    /**
     * Passing false also brings up the guide overlay with the back-side tip image, and holds
     * detection until its continue button is tapped.
     */
    protected void changePromptImage(boolean idcardfront) {
        if (idcardfront) {
            imgView_idcard.setImageResource(MResource.getIdByName(getApplication(), "drawable",
                    "idcard_front_backcamera"));
        } else {
            mivTip.setImageResource(MResource.getIdByName(getApplication(), "drawable",
                    "guide_idcard2"));
            mrlGuide.setVisibility(View.VISIBLE);
            IdcardPreferenceUtil.savePreviewReadyAfterGuide(this, false);
            imgView_idcard.setImageResource(MResource.getIdByName(getApplication(), "drawable",
                    "idcard_back_backcamera"));
        }
    }

    /**
     * Only logs the display density and pixel size; nothing is stored.
     */
    private void getResolution() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        float density = dm.density;
        float width = dm.widthPixels;
        float height = dm.heightPixels;
        LogUtil.i(TAG, "density = " + density + ",width = " + width + ",height = " + height);
    }

    public void setToastText(CharSequence cs) {
        toastTv.setText(cs);
    }

    /**
     * Must run after setContentView, since every view is looked up in the inflated layout by a
     * resource id resolved from its name.
     */
    public void initParamter() {
        LogUtil.w(TAG, "initParamter");
        mSurfaceView = (SurfaceView) this.findViewById(MResource.getIdByName(this.getApplication(),
                "id", "self_view"));
        // The camera gets the activity's message handler, and this activity as the receiver of
        // preview frames through onPreviewFrame.
        mCamera = new MediaCamera(mSurfaceView);

        mCamera.setMsgHandler(mCameraHandler);
        mCamera.setCallbackPreview(this);
        imgView_idcard = (ImageView) this.findViewById(MResource.getIdByName(this.getApplication(),
                "id", "img_idcard"));
        imgView_idcard.setVisibility(View.VISIBLE);

        toastTv = (TextView) this.findViewById(MResource.getIdByName(this.getApplication(), "id",
                "toast_tv"));
        mivScanOk = (ImageView) findViewById(MResource.getIdByName(getApplication(), "id",
                "iv_scan_ok"));
        mrlGuide = (RelativeLayout) findViewById(MResource.getIdByName(getApplication(), "id",
                "rl_aidc_guide"));
        mbtnGoon = (Button) findViewById(MResource.getIdByName(getApplication(), "id",
                "btn_aidc_goon"));
        mbtnGoon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mrlGuide.setVisibility(View.GONE);
                // Storing true lets onPreviewFrame pass frames on to detection again.
                IdcardPreferenceUtil.savePreviewReadyAfterGuide(IdcardCameraActivity.this, true);
            }
        });
        mivTip = (ImageView) findViewById(MResource.getIdByName(getApplication(), "id",
                "iv_aidc_tip"));
        mbtnBack = (Button) findViewById(MResource.getIdByName(getApplication(), "id",
                "btn_aidc_back"));
        mbtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goto_back();
            }
        });

        btnCancelBack = (ImageButton) this.findViewById(MResource.getIdByName(this.getApplication(),
                "id", "btn_id_back"));
        btnCancelBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goto_back();
            }
        });

        imgTakePic = (ImageButton) this.findViewById(MResource.getIdByName(this.getApplication(),
                "id", "btn_shutter"));
        imgTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within a second of the last accepted tap do nothing.
                if (isFastClick()) {
                } else {
                    // Hiding the shutter and setting bPrepareTakePic block both a second tap and
                    // frame detection until MSG_CAMERA_DETECT_DELAY or MSG_CAMERA_SCAN_OK restores
                    // them.
                    imgTakePic.setVisibility(View.INVISIBLE);
                    bPrepareTakePic = true;
                    mCamera.takePhoto(new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            if (data != null) {
                                Bitmap _src = BitmapFactory.decodeByteArray(data, 0, data.length);

                                // All 128 slots start at -1 before the native call fills them;
                                // only the first five are read here.
                                int[] resultQuality = new int[128];
                                for (int i = 0; i < 128; i++) {
                                    resultQuality[i] = -1;
                                }

                                int idFrontDetRet = 0;
                                // The front branch runs while the front side is not yet done.
                                if (!TextUtils.isEmpty(positiveIDpath)
                                        && idFrontCtrl != SUCCESS_ID_FRONT) {
                                    // The native quality call takes a file path, so the decoded
                                    // picture is written to disk first. A picture that can't be
                                    // written is not counted, and the shutter comes back.
                                    if (!saveBitmap(_src, positiveIDpath)) {
                                        saveFailed(camera);
                                        return;
                                    }

                                    // The same path is given as both input and output, with 1
                                    // selecting the front check, as in processDetect; the returned
                                    // value is only logged.
                                    idFrontDetRet = IDCardQuality.nativeIDCardQualityF(
                                            positiveIDpath,
                                            positiveIDpath,
                                            1, resultQuality);

                                    LogUtil.i(TAG, "onPreviewFrame idFrontDetRet=" + idFrontDetRet
                                            + ",resultQuality[0]=" + resultQuality[0]
                                            + ",resultQuality[1]=" + resultQuality[1]
                                            + ",resultQuality[2]=" + resultQuality[2]
                                            + ",resultQuality[3]=" + resultQuality[3]
                                            + ",resultQuality[4]=" + resultQuality[4]);
                                    // The scan-ok image stays up until the handler hides it on
                                    // MSG_CAMERA_SCAN_OK.
                                    mivScanOk.setVisibility(View.VISIBLE);
                                    Bundle bd = new Bundle();
                                    bd.putString("image_path", positiveIDpath);
                                    Message msg = new Message();
                                    msg.what = MSG_CAMERA_SCAN_OK;
                                    msg.setData(bd);
                                    mCameraHandler.sendMessage(msg);
                                }

                                int idBackDetRet = 0;
                                // idFrontCtrl changes only when the handler processes
                                // MSG_CAMERA_SCAN_OK, so one picture never feeds both branches in
                                // the same callback, and the back side needs a later shot.
                                if (idFrontCtrl == SUCCESS_ID_FRONT
                                        && !TextUtils.isEmpty(negativeIDpath)
                                        && idBackCtrl != 0) {
                                    if (!saveBitmap(_src, negativeIDpath)) {
                                        saveFailed(camera);
                                        return;
                                    }

                                    idBackDetRet = IDCardQuality.nativeIDCardQualityF(negativeIDpath,
                                            negativeIDpath,
                                            -1, resultQuality);
                                    LogUtil.i(TAG, "onPreviewFrame idFrontDetRet=" + idBackDetRet
                                            + ",resultQuality[0]=" + resultQuality[0]
                                            + ",resultQuality[1]=" + resultQuality[1]
                                            + ",resultQuality[2]=" + resultQuality[2]
                                            + ",resultQuality[3]=" + resultQuality[3]
                                            + ",resultQuality[4]=" + resultQuality[4]);
                                    mivScanOk.setVisibility(View.VISIBLE);
                                    Bundle bd = new Bundle();
                                    bd.putString("image_path", negativeIDpath);
                                    Message msg = new Message();
                                    msg.what = MSG_CAMERA_SCAN_OK;
                                    msg.setData(bd);
                                    mCameraHandler.sendMessage(msg);
                                }

                                // The Android camera stops its preview after takePicture, so the
                                // preview is restarted here for further frames.
                                if (camera != null) {
                                    camera.startPreview();
                                }
                            }
                        }
                    });
                }
            }
        });

    }

    private long lastClickTime;

    /**
     * Example: with the last accepted tap at 10,000 ms, a tap at 10,600 gives 600 and returns true
     * without updating lastClickTime, while a tap at 11,200 gives 1,200, is accepted and stored.
     * The first tap compares against 0, so it is accepted, and a difference of zero or less also
     * counts as accepted.
     */
    private boolean isFastClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mContext = this;

        final Intent intent = getIntent();
        String savepath = intent.getStringExtra("savepath");
        // Both file names move under the given folder, and the folder is created when missing so
        // that later writes can open the files.
        if (!TextUtils.isEmpty(savepath)) {
            positiveIDpath = savepath + "/" + positiveIDCardFileName;
            negativeIDpath = savepath + "/" + negativeIDCardFileName;

            File fsavepath = new File(savepath);
            if (!fsavepath.exists()) {
                fsavepath.mkdirs();
            }
        }

        // The layout has to be set before initParamter looks up its views.
        setContentView(MResource.getIdByName(this.getApplication(), "layout",
                "activity_idcard_dual_camera"));

        initParamter();

        // Detection stays off from the start until the guide's continue button stores true.
        IdcardPreferenceUtil.savePreviewReadyAfterGuide(this, false);

        // The license resources are copied twice, first by copyResToSdcard and then by
        // copyResToSdcardReally into Constant.MP_PATH; a failed copy is only logged.
        if (!FileUtil.copyResToSdcard(this, "wms_license.lic",
                MResource.getIdByName(this, "raw", "wms_license"))) {
            LogUtil.e(TAG, "j授权文件不存在");
        }
        if (!FileUtil.copyResToSdcard(this, "wms_license_so.lic",
                MResource.getIdByName(this, "raw", "wms_license_so"))) {
            LogUtil.e(TAG, "授权文件不存在");
        }

        if (!FileUtil.copyResToSdcardReally(this, MResource.getIdByName(this, "raw", "wms_license"),
                Constant.MP_PATH, "wms_license.lic")) {
            LogUtil.e(TAG, "j2授权文件不存在");
        }
        if (!FileUtil.copyResToSdcardReally(this, MResource.getIdByName(this, "raw", "wms_license_so"),
                Constant.MP_PATH, "wms_license_so.lic")) {
            LogUtil.e(TAG, "s授权文件不存在");
        }

        // A non-null result is written to a temporary file whose path goes to
        // IDCardQuality.authority. A nonzero authority result, or a null result here, shows a
        // toast and ends the process 5 s later, while zero deletes the temporary file.
        String dec = lc.decryLisence(getFilesDir() + "/wms_license_so.lic");
        if (dec != null) {
            FileUtil.writeFile(getFilesDir() + "/wms_license_so_tmp.lic", dec);
            int auth = IDCardQuality.authority(getFilesDir() + "/wms_license_so_tmp.lic",
                    IdcardCameraActivity.this);
            if (auth != 0) {
                Toast.makeText(IdcardCameraActivity.this, "非法授权，请联系示例科技解决",
                        Toast.LENGTH_LONG).show();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        System.exit(0);
                    }
                }, 5000);
            } else {
                FileUtil.deleteDirectory(getFilesDir() + "/wms_license_so_tmp.lic");
            }
        } else {
            Toast.makeText(IdcardCameraActivity.this, "非法授权，请联系示例科技解决",
                    Toast.LENGTH_LONG).show();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    System.exit(0);
                }
            }, 5000);
        }
    }

    /**
     * Plain handler on the thread that builds the activity, used only for the delayed process
     * exit.
     */
    private Handler handler = new Handler();

    /**
     * The camera is released first, and finish happens only when mCameraHandler reaches
     * MSG_FINISH.
     */
    private void goto_back() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.releaseCamera();
        }
        mCameraHandler.sendEmptyMessage(MSG_FINISH);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is consumed, so the default back handling never runs and every
        // exit goes through goto_back.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            goto_back();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        // Both sides are reset on every resume, so coming back to the activity starts again at the
        // front side.
        ResetParamter();
        // The engine is set up here and freed in onPause, so the two calls stay paired across the
        // lifecycle.
        EngineIDCardQuality.init(this);
        changePromptImage(true);
        setToastText("");
        // The camera is opened before the preview is started.
        mCamera.OpenCamera();

        mCamera.startPreview();

        super.onResume();
    }

    @Override
    protected void onPause() {
        mCamera.stopPreview();
        mCamera.releaseCamera();
        EngineIDCardQuality.free();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mDlgProgressUpload != null && mDlgProgressUpload.isShowing()) {
            mDlgProgressUpload.dismiss();
        }
        // Clears the guide flag so that the next start of this screen begins with detection off.
        IdcardPreferenceUtil.savePreviewReadyAfterGuide(this, false);
        super.onDestroy();
    }

    @Override
    public void onPreviewFrame(byte[] data, int width, int height) {
        // Frames are dropped while the guide flag is false, before they are counted.
        if (!IdcardPreferenceUtil.readPreviewReadyAfterGuide(this)) {
            return;
        }
        mWidth = width;
        mHeight = height;
        mFrameCount++;
        // Example: frames 10, 20, 30 and so on reach processDetect when misReadyToDetect is true;
        // frame 15 never does.
        if (misReadyToDetect && mFrameCount % 10 == 0) {
            LogUtil.e(TAG, "onpreviewframe");
            LogUtil.i(TAG, "processDetect(data)" + "mFrameCount " + mFrameCount
                    + ",bPrepareTakePic=" + bPrepareTakePic + ",isProcessingData="
                    + isProcessingData);
            if (bPrepareTakePic || isProcessingData) {
                return;
            }
            processDetect(data);
        }
    }

    /**
     * Gives four fifths of the shorter side, using integer division. Example: 1280 x 720 gives 720
     * * 4 / 5 = 576.
     */
    private int getImageHeight(int width, int height) {
        int imageHeight;
        if (height > width) {
            imageHeight = width * 4 / 5;
        } else {
            imageHeight = height * 4 / 5;
        }
        return imageHeight;
    }

    private void processDetect(byte[] data) {
        isProcessingData = true;
        int imageHeight = getImageHeight(mWidth, mHeight);
        // The vertical bounds come from the frame width and the horizontal bounds from the height.
        // Example: 1280 x 720 gives imageHeight 576 and 576 * 16 / 18 = 512, so top 128, bottom
        // 1152, left 72 and right 648.
        int top = mWidth / 2 - imageHeight * 16 / 18;
        int left = mHeight / 2 - imageHeight / 2;
        int bottom = mWidth / 2 + imageHeight * 16 / 18;
        int right = mHeight / 2 + imageHeight / 2;

        int[] resultQuality = new int[128];
        for (int i = 0; i < 128; i++) {
            resultQuality[i] = -1;
        }

        int idFrontDetRet = 0;
        // As with the shutter, the front branch runs until the front side is marked done, and the
        // back branch runs only after that.
        if (!TextUtils.isEmpty(positiveIDpath) && idFrontCtrl != SUCCESS_ID_FRONT) {
            idFrontDetRet = IDCardQuality.nativeIDCardQuality(positiveIDpath, data, data.length, 6,
                    1, mWidth, mHeight, left, top, right, bottom, resultQuality);

            LogUtil.i(TAG, "onPreviewFrame idFrontDetRet=" + idFrontDetRet + ",resultQuality[0]="
                    + resultQuality[0] + ",resultQuality[1]=" + resultQuality[1] + ",resultQuality[2]="
                    + resultQuality[2] + ",resultQuality[3]=" + resultQuality[3] + ",resultQuality[4]="
                    + resultQuality[4]);

            // 0 means a result to judge in the handler, -999 shows the expiry message, and any
            // other value is only logged.
            if (idFrontDetRet == 0) {

                Bundle bundle = new Bundle();
                // These keys have to match the ones read for MSG_CAMERA_IDCARD_DETECTED.
                bundle.putInt("integrity_check", resultQuality[0]);
                bundle.putInt("illumination_check", resultQuality[1]);
                bundle.putInt("distinct_check", resultQuality[2]);
                bundle.putInt("resolution_check", resultQuality[3]);
                bundle.putInt("gemetric_crrection", resultQuality[4]);
                bundle.putString("image_path", positiveIDpath);
                Message msg = new Message();
                msg.what = MSG_CAMERA_IDCARD_DETECTED;
                msg.setData(bundle);
                mCameraHandler.sendMessage(msg);
            } else if (-999 == idFrontDetRet) {
                AppHelper.ShowMsg(this, "算法已过期，请联系示例科技");
            } else {
                LogUtil.e(TAG, "onPreviewFrame no idcard positive detected");
            }
        }

        int idBackDetRet = 0;
        // The back check passes -1 where the front check passes 1, with the same crop box and
        // buffer.
        if (idFrontCtrl == SUCCESS_ID_FRONT && !TextUtils.isEmpty(negativeIDpath)
                && idBackCtrl != 0) {
            idBackDetRet = IDCardQuality.nativeIDCardQuality(negativeIDpath, data, data.length, 6,
                    -1, mWidth, mHeight, left, top, right, bottom, resultQuality);
            LogUtil.i(TAG,
                    "onPreviewFrame idFrontDetRet=" + idBackDetRet + ",resultQuality[0]="
                            + resultQuality[0] + ",resultQuality[1]=" + resultQuality[1]
                            + ",resultQuality[2]=" + resultQuality[2] + ",resultQuality[3]="
                            + resultQuality[3] + ",resultQuality[4]=" + resultQuality[4]);

            if (idBackDetRet == 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("integrity_check", resultQuality[0]);
                bundle.putInt("illumination_check", resultQuality[1]);
                bundle.putInt("distinct_check", resultQuality[2]);
                bundle.putInt("resolution_check", resultQuality[3]);
                bundle.putInt("gemetric_crrection", resultQuality[4]);
                bundle.putString("image_path", negativeIDpath);
                Message msg = new Message();
                msg.what = MSG_CAMERA_IDCARD_DETECTED;
                msg.setData(bundle);
                mCameraHandler.sendMessage(msg);
            } else if (-999 == idBackDetRet) {
                AppHelper.ShowMsg(this, "算法已过期，请联系示例科技");
            } else {
                LogUtil.e(TAG, "onPreviewFrame no idcard positive detected");
            }
        }
        // The flag is cleared on every path through the method, so frames are accepted again
        // afterwards.
        isProcessingData = false;
    }

    /**
     * Only the side markers are reset; the files already written stay on disk.
     */
    public void ResetParamter() {
        idFrontCtrl = -1;
        idBackCtrl = -1;

    }

    /**
     * 压缩身份证bitmap到指定大小
     */
    private boolean compressIdBitmap(String orig, String out, int maxLength) {
        // Example: with the limit at 102,400 bytes, the passes try quality 70, 60, 50, 40, 30 and
        // 20, stopping at the first one that fits; when quality 10 would be next, the loop breaks
        // and the quality-20 file is kept.
        File fileOrig = new File(orig);
        long lenOrig = fileOrig.length();
        long lenOut = lenOrig;
        int percent = 80;
        // Each pass starts again from orig and writes a temporary file, which then replaces out.
        String tmp = out + ".tmp";
        while (lenOut > maxLength && percent >= 20) {
            percent = percent - 10;
            if (percent < 20) {
                break;
            }
            LogUtil.d("[compress]", "percent=" + percent + ",lenOut=" + lenOut);
            compressBitmap(orig, tmp, percent);
            File fileOut = new File(tmp);
            lenOut = fileOut.length();
        }
        // If the original already fits, no pass runs, percent stays 80 and out is left untouched;
        // the method returns true in every case.
        if (percent < 80) {
            new File(tmp).renameTo(new File(out));
        }

        return true;
    }

    /**
     * Decodes orig and writes it as JPEG at the given quality. It returns false when orig is
     * missing, out can't be opened or the flush fails, and true only after a successful close.
     */
    private boolean compressBitmap(String orig, String out, int percent) {
        boolean success = false;
        File origFile = new File(orig);
        if (origFile.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(orig);
            FileOutputStream fOut;
            File f = new File(out);

            try {
                fOut = new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            bmp.compress(Bitmap.CompressFormat.JPEG, percent, fOut);
            try {
                fOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    fOut.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                return false;
            }

            try {
                fOut.close();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Writes JPEG at quality 80. Returns false when the file can't be opened; other I/O errors
     * are printed, not thrown.
     */
    private boolean saveBitmap(Bitmap mBitmap, String bitName) {
        FileOutputStream fOut = null;
        File f = new File(bitName);
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return false;
        }

        mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Shows the hint for 2 s, as after a failed check, then brings the shutter back.
     */
    private void saveFailed(Camera camera) {
        setToastText("图片保存失败");
        mCameraHandler.sendEmptyMessageDelayed(MSG_CAMERA_DETECT_DELAY, 2000);
        // The preview was stopped by takePicture and has to run again for the next attempt.
        camera.startPreview();
    }

    /**
     * Created when the activity is built on the main thread, so every message, including the ones
     * posted from camera callbacks, is handled on that thread.
     */
    public final Handler mCameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CAMERA_IDCARD_DETECTED:

                    // Detection stays off while this result is on screen, until
                    // MSG_CAMERA_DETECT_DELAY or MSG_CAMERA_SCAN_OK sets it again.
                    misReadyToDetect = false;
                    Bundle bd = msg.getData();
                    String strFileQuality = "";
                    int integrity_check = bd.getInt("integrity_check");
                    int illumination_check = bd.getInt("illumination_check");
                    int distinct_check = bd.getInt("distinct_check");
                    int resolution_check = bd.getInt("resolution_check");
                    int gemetric_crrection = bd.getInt("gemetric_crrection");
                    String image_path = bd.getString("image_path");
                    // Only the first failing check gets text, in the order blur, lighting,
                    // integrity; resolution and geometry failures add none. Example: distinct 1,
                    // illumination 1 and integrity -2 give the incomplete-photo hint.
                    if (distinct_check == -1) {
                        strFileQuality += "图像模糊";
                    } else if (illumination_check == -1) {
                        strFileQuality += "身份证照片光照反光或较暗";
                    } else if (integrity_check != 0) {
                        if (integrity_check == -1) {
                            strFileQuality += "身份证照片不完整";
                        } else if (integrity_check == -2) {
                            strFileQuality = strFileQuality + "身份证照片不完整";
                        } else if (integrity_check == -3) {
                            strFileQuality = strFileQuality + "身份证照片不完整";
                        } else {
                            strFileQuality = strFileQuality + "";
                        }
                    } else if (resolution_check == -1) {
                        strFileQuality = strFileQuality + "";
                    } else if (resolution_check == 1) {
                        strFileQuality = strFileQuality + "";
                    } else if (gemetric_crrection == -1) {
                        strFileQuality = strFileQuality + "";
                    }

                    // A pass needs integrity 0, illumination 1, distinct 1, resolution 0 and
                    // geometry 0. The scan-ok image is then shown and MSG_CAMERA_SCAN_OK arrives 1
                    // s later.
                    if (integrity_check == 0 && illumination_check == 1 && distinct_check == 1
                            && resolution_check == 0 && gemetric_crrection == 0) {
                        setToastText("");
                        mivScanOk.setVisibility(View.VISIBLE);
                        Bundle bd1 = new Bundle();
                        bd1.putString("image_path", image_path);
                        Message msg1 = new Message();
                        msg1.what = MSG_CAMERA_SCAN_OK;
                        msg1.setData(bd1);
                        mCameraHandler.sendMessageDelayed(msg1, 1000);
                    } else {
                        // When no failure text was built, for example when only resolution failed,
                        // the generic "not detected" hint is shown instead.
                        if (TextUtils.isEmpty(strFileQuality)) {
                            setToastText("检测不到身份证");
                        } else {
                            setToastText(strFileQuality);
                        }
                        // After 2 s, MSG_CAMERA_DETECT_DELAY clears the hint and re-arms detection
                        // and the shutter.
                        mCameraHandler.sendEmptyMessageDelayed(MSG_CAMERA_DETECT_DELAY, 2000);
                    }
                    break;

                case MSG_FINISH:
                    finish();
                    break;

                // The common retry point after a failed check or a failed save.
                case MSG_CAMERA_DETECT_DELAY:
                    misReadyToDetect = true;
                    bPrepareTakePic = false;
                    imgTakePic.setVisibility(View.VISIBLE);
                    setToastText("");
                    break;

                case MSG_CAMERA_OPEN_ERROR:
                    Toast.makeText(IdcardCameraActivity.this, "相机打开失败，请检查权限设置",
                            Toast.LENGTH_LONG).show();
                    break;

                case MSG_CAMERA_SCAN_OK:

                    mivScanOk.setVisibility(View.GONE);
                    misReadyToDetect = true;
                    bPrepareTakePic = false;
                    imgTakePic.setVisibility(View.VISIBLE);

                    Bundle bd2 = msg.getData();
                    String image_path1 = bd2.getString("image_path");
                    // The path decides the side, so a path that matches neither side records
                    // nothing.
                    if (image_path1.equals(positiveIDpath)) {
                        idFrontCtrl = SUCCESS_ID_FRONT;
                        // The front file is compressed in place to at most 100 * 1024 = 102,400
                        // bytes if quality 20 can reach that.
                        compressIdBitmap(positiveIDpath, positiveIDpath, 100 * 1024);
                        AppHelper.ShowMsg(mContext, "身份证人像面抓拍成功,请更换国徽面检测");
                        // Switching the prompt also shows the guide and clears the preview flag,
                        // so detection of the back waits for the continue button.
                        changePromptImage(false);
                    } else if (image_path1.equals(negativeIDpath)) {
                        idBackCtrl = 0;
                        compressIdBitmap(negativeIDpath, negativeIDpath, 100 * 1024);
                    }

                    // Once both sides are marked done, the camera is released before the result is
                    // set and the activity finishes.
                    if (idFrontCtrl == SUCCESS_ID_FRONT && idBackCtrl == 0) {

                        if (mCamera != null) {
                            mCamera.stopPreview();
                            mCamera.releaseCamera();
                        }

                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
