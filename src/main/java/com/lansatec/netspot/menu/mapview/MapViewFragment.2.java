package com.lansatec.netspot.menu.mapview;

import analytics.SurveyStep;
import callbacks.ResultsCallback;
import app.ui.AddObjectDialog;
import dialogs.MapDialog;
import geom.CoordinateTranslater;
import gestures.MapMotionListener;
import heatmap.AccessPoint;
import app.map.labels.SignalKind;
import model.MapData;
import overlay.VisibilityHelper;
import projects.ProjectsModel;
import res.Drawables;
import res.Ids;
import res.Strings;
import speedtest.SpeedTestRunner;
import storage.CacheDirectories;
import triangulation.SignalPoint;
import triangulation.TriangulationResult;
import util.DatabaseHelper;
import util.ViewCapture;
import wifi.WifiController;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lansatec.netspot.CalibrationRectangleView;
import com.lansatec.netspot.ConnectionManager;
import com.lansatec.netspot.HeatMapView;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.TriangulationView;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.settings.DataFeedback;
import com.lansatec.predictive.PredictionMap;
import com.lansatec.predictive.PredictiveController;
import com.lansatec.predictive.PredictiveItemView;
import com.lansatec.predictive.PredictiveModel;
import com.lansatec.predictive.PredictiveObject;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MapViewFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, CacheDirectories.CacheListener, FrameLayoutMapView.MapScaleListener,
        FrameLayoutMapView.MapTouchListener, CacheDirectories.CacheChangeListener, ConnectionManager.FragmentObserver,
        CacheDirectories.MapStateSource, SpeedTestRunner.SpeedTestCallback, MapMotionListener,
        PredictiveModel.PredictiveListener, MapContentView.OverlayListener, ConnectionManager.NetworkListener,
        MapContentView.SelectionListener, ResultsCallback {

    private String sessionName;
    int coveragePercent;
    private long lastSaveTime;
    private PredictiveController predictiveController;
    FrameLayoutMapView mapView;
    private MapDialog mapDialog;
    MapContentView mapView2;
    private CoordinateTranslater coordinateTranslater;
    MapData scanSession;
    private View fragmentView;
    private MenuItem menuItemSave;
    private MenuItem menuItemDelete;
    private ProjectsModel projectsModel;
    Context hostContext;
    private List pathPoints;
    private DetailPanel detailPanel;
    private DetailPanel.DistanceIndicator distanceIndicator;
    private HeatMapView heatMap;
    private CalibrationRectangleView calibrationView;
    boolean isMapSwitched;
    private TriangulationView triangulationView;
    private LinearLayout zoneLayout;
    private boolean initialized = false;
    boolean scanning = false;
    private boolean pinHeatPoint = false;
    private SignalKind displayMode = SignalKind.SIGNAL;
    private List heatPoints = null;
    private boolean showWifiWarning = true;
    boolean mapReady = true;
    private MapViewFragment self = this;
    private int lastMapType = -1;
    private boolean addingObject = false;
    private boolean editingObject = false;
    private boolean dataLoaded = false;
    private boolean legendVisible = true;
    int cellSize = 0;
    int currentSection = 0;

    private void refreshMap(final String method) {
        // nanoTime is monotonic and only meaningful when compared with another nanoTime reading,
        // not as a wall-clock time.
        lastSaveTime = System.nanoTime();

        mapReady = true;
        setUpdating(false, "updateMapIfNecessary from " + method);

        MapData newMap = projectsModel.getMap("updateMapIfNecessary");
        // Compared by reference, not equals(), so only a different MapData instance counts as a
        // switch. A null map from the model never counts as one.
        boolean switchedProject = newMap != null && scanSession != newMap;

        // The active wall is cleared only when leaving a planning map, before the old session is
        // reset below.
        if (switchedProject && scanSession != null && !scanSession.isSurvey()) {
            clearActiveWall("updateMapIfNecessary");
        }

        com.lansatec.netspot.AppState.INSTANCE.getActivity().onTitleUpdated("updateMapIfNecessary() step #1, anotherMap = " + switchedProject);

        if (scanSession != null) {
            if (!scanSession.isCompleted()) {
                scanning = false;
                refreshHeatMap(false);
            }
        }
        // While tracking is off, refreshing the same map starts tracking again, but only if the
        // map fragment is visible.
        if (!switchedProject && !DatabaseHelper.getInstance().isTracking()) {
            Fragment fragment = com.lansatec.netspot.AppState.INSTANCE.getActivity().getMapFragment();
            if (fragment != null && fragment.isVisible()) {
                DatabaseHelper.getInstance().trackMap(newMap.getProjectName(), true, "updateMapIfNecessary #1 same map");
            }
        }

        // switching to another layout if necessary
        if (switchedProject) {
            if (scanSession != null) {
                scanSession.reset();
            }
            pinHeatPoint = false;

            updateUndoButton("updateMapIfNecessary");

            DatabaseHelper.getInstance().trackMap(newMap.getProjectName(), true, "updateMapIfNecessary #2 another map");

            isMapSwitched = com.lansatec.netspot.AppState.INSTANCE.getActivity().checkChromebook(newMap.isSurvey());

            // Each newly selected map starts at stage 0.
            newMap.setStage(0);

            // View references are fetched again on every switch, since the stage branches below
            // toggle calibrationView and triangulationView.
            heatMap = mapView.getHeatMapView();
            mapView.getVisualizationView();
            calibrationView = mapView.getCalibrationRectangleView();
            triangulationView = mapView.getTriangulationView();

            if (detailPanel != null) {
                detailPanel.hide();
            }

            setSurveyMap(newMap, true);

            if (newMap.isSurvey()) {
                loadSelectedNetworks();
            }
            updateLayers();
        }

        // updating the menu each time the map changes
        showMapView();

        // Everything below dereferences newMap and scanSession, so a null map stops here.
        // showMapView above still runs, and it returns on its own when there is no session.
        if (newMap == null) {
            return;
        }

        if (switchedProject) {

            // if layout have changed
            newMap.addListener(this);
        }

        // Save the time when this map was used last time
        Date date = Calendar.getInstance().getTime();
        com.lansatec.netspot.AppState.INSTANCE.getActivity().saveProjectTimes(newMap, null, null, date, "updateMapIfNecessary");

        // Stops before touching views once the activity is finishing.
        if (com.lansatec.netspot.AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }

        // Set the current map to the view
        if (mapView2 != null) {
            mapView2.setDarkLayerOverlayView(newMap);
        }

        // update the map check box
        CheckBox mapCheckBox = getView().findViewById(Ids.routerCheckbox);
        mapCheckBox.setChecked(newMap.isChecked());

        updateViewVisibility();

        // Find map views
        View predictiveContainer = getView().findViewById(Ids.predictiveContainer);
        final LinearLayout bottomPanel = getView().findViewById(Ids.bottomPanel);

        setCaptionsVisible(false, true);

        TextView progressTitle = getView().findViewById(Ids.progressLabel);
        ProgressBar progress = getView().findViewById(Ids.progressBar);

        // set the ability to calibrate (on tablets)
        if (com.lansatec.netspot.AppState.INSTANCE.getActivity().isTabletLayout()) {
            if (scanSession.getStage() != 1 && scanSession.getStage() != 2) {
                VisibilityHelper.setOverlayEnabled(mapView2, true);
            } else {
                VisibilityHelper.clearOverlay(mapView2, null);
            }
        }

        // change calibration icon depending on map type
        mapView.setAimImageViewIcon(scanSession.isSurvey()
                ? Drawables.iconAimSurvey
                : Drawables.iconAimPlanning);

        View predictiveLayout = mapView2.getPredictiveLayout();
        if (predictiveLayout != null) {
            // The predictive layout is shown only for planning maps at stage 2 or later.
            predictiveLayout.setVisibility(!scanSession.isSurvey()
                    && scanSession.getStage() >= 2
                    ? View.VISIBLE : View.GONE);
        }

        LinearLayout mlayout = getView().findViewById(Ids.manLayout);
        if (mlayout != null)
            mlayout.setVisibility(View.GONE);
        View mImageView = getView().findViewById(Ids.manView);
        if (mImageView != null)
            mImageView.setVisibility(View.GONE);
        mapView.setAimImageViewManVisible(View.GONE);
        setAimImageHint(0, "hide");

        // set when the map view has to be refreshed at the end
        boolean refreshMapViewNeeded;
        // Stage 1 sets up the map (25%). Stage 2 runs the planning survey or calibrates a survey
        // map (50%). Any other stage shows the survey in progress (75%), or the results with the
        // bottom panel once completed.
        if (scanSession.getStage() == 1) {
            if (detailPanel == null || !detailPanel.isShowing()) {
                distanceIndicator.setActive(false);
                progress.setProgress(25);
                // A refresh is needed only when a detail panel exists but is not showing.
                refreshMapViewNeeded = detailPanel != null;
            } else {
                refreshMapViewNeeded = false;
            }

            if (calibrationView != null) {
                calibrationView.setVisibility(View.GONE);
            }
            if (triangulationView != null) {
                triangulationView.setVisibility(View.GONE);
            }

            // A visible calibration overlay is left as it is; only a non-visible one is set to
            // GONE.
            if (mapView.getCalibrationOverlay().getVisibility() != View.VISIBLE)
                mapView.setCalibrationOverlayVisibility(View.GONE);
            progressTitle.setText(com.lansatec.netspot.AppState.INSTANCE.getActivity().getResources().getText(Strings.textSetupMap));

            predictiveContainer.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);
            mapView.setAimImageViewVisible(View.GONE);
            if (mlayout != null)
                mlayout.setVisibility(View.GONE);
            if (mImageView != null)
                mImageView.setVisibility(View.GONE);

        } else if (scanSession.getStage() == 2) {
            if (!scanSession.isSurvey()) {
                if (detailPanel != null)
                    detailPanel.hide();
                distanceIndicator.setActive(false);
                if (calibrationView != null) {
                    calibrationView.setVisibility(View.GONE);
                }
                if (triangulationView != null) {
                    triangulationView.setVisibility(View.GONE);
                }
                mapView.setCalibrationOverlayVisibility(View.GONE);
                progressTitle.setText(com.lansatec.netspot.AppState.INSTANCE.getActivity().getResources().getText(Strings.textSurveyInProgress));

                predictiveContainer.setVisibility(View.GONE);
                bottomPanel.setVisibility(View.GONE);
                mapView.setAimImageViewVisible(View.GONE);
                progress.setProgress(50);

                predictiveContainer.setVisibility(View.GONE);
                mapView.setAimImageViewVisible(View.GONE);
                refreshMapViewNeeded = false;
                if (mlayout != null)
                    mlayout.setVisibility(View.VISIBLE);
                if (mImageView != null)
                    mImageView.setVisibility(View.VISIBLE);
            } else {
                if (detailPanel != null)
                    detailPanel.hide();
                distanceIndicator.setActive(false);
                if (calibrationView != null) {
                    calibrationView.setVisibility(View.VISIBLE);
                    calibrationView.setScale(mapView2.getScale());
                }
                if (triangulationView != null) {
                    triangulationView.setVisibility(View.GONE);
                }
                mapView.setCalibrationOverlayVisibility(View.GONE);
                progressTitle.setText(com.lansatec.netspot.AppState.INSTANCE.getActivity().getResources().getText(Strings.textCalibrating));

                predictiveContainer.setVisibility(View.GONE);
                bottomPanel.setVisibility(View.GONE);
                mapView.setAimImageViewVisible(View.GONE);
                setupViewPager();

                progress.setProgress(50);
                refreshMapViewNeeded = false;
            }

        } else {

            if (mlayout != null)
                mlayout.setVisibility(View.GONE);
            if (mImageView != null)
                mImageView.setVisibility(View.GONE);

            if (!scanSession.isSurvey()) {
                PredictionMap predictiveMap = mapView2.getPredictiveLayout();
                if (predictiveMap != null)
                    predictiveMap.clearWalls();
            }

            if (!scanSession.isCompleted()) {
                if (scanSession.isSurvey()) {
                    updateMapViewForMode(true);
                }
                distanceIndicator.setActive(false);
                if (calibrationView != null) {
                    calibrationView.setVisibility(View.GONE);
                }
                if (triangulationView != null) {
                    triangulationView.setVisibility(View.VISIBLE);
                    triangulationView.setScale(mapView2.getScale());
                }
                mapView.setCalibrationOverlayVisibility(View.GONE);
                bottomPanel.setVisibility(View.GONE);

                setBrandedTitle(progressTitle);
                setupPlusClickListener();
                refreshMapViewNeeded = false;

                predictiveContainer.setVisibility(View.VISIBLE);
                mapView.setAimImageViewVisible(View.VISIBLE);
                progress.setProgress(75);

                // The map is applied again without the switch flag after the views for this stage
                // are set up.
                setSurveyMap(newMap, false);

            } else {
                refreshMapViewNeeded = false;
                distanceIndicator.setActive(false);
                if (calibrationView != null) {
                    calibrationView.setVisibility(View.GONE);
                }
                if (triangulationView != null) {
                    triangulationView.setVisibility(View.VISIBLE);
                    triangulationView.setScale(mapView2.getScale());
                }
                mapView.setCalibrationOverlayVisibility(View.GONE);
                setBrandedTitle(progressTitle);
                predictiveContainer.setVisibility(View.GONE);
                bottomPanel.setVisibility(View.VISIBLE);
                mapView.setAimImageViewVisible(View.GONE);

                mapView.setAimImageManMode(0);
                updateSignalAtLocation("MapViewFragment");
                mapView.setAimImageViewManVisible(View.VISIBLE);

                setAimImageHint(3, "updateMapIfNecessary 2");
            }
        }

        if (!scanSession.isSurvey())
            notifyRoutersChanged("updateMapIfNecessary from " + method);

        setRefreshInterval(scanSession.getScanCount());

        if (switchedProject) {
            centerMapOnLayout(); // bring the entire map into view
        }

        // The predictive zone layout is used only for a planning map at stage 2 on a supported
        // device. Otherwise the plain zone layout gets the click listener.
        if (scanSession != null && scanSession.getStage() == 2 && !scanSession.isSurvey()
                && com.lansatec.netspot.AppState.INSTANCE.getActivity().isSupported()) {
            zoneLayout = getView().findViewById(Ids.zoneLayoutPredictive);
        } else {
            zoneLayout = getView().findViewById(Ids.zoneLayout);
        }
        if (zoneLayout != null) {
            zoneLayout.setOnClickListener(new PredictiveSyncClickListener(this));
        }

        updateBottomHint("updateMapIfNecessary" + method + switchedProject);
        // True only on the stage 1 path, so the map view is refreshed only there.
        if (refreshMapViewNeeded) {
            refreshMapView(switchedProject);
        }
    }

    private void addNewObject(final PredictiveObject object, final String className) {
        // The user is told when predictive objects cannot be added, while a restricted activity
        // returns silently. A failure to build or show the dialog is only logged.
        if (!isPredictiveReady() || isStopped()) {
            Toast.makeText(com.lansatec.netspot.AppState.INSTANCE.getActivity(), Strings.textFeatureUnavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (com.lansatec.netspot.AppState.INSTANCE.getActivity().isRestricted())
            return;
        try {
            AddObjectDialog dialog = AddObjectDialog.newInstance(mapView2.getPredictiveModel().getPredictionMap(), self, object, null);
            dialog.show(getParentFragmentManager(), className);

        } catch (Exception e) {
            Log.e("Error addNewObject", e.getMessage(), e);
        }
    }


    /**
     * Called before wifi scan continues
     */
    private void checkWifiBeforeScan() {

        if (com.lansatec.netspot.AppState.INSTANCE.getActivity().isRestricted())
            return;

        // Planning maps skip the wifi check entirely and only reset the pan state.
        if (!scanSession.isSurvey()) {
            resetOnPanEnd();
            return;
        }
        boolean wifiRequired = scanSession.isChecked();

        WifiController wifiManager = com.lansatec.netspot.AppState.INSTANCE.getWifiController();

        // Persistent wifi warning
        if (wifiRequired && !wifiManager.getWifiManager().isWifiEnabled()) {
            // The warning dialog reappears on every scan until the user picks Later. After that,
            // scanning continues without asking until wifi is on or no longer required, which
            // re-arms it.
            if (showWifiWarning) {
                AlertDialog message = new AlertDialog.Builder(com.lansatec.netspot.AppState.INSTANCE.getActivity(), com.lansatec.netspot.AppState.INSTANCE.getActivity().getThemeResId())
                        .setMessage(Strings.textWifiDisabled)
                        .setPositiveButton(Strings.textEnableWifi, (dialog, which) -> com.lansatec.netspot.AppState.INSTANCE.getActivity().openWifiSettings())
                        .setNegativeButton(Strings.textLater, (dialog, which) -> {
                            showWifiWarning = false;
                            refreshScanState(); // even if wifi is off
                        })
                        .show();
                com.lansatec.netspot.AppState.INSTANCE.getActivity().setAlertDialog(message);
            } else {
                refreshScanState(); // even if wifi is off
            }
        } else {
            showWifiWarning = true;
            refreshScanState();
        }
    }

    private void updateRouterViews() {

        List<MarkerGson.Marker> markers = scanSession.getMarkers();
        if (markers.size() > 0) {
            for (MarkerGson.Marker marker : markers) {
                View view = marker.getRouterView();
                if (view != null) {
                    // Markers stay hidden while a message is pending but are redrawn either way.
                    if (com.lansatec.netspot.AppState.INSTANCE.getActivity().getPendingMessage() == null)
                        view.setVisibility(View.VISIBLE);
                    view.invalidate();
                }
            }
        }
    }

    private synchronized List getRouterMarkers() {
        if (pathPoints == null) {
            // Never returns null. The empty list is new on each call, so additions to it are not
            // kept.
            return new ArrayList<MarkerGson.Marker>();
        } else
            return pathPoints;
    }

    /**
     * Called when 'Done' button has been pressed.
     */
    private void onDoneClick() {
        // && binds tighter than ||, so this returns while scanning, when a planning map still has
        // a router selected, or when hasMeasurements reports nothing to finish.
        if (isScanning() || !scanSession.isSurvey() && getSelectedRouter() != null || !hasMeasurements("buttonDoneClick"))
            return;

        // save wall
        saveWallPreview("buttonDoneClick");

        // logEvent
        if (!scanSession.isReadOnly() && !scanSession.isSurvey()) {
            boolean syncButtonShown = com.lansatec.netspot.AppState.INSTANCE.getActivity().syncProjectFlag(scanSession, SurveyStep.planning_AddRouterDone);
            if (!syncButtonShown) {
                com.lansatec.netspot.AppState.INSTANCE.getActivity().logSimpleEvent("planning_AddRouterDone");
            }
        }

        if (!com.lansatec.netspot.AppState.INSTANCE.getActivity().checkIosPurchase(scanSession.isSurvey())) {
            scanSession.setDone(true, scanSession.getScanCount());
            scanSession.setDoneWithMessage(true, scanSession.getScanCount(), "Done \u0432 \u0441\u0443\u0440\u0432\u0435\u0435");
        }

        if (!scanSession.isReadOnly()) {
            if (scanSession.isSurvey()) {
                com.lansatec.netspot.AppState.INSTANCE.getActivity().logSimpleEvent("survey_press_done");
            }

            if (scanSession != null && scanSession.isSurvey() && scanSession.getScanPoints() != null) {
                int scanPointsCount = scanSession.getScanPoints().size();

                // Fewer than 3 scan points log no count event, and coverage is logged only at
                // exactly 100.
                if (scanPointsCount >= 3 && scanPointsCount <= 5) {
                    com.lansatec.netspot.AppState.INSTANCE.getActivity().logSimpleEvent("scanpoints_count_3_5");
                } else if (scanPointsCount > 5) {
                    com.lansatec.netspot.AppState.INSTANCE.getActivity().logSimpleEvent("scanpoints_count_5_plus");
                }

                if (coveragePercent == 100) {
                    com.lansatec.netspot.AppState.INSTANCE.getActivity().logSimpleEvent("100_percents_map_coverage");
                }
                markFirstSurveyDone(scanSession, true);
            }
        }

        com.lansatec.netspot.AppState.INSTANCE.getActivity().setCalibrationToolbarMode(scanSession, true);
        com.lansatec.netspot.AppState.INSTANCE.getActivity().loadProjectInformation(true, null);
    }

    private void showMapView() {
        if (scanSession == null)
            return;

        // Update menu
        MainActivity activity = com.lansatec.netspot.AppState.INSTANCE.getActivity();
        int item = 1;
        activity.setNavigationState(true, "showMapViewFragment");
        if (!dataLoaded) {
            if (sessionName != null && sessionName.equalsIgnoreCase("mapInformationFragment")) {
                // Item 2 is chosen only before data is loaded, for that session name, when the
                // stage still equals lastMapType and addingObject equals the completed flag.
                // Otherwise editingObject is set, so later calls keep item 1.
                if (!editingObject && lastMapType == scanSession.getStage() && addingObject == scanSession.isCompleted())
                    item = 2;
                else {
                    editingObject = true;
                }
            }
        }
        com.lansatec.netspot.AppState.INSTANCE.getActivity().updateNavigationIcon(item, "showMapViewFragment");
    }

    private boolean isSamePoint(AccessPoint p1, AccessPoint p2) {
        // Points match when both axes differ by less than 0.01 (a square, not a circle). For
        // example, (1.000, 2.000) and (1.009, 1.995) match, but (1.000, 2.000) and (1.010, 2.000)
        // do not.
        return Math.abs(p1.getPositionX() - p2.getPositionX()) < 0.01 &&
                Math.abs(p1.getPositionY() - p2.getPositionY()) < 0.01;
    }

    private void saveWallPreview(String funcName) {
        // Previews are only made for planning maps at stage 2 or later, with the legend shown and
        // the predictive map ready and not stopped.
        if (!legendVisible || scanSession.isSurvey() || scanSession.getStage() < 2 || !isPredictiveReady() || isStopped()) {
            return;
        }
        ViewGroup wall = mapView2.getPredictiveLayout();
        if (wall == null)
            return;
        // Preview path: root, project name, "Android", project directory, then walls.png.
        String fileName = CacheDirectories.rootPath + scanSession.getProjectName() + File.separator + "Android" + File.separator + scanSession.getProjectDir() + File.separator + "walls.png";
        // Past stage 2, an existing preview is never overwritten. Otherwise the visible predictive
        // items are hidden before capture and are not restored here.
        if (scanSession.getStage() > 2) {
            if (new File(fileName).exists())
                return;
            int markerCount = wall.getChildCount();
            for (int j = 0; j < markerCount; j++) {
                View view = wall.getChildAt(j);

                // hide other markers from preview
                if (view instanceof PredictiveItemView) {
                    if (view.getVisibility() == View.VISIBLE) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
        clearActiveWall("saveWallPreview");
        Bitmap capture = ViewCapture.captureView(wall, scanSession.getWidth(), scanSession.getHeight());
        if (capture != null) {
            // The capture is resized to a square of side previewSize and saved only when the
            // project directory has matching entries. With none, any old preview file is deleted.
            // A size of 0 or less writes nothing.
            int side = scanSession.getPreviewSize();
            if (side > 0) {
                String dataDir = scanSession.getProjectDir();
                int surveyCount = dataDir != null ? com.lansatec.netspot.AppState.INSTANCE.getActivity().countMatchingEntries(dataDir, -1) : 0;
                if (surveyCount > 0) {
                    ViewCapture.saveBitmap(ConnectionManager.resizeBitmap(capture, side, side, true), fileName);
                } else {
                    new File(fileName).delete();
                }
            }
        }
        // Project info is refreshed even when nothing was captured or saved.
        com.lansatec.netspot.AppState.INSTANCE.getActivity().getInformationModel().updateProjectInfo(scanSession.getProjectName(), "saveWallPreview");
    }

    /**
     * Asks for feedback once a new project has been created
     */
    final void checkNewProjectFeedback() {

        // All four conditions must hold, including activity mode 3.
        if (com.lansatec.netspot.AppState.INSTANCE.getActivity().isNotMdm()
                && !scanSession.isReadOnly()
                && com.lansatec.netspot.AppState.INSTANCE.getActivity().isFeedbackDialogDue("checkNewProjectVisualizationAndResumScanForFeedback")
                && com.lansatec.netspot.AppState.INSTANCE.getActivity().getMode() == 3) {
            // ask for feedback after project has created
            DataFeedback feedback = com.lansatec.netspot.AppState.INSTANCE.getSettings().getFeedbackCount();
            int currentSessionCount = com.lansatec.netspot.AppState.INSTANCE.getSettings().getAppStartCountTotal();
            DataFeedback.DataPart part = feedback.getNewProject();
            // Records the total app start count and resets countRun before the feedback request is
            // posted to the UI thread.
            part.currentSession = currentSessionCount;
            part.countRun = 0;
            com.lansatec.netspot.AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    com.lansatec.netspot.AppState.INSTANCE.getActivity().submitFeedback(feedback, part);
                }
            });
        }
    }

    private void updateStartButton(int mode) {
        View view = getView();
        // Nothing is done before the view exists or after it is destroyed.
        if (view == null)
            return;
        Button surveyButton = view.findViewById(Ids.startButton);
        Context context = com.lansatec.netspot.AppState.INSTANCE.getActivity();
        switch (mode) {
            case 0:
                // start state
                surveyButton.setText(
                        context.getString(
                                scanSession.isSurvey()
                                        ? Strings.textStartSurvey
                                        : Strings.textStartPlanning
                                           )
                                    );
                // The tag records the button state as "start", "stop" or "wait". Modes other than
                // 0 to 2 leave the button unchanged.
                surveyButton.setTag("start");
                surveyButton.setBackground(context.getDrawable(Drawables.buttonStart));
                break;
            case 1:
                // stop state
                surveyButton.setText("");
                surveyButton.setTag("stop");
                surveyButton.setBackground(context.getDrawable(Drawables.buttonStop));
                break;
            case 2:
                // wait state
                surveyButton.setText("");
                surveyButton.setTag("wait");
                surveyButton.setBackground(context.getDrawable(Drawables.buttonWait));
                break;
        }

    }

    /**
     * Get the current map center point
     */
    private SignalPoint getCurrentCenterPoint() {
        // Screen centre in content coordinates: scroll plus half the view size, minus the content
        // offset. For example, scrollX 200, width 1000 and offsetX 50 give 650.
        float screenX = mapView2.getScrollX() + mapView2.getWidth() / 2f - mapView2.getOffsetX();
        float screenY = mapView2.getScrollY() + mapView2.getHeight() / 2f - mapView2.getOffsetY();
        double relX = coordinateTranslater.toMapX(screenX, mapView2.getScale());
        double relY = coordinateTranslater.toMapY(screenY, mapView2.getScale());
        // convert to surface coordinates
        double pixelX = relX * scanSession.getWidth();
        double pixelY = relY * scanSession.getHeight();
        return new SignalPoint(pixelX, pixelY);
    }

    private synchronized void markNearbyPoints(AccessPoint scanPoint) {
        for (AccessPoint heatPoint : (List<AccessPoint>) heatPoints) {
            if (isSamePoint(scanPoint, heatPoint)) {
                heatPoint.setPinned(true);
                scanPoint.setHighlighted(true);
                // Every matching heat point is pinned, but the scan point's level comes from the
                // last match in the list, one above that point's level.
                scanPoint.setLevel(heatPoint.getLevel() + 1);
            }
        }
    }

    private boolean isPointInsidePath(float relX, float relY) {
        Path outline = scanSession.getOutlinePath();
        if (outline == null)
            return false;
        Region region = new Region();
        RectF bounds = new RectF();
        outline.computeBounds(bounds, true);
        // The clip region is the path's bounds truncated to ints, and the tested point is
        // truncated too, so 10.9 is tested as 10. Without an outline no point is inside.
        region.setPath(outline, new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom));
        return region.contains((int)relX, (int)relY);
    }

    final boolean isPredictiveReady() {
        PredictiveModel predictive = mapView2.getPredictiveModel();
        // Not ready when either the predictive model or its prediction map is missing.
        if (predictive != null) {
            PredictionMap predictionMap = predictive.getPredictionMap();
            if (predictionMap != null)
                return predictionMap.isReady();
        }
        return false;
    }

    /*
     * Interpolate signal level for requested coordinates
     */
    private double computeSignalAt(SignalPoint pt, String source) {
        // Starts at the display mode's minimum, which is returned unchanged when neither triangle
        // is valid or any step throws.
        double results = displayMode.getMin();
        try {
            // Pixel coordinates are divided by 100 and scaled by the map scale, e.g. x = 250 with
            // map scale 2 gives 5.0. The map size is converted the same way so the clamp below
            // compares like units.
            float relX = (float)pt.getX() / 100f * scanSession.getMapScale();
            float relY = (float)pt.getY() / 100f * scanSession.getMapScale();
            float maxX = scanSession.getWidth() / 100f * scanSession.getMapScale();
            float maxY = scanSession.getHeight() / 100f * scanSession.getMapScale();
            // clamp to the map bounds
            if (relX > maxX)
                relX = maxX;
            if (relX < 0)
                relX = 0;
            if (relY > maxY)
                relY = maxY;
            if (relY < 0)
                relY = 0;

            Rect cell = getCellRect(relX, relY);
            // get corner points
            SignalPoint q1 = getHeatPoint(cell.left - 1, displayMode, source);
            SignalPoint q2 = getHeatPoint(cell.top - 1, displayMode, source);
            SignalPoint q3 = getHeatPoint(cell.right - 1, displayMode, source);
            SignalPoint q4 = getHeatPoint(cell.bottom - 1, displayMode, source);
            SignalPoint t = new SignalPoint(relX, relY, 0.0, false, null, null);
            // Tries the triangle q1, q2, q3 first and falls back to q4, q2, q3. When neither
            // contains the point, the minimum is kept.
            if (isQuadrilateralValid(t, q1, q2, q3)) {
                results = TriangulationResult.interpolate(q1, q2, q3, t, false, results);
            } else if (isQuadrilateralValid(t, q4, q2, q3)) {
                results = TriangulationResult.interpolate(q4, q2, q3, t, false, results);
            }
            // Rounding to 4 decimals happens before the range cap, so the returned value always
            // lies within [min, max] of the display mode.
            results = SignalPoint.roundTo(results, 4);
            if (results < displayMode.getMin()) {
                return displayMode.getMin(); // cap to range
            }
            if (results > displayMode.getMax()) {
                return displayMode.getMax(); // cap to range
            }
        } catch (Exception e) {
            // ignore
        }
        return results;
    }

    private void setAimImageHint(int mHintImageViewMode, String className) {
        switch (mHintImageViewMode) {
            case 0:
                // Hiding the hint still sets hint mode 2. Modes 1 to 3 show the hint with that
                // same mode, and any other value changes nothing.
                mapView.setAimImageHintVisible(View.GONE);
                mapView.setAimImageHintMode(2);
                return;

            case 1:
                mapView.setAimImageHintVisible(View.VISIBLE);
                mapView.setAimImageHintMode(1);
                return;

            case 2:
                mapView.setAimImageHintVisible(View.VISIBLE);
                mapView.setAimImageHintMode(2);
                return;

            case 3:
                mapView.setAimImageHintVisible(View.VISIBLE);
                mapView.setAimImageHintMode(3);
                return;

            default:
                return;
        }
    }

}
