/*
 * Checks a CW.zip archive by comparing the CRC-32 values recorded for its cwpkg.zip and cw.prop
 * entries with the hex values listed in its cw.crc entry. verifyCWFiles opens the archive and
 * hands the cw.crc stream to getCRC, which builds a name-to-CRC map. It then calls isCRCCorrect
 * for cwpkg.zip and then for cw.prop, stopping at the first failure. Every error, missing entry or
 * mismatch is logged and reported as false rather than thrown, and once the archive has been
 * opened it is closed in a finally block.
 */
package com.htc.updater.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CotaVerifier {

    // Folder constant
    public static final String FOLDER_COTA_PARTITION = "/cota";
    public static final String FOLDER_COTA_DATA_PARTITION = "/data/data/cwtemp";

    // File constant
    public static final String ENTRY_CRC = "cw.crc";
    public static final String ENTRY_PROP = "cw.prop";
    public static final String ENTRY_CWPACKAGE = "cwpkg.zip";

    private static final String TAG = Const.LOG_PREFIX + CotaVerifier.class.getSimpleName();

    /**
     * Purpose: Verify CW.zip, include cw.crc and check two files crc.
     *
     * @param fileCWZip: CW.zip file path (in zip file)
     * @return true if both entries match the CRCs listed in cw.crc
     */
    public static boolean verifyCWFiles(String fileCWZip) {
        boolean bOpenZip = true;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(fileCWZip);
        } catch (Exception e) {
            bOpenZip = false;
            Log.e(TAG, "Error in unzip CW.zip: ", e);
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                zipFile = null;
            }
        }

        // Returns before the main try block, so the finally that closes the archive runs only once
        // the archive has been opened.
        if (bOpenZip == false || zipFile == null) {
            Log.e(TAG, "Can't open CW.zip, path:[" + fileCWZip + "]");
            return false;
        }

        try {

            if (Const.LOG)
                Log.d(TAG, "CW.zip can be unzipped! Start procedure.");

            // get CRC.
            ZipEntry zipEntry = null;
            // cw.crc has to be read first because both later checks look up their expected values
            // in the map it yields; without it the method returns false.
            zipEntry = zipFile.getEntry(ENTRY_CRC);
            if (zipEntry != null) {
                InputStream in = zipFile.getInputStream(zipEntry);
                TreeMap<String, String> mapCRC = getCRC(in);
                in.close();
                in = null;

                // Check cwpkg.zip
                long nStartTime = System.currentTimeMillis();

                {
                    String strEntryName = ENTRY_CWPACKAGE;
                    zipEntry = zipFile.getEntry(strEntryName);
                    if (zipEntry == null) {
                        if (Const.LOG)
                            Log.d(TAG, "Can't find file in zip:" + strEntryName);
                        return false;
                    }
                }

                // ZipEntry.getCrc returns the CRC stored in the archive's metadata, so this
                // compares recorded values without decompressing the entry; the timing logged
                // below covers only the lookup and the comparison.
                if (!isCRCCorrect(zipEntry, mapCRC, ENTRY_CWPACKAGE)) {
                    return false;
                }

                if (Const.LOG)
                    Log.d(TAG, "Time consume:" + (System.currentTimeMillis() - nStartTime));

                // Check cw.prop
                nStartTime = System.currentTimeMillis();

                {
                    String strEntryName = ENTRY_PROP;
                    zipEntry = zipFile.getEntry(strEntryName);
                    if (zipEntry == null) {
                        Log.e(TAG, "Can't find file in zip:" + strEntryName);
                        return false;
                    }
                }

                // Reached only after cwpkg.zip has passed, so a true result requires both entries
                // to match.
                if (!isCRCCorrect(zipEntry, mapCRC, ENTRY_PROP)) {
                    return false;
                }

                if (Const.LOG)
                    Log.d(TAG, "Time consume:" + (System.currentTimeMillis() - nStartTime));

                mapCRC.clear();
            } else {
                Log.e(TAG, "Can't extract " + ENTRY_CRC + " from the zip file.");
                return false;
            }
        } catch (Exception e) {
            String errMsg = "Error in extractCWFiles(), Err:" + e.toString();
            Log.e(TAG, errMsg);
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }

        return true;
    }


    /**
     * Parses cw.crc line by line and keeps only lines that start with cwpkg.zip or cw.prop. The
     * CRC text is whatever follows the name plus four more characters: for cw.prop, which is seven
     * characters long, the value starts at index 11 of the trimmed line. A later line for the same
     * name overwrites the earlier value. A line shorter than its name plus four throws inside the
     * loop, which ends parsing and returns the entries collected so far; a null stream yields an
     * empty map.
     */
    private static TreeMap<String, String> getCRC(InputStream inputStream) {
        if (Const.LOG)
            Log.d(TAG, "Get CRC !!");
        // First of all, get the CRCs.
        TreeMap<String, String> mapCRC = new TreeMap<String, String>();

        if (inputStream != null) {
            // collect all the CRC of each file.
            BufferedReader br = null;
            try {
                // Decodes the file with the platform default charset.
                br = new BufferedReader(new InputStreamReader(inputStream));
                String str = "";
                while (true) {
                    str = br.readLine();
                    if (str == null)
                        break;
                    str = str.trim();

                    String strTarget = ENTRY_CWPACKAGE;
                    if (str.startsWith(strTarget)) {
                        String strCRC = str.substring(strTarget.length() + 4);
                        mapCRC.put(strTarget, strCRC);
                        if (Const.LOG)
                            Log.d(TAG, "Add item:[" + strTarget + ", " + strCRC + "]");
                    }
                    strTarget = ENTRY_PROP;
                    if (str.startsWith(strTarget)) {
                        String strCRC = str.substring(strTarget.length() + 4);
                        mapCRC.put(strTarget, strCRC);
                        if (Const.LOG)
                            Log.d(TAG, "Add item:[" + strTarget + ", " + strCRC + "]");
                    }
                }
                br.close();
            } catch (Exception e) {
                Log.e(TAG, "In getCRC(), Error:", e);

            }
        } else {
            if (Const.LOG)
                Log.d(TAG, "zip input stram is null");
        }

        return mapCRC;
    }


    /**
     * Reports every failure as false instead of throwing: a target missing from mapCRC hands
     * Long.parseLong a null, which throws NumberFormatException, as does text that is not hex, and
     * both are caught below.
     */
    private static boolean isCRCCorrect(ZipEntry zipEntry, TreeMap<String, String> mapCRC, String target) {
        if (Const.LOG)
            Log.d(TAG, "Check CRC, target:" + target);
        boolean bResult = true;
        try {
            long nFileCRC = zipEntry.getCrc();

            String strCorrectCRC = mapCRC.get(target);
            // Parses the listed value as hexadecimal, e.g. "ffffffff" becomes 4294967295, the same
            // unsigned form in which getCrc returns the CRC as a long; an entry whose CRC is
            // unknown reads as -1 and matches no ordinary hex CRC.
            long nCorrectCRC = Long.parseLong(strCorrectCRC, 16);

            if (nCorrectCRC == nFileCRC) {
                bResult = true;
            } else {
                bResult = false;
            }

            if (Const.LOG)
                Log.d(TAG, "Target file CRC:" + nFileCRC);
            if (Const.LOG)
                Log.d(TAG, "CorrectCRC(String):[" + strCorrectCRC + "], CorrectCRC(long):" + nCorrectCRC);
            if (Const.LOG)
                Log.d(TAG, target + " CRC verify result:" + bResult);
            if (!bResult) {
                Log.e(TAG, "Verify CRC failed. File:[" + target + "]. Target file CRC:" + nFileCRC + ", CorrectCRC:" + nCorrectCRC);
            }
        } catch (Exception e) {
            bResult = false;
            String errMsg = "In isCRCCorrect(), Err:" + e.toString();
            Log.e(TAG, errMsg);
            e.printStackTrace();
        }

        return bResult;
    }
}
