// Stand-in for the check-in app's own storage (com.htc.checkinprovider): the state its services,
// receivers and providers share in this process (the update server's address, the token, the
// preload copy's progress, the customization package last put on the phone).
package com.htc.checkinprovider;

public class CheckinState {
    /** http://host:port/ of the update server; set by com.htc.phone.World. */
    public static String serverUrl;

    // Token mode (content://com.htc.checkinprovider.otherap/...)
    public static boolean needToken;
    public static String token = "";
    public static String downloadFileName = "";
    public static int downloadId = -1;
    public static int expiredRetries;
    public static int invalidRetries;
    /** Retries allowed after an expired or invalid token before the app gives up. */
    public static final int MAX_RETRIES = 3;

    /** Bytes of the preload part copied so far (getPreloadCurrentByte). */
    public static long preloadCurrentByte;
    public static boolean shuttingDown;

    /** cotaId of the customization package last extracted, -1 for none. */
    public static int installedCotaId = -1;

    public static void reset() {
        serverUrl = null;
        needToken = false;
        token = "";
        downloadFileName = "";
        downloadId = -1;
        expiredRetries = 0;
        invalidRetries = 0;
        preloadCurrentByte = 0;
        shuttingDown = false;
        installedCotaId = -1;
    }
}
