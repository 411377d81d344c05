/*
 * Request event for bookmark operations that carries a query string plus optional collection
 * parameters and video data. The two shorter constructors delegate to the full one: both leave
 * parameters null, and the first also leaves videoPayload null. A null payload becomes an empty
 * Bundle in the base class.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.RemoteVideoPayloadData;
import in.bravebex.social.services.network.ApiCollectionParameters;

public class BookmarksRequestEvent extends AbstractRequestEvent {
    /**
     * Non-null only when a caller passes it to the six-argument constructor.
     */
    private final ApiCollectionParameters parameters;
    private final String query;
    private final RemoteVideoPayloadData videoPayload;

    public BookmarksRequestEvent(final int type, final int requestId, final String query, final Bundle payload) {
        this(type, requestId, query, payload, null, null);
    }

    public BookmarksRequestEvent(final int type, final int requestId, final String query, final Bundle payload, final RemoteVideoPayloadData videoPayload) {
        this(type, requestId, query, payload, null, videoPayload);
    }

    public BookmarksRequestEvent(final int type, final int requestId, final String query, final Bundle payload, final ApiCollectionParameters parameters, final RemoteVideoPayloadData videoPayload) {
        super(type, requestId, payload);

        this.parameters = parameters;
        this.query = query;
        this.videoPayload = videoPayload;
    }

    public String getQuery() {
        return query;
    }

    public ApiCollectionParameters getParameters() {
        return parameters;
    }

    public RemoteVideoPayloadData getVideoPayload() {
        return videoPayload;
    }
}
