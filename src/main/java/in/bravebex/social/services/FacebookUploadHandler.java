/*
 * Handles upload requests from the EventBus, and answers each one with an event on the same bus:
 * it registers a resource as a Facebook upload, or it lists a profile's resources. onEvent filters
 * on the token, then runs addUpload or getUploads on the executor according to the request type.
 * addUpload needs the security context to be a FacebookSecurityContext, which supplies the owner's
 * Facebook id; it posts a body built from a Bundle and returns the new upload id. getUploads
 * fetches a JSON array and parses it into UploadData. Exceptions become STATUS_FAILED events.
 */
package in.bravebex.social.services;

import android.os.Bundle;

import com.bravebex.social.services.FacebookSecurityContext;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.Constants;
import in.bravebex.common.utils.HLog;
import in.bravebex.social.events.SocialBaseEvent;
import in.bravebex.social.events.UploadRequestEvent;
import in.bravebex.social.events.UploadStatusReceivedEvent;
import in.bravebex.social.events.UploadsReceivedEvent;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.services.data.UploadData;
import in.bravebex.social.services.network.ApiCollectionParameters;
import in.bravebex.social.services.network.ApiRequestBuilder;
import in.bravebex.social.services.network.QueryResult;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUploadHandler extends AuthorizedApiBaseHandler
{
    private static final String TAG = FacebookUploadHandler.class.getSimpleName();

    private EventBus eventBus;

    public FacebookUploadHandler(ExecutorService executor, EventBus eventBus)
    {
        super(executor);
        this.eventBus = eventBus;
    }

    public void onEvent(final UploadRequestEvent event)
    {
        // Listing uploads works without a token; everything else needs one
        if(getSecurityToken() == null && 120 != event.getRequestType())
        {
            // Status 3 with a null upload id is posted at once on the calling thread, and the
            // executor is not used.
            eventBus.post(new UploadStatusReceivedEvent(event, event.getRequestId(), 3, null));
        }
        else
        {
            execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Types other than 110 and 120 reach this switch only when a token is present,
                    // and they post no reply.
                    switch (event.getRequestType())
                    {
                        case 110:
                            addUpload(event);
                            break;
                        case 120:
                            getUploads(event.getRequestId(), event.getParameters(), event.getProfile());
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    public void addUpload(UploadRequestEvent event)
    {
        String profileId;
        // The owner id comes only from a Facebook security context; any other context, or a null
        // one, fails the request before any network call.
        if(getSecurityContext() instanceof FacebookSecurityContext)
        {
            profileId = ((FacebookSecurityContext) getSecurityContext()).getFacebookProfileId();
        }
        else
        {
            HLog.warn(TAG, "Error in addUpload: not found owner id");
            eventBus.post(new UploadStatusReceivedEvent(event, event.getRequestId(), SocialBaseEvent.STATUS_FAILED, null));
            return;
        }
        UploadData upload = event.getUpload();
        int requestId   = event.getRequestId();

        HLog.debug(TAG, "addUpload");
        try
        {
            String url = Constants.getApiUrl();

            Bundle body = new Bundle();
            body.putString("resourceId", upload.getId());
            body.putString("source", "facebook");
            body.putInt("duration", upload.getDuration());
            body.putString("title", upload.getTitle());
            body.putString("icon", upload.getIcon());
            body.putString("ownerFacebookId", profileId);
            // A null metaTags list throws inside the try, and the request is reported as
            // STATUS_FAILED.
            body.putStringArray("metaTags", upload.getMetaTags().toArray(new String[upload.getMetaTags().size()]));

            QueryResult result = ApiRequestBuilder.createJson(url)
                    .addPathSegment("uploads")
                    .addPathSegment("resource")
                    .setAccessToken(getSecurityToken().getToken())
                    .setBodyFromBundle(body)
                    .setMethod("POST")
                    .execute();
            // The response must be a JSON object with an "id" string; otherwise parsing throws and
            // the request fails.
            String uploadId = parseUploadId(result.body);
            eventBus.post(new UploadStatusReceivedEvent(event, requestId, SocialBaseEvent.STATUS_LOADED, uploadId));
        }
        catch (Exception e)
        {
            HLog.warn(TAG, "Error in addUpload: " + e.getMessage());
            eventBus.post(new UploadStatusReceivedEvent(event, requestId, SocialBaseEvent.STATUS_FAILED, null));
        }
    }

    public void getUploads(int requestId, ApiCollectionParameters parameters, ProfileItem profile)
    {
        HLog.debug(TAG, "getUploads");

        try
        {
            // With no token, an empty string is sent as the access token, which is how listing
            // without sign-in reaches the API.
            String token = getSecurityToken()!= null ? getSecurityToken().getToken(): "";
            String url = Constants.getApiUrl();
            QueryResult queryObject = ApiRequestBuilder.createJson(url)
                    .addPathSegment("resources")
                    .setAccessToken(token)
                    .putQueryParam("filter", "user._id:" + profile.getUid())
                    .putQueryParam("skipcache", String.valueOf(profile.isOwnProfile()))
                    .setCollectionParameters(parameters)
                    .setMethod("GET")
                    .execute();
            eventBus.post(new UploadsReceivedEvent(requestId, SocialBaseEvent.STATUS_LOADED, parseUploads(queryObject.body)));
        }
        catch (Exception e)
        {
            HLog.warn(TAG, "Error in getUploads: " + e.getMessage());
            // A null profile or a body that cannot be parsed throws here and is posted as
            // STATUS_FAILED with a null list.
            eventBus.post(new UploadsReceivedEvent(requestId, SocialBaseEvent.STATUS_FAILED, null));
        }
    }

    private static String parseUploadId(final String json)
            throws JSONException
    {
        JSONObject object = new JSONObject(json);
        return object.getString("id");
    }

    private static ArrayList<UploadData> parseUploads(final String json)
            throws JSONException
    {
        ArrayList<UploadData> uploads = new ArrayList<UploadData>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject element = array.getJSONObject(i);
            uploads.add(parseUpload(element));
        }
        return uploads;
    }

    private static UploadData parseUpload(JSONObject object)
            throws JSONException
    {
        // _id, title and icon are required; ownerFacebookId is optional and becomes null when
        // absent.
        return new UploadData(object.getString("_id"),
                object.getString("title"),
                object.getString("icon"),
                object.optString("ownerFacebookId", null));
    }
}
