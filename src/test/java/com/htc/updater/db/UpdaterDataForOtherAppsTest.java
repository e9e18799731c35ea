package com.htc.updater.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.htc.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

/** What other apps read (the start cannot act as another app): the settings provider and the file provider's two authorities, which share only their folders. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterDataForOtherAppsTest {

    @Test
    public void otherAppsReadTheSkuCheckAndGrantedFiles() throws Exception {
        Phone phone = new Phone(new File("src/test/resources/offer"));
        ContentResolver cr = phone.app.getContentResolver();
        try (Cursor c = cr.query(Uri.parse("content://com.htc.updater/chinaskucheck"), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("false", c.getString(c.getColumnIndexOrThrow("isChinaSku")));
        }

        File preview = new File(phone.app.getCacheDir(), "ApkIcon/preview-1.png");
        preview.getParentFile().mkdirs();
        Files.write(preview.toPath(), new byte[] {1, 2, 3});
        for (String authority : new String[] {"com.htc.updater.image", "com.htc.updater.file"}) {
            try (InputStream in = cr.openInputStream(Uri.parse("content://" + authority + preview.getPath()))) {
                assertEquals(3, in.readAllBytes().length);
            }
        }

        // the app's other files are not shared
        File own = new File(phone.app.getFilesDir(), "own.txt");
        Files.write(own.toPath(), new byte[] {1});
        assertThrows(FileNotFoundException.class, () -> cr.openInputStream(Uri.parse("content://com.htc.updater.file" + own.getPath())));
    }
}
