/*
 * Plays the device's side of the exercise features through Robolectric's shadows: location
 * providers, a step counter, GPS fixes timed by the simulated clock, the text-to-speech engine,
 * the tracking service's microphone recorder, and installed packages. handle maps each host name
 * to one static helper and returns false for names it does not know, so AppHarness can try its
 * next handler. The steps that feed data to the app, steps and route, pump or advance the harness,
 * so the app's listeners run before the next step.
 */
package cc.fss.sport.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import cc.fss.walking.exercise.ExerciseForegroundServiceAndroid;
import java.lang.reflect.Field;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Host steps of the start command's calls file for the exercise area: the device's GPS, step
 * counter, text-to-speech engine and microphone, played through Robolectric's shadows.
 *   {"host":"locationEnabled","enabled":false}    GPS and network providers on/off
 *   {"host":"stepSensor"}                          the device has a step counter (before startTracking)
 *   {"host":"steps","total":1200}                  step counter reading (cumulative since boot)
 *   {"host":"route","points":[[lat,lon],..],"intervalMs":5000,"accuracy":5,"mock":false}
 *                                                  GPS fixes, one every intervalMs of simulated time
 *   {"host":"ttsReady"}                            the TTS engine finishes initialising
 *   {"host":"spoken"}                              prints what the TTS engine has spoken
 *   {"host":"micError"}                            the running MediaRecorder reports an error
 *   {"host":"installApp","packageName":"..","label":"..","system":false}   an installed app
 */
final class ExerciseHost {
    /**
     * Wall-clock time at simulated boot, fixed when the class loads. Adding elapsedRealtime to it
     * later gives a wall clock that moves with the simulated one. For example, a real time of
     * 1,000,000 ms with elapsedRealtime at 100 gives 999,900.
     */
    private static final long EPOCH_AT_BOOT = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    private ExerciseHost() {}

    static boolean handle(AppHarness h, JSONObject step) throws Exception {
        switch (step.getString("host")) {
            case "locationEnabled":
                locationEnabled(h, step.optBoolean("enabled", true));
                return true;
            case "stepSensor":
                addStepSensor(h);
                return true;
            case "steps":
                // The JSON number is narrowed to float, the sensor's value type.
                steps(h, (float) step.getDouble("total"));
                return true;
            case "route":
                route(h, step.getJSONArray("points"), step.optLong("intervalMs", 5000),
                        (float) step.optDouble("accuracy", 5), step.optBoolean("mock", false));
                return true;
            case "ttsReady":
                ttsReady();
                return true;
            case "spoken":
                h.print("SPOKEN " + spoken());
                return true;
            case "micError":
                micError();
                return true;
            case "installApp":
                // label defaults to the package name.
                installApp(h, step.getString("packageName"), step.optString("label", step.getString("packageName")),
                        step.optBoolean("system", false));
                return true;
            default:
                return false;
        }
    }

    static void locationEnabled(AppHarness h, boolean enabled) {
        // Both the application's and the activity's manager are set, so whichever one the app
        // checks gives the same answer.
        for (LocationManager lm : new LocationManager[] {
                h.app().getSystemService(LocationManager.class), h.activity().getSystemService(LocationManager.class)}) {
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
        }
    }

    static void addStepSensor(AppHarness h) {
        SensorManager sm = h.app().getSystemService(SensorManager.class);
        // The sensor is added only once, so repeated stepSensor steps do not create a second
        // counter.
        if (sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) == null) {
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        }
    }

    static void steps(AppHarness h, float total) {
        SensorManager sm = h.app().getSystemService(SensorManager.class);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // The event goes only to listeners registered at this moment. Its timestamp is real
        // nanoTime, not simulated time.
        shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {total})
                        .setTimestamp(System.nanoTime()).build());
        h.pump();
    }

    static void route(AppHarness h, JSONArray points, long intervalMs, float accuracy, boolean mock) throws Exception {
        // each context holds its own LocationManager: fixes go to the one the tracking service listens on
        ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
        // Falls back to the application's manager when no tracking service instance exists.
        LocationManager lm = (service != null ? service : h.app()).getSystemService(LocationManager.class);
        for (int i = 0; i < points.length(); i++) {
            JSONArray p = points.getJSONArray(i);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(p.getDouble(0));
            location.setLongitude(p.getDouble(1));
            location.setAccuracy(accuracy);
            location.setTime(EPOCH_AT_BOOT + SystemClock.elapsedRealtime()); // wall clock that follows the simulated one
            // Elapsed time also comes from the simulated clock, so it agrees with the time set
            // above.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            location.setMock(mock);
            shadowOf(lm).simulateLocation(location);
            // Each fix is followed by intervalMs of simulated time. For example, 3 points at 5000
            // ms span 15 s and run the app's timers between fixes.
            h.advance(intervalMs);
        }
    }

    static void ttsReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Calls the init listener of the last TextToSpeech created and reports SUCCESS.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    static java.util.List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Returns an empty list when no engine was ever created.
        return tts == null ? java.util.Collections.emptyList() : shadowOf(tts).getSpokenTextList();
    }

    static void installApp(AppHarness h, String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM marks the package as a system app; otherwise no flags are set.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(h.app().getPackageManager()).installPackage(info);
    }

    static void micError() throws Exception {
        Field field = ExerciseForegroundServiceAndroid.class.getDeclaredField("recorder");
        field.setAccessible(true);
        // Reads the tracking service's private recorder and fires its error listener with an
        // unknown-error code.
        MediaRecorder recorder = (MediaRecorder) field.get(ExerciseForegroundServiceAndroid.getInstance());
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
    }
}
