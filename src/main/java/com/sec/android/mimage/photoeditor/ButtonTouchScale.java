/*
 * Handles the scale popup's five check boxes, which by index set the view's scale to 1, 0.75, 0.5,
 * 0.25 and 0.1. The constructor finds the boxes and attaches touch and key listeners.
 * initScaleCheckBox then marks the box that matches the view's current scale. Touch release and
 * Enter both check only the chosen box and apply its value through setScalePercentage. Dismissal
 * does nothing.
 */
package com.sec.android.mimage.photoeditor;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.CheckBox;

class ButtonTouchScale implements View.OnTouchListener, View.OnKeyListener
{
    final static int GAUSSIAN_BLUR = 15;
    final static int LENS_BLUR = 16;
	
	private SelectRegionView	mRootView;
	
	private int[] mScaleBtResID = new int[] { R.id.scale_100, R.id.scale_75, R.id.scale_50,
			R.id.scale_25, R.id.scale_10 };
    PopupDialog mParentPopup  = null;
    private CheckBox[] mButton;

    ButtonTouchSeekBarCtrlDlg mSlideCtrl = null;

    private boolean isFirst = true;

    private PhotoEditorMainActivity mActivity;
    
    public ButtonTouchScale(PhotoEditorMainActivity activity, PopupDialog dg_popup)
    {
		mRootView = activity.mImageView;
		mActivity = activity;
        mButton = new CheckBox[mScaleBtResID.length];
    	for (int i=0; i<mScaleBtResID.length; i++) {
			mButton[i] = (CheckBox) dg_popup.findViewById(mScaleBtResID[i]);
			mButton[i].setOnTouchListener(this);
			// Boxes start unchecked; initScaleCheckBox checks the current one later.
			mButton[i].setChecked(false);
			mButton[i].setOnKeyListener(this);
		}
    	DissmissListener mOnDissmissListener = new DissmissListener();
    	dg_popup.setOnDismissListener(mOnDissmissListener);
    	isFirst = true;
    }

    public void initScaleCheckBox() {
    	for (int i=0; i<mScaleBtResID.length; i++) {
			mButton[i].setChecked(false);
		}
    	
    	// The scale is multiplied by 100 and truncated, so 0.75 gives 75 and checks box 1. A scale
    	// that matches none of the five cases leaves every box unchecked.
    	int current = (int)(mRootView.getCurrentScaleValue()*100);
    	switch (current) {
    	case 100:
    		mButton[0].setChecked(true);
    		break;
    		
    	case 75:
    		mButton[1].setChecked(true);
    		break;
    		
    	case 50:
    		mButton[2].setChecked(true);
    		break;
    		
    	case 25:
    		mButton[3].setChecked(true);
    		break;
    		
    	case 10:
    		mButton[4].setChecked(true);
    		break;
    	}
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			// Everything is unchecked first, so only the released box ends up checked.
			for (int j=0; j<mButton.length; j++) {
				mButton[j].setChecked(false);
				mButton[j].setPressed(false);
			}
			for (int i=0; i<mButton.length; i++) {
				if (mButton[i].equals(v)) 
				{
					switch (i) {
					case 0:
						mButton[i].setChecked(true);
						mRootView.setScalePercentage(1f);
						break;

					case 1:
						mButton[i].setChecked(true);
						mRootView.setScalePercentage(0.75f);
						break;

					case 2:
						mButton[i].setChecked(true);
						mRootView.setScalePercentage(0.50f);
						break;
						
					case 3:
						mButton[i].setChecked(true);
						mRootView.setScalePercentage(0.25f);
						break;
						
					case 4:
						mButton[i].setChecked(true);
						mRootView.setScalePercentage(0.1f);
						break;
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Because onTouch returns true, the check box's own touch handling never runs. The
			// click sound and pressed look are therefore set here by hand, and the box never
			// toggles itself.
			v.playSoundEffect(SoundEffectConstants.CLICK);
			
			for (int i=0; i<mButton.length; i++) {
				if (mButton[i].equals(v))
					mButton[i].setPressed(true);
			}
		}
		return true;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter on key-down checks the focused box and unchecks the others. It consumes the key, so
		// the box's own click on key-up does not uncheck it again.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				for (int i=0; i<mButton.length; i++) {
					if (mButton[i].equals (v)) {
						switch (i) {
						case 0:
							mButton[i].setChecked(true);
							mRootView.setScalePercentage(1f);
							break;

						case 1:
							mButton[i].setChecked(true);
							mRootView.setScalePercentage(0.75f);
							break;

						case 2:
							mButton[i].setChecked(true);
							mRootView.setScalePercentage(0.50f);
							break;
							
						case 3:
							mButton[i].setChecked(true);
							mRootView.setScalePercentage(0.25f);
							break;
							
						case 4:
							mButton[i].setChecked(true);
							mRootView.setScalePercentage(0.1f);
							break;
						}
					} else {
						mButton[i].setChecked(false);
					}
				}
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Clears only the pressed look; checked states stay as they are.
	 */
	public void setIdle() {
		for (int i=0; i<mButton.length; i++) {
			mButton[i].setPressed(false);
		}
	}

	class DissmissListener implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
		}
	}
}
