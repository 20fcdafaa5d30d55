/*
 * Handles the popup that picks the selection tool for the shared ObjectSelFilter: rect, circle,
 * lasso and mag modes at button indexes 0 to 3. The constructor finds the four buttons, attaches
 * touch and key listeners, and keeps the popup and the menu icon to update. Touch highlights and
 * tracks the finger the same way as the motion popup. A release inside the button, or Enter, sets
 * the mode, enables the editor's button, previews in OBJECTSEL_MODE with no filter, closes the
 * popup and swaps the icon. The main handler's current_Dialog is then set to -1.
 */
package com.sec.android.mimage.photoeditor;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ButtonTouchSelectMode implements View.OnTouchListener, View.OnKeyListener 
{ 
	private SelectRegionView	mRootView;
	
	/**
	 * This index order decides which mode and icon each switch case applies; getSelectBtResID
	 * hands out this same array.
	 */
	private int[] mSelectBtResID = new int[] { R.id.popup_s_marquee, R.id.popup_c_marquee, R.id.popup_lasso, R.id.popup_rub };
	PopupDialog mThisDialog  = null;
    boolean mNeedCancel = false;
    private LinearLayout[] mButton;
    ImageView mIcon;
    
    ButtonTouchSeekBarCtrlDlg mSlideCtrl = null;
    /**
     * Set by the first accepted release and never cleared here, so later touch releases return
     * false before any mode change.
     */
    private boolean mIsFirstUp = false;
    
    private PhotoEditorMainActivity mActivity;
    
    private ObjectSelFilter mObjectSelFilter;
    
    public ButtonTouchSelectMode(PhotoEditorMainActivity activity, PopupDialog dg_popup, ImageView img) {
		mRootView = activity.mImageView;
		mActivity = activity;
		mObjectSelFilter = mActivity.mObjectSelFilter;
    	
    	 mButton = new LinearLayout[mSelectBtResID.length];
    	for (int i=0; i<mSelectBtResID.length; i++) {
			mButton[i] = (LinearLayout) dg_popup.findViewById(mSelectBtResID[i]);
			mButton[i].setOnTouchListener(this);
			mButton[i].setOnKeyListener(this);
		}
    	DissmissListener mOnDissmissListener = new DissmissListener();
        dg_popup.setOnDismissListener(mOnDissmissListener);
        mThisDialog = dg_popup;
        mIcon = img;
    }
    
    /**
     * Returns the field itself, so callers share the array this object uses.
     */
    public int[] getSelectBtResID() {
    	return mSelectBtResID;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) 
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN) 
		{
			for (int i=0; i<mButton.length; i++) {
				if (mButton[i].equals(v)) 
				{
					 // The last button, index 3, gets the second focus drawable; indexes 0 to 2
					 // get the first.
					 if (i == mButton.length-1) {
						 mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_2);
					 } else {
						 mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_1);
					 }
				} else {
					mButton[i].setBackgroundColor(0x00000000);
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

			// Local coordinates are compared with the width and height, edges excluded. Moving
			// outside clears the pressed state, so the release branch below is then skipped.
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
			v.setPressed(false);
			if (mIsFirstUp) {
				return false;
			}
			mIsFirstUp = true;
			for (int i=0; i<mButton.length; i++) {
				if (mButton[i].equals(v)) 
				{
					switch (i)
					{
					case 0:
						// Every case runs the same steps and differs only in the ObjectSelFilter
						// mode and the icon drawable.
						mObjectSelFilter.setMode(ObjectSelFilter.MODE_RECT);	
						mRootView.getEditorView().enableButton();
						mRootView.setFilterPreview(null, SelectRegionView.OBJECTSEL_MODE);
						mThisDialog.cancel();
						mThisDialog = null;
						mIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_ic_s_marquee_normal));
						break;
						
					case 1:
						mObjectSelFilter.setMode(ObjectSelFilter.MODE_CIRCLE);	
						mRootView.getEditorView().enableButton();
						mRootView.setFilterPreview(null, SelectRegionView.OBJECTSEL_MODE);
						mThisDialog.cancel();
						mThisDialog = null;
						mIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_ic_c_marquee_normal));
						break;
						
					case 2:
						mObjectSelFilter.setMode(ObjectSelFilter.MODE_LASSO);
						mRootView.getEditorView().enableButton();
						mRootView.setFilterPreview(null, SelectRegionView.OBJECTSEL_MODE);
						mThisDialog.cancel();
						mThisDialog = null;
						mIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_ic_lasso_normal));
						break;
						
					case 3:
						mObjectSelFilter.setMode(ObjectSelFilter.MODE_MAG);
						mRootView.getEditorView().enableButton();
						mRootView.setFilterPreview(null, SelectRegionView.OBJECTSEL_MODE);
						mThisDialog.cancel();
						mThisDialog = null;
						mIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_ic_rub_normal_1));
						break;
						
					}
				}
			}
			// Runs after the button loop, so current_Dialog is reset once per accepted release,
			// whichever button was chosen.
			mActivity.mButtonTouchMain.current_Dialog = -1;
		}
		return true;
	}    

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				// Enter runs the same steps as a release but is not gated by mIsFirstUp. The
				// method returns false, so the key event is not consumed.
				for (int i=0; i<mButton.length; i++) {
					if (mButton[i].equals (v)) {
						
						switch (i)
						{
						case 0:
							mObjectSelFilter.setMode(ObjectSelFilter.MODE_RECT);	
							mRootView.getEditorView().enableButton();
							mRootView.setFilterPreview(null, SelectRegionView.OBJECTSEL_MODE);
							mThisDialog.cancel();
							mThisDialog = null;
							mIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_ic_s_marquee_normal));
							break;
							
						case 1:
							mObjectSelFilter.setMode(ObjectSelFilter.MODE_CIRCLE);	
							mRootView.getEditorView().enableButton();
							mRootView.setFilterPreview(null, SelectRegionView.OBJECTSEL_MODE);
							mThisDialog.cancel();
							mThisDialog = null;
							mIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_ic_c_marquee_normal));
							break;
							
						case 2:
							mObjectSelFilter.setMode(ObjectSelFilter.MODE_LASSO);	
							mRootView.getEditorView().enableButton();
							mRootView.setFilterPreview(null, SelectRegionView.OBJECTSEL_MODE);
							mThisDialog.cancel();
							mThisDialog = null;
							mIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_ic_lasso_normal));
							break;
							
						case 3:
							mObjectSelFilter.setMode(ObjectSelFilter.MODE_MAG);
							mRootView.getEditorView().enableButton();
							mRootView.setFilterPreview(null, SelectRegionView.OBJECTSEL_MODE);
							mThisDialog.cancel();
							mThisDialog = null;
							mIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_ic_rub_normal_1));
							break;
						}
						
					}
				}
				mActivity.mButtonTouchMain.current_Dialog = -1;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Clears every highlight; the pressed states and mIsFirstUp are left unchanged.
	 */
	public void setIdle() {
		for (int i=0; i<mButton.length; i++) {
			mButton[i].setBackgroundColor(0x00000000);
		}
	}

	class DissmissListener implements DialogInterface.OnDismissListener {

		/**
		 * Nothing is reset on dismissal, so mIsFirstUp keeps its value for this instance.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
		}
		
	}
}
