/*
 * Stand-in for the cloud servers: an account's settings (password, guest password, e-mail).
 */
package standin;

class AccountSettings {
    static void register(StandInServer s) {
        // filled in later: the account settings that the option screens change
    }
}
