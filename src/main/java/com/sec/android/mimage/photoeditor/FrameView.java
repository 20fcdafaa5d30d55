/*
 * Draws the editor's frame: a nine-patch border is rendered into an offscreen bitmap the size of
 * the layout, centered around the preview, and painted in onDraw. Setters switch two overlays on
 * and off: four scale-point icons at a rectangle's corners, and crop handles drawn through the
 * frame's matrix. changeFrameSize replaces the offscreen bitmap with an empty one, so setParams
 * must follow it to recenter and draw the border again.
 */
package com.sec.android.mimage.photoeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

public class FrameView extends ImageView {
	private Bitmap mBitmap = null;
	private RectF mScaleRectTmp = null;
	NinePatchDrawable mFrame = null;
	private int mWidth;
	private int mHeight;
	private int mLeft;
	private int mTop;
	private int mFrameWidth;
	private int mFrameHeight;
	private Bitmap mBitmapScalePoint = null;
	private Bitmap mBitmapRotateHandle1 = null;
	private Bitmap mBitmapHandleVertical = null;
	private Bitmap mBitmapHandleHorizontal = null;
	private RectF mFrameRect = null;
	private Matrix mFrameMatrix;
	private boolean mScaleMode = false;
	private boolean mCropMode;

	public FrameView(
			PhotoEditorMainActivity root, 
			ImageData imagedata, ViewGroup.LayoutParams layoutParams) {
		super(root);
		mBitmapScalePoint = BitmapFactory.decodeResource(getResources(),R.drawable.photoeditor_scale_point);
		mFrame = (NinePatchDrawable) getResources().getDrawable(R.drawable.photoeditor_main_frame);
		// The border is 38 px larger than the preview and centered: a 600-wide preview in an
		// 800-wide layout gives width 638 and left (800 - 638) / 2 = 81.
		mWidth = imagedata.getOrgPreviewWidth() + 38;
		mHeight = imagedata.getOrgPreviewHeight() + 38;
		mFrameWidth = layoutParams.width;
		mFrameHeight = layoutParams.height;
		mLeft = (mFrameWidth - mWidth) / 2;
		mTop = (mFrameHeight - mHeight) / 2;
		if (mBitmap != null) {
			if (mBitmap.isRecycled() == false) {
				mBitmap.recycle();
			}
		}
		mFrame.setBounds(new Rect(mLeft, mTop, mLeft + mWidth, mTop + mHeight));
		mBitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight,Bitmap.Config.ARGB_8888);
		mBitmapHandleHorizontal = BitmapFactory.decodeResource(getResources(),R.drawable.photoeditor_handle_horizontal);
		mBitmapHandleVertical = BitmapFactory.decodeResource(getResources(),R.drawable.photoeditor_handle_vertical);
		mBitmapRotateHandle1 = BitmapFactory.decodeResource(getResources(),R.drawable.photoeditor_rotate_handle_1);
		Canvas c = new Canvas(mBitmap);
		mFrame.draw(c);
		invalidate();
	}

	/**
	 * Recycles every bitmap and drops the references; afterwards onDraw draws nothing because
	 * mBitmap is null.
	 */
	public void destroy4exit() {
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		mBitmap = null;
		mScaleRectTmp = null;
		mFrame = null;
		if (mBitmapScalePoint != null) {
			mBitmapScalePoint.recycle();
		}
		mBitmapScalePoint = null;
		if (mBitmapRotateHandle1 != null) {
			mBitmapRotateHandle1.recycle();
		}
		mBitmapRotateHandle1 = null;
		if (mBitmapHandleVertical != null) {
			mBitmapHandleVertical.recycle();
		}
		mBitmapHandleVertical = null;
		if (mBitmapHandleHorizontal != null) {
			mBitmapHandleHorizontal.recycle();
		}
		mBitmapHandleHorizontal = null;
		mFrameRect = null;
		mFrameMatrix = null;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			// The border is skipped when either side is 48 px or less, which with setParams' 18 px
			// margin means a preview side of 30 px or less.
			if (mWidth > 48 && mHeight > 48) {
				canvas.drawBitmap(mBitmap, 0, 0, null);
			}
			if (mScaleMode == true) {
				// Corner icons sit at fixed offsets from the rectangle's corners; setScaleRect
				// sets mScaleRectTmp together with the flag.
				canvas.drawBitmap(mBitmapScalePoint, mScaleRectTmp.left + 15, mScaleRectTmp.top + 10, null);
				canvas.drawBitmap(mBitmapScalePoint, mScaleRectTmp.right + 14, mScaleRectTmp.top + 10, null);
				canvas.drawBitmap(mBitmapScalePoint, mScaleRectTmp.left + 15, mScaleRectTmp.bottom + 9, null);
				canvas.drawBitmap(mBitmapScalePoint, mScaleRectTmp.right + 14, mScaleRectTmp.bottom + 9, null);
			}
			
			if (mCropMode == true) {
				// The frame's matrix is applied between save and restore, so the handles rotate
				// and scale with the frame without affecting later drawing.
				canvas.save();
				canvas.concat(mFrameMatrix);
				// Half the rotate handle's size centers every handle icon on its anchor point,
				// before the fixed 20 and 15 px offsets are added.
				int centerW = mBitmapRotateHandle1.getWidth()/2;
				int centerH = mBitmapRotateHandle1.getHeight()/2;
				canvas.drawBitmap(mBitmapRotateHandle1, mFrameRect.right - centerW + 20, mFrameRect.top - centerH + 15, null);
				canvas.drawBitmap(mBitmapHandleVertical, mFrameRect.centerX() - centerW + 20, mFrameRect.top - centerH + 15, null);
				canvas.drawBitmap(mBitmapHandleVertical, mFrameRect.centerX() - centerW + 20, mFrameRect.bottom - centerH + 15, null);
				canvas.drawBitmap(mBitmapHandleHorizontal, mFrameRect.left - centerW + 20, mFrameRect.centerY() - centerH + 15, null);
				canvas.drawBitmap(mBitmapHandleHorizontal, mFrameRect.right - centerW + 20, mFrameRect.centerY() - centerH + 15, null);
				canvas.restore();
			}
		}
	}

	/**
	 * The new bitmap stays empty until setParams draws the border into it.
	 */
	public void changeFrameSize(int width, int height) {
		mFrameWidth = width;
		mFrameHeight = height;
		if (mBitmap != null) {
			if (mBitmap.isRecycled() == false) {
				mBitmap.recycle();
				mBitmap = null;
				System.gc();
			}
		}
		mBitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight,Bitmap.Config.ARGB_8888);
	}
	
	public void setParams(int width, int height) {
		// Uses an 18 px margin, unlike the constructor's 38, and recenters against the current
		// layout size.
		mWidth = width + 18;
		mHeight = height + 18;
		mLeft = (mFrameWidth - mWidth) / 2;
		mTop = (mFrameHeight - mHeight) / 2;
		mFrame.setBounds(new Rect(mLeft, mTop, mLeft + mWidth, mTop + mHeight));
		// Clears to transparent so the previous border does not remain.
		mBitmap.eraseColor(0);
		Canvas c = new Canvas(mBitmap);
		mFrame.draw(c);
	}
	
	public void setScaleRect(RectF scaleRectTmp) {
		mScaleRectTmp = scaleRectTmp;
		mScaleMode = true;
	}

	public void setCloseScale() {
		mScaleMode = false;
	}

	public void setRectIconBitmap(RectF frameRect, Matrix frameMatrix) {
		mFrameRect = frameRect;
		mFrameMatrix = frameMatrix;
		mCropMode = true;
	}
	
	public void setCloseCrop() {
		mCropMode = false;
	}
	
	/**
	 * Both size getters report the vertical handle icon's dimensions.
	 */
	public int getRotateIconWidth() {
		return mBitmapHandleVertical.getWidth();
	}
	
	public int getRotateIconHeight() {
		return mBitmapHandleVertical.getHeight();
	}

}
