/*
 * Runs the token-protected download path on a simulated phone. It builds an offer folder holding
 * the example package and an offer.json whose firmware entry asks for a token, and has the phone
 * check in. It then repeats the download alert. The first try must send a check-in broadcast
 * flagged isFromRetry. After three more tries the top screen must be the security-download-failed
 * alert.
 */
package com.htc.updater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.htc.phone.Phone;
import com.htc.phone.World;
import com.htc.updater.ui.UpdaterAlertActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TokenDownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** An expired token (471) makes the app check in again; past the retries alert 56 shows. */
    @Test
    public void expiredTokenRetriesThenAlert56() throws Exception {
        File offer = tmp.newFolder("offer");
        String pkg = "firmware-2.00.401.1.zip";
        Files.copy(new File("src/test/resources/offer", pkg).toPath(), new File(offer, pkg).toPath());
        // A tokenSeconds of 0 is what the test relies on to get the expired-token answer on every
        // download attempt.
        JSONObject fw = new JSONObject().put("version", "2.00.401.1").put("package", pkg).put("token", true).put("tokenSeconds", 0);
        Files.write(new File(offer, "offer.json").toPath(), new JSONObject().put("firmware", fw).toString().getBytes());
        Phone phone = new Phone(offer);
        phone.run("send com.htc.checkin.HTC_CHECKIN");

        // The URL is World.serverUrl() plus the package name, so the download points at the same
        // file copied into the offer.
        String download = "start com.htc.updater.FOTA_ALERT alert_type=4 isNeedToken=true backup_uri_string=" + World.serverUrl() + pkg;
        phone.run(download);
        assertTrue(phone.sent.stream().anyMatch(i -> "com.htc.checkin.HTC_CHECKIN".equals(i.getAction()) && i.getBooleanExtra("isFromRetry", false)));
        // These three extra tries are what takes the download past its retries to the final alert.
        phone.run(download, download, download);

        assertEquals(UpdaterAlertActivity.class, phone.top().getClass());
        assertEquals(UpdaterAlertActivity.ALERT_TYPE_SECURITY_DOWNLOAD_FAIL, phone.top().getIntent().getIntExtra("alert_type", 0));
    }
}
