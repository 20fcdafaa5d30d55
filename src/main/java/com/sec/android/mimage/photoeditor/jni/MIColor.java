/*
 * Exposes native colour adjustments from MI_Color_JNI as static methods, with no Java-side logic.
 * Each adjustment takes an input ARGB array, a byte mask, an output array, the image size, a
 * strength value and a boundary Rect, and returns an int that can be compared with the status
 * constants. Auto-adjust works differently: its parameters are set through set_autoadjust, and
 * run_autoadjust takes no mask or Rect.
 */
package com.sec.android.mimage.photoeditor.jni;

import android.graphics.Rect;

public class MIColor {
    
    /**
     * These use the same values as the status constants in Effect and MITool.
     */
    public static final int MI_SUCCESS = 0x0000A000;
    public static final int MI_ERR_ALLOC_MEM_FAIL = 0x0000A001;
    public static final int MI_ERR_INVALID_PARAM = 0x0000A002;

    static {
        // The load is not wrapped in a try block, so if the library is missing, initializing
        // MIColor throws.
        System.loadLibrary("MI_Color_JNI");
    }
    
    public static native int brightness(int[] in, byte[] mask, int[] out, int width, int height, int strlen, Rect bdry);

    public static native int contrast(int[] in, byte[] mask, int[] out, int width, int height, int strlen, Rect bdry);

    public static native int grayscale(int[] in, byte[] mask, int[] out, int width, int height, int strlen, Rect bdry);

    public static native int saturation(int[] in, byte[] mask, int[] out, int width, int height, int strlen, Rect bdry);
    
    public static native int run_hue(int[] in, byte[] mask, int[] out, int width, int height, int strlen, Rect bdry);
    
    public static native int run_exposure(int[] in, byte[] mask, int[] out, int width, int height, int strlen, Rect bdry);
    
  //Temperature
  	public static native int temperature(int[] in, byte[] mask, int[] out, int width, int height, int strlen, Rect bdry);
  	
  //AutoAdjust
 	public static native void set_autoadjust(int threshold, int cutoff, int weight1, int weight2);
 	/**
 	 * Each getter returns one int for one of the four parameters that set_autoadjust receives.
 	 */
 	public static native int get_cutoff_autoadjust();
  	public static native int get_threshold_autoadjust();
  	public static native int get_weight1_autoadjust();
  	public static native int get_weight2_autoadjust();
  	public static native int run_autoadjust(int[] in, int[] out, int width, int height);
}
