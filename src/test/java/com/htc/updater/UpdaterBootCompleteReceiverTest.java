package com.htc.updater;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.htc.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdaterBootCompleteReceiverTest {

    /** A firmware offer not yet downloaded is announced again after a boot, and the check-in service starts. */
    @Test
    public void bootShowsThePendingFirmwareOfferAgain() {
        Phone phone = new Phone(new File("src/test/resources/offer"));
        phone.run("launch", "tap Check now");
        List<Intent> before = shadowOf(phone.app).getBroadcastIntents();
        int seen = before.size();
        phone.sent.clear();

        phone.run("boot");

        assertTrue(phone.sent.stream().anyMatch(i -> i.getComponent() != null
                && "com.htc.checkinprovider.htcCheckinService".equals(i.getComponent().getClassName())));
        List<Intent> after = shadowOf(phone.app).getBroadcastIntents();
        boolean offered = false;
        for (Intent i : after.subList(seen, after.size())) {
            offered |= "com.htc.updater.FOTA_CONFIRM_DOWNLOAD".equals(i.getAction())
                    && "2.00.401.1".equals(i.getStringExtra("promptVersion"));
        }
        assertTrue(offered);
    }
}
