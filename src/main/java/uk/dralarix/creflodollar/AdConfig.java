package uk.dralarix.creflodollar;

/**
 * Where an ad is placed on a screen
 */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
