/*
 * Draws a pulsing orb of two overlapping circles whose size follows a level and whose centres
 * drift with time. setLevel only stores a clamped target; each onDraw eases towards it and
 * requests the next animation frame, so the view redraws itself until stop is called or it leaves
 * the window.
 */
package one.voidmsg.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

final class RecordingOrbView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float level;
    private float target;
    private boolean active = true;

    RecordingOrbView(Context context) {
        super(context);
    }

    void setLevel(float value) {
        // Clamped so the radius below stays between 32% and 42% of the width.
        target = Math.max(0f, Math.min(1f, value));
    }

    void stop() {
        // Ends the frame loop after the current draw; later setLevel calls are not redrawn since
        // setLevel does not invalidate.
        active = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ease the drawn level towards the latest target.
        level += (target - level) * 0.20f;
        // The phase grows by one radian every 480 ms, moving each centre by up to 2 px along one
        // axis.
        float phase = SystemClock.uptimeMillis() / 480f;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // For example a width of 200 at level 0.5 gives 200 * 0.37 = 74.
        float radius = getWidth() * (0.32f + level * 0.10f);
        paint.setColor(0x282F8BFF);
        canvas.drawCircle(centerX + (float) Math.sin(phase) * 2f, centerY,
                radius * 1.32f, paint);
        paint.setColor(0x452F8BFF);
        canvas.drawCircle(centerX, centerY + (float) Math.cos(phase) * 2f,
                radius * 1.15f, paint);
        // The frame loop stops by itself once the view is detached.
        if (active && isAttachedToWindow()) postInvalidateOnAnimation();
    }
}
