/*
 * Handles the blur options popup, with five buttons for Gaussian, lens, linear, radial and
 * tilt-shift blur. Touch events highlight the pressed button and track whether the finger stays
 * inside it. A release on the same button, or an Enter key press, sets the shared EffectFilter's
 * type and calls init. Gaussian and lens blur then open a slider popup driven by
 * ButtonTouchSeekBarCtrlDlg. The other three apply the preview straight away on the
 * SelectRegionView. In every case the parent popup is cancelled. Dismissing the blur popup resets
 * the main effect text view and sets the activity's current_Dialog to -1.
 */
package com.sec.android.mimage.photoeditor;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

class ButtonTouchBlur implements android.view.View.OnTouchListener, android.view.View.OnKeyListener {
	private SelectRegionView mRootView;
	private PhotoEditorMainActivity mActivity;
	private EffectFilter mFilter;
	private LinearLayout mButton[];
	/**
	 * Set only for the button that received ACTION_DOWN. ACTION_UP acts only while this is still
	 * true, so a release on a button that never saw the press does nothing.
	 */
	private boolean mIsClicked[];
	/**
	 * Index order matters: entry i selects case i in the switches of onTouch and onKey (0 Gaussian
	 * through 4 tilt shift). The last entry is drawn with the focus_2 background instead of
	 * focus_1.
	 */
	private int mFilterBlurBtResID[] = {R.id.popup_gaussian_blur, R.id.popup_lens_blur, R.id.popup_linear_blur, 
			R.id.popup_radial_blur, R.id.popup_tilt_shift};
	PopupDialog mParentPopup = null;
	ButtonTouchSeekBarCtrlDlg mSlideCtrl = null;	
	
	/**
	 * Constructor method
	 * Binds the blur option buttons of the popup and links the popup to its parent popup.
	 * 
	 * @param activity : PhotoEditorMainActivity
	 * @param dg_popup : Popup dialog holding the blur buttons
	 * @param mParentPopup : Parent popup dialog
	 */
	public ButtonTouchBlur(PhotoEditorMainActivity activity, PopupDialog dg_popup, PopupDialog mParentPopup)
	{
		mRootView = activity.mImageView;
		mActivity = activity;
		mFilter = mActivity.mEffectFilter;
		
		// Both arrays are sized from the ID list, so adding a button means adding its ID and a
		// matching switch case.
		mButton = new LinearLayout[mFilterBlurBtResID.length];
		mIsClicked = new boolean[mFilterBlurBtResID.length];

		for (int i = 0; i < mFilterBlurBtResID.length; i++) {
			// Each ID must exist in dg_popup. Otherwise findViewById returns null and the
			// setOnTouchListener call on the next line throws.
			mButton[i] = (LinearLayout) dg_popup.findViewById(mFilterBlurBtResID[i]);
			mButton[i].setOnTouchListener(this);
			mButton[i].setOnKeyListener(this);
		}
		
		DialogInterface.OnDismissListener DissmissListener1 = new DissmissListener();
		dg_popup.setOnDismissListener(DissmissListener1);
		
		this.mParentPopup = mParentPopup;		
		// Records the blur popup as the parent's child dialog, so mParentPopup must be non-null
		// when this is constructed.
		this.mParentPopup.mChildDialog = dg_popup;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int posX, posY;
		final int right, left, top, bottom;
		
		// On press, highlights only the touched button and marks it as clicked; every other button
		// is cleared and unmarked.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			for (int i = 0; i < mButton.length; i++) {
				if (mButton[i].equals(v)) {
					// The bottom button uses the focus_2 drawable and all the others use focus_1.
					if( i == mButton.length - 1 ) {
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
			left  = v.getLeft();
			right = v.getRight();
			top   = v.getTop();
			bottom= v.getBottom();
			
			posX = (int) event.getX();
			posY = (int) event.getY();
			// Event coordinates are relative to v, so they are checked against its width and
			// height. For example, with a width of 200 a finger at x=250 counts as outside: v is
			// unpressed and every highlight is cleared, so the later ACTION_UP does nothing.
			if (posX > 0 && posX < (right - left) && posY > 0 && posY < (bottom - top)) {
				v.setPressed(true);
				for (int i = 0; i < mButton.length; i++) {
					if (mButton[i].equals(v)) {
						if( i == mButton.length - 1 ) {
							mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_2);
						} else {
							mButton[i].setBackgroundResource(R.drawable.photoeditor_option_popup_focus_1);
						}
					} else {
						mButton[i].setBackgroundColor(0x00000000);
					}
				}
			} else {
				v.setPressed(false);
				for (int i = 0; i < mButton.length; i++) {
					mButton[i].setBackgroundColor(0x00000000);
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Only a release while v is still pressed, meaning the finger never left the bounds,
			// triggers an option.
			if (v.isPressed()) {
				v.setPressed(false);
				for (int i = 0; i < mButton.length; i++) {
					if (mButton[i].equals(v) && mIsClicked[i]) {
						switch (i) {
						case 0: // Gaussian Blur
							// The type is set before init on every path, so init prepares the
							// filter for the chosen blur.
							mFilter.setType(EffectFilter.GAUSSIAN_BLUR);
							mFilter.init();
							
							// Gaussian and lens blur open a slider popup. The
							// ButtonTouchSeekBarCtrlDlg kept in mSlideCtrl handles that popup's
							// controls.
							final PopupDialog dg_popup = new PopupDialog(mActivity, R.layout.popup_blur_gaussian, 0, 185, PopupDialog.GAUSSIAN_BLUR);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.GAUSSIAN_BLUR);
							// The parent popup is cancelled before the slider popup is shown.
							mParentPopup.cancel();
							dg_popup.show();
							break;
						case 1: // Lens Blur
							mFilter.setType(EffectFilter.LENS_BLUR);
							mFilter.init();
							
							final PopupDialog dg_popup2 = new PopupDialog(mActivity, R.layout.popup_blur_lens, 0, 185, PopupDialog.LENS_BLUR);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup2, PopupDialog.LENS_BLUR);
							mParentPopup.cancel();
							dg_popup2.show();
							break;
						case 2: //Linear Blur 
							
							mFilter.setType(EffectFilter.LINEAR_BLUR);
							mFilter.init();
							// Linear and radial blur have no slider popup. The preview is switched
							// to effect mode with this filter at once, and the action bar is
							// updated with 1.
							mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
							mParentPopup.cancel();
							mRootView.updateActionBar(1);
							break;
							
						case 3: // Radial Blur
							mFilter.setType(EffectFilter.RADIAL_BLUR);
							mFilter.init();
							mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
							mParentPopup.cancel();
							mRootView.updateActionBar(1);
							break;
						case 4: // Tilt Shift
							
							// Tilt shift first turns off zoom and rebuilds the current preview
							// from mObjectSelFilter. Only then does it select the filter, and
							// touch_state is set to 1 last.
							mRootView.setMode(SelectRegionView.SET_NO_ZOOM);
							mRootView.makeCurrentPreview(mRootView.mObjectSelFilter);
							mFilter.setType(EffectFilter.TILT_SHIFT);
							mFilter.init();
							
							mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
							mParentPopup.cancel();
							mRootView.updateActionBar(1);
							
							mRootView.touch_state = 1;
							break;
						}
					}
				}
			}
		}
		// Every touch event is consumed, including ones this method does not act on.
		return true;
	}


	/**
	 * Runs whenever the blur popup is dismissed, whether through the cancel calls above or
	 * otherwise. It checks for null before resetting the effect text.
	 */
	class DissmissListener implements DialogInterface.OnDismissListener {
		public void onDismiss(DialogInterface dialog) {
			if (mActivity.mButtonTouchMain.mButtonTouchEffect != null) {
				mActivity.mButtonTouchMain.mButtonTouchEffect.resetTextView();
			}
			mActivity.mButtonTouchMain.current_Dialog = -1;
		}
	}

	/**
	 * Clears only the highlights. The mIsClicked flags are left unchanged.
	 */
	public void setIdle() {
		for (int i = 0; i < mButton.length; i++) {
			mButton[i].setBackgroundColor(0x00000000);
		}
	}

	/**
	 * Enter on a focused button runs the same action as a touch release, but without the
	 * mIsClicked check. It returns false, so the key event is not consumed.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER :
				for (int i = 0; i < mButton.length; i++) {
					if (mButton[i].equals(v)) {
						switch (i) {
						case 0: // Gaussian Blur
							
							mFilter.setType(EffectFilter.GAUSSIAN_BLUR);
							mFilter.init();
							
							final PopupDialog dg_popup = new PopupDialog(mActivity, R.layout.popup_blur_gaussian, 0, 185, PopupDialog.GAUSSIAN_BLUR);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.GAUSSIAN_BLUR);
							mParentPopup.cancel();
							dg_popup.show();
							break;
						case 1: // Lens Blur
							
							mFilter.setType(EffectFilter.LENS_BLUR);
							mFilter.init();
							
							final PopupDialog dg_popup2 = new PopupDialog(mActivity, R.layout.popup_blur_lens, 0, 185, PopupDialog.LENS_BLUR);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup2, PopupDialog.LENS_BLUR);
							mParentPopup.cancel();
							dg_popup2.show();
							break;
						case 2: //Linear Blur 
							
							mFilter.setType(EffectFilter.LINEAR_BLUR);
							mFilter.init();
							mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
							mParentPopup.cancel();
							mRootView.updateActionBar(1);
							break;
							
						case 3: // Radial Blur
							mFilter.setType(EffectFilter.RADIAL_BLUR);
							mFilter.init();
							mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
							mParentPopup.cancel();
							mRootView.updateActionBar(1);
							break;
						case 4: // Tilt Shift
							
							mRootView.setMode(SelectRegionView.SET_NO_ZOOM);
							mRootView.makeCurrentPreview(mRootView.mObjectSelFilter);
							mFilter.setType(EffectFilter.TILT_SHIFT);
							mFilter.init();
							
							mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
							mParentPopup.cancel();
							mRootView.updateActionBar(1);
							
							mRootView.touch_state = 1;
							break;
						}
					}
				}
				return false;
			}
		}
		return false;
	}
}
