/*
 * Composes Chinese text with a cursor that splits committed text (left) from typed letters
 * awaiting conversion (right). A candidate request sends up to 5 characters before the cursor (no
 * further left than wordStart) and up to 15 after it. Choosing a candidate replaces everything
 * right of the cursor and advances the cursor past the inserted text. Enter, and any non-letter
 * key, first commits pending letters by choosing candidate 0.
 */
package in.bravebex.common.controls.keyboard.presenters;

import de.greenrobot.event.EventBus;

import in.bravebex.common.components.KeyItem;
import in.bravebex.common.events.CandidatesRequestEvent;
import in.bravebex.common.utils.HLog;

import java.util.ArrayList;

public class ChineseKeyboardPresenter extends AbstractKeyboardPresenter {
    private static final String logTag = ChineseKeyboardPresenter.class.getSimpleName();
    protected int leftWindow = 5;
    protected int rightWindow = 15;
    /**
     * cursor has no field initializer, so the value that setText assigns during the super
     * constructor survives. Adding an initializer would overwrite it after construction.
     */
    protected int cursor;

    public ChineseKeyboardPresenter(KeyboardPresenterListener listener, CharSequence oldText, EventBus eventBus) {
        super(listener, oldText, eventBus);
    }

    @Override
    public void setText(CharSequence text) {
        super.setText(text);
        cursor = text.length();
    }

    @Override
    protected void onEnter() {
        selectFirstCandidate();
        super.onEnter();
    }

    @Override
    protected void onBackspace() {
        super.onBackspace();
        cursor = Math.min(cursor, text.length());
    }

    @Override
    protected void onClear() {
        super.onClear();
        cursor = 0;
    }

    /**
     * Drops only the letters right of the cursor; committed text stays.
     */
    @Override
    public void discardUncommitted() {
        if (text.length() > 0) {
            text.delete(cursor, text.length());
        }
        super.discardUncommitted();
    }

    @Override
    protected void appendKey(KeyItem keyItem) {
        // Only the first character of the key string is used, and an empty key string throws here.
        char character = keyItem.key.charAt(0);
        // a non-letter key auto-selects the first candidate
        if (!Character.isLetter(character)) {
            selectFirstCandidate();
            // The commit may change the text, so cursor is set after it to the length plus the
            // character about to be appended. That makes the non-letter itself committed. For
            // example, with "你" and cursor 1, typing "," gives "你, " with cursor 3.
            cursor = text.length() + 1;
        }

        HLog.debug(logTag, "add character " + character);
        text.append(character);

        if (character == ',') {
            text.append(' ');
            cursor += 1;
        }
    }

    @Override
    protected void requestCandidates() {
        // current word string
        String word = cursor - wordStart > leftWindow ?
                text.substring(cursor - leftWindow, cursor) : text.substring(wordStart, cursor);

        // right window
        String rightWord = text.length() - cursor > rightWindow ?
                text.substring(cursor, cursor + rightWindow) : text.substring(cursor);

        eventBus.post(new CandidatesRequestEvent(word, rightWord, 1));
    }

    @Override
    public void onCandidateChosen(int index) {
        super.onCandidateChosen(index);
        if (candidates != null) {
            if (candidates.size() > index) {
                // The local text shadows the field, hence this.text below.
                String text = candidates.get(index);
                this.text.delete(cursor, this.text.length());
                this.text.append(text);
                cursor += text.length();
                notifyTextChanged();
                requestCandidates();
            } else {
                HLog.error(logTag, new IndexOutOfBoundsException("click on non-existen candidate"));
            }
        } else {
            HLog.error(logTag, new NullPointerException("click on candidate when list is empty"));
            // Resets to an empty list; this only takes effect when listener is non-null.
            setCandidates(new ArrayList<String>());
        }
    }

    private void selectFirstCandidate() {
        // Does nothing when no letters are pending (cursor at the end) or there are no candidates.
        if (cursor != text.length() && !candidates.isEmpty()) {
            onCandidateChosen(0);
        }
    }
}
