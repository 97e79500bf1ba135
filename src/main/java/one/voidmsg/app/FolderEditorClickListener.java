/*
 * On every click, forwards a list, an index, a container, a label and the clicked view to the
 * activity's _lambda$showFolderEditor$228$one_voidmsg_app_MainActivity method.
 */
package one.voidmsg.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class FolderEditorClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final List folders;
    /**
     * Stored as a primitive, so each listener keeps the index it was built with even if the list
     * changes later.
     */
    public final int index;
    public final LinearLayout container;
    public final TextView label;

    public FolderEditorClickListener(MainActivity activity, List folders, int index, LinearLayout container, TextView label) {
        this.activity = activity;
        this.folders = folders;
        this.index = index;
        this.container = container;
        this.label = label;
    }

    @Override
    public void onClick(View view) {
        activity._lambda$showFolderEditor$228$one_voidmsg_app_MainActivity(folders, index, container, label, view);
    }
}
