/*
 * Builds a share submenu from every activity that accepts ACTION_SEND for image/jpeg, and sends
 * the current image to the target the user picks. createShareMenu fills the submenu. When the
 * activity reports edits, each item's click goes through a PopupSaveDialog; otherwise it calls
 * onShareItemClicked directly. onShareItemClicked turns a path under /mnt/sdcard into a MediaStore
 * content URI and passes any other URI on unchanged. mUri is set by the constructor or setUri and
 * is read only at click time, so it must be non-null before a share runs.
 */
package com.sec.android.mimage.photoeditor;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.Collections;
import java.util.List;

public class MenuExecutor {
    private static final String TAG = "MenuExecutor";

    public static final int EXECUTION_RESULT_SUCCESS = 1;
    public static final int EXECUTION_RESULT_FAIL = 2;
    public static final int EXECUTION_RESULT_CANCEL = 3;

    /**
     * Read when a share item is clicked, not when the menu is built, so calling setUri after
     * createShareMenu still changes what gets sent.
     */
    private Uri mUri = null;
    private final PhotoEditorMainActivity mActivity;

    public MenuExecutor(PhotoEditorMainActivity activity, Uri uri) {
        mActivity = activity;
        mUri = uri;
    }

    public void pause() {
    }

    /**
     * Starts the chosen target through an explicit component, so no chooser appears; it returns
     * without starting anything if the MediaStore lookup yields no cursor, no row or a null id.
     */
    public void onShareItemClicked(ComponentName component) {
        Intent intent = new Intent();
        intent.setComponent(component);
        final String mimeType = "image/jpeg";
        intent.setType(mimeType);
        intent.setAction(Intent.ACTION_SEND);

        if (mUri.toString().contains("/mnt/sdcard")){
            try {
				// Blocks the calling thread for 500 ms before the query; an interrupt only prints
				// the stack trace and the share goes on.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

        	String[] imageProjection = new String[] {MediaStore.Images.ImageColumns._ID};
        	Cursor c;

        	String filepath = mUri.getPath();
        	c = mActivity.getContentResolver().query(
        		    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection,
        		    MediaStore.Images.ImageColumns.DATA + " = ?", new String[] {filepath}, null);

            if (c == null) return;

            // The cursor is moved before the count check, and the count and null tests keep an
            // unmatched path or a null _ID from reaching getInt.
            c.moveToFirst();
            if (c.getCount() == 0 || c.isNull(0)) {
                c.close();
                return;
            }
            int id = c.getInt(0);
            c.close();
            Uri fileuri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            intent.putExtra(Intent.EXTRA_STREAM, fileuri);
        } else {
            // Any URI not containing /mnt/sdcard is passed as the stream unchanged.
            intent.putExtra(Intent.EXTRA_STREAM, mUri);
        }
        mActivity.startActivity(intent);
    }

    /**
     * Clears the submenu first so repeated calls do not stack duplicate entries, then adds one
     * item per matching activity, sorted by display label.
     */
    public void createShareMenu(MenuItem item) {
        SubMenu submenu = item.getSubMenu();
        submenu.clear();

        PackageManager manager = mActivity.getPackageManager();
        final String mimeType = "image/jpeg";
        Intent intent = new Intent(Intent.ACTION_SEND).setType(mimeType);
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

        Collections.sort(infos, new ResolveInfo.DisplayNameComparator(manager));
        for (ResolveInfo info : infos) {
            final String label = info.loadLabel(manager).toString();
            final Drawable icon = info.loadIcon(manager);
            final ComponentName component = new ComponentName(
                    info.activityInfo.packageName, info.activityInfo.name);

            submenu.add(label).setIcon(icon).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // An edited image is first handled by a fresh save dialog of type
                    // SHAREVIA_AFTER_SAVE; any earlier dialog is torn down, and the captured
                    // component is handed over after show.
                    if (mActivity.mIsEdited) {
                    	if(mActivity.mSaveDialog != null) mActivity.mSaveDialog.destroy4exit();
                        mActivity.mSaveDialog = null;
                        System.gc();
                        mActivity.mSaveDialog = new PopupSaveDialog(mActivity, R.layout.popup_save);
                        mActivity.mSaveDialog.setType(PopupSaveDialog.SHAREVIA_AFTER_SAVE);
                        mActivity.mSaveDialog.setNewFile();
                        mActivity.mSaveDialog.show();
                        mActivity.mSaveDialog.setComponentNameForShareVia(component);
                    }
                    else {//Not yet modified source
                    	onShareItemClicked(component);
                    }
                    // Returning true marks the click as consumed.
                    return true;
                }
            });
        }
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    private static void setMenuItemVisibility(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) item.setVisible(visible);
    }

    /**
     * The share item is shown for any nonzero supportedOperations and hidden for zero; no
     * individual bit is tested, and a menu without the item is left untouched.
     */
    public static void updateMenuOperation(Menu menu, int supportedOperations) {
        setMenuItemVisibility(menu, R.id.photoeditor_menu_share,
                ((supportedOperations != 0)));
    }

	/**
	 * Rebuilds the share submenu on every click and reports the click as handled.
	 */
	public boolean onShareMenuClicked(MenuItem menuItem) {
		createShareMenu(menuItem);
		return true;
	}
}
