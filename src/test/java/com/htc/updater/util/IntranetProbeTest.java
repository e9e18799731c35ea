/*
 * On a build whose ro.build.description ends in test-keys, with the example firmware offer, Check
 * now must end on UpdaterAlertActivity showing alert type 37.
 */
package com.htc.updater.util;

import static org.junit.Assert.assertEquals;

import com.htc.phone.Phone;
import com.htc.updater.service.FirmwareUpdateTest;
import com.htc.updater.ui.UpdaterAlertActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class IntranetProbeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** On a generic test build an intranet package whose probe page is missing shows alert 37. */
    @Test
    public void genericBuildOutsideIntranetShowsAlert37() throws Exception {
        // Reuses FirmwareUpdateTest.firmwareOffer, which copies the offer-firmware files and
        // writes this build description as the phone's only property.
        Phone phone = new Phone(FirmwareUpdateTest.firmwareOffer(tmp.newFolder("offer"),
                "ro.build.description=1.00.999.1 CL100 test-keys\n"));
        phone.run("launch", "tap Check now");

        assertEquals(UpdaterAlertActivity.class, phone.top().getClass());
        assertEquals(37, phone.top().getIntent().getIntExtra("alert_type", 0));
    }
}
