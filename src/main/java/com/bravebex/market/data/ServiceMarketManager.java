/*
 * Loads app lists and app details on background threads in response to MarketRequestEvent, and
 * reports progress and results as events on the default EventBus. onEvent dispatches to loadList,
 * for the plain or featured list, or to loadDetails. Each load posts a start event, fetches over
 * the network and posts a final event. Three thread fields, one per kind of load, are shared
 * between the caller and the workers: they stop duplicate list loads, let a new details load
 * replace an old one, and let dismiss interrupt everything.
 */
package com.bravebex.market.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravebex.market.events.MarketDetailsEvent;
import com.bravebex.market.events.MarketListEvent;
import com.bravebex.market.events.MarketRequestEvent;

import de.greenrobot.event.EventBus;

import in.bravebex.common.services.IHostedHandler;
import in.bravebex.common.utils.HLog;
import in.bravebex.social.services.network.QueryResult;
import in.bravebex.social.services.network.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ServiceMarketManager implements IHostedHandler {
    private static final String TAG = ServiceMarketManager.class.getSimpleName();

    private EventBus eventBus = EventBus.getDefault();

    /**
     * type 0 loads the plain list, 1 the featured list and 2 the details of one app
     */
    public void onEvent(MarketRequestEvent event) {
        switch (event.type) {
            case 0:
                loadList(event.params, false);
                break;
            case 1:
                loadList(event.params, true);
                break;
            case 2:
                loadDetails(event.params);
                break;
        }
    }

    @Override
    public boolean isSticky() {
        return false;
    }

    private Thread listThread = null;
    private Thread featuredListThread = null;
    private Thread detailsThread = null;

    /**
     * Interrupts any live worker and clears all three fields. A details worker then finds it is no
     * longer current and posts no result, while a list worker still posts its final event.
     */
    public void dismiss() {
        HLog.debug(TAG, "dismiss");
        try {
            if (listThread != null && listThread.isAlive()) {
                listThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        listThread = null;

        try {
            if (featuredListThread != null && featuredListThread.isAlive()) {
                featuredListThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        featuredListThread = null;

        try {
            if (detailsThread != null && detailsThread.isAlive()) {
                detailsThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        detailsThread = null;
    }

    public void loadList(Bundle arguments, boolean featured) {
        // Each kind runs at most once at a time: a plain load starts only when no plain worker is
        // alive, and a featured load only when no featured worker is alive. Otherwise the request
        // is dropped. The two kinds may run together.
        if ((listThread == null || !listThread.isAlive() || featured) &&
                (featuredListThread == null || !featuredListThread.isAlive() || !featured)) {
            if (featured) {
                featuredListThread = createListThread(arguments, true);
                featuredListThread.start();
            } else {
                listThread = createListThread(arguments, false);
                listThread.start();
            }
        }
    }

    private Thread createListThread(final Bundle arguments, final boolean featured) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // Status 0 announces the start. The final event uses 1 with the list and the
                // total, or 2 when result is null.
                eventBus.post(new MarketListEvent(0, featured));
                int index = 0;
                int total = -1;
                ArrayList<ShortAppInfo> result = new ArrayList<>();

                String query = arguments.getString("query", "");
                String fields = arguments.getString("fields", "_id,title,developer,score,free,icon,rating");
                try {
                    Bundle headers = new Bundle(2);
                    headers.putString("Content-type", "application/json");
                    do {
                        // Pages of 500 are requested one after another with a zero-based index,
                        // which buildListUrl turns into page index+1.
                        QueryResult response = Tools.fetchData(
                                MarketConstants.buildListUrl(null, fields,
                                        featured ? "collections:$in:featured" : null, query.trim(), index, 500),
                                null,
                                headers);

                        // an empty page ends loading and keeps what has been loaded so far
                        if (TextUtils.isEmpty(response.body)) {
                            break;
                        }

                        if (total == -1) {
                            // The total comes from the first page's X-Total-Count header. A
                            // missing or non-numeric header throws, and the catch turns that into
                            // a null result.
                            total = Integer.valueOf(response.getHeader("X-Total-Count"));
                        }

                        ArrayList<ShortAppInfo> list = parseAppList(response.body);
                        if (list != null && !list.isEmpty()) {
                            result.addAll(list);
                            index++;
                            // Loading stops once the collected count reaches the total. For
                            // example, a total of 1200 reaches 500, 1000 and then 1200, ending
                            // after the third page.
                            if (result.size() >= total) {
                                break;
                            }
                        } else {
                            // An empty page ends loading with what was already collected, but a
                            // page that fails to parse discards everything, including the earlier
                            // pages.
                            if (list == null) {
                                result = null;
                            }
                            break;
                        }
                    } while (true);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
                eventBus.post(new MarketListEvent(
                        result == null
                                ? 2
                                : 1,
                        result,
                        total, featured));
                // The field is cleared only if it still points at this worker, so a newer load
                // started after dismiss keeps its own reference.
                if (featured) {
                    if (featuredListThread == Thread.currentThread()) featuredListThread = null;
                } else if (listThread == Thread.currentThread()) {
                    listThread = null;
                }
            }
        });
    }

    /**
     * Returns an empty list for "[]" and null when the text is not a JSON array of objects, which
     * createListThread treats as status 2.
     */
    private ArrayList<ShortAppInfo> parseAppList(String json) {
        ArrayList<ShortAppInfo> appList = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            final int count = array.length();
            for (int i = 0; i < count; i++) {
                ShortAppInfo shortAppInfo = new ShortAppInfo(array.getJSONObject(i));
                appList.add(shortAppInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            appList = null;
        }
        return appList;
    }

    /**
     * A new details request always replaces the previous one: the old worker is interrupted, and
     * the field then points at the new thread.
     */
    public void loadDetails(final Bundle arguments) {
        try {
            if (detailsThread != null && detailsThread.isAlive()) {
                detailsThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        detailsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppInfo result = null;
                eventBus.post(new MarketDetailsEvent(0));
                String packageName = arguments.getString("packageName");
                String locale = arguments.getString("locale");
                // result stays null when packageName is empty, the body is empty or the fetch
                // throws. Parse errors inside GoogleAppExtractor are caught there and give a
                // partly filled AppInfo.
                if (!TextUtils.isEmpty(packageName)) {
                    try {
                        String url = MarketConstants.buildDetailsUrl(packageName, locale);
                        Bundle headers = new Bundle(2);
                        headers.putString("Content-type", "application/json");
                        QueryResult response = Tools.fetchData(
                                url,
                                null,
                                headers);

                        if (!TextUtils.isEmpty(response.body)) {
                            result = GoogleAppExtractor.parse(response.body);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = null;
                    }
                }
                // Only the current worker posts its result, so a replaced or dismissed load emits
                // its start event but never a final one.
                if (Thread.currentThread() == detailsThread) {
                    eventBus.post(new MarketDetailsEvent(result));
                    detailsThread = null;
                }
            }
        });
        detailsThread.start();
    }

}
