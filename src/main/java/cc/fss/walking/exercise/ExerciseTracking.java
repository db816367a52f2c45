/*
 * Connects the app's JavaScript plugin calls to a foreground tracking service and to one
 * SharedPreferences file, which holds saved records, exercise types, a dev verification switch,
 * the tracking flag and a crash snapshot. A start or stop request checks or requests permissions,
 * registers or unregisters the stats receiver, sends an action intent to the service and updates
 * the in-memory isTracking flag, which is mirrored into preferences. Most status and control
 * methods first call restoreTrackingStateIfNeeded, so a service that is still running raises the
 * flag after the process or plugin was recreated. The constructor turns a snapshot left behind by
 * an interrupted session into a saved record, but only when no live service is tracking. Records
 * are kept as one JSON array string, newest first, and every save or delete rewrites the whole
 * array.
 */
package cc.fss.walking.exercise;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cc.fss.capacitor.emas.EmasNativeLog;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 运动追踪核心类
 * 负责管理前台服务和运动传感器
 */
public class ExerciseTracking {
    /**
     * Tag for Logcat output only; events sent to EmasNativeLog use EMAS_MODULE instead, even
     * though both strings are the same.
     */
    private static final String TAG = "ExerciseTracking";
    /**
     * Request code for the plugin-less permission request; handleRequestPermissionsResult acts
     * only on a result that carries this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private static final int ACTIVITY_RECOGNITION_PERMISSION_REQUEST_CODE = 1002;
    private static final String EMAS_MODULE = "ExerciseTracking";
    /**
     * One preferences file backs every stored value in this class, including the snapshot that the
     * service writes through the static saveSnapshot.
     */
    private static final String PREFS_NAME = "exercise_prefs";
    /**
     * Holds a JSON array string of record objects, newest first; a missing key is read as "[]".
     */
    private static final String KEY_EXERCISE_RECORDS = "exercise_records";
    /**
     * Written by forceVerificationForDev and read on each checkVerificationStatus poll, so the
     * switch survives service restarts until it is turned off.
     */
    private static final String KEY_DEV_FORCE_VERIFICATION = "dev_force_verification";
    /**
     * Holds a JSON array of type objects; when the key is absent or the array is empty, callers
     * get the built-in defaults.
     */
    private static final String KEY_EXERCISE_TYPES = "exercise_types";
    
    /**
     * Used for preferences, system services, permission checks and intents; the stats receiver
     * gets the same context.
     */
    private Context context;
    private ExerciseStatsReceiver statsReceiver;
    /**
     * In-memory tracking flag shared by every method here; setTrackingFlag sets and persists it,
     * and restoreTrackingStateIfNeeded can only raise it to true.
     */
    private AtomicBoolean isTracking = new AtomicBoolean(false);
    /**
     * Null until setPlugin runs; the permission flow takes a different path when it is null, and
     * the microphone error listener reads it when the error is reported, not when the listener is
     * registered.
     */
    private ExerciseTrackingPlugin plugin; // 保存 plugin 引用，用于事件通知
    private PluginCall pendingActivityRecognitionCall; // 保存待处理的活动识别权限请求
    
    /**
     * Written by persistTrackingState whenever the flag changes, and forced to false when there is
     * no snapshot or once a snapshot has been handled.
     */
    private static final String KEY_IS_TRACKING = "is_tracking";
    /**
     * Set by the service through saveSnapshot while a session runs, removed by clearSnapshot, and
     * turned into a record on the next construction if the service is no longer tracking.
     */
    private static final String KEY_EXERCISE_SNAPSHOT = "exercise_snapshot";
    
    /**
     * The order matters: snapshot recovery runs first, while the flag is still false, and it
     * returns early when a live service is tracking, so the restore step that follows never sees a
     * live session's snapshot saved as a finished record.
     */
    public ExerciseTracking(Context context) {
        this.context = context;
        // The receiver is created unregistered; it is registered only by startTrackingService or
        // by a restore that finds an active service.
        this.statsReceiver = new ExerciseStatsReceiver(context);
        // 检查是否有未正常关闭的运动，如果有则自动保存为运动记录
        checkAndRecoverSnapshot();
        // 若前台服务仍在运行，恢复运行态（用于“未点暂停”场景下跨进程稳健查询）
        restoreTrackingStateIfNeeded();
    }
    
    /**
     * 设置 Plugin 引用，用于事件通知
     */
    public void setPlugin(ExerciseTrackingPlugin plugin) {
        // The receiver gets the same plugin so its events reach JavaScript. The restore runs again
        // here because the service may have become active after construction.
        this.plugin = plugin;
        statsReceiver.setPlugin(plugin);
        restoreTrackingStateIfNeeded();
    }
    
    /**
     * 检查位置服务是否开启
     */
    public void isLocationEnabled(PluginCall call) {
        // Resolves enabled=true when either the GPS or the network provider is on. Each provider
        // check has its own try, so an error in one leaves only that value false. A null
        // LocationManager gives false.
        try {
            LocationManager locationManager = (LocationManager) 
                context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = false;
            boolean networkEnabled = false;
            
            if (locationManager != null) {
                try {
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception e) {
                    // 忽略错误
                }
                
                try {
                    networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception e) {
                    // 忽略错误
                }
            }
            
            JSObject result = new JSObject();
            // Example: GPS off and network on gives false || true, so the result is enabled=true;
            // both off gives false.
            result.put("enabled", gpsEnabled || networkEnabled);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("LOCATION_SERVICE_ERROR", e.getMessage(), e);
        }
    }
    
    /**
     * 检查是否安装了 Google Play Services
     */
    private boolean isGooglePlayServicesAvailable() {
        // OPPO、OnePlus、小米等设备可能 Google Play Services 不可用
        // 检测制造商信息
        boolean isOppo = Build.MANUFACTURER.toLowerCase().contains("oppo");
        boolean isOnePlus = Build.MANUFACTURER.toLowerCase().contains("oneplus");
        boolean isXiaomi = Build.MANUFACTURER.toLowerCase().contains("xiaomi");
        
        // 对于这些设备，不依赖 Google Play Services
        if (isOppo || isOnePlus || isXiaomi) {
            // The manufacturer test is a lower-case substring match, so any manufacturer string
            // that contains one of these three words returns false before the package lookup.
            return false;
        }
        
        // Otherwise "available" only means the package exists on the device; a
        // NameNotFoundException maps to false, and neither the enabled state nor the version is
        // checked.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo("com.google.android.gms", 0);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    /**
     * 检查并请求所需权限
     * @return true 如果权限已授予，false 如果正在请求权限（异步结果会通过 handleRequestPermissionsResult 返回）
     */
    public boolean checkAndRequestPermissions(PluginCall call, Activity activity) {
        // Three separate checks. Below Android 10 (Q) activity recognition counts as granted
        // because that runtime permission does not exist there.
        boolean fineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) 
                == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) 
                == PackageManager.PERMISSION_GRANTED;
        boolean activityRecognition = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q 
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) 
                == PackageManager.PERMISSION_GRANTED;
        
        // Only the missing permissions go into the list. Example: on Android 12 with fine location
        // and activity recognition granted but coarse location denied, the list holds only
        // ACCESS_COARSE_LOCATION.
        if (!fineLocation || !coarseLocation || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !activityRecognition)) {
            List<String> permissions = new ArrayList<>();
            if (!fineLocation) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (!coarseLocation) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !activityRecognition) {
                permissions.add(Manifest.permission.ACTIVITY_RECOGNITION);
            }
            
            // The plugin requests the location and activity-recognition aliases; its
            // @PermissionCallback reads their states. The array serves the plugin-less fallback.
            String[] permissionsArray = permissions.toArray(new String[0]);
            // The plugin path always asks for the location and activityRecognition aliases,
            // whichever permissions are actually missing; the plugin's callback then finishes the
            // call.
            if (plugin != null) {
                plugin.requestTrackingPermissions(call, "location", "activityRecognition"); // 结果经 @PermissionCallback 返回
            } else if (activity != null) {
                ActivityCompat.requestPermissions(activity, permissionsArray, PERMISSION_REQUEST_CODE);
            }
            // Returns false whenever anything is missing; only without plugin and activity is no
            // request made.
            return false; // 权限请求已发起，结果会异步返回
        }
        // Reached only when every required permission is already granted, so the caller can start
        // the service at once.
        return true; // 权限已授予
    }
    
    /**
     * 开始运动追踪
     */
    public void startTracking(PluginCall call, Activity activity) {
        // Resolves the call in three ways: at once when a session already runs, later through the
        // permission result, or here after starting the service.
        Log.d(TAG, "startTracking called");
        
        try {
            // 中途重建时可能已经恢复了 isTracking 标志，这里直接复用当前会话，避免生成新的 startTime
            restoreTrackingStateIfNeeded();
            // Resolving without a new start intent keeps the running service and its start time,
            // so a rebuilt WebView does not begin a second session.
            if (isTracking.get()) {
                Log.d(TAG, "startTracking: already tracking after restore, reuse current session");
                call.resolve();
                return;
            }
            
            // 检查并请求权限
            // checkAndRequestPermissions 返回 true 表示已授予，返回 false 表示正在请求权限
            if (!checkAndRequestPermissions(call, activity)) {
                // 权限请求已发起，等待用户响应
                // call 会在 handleRequestPermissionsResult 中处理
                return;
            }
            
            // 权限已授予，启动前台服务
            startTrackingService();
            // The flag is set only after startTrackingService returns; if the start throws, the
            // flag stays false and the call is rejected through the catch below.
            setTrackingFlag(true);
            EmasNativeLog.event(EMAS_MODULE, "tracking.started");
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Error starting tracking", e);
            EmasNativeLog.error(EMAS_MODULE, "tracking.start.failed", e);
            call.reject("ERROR", e.getMessage());
        }
    }
    
    /**
     * 单独请求活动识别权限
     */
    public void requestPermissionsForTracking(PluginCall call, Activity activity) {
        // Always resolves, never rejects: callers read granted=false, with an error text, for a
        // missing Activity or for any exception.
        try {
            // 对于 Android 10+，需要单独请求活动识别权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean activityRecognition = ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) 
                        == PackageManager.PERMISSION_GRANTED;
                
                if (activityRecognition) {
                    // 权限已授予，直接返回成功
                    JSObject result = new JSObject();
                    result.put("granted", true);
                    call.resolve(result);
                } else {
                    // 权限未授予，请求权限
                    String[] permissions = new String[]{Manifest.permission.ACTIVITY_RECOGNITION};
                    // With an Activity present, this method neither resolves nor rejects the call;
                    // it stays open until the permission callback answers it.
                    if (activity != null) {
                        // The call is kept; the plugin's @PermissionCallback answers it.
                        this.pendingActivityRecognitionCall = call; // 保存 call
                        plugin.requestTrackingPermissions(call, "activityRecognition"); // 结果经 @PermissionCallback 返回
                    } else {
                        // 如果 Activity 为 null，也返回表示需要权限
                        JSObject result = new JSObject();
                        result.put("granted", false);
                        result.put("error", "Activity is null");
                        call.resolve(result);
                    }
                }
            } else {
                // Android 10 以下不需要活动识别权限，直接返回成功
                JSObject result = new JSObject();
                // Below Android 10 there is nothing to request, so granted=true is returned
                // without any check.
                result.put("granted", true);
                call.resolve(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error requesting activity recognition permission", e);
            JSObject result = new JSObject();
            result.put("granted", false);
            result.put("error", e.getMessage());
            call.resolve(result);
        }
    }
    
    /**
     * The receiver is registered before the service starts, so the first broadcasts from the new
     * session are not missed; it is unregistered again if the start throws.
     */
    private void startTrackingService() {
        statsReceiver.register();
        
        Intent intent = new Intent(context, ExerciseForegroundServiceAndroid.class);
        intent.putExtra("action", "start");
        intent.putExtra("isStudentMode", false); // 默认非学生模式
        try {
            // The intent carries action "start" and isStudentMode=false as extras. Only a
            // RuntimeException is caught here, to undo the receiver registration before it is
            // thrown on to the caller.
            context.startForegroundService(intent);
        } catch (RuntimeException e) {
            statsReceiver.unregister();
            throw e;
        }
    }
    
    /**
     * 处理权限请求结果
     */
    public void handleRequestPermissionsResult(int requestCode, String[] permissions, 
                                               int[] grantResults, PluginCall call) {
        // Results with any other request code are ignored and leave the call untouched; a null
        // call also ends here without doing anything.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // 主权限请求结果
            if (call == null) {
                return;
            }
            
            // An empty result (the dialog was cancelled) or a single denied permission fails the
            // whole request, and tracking does not start.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            // Example: grantResults {GRANTED, DENIED} gives false at the second entry, and the
            // call is rejected with PERMISSION_DENIED.
            if (allGranted) {
                // 权限授予后启动服务
                try {
                    // Same order as the direct start path: the service starts first, and the flag
                    // and resolve follow only if no exception is thrown.
                    startTrackingService();
                    setTrackingFlag(true);
                    EmasNativeLog.event(EMAS_MODULE, "tracking.started.after_permission");
                    call.resolve();
                } catch (Exception e) {
                    Log.e(TAG, "Error starting tracking after permission granted", e);
                    EmasNativeLog.error(EMAS_MODULE, "tracking.start.after_permission.failed", e);
                    call.reject("ERROR", e.getMessage());
                }
            } else {
                // 权限被拒绝，返回错误
                EmasNativeLog.warn(EMAS_MODULE, "tracking.permission.denied");
                call.reject("PERMISSION_DENIED", "Location permissions are required for exercise tracking");
            }
        }
    }
    
    /**
     * 停止运动追踪
     */
    public void stopTracking(PluginCall call) {
        // Reads the final stats before sending the stop intent, so the returned object holds the
        // full minute stats and the route.
        try {
            // 避免跨进程恢复时误判：先从服务状态恢复一次
            restoreTrackingStateIfNeeded();

            // 在停止服务前，先获取当前统计数据（包含轨迹数据）
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();

            // Rejects only when both the flag and the service say there is no session; persisting
            // false clears a stale stored flag.
            if (!isTracking.get() && (service == null || !service.isTrackingActive())) {
                persistTrackingState(false);
                call.reject("NOT_TRACKING", "Exercise tracking is not started");
                return;
            }

            // Reached when the flag is true but no service instance exists: the flag is cleared
            // and the call rejected, so a later start is not short-circuited by the stale flag.
            if (service == null) {
                // 服务已被系统回收或进程重启，认为未在运行
                setTrackingFlag(false);

                // 若之前注册过 receiver，确保注销
                statsReceiver.unregister();

                call.reject("SERVICE_NOT_FOUND", "Exercise service is not running");
                return;
            }

            // The keys match those from getCurrentStats, so JavaScript can read a final result and
            // a live snapshot the same way.
            ExerciseStats stats = service.getCurrentStats();
            
            // 将统计数据转换为 JSObject，包含完整的轨迹数据
            JSObject resultObj = new JSObject();
            resultObj.put("distance", stats.distance);
            resultObj.put("duration", stats.duration);
            resultObj.put("calories", stats.calories);
            resultObj.put("pace", stats.pace);
            resultObj.put("stepFrequency", stats.stepFrequency);
            resultObj.put("stepStride", stats.stepStride);
            resultObj.put("gpsAccuracy", stats.gpsAccuracy);
            resultObj.put("gpsSignal", stats.gpsSignal);
            resultObj.put("startTime", service.getStartTime());
            resultObj.put("requiresVerification", stats.requiresVerification);
            resultObj.put("verificationProb", stats.verificationProb);
            resultObj.put("verificationRequiredAt", stats.verificationRequiredAt);
            resultObj.put("verificationTimeoutAt", stats.verificationTimeoutAt);
            resultObj.put("isVerificationTimeout", stats.isVerificationTimeout);
            resultObj.put("isVerificationTimeoutConfirmed", stats.isVerificationTimeoutConfirmed);
            resultObj.put("verificationTimeoutCountdown", stats.verificationTimeoutCountdown);
            resultObj.put("isVerificationRequiredNotified", stats.isVerificationRequiredNotified);
            resultObj.put("verificationRequiredNotifiedAt", stats.verificationRequiredNotifiedAt);
            resultObj.put("verificationTime", stats.verificationTime);
            resultObj.put("verificationResult", stats.verificationResult);
            resultObj.put("verificationFailureReason", stats.verificationFailureReason);
            resultObj.put("isStudentMode", stats.isStudentMode);
            resultObj.put("exerciseType", stats.exerciseType);
            resultObj.put("verificationPhoto", stats.verificationPhoto);
            
            // 将 minuteStats 转换为 JSONArray
            org.json.JSONArray minuteStatsArray = new org.json.JSONArray();
            // Each minute entry becomes an object with seven fields, in the same order as the
            // service keeps them.
            for (ExerciseStats.MinuteStats minuteStat : stats.minuteStats) {
                org.json.JSONObject minuteObj = new org.json.JSONObject();
                minuteObj.put("timestamp", minuteStat.timestamp);
                minuteObj.put("steps", minuteStat.steps);
                minuteObj.put("distance", minuteStat.distance);
                minuteObj.put("pace", minuteStat.pace);
                minuteObj.put("frequency", minuteStat.frequency);
                minuteObj.put("stride", minuteStat.stride);
                minuteObj.put("speed", minuteStat.speed);
                minuteStatsArray.put(minuteObj);
            }
            resultObj.put("minuteStats", minuteStatsArray);
            
            // 将 locationHistory 转换为 JSONArray
            org.json.JSONArray locationHistoryArray = new org.json.JSONArray();
            // Every recorded point is copied, including points flagged as mock locations, with
            // isMock carried through.
            for (ExerciseStats.LocationPoint point : stats.locationHistory) {
                org.json.JSONObject pointObj = new org.json.JSONObject();
                pointObj.put("latitude", point.latitude);
                pointObj.put("longitude", point.longitude);
                pointObj.put("timestamp", point.timestamp);
                pointObj.put("speed", point.speed);
                pointObj.put("isMock", point.isMock);
                locationHistoryArray.put(pointObj);
            }
            resultObj.put("locationHistory", locationHistoryArray);
            
            // 停止服务
            Intent intent = new Intent(context, ExerciseForegroundServiceAndroid.class);
            intent.putExtra("action", "stop");
            context.startService(intent);
            
            // 注销广播接收器
            statsReceiver.unregister();
            // The flag is cleared only after the stop intent is sent; if anything above throws,
            // the flag stays true and the call is rejected.
            setTrackingFlag(false);
            EmasNativeLog.event(EMAS_MODULE, "tracking.stopped distance=" + stats.distance + " duration=" + stats.duration);
            
            call.resolve(resultObj);
        } catch (Exception e) {
            EmasNativeLog.error(EMAS_MODULE, "tracking.stop.failed", e);
            call.reject("ERROR", e.getMessage());
        }
    }
    
    
    /**
     * 设置运动类型
     */
    public void setExerciseType(PluginCall call) {
        // Needs both a service instance and a true flag; restoring first lets a running service
        // count even after a process restart.
        try {
            restoreTrackingStateIfNeeded();
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            if (service == null || !isTracking.get()) {
                call.reject("SERVICE_NOT_FOUND", "Exercise service is not running");
                return;
            }
            
            // getInt returns null when the argument is missing, and that null is passed to the
            // service and echoed back unchanged.
            Integer exerciseType = call.getInt("exerciseType");
            service.setExerciseType(exerciseType);
            
            JSObject resultObj = new JSObject();
            resultObj.put("success", true);
            resultObj.put("exerciseType", exerciseType);
            call.resolve(resultObj);
        } catch (Exception e) {
            call.reject("ERROR", e.getMessage());
        }
    }
    
    /**
     * 设置验证照片（早操验证）
     */
    public void setVerificationPhoto(PluginCall call) {
        try {
            restoreTrackingStateIfNeeded();
            // Same guard as setExerciseType: without a service instance, or with the flag still
            // false after the restore, the call is rejected.
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            if (service == null || !isTracking.get()) {
                call.reject("SERVICE_NOT_FOUND", "Exercise service is not running");
                return;
            }
            
            // A missing verificationPhoto argument reaches the service as null.
            String photoPath = call.getString("verificationPhoto");
            service.setVerificationPhoto(photoPath);
            
            JSObject resultObj = new JSObject();
            resultObj.put("success", true);
            resultObj.put("verificationPhoto", photoPath);
            call.resolve(resultObj);
        } catch (Exception e) {
            call.reject("ERROR", e.getMessage());
        }
    }
    
    /**
     * 设置静音状态（通过前台服务影响语音播报）
     */
    public void setMuted(PluginCall call) {
        try {
            // Defaults to false when the argument is missing. No tracking check: the mute intent
            // is sent whether a session runs or not, and a failure in startService becomes a
            // reject.
            Boolean muted = call.getBoolean("muted", false);
            Intent intent = new Intent(context, ExerciseForegroundServiceAndroid.class);
            intent.putExtra("action", "mute");
            intent.putExtra("muted", muted);
            context.startService(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("ERROR", e.getMessage());
        }
    }
    
    /**
     * 获取当前运动统计
     * 用于App恢复展示时获取当前运动统计
     */
    public void getCurrentStats(PluginCall call) {
        // Unlike the other status methods, this one skips the restore and the flag check and asks
        // only whether a service instance exists.
        try {
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            if (service == null) {
                // 如果服务未运行，返回默认值
                JSObject defaultObj = new JSObject();
                defaultObj.put("distance", 0);
                defaultObj.put("duration", 0);
                defaultObj.put("calories", 0);
                defaultObj.put("pace", 0);
                defaultObj.put("stepFrequency", 0);
                defaultObj.put("stepStride", 0);
                // gpsAccuracy defaults to -1 while the other numeric defaults are 0; nullable
                // verification fields default to null.
                defaultObj.put("gpsAccuracy", -1);
                defaultObj.put("gpsSignal", 0);
                defaultObj.put("startTime", 0);
                // 轨迹数据字段
                defaultObj.put("minuteStats", new org.json.JSONArray());
                defaultObj.put("locationHistory", new org.json.JSONArray());
                // 早操验证字段
                defaultObj.put("requiresVerification", false);
                defaultObj.put("verificationProb", 0.0);
                defaultObj.put("verificationRequiredAt", 0);
                defaultObj.put("verificationTimeoutAt", 0);
                defaultObj.put("isVerificationTimeout", false);
                defaultObj.put("isVerificationTimeoutConfirmed", false);
                defaultObj.put("verificationTimeoutCountdown", 0);
                defaultObj.put("isVerificationRequiredNotified", false);
                defaultObj.put("verificationRequiredNotifiedAt", 0);
                defaultObj.put("verificationTime", 0);
                defaultObj.put("verificationResult", null);
                defaultObj.put("verificationFailureReason", null);
                defaultObj.put("isStudentMode", false);
                defaultObj.put("exerciseType", null);
                defaultObj.put("verificationPhoto", null);
                call.resolve(defaultObj);
                return;
            }
            
            ExerciseStats stats = service.getCurrentStats();
            
            JSObject resultObj = new JSObject();
            resultObj.put("distance", stats.distance);
            resultObj.put("duration", stats.duration);
            resultObj.put("calories", stats.calories);
            resultObj.put("pace", stats.pace);
            resultObj.put("stepFrequency", stats.stepFrequency);
            resultObj.put("stepStride", stats.stepStride);
            resultObj.put("gpsAccuracy", stats.gpsAccuracy);
            resultObj.put("gpsSignal", stats.gpsSignal);
            // The start time comes from the service, not from the stats object, as in
            // stopTracking.
            resultObj.put("startTime", service.getStartTime());
            // 这里暴露给 UI 层的 duration 等指标来自前台服务里的 ExerciseStats。
            // 早操验证相关字段
            resultObj.put("requiresVerification", stats.requiresVerification);
            resultObj.put("verificationProb", stats.verificationProb);
            resultObj.put("verificationRequiredAt", stats.verificationRequiredAt);
            resultObj.put("verificationTimeoutAt", stats.verificationTimeoutAt);
            resultObj.put("isVerificationTimeout", stats.isVerificationTimeout);
            resultObj.put("isVerificationTimeoutConfirmed", stats.isVerificationTimeoutConfirmed);
            resultObj.put("verificationTimeoutCountdown", stats.verificationTimeoutCountdown);
            resultObj.put("isVerificationRequiredNotified", stats.isVerificationRequiredNotified);
            resultObj.put("verificationRequiredNotifiedAt", stats.verificationRequiredNotifiedAt);
            resultObj.put("verificationTime", stats.verificationTime);
            resultObj.put("verificationResult", stats.verificationResult);
            resultObj.put("verificationFailureReason", stats.verificationFailureReason);
            resultObj.put("isStudentMode", stats.isStudentMode);
            resultObj.put("exerciseType", stats.exerciseType);
            resultObj.put("verificationPhoto", stats.verificationPhoto);
            
            // 将 minuteStats 转换为 JSONArray
            org.json.JSONArray minuteStatsArray = new org.json.JSONArray();
            // Same conversion as in stopTracking and saveSnapshot; any change to the minute entry
            // shape has to be made in all three places.
            for (ExerciseStats.MinuteStats minuteStat : stats.minuteStats) {
                org.json.JSONObject minuteObj = new org.json.JSONObject();
                minuteObj.put("timestamp", minuteStat.timestamp);
                minuteObj.put("steps", minuteStat.steps);
                minuteObj.put("distance", minuteStat.distance);
                minuteObj.put("pace", minuteStat.pace);
                minuteObj.put("frequency", minuteStat.frequency);
                minuteObj.put("stride", minuteStat.stride);
                minuteObj.put("speed", minuteStat.speed);
                minuteStatsArray.put(minuteObj);
            }
            resultObj.put("minuteStats", minuteStatsArray);
            
            // 将 locationHistory 转换为 JSONArray
            org.json.JSONArray locationHistoryArray = new org.json.JSONArray();
            for (ExerciseStats.LocationPoint point : stats.locationHistory) {
                org.json.JSONObject pointObj = new org.json.JSONObject();
                pointObj.put("latitude", point.latitude);
                pointObj.put("longitude", point.longitude);
                pointObj.put("timestamp", point.timestamp);
                pointObj.put("speed", point.speed);
                pointObj.put("isMock", point.isMock);
                locationHistoryArray.put(pointObj);
            }
            resultObj.put("locationHistory", locationHistoryArray);
            
            call.resolve(resultObj);
        } catch (Exception e) {
            call.reject("ERROR", e.getMessage());
        }
    }
    
    /**
     * 检查追踪状态
     */
    public void isTracking(PluginCall call) {
        // 先基于前台服务状态恢复一次（保证与 getCurrentStats 同源）
        restoreTrackingStateIfNeeded();
        JSObject resultObj = new JSObject();
        resultObj.put("isTracking", isTracking.get());
        call.resolve(resultObj);
    }
    
    /**
     * 检查早操验证状态
     * 用于App轮询检查验证状态
     */
    public void checkVerificationStatus(PluginCall call) {
        // Used for polling, so every path resolves; an exception resolves the same default object
        // as an idle session.
        try {
            // 先基于前台服务状态恢复一次（保证与 getCurrentStats 同源）
            restoreTrackingStateIfNeeded();
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            JSObject resultObj = new JSObject();
            
            if (service == null || !isTracking.get()) {
                // 如果服务未运行，返回默认值
                resultObj.put("requiresVerification", false);
                resultObj.put("verificationProb", 0.0);
                call.resolve(resultObj);
                return;
            }
            
            // 检查是否启用了开发模式强制验证
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            boolean devForceVerification = prefs.getBoolean(KEY_DEV_FORCE_VERIFICATION, false);
            
            boolean requiresVerification;
            double verificationProb;
            
            // The dev switch overrides the service's own decision and also writes required=true
            // into the service on every poll while the switch is on.
            if (devForceVerification) {
                // 开发模式：直接返回需要验证
                Log.d(TAG, "【开发模式】用户手动开启强制认证，直接返回需要认证");
                requiresVerification = true;
                verificationProb = 1.0;
                // 同时设置到服务中
                service.setVerificationRequired(true);
            } else {
                // 正常逻辑：从服务获取验证状态
                requiresVerification = service.isVerificationRequired();
                verificationProb = service.getCurrentVerificationProb();
            }
            
            resultObj.put("requiresVerification", requiresVerification);
            resultObj.put("verificationProb", verificationProb);
            call.resolve(resultObj);
        } catch (Exception e) {
            Log.e(TAG, "Error checking verification status", e);
            JSObject errorObj = new JSObject();
            errorObj.put("requiresVerification", false);
            errorObj.put("verificationProb", 0.0);
            call.resolve(errorObj);
        }
    }
    
    /**
     * 开发用途：强制触发早操验证
     * 用于开发和调试，直接设置requiresVerification为true
     */
    public void forceVerificationForDev(PluginCall call) {
        try {
            // Defaults to true when the argument is missing. The switch is saved before the
            // service is touched, so it still takes effect in a session started later.
            Boolean enable = call.getBoolean("enable", true);
            
            // 保存到SharedPreferences，这样即使服务还没启动也能生效
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(KEY_DEV_FORCE_VERIFICATION, enable).apply();
            
            if (enable) {
                // 启用强制验证模式（保持，直到手动关闭）
                Log.d(TAG, "【开发模式】已启用强制认证");
                ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
                // The service is changed only during an active session; with no session, only the
                // stored switch changes.
                if (service != null && isTracking.get()) {
                    service.setVerificationRequired(true);
                }
            } else {
                // 禁用强制验证模式，恢复正常逻辑
                Log.d(TAG, "【开发模式】已禁用强制认证，恢复正常逻辑");
                ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
                if (service != null && isTracking.get()) {
                    // Turning the switch off resets the service's verification state even if that
                    // state was set by normal logic.
                    service.resetVerificationState();
                }
            }
            
            JSObject resultObj = new JSObject();
            resultObj.put("success", true);
            resultObj.put("enabled", enable);
            call.resolve(resultObj);
        } catch (Exception e) {
            Log.e(TAG, "Error forcing verification for dev", e);
            call.reject("ERROR", e.getMessage());
        }
    }
    
    /**
     * 开发用途：获取强制认证开关状态
     * 用于开发和调试，获取当前是否启用了强制认证
     */
    public void getDevForceVerificationStatus(PluginCall call) {
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Reads only the stored switch and does not look at the service, so it reports the
            // switch even when no session runs.
            boolean enabled = prefs.getBoolean(KEY_DEV_FORCE_VERIFICATION, false);
            
            JSObject resultObj = new JSObject();
            resultObj.put("enabled", enabled);
            call.resolve(resultObj);
        } catch (Exception e) {
            Log.e(TAG, "Error getting dev force verification status", e);
            call.reject("ERROR", e.getMessage());
        }
    }
    
    /**
     * 重置早操验证状态
     * 用于完成验证后重置状态，让程序继续走正常流程
     */
    public void resetVerificationStatus(PluginCall call) {
        try {
            // No flag check: the reset goes to any existing service instance, and with none the
            // call still resolves success.
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            if (service != null) {
                service.resetVerificationState();
                Log.d(TAG, "【重置认证状态】已重置服务的认证状态");
            } else {
                Log.d(TAG, "【重置认证状态】服务未运行，无需重置");
            }
            
            JSObject resultObj = new JSObject();
            resultObj.put("success", true);
            call.resolve(resultObj);
        } catch (Exception e) {
            Log.e(TAG, "Error resetting verification status", e);
            call.reject("ERROR", e.getMessage());
        }
    }
    
    /**
     * 获取当前复核倒计时结束时间戳
     */
    public void getReviewTimeoutAt(PluginCall call) {
        try {
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            // Returns 0 when there is no service instance, and also on any exception, so a poller
            // always gets a number.
            long timeoutAt = service != null ? service.getVerificationTimeoutAt() : 0L;
            JSObject obj = new JSObject();
            obj.put("timeoutAt", timeoutAt);
            call.resolve(obj);
        } catch (Exception e) {
            Log.e(TAG, "Error getting review timeout", e);
            call.resolve(new JSObject().put("timeoutAt", 0));
        }
    }

    /**
     * 确认早操复核超时
     */
    public void confirmVerificationTimeout(PluginCall call) {
        try {
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            // Only a service instance is required; the tracking flag is not checked before
            // confirming the timeout.
            if (service == null) {
                call.reject("SERVICE_NOT_RUNNING", "运动追踪服务未运行");
                return;
            }
            service.setVerificationTimeoutConfirmed(true);
            JSObject resultObj = new JSObject();
            resultObj.put("success", true);
            resultObj.put("confirmed", true);
            call.resolve(resultObj);
        } catch (Exception e) {
            Log.e(TAG, "Error confirming verification timeout", e);
            call.reject("ERROR", e.getMessage());
        }
    }

    /**
     * 设置早操验证需求通知已显示标志
     */
    public void setVerificationRequiredNotified(PluginCall call) {
        try {
            // notified defaults to true and timestamp to the current time, and the resolved values
            // are echoed back to the caller.
            Boolean notified = call.getBoolean("notified", true);
            Long notifiedAt = call.getLong("timestamp");
            if (notifiedAt == null) {
                notifiedAt = System.currentTimeMillis();
            }
            
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            if (service == null) {
                call.reject("SERVICE_NOT_RUNNING", "运动追踪服务未运行");
                return;
            }
            
            service.setVerificationRequiredNotified(notified, notifiedAt);
            
            JSObject resultObj = new JSObject();
            resultObj.put("success", true);
            resultObj.put("notified", notified);
            resultObj.put("timestamp", notifiedAt);
            call.resolve(resultObj);
        } catch (Exception e) {
            Log.e(TAG, "Error setting verification required notified", e);
            call.reject("ERROR", e.getMessage());
        }
    }
    
    /**
     * 设置验证结果
     */
    public void setVerificationResult(PluginCall call) {
        try {
            Boolean result = call.getBoolean("result");
            // result is the only required argument; timestamp defaults to now, and failureReason
            // is optional and echoed only when present.
            if (result == null) {
                call.reject("INVALID_PARAMETER", "result 参数不能为空");
                return;
            }
            
            Long verificationTime = call.getLong("timestamp");
            if (verificationTime == null) {
                verificationTime = System.currentTimeMillis();
            }
            
            // 获取失败原因（如果验收失败）
            String failureReason = call.getString("failureReason");
            
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            if (service == null) {
                call.reject("SERVICE_NOT_RUNNING", "运动追踪服务未运行");
                return;
            }
            
            service.setVerificationResult(result, verificationTime, failureReason);
            
            JSObject resultObj = new JSObject();
            resultObj.put("success", true);
            resultObj.put("result", result);
            resultObj.put("timestamp", verificationTime);
            if (failureReason != null) {
                resultObj.put("failureReason", failureReason);
            }
            call.resolve(resultObj);
        } catch (Exception e) {
            Log.e(TAG, "Error setting verification result", e);
            call.reject("ERROR", e.getMessage());
        }
    }
    
    /**
     * Synchronous form of isTracking for native callers; it also restores from the service first.
     */
    public boolean getIsTracking() {
        restoreTrackingStateIfNeeded();
        return isTracking.get();
    }
    
    public String echo(String value) {
        Logger.info("Echo", value);
        return value;
    }
    
    /**
     * 读取手机里已安装的应用列表
     * @param call 包含 includeSystemApps 参数的调用（默认不包含系统预装软件）
     */
    public void getInstalledApps(PluginCall call) {
        // Boolean.TRUE.equals turns a null into false, so system apps are left out unless the
        // argument is exactly true.
        final boolean includeSystemApps = Boolean.TRUE.equals(call.getBoolean("includeSystemApps", false));
        
        // 在后台线程执行，避免阻塞主线程
        new Thread(() -> {
            try {
                PackageManager pm = context.getPackageManager();
                List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                
                org.json.JSONArray appsArray = new org.json.JSONArray();
                
                for (ApplicationInfo appInfo : installedApps) {
                    // System apps are found by the FLAG_SYSTEM bit of the application flags.
                    boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    
                    // 如果不需要系统预装软件，且当前是系统应用，则跳过
                    if (!includeSystemApps && isSystemApp) {
                        continue;
                    }
                    
                    // 构建应用信息对象
                    JSONObject appObj = new JSONObject();
                    appObj.put("packageName", appInfo.packageName);
                    appObj.put("appName", pm.getApplicationLabel(appInfo).toString());
                    appObj.put("isSystemApp", isSystemApp);
                    
                    // 获取版本信息
                    try {
                        // A package that vanishes between listing and lookup keeps its entry, with
                        // versionName "" and versionCode 0.
                        PackageInfo pkgInfo = pm.getPackageInfo(appInfo.packageName, 0);
                        appObj.put("versionName", pkgInfo.versionName != null ? pkgInfo.versionName : "");
                        appObj.put("versionCode", pkgInfo.getLongVersionCode());
                    } catch (PackageManager.NameNotFoundException e) {
                        // 忽略，使用默认值
                        appObj.put("versionName", "");
                        appObj.put("versionCode", 0);
                    }
                    
                    appsArray.put(appObj);
                }
                
                JSObject result = new JSObject();
                result.put("apps", appsArray);
                call.resolve(result);
            } catch (Exception e) {
                Log.e(TAG, "Error getting installed apps", e);
                EmasNativeLog.error(EMAS_MODULE, "getInstalledApps.failed", e);
                call.reject("GET_INSTALLED_APPS_ERROR", e.getMessage(), e);
            }
        }).start();
    }

    /**
     * 创建默认类型
     */
    private static JSONArray getDefaultExerciseTypes() {
        // Built fresh on each call, so callers may change the returned array; the two defaults use
        // ids 1 and 2.
        JSONArray defaultTypes = new JSONArray();
        try {
            // 跑步
            JSONObject running = new JSONObject();
            running.put("id", 1);
            running.put("name", "跑步");
            running.put("icon", "running");
            running.put("title", "开始跑步");
            running.put("subtitle", "记录每一次奔跑，见证每一次成长");
            defaultTypes.put(running);
            
            // 健走
            JSONObject walk = new JSONObject();
            walk.put("id", 2);
            walk.put("name", "健走");
            walk.put("icon", "walk");
            walk.put("title", "开始健走");
            walk.put("subtitle", "轻松健走，保持每日好状态");
            defaultTypes.put(walk);
        } catch (Exception e) {
            Log.e(TAG, "Error creating default exercise types", e);
        }
        return defaultTypes;
    }
    
    /**
     * 获取运动类型列表
     */
    public void getExerciseTypes(PluginCall call) {
        // Every path resolves success=true. A stored, parseable, non-empty array wins; a missing
        // key, an empty array or a parse error falls back to the defaults.
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String savedTypesJson = prefs.getString(KEY_EXERCISE_TYPES, null);
            
            // 如果本地存储中有数据，直接返回本地数据
            if (savedTypesJson != null && !savedTypesJson.isEmpty()) {
                try {
                    JSONArray types = new JSONArray(savedTypesJson);
                    // A stored empty array counts as absent and leads to the defaults below.
                    if (types.length() > 0) {
                        JSObject result = new JSObject();
                        result.put("success", true);
                        result.put("types", types);
                        call.resolve(result);
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing saved exercise types", e);
                }
            }
            
            // 本地存储为空，返回默认类型（仅在内存中，不自动持久化）
            JSONArray defaultTypes = getDefaultExerciseTypes();
            // 注意：不自动持久化到存储，用户需要通过 setExerciseTypes 接口手动保存
            
            JSObject result = new JSObject();
            // Defaults returned here are not written back, so a later setExerciseTypes or
            // resetExerciseTypes decides what is stored.
            result.put("success", true);
            result.put("types", defaultTypes);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error getting exercise types", e);
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("types", getDefaultExerciseTypes());
            call.resolve(result);
        }
    }
    
    /**
     * 设置运动类型列表
     */
    public void setExerciseTypes(PluginCall call) {
        try {
            // The whole array replaces the stored list; a null or empty array is rejected before
            // any element is checked.
            JSONArray types = call.getArray("types");
            if (types == null || types.length() == 0) {
                call.reject("INVALID_PARAMETER", "types 参数不能为空，且必须是数组");
                return;
            }
            
            // 验证每个类型
            for (int i = 0; i < types.length(); i++) {
                try {
                    // Each element must be an object with an id convertible to an int and a
                    // non-empty name; the first bad element rejects the call with its 1-based
                    // position.
                    JSONObject type = types.getJSONObject(i);
                    if (!type.has("id") || !type.has("name")) {
                        call.reject("INVALID_PARAMETER", "第 " + (i + 1) + " 个类型缺少 id 或 name 字段");
                        return;
                    }
                    // id 必须是整数
                    type.getInt("id");
                    String name = type.getString("name");
                    if (name == null || name.isEmpty()) {
                        call.reject("INVALID_PARAMETER", "第 " + (i + 1) + " 个类型的 name 字段不能为空");
                        return;
                    }
                } catch (Exception e) {
                    call.reject("INVALID_PARAMETER", "第 " + (i + 1) + " 个类型格式错误: " + e.getMessage());
                    return;
                }
            }
            
            // 存储到 SharedPreferences
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Fields other than id and name are stored unchanged, since the array's own string
            // form is saved.
            prefs.edit().putString(KEY_EXERCISE_TYPES, types.toString()).apply();
            
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("types", types);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error saving exercise types", e);
            call.reject("SET_FAILED", "设置失败: " + e.getMessage());
        }
    }
    
    /**
     * 重置运动类型列表
     */
    public void resetExerciseTypes(PluginCall call) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // With the key removed, later getExerciseTypes calls return the defaults until a new
            // list is set.
            prefs.edit().remove(KEY_EXERCISE_TYPES).apply();
            
            // 获取默认类型
            JSONArray defaultTypes = getDefaultExerciseTypes();
            
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("types", defaultTypes);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error resetting exercise types", e);
            call.reject("ERROR", e.getMessage());
        }
    }
    
    /**
     * 保存运动记录
     */
    public void saveExerciseRecord(PluginCall call) {
        try {
            // The record takes a round trip through its string form to become a plain org.json
            // object that the storage code can change.
            JSObject record = call.getObject("record");
            if (record == null) {
                call.reject("INVALID_PARAMETER", "record 参数不能为空");
                return;
            }
            
            // 将 JSObject 转换为 JSONObject
            JSONObject recordJson;
            try {
                recordJson = new JSONObject(record.toString());
            } catch (Exception e) {
                Log.e(TAG, "Error converting JSObject to JSONObject", e);
                call.reject("INVALID_PARAMETER", "record 参数格式错误: " + e.getMessage());
                return;
            }
            
            // 确保记录有 id
            if (!recordJson.has("id") || recordJson.isNull("id")) {
                // The default id is the current epoch time in milliseconds as a string, so two
                // records saved in the same millisecond get the same id.
                recordJson.put("id", String.valueOf(System.currentTimeMillis()));
            }
            
            // 确保记录有 createdAt
            if (!recordJson.has("createdAt") || recordJson.isNull("createdAt")) {
                // createdAt is written in UTC with a literal trailing Z; a record that already has
                // a non-null createdAt keeps it.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                recordJson.put("createdAt", sdf.format(new Date()));
            }
            
            // 读取现有记录
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingRecordsJson = prefs.getString(KEY_EXERCISE_RECORDS, "[]");
            // A stored value that does not parse as an array throws here and makes the whole save
            // reject with SAVE_FAILED.
            JSONArray existingRecords = new JSONArray(existingRecordsJson);
            
            // 添加新记录到开头（最新的在前）
            JSONArray newRecords = new JSONArray();
            // The new record goes first and the old ones follow in order. Example: stored [B, A]
            // plus new C gives [C, B, A].
            newRecords.put(recordJson);
            for (int i = 0; i < existingRecords.length(); i++) {
                newRecords.put(existingRecords.get(i));
            }
            
            // 保存到 SharedPreferences
            prefs.edit().putString(KEY_EXERCISE_RECORDS, newRecords.toString()).apply();
            
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("record", recordJson);
            // Only the record id goes to the event log, with "unknown" when it is absent.
            EmasNativeLog.event(EMAS_MODULE, "record.saved id=" + recordJson.optString("id", "unknown"));
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error saving exercise record", e);
            EmasNativeLog.error(EMAS_MODULE, "record.save.failed", e);
            call.reject("SAVE_FAILED", "保存失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取运动记录列表
     */
    public void getExerciseRecords(PluginCall call) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Returns the stored array as is, newest first; a parse failure resolves success=false
            // with an empty list instead of rejecting.
            String recordsJson = prefs.getString(KEY_EXERCISE_RECORDS, "[]");
            
            JSONArray records = new JSONArray(recordsJson);
            
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("records", records);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error getting exercise records", e);
            JSObject errorResult = new JSObject();
            errorResult.put("success", false);
            errorResult.put("error", e.getMessage());
            errorResult.put("records", new org.json.JSONArray());
            call.resolve(errorResult);
        }
    }
    
    /**
     * 获取运动记录数量
     */
    public void getExerciseRecordCount(PluginCall call) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Parses the whole array just to count it; the count equals the length of the list
            // that getExerciseRecords would return.
            String recordsJson = prefs.getString(KEY_EXERCISE_RECORDS, "[]");
            JSONArray records = new JSONArray(recordsJson);

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("count", records.length());
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error getting exercise record count", e);
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("error", e.getMessage());
            result.put("count", 0);
            call.resolve(result);
        }
    }
    
    /**
     * 删除运动记录
     */
    public void deleteExerciseRecord(PluginCall call) {
        try {
            // A null or empty recordId is rejected before the stored array is read.
            String recordId = call.getString("recordId");
            if (recordId == null || recordId.isEmpty()) {
                call.reject("INVALID_PARAMETER", "recordId 参数不能为空");
                return;
            }
            
            // 读取现有记录
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String recordsJson = prefs.getString(KEY_EXERCISE_RECORDS, "[]");
            JSONArray records = new JSONArray(recordsJson);
            
            // 过滤掉要删除的记录
            JSONArray filteredRecords = new JSONArray();
            for (int i = 0; i < records.length(); i++) {
                // getJSONObject throws on an element that is not an object, and the whole delete
                // is then rejected with nothing written.
                JSONObject record = records.getJSONObject(i);
                // Every record whose id equals recordId is dropped, so duplicate ids are deleted
                // together; records without an id are always kept.
                String id = record.optString("id", null);
                if (id == null || !id.equals(recordId)) {
                    filteredRecords.put(record);
                }
            }
            
            // 保存过滤后的记录
            prefs.edit().putString(KEY_EXERCISE_RECORDS, filteredRecords.toString()).apply();
            
            // An id that matches no record still resolves success, after rewriting the unchanged
            // list.
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error deleting exercise record", e);
            call.reject("DELETE_FAILED", "删除失败: " + e.getMessage());
        }
    }
    
    /**
     * 清空运动记录
     */
    public void clearExerciseRecords(PluginCall call) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Removing the key makes later reads see "[]", so the record count becomes 0.
            prefs.edit().remove(KEY_EXERCISE_RECORDS).apply();
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error clearing exercise records", e);
            call.reject("ERROR", e.getMessage());
        }
    }
    
    /**
     * 设置追踪状态标志
     */
    private void setTrackingFlag(boolean tracking) {
        // Memory is updated first and the preferences second; persistTrackingState logs a
        // preferences failure and does not throw it.
        isTracking.set(tracking);
        persistTrackingState(tracking);
    }

    private void persistTrackingState(boolean tracking) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(KEY_IS_TRACKING, tracking).apply();
        } catch (Exception e) {
            Log.e(TAG, "Error persisting tracking state", e);
        }
    }

    private boolean isServiceActuallyTracking() {
        try {
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            // "Tracking" needs both a service instance and its own active flag; an instance that
            // exists but is idle counts as not tracking.
            return service != null && service.isTrackingActive();
        } catch (Throwable ignored) {
            // Any Throwable, not only an Exception, maps to false, so callers such as the
            // constructor never fail on this check.
            return false;
        }
    }

    private void restoreTrackingStateIfNeeded() {
        // 前台服务仍在运行时，把本地 isTracking 标志恢复成 true，
        // 让未结束的运动继续，而不是当成新运动重新开始计时。
        if (isServiceActuallyTracking()) {
            if (!isTracking.get()) {
                Log.d(TAG, "Restoring isTracking from running foreground service");
                EmasNativeLog.event(EMAS_MODULE, "tracking.restored.from_service");
            }
            isTracking.set(true);
            persistTrackingState(true);

            // 确保广播接收器已注册（否则事件通知可能不生效）
            statsReceiver.register();
        }
    }
    
    /**
     * 检查并恢复未正常关闭的运动快照
     * 如果发现有快照数据，说明上次运动未正常关闭，需要自动保存为运动记录
     */
    private void checkAndRecoverSnapshot() {
        try {
            // 如果服务仍在运行，snapshot 是正常运动过程中的保底数据，不能当作异常中断恢复。
            if (isServiceActuallyTracking()) {
                Log.d(TAG, "Service still tracking, keep snapshot for the live session");
                return;
            }

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String snapshotJson = prefs.getString(KEY_EXERCISE_SNAPSHOT, null);
            
            if (snapshotJson == null || snapshotJson.isEmpty()) {
                Log.d(TAG, "No exercise snapshot found, skipping recovery");
                // With no snapshot, the stored tracking flag is forced to false, since no service
                // is tracking at this point.
                persistTrackingState(false);
                return;
            }
            
            Log.d(TAG, "Found exercise snapshot, attempting to recover...");
            
            try {
                // 解析快照数据
                JSONObject snapshot = new JSONObject(snapshotJson);
                
                // 验证必要字段
                if (!snapshot.has("startTime")) {
                    Log.w(TAG, "Snapshot missing startTime, clearing invalid snapshot");
                    clearSnapshot();
                    return;
                }
                
                // 直接使用保存服务记录的方法
                saveExerciseRecordInternal(snapshot);
                
                Log.d(TAG, "Exercise snapshot recovered and saved as exercise record");
                EmasNativeLog.event(EMAS_MODULE, "snapshot.recovered");
                
                // 清除快照
                clearSnapshot();
                persistTrackingState(false);
            } catch (Exception e) {
                Log.e(TAG, "Error recovering exercise snapshot", e);
                EmasNativeLog.error(EMAS_MODULE, "snapshot.recover.failed", e);
                // 即使恢复失败，也清除快照，避免重复尝试
                clearSnapshot();
                persistTrackingState(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking exercise snapshot", e);
        }
    }
    
    /**
     * 保存运动快照（供服务调用）
     */
    public static void saveSnapshot(Context context, ExerciseStats stats, long startTime) {
        // Static so the service can call it without an instance. Each call replaces the whole
        // snapshot, and the save is written with apply.
        try {
            JSONObject snapshot = new JSONObject();
            snapshot.put("distance", stats.distance);
            snapshot.put("duration", stats.duration);
            snapshot.put("calories", stats.calories);
            snapshot.put("pace", stats.pace);
            snapshot.put("stepFrequency", stats.stepFrequency);
            snapshot.put("stepStride", stats.stepStride);
            snapshot.put("gpsAccuracy", stats.gpsAccuracy);
            snapshot.put("gpsSignal", stats.gpsSignal);
            snapshot.put("startTime", startTime);
            snapshot.put("requiresVerification", stats.requiresVerification);
            snapshot.put("verificationProb", stats.verificationProb);
            snapshot.put("verificationRequiredAt", stats.verificationRequiredAt);
            snapshot.put("verificationTimeoutAt", stats.verificationTimeoutAt);
            snapshot.put("isVerificationTimeout", stats.isVerificationTimeout);
            snapshot.put("isVerificationTimeoutConfirmed", stats.isVerificationTimeoutConfirmed);
            snapshot.put("verificationTimeoutCountdown", stats.verificationTimeoutCountdown);
            snapshot.put("isVerificationRequiredNotified", stats.isVerificationRequiredNotified);
            snapshot.put("verificationRequiredNotifiedAt", stats.verificationRequiredNotifiedAt);
            snapshot.put("verificationTime", stats.verificationTime);
            // Null values are written as JSONObject.NULL so the key stays in the object; a plain
            // null would leave the key out.
            snapshot.put("verificationResult", stats.verificationResult != null ? stats.verificationResult : JSONObject.NULL);
            snapshot.put("verificationFailureReason", stats.verificationFailureReason != null ? stats.verificationFailureReason : JSONObject.NULL);
            snapshot.put("isStudentMode", stats.isStudentMode);
            snapshot.put("exerciseType", stats.exerciseType != null ? stats.exerciseType : JSONObject.NULL);
            snapshot.put("verificationPhoto", stats.verificationPhoto != null ? stats.verificationPhoto : JSONObject.NULL);
            
            // 将 minuteStats 转换为 JSONArray
            org.json.JSONArray minuteStatsArray = new org.json.JSONArray();
            for (ExerciseStats.MinuteStats minuteStat : stats.minuteStats) {
                org.json.JSONObject minuteObj = new org.json.JSONObject();
                minuteObj.put("timestamp", minuteStat.timestamp);
                minuteObj.put("steps", minuteStat.steps);
                minuteObj.put("distance", minuteStat.distance);
                minuteObj.put("pace", minuteStat.pace);
                minuteObj.put("frequency", minuteStat.frequency);
                minuteObj.put("stride", minuteStat.stride);
                minuteObj.put("speed", minuteStat.speed);
                minuteStatsArray.put(minuteObj);
            }
            snapshot.put("minuteStats", minuteStatsArray);
            
            // 将 locationHistory 转换为 JSONArray
            org.json.JSONArray locationHistoryArray = new org.json.JSONArray();
            for (ExerciseStats.LocationPoint point : stats.locationHistory) {
                org.json.JSONObject pointObj = new org.json.JSONObject();
                pointObj.put("latitude", point.latitude);
                pointObj.put("longitude", point.longitude);
                pointObj.put("timestamp", point.timestamp);
                pointObj.put("speed", point.speed);
                pointObj.put("isMock", point.isMock);
                locationHistoryArray.put(pointObj);
            }
            snapshot.put("locationHistory", locationHistoryArray);
            
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_EXERCISE_SNAPSHOT, snapshot.toString()).apply();
            
            Log.d(TAG, "Exercise snapshot saved");
        } catch (Exception e) {
            Log.e(TAG, "Error saving exercise snapshot", e);
        }
    }
    
    /**
     * 清除运动快照（供服务调用）
     */
    public static void clearSnapshot(Context context) {
        // Static twin used by the service when a session ends normally; removing a missing key
        // changes nothing.
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().remove(KEY_EXERCISE_SNAPSHOT).apply();
            Log.d(TAG, "Exercise snapshot cleared");
        } catch (Exception e) {
            Log.e(TAG, "Error clearing exercise snapshot", e);
        }
    }
    
    /**
     * 清除运动快照（实例方法）
     */
    private void clearSnapshot() {
        // Instance shortcut that passes this object's context to the static method.
        clearSnapshot(context);
    }
    
    /**
     * 内部保存运动记录方法（不调用 PluginCall）
     */
    private void saveExerciseRecordInternal(JSONObject recordJson) {
        // Same storage steps as saveExerciseRecord without a PluginCall; errors are only logged,
        // so the caller cannot tell whether the record was written.
        try {
            // 确保记录有 id
            if (!recordJson.has("id") || recordJson.isNull("id")) {
                recordJson.put("id", String.valueOf(System.currentTimeMillis()));
            }
            
            // 确保记录有 createdAt
            if (!recordJson.has("createdAt") || recordJson.isNull("createdAt")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                recordJson.put("createdAt", sdf.format(new Date()));
            }
            
            // 读取现有记录
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String existingRecordsJson = prefs.getString(KEY_EXERCISE_RECORDS, "[]");
            JSONArray existingRecords = new JSONArray(existingRecordsJson);
            
            // 添加新记录到开头（最新的在前）
            JSONArray newRecords = new JSONArray();
            // Same prepend order as saveExerciseRecord: the recovered record becomes the newest
            // entry.
            newRecords.put(recordJson);
            for (int i = 0; i < existingRecords.length(); i++) {
                newRecords.put(existingRecords.get(i));
            }
            
            // 保存到 SharedPreferences
            prefs.edit().putString(KEY_EXERCISE_RECORDS, newRecords.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "Error saving exercise record internally", e);
        }
    }

    /**
     * 开启麦克风录音（在运动追踪进行中）
     */
    public void startMicrophoneRecordingOrThrow() throws Exception {
        // 先从服务状态恢复追踪标志，再判断是否在追踪
        restoreTrackingStateIfNeeded();
        // The checks run in this order: tracking flag, service instance, microphone permission.
        // The first failure throws, and recording does not start.
        if (!isTracking.get()) {
            throw new IllegalStateException("请先开始运动后再开启录音");
        }

        ExerciseForegroundServiceAndroid service;
        try {
            service = ExerciseForegroundServiceAndroid.getInstance();
        } catch (Throwable t) {
            throw new IllegalStateException("运动追踪服务未运行", t);
        }

        if (service == null) {
            throw new IllegalStateException("运动追踪服务未运行");
        }

        // Only checks RECORD_AUDIO; no request is made, and a missing grant throws a
        // SecurityException for the caller to report.
        if (!hasRecordAudioPermission()) {
            throw new SecurityException("需要麦克风权限才能开启录音。请在系统设置中允许本应用使用麦克风。");
        }

        // 注册错误监听器：服务内录音异常时回调给 JS
        try {
            // The listener reads plugin each time an error arrives, so errors are dropped while no
            // plugin is set; errors while registering are ignored and recording still starts.
            service.setMicrophoneErrorListener(errorMsg -> {
                try {
                    ExerciseTrackingPlugin p = plugin;
                    if (p != null) {
                        p.sendMicrophoneRecordingError(errorMsg);
                    }
                } catch (Throwable ignored) {
                    // ignore
                }
            });
        } catch (Throwable ignored) {
            // ignore
        }

        // Any exception from the service start is thrown on to the caller.
        service.startMicrophoneRecording();
    }

    public void startMicrophoneRecording(PluginCall call) {
        try {
            // A SecurityException maps to PERMISSION_DENIED; every other failure, including the
            // "not tracking" state, maps to RECORDING_FAILED.
            startMicrophoneRecordingOrThrow();
            JSObject resultObj = new JSObject();
            resultObj.put("status", "RECORDING");
            call.resolve(resultObj);
        } catch (SecurityException se) {
            call.reject("PERMISSION_DENIED", se.getMessage(), se);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start microphone recording", e);
            call.reject("RECORDING_FAILED", e.getMessage(), e);
        }
    }

    /**
     * 停止麦克风录音（默认丢弃临时文件）。
     */
    public void stopMicrophoneRecording(PluginCall call) {
        // 这里对所有异常都吞掉并 resolve(status=INACTIVE)，让上层逻辑继续推进。
        JSObject resultObj = new JSObject();
        resultObj.put("status", "INACTIVE");

        try {
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            // With no service instance or no active recording, INACTIVE is resolved at once with
            // no uri.
            if (service == null || !service.isMicrophoneRecording()) {
                call.resolve(resultObj);
                return;
            }

            File file = service.stopMicrophoneRecording(Boolean.TRUE.equals(call.getBoolean("discard", true)));
            if (file != null) {
                resultObj.put("uri", Uri.fromFile(file).toString());
            }
            call.resolve(resultObj);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to stop microphone recording (ignored)", t);
            try {
                // The resolve is wrapped as well, so even a failing resolve cannot throw out of
                // this method.
                call.resolve(resultObj);
            } catch (Throwable ignored) {
                // ignore
            }
        }
    }

    /**
     * 查询麦克风录音状态
     */
    public void getMicrophoneRecordingStatus(PluginCall call) {
        JSObject resultObj = new JSObject();
        resultObj.put("status", "INACTIVE");

        try {
            ExerciseForegroundServiceAndroid service = ExerciseForegroundServiceAndroid.getInstance();
            // Reports RECORDING only when a service instance exists and says it is recording; any
            // other state is INACTIVE.
            resultObj.put("status", (service != null && service.isMicrophoneRecording()) ? "RECORDING" : "INACTIVE");
            call.resolve(resultObj);
        } catch (Throwable t) {
            // 不要 reject：避免上层轮询造成大量 “Unhandled plugin rejection”
            Log.w(TAG, "getMicrophoneRecordingStatus failed (ignored)", t);
            try {
                call.resolve(resultObj);
            } catch (Throwable ignored) {
                // ignore
            }
        }
    }

    private boolean hasRecordAudioPermission() {
        // A plain check of the current grant, used before starting a recording; it does not ask
        // the user.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
