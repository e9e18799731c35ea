/*
 * Answers three yes/no questions about the device by reading integer or boolean keys from
 * customization readers obtained from HtcWrapCustomizationManager. Two checks read the System
 * section and one reads Software_Update_FOTA, each opened with the same arguments 1 and false. The
 * region and enablehgc checks catch any exception and fall back to false. The sku check has no
 * such guard, so a failing reader throws to its caller. Each result is logged only when Const.LOG
 * is set.
 */
package com.htc.updater.util;

import android.util.Log;

import com.htc.wrap.com.htc.customization.HtcWrapCustomizationManager;

public class UpdaterCustomizeUtil {

    private static final String TAG = "UpdaterAPK | " + UpdaterCustomizeUtil.class.getSimpleName();
    public static final String APPLICATION_SOFTWARE_UPDATE_FOTA = "Software_Update_FOTA";
    private static final String SYSTEM = "System";

    public static boolean isCHSSku() {
        boolean isChs = false;

        try {
            int region = new HtcWrapCustomizationManager()
                    .getCustomizationReader(SYSTEM,
                                            1, false)
                    .readInteger("region", 0);

            // Only the exact region value 3 gives true; 0 or any other value gives false.
            if (region == 3) {
                isChs = true;
            }

            if (Const.LOG)
                Log.d(TAG, "isCHSSku() - check the region = " + region + ", it is chs sku = "
                        + isChs);

        } catch (Exception e) {
            if (Const.LOG)
                Log.e(TAG, "isCHSSku() failed: ", e);

        }

        return isChs;
    }

    public static boolean isSupportEnablehgc () {
        boolean isEnablehgc = false;
        
        try {
            isEnablehgc = new HtcWrapCustomizationManager()
                .getCustomizationReader(APPLICATION_SOFTWARE_UPDATE_FOTA,
                                        1, false)
                .readBoolean("support_enablehgc", false);

            if (Const.LOG)
                Log.d(TAG, "isSupportEnablehgc() - support enablehgc feature = "
                        + isEnablehgc);

        } catch (Exception e) {
            if (Const.LOG)
                Log.e(TAG, "isSupportEnablehgc() failed: ", e);

        }

        return isEnablehgc;
    }

    public static boolean isATTSku() {
        // Both conditions must hold: sku 7 with sub sku 129 gives false, and sku 7 with any other
        // sub sku gives true.
        final int SKU_ID_ATT = 7;
        final int NON_SKU_ID_ATT = 129; // sub sku id that is excluded from the ATT sku
        boolean isAtt = false;
        int skuid ;
        HtcWrapCustomizationManager manager ;
        manager  = new HtcWrapCustomizationManager();
        skuid = manager.getCustomizationReader(SYSTEM,
                                1, false).readInteger("sku_id", 0);
	// Each key is read through a freshly fetched reader from the same manager.
	int sub_skuid = manager.getCustomizationReader(SYSTEM, 1,false).readInteger("sub_sku_id",0);  
        if((skuid == SKU_ID_ATT) && (sub_skuid != NON_SKU_ID_ATT)) {
            isAtt = true;
        }

        if (Const.LOG)
            Log.d(TAG, "isATTSku() - check the sku id:" + skuid + ", sub sku id"
                  + sub_skuid + " , it is att sku = "+ isAtt);

        return isAtt;

    }

}
