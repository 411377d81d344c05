/*
 * Runs Coub video fetches in the background and reports results over EventBus. The service
 * registers itself on the default EventBus, receives CoubRequestEvent objects in onEvent, and
 * hands hottest-feed or keyword-search work to a cached thread pool. Each task posts a loading
 * CoubVideoListEvent, calls CoubInteraction, then posts a loaded or failed event carrying the same
 * request Bundle, so subscribers can match results to requests. Once onDestroy has unregistered
 * the service and shut the pool down, it handles no further requests.
 */
package in.bravebex.coub.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.HLog;
import in.bravebex.coub.events.CoubRequestEvent;
import in.bravebex.coub.events.CoubVideoListEvent;
import in.bravebex.coub.service.data.CoubInteraction;
import in.bravebex.coub.service.data.CoubItemDescription;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class CoubService extends Service
{
    public final static AtomicInteger nextId = new AtomicInteger(1);
    private final static String TAG = CoubService.class.getSimpleName();
    /**
     * Bundle key for the page number. Both request methods treat a missing or non-positive value
     * as page 1.
     */
    public static String PAGE_NUMBER_ENTRY = "page";
    private final EventBus mEventBus = EventBus.getDefault();
    /**
     * A cached pool runs each request on an idle or new thread, so several fetches can run at once
     * and their result events may arrive in any order.
     */
    private ExecutorService mThreadExecutor = Executors.newCachedThreadPool();

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind, so the service is only started and all
        // communication goes through EventBus.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        HLog.debug(TAG, "onCreate");

        try
        {
            // Sticky registration also delivers the most recent sticky-posted event of each
            // subscribed type, so a request posted with postSticky before startup still reaches
            // onEvent. A failure here is only printed, and the service stays unsubscribed.
            mEventBus.registerSticky(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregistering first stops new requests from reaching the pool. Shutdown still lets
        // queued and running fetches finish, and they still post their events.
        mEventBus.unregister(this);
        mThreadExecutor.shutdown();
        super.onDestroy();
    }

    private void requestVideosByKeywords(final Bundle bundle)
    {
        // Submitting to a shut-down executor would throw RejectedExecutionException, so the
        // request is skipped silently instead.
        if (!mThreadExecutor.isShutdown() && !mThreadExecutor.isTerminated())
        {
            mThreadExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // 0 = started, 1 = succeeded, 2 = failed
                    mEventBus.post(new CoubVideoListEvent(CoubVideoListEvent.STATUS_LOADING, bundle));
                    // getInt returns 0 when the key is absent, so a bundle without a page asks for
                    // page 1. For example, 0 becomes 1, -2 becomes 1 and 3 stays 3.
                    final int page = Math.max(1, bundle.getInt(PAGE_NUMBER_ENTRY));
                    List<CoubItemDescription> result;
                    try
                    {
                        result = CoubInteraction.getVideosByKeyword(bundle.getString("keywords"), page);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        HLog.error(TAG, e.toString());
                        // A thrown exception and a null list returned by CoubInteraction both end
                        // up on the same failed path below.
                        result = null;
                    }

                    // The failed event still uses the three-argument constructor, passing the null
                    // list along.
                    mEventBus.post(new CoubVideoListEvent(result == null ? CoubVideoListEvent.STATUS_FAILED : CoubVideoListEvent.STATUS_LOADED, bundle, result));
                }
            });
        }
    }

    private void requestHottest(final Bundle bundle)
    {
        // This is the same guard as in the keyword search, plus a null check on the executor.
        if (mThreadExecutor == null || mThreadExecutor.isShutdown() || mThreadExecutor.isTerminated())
        {
            return;
        }

        mThreadExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // 0 = started, 1 = succeeded, 2 = failed
                mEventBus.post(new CoubVideoListEvent(CoubVideoListEvent.STATUS_LOADING, bundle));

                final int page = Math.max(1, bundle.getInt(PAGE_NUMBER_ENTRY));
                List<CoubItemDescription> hottest;
                try
                {
                    hottest = CoubInteraction.getHottestVideos(page);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    HLog.error(TAG, e.toString());
                    hottest = null;
                }

                // Unlike the search path, a failure here is posted without a result list.
                if (hottest == null)
                {
                    mEventBus.post(new CoubVideoListEvent(CoubVideoListEvent.STATUS_FAILED, bundle));
                }
                else
                {
                    mEventBus.post(new CoubVideoListEvent(CoubVideoListEvent.STATUS_LOADED, bundle, hottest));
                }
            }
        });
    }

    /**
     * EventBus calls this on the posting thread, so it only queues work and returns. Request kinds
     * other than the two handled here are ignored.
     */
    public void onEvent(CoubRequestEvent event)
    {
        switch (event.getRequestKind())
        {
            case CoubRequestEvent.HOTTEST_VIDEO:
                requestHottest(event.getBundle());
                break;

            case CoubRequestEvent.SEARCH_VIDEO:
                requestVideosByKeywords(event.getBundle());
                break;
        }
    }
}
