/*
 * Draws a white play triangle or pause bars in place of its text, choosing the shape from whether
 * the current text contains the pause glyph. onDraw never calls super, so the text itself is not
 * painted and serves only as state that callers switch with setText.
 */
package one.voidmsg.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.TextView;

final class VoicePlayButton extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    VoicePlayButton(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        // The initial text has no pause glyph, so the play triangle is drawn.
        setText("play");
        setContentDescription("Воспроизвести голосовое");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // The text holds a pause glyph while playback is running.
        boolean playing = getText().toString().contains("❚");
        // Two bars, each 10% of the width wide, spanning 30% to 70% of the height with a small
        // corner radius.
        if (playing) {
            canvas.drawRoundRect(width * 0.34f, height * 0.30f, width * 0.44f,
                    height * 0.70f, width * 0.02f, width * 0.02f, paint);
            canvas.drawRoundRect(width * 0.56f, height * 0.30f, width * 0.66f,
                    height * 0.70f, width * 0.02f, width * 0.02f, paint);
        } else {
            // A right-pointing triangle with its tip at 72% width and mid height; the path is
            // rebuilt on every draw.
            Path triangle = new Path();
            triangle.moveTo(width * 0.40f, height * 0.28f);
            triangle.lineTo(width * 0.72f, height * 0.50f);
            triangle.lineTo(width * 0.40f, height * 0.72f);
            triangle.close();
            canvas.drawPath(triangle, paint);
        }
    }
}
