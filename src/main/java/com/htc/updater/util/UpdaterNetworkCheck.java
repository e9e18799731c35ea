/*
 * Answers connectivity questions for the updater by asking ConnectivityManager about Wi-Fi,
 * mobile, USB net or any active network, roaming and whether mobile data is enabled; most checks
 * turn exceptions into false. For generic testing builds, isOutIntranetError combines
 * isDataConnected with an HTTP probe in isDeviceOutsideIntranet. isDownloadPathInsideIntranet
 * matches package URLs against the same test hosts. Both paths build their hosts through
 * intranet(), so one system property redirects probes and URL matching together.
 * UpdaterCustomizeCheck.isChinaProject picks the cn- variant of every test host.
 */
package com.htc.updater.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.htc.updater.db.FOTASettings;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class UpdaterNetworkCheck {
    private static final String TAG = "UpdaterAPK | " + UpdaterNetworkCheck.class.getSimpleName();
    private static final String TEST_ADDRESS = "http://fota-test.example/dontremovethis.htm";
    private static final String TEST_ADDRESS2 = "http://apu-test.example/apu-stage/dontremovethis.htm";
    private static final String TEST_CHINA_ADDRESS = "http://cn-fota-test.example/dontremovethis.htm";
    private static final String TEST_CHINA_ADDRESS2 = "http://cn-apu-test.example/apu/dontremovethis.htm";
    private static final String TEST_FOTA_CHINA_DOWNLOAD_PATH = "cn-fota-test.example";
    private static final String TEST_ACU_CHINA_DOWNLOAD_PATH = "cn-apu-test.example";
    private static final String TEST_FOTA_DOWNLOAD_PATH = "fota-test.example";
    private static final String TEST_ACU_DOWNLOAD_PATH = "apu-test.example";

    // Checks whether mobile data is enabled
    public static boolean isMobileDataEnabled(Context context) {
        boolean bEnable = false;
        
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            bEnable = cm.getMobileDataEnabled();
        } catch (Exception e) {
            Log.e(TAG, "Error in isMobileDataEnabled(): ", e);
        }
        return bEnable;        
    }


    public static boolean isInternetDataCallOn(Context context) {
        boolean bInternetCall = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The network type number comes from a system property, with -1 when it is unset; if
            // no NetworkInfo comes back, isConnected throws and the catch leaves the result false.
            int typeInternet = SystemPropertyUtils.getInt("ro.net.apn_type.INTERNET", -1);
            
            NetworkInfo mmsCallInfo = cm.getNetworkInfo(typeInternet);
            bInternetCall = mmsCallInfo.isConnected();
        } catch (Exception e) {
            Log.e(TAG, "Error in isInternetDataCallOn(): ",e);
        }
        
        return bInternetCall;        
    }

    public static boolean isWifiOn(Context context) {
        boolean isWifiOn = false;
        
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Only the active (default) network counts, so Wi-Fi that is connected but not
                // active still yields false.
                NetworkInfo activityInfo = cm.getActiveNetworkInfo();
                if (activityInfo != null)
                    if (activityInfo.isConnected() && activityInfo.getType() == ConnectivityManager.TYPE_WIFI)
                        isWifiOn = true;
            }
            if (Const.LOG) Log.d(TAG, "The WifiOn status = "+isWifiOn);
        } catch (Exception e) {
            Log.e(TAG, "isWifiOn() exception! "+e);
            isWifiOn = false;
        }
        
        return isWifiOn;
    }


    public static boolean isIPTOn(Context context) {
        boolean isIPTOn = false;
        
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            // The USB net type is read from the system property "ro.net.net_type.USBNET"
            NetworkInfo IPTInfo = null;
            try {
                // SystemProperties is reached by reflection; the static getInt is invoked with the
                // class object as receiver, which a static call ignores.
                Class<?> mClassType = Class.forName("android.os.SystemProperties");
                Method mGetIntMethod = mClassType.getDeclaredMethod("getInt", String.class, int.class);
                
                int typeUsbnet = ((Integer) mGetIntMethod.invoke(mClassType, "ro.net.net_type.USBNET", -1)).intValue();
                if(Const.LOG) Log.d(TAG, "isIPTOn() the typeUsbnet = " + typeUsbnet);
                // The -1 default means the property is absent, so no network lookup is attempted
                // and the null check below returns false.
                if (typeUsbnet != -1) {
                    IPTInfo = cm.getNetworkInfo(typeUsbnet);
                }

                if (IPTInfo == null) {
                    Log.d(TAG, "isIPTOn() IPTInfo is null");
                    // Returns from inside the try, so the outer catch and the status log are
                    // skipped on this path.
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "isIPTOn() can't get the usbnet via reflection", e);
            }
            
            isIPTOn = IPTInfo.isConnected();
            
            if (Const.LOG) Log.d(TAG, "The isIPTOn status = "+isIPTOn);
        } catch (Exception e) {
            Log.e(TAG, "isIPTOn() exception! "+e);
            isIPTOn = false;
        }
        
        return isIPTOn;
    }

    public static boolean isMobileDataOn(Context context) {
        boolean isMobileDataOn = false;
        
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activityInfo = cm.getActiveNetworkInfo();
                if (activityInfo != null)
                    if (activityInfo.isConnected() && activityInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                        isMobileDataOn = true;
            }
            if (Const.LOG) Log.d(TAG, "The isMobileDataOn status = "+isMobileDataOn);
        } catch (Exception e) {
            Log.e(TAG, "isMobileDataOn() exception! "+e);
            isMobileDataOn = false;
        }
        
        return isMobileDataOn;
    }


    public static boolean isRoaming(Context context) {
        boolean isRoaming = false;
        
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Roaming is read from whatever network is active, Wi-Fi included, not only from a
                // mobile network.
                NetworkInfo MobileDataInfo = cm.getActiveNetworkInfo();
                isRoaming = MobileDataInfo.isRoaming();
            }
            if (Const.LOG) Log.d(TAG, "The isRoaming status = "+isRoaming);
        } catch (Exception e) {
            Log.e(TAG, "isRoaming() exception! "+e);
            isRoaming = false;
        }
        
        return isRoaming;
    }

    public static boolean isAnyNetworkConnected(Context context) {
        boolean isAnyNetworkConnected = false;
        
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            // The active network is fetched twice; a connection dropping between the calls can
            // still throw, and the catch then yields false.
            if ( cm.getActiveNetworkInfo()!= null && cm.getActiveNetworkInfo().isConnected()) {
                isAnyNetworkConnected = true;
            }
            if (Const.LOG) Log.d(TAG, "The isAnyNetworkConnected status = "+isAnyNetworkConnected);
        } catch (Exception e) {
            Log.e(TAG, "isAnyNetworkConnected() exception! "+e);
            isAnyNetworkConnected = false;
        }
        
        return isAnyNetworkConnected;
    }

    public static boolean isDownloadPathInsideIntranet(String downloadPath, boolean isFOTA) {
        if (Const.LOG) Log.d(TAG, "isDownloadPathInsideIntranet() downloadPath = " + downloadPath);
        boolean isInside = false;
        
        if (downloadPath == null) {
            return isInside;
        }

        // Four cases come from isFOTA crossed with the China check, and each tests exactly one
        // host.
        if (isFOTA) {
            if (UpdaterCustomizeCheck.isChinaProject()) {
                if (downloadPath.indexOf(intranet(TEST_FOTA_CHINA_DOWNLOAD_PATH)) != -1) {
                    isInside = true;
                }
            }
            else {
                if (downloadPath.indexOf(intranet(TEST_FOTA_DOWNLOAD_PATH)) != -1) {
                    isInside = true;
                }
            }
        }
        else {
            if (UpdaterCustomizeCheck.isChinaProject()) {
                if (downloadPath.indexOf(intranet(TEST_ACU_CHINA_DOWNLOAD_PATH)) != -1) {
                    isInside = true;
                }
            }
            else {
                if (downloadPath.indexOf(intranet(TEST_ACU_DOWNLOAD_PATH)) != -1) {
                    isInside = true;
                }
            }
        }
        
        if (Const.LOG) Log.d(TAG, "Is the download path inside Intranet? return = " + isInside);
        
        return isInside;
    }
    
    public static boolean isOutIntranetError(Context context) {
        boolean isError = false;
        
        // only for generic testing build. 
        if (UpdaterCustomizeCheck.isGenericTesting()) {
            // With no active connection this reports no error, so an offline device is never told
            // it is outside the intranet.
            if (!isDataConnected(context)) {
                return isError;
            }
            
            // This check opens a blocking HTTP connection, so it must run off the main thread.
            if (isDeviceOutsideIntranet(context)) {
                if (Const.LOG) Log.d(TAG, "This device is not connected to the Example LAN");
                isError = true;
            }
        }
        
        return isError;
    }
    
    public static boolean isDataConnected(Context context) {
        if (Const.LOG) Log.d(TAG, "isDataConnected()");

        NetworkInfo network = null;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            network = connMgr.getActiveNetworkInfo();
        } catch (Exception e) {
            Log.e(TAG,"isDataConnected() exception! " + e );
        }
        
        boolean connected = false;
        if (network != null && network.isConnected()) {
            connected = true;
        }
        if (Const.LOG) Log.d(TAG, "isDataConnected() return = " + connected);
        
        return connected;
    }

    /**
     * The system property updater.intranet.host (host[:port]), when set, stands for every intranet
     * host named here: in the probe addresses and in the package URLs matched against them.
     */
    private static String intranet(String fixed) {
        String host = System.getProperty("updater.intranet.host");
        return host == null ? fixed : fixed.replaceFirst("(cn-)?(fota|apu)-test\\.example", host);
    }

    /**
     * Reports outside (true) for any response other than 200 and for any failure; only a
     * SocketTimeoutException from the first probe leads to one try of a second address.
     */
    private static boolean isDeviceOutsideIntranet(Context context) {
        boolean isOutside = false;
        
        try {
            URL url;
            if (UpdaterCustomizeCheck.isChinaProject()) {
                url = new URL(intranet(TEST_CHINA_ADDRESS));
            }
            else {
                url = new URL(intranet(TEST_ADDRESS));
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The 10000 ms limit covers connecting only; no read timeout is set here.
            connection.setConnectTimeout(10000);
            
            // getResponseCode performs the request; the connection is closed before the status is
            // examined.
            int state = connection.getResponseCode();
            connection.disconnect();
            if (state != 200) {
                if (Const.LOG) Log.d(TAG, "isDeviceOutsideIntranet() connect error! state = " + state);
                isOutside = true;
            }
        } catch (SocketTimeoutException e) {
            // On a timeout, try the second test address once
            try {
                if (Const.LOG) Log.d(TAG, "First time socket timeout, try to connect another test address!");
                URL url;
                if (UpdaterCustomizeCheck.isChinaProject()) {
                    url = new URL(intranet(TEST_CHINA_ADDRESS2));
                }
                else {
                    url = new URL(intranet(TEST_ADDRESS2));
                }
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                
                int state = connection.getResponseCode();
                connection.disconnect();
                if (state != 200) {
                    if (Const.LOG) Log.d(TAG, "SocketTimeoutException - isDeviceOutsideIntranet() connect error! state = " + state);
                    isOutside = true;
                }
            }
            catch (Exception e1) {
                if (Const.LOG) Log.d(TAG, "Try to connect test address error again!" + e1);
                isOutside = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "isDeviceOutsideIntranet() connect exception! " + e);
            isOutside = true;
        }
        
        if (Const.LOG) Log.d(TAG, "isDeviceOutsideIntranet() return = " + isOutside);
        return isOutside;
    }
    
    public static void displayOutIntranetErrorMessage(Context context) {
        if (Const.LOG) Log.d(TAG, "---------- Error! OutIntranet Error Message!! ----------");

        // The activity is started with an alert type code; FLAG_ACTIVITY_NEW_TASK lets a Context
        // that is not an Activity start it.
        Intent alertIntent = new Intent("com.htc.updater.FOTA_ALERT");
        alertIntent.putExtra("alert_type", 37);
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alertIntent);
    }
    
    public static boolean isPackageDownloadWifiOnly(Context context) {
        // Reads the setting with key 22 through FOTASettings, defaulting to false when it is
        // unset.
        boolean isWifiOnly = FOTASettings.getBoolean(context.getContentResolver(), 22, false);
        if (Const.LOG) Log.d(TAG, "is Package Download Wifi Only = " + isWifiOnly);
         
        return isWifiOnly;
    }
    
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        
        // Unlike the other checks, nothing here catches exceptions, so a failure reaches the
        // caller.
        ConnectivityManager connectivity = 
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        if (connectivity != null)   { 
            NetworkInfo info = connectivity.getActiveNetworkInfo(); 
            if (info != null)   { 
                // Compares the coarse state with CONNECTED rather than calling isConnected.
                if (info.getState() == NetworkInfo.State.CONNECTED) { 
                    connected = true; 
                }
            } 
        }     
        return connected;    
    } 

}
