package uk.dralarix.creflodollar;

/**
 * Build constants, as the Android build would generate them.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "uk.dralarix.creflodollar";
}
