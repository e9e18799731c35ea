/*
 * Covers two broadcast reactions. A PRELOAD_COPY_FAIL broadcast must replace the preload progress
 * screen with the preload-failed alert. A MEDIA_MOUNTED broadcast must delete the file of a FOTA
 * download row that failed. The second test writes its row straight into the provider's database,
 * so it depends on that table's column names.
 */
package com.htc.updater.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.htc.phone.Phone;
import com.htc.updater.download.DownloadProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PreloadUpdateProgressActivityTest {
    private static final File OFFER = new File("src/test/resources/offer");

    /** The preload copy's progress shows until the copy fails; then alert 58 takes its place. */
    @Test
    public void preloadCopyFailClosesProgressAndShowsAlert58() {
        Phone phone = new Phone(OFFER);
        phone.run("start com.htc.updater.ui.PreloadUpdateProgressActivity updateFile="
                + new File(OFFER, "firmware-2.00.401.1.zip").getAbsolutePath());
        assertEquals(PreloadUpdateProgressActivity.class, phone.top().getClass());

        phone.run("send com.htc.intent.action.PRELOAD_COPY_FAIL");

        assertEquals(UpdaterAlertActivity.class, phone.top().getClass());
        assertEquals(UpdaterAlertActivity.ALERT_TYPE_FOTA_PRELOAD_FAILED, phone.top().getIntent().getIntExtra("alert_type", 0));
        // A stack of one shows the progress screen was closed, not just covered by the alert.
        assertEquals(1, phone.stack.size());
    }

    /** A mounted card removes the file of a firmware download that failed. */
    @Test
    public void mediaMountedRemovesFailedPackage() throws Exception {
        Phone phone = new Phone(OFFER);
        File pkg = new File(phone.app.getFilesDir(), "update.zip");
        // One byte is enough, since only the file's existence is checked afterwards.
        Files.write(pkg.toPath(), new byte[] {1});
        // The query is only there so the provider creates downloads.db before the database is
        // opened directly below.
        phone.app.getContentResolver().query(DownloadProvider.DOWNLOADS_URI, null, null, null, null).close();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(phone.app.getDatabasePath("downloads.db").getPath(), null, 0)) {
            ContentValues row = new ContentValues();
            row.put("_data", pkg.getPath());
            // Status 404 is an HTTP error code, which marks this row as a failed download.
            row.put("status", 404);
            row.put("update_type", "FOTA");
            db.insert("downloads", null, row);
        }

        // The data URI names a card mount point, and the test expects the mount to trigger the
        // cleanup of failed FOTA files.
        phone.run("send android.intent.action.MEDIA_MOUNTED data=file:///storage/sdcard1");

        assertFalse(pkg.exists());
    }
}
