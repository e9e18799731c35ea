/*
 * Builds UpdaterAlertActivity directly from a FOTA_ALERT intent of the connection-failed type. It
 * checks the title text, then clicks button1, runs the main looper, and expects a started settings
 * activity and a finishing alert.
 */
package com.htc.updater.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.htc.updater.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterAlertActivityTest {

    /** The connection-failed alert shows its title; its Settings button opens the settings and closes the alert. */
    @Test
    public void connectionFailedSettingsButtonOpensSettingsAndCloses() {
        Intent intent = new Intent("com.htc.updater.FOTA_ALERT")
                .putExtra("alert_type", UpdaterAlertActivity.ALERT_TYPE_CONNECTION_FAILED);
        // setup() takes the activity through create, start and resume, so its views exist for
        // findViewById.
        UpdaterAlertActivity activity = Robolectric.buildActivity(UpdaterAlertActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.alertTitle);
        assertEquals(activity.getText(R.string.st_unable_connect).toString(), title.getText().toString());
        // Checked before the click, so the later finishing can only come from the click.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.button1).performClick();
        // Running the main looper carries out work the click posted. Without this, the start and
        // the finish might not have happened yet.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
