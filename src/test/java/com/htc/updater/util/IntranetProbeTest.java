package com.htc.updater.util;

import static org.junit.Assert.assertEquals;

import com.htc.phone.Phone;
import com.htc.updater.ui.UpdaterAlertActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IntranetProbeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** On a generic test build an intranet package whose probe page is missing shows alert 37. */
    @Test
    public void genericBuildOutsideIntranetShowsAlert37() throws Exception {
        File offer = tmp.newFolder("offer");
        String pkg = "firmware-2.00.401.1.zip";
        Files.copy(new File("src/test/resources/offer", pkg).toPath(), new File(offer, pkg).toPath());
        Files.write(new File(offer, "offer.json").toPath(), ("{\"firmware\": {\"version\": \"2.00.401.1\", \"package\": \"" + pkg + "\"}}").getBytes());
        Files.write(new File(offer, "phone.properties").toPath(), "ro.build.description=1.00.999.1 CL100 test-keys\n".getBytes());
        Phone phone = new Phone(offer);
        phone.run("launch", "tap Check now");

        assertEquals(UpdaterAlertActivity.class, phone.top().getClass());
        assertEquals(37, phone.top().getIntent().getIntExtra("alert_type", 0));
    }
}
