package com.bravebex.market.events;

import com.bravebex.market.data.AppInfo;

public class MarketDetailsEvent {
	public final int kind;
	public final AppInfo appInfo;

	public MarketDetailsEvent(int kind) {
		this.kind = kind;
		this.appInfo = null;
	}

	/**
	 * kind is 1 when appInfo is non-null, otherwise 2.
	 */
	public MarketDetailsEvent(AppInfo appInfo) {
		this.appInfo = appInfo;
		this.kind = (appInfo != null) ? 1 : 2;
	}
}
