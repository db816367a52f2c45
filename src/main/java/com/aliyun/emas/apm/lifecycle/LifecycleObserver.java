/*
 * Observer interface with empty default bodies, so an implementation overrides only what it needs.
 * Besides the activity callbacks, it has onForeground and onBackground, which
 * ActivityLifecycleDriver raises from its count of started activities rather than from a single
 * platform callback.
 */
package com.aliyun.emas.apm.lifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the callbacks AppLifecycleSubject fans out; every method is a no-op unless overridden.
 */
public interface LifecycleObserver {
    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    default void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
    }

    default void onActivityPaused(Activity activity) {
    }

    /**
     * The platform delivers the Pre and Post variants only from API 29 on, so overrides of them
     * are never called on older devices.
     */
    default void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
    }

    default void onActivityPostPaused(Activity activity) {
    }

    default void onActivityPostResumed(Activity activity) {
    }

    default void onActivityPostStarted(Activity activity) {
    }

    default void onActivityPostStopped(Activity activity) {
    }

    default void onActivityPreDestroyed(Activity activity) {
    }

    default void onActivityPrePaused(Activity activity) {
    }

    default void onActivityPreResumed(Activity activity) {
    }

    default void onActivityPreStarted(Activity activity) {
    }

    default void onActivityPreStopped(Activity activity) {
    }

    default void onActivityResumed(Activity activity) {
    }

    default void onActivityStarted(Activity activity) {
    }

    default void onActivityStopped(Activity activity) {
    }

    /**
     * In ActivityLifecycleDriver this follows the stop of the activity that left its started set
     * empty.
     */
    default void onBackground(Activity activity) {
    }

    /**
     * In ActivityLifecycleDriver this follows the start or resume that grows its started set from
     * empty to one; pauses never raise it.
     */
    default void onForeground(Activity activity) {
    }

    default void onActivityDestroyed(Activity activity) {
    }

    default void onActivityPostSaveInstanceState(Activity activity, Bundle outState) {
    }

    default void onActivityPostDestroyed(Activity activity) {
    }

    default void onActivityPreSaveInstanceState(Activity activity, Bundle outState) {
    }

    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
