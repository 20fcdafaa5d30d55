package com.sec.android.mimage.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

class SelectRegionView extends ImageView {

    /**
     * Also used as the row stride and draw size for the pixel arrays in onDraw, so mSelect and the
     * preview output must hold at least width times height ints.
     */
    private int ImageViewWidth;
    private int ImageViewHeight;

	private PhotoEditorMainActivity mRoot = null;
    private int mType;
   
    private Bitmap mBitmapMain = null;
    private Bitmap mBitmapLinearBlur = null;
    private int mLinearBlurLeft;
    private int mLinearBlurTop;
    private int mMotionLeft, mMotionTop;
    private int mEditorCircleX;
    private int mEditorCircleY;
    
    private int[] mSelect = null; //Select Selection Image
    private NinePatchDrawable mArrowDrawable = null;

	private Bitmap mBitmapEditorCircle = null;

    private RectF mFrameRect = null;
    private Paint mFramePaint = null;

    private ImageData mImageData = null;

    Point p = new Point();
  
    private EditorFilter mFilter = null;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RectF mScaleRect = null;
    private RectF mScaleRectTmp = null;
    private Matrix mScaleMatrix = new Matrix();
    private Matrix mScaleRectMatrix = new Matrix();
    private float mScaleValue = 1.0f;


    //crop 
    private Matrix mFrameMatrix = new Matrix();
    private Matrix mCropFrameMatrix = new Matrix();   

    //copytoanother
    private Matrix mCopyToFrameMatrix = new Matrix();

    private Matrix mRotMatrix = new Matrix();
    
    public ObjectSelFilter mObjectSelFilter = null;

	//Tool image 
    private RectF mToolImageRect = null;
    private RectF mToolFrameRect = null;
    private Matrix mToolImageMatrix = new Matrix();
    private Matrix mToolFrameMatrix = new Matrix();
    /**
     * Rotation still to apply on the next draw; curToolAngle holds the running total.
     */
    private float toolAngle=0;
    private float curToolAngle=0;

    private float mArrowDegrees = 0;
 	private float mScaleY = 1.0f;
 private	Matrix matrix = new Matrix();
	private boolean mIsTouch = false;
	public int touch_state = 0;
	
	public boolean flagOnDraw = true;
	 private Path mPath = new Path();

//	added for crop
	 private FrameView mFrame = null;
	 private  float cropAngle;
	 private  float curAngle=0;
	 /**
	  * onDraw rotates by end minus start and then sets start to end, so each requested turn is
	  * applied once.
	  */
	 private float mFrameStartAngle, mFrameEndAngle;
	 
	 //bitmap drawn in tool mode
	 private Bitmap objBitmap = null;
	 
	 private boolean mDrawArrow = false;
	public Bitmap mBitmapHandleHorizontal;
	public Bitmap mBitmapHandleVertical;
	private float mToolStartAngle;
	private float mToolEndAngle;

	public Bitmap mBitmapRotateHandle1;
	public Bitmap mBitmapRotateHandle2;
	public Bitmap mBitmapRotateHandle3;
	public Bitmap mBitmapRotateHandle4;
	Rect mBitmapRect = new Rect();
	private Paint mMainPaint = new Paint();

	// curAngle keeps the accumulated crop rotation between draws.
	protected void onDraw(Canvas canvas){ 
    	
    	// Stays false while drawing and is set back to true only when onDraw returns normally.
    	flagOnDraw = false;
    	if(mType == 6) {
    		if(mImageData.getRotateBitmap() != null){
    				canvas.drawBitmap(mImageData.getRotateBitmap(), mRotMatrix, null);
    		}
    	}
    	else if(mType == 8){
    		canvas.drawBitmap(mImageData.getFramePreviewBitmap(), mImageData.getFramePaddingX(), mImageData.getFramePaddingY(), mMainPaint);
    	}
    	else {

    	if (mBitmapMain != null) {

    		if(mImageData.getDrawType()) {
    			canvas.drawBitmap(mBitmapMain, matrix, mMainPaint);
    		}
    		else {
    			canvas.drawBitmap(mImageData.getPreviewOutputImage(), 0, ImageViewWidth, 0, 0, ImageViewWidth, ImageViewHeight, true, mMainPaint);
    		}
    		// The selection overlay is drawn after the main image with alpha on, so it tints the
    		// photo instead of hiding it.
    		canvas.drawBitmap(mSelect, 0, ImageViewWidth, 0, 0, ImageViewWidth, ImageViewHeight, true, null);
    		
			if(mObjectSelFilter != null)	{
    			// Mode 4 draws the selection as a rectangle, mode 5 as an oval, mode 6 as the free
    			// path.
    			if(mObjectSelFilter.getMode() == 4)
    			{
    				canvas.drawRect(mObjectSelFilter.getSelectRect(), mPaint);	//register the Object Selection area by touch
    			}
    			else if(mObjectSelFilter.getMode() == 5)
    			{
    				canvas.drawOval(mObjectSelFilter.getSelectRect(), mPaint);
    			}
    			else if(mObjectSelFilter.getMode() == 6)
    			{
    				canvas.drawPath(mPath, mPaint);
    			}
    		}
    	}
    	}
    	
		if(mType == 1)
    	{		   		

    		if (mFilter != null) {
				if (mFilter.getType() == 14 || mFilter.getType() == 16||mFilter.getType() == 15 ||mFilter.getType() == 17) {
	    			if(mBitmapLinearBlur!=null)	{
	    				// A left offset of zero or less skips the blur bitmap but still allows the
	    				// touch marker below.
	    				if(mLinearBlurLeft>0)
	    					canvas.drawBitmap(mBitmapLinearBlur, mLinearBlurLeft, mLinearBlurTop, null);
	    				if(mIsTouch)
	    				{
							if(mDrawArrow) {		   
								canvas.save();
								float a = mArrowDegrees;
								canvas.rotate(a, mMotionLeft, mMotionTop); 
								int w = mArrowDrawable.getMinimumWidth();
								int h = mArrowDrawable.getMinimumHeight();
								// mScaleY must keep the height at least one pixel, or createBitmap
								// throws.
								mArrowDrawable.setBounds(new Rect(0, 0, w, (int)(h * mScaleY)));
	
								Bitmap b = Bitmap.createBitmap((int)w , (int)(h * mScaleY), Bitmap.Config.ARGB_8888);
								Canvas c = new Canvas(b);
								mArrowDrawable.draw(c);
	
								Paint p = new Paint();
	
								// The arrow is drawn 20 px left of the touch point, inside the
								// rotation about that point.
								canvas.drawBitmap(b, mMotionLeft-20, mMotionTop, p);
	
								canvas.restore();				
								
								b.recycle();	
							}
							else
    				    		canvas.drawBitmap(mBitmapEditorCircle, mEditorCircleX, mEditorCircleY, null);
	    				}
	    			}
				} else if (mFilter.getType() == 18 && touch_state != 0) {
					int x_start = mImageData.getOrgPaddingX();
					// The band runs from center minus range to center plus range, e.g. center 400
					// and range 100 give y 300 to 500.
					int y_start = mFilter.getTiltYcenter() - mFilter.getTiltYrangle();
					Path svgPath = new Path();
					svgPath.moveTo(x_start, y_start);
					svgPath.lineTo(mImageData.getPreviewFullWidth() + x_start, y_start);
					svgPath.lineTo(mImageData.getPreviewFullWidth() + x_start, mFilter.getTiltYrangle()*2 + y_start);
					svgPath.lineTo(x_start, mFilter.getTiltYrangle()*2 + y_start);
					svgPath.lineTo(x_start, y_start);
					// Inverse fill darkens everything outside the band; the clip below keeps the
					// shade inside the preview.
					svgPath.toggleInverseFillType();
					Paint mPT = new Paint();
					mPT.setColor(0x80000000);

					canvas.save();
					mBitmapRect.set(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY(), mImageData.getOrgPaddingX() + mImageData.getOrgPreviewWidth(), mImageData.getOrgPaddingY() + mImageData.getOrgPreviewHeight());
					canvas.clipRect(mBitmapRect);
					canvas.drawPath(svgPath, mPT);
					
					canvas.restore();
				}    			
			}   		
    	}
    	 else if(mType == 5){

			Matrix MainTmpMatrix = new Matrix();
			Matrix SubTmpMatrix = new Matrix();
			
			// Only the change since the last draw is applied here; the value is folded by one turn
			// only, so -400 becomes -40 but -800 stays out of range.
			cropAngle = mFrameEndAngle - mFrameStartAngle;

			if(cropAngle < -360f) cropAngle = cropAngle + 360f;
			if(cropAngle > 360f) cropAngle = cropAngle - 360f;

			// Corners in order top-left, top-right, bottom-left, bottom-right.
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
			

			// Holds min x, min y, max x, max y of the mapped corners; corner 0 seeds them, so the
			// loop starts at corner 1.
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
			// Pivots on the bounding box center, e.g. x from 100 to 300 gives 200.
			MainTmpMatrix.postRotate(cropAngle, maxminValue[0] + (maxminValue[2] - maxminValue[0]) / 2, maxminValue[1] + (maxminValue[3] - maxminValue[1]) / 2);

			SubTmpMatrix.reset();
			SubTmpMatrix.set(mCropFrameMatrix);
			// The icon matrix pivots 20 px right and 15 px below the frame center.
			SubTmpMatrix.postRotate(cropAngle, maxminValue[0] + 20 + (maxminValue[2] - maxminValue[0]) / 2, maxminValue[1] + 15 + (maxminValue[3] - maxminValue[1]) / 2);

			// A rotation that fails the check is dropped, not retried, since the start angle is
			// reset below either way.
			if( checkCropBoundary(mFrameRect, MainTmpMatrix, 0))
			{
				curAngle += cropAngle; 
				// Keeps the total in 0 to 360, e.g. -30 becomes 330.
				if(curAngle < 0f) curAngle = curAngle + 360f;
				if(curAngle > 360f) curAngle = curAngle - 360f;

				mFrameMatrix.set(MainTmpMatrix);
				mCropFrameMatrix.set(SubTmpMatrix);
			}        

			// Mapped again so the shade follows the frame after a rotation is committed.
			mFrameMatrix.mapPoints(dst, frameRect);
			
			Path ExclusivePath = new Path();

			ExclusivePath.moveTo(dst[0], dst[1]);
			ExclusivePath.lineTo(dst[2], dst[3]);
			// Goes to bottom-right before bottom-left so the outline does not cross itself.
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
			
			canvas.save();
			canvas.concat(mFrameMatrix);
			canvas.drawRect(mFrameRect, mFramePaint);
			canvas.restore();	
			mFrame.setRectIconBitmap(mFrameRect, mCropFrameMatrix);
			mFrame.invalidate();
	    	
	    	mFrameStartAngle = mFrameEndAngle;
    }
	 
    	else if(mType == 3) {
			// Type 1 draws handles only after the root marks copy-to-another ready.
			if (mFilter.getType() == 2 || (mFilter.getType() == 1 && mRoot.mReadyToCopyToAnother)) {
				if(mRoot.getModeCopyToAnother() == 0 || mFilter.getType() == 2) {
    		// Nothing in this branch is drawn until every handle bitmap is loaded.
    		if(mBitmapHandleHorizontal!=null && mBitmapHandleVertical!=null && mBitmapRotateHandle1!=null && mBitmapRotateHandle2!=null && mBitmapRotateHandle3!=null && 	mBitmapRotateHandle4!=null){

    			canvas.save();
    			
    			// Type 1 shades the tool preview area; other types shade the original preview
    			// area.
    			if (mFilter.getType() == 1) {
    				mBitmapRect.set(mImageData.getToolPaddingX(), mImageData.getToolPaddingY(), mImageData.getToolPaddingX() + mImageData.getToolOrgPreviewWidth(), mImageData.getToolPaddingY() + mImageData.getToolOrgPreviewHeight());
    			} else {
    				mBitmapRect.set(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY(), mImageData.getOrgPaddingX() + mImageData.getOrgPreviewWidth(), mImageData.getOrgPaddingY() + mImageData.getOrgPreviewHeight());
    			}
    			canvas.clipRect(mBitmapRect);
				canvas.drawColor(0x80000000);
    			canvas.restore();

				Matrix ToolAniimageMatrix = new Matrix();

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

				if (checkCropBoundary(mToolImageRect, ToolAniimageMatrix, mFilter.getType())) {
					curToolAngle += toolAngle;
					if(curToolAngle < 0f) curToolAngle = curToolAngle + 360f;
					if(curToolAngle > 360f) curToolAngle = curToolAngle - 360f;

					mToolImageMatrix.set(ToolAniimageMatrix);

					// The frame matrices get only the rotation, about the pivot of the image
					// before it turned.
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
				
				mToolStartAngle = mToolEndAngle;
    		}
				}
				else {
					canvas.drawColor(0x80000000);
					if(objBitmap != null) {
						canvas.drawBitmap(objBitmap, mToolImageMatrix, null);
					}
				}
			}
    	}
    	else if (mType == 7) {
    		mRoot.setScaleTitle(Math.round(mImageData.getWidth() * mImageData.getScaleScale()),
    				Math.round(mImageData.getHeight() * mImageData.getScaleScale()),
    				(int) (mImageData.getScaleScale() * 100));
    		
    		mScaleRectMatrix.reset();
    		mScaleMatrix.reset();
    		// Translate comes first so the bitmap sits at the padding before being scaled about
    		// the rect center.
    		mScaleMatrix.postTranslate(mImageData.getOrgPaddingX(), mImageData.getOrgPaddingY());
    		mScaleMatrix.postScale(mImageData.getScaleScale(), mImageData.getScaleScale(), mScaleRect.centerX(), mScaleRect.centerY());
    		// The rect is already in view coordinates, so it gets only the scale.
    		mScaleRectMatrix.postScale(mImageData.getScaleScale(), mImageData.getScaleScale(), mScaleRect.centerX(), mScaleRect.centerY());
    		float x = mImageData.getOrgPaddingX();
    		float y = mImageData.getOrgPaddingY();
    		
    		Paint paint = new Paint();
    		
    		paint.setColor(0x80000000);
    		canvas.drawRect(x, y, x + mImageData.getOrgPreviewWidth(), y + mImageData.getOrgPreviewHeight(), paint);
    		canvas.drawBitmap(mImageData.getScaleBitmap(), mScaleMatrix, null);

				canvas.save();

				canvas.concat(mScaleRectMatrix);
				mScaleRectMatrix.mapRect(mScaleRectTmp, mScaleRect);
			
				canvas.drawRect(mScaleRect, mFramePaint);
				
				canvas.restore();
    		
    		mScaleValue = 1.0f;
    	}
    	flagOnDraw = true;
    	
    }

    public boolean onTouchEvent(MotionEvent event)  {
    	// Only the first DOWN closes open dialogs; mTouchNeedUp blocks repeats until the matching
    	// UP clears it.
    	if(event.getAction() == MotionEvent.ACTION_DOWN && mRoot.mTouchNeedUp == false) {
    		mRoot.mTouchNeedUp = true;
    		if(mRoot.mButtonTouchMain != null)
    		{
    			if(mRoot.mButtonTouchMain.mCurrentDialog != null)
    			{
    				// An open child dialog is closed on its own and its parent stays open.
    				if(mRoot.mButtonTouchMain.mCurrentDialog.mChildDialog != null)
    				{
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
    	
    	switch(mType) {
    	case 0:
    		normalTouch(this, event);
    		break;
    	case 1:
    		EffectFilterTouch(this, event);
    		break;
    	case 2:
    		ObjectSelFilterTouch(this, event);
    		break;
    	case 3:
    		// Erasing runs only in a non-zero copy mode with a filter type other than 2; else the
    		// event is left unconsumed.
    		if(mRoot.getModeCopyToAnother() != 0 &&  mFilter.getType() != 2)    			
    		ToolCopyToAnotherErase(this, event);
    		else
    			return false;
    		break;
    		
    			
	case 4:
		ColorFilterTouch(this, event);
		break;
        // Types 5 and 7 return without consuming the event or redrawing; types 6 and 8 fall
        // through and redraw.
        case 5: 
				return false;
    	case 7:
    		mRoot.closemScaleDialog();/*Close_Scale_Info_Board*/
    		return false;
    	}
    
    	// For effect filter type 18 this view does not redraw here.
    	if (mType != 1 || mFilter == null || mFilter.getType() != 18) {	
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
}
