package com.htc.updater.receiver;

import static org.junit.Assert.assertTrue;

import com.htc.checkinprovider.receiver.CheckinEventReceiver;
import com.htc.phone.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SecretCodeReceiverTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Where the customization allows it, the secret code hands HGC/ptt.zip of external storage to the check-in app to install. */
    @Test
    public void secretCodeInstallsPttZip() throws Exception {
        File offer = tmp.newFolder("offer");
        File ptt = new File(offer, "sdcard/HGC/ptt.zip");
        ptt.getParentFile().mkdirs();
        Files.copy(new File("src/test/resources/offer/firmware-2.00.401.1.zip").toPath(), ptt.toPath());
        Files.write(new File(offer, "customization.properties").toPath(), "Software_Update_FOTA/support_enablehgc=true\n".getBytes());
        CheckinEventReceiver.RESULT_LOG.delete();

        new Phone(offer).run("send android.provider.Telephony.SECRET_CODE data=android_secret_code://4636");

        String result = new String(Files.readAllBytes(CheckinEventReceiver.RESULT_LOG.toPath()));
        assertTrue(result, result.contains("update_result=1") && result.contains("HGC/ptt.zip"));
    }
}
