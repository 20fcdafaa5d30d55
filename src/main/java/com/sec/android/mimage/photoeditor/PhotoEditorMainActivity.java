/*
 * Runs a photo editor in one Activity that shows either a launcher screen or an editing workspace
 * for an image read from a content or file Uri. Loading decodes the image on worker threads while
 * the calling thread polls shared flags, keeps it near MAX_IMAGE_SIZE pixels, applies the EXIF
 * rotation, and then builds ImageData, FileData, the four filters, FrameView, SelectRegionView and
 * ButtonTouchMain around it. mMode and mActionBarType drive the bottom buttons, the action bar and
 * the popups. The Done, Cancel, Next, Undo and Redo listeners move the view between modes and
 * record or restore history through FileData. Handlers created with the Activity carry view
 * updates out of doDone when it runs inside an AsyncTask.
 */
package com.sec.android.mimage.photoeditor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrovio.xiv.XIVCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Registered by setEditorView as the touch listener of the main layout, so onTouch sees every
 * event on the editing area before SelectRegionView-specific handlers are called.
 */
public class PhotoEditorMainActivity extends Activity implements View.OnTouchListener{
	
	/**
	 * Post-save actions kept in mSaveActionType and handed to the save dialogs. onBackPressed uses
	 * CLOSE_AFTHER_SAVE for an edited image, and the open and capture menu items give
	 * OPEN_AFTHER_SAVE and CAPTURE_AFTHER_SAVE to the question dialog before acting.
	 */
	final public static int NOTHING_AFTHER_SAVE = 0;
	final public static int OPEN_AFTHER_SAVE = 1;
	final public static int CAPTURE_AFTHER_SAVE = 2;
	final public static int CLOSE_AFTHER_SAVE = 3;
	
	private String TAG = "EDITORVIEW";
		
	boolean DEMO = false;
	
	/**
	 * Pixel-count ceiling used by all three load paths. The sample size is the truncated square
	 * root of pixels / 1,920,000, and a decoded bitmap still above the ceiling is shrunk by a
	 * Matrix. An image of exactly 1600 x 1200 has 1,920,000 pixels and passes unchanged.
	 */
	private final int MAX_IMAGE_SIZE = 1920000;
	/**
	 * Current image and its preview and mask state, shared by the filters, FileData, FrameView and
	 * SelectRegionView. The load paths replace it, and destroyMemory, onPrepareNewImage and
	 * onPrepareResumeImage release it.
	 */
	public ImageData mImageData = null;
	
	/**
	 * Per-image filters bound to mImageData with setData; every image change in
	 * updateImageAndFilterData rebinds them, and the teardown methods call destroy4exit on each.
	 */
	EffectFilter mEffectFilter = null;
	ColorFilter mColorFilter = null;
	ObjectSelFilter mObjectSelFilter = null;
	SelectRegionView mImageView = null;
	FrameView mFrameView = null;
	ToolFilter mToolFilter = null;
	FileData mFileData = null;
	
	/**
	 * Chooses which action-bar layout or menu onPrepareOptionsMenu builds; written by
	 * setActionBarType and reset to ACTIONBAR_NORMAL by doDone and mCancelListener.
	 */
	int mActionBarType = 0;
	/**
	 * Current editing mode taken from the constants below; enableButton switches on it to decide
	 * the state of each bottom button.
	 */
	int mMode;
	
	ButtonTouchMain mButtonTouchMain = null;
	
	boolean mIsEdited = false;
	boolean mIsTrySave = false;
	
	/**
	 * Number of edit menu keys scanned in onKeyUp; enableButton likewise walks mButtons from index
	 * 0 to 11.
	 */
	final int EDIT_MENU_KEY_NUM = 12;
	private long mStartTime;
	private long mEndTime;
	/**
	 * Values of mMode. For ROTATION, SCALE, CROP, TOOLS and auto-adjust COLOR the value equals the
	 * index of the only bottom button enableButton leaves visible, e.g. ROTATION is 6 and only
	 * mButtons.get(6) keeps its visible state.
	 */
	final int MARQUEE = 0;
	final int NEW_SELECT = 1;
	final int ADD_SELECT = 2;
	final int SUB_SELECT = 3;
	final int SELECT_SIZE = 4;
	final int INV_SELECT = 5;
	final int ROTATION = 6;
	final int SCALE = 7;
	final int CROP = 8;
	final int COLOR = 9;
	final int EFFECT = 10;
	final int TOOLS = 11;
	final int NORMAL = 12;
	
	/**
	 * Values of mActionBarType. onPrepareOptionsMenu maps NORMAL, SCALE, NEXT_CANCEL, ROTATION and
	 * COPY_TO_ANOTHER to their own layout or menu, and any other value, DONE_CANCEL included, to
	 * the done/cancel layout.
	 */
	final int ACTIONBAR_NORMAL = 0;
	final int ACTIONBAR_DONE_CANCEL = 1;
	final int ACTIONBAR_SCALE = 2;
	final int ACTIONBAR_NEXT_CANCEL = 3;
	final int ACTIONBAR_ROTATION = 4;
	final int ACTIONBAR_COPY_TO_ANOTHER = 5;

	/**
	 * Select-case codes compared with ObjectSelFilter.getSelectCase in mNextListener to send a
	 * finished selection into copy-to-another, copy-to-original or the eraser.
	 */
	final int TOOLS_COPY_TO_ANOTHER = 11;
	final int TOOLS_COPY_TO_ORIGINAL = 12;
	final int TOOLS_ERASER = 13;
	
	/**
	 * Request codes routed by onActivityResult. REQUEST_CODE_GALLERY loads a second image for
	 * copy-to-another, GALLERY_OPEN and CAMERA replace the edited image, and the two LAUNCHER
	 * codes open a Uri through setEditorView.
	 */
	final int REQUEST_CODE_GALLERY = 0;
	final int REQUEST_CODE_GALLERY_OPEN = 1;
	final int REQUEST_CODE_CAMERA = 2;
	final int LAUNCHER_REQUEST_CODE_CAMERA = 3;
	final int LAUNCHER_REQUEST_CODE_GALLERY = 4;
	
	/**
	 * Popup opened by this Activity outside ButtonTouchMain; the menu, save and options paths
	 * cancel it and null it so only one such popup stays open.
	 */
	public PopupDialog mCurrentPopupDialog = null;
	
	private LinearLayout mMainView = null;
	private LinearLayout mFrameLayout;
	private LinearLayout mImageLayout;
	
	/**
	 * Items cached by onPrepareOptionsMenu only when the copy-to-another menu is inflated. The
	 * transform, erase and undo cases of onOptionsItemSelected(int) call setEnabled on them, so
	 * that menu must have been prepared first.
	 */
	private MenuItem doneItem = null;
	private MenuItem transformItem = null;
	private MenuItem eraseItem = null;
	final int TRANSFORM_MODE = 0;
	final int ERASE_MODE = 1;
	/**
	 * Copy-to-another sub-mode, exposed through getModeCopyToAnother and switched by the transform
	 * and erase menu items.
	 */
	private int mModeCopyToAnother = TRANSFORM_MODE;
	
	/**
	 * Cleared on each ACTION_DOWN in onTouch and whenever onPrepareOptionsMenu greys both undo and
	 * redo.
	 */
	boolean mTouchNeedUp = false;
	
	/**
	 * Share handler for the current Uri; recreated on each load and nulled by every teardown path,
	 * so the share item needs a loaded image.
	 */
	public MenuExecutor mMenuExcutor = null;
	private Uri imageUri = null;
	public Uri mCurrentImageUri = null;
	String mEditFileName = null;
	/**
	 * Post-save action passed to each new PopupSaveDialog by mSaveListener; OpenGallery and
	 * CapturePicture reset it to NOTHING_AFTHER_SAVE.
	 */
	private int mSaveActionType = NOTHING_AFTHER_SAVE;
	/**
	 * ContentResolver used for MediaStore queries, opening streams and inserting saved images;
	 * nulled in onDestroy.
	 */
	public ContentResolver cr = null;
	/**
	 * Read by addSelectViewHandler to size the selection-size icon when the image view is added;
	 * set true by setEditorView.
	 */
	private boolean mFirstCreate = true;
	
	PopupQuestionDialog mSaveQuestionDialog = null;
	
	PopupSaveDialog mSaveDialog = null;
	Dialog mCurrentDialog = null;
	
	private PhotoEditorMainActivity mActivity = null;
	
	/**
	 * False after a failed load so onPrepareOptionsMenu returns at once without building a menu;
	 * each load entry point sets it back to true before trying.
	 */
	private boolean resultOnLoadimage = true;
	/**
	 * Set false at the start of each load and true only after every editing object exists; onTouch
	 * consumes events and onOptionsItemSelected(int) does nothing while it is false.
	 */
	public boolean onloadimageState = false; 
	
	private LinearLayout mActionBarUndo = null;
	private LinearLayout mActionBarRedo = null;
	private LinearLayout mActionBarSave = null;
	private LinearLayout mActionBarDone1 = null;
	private LinearLayout mActionBarDone2 = null;
	private LinearLayout mActionBarNext = null;
	private LinearLayout mActionBarCancel1 = null;
	private LinearLayout mActionBarCancel2 = null;
	private LinearLayout mActionBarCancel3 = null;
	private LinearLayout mActionBarCW = null;
	private LinearLayout mActionBarCCW = null;
	private LinearLayout mActionBarHFlip = null;
	private LinearLayout mActionBarVFlip = null;
	private LinearLayout mActionBarTransform = null;
	private LinearLayout mActionBarErase = null;

	
	/**
	 * Launcher screen and the flag that marks it as shown; key, Back, menu and resume handling all
	 * branch on mIsLauncher.
	 */
	public PhotoEditorLaunch mLauncher = null;
	public boolean mIsLauncher = false;
	
	/**
	 * True when the Activity was started with ACTION_SEND. A failed or empty load then finishes
	 * the Activity instead of returning to the launcher, and onResume never takes the rebuild
	 * path.
	 */
	public boolean mOutsideLoading = false;
	public boolean mSaveDialogClk = true;
	
	/**
	 * True while the action bar shows the up arrow, which setActionBarTitle turns on outside
	 * NORMAL_MODE; android.R.id.home acts as Back only when it is set.
	 */
	public boolean mIsActionBarHomeAsUp = false;
	
	/**
	 * Set by the REQUEST_CODE_GALLERY result once a second image is decoded and cleared when
	 * mNextListener starts copy-to-another; mDoneListener runs the copy only while it is true.
	 */
	public boolean mReadyToCopyToAnother = false;
	
	/**
	 * False right after the launcher is shown, so the next onResume does not call show again;
	 * onResume then sets it true so later resumes show the launcher.
	 */
	public boolean mNotLoadLauncher = true;
	
	/**
	 * Handshake with the decode threads: the poller sets mDecodeState false and mDecodeSucc true,
	 * DecodeThread sets mDecodeState when decodeStream returns, and CancelDecodeThread sets
	 * mDecodeSucc false on timeout. Either change ends the 100 ms poll loop, and onBackPressed is
	 * ignored until one happens.
	 */
	public boolean mDecodeState = true;
	public boolean mDecodeSucc = true;
	ProgressDialog mProgressDialog = null;
	/**
	 * Dialog id that onCreateDialog turns into the please-wait ProgressDialog.
	 */
	final int PROGRESS_DONE = 10;
	
	/**
	 * One Toast reused with setText for every message shown through it, created on first use.
	 */
	private Toast mToast = null;
	private int mWaitTime = 0;
	
	/**
	 * Stops at once when external storage is unmounted or low, then makes sure both working
	 * directories exist. An ACTION_SEND intent opens its EXTRA_STREAM image straight into the
	 * editor with mOutsideLoading set; any other intent creates the launcher. In both branches the
	 * action-bar buttons are looked up only after setCustomView, because they live in the inflated
	 * custom view.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		if(MemoryStatus.isExternalStorageUnmounted()){
			if(mToast == null){
				mToast = Toast.makeText(this, R.string.alert_dialog_sdcard_not_available, Toast.LENGTH_SHORT);
			}else{
				mToast.setText(R.string.alert_dialog_sdcard_not_available);
			}
			mToast.show();
			finish();
		}else if(MemoryStatus.checkLowExternalMemory(this)){
			finish();
		}else{
			
			// The hidden .photoeditor and the visible photoeditor directories are created when
			// missing; FileSave registers and CapturePicture writes files in photoeditor.
			File path = new File(Environment.getExternalStorageDirectory()+ File.separator +".photoeditor/");
			if(!path.isDirectory())
				path.mkdirs();
			File path1 = new File(Environment.getExternalStorageDirectory()+ File.separator +"photoeditor/");
			if(!path1.isDirectory())
				path1.mkdirs();
			
			// The application context's resolver is used so the queries do not depend on this
			// Activity instance.
			cr = getApplicationContext().getContentResolver();
			
			
			mOutsideLoading = false;
			
			Intent intent = getIntent();
		    Bundle extras = intent.getExtras();
		    String action = intent.getAction(); 

		    // Without EXTRA_STREAM, mCurrentImageUri stays null and setEditorView then finishes
		    // the Activity, because mOutsideLoading is already true by the time it runs.
		    if(Intent.ACTION_SEND.equals(action)){
		    	if(extras.containsKey(Intent.EXTRA_STREAM)) {
		    		mCurrentImageUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
				}

				setContentView(R.layout.editor);
				mOutsideLoading = true;
				
				// The custom view fills the action bar; DISPLAY_SHOW_CUSTOM with DISPLAY_SHOW_HOME
				// shows it next to the home icon without the up arrow.
				View v = getLayoutInflater().inflate(R.layout.actionbar_layout, null);
				ActionBar ab = getActionBar();
				ab.setCustomView(v, new ActionBar.LayoutParams(
						ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
				ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
				
				mActionBarUndo = (LinearLayout)findViewById(R.id.action_bar_undo);
				mActionBarRedo = (LinearLayout)findViewById(R.id.action_bar_redo);
				mActionBarUndo.setOnClickListener(mUndoListener);
				mActionBarUndo.setOnLongClickListener(mUndoLongListener);
				mActionBarRedo.setOnClickListener(mRedoListener);
				mActionBarRedo.setOnLongClickListener(mRedoLongListener);
				
				mActionBarSave = (LinearLayout)findViewById(R.id.action_bar_save);
				mActionBarSave.setOnClickListener(mSaveListener);
			
				mActionBarDone1 = (LinearLayout)findViewById(R.id.action_bar_done1);
				mActionBarDone1.setOnClickListener(mDoneListener);
				
				mActionBarNext = (LinearLayout)findViewById(R.id.action_bar_next);
				mActionBarNext.setOnClickListener(mNextListener);
				
				mActionBarCancel1 = (LinearLayout)findViewById(R.id.action_bar_cancel1);
				mActionBarCancel1.setOnClickListener(mCancelListener);
				
				mActionBarCancel2 = (LinearLayout)findViewById(R.id.action_bar_cancel2);
				mActionBarCancel2.setOnClickListener(mCancelListener);
				
				mActionBarCW = (LinearLayout)findViewById(R.id.action_bar_rotation_90);
				mActionBarCW.setOnClickListener(mRotateCWListener);
				mActionBarCCW = (LinearLayout)findViewById(R.id.action_bar_rotation_minus_90);
				mActionBarCCW.setOnClickListener(mRotateCCWListener);
				mActionBarHFlip = (LinearLayout)findViewById(R.id.action_bar_horizontal_flip);
				mActionBarHFlip.setOnClickListener(mHFlipListener);
				mActionBarVFlip = (LinearLayout)findViewById(R.id.action_bar_vertical_flip);
				mActionBarVFlip.setOnClickListener(mVFlipListener);

				mActionBarDone2 = (LinearLayout)findViewById(R.id.action_bar_done2);
				mActionBarDone2.setOnClickListener(mDoneListener);
				
				mActionBarTransform = (LinearLayout)findViewById(R.id.action_bar_transform);
				mActionBarTransform.setOnClickListener(mTransformListener);
				mActionBarErase = (LinearLayout)findViewById(R.id.action_bar_erase);
				mActionBarErase.setOnClickListener(mEraseListener);
				
				mActionBarCancel3 = (LinearLayout)findViewById(R.id.action_bar_cancel3);
				mActionBarCancel3.setOnClickListener(mCancelListener);
				
				TextView t = (TextView)findViewById(R.id.action_bar_title_text);
				t.setText(R.string.app_name);
				
				// setEditorView sets the editor layout again and loads the image; the action-bar
				// wiring above must already be done because its failure path may show the
				// launcher.
				setEditorView();

		    }else{
		    	// Launcher path: no image is loaded here, and mNotLoadLauncher is set false so the
		    	// first onResume skips mLauncher.show().
		    	mLauncher = new PhotoEditorLaunch(this, cr);
				mIsLauncher = true;
				
				mNotLoadLauncher = false;
	
				View v = getLayoutInflater().inflate(R.layout.actionbar_layout, null);
				ActionBar ab = getActionBar();
				ab.setCustomView(v, new ActionBar.LayoutParams(
						ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
				ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
				
				mActionBarUndo = (LinearLayout)findViewById(R.id.action_bar_undo);
				mActionBarRedo = (LinearLayout)findViewById(R.id.action_bar_redo);
				mActionBarUndo.setOnClickListener(mUndoListener);
				mActionBarUndo.setOnLongClickListener(mUndoLongListener);
				mActionBarRedo.setOnClickListener(mRedoListener);
				mActionBarRedo.setOnLongClickListener(mRedoLongListener);
				
				mActionBarSave = (LinearLayout)findViewById(R.id.action_bar_save);
				mActionBarSave.setOnClickListener(mSaveListener);
			
				mActionBarDone1 = (LinearLayout)findViewById(R.id.action_bar_done1);
				mActionBarDone1.setOnClickListener(mDoneListener);
				
				mActionBarNext = (LinearLayout)findViewById(R.id.action_bar_next);
				mActionBarNext.setOnClickListener(mNextListener);
				
				mActionBarCancel1 = (LinearLayout)findViewById(R.id.action_bar_cancel1);
				mActionBarCancel1.setOnClickListener(mCancelListener);
				
				mActionBarCancel2 = (LinearLayout)findViewById(R.id.action_bar_cancel2);
				mActionBarCancel2.setOnClickListener(mCancelListener);
				
				mActionBarCW = (LinearLayout)findViewById(R.id.action_bar_rotation_90);
				mActionBarCW.setOnClickListener(mRotateCWListener);
				mActionBarCCW = (LinearLayout)findViewById(R.id.action_bar_rotation_minus_90);
				mActionBarCCW.setOnClickListener(mRotateCCWListener);
				mActionBarHFlip = (LinearLayout)findViewById(R.id.action_bar_horizontal_flip);
				mActionBarHFlip.setOnClickListener(mHFlipListener);
				mActionBarVFlip = (LinearLayout)findViewById(R.id.action_bar_vertical_flip);
				mActionBarVFlip.setOnClickListener(mVFlipListener);

				mActionBarDone2 = (LinearLayout)findViewById(R.id.action_bar_done2);
				mActionBarDone2.setOnClickListener(mDoneListener);
				
				mActionBarTransform = (LinearLayout)findViewById(R.id.action_bar_transform);
				mActionBarTransform.setOnClickListener(mTransformListener);
				mActionBarErase = (LinearLayout)findViewById(R.id.action_bar_erase);
				mActionBarErase.setOnClickListener(mEraseListener);
				
				mActionBarCancel3 = (LinearLayout)findViewById(R.id.action_bar_cancel3);
				mActionBarCancel3.setOnClickListener(mCancelListener);
				
				TextView t = (TextView)findViewById(R.id.action_bar_title_text);
				t.setText(R.string.app_name);
	
		    }
		}
	}

	/**
	 * Repeats the launcher-branch action-bar setup of onCreate for onResume's rebuild path,
	 * creating a fresh PhotoEditorLaunch through its three-argument constructor and invalidating
	 * the options menu so it is prepared again. Unlike onCreate it neither recreates the working
	 * directories nor reads the intent.
	 */
	public void reOnCreate(){
		if(MemoryStatus.isExternalStorageUnmounted()){
			if(mToast == null){
				mToast = Toast.makeText(this, R.string.alert_dialog_sdcard_not_available, Toast.LENGTH_SHORT);
			}else{
				mToast.setText(R.string.alert_dialog_sdcard_not_available);
			}
			mToast.show();
			finish();
		}else if(MemoryStatus.checkLowExternalMemory(this)){
			finish();
		}else{
										
			cr = getApplicationContext().getContentResolver();
			
			//reload launcher
			mLauncher = new PhotoEditorLaunch(this, cr, 0);
			
			// The custom view is inflated again because onPrepareResumeImage has torn down the
			// editor, and every button listener must be reattached to the new views.
			View v = getLayoutInflater().inflate(R.layout.actionbar_layout, null);
			ActionBar ab = getActionBar();
			ab.setCustomView(v, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
			
			mActionBarUndo = (LinearLayout)findViewById(R.id.action_bar_undo);
			mActionBarRedo = (LinearLayout)findViewById(R.id.action_bar_redo);
			mActionBarUndo.setOnClickListener(mUndoListener);
			mActionBarUndo.setOnLongClickListener(mUndoLongListener);
			mActionBarRedo.setOnClickListener(mRedoListener);
			mActionBarRedo.setOnLongClickListener(mRedoLongListener);
			
			mActionBarSave = (LinearLayout)findViewById(R.id.action_bar_save);
			mActionBarSave.setOnClickListener(mSaveListener);
		
			mActionBarDone1 = (LinearLayout)findViewById(R.id.action_bar_done1);
			mActionBarDone1.setOnClickListener(mDoneListener);
			
			mActionBarNext = (LinearLayout)findViewById(R.id.action_bar_next);
			mActionBarNext.setOnClickListener(mNextListener);
			
			mActionBarCancel1 = (LinearLayout)findViewById(R.id.action_bar_cancel1);
			mActionBarCancel1.setOnClickListener(mCancelListener);
			
			mActionBarCancel2 = (LinearLayout)findViewById(R.id.action_bar_cancel2);
			mActionBarCancel2.setOnClickListener(mCancelListener);
			
			mActionBarCW = (LinearLayout)findViewById(R.id.action_bar_rotation_90);
			mActionBarCW.setOnClickListener(mRotateCWListener);
			mActionBarCCW = (LinearLayout)findViewById(R.id.action_bar_rotation_minus_90);
			mActionBarCCW.setOnClickListener(mRotateCCWListener);
			mActionBarHFlip = (LinearLayout)findViewById(R.id.action_bar_horizontal_flip);
			mActionBarHFlip.setOnClickListener(mHFlipListener);
			mActionBarVFlip = (LinearLayout)findViewById(R.id.action_bar_vertical_flip);
			mActionBarVFlip.setOnClickListener(mVFlipListener);

			mActionBarDone2 = (LinearLayout)findViewById(R.id.action_bar_done2);
			mActionBarDone2.setOnClickListener(mDoneListener);
			
			mActionBarTransform = (LinearLayout)findViewById(R.id.action_bar_transform);
			mActionBarTransform.setOnClickListener(mTransformListener);
			mActionBarErase = (LinearLayout)findViewById(R.id.action_bar_erase);
			mActionBarErase.setOnClickListener(mEraseListener);
			
			mActionBarCancel3 = (LinearLayout)findViewById(R.id.action_bar_cancel3);
			mActionBarCancel3.setOnClickListener(mCancelListener);
			
			TextView t = (TextView)findViewById(R.id.action_bar_title_text);
			t.setText(R.string.app_name);

			// Forces onPrepareOptionsMenu to run against the freshly attached action-bar views.
			invalidateOptionsMenu();
	    }
	}
	
	
	
	/**
	 * Switches to the editor layout and loads mCurrentImageUri. With no Uri, or when onLoadImage
	 * fails, it releases all editor objects and either finishes (outside loading) or returns to
	 * the launcher. On success it wires the scale button so a click or the Enter key refreshes the
	 * scale title from the current size and shows the scale dialog.
	 */
	public void setEditorView(){
		// A collection is requested before inflating the layout and decoding a possibly large
		// bitmap.
		System.gc();
		setContentView(R.layout.editor);
		
		mIsLauncher = false;
		
		// mToast is created here only when mActivity is already set; mActivity is assigned further
		// down, in the branch that has a Uri.
		if(mCurrentImageUri == null){
			if(mToast == null){
				if(mActivity != null)
					mToast = Toast.makeText(mActivity, R.string.alert_dialog_cannot_open_image, Toast.LENGTH_SHORT);
			}else{
				mToast.setText(R.string.alert_dialog_cannot_open_image);
			}
			if(mToast != null)
				mToast.show();
			
			// mIsLauncher goes back to true before destroyMemory so menus and keys treat the
			// screen as the launcher.
			mIsLauncher = true;
			
			destroyMemory();
			if(mOutsideLoading){
				finish();
			}else{
				invalidateOptionsMenu();
				mLauncher.show();
				mNotLoadLauncher = false;
				
				destroyMemory();
			}
		}else{
			
			mMainView = (LinearLayout)findViewById(R.id.main_activity_layout);
			mMainView.setOnTouchListener(this);
           
	        // The default result is RESULT_CANCELED with no data.
	        setResult(Activity.RESULT_CANCELED, null);
			
	        mImageLayout = ((LinearLayout) findViewById(R.id.editview));
	        mFrameLayout = ((LinearLayout) findViewById(R.id.frameview));
			// Lets addSelectViewHandler size the selection-size icon after this load.
			mFirstCreate = true;
			mSaveQuestionDialog = new PopupQuestionDialog(this, R.layout.popup_question_save);
			resultOnLoadimage = true;

			if(cr == null){
				Log.e(TAG, "onLoadImage ContentResolver is null.");
			}
			
			// mActivity must be set before onLoadImage, which passes it to FileData, FrameView,
			// MenuExecutor, SelectRegionView and ButtonTouchMain.
			mActivity = this;
			
	        // On failure the menu is suppressed through resultOnLoadimage before the user sees the
	        // toast and the launcher or finish.
	        if(!onLoadImage()){
	        	resultOnLoadimage = false;
	        	
	        	if(mToast == null){
	    			mToast = Toast.makeText(mActivity, R.string.alert_dialog_cannot_open_image, Toast.LENGTH_SHORT);
	    		}else{
	    			mToast.setText(R.string.alert_dialog_cannot_open_image);
	    		}
	    		mToast.show();
	    		
	    		destroyMemory();
	    		if(mOutsideLoading){
	    			finish();
	    		}else{
					mIsLauncher = true;
	    			invalidateOptionsMenu();
	    			mLauncher.show();
	    			mNotLoadLauncher = false;
	    		}

			}else{
				
		        Button btn = (Button)findViewById(R.id.action_bar_scale_btn);
		        btn.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (mButtonTouchMain.mScaleDialog != null) {
							// Width and height are the image size times getScaleScale rounded, and
							// the percent is that factor times 100 truncated. For 1000 x 800 at
							// 0.5 the bar reads "500 x 400" and 50%, and Done is enabled because
							// 50 is not 100.
							setScaleTitle(Math.round(mImageData.getWidth()*mImageData.getScaleScale()), Math.round(mImageData.getHeight()*mImageData.getScaleScale()), (int)(mImageData.getScaleScale()*100));
	
							mButtonTouchMain.mScaleDialog.show();
							mButtonTouchMain.mButtonTouchScale.initScaleCheckBox();
						}
					}
					
				});
		        
		        // Lets D-pad users open the scale dialog with Enter; only ACTION_DOWN of
		        // KEYCODE_ENTER acts.
		        btn.setOnKeyListener(new View.OnKeyListener() {

					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// if keydown and "enter" is pressed
						if ((event.getAction() == KeyEvent.ACTION_DOWN)
				                && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							if (mButtonTouchMain.mScaleDialog != null) {
								setScaleTitle(Math.round(mImageData.getWidth()*mImageData.getScaleScale()), Math.round(mImageData.getHeight()*mImageData.getScaleScale()), (int)(mImageData.getScaleScale()*100));

								mButtonTouchMain.mScaleDialog.show();
								mButtonTouchMain.mButtonTouchScale.initScaleCheckBox();
							}
			                // False is returned even after handling, so the key event still
			                // reaches other listeners.
			                return false;
			             }
						return false;
					}
					
				});
			}
		}
	}
	
	/**
	 * Releases every editor object and nulls its field, removing child views from the image and
	 * frame layouts before the views themselves are destroyed. Each release is guarded by a null
	 * check, so a second call, or a call in launcher mode where mButtonTouchMain is already null,
	 * skips whatever is gone.
	 */
	public void destroyMemory(){
		mMenuExcutor = null;
		if(mButtonTouchMain != null)
			mButtonTouchMain.onDestroy(); // mButtonTouchMain == null at launcher mode.
		mButtonTouchMain = null;
		if(mImageLayout != null)
			mImageLayout.removeAllViews();
		if(mFrameLayout != null)
			mFrameLayout.removeAllViews();
		
		mFrameLayout = null;
		mImageLayout = null;
		if(mImageView != null)
			mImageView.Destroy();
		mImageView = null;
		if(mFrameView != null)
			mFrameView.destroy4exit();
		mFrameView = null;
		mMainView = null;
		if(mFileData != null)
			mFileData.Destroy();
		mFileData = null;
		if(mObjectSelFilter != null){
			mObjectSelFilter.destroy4exit();
			mObjectSelFilter = null;
		}
		if(mEffectFilter != null){
			mEffectFilter.destroy4exit();
			mEffectFilter = null;
		}
		if(mColorFilter != null){
			mColorFilter.destroy4exit();
			mColorFilter = null;
		}
		if(mToolFilter != null){
			mToolFilter.destroy4exit();
			mToolFilter = null;
		}
		if(mImageData != null){
			mImageData.destroy();
			mImageData = null;
		}
		if(mSaveQuestionDialog != null)
			mSaveQuestionDialog.destroy4exit();
		mSaveQuestionDialog = null;
		if(mSaveDialog != null)
			mSaveDialog.destroy4exit();
		mSaveDialog = null;
		mProgressDialog = null;
		
		// A collection is requested once the large bitmaps and buffers have lost their last
		// references.
		System.gc();
	}

	/**
	 * Tears down the per-image objects before a gallery or camera image replaces the current one,
	 * but keeps mFrameView, both layouts, the dialogs and mProgressDialog. onReLoadImage depends
	 * on mFrameView surviving, because it only calls setParams on it instead of creating a new
	 * one.
	 */
	void onPrepareNewImage(){
		
		if(mImageLayout != null){
			mImageLayout.removeView(mImageView);
		}
		
		if(mObjectSelFilter!=null){
			mObjectSelFilter.destroy4exit();
			mObjectSelFilter = null;
		}
		if(mEffectFilter!=null){
			mEffectFilter.destroy4exit();
			mEffectFilter = null;
		}
		if(mColorFilter!=null){
			mColorFilter.destroy4exit();
			mColorFilter = null;
		}
		if(mToolFilter!=null){
			mToolFilter.destroy4exit();
			mToolFilter = null;
		}
		mMenuExcutor = null;
		if(mFileData != null)
			mFileData.Destroy();
		mFileData = null;
		if(mButtonTouchMain != null)
			mButtonTouchMain.onDestroy();
		mButtonTouchMain = null;
		
		if(mImageView!=null)
			mImageView.Destroy();
		mImageView = null;
		if(mImageData!=null){
			mImageData.destroy();
			mImageData = null;
		}
	}
	
	/**
	 * Like onPrepareNewImage but also destroys mFrameView and drops mProgressDialog, because
	 * onResume follows it with reOnCreate and onLoadImage, which builds a new FrameView.
	 */
	void onPrepareResumeImage(){
		
		if(mImageLayout != null && mImageView != null)
			mImageLayout.removeView(mImageView);
		
		if(mObjectSelFilter!=null){
			mObjectSelFilter.destroy4exit();
			mObjectSelFilter = null;
		}
		if(mEffectFilter!=null){
			mEffectFilter.destroy4exit();
			mEffectFilter = null;
		}
		if(mColorFilter!=null){
			mColorFilter.destroy4exit();
			mColorFilter = null;
		}
		if(mToolFilter!=null){
			mToolFilter.destroy4exit();
			mToolFilter = null;
		}
		mMenuExcutor = null;
		if(mFileData != null)
			mFileData.Destroy();
		mFileData = null;
		if(mButtonTouchMain != null)
			mButtonTouchMain.onDestroy();
		mButtonTouchMain = null;
		
		if(mImageView!=null)
			mImageView.Destroy();
		mImageView = null;
		
		if(mFrameView!=null)
			mFrameView.destroy4exit();
		mFrameView = null;
		
		if(mImageData!=null){
			mImageData.destroy();
			mImageData = null;
		}
		
		mProgressDialog = null;
	}
	
	/**
	 * True only when all ten per-image objects exist; onResume rebuilds the editor when any one of
	 * them is missing.
	 */
	private boolean checkViewLifeState(){
		if(mObjectSelFilter != null && mEffectFilter != null && mColorFilter != null &&
				mToolFilter != null && mMenuExcutor != null && mFileData != null &&
				mButtonTouchMain != null && mImageView != null && mFrameView !=null &&
				mImageData != null){
			return true;
		}else
			return false;
	}
	
	/**
	 * Loads mCurrentImageUri into an editor whose layouts and FrameView already exist, after
	 * onPrepareNewImage, for gallery and camera results. It follows the decode and sizing steps of
	 * onLoadImage, reuses mFrameView rather than creating one, and afterwards restores the marquee
	 * icon and the highlight of the current selection type. It returns false on any failure and
	 * leaves reporting and teardown to the caller.
	 */
	private boolean onReLoadImage(){
		onloadimageState = false;

		mIsEdited = false;
		mIsTrySave = false;
		
		boolean isJpeg = false;
		InputStream stream = null;
		int originalWidth = 0, originalHeight = 0;
		
		String filename = getRealPathFromURI(mCurrentImageUri);

		// "Unknown Jpeg" is the literal getRealPathFromURI returns for a MediaStore row whose DATA
		// column is null; == matches it because string literals are interned. Such images have no
		// file path, so BitmapFactory reads their content stream, here only for the bounds.
		if(filename == "Unknown Jpeg"){
			try{
				stream = cr.openInputStream(mCurrentImageUri);
			} catch (FileNotFoundException e){
				Log.e(TAG, e.toString());
				return false;
			}
			
			BitmapFactory.Options optsResolution = new BitmapFactory.Options();
			optsResolution.inJustDecodeBounds = true;
			// Both threads start after the flags are reset. The loop below sleeps 100 ms per pass
			// until DecodeThread finishes or CancelDecodeThread gives up after 150 of its own 100
			// ms passes, about 15 seconds.
			mDecodeState = false;
			mDecodeSucc = true;
			new CancelDecodeThread(optsResolution).start();
			new DecodeThread(optsResolution, stream, false).start();
			
			// This loop blocks the calling thread for as long as the decode runs.
			while(!mDecodeState && mDecodeSucc){
				synchronized(this){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			try{
				stream.close();
			} catch(IOException e){
				Log.e(TAG, e.toString());
				return false;
			}
			
			if(!mDecodeSucc){
				Log.e("QURAM", "Decoding TimeOut!!");
				return false;
			}
			
			// With inJustDecodeBounds set, BitmapFactory fills outWidth and outHeight without
			// allocating pixels.
			originalWidth = optsResolution.outWidth;
			originalHeight = optsResolution.outHeight;
		}
		else{
			// ParseImageFromFile writes width, height and a type flag into these three slots; a
			// flag of 1 sets isJpeg, which sends decoding through XIVCoder.
			int imageInfo[] = new int[3];
			 
			// A parse that leaves the array at zero is caught by the zero-size test below.
			XIVCoder.ParseImageFromFile(filename, imageInfo, 1);
			originalWidth = imageInfo[0];
			originalHeight = imageInfo[1];
			if(imageInfo[2] == 1)
				isJpeg = true;
		}

 		// A zero dimension means the bounds could not be read, so nothing further is tried.
 		if((originalWidth == 0) || (originalHeight == 0)){
 			return false;
 		}
 		 		
 		int imageSize = originalWidth * originalHeight;
 		// For 4000 x 3000 (12,000,000 pixels) the ratio is 6.25, its square root 2.5, truncated to
 		// 2, so the decode is 2000 x 1500. Images at or under the ceiling give 0 here and are
 		// raised to 1 below.
 		int sampleSize = (int)Math.sqrt(imageSize / (float)MAX_IMAGE_SIZE);
 		
 		float scale = 1.0f;
 		
 		Matrix m = new Matrix();

 		// getRotateDegree gives -1 when there is no path or the EXIF read fails; any value other
 		// than 0, 90, 180 or 270 is reset to 0 and leaves the matrix unrotated.
 		int rotate = getRotateDegree(mCurrentImageUri);
 		if(rotate == 0)
 			m.postRotate(0);
 		else if(rotate == 90){
 			m.postRotate(90);
 		}else if(rotate == 180){
 			m.postRotate(180);
 		}else if(rotate == 270){
 			m.postRotate(270);
 		}else{
 			rotate = 0;
 		}
 		
 		Bitmap bitmap = null;
 		
 		// Below the ceiling the square root is under 1 and truncates to 0, which is not a usable
 		// divisor.
 		if(sampleSize < 1) // image not larger than the limit
 			sampleSize = 1;
 		
 		// XIVCoder decodes only files with a real path that it recognised as JPEG; everything else
 		// goes through BitmapFactory on a content stream.
 		if(filename != "Unknown Jpeg" && isJpeg){
 			// The target bitmap is sized by integer division, e.g. 4000 / 2 = 2000;
 			// DecodeJPEGFromFile returning 0 means the decode failed.
 			bitmap = Bitmap.createBitmap(originalWidth/sampleSize, originalHeight/sampleSize, Bitmap.Config.ARGB_8888);
 			if(XIVCoder.DecodeJPEGFromFile(filename, bitmap, 0, 1, sampleSize) == 0){
	 			return false;
	 		}
 		}
 		else{
 			
 			
	 		try{
	 			stream = cr.openInputStream(mCurrentImageUri);
	 		} catch (FileNotFoundException e){
	 			Log.e(TAG, e.toString());
	 			return false;
	 		}
	 		
	 		// A full decode with the computed sample size into a mutable ARGB_8888 bitmap;
	 		// DecodeThread stores the result in tempBitmap.
	 		BitmapFactory.Options optsResolution = new BitmapFactory.Options();
	 		optsResolution.inJustDecodeBounds = false;
	 		optsResolution.inSampleSize = sampleSize;
	 		optsResolution.inPreferredConfig = Bitmap.Config.ARGB_8888;
	 		optsResolution.inMutable = true;
	 		
	 		mDecodeState = false;
 			mDecodeSucc = true;
 			new CancelDecodeThread(optsResolution).start();
 			new DecodeThread(optsResolution, stream, true).start();
 			
 			while(!mDecodeState && mDecodeSucc){
 				synchronized(this){ 
 					try { 
 						Thread.sleep(100); 
 					} catch (InterruptedException e) { 
 						e.printStackTrace();
 					}
 				}
 			}
 			
 			// tempBitmap is taken over and cleared so a later decode cannot hand back this bitmap
 			// again.
 			bitmap = tempBitmap;
 			tempBitmap = null;
	 			
 			try{
 				stream.close();
 			} catch(IOException e){
 				Log.e(TAG, e.toString());
 				return false;
 			}
 			
 			// A timeout is reported only after the stream is closed.
 			if(!mDecodeSucc){
				Log.e("QURAM", "Decoding TimeOut!!");
				return false;
			}	 		
 		}
 		
 		// A null bitmap, from a failed or cancelled decode, shows the cannot-open toast.
 		if(bitmap == null){
 			Toast.makeText(this, R.string.alert_dialog_cannot_open_image, Toast.LENGTH_SHORT).show();
 			return false;
 		}
 		// scale down
 		imageSize = bitmap.getWidth() * bitmap.getHeight();
 		// Second sizing pass on the decoded size: for 2000 x 1500 (3,000,000 pixels) the factor is
 		// 1,920,000 / 3,000,000 = 0.64 on both axes, giving 1280 x 960. A factor just below 1 is
 		// capped at 0.999.
 		if(imageSize > MAX_IMAGE_SIZE){
 			scale = (float)MAX_IMAGE_SIZE / imageSize;
 			if(scale > 0.999f && scale < 1.0f)
 				scale = 0.999f;
 			m.postScale(scale, scale);
 		}

 		Bitmap b = null;
 		// apply rotation and scale
 		if(rotate != 0 || scale != 1.0f){
 			// The rotated or scaled copy is made only when needed, and the source is recycled
 			// straight after so two full bitmaps do not stay referenced.
 			b = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
 			bitmap.recycle();
 			System.gc();
 			bitmap = b;
 		}
 		
 		// Taps are routed to MyGestureDetector, which clears the selection when a tap lands
 		// outside the mask.
 		GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());
 		
 		if(bitmap == null){
 			Toast.makeText(this, R.string.alert_dialog_cannot_open_image, Toast.LENGTH_SHORT).show();
 			return false;
 		}else{ 		
 			// ImageData is sized against the image layout's declared width and height; FileData
 			// receives the same input buffer and size.
 			mImageData = new ImageData(bitmap, mImageLayout.getLayoutParams().width, mImageLayout.getLayoutParams().height, getResources());

 	 		mFileData = new FileData(mActivity, mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight());
 			
 	 		// The selection filter is initialised and immediately destroyed, the same sequence
 	 		// updateImageAndFilterData runs after each image change.
 	 		mObjectSelFilter = new ObjectSelFilter();
 	 		mObjectSelFilter.setData(mImageData);
     		mObjectSelFilter.init();
             mObjectSelFilter.destroy();
 	 		mEffectFilter = new EffectFilter();
 	 		mEffectFilter.setData(mImageData);
 	 		
 	 		mColorFilter = new ColorFilter();
 	 		mColorFilter.setData(mImageData);
 	 		
 	 		mToolFilter = new ToolFilter();
 	 		mToolFilter.setData(mImageData);
 	 		// Set initial frame data to view.
 	 		mFrameView.setParams(mImageData.getOrgPreviewWidth(), mImageData.getOrgPreviewHeight());
 	 		mMenuExcutor = new MenuExecutor(mActivity, mCurrentImageUri);
 	 		
 	 		mImageView = new SelectRegionView(mActivity, mObjectSelFilter, mFrameView, gestureDetector);
 	 		mImageView.setImageData(mImageData, mImageLayout.getLayoutParams());
 	 		// Adding the view and invalidating the frame are posted to Handlers, so they run from
 	 		// the main looper after this method returns.
 	 		addSelectViewHandler.sendMessage(addSelectViewHandler.obtainMessage());
 	 		mImageView.setFileData(mFileData);
 	 		invalidateFrameViewHandler.sendMessage(invalidateFrameViewHandler.obtainMessage());

 	 		// A stored selection mask is loaded only when DEMO is set.
 	 		if(DEMO){
 	 			getMaskBuffForDemo(mCurrentImageUri);
 	 		}
 	 		// The editor starts in NORMAL mode; ButtonTouchMain is created right after, and
 	 		// enableButton needs it.
 	 		mMode = NORMAL;
 	 		
 	 		mButtonTouchMain = new ButtonTouchMain(mActivity);
 	 		setFileNameinText(mCurrentImageUri);
 	        
 	        // onloadimageState turns true once every object exists, before the marquee and
 	        // selection-type icons are refreshed.
 	        onloadimageState = true;
 	        
 	        // marquee setting
 	 		if(mObjectSelFilter != null){
 	 			// The marquee icon is replaced only for MODE_RECT; other modes keep the layout's
 	 			// drawable.
 	 			ImageView oIv = (ImageView) findViewById(R.id.menu_marquee);
 	 			switch(mObjectSelFilter.getMode()){
 	 				case ObjectSelFilter.MODE_RECT:
 	 					oIv.setImageDrawable(getResources().getDrawable(R.drawable.photoeditor_menu_ic_s_marquee_normal));
 	 					break;
 	 				default:
 	 					break;
 	 			}

 	 			// The layout that matches SELECT_NEW, SELECT_ADD or SELECT_SUB gets the
 	 			// highlighted background; any other type highlights none.
 	 			LinearLayout sl = null;
 	 			switch(mObjectSelFilter.getType()){
 	 			case ObjectSelFilter.SELECT_NEW:
 	 				sl = (LinearLayout)findViewById(R.id.menu_new_select_layout);
 	 				break;
 	 			case ObjectSelFilter.SELECT_ADD:
 	 				sl = (LinearLayout)findViewById(R.id.menu_add_select_layout);
 	 				break;
 	 			case ObjectSelFilter.SELECT_SUB:
 	 				sl = (LinearLayout)findViewById(R.id.menu_sub_select_layout);
 	 				break;
 	 			default:
 	 				break;
 	 			}
 	 			
 	 			if(sl != null)
 	 				sl.setBackgroundDrawable(getResources().getDrawable(R.drawable.photoeditor_menu_select_bg));
 	 		}
 	 		
 	        System.gc();
 	        
 	        

 	        return true;

 	        }
	}
	
	/**
	 * First-time load used by setEditorView and by onResume's rebuild. It decodes
	 * mCurrentImageUri, bounds its size, rotates it per EXIF, then creates ImageData, FileData,
	 * the four filters, a new FrameView, MenuExecutor, SelectRegionView and ButtonTouchMain in
	 * that order, since later objects take earlier ones. It needs mImageLayout and mFrameLayout
	 * for their layout sizes, and returns false on failure for the caller to report.
	 */
	private boolean onLoadImage(){
		
		onloadimageState = false;

		mIsEdited = false;
		mIsTrySave = false;
		
		boolean isJpeg = false;
		InputStream stream = null;
		int originalWidth = 0, originalHeight = 0;
		
		String filename = getRealPathFromURI(mCurrentImageUri);

		// Same sentinel test as in onReLoadImage: content-only images are measured with a
		// bounds-only BitmapFactory decode on a worker thread.
		if(filename == "Unknown Jpeg"){
			try{
				stream = cr.openInputStream(mCurrentImageUri);
			} catch (FileNotFoundException e){
				Log.e(TAG, e.toString());
				return false;
			}
			
			BitmapFactory.Options optsResolution = new BitmapFactory.Options();
			optsResolution.inJustDecodeBounds = true;
			
			// The flags are reset before either thread starts so a stale result from an earlier
			// decode cannot end the poll early.
			mDecodeState = false;
			mDecodeSucc = true;
			new CancelDecodeThread(optsResolution).start();
			new DecodeThread(optsResolution, stream, false).start();
			while(!mDecodeState && mDecodeSucc){
				synchronized(this){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			
			try{
				stream.close();
			} catch(IOException e){
				Log.e(TAG, e.toString());
				return false;
			}
			
			if(!mDecodeSucc){
				Log.e("QURAM", "Decoding TimeOut!!");
				return false;
			}
			
			originalWidth = optsResolution.outWidth;
			originalHeight = optsResolution.outHeight;
		}
		else{
			int imageInfo[] = new int[3];
			 
			// Here a zero return from ParseImageFromFile ends the load at once.
			if(XIVCoder.ParseImageFromFile(filename, imageInfo, 1) == 0){
				return false;
			}
			originalWidth = imageInfo[0];
			originalHeight = imageInfo[1];
			if(imageInfo[2] == 1)
				isJpeg = true;
		}

 		// Zero width or height stops the load before any allocation.
 		if((originalWidth == 0) || (originalHeight == 0)){
 			return false;
 		}
 		 		
 		int imageSize = originalWidth * originalHeight;
 		// For 3264 x 2448 (7,990,272 pixels) the ratio is about 4.16, its root about 2.04, so the
 		// sample size is 2 and the decode is 1632 x 1224, still over the ceiling and shrunk by the
 		// factor below.
 		int sampleSize = (int)Math.sqrt(imageSize / (float)MAX_IMAGE_SIZE);
 		
 		float scale = 1.0f;
 		
 		Matrix m = new Matrix();

 		// Only the four EXIF rotations change the matrix; -1 from a failed read becomes 0.
 		int rotate = getRotateDegree(mCurrentImageUri);
 		if(rotate == 0)
 			m.postRotate(0);
 		else if(rotate == 90){
 			m.postRotate(90);
 		}else if(rotate == 180){
 			m.postRotate(180);
 		}else if(rotate == 270){
 			m.postRotate(270);
 		}else{
 			rotate = 0;
 		}
 		
 		Bitmap bitmap = null;
 		
 		// Small images keep sample size 1 instead of the truncated 0.
 		if(sampleSize < 1) // image not larger than the limit
 			sampleSize = 1;
 		
 		// JPEG files with a real path are decoded by XIVCoder into a preallocated bitmap.
 		if(filename != "Unknown Jpeg" && isJpeg){
 			bitmap = Bitmap.createBitmap(originalWidth/sampleSize, originalHeight/sampleSize, Bitmap.Config.ARGB_8888);
 			if(XIVCoder.DecodeJPEGFromFile(filename, bitmap, 0, 1, sampleSize) == 0){
	 			return false;
	 		}
 		}
 		else{
 			
 			
	 		try{
	 			stream = cr.openInputStream(mCurrentImageUri);
	 		} catch (FileNotFoundException e){
	 			Log.e(TAG, e.toString());
	 			return false;
	 		}
	 		
	 		// The BitmapFactory fallback is requested mutable and in ARGB_8888.
	 		BitmapFactory.Options optsResolution = new BitmapFactory.Options();
	 		optsResolution.inJustDecodeBounds = false;
	 		optsResolution.inSampleSize = sampleSize;
	 		optsResolution.inPreferredConfig = Bitmap.Config.ARGB_8888;
	 		optsResolution.inMutable = true;
	 		
	 		mDecodeState = false;
 			mDecodeSucc = true;
 			new CancelDecodeThread(optsResolution).start();
 			new DecodeThread(optsResolution, stream, true).start();
 			
 			while(!mDecodeState && mDecodeSucc){
 				synchronized(this){
 					try {
 						Thread.sleep(100);
 					} catch (InterruptedException e) {
 						e.printStackTrace();
 					}
 				}
 			}
 			
 			// The decoded bitmap is taken from the field DecodeThread wrote, and the field is
 			// cleared.
 			bitmap = tempBitmap;
 			tempBitmap = null;
	 			
 			try{
 				stream.close();
 			} catch(IOException e){
 				Log.e(TAG, e.toString());
 				return false;
 			}
 			
 			if(!mDecodeSucc){
				Log.e("QURAM", "Decoding TimeOut!!");
				return false;
			}
 		}
 		
 		// A null bitmap here covers both a failed and a cancelled decode.
 		if(bitmap == null){
 			Toast.makeText(this, R.string.alert_dialog_cannot_open_image, Toast.LENGTH_SHORT).show();
 			return false;
 		}
 		// scale down
 		imageSize = bitmap.getWidth() * bitmap.getHeight();
 		// Continuing the example, 1632 x 1224 is 1,997,568 pixels, so the factor is about 0.961
 		// and the result is about 1569 x 1176.
 		if(imageSize > MAX_IMAGE_SIZE){
 			scale = (float)MAX_IMAGE_SIZE / imageSize;
 			if(scale > 0.999f && scale < 1.0f)
 				scale = 0.999f;
 			m.postScale(scale, scale);
 		}

 		Bitmap b = null;
 		// apply rotation and scale
 		if(rotate != 0 || scale != 1.0f){
 			// The source is recycled once the transformed copy exists.
 			b = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
 			bitmap.recycle();
 			System.gc();
 			bitmap = b;
 		}
 		
 		GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());
 		
 		// ImageData is built from the final bitmap at the image layout's size.
 		mImageData = new ImageData(bitmap, mImageLayout.getLayoutParams().width, mImageLayout.getLayoutParams().height, getResources());
 		// FileData gets the working image's input buffer and dimensions.
 		mFileData = new FileData(mActivity, mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight());
 		
 		// The selection filter is set up and then destroyed right away, matching onReLoadImage and
 		// updateImageAndFilterData.
 		mObjectSelFilter = new ObjectSelFilter();
 		mObjectSelFilter.setData(mImageData);
 		mObjectSelFilter.init();
        mObjectSelFilter.destroy();
 		
 		mEffectFilter = new EffectFilter();
 		mEffectFilter.setData(mImageData);
 		
 		mColorFilter = new ColorFilter();
 		mColorFilter.setData(mImageData);
 		
 		mToolFilter = new ToolFilter();
 		mToolFilter.setData(mImageData);
 		
 		// A new FrameView is created from the frame layout's params and added through
 		// addFrameViewHandler, which clears the frame layout first.
 		mFrameView = new FrameView(mActivity, mImageData, mFrameLayout.getLayoutParams());
 		// Set initial frame data to view.
 		mFrameView.setParams(mImageData.getOrgPreviewWidth(), mImageData.getOrgPreviewHeight());
 		// The frame view is attached by a posted message, after this method returns.
 		addFrameViewHandler.sendMessage(addFrameViewHandler.obtainMessage());
 		// MenuExecutor keeps the Uri for the share item.
 		mMenuExcutor = new MenuExecutor(mActivity, mCurrentImageUri);
 		
 		// SelectRegionView receives the selection filter, frame view and gesture detector built
 		// above; it must be created after all three.
 		mImageView = new SelectRegionView(mActivity, mObjectSelFilter, mFrameView, gestureDetector);
 		
 		mImageView.setImageData(mImageData, mImageLayout.getLayoutParams());
 		addSelectViewHandler.sendMessage(addSelectViewHandler.obtainMessage());
 		mImageView.setFileData(mFileData);
 		invalidateFrameViewHandler.sendMessage(invalidateFrameViewHandler.obtainMessage());

 		// The demo mask is read only when DEMO is set.
 		if(DEMO){
 			getMaskBuffForDemo(mCurrentImageUri);
 		}
 		mMode = NORMAL;
 		
 		// ButtonTouchMain is created last; enableButton and the popups read mButtons and dialogs
 		// from it, so they cannot run before this point.
 		mButtonTouchMain = new ButtonTouchMain(mActivity);
 		setFileNameinText(mCurrentImageUri);
        
        // Touch and menu input are accepted from here on.
        onloadimageState = true;
        System.gc();
        return true;
	}

	/**
	 * For a Uri without /mnt/sdcard whose MediaStore path contains "demo", reads the sidecar file
	 * with ".jpg" replaced by ".raw" (so /x/demo1.jpg gives /x/demo1.raw) into the mask buffer,
	 * then recomputes the selection regions and shows them as an object-selection preview. Read
	 * errors are only printed, and the recompute runs anyway.
	 */
	public void getMaskBuffForDemo(Uri uri){

	    String filename;
	    	    
	    // Only Uris resolved through MediaStore are considered here.
	    if(!uri.toString().contains("/mnt/sdcard")){
	    	filename = getRealPathFromURI(uri);
		    if(filename.indexOf("demo") != -1){
		    	// The name keeps everything before the last ".jpg" and gains ".raw".
		    	String buff_file_name = filename.substring(0, filename.lastIndexOf(".jpg")); 
		    	buff_file_name = buff_file_name+".raw";
		    	
				try {
					File file = new File(buff_file_name);
					FileInputStream fis = new FileInputStream(file);
					while(fis.read(mImageData.getMaskBuff()) != -1){ }
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    	
				// After the mask is filled, the filter is reinitialised with the image and its
				// remaining and preview regions are recomputed so the view can draw it.
				mObjectSelFilter.init();
				mObjectSelFilter.setData(mImageData);
				mObjectSelFilter.calcRemainRoi();
				mObjectSelFilter.calcPreviewRoi();
				mImageView.setFilterPreview(null, SelectRegionView.OBJECTSEL_MODE);
				mImageView.setMode(SelectRegionView.NORMAL_MODE);
		    }
	    }
	}
	
	/**
	 * In launcher mode Enter goes to the launcher and Back to onBackPressed. In the editor Enter
	 * replays a touch on whichever of the 12 edit menu keys has focus, but only in NORMAL_MODE or
	 * OBJECTSEL_MODE; Back on key-up calls onBackPressed. Every other key returns false.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// Only Enter and Back are consumed while the launcher is shown.
		if(mIsLauncher){
			if(keyCode == KeyEvent.KEYCODE_ENTER){
				mLauncher.KeyDown(keyCode, event);
				return true;
			}else if(keyCode == KeyEvent.KEYCODE_BACK){
				onBackPressed();
				return true;
			}else{
				return false;
			}
		}else{
			if(keyCode == KeyEvent.KEYCODE_ENTER){
				// Enter synthesises touches only in these two modes; in any other mode it is
				// consumed and nothing happens.
				if(mImageView.getImageViewMode() == SelectRegionView.NORMAL_MODE){
					for(int i=0; i<EDIT_MENU_KEY_NUM; i++){
						ImageView iv = (ImageView) findViewById(mButtonTouchMain.geteditMenuKeys()[i]);
						if(iv.isFocused()){
					        // A DOWN and an UP at (0,0) with the same timestamps are dispatched so
					        // the key's touch handler sees a complete tap.
					        long downTime = SystemClock.uptimeMillis();
					        long eventTime = SystemClock.uptimeMillis();
					        MotionEvent e = MotionEvent.obtain(
					            downTime,
					            eventTime,
					            MotionEvent.ACTION_DOWN,
					            0.0f,
					            0.0f,
					            0 
					        );
					        iv.dispatchTouchEvent(e);
					        e = MotionEvent.obtain(
					            downTime,
					            eventTime,
					            MotionEvent.ACTION_UP,
					            0.0f,
					            0.0f,
					            0 
					        );
							iv.dispatchTouchEvent(e);
						}
					}			
				}else if(mImageView.getImageViewMode() == SelectRegionView.OBJECTSEL_MODE){
					// Same key replay as the normal-mode branch.
					for(int i=0; i<EDIT_MENU_KEY_NUM; i++){
						ImageView iv = (ImageView) findViewById(mButtonTouchMain.geteditMenuKeys()[i]);
						if(iv.isFocused()){
							long downTime = SystemClock.uptimeMillis();
					        long eventTime = SystemClock.uptimeMillis();
					        MotionEvent e = MotionEvent.obtain(
					            downTime,
					            eventTime,
					            MotionEvent.ACTION_DOWN,
					            0.0f,
					            0.0f,
					            0 
					        );
							iv.dispatchTouchEvent(e);
					        e = MotionEvent.obtain(
					            downTime,
					            eventTime,
					            MotionEvent.ACTION_UP,
					            0.0f,
					            0.0f,
					            0 
					        );
							iv.dispatchTouchEvent(e);
						}
					}		
				}
				
				
				// Enter is always consumed in editor mode.
				return true;
			}else if(keyCode == KeyEvent.KEYCODE_BACK){
				// Back acts only on key-up events.
				if(event.getAction() == KeyEvent.ACTION_UP){
					onBackPressed();
				}
				
				return true;
			}else{
				return false;
			}
		}
	}
	
	
	/**
	 * Does nothing while a decode is pending or within 250 ms of the last onResume. In the
	 * launcher it finishes. In NORMAL_MODE an edited image starts the save flow with
	 * CLOSE_AFTHER_SAVE, while an unedited one is released and the Activity finishes or returns to
	 * the launcher. In every other mode it acts as Cancel for the action-bar layout on screen.
	 */
	public void onBackPressed(){
		// Proceeds once the decode has finished or has timed out.
		if(mDecodeState || !mDecodeSucc){
			mEndTime = System.currentTimeMillis();
			// mStartTime is set at the end of onResume, so a Back within 250 ms of resuming is
			// dropped; resuming at t and pressing Back at t+200 ms does nothing.
			if(mEndTime - mStartTime > 250){
				if(mIsLauncher){
					finish();
				}else{
					if(mImageView.getImageViewMode() == SelectRegionView.NORMAL_MODE){
						if(mIsEdited){
							if(mImageView.getImageViewMode() == SelectRegionView.TOOL_MODE){
								mImageView.cancelToolsProcessing();
								mImageData.setOriginalDraw();
							}
							// The save dialog reads mSaveActionType, so it must be set before the
							// save item is dispatched.
							mSaveActionType = CLOSE_AFTHER_SAVE;
							onOptionsItemSelected(R.id.photoeditor_menu_save);
							mSaveDialogClk = true;
						}
						else{
							// An unedited image needs no prompt and is released at once.
							mSaveActionType = NOTHING_AFTHER_SAVE;
							destroyMemory();
							if(mOutsideLoading){
								finish();
							}else{
								
								mIsLauncher = true;
								mLauncher.show();
								
								invalidateOptionsMenu();
								
							}
						}
					}else{
						// The Cancel view passed matches the layout on screen; mCancelListener
						// does not read its View argument.
						if(mActionBarType == ACTIONBAR_COPY_TO_ANOTHER){
							mCancelListener.onClick(mActionBarCancel3);
						}else if(mActionBarType == ACTIONBAR_NEXT_CANCEL){
							mCancelListener.onClick(mActionBarCancel2);
						}else{
							mCancelListener.onClick(mActionBarCancel1);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Releases the editor objects and the launcher after super.onDestroy, then drops the resolver.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		destroyMemory();
		
		if(mLauncher != null)
			mLauncher.Destroy();
		cr = null;
	}
	
	/**
	 * Shows the file name in the file_name view and keeps a base name in mEditFileName. For
	 * /sdcard/DCIM/IMG_1.jpg the view shows "IMG_1.jpg" and mEditFileName becomes "IMG_1"; a name
	 * without a dot is replaced by the full path. For the "Unknown Jpeg" sentinel the last segment
	 * of the Uri path is used, and without any path the Uri string is shown and its last segment
	 * kept.
	 */
	public void setFileNameinText(Uri uri){
		String filePath;
		TextView tv = (TextView) findViewById(R.id.file_name);
		
		// Uris containing /mnt/sdcard are treated as file Uris; others are resolved through
		// MediaStore.
		if(uri.toString().contains("/mnt/sdcard")){
			filePath = uri.getPath();
		}else{
			filePath = getRealPathFromURI(uri);
		}
		
		// First pass builds the displayed name; the second pass below derives the stored base name
		// from it.
		if(filePath == null){
			mEditFileName = uri.toString();
		}else{
			if(filePath == "Unknown Jpeg"){
				if(uri!=null){
					mEditFileName = uri.getPath().substring(uri.getPath().lastIndexOf("/")+1);
				}
				else
					mEditFileName = filePath;
			}else{
				mEditFileName = filePath.substring(filePath.lastIndexOf("/")+1);
			}
		}

		tv.setTextColor(0xb2ffffff);
		tv.setText(mEditFileName);
    	
    	// Second pass: strips the extension from the displayed name, e.g. "IMG_1.jpg" becomes
    	// "IMG_1".
    	if(filePath == null){
    		if(mEditFileName.lastIndexOf("/")+1 != -1)
    			mEditFileName = mEditFileName.substring(mEditFileName.lastIndexOf("/")+1);
    		else
    			mEditFileName = filePath;
		}else{
			if(filePath == "Unknown Jpeg"){
				if(uri!=null)
					mEditFileName = uri.getPath().substring(uri.getPath().lastIndexOf("/")+1);
				else
					mEditFileName = filePath;
			}else{
				if(mEditFileName.lastIndexOf(".") != -1){
					mEditFileName = mEditFileName.substring(0,mEditFileName.lastIndexOf("."));
				}
				else
					mEditFileName = filePath;
			}
		}
	}
	
	/**
	 * Handler form of setFileNameinText expecting a Uri in msg.obj and running on the main looper.
	 * For "Unknown Jpeg" it shows and keeps the literal sentinel as the name instead of the Uri's
	 * last segment.
	 */
	Handler setFileNameinTextHandler = new Handler(){  
		public void handleMessage(Message msg) {
			String filePath;
			Uri uri = (Uri) msg.obj;
			TextView tv = (TextView) findViewById(R.id.file_name);
			
			if(uri.toString().contains("/mnt/sdcard")){
				filePath = uri.getPath();
			}else{
				filePath = getRealPathFromURI(uri);
			}
			
			if(filePath == null){
				mEditFileName = uri.toString();
			}else{
				// The sentinel string itself becomes the name here.
				if(filePath == "Unknown Jpeg"){
					mEditFileName = filePath;
				}else{
					mEditFileName = filePath.substring(filePath.lastIndexOf("/")+1);
				}
			}

			tv.setTextColor(0xb2ffffff);
			tv.setText(mEditFileName);
	    	
	    	if(filePath == null){
	    		if(mEditFileName.lastIndexOf("/")+1 != -1)
	    			mEditFileName = mEditFileName.substring(mEditFileName.lastIndexOf("/")+1);
	    		else
	    			mEditFileName = filePath;
			}else{
				if(filePath == "Unknown Jpeg"){
					mEditFileName = filePath;
				}else{
					if(mEditFileName.lastIndexOf(".") != -1){
						mEditFileName = mEditFileName.substring(0,mEditFileName.lastIndexOf("."));
					}
					else
						mEditFileName = filePath;
				}
			}
		    super.handleMessage(msg);  
		}  
	}; 
		
	/**
	 * Returns a filesystem path for a Uri, null when none can be found, or the sentinel "Unknown
	 * Jpeg" when MediaStore has the row but no DATA value. Uris containing /mnt/sdcard are treated
	 * as file Uris and their path is returned as is; others are queried for DATA and MIME_TYPE.
	 * Callers compare the result with == against the same literal, which works because literals
	 * are interned.
	 */
	public String getRealPathFromURI(Uri uri){
		if(uri == null)
			return null;
		if(uri.toString() == null)
			return null;
		// No query is made for file-style Uris.
		if(uri.toString().contains("/mnt/sdcard")){
			return uri.getPath();
		}else{

			// A null cursor falls through to the final null return.
			String[] proj = { MediaStore.Images.Media.DATA , MediaStore.Images.Media.MIME_TYPE};
			Cursor cursor = cr.query(uri, proj, null, null, null);
			if(cursor != null){
				// getColumnIndexOrThrow throws IllegalArgumentException when the DATA column is
				// missing from the result.
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				// An empty result gives null, which callers treat as an unreadable Uri.
				if(cursor.getCount() == 0){
					if(cursor != null) cursor.close();
					return null;
				}else if(cursor.isNull(column_index)){
					// A row with a null DATA column gives the sentinel so callers switch to stream
					// decoding.
					if(cursor != null) cursor.close();
					return "Unknown Jpeg";
				}else{
					cursor.moveToFirst();
					String ret = cursor.getString(column_index);
					
					cursor.getString(1);
					
					if(cursor != null) cursor.close();
					return ret;
				}
			}
		}
		
		return null;

	}
	
	/**
	 * Returns to NORMAL mode and refreshes the bottom buttons.
	 */
	public void setNormalMode(){
		mMode = NORMAL;
		enableButton();
	}
	
	/**
	 * Builds dialogs for showDialog ids: id 0 is an alert whose buttons only close it,
	 * PROGRESS_DONE is a non-cancelable indeterminate progress dialog kept in mProgressDialog, and
	 * any other id gives null.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
		switch(id){
		case 0:
			dialog = new AlertDialog.Builder(this, android.R.style.Theme_Dialog)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(R.string.app_name)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	
		        	
		        }
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {

		        }
			})
			.create();
			return dialog;
		// The progress dialog is kept in mProgressDialog so doDone can dismiss it.
		case PROGRESS_DONE:
		    mProgressDialog = new ProgressDialog(mActivity);
		    mProgressDialog.setMessage(mActivity.getText(R.string.alert_dialog_please_wait));
		    mProgressDialog.setIndeterminate(true);
		    mProgressDialog.setCancelable(false);
		    dialog = mProgressDialog;
		    return dialog;
			
		}
	    return null;
	}
	
	/**
	 * Rebuilds the action bar for mActionBarType each time the menu is invalidated. The five
	 * custom layouts are hidden first and then the matching one is shown with its buttons enabled
	 * or greyed. Returning false before inflating, after a failed load or in the launcher, shows
	 * no menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){ // ActionBar
		// A failed load suppresses the menu entirely.
		if(!resultOnLoadimage){
			return false;
		}else{
			menu.clear();
			if(mIsLauncher){
				return false;
			}else{
				LinearLayout normal_layout  = (LinearLayout) findViewById(R.id.action_bar_normal_layout);
				LinearLayout scale_layout  = (LinearLayout) findViewById(R.id.action_bar_scale_layout);
				LinearLayout done_cancel_layout = (LinearLayout) findViewById(R.id.action_bar_done_cancel_layout);
				LinearLayout next_cancel_layout = (LinearLayout) findViewById(R.id.action_bar_next_cancel_layout);
				LinearLayout rotate_layout = (LinearLayout) findViewById(R.id.action_bar_rotate_layout);
	
				// Every layout is hidden first so exactly the one chosen below is visible.
				normal_layout.setVisibility(View.GONE);
				scale_layout.setVisibility(View.GONE);
				done_cancel_layout.setVisibility(View.GONE);
				next_cancel_layout.setVisibility(View.GONE);
				rotate_layout.setVisibility(View.GONE);
	
				if(mActionBarType ==  ACTIONBAR_NORMAL){
					normal_layout.setVisibility(View.VISIBLE);
					getMenuInflater().inflate(R.menu.menu, menu);
					// Without FileData the undo and redo state cannot be computed, so the method
					// stops after inflating the menu.
					if(mFileData == null)
						return false;
					
					ImageView undoIcon = (ImageView)findViewById(R.id.action_bar_undo_icon);
					ImageView redoIcon = (ImageView)findViewById(R.id.action_bar_redo_icon);

					// Showing the normal bar closes any popup from ButtonTouchMain, this Activity
					// or the effect chooser and clears the references.
					if(mButtonTouchMain != null){
						if(mButtonTouchMain.mCurrentDialog != null)
							mButtonTouchMain.mCurrentDialog.cancel();
						if(mCurrentPopupDialog != null)
							mCurrentPopupDialog.cancel();
						if(mButtonTouchMain.mButtonTouchEffect != null)
							if(mButtonTouchMain.mButtonTouchEffect.mCurrentDialog != null)
								mButtonTouchMain.mButtonTouchEffect.mCurrentDialog.cancel();
						mButtonTouchMain.current_Dialog = -1;
						mButtonTouchMain.mCurrentDialog = null;
						mCurrentPopupDialog = null;
					}

					// Undo and redo from FileData's counters: fewer than two history files greys
					// both.
					if(mFileData.mFileNum < 2){
						ActionBarSetEnabled(mActionBarUndo, undoIcon, null, false);
						ActionBarSetEnabled(mActionBarRedo, redoIcon, null, false);
						
						mTouchNeedUp = false;
					}else{
						// Undo stays available unless mUnRedoCount is 1.
						if(mFileData.mUnRedoCount != 1){
							ActionBarSetEnabled(mActionBarUndo, undoIcon, null, true);
						}else {
							ActionBarSetEnabled(mActionBarUndo, undoIcon, null, false);
						}
	
						// Redo is greyed at mMaxFileNum or a count of 11, and otherwise only when
						// mPossibleRedoCount is 0.
						if(mFileData.mUnRedoCount != mFileData.mMaxFileNum){
							if(11 == mFileData.mUnRedoCount){
								ActionBarSetEnabled(mActionBarRedo, redoIcon, null, false);
							}else if(mFileData.mPossibleRedoCount != 0){
								ActionBarSetEnabled(mActionBarRedo, redoIcon, null, true);
							}else if(mFileData.mPossibleRedoCount == 0){
								ActionBarSetEnabled(mActionBarRedo, redoIcon, null, false);
							}
						}else{
							ActionBarSetEnabled(mActionBarRedo, redoIcon, null, false);
						}
					}
					
					
					enableButton();
		
				}else if(mActionBarType == ACTIONBAR_SCALE){
					// Scale mode shows the scale bar and the done/cancel bar together.
					scale_layout.setVisibility(View.VISIBLE);
					done_cancel_layout.setVisibility(View.VISIBLE);
					
					enableButton();
					
				}else if(mActionBarType == ACTIONBAR_NEXT_CANCEL){
					ImageView icon = (ImageView)findViewById(R.id.action_bar_next_icon);
					TextView text = (TextView)findViewById(R.id.action_bar_next_text);
					next_cancel_layout.setVisibility(View.VISIBLE);
					// Next is enabled only for a non-empty selection ROI; mMode becomes MARQUEE so
					// enableButton keeps the selection buttons active.
					ActionBarSetEnabled(mActionBarNext, icon, text, mObjectSelFilter.getObjectRoi().isEmpty()?false:true);
					mMode = MARQUEE;
					enableButton();		
					
				}else if(mActionBarType == ACTIONBAR_ROTATION){
					rotate_layout.setVisibility(View.VISIBLE);
					done_cancel_layout.setVisibility(View.VISIBLE);
					ImageView icon = (ImageView)findViewById(R.id.action_bar_done_icon);
					TextView text = (TextView)findViewById(R.id.action_bar_done_text);
					ActionBarSetEnabled(mActionBarDone1, icon, text, true);
					
					enableButton();
				}else if(mActionBarType == ACTIONBAR_COPY_TO_ANOTHER){					
					// The copy-to-another menu's first three items are cached by position for the
					// transform and erase toggles.
					getMenuInflater().inflate(R.menu.menu_copy_to_another, menu);
					doneItem = menu.getItem(0);
					transformItem = menu.getItem(1);
					eraseItem = menu.getItem(2);
					
					enableButton();
					
				}else{//done_cancel_layout
					// Fallback layout for DONE_CANCEL and any unmatched type.
					ImageView icon = (ImageView)findViewById(R.id.action_bar_done_icon);
					TextView text = (TextView)findViewById(R.id.action_bar_done_text);
					done_cancel_layout.setVisibility(View.VISIBLE);
					// In object selection Done follows whether the ROI is empty, like Next above.
					if(mImageView.getImageViewMode() == SelectRegionView.OBJECTSEL_MODE){ // objectsel
						ActionBarSetEnabled(mActionBarDone1, icon, text, mObjectSelFilter.getObjectRoi().isEmpty()?false:true);
						enableButton();
					}else if(mImageView.getImageViewMode() == SelectRegionView.TOOL_MODE){ // tools
						// The CONTEXT_FILL tool starts with Done greyed; other tools start with it
						// enabled, and both set mMode to TOOLS.
						if(mToolFilter.getType() == ToolFilter.CONTEXT_FILL){
							ActionBarSetEnabled(mActionBarDone1, icon, text, false);
							mMode = TOOLS;
							enableButton();
						}else{
							ActionBarSetEnabled(mActionBarDone1, icon, text, true);
							mMode = TOOLS;
							enableButton();
						}
					}else if(mImageView.getImageViewMode() == SelectRegionView.COLOR_MODE && mColorFilter.getType() == ColorFilter.AUTO_ADJUST){
						ActionBarSetEnabled(mActionBarDone1, icon, text, true);
						enableButton();
					}else if(mImageView.getImageViewMode() == SelectRegionView.CROP_MODE){
						ActionBarSetEnabled(mActionBarDone1, icon, text, true);
						enableButton();
					}else{ // other menu
						ActionBarSetEnabled(mActionBarDone1, icon, text, true);
						
						// Modes without a case above get Done enabled and every bottom button
						// greyed.
						setDisableButtons();
					}
				}
			}
			return super.onPrepareOptionsMenu(menu);
		}
	}
	
	/**
	 * Commits the pending operation of the current view mode. Crop, rotate, scale and frame
	 * results replace the image and are pushed to history through updateImageAndFilterData; tool
	 * copies go through updateImageAndToolData; object selection just ends selection; other modes
	 * apply the previewed filter. It then returns to NORMAL_MODE and the normal bar. Except for
	 * object selection it runs in doDoneAsyncTask.doInBackground, so title, menu and frame updates
	 * are posted to Handlers created on the main thread.
	 */
	void doDone(){
		// Any commit marks the image edited and clears a pending save attempt.
		mIsEdited = true;
		mIsTrySave = false;
		
		Bitmap b;
		switch(mImageView.getImageViewMode()){
		case SelectRegionView.OBJECTSEL_MODE:
			// The selection worker thread is stopped before the selection is finalised.
			mImageView.killSelectThread(); //object selection
			mObjectSelFilter.setFirst();
			if(mButtonTouchMain != null)
				mButtonTouchMain.current_Dialog = -1;
			break;
		case SelectRegionView.CROP_MODE:
			// isInit() other than -1 means a selection is active; it is destroyed and its preview
			// cleared so it is not drawn over the cropped image.
			if(mObjectSelFilter.isInit() != -1){
				mObjectSelFilter.destroy();
				
				mImageView.clearSelectPreview();
			}
			
			// The cropped bitmap becomes the new image and a history entry.
			b = mImageView.getCropBitmap();
			updateImageAndFilterData(b, true);
			
			break;
		case SelectRegionView.ROTATE_MODE:
			if(mObjectSelFilter.isInit() != -1){
				mObjectSelFilter.destroy();
				mImageView.clearSelectPreview();
			}
			// The rotation popup is closed before the rotated bitmap is applied.
			if(mButtonTouchMain != null)
				if(mButtonTouchMain.mCurrentDialog != null)
					mButtonTouchMain.mCurrentDialog.cancel();
			
			b = mImageView.getRotateBitmap();
			updateImageAndFilterData(b, true);
			
			break;
		case SelectRegionView.SCALE_MODE:
			if(mObjectSelFilter.isInit() != -1){
				mObjectSelFilter.destroy();
				mImageView.clearSelectPreview();
			}
			
			// The resized bitmap becomes the new image, then the scale dialog is closed.
			b = mImageView.getScaleBitmap();
			updateImageAndFilterData(b, true);
			if(mButtonTouchMain.mScaleDialog != null){
				mButtonTouchMain.mScaleDialog.cancel();
			}

			break;
		case SelectRegionView.TOOL_MODE:
			// CONTEXT_FILL treats its result like a new image: selection preview cleared, matrix
			// reset and selection filter destroyed.
			b = mImageView.getToolCopyBitmap();
			if(mToolFilter.getType() == ToolFilter.CONTEXT_FILL){
				updateImageAndFilterData(b, true);
				mImageView.clearSelectPreview();
				mImageView.resetMainMatrix();
				mImageData.setOriginalDraw();
				mObjectSelFilter.destroy();
			}else{
				// The copy tools keep the selection, and updateImageAndToolData recomputes its
				// regions.
				updateImageAndToolData(b);
				mImageData.setOriginalDraw();
			}
			
			break;
		case SelectRegionView.FRAME_MODE:
			// The selection is reset before the framed bitmap becomes the image.
			mObjectSelFilter.resetObjectsel();

			b = mImageData.getFrameBitmap();
			updateImageAndFilterData(b, true);
			
			if(mButtonTouchMain != null && mButtonTouchMain.mButtonTouchEffect != null){
				if(mButtonTouchMain.mButtonTouchEffect.mCurrentDialog != null){
					mButtonTouchMain.mButtonTouchEffect.mCurrentDialog.cancel();
					mButtonTouchMain.current_Dialog = -1;
				}
			}
			
			break;
		default:
			// Colour and effect modes apply their preview through updateAppliedImage(true), then
			// the filter releases its data.
			mImageView.updateAppliedImage(true);
			EditorFilter f = mImageView.getFilter();
			if(f != null)
				f.destroy();
			if(mButtonTouchMain != null){
				if(mButtonTouchMain.mCurrentDialog != null){
					mButtonTouchMain.mCurrentDialog.cancel();
					mButtonTouchMain.current_Dialog = -1;
				}
				if(mButtonTouchMain.mButtonTouchEffect != null)
					if(mButtonTouchMain.mButtonTouchEffect.mCurrentDialog != null)
						mButtonTouchMain.mButtonTouchEffect.mCurrentDialog.cancel();
			}
			break;
		}
		// Back to NORMAL_MODE before the title and menu updates posted below run.
		mImageView.setMode(SelectRegionView.NORMAL_MODE);
		setActionBarTitleAppNameHandler.sendMessage(setActionBarTitleAppNameHandler.obtainMessage());
		
		mMode = NORMAL;
        enableButton();
        
		// The type is reset before the menu invalidation is posted, so onPrepareOptionsMenu builds
		// the normal bar.
		mActionBarType = ACTIONBAR_NORMAL;
		invalidateOptionsMenuHandler.sendMessage(invalidateOptionsMenuHandler.obtainMessage());
		//reset Frame params
		if(mFrameView != null){
			// Leaves the frame view's crop state; the invalidate is posted.
			mFrameView.setCloseCrop(); // for crop.
			invalidateFrameViewHandler.sendMessage(invalidateFrameViewHandler.obtainMessage());
		}
		
		// Closes the dialog that doDoneAsyncTask.onPreExecute showed.
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
		
		// An AsyncTask instance can be executed only once, so clearing mTempTask lets
		// mDoneListener create a fresh task next time.
		mTempTask = null;

	}
	
	/**
	 * Enables or greys a custom action-bar button: icon alpha 255 when enabled and 102 when not, a
	 * matching text colour, and focusability that follows the flag so D-pad focus skips greyed
	 * buttons. icon and text may be null and are then left alone.
	 */
	private void ActionBarSetEnabled(LinearLayout l, ImageView icon, TextView text, boolean flag){
		
		if(flag){
			if(icon != null)
				icon.setAlpha(255);
			if(text != null)
				text.setTextColor(0xffffffff);
			l.setEnabled(flag);
			l.setFocusable(true);
			
		}else{
			if(icon != null)
				icon.setAlpha(102);
			if(text != null)
				text.setTextColor(0x66ffffff);
			l.setEnabled(flag);
			l.setFocusable(false);
		}
	}
	
	/**
	 * Enables or greys the Done button of the done/cancel bar together with its icon and label.
	 */
	public void setDoneButton(boolean enabled){
		ImageView icon = (ImageView)findViewById(R.id.action_bar_done_icon);
		TextView text = (TextView)findViewById(R.id.action_bar_done_text);
		ActionBarSetEnabled(mActionBarDone1, icon, text, enabled);
	}
	
	/**
	 * Sets the title text and shows the up arrow outside NORMAL_MODE, recording it in
	 * mIsActionBarHomeAsUp for the home item.
	 */
	public void setActionBarTitle(int resId) {
	
		ActionBar ab = getActionBar();
		if(mImageView.getImageViewMode() != SelectRegionView.NORMAL_MODE){
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
			mIsActionBarHomeAsUp = true;
		}else{
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
			mIsActionBarHomeAsUp = false;
		}
		
		TextView title = (TextView)findViewById(R.id.action_bar_title_text);
		title.setText(resId);
    }
	
	/**
	 * Closes the scale dialog when ButtonTouchMain and its dialog exist.
	 */
	public void closemScaleDialog() {
		if(mButtonTouchMain != null)
			if(mButtonTouchMain.mScaleDialog != null)
				mButtonTouchMain.mScaleDialog.cancel();
	}
	
	/**
	 * Writes "width x height", the pixel label and the percent into the scale bar.
	 */
	public void setScaleTitle(int width, int height, int percent) {
		TextView t = (TextView)findViewById(R.id.action_bar_scale_text);
		TextView tt = (TextView)findViewById(R.id.action_bar_scale_text1);
		tt.setText(R.string.px);
		tt.setTextColor(0xffb7b8b9);
		Button b = (Button)findViewById(R.id.action_bar_scale_btn);
		t.setText(width+" x "+height);
		b.setPadding(10, 0, 0, 0);
		b.setText(percent+"%");
		
		// Done is off at exactly 100%, so a resize that ends at the original size is not
		// committed.
		if(percent == 100){
			setDoneButton(false);
		}else{
			setDoneButton(true);
		}
    }
	
	/**
	 * Writes the current image through FileData.SaveToFile and on success clears mIsEdited,
	 * registers the file with MediaStore as photoeditor/filename.jpg under external storage, and
	 * broadcasts a media scan for the returned Uri. A null or recycled bitmap is only logged.
	 */
	public void FileSave(String filename){
		if(mImageData.getBitmap() == null){
			Log.e(TAG, "mMainBitmap null");
		}else if(mImageData.getBitmap().isRecycled()){
			Log.e(TAG, "mMainBitmap recycled");
		}else{
			// mIsEdited is cleared only after the write succeeds, so a failed save still prompts
			// on Back.
			if(mFileData.SaveToFile(filename, mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight())){

				mIsEdited = false;
				// The filename is used both as the title and as the base of the .jpg path.
				Uri uri = addImage(cr, filename, System.currentTimeMillis(), null, 0, Environment.getExternalStorageDirectory()+ File.separator +"photoeditor", filename);
								
				// The scan broadcast uses the Uri returned by insert.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
				
			}
		}
	}
	/**
	 * Builds MediaStore values for a JPEG at directory/filename.jpg with its size read from that
	 * file, and inserts them into the external images table. Orientation is stored only when
	 * nonzero and latitude and longitude only when a Location is given. A null directory or
	 * filename leaves the display name and DATA unset and the size 0.
	 */
	public static Uri addImage(ContentResolver cr, String title, long dateTaken, Location location, int orientation, String directory, String filename){
		
		ContentValues values = new ContentValues();
		
		long filesize = 0;
		String displayName = null;
		
		// File.length() gives 0 when the file does not exist yet.
		if(directory != null && filename != null){
			displayName = filename +".jpg";
			File ftemp = new File(directory+"/"+displayName);
			filesize = ftemp.length();
		}
			
		if(title == null){
			values.put(MediaStore.Images.Media.TITLE, filename);
		}
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.SIZE, filesize);
		
		// Orientation is written under the plain "orientation" key.
		if (orientation != 0) {
	        values.put("orientation", orientation);
	    }
		
	    if (location != null) {
	        values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
	        values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
	    }
	    if(directory != null && filename !=null){
	    	String fullfilename = directory+"/"+filename+".jpg";
	    	values.put(MediaStore.Images.Media.DATA, fullfilename);
	    }
			
		// Returns the new row's Uri.
		return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	/**
	 * Central dispatcher for action-bar and menu ids, also used by onBackPressed and
	 * cancelCopyToAnother. It closes open popups, handles the id, then posts a menu invalidation;
	 * only the unmounted-storage returns for open and capture skip that last step. Nothing happens
	 * in the launcher or before an image finishes loading.
	 */
	public void onOptionsItemSelected(int itemID){

		// Input is ignored until onloadimageState is true.
		if(mIsLauncher || !onloadimageState){
			return;
		}
		if(mButtonTouchMain != null){
			if(mButtonTouchMain.mCurrentDialog != null)
				mButtonTouchMain.mCurrentDialog.cancel();
		}
		if(mCurrentPopupDialog != null)
			mCurrentPopupDialog.cancel();
		
		// Popup references are cleared after cancelling so later checks see none open.
		mButtonTouchMain.mCurrentDialog = null;
		mCurrentPopupDialog = null;

		switch(itemID){
		// Home acts as Back only while the up arrow is shown.
		case android.R.id.home:
			if(mIsActionBarHomeAsUp)
				onBackPressed();
			
			break;
		// Opening another image needs external storage.
		case R.id.photoeditor_menu_open:
			if(MemoryStatus.isExternalStorageUnmounted()){
				if(mToast == null){
					mToast = Toast.makeText(mActivity, R.string.alert_dialog_sdcard_not_available, Toast.LENGTH_SHORT);
				}else{
					mToast.setText(R.string.alert_dialog_sdcard_not_available);
				}
				mToast.show();
				return;
			}else if(mIsEdited){
				// With unsaved edits the question dialog is shown with OPEN_AFTHER_SAVE instead of
				// opening the gallery.
				mSaveQuestionDialog.setType(OPEN_AFTHER_SAVE);
				mSaveQuestionDialog.show();
			}else{
				// An unedited image goes straight to the picker.
				mSaveActionType = NOTHING_AFTHER_SAVE;
				OpenGallery();
			}
			
			break;
		case R.id.photoeditor_menu_capture:
			if(MemoryStatus.isExternalStorageUnmounted()){
				if(mToast == null){
					mToast = Toast.makeText(mActivity, R.string.alert_dialog_sdcard_not_available, Toast.LENGTH_SHORT);
				}else{
					mToast.setText(R.string.alert_dialog_sdcard_not_available);
				}
				mToast.show();
				return;
			}else if(mIsEdited){
				mSaveQuestionDialog.setType(CAPTURE_AFTHER_SAVE);
				mSaveQuestionDialog.show();
			}else{
				mSaveActionType = NOTHING_AFTHER_SAVE;
				CapturePicture();
			}
			
			break;
		case R.id.photoeditor_menu_setas:
			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
			String mimeType = "image/*";
			
			// An edited image is saved first through a save dialog of type SETAS_AFTER_SAVE; the
			// old dialog is destroyed before a new one is built.
			if(mIsEdited){
				if(mSaveDialog != null)
					mSaveDialog.destroy4exit();
				mSaveDialog = null;
				System.gc();
				
				
				mSaveDialog = new PopupSaveDialog(mActivity, R.layout.popup_save);
				mSaveDialog.setType(PopupSaveDialog.SETAS_AFTER_SAVE);
				mSaveDialog.setNewFile();
				mSaveDialog.show();
			}
			else{
				intent.setDataAndType(mCurrentImageUri, mimeType);
				intent.putExtra("mimeType", mimeType);
				// The chooser target gets temporary read access to the current Uri.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(intent, getString(R.string.setas)));
			}
			break;
		case R.id.photoeditor_menu_done:
			// Done and Cancel forward to their listeners with the view of the layout on screen.
			if(mActionBarType != ACTIONBAR_COPY_TO_ANOTHER){ 
				mDoneListener.onClick(mActionBarDone1);
			}else{
				mDoneListener.onClick(mActionBarDone2);
			}
			break;
			
		// This id switches copy-to-another back to transform mode like the transform item; both
		// rely on onPrepareOptionsMenu having cached the items.
		case R.id.photoeditor_menu_undo:
			mModeCopyToAnother = TRANSFORM_MODE;
			transformItem.setEnabled(true);
			eraseItem.setEnabled(false);
			break;
		case R.id.photoeditor_transform:
			mModeCopyToAnother = TRANSFORM_MODE;
			transformItem.setEnabled(true);
			eraseItem.setEnabled(false);
			break;
		case R.id.photoeditor_erase:
			mModeCopyToAnother = ERASE_MODE;
			transformItem.setEnabled(false);
			eraseItem.setEnabled(true);
			break;
			
		// Cancel picks Cancel3, Cancel2 or Cancel1 the same way onBackPressed does.
		case R.id.photoeditor_menu_cancel:
			if(mActionBarType == ACTIONBAR_COPY_TO_ANOTHER){
				mCancelListener.onClick(mActionBarCancel3);
			}else if(mActionBarType == ACTIONBAR_NEXT_CANCEL){
				mCancelListener.onClick(mActionBarCancel2);
			}else{
				mCancelListener.onClick(mActionBarCancel1);
			}
			break;
			
		case R.id.photoeditor_menu_save:
			mSaveListener.onClick(mActionBarSave);
			break;
		case R.id.photoeditor_menu_next:
			mNextListener.onClick(mActionBarNext);
			break;
		}

		// Posted so the menu is rebuilt after this handler returns.
		invalidateOptionsMenuHandler.sendMessage(invalidateOptionsMenuHandler.obtainMessage());
  
	}
	
	/**
	 * Starts an ACTION_PICK over external images; the result comes back as
	 * REQUEST_CODE_GALLERY_OPEN.
	 */
	protected void OpenGallery() {

		mSaveActionType = NOTHING_AFTHER_SAVE;
		
		Intent i = new Intent();
		i.setAction(Intent.ACTION_PICK);
		i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
		// A device without a picker is ignored silently.
		try{
			startActivityForResult(i, REQUEST_CODE_GALLERY_OPEN);
		}catch(ActivityNotFoundException e){
			//Ignore Exception
		}
		
	}

	/**
	 * Reserves photoeditor/<time>.jpg as the camera output, keeps its Uri in imageUri for
	 * onActivityResult, and asks a camera app to write there.
	 */
	protected void CapturePicture() {

		mSaveActionType = NOTHING_AFTHER_SAVE;
		
		Time now = new Time();
		now.setToNow();
		// format2445 gives a compact timestamp string used as the file name.
		String time = now.format2445();
		File photo = new File(Environment.getExternalStorageDirectory(), File.separator+"photoeditor/"+time+".jpg");

		// imageUri must survive until the result arrives; the cancel branch of onActivityResult
		// deletes this file.
		imageUri = Uri.fromFile(photo);
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		try{
			startActivityForResult(i, REQUEST_CODE_CAMERA);
		}catch(ActivityNotFoundException e){
			Log.e(TAG, "CAMERA:"+e);
		}

	}
	
	/**
	 * Makes b the current image and brings every dependent object in line. With histFlag true, a
	 * committed edit, the image is also pushed onto FileData's history; with false, used by undo
	 * and redo, it is shown without recording and the selection preview is cleared. The selection
	 * is reset, the filters are rebound, and the frame view is resized to the new bitmap.
	 */
	public void updateImageAndFilterData(Bitmap b, boolean histFlag){
		mImageView.updateImageData(b);
		// Preview size is reset to the full preview dimensions of the new image.
		mImageData.setPreviewSize(mImageData.getPreviewFullWidth(), mImageData.getPreviewFullHeight());
		// Only committed edits add history; undo and redo move within it.
		if(histFlag){
			mImageView.setImageBitmap(mImageData.getBitmap());
			mFileData.pushBitmapToHistory(mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight());
		}else{
			mImageView.setImageBitmapForUnRedo(mImageData.getBitmap());
			mImageView.clearSelectPreview();
		}
		// The selection is reset before the filters are rebound to the new data.
		mObjectSelFilter.resetObjectsel();
		mObjectSelFilter.setData(mImageData);
		mEffectFilter.setData(mImageData);
        mColorFilter.setData(mImageData);
        // An active selection filter is destroyed first, then init and destroy run as on load.
        if(mObjectSelFilter.isInit() != -1){
     		mObjectSelFilter.destroy();
     	}
        mObjectSelFilter.init();
        mObjectSelFilter.destroy();
        
        // The view matrix is reset so the new image starts unzoomed.
        mImageView.resetMainMatrix();
        
        // set params
        int w = mImageData.getBitmap().getWidth();// scaled
        // Frame parameters use the bitmap's actual size after scale and crop overlays are closed.
        int h = mImageData.getBitmap().getHeight();
        mFrameView.setCloseScale();
        mFrameView.setCloseCrop();
        mFrameView.setParams(w, h);
        invalidateFrameViewHandler.sendMessage(invalidateFrameViewHandler.obtainMessage());
        
	}
	
	/**
	 * Same as the history branch of updateImageAndFilterData, but the selection is not reset: its
	 * remaining and preview ROIs are recomputed and the preview mask rebuilt.
	 */
	public void updateImageAndToolData(Bitmap b){
		mImageView.updateImageData(b);
		mImageData.setPreviewSize(mImageData.getPreviewFullWidth(), mImageData.getPreviewFullHeight());
		mImageView.setImageBitmap(mImageData.getBitmap());
		mFileData.pushBitmapToHistory(mImageData.getInput(), mImageData.getWidth(), mImageData.getHeight());
        mObjectSelFilter.setData(mImageData);
		mEffectFilter.setData(mImageData);
        mColorFilter.setData(mImageData);
        // The ROIs are recomputed against the new image data rather than cleared.
        mObjectSelFilter.calcRemainRoi();
        mObjectSelFilter.calcPreviewRoi();
        // Rebuilds the view's preview mask from the recomputed selection.
        mImageView.setPreviewMaskBuffer();
        
        mImageView.resetMainMatrix();
        // set params
        int w = mImageData.getBitmap().getWidth();// scaled
        int h = mImageData.getBitmap().getHeight();
        mFrameView.setCloseScale();
        mFrameView.setCloseCrop();
        mFrameView.setParams(w, h);
        
        invalidateFrameViewHandler.sendMessage(invalidateFrameViewHandler.obtainMessage());
	}
	
	/**
	 * Share goes to MenuExecutor; every other item goes through the int dispatcher.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == R.id.photoeditor_menu_share){
			mMenuExcutor.onShareMenuClicked(item);
		}else{
			onOptionsItemSelected(item.getItemId());
		}
		// super's result is returned in both cases.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Callers invalidate the menu themselves; this only stores the type.
	 */
	public void setActionBarType(int type){
		mActionBarType = type;
	}
	
	public int getActionBarType(){
		return mActionBarType;
	}
	
	/**
	 * Applies the bottom-button states for mMode through setButtonEnabled, which posts to a
	 * Handler so it also works from doDone's background thread. Selection modes enable the
	 * selection buttons; single-action modes leave only their own button visible; colour, effect
	 * and normal enable the tools, with buttons 7, 8 and 11 greyed on images smaller than 100 x
	 * 100.
	 */
	public void enableButton() {
		
		// Nothing is done until ButtonTouchMain has filled mButtons.
		if(mButtonTouchMain.mButtons.isEmpty()){
			return;
		}
				
		switch(mMode){
		case MARQUEE:
		case NEW_SELECT:
		case ADD_SELECT:
		case SUB_SELECT:
		case SELECT_SIZE:
		case INV_SELECT:
			// Selection modes: indices 0 to 5 enabled except 4, indices 6 to 11 greyed.
			for(int i=0; i<=11; i++){
				ImageView iv = mButtonTouchMain.mButtons.get(i);
				if(i>=0 && i<6){
					if(i!=4)
						setButtonEnabled(iv, true, true);
				}else{
					setButtonEnabled(iv, false, false);
				}
			}
			// Index 4 and the size slider then follow the selection mode.
			switch(mObjectSelFilter.getMode()){
			case ObjectSelFilter.MODE_RECT:
			case ObjectSelFilter.MODE_CIRCLE:
			case ObjectSelFilter.MODE_LASSO:
				ImageView iv = mButtonTouchMain.mButtons.get(4);
				setButtonEnabled(iv, false, false);
				ImageView iv1 = (ImageView) findViewById(R.id.menu_slt_size);
				setButtonEnabled(iv1, false, false);
				break;
			// Only MODE_MAG enables index 4 and the size slider.
			case ObjectSelFilter.MODE_MAG:
				iv = mButtonTouchMain.mButtons.get(4);
				setButtonEnabled(iv, true, true);
				iv1 = (ImageView) findViewById(R.id.menu_slt_size);
				setButtonEnabled(iv1, true, true);
				break;
			}
			break;
		// Every button is disabled and only index 6 stays visible.
		case ROTATION:
			for(int i=0; i<=11; i++){
				ImageView iv = mButtonTouchMain.mButtons.get(i);
				if(i != 6){
					setButtonEnabled(iv, false, false);
				}else{
					setButtonEnabled(iv, false, true);
				}
			}
			break;
		// Only index 7 stays visible.
		case SCALE:
			for(int i=0; i<=11; i++){
				ImageView iv = mButtonTouchMain.mButtons.get(i);
				if(i != 7){
					setButtonEnabled(iv, false, false);
				}else{
					setButtonEnabled(iv, false, true);
				}
			}
			break;
		// Only index 8 stays visible.
		case CROP:
			for(int i=0; i<=11; i++){
				ImageView iv = mButtonTouchMain.mButtons.get(i);
				if(i != 8){
					setButtonEnabled(iv, false, false);
				}else{
					setButtonEnabled(iv, false, true);
				}
			}
			break;
		case COLOR:
			// AUTO_ADJUST keeps only index 9 visible; the other colour types start at index 1,
			// leaving index 0 as it was.
			if(mColorFilter.getType() == ColorFilter.AUTO_ADJUST){
				for(int i=0; i<=11; i++){
					ImageView iv = mButtonTouchMain.mButtons.get(i);
					if(i != 9){
						setButtonEnabled(iv, false, false);
					}else{
						setButtonEnabled(iv, false, true);
					}
				}
			}else{
				// An image of at least 100 x 100 gets indices 6 to 11; a smaller one, e.g. 80 x
				// 300, has 7, 8 and 11 greyed.
				if(checkEnableSelection()){
					for(int i=1; i<=11; i++){
						ImageView iv = mButtonTouchMain.mButtons.get(i);
						if(i>=1 && i<6){
							setButtonEnabled(iv, false, false);
						}else{
							setButtonEnabled(iv, true, true);
						}
					}
				}else{
					for(int i=1; i<=11; i++){
						ImageView iv = mButtonTouchMain.mButtons.get(i);
						if(i>=1 && i<6){
							setButtonEnabled(iv, false, false);
						}else if(i != 11 && i != 7 && i != 8){
							setButtonEnabled(iv, true, true);
						}else{
							setButtonEnabled(iv, false, false);
						}
					}
				}
			}
			break;
		// Effect mode mirrors the colour branch and also greys the size slider.
		case EFFECT:
			if(checkEnableSelection()){
				for(int i=1; i<=11; i++){
					ImageView iv = mButtonTouchMain.mButtons.get(i);
					if(i>=1 && i<6){
						setButtonEnabled(iv, false, false);
					}else{
						setButtonEnabled(iv, true, true);
					}
				}
				ImageView iv = (ImageView) findViewById(R.id.menu_slt_size);
				setButtonEnabled(iv, false, false);
			}else{
				for(int i=1; i<=11; i++){
					ImageView iv = mButtonTouchMain.mButtons.get(i);
					if(i>=1 && i<6){
						setButtonEnabled(iv, false, false);
					}else if(i != 11 && i != 7 && i != 8){
						setButtonEnabled(iv, true, true);
					}else{
						setButtonEnabled(iv, false, false);
					}
				}
				ImageView iv = (ImageView) findViewById(R.id.menu_slt_size);
				setButtonEnabled(iv, false, false);
			}
			break;
		// Only index 11 stays visible and the size slider is greyed.
		case TOOLS:
			{
				for(int i=0; i<=11; i++){
					ImageView iv = mButtonTouchMain.mButtons.get(i);
					if(i != 11){
						setButtonEnabled(iv, false, false);
					}else{
						setButtonEnabled(iv, false, true);
					}
				}
				ImageView iv = (ImageView) findViewById(R.id.menu_slt_size);
				setButtonEnabled(iv, false, false);
				break;
			}
		case NORMAL:
			// On a selectable image index 0 and 6 to 11 are enabled and 1 to 5 greyed.
			if(checkEnableSelection()){
				for(int i=0; i<=11; i++){
					ImageView iv = mButtonTouchMain.mButtons.get(i);
					if(i>=1 && i<=5){
						setButtonEnabled(iv, false, false);
						if(i == 4){
							iv = (ImageView) findViewById(R.id.menu_slt_size);
							setButtonEnabled(iv, false, false);
						}
					}else{
						setButtonEnabled(iv, true, true);
					}
				}
			}else{
				// On a smaller image 0 to 5 and 7, 8, 11 are greyed; the slider is greyed along
				// with index 4 in both branches.
				for(int i=0; i<=11; i++){
					ImageView iv = mButtonTouchMain.mButtons.get(i);
					if(i>=0 && i<=5){
						setButtonEnabled(iv, false, false);
						if(i == 4){
							iv = (ImageView) findViewById(R.id.menu_slt_size);
							setButtonEnabled(iv, false, false);
						}
					}else if(i != 11 && i != 7 && i != 8){
						setButtonEnabled(iv, true, true);
					}else{
						setButtonEnabled(iv, false, false);
					}
				}
			}
			break;
		// Any other mode greys all 12 buttons.
		default:
			for(int i=0; i<=11; i++){
				ImageView iv = mButtonTouchMain.mButtons.get(i);
				setButtonEnabled(iv, false, false);
			}
			break;
		}
	}

	/**
	 * Codes pairing enabled with visible. Visible means no colour filter and focusable; not
	 * visible means the 0xcc000000 filter and not focusable.
	 */
	private final int MSG_ENABLE_VISBLE = 1;
	private final int MSG_ENABLE_INVISIBLE = 2;
	private final int MSG_DISABLE_VISIBLE = 3;
	private final int MSG_DISABLE_INVISIBLE = 4;
	/**
	 * Runs on the main looper, so button changes requested from doDone's background thread are
	 * applied to the views on the main thread.
	 */
	Handler setButtonEnabledHandler = new Handler(){  
		public void handleMessage(Message msg) {
			ImageView iv = (ImageView)msg.obj;
			// Each code sets enabled state, colour filter and focusability together.
			if(msg.what == MSG_ENABLE_VISBLE){
				iv.setEnabled(true);
				iv.setColorFilter(0);
				iv.setFocusable(true);
			}else if(msg.what == MSG_ENABLE_INVISIBLE){
				iv.setEnabled(true);
				iv.setColorFilter(0xcc000000);
				iv.setFocusable(false);
			}else if(msg.what == MSG_DISABLE_VISIBLE){
				iv.setEnabled(false);
				iv.setColorFilter(0);
				iv.setFocusable(true);
			}else{
				iv.setEnabled(false);
				iv.setColorFilter(0xcc000000);
				iv.setFocusable(false);
			}
		    super.handleMessage(msg);  
		}  
	};
	
	/**
	 * Encodes the two flags into one of four codes and posts the view; the change appears after
	 * the current call returns.
	 */
	private void setButtonEnabled(ImageView iv, boolean enabled, boolean visible){
		Message msg = new Message();
		msg.obj=iv;
		if(enabled && visible)
			msg.what = MSG_ENABLE_VISBLE;
		else if(enabled && !visible)
			msg.what = MSG_ENABLE_INVISIBLE;
		else if(!enabled && visible)
			msg.what = MSG_DISABLE_VISIBLE;
		else
			msg.what = MSG_DISABLE_INVISIBLE;
		
		setButtonEnabledHandler.sendMessage(msg);
	}
	
	/**
	 * Reads the EXIF orientation of the Uri's file: ROTATE_90, ROTATE_180 and ROTATE_270 give
	 * those degrees, any other tag gives 0, and a missing path or failed read gives -1.
	 */
	protected int getRotateDegree(Uri uri) {
		 String path;
		
		if(uri.toString().contains("/mnt/sdcard")){
			path = uri.getPath();
		}else{
			path = getRealPathFromURI(uri);
		}
		
		// -1 stays when no path is found or ExifInterface throws.
		int rotate = -1;
		if(path != null){
			
			ExifInterface exif = null;
			try {
				 exif = new ExifInterface(path);
				 if(exif!=null){
				 	// A missing tag defaults to ORIENTATION_NORMAL, which maps to 0.
				 	int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				 	rotate = 0; 
				 	if      (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ) rotate = 90; 
				 	else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) rotate = 180;
				 	else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) rotate = 270;
				 }
			} catch (IOException e) {
				e.printStackTrace();
			}
	

		}
	
		return rotate;
	}

	public ImageData getImageData(){
		return mImageData;
	}

	/**
	 * Picks the second image for copy-to-another; the result comes back as REQUEST_CODE_GALLERY.
	 */
	public void makeAnotherImage() {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_PICK);
		i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
		try{
			startActivityForResult(i, REQUEST_CODE_GALLERY);
		}catch(ActivityNotFoundException e){
			Log.e(TAG, "GALLERY:" +e);
		}
		
	}
	
	public int getModeCopyToAnother(){
		return mModeCopyToAnother;
	}
	
	/**
	 * Reports that the second image cannot be opened and leaves copy-to-another through the cancel
	 * menu path.
	 */
	public void cancelCopyToAnother(){
		if(mToast == null){
			mToast = Toast.makeText(mActivity, R.string.alert_dialog_cannot_open_image, Toast.LENGTH_SHORT);
		}else{
			mToast.setText(R.string.alert_dialog_cannot_open_image);
		}
		mToast.show();
		// Goes through the dispatcher, which picks Cancel3 while the copy-to-another bar is
		// active.
		onOptionsItemSelected(R.id.photoeditor_menu_cancel);
	}
	
	/**
	 * Routes picker and camera results by request code; a non-OK result for the two LAUNCHER codes
	 * is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		switch(requestCode){
		// Decodes the second image with the same sizing rules as onLoadImage but attaches it with
		// setAnotherImage instead of replacing the edited image. Each failure calls
		// cancelCopyToAnother and breaks out of the switch.
		case REQUEST_CODE_GALLERY:
			if(resultCode == Activity.RESULT_OK){
				if(data != null){
					Uri uri = data.getData();
					String filename = getRealPathFromURI(uri);
					int imageInfo[] = new int[3];
					boolean isJpeg = false;
					int originalWidth = 0, originalHeight = 0;
					
					// Content-only images are measured with a bounds-only decode on a worker
					// thread.
					if(filename == "Unknown Jpeg"){
						// jpeg file which has unknown path
						BitmapFactory.Options optsResolution = new BitmapFactory.Options();

						// create stream
						InputStream stream = null;
						optsResolution.inJustDecodeBounds = true;
						
						// get resolution
						try {
							
							stream = cr.openInputStream(uri);
							mDecodeState = false;
							mDecodeSucc = true;
							new CancelDecodeThread(optsResolution).start();
							new DecodeThread(optsResolution, stream, false).start();
							// Same 100 ms polling handshake as the load paths, ended by completion
							// or the 15 second watchdog.
							while(!mDecodeState && mDecodeSucc){
								synchronized(this){
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							try {
								stream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							cancelCopyToAnother();
							break;
						}	
						
						// A timed-out bounds decode cancels copy-to-another.
						if(!mDecodeSucc){
							Log.e("QURAM", "Decoding TimeOut!!");
							cancelCopyToAnother();
							break;
						}
						originalWidth = optsResolution.outWidth;
						originalHeight = optsResolution.outHeight;
					}
					else{
						// Here a zero parse result cancels at once.
						if(XIVCoder.ParseImageFromFile(filename, imageInfo, 1) == 0){
							cancelCopyToAnother();
							break;							
						}
						
						originalWidth = imageInfo[0];
						originalHeight = imageInfo[1];	
						if(imageInfo[2] == 1)
							isJpeg = true;
					}
					
					
					
					// Zero dimensions cancel before any allocation.
					if((originalWidth == 0) || (originalHeight == 0)){
						cancelCopyToAnother();
						break;						
					}
					
					int imageSize = originalWidth * originalHeight;
					// Same sample-size formula as the main loads, e.g. 12,000,000 pixels gives 2.
					int sampleSize = (int)Math.sqrt(imageSize / (float)MAX_IMAGE_SIZE);
					
					float scale = 1.0f;
					
					Matrix m = new Matrix();
	
					// Rotation comes from the second image's own EXIF data.
					int rotate = getRotateDegree(uri);
					if(rotate == 0)
						m.postRotate(0);
					else if(rotate == 90){
						m.postRotate(90);
					}else if(rotate == 180){
						m.postRotate(180);
					}else if(rotate == 270){
						m.postRotate(270);
					}else{
						rotate = 0;
					}
					
					Bitmap bitmap = null;
					
					if(sampleSize < 1) // image not larger than the limit
						sampleSize = 1;
					
					// XIVCoder decodes file-backed JPEGs into a bitmap preallocated at the sampled
					// size.
					if(filename != "Unknown Jpeg" && isJpeg){
						bitmap = Bitmap.createBitmap(originalWidth/sampleSize, originalHeight/sampleSize, Bitmap.Config.ARGB_8888);
						if(XIVCoder.DecodeJPEGFromFile(filename, bitmap, 0, 1, sampleSize) == 0){
							cancelCopyToAnother();
							break;
				 		}
						if(bitmap == null){
							cancelCopyToAnother();
							break;
						}
					}
					else{
						
						
						InputStream stream;
						BitmapFactory.Options optsResolution = new BitmapFactory.Options();


						// This fallback decode sets only the sample size.
						optsResolution.inJustDecodeBounds = false;
						optsResolution.inSampleSize = sampleSize;

						try{
							stream = cr.openInputStream(uri);
						} catch (FileNotFoundException e){
							e.printStackTrace();
							cancelCopyToAnother();
							break;
						}
						
						// A null stream cancels copy-to-another.
						if(stream != null){
							mDecodeState = false;
 							mDecodeSucc = true;
 							new CancelDecodeThread(optsResolution).start();
 							new DecodeThread(optsResolution, stream, true).start();
 							
 							while(!mDecodeState && mDecodeSucc){
 								synchronized(this){ 
 									try { 
 										Thread.sleep(100); 
 									} catch (InterruptedException e) { 
 										e.printStackTrace();
 									}
 								}
 							}
 							
 							// The decoded bitmap is taken from tempBitmap and the field cleared.
 							bitmap = tempBitmap;
 							tempBitmap = null;
							
							try{
								stream.close();
							} catch(IOException e){
								e.printStackTrace();
							}
							
							// Timeout check after the stream is closed.
							if(!mDecodeSucc){
								Log.e("QURAM", "Decoding TimeOut!!");
								cancelCopyToAnother();
								break;
							}
						}else{
							cancelCopyToAnother();
							break;
						}
						
						if(bitmap == null){
							cancelCopyToAnother();
							break;
						}
					}
					
					// scale down
					imageSize = bitmap.getWidth() * bitmap.getHeight();
					// Bitmaps still over the ceiling are shrunk by the same factor rule, e.g.
					// 3,000,000 pixels gives 0.64 per axis.
					if(imageSize > MAX_IMAGE_SIZE){
						scale = (float)MAX_IMAGE_SIZE / imageSize;
						if(scale > 0.999f && scale < 1.0f)
							scale = 0.999f;
						m.postScale(scale, scale);
					}
			
					Bitmap b1 = null;
					// apply rotation and scale
					if(rotate != 0 || scale != 1.0f){
						// A null transformed copy cancels and keeps the source.
						b1 = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
						if(b1 == null){
	            			cancelCopyToAnother();
	            			break;
	            		}
						bitmap.recycle();
						if(bitmap.isRecycled() == false)
							Log.e("PhotoEditor","Bitmap Can't Recycle().. error");
						bitmap = b1;
					}
					
					// Marks the second image ready so mDoneListener will run the copy.
					mReadyToCopyToAnother = true;
					
					
					// ImageData is created only when missing; normally the edited image's
					// ImageData receives the second bitmap.
					if(mImageData == null){
						mImageData = new ImageData(bitmap, mImageLayout.getLayoutParams().width, mImageLayout.getLayoutParams().height, getResources());
					}
					mImageData.setAnotherImage(bitmap);
					
					
					// The view switches to showing the second image.
					mImageView.setAnotherImageMode();
					// set Image size
		 	 		mFrameView.setParams(mImageData.getToolOrgPreviewWidth(), mImageData.getToolOrgPreviewHeight());
		 	 		// The frame is resized to the tool preview size of the second image before it
		 	 		// is redrawn.
		 	 		invalidateFrameViewHandler.sendMessage(invalidateFrameViewHandler.obtainMessage());
					
					
				}
			}else{
				// A cancelled pick also leaves copy-to-another through the cancel path.
				if(mToast == null){
					mToast = Toast.makeText(mActivity, R.string.alert_dialog_cannot_open_image, Toast.LENGTH_SHORT);
				}else{
					mToast.setText(R.string.alert_dialog_cannot_open_image);
				}
				mToast.show();
				onOptionsItemSelected(R.id.photoeditor_menu_cancel);
			}
			
			break;
			
		// Replaces the edited image: onPrepareNewImage then onReLoadImage, which reuses
		// mFrameView. On failure everything is released and the Activity finishes or returns to
		// the launcher with resultOnLoadimage false. A cancelled pick does nothing.
		case REQUEST_CODE_GALLERY_OPEN:
			if(resultCode == Activity.RESULT_OK){

				mCurrentImageUri = data.getData();
				onPrepareNewImage();
				resultOnLoadimage = true;
				// On success the menu is rebuilt for the new image.
				if(!onReLoadImage()){
					
					if(mToast == null){
						mToast = Toast.makeText(mActivity, R.string.alert_dialog_cannot_open_image, Toast.LENGTH_SHORT);
					}else{
						mToast.setText(R.string.alert_dialog_cannot_open_image);
					}
					mToast.show();

					destroyMemory();
		    		if(mOutsideLoading){
		    			finish();
		    		}else{
						mIsLauncher = true;
		    			invalidateOptionsMenu();
		    			mLauncher.show();
		    			mNotLoadLauncher = false;
		    			resultOnLoadimage = false;
		    		}
				}else{
					invalidateOptionsMenu();
				}
				
			}

    		break;
    	
		// A captured photo is scanned into MediaStore and loaded the same way as a gallery pick.
		case REQUEST_CODE_CAMERA:
			if((resultCode == Activity.RESULT_OK)){
				if(imageUri != null)
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
				// imageUri was stored by CapturePicture before the camera started.
				mCurrentImageUri = imageUri;
				
				onPrepareNewImage();
				resultOnLoadimage = true;
				
				if(!onReLoadImage()){
					
					if(mToast == null){
						mToast = Toast.makeText(mActivity, R.string.alert_dialog_cannot_open_image, Toast.LENGTH_SHORT);
					}else{
						mToast.setText(R.string.alert_dialog_cannot_open_image);
					}
					mToast.show();
					destroyMemory();
		    		if(mOutsideLoading){
		    			finish();
		    		}else{
						mIsLauncher = true;
		    			invalidateOptionsMenu();
		    			mLauncher.show();
		    			mNotLoadLauncher = false;
		    			resultOnLoadimage = false;
		    		}
				}

			}else{
				// On cancel the reserved file is deleted; getRealPathFromURI returns the Uri's
				// path directly when it contains /mnt/sdcard.
				if(imageUri != null){
					String filename = getRealPathFromURI(imageUri);
					File f = new File(filename);
	    		    f.delete();
				}
			}
			
			break;
		// Launcher camera result: mCurrentImageUri must already hold the output Uri; it is scanned
		// and opened through setEditorView.
		case LAUNCHER_REQUEST_CODE_CAMERA:
			if(resultCode == Activity.RESULT_OK){
				if(mCurrentImageUri != null){
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mCurrentImageUri));
					setEditorView();
				}
			}
			break;
		// Launcher gallery result: the picked Uri is opened through setEditorView.
		case LAUNCHER_REQUEST_CODE_GALLERY:
			if(resultCode == Activity.RESULT_OK && data != null){
				mCurrentImageUri = data.getData();
				setEditorView();
			}
		}
	}
	
	/**
	 * ButtonTouchMain's icons go back to their idle state when the Activity pauses.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		
		if(mButtonTouchMain != null)
			mButtonTouchMain.setIdleIcons();
	}
	
	/**
	 * Re-checks storage, then takes one of three paths. In the launcher it shows it unless just
	 * shown and reloads its labels. When editor objects are missing and the image did not come
	 * from ACTION_SEND it rebuilds the editor with onPrepareResumeImage, reOnCreate and
	 * onLoadImage. Otherwise it checks the file still exists and re-applies string resources to
	 * every visible label. It ends by recording mStartTime for onBackPressed's 250 ms window.
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		Log.i("QURAM PhotoEditor", "version : 20120113.001");
		
		// Unmounted or low storage finishes the Activity on resume as well.
		if(MemoryStatus.isExternalStorageUnmounted()){
			if(mToast == null){
				mToast = Toast.makeText(this, R.string.alert_dialog_sdcard_not_available, Toast.LENGTH_SHORT);
			}else{
				mToast.setText(R.string.alert_dialog_sdcard_not_available);
			}
			mToast.show();
			finish();
		}else if(MemoryStatus.checkLowExternalMemory(this)){
			finish();
		}else{
		
			// reload texts
			TextView t = (TextView)findViewById(R.id.action_bar_title_text);
			t.setText(R.string.app_name);
			
			// The launcher's button labels are set again from resources.
			if(mIsLauncher){
			
				if(mLauncher !=null && mNotLoadLauncher){
					mLauncher.show();
				}
				TextView text1 = (TextView)findViewById(R.id.btn_slt_text);
				text1.setText(R.string.gallery);
				text1 = (TextView)findViewById(R.id.btn_cap_text);
				text1.setText(R.string.camera);
				// Reset so the next resume shows the launcher.
				mNotLoadLauncher = true;
				
			}else if(!checkViewLifeState() && !mOutsideLoading){
				// Rebuild order matters: old objects are released, the action bar is rewired, then
				// onLoadImage creates new objects, a new FrameView included.
				onPrepareResumeImage();
								
				reOnCreate();
				if(!onLoadImage()){
		
					resultOnLoadimage = false;
					
					if(mToast == null){
					mToast = Toast.makeText(mActivity, R.string.alert_dialog_cannot_open_image, Toast.LENGTH_SHORT);
					}else{
					mToast.setText(R.string.alert_dialog_cannot_open_image);
					}
					mToast.show();
				
					destroyMemory();
					if(mOutsideLoading){
					finish();
					return;
					}else{
					mIsLauncher = true;
					invalidateOptionsMenu();
					mLauncher.show();
					mNotLoadLauncher = false;
					}
		        }
			}else{
				//check image file
				String path;
				
	            // The current file is located the same way as on load.
	            if(mCurrentImageUri.toString().contains("/mnt/sdcard")){
	            	path = mCurrentImageUri.getPath();
	            }
	            else{ 
	            	path = getRealPathFromURI(mCurrentImageUri);
	            }
	            
	            // Uris whose path contains the checked segment skip the file test; for others a
	            // missing path finishes the Activity and a missing file only shows a toast.
	            if(mCurrentImageUri.getPath().contains("/picasa/") == false){
		            if(path == null){
		            	Toast.makeText(this, R.string.alert_dialog_cannot_open_image, Toast.LENGTH_SHORT).show();			
		            	finish();
		            }else{
			        	File f = new File(path);
			            if(!f.exists())
			            	Toast.makeText(this, R.string.alert_dialog_cannot_open_image, Toast.LENGTH_SHORT).show();			
			        }
	            }
	            	  
				// reload texts
				t = (TextView)findViewById(R.id.action_bar_done_text);
				// Labels of the action-bar buttons are set again from resources.
				t.setText(R.string.done);
				t = (TextView)findViewById(R.id.action_bar_next_text);
				t.setText(R.string.next);
				t = (TextView)findViewById(R.id.action_bar_cancel_text_done);
				t.setText(R.string.cancel);
				t = (TextView)findViewById(R.id.action_bar_cancel_text_next);
				t.setText(R.string.cancel);
				t = (TextView)findViewById(R.id.action_bar_cancel_text_tools);
				t.setText(R.string.cancel);
				
				// Texts of the open ButtonTouchMain popup are set again according to its type.
				if(mButtonTouchMain.mCurrentDialog !=null){
				PopupDialog d = mButtonTouchMain.mCurrentDialog;
					switch(mButtonTouchMain.mCurrentDialog.getType()){
					case PopupDialog.MARQUEE:
						t = (TextView)d.findViewById(R.id.popup_select_mode_title_text);
						t.setText(R.string.selection);
						t = (TextView)d.findViewById(R.id.popup_select_rect_text);
						t.setText(R.string.rectangle);
						t = (TextView)d.findViewById(R.id.popup_select_ellipse_text);
						t.setText(R.string.ellipse);
						t = (TextView)d.findViewById(R.id.popup_select_lasso_text);
						t.setText(R.string.lasso);
						t = (TextView)d.findViewById(R.id.popup_select_grab_text);
						t.setText(R.string.grab);
						break;
					case PopupDialog.SELECT_SIZE:
						t = (TextView)d.findViewById(R.id.popup_select_brush_size_title_text);
						t.setText(R.string.size);
						break;
					case PopupDialog.SCALE:
						t = (TextView)findViewById(R.id.action_bar_scale_text1);
						t.setText(R.string.px);
						break;
					case PopupDialog.COLOR:
						t = (TextView)d.findViewById(R.id.popup_color_title_text);
						t.setText(R.string.color);
						t = (TextView)d.findViewById(R.id.popup_text_auto_adjust);
						t.setText(R.string.autoadjustment);
						t = (TextView)d.findViewById(R.id.popup_text_exposure);
						t.setText(R.string.exposure);
						t = (TextView)d.findViewById(R.id.popup_text_saturation);
						t.setText(R.string.saturation);
						t = (TextView)d.findViewById(R.id.popup_text_contrast);
						t.setText(R.string.contrast);
						t = (TextView)d.findViewById(R.id.popup_text_brightness);
						t.setText(R.string.brightness);
						t = (TextView)d.findViewById(R.id.popup_text_hue);
						t.setText(R.string.hue);
						t = (TextView)d.findViewById(R.id.popup_text_grayscale);
						t.setText(R.string.gray);
						t = (TextView)d.findViewById(R.id.popup_text_temperature);
						t.setText(R.string.temperature);
						break;
					case PopupDialog.EFFECT:
						t = (TextView)d.findViewById(R.id.popup_effect_title_text);
						t.setText(R.string.effect);
						t = (TextView)d.findViewById(R.id.popup_effect_blur_text);
						t.setText(R.string.normal_blur);
						t = (TextView)d.findViewById(R.id.popup_effect_motion_text);
						t.setText(R.string.motion);
						t = (TextView)d.findViewById(R.id.popup_effect_filter_text);
						t.setText(R.string.filter);
						t = (TextView)d.findViewById(R.id.popup_effect_frames_text);
						t.setText(R.string.frames);
						// An open child popup of the effect chooser has its texts set again as
						// well.
						if(mButtonTouchMain.mCurrentDialog.mChildDialog != null ){
							d = mButtonTouchMain.mCurrentDialog.mChildDialog;
							switch(mButtonTouchMain.mCurrentDialog.mChildDialog.getType()){
							case PopupDialog.BLUR:
								t = (TextView)d.findViewById(R.id.popup_effect_blur_title_text);
								t.setText(R.string.normal_blur);
								t = (TextView)d.findViewById(R.id.popup_effect_gaussian_blur_text);
								t.setText(R.string.gaussian_blur);
								t = (TextView)d.findViewById(R.id.popup_effect_lens_blur_text);
								t.setText(R.string.lens_blur);
								t = (TextView)d.findViewById(R.id.popup_effect_linear_blur_text);
								t.setText(R.string.linear_blur);
								t = (TextView)d.findViewById(R.id.popup_effect_radial_blur_text);
								t.setText(R.string.radial_blur);
								t = (TextView)d.findViewById(R.id.popup_effect_tilt_blur_text);
								t.setText(R.string.tiltshift);
								break;
							case PopupDialog.MOTION:
								t = (TextView)d.findViewById(R.id.popup_motion_blur_title_text);
								t.setText(R.string.motion);
								t = (TextView)d.findViewById(R.id.popup_effect_ghost_effect_text);
								t.setText(R.string.ghost_effect);
								t = (TextView)d.findViewById(R.id.popup_effect_speed_line_text);
								t.setText(R.string.speedline_effect);
								break;
							case PopupDialog.FILTER:
								t = (TextView)d.findViewById(R.id.popup_effect_filter_title_text);
								t.setText(R.string.filter);
								t = (TextView)d.findViewById(R.id.popup_effect_filter_lomo_text);
								t.setText(R.string.lomo);
								t = (TextView)d.findViewById(R.id.popup_effect_filter_softglow_text);
								t.setText(R.string.softglow);
								t = (TextView)d.findViewById(R.id.popup_effect_filter_invert_text);
								t.setText(R.string.invert);
								t = (TextView)d.findViewById(R.id.popup_effect_filter_graduated_text);
								t.setText(R.string.graduated_filter);
								t = (TextView)d.findViewById(R.id.popup_effect_filter_faded_colours_text);
								t.setText(R.string.faded_colours);
								t = (TextView)d.findViewById(R.id.popup_effect_filter_sepia_text);
								t.setText(R.string.sepia);
								t = (TextView)d.findViewById(R.id.popup_effect_filter_beauty_text);
								t.setText(R.string.beauty);
								t = (TextView)d.findViewById(R.id.action_bar_title_text);
								t.setText(R.string.filter);
								break;
							case PopupDialog.FRAME:
								t = (TextView)d.findViewById(R.id.popup_effect_frame_title_text);
								t.setText(R.string.frames);
								t = (TextView)d.findViewById(R.id.popup_effect_frame_instant_film_text);
								t.setText(R.string.instant_camera);
								t = (TextView)d.findViewById(R.id.popup_effect_frame_matt_text);
								t.setText(R.string.matt);
								t = (TextView)d.findViewById(R.id.popup_effect_frame_solid_border_text);
								t.setText(R.string.solid_border);
								t = (TextView)d.findViewById(R.id.action_bar_title_text);
								t.setText(R.string.frames);
								break;
							}
							
						}
						break;
					case PopupDialog.TOOLS:
						t = (TextView)d.findViewById(R.id.popup_tools_title_text);
						t.setText(R.string.tool);
						t = (TextView)d.findViewById(R.id.pupop_tools_copy_to_another_text);
						t.setText(R.string.copy_to_another);
						t = (TextView)d.findViewById(R.id.pupop_tools_copy_text);
						t.setText(R.string.copy);
						t = (TextView)d.findViewById(R.id.pupop_tools_context_fill_text);
						t.setText(R.string.eraser);
						break;
					}
				}
				
				
				// Title and button texts of the open colour or blur adjustment popup.
				if(mCurrentPopupDialog != null){
				PopupDialog d = mCurrentPopupDialog;
					switch(d.getType()){
					case PopupDialog.BRIGHTNESS:
						t = (TextView)d.findViewById(R.id.popup_color_brightness_title_text);
						t.setText(R.string.brightness);
						t = (TextView)d.findViewById(R.id.popup_brightness_btn_done);
						t.setText(R.string.ok);
						t = (TextView)d.findViewById(R.id.popup_brightness_btn_cancel);
						t.setText(R.string.cancel);
						break;
					case PopupDialog.CONTRAST:
						t = (TextView)d.findViewById(R.id.popup_color_contrast_title_text);
						t.setText(R.string.contrast);
						t = (TextView)d.findViewById(R.id.popup_contrast_btn_done);
						t.setText(R.string.ok);
						t = (TextView)d.findViewById(R.id.popup_contrast_btn_cancel);
						t.setText(R.string.cancel);
						break;
					case PopupDialog.SATURATION:
						t = (TextView)d.findViewById(R.id.popup_color_saturation_title_text);
						t.setText(R.string.saturation);
						t = (TextView)d.findViewById(R.id.popup_saturation_btn_done);
						t.setText(R.string.ok);
						t = (TextView)d.findViewById(R.id.popup_saturation_btn_cancel);
						t.setText(R.string.cancel);
						break;
					case PopupDialog.GRAYSCALE:
						t = (TextView)d.findViewById(R.id.popup_color_grayscale_title_text);
						t.setText(R.string.gray);
						t = (TextView)d.findViewById(R.id.popup_grayscale_btn_done);
						t.setText(R.string.ok);
						t = (TextView)d.findViewById(R.id.popup_grayscale_btn_cancel);
						t.setText(R.string.cancel);
						break;
					case PopupDialog.EXPOSURE:
						t = (TextView)d.findViewById(R.id.popup_color_exposure_title_text);
						t.setText(R.string.exposure);
						t = (TextView)d.findViewById(R.id.popup_exposure_btn_done);
						t.setText(R.string.ok);
						t = (TextView)d.findViewById(R.id.popup_exposure_btn_cancel);
						t.setText(R.string.cancel);
						break;
					case PopupDialog.HUE:
						t = (TextView)d.findViewById(R.id.popup_color_hue_title_text);
						t.setText(R.string.hue);
						t = (TextView)d.findViewById(R.id.popup_hue_btn_done);
						t.setText(R.string.ok);
						t = (TextView)d.findViewById(R.id.popup_hue_btn_cancel);
						t.setText(R.string.cancel);
						break;
					case PopupDialog.TEMPERATURE:
						t = (TextView)d.findViewById(R.id.popup_color_temperature_title_text);
						t.setText(R.string.temperature);
						t = (TextView)d.findViewById(R.id.popup_temperature_btn_done);
						t.setText(R.string.ok);
						t = (TextView)d.findViewById(R.id.popup_temperature_btn_cancel);
						t.setText(R.string.cancel);
						break;
					case PopupDialog.GAUSSIAN_BLUR:
						t = (TextView)d.findViewById(R.id.popup_effect_gaussian_blur_title_text);
						t.setText(R.string.gaussian_blur);
						t = (TextView)d.findViewById(R.id.popup_blur_gaussian_btn_done);
						t.setText(R.string.ok);
						t = (TextView)d.findViewById(R.id.popup_blur_gaussian_btn_cancel);
						t.setText(R.string.cancel);
						break;
					case PopupDialog.LENS_BLUR:
						t = (TextView)d.findViewById(R.id.popup_effect_lens_blur_title_text);
						t.setText(R.string.lens_blur);
						t = (TextView)d.findViewById(R.id.popup_blur_lens_btn_done);
						t.setText(R.string.ok);
						t = (TextView)d.findViewById(R.id.popup_blur_lens_btn_cancel);
						t.setText(R.string.cancel);
						break;
					}

				}
				
				// ActionBar title
				if(mImageView.getImageViewMode() == SelectRegionView.EFFECT_MODE){
					// The action-bar title is chosen from the view mode and the active filter
					// type.
					switch(mEffectFilter.getType()){
					case EffectFilter.LINEAR_BLUR:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.linear_blur);
						break;
					case EffectFilter.RADIAL_BLUR:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.radial_blur);
						break;
					case EffectFilter.GHOST_EFFECT:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.ghost_effect);
						break;
					case EffectFilter.SPEED_LINE_EFFECT:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.speedline_effect);
						break;
					case EffectFilter.TILT_SHIFT:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.tiltshift);
						break;
					}
				}else if(mImageView.getImageViewMode() == SelectRegionView.TOOL_MODE){
					switch(mToolFilter.getType()){
					case ToolFilter.COPY_TO_ANOTHER_IMAGE:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.copy_to_another);
						break;
					case ToolFilter.COPY_TO_ORIGINAL_IMAGE:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.copy);
						break;
					case ToolFilter.CONTEXT_FILL:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.eraser);
						break;
					}
				}else if(mImageView.getImageViewMode() == SelectRegionView.OBJECTSEL_MODE){
					t = (TextView)findViewById(R.id.action_bar_title_text);
					t.setText(R.string.selection);
				}else if(mImageView.getImageViewMode() == SelectRegionView.COLOR_MODE){
					switch(mColorFilter.getType()){
					case ColorFilter.BRIGHTNESS:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.brightness);
						break;
					case ColorFilter.CONTRAST:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.contrast);
						break;
					case ColorFilter.SATURATION:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.saturation);
						break;
					case ColorFilter.GRAYSCALE:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.gray);
						break;
					case ColorFilter.AUTO_ADJUST:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.autoadjustment);
						break;
					case ColorFilter.HUE:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.hue);
						break;
					case ColorFilter.EXPOSURE:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.exposure);
						break;
					case ColorFilter.TEMPERATURE:
						t = (TextView)findViewById(R.id.action_bar_title_text);
						t.setText(R.string.temperature);
						break;
					}
				}else if(mImageView.getImageViewMode() == SelectRegionView.CROP_MODE){
					t = (TextView)findViewById(R.id.action_bar_title_text);
					t.setText(R.string.crop);
				}else if(mImageView.getImageViewMode() == SelectRegionView.SCALE_MODE){
					t = (TextView)findViewById(R.id.action_bar_title_text);
					t.setText(R.string.resize);
				}else if(mImageView.getImageViewMode() == SelectRegionView.ROTATE_MODE){
					t = (TextView)findViewById(R.id.action_bar_title_text);
					t.setText(R.string.rotate);
				}
			}
			
			// Start of the window in which onBackPressed ignores Back.
			mStartTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * True when an image exists and both its dimensions are at least 100, e.g. 100 x 100 passes
	 * and 99 x 500 fails.
	 */
	public boolean checkEnableSelection(){
		if(mImageData != null && mImageData.getWidth() >= 100 && mImageData.getHeight() >= 100)
			return true;
		else
			return false;
	}

	/**
	 * Until an image is loaded every event is consumed. ACTION_DOWN closes any open popup, a child
	 * popup before its parent. Scale, crop and the two copy tools then take the event and consume
	 * it; otherwise false is returned so the event is not consumed here.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if(!onloadimageState)
			return true;
		
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			mTouchNeedUp = false;
						
			if(mButtonTouchMain != null){
				if(mButtonTouchMain.mCurrentDialog != null){
					// When a child popup is open only it is closed; the parent stays open.
					if(mButtonTouchMain.mCurrentDialog.mChildDialog != null){
						mButtonTouchMain.mCurrentDialog.mChildDialog.cancel();
						mButtonTouchMain.mCurrentDialog.mChildDialog = null;
						mButtonTouchMain.current_Dialog = -1;
					}else{
						mButtonTouchMain.mCurrentDialog.cancel();
						mButtonTouchMain.mCurrentDialog = null;
						mButtonTouchMain.current_Dialog = -1;
					}
				}
				
				// The scale dialog is cancelled on every ACTION_DOWN.
				if(mButtonTouchMain.mScaleDialog != null){
					mButtonTouchMain.mScaleDialog.cancel();
					mButtonTouchMain.current_Dialog = -1;
				}
				
				if(mButtonTouchMain.mButtonTouchEffect != null){
					if(mButtonTouchMain.mButtonTouchEffect.mCurrentDialog != null){
						mButtonTouchMain.mButtonTouchEffect.mCurrentDialog.cancel();
						mButtonTouchMain.current_Dialog = -1;
					}
				}
				
			}
		}
		// Mode-specific gesture handlers receive the raw event with mImageView as the target view.
		if(mImageView != null){
			if(mImageView.getImageViewMode() == SelectRegionView.SCALE_MODE){
				mImageView.ScaleTouch(mImageView, event);
				
				return true;
				
			}else if(mImageView.getImageViewMode() == SelectRegionView.CROP_MODE){
				mImageView.CropFilterTouch(mImageView, event);
				
				return true;
			}else if(mImageView.getImageViewMode() == SelectRegionView.TOOL_MODE){
				// Only the two copy tools take raw touches in TOOL_MODE.
				if(mToolFilter.getType() == ToolFilter.COPY_TO_ANOTHER_IMAGE || mToolFilter.getType() == ToolFilter.COPY_TO_ORIGINAL_IMAGE){
					mImageView.ToolCopyToOrg(mImageView, event);
						
					return true;
				}
			}
		
		}
		
		// Other modes leave the event unconsumed.
		return false;
		
	}

	/**
	 * Sets the action for the next save dialog built by mSaveListener.
	 */
	public void setActionAftherSave(int type) {
		mSaveActionType = type;
	}

	/**
	 * Greys all 12 bottom buttons through the posting helper.
	 */
	public void setDisableButtons() {
		for(int i=0; i<=11; i++){
			ImageView iv = mButtonTouchMain.mButtons.get(i);
			setButtonEnabled(iv, false, false);
		}	
		
	}
	
	//Message Handler for invalidating the frame view
	Handler invalidateFrameViewHandler = new Handler(){  
		public void handleMessage(Message msg) {
			// The null check covers messages handled after a teardown has nulled mFrameView.
			if(mFrameView !=null){
		    	mFrameView.invalidate();
		    }
		}  
	};
	
	//Message Handler for adding the frame view
	Handler addFrameViewHandler = new Handler(){  
		// Looks up the frame layout again when it has been cleared, then replaces its contents
		// with mFrameView.
		public void handleMessage(Message msg) {
			if(mFrameLayout != null){
				mFrameLayout.removeAllViews();
				mFrameLayout.addView(mFrameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			}else{
		    	mFrameLayout = ((LinearLayout) findViewById(R.id.frameview));
		    	if(mFrameLayout != null){
					mFrameLayout.removeAllViews();
					mFrameLayout.addView(mFrameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		    	}
		    	
		    }
		}  
	};
	
	//Message Handler for adding the select view
	Handler addSelectViewHandler = new Handler(){  
		// Puts mImageView into the image layout in NORMAL_MODE and invalidates the menu.
		public void handleMessage(Message msg) {
			mImageView.setMode(SelectRegionView.NORMAL_MODE);
			mImageLayout.removeAllViews();
			mImageLayout.addView(mImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			invalidateOptionsMenu();
			
			if(mFirstCreate){
				ImageView iv = (ImageView) mActivity.findViewById(R.id.menu_slt_size);
			
				// On first create the size icon is scaled as t = (radius + 40) * 5 / 8 and scale =
				// t / max radius; radius 24 with max 40 gives t = 40 and scale 1.0.
				float t = (float)((mActivity.mObjectSelFilter.getRadius() +40)*5/8);
				float scale = t / mActivity.mObjectSelFilter.getMaxRadius();
				iv.setScaleX(scale);
				iv.setScaleY(scale);
			}
		}  
	};


	/**
	 * Current Done task, created by mDoneListener and cleared by doDone so each commit gets a new
	 * instance.
	 */
	private doDoneAsyncTask mTempTask = null;
	
	//Message Handler for Done operation. (Cancel) 
		Handler cancelHandler = new Handler(){  
			// Reverts the applied preview on the main looper; exceptions are swallowed.
			public void handleMessage(Message msg) {
				try{
					mImageView.updateAppliedImage(false);
				}catch(Exception e){
					// Ignore
				}
			}  
		};
	
		
	//Message Handler for Done operation. 
	Handler doneHandler = new Handler(){  
		// Enables Done on the main looper; exceptions are swallowed.
		public void handleMessage(Message msg) {
			try{
				setDoneButton(true);
			}catch(Exception e){
				//Ignore
			}
		}  
	};
	
	//Message Handler for updating ActionBar Title 
	Handler setActionBarTitleAppNameHandler = new Handler(){  
		// Lets doDone restore the title from its background thread.
		public void handleMessage(Message msg) {
			setActionBarTitle(R.string.app_name);
		}  
	};
	
	//Message Handler for showing the launcher
	Handler launcherShowHandler = new Handler(){  
		// Shows the launcher on the main looper.
		public void handleMessage(Message msg) {
			
			mLauncher.show();
		}  
	};
	
	//Message Handler for updating invalidateOptionsMenu
	Handler invalidateOptionsMenuHandler = new Handler(){  
		// Lets doDone and the dispatcher request a menu rebuild from any thread.
		public void handleMessage(Message msg) {
			try{
				invalidateOptionsMenu();
			}catch(Exception e){
				//Ignore
			}
		}  
	};
	
	//Message Handler for updating DisplayOption
	Handler setDisplayOptionHandler = new Handler(){  
		// Hides the up arrow again when an image view exists.
		public void handleMessage(Message msg) {
			if(mImageView != null){
				ActionBar ab = getActionBar();
				ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
				mIsActionBarHomeAsUp = false;
			}
		}  
	};
	
	/**
	 * Clears flagOnDraw and redraws the image view on the main looper.
	 */
	Handler handler = new Handler(){  
		public void handleMessage(Message msg) {

			if(mImageView != null){
				mImageView.flagOnDraw = false;// always false
				try{
					mImageView.invalidate();
				}catch(Exception e){
					//Ignore
				}
			}
		    
		}  
	};
	
	/**
	 * Runs destroyMemory on the main looper.
	 */
	Handler destroyMemoryHandler = new Handler(){  
		public void  handleMessage(Message msg) {
			destroyMemory();

		}  
	};
	
	/**
	 * Runs doDone off the UI thread behind a please-wait dialog. onPreExecute runs on the UI
	 * thread, so it can build and show the dialog; doDone dismisses it when finished.
	 */
	private class doDoneAsyncTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			doDone();
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			
		    // Any earlier progress dialog is cancelled and dropped before a new one is made.
		    if(mProgressDialog != null){
		    	mProgressDialog.cancel();
		    	mProgressDialog = null;
		    	System.gc();
		    }
		    
		    mProgressDialog = new ProgressDialog(mActivity);
		    mProgressDialog.setMessage(mActivity.getText(R.string.alert_dialog_please_wait));
		    mProgressDialog.setIndeterminate(true);
		    mProgressDialog.setCancelable(false);

			mProgressDialog.show();
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
		}
	}
	
	View.OnClickListener mTransformListener = new View.OnClickListener() {

		public void onClick(View v) {
		
			
		}
		  
    };
    
    View.OnClickListener mEraseListener = new View.OnClickListener() {

		public void onClick(View v) {
			
		}
		  
    };
	
	/**
	 * Each rotate or flip button passes its own code to doRotate and enables Done so the change
	 * can be committed.
	 */
	View.OnClickListener mRotateCWListener = new View.OnClickListener() {

		public void onClick(View v) {
			mImageView.doRotate(1);
			setDoneButton(true);
		}
		  
    };
    
    View.OnClickListener mRotateCCWListener = new View.OnClickListener() {

		public void onClick(View v) {
			mImageView.doRotate(0);
			setDoneButton(true);
		}
		  
    };
  
    View.OnClickListener mHFlipListener = new View.OnClickListener() {

		public void onClick(View v) {
			mImageView.doRotate(2);
			setDoneButton(true);
		}
		  
    };
	
    View.OnClickListener mVFlipListener = new View.OnClickListener() {

		public void onClick(View v) {
			mImageView.doRotate(3);
			setDoneButton(true);
		}
		  
    };
	  
	/**
	 * Long press on Undo steps back through all history with UndoAllFromFile. When a bitmap comes
	 * back, the path thread is stopped and the image replaced without a new history entry, and it
	 * is marked edited. Returning true consumes the long click, so the short-click undo does not
	 * also fire.
	 */
	View.OnLongClickListener mUndoLongListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			Bitmap b;
			if(MemoryStatus.isExternalStorageUnmounted()){
				if(mToast == null){
					mToast = Toast.makeText(mActivity, R.string.alert_dialog_sdcard_not_available, Toast.LENGTH_SHORT);
				}else{
					mToast.setText(R.string.alert_dialog_sdcard_not_available);
				}
				mToast.show();
				return false;
			}
			// Storage was checked first; a null result leaves the image as it is.
			b = mFileData.UndoAllFromFile();
			if(b != null){
				mImageView.killPathThread();
				// histFlag false: the restored image is not pushed onto history again.
				updateImageAndFilterData(b, false);
				mIsEdited = true; // for checking save dialog
				mIsTrySave = false;
			}
			mImageData.setOriginalDraw();
			
			// Clears the pressed state the long press left on the button.
			mActionBarUndo.setPressed(false);
		    return true;
		}
    };
	
    /**
     * Long press on Redo steps forward through all history with RedoAllFromFile, mirroring the
     * long undo.
     */
    View.OnLongClickListener mRedoLongListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			Bitmap b;
			if(MemoryStatus.isExternalStorageUnmounted()){
				if(mToast == null){
					mToast = Toast.makeText(mActivity, R.string.alert_dialog_sdcard_not_available, Toast.LENGTH_SHORT);
				}else{
					mToast.setText(R.string.alert_dialog_sdcard_not_available);
				}
				mToast.show();
				return false;
			}
			b = mFileData.RedoAllFromFile();
			if(b != null){
				mImageView.killPathThread();
				updateImageAndFilterData(b, false);
				mIsEdited = true;
				mIsTrySave = false;
			}
			
			mActionBarRedo.setPressed(false);
		    return true;
		}

    };
    
    /**
     * Undo one step through UndoFromFile; refused with a toast while storage is unmounted.
     */
    View.OnClickListener mUndoListener = new View.OnClickListener() {

		public void onClick(View v) {
			Bitmap b;
			if(MemoryStatus.isExternalStorageUnmounted()){
				if(mToast == null){
					mToast = Toast.makeText(mActivity, R.string.alert_dialog_sdcard_not_available, Toast.LENGTH_SHORT);
				}else{
					mToast.setText(R.string.alert_dialog_sdcard_not_available);
				}
				mToast.show();
				return;
			}
			// A null bitmap means nothing was restored, and the current image stays.
			b = mFileData.UndoFromFile();
			if(b != null){
				mImageView.killPathThread();
				updateImageAndFilterData(b, false);
				mIsEdited = true; // for checking save dialog
				mIsTrySave = false;
			}
			
        	// setOriginalDraw runs even when nothing was undone.
        	mImageData.setOriginalDraw();
		}
		  
    };
	
    /**
     * Redo one step through RedoFromFile; refused with a toast while storage is unmounted.
     */
    View.OnClickListener mRedoListener = new View.OnClickListener() {
		public void onClick(View v) {
			Bitmap b ;
			if(MemoryStatus.isExternalStorageUnmounted()){
				if(mToast == null){
					mToast = Toast.makeText(mActivity, R.string.alert_dialog_sdcard_not_available, Toast.LENGTH_SHORT);
				}else{
					mToast.setText(R.string.alert_dialog_sdcard_not_available);
				}
				mToast.show();
				return;
			}
			b = mFileData.RedoFromFile();
			if(b != null){
				mImageView.killPathThread();
				mIsEdited = true; // for checking save dialog
				mIsTrySave = false;
				updateImageAndFilterData(b, false);
			}
			
		
		}
    };
	
    /**
     * Closes open popups, then opens a save dialog for an edited image or shows a nothing-to-save
     * toast.
     */
    View.OnClickListener mSaveListener = new View.OnClickListener() {
    	
		public void onClick(View v) {
			if(mButtonTouchMain != null){
				if(mButtonTouchMain.mCurrentDialog != null)
					mButtonTouchMain.mCurrentDialog.cancel();
				if(mCurrentPopupDialog != null)
					mCurrentPopupDialog.cancel();
				if(mButtonTouchMain.mButtonTouchEffect != null)
					if(mButtonTouchMain.mButtonTouchEffect.mCurrentDialog != null)
						mButtonTouchMain.mButtonTouchEffect.mCurrentDialog.cancel();
				
				
				mButtonTouchMain.current_Dialog = -1;
				mButtonTouchMain.mCurrentDialog = null;
				mCurrentPopupDialog = null;
				
			}
			// mIsTrySave marks that a save was started.
			if(mIsEdited){
				mIsTrySave = true;
				
				// A save dialog already showing is left alone, so repeated taps do not stack
				// dialogs.
				if(mSaveDialog != null){
					if(mSaveDialog.isShowing()){
						return;
					}
				}
								
				
				if(mSaveDialog != null)
					mSaveDialog.destroy4exit();
				mSaveDialog = null;
				System.gc();
				
				mSaveDialog = new PopupSaveDialog(mActivity, R.layout.popup_save);
				// The dialog gets the action to run after saving, e.g. CLOSE_AFTHER_SAVE when Back
				// started the save.
				mSaveDialog.setType(mSaveActionType);
				
				mSaveDialog.setNewFile();
				mSaveDialog.show();
			}else{				
				if(mToast == null){
					mToast = Toast.makeText(mActivity, R.string.alert_dialog_nothing_to_save, Toast.LENGTH_SHORT);
				}else{
					mToast.setText(R.string.alert_dialog_nothing_to_save);
				}
				mToast.show();
			}
		}
		  
    };
    
    /**
     * Moves a finished selection into its next step, chosen by the select case ButtonTouchMain
     * set: effects, copy-to-another, copy-to-original or the eraser. Nothing happens while the
     * selection ROI is empty.
     */
    View.OnClickListener mNextListener = new View.OnClickListener() {

		public void onClick(View v) {

			if(!mObjectSelFilter.getObjectRoi().isEmpty()){

				// Select cases 1 and 2 take the same path into effect mode.
				if(mObjectSelFilter.getSelectCase() == 1){
					mImageView.makeCurrentPreview(mObjectSelFilter);
					mImageView.setFilterPreview(null, SelectRegionView.EFFECT_MODE);
					mEffectFilter.init();

					mMode = EFFECT;
					
					mImageView.updateActionBar(ACTIONBAR_DONE_CANCEL);
				}else if(mObjectSelFilter.getSelectCase() == 2){
					mImageView.makeCurrentPreview(mObjectSelFilter);
					mImageView.setFilterPreview(null, SelectRegionView.EFFECT_MODE);
					mEffectFilter.init();
					
					mMode = EFFECT;
					
					mImageView.updateActionBar(ACTIONBAR_DONE_CANCEL);
				}else if(mObjectSelFilter.getSelectCase() == TOOLS_COPY_TO_ANOTHER){
					NotifyDialog n = new NotifyDialog(mActivity, R.layout.popup_notify, NotifyDialog.COPY_TO_ANOTHER);
					mReadyToCopyToAnother = false;
					
					// When the notice is shown the view stays at SET_NO_ZOOM; when it is
					// suppressed the view goes straight to TOOL_MODE.
					if(!n.isDoNotShow()){
						n.show();
						mImageView.setMode(SelectRegionView.SET_NO_ZOOM);
						mImageView.makeCurrentPreview(mObjectSelFilter);
						mToolFilter.setType(ToolFilter.COPY_TO_ANOTHER_IMAGE);

						mImageView.setFilterPreview(mToolFilter, SelectRegionView.TOOL_MODE);
						
						// Show menu
						mImageView.updateActionBar(20);
						// The tool filter is initialised after the preview and action bar are set.
						mToolFilter.init();

					}else{

						mImageView.setMode(SelectRegionView.SET_NO_ZOOM);
						mImageView.makeCurrentPreview(mObjectSelFilter);
						mToolFilter.setType(ToolFilter.COPY_TO_ANOTHER_IMAGE);

						mImageView.setFilterPreview(mToolFilter, SelectRegionView.TOOL_MODE);
						
						// Show menu
						mImageView.updateActionBar(20);
						mToolFilter.init();
						mImageView.setMode(SelectRegionView.TOOL_MODE);
					}	
					
				}else if(mObjectSelFilter.getSelectCase() == TOOLS_COPY_TO_ORIGINAL){
					// Copy-to-original: the selection regions are recomputed and tool data is
					// built before TOOL_MODE starts.
					mImageView.setMode(SelectRegionView.SET_NO_ZOOM);
					mImageView.makeCurrentPreview(mObjectSelFilter);
					mToolFilter.setType(ToolFilter.COPY_TO_ORIGINAL_IMAGE);

					mImageView.setFilterPreview(mToolFilter, SelectRegionView.TOOL_MODE);
					
					// Show menu
					mImageView.updateActionBar(ACTIONBAR_DONE_CANCEL);
					mToolFilter.init();
					//after toolsmode, update current preview to colordata, effectdata
					mObjectSelFilter.calcRemainRoi();
					mObjectSelFilter.calcPreviewRoi();
					mToolFilter.makeData(0, 0);
					
					mImageView.setMode(SelectRegionView.TOOL_MODE);

				}else if(mObjectSelFilter.getSelectCase() == TOOLS_ERASER){
					// The eraser starts only when the tool filter reports a selection region;
					// otherwise the select case is handed back to ButtonTouchMain.
					if(mToolFilter.checkIsSelectionRegion()){
						mImageView.setMode(SelectRegionView.SET_NO_ZOOM);
						mImageView.makeCurrentPreview(mImageView.mObjectSelFilter);
						mToolFilter.setType(ToolFilter.CONTEXT_FILL);

						mImageView.setFilterPreview(mToolFilter, SelectRegionView.TOOL_MODE);
						
						// Show menu
						mImageView.updateActionBar(ACTIONBAR_DONE_CANCEL);
						mToolFilter.init();
						//after toolsmode, update current preview to colordata, effectdata
						mObjectSelFilter.calcRemainRoi();
						mObjectSelFilter.calcPreviewRoi();
						mToolFilter.makeData(0, 0);
						
						mImageView.setMode(SelectRegionView.TOOL_MODE);
					}else{
						mButtonTouchMain.setSelectCase(TOOLS_ERASER);
					}
					
				}

				// Every accepted Next resets the select case to 0 and refreshes buttons and menu.
				mObjectSelFilter.setFirst();
				mObjectSelFilter.setSelectCase(0);
				enableButton();
				mActivity.invalidateOptionsMenu();
				
			}
		}
		  
    };
    
    
    
    /**
     * Leaves the current mode without applying it: per-mode cleanup, filter release, a return to
     * NORMAL state, the applied preview reverted, popups closed and the title reset. The View
     * argument is not read, so any Cancel view gives the same result.
     */
    View.OnClickListener mCancelListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Only object selection and tool mode need extra cleanup first.
			switch(mImageView.getImageViewMode()){
			case SelectRegionView.OBJECTSEL_MODE:
				mImageView.killSelectThread(); // killing select thread.
				mObjectSelFilter.setFirst();
				mObjectSelFilter.resetObjectsel(); // reset objectsel masks, data.
				mObjectSelFilter.setSelectCase(0);
				break;
			case SelectRegionView.TOOL_MODE:
				mImageView.cancelToolsProcessing();
				break;
			}
			
			// The active filter releases its data before the mode resets.
			EditorFilter f = mImageView.getFilter();
			if(f != null)
				f.destroy();

			// Init ActionBarType
			mActionBarType = ACTIONBAR_NORMAL;
			// Set menu to normal
			mMode = NORMAL;
			enableButton();
			// updateAppliedImage(false) brings back the image without the previewed change.
			mImageView.updateAppliedImage(false);
			if(mButtonTouchMain != null){
				if(mButtonTouchMain.mCurrentDialog != null){
					mButtonTouchMain.mCurrentDialog.cancel();
					mButtonTouchMain.current_Dialog = -1;
				}
				if(mButtonTouchMain.mScaleDialog != null){
					mButtonTouchMain.mScaleDialog.cancel();
				}
				if(mButtonTouchMain.mButtonTouchEffect != null){
					if(mButtonTouchMain.mButtonTouchEffect.mCurrentDialog != null){
						mButtonTouchMain.mButtonTouchEffect.mCurrentDialog.cancel();
					}
				}
			}

			// The title is reset directly here, not through the Handler.
			setActionBarTitle(R.string.app_name);
			
			mActivity.invalidateOptionsMenu();
		}
		  
    };
    

    /**
     * Object selection commits synchronously. Copy-to-another waits until mReadyToCopyToAnother is
     * true; every other mode runs doDone in doDoneAsyncTask.
     */
    View.OnClickListener mDoneListener = new View.OnClickListener() {
    	
		public void onClick(View v) {
			// Object selection has no heavy work, so doDone runs on the UI thread.
			if(mImageView.getImageViewMode() == SelectRegionView.OBJECTSEL_MODE){ // objectsel
				doDone();
			}else if(mImageView.getImageViewMode() == SelectRegionView.TOOL_MODE){ // tool
				// Copy-to-another does nothing until the second image has been loaded.
				if(mToolFilter.getType() == ToolFilter.COPY_TO_ANOTHER_IMAGE){
					if(mReadyToCopyToAnother){
						if(mTempTask == null){
							mTempTask = new doDoneAsyncTask();
						}
						// The RUNNING check ignores a second tap while the task is still working.
						if(mTempTask !=null &&  (mTempTask.getStatus() != AsyncTask.Status.RUNNING)) { 
							mTempTask.execute(); 
						}
					}
				}else{
					if(mTempTask == null){
						mTempTask = new doDoneAsyncTask();
					}
					if(mTempTask !=null &&  (mTempTask.getStatus() != AsyncTask.Status.RUNNING)) { 
						mTempTask.execute(); 
					}
				}
			}else{ // except objectsel.
				// Every other mode commits on the background task.
				if(mTempTask == null){
					mTempTask = new doDoneAsyncTask();
				}

				if(mTempTask !=null &&  (mTempTask.getStatus() != AsyncTask.Status.RUNNING)) { 
					mTempTask.execute(); 
				}
			}
		}
		  
    };

    
	/**
	 * Watchdog for a decode: polls every 100 ms and after 150 polls, about 15 seconds, without
	 * completion marks the decode failed and asks BitmapFactory to cancel through the shared
	 * Options.
	 */
	class CancelDecodeThread extends Thread{
		BitmapFactory.Options optsResolution = null;
		public CancelDecodeThread(BitmapFactory.Options opts){
			optsResolution = opts;
		}

		@Override
		public void run() {
			// The counter starts at 0 and grows once per 100 ms sleep.
			int sleepCoount = 0;
			do{
				try{
					Thread.sleep(100);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				sleepCoount++;
			}while(!mDecodeState && sleepCoount < 150);
			
			// Equality with 150 separates a timeout from a decode that finished on the last pass.
			if(!mDecodeState && sleepCoount == 150){
				mDecodeSucc = false;
				// requestCancelDecode acts on the Options instance that DecodeThread is decoding
				// with.
				optsResolution.requestCancelDecode();
			}
		}
	}
	
	/**
	 * Handoff from DecodeThread to the polling caller, which takes it and sets it back to null.
	 */
	private Bitmap tempBitmap = null;
	
	/**
	 * Decodes a stream on its own thread: in full mode the bitmap goes to tempBitmap, in bounds
	 * mode only the Options' outWidth and outHeight are filled.
	 */
	class DecodeThread extends Thread{
		BitmapFactory.Options optsResolution = null;
		InputStream stream = null;
		boolean docodeMode = false;
		
		public DecodeThread(BitmapFactory.Options opts, InputStream str, boolean mode){
			optsResolution = opts;
			stream = str;
			docodeMode = mode;
		}

		@Override
		public void run() {
			// docodeMode true is a full decode whose result is kept.
			if(docodeMode){
				tempBitmap = BitmapFactory.decodeStream(stream, null, optsResolution);
			}else{
				BitmapFactory.decodeStream(stream, null, optsResolution);
			}
			// Set after decodeStream returns, a cancelled decode included, which ends the caller's
			// poll.
			mDecodeState = true;
		}
	}
	
	//methods for object selection touch event
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * In SELECT_NEW mode, a tap inside the shown image is mapped to original-image
		 * coordinates; a mask value of 0 there clears the selection. The tap is always consumed.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if(mObjectSelFilter.getType() == ObjectSelFilter.SELECT_NEW){{
				float tx = e.getX();
				float ty = e.getY();

				// The image is drawn offset by its padding; its visible right and bottom edges are
				// clamped to the view when the preview is larger.
				float imageTop = mImageData.getPaddingY();
				float imageLeft = mImageData.getPaddingX();
				float imageRight = mImageData.getPreviewFullWidth()+imageLeft-1;
				float imageBottom = mImageData.getPreviewFullHeight()+imageTop-1;
				
				if(mImageData.getPreviewFullWidth() > mImageData.getViewWidth()){
					imageRight = mImageData.getViewWidth()-1;
				}
				if(mImageData.getPreviewFullHeight() > mImageData.getViewHeight()){
					imageBottom = mImageData.getViewHeight()-1;

				}
				
				// Taps outside the drawn image are ignored.
				if(imageTop <= ty && imageBottom >= ty
						&& imageLeft <= tx && imageRight >= tx){
					// View to original coordinates: with padding 10, a tap at x 110, pos.left 0
					// and zoom scale 0.5, x = (110 - 10 + 0) / 0.5 = 200.
					int x = (int) ((tx - imageLeft + mImageData.getPosFromOriginal().left ) / mImageData.getZoomScaleFromOriginal());
					int y = (int) ((ty - imageTop + mImageData.getPosFromOriginal().top ) / mImageData.getZoomScaleFromOriginal());

					// The mask is row-major with one entry per original pixel, so (x, y) is at y *
					// width + x.
					if(mImageData.getMaskBuff()[y*mImageData.getWidth()+x] == 0)	{
						mObjectSelFilter.resetObjectsel();
						mImageView.clearSelectPreview();
					}
				}
			}
		}
			
			return true;
		}

	}
	
}
