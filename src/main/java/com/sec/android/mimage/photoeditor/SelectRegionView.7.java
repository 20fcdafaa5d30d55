package com.sec.android.mimage.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Image view behind crop, rotate, resize and the object tools (copy, copy to another, eraser). It
 * keeps the view-space matrices and rectangles that each mode draws with. Most of them are offset
 * by the preview padding.
 */
class SelectRegionView extends ImageView {

	private int ImageViewHeight;
	private int ImageViewWidth;

	private float mFrameStartAngle;
	private float mFrameEndAngle;
	private float mToolStartAngle;
	private float mToolEndAngle;
	private float curAngle;
	private float cropAngle;

	private PhotoEditorMainActivity mRoot = null;

	private Bitmap mBitmapMain = null;

	private int[] mSelect = null;

	public PathThread mPathThread = null;
	public boolean bKillThread = false;

	private DoEraserThread mDoEraserThread = null; // Thread for eraser tool
	private CheckEraserThread mCheckEraserThread = null; // Checking thread for eraser tool
	private SelectTouchThread mSelectTouchThread = null;

	private RectF mFrameRect = null;
	private ImageData mImageData = null;
	private EditorFilter mFilter = null;

	private RectF mScaleRect = null;
	private RectF mScaleRectTmp = null;

	private Matrix mScaleMatrix = new Matrix();
	private Matrix mFrameMatrix = new Matrix();
	private Matrix mCropFrameMatrix = new Matrix();
	private Matrix mCopyToFrameMatrix = new Matrix();
	private Matrix mRotMatrix = new Matrix();

	public ObjectSelFilter mObjectSelFilter = null;

	private RectF mToolImageRect = null;
	private RectF mToolFrameRect = null;

	private Matrix mToolImageMatrix = new Matrix();
	private Matrix mToolFrameMatrix = new Matrix();
	private float toolAngle = 0.0f;
	private float curToolAngle = 0.0f;

	private Matrix matrix = new Matrix();

	private FrameView mFrame = null;
	ToolFilter mToolFilter = null;

	private Bitmap objBitmap = null;

	private Toast mToast = null;
	Rect r = new Rect();

	private boolean mRunningThread = false;
	private boolean mTouch = false;
	private int mType;

	private boolean mCancelEraserFlag = false; // Flag for eraser tool.

	// Thread for eraser tool
	class DoEraserThread extends Thread {

		/**
		 * Runs on the creating thread, so both flags are set before start() is called.
		 */
		public DoEraserThread() {
			mDoneEraserFlag = true;
			mCancelEraserFlag = false;
		}

		public void run() {

			if (mToolFilter != null) {
				mDoneEraserFlag = false;
				mRoot.setDoneButton(false);
				mToolFilter.applyContextFilter(48);
				mToolFilter.applyContextFilter(43);
			}
			
			// Reached whether or not mToolFilter is null, so the done flag always ends true.
			mDoneEraserFlag = true;
		}
	}
	
	// Set mode and make preview 
	public void setMode(int mode) {

		mType = mode;

		if (mode == 5) {
			mFrameEndAngle = mFrameStartAngle;
			matrix.reset();
			matrix.setTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());
			clearSelectPreview();

			// Any path thread is flagged to stop and dropped before crop, rotate or resize sets up
			// its own state.
			bKillThread = true;
			mPathThread = null;
			mFrameMatrix.reset();
			mCropFrameMatrix.reset();
			// The crop frame starts at half the bitmap size, centred on the image. For an 800x600
			// bitmap, left is padX + 200, top is padY + 150, and the frame is 400x300.
			mFrameRect.left = mImageData.getOrgPaddingX() + ((mBitmapMain.getWidth() - mBitmapMain.getWidth() / 2) / 2);
			mFrameRect.top = mImageData.getOrgPaddingY()
					+ ((mBitmapMain.getHeight() - mBitmapMain.getHeight() / 2) / 2);
			mFrameRect.right = mFrameRect.left + mBitmapMain.getWidth() / 2;
			mFrameRect.bottom = mFrameRect.top + mBitmapMain.getHeight() / 2;
			cropAngle = 0.0f;
			curAngle = 0.0f;
			int w = mImageData.getOrgPreviewWidth();
			int h = mImageData.getOrgPreviewHeight();
			mFrame.setParams(w, h);
			mRoot.setActionBarTitle(R.string.crop);
			mRoot.invalidateOptionsMenuHandler.sendMessage(mRoot.invalidateOptionsMenuHandler.obtainMessage());
			mFrame.setRectIconBitmap(mFrameRect, mCropFrameMatrix);
			mFrame.invalidate();
		} else if (mode == 6) {
			matrix.reset();
			matrix.setTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());
			mRotMatrix.setTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());
			int w, h;
			clearSelectPreview();

			bKillThread = true;
			mPathThread = null;
			mImageData.initRotateData();

			mRoot.setActionBarTitle(R.string.rotate);
			// At 90 or 270 degrees the sides swap. A 400x300 rotate bitmap at scale 0.5 gives w
			// 150 and h 200.
			if (mImageData.getRotDegree() == 90 || mImageData.getRotDegree() == 270) {
				w = (int) (mImageData.getRotateBitmap().getHeight() * mImageData.getRotScale());
				h = (int) (mImageData.getRotateBitmap().getWidth() * mImageData.getRotScale());
			} else {
				w = (int) (mImageData.getRotateBitmap().getWidth() * mImageData.getRotScale());
				h = (int) (mImageData.getRotateBitmap().getHeight() * mImageData.getRotScale());
			}
			mFrame.setParams(w, h);
			mRoot.invalidateFrameViewHandler.sendMessage(mRoot.invalidateFrameViewHandler.obtainMessage());
		} else if (mode == 7) {
			matrix.reset();
			matrix.setTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());
			mScaleMatrix.reset();

			clearSelectPreview();

			bKillThread = true;
			mPathThread = null;

			mImageData.initScaleData();

			int w = mImageData.getOrgPreviewWidth();
			int h = mImageData.getOrgPreviewHeight();

			mScaleRect.left = mImageData.getOrgPaddingX();
			mScaleRect.top = mImageData.getOrgPaddingY();
			// Right and bottom are inclusive, so they are the last pixel. With left 20 and w 640,
			// right is 659.
			mScaleRect.right = mScaleRect.left + w - 1;
			mScaleRect.bottom = mScaleRect.top + h - 1;

			// The frame view draws from this separate copy, so mScaleRect keeps the starting
			// bounds.
			mScaleRectTmp.left = mScaleRect.left;
			mScaleRectTmp.top = mScaleRect.top;
			mScaleRectTmp.right = mScaleRect.right;
			mScaleRectTmp.bottom = mScaleRect.bottom;

			mFrame.setParams(w, h);
			mFrame.setScaleRect(mScaleRectTmp);
			mFrame.invalidate();

			mRoot.setActionBarTitle(R.string.resize);
		} else if (mode == 3) {
			matrix.reset();
			matrix.setTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());

			matrixTurning(matrix);

			mObjectSelFilter.calcPreviewRoi();
			
			mObjectSelFilter.contour(mSelect, ImageViewWidth, ImageViewHeight, Color.WHITE, Color.BLACK);

			if (mFilter.getType() == 2) { // Copy
				objBitmap = mToolFilter.getObjectBitmap();

				mToolImageMatrix.reset();
				mToolFrameMatrix.reset();
				mCopyToFrameMatrix.reset();

				// All three tool matrices start at the selection ROI's corner in view space, so
				// the object first appears where it was selected.
				mToolImageMatrix.postTranslate(mImageData.getOrgPaddingX() + mImageData.getPreviewROI().left, mImageData.getOrgPaddingY() + mImageData.getPreviewROI().top);
				mToolFrameMatrix.postTranslate(mImageData.getOrgPaddingX() + mImageData.getPreviewROI().left, mImageData.getOrgPaddingY() + mImageData.getPreviewROI().top);
				mCopyToFrameMatrix.postTranslate(mImageData.getOrgPaddingX()+ mImageData.getPreviewROI().left, mImageData.getOrgPaddingY() + mImageData.getPreviewROI().top);

				mToolImageRect.left = 0;
				mToolImageRect.top = 0;
				mToolImageRect.right = objBitmap.getWidth();
				mToolImageRect.bottom = objBitmap.getHeight();

				mToolFrameRect.left = 0;
				mToolFrameRect.top = 0;
				mToolFrameRect.right = objBitmap.getWidth();
				mToolFrameRect.bottom = objBitmap.getHeight();
				mToolStartAngle = mToolEndAngle = 0.0f;
				toolAngle = curToolAngle = 0.0f;

				clearSelectPreview();
				invalidate();
				mRoot.setActionBarTitle(R.string.copy);
			} else if (mFilter.getType() == 1) { // Copy to another
				mRoot.setActionBarTitle(R.string.copy_to_another);
				mRoot.makeAnotherImage();
			} else if (mFilter.getType() == 4) { // Eraser
				// The eraser starts only when this call returns 40960. Any other result shows the
				// toast and cancels the tool.
				if (mToolFilter.applyContextFilter(42) == 40960) { // Eraser filter

					mDoEraserThread = new DoEraserThread();
					mDoEraserThread.start();

					mCheckEraserThread = new CheckEraserThread();
					mCheckEraserThread.start();

					mRoot.setDoneButton(false);
					setEraserPreview();
					mRoot.setActionBarTitle(R.string.eraser);
				} else {
					// One Toast is reused, so a repeated alert replaces the previous one instead
					// of queueing another.
					if (mToast == null) {
						mToast = Toast.makeText(mRoot, R.string.alert_dialog_over_region_20percent, Toast.LENGTH_SHORT);
					} else {
						mToast.setText(R.string.alert_dialog_over_region_20percent);
					}
					mToast.show();
					mRoot.onOptionsItemSelected(R.id.photoeditor_menu_cancel);
				}
			}
		} else if (mode == 0) {
			mRoot.setNormalMode();
		} else if (mode == 19) {
			matrix.reset();
			matrix.setTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());

			matrixTurning(matrix);
			clearSelectPreview();
			mObjectSelFilter.calcPreviewRoi();
		}
	}

	/**
	 * Use for copy Tool when mode become Copy to another.
	 */
	public void setAnotherImageMode() {

		int start_posX, start_posY;

		mObjectSelFilter.calcRemainRoi();
		mObjectSelFilter.calcPreviewRoi();
		
		mToolFilter.makeData(mImageData.getToolsWidth(), mImageData.getToolsHeight());
	
		objBitmap = mToolFilter.getObjectBitmap();

		// Centres the object in the tool preview. With padding 20, preview width 600 and object
		// width 200, the x start is 220.
		start_posX = mImageData.getToolPaddingX() + (mImageData.getToolOrgPreviewWidth() - objBitmap.getWidth()) / 2;
		start_posY = mImageData.getToolPaddingY() + (mImageData.getToolOrgPreviewHeight() - objBitmap.getHeight()) / 2;

		matrix.reset();
		matrix.setTranslate(mImageData.getToolPaddingX(), mImageData.getToolPaddingY());

		makeAnotherPreview();
		
		mImageData.setPreviewDraw();

		mToolImageMatrix.reset();
		mToolFrameMatrix.reset();
		mCopyToFrameMatrix.reset();

		mToolImageMatrix.postTranslate(start_posX, start_posY);
		mToolFrameMatrix.postTranslate(start_posX, start_posY);
		mCopyToFrameMatrix.postTranslate(start_posX, start_posY);

		mToolImageRect.left = 0;
		mToolImageRect.top = 0;
		mToolImageRect.right = objBitmap.getWidth();
		mToolImageRect.bottom = objBitmap.getHeight();

		mToolFrameRect.left = 0;
		mToolFrameRect.top = 0;
		mToolFrameRect.right = objBitmap.getWidth();
		mToolFrameRect.bottom = objBitmap.getHeight();

		mToolStartAngle = mToolEndAngle = 0.0f;
		toolAngle = curToolAngle = 0.0f;

		clearSelectPreview();
		invalidate();
	}

	/**
	 * Use for eraser tool when mode become Eraser.
	 */
	public void setEraserPreview() {

		matrix.reset();
		matrix.setTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());

		mImageData.copyPreviewInputToOutput();
		
		mImageData.setPreviewDraw();

	}

	/**
	 * This function is used when Cancel button is pressed in Object selection.
	 * This function recycle objBitmap and stop thread of eraser.
	 */

	public void cancelToolsProcessing() {
		if (objBitmap != null) {
			objBitmap.recycle();
		}
		objBitmap = null;
		System.gc();

		// Only raises the shared cancel flag. Neither thread is joined here.
		if (mDoEraserThread != null) { // Stop eraser thread.
			mCancelEraserFlag = true;
		}
		if (mCheckEraserThread != null) { // Stop eraser check thread.
			mCancelEraserFlag = true;
		}

		if (mFilter.getType() == 1) {
			matrix.reset();
			matrix.setTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());

			if (mToolFilter != null) {
				mToolFilter.resetMaskBuff();
			}
		} else if (mFilter.getType() == 2) {
			if (mToolFilter != null) {
				mToolFilter.resetMaskBuff();
			}
		}
	}

	public void killSelectThread() {
		// The touch thread gets resumeWork before the reference is dropped.
		if (mSelectTouchThread != null) { // Kill thread of touch action.
			mSelectTouchThread.resumeWork();
			mTouch = false;
			mSelectTouchThread = null;
		}

		// Spins on the calling thread until mRunningThread is false. Returns at once if it is
		// already false.
		while (mRunningThread) {
		}
	}

	public Bitmap getScaleBitmap() {
		
		Matrix sMatrix = new Matrix();

		sMatrix.reset();

		Bitmap ret;

		// A factor of exactly 1 copies the input without a matrix pass.
		if (mImageData.getScaleScale() == 1.0f) { // if scale factor is 1 in x
													// and y, copy Input to Ret
			ret = Bitmap.createBitmap(mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight(), Bitmap.Config.ARGB_8888);
		} else {
			
			float scale = mImageData.getScaleScale();

			int width = mImageData.getWidth();
			int height = mImageData.getHeight();

			int min = (width < height) ? width : height;

			// Keeps the shorter side at least one pixel. With min 200 and scale 0.002, scale
			// becomes 0.005, giving 1 pixel.
			if (min * scale < 1.0f) {
				scale = 1.0f / min;
			}

			// Scales about the centre. The size of the returned bitmap follows the scaled bounds.
			sMatrix.postScale(scale, scale, width / 2, height / 2);

			Bitmap temp = Bitmap.createBitmap(mImageData.getInput(), width, height, Bitmap.Config.ARGB_8888);
			ret = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), sMatrix, true);
			temp.recycle();
			System.gc();
		}

		return ret;
	}

	/**
	 * @return Copied bitmap from copy tool.
	 */
	public Bitmap getToolCopyBitmap() {
		
		Bitmap ret = null;
		int dest_wdt = 0, dest_hgt = 0;

		if (mFilter.getType() == 2) {
			
			// Converts the frame size from preview to original pixels. A 100-wide frame at scale
			// 0.25 gives 400.
			dest_wdt = (int) (mToolFrameRect.width() * (1.0f / mImageData.getScaleFromOriginal()));
			dest_hgt = (int) (mToolFrameRect.height() * (1.0f / mImageData.getScaleFromOriginal()));

			Rect r = new Rect();

			float[] s = { mToolImageRect.left, mToolImageRect.top, mToolImageRect.right, mToolImageRect.top, mToolImageRect.left,
					mToolImageRect.bottom, mToolImageRect.right, mToolImageRect.bottom }; // Source
			float[] d = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f }; // Destination

			// Maps all four corners because a rotated tool matrix can move any corner to the
			// extreme.
			mToolImageMatrix.mapPoints(d, s); 

			for (int i = 0; i <= 6; i += 2) {
				// Removes the padding and undoes the preview scale. With padding 10 and scale 0.5,
				// a mapped x of 110 becomes 200.
				s[i] = (d[i] - mImageData.getOrgPaddingX())	* (1.0f / mImageData.getScaleFromOriginal());
				s[i + 1] = (d[i + 1] - mImageData.getOrgPaddingY())	* (1.0f / mImageData.getScaleFromOriginal());
			}

			float[] t = { s[0], s[1], s[0], s[1] }; // Temporary

			// t is seeded with corner 0, so the loop checks corners 1 to 3 to get the bounding
			// box.
			for (int a = 2; a <= 6; a += 2) {

				if (t[0] >= s[a]) {
					t[0] = s[a];
				}

				if (t[2] <= s[a]) {
					t[2] = s[a];
				}

				if (t[1] >= s[a + 1]) {
					t[1] = s[a + 1];
				}

				if (t[3] <= s[a + 1]) {
					t[3] = s[a + 1];
				}

			}

			// The int cast truncates, so fractional edges move toward zero.
			r.left = (int) t[0];
			r.top = (int) t[1];
			r.right = (int) t[2];
			r.bottom = (int) t[3];

			mToolFilter.applyFilterToolCopyToOriginalImage(dest_wdt, dest_hgt, (int) curToolAngle, r);

			ret = Bitmap.createBitmap(mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight(),
					Bitmap.Config.ARGB_8888);

		} else if (mFilter.getType() == 1) {

			// Copy to another uses the tool image's scale and padding instead of the original's.
			dest_wdt = (int) (mToolFrameRect.width() * (1.0f / mImageData.getToolScaleFromOriginal()));
			dest_hgt = (int) (mToolFrameRect.height() * (1.0f / mImageData.getToolScaleFromOriginal()));

			Rect r = new Rect();

			float[] s = { mToolImageRect.left, mToolImageRect.top, mToolImageRect.right, mToolImageRect.top, mToolImageRect.left,
					mToolImageRect.bottom, mToolImageRect.right, mToolImageRect.bottom }; // Source
			float[] d = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f }; // Destination

			mToolImageMatrix.mapPoints(d, s);

			for (int i = 0; i <= 6; i += 2) {
				s[i] = (d[i] - mImageData.getToolPaddingX()) * (1.0f / mImageData.getToolScaleFromOriginal());
				s[i + 1] = (d[i + 1] - mImageData.getToolPaddingY()) * (1.0f / mImageData.getToolScaleFromOriginal());
			}

			float[] t = { s[0], s[1], s[0], s[1] }; // Temporary

			for (int a = 2; a <= 6; a += 2) {
				if (t[0] >= s[a])
					t[0] = s[a];
				if (t[2] <= s[a])
					t[2] = s[a];

				if (t[1] >= s[a + 1])
					t[1] = s[a + 1];
				if (t[3] <= s[a + 1])
					t[3] = s[a + 1];
			}

			r.left = (int) t[0];
			r.top = (int) t[1];
			r.right = (int) t[2];
			r.bottom = (int) t[3];

			mToolFilter.applyFilterToolCopyToAnotherImage(mImageData.getToolsWidth(), mImageData.getToolsHeight(), dest_wdt, dest_hgt,
					(int) curToolAngle, r);

			// The result has the tool image's size, not the source image's size.
			ret = Bitmap.createBitmap(mImageData.getOutput(), mImageData.getToolsWidth(), mImageData.getToolsHeight(), Bitmap.Config.ARGB_8888);

		} else if (mFilter.getType() == 4) {
			ret = Bitmap.createBitmap(mImageData.getOutput(), mImageData.getWidth(), mImageData.getHeight(), Bitmap.Config.ARGB_8888);
		}

		// delete objBitmap
		if (objBitmap != null) {
			objBitmap.recycle();
		}

		objBitmap = null;
		// Tool data is torn down after the result bitmap is built from it, so this order must
		// stay.
		mToolFilter.destroy();
		
		matrix.reset();
		matrix.setTranslate(mImageData.getPaddingX(), mImageData.getPaddingY());

	
		// Returns a mutable copy so ret can be recycled here. With no matching type, the result is
		// null.
		Bitmap resultBitmap = (ret != null) ? ret.copy(Bitmap.Config.ARGB_8888, true) : null;

		if (ret != null) {
			ret.recycle();
		}

		return resultBitmap;
	}
	
}
