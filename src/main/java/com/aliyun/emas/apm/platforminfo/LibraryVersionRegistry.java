package com.aliyun.emas.apm.platforminfo;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Process-wide library versions kept outside the component runtime; the user agent re-reads them
 * on every call.
 */
public final class LibraryVersionRegistry {
    private static final LibraryVersionRegistry INSTANCE = new LibraryVersionRegistry();

    private final Set<LibraryVersion> versions = new LinkedHashSet<>();

    private LibraryVersionRegistry() {
    }

    public static LibraryVersionRegistry getInstance() {
        return INSTANCE;
    }

    public Set<LibraryVersion> getLibraryVersions() {
        // Copied under the lock, so callers iterate a snapshot without holding it. Later additions
        // do not appear in a returned set.
        synchronized (versions) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(versions));
        }
    }
}
