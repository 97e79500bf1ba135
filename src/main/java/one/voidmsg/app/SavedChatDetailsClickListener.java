/*
 * On every click, forwards two linear layouts, a title view, a chat id string and the clicked view
 * to the activity's _lambda$showSavedChatDetails$390$one_voidmsg_app_MainActivity method.
 */
package one.voidmsg.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SavedChatDetailsClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout detailsContainer;
    public final TextView titleView;
    public final LinearLayout actionsContainer;
    /**
     * Fixed at construction, so each listener always passes the chat id it was built with.
     */
    public final String chatId;

    public SavedChatDetailsClickListener(MainActivity activity, LinearLayout detailsContainer, TextView titleView, LinearLayout actionsContainer, String chatId) {
        this.activity = activity;
        this.detailsContainer = detailsContainer;
        this.titleView = titleView;
        this.actionsContainer = actionsContainer;
        this.chatId = chatId;
    }

    @Override
    public void onClick(View view) {
        activity._lambda$showSavedChatDetails$390$one_voidmsg_app_MainActivity(detailsContainer, titleView, actionsContainer, chatId, view);
    }
}
