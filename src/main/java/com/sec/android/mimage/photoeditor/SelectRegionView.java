package com.sec.android.mimage.photoeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

class SelectRegionView extends ImageView {

	private static final String TAG = "PhotoEditor SelectRegionView";
	/************************************************************ Constants */
	public static final int NORMAL_MODE = 0;
	public static final int EFFECT_MODE = 1;
	public static final int ANOTHER_IMAGE = 1;

	public static final int OBJECTSEL_MODE = 2;

	public static final int TOOL_MODE = 3;
	public static final int COLOR_MODE = 4;
	public static final int CROP_MODE = 5;
	public static final int ROTATE_MODE = 6;
	public static final int SCALE_MODE = 7;
	public static final int FRAME_MODE = 8;
	public static final int SET_NO_ZOOM = 19;
	private static final int WIDTH = 0;
	private static final int HEIGHT = 1;

	// Touch states used to move and zoom the image
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int DRAG_MOVE = 3;

	/************************************************************ Variables */
	private PhotoEditorMainActivity mRoot = null;
	private Bitmap mBitmapMain = null;
	private Bitmap mBitmapLinearBlur = null;
	private int ImageViewWidth, ImageViewHeight;
	private int mMotionLeft, mMotionTop;
	private int mLinearBlurLeft, mLinearBlurTop;
	private int[] mSelect = null;
	private int mType;
	private int mScaleType;
	public PathThread mPathThread = null;

	private TiltThread mTiltThread = null;

	private TiltEventThread mTiltEventThread = null;
	public boolean bKillThread = false;

	private DoEraserThread mDoEraserThread = null;

	private CheckEraserThread mCheckEraserThread = null;

	private SelectTouchThread mSelectTouchThread = null;

	private android.graphics.drawable.NinePatchDrawable mArrowDrawable = null;
	private int mEditorCircleX, mEditorCircleY;
	private float mTouchX, mTouchY, mTouchedX, mTouchedY;
	private float mFrameStartAngle, mFrameEndAngle;
	private float cropAngle;
	private Bitmap mBitmapEditorCircle = null;

	private RectF mFrameRect = null;
	private Paint mFramePaint = null;
	private Bitmap mBitmapScalePoint = null;
	
	public Bitmap mBitmapRotateHandle1 = null;
	public Bitmap mBitmapRotateHandle2 = null;
	public Bitmap mBitmapRotateHandle3 = null;
	public Bitmap mBitmapRotateHandle4 = null;
	public Bitmap mBitmapHandleHorizontal = null;
	public Bitmap mBitmapHandleVertical = null;
	private ImageData mImageData = null;

	Point p = new Point();
	private EditorFilter mFilter = null;
	/**
	 * Dashes and gaps of 5px; the last value is the phase, an offset into the
	 * intervals array
	 */

	private DashPathEffect mPathEffect = new DashPathEffect(new float[] { 5, 5 }, 3);
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private RectF mScaleRect = null;
	private RectF mScaleRectTmp = null;

	private Matrix mScaleMatrix = new Matrix();

	private Matrix mScaleRectMatrix = new Matrix();

	private float mScaleValue = 1;
	private boolean mScaleFlag = false;
	private Matrix mFrameMatrix = new Matrix();

	private Matrix mCropFrameMatrix = new Matrix();
	private Matrix mCopyToFrameMatrix = new Matrix();

	private Matrix mRotMatrix = new Matrix();
	private boolean mFrameRotateFlag = false;

	private int mFrameResizeFlag = 0;
	private int mRotateIconWidth;
	private int mRotateIconHeight;

	private boolean mFrameMoveFlag = false;

	public ObjectSelFilter mObjectSelFilter = null;

	private RectF mToolImageRect = null;

	private RectF mToolFrameRect = null;

	private Matrix mToolImageMatrix = new Matrix();

	private Matrix mToolFrameMatrix = new Matrix();

	private boolean mToolRotateFlag = false;

	private int mToolResizeFlag = 0;

	private boolean mToolMoveFlag = false;

	private float toolAngle = 0;

	private float curToolAngle = 0;

	private float mToolStartAngle, mToolEndAngle;
	private float curAngle;

	private float mArrowDegrees = 0;
	
	private float mScaleY = 1;

	private int mActivityWidth;
	private int mActivityHeight;

	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private Matrix savedMatrix2 = new Matrix();

	int mZoomMode = 0;

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	private Paint mMainPaint = new Paint();

	private boolean mIsTouch = false;

	private boolean mOutSide = false;

	private FileData mFileData = null;

	public int touch_state = 0;

	public boolean isTiltFirstTouch = false;

	public boolean flagOnDraw = true;

	private Path mPath = new Path();

	private FrameView mFrame = null;

	ToolFilter mToolFilter = null;

	private GestureDetector mGestureDetector = null;

	private Bitmap objBitmap = null;

	private boolean mDrawArrow = false;

	Rect mBitmapRect = new Rect();

	private boolean mSelectZoom = false;

	private Toast mToast = null;

	private boolean mEnablePathThread = true;

	private boolean mTouchDownInsideView = false;

	Matrix objRectMatrix = new Matrix();

	Rect r = new Rect();

	RectF frameRectTemp = new RectF();

	Point temp_p = new Point();

	private boolean mRunningThread = false;

	private boolean mIsMultiTouchStart = false;

	private float firstDownPosX = 0;
	private float firstDownPosY = 0;

	private MotionEvent preEvent = null;
	private MotionEvent curEvent = null;

	private int mSelectZoomPreState = -1;

	private boolean mTouch = false;

	private boolean mDoneEraserFlag = true;

	private boolean mCancelEraserFlag = false;

	/************************************************************ Constructor */
	public SelectRegionView(PhotoEditorMainActivity root, ObjectSelFilter f, FrameView frame,
			GestureDetector gestureDetector) {
		// The view is built on the application context, while activity calls go through mRoot.
		super(root.getApplicationContext());
		mRoot = root;

		mPaint.setColor(Color.BLACK);
		mPaint.setPathEffect(mPathEffect);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);

		mBitmapMain = null;

		mBitmapLinearBlur = BitmapFactory.decodeResource(getResources(), R.drawable.photoeditor_linearblur);
		
		mBitmapHandleHorizontal = BitmapFactory.decodeResource(getResources(), R.drawable.photoeditor_handle_horizontal);
		
		mBitmapHandleVertical = BitmapFactory.decodeResource(getResources(), R.drawable.photoeditor_handle_vertical);
		
		mBitmapRotateHandle1 = BitmapFactory.decodeResource(getResources(), R.drawable.photoeditor_rotate_handle_1);		
		mBitmapRotateHandle2 = BitmapFactory.decodeResource(getResources(), R.drawable.photoeditor_rotate_handle_2);
		mBitmapRotateHandle3 = BitmapFactory.decodeResource(getResources(), R.drawable.photoeditor_rotate_handle_3);
		mBitmapRotateHandle4 = BitmapFactory.decodeResource(getResources(), R.drawable.photoeditor_rotate_handle_4);

		mRotateIconWidth = frame.getRotateIconWidth();
		mRotateIconHeight = frame.getRotateIconHeight();

		mArrowDrawable = (android.graphics.drawable.NinePatchDrawable) mRoot.getResources().getDrawable(
				R.drawable.arrow_up);

		mBitmapEditorCircle = BitmapFactory.decodeResource(getResources(), R.drawable.editor_circle);

		mFrameRect = new RectF();

		mToolImageRect = new RectF();

		mToolFrameRect = new RectF();

		mFramePaint = new Paint();
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setColor(0xFF00C0FF);

		mScaleRect = new RectF();

		mScaleRectTmp = new RectF();

		mObjectSelFilter = f;

		mMainPaint.setFilterBitmap(true);

		bKillThread = false;

		mFrame = frame;

		mGestureDetector = gestureDetector;

		Display display = mRoot.getWindowManager().getDefaultDisplay();
		
		mActivityWidth =  display.getWidth();
		// The usable height excludes two action bar heights. It is measured once, at construction.
		mActivityHeight = display.getHeight() - (mRoot.getActionBar().getHeight()*2);
		

		mTouchDownInsideView = false;
	}

	public PhotoEditorMainActivity getEditorView() {
		return mRoot;
	}

	public void setViewType(int type) {
		mType = type;
	}

	/**
	 * The value is stored as the popup scale. Both this view and the frame view are redrawn.
	 */
	public void setScalePercentage(float degree) {
		mImageData.setScale_popup(degree);
		mRoot.closemScaleDialog();
		invalidate();
		mFrame.invalidate();
	}

	public float getCurrentScaleValue() {
		return mImageData.getScaleScale();
	}

	public void resetMainMatrix() {
		matrix.reset();
		// The main matrix restarts as a pure translation by the image padding.
		matrix.setTranslate(mImageData.getPaddingX(), mImageData.getPaddingY());
		setMode(0);
	}

	public void changeViewSize(int width, int height) {
		ImageViewWidth = width;
		ImageViewHeight = height;
		mImageData.changeViewSize(width, height);
		setImageBitmap(mImageData.getBitmap());
		// One int per view pixel, reallocated on every size change. A 1080x1920 view needs
		// 2,073,600 entries.
		mSelect = new int[ImageViewWidth * ImageViewHeight];
		matrix.setTranslate(mImageData.getPaddingX(), mImageData.getPaddingY());
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// The previous bitmap is owned here and recycled, so callers must not keep using it after
		// handing in a new one.
		if (mBitmapMain != null) {
			mBitmapMain.recycle();
			mBitmapMain = null;
		}
		mBitmapMain = bitmap;

		// Crop, rotate and scale views restart from the untransformed image
		if (mType == CROP_MODE) {
			matrix.reset();
			matrix.setTranslate(mImageData.getPaddingX(), mImageData.getPaddingY());
			setMode(0);
		} else if (mType == ROTATE_MODE) {
			matrix.reset();
			matrix.setTranslate(mImageData.getPaddingX(), mImageData.getPaddingY());
			mRotMatrix.reset();
			mImageData.destroyRotateBitmap();
			setMode(0);
		} else if (mType == SCALE_MODE) {
			matrix.reset();
			matrix.setTranslate(mImageData.getPaddingX(), mImageData.getPaddingY());
			setMode(0);
		}
		// An empty message to the activity handler follows every bitmap swap, after the matrix
		// reset.
		mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
	}

	public void setImageBitmapForUnRedo(Bitmap bitmap) {
		if (mBitmapMain != null) {
			mBitmapMain.recycle();
			mBitmapMain = null;
		}
		mBitmapMain = bitmap;
		// Resets the matrix for every view type, not just crop, rotate and scale.
		matrix.reset();
		matrix.setTranslate(mImageData.getPaddingX(), mImageData.getPaddingY());
		setMode(0);
		mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
	}

	public void setImageData(ImageData imgData, ViewGroup.LayoutParams layoutParams) {
		mImageData = imgData;
		// Unlike setImageBitmap, this replaces the bitmap without recycling the previous one.
		mBitmapMain = imgData.getBitmap();
		matrix.setTranslate(imgData.getPaddingX(), imgData.getPaddingY());
		ImageViewWidth = layoutParams.width;
		ImageViewHeight = layoutParams.height;
		// Sized from the layout params, so this buffer must be rebuilt whenever the view size
		// changes.
		mSelect = new int[ImageViewWidth * ImageViewHeight];
		// Centers the linear blur bitmap in the view. The offset goes negative when the bitmap is
		// larger than the view.
		mLinearBlurLeft = (layoutParams.width - mBitmapLinearBlur.getWidth()) / 2;
		mLinearBlurTop = (layoutParams.height - mBitmapLinearBlur.getHeight()) / 2;

		// Initial frame: half the image size, centered on the image
		mFrameRect.left = imgData.getOrgPaddingX() + (mBitmapMain.getWidth() - mBitmapMain.getWidth() / 2) / 2;
		mFrameRect.top = imgData.getOrgPaddingY() + (mBitmapMain.getHeight() - mBitmapMain.getHeight() / 2) / 2;
		// Integer halving drops odd pixels. For an 801x601 bitmap the frame is 400x300, inset 200
		// and 150 from the original padding.
		mFrameRect.right = mFrameRect.left + mBitmapMain.getWidth() / 2;
		mFrameRect.bottom = mFrameRect.top + mBitmapMain.getHeight() / 2;
		mFrameStartAngle = 0;

		mScaleRect.left = mImageData.getOrgPaddingX();
		mScaleRect.top = mImageData.getOrgPaddingY();
		// Right and bottom edges are inclusive, hence the -1. A 640-pixel-wide preview gives right
		// = left + 639.
		mScaleRect.right = mScaleRect.left + mImageData.getPreviewFullWidth() - 1;
		mScaleRect.bottom = mScaleRect.top + mImageData.getPreviewFullHeight() - 1;
		mScaleRectTmp.left = mScaleRect.left;
		mScaleRectTmp.top = mScaleRect.top;
		mScaleRectTmp.right = mScaleRect.right;
		mScaleRectTmp.bottom = mScaleRect.bottom;
	}

	public void setFileData(FileData filedata) {
		mFileData = filedata;
	}

	public EditorFilter getFilter() {
		return mFilter != null ? mFilter : null;
	}

	class TiltThread extends Thread {

		public TiltThread() {
			// Cleared on the creating thread, before start, so a touch that arrives before the
			// first check is not lost.
			isTiltFirstTouch = false;
		}

		@Override
		public void run() {
			// Wait up to ten times 300ms for a first touch
			for (int i = 0; i < 10; i++) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (isTiltFirstTouch) {
					break;
				}
			}

			// Without a touch inside the window, the touch state drops to NONE and the plain
			// preview is requested.
			if (!isTiltFirstTouch) {
				touch_state = 0;
				if (mImageData != null) {
					mImageData.setPreviewDraw();
				}
				if (mRoot != null)
					mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
			}
		}
	}

	class TiltEventThread extends Thread {
		/**
		 * Cast when the thread object is built. mFilter must then already be an EffectFilter.
		 */
		EffectFilter f = (EffectFilter) mFilter;
		float x, y;

		public TiltEventThread(float x, float y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public void run() {
			try {
				sleep(300);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			// The blur is applied only if the touch is still in the DRAG state 300ms later, so
			// quick taps are ignored.
			if (touch_state == 1) {
				f.setTiltBlur(x, y, 0, 0);
				mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
			}
		}
	}

	class DoEraserThread extends Thread {
		public DoEraserThread() {
			// The flags are reset when the thread is created. run clears the done flag only while
			// the filter calls execute.
			mDoneEraserFlag = true;
			mCancelEraserFlag = false;
		}

		@Override
		public void run() {
			if (mToolFilter != null) {
				mDoneEraserFlag = false;
				// The done button is disabled here and is not re-enabled by this thread.
				mRoot.setDoneButton(false);
				// The two context filter calls run in this order on the worker thread.
				mToolFilter.applyContextFilter(48);
				mToolFilter.applyContextFilter(43);
			}

			// Set even when there is no tool filter, so the flag never stays false after run ends.
			mDoneEraserFlag = true;
		}
	}

}
