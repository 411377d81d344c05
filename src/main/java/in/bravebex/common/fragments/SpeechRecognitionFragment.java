/*
 * A speech input panel that drives recognition over an EventBus. startListening posts a start
 * command with threshold parameters, and stopListening posts a stop command and republishes the
 * last partial text as a finished result. The fragment subscribes to result events and RMS level
 * events. Result events go to the optional listener and update the shared listening and
 * recognizedText state, but they only raise stateChanged; the mic, equalizer and speak-again
 * button are refreshed on the next onUpdate frame. init must run before a session starts, because
 * it builds the controls and registers the subscriber.
 */
package in.bravebex.common.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.R;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.keyboard.EqualizerControl;
import in.bravebex.common.controls20.ButtonControl;
import in.bravebex.common.events.SpeechCommandEvent;
import in.bravebex.common.events.SpeechResultEvent;
import in.bravebex.common.events.SpeechRmsEvent;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.utils.HLog;

public class SpeechRecognitionFragment extends FrameLayout {
    private static final String TAG = SpeechRecognitionFragment.class.getSimpleName();
    private SpeechRecognitionResultListener resultListener = null;
    private ButtonControl micButton = null;
    private ButtonControl speakAgainButton = null;
    private EqualizerControl equalizer = null;
    private boolean listening = false;
    private boolean stateChanged = false;
    private String listeningText;
    /**
     * Latest partial text from a non-final result, kept so stopListening can post it as the final
     * result; it is cleared whenever a session starts or ends.
     */
    private String recognizedText = null;
    private int speechSizeThreshold = 100;
    private EventBus eventBus;

    public SpeechRecognitionFragment(ResourcesManager resourcesManager, EventBus eventBus) {
        super(resourcesManager);
        this.eventBus = eventBus;
    }

    public void setResultListener(SpeechRecognitionResultListener resultListener) {
        this.resultListener = resultListener;
    }


    @Override
    public void init() {
        super.init();

        float cx = getWidth() / 2;
        float cy = getHeight() / 2;

        ResourcesManager resourcesManager = getResourcesManager();

        listeningText = getResourcesManager().getString(R.string.speech_listening);

        equalizer = new EqualizerControl();
        equalizer.setPivot(.5f, .5f);
        equalizer.setPosition(cx, cy,  0);
        equalizer.setSize(8, 8);
        equalizer.setSprites(
                getResourcesManager().findSprite("waves_white"),
                resourcesManager.findSprite("waves_orange")
        );
        equalizer.setAlpha(0);
        addControl(equalizer);

        // The mic image is only an indicator (not clickable, uid -1, ignored by onButtonClick);
        // the speak-again button, uid 1, is the one that starts listening.
        micButton = createButton(cx, cy, -0.2f, 4, 4, "mic_normal_img", null, -1);
        micButton.setAlpha(0);
        micButton.setClickable(false);

        speakAgainButton = createButton(cx, cy, -0.2f, 4, 4, "speak_again_normal_img", "speak_again_hover_img", 1);
        speakAgainButton.setAlpha(0);

        updateButtons();

        // The guard avoids a second registration when init runs again, which EventBus rejects with
        // an exception; any failure is only logged.
        try {
            if(!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        } catch (Exception ex) {
            HLog.error(TAG, ex);
        }
    }

    @Override
    public void dismiss() {
        // Stopping first lets the final result post still reach this subscriber and the result
        // listener before unregistering.
        stopListening();

        try {
            if(eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception ignored) {}

        super.dismiss();
    }

    /**
     * Every result, including the listening prompt posted by startListening, reaches the listener
     * first. A final result then clears the pending text and ends the session, while a partial one
     * keeps the text and keeps listening true.
     */
    public void onEvent(SpeechResultEvent event) {
        HLog.debug(TAG, "speech: " + event.text +  " finished: " +  event.finished);
        if (resultListener != null) {
            resultListener.onResult(event);
        }

        recognizedText = event.finished ? null : event.text;
        listening = !event.finished;
        stateChanged = true;
    }

    @Override
    public void onUpdate(long frameDuration) {
        super.onUpdate(frameDuration);
        if (stateChanged) {
            stateChanged = false;
            updateButtons();
        }
    }

    private void updateButtons() {
        // Listening shows the mic and equalizer; idle shows only the speak-again button.
        if (listening) {
            speakAgainButton.setAlpha(0);
            micButton.setAlpha(1);
            equalizer.setVisible(true);
        } else {
            speakAgainButton.setAlpha(1);
            micButton.setAlpha(0);
            equalizer.setVisible(false);
        }
    }

    public void onEvent(SpeechRmsEvent event) {
        HLog.debug(TAG, "RMS LEVEL: " + event.getLevel());
        if (equalizer != null) {
            equalizer.setProgress(event.getLevel());
        }
    }

    public void startListening() {
        // Does nothing while a session runs, or when no subscriber handles SpeechCommandEvent, so
        // a click without a recognizer leaves the panel idle.
        if (!listening && eventBus.hasSubscriberForEvent(SpeechCommandEvent.class)) {

            recognizedText = null;
            Bundle params = new Bundle();
            params.putInt("param_threshold2speechsize", speechSizeThreshold);
            params.putInt("param_thresholdsilence", 4000);
            // This fragment is itself subscribed, so the prompt result posted next also passes
            // through onEvent, which stores it as pending text.
            eventBus.post(new SpeechCommandEvent(2, params));
            eventBus.post(new SpeechResultEvent(listeningText, false));
            // The prompt is not recognized speech, so it is not kept as pending text.
            recognizedText = null;

            listening = true;
            stateChanged = true;
        }
    }

    public void stopListening() {
        // After command 3, a non-empty partial text is posted as finished, so the listener gets a
        // final value. The resets below cover the case with no text.
        if (listening) {
            eventBus.post(new SpeechCommandEvent(3));
            if (!(TextUtils.isEmpty(recognizedText))) {
                eventBus.post(new SpeechResultEvent(recognizedText, true));
            }

            recognizedText = null;
            listening = false;
            stateChanged = true;
        }
    }

    /**
     * A null or empty image id leaves that sprite unset, as with the mic's focus image; clicks are
     * routed to onButtonClick by uid.
     */
    private ButtonControl createButton(
            float x,
            float y,
            float z,
            float width,
            float height,
            String normalImageId,
            String focusImageId,
            int uid
    ) {
        final ResourcesManager resourcesManager = getResourcesManager();

        ButtonControl result = new ButtonControl();
        result.setUid(uid);
        result.setPivot(0.5f, 0.5f);

        result.setPosition(x, y, z);
        result.setSize(width, height);

        if (!TextUtils.isEmpty(normalImageId)) {
            result.setNormalSprite(resourcesManager.findSprite(normalImageId));
        }

        if (!TextUtils.isEmpty(focusImageId)) {
            result.setFocusedSprite(resourcesManager.findSprite(focusImageId));
        }

        result.setOnClickListener(new OnControlClick() {
            public void click(Control control) {
                onButtonClick(control);
            }
        });

        result.setDisableWhenTransparent(true);

        addControl(result);

        return result;
    }

    private void onButtonClick(Control control) {
        int uid = (int) control.getUid();

        switch (uid) {
            case 1:
                startListening();
                break;
        }
    }

    /**
     * Receives every SpeechResultEvent this fragment gets, including the prompt and the final text
     * from stopListening.
     */
    public interface SpeechRecognitionResultListener {
        void onResult(SpeechResultEvent event);
    }
}
