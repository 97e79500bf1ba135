/*
 * Checks the dialogs reached from the chat list: the folder editor, the per-chat folder chooser,
 * group creation and the saved chat's details. Each test taps through the screens, then confirms
 * the change through the API with the same session. Every test starts from a new account whose
 * list already shows "Избранное", the chat used in the folder and details tests.
 */
package one.voidmsg.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatListDialogsTest {
    private JSONObject me;
    private MainActivity activity;

    @Before
    public void signedIn() throws Exception {
        me = Ui.register(Ui.email());
        activity = Ui.launch(me.getString("sid")).get();
        Ui.waitFor(activity, "Избранное");
    }

    /**
     * Reads folders from the API, so the assertions check what was stored and not only what the
     * dialog shows.
     */
    private JSONArray folders() throws Exception {
        return Ui.call("GET", "/api/chat-folders", me.getString("sid"), null).getJSONArray("folders");
    }

    @Test
    public void folderEditorSavesAndRemovesFolders() throws Exception {
        Ui.tap(activity, "Папка");
        // Saving with no name must put an error on the name field and create no folder.
        Ui.tap(activity, "Сохранить");
        assertNotNull(((EditText) Ui.waitFor(activity, "Название папки")).getError());
        assertEquals(0, folders().length());

        ((EditText) Ui.waitFor(activity, "Название папки")).setText("Друзья");
        // Tapping the chat in the editor ticks it, which is why the saved folder has one chat id.
        Ui.tap(activity, "Избранное");
        Ui.tap(activity, "Сохранить");
        // Waits until the dialog has closed before looking for the new folder tab.
        Ui.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        Ui.waitFor(activity, "Друзья");
        JSONObject folder = folders().getJSONObject(0);
        assertEquals("Друзья", folder.getString("name"));
        assertEquals(1, folder.getJSONArray("chatIds").length());

        Ui.tap(activity, "Папка");
        // The delete entry's label is the folder name, two spaces and a cross. The still-open
        // dialog updates its count, and the server list empties. The tab text disappears only
        // after the dialog is dismissed.
        Ui.tap(activity, "Друзья  ✕");
        Ui.waitFor(activity, "Папок: 0");
        Ui.await(() -> folders().length() == 0);
        ShadowDialog.getLatestDialog().dismiss();
        Ui.await(() -> Ui.find(Ui.root(activity), "Друзья") == null);
    }

    @Test
    public void chatFolderChooserTogglesTheChat() throws Exception {
        // Creates the folder through the API with no chats; showChats reloads the list so its tab
        // appears.
        Ui.call("PUT", "/api/chat-folders", me.getString("sid"),
                new JSONObject().put("folders", new JSONArray().put(new JSONObject().put("name", "Важное").put("chatIds", new JSONArray()))));
        activity.showChats();
        Ui.waitFor(activity, "Важное");
        ((View) Ui.waitFor(activity, "Избранное").getParent()).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Ui.tap(activity, "Важное");
        // Picking the folder adds the chat and closes the chooser.
        Ui.await(() -> folders().optJSONObject(0).optJSONArray("chatIds").length() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Filtering the list to the folder first means that once the chat is removed from it, the
        // chat drops out of the visible list.
        Ui.tap(activity, "Важное");
        ((View) Ui.waitFor(activity, "Избранное").getParent()).performLongClick();
        Ui.tap(activity, "Важное");
        Ui.await(() -> folders().optJSONObject(0).optJSONArray("chatIds").length() == 0);
        Ui.await(() -> Ui.find(Ui.root(activity), "Избранное") == null);
    }

    @Test
    public void createsAGroupWithTheTickedUsers() throws Exception {
        JSONObject other = Ui.register(Ui.email());
        // The picker labels users by displayName, so that is the text tapped to tick the other
        // user.
        String otherName = MessageNotificationService.displayName(other.getJSONObject("user"));
        Ui.tap(activity, "Группа");
        // Creating with no title must show the prompt to enter a group name.
        Ui.tap(activity, "Создать");
        Ui.waitFor(activity, "Введите название группы");

        ((EditText) Ui.waitFor(activity, "Название группы")).setText("Команда");
        Ui.tap(activity, otherName);
        Ui.tap(activity, "Создать");
        Ui.waitFor(activity, "Группа «Команда» создана");
        // After success the title field is cleared and the current user's display name is listed.
        assertEquals("", ((EditText) Ui.waitFor(activity, "Название группы")).getText().toString());
        assertNotNull(Ui.find(Ui.root(activity), MessageNotificationService.displayName(me.getJSONObject("user"))));
        ShadowDialog.getLatestDialog().dismiss();
        Ui.waitFor(activity, "Команда");
        // The group shows up in the other user's chat list at index 1 with the given title.
        assertEquals("Команда", Ui.call("GET", "/api/chats", other.getString("sid"), null)
                .getJSONArray("chats").getJSONObject(1).getString("title"));
    }

    @Test
    public void savedChatDetailsClearTheChat() throws Exception {
        // The first chat of a new account is taken as the saved chat.
        String savedId = Ui.call("GET", "/api/chats", me.getString("sid"), null).getJSONArray("chats").getJSONObject(0).getString("id");
        Ui.call("POST", "/api/chats/" + savedId + "/messages", me.getString("sid"), new JSONObject().put("text", "Заметка"));
        // A file item pointing at a missing media path still counts toward the media total.
        Ui.call("POST", "/api/chats/" + savedId + "/messages", me.getString("sid"), new JSONObject().put("mediaItems",
                new JSONArray().put(new JSONObject().put("kind", "file").put("name", "план.txt").put("url", "/media/none"))));
        Ui.tap(activity, "Избранное");
        Ui.waitFor(activity, "Заметка");
        // The first tap opens the chat; the second tap on its title opens the details with message
        // and media counts.
        Ui.tap(activity, "Избранное");
        Ui.waitFor(activity, "Сообщений: 2");
        assertNotNull(Ui.find(Ui.root(activity), "Медиа: 1"));

        Ui.tap(activity, "Очистить");
        Ui.waitFor(activity, "Сообщений: 0");
        assertNotNull(Ui.find(Ui.root(activity), "Медиа: 0"));
        // Clearing empties the chat on the server, resets both counts to 0 and hides the clear
        // button.
        assertNull(Ui.find(Ui.root(activity), "Очистить"));
        assertEquals(0, Ui.call("GET", "/api/chats/" + savedId + "/messages", me.getString("sid"), null).getJSONArray("messages").length());
        ShadowDialog.getLatestDialog().dismiss();
        // After dismissal the list row shows the chat as empty, and the old preview is gone.
        Ui.waitFor(activity, "Избранное · пусто");
        assertNull(Ui.find(Ui.root(activity), "Заметка"));
    }
}
