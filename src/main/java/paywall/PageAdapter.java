/*
 * Binds a list of PageItem values to the pages of a RecyclerView-backed carousel.
 * onCreateViewHolder inflates one page layout for each holder, and PageViewHolder looks up its
 * icon and title views once. onBindViewHolder then copies the item at the given position into
 * those views. The list is held by reference, and its size is the item count.
 */
package paywall;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import java.util.List;

public class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageViewHolder> {

    /**
     * Kept as passed in, with no copy. The adapter never calls notify methods, so later changes to
     * the list are not announced.
     */
    private final List<PageItem> items;

    public PageAdapter(List<PageItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.item_paywall_page, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
        PageItem item = items.get(position);
        holder.icon.setImageResource(item.getIconRes());
        holder.title.setText(item.getTitle());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class PageViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;

        public PageViewHolder(@NonNull View itemView) {
            super(itemView);
            // Looked up once per holder, so binding a recycled page does no view searches.
            icon = itemView.findViewById(ViewIds.icon);
            title = itemView.findViewById(ViewIds.title);
        }
    }
}
