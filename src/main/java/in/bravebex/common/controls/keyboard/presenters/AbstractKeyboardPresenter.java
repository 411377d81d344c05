/*
 * Tracks the text being typed on the on-screen keyboard and turns key clicks into edits, listener
 * callbacks and candidate requests. A click edits the shared StringBuilder through onBackspace,
 * onClear or appendKey. It then reports the whole text via onTextChanged and calls the subclass's
 * requestCandidates. Any CandidatesListEvent arriving on the EventBus replaces the candidate list
 * through setCandidates. The instance stays registered on the bus from construction until
 * unregister is called.
 */
package in.bravebex.common.controls.keyboard.presenters;

import de.greenrobot.event.EventBus;

import in.bravebex.common.components.KeyItem;
import in.bravebex.common.events.CandidatesListEvent;
import in.bravebex.common.fragments.keyboard.CandidatesFragment;
import in.bravebex.common.fragments.keyboard.KeyboardLayoutFragment;
import in.bravebex.common.utils.HLog;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractKeyboardPresenter implements CandidatesFragment.CandidateChoiceListener,
                                                           KeyboardLayoutFragment.OnKeyboardKeyClickListener {
    private static final String logTag = AbstractKeyboardPresenter.class.getSimpleName();
    // text state kept track of by presenter
    protected StringBuilder text;
    protected int wordStart; // text to the right of this pos implies the "current word"
    protected List<String> candidates;

    protected EventBus eventBus;
    protected KeyboardPresenterListener listener;

    // 0 selects the English presenter, 1 the Chinese one
    public static AbstractKeyboardPresenter create(KeyboardPresenterListener listener, int currentKeyboard, CharSequence oldText, EventBus eventBus) {
        switch (currentKeyboard) {
            case 0:
                return new EnglishKeyboardPresenter(listener, oldText, eventBus);
            case 1:
                return new ChineseKeyboardPresenter(listener, oldText, eventBus);
        }
        return null;
    }

    /**
     * Registration happens before setText, and setText is a virtual call. A subclass override
     * therefore runs before the subclass's own constructor body and field initializers. With a
     * null listener, the initial empty candidate list is not stored.
     */
    public AbstractKeyboardPresenter(KeyboardPresenterListener listener, CharSequence oldText, EventBus eventBus) {
        this.listener = listener;
        this.eventBus = eventBus;
        this.eventBus.register(this);
        setText(oldText);
        setCandidates(new ArrayList<String>());
    }

    /**
     * EventBus delivers posted CandidatesListEvent objects to this public onEvent method by its
     * parameter type. It is final so subclasses cannot bypass setCandidates.
     */
    public final void onEvent(CandidatesListEvent event) {
        setCandidates(event.candidates);
    }

    /**
     * Reuses the existing builder when there is one. wordStart moves to the end, so all given text
     * counts as already typed and the next current word starts empty.
     */
    public void setText(CharSequence text) {
        if (this.text != null) {
            this.text.delete(0, this.text.length());
        } else {
            this.text = new StringBuilder();
        }
        this.text.append(text);
        wordStart = text.length();
    }

    public String getText() {
        return this.text.toString();
    }

    /**
     * discards the "uncommitted" text. does nothing by default
     */
    public void discardUncommitted() {
    }

    public void unregister() {
        eventBus.unregister(this);
    }

    @Override
    public void onKeyClick(KeyItem keyItem) {
        HLog.debug(logTag, "onKeyClicked: " + keyItem.key);
        // Key strings are compared exactly. Enter returns early, so no text-changed notification
        // or candidate request follows it.
        if (keyItem.key.equals("backspace")) {
            onBackspace();
        } else if (keyItem.key.equals("enter")) {
            onEnter();
            return;
        } else if (keyItem.key.equals("clear")) {
            onClear();
        } else {
            appendKey(keyItem);
        }
        notifyTextChanged();
        if (listener != null) {
            requestCandidates();
        }
    }

    /**
     * called when a candidate has been chosen. does nothing by default
     *
     * @param i is the index of the chosen candidate in the list
     */
    @Override
    public void onCandidateChosen(int i) {
    }

    /**
     * With a null listener nothing is stored, so candidates stays null from construction onward.
     */
    protected void setCandidates(List<String> candidates) {
        if (listener != null) {
            this.candidates = candidates;
            listener.onCandidatesChanged(candidates);
        }
    }

    protected void onEnter() {
        if (listener != null) {
            listener.onEnter();
        }
    }

    protected void onBackspace() {
        if (text.length() > 0) {
            text.deleteCharAt(text.length() - 1);
        }
        // Clamps wordStart so it never points past the text. For example, with text "ab" and
        // wordStart 2, one backspace leaves "a" and wordStart 1.
        wordStart = Math.min(wordStart, text.length());
    }

    protected void onClear() {
        text.delete(0, text.length());
        wordStart = 0;
    }

    /**
     * Appends the whole key string, so a multi-character string is added as-is.
     */
    protected void appendKey(KeyItem keyItem) {
        text.append(keyItem.key);
    }

    protected void notifyTextChanged() {
        if (listener != null) {
            listener.onTextChanged(text.toString());
        }
    }

    protected abstract void requestCandidates();

    public interface KeyboardPresenterListener {
        void onTextChanged(String text);

        void onCandidatesChanged(List<String> candidates);

        void onEnter();
    }
}
