// Stand-in for the part of android.os.RecoverySystem.verifyPackage that a JDK lacks (android-all's
// version calls a PKCS7.verify of Android's libcore): a Robolectric shadow doing the same check of
// a whole-file signed package: the footer and end-of-central-directory record, the PKCS#7
// signature in the zip comment, its signer's key among the certificates of the keystore
// (/system/etc/security/otacerts.zip unless given), and the signature over the file but the
// comment and its length. Needs --add-exports java.base/sun.security.pkcs=ALL-UNNAMED.
package com.htc.phone;

import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener, File deviceCertsZipFile)
            throws IOException, GeneralSecurityException, ReflectiveOperationException {
        byte[] file = Files.readAllBytes(packageFile.toPath());
        int len = file.length;
        if (len < 28 || (file[len - 4] & 0xff) != 0xff || (file[len - 3] & 0xff) != 0xff) {
            throw new SignatureException("no signature in file (no footer)");
        }
        int commentSize = (file[len - 2] & 0xff) | ((file[len - 1] & 0xff) << 8);
        int signatureStart = (file[len - 6] & 0xff) | ((file[len - 5] & 0xff) << 8);
        int eocd = len - commentSize - 22;
        if (eocd < 0 || file[eocd] != 0x50 || file[eocd + 1] != 0x4b || file[eocd + 2] != 0x05 || file[eocd + 3] != 0x06) {
            throw new SignatureException("no signature in file (bad footer)");
        }
        // The JDK's PKCS#7 parser, reached by reflection: its package is not exported at compile time.
        Class<?> pkcs7 = Class.forName("sun.security.pkcs.PKCS7");
        Class<?> signerInfo = Class.forName("sun.security.pkcs.SignerInfo");
        Object block = pkcs7.getConstructor(byte[].class).newInstance(Arrays.copyOfRange(file, len - signatureStart, len - 6));
        X509Certificate[] certs = (X509Certificate[]) pkcs7.getMethod("getCertificates").invoke(block);
        Object[] signers = (Object[]) pkcs7.getMethod("getSignerInfos").invoke(block);
        if (certs == null || certs.length == 0) throw new SignatureException("signature contains no certificates");
        if (signers == null || signers.length == 0) throw new SignatureException("signature contains no signedData");
        boolean trusted = false;
        File keystore = deviceCertsZipFile != null ? deviceCertsZipFile : new File("/system/etc/security/otacerts.zip");
        try (ZipFile zip = new ZipFile(keystore)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                try (InputStream in = zip.getInputStream(e.nextElement())) {
                    if (cf.generateCertificate(in).getPublicKey().equals(certs[0].getPublicKey())) trusted = true;
                }
            }
        }
        if (!trusted) throw new SignatureException("signature doesn't match any trusted key");
        if (pkcs7.getMethod("verify", signerInfo, byte[].class).invoke(block, signers[0], Arrays.copyOf(file, len - commentSize - 2)) == null) {
            throw new SignatureException("signature digest verification failed");
        }
        if (listener != null) listener.onProgress(100);
    }
}
