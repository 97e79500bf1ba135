/*
 * Records voice messages through MainActivity's voice button and checks on the server that a
 * finished recording is stored as a voice audio item. It also checks that a canceled upload leaves
 * no message. Microphone output is faked by writing bytes into the activity's recording file
 * between the start and stop taps.
 */
package one.voidmsg.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /** Records a voice message: the bytes stand in for what the device's microphone writes. */
    private static void record(MainActivity activity, byte[] bytes) throws Exception {
        Ui.tap(activity, "Голос");
        assertNotNull(Ui.waitFor(activity, "Запись…"));
        // The private recording field is read only after the first tap, and the file must be
        // written before the second tap stops and sends it.
        File file = ReflectionHelpers.getField(activity, "recording");
        Files.write(file.toPath(), bytes);
        Ui.tap(activity, "Голос");
    }

    @Test
    public void recordedVoiceArrivesAndACanceledOneIsNotSent() throws Exception {
        JSONObject me = Ui.register(Ui.email());
        // Granted before launch so the voice button records without a permission prompt.
        shadowOf().grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Ui.launch(me.getString("sid")).get();
        Ui.tap(activity, "Избранное");
        // Waiting until "Загрузка…" is gone ensures the chat has loaded before recording starts.
        Ui.await(() -> Ui.find(Ui.root(activity), "Загрузка…") == null);
        byte[] voice = new byte[300_000];
        new Random().nextBytes(voice);
        record(activity, voice);
        Ui.waitFor(activity, "play");
        String chatId = new ApiClient(activity).get("/api/chats").getJSONArray("chats").getJSONObject(0).getString("id");
        JSONArray messages = Ui.call("GET", "/api/chats/" + chatId + "/messages", me.getString("sid"), null).getJSONArray("messages");
        JSONObject item = messages.getJSONObject(0).getJSONArray("mediaItems").getJSONObject(0);
        assertEquals("audio", item.getString("kind"));
        assertTrue(item.getBoolean("isVoice"));

        // The test relies on this 8,000,000-byte upload still running when "Отменить" is tapped.
        byte[] other = new byte[8_000_000];
        new Random().nextBytes(other);
        record(activity, other);
        Ui.tap(activity, "Отменить");
        Ui.waitFor(activity, "Загрузка отменена");
        record(activity, voice);
        // Once the cancel button is gone the last upload has finished. Exactly two messages must
        // exist, which shows the canceled one was never stored.
        Ui.await(() -> Ui.find(Ui.root(activity), "Отменить") == null);
        messages = Ui.call("GET", "/api/chats/" + chatId + "/messages", me.getString("sid"), null).getJSONArray("messages");
        assertEquals(2, messages.length());
        assertEquals(voice.length, messages.getJSONObject(1).getJSONArray("mediaItems").getJSONObject(0).getLong("size"));
    }

    private static org.robolectric.shadows.ShadowApplication shadowOf() {
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }
}
