package com.sec.android.mimage.photoeditor;

import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.ImageView;

class SelectRegionView extends ImageView {

	private PhotoEditorMainActivity mRoot = null;

	private Bitmap mBitmapMain = null;
	private Bitmap mBitmapLinearBlur = null;

	private int[] mSelect = null;

	private int ImageViewWidth = 0;
	private int ImageViewHeight = 0;

	private int mType;

	public PathThread mPathThread = null;
	public boolean bKillThread = false;

	private DoEraserThread mDoEraserThread = null;

	private CheckEraserThread mCheckEraserThread = null;

	private SelectTouchThread mSelectTouchThread = null;

	private NinePatchDrawable mArrowDrawable = null;
	private Bitmap mBitmapEditorCircle = null;
	private RectF mFrameRect = null;
	private Paint mFramePaint = null;
	private Bitmap mBitmapScalePoint = null;

	private ImageData mImageData = null;

	Point p = new Point();
	private EditorFilter mFilter = null;

	private DashPathEffect mPathEffect = new DashPathEffect(new float[] { 5, 5 }, 3);
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private RectF mScaleRect = null;
	private RectF mScaleRectTmp = null;
	private Matrix mScaleMatrix = new Matrix();
	private Matrix mScaleRectMatrix = new Matrix();

	private Matrix mFrameMatrix = new Matrix();
	private Matrix mCropFrameMatrix = new Matrix();

	private float curAngle = 0;
	private Matrix mCopyToFrameMatrix = new Matrix();

	private Matrix mRotMatrix = new Matrix();

	public ObjectSelFilter mObjectSelFilter = null;

	private RectF mToolImageRect = null;
	private RectF mToolFrameRect = null;

	private Matrix mToolImageMatrix = new Matrix();
	private Matrix mToolFrameMatrix = new Matrix();

	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private Matrix savedMatrix2 = new Matrix();

	PointF start = new PointF();
	PointF mid = new PointF();

	private Paint mMainPaint = new Paint();

	private FileData mFileData = null;
	private Path mPath = new Path();
	private FrameView mFrame = null;
	public Bitmap mBitmapHandleHorizontal;
	public Bitmap mBitmapHandleVertical;
	public Bitmap mBitmapRotateHandle1;
	public Bitmap mBitmapRotateHandle2;
	public Bitmap mBitmapRotateHandle3;
	public Bitmap mBitmapRotateHandle4;
	ToolFilter mToolFilter = null;
	private Bitmap objBitmap = null;

	Rect mBitmapRect = new Rect();

	public Bitmap getCropBitmap() {
		// Each edge is truncated to int before the width is scaled, then rounded by the +0.5. A
		// frame 300 wide at scale 0.5 gives 600.
		int newWidth = (int) (((int) mFrameRect.right - (int) mFrameRect.left) * (1 / mImageData.getScaleFromOriginal()) + 0.5f);
		int newHeight = (int) (((int) mFrameRect.bottom - (int) mFrameRect.top) * (1 / mImageData.getScaleFromOriginal()) + 0.5f);

		// The corners are stored as x,y pairs in the order top-left, top-right, bottom-left,
		// bottom-right. Index 0 and index 6 are the two corners start can choose.
		float coordinate[] = new float[8];
		coordinate[0] = mFrameRect.left;
		coordinate[1] = mFrameRect.top;

		coordinate[2] = mFrameRect.right;
		coordinate[3] = mFrameRect.top;

		coordinate[4] = mFrameRect.left;
		coordinate[5] = mFrameRect.bottom;

		coordinate[6] = mFrameRect.right;
		coordinate[7] = mFrameRect.bottom;
		float d[] = { 0, 0, 0, 0, 0, 0, 0, 0 };

		float angl = 0;
		int start = 0;

		mFrameMatrix.mapPoints(d, coordinate);
		for (int i = 0; i <= 6; i = i + 2) {
			// Convert the mapped view points to original-image pixels by removing the padding and
			// dividing by the preview scale.
			coordinate[i] = (d[i] - mImageData.getOrgPaddingX()) * (1 / mImageData.getScaleFromOriginal());
			coordinate[i + 1] = (d[i + 1] - mImageData.getOrgPaddingY()) * (1 / mImageData.getScaleFromOriginal());
		}

		Bitmap resultBitmap = null;

		if (curAngle == 0) {

			Bitmap Temp = Bitmap.createBitmap(mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight(), Bitmap.Config.ARGB_8888);
			int superRetX = newWidth;
			int superRetY = newHeight;

			// createBitmap rejects a zero width or height, so a degenerate frame returns the whole
			// image.
			if (superRetX != 0 && superRetY != 0) {

				// A crop that would run past the right or bottom edge also falls back to the whole
				// image instead of letting createBitmap throw.
				if (superRetX + coordinate[0] > Temp.getWidth() || superRetY + coordinate[1] > Temp.getHeight()) {
					resultBitmap = Temp.copy(Bitmap.Config.ARGB_8888, true);
					Temp.recycle();
					System.gc();
				} else {
					resultBitmap = Bitmap.createBitmap(Temp, (int) coordinate[0], (int) coordinate[1], newWidth, newHeight);
					Temp.recycle();
					System.gc();
				}
			} else {
				resultBitmap = Temp.copy(Bitmap.Config.ARGB_8888, true);
				Temp.recycle();
				System.gc();
			}

		} else {
			// Reduce the angle to [-90, 90] and pick the corner the crop starts from
			if (curAngle <= 90 && curAngle >= -90) {
				angl = curAngle;
				start = 0;
			} else if (curAngle > 90 && curAngle <= 180) {
				angl = curAngle - 180;
				// Folding by 180 swaps corners, so the original bottom-right corner (pair 6,7)
				// becomes the crop origin. For example, 200 becomes 20 with start 6, and 300
				// becomes -60 with start 0. Angles beyond +/-360 match no branch and leave angl 0
				// and start 0.
				start = 6;
			} else if (curAngle > 180 && curAngle <= 270) {
				angl = curAngle - 180;
				start = 6;
			} else if (curAngle > 270 && curAngle <= 360) {
				angl = curAngle - 360;
				start = 0;
			} else if (curAngle < -90 && curAngle >= -180) {
				angl = curAngle + 180;
				start = 6;
			} else if (curAngle < -180 && curAngle >= -270) {
				angl = curAngle + 180;
				start = 6;
			} else if (curAngle < -270 && curAngle >= -360) {
				angl = curAngle + 360;
				start = 0;
			}

			Bitmap rotateImage1 = null;

			float h = 0;
			float l = 0;

			float[] t = new float[4];

			t[0] = coordinate[0];
			t[1] = coordinate[1];
			t[2] = coordinate[0];
			t[3] = coordinate[1];
			// t collects the bounding box of the four corners as minX, minY, maxX, maxY.
			for (int i = 2; i <= 6; i += 2) {
				t[0] = (t[0] >= coordinate[i]) ? coordinate[i] : t[0];
				t[2] = (t[2] <= coordinate[i]) ? coordinate[i] : t[2];// max

				t[1] = (t[1] >= coordinate[i + 1]) ? coordinate[i + 1] : t[1];
				t[3] = (t[3] <= coordinate[i + 1]) ? coordinate[i + 1] : t[3];// max
			}

			Bitmap Temp = Bitmap.createBitmap(mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight(), Bitmap.Config.ARGB_8888);

			// Only negative values are clamped here, so that createBitmap never gets a negative
			// origin.
			for (int i = 0; i < 4; i++) {
				t[i] = (t[i] < 0) ? 0 : t[i];
			}
			// Cropping to the bounding box first keeps the rotated bitmap small.
			rotateImage1 = Bitmap.createBitmap(Temp, (int) t[0], (int) t[1], (int) (t[2] - t[0]), (int) (t[3] - t[1]));
			Temp.recycle();
			System.gc();

			Matrix matrixTest = new Matrix();
			matrixTest.reset();
			// Rotate by the negated reduced angle so the framed region ends up axis-aligned. The
			// output grows to hold the rotated bounds, and h and l are half that growth, taken
			// with integer division. For example, 100x100 turned 45 degrees becomes about 142x142,
			// so h = l = 21.
			matrixTest.setRotate(-angl, rotateImage1.getWidth() / 2, rotateImage1.getHeight() / 2);
			final Bitmap rotateImage = Bitmap.createBitmap(rotateImage1, 0, 0, rotateImage1.getWidth(), rotateImage1.getHeight(), matrixTest, true);
			h = (rotateImage.getWidth() - rotateImage1.getWidth()) / 2;
			l = (rotateImage.getHeight() - rotateImage1.getHeight()) / 2;

			rotateImage1.recycle();
			System.gc();

			// Move the corners into the bounding-box crop's frame, then shift them by the growth
			// offset so they match the enlarged rotated bitmap before they are rotated too.
			for (int i = 0; i <= 6; i = i + 2) {
				coordinate[i] = (coordinate[i] - t[0]) + h;
				coordinate[i + 1] = (coordinate[i + 1] - t[1]) + l;
			}

			matrixTest.reset();
			// Turn the corners with the same angle and pivot as the pixels. The corner picked by
			// start then becomes the top-left of the upright crop.
			matrixTest.setRotate(-angl, rotateImage.getWidth() / 2, rotateImage.getHeight() / 2);
			matrixTest.mapPoints(d, coordinate);

			if (d[start] < 0) {
				d[start] = 0;
			}
			if (d[start + 1] < 0) {
				d[start + 1] = 0;
			}
			// Same fallback as the unrotated path: if the crop does not fit, the whole rotated
			// image is returned.
			if ((int) d[start] + newWidth > rotateImage.getWidth() || (int) d[start + 1] + newHeight > rotateImage.getHeight()) {
				resultBitmap = rotateImage.copy(Bitmap.Config.ARGB_8888, true);
				rotateImage.recycle();
				System.gc();
			} else {
				resultBitmap = Bitmap.createBitmap(rotateImage, (int) d[start], (int) d[start + 1], newWidth, newHeight);
				rotateImage.recycle();
				System.gc();
			}
		}
		// The result is always a fresh mutable ARGB_8888 copy, and every intermediate bitmap is
		// recycled.
		Bitmap resultBitmap1 = resultBitmap.copy(Bitmap.Config.ARGB_8888, true);
		resultBitmap.recycle();
		System.gc();
		return resultBitmap1;

	}

	/**
	 * Applies the flip flags first, then rotates about the image centre. For 90 or 270 degrees the
	 * output's width and height swap.
	 */
	public Bitmap getRotateBitmap() {
		Matrix rMatrix = new Matrix();
		int weight = mImageData.getWidth();
		int height = mImageData.getHeight();
		rMatrix.reset();
		rMatrix.postRotate(mImageData.getRotDegree(), weight / 2, height / 2);
		Bitmap rotatebitmap = null;

		if (mImageData.getFlipVerticalFlag() && mImageData.getFlipHorizontalFlag()) {
			// With both flags set, the rows are reversed into newpixels and then written back
			// upside down into the input array itself. The net effect is a 180 degree turn, and it
			// overwrites the caller's pixels.
			int[] newpixels = new int[weight * height];
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < weight; j++) {
					newpixels[i * weight + j] = mImageData.getInput()[i * weight + (weight - j - 1)];
				}
			}
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < weight; j++) {
					mImageData.getInput()[i * weight + j] = newpixels[(height - i - 1) * weight + j];
				}
			}
			Bitmap b = Bitmap.createBitmap(mImageData.getInput(), weight, height, Bitmap.Config.ARGB_8888);
			rotatebitmap = b.copy(Bitmap.Config.ARGB_8888, true);
			b.recycle();
			System.gc();
			// With no rotation the flipped copy is already the result.
			if (mImageData.getRotDegree() == 0) {
				return rotatebitmap;
			} else {
				newpixels = null;
				System.gc();
			}
		} else if (mImageData.getFlipVerticalFlag()) {
			// This branch reverses pixels within each row, which mirrors the image left to right.
			int[] newpixels = new int[weight * height];
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < weight; j++) {
					newpixels[i * weight + j] = mImageData.getInput()[i * weight + (weight - j - 1)];
				}
			}
			Bitmap b = Bitmap.createBitmap(newpixels, weight, height, Bitmap.Config.ARGB_8888);
			rotatebitmap = b.copy(Bitmap.Config.ARGB_8888, true);
			b.recycle();
			System.gc();
			if (mImageData.getRotDegree() == 0) {
				return rotatebitmap;
			} else {
				newpixels = null;
				System.gc();
			}
		} else if (mImageData.getFlipHorizontalFlag()) {
			// This branch reverses the order of the rows, which mirrors the image top to bottom.
			int[] newpixels = new int[weight * height];
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < weight; j++) {
					newpixels[i * weight + j] = mImageData.getInput()[(height - i - 1) * weight + j];
				}
			}
			Bitmap b = Bitmap.createBitmap(newpixels, weight, height, Bitmap.Config.ARGB_8888);
			rotatebitmap = b.copy(Bitmap.Config.ARGB_8888, true);
			b.recycle();
			System.gc();
			if (mImageData.getRotDegree() == 0) {
				return rotatebitmap;
			} else {
				newpixels = null;
				System.gc();
			}
		} else {

			Bitmap b = Bitmap.createBitmap(mImageData.getInput(), weight, height, Bitmap.Config.ARGB_8888);
			rotatebitmap = b.copy(Bitmap.Config.ARGB_8888, true);
			b.recycle();
			System.gc();
			if (mImageData.getRotDegree() == 0) {
				return rotatebitmap;
			}
		}
		Bitmap temp1 = null;
		temp1 = Bitmap.createBitmap(rotatebitmap, 0, 0, weight, height, rMatrix, true);
		rotatebitmap.recycle();
		System.gc();
		rotatebitmap = temp1.copy(Bitmap.Config.ARGB_8888, true);
		temp1.recycle();
		System.gc();

		return rotatebitmap;
	}
	
	public int getImageViewMode() {
		return mType;
	}
	
	public void updateActionBar(int type) {
		mRoot.setActionBarType(type);
		mRoot.invalidateOptionsMenu();

		if (type != 20) {
			invalidate();
		}
	}

	/**
	 * Setting bKillThread before join lets mPathThread end. join blocks until it does.
	 */
	public void Destroy() {
		if (mPathThread != null) {
			bKillThread = true;

			try {
				mPathThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mPathThread = null;
		}

		mRoot = null;
		if (mBitmapMain != null) {
			mBitmapMain.recycle();
		}
		mBitmapMain = null;
		if (mBitmapLinearBlur != null) {
			mBitmapLinearBlur.recycle();
		}
		mBitmapLinearBlur = null;
		mDoEraserThread = null;
		mCheckEraserThread = null;
		mSelectTouchThread = null;
		if (mBitmapHandleHorizontal != null) {
			mBitmapHandleHorizontal.recycle();
		}
		mBitmapHandleHorizontal = null;
		if (mBitmapHandleVertical != null) {
			mBitmapHandleVertical.recycle();
		}
		mBitmapHandleVertical = null;
		if (mBitmapRotateHandle1 != null) {
			mBitmapRotateHandle1.recycle();
		}
		mBitmapRotateHandle1 = null;
		if (mBitmapRotateHandle2 != null) {
			mBitmapRotateHandle2.recycle();
		}
		mBitmapRotateHandle2 = null;
		if (mBitmapRotateHandle3 != null) {
			mBitmapRotateHandle3.recycle();
		}
		mBitmapRotateHandle3 = null;
		if (mBitmapRotateHandle4 != null) {
			mBitmapRotateHandle4.recycle();
		}
		mBitmapRotateHandle4 = null;
		mArrowDrawable = null;
		if (mBitmapEditorCircle != null) {
			mBitmapEditorCircle.recycle();
		}
		mBitmapEditorCircle = null;
		mFrameRect = null;
		mFramePaint = null;
		if (mBitmapScalePoint != null) {
			mBitmapScalePoint.recycle();
		}
		mBitmapScalePoint = null;
		if (objBitmap != null) {
			objBitmap.recycle();
		}
		objBitmap = null;
		mImageData = null;
		p = null;
		mFilter = null;
		mPathEffect = null;
		mPaint = null;
		mScaleRect = null;
		mScaleRectTmp = null;
		mScaleMatrix = null;
		mScaleRectMatrix = null;
		mFrameMatrix = null;
		mCropFrameMatrix = null;
		mRotMatrix = null;
		mObjectSelFilter = null;
		mToolImageRect = null;
		mToolFrameRect = null;
		mToolImageMatrix = null;
		mToolFrameMatrix = null;
		mCopyToFrameMatrix = null;
		matrix = null;
		savedMatrix = null;
		savedMatrix2 = null;
		start = null;
		mid = null;
		mMainPaint = null;
		mFileData = null;
		if (mPath != null) {
			mPath.reset();
			mPath.close();
			mPath = null;
		}
		mFrame = null;
		mToolFilter = null;
		mBitmapRect = null;
		// mSelect must still be set here, so Destroy can run only once.
		for (int i = 0; i < mSelect.length; i++) {
			mSelect[i] = 0;
		}
		mSelect = null;
	}

	public void makeAnotherPreview() {
		int viewWidth = ImageViewWidth;
		int width = mImageData.getToolOrgPreviewWidth();
		int height = mImageData.getToolOrgPreviewHeight();
		int paddingX = mImageData.getToolPaddingX();
		int paddingY = mImageData.getToolPaddingY();

		int[] preview = mImageData.getPreviewOutputImage();

		for (int i = 0; i < preview.length; i++) {
			preview[i] = 0x00000000;
		}
		// With no padding the bitmap is copied at the origin using the view width as stride.
		// Otherwise it is scaled by matrix and placed padding rows and columns in. For example,
		// viewWidth 720, paddingY 10 and paddingX 5 give offset 7205.
		if (paddingX == 0 && paddingY == 0) {
			mImageData.getPreviewToolBitmap().getPixels(preview, 0, viewWidth, 0, 0, width, height);
		} else {
			System.gc();
			Bitmap b = Bitmap.createBitmap(mImageData.getPreviewToolBitmap(), 0, 0, width, height, matrix, true);
			
			b.getPixels(preview, viewWidth * paddingY + paddingX, viewWidth, 0, 0, b.getWidth(), b.getHeight());
		}
	}

	public void makeCurrentPreview(ObjectSelFilter _filter) {

		float scale;
		int[] preview;
		float moveX = mImageData.getPosFromOriginal().left;
		float moveY = mImageData.getPosFromOriginal().top;

		int orgWidth = mImageData.getOrgPreviewWidth();
		int orgHeight = mImageData.getOrgPreviewHeight();
		int width = mImageData.getPreviewFullWidth();
		int height = mImageData.getPreviewFullHeight();
		int paddingX = mImageData.getPaddingX();
		int paddingY = mImageData.getPaddingY();

		preview = mImageData.getPreviewImage();

		// Rebuild the main bitmap if it was released or recycled, since every branch below reads
		// from it.
		if (mBitmapMain == null) {
			mImageData.reMakeMainBitmap();
			mBitmapMain = mImageData.getBitmap();
		} else if (mBitmapMain.isRecycled()) {
			mImageData.reMakeMainBitmap();
			mBitmapMain = mImageData.getBitmap();
		}
		for (int i = 0; i < preview.length; i++) {
			preview[i] = 0x00000000;
		}

		// When the image is smaller than the view in both directions, it is drawn whole at the
		// padding offset.
		if (height < mImageData.getViewHeight() && width < mImageData.getViewWidth()) {

			Bitmap b = Bitmap.createBitmap(mBitmapMain, 0, 0, orgWidth, orgHeight, matrix, true);
			b.getPixels(preview, ImageViewWidth * paddingY + paddingX, ImageViewWidth, 0, 0, width, height);
			makeFilterImage(b);
			b.recycle();
		} else {
			// When only horizontal padding exists, the image overflows vertically, so a
			// view-height band starting at moveY is copied.
			if (paddingX > 0 && paddingY == 0) {
				int lenophinew_w = orgWidth;
				int lenophinew_h = orgHeight;
				// Clamp the source size so createBitmap never reads past mBitmapMain.
				if (lenophinew_w > mBitmapMain.getWidth()) {
					lenophinew_w = mBitmapMain.getWidth();
				}
				if (lenophinew_h > mBitmapMain.getHeight()) {
					lenophinew_h = mBitmapMain.getHeight();
				}
				Bitmap b = Bitmap.createBitmap(mBitmapMain, 0, 0, lenophinew_w, lenophinew_h, matrix, true);
				b.getPixels(preview, paddingX, ImageViewWidth, 0, (int) moveY, b.getWidth(), ImageViewHeight);
				makeFilterImage(b);
				b.recycle();
			} else if (paddingX == 0 && paddingY > 0) {
				int lenophinew_w = orgWidth;
				int lenophinew_h = orgHeight;
				if (lenophinew_w > mBitmapMain.getWidth()) {
					lenophinew_w = mBitmapMain.getWidth();
				}
				if (lenophinew_h > mBitmapMain.getHeight()) {
					lenophinew_h = mBitmapMain.getHeight();
				}
				Bitmap b = Bitmap.createBitmap(mBitmapMain, 0, 0, lenophinew_w, lenophinew_h, matrix, true);
				b.getPixels(preview, paddingY * ImageViewWidth, ImageViewWidth, (int) moveX, 0, ImageViewWidth, b.getHeight());
				makeFilterImage(b);
				b.recycle();
			} else {

				int lenophinew_w = orgWidth;
				int lenophinew_h = orgHeight;
				Bitmap b1;
				Bitmap b;
				if (lenophinew_w > mBitmapMain.getWidth()) {
					lenophinew_w = mBitmapMain.getWidth();
				}
				if (lenophinew_h > mBitmapMain.getHeight()) {
					lenophinew_h = mBitmapMain.getHeight();
				}

				b1 = Bitmap.createBitmap(mBitmapMain, 0, 0, lenophinew_w, lenophinew_h, matrix, true);

				// If the scaled image covers the view, take a view-sized window at moveX,moveY.
				// Otherwise request the full scaled size.
				if (ImageViewWidth <= b1.getWidth() && ImageViewHeight <= b1.getHeight()) {
					b = Bitmap.createBitmap(b1, (int) moveX, (int) moveY, ImageViewWidth, ImageViewHeight);
				} else {
					b = Bitmap.createBitmap(b1, (int) moveX, (int) moveY, b1.getWidth(), b1.getHeight());
				}
				b1.recycle();
				b.getPixels(preview, 0, ImageViewWidth, 0, 0, b.getWidth(), b.getHeight());
				makeFilterImage(b);
				b.recycle();
			}
		}
		byte[] previewMask = mImageData.getPreviewMask();
		byte[] mask = mImageData.getMaskBuff();

		clearSelectPreview();

		// Inverse zoom turns preview pixels into original pixels. At zoom 0.25, scale is 4, so x1
		// = 10 with moveX = 40 gives 40 + 160 = 200.
		scale = 1 / mImageData.getZoomScaleFromOriginal();

		Rect roi = mImageData.getPreviewROI();

		int wx = (int) (moveX * scale);
		int wy = (int) (moveY * scale);
		int offset, offset2;
		int newx, newy;
		int orgWidth1 = mImageData.getWidth();
		int orgHeight1 = mImageData.getHeight();
		// Map each preview pixel in the ROI back to the full-size mask
		for (int y1 = roi.top; y1 <= roi.bottom; y1++) {
			newy = (int) ((y1 * scale) + wy + 0.5f);
			newy = Math.min(newy, orgHeight1 - 1);
			newy = Math.max(newy, 0);
			offset = (newy) * orgWidth1;

			for (int x1 = roi.left; x1 <= roi.right; x1++) {
				newx = (int) ((x1 * scale) + wx + 0.5f);
				newx = Math.min(newx, orgWidth1 - 1);
				newx = Math.max(newx, 0);

				int a;

				// Only a mask byte equal to 1 counts as selected. Any other value clears the
				// preview byte, which is indexed in padded view coordinates.
				if (mask[offset + newx] == (byte) 1) {
					offset2 = (y1 + paddingY) * ImageViewWidth;
					a = 1;
					previewMask[((offset2) + (x1 + paddingX))] = (byte) a;
				} else {
					previewMask[((y1 + paddingY) * ImageViewWidth) + (x1 + paddingX)] = 0;
				}
			}
		}
		mImageData.copyPreviewInputToOutput();
	}

}
