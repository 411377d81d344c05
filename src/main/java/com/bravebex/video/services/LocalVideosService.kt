/*
 * Hosts the local video handler on an EventBus; the no-argument constructor uses the default bus.
 * Init registers a single LocalVideoSearchHandler and passes this service in as its Context.
 */
package com.bravebex.video.services

import de.greenrobot.event.EventBus
import `in`.bravebex.common.services.HostService
import `in`.bravebex.common.services.IHostedHandler

class LocalVideosService(eventBus: EventBus) : HostService(eventBus) {

    constructor() : this(EventBus.getDefault())

    private val handlers: MutableCollection<IHostedHandler>

    init {
        handlers = ArrayList<IHostedHandler>(1)
        handlers.add(LocalVideoSearchHandler(eventBus, this))
    }

    override fun getHandlers(): Iterable<IHostedHandler> {
        return handlers
    }
}
