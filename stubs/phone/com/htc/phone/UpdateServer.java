// Stand-in for the maker's update server: a loopback HTTP server (JDK com.sun.net.httpserver) that
// serves a folder. GET /offer answers the folder's offer.json with URLs and sizes filled in (404
// when there is none: no update),
// GET /token hands out a download token, and GET /<name> answers the file <name> of the folder. A
// file that the offer marks "token": true is only served to a request with a header
// "htc1s: <token>" naming a live token: 472 (invalid) for a missing or unknown token, 471
// (expired) for one older than the offer's "tokenSeconds" (default 600).
// The address is the system property phone.server.host (127.0.0.1), port phone.server.port (0 =
// any free port). See README.md, "The offer folder".
package com.htc.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateServer {

    private final File mDir;
    private final HttpServer mServer;
    /** token -> time it was handed out (ms). */
    private final Map<String, Long> mTokens = new ConcurrentHashMap<>();

    public UpdateServer(File dir) throws IOException {
        mDir = dir;
        String host = System.getProperty("phone.server.host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("phone.server.port", "0"));
        mServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** http://host:port/ */
    public String baseUrl() {
        InetSocketAddress a = mServer.getAddress();
        return "http://" + a.getHostString() + ":" + a.getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The offer of the folder, or null when there is none. */
    JSONObject offer() throws IOException {
        File f = new File(mDir, "offer.json");
        if (!f.isFile()) return null;
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException("offer.json: " + e.getMessage());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(1);
            if (name.equals("offer")) {
                JSONObject offer = offer();
                if (offer == null) send(ex, 404, new byte[0]);
                else send(ex, 200, complete(offer).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (name.equals("token")) {
                String token = UUID.randomUUID().toString();
                mTokens.put(token, System.currentTimeMillis());
                send(ex, 200, token.getBytes(StandardCharsets.UTF_8));
                return;
            }
            File f = new File(mDir, name);
            if (name.isEmpty() || name.contains("..") || !f.isFile()) {
                send(ex, 404, new byte[0]);
                return;
            }
            JSONObject offer = offer();
            JSONObject fw = offer == null ? null : offer.optJSONObject("firmware");
            if (fw != null && fw.optBoolean("token") && name.equals(fw.optString("package"))) {
                Long issued = mTokens.get(String.valueOf(ex.getRequestHeaders().getFirst("htc1s")).trim());
                if (issued == null) {
                    send(ex, 472, new byte[0]);
                    return;
                }
                if (System.currentTimeMillis() - issued > fw.optLong("tokenSeconds", 600) * 1000) {
                    send(ex, 471, new byte[0]);
                    return;
                }
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, f.length());
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(f.toPath(), out);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * The offer as the check-in app gets it: file names become URLs of this server, and the sizes
     * the offer leaves out are those of the files.
     */
    private JSONObject complete(JSONObject offer) throws IOException {
        try {
            JSONObject fw = offer.optJSONObject("firmware");
            if (fw != null) {
                fw.put("url", baseUrl() + fw.getString("package"));
                if (!fw.has("size")) fw.put("size", new File(mDir, fw.getString("package")).length());
            }
            JSONArray apps = offer.optJSONArray("apps");
            for (int i = 0; apps != null && i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                if (!app.has("appSize")) app.put("appSize", String.valueOf(new File(mDir, app.getString("source")).length()));
                app.put("source", url(app.getString("source")));
                if (app.has("icon")) app.put("icon", url(app.getString("icon")));
                JSONArray shots = app.optJSONArray("screenshots");
                for (int j = 0; shots != null && j < shots.length(); j++) {
                    JSONObject shot = shots.getJSONObject(j);
                    if (shot.has("url")) shot.put("url", url(shot.getString("url")));
                }
            }
            JSONObject cw = offer.optJSONObject("customization");
            if (cw != null) {
                File zip = new File(mDir, cw.getString("zip"));
                cw.put("url", baseUrl() + cw.getString("zip"));
                if (!cw.has("zipFileSize")) cw.put("zipFileSize", zip.length());
                if (!cw.has("unZipFileSize")) {
                    long unzipped = 0;
                    try (ZipFile z = new ZipFile(zip)) {
                        for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); ) unzipped += e.nextElement().getSize();
                    }
                    cw.put("unZipFileSize", unzipped);
                }
            }
            return offer;
        } catch (org.json.JSONException e) {
            throw new IOException("offer.json: " + e.getMessage());
        }
    }

    private String url(String name) {
        return name.contains("://") ? name : baseUrl() + name;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
