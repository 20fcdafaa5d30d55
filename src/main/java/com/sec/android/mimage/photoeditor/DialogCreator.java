/*
 * Builds the photo editor's popup dialogs from static factories keyed by a menu id: seek-bar
 * panels placed at given screen coordinates, save prompts, and one-time notice dialogs with a
 * "don't show again" check box. Working state lives in static fields: the dialog kind, the notice
 * kind, the pending action code, and the image view and application context stored by the
 * four-argument createDialog. isDoNotShow and checkChangeVersion read that context and notice
 * kind, so they need that call to have run first. The three-argument createDialog hands
 * save-button handling to a new ButtonTouchSaveDlg, and the static getters and setters forward to
 * that latest instance. A notice is suppressed by comparing a per-notice version number stored in
 * the "PhotoEditor" preferences with the installed app's versionCode.
 */
package com.sec.android.mimage.photoeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

class DialogCreator extends Dialog {
	public static final int DIALOG_SEEKBAR = 5;
	public static final int DIALOG_SEEKBAR_SELSIZE = 6;
	public static final int DIALOG_NOTIFY = 7;
	public static final int DIALOG_SAVE_OKCANCEL = 9;
	/**
	 * Dialog kind chosen by the last four-argument createDialog, one of the DIALOG_* constants;
	 * both of its switches read it.
	 */
	private static int Type;
	public static final int DIALOG_NONE = 4;
	public static final int DIALOG_SAVE_YESNOCANCEL = 8;

	/**
	 * Copy of mActionType taken by the Yes button of the yes/no/cancel prompt just before
	 * mActionType is reset.
	 */
	public static int mBeforeActionType;
	/**
	 * Pending action code, compared against PopupSaveDialog constants when the save prompt is
	 * built and answered; every button handler here resets it to DIALOG_NONE (4).
	 */
	public static int mActionType;

	/**
	 * Index into keys for the current notice dialog; the constructor sets it to -1 and
	 * createDialog sets it for notice menu ids.
	 */
	private static int notifyType;

	public static final int NOTIFY_GHOST = 0;
	public static final int NOTIFY_SELECT = 1;
	public static final int NOTIFY_SPEEDLINE = 2;
	public static final int NOTIFY_COPY = 3;
	/**
	 * Preference keys indexed by the NOTIFY_* constants, so the order must match them:
	 * NOTIFY_SPEEDLINE (2) selects "SPEEDLINE".
	 */
	private static String keys[] = {"GHOST", "SELECT", "SPEEDLINE", "COPYTOANOTHER"};
	private static Context m_context;

	private static SelectRegionView mImageView = null;


	private static ButtonTouchSaveDlg mButtonTouchSaveDlg = null;
	/**
	 * Because these fields are static, constructing any instance resets the shared dialog kind,
	 * notice kind and pending action for the whole class.
	 */
	public DialogCreator(Context context) {
		super(context);
		Type = DIALOG_NONE;
		notifyType = -1;
		mActionType = -1;
	}

	/**
	 * Forwards to the ButtonTouchSaveDlg made by the latest three-argument createDialog.
	 */
	public static String getCurSaveText() {
		return mButtonTouchSaveDlg.getCurrentEditTextContext();
	}

	public static int getCurSaveTextCursorPos() {
		return mButtonTouchSaveDlg.getCurrentEditTextCursorPos();
	}

	/**
	 * Returns null for any menu id not listed. Ids 34 and 35 both give the save title, and ids 4
	 * and 36 both give the select title.
	 */
	private static CharSequence getTitle(PhotoEditorMainActivity activity, int menuId) {
		String title = null;
		switch (menuId) {
		case 0:
			title = activity.getString(R.string.size);
			break;
		case 4:
			title = activity.getString(R.string.select);
			break;
		case 16:
			title = activity.getString(R.string.brightness);
			break;
		case 17:
			title = activity.getString(R.string.contrast);
			break;
		case 18:
			title = activity.getString(R.string.saturation);
			break;
		case 19:
			title = activity.getString(R.string.gray);
			break;
		case 20:
			title = activity.getString(R.string.exposure);
			break;
		case 21:
			title = activity.getString(R.string.hue);
			break;
		case 22:
			title = activity.getString(R.string.temperature);
			break;
		case 24:
			title = activity.getString(R.string.gaussian_blur);
			break;
		case 25:
			title = activity.getString(R.string.lens_blur);
			break;
		case 26:
			title = activity.getString(R.string.linear_blur);
			break;
		case 27:
			title = activity.getString(R.string.radial_blur);
			break;
		case 28:
			title = activity.getString(R.string.tiltshift);
			break;
		case 29:
			title = activity.getString(R.string.ghost_effect);
			break;
		case 30:
			title = activity.getString(R.string.speedline_effect);
			break;
		case 32:
			title = activity.getString(R.string.copy_to_another);
			break;
		case 33:
			title = activity.getString(R.string.no);
			break;

		case 34:
		case 35:

			title = activity.getString(R.string.save);
			break;
		case 36:
			title = activity.getString(R.string.select);
			break;
		}

		return title;
	}

	/**
	 * Only the four notice ids 29, 30, 32 and 36 have introduction text; every other id gives
	 * null.
	 */
	private static CharSequence getNotifyContent(PhotoEditorMainActivity activity, int menuId) {
		String content = null;
		switch (menuId) {
		case 29:
			content = activity.getString(R.string.introduction_ghost_effect);
			break;
		case 30:
			content = activity.getString(R.string.introduction_speedline_effect);
			break;
		case 32:
			content = activity.getString(R.string.introduction_copy_to_another);
			break;
		case 36:
			content = activity.getString(R.string.introduction_new_selection);
			break;
		}

		return content;
	}

	/**
	 * -1 means no icon, and the three-argument createDialog skips setIcon in that case.
	 */
	private static int getIcon(PhotoEditorMainActivity activity, int menuId) {
		int icon = -1;
		switch (menuId) {
		case 16:
			icon = R.drawable.photoeditor_ic_brightness;
			break;
		case 17:
			icon = R.drawable.photoeditor_ic_contrast;
			break;
		case 18:
			icon = R.drawable.photoeditor_ic_saturation;
			break;
		case 19:
			icon = R.drawable.photoeditor_ic_grayscale;
			break;
		case 20:
			icon = R.drawable.photoeditor_ic_exposure;
			break;
		case 21:
			icon = R.drawable.photoeditor_ic_hue;
			break;
		case 22:
			icon = R.drawable.photoeditor_ic_temperature;
			break;
		case 24:
			icon = R.drawable.photoeditor_2nd_ic_gaussian_blur;
			break;
		case 25:
			icon = R.drawable.photoeditor_2nd_ic_lens_blur;
			break;
		case 26:
			icon = R.drawable.photoeditor_2nd_ic_linear_blur;
			break;
		case 27:
			icon = R.drawable.photoeditor_2nd_ic_radial_blur;
			break;
		case 28:
			icon = R.drawable.photoeditor_2nd_ic_tilt_shift;
			break;
		case 29:
			icon = R.drawable.photoeditor_2nd_ic_ghost_effect;
			break;
		case 30:
			icon = R.drawable.photoeditor_2nd_ic_speed_line_effect;
			break;
		}

		return icon;
	}

	/**
	 * Works in two stages: the menu id picks a dialog kind, then the kind picks layout, buttons
	 * and window placement. For example, id 17 maps to DIALOG_SEEKBAR, inflates dialogview_seekbar
	 * and is placed top-centre at popupY. Ids that map to no kind return null.
	 */
	public static Dialog createDialog(final PhotoEditorMainActivity activity, final int popupX, final int popupY, final int menuId) {
		mImageView = activity.mImageView;
		m_context = activity.getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog);
		View v = null;

		// Map the menu item to the kind of dialog to show
		switch (menuId) {
		case 4: // select
			Type = DIALOG_SEEKBAR_SELSIZE;
			break;
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 24:
		case 25:
		case 37:
		case 38:
			Type = DIALOG_SEEKBAR;
			break;
		case 29: // ghost effect
			Type = DIALOG_NOTIFY;
			Log.e("TEST", "chk1");// test
			notifyType = NOTIFY_GHOST;
			break;
		case 30: // speedline effect
			Log.e("TEST", "chk2");// test
			Type = DIALOG_NOTIFY;
			notifyType = NOTIFY_SPEEDLINE;
			break;
		case 32: // copy to another
			Log.e("TEST", "chk3");// test
			Type = DIALOG_NOTIFY;
			notifyType = NOTIFY_COPY;
			break;
		case 33:
			Log.e("TEST", "chk1");// test
			Type = DIALOG_NOTIFY;
			break;
		case 34:
			Type = DIALOG_SAVE_OKCANCEL;
			break;
		case 35:
			Type = DIALOG_SAVE_YESNOCANCEL;
			break;
		case 36: // new selection
			Log.e("TEST", "chk4");// test
			Type = DIALOG_NOTIFY;
			notifyType = NOTIFY_SELECT;
			break;
		default:
			Type = DIALOG_NONE;
			break;
		}

		// DIALOG_NONE returns null before any window exists, so callers must handle a null dialog.
		switch (Type) {
		case DIALOG_SEEKBAR_SELSIZE:
			v = inflater.inflate(R.layout.dialogview_seekbar_selsize, null);
			builder.setView(v);
			break;
		case DIALOG_SEEKBAR:
			v = inflater.inflate(R.layout.dialogview_seekbar, null);
			builder.setView(v);
			break;
		case DIALOG_NONE:
			return null;
		case DIALOG_SAVE_YESNOCANCEL:
			builder.setPositiveButton(R.string.yes, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Runs the save menu action after dismissing, keeping the pending action in
					// mBeforeActionType before it is cleared.
					mBeforeActionType = mActionType;
					dialog.dismiss();
					mActionType = DIALOG_NONE;
					activity.onOptionsItemSelected(R.id.photoeditor_menu_save);
				}
			});
			builder.setNeutralButton(R.string.no, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// "No" skips saving and goes straight to the pending open or capture action;
					// with neither pending it records that nothing follows a save.
					if (mActionType == PopupSaveDialog.OPEN_AFTHER_SAVE) { // open gallery
						activity.OpenGallery();
					} else if (mActionType == PopupSaveDialog.CAPTURE_AFTHER_SAVE) { // capture picture
						activity.CapturePicture();
					} else {
						activity.setActionAftherSave(PopupSaveDialog.NOTHING_AFTHER_SAVE);
					}

					dialog.dismiss();
					mActionType = DIALOG_NONE;
				}
			});
			builder.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					activity.setActionAftherSave(PopupSaveDialog.NOTHING_AFTHER_SAVE);
					dialog.dismiss();
					mActionType = DIALOG_NONE;
				}
			});
			builder.setTitle(getTitle(activity, menuId));
			v = inflater.inflate(R.layout.dialogview_save_question, null);
			TextView t = (TextView) v.findViewById(R.id.save_question_text);
			// The question text is chosen from the pending action when the dialog is built; for
			// any other action value the layout's own text stays.
			if (mActionType == PopupSaveDialog.OPEN_AFTHER_SAVE) {
				t.setText(R.string.alert_dialog_want_to_save_before_open);
			} else if (mActionType == PopupSaveDialog.CAPTURE_AFTHER_SAVE) {
				t.setText(R.string.alert_dialog_want_to_save_before_capture);
			}
			builder.setView(v);
			break;
		case DIALOG_SAVE_OKCANCEL:
			builder.setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {					
					dialog.dismiss();
					mActionType = DIALOG_NONE;
				}
			});

			builder.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					mActionType = DIALOG_NONE;
				}
			});

			v = inflater.inflate(R.layout.dialogview_save, null);
			builder.setView(v);
			break;

		default:
			break;
		}

		AlertDialog d = null;

		// Seek-bar and save dialogs get a transparent background, no dimming and
		// FLAG_NOT_TOUCH_MODAL, so touches outside the dialog go to the windows behind it.
		if (Type != DIALOG_NOTIFY) {
			d = builder.create();
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

			d.getWindow().setLayout(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			// The size-selection panel is pinned by its top-left corner at both popupX and popupY.
			// Other seek-bar panels are centred horizontally and only popupY is applied.
			if (Type == DIALOG_SEEKBAR_SELSIZE) {
				d.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
				d.getWindow().getAttributes().x = popupX;
				d.getWindow().getAttributes().y = popupY;
			} else if (Type == DIALOG_SEEKBAR) {
				d.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				d.getWindow().getAttributes().y = popupY;
			}
		} else {
			// Notice dialogs use a custom title view and content view; unlike the branch above,
			// FLAG_NOT_TOUCH_MODAL is not set here.
			v = inflater.inflate(R.layout.dialogview_notify, null);
			View customtitle = inflater.inflate(R.layout.dialogview_notify_title, null);
			final CheckBox checkbox = (CheckBox)v.findViewById(R.id.notify_checkbox);
			// Plays a click sound on press and returns false, so the check box still receives the
			// event and toggles.
			checkbox.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                if(event.getAction() == MotionEvent.ACTION_DOWN) {
	                    v.playSoundEffect(SoundEffectConstants.CLICK);
	                }
	                return false;
	            }
	        });
			TextView content = (TextView)v.findViewById(R.id.notify_content);
			content.setText(getNotifyContent(activity, menuId));
			TextView t2 = (TextView) customtitle.findViewById(R.id.notify_title);
			t2.setText(getTitle(activity, menuId));
			
			builder.setPositiveButton(R.string.ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// A ticked box stores the current versionCode under this notice's key, so
					// isDoNotShow returns true for the notice until versionCode rises.
					if(checkbox.isChecked()) {
						checkChangeVersion(keys[notifyType]);
					}
					dialog.dismiss();
					mActionType = DIALOG_NONE;
					// Dismissing the copy-to-another notice also switches the image view to
					// TOOL_MODE.
					if(notifyType == NOTIFY_COPY)
						mImageView.setMode(SelectRegionView.TOOL_MODE);
				}
			});
			d = builder.create();
			// Sets the content view with zero spacing on all four sides.
			d.setView(v, 0, 0, 0, 0);
			d.setCustomTitle(customtitle);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			
			d.getWindow().setLayout(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		return d;
	}

	/**
	 * Uses the notifyType and context stored by the last createDialog. It returns true when the
	 * stored version is at least the installed versionCode. For example, a stored value of 0
	 * (never ticked) against versionCode 5 gives false, so the notice shows. A failed package
	 * lookup also gives false.
	 */
	public static boolean isDoNotShow() {
		boolean ret = false;
		try {
			PackageInfo packageInfo = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
			int versionCode = packageInfo.versionCode;
			SharedPreferences settings = m_context.getSharedPreferences("PhotoEditor", Context.MODE_PRIVATE);

			int viewedChangelogVersion = settings.getInt(keys[notifyType], 0);
			Log.e("TEST", "dialogcreator type = " + notifyType + " key = " + keys[notifyType]);
			Log.e("TEST", "dialogcreator viewedChangelogVersion = " + viewedChangelogVersion + ", versionCode = " + versionCode);
			if (viewedChangelogVersion < versionCode) {
				ret = false;
			} else {
				ret = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("Unable to get version code. Will not show changelog", e);
		}
		
		return ret;
	}
	
	/**
	 * Writes only when the stored value is below the current versionCode, so a stored version
	 * never goes down. commit writes synchronously.
	 */
	public static void checkChangeVersion(String key) {
		try {
			PackageInfo packageInfo = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
			int versionCode = packageInfo.versionCode;
			SharedPreferences settings = m_context.getSharedPreferences("PhotoEditor", Context.MODE_PRIVATE);
			int viewedChangelogVersion = settings.getInt(key, 0);
			if (viewedChangelogVersion < versionCode) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(key, versionCode);
				editor.commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("Unable to get version code. Will not show changelog", e);
		}
	}

	/**
	 * Sets mActionType to DIALOG_SAVE_OKCANCEL (9) and replaces mButtonTouchSaveDlg, so every
	 * forwarding method after this acts on the new helper. The OK and Cancel handlers come from
	 * that helper.
	 */
	public static Dialog createDialog(final PhotoEditorMainActivity activity, int menuId, int save_type) {
		mActionType = DIALOG_SAVE_OKCANCEL;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog);
		// Only the adjustment and effect ids known to getIcon get an icon; other ids leave the
		// header without one.
		int icon_Id = getIcon(activity, menuId);
		if (icon_Id != -1)
			builder.setIcon(icon_Id);
		builder.setTitle(getTitle(activity, menuId));

		mButtonTouchSaveDlg = new ButtonTouchSaveDlg(activity, menuId, save_type);

		builder.setPositiveButton(R.string.ok, mButtonTouchSaveDlg.getOkClickListener());
		builder.setNegativeButton(R.string.cancel, mButtonTouchSaveDlg.getCancelClickListener());

		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.dialogview_save, null);

		builder.setView(v);

		// Same transparent, undimmed window as the other builders, but without
		// FLAG_NOT_TOUCH_MODAL.
		Dialog d = builder.create();
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		d.getWindow().setLayout(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		return d;
	}

	/**
	 * Gives the built dialog to the current helper; it must follow the three-argument createDialog
	 * that created that helper.
	 */
	public static void setSaveDialog(Dialog d) {
		mButtonTouchSaveDlg.setDialog(d);
	}
	public static void setNewFile() {
		mButtonTouchSaveDlg.setNewFile();
	}
	public static void setComponentNameForShareVia(ComponentName component) {
		mButtonTouchSaveDlg.setComponentNameForShareVia(component);
	}

	/**
	 * Passes text and cursor position to the current helper, the counterpart of getCurSaveText and
	 * getCurSaveTextCursorPos.
	 */
	public static void setSaveText(String t, int pos) {
		mButtonTouchSaveDlg.setCurEditTextContext(t, pos);
	}
}
