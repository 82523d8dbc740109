/*
 * Feeds a RecyclerView with vendor rows from the router data held by the owning RouterFragment,
 * with header rows and recently used vendor and model pairs above the full list. The constructor
 * fills the list at once when the fragment already has that data, or else starts a VendorLoader
 * thread that reads it and then, on the UI thread, appends the vendors, prepends the recent
 * entries and hands the router back to the fragment. onValue rebuilds the list with a name filter.
 * Binding shows the model name for recent entries, and a click opens router settings by vendor
 * name or by model id.
 */
package app.router;

import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.predictive.PredictiveLoader;
import com.lansatec.predictive.RouterData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import np.NPFog;

public class VendorAdapter extends RouterAdapter {

    /**
     * Holds VendorItem objects only; a VendorLoader built in loadVendors gets this same list and
     * appends to it from a runOnUiThread task.
     */
    private List items = new ArrayList();
    private RouterFragment owner;
    private RecyclerView recyclerView2;

    /**
     * Starts at -1, which matches no position, so every row reports view type 0 unless this value
     * changes.
     */
    private int selectedPosition = -1;

    private int limit;
    private int maxCount;
    private int minCount;


    /**
     * loadVendors runs before min, max and limit are assigned, so it must not depend on them.
     */
    VendorAdapter(RouterFragment o, int min, int max,int limit) {
        owner = o;
        loadVendors();

        this.minCount = min;
        this.maxCount = max;
        this.limit = limit;
    }


    /**
     * With a non-empty value, keeps only vendors whose lowercased name contains the lowercased
     * value, so "NE" matches "Alpha Net"; filtered results get no header or recent rows. With a
     * null or empty value, all vendors are kept and the recent entries and headers are prepended.
     * Without router data in the fragment, the list stays empty apart from those headers.
     */
    private void filterVendors(String value) {
        items.clear();
        RouterData.JsonRouter router =  owner.getJsonRouter("filter");

        if (router != null) {
            for (int i = 0; i < router.vendors.length; i++) {
                RouterData.Vendor vendor = router.vendors[i];
                if (value != null && !value.isEmpty() && !vendor.Name.toLowerCase().contains(value.toLowerCase())) {
                    continue;
                }
                VendorItem v = new VendorItem(vendor);
                items.add(v);
            }
        }
        // Put recently used vendors and the header items on top
        if (value == null || value.isEmpty()) {
            VendorAdapter.prependRecentVendors(items);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public void onValue(String value) {
        filterVendors(value);
    }

    @Override
    public void setRecyclerView(RecyclerView recyclerView) {
        recyclerView2 = recyclerView;
    }

    /**
     * Builds all items into its own loadedVendors list on the thread that runs it, and touches the
     * shared target list and the fragment only inside the runOnUiThread task.
     */
    public static class VendorLoader implements Runnable {

        private List<VendorItem> loadedVendors = new ArrayList<>();
        private List targetList = null;
        private RouterFragment owner = null;
        private RouterData.JsonRouter router = null;
        private PredictiveLoader predictiveLoader = null;
        private String source = null;

        /**
         * The router is loaded in run(), off the UI thread, from the first host path, and then
         * turned into items. Without a predictive loader, router stays null and run() does nothing.
         */
        public VendorLoader(List list, RouterFragment o, String source) {
            predictiveLoader = AppState.INSTANCE.getActivity().getLoader();
            this.source = source;
            targetList = list;
            owner = o;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            try {
                if (predictiveLoader != null) {
                    // Only the first path the host returns is used; an empty path array throws and
                    // is caught below.
                    router = RouterData.loadRouter(predictiveLoader.getHost().getStringPaths()[0], source, owner.getPredictiveProvider());
                }
                if (router != null) {
                    for (int i = 0; i < router.vendors.length; i++) {
                        RouterData.Vendor vendor = router.vendors[i];
                        VendorItem v = new VendorItem(vendor);
                        loadedVendors.add(v);
                    }

                    // Put recently used vendors and the header items on top
                    AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (targetList != null && owner != null) {
                                targetList.addAll(loadedVendors);
                                prependRecentVendors(targetList);
                                owner.setJsonRouter(router);
                            }
                        }
                    });

                }
            } catch (Exception e) {
                // Any exception raised before the UI task is posted is logged here, and in that
                // case the target list is left unchanged.
                Log.e("ReadJsonInThread mTempResultList.add", e.getMessage(), e);
            }

        }
    }

    /**
     * Builds the top of the list by inserting at index 0. Stored entries are walked from newest to
     * oldest, and each is turned into a copy of the matching item carrying the stored model id. An
     * entry without "_" or with a non-numeric part throws here, and nothing in this method catches
     * it.
     */
    private static void prependRecentVendors(List targetList){
        AppState app = AppState.INSTANCE;
        ArrayList<String> setup = app.getSettings().getListRecentVendors();

        String recentLabel = app.getActivity().getString(NPFog.d(2131824356));
        String allVendorsLabel =  app.getActivity().getString(NPFog.d(2131824328));
        boolean prepared = false;
        // Added first, so every later insert at index 0 lands above it; this keeps the all-vendors
        // header between the recent block and the full list.
        targetList.add(0, new VendorItem(allVendorsLabel));

        ArrayList<VendorItem> found = new ArrayList<>();

        if (!setup.isEmpty()) {
            // Entries are "<vendor name hash>_<model id>", newest last
            for (int j = setup.size() - 1; j >= 0; j--) {
                String[] pair = setup.get(j).split("_");
                int vHashCode = Integer.parseInt(pair[0]);
                int mId = Integer.parseInt(pair[1]);
                VendorItem item = null;
                // Compares the hash of each listed name with the stored hash, and the first match
                // wins; copies are not yet in the list, so only headers and vendors can match. An
                // entry that matches nothing is dropped, and duplicate entries give duplicate
                // rows.
                for (Object r: targetList) {
                    if (((VendorItem) r).getName().hashCode() != vHashCode)
                        continue;
                    item = new VendorItem((VendorItem) r);
                    break;
                }
                if (item != null) {
                    item.setModelId(mId);
                    found.add(item);
                    prepared = true;
                }
            }

            if (prepared) {
                // Since found runs newest first and each item goes to index 0, the order flips:
                // stored entries A_1 then B_2 give found [B(2), A(1)], and the list becomes recent
                // header, A, B, all-vendors header, vendors.
                for (int k = 0; k < found.size(); k++) {
                    targetList.add(0, found.get(k));
                }

                // Added only when at least one entry matched, so with no usable recent entries the
                // list starts with the all-vendors header.
                targetList.add(0, new VendorItem(recentLabel));
            }
        }
    }

    /**
     * When the fragment has no router data, this returns with items still empty and leaves a
     * background VendorLoader to fill them later.
     */
    private void loadVendors() {
        RouterData.JsonRouter router = owner.getJsonRouter("readJson");

        if (router == null) {
            // Not available yet: read it on a background thread
            VendorLoader loader = new VendorLoader(items, owner, "readJson()");
            new Thread(loader).start();
            return;
        }

        for (int i = 0; i < router.vendors.length; i++) {
            RouterData.Vendor vendor = router.vendors[i];
            VendorItem v = new VendorItem(vendor);
            items.add(v);
        }
        prependRecentVendors(items);
    }


    /**
     * Passing false clears the row listener, so a recycled holder reused for a header does not
     * keep the listener from an earlier vendor row.
     */
    public void setItemClickable(final RecyclerView.ViewHolder vendorHolder, boolean flag) {
        if (flag) {
            vendorHolder.itemView.setOnClickListener(new ItemClickListener((VendorViewHolder) vendorHolder, this, 2));
        } else {
            vendorHolder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public VendorViewHolder onCreateViewHolder(ViewGroup p0, int p1) {
        LayoutInflater layoutInflater = LayoutInflater.from(p0.getContext());
        View view = layoutInflater.inflate(NPFog.d(2131495975), p0, false);

        VendorViewHolder vendorViewHolder = new VendorViewHolder(view);
        return vendorViewHolder;
    }

    @Override
    public int getItemCount() {
        return (items == null ? 0 : items.size());
    }

    @Override
    public int getItemViewType(int position) {
        if (selectedPosition == position)
            return 1;

        return 0;
    }

    public VendorItem getItem(int position) {
        return (VendorItem) items.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        VendorItem item = (VendorItem) items.get(position);
        VendorViewHolder vendorHolder = (VendorViewHolder) viewHolder;

        vendorHolder.titleText.setText(item.getName());

        // Header rows get their own colour, no actions, no model line and no click listener.
        if (item.isHeader()) {
            setItemClickable(viewHolder, false);
            vendorHolder.titleText.setTextColor(
                    AppState.INSTANCE.getActivity().getColor(NPFog.d(2131102845))
            );
            vendorHolder.actionsLayout.setVisibility(View.GONE);
            vendorHolder.modelContainer.setVisibility(View.GONE);
            return;
        }

        // Only copies made for recent entries carry a model id; plain vendor rows keep -1 and hide
        // the model line.
        if (item.getModelId() != -1) {
            vendorHolder.modelContainer.setVisibility(View.VISIBLE);

            // Searches the models of every vendor, not only this row's vendor, and takes the first
            // model whose id matches; if none matches, the subtitle is blanked. Without router
            // data, the subtitle keeps whatever text the recycled view last showed.
            RouterData.JsonRouter router = owner.getJsonRouter("readJson");

            if (router != null) {
                String modelName = null;
                for (RouterData.Vendor v: router.vendors)
                {
                    for (RouterData.Model model : v.models)
                    {
                        if (model.Id == item.getModelId())
                        {
                            modelName = model.Name;
                            break;
                        }
                    }
                    if (modelName != null)
                        break;
                }

                vendorHolder.subtitleText.setText((modelName == null) ? "" : modelName);
            }
        } else {
            vendorHolder.modelContainer.setVisibility(View.GONE);
        }

        // Colour, actions and listeners are set again on every normal row, because the holder may
        // last have shown a header.
        vendorHolder.titleText.setTextColor(MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
        vendorHolder.actionsLayout.setVisibility(View.VISIBLE);
        vendorHolder.moreButton.setOnClickListener(new ItemClickListener(viewHolder, this, 1));

        setItemClickable(viewHolder, true);
    }

    /**
     * Keeps the holder and the adapter only weakly, so a listener does not keep them alive; if
     * either has been collected, the click does nothing.
     */
    private static class ItemClickListener implements View.OnClickListener {

        int action;
        WeakReference holderRef;
        WeakReference adapterRef;
        ItemClickListener(RecyclerView.ViewHolder holder, VendorAdapter adapter, int action) {
            this.holderRef = new WeakReference(holder);
            this.adapterRef = new WeakReference(adapter);
            this.action = action;
        }

        @Override
        public void onClick(View view) {
            VendorViewHolder holder = (VendorViewHolder)holderRef.get();
            VendorAdapter adapter = (VendorAdapter)adapterRef.get();
            boolean isModel;

            if (holder!= null && adapter != null && holder.titleText!=null) {

                // The position is read at click time rather than bind time, so inserts or removals
                // since binding do not send the click to the wrong item; NO_POSITION means the row
                // has no current adapter position.
                int position =  holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                isModel = adapter.getItem(position).getModelId() == -1;

                // Rows without a model id pass "2", "model" and the shown vendor name; rows with
                // one pass "4", "setting" and the model id as text.
                if (adapter.getItem(position).getModelId() == -1) {
                    AppState.INSTANCE.getActivity().openRouterSettings("2", isModel ? "model" : "setting",
                            holder.titleText.getText().toString());
                } else {
                    AppState.INSTANCE.getActivity().openRouterSettings("4", isModel ? "model" : "setting",
                            String.valueOf(adapter.getItem(position).getModelId()));
                }
            }
        }
    }


    private static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }


    static class VendorViewHolder extends BaseViewHolder {

        CardView cardView;

        TextView titleText;

        TextView subtitleText;

        LinearLayout modelContainer;

        ImageButton moreButton;

        LinearLayout actionsLayout;

        VendorViewHolder(View v ) {
            super(v);

            cardView    = (CardView) v.findViewById(NPFog.d(2131299829));
            titleText =  (TextView) v.findViewById(NPFog.d(2131298752));
            subtitleText =  (TextView) v.findViewById(NPFog.d(2131298758));
            modelContainer =  (LinearLayout) v.findViewById(NPFog.d(2131300093));
            moreButton = (ImageButton) v.findViewById(NPFog.d(2131298331));
            actionsLayout = (LinearLayout) v.findViewById(NPFog.d(2131299408));
        }

    }

}
