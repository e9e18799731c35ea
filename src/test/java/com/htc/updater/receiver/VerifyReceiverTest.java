/*
 * Drives a Phone built on the example offer folder with send commands, each broadcasting an
 * updater action with key=value extras, and then checks phone.sent, the list of intents the app
 * sent in response.
 */
package com.htc.updater.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.htc.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerifyReceiverTest {

    /**
     * This is the absolute path of a package that exists in the test resources. It serves both as
     * the update value and as an existing checkFile, and the assertions expect the same text back
     * in the outgoing extras.
     */
    private static final String FIRMWARE = new File("src/test/resources/offer/firmware-2.00.401.1.zip").getAbsolutePath();

    /** VERIFY checks the given package; a good one goes on to the preload copy of the check-in app. */
    @Test
    public void verifyHandsAGoodPackageToThePreloadCopy() {
        Phone phone = new Phone(new File("src/test/resources/offer"));
        phone.run("send com.htc.updater.VERIFY update=" + FIRMWARE);
        Intent copy = phone.sent.get(0);
        assertEquals("com.htc.checkinprovider.CopyPreloadService", copy.getComponent().getClassName());
        assertEquals(FIRMWARE, copy.getStringExtra("update"));
    }

    /** CHECKINAGENT relays cb_action only when checkFile exists. */
    @Test
    public void checkinAgentRelaysOnlyForAnExistingFile() {
        Phone phone = new Phone(new File("src/test/resources/offer"));
        phone.run("send com.htc.updater.CHECKINAGENT cb_action=com.htc.checkin.FILE_READY checkFile=/nonexistent");
        // The nonexistent path must produce no outgoing intent at all, so the list is still empty
        // here.
        assertEquals(0, phone.sent.size());
        phone.run("send com.htc.updater.CHECKINAGENT cb_action=com.htc.checkin.FILE_READY checkFile=" + FIRMWARE);
        // The last entry is the one this second send produced, since the list was empty before it.
        Intent relayed = phone.sent.get(phone.sent.size() - 1);
        assertEquals("com.htc.checkin.FILE_READY", relayed.getAction());
        assertEquals(FIRMWARE, relayed.getStringExtra("checkFile"));
    }
}
