/*
 * Overlay that draws a white box set by drawLine and any number of edge lines set by drawL. An
 * edge with state 1 is green and any other state is red. Each setter stores its shape and calls
 * invalidate, so onDraw paints the latest state.
 */
package com.example.mpidfacerecog_gz.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 银行卡检测框及四条边：检测到的边为绿色，未检测到为红色
 */
public class DrawRectView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect box = null;
	/**
	 * Rect only carries the two end points. Its equals compares coordinates, so calling drawL with
	 * the same points replaces that edge's state. LinkedHashMap paints edges in the order they
	 * were first inserted.
	 */
	private final Map<Rect, Integer> edges = new LinkedHashMap<Rect, Integer>();	// 边的两端点 -> 状态

	public DrawRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
	}

	/**
	 * 画检测框
	 */
	public void drawLine(int left, int top, int right, int bottom) {
		box = new Rect(left, top, right, bottom);
		invalidate();
	}

	/**
	 * 画一条边
	 * @param state 1 检测到，0 未检测到
	 */
	public void drawL(int x1, int y1, int x2, int y2, int state) {
		edges.put(new Rect(x1, y1, x2, y2), state);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The box is skipped until drawLine has been called.
		if (box != null) {
			paint.setColor(Color.WHITE);
			canvas.drawRect(box, paint);
		}
		for (Map.Entry<Rect, Integer> edge : edges.entrySet()) {
			Rect line = edge.getKey();
			paint.setColor(edge.getValue() == 1 ? Color.GREEN : Color.RED);
			canvas.drawLine(line.left, line.top, line.right, line.bottom, paint);
		}
	}
}
