package com.lansatec.netspot.menu.mapview;

import com.lansatec.netspot.menu.MapProvider;
import app.ui.FlagStore;
import app.triangulation.DelaunayMesh;
import com.lansatec.netspot.core.map.maploader.tasks.MapMarkerImportTask;
import com.lansatec.netspot.visualization.Networks;
import app.map.markers.WifiItem;
import com.lansatec.netspot.visualization.MarkersModeExtended;
import app.map.markers.SignalMetric;
import com.lansatec.netspot.menu.mapview.components.MovableMarker;
import app.resources.ResourceIdsD;
import app.resources.ViewIds;
import app.dialog.Labeled;
import sensors.OrientationTracker;
import speedtest.SpeedTestFragment;
import speedtest.SpeedTester;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.CalibrationRectangleView;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.HeatMapView;
import com.lansatec.netspot.MainActivity;
import com.lansatec.predictive.RouterInfo;
import com.lansatec.predictive.WallEditorView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.tiles.TileStreamSource;
import ovh.plrapps.mapview.MapViewConfiguration;
import ovh.plrapps.mapview.MinimumScaleMode;
import ovh.plrapps.mapview.api.MarkerApiKt;
import events.SurveyStep;
import app.Drawables;
import app.Layouts;
import app.Menus;
import com.lansatec.netspot.visualization.MapViewAPMarkerDialogFragment;
import app.map.markers.MarkerSizeType;
import app.resources.ColorIds;
import app.resources.ResourceIds;
import app.router.WallEditDialog;
import routers.RouterMapHelper;
import com.lansatec.netspot.predictive_gui.PredictiveEditRouterDialogFragment;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.SerializationUtils;
import core.StringIds;
import com.lansatec.netspot.util.DatabaseManager;
import app.pelnemex.ModuleFactory;
import app.pelnemex.ModuleType;
import com.lansatec.netspot.menu.tools.MarkerTouchMoveListener;
import app.map.markers.AccessPoint;
import app.map.markers.MapLabelView;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.predictive.PredictiveLoader;
import ovh.plrapps.mapview.PanEndListener;
import app.tiles.TileProjection;
import markerview.AnimatedMarkerView;
import ovh.plrapps.mapview.MapView;
import res.Ids;
import res.Strings;
import app.database.WifiSecurityUtils;
import org.apache.commons.lang3.ObjectUtils;
import app.triangulation.GeoPoint;
import app.map.overlay.HeatmapOverlay;
import com.lansatec.netspot.HeatMapOverlayView;
import app.enums.EnumUtils;
import com.lansatec.netspot.util.FileUtils;
import com.lansatec.netspot.wifi.band.WiFiWidth;
import com.lansatec.netspot.wifi.scanner.Scanner;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.menu.mapview.components.CalibrationOverlay;
import com.lansatec.netspot.menu.mapview.components.IndicatorOverlay;
import com.lansatec.netspot.settings.DataFeedback;
import com.lansatec.predictive.Point3;
import com.lansatec.predictive.Heatmap;
import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.predictive.EmptyBase;
import com.lansatec.predictive.RouterDiagramView;
import com.lansatec.predictive.Router;
import com.lansatec.predictive.WallPlanDatabase;
import com.lansatec.predictive.WallSegment;
import com.lansatec.predictive.MaterialKinds;
import com.lansatec.predictive.MarkerType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

/**
 * The fragment implements the loader, predictive-model, speed-test and gesture callbacks itself,
 * so this one instance receives marker loads, triangulation changes, finished heat maps, loaded
 * plans and measurement results. The two accept overloads and getLabel serve the MiscUtils and
 * Labeled interfaces, which onViewCreated and onHiddenChanged register through
 * MiscUtils.getInstance().
 */
public class MapViewFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        MiscUtils.Filter, MiscUtils.Validator, Labeled,
        PanEndListener, MapViewExtended.ScaleListener, MapViewExtended.SingleTapListener,
        FrameLayoutMapView.PositionTouchListener, FrameLayoutMapView.LockViewListener,
        MapLoader.LoadMarkersCompleteListener, MapLoader.TriangulationChangesListener,
        MapLoader.CreateIsolinesListener, PredictiveLoader.ModelListener,
        SpeedTester.SpeedTestListener {

    private TabLayout tabLayout;
    /**
     * Four-page adapter for the stage-2 size picker. setupViewPager builds it only once per
     * fragment.
     */
    private MapPagerAdapter infoFragment;

    /**
     * Survey heat-map computation started by refreshHeatMap; setPaused stops it through setStop.
     */
    private com.lansatec.netspot.core.map.maploader.tasks.MapCreateIsolinesTask heatMapTask;
    /**
     * Marker import that markerRenderer.init starts in updateLayers; setPaused stops it.
     */
    private MapMarkerImportTask layerTask;
    /**
     * Tag of the screen the map was opened from, set by setSourceFragmentTag. The close menu
     * action and showMapView both branch on it, and the heat-map button hands it on to the project
     * list.
     */
    private String pendingLabel;
    /**
     * Survey coverage in percent, refreshed by updateBottomHint2 from the session. onDoneClick
     * logs a full-coverage event only when it is exactly 100.
     */
    int coveragePercent;

    private View loadingView;

    /**
     * Speed-test result of the measurement in progress. startScan clears it before the test
     * starts, and onResultReady stores it before the marker is handled.
     */
    private SpeedTester.SpeedResult overlayConfig;

    /**
     * Wall currently active in the predictive view.
     */
    private WallSegment activeWall;
    /**
     * Planned access points as RouterInfo, stored by onModelLoaded. The list is raw, so every
     * reader casts its elements, and most readers assume the list is not null.
     */
    private ArrayList routers;
    /**
     * Plan walls handed to Heatmap. onModelLoaded sets them, and the heat-map button replaces them
     * with the plan's currently visible walls.
     */
    private ArrayList obstacles;
    /**
     * With lastTouchX, the zone width and height in meters (as buildHeatmap logs them), passed to
     * Heatmap.initMap.
     */
    private float startX;
    private float lastTouchX;
    /**
     * Heat-map cell size. computeZoomSteps divides distances by it, and buildHeatmap replaces it
     * with the size the Heatmap settled on.
     */
    private float stepSize;
    private long lastSaveTime;
    /**
     * Planning heat-map task started by refreshHeatMap; setPaused cancels it.
     */
    private HeatmapTask predictiveTask;
    /**
     * Access point chosen on the map through setSelectedAccessPoint; reportMapState reads its
     * channel.
     */
    private RouterInfo networkState;
    /**
     * Working copy of networkState, cloned with SerializationUtils, or a fresh RouterInfo.
     * getOrCreateNewRouter fills it, and resetSurvey drops it.
     */
    private RouterInfo pendingSurvey;
    /**
     * Marker set by setCurrentMarker. Its lon and lat mark where placeRouter drops a new router;
     * getSelectedLongitude and getSelectedLatitude give -100 while it is null.
     */
    private MovableMarker activeLocation;
    /**
     * Per-map color scale built in setSurveyMap. It maps a value to a color (colorAt), renders the
     * planning bitmap, and is cancelled together with HeatmapTask.
     */
    HeatmapOverlay colorScale;
    MarkersModeExtended legendRenderer;
    /**
     * Copies of the enabled networks of active routers, rebuilt on each HeatmapTask run. A data
     * point's id is an index into this list, which getItemName, getItemChannel and
     * getItemChannelWidth read.
     */
    private ArrayList heatmapSquares;
    /**
     * Image view holding the plan bitmap, or a white one, at child index 0 of mapView2.
     * updateSnapshotView replaces it.
     */
    ImageView overlayAnimator;
    /**
     * While the fragment is hidden, mapWidth holds the orientation and mapHeight the map id taken
     * at hide time. onHiddenChanged compares both when the fragment is shown again.
     */
    private int mapWidth;
    private int mapHeight;
    private MenuItem editRouterItem;
    private MenuItem autoSuggestItem;
    /**
     * Container frame, found once in onCreateView. It owns the aim image, the calibration overlay
     * and the position and centre markers, and it hosts mapView2.
     */
    FrameLayoutMapView mapView;
    private MenuItem menuItemRefresh;
    /**
     * Taken from mapView2. It converts between scaled content pixels and 0..1 map fractions, and
     * it is replaced with each new map view.
     */
    private TileProjection coordinateTranslater;
    /**
     * Tile view of the current map. setSurveyMap replaces it on every project switch, and it is
     * null until the first one.
     */
    MapViewExtended mapView2;
    private MenuItem menuItemSettings;
    private MenuItem addRouterItem;
    /**
     * Rotates the position marker by the device azimuth. releaseResources and onDetach stop it.
     */
    private OrientationTracker orientationTracker;
    private MenuItem editPredictiveItem;
    /**
     * The project map on screen. Nearly every method dereferences it without a check.
     */
    Map scanSession;
    private MenuItem menuItemLayers;
    private MenuItem menuItemCalibrate;
    private View contentView;
    private MenuItem menuItemInfo;
    private MovableMarker lastMarker;
    private MenuItem undoMenuItem;

    // options menu
    private MenuItem redoMenuItem;
    private Button visualizationButton;
    /**
     * Set to this fragment in onAttach and handed to both heat-map tasks, which report back
     * through onCreateIsolines.
     */
    private MapLoader.CreateIsolinesListener heatMapListener;

    private FlagStore flagStore;
    /**
     * Networks rebuilt by loadNetworks: from the routers in planning, from the database in a
     * survey.
     */
    private List overlayItems;

    Context appContext;

    /**
     * Networks selected for the survey snapshot, filled by loadSelectedNetworks. The aim button
     * interpolates each of them, and getRouterMarkers returns this list.
     */
    private List pathPoints;
    /**
     * Host activity as MapProvider, set in onAttach. refreshMap and onViewCreated ask it for the
     * current map.
     */
    private MapProvider mapRepository;
    /**
     * Layer that draws scan points and adds new markers; created once in onViewCreated.
     */
    private MarkerLayer markerRenderer;
    /**
     * Stamp of the last updateLayers call. onLoadMarkersComplete refreshes the heat map only for a
     * load carrying this same date, so a late result of an earlier load is ignored.
     */
    private Date scanDate;
    private RouteDataLoader infoPanel;
    private MapLabelView apLayer;
    private DetailPanel detailPanel;
    private IndicatorOverlay distanceIndicator;

    private HeatMapView heatMapView;

    private CalibrationRectangleView calibrationView;
    boolean stateRestored;

    private HeatMapOverlayView triangulationView;

    private LinearLayout aimLayout;

    private boolean attached=false;

    /**
     * Whether the last completed heat map has an image, taken from onCreateIsolines.
     * updateHeatMapOverlay draws only when this and originalVisible are both true.
     */
    boolean showHeatmap=false;

    private boolean isRefreshing=false;

    private boolean renderPending=false;

    private boolean autoCenter=true;

    private int minSignalLevel=-100000;
    private int maxSignalLevel=-100000;

    private int minNoiseLevel=-100000;
    private int maxNoiseLevel=-100000;

    private boolean initialized=false;
    /**
     * Set in onPause. onResultReady reads it and treats a result that arrives while it is set as
     * aborted.
     */
    private boolean aiming=false;

    /**
     * Flag that isBusy reads. startScan sets it while a survey measurement runs, and goToNextStep
     * clears it.
     */
    private boolean stopped=false;
    private int configChangeCount=0;

    private boolean panning=false;

    private boolean controlsEnabled=true;
    private boolean mapReady2=true;
    private boolean originalVisible=false;

    private SignalMetric displayMode = SignalMetric.SIGNAL;

    private List heatPoints = null;

    private MovableMarker lastClickedPoint = null;

    private Networks currentSettings=new Networks(AppState.INSTANCE.getActivity().getDeviceAddress(),"",0,0,WiFiWidth.MHZ_20,"", "",false,0);

    private int scanPointIndex=0;

    private boolean gridVisible=true;

    private boolean pendingAction=false;

    private boolean refreshCompleted=true;

    private boolean heatMapNeedsUpdate=false;

    private boolean autoScanEnabled=true;

    private boolean interactionEnabled=true;
    boolean mapReady=true;

    // Lets inner listeners hand this fragment on.
    private MapViewFragment self=this;

    /**
     * Predicted grid cells (Heatmap.DataPointCalculatedCompact) from Heatmap.predict, read by
     * getHeatPoint for the planning readout.
     */
    private List dataPoints=new ArrayList<>();

    /**
     * Flag that isStopped reads (not the stopped field). onModelLoaded sets it while walls and
     * routers are being drawn.
     */
    boolean stopped2=false;

    /**
     * View added to the map as the marker tagged center. waitForLayoutSize scrolls back to it
     * after a size change.
     */
    private View centerMarker=null;
    /** The router marker being moved (applyRouterMoving) or dragged by a finger (MarkerLayer), or null. */
    private MovableMarker selectedRouter;

    /**
     * One debounce clock shared by the wall, window, door and rack buttons, the object edit button
     * and showPredictiveSettings (1 s each) and by both exports (3 s). A click on one of these
     * therefore also holds back the others.
     */
    private long lastClickTime = 0;

    /**
     * With addingObject, the stage and stored show flag recorded by saveSurveyState. showMapView
     * compares them with the current map.
     */
    private int lastMapType = -1;

    private boolean addingObject=false;
    private boolean editingObject = false;

    /**
     * Cleared by accept and setSourceFragmentTag. onCreateIsolines acts only on the first
     * completion after it was cleared, and then sets it again.
     */
    private boolean dataLoaded=false;
    /**
     * True until the first onStart, which only clears it because onViewCreated has already
     * refreshed the map. The aim button also requires it.
     */
    private boolean canNavigate=true;
    private boolean legendVisible=true;

    /**
     * Columns and rows of the last heat-map grid, stored by onCreateIsolines and read by
     * getCellRect.
     */
    int cellSize=0;
    int currentSection=0;
    private View fragmentView;
    private MenuItem menuItemSave;
    private MenuItem menuItemDelete;
    boolean isMapSwitched;
    private LinearLayout zoneLayout;
    boolean scanning = false;
    private boolean pinHeatPoint = false;
    private boolean showWifiWarning = true;

    private View rootView;

    private boolean turnOffSnirPainted = false;
    private int layoutAttempts = 0;
    private SignalMetric sortMode = SignalMetric.SIGNAL;

    int stepCount = 0;
    /**
     * Host as SpeedTestHost, set in onAttach and cleared in onDetach.
     */
    private SpeedTestFragment.SpeedTestHost calibrationConfig;
    boolean checkboxChecked = false;
    private Date lastPredictiveChange;
    private boolean legendReady = true;
    private MovableMarker previousLocation;
    int stepIndex = 0;
    private MovableMarker selectedMarker;
    private int pendingCount = 0;
    private MapPagerAdapter pagerAdapter;
    private View positionMarker;
    private MenuItem menuItemHelp;
    private RouteDataLoader routeDataLoader;
    private boolean menuPrepared = false;
    boolean scanRunning = false;
    private boolean firstStart = true;
    private boolean scanStoppedByUser = false;
    private int retryCount = 0;
    /**
     * Visualization type last saved in settings, read in onViewCreated. The aim button
     * interpolates with it and compares against its threshold.
     */
    private SignalMetric visualizationType = SignalMetric.SIGNAL;
    private List visibleItems = null;
    boolean showHint = true;
    private boolean firstLayout = true;
    int selectedTab = 0;


	private int pageIndex;
	private MenuItem primaryMenuItem;
	private MenuItem secondaryMenuItem;
	private boolean isReadyToPost = false;
	private int routerCount = 0;
	private boolean heatmapPending = false;
	private boolean signalMeterVisible = false;


    private SpeedTester.SpeedResult speedTestResult;
    private MenuItem menuItem;
    private boolean editing = false;
    int selectedPage = 0;

    /**
     * Joins, one per line, the encryption field of each scan result flagged hidden, which is the
     * flag toggleRouter and saveSelectedNetworks set for enabled networks. No results, or none
     * flagged, give an empty string. sortAndLayoutRouters uses the text as a router group's
     * summary.
     */
    private String buildItemNamesText(RouterInfo accessPointModel) {
        String itemNamesDescription = "";
        if (!accessPointModel.getScanResults().isEmpty()) {
            for (Object item : accessPointModel.getScanResults()) {
                RouterInfo.ScanResult heatmapItem = (RouterInfo.ScanResult) item;
                if (heatmapItem != null && heatmapItem.isHidden()) {
                    itemNamesDescription += heatmapItem.getEncryption() + "\n";
                }
            }
        }

        return itemNamesDescription;
    }
    /**
     * Each index must be valid for heatmapSquares, and every element there must be an
     * RouterInfo.ScanResult, or the cast fails.
     */
    private int getItemChannel(int index) {
        return  AppState.INSTANCE.getActivity().getChannelValue(((RouterInfo.ScanResult) heatmapSquares.get(index)).getChannelNumber(), ((RouterInfo.ScanResult) heatmapSquares.get(index)).getBandIndex());
    }
    /**
     * Same index rules as getItemChannel; the width is parsed from the copy's vendor-name field.
     */
    private int getItemChannelWidth(int index) {
        return  AppState.INSTANCE.getActivity().parseChannelWidth(((RouterInfo.ScanResult) heatmapSquares.get(index)).getVendorName());
    }
    /**
     * The copy's encryption field is the name this code compares networks by, in
     * computeInterference and getHeatPoint.
     */
    private String getItemName(int index) {
        return ((RouterInfo.ScanResult) heatmapSquares.get(index)).getEncryption();
    }

    /**
     * Runs once per fragment, guarded by initialized. It fills the stage-2 pager and its tabs and
     * keeps the calibration rectangle's radius equal to the selected page index, 0 to 3.
     */
    private void setupViewPager() {

        if(initialized)return;
        initialized=true;

        // Create an adapter that knows which fragment should be shown on each page
        infoFragment = new MapPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager viewPager = (ViewPager) getView().findViewById(ViewIds.viewPager);

        viewPager.setAdapter(infoFragment);

        tabLayout = (TabLayout) getView().findViewById(ViewIds.tabLayout);
        // Tabs left from an earlier layout are cleared before setupWithViewPager creates one tab
        // per page.
        tabLayout.removeAllTabs();

        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            Boolean first=true;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The first scroll callback with zero offset stands for the initial page, which is
                // not reported as selected, so page 0 is applied by hand once.
                if(first && positionOffset==0 && positionOffsetPixels==0){
                    onPageSelected(0);
                    first=false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (calibrationView !=null)
                    calibrationView.setRadius(position);
            }
        });

        // After 10 ms the pager is forced to page 0 and the radius set to 0 to match.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(0);
                if (calibrationView !=null)
                    calibrationView.setRadius(0);
            }
        }, 10);

    }

    /**
     * Finishes a survey measurement step; advanceStep calls it on the UI thread. A rejected or
     * aborted result undoes its marker, and anything else redraws the grid overlay. Then touch,
     * free orientation, the start button and normal mode come back. The third flag may show the
     * subscription prompt, and a complete survey asks whether to finish.
     */
    final void goToNextStep(boolean flushHeatMapCacheOnObstacles, boolean forcePlanningDraw, boolean flushSIRseekbarStateToNAN) {

        AppState.INSTANCE.getActivity().log("nextStep step #1-2");
        setAimImageHint(1, "nextStepNext");
        if (flushHeatMapCacheOnObstacles || forcePlanningDraw) {
            // With fromInteractor false, undoLastMarker removes the current marker only when its
            // id is not positive; advanceStep negates a wrong marker's id.
            undoLastMarker(false);
        }
        else {
            HeatMapOverlayView heatMapOverlayView = mapView2.getHeatMapOverlayView();
            if (heatMapOverlayView != null)
                heatMapOverlayView.refresh(false, "nextStepNext");
        }

        getMapView().setTouchEventsEnable(true);
        AppState.INSTANCE.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setStopped(false);

        setRefreshing(false);
        updateStartButton(0);
        AppState.INSTANCE.getActivity().setScanMode(false, false, "nextStepNext");

        if (flushSIRseekbarStateToNAN)
            AppState.INSTANCE.getActivity().showSubscriptionPrompt(false);

        // The finish question needs progress 100, mapReady and interaction. Yes runs onDoneClick;
        // No clears mapReady, so the question is not asked again until refreshMap sets it back.
        if (scanSession.isSurvey() && scanSession.getProgress() == 100 &&
                mapReady && isInteractionEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getThemeResId());
            builder.setMessage(ResourceIdsD.nextStepMessage)
                    .setPositiveButton(ResourceIdsD.nextStepPositive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onDoneClick();
                        }
                    })
                    .setNegativeButton(ResourceIdsD.nextStepNegative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mapReady = false;
                        }
                    });
            AlertDialog finishDialog = builder.show();
            AppState.INSTANCE.getActivity().setAlertDialog(finishDialog);
        }
        AppState.INSTANCE.getActivity().log("nextStep step #1-3");
    }

    /**
     * Shows or hides the info, survey, reports, analyzer and connect panels by project stage,
     * project kind and device. Then it updates two menu items, the toolbar title and the wall
     * parameter panel.
     */
    private void updateViewVisibility(){
        final int level = MiscUtils.getOrientation();

        // isFast is false only for orientation value 2 on a device that is not a Chromebook, has
        // no subscription and is not in tablet mode. In surveys it then hides the reports panel
        // and the stage-2 survey panels.
        boolean isFast=true;
        if(level==2){
            AppState appState = AppState.INSTANCE;
            final MainActivity activity = appState.getActivity();
            isFast =  (activity.isChromebook() || activity.checkSubscription() || appState.getActivity().isTabletMode());
        }

        final View infoPanelContainer= (LinearLayout) getView().findViewById(ViewIds.infoPanel);
        final View survayModePanel= (LinearLayout) getView().findViewById(ViewIds.surveyModePanel);
        final View survayStartPanel= (LinearLayout) getView().findViewById(ViewIds.surveyStartPanel);
        final View reportsPanel= (LinearLayout) getView().findViewById(ViewIds.reportsPanel);
        final View deviceAnalyzerPanel= (LinearLayout) getView().findViewById(ViewIds.deviceAnalyzerPanel);
        final View connectModePanel= (LinearLayout) getView().findViewById(ViewIds.connectModePanel);
        final LinearLayout connectingPanel= (LinearLayout) getView().findViewById(ViewIds.connectingPanel);

        // A planning project at stage 2 on a supported device hides the info panel, as stage 3
        // does.
        final boolean noSurvayViewForContinuous=!scanSession.isSurvey() && AppState.INSTANCE.getActivity().isSupported() && scanSession.getProjectStage()==2;

        infoPanelContainer.setVisibility(scanSession.getProjectStage()==3 || noSurvayViewForContinuous ?View.GONE:View.VISIBLE);
        reportsPanel.setVisibility((scanSession.isDemoProject() ||
                (scanSession.isSurvey() && !isFast)) ?View.GONE:View.VISIBLE);

        if(scanSession.isSurvey()){
            survayModePanel.setVisibility(scanSession.getProjectStage()==2 && isFast ? View.VISIBLE : View.GONE);
            survayStartPanel.setVisibility(scanSession.getProjectStage()==2 && isFast? View.VISIBLE : View.GONE);
        }
        else {
            survayModePanel.setVisibility(View.GONE);
            survayStartPanel.setVisibility(View.GONE);
        }
        if(scanSession !=null && scanSession.getProjectStage()==3 && !scanSession.isDemoProject()){
            connectModePanel.setVisibility(!scanSession.isDemoProject() ? View.VISIBLE : View.GONE);
            if(scanSession.isSurvey()){
                if(AppState.INSTANCE.getActivity().isChromebook() || AppState.INSTANCE.getActivity().isTabletMode()) deviceAnalyzerPanel.setVisibility(View.VISIBLE);
                else deviceAnalyzerPanel.setVisibility((level==2) ? View.GONE : View.VISIBLE);
            }
            else
                deviceAnalyzerPanel.setVisibility(View.GONE);
        }
        else{
            deviceAnalyzerPanel.setVisibility(View.GONE);
            connectModePanel.setVisibility(View.GONE);
        }
        if (editRouterItem != null)
            editRouterItem.setVisible(scanSession.isSurvey() && scanSession.getProjectStage()==3 && !scanSession.isDemoProject());
        if (menuItemRefresh != null)
            menuItemRefresh.setVisible(scanSession.isSurvey() && scanSession.isDemoProject());
        // The title is name, a bullet and zone name, for example Office • Floor 1, passed through
        // sanitizeFileName.
        String titleString=MiscUtils.sanitizeFileName(scanSession.getName() + " \u2022 " + scanSession.getZoneName(),true);
        AppState.INSTANCE.getActivity().setToolbarTitle(titleString,true,"setVisuality");

        // Reapplies the current wall so the wall parameter panel matches the new layout.
        updateMarkerViews(activeWall ,"setVisuality");

    }

    /**
     * Called on a configuration change while this is the current fragment, or through
     * refreshConfiguration. It counts the change, then reapplies panel visibility and all layer
     * bindings.
     */
    private void handleConfigChange(Configuration newConfig) {

        int actualHeight = mapView2.getHeight();
        int actualWidth = mapView2.getWidth();

        this.configChangeCount++;

        updateViewVisibility();
        updateLayers();

    }

    /**
     * Only stores the flag in refreshCompleted; the reason is not used.
     */
    private void setPendingRefresh(boolean active, String reason){
        refreshCompleted = active;
    }

    /**
     * Logs an analytics event named after the layer: lower case, with spaces and hyphens turned
     * into underscores. For example Signal-Level becomes v_signal_level, or
     * planning_v_signal_level in a planning project. planning_v_signal and planning_v_sir are sent
     * only while not yet logged for the project.
     */
    private void sendLayerEvent(String layerName) {

        boolean sendEvent = true;
        String eventLabel = "v_" + layerName.toLowerCase().replace(" ","_").replace("-","_");

        if (!scanSession.isSurvey()) {
            eventLabel = "planning_" + eventLabel;

            if (eventLabel.equalsIgnoreCase("planning_v_signal"))
                sendEvent = !AppState.INSTANCE.getActivity().isEventLogged(scanSession, SurveyStep.planning_v_signal);
            if (eventLabel.equalsIgnoreCase("planning_v_sir"))
                sendEvent = !AppState.INSTANCE.getActivity().isEventLogged(scanSession, SurveyStep.planning_v_sir);

        }
        if (sendEvent)
            AppState.INSTANCE.getActivity().logSimpleEvent(eventLabel);

    }

    /**
     * Opens the router settings screen. With no access point selected the title is 1 and both
     * texts are empty; otherwise the title is 4 and the button text is the selected access point's
     * channel.
     */
    private void reportMapState() {
        RouterInfo acc = getNetworkState();
        int accCount = acc == null ? 0 : acc.getChannel();

        if(acc==null)
        {
            String title="1";
            String message="";
            String button="";
            AppState.INSTANCE.getActivity().openRouterSettings(title,message,button);
            return;
        }

        String title="4";
        String message="";
        String button=String.valueOf(accCount);

        AppState.INSTANCE.getActivity().openRouterSettings(title,message,button);
    }

    /**
     * The legend layout is shown only in demo projects, and only once the ready indicator carries
     * the tag ready. The access-point captions overlay follows visible, except that safeMode
     * leaves it as it is.
     */
    private void setCaptionsVisible(boolean visible, boolean safeMode) {
        if (getView() != null) {
            RelativeLayout t = (RelativeLayout) getView().findViewById(ViewIds.legendLayout);
            if (t != null) {
                ImageView i = (ImageView) getView().findViewById(ViewIds.readyIndicator);

                if (i!= null) {
                    if (i.getTag() != null && i.getTag().equals("ready"))
                        t.setVisibility(scanSession.isDemoProject() ? View.VISIBLE : View.GONE);
                }
            }
        }

        if (mapView2 !=null)
            if (!safeMode) {
                View heatMapOverlayView = mapView2.getAPCaptionsOverlayView();
                if (heatMapOverlayView != null)
                    heatMapOverlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

    }

    /**
     * After a finished pan, and only when no router is being moved, clears the selected access
     * point and the current marker, then reports the empty selection.
     */
    private void resetOnPanEnd() {
        if (mapView.getPanEndStatus()) {
            final MovableMarker selectedRouter = getSelectedRouter();

            if (selectedRouter == null) {
                setSelectedAccessPoint(null);
                setCurrentMarker(null);
                reportMapState();
            }
        }
    }

    /**
     * Opens visualization options in mode 3 for the snapshot. A toast refuses while auto scan is
     * off or loading is stopped, and nothing happens while marker dialogs are disabled.
     */
    private void openVisualizationOptions(){
        if(!isAutoScanEnabled()){
            Toast.makeText(AppState.INSTANCE.getActivity(),ResourceIdsD.actionUnavailable,Toast.LENGTH_SHORT).show();
            return;
        }

        if(isStopped()){
            Toast.makeText(AppState.INSTANCE.getActivity(),ResourceIdsD.actionUnavailable,Toast.LENGTH_SHORT).show();
            return;
        }

        if(!controlsEnabled)return;

        final String fragmentTitle =(String)getResources().getText(ResourceIdsD.visualizationOptionsTitle);
        final String fragmentId =  "visualizationOptionsFragment";

        final String mode = "3";
        final String currentSurveyId = "";
        final String currentHeatMapId = String.valueOf(scanSession.getSnapshotsID());

        AppState.INSTANCE.getActivity().showVisualizationOptions(mode, fragmentTitle,fragmentId,currentSurveyId,currentHeatMapId);

    }

    /**
     * Starts a fresh heat-map computation for the current display mode: MapCreateIsolinesTask over
     * the triangulated scan points in a survey, HeatmapTask over routers and walls in planning.
     * Both run on AsyncTask's thread pool and report to heatMapListener, which is this fragment's
     * onCreateIsolines.
     */
    final void refreshHeatMap(boolean isTimerSurvey) {
        // When the heatmap is hidden (not stored as shown for the snapshot), the overlay is updated
        // and drawing is turned off, and no computation starts. Shown, its image goes over the plan
        // once computed (onCreateIsolines).
        originalVisible = scanSession.checkStoredShowVisualization();
        if(!scanSession.checkStoredShowVisualization()){
            updateHeatMapOverlay("refreshHeatMap hide");
            setCaptionsVisible(false, false);
            return;
        }
        else
            setCaptionsVisible(true, false);

        // Demo projects send no layer event.
        if (!scanSession.isDemoProject()) {
            sendLayerEvent(displayMode.getKey());

        }

        if (scanSession.isSurvey()) {

            loadNetworks(scanSession.getSnapshotsID());

            // The display mode's bounds go back to their defaults when they lie past the limit,
            // before the survey task reads them.
            normalizeSignalRange(displayMode);

            setInteractionEnabled(true);

            setPendingRefresh(false,"refreshHeatMap survey начали считать хитмап");

            heatMapNeedsUpdate=false;

            // The task gets the selected networks (getRouterMarkers, never null), the color scale
            // and the timer flag.
            heatMapTask = new com.lansatec.netspot.core.map.maploader.tasks.MapCreateIsolinesTask(scanSession, heatMapListener, mapView2, colorScale, getRouterMarkers(), displayMode, isTimerSurvey);
            heatMapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[0]);
        }
        else {

            loadNetworks(scanSession.getSnapshotsID());

            setInteractionEnabled(true);
            // Only the planning path turns the loading indicator on here; buildHeatmap turns it on
            // again from its own thread.
            setLoading(true, "refreshHeatMap");

            setPendingRefresh(false,"refreshHeatMap предиктив начали считать хитмап");

            heatMapNeedsUpdate=false;
            predictiveTask = new HeatmapTask(heatMapListener, displayMode);
            predictiveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Stops the aim image only when it currently holds an AnimatedVectorDrawable.
     * startAimAnimation and startSearchAnimation call this before they swap the drawable.
     */
    private void stopAimAnimation() {

        Drawable verticalDrawable = mapView.getAimImageView().getDrawable();
        if (verticalDrawable instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable animatable = (AnimatedVectorDrawable) verticalDrawable;
            animatable.stop();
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
			// Pages are numbered from 1 for SectionFragment, which subtracts 1 again for its size
			// index.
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

			// A position outside 0..3 has no title.
			return null;
		}
	}
    /**
     * Draws the computed heat map only when the last result had one (showHeatmap) and the snapshot
     * stores it as shown (originalVisible). The second argument is true in planning. Without an
     * overlay view nothing happens.
     */
    private void updateHeatMapOverlay(String tag) {
        HeatMapOverlayView heatMapOverlayView = mapView2.getHeatMapOverlayView();
        if (heatMapOverlayView != null) {
            final boolean showOriginal = showHeatmap && originalVisible;
            mapView2.updateHeatMap(showOriginal, !scanSession.isSurvey());
            heatMapOverlayView.refreshSkipAllDrawing(showHeatmap);
        }
    }

    /**
     * The Rect carries no geometry, only four indices into dataPoints. With C columns and cell
     * number n, left = n - C, top = n + 1 - C, right = n and bottom = n + 1, and computeSignalAt
     * subtracts 1 from each. With step 2, C = 10 and 5 rows, the point 5, 3 gives counts 3 and 2,
     * n = 3 + 2 * 10 = 23, and indices 12, 13, 22 and 23: two neighbouring cells and the two cells
     * one row earlier.
     */
    private Rect getCellRect(float left, float top) {

        float cellWidth = cellSize;
        float cellHeight = currentSection;

        // Calculate the index number using the two indexes by multiplying out the rows
        left = computeZoomSteps(left, false);
        top = computeZoomSteps(top, false);
        float horizontalTileIndex = left;
        float verticalTileIndex = top;
        // A count at or past the grid edge is held to the last row or column.
        if (top >= cellHeight)
            verticalTileIndex = cellHeight - 1;
        if (left >= cellWidth)
            horizontalTileIndex = cellWidth - 1;
        float tileIndex = horizontalTileIndex + (verticalTileIndex * cellWidth);
        int temp = (int) (tileIndex + 1);
        int right = (int) tileIndex;

        return new Rect((int) (right - cellWidth),
                (int) (temp - cellWidth),
                right,
                temp);
    }

    /**
     * Updates the signal readout at the map centre, but only in demo projects with an orientation
     * tracker. A survey interpolates the triangulation for the selected networks and shows -1000
     * outside the surveyed outline. Planning interpolates the predicted grid. A failed
     * interpolation leaves the readout unchanged.
     */
    private void updateSignalAtLocation(String source) {

        if (mapView2 != null && scanSession.isDemoProject() && orientationTracker != null) {
            GeoPoint mapPoint = getCurrentCenterPoint();

            if (scanSession.isSurvey()) {
                // -1000 marks a point outside the surveyed area
                if (!this.isPointInsidePath((float) mapPoint.getX(), (float) mapPoint.getY())) {
                    showSignalLabel(-1000, source);
                    return;
                }
                DelaunayMesh result = scanSession.getTriangulation();
                if(result!=null){
                    try {
                        double signalValue = result.interpolateValue(mapPoint, false, currentSettings, null, pathPoints, displayMode,false);
                        showSignalLabel(signalValue, source);
                    } catch (Exception E) {

                    }
                }
            } else {
                // No predicted grid yet means no readout.
                if (dataPoints == null || dataPoints.size() == 0)
                    return;
                double tempV = computeSignalAt(mapPoint, "");
                showSignalLabel(tempV, source);
            }
        }

    }

    /**
     * On the UI thread, moves the legend pointer along the legend bar in proportion to the value
     * and shows the value with its color on the map. A value of -1000 hides the pointer.
     */
    private  void showSignalLabel(final double v, String source){
        final DecimalFormat df = new DecimalFormat("#00");

        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                View mimg = (TextView) getView().findViewById(ViewIds.signalValueText);
                View mimg2 = (TextView) getView().findViewById(ViewIds.signalCaptionText);
                View leg1 = (LinearLayout) getView().findViewById(ViewIds.legendPointer);

                View leg2 = (LinearLayout) getView().findViewById(ViewIds.legendBar);
                if (leg1 != null && leg2 != null) {

                    // -1000 hides the pointer on the legend bar
                    if (v == -1000) {
                        mimg2.setAlpha(1);
                        mimg.setAlpha(1);
                    }

                    if (colorScale != null) {

                        if (v != -1000) {
                            float radius4dp = MiscUtils.dpToPx(4);
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) leg1.getLayoutParams();
                            if (layoutParams != null) {

                                int leg2Width = leg2.getWidth();

                                // The position within the display mode's range is clamped to 0..1.
                                // With a range of -90 to -30 and v = -60 it is 0.5, so on a 200 px
                                // bar the pointer's centre lands at 100 px.
                                double relative_to_colour = (v - displayMode.getMinValue()) / (double) (displayMode.getMaxValue() - displayMode.getMinValue());
                                if (relative_to_colour < 0)
                                    relative_to_colour = 0;
                                if (relative_to_colour > 1)
                                    relative_to_colour = 1;

                                float leftPosition = leg2Width * (float) relative_to_colour;
                                // The 4 dp pointer has to stay on the bar: past the right end it
                                // is pulled back by half its width plus 2 dp, and before the left
                                // end it is pushed to half its width.
                                if ((leftPosition - radius4dp / 2) + radius4dp > leg2Width) {
                                    leftPosition = leg2Width - radius4dp / 2 - MiscUtils.dpToPx(2);
                                }
                                if ((leftPosition - radius4dp / 2) < 0) {
                                    leftPosition = radius4dp / 2;
                                }

                                // The margin is the centre minus half the pointer width, so the
                                // pointer's centre lands on the computed position.
                                layoutParams.setMargins((int) (leftPosition - radius4dp / 2), 0, 0, 0);
                                leg1.setLayoutParams(layoutParams);
                            }
                        }
                        mapView.showLabel((int) v, colorScale.colorAt(v));
                    }

                    leg1.setVisibility(v == -1000 ? View.GONE : View.VISIBLE);
                }

            }
        });

    }
    /**
     * Resets the minimum to its default once the maximum lies above getMinLimit, and then resets
     * the maximum to its default once the minimum lies above it.
     */
    private void normalizeSignalRange(SignalMetric mapMode) {
        if (mapMode.getMaxValue() > mapMode.getMinLimit())
            mapMode.setMinValue(mapMode.getMinDefault());
        if (mapMode.getMinValue() > mapMode.getMinLimit())
            mapMode.setMaxValue(mapMode.getDefaultValue());
    }

    /**
     * Binds every layer to the current session and mapView2, so it must run after attachMapView. A
     * survey turns auto scan off and starts the marker import, whose completion
     * (onLoadMarkersComplete, stamped with scanDate) turns it on again. Planning hands the map to
     * the marker layer directly.
     */
    private void updateLayers() {
        this.scanDate = new Date();
        if(scanSession.isSurvey()) {

            setAutoScanEnabled(false);
            layerTask=markerRenderer.init(scanSession, mapView2, scanDate);
        }else{
                markerRenderer.setMapPredictive(scanSession,mapView2);
        }
        routeDataLoader.attach(scanSession, mapView2);

        heatMapView.setData(scanSession, mapView2);
        heatMapView.setRootView(mapView);
        calibrationView.setModel(scanSession);
        triangulationView.setMap(scanSession); triangulationView.setMapView(mapView2);

        if(scanSession.isSurvey()) {
            setCaptionsVisible(true, false);
            // The captions overlay of the new map view replaces the old one and is bound to the
            // session.
            apLayer = mapView2.getAPCaptionsOverlayView();
            apLayer.bind(scanSession, mapView2);
        }

        detailPanel.update(scanSession, mapView2);
    }

    /**
     * Redraws the old view's tiles and takes the view out of the frame. Before the first map view
     * exists the call throws, and the exception is ignored.
     */
    private void removeMapView() {
        try{
            mapView2.redrawTiles();
            mapView.removeView(mapView2);
        }catch (Exception e){

        }
    }

    /**
     * Brings the screen in line with the host's current map; lifecycle callbacks, step changes and
     * buttons call it. A different Map instance counts as a project switch and rebuilds the tile
     * view and overlays, while the same map only gets its heat map refreshed when needed. Panels,
     * progress, aim and calibration views are then laid out for the map's stage and kind, and the
     * hint and detail panel refreshed.
     */
    private void refreshMap(final String method) {
        lastSaveTime = System.nanoTime();

        // Lets goToNextStep ask the finish question again.
        mapReady = true;
        setLoading(false, "updateMapIfNecessary from " + method);

        Map newMap = mapRepository.getCurrentMap("updateMapIfNecessary");
        // Compared by reference, not equals(), so only a different Map instance counts as a
        // switch. A null map from the model never counts as one.
        boolean switchedProject = newMap != null && scanSession != newMap;

        // Leaving a planning map drops its selected wall and parks the plan cursor.
        if (switchedProject && scanSession != null && !scanSession.isSurvey()) {
            clearActiveWall("updateMapIfNecessary");
        }

        com.lansatec.netspot.AppState.INSTANCE.getActivity().log("updateMapIfNecessary() step #1, anotherMap = " + switchedProject);

        if (scanSession != null) {
            if (!scanSession.checkStoredShowVisualization()) {
                // With the heat map hidden, refreshHeatMap only updates the overlay and turns its
                // drawing off.
                scanning = false;
                refreshHeatMap(false);
            } else if (!switchedProject && !scanSession.isSurvey()) {
                // The plan shown again with its heat map: its walls and access points are loaded
                // (another plan's load refreshes it itself, WallRouterLoadTask).
                refreshHeatMap(false);
            }
        }
        // While the speed-test database is set, refreshing the same map sets the map's project
        // database again, but only if the map fragment is visible.
        if (!switchedProject && !DatabaseManager.getInstance().isNotSpeedtest()) {
            Fragment fragment = com.lansatec.netspot.AppState.INSTANCE.getActivity().getMapViewFragment();
            if (fragment != null && fragment.isVisible()) {
                DatabaseManager.getInstance().setDatabase(newMap.getName(), true, newMap.isSurvey(), "updateMapIfNecessary #1 same map");
            }
        }

        // switching to another layout if necessary
        if (switchedProject) {
            if (scanSession != null) {
                // The outgoing session is reset before the new project's database opens.
                scanSession.reset();
            }
            pinHeatPoint = false;

            updateUndoButton("updateMapIfNecessary");

            // The new project's database becomes the current one before loadSelectedNetworks below
            // reads from it.
            DatabaseManager.getInstance().setDatabase(newMap.getName(), true, newMap.isSurvey(), "updateMapIfNecessary #2 another map");

            isMapSwitched = com.lansatec.netspot.AppState.INSTANCE.getActivity().isChromebookProject(newMap.isSurvey());

            // A new map starts in mode 0: no calibration line (mode 1) and no plan editing (mode
            // 2).
            newMap.setMode(0);

            // The overlays are taken from the frame first, because setSurveyMap hands them to the
            // new tile view.
            heatMapView = mapView.getHeatMapView();
            mapView.getVisualizationView();
            calibrationView = mapView.getCalibrationRectangleView();
            triangulationView = mapView.getTriangulationView();

            if (detailPanel != null) {
                detailPanel.hide();
            }

            // true makes setSurveyMap build and attach a new tile view for this map.
            setSurveyMap(newMap, true);

            if (newMap.isSurvey()) {
                loadSelectedNetworks();
            }
            updateLayers();
        }

        // updating the menu each time the map changes
        showMapView();

        if (newMap == null) {
            return;
        }

        // The fragment registers as the new map's listener once per switch.
        if (switchedProject) {

            // if layout have changed
            newMap.addListener(this);
        }

        // Save the time when this map was used last time
        Date date = Calendar.getInstance().getTime();
        com.lansatec.netspot.AppState.INSTANCE.getActivity().updateTimeModifiedForProject(newMap, null, null, date, "updateMapIfNecessary");

        if (com.lansatec.netspot.AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }

        // Set the current map to the view
        if (mapView2 != null) {
            mapView2.setDarkLayerOverlayView(newMap);
        }

        // update the map check box
        CheckBox mapCheckBox = getView().findViewById(Ids.routerCheckbox);
        mapCheckBox.setChecked(newMap.isActiveScan());

        updateViewVisibility();

        // Find map views
        View predictiveContainer = getView().findViewById(Ids.predictiveContainer);
        final LinearLayout bottomPanel = getView().findViewById(Ids.bottomPanel);

        setCaptionsVisible(false, true);

        TextView progressTitle = getView().findViewById(Ids.progressLabel);
        ProgressBar progress = getView().findViewById(Ids.progressBar);

        // set the ability to calibrate (on tablets)
        if (com.lansatec.netspot.AppState.INSTANCE.getActivity().isTabletMode()) {
            if (scanSession.getProjectStage() != 1 && scanSession.getProjectStage() != 2) {
                mapView.getCalibrationOverlay().setEnabled(true);
            } else {
                mapView.getCalibrationOverlay().setEnabled(false);
            }
        }

        // change calibration icon depending on map type
        mapView.setAimImageViewIcon(scanSession.isSurvey()
                ? Drawables.iconAimSurvey
                : Drawables.iconAimPlanning);

        View predictiveLayout = mapView2.getPredictiveLayout();
        if (predictiveLayout != null) {
            predictiveLayout.setVisibility(!scanSession.isSurvey()
                    && scanSession.getProjectStage() >= 2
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
        // Stage 1: the plan is being set up, with a calibration line marked by taps
        // (onCalibrationTap); progress shows 25.
        if (scanSession.getProjectStage() == 1) {
            if (detailPanel == null || !detailPanel.isShowing()) {
                distanceIndicator.setActive(false);
                progress.setProgress(25);
                // Only when a detail panel exists does the end of this method refresh it.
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

            // The calibration overlay is hidden unless it is already showing.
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

        } else if (scanSession.getProjectStage() == 2) {
            // Stage 2 in planning: walls are being drawn, so the man views appear and progress
            // shows 50.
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

            // Stage 3 and up.
            if (mlayout != null)
                mlayout.setVisibility(View.GONE);
            if (mImageView != null)
                mImageView.setVisibility(View.GONE);

            // Planning redraws the active walls first.
            if (!scanSession.isSurvey()) {
                WallEditorView predictiveMap = mapView2.getPredictiveLayout();
                if (predictiveMap != null)
                    predictiveMap.refreshActiveWalls();
            }

            // Heat map hidden: measuring or editing, with the aim and the predictive container
            // visible and progress at 75.
            if (!scanSession.checkStoredShowVisualization()) {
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

                setSurveyMap(newMap, false);

            } else {
                // Heat map shown: the results layout with the bottom panel, the man aim and a
                // signal readout at the aim.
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

        // Planning regroups the router captions for the new layout.
        if (!scanSession.isSurvey())
            notifyRoutersChanged("updateMapIfNecessary from " + method);

        loadNetworks(scanSession.getSnapshotsID());

        if (switchedProject) {
            centerMapOnLayout(); // bring the entire map into view
        }

        // Stage-2 planning on a supported device uses the predictive zone layout; any other case
        // uses the regular one.
        if (scanSession != null && scanSession.getProjectStage() == 2 && !scanSession.isSurvey()
                && com.lansatec.netspot.AppState.INSTANCE.getActivity().isSupported()) {
            zoneLayout = getView().findViewById(Ids.zoneLayoutPredictive);
        } else {
            zoneLayout = getView().findViewById(Ids.zoneLayout);
        }
        if (zoneLayout != null) {
            zoneLayout.setOnClickListener(new PredictiveSyncClickListener(this));
        }

        // The tag ends in the method name and the switch flag, so refreshes from onStart or
        // onHiddenChanged without a switch give the two tags for which updateBottomHint2 leaves
        // the planning hint alone.
        updateBottomHint2("updateMapIfNecessary" + method + switchedProject);
        if (refreshMapViewNeeded) {
            refreshDetailPanel(switchedProject);
        }
    }

    /**
     * Opens the add dialog for a wall, window, door or rack on the plan view. A toast refuses
     * before the plan has a wall set or while loading is stopped, and restricted users get
     * nothing. Errors are logged.
     */
    private void addNewObject(final MaterialKinds object, final String className) {
        if (!isPredictiveReady() || isStopped()) {
            Toast.makeText(com.lansatec.netspot.AppState.INSTANCE.getActivity(), Strings.textFeatureUnavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (com.lansatec.netspot.AppState.INSTANCE.getActivity().isRestricted())
            return;
        try {
            WallEditDialog dialog = WallEditDialog.newInstance(mapView2.getPredictiveModel().getPlanView(), self, object, null);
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

        // Planning has no scan: the tap only clears the selection.
        if (!scanSession.isSurvey()) {
            resetOnPanEnd();
            return;
        }
        boolean wifiRequired = scanSession.isActiveScan();

        Scanner wifiManager = com.lansatec.netspot.AppState.INSTANCE.getWifiController();

        // Persistent wifi warning
        if (wifiRequired && !wifiManager.getWifiManager().isWifiEnabled()) {
            // The warning shows until the user picks Later. That sets showWifiWarning to false, so
            // later scans start without the dialog; it turns true again whenever Wi-Fi is on or
            // not required.
            if (showWifiWarning) {
                AlertDialog message = new AlertDialog.Builder(com.lansatec.netspot.AppState.INSTANCE.getActivity(), com.lansatec.netspot.AppState.INSTANCE.getActivity().getThemeResId())
                        .setMessage(Strings.textWifiDisabled)
                        .setPositiveButton(Strings.textEnableWifi, (dialog, which) -> com.lansatec.netspot.AppState.INSTANCE.getActivity().activateWiFi())
                        .setNegativeButton(Strings.textLater, (dialog, which) -> {
                            showWifiWarning = false;
                            startScan(); // even if wifi is off
                        })
                        .show();
                com.lansatec.netspot.AppState.INSTANCE.getActivity().setAlertDialog(message);
            } else {
                startScan(); // even if wifi is off
            }
        } else {
            showWifiWarning = true;
            startScan();
        }
    }

    /**
     * Invalidates every marker's router view, making it visible only while no snackbar is showing.
     */
    private void updateRouterViews() {

        List<MarkerGson.Marker> markers = scanSession.getMarkers();
        if (markers.size() > 0) {
            for (MarkerGson.Marker marker : markers) {
                View view = marker.getRouterView();
                if (view != null) {
                    if (com.lansatec.netspot.AppState.INSTANCE.getActivity().getSnackbar() == null)
                        view.setVisibility(View.VISIBLE);
                    view.invalidate();
                }
            }
        }
    }

    /**
     * Never returns null: a new empty list comes back until loadSelectedNetworks fills pathPoints.
     */
    private synchronized List getRouterMarkers() {
        if (pathPoints == null) {
            return new ArrayList<MarkerGson.Marker>();
        } else
            return pathPoints;
    }

    /**
     * Called when 'Done' button has been pressed.
     */
    private void onDoneClick() {
        // Ignored while scanning, while a planning router is being moved, and while there are no
        // measurements (hasMeasurements).
        if (isScanning() || !scanSession.isSurvey() && getSelectedRouter() != null || !hasMeasurements("buttonDoneClick"))
            return;

        // save wall
        saveWallPreview("buttonDoneClick");

        // logEvent
        if (!scanSession.isDemoProject() && !scanSession.isSurvey()) {
            boolean syncButtonShown = com.lansatec.netspot.AppState.INSTANCE.getActivity().isEventLogged(scanSession, SurveyStep.planning_AddRouterDone);
            if (!syncButtonShown) {
                com.lansatec.netspot.AppState.INSTANCE.getActivity().logSimpleEvent("planning_AddRouterDone");
            }
        }

        // Unless checkIosPurchase reports true, the snapshot is stored as ready and as shown.
        if (!com.lansatec.netspot.AppState.INSTANCE.getActivity().checkIosPurchase(scanSession.isSurvey())) {
            scanSession.updateStoredReadyForVisualization(true, scanSession.getSnapshotsID());
            scanSession.updateStoredShowVisualization(true, scanSession.getSnapshotsID(), "Done \u0432 \u0441\u0443\u0440\u0432\u0435\u0435");
        }

        if (!scanSession.isDemoProject()) {
            if (scanSession.isSurvey()) {
                com.lansatec.netspot.AppState.INSTANCE.getActivity().logSimpleEvent("survey_press_done");
            }

            if (scanSession != null && scanSession.isSurvey() && scanSession.getMarkers() != null) {
                int scanPointsCount = scanSession.getMarkers().size();

                // Point-count events: 3 to 5 points, or more than 5; fewer than 3 logs nothing
                // here.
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

        com.lansatec.netspot.AppState.INSTANCE.getActivity().setToolbarTitle(scanSession.getName(), true, "setCalibrationToolbarMode");
        com.lansatec.netspot.AppState.INSTANCE.getActivity().getProjectInformation(true);
    }

    /**
     * Enables navigation. item is 1 or 2, so the second call also passes true. Coming back from
     * the information screen with the same stage and show flag as saved picks item 2, and any
     * change marks editingObject.
     */
    private void showMapView() {
        if (scanSession == null)
            return;

        // Update menu
        MainActivity activity = com.lansatec.netspot.AppState.INSTANCE.getActivity();
        int item = 1;
        activity.setNavigationState(true, "showMapViewFragment");
        if (!dataLoaded) {
            if (pendingLabel != null && pendingLabel.equalsIgnoreCase("mapInformationFragment")) {
                if (!editingObject && lastMapType == scanSession.getProjectStage() && addingObject == scanSession.checkStoredShowVisualization())
                    item = 2;
                else {
                    editingObject = true;
                }
            }
        }
        com.lansatec.netspot.AppState.INSTANCE.getActivity().setNavigationState(item > 0, "showMapViewFragment");
    }

    /**
     * Two points match when they lie within 0.01 in both axes, for example 1.000, 2.000 and 1.005,
     * 1.995.
     */
    private boolean isSamePoint(AccessPoint p1, AccessPoint p2) {
        return Math.abs(p1.getPosX() - p2.getPosX()) < 0.01 &&
                Math.abs(p1.getPosY() - p2.getPosY()) < 0.01;
    }

    /**
     * Saves a square preview of the plan's walls as walls.png under the app directory, the project
     * name, Android and the zone. It runs only for planning at stage 2 and up, with walls, a
     * visible legend and no stop. At stage 3 and up an existing file is kept, and router diagrams
     * are hidden from the capture.
     */
    private void saveWallPreview(String funcName) {
        if (!legendVisible || scanSession.isSurvey() || scanSession.getProjectStage() < 2 || !isPredictiveReady() || isStopped()) {
            return;
        }
        ViewGroup wall = mapView2.getPredictiveLayout();
        if (wall == null)
            return;
        String fileName = MapLoader.DEFAULT_APP_DIR_PATH + scanSession.getName() + File.separator + "Android" + File.separator + scanSession.getZoneName() + File.separator + "walls.png";
        if (scanSession.getProjectStage() > 2) {
            if (new File(fileName).exists())
                return;
            int markerCount = wall.getChildCount();
            for (int j = 0; j < markerCount; j++) {
                View view = wall.getChildAt(j);

                // hide other markers from preview
                if (view instanceof RouterDiagramView) {
                    if (view.getVisibility() == View.VISIBLE) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
        // The active wall is cleared and the plan cursor moved off screen before the view is
        // captured.
        clearActiveWall("saveWallPreview");
        Bitmap capture = FileUtils.loadBitmapFromView(wall);
        if (capture != null) {
            int side = scanSession.getPreviewSize();
            if (side > 0) {
                String dataDir = scanSession.getZoneName();
                int surveyCount = dataDir != null ? com.lansatec.netspot.AppState.INSTANCE.getActivity().getWallRoutersCountInTable(dataDir, -1) : 0;
                // Written only while the zone has routers stored; otherwise an old preview is
                // deleted.
                if (surveyCount > 0) {
                    FileUtils.saveBitmapToFile(MiscUtils.fitBitmap(capture, side, side, true), fileName);
                } else {
                    new File(fileName).delete();
                }
            }
        }
        com.lansatec.netspot.AppState.INSTANCE.getActivity().updateMapZonesFragmentAdapter(com.lansatec.netspot.AppState.INSTANCE.getActivity().getMapInformationFragment(), "saveWallPreview");
    }

    /**
     * Asks for feedback once a new project has been created
     */
    final void checkNewProjectFeedback() {

        if (com.lansatec.netspot.AppState.INSTANCE.getActivity().isNotMdm()
                && !scanSession.isDemoProject()
                && com.lansatec.netspot.AppState.INSTANCE.getActivity().isFeedbackDialogDue("checkNewProjectVisualizationAndResumScanForFeedback")
                && com.lansatec.netspot.AppState.INSTANCE.getActivity().getMode() == 3) {
            // ask for feedback after project has created
            DataFeedback feedback = com.lansatec.netspot.AppState.INSTANCE.getSettings().getFeedbackCount();
            int currentSessionCount = com.lansatec.netspot.AppState.INSTANCE.getSettings().getAppStartCountTotal();
            DataFeedback.DataPart part = feedback.getNewProject();
            // The part's counters restart from the current app start count.
            part.currentSession = currentSessionCount;
            part.countRun = 0;
            com.lansatec.netspot.AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    com.lansatec.netspot.AppState.INSTANCE.getActivity().showAskFeedback(feedback, part);
                }
            });
        }
    }

    /**
     * Mode 0 shows the start text for a survey or for planning, mode 1 the stop state and mode 2
     * the wait state. The tag set here is what the button's click listener reads. Other modes
     * change nothing.
     */
    private void updateStartButton(int mode) {
        View view = getView();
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
    private GeoPoint getCurrentCenterPoint() {
        // Scroll plus half the view minus the offset is the view centre in scaled content pixels.
        // The translater turns it into a 0..1 fraction, and multiplying by the plan size in pixels
        // gives plan pixels, for example 0.25 of 2000 px gives 500 px.
        float screenX = mapView2.getScrollX() + mapView2.getWidth() / 2f - mapView2.getOffsetX();
        float screenY = mapView2.getScrollY() + mapView2.getHeight() / 2f - mapView2.getOffsetY();
        double relX = coordinateTranslater.fractionToX(screenX, mapView2.getScale());
        double relY = coordinateTranslater.fractionToY(screenY, mapView2.getScale());
        // convert to surface coordinates
        double pixelX = relX * scanSession.getWidthPx();
        double pixelY = relY * scanSession.getHeightPx();
        return new GeoPoint(pixelX, pixelY);
    }

    /**
     * Each existing heat point at the same spot (isSamePoint) is pinned, and the new point is
     * highlighted and given that point's channel plus one.
     */
    private synchronized void markNearbyPoints(AccessPoint scanPoint) {
        for (AccessPoint heatPoint : (List<AccessPoint>) heatPoints) {
            if (isSamePoint(scanPoint, heatPoint)) {
                heatPoint.setPinned(true);
                scanPoint.setHighlighted(true);
                scanPoint.setChannel(heatPoint.getChannel() + 1);
            }
        }
    }

    /**
     * Builds a Region from the outer visualization path, clipped to its bounds, and tests the
     * point truncated to whole pixels. With no outline the point counts as outside.
     */
    private boolean isPointInsidePath(float relX, float relY) {
        Path outline = scanSession.getVisualizationOuterPath();
        if (outline == null)
            return false;
        Region region = new Region();
        RectF bounds = new RectF();
        outline.computeBounds(bounds, true);
        region.setPath(outline, new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom));
        return region.contains((int)relX, (int)relY);
    }

    /**
     * True only when a plan view exists and hasWallSet reports a wall set.
     */
    final boolean isPredictiveReady() {
        PredictiveLoader predictive = mapView2.getPredictiveModel();
        if (predictive != null) {
            WallEditorView predictionMap = predictive.getPlanView();
            if (predictionMap != null)
                return predictionMap.hasWallSet();
        }
        return false;
    }

    /*
     * Interpolate signal level for requested coordinates
     */
    private double computeSignalAt(GeoPoint pt, String source) {
        // A failure anywhere below returns this starting value, the mode's maximum.
        double results = displayMode.getMaxValue();
        try {
            // Plan pixels become meters as pixels / 100 * px2centimeter ratio, so 500 px at 2 cm
            // per pixel gives 10 m. Both coordinates are then clamped to the plan size in meters.
            float relX = (float)pt.getX() / 100f * scanSession.getPx2centimeterRatio();
            float relY = (float)pt.getY() / 100f * scanSession.getPx2centimeterRatio();
            float maxX = scanSession.getWidthPx() / 100f * scanSession.getPx2centimeterRatio();
            float maxY = scanSession.getHeightPx() / 100f * scanSession.getPx2centimeterRatio();
            // clamp to the map bounds
            if (relX > maxX)
                relX = maxX;
            if (relX < 0)
                relX = 0;
            if (relY > maxY)
                relY = maxY;
            if (relY < 0)
                relY = 0;

            // The four cells around the point (see getCellRect) are read with the requested
            // network's values.
            Rect cell = getCellRect(relX, relY);
            // get corner points
            GeoPoint q1 = getHeatPoint(cell.left - 1, displayMode, source);
            GeoPoint q2 = getHeatPoint(cell.top - 1, displayMode, source);
            GeoPoint q3 = getHeatPoint(cell.right - 1, displayMode, source);
            GeoPoint q4 = getHeatPoint(cell.bottom - 1, displayMode, source);
            GeoPoint t = new GeoPoint(relX, relY, 0.0, false, null, null);
            // Interpolates in triangle q1, q2, q3 when the point passes isQuadrilateralValid for
            // it, otherwise in q4, q2, q3; when neither passes, the start value stays.
            if (isQuadrilateralValid(t, q1, q2, q3)) {
                results = DelaunayMesh.interpolate(q1, q2, q3, t, false, results);
            } else if (isQuadrilateralValid(t, q4, q2, q3)) {
                results = DelaunayMesh.interpolate(q4, q2, q3, t, false, results);
            }
            // Rounded to 4 decimals.
            results = GeoPoint.round(results, 4);
            if (results < displayMode.getMaxValue()) {
                return displayMode.getMaxValue(); // cap to range
            }
            if (results > displayMode.getMinValue()) {
                return displayMode.getMinValue(); // cap to range
            }
        } catch (Exception e) {
            // ignore
        }
        return results;
    }

    /**
     * Mode 0 hides the aim hint and sets hint mode 2. Modes 1 to 3 show it with the same hint
     * mode. Any other value does nothing.
     */
    private void setAimImageHint(int mHintImageViewMode, String className) {
        switch (mHintImageViewMode) {
            case 0:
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

    /**
     * Clears the active wall and moves the predictive cursor off screen.
     *
     * @param tag Source of the request, added to the marker update message.
     */
    private void clearActiveWall(String tag) {

        activeWall = null;
        updateMarkerViews(null, "clearActiveWall from " + tag);
        if (mapView2 != null)
            if (mapView2.getPredictiveModel() != null && mapView2.getPredictiveModel().getPlanView() != null) {
                mapView2.getPredictiveModel().getPlanView().setCenter(-100, -100);
            }

    }


    /**
     * Records the planning statistic when needed and moves the survey to the next step.
     *
     * @param fromInteracator selects which planning statistic is recorded.
     */
    final void goToNextStep(boolean fromInteracator) {
        MiscUtils.hideKeyboard();
        if (!scanSession.isDemoProject() && !scanSession.isSurvey()) {

            if (scanSession.getProjectStage() == 2)
                if (fromInteracator) {
                    if (!AppState.INSTANCE.getActivity().isEventLogged(scanSession, SurveyStep.planning_continueWithoutElement))
                        AppState.INSTANCE.getActivity().logSimpleEvent("planning_continueWithoutElement");
                } else {
                    if (!AppState.INSTANCE.getActivity().isEventLogged(scanSession, SurveyStep.planning_continueWithElement))
                        AppState.INSTANCE.getActivity().logSimpleEvent("planning_continueWithElement");
                }

        }
        // Default radius when there is no calibration rectangle.
        int mRadius = 500;


        if (calibrationView != null) {
            mRadius = calibrationView.getRadius();
        }

        saveWallPreview("goButtonNext");

        // The ratio of the line marked at stage 1 (mode 1); else the map's own (a blank layout's size).
        AppState.INSTANCE.getActivity().onCalibrated(scanSession, scanSession.getProjectStage() + 1, scanSession.getMode() == 1 ? mapView.getCalibrationOverlay().getPx2centimeterRatio() : scanSession.getPx2centimeterRatio(), mRadius, scanSession.getZoneName(), scanSession.getSnapshotName(), "", -1);

        if (scanSession.getMode() == 1) {
            // the calibration is taken: its overlay and line go
            mapView.getCalibrationOverlay().finishCalibration();
            scanSession.setMode(0);
        }

        // onCalibrated is given the next stage number. The step recorded here, refreshMap and
        // refreshConfiguration all read the map's stage after that call.
        setCurrentStep(scanSession.getProjectStage());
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
        float r = coordinateTranslater.xToFractionScaled(x, mapView2.getScale());
        return r;
    }

    /**
     * Update layout parameters based on the connection status.
     */
    private void updateLayoutParams() {

        int connectionStatus = MiscUtils.getOrientation();
        LinearLayout f = getView().findViewById(ViewIds.bottomPanel);
        if (f != null) {
            // The bottom panel is 550 dp wide on tablets, in landscape or for orientation value 2,
            // and full width otherwise.
            boolean isWideLayout = AppState.INSTANCE.getActivity().isTabletMode() ||
                    AppState.INSTANCE.getActivity().isLandscapeMode() ||
                    (connectionStatus == 2);

            LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(
                    isWideLayout ? (int) MiscUtils.dpToPx(550) : ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            f.setLayoutParams(fl);
        }
    }


    // Convert decimal to hex function
    private static String toHexByte(int decimal) {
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

        // Runs only for survey maps, and not while the activity is already scanning.
        if (scanSession.isSurvey() && !AppState.INSTANCE.getActivity().isScanning()) {

            // With Wi-Fi off it is switched on, and the user presses start again.
            if (!AppState.INSTANCE.getActivity().isWifiEnabled()) {

                AppState.INSTANCE.getActivity().activateWiFi();
                return;
            }

            HeatMapOverlayView triangulationView = mapView2.getHeatMapOverlayView();
            if (triangulationView != null) {
                triangulationView.setLastCenterPointX("goScan");
            }


            if (!isScanning()) {

                // isBusy becomes true, which blocks the aim button, the back step and the
                // subscription prompt until goToNextStep clears it.
                setStopped(true);


                setLoading(true, "startScan");

                autoCenter = true;

                // A placeholder marker off the map at -100, -100 takes the measurement. If it
                // cannot be added, the busy and loading states are undone.
                loadingView = markerRenderer.addNewMarker(null, -100, -100);
                if (loadingView == null) {
                    setStopped(false);
                    setLoading(false, "startScan");
                    return;
                }


                AppState.INSTANCE.getActivity().setScanMode(false, false, "before goScan");

                AppState.INSTANCE.getActivity().setScanMode(true, false, "goScan");
                // Touch stays off until goToNextStep turns it on again.
                getMapView().setTouchEventsEnable(false);
                AppState.INSTANCE.getActivity().closeOptionsMenuGlobal();
                setAimImageHint(2, "goScan");
                updateUndoButton("goScan");
                updateStartButton(1);
                resetScanState();
                // The previous speed result is cleared before the test starts; onResultReady or
                // onError follows.
                overlayConfig = null;

                SpeedTestFragment.startTestTask(this, scanSession);

            }
        }
    }

    /**
     * Builds a point from a predicted cell. The index is clamped into range, so -1 gives 0 and
     * size gives size - 1. The value is the cell's combined signal or SIR; when a name is given,
     * the matching network's own value replaces it. An empty dataPoints throws, which
     * computeSignalAt catches.
     */
    private GeoPoint getHeatPoint(int index, SignalMetric mode, String name) {

        int i = index;
        if (index >= dataPoints.size()) {
            i = dataPoints.size() - 1;
        } else if (index < 0) {
            i = 0;
        }


        GeoPoint point = new GeoPoint(((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getX(),

                ((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getY(),
                (mode == SignalMetric.SIGNAL ? ((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getSignal() : ((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getSir())
                , false, null, null);
        if (name.trim().length() > 0) {
            // primeiro achar
            for (int j = 0; j < ((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getDataPointArrayList().size(); j++) {
                if (getItemName(((Heatmap.DataPointCompact) ((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getDataPointArrayList().get(j)).getID()).equalsIgnoreCase(name)) {

                    point.setValue((mode == SignalMetric.SIGNAL ? ((Heatmap.DataPointCompact) ((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getDataPointArrayList().get(j)).getSignal() : ((Heatmap.DataPointCompact) ((Heatmap.DataPointCalculatedCompact) dataPoints.get(i)).getDataPointArrayList().get(j)).getSir()));
                    return point;
                }
            }
        }
        return point;

    }

    private void notifyOnUiThread(boolean surveyShow) {
        AppState.INSTANCE.getActivity().runOnUiThread(new VisualizationStartRunnable(this, surveyShow));
    }

    /**
     * Records the stage and show flag that showMapView compares against, and clears editingObject.
     */
    private void saveSurveyState(String tag) {
        // state of current survey
        lastMapType = scanSession != null ? scanSession.getProjectStage() : -1;
        addingObject = scanSession != null ? scanSession.checkStoredShowVisualization() : false;
        editingObject = false;
    }


    /**
     * Undoes the last marker change on the map.
     *
     * @param fromInteractor when {@code true}, nothing is undone in survey mode while scanning.
     */
    private void undoLastMarker(boolean fromInteractor) {
        // Nothing is undone while a pan is still running or while a router is being moved.
        if (!mapView.getPanEndStatus()) return;

        if (getSelectedRouter() != null) {
            return;
        }

        if (!scanSession.isSurvey()) {

            // Planning: the last router marker is replaced by a fresh copy, then the undo button
            // and the captions are updated.
            duplicateRouter();
            updateUndoButton("doUndo");
            notifyRoutersChanged("doUndo");
            return;
        }

        if (fromInteractor && isScanning())
            return;

        MovableMarker m = getCurrentRouter();


        if (m == null) {
            return;
        }

        MarkerGson.Marker measurement = m.getMarker();
        if (measurement == null) return;
        // From goToNextStep a marker with a positive id is kept. A negated id (advanceStep's wrong
        // marker, for example -5) is made positive again (5) before removal.
        if (scanSession.isSurvey() && !fromInteractor) {
            if (measurement.markerID > 0) return;
            else
                measurement.markerID = measurement.markerID * -1;
        }
        // The marker is removed from the view first, then from the map data; refreshUndo then
        // updates the undo info and the button.
        MarkerApiKt.removeMarker(mapView2, m);
        MapLoader.getInstance().deleteMarker(scanSession, measurement);

        refreshUndo(m);

        HeatMapOverlayView triangulationView = mapView2.getHeatMapOverlayView();
        if (triangulationView != null) {
            triangulationView.refresh(false, "undoLastMarker");
        }
    }


    /**
     * Replaces the last router marker on the planned map with a fresh copy of it.
     */
    private void duplicateRouter() {
        // Takes the session's last marker, removes its map view, refreshes the undo info and finds
        // the marker again by its router id (0 without a router). Nothing happens when either
        // lookup fails.
        MovableMarker mM = scanSession.getLastMarker();
        if (mM == null) return;
        int mID;
        if (mM.getRouter() != null)
            mID = mM.getRouter().getId();
        else
            mID = 0;
        deleteRouterMap(mM);
        scanSession.refreshUndoInfo(mM);
        mM = scanSession.getMarkerByRouterId(mID);
        if (mM == null) return;
        // Plan size in meters is pixels * px2centimeter ratio / 100, so 2000 px at 2 cm gives 40
        // m, and a marker at fraction 0.25 sits at 10 m.
        double mX = (double) scanSession.getWidthPx() * scanSession.getPx2centimeterRatio() / 100, mY = (double) scanSession.getHeightPx() * scanSession.getPx2centimeterRatio() / 100;
        MarkerGson.Marker marker = mM.getMarker();

        mM.getMarker().lon = mM.getRelativeX();
        mM.getMarker().lat = mM.getRelativeY();
        mX = mX * marker.lon;
        mY = mY * marker.lat;

        // adjust marker parameters
        RouterInfo ap = null;
        boolean rssiEnabled = true;

        // The active state comes from the old router view, so the copy keeps it.
        ap = marker.getRouterView() instanceof RouterDiagramView ? ((RouterDiagramView) marker.getRouterView()).getRouter() : null;
        if (ap != null) {
            rssiEnabled = ap.isActive();
        }

        ap = getRouterInfo(mM);

        // Each network of the copy gets a zero timestamp and its hidden flag set to that active
        // state.
        ArrayList rssi = ap.getScanResults();
        for (Object o : rssi) {
            RouterInfo.ScanResult rs = (RouterInfo.ScanResult) o;
            if (rs != null) {
                rs.setTimestamp(0L);
                rs.setHidden(rssiEnabled);
            }
        }
        ap.setActive(rssiEnabled);
        ap.setLabel("");
        Point3 loc = new Point3(mX, mY);
        ap.setLocation(loc);

        ap.setDiagramX((float) mX);
        ap.setDiagramY((float) mY);

        mM.invalidate();
        mM.requestLayout();

        scanSession.addMarker(marker);

        // A new diagram view is added to the plan at the router's position and tied to the marker.
        RouterDiagramView apView = new RouterDiagramView(appContext, ap, true, mapView2.getPredictiveModel().getHost());

        marker.setRouterView(mapView2.getPredictiveModel().getPlanView().addFloorViewAt(apView, ap.getDiagramX(), ap.getDiagramY(), -.5f, -.5f));

        MarkerApiKt.addMarker(mapView2, mM, mM.getRelativeX(), mM.getRelativeY(), -.5f, -.5f, 0, 0, String.valueOf(mM.getTag()));

        routers.add(ap);
        // If the router cannot be saved, a 10 s snackbar shows and its map view is removed again.
        if (!saveRouter(ap)) {
            AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.routerSaveFailed)), 10000, true, false);
            deleteRouterMap(mM);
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
                        // Acts only on the first two layout passes, and only while attempts is at
                        // least layoutAttempts; otherwise the listener is removed and a new layout
                        // requested.
                        if ((maxPasses >= layoutAttempts) && passes <= 2) {
                            // Both width and height differ from the old size: the toolbar comes
                            // back, an overlay fragment is closed, the map scrolls to the centre
                            // marker and the listener is removed.
                            if (mapView2.getHeight() != withHeight &&
                                    mapView2.getWidth() != withWidth) {
                                AppState.INSTANCE.getActivity().refreshOptionIcons();
                                AppState.INSTANCE.getActivity().setToolbarVisible(true);

                                final Fragment fragment = AppState.INSTANCE
                                        .getActivity().getOverlayFragment();
                                if (fragment != null &&
                                        fragment.isVisible()) {

                                    AppState.INSTANCE.getActivity()
                                            .closeOverlayFragment("MapViewFragment");
                                }

                                HeatMapOverlayView triangulationView = mapView2.getHeatMapOverlayView();

                                if (markerRenderer != null &&
                                        triangulationView != null &&
                                        centerMarker != null) {


                                    MarkerApiKt.moveToMarker(mapView2, centerMarker, false, 0);

                                }
                                if (panning) {
                                    panning = false;
                                }

                                mapView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);

                                int w = mapView2.getWidth();
                                int h = mapView2.getHeight();


                            } else {
                                // Width or height unchanged: panning is flagged, the map scrolls
                                // to the centre marker and the listener is removed.
                                panning = true;

                                if (centerMarker != null) {
                                    MarkerApiKt.moveToMarker(mapView2, centerMarker, false, 0);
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

    /**
     * Logs first_survey_done (launch, from Done) or first_survey_close (back step) for a real
     * survey with measurements, and only while readySurveyForStat is not yet logged for it.
     */
    private void markFirstSurveyDone(final Map data, final boolean launch) {
        if (!AppState.INSTANCE.getActivity().isFinishing() &&
                data.isSurvey() && !data.isDemoProject()) {

            if (hasMeasurements("setFirstSurveyDone")) {
                if (!AppState.INSTANCE.getActivity().isEventLogged(data, SurveyStep.readySurveyForStat))
                    AppState.INSTANCE.getActivity().logSimpleEvent(launch ? "first_survey_done" : "first_survey_close");
            }
        }
    }

    /**
     * A survey has measurements once its triangulation is defined. Planning needs at least one
     * enabled network on an active router (countVisibleAps(false)). The tag is not used.
     */
    private boolean hasMeasurements(String tag) {
        return (scanSession.isSurvey() ? scanSession.areTriangulationDefined() :
                (routers != null && routers.size() > 0 && countVisibleAps(false) > 0));

    }


    /**
     * Shows the export state, then runs the export on a later UI pass.
     */
    private void exportHeatMapAsPng() {
        setLoading(true, "exportHeatMapPng start");
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The export runs in a later UI pass, 1 ms after the loading indicator is
                // requested.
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
     * Sets the map title; without a license it also adds an upgrade note with the product's name highlighted.
     *
     * @param mapLabel Title view to update.
     */
    private void setBrandedTitle(TextView mapLabel) {
        if (mapLabel == null) return;
        // With a subscription or a pro license the title is plain; otherwise an upgrade note and
        // the product name follow, and the name is colored.
        if (AppState.INSTANCE.getActivity().checkSubscription() ||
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
            String product = AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.upgradeProduct).toString();
            String main = AppState.INSTANCE.getActivity().getResources().getText(scanSession.isSurvey() ? ResourceIdsD.surveyTitle :
                    ResourceIdsD.planningTitle) + " " +
                    AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.upgradeNote) + " " +
                    product;
            // The highlighted phrase is the product's name, which the combined text ends with.
            String txtTail = main.substring(0, main.indexOf(product));
            // For example, with title Planning, note available in and product X, main reads
            // Planning available in X; txtTail is everything before X, and the span covers X.
            String txtMain = txtTail + product + main.substring(main.indexOf(product) + product.length()
                    , main.length());
            int _color = AppState.INSTANCE.getActivity().getColor(ColorIds.highlight);
            Spannable sb = new SpannableString(txtMain);
            sb.setSpan(new ForegroundColorSpan(_color), txtTail.length(), txtTail.length() + product.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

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
            // The predictive exporter is used only for planning at stage 3 with the heat map
            // shown; the survey exporter otherwise.
            return ModuleFactory.createModule((
                    (!scanSession.isSurvey() && scanSession.getProjectStage() == 3
                            && scanSession.checkStoredShowVisualization()) ?
                            ModuleType.MODULE_PREDICTIVE :
                            ModuleType.MODULE_SURVEY)

                    .getLabel(), getContext()).export(getScanSession(), getMapView());
        } catch (IllegalArgumentException ex) {
            Log.e("Error export: ", ex.getMessage(), ex);
            return true;
        }
    }

    /**
     * Same as exportHeatMapAsPng, without turning the loading indicator on.
     */
    private void exportMapDelayed() {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
    private void setSurveyMap(Map mapData, boolean viewIsAvailable) {


        if (!viewIsAvailable)
            return;


        // The session is switched first, because saveSurveyState and updateStartButton read it.
        scanSession = mapData;
        saveSurveyState("setMapMapView");
        updateStartButton(0);

        // create new mapView
        MapViewExtended mapView = new MapViewExtended(appContext, this);

        // The color scale and the marker-mode renderer are new for each map view and go into its
        // configuration.
        colorScale = new HeatmapOverlay(
                appContext);
        colorScale.attach(scanSession,
                mapView
        );

        legendRenderer = new MarkersModeExtended(
                appContext);
        // Touch state carries over from the previous view; the first view allows touch.
        mapView.setTouchEventsEnable(mapView2 != null ? mapView2.getTouchEventsEnable() : true);
        if (scanSession.isSurvey())
            mapView.enableSurveyMode();

        File mapFile = scanSession.getTilesDir();

        // Planning can zoom ten times deeper than a survey.
        float maxScale = scanSession.isSurvey() ? 10 : 100;

        // One zoom level of 256 px tiles covering the plan's full pixel size. The start scale of
        // 0.0001 lies below any real minimum, so the view opens at the smallest scale that
        // MinimumScaleMode.FILL allows.
        MapViewConfiguration mapImageLayer = new MapViewConfiguration(
                1,
                scanSession.getWidthPx(),
                scanSession.getHeightPx(),
                256,
                new TileStreamSource() {
                    @Override
                    public InputStream openStream(int fileZoomLevel, int x, int y) {
                        try {
                            // Tiles live under the tiles directory as level/x/y.jpg, for example
                            // 0/3/2.jpg. While the plan is hidden no stream is given, and a
                            // missing file gives none either.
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
                .setMaxScale(maxScale).setMinimumScaleMode(
                        MinimumScaleMode.FILL)
                .setStartScale(0.0001f);
        mapImageLayer.setTileOptions(
                AppState.INSTANCE.getActivity().getTileOptions());
        mapView.configure(mapImageLayer);

        // Set the max scale
        mapView.setMaxScale(maxScale);
        // Set the boundaries of the anchor coordinates

        mapView.defineBounds(0.0, 0.0, 1.0, 1.0);

        if (mapView.getAPCaptionsOverlayView() != null) {
            mapView.addView(mapView.getAPCaptionsOverlayView());
        }


        mapView.setMap(mapData);


        mapView.setHeatMapView(heatMapView);
        mapView.setCalibrationRectangleView(calibrationView);
        mapView.setTriangulationView(triangulationView);


        mapView.setBackgroundColor(AppState.INSTANCE.getActivity().getColor(com.lansatec.netspot.R.color.surveymap_map_background));


        // detach the position view and the center marker from their parents
        try {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        } catch (Exception ex) {
        }
        try {
            ((ViewGroup) centerMarker.getParent()).removeView(centerMarker);
        } catch (Exception ex) {
        }
        // The old view leaves the frame before the new one takes child index 0.
        removeMapView();
        attachMapView(mapView);


        // When sortMode is SNR on a planning map, the visualization type is forced to signal.
        if (scanSession != null && !scanSession.isSurvey() &&
                sortMode == SignalMetric.SNR)
            setVisualizationType(SignalMetric.SIGNAL, true);


        updateSnapshotView("setMapMapView step #1");

        // The position marker sits at 0.8, 0.8 and the centre marker at 0, 0; the -0.5 anchors
        // centre both views on their points.
        MarkerApiKt.addMarker(mapView2, rootView, .8, .8, -.5f, -.5f, 0, 0, "position");


        // set center marker
        MarkerApiKt.addMarker(mapView2, centerMarker, 0, 0, -.5f, -.5f, 0, 0, "center");
    }

    /**
     * Makes the view current, takes its translator and inserts it under the frame's other children
     * (index 0). The fragment then receives its taps and gestures.
     */
    private void attachMapView(MapViewExtended mapView) {
        mapView2 = mapView;
        coordinateTranslater = mapView2.getCoordinateTranslater();

        this.mapView2.setId(ViewIds.mapContent);
        this.mapView2.setSaveEnabled(true);

        this.mapView.addView(this.mapView2, 0);

        this.mapView.setMapView(this.mapView2);

        // Link the view to the map
        this.mapView.setMap(scanSession);

        mapView2.setSingleTapListener(this);
        mapView2.addGestureListener(this);
    }

    @Override
    public void onMapScaleChanged(double scale) {
    }

    /**
     * True while isRefreshing is set, which setLoading also sets, so loading counts as scanning
     * here.
     */
    public synchronized boolean isScanning() {
        return isRefreshing;
    }

    /**
     * Rebuilds overlayItems for a snapshot. Planning lists every network of every router, sorted
     * by SSID ignoring case; without routers the list stays empty. A survey reads the snapshot's
     * networks from the database, one entry per BSSID.
     */
    public synchronized void loadNetworks(final long snapId) {
        if (overlayItems != null) {
            overlayItems.clear();
        } else {
            overlayItems = new ArrayList();
        }
        if (!scanSession.isSurvey()) {
            if (routers == null || routers.size() == 0) {
                return;
            }
            for (RouterInfo accessPoint : (ArrayList<RouterInfo>) routers) {
                if (accessPoint.getScanResults() != null) {
                    for (RouterInfo.ScanResult network : (ArrayList<RouterInfo.ScanResult>) accessPoint.getScanResults()) {
                        if (network != null) {
                            overlayItems.add(new Networks(network.getNetworkName(), network.getEncryption(), network.getChannelNumber(), network.getChannelNumber(), WiFiWidth.MHZ_20, network.getBssid(), network.getCapabilities(), network.isHidden(), 0));
                        }
                    }
                }
            }
            if (overlayItems.size() > 0) {
                Collections.sort(overlayItems, new Comparator() {

                    public int compareEntries(Networks first, Networks second) {
                        return new CompareToBuilder().append(first.getSSID().toUpperCase(), second.getSSID().toUpperCase()).toComparison();
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareEntries((Networks) o1, (Networks) o2);
                    }
                });
            }
            return;
        }
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        if (database != null) {
            final boolean hasWifiBand = AppState.INSTANCE.getActivity().isWiFiBandExistsInDB();
            // One row per BSSID and scan point, carrying the BSSID's strongest RSSI in the
            // snapshot, plus a non-null selected column when the BSSID is in SelectedNetworks. The
            // ordering puts each BSSID's latest scan point first.
            Cursor rawQuery = database.rawQuery("SELECT DISTINCT WlanNetworks.BSSID, SSID, ChannelPrimary, ChannelCenter, ChannelWidth, PHYModes, SecurityMode, " + (hasWifiBand ? "WiFiBand, " : "") + " SelectedNetworks.BSSID AS selected, maxSignal.signal FROM WlanNetworks,  (SELECT  WlanNetworks.BSSID,  max(WlanNetworks.RSSI) AS signal FROM WlanNetworks WHERE WlanNetworks.ScanPointId IN (SELECT _id FROM ScanPoints WHERE SnapId = " + snapId + ") GROUP BY WlanNetworks.BSSID ) as maxSignal LEFT JOIN SelectedNetworks ON SelectedNetworks.SnapId = " + snapId + " AND SelectedNetworks.BSSID = WlanNetworks.BSSID WHERE WlanNetworks.ScanPointId IN (SELECT _id FROM ScanPoints WHERE SnapId = " + snapId + ") " + " AND maxSignal.BSSID=WlanNetworks.BSSID ORDER BY WlanNetworks.SSID ASC, WlanNetworks.BSSID ASC, WlanNetworks.ScanPointId DESC", null);
            HashSet<String> seenBssids = new HashSet<>();
            // unknown is seeded here, so rows with that BSSID are skipped.
            seenBssids.add("unknown");
            if (rawQuery.moveToFirst()) {
                do {
                    // Only the first row of each BSSID is taken
                    String bssid = rawQuery.getString(rawQuery.getColumnIndexOrThrow("BSSID"));
                    boolean hasMatch = false;
                    for (String seenBssid : seenBssids) {
                        if (seenBssid.equals(bssid)) {
                            hasMatch = true;
                            break;
                        }
                    }
                    if (!hasMatch) {
                        seenBssids.add(bssid);
                        String ssid = rawQuery.getString(rawQuery.getColumnIndexOrThrow("SSID"));
                        int primaryChannel = rawQuery.getInt(rawQuery.getColumnIndexOrThrow("ChannelPrimary"));
                        // Channel 0 becomes 1 before the frequency lookup.
                        if (primaryChannel == 0) {
                            primaryChannel = 1;
                        }
                        int centerChannel = rawQuery.getInt(rawQuery.getColumnIndexOrThrow("ChannelCenter"));
                        if (centerChannel == 0) {
                            centerChannel = 1;
                        }
                        String channelWidthName = rawQuery.getString(rawQuery.getColumnIndexOrThrow("ChannelWidth"));
                        String phyModes = rawQuery.getString(rawQuery.getColumnIndexOrThrow("PHYModes"));
                        String securityMode = rawQuery.getString(rawQuery.getColumnIndexOrThrow("SecurityMode"));
                        String selected = rawQuery.getString(rawQuery.getColumnIndexOrThrow("selected"));
                        int signal = rawQuery.getInt(rawQuery.getColumnIndexOrThrow("signal"));
                        WiFiWidth channelWidth;
                        int bandOrdinal;
                        int primaryFrequency;
                        int centerFrequency;

                        // An unknown width name falls back to 20 MHz.
                        try {
                            channelWidth = WiFiWidth.valueOf(channelWidthName);
                        } catch (Exception unused) {
                            channelWidth = WiFiWidth.MHZ_20;
                        }
                        if (hasWifiBand) {
                            bandOrdinal = rawQuery.getInt(rawQuery.getColumnIndexOrThrow("WiFiBand"));
                        } else {
                            // Without the band column every row counts as 2.4 GHz, and enumAt also
                            // falls back to that for an out-of-range ordinal.
                            bandOrdinal = WiFiBand.GHZ2.ordinal();
                        }
                        WiFiBand band = (WiFiBand) EnumUtils.enumAt(WiFiBand.class, bandOrdinal, WiFiBand.GHZ2);
                        // A channel with no entry in the chosen map gives null, and the unboxing
                        // throws. The catch then drops the row silently, and since its BSSID is
                        // already in seenBssids, later rows for that BSSID are not tried.
                        try {
                            if (hasWifiBand) {
                                primaryFrequency = ((Integer) (band == WiFiBand.GHZ6 ? AppState.INSTANCE.getActivity().channelMap6Ghz.get(Integer.valueOf(primaryChannel)) : AppState.INSTANCE.getActivity().channelMap.get(Integer.valueOf(primaryChannel)))).intValue();
                            } else {
                                primaryFrequency = ((Integer) AppState.INSTANCE.getActivity().channelMap.get(primaryChannel)).intValue();
                            }
                            if (hasWifiBand) {
                                centerFrequency = ((Integer) (band == WiFiBand.GHZ6 ? AppState.INSTANCE.getActivity().channelMap6Ghz.get(Integer.valueOf(centerChannel)) : AppState.INSTANCE.getActivity().channelMap.get(Integer.valueOf(centerChannel)))).intValue();
                            } else {
                                centerFrequency = ((Integer) AppState.INSTANCE.getActivity().channelMap.get(centerChannel)).intValue();
                            }
                            // selected is true for a non-empty value from the join.
                            overlayItems.add(new Networks(bssid, ssid, primaryFrequency, centerFrequency, channelWidth, phyModes, securityMode, selected != null && !selected.isEmpty(), signal));
                        } catch (Exception unused2) {
                        }
                    }
                } while (rawQuery.moveToNext());
            }
            // Cursor and database are closed again, pairing with openDatabase.
            rawQuery.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public synchronized boolean isRenderPending() {
        return this.renderPending;
    }

    /**
     * Sets the flag that isBusy reads.
     */
    public void setStopped(boolean bool) {
        this.stopped = bool;
    }

    /**
     * This always returns false. Layer "1" passes true whatever refresh says, and only once
     * visualizationButton exists. Layer "2" reloads selected networks in survey mode before
     * notifying. The heat map computed for the new choice is shown again (onCreateIsolines).
     */
    @Override
    public boolean accept(String layerName, String unusedKey, String path, boolean refresh) {
        // Any layer choice clears dataLoaded, so the next heat-map completion is handled.
        dataLoaded = false;
        if (layerName.equals("1")) {
            if (this.visualizationButton != null) {
                notifyOnUiThread(true);
            }
        } else if (layerName.equals("2")) {
            if (scanSession.isSurvey()) {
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
     * A survey whose heat map is hidden always allows the legend; otherwise legendReady decides.
     */
    public boolean isLegendAllowed(String caller) {
        if (scanSession.isSurvey()) {
            if (scanSession.checkStoredShowVisualization()) {
                return this.legendReady;
            }
            return true;
        }
        return this.legendReady;
    }

    public synchronized void setRefreshing(boolean refreshing) {
        this.isRefreshing = refreshing;
    }

    public CalibrationOverlay getCalibrationOverlay() {
        return this.mapView.getCalibrationOverlay();
    }

    /**
     * Without a view nothing changes, not even the refreshing flag. Otherwise the progress bar,
     * isRefreshing and the captions, which hide while loading, all follow isLoading.
     */
    public void setLoading(boolean isLoading, String caller) {
        View v = getView();
        if (v != null) {
            ProgressBar progressBar = (ProgressBar) v.findViewById(ViewIds.loadingProgress);
            if (progressBar != null) {
                progressBar.setVisibility(isLoading ? 0 : 8);
            }
            setRefreshing(isLoading);
            setCaptionsVisible(!isLoading, false);
        }
    }

    /**
     * Toolbar icons are refreshed after the flag changes.
     */
    public synchronized void setRenderPending(boolean bool) {
        this.renderPending = bool;
        AppState.INSTANCE.getActivity().refreshOptionIcons();
    }

    public int getCalibrationOverlayVisibility() {
        return this.mapView.getCalibrationOverlayVisibility();
    }

    public void startAimAnimation() {
        stopAimAnimation();
        if (appContext != null) {
            AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) appContext.getDrawable(ResourceIds.aimAnimation);
            mapView.getAimImageView().setImageDrawable(animatedVectorDrawable);
            animatedVectorDrawable.start();
        }
    }

    /**
     * Pausing stops every running job: the survey heat map, the session's loading and the Wi-Fi
     * scanner, the marker import and the planning heat map. Resuming only clears pendingAction.
     */
    public void setPaused(boolean pause, String tag) {
        pendingAction = pause;
        if (pause) {
            if (heatMapTask != null) {
                heatMapTask.setStop();
            }
            if (scanSession != null) {
                scanSession.stopLoading();
                Scanner scanner = AppState.INSTANCE.getWifiController();
                if (scanner != null) {
                    scanner.pause();
                }
            }
            if (layerTask != null) {
                layerTask.setStop();
            }
            if (predictiveTask != null) {
                predictiveTask.cancelTask();
            }
        }
    }

    /**
     * Dragging needs marker dialogs enabled, and in planning no double tap in progress.
     */
    public boolean canDrag() {
        return controlsEnabled && (scanSession.isSurvey() || !mapView2.getOnDoubleTapInProgress());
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
    public void onLoadMarkersComplete(Date date) {
        if (AppState.INSTANCE.getActivity().isFinishing()) return;

        // A null date means marker loading was interrupted: the loading state is switched off.
        // Either way the load is over and auto scan (the map's actions) is enabled again.
        setAutoScanEnabled(true);
        if (date == null) {
            setLoading(false, "прервали загрузку маркеров");
        } else if (!scanSession.checkStoredShowVisualization()) {
            notifyHeatMapLoaded();
            checkNewProjectFeedback();
        } else if (isVisible() && scanDate.equals(date)) {
            checkboxChecked = true;
            refreshHeatMap(false);
        }
    }

    /**
     * Called when a measurement ends; the rest runs on the UI thread. A wrong marker counts as
     * rejected. A good result with auto-suggest on scrolls to the next square and schedules a
     * redraw instead of ending the step; otherwise goToNextStep runs, and only a good result
     * passes autoContinue on.
     */
    public void advanceStep(final boolean markerRejected, final boolean aborted, final boolean autoContinue) {
        AppState app = AppState.INSTANCE;
        if (app.getActivity().isFinishing()) return;
        app.getActivity().log("nextStep step #0");
        app.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState app2 = AppState.INSTANCE;
                app2.getActivity().log("nextStep step #1");
                boolean skipSuggest = markerRejected;
                app2.getActivity().log("nextStep step #1-1");
                MapViewFragment.this.startSearchAnimation();
                MovableMarker currentRouter = MapViewFragment.this.getCurrentRouter();
                if (currentRouter != null) {
                    MarkerGson.Marker routerMarker = currentRouter.getMarker();
                    // A wrong marker is hidden and its id negated
                    if (routerMarker != null && routerMarker.wrongMarker) {
                        routerMarker.markerID *= -1;
                        currentRouter.setVisibility(View.GONE);
                        skipSuggest = true;
                    }
                }
                app2.getActivity().setScanMode(false, false, "закончили скан");
                if (!skipSuggest && !aborted) {
                    app2.getActivity().refreshOptionIcons();
                    if (app2.getSettings().getAutoSuggestNextSquare() == 1) {
                        MapViewFragment.this.markerRenderer.doScrollForNewMarker(true, false, 0);
                        MapViewFragment.this.mapView2.getHeatMapOverlayView();
                        app2.getActivity().getMapViewFragment().setStopped(true);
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
     * This writes to the Map cached under the session key and does nothing when the cache has
     * no entry.
     */
    public void setVisualizationMode(int mode) {
        Map data = MapLoader.getInstance().getMap(scanSession.getName());
        if (data != null) {
            data.setMode(mode);
        }
    }

    @Override
    public void onError(String message) {
        AppState app = AppState.INSTANCE;
        // Handled once per measurement: startScan sets autoCenter and this clears it. The error is
        // then treated as an empty result that is not rejected.
        if (!app.getActivity().isFinishing() && autoCenter) {
            String res = app.getActivity().getString(ResourceIdsD.testFailedMessage);
            autoCenter = false;
            app.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onResultReady(null, false);
                }
            });
        }
    }

    public SpeedTestFragment.SpeedTestHost getCalibrationConfig() {
        return calibrationConfig;
    }

    public void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
    }

    public boolean isGridVisible() {
        return gridVisible;
    }

    /**
     * A tap opens the wall options dialog in a survey or in planning edit mode 2. It needs a
     * selected or active wall and a tap inside the plan view, and the tap must hit a wall (one
     * other than the active wall) unless a wall is selected. Errors, memory errors included, are
     * printed and toasted.
     */
    public void onMapTapped(float x, float y) {
        AppState app = AppState.INSTANCE;
        if (app.getActivity().isFinishing()) return;
        if (scanSession == null) return;
        if ((!scanSession.isSurvey()) && (scanSession.getMode() != 2)) return;
        if (mapView2 == null) return;
        if (mapView2.getPredictiveModel() == null) return;

        if ((!mapView2.getPredictiveModel().getPlanView().hasSelectedWall()) && (activeWall == null)) return;

        int width = mapView2.getPredictiveModel().getPlanView().getWidth();
        int height = mapView2.getPredictiveModel().getPlanView().getHeight();
        if (x < 0.0f || y < 0.0f || x > width || y > height) return;


        try {
            if ((activeWall == null ? !mapView2.getPredictiveModel().getPlanView().hasWallAt(x, y) : !mapView2.getPredictiveModel().getPlanView().isPointOnOtherWall(x, y, activeWall))
                    && !mapView2.getPredictiveModel().getPlanView().hasSelectedWall()) {
                return;
            }
            com.lansatec.netspot.menu.predictive.PredictiveModeDialogFragment.newInstance(
                    app.getActivity().getMapListFragment(),
                    activeWall == null ? new ArrayList<WallSegment>() : new ArrayList<WallSegment>(Arrays.asList(activeWall)),
                    mapView2,
                    x,
                    y,
                    null
            ).show(getParentFragmentManager(), "openOptionsMenu");
        } catch (OutOfMemoryError | Exception excc) {
            excc.printStackTrace();
            AppState.INSTANCE.getActivity().toastFromMainThread(excc.getLocalizedMessage());
        }
    }

    /**
     * The forward and back controls are at full opacity when the plan can step that way, and at
     * half otherwise.
     */
    public void updateButtonAlpha() {
        if (mapView2.getPredictiveModel() == null || mapView2.getPredictiveModel().getPlanView() == null) return;
        View v = getView();
        if (v == null) return;
        boolean canStep = mapView2.getPredictiveModel().getPlanView().canStep(true);
        LinearLayout stepLayout = (LinearLayout) v.findViewById(ViewIds.forwardLayout);
        if (stepLayout != null) {
            stepLayout.setAlpha(canStep ? 1.0f : 0.5f);
        }
        canStep = mapView2.getPredictiveModel().getPlanView().canStep(false);
        stepLayout = (LinearLayout) v.findViewById(ViewIds.backLayout);
        if (stepLayout != null) {
            stepLayout.setAlpha(canStep ? 1.0f : 0.5f);
        }
    }

    /**
     * The result is cached in pendingSurvey. It is built with DeepCopy.copy from networkState when
     * that exists, otherwise it is a new RouterInfo. Later calls return the same object while
     * pendingSurvey stays set.
     */
    public RouterInfo getOrCreateNewRouter() {
        if (this.pendingSurvey == null && this.networkState != null) {
            this.pendingSurvey = (RouterInfo) SerializationUtils.clone(this.networkState);
        }
        if (this.pendingSurvey == null) {
            this.pendingSurvey = new RouterInfo();
        }
        return this.pendingSurvey;
    }

    /**
     * Stages FIRST and SECOND skip the wall hit test; any other stage needs a wall at the point
     * unless a wall is selected.
     */
    public void onPredictiveTapped(MarkerType predictiveStage, float x, float y) {
        AppState app = AppState.INSTANCE;
        if (app.getActivity().isFinishing()) return;
        if (scanSession == null) return;
        if ((!scanSession.isSurvey()) && (scanSession.getMode() != 2)) return;

        try {
            if ((predictiveStage != MarkerType.FIRST && predictiveStage != MarkerType.SECOND
                    ? !mapView2.getPredictiveModel().getPlanView().hasWallAt(x, y) : false)
                    && !mapView2.getPredictiveModel().getPlanView().hasSelectedWall()) {
                return;
            }
            app.getActivity().moveMarker(predictiveStage, x, y);
        } catch (OutOfMemoryError | Exception excc) {
            excc.printStackTrace();
            AppState.INSTANCE.getActivity().toastFromMainThread(excc.getLocalizedMessage());
        }
    }

    public Map getScanSession() {
        return scanSession;
    }

    public RouterInfo getNetworkState() {
        return networkState;
    }

    /**
     * The planner's record of a router marker: the one its router view shows, else the loaded
     * router whose id is the marker's router id; null for other markers.
     */
    public RouterInfo getRouterInfo(MovableMarker routerMarker) {
        if (routerMarker == null || routerMarker.getMarker() == null) return null;
        View routerView = routerMarker.getMarker().getRouterView();
        if (routerView instanceof RouterDiagramView) return ((RouterDiagramView) routerView).getRouter();
        if (routerMarker.getRouter() != null && routers != null) {
            for (Object router : routers) {
                if (((RouterInfo) router).getRank() == routerMarker.getRouter().getId()) return (RouterInfo) router;
            }
        }
        return null;
    }

    // Without a model the router is new and placed at the selected location
    public MovableMarker placeRouter(RouterInfo ap, PredictiveLoader predictiveModel, WallEditorView predictiveMap, boolean resetLastSeen) {
        // A router given with a model and a plan view and no reset counts as coming from the
        // database.
        boolean isDbRecord = predictiveModel != null && predictiveMap != null && !resetLastSeen;
        MovableMarker marker = null;
        if (ap == null) {
            return null;
        }
        boolean isNew = predictiveModel == null;
        if (mapView2 == null) {
            return null;
        }
        PredictiveLoader model = predictiveModel == null ? mapView2.getPredictiveModel() : predictiveModel;
        if (model == null) return null;
        WallEditorView map = predictiveMap == null ? model.getPlanView() : predictiveMap;
        if (map == null) return null;

        MarkerGson.Marker routerMarker = new MarkerGson.Marker();
        double width = (double) scanSession.getWidthPx() * scanSession.getPx2centimeterRatio() / 100.0d;
        double height = (double) scanSession.getHeightPx() * scanSession.getPx2centimeterRatio() / 100.0d;
        // New router: a random rank doubles as marker id and BSSID text, and a marker is added at
        // the selected place. The router's position is that marker's fraction times the plan size
        // in meters, so lon 0.5 of 40 m gives 20 m.
        if (isNew) {
            ap.setRank(UUID.randomUUID().toString().hashCode());
            MarkerLayer markerRenderer = getMapPresenter();
            if ((markerRenderer != null ? markerRenderer.addNewMarker(MovableMarker.toMapRouter(ap), getSelectedLongitude(), getSelectedLatitude()) : null) == null) {
                return null;
            }
            marker = getCurrentRouter();
            if (marker == null) {
                return null;
            }
            // Zoom is the inverse of the centimeters per pixel, so 2 cm per px gives 0.5.
            float scale = 1.0f / scanSession.getPx2centimeterRatio();
            routerMarker = marker.getMarker();
            if (routerMarker != null) {
                double x = routerMarker.lon * width;
                double y = routerMarker.lat * height;
                ap.setZoom(scale);
                if (resetLastSeen) {
                    for (RouterInfo.ScanResult network : (ArrayList<RouterInfo.ScanResult>) ap.getScanResults()) {
                        if (network != null) {
                            network.setTimestamp(0L);
                        }
                    }
                }
                ap.setDescription("");
                ap.setLocation(new Point3(x, y));
                ap.setDiagramX((float) x);
                ap.setDiagramY((float) y);
            }
        }

        // For any router the marker position is its location over the plan size, so 20 m of 40 m
        // gives 0.5.
        double x = ap.getLocation().getX();
        double y = ap.getLocation().getY();
        int k = routerMarker.markerID = ap.getRank();
        routerMarker.lon = x / width;
        routerMarker.lat = y / height;
        routerMarker.BSSID = String.valueOf(k);
        routerMarker.name = ap.getName();
        routerMarker.isDbRecord = isDbRecord;
        // Only a stored router is added to the session here; a new one came in through
        // addNewMarker.
        if (!isNew) {
            scanSession.addMarkerRouter(routerMarker);
        }
        routerMarker.setRouterView(map.addFloorViewAt(new RouterDiagramView(appContext, ap, true, model.getHost()), ap.getDiagramX(), ap.getDiagramY(), -0.5f, -0.5f));

        // A new router joins the list, the captions are regrouped and it is saved; a failed save
        // shows a snackbar and removes the marker. For a stored router the returned marker is
        // null, because only the new-router path sets it.
        if (isNew) {
            routers.add(ap);
            notifyRoutersChanged("ручное добавление роутера");
            if (!saveRouter(ap)) {
                if (isNew) {
                    AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.routerSaveFailed)), 10000, true, false);
                }
                deleteRouterMap(marker);
            }
        }
        return marker;
    }

    public MovableMarker getActiveLocation() {
        return this.activeLocation;
    }

    public void releaseResources() {
        if (this.detailPanel != null) {
            this.detailPanel.release();
        }
        if (this.orientationTracker != null) {
            this.orientationTracker.stop();
        }
    }

    /**
     * Longitude fraction of the current marker, or -100 when there is none; getSelectedLatitude
     * mirrors it.
     */
    public double getSelectedLongitude() {
        if (this.activeLocation != null) {
            return this.activeLocation.getMarker().lon;
        }
        return -100d;
    }

    /**
     * Sets the same defaults that the field initializers give.
     */
    public MapViewFragment() {
        this.initialized = false;
        this.renderPending = false;
        this.aiming = false;
        this.mapReady2 = true;
        this.displayMode = SignalMetric.SIGNAL;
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

    public double getSelectedLatitude() {
        return this.activeLocation != null ? this.activeLocation.getMarker().lat : -100.0;
    }

    /**
     * Only the orientation is set, taken from MiscUtils. Every other field keeps the
     * defaults of a new Configuration.
     */
    public void refreshConfiguration() {
        Configuration configuration = new Configuration();
        configuration.orientation = MiscUtils.getOrientation();
        this.handleConfigChange(configuration);
    }

    /**
     * Opens the wall settings dialog at most once per second.
     */
    public void showPredictiveSettings(WallSegment mapMarker, String actionId) {
        long now = System.currentTimeMillis();
        if (now - this.lastClickTime > 1000L) {
            WallEditDialog.newInstance(this.mapView2.getPredictiveModel().getPlanView(), this.self, mapMarker.getType(), mapMarker).show(this.getParentFragmentManager(), "predictive_settings_wall_fragment");
            this.lastClickTime = now;
        }
    }

    /**
     * Counts how many step-sized cells a distance spans, counting a partial cell as whole. With
     * step 2, a distance of 5 gives 3 and 4 gives 2, and extraStep adds one more (4 and 3).
     * Anything below one step gives 1, and no step size gives 0.
     */
    float computeZoomSteps(float distance, boolean extraStep) {
        if (this.stepSize > 0.0F) {
            int bonus = extraStep ? 2 : 1;
            float ratio = distance / this.stepSize;
            if (ratio >= 1.0F) {
                float whole = (float) (int) ratio;
                float frac = ratio - whole;
                return frac > 0.0F ? whole + bonus : whole + bonus - 1;
            } else {
                return 1.0F;
            }
        } else {
            return 0.0F;
        }
    }

    /**
     * Flips the router's active state, and every one of its networks gets the hidden flag equal to
     * the new state. Then the captions regroup, the router is saved, its marker is redrawn, and
     * the undo button, the ready flag and the hint are updated.
     */
    public void toggleRouter(MovableMarker routerMarker) {
        if (routerMarker != null) {
            RouterInfo ap = getRouterInfo(routerMarker);
            if (ap != null) {
                boolean newState = !ap.isActive();
                ArrayList scanPoints = ap.getScanResults();
                for (Object obj : scanPoints) {
                    RouterInfo.ScanResult scanPoint = (RouterInfo.ScanResult) obj;
                    if (scanPoint != null) {
                        scanPoint.setHidden(newState);
                    }
                }
                ap.setActive(newState);
                this.notifyRoutersChanged("project_action_switch");
                this.saveRouter(ap);
                routerMarker.initStatic();
                this.updateUndoButton("switchOnOffRouter");
                this.scanSession.updateStoredReadyForVisualization(this.hasMeasurements("switchOnOffRouter"), this.scanSession.getSnapshotsID());
                this.updateBottomHint2("switchOnOffRouter");
            }
        }
    }

    /**
     * Refreshes the bottom hint on the UI thread. A survey with fewer than 3 points asks for more;
     * otherwise it shows the point count and, when scanPointIndex is not 0, the coverage. Planning
     * shows its fixed hint, except for the two refreshMap tags from onStart and onHiddenChanged
     * without a switch.
     */
    public void updateBottomHint2(final String actionId) {
        AppState state = AppState.INSTANCE;
        if (state.getActivity().isFinishing()) {
            return;
        }

        state.getActivity().log("updateBottomHint() step #1");
        state.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                state.getActivity().log("updateBottomHint() step #2");
                View rootView = getView();
                if (rootView == null) {
                    state.getActivity().log("updateBottomHint() step #2-1");
                    return;
                } else {
                    TextView titleText = rootView.findViewById(ViewIds.hintTitle);
                    TextView subtitleText = rootView.findViewById(ViewIds.hintSubtitle);
                    TextView counterText = rootView.findViewById(ViewIds.hintTitleSecondary);
                    TextView percentText = rootView.findViewById(ViewIds.hintSubtitleSecondary);
                    if (titleText != null && subtitleText != null && counterText != null && percentText != null) {
                        coveragePercent = scanSession.getCoveragePercent();
                        state.getActivity().log("updateBottomHint() step #3");
                        int scanPointCount = scanSession.getMarkers().size();
                        updateDoneButtonStyle(rootView, actionId);
                        String hint;
                        if (scanSession.isSurvey()) {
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
                                    // Coverage under 30 % shows in the normal color, and 0 %
                                    // leaves the text blank; 30 % and up shows in the good color.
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

                        state.getActivity().log("updateBottomHint() step #4");
                        // Feedback may be offered once the map is visible and nothing is being
                        // measured.
                        if (state.getActivity().isMapVisible2() && !isScanning()) {
                            AppState.INSTANCE.getActivity().showFeedbackIfNeeded(0);
                        }

                        return;
                    } else {
                        state.getActivity().log("updateBottomHint() step #2-3");
                    }
                }
            }
        });
    }


    /**
     * Formats the two low bytes of the value as 00:HH:LL, so 300 gives 00:01:2C (1 * 256 + 44).
     */
    public String formatMac(int macValue) {
        int highByte = macValue / 256;
        return "00:" + toHexByte(highByte) + ":" + toHexByte(macValue - highByte * 256);
    }

    public void notifyHeatMapLoaded() {
        HeatMapOverlayView heatMapView = mapView2.getHeatMapOverlayView();
        if (heatMapView != null) {
            heatMapView.refresh(false, "onLoadMarkersComplete");
        }

    }

    /**
     * On the UI thread, sets the legend image, tags it ready, and writes the display mode's
     * maximum and minimum with its unit into the legend labels.
     */
    public void updateAimImage(final Bitmap image) {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ImageView imageView = (ImageView)getView().findViewById(ViewIds.aimImage);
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
     * Returns the icon resource for a marker: 0 for a hidden one. The small and medium sizes pick
     * only by stack icon; any other size also picks by band (2.4 GHz, 5 GHz, or other).
     */
    public int getMarkerSize(MarkerGson.Marker marker) {
        if (marker.isDoNotShow()) {
            return 0;
        } else {
            boolean isWindow = marker.isStackIcon();
            MarkerSizeType sizeType = AppState.INSTANCE.getSettings().getMarkersSizeType();
            if (sizeType == MarkerSizeType.SMALL) {
                return isWindow ? sizeType.getMultiIconRes() : sizeType.getSingleIconRes();
            } else if (sizeType == MarkerSizeType.MEDIUM) {
                return isWindow ? sizeType.getMultiIconRes() : sizeType.getSingleIconRes();
            } else {
                if (marker.wifiBand == WiFiBand.GHZ2) {
                    return isWindow ? sizeType.getMultiIconRes() : sizeType.getSingleIconRes();
                } else {
                    if (marker.wifiBand == WiFiBand.GHZ5) {
                        return isWindow ? sizeType.getMultiLevelRes() : sizeType.getSingleLevelRes();
                    } else {
                        return isWindow ? sizeType.getGroupMultiRes() : sizeType.getGroupIconRes();
                    }
                }
            }
        }
    }

    public void refreshUndo(MovableMarker mapMarker) {
        if (mapMarker != null) {
            this.scanSession.refreshUndoInfo(mapMarker);
            this.updateUndoButton("refreshUndoInfo");
        }

    }

    public boolean isAiming() {
        return this.aiming;
    }

    /**
     * Planning returns the session's last marker; a survey returns the newest undo entry, or null
     * when there is none.
     */
    public MovableMarker getCurrentRouter() {
        if (!this.scanSession.isSurvey()) {
            return this.scanSession.getLastMarker();
        } else {
            List markers = this.scanSession.getUndoData();
            return markers != null && markers.size() != 0 ? (MovableMarker)markers.get(markers.size() - 1) : null;
        }
    }

    /**
     * Removes the first router with the same rank and regroups the captions. Returning right after
     * the removal stops the loop from going on over the changed list.
     */
    public void removeRouter(RouterInfo accessPoint) {
        for(Object obj: routers){
            RouterInfo savedAP = (RouterInfo)obj;
            if (savedAP.getRank() == accessPoint.getRank()) {
                this.routers.remove(savedAP);
                this.notifyRoutersChanged("удаление роутера");
                return;
            }
        }

    }

    /**
     * On the UI thread, writes label, scanned and total, for example Scan 3/10, into both hint
     * titles.
     */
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

    public MapViewExtended getMapView() {
        return this.mapView2;
    }

    public MarkerLayer getMapPresenter() {
        return this.markerRenderer;
    }

    public void resetVisualization() {
        AppState.INSTANCE.getSettings().resetVisualizationPreferences();
    }

    /**
     * On the UI thread, survey markers are shown as the flag says, the path is drawn when the flag
     * is set or the path setting is 1, the snapshot view is rebuilt and the map is laid out again.
     */
    public void updateMapViewForMode(final boolean isObrCond) {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (MapViewFragment.this.scanSession.isSurvey()) {
                    MarkerApiKt.updateMarkersVisibility(MapViewFragment.this.mapView2, isObrCond, -1);
                }

                MapViewFragment.this.mapView2.getPathView().setShouldDraw(isObrCond || AppState.INSTANCE.getSettings().getVisPath() == 1);
                MapViewFragment.this.mapView2.getPathView().invalidate();
                MapViewFragment.this.updateSnapshotView("updateMapViewForMode step #2");
                MapViewFragment.this.mapView2.requestLayout();
                MapViewFragment.this.mapView2.invalidate();
            }
        });
    }

    /**
     * Markers are tagged MarkerRouter followed by the name; null comes back when none matches.
     */
    public MovableMarker findRouterView(String routerName) {
        String markerId = "MarkerRouter" + routerName;
        View markerView = MarkerApiKt.getMarkerByTag(this.mapView2, markerId);
        return markerView != null ? (MovableMarker)markerView : null;
    }

    /**
     * The router list hides while the heat map is shown and on phones at orientation 2; a survey
     * also needs at least one scan point.
     */
    public void updateRouterListVisibility(final int zoomLevel, String actionId) {
        View routerContainer = getView().findViewById(ViewIds.routerContainer);
        if (routerContainer != null) {
            AppState state = AppState.INSTANCE;
            MainActivity activity = state.getActivity();
            boolean isHardwareButton = this.scanSession.checkStoredShowVisualization();
            boolean visible = !isHardwareButton;
            if (!isHardwareButton) {
                if (zoomLevel == 2 && !activity.isChromebook() && !activity.isTabletMode()) {
                    visible = false;
                } else {
                    visible = true;
                }
            }

            if (visible && this.scanSession.isSurvey()) {
                int count = state.getActivity().countScanPoints(this.scanSession.getSnapshotsID());
                visible = count > 0;
            }

            routerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Planning only: regroups the captions (using a moved router's position when one is given) and
     * reloads the caption bitmaps. Marker visibility is level 0 in edit mode 2, 2 with the heat
     * map shown and 1 otherwise; then the router views, the undo button and the plan are redrawn.
     */
    public synchronized void updatePredictiveRouters(Router accessPoint, double durationGrowRatio, double accumDelayRatio, String actionId) {
        if (this.scanSession == null || this.scanSession.isSurvey()) {
            return;
        }

        this.sortAndLayoutRouters(accessPoint, (float)durationGrowRatio, (float)accumDelayRatio);
        if (this.mapView2.getAPCaptionsOverlayView() != null) this.mapView2.getAPCaptionsOverlayView().loadMarkerBitmap();

        int zoomLevel;
        if (this.scanSession.getMode() == 2) {
            zoomLevel = 0;
        } else if (this.scanSession.checkStoredShowVisualization()) {
            zoomLevel = 2;
        } else {
            zoomLevel = 1;
        }

        MarkerApiKt.updateMarkersVisibility(this.mapView2, false, zoomLevel);
        this.updateRouterViews();
        this.updateUndoButton("updatePredictiveRoutersVisibility");
        View predictiveView = this.mapView2.getPredictiveModel().getPlanView();
        if (predictiveView != null) {
            predictiveView.invalidate();
        }

    }

    /**
     * Progress from HeatmapTask in planning: squareSize is the total of 50, and squareCount the
     * steps done.
     */
    public void drawTransparentSquares(int squareSize, int squareCount) {
        if (!this.scanSession.isSurvey()) {
            String comment = (String)getResources().getText(ResourceIdsD.transparentSquaresLabel);
            this.scanSession.setProgressTotal(squareSize, "отрисовка прозрачных квадратиков");
            this.scanSession.setProgress(squareCount, comment);
        }
    }

    public MovableMarker getSelectedRouter() {
        return this.selectedRouter;
    }

    /**
     * Groups routers whose captions lie close together. Each router starts as its own group. Then,
     * in sort order (radius with the heat map shown, name otherwise), a router that is still
     * ungrouped and enabled leads a group and takes in every ungrouped router closer than 50 in
     * both axes, numbering them 2, 3 and on and merging their texts into its own.
     */
    public void sortAndLayoutRouters(Router deletedRouter, float routerX, float routerY) {
        if (this.routers != null && this.routers.size() > 0) {
            this.mapView2.getPredictiveModel().getPlanView().clearCaptionRects();
            ArrayList sortedRouters = new ArrayList(this.routers);

            if (this.scanSession.checkStoredShowVisualization()) {
                Collections.sort(sortedRouters, new Comparator() {
                    public int compareRouters(RouterInfo lirts, RouterInfo lirts2) {
                        return (new CompareToBuilder()).append(lirts.radius, lirts2.radius).toComparison();
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareRouters((RouterInfo) o1, (RouterInfo) o2);
                    }
                });
            } else {
                Collections.sort(sortedRouters, new Comparator() {
                    public int compareRouters(RouterInfo lirts, RouterInfo lirts2) {
                        return (new CompareToBuilder()).append(lirts.getName(), lirts2.getName()).toComparison();
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareRouters((RouterInfo) o1, (RouterInfo) o2);
                    }
                });
            }


            // Reset the grouping of every router
            for (Object obj: MapViewFragment.this.routers){
                RouterInfo lirts = (RouterInfo) obj;
                lirts.setWeight(-1);
                lirts.setSummary(this.buildItemNamesText(lirts));
                lirts.setDescription(lirts.getName() + "\n");
                lirts.setEnabled(false, lirts.getName());
                lirts.clearNeighbors();
                lirts.addNeighbor(lirts);
            }

            // Group routers that lie close to each other on the map
            for (Object obj: sortedRouters){
                RouterInfo sortedRouter = (RouterInfo) obj;
                for(Object obj2: MapViewFragment.this.routers){
                    RouterInfo lirts = (RouterInfo) obj2;
                    if (lirts.getRank() == sortedRouter.getRank()) {
                        // With the heat map shown only active routers lead a group; otherwise all
                        // of them do.
                        boolean enabled = this.scanSession.checkStoredShowVisualization() ? lirts.isActive() : true;
                        if (lirts.getWeight() == -1 && enabled) {
                            int beginIndex = 1;
                            lirts.setWeight(1);
                            for(Object obj3: MapViewFragment.this.routers){
                                RouterInfo lirts2 = (RouterInfo) obj3;
                                if (lirts2 != lirts && lirts2.getWeight() == -1) {
                                    float x1;
                                    float x2;
                                    // A router being moved is measured at the given fractions
                                    // instead of its stored place.
                                    if (deletedRouter != null && lirts.getRank() == deletedRouter.getId()) {
                                        x1 = routerX * this.scanSession.getWidthPx();
                                        x2 = routerY * this.scanSession.getHeightPx();
                                    } else {
                                        x1 = lirts.getDiagramX();
                                        x2 = lirts.getDiagramY();
                                    }

                                    // toMapUnits scales by the current zoom, so grouping changes
                                    // with the zoom, and onScale regroups for that reason.
                                    float half = this.toMapUnits(x1 / this.scanSession.getWidthPx());
                                    x1 = this.toMapUnits(lirts2.getDiagramX() / this.scanSession.getWidthPx());
                                    float deltaX = Math.abs(half - x1);
                                    half = this.toMapUnits(x2 / this.scanSession.getHeightPx());
                                    x1 = this.toMapUnits(lirts2.getDiagramY() / this.scanSession.getHeightPx());
                                    float deltaY = Math.abs(half - x1);
                                    if (deltaX < 50.0 && deltaY < 50.0) {
                                        ++beginIndex;
                                        lirts2.setWeight(beginIndex);
                                        lirts2.setEnabled(true, lirts2.getName());
                                        lirts2.setSummary("");
                                        lirts2.setDescription("");
                                        lirts.setSummary(lirts.getSummary() + this.buildItemNamesText(lirts2));
                                        lirts.setDescription(lirts.getDescription() + lirts2.getName() + "\n");
                                        lirts.addNeighbor(lirts2);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Regroups with no moved router.
     */
    public synchronized void notifyRoutersChanged(String actionId) {
        this.updatePredictiveRouters(null, -1.0, -1.0, actionId);
    }

    /**
     * At pan start the aim goes to mode 1, and the bubble and the extra parameters are hidden.
     */
    @Override
    public void onPanBegin() {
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

    /**
     * Returns to measuring or editing after the stored show flag was cleared: the map and the
     * layout are refreshed, the markers are shown and the grid is redrawn.
     */
    public void onAimButtonClick() {
        this.refreshMap("runResumeScan");
        this.refreshConfiguration();
        this.updateMapViewForMode(true);
        HeatMapOverlayView heatMapView = this.mapView2.getHeatMapOverlayView();
        if (heatMapView != null) {
            heatMapView.refresh(false, "aimButton click");
        }

    }

    @Override
    public void onPanEnd(String actionId) {
        if (this.mapView2 != null) {
            // A sliding zoom-out lowers the stored previous scale to the current one.
            if (actionId.equalsIgnoreCase("isSliding") && this.mapView2.getPrevScale() > this.mapView2.getScale()) {
                this.mapView2.setPrevScale(this.mapView2.getScale());
            }

            float xPos = (float)this.mapView2.getScrollX() + (float)this.mapView2.getWidth() / 2.0F - this.mapView2.getOffsetX();
            float yPos = (float)this.mapView2.getScrollY() + (float)this.mapView2.getHeight() / 2.0F - this.mapView2.getOffsetY();
            double xMeters = this.coordinateTranslater.fractionToX(xPos, this.mapView2.getScale());
            double yMeters = this.coordinateTranslater.fractionToY(yPos, this.mapView2.getScale());
            // Planning moves the plan cursor to the visible centre, in plan pixels.
            if (!this.scanSession.isSurvey() && this.mapView2.getPredictiveModel() != null && this.mapView2.getPredictiveModel().getPlanView() != null) {
                this.mapView2.getPredictiveModel().getPlanView().setCenter((float)xMeters * this.scanSession.getWidthPx(), (float)yMeters * this.scanSession.getHeightPx());
            }

            // Only these pan kinds update the signal readout.
            if (actionId.equals("computeScroll") || actionId.equals("onTouchUp") || actionId.equals("onDown") || actionId.equals("isSliding")) {
                updateSignalAtLocation("onPanEnd " + actionId);
            }

        }
    }

    /**
     * Turns router moving on or off. On: the moving animation starts, the marker is flagged as
     * moved not by finger, the settings are hidden and the heat-map button is relabelled. Off: the
     * normal aim and start button come back. Ending with resetAim clears the moved router's flags
     * and returns the copy placed at the current spot (getSelectedMarker); otherwise the result is
     * null.
     */
    public MovableMarker applyRouterMoving(MovableMarker routerMarker, boolean movingEnabled, boolean resetAim, String actionId) {


        MovableMarker nextRouter = null;
        if (!movingEnabled && resetAim) {
            MovableMarker nr = getSelectedRouter();
            if (nr != null) {
                nr.getRouter().setDoNotShow(false, "applyRouterMoving");
                nr.getRouter().setMovableNotByFingerRightNow(false, "applyRouterMoving");
            }

            nextRouter = this.getSelectedMarker();
        }

        // The aim image sits lower, with 76 dp of padding, while a router is moving, and 13 dp
        // otherwise.
        this.mapView.getAimImageView().setPadding(0, (int)MiscUtils.dpToPx((float) (movingEnabled ? 76 : 13)), (int)MiscUtils.dpToPx(0.0F), 0);

        if (movingEnabled) {
            AnimatedVectorDrawable animatedVector = (AnimatedVectorDrawable)this.appContext.getDrawable(ResourceIds.routerMovingAnimation);
            this.mapView.getAimImageView().setImageDrawable(animatedVector);
            animatedVector.start();
            routerMarker.getRouter().setMovableNotByFingerRightNow(true, "applyRouterMoving");
        } else {
            this.mapView.setAimImageViewIcon(ResourceIds.aimIcon);
            this.updateStartButton(0);
        }

        // selectedRouter is set only while a router is moving.
        this.selectedRouter = movingEnabled ? routerMarker : null;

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

    public MovableMarker createMovingRouter(MovableMarker routerMarker) {
        if (routerMarker == null) {
            return null;
        } else {
            this.deleteRouterMap(routerMarker);
            this.removeRouter(getRouterInfo(routerMarker));
            // The copy is placed anew at the current marker's place (getSelectedLongitude/Latitude)
            // with a new map record, which replaces the old one.
            this.scanSession.getMarkersRouter().remove(routerMarker.getMarker());
            MovableMarker movingMarker = this.placeRouter(getRouterInfo(routerMarker), null, null, true);
            return movingMarker;
        }
    }

    /**
     * Busy means the stopped field, which is set while a measurement runs.
     */
    public boolean isBusy() {
        return stopped;
    }

    public MovableMarker getSelectedMarker() {
        return createMovingRouter(getSelectedRouter());
    }

    /**
     * Posts a PanEndStatusPoller after 10 ms on a handler for the calling thread, passing it that
     * handler and most of these arguments.
     */
    public void scheduleRedraw(boolean aiming_, boolean moveMap, int activeMarkerId, MovableMarker selectedMarker, MapView panPoint, Map scanSession, boolean showInfo, boolean updateLegend, boolean keepSelection, boolean skipAnimation, boolean forceRedraw) {
        final Handler handler2 = new Handler();
        handler2.postDelayed(new PanEndStatusPoller(
                this, activeMarkerId, aiming_, moveMap, keepSelection, selectedMarker, panPoint, scanSession, showInfo, updateLegend, handler2), 10L);
    }

    /**
     * Works only once the button exists. A real change during the matching onboarding step
     * advances the guide, and the type is then stored, shown on the button and saved.
     */
    public void setVisualizationType(SignalMetric newDisplayMode, boolean force) {
        if (visualizationButton != null) {
            if (AppState.INSTANCE.getActivity().isOnboardingEnabled()
                    && AppState.INSTANCE.getActivity().isGuideStep("changeVisualizationType")
                    && displayMode != newDisplayMode && !force) {
                AppState.INSTANCE.getActivity().nextGuideStep();
            }

            displayMode = newDisplayMode;
            visualizationButton.setText(newDisplayMode.getTitle());
            AppState.INSTANCE.getSettings().saveLastVisualizationType(displayMode);
        }
    }

    /**
     * Reads the survey snapshot's selected networks into pathPoints, first adding the WiFiBand
     * column to databases that lack it.
     */
    public synchronized void loadSelectedNetworks() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        if (db != null) {
            if (pathPoints == null) {
                pathPoints = new ArrayList();
            } else {
                pathPoints.clear();
            }

            Cursor c = db.rawQuery("SELECT * FROM WlanNetworks ORDER BY _id ASC LIMIT 1", null);
            boolean hasBandColumn = c.getColumnIndex("WiFiBand") != -1;
            AppState.INSTANCE.getActivity().setHasBandColumn(hasBandColumn);
            c.close();

            // Older databases lack the band column: add it and derive the band from the center channel
            if (!hasBandColumn) {

                // The column is added in one transaction and filled from the centre channel: below
                // 36 it is band 0 and from 36 up band 1, so channel 6 gets 0 and 44 gets 1.
                String queryString = "ALTER TABLE WlanNetworks ADD COLUMN WiFiBand INTEGER";
                db.beginTransaction();
                db.execSQL(queryString);

                queryString = "UPDATE WlanNetworks SET WiFiBand = 0 WHERE ChannelCenter < 36";
                db.execSQL(queryString);

                queryString = "UPDATE WlanNetworks SET WiFiBand = 1 WHERE ChannelCenter >= 36";
                db.execSQL(queryString);

                db.setTransactionSuccessful();
                db.endTransaction();

                // The database is reopened so that the new column is seen.
                DatabaseManager.getInstance().closeDatabase();
                db = DatabaseManager.getInstance().openDatabase();

                c = db.rawQuery("SELECT * FROM WlanNetworks ORDER BY _id ASC LIMIT 1", null);
                hasBandColumn = c.getColumnIndex("WiFiBand") != -1;
                AppState.INSTANCE.getActivity().setHasBandColumn(hasBandColumn);
                c.close();
            }

            // One row per selected BSSID with its network details; the band column is included
            // only when present.
            String queryString = "SELECT DISTINCT SelectedNetworks.BSSID, WlanNetworks.SSID, WlanNetworks.SecurityMode, " +
                    "WlanNetworks.ChannelPrimary, WlanNetworks.ChannelCenter, " +
                    "WlanNetworks.ChannelWidth " + (hasBandColumn ? ", WlanNetworks.WiFiBand" : "") + " FROM " +
                    "SelectedNetworks, WlanNetworks WHERE SelectedNetworks.SnapId=" + scanSession.getSnapshotsID() +
                    " AND WlanNetworks.BSSID = SelectedNetworks.BSSID GROUP BY SelectedNetworks.BSSID";
            c = db.rawQuery(queryString, null);

            WiFiWidth channelWidth = WiFiWidth.MHZ_20;

            if (c.moveToFirst()) {
                do {
                    try {
                        channelWidth = WiFiWidth.valueOf(c.getString(c.getColumnIndexOrThrow("ChannelWidth")));
                    } catch (Exception e) {
                        channelWidth = WiFiWidth.MHZ_20;
                    }

                    WiFiBand bandGlobal = (WiFiBand) EnumUtils.enumAt(WiFiBand.class,
                            hasBandColumn ? c.getInt(c.getColumnIndexOrThrow("WiFiBand")) : WiFiBand.GHZ2.ordinal(), WiFiBand.GHZ2);

                    int primary = c.getInt(c.getColumnIndexOrThrow("ChannelPrimary"));
                    if (primary == 0) primary = 1;

                    int center = c.getInt(c.getColumnIndexOrThrow("ChannelCenter"));
                    if (center == 0) center = 1;

                    // A channel missing from the frequency map drops that row.
                    try {
                        int channelFrequencyPrimary = hasBandColumn ? (Integer) ((bandGlobal == WiFiBand.GHZ6) ? AppState.INSTANCE.getActivity().channelMap6Ghz.get(primary) : AppState.INSTANCE.getActivity().channelMap.get(primary)) : (Integer) AppState.INSTANCE.getActivity().channelMap.get(primary);
                        int channelFrequencyCenter = hasBandColumn ? (Integer) ((bandGlobal == WiFiBand.GHZ6) ? AppState.INSTANCE.getActivity().channelMap6Ghz.get(center) : AppState.INSTANCE.getActivity().channelMap.get(center)) : (Integer) AppState.INSTANCE.getActivity().channelMap.get(center);
                        String sec = c.getString(c.getColumnIndexOrThrow("SecurityMode"));

                        pathPoints.add(new Networks(c.getString(c.getColumnIndexOrThrow("BSSID")),
                                c.getString(c.getColumnIndexOrThrow("SSID")),
                                channelFrequencyPrimary,
                                channelFrequencyCenter,
                                channelWidth, "", sec, false, 0));
                    } catch (Exception e) {
                    }

                } while (c.moveToNext());
            }
            c.close();

            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Names a new router from its model: Custom AP for model id 1, else vendor and model name.
     * When that name is taken, the first free suffix from 2 to 999 is added, so with X and X 2
     * taken the result is X 3. When all are taken, or no router has the name, the plain name is
     * returned.
     */
    public String generateApName(RouterInfo router) {
        if (router == null) {
            return "";
        } else if (router.getModel() == null) {
            return "";
        } else {
            String newName = "";
            if (router.getModel().Id == 1) {
                newName = "Custom AP";
            } else {
                newName = router.getModel().vendor + " " + router.getModel().Name;
            }

            if (routers != null && !routers.isEmpty()) {
                for(int i = 0; i < routers.size(); ++i) {
                    RouterInfo routerInfo = (RouterInfo)routers.get(i);
                    if (routerInfo.getName() != null && routerInfo.getName().equals(newName)) {
                        // counter -1 marks that the name with suffix j is taken.
                        for(int j = 2; j < 1000; ++j) {
                            int counter = 0;

                            label111:
                            for(int x = 0; x < routers.size(); ++x) {
                                routerInfo = (RouterInfo)routers.get(x);
                                if (routerInfo.getName() != null && routerInfo.getName().equals(newName + " " + j)) {
                                    counter = -1;
                                    break label111;
                                }
                            }

                            if (counter == 0) {
                                return newName + " " + j;
                            }
                        }

                        return newName;
                    }
                }

                return newName;
            } else {
                return newName;
            }
        }
    }

    /**
     * Picks the lowest k from 1 to 65279 whose BSSID, newBssidBase followed by formatMac(k), is
     * not used by a virtual MAC of a router with the same vendorBSSID or by virtualMacs. The
     * entries of virtualMacs must be RouterInfo.VirtualMac, and every router must have a device.
     * When routers is null or nothing is in use, the fixed ":00:00:01" suffix is returned without
     * any check.
     */
    public String generateUniqueBssid(String newBssidBase, ArrayList virtualMacs) {
        String vendorBssidMask = newBssidBase + ":00:00:01";
        if (routers != null) {
            ArrayList devices = new ArrayList();

            for (int i = 0; i < routers.size(); ++i) {
                RouterInfo routerInfo = (RouterInfo) routers.get(i);
                String vendorBSSID = routerInfo.getModel().vendorBSSID;
                if (vendorBSSID != null && vendorBSSID.equals(newBssidBase) && !routerInfo.getScanResults().isEmpty()) {
                    ArrayList readFromBaseDB = routerInfo.getScanResults();

                    for (int j = 0; j < readFromBaseDB.size(); ++j) {
                        RouterInfo.ScanResult routerPoint = (RouterInfo.ScanResult) readFromBaseDB.get(j);
                        if (routerPoint != null) {
                            devices.add(routerPoint);
                        }
                    }
                }
            }

            if (virtualMacs != null && virtualMacs.size() > 0) {
                devices.addAll(virtualMacs);
            }

            if (devices.size() > 0) {
                for (int k = 1; k < 65280; ++k) {
                    String strHex = newBssidBase + ":" + formatMac(k);
                    boolean matched = false;

                    for (int l = 0; l < devices.size(); ++l) {
                        if (((RouterInfo.ScanResult) devices.get(l)).getNetworkName().equals(strHex)) {
                            matched = true;
                            break;
                        }
                    }

                    if (!matched) {
                        return strHex;
                    }
                }
            }

            return vendorBssidMask;
        } else {
            return vendorBssidMask;
        }
    }

    /**
     * Stamps the project as modified even for null data, which saves nothing and returns false.
     */
    public boolean saveRouter(RouterInfo routerData) {
        Date creationDate = Calendar.getInstance().getTime();
        AppState.INSTANCE.getActivity().updateTimeModifiedForProject(scanSession, null, creationDate, creationDate, "saveRouterToDb");
        boolean doRouterSaved = false;
        if (routerData != null) {
            doRouterSaved = new WallPlanDatabase(AppState.INSTANCE.getActivity())
                    .saveRouter(routerData, scanSession.getSnapshotsID());
        }

        return doRouterSaved;
    }

    /**
     * Colors the undo button. With the heat map hidden it is active whenever undo data exists,
     * even if it is empty; with the heat map shown it needs at least one entry. The done button is
     * restyled as well.
     */
    public void updateUndoButton(String source) {
        View rootView = getView();
        if (rootView != null) {
            Button undoButton = (Button)rootView.findViewById(ViewIds.undoMarkerButton);
            if (undoButton != null && scanSession != null) {
                if (!scanSession.checkStoredShowVisualization()) {
                    if (scanSession.getUndoData() == null) {
                        undoButton.setTextColor(AppState.INSTANCE.getActivity().getColor(ColorIds.inactiveText));
                    } else {
                        undoButton.setTextColor(AppState.INSTANCE.getActivity().getColor(ColorIds.activeText));
                    }
                } else {
                    List changes = scanSession.getUndoData();
                    if (changes == null || changes.size() <= 0) {
                        undoButton.setTextColor(AppState.INSTANCE.getActivity().getColor(ColorIds.inactiveText));
                    } else {
                        undoButton.setTextColor(AppState.INSTANCE.getActivity().getColor(ColorIds.activeText));
                    }
                }

                updateDoneButtonStyle(rootView, "updateUndoButton from " + source);
            }
        }
    }

    /**
     * Returns the frame container, while getMapView returns the tile view.
     */
    public FrameLayoutMapView getMapView2() {
        return mapView;
    }

    /**
     * Counts non-null networks: all of them with includeAll, otherwise only networks flagged
     * hidden on active routers. routers must not be null.
     */
    public int countVisibleAps(boolean includeAll) {
        int counter = 0;

        for (int i = 0; i < routers.size(); ++i) {
            RouterInfo router = (RouterInfo) routers.get(i);
            if (router.getScanResults().size() > 0 && (includeAll || router.isActive())) {
                ArrayList virtualMacs = router.getScanResults();

                for (int j = 0; j < virtualMacs.size(); ++j) {
                    RouterInfo.ScanResult vMac = (RouterInfo.ScanResult) virtualMacs.get(j);
                    if (vMac != null && (includeAll || vMac.isHidden())) {
                        ++counter;
                    }
                }
            }
        }

        return counter;
    }

    @Override
    public void onModelLoaded(ArrayList arg, ArrayList routers, EmptyBase stats, float startX, float lastTouchX, float stepSize, String error) {
        // Accepted only with a blank error, both lists and a plan view. The lists, zone size and
        // step replace the old ones, and WallRouterLoadStarter draws the walls and routers on the
        // UI thread while isStopped is true.
        if (error.trim().length() <= 0 && arg != null && routers != null) {
            if (mapView2 != null) {
                PredictiveLoader predModel = mapView2.getPredictiveModel();
                if (predModel != null) {
                    WallEditorView predictionMap = predModel.getPlanView();
                    if (predictionMap != null) {
                        this.obstacles = arg;
                        this.routers = routers;
                        this.startX = startX;
                        this.lastTouchX = lastTouchX;
                        this.stepSize = stepSize;
                        this.setLoading(true, "\u043d\u0430\u0447\u0430\u043b\u0438 \u043e\u0442\u0440\u0438\u0441\u043e\u0432\u043a\u0443 \u0441\u0442\u0435\u043d \u0438 \u0440\u043e\u0443\u0442\u0435\u0440\u043e\u0432 \u0432 \u043f\u0440\u0435\u0434\u0438\u043a\u0442\u0438\u0432\u0435, step = " + stepSize);
                        stopped2 = true;
                        AppState.INSTANCE.getActivity().runOnUiThread(new WallRouterLoadStarter(
                                this, arg, routers, predictionMap, predModel));
                        mapView2.getPredictiveLayout().setScaleZonePx(mapView2.getScale(), true);
                        updateButtonAlpha();
                    }
                }
            }
        } else {
            AppState.INSTANCE.getActivity().showSnackbar(error, 10000, true, false);
            setLoading(false, "onDataUpdate error");
        }

    }

    @Override
    public void onCustomSingleTapUp(MotionEvent motionEvent) {
        // At stage 1 a tap marks the calibration line.
        if (scanSession != null && scanSession.getProjectStage() == 1) {
            onCalibrationTap(motionEvent);
            return;
        }
        if (!scanSession.checkStoredShowVisualization() && mapView2.getPredictiveModel() != null) {
            mapView2.getPredictiveModel().getPlanView();
        }

    }

    /** Stage 1: the ends (plan pixels) of the line marked by two taps, and how many are marked. */
    private final float[] calibrationLine = new float[4];
    private int calibrationPoints;
    private final DistanceLayer calibrationLayer = new DistanceLayer();
    private markerview.DistanceLayerView calibrationLineView;

    /**
     * A tap on the plan at stage 1 marks an end of the calibration line; the second end opens the
     * calibration overlay (mode 1), where the real length between them is typed.
     */
    private void onCalibrationTap(MotionEvent event) {
        float scale = mapView2.getScale();
        // Screen to plan pixels is (scroll + tap - offset) / scale, so (400 + 100 - 0) / 2 gives
        // 250.
        float x = (mapView2.getScrollX() + event.getX() - mapView2.getOffsetX()) / scale;
        float y = (mapView2.getScrollY() + event.getY() - mapView2.getOffsetY()) / scale;
        if (x < 0 || y < 0 || x > scanSession.getWidthPx() || y > scanSession.getHeightPx()) return;
        // A first tap, or a tap after a finished line, starts a new line view on the plan that
        // follows the zoom.
        if (calibrationPoints != 1) {
            calibrationLayer.clear();
            calibrationPoints = 0;
            calibrationLineView = new markerview.DistanceLayerView(getContext(), scale, calibrationLayer);
            calibrationLayer.add(calibrationLineView);
            mapView2.addView(calibrationLineView);
            mapView2.addScaleListener(calibrationLineView);
        }
        calibrationLine[calibrationPoints * 2] = x;
        calibrationLine[calibrationPoints * 2 + 1] = y;
        // After one point the line has zero length and sits at the tap.
        if (++calibrationPoints == 1) {
            calibrationLineView.setLine(3, true, x, y, x, y, x, y);
            return;
        }
        // The second point completes the line and puts its label at the midpoint. Mode 1 and the
        // overlay take the length in plan pixels, so (0, 0) to (300, 400) gives 500, and the user
        // gives its real length.
        calibrationLineView.setLine(1, true, calibrationLine[0], calibrationLine[1], x, y, (calibrationLine[0] + x) / 2, (calibrationLine[1] + y) / 2);
        scanSession.setMode(1);
        mapView.getCalibrationOverlay().setMeasurement((float) Math.hypot(x - calibrationLine[0], y - calibrationLine[1]), null, new MapOverlays.DistanceListener() {
            @Override
            public void onDistanceChanged(String distanceLabel, boolean firstTime) {
                calibrationLineView.setLabel(distanceLabel, false);
            }

            @Override
            public DistanceLayer getDistanceLayer() {
                return calibrationLayer;
            }
        }, false, scanSession);
        mapView.getCalibrationOverlay().setShown(true);
    }

    /** The last marker tap scrolled the map to the marker. */
    private boolean realyScrolling;
    /** MarkerLayer finished drawing the snapshot's scan points. */
    private boolean markersLoadingComplete;

    public MovableMarker getMovableRouterMarker() {
        return selectedRouter;
    }

    public void setMovableRouterMarker(MovableMarker marker) {
        this.selectedRouter = marker;
    }

    /** False once the user chose to measure without Wi-Fi ("Later"); true again with Wi-Fi on or not required. */
    public boolean getCheckWiFiForActiveScan() {
        return showWifiWarning;
    }

    /** The user stopped the measurement (the start button's stop); a new scan clears it. */
    public boolean getInterruptionStatus() {
        return scanStoppedByUser;
    }

    private void resetScanState() {
        scanStoppedByUser = false;
    }

    /** The snapshot layer of the map (updateSnapshotView), or null. */
    public ImageView getDownSampleImage() {
        return overlayAnimator;
    }

    /** The step the screen is on: the stage of the map it shows or (map list) is about to open. */
    public void setCurrentStep(int step) {
        stepCount = step;
    }

    /** The screen is hidden: the square marked for the next measurement is taken off the grid. */
    private void removeGridOverlay() {
        HeatMapOverlayView overlay = mapView2 != null ? mapView2.getHeatMapOverlayView() : null;
        if (overlay != null) {
            overlay.clearSquare();
        }
    }

    /**
     * After the user chose not to see an object kind's settings dialog again: true the first time
     * for this project and kind (the hint on turning it back on is then due), false afterwards.
     */
    public boolean applySurfaceSettings(MaterialKinds kind, String project) {
        // The key is project|kind, for example Office|WALL, in a preferences file of its own.
        android.content.SharedPreferences prefs = AppState.INSTANCE.getActivity().getSharedPreferences("object_options_alert", android.content.Context.MODE_PRIVATE);
        String key = project + "|" + kind.name();
        if (prefs.getBoolean(key, false)) {
            return false;
        }
        prefs.edit().putBoolean(key, true).apply();
        return true;
    }

    public void setRealyScrolling(boolean scrolling) {
        this.realyScrolling = scrolling;
    }

    public void setMarkersLoadingComplete(boolean complete) {
        this.markersLoadingComplete = complete;
    }

    /** The speed-test result of the measurement in progress (stored with the point), or null. */
    public SpeedTester.SpeedResult getActiveScanData() {
        return overlayConfig;
    }

    /** The map shows no live speed while measuring; only the result (onResultReady) is used. */
    @Override
    public void onSpeedChanged(double speed) {
    }

    @Override
    public void onServerInfo(String serverLocation, String ping) {
    }

    /**
     * A tap on the map itself (not on a marker): the distance indicator stops following the aim
     * and the detail panel closes.
     */
    @Override
    public void onSingleTap() {
        if (distanceIndicator != null) {
            distanceIndicator.setActive(false);
        }
        if (detailPanel != null) {
            detailPanel.hide();
        }
    }

    /**
     * Planning with the heat map hidden handles a slide as a pan end.
     */
    @Override
    public void onSliding() {
        if (!scanSession.checkStoredShowVisualization() && mapView2.getPredictiveModel() != null
                && mapView2.getPredictiveModel().getPlanView() != null) {
            onPanEnd("-------onSliding");
        }

    }

    /**
     * A zoom regroups the captions, unless a double tap is doing the zooming.
     */
    @Override
    public void onScale(float scale) {
        if (scanSession != null && !scanSession.checkStoredShowVisualization()) {
            if (!mapView2.getOnDoubleTapInProgress()) {
                notifyRoutersChanged("\u043f\u0440\u0438 \u0437\u0443\u043c\u0435");
            }
        }

    }

    /**
     * Stores the result and finishes the point 100 ms later. With no current marker, or with a
     * rejected or paused result, the marker (if any) is hidden and advanceStep runs. A good result
     * instead clicks the marker through its click callback with -777.
     */
    @Override
    public void onResultReady(SpeedTester.SpeedResult speedTestResult, final boolean stateChanged) {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }

        AppState.INSTANCE.getActivity().log("onNewSpeedTestData step #1");
        overlayConfig = speedTestResult;
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean wasAiming = aiming;
                AppState.INSTANCE.getActivity().log("onNewSpeedTestData step #2");
                MovableMarker selectedMarker = getCurrentRouter();
                if (selectedMarker == null) {
                    AppState.INSTANCE.getActivity().log("onNewSpeedTestData step #4");
                    advanceStep(stateChanged, wasAiming, false);
                } else {
                    if (stateChanged || wasAiming) {
                        selectedMarker.setVisibility(View.GONE);
                        if (markerRenderer != null) {
                            MarkerLayer.clearMorph(null, selectedMarker, mapView2);
                        }
                    }

                    if (!stateChanged && !wasAiming) {
                        AppState.INSTANCE.getActivity().log("onNewSpeedTestData step #5");
                        AnimatedMarkerView markerWithGrab = selectedMarker.getMarkerGrab();
                        if (markerWithGrab != null) {
                            MarkerTouchMoveListener.MarkerClickCallback markerClickCallback = markerWithGrab.getMarkerClickCallback();
                            if (markerClickCallback != null) {
                                markerClickCallback.onMarkerClick(-777);
                            }
                        }
                    } else {
                        AppState.INSTANCE.getActivity().log("onNewSpeedTestData step #4");
                        advanceStep(stateChanged, wasAiming, false);
                    }
                }

            }
        }, 100L);

    }

    /**
     * Estimates one access point per selected BSSID in the snapshot: the average position of the
     * scan points where its RSSI equals its strongest reading. It is kept only when that reading
     * is at least the detection signal setting; readings at (2, 4) and (4, 8) give (3, 6). The
     * results fill heatPoints.
     */
    public synchronized void loadSignalPoints() {
        long snapId = scanSession.getSnapshotsID();
        String getVisAPSSID = "";
        String getVisAPSecurity = "";
        String mCurrentBSSID = "";
        float getVisAPSignal = -96.0F;
        double getVisAPX = -1.0;
        double getVisAPY = -1.0;

        if (heatPoints == null) {
            heatPoints = new ArrayList();
        } else {
            heatPoints.clear();
        }

        WiFiBand visAPBand = WiFiBand.GHZ2;
        int mCurrentCenterChannel = 0;
        int mCurrentPrimaryChannel = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if (db != null) {
            String bandSQL = "";
            if (!AppState.INSTANCE.getActivity().hasBandColumn()) {
                bandSQL = visAPBand.ordinal() + " as WiFiBand, ";
            }

            AppState.INSTANCE.getSettings().getVisAPDetectionSignal();
            // A temporary table holds each BSSID's strongest RSSI in the snapshot.
            String tempTableSignalSQL = "DROP TABLE IF EXISTS signal_temp;";
            db.execSQL(tempTableSignalSQL);
            String tempTableSignalSQL1 = "CREATE TEMP TABLE signal_temp(BSSID TEXT, maxSignal REAL)";
            db.execSQL(tempTableSignalSQL1);
            tempTableSignalSQL1 = "INSERT INTO signal_temp SELECT WlanNetworks.BSSID, max(WlanNetworks.RSSI) AS maxSignal FROM WlanNetworks WHERE WlanNetworks.ScanPointId IN (SELECT _id FROM  ScanPoints WHERE SnapId = " + snapId + ") GROUP BY WlanNetworks.BSSID ORDER BY BSSID;";
            db.execSQL(tempTableSignalSQL1);
            String querySignalSQL = "SELECT ScanPoints._id, ScanPoints.x, ScanPoints.y, signal_temp.maxSignal, WlanNetworks.SSID, WlanNetworks.SecurityMode,  WlanNetworks.BSSID, WlanNetworks.WiFiBand as WiFiBand, WlanNetworks.ChannelCenter, WlanNetworks.ChannelPrimary FROM  WlanNetworks, ScanPoints, signal_temp WHERE ScanPoints.SnapId = " + snapId + " AND WlanNetworks.BSSID IN (SELECT BSSID FROM SelectedNetworks WHERE SnapId = " + snapId + ") AND WlanNetworks.ScanPointId = ScanPoints._id AND signal_temp.maxSignal >= " + AppState.INSTANCE.getSettings().getVisAPDetectionSignal() + " AND WlanNetworks.RSSI = signal_temp.maxSignal AND  WlanNetworks.BSSID = signal_temp.BSSID ORDER BY WlanNetworks.BSSID";
            Cursor mSelectSignalCursor = null;

            try {
                mSelectSignalCursor = db.rawQuery(querySignalSQL, null);
                if (mSelectSignalCursor != null && mSelectSignalCursor.moveToFirst()) {
                    int counter = 0;
                    mCurrentBSSID = mSelectSignalCursor.getString(mSelectSignalCursor.getColumnIndexOrThrow("BSSID"));

                    // Rows are ordered by BSSID: average the positions of each BSSID's strongest readings
                    do {
                        String selectBSSID = mSelectSignalCursor.getString(mSelectSignalCursor.getColumnIndexOrThrow("BSSID"));
                        // A new BSSID emits the finished group, then starts a new one with a count
                        // of 1.
                        if (!mCurrentBSSID.equals(selectBSSID)) {
                            AccessPoint accessPoint = new AccessPoint(getVisAPX / (double)counter, getVisAPY / (double)counter, mCurrentBSSID, getVisAPSSID, getVisAPSignal, mCurrentCenterChannel, mCurrentPrimaryChannel, 1, getVisAPSecurity, "-", visAPBand, "", null);
                            markNearbyPoints(accessPoint);
                            heatPoints.add(accessPoint);
                            mCurrentBSSID = selectBSSID;
                            counter = 1;
                            getVisAPX = mSelectSignalCursor.getDouble(mSelectSignalCursor.getColumnIndexOrThrow("x"));
                            getVisAPY = mSelectSignalCursor.getDouble(mSelectSignalCursor.getColumnIndexOrThrow("y"));
                            getVisAPSignal = mSelectSignalCursor.getFloat(mSelectSignalCursor.getColumnIndexOrThrow("maxSignal"));
                            getVisAPSSID = mSelectSignalCursor.getString(mSelectSignalCursor.getColumnIndexOrThrow("SSID"));
                            getVisAPSSID = MiscUtils.maskSsid(getVisAPSSID);
                            mCurrentCenterChannel = mSelectSignalCursor.getInt(mSelectSignalCursor.getColumnIndexOrThrow("ChannelCenter"));
                            if (mCurrentCenterChannel == 0) {
                                mCurrentCenterChannel = 1;
                            }

                            mCurrentPrimaryChannel = mSelectSignalCursor.getInt(mSelectSignalCursor.getColumnIndexOrThrow("ChannelPrimary"));
                            if (mCurrentPrimaryChannel == 0) {
                                mCurrentPrimaryChannel = 1;
                            }

                            getVisAPSecurity = mSelectSignalCursor.getString(mSelectSignalCursor.getColumnIndexOrThrow("SecurityMode"));
                            getVisAPSecurity = ObjectUtils.defaultIfNull(WifiSecurityUtils.pickSecurity(Arrays.asList(getVisAPSecurity.split(",")), null), "");
                            int getVisAPBand = mSelectSignalCursor.getInt(mSelectSignalCursor.getColumnIndexOrThrow("WiFiBand"));
                            visAPBand = (WiFiBand) EnumUtils.enumAt(WiFiBand.class, getVisAPBand, WiFiBand.GHZ2);
                        } else {
                            ++counter;
                            // -1 marks a group without a position yet: the first row sets the
                            // position, and later rows add to it.
                            if (getVisAPX != -1.0) {
                                double mMapX = mSelectSignalCursor.getDouble(mSelectSignalCursor.getColumnIndexOrThrow("x"));
                                double selectY = mSelectSignalCursor.getDouble(mSelectSignalCursor.getColumnIndexOrThrow("y"));
                                getVisAPX += mMapX;
                                getVisAPY += selectY;
                            } else {
                                getVisAPX = mSelectSignalCursor.getDouble(mSelectSignalCursor.getColumnIndexOrThrow("x"));
                                getVisAPY = mSelectSignalCursor.getDouble(mSelectSignalCursor.getColumnIndexOrThrow("y"));
                            }

                            getVisAPSignal = mSelectSignalCursor.getFloat(mSelectSignalCursor.getColumnIndexOrThrow("maxSignal"));
                            getVisAPSSID = mSelectSignalCursor.getString(mSelectSignalCursor.getColumnIndexOrThrow("SSID"));
                            getVisAPSSID = MiscUtils.maskSsid(getVisAPSSID);
                            mCurrentCenterChannel = mSelectSignalCursor.getInt(mSelectSignalCursor.getColumnIndexOrThrow("ChannelCenter"));
                            if (mCurrentCenterChannel == 0) {
                                mCurrentCenterChannel = 1;
                            }

                            mCurrentPrimaryChannel = mSelectSignalCursor.getInt(mSelectSignalCursor.getColumnIndexOrThrow("ChannelPrimary"));
                            if (mCurrentPrimaryChannel == 0) {
                                mCurrentPrimaryChannel = 1;
                            }

                            getVisAPSecurity = mSelectSignalCursor.getString(mSelectSignalCursor.getColumnIndexOrThrow("SecurityMode"));
                            getVisAPSecurity = ObjectUtils.defaultIfNull(WifiSecurityUtils.pickSecurity(Arrays.asList(getVisAPSecurity.split(",")), null), "");
                            int mCurrentWiFiBand = mSelectSignalCursor.getInt(mSelectSignalCursor.getColumnIndexOrThrow("WiFiBand"));
                            visAPBand = (WiFiBand) EnumUtils.enumAt(WiFiBand.class, mCurrentWiFiBand, WiFiBand.GHZ2);
                        }
                    } while(mSelectSignalCursor.moveToNext());

                    // The last group has no following row, so it is emitted here.
                    if (getVisAPX != -1.0) {
                        AccessPoint lastAccessPoint = new AccessPoint(getVisAPX / (double)counter, getVisAPY / (double)counter, mCurrentBSSID, getVisAPSSID, getVisAPSignal, mCurrentCenterChannel, mCurrentPrimaryChannel, 1, getVisAPSecurity, "-", visAPBand, "", null);
                        markNearbyPoints(lastAccessPoint);
                        heatPoints.add(lastAccessPoint);
                    }
                }
            } catch (SQLiteException ignored) {
            }

            if (mSelectSignalCursor != null) {
                mSelectSignalCursor.close();
            }

            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Stores the active wall and updates the wall parameter panel, the info label and the progress
     * bar. While a map task runs, only clearing with null is accepted.
     */
    public void updateMarkerViews(final WallSegment activeWall, String action) {
        if (activeWall == null || !AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
            this.activeWall = activeWall;

            int status = MiscUtils.getOrientation();
            boolean hasObject = activeWall != null;

            LinearLayout paramsPanel = (LinearLayout) getView().findViewById(ViewIds.predictive_params_panel);
            if (paramsPanel != null) {
                paramsPanel.setVisibility(scanSession != null && scanSession.getProjectStage() == 2 && !scanSession.isSurvey()
                        ? View.VISIBLE : View.GONE);
                // Door parameters show only for a door, and object parameters for any wall.
                boolean isDoor = hasObject && activeWall.getType() == MaterialKinds.DOOR;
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
            if (appState.getActivity().isScanning()
                    || appState.getActivity().getMapActiveTaskExecuting()) {
                showInfo = true;
            } else {
                showInfo = false;
            }
            TextView mapInfoLabel = (TextView) getView().findViewById(ViewIds.map_info);
            if (mapInfoLabel != null) {
                // The info label shows while the information screen is visible, or for a survey at
                // stage 3 and up with the heat map hidden.
                int vis = appState.getActivity().getMapInformationFragment() != null && appState.getActivity().getMapInformationFragment().isVisible() || (scanSession != null && scanSession.isSurvey() && scanSession.getProjectStage() >= 3 && !scanSession.checkStoredShowVisualization())
                        ? View.VISIBLE : View.GONE;
                mapInfoLabel.setVisibility(vis);
            }
            ProgressBar progressBar = (ProgressBar) getView().findViewById(ViewIds.indeterminateBar);
            if (progressBar != null) {
                // The progress bar hides only at orientation 2 with nothing running.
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

    public SignalMetric getDisplayMode() {
        return displayMode;
    }

    /**
     * onlyForImport is kept as mapInformationFragment, with dataLoaded set.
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
        final MapViewExtended mapV = mapView2;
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
                // The listener is removed first, so the centering happens only once.
                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Центр видимой области во ViewGroup->content координатах
                final float visibleCenterX = mapView2.getScrollX() + mapView2.getWidth() / 2f - mapView2.getOffsetX();
                final float visibleCenterY = mapView2.getScrollY() + mapView2.getHeight() / 2f - mapView2.getOffsetY();

                final TileProjection translater = mapView2.getCoordinateTranslater();
                final double screenX = translater.fractionToX(visibleCenterX, mapView2.getScale());
                final double screenY = translater.fractionToY(visibleCenterY, mapView2.getScale());

                // The offset is the distance from the current centre fraction to 0.5, in scaled
                // pixels, so 0.3 to 0.5 of a 2000 px scaled width gives 400 px.
                final float dx = translater.xToFractionScaled(0.5 - screenX, mapView2.getScale());
                final float dy = translater.yToFractionScaled(0.5 - screenY, mapView2.getScale());

                mapView2.smoothScrollTo((int) (mapView2.getScrollX() + dx), (int) (mapView2.getScrollY() + dy));

                HeatMapOverlayView tv = mapView2.getHeatMapOverlayView();
                if (tv != null) {
                    tv.setLastCenterPointX("goCenter");
                    tv.refresh(false, "goCenter");
                }
                // 💡 После центрирования принудительно переключаем зум через 10 мс
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 10 ms later the scale is animated to 0.
                        mapView2.animateScale(0, null);
                    }
                }, 10L);
            }
        });
    }

    /**
     * Opens the dialog for a tapped marker while dialogs and clicks are enabled. Access points get
     * the action dialog in mode 1. Simulated routers get mode 3 with the heat map shown, otherwise
     * the router edit dialog when visible, with no dialog open and not from the AP list. Any other
     * marker gets the measurement action dialog. Dialogs stay disabled, and are enabled again at
     * once when none opens.
     */
    public void showMarkerActions(
            MovableMarker predictiveParam,
            MapView screenParams,
            Map surveyData,
            boolean isAccessPoint,
            boolean isSimulation,
            boolean fromApList) {
        AppState appState = AppState.INSTANCE;
        if (appState.getActivity().isFinishing()) {
            return;
        }

        getMapView().setTouchEventsEnable(true);
        HeatMapOverlayView tv2 = mapView2.getHeatMapOverlayView();
        if (tv2 != null) {
            tv2.refresh(false, "goMarkerDialog");
        }

        if (predictiveParam != null && predictiveParam.getMarker() != null && controlsEnabled && mapReady2) {
            setMarkerDialogEnabled(false);
            if (isAccessPoint) {
                MapViewAPMarkerDialogFragment dialog = MapViewAPMarkerDialogFragment.newInstance(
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
                    mapF.getMapView2().setAimImageViewIcon(Drawables.ic_aim_router);
                }
                if (scanSession.checkStoredShowVisualization()) {
                    MapViewAPMarkerDialogFragment predictiveDialog = MapViewAPMarkerDialogFragment.newInstance(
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
                        && !appState.getActivity().isDialogOpen() && !fromApList) {
                    //Диалог выбора параметров электрощита
                    setCurrentMarker(predictiveParam);
                    PredictiveEditRouterDialogFragment.newInstance(predictiveParam, this)
                            .show(getParentFragmentManager(), "edit_router_dialog_fragment");
                } else {
                    setMarkerDialogEnabled(true);
                }
            } else {
                mapView.setAimImageViewIcon(Drawables.ic_aim_marker);
                MapViewMarkerActionDialogFragment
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
     * Picks the triangle for interpolation, with p1 as the point being tested. The result is true
     * when all three cross products share a sign, or when any of them is 0.
     */
    public boolean isQuadrilateralValid(
            GeoPoint p1,
            GeoPoint p2,
            GeoPoint p3,
            GeoPoint p4) {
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
        // The host must be both a MapProvider and a SpeedTestHost, or attaching fails.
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
        // Only while this is the current fragment, tagged mapFragment.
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
        // Kept across activity recreation, so fields such as the map frame and the running tasks
        // survive; the fragment also adds menu items.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When hidden or without a map, the menu is left as the superclass builds it.
        if (!isVisible() || scanSession == null) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }
        menu.clear();
        AppState appState = AppState.INSTANCE;
        appState.getActivity();
        if (appState.getActivity().isPredictiveEnabled()) {
            inflater.inflate(Menus.map_menu_predictive, menu);
        } else {
            inflater.inflate(Menus.map_menu, menu);
        }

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

        // With predictive enabled, redo shows for surveys at stage 3 and up while measuring.
        // Otherwise it shows at stage 3 and up and is enabled while not busy.
        if (appState.getActivity().isPredictiveEnabled()) {
            redoMenuItem.setVisible(scanSession.isSurvey() && scanSession.getProjectStage() > 2 && !scanSession.checkStoredShowVisualization());
        } else {
            redoMenuItem.setVisible(scanSession.getProjectStage() > 2);
            redoMenuItem.setEnabled(redoMenuItem.isVisible() && !isBusy());
        }

        editRouterItem.setVisible(
                scanSession != null && scanSession.isSurvey() && scanSession.getProjectStage() == 3 && !scanSession.checkStoredShowVisualization());
        // The checked icon means edit mode 2.
        editRouterItem.setIcon((scanSession.getMode() == 2) ? Drawables.ic_checkbox_checked : Drawables.ic_checkbox_unchecked);

        autoSuggestItem.setVisible(editRouterItem.isVisible());
        autoSuggestItem.setIcon(appState.getSettings().getAutoSuggestNextSquare() == 1 ? Drawables.ic_checkbox_checked : Drawables.ic_checkbox_unchecked);

        if (appState.getActivity().isPredictiveEnabled()) {
            addRouterItem.setVisible(!editRouterItem.isVisible() && scanSession.isSurvey() && scanSession.getProjectStage() == 3);
            editPredictiveItem.setVisible(!scanSession.isSurvey() && scanSession.getProjectStage() == 3);
        } else {
            addRouterItem.setVisible(!editRouterItem.isVisible() && scanSession.isSurvey());
            editPredictiveItem.setVisible(!scanSession.isSurvey() && scanSession.getProjectStage() == 3 && (!scanSession.checkStoredShowVisualization()));
        }

        menuItemLayers.setVisible(!scanSession.isSurvey() && scanSession.getProjectStage() == 3 && scanSession.checkStoredShowVisualization()); // Слои
        menuItemCalibrate.setVisible(!scanSession.isSurvey() && scanSession.getProjectStage() == 3 && scanSession.checkStoredShowVisualization());
        menuItemInfo.setVisible(!scanSession.isSurvey() && scanSession.getProjectStage() == 3 && scanSession.checkStoredShowVisualization());

        menuItemSettings.setVisible(editRouterItem.isVisible());
        menuItemSettings.setIcon(appState.getSettings().getSound() == 0 ? Drawables.ic_checkbox_checked : Drawables.ic_checkbox_unchecked);

        // Refresh is enabled once there are selected networks.
        boolean isAimSelected = (scanSession.isSurvey()) && getRouterMarkers() != null && getRouterMarkers().size() > 0;
        menuItemRefresh.setIcon(isAimSelected ? Drawables.ic_refresh_enabled : Drawables.ic_refresh_disabled);
        menuItemRefresh.setEnabled(isAimSelected);
        menuItemRefresh.setVisible((scanSession != null && scanSession.isSurvey()) && scanSession.checkStoredShowVisualization() && getRouterMarkers() != null);

        undoMenuItem.setVisible(scanSession.isSurvey() && scanSession.getProjectStage() == 3 && scanSession.checkStoredShowVisualization());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView;
        rootView = inflater.inflate(Layouts.fragment_map, container, false);

        if (mapView == null) {
            mapView = (FrameLayoutMapView) rootView.findViewById(ViewIds.mapFrame);
            mapView.setPositionTouchListener(this);
            mapView.setLockViewListener(this);
        }
        // This registration pairs with onDestroyView, which removes all listeners and callbacks
        // from the shared MapLoader and clears it.
        MapLoader.getInstance().register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MapLoader.getInstance().removeListeners();
        MapLoader.getInstance().removeCallbacks();
        MapLoader.getInstance().clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        calibrationConfig = null;
        mapRepository = null;
        appContext = null;
        if (orientationTracker != null) orientationTracker.stop();
        orientationTracker = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding removes the marked square and remembers the orientation and the map id. Showing
        // refreshes the map, registers the validator and filter again, and reapplies the
        // configuration only for the same map when the orientation changed.
        if (hidden) {
            removeGridOverlay();

            mapWidth = MiscUtils.getOrientation();
            mapHeight = scanSession != null ? scanSession.getId() : -1;
        } else {
            AppState.INSTANCE.getActivity().showExpandedToolbar("mapview onHiddenChanged", false, true, null);

            refreshMap("onHiddenChanged");
            MiscUtils.getInstance().setValidator(this);
            MiscUtils.getInstance().setFilter(this, true);

            int connectionState = MiscUtils.getOrientation();
            if (scanSession != null && mapHeight == scanSession.getId() && mapWidth != connectionState) {
                refreshConfiguration();
            }
            saveSurveyState("onHidden");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppState appState = AppState.INSTANCE;
        // Router settings are not opened while scanning or with a dialog open.
        if (item.getItemId() == ViewIds.edit_router) {
            if (isScanning()) {
                return true;
            }
            if (appState.getActivity().getActiveDialog() != null) {
                return true;
            }
            appState.getActivity().openRouterSettings("1", "", "");
            appState.getActivity().refreshOptionIcons();
            return true;
        }
        if (item.getItemId() == ViewIds.auto_suggest) {
            if (isScanning()) {
                return true;
            }
            // Toggles between 1 and 0; the toolbar icons then show the new state.
            appState.getSettings().saveAutoSuggestNextSquare(appState.getSettings().getAutoSuggestNextSquare() == 1 ? 0 : 1);
            appState.getActivity().refreshOptionIcons();
            return true;
        }
        if (item.getItemId() == ViewIds.menu_settings) {
            // The sound setting toggles, and the checked icon means 0.
            appState.getSettings().saveSound(appState.getSettings().getSound() == 1 ? 0 : 1);
            appState.getActivity().refreshOptionIcons();
            return true;
        }
        if (item.getItemId() == ViewIds.survey_menu_close) {
            if (!isAutoScanEnabled()) {
                Toast.makeText(appState.getActivity(),
                        Strings.action_not_available, Toast.LENGTH_SHORT).show();
                return true;
            }
            // The close action leaves the map (the back step, to the screen it came from) when the
            // source tag is "mapInformationFragment". Any other tag reopens "mapFragment".
            if (pendingLabel.equalsIgnoreCase("mapInformationFragment")) {
                appState.getActivity().showFragment((String) null, "onOptionsItemSelected step #1");
                return true;
            }
            appState.getActivity().showMapViewFragment(pendingLabel);
            return true;
        }

        if (item.getItemId() == ViewIds.menu_add_router) {
            if (!isAutoScanEnabled()) {
                Toast.makeText(appState.getActivity(),
                        Strings.action_not_available, Toast.LENGTH_SHORT).show();
                return true;
            }
            // Add router goes back to editing by clearing the stored show flag.
            setAutoScanEnabled(true);
            scanSession.updateStoredShowVisualization(false, scanSession.getSnapshotsID(), "resume scan from menu");
            onAimButtonClick();
            return true;
        }

        if (item.getItemId() == ViewIds.edit_predictive) {
            // Sets edit mode 2 on the map and on the cached copy, then refreshes; in planning this
            // does not happen while a router is being moved.
            if (scanSession.isSurvey() || getSelectedRouter() == null) {
                scanSession.setMode(2);
                setVisualizationMode(2);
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
            setAutoScanEnabled(true);
            scanSession.updateStoredShowVisualization(false, scanSession.getSnapshotsID(),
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

            if (!controlsEnabled) {
                return true;
            }
            // Options in mode 4 for the map id; refresh below uses mode 2.
            String title = (String) getResources().getText(Strings.menu_predictive_calibration);
            appState.getActivity().showVisualizationOptions("4", title, "visualizationOptionsFragment", "", String.valueOf(scanSession.getId()));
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
            appState.getActivity().showVisualizationOptions("2", title, "visualizationOptionsFragment", "", String.valueOf(scanSession.getId()));
            return true;
        }

        if (item.getItemId() == ViewIds.survey_export_heatmap) {//(старый) экспорт тепловой карты
            // Exports need auto scan on and a subscription. Both exports share lastClickTime with
            // a 3 s debounce.
            if (!isAutoScanEnabled() || !isActionAllowed("R.id." +
                    "survey_export_heatmap")) {
                Toast.makeText(appState.getActivity(),
                        Strings.action_not_available, Toast.LENGTH_SHORT).show();
                return true;
            }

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

        AppState.INSTANCE.getActivity().showExpandedToolbar("showMapViewFragment onResume", false, true, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start is skipped because onViewCreated has just refreshed; later starts
        // refresh while the fragment is visible.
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

    /**
     * Strongest signal first, then SSID ascending.
     */
    private class ApMarkerComparator implements Comparator {
        public int compareEntries(Networks first, Networks second) {
            return new CompareToBuilder().append(second.getSignal(), first.getSignal()).append(first.getSSID(), second.getSSID()).toComparison();
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareEntries((Networks) o1, (Networks) o2);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a current map the view stays unwired.
        if (this.mapRepository.getCurrentMap("onViewCreated MapView") == null) {
            return;
        }

        MiscUtils.getInstance().setFilter(this, true);
        this.distanceIndicator = this.mapView.getDistanceIndicator();
        this.positionMarker = this.mapView.getPositionMarker();
        this.centerMarker = this.mapView.getCenterMarker();

        this.positionMarker.setVisibility(View.GONE);
        this.centerMarker.setVisibility(View.GONE);

        // Orientation tracker.
        if (this.orientationTracker == null) {
            this.orientationTracker = new OrientationTracker(this.getActivity());
            this.orientationTracker.setListener(azimuth -> this.positionMarker.setRotation(azimuth));

            if (savedInstanceState != null) {
                if (savedInstanceState.getBoolean("wasDisplayingOrientation")) {
                    this.orientationTracker.start();
                }
            }
        }

        // Helpers are created once and kept across the views of the retained fragment.
        if (this.markerRenderer == null) {
            this.markerRenderer = new MarkerLayer(view, this.appContext, this);
        }

        if (this.routeDataLoader == null) {
            this.routeDataLoader = new RouteDataLoader();
        }

        if (this.detailPanel == null) {
            this.detailPanel = new DetailPanel(this.appContext, this.distanceIndicator, this.mapView);
        }

        if (this.apLayer == null) {
            // Null until the first map view exists.
            this.apLayer = this.mapView2 != null ? this.mapView2.getAPCaptionsOverlayView() : null;
        }

        // Map type button.
        RelativeLayout visualizationButtonLayout = view.findViewById(ViewIds.visualizationLayout);
        if (visualizationButtonLayout != null) {
            visualizationButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapViewFragment.this.openVisualizationOptions();
                }
            });
        }

        // Map type text.
        LinearLayout visualizationLayout = view.findViewById(ViewIds.visualizationTextLayout);
        if (visualizationLayout != null) {
            visualizationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapViewFragment.this.openVisualizationOptions();
                }
            });
        }

        AppState appState = AppState.INSTANCE;
        this.visualizationType = appState.getSettings().getLastVisualizationType();

        Button button = view.findViewById(ViewIds.visualizationButton);
        this.visualizationButton = button;
        if (button != null) {
            button.setText(this.visualizationType.getLabel());

            this.visualizationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MapViewFragment.this.isAutoScanEnabled()) {
                        Toast.makeText(AppState.INSTANCE.getActivity(), StringIds.visualizationUnavailable, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (MapViewFragment.this.isStopped()) {
                        Toast.makeText(AppState.INSTANCE.getActivity(), StringIds.visualizationUnavailable, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!MapViewFragment.this.controlsEnabled) {
                        return;
                    }

                    // Options in mode 1 with the button's text and the map's mode.
                    String tab = (String) MapViewFragment.this.getResources().getText(StringIds.visualization);
                    AppState.INSTANCE.getActivity().showVisualizationOptions("1", tab, "visualizationOptionsFragment",
                            String.valueOf(MapViewFragment.this.visualizationButton.getText()),
                            String.valueOf(MapViewFragment.this.scanSession.getMode()));
                }
            });
        }

        // Done button.
        final Button doneButton = view.findViewById(ViewIds.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapViewFragment.this.onDoneClick();
            }
        });

        // Undo marker button.
        final Button undoMarkerButton = view.findViewById(ViewIds.undoMarkerButton);
        undoMarkerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapViewFragment.this.undoLastMarker(true);
            }
        });

        // Active scan check.
        final CheckBox activeScanCheckBox = view.findViewById(ViewIds.activeScanCheckBox);
        if (activeScanCheckBox != null) {
            activeScanCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Persist the active scan choice
                    AppState.INSTANCE.getSettings().saveActiveScan(activeScanCheckBox.isChecked() ? 1 : 0);
                    MapViewFragment.this.scanSession.setActiveScan(activeScanCheckBox.isChecked());
                }
            });
        }

        // Active scan label.
        TextView activeScanLabel = view.findViewById(ViewIds.activeScanLabel);
        if (activeScanLabel != null) {
            activeScanLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label toggles the box and then runs the box's own listener.
                    activeScanCheckBox.setChecked(!activeScanCheckBox.isChecked());
                    activeScanCheckBox.callOnClick();
                }
            });
        }

        Button startButton = view.findViewById(ViewIds.startButton);
        // A null scanSession keeps the start button visible. Only scan type 3 hides it.
        if (this.scanSession != null && this.scanSession.getProjectStage() == 3) {
            startButton.setVisibility(View.GONE);
        } else {
            startButton.setVisibility(View.VISIBLE);
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop switches the button to wait and marks the user stop
                // (getInterruptionStatus). Start clears that mark and goes through the Wi-Fi check
                // to startScan.
                if (view.getTag() == "stop") {
                    MapViewFragment.this.updateStartButton(2);
                    MapViewFragment.this.scanStoppedByUser = true;
                } else if (view.getTag() != "wait" && view.getTag() == "start") {
                    MapViewFragment.this.scanStoppedByUser = false;
                    MapViewFragment.this.checkWifiBeforeScan();
                }
            }
        });

        // Heat-map button: the plan's predicted heat map, opened as the project list opens a
        // snapshot's (from the map screen an unpaid user meets the paywall).
        Button heatMapButton = view.findViewById(ViewIds.heatMapButton);
        heatMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.INSTANCE.getActivity().getMapListFragment().openSnapshot(MapViewFragment.this.scanSession, MapViewFragment.this.scanSession.getSnapshotsID(), true, MapViewFragment.this.pendingLabel);
                // The map stays shown (no onHiddenChanged): it takes the stored show flag here, and
                // the plan's walls as they are now (onModelLoaded took them as the plan was opened).
                obstacles = new ArrayList(mapView2.getPredictiveModel().getPlanView().getVisibleWalls());
                if (isVisible()) refreshMap("heatMapButton");
            }
        });

        // Wall button.
        Button wallButton = view.findViewById(ViewIds.addWallButton);
        wallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                // The add buttons share the 1 s debounce; long presses skip it.
                if (now - MapViewFragment.this.lastClickTime > 1000L) {
                    MapViewFragment.this.addNewObject(MaterialKinds.WALL, "predictive_add_wall_fragment");
                    MapViewFragment.this.lastClickTime = now;
                }
            }
        });

        wallButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapViewFragment.this.addNewObject(MaterialKinds.WALL, "predictive_add_wall_fragment_longClick");
                return true;
            }
        });

        // Undo button.
        LinearLayout undoButton = view.findViewById(ViewIds.undoButton);
        // Undo and redo start dimmed until updateButtonAlpha runs.
        undoButton.setAlpha(0.5f);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapViewFragment.this.mapView2.getPredictiveModel().getPlanView().undo();
                MapViewFragment.this.updateButtonAlpha();
            }
        });

        // Window button.
        Button windowButton = view.findViewById(ViewIds.addWindowButton);
        windowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now - MapViewFragment.this.lastClickTime > 1000L) {
                    MapViewFragment.this.addNewObject(MaterialKinds.WINDOW, "predictive_add_window_fragment");
                    MapViewFragment.this.lastClickTime = now;
                }
            }
        });

        windowButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapViewFragment.this.addNewObject(MaterialKinds.WINDOW, "predictive_add_window_fragment_longClick");
                return true;
            }
        });

        // Door button.
        Button doorButton = view.findViewById(ViewIds.addDoorButton);
        doorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now - MapViewFragment.this.lastClickTime > 1000L) {
                    MapViewFragment.this.addNewObject(MaterialKinds.DOOR, "predictive_add_door_fragment");
                    MapViewFragment.this.lastClickTime = now;
                }
            }
        });

        doorButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapViewFragment.this.addNewObject(MaterialKinds.DOOR, "predictive_add_door_fragment_longClick");
                return true;
            }
        });

        // Rack button.
        Button rackButton = view.findViewById(ViewIds.addRackButton);
        rackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now - MapViewFragment.this.lastClickTime > 1000L) {
                    MapViewFragment.this.addNewObject(MaterialKinds.RACK, "predictive_add_rack_fragment");
                    MapViewFragment.this.lastClickTime = now;
                }
            }
        });

        rackButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapViewFragment.this.addNewObject(MaterialKinds.RACK, "predictive_add_rack_fragment_longClick");
                return true;
            }
        });

        // Redo button.
        LinearLayout redoButton = view.findViewById(ViewIds.redoButton);
        redoButton.setAlpha(0.5f);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapViewFragment.this.mapView2.getPredictiveModel().getPlanView().redo2();
                MapViewFragment.this.updateButtonAlpha();
            }
        });

        // Active wall layout.
        LinearLayout wallLayout = this.getView().findViewById(ViewIds.objectEditLayout);
        if (wallLayout != null) {
            LinearLayout deleteWallObjectButton = wallLayout.findViewById(ViewIds.objectDeleteButton);
            if (deleteWallObjectButton != null) {
                deleteWallObjectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppState appState = AppState.INSTANCE;
                        // Delete acts only with an active wall and no pending modification; it
                        // resets the plan view's state and stamps the project as modified.
                        if (!appState.getActivity().isModified() && MapViewFragment.this.activeWall != null) {
                            MapViewFragment.this.mapView2.getPredictiveModel().getPlanView().resetState();
                            Date time = Calendar.getInstance().getTime();
                            appState.getActivity().updateTimeModifiedForProject(MapViewFragment.this.scanSession, null, time, time, "predictive_object_remove");
                            MapViewFragment.this.updateButtonAlpha();
                        }
                    }
                });
            }

            LinearLayout editWallObjectButton = wallLayout.findViewById(ViewIds.objectEditButton);
            if (editWallObjectButton != null) {
                editWallObjectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MapViewFragment.this.activeWall != null) {
                            long now = System.currentTimeMillis();
                            if (now - MapViewFragment.this.lastClickTime > 1000L) {
                                WallSegment selectedObject = MapViewFragment.this.mapView2.getPredictiveLayout().getWallById(MapViewFragment.this.activeWall.getUniqueId());
                                WallEditDialog.newInstance(MapViewFragment.this.mapView2.getPredictiveModel().getPlanView(), MapViewFragment.this.self, selectedObject.getType(), MapViewFragment.this.activeWall).show(MapViewFragment.this.getParentFragmentManager(), "predictive_edit_door_window_wall_fragment");
                                MapViewFragment.this.lastClickTime = now;
                            }
                        }
                    }
                });
            }

            LinearLayout changeSideLeftButton = wallLayout.findViewById(ViewIds.sideLeftButton);
            if (changeSideLeftButton != null) {
                changeSideLeftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MapViewFragment.this.activeWall != null) {
                            // Left button: 2 and 3 swap, 0 becomes 1, and anything else becomes 0.
                            // The choice is drawn and saved as the door mode.
                            int side = MapViewFragment.this.activeWall.getOpenDirection();
                            if (side == 2 || side == 3) {
                                side = side == 2 ? 3 : 2;
                            } else if (side == 0) {
                                side = 1;
                            } else {
                                side = 0;
                            }
                            MapViewFragment.this.mapView2.getPredictiveModel().getPlanView().setDoorOpening(MapViewFragment.this.activeWall, side);
                            WallEditDialog.saveDoorMode(side, MapViewFragment.this.self);
                        }
                    }
                });
            }

            LinearLayout changeSideRightButton = wallLayout.findViewById(ViewIds.sideRightButton);
            if (changeSideRightButton != null) {
                changeSideRightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MapViewFragment.this.activeWall != null) {
                            // Right button: 1 and 3 swap, 0 becomes 2, and anything else becomes
                            // 0.
                            int side = MapViewFragment.this.activeWall.getOpenDirection();
                            if (side == 1 || side == 3) {
                                side = side == 1 ? 3 : 1;
                            } else if (side == 0) {
                                side = 2;
                            } else {
                                side = 0;
                            }
                            MapViewFragment.this.mapView2.getPredictiveModel().getPlanView().setDoorOpening(MapViewFragment.this.activeWall, side);
                            WallEditDialog.saveDoorMode(side, MapViewFragment.this.self);
                        }
                    }
                });
            }
        }

        // Floor panel.
        LinearLayout floorButton = view.findViewById(ViewIds.floorLayout);
        if (floorButton != null) {
            MainActivity activity = appState.getActivity();
            // The floor panel is 550 dp wide on Chromebooks and tablets.
            if (activity.isChromebook() || activity.isTabletMode()) {
                ViewGroup.LayoutParams params = floorButton.getLayoutParams();
                params.width = (int) MiscUtils.dpToPx(550.0F);
                floorButton.setLayoutParams(params);
            }
        }

        // Swallows clicks on the floor panel.
        floorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Aim button.
        this.mapView.getAimImageViewMan().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the heat map shown, selected networks are required.
                if (MapViewFragment.this.scanSession.checkStoredShowVisualization()) {
                    if (MapViewFragment.this.pathPoints == null) {
                        return;
                    }

                    if (MapViewFragment.this.pathPoints.size() == 0) {
                        return;
                    }
                }

                AppState appState = AppState.INSTANCE;
                // Not while finishing, busy, before the first start, or with dialogs disabled.
                if (appState.getActivity().isFinishing() || appState.getActivity().getMapViewFragment().isBusy() || !MapViewFragment.this.canNavigate || !MapViewFragment.this.controlsEnabled) {
                    return;
                }

                // Marker clicks stay off until the dialog is shown or the attempt ends.
                MapViewFragment.this.setMarkerClicksEnabled(false);

                boolean openMarkerSelectionView = false;
                try {
                    GeoPoint point = MapViewFragment.this.getCurrentCenterPoint();
                    List apMarkers = new ArrayList();

                    if (MapViewFragment.this.scanSession.checkStoredShowVisualization()) {
                        // Predictive mode: estimate each path point's signal at the aimed position.
                        if (MapViewFragment.this.isPointInsidePath((float) point.getX(), (float) point.getY())) {
                            DelaunayMesh triangulation = MapViewFragment.this.scanSession.getTriangulation();
                            if (triangulation != null) {
                                try {
                                    // Interpolates each selected network on its own at the aim and
                                    // keeps those above the type's threshold, with that signal.
                                    List path = new ArrayList();
                                    for (Networks pathPoint : (List<Networks>) MapViewFragment.this.pathPoints) {
                                        path.clear();
                                        path.add(pathPoint);
                                        double pathPower = triangulation.interpolateValue(point, false, MapViewFragment.this.currentSettings, null, path, MapViewFragment.this.visualizationType, false);
                                        if (pathPower > MapViewFragment.this.visualizationType.getThreshold()) {
                                            pathPoint.setSignal((int) pathPower);
                                            apMarkers.add(pathPoint);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } else {
                        // Otherwise: list the measured access points at the aimed position.
                        for (Object routerItem : MapViewFragment.this.routers) {
                            RouterInfo accessPoint = (RouterInfo) routerItem;
                            if (accessPoint.getScanResults().size() > 0 && accessPoint.isActive()) {
                                List measurementsPerBand = accessPoint.getScanResults();
                                for (Object item : measurementsPerBand) {
                                    RouterInfo.ScanResult measurement = (RouterInfo.ScanResult) item;
                                    if (measurement != null && measurement.isHidden()) {
                                        // Planning: each enabled network on an active router gets
                                        // its predicted signal at the aim.
                                        double pathPower = MapViewFragment.this.computeSignalAt(point, measurement.getNetworkName());
                                        int primaryFreq = measurement.getChannelNumber();
                                        int secondaryFreq = measurement.getOrder();
                                        WiFiWidth width;
                                        // Width comes from the vendor-name field, defaulting to 20
                                        // MHz. Channels then become frequencies, using the 6 GHz
                                        // map for that band.
                                        try {
                                            width = WiFiWidth.valueOf(measurement.getVendorName());
                                        } catch (Exception e) {
                                            width = WiFiWidth.MHZ_20;
                                        }

                                        try {
                                            if (measurement.getBandIndex() == WiFiBand.GHZ6.ordinal()) {
                                                primaryFreq = (Integer) AppState.INSTANCE.getActivity().channelMap6Ghz.get(primaryFreq);
                                            } else {
                                                primaryFreq = (Integer) AppState.INSTANCE.getActivity().channelMap.get(primaryFreq);
                                            }
                                            if (measurement.getBandIndex() == WiFiBand.GHZ6.ordinal()) {
                                                secondaryFreq = (Integer) AppState.INSTANCE.getActivity().channelMap6Ghz.get(secondaryFreq);
                                            } else {
                                                secondaryFreq = (Integer) AppState.INSTANCE.getActivity().channelMap.get(secondaryFreq);
                                            }
                                            Networks entryToAdd = new Networks(measurement.getNetworkName(), measurement.getEncryption(), primaryFreq, secondaryFreq, width, "", measurement.getCapabilities(), false, (int) pathPower);
                                            apMarkers.add(entryToAdd);
                                        } catch (Exception e) {
                                            // Channel missing from the frequency map.
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (apMarkers.size() > 0) {
                        // Strongest signal first, then by name.
                        Collections.sort(apMarkers, new MapViewFragment.ApMarkerComparator());
                        MapViewAPMarkerDialogFragment selectionDialog = MapViewAPMarkerDialogFragment.newInstance(null, 2, MapViewFragment.this, apMarkers, MapViewFragment.this.scanSession.checkStoredShowVisualization());
                        if (selectionDialog != null) {
                            openMarkerSelectionView = true;
                            selectionDialog.show(MapViewFragment.this.getParentFragmentManager(), "map_marker_ap_action_fragment");
                        }
                    }
                } finally {
                    // Re-enable marker clicks unless the dialog took over.
                    if (!openMarkerSelectionView) {
                        MapViewFragment.this.setMarkerClicksEnabled(true);
                    }
                }
            }
        });

        MiscUtils.getInstance().setValidator(this);

        this.loadingView = null;

        setLoading(false, "mapview create");

        clearActiveWall("onViewCreated");
        this.updateLayoutParams();

        // First refresh of this view; onStart skips its own.
        this.refreshMap("onViewCreated");

        this.flagStore = new FlagStore();
    }

    @Override
    public void onLayoutChanged() {
    }

    /**
     * Refreshes the detail panel now, or 10 ms later on the main thread.
     */
    public void refreshDetailPanel(boolean delayed) {
        if (delayed) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapViewFragment.this.detailPanel.refresh();
                }
            }, 10L);
            return;
        }
        this.detailPanel.refresh();
    }

    /**
     * Selecting also replaces the working copy with a clone; null clears both.
     */
    public void setSelectedAccessPoint(RouterInfo accessPoint) {
        this.networkState = accessPoint;
        if (accessPoint != null) {
            this.pendingSurvey = (RouterInfo) SerializationUtils.clone(accessPoint);
            return;
        }
        this.pendingSurvey = null;
    }

    /**
     * A new triangulation redraws the grid, updates the alerts and recomputes the heat map.
     */
    @Override
    public void onTriangulationChanges() {
        HeatMapOverlayView heatMapOverlayView = this.mapView2.getHeatMapOverlayView();
        if (heatMapOverlayView != null) {
            heatMapOverlayView.refresh(true, "onTriangultaionChanged");
        }
        AppState.INSTANCE.getActivity().updateAllAlerts("onTriangulationChanges() step #1");
        refreshHeatMap(false);
    }

    /**
     * Removes the router's map view, refreshes the undo info and stores whether measurements
     * remain.
     */
    public void deleteRouterMap(MovableMarker marker) {
        if (marker == null) {
            return;
        }
        RouterMapHelper.removeRouterMap(this.mapView2, marker);
        this.scanSession.refreshUndoInfo(marker);
        this.scanSession.updateStoredReadyForVisualization(hasMeasurements("deleteRouterMapFromBottomSheet"), this.scanSession.getSnapshotsID());
    }


	/**
	 * Replaces the snapshot view with a new one showing
	 * the map bitmap, or a white bitmap if the map is hidden
	 */
	public void updateSnapshotView(String message) {

		if (overlayAnimator != null) {
			mapView2.removeView(overlayAnimator);
		}
		overlayAnimator = new ImageView(appContext);

		if (isMapVisible()) {
			overlayAnimator.setImageBitmap(scanSession.getMap());
		} else {
			// Hidden plan: a white bitmap a quarter of the plan's size in each axis.
			Bitmap emptyBitmap = Bitmap.createBitmap(scanSession
					.getWidthPx() / 4, scanSession.getHeightPx() / 4,
					Bitmap.Config.ARGB_8888);

			Canvas c = new Canvas(emptyBitmap);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			c.drawPaint(paint);

			overlayAnimator.setImageBitmap(emptyBitmap);
		}

		// Index 0 keeps it under the markers and overlays.
		mapView2.addView(overlayAnimator, 0);
	}


	public void saveSelectedNetworks(List selectedAccessPoints) {

		// Survey: the snapshot's SelectedNetworks rows are replaced, in one transaction, by the
		// MACs of the given items.
		if (scanSession.isSurvey()) {

			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			if (db != null) {
				String[] params = new String[]{String
						.valueOf(scanSession.getSnapshotsID())};

				db.beginTransaction();

				db.delete("SelectedNetworks", "SnapId=?", params);
				for (Iterator localIterator = selectedAccessPoints.iterator(); localIterator
						.hasNext(); ) {
					WifiItem bssidi = (WifiItem) localIterator
							.next();
					ContentValues values = new ContentValues();
					values.put("BSSID", bssidi.getMac());
					values.put("SnapId", Long.valueOf(scanSession.getSnapshotsID()));
					db.insert("SelectedNetworks", null, values);
				}

				db.setTransactionSuccessful();
				db.endTransaction();


				DatabaseManager.getInstance().closeDatabase();
			}
		} else {

			// Planning: every router is first deactivated and its networks unflagged. A network
			// whose name matches a selected MAC, ignoring case, is flagged and activates its
			// router. Each router is saved, and then the captions regroup.
			for (RouterInfo ap : (List<RouterInfo>) routers) {
				ap.setActive(false);
				if (!ap.getScanResults().isEmpty()) {
					for (RouterInfo.ScanResult measurement : (List<RouterInfo.ScanResult>) ap.getScanResults()) {
						if (measurement != null) {
							measurement.setHidden(false);
							for (WifiItem info : (List<WifiItem>) selectedAccessPoints) {
								if (measurement.getNetworkName().equalsIgnoreCase(info.getMac())) {
									measurement.setHidden(true);
									ap.setActive(true);
								}
							}
						}
					}
				}
				saveRouter(ap);
			}

			notifyRoutersChanged("insertSelectedAP");
		}
	}

	public void setCurrentMarker(final MovableMarker marker) {
		activeLocation = marker;
	}

	/**
	 * Back step: refused with false while busy, stopped, or moving a planning router. When
	 * visible, it logs planning and point-count events, stores planning readiness and pauses all
	 * work before allowing the step.
	 */
	@Override
	public boolean accept(String parent) {
		if (isBusy()) {
			return false;
		}
		if (isStopped()) {
			return false;
		}
		if ((!scanSession.isSurvey())
				&& (getSelectedRouter() != null)) {
			return false;
		}
		if (isVisible()) {
			if ((!scanSession.isDemoProject())
					&& (!scanSession.isSurvey())
					&& (scanSession.getProjectStage() == 3)
					&& (!scanSession.checkStoredShowVisualization())) {
				if (AppState.INSTANCE.getActivity().getWallRoutersCountInTable(null, (int) scanSession.getSnapshotsID()) > 0) {
					if (!AppState.INSTANCE.getActivity().isEventLogged(scanSession, SurveyStep.planning_AddRouterBack)) {
						AppState.INSTANCE.getActivity().logSimpleEvent("planning_AddRouterBack");
					}
				}
			}

			if ((!scanSession.isSurvey())
					&& scanSession.getProjectStage() == 3) {
				scanSession.updateStoredReadyForVisualization(hasMeasurements("doBack"),
						scanSession.getSnapshotsID());
			}
			setAimImageHint(0, "doBack");
			setPaused(
					true,
					"MapView нажатие Назад");
			if ((scanSession != null)
					&& (!scanSession.isDemoProject())
					&& (scanSession.isSurvey())
					&& (scanSession.getMarkers() != null)) {
				int sliderPointCount = scanSession
						.getMarkers().size();

				if (sliderPointCount == 0) {
					AppState.INSTANCE.getActivity().logSimpleEvent("scanpoints_count_0");
				} else if ((sliderPointCount > 0)
						&& (sliderPointCount < 3)) {
					AppState.INSTANCE.getActivity().logSimpleEvent("scanpoints_count_0_3");
				} else if ((sliderPointCount >= 3)
						&& (sliderPointCount <= 5)) {
					AppState.INSTANCE.getActivity().logSimpleEvent("scanpoints_count_3_5");
				} else if (sliderPointCount > 5) {
					AppState.INSTANCE.getActivity().logSimpleEvent("scanpoints_count_5_plus");
				}

				if (scanSession != null) {
					markFirstSurveyDone(scanSession, false);
				}
			}
		}

		return true;
	}

	/**
	 * Needs auto scan and interaction on, and with the heat map shown also a visible legend.
	 */
	public boolean isInteractionEnabled() {
		boolean legendEnabled = true;
		if (scanSession.checkStoredShowVisualization()) {
			if (!legendVisible)
				legendEnabled = false;
		}
		if ((!autoScanEnabled) || (!interactionEnabled)) {
			return false;
		}
		return legendEnabled;
	}

	/**
	 * At stage 3 and up, a tap on the header offers the subscription to users without one, when no
	 * dialog is open and nothing is running.
	 */
	public void setupPlusClickListener() {
		final View plusBtn = (TextView) getView().findViewById(ViewIds.scanHeaderTitle);
		if (plusBtn == null) {
			return;
		}
		plusBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (scanSession.getProjectStage() >= 3) {
					if ((!AppState.INSTANCE.getActivity().checkSubscription())
							&& (!AppState.INSTANCE.getActivity().isDialogOpen())
							&& (!isBusy())) {
						AppState.INSTANCE.getActivity().trackPromoView("viewGetPlusWin", "VizardScanHeader");
						AppState.INSTANCE.getActivity().showSubscriptionPrompt(false);
					}
				}
			}
		});
	}


	/**
	 * Returns isMapSwitched, which refreshMap takes from the activity on each project switch.
	 */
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
		if (scanSession.isSurvey()) {
			// Posted: the caller removes the marker view before it drops the point from the map
			// data; the new triangulation then brings a new heat map (onTriangulationChanges).
			new Handler(Looper.getMainLooper()).post(() -> scanSession.setTriangulation("onMarkerDelete", true));
		}
	}

	/**
	 * True when some router has exactly this name; routers must not be null.
	 */
	public boolean hasAccessPointNamed(String apid) {
		if (this.routers.size() > 0) {
			for (Iterator localIterator = this.routers.iterator(); localIterator
					.hasNext(); ) {
				RouterInfo ap = (RouterInfo) localIterator.next();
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
	public void onCreateIsolines(boolean showHeatmap, final boolean stopped, int cellSize,
			int currentSection, final String source) {
		this.cellSize = cellSize;
		this.currentSection = currentSection;
		// Only the first completion after dataLoaded was cleared is handled. Later calls,
		// including repeated stop reports from HeatmapTask, are ignored.
		if (!dataLoaded) {
			dataLoaded = true;
			final String timeStamp = "time = " + System.nanoTime();
			if (!AppState.INSTANCE.getActivity().isFinishing()) {
				this.showHeatmap = showHeatmap;
				AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A stopped run skips the readout and the overlay, but the snapshot is
						// still stored as shown.
						if (!stopped) {
							updateSignalAtLocation("onCreateIsolines");
							setLoading(false, "onCreateIsolines !stop");
							notifyRoutersChanged("onCreateIsolines");
							if (!scanSession.isSurvey()) {
								String text = (String) getResources().getText(ResourceIdsD.visibleNetworksTitle);
								int visibleCount = countVisibleAps(true);
								// Planning progress counts visible networks against the heat-map
								// copies, or against the visible count when there are no copies.
								int totalCount = heatmapSquares != null ? heatmapSquares.size() : visibleCount;
								scanSession.setProgress(visibleCount,
										"отрисовка прозрачных квадратиков");
								scanSession.setProgressTotal(totalCount, text);
							}
							AppState.INSTANCE.getActivity().refreshOptionIcons();
							updateHeatMapOverlay("onCreateIsolines");
						}
						scanSession.updateStoredShowVisualization(true, scanSession.getSnapshotsID(),
								"onCreateIsolines закончили считать хитмап сурвей+предиктив from "
										+ source + " (" + timeStamp + ")");
						if (!scanSession.isDemoProject()) {
							AppState.INSTANCE.getActivity().setViewSize(0, 0);
						}
					}
				});
			}
		}
	}

	/** The estimated access-point locations of the selected networks (one per BSSID), or null before they are read. */
	public List getSampleList() {
		return heatPoints;
	}

	/**
	 * Returns the network with the given BSSID followed by
	 * the networks related to it, or null if it is not found
	 */
	public List getRelatedNetworks(String bssid) {
		// The target comes first, then every other BSSID at the same spot (isSamePoint).
		List list = new ArrayList<>();
		AccessPoint target = null;
		for (AccessPoint info : (List<AccessPoint>) heatPoints) {
			if (info.getBssid().equalsIgnoreCase(bssid)) {
				target = info;
				break;
			}
		}
		if (target == null) {
			return null;
		}
		list.add(target);
		for (AccessPoint info : (List<AccessPoint>) heatPoints) {
			if (isSamePoint(target, info) && !target.getBssid().equalsIgnoreCase(info.getBssid())) {
				list.add(info);
			}
		}
		return list;
	}

	/**
	 * Below stage 3, and at stage 3 and up with the heat map hidden, the plan is visible. With the
	 * heat map shown, the underlying-map setting decides.
	 */
	public boolean isMapVisible() {
		boolean isOnWifi = true;

		if (scanSession.getProjectStage() >= 3) {
			if (!scanSession.checkStoredShowVisualization()) {
				isOnWifi = true;
			} else {
				isOnWifi = AppState.INSTANCE.getSettings().getVisUnderlyingMap() != 0;
			}
		}

		return isOnWifi;
	}

	@Override
	public String getLabel() {
		return "MapViewFragment";
	}

	public synchronized List getPointList() {
		return this.heatPoints;
	}

	public boolean isAutoScanEnabled() {
		return this.autoScanEnabled;
	}

	/**
	 * Ignored while finishing; otherwise the flag is stored and a new scanner update is requested.
	 */
	public void setAutoScanEnabled(boolean isEnabled) {
		if (AppState.INSTANCE.getActivity().isFinishing()) {
			return;
		}
		this.autoScanEnabled = isEnabled;
		// trigger new scan
		if (AppState.INSTANCE.getWifiController() != null) AppState.INSTANCE.getWifiController().update(true, "setAutoScanEnabled");
	}

	public void setLastMarker(MovableMarker marker) {
		lastMarker = marker;
	}

	/**
	 * Builds the planning heat map off the UI thread. It predicts the grid, folds each cell to its
	 * best signal or SIR, paints and blurs a bitmap, saves it and reports to the listener. It
	 * reads the fragment's routers, obstacles and display mode, and writes dataPoints, stepSize
	 * and heatmapSquares.
	 */
	private class HeatmapTask extends AsyncTask<Void, Integer, Void> {
		private long startTime = System.nanoTime();
		private MapLoader.CreateIsolinesListener listener;
		Heatmap heatmap = null;
		private boolean stopRequested;

		/**
		 * Each check made while stopped reports a stopped result, so the listener may hear it more
		 * than once.
		 */
		private boolean isStopRequested() {
			if (this.stopRequested)
				listener.onCreateIsolines(
						false, true, 0, 0, "checkStop");
			return this.stopRequested;
		}

		/**
		 * Only the first call stops the color scale and the Heatmap.
		 */
		public void cancelTask() {
			if (!this.stopRequested) {
				this.stopRequested = true;
				HeatmapOverlay scale = colorScale;
				if (scale != null) {
					scale.cancel();
				}
				if (heatmap != null)
					heatmap.cancel();
			}
		}

		private SignalMetric mode;

		public HeatmapTask(MapLoader.CreateIsolinesListener listener,
				SignalMetric mode) {
			this.listener = listener;
			this.mode = mode;
		}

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
		 * An empty result shows a snackbar, sends an empty report and cancels the task.
		 */
		private void onEmptyHeatmap() {
			AppState.INSTANCE.getActivity().showSnackbar(AppState.INSTANCE.getActivity().getResources()
					.getText(ResourceIdsD.heatmapEmptyMessage).toString(), 10000, true, false);


			this.listener.onCreateIsolines(false, false, 0, 0, "heatMapList.size() == 0");
			cancelTask();
		}

		/**
		 * SIR of the target: its own signal minus the strongest other network on an overlapping
		 * channel, or minus -96 when there is none, but never below floor. Own -50 and strongest
		 * -70 give 20. Networks match by the name that getItemName gives.
		 */
		private float computeInterference(List heatNodes,
				Heatmap.DataPointCompact target, float floor) {
			float best_s = -500.0F;
			float source_s = -1000.0F;
			for (int i = 0; i < heatNodes.size(); i++) {
				Heatmap.DataPointCompact compare = (Heatmap.DataPointCompact) heatNodes.get(i);
				if (getItemName(compare.getID())
						.equals(getItemName(target.getID()))) {
					source_s = compare.getSignal();
				} else {
					boolean same_channel =
							MiscUtils.isOverlapping(getItemChannel(compare.getID()),
									getItemChannel(target.getID()), getItemChannelWidth(compare.getID()),
									getItemChannelWidth(target.getID()));
					if (same_channel) {
						best_s = Math.max(best_s, compare.getSignal());
					}
				}
			}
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
			// The loading indicator is turned on from the UI thread.
			AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(
							new Runnable() {
								@Override
								public void run() {
									setLoading(
											true,
											"начали построение визуализации в предиктиве");
								}
							}, 0L);
				}
			});

			// The previous image is deleted first.
			File next = new File(MapLoader.DEFAULT_APP_DIR_PATH
					+ "heatmap_predictive.png");
			if (next.exists()) {
				next.delete();
			}

			this.stopRequested = false;
			int cols;
			int rows;
			if ((routers != null) && (routers.size() > 0)) {

				heatmap = new Heatmap(mapView2.getPredictiveModel(), obstacles, routers, false);


				if (isStopRequested())
					return null;
				logStep("step #1");


				// The visible network count sizes the grid.
				int zoneObjects = countVisibleAps(false);
				heatmap.initMap(startX, lastTouchX, -1.0F, zoneObjects);

				if (isStopRequested())
					return null;
				System.out.println("-------start heatmap building step initial = " + stepSize + ", step final = "
						+ heatmap.getCellSize() + ", zoneWidthMeters = " + startX + ", zoneHeightMeters = " + lastTouchX);

				logStep("step #2");

				boolean updatedDataPoints = false;

				next = new File(MapLoader.DEFAULT_APP_DIR_PATH + "arrayData.txt");

				// Predicted cells; stepSize, columns and rows come from the Heatmap afterwards.
				dataPoints = heatmap.predict(updatedDataPoints, "");
				if (isStopRequested())
					return null;
				stepSize = heatmap.getCellSize();
				cols = heatmap.getColumns();
				rows = heatmap.getRows();


				// Data point ids index these copies.
				heatmapSquares = new ArrayList();
				for (RouterInfo ap : (List<RouterInfo>) routers) {
					if ((ap.getScanResults().size() > 0) && (ap.isActive())) {
						for (RouterInfo.ScanResult measurement : (List<RouterInfo.ScanResult>) ap.getScanResults()) {
							if ((measurement != null) && (measurement.isHidden())) {
								RouterInfo.ScanResult copy = new RouterInfo.ScanResult(
										measurement.getTimestamp(), measurement.getChannelNumber(), measurement.getBssid(),
										measurement.isHidden(), measurement.getSignalLevel(), measurement.getVendorName(),
										measurement.getOrder());
								copy.setBandIndex(measurement.getBandIndex());
								copy.setNetworkName(measurement.getNetworkName());
								copy.setEncryption(measurement.getEncryption());
								copy.setCapabilities(measurement.getCapabilities());
								heatmapSquares.add(copy);
							}
						}
					}
				}

				// An empty prediction is reported and cancelled, and the stop check below ends the
				// run.
				if ((dataPoints == null) || (dataPoints.size() == 0)) {
					onEmptyHeatmap();
				}

				if (isStopRequested())
					return null;
				// The SIR floor is the display mode's minimum.
				float fallbackFloor = displayMode
						.getMinValue();

				try {
					long timeStart = System.nanoTime();

					// Networks per cell, taken from the first cell.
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
								// Progress is reported in 50 steps, so 1000 cells with 4 networks
								// each give one step per 80 readings.
								logStepCount = Math.max(1, totalDataPoints / 50);
							}
							if (isStopRequested())
								break;
							if (this.mode == SignalMetric.SIGNAL) {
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
							int currentStep = heatmapReady / logStepCount;
							if (currentStep != serialCount) {
								drawTransparentSquares(progressMax, currentStep);
								serialCount = currentStep;
							}
						}
						// Each cell keeps its strongest signal, or its strongest SIR after each
						// network's SIR has been stored.
						if (this.mode == SignalMetric.SIGNAL) {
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

				// Paints the grid with the color scale.
				Bitmap heatMapSnapshot = colorScale.prepareVisualization(
						true, null, "create isolines", mode, dataPoints, routers, stepSize);

				if (heatMapSnapshot != null) {
					if (isStopRequested())
						return null;

					RenderScript rs = RenderScript.create(
							AppState.INSTANCE.getActivity());

					Allocation input = Allocation
							.createFromBitmap(rs, heatMapSnapshot);

					Allocation output = Allocation.createTyped(rs,
							input.getType());

					ScriptIntrinsicBlur scriptBlur = ScriptIntrinsicBlur
							.create(rs, Element.U8_4(rs));

					scriptBlur.setInput(input);
					// 25 is the largest radius ScriptIntrinsicBlur accepts.
					scriptBlur.setRadius(25.0F);
					scriptBlur.forEach(output);
					// Input comes from the bitmap, so the blurred pixels are copied back into it.
					output.copyTo(heatMapSnapshot);

					rs.destroy();

					// Saved as heatmap_predictive.png before the listener hears of it.
					FileUtils.saveBitmapToFile(heatMapSnapshot, MapLoader.DEFAULT_APP_DIR_PATH
							+ "heatmap_predictive.png");

					// cols and rows reach the fragment as cellSize and currentSection.
					this.listener.onCreateIsolines(true, false, cols, rows,
							"MapCreateIsolines show heatmap bitmap");
				} else {
					this.listener.onCreateIsolines(false, false, 0, 0,
							"MapCreateIsolines null heatmap bitmap");
				}

				logStep("step #5");

			} else {
				this.listener.onCreateIsolines(false,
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

    /** A paid action of the map screen (exports, named by its menu id): allowed with Plus only. */
    private boolean isActionAllowed(String actionId) {
        return AppState.INSTANCE.getActivity().checkSubscription();
    }

	public interface MapViewListener {
	}

    /**
     * One page of the stage-2 size picker: an icon and the texts for the size the calibration
     * rectangle gives this page.
     */
    public static class SectionFragment extends Fragment {
        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override // androidx.fragment.app.Fragment
        public View onCreateView(LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState) {
            String area;
            View rootView = inflater.inflate(Layouts.section_page, container, false);
            AppState appState = AppState.INSTANCE;
            // Reads the rectangle from the fragment's frame.
            CalibrationRectangleView cView = appState.getActivity().getMapViewFragment().getMapView2().getCalibrationRectangleView();
            if (cView == null) {
                cView = ((FrameLayoutMapView) rootView).getCalibrationRectangleView();
            }
            if (appState.getActivity().getMapViewFragment().getMapView2().getTriangulationView() == null) {
                ((FrameLayoutMapView) rootView).getTriangulationView();
            }
            int index = getArguments().getInt("section_number") - 1;
            int mode = cView.getMode();
            // Side length in meters for this page.
            float val = cView.getSize(index);
            getResources().getConfiguration().locale.getLanguage();
            String fSize = String.format(getString(Strings.area_format), String.format("%.0f", Float.valueOf(val)) + "x" + String.format("%.0f", Float.valueOf(val)));
            String size = String.format("%.0f", Float.valueOf(val)) + "x" + String.format("%.0f", Float.valueOf(val)) + "m";
            // A mode above 100 shows feet only, so 10 m appears as 32.81x32.81ft. Otherwise meters
            // show with feet in brackets and no title.
            if (mode > 100) {
                // Show the size in feet only
                area = String.format("%.2f", Float.valueOf(val * 3.28084f)) + "x" + String.format("%.2f", Float.valueOf(val * 3.28084f)) + "ft";
            } else {
                area = size + " (" + String.format("%.2f", Float.valueOf(val * 3.28084f)) + "x" + String.format("%.2f", Float.valueOf(val * 3.28084f)) + "ft)";
                fSize = "";
            }
            ImageView imageView = rootView.findViewById(Ids.section_icon);
            // In mode 100 each section shows its own title text
            switch (getArguments().getInt("section_number")) {
                case 1:
                    if (mode == 100) {
                        fSize = (String) getResources().getText(Strings.section_quick);
                    }
                    imageView.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), Drawables.signal_tower_icon, appState.getActivity().getTheme()));
                    break;
                case 2:
                    if (mode == 100) {
                        fSize = (String) getResources().getText(Strings.section_room);
                    }
                    imageView.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), Drawables.room_location_icon, appState.getActivity().getTheme()));
                    break;
                case 3:
                    if (mode == 100) {
                        fSize = (String) getResources().getText(Strings.section_large);
                    }
                    imageView.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), Drawables.home_location_icon, appState.getActivity().getTheme()));
                    break;
                case 4:
                    if (mode == 100) {
                        fSize = (String) getResources().getText(Strings.section_more);
                    }
                    imageView.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), Drawables.office_location_icon, appState.getActivity().getTheme()));
                    break;
            }
            ((TextView) rootView.findViewById(Ids.section_title)).setText(fSize);
            ((TextView) rootView.findViewById(Ids.section_size)).setText(area);
            return rootView;
        }
    }
}
