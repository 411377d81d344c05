/*
 * Runs a paged, full-scene tutorial overlay in which a subclass supplies the page count through
 * getPageCount and fills each page in onPageCreated. Pages are built lazily the first time they
 * are shown and cached in pages, while currentPage tracks the visible one. Each step hides the
 * current page by sliding it left with a fade and slides the next one in from the right. Taps that
 * the base scene does not consume, and the next/finish action, call advancePage; running past the
 * last page logs completion and hides the page with dismissal. The close action hides the page,
 * dismisses the scene and logs the page reached.
 */
package in.bravebex.common.framework;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import in.bravebex.common.R;
import in.bravebex.common.components.SharedTexture;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.DoubleImageControl;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.RectangleControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.logging.IActionTracker;

import java.util.ArrayList;

public class TutorialScene  extends ActionsScene {

    private static final long showDelay = 10;
    private static final long hideDelay = 20;
    /**
     * Receives the Tutorial_Start, Tutorial_Action and Tutorial_Complete events, each tagged with
     * the concrete subclass's simple name as TutorialId.
     */
    private final IActionTracker actionTracker;

    /**
     * A hidden page ends at x = -30, left of its resting x of 0, while a new page starts at x =
     * slideDistance (40), to the right.
     */
    private static final float hiddenX = -30f;
    private static final float slideDistance = 40f;
    /**
     * One slot per page, sized in onCreate; a slot stays null until showPage builds that page, and
     * the array itself is null before onCreate.
     */
    private FrameLayout[] pages = null;
    /**
     * A single pair of textures shared by the dots on every page, so onDestroy can release each
     * one once.
     */
    private SharedTexture activeDot = new SharedTexture();
    private SharedTexture inactiveDot = new SharedTexture();

    /**
     * Starts at -1 so that the first advancePage shows page 0; hidePage(-1) returns without doing
     * anything.
     */
    private int currentPage = -1;
    /**
     * Dot layout in scene units: the distance between dot centres, each dot's edge length, and the
     * gap between the dots' y and the scene height.
     */
    private float dotSpacing = 1;
    private float dotSize = 0.5f;
    private float dotBottomMargin = 2;

    public TutorialScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        actionTracker = sceneManager.getActionTracker();
        setSize(18f, 18f);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final Bundle params = new Bundle();
        params.putString("TutorialId", getClass().getSimpleName());
        actionTracker.trackEvent("Tutorial_Start", params);

        setActiveSceneDistance(10);
        setRangeY(1.5707964f);

        // Dot textures are decoded off the calling thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dots are handed these same texture objects in layoutDots, so they can be
                    // created before decoding finishes; a decode failure is only printed.
                    activeDot.replaceBitmap(BitmapFactory.decodeResource(resourcesManager.getResources(), R.drawable.dot_active));
                    inactiveDot.replaceBitmap(BitmapFactory.decodeResource(resourcesManager.getResources(), R.drawable.dot_inactive));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();

        // The default getPageCount returns 0, and then advancePage goes straight to
        // finishTutorial, which calls hidePage(-1, true) and dismisses the scene at once.
        pages = new FrameLayout[getPageCount()];
        advancePage();
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        // Every tap is reported as handled, and a tap the base scene does not claim acts as
        // "next".
        if(!super.onClick(control)) {
            advancePage();
        }
        return true;
    }

    /**
     * Slides page index out to hiddenX while fading it to alpha 0; when finish is true the scene
     * is dismissed whether the page is missing, the animation ends or it is cancelled, or no
     * animation starts.
     */
    protected void hidePage(final int index, final boolean finish) {
        if(index < 0 || index >= pages.length) {
            if (finish) {
                dismiss();
            }
            return;
        }

        final FrameLayout page = pages[index];

        if (page == null) {
            if (finish) {
                dismiss();
            }
            return;
        }

        // Uses the same animation key as showPage for this page. A page at rest (x == 0) leaves
        // with an accelerating curve, while a page still mid-slide moves linearly from wherever it
        // is.
        boolean animated = provider.startAnimation(new Animation() {
            float startAlpha = 0;
            float startX = 0;
            private long duration;

            @Override
            public long getDelay() {
                return 0;
            }

            @Override
            public int getRepeatCount() {
                return 1;
            }

            @Override
            public long getDuration() {
                return duration;
            }

            @Override
            public void onStart(Entity entity) {
                startAlpha = entity.getAlpha();
                startX = entity.getX();
                // Duration grows with the distance left to travel, with a minimum of 1: from x = 0
                // it is 10 * |0 - (-30)| = 300.
                duration = Math.max(1, (long)(10 * Math.abs(startX - hiddenX)));

                entity.setIntValue("visible", 1);
            }

            @Override
            public void onUpdate(Entity entity, float val) {
                entity.setAlpha(Utilities.interpolateFloat(val, 0, 1, startAlpha, 0));
                entity.setX(Utilities.interpolateFloat(val, 0, 1, startX, hiddenX));
            }

            @Override
            public void onFinish(Entity entity) {
                entity.setIntValue("visible", 0);
                if (finish) {
                    dismiss();
                }
            }

            // Cancelling still dismisses when finish is set, so closing is not lost if the
            // slide-out is interrupted.
            @Override
            public void onCancel(Entity entity) {

                if (finish) {
                    dismiss();
                }
            }
        }, page, "page_" + index +"_" +hashCode(),
                page.getX() == 0 ? resourcesManager.getAccelerateInterpolator() : resourcesManager.getLinearInterpolator()) != null;

        // A null result from startAnimation is treated as "nothing animating", so the hidden end
        // state is applied directly.
        if(!animated) {
            page.setAlpha(0);
            page.setX(hiddenX);
            page.setVisible(false);

            if (finish) {
                dismiss();
            }
        }
    }

    /**
     * On first use, builds the page with a translucent dark backdrop, the page dots and the
     * subclass content. It then slides the page in from its current x to 0 while fading it to
     * alpha 1.
     */
    protected void showPage(final int index) {
        if(index < 0 || index >= pages.length) {
            return;
        }
        FrameLayout page = pages[index];
        if(page == null) {
            page = new FrameLayout(sceneManager, resourcesManager, soundManager);
            page.setSize(getWidth(), getHeight());
            page.setPivot(0.5f, 0.5f);
            // Each later page sits at a lower z, so page 2 is at -0.25.
            page.setPosition(slideDistance, 0, -(float) index * 0.125f);
            page.setAlpha(0);
            addControl(page);

            final RectangleControl backControl = new RectangleControl();
            backControl.setZ(0.2f);
            backControl.setSize(getWidth(), getHeight());
            backControl.setColor(0.12f, 0.12f, 0.12f);
            backControl.setAlpha(0.8f);

            page.addControl(backControl);
            // Dots are added before onPageCreated runs, so subclass controls are added after the
            // backdrop and dots.
            layoutDots(page, index, pages.length);
            onPageCreated(page, index);
            pages[index] = page;
        }

        boolean animated = provider.startAnimation(new Animation() {
            private long duration;
            float startAlpha = 0;
            float startX = slideDistance;

            @Override
            public long getDelay() {
                return 0;
            }

            @Override
            public int getRepeatCount() {
                return 1;
            }

            @Override
            public long getDuration() {
                return duration;
            }

            @Override
            public void onStart(Entity entity) {
                entity.setIntValue("visible", 1);
                startAlpha = entity.getAlpha();
                startX = entity.getX();
                // Duration grows with the distance to x = 0: a new page at x = 40 gets 20 * 40 =
                // 800, and a page that is already at 0 gets the minimum of 1.
                duration = Math.max(1, (long)(20 * Math.abs(startX)));
            }

            @Override
            public void onUpdate(Entity entity, float val) {
                entity.setAlpha(Utilities.interpolateFloat(val, 0, 1, startAlpha, 1));
                entity.setX(Utilities.interpolateFloat(val, 0, 1, startX, 0));
            }

            @Override
            public void onFinish(Entity entity) {
                entity.setIntValue("visible", 1);
            }

            @Override
            public void onCancel(Entity entity) {

            }
        }, page, "page_" + index +"_" +hashCode(), resourcesManager.getDecelerateInterpolator()) != null;

        // Without an animation, the fully shown state is applied at once.
        if(!animated) {
            page.setAlpha(1);
            page.setVisible(true);
            page.setX(0);
        }
    }

    /**
     * Centres count dots horizontally: with width 18, count 4 and spacing 1, startX = (18 - 3) / 2
     * = 7.5, which gives dots at 7.5, 8.5, 9.5 and 10.5 and y = height - 2.
     */
    protected void layoutDots(FrameLayout page, int index, int count) {
        float startX = (page.getWidth() - (Math.max(0, count - 1) * dotSpacing)) / 2f;
        for (int i = 0; i < count; i++) {
            final DoubleImageControl dotControl = new DoubleImageControl();
            dotControl.setSize(dotSize, dotSize);
            dotControl.setPosition(startX, getHeight() - dotBottomMargin, 0);
            dotControl.setPivot(0.5f, 0.5f);
            dotControl.setSharedTextures(activeDot, inactiveDot);
            page.addControl(dotControl);
            startX += dotSpacing;
            // Each page builds its own row of dots; only the dot matching that page's index gets
            // progress 0, and all the others get 1.
            dotControl.setProgress(i == index ? 0 : 1);
        }
    }

    /**
     * While a next page exists, hides the current page, shows the next one and rebuilds the action
     * bar so isLastPage is checked again; otherwise it finishes the tutorial.
     */
    protected void advancePage() {
        if(currentPage + 1 < pages.length) {
            hidePage(currentPage, false);
            showPage(++currentPage);
            updateActions();
        } else {
            finishTutorial();
        }
    }

    /**
     * Subclasses override this to set how many pages exist; it is read once in onCreate to size
     * pages.
     */
    public int getPageCount() {
        return 0;
    }

    /**
     * Hook where a subclass adds its controls to a page that has just been built, called once per
     * page index.
     */
    public void onPageCreated(FrameLayout page, int index) {

    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> actionItems = new ArrayList<>();
        actionItems.add(new ActionItem(0, R.drawable.close_icon_normal, R.drawable.close_icon_pressed, resourcesManager.getString(R.string.actionbar_close)));
        if(isLastPage()) {
            actionItems.add(new ActionItem(1, R.drawable.check_icon_normal, R.drawable.check_icon_pressed, resourcesManager.getString(R.string.actionbar_finish)));
        } else {
            actionItems.add(new ActionItem(1, R.drawable.skip_normal, R.drawable.skip_pressed, resourcesManager.getString(R.string.actionbar_next)));
        }
        return actionItems;
    }

    public boolean isLastPage() {
        // With three pages, this is true once currentPage reaches 2, and it is also true before
        // onCreate while pages is null.
        return pages == null || currentPage >= pages.length - 1;
    }

    @Override
    public void onActionClicked(int actionId) {
        switch (actionId) {
            case 1:
                advancePage();
                break;
            case 0:
                // Hides the current page with finish set, so the scene is dismissed once the page
                // has gone; the event then records how far the user got.
                hidePage(currentPage, true);

                final Bundle params = new Bundle();
                params.putString("TutorialId", getClass().getSimpleName());
                params.putString("Click", "Close");
                params.putInt("CurrentPage", currentPage);
                params.putInt("AllPages", pages == null ? 0 : pages.length);
                actionTracker.trackEvent("Tutorial_Action", params);
                break;
        }
    }

    /**
     * Reached from advancePage when no further page exists, so currentPage is the last index, or
     * -1 when there are no pages.
     */
    protected void finishTutorial() {
        final Bundle params = new Bundle();
        params.putString("TutorialId", getClass().getSimpleName());
        actionTracker.trackEvent("Tutorial_Complete", params);

        hidePage(currentPage, true);
    }

    @Override
    public void onDestroy() {
        // Both textures are released and the references cleared before the base scene is
        // destroyed.
        activeDot.deleteTexture();
        inactiveDot.deleteTexture();
        activeDot = null;
        inactiveDot = null;
        super.onDestroy();
    }

    /**
     * Adds one centred, auto-width text control per "\n"-separated line, each lineHeight below the
     * previous: "A\nB" with y = 5 and lineHeight 1 puts the lines at y = 5 and y = 6. Empty text
     * splits to no lines and adds nothing.
     */
    protected void addTextLines(FrameLayout page, String text, float lineHeight, float x, float y, float r, float g, float b) {
        final String[] lines = TextUtils.split(text, "\n");
        for (String line : lines) {
            final TextboxControl textControl = new TextboxControl();
            textControl.setSize(0, lineHeight);
            textControl.setPivot(0.5f, 0.5f);
            textControl.setPosition(x, y, 0);
            textControl.setTint(r, g, b);
            textControl.setText(line);
            textControl.setCentered();
            textControl.setAutoWidth(true);
            page.addControl(textControl);
            y += lineHeight;
        }
    }
}
