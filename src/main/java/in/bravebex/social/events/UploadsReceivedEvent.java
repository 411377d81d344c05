/*
 * Delivers a list of uploads with a type and status; the list is stored as given and returned by
 * reference.
 */
package in.bravebex.social.events;

import in.bravebex.social.services.data.UploadData;

import java.util.ArrayList;

public class UploadsReceivedEvent extends SocialBaseEvent {
    private final ArrayList<UploadData> uploads;

    public UploadsReceivedEvent(final int type, final int status, final ArrayList<UploadData> uploads) {
        super(type, status);

        this.uploads = uploads;
    }

    public ArrayList<UploadData> getUploads() {
        return uploads;
    }
}
