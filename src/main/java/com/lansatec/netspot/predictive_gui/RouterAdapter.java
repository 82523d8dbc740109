/*
 * Feeds a RecyclerView with the vendor list from the router JSON data, topped by header rows and a
 * section of recent entries. The constructor fills the list at once when the parent fragment
 * already has the parsed data, or else starts a background reader that builds vendor rows off the
 * UI thread and appends them on it. initRecent prepends the all-vendors header and, when stored
 * recent entries match vendors, those entries under a recent header; filter rebuilds the same list
 * for a search text and notifies the view. Row taps open the router fragment either for a vendor's
 * models or for a recent entry's model settings.
 */
package com.lansatec.netspot.predictive_gui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.predictive_gui.RouterFast.RouterDataTaskResult;
import com.lansatec.predictive.Model;
import com.lansatec.predictive.RouterData;
import com.lansatec.predictive.RouterData.JsonRouter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows with an id model of -1 are handled as vendors and the rest as recent model entries, while
 * rows for which isInitString is true are drawn as headers.
 */
public class RouterAdapter extends BaseAdapter<RouterAdapter.TrackViewHolder> {
    private int mColorAccent;
    private int mColorWhite;
    private int mColorBlack;
    /**
     * Position drawn with view type 1; at -1 no position matches.
     */
    private int mSelectedRouteIndex = -1;
    /**
     * Rows in display order: optional recent header and recent entries, the all-vendors header,
     * then vendors; the background reader and filter both change this one list object in place.
     */
    private List<RouterDataTaskResult> mResultList = new ArrayList<>();
    private RouterFilter filter;
    private RecyclerView mRecyclerView;
    private RouterFragment mParentFragment;

    /**
     * Loads rows during construction, so the parent fragment must be assigned first; when readJson
     * starts the background reader the constructor returns before any rows exist.
     */
    RouterAdapter(RouterFragment parent, int colorAccent, int colorWhite, int colorBlack) {
        mParentFragment = parent;
        readJson();

        mColorAccent = colorAccent;
        mColorWhite = colorWhite;
        mColorBlack = colorBlack;
    }

    @Override
    public void onDataFilter(String filterData) {
        filter(filterData);
    }

    @Override
    public void setRecycleView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public void setFilter(RouterFilter routerFilter) {
        filter = routerFilter;
    }

    public RouterDataTaskResult getItem(int pos) {
        return mResultList.get(pos);
    }

    static class TrackViewHolder extends BaseHolder {
        TextView vendorName;
        TextView vendorDescription;
        LinearLayout layoutDescription;
        ImageButton visibleButton;
        LinearLayout arrowButton;
        CardView cardView;

        TrackViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cv_track);
            vendorName = view.findViewById(R.id.vendor_name);
            vendorDescription = view.findViewById(R.id.vendor_description);
            layoutDescription = view.findViewById(R.id.layout_description);
            visibleButton = view.findViewById(R.id.track_visible_btn1);
            arrowButton = view.findViewById(R.id.arrowButton);
        }
    }

    static class SeparatorViewHolder extends BaseHolder {
        TextView separatorName;
        ImageButton visibleButton;
        CardView cardView;

        SeparatorViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cv_track);
            separatorName = view.findViewById(R.id.separator_name);
            visibleButton = view.findViewById(R.id.track_visible_btn1);
        }
    }

    private abstract static class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Inserts the all-vendors header first, then builds recent rows from the stored settings list
     * and, only when at least one matches a vendor, prepends them under a recent header.
     */
    private static void initRecent(List<RouterDataTaskResult> result) {
        ArrayList<String> listRecentVendors = AppState.INSTANCE.getSettings().getListRecentVendors();
        String recentText = AppState.INSTANCE.getActivity().getString(R.string.predictive_recent_title);
        String allVendorsText = AppState.INSTANCE.getActivity().getString(R.string.predictive_allVendors_title);
        RouterDataTaskResult recentItem = new RouterDataTaskResult(allVendorsText);
        result.add(0, recentItem);
        List<RouterDataTaskResult> listRecentVendor = new ArrayList<>();
        boolean find = false;
        // Entries are walked from last to first and each is later prepended, which restores the
        // stored order; stored a, b, c give rows recent header, a, b, c, all-vendors header, then
        // the vendors.
        if (!listRecentVendors.isEmpty()) {
            for (int j = listRecentVendors.size() - 1; j >= 0; j--) {
                String item = listRecentVendors.get(j);
                String[] array = item.split("_");
                // Each entry must be two integers joined by "_", vendor-name hash first and model
                // id second; other text makes the parse or the array index throw.
                int hashCodeVendor = Integer.parseInt(array[0]);
                int idModel = Integer.parseInt(array[1]);
                recentItem = null;
                for (RouterDataTaskResult r : result) {
                    // The first row whose vendor-name hash matches wins; the copy keeps that
                    // vendor and takes the stored model id.
                    if (r.getVendorName().hashCode() == hashCodeVendor) {
                        find = true;
                        recentItem = new RouterDataTaskResult(r);
                        break;
                    }
                }
                if (recentItem != null) {
                    recentItem.setIdModel(idModel);
                    listRecentVendor.add(recentItem);
                }
            }
            // With no match neither recent rows nor the recent header are added, but the
            // all-vendors header stays.
            if (find) {
                for (int j = 0; j < listRecentVendor.size(); j++) {
                    result.add(0, listRecentVendor.get(j));
                }
                recentItem = new RouterDataTaskResult(recentText);
                result.add(0, recentItem);
            }

        }
    }

    /**
     * Holds the holder and adapter weakly and resolves the row's position at click time, since a
     * reused holder may show a different row than when the listener was made.
     */
    private static class UniversalButtonClickListener implements View.OnClickListener {
        // WeakReference, чтоб не мешать GC собирать мусор
        WeakReference<TrackViewHolder> mTrackViewHolderWeakReference;
        WeakReference<RouterAdapter> mTrackAdapterWeakReference;
        int modeForRun = 0;

        // Инициализация переменных
        UniversalButtonClickListener(RecyclerView.ViewHolder viewHolder, RouterAdapter routerAdapter, int mode) {
            mTrackViewHolderWeakReference = new WeakReference<>((TrackViewHolder) viewHolder);
            mTrackAdapterWeakReference = new WeakReference<>(routerAdapter);
            modeForRun = mode;
        }

        @Override
        public void onClick(View view) {
            TrackViewHolder holder;
            RouterAdapter adapterClass;
            holder = mTrackViewHolderWeakReference.get();
            adapterClass = mTrackAdapterWeakReference.get();
            if (holder != null && adapterClass != null && holder.vendorName != null) {
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the row is gone or not yet laid out, so the click is dropped.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                long idModel = adapterClass.getItem(pos).getIdModel();
                String vendor = holder.vendorName.getText().toString();
                // Vendor rows open the model list for the vendor name shown; recent rows open
                // settings for their model id.
                String mode = idModel == -1 ?  "model" : "setting";
                if (idModel == -1) {
                    AppState.INSTANCE.getActivity().showRouterFragment("2", mode, vendor);
                } else {
                    AppState.INSTANCE.getActivity().showRouterFragment("4", mode, String.valueOf(adapterClass.getItem(pos).getIdModel()));
                }
            }
        }
    }

    /**
     * Builds vendor rows off the UI thread and hands them to the adapter's list on the UI thread.
     */
    public static class ReadJsonInThread implements  Runnable {
        private List<RouterDataTaskResult> mResultList;
        private List<RouterDataTaskResult> mTempResultList = new ArrayList<>();
        private JsonRouter jsonRouter;
        private RouterFragment mParentFragment;
        public ReadJsonInThread(List<RouterDataTaskResult> resultList, RouterFragment parentFragment, String methodName) {
            // The JSON is fetched here, on the constructing thread, from the first JSON file path;
            // with no model jsonRouter stays null and run does nothing.
            Model model = AppState.INSTANCE.getActivity().getModel();
            if (model != null) {
                jsonRouter = RouterData.getJsonRouter(model.getMainInterface().getFilesPathJson()[0], methodName, parentFragment.getMainInterface());
            }
            mResultList = resultList;
            mParentFragment = parentFragment;
        }

        @Override
        public void run() {
            // Moves the current Thread into the background
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // The try covers building and posting only; the posted block runs later on the UI
            // thread, outside it.
            try {
                if (jsonRouter != null) {
                    for (int i = 0; i < jsonRouter.vendors.length; i ++  ) {
                        RouterData.Vendor vendor = jsonRouter.vendors[i];
                        RouterFast.RouterDataTaskResult vendorResult = new RouterFast.RouterDataTaskResult(vendor);
                        // Rows go to a private list first, so the shared list is changed only on
                        // the UI thread.
                        mTempResultList.add(vendorResult);
                    }
                    // initRecent runs after the vendors are appended, so it matches recent
                    // entries against the full vendor list.
                    AppState.INSTANCE.getActivity().runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    if (mResultList!= null && mParentFragment!= null) {
                                        // Appends the vendors, adds headers and recent rows, then
                                        // passes the parsed data to the parent fragment.
                                        mResultList.addAll(mTempResultList);
                                        initRecent(mResultList);
                                        mParentFragment.updateRouterJsonData(jsonRouter);
                                    }
                                }
                            });
                }
            } catch (Exception e) {
                Log.e("ReadJsonInThread mTempResultList.add", e.getMessage(),e );
            }
        }
    }

    /**
     * Uses the parent fragment's parsed data when present and builds rows synchronously; otherwise
     * a thread fills this same list object later, so the list must be changed in place, never
     * replaced.
     */
    private void readJson() {
        JsonRouter jsonRouter = mParentFragment.getJsonRouter("readJson");
        if (jsonRouter == null) {
            ReadJsonInThread thread = new ReadJsonInThread(mResultList, mParentFragment, "readJson()");
            Thread threadRun = new Thread(thread);
            threadRun.start();
        } else {
            for (int i = 0; i < jsonRouter.vendors.length; i ++  ) {
                RouterData.Vendor vendor = jsonRouter.vendors[i];
                RouterFast.RouterDataTaskResult vendorResult = new RouterFast.RouterDataTaskResult(vendor);
                mResultList.add(vendorResult);
            }
            initRecent(mResultList);
        }
    }

    /**
     * Rebuilds the list in place for a case-insensitive substring of the vendor name, so "PH"
     * keeps a vendor named "Alpha"; headers and recent rows are added only for null or empty text,
     * and the view is refreshed once at the end.
     */
    private void filter(String searchText) {
        mResultList.clear();
        JsonRouter jsonRouter = mParentFragment.getJsonRouter("filter");
        // Without parsed data the list stays empty apart from the headers that an empty search
        // adds.
        if (jsonRouter != null) {
            for (int i = 0; i < jsonRouter.vendors.length; i++) {
                RouterData.Vendor vendor = jsonRouter.vendors[i];
                if (searchText == null || searchText.isEmpty()) {
                    RouterDataTaskResult vendorResult = new RouterDataTaskResult(vendor);
                    mResultList.add(vendorResult);
                } else {
                    if (vendor.Name.toLowerCase().contains(searchText.toLowerCase())) {
                        RouterDataTaskResult vendorResult = new RouterDataTaskResult(vendor);
                        mResultList.add(vendorResult);
                    }
                }
            }
        }
        if (searchText == null || searchText.isEmpty()) {
            initRecent(mResultList);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int itemViewType = 0;
        if (mSelectedRouteIndex == position) {
            itemViewType = 1;
        }
        return itemViewType;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same row layout, so header and vendor rows share
        // TrackViewHolder.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.predictive_router_item, parent, false);

        return new TrackViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // устанавливаем данные
        RouterFast.RouterDataTaskResult itemVendor = mResultList.get(position);
        // The cast holds because onCreateViewHolder only makes TrackViewHolder.
        RouterAdapter.TrackViewHolder trackViewHolder = (RouterAdapter.TrackViewHolder) holder;
        trackViewHolder.vendorName.setText(itemVendor.getVendorName());

        // Header rows are shown grey without an arrow or description, and their click listeners
        // are removed.
        if (itemVendor.isInitString()) {
            trackViewHolder.vendorName.setTextColor(AppState.INSTANCE.getActivity().getColor(R.color.custom_silver));
            trackViewHolder.arrowButton.setVisibility(View.GONE);
            trackViewHolder.layoutDescription.setVisibility(View.GONE);
            trackViewHolder.visibleButton.setOnClickListener(null);
            // Holders are reused, so a header must clear the listeners and hide the views that a
            // vendor row may have set.
            setClickListener(holder, false);
            return;
        } else {
            // A recent row shows its model's name as the description, found by scanning every
            // vendor's models for the first matching Id; no match leaves it empty.
            if (itemVendor.getIdModel() != -1) {
                trackViewHolder.layoutDescription.setVisibility(View.VISIBLE);
                JsonRouter jsonRouter = mParentFragment.getJsonRouter("readJson");
                if (jsonRouter!= null) {
                    String name = null;
                    for (RouterData.Vendor vendor : jsonRouter.vendors) {
                        for (RouterData.Model model : vendor.models) {
                            if (model.Id == itemVendor.getIdModel()) {
                                name = model.Name;
                                break;
                            }
                        }
                        if (name != null)
                            break;
                    }
                    trackViewHolder.vendorDescription.setText(name != null? name: "");
                }
            } else {
                trackViewHolder.layoutDescription.setVisibility(View.GONE);
            }
            trackViewHolder.vendorName.setTextColor(MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
            // Restores the colour and arrow that a reused header holder may have changed.
            trackViewHolder.arrowButton.setVisibility(View.VISIBLE);
        }

        // выбираем что делать в случае нажатия на кнопку
        trackViewHolder.visibleButton.setOnClickListener(new UniversalButtonClickListener(holder, this, 1));
        setClickListener(holder, true);
    }

    @Override
    public int getItemCount() {
        return (mResultList == null) ? 0 : mResultList.size();
    }

    /**
     * Attaches a row-wide listener when state is true, or removes it so header rows ignore taps.
     */
    public void setClickListener(RecyclerView.ViewHolder holder, boolean state) {
        if (state) {
            holder.itemView.setOnClickListener(new UniversalButtonClickListener((TrackViewHolder) holder, this, 2));
        } else {
            holder.itemView.setOnClickListener(null);
        }
    }
}
