/*
 * Checks UpdateVerifier.verifyPackage on a copy of the example package while the tests change
 * system properties. The cases are a flipped signature byte, CID and MID values with wildcards,
 * and a non-ship bootloader that skips the CID check. Each test sets its properties and then calls
 * verify, which turns "threw IOException or GeneralSecurityException" into rejection.
 */
package com.htc.updater.util;

import static org.junit.Assert.fail;

import android.os.SystemProperties;

import com.htc.phone.World;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** The example package is signed with the test key; its android-info.txt says modelid PN0710000, cidnum HTC__001. */
@RunWith(RobolectricTestRunner.class)
public class UpdateVerifierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File pkg;

    @Before
    public void setUp() throws Exception {
        // Sets up the phone from the example offer before each test; the properties each test sets
        // afterwards override it.
        World.install(RuntimeEnvironment.getApplication(), new File("src/test/resources/offer"));
        pkg = new File(tmp.getRoot(), "firmware-2.00.401.1.zip");
        // The copy lets the signature test corrupt bytes without touching the resource file.
        Files.copy(new File("src/test/resources/offer", pkg.getName()).toPath(), pkg.toPath());
    }

    @Test
    public void signatureMustMatchTheKeystore() throws Exception {
        verify(true);
        try (RandomAccessFile f = new RandomAccessFile(pkg, "rw")) {
            f.seek(f.length() - 100); // inside the signature at the end of the zip comment
            int b = f.read();
            f.seek(f.length() - 100);
            // XOR with 1 flips the lowest bit of the byte read from the same offset, so exactly
            // one byte of the signature changes.
            f.write(b ^ 1);
        }
        verify(false);
    }

    @Test
    public void cidMustMatchUpToItsWildcards() throws Exception {
        SystemProperties.set("ro.boot.cid", "HTC__002");
        verify(false);
        SystemProperties.set("ro.boot.cid", "HTC__***");
        verify(true);
        SystemProperties.set("ro.boot.cid", "11111111"); // super CID
        verify(true);
    }

    @Test
    public void midWildcardsOnlyInTheLastFive() throws Exception {
        // All five trailing characters are wildcards, so only PN07 has to match the package's
        // modelid.
        SystemProperties.set("ro.boot.mid", "PN07*****");
        verify(true);
        // PN08 already differs outside the wildcard positions, so the wildcards cannot save it.
        SystemProperties.set("ro.boot.mid", "PN08100**");
        verify(false);
    }

    /** A bootloader whose last part does not start with 0 is no ship bootloader: no CID check, the MID's first 4 characters only. */
    @Test
    public void nonShipBootloaderSkipsCidAndChecksMidPrefix() throws Exception {
        // The last part, 1000, does not start with 0, so this counts as a non-ship bootloader.
        SystemProperties.set("ro.bootloader", "1.10.1000");
        SystemProperties.set("ro.boot.cid", "VODAP001");
        SystemProperties.set("ro.boot.mid", "PN07XXXXX");
        verify(true);
        SystemProperties.set("ro.boot.mid", "PN08XXXXX");
        verify(false);
    }

    /**
     * The AssertionError from fail is neither of the caught types, so it escapes. When a pass is
     * expected, a caught exception is rethrown to show why the package was rejected.
     */
    private void verify(boolean passes) throws Exception {
        try {
            UpdateVerifier.verifyPackage(pkg, RuntimeEnvironment.getApplication());
            if (!passes) fail("accepted");
        } catch (java.io.IOException | java.security.GeneralSecurityException e) {
            if (passes) throw e;
        }
    }
}
