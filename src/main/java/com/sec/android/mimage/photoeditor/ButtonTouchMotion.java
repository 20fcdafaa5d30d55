/*
 * Handles the popup that chooses between a ghost effect and a speed-line effect. The constructor
 * finds the two buttons in the popup and registers this object as their touch and key listener. On
 * touch, down highlights the pressed button, move follows the finger, and only a release still
 * inside the button applies the effect; Enter applies it too. Applying an effect sets its type on
 * the activity's shared EffectFilter and previews it in SelectRegionView. Whether an object region
 * is already selected decides between telling the main handler the case and showing a notice, then
 * closing the parent popup.
 */
package com.sec.android.mimage.photoeditor;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ButtonTouchMotion implements View.OnTouchListener, View.OnKeyListener 
{ 
	private SelectRegionView	mRootView;
	
	/**
	 * Button ids in index order: index 0 is ghost and index 1 is speed line. mButton, mIsClicked
	 * and both switch statements use the same index.
	 */
	private int[] mFilterMotionBtResID = new int[] { R.id.popup_ghost_effect, R.id.popup_speed_line};
    PopupDialog mParentPopup  = null;
    private EffectFilter mFilter;
    
    private LinearLayout[] mButton;
    
    private PhotoEditorMainActivity mActivity;
    
    ButtonTouchSeekBarCtrlDlg mSlideCtrl = null;
    /**
     * Set by the first accepted touch release and never cleared here, so each instance applies at
     * most one touch choice; later releases return false.
     */
    private boolean mIsFirstUp = false;
    /**
     * Touch-down sets this flag for the pressed button and clears it for the rest. A release
     * applies an effect only if its button's flag is still true.
     */
    private boolean[]			mIsClicked = new boolean[mFilterMotionBtResID.length];

    public ButtonTouchMotion(PhotoEditorMainActivity activity, PopupDialog dg_popup, PopupDialog parent_Popup)
    {
		mRootView = activity.mImageView;
		mActivity = activity;
		mFilter = mActivity.mEffectFilter;
    	
    	 mButton = new LinearLayout[mFilterMotionBtResID.length];
    	 
    	for (int i=0; i<mFilterMotionBtResID.length; i++) {
			// Each result is cast to LinearLayout, so every id must name a LinearLayout inside
			// dg_popup.
			mButton[i] = (LinearLayout) dg_popup.findViewById(mFilterMotionBtResID[i]);
			mButton[i].setOnTouchListener(this);	
			mButton[i].setOnKeyListener(this);
		}
    	DissmissListener mOnDissmissListener = new DissmissListener();
    	dg_popup.setOnDismissListener(mOnDissmissListener);
    	mParentPopup = parent_Popup;
    }

    @Override
	public boolean onTouch(View v, MotionEvent event) 
    {
    	if (event.getAction() == MotionEvent.ACTION_DOWN) 
		{
			for (int i=0; i<mButton.length; i++) {
				if (mButton[i].equals(v)) 
				{
					 // The last button gets the second focus drawable and the rest get the first;
					 // with two buttons, index 1 gets focus_2 and index 0 gets focus_1.
					 if (i == mButton.length-1) {
					 mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_2);
					 } else {
						 mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_1);
					 }
					mIsClicked[i] = true;
				} else {
					mButton[i].setBackgroundColor(0x00000000);
					mIsClicked[i] = false;
				}
			}
			v.setPressed(true);
			
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			//when dragging, check whether the pointer is still inside the button.
			int left = v.getLeft();
			int right = v.getRight();
			int top = v.getTop();
			int bottom = v.getBottom();

			int posX = (int)event.getX();
			int posY = (int)event.getY();

			// getX and getY are relative to the view, so they are compared with its width and
			// height. For example, a 200x80 button accepts x from 1 to 199 and y from 1 to 79; the
			// edges count as outside.
			if (posX > 0 && posX < (right-left) && posY > 0 && posY < (bottom - top)) 
			{
				v.setPressed(true);
				for (int i=0; i<mButton.length; i++) {
					if (mButton[i].equals(v)) {
						 if (i == mButton.length-1) {
							 mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_2);
							 } else {
								 mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_1);
							 }
					}
					else 
						mButton[i].setBackgroundColor(0x00000000);
					}
			} 
			else 
			{
				//pointer dragged outside the button.
				v.setPressed(false);
				for (int i=0; i<mButton.length; i++) 
				{					
					mButton[i].setBackgroundColor(0x00000000);					
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP && v.isPressed()) {
			// A release gets here only if the finger was inside the button on its last move,
			// because a move outside cleared the pressed state.
			v.setPressed(false);
			if (mIsFirstUp) {
				return false;
			}
			mIsFirstUp = true;
			for (int i=0; i<mButton.length; i++) {
				if (mButton[i].equals(v)) 
				{
					if (mIsClicked[i]) {	
						switch (i)
						{
						case 0:
							// An empty object region takes the first branch: preview the effect
							// and record case 1 in the main handler. Otherwise a notice appears
							// unless the user opted out, init resets the filter, and the parent
							// popup is cancelled before the preview and the action bar update.
							if (mActivity.mObjectSelFilter.getObjectRoi().isEmpty()) {
								mFilter.setType(EffectFilter.GHOST_EFFECT);
								mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
								mActivity.mButtonTouchMain.setSelectCase(1);
							} else {
								NotifyDialog n = new NotifyDialog(mActivity, R.layout.popup_notify, NotifyDialog.GHOST);
								if (!n.isDoNotShow()) {
									n.show();
								}
								mFilter.setType(EffectFilter.GHOST_EFFECT);
								mFilter.init();
								mParentPopup.cancel();
								mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
								mRootView.updateActionBar(1);
							}
							break;
							
						case 1:
							if (mActivity.mObjectSelFilter.getObjectRoi().isEmpty()) {
								mFilter.setType(EffectFilter.SPEED_LINE_EFFECT);
								mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
								mActivity.mButtonTouchMain.setSelectCase(2);
							} else {
								NotifyDialog n = new NotifyDialog(mActivity, R.layout.popup_notify, NotifyDialog.SPEED_LINE);
								if (!n.isDoNotShow()) {
									n.show();
								}
								mFilter.setType(EffectFilter.SPEED_LINE_EFFECT);
								mFilter.init();
								mParentPopup.cancel();
								mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
								mRootView.updateActionBar(1);
							}
							break;
						}
					}
				}
			}
		}
    	// Consuming every event stops the view's default touch handling from running.
    	return true;
	}    

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				// Enter on key-down runs the same branches as a touch release for the focused
				// button, but without the one-shot flag. The method still returns false, so the
				// key event is not consumed.
				for (int i=0; i<mButton.length; i++) {
					if (mButton[i].equals (v)) {
						switch (i)
						{
						case 0:
							if (mActivity.mObjectSelFilter.getObjectRoi().isEmpty()) {
								mFilter.setType(EffectFilter.GHOST_EFFECT);
								mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
								mActivity.mButtonTouchMain.setSelectCase(1);
							} else {
								NotifyDialog n = new NotifyDialog(mActivity, R.layout.popup_notify, NotifyDialog.GHOST);
								if (!n.isDoNotShow()) {
									n.show();
								}
								mFilter.setType(EffectFilter.GHOST_EFFECT);
								mFilter.init();
								mParentPopup.cancel();
								mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
								mRootView.updateActionBar(1);
							}
							break;
							
						case 1:
							if (mActivity.mObjectSelFilter.getObjectRoi().isEmpty()) {
								mFilter.setType(EffectFilter.SPEED_LINE_EFFECT);
								mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
								mActivity.mButtonTouchMain.setSelectCase(2);
							} else {
								NotifyDialog n = new NotifyDialog(mActivity, R.layout.popup_notify, NotifyDialog.SPEED_LINE);
								if (!n.isDoNotShow()) {
									n.show();
								}
								mFilter.setType(EffectFilter.SPEED_LINE_EFFECT);
								mFilter.init();
								mParentPopup.cancel();
								mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
								mRootView.updateActionBar(1);
							}
							break;
						}
					}
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Clears every highlight but leaves mIsClicked and the pressed states unchanged.
	 */
	public void setIdle() {
		for (int i=0; i<mButton.length; i++) {
			mButton[i].setBackgroundColor(0x00000000);
		}
	}

	class DissmissListener implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			// mButtonTouchEffect may be null; in that case the text reset is skipped.
			if (mActivity.mButtonTouchMain.mButtonTouchEffect != null) {
				mActivity.mButtonTouchMain.mButtonTouchEffect.resetTextView();
			}
			// The id array is only read during construction, so clearing it leaves the listeners
			// on the buttons in place.
			mFilterMotionBtResID = null;
		}
		
	}
}
