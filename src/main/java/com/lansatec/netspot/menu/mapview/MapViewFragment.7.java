package com.lansatec.netspot.menu.mapview;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import actions.MarkerActionDialog;
import app.Drawables;
import app.Layouts;
import app.Menus;
import app.Strings;
import app.resources.TriangulationView2;
import app.resources.ViewIds;
import cache.CacheDirectories;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.ConnectionManager;
import com.lansatec.predictive.AccessPoint;
import com.lansatec.predictive.PredictiveMarker;
import com.lansatec.predictive.PredictiveModel;
import com.lansatec.predictive.PredictiveObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import app.map.labels.ApListDialogFragment;
import dialogs.ResultsCallback;
import geometry.CoordinateTranslater;
import labels.DialogFactory;
import app.map.labels.SignalKind;
import mapdata.MapData;
import markers.MapMarker;
import motion.MapMotionListener;
import motion.ScreenParams;
import orientation.OrientationTracker;
import points.SignalPoint;
import providers.MapProvider;
import scaling.ZoomMode;
import speedtest.SpeedTestFragment;
import speedtest.SpeedTestRunner;
import app.ui.ModelSelectDialog;
import zoom.ZoomHelper;
import java.util.List;

/**
 * Map screen fragment: handles user interaction in survey and predictive modes.
 */
public class MapViewFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, CacheDirectories.Listener, FrameLayoutMapView.PositionTouchListener,
        FrameLayoutMapView.LockViewListener, CacheDirectories.ChangeListener, ConnectionManager.FragmentObserver,
        CacheDirectories.MapSource, SpeedTestRunner.Callback, MapMotionListener, PredictiveModel.Listener,
        MapContentView.MapListener, ConnectionManager.StateListener, MapContentView.MarkerListener, ResultsCallback {
    Context appContext;
    FrameLayoutMapView mapView;
    MapContentView mapView2;
    MapData scanSession;
    private PredictiveMarker activeWall;
    private String pendingLabel;
    // options menu
    private MenuItem redoMenuItem;
    private MenuItem editRouterItem;
    private MenuItem autoSuggestItem;
    private MenuItem addRouterItem;
    private MenuItem editPredictiveItem;
    private MenuItem menuItemRefresh;
    private MenuItem menuItemSettings;
    private MenuItem menuItemLayers;
    private MenuItem menuItemCalibrate;
    private MenuItem menuItemInfo;
    private MenuItem undoMenuItem;
    private List overlayItems;
    private CacheDirectories.Listener heatMapListener;
    private boolean dataLoaded = false;
    private MapProvider mapRepository;
    private int mapWidth;
    private int mapHeight;
    private SpeedTestFragment.SpeedTestHost calibrationConfig;
    private MapScanner scanner;
    private MapScanner.ScanCallback scannerCallback;
    private AccessPoint pendingSurvey;
    private OrientationTracker orientationTracker;
    private MapInfoProvider infoProvider;
    private View contentView;
    private MapMarker selectedMarker;
    private long lastSaveTime;
    private int pendingCount = 0;
    private int maxSignalLevel = -100000;
    private boolean controlsEnabled = true;//все связанное с маркерами и аимом
    private SignalKind displayMode = SignalKind.SIGNAL;
    private boolean aiming = false;
    private boolean mapReady2 = true;
    private List heatPoints = null;
    private boolean pendingAction = false;
    private long lastClickTime = 0L;
    private boolean canNavigate = true;
    int currentSection = 0;

    /**
     * The whole update is skipped while the activity is busy, unless activeWall is null. In that
     * case the stored activeWall keeps its old value. Clearing with null is always applied.
     */
    public void updateMarkerViews(final PredictiveMarker activeWall, String action) {
        if (activeWall == null || !AppState.INSTANCE.getActivity().isBusy()) {
            this.activeWall = activeWall;

            int status = ConnectionManager.getConnectionState();
            boolean hasObject = activeWall != null;

            LinearLayout paramsPanel = (LinearLayout) getView().findViewById(ViewIds.predictive_params_panel);
            if (paramsPanel != null) {
                // The parameters panel shows only for a predictive (non-survey) session in state
                // 2. The door and object sub-panels follow the selected object.
                paramsPanel.setVisibility(scanSession != null && scanSession.getState() == 2 && !scanSession.isSurvey()
                        ? View.VISIBLE : View.GONE);
                boolean isDoor = hasObject && activeWall.getObjectType() == PredictiveObject.DOOR;
                LinearLayout doorParams = (LinearLayout) paramsPanel.findViewById(ViewIds.door_params);
                if (doorParams != null) {
                    doorParams.setVisibility(isDoor ? View.VISIBLE : View.GONE);
                }
                LinearLayout objectParams = (LinearLayout) paramsPanel.findViewById(ViewIds.object_params);
                if (objectParams != null) {
                    objectParams.setVisibility(hasObject ? View.VISIBLE : View.GONE);
                }
            }

            AppState appState = AppState.INSTANCE;
            boolean showInfo;//можно вывести инфу
            if (appState.getActivity().isScanInProgress()
                    || appState.getActivity().isLoadingInProgress()) {
                showInfo = true;
            } else {
                showInfo = false;
            }
            TextView mapInfoLabel = (TextView) getView().findViewById(ViewIds.map_info);
            if (mapInfoLabel != null) {
                // The label shows when the activity asks for map info, or during an unfinished
                // survey at state 3 or higher.
                int vis = appState.getActivity().isShowingMapInfo() || (scanSession != null && scanSession.isSurvey() && scanSession.getState() >= 3 && !scanSession.isCompleted())
                        ? View.VISIBLE : View.GONE;
                mapInfoLabel.setVisibility(vis);
            }
            ProgressBar progressBar = (ProgressBar) getView().findViewById(ViewIds.indeterminateBar);
            if (progressBar != null) {
                // The progress bar is hidden only when the connection state is 2 and no scan or
                // load is running. Every other combination keeps it visible.
                progressBar.setVisibility(status == 2 && !showInfo ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onMapMessage(String action, String payload) {
    }

    public void resetSurvey() {
        pendingSurvey = null;
    }

    public SignalKind getDisplayMode() {
        return displayMode;
    }

    /**
     * Every call clears dataLoaded first. "onlyForImport", matched case-insensitively, sets it and
     * is stored as "mapInformationFragment", so closing later behaves as for that tag.
     */
    public void setSourceFragmentTag(String tag) {
        dataLoaded = false;
        if (tag != null && tag.equalsIgnoreCase("onlyForImport")) {
            dataLoaded = true;
            tag = "mapInformationFragment";
        }
        pendingLabel = tag;
    }

    public void clearLoadingProgress(String message) {
        updateBottomHint2("clearLoadingProgress from " + message);
    }

    /**
     * Центрирует карту в области просмотра по экранным координатам.
     */
    public void centerMapOnLayout() {
        final MapContentView mapV = mapView2;
        if (mapV == null) {
            return;
        }
        ViewTreeObserver viewTreeObserver = mapV.getViewTreeObserver();
        if (viewTreeObserver == null) {
            return;
        }

        // Гарантируем вызов после того как лэйаут будет готов
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Центр видимой области во ViewGroup->content координатах
                final float visibleCenterX = mapView2.getScrollX() + mapView2.getWidth() / 2f - mapView2.getOffsetX();
                final float visibleCenterY = mapView2.getScrollY() + mapView2.getHeight() / 2f - mapView2.getOffsetY();

                final CoordinateTranslater translater = mapView2.getCoordinateTranslater();
                final double screenX = translater.toRelativeX(visibleCenterX, mapView2.getScale());
                final double screenY = translater.toRelativeY(visibleCenterY, mapView2.getScale());

                // 0.5 is the map's middle in relative units, so dx and dy are the scaled distance
                // from the visible centre to it. For example, a visible centre at 0.3 gives dx =
                // toScaledX(0.2), a scroll right of one fifth of the map width at the current
                // scale.
                final float dx = translater.toScaledX(0.5 - screenX, mapView2.getScale());
                final float dy = translater.toScaledY(0.5 - screenY, mapView2.getScale());

                // Duration 0 makes the scroll immediate. The FIT zoom below then starts from the
                // centred position.
                mapView2.smoothScrollTo((int) (mapView2.getScrollX() + dx), (int) (mapView2.getScrollY() + dy), 0);

                TriangulationView2 tv = mapView2.getHeatMapOverlayView();
                if (tv != null) {
                    tv.setLastCenterPointX("goCenter");
                    tv.setPanning(true, "goCenter");
                }
                // 💡 После центрирования принудительно переключаем зум через 10 мс
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ZoomHelper.doubleTapZoom(mapView2, ZoomMode.FIT);
                    }
                }, 10L);
            }
        });
    }

    public void showMarkerActions(
            MapMarker predictiveParam,
            ScreenParams screenParams,
            MapData surveyData,
            boolean isAccessPoint,
            boolean isSimulation,
            boolean fromApList) {
        AppState appState = AppState.INSTANCE;
        if (appState.getActivity().isFinishing()) {
            return;
        }

        // Touch and heat-map panning are re-enabled before the checks below, so they apply even
        // when no dialog opens.
        getMapContentView().setTouchEventsEnable(true);
        TriangulationView2 tv2 = mapView2.getHeatMapOverlayView();
        if (tv2 != null) {
            tv2.setPanning(true, "goMarkerDialog");
        }

        // Dialogs open only when the marker has a marker object and both controlsEnabled and
        // mapReady2 are true. scanSession must be non-null past this point, because the branches
        // call it without a check.
        if (predictiveParam != null && predictiveParam.getMarker() != null && controlsEnabled && mapReady2) {
            // Disabling first stops a second tap from opening another dialog. Each path that shows
            // nothing turns it back on.
            setMarkerDialogEnabled(false);
            if (isAccessPoint) {
                ApListDialogFragment dialog = DialogFactory.createMarkerDialog(
                        predictiveParam,
                        1,
                        this,
                        null,
                        scanSession.isSurvey()
                );
                if (dialog != null) {
                    dialog.show(getParentFragmentManager(), "map_marker_ap_action_fragment");
                } else {
                    setMarkerDialogEnabled(true);
                }
            } else if (isSimulation) {
                MapViewFragment mapF = appState.getActivity().getMapViewFragment();
                if (mapF != null) {
                    mapF.getMapFrame().setAimImageViewIcon(Drawables.ic_aim_router);
                }
                if (scanSession.isCompleted()) {
                    ApListDialogFragment predictiveDialog = DialogFactory.createMarkerDialog(
                            predictiveParam,
                            3,
                            this,
                            null,
                            scanSession.isSurvey()
                    );
                    if (predictiveDialog != null) {
                        predictiveDialog.show(getParentFragmentManager(), "map_marker_predictive_ap_action_fragment");
                    } else {
                        setMarkerDialogEnabled(true);
                    }
                } else if (predictiveParam.getRouter() != null && isVisible()
                        && !appState.getActivity().isRouterDialogBlocked() && !fromApList) {
                    //Диалог выбора параметров электрощита
                    setCurrentZone(predictiveParam);
                    ModelSelectDialog.newInstance(predictiveParam, this)
                            .show(getParentFragmentManager(), "edit_router_dialog_fragment");
                } else {
                    setMarkerDialogEnabled(true);
                }
            } else {
                // This branch leaves controlsEnabled false after showing the dialog.
                mapView.setAimImageViewIcon(Drawables.ic_aim_marker);
                MarkerActionDialog
                        .newInstance(predictiveParam, screenParams, surveyData, this)
                        .show(getParentFragmentManager(), "map_marker_action_fragment");
            }
        }
    }

    /**
     * Разрешает или запрещает реакцию на нажатия маркеров.
     */
    public void setMarkerClicksEnabled(boolean state) {
        mapReady2 = state;
    }

    /**
     * Returns true when any of the three cross products is zero, meaning the points are collinear
     * or repeated. For example, p1=(0,0), p2=(1,0), p3=(2,0) gives crossProduct1 = 1*0 - 1*0 = 0.
     * Otherwise it returns true only when all three products share a sign. Every product is
     * measured from p1, so swapping the order of the points can change the result.
     */
    public boolean isQuadrilateralValid(
            SignalPoint p1,
            SignalPoint p2,
            SignalPoint p3,
            SignalPoint p4) {
        // Вычисляем векторное произведение для всех пар соседних вершин.
        double crossProduct1 = (p2.getX() - p1.getX()) * (p3.getY() - p2.getY()) - (p3.getX() - p2.getX()) * (p2.getY() - p1.getY());
        double crossProduct2 = (p3.getX() - p1.getX()) * (p4.getY() - p3.getY()) - (p4.getX() - p3.getX()) * (p3.getY() - p1.getY());
        double crossProduct3 = (p4.getX() - p1.getX()) * (p2.getY() - p4.getY()) - (p2.getX() - p4.getX()) * (p4.getY() - p1.getY());

        // Если форма вырожденная (одна из точек лежит на прямой, соединяющей две другие), то векторное произведение будет равно 0.
        if (crossProduct1 == 0 || crossProduct2 == 0 || crossProduct3 == 0) {
            return true;
        }

        // Все произведения одного знака
        if (crossProduct1 < 0 && crossProduct2 < 0 && crossProduct3 < 0) {
            return true;
        } else if (crossProduct1 > 0 && crossProduct2 > 0 && crossProduct3 > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void setMarkerDialogEnabled(boolean state) {
        controlsEnabled = state;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both MapProvider and SpeedTestHost. Otherwise attaching
        // fails at once, before any field is set.
        if (!(context instanceof MapProvider) || !(context instanceof SpeedTestFragment.SpeedTestHost
        )) {
            throw new RuntimeException(context.toString() +
                    " must implement RequestManageTracksListener, MapProvider and LocationProvider");
        }
        mapRepository = (MapProvider) context;
        appContext = context;
        calibrationConfig = (SpeedTestFragment.SpeedTestHost) context;
        heatMapListener = this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppState appState = AppState.INSTANCE;
        // Configuration changes are handled only while "mapFragment" is the activity's current
        // fragment.
        if (appState.getActivity().getCurrentFragmentTag() != null
                && appState.getActivity().getCurrentFragmentTag().equals("mapFragment")) {
            handleConfigChange(newConfig);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so fields such as scanSession and
        // mapView outlive the view.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With no session or while not visible, the menu is left as it is, without clear or
        // inflate.
        if (!isVisible() || scanSession == null) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }
        menu.clear();
        AppState appState = AppState.INSTANCE;
        appState.getActivity();
        if (appState.getActivity().predictiveMenu) {
            inflater.inflate(Menus.map_menu_predictive, menu);
        } else {
            inflater.inflate(Menus.map_menu, menu);
        }

        // Both menu resources must define every id found here. The calls below dereference each
        // result without a null check.
        redoMenuItem = menu.findItem(ViewIds.survey_menu_redo);
        editRouterItem = menu.findItem(ViewIds.edit_router);//Редактировать роутер
        autoSuggestItem = menu.findItem(ViewIds.auto_suggest);
        menuItemRefresh = menu.findItem(ViewIds.menu_refresh);
        addRouterItem = menu.findItem(ViewIds.menu_add_router);
        editPredictiveItem = menu.findItem(ViewIds.edit_predictive);
        menuItemLayers = menu.findItem(ViewIds.menu_layers);
        menuItemCalibrate = menu.findItem(ViewIds.predictive_export_heatmap);
        menuItemInfo = menu.findItem(ViewIds.menu_infox);
        undoMenuItem = menu.findItem(ViewIds.survey_export_heatmap);
        menuItemSettings = menu.findItem(ViewIds.menu_settings);

        if (appState.getActivity().predictiveMenu) {
            redoMenuItem.setVisible(scanSession.isSurvey() && scanSession.getState() > 2 && !scanSession.isCompleted());
        } else {
            // Only the non-predictive menu sets redo's enabled state. It is disabled while saving.
            redoMenuItem.setVisible(scanSession.getState() > 2);
            redoMenuItem.setEnabled(redoMenuItem.isVisible() && !isSaving());
        }

        editRouterItem.setVisible(
                scanSession != null && scanSession.isSurvey() && scanSession.getState() == 3 && !scanSession.isCompleted());
        editRouterItem.setIcon(scanSession.isRouterEditing() ? Drawables.ic_checkbox_checked : Drawables.ic_checkbox_unchecked);

        autoSuggestItem.setVisible(editRouterItem.isVisible());
        autoSuggestItem.setIcon(appState.getSettings().getAutoSuggestNextSquare() == 1 ? Drawables.ic_checkbox_checked : Drawables.ic_checkbox_unchecked);

        if (appState.getActivity().predictiveMenu) {
            addRouterItem.setVisible(!editRouterItem.isVisible() && scanSession.isSurvey() && scanSession.getState() == 3);
            editPredictiveItem.setVisible(!scanSession.isSurvey() && scanSession.getState() == 3);
        } else {
            addRouterItem.setVisible(!editRouterItem.isVisible() && scanSession.isSurvey());
            editPredictiveItem.setVisible(!scanSession.isSurvey() && scanSession.getState() == 3 && (!scanSession.isCompleted()));
        }

        menuItemLayers.setVisible(!scanSession.isSurvey() && scanSession.getState() == 3 && scanSession.isCompleted()); // Слои
        menuItemCalibrate.setVisible(!scanSession.isSurvey() && scanSession.getState() == 3 && scanSession.isCompleted());
        menuItemInfo.setVisible(!scanSession.isSurvey() && scanSession.getState() == 3 && scanSession.isCompleted());

        menuItemSettings.setVisible(editRouterItem.isVisible());
        // The checkbox shows checked when the stored sound value is 0.
        menuItemSettings.setIcon(appState.getSettings().getSound() == 0 ? Drawables.ic_checkbox_checked : Drawables.ic_checkbox_unchecked);

        // Refresh is enabled only for a survey whose unknown list has at least one entry. It is
        // shown only for a completed survey with a non-null list.
        boolean isAimSelected = (scanSession.isSurvey()) && getUnknownList() != null && getUnknownList().size() > 0;
        menuItemRefresh.setIcon(isAimSelected ? Drawables.ic_refresh_enabled : Drawables.ic_refresh_disabled);
        menuItemRefresh.setEnabled(isAimSelected);
        menuItemRefresh.setVisible((scanSession != null && scanSession.isSurvey()) && scanSession.isCompleted() && getUnknownList() != null);

        undoMenuItem.setVisible(scanSession.isSurvey() && scanSession.getState() == 3 && scanSession.isCompleted());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView;
        rootView = inflater.inflate(Layouts.fragment_map, container, false);

        // mapView is looked up and given its listeners only when null. Because the instance is
        // retained, later views keep the first reference.
        if (mapView == null) {
            mapView = (FrameLayoutMapView) rootView.findViewById(ViewIds.mapFrame);
            mapView.setPositionTouchListener(this);
            mapView.setLockViewListener(this);
        }
        // This registration pairs with onDestroyView, which removes all listeners and callbacks
        // from the shared CacheDirectories and clears it.
        CacheDirectories.getInstance().register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CacheDirectories.getInstance().removeListeners();
        CacheDirectories.getInstance().removeCallbacks();
        CacheDirectories.getInstance().clear();
    }

    @Override
    public void onDetach() {
        // This drops the host references taken in onAttach and stops the scanner and orientation
        // tracker. Both are recreated only by code that sets them again.
        super.onDetach();
        calibrationConfig = null;
        mapRepository = null;
        appContext = null;
        if (scanner != null) {
            scanner.destroy();
        }
        scannerCallback = null;
        if (orientationTracker != null) orientationTracker.stop();
        orientationTracker = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            removeGridOverlay();

            // While hidden, mapWidth holds the connection state and mapHeight holds the session
            // revision, or -1 when there is no session. On show, both are compared against current
            // values.
            mapWidth = ConnectionManager.getConnectionState();
            mapHeight = scanSession != null ? scanSession.getRevision() : -1;
        } else {
            // On show, the listener and observer are added again, and survey state is saved after
            // any reconfiguration.
            AppState.INSTANCE.getActivity().updateToolbar(false, "mapview onHiddenChanged");

            refreshMap("onHiddenChanged");
            ConnectionManager.getInstance().addListener(this, false);
            ConnectionManager.getInstance().addObserver(this);

            int connectionState = ConnectionManager.getConnectionState();
            // Reconfigures only when the session revision is unchanged but the connection state
            // changed while the fragment was hidden. A changed revision, or no session, skips
            // this.
            if (scanSession != null && mapHeight == scanSession.getRevision() && mapWidth != connectionState) {
                refreshConfiguration();
            }
            saveSurveyState("onHidden");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppState appState = AppState.INSTANCE;
        if (item.getItemId() == ViewIds.edit_router) {
            if (isScanning()) {
                return true;
            }
            if (appState.getActivity().getActiveDialog() != null) {
                return true;
            }
            appState.getActivity().openRouterEditor(scanSession);
            appState.getActivity().refreshOptionsMenu();
            return true;
        }
        if (item.getItemId() == ViewIds.auto_suggest) {
            if (isScanning()) {
                return true;
            }
            // Toggles between 1 and 0. Any other stored value becomes 1.
            appState.getSettings().saveAutoSuggestNextSquare(appState.getSettings().getAutoSuggestNextSquare() == 1 ? 0 : 1);
            appState.getActivity().refreshOptionsMenu();
            return true;
        }
        if (item.getItemId() == ViewIds.menu_settings) {
            // Toggles 1 to 0. Every other value becomes 1.
            appState.getSettings().saveSound(appState.getSettings().getSound() == 1 ? 0 : 1);
            appState.getActivity().refreshOptionsMenu();
            return true;
        }
        if (item.getItemId() == ViewIds.survey_menu_close) {
            if (!isAutoScanEnabled()) {
                Toast.makeText(appState.getActivity(),
                        Strings.action_not_available, Toast.LENGTH_SHORT).show();
                return true;
            }
            // The close action leaves the map for no fragment when the source tag is
            // "mapInformationFragment". Any other tag reopens "mapFragment".
            if (pendingLabel.equalsIgnoreCase("mapInformationFragment")) {
                appState.getActivity().showFragment(null, "onOptionsItemSelected step #1");
                return true;
            }
            appState.getActivity().showFragment("mapFragment", "onOptionsItemSelected step #2");
            return true;
        }

        if (item.getItemId() == ViewIds.menu_add_router) {
            if (!isAutoScanEnabled()) {
                Toast.makeText(appState.getActivity(),
                        Strings.action_not_available, Toast.LENGTH_SHORT).show();
                return true;
            }
            setScanning(true, "resume scan");
            scanSession.resumeScan(false, scanSession.getId(), "resume scan from menu");
            onAimButtonClick();
            return true;
        }

        if (item.getItemId() == ViewIds.edit_predictive) {
            // For a predictive session with a selected router, the item does nothing but is still
            // consumed.
            if (scanSession.isSurvey() || getSelectedRouter() == null) {
                scanSession.setState(2);
                setMode(2);
                refreshMap("predictiveEditLayout");
            }
            return true;
        }
        if (item.getItemId() == ViewIds.menu_layers) {
            if (isStopped()) {
                Toast.makeText(appState.getActivity(),
                        Strings.action_not_available, Toast.LENGTH_SHORT).show();
                return true;
            }
            setScanning(true, "resume scan");
            scanSession.resumeScan(false, scanSession.getId(),
                    "\u043f\u0435\u0440\u0435\u0445\u043e\u0434\u0438\u043c \u0432 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0440\u043e\u0443\u0442\u0435\u0440\u043e\u0432");
            onAimButtonClick();
            return true;
        }
        if (item.getItemId() == ViewIds.menu_infox) {
            if (isStopped()) {
                Toast.makeText(appState.getActivity(),
                        Strings.action_not_available, Toast.LENGTH_SHORT).show();
                return true;
            }

            // While marker dialogs are disabled, the tap is swallowed without a toast.
            if (!controlsEnabled) {
                return true;
            }
            String title = (String) getResources().getText(Strings.menu_predictive_calibration);
            appState.getActivity().showOptionsFragment("4", title, "visualizationOptionsFragment", "", String.valueOf(scanSession.getId()));
            return true;
        }
        if (item.getItemId() == ViewIds.menu_refresh) {
            if (!isAutoScanEnabled()) {
                Toast.makeText(appState.getActivity(),
                        Strings.action_not_available, Toast.LENGTH_SHORT).show();
                return true;
            }
            if (!controlsEnabled) {
                return true;
            }
            String title = (String) getResources().getText(Strings.menu_predictive_calibration);
            appState.getActivity().showOptionsFragment("2", title, "visualizationOptionsFragment", "", String.valueOf(scanSession.getId()));
            return true;
        }

        if (item.getItemId() == ViewIds.survey_export_heatmap) {//(старый) экспорт тепловой карты
            if (!isAutoScanEnabled() || !isActionAllowed("R.id." +
                    "survey_export_heatmap")) {
                Toast.makeText(appState.getActivity(),
                        Strings.action_not_available, Toast.LENGTH_SHORT).show();
                return true;
            }

            // The 3000 ms debounce uses lastClickTime, which both export items share. A click on
            // either export blocks both for three seconds. For example, an accepted click at 10000
            // ms causes a click at 12500 ms to be ignored and one at 13001 ms to run. Ignored
            // clicks do not move the window because lastClickTime changes only on an accepted
            // click.
            long now = System.currentTimeMillis();
            // 3 segundos de debounce
            if (now - lastClickTime > 3000L) {
                lastClickTime = now;
                exportHeatMapAsPng();
            }
            return true;
        }

        if (item.getItemId() == ViewIds.predictive_export_heatmap) {//(новый) экспорт тепловой карты
            if (isAutoScanEnabled() && isActionAllowed("R.id." +
                    "predictive_export_heatmap")) {
                // This shares lastClickTime with the survey export above, so the two exports
                // debounce each other.
                long now = System.currentTimeMillis();
                // 3 segundos de debounce
                if (now - lastClickTime > 3000L) {
                    lastClickTime = now;
                    exportMapDelayed();
                }
                return true;
            } else {
                Toast.makeText(appState.getActivity(),
                        Strings.action_not_available, Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        aiming = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppState.INSTANCE.getActivity().updateToolbar(false, "showMapViewFragment onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * canNavigate starts true, so the first visible start only clears it. Every later visible
     * start refreshes the map.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isVisible()) {
            if (canNavigate) {
                canNavigate = false;
            } else {
                refreshMap("onStart");
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
