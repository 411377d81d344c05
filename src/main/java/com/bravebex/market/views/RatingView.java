/*
 * Draws a strip of rating images sized for five equal squares, filled up to a fractional score and
 * plain after it. onSizeChanged computes one centred rectangle and gives it to both drawables.
 * onDraw then paints them into that same rectangle, clipping at the score boundary. setScore
 * stores the value and requests a redraw.
 */
package com.bravebex.market.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import in.bravebex.market.R;

public class RatingView extends View {
    private Drawable normalDrawable;
    private Drawable filledDrawable;
    private Rect bounds = new Rect();
    private double score = 0;

    public RatingView(Context context) {
        super(context);
        loadDrawables(context);
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDrawables(context);
    }

    public RatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadDrawables(context);
    }

    private void loadDrawables(Context context) {
        normalDrawable = ContextCompat.getDrawable(context, R.drawable.rating_normal);
        filledDrawable = ContextCompat.getDrawable(context, R.drawable.rating_filled);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // bounds stays empty until onSizeChanged has run, so nothing is drawn before the first
        // layout.
        if (!bounds.isEmpty()) {
            // The score is treated as a fraction: anything at or below 0 shows only the plain
            // image, and anything at or above 1 shows only the filled one.
            if (score <= 0) {
                normalDrawable.draw(canvas);
            } else if (score >= 1) {
                filledDrawable.draw(canvas);
            } else {
                // For example, with left 10, width 500 and score 0.35, the boundary is 10 + 175 =
                // 185.
                int boundary = bounds.left + (int)(bounds.width() * score);
                canvas.save();
                canvas.clipRect(bounds.left, bounds.top, boundary, bounds.bottom);
                filledDrawable.draw(canvas);
                // Restoring before the second clip matters because a second clipRect without it
                // would intersect with the first and hide everything.
                canvas.restore();
                canvas.save();
                canvas.clipRect(boundary, bounds.top, bounds.right, bounds.bottom);
                normalDrawable.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each square's edge is the smaller of a fifth of the content width and the content
        // height; with w 500, h 120 and no padding that gives 100, so bounds become (0, 10, 500,
        // 110).
        int maxImageSize = Math.min((w - getPaddingLeft() - getPaddingRight()) / 5,
                h - getPaddingTop() - getPaddingBottom());
        int verticalPadding = (h - maxImageSize) / 2;
        int horizontalPadding = (w - (5 * maxImageSize)) / 2;
        bounds.set(horizontalPadding, verticalPadding, w - horizontalPadding, h - verticalPadding);
        filledDrawable.setBounds(bounds);
        normalDrawable.setBounds(bounds);
    }

    public void setScore(double score) {
        this.score = score;
        // invalidate schedules onDraw, which reads the new score.
        invalidate();
    }
}
