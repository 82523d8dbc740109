package com.lansatec.netspot.menu.mapview;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import cache.CacheDirectories;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.ConnectionManager;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.menu.mapview.components.CalibrationOverlay;
import com.lansatec.predictive.AccessPoint;
import com.lansatec.predictive.GeoPoint;
import com.lansatec.predictive.PredictionMap;
import com.lansatec.predictive.PredictiveItemView;
import com.lansatec.predictive.PredictiveMarker;
import com.lansatec.predictive.PredictiveModel;
import com.lansatec.predictive.PredictiveStage;
import com.google.android.gms.common.api.GoogleApiClient;
import compare.CompareChain;
import copy.DeepCopy;
import db.DatabaseHelper;
import dialogs.OptionsDialog;
import enums.EnumUtils;
import app.map.labels.AccessPointInfo;
import app.map.labels.SignalKind;
import location.LocationProvider;
import markers.MapMarker;
import motion.MapMotionListener;
import render.HeatMapRenderer;
import render.OverlayRenderer;
import app.resources.ResourceIds;
import app.resources.ResourceIdsD;
import app.resources.ViewIds;
import results.ResultsCallback;
import scan.Scanner;
import speedtest.SpeedTestFragment;
import speedtest.SpeedTestRunner;
import ui.MapData;
import wifi.ChannelWidth;
import wifi.WifiBand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class MapViewFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        CacheDirectories.MapLoadListener,
        FrameLayoutMapView.LayoutListener,
        FrameLayoutMapView.TouchListener,
        CacheDirectories.MapChangeListener,
        ConnectionManager.ConnectionListener,
        CacheDirectories.MapStateSource,
        SpeedTestRunner.SpeedTestCallback,
        MapMotionListener,
        PredictiveModel.Listener,
        MapContentView.ModelListener,
        ConnectionManager.FragmentObserver,
        MapContentView.TapListener,
        ResultsCallback {
    private MapMarker activeLocation;
    private AccessPoint networkState;
    private ArrayList routers;
    MapData scanSession;
    private AccessPoint pendingSurvey;
    private SpeedTestFragment.SpeedTestHost calibrationConfig;
    FrameLayoutMapView mapView;
    MapContentView mapView2;
    Context appContext;
    boolean checkboxChecked = false;
    private boolean autoCenter = true;
    private String pendingLabel;
    private Date lastPredictiveChange;
    private boolean stopped = false;
    private boolean legendReady = true;
    private boolean pendingAction = false;
    private MapMarker previousLocation;
    private Button visualizationButton;
    private CacheDirectories.MapLoadListener heatMapListener;
    private SignalKind displayMode = SignalKind.SIGNAL;

    private boolean legendVisible = true;
    private PredictiveMarker activeWall;
    private View loadingView;
    int stepCount = 0;
    int stepIndex = 0;

    private MenuItem undoMenuItem;
    private MenuItem redoMenuItem;
    private boolean controlsEnabled = true;
    private LocationProvider orientationTracker;
    private DetailPanel detailPanel;
    private HeatmapTask predictiveTask;
    private HeatMapRenderer layerTask;
    private OverlayRenderer heatMapTask;
    private boolean gridVisible = true;
    private boolean isRefreshing = false;
    private boolean renderPending = false;
    private MarkerRenderer infoProvider;
    private boolean interactionEnabled = true;
    private List overlayItems;
    private boolean canNavigate = true;
    private SpeedTestRunner.SpeedTestResult overlayConfig;

    /**
     * The method is synchronized and reuses one list that is cleared on every call, so anyone
     * holding overlayItems sees it emptied and refilled. Outside survey mode, items come from the
     * in-memory routers with signal 0, a 20 MHz width and the primary channel also used as the
     * center. In survey mode they come from the database for snapId. An empty router list or a
     * database that fails to open leaves the list empty.
     */
    public synchronized void loadNetworks(final long snapId) {
        if (overlayItems != null) {
            overlayItems.clear();
        } else {
            overlayItems = new ArrayList();
        }
        if (!scanSession.isSurveyMode()) {
            if (routers == null || routers.size() == 0) {
                return;
            }
            for (AccessPoint accessPoint : (ArrayList<AccessPoint>) routers) {
                if (accessPoint.getNetworks() != null) {
                    for (AccessPoint.Network network : (ArrayList<AccessPoint.Network>) accessPoint.getNetworks()) {
                        if (network != null) {
                            overlayItems.add(new AccessPointInfo(network.getBssid(), network.getSsid(), network.getChannel(), network.getChannel(), ChannelWidth.MHZ_20, network.getPhyModes(), network.getSecurityMode(), network.isSelected(), 0));
                        }
                    }
                }
            }
            if (overlayItems.size() > 0) {
                // Sorting is by upper-cased SSID. Collections.sort is stable, so equal SSIDs keep
                // router and network order.
                Collections.sort(overlayItems, new Comparator() {

                    public int compareEntries(AccessPointInfo first, AccessPointInfo second) {
                        return new CompareChain().append(first.getSsid().toUpperCase(), second.getSsid().toUpperCase()).result();
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareEntries((AccessPointInfo) o1, (AccessPointInfo) o2);
                    }
                });
            }
            return;
        }
        SQLiteDatabase database = DatabaseHelper.getInstance().openDatabase();
        if (database != null) {
            final boolean hasWifiBand = AppState.INSTANCE.getActivity().hasWifiBandColumn();
            // Rows come ordered by SSID, BSSID and then ScanPointId descending, so the row kept
            // for each BSSID is the one with the highest scan point id. Its signal column is the
            // maximum RSSI over all scan points of this snap, not that row's own RSSI. WiFiBand is
            // selected only when hasWifiBand is set, and the read below checks the same flag,
            // because getColumnIndexOrThrow throws on a missing column.
            Cursor rawQuery = database.rawQuery("SELECT DISTINCT WlanNetworks.BSSID, SSID, ChannelPrimary, ChannelCenter, ChannelWidth, PHYModes, SecurityMode, " + (hasWifiBand ? "WiFiBand, " : "") + " SelectedNetworks.BSSID AS selected, maxSignal.signal FROM WlanNetworks,  (SELECT  WlanNetworks.BSSID,  max(WlanNetworks.RSSI) AS signal FROM WlanNetworks WHERE WlanNetworks.ScanPointId IN (SELECT _id FROM ScanPoints WHERE SnapId = " + snapId + ") GROUP BY WlanNetworks.BSSID ) as maxSignal LEFT JOIN SelectedNetworks ON SelectedNetworks.SnapId = " + snapId + " AND SelectedNetworks.BSSID = WlanNetworks.BSSID WHERE WlanNetworks.ScanPointId IN (SELECT _id FROM ScanPoints WHERE SnapId = " + snapId + ") " + " AND maxSignal.BSSID=WlanNetworks.BSSID ORDER BY WlanNetworks.SSID ASC, WlanNetworks.BSSID ASC, WlanNetworks.ScanPointId DESC", null);
            HashSet<String> hashSet = new HashSet<>();
            // Seeding the set causes rows whose BSSID is the literal "unknown" to be skipped.
            hashSet.add("unknown");
            if (rawQuery.moveToFirst()) {
                do {
                    // Only the first row of each BSSID is taken
                    String string = rawQuery.getString(rawQuery.getColumnIndexOrThrow("BSSID"));
                    boolean hasMatch = false;
                    for (String str2 : hashSet) {
                        if (str2.equals(string)) {
                            hasMatch = true;
                            break;
                        }
                    }
                    if (!hasMatch) {
                        hashSet.add(string);
                        String string2 = rawQuery.getString(rawQuery.getColumnIndexOrThrow("SSID"));
                        int i = rawQuery.getInt(rawQuery.getColumnIndexOrThrow("ChannelPrimary"));
                        // Channel 0 is looked up as channel 1, for the center channel as well.
                        if (i == 0) {
                            i = 1;
                        }
                        int i2 = rawQuery.getInt(rawQuery.getColumnIndexOrThrow("ChannelCenter"));
                        if (i2 == 0) {
                            i2 = 1;
                        }
                        String string3 = rawQuery.getString(rawQuery.getColumnIndexOrThrow("ChannelWidth"));
                        String string4 = rawQuery.getString(rawQuery.getColumnIndexOrThrow("PHYModes"));
                        String string5 = rawQuery.getString(rawQuery.getColumnIndexOrThrow("SecurityMode"));
                        String string6 = rawQuery.getString(rawQuery.getColumnIndexOrThrow("selected"));
                        int i3 = rawQuery.getInt(rawQuery.getColumnIndexOrThrow("signal"));
                        ChannelWidth channelWidth;
                        int i4;
                        int intValue;
                        int intValue2;

                        // Enum.valueOf throws on null or an unknown name, and both cases fall back
                        // to MHZ_20.
                        try {
                            channelWidth = ChannelWidth.valueOf(string3);
                        } catch (Exception unused) {
                            channelWidth = ChannelWidth.MHZ_20;
                        }
                        // Without the column every network counts as GHZ2, and GHZ2 is also the
                        // default handed to fromOrdinal.
                        if (hasWifiBand) {
                            i4 = rawQuery.getInt(rawQuery.getColumnIndexOrThrow("WiFiBand"));
                        } else {
                            i4 = WifiBand.GHZ2.ordinal();
                        }
                        WifiBand band = (WifiBand) EnumUtils.fromOrdinal(WifiBand.class, i4, WifiBand.GHZ2);
                        // A channel with no entry in the chosen map gives null, and the unboxing
                        // throws. The catch then drops the row silently, and since its BSSID is
                        // already in hashSet, later rows for that BSSID are not tried.
                        try {
                            if (hasWifiBand) {
                                intValue = ((Integer) (band == WifiBand.GHZ6 ? AppState.INSTANCE.getActivity().channelMap6Ghz.get(Integer.valueOf(i)) : AppState.INSTANCE.getActivity().channelMap.get(Integer.valueOf(i)))).intValue();
                            } else {
                                intValue = ((Integer) AppState.INSTANCE.getActivity().channelMap.get(i)).intValue();
                            }
                            if (hasWifiBand) {
                                intValue2 = ((Integer) (band == WifiBand.GHZ6 ? AppState.INSTANCE.getActivity().channelMap6Ghz.get(Integer.valueOf(i2)) : AppState.INSTANCE.getActivity().channelMap.get(Integer.valueOf(i2)))).intValue();
                            } else {
                                intValue2 = ((Integer) AppState.INSTANCE.getActivity().channelMap.get(i2)).intValue();
                            }
                            // The network counts as selected when the LEFT JOIN found a
                            // SelectedNetworks row for this snap.
                            overlayItems.add(new AccessPointInfo(string, string2, intValue, intValue2, channelWidth, string4, string5, string6 != null && !string6.isEmpty(), i3));
                        } catch (Exception unused2) {
                        }
                    }
                } while (rawQuery.moveToNext());
            }
            // This pairs with the openDatabase call above.
            rawQuery.close();
            DatabaseHelper.getInstance().closeDatabase();
        }
    }

    public synchronized boolean isRenderPending() {
        return this.renderPending;
    }

    public void setStopped(boolean bool) {
        this.stopped = bool;
    }

    /**
     * This always returns false. Layer "1" passes true whatever refresh says, and only once
     * visualizationButton exists. Layer "2" reloads selected networks in survey mode before
     * notifying.
     */
    @Override
    public boolean onLayerEvent(String layerName, String unusedKey, String path, boolean refresh) {
        if (layerName.equals("1")) {
            if (this.visualizationButton != null) {
                notifyOnUiThread(true);
            }
        } else if (layerName.equals("2")) {
            if (scanSession.isSurveyMode()) {
                loadSelectedNetworks();
            }
            notifyOnUiThread(refresh);
        } else if (layerName.equals("3")) {
            notifyOnUiThread(refresh);
        } else if (layerName.equals("4")) {
            notifyOnUiThread(refresh);
        }
        return false;
    }

    public String getPendingLabel() {
        return this.pendingLabel;
    }

    /**
     * In survey mode, before the session is ready, the legend is always allowed; otherwise
     * legendReady decides. The argument is not read.
     */
    public boolean isLegendAllowed(String str) {
        if (scanSession.isSurveyMode()) {
            if (scanSession.isReady()) {
                return this.legendReady;
            }
            return true;
        }
        return this.legendReady;
    }

    public synchronized void setRefreshing(boolean z) {
        this.isRefreshing = z;
    }

    public CalibrationOverlay getCalibrationOverlay() {
        return this.mapView.getCalibrationOverlay();
    }

    public void setLoading(boolean isLoading, String str) {
        View v = getView();
        // Without a view nothing changes, the refreshing flag included. Captions are hidden while
        // loading.
        if (v != null) {
            ProgressBar progressBar = (ProgressBar) v.findViewById(ViewIds.loadingProgress);
            if (progressBar != null) {
                // 0 and 8 are View.VISIBLE and View.GONE.
                progressBar.setVisibility(isLoading ? 0 : 8);
            }
            setRefreshing(isLoading);
            setCaptionsVisible(!isLoading, false);
        }
    }

    /**
     * Every change asks the activity to refresh its menu.
     */
    public synchronized void setRenderPending(boolean bool) {
        this.renderPending = bool;
        AppState.INSTANCE.getActivity().refreshMenu();
    }

    public int getCalibrationOverlayVisibility() {
        return this.mapView.getCalibrationOverlayVisibility();
    }

    public void startAimAnimation() {
        // Stopping first leaves only one animation on the aim view. The resource must be an
        // AnimatedVectorDrawable or the cast throws.
        stopAimAnimation();
        if (appContext != null) {
            AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) appContext.getDrawable(ResourceIds.aimAnimation);
            mapView.getAimImageView().setImageDrawable(animatedVectorDrawable);
            animatedVectorDrawable.start();
        }
    }

    /**
     * pendingAction mirrors the flag. Pausing cancels heat map, scan, layer and predictive work,
     * while resuming only clears the flag and restarts nothing here.
     */
    public void setPaused(boolean pause, String tag) {
        pendingAction = pause;
        if (pause) {
            if (heatMapTask != null) {
                heatMapTask.cancel();
            }
            if (scanSession != null) {
                scanSession.stopLoading();
                Scanner scanner = scanSession.getScanner();
                if (scanner != null) {
                    scanner.stop();
                }
            }
            if (layerTask != null) {
                layerTask.cancel();
            }
            if (predictiveTask != null) {
                predictiveTask.cancelTask();
            }
        }
    }

    /**
     * In survey mode an ongoing double tap does not block dragging.
     */
    public boolean canDrag() {
        return controlsEnabled && (scanSession.isSurveyMode() || !mapView2.getOnDoubleTapInProgress());
    }

    public void startSearchAnimation() {
        stopAimAnimation();
        if (appContext != null) {
            AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) appContext.getDrawable(ResourceIds.searchAnimation);
            mapView.getAimImageView().setImageDrawable(animatedVectorDrawable);
            animatedVectorDrawable.start();
        }
    }

    @Override
    public void onMarkersLoaded(Date date) {
        if (AppState.INSTANCE.getActivity().isFinishing()) return;

        // A null date means marker loading was interrupted: the loading state is switched off and
        // auto scan is enabled again.
        if (date == null) {
            setLoading(false, "прервали загрузку маркеров");
            setAutoScanEnabled(true);
        } else if (!scanSession.isReady()) {
            notifyHeatMapLoaded();
            checkNewProjectFeedback();
        } else if (isVisible() && lastPredictiveChange.equals(date)) {
            checkboxChecked = true;
            refreshHeatMap(false);
        }
    }

    public void advanceStep(final boolean markerRejected, final boolean aborted, final boolean autoContinue) {
        AppState app = AppState.INSTANCE;
        if (app.getActivity().isFinishing()) return;
        app.getActivity().logStep("nextStep step #0");
        // The finishing check runs before posting, not inside the runnable.
        app.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState app2 = AppState.INSTANCE;
                app2.getActivity().logStep("nextStep step #1");
                boolean skipSuggest = markerRejected;
                app2.getActivity().logStep("nextStep step #1-1");
                MapViewFragment.this.startSearchAnimation();
                MapMarker currentRouter = MapViewFragment.this.getCurrentRouter();
                if (currentRouter != null) {
                    MarkerGson.Marker routerMarker = currentRouter.getMarker();
                    // A wrong marker is hidden and its id negated
                    if (routerMarker != null && routerMarker.wrongMarker) {
                        // Negation is its own inverse, so applying it a second time restores the
                        // original id.
                        routerMarker.markerID *= -1;
                        currentRouter.setVisibility(View.GONE);
                        skipSuggest = true;
                    }
                }
                app2.getActivity().setScanState(false, false, "закончили скан");
                // When the suggestion is skipped or the step was aborted, goToNextStep always gets
                // autoContinue false. With the auto suggest setting at 1, the step goes through
                // scheduleRedraw instead of goToNextStep.
                if (!skipSuggest && !aborted) {
                    app2.getActivity().onScanCompleted();
                    if (app2.getSettings().getAutoSuggestNextSquare() == 1) {
                        MapViewFragment.this.infoProvider.refresh(true, false, 0);
                        MapViewFragment.this.mapView2.getHeatMapOverlayView();
                        app2.getActivity().getMapFragment().setStopped(true);
                        MapViewFragment.this.scheduleRedraw(skipSuggest, aborted, 0, null, null, null, false, false, autoContinue, false, false);
                        return;
                    }
                    MapViewFragment.this.goToNextStep(skipSuggest, aborted, autoContinue);
                    return;
                }
                MapViewFragment.this.goToNextStep(skipSuggest, aborted, false);
            }
        });
    }

    /**
     * This writes to the MapData cached under the session key and does nothing when the cache has
     * no entry.
     */
    public void setVisualizationMode(int mode) {
        MapData data = CacheDirectories.getInstance().getMapData(scanSession.getKey());
        if (data != null) {
            data.setVisualizationMode(mode);
        }
    }

    @Override
    public void onTestFailed(String message) {
        AppState app = AppState.INSTANCE;
        // autoCenter acts as a one-shot gate. Only the first failure while it is true reaches
        // onSpeedTestData, and later ones are dropped until it is set true again.
        if (!app.getActivity().isFinishing() && autoCenter) {
            String res = app.getActivity().getString(ResourceIdsD.testFailedMessage);
            autoCenter = false;
            app.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSpeedTestData(null, false);
                }
            });
        }
    }

    public SpeedTestFragment.SpeedTestHost getCalibrationConfig() {
        return calibrationConfig;
    }

    public void setInteractionEnabled(boolean z) {
        interactionEnabled = z;
    }

    public boolean isGridVisible() {
        return gridVisible;
    }

    public void onMapTapped(float x, float y) {
        AppState app = AppState.INSTANCE;
        if (app.getActivity().isFinishing()) return;
        if (scanSession == null) return;
        if ((!scanSession.isSurveyMode()) && (scanSession.getMode() != 2)) return;
        if (mapView2 == null) return;
        if (mapView2.getPredictiveModel() == null) return;

        // Taps do nothing unless the map is in edit mode or a wall is active.
        if ((!mapView2.getPredictiveModel().getMap().isEditMode()) && (activeWall == null)) return;

        int width = mapView2.getPredictiveModel().getMap().getWidth();
        int height = mapView2.getPredictiveModel().getMap().getHeight();
        // Points outside 0..width and 0..height are ignored.
        if (x < 0.0f || y < 0.0f || x > width || y > height) return;


        try {
            // With no active wall the tap must fall inside the map, and with one it must be near
            // that wall. Edit mode skips both tests.
            if ((activeWall == null ? !mapView2.getPredictiveModel().getMap().containsPoint(x, y) : !mapView2.getPredictiveModel().getMap().isNearMarker(x, y, activeWall))
                    && !mapView2.getPredictiveModel().getMap().isEditMode()) {
                return;
            }
            OptionsDialog.newInstance(
                    app.getActivity().getProject(),
                    activeWall == null ? new ArrayList<PredictiveMarker>() : new ArrayList<PredictiveMarker>(Arrays.asList(activeWall)),
                    mapView2,
                    x,
                    y,
                    null
            ).show(getParentFragmentManager(), "openOptionsMenu");
        } catch (OutOfMemoryError | Exception excc) {
            excc.printStackTrace();
            AppState.INSTANCE.getActivity().showError(excc.getLocalizedMessage());
        }
    }

    public void updateButtonAlpha() {
        if (mapView2.getPredictiveModel() == null || mapView2.getPredictiveModel().getMap() == null) return;
        View v = getView();
        if (v == null) return;
        // Forward checks isStepAvailable(true) and back checks isStepAvailable(false). Buttons for
        // unavailable steps are drawn at half alpha.
        boolean z = mapView2.getPredictiveModel().getMap().isStepAvailable(true);
        LinearLayout predictiveRunning2 = (LinearLayout) v.findViewById(ViewIds.forwardLayout);
        if (predictiveRunning2 != null) {
            predictiveRunning2.setAlpha(z ? 1.0f : 0.5f);
        }
        z = mapView2.getPredictiveModel().getMap().isStepAvailable(false);
        predictiveRunning2 = (LinearLayout) v.findViewById(ViewIds.backLayout);
        if (predictiveRunning2 != null) {
            predictiveRunning2.setAlpha(z ? 1.0f : 0.5f);
        }
    }

    /**
     * The result is cached in pendingSurvey. It is built with DeepCopy.copy from networkState when
     * that exists, otherwise it is a new AccessPoint. Later calls return the same object while
     * pendingSurvey stays set.
     */
    public AccessPoint getOrCreateNewRouter() {
        if (this.pendingSurvey == null && this.networkState != null) {
            this.pendingSurvey = (AccessPoint) DeepCopy.copy(this.networkState);
        }
        if (this.pendingSurvey == null) {
            this.pendingSurvey = new AccessPoint();
        }
        return this.pendingSurvey;
    }

    public void onPredictiveTapped(PredictiveStage predictiveStage, float x, float y) {
        AppState app = AppState.INSTANCE;
        if (app.getActivity().isFinishing()) return;
        if (scanSession == null) return;
        if ((!scanSession.isSurveyMode()) && (scanSession.getMode() != 2)) return;

        try {
            // FIRST and SECOND stages open the dialog wherever the tap lands. Other stages need a
            // point inside the map unless the map is in edit mode.
            if ((predictiveStage != PredictiveStage.FIRST && predictiveStage != PredictiveStage.SECOND
                    ? !mapView2.getPredictiveModel().getMap().containsPoint(x, y) : false)
                    && !mapView2.getPredictiveModel().getMap().isEditMode()) {
                return;
            }
            OptionsDialog.newInstance(
                    app.getActivity().getProject(),
                    activeWall == null ? new ArrayList<PredictiveMarker>() : new ArrayList<PredictiveMarker>(Arrays.asList(activeWall)),
                    mapView2,
                    x,
                    y,
                    predictiveStage
            ).show(getParentFragmentManager(), "openOptionsMenu");
        } catch (OutOfMemoryError | Exception excc) {
            excc.printStackTrace();
            AppState.INSTANCE.getActivity().showError(excc.getLocalizedMessage());
        }
    }

    public MapData getScanSession() {
        return scanSession;
    }

    public AccessPoint getNetworkState() {
        return networkState;
    }

    // Without a model the router is new and placed at the selected location
    public MapMarker placeRouter(AccessPoint ap, PredictiveModel predictiveModel, PredictionMap predictiveMap, boolean resetLastSeen) {
        // isDbRecord is set only when both a model and a map are passed and resetLastSeen is
        // false.
        boolean isDbRecord = predictiveModel != null && predictiveMap != null && !resetLastSeen;
        MapMarker marker = null;
        if (ap == null) {
            return null;
        }
        boolean isNew = predictiveModel == null;
        if (mapView2 == null) {
            return null;
        }
        PredictiveModel model = predictiveModel == null ? mapView2.getPredictiveModel() : predictiveModel;
        if (model == null) return null;
        PredictionMap map = predictiveMap == null ? model.getMap() : predictiveMap;
        if (map == null) return null;

        MarkerGson.Marker routerMarker = new MarkerGson.Marker();
        // Scale is a percentage: a plan 2000 wide at scale 50 gives width 2000 * 50 / 100 = 1000.
        // Marker lon and lat are fractions of these sizes.
        double width = (double) scanSession.getWidth() * scanSession.getScale() / 100.0d;
        double height = (double) scanSession.getHeight() * scanSession.getScale() / 100.0d;
        if (isNew) {
            // The id is the hash of a random UUID, so it can be any int, negative ones included.
            ap.setId(UUID.randomUUID().toString().hashCode());
            MarkerRenderer markerRenderer = getMapPresenter();
            if ((markerRenderer != null ? markerRenderer.addRouter(ap, getSelectedLongitude(), getSelectedLatitude()) : null) == null) {
                return null;
            }
            marker = getCurrentRouter();
            if (marker == null) {
                return null;
            }
            // Scale 50 gives 1 / 50 = 0.02.
            float scale = 1.0f / scanSession.getScale();
            routerMarker = marker.getMarker();
            if (routerMarker != null) {
                // Fraction to map units: lon 0.25 with width 1000 gives x 250. The lon and lat
                // assignments further down do the reverse.
                double d = routerMarker.lon * width;
                double d2 = routerMarker.lat * height;
                ap.setScale(scale);
                if (resetLastSeen) {
                    for (AccessPoint.Network network : (ArrayList<AccessPoint.Network>) ap.getNetworks()) {
                        if (network != null) {
                            network.setLastSeen(0L);
                        }
                    }
                }
                ap.setDescription("");
                ap.setLocation(new GeoPoint(d, d2));
                ap.setX((float) d);
                ap.setY((float) d2);
            }
        }

        double d = ap.getLocationX();
        double d2 = ap.getLocationY();
        int k = routerMarker.markerID = ap.getId();
        routerMarker.lon = d / width;
        routerMarker.lat = d2 / height;
        routerMarker.BSSID = String.valueOf(k);
        routerMarker.name = ap.getName();
        routerMarker.isDbRecord = isDbRecord;
        // Existing routers get their marker added to the session here. New ones took their marker
        // from getCurrentRouter after addRouter.
        if (!isNew) {
            scanSession.addMarker(routerMarker);
        }
        routerMarker.setRouterView(map.addItemView(new PredictiveItemView(appContext, ap, true, model.getConfig()), ap.getX(), ap.getY(), -0.5f, -0.5f));

        // A new router joins routers and listeners are notified before it is saved. If saving
        // fails, a message is shown and its marker is removed.
        if (isNew) {
            routers.add(ap);
            notifyRoutersChanged("ручное добавление роутера");
            if (!saveRouter(ap)) {
                if (isNew) {
                    AppState.INSTANCE.getActivity().showMessage(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.routerSaveFailed)), 10000, true, false);
                }
                removeRouterMarker(marker);
            }
        }
        // marker stays null for existing routers, so only a new router returns a non-null marker.
        return marker;
    }

    public MapMarker getActiveLocation() {
        return this.activeLocation;
    }

    /**
     * Either part may be absent.
     */
    public void releaseResources() {
        if (this.detailPanel != null) {
            this.detailPanel.release();
        }
        if (this.orientationTracker != null) {
            this.orientationTracker.stop();
        }
    }

    /**
     * -100 is returned when no location is selected.
     */
    public double getSelectedLongitude() {
        if (this.activeLocation != null) {
            return this.activeLocation.getMarker().lon;
        }
        return -100d;
    }

}
