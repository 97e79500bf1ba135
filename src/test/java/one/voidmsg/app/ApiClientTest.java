/*
 * Exercises ApiClient against the API using a newly registered account: keeping, rotating and
 * clearing the session across register, login and logout, and media upload in three upload modes.
 * Every test starts signed in through signedIn, and s3Again puts the mode back to "s3" afterwards.
 * Uploads are checked by the returned array, by the progress callback, and by posting the result
 * as a message and reading back the stored sizes.
 */
package one.voidmsg.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private ApiClient api;

    @Before
    public void signedIn() throws Exception {
        // The "sid" from registration becomes the client's session, so each test runs as its own
        // fresh account.
        String sid = Ui.register(Ui.email()).getString("sid");
        api = new ApiClient(RuntimeEnvironment.getApplication());
        api.setSession(sid);
    }

    @After
    public void s3Again() {
        // Runs after every test because two tests switch the mode to "partial" or "inline", and
        // that mode must not carry into the next test.
        Ui.SERVER.setUploadMode("s3");
    }

    /**
     * NO_WRAP keeps the base64 part on one line, so the data URL is a single unbroken string.
     */
    private static JSONObject file(byte[] bytes) throws Exception {
        return new JSONObject().put("dataUrl", "data:application/pdf;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("name", "doc.pdf").put("mimeType", "application/pdf");
    }

    /**
     * Random bytes make separate calls give different files, which lets the upload test tell a
     * file already on the server from a new one.
     */
    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        return bytes;
    }

    /**
     * fail() throws an AssertionError, which is not an Exception, so when nothing is thrown the
     * "no error" failure escapes the catch instead of being compared with message.
     */
    private static void assertFails(String message, ThrowingRunnable call) {
        try {
            call.run();
            fail("no error");
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
        }
    }

    /**
     * Unlike Runnable, this lets the lambdas passed to assertFails throw checked exceptions.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void sessionCookieIsKeptRotatedAndClearedOnSignOut() throws Exception {
        // Drops the session set up in signedIn, so only the register response below can set one.
        api.clearSession();
        JSONObject credentials = new JSONObject().put("email", Ui.email()).put("password", "secret");
        api.post("/api/auth/register", credentials);
        String first = api.session();
        api.post("/api/auth/login", credentials);
        // Login has to replace the session issued at registration rather than reuse it.
        assertNotEquals(first, api.session());
        assertEquals(credentials.getString("email"), api.get("/api/me").getJSONObject("user").getString("email"));

        api.post("/api/auth/logout", new JSONObject());
        // After logout the session reads back as an empty string, not null.
        assertEquals("", api.session());
        try {
            api.get("/api/me");
            fail("no error");
        } catch (ApiClient.ApiException error) {
            assertEquals(401, error.status);
            assertEquals("Требуется вход", error.getMessage());
        }
    }

    @Test
    public void s3UploadSendsNewFilesCountsReusedOnesAndPassesStickersThrough() throws Exception {
        // known is uploaded once beforehand, so the second batch sends only fresh (70000 bytes).
        byte[] known = random(100);
        byte[] fresh = random(70000);
        api.uploadMediaItems(new JSONArray().put(file(known)));
        JSONObject sticker = new JSONObject().put("kind", "sticker").put("dataUrl", "data:image/webp;base64,AAAA");
        List<long[]> progress = Collections.synchronizedList(new ArrayList<>());
        JSONArray result = api.uploadMediaItems(new JSONArray().put(file(known)).put(sticker).put(file(fresh)),
                (sent, total, speed) -> progress.add(new long[]{sent, total, speed}), new ApiClient.UploadHandle());

        // The sticker comes back as the same object at its own index, neither uploaded nor copied.
        assertSame(sticker, result.get(1));
        // Each uploaded file is replaced by an object with exactly one key.
        assertEquals(1, result.getJSONObject(0).length());
        assertEquals(1, result.getJSONObject(2).length());
        // The first progress event already counts the 100-byte reused file as sent: 100 of 70100
        // (100 + 70000) at speed 0. The last event reaches the full 70100.
        assertEquals(100, progress.get(0)[0]);
        assertEquals(70100, progress.get(0)[1]);
        assertEquals(0, progress.get(0)[2]);
        assertEquals(70100, progress.get(progress.size() - 1)[0]);
        String chatId = api.get("/api/chats").getJSONArray("chats").getJSONObject(0).getString("id");
        // Posting the one-key items as mediaItems shows they resolve to stored media with the
        // original sizes.
        JSONArray stored = api.post("/api/chats/" + chatId + "/messages", new JSONObject().put("mediaItems", result))
                .getJSONObject("message").getJSONArray("mediaItems");
        assertEquals(100, stored.getJSONObject(0).getLong("size"));
        assertEquals(70000, stored.getJSONObject(2).getLong("size"));

        JSONArray empty = new JSONArray();
        // An empty batch returns the very same array instance.
        assertSame(empty, api.uploadMediaItems(empty));
    }

    @Test
    public void aCanceledUploadAndAnIncompletePlanFail() throws Exception {
        ApiClient.UploadHandle handle = new ApiClient.UploadHandle();
        handle.cancel();
        // A handle canceled before the call makes the upload fail with the cancel message. A null
        // progress listener is accepted.
        assertFails("Загрузка отменена", () -> api.uploadMediaItems(new JSONArray().put(file(random(10))), null, handle));
        Ui.SERVER.setUploadMode("partial");
        // In "partial" mode the two-file batch must fail with the incomplete-upload-plan message.
        assertFails("Сервер вернул неполный план загрузки",
                () -> api.uploadMediaItems(new JSONArray().put(file(random(10))).put(file(random(10)))));
    }

    @Test
    public void anyOtherModeInlinesLocalFilesAsDataUrls() throws Exception {
        Ui.SERVER.setUploadMode("inline");
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        // Cyrillic text in UTF-8 takes more bytes than characters, so "size" is set from the
        // file's byte length.
        Files.write(local.toPath(), "заметка".getBytes("UTF-8"));
        JSONArray result = api.uploadMediaItems(new JSONArray().put(new JSONObject().put("localUri", Uri.fromFile(local).toString())
                .put("size", local.length()).put("mimeType", "text/plain").put("name", "note.txt")));
        assertEquals("data:text/plain;base64," + Base64.encodeToString("заметка".getBytes("UTF-8"), Base64.NO_WRAP),
                result.getJSONObject(0).getString("dataUrl"));
        // The local URI is kept next to the added dataUrl.
        assertTrue(result.getJSONObject(0).has("localUri"));
    }
}
