package in.bravebex.youtube.service.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One stream of a remote video. The url holds this stream's URL and audioUrl the audio stream
 * URL, when the source gives one apart. Items sort widest first.
 */
public class VideoItem implements Parcelable, Comparable<VideoItem> {
    private final String videoId;
    private String url;
    private String audioUrl;
    private String quality;
    private int width = -1;
    private int height = -1;
    private YoutubeVideoItem audioItem;

    public VideoItem(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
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
    public YoutubeVideoItem getAudioItem() {
        return audioItem;
    }

    public void setAudioItem(YoutubeVideoItem audioItem) {
        this.audioItem = audioItem;
    }

    /**
     * A plain item is playable, downloadable and shareable as soon as its URL is known.
     */
    public boolean isPlayable() {
        return !TextUtils.isEmpty(url);
    }

    public boolean isDownloadable() {
        return !TextUtils.isEmpty(url);
    }

    public boolean isShareable() {
        return !TextUtils.isEmpty(url);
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
        dest.writeString(url);
        dest.writeString(audioUrl);
        dest.writeString(quality);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
