package com.htc.updater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.htc.phone.Phone;
import com.htc.phone.World;
import com.htc.updater.R;
import com.htc.updater.db.FOTASettings;
import com.htc.updater.download.DownloadProvider;
import com.htc.updater.ui.BatteryMiddleActivity;
import com.htc.updater.ui.InstallSuccessActivity;
import com.htc.updater.ui.ProgressActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final File OFFER = new File("src/test/resources/offer");
    private static final String PACKAGE = "firmware-2.00.401.1.zip";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Check now, Download, Install now: the package goes to the check-in app; after the reboot the new version shows. */
    @Test
    public void checkNowDownloadInstallAndBoot() throws Exception {
        Phone phone = new Phone(firmwareOffer(""));

        phone.run("launch", "tap Check now", "tap Download", "tap Install now");
        Intent install = null;
        for (Intent i : shadowOf(phone.app).getBroadcastIntents()) {
            if ("com.htc.checkin.FOTA_INSTALL".equals(i.getAction())) install = i;
        }
        assertEquals(PACKAGE, install.getData().getLastPathSegment());

        phone.run("boot");
        assertEquals(InstallSuccessActivity.class, phone.top().getClass());
        assertTrue(phone.texts().toString(), phone.texts().toString().contains("2.00.401.1"));
    }

    /** A download waiting for Wi-Fi shows its progress from its notification; Cancel there deletes it. */
    @Test
    public void cancelOnProgressDeletesTheDownload() throws Exception {
        Phone phone = new Phone(firmwareOffer(""));
        phone.run("launch", "tap Download over Wi-Fi only", "tap Check now", "tap Download", "tap OK", "tap Software update");
        assertEquals(ProgressActivity.class, phone.top().getClass());

        phone.run("tap Cancel");
        try (Cursor c = phone.app.getContentResolver().query(DownloadProvider.DOWNLOADS_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals("com.htc.checkin.DOWNLAOD_DISCARD", phone.sent.get(phone.sent.size() - 1).getAction());
    }

    /** The install prompt brought back for a package that erases the phone's data shows the warning. */
    @Test
    public void installPromptWarnsWhenTheNewPackageErasesData() throws Exception {
        Phone phone = new Phone(firmwareOffer(""));
        String prompt = "start com.htc.updater.ui.PesterActivity updateFile=" + tmp.newFile();
        phone.run(prompt, prompt + " cleanUserdata=true");
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.install_warning).getVisibility());
    }

    /** Check now without a network: the connection-failed alert. */
    @Test
    public void noNetworkAlerts() throws Exception {
        Phone phone = new Phone(firmwareOffer("network.connected=false\n"));
        phone.run("launch", "tap Check now");
        assertEquals(1, phone.top().getIntent().getIntExtra("alert_type", 0));
    }

    /** The example firmware offer, with the given lines as the phone's properties. */
    private File firmwareOffer(String properties) throws Exception {
        return firmwareOffer(tmp.newFolder("offer"), properties);
    }

    public static File firmwareOffer(File offer, String properties) throws Exception {
        for (File f : new File("src/test/resources/offer-firmware").listFiles()) {
            Files.copy(f.toPath(), new File(offer, f.getName()).toPath());
        }
        Files.write(new File(offer, "phone.properties").toPath(), properties.getBytes());
        return offer;
    }

    /** Install now between 35 and 49 % without a charger asks for the charger. */
    @Test
    public void batteryMiddleNeedsCharger() throws Exception {
        World.battery(app(), 40, 0);
        assertEquals(BatteryMiddleActivity.class.getName(), installNow().getComponent().getClassName());
    }

    /** 34 % or less: the battery-low alert, charger or not. */
    @Test
    public void batteryLowAlerts() throws Exception {
        World.battery(app(), 34, 1);
        assertEquals(16, installNow().getIntExtra("alert_type", 0));
    }

    /** Less free data space than the reserve (FOTA setting 21, in MB) left after the preload: the storage alert. */
    @Test
    public void storageFullAlerts() throws Exception {
        World.battery(app(), 80, 0);
        FOTASettings.putInt(app().getContentResolver(), 21, Integer.MAX_VALUE);
        assertEquals(20, installNow().getIntExtra("alert_type", 0));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts InstallCheckService as the install prompt's Install now does; returns the activity it starts. */
    private Intent installNow() throws Exception {
        File pkg = tmp.newFile();
        Files.copy(new File(OFFER, PACKAGE).toPath(), pkg.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent request = new Intent(app(), InstallCheckService.class)
                .putExtra("updateFile", pkg.getPath()).putExtra("position", 1);
        Robolectric.buildService(InstallCheckService.class, request).create().startCommand(0, 1);
        return shadowOf(app()).getNextStartedActivity();
    }
}
