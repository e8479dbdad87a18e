/*
 * Java replacement for the app's native crypto/protocol library (mcld_agent.mMEncrypt), which is
 * not served anywhere: MD5, DES in hex, the message form per protocol version (both versions use
 * the same form here) and a small file server for the developer options' log sharing.
 */
package com.fenletro.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.w3c.dom.Document;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public class MEncrypt {
    private static final AtomicInteger sNextHandle = new AtomicInteger(2);
    private static final Map<Integer, HttpServer> sServers = new ConcurrentHashMap<Integer, HttpServer>();

    public byte[] md5_ex_encrypt(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String mdes_enc_hex(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"));
            byte[] out = cipher.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
            StringBuilder hex = new StringBuilder();
            for (byte b : out) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String msg_convert_type(String type, int spv) {
        return type;
    }

    /** The app's lenient JSON (single quotes, bare keys) as canonical JSON; null if it does not parse. */
    public String msg_convert_json(String type, String json, int spv) {
        try {
            return new JSONObject(json).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public int http_create(String confPath) {
        try {
            Document conf = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(confPath));
            String ip = text(conf, "ip");
            int port = Integer.parseInt(text(conf, "port"));
            String vpath = text(conf, "vpath");
            final File base = new File(text(conf, "local_path")).getCanonicalFile();
            final String prefix = vpath.endsWith("/") ? vpath : vpath + "/";
            HttpServer server = HttpServer.create(new InetSocketAddress(ip, port), 0);
            server.createContext(prefix, ex -> {
                String rel = ex.getRequestURI().getPath().substring(prefix.length());
                File file = new File(base, rel.length() == 0 ? "index.htm" : rel).getCanonicalFile();
                if (!file.isFile() || !file.getPath().startsWith(base.getPath() + File.separator)) {
                    send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
                } else {
                    send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            });
            server.start();
            int handle = sNextHandle.getAndIncrement();
            sServers.put(handle, server);
            return handle;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int http_wait(int handle, int ms) {
        if (!sServers.containsKey(handle)) {
            return -1;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    public int http_destroy(int handle) {
        HttpServer server = sServers.remove(handle);
        if (server == null) {
            return -1;
        }
        server.stop(0);
        return 0;
    }

    private static String text(Document conf, String tag) {
        return conf.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (ext.equals("htm") || ext.equals("html")) return "text/html; charset=utf-8";
        if (ext.equals("css")) return "text/css";
        if (ext.equals("js")) return "application/javascript";
        if (ext.equals("png")) return "image/png";
        if (ext.equals("jpg") || ext.equals("jpeg")) return "image/jpeg";
        if (ext.equals("txt") || ext.equals("log")) return "text/plain; charset=utf-8";
        if (ext.equals("mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
