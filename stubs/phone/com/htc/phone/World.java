// Stand-in for the phone around the updater, and its one entry: install() starts the update server
// on an offer folder, registers the check-in app's providers and receivers and the phone's
// customization provider, sets the system properties, the battery and the device keystore
// (RecoverySystem.verifyPackage runs as ShadowRecoverySystem, named in robolectric.properties), and
// makes the phone paths the updater names; tick() is called after each round of the start. Apps
// installed by installer sessions are the foreground user's; an apk of the app itself replaces it,
// and the start then ends its process and sends MY_PACKAGE_REPLACED; USER_FOREGROUND switches the user, and
// installExistingPackage (ShadowUserPackageManager) installs one for it too. The
// check-in app's services and explicit receivers (com.htc.checkinprovider.*) are run by the start
// when the updater addresses them. See README.md, "The offer folder".
package com.htc.phone;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.htc.checkinprovider.CheckinProvider;
import com.htc.checkinprovider.CheckinState;
import com.htc.checkinprovider.OtherApProvider;
import com.htc.checkinprovider.receiver.CheckinEventReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

public class World {
    private static final String TAG = "World";

    /** The certificate of the test key (stubs/phone/keys) the offer's firmware is signed with. */
    static final String TEST_CERT =
        "-----BEGIN CERTIFICATE-----\n" +
        "MIIDJzCCAg+gAwIBAgIUJf++1+NuaDXOno9RVPKFgEEUXFowDQYJKoZIhvcNAQEL\n" +
        "BQAwIjEgMB4GA1UEAwwXcGhvbmUgc3RhbmQtaW4gdGVzdCBrZXkwIBcNMjYxMjE2\n" +
        "MDU0MjM4WhgPMjEyNjExMjIwNTQyMzhaMCIxIDAeBgNVBAMMF3Bob25lIHN0YW5k\n" +
        "LWluIHRlc3Qga2V5MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuGOM\n" +
        "hHCm1f9b9uOUN6o7Ofr3L7MihHiQg5RsIp3Rxx9V9Hs+mbuo4QP+RxTCLlpm7wpU\n" +
        "d4fTbF+cXzXpnh2IGI2mDxj4pnqoWtDDo9IN33xg+8dKBhx165MEY+k6DcjWWpwD\n" +
        "+1t7PDpQWCtK9LVwB03xZD3pYaMTLr2bmTikm7JfwLI7NiD7X5qSpn/ACZmrm2Wu\n" +
        "Wklxgby8hGOKh0eh6It4xvmu8oAD+ZnZ3GQzjeoqXLy72rb9etgD5qFtGsUeQ7Xh\n" +
        "Y2pJIgpRswjItPeII3UrO+4/9EHFZND1oxkcr0foDrKupWWNKwtWAXGjPfU8H5q/\n" +
        "6d0d6ppM7ELeO03dWQIDAQABo1MwUTAdBgNVHQ4EFgQUsmfjCj24ta9OT6xb6b9k\n" +
        "exODMKgwHwYDVR0jBBgwFoAUsmfjCj24ta9OT6xb6b9kexODMKgwDwYDVR0TAQH/\n" +
        "BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEAM3J2UKGKxKPo2DeBsqEgyB4beUcI\n" +
        "QQHoykBJ3VJcdF0JnQmmocBiYLGiUU+Y7dgn/+gXLwTBe8JeoSvO7lZ5Ms1X8v0j\n" +
        "g23/fx6wEC6QcHqt2sHFjakCINlPwPLW8nQTJ1Qjx7sty+avwrvw/94pAxxlLgAl\n" +
        "MtJBVzSG2+CcowSGtyjrsVbYdv9Nlw4ahGp2Xsj7XZUXepHLToExQ104c5PxXwS1\n" +
        "96xLmJCzeidWxuNlh+W1/I6leUEaKAa+TgMIMPwhGZUl2Gh4vJULwGckxOy6cCwW\n" +
        "alhx4xwiEvRmSP21nZMuusjKrpmO1hTfK91Y2r1b0nc360/TY8dV96kfMQ==\n" +
        "-----END CERTIFICATE-----\n";

    /** The phone's system properties before phone.properties of the offer folder. */
    static final String[][] DEFAULT_PROPERTIES = {
        {"ro.product.version", "1.00.401.1"},
        {"ro.build.description", "1.00.401.1 CL100 release-keys"},
        {"ro.build.changelist", "100"},
        {"ro.boot.cid", "HTC__001"},
        {"ro.boot.mid", "PN0710000"},
        {"ro.bootloader", "1.10.0000"},
        {"ro.config.htc.enableCOTA", "false"},
    };

    /** -Dphone.customization as given; else each offer's customization.properties, if any. */
    private static final String GIVEN_CUSTOMIZATION = System.getProperty("phone.customization");
    private static UpdateServer sServer;
    private static File sOfferDir;
    /** Installer sessions: id -> package name, then the packages whose session succeeded. */
    private static final Map<Integer, String> sSessions = new HashMap<>();
    private static final List<String> sInstalled = new ArrayList<>();
    /** The foreground user; the users each session-installed package is installed for; those not there for the foreground user. */
    private static int sForegroundUser;
    private static final Map<String, Set<Integer>> sUsersOf = new HashMap<>();
    private static final Map<String, PackageInfo> sAway = new HashMap<>();
    private static Application sApp;
    /** The app installed a new version of itself since the start last asked. */
    private static boolean sReplacedItself;

    /** Where the check-in stand-in keeps what is no phone path of the updater (phone.dir, target/phone-data). */
    public static File phoneDir() {
        return new File(System.getProperty("phone.dir", "target/phone-data"));
    }

    /** The update server's http://host:port/ */
    public static String serverUrl() {
        return sServer.baseUrl();
    }

    public static void install(Application app, File offerDir) {
        try {
            sOfferDir = offerDir;
            sApp = app;
            sForegroundUser = 0;
            sUsersOf.clear();
            sAway.clear();
            sReplacedItself = false;
            CheckinState.reset();
            CheckinProvider.clear();
            if (sServer != null) sServer.stop();
            sServer = new UpdateServer(offerDir);
            CheckinState.serverUrl = sServer.baseUrl();
            // The intranet of generic test builds is this server: its package URLs count as
            // intranet ones and the probe (dontremovethis.htm) finds the file if the offer has it.
            System.setProperty("updater.intranet.host", java.net.URI.create(sServer.baseUrl()).getAuthority());
            Log.i(TAG, "update server " + CheckinState.serverUrl + " serving " + offerDir);

            Properties phone = new Properties();
            for (String[] p : DEFAULT_PROPERTIES) phone.setProperty(p[0], p[1]);
            File props = new File(offerDir, "phone.properties");
            if (props.isFile()) {
                try (InputStream in = new FileInputStream(props)) {
                    phone.load(in);
                }
            }
            for (String key : phone.stringPropertyNames()) {
                if (key.startsWith("secure.")) Settings.Secure.putString(app.getContentResolver(), key.substring(7), phone.getProperty(key));
                else if (!key.startsWith("battery.") && !key.startsWith("network.") && !key.startsWith("storage.")) SystemProperties.set(key, phone.getProperty(key));
            }
            File customization = new File(offerDir, "customization.properties");
            if (GIVEN_CUSTOMIZATION == null && customization.isFile()) {
                System.setProperty("phone.customization", customization.getPath());
            } else if (GIVEN_CUSTOMIZATION == null) {
                System.clearProperty("phone.customization"); // not the file of an earlier offer
            }

            makePaths();
            // The phone is past its setup: provisioned, and the setup wizard's PostSetup disabled.
            // (a phone answers Settings.System reads of device_provisioned from Global; Robolectric keeps both).
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
            Settings.System.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
            app.getPackageManager().setComponentEnabledSetting(new ComponentName("com.htc.android.htcsetupwizard",
                    "com.htc.android.htcsetupwizard.PostSetup"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            copyTree(new File(offerDir, "sdcard"), android.os.Environment.getExternalStorageDirectory());
            // The updater and the check-in app hold the platform permissions their broadcasts ask for.
            shadowOf(app).grantPermissions("com.htc.permission.APP_PLATFORM", "com.htc.permission.CONNECT_CHECKINPROVIDER");

            Robolectric.buildContentProvider(CheckinProvider.class).create("android.server.htcCheckin");
            Robolectric.buildContentProvider(OtherApProvider.class).create("com.htc.checkinprovider.otherap");
            Robolectric.buildContentProvider(CustomizationSettingsProvider.class).create("customization_settings");

            IntentFilter events = new IntentFilter();
            for (String action : CheckinEventReceiver.ACTIONS) events.addAction(action);
            app.registerReceiver(new CheckinEventReceiver(), events);
            // The system's USER_FOREGROUND (android.intent.extra.user_handle) follows a switch to that user.
            app.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    switchUser(intent.getIntExtra(Intent.EXTRA_USER_HANDLE, 0));
                }
            }, new IntentFilter("com.htc.intent.action.USER_FOREGROUND"));
            IntentFilter install = new IntentFilter("com.htc.checkin.FOTA_INSTALL");
            install.addDataScheme("file");
            app.registerReceiver(new CheckinEventReceiver(), install);

            // network.connected=false: no active network.
            if (!Boolean.parseBoolean(phone.getProperty("network.connected", "true"))) {
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            }
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            // Free space of external storage and /cache, in MB (StatFs reads none under Robolectric).
            int freeBlocks = Integer.parseInt(phone.getProperty("storage.free", "4096")) * (1024 * 1024 / org.robolectric.shadows.ShadowStatFs.BLOCK_SIZE);
            for (File dir : new File[] {android.os.Environment.getExternalStorageDirectory(), android.os.Environment.getDownloadCacheDirectory()}) {
                org.robolectric.shadows.ShadowStatFs.registerStats(dir, freeBlocks, freeBlocks, freeBlocks);
            }
            battery(app, Integer.parseInt(phone.getProperty("battery.level", "80")),
                    Integer.parseInt(phone.getProperty("battery.plugged", "0")));

            app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
                @Override public void onCreated(int id) {
                    PackageInstaller.SessionInfo info = app.getPackageManager().getPackageInstaller().getSessionInfo(id);
                    if (info != null) sSessions.put(id, info.getAppPackageName());
                }
                @Override public void onBadgingChanged(int id) { }
                @Override public void onActiveChanged(int id, boolean active) { }
                @Override public void onProgressChanged(int id, float progress) { }
                @Override public void onFinished(int id, boolean success) {
                    String pkg = sSessions.remove(id);
                    if (success && pkg != null) sInstalled.add(pkg);
                    else if (success) Log.w(TAG, "session " + id + " names no package; nothing installed");
                    tick(app);
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException("phone stand-in: " + e, e);
        }
    }

    /** After each round: puts the packages of finished installer sessions into the package manager. */
    public static void tick(Application app) {
        while (!sInstalled.isEmpty()) {
            String pkg = sInstalled.remove(0);
            // The app replacing itself keeps its components; its version is the new one.
            boolean self = pkg.equals(app.getPackageName());
            sReplacedItself |= self;
            PackageInfo info = self ? shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg) : new PackageInfo();
            info.packageName = pkg;
            info.versionName = "";
            JSONObject app1 = offeredApp(pkg);
            if (app1 != null) {
                info.setLongVersionCode(Long.parseLong(app1.optString("versionCode", "0")));
                info.versionName = app1.optString("versionName");
            }
            if (!self) {
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = pkg;
                info.applicationInfo.name = pkg;
                shadowOf(app.getPackageManager()).installPackage(info);
            }
            sUsersOf.computeIfAbsent(pkg, k -> new HashSet<>()).add(sForegroundUser);
            Log.i(TAG, "installed " + pkg + " " + info.getLongVersionCode() + " for user " + sForegroundUser);
        }
    }

    /** True once after the app installed a new version of itself. */
    public static boolean replacedItself() {
        boolean replaced = sReplacedItself;
        sReplacedItself = false;
        return replaced;
    }

    /** User becomes the foreground user: the packages sessions installed for other users only are not there for it. */
    static void switchUser(int user) {
        PackageManager pm = sApp.getPackageManager();
        for (PackageInfo info : sAway.values()) shadowOf(pm).installPackage(info);
        sAway.clear();
        sForegroundUser = user;
        for (Map.Entry<String, Set<Integer>> e : sUsersOf.entrySet()) {
            if (e.getValue().contains(user)) continue;
            try {
                sAway.put(e.getKey(), pm.getPackageInfo(e.getKey(), 0));
                shadowOf(pm).removePackage(e.getKey());
            } catch (PackageManager.NameNotFoundException gone) {
                // uninstalled meanwhile
            }
        }
        Log.i(TAG, "foreground user " + user + "; not installed for it: " + sAway.keySet());
    }

    /** PackageManager.installExistingPackage: a package on the phone is installed for the foreground user too. */
    static int installExisting(String pkg) throws PackageManager.NameNotFoundException {
        PackageInfo info = sAway.remove(pkg);
        if (info == null) {
            sApp.getPackageManager().getPackageInfo(pkg, 0);
            return PackageManager.INSTALL_SUCCEEDED;
        }
        shadowOf(sApp.getPackageManager()).installPackage(info);
        sUsersOf.get(pkg).add(sForegroundUser);
        Log.i(TAG, "installed existing " + pkg + " for user " + sForegroundUser);
        return PackageManager.INSTALL_SUCCEEDED;
    }

    /** The offer's entry of app pkg, or null. */
    private static JSONObject offeredApp(String pkg) {
        try {
            File f = new File(sOfferDir, "offer.json");
            if (!f.isFile()) return null;
            JSONArray apps = new JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).optJSONArray("apps");
            for (int i = 0; apps != null && i < apps.length(); i++) {
                if (pkg.equals(apps.getJSONObject(i).optString("className"))) return apps.getJSONObject(i);
            }
        } catch (Exception e) {
            Log.w(TAG, "offer.json: " + e);
        }
        return null;
    }

    /** The battery as the sticky ACTION_BATTERY_CHANGED tells it: level in %, plugged (0 = on battery, BatteryManager.BATTERY_PLUGGED_*). */
    public static void battery(Context context, int level, int plugged) {
        Intent b = new Intent(Intent.ACTION_BATTERY_CHANGED);
        b.putExtra(BatteryManager.EXTRA_LEVEL, level);
        b.putExtra(BatteryManager.EXTRA_SCALE, 100);
        b.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        b.putExtra(BatteryManager.EXTRA_STATUS, plugged != 0 ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
        context.sendStickyBroadcast(b);
    }

    /** The offer's sdcard/ folder is put onto the phone's external storage. */
    private static void copyTree(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) return;
        to.mkdirs();
        for (File f : files) {
            if (f.isDirectory()) copyTree(f, new File(to, f.getName()));
            else java.nio.file.Files.copy(f.toPath(), new File(to, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The phone paths the updater names, and the device keystore holding the test key's certificate. */
    private static void makePaths() throws IOException {
        // a new phone: no recovery result and no customization files left from an earlier one
        for (String dir : new String[] {"/cache/recovery", "/data/data/cwtemp"}) {
            File[] old = new File(dir).listFiles();
            for (int i = 0; old != null && i < old.length; i++) old[i].delete();
            new File(dir).mkdirs();
        }
        File security = new File("/system/etc/security");
        security.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(security, "otacerts.zip")))) {
            zip.putNextEntry(new ZipEntry("testkey.x509.pem"));
            zip.write(TEST_CERT.getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
        }
        phoneDir().mkdirs();
    }
}
