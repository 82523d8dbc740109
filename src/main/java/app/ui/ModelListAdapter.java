/*
 * Shows one vendor's models from host-supplied router data as cards in a RecyclerView. The
 * constructor loads every model of the matching vendor, and filter reloads the same data, keeping
 * only names that contain the text. Binding fills in the name and vendor. It also wires the card
 * and its menu button to a click listener. That listener finds the clicked model by the holder's
 * current adapter position and logs an event for it.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIdsA;
import app.resources.ViewIds;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.predictive.RouterData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ModelListAdapter extends BaseListAdapter{

    /**
     * Reported as view type 1 by getItemViewType; starting at NO_POSITION means every row reports
     * type 0 until it is set.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private int lastPosition = -1;

    private ModelHost host;

    private int colorNormal;
    private int colorSelected;
    private int colorText;

    private List items = new ArrayList();

    private String vendorName;

    /**
     * loadModels runs before the colours are assigned, which works because it reads only the host
     * and vendor name, both already set.
     */
    ModelListAdapter(ModelHost Host, String Vendor, int normalColor, int selectedColor, int textColor)
    {
        host = Host;
        vendorName = Vendor;
        loadModels();
        colorNormal = normalColor;
        colorSelected = selectedColor;
        colorText = textColor;
    };

    /**
     * Uses the first vendor whose name equals the given one exactly (case-sensitive) and appends
     * one ModelItem per model; null data or no match leaves the list empty.
     */
    private void loadModels()
    {
        RouterData.JsonRouter data = host.loadRouterData("readModels()");
        if (data != null)
        {
            for (int i = 0; i < data.vendors.length; i++) {
                if(data.vendors[i].Name.equals(vendorName))
                {
                    RouterData.Model[] models = data.vendors[i].models;
                    for (RouterData.Model model : models)
                    {
                        ModelItem item = new ModelItem(model);
                        items.add(item);
                    }
                    break;
                }
            }
        }
    }


    @Override
    public void filter(String text)
    {
        // Clearing first means null data or an unknown vendor ends with an empty list rather than
        // the old contents.
        items.clear();
        RouterData.JsonRouter data = host.loadRouterData("onDataFilter");
        if (data != null)
        {
            for (int i = 0; i < data.vendors.length; i++) {
                if(data.vendors[i].Name.equals(vendorName))
                {
                    RouterData.Model[] models = data.vendors[i].models;
                    for (RouterData.Model model : models) {
                        // Null text keeps every model; otherwise matching is a case-insensitive
                        // substring test, so "ax" keeps "Relax" and "MAXI".
                        if(text == null || text == "" || model.Name.toLowerCase().contains(text.toLowerCase()))
                        {
                            ModelItem item = new ModelItem(model);
                            items.add(item);
                        }
                    }
                    break;
                }
            }
        }
        // Full refresh because the list was rebuilt rather than changed item by item.
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException outside the list, so callers must pass a live adapter
     * position.
     */
    public ModelItem getItem(int position) {
        return (ModelItem)items.get(position);
    }

    @androidx.annotation.NonNull
    @Override
    public ModelViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(ResourceIdsA.listItemModel, parent, false);
        return new ModelViewHolder(itemView);
    }


    /**
     * Enabling attaches a new listener tied to this holder and adapter; disabling removes it so
     * taps on the row do nothing.
     */
    public void setItemClickable(RecyclerView.ViewHolder holder, boolean enable){
        if(enable) {
            holder.itemView.setOnClickListener(new ItemClickListener(holder,this,2));
        }
        else{
            holder.itemView.setOnClickListener(null);
        }
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }


    @Override
    public int getItemViewType(final int position) {
        // The selected row returns 1 and all others 0; onCreateViewHolder inflates the same layout
        // for both.
        return (selectedPosition == position) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder Holder, int position) {
        ModelItem item = (ModelItem) items.get(position);
        ModelViewHolder holder = (ModelViewHolder) Holder;

        // A new listener per bind ties it to this holder; the clicked row is resolved at click
        // time from the holder, not from this bind position.
        holder.menuButton.setOnClickListener(new ItemClickListener(Holder,this,1));


        MiscUtils.checkConnection();

        holder.nameText.setText(item.getName());

        holder.vendorText.setText(item.getVendor());

        setItemClickable(Holder,true);
    }

    static class ModelViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView nameText;
        TextView vendorText;

        ImageButton menuButton;


        ModelViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(ViewIds.modelCard);
            nameText = itemView.findViewById(ViewIds.modelName);
            vendorText = itemView.findViewById(ViewIds.modelVendor);
            menuButton = itemView.findViewById(ViewIds.modelMenu);
        }
    }

    private static class ItemClickListener implements View.OnClickListener {
        /**
         * Weak references let the holder and adapter be collected while the listener is still
         * attached to a view.
         */
        WeakReference holderRef;
        WeakReference adapterRef;
        int position;

        ItemClickListener(RecyclerView.ViewHolder Holder, ModelListAdapter Adapter, int Position) {
            holderRef = new WeakReference((ModelViewHolder)Holder);
            adapterRef = new WeakReference((ModelListAdapter)Adapter);
            position = Position;
        }

        @Override
        public void onClick(View view) {
            ModelViewHolder holder = (ModelViewHolder) holderRef.get();
            ModelListAdapter adapter = (ModelListAdapter) adapterRef.get();
            if (holder != null && adapter != null) {
                // Rows may have moved since binding, so the position is read at click time;
                // NO_POSITION means the holder is detached or awaiting layout, and the click is
                // ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                ModelItem item = adapter.getItem(position);
                if( item == null)
                {
                    return;
                }
                AppState.INSTANCE.getActivity().logEvent("4", "setting", String.valueOf(adapter.getItem(position).getId()));
            }
        }
    }
}
