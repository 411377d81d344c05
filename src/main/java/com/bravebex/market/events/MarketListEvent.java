/*
 * Carries the result of a list request: status, apps and position. The searchResults flag lets
 * AppsFragment ignore lists meant for the other mode.
 */
package com.bravebex.market.events;

import com.bravebex.market.data.ShortAppInfo;

import java.util.ArrayList;

public class MarketListEvent {
	public final int status;
	public final ArrayList<ShortAppInfo> apps;
	public final int position;
	public boolean searchResults;

	public MarketListEvent(int status, boolean searchResults) {
		this.status = status;
		this.apps = null;
		// -1 marks that a status-only event carries no list position.
		this.position = -1;
		this.searchResults =searchResults;
	}

	public MarketListEvent(int status, ArrayList<ShortAppInfo> apps, int position, boolean searchResults) {
		this.status = status;
		this.apps = apps;
		this.position = position;
		this.searchResults =searchResults;
	}
}
