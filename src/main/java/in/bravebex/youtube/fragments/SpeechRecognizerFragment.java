/*
 * Runs a speech recognition session over the event bus passed to the constructor. startListening
 * posts a start command; the recogniser's SpeechResultEvents come back to onEvent and are posted
 * again as the youtube package's own SpeechResultEvent, while RMS events drive the equalizer
 * level. listening tracks whether a session is running. The event handlers and the start and stop
 * methods only set uiDirty, and onUpdate applies the alphas on the next frame. While listening,
 * the mic and equalizer are shown; otherwise a speak-again button that calls startListening.
 */
package in.bravebex.youtube.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls20.ButtonControl;
import in.bravebex.common.events.SpeechCommandEvent;
import in.bravebex.common.events.SpeechResultEvent;
import in.bravebex.common.events.SpeechRmsEvent;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.utils.HLog;
import in.bravebex.video.R;
import in.bravebex.youtube.controls.EqualizerControl;

public class SpeechRecognizerFragment extends FrameLayout{
    private static final String logTag = SpeechRecognizerFragment.class.getSimpleName();

    private static final int BUTTON_LISTEN = 1;

    private EventBus eventBus;

    private ButtonControl speakAgainButton;
    private ButtonControl micButton;
    private EqualizerControl equalizer;

    private boolean listening;
    /**
     * Cleared in onUpdate after updateButtons runs, so visual changes from events or commands
     * appear on the next update.
     */
    private boolean uiDirty;

    private String listeningText;
    /**
     * Latest partial text. stopListening posts it as the final result when it ends a session
     * early.
     */
    private String recognizedText;
    private int speechSizeThreshold;
    protected SpeechRecognizerFragment(ResourcesManager resourcesManager, EventBus eventBus) {
        super(resourcesManager);
        this.eventBus = eventBus;
    }

    @Override
    public void init() {
        super.init();

        ResourcesManager resourcesManager = getResourcesManager();
        
        final float centerX = getWidth() / 2f;
        final float centerY = getHeight() / 2f;

        listeningText = getResourcesManager().getString(R.string.listening);
        equalizer = new EqualizerControl();
        equalizer.setPivot(0.5f, 0.5f);
        equalizer.setPosition(centerX, centerY, 0);
        equalizer.setSize(8f, 8f);
        equalizer.setSprites(resourcesManager.findSprite("waves_white"), resourcesManager.findSprite("waves_orange"));
        equalizer.setAlpha(0f);
        addControl(equalizer);

        // Overlaps the speak-again button at the centre with the same size, and alpha decides
        // which one shows. Uid -1 matches no case in onButtonClick, and the mic is not clickable.
        micButton = createButton(centerX, centerY, -0.2f, 4f, 4f, "mic_normal_img", null, -1);
        micButton.setAlpha(0f);
        micButton.setClickable(false);

        speakAgainButton = createButton(centerX, centerY, -0.2f, 4f, 4f, "speak_again_normal_img", "speak_again_hover_img", BUTTON_LISTEN);
        speakAgainButton.setAlpha(0f);

        // listening is still false here, so this shows the speak-again button and hides the mic
        // and equalizer.
        updateButtons();

        try {
            // Registered only after the equalizer exists, so RMS events always have a control to
            // update.
            if (!eventBus.isRegistered(this)) {
                    eventBus.register(this);
            }
        } catch (Exception e) {
            HLog.error(logTag, e);
        }
    }

    @Override
    public void dismiss() {
        // Stopping first lets a pending partial text be posted as a final result while the bus is
        // still in use.
        stopListening();
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception e) {
        }
        super.dismiss();
    }

    //region Speech recognition
    public void onEvent(SpeechResultEvent event) {

        HLog.debug(logTag, "speech: " + event.text + " finished: " + event.finished);
        eventBus.post(new in.bravebex.youtube.events.SpeechResultEvent(event.finished, event.text));

        // A finished event clears the stored text, since its text has just been posted as final.
        recognizedText = event.finished ? null : event.text;
        listening = !event.finished;
        uiDirty = true;
    }

    @Override
    public void onUpdate(long deltaTime) {
        super.onUpdate(deltaTime);

        if (uiDirty) {
            uiDirty = false;
            updateButtons();
        }

    }

    private void updateButtons() {

        if (listening) {
            speakAgainButton.setAlpha(0f);
            micButton.setAlpha(1f);
            equalizer.setAlpha(1f);
        } else {
            speakAgainButton.setAlpha(1f);
            micButton.setAlpha(0f);
            equalizer.setAlpha(0f);
        }

    }

    public void onEvent(SpeechRmsEvent event) {
        HLog.debug(logTag, "RMS LEVEL: " + event.getLevel());
        if (equalizer != null) {
            equalizer.setLevel(event.getLevel());
        }
    }

    public void startListening() {
        // Ignored while a session is running, or when nothing on the bus handles
        // SpeechCommandEvent.
        if (!listening && eventBus.hasSubscriberForEvent(SpeechCommandEvent.class)) {

            recognizedText = null;

            Bundle extras = new Bundle();
            extras.putInt("param_threshold2speechsize", speechSizeThreshold);
            extras.putInt("param_thresholdsilence", 4000);
            // Code 2 is posted here to start; stopListening posts code 3 to stop.
            eventBus.post(new SpeechCommandEvent(2, extras));

            // Posts the listening text as a non-final result so subscribers can show it until real
            // speech arrives.
            eventBus.post(new in.bravebex.youtube.events.SpeechResultEvent(false, listeningText));
            listening = true;
            uiDirty = true;
        }
    }

    public void stopListening() {
        if (listening) {
            eventBus.post(new SpeechCommandEvent(3));

            // A final result is posted only if some partial text was received; otherwise the stop
            // command is sent alone.
            if(!TextUtils.isEmpty(recognizedText)) {
                eventBus.post(new in.bravebex.youtube.events.SpeechResultEvent(true, recognizedText));
            }

            recognizedText = null;
            listening = false;
            uiDirty = true;
        }
    }
    //endregion

    //region Controls building and click handling
    private ButtonControl createButton(float x, float y, float z, float width, float height,
                                       String normalSpriteName, String activeSpriteName, int uid) {
        final ResourcesManager resourcesManager = getResourcesManager();

        final ButtonControl control = new ButtonControl();
        control.setUid(uid);
        control.setPivot(0.5f, 0.5f);
        control.setPosition(x, y, z);
        control.setSize(width, height);

        if (!TextUtils.isEmpty(normalSpriteName)) {
            control.setNormalSprite(resourcesManager.findSprite(normalSpriteName));
        }

        if (!TextUtils.isEmpty(activeSpriteName)) {
            control.setFocusedSprite(resourcesManager.findSprite(activeSpriteName));
        }

        control.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                onButtonClick(control);
            }
        });

        control.setDisableWhenTransparent(true);
        addControl(control);
        return control;
    }

    private void onButtonClick(Control control) {
        // Only the speak-again button has BUTTON_LISTEN; every other uid is ignored.
        switch ((int) control.getUid()) {
            case BUTTON_LISTEN:
                startListening();
                break;
        }
    }
    //endregion
}
