/*
 * Candidate provider with no lookup and no lifecycle work: every request gets an empty list.
 */
package in.bravebex.common.services.handlers;

import android.content.Context;

import de.greenrobot.event.EventBus;

import in.bravebex.common.events.CandidatesRequestEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class EnglishKeyboardHandler extends AbstractKeyboardHandler {

    public EnglishKeyboardHandler(Context context, EventBus eventBus, ExecutorService executor) {
        super(context, eventBus, executor);
    }

    @Override
    public List<String> getCandidates(CandidatesRequestEvent event) {
        // A new mutable list is returned on each call rather than a shared one.
        return new ArrayList<>();
    }
}
