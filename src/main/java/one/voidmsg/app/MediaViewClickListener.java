/*
 * On every click, forwards a media item JSON object, three text views, a layout, a
 * MainActivity.LoadingSpinner and the clicked view to
 * _lambda$mediaView$299$one_voidmsg_app_MainActivity.
 */
package one.voidmsg.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class MediaViewClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final JSONObject item;
    public final TextView textView;
    public final LinearLayout layout;
    public final TextView statusView;
    public final TextView sizeView;
    /**
     * The same spinner instance given to the constructor is passed on each click; this class never
     * starts or stops it itself.
     */
    public final MainActivity.LoadingSpinner spinner;

    public MediaViewClickListener(MainActivity activity, JSONObject item, TextView textView, LinearLayout layout, TextView statusView, TextView sizeView, MainActivity.LoadingSpinner spinner) {
        this.activity = activity;
        this.item = item;
        this.textView = textView;
        this.layout = layout;
        this.statusView = statusView;
        this.sizeView = sizeView;
        this.spinner = spinner;
    }

    @Override
    public void onClick(View view) {
        activity._lambda$mediaView$299$one_voidmsg_app_MainActivity(item, textView, layout, statusView, sizeView, spinner, view);
    }
}
