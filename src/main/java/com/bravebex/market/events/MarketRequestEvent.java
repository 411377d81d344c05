/*
 * AppsFragment posts type 1 in search mode and 0 otherwise, with any query in params.
 */
package com.bravebex.market.events;

import android.os.Bundle;

public class MarketRequestEvent {
	public final int type;
	public final Bundle params;

	public MarketRequestEvent(int type, Bundle params) {
		this.type = type;
		this.params = params;
	}
}
