/*
 * Shows one number in large white text at the view's centre and redraws whenever drawLine sets a
 * new value.
 */
package com.example.mpidfacerecog_gz.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 抓拍倒计时数字
 */
public class DrawView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int number = 0;

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(160);
	}

	/**
	 * 显示倒计时数字
	 */
	public void drawLine(int number) {
		this.number = number;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Before any drawLine call this shows 0. The y value is the text baseline, so the digits
		// sit above the exact centre.
		canvas.drawText(String.valueOf(number), getWidth() / 2, getHeight() / 2, paint);
	}
}
