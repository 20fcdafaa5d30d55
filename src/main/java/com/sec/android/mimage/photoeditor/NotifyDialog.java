/*
 * Shows a one-time introduction dialog for one of four editor tools, and the type chosen at
 * construction picks the title, the text and a preference key. If the checkbox is ticked when OK
 * is pressed, the app's current versionCode is stored under that key in the "PhotoEditor"
 * preferences. isDoNotShow returns true only while the stored value is at least the current
 * versionCode, so the dialog shows again after an update that raises the versionCode. For
 * COPY_TO_ANOTHER, OK also puts the region view into TOOL_MODE.
 */
package com.sec.android.mimage.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class NotifyDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * These values double as indexes into keys, so they must stay 0 to 3 in the same order as that
	 * array.
	 */
	static final int SELECT = 0;
	static final int GHOST = 1;
	static final int SPEED_LINE = 2;
	static final int COPY_TO_ANOTHER = 3;
	
	private String[] keys = new String[] {"Select","Ghost","SPEED_LINE","COPY_TO_ANOTHER"};
	private Context mContext = null;
	private Button mButton = null;
	private NotifyDialog mThis = null;
	private SelectRegionView mImageView = null;
	private int mType;
	
	public NotifyDialog(PhotoEditorMainActivity activity, int layoutResId, int type){
		super(activity);

		// The application context is used for the package info and preference lookups.
		mContext = activity.getApplicationContext();
		mImageView = activity.mImageView;
		
		//Disable the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(layoutResId);
		//Change windows to not dim
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		TextView title = (TextView) findViewById(R.id.popup_notify_title);
		TextView content = (TextView) findViewById(R.id.popup_notify_content);
		
		mType = type;
		switch(type){
			case SELECT: 
				title.setText(R.string.selection);
				content.setText(R.string.introduction_new_selection);
				break;
			case GHOST: 
				title.setText(R.string.ghost_effect);
				content.setText(R.string.introduction_ghost_effect);
				break;
			case SPEED_LINE: 
				title.setText(R.string.speedline_effect);
				content.setText(R.string.introduction_speedline_effect);
				break;
			case COPY_TO_ANOTHER: 
				title.setText(R.string.copy_to_another);
				content.setText(R.string.introduction_copy_to_another);
				break;
			// An unknown type keeps the layout's own text, but the type must still be 0 to 3
			// because isDoNotShow and onClick index keys with it.
			default:
				break;
		}
		
		
		
		mThis = this;
		mButton = (Button)findViewById(R.id.btn_notify_ok);
		mButton.setOnClickListener(this);


		CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox);
		// Only plays the click sound on press; returning false lets the checkbox toggle as usual.
		checkbox.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.playSoundEffect(SoundEffectConstants.CLICK);  
					break;
				}
				return false;
			}
		});
		
	}

	/**
	 * A missing key reads 0, so this is false on first use. For example, stored 5 with versionCode
	 * 5 gives true, and after an update to 6 it gives false. A failed package lookup also gives
	 * false.
	 */
	public boolean isDoNotShow() {
		boolean ret = false;
	    try {
	        final PackageInfo packageInfo =  mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
	        final int versionCode = packageInfo.versionCode;
	        final SharedPreferences settings = mContext.getSharedPreferences("PhotoEditor", 0);
	        final int viewedChangelogVersion = settings.getInt(keys[mType], 0);
	
	        if (viewedChangelogVersion < versionCode) 
	        	ret = false;
	        else 
	        	ret = true;
	        
	    } catch (PackageManager.NameNotFoundException e) {
	        Log.w( "Unable to get version code. Will not show changelog", e);
	        
	    }
	    
	    return ret;
	}
	
	public void checkChangeVersion(String key) {
	    try {
	        final PackageInfo packageInfo =  mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
	        final int versionCode = packageInfo.versionCode;

	        final SharedPreferences settings = mContext.getSharedPreferences("PhotoEditor", 0);

	        final int viewedChangelogVersion = settings.getInt(key, 0);

	        // Writes only when the stored value is lower, so the saved version never goes down;
	        // commit writes synchronously.
	        if (viewedChangelogVersion < versionCode) {	
	            final SharedPreferences.Editor editor = settings.edit();
	            editor.putInt(key, versionCode);
	            editor.commit();
	        }

	    } catch (PackageManager.NameNotFoundException e) {
	        Log.w( "Unable to get version code. Will not show changelog", e);
	    }
	}
	
	public void onClick(View v)  {
		CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox);
		
		// When the box is unticked, nothing is stored and the dialog keeps showing.
		if (checkbox.isChecked()) {
			checkChangeVersion(keys[mType]);
		}
		mThis.cancel();
		
		if(mType==COPY_TO_ANOTHER)
			mImageView.setMode(SelectRegionView.TOOL_MODE);
	}
}
