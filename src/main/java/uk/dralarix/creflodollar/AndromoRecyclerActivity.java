/*
 * After the base onCreate sets the content view and title, the list is looked up, given a vertical
 * LinearLayoutManager and filled with the adapter the subclass makes.
 */
package uk.dralarix.creflodollar;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A screen whose content is one list, R.id.dashboard_list, filled by the subclass's adapter
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
    RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must run first: it calls setContentLayout, and without that view findViewById
        // returns null.
        super.onCreate(savedInstanceState);
        recyclerView = findViewById(R.id.dashboard_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(createAdapter());
    }

    protected abstract RecyclerView.Adapter<?> createAdapter();
}
