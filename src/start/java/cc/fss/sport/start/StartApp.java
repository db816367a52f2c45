package cc.fss.sport.start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import cc.fss.sport.stub.ring.ShadowRingDevice;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app under Robolectric as Android does, launcher
 * first, then plays the web page's part from a calls file (-Dcalls=FILE, a JSON array of plugin
 * calls and host steps), printing every reply and event and writing a PNG of each screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingShadowWebView.class, ShadowRingDevice.class,
        MemHost.ShadowJobWork.class, MemHost.ShadowHeapDump.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "src/start/calls/demo.json");
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(calls)), StandardCharsets.UTF_8));
        AppHarness.out = System.out;
        AppHarness.screenDir = new File(System.getProperty("screens", "target/screens"));
        // The gateway starts before launch, since the app starts APM during launch.
        GatewayHost.start();
        try (AppHarness h = AppHarness.launch()) {
            for (int i = 0; i < steps.length(); i++) {
                h.step(steps.getJSONObject(i));
            }
            // A last pump runs whatever the final step posted before the harness closes.
            h.pump();
        } finally {
            // finally stops the gateway even when launch or a step throws.
            GatewayHost.stop();
        }
    }
}
