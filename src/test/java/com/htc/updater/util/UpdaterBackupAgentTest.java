/*
 * Checks with Robolectric that a restore from an empty backup stream leaves whichStorage at the
 * value already stored in the app's default preferences file and leaves roaming_enable false.
 */
package com.htc.updater.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.backup.BackupDataInput;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdaterBackupAgentTest {

    /** A restore keeps the phone's own storage choice and turns roaming downloads back off. */
    @Test
    public void restoreKeepsLocalKeysAndResetsRoaming() throws Exception {
        // The file name is the package name plus "_preferences", the name the default shared
        // preferences use, and mode 0 is private.
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("com.htc.updater_preferences", 0);
        // commit() writes at once, so both values are in place before the restore runs.
        pref.edit().putString("whichStorage", "cacheStorage").putBoolean("roaming_enable", true).commit();
        UpdaterBackupAgent agent = new UpdaterBackupAgent();
        // The agent is made by hand, so it is given the application context and created here, as
        // the system would do before a restore.
        agent.attach(RuntimeEnvironment.getApplication());
        agent.onCreate();
        // An empty file is a backup stream with no entities, so the restore reads no keys.
        File empty = new File(RuntimeEnvironment.getApplication().getFilesDir(), "restore");
        empty.createNewFile();
        ParcelFileDescriptor data = ParcelFileDescriptor.open(empty, ParcelFileDescriptor.MODE_READ_ONLY);
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(empty.getParent(), "state"), ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);

        agent.onRestore(new BackupDataInput(data.getFileDescriptor()), 1, state);

        assertEquals("cacheStorage", pref.getString("whichStorage", null));
        // The default of true means this passes only if false was actually stored.
        assertFalse(pref.getBoolean("roaming_enable", true));
    }
}
