package com.bravebex.market.data;

import de.greenrobot.event.EventBus;

import in.bravebex.common.services.HostService;
import in.bravebex.common.services.IHostedHandler;

import java.util.Collections;

/**
 * started service that answers MarketRequestEvent on the default EventBus through a
 * ServiceMarketManager, whose running loads are interrupted when the service stops
 */
public class MarketService extends HostService {
    private final ServiceMarketManager manager = new ServiceMarketManager();

    public MarketService() {
        super(EventBus.getDefault());
    }

    @Override
    protected Iterable<IHostedHandler> getHandlers() {
        return Collections.<IHostedHandler>singletonList(manager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        manager.dismiss();
    }
}
