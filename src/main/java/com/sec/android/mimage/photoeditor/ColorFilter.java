/*
 * Applies one colour adjustment, chosen by type, through MIColor to either the full-size image or
 * the preview area. setData must run first: it caches the sizes, buffers and ROI and keeps the
 * ImageData, which changeView and both apply methods read again later. setType and init choose the
 * adjustment and reset its step and angle. doPreviewColor then renders the current step into the
 * preview output, and doOriginalColor writes it into the full-size output and clears step.
 */
package com.sec.android.mimage.photoeditor;

import android.graphics.Rect;

import com.sec.android.mimage.photoeditor.jni.MIColor;

public class ColorFilter implements EditorFilter{
	private static String TAG = "ColorFilter";
	final static int BRIGHTNESS =8;
	final static int CONTRAST = 9;
	final static int SATURATION =10;
	final static int GRAYSCALE = 11;
	final static int AUTO_ADJUST = 12;
	final static int HUE = 13;
	final static int EXPOSURE = 14;
	final static int TEMPERATURE = 15;
	
	private int width;
	private int height;
	private int type;
	private int step;		// brightness, contrast, saturation, grayscale, exposure, temperature
	private int angle;
	
	private int[] oriInputBuff = null;
	private int[] outputBuff = null; // original
	private byte[] maskBuff = null;
	private Rect roi = null;
	
	private Rect previewRoi = null;
	private byte[] previewMask = null;
	private int[] previewImage = null;
	private int[] previewOutputImage = null;	
	/**
	 * Preview buffer dimensions, taken from the view width and height rather than from the image
	 * size.
	 */
	private int previewPartWidth;
	private int previewPartHeight;
	private ImageData mImageData = null;
	
		
	/**
	 * Drops every buffer reference and the ImageData; setData must run again before changeView or
	 * either apply method, or they throw NullPointerException.
	 */
	public void destroy4exit(){
		oriInputBuff = null;
		outputBuff = null;
		maskBuff = null;
		roi = null;
		
		previewRoi = null;
		previewMask = null;
		previewImage = null;
		previewOutputImage = null;
		mImageData = null;
	}
	
	@Override
	public void setData(ImageData imgData)  {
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
		
		mImageData = imgData;
	}
	
	/**
	 * Re-reads only the preview fields from the stored ImageData; the full-size buffers, ROI and
	 * size stay as setData left them.
	 */
	public void changeView() {
	
		previewRoi = mImageData.getPreviewROI();
		previewMask = mImageData.getPreviewMask();
		previewImage = mImageData.getPreviewImage();
		previewOutputImage = mImageData.getPreviewOutputImage();
		previewPartWidth = mImageData.getViewWidth();
		previewPartHeight = mImageData.getViewHeight(); 

	}
	
	/**
	 * Width and height are refreshed from ImageData, but the buffers and ROI are the ones cached
	 * by setData. AUTO_ADJUST ignores mask, ROI and step, and HUE uses angle instead of step.
	 */
	public void doOriginalColor( ) {

		width = mImageData.getWidth();
		height = mImageData.getHeight();
		
		switch(type) {
		case BRIGHTNESS:
			MIColor.brightness(oriInputBuff, maskBuff, outputBuff, width, height, step, roi);	
			break;
		case CONTRAST:
			MIColor.contrast(oriInputBuff, maskBuff, outputBuff, width, height, step, roi);	
			break;
		case SATURATION:
			MIColor.saturation(oriInputBuff, maskBuff, outputBuff, width, height, step, roi);
			break;
		case GRAYSCALE:
			MIColor.grayscale(oriInputBuff, maskBuff, outputBuff, width, height, step, roi);
			break;
		case AUTO_ADJUST:
			MIColor.run_autoadjust(oriInputBuff, outputBuff, width, height);
			break;
		case HUE: 			
			MIColor.run_hue(oriInputBuff, maskBuff, outputBuff, width, height, angle, roi);
			break;
		case EXPOSURE:
			MIColor.run_exposure(oriInputBuff, maskBuff, outputBuff, width, height, step, roi);
			break;
		case TEMPERATURE:
			MIColor.temperature(oriInputBuff, maskBuff, outputBuff, width, height, step, roi);
			break;
		default:
			break;
		}
		// step returns to 0 after every call, even for an unmatched type; for EXPOSURE this
		// differs from the 100 that init sets.
		step = 0;
	}
	
	public int doPreviewColor() {
		// Stays -1 when type matches no case, for example after destroy sets type to 0; otherwise
		// it holds the MIColor result.
		int ret = -1;
		int paddingX = mImageData.getPaddingX();
		int paddingY = mImageData.getPaddingY();
		
		// The preview ROI is shifted by the padding; for example, previewRoi (10, 20, 110, 220)
		// with padding (5, 8) becomes (15, 28, 115, 228).
		Rect r = new Rect(previewRoi.left+paddingX, previewRoi.top+paddingY, previewRoi.right+paddingX, previewRoi.bottom+paddingY);

		switch(type) {
		case BRIGHTNESS:
			ret = MIColor.brightness(previewImage, previewMask, previewOutputImage, previewPartWidth, previewPartHeight, step, r);
			break;
		case CONTRAST:
			ret = MIColor.contrast(previewImage, previewMask, previewOutputImage, previewPartWidth, previewPartHeight, step, r);
			break;
		case SATURATION:
			ret = MIColor.saturation(previewImage, previewMask, previewOutputImage, previewPartWidth, previewPartHeight, step, r);
			break;	
		case GRAYSCALE:
			ret = MIColor.grayscale(previewImage, previewMask, previewOutputImage, previewPartWidth, previewPartHeight, step, r);
			break;
		case HUE: 
			ret = MIColor.run_hue(previewImage, previewMask, previewOutputImage, previewPartWidth, previewPartHeight, angle, r);
			break;
		case AUTO_ADJUST:
			ret = MIColor.run_autoadjust(previewImage, previewOutputImage, previewPartWidth, previewPartHeight);
			break;
		case EXPOSURE:
			ret = MIColor.run_exposure(previewImage, previewMask, previewOutputImage, previewPartWidth, previewPartHeight, step, r);
			break;
		case TEMPERATURE:
			ret = MIColor.temperature(previewImage, previewMask, previewOutputImage, previewPartWidth, previewPartHeight, step, r);
			break;
		default:
			break;
		}
		return ret;
	}
	
	public void setAngle(int angle) {
		this.angle = angle;
	}
	public int getAngle() {
		return this.angle;
	}
	
	public void setStep(int step){
		this.step = step;
	}

	public int getStep(){
		return this.step;
	}
	
	/**
	 * EXPOSURE starts its step at 100 and the listed step types start at 0. HUE and AUTO_ADJUST
	 * keep their current step, and angle is reset for every type.
	 */
	@Override
	public void init() {
		switch(type) {
		case BRIGHTNESS:
		case CONTRAST:
		case SATURATION:
		case GRAYSCALE:
		case TEMPERATURE:
			step = 0;
			break;
		case EXPOSURE:
			step = 100;
			break;

		default:
			break;
		}
		
		angle = 0;
	}
	
	@Override
	public void destroy() {
		type = 0;
	}
	
	@Override
	public int[] getInput() {
		return oriInputBuff;
	}
	
	/**
	 * Returns the preview output buffer, not the preview input.
	 */
	@Override
	public int[] getPreviewImage() {
		return previewOutputImage;
	}
	
	@Override
	public int[] getOutput() {
		return outputBuff;
	}

	/**
	 * Returns null, not the cached maskBuff.
	 */
	@Override
	public byte[] getMaskBuff() {
		return null;
	}

	@Override
	public void setType(int type) {
		this.type = type;
		
	}
	
	public int getType() {
		return type;
	}
	public int getTiltYcenter() {
		return 0;
	}

	public int getTiltYrangle() {
		return 0;
	}
}
