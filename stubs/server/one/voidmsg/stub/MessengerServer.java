/*
 * Stand-in for the Void Message messenger's server. It keeps everything in memory
 * (users, sessions, chats, messages, folders, uploaded files) and is meant only for
 * tests and the local start of the app; it is not the real server.
 */
package one.voidmsg.stub;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import org.json.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Each accepted connection goes to a pool thread, which reads one request, routes it and answers
 * with Connection: close. Media uploads and downloads by token are looked up under the server's
 * own monitor, and every /api/ call runs wholly under it, so the maps and the id counter are read
 * and changed only there. Register and login set a random sid cookie, and all /api/ calls except
 * auth and connectivity need it or get 401. A file is planned by prepare, which can reuse bytes
 * already stored under the same SHA-256, then accepted by upload only if size and hash match, and
 * a message can cite its token only once those bytes are stored. Failures come back as an error
 * JSON object: an Err with its own status, JSON errors as 400, anything else as 500. A chat's
 * unread count counts others' messages past the reader's mark, which each message fetch moves to
 * the end.
 */
public class MessengerServer {
    private static final String JSON = "application/json; charset=utf-8";

    @SuppressWarnings("serial")
    private static final class Err extends Exception {
        final int status;
        Err(int status, String message) { super(message); this.status = status; }
    }
    private record User(String id, String email, String password) {}
    private static final class Chat {
        String id, type, title;
        final List<String> members = new ArrayList<>();
        final List<JSONObject> messages = new ArrayList<>();
        final Map<String, Integer> read = new HashMap<>(); // userId -> messages read
    }
    private static final class FileRec { JSONObject media; String sha; byte[] data; }
    private record Resp(int status, byte[] body, String type, String cookie) {}

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private final Map<String, JSONArray> folders = new HashMap<>();
    private final Map<String, FileRec> files = new HashMap<>();
    private long nextId = 1;
    private volatile String vpnConfig;
    private volatile String uploadMode = "s3";

    public MessengerServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int port() { return socket.getLocalPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void start() { pool.execute(this::accept); }
    public void stop() {
        try { socket.close(); } catch (IOException ignored) {}
        pool.shutdownNow();
    }
    public void setVpnConfig(String json) { vpnConfig = json; }
    /** "s3" (the default), "partial" (an s3 plan missing its last upload) or any other mode, which plans nothing. */
    public void setUploadMode(String mode) { uploadMode = mode; }

    public static void main(String[] args) throws Exception {
        MessengerServer s = new MessengerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) s.setVpnConfig(Files.readString(Path.of(args[1])));
        s.start();
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> handle(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    // One request per connection, its body sized by Content-Length. The JDK's own HttpServer
    // would send "Set-cookie", which a case-sensitive client does not find.
    private void handle(Socket client) {
        try (client; InputStream in = new BufferedInputStream(client.getInputStream());
             OutputStream out = client.getOutputStream()) {
            String[] request = line(in).split(" ");
            String cookie = null;
            int length = 0;
            for (String header; !(header = line(in)).isEmpty(); ) {
                String name = header.substring(0, header.indexOf(':')).trim().toLowerCase(Locale.ROOT);
                String value = header.substring(header.indexOf(':') + 1).trim();
                if (name.equals("content-length")) length = Integer.parseInt(value);
                if (name.equals("cookie")) cookie = value;
            }
            byte[] body = in.readNBytes(length);
            Resp r;
            try {
                r = route(request[0], URI.create(request[1]).getPath(), body, cookie);
            } catch (Err e) {
                r = error(e.status, e.getMessage());
            } catch (JSONException e) {
                r = error(400, "Неверный JSON");
            } catch (Exception e) {
                r = error(500, String.valueOf(e));
            }
            String head = "HTTP/1.1 " + r.status() + (r.status() < 400 ? " OK" : " Error") + "\r\nContent-Type: " + r.type()
                    + "\r\nContent-Length: " + r.body().length + "\r\nConnection: close\r\n"
                    + (r.cookie() == null ? "" : "Set-Cookie: " + r.cookie() + "\r\n") + "\r\n";
            out.write(head.getBytes(UTF_8));
            out.write(r.body());
        } catch (Exception ignored) {}
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') bytes.write(c);
        return bytes.toString(UTF_8);
    }

    private Resp route(String m, String path, byte[] body, String cookie) throws Exception {
        String[] p = path.split("/");
        if (m.equals("PUT") && p.length == 4 && path.startsWith("/media/uploads/")) return upload(p[3], body);
        if (m.equals("GET") && p.length == 3 && p[1].equals("media")) {
            FileRec f;
            synchronized (this) { f = files.get(p[2]); }
            if (f == null || f.data == null) throw new Err(404, "Файл не найден");
            return new Resp(200, f.data, f.media.optString("mimeType"), null);
        }
        if (!path.startsWith("/api/")) throw new Err(404, "Не найдено");
        JSONObject in = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, UTF_8));
        synchronized (this) { return api(m, path, p, in, cookie); }
    }

    private Resp api(String m, String path, String[] p, JSONObject in, String cookie) throws Exception {
        switch (m + " " + path) {
            case "POST /api/auth/register", "POST /api/auth/login" -> { return auth(path.endsWith("register"), in); }
            case "POST /api/auth/logout" -> {
                sessions.remove(sid(cookie));
                return new Resp(200, bytes(o("ok", true)), JSON, "sid=; Path=/; Max-Age=0");
            }
            case "GET /api/connectivity/ping" -> { return json(o("ok", true)); }
            case "GET /api/connectivity/vpn-config" -> {
                String cfg = vpnConfig;
                if (cfg == null) throw new Err(404, "Конфигурация VPN не задана");
                return json(o("config", new JSONObject(cfg), "revision", sha256(cfg.getBytes(UTF_8))));
            }
            default -> { }
        }
        if (path.startsWith("/api/connectivity/")) throw new Err(404, "Не найдено");
        User me = users.get(sessions.get(sid(cookie)));
        if (me == null) throw new Err(401, "Требуется вход");
        switch (m + " " + path) {
            case "GET /api/me" -> { return json(o("user", user(me))); }
            case "GET /api/users" -> {
                JSONArray a = new JSONArray();
                for (User u : users.values()) if (u != me) a.put(user(u));
                return json(o("users", a));
            }
            case "GET /api/chats" -> {
                JSONArray a = new JSONArray();
                for (Chat c : chats.values()) if (c.members.contains(me.id)) a.put(chat(c, me));
                return json(o("chats", a));
            }
            case "POST /api/chats" -> {
                String peerId = in.optString("peerId");
                if (!users.containsKey(peerId)) throw new Err(404, "Пользователь не найден");
                if (peerId.equals(me.id)) throw new Err(400, "Нельзя создать чат с собой");
                Chat found = null;
                for (Chat c : chats.values())
                    if (c.type.equals("direct") && c.members.contains(me.id) && c.members.contains(peerId)) found = c;
                if (found == null) found = newChat("direct", null, List.of(me.id, peerId));
                return json(o("chat", chat(found, me)));
            }
            case "POST /api/groups" -> {
                String title = in.optString("title").trim();
                if (title.isEmpty()) throw new Err(400, "Укажите название группы");
                List<String> mem = new ArrayList<>(List.of(me.id));
                JSONArray ids = in.optJSONArray("memberIds");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    String id = ids.optString(i);
                    if (!users.containsKey(id)) throw new Err(400, "Пользователь не найден");
                    if (!mem.contains(id)) mem.add(id);
                }
                return json(o("chat", chat(newChat("group", title, mem), me)));
            }
            case "GET /api/chat-folders" -> { return json(o("folders", folders.getOrDefault(me.id, new JSONArray()))); }
            case "PUT /api/chat-folders" -> {
                JSONArray a = in.getJSONArray("folders");
                JSONArray out = new JSONArray();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject f = a.optJSONObject(i);
                    if (f == null) continue;
                    if (f.optString("id").isEmpty()) f.put("id", id());
                    out.put(f);
                }
                folders.put(me.id, out);
                return json(o("folders", out));
            }
            case "POST /api/media/uploads/prepare" -> { return prepare(in); }
            default -> { }
        }
        if (p.length == 5 && p[2].equals("chats") && p[4].equals("messages")) {
            Chat c = chats.get(p[3]);
            if (c == null || !c.members.contains(me.id)) throw new Err(404, "Чат не найден");
            switch (m) {
                case "GET" -> { c.read.put(me.id, c.messages.size()); return json(o("messages", new JSONArray(c.messages))); }
                case "POST" -> { return json(o("message", post(c, me, in))); }
                case "DELETE" -> { c.messages.clear(); c.read.clear(); return json(o("ok", true)); }
                default -> { }
            }
        }
        throw new Err(404, "Не найдено");
    }

    private Resp auth(boolean register, JSONObject in) throws Exception {
        String email = in.optString("email").trim(), pw = in.optString("password");
        if (email.isEmpty() || pw.isEmpty()) throw new Err(400, "Укажите email и пароль");
        User u = null;
        for (User x : users.values()) if (x.email.equalsIgnoreCase(email)) u = x;
        if (register) {
            if (u != null) throw new Err(409, "Этот email уже занят");
            u = new User(id(), email, pw);
            users.put(u.id, u);
            newChat("saved", "Избранное", List.of(u.id));
        } else if (u == null || !u.password.equals(pw)) {
            throw new Err(401, u == null ? "Пользователь не найден" : "Неверный пароль");
        }
        String sid = token();
        sessions.put(sid, u.id);
        return new Resp(200, bytes(o("user", user(u))), JSON, "sid=" + sid + "; Path=/; HttpOnly");
    }

    private JSONObject post(Chat c, User me, JSONObject in) throws Exception {
        String text = in.isNull("text") ? "" : in.optString("text");
        JSONArray items = in.optJSONArray("mediaItems"), media = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            String tok = it.optString("uploadToken");
            if (tok.isEmpty()) { media.put(it); continue; }
            FileRec f = files.get(tok);
            if (f == null || f.data == null) throw new Err(400, "Файл не загружен");
            media.put(f.media);
        }
        if (text.isBlank() && media.length() == 0) throw new Err(400, "Пустое сообщение");
        JSONObject msg = o("id", id(), "chatId", c.id, "senderId", me.id, "text", text,
                "createdAt", Instant.now().toString(), "mediaItems", media);
        c.messages.add(msg);
        return msg;
    }

    private Resp prepare(JSONObject in) throws Exception {
        JSONArray fs = in.getJSONArray("files");
        JSONArray ups = new JSONArray();
        for (int i = 0; i < fs.length(); i++) {
            JSONObject f = fs.getJSONObject(i);
            String tok = token(), mime = f.optString("mimeType");
            if (mime.isEmpty()) mime = "application/octet-stream";
            String kind = mime.startsWith("image/") ? "image" : mime.startsWith("video/") ? "video"
                    : mime.startsWith("audio/") ? "audio" : "file";
            FileRec r = new FileRec();
            r.sha = f.optString("sha256").toLowerCase(Locale.ROOT);
            r.media = o("kind", kind, "name", f.optString("name"), "mimeType", mime, "size", f.optLong("size"),
                    "url", "/media/" + tok, "isVoice", f.optBoolean("isVoice"));
            for (String k : new String[] {"durationMs", "width", "height", "title", "artist"})
                r.media.put(k, f.opt(k) == null ? JSONObject.NULL : f.opt(k));
            for (FileRec x : files.values())
                if (x.data != null && !r.sha.isEmpty() && x.sha.equals(r.sha)) r.data = x.data;
            files.put(tok, r);
            ups.put(o("uploadToken", tok, "uploadUrl", baseUrl() + "/media/uploads/" + tok, "reused", r.data != null));
        }
        if (uploadMode.equals("partial")) ups.remove(ups.length() - 1);
        return json(uploadMode.equals("s3") || uploadMode.equals("partial") ? o("mode", "s3", "uploads", ups) : o("mode", uploadMode));
    }

    private Resp upload(String tok, byte[] data) throws Exception {
        FileRec f;
        synchronized (this) { f = files.get(tok); }
        if (f == null) throw new Err(404, "Загрузка не найдена");
        if (data.length != f.media.optLong("size")) throw new Err(400, "Размер файла не совпадает");
        if (!sha256(data).equals(f.sha)) throw new Err(400, "Контрольная сумма не совпадает");
        synchronized (this) { f.data = data; }
        return json(o("ok", true));
    }

    private Chat newChat(String type, String title, List<String> members) {
        Chat c = new Chat();
        c.id = id(); c.type = type; c.title = title;
        c.members.addAll(members);
        chats.put(c.id, c);
        return c;
    }

    private JSONObject chat(Chat c, User me) throws JSONException {
        int unread = 0;
        for (int i = c.read.getOrDefault(me.id, 0); i < c.messages.size(); i++)
            if (!me.id.equals(c.messages.get(i).optString("senderId"))) unread++;
        JSONArray members = new JSONArray();
        User peer = null;
        for (String id : c.members) {
            members.put(user(users.get(id)));
            if (c.members.size() == 2 && !id.equals(me.id)) peer = users.get(id);
        }
        String title = c.title != null ? c.title : peer != null ? name(peer) : "";
        JSONObject j = o("id", c.id, "type", c.type, "title", title, "unreadCount", unread, "members", members);
        if (peer != null) j.put("peer", user(peer));
        if (!c.messages.isEmpty()) j.put("lastMessage", c.messages.get(c.messages.size() - 1));
        return j;
    }

    private JSONObject user(User u) throws JSONException {
        return o("id", u.id, "email", u.email, "username", name(u), "displayName", name(u), "avatarUrl", "");
    }

    private static String name(User u) {
        int at = u.email.indexOf('@');
        return at < 0 ? u.email : u.email.substring(0, at);
    }

    private static String sid(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) if (part.trim().startsWith("sid=")) return part.trim().substring(4);
        return null;
    }

    private String id() { return String.valueOf(nextId++); }

    private static String token() { return UUID.randomUUID().toString().replace("-", ""); }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static JSONObject o(Object... kv) throws JSONException {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    private static byte[] bytes(JSONObject j) { return j.toString().getBytes(UTF_8); }

    private static Resp json(JSONObject j) { return new Resp(200, bytes(j), JSON, null); }

    private static Resp error(int status, String message) {
        return new Resp(status, ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(UTF_8), JSON, null);
    }
}
