package com.aliyun.emas.apm.platforminfo;

import com.aliyun.emas.apm.components.Component;

/**
 * A registrar lists its library name and version with this component; the user agent publisher
 * collects them through Dependency.setOf(LibraryVersion.class).
 */
public final class LibraryVersionComponent {
    private LibraryVersionComponent() {
    }

    public static Component<LibraryVersion> create(String name, String version) {
        // Built once, and the factory returns this same instance on every call.
        LibraryVersion libraryVersion = new LibraryVersion(name, version);
        return Component.builder(LibraryVersion.class)
                .name(name)
                .factory(c -> libraryVersion)
                .build();
    }
}
