/*
 * Hosts a fixed list of API handlers over one event bus. The init block builds each handler with
 * the same cached thread pool and the same bus, and getHandlers exposes that list as the
 * HostService override.
 */
package `in`.bravebex

import com.bravebex.social.services.FacebookAuthenticationApiHandler

import de.greenrobot.event.EventBus

import `in`.bravebex.common.services.HostService
import `in`.bravebex.common.services.IHostedHandler
import `in`.bravebex.services.DigitsRegisterApiHandler
import `in`.bravebex.social.services.BookmarksApiHandler
import `in`.bravebex.social.services.FacebookUploadHandler
import `in`.bravebex.social.services.SocialApiHandler
import `in`.bravebex.youtube.service.RecommendationApiHandler

import java.util.concurrent.Executors

class SocialService(eventBus: EventBus = EventBus.getDefault()) : HostService(eventBus) {
    /**
     * A cached pool creates threads on demand and reuses idle ones; all six handlers below share
     * it.
     */
    private val threadExecutor = Executors.newCachedThreadPool()
    private val handlers = ArrayList<IHostedHandler>()

    init {
        handlers.add(DigitsRegisterApiHandler(threadExecutor, eventBus))
        handlers.add(FacebookAuthenticationApiHandler(threadExecutor, eventBus))
        handlers.add(BookmarksApiHandler(threadExecutor, eventBus))
        handlers.add(SocialApiHandler(threadExecutor, eventBus))
        handlers.add(RecommendationApiHandler(threadExecutor, eventBus))
        handlers.add(FacebookUploadHandler(threadExecutor, eventBus))
    }

    override fun getHandlers(): Iterable<IHostedHandler> {
        return handlers
    }
}
