package com.htc.updater;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.htc.phone.Phone;
import com.htc.updater.db.UpdaterProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdaterCustomizeReceiverTest {

    @After
    public void noCustomization() {
        System.clearProperty("phone.customization");
    }

    /** After a CID change the firmware settings follow the new customization. */
    @Test
    public void customizationChangeIsReadIntoTheSettings() throws Exception {
        Phone phone = new Phone(new File("src/test/resources/offer"));
        phone.run("boot");
        assertEquals("true", setting(phone.app, "enable_manual_check"));

        customization("application_FOTA/Enable_Manual_Check=no\napplication_FOTA/Allow_Mobile_Network=no\n");
        phone.run("send com.htc.intent.action.CUSTOMIZATION_FORCE_CHANGE CID=true");

        assertEquals("false", setting(phone.app, "enable_manual_check"));
        assertEquals("false", setting(phone.app, "allow_mobile_network"));
    }

    /** The first settings of a phone take Allow_Mobile_Network from the customization, as a CID change does. */
    @Test
    public void firstSettingsReadAllowMobileNetwork() throws Exception {
        Phone phone = new Phone(new File("src/test/resources/offer"));
        customization("application_FOTA/Allow_Mobile_Network=no\n");
        assertEquals("false", setting(phone.app, "allow_mobile_network"));
    }

    private static void customization(String values) throws Exception {
        File file = File.createTempFile("customization", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), values.getBytes("UTF-8"));
        System.setProperty("phone.customization", file.getPath());
    }

    private static String setting(Context context, String name) {
        try (Cursor c = context.getContentResolver().query(UpdaterProvider.SETTINGS_URI, new String[] {"_value"},
                "_name=?", new String[] {name}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
