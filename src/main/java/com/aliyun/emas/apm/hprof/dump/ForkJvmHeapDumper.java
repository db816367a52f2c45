package com.aliyun.emas.apm.hprof.dump;

import android.os.Debug;

/**
 * Stand-in for the forking heap dumper, whose native library (fork the process and dump the heap
 * in the child so the app is not paused) can't be had. This plain replacement dumps in-process
 * with the platform API android.os.Debug.dumpHprofData, which pauses the app while it writes.
 */
public class ForkJvmHeapDumper {

    private ForkJvmHeapDumper() {
    }

    /**
     * The holder defers creating the instance until getInstance is first called. The JVM
     * initializes it only once, even under concurrent calls.
     */
    private abstract static class Holder {
        private static final ForkJvmHeapDumper instance = new ForkJvmHeapDumper();
    }

    public static ForkJvmHeapDumper getInstance() {
        return Holder.instance;
    }

    /** Returns false when the platform could not write the dump. */
    public boolean dump(String path) {
        // Catching Throwable turns every failure, errors included, into false. The app stays
        // paused until the write returns.
        try {
            Debug.dumpHprofData(path);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
