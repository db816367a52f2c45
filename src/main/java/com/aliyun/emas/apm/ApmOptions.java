/*
 * Holds the start options as an immutable snapshot of a Builder. build copies every field,
 * including a copy of the marker list, so later builder calls do not change options already built.
 * Several getters return fixed values or read shared state instead of stored fields, because the
 * builder offers no setter for them.
 */
package com.aliyun.emas.apm;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Start options of the library, built with ApmOptions.Builder and handed to Apm.preStart.
 */
public final class ApmOptions {
    /**
     * Returned as given; getApplication also backs the Context component.
     */
    private final Application application;
    private final String appKey;
    private final String appSecret;
    private final String appRsaSecret;
    private final boolean openDebug;
    /**
     * Unmodifiable copy, in the order markers were first added, without repeats.
     */
    private final List<Class<?>> components;

    private ApmOptions(Builder builder) {
        this.application = builder.application;
        this.appKey = builder.appKey;
        this.appSecret = builder.appSecret;
        this.appRsaSecret = builder.appRsaSecret;
        this.openDebug = builder.openDebug;
        // Copied before wrapping so the builder's list can keep changing without affecting these
        // options.
        this.components = Collections.unmodifiableList(new ArrayList<>(builder.components));
    }

    public Application getApplication() {
        return application;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAppRsaSecret() {
        return appRsaSecret;
    }

    /** No channel can be set, so reports carry none. */
    public String getChannel() {
        return null;
    }

    /** The starting nick handed to the remote-log adapter; later nicks come from Apm.setUserNick. */
    public String getUserNick() {
        return UserInfo.INSTANCE.getUserNick();
    }

    public boolean isOpenDebug() {
        return openDebug;
    }

    /** True: settings and reports go to the production addresses. */
    public boolean isOnline() {
        return true;
    }

    /** The product markers (e.g. ApmMemMonitorComponent.class) that turn components on. */
    public List<Class<?>> getComponents() {
        return components;
    }

    /**
     * Fixed; no builder method sets it.
     */
    public int getNoCollectionDataType() {
        return 0;
    }

    /**
     * Always empty, since the builder has no way to add product options.
     */
    public List<ApmProductOptions> getProductOptions() {
        return Collections.emptyList();
    }

    public static final class Builder {
        private Application application;
        private String appKey;
        private String appSecret;
        private String appRsaSecret;
        private boolean openDebug;
        private final List<Class<?>> components = new ArrayList<>();

        public Builder setApplication(Application application) {
            this.application = application;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Builder setAppRsaSecret(String appRsaSecret) {
            this.appRsaSecret = appRsaSecret;
            return this;
        }

        public Builder addComponent(Class<?> component) {
            // Class equality is identity, so adding the same marker twice keeps one entry at its
            // first position.
            if (!components.contains(component)) {
                components.add(component);
            }
            return this;
        }

        public Builder openDebug(boolean openDebug) {
            this.openDebug = openDebug;
            return this;
        }

        /**
         * Performs no checks: unset fields stay null, or false for openDebug, in the built
         * options.
         */
        public ApmOptions build() {
            return new ApmOptions(this);
        }
    }
}
