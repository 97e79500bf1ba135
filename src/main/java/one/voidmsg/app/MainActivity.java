/*
 * Runs the messenger's whole client UI from one activity that rebuilds its content view in code
 * for each screen: sign-in, the chat list with folder tabs, and an open chat with media, voice
 * recording and a music bar. Network work goes through run, which executes an ApiClient call on a
 * cached thread pool and posts the result or error back to the main Handler, where fail signs the
 * user out on a 401 while a session is stored. Screen state lives in shared fields: chats and
 * folders feed renderChats, chatMessages feeds renderMessages, playAudio and the saved-chat
 * counts, and openChatId names the chat that uploads post to. Showing the list nulls openChatId
 * and showing a chat nulls chatList, so callbacks can tell which screen is up. Dialogs for
 * folders, groups, media picking and clearing a saved chat build their own views and write back
 * through saveFolders, loadChats or addMessage.
 */
package one.voidmsg.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's only activity: sign-in, the chat list and the chat screen, each built in code, and the
 * dialogs that the listener classes call back into.
 */
public class MainActivity extends Activity {
    /**
     * Blocking work that run executes on the io pool; any exception it throws is routed to fail
     * with the caller's error view.
     */
    interface Request {
        JSONObject execute() throws Exception;
    }

    /**
     * Receives the request's result on the main thread; an exception thrown here goes to fail with
     * the same error view as a network error.
     */
    interface Success {
        void accept(JSONObject response) throws Exception;
    }

    /**
     * A turning arc, drawn for as long as the view is shown.
     */
    static final class LoadingSpinner extends View {
        /**
         * Stroke-only paint reused for every frame; its width and colour are set once in the
         * constructor.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LoadingSpinner(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is 3 dp, so a density of 2 gives a 6 px line.
            paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
            paint.setColor(context.getColor(R.color.void_accent));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Insetting by the stroke width keeps the whole stroke inside the view instead of half
            // of it being clipped at the edges.
            float inset = paint.getStrokeWidth();
            // Maps the millisecond within each second onto 0 to 359.64 degrees, so the arc makes
            // one full turn per second; 250 ms past the second gives a start of 90 degrees.
            float start = SystemClock.uptimeMillis() % 1000 * 0.36f;
            // A 270-degree sweep leaves a quarter gap, which is what makes the rotation visible.
            canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, start, 270, false, paint);
            // The next frame is requested only while the view is visible and attached, so a
            // spinner that is hidden or removed stops scheduling redraws.
            if (getVisibility() == VISIBLE && isAttachedToWindow()) postInvalidateOnAnimation();
        }
    }

    /**
     * Request codes shared by the permission and activity-result callbacks to tell which action to
     * resume.
     */
    private static final int REQUEST_MEDIA = 1;
    private static final int REQUEST_AUDIO = 2;
    private static final int REQUEST_VPN = 3;

    /**
     * Every UI change made from an io thread is posted through this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread per concurrent request; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    /**
     * Created in onCreate; its session string decides between sign-in and the chat screens.
     */
    private ApiClient api;
    private SharedPreferences cache;
    private MusicPlayerController player;
    /**
     * The signed-in user, filled lazily by loadChats or showChat when null and cleared by
     * signedOut; renderMessages uses its id to mark own messages.
     */
    private JSONObject me;
    /**
     * The last list from /api/chats, read by renderChats, showFolderEditor and the byId lookup in
     * showChat.
     */
    private JSONArray chats = new JSONArray();
    private JSONArray folders = new JSONArray();
    /**
     * Null selects the "Все" tab, which shows every chat without filtering.
     */
    private String currentFolder;
    /**
     * Set by showChatFolderChooser and read later by the folder toggle method, which needs to know
     * which chat is being filed.
     */
    private String folderChatId;
    /**
     * Set only by startVpn and toggleVpn; the button label is derived from it each time the list
     * is built.
     */
    private boolean vpnOn;
    private Button vpnButton;

    private LinearLayout tabBar;
    /**
     * Nulled by showChat, so renderChats and the group callback can tell the list screen is not
     * showing.
     */
    private LinearLayout chatList;
    private TextView listStatus;

    /**
     * Null while the list is showing; media and voice sends post to the chat named here.
     */
    private String openChatId;
    private JSONArray chatMessages = new JSONArray();
    private LinearLayout messageList;
    private LinearLayout voiceBar;
    private TextView chatStatus;
    /**
     * Maps each voice play button of the current render to its media item so updatePlayer can
     * relabel them; cleared at the start of every renderMessages.
     */
    private final Map<VoicePlayButton, JSONObject> voiceButtons = new LinkedHashMap<>();
    private LinearLayout playerBar;
    private TextView playerTitle;
    private Button playerToggle;
    private Button shuffleButton;
    private Button repeatButton;

    /**
     * Non-null exactly while a recording runs, which is how toggleRecording decides between start
     * and stop.
     */
    private MediaRecorder recorder;
    private File recording;
    private long recordingStarted;
    private RecordingOrbView orb;
    /**
     * Polls the microphone level every 100 ms while recording and stops rescheduling itself once
     * recorder is null.
     */
    private final Runnable levelTicker = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) return;
            // getMaxAmplitude returns the peak since the previous call as a 16-bit value, so
            // dividing by 32767 gives 0 to 1; a peak of 16384 sets a level of about 0.5.
            orb.setLevel(recorder.getMaxAmplitude() / 32767f);
            main.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new ApiClient(this);
        cache = getSharedPreferences("void-local-cache", MODE_PRIVATE);
        // The player resolves each item's relative url through the API client and calls
        // updatePlayer whenever its state changes.
        player = new MusicPlayerController(this, item -> api.absoluteUrl(item.optString("url")), this::updatePlayer);
        // With no stored session only the sign-in screen is built; otherwise the notification
        // service starts and the intent decides between list and chat.
        if (api.session().isEmpty()) {
            showAuth();
        } else {
            startNotifications();
            openFromIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it rather than the one that first
        // launched the activity.
        setIntent(intent);
        // While signed out the new intent is ignored and the sign-in screen stays.
        if (!api.session().isEmpty()) openFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Written on resume and cleared on pause, so the flag is true only while the activity is
        // in the foreground.
        cache.edit().putBoolean("app_visible", true).apply();
    }

    @Override
    protected void onPause() {
        cache.edit().putBoolean("app_visible", false).apply();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // An unfinished recording is released without being sent; the player is closed and running
        // io tasks are interrupted.
        if (recorder != null) recorder.release();
        player.close();
        io.shutdownNow();
        super.onDestroy();
    }

    private void openFromIntent(Intent intent) {
        // A chat id extra opens that chat directly; a null intent or a missing extra shows the
        // list.
        String chatId = intent == null ? null : intent.getStringExtra(MessageNotificationService.EXTRA_CHAT_ID);
        if (chatId == null) showChats();
        else showChat(chatId);
    }

    /**
     * Runs request off the main thread, then success on it; a failure's message goes to errorView.
     */
    void run(Request request, Success success, TextView errorView) {
        // Both outcomes are posted to the main thread, so success, fail and the error view only
        // ever touch views on the UI thread.
        io.execute(() -> {
            try {
                JSONObject response = request.execute();
                main.post(() -> {
                    try {
                        success.accept(response);
                    } catch (Exception error) {
                        // An exception from the success callback is reported the same way as a
                        // failed request.
                        fail(error, errorView);
                    }
                });
            } catch (Exception error) {
                main.post(() -> fail(error, errorView));
            }
        });
    }

    private void fail(Exception error, TextView errorView) {
        // A 401 while a session is stored means the server has forgotten it.
        if (error instanceof ApiClient.ApiException && ((ApiClient.ApiException) error).status == 401
                && !api.session().isEmpty()) {
            signedOut();
            return;
        }
        // A null message falls back to a generic network-error text; a null error view drops the
        // error.
        if (errorView != null) errorView.setText(error.getMessage() == null ? "Ошибка сети" : error.getMessage());
    }

    private void startNotifications() {
        Intent service = new Intent(this, MessageNotificationService.class);
        // From Android O on, a background start must go through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
        else startService(service);
    }

    private void signedOut() {
        // The session is cleared first, then the user, the notification service and the screen;
        // after this, further 401s no longer match fail's signed-in check.
        api.clearSession();
        me = null;
        stopService(new Intent(this, MessageNotificationService.class));
        showAuth();
    }

    void showAuth() {
        // Both buttons share the same inputs and error view and differ only in the register flag
        // they pass.
        LinearLayout layout = box(LinearLayout.VERTICAL);
        layout.addView(text("Void Message", 26, R.color.void_text));
        EditText email = input("Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = input("Пароль", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextView error = text("", 14, R.color.void_error);
        layout.addView(email);
        layout.addView(password);
        layout.addView(error);
        layout.addView(button("Войти", 0, new AuthClickListener(this, email, password, error, false)));
        layout.addView(button("Зарегистрироваться", 0, new AuthClickListener(this, email, password, error, true)));
        setContentView(scroll(layout));
    }

    /**
     * Handles a sign-in or register tap: the email is trimmed but the password is taken as typed,
     * and an empty field stops with a prompt. On success the returned user is stored in me, so
     * loadChats can skip /api/me, and notifications start before the list is shown.
     */
    void _lambda$showAuth$35$one_voidmsg_app_MainActivity(EditText emailInput, EditText passwordInput, TextView errorView, boolean register, View view) {
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            errorView.setText("Введите email и пароль");
            return;
        }
        // Clears any earlier error before the new attempt.
        errorView.setText("");
        // The register flag only chooses the endpoint; both calls send the same email and password
        // body.
        run(() -> api.post(register ? "/api/auth/register" : "/api/auth/login",
                new JSONObject().put("email", email).put("password", password)), response -> {
            me = response.optJSONObject("user");
            startNotifications();
            showChats();
        }, errorView);
    }

    void showChats() {
        // Marks that no chat is open, so picker and voice callbacks know the chat screen has gone.
        openChatId = null;
        LinearLayout layout = box(LinearLayout.VERTICAL);
        LinearLayout actions = box(LinearLayout.HORIZONTAL);
        actions.addView(button("Папка", R.drawable.ic_folder, view -> showFolderEditor()));
        actions.addView(button("Группа", R.drawable.ic_user_plus, view -> showCreateGroupDialog()));
        vpnButton = button(vpnOn ? "VPN: вкл" : "VPN: выкл", R.drawable.ic_lock, view -> toggleVpn());
        actions.addView(vpnButton);
        // Sign-out happens only after the server accepts the logout; a failure is shown in
        // listStatus.
        actions.addView(button("Выйти", 0, view -> run(() -> api.post("/api/auth/logout", new JSONObject()),
                response -> signedOut(), listStatus)));
        HorizontalScrollView tabs = new HorizontalScrollView(this);
        tabBar = box(LinearLayout.HORIZONTAL);
        tabs.addView(tabBar);
        listStatus = text("Загрузка…", 14, R.color.void_muted);
        chatList = box(LinearLayout.VERTICAL);
        HorizontalScrollView actionScroll = new HorizontalScrollView(this);
        actionScroll.addView(actions);
        layout.addView(actionScroll);
        layout.addView(tabs);
        layout.addView(listStatus);
        layout.addView(chatList);
        setContentView(scroll(layout));
        // Called after the views exist, because its callback writes to listStatus and chatList.
        loadChats();
    }

    private void loadChats() {
        run(() -> {
            // The three requests run in sequence on one io thread; /api/me is fetched only when no
            // user is known yet.
            if (me == null) me = api.get("/api/me").getJSONObject("user");
            JSONObject result = api.get("/api/chats");
            // Folders are merged into the chats response so a single success callback receives
            // both lists.
            return result.put("folders", api.get("/api/chat-folders").optJSONArray("folders"));
        }, result -> {
            chats = result.getJSONArray("chats");
            // A missing folders key becomes an empty array so the tab loop still runs.
            folders = result.optJSONArray("folders") == null ? new JSONArray() : result.getJSONArray("folders");
            listStatus.setText(chats.length() == 0 ? "Чатов пока нет" : "");
            renderChats();
        }, listStatus);
    }

    private void renderChats() {
        // Returns when the chat screen is showing, since showChat nulls chatList but saveFolders
        // and the tabs may still call this.
        if (chatList == null) return;
        tabBar.removeAllViews();
        tabBar.addView(tab("Все", null));
        // The filter is taken in the same loop that builds the tabs; if currentFolder names no
        // folder in the list it stays null and contains rejects every chat, so the list shows
        // nothing.
        JSONArray filter = null;
        for (int index = 0; index < folders.length(); index++) {
            JSONObject folder = folders.optJSONObject(index);
            tabBar.addView(tab(folder.optString("name"), folder.optString("id")));
            if (folder.optString("id").equals(currentFolder)) filter = folder.optJSONArray("chatIds");
        }
        chatList.removeAllViews();
        for (int index = 0; index < chats.length(); index++) {
            JSONObject chat = chats.optJSONObject(index);
            // With folder "f1" selected and chatIds ["a"], chat "a" is drawn and chat "b" skipped;
            // with "Все" every chat is drawn.
            if (currentFolder != null && !contains(filter, chat.optString("id"))) continue;
            LinearLayout row = box(LinearLayout.VERTICAL);
            row.setBackgroundColor(getColor(R.color.void_panel));
            row.addView(text(chatTitle(chat), 17, R.color.void_text));
            JSONObject last = chat.optJSONObject("lastMessage");
            row.addView(text(last == null ? "" : MessageNotificationService.preview(last), 14, R.color.void_muted));
            row.setOnClickListener(view -> showChat(chat.optString("id")));
            // Returning true consumes the long press so the row's click does not also open the
            // chat.
            row.setOnLongClickListener(view -> {
                showChatFolderChooser(chat);
                return true;
            });
            chatList.addView(row);
        }
    }

    private TextView tab(String name, String folderId) {
        // The "Все" tab is active when no folder is selected; any other tab when its id equals the
        // selection.
        boolean active = folderId == null ? currentFolder == null : folderId.equals(currentFolder);
        TextView tab = text(name, 15, active ? R.color.void_accent : R.color.void_muted);
        tab.setPadding(dp(10), dp(6), dp(10), dp(6));
        tab.setOnClickListener(view -> {
            currentFolder = folderId;
            renderChats();
        });
        return tab;
    }

    private static boolean contains(JSONArray values, String value) {
        // A null array is treated as empty, so the result is false.
        for (int index = 0; values != null && index < values.length(); index++) {
            if (value.equals(values.optString(index))) return true;
        }
        return false;
    }

    private static JSONObject byId(JSONArray list, String id) {
        // Returns the first element whose "id" matches, or null; each element is expected to be a
        // JSON object.
        for (int index = 0; index < list.length(); index++) {
            if (id.equals(list.optJSONObject(index).optString("id"))) return list.optJSONObject(index);
        }
        return null;
    }

    private static String chatTitle(JSONObject chat) {
        String title = chat.optString("title");
        // An empty title falls back to the display name of the chat's "peer" object.
        return title.isEmpty() ? MessageNotificationService.displayName(chat.optJSONObject("peer")) : title;
    }

    private void toggleVpn() {
        // Switching off needs no consent; the service is simply stopped.
        if (vpnOn) {
            stopService(new Intent(this, VoidVpnService.class));
            vpnOn = false;
            vpnButton.setText("VPN: выкл");
            return;
        }
        // prepare returns null once the user has already consented; otherwise its intent opens the
        // system dialog and the answer arrives in onActivityResult.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, REQUEST_VPN);
        else startVpn();
    }

    private void startVpn() {
        startService(new Intent(this, VoidVpnService.class));
        vpnOn = true;
        vpnButton.setText("VPN: вкл");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A declined consent leaves the VPN off and the label unchanged.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) startVpn();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked; after a grant the original action is run again and now
        // passes its permission check.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        if (requestCode == REQUEST_MEDIA) showInternalMediaPicker();
        if (requestCode == REQUEST_AUDIO) toggleRecording();
    }

    void showChat(String chatId) {
        // Tells renderChats and the group callback that the list screen is gone.
        chatList = null;
        openChatId = chatId;
        // Emptied before loading so a previous chat's messages are not played or counted while the
        // new ones load.
        chatMessages = new JSONArray();
        LinearLayout layout = box(LinearLayout.VERTICAL);
        LinearLayout header = box(LinearLayout.HORIZONTAL);
        header.addView(button("Назад", R.drawable.ic_back, view -> showChats()));
        TextView title = text("", 19, R.color.void_text);
        header.addView(title);
        messageList = box(LinearLayout.VERTICAL);
        ScrollView messages = scroll(messageList);
        chatStatus = text("Загрузка…", 13, R.color.void_muted);
        voiceBar = box(LinearLayout.HORIZONTAL);
        LinearLayout composer = box(LinearLayout.HORIZONTAL);
        composer.addView(button("Медиа", R.drawable.ic_attach, view -> showInternalMediaPicker()));
        composer.addView(button("Голос", R.drawable.ic_mic, view -> toggleRecording()));
        playerBar = box(LinearLayout.HORIZONTAL);
        playerTitle = text("", 14, R.color.void_text);
        playerBar.addView(playerTitle);
        playerBar.addView(button("Назад", R.drawable.ic_music_previous, view -> player.previous()));
        // Its label and icon are filled in by updatePlayer.
        playerToggle = button("", R.drawable.ic_play, view -> player.toggle());
        playerBar.addView(playerToggle);
        playerBar.addView(button("Далее", R.drawable.ic_music_next, view -> player.next()));
        shuffleButton = button("", R.drawable.ic_music_shuffle, view -> {
            // The player's flag is flipped directly, then updatePlayer refreshes the labels.
            player.shuffle = !player.shuffle;
            updatePlayer();
        });
        repeatButton = button("", R.drawable.ic_music_repeat, view -> {
            player.repeat = !player.repeat;
            updatePlayer();
        });
        playerBar.addView(shuffleButton);
        playerBar.addView(repeatButton);
        layout.addView(header);
        // Zero height with weight 1 lets the message scroll take all space left after the header
        // and bottom bars.
        layout.addView(messages, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(chatStatus);
        layout.addView(voiceBar);
        layout.addView(composer);
        HorizontalScrollView playerScroll = new HorizontalScrollView(this);
        playerScroll.addView(playerBar);
        layout.addView(playerScroll);
        setContentView(layout);
        // Shows the bar at once if a track from an earlier chat is still loaded.
        updatePlayer();
        // Looked up on the main thread from the current list before the request starts.
        JSONObject known = byId(chats, chatId);
        run(() -> {
            JSONObject result = api.get("/api/chats/" + chatId + "/messages");
            if (me == null) me = api.get("/api/me").getJSONObject("user");
            // A chat opened from a notification may not be in the loaded list yet.
            return result.put("chat", known != null ? known : byId(api.get("/api/chats").getJSONArray("chats"), chatId));
        }, result -> {
            JSONObject chat = result.optJSONObject("chat");
            title.setText(chat == null ? "" : chatTitle(chat));
            // Only chats of type "saved" get a tappable title opening the details dialog.
            if (chat != null && "saved".equals(chat.optString("type"))) {
                title.setOnClickListener(view -> showSavedChatDetails(chatId, title));
            }
            chatMessages = result.getJSONArray("messages");
            chatStatus.setText("");
            renderMessages();
        }, chatStatus);
    }

    private void renderMessages() {
        messageList.removeAllViews();
        voiceButtons.clear();
        float density = getResources().getDisplayMetrics().density;
        // Bubbles are limited to 72% of the screen width; a 1080 px screen gives 778 px (777.6
        // rounded).
        int limit = Math.round(getResources().getDisplayMetrics().widthPixels * 0.72f);
        String myId = me == null ? "" : me.optString("id");
        for (int index = 0; index < chatMessages.length(); index++) {
            JSONObject message = chatMessages.optJSONObject(index);
            String sender = message.optString("senderId");
            boolean mine = sender.equals(myId);
            // Runs of messages from one sender share bubble corners: for senders A, A, B the first
            // A is first only, the second A last only, and B both first and last.
            boolean first = index == 0 || !sender.equals(chatMessages.optJSONObject(index - 1).optString("senderId"));
            boolean last = index == chatMessages.length() - 1
                    || !sender.equals(chatMessages.optJSONObject(index + 1).optString("senderId"));
            LinearLayout bubble = box(LinearLayout.VERTICAL);
            bubble.setBackground(new MessageBubbleDrawable(getColor(mine ? R.color.void_icon_bg : R.color.void_panel_2),
                    density, mine, first, last));
            for (JSONObject item : mediaOf(message)) {
                // Items marked isVoice get a play button row; every other item gets the
                // tap-to-open view.
                bubble.addView(item.optBoolean("isVoice") ? voiceView(item) : mediaView(item));
            }
            String time = message.optString("createdAt");
            // Characters 11 to 15 of an ISO-8601 timestamp are its hours and minutes; shorter
            // strings show no time.
            TextView metadata = text(time.length() >= 16 ? time.substring(11, 16) : "", 11, R.color.void_muted);
            bubble.addView(new MessageTextLayout(this, text(message.optString("text"), 16, R.color.void_text),
                    metadata, limit));
            LinearLayout row = new LinearLayout(this);
            // Own messages align to the end side, others to the start.
            row.setGravity(mine ? Gravity.END : Gravity.START);
            row.addView(bubble);
            messageList.addView(row);
        }
        // Relabels the freshly built voice buttons to match the player.
        updatePlayer();
    }

    /**
     * Collects the message's "mediaItems" objects, skipping non-object entries, and uses the
     * single "media" object only when that array yields nothing.
     */
    private static List<JSONObject> mediaOf(JSONObject message) {
        List<JSONObject> items = new ArrayList<>();
        JSONArray mediaItems = message.optJSONArray("mediaItems");
        for (int index = 0; mediaItems != null && index < mediaItems.length(); index++) {
            if (mediaItems.optJSONObject(index) != null) items.add(mediaItems.optJSONObject(index));
        }
        if (items.isEmpty() && message.optJSONObject("media") != null) items.add(message.optJSONObject("media"));
        return items;
    }

    private void addMessage(JSONObject message) {
        // Appends to the in-memory list and rebuilds every bubble.
        chatMessages.put(message);
        renderMessages();
    }

    View mediaView(JSONObject item) {
        LinearLayout layout = box(LinearLayout.VERTICAL);
        TextView name = text(item.optString("name", "Файл"), 15, R.color.void_text);
        // Bytes shown in KB with one decimal and a dot separator: 2560 bytes gives "2.5 КБ".
        TextView size = text(String.format(Locale.US, "%.1f КБ", item.optLong("size") / 1024.0), 12, R.color.void_muted);
        TextView status = text("Нажмите, чтобы открыть", 12, R.color.void_muted);
        LoadingSpinner spinner = new LoadingSpinner(this);
        // Hidden until a tap starts a download.
        spinner.setVisibility(View.GONE);
        layout.addView(name);
        layout.addView(size);
        layout.addView(status);
        layout.addView(spinner, new LinearLayout.LayoutParams(dp(24), dp(24)));
        layout.setOnClickListener(new MediaViewClickListener(this, item, name, layout, status, size, spinner));
        return layout;
    }

    /**
     * Handles a tap on a media item: the spinner's visibility doubles as the busy flag, so taps
     * during a download are ignored. On failure the spinner is hidden again, so the next tap
     * retries as the status text says.
     */
    void _lambda$mediaView$299$one_voidmsg_app_MainActivity(JSONObject item, TextView textView, LinearLayout layout, TextView statusView, TextView sizeView, LoadingSpinner spinner, View view) {
        if (spinner.getVisibility() == View.VISIBLE) return;
        spinner.setVisibility(View.VISIBLE);
        statusView.setText("Загрузка…");
        String url = api.absoluteUrl(item.optString("url"));
        io.execute(() -> {
            try {
                byte[] bytes = download(url);
                main.post(() -> {
                    spinner.setVisibility(View.GONE);
                    // The spinner is hidden before the result is shown, whether opening succeeds
                    // or not.
                    opened(item, bytes, layout, statusView, sizeView);
                });
            } catch (Exception error) {
                main.post(() -> {
                    spinner.setVisibility(View.GONE);
                    statusView.setText("Не удалось загрузить: " + error.getMessage() + ". Нажмите, чтобы повторить");
                });
            }
        });
    }

    /**
     * Shows downloaded media by its "kind": images are decoded and added inline, audio is handed
     * to the player, and anything else is written to the app's files directory.
     */
    private void opened(JSONObject item, byte[] bytes, LinearLayout layout, TextView statusView, TextView sizeView) {
        String kind = item.optString("kind");
        if ("image".equals(kind)) {
            // decodeByteArray returns null when the bytes are not an image it can read.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                statusView.setText("Не удалось открыть изображение");
                return;
            }
            ImageView image = new ImageView(this);
            image.setImageBitmap(bitmap);
            image.setAdjustViewBounds(true);
            layout.addView(image);
            // The size line is replaced with the pixel dimensions, for example "640×480".
            sizeView.setText(bitmap.getWidth() + "×" + bitmap.getHeight());
            statusView.setText("");
        } else if ("audio".equals(kind)) {
            // The downloaded bytes are not used here; playback goes through the player by url.
            playAudio(item);
            statusView.setText("");
        } else {
            // getName keeps only the last path part, so a name "a/b.txt" is written as "b.txt"; a
            // missing name gives "media", and an existing file of that name is overwritten.
            File file = new File(getFilesDir(), new File(item.optString("name", "media")).getName());
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(bytes);
                statusView.setText("Сохранено: " + file.getName());
            } catch (Exception error) {
                statusView.setText("Не удалось сохранить: " + error.getMessage());
            }
        }
    }

    /**
     * Fetches a url fully into memory: 15 s to connect, 60 s per read, and any status of 400 or
     * more throws "HTTP" plus the code.
     */
    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        try {
            if (connection.getResponseCode() >= 400) throw new Exception("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                return output.toByteArray();
            }
        } finally {
            // The connection is released whether reading succeeds or throws.
            connection.disconnect();
        }
    }

    private View voiceView(JSONObject item) {
        LinearLayout row = box(LinearLayout.HORIZONTAL);
        VoicePlayButton button = new VoicePlayButton(this);
        button.setBackgroundColor(getColor(R.color.void_icon_bg));
        button.setOnClickListener(view -> {
            JSONObject current = player.current();
            // Tapping the item already loaded pauses or resumes it; any other item starts a new
            // queue.
            if (current != null && current.optString("url").equals(item.optString("url"))) player.toggle();
            else playAudio(item);
        });
        // Registered so updatePlayer can switch this button's label.
        voiceButtons.put(button, item);
        row.addView(button, new LinearLayout.LayoutParams(dp(40), dp(40)));
        // A duration of 125000 ms shows as minutes 2 and seconds 5, formatted "2:05".
        row.addView(text(String.format(Locale.US, "%d:%02d", item.optLong("durationMs") / 60000,
                item.optLong("durationMs") / 1000 % 60), 13, R.color.void_text));
        return row;
    }

    /**
     * Builds the play queue from every media item of kind "audio" in the open chat, in message
     * order, and starts it at the tapped item.
     */
    private void playAudio(JSONObject item) {
        List<JSONObject> audio = new ArrayList<>();
        for (int index = 0; index < chatMessages.length(); index++) {
            for (JSONObject media : mediaOf(chatMessages.optJSONObject(index))) {
                if ("audio".equals(media.optString("kind"))) audio.add(media);
            }
        }
        player.play(audio, item);
    }

    private void updatePlayer() {
        // Before the first chat screen is built there is no bar to update.
        if (playerBar == null) return;
        JSONObject current = player.current();
        playerBar.setVisibility(current == null ? View.GONE : View.VISIBLE);
        boolean playing = player.playing();
        for (Map.Entry<VoicePlayButton, JSONObject> entry : voiceButtons.entrySet()) {
            // Only a button whose url matches the current track shows the pause glyph, and only
            // while playing.
            boolean itself = playing && current != null && current.optString("url").equals(entry.getValue().optString("url"));
            entry.getKey().setText(itself ? "❚❚" : "play");
        }
        // With nothing loaded the bar is hidden and its labels are left as they were.
        if (current == null) return;
        String name = current.optString("title").isEmpty() ? current.optString("name") : current.optString("title");
        // A non-empty player error replaces the track name.
        playerTitle.setText(player.error.isEmpty() ? name : player.error);
        playerToggle.setText(playing ? "Пауза" : "Играть");
        playerToggle.setCompoundDrawablesWithIntrinsicBounds(playing ? R.drawable.ic_pause : R.drawable.ic_play, 0, 0, 0);
        shuffleButton.setText(player.shuffle ? "Перемешать: вкл" : "Перемешать: выкл");
        repeatButton.setText(player.repeat ? "Повтор: вкл" : "Повтор: выкл");
    }

    /**
     * Builds a dialog that creates one new folder from a name and ticked chats, and lists the
     * existing folders, each removable with a tap on its ✕ row.
     */
    void showFolderEditor() {
        Dialog dialog = new Dialog(this);
        LinearLayout layout = box(LinearLayout.VERTICAL);
        EditText name = input("Название папки", InputType.TYPE_CLASS_TEXT);
        layout.addView(name);
        List<String> selectedChats = new ArrayList<>();
        for (int index = 0; index < chats.length(); index++) {
            JSONObject chat = chats.optJSONObject(index);
            layout.addView(check(chatTitle(chat), false, view -> {
                // remove returns false when the id was not ticked, so each tap toggles membership.
                if (!selectedChats.remove(chat.optString("id"))) selectedChats.add(chat.optString("id"));
            }));
        }
        // A mutable copy lets deletions blank slots without changing the folders field.
        List<JSONObject> folderList = new ArrayList<>();
        for (int index = 0; index < folders.length(); index++) folderList.add(folders.optJSONObject(index));
        TextView label = text("Папок: " + folderList.size(), 14, R.color.void_muted);
        layout.addView(label);
        LinearLayout container = box(LinearLayout.VERTICAL);
        for (int index = 0; index < folderList.size(); index++) {
            TextView row = text(folderList.get(index).optString("name") + "  ✕", 15, R.color.void_text);
            row.setOnClickListener(new FolderEditorClickListener(this, folderList, index, container, label));
            container.addView(row);
        }
        layout.addView(container);
        layout.addView(button("Сохранить", 0,
                new FolderSaveClickListener(this, name, new JSONObject(), folderList, selectedChats, dialog)));
        show(dialog, layout);
    }

    /**
     * Deletes a folder the moment its row is tapped and saves the remaining list at once, without
     * the Save button.
     */
    void _lambda$showFolderEditor$228$one_voidmsg_app_MainActivity(List folders, int index, LinearLayout container, TextView label, View view) {
        // The slot is emptied rather than removed, so the indexes of the other rows stay valid.
        folders.set(index, null);
        container.removeView(view);
        JSONArray list = new JSONArray();
        // Blanked slots are skipped so only surviving folders are sent.
        for (Object folder : folders) if (folder != null) list.put(folder);
        label.setText("Папок: " + list.length());
        saveFolders(list);
    }

    /**
     * Handles Save: an empty trimmed name is refused on the input; otherwise the new folder gets
     * the name and ticked chat ids and is appended unless the list already holds that object.
     */
    void _lambda$showFolderEditor$229$one_voidmsg_app_MainActivity(EditText nameInput, JSONObject folder, List folders, List selectedChats, Dialog dialog, View view) {
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            nameInput.setError("Введите название папки");
            return;
        }
        JSONArray list = new JSONArray();
        try {
            folder.put("name", name).put("chatIds", new JSONArray(selectedChats));
        } catch (Exception error) {
            // Any error while filling the folder is shown on the name field and nothing is saved.
            nameInput.setError(error.getMessage());
            return;
        }
        // contains compares JSONObjects by identity, since JSONObject does not override equals.
        if (!folders.contains(folder)) folders.add(folder);
        for (Object item : folders) if (item != null) list.put(item);
        // The dialog closes before the save request; errors then appear in listStatus.
        dialog.dismiss();
        saveFolders(list);
    }

    /**
     * Sends the complete folder list in one PUT, then adopts the server's returned folders and
     * redraws the tabs.
     */
    private void saveFolders(JSONArray list) {
        run(() -> api.put("/api/chat-folders", new JSONObject().put("folders", list)), response -> {
            folders = response.getJSONArray("folders");
            renderChats();
        }, listStatus);
    }

    void showChatFolderChooser(JSONObject chat) {
        // Kept in a field because the toggle method reads it rather than taking it as an argument.
        folderChatId = chat.optString("id");
        Dialog dialog = new Dialog(this);
        LinearLayout layout = box(LinearLayout.VERTICAL);
        layout.addView(text(chatTitle(chat), 18, R.color.void_text));
        List<String> selected = new ArrayList<>();
        // Pre-ticks every folder whose chatIds already hold this chat.
        for (int index = 0; index < folders.length(); index++) {
            JSONObject folder = folders.optJSONObject(index);
            if (contains(folder.optJSONArray("chatIds"), folderChatId)) selected.add(folder.optString("id"));
        }
        for (int index = 0; index < folders.length(); index++) {
            JSONObject folder = folders.optJSONObject(index);
            String folderId = folder.optString("id");
            CheckBox row = check(folder.optString("name"), selected.contains(folderId),
                    new ChatFolderChooserClickListener(this, folders, folderId, selected, dialog));
            layout.addView(row);
        }
        if (folders.length() == 0) layout.addView(text("Папок пока нет", 14, R.color.void_muted));
        show(dialog, layout);
    }

    /**
     * Toggles one folder for the chat stored in folderChatId: remove returning true means it was
     * ticked, so the chat is taken out. The shared folders array is edited in place and the whole
     * array is saved.
     */
    void _lambda$showChatFolderChooser$241$one_voidmsg_app_MainActivity(JSONArray folders, String folderId, List selected, Dialog dialog, View view) {
        boolean add = !selected.remove(folderId);
        if (add) selected.add(folderId);
        for (int index = 0; index < folders.length(); index++) {
            JSONObject folder = folders.optJSONObject(index);
            if (!folderId.equals(folder.optString("id"))) continue;
            // A folder with no chatIds gets a new array, which is stored back below.
            JSONArray chatIds = folder.optJSONArray("chatIds") == null ? new JSONArray() : folder.optJSONArray("chatIds");
            // Walks backward so removing an entry does not shift the ones not yet checked; every
            // copy of the chat id goes before at most one is added back.
            for (int position = chatIds.length() - 1; position >= 0; position--) {
                if (folderChatId.equals(chatIds.optString(position))) chatIds.remove(position);
            }
            if (add) chatIds.put(folderChatId);
            try {
                folder.put("chatIds", chatIds);
            } catch (Exception ignored) {}
        }
        dialog.dismiss();
        saveFolders(folders);
    }

    void showCreateGroupDialog() {
        Dialog dialog = new Dialog(this);
        LinearLayout layout = box(LinearLayout.VERTICAL);
        EditText name = input("Название группы", InputType.TYPE_CLASS_TEXT);
        LinearLayout users = box(LinearLayout.VERTICAL);
        TextView status = text("Загрузка…", 14, R.color.void_muted);
        LinearLayout members = box(LinearLayout.VERTICAL);
        List<String> memberIds = new ArrayList<>();
        // A one-element array lets the callback keep the created members.
        JSONArray[] results = new JSONArray[1];
        layout.addView(name);
        layout.addView(users);
        layout.addView(status);
        layout.addView(button("Создать", R.drawable.ic_user_plus, view -> {
            String title = name.getText().toString().trim();
            if (title.isEmpty()) {
                status.setText("Введите название группы");
                return;
            }
            // The member ids are read at tap time, so the current ticks are sent.
            run(() -> api.post("/api/groups", new JSONObject().put("title", title).put("memberIds", new JSONArray(memberIds))),
                    new CreateGroupSuccessCallback(this, results, members, status, name), status);
        }));
        layout.addView(members);
        show(dialog, layout);
        // The user list loads after the dialog opens; the status reads "Загрузка…" until it is
        // filled.
        run(() -> api.get("/api/users"), response -> {
            JSONArray list = response.getJSONArray("users");
            for (int index = 0; index < list.length(); index++) {
                JSONObject user = list.getJSONObject(index);
                users.addView(check(MessageNotificationService.displayName(user), false, view -> {
                    if (!memberIds.remove(user.optString("id"))) memberIds.add(user.optString("id"));
                }));
            }
            status.setText("");
        }, status);
    }

    /**
     * Handles a created group: lists the returned members, or none if the key is missing, reports
     * the title, clears the name field and reloads the chat list only if that screen exists.
     */
    void _lambda$showCreateGroupDialog$252$one_voidmsg_app_MainActivity(JSONArray[] results, LinearLayout layout, TextView statusView, EditText nameInput, JSONObject response) throws Exception {
        JSONObject chat = response.getJSONObject("chat");
        results[0] = chat.optJSONArray("members") == null ? new JSONArray() : chat.getJSONArray("members");
        layout.removeAllViews();
        for (int index = 0; index < results[0].length(); index++) {
            layout.addView(text(MessageNotificationService.displayName(results[0].getJSONObject(index)), 14, R.color.void_text));
        }
        statusView.setText("Группа «" + chat.optString("title") + "» создана");
        nameInput.setText("");
        if (chatList != null) loadChats();
    }

    void showSavedChatDetails(String chatId, TextView titleView) {
        Dialog dialog = new Dialog(this);
        LinearLayout layout = box(LinearLayout.VERTICAL);
        LinearLayout details = box(LinearLayout.VERTICAL);
        LinearLayout actions = box(LinearLayout.HORIZONTAL);
        int media = 0;
        // Counts attachments across all loaded messages using the same rules as mediaOf.
        for (int index = 0; index < chatMessages.length(); index++) media += mediaOf(chatMessages.optJSONObject(index)).size();
        layout.addView(text("Избранное", 20, R.color.void_text));
        showCounts(details, chatMessages.length(), media);
        actions.addView(button("Очистить", R.drawable.ic_close,
                new SavedChatDetailsClickListener(this, details, titleView, actions, chatId)));
        layout.addView(details);
        layout.addView(actions);
        show(dialog, layout);
    }

    private void showCounts(LinearLayout details, int messages, int media) {
        details.removeAllViews();
        details.addView(text("Сообщений: " + messages, 15, R.color.void_text));
        details.addView(text("Медиа: " + media, 15, R.color.void_text));
    }

    /**
     * Deletes every message of the chat on the server; on success the counts drop to zero, the
     * title reads empty and the clear button goes. If the chat is still open its local messages
     * are emptied too. Errors appear in the title view.
     */
    void _lambda$showSavedChatDetails$390$one_voidmsg_app_MainActivity(LinearLayout detailsContainer, TextView titleView, LinearLayout actionsContainer, String chatId, View view) {
        run(() -> api.delete("/api/chats/" + chatId + "/messages"), response -> {
            showCounts(detailsContainer, 0, 0);
            titleView.setText("Избранное · пусто");
            actionsContainer.removeAllViews();
            if (chatId.equals(openChatId)) {
                chatMessages = new JSONArray();
                renderMessages();
            }
        }, titleView);
    }

    void showInternalMediaPicker() {
        // From Android 13 images need READ_MEDIA_IMAGES and video READ_MEDIA_VIDEO; earlier
        // versions use READ_EXTERNAL_STORAGE for both.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? new String[]{permission, Manifest.permission.READ_MEDIA_VIDEO}
                    : new String[]{permission}, REQUEST_MEDIA);
            return;
        }
        Dialog dialog = new Dialog(this);
        LinearLayout layout = box(LinearLayout.VERTICAL);
        TextView status = text("Загрузка…", 14, R.color.void_muted);
        LinearLayout grid = box(LinearLayout.VERTICAL);
        // Its click handler is attached once the items are shown, and it stays disabled until
        // something is picked.
        Button done = button("Готово", R.drawable.ic_send, null);
        done.setEnabled(false);
        layout.addView(status);
        layout.addView(grid);
        layout.addView(done);
        show(dialog, layout);
        io.execute(() -> {
            List<JSONObject> items = new ArrayList<>();
            // Images then videos, each newest first; a failing query skips that collection so the
            // other can still be listed.
            for (Uri collection : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
                try (Cursor cursor = getContentResolver().query(collection, new String[]{
                        MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT},
                        null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
                    while (cursor != null && cursor.moveToNext()) {
                        items.add(new JSONObject()
                                .put("localUri", ContentUris.withAppendedId(collection, cursor.getLong(0)).toString())
                                .put("name", cursor.getString(1))
                                .put("size", cursor.getLong(2))
                                .put("mimeType", cursor.getString(3))
                                .put("width", cursor.getInt(4))
                                .put("height", cursor.getInt(5)));
                    }
                } catch (Exception ignored) {}
            }
            // The collected items are handed back to the main thread.
            main.post(new InternalMediaPickerTask(this, grid, items, status, done, dialog));
        });
    }

    /**
     * Lays the found media out as tappable name tiles, three per row, and wires the done button to
     * upload the picked items and post them to the chat.
     */
    void _lambda$showInternalMediaPicker$357$one_voidmsg_app_MainActivity(LinearLayout grid, List items, TextView statusView, Button doneButton, Dialog dialog) {
        grid.removeAllViews();
        if (items.isEmpty()) {
            statusView.setText("Нет фото и видео");
            return;
        }
        List<JSONObject> picked = new ArrayList<>();
        statusView.setText("Выбрано: 0");
        LinearLayout row = null;
        for (int index = 0; index < items.size(); index++) {
            JSONObject item = (JSONObject) items.get(index);
            // Indexes 0, 3, 6 and so on start a new row, so 7 items make 3 rows.
            if (index % 3 == 0) {
                row = box(LinearLayout.HORIZONTAL);
                grid.addView(row);
            }
            TextView tile = text(item.optString("name"), 12, R.color.void_text);
            tile.setBackgroundColor(getColor(R.color.void_panel_2));
            tile.setOnClickListener(view -> {
                // Each tap toggles the item and recolours the tile; the count and the done button
                // follow the selection.
                if (!picked.remove(item)) picked.add(item);
                tile.setBackgroundColor(getColor(picked.contains(item) ? R.color.void_accent : R.color.void_panel_2));
                statusView.setText("Выбрано: " + picked.size());
                doneButton.setEnabled(!picked.isEmpty());
            });
            // Zero width with weight 1 shares each row equally, so a short last row stretches its
            // tiles.
            row.addView(tile, new LinearLayout.LayoutParams(0, dp(96), 1));
        }
        // Captured now so the send goes to the chat that was open when the picker filled.
        String chatId = openChatId;
        doneButton.setOnClickListener(view -> {
            dialog.dismiss();
            chatStatus.setText("Отправка…");
            run(() -> api.post("/api/chats/" + chatId + "/messages",
                    new JSONObject().put("mediaItems", api.uploadMediaItems(new JSONArray(picked)))), response -> {
                chatStatus.setText("");
                addMessage(response.getJSONObject("message"));
            }, chatStatus);
        });
    }

    /**
     * A second call while recording stops and sends; without microphone permission it asks first.
     */
    private void toggleRecording() {
        if (recorder != null) {
            stopRecording();
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
            return;
        }
        // A timestamped name in the cache directory gives each recording its own .m4a file.
        recording = new File(getCacheDir(), "voice-" + System.currentTimeMillis() + ".m4a");
        MediaRecorder candidate = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder, output, prepare, start.
            candidate.setAudioSource(MediaRecorder.AudioSource.MIC);
            candidate.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            candidate.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            candidate.setOutputFile(recording.getAbsolutePath());
            candidate.prepare();
            candidate.start();
        } catch (Exception error) {
            // On any failure the half-built recorder is released and recorder stays null, so the
            // next tap starts over.
            candidate.release();
            chatStatus.setText("Не удалось начать запись: " + error.getMessage());
            return;
        }
        // Assigned only after start succeeded, since a non-null recorder means recording.
        recorder = candidate;
        recordingStarted = SystemClock.elapsedRealtime();
        orb = new RecordingOrbView(this);
        voiceBar.addView(orb, new LinearLayout.LayoutParams(dp(56), dp(56)));
        chatStatus.setText("Запись… нажмите «Голос», чтобы отправить");
        // Starts the level polling that drives the orb.
        main.post(levelTicker);
    }

    private void stopRecording() {
        // Stops the level polling before the recorder goes away.
        main.removeCallbacks(levelTicker);
        // Duration is measured before stopping.
        long durationMs = SystemClock.elapsedRealtime() - recordingStarted;
        try {
            // stop throws when no valid audio was captured, for example on an immediate stop; the
            // status shows a failure but the file is still sent.
            recorder.stop();
        } catch (Exception error) {
            chatStatus.setText("Запись не удалась");
        }
        recorder.release();
        recorder = null;
        orb.stop();
        voiceBar.removeAllViews();
        sendVoiceMessage(recording, durationMs);
    }

    /**
     * Describes the recorded file as a single voice attachment, shows a cancel button tied to an
     * upload handle, and sends it to the open chat; on success the new message is appended.
     */
    void sendVoiceMessage(File file, long durationMs) {
        String fileName = file.getName();
        JSONArray attachments = new JSONArray();
        JSONObject message = new JSONObject();
        try {
            attachments.put(new JSONObject()
                    .put("localUri", Uri.fromFile(file).toString())
                    .put("size", file.length())
                    .put("mimeType", "audio/mp4")
                    .put("name", fileName)
                    .put("isVoice", true)
                    .put("durationMs", durationMs));
        } catch (Exception error) {
            chatStatus.setText(error.getMessage());
            return;
        }
        ApiClient.UploadHandle upload = new ApiClient.UploadHandle();
        Button cancel = button("Отменить", R.drawable.ic_close, null);
        cancel.setOnClickListener(view -> {
            // Cancelling goes through the upload handle; the button removes itself.
            upload.cancel();
            voiceBar.removeView(cancel);
        });
        voiceBar.addView(cancel);
        chatStatus.setText("Отправка " + fileName + "…");
        // openChatId is read now, so the message goes to the chat where recording happened.
        run(new VoiceMessageRequest(this, message, attachments, openChatId, upload, fileName), response -> {
            voiceBar.removeView(cancel);
            chatStatus.setText("");
            addMessage(response);
        }, chatStatus);
    }

    /**
     * Uploads the attachments with progress posted to the main thread, then posts one message
     * holding the uploaded items and returns the server's "message" object.
     */
    JSONObject _lambda$sendVoiceMessage$371$one_voidmsg_app_MainActivity(JSONObject message, JSONArray attachments, String chatId, ApiClient.UploadHandle upload, String fileName) throws Exception {
        JSONArray uploaded = api.uploadMediaItems(attachments, (sent, total, speed) -> main.post(() ->
                chatStatus.setText("Отправка " + fileName + ": " + (total > 0 ? sent * 100 / total : 0) + "%")), upload);
        message.put("mediaItems", uploaded);
        return api.post("/api/chats/" + chatId + "/messages", message).getJSONObject("message");
    }

    private void show(Dialog dialog, View content) {
        // Dialog content is wrapped in a scroll view so long lists stay reachable.
        dialog.setContentView(scroll(content));
        dialog.show();
    }

    private int dp(int value) {
        // Converts dp to pixels: 8 dp at density 2.75 is 22 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private ScrollView scroll(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.void_bg));
        scroll.addView(content);
        return scroll;
    }

    private LinearLayout box(int orientation) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(orientation);
        layout.setPadding(dp(8), dp(6), dp(8), dp(6));
        return layout;
    }

    private TextView text(String value, int sizeSp, int colorId) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(getColor(colorId));
        return view;
    }

    private EditText input(String hint, int variation) {
        EditText input = new EditText(this);
        input.setHint(hint);
        // Variations such as password only take effect combined with the text class, so it is
        // always OR'd in.
        input.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        input.setTextColor(getColor(R.color.void_text));
        input.setHintTextColor(getColor(R.color.void_muted));
        return input;
    }

    private Button button(String label, int icon, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        // An icon of 0 means no drawable.
        if (icon != 0) button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        // A null listener is allowed; the done and cancel buttons get theirs later.
        button.setOnClickListener(listener);
        return button;
    }

    private CheckBox check(String label, boolean checked, View.OnClickListener listener) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(checked);
        box.setTextColor(getColor(R.color.void_text));
        box.setOnClickListener(listener);
        return box;
    }
}
