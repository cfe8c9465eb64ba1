/*
 * Wraps the system DownloadManager: startDownload enqueues a file and returns its id, which
 * getBytesAndStatus later takes to read progress from the system's download table. Each
 * getInstance call builds a new helper around the system service, so helpers keep no state of
 * their own and the id is the only link between the two calls.
 */
package com.brirobex.loadingad;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.brirobex.loadingad.model.AdBean;

/** Downloads the ad's file with Android's DownloadManager and reads its progress. */
class DownloadManagerHelper {
    /**
     * URI of the system's table of this app's own downloads.
     */
    static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    private final DownloadManager mDownloadManager;

    private DownloadManagerHelper(Context context) {
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    static DownloadManagerHelper getInstance(Context context) {
        return new DownloadManagerHelper(context);
    }

    long startDownload(Context context, AdBean ad, String url, String name) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file lands in the app's external files Downloads folder under the given name, and
        // the notification stays after completion.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name);
        // Returns at once with the id; the download itself runs in the system.
        return mDownloadManager.enqueue(request);
    }

    /** {bytes so far, total bytes, status}; {-1, -1, 0} for an id that has no download. */
    int[] getBytesAndStatus(long downloadId) {
        int[] bytesAndStatus = {-1, -1, 0};
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The total size column holds -1 while the size is not yet known, so callers must
                // not divide by it unchecked.
                bytesAndStatus[0] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        return bytesAndStatus;
    }
}
