/*
 * Holds the RecyclerView that RouterFragment passes in through its DataAdapter contract, as a
 * shared base for the router screen adapters.
 */
package com.lansatec.netspot.predictive_gui;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter implements RouterFragment.DataAdapter {

    private RecyclerView mRecyclerView;

    @Override
    public void setRecycleView(RecyclerView recycleView) {
        mRecyclerView = recycleView;
    }

}
