/*
 * Text entry control that switches between an on-screen keyboard and speech recognition and
 * reports the text to a UserInputListener. A language-specific presenter turns key and candidate
 * clicks into text and calls back through the KeyboardPresenterListener methods; it is rebuilt on
 * each language change. Speech results and mode switches push text the other way, into the
 * presenter. init must run first: it builds the children and marks the control initialized, then
 * applies the language and registers for sticky configuration events, which pick the language and
 * starting mode.
 */
package in.bravebex.common.controls.keyboard;

import de.greenrobot.event.EventBus;

import in.bravebex.common.R;
import in.bravebex.common.components.KeyItem;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.keyboard.presenters.AbstractKeyboardPresenter;
import in.bravebex.common.controls20.ButtonControl;
import in.bravebex.common.events.SpeechResultEvent;
import in.bravebex.common.events.UserInputConfigurationEvent;
import in.bravebex.common.fragments.SpeechRecognitionFragment;
import in.bravebex.common.fragments.keyboard.CandidatesFragment;
import in.bravebex.common.fragments.keyboard.KeyboardFragment;
import in.bravebex.common.fragments.keyboard.KeyboardLanguageSelectionFragment;
import in.bravebex.common.fragments.keyboard.KeyboardLayoutFragment;
import in.bravebex.common.framework.ResourcesManager;

import java.util.List;

public class UserInputControl extends FrameLayout implements AbstractKeyboardPresenter.KeyboardPresenterListener {

    public interface UserInputListener {
        void onTextCommitted(String text);

        void onTextChanged(String text);
    }

    private final EventBus eventBus;

    private ButtonControl keyboardButton;

    private ButtonControl micButton;


    /**
     * -1 until a language is applied. setLanguage ignores a request equal to the current value.
     */
    private int languageIndex = -1;
    /**
     * 0 shows the keyboard and 1 shows speech; updateView does nothing for any other value.
     */
    private int inputMode = -1;
    private boolean initialized = false;
    private boolean speechEnabled = false;
    /**
     * Latest text, never null, because updateText maps null to the empty string.
     */
    private String text = "";

    private KeyboardFragment keyboardFragment = null;
    private SpeechRecognitionFragment speechFragment = null;
    private AbstractKeyboardPresenter presenter = null;
    private UserInputListener listener = null;
    private UserInputConfigurationEvent configuration = null;

    public UserInputControl(ResourcesManager resourcesManager, EventBus eventBus) {
        super(null, resourcesManager, null);
        this.eventBus = eventBus;
    }

    public UserInputControl(ResourcesManager resourcesManager) {
        this(resourcesManager, EventBus.getDefault());
    }

    public void setListener(final UserInputListener listener) {
        this.listener = listener;
    }

    // Receives the configuration posted on the event bus
    public void onEvent(final UserInputConfigurationEvent configuration) {
        // The mode comes from the configuration's switch state for the current language:
        // defaultIndex when the state is on, otherwise 0. Before init, setLanguage changes
        // nothing, so this lookup uses the previous languageIndex.
        this.configuration = configuration;
        setLanguage(configuration.selectedIndex);
        inputMode =
                configuration.switchStates.get(languageIndex, false)
                        ? configuration.defaultIndex
                        : 0;
        updateView();
    }

    public void setLanguage(final int languageIndex) {
        // Ignored before init, because the fragments and buttons touched below do not exist yet.
        if (!initialized || this.languageIndex == languageIndex) {
            return;
        }
        this.languageIndex = languageIndex;

        String s = "";
        // Committed text carries over to the new presenter. Uncommitted input is discarded first,
        // the remaining text seeds the new presenter, and the old presenter is unregistered.
        if (null != presenter) {
            presenter.discardUncommitted();
            s = presenter.getText();
            presenter.unregister();
        }
        presenter = AbstractKeyboardPresenter.create(this, languageIndex, s, eventBus);

        keyboardFragment.setKeyboardLayout(languageIndex);
        // Only language 1 shows the candidate row. The mic button appears only when the
        // configuration enables the current language.
        keyboardFragment.setCandidatesVisible(languageIndex == 1);
        micButton.setVisible(isLanguageEnabled());
    }

    public void refreshPresenter() {
        // Clears the stored text and notifies the listener, then pushes the empty text into the
        // presenter.
        updateText("");
        presenter.setText(text);
    }

    public void setSpeechEnabled(final boolean enabled) {
        this.speechEnabled = enabled;
    }

    @Override
    public void init() {
        super.init();
        final ResourcesManager resourcesManager = getResourcesManager();

        keyboardButton = new ButtonControl();
        keyboardButton.setPivot(0.5f, 0.5f);
        // Both buttons share this position and size; updateView shows at most one of them.
        keyboardButton.setPosition(11.f, 7.f, 0.f);
        keyboardButton.setSize(3.5f, 3.5f);
        keyboardButton.setNormalSprite(resourcesManager.findSprite("keyboard_normal_img"));
        keyboardButton.setFocusedSprite(resourcesManager.findSprite("keyboard_hover_img"));
        keyboardButton.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                UserInputControl.this.inputMode = 0;
                UserInputControl.this.updateView();
            }
        });
        keyboardButton.setDisableWhenTransparent(true);
        addControl(keyboardButton);

        micButton = new ButtonControl();
        micButton.setPivot(0.5f, 0.5f);
        micButton.setPosition(11.f, 7.f, 0.f);
        micButton.setSize(3.5f, 3.5f);
        micButton.setNormalSprite(resourcesManager.findSprite("mic_normal_img"));
        micButton.setFocusedSprite(resourcesManager.findSprite("mic_hover_img"));
        micButton.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                UserInputControl.this.inputMode = 1;
                UserInputControl.this.updateView();
            }
        });
        micButton.setDisableWhenTransparent(true);
        addControl(micButton);

        speechFragment = new SpeechRecognitionFragment(resourcesManager, eventBus);
        speechFragment.setPivot(0.5f, 0.5f);
        speechFragment.setResultListener(new SpeechRecognitionFragment.SpeechRecognitionResultListener() {
            @Override
            public void onResult(SpeechResultEvent event) {
                UserInputControl.this.updateText(event.text);
                // A result equal to the listening placeholder string is stored and reported but
                // not pushed into the presenter.
                if (!getResourcesManager().getString(R.string.speech_listening).equals(text)) {
                    presenter.setText(text);
                }
            }
        });
        addControl(speechFragment);

        keyboardFragment = new KeyboardFragment(resourcesManager);
        keyboardFragment.setKeyClickListener(new KeyboardLayoutFragment.OnKeyboardKeyClickListener() {
            @Override
            public void onKeyClick(KeyItem key) {
                if (presenter != null) {
                    presenter.onKeyClick(key);
                }
            }
        });
        keyboardFragment.setCandidateListener(new CandidatesFragment.CandidateChoiceListener() {
            @Override
            public void onCandidateChosen(int index) {
                if (presenter != null) {
                    presenter.onCandidateChosen(index);
                }
            }
        });
        keyboardFragment.setLanguageListener(new KeyboardLanguageSelectionFragment.LanguageSwitchingListener() {
            @Override
            public void onLanguageSelected(int language) {
                setLanguage(language);
            }
        });
        addControl(keyboardFragment);

        // Must be set before the setLanguage call below, which returns early while it is false.
        initialized = true;

        // Without a configuration from an earlier event, a default one is used, so
        // isLanguageEnabled has switch states to read.
        if (null == configuration) {
            configuration = new UserInputConfigurationEvent();
        }
        this.inputMode = 0;
        setLanguage(configuration.selectedIndex);
        updateView();
        // Registered last, as a sticky subscriber: a configuration already posted is delivered to
        // onEvent at once, now that the children exist.
        eventBus.registerSticky(this);
    }

    @Override
    public void onTextChanged(String newValue) {
        updateText(newValue);
    }

    @Override
    public void onCandidatesChanged(List<String> newCandidates) {
        keyboardFragment.setCandidates(newCandidates);
    }

    @Override
    public void onEnter() {
        if (null != listener) {
            // Commits the text as last stored by updateText.
            listener.onTextCommitted(text);
        }
    }

    @Override
    public void dismiss() {
        speechFragment.stopListening();
        presenter.unregister();
        eventBus.unregister(this);
        super.dismiss();
    }

    @Override
    public char[] getIndices() {
        // Reports no index data of its own.
        return null;
    }

    @Override
    public int getIndicesCount() {
        return 0;
    }

    private void updateText(String text) {
        if (null == text) {
            text = "";
        }
        this.text = text;
        if (null != listener) {
            listener.onTextChanged(text);
        }
    }

    private boolean isLanguageEnabled() {
        // A language with no switch state counts as disabled.
        return configuration.switchStates.get(languageIndex, false);
    }

    private void updateView() {
        switch (inputMode) {
            case 0:
                // Returning to the keyboard restores the presenter's text unless the stored text
                // is the speech listening placeholder. It then hides and stops speech recognition.
                if (!getResourcesManager().getString(R.string.speech_listening).equals(text)) {
                    presenter.setText(text);
                }
                speechFragment.setVisible(false);
                speechFragment.stopListening();
                keyboardFragment.setVisible(true);

                keyboardButton.setVisible(false);
                micButton.setVisible(isLanguageEnabled());

                break;
            case 1:
                // Speech mode starts from empty text in both this control and the presenter.
                // Listening starts only when speech has been enabled through setSpeechEnabled.
                refreshPresenter();

                if (speechEnabled) {
                    speechFragment.startListening();
                }
                speechFragment.setVisible(true);
                keyboardFragment.setVisible(false);

                keyboardButton.setVisible(true);
                micButton.setVisible(false);

                break;
            default:
                break;
        }
    }

}
