/*
 * Captures a folder JSON array, a folder id string, a list, a dialog and the activity, and on
 * every click forwards them with the clicked view to
 * _lambda$showChatFolderChooser$241$one_voidmsg_app_MainActivity.
 */
package one.voidmsg.app;

import android.app.Dialog;
import android.view.View;

import java.util.List;

import org.json.JSONArray;

public final class ChatFolderChooserClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final JSONArray folders;
    public final String folderId;
    /**
     * The field holds the caller's list itself, so changes made to it elsewhere are what the
     * activity method sees.
     */
    public final List selected;
    public final Dialog dialog;

    public ChatFolderChooserClickListener(MainActivity activity, JSONArray folders, String folderId, List selected, Dialog dialog) {
        this.activity = activity;
        this.folders = folders;
        this.folderId = folderId;
        this.selected = selected;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        activity._lambda$showChatFolderChooser$241$one_voidmsg_app_MainActivity(folders, folderId, selected, dialog, view);
    }
}
