/*
 * A save-as dialog for the photo editor. It proposes a file name, filters what the user types, and
 * on Yes writes the image under photoeditor/ on external storage before running the follow-up
 * action chosen with setType. setNewFile proposes the next free "name(n)" when
 * photoeditor/<name>.jpg already exists. The Yes path validates the name, calls the activity's
 * FileSave, dismisses the dialog and starts doSaveAsyncTask, whose doSave branches on mActionType.
 * The No path skips saving and runs the same follow-up directly, so setType should be called
 * before the user can press either button.
 */
package com.sec.android.mimage.photoeditor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

class PopupSaveDialog extends Dialog implements
View.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * Follow-up action codes, used by setType and passed to the activity's setActionAftherSave;
     * NOTHING_AFTHER_SAVE (0) is the value every path resets to when it finishes.
     */
    public static final int NOTHING_AFTHER_SAVE		= 0;
    public static final int OPEN_AFTHER_SAVE         = 1;
    public static final int CAPTURE_AFTHER_SAVE      = 2;
    public static final int CLOSE_AFTHER_SAVE        = 3;
    public static final int SHAREVIA_AFTER_SAVE      = 4;
    public static final int SETAS_AFTER_SAVE      = 5;

    private Button mButtonOk = null;
    private Button mButtonNo = null;
    private TextView mTitle = null;
    private PhotoEditorMainActivity mActivity = null;

    /**
     * Stays -1 until setType is called; doSave and the No branch then both fall through to their
     * final else, which is the plain case with no follow-up.
     */
    private int mActionType = -1;
    /**
     * Base name before a trailing "(n)". Only findFileNumberInString writes it, and only when it
     * reaches a '('; setNewFile reads it.
     */
    String mChangeFileName = null;

    private EditText mEditview = null;
    private InputMethodManager mMgr;
    /**
     * One Toast is reused for every message in this dialog, so a newer message replaces the text
     * of the one on screen instead of stacking another.
     */
    Toast mToast = null;
    /**
     * Maximum file name length; afterTextChanged trims to it and fills it into the over-length
     * message.
     */
    final int INPUT_TEXT_LENGTH = 50;

    /**
     * Target app for the share-via follow-up, handed to onShareItemClicked in doSave.
     */
    public ComponentName mComponentName = null;
    // save progress창
    ProgressDialog mProgressDialog = null;

    // save as 에서 데이터를 처리하는 쓰래드
    private class doSaveAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // All after-save steps run here on the worker thread, so doSave reaches the UI through
            // the activity's handlers and showSaveToastHandler; the progress dialog stays up until
            // doSave returns.
            doSave();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            return null;
        }

        //save as 가 시작 되기 전에 progress창을 띄운다
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A progress dialog left from an earlier save is cancelled before a new one is
            // created, so only one is ever referenced.
            if(mProgressDialog != null){
                mProgressDialog.cancel();
                mProgressDialog = null;
                System.gc();
            }
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getText(R.string.alert_dialog_please_wait));
            mProgressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss the wait indicator while doSave is still
            // running.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Nothing more happens after the save; the progress dialog was already dismissed in
            // doInBackground.
            super.onPostExecute(result);
        }
    }

    public PopupSaveDialog(PhotoEditorMainActivity activity, int res) {
        super(activity);

        mActivity = activity;

        // Android requires window features to be requested before setContentView, so this order
        // must be kept.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Nearly transparent black (alpha 15 of 255) behind the dialog content.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(15, 0, 0, 0)));

        this.setOnDismissListener(this);

        // The layout passed as res must contain the two button ids, the title id and
        // filename_edit, or the findViewById casts below yield null.
        setContentView(res);

        mButtonOk = (Button) findViewById(R.id.popup_question_btn_yes);
        mButtonNo = (Button) findViewById(R.id.popup_question_btn_no);
        mTitle = (TextView) findViewById(R.id.save_popup_title);

        mButtonOk.setOnClickListener(this);
        mButtonNo.setOnClickListener(this);

        mEditview = (EditText)findViewById(R.id.filename_edit);
        InputFilter []FilterArray = new InputFilter[1];
        // The filter admits one character beyond INPUT_TEXT_LENGTH. For example, a 51st character
        // gets in, and afterTextChanged then sees length 51 > 50, trims it back and shows the
        // over-length toast; a filter of exactly 50 would drop it silently.
        FilterArray[0] = new InputFilter.LengthFilter(INPUT_TEXT_LENGTH + 1);
        mEditview.setFilters(FilterArray);
        mMgr = (InputMethodManager)mActivity.getSystemService(activity.INPUT_METHOD_SERVICE);
        mMgr.showSoftInput(mEditview, InputMethodManager.SHOW_IMPLICIT);
        mEditview.addTextChangedListener(mTextWatcher);
    }

    // Reads the digits of a trailing "(n)" and keeps the name before it in mChangeFileName; -1 if there is none
    public int findFileNumberInString(String fileNameOri) {
        final char filter = '0';
        int fileNumber = 0;
        int place = 1;
        String fileName = fileNameOri;
        int len = fileName.length();
        // Example: "img(12)" has length 7. Scanning back from index 5 reads '2' then '1', giving 2
        // + 1*10 = 12, then stops at '(' with mChangeFileName = "img". "img12)" hits 'g' and
        // returns -1, and "a()" stops at once on '(' and returns 0.
        if (fileName.charAt(len-1) == ')') {
            for(int i=len-2; i>=0; i--) {
                char dight = fileName.charAt(i);
                if (dight >= '0' && dight <= '9') {
                    fileNumber += (dight - filter) * place;
                    place *= 10;
                    // Digits up to the start with no '(' before them are no number.
                    if (i == 0) fileNumber = -1;
                } else if (dight == '(') {
                    // Everything before the '(' becomes the base name; the digits and parentheses
                    // are dropped.
                    mChangeFileName = fileName.substring(0, i);
                    break;
                } else {
                    fileNumber = -1;
                    break;
                }
            }
        }
        else {
            // A name without a closing ')' has no number to reuse.
            fileNumber = -1;
        }
        return fileNumber;
    }

    public void setComponentNameForShareVia(ComponentName comp){
        // Must be set before a share-via save runs, since doSave passes this value straight to
        // onShareItemClicked.
        mComponentName = comp;
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        // Carried from onTextChanged to afterTextChanged: whether the text holds a forbidden
        // character, and the range [st, ed) of the characters just inserted.
        private boolean isContain = false;
        private int st = 0;
        private int ed = 0;

        @Override
        public void afterTextChanged(Editable s) {
            String inputText = s.toString();

            if (isContain) {
                // Removing the inserted range runs this watcher again on the shortened text; that
                // pass's onTextChanged sees no forbidden character and sets isContain back to
                // false.
                s.delete(st, ed);
                st = 0;
                ed = 0;
                if (mToast == null) {
                    mToast = Toast.makeText (mActivity, R.string.alert_dialog_invalid_character, Toast.LENGTH_SHORT);
                }
                else {
                    mToast.setText(R.string.alert_dialog_invalid_character);
                }
                mToast.show();
            }

            // Second check, independent of the first. It cuts everything from index
            // INPUT_TEXT_LENGTH onward and shows the limit message.
            if(s.length() > INPUT_TEXT_LENGTH) {
                s.delete(INPUT_TEXT_LENGTH, inputText.length());
                String str = mActivity.getString(R.string.alert_dialog_over_character);
                // The resource string takes the limit as a format argument, so the message shows
                // 50.
                str = String.format(str, INPUT_TEXT_LENGTH);
                if (mToast == null) {
                    mToast = Toast.makeText (mActivity, str, Toast.LENGTH_SHORT);
                }
                else{
                    mToast.setText(str);
                }
                mToast.show();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // The whole current text is checked against the characters * / ? " : ; < > | and
            // backslash, which cannot appear in the saved file name.
            String inputText = s.toString();
            if ( inputText != null) {
                if (inputText.contains("*") ||
                        inputText.contains("/") ||
                        inputText.contains("?") ||
                        inputText.contains("\"") ||
                        inputText.contains(":") ||
                        inputText.contains(";") ||
                        inputText.contains("<") ||
                        inputText.contains(">") ||
                        inputText.contains("|") ||
                        inputText.contains("\\")) {
                    isContain = true;
                    // Only the span just inserted is marked for removal. Pasting "c/d" at index 2
                    // of "ab" gives start 2 and count 3, so afterTextChanged deletes [2, 5) and
                    // the whole paste is rejected.
                    st = start;
                    ed = start + count;
                }
                else {
                    isContain = false;
                }
            }
        }
    };

    /**
     * doSave runs off the UI thread, so the success toast goes through this Handler, which is
     * bound to the looper of the thread that constructed the dialog.
     */
    Handler showSaveToastHandler = new Handler(){
        @Override
        public void handleMessage(Message messg){
            if(mToast == null){
                mToast = Toast.makeText(mActivity, R.string.alert_dialog_save_success, Toast.LENGTH_SHORT);
            }else{
                mToast.setText(R.string.alert_dialog_save_success);
            }
            mToast.show();
        }
    };

    /**
     * Reapplies the button and title texts from resources, for example after the layout's own
     * texts need refreshing.
     */
    public void setString() {
        mButtonOk.setText(R.string.yes);
        mButtonNo.setText(R.string.no);
        mTitle.setText(R.string.save);
    }

    public void openKeyboard() {
        // Fetches the input method manager again before asking for the soft keyboard on the name
        // field.
        mMgr = (InputMethodManager)mActivity.getSystemService(
                mActivity.INPUT_METHOD_SERVICE);
        mMgr.showSoftInput(mEditview, InputMethodManager.SHOW_IMPLICIT);
    }

    public void setNewFile() {
        // Proposes a free name from the activity's current file name. If photoeditor/<name>.jpg
        // does not exist, the name is shown unchanged.
        String fileName = mActivity.mEditFileName;
        boolean bCanSaveFileName = false;
        int fileNumber = 1;
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "photoeditor/"+ fileName + ".jpg");
        if (file.exists()) {
            // Example: "photo(2)" exists, so 2 is reused with base "photo" and the loop starts at
            // photo(2).jpg. Plain "photo" returns -1, so the search starts at photo(1).jpg.
            int findNumber = findFileNumberInString(fileName);
            if (findNumber == -1) {
                fileNumber = 1;
            }
            else {
                fileNumber = findNumber;
                fileName = mChangeFileName;
            }
            // Counts upward until photoeditor/<base>(n).jpg is absent; if photo(2) and photo(3)
            // exist, the result is "photo(4)".
            while (bCanSaveFileName == false) {
                File checkfile = new File(Environment.getExternalStorageDirectory() + File.separator + "photoeditor/"+ fileName + "("+ fileNumber +").jpg");
                if (!checkfile.exists()) {
                    bCanSaveFileName = true;
                }
                else {
                    fileNumber++;
                }
            }
            fileName = fileName + "(" + fileNumber + ")";
        }
        // setTextKeepState replaces the text while keeping the field's selection and state, and
        // the watcher still checks the new text.
        mEditview.setTextKeepState(fileName);
    }

    @Override
    public void show(){
        super.show();
        // The whole proposed name is selected, so the first keystroke replaces it.
        mEditview.selectAll();
        mEditview.requestFocus();
    }

    /**
     * After this, onClick and doSave return at once, and onDismiss skips the activity call,
     * because each checks mActivity for null.
     */
    public void destroy4exit() {
        mButtonOk = null;
        mButtonNo = null;
        mActivity = null;
    }

    public void setType(int type) {
        // Chooses which branch doSave and the No button take; it keeps its value until the No path
        // resets it.
        mActionType = type;
    }

    private void doSave() {
        // The dialog may already be released by destroy4exit by the time the background task runs.
        if (mActivity == null)
            return;
        if (mActionType == OPEN_AFTHER_SAVE) {
            // FileSave in onClick runs before this task, so mFileData.mSaveFile is expected to
            // name the file just written.
            mActivity.mCurrentImageUri = Uri.fromFile(mActivity.mFileData.mSaveFile);

            Message message = new Message();
            // The new URI rides in the message so setFileNameinTextHandler can show the saved
            // file's name.
            message.obj = mActivity.mCurrentImageUri;

            mActivity.OpenGallery();
            mActivity.mMenuExcutor.setUri(mActivity.mCurrentImageUri);
            mActivity.setFileNameinTextHandler.sendMessage(message);
            mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
            mActivity.setActionAftherSave(PopupSaveDialog.NOTHING_AFTHER_SAVE);
            // Each follow-up ends by resetting the activity's action and posting the success toast
            // through the handler.
            PopupSaveDialog.this.showSaveToastHandler.sendMessage(showSaveToastHandler.obtainMessage());
        } else if (mActionType == CAPTURE_AFTHER_SAVE) {
            mActivity.mCurrentImageUri = Uri.fromFile(mActivity.mFileData.mSaveFile);

            Message message = new Message();
            message.obj = mActivity.mCurrentImageUri;

            mActivity.CapturePicture();
            mActivity.mMenuExcutor.setUri(mActivity.mCurrentImageUri);
            mActivity.setFileNameinTextHandler.sendMessage(message);
            mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
            mActivity.setActionAftherSave(PopupSaveDialog.NOTHING_AFTHER_SAVE);
            PopupSaveDialog.this.showSaveToastHandler.sendMessage(showSaveToastHandler.obtainMessage());
        } else if (mActionType == CLOSE_AFTHER_SAVE) {

            // Close-after-save returns to the launcher and frees memory through the activity's
            // handlers; unlike the other branches it does not update the current image URI.
            mActivity.launcherShowHandler.sendMessage(mActivity.launcherShowHandler.obtainMessage());
            mActivity.mIsLauncher = true;
            mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
            PopupSaveDialog.this.showSaveToastHandler.sendMessage(showSaveToastHandler.obtainMessage());
            mActivity.destroyMemoryHandler.sendMessage(mActivity.destroyMemoryHandler.obtainMessage());
        } else {
            // Covers share-via, set-as and the plain case, including an unset type of -1; each
            // updates the URI and menu the same way.
            mActivity.mCurrentImageUri = Uri.fromFile(mActivity.mFileData.mSaveFile);

            Message message = new Message();
            message.obj = mActivity.mCurrentImageUri;

            if(mActionType == SHAREVIA_AFTER_SAVE){
                mActivity.mMenuExcutor.setUri(mActivity.mCurrentImageUri);
                // The URI is set on the menu executor before sharing, so the share uses the newly
                // saved file.
                mActivity.mMenuExcutor.onShareItemClicked(mComponentName);

                mActivity.setFileNameinTextHandler.sendMessage(message);
                mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
                mActivity.setActionAftherSave(PopupSaveDialog.NOTHING_AFTHER_SAVE);
                PopupSaveDialog.this.showSaveToastHandler.sendMessage(showSaveToastHandler.obtainMessage());
            }else{
                if(mActionType == SETAS_AFTER_SAVE){
                    // Set-as is started through the activity's options-menu handling, the same way
                    // as the menu item.
                    mActivity.onOptionsItemSelected(R.id.photoeditor_menu_setas);

                    mActivity.mMenuExcutor.setUri(mActivity.mCurrentImageUri);
                    mActivity.setFileNameinTextHandler.sendMessage(message);
                    mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
                    mActivity.setActionAftherSave(PopupSaveDialog.NOTHING_AFTHER_SAVE);
                    PopupSaveDialog.this.showSaveToastHandler.sendMessage(showSaveToastHandler.obtainMessage());
                }else{
                    mActivity.mMenuExcutor.setUri(mActivity.mCurrentImageUri);
                    mActivity.setFileNameinTextHandler.sendMessage(message);
                    mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
                    mActivity.setActionAftherSave(PopupSaveDialog.NOTHING_AFTHER_SAVE);
                    PopupSaveDialog.this.showSaveToastHandler.sendMessage(showSaveToastHandler.obtainMessage());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mActivity == null)
            return;
        // Cleared on either button before any check, so a rejected name also ends the save attempt
        // as far as the activity's flag is concerned.
        mActivity.mIsTrySave = false;
        if (v.equals(mButtonOk)) {
            // ok button saves the file under photoeditor/ on external storage
            String saveFileName = mEditview.getText().toString().trim();
            if (saveFileName.isEmpty() == true) {
                if (mToast == null) {
                    mToast = Toast.makeText(mActivity, R.string.alert_dialog_enter_filename, Toast.LENGTH_SHORT);
                }
                else {
                    mToast.setText(R.string.alert_dialog_enter_filename);
                }
                mToast.show();
            }
            else {
                File file = new File (Environment.getExternalStorageDirectory() + File.separator + "photoeditor/" + saveFileName + ".jpg");
                if (file.exists()) {
                    // alerts "file name already exists."
                    if (mToast == null) {
                        mToast = Toast.makeText (mActivity, R.string.alert_dialog_file_name_already_exists, Toast.LENGTH_SHORT);
                    }
                    else{
                        mToast.setText(R.string.alert_dialog_file_name_already_exists);
                    }
                    mToast.show();
                }
                else {
                    if (mMgr != null) {
                        mMgr.hideSoftInputFromWindow(mEditview.getWindowToken(), 0);
                    }
                    // Writes the trimmed name back so the field shows exactly the name being
                    // saved.
                    mEditview.setText(saveFileName);
                    if(MemoryStatus.isExternalStorageUnmounted()){
                        if (mToast == null) {
                            mToast = Toast.makeText(mActivity, R.string.alert_dialog_sdcard_not_available, Toast.LENGTH_SHORT);
                        }else{
                            mToast.setText(R.string.alert_dialog_sdcard_not_available);
                        }
                        mToast.show();
                    }else{
                        // The save goes ahead only when storage is mounted and
                        // checkLowExternalMemory returns false.
                        if (MemoryStatus.checkLowExternalMemory(mActivity) == true) {
                        } else {
                            // FileSave must come before the task, because doSave reads
                            // mFileData.mSaveFile, which the activity sets when it saves.
                            mActivity.FileSave(saveFileName);
                            // dismiss runs onDismiss, which resets the activity's after-save
                            // action and clears mEditview. mActionType in this dialog is left
                            // alone, so doSave still branches on it.
                            dismiss();
                            new doSaveAsyncTask().execute();
                        }
                    }
                }
            }
        } else if (v.equals(mButtonNo)) {
            if (mMgr != null) {
                mMgr.hideSoftInputFromWindow(mEditview.getWindowToken(), 0);
            }
            // No discards the edit but still carries out the requested follow-up (open gallery,
            // capture, exit), then resets the action type in both the activity and the dialog.
            if (mActionType == NOTHING_AFTHER_SAVE) {
                mActivity.invalidateOptionsMenu();
                mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                mActionType = NOTHING_AFTHER_SAVE;
                dismiss();
            } else if (mActionType == OPEN_AFTHER_SAVE) {
                mActivity.OpenGallery();
                mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                mActionType = NOTHING_AFTHER_SAVE;
                dismiss();
            } else if (mActionType == CAPTURE_AFTHER_SAVE) {
                mActivity.CapturePicture();
                mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                mActionType = NOTHING_AFTHER_SAVE;
                dismiss();
            } else if (mActionType == CLOSE_AFTHER_SAVE) { // exit
                // With no launcher, or when loading came from outside, the activity is finished
                // instead of returning to the launcher.
                if (mActivity.mLauncher == null || mActivity.mOutsideLoading) {
                    mActivity.finish();
                } else {
                    mActivity.mLauncher.show();
                    mActivity.mIsLauncher = true;
                    mActivity.invalidateOptionsMenu();
                    mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                    // memory free
                    mActivity.destroyMemory();
                    mActionType = NOTHING_AFTHER_SAVE;
                    dismiss();
                }
            } else {
                mActivity.invalidateOptionsMenu();
                mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                mActionType = NOTHING_AFTHER_SAVE;
                dismiss();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mActivity != null) {
            // Every dismissal, whether from a button or the system, resets the activity's pending
            // after-save action.
            mActivity.setActionAftherSave(PopupSaveDialog.NOTHING_AFTHER_SAVE);
        }

        if( mMgr != null ) {
            // The keyboard is hidden while mEditview still exists, because its window token is
            // needed.
            mMgr.hideSoftInputFromWindow(mEditview.getWindowToken(), 0);
        }

        // Cleared only after the keyboard is hidden. The text field is not available once the
        // dialog has been dismissed.
        mEditview = null;
    }
}
