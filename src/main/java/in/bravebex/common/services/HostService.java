/*
 * Keeps a set of event-bus handlers, supplied by a subclass, subscribed for the whole life of an
 * Android service. onCreate registers each handler from getHandlers, using sticky registration
 * when the handler asks for it. onDestroy unregisters them before the service is torn down.
 * getHandlers is called in both callbacks, so it must return the same handler instances each time
 * for unregistration to match registration.
 */
package in.bravebex.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.HLog;

public abstract class HostService extends Service {
    private static final String logTag = HostService.class.getName();

    private final EventBus eventBus;

    protected HostService(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    protected abstract Iterable<IHostedHandler> getHandlers();

    @Override
    public void onCreate() {
        super.onCreate();

        for (IHostedHandler handler : getHandlers()) {

            if (handler.isSticky()) {
                // Sticky registration also delivers the most recent sticky event already posted
                // for each subscribed event type.
                this.eventBus.registerSticky(handler);
            } else {
                this.eventBus.register(handler);
            }
            HLog.debug(logTag, String.format("Host service register handler %s", handler.getClass().getName()));
        }
    }

    @Override
    public void onDestroy() {
        for (IHostedHandler handler : getHandlers()) {
            this.eventBus.unregister(handler);
            HLog.debug(logTag, String.format("Host service unregister handler %s", handler.getClass().getName()));
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HLog.debug(logTag, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }
}
