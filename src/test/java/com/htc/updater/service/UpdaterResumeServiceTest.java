/*
 * Runs an offer in which the updater itself and another app both have newer versions. One Install
 * tap must leave both apps at their new version codes, and MY_PACKAGE_REPLACED must have been
 * broadcast, because that broadcast carries the queue on after the updater's own replacement.
 */
package com.htc.updater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.htc.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdaterResumeServiceTest {

    /** The app updating itself: its process ends with the install, and MY_PACKAGE_REPLACED goes on with the next app. */
    @Test
    public void selfUpdateGoesOnWithTheNextAppAfterTheReplace() throws Exception {
        Phone phone = new Phone(new File("src/test/resources/offer-self"));
        // The "(2)" in the button text is part of the label tapped, and matches the two updates in
        // offer-self.
        phone.run("launch", "tap Check now", "tap Install (2)");

        PackageManager pm = phone.app.getPackageManager();
        // The expected codes 2 and 3 must match the versions packaged in offer-self.
        assertEquals(2, pm.getPackageInfo("com.htc.updater", 0).getLongVersionCode());
        assertEquals(3, pm.getPackageInfo("com.example.notes", 0).getLongVersionCode());
        assertTrue(shadowOf(phone.app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())));
    }
}
