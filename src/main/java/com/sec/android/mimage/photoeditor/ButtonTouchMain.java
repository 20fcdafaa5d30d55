/*
 * Drives the twelve-button main edit menu: the buttons are found by id in the activity and all
 * share one synchronized onTouch. Each touch event first cancels any open popup and, based on the
 * activity's action bar type, reverts or cancels pending work. It then tracks the press through
 * down, move and up. On an up over the button that went down, it runs that button's action in
 * three passes. The first switch handles direct actions (selection type, inversion, rotate, scale,
 * crop). The second builds a popup dialog with a ButtonTouch helper. The third shows the popup and
 * records it. setChangeView rebinds the buttons after the views change, setSelectCase fakes a
 * marquee tap, and onDestroy drops all references.
 */
package com.sec.android.mimage.photoeditor;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

class ButtonTouchMain implements View.OnTouchListener {

	/**
	 * Must match the length of editMenuKey, since the constructor and setChangeView index
	 * editMenuKey with it.
	 */
	final int EDIT_MENU_KEY_NUM = 12;
    /**
     * An id's position here is the index every switch in onTouch tests. For example, 0 is
     * R.id.menu_marquee, 4 is R.id.menu_slt_size_back, 8 is R.id.menu_crop and 11 is
     * R.id.menu_tools.
     */
    private int [] editMenuKey = { R.id.menu_marquee,      R.id.menu_new_select,    R.id.menu_add_slt, R.id.menu_subtract_slt, R.id.menu_slt_size_back, R.id.menu_invers_slt,
    		                       R.id.menu_rotation,   R.id.menu_scale,     R.id.menu_crop,    R.id.menu_color,
    		                       R.id.menu_effect,     R.id.menu_tools      };
    /**
     * Drawables taken from each button when the list is built, held at the same index as in
     * mButtons.
     */
    private Drawable []	src = null;
    private PhotoEditorMainActivity  mActivity = null;
    private ObjectSelFilter mObjectSelFilter = null;
    private SelectRegionView mImageView = null;
    /**
     * Kept in editMenuKey order, so indexOf(v) gives the switch index in onTouch.
     */
    ArrayList<ImageView>	mButtons = new ArrayList<ImageView>();

//popups within menu start 
    public ButtonTouchEffect    mButtonTouchEffect = null;
    private ButtonTouchColor    mButtonTouchColor  = null;
    private ButtonTouchRotate   mButtonTouchRotate = null;
    private ButtonTouchSelectMode mButtonTouchSelectMode =null;
    private ButtonTouchTools    mButtonTouchTools  = null;
    public ButtonTouchScale    mButtonTouchScale   = null;
//popups within menu end 
    
    private ButtonTouchSeekBarCtrlDlg mSlideCtrl    = null;
    
    /**
     * True from a button's ACTION_DOWN until its ACTION_UP; setIdleIcons uses it to tell whether a
     * press is in progress.
     */
    private boolean	mBtClk = false;
    /**
     * Index recorded on ACTION_DOWN; the release only acts when the button under ACTION_UP has the
     * same index.
     */
    private int mBtPos;

    /**
     * The popup opened by the last release; the next touch event cancels it.
     */
    PopupDialog mCurrentDialog = null;
    PopupDialog mScaleDialog   = null;
	/**
	 * Index of the button whose popup was opened last, or -1. The marquee branch tests for 0.
	 */
	public int current_Dialog = -1;

	public int[] geteditMenuKeys() {
		
		return editMenuKey;
	}
	public ButtonTouchSelectMode getButtonTouchSelectMode()
	{
		return mButtonTouchSelectMode;
	}

    public ButtonTouchMain(PhotoEditorMainActivity activity) {
        mActivity = activity;
        mObjectSelFilter = activity.mObjectSelFilter;
        mImageView = activity.mImageView; 
        
        for (int i = 0; i < EDIT_MENU_KEY_NUM; i++) {
        	mButtons.add((ImageView) activity.findViewById(editMenuKey[i]));
        }

        Drawable[] s = new Drawable[EDIT_MENU_KEY_NUM];
        for (int i = 0; i < mButtons.size(); i ++) {
    		ImageView   bt = mButtons.get(i);
    		s[i] = bt.getDrawable();
    	}
        src = s;

        // Every button routes its touches to this one listener, and the button at index 4 also
        // gets a color filter.
        for (int i = 0; i < mButtons.size(); i ++) {
    		ImageView   bt = mButtons.get(i);
    		bt.setOnTouchListener(this);
    		
    		if (i == 4)
    			bt.setColorFilter(0x80000000);
    	}
    }
    
    /**
     * Rebuilds mButtons and src from fresh findViewById lookups, then sets the listener again. The
     * marquee icon is also changed to match the filter's current selection mode.
     */
    public void setChangeView() {
    	
    	// i never increments, so each pass removes the first element until the list is empty.
    	for (int i = 0; i < mButtons.size(); ) {
    		mButtons.remove(i);
    	}
        
        for (int i = 0; i < EDIT_MENU_KEY_NUM; i++) {
        	mButtons.add((ImageView) mActivity.findViewById(editMenuKey[i]));
        }
        
        Drawable[] s = new Drawable[EDIT_MENU_KEY_NUM];
        for (int i = 0; i < mButtons.size(); i ++) {
    		ImageView   bt = mButtons.get(i);
    		// If the mode matches none of the four constants, the marquee keeps its current
    		// drawable.
    		if (i == 0) {
    			// icon of the marquee button follows the current selection mode
    			if (mObjectSelFilter.getMode() == ObjectSelFilter.MODE_RECT) {
    				bt.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_ic_s_marquee_normal));
    			} else if (mObjectSelFilter.getMode() == ObjectSelFilter.MODE_CIRCLE) {
    				bt.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_ic_c_marquee_normal));
    			} else if (mObjectSelFilter.getMode() == ObjectSelFilter.MODE_LASSO) {
    				bt.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_ic_lasso_normal));
    			} else if (mObjectSelFilter.getMode() == ObjectSelFilter.MODE_MAG) {
    				bt.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_ic_rub_normal_1));
    			}
    		}
    		s[i] = bt.getDrawable();
    	}
        src = s;

        for (int i = 0; i < mButtons.size(); i ++) {
    		ImageView   bt = mButtons.get(i);
    		bt.setOnTouchListener(this);
    		
    		if (i == 4)
    			bt.setColorFilter(0x80000000);
    	}
    }

    public void setIdleIcons() {
    	// With no press in progress, each helper that exists is reset to idle. During a press, the
    	// press flag is cleared instead and every button is un-pressed, and the helpers are left
    	// alone.
    	if (mBtClk == false) {
    		if (mButtonTouchEffect != null) {
    			mButtonTouchEffect.setIdle();
    		}
    		if (mButtonTouchColor != null) {
    			mButtonTouchColor.setIdle();
    		}
    		if (mButtonTouchRotate != null) {
    			mButtonTouchRotate.setIdle();
    		}
    		if (mButtonTouchSelectMode != null) {
    			mButtonTouchSelectMode.setIdle();
    		}
    		if (mButtonTouchTools != null) {
    			mButtonTouchTools.setIdle();
    		}
    		if (mButtonTouchScale != null) {
    			mButtonTouchScale.setIdle();
    		}
    	} else {
    		mBtClk = false;
    		for (int i = 0; i < mButtons.size(); i++) {
    			mButtons.get(i).setPressed(false);
    		}
    	}
    }

    public void setSelectCase(int selectCase) {
   		// Stores the select case, then sends a synthetic ACTION_DOWN and ACTION_UP at (0,0) to the
   		// marquee button. The down marks it pressed, no move follows, and the up acts as a full
   		// tap in onTouch. That tap reads getSelectCase when it picks the action bar type.
   		ImageView marqueeButton = (ImageView) mActivity.findViewById(editMenuKey[0]);
    	mObjectSelFilter.setSelectCase(selectCase);
    	long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(
            downTime,
            eventTime, 
            MotionEvent.ACTION_DOWN, 
            0, 
            0,
            0
        );
        marqueeButton.dispatchTouchEvent(event);
        mActivity.setActionBarTitle(R.string.selection);
        event = MotionEvent.obtain(
            downTime,
            eventTime,
            MotionEvent.ACTION_UP,
            0,
            0,
            0
        );
        marqueeButton.dispatchTouchEvent(event);
    }

    /**
     * Clears the src entries up to the current button count before the list is emptied, then drops
     * the other references.
     */
    public void onDestroy() {
        mActivity = null;
        mObjectSelFilter = null;
        mImageView = null;
        mButtonTouchEffect = null;
        mButtonTouchColor  = null;
        mButtonTouchRotate = null;
        mButtonTouchSelectMode = null;
        mButtonTouchTools  = null;
        mButtonTouchScale  = null;
        mSlideCtrl         = null;

        int length = mButtons.size();
		
        for (int i = 0; i < length; i ++) {
    		src[i] = null;
    	}
		for (int i = 0; i < mButtons.size(); ) {
    		mButtons.remove(i);
    	}
        mButtons = null;
        mCurrentDialog = null;
        mScaleDialog = null;
        editMenuKey = null;
    }
    
	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {
		// Until the activity reports the image as loaded, every event is consumed with no effect.
		if (!mActivity.onloadimageState){
			return true;
		}
        ImageView   iv = (ImageView)v;
        PopupDialog dg_popup = null;
        // Fetches the filter and view from the activity again if they were cleared.
        if (mObjectSelFilter == null) {
        	mObjectSelFilter = mActivity.mObjectSelFilter;
        }
        if (mImageView == null) {
        	mImageView = mActivity.mImageView;
        }

        // Runs on every event, not only ACTION_DOWN, so touching any menu button closes the popup
        // opened from this menu.
        if (mCurrentDialog != null) {
        	mCurrentDialog.cancel();
        	current_Dialog  = -1;
        }
        
        // With an activity-level popup open, it is cancelled and cleared. Action bar type 0 then
        // refreshes the applied image with false, type 1 runs the cancel item, and other types do
        // nothing more.
        if (mActivity.mCurrentPopupDialog != null) {
        	mActivity.mCurrentPopupDialog.cancel();
        	mActivity.mCurrentPopupDialog = null;
        	
			switch (mActivity.getActionBarType()) {
			case 0:
    			mImageView.updateAppliedImage(false);
    			break;
    		case 1:
    			mActivity.onOptionsItemSelected(R.id.photoeditor_menu_cancel);
    			break;
			}
        } else if (mActivity.getActionBarType() >= 1) {
        	switch (mButtons.indexOf(v)) {
        	case 6:
        	case 7:
        	case 8:
        	case 9:
        	case 10:
        	case 11:
        		switch (mActivity.getActionBarType()) {
        		case 1:
        			mActivity.onOptionsItemSelected(R.id.photoeditor_menu_cancel);
        			break;
        		}
    		break;
        	}
        }
        
        // Plays the click, marks the button pressed, starts the press and records its index. It
        // also cancels the effect helper's own dialog if it has one.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	v.playSoundEffect(SoundEffectConstants.CLICK);
            v.setPressed(true);
            mBtClk = true;
            mBtPos = mButtons.indexOf(v);
         
            if ( mButtonTouchEffect != null ) {
                if ( mButtonTouchEffect.mCurrentDialog != null )    {
                   mButtonTouchEffect.mCurrentDialog.cancel();
                    }
                }
        }  
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        	int left = v.getLeft();
    		int right = v.getRight();
    		int top = v.getTop();
    		int bottom = v.getBottom();
    		int posX = (int)event.getX();
    		int posY = (int)event.getY();
    		// Event coordinates are relative to the view, so the bounds are its width and height.
    		// Example: a 100-pixel-wide button with x = 120 is un-pressed, and the later ACTION_UP
    		// does nothing. The strict > 0 test also treats x = 0 as outside.
    		if (posX > 0 && posX < right - left && posY > 0 && posY < bottom - top) {
    			v.setPressed(true);
    		} else {
    			v.setPressed(false);
    		}
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
       	
        	if (mBtClk == true) {
        		mBtClk = false;
        	}
            // Acts only if the finger stayed on the button and the release lands on the button
            // that went down.
            if (v.isPressed()) {
            	v.setPressed(false);
                int btPos = mButtons.indexOf(v);
                if (mBtPos == btPos) {
                	// First switch: actions that open no popup from this block.
                	switch (btPos) {
                	// Buttons 1, 2 and 3 set the selection type and highlight their own parent
                	// layout, clearing the other two. This keeps exactly one of the three
                	// highlighted.
                	case 1: {
                		mObjectSelFilter.resetObjectsel();
            	        mObjectSelFilter.setType(ObjectSelFilter.SELECT_NEW);
        				mImageView.setFilterPreview(null, SelectRegionView.OBJECTSEL_MODE);
            	        mImageView.invalidate();
            	        mActivity.invalidateOptionsMenu();

        	            LinearLayout l = (LinearLayout) v.getParent();
        	            l.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_select_bg));
        	            LinearLayout l1 = (LinearLayout) mButtons.get(2).getParent();
        	            l1.setBackgroundColor(Color.TRANSPARENT);
        	            LinearLayout l2 = (LinearLayout) mButtons.get(3).getParent();
        	            l2.setBackgroundColor(Color.TRANSPARENT);	                			
                		break;
                	}
                	case 2: {
                		mObjectSelFilter.setType(ObjectSelFilter.SELECT_ADD);
        	            LinearLayout l = (LinearLayout) v.getParent();
        	            l.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_select_bg));
        	            LinearLayout l1 = (LinearLayout) mButtons.get(1).getParent();
        	            l1.setBackgroundColor(Color.TRANSPARENT);
        	            LinearLayout l2 = (LinearLayout) mButtons.get(3).getParent();
        	            l2.setBackgroundColor(Color.TRANSPARENT);	                			
                		break;
                	}
                	case 3: {
                		mObjectSelFilter.setType(ObjectSelFilter.SELECT_SUB);
        	            LinearLayout l = (LinearLayout) v.getParent();
        	            l.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_select_bg));
        	            LinearLayout l1 = (LinearLayout) mButtons.get(1).getParent();
        	            l1.setBackgroundColor(Color.TRANSPARENT);
        	            LinearLayout l2 = (LinearLayout) mButtons.get(2).getParent();
        	            l2.setBackgroundColor(Color.TRANSPARENT);	                			
                		break;
                	}
                	case 5:
                		// Pauses the view's path thread around the inversion, with a 30 ms sleep
                		// after the pause. An interrupt during the sleep is only printed, and the
                		// inversion still runs.
                		if (mImageView.mPathThread != null) mImageView.mPathThread.pauseWork();
		    	        try
		    	        {
				    	    Thread.sleep(30);
		    	        } catch (InterruptedException e)
		    	        {
		    	            e.printStackTrace();
		    	        }
		                mImageView.setFilterPreview(null, SelectRegionView.OBJECTSEL_MODE);
		                mObjectSelFilter.inverseObjectsel();
		                if (mImageView.mPathThread != null) mImageView.mPathThread.resumeWork();
	                	mActivity.mMode = 5;
		                mActivity.invalidateOptionsMenu();

	                	break;
                		
                	case 6:
                		// Rotate sets the action bar to 4 and disables the done button.
                		mActivity.mImageView.setMode(SelectRegionView.ROTATE_MODE);
                		mImageView.updateActionBar(4);
                		mActivity.mMode = 6;
		    			mActivity.setDoneButton(false);
		                break;
                	case 7:
                		// Scale builds its popup and helper here and sets the action bar type to
                		// 2. The third switch does not list 7, so this dialog is not shown or
                		// recorded as mCurrentDialog.
                		mScaleDialog = new PopupDialog(mActivity, R.layout.popup_scale, 347, -215, PopupDialog.SCALE);
                		mButtonTouchScale = new ButtonTouchScale(mActivity, mScaleDialog);
                    	mActivity.setActionBarType(2);
                    	mImageView.setMode(SelectRegionView.SCALE_MODE);
                    	mImageView.invalidate();
		                mActivity.invalidateOptionsMenu();
                		mActivity.mMode = 7;
                    	break;
                	case 8:
                		// Crop sets the action bar type to 1, so a later touch on buttons 6 to 11
                		// will cancel the crop.
                		mActivity.setActionBarType(1);
                    	mImageView.setMode(SelectRegionView.CROP_MODE);
                    	mImageView.invalidate();
		                mActivity.invalidateOptionsMenu();
		                mActivity.mMode = 8;
                    	break;
                	default:
                		break;
                	}
                	// Second switch: builds the popup and its helper for buttons that open one.
                	switch (mButtons.indexOf(v)) {
                	case 0:
                		// show the selection buttons
                		for (int i = 1; i <= 5; i++) {
                			mButtons.get(i).setVisibility(View.VISIBLE);
                			if (i == 4) {
                				ImageView slt_size = (ImageView)mActivity.findViewById(R.id.menu_slt_size);
                				slt_size.setVisibility(View.VISIBLE);
                			}
                		}
                    	// On the first marquee use, the notice is shown unless the user opted out,
                    	// and the selection starts as new. The filter is initialised if isInit
                    	// returns -1. The action bar becomes type 1 for select case 0 and type 3
                    	// otherwise. No popup is built, so dg_popup stays null.
                    	if (mObjectSelFilter.isFirst()) {
                    		NotifyDialog n = new NotifyDialog(mActivity, R.layout.popup_notify, NotifyDialog.SELECT);
	                		if (!n.isDoNotShow())
	                    		n.show();
	        	            mImageView.setFilterPreview(null, SelectRegionView.OBJECTSEL_MODE);
	        	            mObjectSelFilter.setMode(mObjectSelFilter.getMode());
	                 		mActivity.enableButton();
	                 		mObjectSelFilter.setType(ObjectSelFilter.SELECT_NEW);
	                 		if (mObjectSelFilter.isInit() == -1)
	                 			mObjectSelFilter.init();
	                 		
	                 		if (mObjectSelFilter.getSelectCase() == 0) {
                    			mActivity.setActionBarType(1);
	                 		} else {
                    			mActivity.setActionBarType(3);
	                 		}
	        	            LinearLayout l = (LinearLayout) mButtons.get(1).getParent();
	        	            l.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.photoeditor_menu_select_bg));
	        	            LinearLayout l1 = (LinearLayout) mButtons.get(2).getParent();
	        	            l1.setBackgroundColor(Color.TRANSPARENT);
	        	            LinearLayout l2 = (LinearLayout) mButtons.get(3).getParent();
	        	            l2.setBackgroundColor(Color.TRANSPARENT);	                			
	        	            mActivity.invalidateOptionsMenu();
                    	} else if ( current_Dialog == 0 ) {  
						   current_Dialog = -1; 
						} else {
	        	            current_Dialog = 0;
	        	            mImageView.setFilterPreview(null, SelectRegionView.OBJECTSEL_MODE);
	                		dg_popup = new PopupDialog(mActivity, R.layout.popup_select_mode, 
	                		                 -400, -250, PopupDialog.MARQUEE);
	                		dg_popup.takeKeyEvents(true);
	                		mButtonTouchSelectMode = new ButtonTouchSelectMode(mActivity, dg_popup, iv);
	                	}
		                mActivity.mMode = 0;
                		break;
                	case 4:
		          		current_Dialog  = 4;
                		dg_popup = new PopupDialog(mActivity, R.layout.popup_select_brush_size, -300, 190, PopupDialog.SELECT_SIZE);
                		mSlideCtrl = new ButtonTouchSeekBarCtrlDlg(mActivity, dg_popup, PopupDialog.SELECT_SIZE);
		                mActivity.mMode = 4;
                		break;

                	case 9:
		          		current_Dialog  = 9;
                		dg_popup = new PopupDialog(mActivity, R.layout.popup_color, 370, 80, PopupDialog.COLOR);
                		mButtonTouchColor = new ButtonTouchColor(mActivity, dg_popup);
                		mActivity.mMode = 9;
                		break;
                	case 10:
		          		current_Dialog  = 10;
                		dg_popup = new PopupDialog(mActivity, R.layout.popup_effect, 360, 210, PopupDialog.EFFECT);
                		mButtonTouchEffect = new ButtonTouchEffect(mActivity, dg_popup);
                		mActivity.mMode = 10;
                		break;
                	case 11:
                  		current_Dialog  = 11;
                		dg_popup = new PopupDialog(mActivity, R.layout.popup_tools, 360, 240, PopupDialog.TOOLS);
                		mButtonTouchTools = new ButtonTouchTools(mActivity, dg_popup);
                		break;
                	default:
                		break;
                	}
                	
                	// Third switch: shows the popup built above and records it as mCurrentDialog.
                	// When dg_popup is null, mCurrentDialog becomes null. For 0, 4, 9 and 10,
                	// mMode is set to the button index; tools leaves mMode unchanged.
                	switch (mButtons.indexOf(v)) {
                	case 0:
                	case 4:
                	case 9:
                	case 10:
		                mActivity.mMode = mButtons.indexOf(v);
                		if (dg_popup != null)    {
                			dg_popup.show();
                			
                		}
                		mCurrentDialog = dg_popup;
                		break;
                	case 11:
                		if (dg_popup != null) {
                			dg_popup.show();
                		}
			                mCurrentDialog = dg_popup;
                		break;
                	default:
                		break;
                	}
		
                	// Every acted-on release except the tools button re-enables the activity's
                	// buttons.
                	if (mButtons.indexOf(v) != 11) {
                		mActivity.enableButton();
                	}
                }
            }
        }
    	// Consumes every event, so the menu buttons never see default click handling.
    	return true;
	}
	

}
