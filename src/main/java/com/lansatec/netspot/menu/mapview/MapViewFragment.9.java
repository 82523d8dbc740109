package com.lansatec.netspot.menu.mapview;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.ConnectionManager;
import com.lansatec.netspot.HeatMapView;
import com.lansatec.netspot.TriangulationView;
import com.lansatec.predictive.AccessPoint;
import com.lansatec.predictive.Heatmap;
import com.lansatec.predictive.PredictiveModel;
import com.lansatec.predictive.PredictiveObject;
import com.google.android.gms.common.api.GoogleApiClient;

import mapcache.CacheDirectories;
import mapmodel.MapData;
import markers.MapMarker;
import motion.MapMotionListener;
import app.map.labels.AccessPointInfo;
import networks.NetworkInfo;
import app.map.labels.SignalKind;
import panels.ControlPanel;
import panels.SurveyPanel;
import placement.ObjectValidator;
import scanning.ScanController;
import sensors.OrientationTracker;
import snapshot.ResultsCallback;
import snapshot.SnapshotView;
import storage.DatabaseHelper;
import storage.ViewCapture;
import support.SupportState;
import tutorial.SurveyStep;
import ui.ColorScale;
import app.resources.ResourceIdsD;
import app.resources.ViewIds;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapViewFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, CacheDirectories.MapCallback,
		FrameLayoutMapView.TouchListener, FrameLayoutMapView.SlideListener,
		CacheDirectories.MarkerListener, ConnectionManager.Callback,
		CacheDirectories.ScreenListener, SurveyPanel.Listener, MapMotionListener, PredictiveModel.Listener,
		MapLayout.LayerListener,
		ConnectionManager.StateListener,
		MapLayout.ModelListener, ResultsCallback {

	private SurveyPanel.State surveyState;
	private ArrayList routers;
	private ArrayList obstacles;
	private float startX;
	private ControlPanel.Controller panelController;
	private float lastTouchX;
	private float stepSize;
	private MapMarker activeLocation;
	ColorScale colorScale;
	private ArrayList heatmapSquares;
	SnapshotView overlayAnimator;
	private int pageIndex;
	FrameLayoutMapView mapView;
	private ObjectValidator objectValidator;
	MapLayout mapLayout;
	private SupportState supportState;
	MapData mapController;
	private View rootView;
	private MapMarker selectedMarker;
	private MenuItem primaryMenuItem;
	private MenuItem secondaryMenuItem;
	private CacheDirectories.MapCallback mapCallback;
	Context appContext;
	private OrientationTracker orientationTracker;
	private MapOverlayController overlayController;
	private MapInfoPanel infoPanel;
	private ScanController scanController;
	private HeatMapView heatMapView;
	boolean isMapSwitched;
	private TriangulationView triangulationView;
	private boolean isReadyToPost = false;
	private boolean legendReady = true;
	private int minNoiseLevel = -100000;
	private boolean pendingAction = false;
	private boolean editingObject = false;
	private int scanPointIndex = 0;
	private boolean showHeatmap = false;
	private SignalKind displayMode = SignalKind.SIGNAL;
	private List heatPoints = null;
	private int routerCount = 0;
	private boolean heatmapPending = false;
	private boolean legendVisible = true;
	private boolean dataLoaded = false;
	private boolean autoScanEnabled = true;
	private boolean interactionEnabled = true;
	private List dataPoints = new ArrayList<>();
	boolean stopped2 = false;
	private MapMarker lastMarker = null;
	private boolean aiming = false;
	private boolean signalMeterVisible = false;
	private boolean canNavigate = true;
	private boolean autoCenter = true;
	int cellSizeValue = 0;
	int currentSectionValue = 0;


	/**
	 * Replaces the snapshot view with a new one showing
	 * the map bitmap, or a white bitmap if the map is hidden
	 */
	public void updateSnapshotView(String message) {

		// The old view is unregistered and removed before the new one takes its place, so only one
		// snapshot is attached.
		if (overlayAnimator != null) {
			mapLayout.unregisterSnapshot(overlayAnimator);
			mapLayout.removeView(overlayAnimator);
		}
		overlayAnimator = new SnapshotView(appContext);
		mapLayout.registerSnapshot(overlayAnimator);

		if (isMapVisible()) {
			overlayAnimator.setImageBitmap(mapController.getMapBitmap());
		} else {
			// The blank bitmap is a quarter of the map size; a 1000x800 map gives 250x200. A map
			// dimension under 4 gives 0, which Bitmap.createBitmap rejects.
			Bitmap emptyBitmap = Bitmap.createBitmap(mapController
					.getWidth() / 4, mapController.getHeight() / 4,
					Bitmap.Config.ARGB_8888);

			Canvas c = new Canvas(emptyBitmap);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			c.drawPaint(paint);

			overlayAnimator.setImageBitmap(emptyBitmap);
		}

		// Index 0 puts the snapshot behind the other children of the layout.
		mapLayout.addView(overlayAnimator, 0);
	}


	/**
	 * In a survey the selection is stored in the database; otherwise it is marked on the access
	 * point objects.
	 */
	public void saveSelectedNetworks(List selectedAccessPoints) {

		if (mapController.isSurvey()) {

			SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
			if (db != null) {
				String[] params = new String[]{String
						.valueOf(mapController.getSnapId())};

				db.beginTransaction();

				// Replaces all saved rows for this snapshot; an empty list leaves none.
				db.delete("SelectedNetworks", "SnapId=?", params);
				for (Iterator localIterator = selectedAccessPoints.iterator(); localIterator
						.hasNext(); ) {
					AccessPointInfo bssidi = (AccessPointInfo) localIterator
							.next();
					ContentValues values = new ContentValues();
					values.put("BSSID", bssidi.getBssid());
					values.put("SnapId", Long.valueOf(mapController.getSnapId()));
					db.insert("SelectedNetworks", null, values);
				}

				db.setTransactionSuccessful();
				db.endTransaction();


				DatabaseHelper.getInstance().close();
			}
		} else {

			for (AccessPoint ap : (List<AccessPoint>) routers) {
				ap.setSelected(false);
				// An access point is selected when any of its radios matches a given BSSID,
				// ignoring case.
				if (!ap.getRadios().isEmpty()) {
					for (AccessPoint.Measurement measurement : (List<AccessPoint.Measurement>) ap.getRadios()) {
						if (measurement != null) {
							measurement.setSelected(false);
							for (AccessPointInfo info : (List<AccessPointInfo>) selectedAccessPoints) {
								if (measurement.getBssid().equalsIgnoreCase(info.getBssid())) {
									measurement.setSelected(true);
									ap.setSelected(true);
								}
							}
						}
					}
				}
				// Every router is saved, whether or not its selection changed.
				saveRouter(ap);
			}

			notifyRoutersChanged("insertSelectedAP");
		}
	}

	public void setCurrentMarker(final MapMarker marker) {
		activeLocation = marker;
	}

	@Override
	public boolean handleBack(String parent) {
		// Returns false with no side effects while busy or stopped, or when a router is selected
		// outside a survey.
		if (isBusy()) {
			return false;
		}
		if (isStopped()) {
			return false;
		}
		if ((!mapController.isSurvey())
				&& (getSelectedRouter() != null)) {
			return false;
		}
		if (isVisible()) {
			if ((!mapController.isReadOnly())
					&& (!mapController.isSurvey())
					&& (mapController.getStage() == 3)
					&& (!mapController.hasHeatmap())) {
				if (AppState.INSTANCE.getActivity().countObjects("Routers") > 0) {
					if (!AppState.INSTANCE.getActivity().isStepCompleted(mapController, SurveyStep.planning_AddRouterBack)) {
						AppState.INSTANCE.getActivity().logEvent("planning_AddRouterBack");
					}
				}
			}

			if ((!mapController.isSurvey())
					&& mapController.getStage() == 3) {
				// The measured flag is stored before leaving the screen.
				mapController.setMeasured(hasMeasurements("doBack"),
						mapController.getSnapId());
			}
			hideHints("doBack");
			onBackNavigation(
					true,
					"MapView нажатие Назад");
			if ((mapController != null)
					&& (!mapController.isReadOnly())
					&& (mapController.isSurvey())
					&& (mapController.getScanPoints() != null)) {
				int sliderPointCount = mapController
						.getScanPoints().size();

				// Buckets are 0, 1 to 2, 3 to 5, and 6 or more scan points.
				if (sliderPointCount == 0) {
					AppState.INSTANCE.getActivity().logEvent("scanpoints_count_0");
				} else if ((sliderPointCount > 0)
						&& (sliderPointCount < 3)) {
					AppState.INSTANCE.getActivity().logEvent("scanpoints_count_0_3");
				} else if ((sliderPointCount >= 3)
						&& (sliderPointCount <= 5)) {
					AppState.INSTANCE.getActivity().logEvent("scanpoints_count_3_5");
				} else if (sliderPointCount > 5) {
					AppState.INSTANCE.getActivity().logEvent("scanpoints_count_5_plus");
				}

				if (mapController != null) {
					markFirstSurveyDone(mapController, false);
				}
			}
		}

		return true;
	}

	public boolean isInteractionEnabled() {
		boolean legendEnabled = true;
		if (mapController.hasHeatmap()) {
			if (!legendVisible)
				legendEnabled = false;
		}
		// Auto scan and interaction must both be on. With a heatmap the legend must also be
		// visible.
		if ((!autoScanEnabled) || (!interactionEnabled)) {
			return false;
		}
		return legendEnabled;
	}

	public void setupPlusClickListener() {
		final View plusBtn = (TextView) getView().findViewById(ViewIds.scanHeaderTitle);
		if (plusBtn == null) {
			return;
		}
		plusBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The offer is only shown from stage 3 on, when no dialog is open and nothing is
				// busy.
				if (mapController.getStage() >= 3) {
					if ((!AppState.INSTANCE.getActivity().hasPlus())
							&& (!AppState.INSTANCE.getActivity().isDialogOpen())
							&& (!isBusy())) {
						AppState.INSTANCE.getActivity().logEventFrom("viewGetPlusWin", "VizardScanHeader");
						AppState.INSTANCE.getActivity().showPlusWindow(false);
					}
				}
			}
		});
	}


	public boolean isMapReady() {
		return isMapSwitched;
	}

	public boolean isStopped() {
		return stopped2;
	}

	public void setRouterCount(int routerCount) {
		this.routerCount = routerCount;
	}

	@Override
	public void onMarkerDelete() {
		if (mapController.isSurvey()) {
			reloadPoints(1, "onMarkerDelete");
		}
	}

	public boolean hasAccessPointNamed(String apid) {
		if (this.routers.size() > 0) {
			for (Iterator localIterator = this.routers.iterator(); localIterator
					.hasNext(); ) {
				AccessPoint ap = (AccessPoint) localIterator.next();
				// The name match is exact and case sensitive; access points without a name never
				// match.
				if ((ap.getName() != null) && (ap.getName().equals(apid))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Called once the heatmap calculation has finished or stopped;
	 * updates the counters and hides the progress on the UI thread
	 */
	@Override
	public void onHeatmapReady(boolean showHeatmap, final boolean stopped, int cellSizeValue,
			int currentSectionValue, final String source) {
		this.cellSizeValue = cellSizeValue;
		this.currentSectionValue = currentSectionValue;
		// Only the first report is handled until dataLoaded is cleared. The flag is set even when
		// the activity is finishing and no UI work runs.
		if (!dataLoaded) {
			dataLoaded = true;
			final String timeStamp = "time = " + System.nanoTime();
			if (!AppState.INSTANCE.getActivity().isFinishing()) {
				this.showHeatmap = showHeatmap;
				AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!stopped) {
							refreshLegend("onCreateIsolines");
							showProgress(false, "onCreateIsolines !stop");
							refreshMarkers("onCreateIsolines");
							if (!mapController.isSurvey()) {
								String text = (String) getResources().getText(ResourceIdsD.visibleNetworksTitle);
								int visibleCount = countVisibleAps(true);
								// Without a list of heatmap squares the visible count also serves
								// as the total.
								int totalCount = heatmapSquares != null ? heatmapSquares.size() : visibleCount;
								mapController.setVisibleCount(visibleCount,
										"отрисовка прозрачных квадратиков");
								mapController.setTotalCount(totalCount, text);
							}
							AppState.INSTANCE.getActivity().setHeatmapReady(true);
						}
						// Runs whether or not the build was stopped, so the heatmap state is
						// always marked shown.
						setHeatmapShown(true,
								"onCreateIsolines закончили считать хитмап сурвей+предиктив from "
										+ source + " (" + timeStamp + ")");
						if (!mapController.isReadOnly()) {
							AppState.INSTANCE.getActivity().updateProgress(0);
						}
					}
				});
			}
		}
	}

	/**
	 * Returns the network with the given BSSID followed by
	 * the networks related to it, or null if it is not found
	 */
	public List getRelatedNetworks(String bssid) {
		List list = new ArrayList<>();
		NetworkInfo target = null;
		// Only the first BSSID match, ignoring case, is used. It always comes first in the result.
		for (NetworkInfo info : (List<NetworkInfo>) heatPoints) {
			if (info.getBssid().equalsIgnoreCase(bssid)) {
				target = info;
				break;
			}
		}
		// Returns null rather than an empty list when the BSSID is unknown.
		if (target == null) {
			return null;
		}
		list.add(target);
		for (NetworkInfo info : (List<NetworkInfo>) heatPoints) {
			// The target itself is left out here so it appears only once.
			if (isRelatedNetwork(target, info) && !target.getBssid().equalsIgnoreCase(info.getBssid())) {
				list.add(info);
			}
		}
		return list;
	}

	public boolean isMapVisible() {
		boolean isOnWifi = true;

		// Before stage 3, or when there is no heatmap, the map is always visible. Otherwise the
		// underlying map setting decides.
		if (mapController.getStage() >= 3) {
			if (!mapController.hasHeatmap()) {
				isOnWifi = true;
			} else {
				isOnWifi = AppState.INSTANCE.getSettings().getVisUnderlyingMap() != 0;
			}
		}

		return isOnWifi;
	}

	@Override
	public String getScreenName() {
		return "MapViewFragment";
	}

	public synchronized List getPointList() {
		return this.heatPoints;
	}

	public boolean isAutoScanEnabled() {
		return this.autoScanEnabled;
	}

	public void setAutoScanEnabled(boolean isEnabled) {
		// Ignored while the activity is finishing.
		if (AppState.INSTANCE.getActivity().isFinishing()) {
			return;
		}
		this.autoScanEnabled = isEnabled;
		// trigger new scan
		AppState.INSTANCE.getActivity().startScan();
	}

	public SurveyPanel.State getSurveyState() {
		return surveyState;
	}

	public boolean validateObject(PredictiveObject object, String message) {
		return objectValidator.validate(object, message);
	}

	public void setLastMarker(MapMarker marker) {
		lastMarker = marker;
	}

	private class HeatmapTask extends AsyncTask<Void, Integer, Void> {
		private long startTime = System.nanoTime();
		private CacheDirectories.MapCallback listener;
		Heatmap heatmap = null;
		private boolean stopRequested;

		/**
		 * This check also notifies the listener each time it finds a stop request. onHeatmapReady
		 * ignores repeat calls once dataLoaded is set.
		 */
		private boolean isStopRequested() {
			if (this.stopRequested)
				listener.onHeatmapReady(
						false, true, 0, 0, "checkStop");
			return this.stopRequested;
		}

		/**
		 * Only the first call cancels the color scale and the heatmap; later calls do nothing.
		 */
		public void cancelTask() {
			if (!this.stopRequested) {
				this.stopRequested = true;
				ColorScale scale = colorScale;
				if (scale != null) {
					scale.cancel();
				}
				if (heatmap != null)
					heatmap.stop();
			}
		}

		private SignalKind mode;

		public HeatmapTask(CacheDirectories.MapCallback listener,
				SignalKind mode) {
			this.listener = listener;
			this.mode = mode;
		}

		/**
		 * Resets the timer, so each line shows the time since the previous step.
		 */
		private void logStep(String s) {
			System.out.println("-------" + s + " running "
					+ (System.nanoTime() - this.startTime) / 1000000L
					+ " milliseconds");
			this.startTime = System.nanoTime();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * The report goes out before cancelling, so the stop checks that follow end the build
		 * without another result.
		 */
		private void onEmptyHeatmap() {
			AppState.INSTANCE.getActivity().showToast(AppState.INSTANCE.getActivity().getResources()
					.getText(ResourceIdsD.heatmapEmptyMessage).toString(), 10000, true, false);


			this.listener.onHeatmapReady(false, false, 0, 0, "heatMapList.size() == 0");
			cancelTask();
		}

		/**
		 * For the target entry this returns how far its own signal sits above the strongest other
		 * entry whose channels overlap, and never less than floor. Entries with the same item name
		 * as the target supply the source signal. Example: source -60 and strongest overlapping
		 * -72 give 12. With no overlapping entry the fixed value -96 is used, so -60 gives 36.
		 */
		private float computeInterference(List heatNodes,
				Heatmap.DataPointCompact target, float floor) {
			// These two values only mark that nothing was found yet; they sit below any real
			// signal.
			float best_s = -500.0F;
			float source_s = -1000.0F;
			for (int i = 0; i < heatNodes.size(); i++) {
				Heatmap.DataPointCompact compare = (Heatmap.DataPointCompact) heatNodes.get(i);
				if (getItemName(compare.getID())
						.equals(getItemName(target.getID()))) {
					source_s = compare.getSignal();
				} else {
					boolean same_channel =
							ConnectionManager.channelsOverlap(getItemColor(compare.getID()),
									getItemColor(target.getID()), getItemNoise(compare.getID()),
									getItemNoise(target.getID()));
					if (same_channel) {
						best_s = Math.max(best_s, compare.getSignal());
					}
				}
			}
			// When no entry shares the target's name, floor is returned unchanged.
			if (source_s > -1000.0) {
				if (best_s > -500.0) {
					floor = Math.max(floor, source_s - best_s);
				} else {
					floor =
							Math.max(floor,
									source_s - -96.0F);
				}
			}
			return floor;
		}

		protected Void buildHeatmap(Void... urls) {
			AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Posting with zero delay runs the progress display after the current UI
					// message has been handled.
					new Handler().postDelayed(
							new Runnable() {
								@Override
								public void run() {
									showProgress(
											true,
											"начали построение визуализации в предиктиве");
								}
							}, 0L);
				}
			});

			// Deletes the previous image first, so a build that stops early leaves no stale file
			// for the same path.
			File next = new File(CacheDirectories.cacheDir
					+ "heatmap_predictive.png");
			if (next.exists()) {
				next.delete();
			}

			// Clears any stop request made before the build started.
			this.stopRequested = false;
			int cols;
			int rows;
			if ((routers != null) && (routers.size() > 0)) {

				heatmap = new Heatmap(mapLayout.getPredictiveModel(), obstacles, routers, false);


				if (isStopRequested())
					return null;
				logStep("step #1");


				int zoneObjects = countVisibleAps(false);
				// startX and lastTouchX are the zone width and height in meters, as the log line
				// below shows.
				heatmap.prepare(startX, lastTouchX, -1.0F, zoneObjects);

				if (isStopRequested())
					return null;
				System.out.println("-------start heatmap building step initial = " + stepSize + ", step final = "
						+ heatmap.getStep() + ", zoneWidthMeters = " + startX + ", zoneHeightMeters = " + lastTouchX);

				logStep("step #2");

				boolean updatedDataPoints = false;

				next = new File(CacheDirectories.cacheDir + "arrayData.txt");

				dataPoints = heatmap.calculate(updatedDataPoints, "");
				if (isStopRequested())
					return null;
				stepSize = heatmap.getStep();
				cols = heatmap.getColumnCount();
				rows = heatmap.getRowCount();


				// Holds copies of only the selected measurements of selected access points.
				// onHeatmapReady uses its size as the total network count.
				heatmapSquares = new ArrayList();
				for (AccessPoint ap : (List<AccessPoint>) routers) {
					if ((ap.getRadioCount() > 0) && (ap.isSelected())) {
						for (AccessPoint.Measurement measurement : (List<AccessPoint.Measurement>) ap.getRadios()) {
							if ((measurement != null) && (measurement.isSelected())) {
								AccessPoint.Measurement copy = new AccessPoint.Measurement(
										measurement.getName(), measurement.getBand(), measurement.getPower(),
										measurement.isSelected(), ap.height, measurement.getChannel(),
										measurement.getChannelWidth());
								copy.setSsid(measurement.getSsid());
								copy.setSecurity(measurement.getSecurity());
								copy.setBssid(measurement.getBssid());
								heatmapSquares.add(copy);
							}
						}
					}
				}

				// An empty result cancels the task, so the stop check right after this returns.
				if ((dataPoints == null) || (dataPoints.size() == 0)) {
					onEmptyHeatmap();
				}

				if (isStopRequested())
					return null;
				float fallbackFloor = displayMode
						.getMinValue();

				try {
					long timeStart = System.nanoTime();

					// The depth is taken from the first square and used for every square, so all
					// squares are expected to have the same number of entries.
					int dataPointsDepth =
							(dataPoints != null) && (dataPoints.size() > 0) ?
									((Heatmap.DataPointCalculatedCompact)
											dataPoints.get(0)).getDataPointArrayList()
											.size() : 0;

					int heatmapReady = 0;
					int serialCount = 0;
					int logStepCount = -1;
					int progressMax = -1;
					for (int s = 0; s < dataPoints.size() && !isStopRequested(); s++) {
						float maxSignal = -1000.0F;
						for (int r = 0; r < dataPointsDepth; r++) {
							if (logStepCount == -1) {
								int totalDataPoints = dataPoints.size()
										* ((Heatmap.DataPointCalculatedCompact) dataPoints.get(s))
										.getDataPointArrayList().size();

								// progress is reported in 50 steps
								progressMax = 50;
								// At least 1 so the division below cannot be by zero. Example: 10
								// squares of 20 entries is 200 items, so each step is 4 items.
								logStepCount = Math.max(1, totalDataPoints / 50);
							}
							if (isStopRequested())
								break;
							// In SIGNAL mode a square keeps its strongest entry. Otherwise each
							// entry gets its own interference value, and the square keeps the
							// largest one.
							if (this.mode == SignalKind.SIGNAL) {
								maxSignal =
										Math.max(maxSignal, ((Heatmap.DataPointCompact)
												((Heatmap.DataPointCalculatedCompact) dataPoints.get(s))
														.getDataPointArrayList().get(r)).getSignal());
							} else {
								float heatVal = computeInterference(
										(List) ((Heatmap.DataPointCalculatedCompact) dataPoints.get(s)).getDataPointArrayList(),
										(Heatmap.DataPointCompact) ((Heatmap.DataPointCalculatedCompact)
												dataPoints.get(s)).getDataPointArrayList().get(r),
										fallbackFloor);
								((Heatmap.DataPointCompact) ((Heatmap.DataPointCalculatedCompact)
										dataPoints.get(s)).getDataPointArrayList().get(r))
										.setSir(heatVal);
								maxSignal = Math.max(maxSignal, heatVal);
							}
							heatmapReady++;
							// drawTransparentSquares runs only when this quotient changes, so once
							// every logStepCount items.
							int currentStep = heatmapReady / logStepCount;
							if (currentStep != serialCount) {
								drawTransparentSquares(progressMax, currentStep);
								serialCount = currentStep;
							}
						}
						if (this.mode == SignalKind.SIGNAL) {
							Heatmap.DataPointCalculatedCompact dpc = (Heatmap.DataPointCalculatedCompact) dataPoints
									.get(s);
							dpc.setSignal(maxSignal);
						} else {
							((Heatmap.DataPointCalculatedCompact) dataPoints.get(s)).setSir(maxSignal);
						}
					}
					if (isStopRequested())
						return null;
				} catch (Exception e) {
					onEmptyHeatmap();
					if (isStopRequested())
						return null;
				}


				logStep("step #3 (heatmap size = "
						+ dataPoints.size() + " squares)");

				Bitmap heatMapSnapshot = colorScale.renderBitmap(
						true, null, "create isolines", mode, dataPoints, routers, stepSize);

				if (heatMapSnapshot != null) {
					if (isStopRequested())
						return null;

					RenderScript rs = RenderScript.create(
							AppState.INSTANCE.getActivity());

					Allocation input = Allocation
							.createFromBitmap(rs, heatMapSnapshot);

					Allocation output = Allocation.createFromBitmap(rs,
							heatMapSnapshot);

					ScriptIntrinsicBlur scriptBlur = ScriptIntrinsicBlur
							.create(rs, Element.U8_4(rs));

					scriptBlur.setInput(input);
					// 25 is the largest radius ScriptIntrinsicBlur accepts.
					scriptBlur.setRadius(25.0F);
					scriptBlur.forEach(output);
					// Input and output both come from the same bitmap, so the blurred pixels are
					// written back into it.
					output.copyTo(heatMapSnapshot);

					// Releases the RenderScript context created for this single blur.
					rs.destroy();

					ViewCapture.saveBitmap(heatMapSnapshot, CacheDirectories.cacheDir
							+ "heatmap_predictive.png");

					// cols and rows reach the fragment as cellSizeValue and currentSectionValue.
					this.listener.onHeatmapReady(true, false, cols, rows,
							"MapCreateIsolines show heatmap bitmap");
				} else {
					this.listener.onHeatmapReady(false, false, 0, 0,
							"MapCreateIsolines null heatmap bitmap");
				}

				logStep("step #5");

			} else {
				// With no routers the listener is told there is nothing to show, and no heatmap is
				// built.
				this.listener.onHeatmapReady(false,
						false, 0, 0,
						"MapCreateIsolines null heatmap bitmap");

			}

			return null;
		}

		@Override
		protected Void doInBackground(Void... arrayOfVoid) {
			return buildHeatmap(arrayOfVoid);
		}
	}

	/**
	 * Adapter for ViewPager with 4 pages
	 */
	public class MapPagerAdapter extends FragmentPagerAdapter {
		public MapPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Fragment getItem(final int position) {
			// Positions 0 to 3 become section numbers 1 to 4.
			return SectionFragment.newInstance(position + 1);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getResources().getText(ResourceIdsD.firstPageTitle);
				case 1:
					return getResources().getText(ResourceIdsD.secondPageTitle);
				case 2:
					return getResources().getText(ResourceIdsD.thirdPageTitle);
				case 3:
					return getResources().getText(ResourceIdsD.fourthPageTitle);
			}

			// Positions outside 0 to 3 have no title.
			return null;
		}
	}

	public interface MapViewListener {
	}

}
