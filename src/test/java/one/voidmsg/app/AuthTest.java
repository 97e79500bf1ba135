/*
 * Drives MainActivity's sign-in screen: registering, signing out, a rejected password, then
 * signing back in, and checks after each step whether the stored session is set or empty. A second
 * test stores an unknown session before launch and expects the sign-in screen, with the session
 * cleared.
 */
package one.voidmsg.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    @Before
    public void server() {
        assertNotNull(Ui.SERVER);
    }

    @Test
    public void registerSignOutAndSignInAgain() throws Exception {
        String email = Ui.email();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This client reads the same stored session the activity writes, so it can watch the
        // session without signing in itself.
        ApiClient api = new ApiClient(activity);

        // Tapping sign-in with empty fields must show the prompt to enter email and password.
        Ui.tap(activity, "Войти");
        assertNotNull(Ui.find(Ui.root(activity), "Введите email и пароль"));

        EditText emailInput = Ui.waitFor(activity, "Email");
        EditText passwordInput = Ui.waitFor(activity, "Пароль");
        emailInput.setText(email);
        passwordInput.setText("secret");
        Ui.tap(activity, "Зарегистрироваться");
        Ui.waitFor(activity, "Избранное");
        assertTrue(!api.session().isEmpty());

        Ui.tap(activity, "Выйти");
        Ui.waitFor(activity, "Зарегистрироваться");
        assertEquals("", api.session());

        ((EditText) Ui.waitFor(activity, "Email")).setText(email);
        ((EditText) Ui.waitFor(activity, "Пароль")).setText("wrong");
        Ui.tap(activity, "Войти");
        // A wrong password shows its error and leaves the session empty.
        Ui.waitFor(activity, "Неверный пароль");
        assertEquals("", api.session());

        ((EditText) Ui.waitFor(activity, "Пароль")).setText("secret");
        Ui.tap(activity, "Войти");
        Ui.waitFor(activity, "Избранное");
        assertTrue(!api.session().isEmpty());
    }

    @Test
    public void aForgottenSessionShowsSignIn() throws Exception {
        // The session is stored before the activity starts, so the activity finds it already set
        // at startup.
        new ApiClient(RuntimeEnvironment.getApplication()).setSession("gone");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(activity, "Зарегистрироваться");
        assertEquals("", new ApiClient(activity).session());
    }
}
