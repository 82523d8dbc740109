package app.router;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base for the scope-specific list adapters, which receive filter text through
 * RouterRepository.ValueCallback.
 */
public abstract class RouterAdapter extends RecyclerView.Adapter implements RouterRepository.ValueCallback {

    private RecyclerView recyclerView;

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

}
