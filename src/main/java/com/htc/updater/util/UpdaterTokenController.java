/*
 * Talks to a check-in content provider in which every operation is a query on a path named after
 * the operation. The answer is the first column of the first row, or an empty string on any
 * failure. Getters read that answer as a string or as a boolean that is true only for "true";
 * setDownloadId sends its value as the single projection entry. Each expiry, invalid and
 * retry-count operation is a plain query that returns the provider's boolean reply. Helpers also
 * put the provider's header value into a download entry, classify status codes and build a retry
 * Intent.
 */
package com.htc.updater.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class UpdaterTokenController {
    
    private static final String TAG = "UpdaterAPK | " + UpdaterTokenController.class.getSimpleName();

    private static final String KEY_HTC1S_PREFIX = "htc1s";


    // Defined the URI used for control token
    private static final String KEY_URI_GET_HTC1S = "getHTC1S";
    private static final String KEY_URI_GET_DOWNLOAD_FILENAME = "getDownloadFileName";
    private static final String KEY_URI_IS_NEED_TOKEN = "isNeedToken";
    private static final String KEY_URI_SET_DOWNLOAD_ID = "setDownloadId";
    private static final String KEY_URI_SET_TOKEN_EXPIRED = "setTokenExpired";
    private static final String KEY_URI_IS_EXPIRED_OVER_RETRY_TIMES = "isExpiredOverRetryTimes";
    private static final String KEY_URI_IS_INVALID_OVER_RETRY_TIMES = "isInvalidOverRetryTimes";
    private static final String KEY_URI_ADD_TOKEN_EXPIRED_RETRY_TIMES = "addTokenExpiredRetryTimes";
    private static final String KEY_URI_SET_TOKEN_INVALID = "setTokenInvalid";
    private static final String KEY_URI_ADD_TOKEN_INVALID_RETRY_TIMES = "addTokenInvalidRetryTimes";
    
    private static final String KEY_FROM_RETRY = "isFromRetry";
    
    
    /**
     * Returns "" when the query fails, returns no cursor or has no rows, so callers see empty and
     * missing alike; the cursor is closed in finally on every path.
     */
    private static String queryTokenValueFromCheckinDB(ContentResolver cr, String tokenKey, String setToken) {
        String res = "";
        Cursor cursor = null;
        Uri query = Uri.parse("content://com.htc.checkinprovider.otherap/"+tokenKey);
        try {
            if (setToken != null) {
                // A value to set travels as the sole projection element, since the query call has
                // no other slot for it here.
                cursor = cr.query(query, new String[]{setToken}, null, null, null);
            }
            else {
                cursor = cr.query(query, null, null, null, null);
            }
            if (cursor != null && cursor.moveToNext()) {
                res = cursor.getString(0);
            }
        } catch(Exception e) {
            Log.e(TAG, "Fail to query "+tokenKey+" :"+e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;
    }
    
    private static String getStringTokenValue(ContentResolver cr, String tokenKey, String def) {
        String res = queryTokenValueFromCheckinDB(cr, tokenKey, null);
        // An empty answer and a missing one both fall back to def, so def is returned even when
        // the provider stored an empty string.
        if (TextUtils.isEmpty(res)) {
            res = def;
            if (Const.LOG) Log.d(TAG, "get empty value from CheckinProvider, set "+def+" by default");
        }
        if (Const.LOG) Log.d(TAG, "get token value ["+tokenKey+"] from CheckinProvider: "+res);

        return res;
    }
    
    private static Boolean getBooleanTokenValue(ContentResolver cr, String tokenKey, boolean def) {
        boolean bRes = false;
        String res = queryTokenValueFromCheckinDB(cr, tokenKey, null);
        if (TextUtils.isEmpty(res)) {
            bRes = def;
            if (Const.LOG) Log.d(TAG, "get empty value from CheckinProvider, set "+def+" by default");
        }
        else {
            // Only "true" in any case counts; "TRUE" gives true, while "1" or "yes" give false.
            if (res.equalsIgnoreCase("true")) {
                bRes = true;
            }
            else {
                bRes = false;
            }
        }
        if (Const.LOG) Log.d(TAG, "get token value ["+tokenKey+"] from CheckinProvider: "+res);

        return bRes;
    }

    /**
     * The reply is read as a success flag: "true" in any case gives true, and empty or anything
     * else gives false.
     */
    private static boolean setTokenValue(ContentResolver cr, String tokenKey, String setToken) {
        boolean bRes = false;
        String res = queryTokenValueFromCheckinDB(cr, tokenKey, setToken);
        if (TextUtils.isEmpty(res)) {
            bRes = false;
            if (Const.LOG) Log.d(TAG, "get empty value from CheckinProvider, set "+bRes+" by default");
        }
        else {
            if (res.equalsIgnoreCase("true")) {
                bRes = true;
            }
            else {
                bRes = false;
            }
        }

        return bRes;
    }

    private static String getHTC1S(Context context) {
        return getStringTokenValue(context.getContentResolver(), KEY_URI_GET_HTC1S, "");
    }
    
    public static String getDownloadFileName(Context context) {
        return getStringTokenValue(context.getContentResolver(), KEY_URI_GET_DOWNLOAD_FILENAME, "");
    }
    
    public static boolean isNeedToken(Context context) {
        return getBooleanTokenValue(context.getContentResolver(), KEY_URI_IS_NEED_TOKEN, false);
    }

    public static boolean setDownloadId(Context context, int downloadId) {
        // The id goes as its decimal text, for example 42 becomes "42".
        return setTokenValue(context.getContentResolver(), KEY_URI_SET_DOWNLOAD_ID, Integer.toString(downloadId));
    }

    /**
     * Issues a query with no projection, so the provider acts on the path alone, and its boolean
     * reply is returned with false as the default.
     */
    public static boolean setTokenExpired(Context context) {
        return getBooleanTokenValue(context.getContentResolver(), KEY_URI_SET_TOKEN_EXPIRED, false);
    }

    public static boolean setTokenInvalid(Context context) {
        return getBooleanTokenValue(context.getContentResolver(), KEY_URI_SET_TOKEN_INVALID, false);
    }
    
    public static boolean isExpiredOverRetryTimes(Context context) {
        return getBooleanTokenValue(context.getContentResolver(), KEY_URI_IS_EXPIRED_OVER_RETRY_TIMES, false);
    }
    
    public static boolean isInvalidOverRetryTimes(Context context) {
        return getBooleanTokenValue(context.getContentResolver(), KEY_URI_IS_INVALID_OVER_RETRY_TIMES, false);
    }
    
    /**
     * Same pattern as the other counter paths: a plain query whose boolean reply is returned.
     */
    public static boolean addTokenExpiredRetryTimes(Context context) {
        return getBooleanTokenValue(context.getContentResolver(), KEY_URI_ADD_TOKEN_EXPIRED_RETRY_TIMES, false);
    }

    public static boolean addTokenInvalidRetryTimes(Context context) {
        return getBooleanTokenValue(context.getContentResolver(), KEY_URI_ADD_TOKEN_INVALID_RETRY_TIMES, false);
    }

    /**
     * Mutates and returns the same entry; an empty provider answer still writes the prefix, giving
     * "htc1s: ".
     */
    public static ContentValues setHeaderHtc1s(Context context, ContentValues entry) {
        String htc1sString = getHTC1S(context);
        if (Const.LOG)
            Log.d(TAG, "setHeaderHtc1s(): Insert http_header_htc1s to DM data base: = " + "");
        entry.put("http_header_htc1s", KEY_HTC1S_PREFIX + ": " + htc1sString);
        return entry;
    }
    
    public static boolean isTokenExpiredOccurred(int status) {
        // Only the exact status 471 matches; any other code, including 472, returns false.
        if (status == 471) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public static boolean isTokenInvalidOccurred(int status) {
        if (status == 472) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public static Intent getRetryIntent(Context context) {
        // The Intent is only built here with its extras, and the caller decides how to send it;
        // KEY_FROM_RETRY marks it as a retry.
        Intent intent = new Intent("com.htc.checkin.HTC_CHECKIN");
        intent.putExtra("roaming_enable", UpdaterUtil.isRoamingEnable(context));
        intent.putExtra(KEY_FROM_RETRY, true);
        return intent;
    }
    
    /**
     * Fills the caller's array in place from columns 0 to length-1 of the first row; with no row
     * the array is left untouched.
     */
    public static void SetLogExtraMessage(Context context, String[] logExtraMessage) {
        if (Const.LOG) Log.d(TAG, "SetLogExtraMessage()");
        
        Cursor cursor = null;
        Uri query = Uri.parse("content://com.htc.checkinprovider.otherap/getLogExtraMessage");
        try {
            cursor = context.getContentResolver().query(query, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                for(int index = 0; index < logExtraMessage.length; index++)
                {
                    // An array longer than the column count makes getString throw; the entries
                    // filled before that stay, and the exception is logged.
                    logExtraMessage[index] = cursor.getString(index);
                    if (Const.LOG) Log.d(TAG, "SetLogExtraMessage() - logExtraMessage[" + index + "] = " + logExtraMessage[index]);
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "Fail to query getLogExtraMessage :"+e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
