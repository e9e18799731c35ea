package com.htc.updater.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.htc.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdaterSettingsTest {
    private static final String WIFI_ONLY = "Download over Wi-Fi only";
    private static final String AUTO_UPDATE = "Auto-download software updates";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The main screen: three check boxes and Check now; a box keeps what it is set to; with no offer Check now says up to date. */
    @Test
    public void settingsScreen() throws Exception {
        Phone phone = new Phone(tmp.newFolder("no-offer"));
        phone.run("launch");
        List<String> texts = phone.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Check now", WIFI_ONLY, AUTO_UPDATE, "Auto-update apps")));
        assertEquals(UpdaterSettings.class, phone.top().getClass());

        phone.run("tap " + WIFI_ONLY);
        assertTrue(prefs(phone).getBoolean("full_activity_network_wifi_only", false));

        phone.run("tap Check now");
        assertTrue(phone.texts().toString(), phone.texts().contains("Your phone is up to date."));
    }

    /** Turning auto-update on while Wi-Fi only is off asks about data charges: Cancel leaves it off, OK turns it on. */
    @Test
    public void autoUpdateOverMobileDataAsksFirst() throws Exception {
        Phone phone = new Phone(tmp.newFolder("no-offer"));
        phone.run("launch", "tap " + AUTO_UPDATE);
        assertTrue(phone.texts().toString(), phone.texts().contains("Data charges"));
        phone.run("tap Cancel");
        assertFalse(prefs(phone).getBoolean("full_activity_auto_update", false));

        phone.run("tap " + AUTO_UPDATE, "tap OK");
        assertTrue(prefs(phone).getBoolean("full_activity_auto_update", false));
    }

    /** A generic test build gives the footer another id and adds the interval text: the list still ends above Check now. */
    @Test
    public void genericTestBuildKeepsCheckNowBelowTheList() throws Exception {
        File offer = tmp.newFolder("generic");
        Files.writeString(new File(offer, "phone.properties").toPath(), "ro.build.description=1.07.999.3 CL5150 test-keys\n");
        Phone phone = new Phone(offer);
        phone.run("launch");
        View list = phone.top().findViewById(android.R.id.list);
        View checkNow = phone.top().findViewById(com.htc.updater.R.id.btn_checknow);
        int[] listAt = new int[2], checkNowAt = new int[2];
        list.getLocationInWindow(listAt);
        checkNow.getLocationInWindow(checkNowAt);
        assertTrue(listAt[1] + list.getHeight() <= checkNowAt[1]);
        assertTrue(phone.texts().toString(), phone.texts().contains("1"));
    }

    private static SharedPreferences prefs(Phone phone) {
        return phone.app.getSharedPreferences("com.htc.updater_preferences", Context.MODE_PRIVATE);
    }
}
