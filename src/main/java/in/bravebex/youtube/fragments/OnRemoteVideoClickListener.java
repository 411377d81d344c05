/*
 * Callback fired when a remote video is clicked, receiving its description.
 */
package in.bravebex.youtube.fragments;

import in.bravebex.youtube.service.data.RemoteVideoItemDescription;

public interface OnRemoteVideoClickListener {
    void onVideoClick(RemoteVideoItemDescription description);
}
