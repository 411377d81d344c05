/*
 * Reports an upload's progress for a request; the stage argument is passed to the base as status,
 * so getStatus() returns it.
 */
package in.bravebex.social.events;

public class UploadStatusReceivedEvent extends SocialBaseEvent {
    private final UploadRequestEvent request;
    private String uploadStatus;

    public UploadStatusReceivedEvent(final UploadRequestEvent request, final int type, final int stage, final String uploadStatus) {
        super(type, stage);
        this.request = request;
        this.uploadStatus = uploadStatus;
    }
}
