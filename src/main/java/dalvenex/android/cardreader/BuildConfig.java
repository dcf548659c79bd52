package dalvenex.android.cardreader;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
