/*
 * Declares static native entry points into the XIVCoder native library and loads that library when
 * the class is first initialized. The methods read version numbers and parse, decode or encode
 * images between files, byte arrays and Bitmaps. Every method here is native, so what each int
 * return means comes from the library, and the Java side holds no state of its own.
 */
package com.obrovio.xiv;

import android.graphics.Bitmap;
import android.util.Log;

public class XIVCoder {

	private static final String TAG = "XIVCoder";
	public static native int GetMainVersion();
	public static native int GetSubVersion();
	public static native int GetFixVersion();
	public static native int GetRevisionNum();
	
	public static native int ParseImageFromFile(String fileBaseName, int[] overlayYuv, int options);
	public static native int DecodeImageFromFile(String fileBaseName, Bitmap b);
	public static native int DecodeImageFromFileLite(String fileBaseName, Bitmap b);
	public static native int EncodeImageLite(Bitmap b, byte[] buffer);
	
	public static native int ParseVCodecFromFile(String fileBaseName, int[] overlayYuv);
	
	public static native int ParseImage(byte[] inBuffer, int[] inJpegInfo, int[] overlayYuv);
	public static native int ParseImageFromMemory(byte[] inBuffer, int inOffset, int inSize, int[] inOutMakernotes, int options);		
	
	public static native int DecodeImage(Bitmap b, byte[] inBuffer, int options);
	public static native int DecodeImageOffset(Bitmap b, int inOffset, byte[] inBuffer, int options);	

	public static native int EncodeImage(Bitmap b, byte[] buffer);

	public static native int DecodeJPEGFromFile(String fileBaseName, Bitmap outBitmap,int inWidth, int inHeight, int options);
	public static native int DecodeJPEGFromMemory(byte[] inJpegBuffer, int inJpegOffset, int inJpegSize, Bitmap outBitmap, int inJpegWidth, int inJpegHeight, int options);

	// Loads the native codec library
	static {
		try {
			// If loading fails, the error is only logged. The class still initializes, and the
			// failure shows up later as an UnsatisfiedLinkError when any native method is called.
			System.loadLibrary("XIVCoder");
		} catch (UnsatisfiedLinkError e) {

			Log.e(TAG, "Load fail : " + e.toString());
		}
	}

}
