/*
 * Shows a borderless, undimmed popup that uses a layout resource, sits at a given window position
 * and carries one of the kind codes below, which getType returns. Because it is not touch-modal,
 * touches outside it still reach the window behind.
 */
package com.sec.android.mimage.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

class PopupDialog extends Dialog 
{		
	/**
	 * Popup kinds passed as type; the code here only stores and returns them.
	 */
	static final int MARQUEE	= 0;
	static final int	NEW_SELECT 	= 1;
	static final int ADD_SELECT 	= 2;
	static final int SUB_SELECT 	= 3;
	static final int SELECT_SIZE = 4;
	static final int INV_SELECT = 5;
	static final int ROTATION = 6;
	static final int SCALE = 7;
	static final int CROP = 8;
	static final int COLOR = 9;
	static final int EFFECT = 10;
	static final int TOOLS = 11;
	static final int NORMAL = 12;
	static final int BLUR = 13;
	static final int MOTION = 14;
	static final int FILTER = 15;
	static final int BRIGHTNESS = 16;
	static final int CONTRAST = 17;
	static final int SATURATION = 18;
	static final int GRAYSCALE = 19;
	static final int EXPOSURE = 20;
	static final int HUE = 21;
	static final int TEMPERATURE = 22;
	static final int AUTO_ADJUST = 23;
	static final int GAUSSIAN_BLUR = 24;
	static final int LENS_BLUR = 25;
	static final int FRAME = 26;
	static final int COPY_TO_ANTOTHER = 27;	
	
    /**
     * Public slot for a popup opened from this one; the constructor leaves it null.
     */
    public PopupDialog mChildDialog = null;
    private int mType;
     
    public PopupDialog(Context context, int res, int popupX, int popupY, int type) { 
        super(context); 
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        // A ColorDrawable of 0 is fully transparent, so only the layout shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
      
        setContentView(res); 
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Position is set on the window's layout attributes after the content view.
        getWindow().getAttributes().x = popupX;
        getWindow().getAttributes().y = popupY;
        
        mChildDialog = null;
        mType = type;
    }
    
    public int getType() { 
    	return mType; 
	} 
}
