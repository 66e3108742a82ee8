package evlator.klack.tablet;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
