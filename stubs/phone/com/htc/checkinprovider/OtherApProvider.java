// Stand-in for the check-in app's provider for other apps (authority
// com.htc.checkinprovider.otherap). The path names the call and the answer is one cell (column
// returnValue) from CheckinState: the token calls of the updater's UpdaterTokenController (a value
// to set comes as the projection's one element), getPreloadCurrentByte and isFOTAShutdownIng.
package com.htc.checkinprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

public class OtherApProvider extends ContentProvider {
    private static final String TAG = "OtherApProvider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String call = uri.getLastPathSegment();
        Object value;
        switch (call) {
            case "isNeedToken": value = String.valueOf(CheckinState.needToken); break;
            case "getHTC1S": value = CheckinState.token; break;
            case "getDownloadFileName": value = CheckinState.downloadFileName; break;
            case "setDownloadId":
                CheckinState.downloadId = Integer.parseInt(projection[0]);
                value = "true";
                break;
            case "setTokenExpired":
            case "setTokenInvalid":
                // the next check-in fetches a new token
                CheckinState.token = "";
                value = "true";
                break;
            case "addTokenExpiredRetryTimes": CheckinState.expiredRetries++; value = "true"; break;
            case "addTokenInvalidRetryTimes": CheckinState.invalidRetries++; value = "true"; break;
            case "isExpiredOverRetryTimes": value = String.valueOf(CheckinState.expiredRetries > CheckinState.MAX_RETRIES); break;
            case "isInvalidOverRetryTimes": value = String.valueOf(CheckinState.invalidRetries > CheckinState.MAX_RETRIES); break;
            case "getPreloadCurrentByte": value = CheckinState.preloadCurrentByte; break;
            case "isFOTAShutdownIng": value = String.valueOf(CheckinState.shuttingDown); break;
            case "getLogExtraMessage": {
                // seven log fields; this stand-in has nothing to add to the updater's log
                MatrixCursor c = new MatrixCursor(new String[] {"f0", "f1", "f2", "f3", "f4", "f5", "f6"});
                c.addRow(new Object[] {"", "", "", "", "", "", ""});
                return c;
            }
            default:
                Log.w(TAG, "unknown call " + uri);
                return null;
        }
        Log.d(TAG, call + " -> " + value);
        MatrixCursor c = new MatrixCursor(new String[] {"returnValue"});
        c.addRow(new Object[] {value});
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
