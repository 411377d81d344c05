/*
 * Base for bridges that page through and search a server's "resources" listing. Each request
 * builds a URL from the base URL plus options taken from the Bundle, fetches it on the executor,
 * parses the JSON array into item descriptions and posts list-state events that carry the same
 * Bundle. Search tops up a short server result with items from the subclass's queryVideos, merged
 * by item value so that server entries keep their order. Both requests write "count" back into the
 * Bundle for listeners to read. After dismiss, requests are dropped without posting any event.
 */
package in.bravebex.youtube.service.bridges;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.HLog;
import in.bravebex.social.data.SocialConstants;
import in.bravebex.social.services.network.QueryResult;
import in.bravebex.social.services.network.Tools;
import in.bravebex.youtube.events.RemoteVideoListStateChangedEvent;
import in.bravebex.youtube.service.data.RemoteVideoItemDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerApiBridge implements IRemoteVideoSourceApiBridge {
    private static final String logTag = ServerApiBridge.class.getSimpleName();

    protected EventBus eventBus;
    protected ExecutorService executor;

    public ServerApiBridge(EventBus eventBus, ExecutorService executor) {
        this.eventBus = eventBus;
        this.executor = executor;
    }

    @Override
    public void loadResourcePage(final Bundle args) {
        execute(new Runnable() {
            @Override
            public void run() {
                // A default of -1 means the key was absent, and the matching query parameter is
                // then left out.
                int pageSize = args.getInt("per_page", -1);
                int pageIndex = args.getInt("page", -1);
                // "-score" is used only when the key is absent; an explicit empty string skips the
                // sort parameter entirely.
                String sort = args.getString("sort", "-score");
                String filter = args.getString("filter");
                String fields = args.getString("fields");
                String query = args.getString("query");
                String reactions = args.getString("reactions");
                // -1 when not given, otherwise 1 / 0 for true / false
                int trending = (args.containsKey("trending") ? (args.getBoolean("trending") ? 1 : 0) : -1);
                eventBus.post(new RemoteVideoListStateChangedEvent(0, args));

                List<RemoteVideoItemDescription> items = null;
                // Stays -1 when the fetch fails or the body is empty, and is then sent as the
                // total in the final event.
                int totalCount = -1;

                try {
                    Uri.Builder builder = Uri.parse(SocialConstants.getBaseUrl()).buildUpon().appendPath("resources");

                    if (pageSize > 0) {
                        builder.appendQueryParameter("per_page", String.valueOf(pageSize));
                    }
                    // Example: a Bundle page of 2 is sent as page=3, and 0 is sent as page=1.
                    if (pageIndex >= 0) {
                        // server pages start at 1
                        pageIndex++;
                        builder.appendQueryParameter("page", String.valueOf(pageIndex));
                    }
                    if (!TextUtils.isEmpty(sort)) {
                        builder.appendQueryParameter("sort", sort);
                    }
                    if (!TextUtils.isEmpty(filter)) {
                        builder.appendQueryParameter("filter", filter);
                    }
                    if (!TextUtils.isEmpty(fields)) {
                        builder.appendQueryParameter("fields", fields);
                    }
                    if (!TextUtils.isEmpty(reactions)) {
                        builder.appendQueryParameter("reactions", reactions);
                    }
                    if (trending >= 0) {
                        // Sends the literal text "true" or "false".
                        builder.appendQueryParameter("trending", String.valueOf(trending == 1));
                    }
                    if (!TextUtils.isEmpty(query)) {
                        builder.appendQueryParameter("q", query);
                    }
                    QueryResult result = Tools.fetchData(builder.build().toString(), null, null);
                    if (result != null && !TextUtils.isEmpty(result.body)) {
                        // The header must hold an integer; anything else throws
                        // NumberFormatException, which the catch below takes, so the page is
                        // reported failed even though a body arrived.
                        totalCount = Integer.valueOf(result.getHeader("X-Total-Count"));
                        args.putInt("count", Integer.valueOf(result.getHeader("X-Total-Count")));
                        items = parseItems(result.body);
                    }
                } catch (Exception e) {
                    HLog.error(logTag, e);
                }

                // Failure means the fetch threw, the body was empty, or the body was not a JSON
                // array; an empty array still gives loaded with an empty list.
                eventBus.post(new RemoteVideoListStateChangedEvent(items == null ? 2 : 1,
                        args, items, totalCount));
            }
        });
    }

    @Override
    public void searchResources(final Bundle args) {
        // Applies the same guard as execute, so after dismiss no event is posted.
        if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String query = args.getString("query");

                    if (TextUtils.isEmpty(query)) {
                        // An empty query fails at once without a loading event.
                        eventBus.post(new RemoteVideoListStateChangedEvent(2, args));
                    } else {
                        int pageSize = args.getInt("per_page", -1);
                        String sort = args.getString("sort", "-score");
                        int filterType = args.getInt("type", -1);
                        String filter = args.getString("filter");
                        String fields = args.getString("fields");
                        String tag = args.getString("tag");
                        // The target number of results, also the limit handed to mergeLists.
                        // Example: per_page 20 gives 20, while a missing or zero per_page gives
                        // 100.
                        int count = pageSize > 0 ? pageSize : 100;
                        eventBus.post(new RemoteVideoListStateChangedEvent(0, args));

                        List<RemoteVideoItemDescription> items = null;

                        try {
                            Uri.Builder builder = Uri.parse(SocialConstants.getBaseUrl()).buildUpon().appendPath("resources");
                            if (pageSize > 0) {
                                builder.appendQueryParameter("per_page", String.valueOf(pageSize));
                            }
                            if (!TextUtils.isEmpty(sort)) {
                                builder.appendQueryParameter("sort", sort);
                            }
                            if (!TextUtils.isEmpty(filter)) {
                                builder.appendQueryParameter("filter", filter);
                            }
                            if (!TextUtils.isEmpty(fields)) {
                                builder.appendQueryParameter("fields", fields);
                            }
                            if (!TextUtils.isEmpty(query)) {
                                builder.appendQueryParameter("q", query);
                            }
                            QueryResult result = Tools.fetchData(builder.build().toString(), null, null);
                            if (result != null && !TextUtils.isEmpty(result.body)) {
                                items = parseItems(result.body);
                            }
                        } catch (Exception e) {
                            HLog.error(logTag, e);
                        }

                        // too few server results: fill up from the video source
                        if (items == null || items.size() < count) {
                            // The subclass is asked for the full count rather than only the
                            // shortfall, and mergeLists then trims the result. Example: 30 server
                            // items and a count of 100 ask the source for 100 items and keep at
                            // most 100 after the merge.
                            List<RemoteVideoItemDescription> localItems = queryVideos(query, count, filterType, tag);
                            items = mergeLists(items, localItems, count);
                        }

                        if (items != null) {
                            // The count written back is the number of items actually delivered,
                            // not a server total, and it is also passed on as the event's total.
                            int requestedMaxResults = items.size();
                            args.putInt("count", requestedMaxResults);
                            eventBus.post(new RemoteVideoListStateChangedEvent(1, args, items, requestedMaxResults));
                        } else {
                            // Reached only when both the server and the subclass produced no list.
                            args.putInt("count", 0);
                            eventBus.post(new RemoteVideoListStateChangedEvent(2, args));
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns null only when the whole body is not a JSON array. An element that fails, for
     * example one without "_id", is logged and skipped, so the list can be shorter than the array.
     * Each item's extras hold the full JSON object converted to a Bundle.
     */
    private List<RemoteVideoItemDescription> parseItems(String json) {
        List<RemoteVideoItemDescription> items = null;
        try {
            JSONArray jsonItems = new JSONArray(json);
            items = new ArrayList<RemoteVideoItemDescription>();

            int length = jsonItems.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    RemoteVideoItemDescription item = new RemoteVideoItemDescription();
                    // optString gives an empty string for a missing icon or title rather than
                    // failing the element.
                    item.setThumbnailUrl(jsonItem.optString("icon"));
                    item.setTitle(jsonItem.optString("title"));
                    item.parseSpec(jsonItem.getString("_id"));
                    item.setExtras(Tools.jsonToBundle(jsonItem, null));
                    items.add(item);
                } catch (Exception e) {
                    HLog.error(logTag, e);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    // Appends items of list2 missing from list1; duplicates update title and thumbnail of the list1 item.
    private List<RemoteVideoItemDescription> mergeLists(List<RemoteVideoItemDescription> list1, List<RemoteVideoItemDescription> list2, int count) {
        List<RemoteVideoItemDescription> list = null;

        if (list1 != null && list2 != null) {
            // A copy, so list1 keeps its own length, although duplicates below still update
            // list1's item objects in place.
            list = new ArrayList<RemoteVideoItemDescription>(list1);
            Map<String, RemoteVideoItemDescription> map = new HashMap<String, RemoteVideoItemDescription>();
            for (RemoteVideoItemDescription item : list1) {
                // Items are keyed by getValue; when two list1 items share a value, the later one
                // is the one updated.
                map.put(item.getValue(), item);
            }
            // The limit check uses only list1's length, and additions beyond count are cut by the
            // trim at the end. Example: list1 has 30 items, count is 100 and list2 has 100 new
            // items; the list grows to 130 and is then cut to 100.
            int size = list.size();
            for (RemoteVideoItemDescription item2 : list2) {
                // A count of zero or less means no limit.
                if (count <= 0 || size < count) {
                    RemoteVideoItemDescription item1 = map.get(item2.getValue());
                    if (item1 == null) {
                        list.add(item2);
                    } else {
                        item1.setTitle(item2.getTitle());
                        item1.setThumbnailUrl(item2.getThumbnailUrl());
                    }
                } else {
                    break;
                }
            }
        } else {
            // Only one list is non-null here, and it is returned as is, without deduplication,
            // before the trim below.
            if (list1 != null) list = list1;
            if (list2 != null) list = list2;
        }

        if (count > 0 && list != null && list.size() > count) {
            // subList returns a view backed by the merged list, not a separate copy.
            list = list.subList(0, count);
        }

        return list;
    }

    /**
     * The subclass supplies the fallback results for searchResources; a null return leaves the
     * server list as it is in mergeLists.
     */
    protected abstract List<RemoteVideoItemDescription> queryVideos(String string, int count, int filterType, String tag);

    @Override
    public void dismiss() {
        HLog.debug(logTag, "dismiss");
        try {
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor = null;
    }

    /**
     * Protected so that subclass requests share the same guard and are dropped after dismiss.
     */
    protected void execute(Runnable runnable) {
        if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
            executor.execute(runnable);
        }
    }
}
