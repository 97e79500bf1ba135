/*
 * Talks to the messenger's HTTP JSON API and uploads media attachments. The get, post, put and
 * delete methods all go through request, which attaches the stored session cookie and a visibility
 * flag, saves any sid cookie the server returns, and turns a status of 400 or above into
 * ApiException. uploadMediaItems hashes each uploadable attachment and asks the server for an
 * upload plan. If the server does not answer in "s3" mode, it inlines the files as base64 data
 * URLs; otherwise it PUTs them in parallel to the returned URLs and replaces each one with its
 * upload token. The session id lives in the "void-session" preferences, which session, setSession,
 * clearSession and saveSessionCookie all share.
 */
package one.voidmsg.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiClient {
    /**
     * Read from a system property so it can be overridden at launch; request and absoluteUrl
     * prepend it to relative paths, and the tunnel config uses it for its ping URL.
     */
    static final String BASE_URL = System.getProperty("voidmsg.baseUrl", "https://messenger.example");

    /**
     * Called from upload worker threads, possibly concurrently, with cumulative bytes across all
     * files, the combined total, and the average speed in bytes per second since the upload
     * started.
     */
    interface UploadProgressListener {
        void onProgress(long transferredBytes, long totalBytes, long bytesPerSecond);
    }

    /**
     * Shared with the upload workers; putSource checks the flag before writing each 64 KiB chunk,
     * so cancel takes effect at the next chunk boundary.
     */
    static final class UploadHandle {
        private final AtomicBoolean canceled = new AtomicBoolean(false);

        void cancel() {
            canceled.set(true);
        }

        boolean isCanceled() {
            return canceled.get();
        }
    }

    /**
     * status is the HTTP code and body the parsed JSON error response, which is an empty object if
     * the response body was empty.
     */
    static final class ApiException extends Exception {
        final int status;
        final JSONObject body;

        ApiException(int status, String message, JSONObject body) {
            super(message);
            this.status = status;
            this.body = body;
        }
    }

    private final SharedPreferences prefs;
    /**
     * Separate store, read here only for the app_visible flag sent with every request.
     */
    private final SharedPreferences localCache;
    private final Context context;

    ApiClient(Context context) {
        // The application context is kept for opening content URIs later, during hashing,
        // streaming and fallback reads.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("void-session", Context.MODE_PRIVATE);
        localCache = context.getSharedPreferences("void-local-cache", Context.MODE_PRIVATE);
    }

    JSONObject get(String path) throws Exception {
        return request("GET", path, null);
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        return request("POST", path, body);
    }

    JSONObject put(String path, JSONObject body) throws Exception {
        return request("PUT", path, body);
    }

    JSONObject delete(String path) throws Exception {
        return request("DELETE", path, null);
    }

    /**
     * Overload with no progress reporting and a handle that no caller can cancel.
     */
    JSONArray uploadMediaItems(JSONArray items) throws Exception {
        return uploadMediaItems(items, null, new UploadHandle());
    }

    JSONArray uploadMediaItems(JSONArray items, UploadProgressListener progressListener, UploadHandle handle)
            throws Exception {
        // A null array yields a new empty array; an empty array is returned as is.
        if (items == null || items.length() == 0) return items == null ? new JSONArray() : items;

        JSONArray preparedFiles = new JSONArray();
        UploadSource[] sources = new UploadSource[items.length()];
        // Position in items maps to sources[index]; skipped entries leave null slots, which the
        // later loops treat as nothing to upload.
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            boolean hasDataUrl = !item.optString("dataUrl").isEmpty();
            boolean hasLocalUri = !item.optString("localUri").isEmpty();
            // Entries with neither dataUrl nor localUri, and stickers, are skipped and pass
            // through unchanged.
            if ((!hasDataUrl && !hasLocalUri) || "sticker".equals(item.optString("kind"))) continue;
            String dataUrl = item.optString("dataUrl");
            UploadSource source;
            if (!dataUrl.isEmpty()) {
                // A data URL such as "data:image/png;base64,AAAA" is split at the first comma, and
                // everything after it is decoded as base64.
                int mimeEnd = dataUrl.indexOf(',');
                if (mimeEnd < 0) throw new Exception("Некорректный медиафайл");
                byte[] bytes = Base64.decode(dataUrl.substring(mimeEnd + 1), Base64.DEFAULT);
                source = new UploadSource(bytes);
            } else {
                // Content URIs need a positive declared size, because putSource streams with a
                // fixed length and the progress total sums these sizes.
                long size = item.optLong("size", 0);
                if (size <= 0) throw new Exception("Не удалось определить размер файла");
                source = new UploadSource(Uri.parse(item.getString("localUri")), size);
            }
            sources[index] = source;
            // Hashing reads the whole source once here; putSource reads it again later, so a
            // content URI is opened at least twice.
            String sha256 = sha256(source);
            // sourceIndex records the entry's position in items, so each element of the server's
            // uploads array, matched by position, can be mapped back.
            preparedFiles.put(new JSONObject()
                .put("sourceIndex", index)
                .put("file", new JSONObject()
                    .put("name", item.optString("name", "media"))
                    .put("mimeType", item.optString("mimeType", mimeFromDataUrl(dataUrl)))
                    .put("size", source.size)
                    .put("isVoice", item.optBoolean("isVoice"))
                    .put("width", item.optInt("width"))
                    .put("height", item.optInt("height"))
                    .put("title", item.optString("title"))
                    .put("artist", item.optString("artist"))
                    .put("durationMs", item.optLong("durationMs"))
                    .put("sha256", sha256)));
        }
        // Nothing uploadable, so the original array is returned untouched.
        if (preparedFiles.length() == 0) return items;

        JSONArray specs = new JSONArray();
        for (int index = 0; index < preparedFiles.length(); index++) {
            specs.put(preparedFiles.getJSONObject(index).getJSONObject("file"));
        }
        JSONObject response = post("/api/media/uploads/prepare", new JSONObject().put("files", specs));
        // Any mode other than "s3" falls back to inlining: content-URI files are read fully into
        // memory and become data URLs.
        if (!"s3".equals(response.optString("mode"))) {
            return materializeLocalFallback(items, sources);
        }

        JSONArray uploads = response.getJSONArray("uploads");
        // The plan must pair one upload with each prepared file by position.
        if (uploads.length() != preparedFiles.length()) throw new Exception("Сервер вернул неполный план загрузки");

        // The total counts every source, reused ones included. Example: files of 4 MB and 6 MB
        // where the 6 MB one is reused give a first report of 6 of 10 MB.
        long totalUploadBytes = 0;
        for (UploadSource source : sources) {
            if (source != null) totalUploadBytes += source.size;
        }
        long uploadTotal = totalUploadBytes;
        long startedAt = System.nanoTime();
        long preAlreadyUploaded = 0;
        for (int index = 0; index < uploads.length(); index++) {
            if (uploads.getJSONObject(index).optBoolean("reused")) {
                preAlreadyUploaded += sources[preparedFiles.getJSONObject(index).getInt("sourceIndex")].size;
            }
        }
        AtomicLong alreadyUploaded = new AtomicLong(preAlreadyUploaded);
        if (progressListener != null && preAlreadyUploaded > 0) {
            progressListener.onProgress(preAlreadyUploaded, uploadTotal, 0);
        }

        // Runs at most three PUTs at once; uploads.length() is at least 1 here, because
        // preparedFiles is non-empty and the lengths match.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(3, uploads.length()));
        List<Future<?>> futures = new ArrayList<>();
        for (int index = 0; index < uploads.length(); index++) {
            int sourceIndex = preparedFiles.getJSONObject(index).getInt("sourceIndex");
            JSONObject upload = uploads.getJSONObject(index);
            if (upload.optBoolean("reused")) continue;
            JSONObject item = items.getJSONObject(sourceIndex);
            String mimeType = item.optString("mimeType", mimeFromDataUrl(item.optString("dataUrl")));
            String uploadUrl = upload.getString("uploadUrl");
            futures.add(executor.submit(() -> {
                try {
                    putSource(uploadUrl, mimeType, sources[sourceIndex], handle, written -> {
                        // alreadyUploaded is shared by all workers, so addAndGet yields a
                        // cumulative count. Speed is bytes times 1e9 over elapsed nanoseconds, so
                        // 6,000,000 bytes after 2 s reports 3,000,000. The Math.max call avoids
                        // dividing by zero.
                        long uploaded = alreadyUploaded.addAndGet(written);
                        long elapsed = Math.max(1, System.nanoTime() - startedAt);
                        long speed = Math.round(uploaded * 1_000_000_000.0 / elapsed);
                        if (progressListener != null) progressListener.onProgress(uploaded, uploadTotal, speed);
                    });
                } catch (Exception error) {
                    // The task is a Runnable, which cannot throw checked exceptions, so the error
                    // is wrapped here and unwrapped after future.get.
                    throw new RuntimeException(error);
                }
            }));
        }
        // shutdown lets the queued tasks finish while accepting no new ones.
        executor.shutdown();
        try {
            // Waits in submission order; the first failure stops the wait, and shutdownNow then
            // interrupts the remaining tasks.
            for (Future<?> future : futures) future.get();
        } catch (Exception error) {
            executor.shutdownNow();
            // future.get wraps the worker's RuntimeException in an ExecutionException, so the
            // cause's cause is the original error from putSource, such as the cancel or HTTP error
            // message.
            Throwable cause = error.getCause() instanceof RuntimeException && error.getCause().getCause() != null
                ? error.getCause().getCause() : error.getCause();
            throw new Exception(cause == null ? "Не удалось загрузить медиа" : cause.getMessage(), cause);
        }

        // A new array is built, but the item objects in it are the same ones passed in.
        JSONArray prepared = new JSONArray();
        for (int index = 0; index < items.length(); index++) {
            prepared.put(items.get(index));
        }
        // Each uploaded or reused entry is replaced by an object holding only uploadToken; its
        // other metadata is dropped.
        for (int index = 0; index < uploads.length(); index++) {
            int sourceIndex = preparedFiles.getJSONObject(index).getInt("sourceIndex");
            prepared.put(sourceIndex, new JSONObject().put("uploadToken", uploads.getJSONObject(index).getString("uploadToken")));
        }
        return prepared;
    }

    /**
     * For "data:image/png;base64,..." this returns "image/png"; an empty or malformed string gives
     * application/octet-stream.
     */
    private String mimeFromDataUrl(String dataUrl) {
        int colon = dataUrl.indexOf(':');
        int semicolon = dataUrl.indexOf(';');
        return colon >= 0 && semicolon > colon ? dataUrl.substring(colon + 1, semicolon) : "application/octet-stream";
    }

    /**
     * Adds a dataUrl in place to each item that has a content-URI source; other items are copied
     * as they are. An empty mimeType produces "data:;base64,".
     */
    private JSONArray materializeLocalFallback(JSONArray items, UploadSource[] sources) throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            UploadSource source = sources[index];
            if (source != null && item.optString("dataUrl").isEmpty()) {
                byte[] bytes = readSource(source);
                item.put("dataUrl", "data:" + item.optString("mimeType") + ";base64,"
                    + Base64.encodeToString(bytes, Base64.NO_WRAP));
            }
            result.put(item);
        }
        return result;
    }

    /**
     * Byte-array sources are returned directly; URI sources are read in 64 KiB chunks into one
     * in-memory array.
     */
    private byte[] readSource(UploadSource source) throws Exception {
        if (source.bytes != null) return source.bytes;
        try (InputStream input = context.getContentResolver().openInputStream(source.uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }

    /**
     * Streams the source in 128 KiB chunks and returns the digest as 64 lowercase hex characters.
     */
    private String sha256(UploadSource source) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = source.bytes != null
            ? new ByteArrayInputStream(source.bytes)
            : context.getContentResolver().openInputStream(source.uri)) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // value & 0xff maps the signed byte to 0..255, so -1 prints as "ff".
            result.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Sends one source to the given URL with a raw PUT, without the session cookie or JSON headers
     * that request adds.
     */
    private void putSource(String urlValue, String mimeType, UploadSource source, UploadHandle handle, BytesWritten progress) throws Exception {
        URL url = new URL(urlValue);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("PUT");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        // Fixed-length mode sends Content-Length up front and streams without buffering the whole
        // body, so the stream must supply exactly source.size bytes.
        connection.setFixedLengthStreamingMode(source.size);
        connection.setRequestProperty("Content-Type", mimeType);
        try (InputStream input = source.bytes != null
            ? new ByteArrayInputStream(source.bytes)
            : context.getContentResolver().openInputStream(source.uri);
             OutputStream output = connection.getOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // On cancel, the thrown exception lands in the catch below, which disconnects with
                // the body incomplete.
                if (handle != null && handle.isCanceled()) throw new Exception("Загрузка отменена");
                output.write(buffer, 0, read);
                if (progress != null) progress.accept(read);
            }
            output.flush();
        } catch (Exception error) {
            connection.disconnect();
            throw error;
        }
        // The status is read only after try-with-resources has closed the body stream.
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            String error = readAll(connection.getErrorStream());
            connection.disconnect();
            throw new Exception("Не удалось загрузить медиа" + (error.isEmpty() ? "" : ": " + error));
        }
        connection.disconnect();
    }

    private interface BytesWritten {
        void accept(int bytes);
    }

    /**
     * Exactly one of bytes or uri is set; size is the array length for bytes, or the
     * caller-declared size for uri.
     */
    private static final class UploadSource {
        final byte[] bytes;
        final Uri uri;
        final long size;

        UploadSource(byte[] bytes) {
            this.bytes = bytes;
            this.uri = null;
            this.size = bytes.length;
        }

        UploadSource(Uri uri, long size) {
            this.bytes = null;
            this.uri = uri;
            this.size = size;
        }
    }

    void clearSession() {
        prefs.edit().remove("sid").apply();
    }

    void setSession(String session) {
        prefs.edit().putString("sid", session).apply();
    }

    /**
     * Returns an empty string when no session is stored.
     */
    String session() {
        return prefs.getString("sid", "");
    }

    /**
     * Absolute http(s) URLs pass through; anything else is prefixed, so "/media/a.jpg" becomes
     * BASE_URL + "/media/a.jpg".
     */
    String absoluteUrl(String path) {
        if (path == null || path.isEmpty()) return "";
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        return BASE_URL + path;
    }

    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        URL url = new URL(BASE_URL + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The flag defaults to false when the local cache has never stored it.
        connection.setRequestProperty("X-App-Visible", localCache.getBoolean("app_visible", false) ? "1" : "0");
        String session = prefs.getString("sid", "");
        if (!session.isEmpty()) connection.setRequestProperty("Cookie", "sid=" + session);

        if (body != null) {
            connection.setDoOutput(true);
            try {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8));
                writer.write(body.toString());
                writer.flush();
                writer.close();
            } catch (Exception error) {
                connection.disconnect();
                throw error;
            }
        }

        int status = connection.getResponseCode();
        // The cookie is saved before the status check, so error responses can also set or clear
        // sid.
        saveSessionCookie(connection.getHeaderFields());
        // A status of 400 or above reads the error stream; an empty body becomes an empty object,
        // while a non-JSON body throws while parsing.
        String raw = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        JSONObject result = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        connection.disconnect();

        if (status >= 400) {
            // The message comes from the server's "error" field, or a generic fallback if that
            // field is missing.
            String message = result.optString("error", "Ошибка запроса");
            throw new ApiException(status, message, result);
        }
        return result;
    }

    /**
     * Looks up Set-Cookie in either capitalisation and examines only the name=value part before
     * the first semicolon. An empty sid value removes the stored session.
     */
    private void saveSessionCookie(Map<String, List<String>> headers) {
        List<String> cookies = headers.get("Set-Cookie");
        if (cookies == null) cookies = headers.get("set-cookie");
        if (cookies == null) return;
        for (String cookie : cookies) {
            String pair = cookie.split(";", 2)[0];
            if (pair.startsWith("sid=")) {
                String value = pair.substring("sid=".length());
                if (value.isEmpty()) clearSession();
                else prefs.edit().putString("sid", value).apply();
            }
        }
    }

    /**
     * Lines are joined without separators, so newlines in the body are dropped; a null stream
     * yields an empty string.
     */
    private String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }
}
