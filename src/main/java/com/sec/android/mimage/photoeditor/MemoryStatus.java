package com.sec.android.mimage.photoeditor;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

/**
 * External storage checks made before the editor starts, saves, opens or captures.
 */
class MemoryStatus {
	/** Free bytes below which the editor can neither start nor save. */
	static final long LOW_EXTERNAL_MEMORY = 10L * 1024 * 1024;

	/** True when external storage is not mounted. */
	static boolean isExternalStorageUnmounted() {
		return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when external storage has too little free space; the notice is shown here, saving
	 * when the save dialog is up and launching otherwise.
	 */
	static boolean checkLowExternalMemory(Context context) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		if ((long) stat.getAvailableBlocks() * stat.getBlockSize() >= LOW_EXTERNAL_MEMORY)
			return false;
		boolean saving = context instanceof PhotoEditorMainActivity
				&& ((PhotoEditorMainActivity) context).mSaveDialog != null
				&& ((PhotoEditorMainActivity) context).mSaveDialog.isShowing();
		Toast.makeText(context, saving ? R.string.alert_dialog_not_enough_mem_unable_save_file
				: R.string.alert_dialog_not_enough_mem_unable_launch_app, Toast.LENGTH_LONG).show();
		return true;
	}
}
