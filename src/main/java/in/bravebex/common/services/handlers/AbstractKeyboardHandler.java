/*
 * Base class for per-keyboard candidate providers. It holds the context, bus and executor given by
 * the owning service, and offers init and dismiss lifecycle hooks that do nothing unless a
 * subclass overrides them. Subclasses implement getCandidates, which the service calls on a pool
 * thread.
 */
package in.bravebex.common.services.handlers;

import android.content.Context;

import de.greenrobot.event.EventBus;

import in.bravebex.common.events.CandidatesRequestEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class AbstractKeyboardHandler {
    private static final String logTag = AbstractKeyboardHandler.class.getSimpleName();

    protected EventBus eventBus = EventBus.getDefault();
    protected ExecutorService executor;
    protected Context context;

    public AbstractKeyboardHandler(Context context, EventBus eventBus, ExecutorService executor) {
        this.context = context;
        this.eventBus = eventBus;
        this.executor = executor;
    }

    public void init() {
        // do nothing
    }

    public void dismiss() {
        // do nothing
    }

    /**
     * Get candidates for the specified event type
     * @return List of candidates
     */
    public abstract List<String> getCandidates(CandidatesRequestEvent event);

    /**
     * Skips the task when the executor is null, shut down or terminated, so work started during or
     * after teardown is dropped.
     */
    protected void executeTask(Runnable task) {
        if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(task);
        }
    }
}
