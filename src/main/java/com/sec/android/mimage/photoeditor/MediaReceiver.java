/*
 * Records in a static flag whether a media-scanner-finished broadcast has arrived since
 * initScanState last cleared it; getScanState reads the flag, and a media-mounted broadcast
 * changes nothing.
 */
package com.sec.android.mimage.photoeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaReceiver extends BroadcastReceiver {
    private static final String TAG = "MediaReceiver";
    /**
     * Static, so the value outlives the receiver instance that set it.
     */
    public static boolean completeMediaScanner = false;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
			completeMediaScanner = true;
		} else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
		}
	}

	public static void initScanState() {
		completeMediaScanner = false;
	}
	
	public static boolean getScanState() {
		return completeMediaScanner;
	}
}
