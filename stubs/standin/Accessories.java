/*
 * Stand-in for the cloud servers and the cameras: a device's accessories (exdevs_get, exdev_add/set/del) and their pairing.
 * Keeps its own state, keyed by serial where per device.
 */
package standin;

class Accessories {
    static void register(StandInServer s) {
        // filled in later: a device's accessories (exdevs_get, exdev_add/set/del) and their pairing
    }
}
