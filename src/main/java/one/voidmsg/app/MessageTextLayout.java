/*
 * Lays out a text view with a metadata view aligned to its right edge, putting the metadata on the
 * text's last line when it fits and below the text otherwise. onMeasure works out the width, the
 * metadata's top offset and the total height, and onLayout places both children from those
 * results, so it relies on onMeasure having run first.
 */
package one.voidmsg.app;

import android.content.Context;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

final class MessageTextLayout extends ViewGroup {
    private final TextView text;
    private final View metadata;
    private final int limit;
    private final int gap;
    private int metadataTop;

    MessageTextLayout(Context context, TextView text, View metadata, int limit) {
        super(context);
        this.text = text;
        this.metadata = metadata;
        this.limit = limit;
        // The gap is 6 density units between the last text line and the metadata.
        gap = Math.round(getResources().getDisplayMetrics().density * 6.0f);
        addView(text);
        addView(metadata);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Caps width at limit, and uses limit itself when the parent gives no bound.
        int boundedWidth = Math.min(limit, MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? limit
                : MeasureSpec.getSize(widthSpec));
        int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        metadata.measure(
                MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.AT_MOST),
                unbounded);
        text.measure(
                MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.AT_MOST),
                unbounded);
        Layout layout = text.getLayout();
        int lastLine = layout == null ? 0 : layout.getLineCount() - 1;
        float lastLineWidth = layout == null
                ? text.getMeasuredWidth()
                : layout.getLineRight(lastLine);
        int requiredWidth = (int) Math.ceil(lastLineWidth)
                + gap
                + metadata.getMeasuredWidth();
        // Example with gap 12 and metadata 60 wide: one line of text 120 wide needs 192, so width
        // is 192; wrapped text 300 wide with a last line of 280 needs 352 and is capped at a limit
        // of 300.
        int width = Math.min(boundedWidth, Math.max(text.getMeasuredWidth(), requiredWidth));
        width = Math.max(width, metadata.getMeasuredWidth());
        // Measured again at the exact chosen width because line breaks can change, and the inline
        // test below uses the new layout.
        text.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                unbounded);
        layout = text.getLayout();
        lastLine = layout == null ? 0 : layout.getLineCount() - 1;
        lastLineWidth = layout == null ? width : layout.getLineRight(lastLine);
        // Right-to-left last lines never go inline. In the examples, 120 + 12 + 60 = 192 fits in
        // 192, so metadata sits on the last line; 280 + 72 exceeds 300, so it moves below and adds
        // its height.
        boolean inline = layout != null
                && layout.getParagraphDirection(lastLine) > 0
                && lastLineWidth + gap + metadata.getMeasuredWidth() <= width;
        metadataTop = inline
                ? Math.max(0, text.getMeasuredHeight() - metadata.getMeasuredHeight())
                : text.getMeasuredHeight();
        setMeasuredDimension(
                width,
                Math.max(text.getMeasuredHeight(), metadataTop + metadata.getMeasuredHeight()));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        text.layout(0, 0, text.getMeasuredWidth(), text.getMeasuredHeight());
        int metadataLeft = getMeasuredWidth() - metadata.getMeasuredWidth();
        metadata.layout(
                metadataLeft,
                metadataTop,
                metadataLeft + metadata.getMeasuredWidth(),
                metadataTop + metadata.getMeasuredHeight());
    }
}
