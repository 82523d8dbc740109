/*
 * Shows one channel graph page: it inflates the tab layout, titles it from the graph type, and
 * fills its flipper with the graph views of a ChannelGraphAdapter. The adapter is built and
 * registered with the app's WiFi controller only on the first onCreateView, guarded by a flag, so
 * a recreated view reuses it and just re-adds its views. onDestroy unregisters it. setGraphType
 * and, optionally, setChannelSelectedAccessPoints must run before the view is created, since both
 * feed the adapter's construction.
 */
package com.lansatec.netspot.wifi.channelgraph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.wifi.graphutils.GraphViewAdd;

import org.apache.commons.collections4.IterableUtils;

public class ChannelGraphFragmentInner extends Fragment {
    // Variable to keep graph type (2.4GHz or 5GHz or 6GHz)
    private int mGraphType = 0;
    /**
     * Set once the adapter exists and is registered, and never cleared, so a recreated view
     * neither builds nor registers a second adapter.
     */
    private boolean alwaysConfiguredAdapter = false;
    private ChannelSelectedAccessPoints channelSelectedAccessPoints;
    private ChannelGraphAdapter channelGraphAdapter;
    private AccessPointsAdapterForGraph accessPointsAdapterForGraph;

    public void setChannelSelectedAccessPoints(ChannelSelectedAccessPoints channelSelectedAccessPoints) {
        this.channelSelectedAccessPoints = channelSelectedAccessPoints;
    }

    public void setGraphType(int mGraphType) {
        this.mGraphType = mGraphType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.graph_content_tabs, container, false);
        TextView graphName = rootView.findViewById(R.id.graphName);
        // Types 1 to 11 pick the band and channel-range title; any other value, including the
        // default 0, leaves the title as the layout defines it.
        switch (mGraphType) {
            case 1:
                graphName.setText(R.string.graph_name_24);
                break;
            case 2:
                graphName.setText(R.string.graph_name_5_36_64);
                break;
            case 3:
                graphName.setText(R.string.graph_name_5_100_144);
                break;
            case 4:
                graphName.setText(R.string.graph_name_5_149_165);
                break;
            case 5:
                graphName.setText(R.string.graph_name_6_1_29);
                break;
            case 6:
                graphName.setText(R.string.graph_name_6_33_61);
                break;
            case 7:
                graphName.setText(R.string.graph_name_6_65_93);
                break;
            case 8:
                graphName.setText(R.string.graph_name_6_97_125);
                break;
            case 9:
                graphName.setText(R.string.graph_name_6_129_157);
                break;
            case 10:
                graphName.setText(R.string.graph_name_6_161_189);
                break;
            case 11:
                graphName.setText(R.string.graph_name_6_193_229);
                break;
            default:
                break;
        }

        if(!alwaysConfiguredAdapter){
            final LinearLayout quickNavigationLayout = rootView.findViewById(R.id.graphNavigation);
            // Without an injected selection, this takes the one held by the activity's graph
            // fragment, so this page works on that same selection object.
            if (channelSelectedAccessPoints==null){
                setChannelSelectedAccessPoints(AppState.INSTANCE.getActivity().getGraphFragment().getChannelSelectedAccessPoints());
            }

            channelGraphAdapter = new ChannelGraphAdapter(channelSelectedAccessPoints,mGraphType);
        }

        //make available the variable that contains the view where to print the graphs into
        addGraphViews(rootView.findViewById(R.id.graphFlipperContainer),channelGraphAdapter);
        // Registering only on the first pass pairs with the single unregister in onDestroy.
        if(!alwaysConfiguredAdapter){
            AppState.INSTANCE.getWifiController().register(channelGraphAdapter);
            alwaysConfiguredAdapter=true;
        }
        return rootView;
    }

    private void addGraphViews(View graphFlipContainer, ChannelGraphAdapter channelGraphAdapter) {
        // Applies a GraphViewAdd bound to the graphFlipper view to each graph view of the adapter,
        // so the same views are attached again whenever onCreateView runs.
        IterableUtils.forEach(channelGraphAdapter.getGraphViews(),new GraphViewAdd(graphFlipContainer.findViewById(R.id.graphFlipper))) ;
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        // Unregistering here rather than in onDestroyView matches the adapter's fragment-long
        // lifetime.
        AppState.INSTANCE.getWifiController().unregister(channelGraphAdapter);
        super.onDestroy();
    }
}
