/*
 * Stand-in for the cloud servers and the cameras: local (same-network) cameras: device search and pictures (the alarm queue and mmq_pick are in StandInServer).
 * Keeps its own state, keyed by serial where per device.
 */
package standin;

class LocalCameras {
    static void register(StandInServer s) {
        // filled in later: local (same-network) cameras: device search and pictures (the alarm queue and mmq_pick are in StandInServer)
    }
}
