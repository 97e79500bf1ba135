package one.voidmsg.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import one.voidmsg.stub.MessengerServer;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: the server stand-in on a free port, waiting on the main looper, finding views by text. */
final class Ui {
    /**
     * Started when Ui is first loaded; start also puts the server's base URL in the
     * voidmsg.baseUrl system property.
     */
    static final MessengerServer SERVER = start();

    private static MessengerServer start() {
        try {
            MessengerServer server = new MessengerServer(0);
            server.start();
            System.setProperty("voidmsg.baseUrl", server.baseUrl());
            return server;
        } catch (Exception error) {
            // The failure is wrapped unchecked because a static initializer cannot throw a checked
            // exception.
            throw new IllegalStateException(error);
        }
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /**
     * The condition is checked first. Between checks the main looper is idled and the thread
     * sleeps 10 ms so posted work and background threads can progress. After 15 s it gives up with
     * an AssertionError.
     */
    static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The top dialog's views when one is showing, else the activity's. */
    static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    static <T extends TextView> T find(View root, String text) {
        // Text matches by prefix, so "VPN: вкл" also finds a longer label starting with it, while
        // a hint must match exactly. The search is depth first, and the first match in child order
        // wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return (T) root;
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getHint()))) return (T) root;
        for (int index = 0; root instanceof ViewGroup && index < ((ViewGroup) root).getChildCount(); index++) {
            TextView found = find(((ViewGroup) root).getChildAt(index), text);
            if (found != null) return (T) found;
        }
        return null;
    }

    static <T extends TextView> T waitFor(Activity activity, String text) throws Exception {
        try {
            await(() -> find(root(activity), text) != null);
        } catch (AssertionError error) {
            // On timeout, the error lists every text on screen, each followed by |, to show what
            // was there instead.
            throw new AssertionError("no \"" + text + "\" in " + texts(root(activity)));
        }
        return find(root(activity), text);
    }

    static String texts(View root) {
        if (root instanceof TextView) return ((TextView) root).getText() + "|";
        StringBuilder result = new StringBuilder();
        for (int index = 0; root instanceof ViewGroup && index < ((ViewGroup) root).getChildCount(); index++) {
            result.append(texts(((ViewGroup) root).getChildAt(index)));
        }
        return result.toString();
    }

    static void tap(Activity activity, String text) throws Exception {
        // Labels often sit inside a clickable row, so the click goes to the nearest ancestor with
        // a listener, or to the top view reached if none has one. The looper is then idled so the
        // click's posted work runs before the test goes on.
        View view = waitFor(activity, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches MainActivity with a stored session, as after an earlier sign-in. */
    static ActivityController<MainActivity> launch(String sid) {
        // setup() then creates, starts and resumes the activity, which finds the session stored
        // here.
        new ApiClient(RuntimeEnvironment.getApplication()).setSession(sid);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String email() {
        // A random UUID gives a fresh address, so register creates a new user each time.
        return UUID.randomUUID() + "@void.test";
    }

    /** Registers a user straight at the server and returns {user, sid}. */
    static JSONObject register(String email) throws Exception {
        return call("POST", "/api/auth/register", null, new JSONObject().put("email", email).put("password", "secret"));
    }

    static JSONObject call(String method, String path, String sid, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (sid != null) connection.setRequestProperty("Cookie", "sid=" + sid);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Error replies are read from the error stream, so a 4xx or 5xx body is still parsed as
        // JSON and returned with its status rather than thrown.
        try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            JSONObject result = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            String cookie = connection.getHeaderField("Set-Cookie");
            // The session id is the first cookie pair without its four-character "sid=" prefix, so
            // "sid=abc; Path=/" gives "abc".
            if (cookie != null) result.put("sid", cookie.split(";")[0].substring(4));
            return result.put("status", status);
        }
    }
}
