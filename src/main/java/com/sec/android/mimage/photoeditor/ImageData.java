/*
 * Holds one image being edited together with everything drawn from it: full-resolution pixel
 * arrays (in, out, maskBuff), a preview bitmap fitted into the view, view-sized preview buffers
 * and small filter buffers. The constructor, changeViewSize and updateImageData fit the image into
 * the view the same way, each setting scaleFromOriginal, the preview size and the centring
 * padding, and resetting posFromOriginal and the zoom. Scale, rotate and frame sessions each copy
 * mBitmap into their own bitmap, so the init or make call must come first and the matching destroy
 * call releases it. setAnotherImage fits a second image the same way and writes its pixels into
 * out. After destroy the buffers and bitmaps are null.
 */
package com.sec.android.mimage.photoeditor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;

public class ImageData {
	/**
	 * Fixed size of each filter output buffer. filterIconWidth and filterIconHeight start equal
	 * but setFilterImage replaces them, while the buffers keep 166 * 111 ints each.
	 */
	public static final int filterImageBufferWidth = 166;
	public static final int filterImageBufferHeight = 111;
	public int filterIconWidth = 166;
	public int filterIconHeight = 111;
	private String TAG = "IMAGEDATA";
	/**
	 * Pixels are stored row by row with a stride of the current width. out is also overwritten by
	 * setAnotherImage, with a stride of toolsWidth.
	 */
	private int[] in = null, out = null; // Input & output buffer
	private byte[] maskBuff = null;
	private Rect roi = null, previewRoi = null; // rectangle
	private Bitmap mBitmap = null;
	private Bitmap mToolBitmap = null;
	private Bitmap mRotateBitmap = null;
	private Bitmap mScaleBitmap = null;
	private Bitmap mFrameBitmap = null;
	private Bitmap mInstantFilm = null;
	private NinePatchDrawable mMatte = null, mSolidBorder = null;
	/**
	 * width and height are the full-resolution size. previewFull* is the current preview size,
	 * which setPreviewSize can change. The padding values centre that preview in the view.
	 */
	private int width, height, paddingX, paddingY, previewFullWidth, previewFullHeight;
	/**
	 * The fitted preview size from the last fit, kept so a zoomed preview size can be compared
	 * with or returned to it.
	 */
	private int orgPreviewWidth, orgPreviewHeight;
	/**
	 * Visible region in full-resolution coordinates; right and bottom are inclusive, so a whole
	 * image is 0..width-1 by 0..height-1.
	 */
	private RectF posFromOriginal = null;
	private float scaleFromOriginal;
	private int ViewWidth, ViewHeight;
	private int orgPaddingX, orgPaddingY;
	private int toolPreviewFullWidth, toolPreviewFullHeight;
	private int toolPaddingX, toolPaddingY;
	/**
	 * Stepped by setRotDegree and read as one of 0, 90, 180 or 270.
	 */
	private int rotDegree = 0;
	private float rotScale = 0f;
	private boolean Flip_vertical = false;
	private boolean Flip_horizontal = false;
	/**
	 * 0 while no scale session is open; initScaleData sets 1 and DestroyScaleData resets it to 0.
	 */
	private float scaleScale = 0f;
	/**
	 * Element count of in, out and maskBuff. It is not width * height, so updateImageData can
	 * reuse the arrays for another image, and getPixels needs width * height to fit inside them.
	 */
	private final int MAX_IMAGE_SIZE = 1920000;

	private int[] mPreviewImage = null;
	private byte[] mPreviewMask = null;
	private int[] mPreviewOutputImage = null;
	private int[] mFilterImage = null;
	/**
	 * Seven full buffers are allocated with the object, and getFilterOutputImage indexes them
	 * directly.
	 */
	private int[][] mFilterOutputImage = new int[7][filterImageBufferWidth * filterImageBufferHeight];
	private boolean mDrawOriginal;
	private float zoomScaleFromOriginal; // scale.
	private int toolsWidth = 0, toolsHeight = 0;
	private int mEffectFrameType = -1;
	private int mFramePaddingX, mFramePaddingY;

	/**
	 * Takes ownership of bitmap: it either becomes mBitmap or is recycled after scaling, so the
	 * caller must not use it afterwards.
	 */
	public ImageData(Bitmap bitmap, int imgWidth, int imgHeight, Resources res) {
		ViewWidth = imgWidth;
		ViewHeight = imgHeight;
		width = bitmap.getWidth();
		height = bitmap.getHeight();

		in = new int[MAX_IMAGE_SIZE];
		out = new int[MAX_IMAGE_SIZE];

		maskBuff = new byte[MAX_IMAGE_SIZE];
		roi = new Rect();
		previewRoi = new Rect();

		// Both arrays start with the same pixels, so output equals input before any effect runs.
		bitmap.getPixels(in, 0, width, 0, 0, width, height);
		bitmap.getPixels(out, 0, width, 0, 0, width, height);

		float fViewRatio = (float) ViewWidth / (float) ViewHeight;
		float fImgRatio = (float) width / (float) height;

		// A wider view than image means height is the limiting side, otherwise width. The image is
		// only shrunk, never enlarged.
		if (fViewRatio > fImgRatio) {
			// The image fits inside the view, so it is shown at scale 1 and the caller's bitmap is
			// kept as mBitmap.
			if (ViewHeight > height) {
				scaleFromOriginal = 1;
				mBitmap = bitmap;
				previewFullWidth = width;
				previewFullHeight = height;
			} else {
				scaleFromOriginal = (float) ViewHeight / (float) height;

				// Example: view 1920x1080 (ratio 1.78) and image 3000x4000 (0.75) take this
				// branch. The scale is 1080/4000 = 0.27, giving a width of 3000*0.27+0.5 = 810.5,
				// truncated to 810. Then paddingX = (1920-810)/2 = 555.
				previewFullWidth = (int) (width * scaleFromOriginal + 0.5f);
				previewFullHeight = ViewHeight;
				mBitmap = Bitmap.createScaledBitmap(bitmap, previewFullWidth, previewFullHeight, true);
				bitmap.recycle();
				System.gc();
			}
		} else {
			if (ViewWidth > width) {
				scaleFromOriginal = 1;
				mBitmap = bitmap;
				previewFullWidth = width;
				previewFullHeight = height;
			} else {
				scaleFromOriginal = (float) ViewWidth / (float) width;

				previewFullWidth = ViewWidth;
				previewFullHeight = (int) (height * scaleFromOriginal + 0.5f);
				mBitmap = Bitmap.createScaledBitmap(bitmap, previewFullWidth, previewFullHeight, true);
				bitmap.recycle();
				System.gc();
			}
		}

		orgPreviewWidth = previewFullWidth;
		orgPreviewHeight = previewFullHeight;

		paddingY = (ViewHeight - previewFullHeight) / 2;
		paddingX = (ViewWidth - previewFullWidth) / 2;
		orgPaddingX = paddingX = (ViewWidth - previewFullWidth) / 2;
		orgPaddingY = paddingY = (ViewHeight - previewFullHeight) / 2;

		posFromOriginal = new RectF();
		posFromOriginal.top = 0;
		posFromOriginal.left = 0;
		// Inclusive bounds, hence width - 1 rather than width.
		posFromOriginal.right = width - 1;
		posFromOriginal.bottom = height - 1;

		zoomScaleFromOriginal = scaleFromOriginal;

		// These are sized by the view, not the preview, so any preview size up to the view fits
		// without reallocating.
		mPreviewImage = new int[ViewWidth * ViewHeight];
		mPreviewMask = new byte[ViewWidth * ViewHeight];
		mPreviewOutputImage = new int[ViewWidth * ViewHeight];

		mDrawOriginal = true;

		// Frame resources are loaded once here and reused by makeFrameBitmap and getFrameBitmap
		// for every frame request.
		mInstantFilm = BitmapFactory.decodeResource(res, R.drawable.photoeditor_frame_instant_film);
		mMatte = (NinePatchDrawable) res.getDrawable(R.drawable.photoeditor_frame_matte);
		mSolidBorder = (NinePatchDrawable) res.getDrawable(R.drawable.photoeditor_frame_solid_border);
	}

	/**
	 * Rebuilds the preview bitmap from the edited in pixels at the current previewFull size. Any
	 * Bitmap obtained earlier from getBitmap is recycled here.
	 */
	public void reMakeMainBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(in, width, height, Bitmap.Config.ARGB_8888);

		if (mBitmap != null) {
			if (!mBitmap.isRecycled()) {
				mBitmap.recycle();
			}

			mBitmap = null;
			System.gc();
		}

		mBitmap = Bitmap.createScaledBitmap(bitmap, previewFullWidth, previewFullHeight, true);
		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
			System.gc();
		}
	}

	/**
	 * Refits using the same rules as the constructor but starts from the in pixels, not a caller
	 * bitmap. With scale 1, mBitmap becomes that full-size bitmap. The preview buffers are
	 * reallocated, so their earlier contents and any references to them are dropped.
	 */
	public void changeViewSize(int w, int h) {
		ViewWidth = w;
		ViewHeight = h;

		if (mBitmap != null) {
			if (!mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
				System.gc();
			}
		}

		float fViewRatio = (float) ViewWidth / (float) ViewHeight;
		float fImgRatio = (float) width / (float) height;

		Bitmap bitmap = Bitmap.createBitmap(in, width, height, Bitmap.Config.ARGB_8888);

		if (fViewRatio > fImgRatio) {
			if (ViewHeight > height) {
				scaleFromOriginal = 1;
				mBitmap = bitmap;
				previewFullWidth = width;
				previewFullHeight = height;
			} else {
				scaleFromOriginal = (float) ViewHeight / (float) height;

				previewFullWidth = (int) (width * scaleFromOriginal + 0.5f);
				previewFullHeight = ViewHeight;
				mBitmap = Bitmap.createScaledBitmap(bitmap, previewFullWidth, previewFullHeight, true);
				bitmap.recycle();
				System.gc();
			}
		} else {
			if (ViewWidth > width) {
				scaleFromOriginal = 1;
				mBitmap = bitmap;
				previewFullWidth = width;
				previewFullHeight = height;
			} else {
				scaleFromOriginal = (float) ViewWidth / (float) width;

				previewFullWidth = ViewWidth;
				previewFullHeight = (int) (height * scaleFromOriginal + 0.5f);
				mBitmap = Bitmap.createScaledBitmap(bitmap, previewFullWidth, previewFullHeight, true);
				bitmap.recycle();
				System.gc();
			}
		}

		orgPreviewWidth = previewFullWidth;
		orgPreviewHeight = previewFullHeight;

		paddingY = (ViewHeight - previewFullHeight) / 2;
		paddingX = (ViewWidth - previewFullWidth) / 2;
		orgPaddingX = paddingX = (ViewWidth - previewFullWidth) / 2;
		orgPaddingY = paddingY = (ViewHeight - previewFullHeight) / 2;

		posFromOriginal = new RectF();
		posFromOriginal.top = 0;
		posFromOriginal.left = 0;
		posFromOriginal.right = width - 1;
		posFromOriginal.bottom = height - 1;

		zoomScaleFromOriginal = scaleFromOriginal;

		mPreviewImage = null;
		mPreviewMask = null;
		mPreviewOutputImage = null;

		System.gc();

		mPreviewImage = new int[ViewWidth * ViewHeight];
		mPreviewMask = new byte[ViewWidth * ViewHeight];
		mPreviewOutputImage = new int[ViewWidth * ViewHeight];
	}

	public void setPreviewDraw() {
		mDrawOriginal = false;
	}

	public void setOriginalDraw() {
		mDrawOriginal = true;
	}

	public boolean getDrawType() {
		return mDrawOriginal;
	}

	/**
	 * Element-by-element copy; both arrays are always allocated together at ViewWidth *
	 * ViewHeight, so their lengths match.
	 */
	public void copyPreviewInputToOutput() {
		for (int i = 0; i < mPreviewImage.length; i++)
			mPreviewOutputImage[i] = mPreviewImage[i];
	}

	/**
	 * Recycles every owned bitmap and drops all buffers, including the frame resources, so none of
	 * this object's drawing methods can run after it.
	 */
	public void destroy() {
		in = null;
		out = null;
		maskBuff = null;
		roi = null;
		previewRoi = null;

		if (mBitmap != null) {
			mBitmap.recycle();
		}
		mBitmap = null;

		if (mToolBitmap != null) {
			mToolBitmap.recycle();
		}
		mToolBitmap = null;

		if (mRotateBitmap != null) {
			mRotateBitmap.recycle();
		}
		mRotateBitmap = null;

		if (mScaleBitmap != null) {
			mScaleBitmap.recycle();
		}
		mScaleBitmap = null;

		if (mFrameBitmap != null) {
			mFrameBitmap.recycle();
		}
		mFrameBitmap = null;

		if (mInstantFilm != null) {
			mInstantFilm.recycle();
		}
		mInstantFilm = null;
		mMatte = null;
		mSolidBorder = null;

		posFromOriginal = null;

		mPreviewImage = null;
		mPreviewMask = null;
		mPreviewOutputImage = null;

		mFilterImage = null;
		if (mFilterOutputImage != null) {
			for (int i = 0; i < 7; i++)
				mFilterOutputImage[i] = null;
			mFilterOutputImage = null;
		}
		System.gc();
	}

	public Rect getPreviewROI() {
		return previewRoi;
	}

	public int[] getPreviewImage() {
		return mPreviewImage;
	}

	public byte[] getPreviewMask() {
		return mPreviewMask;
	}

	public int[] getPreviewOutputImage() {
		return mPreviewOutputImage;
	}

	public int[] getFilterImage() {
		return mFilterImage;
	}

	/**
	 * Keeps the caller's array itself, not a copy. The icon size is only recorded and does not
	 * resize the filter output buffers.
	 */
	public void setFilterImage(int filterImage[], int iconWidth, int iconHeight) {
		mFilterImage = filterImage;

		filterIconWidth = iconWidth;
		filterIconHeight = iconHeight;
	}

	/**
	 * filterType must be 0 to 6; other values throw ArrayIndexOutOfBoundsException.
	 */
	public int[] getFilterOutputImage(int filterType) {
		return mFilterOutputImage[filterType];
	}

	/**
	 * Gives the scale session its own mutable copy of the preview, so scaling never touches
	 * mBitmap.
	 */
	public void initScaleData() {
		if (mScaleBitmap != null) {
			mScaleBitmap.recycle();
			mScaleBitmap = null;
			System.gc();
		}
		mScaleBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);

		scaleScale = 1.0f;
	}

	public Bitmap getScaleBitmap() {
		return mScaleBitmap;
	}

	/**
	 * Multiplies the running scale by scaleVar and clamps it to 0.1..1. Example: 1 * 0.05 = 0.05
	 * gives 0.1, and 1 * 1.5 gives 1. The first branch runs only when a side would drop under one
	 * pixel. If just one side does, the other side's scale stays 0, which is below 0.1, so the
	 * result is 0.1.
	 */
	public void setScale(float scaleVar) {
		float tempScale = scaleScale * scaleVar;
		float widthScale, heightScale;
		widthScale = heightScale = 0;
		if (width * tempScale < 1 || height * tempScale < 1) {
			if (width * tempScale < 1) {
				widthScale = 1 / (float) width;
			}

			if (height * tempScale < 1) {
				heightScale = 1 / (float) height;
			}

			if (widthScale < (float) 0.1 || heightScale < (float) 0.1) {
				scaleScale = (float) 0.1;
			} else {
				if (widthScale >= heightScale) {
					scaleScale = widthScale;
				} else {
					scaleScale = heightScale;
				}
			}

		} else if (tempScale < (float) 0.1) {
			scaleScale = (float) 0.1;
		} else if (tempScale > 1.0) {
			scaleScale = 1;
		} else {
			scaleScale *= scaleVar;
		}
	}

	/**
	 * Sets an absolute scale rather than a relative one, and only keeps both sides at one pixel or
	 * more. Example: 400x300 with 0.001 gives 1/400 = 0.0025 and 1/300 ≈ 0.0033, and the larger
	 * value, 0.0033, is kept.
	 */
	public void setScale_popup(float scaleVar) {
		float tempScale = scaleVar;
		float widthScale, heightScale;
		widthScale = heightScale = 0;

		if (width * tempScale < 1 || height * tempScale < 1) {
			if (width * tempScale < 1) {
				widthScale = 1 / (float) width;
			}

			if (height * tempScale < 1) {
				heightScale = 1 / (float) height;
			}

			if (widthScale >= heightScale) {
				scaleScale = widthScale;
			} else {
				scaleScale = heightScale;
			}
		} else {
			scaleScale = scaleVar;
		}

	}

	public float getScaleScale() {
		return scaleScale;
	}

	public void DestroyScaleData() {
		if (mScaleBitmap != null) {
			mScaleBitmap.recycle();
			mScaleBitmap = null;
			System.gc();
		}
		scaleScale = 0;
	}

	/**
	 * Opens a rotate session with a fresh copy of mBitmap at 0 degrees. rotScale is the shrink
	 * needed when the image is turned 90 degrees.
	 */
	public void initRotateData() {
		if (mRotateBitmap != null) {
			mRotateBitmap.recycle();
			mRotateBitmap = null;
			System.gc();
		}

		mRotateBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		rotDegree = 0;

		// The width and height are swapped because, at 90 or 270 degrees, the bitmap's height
		// spans the view's width. Example: view 1080x1920 and bitmap 1080x1440 give scaleW = 0.75
		// and scaleH ≈ 1.78, so rotScale is 0.75.
		float scaleW = (float) ViewWidth / (float) mRotateBitmap.getHeight();
		float scaleH = (float) ViewHeight / (float) mRotateBitmap.getWidth();

		if (scaleW < 1 || scaleH < 1) {
			if (scaleW < scaleH) {
				rotScale = scaleW;
			} else {
				rotScale = scaleH;
			}
		} else {
			rotScale = 1;
		}
	}

	public Bitmap getRotateBitmap() {
		return mRotateBitmap;
	}

	public int getRotDegree() {
		return rotDegree;
	}

	public void setFlipVerticalFlag() {
		if (Flip_vertical) {
			Flip_vertical = false;
		} else {
			Flip_vertical = true;
		}
	}

	public boolean getFlipVerticalFlag() {
		return Flip_vertical;
	}

	public void setFlipHorizontalFlag() {
		if (Flip_horizontal) {
			Flip_horizontal = false;
		} else {
			Flip_horizontal = true;
		}
	}

	public boolean getFlipHorizontalFlag() {
		return Flip_horizontal;
	}

	/**
	 * Adds the step and wraps only exact -90 and 360, so steps of ±90 from 0 keep the value in
	 * 0..270. Example: 0 - 90 gives 270, and 270 + 90 gives 0.
	 */
	public void setRotDegree(int setDegree) {
		rotDegree += setDegree;

		if (rotDegree == -90) {
			rotDegree = 270;
		}

		if (rotDegree == 360) {
			rotDegree = 0;
		}
	}

	public float getRotScale() {
		// At 0 or 180 degrees the bitmap keeps its proportions, so no shrink is needed.
		if (rotDegree % 180 == 0) {
			return 1;
		} else {
			return rotScale;
		}
	}

	/**
	 * Also clears both flip flags and rotScale, so the next session starts unflipped.
	 */
	public void destroyRotateBitmap() {
		if (mRotateBitmap != null) {
			mRotateBitmap.recycle();
		}
		mRotateBitmap = null;

		rotDegree = 0;
		Flip_horizontal = Flip_vertical = false;
		rotScale = 0;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Centres an arbitrary bitmap in the view. Unlike setPreviewSize, it does not clamp, so the
	 * padding is negative when the bitmap is larger than the view.
	 */
	public void updatePadding(Bitmap bitmap) {
		final int viewWidth = ViewWidth;
		final int viewHeight = ViewHeight;

		paddingY = (viewHeight - bitmap.getHeight()) / 2;
		paddingX = (viewWidth - bitmap.getWidth()) / 2;
	}

	/**
	 * Replaces the image with bitmap and takes ownership of it, as the constructor does. Only
	 * orgPaddingX and orgPaddingY are recomputed; paddingX and paddingY keep their old values
	 * until setPreviewSize or updatePadding runs.
	 */
	public void updateImageData(Bitmap bitmap) {
		final int viewWdt = ViewWidth;
		final int viewHgt = ViewHeight;
		width = bitmap.getWidth();
		height = bitmap.getHeight();

		if (mBitmap != null) {
			if (!mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
		}
		mBitmap = null;
		System.gc();

		mBitmap = bitmap;

		// Clears the whole fixed-size arrays, not just width * height, so nothing from a larger
		// previous image remains. out is left all zero rather than refilled.
		for (int i = 0; i < in.length; i++) {
			in[i] = 0;
			out[i] = 0;
		}

		bitmap.getPixels(in, 0, width, 0, 0, width, height);

		float viewRatio = (float) ViewWidth / (float) ViewHeight;
		float imgRatio = (float) width / (float) height;

		if (viewRatio > imgRatio) {
			if (viewHgt > height) {
				scaleFromOriginal = 1;
				mBitmap = bitmap;
				previewFullWidth = width;
				previewFullHeight = height;
			} else {
				scaleFromOriginal = (float) viewHgt / (float) height;
				previewFullWidth = (int) (width * scaleFromOriginal + 0.5f);
				previewFullHeight = viewHgt;
				mBitmap = Bitmap.createScaledBitmap(bitmap, previewFullWidth, previewFullHeight, true);
				bitmap.recycle();
			}
		} else {
			if (viewWdt > width) {
				scaleFromOriginal = 1;
				mBitmap = bitmap;
				previewFullWidth = width;
				previewFullHeight = height;
			} else {
				scaleFromOriginal = (float) viewWdt / (float) width;
				previewFullWidth = viewWdt;
				previewFullHeight = (int) (height * scaleFromOriginal + 0.5f);
				mBitmap = Bitmap.createScaledBitmap(bitmap, previewFullWidth, previewFullHeight, true);
				bitmap.recycle();
			}
		}

		System.gc();
		orgPaddingY = (viewHgt - previewFullHeight) / 2;
		orgPaddingX = (viewWdt - previewFullWidth) / 2;
		orgPreviewWidth = previewFullWidth;
		orgPreviewHeight = previewFullHeight;

		// The existing RectF is updated in place, so references returned earlier by
		// getPosFromOriginal see the reset.
		posFromOriginal.top = 0;
		posFromOriginal.left = 0;
		posFromOriginal.right = width - 1;
		posFromOriginal.bottom = height - 1;
		zoomScaleFromOriginal = scaleFromOriginal;
	}

	public int getPaddingX() {
		return paddingX;
	}

	public int getPaddingY() {
		return paddingY;
	}

	public int getOrgPaddingX() {
		return orgPaddingX;
	}

	public int getOrgPaddingY() {
		return orgPaddingY;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int[] getInput() {
		return in;
	}

	public byte[] getMaskBuff() {
		return maskBuff;
	}

	public int[] getOutput() {
		return out;
	}

	public Rect getRoi() {
		return roi;
	}

	public void setRoi(Rect source) {
		roi = source;
	}

	public RectF getPosFromOriginal() {
		return posFromOriginal;
	}

	public float getScaleFromOriginal() {
		return scaleFromOriginal;
	}

	public void setPosFromOriginal(float left, float top, float right, float bottom) {
		posFromOriginal.left = left;
		posFromOriginal.top = top;
		posFromOriginal.right = right;
		posFromOriginal.bottom = bottom;
	}

	public void setZoomScaleFromOriginal(float scales) {
		// The zoom is relative to the fit scale. Example: fit 0.27 with scales 2 gives 0.54.
		zoomScaleFromOriginal = scaleFromOriginal * scales;
	}

	public float getZoomScaleFromOriginal() {
		return zoomScaleFromOriginal;
	}

	public int getPreviewFullWidth() {
		return previewFullWidth;
	}

	public int getPreviewFullHeight() {
		return previewFullHeight;
	}

	public int getOrgPreviewWidth() {
		return orgPreviewWidth;
	}

	public int getOrgPreviewHeight() {
		return orgPreviewHeight;
	}

	/**
	 * orgPreview* are not changed here. The padding is clamped at 0: a 2160-wide preview in a
	 * 1080-wide view gives -540, which becomes 0.
	 */
	public void setPreviewSize(int width, int height) {
		previewFullWidth = width;
		previewFullHeight = height;

		paddingY = (ViewHeight - previewFullHeight) / 2;
		if (paddingY < 0)
			paddingY = 0;

		paddingX = (ViewWidth - previewFullWidth) / 2;
		if (paddingX < 0)
			paddingX = 0;
	}

	public int getViewWidth() {
		return ViewWidth;
	}

	public int getViewHeight() {
		return ViewHeight;
	}

	private float toolScaleFromOriginal;

	/**
	 * Fits a second image into the view using the same rules as the main image, with
	 * toolScaleFromOriginal and its own padding. Its full pixels overwrite out with a stride of
	 * toolsWidth, and anotherBitmap is kept or recycled as in the constructor.
	 */
	public void setAnotherImage(Bitmap anotherBitmap) {
		toolsWidth = anotherBitmap.getWidth();
		toolsHeight = anotherBitmap.getHeight();
		anotherBitmap.getPixels(out, 0, toolsWidth, 0, 0, toolsWidth, toolsHeight);

		float fViewRatio = (float) ViewWidth / (float) ViewHeight;
		float fImgRatio = (float) toolsWidth / (float) toolsHeight;

		// Release the previous tool preview bitmap
		if (mToolBitmap != null) {
			mToolBitmap.recycle();
			mToolBitmap = null;
			System.gc();
		}

		if (fViewRatio > fImgRatio) {
			if (ViewHeight > toolsHeight) {
				toolScaleFromOriginal = 1;
				mToolBitmap = anotherBitmap;
				toolPreviewFullWidth = toolsWidth;
				toolPreviewFullHeight = toolsHeight;
			} else {
				toolScaleFromOriginal = (float) ViewHeight / (float) toolsHeight;
				toolPreviewFullWidth = (int) (toolsWidth * toolScaleFromOriginal + 0.5f);
				toolPreviewFullHeight = ViewHeight;
				// Scaled sides are kept at least 4 pixels. Example: a 4000x10 image in a 1080x1920
				// view scales by 0.27, giving a height of 10*0.27+0.5 = 3.2, truncated to 3 and
				// then raised to 4.
				if (toolPreviewFullWidth < 4)
					toolPreviewFullWidth = 4;
				if (toolPreviewFullHeight < 4)
					toolPreviewFullHeight = 4;
				mToolBitmap = Bitmap.createScaledBitmap(anotherBitmap, toolPreviewFullWidth, toolPreviewFullHeight, true);
				anotherBitmap.recycle();
			}
		} else {
			if (ViewWidth > toolsWidth) {
				toolScaleFromOriginal = 1;
				mToolBitmap = anotherBitmap;
				toolPreviewFullWidth = toolsWidth;
				toolPreviewFullHeight = toolsHeight;
			} else {
				toolScaleFromOriginal = (float) ViewWidth / (float) toolsWidth;
				toolPreviewFullWidth = ViewWidth;
				toolPreviewFullHeight = (int) (toolsHeight * toolScaleFromOriginal + 0.5f);
				if (toolPreviewFullWidth < 4)
					toolPreviewFullWidth = 4;
				if (toolPreviewFullHeight < 4)
					toolPreviewFullHeight = 4;
				mToolBitmap = Bitmap.createScaledBitmap(anotherBitmap, toolPreviewFullWidth, toolPreviewFullHeight, true);
				anotherBitmap.recycle();
			}
		}

		toolPaddingX = (ViewWidth - toolPreviewFullWidth) / 2;
		toolPaddingY = (ViewHeight - toolPreviewFullHeight) / 2;

		System.gc();
	}

	public Bitmap getPreviewToolBitmap() {
		return mToolBitmap;
	}

	public int getToolPaddingX() {
		return toolPaddingX;
	}

	public int getToolPaddingY() {
		return toolPaddingY;
	}

	public float getToolScaleFromOriginal() {
		return toolScaleFromOriginal;
	}

	public int getToolOrgPreviewWidth() {
		return toolPreviewFullWidth;
	}

	public int getToolOrgPreviewHeight() {
		return toolPreviewFullHeight;
	}

	public int getToolsWidth() {
		return toolsWidth;
	}

	public int getToolsHeight() {
		return toolsHeight;
	}

	/**
	 * Builds the preview-size framed image from mBitmap and records frameType, so a later
	 * getFrameBitmap renders the same frame at full size. Type 0 draws the instant-film bitmap
	 * stretched over a copy; types 1 and 2 draw a nine-patch over it. The result always reports
	 * true.
	 */
	public boolean makeFrameBitmap(int frameType) {
		mEffectFrameType = frameType;
		if (mFrameBitmap != null) {
			if (!mFrameBitmap.isRecycled()) {
				mFrameBitmap.recycle();
				mFrameBitmap = null;
				System.gc();
			}
		}

		Bitmap tmpBitmap = null;
		if (frameType == 0) {
			mFrameBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			tmpBitmap = Bitmap.createScaledBitmap(mInstantFilm, mFrameBitmap.getWidth(), mFrameBitmap.getHeight(), true);
			Canvas canvas = new Canvas(mFrameBitmap);
			canvas.drawBitmap(tmpBitmap, 0, 0, null);
		} else if (frameType == 1) {
			tmpBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			mMatte.setBounds(new Rect(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight()));

			mFrameBitmap = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mFrameBitmap);
			canvas.drawBitmap(tmpBitmap, 0, 0, null);
			mMatte.draw(canvas);
		} else if (frameType == 2) {
			tmpBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			mSolidBorder.setBounds(new Rect(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight()));

			mFrameBitmap = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mFrameBitmap);
			canvas.drawBitmap(tmpBitmap, 0, 0, null);
			mSolidBorder.draw(canvas);
		}

		// Centres the framed preview in the view the same way the main preview is padded.
		mFramePaddingX = (ViewWidth - mFrameBitmap.getWidth()) / 2;
		mFramePaddingY = (ViewHeight - mFrameBitmap.getHeight()) / 2;

		tmpBitmap.recycle();
		tmpBitmap = null;

		System.gc();

		return true;

	}

	public Bitmap getFramePreviewBitmap() {
		return mFrameBitmap;
	}

	/**
	 * Renders the last chosen frame at full resolution from in and hands the new bitmap to the
	 * caller. It returns null if makeFrameBitmap has never set a type from 0 to 2.
	 */
	public Bitmap getFrameBitmap() {
		Bitmap frameBitmap = null;
		Bitmap tmpBitmap = null;

		if (mEffectFrameType == 0) {
			tmpBitmap = Bitmap.createBitmap(in, width, height, Bitmap.Config.ARGB_8888);
			// Bitmap.createBitmap from an int array returns an immutable bitmap, which a Canvas
			// cannot draw into, so a mutable copy is made first.
			frameBitmap = tmpBitmap.copy(Bitmap.Config.ARGB_8888, true);

			if (tmpBitmap != null) {
				if (!tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
					tmpBitmap = null;
				}
			}
			tmpBitmap = Bitmap.createScaledBitmap(mInstantFilm, width, height, true);
			Canvas canvas = new Canvas(frameBitmap);
			canvas.drawBitmap(tmpBitmap, 0, 0, null);
		} else if (mEffectFrameType == 1) {
			tmpBitmap = Bitmap.createBitmap(in, width, height, Bitmap.Config.ARGB_8888);
			mMatte.setBounds(new Rect(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight()));

			frameBitmap = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(frameBitmap);
			canvas.drawBitmap(tmpBitmap, 0, 0, null);
			mMatte.draw(canvas);
		} else if (mEffectFrameType == 2) {
			tmpBitmap = Bitmap.createBitmap(in, width, height, Bitmap.Config.ARGB_8888);
			mSolidBorder.setBounds(new Rect(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight()));

			frameBitmap = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(frameBitmap);
			canvas.drawBitmap(tmpBitmap, 0, 0, null);
			mSolidBorder.draw(canvas);
		}

		// For type 0 this releases the scaled film bitmap; for types 1 and 2 it releases the
		// unframed source, which has already been drawn into frameBitmap.
		if (tmpBitmap != null) {
			if (!tmpBitmap.isRecycled()) {
				tmpBitmap.recycle();
				tmpBitmap = null;
			}
		}

		System.gc();

		return frameBitmap;
	}

	public int getFramePaddingX() {
		return mFramePaddingX;
	}

	public int getFramePaddingY() {
		return mFramePaddingY;
	}
}
