/*
 * Request event for uploads with two separate shapes: one constructor sets only the upload, the
 * other only the profile and collection parameters. Fields that the chosen constructor does not
 * set stay null, and the payload is always an empty Bundle.
 */
package in.bravebex.social.events;

import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.services.data.UploadData;
import in.bravebex.social.services.network.ApiCollectionParameters;

public class UploadRequestEvent extends AbstractRequestEvent {
    private UploadData upload;
    private ProfileItem profile;
    private ApiCollectionParameters parameters;

    public UploadRequestEvent(final int type, final int requestId, final UploadData upload) {
        super(type, requestId);

        this.upload = upload;
    }

    public UploadRequestEvent(final int type, final int requestId, final ProfileItem profile, final ApiCollectionParameters parameters) {
        super(type, requestId);

        this.profile = profile;
        this.parameters = parameters;
    }

    public UploadData getUpload() {
        return upload;
    }

    public ProfileItem getProfile() {
        return profile;
    }

    public ApiCollectionParameters getParameters() {
        return parameters;
    }
}
