/*
 * Turns the three frame buttons in a popup into controls that render a frame onto the edited
 * image. The constructor finds the buttons by id in the popup, registers this object as both their
 * touch and key listener, and attaches a dismiss listener to the popup. A touch applies a frame
 * when it goes down and up on the same button, and an ENTER key-down applies one too; both call
 * makeFrameBitmap with the button's index. Dismissing the popup returns the view to normal mode
 * and runs the editor's cancel item.
 */
package com.sec.android.mimage.photoeditor;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ButtonTouchFrame implements View.OnTouchListener, View.OnKeyListener {
    /**
     * The order of these ids fixes the index passed to makeFrameBitmap: 0, 1 or 2. mButton and
     * mIsClicked are sized from this array.
     */
    private int			mFilterFrameBtResID[] = { R.id.popup_instant_film,      R.id.popup_matte,      R.id.popup_solid_border };
    private LinearLayout		mButton[];
    private SelectRegionView		mRootView;
    private PhotoEditorMainActivity  mActivity            = null;
    /**
     * Set on ACTION_DOWN so that only the touched button is true, then checked on ACTION_UP.
     */
    private boolean		mIsClicked[] = new boolean[mFilterFrameBtResID.length];
	boolean 			mNeedCancel = false;

    PopupDialog mParentPopup = null;	
    ButtonTouchSeekBarCtrlDlg mSlideCtrl    = null;

    /**
     * Index of the frame last applied by the ENTER key, or -1 before any. The touch path never
     * changes it.
     */
    private int mCurrentIdx = -1;
	
    public ButtonTouchFrame(PhotoEditorMainActivity activity, PopupDialog dg_popup) {
    	DissmissListener	dismiss;
    	mRootView = activity.mImageView;
    	mActivity = activity;
    	
    	mButton = new LinearLayout[mFilterFrameBtResID.length];
    	for (int i = 0; i < mFilterFrameBtResID.length; i++) {
    		// The popup layout must hold all three ids, because the result is dereferenced on the
    		// next line.
    		mButton[i] = (LinearLayout)dg_popup.findViewById(mFilterFrameBtResID[i]);
    		mButton[i].setOnTouchListener(this);
    		mButton[i].setOnKeyListener(this);
    	}
    	mActivity.mImageData.setOriginalDraw();
    	dismiss = new DissmissListener();
    	dg_popup.setOnDismissListener(dismiss);
    }
    class DissmissListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Leaves frame mode, restores the app title, then asks the editor view to cancel, so
            // frame changes go through its cancel path.
            mRootView.setMode(SelectRegionView.NORMAL_MODE);
            mActivity.setActionBarTitle(R.string.app_name);
            mRootView.getEditorView().onOptionsItemSelected(R.id.photoeditor_menu_cancel);
        }
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
			for (int i = 0; i < mButton.length; i++) {
				if (mButton[i].equals(v))
					mIsClicked[i] = true;
				else 
					mIsClicked[i] = false;
			}
			
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = 0; i < mButton.length; i++) {
				// The mIsClicked check means an ACTION_UP with no matching ACTION_DOWN on this
				// button applies nothing.
				if (mButton[i].equals(v) && mIsClicked[i] == true) {
					mNeedCancel = true;
					switch (i) {
        			case 0:
        				mActivity.getImageData().makeFrameBitmap(i);
        				break;
        			case 1:
        				mActivity.getImageData().makeFrameBitmap(i);
        				break;
        			case 2:
        				mActivity.getImageData().makeFrameBitmap(i);
        				break;
					}
        			mRootView.setFilterPreview(null, SelectRegionView.FRAME_MODE);
        			// switch the action bar to the applied state
        			mRootView.updateActionBar(1);
        		}
			}
			
		}
    	// Returns true for every action, including moves and cancels, so the button consumes the
    	// whole gesture.
    	return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
        	if(keyCode == KeyEvent.KEYCODE_ENTER) {
    			for (int i = 0; i < mButton.length; i++) {
    				if (mButton[i].equals(v)) {
    					// A second ENTER on the frame already applied confirms with the done item
    					// instead of rendering again. Example: ENTER on button 1 renders frame 1
    					// and sets mCurrentIdx to 1; the next ENTER on button 1 calls done.
    					if (i == mCurrentIdx) {
    						mActivity.onOptionsItemSelected(R.id.photoeditor_menu_done);
    						return true;
    					}
    					mCurrentIdx = i;
    					mNeedCancel = true;
    					switch (i) {
            			case 0:
            				mActivity.getImageData().makeFrameBitmap(i);
            				break;
            			case 1:
            				mActivity.getImageData().makeFrameBitmap(i);
            				break;
            			case 2:
            				mActivity.getImageData().makeFrameBitmap(i);
            				break;
    					}
            			mRootView.setFilterPreview(null, SelectRegionView.FRAME_MODE);
            			// switch the action bar to the applied state
            			mRootView.updateActionBar(1);
    				}
    			}
        	}
        }
		// Returns false even after it acts, so the key event still reaches the view's default
		// handling.
		return false;
	}
	
}
