package com.htc.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.htc.phone.Phone;
import com.htc.phone.World;
import com.htc.updater.db.COTASettings;
import com.htc.updater.ui.CotaConfirmActivity;
import com.htc.updater.ui.CotaConfirmFullActivity;
import com.htc.updater.ui.UpdaterAlertActivity;
import com.htc.updater.util.CotaVerifierTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class CotaJobTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static String cotaUpdate(String zip) {
        return "send com.htc.cota.COTA_UPDATE data=" + World.serverUrl() + zip + " description=Carrier||Ringtones"
                + " zipFileSize:l=533 unZipFileSize:l=243 cotaId=7 forceGet=false forceUpdate=false optional=true showWifiOnly=false";
    }

    /** The last broadcast with this action that the app sent, or null. */
    private static Intent last(Phone phone, String action) {
        Intent found = null;
        for (Intent i : shadowOf(phone.app).getBroadcastIntents()) if (action.equals(i.getAction())) found = i;
        return found;
    }

    /** An offer folder holding the example's files, cw-bad.zip with a wrong CRC, and phone.properties with enableCOTA. */
    private File offer(boolean enableCota) throws Exception {
        File dir = tmp.newFolder("offer");
        for (String f : new String[] {"offer.json", "cw-7.zip", "phone.properties"}) {
            Files.copy(new File("src/test/resources/offer", f).toPath(), new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(CotaVerifierTest.cwZip(dir, null, "cwpkg.zip    b82856be\ncw.prop    c7781c05\n").toPath(), new File(dir, "cw-bad.zip").toPath());
        if (enableCota) {
            File props = new File(dir, "phone.properties");
            Files.writeString(props.toPath(), Files.readString(props.toPath()).replace("enableCOTA=false", "enableCOTA=true"));
        }
        return dir;
    }

    /** COTA_UPDATE, put off until after a boot, then downloaded, verified and handed to the extract service: COTA_UPDATE_SUCCESS with its cotaId. */
    @Test
    public void customizationInstallsAfterItIsOfferedAgainAtBoot() throws Exception {
        Phone phone = new Phone(offer(false));
        phone.run(cotaUpdate("cw-7.zip"), "tap Customization update");
        assertEquals(CotaConfirmActivity.class, phone.top().getClass());
        assertTrue(phone.texts().contains("Carrier\n- Ringtones"));

        phone.run("tap Later", "boot", "tap Customization update", "tap Download");
        assertEquals(UpdaterAlertActivity.class, phone.top().getClass());
        assertTrue(phone.texts().contains("Install"));
        assertEquals("533", COTASettings.getString(phone.app.getContentResolver(), 3));

        phone.run("tap Install");
        Intent success = last(phone, "com.htc.cota.COTA_UPDATE_SUCCESS");
        assertEquals(7, success.getIntExtra("cotaId", -1));
        assertTrue(new File("/data/data/cwtemp/cw.prop").isFile());
        assertFalse(new File(phone.app.getDataDir(), "cwtemp/cw-7.zip").exists());
    }

    /** A package whose CRCs do not match ends in the file-damaged alert and COTA_UPDATE_FAIL. */
    @Test
    public void corruptedPackageEndsInFileDamagedAlert() throws Exception {
        Phone phone = new Phone(offer(false));
        phone.run(cotaUpdate("cw-bad.zip"), "tap Customization update", "tap Download");
        assertEquals(44, phone.top().getIntent().getIntExtra("alert_type", -1));
        assertEquals("12", last(phone, "com.htc.cota.COTA_UPDATE_FAIL").getStringExtra("errorCode"));
        assertEquals(null, last(phone, "com.htc.cota.COTA_UPDATE_SUCCESS"));
    }

    /** First boot: the check-in's offer opens the full-screen confirm with its description; Download installs it. */
    @Test
    public void firstBootOffersAndInstallsTheCustomization() throws Exception {
        Phone phone = new Phone(offer(true));
        phone.run("start com.htc.updater.ui.CotaCheckinActivity");
        assertEquals(CotaConfirmFullActivity.class, phone.top().getClass());
        assertTrue(phone.texts().contains("Example carrier settings"));

        phone.run("tap Download");
        assertEquals(0, last(phone, "com.htc.updater.FINISH_COTA_MAIN_UI").getIntExtra("confirm_result", -1));
        assertEquals(7, last(phone, "com.htc.cota.COTA_UPDATE_SUCCESS").getIntExtra("cotaId", -1));
    }
}
