/*
 * Drives the ExerciseTracking plugin through AppHarness the way page script does: it sends JSON
 * calls by method name and reads JSON replies. Host steps inject device-side events such as step
 * totals, GPS routes, installed apps and microphone errors. Synchronous methods use call. Methods
 * that wait on a permission dialog or a delayed retry use post; the test then drives the dialog or
 * the clock and awaits the reply by its id. Tracking tests share the tracking helper, which leaves
 * a running foreground service whose stats, verification state and records the test then reads and
 * changes.
 */
package cc.fss.walking.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import cc.fss.sport.start.AppHarness;
import cc.fss.sport.start.RecordingShadowWebView;
import cc.fss.sport.start.ShadowServiceWorkerController;
import java.io.File;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** The ExerciseTracking plugin through the bridge, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, RecordingShadowWebView.class})
public class ExerciseTrackingPluginTest {
    // The plugin name every call here goes through.
    private static final String P = "ExerciseTracking";
    // Granting these ahead of time lets startTracking go ahead without a permission dialog.
    private static final String[] TRACKING_PERMS = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACTIVITY_RECOGNITION};

    // Asserts success and shows the whole reply on failure. It returns the data, or an empty
    // object when there is none, so callers can chain getters.
    private static JSONObject ok(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data") != null ? reply.getJSONObject("data") : new JSONObject();
    }

    /** The plugin rejects as reject("CODE", text): Capacitor's reject(message, code) puts CODE in the message. */
    private static String code(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").optString("message");
    }

    // Sends a host step: a JSON object whose host field names the device-side event to simulate,
    // along with its values.
    private static void host(AppHarness h, String step) throws Exception {
        h.step(new JSONObject(step));
    }

    // The current stats as the page sees them, used mid-run for duration and verification fields.
    private static JSONObject stats(AppHarness h) throws Exception {
        return ok(h.call(P, "getCurrentStats", "{}"));
    }

    /** Answers the last permission request; Android then clears the activity's pending-request flag. */
    private static void answer(AppHarness h, boolean grant) throws Exception {
        h.answerPermissionRequest(grant);
        ReflectionHelpers.setField(h.activity(), "mHasCurrentPermissionsRequest", false);
    }

    /** Waits for a reply whose work is posted with a delay on the main looper, advancing the clock meanwhile. */
    private static JSONObject awaitAdvancing(AppHarness h, String id) throws Exception {
        // awaitReply with a 0 wait throws AssertionError while no reply has arrived. After 302
        // failed tries, about 30 s of simulated time at 100 ms each, the last error is rethrown.
        for (int i = 0; ; i++) {
            try {
                return h.awaitReply(id, 0);
            } catch (AssertionError e) {
                if (i > 300) throw e;
            }
            // The real sleep gives work on other threads time to post its result before the clock
            // moves.
            Thread.sleep(10);
            h.advance(100);
        }
    }

    private static List<String> spoken() {
        // The text spoken by the most recent TextToSpeech instance, in order.
        return org.robolectric.Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    // Returns a launched app with tracking running; the caller owns and closes the harness.
    // Permissions are granted first, so startTracking replies at once, and pump then lets the
    // service start run.
    private static AppHarness tracking() throws Exception {
        AppHarness h = AppHarness.launch();
        h.grant(TRACKING_PERMS);
        host(h, "{\"host\":\"stepSensor\"}");
        ok(h.call(P, "startTracking", "{}"));
        h.pump();
        return h;
    }

    @Test
    public void echoLocationAndPermissionPathOfStartTracking() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            assertEquals("hi", ok(h.call(P, "echo", "{\"value\":\"hi\"}")).getString("value"));
            assertTrue(ok(h.call(P, "isLocationEnabled", "{}")).getBoolean("enabled"));
            // Location reads as enabled until the host turns it off. The second call sees the
            // change, so the setting is read on each call.
            host(h, "{\"host\":\"locationEnabled\",\"enabled\":false}");
            assertFalse(ok(h.call(P, "isLocationEnabled", "{}")).getBoolean("enabled"));

            // Posted rather than called, because the reply waits on the permission dialog answered
            // next.
            String id = h.post(P, "startTracking", "{}");
            answer(h, false);
            assertEquals("PERMISSION_DENIED", code(h.awaitReply(id, 5000)));
            // A denied request starts no service, so no instance exists.
            assertNull(ExerciseForegroundServiceAndroid.getInstance());

            id = h.post(P, "requestPermissionsForTracking", "{}");
            answer(h, true);
            assertTrue(ok(h.awaitReply(id, 5000)).getBoolean("granted"));

            id = h.post(P, "startTracking", "{}");
            answer(h, true);
            ok(h.awaitReply(id, 5000));
            // The service start is posted to the looper; pump runs it before isTracking is asked.
            h.pump();
            assertTrue(ok(h.call(P, "isTracking", "{}")).getBoolean("isTracking"));
            assertTrue(ExerciseForegroundServiceAndroid.getInstance().isTrackingActive());
        }
    }

    @Test
    public void belowAndroid10StartTrackingNeedsOnlyLocation() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        try (AppHarness h = AppHarness.launch()) {
            // Set after launch and restored in finally, so later tests see the real SDK level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            String id = h.post(P, "startTracking", "{}");
            // Android 9 has no activity-recognition permission: it is never granted there
            h.answerPermissionRequest(true, Manifest.permission.ACTIVITY_RECOGNITION);
            // With SDK 28 the start succeeds even though activity recognition is withheld: only
            // location is required there.
            ok(h.awaitReply(id, 5000));
            assertTrue(ok(h.call(P, "isTracking", "{}")).getBoolean("isTracking"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void trackingRunReportsStatsAndStopReturnsMinuteStatsAndTrack() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            // Stopping with nothing running is rejected. This is checked in its own app, before
            // tracking starts.
            assertEquals("NOT_TRACKING", code(h.call(P, "stopTracking", "{}")));
        }
        try (AppHarness h = tracking()) {
            List<JSONObject> updates = h.listen(P, "onStatsUpdate");
            // The first total of 10000 is the base; later totals count from it.
            host(h, "{\"host\":\"steps\",\"total\":10000}");
            // ~100 m between fixes, one every 15 s: 300 m in the first minute
            host(h, "{\"host\":\"route\",\"intervalMs\":15000,\"points\":"
                    + "[[30.0,120.0],[30.0009,120.0],[30.0018,120.0],[30.0027,120.0]]}");
            h.advance(10_000);
            host(h, "{\"host\":\"steps\",\"total\":10120}");
            // The four route points, 15 s apart, take 60 s; with these advances the run reaches
            // 130 s. The 120 steps arrive at 70 s and fall in minute 1, leaving minute 0 with 0
            // steps and all 299.3 m.
            h.advance(60_000);

            assertTrue(ok(h.call(P, "isTracking", "{}")).getBoolean("isTracking"));
            // The running service's foreground notification carries the exercise icon.
            assertEquals(cc.fss.sport.R.drawable.ic_stat_exercise, org.robolectric.Shadows.shadowOf(
                    ExerciseForegroundServiceAndroid.getInstance()).getLastForegroundNotification().getSmallIcon().getResId());
            // At least 120 stats updates arrive over the 130 s run. The last one covers the three
            // route legs of about 100 m each.
            assertTrue(updates.size() >= 120);
            JSONObject last = updates.get(updates.size() - 1);
            assertEquals(299.3, last.getDouble("distance"), 1.0);
            assertEquals(130, stats(h).getLong("duration"));

            JSONObject r = ok(h.call(P, "stopTracking", "{}"));
            assertEquals(299.3, r.getDouble("distance"), 1.0);
            assertEquals(130, r.getLong("duration"));
            // 130 s over 0.2993 km is about 434 s/km.
            assertEquals(130 / 0.2993, r.getDouble("pace"), 2.0);
            assertTrue(r.getLong("startTime") > 0);
            JSONArray minutes = r.getJSONArray("minuteStats");
            assertEquals(2, minutes.length());
            assertEquals(0, minutes.getJSONObject(0).getInt("steps"));
            assertEquals(299.3, minutes.getJSONObject(0).getDouble("distance"), 1.0);
            assertEquals(120, minutes.getJSONObject(1).getInt("steps"));
            // All four fixes are kept, the last at latitude 30.0027.
            assertEquals(4, r.getJSONArray("locationHistory").length());
            assertEquals(30.0027, r.getJSONArray("locationHistory").getJSONObject(3).getDouble("latitude"), 1e-9);

            // After pump the service is gone and its snapshot is removed from exercise_prefs, so a
            // second stop again answers NOT_TRACKING.
            h.pump();
            assertNull(ExerciseForegroundServiceAndroid.getInstance());
            assertFalse(ok(h.call(P, "isTracking", "{}")).getBoolean("isTracking"));
            assertFalse(h.app().getSharedPreferences("exercise_prefs", Context.MODE_PRIVATE).contains("exercise_snapshot"));
            assertEquals("NOT_TRACKING", code(h.call(P, "stopTracking", "{}")));
        }
    }

    @Test
    public void interruptedRunIsSavedAsRecordOnNextStart() throws Exception {
        try (AppHarness h = tracking()) {
            host(h, "{\"host\":\"steps\",\"total\":500}");
            host(h, "{\"host\":\"steps\",\"total\":530}");
            // 30 steps over 12 s; the harness then closes without stopTracking.
            h.advance(12_000);
        } // the service goes away without a stop
        // A fresh launch turns the unfinished run into one saved record of at least 10 s, and does
        // not resume tracking.
        try (AppHarness h = AppHarness.launch()) {
            JSONArray records = ok(h.call(P, "getExerciseRecords", "{}")).getJSONArray("records");
            assertEquals(1, records.length());
            assertTrue(records.getJSONObject(0).getLong("duration") >= 10);
            assertTrue(records.getJSONObject(0).getLong("startTime") > 0);
            assertFalse(ok(h.call(P, "isTracking", "{}")).getBoolean("isTracking"));
        }
    }

    @Test
    public void verificationFlowCountdownMuteTypeAndPhoto() throws Exception {
        try (AppHarness h = tracking()) {
            // Marks the text-to-speech engine ready, so spoken prompts can be checked.
            host(h, "{\"host\":\"ttsReady\"}");
            List<JSONObject> countdown = h.listen(P, "onCountdownUpdate");
            assertEquals(2, ok(h.call(P, "setExerciseType", "{\"exerciseType\":2}")).getInt("exerciseType"));
            ok(h.call(P, "setVerificationPhoto", "{\"verificationPhoto\":\"file:///p.jpg\"}"));
            // Type and photo can be set while no verification is pending.
            assertFalse(ok(h.call(P, "checkVerificationStatus", "{}")).getBoolean("requiresVerification"));

            // Muted first, so the forced verification below speaks nothing.
            ok(h.call(P, "setMuted", "{\"muted\":true}"));
            assertTrue(ok(h.call(P, "forceVerificationForDev", "{\"enable\":true}")).getBoolean("enabled"));
            assertTrue(ok(h.call(P, "getDevForceVerificationStatus", "{}")).getBoolean("enabled"));
            JSONObject check = ok(h.call(P, "checkVerificationStatus", "{}"));
            assertTrue(check.getBoolean("requiresVerification"));
            assertEquals(1.0, check.getDouble("verificationProb"), 0);
            // Forcing sets the probability to 1.0. After 3 s the last countdown event reads 67,
            // which is 70 minus 3.
            h.advance(3000);
            assertTrue(spoken().isEmpty());
            assertEquals(67, countdown.get(countdown.size() - 1).getInt("countdown"));
            JSONObject s = stats(h);
            // The timeout is 70 s after the time verification became required, as in the service's
            // own rule.
            assertEquals(s.getLong("verificationRequiredAt") + 70_000,
                    ok(h.call(P, "getReviewTimeoutAt", "{}")).getLong("timeoutAt"));
            assertEquals(2, s.getInt("exerciseType"));
            assertEquals("file:///p.jpg", s.getString("verificationPhoto"));

            // The notified timestamp is stored as given and read back unchanged.
            ok(h.call(P, "setVerificationRequiredNotified", "{\"notified\":true,\"timestamp\":1767000000000}"));
            // result is required; the next call supplies a failed result with its reason.
            assertEquals("INVALID_PARAMETER", code(h.call(P, "setVerificationResult", "{}")));
            ok(h.call(P, "setVerificationResult", "{\"result\":false,\"failureReason\":\"face\"}"));
            int events = countdown.size();
            h.advance(3000);
            assertEquals(events, countdown.size()); // a result ends the countdown
            s = stats(h);
            assertTrue(s.getBoolean("isVerificationRequiredNotified"));
            assertEquals(1767000000000L, s.getLong("verificationRequiredNotifiedAt"));
            assertFalse(s.getBoolean("verificationResult"));
            assertEquals("face", s.getString("verificationFailureReason"));

            // Turning the force off and resetting clears the pending verification.
            ok(h.call(P, "forceVerificationForDev", "{\"enable\":false}"));
            ok(h.call(P, "resetVerificationStatus", "{}"));
            assertFalse(ok(h.call(P, "checkVerificationStatus", "{}")).getBoolean("requiresVerification"));

            // Unmuted this time, the second forced verification speaks one prompt at its start and
            // another when the countdown runs out within the 71 s advance.
            ok(h.call(P, "setMuted", "{\"muted\":false}"));
            ok(h.call(P, "forceVerificationForDev", "{\"enable\":true}"));
            h.advance(71_000);
            JSONObject end = countdown.get(countdown.size() - 1);
            assertEquals(0, end.getInt("countdown"));
            assertTrue(end.getBoolean("isTimeout"));
            assertEquals(List.of("请进行早操验证", "早操验证已超时"), spoken());
            ok(h.call(P, "confirmVerificationTimeout", "{}"));
            s = stats(h);
            assertTrue(s.getBoolean("isVerificationTimeout"));
            assertTrue(s.getBoolean("isVerificationTimeoutConfirmed"));

            // Once stopped, the setters answer SERVICE_NOT_FOUND while confirmVerificationTimeout
            // answers SERVICE_NOT_RUNNING, so the two codes differ for the same missing service.
            ok(h.call(P, "stopTracking", "{}"));
            h.pump();
            assertEquals("SERVICE_NOT_FOUND", code(h.call(P, "setVerificationPhoto", "{\"verificationPhoto\":\"x\"}")));
            assertEquals("SERVICE_NOT_FOUND", code(h.call(P, "setExerciseType", "{\"exerciseType\":1}")));
            assertEquals("SERVICE_NOT_RUNNING", code(h.call(P, "confirmVerificationTimeout", "{}")));
        }
    }

    @Test
    public void exerciseTypesRecordsAndInstalledApps() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            // Two types exist by default. setExerciseTypes replaces the whole list, and
            // resetExerciseTypes restores the two.
            assertEquals(2, ok(h.call(P, "getExerciseTypes", "{}")).getJSONArray("types").length());
            ok(h.call(P, "setExerciseTypes", "{\"types\":[{\"id\":3,\"name\":\"跳绳\"}]}"));
            JSONArray types = ok(h.call(P, "getExerciseTypes", "{}")).getJSONArray("types");
            assertEquals("跳绳", types.getJSONObject(0).getString("name"));
            // A type without a name is rejected.
            assertEquals("INVALID_PARAMETER", code(h.call(P, "setExerciseTypes", "{\"types\":[{\"id\":4}]}")));
            ok(h.call(P, "resetExerciseTypes", "{}"));
            assertEquals(2, ok(h.call(P, "getExerciseTypes", "{}")).getJSONArray("types").length());

            // The first record carries its own id. The second gets a generated id and a createdAt
            // that ends in Z.
            ok(h.call(P, "saveExerciseRecord", "{\"record\":{\"id\":\"a\",\"distance\":1}}"));
            JSONObject saved = ok(h.call(P, "saveExerciseRecord", "{\"record\":{\"distance\":2}}")).getJSONObject("record");
            assertTrue(saved.has("id") && saved.getString("createdAt").endsWith("Z"));
            assertEquals(2, ok(h.call(P, "getExerciseRecordCount", "{}")).getInt("count"));
            // Records come back newest first: the distance 2 record, saved last, is at index 0.
            assertEquals(2, ok(h.call(P, "getExerciseRecords", "{}")).getJSONArray("records").getJSONObject(0).getInt("distance"));
            // recordId is required; deleting "a" leaves one record.
            assertEquals("INVALID_PARAMETER", code(h.call(P, "deleteExerciseRecord", "{}")));
            ok(h.call(P, "deleteExerciseRecord", "{\"recordId\":\"a\"}"));
            assertEquals(1, ok(h.call(P, "getExerciseRecordCount", "{}")).getInt("count"));
            ok(h.call(P, "clearExerciseRecords", "{}"));
            assertEquals(0, ok(h.call(P, "getExerciseRecordCount", "{}")).getInt("count"));

            // Installs one labelled user app and one system app. Only includeSystemApps true
            // returns the system one, and appName comes from the label.
            host(h, "{\"host\":\"installApp\",\"packageName\":\"com.example.user\",\"label\":\"用户应用\"}");
            host(h, "{\"host\":\"installApp\",\"packageName\":\"com.example.sys\",\"system\":true}");
            String user = ok(h.call(P, "getInstalledApps", "{}")).getJSONArray("apps").toString();
            String all = ok(h.call(P, "getInstalledApps", "{\"includeSystemApps\":true}")).getJSONArray("apps").toString();
            assertTrue(user.contains("\"appName\":\"用户应用\"") && !user.contains("com.example.sys"));
            assertTrue(all.contains("com.example.user") && all.contains("com.example.sys"));
        }
    }

    @Test
    public void microphonePermissionRecordingAndError() throws Exception {
        try (AppHarness h = AppHarness.launch()) {
            // Before any request the microphone permission reads prompt.
            assertEquals("prompt", ok(h.call(P, "checkMicrophonePermission", "{}")).getString("recordAudio"));
            String id = h.post(P, "requestMicrophonePermission", "{}");
            answer(h, true);
            assertEquals("granted", ok(h.awaitReply(id, 5000)).getString("recordAudio"));

            // Before tracking starts, recording fails. awaitAdvancing moves the clock so the
            // delayed retries can run and the failure reply arrives.
            id = h.post(P, "startMicrophoneRecording", "{}");
            assertEquals("RECORDING_FAILED", code(awaitAdvancing(h, id))); // after two retries, 400 ms apart

            h.grant(TRACKING_PERMS);
            ok(h.call(P, "startTracking", "{}"));
            h.pump();
            // Listening starts before recording, so the error event below is captured.
            List<JSONObject> errors = h.listen(P, "recordingError");
            assertEquals("RECORDING", ok(h.call(P, "startMicrophoneRecording", "{}")).getString("status"));
            assertEquals("RECORDING", ok(h.call(P, "getMicrophoneRecordingStatus", "{}")).getString("status"));
            // discard false keeps the recording: the returned uri names an .m4a file on disk.
            JSONObject stopped = ok(h.call(P, "stopMicrophoneRecording", "{\"discard\":false}"));
            assertEquals("INACTIVE", stopped.getString("status"));
            File file = new File(Uri.parse(stopped.getString("uri")).getPath());
            assertTrue(file.isFile() && file.getName().endsWith(".m4a"));
            assertEquals("INACTIVE", ok(h.call(P, "getMicrophoneRecordingStatus", "{}")).getString("status"));

            ok(h.call(P, "startMicrophoneRecording", "{}"));
            // One host microphone error emits exactly one recordingError event and leaves the
            // recorder inactive.
            host(h, "{\"host\":\"micError\"}");
            assertEquals(1, errors.size());
            assertTrue(errors.get(0).getString("message").startsWith("麦克风录音异常"));
            assertEquals("INACTIVE", ok(h.call(P, "getMicrophoneRecordingStatus", "{}")).getString("status"));
        }
    }
}
