/*
 * Exposes native eraser and object-copy operations from MI_Tool_JNI as static methods, plus the
 * codes they are compared against. The eraser entry points keep no state on the Java side, so any
 * sequencing between init, start, draw, stop and exit is handled by the library. The copy
 * functions work on pairs of an ARGB array and a byte mask with explicit sizes.
 */
package com.sec.android.mimage.photoeditor.jni;

import android.graphics.Rect;

public class MITool {

    // error code    
    public static final int MI_SUCCESS = 0x0000A000;
    /**
     * Error codes continue the 0x0000A00x range that Effect and MIColor share, with 0x0000A003 and
     * 0x0000A008 unused.
     */
    public static final int MI_ERR_ALLOC_MEM_FAIL = 0x0000A001;
    public static final int MI_ERR_INVALID_PARAM = 0x0000A002;
    public static final int MI_ERR_OVER_ERASE_REGION = 0x0000A004;
    public static final int MI_ERR_ALREADY_DONE = 0x0000A005;
    public static final int MI_ERR_PROCESSING = 0x0000A006;    
    public static final int MI_ERR_USER_CANCEL = 0x0000A007;    
    public static final int MI_ERR_INIT_ERASER = 0x0000A009;    
    public static final int MI_ERR_NO_SELECTED_REGION = 0x0000A00A;

    /**
     * Flag values sit in a separate 0x0000D00x range, so a flag can never equal an error code.
     */
    public static final int MI_FLAG_ALREADY_DONE = 0x0000D001;
    public static final int MI_FLAG_STOP_PROCESS = 0x0000D002;
    public static final int MI_FLAG_PROCESSING = 0x0000D003;

    /**
     * Copy destination selectors; no method shown here names them as a parameter type.
     */
    public static final int MI_COPY_TO_ANOTHERIMAGE  = 0x01;
    public static final int MI_COPY_TO_ORIGINALIMAGE = 0x02;
            
    static {
    	System.loadLibrary("MI_Tool_JNI");
    }
    
    public static native int init_eraser(int[] in, byte[] mask, int width, int height, Rect b);
    
    public static native int destroy_eraser();

    public static native int start_eraser(int[] in, byte[] mask, int width, int height, Rect b);
    
    public static native int stop_eraser();
    
    public static native int get_status_eraser();
    
    public static native void set_status_eraser();
    
    /**
     * Besides the image, it receives a separate pixbuf, one point (x1, y1), and two rectangles:
     * the boundary b and padRect.
     */
    public static native int draw_eraser(int[] in, int width, int height, int[] pixbuf,
            int x1, int y1, Rect b, Rect padRect);

    public static native int check_eraser_region(int x, int y, Rect b);
    
    public static native int exit_eraser();
    
    public static native int recover_eraser(int[] in, byte[] mask, int width, int height, Rect b);
	
	public static native int restart_eraser();
    
    public static native int init_copy_mask(byte[] mask, int width, int height, Rect b,  int touch);
    
    /**
     * Takes the source image and mask with their size, a second image and mask (cIm, cMask) with
     * their own size, and a region given only by x, y and width, plus the boundary Rect and a
     * touch value.
     */
    public static native int copy_object(int[] ImageARGB, byte[] mask, int ImageWidth, int ImageHeight,
                                         int[] cIm, byte[] cMask, int cWidth, int cHeight,
                                         int cRectX, int cRectY, int cRectWidth, Rect b, int touch);

    /**
     * Writes into outputARGB, whose dimensions are passed separately from the source's, and takes
     * no boundary Rect.
     */
    public static native int copy_recolor_object(int[] ImageARGB, byte[] mask, int ImageWidth,
    		int ImageHeight, int[] outputARGB, int outputWidth, int outputHeight);
}
