/*
 * Owns one time graph and refreshes it on every scan callback. The constructor builds the graph
 * once and wires the same TimeLabelFormatter to both the GraphView and its wrapper. Each update
 * requests the next scan and marks each checked access point visible or hidden by whether it
 * survives the current filter. It then hands the sorted list to SeriesUpdater, which adds points
 * and returns the set of series to keep visible.
 */
package app.graph;

import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints;
import com.lansatec.netspot.wifi.graphutils.GraphBuilder;
import com.lansatec.netspot.wifi.graphutils.GraphConstants;
import com.lansatec.netspot.wifi.graphutils.GraphViewNotifier;
import com.lansatec.netspot.wifi.graphutils.GraphViewWrapper;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.predicate.FilterPredicate;
import app.map.overlay.RenderConfig;
import org.apache.commons.collections4.Predicate;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.settings.Settings;
import com.jjoe64.graphview.GraphView;

import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

class GraphSeriesHolder implements GraphViewNotifier, GraphConstants {

	private int refreshCount = 0;
	private final WiFiBand band;
	private SeriesUpdater updater;
	private GraphViewWrapper graph;
	private ChannelSelectedAccessPoints dataSet;
	private Date lastUpdate;

	/**
	 * initGraph reads AppState, so the activity and settings must already exist when a holder is
	 * created.
	 */
	GraphSeriesHolder(final WiFiBand band, final ChannelSelectedAccessPoints dataSet) {
		this.band = band;
		this.updater = new SeriesUpdater();
		this.graph = initGraph();
		this.dataSet = dataSet;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		this.lastUpdate = cal.getTime();
	}

	/**
	 * Fixed horizontal window handed to GraphBuilder.
	 */
	private int getWindowSize() {
		return 21;
	}

	/**
	 * Always true, so update always sets the graph to VISIBLE.
	 */
	private boolean isVisible() {
		return true;
	}

	private GraphBundle createGraph(
			final MainActivity mainActivity,
			final int maxY) {

		mainActivity.getResources();

		return new GraphBuilder(mainActivity, getWindowSize(), maxY).
				withLabelFormatter(new TimeLabelFormatter(new Date())).
				withLegend(true).build();

	}

	/**
	 * The formatter gets the GraphView before the wrapper exists and the wrapper right after,
	 * because its formatLabel reads both; the cast assumes createGraph installed a
	 * TimeLabelFormatter.
	 */
	private GraphViewWrapper initGraph() {

		AppState app = AppState.INSTANCE;
		MainActivity activity = app.getActivity();
		Settings settings = app.getSettings();
		RenderConfig config = app.getAppFlags();

		int maximumY = settings.getGraphMaximumY();
		GraphBundle bundle = createGraph(activity, maximumY);

		GraphView graph = bundle.getGraph();

		((TimeLabelFormatter) bundle.getSeries()).setGraph(graph);

		this.graph = new GraphViewWrapper(graph, settings.getTimeGraphLegend());
		((TimeLabelFormatter) bundle.getSeries()).setState(this.graph);

		// Add renderer to the configuration
		config.setRenderer(this.graph.createRenderer(this.graph.getSeriesStorage()));

		this.graph.init();

		return this.graph;

	}

	@Override
	public void update(
			final WiFiData scan,
			final boolean forceStop,
			final boolean updateList,
			final String info,
			final boolean autoScan) {

		Date now = Calendar.getInstance().getTime();
		Date previous = lastUpdate;
		now.getTime();
		previous.getTime();

		refreshCount++;

		AppState app = AppState.INSTANCE;
		// A new scan is requested on every callback but a scan's own delivery, before this result is processed.
		app.getWifiController().requestScan(getClass().getName());

		// When forceStop is set or updateList is clear, the loop below only calls dropUnlisted.
		boolean update = !forceStop && updateList;
		lastUpdate = Calendar.getInstance().getTime();

		Settings settings = app.getSettings();
		Predicate<WiFiDetail> filter = FilterPredicate.makeAccessPointsPredicate(settings);

		List accessPoints = new ArrayList();
		accessPoints.clear();

		List sorted = scan.getWiFiDetails(filter, settings.getSortBy());

		// Unlike sorted, this list is also grouped by the groupBy setting, and only this list
		// decides selection visibility.
		List filteredAps = loadSeries(scan);

		// Update selected series
		synchronized (dataSet) {
			if ((dataSet != null) &&
					(dataSet.getSize() > 0)) {

				ArrayList attributes = dataSet.getCheckedBSSID();

				// An attribute is selected only when some access point in filteredAps has its BSSID
				// as the key. ColoredSeries draws only selected keys.
				for (Object element : attributes) {

					ChannelSelectedAccessPoints.SelectedAccessPoints attribute =
							(ChannelSelectedAccessPoints.SelectedAccessPoints) element;

					if (attribute != null) {

						boolean isSelected = false;

						for (Object item : filteredAps) {

							WiFiDetail ap = (WiFiDetail) item;

							if (ap != null &&
									(attribute.getBSSID().equals(ap.getBSSID()))) {
								isSelected = true;
								break;
							}

						}

						// Visibility is recomputed on every scan, so an access point that is
						// filtered out stops being drawn by ColoredSeries until it passes the
						// filter again.
						attribute.setVisible(isSelected);

					}

				}

			}
		}

		// The first scan is processed twice
		int repeats = (refreshCount == 1) ? 1 : 0;

		// Trace: on the first call repeats is 1, so collectSeries runs for repeats 1 and 0, moving
		// xCounter twice and making the graph ready at once; on later calls repeats is 0 and it
		// runs once.
		while (repeats >= 0) {

			if (!update) {

				// Deletes the series of every access point in sorted, then leaves the loop
				// whatever repeats holds.
				updater.dropUnlisted(graph, sorted);
				break;

			} else {

				// The returned set holds this scan's access points plus those still counted with
				// twenty or fewer misses.
				Set visible = updater.collectSeries(
						graph,
						sorted,
						settings.getGraphMaximumY(),
						dataSet);

				repeats--;

				graph.removeSeries(visible);

				graph.setLegend(settings.getTimeGraphLegend());

				graph.setVisibility((isVisible() ? View.VISIBLE : View.GONE));

			}

		}

	}

	@Override
	public GraphView getGraphView() {
		return graph.getGraphView();
	}

	public ChannelSelectedAccessPoints getAttributeSet() {
		return this.dataSet;
	}

	/**
	 * Filters with the access point predicate built from the current settings, then sorts and
	 * groups.
	 */
	public List loadSeries(final WiFiData scan) {
		AppState app = AppState.INSTANCE;
		Settings settings = app.getSettings();
		return scan.getWiFiDetails(
				FilterPredicate.makeAccessPointsPredicate(settings),
				settings.getSortBy(),
				settings.getGroupBy());
	}

}
