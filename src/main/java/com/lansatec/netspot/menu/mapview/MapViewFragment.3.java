package com.lansatec.netspot.menu.mapview;

import radio.ChannelWidth;

import a2.j_2;
import analytics.SurveyStep;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import aplayer.AccessPointLayer;
import cache.CacheDirectories;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.CalibrationRectangleView;
import com.lansatec.netspot.ConnectionManager;
import com.lansatec.netspot.HeatMapView;
import com.lansatec.netspot.TriangulationView;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.predictive.AccessPoint;
import com.lansatec.predictive.Heatmap;
import com.lansatec.predictive.Position;
import com.lansatec.predictive.PredictiveItemView;
import com.lansatec.predictive.PredictiveMarker;
import com.lansatec.predictive.PredictiveModel;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.tabs.TabLayout;

import export.ExportModule;
import export.Exporters;
import heatmap.SignalPoint;
import app.map.labels.AccessPointInfo;
import labels.LegendRenderer;
import app.map.labels.SignalKind;
import mapdata.MapData;
import markers.MapMarker;
import navigation.NavigationCallback;
import speedtest.SpeedTestFragment;
import speedtest.SpeedTestRunner;
import ui.ColorAttrIds;
import app.resources.ColorIds;
import ui.ColorScale;
import ui.HeatMapOverlayView;
import app.resources.ResourceIds;
import app.resources.ResourceIdsD;
import app.resources.ViewIds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows the survey or planning map.
 */
public class MapViewFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        CacheDirectories.Callback,
        FrameLayoutMapView.MapViewCallback,
        FrameLayoutMapView.MapViewListener,
        CacheDirectories.Listener,
        ConnectionManager.FragmentObserver,
        CacheDirectories.Observer,
        SpeedTestRunner.SpeedTestCallback,
        Y1.d_2,
        PredictiveModel.Listener,
        MapContentView.SingleTapListener,
        ConnectionManager.StateListener,
        MapContentView.MapChangeListener,
        NavigationCallback {

    private TabLayout tabLayout;

    private View loadingView;

    private SpeedTestRunner.SpeedTestResult overlayConfig;

    /**
     * Wall currently active in the predictive view.
     */
    private PredictiveMarker activeWall;

    private ArrayList routers;

    ColorScale colorScale;

    LegendRenderer legendRenderer;

    FrameLayoutMapView mapView;

    MapContentView mapView2;

    private a2.a_2 coordinateTranslater;

    MapData scanSession;

    private View rootView;

    private MapMarker centerMarker;

    private MenuItem undoMenuItem;

    private MenuItem redoMenuItem;

    Context appContext;

    private MarkerRenderer infoProvider;

    private AccessPointLayer apLayer;

    private DetailPanel detailPanel;

    private DetailPanel.DistanceIndicator distanceIndicator;

    private HeatMapView heatMapView;
    private CalibrationRectangleView calibrationView;
    private TriangulationView triangulationView;

    private LinearLayout aimLayout;

    private boolean turnOffSnirPainted = false;
    private boolean isRefreshing = false;
    private boolean autoCenter = true;
    private boolean stopped = false;
    private int layoutAttempts = 0;
    private boolean panning = false;
    private SignalKind sortMode = SignalKind.SIGNAL;
    private AccessPointInfo currentSettings = new AccessPointInfo(AppState.INSTANCE.getActivity().getDefaultApName(), "", 0, 0, ChannelWidth.MHZ_20, "", "", false, 0);

    private boolean pendingAction = false;
    private List dataPoints = new ArrayList<>();

    private int lastMapType = -1;

    private boolean addingObject = false;
    private boolean editingObject = false;

    private boolean legendVisible = true;

    int stepCount = 0;

    /**
     * Clears the active wall and moves the predictive cursor off screen.
     *
     * @param tag Source of the request, added to the marker update message.
     */
    private void clearActiveWall(String tag) {

        activeWall = null;
        updateMarkerViews(null, "clearActiveWall from " + tag);
        if (mapView2 != null)
            if (mapView2.getPredictiveModel() != null && mapView2.getPredictiveModel().getEditorView() != null) {
                // -100, -100 places the cursor outside the visible map.
                mapView2.getPredictiveModel().getEditorView().setCursor(-100, -100);
            }

    }


    /**
     * Records the planning statistic when needed and moves the survey to the next step.
     *
     * @param fromInteracator selects which planning statistic is recorded.
     */
    final void goToNextStep(boolean fromInteracator) {
        ConnectionManager.cancelPending();
        if (!scanSession.isDemo() && !scanSession.isSurvey()) {

            // The planning statistic is logged only on step 2 of a non-demo planning map, and only
            // if it is not yet logged for this session; true selects the "without element" event.
            if (scanSession.getStep() == 2)
                if (fromInteracator) {
                    if (!AppState.INSTANCE.getActivity().isEventLogged(scanSession, SurveyStep.planning_continueWithoutElement))
                        AppState.INSTANCE.getActivity().logEvent("planning_continueWithoutElement");
                } else {
                    if (!AppState.INSTANCE.getActivity().isEventLogged(scanSession, SurveyStep.planning_continueWithElement))
                        AppState.INSTANCE.getActivity().logEvent("planning_continueWithElement");
                }

        }
        // 500 is the radius passed on when there is no calibration view.
        int mRadius = 500;


        if (calibrationView != null) {
            mRadius = calibrationView.getRadius();
        }

        saveWallPreview("goButtonNext");

        AppState.INSTANCE.getActivity().openStep(null, scanSession.getStep() + 1, mapView.getCalibrationOverlay().getPx2centimeterRatio(), mRadius, scanSession.getCalibrationValue(), scanSession.getCalibrationUnit(), "", -1);

        // The step is read back from the session after openStep instead of being taken as the old
        // step plus one.
        setCurrentStep(scanSession.getStep());
        refreshMap("mButtonNext");

        refreshConfiguration();
    }

    /**
     * Updates the Done button style according to whether the map has measurements.
     *
     * @param layoutView Root view that may contain the map Done button.
     * @param tag        Source label added to the check message.
     */
    final void updateDoneButtonStyle(View layoutView, String tag) {
        if (layoutView == null) return;
        Button doneButton = layoutView.findViewById(ViewIds.doneButton);
        if (doneButton != null) {
            if (hasMeasurements("setBackgroundDoneButton from " + tag)) {
                doneButton.setBackground(AppState.INSTANCE.getActivity().getDrawable(ResourceIds.doneButtonActive));
                doneButton.setTextColor(AppState.INSTANCE.getActivity().getColor(ColorIds.doneTextActive));
            } else {
                doneButton.setBackground(AppState.INSTANCE.getActivity().getDrawable(ResourceIds.doneButtonInactive));
                doneButton.setTextColor(AppState.INSTANCE.getActivity().getColor(ColorIds.doneTextInactive));
            }
        }
    }

    /**
     * Translates a value with the coordinate translater at the current map scale.
     */
    private float toMapUnits(float x) {
        // The result depends on the current map scale, so it changes when the map is zoomed.
        float r = coordinateTranslater.m(x, mapView2.getScale());
        return r;
    }

    /**
     * Update layout parameters based on the connection status.
     */
    private void updateLayoutParams() {

        int connectionStatus = ConnectionManager.getState();
        LinearLayout f = getView().findViewById(ViewIds.bottomPanel);
        if (f != null) {
            // The bottom panel is 550 dp wide on wide screens, in landscape, or when the
            // connection state is 2; otherwise it fills the parent.
            boolean isWideLayout = AppState.INSTANCE.getActivity().isWideScreen() ||
                    AppState.INSTANCE.getActivity().isLandscapeMode() ||
                    (connectionStatus == 2);

            LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(
                    isWideLayout ? (int) ConnectionManager.dpToPx(550) : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            f.setLayoutParams(fl);
        }
    }


    // Convert decimal to hex function
    private static String toHexByte(int decimal) {
        // Values 0 to 255 give two upper-case digits, e.g. 10 gives "0A"; larger or negative
        // values give more digits.
        String h = "FF";

        try {
            h = Integer.toHexString(decimal);
            if (h.trim().length() == 1)
                h = "0" + h.trim();
        } catch (Exception e) {
        }
        return h.toUpperCase();
    }


    /**
     * Prepares the UI and launches the active survey measurement collector.
     */
    private void startScan() {

        if (scanSession.isSurvey() && !AppState.INSTANCE.getActivity().isScanBlocked()) {

            // With Wi-Fi off, only the Wi-Fi request is made and no scan starts.
            if (!AppState.INSTANCE.getActivity().isWifiEnabled()) {

                AppState.INSTANCE.getActivity().requestWifi(false, false);
                return;
            }

            HeatMapOverlayView triangulationView = mapView2.getHeatMapOverlayView();
            if (triangulationView != null) {
                triangulationView.setLastCenterPointX("goScan");
            }


            if (!isScanning()) {

                setBusy(true);


                setLoadingState(true);

                autoCenter = true;

                loadingView = infoProvider.createMarkerView(null, -100, -100);
                // If the marker view cannot be created, the busy and loading flags are rolled back
                // and no scan starts.
                if (loadingView == null) {
                    setBusy(false);
                    setLoadingState(false);
                    return;
                }


                // Scan mode is switched off and then on again, so the scan always starts from a
                // reset state.
                AppState.INSTANCE.getActivity().setScanMode(false, false, "before goScan");

                AppState.INSTANCE.getActivity().setScanMode(true, false, "goScan");
                getMapView().setTouchEventsEnable(false);
                AppState.INSTANCE.getActivity().hideMenus();
                setAimImageHint(2, "goScan");
                updateUndoButton("goScan");
                updateStartButton(1);
                resetScanState();
                // The previous test result is cleared before a new test task starts.
                overlayConfig = null;

                SpeedTestFragment.startTestTask(this, scanSession);

            }
        }
    }

    private SignalPoint getHeatPoint(int index, SignalKind mode, String name) {

        int i = index;
        // The index is clamped into the list, e.g. with 5 points an index of 7 reads point 4 and
        // -3 reads point 0; an empty list still gives index -1, so at least one point is needed.
        if (index >= dataPoints.size()) {
            i = dataPoints.size() - 1;
        } else if (index < 0) {
            i = 0;
        }


        SignalPoint point = new SignalPoint(((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getX(),

                ((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getY(),
                (mode == SignalKind.SIGNAL ? ((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getSignal() : ((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getSir())
                , false, null, null);
        // A blank name keeps the combined value of the point; otherwise the first item whose name
        // matches, ignoring case, supplies its own signal or SIR.
        if (name.trim().length() > 0) {
            // primeiro achar
            for (int j = 0; j < ((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getDataPointArrayList().size(); j++) {
                if (getItemName(((Heatmap.DataPointCompact) ((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getDataPointArrayList().get(j)).getID()).equalsIgnoreCase(name)) {

                    point.setValue((mode == SignalKind.SIGNAL ? ((Heatmap.DataPointCompact) ((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getDataPointArrayList().get(j)).getSignal() : ((Heatmap.DataPointCompact) ((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getDataPointArrayList().get(j)).getSir()));
                    return point;
                }
            }
        }
        return point;

    }

    private void notifyOnUiThread(boolean surveyShow) {
        AppState.INSTANCE.getActivity().runOnUiThread(new VisualizationStartRunnable(this, surveyShow));
    }

    private void saveSurveyState(String tag) {
        // state of current survey
        lastMapType = scanSession != null ? scanSession.getStep() : -1;
        addingObject = scanSession != null ? scanSession.isPredictive() : false;
        editingObject = false;
    }


    /**
     * Undoes the last marker change on the map.
     *
     * @param fromInteractor when {@code true}, nothing is undone in survey mode while scanning.
     */
    private void undoLastMarker(boolean fromInteractor) {
        // Nothing is undone while a pan is in progress or a router is selected.
        if (!mapView.getPanEndStatus()) return;

        if (getSelectedRouter() != null) {
            return;
        }

        // On planning maps, undo re-adds the last router instead of deleting a measurement.
        if (!scanSession.isSurvey()) {

            duplicateRouter();
            updateUndoButton("doUndo");
            notifyRoutersChanged("doUndo");
            return;
        }

        if (fromInteractor && isScanning())
            return;

        MapMarker m = getCurrentRouter();


        if (m == null) {
            return;
        }

        MarkerGson.Marker measurement = m.getMarker();
        if (measurement == null) return;
        if (scanSession.isSurvey() && !fromInteractor) {
            // In survey mode, when the call is not from the interactor, only markers with an ID of
            // zero or less are undone, and a negative ID is flipped to positive, e.g. -7 becomes
            // 7; a positive ID leaves the marker in place.
            if (measurement.markerID > 0) return;
            else
                measurement.markerID = measurement.markerID * -1;
        }
        Z1.c_2.k(mapView2, m);
        CacheDirectories.getInstance().deleteMarker(scanSession, measurement);

        refreshUndo(m);

        HeatMapOverlayView triangulationView = mapView2.getHeatMapOverlayView();
        if (triangulationView != null) {
            triangulationView.refresh(false);
        }
    }


    /**
     * Replaces the last router marker on the planned map with a fresh copy of it.
     */
    private void duplicateRouter() {
        MapMarker mM = scanSession.getLastMarker();
        if (mM == null) return;
        int mID;
        if (mM.getRouter() != null)
            mID = mM.getRouter().getId();
        else
            mID = 0;
        removeRouterMarker(mM);
        scanSession.removeMarker(mM);
        // The removed marker is replaced by another marker with the same router ID, or ID 0 when
        // the removed marker had no router; if none is found, the removal stands and nothing is
        // added back.
        mM = scanSession.getMarkerByRouterId(mID);
        if (mM == null) return;
        // The cast to double comes before the multiply, so the percentage is not cut by integer
        // division; e.g. width 2000 at 50 percent gives 1000, and a relative x of 0.25 then gives
        // 250.
        double mX = (double) scanSession.getWidth() * scanSession.getScalePercent() / 100, mY = (double) scanSession.getHeight() * scanSession.getScalePercent() / 100;
        MarkerGson.Marker marker = mM.getMarker();

        mM.getMarker().lon = mM.getRelativeX();
        mM.getMarker().lat = mM.getRelativeY();
        mX = mX * marker.lon;
        mY = mY * marker.lat;

        // adjust marker parameters
        AccessPoint ap = null;
        boolean rssiEnabled = true;

        // The enabled flag is read from the marker's copy router and defaults to true when there
        // is none; it is then applied to the live router and to every one of its signals.
        ap = marker.getCopyRouter();
        if (ap != null) {
            rssiEnabled = ap.isEnabled();
        }

        ap = mM.getRouter();

        ArrayList rssi = ap.getSignals();
        for (Object o : rssi) {
            AccessPoint.Signal rs = (AccessPoint.Signal) o;
            if (rs != null) {
                // Signal timestamps are reset to 0 on the re-added router.
                rs.setTimestamp(0L);
                rs.setEnabled(rssiEnabled);
            }
        }
        ap.setEnabled(rssiEnabled);
        ap.setLabel("");
        Position loc = new Position(mX, mY);
        ap.setPosition(loc);

        ap.setX((float) mX);
        ap.setY((float) mY);

        mM.updateView();
        mM.updateLayout();

        scanSession.addMarker(marker);

        PredictiveItemView apView = new PredictiveItemView(appContext, ap, true, mapView2.getPredictiveModel().getSettings());

        marker.setRouterView(mapView2.getPredictiveModel().getEditorView().addItem(apView, ap.getX(), ap.getY(), -.5f, -.5f));

        Z1.c_2.b(mapView2, mM, mM.getRelativeX(), mM.getRelativeY(), -.5f, -.5f, 0, 0, String.valueOf(mM.getTag()));

        routers.add(ap);
        if (!saveRouter(ap)) {
            AppState.INSTANCE.getActivity().showMessage(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.routerSaveFailed)), 10000, true, false);
            removeRouterMarker(mM);
        }


    }


    /**
     * Waits for the map layout to change size, then re-centers the map on the center marker.
     *
     * @param newConfig  Configuration whose orientation is passed to the router list.
     * @param withWidth  Width to compare the new map width with.
     * @param withHeight Height to compare the new map height with.
     * @param attempts   Compared with {@code layoutAttempts} before re-centering.
     */
    private void waitForLayoutSize(final Configuration newConfig, final int withWidth,
                                   final int withHeight, final int attempts) {
        mapView2.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    int passes = 0;
                    int maxPasses = attempts;

                    @Override
                    public void onGlobalLayout() {
                        if (scanSession.isSurvey()) {
                            updateRouterListVisibility(newConfig.orientation,
                                    "onGlobalLayout");
                        }
                        updateLayoutParams();

                        passes++;
                        // The listener acts only on its first two layout passes, and only while
                        // the passes allowed for this call are at least layoutAttempts; any later
                        // pass removes the listener and requests another layout instead.
                        if ((maxPasses >= layoutAttempts) && passes <= 2) {
                            // Both the height and the width must differ from the given size for
                            // this branch; a change in only one dimension takes the re-centering
                            // branch below, which also sets panning.
                            if (mapView2.getHeight() != withHeight &&
                                    mapView2.getWidth() != withWidth) {
                                AppState.INSTANCE.getActivity().invalidateToolbar();
                                AppState.INSTANCE.getActivity().setToolbarVisible(true);

                                final Fragment fragment = AppState.INSTANCE
                                        .getActivity().getOverlayFragment();
                                if (fragment != null &&
                                        fragment.isVisible()) {

                                    AppState.INSTANCE.getActivity()
                                            .closeOverlayFragment("MapViewFragment");
                                }

                                HeatMapOverlayView triangulationView = mapView2.getHeatMapOverlayView();

                                if (infoProvider != null &&
                                        triangulationView != null &&
                                        centerMarker != null) {


                                    Z1.c_2.h(mapView2, centerMarker, false, false);

                                }
                                if (panning) {
                                    panning = false;
                                }

                                mapView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);

                                int w = mapView2.getWidth();
                                int h = mapView2.getHeight();


                            } else {
                                panning = true;

                                if (centerMarker != null) {
                                    Z1.c_2.h(mapView2, centerMarker, false, false);
                                }

                                mapView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);


                            }
                        } else {
                            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            mapView2.requestLayout();
                        }
                    }
                });
    }

    private void markFirstSurveyDone(final MapData data, final boolean launch) {
        if (!AppState.INSTANCE.getActivity().isFinishing() &&
                data.isSurvey() && !data.isDemo()) {

            if (hasMeasurements("setFirstSurveyDone")) {
                // The event is logged at most once per session, only for non-demo surveys with
                // measurements; launch chooses between the "done" and "close" events.
                if (!AppState.INSTANCE.getActivity().isEventLogged(data, SurveyStep.readySurveyForStat))
                    AppState.INSTANCE.getActivity().logEvent(launch ? "first_survey_done" : "first_survey_close");
            }
        }
    }

    private boolean hasMeasurements(String tag) {
        // A survey counts as measured from its session; a planning map needs at least one router
        // and at least one visible access point.
        return (scanSession.isSurvey() ? scanSession.hasMeasurements() :
                (routers != null && routers.size() > 0 && countVisibleAps(false) > 0));

    }


    /**
     * Shows the export state, then runs the export on a later UI pass.
     */
    private void exportHeatMapAsPng() {
        setExportState(true, "exportHeatMapPng start");
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The export runs from a 1 ms delayed message on the UI looper, not straight away,
                // so the export state set above can be drawn before the export work starts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exportMapFile();
                    }
                }, 1);
            }
        });
    }

    /**
     * Sets the map title; without a license it also adds an upgrade note with "NetSpot Plus" highlighted.
     *
     * @param mapLabel Title view to update.
     */
    private void setBrandedTitle(TextView mapLabel) {
        if (mapLabel == null) return;
        if (AppState.INSTANCE.getActivity().hasPlusLicense() ||
                AppState.INSTANCE.getActivity().hasProLicense()) {
            int titleId;
            if (scanSession.isSurvey()) {
                titleId = ResourceIdsD.surveyTitle;
            } else {
                getSelectedRouter();
                titleId = ResourceIdsD.planningTitle;
            }
            mapLabel.setText((String) AppState.INSTANCE.getActivity().getResources().getText(titleId));


        } else {
            String main = AppState.INSTANCE.getActivity().getResources().getText(scanSession.isSurvey() ? ResourceIdsD.surveyTitle :
                    ResourceIdsD.planningTitle) + " " +
                    AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.upgradeNote) + " " +
                    AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.upgradeProduct);
            // The combined text must contain the highlighted phrase: indexOf returns -1 otherwise,
            // and substring(0, -1) throws.
            String txtTail = main.substring(0, main.indexOf("NetSpot Plus"));
            String txtMain = txtTail + "NetSpot Plus" + main.substring(main.indexOf("NetSpot Plus") + "NetSpot Plus".length()
                    , main.length());
            int _color = AppState.INSTANCE.getActivity().getColor(ColorIds.highlight);
            Spannable sb = new SpannableString(txtMain);
            // The colour span starts right after the text before the phrase and covers exactly the
            // phrase's length.
            sb.setSpan(new ForegroundColorSpan(_color), txtTail.length(), txtTail.length() + "NetSpot Plus".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mapLabel.setText(sb, TextView.BufferType.SPANNABLE);
        }
    }


    /**
     * Writes the active map with the exporter of the current module.
     *
     * @return the exporter's result, or {@code true} when an illegal argument was reported.
     */
    private boolean exportMapFile() {
        try {
            // The predictive exporter is used only for a planning map at step 3 with the
            // predictive model on; every other map goes through the survey exporter.
            return Exporters.forModule((
                    (!scanSession.isSurvey() && scanSession.getStep() == 3
                            && scanSession.isPredictive()) ?
                            ExportModule.MODULE_PREDICTIVE :
                            ExportModule.MODULE_SURVEY)

                    .getKey(), getContext()).export(getMapData(), getMapView());
        } catch (IllegalArgumentException ex) {
            Log.e("Error export: ", ex.getMessage(), ex);
            // Only IllegalArgumentException is caught here; any other exception from the exporter
            // reaches the caller.
            return true;
        }
    }

    private void exportMapDelayed() {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posting through a Handler made inside runOnUiThread binds it to the main looper,
                // so the export runs on the UI thread after the current message.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exportMapFile();
                    }
                }, 1);
            }
        });
    }


    /**
     * Attaches the active survey/planning map and its overlays to the scroll view.
     *
     * @param mapData         Map session shown by this fragment.
     * @param viewIsAvailable nothing is done when {@code false}.
     */
    private void setSurveyMap(MapData mapData, boolean viewIsAvailable) {


        if (!viewIsAvailable)
            return;


        scanSession = mapData;
        saveSurveyState("setMapMapView");
        updateStartButton(0);

        // create new mapView
        MapContentView mapView = new MapContentView(appContext, this);

        colorScale = new ColorScale(
                appContext);
        colorScale.bind(scanSession,
                mapView
        );

        legendRenderer = new LegendRenderer(
                appContext);
        // This still reads the previous mapView2, so the new view takes over its touch state, or
        // true on the first map.
        mapView.setTouchEventsEnable(mapView2 != null ? mapView2.getTouchEventsEnable() : true);
        if (scanSession.isSurvey())
            mapView.enableSurveyMode();

        File mapFile = scanSession.getTilesDir();

        // Survey maps zoom up to 10 times, planning maps up to 100 times.
        float maxScale = scanSession.isSurvey() ? 10 : 100;

        Y1.c_2 mapImageLayer = new Y1.c_2(
                1,
                scanSession.getWidth(),
                scanSession.getHeight(),
                256,
                new j_2() {
                    @Override
                    public InputStream a(int x, int y, int fileZoomLevel) {
                        try {
                            // Tiles are read from <tiles dir>/<zoom>/<x>/<y>.jpg; a missing file
                            // or a hidden map gives a null stream instead of an error.
                            String fileLocation = fileZoomLevel + File.separator + x + File.separator + y + ".jpg";
                            // open file if map is visible

                            if (!isMapVisible())
                                return null;
                            else
                                return new FileInputStream(new File(mapFile, fileLocation));
                        } catch (FileNotFoundException e) {
                            System.out.println("-------getTileStream exception: " + e.getMessage());
                            return null;
                        }
                    }
                }, colorScale, legendRenderer)
                .t(maxScale).u(
                        Z1.d_2.FILL)
                .v(0.0001f);
        mapImageLayer.a(
                AppState.INSTANCE.getActivity().getTileOptions());
        mapView.Q(mapImageLayer);

        // Set the max scale
        mapView.setMaxScale(maxScale);
        // Set the boundaries of the anchor coordinates

        mapView.R(0.0, 0.0, 1.0, 1.0);

        if (mapView.getAPCaptionsOverlayView() != null) {
            mapView.addView(mapView.getAPCaptionsOverlayView());
        }


        mapView.setMap(mapData);


        mapView.setHeatMapView(heatMapView);
        mapView.setCalibrationRectangleView(calibrationView);
        mapView.setTriangulationView(triangulationView);


        mapView.setBackgroundColor(ConnectionManager.getColor(ColorAttrIds.mapBackground));


        // detach the position view and the center marker from their parents
        try {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        } catch (Exception ex) {
        }
        try {
            ((ViewGroup) centerMarker.getParent()).removeView(centerMarker);
        } catch (Exception ex) {
        }
        // The old map view is removed before the new one is attached; from here on mapView2 refers
        // to the new view.
        removeMapView();
        attachMapView(mapView);


        // SNR is not kept on planning maps; the view falls back to plain signal.
        if (scanSession != null && !scanSession.isSurvey() &&
                sortMode == SignalKind.SNR)
            setVisualizationType(SignalKind.SIGNAL, true);


        updateSnapshotView("setMapMapView step #1");

        // The -0.5 offsets center each view on its anchor point; the position view sits at 0.8,
        // 0.8 and the center marker at the origin.
        Z1.c_2.b(mapView2, rootView, .8, .8, -.5f, -.5f, 0, 0, "position");


        // set center marker
        Z1.c_2.b(mapView2, centerMarker, 0, 0, -.5f, -.5f, 0, 0, "center");
    }

    private void attachMapView(MapContentView mapView) {
        mapView2 = mapView;
        // The translater belongs to the current map view and is refreshed every time a new view is
        // attached.
        coordinateTranslater = mapView2.getCoordinateTranslater();

        this.mapView2.setId(ViewIds.mapContent);
        this.mapView2.setSaveEnabled(true);

        // Index 0 puts the map below the other children of the frame, so they draw on top of it.
        this.mapView.addView(this.mapView2, 0);

        this.mapView.setMapView(this.mapView2);

        // Link the view to the map
        this.mapView.setMap(scanSession);

        mapView2.setSingleTapListener(this);
        mapView2.g0(this);
    }

    @Override
    public void onMapScaleChanged(double scale) {
    }

    /**
     * Synchronized so the scanning flag is read under the fragment's lock.
     */
    public synchronized boolean isScanning() {
        return isRefreshing;
    }


}
