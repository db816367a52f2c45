/*
 * Test-side extension of Robolectric's ShadowBluetoothDevice (host side, with the stand-in ring):
 * pairing with a placed StandInRing goes through the ring, BONDING then BONDED with the system's
 * ACTION_BOND_STATE_CHANGED broadcasts, as the phone's Bluetooth stack does; any other device keeps
 * Robolectric's behaviour. List it in @Config(shadows = ...) where the ring should pair.
 */
package cc.fss.sport.stub.ring;

import android.bluetooth.BluetoothDevice;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowRingDevice extends ShadowBluetoothDevice {
    @RealObject private BluetoothDevice device;

    @Implementation
    @Override
    protected boolean createBond() {
        StandInRing ring = StandInRing.of(device);
        // A ring with no open link refuses to pair here, while Android's createBond connects on
        // its own.
        return ring != null ? ring.pair() : super.createBond();
    }
}
