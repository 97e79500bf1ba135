/*
 * Wraps a call as a Runnable: run passes the grid, item list, status view, done button and dialog
 * captured at construction to _lambda$showInternalMediaPicker$357$one_voidmsg_app_MainActivity.
 */
package one.voidmsg.app;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class InternalMediaPickerTask implements Runnable {
    public final MainActivity activity;
    public final LinearLayout grid;
    public final List items;
    public final TextView statusView;
    public final Button doneButton;
    public final Dialog dialog;

    public InternalMediaPickerTask(MainActivity activity, LinearLayout grid, List items, TextView statusView, Button doneButton, Dialog dialog) {
        this.activity = activity;
        this.grid = grid;
        this.items = items;
        this.statusView = statusView;
        this.doneButton = doneButton;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Each run repeats the same call with the same references, so the list contents at run
        // time, not at construction, are what the activity sees.
        activity._lambda$showInternalMediaPicker$357$one_voidmsg_app_MainActivity(grid, items, statusView, doneButton, dialog);
    }
}
