/*
 * Produces axis text from the plot state: vertical labels come from the value alone, horizontal
 * ones from the scan times stored in each ColoredSeries. setGraph and setState must both be called
 * before the first label, because formatLabel reads the wrapper's count and the graph's series
 * even for vertical labels.
 */
package app.graph;

import com.lansatec.netspot.wifi.graphutils.GraphConstants;
import com.lansatec.netspot.wifi.graphutils.GraphViewWrapper;
import com.lansatec.netspot.AppState;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LabelFormatter;
import com.jjoe64.graphview.Viewport;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Formats axis labels: times on the horizontal axis, signal levels on the vertical one
class TimeLabelFormatter implements LabelFormatter, GraphConstants {

	private Date startDate;
	private GraphView graph;
	private GraphViewWrapper stateHolder;

	public TimeLabelFormatter(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * Example: "3:45 PM" with sec "07" gives "3:45:07 PM", and a 24-hour "15:45" gives "15:45:07".
	 */
	private String formatLabel(String time, String sec) {

		boolean am = time.endsWith("AM");
		boolean pm = time.endsWith("PM");
		String hours;

		hours = time.replace("AM", "");
		hours = hours.replace("PM", "");
		hours = hours.replace(" ", "");

		if (am) {
			return hours + ":" + sec + " AM";
		} else if (pm) {
			return hours + ":" + sec + " PM";
		} else {
			return hours + ":" + sec;
		}

	}

	@Override
	public void setViewport(Viewport viewport) {
	}

	@Override
	public String formatLabel(double value, boolean isHorizontal) {

		GraphView graph = this.graph;
		AppState app = AppState.INSTANCE;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -10);
		cal.getTime();
		int count = stateHolder.getCount();
		List series = graph.getSeries();

		DateFormat midFormat =
				android.text.format.DateFormat.getTimeFormat(app.getActivity());
		DateFormat secFormat = new SimpleDateFormat("ss");
		Locale currentLocale =
				app.getActivity().getResources().getConfiguration().locale;

		int intValue = (int) value;

		if (!isHorizontal) {
			// Values above 0 or at or below -100 get no label, so the -101 points drawn for missed
			// scans stay unlabelled; -50 gives "-50   ".
			if (intValue > 0 || intValue <= -100) {
				return "";
			} else {
				return intValue + "   ";
			}
		}

		// Shift the position once more than 20 points have been drawn
		int current = (count <= 20) ? intValue : intValue - (count - 20);

		if ((current <= 0)
				|| (current >= 20)) {
			return "";
		}

		// Only positions 4, 8, 12 and 16 are labelled; the time lookup still uses the unshifted
		// intValue.
		if (current % 4 == 0) {

			Date latest = null;
			String time = "•";

			if (series.size() > 0) {

				Date min = cal.getTime();
				Date max = min;

				for (int i = 0; i < series.size(); i++) {

					// Every series must be a ColoredSeries, and its stored values must be Dates.
					Date currentPoint = (Date) ((ColoredSeries) series.get(i)).getPoint(intValue);

					if (currentPoint != null) {

						time = DateFormat.getTimeInstance(
								DateFormat.MEDIUM,
								currentLocale).format(currentPoint);

						if (currentPoint.getTime() > max.getTime()) {
							max = currentPoint;
						}
					}
				}

				// max moves only for a time later than ten days ago; otherwise the last time found
				// is returned, or a bullet when no series has a point at this x.
				if (max != min) {
					latest = max;
				}
			}

			if (latest != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(latest);

				return formatLabel(
						midFormat.format(latest),
						secFormat.format(calendar.getTime()));
			}

			return time;
		}

		// Nothing output by default
		return "";

	}

	public void setGraph(GraphView graph) {
		this.graph = graph;
	}

	public void setState(GraphViewWrapper stateHolder) {
		this.stateHolder = stateHolder;
	}

}
