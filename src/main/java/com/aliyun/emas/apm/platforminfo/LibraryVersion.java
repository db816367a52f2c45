/*
 * Immutable pair of library name and version that is compared and hashed by both fields, so equal
 * pairs collapse into one entry in sets such as the registry's LinkedHashSet.
 */
package com.aliyun.emas.apm.platforminfo;

/**
 * Name and version of one library module, as listed in the user agent.
 */
public final class LibraryVersion {
    private final String libraryName;
    private final String version;

    LibraryVersion(String libraryName, String version) {
        // Both fields must be non-null because equals and hashCode use them without null checks.
        if (libraryName == null || version == null) {
            throw new NullPointerException("Null libraryName or version");
        }
        this.libraryName = libraryName;
        this.version = version;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LibraryVersion)) {
            return false;
        }
        LibraryVersion that = (LibraryVersion) o;
        return libraryName.equals(that.libraryName) && version.equals(that.version);
    }

    @Override
    public int hashCode() {
        // Weights the name hash by 31 before adding the version hash, which stays consistent with
        // equals.
        return libraryName.hashCode() * 31 + version.hashCode();
    }
}
