/*
 * Builds a dialog that cannot be cancelled and shows a title, an image decoded from a file path
 * and two buttons. Builder collects the texts and listeners. create then inflates the layout named
 * mpjar_dialog_image and wires each button to its listener, passing BUTTON_POSITIVE or
 * BUTTON_NEGATIVE as the which argument.
 */
package com.example.mpidfacerecog_gz.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mpidfacerecog_gz.util.MResource;

/**
 * 图片确认对话框：标题、抓拍的图片和两个按钮
 */
public class CustomDialog2 extends Dialog {

	public CustomDialog2(Context context) {
		super(context);
	}

	/**
	 * Setters may be called in any order before create. A text or listener that is never set stays
	 * null.
	 */
	public static class Builder {
		private final Context context;
		private final String imagePath;
		private String title;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		/**
		 * @param imagePath 要确认的图片路径
		 */
		public Builder(Context context, String imagePath) {
			this.context = context;
			this.imagePath = imagePath;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog2 create() {
			CustomDialog2 dialog = new CustomDialog2(context);
			// This must run before setContentView, because a window feature cannot be requested
			// after the content is set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// 只能通过按钮关闭，抓拍状态由按钮处理
			dialog.setCancelable(false);
			// Layout and view ids are looked up by name at run time, so each named resource must
			// exist in the app package.
			View layout = LayoutInflater.from(context).inflate(
					MResource.getIdByName(context, "layout", "mpjar_dialog_image"), null);
			// An unreadable or non-image path decodes to null, which leaves the image view empty.
			dialog.setContentView(layout);
			((TextView) layout.findViewById(MResource.getIdByName(context, "id", "mp_dialog_title"))).setText(title);
			((ImageView) layout.findViewById(MResource.getIdByName(context, "id", "mp_dialog_image")))
					.setImageBitmap(BitmapFactory.decodeFile(imagePath));
			bindButton(dialog, layout, "mp_dialog_positive", positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, layout, "mp_dialog_negative", negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private void bindButton(final Dialog dialog, View layout, String name, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) layout.findViewById(MResource.getIdByName(context, "id", name));
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null listener makes the button do nothing. The click never dismisses the
					// dialog by itself, and back presses cannot, so the listener has to close it.
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
		}
	}
}
