package com.htc.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import com.htc.phone.Phone;
import com.htc.updater.db.UpdaterProvider;
import com.htc.updater.service.UpdaterMumGetApkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdaterSwitchUserReceiverTest {

    /** An app update installed Notes for the owner; the second user in front gets it installed too. */
    @Test
    public void secondUserGetsTheAppsAnUpdateAdded() throws Exception {
        assertNotesInstalledForSecondUser();
    }

    /** A listed package that is no longer on the phone does not keep the next one from being installed. */
    @Test
    public void packageGoneFromThePhoneDoesNotStopTheRest() throws Exception {
        assertNotesInstalledForSecondUser("com.example.gone");
    }

    private static void assertNotesInstalledForSecondUser(String... listedFirst) throws Exception {
        Phone phone = new Phone(new File("src/test/resources/offer"));
        PackageInstaller installer = phone.app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName("com.example.notes");
        int session = installer.createSession(params);
        installer.openSession(session).commit(PendingIntent.getBroadcast(phone.app, 0, new Intent("installed"), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        shadowOf(installer).setSessionSucceeds(session);
        for (String pkg : listedFirst) {
            ContentValues gone = new ContentValues();
            gone.put("packageName", pkg);
            phone.app.getContentResolver().insert(UpdaterProvider.NEW_PACKAGENAME_URI, gone);
        }
        ContentValues row = new ContentValues();
        row.put("packageName", "com.example.notes");
        phone.app.getContentResolver().insert(UpdaterProvider.NEW_PACKAGENAME_URI, row);
        phone.settle();

        phone.run("send com.htc.intent.action.USER_FOREGROUND android.intent.extra.user_handle=10");

        PackageManager pm = phone.app.getPackageManager();
        assertEquals("com.example.notes", pm.getPackageInfo("com.example.notes", 0).packageName);
    }
}
