/*
 * Drives the download prompt of UpdaterConfirmActivity from a start command carrying alert type 1,
 * a version, and the backup action and URL. With the example offer, Download must send that action
 * with the URL as data and "sdStorage" as the storage, and close the prompt. With storage.free set
 * to 0, the storage-full dialog must show instead, and OK must close it.
 */
package com.htc.updater.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.htc.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdaterConfirmActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The backup action and URI given here are the ones the Download tap must reuse as the sent
     * intent's action and data.
     */
    private static final String DOWNLOAD_PROMPT = "start com.htc.updater.ui.UpdaterConfirmActivity alert_type=1 promptVersion=2.00.401.1"
            + " backup_action_string=com.htc.checkin.FOTA_UPDATE backup_uri_string=http://127.0.0.1/firmware.zip";

    /** Download hands the package's URL to the check-in app, to be saved on external storage. */
    @Test
    public void downloadSendsThePackageUrl() {
        Phone phone = new Phone(new File("src/test/resources/offer"));
        phone.run(DOWNLOAD_PROMPT, "tap Download");

        // The last sent intent is the one the Download tap produced.
        Intent download = phone.sent.get(phone.sent.size() - 1);
        assertEquals("com.htc.checkin.FOTA_UPDATE", download.getAction());
        assertEquals("http://127.0.0.1/firmware.zip", download.getDataString());
        assertEquals("sdStorage", download.getStringExtra("whichStorage"));
        assertTrue(phone.stack.isEmpty());
    }

    /** With no room on external storage or /cache, the storage-full dialog (112) shows instead. */
    @Test
    public void downloadWithoutRoomShowsStorageFull() throws Exception {
        File offer = tmp.newFolder("offer");
        // The folder holds only phone.properties. A free-space value of 0 leaves room neither on
        // external storage nor in /cache, so the test reaches the storage-full branch.
        Files.write(new File(offer, "phone.properties").toPath(), "storage.free=0\n".getBytes());
        Phone phone = new Phone(offer);
        phone.run(DOWNLOAD_PROMPT, "tap Download");

        assertEquals(UpdaterDialogActivity.class, phone.top().getClass());
        assertTrue(phone.texts().contains("Not enough storage"));
        phone.run("tap OK");
        // An empty stack means both the prompt and the dialog are gone.
        assertTrue(phone.stack.isEmpty());
    }
}
