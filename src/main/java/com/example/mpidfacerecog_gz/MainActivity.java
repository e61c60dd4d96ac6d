/*
 * Launcher screen with three buttons, each starting CameraActivity for a result. Each button
 * passes its mode in the "tag" extra and uses the same number as the request code: 1 ID card
 * front, 0 face with ID card, 2 bank card. Only the bank-card button checks camera permission
 * first. onActivityResult logs and toasts the returned "img_path" according to the request code.
 */
package com.example.mpidfacerecog_gz;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.example.mpidfacerecog_gz.util.LogUtil;
import com.example.mpidfacerecog_gz.util.MResource;

public class MainActivity extends Activity {
    private Button startCamera;
    private Button startCamera0;
    private Button startCamera1;
    /**
     * Must match the key CameraActivity reads with getIntExtra, where a missing value falls back
     * to mode 0.
     */
    public static final String EXTRA_TAG_NAME = "tag";

    private static final String LOG_TAG = MainActivity.class
            .getSimpleName();

    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);			//设置去掉标题栏
        setContentView(MResource.getIdByName(getApplication(), "layout", "mpjar_activity_main"));		//设置显示界面的布局
        initParams();
    }
    
    protected void onActivityResult(int requestCode, int res, Intent data){
    	super.onActivityResult(requestCode, res, data);
    	// When the camera screen finishes without setting a result intent, as its back and cancel
    	// paths do, data is null and nothing is shown; the result code is not checked.
    	if(data!=null){
	    	String imgPath = data.getStringExtra("img_path");
	    	if(requestCode==0){
	    		LogUtil.i(LOG_TAG, "人脸与身份证检测识别返回图片路径：" + imgPath);
	    		Toast.makeText(MainActivity.this, imgPath, Toast.LENGTH_LONG).show();
	    	}
	    	if(requestCode==1){
	    		LogUtil.i(LOG_TAG, "身份证检测识别返回图片路径：" + imgPath);
	    		Toast.makeText(MainActivity.this, imgPath, Toast.LENGTH_LONG).show();
	    	}
	    	if(requestCode==2){
	    		// getStringExtra returns null when this extra is absent, and the null is then
	    		// printed as text.
	    		String imgDigitPath = data.getStringExtra("img_digit_path");
	        	LogUtil.i(LOG_TAG, "银行卡检测识别返回图片路径：" + imgPath+",切片路径:"+imgDigitPath);
	        	Toast.makeText(MainActivity.this, imgPath+",切片路径： "+imgDigitPath, Toast.LENGTH_LONG).show();
	    	}
    	}
    }
    
    // 初始化界面控件及参数
  	public void initParams() {
  		// ***** 获取界面上控件并添加监听事件 *****
  		startCamera1 = (Button) findViewById(MResource.getIdByName(getApplication(), "id", "btn_start_camera1"));
  		startCamera1.setOnClickListener(new View.OnClickListener() {
  					
  			@Override
  			public void onClick(View v) {
  				boolean has_permission;
  				// Asks for the package this screen runs in, which a host app may name otherwise.
  				if (getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName()) == PackageManager.PERMISSION_GRANTED)
  				     has_permission = true;
  				else
  				 	has_permission = false;
  				// Without camera permission only a toast is shown and nothing is launched.
  				if(has_permission)
  				{
  			        Intent intent1 = new Intent();
  			        intent1.putExtra(EXTRA_TAG_NAME, 2);
  			        intent1.setClass(MainActivity.this, CameraActivity.class);
  			        LogUtil.i(LOG_TAG, "跳转到银行卡检测识别界面...");
  					startActivityForResult(intent1, 2);
  				}else {
  					Toast.makeText(MainActivity.this, "没有摄像头权限", Toast.LENGTH_LONG).show();
		        }
  			}
	  	});
  		
  		startCamera0 = (Button) findViewById(MResource.getIdByName(getApplication(), "id", "btn_start_camera0"));
  		startCamera0.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View arg0) {
  				Intent intent0 = new Intent();
  		        intent0.putExtra(EXTRA_TAG_NAME, 0);
  		        intent0.setClass(MainActivity.this, CameraActivity.class);
  		        LogUtil.i(LOG_TAG, "跳转到人脸与身份证检测识别界面...");
  				startActivityForResult(intent0, 0);
            }
        });

  		startCamera = (Button) findViewById(MResource.getIdByName(getApplication(), "id", "btn_start_camera"));
  		startCamera.setOnClickListener(new View.OnClickListener() {

  			@Override
 	        public void onClick(View v) {
  		        Intent intent = new Intent();
  		        intent.putExtra(EXTRA_TAG_NAME, 1);
  		        intent.setClass(MainActivity.this, CameraActivity.class);
  		        LogUtil.i(LOG_TAG, "跳转到身份证检测识别界面...");
  			    startActivityForResult(intent, 1);
  	         }
  	    });		
  	}
}
