package uk.dralarix.creflodollar;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the options menu items every screen shares
 */
public final class MenuHelper {
    private MenuHelper() {
    }

    /**
     * Returns true when the item was handled: Exit closes the screen
     */
    public static boolean handleItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.exit) {
            activity.finish();
            return true;
        }
        return false;
    }
}
