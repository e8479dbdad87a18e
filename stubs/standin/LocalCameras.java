/*
 * Stand-in for the cloud servers and the cameras: local (same-network) cameras: device search, pictures and the alarm pick (mmq_pick).
 * Keeps its own state, keyed by serial where per device.
 */
package standin;

class LocalCameras {
    static void register(StandInServer s) {
        // filled in later: local (same-network) cameras: device search, pictures and the alarm pick (mmq_pick)
    }
}
