/*
 * Draws a chat bubble as one rounded rectangle filled with a single paint color, leaving a strip 5
 * density units wide free on the right when mine and on the left otherwise. Corner radii switch
 * between 17 and 5 units by side and by whether the bubble is first, and a last bubble gets a
 * curved tail merged into its bottom corner on the strip side.
 */
package one.voidmsg.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class MessageBubbleDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final boolean mine;
    private final boolean first;
    private final boolean last;

    MessageBubbleDrawable(int color, float density, boolean mine, boolean first, boolean last) {
        paint.setColor(color);
        this.density = density;
        this.mine = mine;
        this.first = first;
        this.last = last;
    }

    @Override
    public void draw(Canvas canvas) {
        float width = getBounds().width();
        float height = getBounds().height();
        float right = mine ? width - 5.0f * density : width;
        float left = mine ? 0.0f : 5.0f * density;
        float large = 17.0f * density;
        float small = 5.0f * density;
        // Example with density 2: large is 34 px and small 10 px; a mine bubble that is not first
        // gets topRight 10, bottomRight 10, topLeft 34 and bottomLeft 34.
        float topLeft = !mine && !first ? small : large;
        float topRight = mine && !first ? small : large;
        float bottomRight = mine ? small : large;
        float bottomLeft = mine ? large : small;
        Path shape = new Path();
        // The radii array holds x and y pairs for top-left, top-right, bottom-right and
        // bottom-left, the order addRoundRect expects.
        shape.addRoundRect(
                new RectF(left, 0.0f, right, height),
                new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft},
                Path.Direction.CW
        );
        if (last) {
            Path tail = new Path();
            if (mine) {
                tail.moveTo(right - 7.0f * density, height - 13.0f * density);
                // The tail tip reaches x = width, inside the strip the rectangle leaves free.
                tail.quadTo(right - density, height - 3.0f * density, width, height - density);
                tail.quadTo(right - 3.0f * density, height + density, right - 11.0f * density, height - 2.0f * density);
            } else {
                tail.moveTo(left + 7.0f * density, height - 13.0f * density);
                tail.quadTo(left + density, height - 3.0f * density, 0.0f, height - density);
                tail.quadTo(left + 3.0f * density, height + density, left + 11.0f * density, height - 2.0f * density);
            }
            tail.close();
            // Union merges tail and rectangle into one outline, so a translucent color is not
            // painted twice where they overlap.
            shape.op(tail, Path.Op.UNION);
        }
        canvas.drawPath(shape, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners and the side strip are never painted.
        return PixelFormat.TRANSLUCENT;
    }
}
