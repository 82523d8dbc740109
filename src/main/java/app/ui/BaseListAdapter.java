/*
 * Base list adapter that takes host callbacks and stores the RecyclerView passed to
 * attachRecyclerView.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseListAdapter extends RecyclerView.Adapter implements ModelHost.Callbacks{

    private RecyclerView recyclerView;

    public void attachRecyclerView(RecyclerView Recycler)
    {
        recyclerView = Recycler;
    }

}
