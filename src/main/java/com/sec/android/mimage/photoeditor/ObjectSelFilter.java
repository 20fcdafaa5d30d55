/*
 * Builds and edits a per-pixel selection mask over the image held by an ImageData, driven by touch
 * down, move and up events in rectangle, ellipse, lasso or smart-brush modes, and keeps a bounding
 * box of selected pixels plus a matching preview-space box. setData must run before init and
 * before the touch handlers, because they read the buffers, the box and the ImageData it stores.
 * Rectangle and ellipse drags are recorded in view coordinates and written into the mask on
 * release. Lasso points are collected, outlined and then filled through the native ObjectSel
 * library, and the smart brush hands each touch event straight to it. Each box change is pushed to
 * ObjectSel and mapped to view space by calcPreviewRoi, whose result contour uses when tracing the
 * mask outline into a display buffer.
 */
package com.sec.android.mimage.photoeditor;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.sec.android.mimage.photoeditor.jni.ContourJNI;
import com.sec.android.mimage.photoeditor.jni.ObjectSel;

import java.util.Vector;

public class ObjectSelFilter implements EditorFilter {
	
	private static String TAG = "ObjectSelFilter";
	/**
	 * INVERSE and the SELECT_ values are selection types held in type, and the MODE_ values are
	 * drawing tools held in mode; below, only SELECT_NEW and SELECT_SUB change behaviour, and any
	 * other type acts as an addition.
	 */
	static final int INVERSE		= 0;
	static final int SELECT_NEW 	= 1;
	static final int SELECT_ADD 	= 2;
	static final int SELECT_SUB 	= 3;
	static final int MODE_RECT 	= 4;
	static final int MODE_CIRCLE 	= 5;
	static final int MODE_LASSO 	= 6; 
	static final int MODE_MAG 		= 7; 
	
	private int mCase_num;
	
	/**
	 * Taken from the ImageData in setData; maskBuff is indexed row-major as y*width+x, and the
	 * code here writes 1 to select and 0 to clear.
	 */
	private int [] oriInputBuff = null;
	private byte [] maskBuff = null;
	private int [] outputBuff = null;
	private int width;
	private int height;
	/**
	 * Bounding box of the selection in image pixels; calcRemainRoi sets right and bottom to the
	 * last selected column and row.
	 */
	private Rect roi = null;
	private int mode = MODE_RECT;
	private ImageData mImageData = null;
	
	private Vector<Point> mPathVector = new Vector<Point>();
	
	/**
	 * mModeSet is set by setMode and cleared by destroy and setFirst; mMaskInit tells contour to
	 * zero its destination buffer once before the next draw.
	 */
	private boolean mModeSet = false;
	private boolean mMaskInit = false;
	/**
	 * Drag box in view coordinates: left and top hold the touch-down point and right and bottom
	 * follow the finger, so it may be inverted until setRectCircleMask orders it.
	 */
	private RectF mSelectRect = new RectF();
	
	final int MAX_RADIUS = 80;
	private int type = SELECT_NEW;
	private int mRadius = 10;
	/**
	 * Result of ObjectSel.init_objectsel, returned by isInit; it is -1 before init and after
	 * destroy.
	 */
	private int init = -1;
	
	public ObjectSelFilter()
	{
		
	}

	@Override
	public void setData(ImageData imgData) {
		oriInputBuff = imgData.getInput();
		outputBuff = imgData.getOutput();
		maskBuff = imgData.getMaskBuff();
		roi = imgData.getRoi();
		mImageData = imgData;
		
		// Applies the radius last stored by setObjectBrush, 10 by default, to the native brush.
		ObjectSel.set_brush_radius(mRadius);
	}
	
	public void changeView()
	{
		calcPreviewRoi();
	}
	
	@Override
	public void init() {
		width = mImageData.getWidth();
		height = mImageData.getHeight();
		init = ObjectSel.init_objectsel(width, height);
		// get_objectROI fills roi in place, and the same box is then handed back to the ImageData
		// and mapped to the preview box.
		ObjectSel.get_objectROI(roi);
		mImageData.setRoi(roi);
		calcPreviewRoi();
	}
	
	@Override
	public void destroy() {
		ObjectSel.destroy_objectsel();
		// Every mask byte is cleared but the array is kept; destroy4exit is the variant that also
		// drops the references.
		if(maskBuff != null)
		{
			for(int i=0;i<maskBuff.length;i++)
			{
				maskBuff[i] = 0;
			}
		}
		init = -1;
		mModeSet = false;
		mCase_num = 0;
	}
	
	/**
	 * Must be the last call on the instance, because it nulls the path list and drag box, which no
	 * method here recreates.
	 */
	public void destroy4exit()
	{
		destroy();
		oriInputBuff = null;
		maskBuff = null;
		outputBuff = null;
		mImageData = null;
		if(mPathVector != null)
			mPathVector.clear();
		mPathVector = null;
		mSelectRect = null;
		roi = null;
	}

	public boolean isFirst(){
		return !mModeSet;
	}

	public void setFirst(){
		mModeSet = false;
	}
	
	public void setSelectCase(int case_num){
		mCase_num = case_num;
	}

	public int getSelectCase(){
		return mCase_num;
	}
	
	/**
	 * Starts a stroke. A SELECT_NEW stroke first wipes the mask and box through resetObjectsel,
	 * while add and subtract strokes build on the existing mask. width and height are refreshed
	 * here because the smart-brush calls in actionMove and actionUp read the cached fields.
	 */
	public void actionDown(Point imgPt) {
		width = mImageData.getWidth();
		height = mImageData.getHeight();
		
		if(type == SELECT_NEW)
		{
			resetObjectsel();
		}
		
		if(mode == MODE_RECT || mode == MODE_CIRCLE) {
			int x = imgPt.x;
			int y = imgPt.y;
			
			mSelectRect.left = x;
			mSelectRect.top = y;
			mSelectRect.right = x;
			mSelectRect.bottom = y;
		} else if(mode == MODE_LASSO) {
			Point temp_p = new Point();

			temp_p.x = imgPt.x;
			temp_p.y = imgPt.y;
			mPathVector.addElement(temp_p);
			
		} else if(mode == MODE_MAG) {
			// ObjectSel updates maskBuff directly and fills r with the area it touched, which is
			// merged into roi; a subtraction also grows roi here, and only actionUp shrinks it
			// again through calcRemainRoi.
			Rect r = new Rect();
			if(type == SELECT_SUB)
				ObjectSel.modify_objectsel(oriInputBuff, maskBuff, width, height, imgPt, ObjectSel.MI_SEG_SMART_DEL, ObjectSel.MI_TOUCH_DOWN, r);
			else
				ObjectSel.modify_objectsel(oriInputBuff, maskBuff, width, height, imgPt, ObjectSel.MI_SEG_SMART_ADD, ObjectSel.MI_TOUCH_DOWN, r);
			roi.union(r);
		}
		
		calcPreviewRoi();
	}
	
	public int isInit()
	{
		return init;
	}
	
	/**
	 * Rectangle, ellipse and lasso moves only record geometry; only the smart brush changes the
	 * mask, so only that branch refreshes the preview box.
	 */
	public void actionMove(Point imgPt) {
		if(mode == MODE_RECT || mode == MODE_CIRCLE) {			
			mSelectRect.right = imgPt.x;
			mSelectRect.bottom = imgPt.y;
		} else if(mode == MODE_LASSO) {			
			Point temp_p = new Point();

			temp_p.x = imgPt.x;
			temp_p.y = imgPt.y;
			mPathVector.addElement(temp_p);
			
		} else if(mode == MODE_MAG) {
			Rect r = new Rect();
			if(type == SELECT_SUB)
				ObjectSel.modify_objectsel(oriInputBuff, maskBuff, width, height, imgPt, ObjectSel.MI_SEG_SMART_DEL, ObjectSel.MI_TOUCH_MOVE, r);
			else
				ObjectSel.modify_objectsel(oriInputBuff, maskBuff, width, height, imgPt, ObjectSel.MI_SEG_SMART_ADD, ObjectSel.MI_TOUCH_MOVE, r);
			roi.union(r);
			calcPreviewRoi();
		}
	}
		
	/**
	 * Commits the stroke to the mask. Subtractions rebuild roi from the whole mask with
	 * calcRemainRoi, because cut pixels can shrink the box, and they set mMaskInit so contour
	 * starts from a blank buffer.
	 */
	public void actionUp(Point imgPt) {
		if(mode == MODE_RECT || mode == MODE_CIRCLE) {
			float imageTop = mImageData.getPaddingY();
			float imageLeft = mImageData.getPaddingX();
			
			setRectCircleMask(imageLeft, imageTop);
			
		} else if(mode == MODE_LASSO) {
			if(type == SELECT_SUB){
				// Re-appending the first point closes the loop before the fill; for example,
				// points A, B and C become A, B, C, A, and three segments are drawn.
				if(!mPathVector.isEmpty()){
					Point pp = mPathVector.get(0);
					Point p = new Point();

					p.x = pp.x;
					p.y = pp.y;
					mPathVector.addElement(p);
					
					makeLassoMask(false);
				}
				calcRemainRoi();
				
			} else {
				if(!mPathVector.isEmpty()){
					Point pp = mPathVector.get(0);
					Point p = new Point();

					p.x = pp.x;
					p.y = pp.y;
					mPathVector.addElement(p);
					
					makeLassoMask(true);
				}
			}
			// The path belongs to one stroke; clearing it keeps the next lasso from joining this
			// one.
			mPathVector.clear();
		}
		else if(mode == MODE_MAG) {
			Rect r = new Rect();
			if(type == SELECT_SUB){
				ObjectSel.modify_objectsel(oriInputBuff, maskBuff, width, height, imgPt, ObjectSel.MI_SEG_SMART_DEL, ObjectSel.MI_TOUCH_UP, r);
				calcRemainRoi();	
			}
			else {
				ObjectSel.modify_objectsel(oriInputBuff, maskBuff, width, height, imgPt, ObjectSel.MI_SEG_SMART_ADD, ObjectSel.MI_TOUCH_UP, r);
				roi.union(r);
			}
		}
		
		if(type == SELECT_SUB){
			mMaskInit = true;
		}
		
		calcPreviewRoi();
	}
	
	public RectF getSelectRect() {
		return mSelectRect;
	}
	
	public void clearSelectRectPathVector() {
		if(mode == MODE_RECT || mode == MODE_CIRCLE) {
			mSelectRect.top = 0;
			mSelectRect.left = 0;
			mSelectRect.right = 0;
			mSelectRect.bottom = 0;
		} else if(mode == MODE_LASSO) {
			mPathVector.clear();
		}
	}
	
	/**
	 * Maps the drag box from view to image pixels as (view - padding + visible-area offset) /
	 * zoom, rounded to the nearest pixel, then writes it into the mask. For example, view x 150
	 * with padding 50, offset 0 and zoom 0.5 gives (150-50+0)/0.5+0.5 = 200.5, stored as 200.
	 */
	private void setRectCircleMask(float imageLeft, float imageTop)
	{
		float startX = 0;
		float endX = 0;
		float startY = 0;
		float endY = 0;
		
		// Orders the corners so that a drag up or to the left still gives startX <= endX and
		// startY <= endY.
		if(mSelectRect.left > mSelectRect.right) {
			startX = mSelectRect.right;
			endX = mSelectRect.left;
		} else {
			startX = mSelectRect.left;
			endX = mSelectRect.right;
		}

		if(mSelectRect.top > mSelectRect.bottom) {
			startY = mSelectRect.bottom;
			endY = mSelectRect.top;
		} else {
			startY = mSelectRect.top;
			endY = mSelectRect.bottom;
		}
		
		startX = (int)((startX - imageLeft + mImageData.getPosFromOriginal().left) / mImageData.getZoomScaleFromOriginal() + 0.5f);
		endX = (int)((endX - imageLeft + mImageData.getPosFromOriginal().left) / mImageData.getZoomScaleFromOriginal() + 0.5f);		
		startY = (int)((startY - imageTop + mImageData.getPosFromOriginal().top) / mImageData.getZoomScaleFromOriginal() + 0.5f);
		endY= (int)((endY - imageTop + mImageData.getPosFromOriginal().top) / mImageData.getZoomScaleFromOriginal() + 0.5f);

		// Start is clamped to 0 and end to the last column and row before maskBuff is indexed.
		if(startX < 0) startX = 0;
		if(startY < 0) startY = 0;
		if(endY > mImageData.getHeight()-1) endY = mImageData.getHeight()-1;
		if(endX > mImageData.getWidth()-1) endX = mImageData.getWidth()-1;
		
		// This local shadows the width field and serves as the row stride for maskBuff.
		int width = mImageData.getWidth();
				
		if(mode == MODE_RECT) {
			if(type == SELECT_SUB){
				for(int i=(int)startY;i<=endY;i++){
					for(int j=(int)startX;j<=endX;j++){
						maskBuff[i*width+j] = 0;
					}
				}
				calcRemainRoi();
				
			} else {
				for(int i=(int)startY;i<=endY;i++){
					for(int j=(int)startX;j<=endX;j++){
						maskBuff[i*width+j] = 1;
					}
				}
			}
			
		} else {
			// select ellipse region
			float halfWidth = (endX - startX)/2;
			// A pixel lies inside the inscribed ellipse when ((x-cx)/halfWidth)^2 +
			// ((y-cy)/halfHeight)^2 is under 1. For example, a box from 0 to 10 gives centre 5 and
			// half 5, so x=8, y=5 scores 0.36. Subtraction tests < 1 and addition <= 1, so
			// boundary pixels get added but not cut.
			float halfHeight = (endY - startY)/2;
			float center_x = startX + halfWidth;
			float center_y = startY + halfHeight;
			float normY = 0;

			// set the mask inside the ellipse
			if(type == SELECT_SUB){
				for(int i=(int)startY;i<=endY;i++){
					normY = ((i-center_y)*(i-center_y))/(halfHeight*halfHeight);
					for(int j=(int)startX;j<=endX;j++){
						if((normY + ((j-center_x)*(j-center_x))/(halfWidth*halfWidth)) < 1){
							maskBuff[i*width+j] = 0;
						}
					}
				}
				calcRemainRoi();
				
			} else {
				for(int i=(int)startY;i<=endY;i++){
					normY = ((i-center_y)*(i-center_y))/(halfHeight*halfHeight);
					for(int j=(int)startX;j<=endX;j++){
						if((normY + ((j-center_x)*(j-center_x))/(halfWidth*halfWidth)) <= 1){
							maskBuff[i*width+j] = 1;	
						}
					}
				}
			}
		}

		// A subtraction's box was rebuilt from the mask above; only an addition grows it.
		if(type != SELECT_SUB)
			unionRoi((int)startX, (int)startY, (int)endX, (int)endY);
		else
			calcPreviewRoi();
		
		// The drag box is zeroed once it has been committed to the mask.
		mSelectRect.top = 0;
		mSelectRect.left = 0;
		mSelectRect.right = 0;
		mSelectRect.bottom = 0;
	}
	
	/**
	 * Rebuilds roi as the tight box around the nonzero mask bytes by scanning the whole image,
	 * then sends it to ObjectSel. Selected pixels at (3,4) and (7,2), for example, give left 3,
	 * top 2, right 7 and bottom 4. With nothing selected, left ends up >= right, so roi.isEmpty()
	 * is true.
	 */
	void calcRemainRoi()
	{
		int minX = roi.right;
		int minY = roi.bottom;
		int maxX = 0;
		int maxY = 0;
		width = mImageData.getWidth();
		height = mImageData.getHeight();
		for (int i=0;i<=height-1;i++)
		{
			for (int j=0;j<=width-1;j++)
			{
				if (maskBuff[width*i+j] != 0)
				{
					if (minX > j) minX = j;
					if (minY > i) minY = i;
					if (maxX < j) maxX = j;
					if (maxY < i) maxY = i;
				}
			}
		}
		roi.left = minX;
		roi.top = minY;
		roi.right = maxX;
		roi.bottom = maxY;
		ObjectSel.set_objectROI(roi);	
	}
	
	/**
	 * Draws each path segment into the mask, grows roi by the box of the segment end points and
	 * then has ObjectSel.fill_mask work within roi. Starting r at (width, height, 0, 0) lets the
	 * first min and max replace it, and because the path is closed, the end points cover every
	 * vertex.
	 */
	private void makeLassoMask(boolean isAdd) {
		int objectWidth = width;
		Rect r = new Rect(width, height, 0, 0);
		
		if(isAdd){
			for(int i=0 ; i<mPathVector.size()-1 ; i++){
				Point  start = mPathVector.get(i);
				Point  end = mPathVector.get(i+1);
				
				r.left = Math.min(r.left, end.x);
				r.top = Math.min(r.top, end.y);
				r.right = Math.max(r.right, end.x);
				r.bottom = Math.max(r.bottom, end.y);
				
				drawLineMaskBuff(start, end, maskBuff, objectWidth, isAdd);
			}
		
			unionRoi(r.left, r.top, r.right, r.bottom);
		
			ObjectSel.fill_mask(maskBuff, width, height, roi, ObjectSel.MI_SEG_LASSO_ADD);
		} else{
			for(int i=0 ; i<mPathVector.size()-1 ; i++){
				Point  start = mPathVector.get(i);
				Point  end = mPathVector.get(i+1);
				
				r.left = Math.min(r.left, end.x);
				r.top = Math.min(r.top, end.y);
				r.right = Math.max(r.right, end.x);
				r.bottom = Math.max(r.bottom, end.y);
				
				drawLineMaskBuff(start, end, maskBuff, objectWidth, isAdd);
			}
		
			unionRoi(r.left, r.top, r.right, r.bottom);
		
			ObjectSel.fill_mask(maskBuff, width, height, roi, ObjectSel.MI_SEG_LASSO_DEL);
		}
	}
	
	/**
	 * Marks the pixels of one segment by stepping one pixel along x when |slope| <= 1 and along y
	 * otherwise; additions write 1 and subtractions write 3. For example, (0,0) to (4,2) has slope
	 * 0.5 and sets (0,0), (1,0), (2,1), (3,1) and (4,2).
	 */
	private void drawLineMaskBuff(Point start, Point end, byte[] mask, int width, boolean isAdd){
		float slope = 0;		
		int xx, yy;
		int xConst = (end.x - start.x);
		
		if(xConst == 0) xConst = 0;
		else	xConst = (end.x - start.x);
		
		// For a vertical segment this float division by zero gives an infinite slope, which takes
		// a y branch with 1/slope = 0; for a zero-length segment it gives NaN, which matches no
		// branch and draws nothing.
		slope = (float) (end.y - start.y) / xConst;
		
		if(-1 <= slope && slope <= 1 && start.x < end.x) { 
			for(int x = start.x ; x <= end.x ; x++) {
				xx = x;
				yy = (int) (slope * (x - start.x) + start.y);
				if(isAdd)
					mask[yy*width+xx] = 1;
				else
					mask[yy*width+xx] = 3;
			}
		}
	
		if(-1 <= slope && slope <= 1 && start.x > end.x) {
			for(int x = end.x ; x <= start.x ; x++) {
				xx = x;
				yy = (int) (slope * (x - end.x) + end.y);
				if(isAdd)
					mask[yy*width+xx] = 1;
				else
					mask[yy*width+xx] = 3;
			}
		} 
		
		if((slope < -1 || slope > 1) && start.y < end.y) {	
			for(int y = start.y ; y <= end.y ; y++) {
				yy = y;
				xx = (int) ((1/slope) * (y - start.y) + start.x);				
				if(isAdd)
					mask[yy*width+xx] = 1;
				else
					mask[yy*width+xx] = 3;
			}			
		}
		
		if((slope < -1 || slope > 1) && start.y > end.y) {
			for(int y = end.y ; y <= start.y ; y++) {
				yy = y;
				xx = (int) ((1/slope) * (y - end.y) + end.x);
				if(isAdd)
					mask[yy*width+xx] = 1;
				else
					mask[yy*width+xx] = 3;
			}
		}	
	}
	
	/**
	 * Merges an image-space box into roi and syncs it with ObjectSel. An empty roi sends the new
	 * box only for additions, and roi is then always refilled from ObjectSel, so the native box is
	 * the result rather than the local union.
	 */
	public void unionRoi(int startX, int startY, int endX, int endY)
	{
		if(roi.isEmpty())
		{
			if (type != SELECT_SUB)
			{
				Rect r = new Rect(startX,startY,endX,endY);
				ObjectSel.set_objectROI(r);
			}
        }
        else
        {
        	roi.union(startX, startY, endX, endY);
			ObjectSel.set_objectROI(roi);
        }
        ObjectSel.get_objectROI(roi);
		calcPreviewRoi();
	}
	
	public void inverseObjectsel(){
		// The native inversion leaves the old box invalid, so it is rebuilt from the mask;
		// calcRemainRoi does not refresh the preview box itself.
		ObjectSel.inverse_objectsel(maskBuff, width, height);
		mMaskInit = true;
		
		calcRemainRoi();
		calcPreviewRoi();
	}

	/**
	 * Clips roi to the visible area and maps it to view pixels, using scale = 1/zoom. For example,
	 * zoom 2 and pos.left 100 give a visible left of 50, so roi.left 60 becomes (60-50)/0.5 = 20.
	 * An empty roi yields an inverted box, with left and top at the view's far edge and right and
	 * bottom at 0.
	 */
	public void calcPreviewRoi()
	{
		Rect previewRoi = mImageData.getPreviewROI();
		if(roi.isEmpty()) {
			previewRoi.left = mImageData.getViewWidth() - 1;
			previewRoi.top = mImageData.getViewHeight() - 1;
			previewRoi.right = 0;
			previewRoi.bottom = 0;
		} else {
			float scale = 1 / mImageData.getZoomScaleFromOriginal();
			float left = mImageData.getPosFromOriginal().left * scale;
			float top = mImageData.getPosFromOriginal().top * scale;
			float right =  mImageData.getPosFromOriginal().right * scale;
			float bottom = mImageData.getPosFromOriginal().bottom * scale;
			float temp = 0;
			
			temp = Math.max(roi.left, left);
			previewRoi.left = (int)((temp - left) / scale);
			temp = Math.max(roi.top, top);
			previewRoi.top = (int)((temp - top) / scale); 
			temp = Math.min(roi.right, right);
			// The +1 here and +0.9 below round the right and bottom edges outward before
			// truncation, and both are capped at the view's last pixel.
			previewRoi.right = (int)((temp - left) / scale + 1);
			if (previewRoi.right > mImageData.getViewWidth() - 1) previewRoi.right = mImageData.getViewWidth() - 1; 
			temp = Math.min(roi.bottom, bottom);
			previewRoi.bottom = (int)((temp - top) / scale + 0.9f);
			if (previewRoi.bottom > mImageData.getViewHeight() - 1) previewRoi.bottom = mImageData.getViewHeight() - 1;
		}
 	}
	
	/**
	 * The native reset clears the mask and box, and the refreshed box is also stored in the
	 * ImageData; mMaskInit makes contour start from a blank buffer.
	 */
	public void resetObjectsel(){
		ObjectSel.reset_objectsel(maskBuff, width, height);
		
		ObjectSel.get_objectROI(roi);
		
		mImageData.setRoi(roi);
		
		mMaskInit = true;
		
		calcPreviewRoi();
	}
	
	public Rect getObjectRoi(){
		Rect r = new Rect();
		ObjectSel.get_objectROI(r);
		return r;
	}
	
	/**
	 * Only changes the native radius in smart-brush mode, and unlike setObjectBrush it does not
	 * update mRadius, which setData reapplies.
	 */
	public void selectBrushSize(int radius) {
		if(mode == MODE_MAG)
			ObjectSel.set_brush_radius(radius);
	}
	
	public void setObjectRoi(Rect r){
		ObjectSel.set_objectROI(r);
	}
	
	public void setObjectBrush(int radius){
		mRadius = radius;
		ObjectSel.set_brush_radius(radius);
	}
	
	public int getObjectBrush(){
		return ObjectSel.get_brush_radius();
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Any mode change sets mModeSet. isFirst() returns its negation.
	 */
	public void setMode(int mode) {
		if(!mModeSet) mModeSet = true;
		this.mode = mode;
	}

	public int getMode(){
		return mode;
	}
	
	public int getRadius(){
		return mRadius;
	}

	public int getMaxRadius(){
		return MAX_RADIUS;
	}

	/**
	 * Has ContourJNI draw the mask outline into dstBuff in color1 and color2, limited to the
	 * preview box and using the same padding, zoom and visible-area offset as the view mapping. It
	 * returns early when mImageData is null, as after destroy4exit.
	 */
	public void contour(int[] dstBuff, int dstwidth, int dstheight, int color1, int color2)
	{
		if(mImageData == null) return;
		float scale = 1 / mImageData.getZoomScaleFromOriginal();
		
		Rect drawroi = mImageData.getPreviewROI();
				
		if(drawroi == null)
			return;
		
		// After a reset, an inversion or a subtraction, the whole buffer is zeroed once so the
		// outline is drawn on an empty buffer.
		if(mMaskInit)
		{
			for(int i=0;i<dstBuff.length;i++)
				dstBuff[i] = 0;
				
			mMaskInit = false;
		}
		      
		int padX = mImageData.getPaddingX();
		int padY = mImageData.getPaddingY();
		width = mImageData.getWidth();
		height = mImageData.getHeight();
        
		int left = (int)mImageData.getPosFromOriginal().left;
        int top = (int)mImageData.getPosFromOriginal().top;
        
        ContourJNI.nativeContour(dstBuff, dstwidth, dstheight, maskBuff, padX, padY, width, height, color1, color2, scale, left, top, drawroi.left, drawroi.top, drawroi.right, drawroi.bottom);
	}

	@Override
	public int[] getOutput() {
		return outputBuff;
	}

	@Override
	public byte[] getMaskBuff() {
		return maskBuff;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public int[] getInput() {
		return oriInputBuff;
	}

	@Override
	public int[] getPreviewImage() {
		// This filter supplies no preview image or tilt values.
		return null;
	}

	@Override
	public int getTiltYcenter() {
		return 0;
	}

	@Override
	public int getTiltYrangle() {
		return 0;
	}
}
