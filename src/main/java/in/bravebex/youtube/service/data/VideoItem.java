package in.bravebex.youtube.service.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One stream of a remote video. The title holds the video stream URL and streamUrl the audio
 * stream URL, when the source gives one apart. Items sort widest first.
 */
public class VideoItem implements Parcelable, Comparable<VideoItem> {
    private final String videoId;
    private String title;
    private String streamUrl;
    private String quality;
    private int width = -1;
    private int height = -1;
    private YoutubeVideoItem youtubeVideoItem;

    public VideoItem(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The separate audio stream that plays along, if any.
     */
    public YoutubeVideoItem getYoutubeVideoItem() {
        return youtubeVideoItem;
    }

    public void setYoutubeVideoItem(YoutubeVideoItem youtubeVideoItem) {
        this.youtubeVideoItem = youtubeVideoItem;
    }

    /**
     * A plain item is playable, downloadable and shareable as soon as its URL is known.
     */
    public boolean isPlayable() {
        return !TextUtils.isEmpty(title);
    }

    public boolean isDownloadable() {
        return !TextUtils.isEmpty(title);
    }

    public boolean isShareable() {
        return !TextUtils.isEmpty(title);
    }

    @Override
    public int compareTo(VideoItem other) {
        return Integer.compare(other.width, width);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(streamUrl);
        dest.writeString(quality);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
