/*
 * Copies the example offer into a temporary folder, edits its offer.json through the offer and
 * save helpers, then builds a Phone on that folder and drives it with UI commands such as launch,
 * tap, boot and alarm. Results are read from the package manager's installed version codes, from
 * the broadcasts the app sent (APPUPDATE_SUCCESS, or APPUPDATE_FAIL with an ErrCode), and from
 * database records read through FOTADetail and FOTABlackList. Each test saves its edits before
 * constructing the Phone; one test starts StartDownloadService directly instead of going through
 * the screens.
 */
package com.htc.updater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.phone.Phone;
import com.htc.phone.World;
import com.htc.updater.db.FOTABlackList;
import com.htc.updater.db.FOTADetail;
import com.htc.updater.util.Const;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app-update job from the check-in answer to the installed apps, its error codes and record rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppUpdateJobTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards. Because newFolder refuses a name
     * that already exists, appsOffer can run only once per test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The example offer with its apps only (no firmware, no customization package). */
    private File appsOffer() throws Exception {
        File dir = tmp.newFolder("offer");
        // Copies only the top-level entries of the shared resource folder, so tests can rewrite
        // offer.json without touching the resources.
        for (File f : new File("src/test/resources/offer").listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        JSONObject offer = offer(dir);
        offer.remove("firmware");
        offer.remove("customization");
        return save(dir, offer);
    }

    /**
     * Reads offer.json as UTF-8. save writes it back and returns the folder, so the result can go
     * straight into new Phone.
     */
    private static JSONObject offer(File dir) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, "offer.json").toPath()), StandardCharsets.UTF_8));
    }

    private static File save(File dir, JSONObject offer) throws Exception {
        Files.write(new File(dir, "offer.json").toPath(), offer.toString().getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /**
     * Keeps the last broadcast with the given action, or null if the app sent none.
     */
    private static Intent broadcast(Phone phone, String action) {
        Intent found = null;
        for (Intent i : shadowOf(phone.app).getBroadcastIntents()) if (action.equals(i.getAction())) found = i;
        return found;
    }

    /**
     * Runs the full check and install path. The number in the Install label is how many apps are
     * selected, as the unchecked-app test below shows with Install (1). The result is the ErrCode
     * of the failure broadcast, or -1 if that extra is missing.
     */
    private int failCode(File offer) {
        Phone phone = new Phone(offer);
        phone.run("launch", "tap Check now", "tap Install (2)");
        return broadcast(phone, "com.htc.checkin.APPUPDATE_FAIL").getIntExtra("ErrCode", -1);
    }

    /**
     * Depth-first search for the first visible view with the unit checkbox id. Hidden boxes are
     * skipped, and a view that is not a ViewGroup ends the loop at once.
     */
    private static View shownCheckBox(View v) {
        if (v.getId() == com.htc.updater.R.id.acu_unit_checkbox && v.getVisibility() == View.VISIBLE) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shownCheckBox(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void installsBothOfferedApps() throws Exception {
        Phone phone = new Phone(appsOffer());
        phone.run("launch", "tap Check now", "tap Install (2)");
        // Asks the package manager rather than trusting the broadcast, so both apps must really be
        // installed at the offered version codes.
        assertEquals(3, phone.app.getPackageManager().getPackageInfo("com.example.notes", 0).getLongVersionCode());
        assertEquals(5, phone.app.getPackageManager().getPackageInfo("com.example.weather", 0).getLongVersionCode());
        assertTrue(broadcast(phone, "com.htc.checkin.APPUPDATE_SUCCESS") != null);
    }

    /** With "Auto-update apps" on, the scheduled check-in installs the offered apps without showing the list. */
    @Test
    public void autoUpdateInstallsTheAppsAtTheScheduledCheckin() throws Exception {
        Phone phone = new Phone(appsOffer());
        // Turns auto-update on, confirms the dialog, reboots, then fires the scheduled alarm. A
        // null top activity means nothing was shown.
        phone.run("launch", "tap Auto-update apps", "tap OK", "boot", "alarm");
        assertEquals(3, phone.app.getPackageManager().getPackageInfo("com.example.notes", 0).getLongVersionCode());
        assertEquals(5, phone.app.getPackageManager().getPackageInfo("com.example.weather", 0).getLongVersionCode());
        assertNull(phone.top());
    }

    /** A size just under 2 MB is listed as 2.0 MB, rounded as a whole. */
    @Test
    public void listRoundsTheSizeAsAWhole() throws Exception {
        File dir = appsOffer();
        JSONObject offer = offer(dir);
        // appSize is a string of bytes in the offer format. The expected text also carries the
        // unchanged version name v1.2.
        offer.getJSONArray("apps").getJSONObject(0).put("appSize", "2096000");
        Phone phone = new Phone(save(dir, offer));
        phone.run("launch", "tap Check now");
        assertTrue(phone.texts().toString(), phone.texts().toString().contains("2.0MB v1.2"));
    }

    /** Closing the list ends the thread that loads its icons. */
    @Test
    public void closingTheListEndsItsIconThread() throws Exception {
        File dir = appsOffer();
        JSONObject offer = offer(dir);
        offer.getJSONArray("apps").getJSONObject(0).put("icon", "notes.png");
        // Threads already running are excluded, so only an icon thread started by this list is
        // counted, matched by its class name suffix.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Phone phone = new Phone(save(dir, offer));
        phone.run("launch", "tap Check now");
        List<Thread> iconThreads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getClass().getName().endsWith("IconDownloadThread")) iconThreads.add(t);
        }
        assertEquals(1, iconThreads.size());
        phone.run("back");
        // The join is bounded at 5 s, so a thread that never ends fails the assertion instead of
        // hanging the test.
        iconThreads.get(0).join(5000);
        assertFalse(iconThreads.get(0).isAlive());
    }

    @Test
    public void missingApkFailsWithDownloadError() throws Exception {
        File dir = appsOffer();
        JSONObject offer = offer(dir);
        // The source names a file that is not in the offer folder, which must give error code 11.
        offer.getJSONArray("apps").getJSONObject(0).put("source", "missing.apk");
        assertEquals(11, failCode(save(dir, offer)));
    }

    @Test
    public void unreadableApkFailsWithInstallError() throws Exception {
        File dir = appsOffer();
        // Replaces the Notes apk with a zip holding only a 16-byte classes.dex and no manifest.
        // The file can be fetched but not installed, giving code 21.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(dir, "com.example.notes.apk").toPath()))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[16]);
        }
        assertEquals(21, failCode(dir));
    }

    @Test
    public void tooLittleStorageFailsWithStorageError() throws Exception {
        Phone phone = new Phone(appsOffer());
        // Builds the Detail JSON by hand. Its appSize, half of Long.MAX_VALUE, exceeds any
        // storage, and the expected result is the storage code 10.
        JSONObject apk = new JSONObject().put("className", "com.example.big").put("appName", "Big")
                .put("source", "http://127.0.0.1:1/big.apk").put("appSize", String.valueOf(Long.MAX_VALUE / 2))
                .put("versionCode", "1").put("apkId", "1").put("timestamp", "1");
        Intent start = new Intent(phone.app, StartDownloadService.class)
                .putExtra("Detail", new JSONObject().put("apk", new JSONArray().put(apk)).toString())
                .putStringArrayListExtra("ApStatus", new ArrayList<>(Arrays.asList("com.example.big,new")))
                .putExtra("update_type", Const.UpdateType.APU);
        phone.app.startService(start);
        // Lets the service's queued work and broadcasts finish before the assertion reads them.
        phone.settle();
        assertEquals(10, broadcast(phone, "com.htc.checkin.APPUPDATE_FAIL").getIntExtra("ErrCode", -1));
    }

    @Test
    public void recordWithEmptyLastPreviewIsStored() throws Exception {
        File dir = appsOffer();
        JSONObject offer = offer(dir);
        JSONArray shots = new JSONArray();
        // Four screenshot URLs followed by an empty one. Both apps must still get a stored record,
        // hence the count of 2.
        for (String url : new String[] {"http://h/1.png", "http://h/2.png", "http://h/3.png", "http://h/4.png", ""}) {
            shots.put(new JSONObject().put("url", url));
        }
        offer.getJSONArray("apps").getJSONObject(0).put("screenshots", shots);
        Phone phone = new Phone(save(dir, offer));
        phone.run("launch", "tap Check now");
        assertEquals(2, FOTADetail.getAllApkDetail(phone.app.getContentResolver()).size());
    }

    @Test
    public void installBlackListsTheUncheckedOptionalApp() throws Exception {
        File dir = appsOffer();
        JSONObject offer = offer(dir);
        JSONArray apps = offer.getJSONArray("apps");
        // Puts the required Weather entry first, so the only visible checkbox that shownCheckBox
        // can find belongs to Notes.
        offer.put("apps", new JSONArray().put(apps.get(1)).put(apps.get(0)));   // required Weather first
        Phone phone = new Phone(save(dir, offer));
        phone.run("launch", "tap Check now");
        shownCheckBox(phone.top().getWindow().getDecorView()).performClick();   // Notes, the one optional app
        phone.settle();
        phone.run("tap Install (1)");
        // The blacklist is keyed by the download URL, the server address plus the apk file name,
        // and unchecking Notes must record exactly one cancel.
        assertEquals(1, FOTABlackList.getFileCancelCount(phone.app.getContentResolver(), World.serverUrl() + "com.example.notes.apk"));
    }
}
