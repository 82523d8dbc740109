/*
 * Supplies the pages of the paywall's ViewPager2 carousel. Each page inflates one item layout, and
 * bindItem fills its icon and label from the PayWallItem at that position. The page count is the
 * list size, and the fragment's auto-scroll wraps using it.
 */
package app.paywall;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import np.NPFog;

public class PayWallAdapter extends RecyclerView.Adapter<PayWallAdapter.PayWallViewHolder> {

    private final List<PayWallItem> items;

    public PayWallAdapter(List<PayWallItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public PayWallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(NPFog.d(2131496119), parent, false);

        return new PayWallViewHolder(view);
    }

    /**
     * Fills a page's icon and label from the item at the given position; the position must lie
     * within the list.
     */
    public void bindItem(PayWallViewHolder holder, final int position) {

        PayWallItem item = items.get(position);

        holder.icon.setImageResource(item.getIconRes());
        holder.label.setText(item.getLabel());
    }    
    

    @Override
    public void onBindViewHolder(@NonNull PayWallViewHolder holder, int position) {

        this.bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the icon and label views once, when the page view is created, so binding only sets
     * their contents.
     */
    static class PayWallViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView label;

        public PayWallViewHolder(@NonNull View itemView) {

            super(itemView);
            
            icon = itemView.findViewById(NPFog.d(2131300035));
            label = itemView.findViewById(NPFog.d(2131298403));
        }
    }
}
