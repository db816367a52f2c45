// Stand-in for the remote APM monitoring gateway (POST .../log/upload, used by ApmReporter) and the settings
// server (GET .../api/v1/sample, used by SettingsController): a small HTTP server on loopback that checks what
// the code sends, keeps the reports it accepts and serves the rules the run gives it.
package cc.fss.sport.stub.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class GatewayServer {
    private final String appKey;
    private final String appSecret;
    private final HttpServer server;
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<String> rejections = new ArrayList<>();
    private volatile JSONObject rules;
    private int settingsRequests;

    private GatewayServer(String appKey, String appSecret) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/log/upload", this::upload);
        server.createContext("/api/v1/sample", this::sample);
    }

    /** Starts on a free loopback port and points the code's gateway and settings hosts at it. */
    public static GatewayServer start(String appKey, String appSecret) throws IOException {
        GatewayServer gw = new GatewayServer(appKey, appSecret);
        gw.server.start();
        HttpsRedirect.target(gw.port());
        return gw;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The settings "data" object to serve; null makes the settings request fail with HTTP 500. */
    public void setRules(JSONObject data) {
        rules = data;
    }

    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<String> rejections() {
        return new ArrayList<>(rejections);
    }

    public synchronized int settingsRequests() {
        return settingsRequests;
    }

    /** The first accepted report with this eventId, waiting up to timeoutMs; null when none arrives. */
    public synchronized JSONObject awaitReport(String eventId, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (JSONObject r : reports) {
                if (eventId.equals(r.optString("eventId"))) {
                    return r;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    public void stop() {
        HttpsRedirect.target(0);
        server.stop(0);
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        if (!"POST".equals(ex.getRequestMethod())) {
            reject(ex, 405, "method not allowed: " + ex.getRequestMethod());
            return;
        }
        if (!appKey.equals(ex.getRequestHeaders().getFirst("x-apm-app-key"))) {
            reject(ex, 401, "unknown app key: " + ex.getRequestHeaders().getFirst("x-apm-app-key"));
            return;
        }
        if (!"EMAS-HMAC-V1".equals(ex.getRequestHeaders().getFirst("x-apm-signature-algorithm"))
                || !"gzip".equals(ex.getRequestHeaders().getFirst("x-apm-compression"))) {
            reject(ex, 400, "unsupported signature algorithm or compression");
            return;
        }
        String expected = hmac(appKey + hex(digest("MD5", body)), appSecret);
        if (!expected.equals(ex.getRequestHeaders().getFirst("x-apm-signature"))) {
            reject(ex, 403, "signature mismatch");
            return;
        }
        JSONObject report;
        try {
            report = new JSONObject(new String(readAll(new GZIPInputStream(new ByteArrayInputStream(body))), StandardCharsets.UTF_8));
            report.getString("eventId");
        } catch (IOException | JSONException e) {
            reject(ex, 400, "bad report body: " + e.getMessage());
            return;
        }
        synchronized (this) {
            reports.add(report);
            notifyAll();
        }
        send(ex, 200, "{\"success\":true}");
    }

    private void sample(HttpExchange ex) throws IOException {
        synchronized (this) {
            settingsRequests++;
        }
        String query = ex.getRequestURI().getRawQuery();
        int at = query == null ? -1 : query.lastIndexOf("&sign=");
        if (at < 0) {
            reject(ex, 400, "missing sign");
            return;
        }
        String signed = query.substring(0, at);
        if (!signed.startsWith("appId=" + appKey + "@android&timestamp=")) {
            reject(ex, 401, "unknown appId: " + signed);
            return;
        }
        if (!hmac(signed, appSecret).equals(query.substring(at + 6))) {
            reject(ex, 403, "signature mismatch");
            return;
        }
        JSONObject data = rules;
        if (data == null) {
            send(ex, 500, "{\"success\":false,\"message\":\"settings unavailable\"}");
            return;
        }
        send(ex, 200, "{\"success\":true,\"data\":" + data + "}");
    }

    private void reject(HttpExchange ex, int code, String message) throws IOException {
        synchronized (this) {
            rejections.add(ex.getRequestURI().getPath() + ": " + code + " " + message);
        }
        send(ex, code, message);
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            return out.toByteArray();
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmac(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
