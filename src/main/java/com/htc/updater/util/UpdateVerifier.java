/*
 * Checks a downloaded OTA package and throws if it should be rejected, choosing one of two paths
 * from a numeric ID that getImageId pulls out of the file name. A zero or negative ID sends the
 * package through the platform's RecoverySystem signature check. It then compares the device's CID
 * and MID system properties with the cidnum: and modelid: lines of android-info.txt inside the
 * package's nested firmware.zip. A positive ID marks an encrypted image, which is checked with
 * RSA_Sign against a public key file. Each explicit rejection first reports a numeric code through
 * UpdaterUtil.sendVerifyFailMessage and then throws.
 */
package com.htc.updater.util;

import android.content.Context;
import android.os.RecoverySystem;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Holds only static members; verifyPackage is the only public method, and getMID and getImageId
 * are helpers it calls.
 */
public class UpdateVerifier {
	private static final String TAG = "UpdaterAPK | " + UpdateVerifier.class.getSimpleName();
	
	private static final File KEYSTORE = new File("/system/etc/security/otacerts.zip");
    /**
     * Public, so other classes can read or set it; the code here only writes false to it, each
     * time while holding sCancelVerifyLock.
     */
    public static volatile Boolean bCancelVerify = false;
    /**
     * Private monitor that guards the writes to bCancelVerify.
     */
    private static final Object sCancelVerifyLock = new Object();
        
    /**
     * Returns normally only when the package passes; JarException is an IOException and
     * SignatureException a GeneralSecurityException, so every rejection fits the declared throws
     * clause.
     */
    public static void verifyPackage(File fpPackage, Context context) throws IOException, GeneralSecurityException {
        synchronized(sCancelVerifyLock) {
            bCancelVerify = false;
        }
    	String strImageFileName = fpPackage.getName();        
        boolean bEncrypted = false;
        
        // getImageId gives -1 for an empty name or an unparsable ID, 0 when the name has no ID
        // pattern, and the parsed number otherwise; only a positive result selects the encrypted
        // path.
        int nFileID = getImageId(strImageFileName);
        
        if (Const.LOG) Log.d(TAG, "FileID:" + nFileID);
        if (nFileID <= 0) {
            if (Const.LOG) Log.d(TAG, "Start to check the sign of non-encrypted image or can't get FileID");
            ZipFile fpZip = null;
            InputStream isFirmware = null;
            ZipInputStream inputFirmware = null;
            BufferedReader bf = null;
            // Opened with verification enabled before the try, and closed in the finally block
            // however the checks end.
            JarFile jar = new JarFile(fpPackage, true);
            try{
                // Verify the embedded signature in the OTA package
                try {
                    // With null listener and null keystore the platform checks the whole-file
                    // signature against its default OTA certificates; either failure kind is
                    // reported with code 2 and rethrown unchanged.
                    RecoverySystem.verifyPackage(fpPackage, null, null);
                }catch (IOException ie) {
                    UpdaterUtil.sendVerifyFailMessage(context, 2);
                    throw ie;
                }catch (GeneralSecurityException ge) {
                    UpdaterUtil.sendVerifyFailMessage(context, 2);
                    throw ge;
                }
                Log.d(TAG, "verifyPackage(): finish RecoverySystem verify API .");
        
            	// Verify the CID in the OTA package
            	boolean bShipBootloader = false;
            	// Set true by a non-ship bootloader, an empty device CID, or a CID equal to one of
            	// the ten arySuperCID entries; when true the CID comparison is skipped entirely.
            	boolean bSuperCid = false;
            	try {
                    String bootLoaderVer = SystemPropertyUtils.getString("ro.bootloader");
                    if( (null == bootLoaderVer || bootLoaderVer.trim().length() == 0)) {
                    	bShipBootloader = false;
                    }else {
                        int nDotIdx = bootLoaderVer.lastIndexOf(".");
                        // Takes the one character after the last dot: for "1.23.0000" the last dot
                        // is at index 4, so index 5 gives '0' and the bootloader counts as ship.
                        // With no dot the first character is used; a trailing dot makes substring
                        // throw, and the catch treats that as non-ship.
                        String bootLoadType = bootLoaderVer.substring(nDotIdx+1, nDotIdx+2);
                        if(bootLoadType.equals("0")) {
                        	bShipBootloader = true;
                        }
                    }
                } catch (Exception e) {
                	bShipBootloader = false;
                    if(Const.LOG) Log.d(TAG, "Err in get boot loader version. Error: ", e);
                }
            	if(Const.LOG) Log.d(TAG, "bShipBootloader:" + bShipBootloader);
            	// A non-ship bootloader also gets the four-character MID comparison further down
            	// instead of the full one.
            	if(!bShipBootloader) {
            		bSuperCid = true;
            	}        
                String ENTRY_FIRMWARE = "firmware.zip";
                String ENTRY_ANDROID_INIFO = "android-info.txt";
                String deviceCid = "";
                try{
                    // ro.boot.cid is tried first and ro.cid only when that is null or empty; a
                    // failed read is logged and keeps the earlier value.
                    deviceCid = SystemPropertyUtils.getString("ro.boot.cid");
                } catch (Exception err) {
                    Log.e(TAG, "verifyPackage(): can't get the cid number .", err);
                }
                try{
                	if(null == deviceCid || deviceCid.isEmpty()) {
                		deviceCid = SystemPropertyUtils.getString("ro.cid");
                	}
                } catch (Exception err) {
                    Log.e(TAG, "verifyPackage(): can't get the cid number. ", err);
                }
                if(Const.LOG) Log.d(TAG, "verifyPackage() : the cid value = " + deviceCid);            
                String packageCid = null;
                if( null == deviceCid || deviceCid.length() == 0) {
                	bSuperCid = true;
                }               
                // The comparison ignores case, and a null device CID matches nothing because
                // equalsIgnoreCase returns false for null.
                String[] arySuperCID = new String[] {"00000000", "11111111", "22222222",
                		"33333333","44444444","55555555","66666666","77777777","88888888","99999999"};
                for (int i = 0; i<arySuperCID.length; i++) {
                    if (arySuperCID[i].equalsIgnoreCase(deviceCid)) {
                    	bSuperCid = true;
                    }
                }
        	
                // Verify the MID in the OTA package
                String deviceMid = getMID();
                if(Const.LOG) Log.d(TAG,"Mid from system property:" + deviceMid);
                
                String oneStar 	= "*";
                String twoStar 	= "**";
                String threeStar 	= "***";  
                
                // Counts trailing '*' wildcards on the device CID, at most three; the three-star
                // test must come first because "ABCDE***" also ends with "**" and "*".
                int ndSkipCnt = 0;
                if (deviceCid != null) {
                	if (deviceCid.endsWith(threeStar)) {
                		ndSkipCnt = 3;
                	}else if (deviceCid.endsWith(twoStar)) {
                		ndSkipCnt = 2;
                	}else if (deviceCid.endsWith(oneStar)) {
                		ndSkipCnt = 1;
                	}
                }      
                if(Const.LOG) Log.d(TAG, "ndSkipCnt:" + ndSkipCnt);
                
                fpZip = new ZipFile(fpPackage);
                ZipEntry entryFirmware = fpZip.getEntry(ENTRY_FIRMWARE);
                boolean bCIDValid = false;
                boolean bMIDValid = false;
                ZipEntry temp = null;
                
                // Verify the format of firmware.zip
                if(null != entryFirmware) {
                    // Probes whether firmware.zip parses as a zip from its first byte; either way
                    // the stream is reopened, since the probe has already consumed the first
                    // entry, and when no entry was found 256 bytes are skipped before parsing
                    // again.
                    isFirmware = fpZip.getInputStream(entryFirmware);
                    inputFirmware = new ZipInputStream(isFirmware);
                    ZipEntry entry = inputFirmware.getNextEntry();
                    if( null != entry) {
                        isFirmware.close();
                        isFirmware = fpZip.getInputStream(entryFirmware);
                        inputFirmware = new ZipInputStream(isFirmware);
                        if(Const.LOG) Log.d(TAG, "Do not skip 256 bytes");
                    }else {
                        if(Const.LOG) Log.d(TAG, "It may has header, skip 256 bytes");
                        isFirmware.close();
                        isFirmware = fpZip.getInputStream(entryFirmware);
                        isFirmware.skip(256);
                        inputFirmware = new ZipInputStream(isFirmware);
                    }
                }else {
                    if(Const.LOG) Log.d(TAG, "Can't find:"+ ENTRY_FIRMWARE + ". Set superCID as true");
                    // Returns with no CID or MID check; the finally block still closes the handles
                    // and clears bCancelVerify.
                    return;
                }
                
                // Check the Valid of CID and MID
                while ( (temp = inputFirmware.getNextEntry()) != null) {      
                    // Names match ignoring case, and every matching entry in firmware.zip is
                    // scanned, not only the first; readLine stops at the end of the current entry.
                    if (temp.getName().equalsIgnoreCase(ENTRY_ANDROID_INIFO)) {
                        if(Const.LOG) Log.d(TAG, "get entry!!  [" + temp.getName() +"]");
                        bf = new BufferedReader(new InputStreamReader(inputFirmware));                        
                        String strTemp = null;
                        while((strTemp = bf.readLine()) != null) {                            
                            // Lowercases just the first seven characters so keys such as "CIDNUM:"
                            // or "ModelID:" match while values keep their case; "ModelID: AB12"
                            // becomes "modelid: AB12", since the eighth character is already the
                            // colon.
                            if (strTemp.length() > 7) {
                                String cidTemp = strTemp.substring(7, strTemp.length());
                                strTemp = strTemp.substring(0, 7).toLowerCase() + cidTemp;
                            }                            

                            // CID check
                            if (strTemp.indexOf("cidnum:") > -1) {
                                // After a match, or when the CID check does not apply, later
                                // cidnum: lines are skipped; the continue also skips the modelid:
                                // test for that line.
                                if (bSuperCid || bCIDValid) {
                                    continue;
                                }                                
                                packageCid = strTemp.replaceAll("cidnum:", "").trim();
                                if(Const.LOG) Log.d(TAG, "Checking packageCid:" + packageCid);                                
                                int npSkipCnt = 0;
                                if (packageCid.endsWith(threeStar)) {
                                    npSkipCnt = 3;
                                }else if (packageCid.endsWith(twoStar)) {
                                    npSkipCnt = 2;
                                }else if (packageCid.endsWith(oneStar)) {
                                    npSkipCnt = 1;
                                }
                                if(Const.LOG) Log.d(TAG, "npSkipCnt:" + npSkipCnt);                                
                                // Only the prefix before the longer wildcard run is compared.
                                // Example: device "ABCD1234" and package "ABCD12**" give npSkipCnt
                                // 2 and nValidLen 6, and both prefixes are "ABCD12". Both CIDs
                                // must be at least nValidLen long for substring to succeed.
                                int nValidLen = 8 - Math.max(ndSkipCnt, npSkipCnt);                                
                                if(Const.LOG) Log.d(TAG, "nValidLen:" + nValidLen);
                                if(Const.LOG) Log.d(TAG, "Cid1:[" + deviceCid.substring(0,nValidLen) + "]");
                                if(Const.LOG) Log.d(TAG, "Cid2:[" + packageCid.substring(0,nValidLen) + "]");
                                if(Const.LOG) Log.d(TAG, "===");                              
                                if(packageCid.substring(0,nValidLen).equals(deviceCid.substring(0, nValidLen))) {
                                    bCIDValid = true;
                                    if(Const.LOG) Log.d(TAG, "CID match!");
                                }                                 
                            }               
                            
                            // MID check
                            if (strTemp.indexOf("modelid:") > -1) {
                                // The first matching modelid: line decides; later ones are
                                // skipped.
                                if (bMIDValid) {
                                    continue;
                                }                                
                                String packageMid = strTemp.replaceAll("modelid:", "").trim();    
                                if(Const.LOG) Log.d(TAG, "Checking mid:[" + packageMid + "]");                                
                                if(bShipBootloader) {
                                	if(Const.LOG) Log.d(TAG, "Full mid checking");
                                	// '*' on either side acts as a wildcard only in the last five
                                	// positions of the device MID.
                                	int nMaxWildcardNo = 5; // Shipp mid max wildcard number is 5
                                	// Example: a nine-character device MID gives threshold 4, so i
                                	// from 5 to 9 (indexes 4 to 8) accepts '*', and earlier
                                	// positions must match exactly. The package MID is indexed by
                                	// the same positions, so it must be at least as long as the
                                	// device MID; extra package characters are not compared.
                                	int threshold = deviceMid.length() - nMaxWildcardNo;
                                    if(Const.LOG) Log.d(TAG, "Index threshold:" + threshold);
                                    // Starts as a match and is cleared at the first differing
                                    // non-wildcard position, which also ends the loop.
                                    bMIDValid = true;
                                    for (int i = deviceMid.length(); i > 0 ; i--)
                                    {
                                        if(Const.LOG) Log.d(TAG, "["+ i + "]");
                                        if(Const.LOG) Log.d(TAG, "deviceMid :" + deviceMid.charAt(i - 1));
                                        if(Const.LOG) Log.d(TAG, "pkgMid :" + packageMid.charAt(i - 1));                                     
                                        if(i>threshold){
                                            if(Const.LOG) Log.d(TAG, "Consider wildcard!!!!");
                                            if (deviceMid.charAt(i - 1) == '*' || packageMid.charAt(i - 1) == '*') {
                                                if(Const.LOG) Log.d(TAG, "It's wild card!!!\r\n===");
                                                continue;
                                            }
                                        }
                                        if(Const.LOG) Log.d(TAG, "Compare char!!");
                                        if (deviceMid.charAt(i - 1) != packageMid.charAt(i - 1)) {
                                            if(Const.LOG) Log.d(TAG, "Mid not match!!! ");
                                            bMIDValid = false;
                                            break;
                                        }
                                    }                                    
                                } else {
                                    if(Const.LOG) Log.d(TAG, "Simple mid checking");
                                    // Compares only the first four characters of each MID, so both
                                    // must have at least four.
                                    String pkgMidTemp = packageMid.substring(0, 4);
                                    String deviceMidTemp = deviceMid.substring(0, 4);
                                    if(Const.LOG) Log.d(TAG, "pkgMidTemp:[" + pkgMidTemp + "]");
                                    if(Const.LOG) Log.d(TAG, "deviceMidTemp:[" + deviceMidTemp + "]");
                                    if(deviceMid.substring(0,4).equals(packageMid.substring(0,4))) {
                                        bMIDValid = true;
                                    }   
                                }
                            }    
                        }
                    }
                }                
                // Reject the package when the CID or the MID does not match
                if ((packageCid == null || !bCIDValid) && !bSuperCid) {
                    if(Const.LOG) Log.d(TAG, "Checking CID failed.");
                    UpdaterUtil.sendVerifyFailMessage(context, 3);
                    throw new JarException("CID not match");                     
                }
                // A missing or non-matching modelid: line rejects the package even when the CID
                // check was skipped.
                if(!bMIDValid) {
                    if(Const.LOG) Log.d(TAG, "Checking MID failed.");
                    UpdaterUtil.sendVerifyFailMessage(context, 4);
                    throw new JarException("CID not match");
                }                
            } finally {
                // Closes the verifying JarFile, then the reader, the last firmware stream and the
                // ZipFile; errors while closing those three are only logged, so they cannot
                // replace an exception already propagating.
                jar.close();
                try{
                    if (bf != null)
                        bf.close();
                    if (inputFirmware != null)
                        inputFirmware.close();
                    if (fpZip != null) {
                        fpZip.close();
                    }
                }catch (Exception e) {
                    Log.e(TAG, "verifyPackage() faild!", e);
                }
                // Runs on every exit from this path, including the early return and the thrown
                // rejections.
                synchronized(sCancelVerifyLock) {
                    bCancelVerify = false;
                }
            }
        }else {
            if(Const.LOG) Log.d(TAG, "It's encrypted image!");
            // Verify the sign of encrypted image
            try{
                boolean bResult = true;
                // set_EncSignKey receives null plus this key path before do_verify runs on the
                // package path.
                String PUB_KEY = "/system/etc/security/FotaSign_PubKey.der";        
                RSA_Sign rsa_sign = new RSA_Sign();
                /* set Key and initialize the RSA verify */
                rsa_sign.set_EncSignKey(null, PUB_KEY);
                bResult = rsa_sign.do_verify(fpPackage.getPath());
                if(Const.LOG) Log.d(TAG, "Result of verifying encrypted image:" + bResult);
                // Only a true result marks the image verified; a false result or any exception
                // from RSA_Sign leaves bEncrypted false and leads to code 1 and a
                // SignatureException.
                if (bResult == true) {
                    bEncrypted = true;
                }
            } catch (Exception e) {
                if (Const.LOG) Log.v(TAG, "catch exception: ", e);
            }
            if (bEncrypted == false) {
                UpdaterUtil.sendVerifyFailMessage(context, 1);
                throw new SignatureException("Unsigned OTA image: " + strImageFileName);
            }
        }
    }
    
    /**
     * Reads ro.boot.mid, falls back to ro.mid when that is null or empty, and yields "" when a
     * read throws.
     */
    private static String getMID() {
        final String STRING_EMPTY = "";
        String mid = STRING_EMPTY;
        try {
            mid = SystemPropertyUtils.getString("ro.boot.mid");
            if(Const.LOG) Log.d(TAG, "getMID() : the mid value = " + mid);
        } catch (Exception e) {
            if(Const.LOG) Log.d(TAG, "getMID error. Error: ", e);
            mid = STRING_EMPTY;
        }
        try{
            if(null == mid || mid.isEmpty()) {
                mid = SystemPropertyUtils.getString("ro.mid");
                if(Const.LOG) Log.d(TAG, "getMID() : the mid value = " + mid);
            }
        } catch (Exception e) {
            if(Const.LOG) Log.d(TAG, "getMID error. Error: ", e);
            mid = STRING_EMPTY;
        }
        return mid;
    }
    
    private static int getImageId(String strURL)
    {
        int nFD = 0;
        
        String strFileName = null;        
        
        // Null or empty input gives -1.
        if (null == strURL || strURL.length() == 0) {            
            if(Const.LOG) Log.d(TAG, "Filename is null/empty in getImageId()");    
            return -1;
        }else {
            strURL = strURL.toLowerCase();
        }
        
        // Keeps the lowercased part after the last slash, then splits it on dots.
        String[] aryFileName = strURL.split("/");
        strFileName = aryFileName[aryFileName.length - 1].trim();
        if(Const.LOG) Log.d(TAG, "target filename: [" + strFileName + "]");
        
        aryFileName = strFileName.split("\\.");
        for(int i=0; i<aryFileName.length; i++) {
            if(Const.LOG) Log.d(TAG, "[" + i + "] = " + aryFileName[i]);
        }
        
        try{
            // Example of the .zip form: "rom.1234.enc.zip" splits into rom, 1234, enc, zip; the
            // last part is zip and the one before starts with enc, so 1234 is parsed.
            if( strURL.endsWith(".zip") && aryFileName.length > 2 
                    && aryFileName[aryFileName.length - 1].equals("zip")
                    && aryFileName[aryFileName.length - 2].startsWith("enc")){
                if (Const.LOG) Log.d(TAG, ".zip file");
                nFD = Integer.parseInt(aryFileName[aryFileName.length - 3]);
            }

            // Example of the .enc form: "image.42.enc" yields 42. A name matching neither form
            // keeps nFD at 0.
            if( strURL.endsWith(".enc") && aryFileName.length > 1 
                    && aryFileName[aryFileName.length - 1].equals("enc") ){
                if (Const.LOG) Log.d(TAG, ".enc file");
                nFD = Integer.parseInt(aryFileName[aryFileName.length - 2]);
            }
        } catch (Exception e) {
            if(Const.LOG) Log.e(TAG, "getImageId @ ", e);
            // A non-numeric ID part throws NumberFormatException and ends here as -1, which
            // verifyPackage treats like 0.
            return -1;
        }
                
        return nFD;
        }
}
