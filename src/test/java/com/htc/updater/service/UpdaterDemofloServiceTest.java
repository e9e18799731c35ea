/*
 * Checks that the demoflo install-finished broadcast, sent to a phone whose secure setting
 * htc_is_demo is 1, turns roaming_enable off in the app's default preferences file.
 */
package com.htc.updater.service;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.htc.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdaterDemofloServiceTest {

    /** When the demo install finishes on a demo phone, downloading while roaming is turned off. */
    @Test
    public void demoInstallFinishedTurnsRoamingOff() {
        Phone phone = new Phone(new File("src/test/resources/offer"));
        Settings.Secure.putInt(phone.app.getContentResolver(), "htc_is_demo", 1);
        SharedPreferences prefs = phone.app.getSharedPreferences("com.htc.updater_preferences", Context.MODE_PRIVATE);
        // commit() writes the value before the broadcast. Because the value starts as true, a
        // false afterwards can only come from handling the broadcast.
        prefs.edit().putBoolean("roaming_enable", true).commit();

        phone.run("send com.htc.demoflo.install_finish");

        // The default of true makes a removed key fail the check as well.
        assertFalse(prefs.getBoolean("roaming_enable", true));
    }
}
