/*
 * Captures an activity, two text inputs, an error view and a boolean at construction, and on every
 * click passes them with the clicked view to the activity's
 * _lambda$showAuth$35$one_voidmsg_app_MainActivity method.
 */
package one.voidmsg.app;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class AuthClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText emailInput;
    public final EditText passwordInput;
    public final TextView errorView;
    public final boolean register;

    public AuthClickListener(MainActivity activity, EditText emailInput, EditText passwordInput, TextView errorView, boolean register) {
        this.activity = activity;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.errorView = errorView;
        this.register = register;
    }

    @Override
    public void onClick(View view) {
        // Nothing is read or changed here; all handling happens in the activity method.
        activity._lambda$showAuth$35$one_voidmsg_app_MainActivity(emailInput, passwordInput, errorView, register, view);
    }
}
