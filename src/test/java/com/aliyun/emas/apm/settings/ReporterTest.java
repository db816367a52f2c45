/*
 * Sends reports through the Reporter in ApmContext to a local gateway and checks each outcome. The
 * first report, sent after the user id and nick are set over the Emas bridge, must succeed and
 * arrive with launch time, user, app, sdk, device, network and payload filled in. The gateway is
 * then restarted with another secret, so the report fails with its message and nothing is
 * recorded. Finally Emas is initialised again with an app key ending in a line break, and the
 * report must fail with an error naming the header.
 */
package com.aliyun.emas.apm.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cc.fss.capacitor.emas.Emas;
import cc.fss.sport.start.AppHarness;
import cc.fss.sport.start.RecordingShadowWebView;
import cc.fss.sport.start.ShadowServiceWorkerController;
import cc.fss.sport.stub.gateway.GatewayServer;

import com.aliyun.emas.apm.ApmContext;
import com.aliyun.emas.apm.StartupTime;
import com.aliyun.emas.apm.report.ReportData;
import com.aliyun.emas.apm.report.Reporter;
import com.aliyun.emas.apm.report.Sdk;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The reporter's signed gzip POST reaches the gateway; a refused or unsendable report fails with the message. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingShadowWebView.class})
public class ReporterTest {

    @Test
    public void signedReportCarriesUserAndRefusedReportFails() throws Exception {
        GatewayServer gw = GatewayServer.start(SettingsTest.APP_KEY, SettingsTest.APP_SECRET);
        try (AppHarness h = AppHarness.launch()) {
            h.call("Emas", "setUserId", "{\"userId\":\"u-42\"}");
            // The nick is non-ASCII and must come back unchanged in the body.
            h.call("Emas", "setUserNick", "{\"userNick\":\"跑者\"}");
            Reporter reporter = ApmContext.getInstance().get(Reporter.class);

            Task<ReportData> sent = reporter.report(report("report-ok"));
            // Pumps the app until the task completes, for up to 15 seconds.
            SettingsTest.await(h, sent::isComplete);
            assertTrue(sent.getResult().getSuccess());
            JSONObject body = gw.awaitReport("report-ok", 5000);
            // launchTime must be StartupTime's epoch millis, not the report's own timestamp.
            assertEquals(ApmContext.getInstance().get(StartupTime.class).getEpochMillis(), body.getLong("launchTime"));
            assertEquals("u-42", body.getJSONObject("user").getString("id"));
            assertEquals("跑者", body.getJSONObject("user").getString("nick"));
            assertEquals("cc.fss.sport", body.getJSONObject("app").getString("packageName"));
            // The sdk name comes from the Sdk built in report(), not from the library itself.
            assertEquals("settings-test", body.getJSONObject("sdk").getString("name"));
            assertEquals("Android", body.getJSONObject("device").getString("os"));
            assertTrue(body.getJSONObject("network").has("access"));
            assertEquals("v", body.getJSONObject("payload").getString("k"));

            // a gateway holding another secret refuses the signature
            gw.stop();
            // Reassigning the variable makes the finally block stop this second server.
            gw = GatewayServer.start(SettingsTest.APP_KEY, "another-secret");
            Task<ReportData> refused = reporter.report(report("report-refused"));
            SettingsTest.await(h, refused::isComplete);
            assertFalse(refused.getResult().getSuccess());
            assertEquals("signature mismatch", refused.getResult().getErrorMsg());
            assertTrue(gw.reports().isEmpty());

            // a key pasted with a line break can't go into a header: the report fails instead of hanging
            ReflectionHelpers.setStaticField(Emas.class, "apmStarted", false);
            // The \\n in the Java source becomes a JSON escape, so the received key ends in a real
            // newline character.
            h.call("Emas", "initialize", "{\"appKey\":\"" + SettingsTest.APP_KEY + "\\n\",\"appSecret\":\"s\",\"appRsaSecret\":\"r\"}");
            // The Reporter is looked up again, so the report goes through whatever this initialize
            // left in ApmContext.
            Task<ReportData> broken = ApmContext.getInstance().get(Reporter.class).report(report("report-key"));
            SettingsTest.await(h, broken::isComplete);
            assertFalse(broken.getResult().getSuccess());
            assertTrue(broken.getResult().getErrorMsg(), broken.getResult().getErrorMsg().contains("header"));
        } finally {
            gw.stop();
        }
    }

    // Builds a report with the given event id, the current time, payload {"k":"v"}, Sdk 1.0.0
    // named settings-test and sample rate 1; the other arguments are null.
    private static ReportData report(String eventId) throws Exception {
        return new ReportData(eventId, System.currentTimeMillis(), null, new JSONObject().put("k", "v"),
                new Sdk("1.0.0", "settings-test"), null, 1f, null, null);
    }
}
