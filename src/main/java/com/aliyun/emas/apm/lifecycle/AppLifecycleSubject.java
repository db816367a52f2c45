/*
 * Singleton hub that forwards each Android activity lifecycle callback to a list of registered
 * LifecycleObserver objects and tracks app-wide state along the way. Each dispatch method loops
 * over the observers in registration order and calls the matching observer method. A few of them
 * also update shared state first: created and destroyed maintain a weak list of live activities,
 * started and stopped adjust the activity counters, and background and foreground flip the
 * background flag. Observer registration and removal are routed to the main thread, and exitApp
 * uses the activity list to finish every remaining activity before killing the process.
 */
package com.aliyun.emas.apm.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class  AppLifecycleSubject {
    /**
     * Starts true in the constructor and changes only when dispatchBackground or
     * dispatchForeground runs, so it reads as background until the first foreground dispatch.
     */
    private boolean background;
    /**
     * Weak references, so recording an activity here does not keep it alive. Entries are added on
     * create and dropped on destroy, and removeActivity also prunes any entries whose activity has
     * already been collected.
     */
    private final List<WeakReference<Activity>> activities;
    private boolean attachedLifecycle;
    private final ArrayList<LifecycleObserver> observers;
    /**
     * Number of activities currently between started and stopped. For example, start A, start B,
     * then stop A leaves 1.
     */
    private int activeActivities;
    /**
     * Only ever incremented, once per started dispatch, so it counts starts over the process
     * lifetime. In the example start A, start B, stop A it is 2, and restarting A makes it 3.
     */
    private int totalActivities;

    /**
     * The holder class is initialised by the JVM on first access, so the single instance is
     * created lazily and exactly once without explicit locking.
     */
    public static AppLifecycleSubject getInstance() {
        return AppLifecycleSubject.InstanceHolder.instance;
    }

    /**
     * The activity is recorded before observers run, so an observer that calls exitApp from
     * onActivityCreated will also finish this activity.
     */
    void dispatchActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.addActivity(activity);
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityCreated(activity, savedInstanceState);
        }

    }

    /**
     * Registration runs inline on the main thread and is otherwise posted to it. From a background
     * thread, the observer is therefore added later and misses any dispatch that happens before
     * the posted task runs.
     */
    public void addObserver(LifecycleObserver observer) {
        this.runOnMainThread(() -> {
            this.observers.add(observer);
        });
    }

    void dispatchActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPostCreated(activity, savedInstanceState);
        }

    }

    void dispatchActivityPaused(Activity activity) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPaused(activity);
        }

    }

    void dispatchActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPreCreated(activity, savedInstanceState);
        }

    }

    void dispatchActivityPostPaused(Activity activity) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPostPaused(activity);
        }

    }

    /**
     * Walks the list from newest to oldest and finishes only activities that are still alive and
     * not already finishing or destroyed, skipping collected references. It then clears the list
     * and kills its own process; the System.exit call is reached only if the kill does not end the
     * process first.
     */
    public void exitApp() {
        for (int i = this.activities.size() - 1; i >= 0; --i) {
            Activity activity = this.activities.get(i).get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
            }
        }
        this.activities.clear();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    void dispatchActivityPostResumed(Activity activity) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPostResumed(activity);
        }

    }

    void dispatchActivityPostStarted(Activity activity) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPostStarted(activity);
        }

    }

    public int getActiveActivityCount() {
        return this.activeActivities;
    }

    public int getTotalActivityCount() {
        return this.totalActivities;
    }

    void dispatchActivityPostStopped(Activity activity) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPostStopped(activity);
        }

    }

    public boolean hasAttachLifecycle() {
        return this.attachedLifecycle;
    }

    void dispatchActivityPreDestroyed(Activity activity) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPreDestroyed(activity);
        }

    }

    public boolean isBackground() {
        return this.background;
    }

    void dispatchActivityPrePaused(Activity activity) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPrePaused(activity);
        }

    }

    void dispatchActivityPreResumed(Activity activity) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPreResumed(activity);
        }

    }

    void dispatchActivityPreStarted(Activity activity) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPreStarted(activity);
        }

    }

    void dispatchActivityPreStopped(Activity activity) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPreStopped(activity);
        }

    }

    void dispatchActivityResumed(Activity activity) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityResumed(activity);
        }

    }

    /**
     * Both counters go up before observers are notified, so getActiveActivityCount and
     * getTotalActivityCount already include this activity inside onActivityStarted.
     */
    void dispatchActivityStarted(Activity activity) {
        ++this.activeActivities;
        ++this.totalActivities;
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityStarted(activity);
        }

    }

    /**
     * Decremented before notifying, so inside onActivityStopped the active count already excludes
     * this activity. For example, with one started activity it reads 0 here.
     */
    void dispatchActivityStopped(Activity activity) {
        --this.activeActivities;
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityStopped(activity);
        }

    }

    /**
     * The flag is set before notifying, so isBackground already returns true inside onBackground.
     * dispatchForeground mirrors this with false.
     */
    void dispatchBackground(Activity activity) {
        this.background = true;
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onBackground(activity);
        }

    }

    void dispatchForeground(Activity activity) {
        this.background = false;
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onForeground(activity);
        }

    }

    /**
     * Like addObserver, removal posted from another thread takes effect only when the main looper
     * runs it, so the observer may still get events until then.
     */
    public void removeObserver(LifecycleObserver observer) {
        this.runOnMainThread(() -> {
            this.observers.remove(observer);
        });
    }

    /**
     * Removes every entry whose referent is this activity or has been garbage-collected. The inner
     * loop skips live entries for other activities, and the outer loop removes the match and keeps
     * scanning. With [A, collected, B] and activity B, both the collected entry and B are removed,
     * leaving [A].
     */
    void removeActivity(Activity activity) {
        Iterator<WeakReference<Activity>> iter = this.activities.iterator();

        while (true) {
            Activity ref;
            do {
                if (!iter.hasNext()) {
                    return;
                }

                ref = iter.next().get();
            } while (ref != null && ref != activity);

            iter.remove();
        }
    }

    private AppLifecycleSubject() {
        this.background = true;
        this.activities = new ArrayList<>();
        this.attachedLifecycle = false;
        this.observers = new ArrayList<>();
        this.activeActivities = 0;
        this.totalActivities = 0;
    }

    /**
     * The activity is dropped from the weak list before observers run, so exitApp called from
     * onActivityDestroyed will not try to finish it.
     */
    void dispatchActivityDestroyed(Activity activity) {
        this.removeActivity(activity);
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityDestroyed(activity);
        }

    }

    void dispatchActivityPostSaveInstanceState(Activity activity, Bundle outState) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPostSaveInstanceState(activity, outState);
        }

    }

    void dispatchActivityPostDestroyed(Activity activity) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPostDestroyed(activity);
        }

    }

    void dispatchActivityPreSaveInstanceState(Activity activity, Bundle outState) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivityPreSaveInstanceState(activity, outState);
        }

    }

    void dispatchActivitySaveInstanceState(Activity activity, Bundle outState) {
        Iterator<LifecycleObserver> iterator = this.observers.iterator();

        while (iterator.hasNext()) {
            LifecycleObserver observer = iterator.next();
            observer.onActivitySaveInstanceState(activity, outState);
        }

    }

    void addActivity(Activity activity) {
        this.activities.add(new WeakReference<>(activity));
    }

    /**
     * Executes synchronously when already on the main thread, and otherwise posts to a new Handler
     * bound to the main looper. Callers therefore cannot rely on the change being visible when
     * this returns.
     */
    private void runOnMainThread(Runnable runnable) {
        if (this.isMainThread()) {
            runnable.run();
        } else {
            (new Handler(Looper.getMainLooper())).post(runnable);
        }

    }

    /**
     * Compares the main looper's thread with the current thread by identity.
     */
    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Only sets the flag read by hasAttachLifecycle and triggers no dispatch of its own.
     */
    void attachLifecycle() {
        this.attachedLifecycle = true;
    }

    private abstract static class InstanceHolder {
        private static final AppLifecycleSubject instance = new AppLifecycleSubject();
    }
}
