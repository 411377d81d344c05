/*
 * Turns social request events into authenticated HTTP calls against the social API and reports
 * each outcome back on the same EventBus. A SocialRequestEvent arrives through onEvent, which
 * hands the work to the inherited execute with a request-type code and a Bundle payload. That code
 * selects one of the request methods. Most of those methods follow the same cycle: they read the
 * security token, post a LOADING event, build the URL and headers, fetch, and parse the JSON body
 * with the private parse helpers. They then post a matching event with LOADED or FAILED status, so
 * subscribers see at least two posts for most requests.
 */
package in.bravebex.social.services;

import android.os.Bundle;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.framework.security.ISecurityToken;
import in.bravebex.common.utils.Constants;
import in.bravebex.common.utils.HLog;
import in.bravebex.social.data.SocialConstants;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.events.SocialBaseEvent;
import in.bravebex.social.events.SocialCommentsEvent;
import in.bravebex.social.events.SocialCommentsTimelineEvent;
import in.bravebex.social.events.SocialEventsEvent;
import in.bravebex.social.events.SocialFriendsEvent;
import in.bravebex.social.events.SocialProfileEvent;
import in.bravebex.social.events.SocialReactionEvent;
import in.bravebex.social.events.SocialReactionsEvent;
import in.bravebex.social.events.SocialRequestEvent;
import in.bravebex.social.events.SocialResourcesEvent;
import in.bravebex.social.events.SocialSendResourceResultEvent;
import in.bravebex.social.events.SocialSummaryReactionsEvent;
import in.bravebex.social.model.EventItem;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.model.ResourceItem;
import in.bravebex.social.model.SummaryReactionItem;
import in.bravebex.social.model.TimelineIntervalItem;
import in.bravebex.social.services.network.ApiRequestBuilder;
import in.bravebex.social.services.network.QueryResult;
import in.bravebex.social.services.network.Tools;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every result is published on the injected bus, not returned to the caller, so the request
 * methods are all void and callers learn of progress only by subscribing to the event types below.
 */
public class SocialApiHandler extends AuthorizedApiBaseHandler{

    private static final String logTag = SocialApiHandler.class.getSimpleName();
    /**
     * Shared by every request method for both progress and result posts; the same bus is expected
     * to carry the incoming SocialRequestEvent that onEvent receives.
     */
    private final EventBus eventBus;

    /**
     * The executor goes to the base handler, which supplies execute and getSecurityToken; this
     * class keeps only the bus.
     */
    public SocialApiHandler(ExecutorService executorService, EventBus eventBus) {
        super(executorService);
        this.eventBus = eventBus;
    }

    /**
     * Each request is handed to execute inside a Runnable rather than run inline. The switch maps
     * request-type codes to the request methods, passing the event's payload Bundle through
     * unchanged. Codes 4 and 5 share requestActionReaction and differ only in the HTTP method,
     * POST or DELETE. A code with no case, such as 1, falls out of the switch and no event is
     * posted for it.
     */
    @SuppressWarnings("unused")
    public void onEvent(final SocialRequestEvent event) {
        execute(new Runnable() {
            @Override
            public void run() {
                switch (event.getRequestType()) {
                    case 0:
                        requestProfile(event.getPayload());
                        break;
                    case 2:
                        requestFriends(event.getPayload());
                        break;
                    case 3:
                        requestReactionsSummary(event.getPayload());
                        break;
                    case 4:
                        requestActionReaction(event.getPayload(), "POST");
                        break;
                    case 5:
                        requestActionReaction(event.getPayload(), "DELETE");
                        break;
                    case 6:
                        requestEvents(event.getPayload());
                        break;
                    case 7:
                        requestResources(event.getPayload());
                        break;
                    case 8:
                        requestReactions(event.getPayload());
                        break;
                    case 9:
                        requestFeedback(event.getPayload());
                        break;
                    case 10:
                        requestCommentsTimeline(event.getPayload());
                        break;
                    case 11:
                        requestComments(event.getPayload());
                        break;
                    case 12:
                        requestSendResource(event.getPayload());
                        break;
                    case 13:
                        requestAvailableUsers(event.getPayload());
                        break;
                }
            }
        });
    }

    /**
     * Fetches one user profile, "me" by default, and posts SocialProfileEvent LOADING, then LOADED
     * with the parsed item or FAILED. For the current user it also posts a sticky
     * AuthenticatedEvent, so late subscribers still see the latest authentication state. That
     * sticky event is moved past LOADING only in the missing-token branch; the fetch branch posts
     * only the profile event.
     */
    public void requestProfile(Bundle params){
        int status;
        ProfileItem responseItem = null;
        ISecurityToken token = getSecurityToken();
        // A missing "userId" key means the signed-in user, and only that literal "me" value
        // triggers the authentication events and the token requirement.
        String userId = params.getString("userId", "me");
        boolean currentUserRequest = "me".equals(userId);
        String fields = params.getString("fields", "email,username,firstName,lastName,accessToken,facebookToken");
        eventBus.post(new SocialProfileEvent(SocialBaseEvent.STATUS_LOADING, params));
        // Sticky posting replaces any earlier AuthenticatedEvent held by the bus, so the LOADING
        // state stays visible until a later sticky post changes it.
        if(currentUserRequest) {
            eventBus.postSticky(new AuthenticatedEvent(SocialBaseEvent.STATUS_LOADING, params));
        }
        // Another user's profile may be fetched without a token, since the Authorization header
        // below is added only when a token exists; only a "me" request fails early here.
        if (currentUserRequest && token == null) {
            status = SocialBaseEvent.STATUS_FAILED;
            eventBus.post(new SocialProfileEvent(status, params));
            eventBus.postSticky(new AuthenticatedEvent(SocialBaseEvent.STATUS_FAILED, params));
            HLog.debug(logTag, "hasn't token");
        } else {
            try {
                Bundle headers = new Bundle(2);
                headers.putString("Content-type", "application/json");
                if(token != null) {
                    headers.putString("Authorization", "Bearer " + token.getToken());
                }
                String url = SocialConstants.buildUserUrl(userId, fields);
                QueryResult result = Tools.fetchData(url, null, headers);
                HLog.debug(logTag, "profile, url: " + url + ", result: " + result);
                // A null result or an empty body leaves responseItem null, and parseProfile
                // returns null on malformed JSON, so each of these cases ends as FAILED below.
                if (result != null && !TextUtils.isEmpty(result.body)) {
                    responseItem = parseProfile(result.body);
                }
            } catch (Exception e) {
                e.printStackTrace();
                HLog.error(logTag, e.toString());
            }
            status = responseItem != null ? SocialBaseEvent.STATUS_LOADED : SocialBaseEvent.STATUS_FAILED;

            eventBus.post(new SocialProfileEvent(status, params, responseItem));
        }
    }

    /**
     * Lists friends of a user, "me" by default, with optional sort, filter and paging. Unlike
     * requestProfile, a token is required for every user ID.
     */
    public void requestFriends(Bundle params){
        int status;
        ArrayList<ProfileItem> responseItems = null;
        String userId = params.getString("userId", "me");
        String sort = params.getString("sort", null);
        String fields = params.getString("fields", "email,username,firstName,lastName,accessToken");
        String filter = params.getString("filter", null);
        // A page or per_page value of -1 marks the value as absent; how that reaches the URL
        // depends on SocialConstants.buildFriendsUrl.
        int page = params.getInt("page", -1);
        int pageSize = params.getInt("per_page", -1);
        ISecurityToken token = getSecurityToken();
        // This check runs before LOADING is posted, so a subscriber can receive FAILED with no
        // preceding LOADING event.
        if(token == null || TextUtils.isEmpty(token.getToken())) {
            eventBus.post(new SocialFriendsEvent(SocialBaseEvent.STATUS_FAILED, params));
            return;
        }
        eventBus.post(new SocialFriendsEvent(SocialBaseEvent.STATUS_LOADING, params));
        try {
            Bundle headers = new Bundle(2);
            headers.putString("Content-type", "application/json");
            headers.putString("Authorization", "Bearer " + token.getToken());

            String url = SocialConstants.buildFriendsUrl(userId, sort, fields, filter, page, pageSize);
            QueryResult result = Tools.fetchData(url, null, headers);

            HLog.debug(logTag, "requestFriends, url: " + url + ", result: " + result);
            // parseProfiles returns an empty list, not null, when the body is not a JSON array. A
            // non-empty body that fails to parse therefore still reports LOADED with zero friends.
            if (result != null && !TextUtils.isEmpty(result.body)) {
                responseItems = parseProfiles(result.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(logTag, e.toString());
        }

        status = responseItems != null ? SocialBaseEvent.STATUS_LOADED : SocialBaseEvent.STATUS_FAILED;

        eventBus.post(new SocialFriendsEvent(status, params, responseItems));
    }

    /**
     * Lists users through ApiRequestBuilder instead of a SocialConstants URL builder. Results are
     * published as SocialFriendsEvent, the same type requestFriends uses, so subscribers tell the
     * two apart by the params bundle they carry.
     */
    public void requestAvailableUsers(Bundle params) {
        int status;
        ArrayList<ProfileItem> items = null;

        try {
            ISecurityToken token = getSecurityToken();
            // The token check sits inside the try but returns before LOADING; this method never
            // posts a LOADING event at all.
            if(token == null || TextUtils.isEmpty(token.getToken())) {
                eventBus.post(new SocialFriendsEvent(SocialBaseEvent.STATUS_FAILED, params));
                return;
            }
            HLog.debug(logTag, "requestAvailableUsers, profileToken: "+token);
            // putQueryParamIfPresent is used for the optional filter and sort. The fields
            // parameter is always sent, falling back to the same default list used by
            // requestFriends.
            QueryResult result = ApiRequestBuilder.create(Constants.getApiUrl())
                    .addPathSegment("users")
                    .setAccessToken(token.getToken())
                    .putQueryParamIfPresent("filter", params.getString("filter", null))
                    .putQueryParam("fields", params.getString("fields", "email,username,firstName,lastName,accessToken"))
                    .putQueryParamIfPresent("sort", params.getString("sort", null))
                    .setMethod("GET")
                    .setJsonContentType()
                    .execute();

            // A null body is only logged here; the call below still runs, and any exception it
            // raises is caught, leaving items null so the status becomes FAILED.
            if(result.body == null) {
                HLog.error(logTag, "requested user list is empty");
            }
            items = parseProfiles(result.body);
        } catch (Exception e) {
            // The exception message is logged, and control still reaches the final post so a
            // result event is always sent.
            HLog.error(logTag, "Error in " + "requestAvailableUsers" + ": " + e.getMessage());
        }

        status = items != null ? SocialBaseEvent.STATUS_LOADED : SocialBaseEvent.STATUS_FAILED;
        eventBus.post(new SocialFriendsEvent(status, params, items));
    }

    /**
     * Loads an activity feed for a user, newest first by default ("-created"). The "scope" value
     * decides whether a token is needed.
     */
    public void requestEvents(Bundle params){
        HLog.debug(logTag, "requestEvents");
        ISecurityToken profileToken = getSecurityToken();
        HLog.debug(logTag, "requestEvents,  profileToken: " + profileToken);

        int scope = params.getInt("scope", 0);
        // Scope 0, the default, may be requested anonymously. Any other scope without a token
        // fails before LOADING is posted.
        if(profileToken == null && scope != 0) {
            eventBus.post(new SocialEventsEvent(SocialBaseEvent.STATUS_FAILED, params));
            return;
        }

        String userId = params.getString("userId", "me");

        String sort = params.getString("sort", "-created");
        String fields = params.getString("fields", "type,payload,created_ts,creator");
        String filter = params.getString("filter", null);
        int page = params.getInt("page", -1);
        int pageSize = params.getInt("per_page", -1);
        eventBus.post(new SocialEventsEvent(SocialBaseEvent.STATUS_LOADING, params));
        ArrayList<EventItem> responseItems = null;
        // The total count comes from the X-Total-Count response header rather than the list size,
        // so it can exceed the page returned; it stays 0 on failure.
        int responseTotalCount = 0;

        try {
            Bundle headers = new Bundle(2);
            headers.putString("Content-type", "application/json");
            if(profileToken != null && !TextUtils.isEmpty(profileToken.getToken())) {
                headers.putString("Authorization", "Bearer " + profileToken.getToken());
            }
            String url = SocialConstants.buildEventsUrl(userId, sort, fields, filter, page, pageSize, scope);
            HLog.debug(logTag, "requestEvents, url: " + url);
            QueryResult result = Tools.fetchData(url, null, headers);

            // Both X-Server-Time and X-Total-Count must be present and numeric. A missing header
            // makes Long.valueOf or Integer.valueOf throw, the catch swallows it, and the request
            // ends as FAILED even with a valid body.
            if (result != null && !TextUtils.isEmpty(result.body)) {
                // The local time is sampled after the response arrives, so network latency is
                // folded into the clock offset.
                long timestamp = System.currentTimeMillis();
                long timestampFromServer = Long.valueOf(result.getHeader("X-Server-Time"));
                responseTotalCount = Integer.valueOf(result.getHeader("X-Total-Count"));
                // offset between the server clock and the local clock
                long timeDiff = timestampFromServer - timestamp;
                HLog.debug(logTag, "requestEvents: " + result.body);
                // timeDiff lets parseEvents map server creation times onto the device clock.
                // Example: server time 1,000,500 ms and local time 1,000,000 ms give timeDiff 500,
                // so an event with created_ts 1000 s becomes 1,000,000 − 500 = 999,500 ms local.
                responseItems = parseEvents(result.body, timeDiff);
            }
        } catch (Exception e) {
            HLog.error(logTag, e);
        }
        int status = responseItems != null ? SocialBaseEvent.STATUS_LOADED : SocialBaseEvent.STATUS_FAILED;
        eventBus.post(new SocialEventsEvent(status, params, responseItems, responseTotalCount));
    }

    /**
     * Searches resources with an optional free-text "query" plus sort, fields, filter and paging.
     * The token is optional here: without one the request goes out with no Authorization header.
     * No field defaults are applied, so absent keys pass null into the URL builder.
     */
    public void requestResources(Bundle params){
        HLog.debug(logTag, "requestResources");
        ISecurityToken profileToken = getSecurityToken();
        HLog.debug(logTag, "requestResources,  profileToken: " + profileToken);

        String sort = params.getString("sort", null);
        String fields = params.getString("fields", null);
        String filter = params.getString("filter", null);
        String query = params.getString("query", null);
        int page = params.getInt("page", -1);
        int pageSize = params.getInt("per_page", -1);
        eventBus.post(new SocialResourcesEvent(SocialBaseEvent.STATUS_LOADING, params));
        ArrayList<ResourceItem> responseItems = null;
        int responseTotalCount = 0;

        try {
            Bundle headers = new Bundle(2);
            headers.putString("Content-type", "application/json");
            if(profileToken != null && !TextUtils.isEmpty(profileToken.getToken())) {
                headers.putString("Authorization", "Bearer " + profileToken.getToken());
            }
            String url = SocialConstants.buildResourceSearchUrl(sort, fields, filter, page, pageSize, query);
            HLog.debug(logTag, "requestResources, url: " + url);
            QueryResult result = Tools.fetchData(url, null, headers);

            if (result != null && !TextUtils.isEmpty(result.body)) {
                long timestamp = System.currentTimeMillis();
                // Same header rules as requestEvents: both headers must parse or the whole result
                // is dropped to FAILED.
                long timestampFromServer = Long.valueOf(result.getHeader("X-Server-Time"));
                responseTotalCount = Integer.valueOf(result.getHeader("X-Total-Count"));
                long timeDiff = timestampFromServer - timestamp;
                HLog.debug(logTag, "requestResources: " + result.body);
                responseItems = parseResources(result.body, timeDiff);
            }
        } catch (Exception e) {
            HLog.error(logTag, e);
        }

        int status = responseItems != null ? SocialBaseEvent.STATUS_LOADED : SocialBaseEvent.STATUS_FAILED;
        eventBus.post(new SocialResourcesEvent(status, params, responseItems, responseTotalCount));
    }

    /**
     * Loads comments for one resource through the generic resource-items URL with the "comments"
     * item type. Comments are parsed as ResourceItem, the same model used for resource search
     * results.
     */
    public void requestComments(Bundle params){
        HLog.debug(logTag, "requestComments");
        ISecurityToken profileToken = getSecurityToken();
        String resourceId = params.getString("resourceid", null);
        HLog.debug(logTag, "requestComments, resourceId: "+resourceId+" profileToken: " + profileToken);

        ArrayList<ResourceItem> responseItems = null;
        int responseTotalCount = 0;

        // The resource ID key is lowercase "resourceid"; an empty or absent value fails before
        // LOADING is posted and before any network call.
        if(TextUtils.isEmpty(resourceId)) {
            eventBus.post(new SocialCommentsEvent(SocialBaseEvent.STATUS_FAILED, params));
            return;
        }

        String sort = params.getString("sort", null);
        String fields = params.getString("fields", null);
        String filter = params.getString("filter", null);
        String query = params.getString("query", null);
        int page = params.getInt("page", -1);
        int pageSize = params.getInt("per_page", -1);

        eventBus.post(new SocialCommentsEvent(SocialBaseEvent.STATUS_LOADING, params));


        try {
            Bundle headers = new Bundle(2);
            headers.putString("Content-type", "application/json");
            if(profileToken != null && !TextUtils.isEmpty(profileToken.getToken())) {
                headers.putString("Authorization", "Bearer " + profileToken.getToken());
            }
            String url = SocialConstants.buildResourceItemsUrl(resourceId, "comments", sort, fields, filter, page, pageSize, query);
            HLog.debug(logTag, "requestComments, url: " + url);
            QueryResult result = Tools.fetchData(url, null, headers);

            if (result != null && !TextUtils.isEmpty(result.body)) {
                long timestamp = System.currentTimeMillis();
                long timestampFromServer = Long.valueOf(result.getHeader("X-Server-Time"));
                responseTotalCount = Integer.valueOf(result.getHeader("X-Total-Count"));
                long timeDiff = timestampFromServer - timestamp;
                HLog.debug(logTag, "requestComments: " + result.body);
                // Reuses parseResources, so each comment's payload holds every JSON field except
                // _id and created_ts.
                responseItems = parseResources(result.body, timeDiff);
            }
        } catch (Exception e) {
            HLog.error(logTag, e);
        }

        int status = responseItems != null ? SocialBaseEvent.STATUS_LOADED : SocialBaseEvent.STATUS_FAILED;
        eventBus.post(new SocialCommentsEvent(status, params, responseItems, responseTotalCount));
    }

    /**
     * Loads comments grouped into timeline intervals for one resource; "interval" defaults to 500
     * and is passed to the URL builder as is.
     */
    public void requestCommentsTimeline(Bundle params){
        HLog.debug(logTag, "requestCommentsTimeline");
        ISecurityToken profileToken = getSecurityToken();
        HLog.debug(logTag, "requestCommentsTimeline,  profileToken: " + profileToken);

        ArrayList<TimelineIntervalItem> responseItems = null;
        int responseTotalCount = 0;
        String resourceId = params.getString("resourceid", null);
        String fields = params.getString("fields", null);
        String filter = params.getString("filter", null);
        int page = params.getInt("page", -1);
        int pageSize = params.getInt("per_page", -1);
        int interval = params.getInt("interval", 500);

        // With no resource ID the fetch is skipped silently: no LOADING is posted, and the final
        // post reports FAILED with null items and a count of 0.
        if(!TextUtils.isEmpty(resourceId)) {
            eventBus.post(new SocialCommentsTimelineEvent(SocialBaseEvent.STATUS_LOADING, params));
            try {
                Bundle headers = new Bundle(2);
                headers.putString("Content-type", "application/json");
                if (profileToken != null && !TextUtils.isEmpty(profileToken.getToken())) {
                    headers.putString("Authorization", "Bearer " + profileToken.getToken());
                }
                String url = SocialConstants.buildResourceCommentsTimelineUrl(resourceId, fields, filter, page, pageSize, interval);
                HLog.debug(logTag, "requestCommentsTimeline, url: " + url);
                QueryResult result = Tools.fetchData(url, null, headers);

                if (result != null && !TextUtils.isEmpty(result.body)) {
                    long timestamp = System.currentTimeMillis();
                    long timestampFromServer = Long.valueOf(result.getHeader("X-Server-Time"));
                    responseTotalCount = Integer.valueOf(result.getHeader("X-Total-Count"));
                    long timeDiff = timestampFromServer - timestamp;
                    HLog.debug(logTag, "requestCommentsTimeline: " + result.body);
                    // Each interval's nested items are parsed with the same timeDiff, so all
                    // comments in the response share one clock offset.
                    responseItems = parseTimelineIntervals(result.body, timeDiff);
                }
            } catch (Exception e) {
                HLog.error(logTag, e);
            }
        }

        int status = responseItems != null ? SocialBaseEvent.STATUS_LOADED : SocialBaseEvent.STATUS_FAILED;
        eventBus.post(new SocialCommentsTimelineEvent(status, params, responseItems, responseTotalCount));
    }

    /**
     * Loads reactions with optional sort, fields, filter and paging. No resource ID is read here,
     * so any narrowing must come through the filter value.
     */
    public void requestReactions(Bundle params){
        HLog.debug(logTag, "requestReactions");
        ISecurityToken profileToken = getSecurityToken();
        HLog.debug(logTag, "requestReactions,  profileToken: " + profileToken);

        String sort = params.getString("sort", null);
        String fields = params.getString("fields", null);
        String filter = params.getString("filter", null);
        int page = params.getInt("page", -1);
        int pageSize = params.getInt("per_page", -1);
        eventBus.post(new SocialReactionsEvent(SocialBaseEvent.STATUS_LOADING, params));
        ArrayList<ResourceItem> responseItems = null;
        int responseTotalCount = 0;

        try {
            Bundle headers = new Bundle(2);
            headers.putString("Content-type", "application/json");
            if(profileToken != null && !TextUtils.isEmpty(profileToken.getToken())) {
                headers.putString("Authorization", "Bearer " + profileToken.getToken());
            }
            String url = SocialConstants.buildReactionsUrl(sort, fields, filter, page, pageSize);
            HLog.debug(logTag, "requestReactions, url: " + url);
            QueryResult result = Tools.fetchData(url, null, headers);

            if (result != null && !TextUtils.isEmpty(result.body)) {
                long timestamp = System.currentTimeMillis();
                long timestampFromServer = Long.valueOf(result.getHeader("X-Server-Time"));
                responseTotalCount = Integer.valueOf(result.getHeader("X-Total-Count"));
                long timeDiff = timestampFromServer - timestamp;
                HLog.debug(logTag, "requestReactions: " + result.body);
                // parseReactions reads the payload from a nested "payload" object, unlike
                // parseResources, which keeps the top-level fields.
                responseItems = parseReactions(result.body, timeDiff);
            }
        } catch (Exception e) {
            HLog.error(logTag, e);
        }

        int status = responseItems != null ? SocialBaseEvent.STATUS_LOADED : SocialBaseEvent.STATUS_FAILED;
        eventBus.post(new SocialReactionsEvent(status, params, responseItems, responseTotalCount));
    }

    /**
     * Fetches per-type reaction counts for one resource. No timestamps are parsed, so the server
     * time headers are not read and their absence does not fail the request.
     */
    public void requestReactionsSummary(Bundle params){
        HLog.debug(logTag, "requestReactionsSummary");
        ISecurityToken profileToken = getSecurityToken();
        String resourceId = params.getString("resourceid", null);
        HLog.debug(logTag, "requestReactionsSummary, resourceId: "+resourceId+" profileToken: " + profileToken);

        ArrayList<SummaryReactionItem> responseItems = null;

        // This check runs before LOADING, so a missing resource ID yields a single FAILED event.
        if(TextUtils.isEmpty(resourceId)) {
            eventBus.post(new SocialSummaryReactionsEvent(SocialBaseEvent.STATUS_FAILED, params));
            return;
        }
        eventBus.post(new SocialSummaryReactionsEvent(SocialBaseEvent.STATUS_LOADING, params));
        String sort = params.getString("sort", null);
        String fields = params.getString("fields", null);
        String filter = params.getString("filter", null);
        int page = params.getInt("page", -1);
        int pageSize = params.getInt("per_page", -1);

        try {
            Bundle headers = new Bundle(2);
            headers.putString("Content-type", "application/json");
            if(profileToken != null && !TextUtils.isEmpty(profileToken.getToken())) {
                headers.putString("Authorization", "Bearer " + profileToken.getToken());
            }
            String url = SocialConstants.buildResourceSummaryUrl(resourceId, sort, fields, filter, page, pageSize);
            HLog.debug(logTag, "requestReactionsSummary, url: " + url);
            QueryResult result = Tools.fetchData(url, null, headers);

            if (result != null && !TextUtils.isEmpty(result.body)) {
                HLog.debug(logTag, "requestReactionsSummary: " + result);
                responseItems = parseSummaryReactions(result.body);
            }
        } catch (Exception e) {
            HLog.error(logTag, e);
        }

        int status = responseItems != null ? SocialBaseEvent.STATUS_LOADED : SocialBaseEvent.STATUS_FAILED;
        eventBus.post(new SocialSummaryReactionsEvent(status, params, responseItems));
    }

    /**
     * Adds or removes a reaction on a resource. The method argument comes from onEvent, either
     * POST or DELETE, and the payloads bundle becomes the JSON request body. Success is decided
     * from the response body by isSuccessResponse, not from the HTTP status.
     */
    public void requestActionReaction(Bundle params, String method){
        HLog.debug(logTag, "requestActionReaction");
        ISecurityToken profileToken = getSecurityToken();
        String resourceId = params.getString("resourceid", null);
        String itemType = params.getString("type", null);
        Bundle payloads = params.containsKey("payloads") ? params.getBundle("payloads") : null;

        HLog.debug(logTag, "requestActionReaction, resourceId: "+resourceId+" profileToken: " + profileToken + " method: " + method);

        // The resource ID is written into the payloads bundle as "uid" before any check runs, so
        // it is set even when the request is then rejected.
        if(payloads != null) {
            payloads.putString("uid", resourceId);
        }

        // With no usable token the event carries status 3 rather than STATUS_FAILED, and this
        // check comes before the resource and type check.
        if(profileToken == null || TextUtils.isEmpty(profileToken.getToken())) {
            eventBus.post(new SocialReactionEvent(3, params));
            return;
        }
        // Both the resource ID and the reaction "type" are needed to build the URL; either one
        // missing fails without a network call.
        if(TextUtils.isEmpty(resourceId) || TextUtils.isEmpty(itemType)) {
            eventBus.post(new SocialReactionEvent(SocialBaseEvent.STATUS_FAILED, params));
            return;
        }
        eventBus.post(new SocialReactionEvent(SocialBaseEvent.STATUS_LOADING, params));
        boolean isOk = false;
        try {
            Bundle headers = new Bundle(2);
            headers.putString("Content-type", "application/json");
            if(profileToken != null && !TextUtils.isEmpty(profileToken.getToken())) {
                headers.putString("Authorization", "Bearer " + profileToken.getToken());
            }
            String url = SocialConstants.buildResourceTypeUrl(resourceId, itemType);
            // With no "payloads" bundle, null is what gets serialized as the body.
            String jsonPayloads = JsonUtils.toJson(payloads);
            HLog.debug(logTag, "requestActionReaction, url: " + url+"  jsonPayloads: "+jsonPayloads);
            QueryResult result = Tools.fetchDataWithMethod(url, jsonPayloads, headers, method);

            if (result != null && !TextUtils.isEmpty(result.body)) {
                HLog.debug(logTag, "requestActionReaction: " + result);
                // A non-empty body that is not a success object leaves isOk false; an empty body
                // is never parsed and also ends as FAILED.
                isOk = isSuccessResponse(result.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(logTag, e.toString());
        }

        int status = isOk ? SocialBaseEvent.STATUS_LOADED : SocialBaseEvent.STATUS_FAILED;
        eventBus.post(new SocialReactionEvent(status, params));
    }

    /**
     * Creates an item of the given type under a resource with a POST. It mirrors
     * requestActionReaction but uses buildResourceUrl instead of buildResourceTypeUrl, and it can
     * be allowed to run without a token.
     */
    public void requestSendResource(Bundle params){
        HLog.debug(logTag, "requestSendResource");
        ISecurityToken profileToken = getSecurityToken();
        String resourceId = params.getString("resourceid", null);
        String itemType = params.getString("type", null);
        boolean allowUnauthorized = params.getBoolean("allowUnauthorized", false);
        Bundle payloads = params.containsKey("payloads") ? params.getBundle("payloads") : null;

        HLog.debug(logTag, "requestSendResource, resourceId: "+resourceId+" profileToken: " + profileToken + " method: " + "POST");
        if(payloads != null) {
            payloads.putString("uid", resourceId);
        }


        // With "allowUnauthorized" true a missing token is tolerated, and the header block below
        // then sends the request with no Authorization header; otherwise status 3 is posted as in
        // requestActionReaction.
        if(!allowUnauthorized && (profileToken == null || TextUtils.isEmpty(profileToken.getToken()))) {
            eventBus.post(new SocialSendResourceResultEvent(3, params));
            return;
        }

        // This check runs after the token check, so an unauthorized caller with a missing ID still
        // sees status 3 rather than FAILED.
        if(TextUtils.isEmpty(resourceId) || TextUtils.isEmpty(itemType)) {
            eventBus.post(new SocialSendResourceResultEvent(SocialBaseEvent.STATUS_FAILED, params));
            return;
        }
        eventBus.post(new SocialSendResourceResultEvent(SocialBaseEvent.STATUS_LOADING, params));
        boolean isOk = false;
        try {
            Bundle headers = new Bundle(2);
            headers.putString("Content-type", "application/json");
            if(profileToken != null && !TextUtils.isEmpty(profileToken.getToken())) {
                headers.putString("Authorization", "Bearer " + profileToken.getToken());
            }
            String url = SocialConstants.buildResourceUrl(resourceId, itemType);
            String jsonPayloads = JsonUtils.toJson(payloads);
            HLog.debug(logTag, "requestSendResource, url: " + url+"  jsonPayloads: "+jsonPayloads);
            QueryResult result = Tools.fetchDataWithMethod(url, jsonPayloads, headers, "POST");

            if (result != null && !TextUtils.isEmpty(result.body)) {
                HLog.debug(logTag, "requestSendResource: " + result);
                isOk = isSuccessResponse(result.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(logTag, e.toString());
        }

        int status = isOk ? SocialBaseEvent.STATUS_LOADED : SocialBaseEvent.STATUS_FAILED;
        eventBus.post(new SocialSendResourceResultEvent(status, params));
    }

    /**
     * Posts app feedback as fire-and-forget: no event is posted for any outcome, and the response
     * is only logged.
     */
    public void requestFeedback(Bundle params){
        HLog.debug(logTag, "requestFeedback");
        ISecurityToken profileToken = getSecurityToken();
        String message = params.getString("message", null);
        // A rating of -1, the default, or any negative value is left out of the JSON body. An
        // empty message is also left out, so with neither present the body is "{}".
        int rating = params.getInt("rating", -1);

        try {
            Bundle headers = new Bundle(2);
            headers.putString("Content-type", "application/json");
            if(profileToken != null && !TextUtils.isEmpty(profileToken.getToken())) {
                headers.putString("Authorization", "Bearer " + profileToken.getToken());
            }
            String url = SocialConstants.getFeedbackApplicationUrl();
            JSONObject jsonObject = new JSONObject();
            if(rating >= 0) {
                jsonObject.put("rating", rating);
            }
            if(!TextUtils.isEmpty(message)) {
                jsonObject.put("message", message);
            }
            String jsonPayloads = jsonObject.toString();
            HLog.debug(logTag, "requestFeedback, url: " + url+"  jsonPayloads: "+jsonPayloads);
            QueryResult result = Tools.fetchDataWithMethod(url, jsonPayloads, headers, "POST");

            if (result != null && !TextUtils.isEmpty(result.body)) {
                HLog.debug(logTag, "requestFeedback: " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.error(logTag, e.toString());
        }
    }

    /**
     * Parses a JSON array body into resource items. If the body is not a JSON array, the exception
     * is printed and an empty list is returned, never null, so callers still report LOADED.
     */
    private ArrayList<ResourceItem> parseResources(String response, long timeDiff) {
        ArrayList<ResourceItem> responseItems = new ArrayList<ResourceItem>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            responseItems = parseResourceItems(jsonArray, timeDiff);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseItems;
    }

    /**
     * Builds one ResourceItem per array element. A JSONException mid-array stops the loop, and the
     * items parsed so far are still returned.
     */
    private ArrayList<ResourceItem> parseResourceItems(JSONArray jsonArray, long timeDiff) {
        ArrayList<ResourceItem> responseItems = new ArrayList<ResourceItem>();
        try {
            JSONObject jsonObject;
            ResourceItem item;
            final int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                jsonObject = jsonArray.getJSONObject(i);
                item = new ResourceItem();
                item.setId(jsonObject.optString("_id", null));
                // created_ts is in seconds and is turned into milliseconds. A missing value makes
                // optLong return 0, and the item is then stamped with the current local time
                // instead of being shifted by timeDiff.
                long created = jsonObject.optLong("created_ts") * 1000;
                item.setCreated(created == 0 ?  System.currentTimeMillis() : created-timeDiff);
                // The payload is the whole element minus _id and created_ts, so nested objects
                // such as "user" are carried in it as well as read below.
                item.setPayload(Tools.jsonToBundle(jsonObject, new String[]{"_id", "created_ts"}));
                // Creator fields are read from the "user" object; without that object both creator
                // and creator UID stay unset.
                JSONObject creatorObject = jsonObject.optJSONObject("user");
                if(creatorObject != null) {
                    item.setCreator(creatorObject.optString("username", null));
                    item.setCreatorUid(creatorObject.optString("_id", null));
                }
                responseItems.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseItems;
    }

    /**
     * Maps each array element to a ProfileItem, keeping only ID, email, username and first and
     * last name. A parse failure partway through returns the profiles read so far, and a non-array
     * body returns an empty list.
     */
    private ArrayList<ProfileItem> parseProfiles(String response) {
        ArrayList<ProfileItem> responseItems = new ArrayList<ProfileItem>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            JSONObject jsonObject;
            ProfileItem profileItem;
            final int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                jsonObject = jsonArray.getJSONObject(i);
                profileItem = new ProfileItem();
                profileItem.setUid(jsonObject.optString("_id", null));
                profileItem.setEmail(jsonObject.optString("email", null));
                profileItem.setUsername(jsonObject.optString("username", null));
                profileItem.setFirstName(jsonObject.optString("firstName", null));
                profileItem.setLastName(jsonObject.optString("lastName", null));
                responseItems.add(profileItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseItems;
    }

    /**
     * Each interval keeps its index and count, defaulting to 0, and its items are parsed with
     * parseResourceItems. An interval without an "items" array makes getJSONArray throw, which
     * ends the loop and drops that interval and all later ones.
     */
    private ArrayList<TimelineIntervalItem> parseTimelineIntervals(String response, long timeDiff) {
        ArrayList<TimelineIntervalItem> responseItems = new ArrayList<TimelineIntervalItem>();
        JSONObject intervalObject;
        TimelineIntervalItem intervalItem;
        try {
            JSONArray jsonArray = new JSONArray(response);
            final int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                intervalObject = jsonArray.getJSONObject(i);
                intervalItem = new TimelineIntervalItem();
                intervalItem.setIndex(intervalObject.optInt("index", 0));
                intervalItem.setCount(intervalObject.optInt("count", 0));
                intervalItem.setItems(parseResourceItems(intervalObject.getJSONArray("items"), timeDiff));
                responseItems.add(intervalItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseItems;
    }

    /**
     * Unlike parseResourceItems, this reads a "type" field, and the payload comes only from the
     * nested "payload" object; if that object is absent, jsonToBundle receives null.
     */
    private ArrayList<ResourceItem> parseReactions(String response, long timeDiff) {
        ArrayList<ResourceItem> responseItems = new ArrayList<ResourceItem>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            JSONObject jsonObject;
            ResourceItem reactionItem;
            final int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                jsonObject = jsonArray.getJSONObject(i);
                reactionItem = new ResourceItem();
                reactionItem.setType(jsonObject.optString("type", null));
                reactionItem.setId(jsonObject.optString("_id", null));
                long created = jsonObject.optLong("created_ts") * 1000;
                reactionItem.setCreated(created == 0 ?  System.currentTimeMillis() : created-timeDiff);
                reactionItem.setPayload(Tools.jsonToBundle(jsonObject.optJSONObject("payload"), null));
                JSONObject creatorObject = jsonObject.optJSONObject("user");
                if(creatorObject != null) {
                    reactionItem.setCreator(creatorObject.optString("username", null));
                    reactionItem.setCreatorUid(creatorObject.optString("_id", null));
                }
                responseItems.add(reactionItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseItems;
    }

    /**
     * Events take their creator from a "creator" object, not "user" as resources and reactions do.
     * The created time is shifted with the same seconds-to-milliseconds conversion and clock
     * offset.
     */
    private ArrayList<EventItem> parseEvents(String response, long timeDiff) {
        ArrayList<EventItem> responseItems = new ArrayList<EventItem>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            JSONObject eventJSONObject;
            EventItem eventItem;
            final int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                eventJSONObject = jsonArray.getJSONObject(i);
                eventItem = new EventItem();
                eventItem.setType(eventJSONObject.optString("type", null));
                JSONObject creatorObject = eventJSONObject.optJSONObject("creator");
                if (creatorObject != null) {
                    eventItem.setCreator(creatorObject.optString("username", null));
                    eventItem.setCreatorUid(creatorObject.optString("_id", null));
                }
                long created = eventJSONObject.optLong("created_ts") * 1000;
                eventItem.setCreated(created == 0 ? System.currentTimeMillis() : created - timeDiff);
                eventItem.setPayload(Tools
                        .jsonToBundle(eventJSONObject.optJSONObject("payload"), null));
                responseItems.add(eventItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseItems;
    }

    /**
     * Each element yields a reaction type, its count, defaulting to 0, and whether the current
     * user has reacted, read from "isUserReacted" and stored via setAdded.
     */
    private ArrayList<SummaryReactionItem> parseSummaryReactions(String response) {
        ArrayList<SummaryReactionItem> responseItems = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);

            JSONObject jsonObject;
            SummaryReactionItem reactionItem;
            final int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                jsonObject = jsonArray.getJSONObject(i);
                reactionItem = new SummaryReactionItem();
                reactionItem.setType(jsonObject.optString("type", null));
                reactionItem.setCount(jsonObject.optInt("count", 0));
                reactionItem.setAdded(jsonObject.optBoolean("isUserReacted", false));
                responseItems.add(reactionItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return responseItems;
    }

    /**
     * Treats the body as successful when its "result" string equals "success" in any letter case,
     * or when a boolean "success" field is true. For example, {"result":"SUCCESS"} and
     * {"success":true} both pass, while {"result":"ok"} or a non-JSON body returns false.
     */
    private boolean isSuccessResponse(String response) {
        boolean isOk = false;
        try {
            JSONObject resultObject = new JSONObject(response);
            String result = resultObject.optString("result", "");
            isOk = "success".equalsIgnoreCase(result) || resultObject.optBoolean("success", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isOk;
    }

    /**
     * Parses a single JSON object rather than an array. On malformed JSON the partly filled item
     * is discarded and null is returned, which requestProfile turns into FAILED.
     */
    private ProfileItem parseProfile(String response) {
        ProfileItem item = null;
        try {
            item = new ProfileItem();
            JSONObject jsonObject = new JSONObject(response);
            item.setUid(jsonObject.optString("_id", null));
            item.setEmail(jsonObject.optString("email", null));
            item.setUsername(jsonObject.optString("username", null));
            item.setFirstName(jsonObject.optString("firstName", null));
            item.setLastName(jsonObject.optString("lastName", null));
        } catch (JSONException e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }

}
