package com.htc.updater.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import com.htc.phone.Phone;
import com.htc.phone.World;
import com.htc.updater.db.UpdaterProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdaterResumeServiceTest {

    private static void row(Phone phone, int order, String pkg, String versionCode) {
        ContentValues v = new ContentValues();
        v.put("apkOrder", String.valueOf(order));
        v.put("source", World.serverUrl() + pkg + ".apk");
        v.put("packageName", pkg);
        v.put("timestamp", "1");
        v.put("appSize", "100");
        v.put("versionCode", versionCode);
        v.put("finished", "0");
        phone.app.getContentResolver().insert(UpdaterProvider.APPUPDATE_URI, v);
    }

    /** Once the app has replaced itself, its own row is done and the app updates go on with the next one. */
    @Test
    public void packageReplacedGoesOnWithTheNextApp() throws Exception {
        Phone phone = new Phone(new File("src/test/resources/offer"));
        int installed = phone.app.getPackageManager().getPackageInfo("com.htc.updater", 0).versionCode;
        row(phone, 1, "com.htc.updater", String.valueOf(installed));
        row(phone, 2, "com.example.notes", "3");

        phone.run("send android.intent.action.MY_PACKAGE_REPLACED");

        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(phone.app).getBroadcastIntents()) sent.add(i.getAction() + " " + i.getStringExtra("URL"));
        assertTrue(sent.toString(), sent.contains("com.htc.checkin.APP_DOWNLOAD_TRIGGERED " + World.serverUrl() + "com.example.notes.apk"));
        assertTrue(sent.toString(), sent.contains("com.htc.checkin.APPUPDATE_SUCCESS null"));
    }
}
