package com.sec.android.mimage.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

class SelectRegionView extends ImageView {
    private PhotoEditorMainActivity mRoot = null;
    private int mType;

    private Bitmap mBitmapLinearBlur = null;
    private int mLinearBlurLeft;
    private int mLinearBlurTop;

    private int[] mSelect = null;

    public PathThread mPathThread = null;
    private TiltThread mTiltThread = null;
    private TiltEventThread mTiltEventThread = null;
    public boolean bKillThread = false;

	private SelectTouchThread mSelectTouchThread = null; // for selection
	
    // Motion Effect
	private NinePatchDrawable mArrowDrawable = null;
    private Bitmap mBitmapEditorCircle = null;
    private int mEditorCircleX, mEditorCircleY;
    private int mMotionLeft, mMotionTop;

    private ImageData mImageData = null;
    private int ImageViewWidth, ImageViewHeight;
    
    Point p = new Point();
    
    private EditorFilter mFilter = null;
    public ObjectSelFilter mObjectSelFilter = null; 

    private float mArrowDegrees = 0;
    private float mTouchX, mTouchY;
    private float mScaleY = 1.f;

    // Zoom & Pan Selection
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    int mZoomMode = 0;  // 0 is not zoom mode, 2 is zoom mode
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    
    private boolean mIsTouch = false;
    public int touch_state = 0;

    public boolean isTiltFirstTouch = false;
    ToolFilter mToolFilter = null;
    private GestureDetector mGestureDetector = null;
    private boolean mDrawArrow = false;
    private boolean mTouchDownInsideView = false;
    
    /**
     * Applies the tilt blur at the down point after 300 ms, only if touch_state is still 1. A move
     * (3), second finger (2), lift (0) or pointer up (-1) in that window cancels it.
     */
    class TiltEventThread extends Thread {
    	/**
    	 * The filter is captured when the thread is constructed, not when it runs.
    	 */
    	EffectFilter effectFilter = (EffectFilter)mFilter;
    	
    	 float x, y;
    	public TiltEventThread(float _x, float _y) {
    		x = _x;
    		y = _y;
    	}
    	
    	public void run() {
    		try {
				sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		if (touch_state == 1) {
    			effectFilter.setTiltBlur(x, y, 0, 0);
    			mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
    		}
    	}
    }
    
    /**
     * Polls isTiltFirstTouch every 300 ms for up to 10 rounds, about 3 s. If no touch arrives, it
     * resets touch_state, returns to preview drawing and posts a redraw.
     */
    class TiltThread extends Thread {
    	/**
    	 * Clearing the flag here means the thread must be constructed before any touch that should
    	 * cancel it.
    	 */
    	public TiltThread() {
    		isTiltFirstTouch = false;
    	}
    	
    	public void run() {
    		for (int i=0; i<10; i++) {
    			try {
    				Thread.sleep(300);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    			
    			if (isTiltFirstTouch)
    				break;
    		}
    		if (!isTiltFirstTouch) {
    			touch_state = 0;

    			if (mImageData != null)
    				mImageData.setPreviewDraw();
    			if (mRoot != null)
    				mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
    		}
    	}
    } // thread
    
    private void ObjectSelFilterTouch(View v, MotionEvent event) {
		// for zoom
		mGestureDetector.onTouchEvent(event);

		if (mIsMultiTouchStart==false) { 
			// getAction() is compared unmasked here, so only the pointer-down codes for pointer
			// index 0 and index 1 start a zoom; a third finger does not.
			if ((event.getAction() == MotionEvent.ACTION_POINTER_DOWN ||
				event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN)
				&& event.getPointerCount() >= 2) {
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
					if (preEvent != null)
						preEvent.recycle();
					// This copy is the baseline for the first MOVE deltas; the previous copy is
					// recycled so the pooled event is returned.
					preEvent = MotionEvent.obtain(event);

					if (mSelectTouchThread != null){
						mSelectTouchThread.resumeWork();
					}
					
				    midPoint(p, event);
					start.set(p.x, p.y);
					if (event.getPointerCount() >= 2) {
						oldDist = spacing(event);
						// Spacing of 5 px or less leaves savedMatrix and mZoomMode unchanged,
						// which keeps a near-zero divisor out of the scale ratio.
						if (oldDist > 5.f) {
							savedMatrix.set(matrix);
							midPoint(mid, event);
							mZoomMode = 2;
						}
					}
					break;
				default:
					break;
				}
			} else {					
				// After a pinch, only a final single-pointer ACTION_UP resumes the path thread and
				// re-enables selection touches.
				if (mSelectZoom) {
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
						firstDownPosX = mTouchX;
						firstDownPosY = mTouchY;
			            if(!mRunningThread){
							if(mObjectSelFilter.getType() == 3){
								if(mObjectSelFilter.getObjectRoi().isEmpty()){
									ImageView btn = (ImageView) mRoot.findViewById(R.id.menu_new_select);
						
									// The down time and event time are equal, and an ACTION_UP at
									// (0,0) is dispatched straight to the button.
									long down_time = SystemClock.uptimeMillis();
									long press_time = SystemClock.uptimeMillis();
									MotionEvent startLongpressEvent = MotionEvent.obtain(down_time, press_time, MotionEvent.ACTION_UP,
									0.0f, 0.0f, 0);
									btn.dispatchTouchEvent(startLongpressEvent);
								}
							}
			                
							if (mPathThread != null)
								mPathThread.pauseWork();
			                
							mTouch = true;
							
							// The selection thread starts paused and is resumed only after a move
							// past the threshold or on ACTION_UP, which also drops the reference.
							mSelectTouchThread = new SelectTouchThread();
							mSelectTouchThread.pauseWork();
							mSelectTouchThread.start();
							
			                mRunningThread = true;
			            }
						break;

					case MotionEvent.ACTION_UP:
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
				            // The threshold is 20 px on either axis: a move from (100,100) to
				            // (115,125) resumes the thread because dy is 25.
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

				// Per-finger moves under 2 px are zeroed as jitter before the sign test that
				// decides between translate and scale.
				if (Math.abs(dx1)<2.f)
					dx1 = 0;
				if (Math.abs(dy1)<2.f)
					dy1 = 0;
				if (Math.abs(dx2)<2.f)
					dx2 = 0;
				if (Math.abs(dy2)<2.f)
					dy2 = 0;
				
				// Both axes must be nonzero and share a sign, so a purely horizontal two-finger
				// pan has dy zeroed and falls through to repeating the previous gesture.
				if (dy1*dy2>0 && dx1*dx2>0) {
					// Translate
					matrix.set(savedMatrix);
					// Offset is measured from the pointer-down midpoint against savedMatrix, so it
					// accumulates over the whole gesture: start (200,300) and mid (230,290)
					// translate by (30,-10).
					matrix.postTranslate(mid.x - start.x, mid.y - start.y);
					mSelectZoomPreState = 0;
				} else if (dy1*dy2<0 || dx1*dx2<0) {
					// Scaling
					if (event.getPointerCount() >= 2) {
						float newDist = spacing(event);
						matrix.set(savedMatrix);
						// Ratio to the spacing at pointer-down, about the current midpoint:
						// oldDist 100 and newDist 150 scale by 1.5.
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
				
				matrixTurning(matrix);
				
				mObjectSelFilter.calcPreviewRoi();
				clearSelectPreview();
				mObjectSelFilter.contour(mSelect, ImageViewWidth, ImageViewHeight, -1, 0xFF000000);
				
				invalidate();
				
				// The current event becomes the baseline for the next move's deltas; the old copy
				// is recycled first.
				if (preEvent != null)
					preEvent.recycle();
				preEvent = MotionEvent.obtain(event);
				
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_POINTER_2_UP:
                // Lifting one finger ends the pinch, but mSelectZoom stays set, so single-finger
                // events are ignored until an ACTION_UP with one pointer.
                mIsMultiTouchStart = false;
                mSelectZoomPreState = -1;
				break;

			default:
				break;
			}
		}

    }
    
	private float firstDownPosX = 0;
	private float firstDownPosY = 0;

	private boolean mRunningThread = false;
	private boolean mSelectZoom = false;
	private int mSelectZoomPreState = -1;

	private MotionEvent preEvent = null;
	private MotionEvent curEvent = null;
	private boolean mIsMultiTouchStart = false;
	
	private boolean mTouch = false;
	
    /**
     * Types 14 to 17 share the motion handler and 18 uses the tilt handler; other types ignore
     * touches.
     */
    private void EffectFilterTouch(View v, MotionEvent event) {
    	if (mFilter != null) {
    		switch (mFilter.getType()) {
    		case 14: // linear blur
    		case 15: // radial blur
    		case 16: // ghost
    		case 17: // speedline
    			motionEffectTouch(v, event);
    			break;
    		case 18: // tilt shift
    			tiltShiftEffectTouch(v, event);
    			break;
    		}
    	}
    }
    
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
		case MotionEvent.ACTION_DOWN:		
			touch_state = 1;
			// Setting this flag ends the TiltThread wait without reverting to the preview.
			isTiltFirstTouch = true;
			mImageData.setOriginalDraw();
			mTiltEventThread = new TiltEventThread(cx, cy);
			mTiltEventThread.start();

			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() >= 2) {
				touch_state = 2;
				oldDist = spacing(event);
				mImageData.setOriginalDraw();
				mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			// The first move promotes state 1 to 3, which also stops a pending TiltEventThread
			// from applying its update.
			if (touch_state == 1 || touch_state == 3) {
				touch_state = 3;
				effectFilter.setTiltBlur(cx, cy, 0, 0);
			} else if (touch_state == 2 && event.getPointerCount() >= 2) {
				float newDist = spacing(event);				
				// This is a pixel difference, not a ratio, and oldDist advances every move, so
				// each call gets an increment: 120 to 130 px passes 10.
				float scale = newDist-oldDist;				
				effectFilter.setTiltBlur(cx, cy,  0, scale);
				oldDist = newDist;
			
			}
			
			mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
			break;
			
		case MotionEvent.ACTION_UP:
			touch_state = 0;
			mImageData.setPreviewDraw();
			effectFilter.showFilterBlur(0, 0, 0, 0);
			
			mRoot.handler.sendMessage(mRoot.handler.obtainMessage());
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// After one finger lifts, neither move branch runs until a new ACTION_DOWN.
			touch_state = -1;
			break;
		default:
			break;
		}
    }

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

		// A gesture is tracked only if its down lands strictly inside the preview rectangle,
		// clipped to the view, so edge pixels are excluded.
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
				// This places the blur bitmap fully left of x = 0.
				mLinearBlurLeft = -mBitmapLinearBlur.getWidth();

				effectFilter.setStartPos(x, y);
				mEditorCircleX = (int) (x - mBitmapEditorCircle.getWidth() / 2);
				mEditorCircleY = (int) (y - mBitmapEditorCircle.getHeight() / 2);
				mIsTouch = true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (effectFilter.showFilterBlur(x, y, 0, 0))
					invalidate();

				// fDX holds the vertical and fDY the horizontal offset from the touch to the
				// circle centre, matching atan2's (y, x) argument order.
				float fDX = mEditorCircleY
						+ mBitmapEditorCircle.getHeight() / 2 - y;
				float fDY = mEditorCircleX + mBitmapEditorCircle.getWidth() / 2
						- x;
				float atans = (float) Math.atan2(fDX, fDY);
				mArrowDegrees = (float) Math.toDegrees(atans) - 90.f;

				float distance = (float) Math.sqrt(fDX * fDX + fDY * fDY);
				// The arrow stretches with the drag, floored at 1: a distance of 300 with a
				// minimum height of 100 gives 3.
				mScaleY = distance / mArrowDrawable.getMinimumHeight();
				if (mScaleY < 1.f)
					mScaleY = 1.f;

				// The arrow shows once the finger leaves the circle's bounding box on either axis
				// and stays shown until ACTION_UP.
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
	
    /**
     * A null fd keeps the previous filter; type selects effect (1), selection (2), tool (3), color
     * (4) or 8.
     */
    public void setFilterPreview(EditorFilter fd, int type) {
        if (fd != null)
            mFilter = fd;
        
        mType = type;
        
        if (type == 1) { // effect
        	EffectFilter effectFilter = (EffectFilter)mFilter;
        	switch (mFilter.getType()) {
        		case 12: // gaussian blur
	                mRoot.setActionBarTitle(R.string.gaussian_blur);
	                if (effectFilter.getStep() == 0)
	                    mImageData.copyPreviewInputToOutput();
	                else 
	                    effectFilter.makeFilterEffect();
	                
	            	mImageData.setPreviewDraw();
	                break;
        		case 13: // lens blur
	                mRoot.setActionBarTitle(R.string.lens_blur);
	                
	                if (effectFilter.getStep() == 0)
	                    mImageData.copyPreviewInputToOutput();
	                else
	                    effectFilter.makeFilterEffect();
	                
	            	mImageData.setPreviewDraw();
	                break;
	        	case 14: // linear blur
	                mRoot.setActionBarTitle(R.string.linear_blur);
	                
					if (mImageData.getRoi().isEmpty()) {
						// With no ROI the bitmap is centred in the view: width 1080 and bitmap 200
						// give left 440.
						mLinearBlurLeft = (ImageViewWidth - mBitmapLinearBlur
								.getWidth()) / 2;
						mLinearBlurTop = (ImageViewHeight - mBitmapLinearBlur
								.getHeight()) / 2;
					} else {

						int maskW = mImageData.getPreviewROI().right
								- mImageData.getPreviewROI().left;
						int maskH = mImageData.getPreviewROI().bottom
								- mImageData.getPreviewROI().top;

						// With an ROI the bitmap is centred on it: padding 20, roi.left 100, maskW
						// 400 and bitmap 200 give 20 + 100 + 200 - 100 = 220.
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
	            case 15: // radial blur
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
	            case 16: // ghost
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
	            case 17: // speedline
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
	            case 19:
	            case 20:
	            case 21:
	            case 22:
	            case 23:
	            case 24:
	            case 25:
	            	effectFilter.makeFilterEffect();
	            	mImageData.setPreviewDraw();
	            	
	            	break;
	            case 18: // tilt shift
			       	mImageData.copyPreviewInputToOutput();
		            mRoot.setActionBarTitle(R.string.tiltshift);
		            mImageData.setOriginalDraw();
					int cx, cy;

					// The tilt starts at the view centre, and TiltThread reverts to preview
					// drawing if no touch comes within about 3 s.
					cx = ImageViewWidth / 2;
					cy = ImageViewHeight / 2;
					effectFilter.showFilterBlur(cx, cy, 0, 0);
					
					isTiltFirstTouch = false;
					mTiltThread = new TiltThread();
					mTiltThread.start();
					
					break;
        	}
        	
            invalidate();
            
        } else if (type == 2) { // selection
        		mRoot.setActionBarTitle(R.string.selection);
				// The path thread is created once and reused on later selection calls.
				if (mPathThread == null) { // for pathview
					mPathThread = new PathThread();
					bKillThread = false; // let the path thread run
					mPathThread.start();
				}
				invalidate();
            
        } else if (type == 4) { // color
        	ColorFilter colorFilter = (ColorFilter)mFilter;
        	if (colorFilter.doPreviewColor() == 40960) {
        		mImageData.setPreviewDraw();
        	}
        } else if (type == 3) { // tool
        	// This casts fd rather than mFilter, so fd must be non-null for type 3.
        	mToolFilter = (ToolFilter)fd;
        	if (mToolFilter.getType() != 1)
        		invalidate();
        } else if (type == 8) {
        	invalidate();
        }   
    }

}
