/*
 * Reports the outcome of one bookmark request and keeps that request, so a receiver can match the
 * reply by its request id or query.
 */
package in.bravebex.social.events;

public class BookmarkStatusReceivedEvent extends SocialBaseEvent {
    private final boolean success;
    private final BookmarksRequestEvent request;

    /**
     * status defaults to STATUS_LOADED (1). success is kept apart from status, so both must be
     * read.
     */
    public BookmarkStatusReceivedEvent(final BookmarksRequestEvent request, final int type, final boolean success) {
        this(request, type, SocialBaseEvent.STATUS_LOADED, success);
    }

    public BookmarkStatusReceivedEvent(final BookmarksRequestEvent request, final int type, final int status, final boolean success) {
        // type is what getRequestType() later returns; the request and success flag are stored
        // beside it unchanged.
        super(type, status);

        this.success = success;
        this.request = request;
    }

    public boolean getSuccess() {
        return success;
    }

    public BookmarksRequestEvent getRequest() {
        return request;
    }
}
