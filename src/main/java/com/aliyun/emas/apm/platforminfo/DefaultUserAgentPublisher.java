/*
 * Builds a user-agent string of name/version tokens from two sources. The first is the set of
 * library versions given at construction, which is formatted once. The second is a registry that
 * is read again on every getUserAgent call. The component factory supplies the container's
 * LibraryVersion set and the registry singleton.
 */
package com.aliyun.emas.apm.platforminfo;

import com.aliyun.emas.apm.components.Component;
import com.aliyun.emas.apm.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {
    private final String libraryUserAgent;
    private final LibraryVersionRegistry libraryVersionSource;

    /* package */ DefaultUserAgentPublisher(Set<LibraryVersion> librariesConfig,
                                            LibraryVersionRegistry libraryRepo) {
        this.libraryUserAgent = formatUserAgent(librariesConfig);
        this.libraryVersionSource = libraryRepo;
    }

    /**
     * Joins entries as name/version, separated by single spaces with no trailing space, in the
     * set's iteration order; for {core 1.0, log 2.2} it yields "core/1.0 log/2.2", and an empty
     * set yields an empty string.
     */
    private static String formatUserAgent(Set<LibraryVersion> versions) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryVersion> iterator = versions.iterator();
        while (iterator.hasNext()) {
            LibraryVersion library = iterator.next();
            sb.append(library.getLibraryName()).append('/').append(library.getVersion());
            if (iterator.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    public static Component<UserAgentPublisher> component() {
        return Component.builder(UserAgentPublisher.class)
                .add(Dependency.setOf(LibraryVersion.class))
                .factory(
                        c -> new DefaultUserAgentPublisher(
                                c.setOf(LibraryVersion.class), LibraryVersionRegistry.getInstance()))
                .build();
    }


    @Override
    public String getUserAgent() {
        // An empty registry returns the fixed part alone, so no dangling space is appended;
        // otherwise entries added to the registry after construction show up on the next call.
        if (this.libraryVersionSource.getLibraryVersions().isEmpty()) {
            return this.libraryUserAgent;
        }

        return this.libraryUserAgent
                + " "
                + formatUserAgent(this.libraryVersionSource.getLibraryVersions());
    }
}
