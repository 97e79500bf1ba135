/*
 * Checks MusicPlayerController's queue moves and player callbacks without any UI. Setup registers
 * three track URLs with Robolectric's player and records every MediaPlayer the controller creates.
 * It then builds a controller that takes each item's url as its source and a no-op callback.
 */
package one.voidmsg.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerControllerTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<JSONObject> tracks = new ArrayList<>();
    private MusicPlayerController controller;

    @Before
    public void threeTracks() throws Exception {
        // Players are collected in creation order, so players.get(0) is the first track's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (String name : new String[]{"a", "b", "c"}) {
            tracks.add(new JSONObject().put("url", "http://127.0.0.1/" + name));
            // Each track is registered as 5000 ms with no preparation delay, since the shadow
            // player rejects URLs it has no info for.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/" + name), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        controller = new MusicPlayerController(RuntimeEnvironment.getApplication(), item -> item.optString("url"), () -> {});
    }

    @Test
    public void selectsTheQueueItemByUrlOrAppendsItAndWraps() throws Exception {
        // b matches by url at index 1. Two next calls go 1→2→0, then previous from 0 wraps to 2.
        controller.play(tracks, new JSONObject().put("url", "http://127.0.0.1/b"));
        assertEquals(1, controller.index);
        controller.next();
        controller.next();
        assertEquals(0, controller.index);
        controller.previous();
        assertEquals(2, controller.index);

        JSONObject extra = new JSONObject().put("url", "http://127.0.0.1/a?copy");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(extra.getString("url")), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The a?copy url is not in the two-item queue, so it is appended as a third item and
        // selected at index 2.
        controller.play(tracks.subList(0, 2), extra);
        assertEquals(3, controller.queue.size());
        assertEquals(2, controller.index);
    }

    @Test
    public void repeatRestartsTheTrackAndAReleasedPlayerIsIgnored() {
        controller.play(tracks, tracks.get(0));
        // Idling runs the queued prepare so the first track is playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.playing());
        controller.repeat = true;
        // With repeat on, completion replays track 0; with it off, the next completion moves to
        // track 1.
        shadowOf(players.get(0)).invokeCompletionListener();
        assertEquals(0, controller.index);
        assertTrue(controller.playing());

        controller.repeat = false;
        shadowOf(players.get(0)).invokeCompletionListener();
        assertEquals(1, controller.index);
        // Error and prepared calls from the first, now replaced player must be ignored: no error
        // is set and the new track is still loading.
        shadowOf(players.get(0)).invokeErrorListener(1, 0);
        shadowOf(players.get(0)).invokePreparedListener();
        assertEquals("", controller.error);
        assertTrue(controller.loading);
    }
}
