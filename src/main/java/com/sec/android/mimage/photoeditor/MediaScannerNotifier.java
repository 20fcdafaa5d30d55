package com.sec.android.mimage.photoeditor;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    private Context context;
    private MediaScannerConnection connection;
    private String filePath;
    private String mimeType;
	private Toast mToast = null;


    public MediaScannerNotifier(Context context, String filePath, String mimetype) {
        this.context = context;
        this.filePath = filePath;
        this.mimeType = mimetype;
    }

    /**
     * Reuses the one connection. The scan starts in onMediaScannerConnected, not here.
     */
    public void connect() {
        if (null == connection) {
            connection = new MediaScannerConnection(context, this);
        }
        connection.connect();
    }

    public void onMediaScannerConnected() {
        if (null != connection) {
            connection.scanFile(filePath, mimeType);
        }
    }

    /**
     * Disconnects once the single file is scanned. The scanner calls this on its binder thread, so
     * the toast is shown from the main looper. It is created once and reused on later completions.
     */
    public void onScanCompleted(String path, Uri uri) {
        if (null != connection) {
            connection.disconnect();
        }
        new Handler(context.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mToast == null) {
                    mToast = Toast.makeText(context, R.string.alert_dialog_save_success,Toast.LENGTH_SHORT);
                } else {
                    mToast.setText(R.string.alert_dialog_save_success);
                }
                mToast.show();
            }
        });
    }
}
