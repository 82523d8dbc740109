package app.graph;

import base.FileLoader;
import base.GraphBuilder;
import base.GraphConstants;
import base.ScanListener;
import app.comparison.AttributeSet2;
import filter.FilterFactory;
import app.map.overlay.RenderConfig;
import scan.AccessPoint;
import scan.NetworkScan;
import util.Predicate;
import wifi.WifiBand;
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

/**
 * Holds one graph for one band. onScan pushes each scan into it through SeriesUpdater.
 */
class GraphSeriesHolder implements ScanListener, GraphConstants {

	private int refreshCount = 0;
	private final WifiBand band;
	private SeriesUpdater updater;
	private FileLoader graph;
	private AttributeSet2 dataSet;
	private Date lastUpdate;

	GraphSeriesHolder(final WifiBand band, final AttributeSet2 dataSet) {
		this.band = band;
		this.updater = new SeriesUpdater();
		// initGraph also assigns this.graph itself, and the returned value is assigned again here.
		this.graph = initGraph();
		this.dataSet = dataSet;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		this.lastUpdate = cal.getTime();
	}

	/**
	 * Window width passed to GraphBuilder. TimeLabelFormatter labels only positions 1 to 19 inside
	 * it.
	 */
	private int getWindowSize() {
		return 21;
	}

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

	private FileLoader initGraph() {

		AppState app = AppState.INSTANCE;
		MainActivity activity = app.getActivity();
		Settings settings = app.getSettings();
		RenderConfig config = app.getRenderConfig();

		int maximumY = settings.getGraphMaximumY();
		GraphBundle bundle = createGraph(activity, maximumY);

		GraphView graph = bundle.getGraph();

		((TimeLabelFormatter) bundle.getSeries()).setGraph(graph);

		this.graph = new FileLoader(graph, settings.getTimeGraphLegend());
		((TimeLabelFormatter) bundle.getSeries()).setState(this.graph);

		// Add renderer to the configuration
		config.setRenderer(this.graph.createRenderer(this.graph.getSeriesStorage()));

		this.graph.init();

		return this.graph;

	}

	@Override
	public void onScan(
			final NetworkScan scan,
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
		// A new scan is requested on every callback, before this result is processed.
		app.getWifiController().requestScan();

		// When forceStop is set or updateList is false, nothing is plotted and the loop below only
		// calls dropUnlisted.
		boolean update = !forceStop && updateList;
		lastUpdate = Calendar.getInstance().getTime();

		Settings settings = app.getSettings();
		Predicate filter = FilterFactory.createSeriesFilter(settings);

		List accessPoints = new ArrayList();
		accessPoints.clear();

		// Series use the series filter, while attribute selection below uses the list from the
		// access point filter.
		List sorted = scan.collect(filter, settings.getSortBy());

		List filteredAps = loadSeries(scan);

		// Update selected series
		synchronized (dataSet) {
			if ((dataSet != null) &&
					(dataSet.getCount() > 0)) {

				ArrayList attributes = dataSet.getAttributes();

				// An attribute is selected only when some access point in filteredAps has its SSID
				// as the key. ColoredSeries draws only selected keys.
				for (Object element : attributes) {

					AttributeSet2.Attribute attribute =
							(AttributeSet2.Attribute) element;

					if (attribute != null) {

						boolean isSelected = false;

						for (Object item : filteredAps) {

							AccessPoint ap = (AccessPoint) item;

							if (ap != null &&
									(attribute.getKey().equals(ap.getSsid()))) {
								isSelected = true;
								break;
							}

						}

						attribute.setSelected(isSelected);

					}

				}

			}
		}

		// The first scan is processed twice
		int repeats = (refreshCount == 1) ? 1 : 0;

		// On the first scan repeats starts at 1, so collectSeries runs twice and sessionCount
		// reaches 2 at once. Later scans run the loop once.
		while (repeats >= 0) {

			if (!update) {

				updater.dropUnlisted(graph, sorted);
				break;

			} else {

				Set visible = updater.collectSeries(
						graph,
						sorted,
						settings.getGraphMaximumY(),
						dataSet);

				repeats--;

				graph.setVisibleSeries(visible);

				graph.setLegend(settings.getTimeGraphLegend());

				graph.setVisibility((isVisible() ? View.VISIBLE : View.GONE));

			}

		}

	}

	@Override
	public GraphView getGraph() {
		return graph.getGraph();
	}

	@Override
	public AttributeSet2 getAttributeSet() {
		return this.dataSet;
	}

	public List loadSeries(final NetworkScan scan) {
		AppState app = AppState.INSTANCE;
		Settings settings = app.getSettings();
		return scan.filter(
				FilterFactory.createAccessPointFilter(settings),
				settings.getSortBy(),
				settings.getGroupBy());
	}

}
