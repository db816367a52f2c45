/*
 * Detects ANRs in this app by pairing a native signal hook with Java-side checks. The class loads
 * a native library once. The first initialize call installs signal handling on the main thread
 * with a trace path, and later calls only update that path. When the native layer reports an ANR
 * signal, a judge thread first checks whether the main looper's head message is overdue. If it is
 * not, the thread polls ActivityManager's error states every 500 ms for up to 30 rounds.
 * Confirmation and the trace dump each set a static flag, and handleAnr reports to the shared
 * handler once both are set.
 */
package com.aliyun.emas.apm.crash.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;

import com.aliyun.emas.apm.crash.internal.CrashAnalysisAnrHandler;
import com.aliyun.emas.apm.crash.internal.Logger;
import com.aliyun.emas.apm.lifecycle.AppLifecycleSubject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ApmNativeAnr {

    private native void initSignal(String filePath, String filePath2);
    private native void setAnrTracePath(String path);

    /**
     * Upper bound on how long onANRSignal blocks its caller's thread while waiting for the judge
     * thread.
     */
    private static final int ANR_JUDGE_MAX_TIME = 15 * 1000; // max time to wait for the anr judge thread
    /**
     * 30 polls times the 500 ms interval gives 15000 ms, matching ANR_JUDGE_MAX_TIME.
     */
    private static final int CHECK_ERROR_STATE_COUNT  = 30;  // 15s judge time / 500 interval
    private static final int CHECK_ANR_STATE_INTERVAL = 500; // check anr state time interval
    private static final String ANR_CHECK_STATE_THREAD_NAME = "Check-ANR-Check-State-Thread";
    private static final String ANR_JUDGE_THREAD_NAME       = "ANR-Judge-Thread";

    /**
     * diff is the message's due time minus now, so it is negative when the message is overdue. A
     * message due 12 s ago gives -12000, which is below this threshold.
     */
    private static final long BACKGROUND_MSG_THRESHOLD = -10000l; // pending message overdue by more than 10s in background
    /**
     * Example: a head message due 5 s ago gives diff -5000, which counts as blocked in the
     * foreground but not in the background.
     */
    private static final long FOREGROUND_MSG_THRESHOLD = -4000l; // pending message overdue by more than 4s in foreground

    /**
     * Per instance, unlike the static state below. It decides whether initSignal runs or only the
     * trace path is updated.
     */
    private AtomicBoolean inited = new AtomicBoolean(false);

    /**
     * Set by the judge path when the ANR is confirmed, and cleared in handleAnr or on initialize.
     */
    private static boolean anrDetected = false;

    /**
     * Set once the native trace dump is reported, and cleared the same way as anrDetected.
     */
    private static boolean anrPrinted = false;

    private static CrashAnalysisAnrHandler anrHandler;

    private static final boolean LIB_ANR_LOADED;

    static {
        // If the library is missing, the error is swallowed and LIB_ANR_LOADED stays false, so
        // initialize does nothing and returns false.
        boolean loaded = false;
        try {

            System.loadLibrary("crashlytics-anr");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
        }
        LIB_ANR_LOADED = loaded;
    }

    public void setAnrHandler(CrashAnalysisAnrHandler handler) {
        // Stored statically, so the last handler set by any instance receives every report.
        anrHandler = handler;
    }

    private static Context context;


    public ApmNativeAnr(Context context) {
        // Only the application context is kept, so this static field does not hold on to an
        // Activity.
        ApmNativeAnr.context = context.getApplicationContext();
    }

    private static boolean checkAnrState() {
        boolean result = false;
        try {
            ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.ProcessErrorStateInfo> stateInfoList = manager.getProcessesInErrorState();
            if (stateInfoList == null) {
                return result;
            }
            // The list is scanned in order. An entry for another uid that is not responding ends
            // the scan with false, even if this process's own entry appears later.
            for (ActivityManager.ProcessErrorStateInfo info : stateInfoList) {
                // 其他应用出现ANR
                if (info.uid != android.os.Process.myUid()
                        && info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                    Logger.getLogger().i("maybe received other apps ANR signal");
                    return result;
                }

                // 有ANR出现
                if (info.pid == android.os.Process.myPid()
                        && info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                    // 发现ANR
                    result = true;
                    break;
                }
            }

        } catch (Throwable ignored) {
        }
        return result;
    }

    private static void checkAnrStateCycle() {
        // Stops at the first confirmation or on any throwable, including an interrupted sleep.
        // Otherwise it gives up silently after about 15 s.
        for (int i = 0; i < CHECK_ERROR_STATE_COUNT; i++) {
            try {
                if (checkAnrState()) {
                    anrDetected = true;
                    handleAnr();
                    break;
                }
                Thread.sleep(CHECK_ANR_STATE_INTERVAL);
            } catch (Throwable ignored) {
                break;
            }
        }
    }

    private static synchronized void handleAnr() {
        // Reports only once both the ANR is confirmed and the trace is written; whichever of the
        // two arrives last triggers the handler. The flags are cleared under the lock, so one ANR
        // is reported once even when both threads arrive together.
        if (anrDetected && anrPrinted) {
            anrDetected = false;
            anrPrinted = false;
            if (anrHandler != null) {
                anrHandler.onAnrDetected(sAnrTracePath);
            }
        }
    }


    private static boolean isMainThreadBlocked() {
        try {
            MessageQueue queue = Looper.getMainLooper().getQueue();
            // Reads the queue's private head message by reflection. If that fails, the exception
            // path returns false and detection falls back to polling.
            Field field = queue.getClass().getDeclaredField("mMessages");
            field.setAccessible(true);
            Message mMessage = (Message) field.get(queue);

            if (mMessage != null) {
                long when = mMessage.getWhen();
                // 队首消息超时超过阈值时认为主线程被阻塞
                if (when != 0) {
                    long diff = when - SystemClock.uptimeMillis();
                    if (AppLifecycleSubject.getInstance().isBackground()){
                        if (diff < BACKGROUND_MSG_THRESHOLD) {
                            return true;
                        }
                    }else {
                        if (diff < FOREGROUND_MSG_THRESHOLD) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private static void judgeRealAnr() {
        if (isMainThreadBlocked()) {
            anrDetected = true;
            handleAnr();
        } else {
            // Polling runs on its own thread, so the judge thread returns at once and releases the
            // latch while polling continues past it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkAnrStateCycle();
                }
            }, ANR_CHECK_STATE_THREAD_NAME).start();
        }
    }

    private static void onANRSignal() { // 收到ANR信号时由native层回调
        // The latch lets the signal callback return as soon as the judgement finishes, rather than
        // always waiting the full timeout.
        final CountDownLatch latch = new CountDownLatch(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                judgeRealAnr();
                latch.countDown();
            }
        }, ANR_JUDGE_THREAD_NAME).start();

        try {
            // Returns after the judgement or after 15 s, whichever comes first. An interrupt also
            // ends the wait early.
            latch.await(ANR_JUDGE_MAX_TIME, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
    }
    private static void onAnrTraceDumped() {
        // ANR trace已写出
        anrPrinted = true;
        // Whichever of the dump or the confirmation arrives second triggers the report.
        handleAnr();
    }

    private static String sAnrTracePath;
    public boolean initialize(final String anrTracePath) {
        if (!LIB_ANR_LOADED) {
            return false;
        }
        // 在主线程初始化native信号处理
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sAnrTracePath = anrTracePath;
                if (inited.compareAndSet(false, true)) {
                    initSignal(anrTracePath, "");
                } else {
                    setAnrTracePath(anrTracePath);
                }
                // Resets both flags so that half-completed state from an earlier ANR cannot
                // combine with a new one.
                anrDetected = false;
                anrPrinted = false;
            }
        });
        return true;
    }

}
