/*
 * Shows a message dialog that lists a video's streams by quality in a paged grid of 3 columns by 4
 * rows, with the currently selected stream drawn on a different background. Tapping a cell reports
 * its index to the optional listener and closes the dialog. setStreams must run before the message
 * layout is created, because the adapter reads the list without a null check. Cells slide in from
 * the right and fade in, slide out to the left and fade out, each with a delay staggered by row
 * and column. A shared focus listener makes a cell clickable only while it holds focus.
 */
package in.bravebex.youtube.scenes;

import android.view.LayoutInflater;
import android.widget.TextView;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.controls.menus.AbstractPageMenuControl;
import in.bravebex.common.framework.MessageScene;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.Utilities;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.video.R;
import in.bravebex.youtube.service.data.VideoItem;

import java.util.List;

public class StreamsMenuScene extends MessageScene {
    /**
     * Null until setStreams runs; getItemCount would fail if the menu asked for it first.
     */
    List<VideoItem> streams = null;
    /**
     * Compared with each list position in bindItem to choose the highlighted background.
     */
    int selectedIndex;
    final LayoutInflater inflater;

    public StreamsMenuScene(final SceneManager viewer,
                            final ResourcesManager resourceCache,
                            final SoundManager soundManager) {
        super(viewer, resourceCache, soundManager);
        inflater = LayoutInflater.from(resourceCache.getContext());
    }

    public interface OnStreamMenuListener {
        void onStreamSelected(int index);
    }

    /**
     * Optional; selectStream still dismisses the scene when no listener is set.
     */
    private OnStreamMenuListener listener = null;

    public void setStreams(final List<VideoItem> streams, int selectedIndex) {
        this.selectedIndex = selectedIndex;
        this.streams = streams;
    }

    @Override
    public void onMessageLayoutCreated(FrameLayout layout) {
        super.onMessageLayoutCreated(layout);

        // The title is centred across the layout width, half a unit from its top.
        final float w = layout.getWidth();
        final float h = layout.getHeight() / 2.0f;

        final TextboxControl titleTextbox = new TextboxControl();
        titleTextbox.setSize(30.0f, 1.5f);
        titleTextbox.setCentered();
        titleTextbox.setTextColor(0xffffffff);
        titleTextbox.setBackgroundColor(0x00000000);
        titleTextbox.setPivotX(0.5f);
        titleTextbox.setPosition(w / 2.0f, 0.5f, 0.0f);
        titleTextbox.setText(getString(R.string.title_streams_menu));
        layout.addControl(titleTextbox);

        AbstractPageMenuControl<ViewControl> groupsMenu = new AbstractPageMenuControl<ViewControl>(getResourcesManager());
        // Three equal columns fill the scene width minus 2 units; for example, a width of 32 gives
        // 10-unit cells, a 30-unit-wide menu, and 4 rows of 2.4 units for a height of 9.6.
        final float cw = (getWidth() - 2.0f) / 3.0f;
        groupsMenu.setCellSize(cw, 2.4f);
        groupsMenu.setSize(cw * 3.0f, 2.4f * 4.0f);
        groupsMenu.setGap(0.5f);
        groupsMenu.setY(2.0f);
        groupsMenu.setAdapter(createAdapter());

        layout.addControl(groupsMenu);
    }

    private AbstractPageMenuControl.AbstractPageMenuAdapter<ViewControl> createAdapter() {

        return new AbstractPageMenuControl.AbstractPageMenuAdapter<ViewControl>() {
            @Override
            public int getItemCount() {
                return streams.size();
            }

            @Override
            public int getRowCount() {
                return 4;
            }

            @Override
            public int getColumnCount() {
                return 3;
            }

            @Override
            public ViewControl createItem(float width, float height) {
                final ViewControl viewControl = new ViewControl(getResourcesManager());
                viewControl.setAlpha(0.0f);
                // hidden until bound, so an unused cell takes no gaze
                viewControl.setVisible(false);
                viewControl.setPivot(0.5f, 0.0f);
                viewControl.setFixedSize(width, height);
                viewControl.setView(inflater.inflate(R.layout.format_item, null));
                viewControl.setOnFocusListener(focusListener);
                return viewControl;
            }

            @Override
            public void destroyItem(ViewControl control) {
            }

            @Override
            public void bindItem(ViewControl control, final int position, int posInCell) {
                // The position is captured so that a click selects that stream index.
                final VideoItem description = streams.get(position);
                final TextView titleTextView = (TextView)control.findViewById(R.id.title);
                titleTextView.setText(description.getQuality());
                titleTextView.setBackgroundResource(selectedIndex == position ? R.drawable.format_item_background_selected : R.drawable.format_item_background);
                control.setOnClickListener(new OnControlClick() {
                    @Override
                    public void click(Control control1) {
                        selectStream(position);
                    }
                });

                control.requestInflate();
                control.setVisible(true);
            }

            @Override
            public void recycleItem(ViewControl control) {
                // Only the text is cleared; the background set in bindItem is replaced the next
                // time the cell is bound.
                final TextView titleTextView = (TextView)control.findViewById(R.id.title);
                titleTextView.setText("");
                control.requestInflate();
                control.setVisible(false);
            }

            @Override
            public void layoutItemIn(final ViewControl entity, final int position, final float x, final float y) {
                final int columns = getColumnCount();
                final int rowIndex = (int)(position / columns);
                final int columnIndex = (int)(position % columns);
                final float hidePosition = x + 3.0f;
                entity.setAlpha(0.0f);
                entity.setPosition(hidePosition, y, 0.0f);
                final boolean success = getParentProvider().startAnimation(new Animation() {
                    @Override
                    public int getRepeatCount() {
                        return 1;
                    }

                    @Override
                    public long getDuration() {
                        return 200L;
                    }

                    @Override
                    public long getDelay() {
                        return 250L + rowIndex * 50L + columnIndex * 25L;
                    }

                    @Override
                    public void onStart(Entity entity1) {
                        entity1.setX(hidePosition);
                    }

                    @Override
                    public void onUpdate(Entity entity1, float progress) {
                        entity1.setAlpha(Utilities.interpolateFloat(progress, 0.0f, 1.0f, 0.0f, 1.0f));
                        entity1.setX(Utilities.interpolateFloat(progress, 0.0f, 1.0f, hidePosition, x));
                    }

                    @Override
                    public void onFinish(Entity entity1) {

                    }

                    @Override
                    public void onCancel(Entity entity1) {

                    }
                }, entity, "appitem_" + position + "_" + hashCode(), null) != null;
                // When no animation starts, the cell is placed at its final spot and made fully
                // visible at once.
                if (!success) {
                    entity.setAlpha(1.0f);
                    entity.setX(x);
                }
            }

            @Override
            public void layoutItemOut(final ViewControl entity, final int position, final float x, final float y) {
                final int columns = getColumnCount();
                final int rowIndex = (int)(position / columns);
                final int columnIndex = (int)(position % columns);
                final float hidePosition = x - 3.0f;
                final boolean success = getParentProvider().startAnimation(new Animation() {
                    @Override
                    public int getRepeatCount() {
                        return 1;
                    }

                    @Override
                    public long getDuration() {
                        return 200L;
                    }

                    @Override
                    public long getDelay() {
                        return rowIndex * 50L + columnIndex * 25L;
                    }

                    @Override
                    public void onStart(Entity entity1) {
                        entity1.setX(x);
                        entity1.setAlpha(1.0f);
                    }

                    @Override
                    public void onUpdate(Entity entity1, float progress) {
                        entity1.setAlpha(Utilities.interpolateFloat(progress, 0.0f, 1.0f, 1.0f, 0.0f));
                        entity1.setX(Utilities.interpolateFloat(progress, 0.0f, 1.0f, x, hidePosition));
                    }

                    @Override
                    public void onFinish(Entity entity1) {
                        recycleItem((ViewControl)entity1);
                    }

                    @Override
                    public void onCancel(Entity entity1) {

                    }
                }, entity, "appitem_" + position + "_" + hashCode(), null) != null;
                // When no animation starts, the cell is hidden, moved and recycled at once, so it
                // is never left visible.
                if (!success) {
                    entity.setAlpha(0.0f);
                    entity.setX(hidePosition);
                    recycleItem(entity);
                }
            }
        };
    }

    /**
     * The clickable flag follows focus, and each change asks the view to inflate again so the
     * change takes effect; the checks skip that work when the flag is already correct.
     */
    final OnControlFocus focusListener = new OnControlFocus() {
        @Override
        public void onFocusGained(final Control control) {
            if (control instanceof ViewControl) {
                final ViewControl viewControl = (ViewControl)control;
                if (!viewControl.isClickable()) {
                    viewControl.setClickable(true);
                    viewControl.requestInflate();
                }
            }

        }

        @Override
        public void onFocusLost(final Control control) {
            if (control instanceof ViewControl) {
                final ViewControl viewControl = (ViewControl)control;
                if (viewControl.isClickable()) {
                    viewControl.setClickable(false);
                    viewControl.requestInflate();
                }
            }
        }
    };

    private void selectStream(int index) {
        // The listener is told the index before the scene dismisses itself.
        if (listener != null) {
            listener.onStreamSelected(index);
        }
        dismiss();
    }

    public void setListener(final OnStreamMenuListener listener) {
        this.listener = listener;
    }
}
