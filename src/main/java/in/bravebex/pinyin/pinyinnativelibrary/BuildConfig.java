package in.bravebex.pinyin.pinyinnativelibrary;

public final class BuildConfig {
}
