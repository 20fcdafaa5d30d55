/*
 * Runs the three-button popup that acts on a selected region. The constructor finds each button in
 * the popup, registers this object as its touch and key listener, and keeps the popup so it can be
 * dismissed later. onTouch tracks press and highlight state through one gesture. A touch-up, or an
 * Enter key press, on a button either sets up the shared ToolFilter for copy to another image,
 * copy to original image or context fill, or, when there is no selection region, calls
 * setSelectCase. Every handled press then sets current_Dialog to -1 and dismisses the popup.
 */
package com.sec.android.mimage.photoeditor;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Handles touch and Enter key for the three popup buttons. An index in mButton is the position in
 * mToolsBtResID, and that index picks the switch case.
 */
class ButtonTouchTools implements View.OnTouchListener, View.OnKeyListener{
	private SelectRegionView mRootView;
	private ObjectSelFilter mObjectSelFilter;
	private ToolFilter mFilter;
	
	private PhotoEditorMainActivity mActivity;
	/**
	 * The order of these ids fixes each button's index, so reordering them changes which action a
	 * button runs and which button gets the focus_2 background.
	 */
	private int[] mToolsBtResID ={R.id.popup_copy_to_another_image, R.id.popup_copy_to_original_image, R.id.popup_context_fill};
	private LinearLayout[] mButton;
	PopupDialog mParentPopup = null;
	PopupDialog mCurrentPopup = null;
	ButtonTouchSeekBarCtrlDlg mSlideCtrl = null;
	
	private boolean mIsFirstUp = false; // only the first handled touch-up triggers an action
	
	static final int GAUSSIAN_BLUR = 15;
	static final int LENS_BLUR = 16;
	

	/**
	 * Each id must resolve in dg_popup; if findViewById returns null, the setOnTouchListener call
	 * on it throws NullPointerException.
	 */
	public ButtonTouchTools(PhotoEditorMainActivity activity, PopupDialog dg_popup) {
		mRootView = activity.mImageView;
		mActivity = activity;
		mObjectSelFilter = mActivity.mObjectSelFilter;
		mFilter = mActivity.mToolFilter;
		mButton = new LinearLayout[mToolsBtResID.length];
		for(int i=0 ; i<mToolsBtResID.length ; i++){
    		mButton[i] = (LinearLayout)dg_popup.findViewById(mToolsBtResID[i]); 
    		mButton[i].setOnTouchListener(this);
    		mButton[i].setOnKeyListener(this);
        }
		// The registered listener's onDismiss is empty, so dismissing the popup runs no cleanup
		// here.
		DialogInterface.OnDismissListener DissmissListener1 = new DissmissListener();
		dg_popup.setOnDismissListener(DissmissListener1);	
		mCurrentPopup = dg_popup;
	}

	/**
	 * Returns true for every event so the button keeps receiving the MOVE and UP events of the
	 * gesture; the UP branch returns false only when an action has already run.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if( event.getAction() == MotionEvent.ACTION_DOWN) {
			for(int i =0; i < mButton.length; i++) {
				if(mButton[i].equals(v)){
						// Only the last button gets the focus_2 background and the others get
						// focus_1; with three buttons, index 2 uses focus_2.
						if (i == mButton.length - 1) {
							mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_2);
						} else {
							mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_1);
						}
				} else {
					mButton[i].setBackgroundColor(Color.TRANSPARENT);
				}
			}
			v.setPressed(true);
		}
		else if( event.getAction() == MotionEvent.ACTION_MOVE ) {
			int left = v.getLeft();
			int right =  v.getRight();
			int top = v.getTop();
			int bottom = v.getBottom();
			
			int posX = (int) event.getX();
			int posY = (int) event.getY();
			
			// getX and getY are relative to the view, so the bounds are 0 to width and 0 to
			// height. With a button 200 px wide, x = 250 or x = 0 counts as outside because the
			// comparisons are strict, and the press and every highlight are cleared.
			if(posX > 0 && posX < (right-left) && posY > 0 && posY < (bottom -top )){
				v.setPressed(true);
				for(int i =0; i < mButton.length; i++) {
					if(mButton[i].equals(v)){
						if (i == mButton.length - 1) {
							mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_2);
						} else {
							mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_1);
						}
					} else {
						mButton[i].setBackgroundColor(Color.TRANSPARENT);
					}
				}
			} else {
				v.setPressed(false);
				for(int i =0; i < mButton.length; i++) {
					mButton[i].setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
		else if( event.getAction() == MotionEvent.ACTION_UP) {
			// isPressed is false if the finger slid off the button, because the MOVE branch
			// cleared it, so lifting outside runs no action.
			if(v.isPressed()) {
				v.setPressed(false);
				
				// mIsFirstUp is private, and this class only ever sets it to true, so one instance
				// runs at most one action from touch; later ups return false.
				if (mIsFirstUp) {
					return false;
				}
				
				mIsFirstUp = true;
				
				// Every highlight is cleared while searching for the touched button, so no button
				// stays highlighted after the action.
				for(int i=0; i<mButton.length; i++) {
					mButton[i].setBackgroundColor(Color.TRANSPARENT);
					
					if(mButton[i].equals(v)){
						switch(i) {
						case 0: // copy to another image
							// Each case first switches the view to SET_NO_ZOOM and rebuilds the
							// preview from the object-selection filter, and only then asks whether
							// a selection region exists.
							mRootView.setMode(SelectRegionView.SET_NO_ZOOM);
							mRootView.makeCurrentPreview(mRootView.mObjectSelFilter);
							mActivity.mReadyToCopyToAnother = false; // clear boolean
							if(mFilter.checkIsSelectionRegion()) {
								NotifyDialog n = new NotifyDialog(mActivity, R.layout.popup_notify, NotifyDialog.COPY_TO_ANOTHER);
								// When the notice dialog is shown, the view mode stays
								// SET_NO_ZOOM; only the branch where the notice is suppressed also
								// sets TOOL_MODE.
								if( n.isDoNotShow() == false ) {
									n.show();
									mFilter.setType(ToolFilter.COPY_TO_ANOTHER_IMAGE);
									mRootView.setFilterPreview(mFilter, SelectRegionView.TOOL_MODE);
									mRootView.updateActionBar(20);
									mFilter.init();
									mActivity.enableButton();
								} else { // when donotshow is set for copy to another image dialog
									mFilter.setType(ToolFilter.COPY_TO_ANOTHER_IMAGE);
									mRootView.setFilterPreview(mFilter, SelectRegionView.TOOL_MODE);
									mRootView.updateActionBar(20);
									mFilter.init();
									mRootView.setMode(SelectRegionView.TOOL_MODE);
									mActivity.enableButton();
								}
							}
							else
								mActivity.mButtonTouchMain.setSelectCase(11);
							break;
							
						case 1: // copy to original image
							mRootView.setMode(SelectRegionView.SET_NO_ZOOM);
							mRootView.makeCurrentPreview(mRootView.mObjectSelFilter);
							if(mFilter.checkIsSelectionRegion()) {
								mFilter.setType(ToolFilter.COPY_TO_ORIGINAL_IMAGE);
								mRootView.setFilterPreview(mFilter, SelectRegionView.TOOL_MODE);
								mRootView.updateActionBar(1);
								mFilter.init();
								
								// For copy to original and context fill, both ROIs are computed
								// after init and before makeData(0, 0), and only then does the
								// view enter TOOL_MODE.
								mObjectSelFilter.calcRemainRoi();
								mObjectSelFilter.calcPreviewRoi();
								mFilter.makeData( 0, 0);
								mRootView.setMode(SelectRegionView.TOOL_MODE);
								mActivity.enableButton();
								
							}
							else
								mActivity.mButtonTouchMain.setSelectCase(12);
							break;
						case 2: // context fill
							mRootView.setMode(SelectRegionView.SET_NO_ZOOM);
							mRootView.makeCurrentPreview(mRootView.mObjectSelFilter);
							if(mFilter.checkIsSelectionRegion()) {
								mFilter.setType(ToolFilter.CONTEXT_FILL);
								mRootView.setFilterPreview(mFilter, SelectRegionView.TOOL_MODE);
								mRootView.updateActionBar(1);
								mFilter.init();
								
								mObjectSelFilter.calcRemainRoi();
								mObjectSelFilter.calcPreviewRoi();
								mFilter.makeData( 0, 0);
								mRootView.setMode(SelectRegionView.TOOL_MODE);
								mActivity.enableButton();
							}
							else
								mActivity.mButtonTouchMain.setSelectCase(13);
							break;
							
						default:
							break;
						}
						
						// These two steps run for the matched button whatever the branch,
						// including when there is no region, so the popup always closes after a
						// handled press.
						mActivity.mButtonTouchMain.current_Dialog = -1;
						mCurrentPopup.dismiss();
					}
				}
			}
		}
	    return true;
	}
	
	/**
	 * Runs the same actions as a touch-up, but only on an Enter key down and without the
	 * mIsFirstUp check. It returns false even after acting, so the key event is not marked as
	 * consumed.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
		
			for(int i=0; i<mButton.length; i++) {
				mButton[i].setBackgroundColor(Color.TRANSPARENT);
				
				if(mButton[i].equals(v)){
					switch(i) {
					case 0: // copy to another image
						mRootView.setMode(SelectRegionView.SET_NO_ZOOM);
						mRootView.makeCurrentPreview(mRootView.mObjectSelFilter);
						mActivity.mReadyToCopyToAnother = false; // clear boolean
						if(mFilter.checkIsSelectionRegion()) {
							NotifyDialog n = new NotifyDialog(mActivity, R.layout.popup_notify, NotifyDialog.COPY_TO_ANOTHER);
							if( n.isDoNotShow() == false ) {
								n.show();
								mFilter.setType(ToolFilter.COPY_TO_ANOTHER_IMAGE);
								mRootView.setFilterPreview(mFilter, SelectRegionView.TOOL_MODE);
								mRootView.updateActionBar(20);
								mFilter.init();
								mActivity.enableButton();
							} else { // when donotshow is set for copy to another image dialog
								mFilter.setType(ToolFilter.COPY_TO_ANOTHER_IMAGE);
								mRootView.setFilterPreview(mFilter, SelectRegionView.TOOL_MODE);
								mRootView.updateActionBar(20);
								mFilter.init();
								mRootView.setMode(SelectRegionView.TOOL_MODE);
								mActivity.enableButton();
							}
						}
						else
							mActivity.mButtonTouchMain.setSelectCase(11);
						break;
						
					case 1: // copy to original image
						mRootView.setMode(SelectRegionView.SET_NO_ZOOM);
						mRootView.makeCurrentPreview(mRootView.mObjectSelFilter);
						if(mFilter.checkIsSelectionRegion()) {
							mFilter.setType(ToolFilter.COPY_TO_ORIGINAL_IMAGE);
							mRootView.setFilterPreview(mFilter, SelectRegionView.TOOL_MODE);
							mRootView.updateActionBar(1);
							mFilter.init();
							
							mObjectSelFilter.calcRemainRoi();
							mObjectSelFilter.calcPreviewRoi();
							mFilter.makeData( 0, 0);
							mRootView.setMode(SelectRegionView.TOOL_MODE);
							mActivity.enableButton();
							
						}
						else
							mActivity.mButtonTouchMain.setSelectCase(12);
						break;
					case 2: // context fill
						mRootView.setMode(SelectRegionView.SET_NO_ZOOM);
						mRootView.makeCurrentPreview(mRootView.mObjectSelFilter);
						if(mFilter.checkIsSelectionRegion()) {
							mFilter.setType(ToolFilter.CONTEXT_FILL);
							mRootView.setFilterPreview(mFilter, SelectRegionView.TOOL_MODE);
							mRootView.updateActionBar(1);
							mFilter.init();
							
							mObjectSelFilter.calcRemainRoi();
							mObjectSelFilter.calcPreviewRoi();
							mFilter.makeData( 0, 0);
							mRootView.setMode(SelectRegionView.TOOL_MODE);
							mActivity.enableButton();
						}
						else
							mActivity.mButtonTouchMain.setSelectCase(13);
						break;
						
					default:
						break;
					}
					
					mActivity.mButtonTouchMain.current_Dialog = -1;
					mCurrentPopup.dismiss();
				}
			}
		}

		return false;
	}
	
	/**
	 * Clears every button highlight without touching the pressed state or mIsFirstUp.
	 */
	public void setIdle() {
		for(int i=0; i<mButton.length; i++) {
			mButton[i].setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Listener registered on the popup by the constructor; its onDismiss does nothing.
	 */
	class DissmissListener implements DialogInterface.OnDismissListener{
		public void onDismiss(DialogInterface dialog) {
		}
	}
}
