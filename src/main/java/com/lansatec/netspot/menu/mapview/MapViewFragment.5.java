package com.lansatec.netspot.menu.mapview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import cache.CacheDirectories;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.ConnectionManager;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.predictive.AccessPoint;
import com.lansatec.predictive.PredictiveMarker;
import com.lansatec.predictive.PredictiveModel;
import com.google.android.gms.common.api.GoogleApiClient;
import compare.CompareChain;
import coords.CoordinateTranslater;
import data.MapData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import app.map.labels.MarkersSizeType;
import app.map.labels.SignalKind;
import motion.MapMotionListener;
import paused.MapMarker;
import app.resources.ColorIds;
import app.resources.ResourceIds;
import app.resources.ResourceIdsD;
import app.resources.TriangulationView2;
import app.resources.ViewIds;
import results.ResultsCallback;
import speedtest.SpeedTestFragment;
import speedtest.SpeedTestRunner;
import app.ui.AddObjectDialog;
import util.ListCopier;
import views.MapViews;
import wifi.Band;

public class MapViewFragment extends Fragment implements
        MapContentView.Listener,
        MapContentView.Callback,
        ResultsCallback,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        ConnectionManager.FragmentObserver,
        ConnectionManager.Listener,
        PredictiveModel.Listener,
        CacheDirectories.Listener,
        SpeedTestRunner.SpeedTestCallback,
        CacheDirectories.MapStateSource,
        MapMotionListener,
        FrameLayoutMapView.Callback,
        CacheDirectories.Callback,
        FrameLayoutMapView.Listener {
    private MapViewFragment self;
    int coveragePercent;
    private boolean editingObject;
    private boolean mapReady2;
    private boolean canNavigate;

    private boolean pendingAction;

    private MapMarker centerMarker;
    private int scanPointIndex;
    private SignalKind displayMode;
    private MenuItem undoMenuItem;
    private MenuItem redoMenuItem;
    int currentSection;
    private View loadingView;
    MapContentView mapView2;
    private MarkerRenderer markerRenderer;
    private ArrayList routers;
    private CoordinateTranslater coordinateTranslater;
    FrameLayoutMapView mapView;
    private SpeedTestFragment.SpeedTestHost calibrationConfig;
    Context appContext;
    MapData scanSession;
    private boolean initialized;
    private boolean renderPending;
    private boolean aiming;
    private MapMarker lastMarker;
    private long lastClickTime;
    private List overlayItems;
    private MapMarker activeLocation;
    private boolean legendVisible;
    private float stepSize;

    public MapViewFragment() {
        this.initialized = false;
        this.renderPending = false;
        this.aiming = false;
        this.mapReady2 = true;
        this.displayMode = SignalKind.SIGNAL;
        this.scanPointIndex = 0;
        this.pendingAction = false;
        this.self = this;
        this.centerMarker = null;
        this.lastClickTime = 0L;
        this.editingObject = false;
        this.canNavigate = true;
        this.legendVisible = true;
        this.currentSection = 0;
    }

    /**
     * -100.0 lies outside the latitude range of -90 to 90, so it cannot be mistaken for a real
     * selection.
     */
    public double getSelectedLatitude() {
        return this.activeLocation != null ? this.activeLocation.getMarker().lat : -100.0;
    }

    /**
     * Only the orientation is set, taken from ConnectionManager. Every other field keeps the
     * defaults of a new Configuration.
     */
    public void refreshConfiguration() {
        Configuration configuration = new Configuration();
        configuration.orientation = ConnectionManager.getOrientation();
        this.handleConfigChange(configuration);
    }

    /**
     * Ignores clicks within 1000 ms of the last shown dialog. lastClickTime moves only when a
     * dialog opens, and since it starts at 0, the first click always passes.
     */
    public void showPredictiveSettings(PredictiveMarker mapMarker, String actionId) {
        long now = System.currentTimeMillis();
        if (now - this.lastClickTime > 1000L) {
            AddObjectDialog.newInstance(this.mapView2.getPredictiveModel().getOverlay(), this.self, mapMarker.getKind(), mapMarker).show(this.getParentFragmentManager(), "predictive_settings_wall_fragment");
            this.lastClickTime = now;
        }
    }

    /**
     * Returns 0 when stepSize is not positive, and at least 1 when distance is under one step.
     * Otherwise, without extraStep, this is the ceiling of distance / stepSize; extraStep adds one
     * more. With stepSize 10: distance 25 gives 3 (4 with extraStep), and distance 20 gives 2 (3
     * with extraStep).
     */
    float computeZoomSteps(float distance, boolean extraStep) {
        if (this.stepSize > 0.0F) {
            int bonus = extraStep ? 2 : 1;
            float ratio = distance / this.stepSize;
            if (ratio >= 1.0F) {
                float whole = (float) (int) ratio;
                float frac = ratio - whole;
                // A whole ratio gets one step less than a fractional one, so an exact multiple of
                // stepSize does not round up.
                return frac > 0.0F ? whole + bonus : whole + bonus - 1;
            } else {
                return 1.0F;
            }
        } else {
            return 0.0F;
        }
    }

    /**
     * The router and all of its non-null points are set to the same new state, the inverse of the
     * router's current state. Saving, marker refresh, undo, measurement flag and hint all follow,
     * so they see the new state.
     */
    public void toggleRouter(MapMarker routerMarker) {
        if (routerMarker != null) {
            AccessPoint ap = routerMarker.getRouter();
            if (ap != null) {
                boolean newState = !ap.isEnabled();
                ArrayList scanPoints = ap.getPoints();
                for (Object obj : scanPoints) {
                    AccessPoint.Point scanPoint = (AccessPoint.Point) obj;
                    if (scanPoint != null) {
                        scanPoint.setEnabled(newState);
                    }
                }
                ap.setEnabled(newState);
                this.notifyRoutersChanged("project_action_switch");
                this.saveRouter(ap);
                this.getMapData().refreshMarker(routerMarker);
                this.updateUndoButton("switchOnOffRouter");
                this.scanSession.setHasMeasurements(this.hasMeasurements("switchOnOffRouter"), this.scanSession.getMapId());
                this.updateBottomHint2("switchOnOffRouter");
            }
        }
    }

    /**
     * Does nothing once the activity is finishing. The UI work is posted to the UI thread because
     * callers may run elsewhere, and by the time it runs the fragment may have no view.
     */
    public void updateBottomHint2(final String actionId) {
        AppState state = AppState.INSTANCE;
        if (state.getActivity().isFinishing()) {
            return;
        }

        state.getActivity().onTitleUpdated("updateBottomHint() step #1");
        state.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                state.getActivity().onTitleUpdated("updateBottomHint() step #2");
                View rootView = getView();
                if (rootView == null) {
                    state.getActivity().onTitleUpdated("updateBottomHint() step #2-1");
                    return;
                } else {
                    TextView titleText = rootView.findViewById(ViewIds.hintTitle);
                    TextView subtitleText = rootView.findViewById(ViewIds.hintSubtitle);
                    TextView counterText = rootView.findViewById(ViewIds.hintTitleSecondary);
                    TextView percentText = rootView.findViewById(ViewIds.hintSubtitleSecondary);
                    // All four hint views must exist; if one is missing, nothing is updated.
                    if (titleText != null && subtitleText != null && counterText != null && percentText != null) {
                        coveragePercent = scanSession.getCoveragePercent();
                        state.getActivity().onTitleUpdated("updateBottomHint() step #3");
                        int scanPointCount = scanSession.getScanPoints().size();
                        updateDoneButtonStyle(rootView, actionId);
                        String hint;
                        if (scanSession.isSurveyMode()) {
                            // Fewer than 3 scan points shows only the count hint and blanks the
                            // coverage lines.
                            if (scanPointCount < 3) {
                                hint = String.format(getString(ResourceIdsD.hintFewPoints), String.valueOf(scanPointCount));
                                titleText.setText(hint);
                                subtitleText.setText("");
                                counterText.setText(hint);
                                percentText.setText("");
                            } else {
                                hint = String.format(getString(ResourceIdsD.hintPointsCount), String.valueOf(scanPointCount));
                                titleText.setText(hint);
                                counterText.setText(hint);

                                // While scanPointIndex is 0, coverage is hidden even with 3 or
                                // more points.
                                if (scanPointIndex == 0) {
                                    subtitleText.setText("unknown");
                                    subtitleText.setTextColor(state.getActivity().getColor(ColorIds.hintNormal));
                                    percentText.setText("unknown");
                                    percentText.setTextColor(state.getActivity().getColor(ColorIds.hintNormal));
                                    subtitleText.setVisibility(View.GONE);
                                    percentText.setVisibility(View.GONE);
                                } else {
                                    subtitleText.setVisibility(View.VISIBLE);
                                    percentText.setVisibility(View.VISIBLE);
                                    // Coverage under 30 percent uses the normal colour, and
                                    // exactly 0 shows empty text. 30 and above uses the good
                                    // colour.
                                    if (coveragePercent < 30) {
                                        hint = String.format(getString(ResourceIdsD.hintLowCoverage), String.valueOf(coveragePercent));
                                        if (coveragePercent == 0) {
                                            hint = "";
                                        }

                                        subtitleText.setText(hint);
                                        subtitleText.setTextColor(state.getActivity().getColor(ColorIds.hintNormal));
                                        percentText.setText(hint);
                                        percentText.setTextColor(state.getActivity().getColor(ColorIds.hintNormal));
                                    } else {
                                        hint = String.format(getString(ResourceIdsD.hintCoverage), String.valueOf(coveragePercent));
                                        subtitleText.setText(hint);
                                        subtitleText.setTextColor(state.getActivity().getColor(ColorIds.hintGood));
                                        percentText.setText(hint);
                                        percentText.setTextColor(state.getActivity().getColor(ColorIds.hintGood));
                                    }
                                }
                            }
                        } else if (!actionId.equalsIgnoreCase("updateMapIfNecessaryonStartfalse") && !actionId.equalsIgnoreCase("updateMapIfNecessaryonHiddenChangedfalse")) {
                            counterText.setText((String)getResources().getText(ResourceIdsD.hintPredictive));
                            percentText.setText("");
                            MapViewFragment.this.updateUndoButton("updateBottomHint");
                        }

                        state.getActivity().onTitleUpdated("updateBottomHint() step #4");
                        // Feedback is offered only while the map is visible and no scan is
                        // running.
                        if (state.getActivity().isMapVisible() && !scanSession.isScanRunning()) {
                            AppState.INSTANCE.getActivity().showFeedbackIfNeeded(0);
                        }

                        return;
                    } else {
                        state.getActivity().onTitleUpdated("updateBottomHint() step #2-3");
                    }
                }
            }
        });
    }


    /**
     * Splits the value into a high and low part by 256. For example, 300 gives a high part of 1
     * and a low part of 44.
     */
    public String formatMac(int macValue) {
        int highByte = macValue / 256;
        return "00:" + toHexByte(highByte) + ":" + toHexByte(macValue - highByte * 256);
    }

    public void notifyHeatMapLoaded() {
        TriangulationView2 heatMapView = mapView2.getHeatMapOverlayView();
        if (heatMapView != null) {
            heatMapView.setPanning(true, "onLoadMarkersComplete");
        }

    }

    public void updateAimImage(final Bitmap image) {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ImageView imageView = (ImageView)getView().findViewById(ViewIds.aimImage);
                // The "ready" tag is set only when a bitmap was actually applied.
                if (imageView != null && image != null) {
                    imageView.setImageBitmap(image);
                    imageView.setTag("ready");
                }

                TextView signalValue = (TextView)getView().findViewById(ViewIds.maxValueText);
                if (signalValue != null) {
                    signalValue.setText(String.valueOf(displayMode.getMaxValue()) + displayMode.getUnit());
                }

                TextView noiseValue = (TextView)getView().findViewById(ViewIds.minValueText);
                if (noiseValue != null) {
                    noiseValue.setText(String.valueOf(displayMode.getMinValue()) + displayMode.getUnit());
                }

            }
        });
    }

    /**
     * Returns 0 for markers that are not shown. SMALL and MEDIUM always use the 2 GHz sizes,
     * whatever the band. Other size types choose by band, falling back to the "other" sizes for
     * bands that are neither 2 GHz nor 5 GHz.
     */
    public int getMarkerSize(MarkerGson.Marker marker) {
        if (marker.isDoNotShow()) {
            return 0;
        } else {
            boolean isWindow = marker.isStackIcon();
            MarkersSizeType sizeType = AppState.INSTANCE.getSettings().getMarkersSizeType();
            if (sizeType == MarkersSizeType.SMALL) {
                return isWindow ? sizeType.getStackSize2GHz() : sizeType.getSize2GHz();
            } else if (sizeType == MarkersSizeType.MEDIUM) {
                return isWindow ? sizeType.getStackSize2GHz() : sizeType.getSize2GHz();
            } else {
                if (marker.wifiBand == Band.GHZ2) {
                    return isWindow ? sizeType.getStackSize2GHz() : sizeType.getSize2GHz();
                } else {
                    if (marker.wifiBand == Band.GHZ5) {
                        return isWindow ? sizeType.getStackSize5GHz() : sizeType.getSize5GHz();
                    } else {
                        return isWindow ? sizeType.getStackSizeOther() : sizeType.getSizeOther();
                    }
                }
            }
        }
    }

    public void refreshUndo(MapMarker mapMarker) {
        if (mapMarker != null) {
            this.scanSession.refreshUndoInfo(mapMarker);
            this.updateUndoButton("refreshUndoInfo");
        }

    }

    public boolean isAiming() {
        return this.aiming;
    }

    public MapMarker getCurrentRouter() {
        // In survey mode this is the last survey marker, or null when there are none.
        if (!this.scanSession.isSurveyMode()) {
            return this.scanSession.getLastRouterMarker();
        } else {
            List markers = this.scanSession.getSurveyMarkers();
            return markers != null && markers.size() != 0 ? (MapMarker)markers.get(markers.size() - 1) : null;
        }
    }

    public void removeRouter(AccessPoint accessPoint) {
        // Removes only the first router with a matching id. Returning right after the removal is
        // what keeps the for-each loop from continuing over a list it has just changed.
        for(Object obj: routers){
            AccessPoint savedAP = (AccessPoint)obj;
            if (savedAP.getId() == accessPoint.getId()) {
                this.routers.remove(savedAP);
                this.notifyRoutersChanged("удаление роутера");
                return;
            }
        }

    }

    public void showScanProgress(final int scanned, final int total, final String label) {
        final AppState state = AppState.INSTANCE;
        if (!state.getActivity().isFinishing()) {
            state.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    View view = MapViewFragment.this.getView();
                    if (view != null) {
                        TextView titleText = view.findViewById(ViewIds.hintTitle);
                        if (titleText != null) {
                            titleText.setText(label + " " + scanned + "/" + total);
                        }

                        TextView counterText = view.findViewById(ViewIds.hintTitleSecondary);
                        if (counterText != null) {
                            counterText.setText(label + " " + scanned + "/" + total);
                        }

                    }
                }
            });
        }
    }

    public MapContentView getMapView() {
        return this.mapView2;
    }

    public MarkerRenderer getMapPresenter() {
        return this.markerRenderer;
    }

    public void resetVisualization() {
        AppState.INSTANCE.getSettings().resetVisualizationPreferences();
    }

    public void updateMapViewForMode(final boolean isObrCond) {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (MapViewFragment.this.scanSession.isSurveyMode()) {
                    MapViews.updateMarkersVisibility(MapViewFragment.this.mapView2, isObrCond, -1);
                }

                MapViewFragment.this.mapView2.getPathView().setShouldDraw(isObrCond || AppState.INSTANCE.getSettings().getVisPath() == 1);
                MapViewFragment.this.mapView2.getPathView().invalidate();
                MapViewFragment.this.updateSnapshotView("updateMapViewForMode step #2");
                MapViewFragment.this.mapView2.refreshMarkers();
                MapViewFragment.this.mapView2.invalidate();
            }
        });
    }

    public MapMarker findRouterView(String routerName) {
        String markerId = "MarkerRouter" + routerName;
        View markerView = MapViews.findViewByTag(this.mapView2, markerId);
        return markerView != null ? (MapMarker)markerView : null;
    }

    /**
     * Detailed mode always hides the list. Otherwise zoom level 2 hides it unless a hardware
     * keyboard is attached or the screen is large. Survey mode also needs at least one scan point
     * on the map.
     */
    public void updateRouterListVisibility(final int zoomLevel, String actionId) {
        View routerContainer = getView().findViewById(ViewIds.routerContainer);
        if (routerContainer != null) {
            AppState state = AppState.INSTANCE;
            MainActivity activity = state.getActivity();
            boolean isHardwareButton = this.scanSession.isDetailedMode();
            boolean visible = !isHardwareButton;
            if (!isHardwareButton) {
                if (zoomLevel == 2 && !activity.isHardKeyboardAttached() && !activity.isLargeScreen()) {
                    visible = false;
                } else {
                    visible = true;
                }
            }

            if (visible && this.scanSession.isSurveyMode()) {
                int count = state.getActivity().countScanPoints(this.scanSession.getMapId());
                visible = count > 0;
            }

            routerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Synchronized together with notifyRoutersChanged, so that regrouping runs one at a time. It
     * does nothing without a session or in survey mode, because grouping applies only to
     * predictive routers.
     */
    public synchronized void updatePredictiveRouters(AccessPoint accessPoint, double durationGrowRatio, double accumDelayRatio, String actionId) {
        if (this.scanSession == null || this.scanSession.isSurveyMode()) {
            return;
        }

        this.sortAndLayoutRouters(accessPoint, (float)durationGrowRatio, (float)accumDelayRatio);
        AppState.INSTANCE.getActivity().updateMarkerHeight(this.scanSession.isDetailedMode(), "updatePredictiveRoutersVisibility from " + actionId);

        int zoomLevel;
        // View mode 2 maps to zoom level 0, detailed mode to 2, and anything else to 1. Level 2 is
        // the value that updateRouterListVisibility may hide the list for.
        if (this.scanSession.getViewMode() == 2) {
            zoomLevel = 0;
        } else if (this.scanSession.isDetailedMode()) {
            zoomLevel = 2;
        } else {
            zoomLevel = 1;
        }

        MapViews.updateMarkersVisibility(this.mapView2, false, zoomLevel);
        this.updateRouterViews();
        this.updateUndoButton("updatePredictiveRoutersVisibility");
        View predictiveView = this.mapView2.getPredictiveModel().getOverlay();
        if (predictiveView != null) {
            predictiveView.invalidate();
        }

    }

    public void drawTransparentSquares(int squareSize, int squareCount) {
        if (!this.scanSession.isSurveyMode()) {
            String comment = (String)getResources().getText(ResourceIdsD.transparentSquaresLabel);
            this.scanSession.setImageWidth(squareSize, "отрисовка прозрачных квадратиков");
            this.scanSession.setImageHeight(squareCount, comment);
        }
    }

    public MapMarker getSelectedRouter() {
        return this.centerMarker;
    }

    /**
     * Greedy grouping of routers that sit close together on the map. The result depends on sort
     * order, because the first ungrouped router reached in sorted order leads its group. With a
     * null or empty router list nothing is touched, and the overlay groups are not cleared either.
     */
    public void sortAndLayoutRouters(AccessPoint deletedRouter, float routerX, float routerY) {
        if (this.routers != null && this.routers.size() > 0) {
            this.mapView2.getPredictiveModel().getOverlay().clearGroups();
            // Sorting a copy leaves the order of routers itself unchanged. Only the order in which
            // leaders are picked follows the sort.
            ArrayList sortedRouters = (ArrayList) ListCopier.copy(this.routers);

            if (this.scanSession.isDetailedMode()) {
                Collections.sort(sortedRouters, new Comparator() {
                    public int compareRouters(AccessPoint lirts, AccessPoint lirts2) {
                        return (new CompareChain()).add(lirts.sortKey, lirts2.sortKey).result();
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareRouters((AccessPoint) o1, (AccessPoint) o2);
                    }
                });
            } else {
                Collections.sort(sortedRouters, new Comparator() {
                    public int compareRouters(AccessPoint lirts, AccessPoint lirts2) {
                        return (new CompareChain()).add(lirts.getName(), lirts2.getName()).result();
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareRouters((AccessPoint) o1, (AccessPoint) o2);
                    }
                });
            }


            // Reset the grouping of every router
            for (Object obj: MapViewFragment.this.routers){
                // Every router starts as an ungrouped (-1), visible, single-member group of
                // itself. A router that never joins another group keeps this state.
                AccessPoint lirts = (AccessPoint) obj;
                lirts.setGroupIndex(-1);
                lirts.setGroupText(this.buildItemNamesText(lirts));
                lirts.setGroupNames(lirts.getName() + "\n");
                lirts.setHidden(false, lirts.getName());
                lirts.clearGroup();
                lirts.addToGroup(lirts);
            }

            // Group routers that lie close to each other on the map
            for (Object obj: sortedRouters){
                AccessPoint sortedRouter = (AccessPoint) obj;
                for(Object obj2: MapViewFragment.this.routers){
                    AccessPoint lirts = (AccessPoint) obj2;
                    if (lirts.getId() == sortedRouter.getId()) {
                        boolean enabled = this.scanSession.isDetailedMode() ? lirts.isEnabled() : true;
                        // In detailed mode a disabled router never leads a group. The inner loop
                        // has no enabled check, so it can still be absorbed into another router's
                        // group.
                        if (lirts.getGroupIndex() == -1 && enabled) {
                            int beginIndex = 1;
                            // The leader always takes index 1, and members take 2, 3 and so on in
                            // the order they are found. A router with an index other than -1
                            // cannot join a second group.
                            lirts.setGroupIndex(1);
                            for(Object obj3: MapViewFragment.this.routers){
                                AccessPoint lirts2 = (AccessPoint) obj3;
                                if (lirts2 != lirts && lirts2.getGroupIndex() == -1) {
                                    float x1;
                                    float x2;
                                    // The passed router's stored position is replaced by
                                    // routerX/routerY, read as fractions of the image size, only
                                    // when that router is the leader. As a candidate member it is
                                    // measured at its stored X/Y.
                                    if (deletedRouter != null && lirts.getId() == deletedRouter.getId()) {
                                        x1 = routerX * this.scanSession.getImageWidth();
                                        x2 = routerY * this.scanSession.getImageHeight();
                                    } else {
                                        x1 = lirts.getX();
                                        x2 = lirts.getY();
                                    }

                                    // Both axes are divided back to image fractions and converted
                                    // with toMapUnits before comparing. The 50-unit test is
                                    // therefore in map units, not image pixels.
                                    float half = this.toMapUnits(x1 / this.scanSession.getImageWidth());
                                    x1 = this.toMapUnits(lirts2.getX() / this.scanSession.getImageWidth());
                                    float deltaX = Math.abs(half - x1);
                                    half = this.toMapUnits(x2 / this.scanSession.getImageHeight());
                                    x1 = this.toMapUnits(lirts2.getY() / this.scanSession.getImageHeight());
                                    float deltaY = Math.abs(half - x1);
                                    // Both axes must be under 50 (a box test, not a circular
                                    // distance). A member is hidden, and its name text is moved
                                    // onto the leader.
                                    if (deltaX < 50.0 && deltaY < 50.0) {
                                        ++beginIndex;
                                        lirts2.setGroupIndex(beginIndex);
                                        lirts2.setHidden(true, lirts2.getName());
                                        lirts2.setGroupText("");
                                        lirts2.setGroupNames("");
                                        lirts.setGroupText(lirts.getGroupText() + this.buildItemNamesText(lirts2));
                                        lirts.setGroupNames(lirts.getGroupNames() + lirts2.getName() + "\n");
                                        lirts.addToGroup(lirts2);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public synchronized void notifyRoutersChanged(String actionId) {
        // A null router makes sortAndLayoutRouters use every router's stored position, so the -1
        // ratios are never read.
        this.updatePredictiveRouters(null, -1.0, -1.0, actionId);
    }

    @Override
    public void resetAimView() {
        this.mapView.setAimImageManMode(1);
        this.mapView.setAimImageBubleVisible(View.GONE);
        View dopParamsContainer = getView().findViewById(ViewIds.extraParamsContainer);
        if (dopParamsContainer != null) {
            dopParamsContainer.setVisibility(View.GONE);
        }

    }

    public List getOverlayItems() {
        return this.overlayItems;
    }

    public void onAimButtonClick() {
        this.refreshMap("runResumeScan");
        this.refreshConfiguration();
        this.updateMapViewForMode(true);
        TriangulationView2 heatMapView = this.mapView2.getHeatMapOverlayView();
        if (heatMapView != null) {
            heatMapView.setPanning(true, "aimButton click");
        }

    }

    @Override
    public void onMapPanned(String actionId) {
        if (this.mapView2 != null) {
            // While sliding, prevScale is only ever lowered to the current scale, never raised.
            if (actionId.equalsIgnoreCase("isSliding") && this.mapView2.getPrevScale() > this.mapView2.getScale()) {
                this.mapView2.setPrevScale(this.mapView2.getScale());
            }

            // Centre of the visible viewport in content pixels, corrected by the view offset,
            // before it is converted to relative coordinates at the current scale.
            float xPos = (float)this.mapView2.getScrollX() + (float)this.mapView2.getWidth() / 2.0F - this.mapView2.getOffsetX();
            float yPos = (float)this.mapView2.getScrollY() + (float)this.mapView2.getHeight() / 2.0F - this.mapView2.getOffsetY();
            double xMeters = this.coordinateTranslater.pixelToRelativeX(xPos, this.mapView2.getScale());
            double yMeters = this.coordinateTranslater.pixelToRelativeY(yPos, this.mapView2.getScale());
            if (!this.scanSession.isSurveyMode() && this.mapView2.getPredictiveModel() != null && this.mapView2.getPredictiveModel().getOverlay() != null) {
                // Relative coordinates are multiplied by the image size, so the overlay centre is
                // in image pixels.
                this.mapView2.getPredictiveModel().getOverlay().setCenter((float)xMeters * this.scanSession.getImageWidth(), (float)yMeters * this.scanSession.getImageHeight());
            }

            // The signal at the centre is refreshed only for these four action ids. Other pan
            // events move the overlay centre without a signal update.
            if (actionId.equals("computeScroll") || actionId.equals("onTouchUp") || actionId.equals("onDown") || actionId.equals("isSliding")) {
                updateSignalAtLocation("onPanEnd " + actionId);
            }

        }
    }

    /**
     * When movingEnabled is true, routerMarker must be non-null, since its router is dereferenced
     * below. When it is false, a null marker is accepted. The return value is non-null only when
     * moving stops with resetAim set.
     */
    public MapMarker applyRouterMoving(MapMarker routerMarker, boolean movingEnabled, boolean resetAim, String actionId) {
        if (routerMarker != null) {
            routerMarker.setMovableRouter(movingEnabled);
        }


        MapMarker nextRouter = null;
        if (!movingEnabled && resetAim) {
            MapMarker nr = getSelectedRouter();
            if (nr != null) {
                nr.getRouter().setHidden(false, "applyRouterMoving");
                nr.getRouter().setMoving(false, "applyRouterMoving");
            }

            nextRouter = this.getSelectedMarker();
        }

        // The aim image is padded 76 dp from the top while moving and 13 dp otherwise.
        this.mapView.getAimImageView().setPadding(0, (int)ConnectionManager.dpToPx((float) (movingEnabled ? 76 : 13)), (int)ConnectionManager.dpToPx(0.0F), 0);

        if (movingEnabled) {
            AnimatedVectorDrawable animatedVector = (AnimatedVectorDrawable)this.appContext.getDrawable(ResourceIds.routerMovingAnimation);
            this.mapView.getAimImageView().setImageDrawable(animatedVector);
            // The animation is started only after it is set on the view, and a new drawable is
            // fetched on each call.
            animatedVector.start();
            routerMarker.getRouter().setMoving(true, "applyRouterMoving");
        } else {
            this.mapView.setAimImageViewIcon(ResourceIds.aimIcon);
            this.updateStartButton(0);
        }

        // Passing null clears the target zone when moving stops.
        this.setTargetZone(movingEnabled ? routerMarker : null);

        View rootView = this.getView();
        if (rootView != null) {
            View settingsContainer = rootView.findViewById(ViewIds.settingsContainer);
            if (settingsContainer != null) {
                settingsContainer.setVisibility(movingEnabled ? View.GONE : View.VISIBLE);
            }

            if (movingEnabled) {
                Button heatMapButton = rootView.findViewById(ViewIds.heatMapButton);
                if (heatMapButton != null) {
                    heatMapButton.setText(AppState.INSTANCE.getActivity().getString(ResourceIdsD.doneMoving));
                }
            }
        }

        this.updateBottomHint2("applyRouterMoving");
        return nextRouter;
    }

    public MapMarker createMovingRouter(MapMarker routerMarker) {
        if (routerMarker == null) {
            return null;
        } else {
            // The existing marker is removed before a movable copy is created for the same router,
            // so the router is never shown twice.
            this.removeRouterMarker(routerMarker);
            MapMarker movingMarker = this.createMarker(routerMarker.getRouter(), null, null, true);
            return movingMarker;
        }
    }

}
