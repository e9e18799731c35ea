/*
 * Tests CotaVerifier.verifyCWFiles on variants of the example cw-7.zip. cwZip copies every entry,
 * can drop one entry by name, and can replace the text of cw.crc. The test expects only the
 * unchanged copy to be accepted.
 */
package com.htc.updater.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CotaVerifierTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The example package with entry {@code drop} left out and cw.crc's text replaced by {@code crc} (null keeps it). */
    public static File cwZip(File dir, String drop, String crc) throws Exception {
        // The nanoTime suffix keeps several copies in the same folder apart within one test.
        File out = new File(dir, "cw-" + System.nanoTime() + ".zip");
        try (ZipFile in = new ZipFile("src/test/resources/offer/cw-7.zip");
             ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (entry.getName().equals(drop)) continue;
                // The new entry copies only the name. ZipOutputStream then works out size and CRC
                // from the written data, so a replaced cw.crc still gives a valid archive.
                zip.putNextEntry(new ZipEntry(entry.getName()));
                // The replacement text is written as US-ASCII bytes.
                if (crc != null && entry.getName().equals("cw.crc")) zip.write(crc.getBytes("US-ASCII"));
                else in.getInputStream(entry).transferTo(zip);
                zip.closeEntry();
            }
        }
        return out;
    }

    /** Both cwpkg.zip and cw.prop must be there with the CRC-32 that cw.crc lists for them. */
    @Test
    public void acceptsOnlyBothEntriesWithTheirListedCrc() throws Exception {
        File dir = tmp.getRoot();
        assertTrue(CotaVerifier.verifyCWFiles(cwZip(dir, null, null).getPath()));
        // The replacement keeps both entry names, so only the listed CRC values differ from the
        // original cw.crc. This must be rejected.
        assertFalse(CotaVerifier.verifyCWFiles(cwZip(dir, null, "cwpkg.zip    b82856bf\ncw.prop    c7781c06\n").getPath()));
        assertFalse(CotaVerifier.verifyCWFiles(cwZip(dir, "cw.prop", null).getPath()));
        // Without cw.crc there is no list to check against, and the package must be rejected.
        assertFalse(CotaVerifier.verifyCWFiles(cwZip(dir, "cw.crc", null).getPath()));
    }
}
