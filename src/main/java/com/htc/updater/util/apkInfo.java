/*
 * Parses one JSON object that describes an updatable app package into public fields. It keeps both
 * the raw strings and numeric copies made from them. The constructor reads each key only when it
 * is present. It then converts versionCode, appSize and optionalCount through getInteger and
 * getLong, which turn missing or malformed text into 0. A nested multipleApksInfo object goes to
 * MultipleApksInfo, which builds SubApkInfo entries from its apksInfo array. Errors are logged,
 * not thrown, so the caller always gets an instance, though it may be only partly filled.
 */
package com.htc.updater.util;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class apkInfo {
    private static final String TAG = "UpdaterAPK | " + apkInfo.class.getSimpleName();

    public String apkId;
    public String className;
    public String versionCode;
    /**
     * Numeric form of versionCode; 0 when the string is missing or not a plain integer, so "12a"
     * gives 0.
     */
    public int nVersionCode;
    public String source;
    public String timestamp;
    public String appSize;
    public long nAppSize;
    public String strOptionalCount;
    public int nOptionalCount;
    public boolean ableToUninstall;
    public String strAbleToUninstall;
    public MultipleApksInfo multipleApksInfo;
    public boolean isMandatoryUpdate;
    public boolean preload;

    public apkInfo(JSONObject objJSon) {
        // A null object clears the listed fields. Fields not listed here, such as appSize,
        // nAppSize and preload, keep their Java defaults of null, 0 or false.
        if (objJSon == null) {
            apkId = null;
            className = null;
            versionCode = null;
            nVersionCode = 0;
            source = null;
            timestamp = null;
            nOptionalCount = 0;
            strAbleToUninstall = null;
            multipleApksInfo = null;
            isMandatoryUpdate = false;
        } else {
            // All reads share one try block, so the first read that fails ends parsing and every
            // later field keeps its default. For example, ableToUninstall holding a number leaves
            // nVersionCode, nAppSize and nOptionalCount at 0.
            try {
                if (objJSon.has("apkId")) {
                    apkId = objJSon.getString("apkId");
                } else {
                    apkId = null;
                }

                if (objJSon.has("className")) {
                    className = objJSon.getString("className");
                } else {
                    className = null;
                }

                if (objJSon.has("versionCode")) {
                    versionCode = objJSon.getString("versionCode");
                } else {
                    versionCode = null;
                }

                if (objJSon.has("source")) {
                    source = objJSon.getString("source");
                } else {
                    source = null;
                }

                if (objJSon.has("timestamp")) {
                    timestamp = objJSon.getString("timestamp");
                } else {
                    timestamp = null;
                }

                if (objJSon.has("appSize")) {
                    appSize = objJSon.getString("appSize");
                } else {
                    appSize = null;
                }

                if(objJSon.has("optionalCount")) {
                    strOptionalCount = objJSon.getString("optionalCount");
                } else {
                    strOptionalCount = null;
                }

                if(objJSon.has("ableToUninstall")) {
                    ableToUninstall = objJSon.getBoolean("ableToUninstall");
                    if(ableToUninstall)
                        strAbleToUninstall = "true";
                    else
                        strAbleToUninstall = "false";
                } else {
                    // A missing key counts as uninstallable for the string form.
                    strAbleToUninstall = "true";
                }

                // These conversions run only after all three strings are read; a null string
                // parses to 0.
                nVersionCode = getInteger(versionCode);
                nAppSize = getLong(appSize);
                nOptionalCount = getInteger(strOptionalCount);

                // A value that is not a JSON object throws here and ends parsing. Errors inside
                // the nested object are caught by MultipleApksInfo itself.
                if(objJSon.has("multipleApksInfo")) {
                    multipleApksInfo = new MultipleApksInfo(objJSon.getJSONObject("multipleApksInfo"));
                } else {
                    multipleApksInfo = null;
                }

                if(objJSon.has("preload")) {
                    preload = objJSon.getBoolean("preload");
                } else {
                    preload = false;
                }

                if(objJSon.has("isMandatoryUpdate")) {
                    isMandatoryUpdate = objJSon.getBoolean("isMandatoryUpdate");
                } else {
                    isMandatoryUpdate = false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Err in apkInfo():" + e.getMessage());
            }
        }
    }

    /**
     * Returns 0 for null, empty, non-numeric or out-of-range text: "42" gives 42, "3000000000"
     * gives 0. Failures are not logged.
     */
    private int getInteger(String strNum) {
        int num = 0;
        try {
            num = Integer.parseInt(strNum);
        } catch (Exception e) {
        }
        return num;
    }

    /**
     * Follows the same rule as getInteger but for long, so "3000000000" parses. Failures are
     * logged at debug level.
     */
    private long getLong(String appSize) {
        long num = 0;
        try {
            num = Long.parseLong(appSize);
        } catch (Exception e) {
            Log.d(TAG, "Error in apkInfo.getLong(). Err:"+e.toString());
        }
        return num;
    }

    protected String getClassName() {
        return this.className;
    }

    /**
     * One-line summary for logs; it leaves out nAppSize, preload and multipleApksInfo.
     */
    public String toString() {
        String strResult = "apkId:" + apkId + ", className:" + className + ", versionCode:" + versionCode + ", nVersionCode:" + nVersionCode + ", source:" + source + ", timestamp:" + timestamp + ", appSize:" + appSize;
        strResult += ", nOptionalCount:" + nOptionalCount + ", ableToUninstall:" + strAbleToUninstall + ", isMandatoryUpdate:" + isMandatoryUpdate;

        return strResult;
    }

    /**
     * Any key absent from an entry's JSON keeps the default shown here; ableToUninstall defaults
     * to true.
     */
    public static class SubApkInfo {
        public int index = 0;
        public String className = null;
        protected String versionName = null;
        public int versionCode = 0;
        public boolean ableToUninstall = true;
    }

    public static class MultipleApksInfo {
        public int apkCount = 0;
        protected int mainApkIndex = 0;
        public ArrayList<SubApkInfo> apksInfo = null;

        public MultipleApksInfo(JSONObject jsonObj) {
            // A null jsonObj or a value of the wrong type lands in the catch below. apkCount and
            // mainApkIndex are taken as given and not checked against the list size.
            try {
                if (jsonObj.has("apkCount")) {
                    apkCount = jsonObj.getInt("apkCount");
                }

                if (jsonObj.has("mainApkIndex")) {
                    mainApkIndex = jsonObj.getInt("mainApkIndex");
                }

                if (jsonObj.has("apksInfo")) {
                    JSONArray apksInfoJSONArray = jsonObj.getJSONArray("apksInfo");
                    int size = apksInfoJSONArray.length();
                    // The list is created before the loop, so an error on element i keeps entries
                    // 0 to i-1 already added.
                    apksInfo = new ArrayList<SubApkInfo>();
                    for (int i = 0; i < size; i++) {
                        JSONObject subApkJSONObject = apksInfoJSONArray.getJSONObject(i);
                        SubApkInfo subApkInfo = new SubApkInfo();

                        if (subApkJSONObject.has("index")) {
                            subApkInfo.index = subApkJSONObject.getInt("index");
                        }

                        if (subApkJSONObject.has("className")) {
                            subApkInfo.className = subApkJSONObject.getString("className");
                        }

                        if (subApkJSONObject.has("versionName")) {
                            subApkInfo.versionName = subApkJSONObject.getString("versionName");
                        }

                        if (subApkJSONObject.has("versionCode")) {
                            subApkInfo.versionCode = subApkJSONObject.getInt("versionCode");
                        }

                        if (subApkJSONObject.has("ableToUninstall")) {
                            subApkInfo.ableToUninstall = subApkJSONObject.getBoolean("ableToUninstall");
                        }

                        apksInfo.add(subApkInfo);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in MultipleApksInfo", e);
            }
        }
    }
}
