/*
 * Stand-in for the cameras on the local network: the device search (ccm_dev_search), answered
 * with every camera and the address the app reaches it at, and each camera's picture
 * (ccm_pic_get), drawn from its state (name, serial, current time) as a PNG and sent base64 in
 * "frame". A camera hands out its picture without a session, as the app asks for it before any
 * local sign-in and shows the lock badge over it. Local sign-in itself is in Accounts; the alarm
 * queue (mmq_pick, /standin/alarm) is in StandInServer.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

class LocalCameras {
    static final int WIDTH = 320, HEIGHT = 180;

    static void register(StandInServer s) {
        s.on("ccm_dev_search", (req, session) -> {
            JSONArray devs = new JSONArray();
            List<StandInServer.Camera> cameras;
            synchronized (s.cameras) {
                cameras = new ArrayList<StandInServer.Camera>(s.cameras.values());
            }
            for (StandInServer.Camera c : cameras) {
                devs.put(new JSONObject().put("sn", c.sn).put("name", c.name).put("type", c.type)
                        .put("status", c.status).put("ver", c.ver).put("localDevIp", "http://" + s.host()));
            }
            return new JSONObject().put("devs", devs);
        });
        s.on("ccm_pic_get", (req, session) -> {
            StandInServer.Camera c = s.camera(req.optString("sn"));
            if (c == null) return StandInServer.result("err.param");
            return new JSONObject().put("sn", c.sn).put("token", req.optString("token"))
                    .put("frame", Base64.getEncoder().encodeToString(picture(c)));
        });
    }

    /** The camera's picture: a colour of its own with its name, serial and the time written on it. */
    static byte[] picture(StandInServer.Camera c) throws Exception {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((c.sn.hashCode() & 0xff) / 255f, 0.5f, 0.6f));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.WHITE);
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
            g.drawString(c.name, 16, 70);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
            g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 16, 110);
            g.drawString(c.sn, 16, 140);
        } catch (Throwable noFonts) {
            // a machine without fonts still gets the camera's colour
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
