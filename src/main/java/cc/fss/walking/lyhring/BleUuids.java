/*
 * Holds the ring's GATT service and characteristic UUIDs, the default MTU and history page size
 * used by the plugin's connect and history calls, and the name test that decides whether a scanned
 * device counts as the ring.
 */
package cc.fss.walking.lyhring;

import java.util.Locale;
import java.util.UUID;

/** GATT UUIDs and related constants for the ring. */
final class BleUuids {
    static final String DEVICE_NAME_PREFIX = "lyh_";
    /** Older advertised name, still accepted when matching devices. */
    static final String LEGACY_DEVICE_NAME = "FR8010H_AT";
    /**
     * Name given to a matching device that reports none; the same value as the prefix.
     */
    static final String DEVICE_NAME = DEVICE_NAME_PREFIX;
    /**
     * Used by the plugin as the default mtu for connect when the caller gives none.
     */
    static final int RECOMMENDED_MTU = 185;

    static final UUID SERVICE = UUID.fromString("a1b2c3d4-e5f6-4789-a0b1-c2d3e4f50607");
    static final UUID STEPS = UUID.fromString("a1b2c3d4-e5f6-4789-a0b1-c2d3e4f50608");
    static final UUID BPM = UUID.fromString("a1b2c3d4-e5f6-4789-a0b1-c2d3e4f50609");
    static final UUID TIME = UUID.fromString("a1b2c3d4-e5f6-4789-a0b1-c2d3e4f5060a");
    static final UUID HIST_REQ = UUID.fromString("a1b2c3d4-e5f6-4789-a0b1-c2d3e4f5060b");
    static final UUID HIST_DATA = UUID.fromString("a1b2c3d4-e5f6-4789-a0b1-c2d3e4f5060c");
    static final UUID AUTH_STATE = UUID.fromString("a1b2c3d4-e5f6-4789-a0b1-c2d3e4f5060d");
    static final UUID AUTH_CTRL = UUID.fromString("a1b2c3d4-e5f6-4789-a0b1-c2d3e4f5060e");
    static final UUID AUTH_HIST_REQ = UUID.fromString("a1b2c3d4-e5f6-4789-a0b1-c2d3e4f5060f");
    static final UUID AUTH_HIST_DATA = UUID.fromString("a1b2c3d4-e5f6-4789-a0b1-c2d3e4f50610");
    static final UUID BATT = UUID.fromString("a1b2c3d4-e5f6-4789-a0b1-c2d3e4f50611");

    /**
     * Used by the plugin as the default count and page size for step history requests; auth
     * history uses its own default of 3.
     */
    static final int HIST_PAGE_MAX_ENTRIES = 24;

    /**
     * Returns false for null or blank names, true for an exact legacy name in any case, and
     * otherwise checks lowercase prefixes; for example " LYH_01 " trims to "LYH_01", lowercases to
     * "lyh_01" and matches the "lyh_" prefix.
     */
    static boolean matchesDeviceName(String displayName) {
        if (displayName == null) {
            return false;
        }
        String name = displayName.trim();
        if (name.isEmpty()) {
            return false;
        }
        if (LEGACY_DEVICE_NAME.equalsIgnoreCase(name)) {
            return true;
        }
        // Locale.US keeps lowercasing independent of the device locale, so letters such as "I"
        // always map to plain "i" before the prefix checks.
        String lower = name.toLowerCase(Locale.US);
        return lower.startsWith(DEVICE_NAME_PREFIX) || lower.startsWith("fr8010");
    }

    private BleUuids() {}
}
