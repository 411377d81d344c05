/*
 * The contract each video source implements: six request methods take their inputs in a Bundle,
 * and dismiss ends the source.
 */
package in.bravebex.youtube.service.bridges;

import android.os.Bundle;

public interface IRemoteVideoSourceApiBridge {
    void loadUserVideos(Bundle args);
    void searchVideos(Bundle args);
    void loadVideoItems(Bundle args);
    void loadStreamUrls(Bundle args);
    void loadResourcePage(Bundle args);
    void searchResources(Bundle args);
    void dismiss();
}
