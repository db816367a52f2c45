/*
 * Exposes exercise tracking to JavaScript as a Capacitor plugin: most plugin methods hand their
 * PluginCall straight to one ExerciseTracking instance built in load, and that instance gets a
 * back-reference so it can reach this plugin. Tracking permissions are requested by alias and
 * answered in a permission callback, which either resolves the call itself or turns the granted
 * states into a synthesized result for the implementation. A microphone start runs as a retry
 * chain on the main handler, guarded by a volatile generation counter that every start and stop
 * bumps. Stats, countdown and recording-error events are packed into JSObjects and sent through
 * notifyListeners.
 */
package cc.fss.walking.exercise;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cc.fss.capacitor.emas.EmasNativeLog;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "ExerciseTracking",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        ),
        @Permission(
            alias = "activityRecognition",
            strings = {
                "android.permission.ACTIVITY_RECOGNITION"
            }
        ),
        @Permission(
            alias = "microphone",
            strings = {
                Manifest.permission.RECORD_AUDIO
            }
        )
    }
)
public class ExerciseTrackingPlugin extends Plugin {

    // Only results with this code are forwarded by handleRequestPermissionsResult.
    // trackingPermissionCallback also passes it when handing its synthesized result to the
    // implementation, so both paths look the same to ExerciseTracking.
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    // Assigned once in load. Every plugin method below dereferences it.
    private ExerciseTracking implementation;
    // Bound to the main looper. Microphone retry attempts and recording-error events are posted
    // here, so they run on the main thread rather than on the thread that made the call.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Only equality with a captured value matters. Wrapping past Integer.MAX_VALUE to
    // Integer.MIN_VALUE therefore still marks older chains as stale.
    private volatile int microphoneStartGeneration = 0;

    @Override
    public void load() {
        super.load();
        implementation = new ExerciseTracking(getContext());
        // Linked back after construction so the implementation can call requestTrackingPermissions
        // and the send methods on this plugin.
        implementation.setPlugin(this);
    }

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");
        JSObject ret = new JSObject();
        // value is null when the JS side omits it. It is passed to the implementation as is, and
        // the result is returned under the same key.
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    @PluginMethod
    public void startTracking(PluginCall call) {
        // The current activity goes along with the call. This method never answers the call
        // itself; the implementation owns resolving or rejecting it.
        implementation.startTracking(call, getActivity());
    }

    @PluginMethod
    public void requestPermissionsForTracking(PluginCall call) {
        implementation.requestPermissionsForTracking(call, getActivity());
    }

    /**
     * 检查定位是否开启
     */
    @PluginMethod
    public void isLocationEnabled(PluginCall call) {
        implementation.isLocationEnabled(call);
    }

    /**
     * 处理权限结果
     */
    @Override
    protected void handleRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results with any other request code end after the base-class handling above.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        // Capacitor routes request-code results only to @NativePlugin plugins, so this gets no saved
        // call; the tracking requests are answered in trackingPermissionCallback.
        PluginCall savedCall = getSavedCall();
        // savedCall is passed on even when it is null, as the comment above describes.
        implementation.handleRequestPermissionsResult(requestCode, permissions, grantResults, savedCall);
    }

    // Capacitor 只把 requestCode 形式的权限结果交给 @NativePlugin 插件，这里改用别名请求 + @PermissionCallback
    void requestTrackingPermissions(PluginCall call, String... aliases) {
        // Capacitor keeps the call and invokes trackingPermissionCallback with it once the user
        // has answered the dialog for all listed aliases.
        requestPermissionForAliases(aliases, call, "trackingPermissionCallback");
    }

    @PermissionCallback
    private void trackingPermissionCallback(PluginCall call) {
        // For example, on API 28 activity is true even though the activityRecognition grant was
        // never requested.
        boolean activity = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q // Android 10 以下无需活动识别权限
                || getPermissionState("activityRecognition") == PermissionState.GRANTED;
        // A request made through requestPermissionsForTracking is answered here with the
        // activity-recognition result only. Location does not enter that answer.
        if ("requestPermissionsForTracking".equals(call.getMethodName())) {
            call.resolve(new JSObject().put("granted", activity));
            return;
        }
        // For any other method, both aliases must be granted. Example: on API 30 with location
        // granted but activity recognition denied, granted is false and the implementation
        // receives PERMISSION_DENIED.
        boolean granted = activity && getPermissionState("location") == PermissionState.GRANTED;
        // The two states collapse into a single grantResults entry with an empty permissions
        // array. The implementation sees one granted or denied value under
        // LOCATION_PERMISSION_REQUEST_CODE, together with the original call.
        implementation.handleRequestPermissionsResult(LOCATION_PERMISSION_REQUEST_CODE, new String[0],
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }, call);
    }

    @PluginMethod
    public void stopTracking(PluginCall call) {
        try {
            // Pending microphone retries are invalidated before tracking stops. Any failure here
            // is swallowed, so the stop request still reaches the implementation.
            cancelPendingMicrophoneStart();
        } catch (Throwable ignored) {
        }
        implementation.stopTracking(call);
    }

    @PluginMethod
    public void setMuted(PluginCall call) {
        implementation.setMuted(call);
    }

    @PluginMethod
    public void getCurrentStats(PluginCall call) {
        implementation.getCurrentStats(call);
    }

    @PluginMethod
    public void isTracking(PluginCall call) {
        implementation.isTracking(call);
    }

    // ========== 验证相关方法 ==========

    @PluginMethod
    public void checkVerificationStatus(PluginCall call) {
        // This method and each forwarding method after it up to getInstalledApps pass the call on
        // unchanged. Answering it is left to the implementation.
        implementation.checkVerificationStatus(call);
    }

    @PluginMethod
    public void forceVerificationForDev(PluginCall call) {
        implementation.forceVerificationForDev(call);
    }

    @PluginMethod
    public void getDevForceVerificationStatus(PluginCall call) {
        implementation.getDevForceVerificationStatus(call);
    }

    @PluginMethod
    public void resetVerificationStatus(PluginCall call) {
        implementation.resetVerificationStatus(call);
    }

    @PluginMethod
    public void getReviewTimeoutAt(PluginCall call) {
        implementation.getReviewTimeoutAt(call);
    }

    /**
     * 确认验证超时
     */
    @PluginMethod
    public void confirmVerificationTimeout(PluginCall call) {
        implementation.confirmVerificationTimeout(call);
    }

    // ========= 通知标记管理方法 =========

    @PluginMethod
    public void setVerificationRequiredNotified(PluginCall call) {
        implementation.setVerificationRequiredNotified(call);
    }

    // ========= 验证结果管理方法 =========

    /**
     * 设置验证结果
     */
    @PluginMethod
    public void setVerificationResult(PluginCall call) {
        implementation.setVerificationResult(call);
    }

    // ========== 运动类型管理方法 ==========

    /**
     * 设置运动类型
     */
    @PluginMethod
    public void setExerciseType(PluginCall call) {
        implementation.setExerciseType(call);
    }

    /**
     * 设置验证照片
     */
    @PluginMethod
    public void setVerificationPhoto(PluginCall call) {
        implementation.setVerificationPhoto(call);
    }

    // ========== 运动类型管理方法 ==========

    /**
     * 获取存储的运动类型列表
     */
    @PluginMethod
    public void getExerciseTypes(PluginCall call) {
        implementation.getExerciseTypes(call);
    }

    /**
     * 设置运动类型列表
     */
    @PluginMethod
    public void setExerciseTypes(PluginCall call) {
        implementation.setExerciseTypes(call);
    }

    /**
     * 重置运动类型到默认值
     */
    @PluginMethod
    public void resetExerciseTypes(PluginCall call) {
        implementation.resetExerciseTypes(call);
    }

    // ========== 运动记录管理方法 ==========

    /**
     * 保存运动记录
     */
    @PluginMethod
    public void saveExerciseRecord(PluginCall call) {
        implementation.saveExerciseRecord(call);
    }

    /**
     * 获取运动记录列表
     */
    @PluginMethod
    public void getExerciseRecords(PluginCall call) {
        implementation.getExerciseRecords(call);
    }

    /**
     * 获取运动记录总数
     */
    @PluginMethod
    public void getExerciseRecordCount(PluginCall call) {
        implementation.getExerciseRecordCount(call);
    }

    /**
     * 删除运动记录
     */
    @PluginMethod
    public void deleteExerciseRecord(PluginCall call) {
        implementation.deleteExerciseRecord(call);
    }

    /**
     * 清空所有运动记录
     */
    @PluginMethod
    public void clearExerciseRecords(PluginCall call) {
        implementation.clearExerciseRecords(call);
    }

    // ========== 系统应用查询相关方法 ==========

    /**
     * 获取已安装的应用列表
     */
    @PluginMethod
    public void getInstalledApps(PluginCall call) {
        implementation.getInstalledApps(call);
    }

    // ========== 麦克风单独权限与录音 ==========

    @PluginMethod
    public void checkMicrophonePermission(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            // If reading the state throws, the catch falls back to prompt, so the call is still
            // resolved with a value.
            PermissionState state = getPermissionState("microphone");
            ret.put("recordAudio", permissionStateToString(state));
        } catch (Throwable t) {
            Log.w("ExerciseTrackingPlugin", "checkMicrophonePermission failed", t);
            ret.put("recordAudio", "prompt");
        }
        safeResolve(call, ret);
    }

    @PluginMethod
    public void requestMicrophonePermission(PluginCall call) {
        try {
            // Avoid calling requestPermissionForAlias when already granted.
            PermissionState state = getPermissionState("microphone");
            if (state == PermissionState.GRANTED) {
                JSObject ret = new JSObject();
                ret.put("recordAudio", "granted");
                safeResolve(call, ret);
                return;
            }
            // If the permission is not yet granted, Capacitor shows the prompt and later calls
            // microphonePermissionCallback with this same call, which resolves it.
            requestPermissionForAlias("microphone", call, "microphonePermissionCallback");
        } catch (Throwable t) {
            // A failure here resolves the call as denied rather than rejecting it.
            Log.w("ExerciseTrackingPlugin", "requestMicrophonePermission failed", t);
            JSObject ret = new JSObject();
            ret.put("recordAudio", "denied");
            safeResolve(call, ret);
        }
    }

    @PermissionCallback
    public void microphonePermissionCallback(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            PermissionState state = getPermissionState("microphone");
            ret.put("recordAudio", permissionStateToString(state));
        } catch (Throwable t) {
            // Here a failure reads as denied, whereas checkMicrophonePermission falls back to
            // prompt.
            ret.put("recordAudio", "denied");
        }
        safeResolve(call, ret);
    }

    @PluginMethod
    public void startMicrophoneRecording(PluginCall call) {
        // Each start takes a fresh generation. Example: start A takes 1, fails and schedules a
        // retry; start B takes 2 before that retry runs. A's retry then resolves INACTIVE while B
        // goes ahead.
        final int generation = ++microphoneStartGeneration;

        // Keep the call alive across delayed retries.
        try {
            // safeResolve and safeReject clear keep-alive on the first answer, so whichever
            // attempt finishes the chain releases the call.
            call.setKeepAlive(true);
        } catch (Throwable ignored) {
        }

        startMicrophoneRecordingWithRetry(call, 0, generation);
    }

    // Bumping the counter invalidates every in-flight retry chain without tracking the posted
    // runnables. Starts and stops bump it on the plugin thread while retries read it on the main
    // thread, so the field is volatile, and the check-then-start of an attempt and the
    // cancel-then-stop of a stop hold the plugin's lock.
    private void cancelPendingMicrophoneStart() {
        microphoneStartGeneration++;
    }

    // At most three attempts run: attempt 0 on the calling thread, then attempts 1 and 2 on the
    // main thread, each 400 ms after the previous failure. Success resolves RECORDING. After the
    // third failure, or once the generation has moved on, the call is rejected with
    // RECORDING_FAILED.
    private synchronized void startMicrophoneRecordingWithRetry(PluginCall call, int attempt, int generation) {
        // A stop or a newer start has happened since this chain began. The chain ends with
        // INACTIVE instead of starting the microphone.
        if (generation != microphoneStartGeneration) {
            JSObject ret = new JSObject();
            ret.put("status", "INACTIVE");
            safeResolve(call, ret);
            return;
        }
        try {
            implementation.startMicrophoneRecordingOrThrow();
            JSObject ret = new JSObject();
            ret.put("status", "RECORDING");
            safeResolve(call, ret);
        } catch (Throwable t) {
            // The generation is checked again after a failed attempt. If it has changed, no retry
            // is scheduled and the call is rejected.
            if (attempt < 2 && generation == microphoneStartGeneration) {
                Log.w("ExerciseTrackingPlugin", "start microphone failed, retry " + (attempt + 1), t);
                try {
                    mainHandler.postDelayed(() -> startMicrophoneRecordingWithRetry(call, attempt + 1, generation), 400);
                    return;
                } catch (Throwable ignored) {
                    // If postDelayed fails for any reason, fall through and reject instead of crashing.
                }
            }
            // t.getMessage() may be null. In that case safeReject uses the code as the message.
            safeReject(call, "RECORDING_FAILED", t.getMessage());
        }
    }

    @PluginMethod
    public synchronized void stopMicrophoneRecording(PluginCall call) {
        // Bumped before stopping so that a retry already posted to the main handler resolves
        // INACTIVE instead of starting recording again after this stop.
        cancelPendingMicrophoneStart();
        try {
            implementation.stopMicrophoneRecording(call);
        } catch (Throwable t) {
            // Stop failures never reach JavaScript as errors. The call is still resolved as
            // INACTIVE.
            Log.w("ExerciseTrackingPlugin", "stop microphone failed (ignored)", t);
            JSObject ret = new JSObject();
            ret.put("status", "INACTIVE");
            safeResolve(call, ret);
        }
    }

    @PluginMethod
    public void getMicrophoneRecordingStatus(PluginCall call) {
        try {
            // If the implementation throws, the call is resolved as INACTIVE instead of being
            // rejected.
            implementation.getMicrophoneRecordingStatus(call);
        } catch (Throwable t) {
            JSObject ret = new JSObject();
            ret.put("status", "INACTIVE");
            safeResolve(call, ret);
        }
    }

    // Both helpers ignore a null call and swallow exceptions from resolve or reject, so a call
    // that was already completed cannot crash the plugin.
    // A kept-alive call (startMicrophoneRecording) is released by the bridge once it is answered.
    private void safeResolve(PluginCall call, JSObject ret) {
        if (call == null) return;
        try {
            call.setKeepAlive(false);
            // A null payload is sent as an empty object.
            call.resolve(ret == null ? new JSObject() : ret);
        } catch (Throwable t) {
            Log.w("ExerciseTrackingPlugin", "call.resolve failed (ignored)", t);
        }
    }

    private void safeReject(PluginCall call, String code, String message) {
        if (call == null) return;
        try {
            call.setKeepAlive(false);
            // Example: safeReject(call, "RECORDING_FAILED", null) rejects with the message
            // RECORDING_FAILED.
            call.reject(code, message == null ? code : message);
        } catch (Throwable t) {
            Log.w("ExerciseTrackingPlugin", "call.reject failed (ignored)", t);
        }
    }

    // Produces the strings the JS side receives under recordAudio. A null state and any state not
    // listed, such as PROMPT, read as prompt.
    private String permissionStateToString(PermissionState state) {
        if (state == null) return "prompt";
        if (state == PermissionState.GRANTED) return "granted";
        if (state == PermissionState.DENIED) return "denied";
        if (state == PermissionState.PROMPT_WITH_RATIONALE) return "prompt-with-rationale";
        return "prompt";
    }

    // ========== 事件发送 ==========

    public void sendMicrophoneRecordingError(String message) {
        // Posted to the main thread, so this method returns at once. A null message is replaced
        // with a built-in default text before the recordingError event is sent.
        mainHandler.post(() -> {
            try {
                JSObject data = new JSObject();
                data.put("message", message == null ? "麦克风录音失败" : message);
                notifyListeners("recordingError", data);
            } catch (Throwable t) {
                android.util.Log.e("ExerciseTrackingPlugin", "Error sending microphone error", t);
            }
        });
    }

    // Runs on whichever thread calls it, unlike sendMicrophoneRecordingError. If stats or either
    // of its lists is null, the NullPointerException is caught below and this update is dropped
    // after logging.
    public void sendStatsUpdate(ExerciseStats stats, long startTime) {
        try {
            JSObject statsData = new JSObject();
            statsData.put("distance", stats.distance);
            statsData.put("duration", stats.duration);
            statsData.put("calories", stats.calories);
            statsData.put("pace", stats.pace);
            statsData.put("stepFrequency", stats.stepFrequency);
            statsData.put("stepStride", stats.stepStride);
            statsData.put("gpsAccuracy", stats.gpsAccuracy);
            statsData.put("gpsSignal", stats.gpsSignal);
            // startTime comes from the caller's argument, not from stats.
            statsData.put("startTime", startTime);

            // 验证相关字段
            statsData.put("requiresVerification", stats.requiresVerification);
            statsData.put("verificationProb", stats.verificationProb);
            statsData.put("verificationRequiredAt", stats.verificationRequiredAt);
            statsData.put("verificationTimeoutAt", stats.verificationTimeoutAt);
            statsData.put("isVerificationTimeout", stats.isVerificationTimeout);
            statsData.put("isVerificationTimeoutConfirmed", stats.isVerificationTimeoutConfirmed);
            statsData.put("verificationTimeoutCountdown", stats.verificationTimeoutCountdown);

            // 通知标记
            statsData.put("isVerificationRequiredNotified", stats.isVerificationRequiredNotified);
            statsData.put("verificationRequiredNotifiedAt", stats.verificationRequiredNotifiedAt);

            // 验证结果相关
            statsData.put("verificationTime", stats.verificationTime);
            statsData.put("verificationResult", stats.verificationResult);
            statsData.put("verificationFailureReason", stats.verificationFailureReason);

            // 其他相关
            statsData.put("isStudentMode", stats.isStudentMode);
            statsData.put("exerciseType", stats.exerciseType);
            statsData.put("verificationPhoto", stats.verificationPhoto);

            // 自定义数组：按分钟统计
            JSONArray minuteStatsArray = new JSONArray();
            // Each minute entry keeps the same field names as the stats object. JSONObject.put
            // throws JSONException for a NaN or infinite double, and the catch below turns that
            // into a dropped update.
            for (ExerciseStats.MinuteStats minuteStat : stats.minuteStats) {
                JSONObject minuteObj = new JSONObject();
                minuteObj.put("timestamp", minuteStat.timestamp);
                minuteObj.put("steps", minuteStat.steps);
                minuteObj.put("distance", minuteStat.distance);
                minuteObj.put("pace", minuteStat.pace);
                minuteObj.put("frequency", minuteStat.frequency);
                minuteObj.put("stride", minuteStat.stride);
                minuteObj.put("speed", minuteStat.speed);
                minuteStatsArray.put(minuteObj);
            }
            statsData.put("minuteStats", minuteStatsArray);

            // 自定义数组：位置历史
            JSONArray locationHistoryArray = new JSONArray();
            // The whole location list is serialized on every update, so payload size follows the
            // list's length.
            for (ExerciseStats.LocationPoint location : stats.locationHistory) {
                JSONObject locationObj = new JSONObject();
                locationObj.put("latitude", location.latitude);
                locationObj.put("longitude", location.longitude);
                locationObj.put("timestamp", location.timestamp);
                locationObj.put("speed", location.speed);
                locationObj.put("isMock", location.isMock);
                locationHistoryArray.put(locationObj);
            }
            statsData.put("locationHistory", locationHistoryArray);

            // 发送数据
            notifyListeners("onStatsUpdate", statsData);
        } catch (Exception e) {
            // The failure is logged to both the Android log and EmasNativeLog. Listeners receive
            // nothing for this update.
            android.util.Log.e("ExerciseTrackingPlugin", "Error sending stats update", e);
            EmasNativeLog.error("ExerciseTracking", "stats.broadcast.failed", e);
        }
    }

    // Sent synchronously on the calling thread. The countdown value is passed through unchanged,
    // and failures are logged the same way as stats failures.
    public void sendCountdownUpdate(int countdown, boolean isTimeout) {
        try {
            JSObject data = new JSObject();
            data.put("countdown", countdown);
            data.put("isTimeout", isTimeout);
            notifyListeners("onCountdownUpdate", data);
        } catch (Exception e) {
            android.util.Log.e("ExerciseTrackingPlugin", "Error sending countdown update", e);
            EmasNativeLog.error("ExerciseTracking", "countdown.broadcast.failed", e);
        }
    }

}
