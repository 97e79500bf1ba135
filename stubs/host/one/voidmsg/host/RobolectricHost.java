/*
 * Stand-in for the device: launches MainActivity under Robolectric, waits for its first screen,
 * saves it as target/first-screen.png and prints the screen's texts. start.sh runs it against the
 * messenger server stand-in; it is not one of the tests.
 */
package one.voidmsg.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import one.voidmsg.app.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Waiting is 40 rounds of main-looper idling plus a 50 ms sleep, two seconds or more; a
 * depth-first walk gathers texts, an empty TextView giving its bracketed hint, one with neither
 * giving nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RobolectricHost {
    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tick = 0; tick < 40; tick++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("First screen (target/first-screen.png):" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0 || text.getHint() != null) texts.append("\n  ").append(text.length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            collect(((ViewGroup) view).getChildAt(index), texts);
        }
    }
}
