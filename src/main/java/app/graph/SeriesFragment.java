/*
 * Shows the time graph screen. onCreateView inflates the layout, builds the graph list once from
 * the shared access-point selection, adds its graph views to the container and registers the list
 * for scan results; onDestroy unregisters it. Later view creations reuse the same list, so the
 * graphs keep their data while the view is rebuilt.
 */
package app.graph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints;
import com.lansatec.netspot.wifi.graphutils.GraphViewAdd;
import org.apache.commons.collections4.IterableUtils;
import com.lansatec.netspot.AppState;

import np.NPFog;

public class SeriesFragment extends Fragment {

    private ChannelSelectedAccessPoints dataSet;
    private GraphSeriesList seriesList;
    private int maxPoints = 0;
    private boolean initialized = false;

    /**
     * Adds each graph view of the list to the container found inside parent.
     */
    private void bindSeries(
            final View parent,
            final GraphSeriesList seriesList) {

        // Bind each series to the container view
        GraphViewAdd binder =
                new GraphViewAdd(
                        (ViewGroup) parent.findViewById(
                                NPFog.d(2131299622)));
        IterableUtils.forEach(seriesList.getGraphViews(), binder);

    }

    /**
     * Takes effect only before the first onCreateView; after that, the existing list keeps the
     * earlier set.
     */
    public void setDataSet(final ChannelSelectedAccessPoints dataSet) {
        this.dataSet = dataSet;
    }

    public void setMaxPoints(final int maxPoints) {
        this.maxPoints = maxPoints;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        // Create the view by inflating the layout
        View view = inflater.inflate(
                NPFog.d(2131496011),
                container,
                false);

        TextView title =
                (TextView) view.findViewById(NPFog.d(2131299617));

        title.setText(2131820840);

        // If no set was supplied, the activity's selection is used.
        if (!initialized) {
            if (dataSet == null) {
                setDataSet(
                        AppState.INSTANCE.getActivity().getChannelSelectedAccessPoints());
            }
            seriesList = new GraphSeriesList(dataSet);
        }

        View items = view.findViewById(NPFog.d(2131299623));
        bindSeries(items, seriesList);

        // Registering only once keeps a recreated view from adding the same list to the controller
        // twice.
        if (!initialized) {
            AppState.INSTANCE.getWifiController().register(
                    seriesList);
            initialized = true;
        }

        return view;

    }

    @Override
    public void onDestroy() {
        AppState.INSTANCE.getWifiController().unregister(seriesList);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
