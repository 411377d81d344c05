/*
 * Draws text as transparent holes punched through a background. The background drawable is painted
 * into one offscreen bitmap and the text into another, then the text bitmap is composited onto the
 * background with DST_OUT before the result reaches the screen. setBackgroundDrawable and
 * setBackgroundColor only store and size the drawable. onSizeChanged allocates both bitmaps at the
 * view's size, and onDraw runs the composite on each draw.
 */
package in.bravebex.social.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import in.bravebex.common.utils.HLog;

/**
 * TextView that renders its background drawable and its text into offscreen bitmaps
 * and cuts the text out of the background through a mask paint.
 */
public class MaskedTextView extends TextView {
    private static final String TAG = MaskedTextView.class.getSimpleName();

    /**
     * Kept here instead of being passed to the superclass, so the view itself has no background
     * and the drawable is painted only through onDraw.
     */
    Drawable backgroundDrawable;

	Bitmap backgroundBitmap;
	Canvas backgroundCanvas;
	Bitmap textBitmap;
	Canvas textCanvas;
	Paint maskPaint;

    @Override
    @Deprecated
    public void setBackgroundDrawable(final Drawable background) {
        HLog.debug(TAG, "setBackgroundDrawable: " + background);
        backgroundDrawable = background;
        if (backgroundDrawable == null) {
            invalidate();
            return;
        }
        int width = backgroundDrawable.getIntrinsicWidth();
        int height = backgroundDrawable.getIntrinsicHeight();
        // -1 is the intrinsic size of drawables that have none, such as ColorDrawable, so the
        // view's size is used instead; while that is still 0, setting the bounds waits for
        // onSizeChanged.
        if (width == -1 || height == -1) {
            width = getWidth();
            height = getHeight();
        }
        if (width != 0 && height != 0) {
            backgroundDrawable.setBounds(0, 0, width, height);
            invalidate();
        }
    }

    @Override
    public void setBackgroundColor(final int color) {
        HLog.debug(TAG, "setBackgroundColor: " + color);
        setBackgroundDrawable(new ColorDrawable(color));
    }

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        HLog.debug(TAG, "onSizeChanged, w: " + w + " h: " + h);
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			backgroundBitmap = null;
			backgroundCanvas = null;
			return;
		}

		backgroundBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		backgroundCanvas = new Canvas(backgroundBitmap);

		textBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		textCanvas = new Canvas(textBitmap);
        if (backgroundDrawable != null)
            backgroundDrawable.setBounds(0,0,w,h);
	}

	@Override
	protected void onDraw(final Canvas canvas) {	
		// Without a drawable or a non-zero size nothing is drawn, not even the text, because
		// super.onDraw only targets the offscreen canvas.
		if (backgroundDrawable != null && backgroundBitmap != null && backgroundCanvas != null) {
            backgroundDrawable.draw(backgroundCanvas);

			// Clears the text bitmap to fully transparent so that text from the previous frame
			// does not remain.
			textCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
			super.onDraw(textCanvas);

			// The order matters. The background is painted first, the text is cut out of it
			// through maskPaint, and only the result reaches the screen.
			backgroundCanvas.drawBitmap(textBitmap, 0.0f, 0.0f, maskPaint);
			canvas.drawBitmap(backgroundBitmap, 0.0f, 0.0f, null);
		}		
	}

	public MaskedTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		maskPaint = new Paint();
		// DST_OUT keeps background pixels only where the text bitmap is transparent, so each glyph
		// becomes a hole.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}
}
