package app.router;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base for the scope-specific list adapters, which receive filter text through
 * RouterFragment.ValueCallback.
 */
public abstract class RouterAdapter extends RecyclerView.Adapter implements RouterFragment.ValueCallback {

    private RecyclerView recyclerView;

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

}
