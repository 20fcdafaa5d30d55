/*
 * Common filter contract: setData supplies ImageData, setType selects the operation, and getters
 * expose the buffers and tilt values.
 */
package com.sec.android.mimage.photoeditor;

public interface EditorFilter {
	public abstract void setData(ImageData imageData);
	public abstract void init();
	public abstract void destroy();
	
	public abstract int[] getInput();
	public abstract int[] getOutput();
	public abstract byte[] getMaskBuff();
	public abstract int[] getPreviewImage();
	public abstract int getTiltYcenter();
	public abstract int getTiltYrangle();

	public abstract void setType(int type);
	
	public abstract int getType();
}
