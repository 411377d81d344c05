/*
 * Carries the result of an app-details request, a status code plus the app's info, which the
 * status-only constructor leaves null.
 */
package com.bravebex.market.events;

import com.bravebex.market.data.AppInfo;

public class MarketDetailsEvent {
	public final int status;
	public final AppInfo appInfo;

	public MarketDetailsEvent(int status) {
		this.status = status;
		this.appInfo = null;
	}

	/**
	 * status is 1 when appInfo is non-null, otherwise 2.
	 */
	public MarketDetailsEvent(AppInfo appInfo) {
		this.appInfo = appInfo;
		this.status = (appInfo != null) ? 1 : 2;
	}
}
