package uk.dralarix.creflodollar;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: this app's ad network is "none", so no ad
 * is loaded and every ad area is hidden
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    public static void loadPlacedAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
        hide(adLayout);
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        hide(adLayout);
    }

    /**
     * Counts a shown screen for interstitials; with no network there are none to show
     */
    public static void onScreenCreated() {
    }

    /**
     * Reloads the shown ads; with no network nothing is shown
     */
    public static void refresh() {
    }

    private static void hide(LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
