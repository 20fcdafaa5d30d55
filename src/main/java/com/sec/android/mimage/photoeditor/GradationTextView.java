/*
 * Draws its text with a horizontal gradient running from translucent grey on the left to opaque
 * dark grey on the right, once the view is at least 60 pixels wide.
 */
package com.sec.android.mimage.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

public class GradationTextView extends TextView {
	private String mText = null;
	private Paint mPaint = new Paint();

	public GradationTextView(Context context) {
		super(context);
		init();
	}

	public GradationTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GradationTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The gradient is rebuilt on every draw so it follows width changes. It spans x from 0 to
		// width-2, and CLAMP repeats the end colour beyond that. Below 60 pixels the paint keeps
		// whatever shader it already had.
		if (getWidth() >= 60) {
			getPaint().setShader(
					new LinearGradient(0, 0, getWidth() - 2, 0, 0x99999999, 0xff262626, Shader.TileMode.CLAMP));
		}

		super.onDraw(canvas);
	}
}
