/*
 * Fetches recommended resources for a given resource and reports them through an event bus. A
 * RecommendationsRequestEvent delivered to onEvent hands the resource id and count to
 * requestRecommendations, which queues a Runnable through the base handler's execute. The Runnable
 * sends an authorized GET to the API's recommendations path, parses the JSON array body into
 * RecommendationItem objects and posts a RecommendationsReceivedEvent. That event carries status 1
 * and the list on success, or status 2 and null when anything inside throws.
 */
package in.bravebex.youtube.service;

import de.greenrobot.event.EventBus;

import in.bravebex.common.framework.security.ISecurityToken;
import in.bravebex.common.utils.Constants;
import in.bravebex.common.utils.HLog;
import in.bravebex.social.services.AuthorizedApiBaseHandler;
import in.bravebex.social.services.network.ApiRequestBuilder;
import in.bravebex.social.services.network.QueryResult;
import in.bravebex.youtube.events.RecommendationsReceivedEvent;
import in.bravebex.youtube.events.RecommendationsRequestEvent;
import in.bravebex.youtube.service.data.RecommendationItem;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;

public class RecommendationApiHandler extends AuthorizedApiBaseHandler {
    private static final String tag = RecommendationApiHandler.class.getSimpleName();

    /**
     * The default bus is replaced by the constructor argument, so results go to whichever bus the
     * caller passes in.
     */
    private EventBus eventBus = EventBus.getDefault();

    public RecommendationApiHandler(ExecutorService executor, EventBus eventBus) {
        super(executor);
        this.eventBus = eventBus;
    }

    /**
     * greenrobot EventBus calls methods named onEvent on registered subscribers; here it only
     * forwards the event's fields.
     */
    public void onEvent(RecommendationsRequestEvent event) {
        requestRecommendations(event.getResourceId(), event.getItemsCount());
    }

    public void requestRecommendations(final String resourceId, final int itemsCount) {
        // The request, parsing and posting all run inside this Runnable, and every exception
        // inside it ends in a status-2 event rather than reaching the caller.
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The token may be null, in which case no access token is set; the log records
                    // only whether one exists, not its value.
                    ISecurityToken profileToken = getSecurityToken();
                    HLog.debug(tag, "getRecommendations, resourceId: " + resourceId + " profileToken: " + (profileToken == null ? "none" : "present"));
                    // For example, resourceId "abc" and itemsCount 10 give the query
                    // type=resources, number=10, currentVideoId=abc and the fixed fields list.
                    final QueryResult queryResult = ApiRequestBuilder.create(Constants.getApiUrl())
                            .addPathSegment("recommendations")
                            .setAccessToken(profileToken == null ? null : profileToken.getToken())
                            .putQueryParam("type", "resources")
                            .putQueryParam("number", String.valueOf(itemsCount))
                            .putQueryParam("currentVideoId", resourceId)
                            .putQueryParam("fields", "score,title,icon,created,metaTags")
                            .setMethod("GET")
                            .setJsonContentType()
                            .execute();

                    // The null body is only logged here. Passing null to the JSONArray constructor
                    // below throws, and the catch turns that into a status-2 event.
                    if (queryResult.body == null) {
                        HLog.warn(tag, "requested recommendations data is empty");
                    }
                    final ArrayList<RecommendationItem> result = parseRecommendations(queryResult.body);
                    // Status 1 marks success; the list may be empty if the server returned [].
                    eventBus.post(new RecommendationsReceivedEvent(1, result));
                } catch (Exception e) {
                    HLog.warn(tag, "Error in getRecommendations: " + e.getMessage());
                    // Status 2 comes with a null list, so subscribers must check the status before
                    // touching the items.
                    eventBus.post(new RecommendationsReceivedEvent(2, null));
                }
            }
        });
    }

    /**
     * The body must be a top-level JSON array of objects. A non-array body, or any element that is
     * not an object or fails RecommendationItem.fromJson, throws and discards the whole batch.
     */
    private static ArrayList<RecommendationItem> parseRecommendations(String queryResult) throws JSONException, ParseException {
        final JSONArray json = new JSONArray(queryResult);
        final int itemsCount = json.length();
        final ArrayList<RecommendationItem> items = new ArrayList<>(itemsCount);
        for (int i = 0; i < itemsCount; i++) {
            items.add(RecommendationItem.fromJson(json.getJSONObject(i)));
        }
        return items;
    }
}
