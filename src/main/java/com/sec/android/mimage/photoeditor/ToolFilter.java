/*
 * Wraps native MITool routines that copy a selected object within or into another image and run a
 * context-fill eraser, using the buffers held by an ImageData. setData caches that ImageData's
 * arrays and rectangles, setType and setStep pick the mode, and init then prepares native state
 * for that mode; destroy releases the eraser state. The copy methods pack the masked pixels inside
 * roi into compact arrays before calling MITool.copy_object, while makeData builds a preview
 * Bitmap of the object from the preview buffers. Full-size buffers are row-major with stride
 * width; preview buffers use stride previewPartWidth, shifted by padding offsets.
 */
package com.sec.android.mimage.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.sec.android.mimage.photoeditor.jni.Effect;
import com.sec.android.mimage.photoeditor.jni.MITool;

public class ToolFilter implements EditorFilter{

	/**
	 * Values for type; init, destroy and makeData branch on them, and none of them has a branch
	 * for WARPING.
	 */
	public final static int COPY_TO_ANOTHER_IMAGE = 1;
	public final static int COPY_TO_ORIGINAL_IMAGE = 2;
	public final static int WARPING = 3;
	public final static int CONTEXT_FILL = 4;
	
	/**
	 * Command codes for applyContextFilter, each mapped to one MITool eraser call.
	 */
	public final static int GET_STATUS_ERASER = 41;
	public final static int START_ERASER = 43;
	public final static int STOP_ERASER = 44;
	public final static int RECOVER_ERASER = 45;
	public final static int DRAW_ERASER = 46;
	public final static int EXIT_ERASER = 47;
	public final static int SET_STATUS_ERASER = 48;
	public final static int CHECK_ERASER_REGION = 42;
	
	private static String TAG = "ToolFilter";
	
	/**
	 * Only read by init, which passes it to init_copy_mask.
	 */
	private int step;
	private int type;
	private int width, height;
	private int previewPartWidth, previewPartHeight;
	/**
	 * Full-resolution pixel and mask arrays of width*height entries, taken from ImageData in
	 * setData.
	 */
	private int[] oriInputBuff = null;
	private int[] outputBuff = null;
	
	private byte[] maskBuff = null;
	private Rect roi;
	/**
	 * Preview-side data, re-read by changeView without touching the full-resolution fields.
	 */
	private Rect previewRoi = null;
	private byte[] previewMask = null;
	private int[] previewImage = null;
	private int[] previewOutputImage = null;

	private ImageData mImageData = null;
	/**
	 * Reset to 0 in setData and set by makeData only when the object must shrink to fit the
	 * target.
	 */
	private float objScale = 0;
	private Bitmap objBitmap = null;
	
	/**
	 * destroy still sees the current type, because type is not cleared, so a CONTEXT_FILL eraser
	 * is still released natively.
	 */
	public void destroy4exit()
	{
 
		oriInputBuff = null;
		outputBuff = null;
		maskBuff = null;
		roi = null;
		previewRoi = null;
		previewMask = null;
		previewImage = null;
		previewOutputImage = null;
		mImageData = null;
		if(objBitmap != null)
			objBitmap.recycle();
		objBitmap = null;
		
		destroy();
	}
	
	public ToolFilter()
	{
	}
	
	/**
	 * Must run before init, makeData and the copy methods, since they dereference mImageData. Any
	 * cached object bitmap is recycled because it belonged to the previous data.
	 */
	public void setData( ImageData imgData )
	{
		mImageData = imgData;
		
		width = imgData.getWidth();
		height = imgData.getHeight();
		oriInputBuff = imgData.getInput();
		outputBuff = imgData.getOutput();
		maskBuff = imgData.getMaskBuff();
		roi = imgData.getRoi();
		previewRoi = imgData.getPreviewROI();
		previewMask = imgData.getPreviewMask();
		previewImage = imgData.getPreviewImage();
		previewOutputImage = imgData.getPreviewOutputImage();
		previewPartWidth = imgData.getViewWidth(); 
		previewPartHeight = imgData.getViewHeight();
		
		objScale = 0;
		
		if(objBitmap != null)
			objBitmap.recycle();
		objBitmap = null;
		
	}
	
	public int[] getFilterPopupImage(int type)
	{
		return mImageData.getFilterOutputImage( type );
	}
	
	public int getFilterIconWidth()
	{
		return mImageData.filterIconWidth;
	}
	
	public int getFilterIconHeight()
	{
		return mImageData.filterIconHeight;
	}
	
	public void setScale(float scale)
	{
	}
	
	public void setStartPos(float x, float y)
	{
		Effect.setStartPoint( x, y);
	}
	
	/**
	 * Refreshes only the preview fields; roi and the full-resolution buffers keep their values.
	 */
	public void changeView()
	{
		previewRoi = mImageData.getPreviewROI();
		previewMask = mImageData.getPreviewMask();
		previewImage = mImageData.getPreviewImage();
		previewOutputImage = mImageData.getPreviewOutputImage();
		previewPartWidth = mImageData.getViewWidth(); 
		previewPartHeight = mImageData.getViewHeight();		
	}
	
	/**
	 * Only CONTEXT_FILL holds native state here; other types do nothing.
	 */
	public void destroy()
	{
		switch(type)
		{
		case CONTEXT_FILL:
			MITool.destroy_eraser();
			break;
		}
		
	}
	
	/**
	 * width and height are re-read from mImageData first, so a changed image size reaches the
	 * native init call. Types other than the copy types and CONTEXT_FILL do nothing.
	 */
	public void init()
	{
		switch(type)
		{
			case COPY_TO_ANOTHER_IMAGE:
			case COPY_TO_ORIGINAL_IMAGE:
				
				width = mImageData.getWidth();
				height = mImageData.getHeight();
				MITool.init_copy_mask(maskBuff, width, height, roi, step);
				break;
				
			case CONTEXT_FILL:
				width = mImageData.getWidth();
				height = mImageData.getHeight();
				MITool.init_eraser(outputBuff, maskBuff, width, height, roi);
				break;
		}
		
	}
	
	public void resetMaskBuff()
	{
		// Only requests garbage collection; maskBuff itself is left unchanged.
		System.gc();
	}
	
	public int applyContextFilter( int mode )
	{
		int ret = 0;
		
		
		switch( mode )
		{
			case DRAW_ERASER:
				{
					
					// rect is the full preview extent in inclusive coordinates shifted by the
					// padding, e.g. padding (10, 20) with a 100x50 preview gives left 10, top 20,
					// right 109, bottom 69.
					int offsetX = mImageData.getOrgPaddingX();
					int offsetY = mImageData.getOrgPaddingY();
					
					Rect rect = new Rect();
					rect.left = offsetX;
					rect.top = offsetY;
					rect.right = mImageData.getPreviewFullWidth() + offsetX - 1;
					rect.bottom = mImageData.getPreviewFullHeight() + offsetY - 1;
					ret = MITool.draw_eraser( previewOutputImage, previewPartWidth, previewPartHeight, outputBuff, width, height, roi, rect );
				}
				break;
			case START_ERASER:
				{
					// The eraser is started with a new array holding a copy of maskBuff's first
					// width*height bytes rather than maskBuff itself.
					byte[] orgMask = new byte[width*height];
					
					int i, j;
					for( i=0; i<height; i++)
					{
						for( j=0; j<width; j++)
						{
							orgMask[width*i+j] = maskBuff[width*i+j];
						}
					}
					
					ret = MITool.start_eraser( outputBuff, orgMask, width, height, roi );
					orgMask = null;
					System.gc();
				}
				break;
			case STOP_ERASER:
				ret = MITool.stop_eraser();
				break;			
			case RECOVER_ERASER:
				ret = MITool.recover_eraser( outputBuff, maskBuff, width, height, roi );
				break;
			case SET_STATUS_ERASER:
				MITool.set_status_eraser();
				break;
			case CHECK_ERASER_REGION:
				ret = MITool.check_eraser_region( width, height, roi );
				break;
			case GET_STATUS_ERASER:
				ret = MITool.get_status_eraser();
				break;
			case EXIT_ERASER:
				ret = MITool.exit_eraser();
				break;
		}
		
		return ret;
	}
	
	public int applyFilterToolCopyToOriginalImage(int target_width, int target_height, int method, Rect objectRoi )
	{
		
		// Packs the roi row by row into compact arrays, so pixel (j, i) lands at
		// (i-roi.top)*roi.width()+(j-roi.left); e.g. for roi (10,20)-(13,22) the 3x2 block has 6
		// entries and pixel (11,21) goes to index 4. Only mask bytes equal to 1 count as selected
		// here.
		int objectImg[] = new int[roi.width()*roi.height()];
		byte objectMask[] = new byte[roi.width()*roi.height()];
		int i,j,num_pixel=0;
		int orien_width = mImageData.getWidth();
		for(i=roi.top;i<roi.bottom;i++)
		{
			for(j=roi.left;j<roi.right;j++)
			{
				if(maskBuff[i*orien_width+j]==1) 
				{
	 				objectImg[num_pixel] = oriInputBuff[i*orien_width+j];
	 				objectMask[num_pixel] = 1;
				}
				else
				{
					objectImg[num_pixel] = 0;
					objectMask[num_pixel] = 0;
				}
				num_pixel++;
			}

		}
		// The destination is the original input buffer, and COPY_TO_ORIGINAL_IMAGE tells the
		// native side which copy this is.
		return MITool.copy_object( oriInputBuff, maskBuff, width, height, objectImg, objectMask, roi.width(), roi.height(), target_width, target_height, method, objectRoi, COPY_TO_ORIGINAL_IMAGE );
		
	}
	
	// Clears an elliptical area of the mask around the touched point of the rotated object.
	public void setMaskBuff(int x, int y, int angle, Rect objectRoi)
	{
		int org_x, org_y;
		int spot_x, spot_y;
		
		// The touch point is taken relative to the object's on-screen center and then rotated by
		// -angle degrees, undoing the object's rotation before mapping into mask space.
		int center_x = objectRoi.left + objectRoi.width()/2;
		int center_y = objectRoi.top + objectRoi.height()/2;
		
		// Ratio of the displayed object size to the preview selection size; the 10-unit brush
		// radius is scaled by it, e.g. objectRoi 200 wide over previewRoi 100 wide gives x_scale 2
		// and x_range 20.
		float x_scale = (float)objectRoi.width() / (float)previewRoi.width();
		float y_scale = (float)objectRoi.height() / (float)previewRoi.height();
		
		int x_range = (int)(10 * x_scale);
		int y_range = (int)(10 * y_scale);
		
		Matrix mat = new Matrix();
		
		
		mat.reset();
		mat.postRotate(-angle, 0, 0);
		
		float[] posArray = new float[2];
		posArray[0] = x - center_x;
		posArray[1] = y - center_y;
		
		float[]  posArray2 = new float[2];
		posArray2[0] = 0;
		posArray2[1] = 0;
		
		mat.mapPoints(posArray2, posArray);
		
		x = (int)posArray2[0];
		y = (int)posArray2[1];
		
		// Dividing by the preview scale and then by x_scale or y_scale, and adding the roi center,
		// turns the rotated offset into a point in maskBuff.
		org_x = (int)(x * 1/mImageData.getScaleFromOriginal());
		org_y = (int)(y * 1/mImageData.getScaleFromOriginal());
		
		spot_x = (int)(org_x * 1/x_scale + (roi.left + roi.width()/2));
		spot_y = (int)(org_y * 1/y_scale + (roi.top + roi.height()/2));
		
		int start_x = spot_x - x_range;
		int start_y = spot_y - y_range;
		int end_x = spot_x + x_range;
		int end_y = spot_y + y_range;
		
		// Each axis of the brush box is clipped to roi; if clipping inverts it, it collapses to
		// 0..0 and the loops below do nothing.
		if(start_x<roi.left) start_x = roi.left;
		if(end_x>roi.right) end_x = roi.right;
		
		if(start_x>end_x) 
			start_x = end_x = 0;
		
		if(start_y<roi.top) start_y = roi.top;
		if(end_y>roi.bottom) end_y = roi.bottom;
		
		if(start_y>end_y) 
			start_y = end_y = 0;
		
		// The ellipse is recentered on the clipped box so it never reaches past roi. Divisions are
		// done in float, so a zero radius gives infinity or NaN and d<=1.0 then fails rather than
		// throwing.
		spot_x = start_x + (end_x-start_x)/2;
		spot_y = start_y + (end_y-start_y)/2;
		int ra = (end_x-start_x)/2;
		int rb = (end_y-start_y)/2;
		int i,j;
		float d, dy;
		
		for(i=start_y;i<end_y;i++)
		{
			dy = (float)((i-spot_y)*(i-spot_y)) / (rb*rb);
			
			for(j=start_x;j<end_x;j++)
			{			
				d = dy + (float)((j-spot_x)*(j-spot_x)) / (ra*ra);
				
				// Zero marks the pixel as no longer part of the selection.
				if(d<=1.0)
					maskBuff[width*i+j] = 0;
			}
		}
	}
	
	public boolean checkIsSelectionRegion()
	{
		// Rect.isEmpty is true when right<=left or bottom<=top, so a zero-size selection counts as
		// none.
		return !roi.isEmpty();
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public void setStep(int step)
	{
		this.step = step;
	}
	
	public Bitmap getObjectBitmap()
	{
		return objBitmap;
	}
	
	public int applyFilterToolCopyToAnotherImage(int orig_width, int orig_height, int target_width, int target_height, int method, Rect objectRoi)
	{
		// Same packing as the copy to the original image, except any non-zero mask byte counts as
		// selected.
		int objectImg[] = new int[roi.width()*roi.height()];
		byte objectMask[] = new byte[roi.width()*roi.height()];
		int i,j,num_pixel=0;
		int orien_width = mImageData.getWidth();
		
		for(i=roi.top;i<roi.bottom;i++)
		{
			for(j=roi.left;j<roi.right;j++)
			{
				if(maskBuff[i*orien_width+j]!=0) 
				{
					objectImg[num_pixel] = oriInputBuff[i*orien_width+j];
					objectMask[num_pixel] = 1;
				}
				else
				{
					objectImg[num_pixel] = 0;
					objectMask[num_pixel] = 0;
				}
				num_pixel++;
			}
		}
		
		// Here the destination is outputBuff, sized by the caller's orig_width and orig_height
		// rather than the cached width and height.
		return MITool.copy_object( outputBuff, maskBuff, orig_width, orig_height, objectImg, objectMask, roi.width(), roi.height(), target_width, target_height, method, objectRoi, COPY_TO_ANOTHER_IMAGE );
		
	}
	
	public boolean makeData( int target_width, int target_height )
	{
		// Builds the object from the preview buffers: rows and columns of previewRoi, shifted by
		// the padding, with stride previewPartWidth.
		if ( type == COPY_TO_ANOTHER_IMAGE || type == COPY_TO_ORIGINAL_IMAGE )
		{
			int[] Object = new int[previewRoi.height()*previewRoi.width()];
			byte[] ObjectMask = new byte[previewRoi.height()*previewRoi.width()];
			
			int i,j;
			int k=0;
			
			int offsetX = mImageData.getPaddingX();
			int offsetY = mImageData.getPaddingY();
			for(i=previewRoi.top;i<previewRoi.bottom;i++)
			{
				for(j=previewRoi.left;j<previewRoi.right;j++)
				{
					if(previewMask[(i+offsetY)*previewPartWidth+(j+offsetX)]==1) 
					{
		 				Object[k] = previewImage[(i+offsetY)*previewPartWidth+(j+offsetX)];
		 				ObjectMask[k] = 1;
					}
					else
					{
						Object[k] = 0;
						ObjectMask[k] = 0;
					}
					k++;
				}
			}		
			
			// If roi is larger than the target in either dimension, the bitmap is shrunk along the
			// dimension that overflows more; e.g. roi 400x300 and target 200x250 give margins 200
			// and 50, so objScale = 200/400 times the tool-scale to scale ratio.
			if(type == COPY_TO_ANOTHER_IMAGE)
			{
				MITool.copy_recolor_object( Object, ObjectMask, previewRoi.width(), previewRoi.height(), outputBuff, target_width, target_height);
				
				int b_width, b_height;
				b_width = target_width;
				b_height = target_height;
				
				
				int width_margin = roi.width()-b_width;
				int height_margin = roi.height()-b_height;

				if(width_margin>0 || height_margin>0)
				{
					Matrix temp = new Matrix();
					if(width_margin > height_margin)
					{
						objScale = (float)b_width / (float)roi.width() * (mImageData.getToolScaleFromOriginal() / mImageData.getScaleFromOriginal());
					}
					else
					{
						objScale = (float)b_height / (float)roi.height() * (mImageData.getToolScaleFromOriginal() / mImageData.getScaleFromOriginal());
					}
					

					temp.reset();
					temp.postScale(objScale, objScale);
					
					Bitmap tempBitmap = Bitmap.createBitmap(Object, previewRoi.right-previewRoi.left, previewRoi.bottom-previewRoi.top, Bitmap.Config.ARGB_8888); 
					
					// The previous object bitmap is recycled before being replaced, unless it was
					// already recycled.
					if(objBitmap != null)
					{
						if(!objBitmap.isRecycled())
							objBitmap.recycle();
					}
					objBitmap = null;
					// The scaled copy is built with filtering, and the unscaled temporary is
					// recycled right after.
					objBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), temp, true);
					tempBitmap.recycle();
				}
				else
				{
					if(objBitmap != null)
					{
						if(!objBitmap.isRecycled())
							objBitmap.recycle();
					}
					objBitmap = null;
					objBitmap = Bitmap.createBitmap(Object, previewRoi.right-previewRoi.left, previewRoi.bottom-previewRoi.top, Bitmap.Config.ARGB_8888); 						
				}			
			}
			else
			{
				if(objBitmap != null)
				{
					if(!objBitmap.isRecycled())
						objBitmap.recycle();
				}
				objBitmap = null;
				objBitmap = Bitmap.createBitmap(Object, previewRoi.right-previewRoi.left, previewRoi.bottom-previewRoi.top, Bitmap.Config.ARGB_8888); 
			}
			
			Object = null;
			ObjectMask = null;
			System.gc();
		}
		else if ( type == CONTEXT_FILL )
		{
			// Restores outputBuff to the original input pixel by pixel, undoing earlier fills.
			for( int i=0; i<height; i++)
			{
				for( int j=0; j<width; j++)
				{
					outputBuff[width*i+j] = oriInputBuff[width*i+j];
				}
			}
			
		}
		
		// Returns true on every path, including for types with no branch.
		return true;
	}

	public byte[] getMaskBuff()
	{
		// Returns null instead of the cached maskBuff.
		return null;
	}
	
	public int[] getInput() {
		return oriInputBuff;
	}
	
	public int[] getPreviewImage()
	{
		// Returns the preview output array, not previewImage.
		return previewOutputImage;
	}
	
	public int getType()
	{
		return type;
	}
	
	public int[] getOutput() {
		return outputBuff;
	}

	@Override
	public int getTiltYrangle() {
		return 0;
	}
	
	@Override
	public int getTiltYcenter() {
		return 0;
	}

}
