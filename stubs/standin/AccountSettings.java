/*
 * Stand-in for the cloud servers: an account's settings that the option screens change, each for
 * the signed-in account only: its password (cacs_passwd_set: old_pass as the sign-in sends it,
 * new_pass in DES with the session key), its guest password (cacs_guest_passwd_set: pass in DES)
 * and its e-mail (cacs_email_bind: user, email). Extra account?user= shows the guest password and
 * e-mail kept.
 */
package standin;

import com.fenletro.cloud.MEncrypt;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class AccountSettings {
    private final Map<String, String> guests = new ConcurrentHashMap<String, String>();
    private final Map<String, String> emails = new ConcurrentHashMap<String, String>();

    static void register(final StandInServer s) {
        final AccountSettings a = new AccountSettings();
        s.on("cacs_passwd_set", (req, session) -> {
            if (session == null || session.isCamera) return StandInServer.result("accounts.sid.invalid");
            MEncrypt enc = new MEncrypt();
            String old = enc.mdes_enc_hex(enc.md5_ex_encrypt(s.accounts.get(session.user)
                    .getBytes(StandardCharsets.ISO_8859_1)), session.shareKey.getBytes());
            if (!old.equalsIgnoreCase(req.optString("old_pass"))) return StandInServer.result("accounts.pass.invalid");
            String pass = decrypt(req.optString("new_pass"), session.shareKey);
            if (pass == null || pass.length() == 0) return StandInServer.result("err.param");
            s.accounts.put(session.user, pass);
            return new JSONObject();
        });
        s.on("cacs_guest_passwd_set", (req, session) -> {
            if (session == null || session.isCamera) return StandInServer.result("accounts.sid.invalid");
            String pass = decrypt(req.optString("pass"), session.shareKey);
            if (pass == null || pass.length() == 0) return StandInServer.result("err.param");
            a.guests.put(session.user, pass);
            return new JSONObject();
        });
        s.on("cacs_email_bind", (req, session) -> {
            if (session == null || session.isCamera) return StandInServer.result("accounts.sid.invalid");
            String email = req.optString("email");
            if (!session.user.equals(req.optString("user")) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return StandInServer.result("err.param");
            }
            a.emails.put(session.user, email);
            return new JSONObject();
        });
        s.extra("account", q -> "guest=" + a.guests.get(q.get("user")) + " email=" + a.emails.get(q.get("user")));
    }

    /** What MEncrypt.mdes_enc_hex made of a text (zero-padded, DES with the key's first 8 bytes); null if not that. */
    private static String decrypt(String hex, String key) {
        try {
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(), 8), "DES"));
            return new String(cipher.doFinal(data), StandardCharsets.ISO_8859_1).replaceAll("\u0000+$", "");
        } catch (Exception e) {
            return null;
        }
    }
}
