/*
 * Connects three buttons in a popup, found by the resource IDs in mFilterDistortBtResID, to the
 * editor's EffectFilter and preview view. A touch release inside a button or an Enter key press
 * maps the button's index to an action. Index 0 or 1 sets filter type 28 or 29, turns zoom off,
 * builds a preview, cancels the parent popup and opens a seek-bar popup with mode 37 or 38, whose
 * controller is stored in mSlideCtrl. Index 2 sets type 30 and applies the preview at once.
 * Pressed buttons get their label shadow removed, and dismissing the popup resets another
 * handler's labels.
 */
package com.sec.android.mimage.photoeditor;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ButtonTouchDistort implements View.OnTouchListener, View.OnKeyListener {

    private PhotoEditorMainActivity mActivity;
    private EffectFilter mFilter;
    private SelectRegionView mRootView;
    /**
     * Parallel to mFilterDistortBtResID, so a button's array index is the index that onTouch and
     * onKey switch on.
     */
    private LinearLayout mButton[];
    private TextView mTotalText[];
    private int[] mFilterDistortBtResID = { R.id.popup_distort_spherize, R.id.popup_distort_twirl,
            R.id.popup_distort_mirror};
    private int[] mTextFullResID = { R.id.popup_distort_spherize_text, R.id.popup_distort_twirl_text,
            R.id.popup_distort_mirrorl_text};
    PopupDialog mParentPopup = null;
    ButtonTouchSeekBarCtrlDlg mSlideCtrl = null;
    /**
     * Latch for touch releases: once set, nothing in this class clears it, so each instance
     * performs at most one touch-triggered action.
     */
    private boolean mIsFirstUp = false;

    /**
     * Leaves every array and reference null; setIdle checks for that, but ButtonTouchTextReset and
     * the button actions would dereference them.
     */
    public ButtonTouchDistort() {
    }

    /**
     * dg_popup must contain every ID in both arrays, because findViewById returns null for a
     * missing ID and the listener setup would then throw.
     */
    public ButtonTouchDistort(final PhotoEditorMainActivity activity, PopupDialog dg_popup, PopupDialog ParentPopup) {
        mRootView = activity.mImageView;
        mActivity = activity;
        mFilter = mActivity.mEffectFilter;

        mButton = new LinearLayout[mFilterDistortBtResID.length];
        mTotalText = new TextView[mTextFullResID.length];
        for (int j = 0; j < mTextFullResID.length; j++) {
            mTotalText[j] = (TextView) dg_popup.findViewById(mTextFullResID[j]);
        }

        for (int i = 0; i < mFilterDistortBtResID.length; i++) {
            mButton[i] = (LinearLayout) dg_popup.findViewById(mFilterDistortBtResID[i]);
            mButton[i].setOnTouchListener(this);
            mButton[i].setOnKeyListener(this);
        }
        DialogInterface.OnDismissListener DissmissListener1 = new DissmissListener();
        dg_popup.setOnDismissListener(DissmissListener1);
        mParentPopup = ParentPopup;
        // Starts every label with the shadow that ButtonTouchTextPress later removes.
        ButtonTouchTextReset();
    }

    public void ButtonTouchTextReset() {
        for (int i = 0; i < mTotalText.length; i++) {
            mTotalText[i].setShadowLayer(0.2f, 1.0f, 1.0f, Color.BLACK);
        }
    }

    public void ButtonTouchTextPress(int index) {
        // A shadow color of 0 is fully transparent, which hides the shadow and marks this label as
        // the pressed one.
        mTotalText[index].setShadowLayer(0.2f, 1.0f, 1.0f, 0);
    }

    public void setSildeCtrl(ButtonTouchSeekBarCtrlDlg ctrl) {
        mSlideCtrl = ctrl;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int left = v.getLeft();
            int right = v.getRight();
            int top = v.getTop();
            int bottom = v.getBottom();
            int posX = (int) event.getX();
            int posY = (int) event.getY();
            // Event coordinates are relative to the view, so the bounds are 0 to the width and
            // height. Example: for a 200-pixel-wide button, posX 210 counts as outside and clears
            // the pressed state. Exactly 0 also counts as outside.
            if (posX <= 0 || posX >= right - left || posY <= 0 || posY >= bottom - top) {
                ButtonTouchTextReset();
                v.setPressed(false);
            } else {
                v.setPressed(true);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A button that lost its pressed state by being dragged off during ACTION_MOVE is
            // skipped here, so releasing outside does nothing.
            if (v.isPressed() == true) {
                ButtonTouchTextReset();
                v.setPressed(false);
                // Only the first release is handled
                if (mIsFirstUp == true) {
                    return false;
                } else {
                    mIsFirstUp = true;
                }

                for (int i = 0; i < mButton.length; i++) {
                    // The match is by instance, so the loop index, not any ID, selects the case.
                    if (mButton[i].equals(v)) {
                        ButtonTouchTextPress(i);
                        switch (i) {
                            case 0:
                                PopupDialog dg_popup_spherize;
                                mActivity.setActionBarType(1);
                                mRootView.setMode(SelectRegionView.SET_NO_ZOOM);
                                mRootView.makeCurrentPreview(mRootView.mObjectSelFilter);
                                mFilter.setType(28);
                                mFilter.init();
                                // The distort popup is cancelled before the seek-bar popup is
                                // shown; onKey creates the controller first and then cancels.
                                mParentPopup.cancel();
                                // The trailing 37 is passed to both the popup and its controller;
                                // the two must match for this button.
                                dg_popup_spherize = new PopupDialog(mActivity, R.layout.popup_custom_seekbar,
                                        DialogsPosition.getProgressPos().x, DialogsPosition.getProgressPos().y,
                                        37);
                                mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup_spherize,
                                        37);
                                dg_popup_spherize.show();
                                break;
                            case 1:
                                PopupDialog dg_popup_twirl;
                                mActivity.setActionBarType(1);
                                mRootView.setMode(SelectRegionView.SET_NO_ZOOM);
                                mRootView.makeCurrentPreview(mRootView.mObjectSelFilter);
                                mFilter.setType(29);
                                mFilter.init();

                                mParentPopup.cancel();
                                dg_popup_twirl = new PopupDialog(mActivity, R.layout.popup_custom_seekbar,
                                        DialogsPosition.getProgressPos().x, DialogsPosition.getProgressPos().y,
                                        38);
                                mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup_twirl,
                                        38);
                                dg_popup_twirl.show();
                                break;
                            case 2:
                                mFilter.setType(30);
                                mFilter.init();
                                mRootView.updateActionBar(6);
                                // Unlike the first two cases, no seek-bar popup opens here; the
                                // action bar and options menu are refreshed so the applied effect
                                // shows immediately.
                                mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
                                mParentPopup.cancel();
                                mActivity.invalidateOptionsMenu();
                                break;
                        }
                    }
                }
            }
        }
        // Returning true for every event, ACTION_DOWN included, keeps later MOVE and UP events for
        // this gesture coming to this listener.
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The key path repeats the touch actions but does not call setActionBarType, change label
        // shadows or check mIsFirstUp, so Enter can trigger an action repeatedly.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            for (int i = 0; i < mButton.length; i++) {
                if (mButton[i].equals(v)) {
                    PopupDialog dg_popup;

                    switch (i) {
                        case 0:
                            mRootView.setMode(SelectRegionView.SET_NO_ZOOM);
                            mRootView.makeCurrentPreview(mRootView.mObjectSelFilter);
                            mFilter.setType(28);
                            mFilter.init();
                            dg_popup = new PopupDialog(mActivity, R.layout.popup_custom_seekbar,
                                    DialogsPosition.getProgressPos().x, DialogsPosition.getProgressPos().y,
                                    37);
                            mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup,
                                    37);
                            mParentPopup.cancel();
                            dg_popup.show();
                            break;
                        case 1:
                            mRootView.setMode(SelectRegionView.SET_NO_ZOOM);
                            mRootView.makeCurrentPreview(mRootView.mObjectSelFilter);
                            mFilter.setType(29);
                            mFilter.init();
                            dg_popup = new PopupDialog(mActivity, R.layout.popup_custom_seekbar,
                                    DialogsPosition.getProgressPos().x, DialogsPosition.getProgressPos().y,
                                    38);
                            mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup,
                                    38);
                            mParentPopup.cancel();
                            dg_popup.show();

                            break;
                        case 2:
                            mFilter.setType(30);
                            mFilter.init();
                            mRootView.updateActionBar(6);
                            mRootView.setFilterPreview(mFilter, SelectRegionView.EFFECT_MODE);
                            mParentPopup.cancel();
                            mActivity.invalidateOptionsMenu();
                            break;
                    }
                }
            }
        }
        // Returning false lets the view's default key handling also see the event.
        return false;
    }

    /**
     * Returns whichever controller was set last: by setSildeCtrl or by a button action, or null if
     * neither has happened.
     */
    public ButtonTouchSeekBarCtrlDlg getSilideCtrl() {
        return mSlideCtrl;
    }

    class DissmissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // The effect handler may not exist yet, so its labels are reset only when it is
            // present.
            if (mActivity.mButtonTouchMain.mButtonTouchEffect != null) {
                mActivity.mButtonTouchMain.mButtonTouchEffect.resetTextView();
            }
            // mButton and mTotalText were sized and filled in the constructor, so clearing this
            // array does not affect them.
            mFilterDistortBtResID = null;
        }
    }

    /**
     * Clears every button's background, skipping empty slots, and does nothing when the buttons
     * were never created.
     */
    public void setIdle() {
        if (mButton != null) {
            for (int i = 0; i < mButton.length; i++) {
                if (mButton[i] == null) {
                    continue;
                }
                mButton[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
