/*
 * Drives the app under Robolectric the way the device and the web page would, so that a calls file
 * of JSON steps can be replayed against it. launch or launchWithoutConsent builds the harness,
 * which resets the app's static flags, and then brings MainActivity up. After that, post injects
 * plugin calls into the bridge's androidBridge JavaScript interface. pump idles the main looper,
 * creates or stops the services the app started, and sorts the scripts the bridge evaluated into
 * replies keyed by callbackId or into listener event lists. step dispatches one calls-file entry
 * either as a plugin call or to host(), which handles built-in steps and otherwise asks each area
 * handler in turn.
 */
package cc.fss.sport.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import cc.fss.capacitor.emas.Emas;
import cc.fss.sport.MainActivity;
import cc.fss.sport.MainApplication;
import cc.fss.sport.PrivacyPolicyActivity;
import cc.fss.sport.stub.gateway.HttpsRedirect;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the app under Robolectric, as Android would: launches the launcher
 * activity, then the activity it starts, creates the services the app starts, answers runtime
 * permission requests, and plays the web page's part through Capacitor's "androidBridge".
 */
public final class AppHarness implements AutoCloseable {

    /**
     * Prefix of the scripts the bridge evaluates to deliver a message. collect() strips it and the
     * trailing ")" to get the JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    /** Where screenshots go; null leaves screens unshot (tests). */
    public static File screenDir;
    /** Where replies and events are printed; null prints nothing (tests). */
    public static PrintStream out;

    /**
     * Shared with the area handlers through app(). Permission grants and started-service tracking
     * go through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    /**
     * Replies by callbackId, waiting for awaitReply to remove them. An unclaimed reply stays in
     * the map.
     */
    private final Map<String, JSONObject> replies = new HashMap<>();
    /**
     * Event lists keyed by the callbackId of their addListener call. An id found here is treated
     * as an event, never as a reply.
     */
    private final Map<String, List<JSONObject>> listeners = new HashMap<>();
    private final Map<String, String> listenerNames = new HashMap<>();
    /**
     * Keyed by service class, so a second start of the same service reuses its controller.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * The request answered last, kept so that answerPermissionRequest waits for a newer one
     * instead of answering the same request twice.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Ids start at 1 and rise by one with each post.
     */
    private int nextCallbackId = 1;
    /**
     * Counter behind the two-digit prefix of screenshot file names.
     */
    private int screens;

    private AppHarness() {
        // Each launch stands for a new process: Robolectric keeps the app's static state between tests
        ReflectionHelpers.setStaticField(Emas.class, "apmStarted", false);
        ReflectionHelpers.setStaticField(MainApplication.class, "pushInitialized", false);
        // the monitoring servers' https addresses go to the stand-in on loopback, never out
        HttpsRedirect.install();
        // install time grants the app its own signature permission (the manifest's, used below Android 13)
        grant(app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
        // Android log output goes to the same stream as the harness's printed lines.
        ShadowLog.stream = out;
        // Bridge.isMinimumWebViewInstalled() reads the WebView package, null under Robolectric
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The returned scripts are discarded, so nothing recorded before this point is collected
        // as a reply.
        RecordingShadowWebView.take();
    }

    /** Launcher first: the privacy dialog is accepted when it shows, then MainActivity starts. */
    public static AppHarness launch() throws Exception {
        AppHarness h = new AppHarness();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(h.app, PrivacyPolicyActivity.class);
        ActivityController<PrivacyPolicyActivity> privacy =
                Robolectric.buildActivity(PrivacyPolicyActivity.class, launcher).setup();
        // If the activity already finished during setup, there is no dialog to shoot or accept.
        if (!privacy.get().isFinishing()) {
            h.screenshot(privacy.get(), "privacy");
            privacy.get().findViewById(cc.fss.sport.R.id.btn_accept).performClick();
        }
        // Pumps so the click's posted work runs and the started activity is recorded before it is
        // read.
        h.pump();
        Intent next = shadowOf(h.app).getNextStartedActivity();
        // No started activity, or one other than MainActivity, fails the launch.
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new IllegalStateException("launcher did not open MainActivity: " + next);
        }
        // The launcher is torn down before MainActivity is built from the recorded intent.
        privacy.pause().stop().destroy();
        h.startMain(next);
        return h;
    }

    /** MainActivity built directly, with no consent stored. */
    public static AppHarness launchWithoutConsent() throws Exception {
        AppHarness h = new AppHarness();
        h.startMain(new Intent(h.app, MainActivity.class));
        return h;
    }

    private void startMain(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible. pump
        // then runs the bridge's posted start-up work before the screenshot.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        pump();
        screenshot(main.get(), "main");
    }

    public Application app() {
        return app;
    }

    public MainActivity activity() {
        return main.get();
    }

    public ActivityController<MainActivity> mainController() {
        return main;
    }

    public Bridge bridge() {
        return main.get().getBridge();
    }

    /** Posts a plugin call as the page does and returns its callbackId without waiting. */
    public String post(String pluginId, String methodName, String optionsJson) throws Exception {
        // Post-increment, so the first call gets "1" and the next gets "2".
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", new JSONObject(optionsJson == null ? "{}" : optionsJson));
        MessageHandler handler =
                (MessageHandler) shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge");
        // This only queues the call. The reply appears in replies once a later pump() collects it.
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Posts a plugin call and waits (up to 10 s) for its reply. */
    public JSONObject call(String pluginId, String methodName, String optionsJson) throws Exception {
        return awaitReply(post(pluginId, methodName, optionsJson), 10_000);
    }

    public JSONObject awaitReply(String callbackId, long timeoutMs) throws Exception {
        // Each round pumps and then sleeps 10 ms of real time, so both main-looper work and
        // background threads can produce the reply. With 10000 ms that is about a thousand rounds.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            JSONObject reply = replies.remove(callbackId);
            if (reply != null) {
                return reply;
            }
            // The deadline is checked after the lookup, so a reply that is already waiting is
            // returned even when timeoutMs is 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no reply for callback " + callbackId);
            }
            Thread.sleep(10);
        }
    }

    /** Registers a listener as the page's addListener does; the list receives each event's data. */
    public List<JSONObject> listen(String pluginId, String eventName) throws Exception {
        // The addListener call gets its own callbackId, and later events carry that same id, which
        // is why the list is stored under it.
        String callbackId = post(pluginId, "addListener", new JSONObject().put("eventName", eventName).toString());
        // A synchronized list, so a caller on another thread can read it while pumps append to it.
        List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
        listeners.put(callbackId, events);
        listenerNames.put(callbackId, pluginId + "." + eventName);
        // The id is registered in listeners before pumping, so every message the bridge sends for
        // this id, from the first one on, goes to the event list.
        pump();
        return events;
    }

    /** Runs due main-looper work, creates started services, and collects replies and events. */
    public void pump() {
        // Three rounds let looper work that starts a service, and the work that service posts in
        // turn, settle before collecting.
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
        }
        collect();
    }

    /** Advances the simulated clock by ms with the main looper running, then pumps. */
    public void advance(long ms) {
        // idleFor moves the simulated clock and runs delayed messages as they fall due. For
        // example, 5000 ms fires a task posted with a 3000 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    public void grant(String... permissions) {
        // This changes what permission checks report. It does not answer a pending request.
        shadowOf(app).grantPermissions(permissions);
    }

    public void deny(String... permissions) {
        shadowOf(app).denyPermissions(permissions);
    }

    /** Answers the activity's last runtime permission request, as the user would; {@code others} get the other answer. */
    public void answerPermissionRequest(boolean grant, String... others) throws Exception {
        ShadowActivity shadow = shadowOf((Activity) main.get());
        long end = System.currentTimeMillis() + 10_000;
        ShadowActivity.PermissionsRequest request;
        // Loops until there is a request that differs from the one answered last, pumping between
        // checks. Ten seconds of real time without one fails.
        while ((request = shadow.getLastRequestedPermission()) == null || request == answered) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no permission request");
            }
            pump();
            Thread.sleep(10);
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            // XOR with membership in others. For example, grant=false with others=[CAMERA] grants
            // CAMERA and denies the rest.
            boolean granted = grant != Arrays.asList(others).contains(permission);
            if (granted) {
                grant(permission);
            } else {
                deny(permission);
            }
            // results matches requestedPermissions by index, as onRequestPermissionsResult
            // expects.
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Android clears this flag before it delivers the result; without it a later request is refused
        ReflectionHelpers.setField(main.get(), "mHasCurrentPermissionsRequest", false);
        // The answer is delivered straight to the activity, with the request's own code.
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pump();
    }

    @SuppressWarnings("unchecked")
    private void runServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(cls);
                if (controller == null) {
                    // Each class is created once. A service started twice gets onCreate once and
                    // onStartCommand twice.
                    controller = Robolectric.buildService(cls, intent).create();
                    services.put(cls, controller);
                }
                // Every start uses flags 0 and startId 1.
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            destroyService(intent.getComponent());
        }
        // Iterates over a copy because destroyService removes entries from services.
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                destroyService(new ComponentName(app, controller.get().getClass()));
            }
        }
    }

    private void destroyService(ComponentName component) {
        // Matches by class name, so a stop for a service the harness never created does nothing.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (cls.getName().equals(component.getClassName())) {
                // The controller is removed and destroyed together, so later rounds never reuse
                // it.
                services.remove(cls).destroy();
            }
        }
    }

    private void collect() {
        // Scripts without the FROM_NATIVE prefix are skipped.
        for (String script : RecordingShadowWebView.take()) {
            if (!script.startsWith(FROM_NATIVE)) {
                continue;
            }
            try {
                // Drops the prefix and the final character, so
                // "window.Capacitor.fromNative({...})" leaves "{...}".
                JSONObject message = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                String callbackId = message.optString("callbackId");
                List<JSONObject> events = listeners.get(callbackId);
                // Listener ids are checked first. An event without a data object is recorded as an
                // empty object, so the list still counts it.
                if (events != null) {
                    JSONObject data = message.optJSONObject("data");
                    events.add(data != null ? data : new JSONObject());
                    print("EVENT " + listenerNames.get(callbackId) + " " + message.opt("data"));
                } else {
                    // A later reply with the same id overwrites an unclaimed earlier one.
                    replies.put(callbackId, message);
                    // Failed replies print ERROR with the error field instead of data.
                    print("REPLY " + message.optString("pluginId") + "." + message.optString("methodName") + " "
                            + (message.optBoolean("success") ? message.opt("data") : "ERROR " + message.opt("error")));
                }
            } catch (Exception e) {
                print("UNPARSED " + script);
            }
        }
    }

    /** Runs one step of a calls file: a host step, or a plugin call whose reply is printed. */
    public void step(JSONObject step) throws Exception {
        if (step.has("host")) {
            host(step);
            return;
        }
        String pluginId = step.getString("pluginId");
        String methodName = step.getString("methodName");
        JSONObject options = step.optJSONObject("options");
        print("CALL " + pluginId + "." + methodName + " " + (options != null ? options : "{}"));
        // addListener goes through listen() so its events are captured. noWait posts and returns
        // at once. Any other call blocks for its reply, for 10 s unless timeoutMs is given.
        if ("addListener".equals(methodName)) {
            listen(pluginId, options.getString("eventName"));
        } else if (step.optBoolean("noWait")) {
            post(pluginId, methodName, options != null ? options.toString() : "{}");
        } else {
            awaitReply(post(pluginId, methodName, options != null ? options.toString() : "{}"),
                    step.optLong("timeoutMs", 10_000));
        }
    }

    private void host(JSONObject step) throws Exception {
        String name = step.getString("host");
        // The step is printed before dispatch, so the log shows it even when it then throws.
        print("HOST " + step);
        switch (name) {
            case "wait":
                // "wait" moves simulated time. "sleep" passes real time so background threads run,
                // and then pumps.
                advance(step.getLong("ms"));
                return;
            case "sleep":
                Thread.sleep(step.getLong("ms"));
                pump();
                return;
            case "grant":
                grant(strings(step.getJSONArray("permissions")));
                return;
            case "deny":
                deny(strings(step.getJSONArray("permissions")));
                return;
            case "answerPermissions":
                // Every permission in the request gets the same answer, because no others are
                // passed.
                answerPermissionRequest(step.optBoolean("grant", true));
                return;
            case "screenshot":
                screenshot(main.get(), step.optString("name", "screen"));
                return;
            case "back":
                main.get().getOnBackPressedDispatcher().onBackPressed();
                pump();
                return;
            case "background":
                // "background" takes MainActivity to stopped. "foreground" brings it back through
                // restart and resume.
                main.pause().stop();
                pump();
                return;
            case "foreground":
                main.restart().resume();
                pump();
                return;
            default:
                // Handlers are tried in this order and the first one to return true wins. ApmHost,
                // CrashHost and ExerciseHost return false for names they do not know. A step that
                // none of the handlers claims throws.
                if (GatewayHost.handle(this, step) || PushHost.handle(this, step) || ApmHost.handle(this, step) || CrashHost.handle(this, step)
                        || MemHost.handle(this, step) || ExerciseHost.handle(this, step)
                        || RingHost.handle(this, step)) {
                    pump();
                    return;
                }
                throw new IllegalArgumentException("unknown host step: " + step);
        }
    }

    private static String[] strings(JSONArray array) throws Exception {
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.getString(i);
        }
        return result;
    }

    private void screenshot(Activity activity, String name) {
        // Without a directory, nothing is drawn and the screen counter does not advance.
        if (screenDir == null) {
            return;
        }
        View view = activity.getWindow().getDecorView();
        // A view that has not been laid out gets a width of 1080 and is measured with at most 1920
        // of height. Its measured height, at least 1, then becomes the bitmap height.
        int width = view.getWidth() > 0 ? view.getWidth() : 1080;
        int height = view.getHeight() > 0 ? view.getHeight() : 1920;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, width, view.getMeasuredHeight());
            height = Math.max(1, view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills the bitmap with opaque white before drawing, so areas the view leaves undrawn are
        // saved white.
        bitmap.eraseColor(0xFFFFFFFF);
        view.draw(new Canvas(bitmap));
        screenDir.mkdirs();
        // The counter comes before the name so files sort in shot order. For example, the third
        // shot named main is 03-main.png.
        File file = new File(screenDir, String.format("%02d-%s.png", ++screens, name));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            print("SCREEN " + file.getPath());
        } catch (Exception e) {
            print("SCREEN failed " + e);
        }
    }

    void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    @Override
    public void close() {
        // Services are destroyed first, then the activity, and a final pump runs any posted
        // teardown work.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        // Skipped when MainActivity was never built or is already destroyed.
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        pump();
    }

    /** The WebView the bridge drives. */
    public WebView webView() {
        return bridge().getWebView();
    }
}
