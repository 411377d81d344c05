/*
 * Listens on the default EventBus for candidate requests and answers each one with a
 * CandidatesListEvent computed on a ten-thread pool. onCreate registers the service, builds the
 * keyboard handlers keyed by type, and calls init on each. onDestroy calls dismiss on each
 * handler, unregisters from the bus and shuts down the pool. The same pool is handed to the
 * handlers, so their background setup work and request tasks share its threads.
 */
package in.bravebex.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import de.greenrobot.event.EventBus;

import in.bravebex.common.events.CandidatesListEvent;
import in.bravebex.common.events.CandidatesRequestEvent;
import in.bravebex.common.services.handlers.AbstractKeyboardHandler;
import in.bravebex.common.services.handlers.ChineseKeyboardHandler;
import in.bravebex.common.services.handlers.EnglishKeyboardHandler;
import in.bravebex.common.utils.HLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service for proccessing user's input events. The service must not has a binding and it should only be a listener of user input events.
 */
public class UserInputService extends Service {
    private static final String logTag = UserInputService.class.getSimpleName();
    private SparseArray<AbstractKeyboardHandler> handlers;

    private EventBus eventBus = EventBus.getDefault();
    /**
     * Shared with both handlers, so shutting it down in onDestroy also stops any handler task that
     * has not started yet.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(10);

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Subscribed by EventBus through the onEvent method name. It runs on the posting thread, so
     * the lookup is moved onto the pool.
     */
    public void onEvent(final CandidatesRequestEvent event) {
        executeTask(new Runnable() {
            @Override
            public void run() {
                List<String> candidates;
                AbstractKeyboardHandler handler = handlers.get(event.type);

                // An unknown keyboard type still gets a reply, carrying an empty list, so a
                // listener is never left without an answer.
                candidates = handler != null ? handler.getCandidates(event) : new ArrayList<String>();
                eventBus.post(new CandidatesListEvent(candidates));
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HLog.debug(logTag, "onCreate");
        eventBus.register(this);

        // keyed by the keyboard type carried in CandidatesRequestEvent.type
        handlers = new SparseArray<>();
        handlers.append(0, new EnglishKeyboardHandler(getApplicationContext(), eventBus, executor));
        handlers.append(1, new ChineseKeyboardHandler(getApplicationContext(), eventBus, executor));

        // SparseArray is not iterable, so handlers are reached by index through keyAt; init runs
        // in key order, English (0) before Chinese (1).
        for (int i = 0; i < handlers.size(); i++) {
            handlers.get(handlers.keyAt(i)).init();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);

        HLog.debug(logTag, "onStartCommand");
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        HLog.debug(logTag, "onDestroy");
        for (int i = 0; i < handlers.size(); i++) {
            handlers.get(handlers.keyAt(i)).dismiss();
        }
        eventBus.unregister(this);
        // shutdown lets queued tasks finish, but any request arriving afterwards is dropped by
        // executeTask.
        executor.shutdown();
    }

    private void executeTask(Runnable task) {
        // Tasks submitted after shutdown are skipped silently rather than causing a
        // RejectedExecutionException.
        if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(task);
        }
    }
}
