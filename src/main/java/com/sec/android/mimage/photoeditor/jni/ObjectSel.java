/*
 * Declares entry points into a native object-selection library, along with the integer codes
 * passed to and returned by it. These codes cover status results, the two per-pixel mask values,
 * touch actions, and add/delete modes for smart, brush and lasso selection. The library is loaded
 * when the class initialises.
 */
package com.sec.android.mimage.photoeditor.jni;

import android.graphics.Point;
import android.graphics.Rect;

public class ObjectSel 
{	
	static 
	{
		System.loadLibrary("MI_ObjectSel_JNI");
	}
	
	/**
	 * Success is 0xA000, not zero, so results must be compared with MI_SUCCESS.
	 */
	public static final int MI_SUCCESS = 0xA000;
	public static final int MI_ERR_ALLOC_MEM_FAIL = 0xA001;
	public static final int MI_ERR_INVALID_PARAM = 0xA002;
	public static final int MIPE_ERR_INIT_SELECTION = 0xA003;

	/**
	 * Mask byte values for background and object pixels; Motion.init_speedline tests mask entries
	 * against them.
	 */
	public static final int 	MI_BACKGROUND_MASK 	= 0;
	public static final int 	MI_OBJECT_MASK 		= 1;
	
	//Actions
	public static final int		MI_TOUCH_DOWN		= 0xC001;
	public static final int		MI_TOUCH_MOVE		= 0xC002;
	public static final int		MI_TOUCH_UP			= 0xC003;
	
	//Flags
	public static final int		MI_SEG_SMART_ADD	= 0xB001;
	public static final int		MI_SEG_SMART_DEL	= 0xB002;
	public static final int		MI_SEG_BRUSH_ADD	= 0xB003;
	public static final int		MI_SEG_BRUSH_DEL	= 0xB004;
	public static final int		MI_SEG_LASSO_ADD	= 0xB005;
	public static final int		MI_SEG_LASSO_DEL	= 0xB006;	
	
	public static native int init_objectsel(int width, int height);
	public static native void destroy_objectsel();
	public static native void reset_objectsel(byte[] mask, int width, int height);
	public static native void set_objectROI(Rect roi);
	public static native void get_objectROI(Rect roi);
	public static native void inverse_objectsel(byte[] mask, int width, int height);
	public static native void set_brush_radius(int radius);
	public static native int get_brush_radius();
	public static native int modify_objectsel(int[] data, byte[] bmask, int width, int height, Point point, int action, int flags, Rect boundary);
	public static native int fill_mask(byte[] bmask, int width, int height, Rect boundary, int seedpoint);
}
