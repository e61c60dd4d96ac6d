/*
 * Runs a full-screen camera screen whose mode comes from the integer "tag" extra (0 face, 1 ID
 * card front, 2 bank card, per the Chinese comments), showing a matching guide image and wiring
 * callbacks into the camera view's preview callback. A successful detection starts a countdown
 * that the draw view shows once per second. When it ends, the activity either takes a picture
 * through the preview callback or, in mode 0, goes straight to the confirmation dialog. Confirming
 * returns the image path to the caller and closes the camera; retaking clears the shared flags
 * held in ControlUtil. The native engine handle also lives in ControlUtil; it is created in
 * onCreate and released in onDestroy.
 */
package com.example.mpidfacerecog_gz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mpidfacerecog_gz.callback.DetectBankCardEdgeCallback;
import com.example.mpidfacerecog_gz.callback.DetectIdCardCallback;
import com.example.mpidfacerecog_gz.callback.DetectSuccessCallback;
import com.example.mpidfacerecog_gz.callback.MPPreviewCallback;
import com.example.mpidfacerecog_gz.callback.TakePicProblemCallback;
import com.example.mpidfacerecog_gz.callback.TakePicSuccessCallback;
import com.example.mpidfacerecog_gz.dialog.CustomDialog2;
import com.example.mpidfacerecog_gz.util.ControlUtil;
import com.example.mpidfacerecog_gz.util.LogUtil;
import com.example.mpidfacerecog_gz.util.MResource;
import com.example.mpidfacerecog_gz.view.CameraView;
import com.example.mpidfacerecog_gz.view.DrawRectView;
import com.example.mpidfacerecog_gz.view.DrawView;

import java.io.IOException;
import java.io.InputStream;

import org.mp.mpvideo.recorder.FaceIDDetector;

public class CameraActivity extends Activity{
 	protected static final String TAG = "CameraActivity";
 	private ImageView img = null;
 	private CameraView cameraView = null;
    private DrawView drawView = null; 
    private TextView mTvTipUser = null; 
    private DrawRectView drawRectView = null;
    private ImageButton imgTakePic = null;
    private ImageButton btnCancelBack = null;
    private RelativeLayout layoutGuide = null;
    private Button btnReadyGo;
    private boolean timerRunning = false;
    private Handler timerUpdateHandler;
    /**
     * Countdown value, decremented before each draw. From 4 the user sees 3, 2, 1, and on the next
     * tick (value 1) the capture happens and the value is reset to 4.
     */
    private int currentTimer = 4;
   
    private int screenWidth;														//屏幕的分辨率的宽度
    private int screenHeight;														//屏幕的分辨率的高度

    private static final int FIND_IDCARD_TAG = 1;
    private static final int SAVE_PIC_TAG = 2;
    private static final int START_BANK_DETECT=3;
    /**
     * Only SAVE_PIC_TAG, START_BANK_DETECT and MSG_FINISH have cases in the handler below;
     * MSG_FINISH lets click handlers close the camera first and finish on a later main-thread
     * turn.
     */
    private static final int MSG_FINISH = 4;

    /**
     * Created during activity construction, so it is bound to the main thread's looper and its
     * cases may touch views directly.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
                case SAVE_PIC_TAG:
                	Intent intent = new Intent(CameraActivity.this, MainActivity.class);
                	intent.putExtra("img_path", "/sdcard/mp/idfront-gz.jpg");
                	setResult(RESULT_OK, intent);
                	finish();
                	break;
                case START_BANK_DETECT:
                	if(cameraView!=null){
                		Camera camera = cameraView.getCamera();
                		int widthCamera = camera.getParameters().getPreviewSize().width; 
                		int heightCamera = camera.getParameters().getPreviewSize().height;
                		drawRectView.setVisibility(View.VISIBLE);
                		// The rectangle spans four sixths of the preview size, offset by a
                		// thirteenth of the width and a tenth of the height; for a 1280x720
                		// preview it runs from (98, 72) to (951, 552).
                		drawRectView.drawLine(widthCamera/13, heightCamera/10, widthCamera/13+widthCamera*4/6, heightCamera/10+heightCamera*4/6);
                	}
                	break;
                case MSG_FINISH:
                	finish();
                	break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * 初始化参数
     */
    private void initParams(){        
    	timerUpdateHandler = new Handler();        
    	// Views are looked up by resource name through MResource rather than by generated R
    	// constants, so every name here must exist in the inflated layout or findViewById returns
    	// null.
    	imgTakePic = (ImageButton) findViewById(MResource.getIdByName(getApplication(), "id", "btn_shutter"));
    	btnCancelBack = (ImageButton) findViewById(MResource.getIdByName(getApplication(), "id", "btn_cancel_back"));
    	
    	// The shutter starts hidden and is shown only in bank-card mode, either here or again
    	// after a retake in that mode.
    	imgTakePic.setVisibility(View.GONE);
    	
    	drawRectView = (DrawRectView) findViewById(MResource.getIdByName(getApplication(), "id", "drawrect_view"));
    	drawView = (DrawView) findViewById(MResource.getIdByName(getApplication(), "id", "draw_view"));
    	mTvTipUser = (TextView) findViewById(MResource.getIdByName(getApplication(), "id", "tvTipUser"));
        
        cameraView = (CameraView) findViewById(MResource.getIdByName(getApplication(), "id", "camera_view"));
        img = (ImageView) findViewById(MResource.getIdByName(getApplication(), "id", "img_person"));

        layoutGuide = (RelativeLayout) findViewById(MResource.getIdByName(getApplication(), "id", "rl_abcc_guide"));
        layoutGuide.setVisibility(View.INVISIBLE);
        btnReadyGo = (Button) findViewById(MResource.getIdByName(getApplication(), "id", "btn_abcc_goon"));
        btnReadyGo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layoutGuide.setVisibility(View.INVISIBLE);
				// The guide overlay is made visible only in mode 0; its continue button hides it
				// and sets the shared readyFaceId flag.
				ControlUtil.readyFaceId = true;
			}
		});

        Button btnBack = (Button) findViewById(MResource.getIdByName(getApplication(), "id", "btn_abcc_back"));
        btnBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ControlUtil.readyFaceId = false;
        		onBackPressed();			
			}
		});
        
        if(ControlUtil.detectWhat==0){//人脸对比
        	showImagePersonBg("mp_face_id_frontcamera6");
			layoutGuide.setVisibility(View.VISIBLE);
			   
        }
        if(ControlUtil.detectWhat==1){//身份证的正面
        	showImagePersonBg("mp_id_front_backcamera4");
        }
        if(ControlUtil.detectWhat==2){//银行卡
        	imgTakePic.setVisibility(View.VISIBLE);
        	showImagePersonBg("mp_bankid_front_backcamera4");
        }
        imgTakePic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The shutter is hidden before the fast-click check, so even a debounced click
				// hides it.
				imgTakePic.setVisibility(View.GONE);
				if (ControlUtil.isFastClick()) {
					return;
				}
				// bPrepareTakePic true means a capture is already pending or the screen is
				// closing, so a second manual capture is refused with a toast.
				if(!ControlUtil.bPrepareTakePic){
					if(cameraView!=null){
				        if(cameraView.getCamera() != null){
				            if(cameraView.getMPPreviewCallback() != null)
				                cameraView.getMPPreviewCallback().TakePic(cameraView.getCamera());
				        }
				    }
				}else{
					Toast.makeText(CameraActivity.this, "已检测成功，等待抓拍...", Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        btnCancelBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
        		// Raises the same flag as the confirm and back paths before the camera is closed.
        		ControlUtil.bPrepareTakePic = true;
        		LogUtil.e("MX6", "click back");
				cameraView.closeCamera();
		        handler.sendEmptyMessage(MSG_FINISH);
			}
		});
        
        MPPreviewCallback mppreview = cameraView.getMPPreviewCallback();
        mppreview.setDetectSuccessCallback(new DetectSuccessCallback(){
        	@Override
        	public void onDetectSuccessCallback(int x, int y, int width, int height){
				imgTakePic.setVisibility(View.GONE);
				// Detection callbacks may arrive repeatedly; timerRunning ensures only one
				// countdown runs, since the task reschedules itself until it resets this flag.
				if (!timerRunning) {
	                timerRunning = true;//是否正在倒计时
	                handler.post(timerUpdateTask);
	            }
        	}
        });

        mppreview.setTakePicSuccessCallback(picCallback);
        mppreview.setTakePicProblemCallback(new TakePicProblemCallback(){
        	@Override
        	public void onTakePicProblemCallback(){
        		// Clearing the flag lets a later detection or shutter press capture again.
        		ControlUtil.bPrepareTakePic = false;
        		Toast.makeText(CameraActivity.this, "质量评判不通过，请重新检测抓拍", Toast.LENGTH_LONG).show();
        	}
        });

		mppreview.setDetectIdCardCallback(new DetectIdCardCallback() {

			@Override
			public void onDetectIdCardCallback(int idresult, int faceresult) {
				// A negative idresult means no card was found; faceresult is not used here.
				if (idresult < 0) {//检测不到目标
					showTip("请对齐身份证检测框", true);
					showImagePersonBg("mp_face_id_frontcamera_no");

				} else {
					showTip("", false);
					showImagePersonBg("mp_face_id_frontcamera6");
				}
			}
		});
        
        mppreview.setDetectBankEdgeCardCallback(new DetectBankCardEdgeCallback(){
        	@Override
        	public void onDetectBankEdgeCardCallback(){
        		// Uses the screen size measured in onCreate, not the preview size. On 1080x1920
        		// the top line is at y=240, the bottom at y=1680 (1920*175/200), the left at x=67
        		// and the right at x=882 (72+810). The last argument is 1 for a detected edge and
        		// 0 otherwise, and each result is copied into the matching *_l flag.
        		int width = screenWidth;
        		int height = screenHeight;
        		
        		if(ControlUtil.DetectBankCard_t){
        			drawRectView.drawL(width/16, height/8, width/15+width*3/4, height/8, 1);
        			ControlUtil.DetectBankCard_tl = true;
        			LogUtil.i(TAG, "检测到上边");
        		}else{
        			ControlUtil.DetectBankCard_tl = false;
        			drawRectView.drawL(width/16, height/8, width/15+width*3/4, height/8, 0);
        		}
        		
        		if(ControlUtil.DetectBankCard_b){
        			drawRectView.drawL(width/16, height*175/200, width/15+width*3/4, height*175/200, 1);
        			ControlUtil.DetectBankCard_bl = true;
        			LogUtil.i(TAG, "检测到下边");
        		}else{
        			ControlUtil.DetectBankCard_bl = false;
        			drawRectView.drawL(width/16, height*175/200, width/15+width*3/4, height*175/200, 0);
        		}
        		
        		if(ControlUtil.DetectBankCard_l){
        			ControlUtil.DetectBankCard_ll = true;
        			drawRectView.drawL(width/16, height/8, width/16, height*175/200, 1);
        			LogUtil.i(TAG,"检测到左边");
        		}else{
        			ControlUtil.DetectBankCard_ll = false;
        			drawRectView.drawL(width/16, height/8, width/16, height*175/200, 0);
        		}
        		
        		if(ControlUtil.DetectBankCard_r){
        			ControlUtil.DetectBankCard_rl = true;
        			drawRectView.drawL(width/15+width*3/4, height/8, width/15+width*3/4, height*175/200, 1);
        			LogUtil.i(TAG, "检测到右边");
        		}else{
        			ControlUtil.DetectBankCard_rl = false;
        			drawRectView.drawL(width/15+width*3/4, height/8, width/15+width*3/4, height*175/200, 0);
        		}
        		
        		
        	}
        });
    }
    
    /**
     * 显示目标人框的背景图
     * @param url 图片名
     */
    private void showImagePersonBg(String url){
    	int identifier = 0;
    	BitmapFactory.Options opt = new BitmapFactory.Options();  
    	// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving the memory the
    	// guide image takes.
    	opt.inPreferredConfig = Bitmap.Config.RGB_565;   
		opt.inPurgeable = true;  
		opt.inInputShareable = true;  
    	identifier = MResource.getIdByName(getApplicationContext(),"drawable", url);
    	InputStream is = getResources().openRawResource(identifier);
    	Bitmap bm = BitmapFactory.decodeStream(is, null,opt);
    	try {
    		is.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}

    	// If decoding fails, the previous background is left in place.
    	if( bm != null && !bm.isRecycled() ){ 
    	    BitmapDrawable bd= new BitmapDrawable(getResources(), bm);
    	    img.setBackgroundDrawable(bd);
    	}  
    }
    
    /**
     * Called by the preview callback after a capture and directly by the timer in mode 0; it picks
     * the image path to confirm by mode, and mode 3 only shows a toast.
     */
    TakePicSuccessCallback picCallback = new TakePicSuccessCallback(){
    	@Override
    	public void onTakePicSuccessCallback(){
    		if(ControlUtil.detectWhat==0){
    			dialog("/sdcard/mp/idface-gz.jpg");
    		}
    		if(ControlUtil.detectWhat==1){
    			dialog("/sdcard/mp/idfront-gz.jpg");
    		}
    		if(ControlUtil.detectWhat==2){
    			dialog("/sdcard/mp/bankcard-gz.jpg");
    		}
    		if(ControlUtil.detectWhat==3){
    	       Toast.makeText(CameraActivity.this, "获取成功", Toast.LENGTH_SHORT).show();
    		}
    	}
    };
    
    
    /**
     * 提示用户（当前不显示任何内容）
     * @param tip 提示内容
     */
    private void showTip(String tip,boolean isvisile){        
    }

	/**
	 * Initialises the engine once and keeps the handle in ControlUtil. A result of 0 only shows a
	 * key-expired toast and the screen stays open; -1 means the device is unsupported and closes
	 * the screen.
	 */
	private void videostart() {
		if (ControlUtil.hHandle == 0) {
			ControlUtil.hHandle = FaceIDDetector.nativeInitEngine(100, 160, 100);
			if (ControlUtil.hHandle == 0) {
				Toast.makeText(this, "算法初始化失败，密钥已过期，请联系微模式", Toast.LENGTH_LONG).show();
			} else if (ControlUtil.hHandle == -1) {
				Toast.makeText(this, "算法初始化失败，本机不支持", Toast.LENGTH_LONG).show();
				finish();
			}
		}

	}

    
	/**
	 * Zeroing the handle makes the next videostart create a new engine.
	 */
	private void videostop() {
		if (ControlUtil.hHandle != 0) {
			FaceIDDetector.nativeUnitEngine(ControlUtil.hHandle);
			ControlUtil.hHandle = 0;
		}
		

	}
    
	/**
	 * The first run is posted on handler and later runs on timerUpdateHandler; both are on the
	 * main thread, so the timer state needs no locking.
	 */
	private Runnable timerUpdateTask = new Runnable() {
		@Override
		public void run() {
			if (currentTimer > 1) {
				
				currentTimer--;
				if (timerUpdateHandler != null) {
					timerUpdateHandler.postDelayed(timerUpdateTask, 1000);
				}
				if(drawView!=null){
					drawView.setVisibility(View.VISIBLE);
					drawView.drawLine(currentTimer);
				}
				
			} else {
				if (cameraView != null && cameraView.getCamera() != null  && cameraView.getMPPreviewCallback() != null){
					if(ControlUtil.detectWhat==0){
						// Mode 0 skips TakePic and marks the face result as 0 before opening the
						// confirmation dialog.
						ControlUtil.idfaceRet = 0;
						picCallback.onTakePicSuccessCallback();
					}else{
						cameraView.getMPPreviewCallback().TakePic(cameraView.getCamera());
					}
				}
				timerRunning = false; 	// 倒计时结束
				currentTimer = 4;		// 重置计时器
				if(drawView!=null){
					drawView.setVisibility(View.GONE);
				}
				
			}
		}
	};

    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);			//设置去掉标题栏
        setContentView(MResource.getIdByName(getApplication(), "layout", "mpjar_activity_camera"));		//设置显示界面的布局
        // 全屏 
        getWindow().setFlags(WindowManager.LayoutParams. FLAG_FULLSCREEN, 
                WindowManager.LayoutParams. FLAG_FULLSCREEN); 
        // 不休眠 
        getWindow().setFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON, 
                WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);  
        
		// **********获取屏幕的分辨率**********
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
        // Must be set before initParams, which chooses the guide image, the overlay and the
        // shutter visibility from this mode.
        ControlUtil.detectWhat = getIntent().getIntExtra("tag", 0);
        ControlUtil.resetParamter();

        // A directory failure only shows an alert; the screen still opens.
        if(!ControlUtil.isSuccessMakeAppPath()){
            Alert("创建目录失败，请检查sdcard是否可用");
        }
        initParams();
        /*
         * 开启算法
         */
        videostart();
    }
    
	protected void onPause() {
	       // Shared detection state is reset on pause and again on restart, so a returning user
	       // starts from a clean state.
	       ControlUtil.resetParamter();
	       super.onPause();
    }  
    
    /**
     * Builds a confirmation dialog showing the image at path. Confirm returns that path as the
     * result, closes the camera and finishes through MSG_FINISH. Retake resets the preview
     * callback's count, re-enables capture, shows the shutter again in bank-card mode and sets all
     * three result codes to -1.
     */
    private void dialog(final String path) {
		CustomDialog2.Builder builder = new CustomDialog2.Builder(this, path);
		builder.setTitle("图片确认");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Debounces confirm so a double tap cannot close the camera twice.
				if (ControlUtil.isFastClick()) {
					return;
				}
				dialog.dismiss();
				Intent intent = new Intent(CameraActivity.this, MainActivity.class);
				intent.putExtra("img_path",path);
				setResult(RESULT_OK, intent);
				ControlUtil.bPrepareTakePic = true;
				cameraView.closeCamera();
				handler.sendEmptyMessage(MSG_FINISH);
			}
		});
		builder.setNegativeButton("重拍", new DialogInterface.OnClickListener() {					
			public void onClick(DialogInterface dialog, int which) {
				cameraView.getMPPreviewCallback().resetIdCount();
				ControlUtil.bPrepareTakePic = false;
				if(ControlUtil.detectWhat==2){//银行卡
					imgTakePic.setVisibility(View.VISIBLE);
				}
				dialog.dismiss();
				ControlUtil.idfaceRet = -1;
		    	ControlUtil.IDFrontRet = -1;
		    	ControlUtil.BankcardRet = -1;
			}
		});	
		if(builder!=null && builder.create()!=null)
			builder.create().show();
    }
    
	/**
	 * Shows an error message whose OK button only dismisses the dialog.
	 */
	private void Alert(String msg) {
		 new AlertDialog.Builder(CameraActivity.this)
         .setTitle("错误报告") //设置对话框标题	
         .setMessage(msg)
         .setPositiveButton("确定", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
             }
         })
         .show();	
	}
    
    @Override
    protected void onRestart(){
    	ControlUtil.resetParamter();
    	super.onRestart();
    }
    
    @Override
    protected void onDestroy() {
    	  // Releases the native engine before the activity is torn down.
    	  videostop();
    	  super.onDestroy();
    }
    @Override
    public void onBackPressed(){
    	super.onBackPressed();
		// Raises the shared capture flag on back navigation, as the other exit paths do.
		ControlUtil.bPrepareTakePic = true;
		finish();
    }
}
