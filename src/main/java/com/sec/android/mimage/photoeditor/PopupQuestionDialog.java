/*
 * Asks whether to save before opening the gallery or capturing a picture, and routes the three
 * buttons back to the activity. setType picks the question text and stores which follow-up action
 * a save or a refusal should trigger.
 */
package com.sec.android.mimage.photoeditor;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

class PopupQuestionDialog extends Dialog implements View.OnClickListener
{
	private Button mButtonOk = null;
	private Button mButtonNo = null;
	private Button mButtonCancel = null;
	private PhotoEditorMainActivity mActivity = null;
	/**
	 * -1 until setType is called; any value other than the open or capture codes makes No behave
	 * like Cancel.
	 */
	private int mActionType = -1;
	
	public PopupQuestionDialog(PhotoEditorMainActivity activity, int resId)
	{ 		
		super(activity); 

		mActivity = activity;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(resId);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		mButtonOk = (Button)findViewById(R.id.popup_question_btn_yes);
		mButtonNo = (Button)findViewById(R.id.popup_question_btn_no);
		mButtonCancel = (Button)findViewById(R.id.popup_question_btn_cancel);

		mButtonOk.setOnClickListener(this);
		mButtonNo.setOnClickListener(this);
		mButtonCancel.setOnClickListener(this);
	}
	
	/**
	 * Drops the button and activity references; after this, onClick matches no button and does
	 * nothing.
	 */
	public void destroy4exit() 
	{
		mButtonOk = null;
		mButtonNo = null;
		mButtonCancel = null;
		mActivity = null;
	}
	
	public void setType(int action_type)
	{
		mActionType = action_type;
		TextView t = (TextView)findViewById(R.id.filename_edit);
		// Other action types leave the layout's text unchanged.
		if  (action_type == PopupSaveDialog.OPEN_AFTHER_SAVE) 		t.setText(R.string.alert_dialog_want_to_save_before_open);
		else if	(action_type == PopupSaveDialog.CAPTURE_AFTHER_SAVE)	t.setText(R.string.alert_dialog_want_to_save_before_capture);
	}
	
   @Override
	public void onClick(View v) 
   {
	   if (v.equals(mButtonOk)) 
		{
		   	// Yes stores the pending action with the activity and then triggers the save menu
		   	// action.
		   	mActivity.setActionAftherSave(mActionType);
			mActivity.onOptionsItemSelected(R.id.photoeditor_menu_save);
			cancel();
		}
		else if(v.equals(mButtonNo))
		{
			// No skips saving and runs the pending action at once.
			if 		(mActionType == PopupSaveDialog.OPEN_AFTHER_SAVE) mActivity.OpenGallery();
			else if (mActionType == PopupSaveDialog.CAPTURE_AFTHER_SAVE) mActivity.CapturePicture();
			else mActivity.setActionAftherSave(PopupSaveDialog.NOTHING_AFTHER_SAVE);
			cancel();
		}
		else if (v.equals(mButtonCancel)) 
		{
			mActivity.setActionAftherSave(PopupSaveDialog.NOTHING_AFTHER_SAVE);
			cancel();
		}
	}	
}
