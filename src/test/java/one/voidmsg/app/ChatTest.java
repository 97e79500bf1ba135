/*
 * Sets up a direct chat that the peer opens with the current user and seeds one message from the
 * peer. The tests then check folder filtering in the chat list, the incoming bubble layout,
 * background notifications from MessageNotificationService, and that service's display-name and
 * preview fallbacks. The notification test advances the main looper 12 seconds at a time and
 * watches the "void-local-cache" key "notify:last:<chatId>", which ends up holding the newest
 * message id. It looks up notifications by chatId.hashCode().
 */
package one.voidmsg.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private JSONObject me;
    private JSONObject peer;
    private String chatId;

    @Before
    public void directChatWithAMessage() throws Exception {
        me = Ui.register(Ui.email());
        peer = Ui.register(Ui.email());
        // The peer creates the chat with the current user's id, so both accounts share chatId.
        chatId = Ui.call("POST", "/api/chats", peer.getString("sid"),
                new JSONObject().put("peerId", me.getJSONObject("user").getString("id"))).getJSONObject("chat").getString("id");
        Ui.call("POST", "/api/chats/" + chatId + "/messages", peer.getString("sid"), new JSONObject().put("text", "Привет из чата"));
    }

    @Test
    public void chatListFiltersByFolderAndOpensTheChat() throws Exception {
        // "Работа" holds only the direct chat, so choosing it must hide the saved chat.
        Ui.call("PUT", "/api/chat-folders", me.getString("sid"), new JSONObject().put("folders", new JSONArray()
                .put(new JSONObject().put("name", "Работа").put("chatIds", new JSONArray().put(chatId)))));
        MainActivity activity = Ui.launch(me.getString("sid")).get();
        String peerName = MessageNotificationService.displayName(peer.getJSONObject("user"));
        Ui.waitFor(activity, peerName);
        assertNotNull(Ui.find(Ui.root(activity), "Привет из чата"));
        assertNotNull(Ui.find(Ui.root(activity), "Избранное"));

        Ui.tap(activity, "Работа");
        assertNull(Ui.find(Ui.root(activity), "Избранное"));
        Ui.tap(activity, "Все");
        Ui.waitFor(activity, "Избранное");

        Ui.tap(activity, peerName);
        // Three parents up from the text is the message row. An incoming message is aligned to
        // START, and its first child has the bubble drawable as background.
        LinearLayout row = (LinearLayout) Ui.waitFor(activity, "Привет из чата").getParent().getParent().getParent();
        // The mask keeps only the horizontal, layout-relative gravity bits before comparing.
        assertEquals(Gravity.START, row.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertTrue(((LinearLayout) row.getChildAt(0)).getBackground() instanceof MessageBubbleDrawable);
    }

    @Test
    public void notifiesAMessageFromSomeoneElseAndOpensItsChat() throws Exception {
        ActivityController<MainActivity> controller = Ui.launch(me.getString("sid"));
        // Launching signed in must start MessageNotificationService.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MessageNotificationService.class.getName(), started.getComponent().getClassName());
        SharedPreferences cache = RuntimeEnvironment.getApplication().getSharedPreferences("void-local-cache", Context.MODE_PRIVATE);
        Robolectric.buildService(MessageNotificationService.class).create();
        // Creating the service does not record a last message id right away.
        assertFalse(cache.contains("notify:last:" + chatId));
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Ui.await(() -> cache.contains("notify:last:" + chatId));
        // After the pause and 12 seconds the seeded message is recorded but not notified, so it
        // serves as a starting point.
        assertNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(chatId.hashCode()));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        Ui.call("POST", "/api/chats/" + chatId + "/messages", peer.getString("sid"),
                new JSONObject().put("text", "Новое сообщение"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Ui.await(() -> shadowOf(manager).getNotification(chatId.hashCode()) != null);
        Notification notification = shadowOf(manager).getNotification(chatId.hashCode());
        // A new peer message posts a notification with its text as content.
        assertEquals("Новое сообщение", shadowOf(notification).getContentText().toString());

        String own = Ui.call("POST", "/api/chats/" + chatId + "/messages", me.getString("sid"),
                new JSONObject().put("text", "Мой ответ")).getJSONObject("message").getString("id");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Ui.await(() -> own.equals(cache.getString("notify:last:" + chatId, "")));
        // The user's own message moves the recorded id to that message but leaves the notification
        // showing the peer's text.
        assertEquals("Новое сообщение", shadowOf(shadowOf(manager).getNotification(chatId.hashCode())).getContentText().toString());

        // Resuming with the notification's saved intent opens the chat, which shows both new
        // messages.
        controller.resume().newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        Ui.waitFor(controller.get(), "Мой ответ");
        assertNotNull(Ui.find(Ui.root(controller.get()), "Новое сообщение"));
    }

    @Test
    public void previewAndDisplayNameFallBack() throws Exception {
        // displayName prefers username, then the email part before "@". It gives "Void" for null
        // or an empty local part.
        assertEquals("Void", MessageNotificationService.displayName(null));
        assertEquals("nick", MessageNotificationService.displayName(new JSONObject().put("username", "nick").put("email", "ann@x")));
        assertEquals("ann", MessageNotificationService.displayName(new JSONObject().put("email", "ann@x")));
        assertEquals("Void", MessageNotificationService.displayName(new JSONObject().put("email", "@x")));
        // preview takes a deleted marker over text, a stickerId as a sticker, and an audio
        // mediaItems entry over the image in media. It falls back to the file label when nothing
        // matches.
        assertEquals("Сообщение удалено", MessageNotificationService.preview(new JSONObject().put("deletedAt", "1").put("text", "a")));
        assertEquals("Стикер", MessageNotificationService.preview(new JSONObject().put("media", new JSONObject().put("stickerId", "1"))));
        assertEquals("Голосовое сообщение", MessageNotificationService.preview(new JSONObject()
                .put("mediaItems", new JSONArray().put(new JSONObject().put("kind", "audio"))).put("media", new JSONObject().put("kind", "image"))));
        assertEquals("Файл", MessageNotificationService.preview(new JSONObject()));
    }
}
