package app.graph;

import com.jjoe64.graphview.series.DataPoint;
import com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints;
import com.lansatec.netspot.wifi.graphutils.GraphConstants;
import com.lansatec.netspot.wifi.graphutils.GraphViewWrapper;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import org.apache.commons.collections4.Closure;
import org.apache.commons.collections4.IterableUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Feeds one scan at a time into a GraphViewWrapper. Every point of one scan shares the same xCounter,
 * and xCounter moves on once per collectSeries call.
 */
class SeriesUpdater implements GraphConstants {

	private int sessionCount = 0;
	private int pointCount = 0;
	private int xCounter = 0;
	private PointCounter pointCounts = new PointCounter();

	// Processes a single access point and updates the graph
	void updateSeries(
			GraphViewWrapper graph,
			WiFiDetail ap,
			int maxStrength,
			ChannelSelectedAccessPoints dataSet) {
		ColoredSeries series;
		boolean active = ap.isConnected();
		Date now = Calendar.getInstance().getTime();
		// Strength is capped at maxStrength. For example, a level of -10 with maxStrength
		// -20 is plotted as -20.
		int strength = Math.min((int) ap.getWiFiSignal().getLevel(), maxStrength);

		if (graph.isNewSeries(ap)) {
			// if graph contains series
			DataPoint[] vals;
			// After the first session, a newly started series opens at -101 instead of the current
			// strength.
			if (sessionCount > 0) {
				vals = new DataPoint[]{new DataPoint(xCounter, -101)};
			} else {
				vals = new DataPoint[]{new DataPoint(xCounter, strength)};
			}

			graph.setPointCount(pointCount);
			series = new ColoredSeries(vals, now, pointCount);
			graph.addSeries(ap, series, active, dataSet);
		} else {
			// Append the current strength to the existing series
			graph.appendPoint(ap, new DataPoint(xCounter, strength), pointCount, active, now);
		}

		// Reset the miss count for this access point
		pointCounts.reset(ap);

	}

	Set collectSeries(
			GraphViewWrapper seriesList,
			List scanList,
			int maxStrength,
			ChannelSelectedAccessPoints dataSet) {

		// The TreeSet sorts the scan and drops duplicate access points, so each series gets at
		// most one point per scan.
		TreeSet accessPoints = new TreeSet(scanList);

		IterableUtils.forEach(accessPoints,
				new UpdateAction(seriesList, maxStrength, dataSet));

		// This runs after the updates, so every access point in this scan has had its miss count
		// reset before stale ones are counted.
		removeStale(seriesList, accessPoints);

		Set visible = mergeWithCounts(accessPoints);
		// The counters advance only after every point of this scan has been written with the old
		// xCounter and pointCount.
		xCounter++;
		// Sessions are counted up to 200; the graph becomes ready on the second one
		if (sessionCount < 200) {
			sessionCount++;
		}
		// Because the counter stops at 200, this equality holds during one call only, so
		// setReady(true) fires once.
		if (sessionCount == 2) {
			seriesList.setReady(true);
		}
		pointCount++;
		return visible;
	}

	void removeStale(GraphViewWrapper graph, Set visibleAps) {
		IterableUtils.forEach(graph.filterSeries(visibleAps), new AppendAction(graph));

		pointCounts.removeExpired();
	}

	/**
	 * The result holds the scan's access points plus those missed 20 or fewer consecutive times.
	 */
	Set mergeWithCounts(Set visible) {

		Set current = new HashSet(visible);
		Set stored = pointCounts.getActive();
		current.addAll(stored);
		return current;
	}

	void dropUnlisted(GraphViewWrapper graph, List accessPoints) {
		Set activeAps = new TreeSet(accessPoints);
		IterableUtils.forEach(activeAps, new RemoveSeriesAction(graph));
	}

	private class UpdateAction implements Closure {

		private final GraphViewWrapper graph;
		private ChannelSelectedAccessPoints dataSet;
		private final int index;

		private UpdateAction(GraphViewWrapper graph, int index, ChannelSelectedAccessPoints dataSet) {
			this.graph = graph;
			this.index = index;
			this.dataSet = dataSet;
		}

		@Override
		public void execute(Object ap) {
			update((WiFiDetail) ap);
		}

		public void update(WiFiDetail ap) {
			updateSeries(graph, ap, index, dataSet);
		}

	}

	private class RemoveSeriesAction implements Closure {

		private final GraphViewWrapper graph;

		private RemoveSeriesAction(GraphViewWrapper graph) {
			this.graph = graph;
		}

		@Override
		public void execute(Object ap) {
			removeSeries((WiFiDetail) ap);
		}

		public void removeSeries(WiFiDetail ap) {
			graph.deleteSeries(ap);
		}

	}

	private class AppendAction implements Closure {

		private final GraphViewWrapper graph;

		private AppendAction(GraphViewWrapper graph) {
			this.graph = graph;
		}

		@Override
		public void execute(Object ap) {
			append((WiFiDetail) ap);
		}

		public void append(WiFiDetail ap) {
			// Access point missing from this scan: append a -101 point
			DataPoint next = new DataPoint(xCounter, -101);
			boolean active = ap.isConnected();
			Date now = Calendar.getInstance().getTime();
			graph.appendPoint(ap, next, pointCount, active, now);
			// Each consecutive miss adds one. Once a count passes 20, removeExpired drops the
			// entry.
			pointCounts.increment(ap);
		}

	}

}
