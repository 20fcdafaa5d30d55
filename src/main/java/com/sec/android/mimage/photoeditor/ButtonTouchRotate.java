/*
 * Drives the rotate popup's four buttons, which map by index to doRotate(0) through doRotate(3).
 * Touch-down highlights the touched button; release rotates, clears all highlights and redraws the
 * view. The isFirst flag makes only the first release after creation or dismissal switch the view
 * to ROTATE_MODE and update the action bar. Dismissal discards the rotate bitmap, sends the
 * editor's cancel action and rearms isFirst.
 */
package com.sec.android.mimage.photoeditor;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

class ButtonTouchRotate implements View.OnTouchListener
{
    final static int GAUSSIAN_BLUR = 15;
    final static int LENS_BLUR = 16;
	
	private SelectRegionView	mRootView;
	
	private int[] mRotationBtResID = new int[] { R.id.photoeditor_ic_ccw, R.id.photoeditor_ic_cw,
			R.id.photoeditor_ic_flip_h, R.id.photoeditor_ic_flip_v };
    PopupDialog mParentPopup  = null;
    private LinearLayout[] mButton;
    
    ButtonTouchSeekBarCtrlDlg mSlideCtrl = null;
    
    /**
     * True until the first release enters rotate mode; the constructor and dismissal both reset
     * it.
     */
    private boolean isFirst = true;

    private PhotoEditorMainActivity mActivity;
    
    public ButtonTouchRotate(PhotoEditorMainActivity activity, PopupDialog dg_popup)
    {
		mRootView = activity.mImageView;
		mActivity = activity;
        mButton = new LinearLayout[mRotationBtResID.length];
    	for (int i=0; i<mRotationBtResID.length; i++) {
			mButton[i] = (LinearLayout) dg_popup.findViewById(mRotationBtResID[i]);
			mButton[i].setOnTouchListener(this);
		}
    	DissmissListener mOnDissmissListener = new DissmissListener();
    	dg_popup.setOnDismissListener(mOnDissmissListener);
    	isFirst = true;
    }


	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN) 
		{
			for (int i=0; i<mButton.length; i++) {
				if (mButton[i].equals(v)) 
				{
					// The inner loop highlights only the touched index and clears the rest, so at
					// most one button is highlighted at a time.
					for (int j=0; j<mButton.length; j++) {
						if (i == j) {
							mButton[j].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_1);
						} else {
							mButton[j].setBackgroundColor(0x00000000);
						}
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Unlike the select and motion popups, release has no pressed or bounds check, so
			// lifting the finger anywhere after touching a button still rotates.
			for (int i=0; i<mButton.length; i++) {
				if (mButton[i].equals(v)) 
				{
					switch (i) {
					case 0:
						if (isFirst) {
							mActivity.mImageView.setMode(SelectRegionView.ROTATE_MODE);
							mRootView.updateActionBar(1);
							isFirst = false;
						}
						mRootView.doRotate(0);
						break;

					case 1:
						if (isFirst) {
							mActivity.mImageView.setMode(SelectRegionView.ROTATE_MODE);
							mRootView.updateActionBar(1);
							isFirst = false;
						}
						mRootView.doRotate(1);
						break;

					case 2:
						if (isFirst) {
							mActivity.mImageView.setMode(SelectRegionView.ROTATE_MODE);
							mRootView.updateActionBar(1);
							isFirst = false;
						}
						mRootView.doRotate(2);
						break;
					case 3:
						if (isFirst) {
							mActivity.mImageView.setMode(SelectRegionView.ROTATE_MODE);
							mRootView.updateActionBar(1);
							isFirst = false;
						}
						mRootView.doRotate(3);
						break;
					}
					for (int j=0; j<mButton.length; j++) {
						mButton[j].setBackgroundColor(0x00000000);
					}
					// Requests a redraw so the rotated image is shown.
					mRootView.invalidate();
				}
			}
		} 
		return true;
	}
	
	public void setIdle() {
		for (int i=0; i<mButton.length; i++) {
			mButton[i].setBackgroundColor(0x00000000);
		}
	}
	
	class DissmissListener implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			mActivity.getImageData().destroyRotateBitmap();
			// Passes the cancel menu id to the editor view, so closing the popup runs the same
			// path as choosing the cancel menu item.
			mRootView.getEditorView().onOptionsItemSelected(R.id.photoeditor_menu_cancel);
			isFirst = true;
		}
	}
}
