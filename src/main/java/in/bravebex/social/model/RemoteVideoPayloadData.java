package in.bravebex.social.model;

/**
 * The video and its playback state, sent as the JSON body of a new bookmark (serialised by its
 * field names). quality, width and height are left out when the stream is not known.
 */
public class RemoteVideoPayloadData
{
    private final String resourceId;
    private final String title;
    private final String thumbnailUrl;
    private final long position;
    private final long duration;
    private final float volume;
    private final boolean isPlaying;
    private final String quality;
    private final Integer width;
    private final Integer height;
    private final String[] metaTags;

    public RemoteVideoPayloadData(String resourceId, String title, String thumbnailUrl, long position, long duration,
                                  float volume, boolean isPlaying, String quality, Integer width, Integer height,
                                  String[] metaTags)
    {
        this.resourceId = resourceId;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.position = position;
        this.duration = duration;
        this.volume = volume;
        this.isPlaying = isPlaying;
        this.quality = quality;
        this.width = width;
        this.height = height;
        this.metaTags = metaTags;
    }

    public RemoteVideoPayloadData(String resourceId, String title, String thumbnailUrl, long position, long duration,
                                  float volume, boolean isPlaying, String[] metaTags)
    {
        this(resourceId, title, thumbnailUrl, position, duration, volume, isPlaying, null, null, null, metaTags);
    }
}
