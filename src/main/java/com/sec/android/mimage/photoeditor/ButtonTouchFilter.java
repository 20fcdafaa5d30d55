/*
 * Handles taps and Enter presses on the seven choices of the filter popup. Choosing a choice sets
 * the shared EffectFilter type to FILTER_START plus the button's index, previews it in effect mode
 * on the image view and updates the action bar. Dismissing the popup returns the view to normal
 * mode, restores the app title and sends the cancel menu action to the editor view.
 */
package com.sec.android.mimage.photoeditor;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

class ButtonTouchFilter implements View.OnTouchListener, View.OnKeyListener {
	/**
	 * The index i of a button selects filter type FILTER_START + i, so this order fixes which
	 * filter each button applies.
	 */
	private int[] mFilterFilterBtResID = { R.id.popup_lomo, R.id.popup_softglow, R.id.popup_invert,
			R.id.popup_graduated_filter, R.id.popup_faded_colours, R.id.popup_sepia, R.id.popup_beauty };
	/**
	 * Set to true whenever a filter has been previewed.
	 */
	boolean mNeedCancel = false;
	private LinearLayout[] mButton;
	private boolean[] mIsClicked = new boolean[mFilterFilterBtResID.length];
	private PhotoEditorMainActivity mActivity;
	private EffectFilter mFilter;
	private SelectRegionView mRootView;
	/**
	 * Index of the filter last chosen by Enter, or -1 if none; taps do not update it.
	 */
	private int mCurrentIdx = -1;

	public ButtonTouchFilter(PhotoEditorMainActivity activity, PopupDialog dg_popup, PopupDialog parent_Popup) {
		mRootView = activity.mImageView;
		mActivity = activity;

		mFilter = mActivity.mEffectFilter;
		mButton = new LinearLayout[mFilterFilterBtResID.length];

		for (int i = 0; i < mFilterFilterBtResID.length; i++) {
			mButton[i] = (LinearLayout) dg_popup.findViewById(mFilterFilterBtResID[i]);
			mButton[i].setOnTouchListener(this);
			mButton[i].setOnKeyListener(this);
		}

		DialogInterface.OnDismissListener dismissListener = new DissmissListener();
		dg_popup.setOnDismissListener(dismissListener);
	}

	class DissmissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// The cancel action is sent on every dismiss, including after a filter has been
			// confirmed.
			mRootView.setMode(SelectRegionView.NORMAL_MODE);
			mActivity.setActionBarTitle(R.string.app_name);
			mRootView.getEditorView().onOptionsItemSelected(R.id.photoeditor_menu_cancel);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			for (int i = 0; i < mButton.length; i++) {
				if (mButton[i].equals(v)) {
					mIsClicked[i] = true;
				} else {
					mIsClicked[i] = false;
				}
			}
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = 0; i < mButton.length; i++) {
				if (mButton[i].equals(v)) {
					if (mIsClicked[i] == true) {
						mNeedCancel = true;
						mFilter.setType(EffectFilter.FILTER_START + i);
						mRootView.setFilterPreview(mFilter,SelectRegionView.EFFECT_MODE);
						mRootView.updateActionBar(1);
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			for (int i = 0; i < mButton.length; i++) {
				if (mButton[i].equals(v)) {
					// a second press on the same filter confirms it
					if(i == mCurrentIdx)
					{
						// Example: Enter on sepia (index 5) previews it and stores 5; a second
						// Enter on sepia sends the done action to the activity.
						mActivity.onOptionsItemSelected(R.id.photoeditor_menu_done);
						return true;
					}
					else{
						mCurrentIdx = i;
						mNeedCancel = true;
						mFilter.setType(EffectFilter.FILTER_START + i);
						mRootView.setFilterPreview(mFilter,SelectRegionView.EFFECT_MODE);
						mRootView.updateActionBar(1);
					}
				}
			}
		} else {
			return false;
		}
		return false;
	}
}
