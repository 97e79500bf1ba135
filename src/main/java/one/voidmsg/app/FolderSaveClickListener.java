/*
 * On every click, hands a name input, a folder JSON object, two lists, a dialog and the clicked
 * view to _lambda$showFolderEditor$229$one_voidmsg_app_MainActivity, keeping no state of its own.
 */
package one.voidmsg.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;

public final class FolderSaveClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText nameInput;
    public final JSONObject folder;
    public final List folders;
    /**
     * Holds the caller's list object, so entries added or removed elsewhere before the click are
     * what the activity method receives.
     */
    public final List selectedChats;
    public final Dialog dialog;

    public FolderSaveClickListener(MainActivity activity, EditText nameInput, JSONObject folder, List folders, List selectedChats, Dialog dialog) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.folder = folder;
        this.folders = folders;
        this.selectedChats = selectedChats;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        activity._lambda$showFolderEditor$229$one_voidmsg_app_MainActivity(nameInput, folder, folders, selectedChats, dialog, view);
    }
}
