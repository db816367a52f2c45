package cc.fss.sport.start;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Debug;
import androidx.core.app.JobIntentService;
import com.aliyun.emas.apm.mem.monitor.MemFileStore;
import com.sun.management.HotSpotDiagnosticMXBean;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Host steps of the start command's calls file for the memory monitor (area "mem"), and the host's
 * part of it under Robolectric: the platform heap dump and the running of JobIntentService work.
 * Both shadows below must be in the run's @Config(shadows = ...).
 */
public final class MemHost {
    private MemHost() {}

    /** Work intents the app enqueued with JobIntentService.enqueueWork, in order. */
    private static final List<Intent> WORK = new ArrayList<>();

    /**
     * The host's JobScheduler: Robolectric's schedules the job and drops the work item; this one
     * keeps the work intent so the host can hand it to the service (runJobs).
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowJobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Every read and write of WORK holds its lock, so the host draining it never races the
            // app enqueuing.
            synchronized (WORK) {
                WORK.add(work.getIntent());
            }
            // Robolectric's enqueue still runs, so the job is scheduled and its result code
            // returned as before.
            return super.enqueue(job, work);
        }
    }

    /**
     * The host's Debug.dumpHprofData: the "process" is this JVM, so its heap is dumped (live
     * objects, HotSpot hprof, which shark parses).
     */
    @Implements(Debug.class)
    public static class ShadowHeapDump extends ShadowDebug {
        @Implementation
        protected static void dumpHprofData(String fileName) throws java.io.IOException {
            // The mirroring runs before the dump, so the hprof already holds the device's Build
            // values.
            mirrorBuildOutsideSandbox();
            // With true, only live objects are written. A leak shows only while the static fields
            // still reach it.
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(fileName, true);
        }

        /**
         * An app's heap holds one android.os.Build; this JVM holds a second copy outside the sandbox
         * (kotlin-stdlib and Conscrypt look it up through the app class loader, and its initialisation
         * fails there, leaving its fields null). shark reads Build's MANUFACTURER, ID and
         * VERSION.SDK_INT from whichever copy it finds first, so the copy gets the device's values.
         */
        private static void mirrorBuildOutsideSandbox() {
            try {
                Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
                ClassLoader outside = ClassLoader.getSystemClassLoader();
                // With initialize false, Build's static initialiser does not run here.
                Class<?> build = Class.forName("android.os.Build", false, outside);
                Class<?> version = Class.forName("android.os.Build$VERSION", false, outside);
                // If the system loader yields the sandbox's own class there is no second copy, so
                // there is nothing to write.
                if (build == android.os.Build.class) {
                    return;
                }
                for (String[] field : new String[][] {{"MANUFACTURER", android.os.Build.MANUFACTURER},
                        {"ID", android.os.Build.ID}}) {
                    Field target = build.getDeclaredField(field[0]);
                    // Unsafe writes the static final fields directly, since Field.set refuses a
                    // static final field even after setAccessible.
                    unsafe.putObject(unsafe.staticFieldBase(target), unsafe.staticFieldOffset(target), field[1]);
                }
                Field sdkInt = version.getDeclaredField("SDK_INT");
                unsafe.putInt(unsafe.staticFieldBase(sdkInt), unsafe.staticFieldOffset(sdkInt),
                        android.os.Build.VERSION.SDK_INT);
            } catch (ReflectiveOperationException | LinkageError e) {
                // no copy outside the sandbox
            }
        }
    }

    /** What the app leaks in a run (memLeak): a destroyed activity and a chain of large arrays. */
    private static Activity leakedActivity;
    private static Node leakedChain;

    private static final class Node {
        final byte[] data;
        final Node next;

        Node(int bytes, Node next) {
            this.data = new byte[bytes];
            this.next = next;
        }
    }

    static boolean handle(AppHarness h, JSONObject step) throws Exception {
        switch (step.getString("host")) {
            case "memLeak":
                // {"host":"memLeak","arrays":150,"bytes":120000}: the app keeps a destroyed activity and
                // a linked chain of large arrays reachable from static fields (each array on its own path)
                leakedActivity = Robolectric.buildActivity(Activity.class).create().destroy().get();
                // Each memLeak step drops the previous chain first. The default of 0 arrays leaves
                // none. For example, 150 arrays of 120000 bytes hold 18,000,000 bytes.
                leakedChain = null;
                for (int i = 0; i < step.optInt("arrays", 0); i++) {
                    leakedChain = new Node(step.optInt("bytes", 120_000), leakedChain);
                }
                return true;
            case "memRunJobs":
                // {"host":"memRunJobs","ms":60000}: runs the enqueued heap-analysis / leak-sending work
                h.print("MEM ran " + runJobs(h, step.optLong("ms", 60_000)) + " job(s), pending reports: "
                        + list(new MemFileStore(h.app()).pendingDir()) + ", open sessions: "
                        + list(new MemFileStore(h.app()).javaLeakDir()));
                return true;
            default:
                return false;
        }
    }

    /**
     * Waits up to waitMs for enqueued work and runs it as Android would (the service is created,
     * handed each work intent, then destroyed), until no session is left to analyse and the sent
     * reports are deleted. Returns the number of work items run.
     */
    public static int runJobs(AppHarness h, long waitMs) throws Exception {
        int ran = 0;
        long end = System.currentTimeMillis() + waitMs;
        // With no work at all, the loop waits the full waitMs and returns 0.
        while (System.currentTimeMillis() < end) {
            Intent work;
            synchronized (WORK) {
                // First in, first out: work runs in the order the app enqueued it.
                work = WORK.isEmpty() ? null : WORK.remove(0);
            }
            if (work == null) {
                // Pumping lets the app's posted work run, which can enqueue further items.
                h.pump();
                MemFileStore store = new MemFileStore(h.app());
                // The ran > 0 check keeps the loop waiting while nothing has run yet, even if both
                // directories are already empty.
                if (ran > 0 && isEmpty(store.pendingDir()) && isEmpty(store.javaLeakDir())) {
                    break;
                }
                Thread.sleep(50);
                continue;
            }
            runWork(work);
            ran++;
            // Pumping after each item lets what the service posted run before the next item is
            // taken.
            h.pump();
        }
        return ran;
    }

    /** Takes the work enqueued so far, without running it. */
    public static List<Intent> takeWork() {
        synchronized (WORK) {
            List<Intent> taken = new ArrayList<>(WORK);
            WORK.clear();
            return taken;
        }
    }

    /** Runs one work intent: creates its service, hands it the intent (onHandleWork), destroys it. */
    @SuppressWarnings("unchecked")
    public static void runWork(Intent work) throws Exception {
        // onHandleWork is protected. Invoking the JobIntentService method reaches the service's
        // own override.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // The intent must name a component, or getComponent() is null and this throws.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(work.getComponent().getClassName());
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, work).create();
        try {
            onHandleWork.invoke(controller.get(), work);
        } finally {
            // The service is destroyed even when onHandleWork throws. The failure then surfaces as
            // an InvocationTargetException.
            controller.destroy();
        }
    }

    private static boolean isEmpty(File dir) {
        String[] names = dir.list();
        // list() gives null for a missing directory, and that counts as empty.
        return names == null || names.length == 0;
    }

    private static String list(File dir) {
        String[] names = dir.list();
        // A missing directory prints as [].
        return names == null ? "[]" : java.util.Arrays.toString(names);
    }
}
