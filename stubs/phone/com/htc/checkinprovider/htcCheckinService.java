// Stand-in for the check-in app's check-in service (com.htc.checkinprovider.htcCheckinService). On
// com.htc.checkin.HTC_CHECKIN it asks the update server for its offer and answers the updater the
// way its receiver expects: a firmware newer than ro.product.version as FOTA_CONFIRM_DOWNLOAD (and
// the row of content://android.server.htcCheckin/message), else FOTA_EVENT (errno 1 = up to date,
// 0 when apps or a customization package are offered instead); apps newer than the installed ones
// as APP_UPDATE, else APP_CANCEL; a customization package not yet on the phone as COTA_UPDATE.
// com.htc.updater.FOTA_SETTING_INDIVIDUAL asks for the one app named by package_name. A start
// without an action (at boot) starts the schedule: an alarm for the next periodic check-in, after
// the interval of its settings row checkin_interval (seconds, at least an hour, as the updater
// reads it); when it goes off, the check-in runs unasked (no whoami: TriggerType Schedule) and the
// next one is set.
package com.htc.checkinprovider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemProperties;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class htcCheckinService extends Service {
    private static final String TAG = "htcCheckinService";
    public static final String PERMISSION = "com.htc.permission.APP_PLATFORM";
    static final Uri MESSAGE_URI = Uri.parse("content://android.server.htcCheckin/message");
    static final Uri SETTINGS_URI = Uri.parse("content://android.server.htcCheckin/settings");

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent == null || intent.getAction() == null) schedule(this);
            else checkin(this, intent);
        } catch (Exception e) {
            Log.e(TAG, "check-in failed", e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    static void checkin(Context context, Intent in) throws IOException, JSONException {
        String action = in == null ? null : in.getAction();
        Log.i(TAG, "check-in " + action);
        if ("com.htc.updater.FOTA_SETTING_INDIVIDUAL".equals(action)) {
            answerApps(context, fetchOffer(), in, in.getStringExtra("package_name"), false);
        } else if ("com.htc.checkin.HTC_CHECKIN".equals(action)) {
            JSONObject offer = fetchOffer();
            boolean firmware = answerFirmware(context, offer, in);
            answerApps(context, offer, in, null, firmware);
            Intent cota = cotaIntent(offer);
            if (cota != null) context.sendBroadcast(cota, PERMISSION);
            if (!in.hasExtra("whoami")) schedule(context);
        }
    }

    /** Sets the alarm of the next periodic check-in. */
    static void schedule(Context context) {
        long seconds = 0;
        try (Cursor c = context.getContentResolver().query(SETTINGS_URI, new String[] {"_value"}, "_name=?", new String[] {"checkin_interval"}, null)) {
            if (c != null && c.moveToNext()) seconds = Long.parseLong(c.getString(0));
        }
        // A missing row leaves 0, and any value below 3600 is raised to it: a 600 s setting still
        // sets the alarm 3,600,000 ms ahead.
        seconds = Math.max(seconds, 3600);
        Intent checkin = new Intent("com.htc.checkin.HTC_CHECKIN").setClass(context, htcCheckinService.class);
        // The same request code and an equal intent are used each time, so each call replaces the
        // previous periodic alarm instead of adding one.
        PendingIntent pi = PendingIntent.getService(context, 0, checkin, PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, pi);
        Log.i(TAG, "next periodic check-in in " + seconds + " s");
    }

    /** The server's offer, null when it has none. */
    public static JSONObject fetchOffer() throws IOException, JSONException {
        String body = get("offer");
        // A 404 gives an empty JSONObject, not null, so every later optJSONObject lookup finds
        // nothing and all answers say nothing is offered.
        return body == null ? new JSONObject() : new JSONObject(body);
    }

    /** The body of GET serverUrl+path, null for 404. */
    static String get(String path) throws IOException {
        // The path is appended with no separator, so serverUrl must end with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(CheckinState.serverUrl + path).openConnection();
        try {
            if (c.getResponseCode() == 404) return null;
            if (c.getResponseCode() != 200) throw new IOException(path + ": HTTP " + c.getResponseCode());
            try (InputStream is = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                is.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }

    /** Sends the firmware answer; true when a firmware is offered. */
    private static boolean answerFirmware(Context context, JSONObject offer, Intent in) throws IOException, JSONException {
        JSONObject fw = offer.optJSONObject("firmware");
        boolean offered = fw != null && !fw.getString("version").equals(SystemProperties.get("ro.product.version"));
        // The message table is emptied on every check-in, so it never keeps the row of an earlier
        // offer.
        context.getContentResolver().delete(MESSAGE_URI, null, null);
        if (!offered) {
            boolean others = hasApps(context, offer) || cotaIntent(offer) != null;
            Intent event = new Intent("com.htc.checkin.FOTA_EVENT");
            event.putExtra("errno", others ? 0 : 1);
            context.sendBroadcast(event, PERMISSION);
            return false;
        }
        // Retry counters reset only on a fresh check-in; a retry keeps counting toward
        // MAX_RETRIES.
        if (!in.getBooleanExtra("isFromRetry", false)) {
            CheckinState.expiredRetries = 0;
            CheckinState.invalidRetries = 0;
        }
        CheckinState.needToken = fw.optBoolean("token");
        CheckinState.downloadFileName = CheckinState.needToken ? fw.getString("package") : "";
        CheckinState.token = CheckinState.needToken ? get("token") : "";

        long size = fw.getLong("size");
        // Three significant digits of the size in MiB: 157286400 bytes is exactly 150 and reads
        // 150 MB, while 1000000 bytes gives 0.954 MB.
        String sizeText = new BigDecimal(size / 1048576.0).round(new MathContext(3)).toPlainString() + " MB";
        ContentValues row = new ContentValues();
        row.put("link", fw.getString("url"));
        row.put("version", fw.getString("version"));
        row.put("feature", fw.optString("feature"));
        row.put("size", sizeText);
        context.getContentResolver().insert(MESSAGE_URI, row);

        Intent answer = new Intent("com.htc.updater.FOTA_CONFIRM_DOWNLOAD");
        answer.putExtra("backup_action_string", "com.htc.checkin.FOTA_UPDATE");
        answer.putExtra("backup_uri_string", fw.getString("url"));
        answer.putExtra("promptVersion", fw.getString("version"));
        answer.putExtra("promptFeature", fw.optString("feature"));
        answer.putExtra("promptSize", sizeText);
        answer.putExtra("package_size", size);
        answer.putExtra("promptMessage", fw.optString("message"));
        answer.putExtra("force_update", String.valueOf(fw.optBoolean("forced")));
        answer.putExtra("optional", String.valueOf(fw.optBoolean("optional")));
        answer.putExtra("downloadViaWifiOnly", fw.optBoolean("wifiOnly"));
        answer.putExtra("isAttWifiOnly", fw.optBoolean("wifiOnly"));
        answer.putExtra("isNeedToken", CheckinState.needToken);
        answer.putExtra("preserveData", fw.optInt("preserveData"));
        answer.putExtra("download_sdcard", false);
        if (in.hasExtra("checkFile")) answer.putExtra("checkFile", in.getStringExtra("checkFile"));
        if (in.hasExtra("roaming_enable")) answer.putExtra("roaming_enable", in.getBooleanExtra("roaming_enable", false));
        context.sendBroadcast(answer, PERMISSION);
        return true;
    }

    private static boolean hasApps(Context context, JSONObject offer) throws JSONException {
        return !appStatus(context, offer, null, new JSONArray()).isEmpty();
    }

    /** "className,new|update" of each offered app newer than the installed one; the apps go to detail. */
    private static ArrayList<String> appStatus(Context context, JSONObject offer, String only, JSONArray detail) throws JSONException {
        ArrayList<String> status = new ArrayList<>();
        JSONArray apps = offer.optJSONArray("apps");
        PackageManager pm = context.getPackageManager();
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            String pkg = app.getString("className");
            if (only != null && !only.equals(pkg)) continue;
            PackageInfo installed = null;
            try {
                installed = pm.getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed: a new app
            }
            if (installed == null) {
                status.add(pkg + ",new");
            } else if (installed.getLongVersionCode() < Long.parseLong(app.optString("versionCode", "0"))) {
                status.add(pkg + ",update");
            } else {
                continue;
            }
            detail.put(app);
        }
        return status;
    }

    private static void answerApps(Context context, JSONObject offer, Intent in, String only, boolean fotaExist) throws JSONException {
        JSONArray detail = new JSONArray();
        ArrayList<String> status = appStatus(context, offer, only, detail);
        // Only an individual request or one carrying whoami counts as Manual.
        boolean manual = only != null || in.hasExtra("whoami");
        Intent answer = new Intent(status.isEmpty() ? "com.htc.checkin.APP_CANCEL" : "com.htc.checkin.APP_UPDATE");
        if (!status.isEmpty()) {
            answer.putExtra("Detail", new JSONObject().put("apk", detail).toString());
            answer.putStringArrayListExtra("ApStatus", status);
        }
        answer.putExtra("isFotaExist", fotaExist);
        answer.putExtra("TriggerType", manual ? "Manual" : "Schedule");
        if (only != null) answer.putExtra("package_name", only);
        context.sendBroadcast(answer, PERMISSION);
    }

    /** COTA_UPDATE for an offered customization package not yet on the phone, else null. */
    public static Intent cotaIntent(JSONObject offer) throws JSONException {
        JSONObject c = offer.optJSONObject("customization");
        if (c == null || c.optInt("cotaId", -1) == CheckinState.installedCotaId) return null;
        Intent i = new Intent("com.htc.cota.COTA_UPDATE", Uri.parse(c.getString("url")));
        i.putExtra("description", c.optString("description"));
        i.putExtra("zipFileSize", c.getLong("zipFileSize"));
        i.putExtra("unZipFileSize", c.getLong("unZipFileSize"));
        i.putExtra("cotaId", c.optInt("cotaId", -1));
        i.putExtra("forceGet", c.optBoolean("forceGet"));
        i.putExtra("forceUpdate", c.optBoolean("forceUpdate"));
        i.putExtra("optional", c.optBoolean("optional"));
        i.putExtra("showWifiOnly", c.optBoolean("wifiOnly"));
        return i;
    }
}
