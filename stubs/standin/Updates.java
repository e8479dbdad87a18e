/*
 * Stand-in for the cloud servers and the cameras: the app's update check (update info).
 */
package standin;

class Updates {
    static void register(StandInServer s) {
        // filled in later: the app's update check (update info)
    }
}
