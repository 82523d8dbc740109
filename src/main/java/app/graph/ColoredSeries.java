/*
 * Draws one access point's signal line on a GraphView, but only while the shared
 * ChannelSelectedAccessPoints has a checked, visible entry whose BSSID equals this series' key.
 * Besides the plotted points it keeps Point2 pairs that map an x position to a value.
 * SeriesUpdater passes the scan time as that value, and TimeLabelFormatter reads it back as a Date
 * to label the time axis. If setDataSet or setSeriesKey has not been called, draw produces
 * nothing.
 */
package app.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;

import com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints;
import com.lansatec.netspot.wifi.graphutils.GraphConstants;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.GraphView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ColoredSeries extends LineGraphSeries implements GraphConstants {

	private ChannelSelectedAccessPoints dataSet;
	private String seriesKey;
	private boolean wide;
	/**
	 * These Point2 entries are separate from the data points the constructor passes to the base
	 * class; the constructor parameter of the same name shadows this field.
	 */
	private List points = new ArrayList();

	public ColoredSeries(
			final DataPointInterface[] points,
			final Object value,
			final int point) {
		super(points);
		addPoint(value, point);
	}

	public void addPoint(final Object value, final int point) {
		points.add(new Point2(point, value));
	}

	public Paint createPaint(final int color, final int width) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.STROKE);

		// Create a stroke path with a corner path effect for the pen
		CornerPathEffect cornerPath = new CornerPathEffect(THICKNESS_CONNECTED * 3);
		paint.setPathEffect(cornerPath);
		paint.setColor(color);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth((float) width);
		return paint;
	}

	/**
	 * Scans the list in order and returns the value of the first entry whose x equals point, so a
	 * repeated x keeps its earliest value; returns null when no entry matches.
	 */
	public Object getPoint(final int point) {
		for (int index = 0; index < points.size(); ++index) {
			Object objectPoint = points.get(index);
			Point2 wifiPoint = (Point2) objectPoint;
			if (wifiPoint.x == point) {
				return wifiPoint.value;
			}
		}
		return null;
	}

	public void setSeriesKey(final String seriesKey) {
		this.seriesKey = seriesKey;
	}

	public void setDataSet(final ChannelSelectedAccessPoints dataSet) {
		this.dataSet = dataSet;
	}

	/**
	 * The Boolean is unboxed here, so passing null throws NullPointerException.
	 */
	public void setWide(final Boolean wide) {
		this.wide = wide;
	}

	@Override
	public void draw(
			final GraphView graph,
			final Canvas canvas,
			final boolean draw) {

		ChannelSelectedAccessPoints.SelectedAccessPoints attribute;

		if (this.dataSet != null) {

			ArrayList dataAttrs = dataSet.getCheckedBSSID();

			Iterator itDataAttrs = dataAttrs.iterator();

			while (itDataAttrs.hasNext()) {

				attribute = (ChannelSelectedAccessPoints.SelectedAccessPoints) itDataAttrs.next();

				if ((attribute != null)
						&& (attribute.getBSSID().equals(seriesKey))
						&& (attribute.isVisible())) {

					int color = attribute.getColor();

					// wide selects the thicker stroke; the corner effect in createPaint uses
					// THICKNESS_CONNECTED times three either way.
					int width = wide ? THICKNESS_CONNECTED : THICKNESS_REGULAR;

					Paint paint = createPaint(color, width);
					super.setCustomPaint(paint);

					// The fill under the line reuses the stroke colour at alpha 50 out of 255.
					int alpha = 50;
					int red = Color.red(color);
					int green = Color.green(color);
					int blue = Color.blue(color);
					super.setBackgroundColor(Color.argb(alpha, red, green, blue));
					super.draw(graph, canvas, draw);
					// Stops at the first matching entry, so the series is drawn at most once per
					// pass.
					break;

				}

			}

		}

	}

	public class Point2 {

		private int x;
		private Object value;

		public Point2(final int xVal, final Object yVal) {
			this.x = xVal;
			this.value = yVal;
		}

	}

}
