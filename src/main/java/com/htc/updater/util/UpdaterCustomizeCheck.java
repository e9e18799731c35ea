/*
 * Static checks the updater uses to choose device- and build-specific behaviour. Most read an
 * integer from the ACC customization values through ACCUtil and compare it with a fixed id;
 * isATTSku and isSFRSku read the same kind of value directly from the customization reader, with 0
 * as fallback. Others parse the ro.build.description property, read FOTASettings flags or ask
 * Environment whether external storage is emulated, and several simply return constants. The
 * methods keep no state, so they can be called in any order.
 */
package com.htc.updater.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.htc.wrap.com.htc.customization.HtcWrapCustomizationManager;
import com.htc.updater.db.FOTASettings;

public class UpdaterCustomizeCheck{
	
    /** TAG: log prefix followed by the name of this class */
    private static final String TAG = "UpdaterAPK | " + UpdaterCustomizeCheck.class.getSimpleName();
    
    private static final String VAR_O2DE = "O2___102";
    private static final String VAR_O2UK = "O2___001";
    private static final int CAPACITY_THRESHOLD_USC = 0;
    private static final int CAPACITY_THRESHOLD_MPCS = 5;
    public static final String VAR_PACKAGE_PRISM = "com.htc.launcher.dummy";
    
	/**
	 * True only when the ACC sku_id equals 11; the result is logged when Const.LOG is set.
	 */
	public static boolean isTMOUS(){
        boolean isTMOUS = false;
        if (ACCUtil.getACCValue("System", "sku_id") == 11)
            isTMOUS = true;
        if (Const.LOG) Log.d(TAG, "This is for TMOUS case! = " + isTMOUS);
        return isTMOUS;
	}
	
	public static boolean isDA() {
        return false;
	}
	
	/**
	 * The third dot-separated field of ro.build.description decides the result: 999 or 90502 gives
	 * true. A null property becomes a string with one field, so indexing [2] throws and the catch
	 * leaves the result false.
	 */
	private static boolean isDAUserTrial() {
        boolean isDAUser = false;	    
        try {
        	String build_info = SystemPropertyUtils.getString("ro.build.description");
        	if (build_info == null) {
        		build_info = "unknow";
        	}
        	Log.d(TAG, "isDAUserTrial() : buildNumber = " + build_info);
        	String[] buildNumber = build_info.split("\\."); 
        	if (Const.LOG) Log.d(TAG, "the buildNumber = "+build_info+" and the sku = "+buildNumber[2]);
        	if (buildNumber[2].equals("999") || buildNumber[2].equals("90502")) {
        		isDAUser = true;
        	}
        } catch (Exception e) {
        	Log.e(TAG, "Can not get ro.build.description file." + e);
        }
        if (Const.LOG) Log.d(TAG, "This is for DA User Trial case! = " + isDAUser);    
        return isDAUser;	    
	}
        
    /**
     * Parses the property the same way as isDAUserTrial but with a wider rule: a third field of 0
     * or 999, or any five-character field starting with 9, gives true. For example, 90502 passes
     * while 9050 and 950000 do not; fewer than three fields throws inside the try and returns
     * false.
     */
    public static boolean isGenericTesting(){
        boolean isGenericTesting = false;
        
        try {
        	String build_info = SystemPropertyUtils.getString("ro.build.description");
        	if (build_info == null) {
        		build_info = "unknow";
        	}
        	
        	String[] buildNumber = build_info.split("\\."); 	
        	if (Const.LOG) Log.d(TAG, "the buildNumber = "+build_info+" and the sku = "+buildNumber[2]);
        	if (buildNumber[2].equals("0") || buildNumber[2].equals("999")) {
        		isGenericTesting = true;
        	} else if (buildNumber[2].startsWith("9")) {
        		if (buildNumber[2].length() == 5 ) {
        			isGenericTesting = true;
        		}
        	}
        } catch (Exception e) {
        	Log.e(TAG, "Can not get ro.build.description file." + e);
        }
        
        return isGenericTesting;
    }
	
	/**
	 * True when FOTASettings entry 23 reads false, with true passed as the fallback; the setting
	 * is read a second time only for the log line.
	 */
	public static boolean isNotAllow3G(Context context){
        
        boolean isUSC = false;   
        
		if (!FOTASettings.getBoolean(context.getContentResolver(), 23, true)) {
            isUSC = true;
        }
		
		if (Const.LOG) Log.d(TAG, "fota setting allow mobile network = " + FOTASettings.getBoolean(context.getContentResolver(), 23, true));
        if (Const.LOG) Log.d(TAG, "This is for Not Allow 3G case! = " + isUSC);

        return isUSC;		
	}
	
	/**
	 * Accepts either of two sku_id values, 44 or 45.
	 */
	public static boolean isO2DE_O2UK() {
		boolean isO2DE_UK = false;
		
		int result = ACCUtil.getACCValue("System", "sku_id");
		
		if (result == 44 ||(result==45))
			isO2DE_UK = true;
		
        if (Const.LOG) Log.d(TAG, "This is O2DE/O2UK case = " + isO2DE_UK);
		
		return isO2DE_UK;
	}

	   public static boolean isNoIPTFeature() {
		   boolean isNoIPTFeature = false;

		   return isNoIPTFeature;
	   }


	public static boolean isInternalStorage(){
        return Environment.isExternalStorageEmulated();
    }
	
	/**
	 * True for sku_id 10, 98 or 85, compared directly without logging.
	 */
	public static boolean isFOTAwithOMADM(){	
		boolean isFOTAwithOMADM = false;
		int sku_id = ACCUtil.getACCValue("System", "sku_id");
		
		if((sku_id == 10)
			|| (sku_id == 98)
			|| (sku_id == 85))
			isFOTAwithOMADM = true;
		
		return isFOTAwithOMADM;
	}
    
    public static boolean isFOTADisableProj(){	
    	boolean isFOTADisableProj = false;   	    
    	  	
    	return isFOTADisableProj;
    }

    /**
     * Always returns the opposite of isInternalStorage, since both rely on
     * Environment.isExternalStorageEmulated.
     */
    public static boolean isUnbundleSD(){
        boolean isUnbundleSDCase = false;
        
        if (!Environment.isExternalStorageEmulated())
        	isUnbundleSDCase = true;
        
        if (Const.LOG) Log.d(TAG, "isUnbundleSD(), is this unbundle sd card case = " + isUnbundleSDCase);
            
        return isUnbundleSDCase;        
    }

	/**
	 * Compares the ACC region value, not sku_id, with 3.
	 */
	public static boolean isChinaProject() {
		boolean isChina = false;
		
		if (ACCUtil.getACCValue("System", "region") == 3)
			isChina = true;

		return isChina;
	}
	
    /**
     * Always returns -1; the log line only reports that constant.
     */
    public static int getCapacityThreshold() {
        int connection_threshold = -1;    
        
        if (Const.LOG) Log.d(TAG, "the data connection threshold = " + connection_threshold);
        
        return connection_threshold;
    }
    
    /**
     * Not to show data plan or fee warning for the packages which don't need
     */
    public static boolean isPackageShowDataFeeWarning(Context context) {
        boolean result = FOTASettings.getBoolean(context.getContentResolver(), 26, false);
        if (Const.LOG) Log.d(TAG, "Package need to show data fee warning = " + result);
        return result;
    }

	public static boolean isVZWProject() {
		int skuid =  ACCUtil.getACCValue("System", "sku_id");
		boolean isVZW = false;
		if(skuid == 13){
			isVZW = true;
		}
		return isVZW;
	}

	/**
	 * Reads sku_id and sub_sku_id through two separate reader calls, each with fallback 0. True
	 * only when sku_id is 7 and sub_sku_id is anything but 0x81, so sku 7 with sub sku 0x81 gives
	 * false, and so does a missing sku_id.
	 */
	public static boolean isATTSku() {

		int skuid = 0;
		int subSkuId = 0;
		boolean isATT = false;
		int SKU_ID_ATT = 7;
		HtcWrapCustomizationManager mCustomMgr = new HtcWrapCustomizationManager();

		skuid = mCustomMgr
				.getCustomizationReader("System", 1, false)
				.readInteger("sku_id", 0);

		subSkuId = mCustomMgr
				.getCustomizationReader("System", 1, false)
				.readInteger("sub_sku_id", 0);
		if ( skuid == SKU_ID_ATT && subSkuId != 0x81 ){
			isATT = true;
		}
		if (Const.LOG) Log.d(TAG, "isATTSku() - check the sku id:" +skuid +", sub sku id"+subSkuId+ " , it is att sku = " + isATT);

		return isATT;
	}

	/**
	 * Reads sku_id the same way as isATTSku, with fallback 0, and is true only for 63.
	 */
	public static boolean isSFRSku() {

		int skuid = 0;
		boolean isSFRSku = false;
		HtcWrapCustomizationManager mCustomMgr = new HtcWrapCustomizationManager();

		skuid = mCustomMgr
				.getCustomizationReader("System", 1, false)
				.readInteger("sku_id", 0);
		if ( skuid == 63 ){
			isSFRSku = true;
		}
		if (Const.LOG) Log.d(TAG, "isSFRSku() - check the sku id:" +skuid +",it is VODA FRA sku = " + isSFRSku);

		return isSFRSku;
	}

}
