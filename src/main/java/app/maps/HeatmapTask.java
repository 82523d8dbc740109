/*
 * Builds the heatmap bitmap on a background thread and reports every outcome through
 * callback.onHeatmapResult. createIsolines loads signal samples through the fragment that callback
 * must be, and uses that fragment's scan results when no networks were given. It turns the samples
 * into access-point markers sorted by channel, then asks isolineSource for a bitmap, shrinks and
 * blurs it, and saves it as heatmap.png. cancelTask sets the shared stopped flag, which
 * createIsolines checks between steps; each check that finds it set sends a stopped result to
 * callback.
 */
package app.maps;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.menu.mapview.MapMarkerController;
import com.lansatec.netspot.menu.mapview.MapViewExtended;
import com.lansatec.netspot.menu.mapview.MapViewFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.database.FileUtils;
import app.map.data.MapData;
import app.map.markers.AccessPoint;
import app.map.markers.SignalMetric;
import app.map.overlay.HeatmapOverlay;
import app.storage.AppPaths;
import app.storage.AppPaths.MapListener;
import app.triangulation.GeoPoint;

public class HeatmapTask extends AsyncTask<File, Void, Void> {
	public static class GridSize
	{
		public int columns;
		public int rows;
		public GridSize(int columns, int rows)
		{
			this.columns = columns;
			this.rows = rows;
		}
	}
	public static class Viewport
	{
		private int zoom;
		public GeoPoint topLeft; 
		public GeoPoint bottomRight;
		public Viewport(GeoPoint topLeft, GeoPoint bottomRight, int zoom)
		 {
		   	this.topLeft = topLeft.copy();
			this.bottomRight = bottomRight.copy();
			this.zoom = zoom;
		 }
	}
	
	// Fields
	private MapData mapController;
	private MapListener callback;
	private HeatmapOverlay isolineSource; 
	private SignalMetric renderOptions;
	private List networks;
	private ArrayList markers = new ArrayList();
	private Paint strokePaint = new Paint();
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ArrayList tempMarkers = new ArrayList();
	private ArrayList selectedNetworks = new ArrayList();
	private GeoPoint colorMapping = null;
	private boolean stroke = false;
	private float scaleFactor = 0;
	private boolean showProgress;
	private long startTime = System.nanoTime();
	private boolean stopped;
	public HeatmapTask(MapData mapController, MapListener callback, MapViewExtended mapContainer, HeatmapOverlay isolineSource, List networks,SignalMetric renderOptions, boolean showProgress)
	{
		this.mapController = mapController;
		this.callback = callback;
		this.isolineSource = isolineSource;
		this.networks = networks;
		this.renderOptions = renderOptions;
		// stroke is still false when this runs and is never reassigned, so the style is always
		// FILL.
		strokePaint.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.RED);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(MiscUtils.getThemeColor(2130968885));
	
		// callback must be a MapViewFragment or this cast throws; a null callback stays null and
		// skips the block below.
		MapViewFragment mapViewFragment = (MapViewFragment) callback;
	
		this.showProgress = showProgress;

		if(mapViewFragment != null)
		{
			MapViewExtended mapViewEx = mapViewFragment.getMapContainer();
			if(mapViewEx != null)
			{
				mapViewEx.getMaxScale();
			}
		}

		// Lines are 3 px wide when the activity asks for thick lines, otherwise 1 px.
		strokePaint.setStrokeWidth(AppState.INSTANCE.getActivity().useThickLines() ? 3 : 1);	
		stopped = false;
	}
	/**
	 * Each call made after cancellation sends (false, true, 0, 0, "checkStop") to callback.
	 * Callers return as soon as this is true, so one stop produces one report.
	 */
	private boolean isStopped()
	{
		if(stopped)
		{
			callback.onHeatmapResult(false, true, 0, 0, "checkStop");
		}
		return this.stopped;
	}
	private void log(String msg)
	{
	}
	/**
	 * Takes each step in order and checks for a stop between the slow ones. The steps are: advance
	 * progress, load samples, pick networks, rebuild markers, build the bitmap, scale and blur it,
	 * save it, report. Every early exit returns null.
	 */
	protected Void createIsolines(File... sFile)
	{
		log("-------задержка перед doInBackground: " + (System.nanoTime() - startTime) / 1000000 + " millisecond  -------------------");

		if(showProgress)
		{
			// If advanceProgress returns false, the task cancels itself; the isStopped check then
			// reports the stop and returns.
			if(!mapController.advanceProgress("createIsolines", false)) 
			{
				cancelTask();
				if(isStopped()) return null;
			}
		}
	
		if(isStopped()) return null;

		mapController.hideInfoWindow();

		List mSelectedNetworks = new ArrayList();

		boolean useLargeBlurRadius = AppState.INSTANCE.getActivity().useLargeBlur();
		Bitmap blurIsolines = null;
		int destWidth = 0;
		int destHeight = 0;
		if(callback == null) return null;
		MapViewFragment mapViewFragment = (MapViewFragment) callback;
		if(isolineSource == null)
		{
			callback.onHeatmapResult(false, false, 0, 0, "MapCreateIsolines null heatmap bitmap");
			return null;
		}
		if(mapViewFragment == null)
		{
			return null;
		}
		log("-------before setAPPositions()");
		mapViewFragment.loadSignalPoints();
		log("-------setAPPositions() complete");
		if(isStopped()) return null;
		List mAPSamples = mapViewFragment.getSampleList();
		if(isStopped()) return null;

		// When no networks were passed in, the fragment's scan results are used and saved, and
		// points and networks are reloaded. networks is overwritten so that prepareVisualization
		// below uses the same list.
		mSelectedNetworks = networks;
		if (mSelectedNetworks == null || mSelectedNetworks.size() == 0)
		{
			mSelectedNetworks = mapViewFragment.getScanResults();
			mapViewFragment.saveSelectedNetworks(mSelectedNetworks);

			mapViewFragment.loadSignalPoints();
			mapViewFragment.loadNetworks();
			networks = mSelectedNetworks;
			mapViewFragment.applySnapId(mapController.getSnapId());
		}
		log("-------after mSelectedNetworks.size() == 0");
		if(isStopped()) return null;

		mapViewFragment.getMapContainer().getAPCaptionsOverlayView().clear();
		mapViewFragment.getMapContainer().getAPCaptionsOverlayView().postInvalidate();

		mapController.clearMarkersAP();

		log("-------after clearMarkersAP()");

		// descending order
		Collections.sort(mAPSamples, new Comparator<AccessPoint>() {
			@Override
			public int compare(AccessPoint o1, AccessPoint o2) {
				return compareChannel((AccessPoint) o1, (AccessPoint) o2);
			}

			// Returns -1 when the first sample has the higher channel, so the sort is descending:
			// channels 1, 11, 6 become 11, 6, 1.
			public int compareChannel(AccessPoint package1, AccessPoint package2) {
				if (package2.getChannel() < package1.getChannel()) {
					return -1;
				} else if (package2.getChannel() == package1.getChannel()) {
					return 0;
				} else {
					return 1;
				}
			}

		});

		int markerId = 0;

		// Each sample becomes one marker, with IDs counting up from 0 in sorted order. The loop
		// reads stopped directly, so an interrupted loop reports nothing until the isStopped check
		// after it.
		for(
				Iterator iterator =mAPSamples.iterator();
				iterator.

						hasNext();)

		{
			AccessPoint comBaseWifiSample =(AccessPoint)iterator.next();

			if (stopped) break;

			// The scale is getScaleX times getScalePercent over 100. For example, scale 4 at 50
			// percent gives 2.0, so a sample at x = 10 gives lon = 5.0; lat is computed the same
			// way from Y.
			double mapScaledMetersPerPxX = (double) mapController.getScaleX() * mapController.getScalePercent() / 100.0;
			double mapScaledMetersPerPxY = (double) mapController.getScaleY() * mapController.getScalePercent() / 100.0;

			MarkerGson.Marker marker = new MarkerGson.Marker();

			marker.markerID = markerId;

			double curX = comBaseWifiSample.getPosX();
			double curY = comBaseWifiSample.getPosY();
			marker.lon = ((double) ((double) curX) / mapScaledMetersPerPxX);
			marker.lat = (double) ((double) curY / mapScaledMetersPerPxY);
			marker.BSSID = comBaseWifiSample.getBssid();
			marker.countAnotherMarkerInSamePosition = comBaseWifiSample.getChannel();
			marker.setDoNotShow(comBaseWifiSample.isHighlighted());
			marker.setStackIcon(comBaseWifiSample.isPinned());

			marker.wifiBand = comBaseWifiSample.getBand();


			mapController.addApMarker(marker);
			markerId++;
		}

		if (isStopped()) return null;
		MapMarkerController presenter = mapViewFragment.getPresenter();

		if(presenter != null)
		{
			presenter.drawApMarkers();
		}

		if(isStopped()) return null;

		// A null bitmap leads to the failure report in the else branch at the end.
		blurIsolines = isolineSource.prepareVisualization(true, networks, "create isolines", renderOptions, null, null, -1);
	
		if(blurIsolines != null)
		{
			destWidth = blurIsolines.getWidth();
			destHeight = blurIsolines.getHeight();
		}

		if(blurIsolines != null)
		{
			// choose scale to use
			int nPixels = destWidth * destHeight;

			// Integer division happens before the square root, so the factor is a whole number. A
			// 3000x2000 bitmap gives 6,000,000 / 1,000,000 = 6, sqrt 2.449, factor 2, and a
			// 1500x1000 result. Anything under one million pixels gives 0, which is raised to 1,
			// so the size is unchanged.
			int sizeCoeff = (int)Math.sqrt((double)(nPixels / 1000000));
			if(sizeCoeff == 0) sizeCoeff = 1;
			int bmp_width = destWidth / sizeCoeff;
			int bmp_height = destHeight / sizeCoeff;

			try {
				// stroke is always false here, so the bitmap is always scaled and, unless blur is
				// disabled, blurred.
				if (!stroke) {
					blurIsolines = MiscUtils.scaleBitmap(blurIsolines, bmp_width, bmp_height);
					if (!AppState.INSTANCE.getActivity().isBlurDisabled())
					{
						// The blur intrinsic is created for U8_4, four 8-bit channels per pixel,
						// so the bitmap's pixels must use that layout.
						RenderScript rs = RenderScript.create(AppState.INSTANCE.getActivity());
						Allocation overlayAlloc = Allocation.createFromBitmap(rs, blurIsolines);
						// overlayAlloc is backed by blurIsolines and outAlloc is separate memory of
						// the same type. The blur reads overlayAlloc and writes outAlloc, and copyTo
						// puts the result back into the bitmap.
						Allocation outAlloc = Allocation.createTyped(rs, overlayAlloc.getType());

						// blur
						ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
						blur.setInput(overlayAlloc);
						// Radius 25 is the largest that ScriptIntrinsicBlur accepts; the smaller
						// radius 20 is used unless a large blur is requested.
						blur.setRadius(useLargeBlurRadius ? 25f : 20f);
						blur.forEach(outAlloc);
						outAlloc.copyTo(blurIsolines);
						rs.destroy();
					}
				}

				if(isStopped()) return null;

				if(blurIsolines != null)
				{
					// The file is written only after the stop check, and success is reported only
					// after the write.
					FileUtils.savePictureToFile(blurIsolines, AppPaths.mapFolderPath + "heatmap.png");
				}

				if(isStopped()) return null;
				
				callback.onHeatmapResult(true, false, 0, 0, "MapCreateIsolines show heatmap bitmap");
				log("-------понадобилось времени на визуализацию: " + (System.nanoTime() - startTime) / 1000000 + " millisecond  -------------------");

			} catch (Exception e) {
				// Any exception from scaling, blurring or saving ends in a single failure report
				// instead of escaping doInBackground.
				e.printStackTrace();
				callback.onHeatmapResult(false, false, 0, 0, "MapCreateIsolines heatmap bitmap error");
			}

		}
		else
		{
			
			callback.onHeatmapResult(false, false, 0, 0, "MapCreateIsolines null heatmap bitmap");
		}
		return null;
	}


	/**
	 * Only the first call sets stopped and cancels isolineSource; later calls do nothing. The
	 * running task notices at its next check.
	 */
	public void cancelTask()
	{
		if(!stopped)
		{
			stopped = true;
			isolineSource.cancel();
		}
	}

	@Override
	protected Void doInBackground(File... files)
	{
		// The File arguments are ignored; createIsolines works from constructor state only.
		return createIsolines(files);
	}
}
