package com.htc.updater.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    private static SharedPreferences prefs(Phone phone) {
        return phone.app.getSharedPreferences("com.htc.updater_preferences", Context.MODE_PRIVATE);
    }
}
