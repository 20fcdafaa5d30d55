package com.sec.android.mimage.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.sec.android.mimage.photoeditor.jni.MIColor;
import com.sec.android.mimage.photoeditor.jni.MITool;

/**
 * Image view behind crop, rotate, resize and the object tools (copy, copy to another, eraser). It
 * keeps the view-space matrices and rectangles that each mode draws with. Most of them are offset
 * by the preview padding.
 * <p>
 * Touch handling for a crop frame: mFrameRect is kept in the frame's own axes and mFrameMatrix
 * maps it onto the view, while mImageData supplies the preview bounds the mapped frame has to stay
 * inside.
 * <p>
 * ImageView that handles touches for the selection tool: erasing into the mask and moving,
 * resizing or rotating the tool frame.
 */
class SelectRegionView extends ImageView {

	/**
	 * Log tag; in the shown code only calcDistance logs with it.
	 */
	private static final String TAG = "PhotoEditor SelectRegionView";
	/************************************************************ Constants */
	public static final int NORMAL_MODE = 0;
	/**
	 * Effect mode: onDraw draws guides for the motion and tilt-shift effects, and onTouchEvent
	 * routes touches to EffectFilterTouch.
	 */
	public static final int EFFECT_MODE = 1;
	public static final int ANOTHER_IMAGE = 1;

	/**
	 * Selection mode: touches go to ObjectSelFilterTouch. PathThread animates the contour only in
	 * this mode and in NORMAL_MODE.
	 */
	public static final int OBJECTSEL_MODE = 2;

	/**
	 * Tool mode: onTouchEvent handles touches itself only when copying to another image outside
	 * its transform mode. Otherwise it returns false so the event is not consumed here.
	 */
	public static final int TOOL_MODE = 3;
	public static final int COLOR_MODE = 4;
	/**
	 * Crop mode: onTouchEvent returns false for these events. The public CropFilterTouch is the
	 * method that moves, resizes and rotates the frame.
	 */
	public static final int CROP_MODE = 5;
	public static final int ROTATE_MODE = 6;
	public static final int SCALE_MODE = 7;
	public static final int FRAME_MODE = 8;
	/**
	 * Accepted only by setMode. It resets the zoom to the padding translation, re-clamps it and
	 * clears the selection preview, without changing the drawing branch the way the other modes
	 * do.
	 */
	public static final int SET_NO_ZOOM = 19;
	private static final int WIDTH = 0;
	private static final int HEIGHT = 1;

	// Touch states used to move and zoom the image
	static final int NONE = 0;
	/**
	 * Values stored in mZoomMode: DRAG pans from the saved matrix and ZOOM pinches from it.
	 */
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int DRAG_MOVE = 3;

	/************************************************************ Variables */
	private PhotoEditorMainActivity mRoot = null;
	/**
	 * Main bitmap drawn through matrix when ImageData asks for bitmap drawing. setImageBitmap and
	 * setImageBitmapForUnRedo recycle the previous instance before storing a new one, so this view
	 * owns it.
	 */
	private Bitmap mBitmapMain = null;
	private Bitmap mBitmapLinearBlur = null;
	/**
	 * View size taken from the layout params. It is also the row stride of mSelect, of the preview
	 * mask and of the preview pixel buffers, so pixel (x, y) sits at y * ImageViewWidth + x.
	 */
	private int ImageViewWidth, ImageViewHeight;
	/**
	 * Last touch point of a motion-effect gesture; onDraw rotates the arrow about it.
	 */
	private int mMotionLeft, mMotionTop;
	/**
	 * Top-left of the effect guide bitmap. onDraw draws the guide only while the left value is
	 * positive, and motionEffectTouch sets it negative on a down to hide the guide during a drag.
	 */
	private int mLinearBlurLeft, mLinearBlurTop;
	/**
	 * One ARGB pixel per view pixel, drawn with alpha over the image on every frame.
	 * ObjectSelFilter.contour writes the selection outline into it, and clearSelectPreview zeroes
	 * it.
	 */
	private int[] mSelect = null; //Select Selection Image
	/**
	 * Picks both the onDraw branch and the touch handler. setViewType and setFilterPreview set it
	 * directly; setMode also prepares the matrices and rectangles of the mode.
	 */
	private int mType;                  // mode type
	/**
	 * Which scale-rectangle corner a drag started on: 0 top-left, 1 top-right, 2 bottom-left, 3
	 * bottom-right.
	 */
	private int mScaleType;
	/**
	 * Contour animation thread. A thread ends once bKillThread is set or this field no longer
	 * refers to it, so setting the flag and nulling the field together stops it.
	 */
	public PathThread mPathThread = null;

	private TiltThread mTiltThread = null;

	private TiltEventThread mTiltEventThread = null;
	/**
	 * Loop guard read by PathThread. It is cleared only when a new PathThread is about to start.
	 */
	public boolean bKillThread = false;

	private DoEraserThread mDoEraserThread = null; // Thread for eraser tool

	private CheckEraserThread mCheckEraserThread = null; // Checking thread for eraser tool

	private SelectTouchThread mSelectTouchThread = null; // for selection

	// Motion Effect
	private android.graphics.drawable.NinePatchDrawable mArrowDrawable = null;
	/**
	 * Top-left of the circle bitmap, placed on a down so that the circle is centred on the finger.
	 */
	private int mEditorCircleX, mEditorCircleY;
	/**
	 * Volatile because the UI thread writes the current touch and SelectTouchThread reads it in
	 * its loop. That thread also writes mTouchX and mTouchY back when it snaps a point to the
	 * preview edge.
	 */
	private volatile float mTouchX, mTouchY, mTouchedX, mTouchedY;
	/**
	 * Touch handlers update the end angle. onDraw rotates by end minus start and then sets start
	 * to end, so each draw applies only the turn made since the previous draw.
	 */
	private float mFrameStartAngle, mFrameEndAngle;
	/**
	 * The rotation increment applied by the most recent crop draw.
	 */
	private float cropAngle;
	private Bitmap mBitmapEditorCircle = null;

	/**
	 * Crop frame in its own unrotated axes. mFrameMatrix maps it onto the view, and getCropBitmap
	 * converts the mapped corners to original-image pixels.
	 */
	private RectF mFrameRect = null;
	/**
	 * Stroke paint for the crop, tool and scale frame outlines.
	 */
	private Paint mFramePaint = null;
	private Bitmap mBitmapScalePoint = null;
	
	/**
	 * Handle bitmaps. onDraw draws the tool overlay only while all six of them are non-null, and
	 * Destroy recycles and nulls them.
	 */
	public Bitmap mBitmapRotateHandle1 = null;
	public Bitmap mBitmapRotateHandle2 = null;
	public Bitmap mBitmapRotateHandle3 = null;
	public Bitmap mBitmapRotateHandle4 = null;
	public Bitmap mBitmapHandleHorizontal = null;
	public Bitmap mBitmapHandleVertical = null;
	/**
	 * Source of paddings, preview sizes, zoom state and the pixel and mask buffers. Almost every
	 * method dereferences it, so setImageData has to be called before the first draw or mode
	 * change.
	 */
	private ImageData mImageData = null;

	/**
	 * Point reused by SelectTouchThread for every sample it passes to ObjectSelFilter.
	 */
	Point p = new Point();
	private EditorFilter mFilter = null;
	/**
	 * Dashes and gaps of 5px; the last value is the phase, an offset into the
	 * intervals array
	 */

	private DashPathEffect mPathEffect = new DashPathEffect(new float[] { 5, 5 }, 3);
	/**
	 * Black dashed one-pixel stroke used to outline a rectangle, oval or lasso selection.
	 */
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * The whole preview in view coordinates; right and bottom are the last pixel, hence the - 1
	 * where it is set. The Tmp copy holds the same rectangle after the current scale, and
	 * ScaleTouch tests its corners.
	 */
	private RectF mScaleRect = null;
	private RectF mScaleRectTmp = null;

	/**
	 * Rebuilt in each scale-mode draw: it translates the scale bitmap to the preview padding, then
	 * scales it about the centre of mScaleRect.
	 */
	private Matrix mScaleMatrix = new Matrix();

	/**
	 * Scales only, about the same centre, because mScaleRect is already in view coordinates.
	 */
	private Matrix mScaleRectMatrix = new Matrix();

	/**
	 * Factor that ScaleTouch passes to ImageData.setScale after each event. onDraw resets it to 1,
	 * so an event that computes no new factor passes 1.
	 */
	private float mScaleValue = 1;
	private boolean mScaleFlag = false;
	//crop 
	private Matrix mFrameMatrix = new Matrix();

	/**
	 * Handle matrix given to FrameView. It follows mFrameMatrix through every move and rotation,
	 * but it rotates about a point 20 and 15 px away from the frame centre.
	 */
	private Matrix mCropFrameMatrix = new Matrix();
	//copytoanother
	private Matrix mCopyToFrameMatrix = new Matrix();

	/**
	 * Places the rotate-preview bitmap; doRotate rebuilds it from the current degree and scale.
	 */
	private Matrix mRotMatrix = new Matrix();
	private boolean mFrameRotateFlag = false;

	/**
	 * Crop handle being dragged: 1 top, 2 right, 3 bottom, 4 left, 5 top-left, 6 bottom-left, 7
	 * bottom-right, 0 none. The top-right corner is the rotate handle, so it has no resize code.
	 */
	private int mFrameResizeFlag = 0;
	/**
	 * Handle icon size from FrameView; the touch hit boxes are built from half of it plus a
	 * margin.
	 */
	private int mRotateIconWidth;
	private int mRotateIconHeight;

	private boolean mFrameMoveFlag = false;

	public ObjectSelFilter mObjectSelFilter = null;

	//Tool image 
	private RectF mToolImageRect = null;

	/**
	 * Outline of the copied object in tool-frame axes. Resizing changes this rectangle directly,
	 * while mToolImageRect stays at the object size and mToolImageMatrix is pre-scaled instead.
	 */
	private RectF mToolFrameRect = null;

	/**
	 * Places objBitmap on the view; moves, resizes and rotations all act on this matrix.
	 */
	private Matrix mToolImageMatrix = new Matrix();

	/**
	 * Maps mToolFrameRect onto the view. It is translated and rotated like the image matrix but
	 * never scaled.
	 */
	private Matrix mToolFrameMatrix = new Matrix();

	private boolean mToolRotateFlag = false;

	/**
	 * Tool handle being dragged, using the same codes as mFrameResizeFlag.
	 */
	private int mToolResizeFlag = 0;

	private boolean mToolMoveFlag = false;

	/**
	 * Tool rotation applied by the most recent draw; curToolAngle is the running total, kept
	 * between 0 and 360.
	 */
	private float toolAngle = 0;

	private float curToolAngle = 0;

	private float mToolStartAngle, mToolEndAngle;
	/**
	 * Running total of the committed crop rotation. Resize drags are turned by its negative into
	 * frame axes, and getCropBitmap uses it to straighten the crop.
	 */
	private float curAngle;

	/**
	 * Rotation in degrees applied to the canvas before the motion arrow is drawn.
	 */
	private float mArrowDegrees = 0;
	
	/**
	 * Vertical stretch of the arrow drawable, kept at 1 or more.
	 */
	private float mScaleY = 1;

	/**
	 * Display width and display height minus twice the action bar height. Crop, scale and
	 * copy-to-original touches subtract half the difference from the view size to reach view
	 * coordinates.
	 */
	private int mActivityWidth;
	private int mActivityHeight;

	// Zoom & Pan Selection
	private Matrix matrix = new Matrix();
	/**
	 * savedMatrix is the zoom matrix at the start of a gesture, and each move rebuilds matrix from
	 * it. savedMatrix2 is the last matrix matrixTurning accepted, which it falls back to when a
	 * zoom goes past 3x.
	 */
	private Matrix savedMatrix = new Matrix();
	private Matrix savedMatrix2 = new Matrix();

	/**
	 * Takes NONE, DRAG or ZOOM.
	 */
	int mZoomMode = NONE;  // 0 is not zoom mode, 2 is zoom mode

	// Remember some things for zooming
	PointF start = new PointF();
	/**
	 * Midpoint of the two fingers, used as the pivot of a pinch.
	 */
	PointF mid = new PointF();
	/**
	 * Finger spacing at the start of a pinch, or at the previous move where a handler measures the
	 * change step by step.
	 */
	float oldDist = 1f;

	/**
	 * Filtering is enabled so that scaled draws of the main bitmap are smoothed.
	 */
	private Paint mMainPaint = new Paint();

	/**
	 * True between a down and an up inside the preview in motion-effect mode; onDraw draws the
	 * circle or the arrow only while it is set.
	 */
	private boolean mIsTouch = false;

	/**
	 * Set when the first sample of a selection stroke falls inside the preview. Only then do later
	 * moves and the final actionUp reach the filter.
	 */
	private boolean mOutSide = false;

	/**
	 * Holds the edit history; updateAppliedImage pushes the input pixels onto it after a save.
	 */
	private FileData mFileData = null;

	/**
	 * Tilt-shift touch state: 0 idle, 1 one finger down, 2 pinching, 3 one finger dragging, -1
	 * after a second finger lifts. onDraw shades the band only while it is non-zero.
	 */
	public int touch_state = 0;

	/**
	 * Set by every tilt-shift down; TiltThread checks it while it waits.
	 */
	public boolean isTiltFirstTouch = false;

	/**
	 * False from the start of onDraw until its last line.
	 */
	public boolean flagOnDraw = true;

	/**
	 * Lasso path that SelectTouchThread builds point by point; onDraw strokes it in lasso mode.
	 */
	private Path mPath = new Path();

//	frame overlay: border, scale points and crop handles
	private FrameView mFrame = null;

	ToolFilter mToolFilter = null;

	/**
	 * Receives every event of the selection mode before this view handles it.
	 */
	private GestureDetector mGestureDetector = null;

	//bitmap drawn in tool mode
	private Bitmap objBitmap = null;

	/**
	 * Becomes true once the finger leaves the circle, and then the arrow replaces the circle until
	 * the up.
	 */
	private boolean mDrawArrow = false;

	/**
	 * Clip rectangle reused by onDraw so that no Rect is allocated per frame.
	 */
	Rect mBitmapRect = new Rect();

	/**
	 * True from the moment a second finger lands in selection mode. Single-finger events are
	 * ignored until an up arrives with one pointer left.
	 */
	private boolean mSelectZoom = false;

	private Toast mToast = null;

	/**
	 * PathThread skips contour drawing while this is false; updateAppliedImage clears it while
	 * wiping mSelect.
	 */
	private boolean mEnablePathThread = true;

	/**
	 * A motion-effect gesture is tracked only when its down landed inside the preview.
	 */
	private boolean mTouchDownInsideView = false;

	/**
	 * Scratch objects for ToolCopyToAnotherErase. frameRectTemp and r are computed on each down
	 * and reused by the moves of the same gesture.
	 */
	Matrix objRectMatrix = new Matrix();

	Rect r = new Rect();

	RectF frameRectTemp = new RectF();

	Point temp_p = new Point();

	/**
	 * True while a SelectTouchThread is running; killSelectThread spins until the thread clears
	 * it.
	 */
	private volatile boolean mRunningThread = false;

	/**
	 * While true, selection-mode events go to the two-finger pan and zoom branch; a pointer up
	 * clears it.
	 */
	private boolean mIsMultiTouchStart = false;

	/**
	 * Where the selection stroke started. The paused selection thread is released only after a
	 * move of more than 20 px on either axis.
	 */
	private float firstDownPosX = 0;
	private float firstDownPosY = 0;

	/**
	 * Copies obtained from MotionEvent.obtain. Each copy is recycled before it is replaced, and
	 * the previous copy is what finger movement is measured against.
	 */
	private MotionEvent preEvent = null;
	private MotionEvent curEvent = null;

	/**
	 * Last two-finger gesture: -1 none, 0 pan, 1 pinch. It is repeated when both fingers barely
	 * moved.
	 */
	private int mSelectZoomPreState = -1;

	/**
	 * Read by the SelectTouchThread loop, which samples for as long as it is true.
	 */
	private volatile boolean mTouch = false;

	/**
	 * False only while DoEraserThread is inside its eraser calls; CheckEraserThread waits on it
	 * during a cancel.
	 */
	private boolean mDoneEraserFlag = true;

	/**
	 * Set by cancelToolsProcessing. CheckEraserThread checks it before each poll.
	 */
	private boolean mCancelEraserFlag = false; // Flag for eraser tool.

	/************************************************************ Constructor */
	public SelectRegionView(PhotoEditorMainActivity root, ObjectSelFilter f, FrameView frame,
			GestureDetector gestureDetector) {
		// Built on the application context; mRoot keeps the activity for dialogs, handlers and
		// views.
		super(root.getApplicationContext());
		mRoot = root;

		// mPaint is configured once here and used for the selection outlines.
		mPaint.setColor(Color.BLACK);
		mPaint.setPathEffect(mPathEffect);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);

		mBitmapMain = null;

		// Every decoded resource is recycled in Destroy.
		mBitmapLinearBlur = BitmapFactory.decodeResource(getResources(), R.drawable.photoeditor_linearblur);
		
		mBitmapHandleHorizontal = BitmapFactory.decodeResource(getResources(), R.drawable.photoeditor_handle_horizontal);
		
		mBitmapHandleVertical = BitmapFactory.decodeResource(getResources(), R.drawable.photoeditor_handle_vertical);
		
		mBitmapRotateHandle1 = BitmapFactory.decodeResource(getResources(), R.drawable.photoeditor_rotate_handle_1);		
		mBitmapRotateHandle2 = BitmapFactory.decodeResource(getResources(), R.drawable.photoeditor_rotate_handle_2);
		mBitmapRotateHandle3 = BitmapFactory.decodeResource(getResources(), R.drawable.photoeditor_rotate_handle_3);
		mBitmapRotateHandle4 = BitmapFactory.decodeResource(getResources(), R.drawable.photoeditor_rotate_handle_4);

		// Handle hit boxes in every touch handler are sized from these two values.
		mRotateIconWidth = frame.getRotateIconWidth();
		mRotateIconHeight = frame.getRotateIconHeight();

		// Cast to NinePatchDrawable so that the arrow can be stretched to any height; its minimum
		// size is the unstretched arrow.
		mArrowDrawable = (android.graphics.drawable.NinePatchDrawable) mRoot.getResources().getDrawable(
				R.drawable.arrow_up);

		mBitmapEditorCircle = BitmapFactory.decodeResource(getResources(), R.drawable.editor_circle);

		mFrameRect = new RectF();

		mToolImageRect = new RectF();

		mToolFrameRect = new RectF();

		// Stroke-only paint, so the frames are outlined and not filled.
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

		// Display size in pixels. The height removes twice the action bar height, which gives the
		// area these touch offsets assume the view is centred in.
		Display display = mRoot.getWindowManager().getDefaultDisplay();
		
		mActivityWidth =  display.getWidth();
		mActivityHeight = display.getHeight() - (mRoot.getActionBar().getHeight()*2);
		

		mTouchDownInsideView = false;
	}

	public PhotoEditorMainActivity getEditorView() {
		return mRoot;
	}

	/**
	 * Sets only the mode value, without the per-mode setup that setMode performs.
	 */
	public void setViewType(int type) {
		mType = type;
	}

	/**
	 * Hands the chosen percentage to ImageData, closes the scale dialog and redraws both this view
	 * and the FrameView overlay.
	 */
	public void setScalePercentage(float scale) {
		mImageData.setScale_popup(scale);
		mRoot.closemScaleDialog();
		invalidate();
		mFrame.invalidate();
	}

	public float getCurrentScaleValue() {
		return mImageData.getScaleScale();
	}

	/**
	 * Drops any zoom or pan, keeping only the current padding offset, then returns to normal mode
	 * through setMode.
	 */
	public void resetMainMatrix() {
		matrix.reset();
		matrix.setTranslate(mImageData.getPaddingX(), mImageData.getPaddingY());
		setMode(NORMAL_MODE);
	}

	/**
	 * Reallocates mSelect for the new size, so any drawn contour is lost. setImageBitmap recycles
	 * the old main bitmap and posts a redraw message.
	 */
	public void changeViewSize(int width, int height) {
		ImageViewWidth = width;
		ImageViewHeight = height;
		mImageData.changeViewSize(width, height);
		setImageBitmap(mImageData.getBitmap());
		mSelect = new int[ImageViewWidth * ImageViewHeight];
		matrix.setTranslate(mImageData.getPaddingX(), mImageData.getPaddingY());
	}

	/**
	 * Takes ownership of bitmap: the previous one is recycled first, so a caller must not keep
	 * using the bitmap it handed over earlier.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		if (mBitmapMain != null) {
			mBitmapMain.recycle();
			mBitmapMain = null;
		}
		mBitmapMain = bitmap;

		// Crop, rotate and scale views restart from the untransformed image
		if (mType == CROP_MODE) {
			// Crop, rotate and scale each end with setMode(NORMAL_MODE), so replacing the bitmap
			// in any of them also leaves that mode.
			matrix.reset();
			matrix.setTranslate(mImageData.getPaddingX(), mImageData.getPaddingY());
			setMode(NORMAL_MODE);
		} else if (mType == ROTATE_MODE) {
			matrix.reset();
			matrix.setTranslate(mImageData.getPaddingX(), mImageData.getPaddingY());
			// Rotate mode also drops its rotation matrix and the rotate bitmap held by ImageData.
			mRotMatrix.reset();
			mImageData.destroyRotateBitmap();
			setMode(NORMAL_MODE);
		} else if (mType == SCALE_MODE) {
			matrix.reset();
			matrix.setTranslate(mImageData.getPaddingX(), mImageData.getPaddingY());
			setMode(NORMAL_MODE);
		}
		// An empty message to the activity handler, which the other redraw paths in this class
		// also post.
		mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
	}

	/**
	 * Same as setImageBitmap but always resets the zoom and returns to normal mode, whatever the
	 * current mode.
	 */
	public void setImageBitmapForUnRedo(Bitmap bitmap) {
		if (mBitmapMain != null) {
			mBitmapMain.recycle();
			mBitmapMain = null;
		}
		mBitmapMain = bitmap;
		matrix.reset();
		matrix.setTranslate(mImageData.getPaddingX(), mImageData.getPaddingY());
		setMode(NORMAL_MODE);
		mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
	}

	/**
	 * Must run before any draw or mode change. It binds the data, sizes mSelect to the layout,
	 * centres the guide bitmap and places the initial crop frame and scale rectangle.
	 */
	public void setImageData(ImageData imgData, ViewGroup.LayoutParams layoutParams) {
		mImageData = imgData;
		mBitmapMain = imgData.getBitmap();
		matrix.setTranslate(imgData.getPaddingX(), imgData.getPaddingY());
		ImageViewWidth = layoutParams.width;
		ImageViewHeight = layoutParams.height;
		mSelect = new int[ImageViewWidth * ImageViewHeight];
		// The guide is centred in the view. For example, a 720-wide view and a 100-wide guide give
		// a left of 310.
		mLinearBlurLeft = (layoutParams.width - mBitmapLinearBlur.getWidth()) / 2;
		mLinearBlurTop = (layoutParams.height - mBitmapLinearBlur.getHeight()) / 2;

		// Initial frame: half the image size, centered on the image
		mFrameRect.left = imgData.getOrgPaddingX() + (mBitmapMain.getWidth() - mBitmapMain.getWidth() / 2) / 2;
		// For an 800 x 600 bitmap, left = orgPaddingX + (800 - 400) / 2 = orgPaddingX + 200 and
		// top = orgPaddingY + 150, with a size of 400 x 300.
		mFrameRect.top = imgData.getOrgPaddingY() + (mBitmapMain.getHeight() - mBitmapMain.getHeight() / 2) / 2;
		mFrameRect.right = mFrameRect.left + mBitmapMain.getWidth() / 2;
		mFrameRect.bottom = mFrameRect.top + mBitmapMain.getHeight() / 2;
		mFrameStartAngle = 0;

		// The scale rectangle starts as the whole preview, and Tmp starts as the same rectangle so
		// that corner hit tests work before the first scale draw.
		mScaleRect.left = mImageData.getOrgPaddingX();
		mScaleRect.top = mImageData.getOrgPaddingY();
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
		return mFilter;
	}

	// curAngle keeps the accumulated crop rotation between draws.
	protected void onDraw(Canvas canvas){ 
    	
    	// Cleared here and set again on the last line, so it reads false only while a draw is in
    	// progress.
    	flagOnDraw = false;
    	// Rotate mode draws only the rotate bitmap and frame mode only the frame preview. Every
    	// other mode draws the main image and the selection overlay before its own extras.
    	if(mType == ROTATE_MODE) {
    		if(mImageData.getRotateBitmap() != null){
    				canvas.drawBitmap(mImageData.getRotateBitmap(), mRotMatrix, null);
    		}
    	}
    	else if(mType == FRAME_MODE){
    		canvas.drawBitmap(mImageData.getFramePreviewBitmap(), mImageData.getFramePaddingX(), mImageData.getFramePaddingY(), mMainPaint);
    	}
    	else {

    	if (mBitmapMain != null) {

    		// When bitmap drawing is requested, mBitmapMain goes through the zoom matrix.
    		// Otherwise the preview pixel array is drawn as-is at the view origin, with
    		// ImageViewWidth as its stride.
    		if(mImageData.getDrawType()) {
    			canvas.drawBitmap(mBitmapMain, matrix, mMainPaint);
    		}
    		else {
    			canvas.drawBitmap(mImageData.getPreviewOutputImage(), 0, ImageViewWidth, 0, 0, ImageViewWidth, ImageViewHeight, true, mMainPaint);
    		}
    		// The selection overlay is drawn with alpha on top, so zeroed pixels leave the image
    		// visible and only the contour shows.
    		canvas.drawBitmap(mSelect, 0, ImageViewWidth, 0, 0, ImageViewWidth, ImageViewHeight, true, null);
    		
			// Rectangle and oval selections are outlined from the filter's selection rectangle; a
			// lasso is outlined from mPath.
			if(mObjectSelFilter != null)	{
    			if(mObjectSelFilter.getMode() == ObjectSelFilter.MODE_RECT)
    			{
    				canvas.drawRect(mObjectSelFilter.getSelectRect(), mPaint);	//register the Object Selection area by touch
    			}
    			else if(mObjectSelFilter.getMode() == ObjectSelFilter.MODE_CIRCLE)
    			{
    				canvas.drawOval(mObjectSelFilter.getSelectRect(), mPaint);
    			}
    			else if(mObjectSelFilter.getMode() == ObjectSelFilter.MODE_LASSO)
    			{
    				canvas.drawPath(mPath, mPaint);
    			}
    		}
    	}
    	}
    	
		if(mType == EFFECT_MODE)
    	{		   		

    		if (mFilter != null) {
				if (mFilter.getType() == EffectFilter.LINEAR_BLUR || mFilter.getType() == EffectFilter.GHOST_EFFECT||mFilter.getType() == EffectFilter.RADIAL_BLUR ||mFilter.getType() == EffectFilter.SPEED_LINE_EFFECT) {
	    			if(mBitmapLinearBlur!=null)	{
	    				// A negative left hides the guide; motionEffectTouch sets it that way on
	    				// each down.
	    				if(mLinearBlurLeft>0)
	    					canvas.drawBitmap(mBitmapLinearBlur, mLinearBlurLeft, mLinearBlurTop, null);
	    				if(mIsTouch)
	    				{
							// The canvas is rotated about the touch point. The nine-patch is
							// stretched by mScaleY into a temporary bitmap on every frame, and
							// that bitmap is recycled after it is drawn.
							if(mDrawArrow) {		   
								canvas.save();
								canvas.rotate(mArrowDegrees, mMotionLeft, mMotionTop); 
								int w = mArrowDrawable.getMinimumWidth();
								int h = mArrowDrawable.getMinimumHeight();
								mArrowDrawable.setBounds(new Rect(0, 0, w, (int)(h * mScaleY)));
	
								Bitmap b = Bitmap.createBitmap(w , (int)(h * mScaleY), Bitmap.Config.ARGB_8888);
								Canvas c = new Canvas(b);
								mArrowDrawable.draw(c);
	
								Paint p = new Paint();
	
								canvas.drawBitmap(b, mMotionLeft-20, mMotionTop, p);
	
								canvas.restore();				
								
								b.recycle();	
							}
							else
    				    		canvas.drawBitmap(mBitmapEditorCircle, mEditorCircleX, mEditorCircleY, null);
	    				}
	    			}
				} else if (mFilter.getType() == EffectFilter.TILT_SHIFT && touch_state != 0) {
					// Tilt shift: a band of height twice the range, centred on the tilt centre and
					// as wide as the preview. With centre 300 and range 50, it spans y 250 to 350.
					int x_start = mImageData.getOrgPaddingX();
					int y_start = mFilter.getTiltYcenter() - mFilter.getTiltYrangle();
					Path svgPath = new Path();
					svgPath.moveTo(x_start, y_start);
					svgPath.lineTo(mImageData.getPreviewFullWidth() + x_start, y_start);
					svgPath.lineTo(mImageData.getPreviewFullWidth() + x_start, mFilter.getTiltYrangle()*2 + y_start);
					svgPath.lineTo(x_start, mFilter.getTiltYrangle()*2 + y_start);
					svgPath.lineTo(x_start, y_start);
					// The inverse fill covers everything outside the closed rectangle, so the area
					// outside the band is shaded and the band stays clear.
					svgPath.toggleInverseFillType();
					Paint mPT = new Paint();
					mPT.setColor(0x80000000);

					canvas.save();
					mBitmapRect.set(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY(), mImageData.getOrgPaddingX() + mImageData.getOrgPreviewWidth(), mImageData.getOrgPaddingY() + mImageData.getOrgPreviewHeight());
					// The clip keeps the shading inside the image area and off the padding.
					canvas.clipRect(mBitmapRect);
					canvas.drawPath(svgPath, mPT);
					
					canvas.restore();
				}    			
			}   		
    	}
    	 else if(mType == CROP_MODE){

			// Applies the pending rotation: take the bounding box of the mapped frame, rotate a
			// copy of the matrix about its centre, and keep the copy only if the rotated frame
			// still lies inside the preview.
			Matrix MainTmpMatrix = new Matrix();
			Matrix SubTmpMatrix = new Matrix();
			
			// Increment since the last draw; a value past plus or minus 360 is brought back by one
			// turn.
			cropAngle = mFrameEndAngle - mFrameStartAngle;

			if(cropAngle < -360f) cropAngle = cropAngle + 360f;
			if(cropAngle > 360f) cropAngle = cropAngle - 360f;

			// Corners in the order used throughout this class: top-left, top-right, bottom-left,
			// bottom-right, as x,y pairs.
			float[] frameRect = new float[8];
			frameRect[0] = mFrameRect.left;
			frameRect[1] = mFrameRect.top;
			frameRect[2] = mFrameRect.right;
			frameRect[3] = mFrameRect.top;
			frameRect[4] = mFrameRect.left;
			frameRect[5] = mFrameRect.bottom;
			frameRect[6] = mFrameRect.right;
			frameRect[7] = mFrameRect.bottom;

			float[] dst = new float[8];
			dst[0] = 0;
			dst[1] = 0;
			dst[2] = 0;
			dst[3] = 0;
			dst[4] = 0;
			dst[5] = 0;
			dst[6] = 0;
			dst[7] = 0;

			mFrameMatrix.mapPoints(dst, frameRect);
			

			// Holds min x, min y, max x, max y. The loop starts at the second corner because the
			// first one seeded the values.
			float[] maxminValue = new float[4];

			maxminValue[0] = dst[0];
			maxminValue[1] = dst[1];
			maxminValue[2] = dst[0];
			maxminValue[3] = dst[1];

			for (int i = 2; i <= 6; i = i + 2) {
				if (maxminValue[0] >= dst[i]) maxminValue[0] = dst[i];
				if (maxminValue[2] <= dst[i]) maxminValue[2] = dst[i];
				if (maxminValue[1] >= dst[i + 1]) maxminValue[1] = dst[i + 1];
				if (maxminValue[3] <= dst[i + 1]) maxminValue[3] = dst[i + 1];
			}

			MainTmpMatrix.reset();
			MainTmpMatrix.set(mFrameMatrix);
			MainTmpMatrix.postRotate(cropAngle, maxminValue[0] + (maxminValue[2] - maxminValue[0]) / 2, maxminValue[1] + (maxminValue[3] - maxminValue[1]) / 2);

			SubTmpMatrix.reset();
			SubTmpMatrix.set(mCropFrameMatrix);
			SubTmpMatrix.postRotate(cropAngle, maxminValue[0] + 20 + (maxminValue[2] - maxminValue[0]) / 2, maxminValue[1] + 15 + (maxminValue[3] - maxminValue[1]) / 2);

			// When the rotated frame would leave the preview, the whole increment is dropped.
			// Because the start angle is set to the end angle below, that turn is lost rather than
			// retried.
			if( checkCropBoundary(mFrameRect, MainTmpMatrix, 0))
			{
				// Running total kept between 0 and 360; for example 350 + 20 = 370 becomes 10.
				curAngle += cropAngle; 
				if(curAngle < 0f) curAngle = curAngle + 360f;
				if(curAngle > 360f) curAngle = curAngle - 360f;

				mFrameMatrix.set(MainTmpMatrix);
				mCropFrameMatrix.set(SubTmpMatrix);
			}        

			// The corners are mapped again with the committed matrix so that the shade and the
			// outline match what was accepted.
			mFrameMatrix.mapPoints(dst, frameRect);
			
			// Visits top-left, top-right, bottom-right, bottom-left to trace the frame. The
			// inverse fill then shades everything outside it.
			Path ExclusivePath = new Path();

			ExclusivePath.moveTo(dst[0], dst[1]);
			ExclusivePath.lineTo(dst[2], dst[3]);
			ExclusivePath.lineTo(dst[6], dst[7]);
			ExclusivePath.lineTo(dst[4], dst[5]);        	
			ExclusivePath.lineTo(dst[0], dst[1]);    
			ExclusivePath.toggleInverseFillType();

			Paint mPT = new Paint();
			mPT.setColor(0x80000000);

			canvas.save();
			mBitmapRect.set(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY(), mImageData.getOrgPaddingX() + mImageData.getOrgPreviewWidth(), mImageData.getOrgPaddingY() + mImageData.getOrgPreviewHeight());
			canvas.clipRect(mBitmapRect);
			canvas.drawPath(ExclusivePath, mPT);
			canvas.restore();
			
			// The outline is drawn in the frame's own axes with its matrix concatenated, so it
			// appears rotated.
			canvas.save();
			canvas.concat(mFrameMatrix);
			canvas.drawRect(mFrameRect, mFramePaint);
			canvas.restore();	
			// FrameView draws the handle icons from the same rectangle and the offset handle
			// matrix.
			mFrame.setRectIconBitmap(mFrameRect, mCropFrameMatrix);
			mFrame.invalidate();
	    	
	    	// Marks the increment as consumed; the next draw rotates only by what the touch adds
	    	// after this.
	    	mFrameStartAngle = mFrameEndAngle;
    }
	 
    	else if(mType == TOOL_MODE) {
			// Copy to the original image always gets the transform overlay. Copy to another image
			// gets it only once the activity reports it ready, and only while it is in transform
			// mode.
			if (mFilter.getType() == ToolFilter.COPY_TO_ORIGINAL_IMAGE || (mFilter.getType() == ToolFilter.COPY_TO_ANOTHER_IMAGE && mRoot.mReadyToCopyToAnother)) {
				if(mRoot.getModeCopyToAnother() == mRoot.TRANSFORM_MODE || mFilter.getType() == ToolFilter.COPY_TO_ORIGINAL_IMAGE) {
    		if(mBitmapHandleHorizontal!=null && mBitmapHandleVertical!=null && mBitmapRotateHandle1!=null && mBitmapRotateHandle2!=null && mBitmapRotateHandle3!=null && 	mBitmapRotateHandle4!=null){

    			canvas.save();
    			
    			// The shading is limited to the target preview: the tool preview when copying to
    			// another image, the original preview otherwise.
    			if (mFilter.getType() == ToolFilter.COPY_TO_ANOTHER_IMAGE) {
    				mBitmapRect.set(mImageData.getToolPaddingX(), mImageData.getToolPaddingY(), mImageData.getToolPaddingX() + mImageData.getToolOrgPreviewWidth(), mImageData.getToolPaddingY() + mImageData.getToolOrgPreviewHeight());
    			} else {
    				mBitmapRect.set(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY(), mImageData.getOrgPaddingX() + mImageData.getOrgPreviewWidth(), mImageData.getOrgPaddingY() + mImageData.getOrgPreviewHeight());
    			}
    			canvas.clipRect(mBitmapRect);
				canvas.drawColor(0x80000000);
    			canvas.restore();

				Matrix ToolAniimageMatrix = new Matrix();

			    // Same increment scheme as the crop frame, using the tool angles.
			    toolAngle = mToolEndAngle - mToolStartAngle;

			    if(toolAngle < -360f) toolAngle = toolAngle + 360f;
			    if(toolAngle > 360f) toolAngle = toolAngle - 360f;
    			
				float[] imageRect = new float[8];
				imageRect[0] = mToolImageRect.left;
				imageRect[1] = mToolImageRect.top;
				imageRect[2] = mToolImageRect.right;
				imageRect[3] = mToolImageRect.top;
				imageRect[4] = mToolImageRect.left;
				imageRect[5] = mToolImageRect.bottom;
				imageRect[6] = mToolImageRect.right;
				imageRect[7] = mToolImageRect.bottom;

    			float[] dst = new float[8];
    			dst[0] = 0;
    			dst[1] = 0;
    			dst[2] = 0;
    			dst[3] = 0;
    			dst[4] = 0;
    			dst[5] = 0;
    			dst[6] = 0;
    			dst[7] = 0;

    			// The same bounding-box centre is the pivot for the image, frame and handle
    			// matrices, which keeps them aligned.
    			mToolImageMatrix.mapPoints(dst, imageRect);

    			float[] maxminValue = new float[4];

    			maxminValue[0] = dst[0];
    			maxminValue[1] = dst[1];
    			maxminValue[2] = dst[0];
    			maxminValue[3] = dst[1];

    			for (int i = 2; i <= 6; i = i + 2) {
    				if (maxminValue[0] >= dst[i]) maxminValue[0] = dst[i];
    				if (maxminValue[2] <= dst[i]) maxminValue[2] = dst[i];
    				if (maxminValue[1] >= dst[i + 1]) maxminValue[1] = dst[i + 1];
    				if (maxminValue[3] <= dst[i + 1]) maxminValue[3] = dst[i + 1];
    			}

				ToolAniimageMatrix.reset();
				ToolAniimageMatrix.set(mToolImageMatrix);
				ToolAniimageMatrix.postRotate(toolAngle, maxminValue[0] + (maxminValue[2] - maxminValue[0]) / 2, maxminValue[1] + (maxminValue[3] - maxminValue[1]) / 2);

				// The filter type is passed as editType. The type whose value is 1 is checked
				// against the tool preview bounds, and every other type against the original
				// preview.
				if (checkCropBoundary(mToolImageRect, ToolAniimageMatrix, mFilter.getType())) {
					curToolAngle += toolAngle;
					if(curToolAngle < 0f) curToolAngle = curToolAngle + 360f;
					if(curToolAngle > 360f) curToolAngle = curToolAngle - 360f;

					// On commit, the image matrix takes the rotated copy. The frame matrix is
					// post-rotated by the same angle about the same centre, and the handle matrix
					// about a centre offset by 20 and 15 px.
					mToolImageMatrix.set(ToolAniimageMatrix);

					mToolFrameMatrix.postRotate(toolAngle, maxminValue[0] + (maxminValue[2] - maxminValue[0]) / 2, maxminValue[1] + (maxminValue[3] - maxminValue[1]) / 2);
					mCopyToFrameMatrix.postRotate(toolAngle, maxminValue[0] + 20 + (maxminValue[2] - maxminValue[0]) / 2, maxminValue[1] + 15 + (maxminValue[3] - maxminValue[1]) / 2);
				}

				mToolImageMatrix.mapPoints(dst, imageRect);
				
				if(objBitmap != null)	{
    				canvas.drawBitmap(objBitmap, mToolImageMatrix, null);  
				}

				Paint mPT = new Paint();
				mPT.setColor(0x80000000);
				
				canvas.save();
				canvas.concat(mToolFrameMatrix);
				canvas.drawRect(mToolFrameRect, mFramePaint);					
				mFrame.setRectIconBitmap(mToolFrameRect, mCopyToFrameMatrix);
				mFrame.invalidate();
				canvas.restore();				
				
				// Consumes the tool increment, the same way the crop branch does.
				mToolStartAngle = mToolEndAngle;
    		}
				}
				else {
					// Outside transform mode, the whole canvas is shaded and the object is drawn
					// at its current placement, with no frame and no rotation step.
					canvas.drawColor(0x80000000);
					if(objBitmap != null) {
						canvas.drawBitmap(objBitmap, mToolImageMatrix, null);
					}
				}
			}
    	}
    	else if (mType == SCALE_MODE) {
    		// Title numbers: a 4000 x 3000 image at scale 0.5 shows 2000, 1500 and 50.
    		mRoot.setScaleTitle(Math.round(mImageData.getWidth() * mImageData.getScaleScale()),
    				Math.round(mImageData.getHeight() * mImageData.getScaleScale()),
    				(int) (mImageData.getScaleScale() * 100));
    		
    		// Both matrices are rebuilt from the stored scale on every draw, so nothing
    		// accumulates between frames.
    		mScaleRectMatrix.reset();
    		mScaleMatrix.reset();
    		mScaleMatrix.postTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());
    		mScaleMatrix.postScale(mImageData.getScaleScale(), mImageData.getScaleScale(), mScaleRect.centerX(), mScaleRect.centerY());
    		mScaleRectMatrix.postScale(mImageData.getScaleScale(), mImageData.getScaleScale(), mScaleRect.centerX(), mScaleRect.centerY());
    		float x = mImageData.getOrgPaddingX();
    		float y = mImageData.getOrgPaddingY();
    		
    		Paint paint = new Paint();
    		
    		paint.setColor(0x80000000);
    		// The full preview area is shaded first and the scaled bitmap is drawn over it, so the
    		// shade shows only where the smaller image no longer covers.
    		canvas.drawRect(x, y, x + mImageData.getOrgPreviewWidth(), y + mImageData.getOrgPreviewHeight(), paint);
    		canvas.drawBitmap(mImageData.getScaleBitmap(), mScaleMatrix, null);

				canvas.save();

				canvas.concat(mScaleRectMatrix);
				// Tmp receives the scaled rectangle, so ScaleTouch hit-tests the corners as they
				// are drawn.
				mScaleRectMatrix.mapRect(mScaleRectTmp, mScaleRect);
			
				canvas.drawRect(mScaleRect, mFramePaint);
				
				canvas.restore();
    		
    		mScaleValue = 1.0f;
    	}
    	flagOnDraw = true;
    	
    }

    /**
     * Before dispatching, the first down of a gesture closes any open dialog. mTouchNeedUp stays
     * true until an up arrives, so the later downs of the same gesture skip this step.
     */
    public boolean onTouchEvent(MotionEvent event)  {
    	if(event.getAction() == MotionEvent.ACTION_DOWN && mRoot.mTouchNeedUp == false) {
    		mRoot.mTouchNeedUp = true;
    		if(mRoot.mButtonTouchMain != null)
    		{
    			if(mRoot.mButtonTouchMain.mCurrentDialog != null)
    			{
    				if(mRoot.mButtonTouchMain.mCurrentDialog.mChildDialog != null)
    				{
    					// A child dialog is closed in preference to its parent; the parent is
    					// cancelled only when it has no child.
    					mRoot.mButtonTouchMain.mCurrentDialog.mChildDialog.cancel();
        				mRoot.mButtonTouchMain.mCurrentDialog.mChildDialog = null;
    					mRoot.mButtonTouchMain.current_Dialog = -1;
    				}
    			else
    			{
    				mRoot.mButtonTouchMain.mCurrentDialog.cancel();
    				mRoot.mButtonTouchMain.mCurrentDialog = null;
    				mRoot.mButtonTouchMain.current_Dialog = -1;
    			}
    				mRoot.closemScaleDialog();/*Close_Scale_Info_Board*/
    			}
    			if(mRoot.mButtonTouchMain.mButtonTouchEffect != null)
    			{
    				if(mRoot.mButtonTouchMain.mButtonTouchEffect.mCurrentDialog != null)
	    			{
	    				mRoot.mButtonTouchMain.mButtonTouchEffect.mCurrentDialog.cancel();
	    				mRoot.mButtonTouchMain.current_Dialog = -1;
	    			}
    			}    			
    		}
    	}
    	else if(event.getAction() == MotionEvent.ACTION_UP && mRoot.mTouchNeedUp == true)
    		mRoot.mTouchNeedUp = false;
    	
    	// Each mode has its own handler. Crop and scale return false so the event is not consumed
    	// here, and rotate and frame fall through to the redraw.
    	switch(mType) {
    	case NORMAL_MODE:
    		normalTouch(this, event);
    		break;
    	case EFFECT_MODE:
    		EffectFilterTouch(this, event);
    		break;
    	case OBJECTSEL_MODE:
    		ObjectSelFilterTouch(this, event);
    		break;
    	case TOOL_MODE:
    		// In tool mode, events are handled here only for copy to another image outside its
    		// transform mode; the erase handler then paints into the mask.
    		if(mRoot.getModeCopyToAnother() != mRoot.TRANSFORM_MODE &&  mFilter.getType() != ToolFilter.COPY_TO_ORIGINAL_IMAGE)    			
    		ToolCopyToAnotherErase(this, event);
    		else
    			return false;
    		break;
    		
    			
	case COLOR_MODE:
		ColorFilterTouch(this, event);
		break;
        case CROP_MODE: 
				return false;
    	case SCALE_MODE:
    		mRoot.closemScaleDialog();/*Close_Scale_Info_Board*/
    		return false;
    	}
    
    	// Redraws after every handled event except tilt shift, which is redrawn through the
    	// activity handler.
    	if (mType != EFFECT_MODE || mFilter == null || mFilter.getType() != EffectFilter.TILT_SHIFT) {	
    		invalidate();
    	}

    	return true;
    }

	/**
	 * Passes a new bitmap on to the image data.
	 */
	public void updateImageData (Bitmap bitmap) {
		mImageData.updateImageData(bitmap);
	}

    /**
     * @def Rotate
     */
    public void doRotate(int action) {
        // Actions: 0 rotates by -90, 1 by +90, and 2 and 3 mirror the rotate bitmap in place. The
        // rotate matrix and the frame size are then rebuilt.
        int rotImageWidth = 0;
        int rotImageHeight = 0;
        // Buffers sized from the rotate bitmap.
        int oldpixels[] = new int[mImageData.getRotateBitmap().getWidth() * mImageData.getRotateBitmap().getHeight()];
        int newpixels[] = new int[mImageData.getRotateBitmap().getWidth() * mImageData.getRotateBitmap().getHeight()];

        final int tWidth = mImageData.getRotateBitmap().getWidth();
        final int tHeight = mImageData.getRotateBitmap().getHeight();

        switch (action) {
            case 0:
                mImageData.setRotDegree(-90);
            break;
            case 1:
                mImageData.setRotDegree(90);
            break;
            case 2:
                // mirror (vertical)
                mImageData.getRotateBitmap().getPixels(oldpixels, 0, tWidth, 0, 0, tWidth, tHeight);
                // At 0 or 180 degrees, mirror 2 reverses each row (left and right) and sets the
                // vertical flag. At 90 or 270, the screen axes are swapped against the bitmap, so
                // it reverses the row order and sets the horizontal flag.
                if (mImageData.getRotDegree() == 0 || mImageData.getRotDegree() == 180) {
                    mImageData.setFlipVerticalFlag();
                    for (int i = 0; i < tHeight; ++i) {
                        for (int j = 0; j < tWidth; ++j) {
                            newpixels[i * tWidth + j] = oldpixels[i * tWidth + (tWidth - j - 1)];
                        }
                    }
                } else {
                    mImageData.setFlipHorizontalFlag();
                    for (int i = 0; i < tHeight; ++i) {
                        for (int j = 0; j < tWidth; ++j) {
                            newpixels[i * tWidth + j] = oldpixels[(tHeight - i - 1) * tWidth + j];
                        }
                    }
                }
                // The write-back uses mBitmapMain's size as stride and extent, so the rotate
                // bitmap must be the same size as mBitmapMain.
                mImageData.getRotateBitmap().setPixels(newpixels, 0, mBitmapMain.getWidth(), 0, 0, mBitmapMain.getWidth(), mBitmapMain.getHeight());
            break;
            case 3:
                // mirror (horizontal)
                mImageData.getRotateBitmap().getPixels(oldpixels, 0, tWidth, 0, 0, tWidth, tHeight);
                // Mirror 3 is the reverse pairing: row order at 0 or 180 degrees, and left-right
                // at 90 or 270.
                if (mImageData.getRotDegree() == 0 || mImageData.getRotDegree() == 180) {
                    mImageData.setFlipHorizontalFlag();
                    for (int i = 0; i < mBitmapMain.getHeight(); ++i) {
                        for (int j = 0; j < mBitmapMain.getWidth(); ++j) {
                            newpixels[i * tWidth + j] = oldpixels[(tHeight - i - 1) * tWidth + j];
                        }
                    }
                } else {
                    mImageData.setFlipVerticalFlag();
                    for (int i = 0; i < mBitmapMain.getHeight(); ++i) {
                        for (int j = 0; j < mBitmapMain.getWidth(); ++j) {
                            newpixels[i * tWidth + j] = oldpixels[i * tWidth + (tWidth - j - 1)];
                        }
                    }
                }
                mImageData.getRotateBitmap().setPixels(newpixels, 0, mBitmapMain.getWidth(), 0, 0, mBitmapMain.getWidth(), mBitmapMain.getHeight());
            break;
        }

        // Rotate about the bitmap centre, scale about that same centre, then move to the original
        // padding.
        mRotMatrix.reset();
        mRotMatrix.postRotate(mImageData.getRotDegree(), mImageData.getRotateBitmap().getWidth() / 2,
                mImageData.getRotateBitmap().getHeight() / 2);

        mRotMatrix.postScale(mImageData.getRotScale(), mImageData.getRotScale(), mImageData.getRotateBitmap().getWidth() / 2,
                mImageData.getRotateBitmap().getHeight() / 2);

        mRotMatrix.postTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());

        // At 90 or 270 degrees, width and height swap. A 400 x 300 rotate bitmap at scale 0.5
        // shows as 150 x 200.
        if (mImageData.getRotDegree() == 90 || mImageData.getRotDegree() == 270) {
            rotImageWidth = (int)(mImageData.getRotateBitmap().getHeight() * mImageData.getRotScale());
            rotImageHeight = (int)(mImageData.getRotateBitmap().getWidth() * mImageData.getRotScale());
        } else {
            rotImageWidth = (int)(mImageData.getRotateBitmap().getWidth() * mImageData.getRotScale());
            rotImageHeight = (int)(mImageData.getRotateBitmap().getHeight() * mImageData.getRotScale());
        }

        oldpixels = null;
        newpixels = null;
        System.gc();

        // FrameView sizes its border from these values and is redrawn through the activity
        // handler.
        mFrame.setParams(rotImageWidth, rotImageHeight);
        mRoot.invalidateFrameViewHandler.sendMessage(mRoot.invalidateFrameViewHandler.obtainMessage());

        invalidate();
    }

    /** @def Touch */
    private void normalTouch(View v, MotionEvent event) {
        // One finger pans and two fingers pinch. Each move rebuilds matrix from savedMatrix and
        // then matrixTurning clamps it, so errors do not accumulate.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Any lift ends the gesture and lets the contour animation run again.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                mZoomMode = NONE;
                if (mPathThread != null) {
                    mPathThread.resumeWork();
                }
            break;
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mZoomMode = DRAG;
            break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch starts only when the fingers are more than 10 px apart, which keeps the
                // later division by oldDist away from tiny spacings.
                if (event.getPointerCount() >= 2) {
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mZoomMode = ZOOM;
                    }
                }
            break;
            case MotionEvent.ACTION_MOVE:
                if (mZoomMode == DRAG) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mZoomMode == ZOOM) {
                    if (event.getPointerCount() >= 2) {
                        float newDist = spacing(event);
                        if (mPathThread != null) {
                            // The contour animation is paused while the zoom changes.
                            mPathThread.pauseWork();
                        }
                        matrix.set(savedMatrix);
                        // Scale is relative to the start: fingers going from 100 px to 150 px
                        // apart give 1.5 times savedMatrix, about the midpoint.
                        float scale = (newDist / oldDist);
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }
                matrixTurning(matrix);

                // With a selection present, its preview region and contour are recomputed for the
                // new zoom after every move.
                if (!mObjectSelFilter.getObjectRoi().isEmpty()) {
                    mObjectSelFilter.calcPreviewRoi();
                    clearSelectPreview();
                    mObjectSelFilter.contour(mSelect, ImageViewWidth, ImageViewHeight, Color.WHITE, Color.BLACK);
                }

            break;
        }  // switch
    }

    /**
     * Zeroes the overlay pixels and the preview mask over the length of mSelect, so the preview
     * mask must be at least view-sized.
     */
    public void clearSelectPreview() {

        byte[] previewMask = mImageData.getPreviewMask();

        for (int j = 0; j < mSelect.length; j++) {
            mSelect[j] = 0x00000000;
            previewMask[j] = 0;
        }
    }

    private void matrixTurning(Matrix matrix) {

        // Clamps a new zoom matrix: no more than 3x, edges that never come inside the view,
        // fit-to-view or 1x as the minimum, and sides narrower than the view centred. It then
        // publishes the result to ImageData and FrameView and keeps it in savedMatrix2.
        float[] value = new float[9];
        matrix.getValues(value);
        float[] savedValue = new float[9];
        savedMatrix2.getValues(savedValue);

        int width = ImageViewWidth; // ImageView width
        int height = ImageViewHeight; // ImageView height
        int imageWidth = mImageData.getOrgPreviewWidth(); // ImageData width
        int imageHeight = mImageData.getOrgPreviewHeight();  // ImageData height

        // A zoom past 3x goes back to the last accepted matrix before the clamps below, which take
        // its centring offset on a side narrower than the view back to 0.
        if (value[Matrix.MSCALE_X] > 3.0f || value[Matrix.MSCALE_Y] > 3.0f) {
            value[Matrix.MSCALE_X] = savedValue[Matrix.MSCALE_X];
            value[Matrix.MSCALE_Y] = savedValue[Matrix.MSCALE_Y];
            value[Matrix.MTRANS_X] = savedValue[Matrix.MTRANS_X];
            value[Matrix.MTRANS_Y] = savedValue[Matrix.MTRANS_Y];
        }

        // Size of the preview at the candidate scale.
        int scaleWidth = (int)(imageWidth * value[Matrix.MSCALE_X]);
        int scaleHeight = (int)(imageHeight * value[Matrix.MSCALE_Y]);

        // Translation is held between view - scaled and 0. A 720 view with a 1440 scaled image
        // allows tx from -720 to 0. When the image is narrower than the view, this ends at 0 and
        // the centring below moves it.
        if (value[Matrix.MTRANS_X] < width - scaleWidth) {
            value[Matrix.MTRANS_X] = width - scaleWidth;
        }

        if (value[Matrix.MTRANS_Y] < height - scaleHeight) {
            value[Matrix.MTRANS_Y] = height - scaleHeight;
        }

        if (value[Matrix.MTRANS_X] > 0) {
            value[Matrix.MTRANS_X] = 0;
        }

        if (value[Matrix.MTRANS_Y] > 0) {
            value[Matrix.MTRANS_Y] = 0;
        }

        // A preview larger than the view on either side may not shrink below fit. Once both sides
        // are smaller, the scale snaps to fit the longer side, and the other side is checked for
        // overflow.
        if ((imageWidth > width) || (imageHeight > height)) {
            if ((scaleWidth < width) && (scaleHeight < height)) {
                int target = 0; // 0 : width, 1 : height
                // Width is the target unless the image is taller than it is wide.
                if (imageWidth < imageHeight) {
                    target = 1;
                }

                if (target == 0) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) width / (float) imageWidth;
                }

                // Example: a 1000 x 500 preview in a 720 x 1280 view zoomed to 0.5 gives 500 x
                // 250. Width is the target, so the scale becomes 0.72 and the result is 720 x 360.
                if (target == 1) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) height / (float) imageHeight;
                }

                scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
                scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

                if (scaleWidth > width) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) width / (float) imageWidth;
                }
                if (scaleHeight > height) {
                    value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) height / (float) imageHeight;
                }
            }
        } else {
            // A preview that already fits the view never goes below 1x.
            if (value[Matrix.MSCALE_X] < 1.0f)
                value[Matrix.MSCALE_X] = 1.0f;
            if (value[Matrix.MSCALE_Y] < 1.0f)
                value[Matrix.MSCALE_Y] = 1.0f;
        }

        scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
        scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

        mImageData.setZoomScaleFromOriginal(value[Matrix.MSCALE_X]);

        // sx and sy are the offset of the view's corner inside the scaled image; dx and dy are the
        // last pixel of the scaled image. ImageData maps touches and masks through them.
        float sx = Math.abs(value[Matrix.MTRANS_X]);
        float sy = Math.abs(value[Matrix.MTRANS_Y]);
        float dx = sx + (scaleWidth - 1);
        float dy = sy + (scaleHeight - 1);

        mImageData.setPosFromOriginal(sx, sy, dx, dy);
        mImageData.setPreviewSize(scaleWidth, scaleHeight);

        int w = width;
        int h = height;

        // A side narrower than the view is centred: a 500 px image in a 720 px view gets tx 110. A
        // horizontal offset below 1 is dropped to 0.
        if (scaleWidth < width) {
            w = scaleWidth;
            value[Matrix.MTRANS_X] = width / 2.0f - scaleWidth / 2.0f;
            if (value[Matrix.MTRANS_X] < 1) {
                value[Matrix.MTRANS_X] = 0;
            }
        }

        if (scaleHeight < height) {
            h = scaleHeight;
            value[Matrix.MTRANS_Y] = height / 2.0f - scaleHeight / 2.0f;
        }

        // FrameView receives the visible image size, capped at the view size.
        mFrame.setParams(w, h);
        mRoot.invalidateFrameViewHandler.sendMessage(mRoot.invalidateFrameViewHandler.obtainMessage());

        // The clamped values become the matrix. savedMatrix2 remembers them as the fallback for
        // the next over-zoom.
        matrix.setValues(value);
        savedMatrix2.set(matrix);
    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private void ColorFilterTouch(View v, MotionEvent event) {
    }

    /** @def Touch */
    public void ScaleTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Shifts the event into view coordinates, with the view centred in the activity, as
        // CropFilterTouch does.
        x -= ((mActivityWidth - ImageViewWidth) / 2);
        // After this shift, x and y are compared with mScaleRectTmp, which is in view coordinates.
        y -= ((mActivityHeight - ImageViewHeight) / 2);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                mScaleFlag = false;
                mZoomMode = NONE;
            break;
            case MotionEvent.ACTION_DOWN:
                int ix = mRotateIconWidth / 2;
                int iy = mRotateIconHeight / 2;
                // Each corner has a hit box of half the icon plus 30 px on every side. Corners are
                // tried in the order top-left, top-right, bottom-left, bottom-right, and the first
                // match wins.
                if (x > (mScaleRectTmp.left - (ix + 30)) && x < (mScaleRectTmp.left + (ix + 30)) && y > (mScaleRectTmp.top - (iy + 30))
                        && y < (mScaleRectTmp.top + (iy + 30))) {
                    mScaleType = 0;
                    mScaleFlag = true;
                } else if (x > (mScaleRectTmp.right - (ix + 30)) && x < (mScaleRectTmp.right + (ix + 30))
                        && y > (mScaleRectTmp.top - (iy + 30)) && y < (mScaleRectTmp.top + (iy + 30))) {
                    mScaleType = 1;
                    mScaleFlag = true;
                } else if (x > (mScaleRectTmp.left - (ix + 30)) && x < (mScaleRectTmp.left + (ix + 30))
                        && y > (mScaleRectTmp.bottom - (iy + 30)) && y < (mScaleRectTmp.bottom + (iy + 30))) {
                    mScaleType = 2;
                    mScaleFlag = true;
                } else if (x > (mScaleRectTmp.right - (ix + 30)) && x < (mScaleRectTmp.right + (ix + 30))
                        && y > (mScaleRectTmp.bottom - (iy + 30)) && y < (mScaleRectTmp.bottom + (iy + 30))) {
                    mScaleType = 3;
                    mScaleFlag = true;
                } else {
                    mScaleFlag = false;
                }
            break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        mZoomMode = ZOOM;
                    }
                }
            break;
            case MotionEvent.ACTION_MOVE:
                float sx = 0;
                float sy = 0;
                // Nothing is computed once the scaled rectangle has collapsed below 2 px on either
                // side.
                if (mScaleRectTmp.right - mScaleRectTmp.left < 2 || mScaleRectTmp.bottom - mScaleRectTmp.top < 2) {
                    return;
                }
                // sx and sy are the inward distance from the grabbed corner. Each side gives
                // remaining length over full length, and the larger remaining length decides. With
                // a 600 x 400 rectangle and a top-left drag of 60, 20, that is 540 against 380, so
                // the factor is 0.9.
                if (mScaleFlag) {
                    if (mScaleType == 0) {
                        sx = x - mScaleRectTmp.left;
                        sy = y - mScaleRectTmp.top;
                    } else if (mScaleType == 1) {
                        sx = mScaleRectTmp.right - x;
                        sy = y - mScaleRectTmp.top;
                    } else if (mScaleType == 2) {
                        sx = x - mScaleRectTmp.left;
                        sy = mScaleRectTmp.bottom - y;
                    } else if (mScaleType == 3) {
                        sx = mScaleRectTmp.right - x;
                        sy = mScaleRectTmp.bottom - y;
                    }

                    float ir = mScaleRect.right - mScaleRect.left;
                    float ib = mScaleRect.bottom - mScaleRect.top;
                    float rt = ir - sx;
                    float bt = ib - sy;

                    if (rt > bt) {
                        mScaleValue = rt / ir;
                    } else {
                        mScaleValue = bt / ib;
                    }
                } else {
                    // In a pinch, the factor is this move's spacing over the previous one, and
                    // oldDist moves forward each time. A spacing of 10 px or less keeps the
                    // previous factor.
                    if (mZoomMode == ZOOM && event.getPointerCount() >= 2) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            mScaleValue = (newDist / oldDist);
                        }
                        oldDist = newDist;
                    }
                }
                mFrame.invalidate();
            break;
        }
        // Runs for every event, including down and up, where the factor is whatever the last draw
        // reset it to.
        mImageData.setScale(mScaleValue);
        invalidate();
    }

    /**
     * Same bounds test as the three-argument overload below. It also records in pos_dst_lt_rb
     * which coordinate gave each extreme, but the result depends only on the extremes.
     */
    private boolean checkCropBoundary(RectF inputRect, Matrix matrix, int editType, RectF selRect) {

        // Rectangles under 2 px on either side are rejected outright.
        if ((inputRect.bottom - inputRect.top < 2) || (inputRect.right - inputRect.left < 2)) {
            return false;
        }

        // map the rect's corners through the matrix
        float[] src = {
                inputRect.left, inputRect.top, inputRect.right, inputRect.top, inputRect.left, inputRect.bottom, inputRect.right,
                inputRect.bottom
        };

        float[] dst = {
                0, 0, 0, 0, 0, 0, 0, 0
        };

        matrix.mapPoints(dst, src);

        float dst_lt_rb[] = new float[4]; // left top, right bottom
        dst_lt_rb[0] = dst[0]; // left
        dst_lt_rb[1] = dst[1]; // top
        dst_lt_rb[2] = dst[0]; // right
        dst_lt_rb[3] = dst[1]; // bottom

        int pos_dst_lt_rb[] = new int[4]; // left top, right bottom

        for (int i = 0; i <= 6; i += 2) {
            if (dst_lt_rb[0] >= dst[i]) {
                dst_lt_rb[0] = dst[i]; // left
                pos_dst_lt_rb[0] = i;
            }
            if (dst_lt_rb[2] <= dst[i]) {
                dst_lt_rb[2] = dst[i]; // right
                pos_dst_lt_rb[2] = i;
            }
            if (dst_lt_rb[1] >= dst[i + 1]) {
                dst_lt_rb[1] = dst[i + 1]; // top
                pos_dst_lt_rb[1] = i + 1;
            }
            if (dst_lt_rb[3] <= dst[i + 1]) {
                dst_lt_rb[3] = dst[i + 1]; // bottom
                pos_dst_lt_rb[3] = i + 1;
            }
        }

        // editType 1 tests against the tool preview, and any other value against the original
        // preview. The right and bottom limits are exclusive, so a box reaching padding + width
        // fails.
        switch (editType) {
            case 1:
                if ((dst_lt_rb[0] < mImageData.getToolPaddingX())) {
                    return false;
                }
                if ((dst_lt_rb[1] < mImageData.getToolPaddingY())) {
                    return false;
                }
                if ((dst_lt_rb[2] >= mImageData.getToolPaddingX() + mImageData.getToolOrgPreviewWidth())) {
                    return false;
                }
                if ((dst_lt_rb[3] >= mImageData.getToolPaddingY() + mImageData.getToolOrgPreviewHeight())) {
                    return false;
                }
            break;
            default:
                if (dst_lt_rb[0] < mImageData.getOrgPaddingX()) {
                    return false;
                }
                if (dst_lt_rb[1] < mImageData.getOrgPaddingY()) {
                    return false;
                }
                if (dst_lt_rb[2] >= mImageData.getOrgPaddingX() + mImageData.getOrgPreviewWidth()) {
                    return false;
                }
                if (dst_lt_rb[3] >= mImageData.getOrgPaddingY() + mImageData.getOrgPreviewHeight()) {
                    return false;
                }
            break;
        }

        return true;
    }

    /**
     * Returns true when inputRect, mapped through matrix, has a bounding box inside the preview
     * chosen by editType. It is used to accept or reject a pending rotation or resize.
     */
    private boolean checkCropBoundary(RectF inputRect, Matrix matrix, int editType) {

        if ((inputRect.bottom - inputRect.top < 2) || (inputRect.right - inputRect.left < 2)) {
            return false;
        }

        // map the rect's corners through the matrix
        float[] src = {
                inputRect.left, inputRect.top, inputRect.right, inputRect.top, inputRect.left, inputRect.bottom, inputRect.right,
                inputRect.bottom
        };

        float[] dst = {
                0, 0, 0, 0, 0, 0, 0, 0
        };

        // Works on the bounding box of all four mapped corners, so a rotated rectangle is tested
        // by its upright extent.
        matrix.mapPoints(dst, src);

        float dst_lt_rb[] = new float[4]; // left top, right bottom
        dst_lt_rb[0] = dst[0]; // left
        dst_lt_rb[1] = dst[1]; // top
        dst_lt_rb[2] = dst[0]; // right
        dst_lt_rb[3] = dst[1]; // bottom

        for (int i = 0; i <= 6; i += 2) {
            if (dst_lt_rb[0] >= dst[i]) {
                dst_lt_rb[0] = dst[i]; // left
            }
            if (dst_lt_rb[2] <= dst[i]) {
                dst_lt_rb[2] = dst[i]; // right
            }
            if (dst_lt_rb[1] >= dst[i + 1]) {
                dst_lt_rb[1] = dst[i + 1]; // top
            }
            if (dst_lt_rb[3] <= dst[i + 1]) {
                dst_lt_rb[3] = dst[i + 1]; // bottom
            }
        }

        // Case 1 is the tool preview of another image; the default is the original preview.
        switch (editType) {
            case 1:
                if (dst_lt_rb[0] < mImageData.getToolPaddingX()) {
                    return false;
                }
                if (dst_lt_rb[1] < mImageData.getToolPaddingY()) {
                    return false;
                }
                if (dst_lt_rb[2] >= mImageData.getToolPaddingX() + mImageData.getToolOrgPreviewWidth()) {
                    return false;
                }
                if (dst_lt_rb[3] >= mImageData.getToolPaddingY() + mImageData.getToolOrgPreviewHeight()) {
                    return false;
                }
            break;
            default:
                if (dst_lt_rb[0] < mImageData.getOrgPaddingX()) {
                    return false;
                }
                if (dst_lt_rb[1] < mImageData.getOrgPaddingY()) {
                    return false;
                }
                if (dst_lt_rb[2] >= mImageData.getOrgPaddingX() + mImageData.getOrgPreviewWidth()) {
                    return false;
                }
                if (dst_lt_rb[3] >= mImageData.getOrgPaddingY() + mImageData.getOrgPreviewHeight()) {
                    return false;
                }
            break;
        }

        return true;
    }

    /**
     * dir 0, 1, 2 and 3 name the left, right, top and bottom preview edge that the point crossed,
     * moving from old to new. The result is the offset from the new point back to where that path
     * meets the edge, kept one pixel inside the edge.
     */
    public Point calcDistance(int oldx, int oldy, int newx, int newy,
                               int dir) {
        Log.i(TAG, "calcDistance = " + dir);
        Point p = new Point();

        // Both deltas are used as divisors below, so a point that moved only horizontally or only
        // vertically gets a zero offset instead of a division by zero. Each crossing multiplies
        // before it divides, so a slope under 1 is not truncated to 0.
        if (newx == oldx || oldy == newy)
            return p;

        switch (dir) {
            case 0:
                int x0 = mImageData.getOrgPaddingX() + 1;
                // Example with a left padding of 10: old 50,100 and new 0,120 give x0 = 11 and y0
                // = 20 * -39 / -50 + 100 = 115, so the offset is 11, -5.
                int y0 = (newy - oldy) * (x0 - oldx) / (newx - oldx) + oldy;
                // When the crossing on the left edge lies above or below the preview, the point is
                // pulled back to the top or bottom edge instead, depending on where the new point
                // lies.
                if ((y0 < mImageData.getOrgPaddingY())
                        || (y0 > mImageData.getOrgPaddingY()
                        + mImageData.getOrgPreviewHeight())) {
                    if (newy < mImageData.getOrgPaddingY()) {
                        y0 = mImageData.getOrgPaddingY() + 1;
                        x0 = (newx - oldx) * (y0 - oldy) / (newy - oldy)
                                + oldx;
                    } else {
                        y0 = mImageData.getOrgPaddingY()
                                + mImageData.getOrgPreviewHeight() - 1;
                        x0 = (newx - oldx) * (y0 - oldy) / (newy - oldy)
                                + oldx;
                    }
                }
                p.x = x0 - newx;
                p.y = y0 - newy;
                break;

            case 1:
                x0 = mImageData.getOrgPaddingX()
                        + mImageData.getOrgPreviewWidth() - 1;
                y0 = (newy - oldy) * (x0 - oldx) / (newx - oldx) + oldy;
                if ((y0 < mImageData.getOrgPaddingY())
                        || (y0 > mImageData.getOrgPaddingY()
                        + mImageData.getOrgPreviewHeight())) {
                    if (newy < mImageData.getOrgPaddingY()) {
                        y0 = mImageData.getOrgPaddingY() + 1;
                        x0 = (newx - oldx) * (y0 - oldy) / (newy - oldy)
                                + oldx;
                    } else {
                        y0 = mImageData.getOrgPaddingY()
                                + mImageData.getOrgPreviewHeight() - 1;
                        x0 = (newx - oldx) * (y0 - oldy) / (newy - oldy)
                                + oldx;
                    }
                }
                p.x = x0 - newx;
                p.y = y0 - newy;
                break;

            // The top and bottom cases swap roles: they intersect a horizontal edge first and fall
            // back to a vertical edge when the crossing lies beyond the preview's sides.
            case 2:
                y0 = mImageData.getOrgPaddingY() + 1;
                x0 = (newx - oldx) * (y0 - oldy) / (newy - oldy) + oldx;
                if ((x0 < mImageData.getOrgPaddingX())
                        || (x0 > mImageData.getOrgPaddingX()
                        + mImageData.getOrgPreviewWidth())) {
                    if (newx < mImageData.getOrgPaddingX()) {
                        x0 = mImageData.getOrgPaddingX() + 1;
                        y0 = (newy - oldy) * (x0 - oldx) / (newx - oldx)
                                + oldy;
                    } else {
                        x0 = mImageData.getOrgPaddingX()
                                + mImageData.getOrgPreviewWidth() - 1;
                        y0 = (newy - oldy) * (x0 - oldx) / (newx - oldx)
                                + oldy;
                    }
                }
                p.x = x0 - newx;
                p.y = y0 - newy;
                break;

            case 3:
                y0 = mImageData.getOrgPaddingY()
                        + mImageData.getOrgPreviewHeight() - 1;
                x0 = (newx - oldx) * (y0 - oldy) / (newy - oldy) + oldx;
                if ((x0 < mImageData.getOrgPaddingX())
                        || (x0 > mImageData.getOrgPaddingX()
                        + mImageData.getOrgPreviewWidth())) {
                    if (newx < mImageData.getOrgPaddingX()) {
                        x0 = mImageData.getOrgPaddingX() + 1;
                        y0 = (newy - oldy) * (x0 - oldx) / (newx - oldx)
                                + oldy;
                    } else {
                        x0 = mImageData.getOrgPaddingX()
                                + mImageData.getOrgPreviewWidth() - 1;
                        y0 = (newy - oldy) * (x0 - oldx) / (newx - oldx)
                                + oldy;
                    }
                }
                p.x = x0 - newx;
                p.y = y0 - newy;
                break;
        }
        return p;
    }

    /**
     * Maps the candidate rect mRect and the current rect mOrgRect through frameMatrix. If any
     * mapped candidate corner leaves the preview, the edge or corner named by mResizeFlag is
     * pulled back by the largest overshoot. Returns true only when the bounding box of the result
     * lies inside the preview. mRect is changed in place even when false is returned.
     */
    private boolean newCheckCropBoundary(RectF mOrgRect,
                                         RectF mRect, Matrix frameMatrix, int mResizeFlag) {
        float mRectCoord[] = null;
        float mCoord[] = null;
        float mOrgMappedCoord[] = null;
        float mCoordBackup[] = null;
        int mRect_i[] = null;
        int mOrgRect_i[] = null;
        boolean flag = false;
        int max_diff = 0;
        int temp_diff = 0;
        int max_index = 0;
        int mShortDistance = 0;
        boolean mCheckFlag = false;
        Point t[] = new Point[4];

        // Degenerate candidates fail without any change to mRect.
        if ((mRect.bottom - mRect.top < 2) || (mRect.right - mRect.left < 2))
            return false;

        mRectCoord = new float[]{
                mRect.left, mRect.top,
                mRect.right, mRect.top,
                mRect.left, mRect.bottom,
                mRect.right, mRect.bottom
        };
        mCoord = new float[]{0.0f, 0.0f,
                0.0f, 0.0f,
                0.0f, 0.0f,
                0.0f, 0.0f
        };
        mRect_i = new int[8]; //for integer

        mCoordBackup = new float[]{
                mOrgRect.left, mOrgRect.top,
                mOrgRect.right, mOrgRect.top,
                mOrgRect.left, mOrgRect.bottom,
                mOrgRect.right, mOrgRect.bottom
        };
        mOrgMappedCoord = new float[]{0.0f, 0.0f,
                0.0f, 0.0f,
                0.0f, 0.0f,
                0.0f, 0.0f
        };
        mOrgRect_i = new int[8]; //for integer

        // Candidate and current rectangle are both mapped, so each corner's path from current to
        // candidate is a segment in view space.
        frameMatrix.mapPoints(mCoord, mRectCoord);
        frameMatrix.mapPoints(mOrgMappedCoord, mCoordBackup);

        // Adding 0.5 before the int cast rounds positive coordinates to the nearest pixel.
        for (int i = 0; i < 8; i++) {
            mRect_i[i] = (int) (mCoord[i] + 0.5);
            mOrgRect_i[i] = (int) (mOrgMappedCoord[i] + 0.5);
        }

        // Each corner is tested against the left, right, top and bottom edge in that order. Only
        // the first edge it breaks is used for its pull-back offset, and corners still inside get
        // a zero offset.
        for (int i = 0; i <= 6; i = i + 2) {
            t[i / 2] = new Point();
            //old_x, old_y, new_x, new_y
            if (mRect_i[i] < mImageData.getOrgPaddingX()) {
                t[i / 2] = calcDistance(mOrgRect_i[i],
                        mOrgRect_i[i + 1],
                        mRect_i[i],
                        mRect_i[i + 1],
                        0);
                mCheckFlag = true;
            } else if (mRect_i[i] >= mImageData.getOrgPaddingX()
                    + mImageData.getOrgPreviewWidth()) {
                t[i / 2] = calcDistance(mOrgRect_i[i],
                        mOrgRect_i[i + 1],
                        mRect_i[i],
                        mRect_i[i + 1],
                        1);
                mCheckFlag = true;
            } else if (mRect_i[i + 1] < mImageData.getOrgPaddingY()) {
                t[i / 2] = calcDistance(mOrgRect_i[i],
                        mOrgRect_i[i + 1],
                        mRect_i[i],
                        mRect_i[i + 1],
                        2);
                mCheckFlag = true;
            } else if (mRect_i[i + 1] >= mImageData.getOrgPaddingY()
                    + mImageData.getOrgPreviewHeight()) {
                t[i / 2] = calcDistance(mOrgRect_i[i],
                        mOrgRect_i[i + 1],
                        mRect_i[i],
                        mRect_i[i + 1],
                        3);
                mCheckFlag = true;
            } else {
                t[i / 2].x = 0;
                t[i / 2].y = 0;
            }
        }
        // All four corners inside means the candidate is accepted as it is.
        if (mCheckFlag == false)
            return true;

        max_diff = 0;
        max_index = 0;
        //find max offset
        for (int i = 0; i < 4; i++) {
            // The largest overshoot is chosen by squared length, so no square root is taken per
            // corner.
            temp_diff = t[i].x * t[i].x + t[i].y * t[i].y;
            if (max_diff < temp_diff) {
                max_diff = temp_diff;
                max_index = i;
            }
        }
        //start find shortdistance
        Matrix mat = new Matrix();
        mat.reset();
        mat.postRotate(-curAngle, 0, 0);

        float[] dst = {
                t[max_index].x,
                t[max_index].y
        }; //input vector

        float[] frameVec = {0, 0};

        mat.mapPoints(frameVec, dst);

        mShortDistance = (int) Math.sqrt(t[max_index].x * t[max_index].x +
                t[max_index].y * t[max_index].y);

        // Edge codes move the dragged edge inward by the overshoot length; for example, code 2
        // with an overshoot of 7 px moves right to right - 7. Corner codes shift their two edges
        // by the frame-axis vector.
        switch (mResizeFlag) {
            case 1:
                mRect.top = mRect.top + mShortDistance;
                break;

            case 2:
                mRect.right = mRect.right - mShortDistance;
                break;

            case 3:
                mRect.bottom = mRect.bottom - mShortDistance;
                break;

            case 4:
                mRect.left = mRect.left + mShortDistance;
                break;

            case 5:
                mRect.left = mRect.left + frameVec[0];
                mRect.top = mRect.top + frameVec[1];
                break;

            case 6:
                mRect.left = mRect.left + frameVec[0];
                mRect.bottom = mRect.bottom + frameVec[1];
                break;

            case 7:
                mRect.right = mRect.right + frameVec[0];
                mRect.bottom = mRect.bottom + frameVec[1];
                break;
        }

        float[] Coord = {mRect.left,
                mRect.top,
                mRect.right,
                mRect.top,
                mRect.left,
                mRect.bottom,
                mRect.right,
                mRect.bottom
        };

        float[] dstConorResult = {
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f
        };

        // After the pull-back, the bounding box of the adjusted rectangle must lie inside the
        // preview, or the result is false.
        frameMatrix.mapPoints(dstConorResult, Coord);

        float[] maxx = {
                dstConorResult[0], dstConorResult[1],
                dstConorResult[0], dstConorResult[1]
        };

        for (int i = 0; i <= 6; i = i + 2) {
            if (maxx[0] >= dstConorResult[i])
                maxx[0] = dstConorResult[i];
            if (maxx[2] <= dstConorResult[i])
                maxx[2] = dstConorResult[i];
            if (maxx[1] >= dstConorResult[i + 1])
                maxx[1] = dstConorResult[i + 1];
            if (maxx[3] <= dstConorResult[i + 1])
                maxx[3] = dstConorResult[i + 1];
        }

        if (maxx[0] < mImageData.getOrgPaddingX()
                || maxx[1] < mImageData.getOrgPaddingY()
                || maxx[2] >= mImageData.getOrgPaddingX()
                + mImageData.getOrgPreviewWidth()
                || maxx[3] >= mImageData.getOrgPaddingY()
                + mImageData.getOrgPreviewHeight()) {
            flag = false;
        } else {
            flag = true;
        }

        return flag;
    }

    /**
     * Moves, resizes or rotates the crop frame. Events are shifted into view coordinates and
     * ignored outside the image rectangle. A down picks the action from the handle hit boxes,
     * moves change mFrameRect, mFrameMatrix or mFrameEndAngle, and onDraw applies rotations.
     */
    public void CropFilterTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        RectF frameRectTemp;         // temp Rect for frame drawing
        float[] mCoord;
        float[] mappedCoord;
        float[] maxx;
        float tleft, tright, ttop, tbottom;
        Matrix matrixTemp = new Matrix();
        float left_top_x, left_top_y, right_top_x, right_top_y, left_bottom_x, left_bottom_y, right_bottom_x, right_bottom_y;
        float left_center_x, left_center_y, top_center_x, top_center_y;
        float right_center_x, right_center_y, bottom_center_x, bottom_center_y;

        x -= ((mActivityWidth - ImageViewWidth) / 2);
        y -= ((mActivityHeight - ImageViewHeight) / 2);

        // The accepted area starts at the current padding and spans the image width and height
        // reported by ImageData.
        ttop = mImageData.getPaddingY();
        tleft = mImageData.getPaddingX();
        tright = tleft + mImageData.getWidth();
        tbottom = ttop + mImageData.getHeight();

        frameRectTemp = new RectF();

        matrixTemp.reset();

        if (ttop < y && tbottom > y && tleft < x && tright > x) {
            // The frame corners are mapped onto the view. Their bounding box and the four edge
            // midpoints give the hit-test targets and the rotation centre.
            mCoord = new float[]{
                    mFrameRect.left, mFrameRect.top,
                    mFrameRect.right, mFrameRect.top,
                    mFrameRect.left, mFrameRect.bottom,
                    mFrameRect.right, mFrameRect.bottom
            };
            mappedCoord = new float[]{0.0f, 0.0f,
                    0.0f, 0.0f,
                    0.0f, 0.0f,
                    0.0f, 0.0f
            };

            mFrameMatrix.mapPoints(mappedCoord, mCoord);

            maxx = new float[]{mappedCoord[0], mappedCoord[1],
                    mappedCoord[0], mappedCoord[1]
            };

            for (int i = 2; i <= 6; i = i + 2) {
                if (maxx[0] >= mappedCoord[i])
                    maxx[0] = mappedCoord[i];
                if (maxx[2] <= mappedCoord[i])
                    maxx[2] = mappedCoord[i];
                if (maxx[1] >= mappedCoord[i + 1])
                    maxx[1] = mappedCoord[i + 1];
                if (maxx[3] <= mappedCoord[i + 1])
                    maxx[3] = mappedCoord[i + 1];
            }

            frameRectTemp.set(maxx[0], maxx[1], maxx[2], maxx[3]);

            left_top_x = mappedCoord[0];
            left_top_y = mappedCoord[1];
            right_top_x = mappedCoord[2];
            right_top_y = mappedCoord[3];
            left_bottom_x = mappedCoord[4];
            left_bottom_y = mappedCoord[5];
            right_bottom_x = mappedCoord[6];
            right_bottom_y = mappedCoord[7];
            top_center_x = (left_top_x + right_top_x) / 2;
            top_center_y = (left_top_y + right_top_y) / 2;
            bottom_center_x = (left_bottom_x + right_bottom_x) / 2;
            bottom_center_y = (left_bottom_y + right_bottom_y) / 2;
            left_center_x = (left_top_x + left_bottom_x) / 2;
            left_center_y = (left_top_y + left_bottom_y) / 2;
            right_center_x = (right_top_x + right_bottom_x) / 2;
            right_center_y = (right_top_y + right_bottom_y) / 2;

            if (event.getAction() == MotionEvent.ACTION_DOWN)    // down
            {
                int w = mRotateIconWidth / 2;
                int h = mRotateIconHeight / 2;
                mTouchedX = x;
                mTouchedY = y;
                // A lift outside the image is not seen, so each down starts with no mode.
                mFrameRotateFlag = false;
                mFrameResizeFlag = 0;
                mFrameMoveFlag = false;

                // Hit order: the top-right rotate handle, then the three other corners, then the
                // four edge midpoints, then the inside of the bounding box for a move. Each box
                // reaches half the icon plus 20 px around its point.
                if (x > right_top_x - (w + 20) && x < right_top_x + (w + 20) && y > right_top_y - (h + 20) && y < right_top_y + (h + 20)) {
                    mFrameRotateFlag = true;

                    // Start and end get the same angle, so the draw after a down rotates by zero.
                    // Angles are atan2 about the box centre in degrees, moved into 0 to 360.
                    mFrameStartAngle = (float) (180 * Math.atan2(y - frameRectTemp.centerY(), x - frameRectTemp.centerX()) / Math.PI);
                    mFrameEndAngle = (float) (180 * Math.atan2(y - frameRectTemp.centerY(), x - frameRectTemp.centerX()) / Math.PI);
                    if (mFrameStartAngle < 0)
                        mFrameStartAngle = mFrameStartAngle + 360.0f;
                    if (mFrameStartAngle > 360.0f)
                        mFrameStartAngle = mFrameStartAngle - 360.0f;

                    if (mFrameEndAngle < 0)
                        mFrameEndAngle = mFrameEndAngle + 360.0f;
                    if (mFrameEndAngle > 360.0f)
                        mFrameEndAngle = mFrameEndAngle - 360.0f;

                } else if (x > left_top_x - (w + 20) && x < left_top_x + (w + 20) && y > left_top_y - (h + 20) && y < left_top_y + (h + 20)) {
                    mFrameResizeFlag = 5;
                } else if (x > left_bottom_x - (w + 20) && x < left_bottom_x + (w + 20) && y > left_bottom_y - (h + 20) && y < left_bottom_y + (h + 20)) {
                    mFrameResizeFlag = 6;
                } else if (x > right_bottom_x - (w + 20) && x < right_bottom_x + (w + 20) && y > right_bottom_y - (h + 20) && y < right_bottom_y + (h + 20)) {
                    mFrameResizeFlag = 7;
                } else if (x > top_center_x - (w + 20) && x < top_center_x + (w + 20) && y > top_center_y - (h + 20) && y < top_center_y + (h + 20)) {
                    mFrameResizeFlag = 1;
                } else if (x > right_center_x - (w + 20) && x < right_center_x + (w + 20) && y > right_center_y - (h + 20) && y < right_center_y + (h + 20)) {
                    mFrameResizeFlag = 2;
                } else if (x > bottom_center_x - (w + 20) && x < bottom_center_x + (w + 20) && y > bottom_center_y - (h + 20) && y < bottom_center_y + (h + 20)) {
                    mFrameResizeFlag = 3;
                } else if (x > left_center_x - (w + 20) && x < left_center_x + (w + 20) && y > left_center_y - (h + 20) && y < left_center_y + (h + 20)) {
                    mFrameResizeFlag = 4;
                } else if (frameRectTemp.contains(x, y)) {
                    mFrameMoveFlag = true;
                }

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float diffX;
                float diffY;

                if (mFrameRotateFlag) {
                    // While rotating, only the end angle follows the finger; onDraw rotates by its
                    // change.
                    mFrameEndAngle = (float) (180 * Math.atan2(y - frameRectTemp.centerY(), x - frameRectTemp.centerX()) / Math.PI);
                    if (mFrameEndAngle < 0)
                        mFrameEndAngle = mFrameEndAngle + 360.0f;
                    if (mFrameEndAngle > 360.0f)
                        mFrameEndAngle = mFrameEndAngle - 360.0f;

                } else if (mFrameResizeFlag > 0) {
                    RectF tempRect = new RectF();
                    float ax = 0;
                    float ay = 0;
                    float bx = 0;
                    float by = 0;
                    float checker = 0;

                    // Rotates the drag vector by -curAngle, so corner drags move the frame edges
                    // along the frame's own axes.
                    Matrix mat = new Matrix();
                    mat.reset();
                    mat.postRotate(-curAngle, 0, 0);
                    // The delta is previous minus current, the opposite sign to the move branch
                    // below. That is why the corner cases subtract frameVec.
                    diffX = mTouchedX - x;
                    diffY = mTouchedY - y;
                    float[] dst = {diffX,
                            diffY
                    }; //input vector
                    float[] frameVec = {0, 0};

                    mat.mapPoints(frameVec, dst);

                    // Moves under 5 px on both axes return before mTouchedX and mTouchedY are
                    // updated, so small steps add up until they pass the threshold.
                    if (Math.abs(diffX) < 5 && Math.abs(diffY) < 5) {
                        return;
                    }
                    // edge midpoints perpendicular to the dragged edge decide the drag direction
                    switch (mFrameResizeFlag) {
                        case 1:
                        case 3:
                            ax = top_center_x;
                            ay = top_center_y;
                            bx = bottom_center_x;
                            by = bottom_center_y;
                            break;
                        case 2:
                        case 4:
                            ax = left_center_x;
                            ay = left_center_y;
                            bx = right_center_x;
                            by = right_center_y;
                            break;
                    }

                    // Edge drags move by the full length of the drag vector, whatever its
                    // direction; the sign of checker decides between growing and shrinking.
                    double dist_resize = (Math.sqrt((diffX) * (diffX) + (diffY) * (diffY)));

                    // checker projects the drag onto whichever axis separates the two midpoints
                    // more. For a top drag with midpoints at y 100 and 400, a 10 px move down
                    // gives diffY -10 and checker (100 - 400) * -10 = 3000, so the top moves down.
                    if (Math.abs(ax - bx) > Math.abs(ay - by))
                        checker = (ax - bx) * (diffX);
                    else
                        checker = (ay - by) * (diffY);

                    tempRect.set(mFrameRect);

                    switch (mFrameResizeFlag) {
                        case 1:

                            if (checker > 0) {
                                // Shrinking keeps at least 60 px between opposite edges. Growing
                                // is not limited here, except that the left edge is clamped at 0;
                                // newCheckCropBoundary keeps the result inside the preview.
                                if (tempRect.top + dist_resize < tempRect.bottom - 60) {
                                    tempRect.top = (float) (tempRect.top + dist_resize);
                                }
                            } else {
                                tempRect.top = (float) (tempRect.top - dist_resize);
                            }
                            break;

                        case 2:
                            if (checker > 0) {
                                tempRect.right = (float) (tempRect.right + dist_resize);
                            } else {

                                if (tempRect.right - dist_resize > tempRect.left + 60) {
                                    tempRect.right = (float) (tempRect.right - dist_resize);
                                }
                            }
                            break;

                        case 3:
                            if (checker > 0) {
                                tempRect.bottom = (float) (tempRect.bottom + dist_resize);
                            } else {

                                if (tempRect.bottom - dist_resize > tempRect.top + 60) {
                                    tempRect.bottom = (float) (tempRect.bottom - dist_resize);

                                }
                            }
                            break;

                        case 4:
                            if (checker > 0) {
                                if (tempRect.left + dist_resize < tempRect.right - 60) {
                                    tempRect.left = (float) (tempRect.left + dist_resize);
                                }
                            } else {
                                tempRect.left = (float) (tempRect.left - dist_resize);
                            }
                            if (tempRect.left < 0)
                                tempRect.left = 0;
                            break;

                        case 5:
                            // Corner drags use the unrotated frameVec, so each axis moves only
                            // its own edge, and each is checked separately against the 60 minimum.
                            if (tempRect.left - frameVec[0] < tempRect.right - 60) {
                                tempRect.left = tempRect.left - frameVec[0];
                            }
                            if (tempRect.top - frameVec[1] < tempRect.bottom - 60) {
                                tempRect.top = tempRect.top - frameVec[1];
                            }
                            break;

                        case 6:
                            if (tempRect.left - frameVec[0] < tempRect.right - 60) {
                                tempRect.left = tempRect.left - frameVec[0];
                            }
                            if (tempRect.bottom - frameVec[1] > tempRect.top + 60) {
                                tempRect.bottom = tempRect.bottom - frameVec[1];
                            }
                            break;

                        case 7:
                            if (tempRect.right - frameVec[0] > tempRect.left + 60) {
                                tempRect.right = tempRect.right - frameVec[0];
                            }
                            if (tempRect.bottom - frameVec[1] > tempRect.top + 60) {
                                tempRect.bottom = tempRect.bottom - frameVec[1];
                            }
                            break;
                    }

                    // The candidate is kept only if the boundary check accepts it, possibly after
                    // that check has pulled it back.
                    if (newCheckCropBoundary(mFrameRect, tempRect, mFrameMatrix, mFrameResizeFlag)) {
                        mFrameRect.set(tempRect);
                    }

                    // The baseline moves after each accepted step, so the next delta covers only
                    // new movement.
                    mTouchedX = x;
                    mTouchedY = y;

                } else if (mFrameMoveFlag) {
                    // The move delta is current minus previous. It is trimmed so that the bounding
                    // box stays inside the preview, with right and bottom held at the last pixel,
                    // and both frame matrices translate by it.
                    diffX = x - mTouchedX;
                    diffY = y - mTouchedY;

                    if (maxx[0] + diffX < mImageData.getOrgPaddingX())
                        diffX = mImageData.getOrgPaddingX() - maxx[0];
                    if (maxx[1] + diffY < mImageData.getOrgPaddingY())
                        diffY = mImageData.getOrgPaddingY() - maxx[1];
                    if (maxx[2] + diffX >= mImageData.getOrgPaddingX()
                            + mImageData.getOrgPreviewWidth())
                        diffX = mImageData.getOrgPaddingX()
                                + mImageData.getOrgPreviewWidth() - 1 - maxx[2];
                    if (maxx[3] + diffY >= mImageData.getOrgPaddingY()
                            + mImageData.getOrgPreviewHeight())
                        diffY = mImageData.getOrgPaddingY()
                                + mImageData.getOrgPreviewHeight() - 1 - maxx[3];

                    mFrameMatrix.postTranslate(diffX, diffY);
                    mCropFrameMatrix.postTranslate(diffX, diffY);

                    mTouchedX = x;
                    mTouchedY = y;
                }

                invalidate();

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A lift inside the image clears every mode. One outside is handled by the reset
                // on the next down.
                mFrameRotateFlag = false;
                mFrameResizeFlag = 0;
                mFrameMoveFlag = false;
            }
        }
    }

    // ******************* For Touch ******************* //

    private void ToolCopyToAnotherErase(View view, MotionEvent event)
    {
        // Raw event coordinates are used here, without the activity offset the crop and copy
        // handlers subtract.
        final float x = event.getX();
        final float y = event.getY();
        float imgHeightFrom = mImageData.getPaddingY();
        float imgWidthFrom = mImageData.getPaddingX();
        float imgHeightTo = imgHeightFrom + mImageData.getHeight();
        float imgWidthTo = imgWidthFrom + mImageData.getWidth();

        temp_p.x = (int)x;
        temp_p.y = (int)y;

        if(( (imgHeightFrom < y) && (imgHeightTo > y) && (imgWidthFrom < x) && (imgWidthTo > x))  )
        {
            // On a down, the tool image's mapped bounding box becomes frameRectTemp. Its corners
            // are turned back by -curToolAngle about the box centre, and the top-left and
            // bottom-right give r, the object area in its own axes.
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                float pts[] =
                { mToolImageRect.left, mToolImageRect.top, mToolImageRect.right, mToolImageRect.top, mToolImageRect.left, mToolImageRect.bottom, mToolImageRect.right, mToolImageRect.bottom };
                float pts2[] =
                { 0, 0, 0, 0, 0, 0, 0, 0 };

                mToolImageMatrix.mapPoints(pts2, pts);


                float rect[] ={0, 0, 0, 0};
                rect[0] = pts2[0];
                rect[1] = pts2[1];
                rect[2] = pts2[0];
                rect[3] = pts2[1];

                for (int i = 2; i <= 6; i = i + 2)
                {
                    if (rect[0] >= pts2[i])
                        rect[0] = pts2[i];

                    if (rect[2] <= pts2[i])
                        rect[2] = pts2[i];

                    if (rect[1] >= pts2[i + 1])
                        rect[1] = pts2[i + 1];

                    if (rect[3] <= pts2[i + 1])
                        rect[3] = pts2[i + 1];
                }


                frameRectTemp.set(rect[0], rect[1], rect[2], rect[3]);

                objRectMatrix.reset();

                objRectMatrix.postRotate(-curToolAngle,  frameRectTemp.left+frameRectTemp.width()/2, frameRectTemp.top+frameRectTemp.height()/2);

                objRectMatrix.mapPoints(pts, pts2) ;


                r.left = (int) pts[0];
                r.top = (int) pts[1];
                r.right = (int) pts[6];
                r.bottom =(int) pts[7];

            // The mask is painted only where the finger is inside the bounding box. Moves reuse
            // the box and r from the down.
            if(frameRectTemp.contains(x, y))
                {
                    mToolFilter.setMaskBuff((int)x, (int)y, (int)curToolAngle,r);
                }

            }
            else if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
                if(frameRectTemp.contains(x, y))
                {
                    mToolFilter.setMaskBuff((int)x, (int)y, (int)curToolAngle,  r);
                }

            }
            else if(event.getAction() == MotionEvent.ACTION_UP)
            {
                // On lift, the preview mask is rebuilt from the full-size mask, both regions are
                // recalculated, and the cut-out object is rebuilt at the tool image size so that
                // the drawn object reflects the erasing.
                setPreviewMaskBuffer();
                mObjectSelFilter.calcRemainRoi();
                mObjectSelFilter.calcPreviewRoi();

                mToolFilter.makeData(mImageData.getToolsWidth(), mImageData.getToolsHeight());
                objBitmap = mToolFilter.getObjectBitmap();
                this.invalidate();
            }
        }
    }



    /**
     * Copies the full-size mask into the view-sized preview mask over the preview ROI. Each
     * preview pixel is mapped back by dividing by the zoom and adding the visible offset, clamped
     * to the image, and written shifted by the padding. A mask value of 1 is kept and anything
     * else becomes 0.
     */
    public void setPreviewMaskBuffer() {
        // Please make sure Touch Visible Rect is same with Mask Visible Rect
        float x = mImageData.getPosFromOriginal().left;
        float y = mImageData.getPosFromOriginal().top;

        int previewX1 = mImageData.getPaddingX();
        int previewY1 = mImageData.getPaddingY();


        final byte[] pvTemp = mImageData.getPreviewMask();
        final byte[] temp = mImageData.getMaskBuff();

        // Inverse zoom: at zoom 2 with a visible left offset of 100, moveX is 50 and preview
        // column 10 reads original column (int)(5 + 50 + 0.5) = 55.
        float zoom = 1.0f / mImageData.getZoomScaleFromOriginal();

        Rect initPreviewROI = mImageData.getPreviewROI();


        int t_x, t_y;
        int moveX = (int)(x * zoom);
        int moveY = (int)(y * zoom);
        int ox = mImageData.getWidth();
        int oy = mImageData.getHeight();
        int temp_value;

        // ROI bounds are inclusive on every side.
        for (int i = initPreviewROI.top; i <= initPreviewROI.bottom; i++)
        {
            t_y = (int)(i * zoom + moveY + 0.5f);

            t_y = Math.min(t_y, oy-1);
            t_y = Math.max(t_y, 0);

            // The source row offset is computed once per preview row.
            t_y *= ox;

            for (int j = initPreviewROI.left; j <= initPreviewROI.right; j++)
            {
                t_x = (int)(j * zoom + moveX + 0.5f);
                t_x = Math.min(t_x, ox-1);
                t_x = Math.max(t_x, 0);

                temp_value = temp[t_y + t_x];

                {

                    if(temp_value==1)
                        pvTemp[(i + previewY1) * ImageViewWidth + (j + previewX1)] = (byte) temp_value;
                    else if (temp_value!=1)
                        pvTemp[(i + previewY1) * ImageViewWidth + (j + previewX1)] = (byte) 0;
                }

            }

        }
    }
    /**
     * Same mapping as setPreviewMaskBuffer, but over the whole preview width and height starting
     * at 0, with exclusive upper bounds, rather than over the preview ROI.
     */
    public void setPreviewMaskBuffer_notUsingPreviewRoi() {
        // Please make sure Touch Visible Rect is same with Mask Visible Rect
        float x = mImageData.getPosFromOriginal().left;
        float y = mImageData.getPosFromOriginal().top;

        int previewX1 = mImageData.getPaddingX();
        int previewY1 = mImageData.getPaddingY();


        final byte[] pvTemp = mImageData.getPreviewMask();
        final byte[] temp = mImageData.getMaskBuff();

        float zoom = 1.0f / mImageData.getZoomScaleFromOriginal();

        mImageData.getPreviewROI();


        int t_x, t_y;
        int moveX = (int)(x * zoom);
        int moveY = (int)(y * zoom);
        int ox = mImageData.getWidth();
        int oy = mImageData.getHeight();
        int temp_value;

        int pvWidth = mImageData.getPreviewFullWidth();
        int pvHeight = mImageData.getPreviewFullHeight();

        for (int i = 0; i < pvHeight; i++)
        {
            t_y = (int)(i * zoom + moveY + 0.5f);

            t_y = Math.min(t_y, oy-1);
            t_y = Math.max(t_y, 0);

            t_y *= ox;

            for (int j = 0; j < pvWidth; j++)
            {
                t_x = (int)(j * zoom + moveX + 0.5f);
                t_x = Math.min(t_x, ox-1);
                t_x = Math.max(t_x, 0);

                temp_value = temp[t_y + t_x];

                {

                    if(temp_value==1)
                        pvTemp[(i + previewY1) * ImageViewWidth + (j + previewX1)] = (byte) temp_value;
                    else if (temp_value!=1)
                        pvTemp[(i + previewY1) * ImageViewWidth + (j + previewX1)] = (byte) 0;
                }

            }

        }
    }




    /**
     * Moves, resizes or rotates the copied object. A down picks the action from handle hit boxes
     * around the mapped tool image, and moves update the tool matrices and frame rectangle,
     * clamped to the target preview. Rotation angles are stored for onDraw to apply.
     */
    public void ToolCopyToOrg(View view, MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        // The same activity-centred offset as in CropFilterTouch.
        x -= ((mActivityWidth-ImageViewWidth)/2);
        y -= ((mActivityHeight-ImageViewHeight)/2);



        float imgHeightFrom = mImageData.getPaddingY();
        float imgWidthFrom = mImageData.getPaddingX();
        float imgHeightTo = imgHeightFrom + mImageData.getHeight();
        float imgWidthTo = imgWidthFrom + mImageData.getWidth();


        if(mToolFilter.getType() == ToolFilter.COPY_TO_ANOTHER_IMAGE) {
            imgHeightFrom = mImageData.getToolPaddingY();
            imgWidthFrom = mImageData.getToolPaddingX();
            imgHeightTo = imgHeightFrom + mImageData.getToolsHeight();
            imgWidthTo = imgWidthFrom + mImageData.getToolsWidth();
        }
        RectF frameRectTemp = new RectF();
        // Tool image corners in the shared corner order, mapped onto the view into pts2.
        final float pts[] =
        {
            mToolImageRect.left, mToolImageRect.top,
            mToolImageRect.right, mToolImageRect.top,
            mToolImageRect.left, mToolImageRect.bottom,
            mToolImageRect.right, mToolImageRect.bottom
        };
        final float pts2[] = {0, 0, 0, 0, 0, 0, 0, 0};

        mToolImageMatrix.mapPoints(pts2, pts);


        float rect[] = new float[4];
        rect[0] = pts2[0];
        rect[1] = pts2[1];
        rect[2] = pts2[0];
        rect[3] = pts2[1];


        for (int i = 2; i <= 6; i = i+2)
        {
            if (rect[0] >= pts2[i])
                rect[0] = pts2[i];

            if (rect[2] <= pts2[i])
                rect[2] = pts2[i];

            if (rect[1] >= pts2[i + 1])
                rect[1] = pts2[i + 1];

            if (rect[3] <= pts2[i + 1])
                rect[3] = pts2[i + 1];
        }

        // Bounding box of the mapped object: the move target and the rotation centre.
        frameRectTemp.set(rect[0], rect[1], rect[2], rect[3]);

        // Midpoints of the four edges of the mapped tool rectangle
        float pts_temp1 = (pts2[0] + pts2[2]) /2;
        float pts_temp2 = (pts2[1] + pts2[3]) /2;
        float pts_temp3 = (pts2[2] + pts2[6]) /2;
        float pts_temp4 = (pts2[3] + pts2[7]) /2;
        float pts_temp5 = (pts2[4] + pts2[6]) /2;
        float pts_temp6 = (pts2[5] + pts2[7]) /2;
        float pts_temp7 = (pts2[4] + pts2[0]) /2;
        float pts_temp8 = (pts2[5] + pts2[1]) /2;

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            /// check control box
            int iconHalfWidth = mRotateIconWidth / 2;
            int iconHalfHeight = mRotateIconHeight / 2;

            mTouchedX = x;
            mTouchedY = y;

            // The top-right corner rotates. Other handles have hit boxes of half the icon plus 10
            // px, except that the top-left box reaches 30 px to the left.
            if (x > pts2[2] - (iconHalfWidth + 10) && x < pts2[2] + (iconHalfWidth + 10)
                    && y > pts2[3] - (iconHalfHeight + 10) && y < pts2[3] + (iconHalfHeight + 10))
            {
                mToolRotateFlag = true;

                // Start and end are equal on a down, so nothing turns until the finger moves.
                mToolStartAngle = (float) (180 * Math.atan2(y - (rect[1] + (rect[3] - rect[1]) / 2f), x - (rect[0] + (rect[2] - rect[0]) / 2f)) / Math.PI);
                mToolEndAngle = (float) (180 * Math.atan2(y - (rect[1] + (rect[3] - rect[1]) / 2f), x - (rect[0] + (rect[2] - rect[0]) / 2f)) / Math.PI);

                if (mToolStartAngle < 0)
                    mToolStartAngle = mToolStartAngle + 360;

                if (mToolStartAngle > 360)
                    mToolStartAngle = mToolStartAngle - 360;

                if (mToolEndAngle < 0)
                    mToolEndAngle = mToolEndAngle + 360;

                if (mToolEndAngle > 360)
                    mToolEndAngle = mToolEndAngle - 360;
            }
            else if (x > pts2[0] - (iconHalfWidth + 30) && x < pts2[0] + (iconHalfWidth + 10)
                    && y > pts2[1] - (iconHalfHeight + 10) && y < pts2[1] + (iconHalfHeight + 10))
            {
                mToolResizeFlag = 5; // top-left
            }
            else if (x > pts2[4] - (iconHalfWidth + 10) && x < pts2[4] + (iconHalfWidth + 10)
                    && y > pts2[5] - (iconHalfHeight + 10) && y < pts2[5] + (iconHalfHeight + 10))
            {
                mToolResizeFlag = 6; // bottom-left
            }
            else if (x > pts2[6] - (iconHalfWidth + 10) && x < pts2[6] + (iconHalfWidth + 10)
                    && y > pts2[7] - (iconHalfHeight + 10) && y < pts2[7] + (iconHalfHeight + 10))
            {
                mToolResizeFlag = 7; // bottom-right
            }
            else if (x > pts_temp1 - (iconHalfWidth + 10) && x < pts_temp1 + (iconHalfWidth + 10)
                    && y > pts_temp2 - (iconHalfHeight + 10) && y < pts_temp2 + (iconHalfHeight + 10))
            {
                mToolResizeFlag = 1; // top
            }
            else if (x > pts_temp3 - (iconHalfWidth + 10) && x < pts_temp3 + (iconHalfWidth + 10)
                    && y > pts_temp4 - (iconHalfHeight + 10) && y < pts_temp4 + (iconHalfHeight + 10))
            {
                mToolResizeFlag = 2; // right
            }
            else if (x > pts_temp5 - (iconHalfWidth + 10) && x < pts_temp5 + (iconHalfWidth + 10)
                    && y > pts_temp6 - (iconHalfHeight + 10) && y < pts_temp6 + (iconHalfHeight + 10))
            {
                mToolResizeFlag = 3; // bottom
            }
            else if (x > pts_temp7 - (iconHalfWidth + 10) && x < pts_temp7 + (iconHalfWidth + 10)
                    && y > pts_temp8 - (iconHalfHeight + 10) && y < pts_temp8 + (iconHalfHeight + 10))
            {
                mToolResizeFlag = 4; // left
            }
            else if (frameRectTemp.contains(x, y))
                mToolMoveFlag = true;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if (mToolRotateFlag)
            {
                mToolEndAngle = (float) (180 * Math.atan2(y - (rect[1] + (rect[3] - rect[1]) / 2f), x - (rect[0] + (rect[2] - rect[0]) / 2f)) / Math.PI);
                if (mToolEndAngle < 0)
                    mToolEndAngle = mToolEndAngle + 360;

                if (mToolEndAngle > 360)
                    mToolEndAngle = mToolEndAngle - 360;
            }
            else if (mToolResizeFlag > 0)
            {
                double dis = 0;
                float ax = 0, bx = 0, ay = 0, by = 0;

                float FactorX = 1.0f, FactorY = 1.0f;

                // The delta is previous minus current, as in the crop resize; moves under 5 px on
                // both axes wait until they add up.
                float dx = mTouchedX - x;
                float dy = mTouchedY - y;

                if (Math.abs(dx) < 5 && Math.abs(dy) < 5)
                    return;

                Matrix tempR = new Matrix();
                tempR.reset();
                // The drag is turned by -curToolAngle into frame axes (pt2); only the corner cases
                // use it.
                tempR.postRotate(-curToolAngle, 0f, 0f);

                dx = mTouchedX - x;
                dy = mTouchedY - y;

                float[] pt1  = {dx,  dy};
                float[] pt2  = {0, 0};


                tempR.mapPoints(pt2, pt1);
                // Top and bottom use the size of the vertical delta, left and right the size of
                // the horizontal one, and corners the full length.
                switch (mToolResizeFlag) {
                    case 1 : // top
                    case 3 : // bottom
                        ax = pts_temp1; bx = pts_temp5; ay = pts_temp2; by = pts_temp6;
                        if (dy < 0) dis = -dy;
                        else dis = dy;

                        break;
                    case 2 : // right
                    case 4 : // left
                        ax = pts_temp7; bx = pts_temp3; ay = pts_temp8; by = pts_temp4;
                        if (dx < 0) dis = -dx;
                        else dis = dx;

                        break;

                    default :
                        dis = Math.sqrt(dx*dx + dy*dy);

                        break;
                }

                float dragSign = 0;
                // The sign of dragSign gives the drag direction along the axis where the two opposite
                // edge midpoints lie farther apart. For corners, ax, bx, ay and by stay 0, so
                // dragSign is 0.
                if ( Math.abs(ax - bx) > Math.abs(ay - by) )
                    dragSign = (ax - bx) * dx;
                else
                    dragSign = (ay - by) * dy;

                // Resizing builds a candidate frame and records each side's change as new length
                // over old. A top edge 200 px tall shrunk by 20 gives FactorY 0.9. Shrinking stops
                // at a 40 px minimum.
                RectF tempRect = new RectF();
                tempRect.set(mToolFrameRect);

                switch (mToolResizeFlag)
                {

                    case 1: // top
                        if (dragSign > 0)
                        {
                            if (tempRect.top + dis < tempRect.bottom - 40)
                            {
                                FactorY = 1 - (float) dis / tempRect.height();
                                tempRect.top = (float) (tempRect.top + dis);

                            }
                        }
                        else
                        {
                            FactorY = 1 + (float) dis / tempRect.height();
                            tempRect.top = (float) (tempRect.top - dis);

                        }
                        break;

                    case 2: // right
                        if (dragSign > 0)
                        {
                            FactorX = 1 + (float) dis / tempRect.width();
                            tempRect.right = (float) (tempRect.right + dis);

                        }
                        else
                        {
                            if (tempRect.right - dis > tempRect.left + 40)
                            {
                                FactorX = 1 - (float) dis / tempRect.width();
                                tempRect.right = (float) (tempRect.right - dis);

                            }
                        }
                        break;
                    case 3: // bottom
                        if (dragSign > 0)
                        {
                            FactorY = 1 + (float) dis / tempRect.height();
                            tempRect.bottom = (float) (tempRect.bottom + dis);

                        }
                        else
                        {
                            if (tempRect.bottom - dis > tempRect.top + 40)
                            {
                                FactorY = 1 - (float) dis / tempRect.height();
                                tempRect.bottom = (float) (tempRect.bottom - dis);

                            }
                        }
                        break;
                    case 4: // left
                        if (dragSign > 0)
                        {
                            if (tempRect.left + dis < tempRect.right - 40)
                            {
                                FactorX = 1 - (float) dis / tempRect.width();
                                tempRect.left = (float) (tempRect.left + dis);

                            }
                        }
                        else
                        {
                            FactorX = 1 + (float) dis / tempRect.width();
                            tempRect.left = (float) (tempRect.left - dis);

                        }
                        break;

                    case 5: // top-left
                        if (tempRect.left - pt2[0] < tempRect.right - 40)
                        {
                            FactorX = 1 + pt2[0] / tempRect.width();
                            tempRect.left = (float) (tempRect.left - pt2[0]);

                        }
                        if (tempRect.top - pt2[1] < tempRect.bottom - 40)
                        {
                            FactorY = 1 + pt2[1] / tempRect.height();
                            tempRect.top = (float) (tempRect.top - pt2[1]);

                        }
                        break;
                    case 6: // bottom-left
                        if (tempRect.left - pt2[0] < tempRect.right - 40)
                        {
                            FactorX = 1 + pt2[0] / tempRect.width();
                            tempRect.left = (float) (tempRect.left - pt2[0]);

                        }
                        if (tempRect.bottom - pt2[1] > tempRect.top + 40)
                        {
                            FactorY = 1 - pt2[1] / tempRect.height();
                            tempRect.bottom = (float) (tempRect.bottom - pt2[1]);

                        }
                        break;
                    case 7: // bottom-right
                        if (tempRect.right - pt2[0] > tempRect.left + 40)
                        {
                            FactorX = 1 - pt2[0] / tempRect.width();
                            tempRect.right = (float) (tempRect.right - pt2[0]);

                        }
                        if (tempRect.bottom - pt2[1] > tempRect.top + 40)
                        {
                            FactorY = 1 - pt2[1] / tempRect.height();
                            tempRect.bottom = (float) (tempRect.bottom - pt2[1]);

                        }
                        break;
                }

                // On acceptance, the image matrix is pre-scaled about the opposite edge or corner
                // in image coordinates, so that side stays fixed while the frame rectangle takes
                // the new size. mToolImageRect starts at 0,0, so half its width is also its
                // centre.
                if (checkCropBoundary(tempRect, mToolFrameMatrix, mFilter.getType()))
                {
                    switch (mToolResizeFlag)
                    {
                        case 1: // top
                            mToolImageMatrix.preScale(FactorX, FactorY, (mToolImageRect.right - mToolImageRect.left) / 2f, mToolImageRect.bottom);
                            break;
                        case 2: // right
                            mToolImageMatrix.preScale(FactorX, FactorY, mToolImageRect.left, (mToolImageRect.bottom - mToolImageRect.top) / 2f);

                            break;
                        case 3: // bottom
                            mToolImageMatrix
                                    .preScale(FactorX, FactorY, (mToolImageRect.right - mToolImageRect.left) / 2f, mToolImageRect.top);

                            break;
                        case 4: // left
                            mToolImageMatrix.preScale(FactorX, FactorY, mToolImageRect.right, (mToolImageRect.bottom - mToolImageRect.top) / 2f);

                            break;

                        case 5: // top-left
                            mToolImageMatrix.preScale(FactorX, FactorY, mToolImageRect.right, mToolImageRect.bottom);
                            break;
                        case 6: // bottom-left
                            mToolImageMatrix.preScale(FactorX, FactorY, mToolImageRect.right, mToolImageRect.top);

                            break;
                        case 7: // bottom-right
                            mToolImageMatrix.preScale(FactorX, FactorY, mToolImageRect.left, mToolImageRect.top);

                            break;
                    }

                    mToolFrameRect.set(tempRect);
                }

                // The baseline moves whether or not the resize was accepted.
                mTouchedX = x;
                mTouchedY = y;

            }
            else if (mToolMoveFlag)
            {
                // The move delta is trimmed so the bounding box stays in the tool preview (copy to
                // another) or the original preview. All three tool matrices translate by it
                // together.
                float tempX = x - mTouchedX;
                float tempY = y - mTouchedY;

                if(mFilter.getType()==ToolFilter.COPY_TO_ANOTHER_IMAGE){
                    if (rect[0] + tempX < mImageData.getToolPaddingX())
                        tempX = mImageData.getToolPaddingX() - rect[0];

                    if (rect[1] + tempY < mImageData.getToolPaddingY())
                        tempY = mImageData.getToolPaddingY() - rect[1];


                    if (rect[2] + tempX >= mImageData.getToolPaddingX()+mImageData.getToolOrgPreviewWidth())
                        tempX = mImageData.getToolPaddingX() + mImageData.getToolOrgPreviewWidth()- 1 - rect[2];

                    if (rect[3] + tempY >= mImageData.getToolPaddingY()+mImageData.getToolOrgPreviewHeight())
                        tempY = mImageData.getToolPaddingY() + mImageData.getToolOrgPreviewHeight()- 1 - rect[3];
                }else{
                    if (rect[0] + tempX < mImageData.getOrgPaddingX())
                        tempX = mImageData.getOrgPaddingX() - rect[0];

                    if (rect[1] + tempY < mImageData.getOrgPaddingY())
                        tempY = mImageData.getOrgPaddingY() - rect[1];

                    if (rect[2] + tempX >= mImageData.getOrgPaddingX()+mImageData.getOrgPreviewWidth())
                        tempX = mImageData.getOrgPaddingX() + mImageData.getOrgPreviewWidth()- 1 - rect[2];

                    if (rect[3] + tempY >= mImageData.getOrgPaddingY()+mImageData.getOrgPreviewHeight())
                        tempY = mImageData.getOrgPaddingY() + mImageData.getOrgPreviewHeight()- 1 - rect[3];
                }


                mToolImageMatrix.postTranslate(tempX, tempY);
                mToolFrameMatrix.postTranslate(tempX, tempY);
                mCopyToFrameMatrix.postTranslate(tempX, tempY);

                mTouchedX = x;
                mTouchedY = y;
            }
            invalidate();
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // Lift clears every tool mode, ready for the next down.
            mToolRotateFlag = false;
            mToolResizeFlag = 0;
            mToolMoveFlag = false;
        }
    }

    /**
     * Single-finger strokes are sampled by a SelectTouchThread, which feeds ObjectSelFilter. A
     * second finger stops that thread and switches to two-finger pan and zoom until a pointer
     * lifts, after which single-finger events are ignored until the last finger is up.
     */
    private void ObjectSelFilterTouch(View v, MotionEvent event) {
		// for zoom
		mGestureDetector.onTouchEvent(event);

		if (mIsMultiTouchStart==false) { 
			if ((event.getAction() == MotionEvent.ACTION_POINTER_DOWN ||
				event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN)
				&& event.getPointerCount() >= 2) {
				// mTouch false ends the selection thread's loop, and mSelectZoom blocks
				// single-finger handling until every finger has lifted.
				mTouch = false;
				mRunningThread = false;
				mSelectZoom = true; // Zoom ready state
				mIsMultiTouchStart = true; // Zoom start
				
				PointF p = new PointF();
				int mode = event.getAction() & MotionEvent.ACTION_MASK;
				switch (mode) {
				case MotionEvent.ACTION_DOWN:
					if (mPathThread != null)
						mPathThread.pauseWork();
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// The second-finger event is copied as the baseline for finger movement. The
					// selection thread is released so that it can see mTouch false and finish. The
					// midpoint becomes the pan start.
					if (preEvent != null)
						preEvent.recycle();
					preEvent = MotionEvent.obtain(event);

					if (mSelectTouchThread != null){
						mSelectTouchThread.resumeWork();
					}
					
				    midPoint(p, event);
					start.set(p.x, p.y);
					if (event.getPointerCount() >= 2) {
						oldDist = spacing(event);
						// The pinch starts only when the fingers are more than 5 px apart.
						if (oldDist > 5.f) {
							savedMatrix.set(matrix);
							midPoint(mid, event);
							mZoomMode = ZOOM;
						}
					}
					break;
				default:
					break;
				}
			} else {					
				if (mSelectZoom) {
					// During a zoom, the only single-finger event that counts is an up with one
					// pointer, which re-enables selection and resumes the contour animation.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (event.getPointerCount() == 1) {
							if (mPathThread != null)
								mPathThread.resumeWork();
							mRunningThread = false;
							mSelectZoom = false;
						}
					}
				} else{

				mTouchX = event.getX();
				mTouchY = event.getY();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// A new selection thread starts only when no earlier one is still running.
						firstDownPosX = mTouchX;
						firstDownPosY = mTouchY;
			            if(!mRunningThread){
							// In subtract mode with no selection yet, a synthetic up at 0,0 is
							// dispatched to the menu_new_select view.
							if(mObjectSelFilter.getType() == ObjectSelFilter.SELECT_SUB){
								if(mObjectSelFilter.getObjectRoi().isEmpty()){
									ImageView btn = (ImageView) mRoot.findViewById(R.id.menu_new_select);
						
									long down_time = SystemClock.uptimeMillis();
									long press_time = SystemClock.uptimeMillis();
									MotionEvent upEvent = MotionEvent.obtain(down_time, press_time, MotionEvent.ACTION_UP,
									0.0f, 0.0f, 0);
									btn.dispatchTouchEvent(upEvent);
								}
							}
			                
							if (mPathThread != null)
								mPathThread.pauseWork();
			                
							mTouch = true;
							
							// The thread is created paused, so it does not sample until the finger
							// has moved more than 20 px or lifted.
							mSelectTouchThread = new SelectTouchThread();
							mSelectTouchThread.pauseWork();
							mSelectTouchThread.start();
							
			                mRunningThread = true;
			            }
						break;

					case MotionEvent.ACTION_UP:
						// A thread still paused at this point resumes, sees mTouch false and exits
						// without a point, so a tap that never moved 20 px selects nothing.
						mTouch = false;

						if (mPathThread != null)
							mPathThread.resumeWork();
						if (mSelectTouchThread != null) {
							mSelectTouchThread.resumeWork();
							mSelectTouchThread = null;
						}
			            break;
			            
					case MotionEvent.ACTION_MOVE:
						// let the selection thread run once the finger has moved far enough
						if(mSelectTouchThread != null){
				            if (Math.abs(firstDownPosX - mTouchX) > 20 || Math.abs(firstDownPosY - mTouchY) > 20){
				            	mSelectTouchThread.resumeWork();
				            }	
						}
						break;
					}
				}
			}
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Compares each finger's movement since preEvent. Steps under 2 px are zeroed.
				// Fingers moving the same way on both axes pan by the midpoint's change from
				// start; fingers opposed on either axis pinch relative to oldDist; otherwise the
				// previous gesture kind repeats.
				if (curEvent != null)
					curEvent.recycle();
				curEvent = MotionEvent.obtain(event);
				
				// cur values
				float cx1 = curEvent.getX(0);
				float cy1 = curEvent.getY(0);
				
				// pre value
				float px1 = preEvent.getX(0);
				float py1 = preEvent.getY(0);
				
				// cur values
				float cx2 = curEvent.getX(1);
				float cy2 = curEvent.getY(1);
				
				// pre value
				float px2 = preEvent.getX(1);
				float py2 = preEvent.getY(1);
				
				float dy1 = cy1 - py1;
				float dx1 = cx1 - px1;
				float dy2 = cy2 - py2;
				float dx2 = cx2 - px2;

				midPoint(mid, event);

				if (Math.abs(dx1)<2.f)
					dx1 = 0;
				if (Math.abs(dy1)<2.f)
					dy1 = 0;
				if (Math.abs(dx2)<2.f)
					dx2 = 0;
				if (Math.abs(dy2)<2.f)
					dy2 = 0;
				
				if (dy1*dy2>0 && dx1*dx2>0) {
					// Translate
					matrix.set(savedMatrix);
					matrix.postTranslate(mid.x - start.x, mid.y - start.y);
					mSelectZoomPreState = 0;
				} else if (dy1*dy2<0 || dx1*dx2<0) {
					// Scaling
					if (event.getPointerCount() >= 2) {
						float newDist = spacing(event);
						matrix.set(savedMatrix);
						float scale = (newDist / oldDist);
						matrix.postScale(scale, scale, mid.x, mid.y);
						mSelectZoomPreState = 1;
					}
				} else {
					// repeat the previous gesture
					if (mSelectZoomPreState == 0) {
						// Translate
						matrix.set(savedMatrix);
						matrix.postTranslate(mid.x - start.x, mid.y - start.y);
					} else if (mSelectZoomPreState == 1) {
						// Scaling
						if (event.getPointerCount() >= 2) {
							float newDist = spacing(event);
							matrix.set(savedMatrix);
							float scale = (newDist / oldDist);
							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
				}
				
				// Every step is clamped, then the selection region and contour are rebuilt for the
				// new zoom.
				matrixTurning(matrix);
				
				mObjectSelFilter.calcPreviewRoi();
				clearSelectPreview();
				mObjectSelFilter.contour(mSelect, ImageViewWidth, ImageViewHeight, -1, 0xFF000000);
				
				invalidate();
				
				// The baseline advances, so the next move compares with this one.
				if (preEvent != null)
					preEvent.recycle();
				preEvent = MotionEvent.obtain(event);
				
				break;

			// Any lift ends the two-finger branch; mSelectZoom stays set until the last finger is
			// up.
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_POINTER_2_UP:
                mIsMultiTouchStart = false;
                mSelectZoomPreState = -1;
				break;

			default:
				break;
			}
		}

    }

    private void EffectFilterTouch(View v, MotionEvent event) {
    	// Motion blurs share one handler and tilt shift has its own; other effect types ignore
    	// touches.
    	if (mFilter != null) {
    		switch (mFilter.getType()) {
    		case EffectFilter.LINEAR_BLUR: // linear blur
    		case EffectFilter.RADIAL_BLUR: // radial blur
    		case EffectFilter.GHOST_EFFECT: // ghost
    		case EffectFilter.SPEED_LINE_EFFECT: // speedline
    			motionEffectTouch(v, event);
    			break;
    		case EffectFilter.TILT_SHIFT: // tilt shift
    			tiltShiftEffectTouch(v, event);
    			break;
    		}
    	}
    }
    
    /**
     * Single-finger drags move the tilt band and pinches change its size. The original image is
     * shown during the gesture and the preview after the lift; redraws go through the activity
     * handler.
     */
    public void tiltShiftEffectTouch(View v, MotionEvent event) {
    	EffectFilter effectFilter = (EffectFilter)mFilter;
    	
    	float cx = event.getX();
    	float cy = event.getY();
    	
    	float x = event.getX();
    	float y = event.getY();
    	
    	float top = mImageData.getPaddingY();
    	float left = mImageData.getPaddingX();
    	float right = mImageData.getPreviewFullWidth() + left - 1;
    	float bottom = mImageData.getPreviewFullHeight() + top - 1;

    	if (mImageData.getPreviewFullWidth() > mImageData.getViewWidth()) {
    		right = mImageData.getViewWidth()-1;
    	}

		if (mImageData.getPreviewFullHeight() > mImageData.getViewHeight()) {
			bottom = mImageData.getViewHeight()-1;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// A down shows the original image and schedules TiltEventThread, which applies the blur at
		// this point after 300 ms if the state is still 1 then.
		case MotionEvent.ACTION_DOWN:		
			touch_state = 1;
			isTiltFirstTouch = true;
			mImageData.setOriginalDraw();
			mTiltEventThread = new TiltEventThread(cx, cy);
			mTiltEventThread.start();

			break;

		// A second finger switches to pinch and records the spacing baseline.
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() >= 2) {
				touch_state = 2;
				oldDist = spacing(event);
				mImageData.setOriginalDraw();
				mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			// Drags pass the touch point with no size change. Pinches pass the change in spacing
			// since the last move, and the baseline then advances: 120 to 130 px passes 10.
			if (touch_state == 1 || touch_state == 3) {
				touch_state = 3;
				effectFilter.setTiltBlur(cx, cy, 0, 0);
			} else if (touch_state == 2 && event.getPointerCount() >= 2) {
				float newDist = spacing(event);				
				float spacingChange = newDist-oldDist;				
				effectFilter.setTiltBlur(cx, cy,  0, spacingChange);
				oldDist = newDist;
			
			}
			
			mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
			break;
			
		// Lift returns to the preview draw and sends one more blur call with zero arguments.
		case MotionEvent.ACTION_UP:
			touch_state = 0;
			mImageData.setPreviewDraw();
			effectFilter.showFilterBlur(0, 0, 0, 0);
			
			mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// After a second finger lifts, moves match neither branch until the next down.
			touch_state = -1;
			break;
		default:
			break;
		}
    }

	/**
	 * A gesture is tracked only when its down lands strictly inside the preview (capped at the
	 * view). The down sets the filter's start point and centres the circle, moves update the blur
	 * and the arrow, and the up ends the gesture.
	 */
	public void motionEffectTouch(View v, MotionEvent event) {
		EffectFilter effectFilter = (EffectFilter) mFilter;

		float x = event.getX();
		float y = event.getY();

		float top = mImageData.getPaddingY();
		float left = mImageData.getPaddingX();
		float right = mImageData.getPreviewFullWidth() + left - 1;
		float bottom = mImageData.getPreviewFullHeight() + top - 1;

		if (mImageData.getPreviewFullWidth() > mImageData.getViewWidth()) {
			right = mImageData.getViewWidth() - 1;
		}

		if (mImageData.getPreviewFullHeight() > mImageData.getViewHeight()) {
			bottom = mImageData.getViewHeight() - 1;
		}

		if ((event.getAction() == MotionEvent.ACTION_DOWN) && top < y && bottom > y
				&& left < x && right > x) {
			if (mTouchDownInsideView != true)
				mTouchDownInsideView = true;
		}

		if (mTouchDownInsideView == true) {
			mMotionLeft = (int) x;
			mMotionTop = (int) y;

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mScaleY = 1.f;
				// A negative left hides the guide bitmap for the rest of the gesture.
				mLinearBlurLeft = -mBitmapLinearBlur.getWidth();

				effectFilter.setStartPos(x, y);
				mEditorCircleX = (int) (x - mBitmapEditorCircle.getWidth() / 2);
				mEditorCircleY = (int) (y - mBitmapEditorCircle.getHeight() / 2);
				mIsTouch = true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Redraws only when the filter reports that the blur changed.
				if (effectFilter.showFilterBlur(x, y, 0, 0))
					invalidate();

				// dy and dx are the vertical and horizontal offsets from the touch to the
				// circle centre, matching atan2's (y, x) argument order.
				float dy = mEditorCircleY
						+ mBitmapEditorCircle.getHeight() / 2 - y;
				float dx = mEditorCircleX + mBitmapEditorCircle.getWidth() / 2
						- x;
				float atans = (float) Math.atan2(dy, dx);
				// Arrow rotation is the atan2 angle in degrees minus 90. A touch 100 px right of
				// the circle centre gives dy 0, dx -100, atan2 180, and a 90 degree rotation.
				mArrowDegrees = (float) Math.toDegrees(atans) - 90.f;

				float distance = (float) Math.sqrt(dy * dy + dx * dx);
				// The arrow stretches to the touch distance: 240 px against an 80 px drawable
				// gives a stretch of 3, and it never goes below 1.
				mScaleY = distance / mArrowDrawable.getMinimumHeight();
				if (mScaleY < 1.f)
					mScaleY = 1.f;

				// The arrow appears once the touch leaves the circle's half-size box on either
				// axis, and stays until the up.
				if (Math.abs(mEditorCircleX + mBitmapEditorCircle.getWidth()
						/ 2 - mMotionLeft) > (mBitmapEditorCircle.getWidth() / 2)
						|| Math.abs(mEditorCircleY
								+ mBitmapEditorCircle.getHeight() / 2
								- mMotionTop) > (mBitmapEditorCircle
								.getHeight() / 2))
					mDrawArrow = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mIsTouch = false;
				mDrawArrow = false;
				mTouchDownInsideView = false;
			}
		} else {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mIsTouch = false;
			}
		}
	}
	
    public void setFilterPreview(EditorFilter fd, int type) {
        // A null filter keeps the current one. The mode is set directly, without setMode's setup.
        if (fd != null)
            mFilter = fd;
        
        mType = type;
        
        // Each effect sets its title and prepares the preview. The two blurs copy input to output
        // at step 0 and compute otherwise; the motion effects also place the guide.
        if (type == EFFECT_MODE) { // effect
        	EffectFilter effectFilter = (EffectFilter)mFilter;
        	switch (mFilter.getType()) {
        		case EffectFilter.GAUSSIAN_BLUR: // gaussian blur
	                mRoot.setActionBarTitle(R.string.gaussian_blur);
	                if (effectFilter.getStep() == 0)
	                    mImageData.copyPreviewInputToOutput();
	                else 
	                    effectFilter.makeFilterEffect();
	                
	            	mImageData.setPreviewDraw();
	                break;
        		case EffectFilter.LENS_BLUR: // lens blur
	                mRoot.setActionBarTitle(R.string.lens_blur);
	                
	                if (effectFilter.getStep() == 0)
	                    mImageData.copyPreviewInputToOutput();
	                else
	                    effectFilter.makeFilterEffect();
	                
	            	mImageData.setPreviewDraw();
	                break;
	        	case EffectFilter.LINEAR_BLUR: // linear blur
	                mRoot.setActionBarTitle(R.string.linear_blur);
	                
					// With no ROI the guide is centred in the view. Otherwise it is centred on the
					// preview ROI plus the padding: ROI x 100 to 300, padding 20 and an 80 px
					// guide give left 20 + 100 + 100 - 40 = 180.
					if (mImageData.getRoi().isEmpty()) {
						mLinearBlurLeft = (ImageViewWidth - mBitmapLinearBlur
								.getWidth()) / 2;
						mLinearBlurTop = (ImageViewHeight - mBitmapLinearBlur
								.getHeight()) / 2;
					} else {

						int maskW = mImageData.getPreviewROI().right
								- mImageData.getPreviewROI().left;
						int maskH = mImageData.getPreviewROI().bottom
								- mImageData.getPreviewROI().top;

						mLinearBlurLeft = mImageData.getPaddingX()
								+ mImageData.getPreviewROI().left + (maskW / 2)
								- (mBitmapLinearBlur.getWidth() / 2);
						mLinearBlurTop = mImageData.getPaddingY()
								+ mImageData.getPreviewROI().top + (maskH / 2)
								- (mBitmapLinearBlur.getHeight() / 2);

					}
					mImageData.copyPreviewInputToOutput();
	                mImageData.setPreviewDraw();
	                break;
	            case EffectFilter.RADIAL_BLUR: // radial blur
	                mRoot.setActionBarTitle(R.string.radial_blur);
	                
					if (mImageData.getRoi().isEmpty()) {
						mLinearBlurLeft = (ImageViewWidth - mBitmapLinearBlur
								.getWidth()) / 2;
						mLinearBlurTop = (ImageViewHeight - mBitmapLinearBlur
								.getHeight()) / 2;
					} else {

						int maskW = mImageData.getPreviewROI().right
								- mImageData.getPreviewROI().left;
						int maskH = mImageData.getPreviewROI().bottom
								- mImageData.getPreviewROI().top;

						mLinearBlurLeft = mImageData.getPaddingX()
								+ mImageData.getPreviewROI().left + (maskW / 2)
								- (mBitmapLinearBlur.getWidth() / 2);
						mLinearBlurTop = mImageData.getPaddingY()
								+ mImageData.getPreviewROI().top + (maskH / 2)
								- (mBitmapLinearBlur.getHeight() / 2);

					}
					
	                mImageData.copyPreviewInputToOutput();
	                mImageData.setPreviewDraw();
	                break;
	            case EffectFilter.GHOST_EFFECT: // ghost
	                mRoot.setActionBarTitle(R.string.ghost_effect);
	                
					if (mImageData.getRoi().isEmpty()) {
						mLinearBlurLeft = (ImageViewWidth - mBitmapLinearBlur
								.getWidth()) / 2;
						mLinearBlurTop = (ImageViewHeight - mBitmapLinearBlur
								.getHeight()) / 2;
					} else {

						int maskW = mImageData.getPreviewROI().right
								- mImageData.getPreviewROI().left;
						int maskH = mImageData.getPreviewROI().bottom
								- mImageData.getPreviewROI().top;

						mLinearBlurLeft = mImageData.getPaddingX()
								+ mImageData.getPreviewROI().left + (maskW / 2)
								- (mBitmapLinearBlur.getWidth() / 2);
						mLinearBlurTop = mImageData.getPaddingY()
								+ mImageData.getPreviewROI().top + (maskH / 2)
								- (mBitmapLinearBlur.getHeight() / 2);

					}
					
					mImageData.copyPreviewInputToOutput();
					mImageData.setPreviewDraw();
	                break;
	            case EffectFilter.SPEED_LINE_EFFECT: // speedline
	                mRoot.setActionBarTitle(R.string.speedline_effect);
	                
					if (mImageData.getRoi().isEmpty()) {
						mLinearBlurLeft = (ImageViewWidth - mBitmapLinearBlur
								.getWidth()) / 2;
						mLinearBlurTop = (ImageViewHeight - mBitmapLinearBlur
								.getHeight()) / 2;
					} else {

						int maskW = mImageData.getPreviewROI().right
								- mImageData.getPreviewROI().left;
						int maskH = mImageData.getPreviewROI().bottom
								- mImageData.getPreviewROI().top;

						mLinearBlurLeft = mImageData.getPaddingX()
								+ mImageData.getPreviewROI().left + (maskW / 2)
								- (mBitmapLinearBlur.getWidth() / 2);
						mLinearBlurTop = mImageData.getPaddingY()
								+ mImageData.getPreviewROI().top + (maskH / 2)
								- (mBitmapLinearBlur.getHeight() / 2);

					}
					
					mImageData.copyPreviewInputToOutput();
					mImageData.setPreviewDraw();
	                break;
	            case EffectFilter.LOMOR:
	            case EffectFilter.SOFTGLOW:
	            case EffectFilter.INVERT:
	            case EffectFilter.GRADUATED_FILTER:
	            case EffectFilter.FADING_COLOUR:
	            case EffectFilter.SEPIA:
	            case EffectFilter.FACE_BEAUTY:
	            	effectFilter.makeFilterEffect();
	            	mImageData.setPreviewDraw();
	            	
	            	break;
	            case EffectFilter.TILT_SHIFT: // tilt shift
			       	// Tilt shift shows the original with the band centred in the view. TiltThread
			       	// falls back to the preview draw if nobody touches within about 3 s.
			       	mImageData.copyPreviewInputToOutput();
		            mRoot.setActionBarTitle(R.string.tiltshift);
		            mImageData.setOriginalDraw();
					int cx, cy;

					cx = ImageViewWidth / 2;
					cy = ImageViewHeight / 2;
					effectFilter.showFilterBlur(cx, cy, 0, 0);
					
					isTiltFirstTouch = false;
					mTiltThread = new TiltThread();
					mTiltThread.start();
					
					break;
        	}
        	
            invalidate();
            
        } else if (type == OBJECTSEL_MODE) { // selection
        		mRoot.setActionBarTitle(R.string.selection);
				// Starts the contour animation only if none is running.
				if (mPathThread == null) { // for pathview
					mPathThread = new PathThread();
					bKillThread = false; // let the path thread run
					mPathThread.start();
				}
				invalidate();
            
        } else if (type == COLOR_MODE) { // color
        	ColorFilter colorFilter = (ColorFilter)mFilter;
        	// The preview draw is enabled only after the colour preview succeeds.
        	if (colorFilter.doPreviewColor() == MIColor.MI_SUCCESS) {
        		mImageData.setPreviewDraw();
        	}
        } else if (type == TOOL_MODE) { // tool
        	// Copy to another image skips the redraw here; its preview is built later by
        	// setAnotherImageMode.
        	mToolFilter = (ToolFilter)fd;
        	if (mToolFilter.getType() != ToolFilter.COPY_TO_ANOTHER_IMAGE)
        		invalidate();
        } else if (type == FRAME_MODE) {
        	invalidate();
        }   
    }

	// Set mode and make preview 
	public void setMode(int mode) {

		// Prepares the state a mode needs before it is drawn. Crop, rotate and scale each reset
		// the zoom, clear the selection preview and stop the contour thread.
		mType = mode;

		if (mode == CROP_MODE) {
			// Clears any rotation still pending from an earlier crop session.
			mFrameEndAngle = mFrameStartAngle;
			matrix.reset();
			matrix.setTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());
			clearSelectPreview();

			// Setting the flag and nulling the field together stop PathThread.
			bKillThread = true;
			mPathThread = null;
			mFrameMatrix.reset();
			mCropFrameMatrix.reset();
			// The same half-size centred frame as setImageData, so every crop session starts
			// fresh.
			mFrameRect.left = mImageData.getOrgPaddingX() + ((mBitmapMain.getWidth() - mBitmapMain.getWidth() / 2) / 2);
			mFrameRect.top = mImageData.getOrgPaddingY()
					+ ((mBitmapMain.getHeight() - mBitmapMain.getHeight() / 2) / 2);
			mFrameRect.right = mFrameRect.left + mBitmapMain.getWidth() / 2;
			mFrameRect.bottom = mFrameRect.top + mBitmapMain.getHeight() / 2;
			cropAngle = 0.0f;
			curAngle = 0.0f;
			int w = mImageData.getOrgPreviewWidth();
			int h = mImageData.getOrgPreviewHeight();
			// FrameView sizes its border to the whole preview.
			mFrame.setParams(w, h);
			mRoot.setActionBarTitle(R.string.crop);
			mRoot.invalidateOptionsMenuHandler.sendMessage(mRoot.invalidateOptionsMenuHandler.obtainMessage());
			mFrame.setRectIconBitmap(mFrameRect, mCropFrameMatrix);
			mFrame.invalidate();
		} else if (mode == ROTATE_MODE) {
			matrix.reset();
			matrix.setTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());
			// Until doRotate runs, the rotate bitmap is only translated to the padding.
			mRotMatrix.setTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());
			int w, h;
			clearSelectPreview();

			bKillThread = true;
			mPathThread = null;
			mImageData.initRotateData();

			mRoot.setActionBarTitle(R.string.rotate);
			// The frame swaps width and height at 90 and 270 degrees, as in doRotate.
			if (mImageData.getRotDegree() == 90 || mImageData.getRotDegree() == 270) {
				w = (int) (mImageData.getRotateBitmap().getHeight() * mImageData.getRotScale());
				h = (int) (mImageData.getRotateBitmap().getWidth() * mImageData.getRotScale());
			} else {
				w = (int) (mImageData.getRotateBitmap().getWidth() * mImageData.getRotScale());
				h = (int) (mImageData.getRotateBitmap().getHeight() * mImageData.getRotScale());
			}
			mFrame.setParams(w, h);
			mRoot.invalidateFrameViewHandler.sendMessage(mRoot.invalidateFrameViewHandler.obtainMessage());
		} else if (mode == SCALE_MODE) {
			matrix.reset();
			matrix.setTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());
			mScaleMatrix.reset();

			clearSelectPreview();

			bKillThread = true;
			mPathThread = null;

			mImageData.initScaleData();

			int w = mImageData.getOrgPreviewWidth();
			int h = mImageData.getOrgPreviewHeight();

			// The scale rectangle and its scaled copy restart at the whole preview, and FrameView
			// receives the copy to draw the corner handles.
			mScaleRect.left = mImageData.getOrgPaddingX();
			mScaleRect.top = mImageData.getOrgPaddingY();
			mScaleRect.right = mScaleRect.left + w - 1;
			mScaleRect.bottom = mScaleRect.top + h - 1;

			mScaleRectTmp.left = mScaleRect.left;
			mScaleRectTmp.top = mScaleRect.top;
			mScaleRectTmp.right = mScaleRect.right;
			mScaleRectTmp.bottom = mScaleRect.bottom;

			mFrame.setParams(w, h);
			mFrame.setScaleRect(mScaleRectTmp);
			mFrame.invalidate();

			mRoot.setActionBarTitle(R.string.resize);
		} else if (mode == TOOL_MODE) {
			matrix.reset();
			matrix.setTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());

			// The zoom is reset so that the object and the preview ROI are placed at 1:1 view
			// offsets.
			matrixTurning(matrix);

			mObjectSelFilter.calcPreviewRoi();
			
			mObjectSelFilter.contour(mSelect, ImageViewWidth, ImageViewHeight, Color.WHITE, Color.BLACK);

			if (mFilter.getType() == ToolFilter.COPY_TO_ORIGINAL_IMAGE) { // Copy
				objBitmap = mToolFilter.getObjectBitmap();

				mToolImageMatrix.reset();
				mToolFrameMatrix.reset();
				mCopyToFrameMatrix.reset();

				// The object is placed at the preview ROI's top-left. Its image and frame
				// rectangles start at 0,0 with the object's size, and every angle starts at zero.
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
			} else if (mFilter.getType() == ToolFilter.COPY_TO_ANOTHER_IMAGE) { // Copy to another
				mRoot.setActionBarTitle(R.string.copy_to_another);
				mRoot.makeAnotherImage();
			} else if (mFilter.getType() == ToolFilter.CONTEXT_FILL) { // Eraser
				// The eraser runs only if the region check passes. DoEraserThread then runs the
				// tool, CheckEraserThread polls and redraws, and Done stays disabled until it
				// finishes. Otherwise a toast is shown and the tool is cancelled through the menu
				// handler.
				if (mToolFilter.applyContextFilter(ToolFilter.CHECK_ERASER_REGION) == MITool.MI_SUCCESS) { // Eraser filter

					mDoEraserThread = new DoEraserThread();
					mDoEraserThread.start();

					mCheckEraserThread = new CheckEraserThread();
					mCheckEraserThread.start();

					mRoot.setDoneButton(false);
					setEraserPreview();
					mRoot.setActionBarTitle(R.string.eraser);
				} else {
					// A single Toast is reused, so repeated failures update its text instead of
					// stacking toasts.
					if (mToast == null) {
						mToast = Toast.makeText(mRoot, R.string.alert_dialog_over_region_20percent, Toast.LENGTH_SHORT);
					} else {
						mToast.setText(R.string.alert_dialog_over_region_20percent);
					}
					mToast.show();
					mRoot.onOptionsItemSelected(R.id.photoeditor_menu_cancel);
				}
			}
		} else if (mode == NORMAL_MODE) {
			// Normal mode is set up by the activity.
			mRoot.setNormalMode();
		} else if (mode == SET_NO_ZOOM) {
			// Reset to the padding translation, clamp and clear the selection preview, then
			// recompute the preview ROI for the new zoom.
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

		// Builds the object at tool image size and centres it in the tool preview: padding 60,
		// preview width 600 and an object 200 wide give a left of 260.
		mObjectSelFilter.calcRemainRoi();
		mObjectSelFilter.calcPreviewRoi();
		
		mToolFilter.makeData(mImageData.getToolsWidth(), mImageData.getToolsHeight());
	
		objBitmap = mToolFilter.getObjectBitmap();

		start_posX = mImageData.getToolPaddingX() + (mImageData.getToolOrgPreviewWidth() - objBitmap.getWidth()) / 2;
		start_posY = mImageData.getToolPaddingY() + (mImageData.getToolOrgPreviewHeight() - objBitmap.getHeight()) / 2;

		matrix.reset();
		// makeAnotherPreview draws the tool bitmap through this matrix, so it must already be set
		// to the tool padding.
		matrix.setTranslate(mImageData.getToolPaddingX(), mImageData.getToolPaddingY());

		makeAnotherPreview();
		
		mImageData.setPreviewDraw();

		// The tool matrices and angles restart, as in setMode's copy-to-original path.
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

		// The zoom is reset before the eraser preview is shown from the copied input.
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

		// Both eraser threads share one cancel flag, and CheckEraserThread carries out the exit.
		if (mDoEraserThread != null) { // Stop eraser thread.
			mCancelEraserFlag = true;
		}
		if (mCheckEraserThread != null) { // Stop eraser check thread.
			mCancelEraserFlag = true;
		}

		// Copying to another image had moved the zoom to the tool padding, so it goes back to the
		// original padding.
		if (mFilter.getType() == ToolFilter.COPY_TO_ANOTHER_IMAGE) {
			matrix.reset();
			matrix.setTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());

			if (mToolFilter != null) {
				mToolFilter.resetMaskBuff();
			}
		} else if (mFilter.getType() == ToolFilter.COPY_TO_ORIGINAL_IMAGE) {
			if (mToolFilter != null) {
				mToolFilter.resetMaskBuff();
			}
		}
	}

	/**
	 * Releases the selection thread and ends its loop, then busy-waits until it clears
	 * mRunningThread, which it does just before it exits.
	 */
	public void killSelectThread() {
		if (mSelectTouchThread != null) { // Kill thread of touch action.
			mSelectTouchThread.resumeWork();
			mTouch = false;
			mSelectTouchThread = null;
		}

		while (mRunningThread) {
		}
	}

	/**
	 * Returns a new bitmap of the full input at the current scale. At scale 1 the input is copied
	 * unchanged.
	 */
	public Bitmap getScaleBitmap() {
		
		Matrix sMatrix = new Matrix();

		sMatrix.reset();

		Bitmap ret;

		if (mImageData.getScaleScale() == 1.0f) { // if scale factor is 1 in x
													// and y, copy Input to Ret
			ret = Bitmap.createBitmap(mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight(), Bitmap.Config.ARGB_8888);
		} else {
			
			float scale = mImageData.getScaleScale();

			int width = mImageData.getWidth();
			int height = mImageData.getHeight();

			// The shorter side never drops below 1 px: 300 x 200 at 0.001 would give 0.2, so the
			// scale becomes 1/200.
			int min = (width < height) ? width : height;

			if (min * scale < 1.0f) {
				scale = 1.0f / min;
			}

			sMatrix.postScale(scale, scale, width / 2, height / 2);

			// A temporary bitmap is built from the input pixels, scaled with filtering, and
			// recycled once the result exists.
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
		
		// Converts the on-screen placement to original pixels and asks the tool filter to
		// composite the object. It reads the result from the image data, then releases objBitmap
		// and the filter and returns a mutable copy.
		Bitmap ret = null;
		int dest_wdt = 0, dest_hgt = 0;

		if (mFilter.getType() == ToolFilter.COPY_TO_ORIGINAL_IMAGE) {
			
			// The frame size is converted to original pixels: a 200 px frame at scale 0.25 gives
			// 800.
			dest_wdt = (int) (mToolFrameRect.width() * (1.0f / mImageData.getScaleFromOriginal()));
			dest_hgt = (int) (mToolFrameRect.height() * (1.0f / mImageData.getScaleFromOriginal()));

			Rect r = new Rect();

			float[] s = { mToolImageRect.left, mToolImageRect.top, mToolImageRect.right, mToolImageRect.top, mToolImageRect.left,
					mToolImageRect.bottom, mToolImageRect.right, mToolImageRect.bottom }; // Source
			float[] d = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f }; // Destination

			// The mapped corners, minus the padding and divided by the scale, become original
			// coordinates; their bounding box r goes to the filter with the angle.
			mToolImageMatrix.mapPoints(d, s); 

			for (int i = 0; i <= 6; i += 2) {
				s[i] = (d[i] - mImageData.getOrgPaddingX())	* (1.0f / mImageData.getScaleFromOriginal());
				s[i + 1] = (d[i + 1] - mImageData.getOrgPaddingY())	* (1.0f / mImageData.getScaleFromOriginal());
			}

			float[] t = { s[0], s[1], s[0], s[1] }; // Temporary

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

			r.left = (int) t[0];
			r.top = (int) t[1];
			r.right = (int) t[2];
			r.bottom = (int) t[3];

			mToolFilter.applyFilterToolCopyToOriginalImage(dest_wdt, dest_hgt, (int) curToolAngle, r);

			// For copy to the original image the result is in the input buffer; for the other two
			// types it is in the output buffer, at tool size or image size.
			ret = Bitmap.createBitmap(mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight(),
					Bitmap.Config.ARGB_8888);

		} else if (mFilter.getType() == ToolFilter.COPY_TO_ANOTHER_IMAGE) {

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

			ret = Bitmap.createBitmap(mImageData.getOutput(), mImageData.getToolsWidth(), mImageData.getToolsHeight(), Bitmap.Config.ARGB_8888);

		} else if (mFilter.getType() == ToolFilter.CONTEXT_FILL) {
			ret = Bitmap.createBitmap(mImageData.getOutput(), mImageData.getWidth(), mImageData.getHeight(), Bitmap.Config.ARGB_8888);
		}

		// delete objBitmap
		if (objBitmap != null) {
			objBitmap.recycle();
		}

		objBitmap = null;
		// The tool filter is destroyed, so a new one has to be set through setFilterPreview before
		// tool mode is used again.
		mToolFilter.destroy();
		
		// The zoom is reset to the current padding before returning.
		matrix.reset();
		matrix.setTranslate(mImageData.getPaddingX(), mImageData.getPaddingY());

	
		// The returned bitmap is a mutable copy, and the intermediate one is recycled.
		Bitmap resultBitmap = (ret != null) ? ret.copy(Bitmap.Config.ARGB_8888, true) : null;

		if (ret != null) {
			ret.recycle();
		}

		return resultBitmap;
	}

	/**
	 * Cuts the frame out of the full input. Without rotation it is a plain sub-rectangle. With
	 * rotation, the bounding box is cut out, turned upright by the reduced angle, and the frame is
	 * then cut from that.
	 */
	public Bitmap getCropBitmap() {
		// Width and height come from the unrotated frame in original pixels: edges 100 and 300 at
		// scale 0.5 give 400.
		int newWidth = (int) (((int) mFrameRect.right - (int) mFrameRect.left) * (1 / mImageData.getScaleFromOriginal()) + 0.5f);
		int newHeight = (int) (((int) mFrameRect.bottom - (int) mFrameRect.top) * (1 / mImageData.getScaleFromOriginal()) + 0.5f);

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

		// The mapped corners are converted to original-image coordinates.
		mFrameMatrix.mapPoints(d, coordinate);
		for (int i = 0; i <= 6; i = i + 2) {
			coordinate[i] = (d[i] - mImageData.getOrgPaddingX()) * (1 / mImageData.getScaleFromOriginal());
			coordinate[i + 1] = (d[i + 1] - mImageData.getOrgPaddingY()) * (1 / mImageData.getScaleFromOriginal());
		}

		Bitmap resultBitmap = null;

		if (curAngle == 0) {

			Bitmap Temp = Bitmap.createBitmap(mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight(), Bitmap.Config.ARGB_8888);

			// Without rotation, the crop starts at the mapped top-left. A zero size, or a crop
			// that would pass the image edge, returns the whole image.
			if (newWidth != 0 && newHeight != 0) {

				if (newWidth + coordinate[0] > Temp.getWidth() || newHeight + coordinate[1] > Temp.getHeight()) {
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
				// For example, a curAngle of 200 gives angl 20 and start 6. After a half turn, the
				// frame's mapped bottom-right pair (indices 6 and 7) is the upright crop's
				// top-left.
				angl = curAngle;
				start = 0;
			} else if (curAngle > 90 && curAngle <= 180) {
				angl = curAngle - 180;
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

			// Bounding box of the rotated frame in original coordinates. Negative values are
			// clamped to 0 before the cut.
			float[] t = new float[4];

			t[0] = coordinate[0];
			t[1] = coordinate[1];
			t[2] = coordinate[0];
			t[3] = coordinate[1];
			for (int i = 2; i <= 6; i += 2) {
				t[0] = (t[0] >= coordinate[i]) ? coordinate[i] : t[0];
				t[2] = (t[2] <= coordinate[i]) ? coordinate[i] : t[2];// max

				t[1] = (t[1] >= coordinate[i + 1]) ? coordinate[i + 1] : t[1];
				t[3] = (t[3] <= coordinate[i + 1]) ? coordinate[i + 1] : t[3];// max
			}

			Bitmap Temp = Bitmap.createBitmap(mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight(), Bitmap.Config.ARGB_8888);

			for (int i = 0; i < 4; i++) {
				t[i] = (t[i] < 0) ? 0 : t[i];
			}
			rotateImage1 = Bitmap.createBitmap(Temp, (int) t[0], (int) t[1], (int) (t[2] - t[0]), (int) (t[3] - t[1]));
			Temp.recycle();
			System.gc();

			Matrix matrixTest = new Matrix();
			matrixTest.reset();
			// The box is turned by -angl about its centre. The rotated bitmap grows, and h and l
			// are half of that growth on each axis.
			matrixTest.setRotate(-angl, rotateImage1.getWidth() / 2, rotateImage1.getHeight() / 2);
			final Bitmap rotateImage = Bitmap.createBitmap(rotateImage1, 0, 0, rotateImage1.getWidth(), rotateImage1.getHeight(), matrixTest, true);
			h = (rotateImage.getWidth() - rotateImage1.getWidth()) / 2;
			l = (rotateImage.getHeight() - rotateImage1.getHeight()) / 2;

			rotateImage1.recycle();
			System.gc();

			// Corners are shifted into the cut's coordinates plus the growth margin, then turned
			// about the new centre, so they match the upright bitmap.
			for (int i = 0; i <= 6; i = i + 2) {
				coordinate[i] = (coordinate[i] - t[0]) + h;
				coordinate[i + 1] = (coordinate[i + 1] - t[1]) + l;
			}

			matrixTest.reset();
			matrixTest.setRotate(-angl, rotateImage.getWidth() / 2, rotateImage.getHeight() / 2);
			matrixTest.mapPoints(d, coordinate);

			// The chosen corner is clamped to 0. A crop that would pass the rotated image's edge
			// returns the whole rotated image.
			if (d[start] < 0) {
				d[start] = 0;
			}
			if (d[start + 1] < 0) {
				d[start + 1] = 0;
			}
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
		// A final mutable copy is returned and the intermediate bitmap is recycled.
		Bitmap resultBitmap1 = resultBitmap.copy(Bitmap.Config.ARGB_8888, true);
		resultBitmap.recycle();
		System.gc();
		return resultBitmap1;

	}

	/**
	 * Applies the stored flips and then the rotation to the full input, and returns a new bitmap.
	 * At 0 degrees it returns right after the flip step.
	 */
	public Bitmap getRotateBitmap() {
		Matrix rMatrix = new Matrix();
		int width = mImageData.getWidth();
		int height = mImageData.getHeight();
		rMatrix.reset();
		rMatrix.postRotate(mImageData.getRotDegree(), width / 2, height / 2);
		Bitmap rotatebitmap = null;

		if (mImageData.getFlipVerticalFlag() && mImageData.getFlipHorizontalFlag()) {
			// With both flags set, the rows are reversed into newpixels and then written upside
			// down into flipped. The net effect is a 180 degree turn; the input stays as it is.
			int[] newpixels = new int[width * height];
			int[] flipped = new int[width * height];
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					newpixels[i * width + j] = mImageData.getInput()[i * width + (width - j - 1)];
				}
			}
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					flipped[i * width + j] = newpixels[(height - i - 1) * width + j];
				}
			}
			Bitmap b = Bitmap.createBitmap(flipped, width, height, Bitmap.Config.ARGB_8888);
			rotatebitmap = b.copy(Bitmap.Config.ARGB_8888, true);
			b.recycle();
			System.gc();
			if (mImageData.getRotDegree() == 0) {
				return rotatebitmap;
			} else {
				newpixels = null;
				System.gc();
			}
		} else if (mImageData.getFlipVerticalFlag()) {
			// The vertical flag reverses each row (left and right), the same way doRotate's mirror
			// set it.
			int[] newpixels = new int[width * height];
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					newpixels[i * width + j] = mImageData.getInput()[i * width + (width - j - 1)];
				}
			}
			Bitmap b = Bitmap.createBitmap(newpixels, width, height, Bitmap.Config.ARGB_8888);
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
			// The horizontal flag reverses the row order (top and bottom).
			int[] newpixels = new int[width * height];
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					newpixels[i * width + j] = mImageData.getInput()[(height - i - 1) * width + j];
				}
			}
			Bitmap b = Bitmap.createBitmap(newpixels, width, height, Bitmap.Config.ARGB_8888);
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

			Bitmap b = Bitmap.createBitmap(mImageData.getInput(), width, height, Bitmap.Config.ARGB_8888);
			rotatebitmap = b.copy(Bitmap.Config.ARGB_8888, true);
			b.recycle();
			System.gc();
			if (mImageData.getRotDegree() == 0) {
				return rotatebitmap;
			}
		}
		// Bitmap.createBitmap with a rotation matrix sizes the result to the rotated bounds, so
		// width and height swap at 90 and 270 degrees.
		Bitmap temp1 = Bitmap.createBitmap(rotatebitmap, 0, 0, width, height, rMatrix, true);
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

		// Every type except 20 also redraws this view.
		if (type != 20) {
			invalidate();
		}
	}

	/**
	 * Stops and joins the contour thread, recycles every bitmap this view decoded or owns, and
	 * nulls the fields. No other method may run afterwards.
	 */
	public void Destroy() {
		if (mPathThread != null) {
			// join waits for PathThread to see the flag, which takes at most one 100 ms sleep.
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
		// The overlay pixels are cleared before the array is dropped.
		for (int i = 0; i < mSelect.length; i++) {
			mSelect[i] = 0;
		}
		mSelect = null;
	}

	/**
	 * Rebuilds the preview output from the tool image's preview bitmap. The buffer is cleared
	 * first, then the bitmap is copied in at the tool padding with rows of ImageViewWidth.
	 */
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
		// With no padding, the pixels are read straight into the top-left of the buffer.
		if (paddingX == 0 && paddingY == 0) {
			mImageData.getPreviewToolBitmap().getPixels(preview, 0, viewWidth, 0, 0, width, height);
		} else {
			System.gc();
			// Otherwise the bitmap is first redrawn through matrix, which setAnotherImageMode has
			// set to the tool padding.
			Bitmap b = Bitmap.createBitmap(mImageData.getPreviewToolBitmap(), 0, 0, width, height, matrix, true);
			
			b.getPixels(preview, viewWidth * paddingY + paddingX, viewWidth, 0, 0, b.getWidth(), b.getHeight());
		}
	}

	/**
	 * Rebuilds the preview pixels from mBitmapMain through the zoom matrix, and refreshes the
	 * reduced filter image from the same pixels. It then rebuilds the preview mask from the
	 * full-size mask over the preview ROI and copies input to output.
	 */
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

		// A missing or recycled main bitmap is rebuilt by ImageData first.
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

		// When the preview is smaller than the view on both sides, the whole scaled bitmap is
		// copied at the padding offset.
		if (height < mImageData.getViewHeight() && width < mImageData.getViewWidth()) {

			Bitmap b = Bitmap.createBitmap(mBitmapMain, 0, 0, orgWidth, orgHeight, matrix, true);
			b.getPixels(preview, ImageViewWidth * paddingY + paddingX, ImageViewWidth, 0, 0, width, height);
			makeFilterImage(b);
			b.recycle();
		} else {
			// With horizontal padding only, the image overflows vertically, so rows are read from
			// the visible top offset into a view-high band.
			if (paddingX > 0 && paddingY == 0) {
				int srcWidth = orgWidth;
				int srcHeight = orgHeight;
				if (srcWidth > mBitmapMain.getWidth()) {
					srcWidth = mBitmapMain.getWidth();
				}
				if (srcHeight > mBitmapMain.getHeight()) {
					srcHeight = mBitmapMain.getHeight();
				}
				Bitmap b = Bitmap.createBitmap(mBitmapMain, 0, 0, srcWidth, srcHeight, matrix, true);
				b.getPixels(preview, paddingX, ImageViewWidth, 0, (int) moveY, b.getWidth(), ImageViewHeight);
				makeFilterImage(b);
				b.recycle();
			} else if (paddingX == 0 && paddingY > 0) {
				int srcWidth = orgWidth;
				int srcHeight = orgHeight;
				if (srcWidth > mBitmapMain.getWidth()) {
					srcWidth = mBitmapMain.getWidth();
				}
				if (srcHeight > mBitmapMain.getHeight()) {
					srcHeight = mBitmapMain.getHeight();
				}
				Bitmap b = Bitmap.createBitmap(mBitmapMain, 0, 0, srcWidth, srcHeight, matrix, true);
				b.getPixels(preview, paddingY * ImageViewWidth, ImageViewWidth, (int) moveX, 0, ImageViewWidth, b.getHeight());
				makeFilterImage(b);
				b.recycle();
			} else {

				int srcWidth = orgWidth;
				int srcHeight = orgHeight;
				Bitmap b1;
				Bitmap b;
				if (srcWidth > mBitmapMain.getWidth()) {
					srcWidth = mBitmapMain.getWidth();
				}
				if (srcHeight > mBitmapMain.getHeight()) {
					srcHeight = mBitmapMain.getHeight();
				}

				// When the image fills the view on both axes, the visible view-sized window at the
				// current offset is cut from the scaled bitmap.
				b1 = Bitmap.createBitmap(mBitmapMain, 0, 0, srcWidth, srcHeight, matrix, true);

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

		// Same inverse-zoom mapping as setPreviewMaskBuffer, with the visible offset divided by
		// the zoom.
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

				// Only mask value 1 marks a selected pixel; every other value clears it.
				if (mask[offset + newx] == (byte) 1) {
					offset2 = (y1 + paddingY) * ImageViewWidth;
					previewMask[((offset2) + (x1 + paddingX))] = (byte) 1;
				} else {
					previewMask[((y1 + paddingY) * ImageViewWidth) + (x1 + paddingX)] = 0;
				}
			}
		}
		mImageData.copyPreviewInputToOutput();
	}

    public void makeFilterImage(Bitmap b) {
        // Shrinks b into the filter buffer size while keeping its aspect: 1000 x 500 into 200 x
        // 200 gives scales 0.2 and 0.4, so 0.2 is used on both axes and the result is 200 x 100.
        int width = b.getWidth();
        int height = b.getHeight();
        int newWidth = ImageData.filterImageBufferWidth;
        int newHeight = ImageData.filterImageBufferHeight;
        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;
        // keep the aspect ratio by using the smaller scale on both axes
        if (scaleWidth < scaleHeight) {
            scaleHeight = scaleWidth;
        } else {
            scaleWidth = scaleHeight;
        }
        Matrix bitmapMatrix = new Matrix();
        bitmapMatrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(b, 0, 0, width, height, bitmapMatrix, false);
        int[] resizedBuffer = new int[resizedBitmap.getWidth() * resizedBitmap.getHeight()];
        // ImageData receives the buffer and its size, and the resized pixels are then read into
        // it.
        mImageData.setFilterImage(resizedBuffer, resizedBitmap.getWidth(), resizedBitmap.getHeight());
        resizedBitmap.getPixels(resizedBuffer, 0, resizedBitmap.getWidth(), 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight());
        resizedBitmap.recycle();
    }

    /**
     * With saveFlag, writes a colour or effect result into the image and pushes the input onto the
     * history. Without it, cleans up the current mode. Either way it resets the zoom, clears the
     * overlay and returns to normal mode.
     */
    public void updateAppliedImage(boolean saveFlag) {
        if (saveFlag) {
            mRoot.mIsEdited = true;
            mRoot.mIsTrySave = false;
        }
        Bitmap b = null;
        if (saveFlag) {
            if (mType == COLOR_MODE) {
                ColorFilter f = (ColorFilter) mFilter;
                f.doOriginalColor();
                b = Bitmap.createBitmap(f.getOutput(), mImageData.getWidth(), mImageData.getHeight(), Config.ARGB_8888);
                Bitmap ret = b.copy(Config.ARGB_8888, true);
                b.recycle();
                System.gc();
                updateImageData(ret);
                setImageBitmap(mImageData.getBitmap());
            } else if (mType == EFFECT_MODE) {
                EffectFilter f = (EffectFilter) mFilter;

                // The two blurs are applied only when their step is not 0; every other effect is
                // always applied.
                if (f.getType() != EffectFilter.GAUSSIAN_BLUR && f.getType() != EffectFilter.LENS_BLUR) {
                    f.applyFilterEffect();
                    b = Bitmap.createBitmap(f.getOutput(), mImageData.getWidth(), mImageData.getHeight(), Config.ARGB_8888);
                    Bitmap ret = b.copy(Config.ARGB_8888, true);
                    b.recycle();
                    System.gc();
                    updateImageData(ret);
                    setImageBitmap(mImageData.getBitmap());
                } else if (f.getStep() != 0) {
                    f.applyFilterEffect();
                    b = Bitmap.createBitmap(f.getOutput(), mImageData.getWidth(), mImageData.getHeight(), Config.ARGB_8888);
                    Bitmap ret = b.copy(Config.ARGB_8888, true);
                    b.recycle();
                    System.gc();
                    updateImageData(ret);
                    setImageBitmap(mImageData.getBitmap());
                }
            }
            // History receives the current input after any save, whichever mode was active.
            mFileData.pushBitmapToHistory(mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight());

        } else {            // cancel
            // Cancelling selection stops the contour thread and clears the overlay.
            if (mType == OBJECTSEL_MODE) {
                if (mPathThread != null) {
                    bKillThread = true;
                    mPathThread = null;
                }
                clearSelectPreview();
            } else if (mType == TOOL_MODE) {
                if (mFilter.getType() == ToolFilter.COPY_TO_ANOTHER_IMAGE) {
                    clearSelectPreview();
                }
                mFrame.setCloseCrop();
            } else if (mType == SCALE_MODE) {
                mFrame.setCloseScale();
            } else if (mType == CROP_MODE) {
                mFrame.setCloseCrop();
            } else if (mType == ROTATE_MODE) {
                mImageData.destroyRotateBitmap();
            }
            // After a cancel, an existing selection has its preview mask rebuilt and its contour
            // animation restarted.
            if (!mImageData.getRoi().isEmpty()) {
                setPreviewMaskBuffer();
                startPathThread();
            }
        }
        matrixTurning(matrix);
        mImageData.setOriginalDraw();
        // PathThread skips contour drawing while the flag is false, so the overlay is cleared
        // without being redrawn at the same time.
        mEnablePathThread = false;
        for (int i = 0; i < mSelect.length; i++) {
            mSelect[i] = 0;
        }
        mEnablePathThread = true;
        setMode(NORMAL_MODE);
        // The activity restores its display options, title and view through its handlers.
        mRoot.setDisplayOptionHandler.sendMessage(mRoot.setDisplayOptionHandler.obtainMessage());
        mRoot.setActionBarTitleAppNameHandler.sendMessage(mRoot.setActionBarTitleAppNameHandler.obtainMessage());
        mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
    }

    /**
     * Stops the contour thread by flag and reference, and clears the overlay.
     */
    public void killPathThread() {
        if (mPathThread != null) {
            bKillThread = true;
            mPathThread = null;
        }
        clearSelectPreview();
    }

    /**
     * Starts a contour thread only if none exists, clearing the kill flag first.
     */
    public void startPathThread() {
        if (mPathThread == null) {
            bKillThread = false;
            mPathThread = new PathThread();
            mPathThread.start();
        }
    }

    /**
     * Samples the shared touch point for as long as mTouch stays true. The first sample inside the
     * preview goes to actionDown, later ones to actionMove, and actionUp follows when the loop
     * ends. It honours a pause request once, before sampling starts.
     */
    class SelectTouchThread extends Thread {
        private final int NORMAL = 0;
        private final int PAUSE = 1;
        private final int RESUME = 2;
        /**
         * NORMAL, PAUSE and RESUME; pauseWork and resumeWork change it under this thread's lock.
         */
        private int request = NORMAL;

        public SelectTouchThread() {
        }

        @Override
        public void run() {
            boolean isFirst = true;

            // The preview bounds, capped at the view, are computed once per stroke.
            float top      = mImageData.getPaddingY();
            float left     = mImageData.getPaddingX();
            float right    = mImageData.getPreviewFullWidth() + left - 1;
            float bottom   = mImageData.getPreviewFullHeight() + top - 1;

            if(mImageData.getPreviewFullWidth() > mImageData.getViewWidth()){
                right      = mImageData.getViewWidth()       - 1;
            }
            if(mImageData.getPreviewFullHeight() > mImageData.getViewHeight()){
                bottom     = mImageData.getViewHeight()      - 1;
            }
            try {
                waitIfPauseRequest();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int curSelectType = mObjectSelFilter.getMode();
            // The loop has no sleep except in mode 6, so it samples as fast as it can while the
            // finger is down.
            while(mTouch) {
                if (top <= mTouchY && bottom >= mTouchY && left <= mTouchX && right >= mTouchX) {
                    // Points within 10 px of an edge, or beyond the right or bottom edge, are
                    // snapped onto it; the snapped value is written back to the shared touch
                    // fields.
                    if (Math.abs(mTouchX - left) < 10) {
                        mTouchX = left;
                    }
                    if (Math.abs(right - mTouchX) < 10 || mTouchX > right) {
                        mTouchX = right;
                    }
                    if (Math.abs(mTouchY - top) < 10) {
                        mTouchY = top;
                    }
                    if (Math.abs(bottom - mTouchY) < 10 || mTouchY > bottom) {
                        mTouchY = bottom;
                    }
                    // Modes 6 and 7 pass original-image coordinates: with left 10, visible left
                    // 200 and zoom 2, a touch at x 110 gives (100 + 200) / 2 = 150. Other modes
                    // pass view coordinates.
                    if (curSelectType == 6 || mObjectSelFilter.getMode() == 7) {
                        p.x = (int) ((mTouchX - left + mImageData.getPosFromOriginal().left)/mImageData.getZoomScaleFromOriginal());
                        p.y = (int) ((mTouchY - top + mImageData.getPosFromOriginal().top)/mImageData.getZoomScaleFromOriginal());
                    } else {
                        p.x = (int) mTouchX;
                        p.y = (int) mTouchY;
                    }

					// isFirst is cleared after the first pass even when that sample was outside,
					// so a stroke that starts outside the preview never sends actionDown and is
					// ignored.
					if (isFirst) {
						mOutSide = true;
                        // Mode 1 clears the existing selection preview before starting.
                        if (curSelectType == 1) {
                            clearSelectPreview();
                        }
						if (curSelectType == 6) {
							mPath.moveTo(mTouchX, mTouchY);
						}
						mObjectSelFilter.actionDown(p);
					} else if (mOutSide) {
						if (top <= mTouchY && bottom >= mTouchY && left <= mTouchX && right >= mTouchX) {
							if (curSelectType == 6) {
								mPath.lineTo(mTouchX, mTouchY);
                                // In mode 6 each point is added to mPath, with a 60 ms pause
                                // between points.
                                try {
                                    sleep(60);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
							} else if (curSelectType == 7) {
                                // In mode 7 the contour is redrawn and a redraw is posted on every
                                // step.
                                mObjectSelFilter.contour(mSelect, ImageViewWidth, ImageViewHeight, Color.WHITE, Color.BLACK);
								mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
							}
							mObjectSelFilter.actionMove(p);
						}
					}
				} else if (curSelectType == 4 || curSelectType == 5) {
					// Modes 4 and 5 keep tracking a finger outside the preview, clamped to its
					// edges, once the stroke has started inside.
					if (mOutSide) {
                        p.x = (int) mTouchX;
                        p.y = (int) mTouchY;
						if (!isFirst) {
							if (left > p.x) {
								p.x = (int) left;
							}
							if (right < p.x) {
								p.x = (int) right;
							}
							if (top > p.y) {
								p.y = (int) top;
							}
							if (bottom < p.y) {
								p.y = (int) bottom;
							}
							mObjectSelFilter.actionMove(p);
						}
					}
				}
				isFirst = false;
			}
			// actionUp is sent only for strokes that started inside; a mode 6 path is closed and
			// cleared so the next stroke starts empty.
			if (mOutSide) {
				if (curSelectType == 6) {
					mPath.close();
					mPath.reset();
				}
				mObjectSelFilter.actionUp(p);
			}
			// Clearing this releases killSelectThread and lets the next down start a new thread.
			mRunningThread = false;
			mOutSide = false;
			mRoot.invalidateOptionsMenuHandler.sendMessage(mRoot.invalidateOptionsMenuHandler.obtainMessage());
		}

		/**
		 * A pause blocks until resumeWork sets RESUME, then resets to NORMAL; without a pending
		 * pause it returns at once.
		 */
		private void waitIfPauseRequest() throws InterruptedException {
			synchronized (this) {
				if (request == PAUSE) {
					while (request != RESUME) {
						wait();
					}
					request = NORMAL;
				}
			}
		}

		public synchronized void pauseWork() {
			request = PAUSE;
			this.notify();
		}

		/**
		 * Only a paused thread is woken, so a resume without a prior pause changes nothing.
		 */
		public synchronized void resumeWork() {
			if (request == PAUSE) {
				request = RESUME;
				this.notify();
			}
		}
	}

    /**
     * Polls the eraser every 200 ms and posts a redraw after each successful draw step. It stops
     * on failure, on completion (also posting to the done handler) or on cancel. A cancel during
     * the run requests an exit, waits for the work to stop, and posts to the cancel handler. The
     * tool filter is destroyed at the end in every case.
     */
    class CheckEraserThread extends Thread {
        public CheckEraserThread() {

        }


        @Override
        public void run() {
            while (true) {
                if (mCancelEraserFlag) {
                    break;
                }
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The status is checked first, so the final draw happens once completion is
                // reported.
                if (mToolFilter.applyContextFilter(ToolFilter.GET_STATUS_ERASER) == MITool.MI_FLAG_ALREADY_DONE) {
                    if (mToolFilter.applyContextFilter(ToolFilter.DRAW_ERASER) == MITool.MI_SUCCESS) {
                        mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
                        mRoot.doneHandler.sendMessage(mRoot.doneHandler.obtainMessage());
                    }
                    break;
                } else if (mToolFilter.applyContextFilter(ToolFilter.DRAW_ERASER) == MITool.MI_SUCCESS) {
                    mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
                } else {
                    break;
                }
            }

            // The exit path runs only if DoEraserThread is still inside its calls when the cancel
            // is seen.
            if (mCancelEraserFlag && !mDoneEraserFlag) {
                mToolFilter.applyContextFilter(ToolFilter.EXIT_ERASER);
                // Waits in 50 ms steps until DoEraserThread finishes or the tool reports it is
                // done.
                while (true) {
                    if (mDoneEraserFlag) {
                        break;
                    } else if (mToolFilter.applyContextFilter(ToolFilter.GET_STATUS_ERASER) == MITool.MI_FLAG_ALREADY_DONE) {
                        break;
                    }
                    try {
                        sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mRoot.cancelHandler.sendMessage(mRoot.cancelHandler.obtainMessage());
            }
            mToolFilter.destroy();
        }
    } // CheckEraserThread()

    /**
     * Redraws the selection contour about every 100 ms in selection or normal mode, swapping its
     * two colours each time, and posts a redraw after each step. It has the same pause handshake
     * as SelectTouchThread, checked once per cycle.
     */
    class PathThread extends Thread {
        private static final int NORMAL = 0;
        private static final int PAUSE = 1;
        private static final int RESUME = 2;
        private int request = NORMAL;

        int i = 0;
        int color1 = Color.WHITE;
        int color2 = Color.BLACK;

        public PathThread() {
        }

        @Override
        public void run() {
            // A thread that is no longer mPathThread ends too, so a restart right after a kill
            // (which clears bKillThread again) leaves only the new one running.
            while (!bKillThread && mPathThread == this) {
                if (mType == OBJECTSEL_MODE || mType == NORMAL_MODE) {
                    // i toggles between 0 and 1 to pick the colour order.
                    i %= 2;

                    try {
                        waitIfPauseRequest();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if (mEnablePathThread) {
                        if (i == 0) {
                            mObjectSelFilter.contour(mSelect, ImageViewWidth, ImageViewHeight, color1, color2);
                        } else {
                            mObjectSelFilter.contour(mSelect, ImageViewWidth, ImageViewHeight, color2, color1);
                        }
                        i++;
                    }
                    // A redraw is posted every cycle, even when contour drawing was skipped.
                    mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void waitIfPauseRequest() throws InterruptedException {
            synchronized (this) {
                if (request == PAUSE) {
                    while (request != RESUME) {
                        wait();
                    }

                    request = NORMAL;
                }
            }
        }

        public synchronized void pauseWork() {
            request = PAUSE;
            this.notify();
        }

        public synchronized void resumeWork() {
            if (request == PAUSE) {
                request = RESUME;
                this.notify();
            }
        }
    }   // PathThread()

	/**
	 * Waits up to ten 300 ms periods for a tilt-shift touch. If none comes, it resets the touch
	 * state and returns to the preview draw.
	 */
	class TiltThread extends Thread {

		public TiltThread() {
			// Cleared here, so a touch from before this thread was created does not count.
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

			// The null checks let the fallback run harmlessly after Destroy has cleared the
			// fields.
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

	/**
	 * Applies a single-finger tilt blur 300 ms after the down, but only if the state is still 1 by
	 * then, so a drag or a pinch that started meanwhile takes over.
	 */
	class TiltEventThread extends Thread {
		/**
		 * The filter is captured when the thread is created, so a later filter change does not
		 * affect it.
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

			if (touch_state == 1) {
				f.setTiltBlur(x, y, 0, 0);
				mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
			}
		}
	}

	// Thread for eraser tool
	class DoEraserThread extends Thread {
		/**
		 * Runs on the creating thread: the done flag starts true and any earlier cancel is cleared
		 * before either eraser thread starts.
		 */
		public DoEraserThread() {
			mDoneEraserFlag = true;
			mCancelEraserFlag = false;
		}

		@Override
		public void run() {
			if (mToolFilter != null) {
				// The done flag is false only while the set-status and start calls run;
				// CheckEraserThread's cancel path waits on it.
				mDoneEraserFlag = false;
				mRoot.setDoneButton(false);
				mToolFilter.applyContextFilter(ToolFilter.SET_STATUS_ERASER);
				mToolFilter.applyContextFilter(ToolFilter.START_ERASER);
			}

			mDoneEraserFlag = true;
		}
	}

}
