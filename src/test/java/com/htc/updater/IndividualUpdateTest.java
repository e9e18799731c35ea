package com.htc.updater;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.htc.phone.Phone;
import com.htc.updater.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Another app asks for its own update: com.htc.updater.FOTA_SETTING_INDIVIDUAL to UpdaterReceiver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndividualUpdateTest {

    private static final String ASK = "send com.htc.updater.FOTA_SETTING_INDIVIDUAL package_name=com.example.notes update_type=individual_appupdate";

    @Test
    public void withNetworkTheCheckinAppIsAskedForThatPackage() {
        Phone phone = new Phone(new File("src/test/resources/offer"));
        phone.run(ASK);
        Intent asked = phone.sent.get(0);
        assertEquals("com.htc.checkinprovider.htcCheckinService", asked.getComponent().getClassName());
        assertEquals("com.example.notes", asked.getStringExtra("package_name"));
        assertEquals("com.example.notes", SharedPreferencesUtil.getIndividualPackageName(phone.app));
    }

    @Test
    public void withoutNetworkThePackageNameComesBack() {
        Phone phone = new Phone(new File("src/test/resources/offer"));
        shadowOf((ConnectivityManager) phone.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        phone.run(ASK);
        Intent back = phone.sent.get(0);
        assertEquals("com.htc.updater.INDIVIDUAL_NO_NETWORK", back.getAction());
        assertEquals("com.example.notes", back.getStringExtra("package_name"));
    }
}
