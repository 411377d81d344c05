package in.bravebex.youtube;

/**
 * Which videos a remote video scene lists: type 0 plain, 1 3D, 2 360; provider 0 YouTube, 1 Youku
 * (the source type that picks the bridge).
 */
public class RemoteVideoSourceConfiguration {
    public static final RemoteVideoSourceConfiguration DEFAULT = new RemoteVideoSourceConfiguration(0, 0);

    private final int type;
    private final int provider;

    public RemoteVideoSourceConfiguration(int type, int provider) {
        this.type = type;
        this.provider = provider;
    }

    public int getType() {
        return type;
    }

    public int getProvider() {
        return provider;
    }
}
