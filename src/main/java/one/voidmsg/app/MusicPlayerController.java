/*
 * Plays a queue of JSON track items through one MediaPlayer at a time and tracks its state in
 * package-visible fields. play replaces the queue and load builds a fresh player, resolves the
 * item's data source through Source and prepares it asynchronously; the prepared callback sets
 * ready and calls resume, which starts output only if audio focus is granted. Each callback
 * compares its player with the current one, so events from a released player are ignored. The
 * changed runnable runs after most state changes so observers can redraw.
 */
package one.voidmsg.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

final class MusicPlayerController {
    /**
     * Maps a queue item to the string handed to setDataSource; an exception it throws is caught in
     * load and ends in fail.
     */
    interface Source { String resolve(JSONObject item); }

    final List<JSONObject> queue = new ArrayList<>();
    /**
     * -1 means no current item, and current() returns null for any index outside the queue.
     */
    int index = -1;
    /**
     * ready holds only from the prepared callback until the next release; loading holds from load
     * until prepared, release or failure.
     */
    boolean ready, loading, shuffle, repeat;
    /**
     * Empty means no error; load clears it and fail sets the user-facing retry message.
     */
    String error = "";
    private final AudioManager audio;
    private final Source source;
    private final Runnable changed;
    private MediaPlayer player;
    private final AudioManager.OnAudioFocusChangeListener focus;

    MusicPlayerController(Context context, Source source, Runnable changed) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.source = source;
        this.changed = changed;
        // Negative focus changes mean focus was lost (permanently or transiently).
        focus = change -> {
            // pause also abandons focus, so focus must be requested again by resume before output
            // restarts.
            if (change < 0) pause();
        };
    }

    JSONObject current() {
        return index >= 0 && index < queue.size() ? queue.get(index) : null;
    }

    boolean playing() {
        return ready && player != null && player.isPlaying();
    }

    int position() {
        return ready && player != null ? player.getCurrentPosition() : 0;
    }

    int duration() {
        // MediaPlayer can report -1 when the length is unknown, so the result is clamped to 0.
        return ready && player != null ? Math.max(0, player.getDuration()) : 0;
    }

    void play(List<JSONObject> incoming, JSONObject selected) {
        queue.clear();
        queue.addAll(incoming);
        index = -1;
        for (int i = 0; i < queue.size(); i++) {
            // The loop does not break, so with duplicate urls the last match wins, e.g. urls [a,
            // b, a] with a selected gives index 2.
            if (queue.get(i).optString("url").equals(selected.optString("url"))) {
                index = i;
            }
        }
        // A selected item absent from the incoming list is appended and becomes current.
        if (index < 0) {
            queue.add(selected);
            index = queue.size() - 1;
        }
        load();
    }

    private void load() {
        // Release comes before the null check so an empty queue still stops the old playback.
        releasePlayer();
        if (current() == null) return;
        loading = true;
        error = "";
        MediaPlayer candidate = new MediaPlayer();
        // Assigned before the listeners are set so their identity checks can tell stale players
        // apart.
        player = candidate;
        try {
            candidate.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            candidate.setDataSource(source.resolve(current()));
            candidate.setOnPreparedListener(player -> {
                if (this.player != player) return;
                ready = true;
                loading = false;
                resume();
            });
            candidate.setOnErrorListener((player, type, code) -> {
                if (this.player == player) fail();
                // Returning true marks the error handled, so MediaPlayer does not follow it with a
                // completion callback.
                return true;
            });
            candidate.setOnCompletionListener(player -> {
                // Repeat restarts the same prepared player without reloading; shuffle or a later
                // item moves on through next.
                if (repeat) {
                    player.seekTo(0);
                    player.start();
                    changed.run();
                } else if (shuffle || index + 1 < queue.size()) next();
                else {
                    // At the end of the queue the player stays prepared, so a later toggle calls
                    // resume, which rewinds it to the start.
                    audio.abandonAudioFocus(focus);
                    changed.run();
                }
            });
            // prepareAsync returns at once; the changed call lets observers show the loading
            // state.
            candidate.prepareAsync();
            changed.run();
        } catch (Exception ignored) {
            fail();
        }
    }

    private void fail() {
        // Releasing clears ready, so a later toggle reloads the current item as a retry.
        releasePlayer();
        audio.abandonAudioFocus(focus);
        error = "Не удалось загрузить аудио. Нажмите, чтобы повторить";
        changed.run();
    }

    private void resume() {
        // If focus is refused the player stays paused, but observers are still notified.
        if (audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Rewinds a finished track; the duration check avoids treating an unknown length of 0
            // as finished.
            if (position() >= duration() && duration() > 0) player.seekTo(0);
            player.start();
        }
        changed.run();
    }

    void toggle() {
        // Taps during preparation are ignored; a failed or released player is rebuilt instead of
        // resumed.
        if (loading) return;
        if (!ready) load();
        else if (playing()) pause();
        else resume();
    }

    void pause() {
        if (playing()) player.pause();
        audio.abandonAudioFocus(focus);
        changed.run();
    }

    void seek(int position) {
        // Clamped to the track, e.g. seek(200000) on a 180000 ms track goes to 180000 and -5 goes
        // to 0; does nothing before prepare.
        if (ready) player.seekTo(Math.max(0, Math.min(position, duration())));
    }

    void select(int value) {
        // Out-of-range values are ignored; selecting the current index reloads it from the start.
        if (value >= 0 && value < queue.size()) {
            index = value;
            load();
        }
    }

    void next() {
        if (queue.isEmpty()) return;
        // With shuffle the step lies in 1..size-1, so it never lands on the same item, e.g. size
        // 5, index 3, step 4 gives 7 % 5 = 2.
        int step = shuffle && queue.size() > 1
                ? 1 + new Random().nextInt(queue.size() - 1) : 1;
        select((index + step) % queue.size());
    }

    void previous() {
        // After 3 seconds of play this restarts the track; otherwise it wraps backwards, e.g.
        // index 0 of 4 gives (0 + 4 - 1) % 4 = 3.
        if (position() > 3000) seek(0);
        else if (!queue.isEmpty()) select((index + queue.size() - 1) % queue.size());
    }

    private void releasePlayer() {
        ready = false;
        loading = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Returns to the empty state: no player, no queue, index -1, focus released.
     */
    void close() {
        releasePlayer();
        queue.clear();
        index = -1;
        audio.abandonAudioFocus(focus);
        changed.run();
    }
}
