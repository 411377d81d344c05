package com.bravebex.vrapps.events;

/**
 * asks for the market to be opened. source is the canonical name of the scene that asks, tab the
 * market tab to show (0 all apps, 1 featured)
 */
public class OpenMarketEvent {
    public final String source;
    public final int tab;

    public OpenMarketEvent(String source, int tab) {
        this.source = source;
        this.tab = tab;
    }
}
