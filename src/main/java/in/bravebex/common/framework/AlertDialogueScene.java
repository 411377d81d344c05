/*
 * Shows a message dialog: an inflated view with a title and description, an OK button and, when
 * closeable, a Close button, plus matching entries in the inherited actions menu. Both buttons and
 * the menu entries call onActionClicked with 0 for OK or 1 for Close, which records whether the
 * dialog was confirmed and hides the message; onDestroy then reports the result to the listener.
 * setTitle, setDescription and setCloseable must be called before the layout is built and
 * inflated, since their values are read at that point.
 */
package in.bravebex.common.framework;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import in.bravebex.common.R;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.OnControlFocus;
import in.bravebex.common.controls.ViewControl;

import java.util.ArrayList;

public class AlertDialogueScene extends MessageScene {
    protected ViewControl messageControl = null;
    protected String title = null;
    protected String description = null;
    protected OnAlertResultListener resultListener = null;
    protected boolean closeable;
    protected boolean confirmed = false;
    protected float buttonHeight = 2f;
    protected float margin = 0.5f;
    protected float buttonWidth = 5.6f;

    public AlertDialogueScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        setSize(18f, 18f);
        dismissOnClick = false;
    }

    @Override
    public void onMessageLayoutCreated(FrameLayout layout) {
        float w = layout.getWidth();
        float h = layout.getHeight();
        float cX = w / 2;

        // The message takes the space left above the button row, e.g. 18 - 2 - 0.5 = 15.5 for a
        // height of 18.
        float alertHeight = h - buttonHeight - margin;

        messageControl = new ViewControl(resourcesManager);
        messageControl.setPivot(0.5f, 0);
        messageControl.setLayoutId(R.layout.simple_alert_message);
        messageControl.setFixedSize(w, alertHeight);
        messageControl.setX(cX);
        // Starts invisible; the render listener raises the target alpha to 1 once the view has
        // been rendered.
        messageControl.setAlpha(0);
        messageControl.setInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void onViewInflated(@NonNull View view) {
                TextView titleView = (TextView) view.findViewById(R.id.title);
                // A null or empty title or description leaves the layout's own text in place.
                if (titleView != null && !TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }

                TextView descriptionView = (TextView) view.findViewById(R.id.description);
                if (descriptionView != null && !TextUtils.isEmpty(description)) {
                    descriptionView.setText(description);
                }
            }
        });
        messageControl.setRenderListener(new ViewControl.OnRenderListener() {
            @Override
            public void onRender(@NonNull ViewControl control) {
                messageControl.setTargetAlpha(1);
            }
        });
        layout.addControl(messageControl);

        // Centre of the button row, e.g. 18 - 1 - 0.5 = 16.5 for a height of 18.
        float bY = h - buttonHeight / 2 - margin;
        // With Close shown, OK sits buttonWidth / 2 + margin left of centre and Close the same
        // amount right, i.e. cX - 3.3 and cX + 3.3, leaving a gap of twice the margin between
        // them; otherwise OK is centred.
        addButton(layout, resourcesManager.getString(R.string.actionbar_ok), cX + (closeable ? -buttonWidth / 2 - margin : 0), bY, new OnControlClick() {
            @Override
            public void click(Control control) {
                onActionClicked(0);
            }
        });
        if (closeable) {
            addButton(layout, resourcesManager.getString(R.string.actionbar_close), cX + buttonWidth / 2 + margin, bY, new OnControlClick() {
                @Override
                public void click(Control control) {
                    onActionClicked(1);
                }
            });
        }
    }

    private void addButton(FrameLayout layout, final String text, float x, float y, OnControlClick click) {
        final ViewControl button = new ViewControl(resourcesManager);
        button.setPivot(0.5f, 0.5f);
        button.setFixedSize(buttonWidth, buttonHeight);
        button.setPosition(x, y, 0);
        button.setLayoutId(R.layout.simple_button);
        button.setInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void onViewInflated(@NonNull View view) {
                TextView titleView = (TextView) view.findViewById(R.id.title);
                titleView.setText(text);
                button.requestInflate();
            }
        });
        button.setOnClickListener(click);
        button.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onFocusGained(Control control) {
                // The highlight changes only on a real state change, and each change requests a
                // new inflate so the button is redrawn highlighted or plain.
                if (!button.isHighlighted()) {
                    button.setHighlighted(true);
                    button.requestInflate();
                }
            }

            @Override
            public void onFocusLost(Control control) {
                if (button.isHighlighted()) {
                    button.setHighlighted(false);
                    button.requestInflate();
                }
            }
        });
        button.requestInflate();
        layout.addControl(button);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setResultListener(OnAlertResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void onDestroy() {
        if (resultListener != null) {
            // A dialog that is not closeable always reports positive, even if it is destroyed
            // without a click; a closeable one reports negative unless OK was chosen.
            if (closeable && !confirmed) {
                resultListener.onNegative();
            } else {
                resultListener.onPositive();
            }
        }

        super.onDestroy();
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> list = new ArrayList<>();
        list.add(new ActionItem(0, R.drawable.check_icon_normal, R.drawable.check_icon_pressed, resourcesManager.getString(R.string.actionbar_ok)));
        if(closeable) {
            list.add(new ActionItem(1, R.drawable.close_icon_normal, R.drawable.close_icon_pressed, resourcesManager.getString(R.string.actionbar_close)));
        }
        return list;
    }

    @Override
    public void onActionClicked(int actionId) {
        // Any id other than 0 counts as not confirmed.
        confirmed = actionId == 0;
        hideMessage();
    }

    public interface OnAlertResultListener {
        void onPositive();
        void onNegative();
    }
}
