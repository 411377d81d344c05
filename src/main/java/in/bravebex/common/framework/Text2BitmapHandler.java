package in.bravebex.common.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * Makes titled pictures: a new bitmap of a fixed size with the source image stretched over it and
 * a one-line title at the bottom.
 */
public class Text2BitmapHandler {
    private static final int PADDING = 8;

    private final int width;
    private final int height;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public Text2BitmapHandler(Context context, int color, float textSize, int width, int height) {
        this.width = width;
        this.height = height;
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // A dark shadow keeps light text readable on light pictures.
        paint.setShadowLayer(2f, 0f, 0f, Color.BLACK);
    }

    /**
     * Returns a new bitmap; the source is left as it is. A long title is cut with an ellipsis.
     */
    public Bitmap drawText(Bitmap source, String title) {
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, null, new Rect(0, 0, width, height), null);
        if (!TextUtils.isEmpty(title)) {
            final CharSequence line = TextUtils.ellipsize(title, paint, width - 2 * PADDING, TextUtils.TruncateAt.END);
            canvas.drawText(line, 0, line.length(), width / 2f, height - PADDING - paint.descent(), paint);
        }
        return result;
    }
}
