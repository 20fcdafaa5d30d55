/*
 * Runs a save-as dialog for the edited image. setDialog wires the dialog's filename field,
 * proposes a free name under photoeditor on external storage and filters what is typed. The OK
 * listener checks the name and storage, calls the activity's FileSave, dismisses the dialog and
 * starts doSaveAsyncTask. That task shows a progress dialog while doSave carries out the follow-up
 * chosen by mActionType, such as opening the gallery, capturing, closing, sharing or set-as.
 * Cancel runs the follow-up without saving; both buttons read the shared
 * DialogCreator.mBeforeActionType and set it to 4 when they finish.
 */
package com.sec.android.mimage.photoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

class ButtonTouchSaveDlg {
    /**
     * Follow-up actions after a save, passed to the constructor and compared against mActionType
     * in the cancel listener and in doSave.
     */
    public static final int NOTHING_AFTHER_SAVE = 0;
    public static final int OPEN_AFTHER_SAVE = 1;
    public static final int CAPTURE_AFTHER_SAVE = 2;
    public static final int CLOSE_AFTHER_SAVE = 3;
    public static final int SHAREVIA_AFTER_SAVE = 4;
    public static final int SETAS_AFTER_SAVE = 5;
    private PhotoEditorMainActivity mActivity = null;
    /**
     * Chosen at construction; the cancel listener resets it to NOTHING_AFTHER_SAVE, while the OK
     * path leaves it for doSave to read.
     */
    private int mActionType = -1;
    /**
     * Written by findFileNumberInString only when it finds a "(" and left unchanged otherwise, so
     * setNewFile reads it only after a non -1 result.
     */
    private String mChangeFileName = null;

    private EditText mEditview = null;
    private InputMethodManager mMgr = null;
    private Toast mToast = null;
    private Dialog mDialog = null;
    /**
     * Maximum filename length; the length filter allows one character more so the text watcher can
     * see the overflow, trim it and show a toast.
     */
    final int INPUT_TEXT_LENGTH = 50;
    private int mId;
    /**
     * Passed to onShareItemClicked in the SHAREVIA_AFTER_SAVE branch of doSave, so it must be set
     * before OK is pressed.
     */
    public ComponentName mComponentName = null;
    ProgressDialog mProgressDialog = null;


    public ButtonTouchSaveDlg(
            PhotoEditorMainActivity activity,
            int id, int saveActionType) {
        mActivity = activity;
        mId = id;
        mActionType = saveActionType;
    }

    // Returns the number in a trailing "(n)" and keeps the part before it in mChangeFileName, or -1.
    public int findFileNumberInString(String s) {
        int fileNumberAtEnd = 0;
        int place = 1;
        int fileLength = s.length();
        char digit;
        // Example "photo(12)": scanning back from before ')', '2' adds 2 and '1' adds 10, then '('
        // stores "photo" and the result is 12. "photo()" returns 0, and "(3)" stores an empty base
        // and returns 3.
        if (s.charAt(fileLength - 1) == ')') {
            for (int i = fileLength - 2; i >= 0; i--) {
                digit = s.charAt(i);
                if (digit >= '0' && digit <= '9') {
                    fileNumberAtEnd += (digit - '0') * place;
                    place *= 10;
                    // Digits up to the start with no "(" before them are no number.
                    if (i == 0) fileNumberAtEnd = -1;
                } else if (digit == '(') {
                    mChangeFileName = s.substring(0, i);
                    break;
                } else {
                    fileNumberAtEnd = -1;
                    break;
                }
            }
        } else {
            fileNumberAtEnd = -1;
        }
        return fileNumberAtEnd;
    }

    public void setComponentNameForShareVia(ComponentName comp) {
        mComponentName = comp;
    }

    public void setDialog(Dialog dg_popup) {
        mDialog = dg_popup;
        // Calls this before using the edit text, because setNewFile, editTextFocus and every
        // edit-text accessor read mEditview, which is looked up here.
        mDialog.setOnDismissListener(new DissmissAlertDialogListener(mId));
        // An id of 4 keeps this dialog from being recorded as the activity's current dialog; every
        // other id replaces mCurrentDialog.
        if (mId != 4) {
            mActivity.mCurrentDialog = mDialog;
        }

        mEditview = (EditText) mDialog.findViewById(R.id.filename_edit);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(INPUT_TEXT_LENGTH + 1);

        mEditview.setFilters(FilterArray);
        mEditview.addTextChangedListener(mTextWatcher);
        mMgr = (InputMethodManager) this.mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        mMgr.showSoftInput(mEditview, InputMethodManager.SHOW_IMPLICIT);

        // Proposes a name first and then selects all of it, so typing replaces the whole
        // suggestion.
        setNewFile();
        editTextFocus();
    }

    /**
     * Together with getCurrentEditTextContext and getCurrentEditTextCursorPos, lets a caller read
     * and later restore the typed text and cursor position.
     */
    public void setCurEditTextContext(String s, int pos) {
        mEditview.setText(s);
        mEditview.setSelection(pos);
    }

    public void openKeyboard() {
        mMgr = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        mMgr.showSoftInput(mEditview, InputMethodManager.SHOW_IMPLICIT);
    }

    public boolean isShowing() {
        // Requires setDialog to have been called, since mDialog starts as null.
        return mDialog.isShowing();
    }

    public DialogInterface.OnClickListener getOkClickListener() {
        return mOkCliskListener;
    }

    public DialogInterface.OnClickListener getCancelClickListener() {
        return mCancelCliskListener;
    }

    public String getCurrentEditTextContext() {
        return mEditview.getText().toString();
    }

    public int getCurrentEditTextCursorPos() {
        return mEditview.getSelectionStart();
    }

    /**
     * Keeps the activity's name if photoeditor/<name>.jpg does not exist. Otherwise it counts up
     * to the first unused "(n)" suffix, starting at 1 for a plain name or at the existing number
     * for a name ending in "(n)".
     */
    public void setNewFile() {
        boolean bCanSaveFileName = false;
        String fileName = mActivity.mEditFileName;
        File file = new File(Environment.getExternalStorageDirectory() + File.separator
                + "photoeditor/"
                + fileName + ".jpg");
        if (file.exists()) {
            // Example: if "photo.jpg" and "photo(1).jpg" exist, the result is "photo(2)". For
            // "photo(3)", when photo(3).jpg is taken, the search starts from "photo" at 3, so
            // photo(3) is checked again and the loop moves on to 4.
            int fileNumber = findFileNumberInString(fileName);
            if (fileNumber == -1) {
                fileNumber = 1;
            } else {
                fileName = mChangeFileName;
            }

            // Ends only when a numbered file is missing; each pass makes one exists() check on
            // storage.
            while (!bCanSaveFileName) {
                File file1 = new File(Environment.getExternalStorageDirectory() + File.separator
                        + "photoeditor/"
                        + fileName + "(" + fileNumber + ")"
                        + ".jpg");
                if (!file1.exists()) {
                    bCanSaveFileName = true;
                } else {
                    fileNumber++;
                }
            }

            fileName = fileName + "(" + fileNumber + ")";

        }
        // setTextKeepState replaces the text and keeps the current selection and input state where
        // it can.
        mEditview.setTextKeepState(fileName);
    }

    private void editTextFocus() {
        mEditview.selectAll();
        mEditview.requestFocus();
    }

    /**
     * Removes text that adds a character not allowed in filenames, and trims the name back to
     * INPUT_TEXT_LENGTH; onTextChanged records the range and afterTextChanged edits the Editable.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        private boolean isContain = false;
        private int st = 0;
        private int ed = 0;

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            String name = s.toString();
            if (name != null) {
                // The test covers the whole name, but the range saved is only the text just
                // inserted, [start, start + count). Example: typing "?" at index 3 gives st 3 and
                // ed 4.
                if (name.contains("*") || name.contains("/") || name.contains("?")
                        || name.contains("\"") || name.contains(":") || name.contains(";")
                        || name.contains("<") || name.contains(">") || name.contains("|")
                        || name.contains("\\")
                        ) {
                    isContain = true;
                    st = start;
                    ed = start + count;
                } else {
                    isContain = false;
                }
            }
        }

        public void afterTextChanged(Editable s) {
            String name = s.toString();
            if (isContain) {
                // Deleting changes the text again, so the watcher runs once more on the shorter
                // text; with no bad character left, isContain turns false.
                s.delete(st, ed);
                st = 0;
                ed = 0;

                // One Toast object is kept in mToast and has its text replaced each time, so a new
                // message takes the place of the one on screen instead of queueing behind it.
                if (mToast == null) {
                    mToast = Toast.makeText(mActivity, R.string.alert_dialog_invalid_character,
                            Toast.LENGTH_SHORT);
                } else {
                    mToast.setText(R.string.alert_dialog_invalid_character);
                }
                mToast.show();
            }

            // Only one character can be over the limit here. Deleting from the character before
            // the cursor to the selection end removes the character just typed; with the cursor
            // at the start (a name set by code), the last character goes.
            if (s.length() > INPUT_TEXT_LENGTH) {
                int start = mEditview.getSelectionStart();
                if (start > 0) {
                    s.delete(start - 1, mEditview.getSelectionEnd());
                } else {
                    s.delete(INPUT_TEXT_LENGTH, s.length());
                }
                String text = mActivity.getString(R.string.alert_dialog_over_character);
                text = String.format(text, INPUT_TEXT_LENGTH);
                if (mToast == null) {
                    mToast = Toast.makeText(mActivity, text,
                            Toast.LENGTH_SHORT);
                } else {
                    mToast.setText(text);
                }
                mToast.show();
            }
        }

    };

    /**
     * A Handler made with no Looper argument binds to the thread that builds this object, so
     * messages sent from doSave's background thread show the toast on that thread.
     */
    private Handler showSaveToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mToast == null) {
                mToast = Toast.makeText(mActivity, R.string.alert_dialog_save_success,
                        Toast.LENGTH_SHORT);
            } else {
                mToast.setText(R.string.alert_dialog_save_success);
            }
            mToast.show();
        }

    };

    private DialogInterface.OnClickListener mOkCliskListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            if (mActivity != null) {
                // Cleared before any checks, so it stays false even when the save is refused
                // below.
                mActivity.mIsTrySave = false;
                String mEditFileName = mEditview.getText().toString();
                // Surrounding spaces are dropped, so a name of only spaces counts as empty and
                // gets the enter-filename toast.
                mEditFileName = mEditFileName.trim();

                if (mEditFileName.isEmpty()) {
                    if (mToast == null) {
                        mToast = Toast.makeText(mActivity, R.string.alert_dialog_enter_filename,
                                Toast.LENGTH_SHORT);
                    } else {
                        mToast.setText(R.string.alert_dialog_enter_filename);
                    }
                    mToast.show();
                } else {

                    File file = new File(Environment.getExternalStorageDirectory() + File.separator
                            + "photoeditor/"
                            + mEditFileName + ".jpg");

                    // An existing photoeditor/<name>.jpg is never overwritten from here; only the
                    // toast is shown.
                    if (file.exists()) {
                        if (mToast == null) {
                            mToast = Toast.makeText(mActivity,
                                    R.string.alert_dialog_file_name_already_exists,
                                    Toast.LENGTH_SHORT);
                        } else {
                            mToast.setText(R.string.alert_dialog_file_name_already_exists);
                        }
                        mToast.show();

                    } else {
                        if (mMgr != null) {
                            mMgr.hideSoftInputFromWindow(
                                    mEditview.getWindowToken(), 0);
                        }
                        // Writes the trimmed name back so the field matches the name that is
                        // checked and saved.
                        mEditview.setText(mEditFileName);
                        // When isExternalStorageUnmounted returns true, the not-available toast is
                        // shown and nothing is saved.
                        if (MemoryStatus.isExternalStorageUnmounted()) {
                            if (mToast == null) {
                                mToast = Toast
                                        .makeText(
                                                mActivity,
                                                R.string.alert_dialog_sdcard_not_available,
                                                Toast.LENGTH_SHORT);
                            } else {
                                mToast.setText(R.string.alert_dialog_sdcard_not_available);
                            }
                            mToast.show();
                        } else if (MemoryStatus.checkLowExternalMemory(mActivity)) {
                            return;
                        } else {
                            // FileSave runs on the UI thread before the dialog closes. The gallery
                            // or capture call depends on mBeforeActionType (1 or 2), and the
                            // doSave branch depends on mActionType.
                            mActivity.FileSave(mEditFileName);
                            if (DialogCreator.mBeforeActionType == 1) {
                                mActivity.OpenGallery();
                            } else if (DialogCreator.mBeforeActionType == 2) {
                                mActivity.CapturePicture();
                            } else {
                                mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                            }
                            DialogCreator.mBeforeActionType = 4;
                            // Dismissing fires DissmissAlertDialogListener, which clears
                            // mEditview. This is safe for the task started next, because doSave
                            // never reads mEditview.
                            dialog.dismiss();
                            new doSaveAsyncTask().execute();
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs the follow-up action without saving. A pending gallery or capture request in
     * mBeforeActionType goes first and sets mActionType to NOTHING_AFTHER_SAVE, so the second
     * chain then takes its last branch.
     */
    private DialogInterface.OnClickListener mCancelCliskListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (mMgr != null) {
                mMgr.hideSoftInputFromWindow(mEditview.getWindowToken(), 0);
            }

            if (DialogCreator.mBeforeActionType == 1) {
                mActivity.OpenGallery();
                mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                mActionType = NOTHING_AFTHER_SAVE;
                dialog.dismiss();
            } else if (DialogCreator.mBeforeActionType == 2) {
                mActivity.CapturePicture();
                mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                mActionType = NOTHING_AFTHER_SAVE;
                dialog.dismiss();
            }

            if (mActionType == OPEN_AFTHER_SAVE) {
                mActivity.OpenGallery();
                mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                mActionType = NOTHING_AFTHER_SAVE;
                dialog.dismiss();
            } else if (mActionType == CAPTURE_AFTHER_SAVE) {
                mActivity.CapturePicture();
                mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                mActionType = NOTHING_AFTHER_SAVE;
                dialog.dismiss();
            } else if (mActionType == CLOSE_AFTHER_SAVE) {
                // Finishes the activity when there is no launcher or an outside loading is in
                // progress. The early return skips the reset of mBeforeActionType below.
                if (mActivity.mLauncher == null || mActivity.mOutsideLoading) {
                    mActivity.finish();
                    return;
                } else {
                    mActivity.mLauncher.show();
                    mActivity.mIsLauncher = true;
                    mActivity.invalidateOptionsMenu();
                    mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                    // Shows the launcher again and frees the editing memory, mirroring the
                    // CLOSE_AFTHER_SAVE branch of doSave, which does the same through handlers.
                    mActivity.destroyMemory();
                    mActionType = NOTHING_AFTHER_SAVE;
                    dialog.dismiss();
                }
            } else {
                mActivity.invalidateOptionsMenu();
                mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                mActionType = NOTHING_AFTHER_SAVE;
                dialog.dismiss();
            }
            DialogCreator.mBeforeActionType = 4;
        }
    };

    /**
     * Runs inside doInBackground. Apart from the direct calls on mActivity, UI work is posted as
     * handler messages: the filename text, the options menu refresh and the success toast, plus
     * the launcher and memory release for CLOSE_AFTHER_SAVE.
     */
    private void doSave() {
        Message msg;
        if (mActivity != null) {
            if (mActionType == OPEN_AFTHER_SAVE) {
                // Every branch except CLOSE_AFTHER_SAVE points mCurrentImageUri at the saved file
                // and sends it as msg.obj to setFileNameinTextHandler.
                mActivity.mCurrentImageUri = Uri.fromFile(mActivity.mFileData.mSaveFile);
                msg = new Message();
                msg.obj = mActivity.mCurrentImageUri;
                mActivity.OpenGallery();
                mActivity.mMenuExcutor.setUri(mActivity.mCurrentImageUri);
                mActivity.setFileNameinTextHandler.sendMessage(msg);
                mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
                mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                showSaveToastHandler.sendMessage(showSaveToastHandler.obtainMessage());

            } else if (mActionType == CAPTURE_AFTHER_SAVE) {
                mActivity.mCurrentImageUri = Uri.fromFile(mActivity.mFileData.mSaveFile);
                msg = new Message();
                msg.obj = mActivity.mCurrentImageUri;
                mActivity.CapturePicture();
                mActivity.mMenuExcutor.setUri(mActivity.mCurrentImageUri);
                mActivity.setFileNameinTextHandler.sendMessage(msg);
                mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
                mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                showSaveToastHandler.sendMessage(showSaveToastHandler.obtainMessage());

            } else if (mActionType == CLOSE_AFTHER_SAVE) {
                // The close branch sets no URI and does not reset the save action here, unlike the
                // other branches.
                mActivity.launcherShowHandler.sendMessage(mActivity.launcherShowHandler.obtainMessage());
                mActivity.mIsLauncher = true;
                mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
                showSaveToastHandler.sendMessage(showSaveToastHandler.obtainMessage());
                mActivity.destroyMemoryHandler.sendMessage(mActivity.destroyMemoryHandler.obtainMessage());

            } else {
                mActivity.mCurrentImageUri = Uri.fromFile(mActivity.mFileData.mSaveFile);
                msg = new Message();
                msg.obj = mActivity.mCurrentImageUri;

                if (mActionType == SHAREVIA_AFTER_SAVE) {
                    mActivity.mMenuExcutor.setUri(mActivity.mCurrentImageUri);
                    mActivity.mMenuExcutor.onShareItemClicked(mComponentName);
                    mActivity.setFileNameinTextHandler.sendMessage(msg);
                    mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
                    mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                    showSaveToastHandler.sendMessage(showSaveToastHandler.obtainMessage());

                } else if (mActionType == SETAS_AFTER_SAVE) {
                    // Set-as is triggered through the options menu before the menu executor gets
                    // the new URI, while sharing sets the URI first and then passes
                    // mComponentName.
                    mActivity.onOptionsItemSelected(R.id.photoeditor_menu_setas);
                    mActivity.mMenuExcutor.setUri(mActivity.mCurrentImageUri);
                    mActivity.setFileNameinTextHandler.sendMessage(msg);
                    mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
                    mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                    showSaveToastHandler.sendMessage(showSaveToastHandler.obtainMessage());

                } else {
                    mActivity.mMenuExcutor.setUri(mActivity.mCurrentImageUri);
                    mActivity.setFileNameinTextHandler.sendMessage(msg);
                    mActivity.invalidateOptionsMenuHandler.sendMessage(mActivity.invalidateOptionsMenuHandler.obtainMessage());
                    mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
                    showSaveToastHandler.sendMessage(showSaveToastHandler.obtainMessage());

                }

            }

        }
    }

    /**
     * The id argument is ignored. On any dismissal the activity's pending action goes back to
     * NOTHING_AFTHER_SAVE, the keyboard is hidden and mEditview is dropped, so setDialog must run
     * again before the edit-text methods are used.
     */
    class DissmissAlertDialogListener implements DialogInterface.OnDismissListener {

        public DissmissAlertDialogListener(int id) {
        }

        public void onDismiss(DialogInterface dialog) {

            if (mActivity != null) {
                mActivity.setActionAftherSave(NOTHING_AFTHER_SAVE);
            }

            if (mMgr != null) {
                mMgr.hideSoftInputFromWindow(mEditview.getWindowToken(), 0);
            }

            mEditview = null;
        }
    }

    /**
     * Wraps doSave in a progress dialog: onPreExecute shows it on the UI thread, and
     * doInBackground dismisses it after doSave returns.
     */
    private class doSaveAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            doSave();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A progress dialog left by an earlier run is cancelled and replaced, so only one is
            // kept in mProgressDialog.
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog = null;
                System.gc();
            }

            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getText(R.string.alert_dialog_please_wait));
            mProgressDialog.setIndeterminate(true);
            // Cannot be cancelled by the user, so it stays up until doInBackground dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

}
