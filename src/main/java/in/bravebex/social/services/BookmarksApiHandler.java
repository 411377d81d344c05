/*
 * Handles bookmark requests from the EventBus against the API's bookmarks endpoint and answers
 * each one with an event on the same bus. onEvent checks for a token on the posting thread, then
 * picks an operation by request type and runs it on the executor: check (HEAD), add (POST), remove
 * (DELETE) or list (GET). The check, add and remove operations answer with
 * BookmarkStatusReceivedEvent carrying the resulting bookmarked state; listing answers with
 * BookmarksReceivedEvent. Any exception becomes a STATUS_FAILED event. Listing parses a JSON array
 * of bookmark objects into BookmarkData.
 */
package in.bravebex.social.services;

import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.Constants;
import in.bravebex.common.utils.HLog;
import in.bravebex.social.events.BookmarkStatusReceivedEvent;
import in.bravebex.social.events.BookmarksReceivedEvent;
import in.bravebex.social.events.BookmarksRequestEvent;
import in.bravebex.social.events.SocialBaseEvent;
import in.bravebex.social.services.data.BookmarkData;
import in.bravebex.social.services.network.ApiCollectionParameters;
import in.bravebex.social.services.network.ApiRequestBuilder;
import in.bravebex.social.services.network.QueryResult;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksApiHandler extends AuthorizedApiBaseHandler
{
    private static final String TAG = BookmarksApiHandler.class.getSimpleName();

    /**
     * The constructor replaces this default with the bus passed in.
     */
    private EventBus eventBus = EventBus.getDefault();

    public BookmarksApiHandler(ExecutorService executor, EventBus eventBus)
    {
        super(executor);
        this.eventBus = eventBus;
    }

    public void onEvent(final BookmarksRequestEvent event)
    {
        // Without a token nothing reaches the network: a listing request (type 130) is answered
        // with status 3 and a null list, and every other type with a status event whose state is
        // false.
        if (getSecurityToken() == null)
        {
            if (130 == event.getRequestType())
            {
                eventBus.post(new BookmarksReceivedEvent(event.getRequestId(), 3, null));
            }
            else
            {
                eventBus.post(new BookmarkStatusReceivedEvent(event, event.getRequestId(), 3, false));
            }
        }
        else
        {
            // The work runs on the executor; if the executor is missing or shut down, the work is
            // dropped and no reply is posted.
            execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Type 110 adds, 120 removes, 100 checks and 130 lists; any other type does
                    // nothing and posts no reply.
                    switch (event.getRequestType())
                    {
                        case 110:
                            addBookmark(event, event.getRequestId(), event.getQuery());
                            break;
                        case 120:
                            removeBookmark(event, event.getRequestId(), event.getQuery());
                            break;
                        case 100:
                            checkBookmark(event, event.getRequestId(), event.getQuery());
                            break;
                        case 130:
                            getBookmarks(event.getRequestId(), event.getParameters());
                            break;
                    }
                }
            });
        }
    }

    public void checkBookmark(BookmarksRequestEvent event, int requestId, String query)
    {
        HLog.debug(TAG, "checkBookmark");

        boolean result = false;

        try
        {
            String url = Constants.getApiUrl();
            QueryResult queryObject = ApiRequestBuilder.createJson(url)
                    .addPathSegment("bookmarks")
                    .setAccessToken(getSecurityToken().getToken())
                    .putQueryParam("type", "resource")
                    .putQueryParam("id", query)
                    .setMethod("HEAD")
                    .execute();
            // The bookmark exists when the HEAD request answers 200
            result = queryObject.code == 200;
            // A non-200 answer such as 404 is posted as a normal status with false; only an
            // exception produces STATUS_FAILED.
            eventBus.post(new BookmarkStatusReceivedEvent(event, requestId, result));
        }
        catch (Exception e)
        {
            HLog.warn(TAG, "Error in checkBookmark: " + e.getMessage());
            eventBus.post(new BookmarkStatusReceivedEvent(event, requestId, SocialBaseEvent.STATUS_FAILED, false));
        }
    }

    public void addBookmark(BookmarksRequestEvent event, int requestId, String query)
    {
        HLog.debug(TAG, "addBookmark");

        try
        {
            String url = Constants.getApiUrl();
            // The request's video payload is sent as the JSON body, and the resource id goes in
            // the "id" query parameter.
            ApiRequestBuilder.createJson(url)
                    .addPathSegment("bookmarks")
                    .setAccessToken(getSecurityToken().getToken())
                    .putQueryParam("type", "resource")
                    .putQueryParam("id", query)
                    .setBodyFromJson(event.getVideoPayload())
                    .setMethod("POST")
                    .execute();
            // Bookmarked true is posted once execute returns without throwing; the response code
            // is not read.
            eventBus.post(new BookmarkStatusReceivedEvent(event, requestId, true));
        }
        catch (Exception e)
        {
            HLog.warn(TAG, "Error in addBookmark: " + e.getMessage());
            eventBus.post(new BookmarkStatusReceivedEvent(event, requestId, SocialBaseEvent.STATUS_FAILED, false));
        }
    }

    public void removeBookmark(BookmarksRequestEvent event, int requestId, String query)
    {
        HLog.debug(TAG, "removeBookmark");

        try
        {
            String url = Constants.getApiUrl();
            ApiRequestBuilder.createJson(url)
                    .addPathSegment("bookmarks")
                    .setAccessToken(getSecurityToken().getToken())
                    .putQueryParam("type", "resource")
                    .putQueryParam("id", query)
                    .setMethod("DELETE")
                    .execute();
            // After a delete the posted state is false, meaning the resource is no longer
            // bookmarked.
            eventBus.post(new BookmarkStatusReceivedEvent(event, requestId, false));
        }
        catch (Exception e)
        {
            HLog.warn(TAG, "Error in removeBookmark: " + e.getMessage());
            eventBus.post(new BookmarkStatusReceivedEvent(event, requestId, SocialBaseEvent.STATUS_FAILED, false));
        }
    }

    public void getBookmarks(int requestId, ApiCollectionParameters parameters)
    {
        HLog.debug(TAG, "getBookmarks");

        ArrayList<BookmarkData> result;
        try
        {
            String url = Constants.getApiUrl();
            // Paging and other collection options come from parameters, and the response body must
            // be a JSON array.
            QueryResult queryResult = ApiRequestBuilder.createJson(url)
                    .addPathSegment("bookmarks")
                    .setAccessToken(getSecurityToken().getToken())
                    .putQueryParam("type", "resource")
                    .setCollectionParameters(parameters)
                    .setMethod("GET")
                    .execute();
            result = parseBookmarks(queryResult.body);
            eventBus.post(new BookmarksReceivedEvent(requestId, SocialBaseEvent.STATUS_LOADED, result));
        }
        catch (Exception e)
        {
            HLog.warn(TAG, "Error in getBookmarks: " + e.getMessage());
            // On failure the list is null, so receivers must check the status before they use it.
            eventBus.post(new BookmarksReceivedEvent(requestId, SocialBaseEvent.STATUS_FAILED, null));
        }
    }

    private static ArrayList<BookmarkData> parseBookmarks(String json)
            throws JSONException
    {
        // A body that is not a JSON array, or any element without a required field, throws and
        // fails the whole list rather than skipping that element.
        JSONArray array = new JSONArray(json);
        int length = array.length();
        ArrayList<BookmarkData> result = new ArrayList<BookmarkData>(length);
        for (int i = 0; i < length; i++)
        {
            JSONObject o = array.getJSONObject(i);
            BookmarkData d = parseBookmark(o);
            result.add(d);
        }
        return result;
    }

    private static BookmarkData parseBookmark(JSONObject object)
            throws JSONException
    {
        // _id, score, title and icon are required and throw JSONException when absent; getInt also
        // throws when score cannot be read as a number.
        String id = object.getString("_id");
        Integer score = object.getInt("score");
        String title = object.getString("title");
        String icon = object.getString("icon");
        String[] metaTags = null;
        // metaTags is optional and stays null when absent; when present, empty strings are
        // dropped, so ["a", "", "b"] yields ["a", "b"].
        JSONArray array = object.optJSONArray("metaTags");
        if (array != null)
        {
            int length = array.length();
            ArrayList<String> tags = new ArrayList(length);
            for (int i = 0; i < length; i++)
            {
                String tag = array.optString(i);
                if (!TextUtils.isEmpty(tag)) {
                    tags.add(tag);
                }
            }
            metaTags = tags.toArray(new String[tags.size()]);
        }
        return new BookmarkData(id, score, title, icon, metaTags);
    }
}
