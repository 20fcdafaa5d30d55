/*
 * Loads the native contour library when the class is initialized and exposes its one filter as the
 * static native method nativeContour, which returns an int error code.
 */
package com.sec.android.mimage.photoeditor.jni;

import android.util.Log;

public class ContourJNI {
	static String TAG = "contour";
	
	static {
		// Load failures are caught and only logged, so the class still initializes without the
		// library, and the failure shows up later as an UnsatisfiedLinkError when nativeContour is
		// first called.
		try {
            System.loadLibrary("ContourJNI");
            if (Log.isLoggable(TAG, Log.INFO))
                Log.i(TAG, "dl TestJNI success.");
        } catch (SecurityException s) {
            if (Log.isLoggable(TAG, Log.WARN))
                Log.w(TAG, "dl TestJNI SecurityException occurred");
        } catch (UnsatisfiedLinkError  e) {
            if (Log.isLoggable(TAG, Log.WARN))
                Log.w(TAG, "dl TestJNI UnsatisfiedLinkError occurred");
        }
	}
	
	/**
     * Runs the native contour filter.
     * @return error code, int
     * 		  (MI_SUCCESS = 0x0000A000, MI_ERR_INVALID_PARAM = 0x0000A002)
     */
	public static native int nativeContour(int[] in, int width, int height, byte[] mask, int win_w, int win_h, int dx, int dy, int offset, int thres1, float scale, int thres2, int thres3, int thres4, int left, int top, int contourMode);
}
