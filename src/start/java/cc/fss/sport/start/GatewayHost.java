package cc.fss.sport.start;

import cc.fss.sport.stub.gateway.GatewayServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Host side of the stand-in monitoring gateway and settings server (area "settings"): start() before the app
 * starts APM, stop() after the run; host steps "gatewayRules" and "gatewayReports".
 */
final class GatewayHost {
    private static GatewayServer server;

    private GatewayHost() {}

    /**
     * Starts the stand-in with the app's key and secret (capacitor.config.json plugins.Emas.android) and the
     * rules file -Dgateway.rules (default src/start/calls/gateway-rules.json; missing: settings requests fail).
     */
    static void start() throws Exception {
        // Calling start twice stops the earlier server first, so only one server runs and its
        // rules and reports start empty.
        stop();
        JSONObject keys = new JSONObject(read(Paths.get("src/main/assets/capacitor.config.json")))
                .getJSONObject("plugins").getJSONObject("Emas").getJSONObject("android");
        server = GatewayServer.start(keys.getString("appKey"), keys.getString("appSecret"));
        Path rules = Paths.get(System.getProperty("gateway.rules", "src/start/calls/gateway-rules.json"));
        // Without the file, no rules are set here. A later gatewayRules step can still set them.
        if (Files.exists(rules)) {
            server.setRules(new JSONObject(read(rules)));
        }
    }

    static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Returns false for steps of other areas so the caller can try them. Both steps use server, so
     * start() must have run and stop() must not have.
     */
    static boolean handle(AppHarness h, JSONObject step) throws Exception {
        switch (step.getString("host")) {
            case "gatewayRules":
                // {"host":"gatewayRules","rules":{...}|null}: what the settings server serves from now on
                server.setRules(step.isNull("rules") ? null : step.getJSONObject("rules"));
                return true;
            case "gatewayReports":
                // {"host":"gatewayReports","await":"eventId","ms":20000}: prints what the stand-in received
                if (step.has("await")) {
                    // Prints true only if awaitReport returned a report within ms (default 20000
                    // ms).
                    h.print("GATEWAY awaited " + step.getString("await") + ": "
                            + (server.awaitReport(step.getString("await"), step.optLong("ms", 20_000)) != null));
                }
                h.print("GATEWAY settings requests: " + server.settingsRequests());
                for (JSONObject report : server.reports()) {
                    h.print("GATEWAY report " + report);
                }
                for (String rejection : server.rejections()) {
                    h.print("GATEWAY rejected " + rejection);
                }
                return true;
            default:
                return false;
        }
    }

    private static String read(Path path) throws Exception {
        // Always UTF-8, whatever the platform charset.
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }
}
