/*
 * Requests English candidates for the current word, which is everything from wordStart to the end
 * of the text. It sends an empty right-hand string and passes 0 where the Chinese presenter passes
 * 1.
 */
package in.bravebex.common.controls.keyboard.presenters;

import de.greenrobot.event.EventBus;

import in.bravebex.common.events.CandidatesRequestEvent;

public class EnglishKeyboardPresenter extends AbstractKeyboardPresenter {
    private static final String logTag = EnglishKeyboardPresenter.class.getSimpleName();

    public EnglishKeyboardPresenter(KeyboardPresenterListener listener, CharSequence oldText, EventBus eventBus) {
        super(listener, oldText, eventBus);
    }

    @Override
    protected void requestCandidates() {
        eventBus.post(new CandidatesRequestEvent(text.substring(wordStart), "", 0));
    }
}
