/*
 * Runs as a foreground service that polls the server for chats every 12 seconds and posts a
 * notification when a chat's last message changes. A main-thread Runnable schedules each poll,
 * while network calls and avatar downloads run on a single-thread executor, so polls execute one
 * at a time in order. Per-chat last-message ids live in the void-local-cache preferences under
 * notify:last: keys, beside the app_visible flag that suppresses polling.
 */
package one.voidmsg.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageNotificationService extends Service {
    static final String EXTRA_CHAT_ID = "one.voidmsg.app.extra.CHAT_ID";
    static final String EXTRA_UNREAD_COUNT = "one.voidmsg.app.extra.UNREAD_COUNT";

    private static final String SERVICE_CHANNEL = "void_service";
    private static final String MESSAGE_CHANNEL = "void_messages";
    private static final int SERVICE_NOTIFICATION_ID = 10;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private ApiClient api;
    private SharedPreferences cache;
    private String currentUserId = "";
    private boolean running;
    /**
     * Re-posts itself after each pass, so polling continues until running is cleared or the
     * callback is removed.
     */
    private final Runnable poller = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            pollMessages();
            main.postDelayed(this, 12_000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        api = new ApiClient(this);
        cache = getSharedPreferences("void-local-cache", MODE_PRIVATE);
        createChannels();
        // Channels are created first because on Android 8 and later the foreground notification
        // must name an existing channel.
        startForeground(SERVICE_NOTIFICATION_ID, serviceNotification());
        running = true;
        pollMessages();
        main.postDelayed(poller, 12_000L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; this method
        // schedules no extra poller.
        running = true;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        main.removeCallbacks(poller);
        // shutdownNow interrupts a poll in progress and drops queued ones.
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void pollMessages() {
        // Checked on the main thread to avoid queuing work, then again inside the task because the
        // flag may change while the task waits.
        if (cache.getBoolean("app_visible", false)) return;
        io.execute(() -> {
            try {
                // The user id is fetched once and kept; if /api/me returns no user it stays empty
                // and is retried next poll.
                if (currentUserId.isEmpty()) {
                    JSONObject me = api.get("/api/me").optJSONObject("user");
                    currentUserId = me == null ? "" : me.optString("id");
                }
                JSONArray chats = api.get("/api/chats").optJSONArray("chats");
                if (chats == null) return;
                boolean visible = cache.getBoolean("app_visible", false);
                SharedPreferences.Editor editor = cache.edit();
                for (int index = 0; index < chats.length(); index++) {
                    JSONObject chat = chats.optJSONObject(index);
                    if (chat == null) continue;
                    JSONObject last = chat.optJSONObject("lastMessage");
                    if (last == null) continue;
                    String chatId = chat.optString("id");
                    String messageId = last.optString("id");
                    String key = "notify:last:" + chatId;
                    String previous = cache.getString(key, "");
                    // The new id is recorded for every chat with a last message, even ones skipped
                    // below, so the next poll compares against it.
                    editor.putString(key, messageId);
                    int unread = chat.optInt("unreadCount", 0);
                    // A first sighting with no stored id only seeds the baseline. Example: poll
                    // one stores m1 for a chat; poll two sees m2 from another user with
                    // unreadCount 3 while the app is hidden, so one notification with count 3 is
                    // posted.
                    if (previous.isEmpty()
                            || previous.equals(messageId)
                            || visible
                            || unread <= 0
                            || currentUserId.equals(last.optString("senderId"))) {
                        continue;
                    }
                    JSONObject peer = chat.optJSONObject("peer");
                    String title = displayName(peer);
                    String body = preview(last);
                    Bitmap avatar = loadBitmap(peer == null
                            ? ""
                            : api.absoluteUrl(peer.optString("avatarUrl")));
                    showMessageNotification(chatId, title, body, avatar, unread);
                }
                // Edits are written once after the loop; an exception midway skips apply, so none
                // of that poll's ids are saved.
                editor.apply();
            } catch (Exception ignored) {}
        });
    }

    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel service = new NotificationChannel(
                SERVICE_CHANNEL,
                "Синхронизация Void",
                NotificationManager.IMPORTANCE_MIN);
        service.setShowBadge(false);
        service.setSound(null, null);
        NotificationChannel messages = new NotificationChannel(
                MESSAGE_CHANNEL,
                "Сообщения Void",
                NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(service);
        manager.createNotificationChannel(messages);
    }

    private Notification serviceNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, SERVICE_CHANNEL)
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(R.drawable.ic_notification_void)
                .setContentTitle("Void Message")
                .setContentText("Уведомления включены")
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setLocalOnly(true)
                .setShowWhen(false)
                .build();
    }

    private void showMessageNotification(String chatId, String title, String body, Bitmap avatar, int unreadCount) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of its task, delivering
        // the intent through onNewIntent instead of creating another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The per-chat data URI makes intents for different chats differ for PendingIntent
        // matching.
        intent.setData(Uri.parse("voidmessage://chat/" + Uri.encode(chatId)));
        intent.putExtra(EXTRA_CHAT_ID, chatId);
        intent.putExtra(EXTRA_UNREAD_COUNT, Math.max(1, unreadCount));
        // chatId.hashCode() serves as both request code and notification id, so each chat has one
        // notification slot that a newer message replaces, and FLAG_UPDATE_CURRENT refreshes its
        // unread-count extra.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                chatId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, MESSAGE_CHANNEL)
                : new Notification.Builder(this);
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_notification_void)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setPriority(Notification.PRIORITY_HIGH)
                .setLargeIcon(avatar)
                .build();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(chatId.hashCode(), notification);
    }

    private Bitmap loadBitmap(String rawUrl) {
        if (rawUrl == null || rawUrl.isEmpty()) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(rawUrl).openConnection();
            // These timeouts bound how long one avatar can stall the single poll thread.
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(7_000);
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception error) {
            if (connection != null) connection.disconnect();
            return null;
        }
    }

    static String displayName(JSONObject user) {
        // Falls back from displayName to username to the email text before the first @, then to
        // Void; an email starting with @ or lacking one also gives Void.
        if (user == null) return "Void";
        String name = user.optString("displayName");
        if (!name.isEmpty()) return name;
        String username = user.optString("username");
        if (!username.isEmpty()) return username;
        String email = user.optString("email");
        int at = email.indexOf("@");
        return at > 0 ? email.substring(0, at) : "Void";
    }

    static String preview(JSONObject message) {
        if (!message.optString("deletedAt").isEmpty()) return "Сообщение удалено";
        String text = message.optString("text");
        if (!text.isEmpty()) return text;
        JSONArray mediaItems = message.optJSONArray("mediaItems");
        // The first mediaItems entry is used when that array is non-empty; otherwise the single
        // media object is checked.
        JSONObject media = mediaItems != null && mediaItems.length() > 0
                ? mediaItems.optJSONObject(0)
                : message.optJSONObject("media");
        String kind = media == null ? "" : media.optString("kind");
        // A stickerId marks a sticker whatever kind says; anything unmatched, including no media
        // at all, falls through to the file label.
        if ("sticker".equals(kind) || (media != null && !media.optString("stickerId").isEmpty())) {
            return "Стикер";
        }
        if ("audio".equals(kind)) return "Голосовое сообщение";
        if ("image".equals(kind)) return "Фото";
        if ("video".equals(kind)) return "Видео";
        return "Файл";
    }
}
