/*
 * Shows the launcher list and opens the entry the user taps. createAdapter pairs
 * R.array.activity_000_classes with R.array.activity_000_titles by index. Each row shows a title,
 * and a tap turns the row's position back into its entry name for openEntry. Whether ads show
 * depends on the static activityHelper, through isAdsEnabled.
 */
package uk.dralarix.creflodollar;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: lists the entries of R.array.activity_000_classes by their titles; a tap opens
 * the entry
 */
public class DashboardMain extends DashboardActivity {
    /**
     * Static, so every instance of the dashboard shares this one helper.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected final String getCategoryName() {
        return "Dashboard";
    }

    @Override
    protected final boolean isAdsEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    protected final boolean hidesActionBar() {
        return false;
    }

    @Override
    protected final boolean shouldShowAdLayout() {
        // The ad layout follows the same check as isAdsEnabled.
        return isAdsEnabled();
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        // Entries and titles are matched by position, and the item count comes from entries, so a
        // titles array shorter than the classes array would throw in onBindViewHolder.
        return new EntryAdapter(getActivityClasses(), getResources().getStringArray(R.array.activity_000_titles));
    }

    /**
     * Email32155 is not a screen: it starts its email itself
     */
    void openEntry(String entry) {
        if ("Email32155".equals(entry)) {
            new Email32155().runIntent(this);
        } else {
            // The entry is a class name relative to the app package: entry "X" starts
            // "<package>.X". A name with no matching activity makes startActivity throw
            // ActivityNotFoundException, which nothing here catches.
            startActivity(new Intent().setClassName(this, getPackageName() + "." + entry));
        }
    }

    final class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.EntryHolder> {
        private final String[] entries;
        private final String[] titles;

        EntryAdapter(String[] entries, String[] titles) {
            this.entries = entries;
            this.titles = titles;
        }

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_row, parent, false));
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            holder.title.setText(titles[position]);
        }

        @Override
        public int getItemCount() {
            return entries.length;
        }

        final class EntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView title;

            EntryHolder(View view) {
                super(view);
                title = view.findViewById(R.id.dashboard_row_title);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition gives NO_POSITION when the row is gone or not yet laid out,
                // so such a tap is dropped rather than used as index -1.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    openEntry(entries[position]);
                }
            }
        }
    }
}
