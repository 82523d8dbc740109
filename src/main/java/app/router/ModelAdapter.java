/*
 * Lists one vendor's router models in a RecyclerView for a RouterFragment. The constructor fills
 * items from the fragment's router data, and onValue rebuilds them under a name filter and
 * refreshes the list. Each bound row opens router settings for its model when the row or its
 * action button is tapped. Click listeners hold the holder and adapter weakly and look the item up
 * by its current adapter position at click time.
 */
package app.router;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.predictive.RouterData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import np.NPFog;

public class ModelAdapter extends RouterAdapter {
    /**
     * -1 matches no position, so getItemViewType returns 0 for every row until this changes.
     */
    private int selectedPosition = -1;
    private int lastSelectedPosition = -1;
    private List<ModelSummary> items = new ArrayList<>();
    private int colorPrimary;
    private int colorSecondary;
    private int colorTertiary;
    private RouterFragment host;
    private String vendorName;

    /**
     * vendorName must be set before loadModels, which selects the vendor by it.
     */
    ModelAdapter(RouterFragment owner, String vendor_name, int primary, int secondary, int triary){

        host = owner;
        vendorName=vendor_name;
        loadModels();
        colorPrimary = primary;
        colorSecondary = secondary;
        colorTertiary = triary;

    }

    private void loadModels() {
        // With no router data the list stays empty; otherwise only the first vendor whose Name
        // equals vendorName exactly, case included, adds models, and the loop stops there.
        RouterData.JsonRouter systems = host.getJsonRouter("readModels()");
        if (systems == null) {
            return;
        }
        for (int i = 0; i < systems.vendors.length; i++) {
            if (systems.vendors[i].Name.equals(vendorName)) {
                RouterData.Model[] models = systems.vendors[i].models;
                for (RouterData.Model model : models) {
                    ModelSummary summary = new ModelSummary(model);
                    items.add(summary);
                }
                break;
            }
        }
    }

    @Override
    public void onValue(String filter) {
        // Rebuilds items from scratch on every filter: a null filter keeps all of the vendor's
        // models, otherwise a model stays when its name contains the filter ignoring case, e.g.
        // "ax" keeps "Router AX50". notifyDataSetChanged runs on every path, including missing
        // data, so the list never shows stale rows.
        items.clear();
        RouterData.JsonRouter systems = host.getJsonRouter("onDataFilter");
        if (systems == null) {
            notifyDataSetChanged();
            return;
        }
        for (int i = 0; i < systems.vendors.length; i++) {
            if (systems.vendors[i].Name.equals(vendorName)) {
                RouterData.Model[] models = systems.vendors[i].models;
                for (RouterData.Model model : models) {
                    if (filter == null || filter == "" || model.Name.toLowerCase().contains(filter.toLowerCase())) {

                        ModelSummary summary = new ModelSummary(model);
                        items.add(summary);
                    }
                }
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside items.
     */
    public ModelSummary getItem2(int position) {
        return items.get(position);
    }

    @Override
    public ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(NPFog.d(2131495968), parent, false);
        ModelViewHolder viewHolder = new ModelViewHolder(view);
        return viewHolder;
    }

    /**
     * Passing false removes only the row listener; the action button keeps the one set in
     * onBindViewHolder.
     */
    public void setItemClickEnabled(RecyclerView.ViewHolder holder, boolean enabled) {
        if (enabled) {
            holder.itemView.setOnClickListener(new ItemClickListener(holder, this, 2));
        } else {
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Only the selected row reports type 1; onCreateViewHolder inflates the same layout for
        // either type.
        if (selectedPosition == position) {
            return 1;
        }

        return 0;

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {


        final ModelSummary item = items.get(position);
        ModelViewHolder modelHolder = (ModelViewHolder) holder;
        // Listeners are set again on every bind because holders are reused for other positions;
        // they need no captured position since the item is resolved at click time.
        modelHolder.actionButton.setOnClickListener(new ItemClickListener(holder, this, 1));

        MiscUtils.getOrientation();

        modelHolder.title.setText(((ModelSummary) item).getName());
        modelHolder.subtitle.setText(((ModelSummary) item).getDescription());

            setItemClickEnabled(holder, true);


    }

    /**
     * Finds its four views once per created holder, so binding only sets text and listeners.
     */
    static class ModelViewHolder extends RecyclerView.ViewHolder {

        CardView card;
        TextView title;
        TextView subtitle;
        ImageButton actionButton;

        ModelViewHolder(View view) {
            super(view);
            card = (CardView) view.findViewById(NPFog.d(2131299829));
            title = (TextView) view.findViewById(NPFog.d(2131299879));
            subtitle = (TextView) view.findViewById(NPFog.d(2131299377));
            actionButton = (ImageButton) view.findViewById(NPFog.d(2131298331));
        }
    }

    private static class ItemClickListener implements View.OnClickListener {

        /**
         * Weak references keep a pending listener from holding the row or adapter alive; onClick
         * returns quietly once either is gone.
         */
        WeakReference holderRef;
        WeakReference adapterRef;

        int clickMode;

        ItemClickListener(RecyclerView.ViewHolder holder, ModelAdapter adapter, int mode) {

            holderRef = new WeakReference<ModelViewHolder>((ModelViewHolder) holder);
            adapterRef = new WeakReference<ModelAdapter>(adapter);
            clickMode = mode;

        }

        @Override
        public void onClick(View view) {

            ModelViewHolder modelHolder = (ModelViewHolder) holderRef.get();
            ModelAdapter fragmenthost = (ModelAdapter) adapterRef.get();

            if ((modelHolder == null) || (fragmenthost == null)) return;


            // Reading the position at click time accounts for filtering since binding; NO_POSITION
            // means the row has no current place in the list.
            int idx = modelHolder.getAdapterPosition();
            if (idx == RecyclerView.NO_POSITION) return;

            ModelSummary item = fragmenthost.getItem2(idx);

            if (item == null) return;
            // The model id goes as a string, e.g. id 17 becomes "17".
            AppState.INSTANCE.getActivity().openRouterSettings("4","setting",String.valueOf(item.getId()));

        }

    }
}
