/*
 * Exposes native image effects from MI_Effect_JNI as static methods, plus a Java-side front end
 * for motion effects. Each motion effect follows the same steps on one shared Motion instance: an
 * init method creates and prepares a fresh Motion, show methods render for a current point and
 * return Motion's boolean, apply methods produce the final output, and destroy_motion clears the
 * instance and drops it. Every other public method is native, so its behaviour lives entirely in
 * the library. The library load is not guarded, so a missing library makes the first use of Effect
 * fail.
 */
package com.sec.android.mimage.photoeditor.jni;

import android.graphics.Rect;

public class Effect {
    
    /**
     * These status codes use the same values as the constants with the same names in MIColor and
     * MITool.
     */
    public static final int MI_SUCCESS = 0x0000A000;
    public static final int MI_ERR_ALLOC_MEM_FAIL = 0x0000A001;
    public static final int MI_ERR_INVALID_PARAM = 0x0000A002;
    
    /**
     * Mirror type and side codes, matching the mirrorType and mirrorSide parameters of run_mirror.
     * The type also goes to the get_mirror_outwidth and get_mirror_outheight queries.
     */
    public static final int MI_MIRROR_TYPE_VERTICAL = 0x0000E001;
    public static final int MI_MIRROR_TYPE_HORIZONTAL = 0x0000E002;

    public static final int MI_MIRROR_SIDE_LEFT = 0x0000E003;
    public static final int MI_MIRROR_SIDE_RIGHT = 0x0000E004;
    public static final int MI_MIRROR_SIDE_TOP = 0x0000E005;
    public static final int MI_MIRROR_SIDE_BOTTOM = 0x0000E006;
    
    /**
     * Levels 1 to 5 match the beautyLevel parameter of set_facebeauty, and the detect modes below
     * match detectOption.
     */
    public static final int MI_FACE_BEAUTY_LEVEL1 = 0x00000001;
    public static final int MI_FACE_BEAUTY_LEVEL2 = 0x00000002;
    public static final int MI_FACE_BEAUTY_LEVEL3 = 0x00000003;
    public static final int MI_FACE_BEAUTY_LEVEL4 = 0x00000004;
    public static final int MI_FACE_BEAUTY_LEVEL5 = 0x00000005;
    
    public static final int MI_FACE_DETECT_MODE1 = 0x00000001;
    public static final int MI_FACE_DETECT_MODE2 = 0x00000002;
    public static final int MI_FACE_DETECT_MODE3 = 0x00000003;
    public static final int MI_FACE_DETECT_MODE4 = 0x00000004;
    
    /**
     * This one static instance is shared by every motion effect. It is null until an init method
     * runs and again after destroy_motion, and each init replaces it with a new Motion.
     */
    private static Motion mMotion = null;
    
    static {
        System.loadLibrary("MI_Effect_JNI");
    }
    
    /**
   	 * Sets the start point of the current motion effect.
   	 *
   	 * @param cur_x     The x-point of the start
   	 * @param cur_y     The y-point of the start
   	 */
    public static void setStartPoint(float cur_x, float cur_y) {
    	// There is no null check, so calling this before any init method, or after destroy_motion,
    	// throws NullPointerException.
    	mMotion.setStartPoint(cur_x, cur_y);
    }
    
    public static void destroy_motion() {
    	// The null check turns a repeated call, or a call before any init, into a no-op; clear()
    	// runs only on a live instance.
    	if (mMotion != null) {
    		mMotion.clear();
    		mMotion = null;
    	}
    }
    
    public static void initLinearBlur(Rect bdry) {
    	// Any earlier Motion is replaced without clear() being called on it here. Only
    	// destroy_motion clears an instance.
    	mMotion = new Motion();
    	mMotion.initLinearBlur(bdry);
    }
    /**
     * Forwards the current point and buffers unchanged, and returns Motion's result as is. The
     * show and apply methods below all dereference mMotion the same way.
     */
    public static boolean showLinearBlur(float cur_x, float cur_y, int[] in_argb, byte[] mask, int[] out_argb, int width, int height, Rect bdry) {
    	return mMotion.showLinearBlur(cur_x, cur_y, in_argb, mask, out_argb, width, height, bdry);
    }
    public static void applyLinearBlur(int[] in_argb, byte[] mask, int[] out_argb, int width, int height, Rect bdry) {
    	mMotion.applyLinearBlur(in_argb, mask, out_argb, width, height, bdry);
    }
    
    /**
     * Unlike the other init methods, radial blur also receives the input dimensions separately
     * from the boundary Rect.
     */
    public static void initRadialBlur(int input_width, int input_height, Rect bdry) {
    	mMotion = new Motion();
    	mMotion.initRadialBlur(input_width, input_height, bdry);
    }
    public static boolean showRadialBlur(float cur_x, float cur_y, int[] in_argb, byte[] mask, int[] out_argb, int width, int height, Rect bdry) {
    	return mMotion.showRadialBlur(cur_x, cur_y, in_argb, mask, out_argb, width, height, bdry);
    }
    public static void applyRadialBlur(int[] in_argb, byte[] mask, int[] out_argb, int width, int height, Rect bdry) {
    	mMotion.applyRadialBlur(in_argb, mask, out_argb, width, height, bdry);
    }
    
    public static void initMotionGhost(Rect bdry) {
    	mMotion = new Motion();
    	mMotion.initMotionGhost(bdry);
    }
    public static boolean showMotionGhost(float cur_x, float cur_y, int[] in_argb, byte[] mask, int[] out_argb, int width, int height, Rect bdry) {
    	return mMotion.showMotionGhost(cur_x, cur_y, in_argb, mask, out_argb, width, height, bdry);
    }
    /**
     * Both the ghost apply and the speed-line apply take an extra scale and a left/top offset that
     * the blur variants do not.
     */
    public static void applyMotionGhost(int[] in_argb, byte[] mask, int[] out_argb, int width, int height, float scale, Rect bdry, int left, int top) {
    	mMotion.applyMotionGhost(in_argb, mask, out_argb, width, height, scale, bdry, left, top);
    }
    
    /**
     * Speed-line initialization is the only init that receives the mask and image size up front.
     */
    public static void initMotionSpeedLine(byte[] mask, int width, int height, Rect bdry) {
        mMotion = new Motion();
        mMotion.initMotionSpeedLine(mask, width, height, bdry);
    }
    public static boolean showMotionSpeedLine(float cur_x, float cur_y, int[] in_argb, byte[] mask, int[] out_argb, int width, int height, Rect bdry) {
        return mMotion.showMotionSpeedLine(cur_x, cur_y, in_argb, mask, out_argb, width, height, bdry);
    }
    public static void applyMotionSpeedLine(int[] in_argb, byte[] mask, int[] out_argb, int width, int height, float scale, Rect bdry, int left, int top) {
        mMotion.applyMotionSpeedLine(in_argb, mask, out_argb, width, height, scale, bdry, left, top);
    }

    /**
     * Native blur calls come in two groups: a bdry-and-maskvalue form and a radius form. Their
     * state lives in the library, not in this class.
     */
    public static native void applyGaussianBlur(int[] in, byte[] mask, int[] out, int width, int height, int maskvalue, Rect bdry);
    public static native void applyLensBlur(int[] in, byte[] mask, int[] out, int width, int height, int maskvalue, Rect bdry);
    public static native void destroyBlur();
    public static native void initBlur(int[] in, byte[] mask, int width, int height, Rect bdry);
    public static native void makeGaussianBlur(int[] in, byte[] mask, int[] out, int width, int height, int radius);
    public static native void makeLensBlur(int[] in, byte[] mask, int[] out, int width, int height, int radius);
    
    public static native void applyTiltShift(int[] in, int[] out, int width, int height, int gradientCenterN, int gradientWidthN);
    public static native void applyLomo(int[] in, int[] out, int width, int height);
    public static native void destroyTiltShift();
    public static native void initTiltShift(int[] in, int width, int height);
    public static native void makeTiltShift(int[] in, int[] out, int width, int height, int gradientCenterN, int gradientWidthN);
    
 // mirror
    public static native int run_mirror(int[] in, int width, int height, int[] out, int srcoutX, int srcoutY, int mirrorType, int mirrorSide, int percent);
    /**
     * These take the same width, height, mirrorType and percent arguments as run_mirror and return
     * an output dimension as int.
     */
    public static native int get_mirror_outwidth(int width, int height, int mirrorType, int percent);
    public static native int get_mirror_outheight(int width, int height, int mirrorType, int percent);
    
    public static native int run_invert(int[] in, int[] out, int width, int height); //invert
    public static native int run_sepia(int[] in, int[] out, int width, int height); //sepia
    
    public static native int run_sphericity(int[] in, int[] out, int cenX, int cenY, int width, int height, int radius, int strlen, Rect bdry, int strlen1);
    public static native int run_twirl(int[] in, int[] out, int cenX, int cenY, int width, int height, int radius, int strlen, Rect bdry, int strlen1);
    public static native int run_toplens(int[] in, int[] out, int X, int Y, int width, int height, int radius, int strlen);
    public static native int run_fadingcolour(int[] in, int[] out, int width, int height, int strlen);
    public static native int run_softglow(int[] in, int[] out, int width, int height, int strlen); //softglow

 // facebeauty
	public static native void set_facebeauty(int beautyLevel, int detectOption, int maxFaceCnt);
	public static native int get_beautyLevel();
	public static native int get_detectOption();
	public static native int get_maxFaceCnt();
	public static native int run_facebeauty(int[] in, int[] out, int width, int height);
}
