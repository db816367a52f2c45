package cc.fss.sport.start;

import cc.fss.sport.stub.ring.StandInRing;
import org.json.JSONObject;

/**
 * Host steps of the start command's calls file for this area (see AppHarness):
 * {"host":"bluetooth","on":true|false} switches the phone's Bluetooth;
 * {"host":"ring", ...} places the stand-in ring in range (first time) and sets what is given:
 *   address, name, inRange, bonded, steps, bpm, battery {percent, mv}, rssi, maxMtu, dropConnects,
 *   history {count, firstUtcMin, intervalMin, steps}, authRecords {count, firstUnixSec, intervalSec};
 * {"host":"otherDevice","address":..,"name":..} places an unrelated BLE device in range;
 * {"host":"ringState"} prints what the ring holds (clock, config, current record, last requests).
 */
final class RingHost {
    private RingHost() {}

    static boolean handle(AppHarness h, JSONObject step) throws Exception {
        // Every host step reads the address. It defaults to StandInRing.DEFAULT_ADDRESS.
        String address = step.optString("address", StandInRing.DEFAULT_ADDRESS);
        switch (step.getString("host")) {
            case "bluetooth":
                StandInRing.setBluetooth(step.getBoolean("on"));
                return true;
            case "otherDevice":
                StandInRing.placeOther(address, step.getString("name"));
                return true;
            case "ringState":
                h.print("RING " + StandInRing.at(address).state());
                return true;
            case "ring":
                break;
            default:
                return false;
        }
        StandInRing ring = StandInRing.at(address);
        // A name places the ring anew even at an address that already has one.
        if (ring == null || step.has("name")) {
            // The default name is "lyh_" plus the address from index 12 without colons:
            // "AA:BB:CC:DD:EE:FF" gives "lyh_EEFF". An address shorter than 12 characters throws.
            ring = StandInRing.place(address, step.optString("name", "lyh_" + address.substring(12).replace(":", "")));
        }
        if (step.has("inRange")) ring.setInRange(step.getBoolean("inRange"));
        // Absent or false leaves the bond as it is. A step can set bonding but never clear it.
        if (step.optBoolean("bonded")) ring.setBonded();
        if (step.has("steps")) ring.setSteps(step.getLong("steps"));
        if (step.has("bpm")) ring.setBpm(step.getInt("bpm"));
        if (step.has("rssi")) ring.setRssi(step.getInt("rssi"));
        if (step.has("maxMtu")) ring.setMaxMtu(step.getInt("maxMtu"));
        if (step.has("dropConnects")) ring.dropNextConnects(step.getInt("dropConnects"));
        JSONObject o = step.optJSONObject("battery");
        if (o != null) ring.setBattery(o.getInt("percent"), o.getInt("mv"));
        o = step.optJSONObject("history");
        if (o != null) {
            // Defaults are one record per minute with 100 steps each.
            ring.addHistory(o.getInt("count"), o.getLong("firstUtcMin"), o.optInt("intervalMin", 1), o.optInt("steps", 100));
        }
        o = step.optJSONObject("authRecords");
        // The default spacing is 600 seconds between records.
        if (o != null) ring.addAuthRecords(o.getInt("count"), o.getLong("firstUnixSec"), o.optInt("intervalSec", 600));
        return true;
    }
}
