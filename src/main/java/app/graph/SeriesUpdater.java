package app.graph;

import base.FileLoader;
import base.GraphConstants;
import app.comparison.AttributeSet2;
import scan.AccessPoint;
import series.DataPoint;
import util.CollectionUtils;
import util.Consumer;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Feeds one scan at a time into a FileLoader. Every point of one scan shares the same xCounter,
 * and xCounter moves on once per collectSeries call.
 */
class SeriesUpdater implements GraphConstants {

	private int sessionCount = 0;
	private int pointCount = 0;
	private int xCounter = 0;
	private PointCounter pointCounts = new PointCounter();

	// Processes a single access point and updates the graph
	void updateSeries(
			FileLoader graph,
			AccessPoint ap,
			int maxStrength,
			AttributeSet2 dataSet) {
		ColoredSeries series;
		boolean active = ap.getInfo().getState().isActive();
		Date now = Calendar.getInstance().getTime();
		// Strength is capped at maxStrength. For example, an elapsed value of 150 with maxStrength
		// 100 is plotted as 100.
		int strength = Math.min((int) ap.getTimer().getElapsed(), maxStrength);

		if (graph.contains(ap)) {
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
			FileLoader seriesList,
			List scanList,
			int maxStrength,
			AttributeSet2 dataSet) {

		// The TreeSet sorts the scan and drops duplicate access points, so each series gets at
		// most one point per scan.
		TreeSet accessPoints = new TreeSet(scanList);

		CollectionUtils.forEach(accessPoints,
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

	void removeStale(FileLoader graph, Set visibleAps) {
		CollectionUtils.forEach(graph.filterSeries(visibleAps), new AppendAction(graph));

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

	void dropUnlisted(FileLoader graph, List accessPoints) {
		Set activeAps = new TreeSet(accessPoints);
		CollectionUtils.forEach(activeAps, new RemoveSeriesAction(graph));
	}

	private class UpdateAction implements Consumer {

		private final FileLoader graph;
		private AttributeSet2 dataSet;
		private final int index;

		private UpdateAction(FileLoader graph, int index, AttributeSet2 dataSet) {
			this.graph = graph;
			this.index = index;
			this.dataSet = dataSet;
		}

		@Override
		public void accept(Object ap) {
			update((AccessPoint) ap);
		}

		public void update(AccessPoint ap) {
			updateSeries(graph, ap, index, dataSet);
		}

	}

	private class RemoveSeriesAction implements Consumer {

		private final FileLoader graph;

		private RemoveSeriesAction(FileLoader graph) {
			this.graph = graph;
		}

		@Override
		public void accept(Object ap) {
			removeSeries((AccessPoint) ap);
		}

		public void removeSeries(AccessPoint ap) {
			graph.deleteSeries(ap);
		}

	}

	private class AppendAction implements Consumer {

		private final FileLoader graph;

		private AppendAction(FileLoader graph) {
			this.graph = graph;
		}

		@Override
		public void accept(Object ap) {
			append((AccessPoint) ap);
		}

		public void append(AccessPoint ap) {
			// Access point missing from this scan: append a -101 point
			DataPoint next = new DataPoint(xCounter, -101);
			boolean active = ap.getInfo().getState().isActive();
			Date now = Calendar.getInstance().getTime();
			graph.appendPoint(ap, next, pointCount, active, now);
			// Each consecutive miss adds one. Once a count passes 20, removeExpired drops the
			// entry.
			pointCounts.increment(ap);
		}

	}

}
