/*
 * Drives MainActivity through a new user's first chat to check media. It covers an image that
 * downloads when tapped, one whose URL fails, gallery items picked through the device's media
 * store and uploaded, and audio played in the player bar. Each test first registers a fresh user
 * and finds that chat over the API in signedIn. It then seeds messages through send or a raw post,
 * opens the chat with openSavedChat and works the screen through the Ui helpers. Results are
 * checked both on screen and on the server.
 */
package one.voidmsg.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Base64 of a small PNG: the first test sends it as a data URL, and the gallery test writes
     * its decoded bytes to the picture file.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg==";
    private String sid;
    private String savedId;
    private ApiClient api;

    /** The device's media store: one picture, no videos. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * The gallery test sets this before registering the provider, and both query and openFile
         * read it, so it must be set before the app touches the media store.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only URIs containing "images" get the row, so a video query comes back empty.
            // MatrixCursor rejects a row whose length differs from the projection, so this
            // six-value row fits only a six-column query, and its values land in whatever columns
            // the app asks for, in order.
            if (uri.toString().contains("images")) cursor.addRow(new Object[]{7L, "cat.png", picture.length(), "image/png", 3, 2});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every URI opens the same file read-only, so any picked item yields the picture's
            // bytes.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void signedIn() throws Exception {
        // A fresh address each run gives every test a new user with its own chats.
        JSONObject me = Ui.register(Ui.email());
        sid = me.getString("sid");
        api = new ApiClient(RuntimeEnvironment.getApplication());
        api.setSession(sid);
        // The new user's first chat is taken as the one opened by tapping "Избранное", so messages
        // posted to savedId must show up there.
        savedId = api.get("/api/chats").getJSONArray("chats").getJSONObject(0).getString("id");
    }

    private JSONObject send(JSONObject item) throws Exception {
        // uploadMediaItems turns the data-URL items into uploaded ones before the post, and the
        // reply's message object is returned so tests can read the stored media URLs.
        return api.post("/api/chats/" + savedId + "/messages",
                new JSONObject().put("mediaItems", api.uploadMediaItems(new JSONArray().put(item)))).getJSONObject("message");
    }

    private MainActivity openSavedChat() throws Exception {
        MainActivity activity = Ui.launch(sid).get();
        Ui.tap(activity, "Избранное");
        // Waiting for "Медиа" means the chat screen has opened before the caller taps anything.
        Ui.waitFor(activity, "Медиа");
        return activity;
    }

    @Test
    public void tappedImageIsDownloadedAndShownAndAFailureSaysSo() throws Exception {
        send(new JSONObject().put("dataUrl", "data:image/png;base64," + PNG).put("name", "photo.png").put("mimeType", "image/png"));
        // Posted straight with a relative url and no upload, so the app's download of it gets a
        // 404 and must show the failure text.
        api.post("/api/chats/" + savedId + "/messages", new JSONObject().put("mediaItems", new JSONArray()
                .put(new JSONObject().put("kind", "image").put("name", "lost.png").put("url", "/media/missing"))));
        MainActivity activity = openSavedChat();
        Ui.tap(activity, "photo.png");
        Ui.waitFor(activity, "3×2");
        // Once "3×2" appears, the row holding the name must end with an ImageView showing the
        // downloaded image.
        LinearLayout layout = (LinearLayout) Ui.find(Ui.root(activity), "photo.png").getParent();
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof ImageView);

        Ui.tap(activity, "lost.png");
        Ui.waitFor(activity, "Не удалось загрузить: HTTP 404");
    }

    @Test
    public void pickedGalleryItemsAreUploadedAndArriveAsMedia() throws Exception {
        GalleryProvider.picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cat.png");
        Files.write(GalleryProvider.picture.toPath(), Base64.decode(PNG, Base64.DEFAULT));
        // Registering under MediaStore.AUTHORITY routes the app's media store queries and file
        // opens to GalleryProvider.
        Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
        MainActivity activity = openSavedChat();
        Ui.tap(activity, "Медиа");
        // The first tap only asks for READ_MEDIA_IMAGES; the picker appears after the grant below.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // The permissions are granted on the application first, and then the callback is delivered
        // by hand with request code 1 and an empty name list, since Robolectric records permission
        // requests but does not answer them.
        activity.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        Ui.waitFor(activity, "Выбрано: 0");
        // With nothing selected, the confirm button stays disabled.
        assertFalse(((Button) Ui.find(Ui.root(activity), "Готово")).isEnabled());
        Ui.tap(activity, "cat.png");
        Ui.waitFor(activity, "Выбрано: 1");
        Ui.tap(activity, "Готово");
        // cat.png appearing in the chat shows the message was sent. The server's copy must have
        // kind image and a size equal to the file's byte count.
        Ui.waitFor(activity, "cat.png");
        JSONObject media = api.get("/api/chats/" + savedId + "/messages").getJSONArray("messages").getJSONObject(0)
                .getJSONArray("mediaItems").getJSONObject(0);
        assertEquals("image", media.getString("kind"));
        assertEquals(GalleryProvider.picture.length(), media.getLong("size"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void audioPlaysInThePlayerBarAndTheVoiceButtonShowsPause() throws Exception {
        // The tiny payloads are never decoded; Robolectric's player only needs each stored URL
        // registered below.
        JSONObject song = send(new JSONObject().put("dataUrl", "data:audio/mpeg;base64,SUQz").put("name", "song.mp3")
                .put("mimeType", "audio/mpeg").put("title", "Песня"));
        JSONObject voice = send(new JSONObject().put("dataUrl", "data:audio/mp4;base64,AAAA").put("name", "voice.m4a")
                .put("mimeType", "audio/mp4").put("isVoice", true).put("durationMs", 3000));
        for (JSONObject message : new JSONObject[]{song, voice}) {
            // Robolectric's MediaPlayer rejects a data source it has no info for. Each stored URL
            // is therefore registered in its absolute form with a 60000 ms duration and no
            // preparation delay.
            String url = api.absoluteUrl(message.getJSONArray("mediaItems").getJSONObject(0).getString("url"));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        MainActivity activity = openSavedChat();
        Ui.tap(activity, "song.mp3");
        // "Пауза" shows once the song plays, and the title "Песня" sent with it must be shown too.
        Ui.waitFor(activity, "Пауза");
        assertNotNull(Ui.find(Ui.root(activity), "Песня"));
        // The loop climbs from the item's name to the enclosing ScrollView. A height over 100 px
        // shows the message list still has room while the player bar is open.
        View list = Ui.find(Ui.root(activity), "song.mp3");
        while (!(list instanceof ScrollView)) list = (View) list.getParent();
        assertTrue(list.getHeight() > 100);

        // Tapping play starts the voice message. Its button must then switch to the ❚ sign while
        // the voice item stays listed.
        Ui.tap(activity, "play");
        Ui.waitFor(activity, "❚");
        assertNotNull(Ui.find(Ui.root(activity), "voice.m4a"));
    }
}
