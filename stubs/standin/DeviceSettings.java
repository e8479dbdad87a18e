/*
 * Stand-in for the cloud servers and the cameras: a device's date, time, time zones and network settings (dev_info_get, time_get/set, net_get/set, ...).
 * Keeps its own state, keyed by serial where per device.
 */
package standin;

class DeviceSettings {
    static void register(StandInServer s) {
        // filled in later: a device's date, time, time zones and network settings (dev_info_get, time_get/set, net_get/set, ...)
    }
}
