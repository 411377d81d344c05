/*
 * Renders a WebView off-screen into a supplied Surface at a fixed size and drives it with a
 * pointer instead of touch. Callers pass normalized cursor positions to setCursor, which scales
 * them to pixels, schedules scrolling on a Handler and requests a redraw. onDraw then paints the
 * scrolled page and the cursor bitmap onto the surface. clickAtCursor turns the cursor into a
 * synthetic tap, and setTextForFocused fills the page input last focused, relying on the script
 * JSWebClient injects and the AndroidBraveBex bridge. The animating flag is shared by the scroll
 * methods, onDraw and setCursor, so only one scroll animation runs at a time.
 */
package in.bravebex.common.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

import in.bravebex.common.R;
import in.bravebex.common.components.IWebBrowserPageListener;
import in.bravebex.common.framework.IEmptyAction;

public class CustomWebView extends WebView {
    /**
     * Pixel size used for measuring, scaling the normalized cursor and computing scroll edges; it
     * stays 800x600 until setSize changes it.
     */
    private int width = 800;
    private int height = 600;
    /**
     * The drawing target; while it is null, onDraw draws nothing.
     */
    private Surface surface = null;
    /**
     * (-1, -1) is the sentinel for a hidden cursor, checked before drawing and before clicking.
     */
    private PointF cursor = new PointF(-1, -1);
    private Paint paint = null;
    private Bitmap cursorBitmap = null;
    private Handler handler = new Handler();
    /**
     * True while a scroll animation runs. Meanwhile new scroll requests are ignored and setCursor
     * skips its redraw.
     */
    private boolean animating = false;
    private IWebBrowserPageListener pageListener = null;
    private View childView = null;
    private Activity activity = null;
    private WebViewClient webViewClient = null;
    private JSInterface jsInterface;

    /**
     * The vertical and horizontal constants reuse the values 1 and 2, but each is only compared
     * within its own direction field.
     */
    private static final int NO_SCROLL = 0;
    private static final int SCROLL_TO_UP = 1;
    private static final int SCROLL_TO_DOWN = 2;
    private static final int SCROLL_TO_LEFT = 1;
    private static final int SCROLL_TO_RIGHT = 2;

    /**
     * Pending scroll directions, set by enableScroll* or by the edge checks and reset to NO_SCROLL
     * after each setCursor run.
     */
    private int verticalDirection = NO_SCROLL;
    private int horizontalDirection = NO_SCROLL;

    private JSWebClient webClient;

    public CustomWebView(final Context context) {
        super(context);
        setup(context);
    }

    /**
     * Stored as the delegate of JSWebClient, which forwards page callbacks to it before its own
     * handling. webClient exists once the constructor's setup has run.
     */
    public void setWebViewListener(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        if (webClient != null) {
            webClient.setDelegate(this.webViewClient);
        }
    }

    /**
     * The action is handed to the object that pages reach as AndroidBraveBex.
     */
    public void setOnTextFocusCallback(IEmptyAction event) {
        jsInterface.setOnInputFocusAction(event);
    }

    /**
     * Later measuring and cursor scaling use the new size, while the layout params set in setup
     * keep the size that was current then.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setup(Context context) {

        // The context must be an Activity, or this cast throws ClassCastException.
        // setTextForFocused needs the activity to reach the UI thread.
        activity = (Activity) context;

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setInitialScale(100);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // pageListener is still null during construction, and setWebBrowserPageListener installs a
        // new chrome client once a listener is given.
        setWebChromeClient(new BraveBexChromeClient(pageListener));

        webClient = new JSWebClient();
        webClient.setDelegate(this.webViewClient);
        setWebViewClient(webClient);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        setLayoutParams(params);
        getSettings().setJavaScriptEnabled(true);
        jsInterface = new JSInterface();
        // Page scripts injected by JSWebClient call AndroidBraveBex.onInputFocus(), so this name
        // must match.
        addJavascriptInterface(jsInterface, "AndroidBraveBex");
        // The bitmap is drawn with its top-left corner at the cursor point.
        cursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.browser_cursor);
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (surface != null) {
            try {
                // Drawing goes into the surface's canvas, and the canvas passed to onDraw is left
                // untouched.
                Canvas c = surface.lockCanvas(null);
                c.save();
                // Shifting by the negative scroll offsets puts the visible part of the page at the
                // surface's origin. The restore then undoes the shift, so the cursor is drawn in
                // unscrolled surface pixels.
                c.translate((float) -computeHorizontalScrollOffset(), (float) -computeVerticalScrollOffset());
                super.onDraw(c);
                c.restore();

                if (!cursor.equals(-1, -1)) {
                    // A red dot of radius 10 under the cursor shows while a scroll animation is
                    // running.
                    if (animating) {
                        c.drawCircle(cursor.x, cursor.y, 10, paint);
                    }
                    c.drawBitmap(cursorBitmap, cursor.x, cursor.y, paint);
                }
                surface.unlockCanvasAndPost(c);
            }
            catch (Exception e) {
                // Any failure while locking or drawing is only printed, and that frame is lost.
                e.printStackTrace();
            }
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void scrollVertically(int offset) {
        if (!animating) {
            int start = getScrollY();
            // The target is clamped to 0..(range - extent). Example: range 3000, extent 600,
            // scrollY 2380 and offset 60 give min(2400, 2440) = 2400. Once at the bottom, start
            // equals end and no animation starts.
            int end = Math.max(0, Math.min(computeVerticalScrollRange() - computeVerticalScrollExtent(), start + offset));
            if (start != end) {
                // Set here as well as in onAnimationStart, so the guard holds from the moment the
                // animation is created.
                animating = true;
                // Animates the view's scrollY property through its setter over 50 ms; ending or
                // cancelling clears the guard.
                ObjectAnimator scroll = ObjectAnimator.ofInt(this, "scrollY", start, end);
                scroll.setDuration(50);
                scroll.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                scroll.start();
            }
        }
    }

    public void scrollHorizontally(int offset) {
        if (!animating) {
            int start = getScrollX();
            // Uses the same clamping as scrollVertically against the horizontal range, animated
            // over 400 ms instead of 50.
            int end = Math.max(0, Math.min(computeHorizontalScrollRange() - computeHorizontalScrollExtent(), start + offset));
            if (start != end) {
                animating = true;
                ObjectAnimator scroll = ObjectAnimator.ofInt(this, "scrollX", start, end);
                scroll.setDuration(400);
                scroll.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                scroll.start();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always reports the configured size; the parent's measure specs are ignored.
        setMeasuredDimension(width, height);
    }

    public void setCursor(Vector3d cursor) {
        // Null, or a vector with both x and y zero, hides the cursor. Otherwise x and y are
        // fractions of the view size: (0.5, 0.25) at 800x600 gives (400, 150).
        if (cursor != null && (cursor.x != 0 || cursor.y != 0)) {
            this.cursor.x = (float) cursor.x * this.width;
            this.cursor.y = (float) cursor.y * this.height;

            // Edge checks and scrolling run later on the thread that built the view, and they read
            // the cursor fields as they are at that time.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (horizontalDirection == NO_SCROLL) {
                        // The edge thresholds scale with the size from setSize (80/720 and
                        // 80/520 at 800x600). A direction already set by enableScroll* takes
                        // precedence over them.
                        if (CustomWebView.this.cursor.x < width * 80f / 800) {
                            horizontalDirection = SCROLL_TO_LEFT;
                        } else if (CustomWebView.this.cursor.x > width * 720f / 800) {
                            horizontalDirection = SCROLL_TO_RIGHT;
                        }
                    }
                    if (verticalDirection == NO_SCROLL) {
                        if (CustomWebView.this.cursor.y < height * 80f / 600) {
                            verticalDirection = SCROLL_TO_UP;
                        } else if (CustomWebView.this.cursor.y > height * 520f / 600) {
                            verticalDirection = SCROLL_TO_DOWN;
                        }
                    }
                    // Each run makes at most one vertical step of 60 px and one horizontal step of
                    // 80 px, and each is dropped if an animation is already running. Example: a
                    // cursor at (50, 300) on 800x600 sets only left, so the page scrolls 80 px
                    // left.
                    switch (verticalDirection) {
                        case SCROLL_TO_UP:
                            scrollVertically(-60);
                            break;

                        case SCROLL_TO_DOWN:
                            scrollVertically(60);
                            break;
                    }

                    switch (horizontalDirection) {
                        case SCROLL_TO_LEFT:
                            scrollHorizontally(-80);
                            break;

                        case SCROLL_TO_RIGHT:
                            scrollHorizontally(80);
                            break;
                    }

                    // Directions are cleared after each run, so enableScroll* requests apply to
                    // one scroll step only.
                    verticalDirection = NO_SCROLL;
                    horizontalDirection = NO_SCROLL;
                }
            });
        }
        else {
            this.cursor.set(-1, -1);
        }
        // Skipped while scrolling, because the animation's scroll updates already invalidate the
        // view.
        if (!animating) {
            postInvalidate();
        }
    }

    /**
     * Takes effect only when setCursor next runs with a visible cursor, since only that branch
     * posts the scroll check.
     */
    public void enableScrollLeft() {
        horizontalDirection = SCROLL_TO_LEFT;
    }

    public void enableScrollRight() {
        horizontalDirection = SCROLL_TO_RIGHT;
    }

    public void enableScrollUp() {
        verticalDirection = SCROLL_TO_UP;
    }

    public void enableScrollDown() {
        verticalDirection = SCROLL_TO_DOWN;
    }

    public void clickAtCursor() {
        if (!cursor.equals(-1, -1)) {
            // Down and up share the down time and both carry an event time 100 ms later, forming a
            // tap at the cursor's pixel position. With a hidden cursor nothing is sent.
            long down = SystemClock.uptimeMillis();
            long up = down + 100;
            super.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_DOWN, cursor.x, cursor.y, 0));
            super.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, cursor.x, cursor.y, 0));
        }
    }

    @Override
    public void addView(View child) {
        // Only the most recently added child is tracked, and removing that child clears the
        // reference.
        childView = child;
        super.addView(child);
    }

    @Override
    public void removeView(View view) {
        if(view == childView) {
            childView = null;
        }
        super.removeView(view);

    }

    public void setWebBrowserPageListener(IWebBrowserPageListener pageListener) {
        this.pageListener = pageListener;
        // The chrome client keeps the listener it was built with, so a new one is installed to use
        // this listener.
        setWebChromeClient(new BraveBexChromeClient(this.pageListener));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setTextForFocused(final String text) {
        final CustomWebView webView = this;

        // WebView.loadUrl must run on the UI thread, so the call is posted through the activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webClient.setFocusedInputText(webView, text);
            }
        });
    }
}
