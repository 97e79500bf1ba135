/*
 * Serves as a MainActivity.Success callback: when accept receives a JSON response, it passes that
 * response with the results array, layout, status view and name input captured at construction to
 * _lambda$showCreateGroupDialog$252$one_voidmsg_app_MainActivity.
 */
package one.voidmsg.app;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CreateGroupSuccessCallback implements MainActivity.Success {
    public final MainActivity activity;
    /**
     * Because an array is passed by reference, anything the activity method stores in it is
     * visible to other holders of the same array.
     */
    public final JSONArray[] results;
    public final LinearLayout layout;
    public final TextView statusView;
    public final EditText nameInput;

    public CreateGroupSuccessCallback(MainActivity activity, JSONArray[] results, LinearLayout layout, TextView statusView, EditText nameInput) {
        this.activity = activity;
        this.results = results;
        this.layout = layout;
        this.statusView = statusView;
        this.nameInput = nameInput;
    }

    @Override
    public void accept(JSONObject response) throws Exception {
        // Any exception from the activity method propagates out of accept.
        activity._lambda$showCreateGroupDialog$252$one_voidmsg_app_MainActivity(results, layout, statusView, nameInput, response);
    }
}
