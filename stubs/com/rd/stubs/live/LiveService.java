package com.rd.stubs.live;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the live service (service.example/api/live/...) that com.rd.auth.LiveUtils and
 * RecorderCore2 talk to, which can't be had: a small HTTP server on 127.0.0.1 that keeps the lives
 * it hears of (id, user, status: 1 live, 2 reconnecting, 3 pausing, 4 ended) and the files
 * uploaded to them, and answers getuserinfo, getuploadpath, setliveid, getinfo, getliveuser and
 * the upload from that state. Answers are {"code":200,"data":...} or {"code":404,"message":...}.
 */
public class LiveService {
    /** The host the service is reached by in the URLs it hands out. */
    public static final String HOST = "service.example";

    /** A live; its user's UID is the live id (LiveUtils.getUserinfo sends the one as the other). */
    private static final class Live {
        final String id;
        final String uid;
        int status;
        final List<String> files = new ArrayList<>();

        Live(String id) {
            this.id = id;
            this.uid = id;
        }
    }

    private final Map<String, Live> lives = new LinkedHashMap<>();
    private final File uploadDir;
    private HttpServer server;

    public LiveService(File uploadDir) {
        this.uploadDir = uploadDir;
    }

    /** Starts on a free port of 127.0.0.1 and returns the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/live/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private Live live(String id) {
        Live live = lives.get(id);
        if (live == null) {
            live = new Live(id);
            lives.put(id, live);
        }
        return live;
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/api/live/".length());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JSONObject answer;
        try {
            synchronized (this) {
                if (type != null && type.startsWith("multipart/form-data")) {
                    answer = upload(name, type, body);
                } else {
                    answer = answer(name, params(type, body));
                }
            }
        } catch (JSONException | RuntimeException e) {
            answer = error(400, "bad request: " + e.getMessage());
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String name, Map<String, String> p) throws JSONException {
        String liveId = p.get("liveid");
        switch (name) {
            case "setliveid": {
                if (liveId == null || liveId.isEmpty()) {
                    return error(404, "no liveid");
                }
                live(liveId).status = Integer.parseInt(p.get("status"));
                return ok(new JSONObject().put("liveid", liveId).put("status", live(liveId).status));
            }
            case "getinfo": {
                Live live = lives.get(liveId);
                if (live == null) {
                    return error(404, "no such live");
                }
                return ok(new JSONObject().put("liveid", live.id).put("uid", live.uid)
                        .put("status", live.status).put("files", new JSONArray(live.files)));
            }
            case "getuserinfo": {
                Live found = null;
                for (Live live : lives.values()) {
                    if (live.uid.equals(p.get("uid"))) {
                        found = live;
                    }
                }
                if (found == null) {
                    return error(404, "no such user");
                }
                return ok(new JSONObject().put("uid", found.uid).put("liveid", found.id).put("status", found.status));
            }
            case "getliveuser": {
                JSONArray users = new JSONArray();
                for (Live live : lives.values()) {
                    if (live.status == 1 || live.status == 2) {
                        users.put(new JSONObject().put("uid", live.uid).put("liveid", live.id));
                    }
                }
                return ok(users);
            }
            case "getuploadpath": {
                if (liveId == null || !lives.containsKey(liveId)) {
                    return error(404, "no such live");
                }
                return ok(new JSONObject().put("path", "http://" + HOST + "/api/live/upload"));
            }
            default:
                return error(404, "unknown call " + name);
        }
    }

    /** The upload: form field liveid and one file part, kept in the upload folder. */
    private JSONObject upload(String name, String type, byte[] body) throws JSONException, IOException {
        if (!"upload".equals(name)) {
            return error(404, "unknown call " + name);
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String liveId = null;
        String fileName = null;
        byte[] data = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
            String field = attribute(head, "name");
            String file = attribute(head, "filename");
            if (file != null) {
                fileName = new File(file).getName();
                data = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if ("liveid".equals(field)) {
                liveId = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        if (liveId == null || !lives.containsKey(liveId) || fileName == null) {
            return error(404, "no such live or no file");
        }
        File dir = new File(uploadDir, liveId);
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, fileName))) {
            o.write(data);
        }
        lives.get(liveId).files.add(fileName);
        return ok(new JSONObject().put("url", "http://" + HOST + "/files/" + liveId + "/" + fileName));
    }

    private static String attribute(String head, String key) {
        String k = key + "=\"";
        int i = head.indexOf("; " + k);
        if (i < 0) {
            return null;
        }
        int from = i + 2 + k.length();
        return head.substring(from, head.indexOf('"', from));
    }

    /** Form fields or the fields of a JSON object. */
    private static Map<String, String> params(String type, byte[] body) throws JSONException {
        Map<String, String> p = new HashMap<>();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            JSONObject o = new JSONObject(text);
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                p.put(k, o.getString(k));
            }
        } else if (!text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return p;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 200).put("data", data);
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }
}
