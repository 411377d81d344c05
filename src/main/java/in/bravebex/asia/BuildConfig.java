package in.bravebex.asia;

public final class BuildConfig {
}
