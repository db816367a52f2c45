/*
 * Passes every activity callback one for one to the shared AppLifecycleSubject and derives
 * foreground and background from a weakly held set of started activities. Starts and resumes add
 * to the set and fire foreground when it grows from empty to one. Pauses add without firing, and
 * stops remove and fire background when the set empties. register installs one driver per
 * Application and attaches the subject.
 */
package com.aliyun.emas.apm.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Feeds the application's activity callbacks into AppLifecycleSubject. The first started activity
 * brings the app to the foreground, the last stopped one sends it to the background.
 */
public final class ActivityLifecycleDriver implements Application.ActivityLifecycleCallbacks {
    /**
     * Static so register can detect a repeat call. A different Application replaces it and gets a
     * second driver.
     */
    private static Application registeredApplication;

    /**
     * Shared singleton, so every driver feeds the same subject.
     */
    private final AppLifecycleSubject subject = AppLifecycleSubject.getInstance();
    /** Activities this driver saw started and not yet stopped. */
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Private, so register is the only way to create and install a driver.
     */
    private ActivityLifecycleDriver() {
    }

    /**
     * Registers once per application; later calls with the same application do nothing.
     */
    public static synchronized void register(Application application) {
        // Identity comparison made under the class lock, so repeated or concurrent calls with one
        // application install a single driver.
        if (registeredApplication == application) {
            return;
        }
        registeredApplication = application;
        // Each new driver starts with an empty set, so activities already running are counted only
        // when their next callback arrives.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleDriver());
        AppLifecycleSubject.getInstance().attachLifecycle();
    }

    /**
     * Each callback goes to the subject before any counting, so observers get started or stopped
     * before the foreground or background it causes. The platform delivers Pre and Post callbacks
     * only from API 29 on.
     */
    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        subject.dispatchActivityPreCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        subject.dispatchActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        subject.dispatchActivityPostCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityPreStarted(Activity activity) {
        subject.dispatchActivityPreStarted(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        subject.dispatchActivityStarted(activity);
        countStarted(activity);
    }

    /**
     * An activity already started when the driver registered (MainActivity, whose plugin starts
     * APM) is first seen resumed or paused; it counts from then on.
     */
    private void countStarted(Activity activity) {
        // Set.add returns false for an activity already present, so the resume after a start fires
        // nothing. Example: A starts (size 1, foreground), B starts (size 2), A stops (size 1), B
        // stops (empty, background).
        if (startedActivities.add(activity) && startedActivities.size() == 1) {
            // The activity whose arrival filled the empty set is the one reported.
            subject.dispatchForeground(activity);
        }
    }

    @Override
    public void onActivityPostStarted(Activity activity) {
        subject.dispatchActivityPostStarted(activity);
    }

    @Override
    public void onActivityPreResumed(Activity activity) {
        subject.dispatchActivityPreResumed(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        subject.dispatchActivityResumed(activity);
        // Normally the start already added this activity, so this add changes nothing.
        countStarted(activity);
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        subject.dispatchActivityPostResumed(activity);
    }

    @Override
    public void onActivityPrePaused(Activity activity) {
        subject.dispatchActivityPrePaused(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        subject.dispatchActivityPaused(activity);
        // 已在前台的 Activity 只补计，不再补发 foreground
        startedActivities.add(activity);
    }

    @Override
    public void onActivityPostPaused(Activity activity) {
        subject.dispatchActivityPostPaused(activity);
    }

    @Override
    public void onActivityPreStopped(Activity activity) {
        subject.dispatchActivityPreStopped(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        subject.dispatchActivityStopped(activity);
        // known is false for an activity stopped without being counted. An example is one already
        // started at registration that had no resume or pause since.
        boolean known = startedActivities.remove(activity);
        // With an empty set, a counted activity always fires background. An uncounted one fires it
        // only if it is not finishing, and a stop that leaves other activities in the set fires
        // nothing.
        if (startedActivities.isEmpty() && (known || !activity.isFinishing())) {
            subject.dispatchBackground(activity);
        }
    }

    @Override
    public void onActivityPostStopped(Activity activity) {
        subject.dispatchActivityPostStopped(activity);
    }

    @Override
    public void onActivityPreSaveInstanceState(Activity activity, Bundle outState) {
        subject.dispatchActivityPreSaveInstanceState(activity, outState);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        subject.dispatchActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityPostSaveInstanceState(Activity activity, Bundle outState) {
        subject.dispatchActivityPostSaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityPreDestroyed(Activity activity) {
        subject.dispatchActivityPreDestroyed(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        subject.dispatchActivityDestroyed(activity);
    }

    @Override
    public void onActivityPostDestroyed(Activity activity) {
        subject.dispatchActivityPostDestroyed(activity);
    }
}
