/*
 * Lists the models of one vendor from the fragment's router data as cards, lets the user narrow
 * them by name, and opens the settings screen for a tapped model. The list is filled once in the
 * constructor and rebuilt by onDataFilter, both from the same vendor match. Selection is tracked
 * as a position: restoreSelectionIndex feeds updateSelectionColor, which refreshes the old and new
 * rows and scrolls to the new one. That path uses the RecyclerView stored in
 * onAttachedToRecyclerView, so the adapter must be attached first.
 */
package com.lansatec.netspot.predictive_gui;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.predictive.RouterData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ModelsAdapter extends BaseAdapter<ModelsAdapter.TrackViewHolder> {


    /**
     * Position of the selected row, or -1 for none; getItemViewType compares against it.
     */
    private int mSelectedRouteIndex = -1;
    /**
     * Row marked by the last update, refreshed on the next one so it redraws as unselected.
     */
    private int mPreviousSelectedRouteIndex = -1;
    private List<RouterFast.ModelDataTaskResult> mResultList = new ArrayList<>();
    private RouterFragment mParentFragment;
    private String mNameVendor;
    private int mColorAccent;
    private int mColorWhite;
    private int mColorBlack;

    private RecyclerView mRecyclerView;


    private RouterData.JsonRouter mJsonRouter;

    /**
     * readModels reads mParentFragment, so that assignment must stay before the call.
     */
    ModelsAdapter(RouterFragment parentFragment, String nameVendor, int colorAccent, int colorWhite, int colorBlack) {
        mParentFragment = parentFragment;
        mNameVendor = nameVendor;
        readModels();
        mColorAccent = colorAccent;
        mColorWhite = colorWhite;
        mColorBlack = colorBlack;
    }

    public RouterFast.ModelDataTaskResult getItem(int position) {
        return mResultList.get(position);
    }

    /**
     * Takes the first vendor whose name equals mNameVendor exactly and wraps each of its models;
     * with no router data or no matching vendor the list stays empty.
     */
    private void readModels() {
        RouterData.JsonRouter jsonRouter = mParentFragment.getJsonRouter("readModels()");
        if (jsonRouter == null)
            return;
        for (int i = 0; i < jsonRouter.vendors.length; i++) {
            if (jsonRouter.vendors[i].Name.equals(mNameVendor)) {
                for (RouterData.Model model : jsonRouter.vendors[i].models) {
                    RouterFast.ModelDataTaskResult routerModel = new RouterFast.ModelDataTaskResult(model);
                    this.mResultList.add(routerModel);
                }
                break;
            }
        }
    }

    /**
     * When the activity is neither a Chromebook nor in tablet mode, landscape forces the index to
     * -1, so updateSelectionColor then finds nothing selected and skips the refresh.
     */
    public void restoreSelectionIndex(int index, boolean isClear) {

        if (MiscUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            MainActivity activity = AppState.INSTANCE.getActivity();
            if (!activity.isChromebook() && !activity.isTabletMode()) {
                index = -1; // Disable restore selected route in landscape mode on mobile phones
            }
        }

        mSelectedRouteIndex = index;
        updateSelectionColor(mSelectedRouteIndex, isClear);
    }


    public int getSelectedRouteIndex() {
        return mSelectedRouteIndex;
    }

    /**
     * restoreSelectionIndex sets mSelectedRouteIndex to position just before calling, so isClear
     * false unmarks the row, e.g. restoring 3 ends with both indexes at -1; isClear true keeps 3
     * marked, redraws row 3 and scrolls to it.
     */
    private void updateSelectionColor(int position, boolean isClear) {
        int marked = position;

        if (mSelectedRouteIndex == marked && !isClear) {
            marked = -1;
        }

        boolean needUpdate = true;

        // On a phone in landscape a live selection is cleared to -1, and with none there is
        // nothing to redraw.
        if (MiscUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {

            MainActivity activity = AppState.INSTANCE.getActivity();
            if (!activity.isChromebook() && !activity.isTabletMode()) {
                if (mSelectedRouteIndex != -1)
                    marked = -1; // Disable set selected route in landscape mode on mobile phones
                else
                    needUpdate = false;
            }
        }

        if (needUpdate) {
            // The bound check skips a previous row that no longer exists, for example after a
            // filter shrank the list.
            if (mPreviousSelectedRouteIndex != -1 && mPreviousSelectedRouteIndex < mRecyclerView.getAdapter().getItemCount())
                notifyItemChanged(mPreviousSelectedRouteIndex);

            mPreviousSelectedRouteIndex = marked;
            mSelectedRouteIndex = marked;

            if (marked != -1) {
                notifyItemChanged(marked);
                mRecyclerView.smoothScrollToPosition(marked);
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        return (mSelectedRouteIndex == position) ? 1 : 0;
    }

    @NonNull
    @Override
    public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View item = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.predictive_router_model_item, viewGroup, false);
        return new TrackViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final RouterFast.ModelDataTaskResult model = mResultList.get(position);

        TrackViewHolder trackViewHolder = (TrackViewHolder) holder;
        // Both the button and the whole card get a listener that opens the model's settings; the
        // listener looks up the position at click time rather than keeping this one.
        trackViewHolder.visibleButton.setOnClickListener(new UniversalButtonClickListener(holder, this, 1));


        MiscUtils.getOrientation();




        trackViewHolder.modelName.setText(model.getModelName());
        trackViewHolder.strCharacteristics.setText(model.getCharacteristics());


        setClickListener(holder, true);

    }

    @Override
    public int getItemCount() {
        return mResultList == null ? 0 :
                mResultList.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Passing false removes only the card's listener; the button listener set in onBindViewHolder
     * stays in place.
     */
    public void setClickListener(RecyclerView.ViewHolder holder, boolean enable) {
        if (enable)
            holder.itemView.setOnClickListener(new UniversalButtonClickListener(holder, this, 2));
        else {
            holder.itemView.setOnClickListener(null);
        }
    }

    /**
     * Rebuilds the list from scratch for each query: models of the matching vendor whose name
     * contains the query, ignoring case, are kept, and a null query keeps all; e.g. "ax" keeps
     * "XY-AX10" but drops "XY-N300". Without router data the list ends empty, and the full refresh
     * runs either way.
     */
    @Override
    public void onDataFilter(String textQuery) {
        mResultList.clear();
        RouterData.JsonRouter jsonRouter = mParentFragment.getJsonRouter("onDataFilter");
        if (jsonRouter != null) {
            for (int i = 0; i < jsonRouter.vendors.length; i++) {
                if (jsonRouter.vendors[i].Name.equals(mNameVendor)) {
                    for (RouterData.Model model : jsonRouter.vendors[i].models) {
                        if (textQuery == null || textQuery == "" || model.Name.toLowerCase().contains(textQuery.toLowerCase())) {
                            RouterFast.ModelDataTaskResult routerModel = new RouterFast.ModelDataTaskResult(model);
                            this.mResultList.add(routerModel);
                        }
                    }
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }


    static class TrackViewHolder extends RecyclerView.ViewHolder {


        CardView cardView;
        ImageButton visibleButton;
        TextView modelName;
        TextView strCharacteristics;

        TrackViewHolder(View view) {
            super(view);

            cardView = view.findViewById(R.id.cv_track);
            modelName = view.findViewById(R.id.model_name);
            strCharacteristics = view.findViewById(R.id.characteristics);
            visibleButton = view.findViewById(R.id.track_visible_btn1);

        }
    }

    /**
     * Holds the holder and adapter weakly, so a listener left on a view does not keep them
     * reachable; onClick returns quietly once either is gone.
     */
    private static class UniversalButtonClickListener implements View.OnClickListener {

        WeakReference<TrackViewHolder> mTrackViewHolderWeakReference;
        WeakReference<ModelsAdapter> mTrackAdapterWeakReference;
        int modeForRun = 0;

        UniversalButtonClickListener(RecyclerView.ViewHolder TrackHolder, ModelsAdapter adapter, int mode) {
            mTrackViewHolderWeakReference = new WeakReference<>((TrackViewHolder) TrackHolder);
            mTrackAdapterWeakReference = new WeakReference<>(adapter);
            modeForRun = mode;
        }

        @Override
        public void onClick(View v) {
            TrackViewHolder holder = mTrackViewHolderWeakReference.get();
            ModelsAdapter adapter = mTrackAdapterWeakReference.get();
            if (holder == null || adapter == null)
                return;

            // The position is read at click time because rows move after filtering; NO_POSITION
            // means the holder has no settled position now, so the click is dropped.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            RouterFast.ModelDataTaskResult result = adapter.getItem(position);
            if ((result) != null) {
                MainActivity mainActivity = AppState.INSTANCE.getActivity();


                // Every mode ends here: the activity opens the router screen with code "4" and the
                // model id as text.
                mainActivity.showRouterFragment("4", "setting", String.valueOf(adapter.getItem(position).getId()));
            }
        }
    }





}
