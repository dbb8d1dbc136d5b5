package uk.dralarix.creflodollar;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of every screen: sets the screen's layout and title, and shows the ad area when the
 * screen's ad network is enabled
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Class names of the dashboard entries, relative to the package
     */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    /**
     * The screen's kind, e.g. "Website", "HTML Archive" or "Radio"
     */
    protected abstract String getCategoryName();

    protected abstract boolean isAdsEnabled();

    /**
     * Sets the content view; called by onCreate before the screen looks up its views
     */
    protected abstract void setContentLayout();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        if (isAdsEnabled()) {
            loadAdLayout();
        }
    }

    /**
     * Called once the content is set and ads are enabled; shows the ad area the screen loads its
     * ad into
     */
    public void loadAdLayout() {
        View adLayout = findViewById(R.id.contentAdLayout);
        if (adLayout != null) {
            adLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void setActivityTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Background colour of the screen; -1 leaves it as it is. The base has no headings to colour
     */
    protected void onColorsChanged(int backgroundColor, int headingTextColor) {
        if (backgroundColor != -1) {
            getWindow().getDecorView().setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Ends the screen's onCreateOptionsMenu once it has inflated its own items
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuHelper.handleItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether ads of a network are on; the network "none" means no ads
     */
    public static class ActivityHelper {
        public boolean isEnabled(Context context, String network) {
            return network != null && !"none".equals(network);
        }
    }
}
