/*
 * Handles the color adjustment popup, with eight buttons such as auto adjust, exposure, saturation
 * and temperature. Each button has a paired label, and the two are matched by array index. A touch
 * release, or an Enter key press, turns that button's label white and sets the shared
 * ColorFilter's type and init. Auto adjust cancels this popup and renders the auto-adjusted
 * preview immediately. Each other option rebuilds the current preview, opens a slider popup driven
 * by ButtonTouchSeekBarCtrlDlg, sets the action bar title, and only then cancels this popup.
 * Dismissing this popup clears mSlideCtrl and, when mNeedCancel is set, sends the editor's cancel
 * menu action.
 */
package com.sec.android.mimage.photoeditor;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class ButtonTouchColor implements android.view.View.OnTouchListener, android.view.View.OnKeyListener {

	private PhotoEditorMainActivity mActivity;
	private ColorFilter mFilter;
	private SelectRegionView mRootView;
	private LinearLayout mButton[];
	/**
	 * Paired by index with mColorBtTextResID; index i selects case i in onTouch and onKey. The
	 * last entry gets the focus_2 background.
	 */
	private int mColorBtResID[] = {R.id.popup_auto_adjust, R.id.popup_exposure, R.id.popup_saturation, R.id.popup_contrast,
			R.id.popup_brightness, R.id.popup_hue, R.id.popup_grayscale, R.id.popup_temperature};
	private int mColorBtTextResID[] = {R.id.popup_text_auto_adjust, R.id.popup_text_exposure, R.id.popup_text_saturation, R.id.popup_text_contrast,
			R.id.popup_text_brightness, R.id.popup_text_hue, R.id.popup_text_grayscale, R.id.popup_text_temperature};
	/**
	 * Labels matched to mButton by index. The selected label's text color is set to white.
	 */
	private TextView mButtonView[];
	/**
	 * The color popup itself. It is cancelled when an option is chosen.
	 */
	PopupDialog mThisDialog = null;
	/**
	 * Read when this popup is dismissed: if true, the editor's cancel action runs and the flag is
	 * cleared.
	 */
	boolean mNeedCancel = false;
	ButtonTouchSeekBarCtrlDlg mSlideCtrl = null;
	/**
	 * Once true, later touch releases on a pressed button return false before any option is
	 * handled. Nothing in this class clears it, so for one instance only the first such release
	 * selects an option.
	 */
	private boolean mIsFirstUp = false;

	/**
	 * Constructor method
	 * Binds the color option buttons and their labels of the popup.
	 * 
	 * @param activity : PhotoEditorMainActivity
	 * @param dg_popup : Popup dialog holding the color buttons
	 */
	public ButtonTouchColor(PhotoEditorMainActivity activity, PopupDialog dg_popup) {
		
		mRootView = activity.mImageView;
		mActivity = activity;
		mFilter = mActivity.mColorFilter;
	
		mButtonView = new TextView[mColorBtTextResID.length];
		// Both arrays are sized from the label list, and one loop indexes both ID lists. Each list
		// holds eight entries, and the two must stay the same length.
		mButton = new LinearLayout[mColorBtTextResID.length];
		
		for (int i = 0; i < mColorBtTextResID.length; i++) {	
			mButtonView[i] = (TextView) dg_popup.findViewById(mColorBtTextResID[i]);
			mButton[i] = (LinearLayout) dg_popup.findViewById(mColorBtResID[i]);
			
			mButton[i].setOnTouchListener(this);
			mButton[i].setOnKeyListener(this);
		}

		DialogInterface.OnDismissListener DissmissListener1 = new DissmissListener();
		dg_popup.setOnDismissListener(DissmissListener1);
		this.mThisDialog = dg_popup;
	}

	class DissmissListener implements DialogInterface.OnDismissListener {
		public void onDismiss(DialogInterface dialog) {
			if (mNeedCancel) {
				 // When mNeedCancel is set, dismissing the popup routes a cancel through the
				 // editor view's menu handler.
				 mRootView.getEditorView().onOptionsItemSelected(R.id.photoeditor_menu_cancel);
				mNeedCancel = false;
			}
			// The slider controller is dropped on every dismissal, including the one caused when a
			// slider popup replaces this dialog.
			mSlideCtrl = null;
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		int posX, posY; 
		final int right, left, top, bottom;
		
		// Stays null for auto adjust, which has no slider popup. That is what makes the swap step
		// after the switch skip that case.
		PopupDialog dg_popup = null;
		
		
		
		// Press highlights the touched button and clears the others. Unlike the release path, it
		// keeps no per-button clicked flag.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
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
			v.setPressed(true);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			left  = v.getLeft();
			right = v.getRight();
			top   = v.getTop();
			bottom= v.getBottom();
			
			posX = (int) event.getX();
			posY = (int) event.getY();
			// Coordinates are relative to v and compared with its width and height. Leaving the
			// bounds unpresses v and clears all highlights, so the later release is ignored.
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
		} else if (event.getAction() == MotionEvent.ACTION_UP ) {
			if (v.isPressed()) {
				v.setPressed(false);
				// This check comes before any option is handled, so once mIsFirstUp is true, v is
				// unpressed and the event is reported as not handled.
				if(mIsFirstUp) {
					return false;
				}
				mIsFirstUp = true;
				for (int i = 0; i < mButton.length; i++) {
					if (mButton[i].equals(v)) {
						// Marks the chosen option's label in white before its action runs.
						mButtonView[i].setTextColor(0xffffffff);
						switch (i) {
						case 0: // Auto
							
							// Auto adjust cancels this dialog first, then puts the preview in
							// color mode and sets the title. Only after rebuilding the preview
							// does it set AUTO_ADJUST, init, compute the color preview and request
							// a preview draw.
							mThisDialog.cancel();
							mRootView.setFilterPreview(mFilter, SelectRegionView.COLOR_MODE);
							mRootView.updateActionBar(1);
							mActivity.setActionBarTitle(R.string.autoadjustment);
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							mFilter.setType(ColorFilter.AUTO_ADJUST);
							mFilter.init();
							mFilter.doPreviewColor();
							mActivity.getImageData().setPreviewDraw();
							
							break;
						case 1: // Exposure
							
							// Each slider option follows the same order: set the type and init,
							// then rebuild the current preview from mObjectSelFilter. After that
							// it creates the popup and its controller, and sets the title.
							mFilter.setType(ColorFilter.EXPOSURE);
							mFilter.init();
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							
							// The layout and PopupDialog constant differ per option. The other
							// arguments, 0 and 185, are the same for every color option.
							dg_popup = new PopupDialog(mActivity, R.layout.popup_color_exposure, 0, 185, PopupDialog.EXPOSURE);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.EXPOSURE);
							mActivity.setActionBarTitle(R.string.exposure);
							
							break;
						case 2: // Saturation

							mFilter.setType(ColorFilter.SATURATION);
							mFilter.init();
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							
							dg_popup = new PopupDialog(mActivity, R.layout.popup_color_saturation, 0, 185, PopupDialog.SATURATION);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.SATURATION);
							mActivity.setActionBarTitle(R.string.saturation);
							break;
							
						case 3: // Contrast

							mFilter.setType(ColorFilter.CONTRAST);
							mFilter.init();
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							
							dg_popup = new PopupDialog(mActivity, R.layout.popup_color_contrast, 0, 185, PopupDialog.CONTRAST);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.CONTRAST);
							mActivity.setActionBarTitle(R.string.contrast);
							break;
							
						case 4: // Brightness

							mFilter.setType(ColorFilter.BRIGHTNESS);
							mFilter.init();
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							
							dg_popup = new PopupDialog(mActivity, R.layout.popup_color_brightness, 0, 185, PopupDialog.BRIGHTNESS);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.BRIGHTNESS);
							mActivity.setActionBarTitle(R.string.brightness);
							break;
							
						case 5: // Hue
							
							mFilter.setType(ColorFilter.HUE);
							mFilter.init();
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							
							dg_popup = new PopupDialog(mActivity, R.layout.popup_color_hue, 0, 185, PopupDialog.HUE);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.HUE);
							mActivity.setActionBarTitle(R.string.hue);
							break;
						case 6: // Grayscale
							
							mFilter.setType(ColorFilter.GRAYSCALE);
							mFilter.init();
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							
							dg_popup = new PopupDialog(mActivity, R.layout.popup_color_grayscale, 0, 185, PopupDialog.GRAYSCALE);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.GRAYSCALE);
							mActivity.setActionBarTitle(R.string.gray);
							break;
						case 7: // Temperature
							mFilter.setType(ColorFilter.TEMPERATURE);
							mFilter.init();
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							
							dg_popup = new PopupDialog(mActivity, R.layout.popup_color_temperature, 0, 185, PopupDialog.TEMPERATURE);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.TEMPERATURE);
							mActivity.setActionBarTitle(R.string.temperature);
							break;
						}
						
						// A slider popup replaces this one. Cancelling triggers DissmissListener,
						// which sets mSlideCtrl to null.
						if(dg_popup != null)
						{
							mThisDialog.cancel();
							dg_popup.show();
						}
					}
				}
			}
		}
		// Every touch event is consumed, except a pressed release after the first one, which
		// returns false.
		return true;
	}

	/**
	 * Enter runs the same option actions as a touch release, but is not limited by mIsFirstUp. It
	 * returns false, so the key event is not consumed.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER :
				// Recreated for each key press, so auto adjust again leaves it null and no popup
				// swap happens.
				PopupDialog dg_popup = null;
				
				for (int i = 0; i < mButton.length; i++) {
					if (mButton[i].equals(v)) {
						mButtonView[i].setTextColor(0xffffffff);
						switch (i) {
						case 0: // Auto
							
							mThisDialog.cancel();
							mRootView.setFilterPreview(mFilter, SelectRegionView.COLOR_MODE);
							mRootView.updateActionBar(1);
							mActivity.setActionBarTitle(R.string.autoadjustment);
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							mFilter.setType(ColorFilter.AUTO_ADJUST);
							mFilter.init();
							mFilter.doPreviewColor();
							mActivity.getImageData().setPreviewDraw();
							break;
						case 1: // Exposure
							
							mFilter.setType(ColorFilter.EXPOSURE);
							mFilter.init();
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							dg_popup = new PopupDialog(mActivity, R.layout.popup_color_exposure, 0, 185, PopupDialog.EXPOSURE);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.EXPOSURE);
							mActivity.setActionBarTitle(R.string.exposure);
							break;
						case 2: // Saturation

							mFilter.setType(ColorFilter.SATURATION);
							mFilter.init();
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							
							dg_popup = new PopupDialog(mActivity, R.layout.popup_color_saturation, 0, 185, PopupDialog.SATURATION);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.SATURATION);
							mActivity.setActionBarTitle(R.string.saturation);
							break;
							
						case 3: // Contrast

							mFilter.setType(ColorFilter.CONTRAST);
							mFilter.init();
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							
							dg_popup = new PopupDialog(mActivity, R.layout.popup_color_contrast, 0, 185, PopupDialog.CONTRAST);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.CONTRAST);
							mActivity.setActionBarTitle(R.string.contrast);
							break;
							
						case 4: // Brightness

							mFilter.setType(ColorFilter.BRIGHTNESS);
							mFilter.init();
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							
							dg_popup = new PopupDialog(mActivity, R.layout.popup_color_brightness, 0, 185, PopupDialog.BRIGHTNESS);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.BRIGHTNESS);
							mActivity.setActionBarTitle(R.string.brightness);
							break;
							
						case 5: // Hue
							
							mFilter.setType(ColorFilter.HUE);
							mFilter.init();
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							
							dg_popup = new PopupDialog(mActivity, R.layout.popup_color_hue, 0, 185, PopupDialog.HUE);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.HUE);
							mActivity.setActionBarTitle(R.string.hue);
							break;

						case 6: // Grayscale

							mFilter.setType(ColorFilter.GRAYSCALE);
							mFilter.init();
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							
							dg_popup = new PopupDialog(mActivity, R.layout.popup_color_grayscale, 0, 185, PopupDialog.GRAYSCALE);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.GRAYSCALE);
							mActivity.setActionBarTitle(R.string.gray);
							break;
							
						case 7: // Temperature
							mFilter.setType(ColorFilter.TEMPERATURE);
							mFilter.init();
							
							mActivity.mImageView.makeCurrentPreview(mActivity.mImageView.mObjectSelFilter);
							
							dg_popup = new PopupDialog(mActivity, R.layout.popup_color_temperature, 0, 185, PopupDialog.TEMPERATURE);
							mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.TEMPERATURE);
							mActivity.setActionBarTitle(R.string.temperature);
							break;
						}
						if(dg_popup != null)
						{
							mThisDialog.cancel();
							dg_popup.show();
						}
					}
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Clears button highlights only; label text colors set on selection are left unchanged.
	 */
	public void setIdle() {
		for (int i = 0; i < mButton.length; i++) {
			mButton[i].setBackgroundColor(0x00000000);
		}
	}

}
