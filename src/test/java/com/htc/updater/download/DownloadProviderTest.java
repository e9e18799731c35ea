package com.htc.updater.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.htc.updater.service.DownloadEventService;
import com.htc.updater.util.Const;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DownloadProviderTest {

    private static final int SIZE = 5000;

    private HttpServer mServer;
    private volatile String mHtc1s;
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mHtc1s = exchange.getRequestHeaders().getFirst("htc1s");
            if (path.equals("/app.apk")) {
                exchange.sendResponseHeaders(200, SIZE);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[SIZE]);
                }
            } else if (path.equals("/slow.apk")) {
                // 50 MB at a slow pace: it only ends early when the client goes away.
                exchange.sendResponseHeaders(200, SIZE * 10000L);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < 10000; i++) {
                        out.write(new byte[SIZE]);
                        out.flush();
                        Thread.sleep(10);
                    }
                } catch (Exception e) {
                    // the client went away
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        mServer.start();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /** Inserts an app-update row the way StartDownloadService.insertApuDownloadDB does. */
    private Uri insert(String name) {
        String source = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name;
        ContentValues values = new ContentValues();
        values.put("allowed_network_types", 3);
        values.put("allow_roaming", false);
        values.put("uri", source);
        values.put("entity", source);
        values.put("notificationextras", "skipcheckmimetype");
        values.put("destination", 98);
        values.put("visibility", 0);
        values.put("title", "App update (1/1)");
        values.put("hint", StorageUtils.getRenameFile(source));
        values.put("no_integrity", true);
        values.put("is_visible_in_downloads_ui", false);
        values.put("update_type", Const.UpdateType.APU.toString());
        values.put("http_header_htc1s", "htc1s: token1");
        Uri uri = mResolver.insert(DownloadProvider.DOWNLOADS_URI, values);
        assertNotNull(uri);
        return uri;
    }

    private Cursor waitFor(Uri uri, String condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Cursor c = mResolver.query(uri, new String[] { "status", "_data", "current_bytes", "total_bytes" },
                    condition, null, null);
            if (c.moveToFirst()) {
                return c;
            }
            c.close();
            Thread.sleep(50);
        }
        throw new AssertionError("no row " + uri + " with " + condition);
    }

    @Test
    public void downloadEndsAtSuccessWithFileAndEvent() throws Exception {
        Uri uri = insert("app.apk");
        Cursor c = waitFor(uri, "status>=200");
        assertEquals(200, c.getInt(0));
        assertEquals(SIZE, new File(c.getString(1)).length());
        assertEquals(SIZE, c.getInt(2));
        assertEquals(SIZE, c.getInt(3));
        c.close();
        assertEquals("token1", mHtc1s);

        Application app = RuntimeEnvironment.getApplication();
        Intent event = Shadows.shadowOf(app).getNextStartedService();
        for (int i = 0; i < 100 && event == null; i++) {
            Thread.sleep(50);
            event = Shadows.shadowOf(app).getNextStartedService();
        }
        assertEquals(DownloadEventService.class.getName(), event.getComponent().getClassName());
        assertEquals(DownloadThread.ACTION_DOWNLOAD_COMPLETED, event.getAction());
        assertEquals(uri, event.getData());
        assertEquals(Const.UpdateType.APU, event.getSerializableExtra("update_type"));
    }

    @Test
    public void missingFileEndsInHttpError() throws Exception {
        Cursor c = waitFor(insert("missing.apk"), "status>=200");
        assertEquals(404, c.getInt(0));
        c.close();
    }

    @Test
    public void deleteStopsRunningDownload() throws Exception {
        Uri uri = insert("slow.apk");
        Cursor c = waitFor(uri, "current_bytes>0");
        File file = new File(c.getString(1));
        c.close();
        assertEquals(1, mResolver.delete(uri, null, null));
        for (int i = 0; i < 100 && threadAlive("DownloadThread-" + uri.getLastPathSegment()); i++) {
            Thread.sleep(50);
        }
        assertFalse(threadAlive("DownloadThread-" + uri.getLastPathSegment()));
        assertFalse(file.exists());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private static boolean threadAlive(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
