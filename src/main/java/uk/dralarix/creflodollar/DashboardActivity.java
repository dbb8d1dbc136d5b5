/*
 * Base for dashboard screens that subclasses tailor through two abstract hooks: hidesActionBar
 * decides whether the support action bar is hidden, and shouldShowAdLayout decides whether an ad
 * is loaded into the contentAdLayout view. On create, when the action bar stays and no index is
 * set yet, the screen finds its own position in the getActivityClasses list and stores it in
 * activityIndex. The options menu gains a share item in code after the dashboard menu is inflated.
 * Selecting it starts a share intent, while other items go to MenuHelper first and then to the
 * superclass.
 */
package uk.dralarix.creflodollar;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
    /**
     * Position of this screen in the getActivityClasses list, -1 meaning not found. onCreate only
     * searches while it is -1 and the action bar is shown, and it stays -1 if no entry matches.
     */
    int activityIndex = -1;
    private ImageView logoView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String matchedEntry;
        super.onCreate(savedInstanceState);
        // The index search sits in the else branch, so a screen that hides its action bar leaves
        // activityIndex unchanged.
        if (hidesActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else if (this.activityIndex == -1) {
            // Find this activity's position in the configured activity class list
            String[] activityClasses = getActivityClasses();
            // List entries are relative to the package, so entry "X" matches class
            // "uk.dralarix.creflodollar.X" but not "X" alone
            String name = getClass().getName();
            String pkg = getPackageName() + ".";
            int length = activityClasses.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    matchedEntry = null;
                    break;
                } else if (name.equals(pkg + activityClasses[i])) {
                    matchedEntry = activityClasses[i];
                    break;
                } else {
                    i++;
                }
            }
            // Second pass turns the matched entry back into its position; no match leaves
            // matchedEntry null, equals(null) is false, so index ends as -1; duplicate entries
            // resolve to the first
            int index = 0;
            while (true) {
                if (index >= activityClasses.length) {
                    index = -1;
                    break;
                } else if (activityClasses[index].equals(matchedEntry)) {
                    break;
                } else {
                    index++;
                }
            }
            // Example: entries {"A", "B", "B"} with matched entry "B" stop the second loop at
            // index 1, so activityIndex becomes 1.
            this.activityIndex = index;
        }
        if (shouldShowAdLayout()) {
            AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        }
        // Called on every create, whether or not an ad layout is shown.
        AdManager.onScreenCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // If no inflater is available, inflation is skipped but the share item is still added.
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // Added in code after inflation so every dashboard gets a share item
        MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        // The superclass's result decides whether the menu is displayed.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing both drawables and dropping the reference lets the images be freed with the
        // activity; with no logo view set this does nothing.
        if (this.logoView != null) {
            this.logoView.setImageDrawable(null);
            this.logoView.setBackgroundDrawable(null);
            this.logoView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share is checked first, so MenuHelper never sees it; a true result from MenuHelper
        // consumes the event before the superclass gets it.
        if (item.getItemId() == R.id.share) {
            startActivity(IntentHelper.createShareIntent(this));
            return true;
        } else if (MenuHelper.handleItemSelected(this, item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Subclass hook: true hides the support action bar in onCreate and skips the activityIndex
     * search.
     */
    protected abstract boolean hidesActionBar();

    /**
     * Subclass hook: true loads an ad into contentAdLayout during onCreate.
     */
    protected abstract boolean shouldShowAdLayout();
}
