package com.lansatec.netspot.menu.mapview;

import cache.CacheDirectories;
import channels.ChannelWidth;
import coordinates.CoordinateTranslater;
import data.MapRepository;
import app.ui.FlagStore;
import geometry.SignalPoint;
import geometry.TriangulationResult;
import gestures.MapMotionListener;
import com.lansatec.netspot.menu.mapview.HeatmapTask;
import heatmap.LayerResult;
import app.map.labels.AccessPointInfo;
import labels.LegendRenderer;
import app.map.labels.SignalKind;
import mapinfo.ApLayer;
import markers.MapMarker;
import project.MapData;
import resources.ColorScale;
import app.resources.ResourceIdsD;
import app.resources.TriangulationView2;
import app.resources.ViewIds;
import results.OverlayAnimator;
import results.ResultsCallback;
import sensors.OrientationTracker;
import speedtest.SpeedTestFragment;
import speedtest.SpeedTestRunner;
import survey.SurveyStep;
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
import com.lansatec.netspot.ConnectionManager;
import com.lansatec.netspot.HeatMapView;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.TriangulationView;
import com.lansatec.predictive.AccessPoint;
import com.lansatec.predictive.PredictiveMarker;
import com.lansatec.predictive.PredictiveModel;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapViewFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        CacheDirectories.HeatMapListener, FrameLayoutMapView.PanListener, FrameLayoutMapView.TouchListener,
        CacheDirectories.ScanListener, ConnectionManager.FragmentObserver, CacheDirectories.MapStateSource,
        SpeedTestFragment.SpeedTestCallback, MapMotionListener, PredictiveModel.Listener, MapCanvasView.Listener,
        ConnectionManager.ConnectionListener, MapCanvasView.Callback, ResultsCallback {

    private TabLayout tabLayout;
    private MapPagerAdapter infoFragment;

    private HeatmapTask heatMapTask;
    private LayerResult layerTask;
    private String pendingLabel;
    int coveragePercent;

    private View loadingView;
    private SpeedTestFragment.SpeedTestResult overlayConfig;
    private PredictiveMarker activeWall;
    private ArrayList routers;
    private ArrayList obstacles;
    private float startX;
    private SpeedTestRunner.RunState speedTestState;
    private float lastTouchX;
    private float stepSize;
    private long lastSaveTime;
    private MarkerLoadTask predictiveTask;
    private AccessPoint networkState;
    private AccessPoint pendingSurvey;
    private MapMarker activeLocation;
    ColorScale colorScale;
    LegendRenderer legendRenderer;
    private ArrayList heatmapSquares;
    OverlayAnimator overlayAnimator;
    private int mapWidth;
    private int mapHeight;
    private MenuItem editRouterItem;
    private MenuItem autoSuggestItem;
    FrameLayoutMapView mapView;
    private MenuItem menuItemRefresh;
    private CoordinateTranslater coordinateTranslater;
    MapCanvasView mapView2;
    private MenuItem menuItemSettings;
    private MenuItem addRouterItem;
    private OrientationTracker orientationTracker;
    private MenuItem editPredictiveItem;
    MapData mapData;
    private MenuItem menuItemLayers;
    private MenuItem menuItemCalibrate;
    private View contentView;
    private MenuItem menuItemInfo;
    private MapMarker lastMarker;
    private MenuItem undoMenuItem;
    private MenuItem redoMenuItem;
    private Button visualizationButton;

    private CacheDirectories.HeatMapListener heatMapListener;

    private FlagStore flagStore;
    private List overlayItems;

    Context appContext;

    private List pathPoints;
    private MapRepository mapRepository;
    private MarkerRenderer markerRenderer;
    private Date scanDate;
    private RouteDataLoader infoPanel;
    private ApLayer apLayer;
    private DetailPanel detailPanel;
    private DetailPanel.DistanceIndicator distanceIndicator;

    private HeatMapView heatMapView;

    private CalibrationRectangleView calibrationView;
    boolean stateRestored;

    private TriangulationView triangulationView;

    private LinearLayout aimLayout;

    private boolean attached=false;

    boolean showHeatmap=false;

    private boolean isRefreshing=false;

    private boolean renderPending=false;

    private boolean autoCenter=true;

    private int minSignalLevel=-100000;
    private int maxSignalLevel=-100000;

    private int minNoiseLevel=-100000;
    private int maxNoiseLevel=-100000;

    private boolean initialized=false;
    private boolean aiming=false;

    private boolean stopped=false;
    private int configChangeCount=0;

    private boolean panning=false;

    private boolean controlsEnabled=true;
    private boolean mapReady2=true;
    private boolean originalVisible=false;

    private SignalKind displayMode = SignalKind.SIGNAL;

    private List heatPoints = null;

    private MapMarker lastClickedPoint = null;

    /**
     * This is built when the fragment is constructed, so AppState.INSTANCE.getActivity() must
     * already return the activity by then.
     */
    private AccessPointInfo currentSettings=new AccessPointInfo(AppState.INSTANCE.getActivity().getDeviceAddress(),"",0,0,ChannelWidth.MHZ_20,"", "",false,0);

    private int scanPointIndex=0;

    private boolean gridVisible=true;

    private boolean pendingAction=false;

    private boolean refreshCompleted=true;

    private boolean heatMapNeedsUpdate=false;

    private boolean autoScanEnabled=true;

    private boolean interactionEnabled=true;
    boolean mapReady=true;

    private MapViewFragment self=this;

    private List dataPoints=new ArrayList<>();

    boolean stopped2=false;

    private MapMarker centerMarker=null;

    private long lastClickTime = 0;

    private int lastMapType = -1;

    private boolean addingObject=false;
    private boolean editingObject = false;

    private boolean dataLoaded=false;
    private boolean canNavigate=true;
    private boolean legendVisible=true;

    int cellSize=0;
    int currentSection=0;

    /**
     * Collects the display names of selected, non-null items, each followed by a newline. For
     * items A (selected), B (not selected) and C (selected) the result is "A\nC\n". With no items
     * the result is "".
     */
    private String buildItemNamesText(AccessPoint accessPointModel) {
        String itemNamesDescription = "";
        if (!accessPointModel.getItems().isEmpty()) {
            for (Object item : accessPointModel.getItems()) {
                AccessPoint.Item heatmapItem = (AccessPoint.Item) item;
                if (heatmapItem != null && heatmapItem.isSelected()) {
                    itemNamesDescription += heatmapItem.getDisplayName() + "\n";
                }
            }
        }

        return itemNamesDescription;
    }
    /**
     * Each index must be valid for heatmapSquares, and every element there must be an
     * AccessPoint.Item, or the cast fails.
     */
    private int getItemColor(int index) {
        return  AppState.INSTANCE.getActivity().getChannelValue(((AccessPoint.Item) heatmapSquares.get(index)).getChannel(), ((AccessPoint.Item) heatmapSquares.get(index)).getBand());
    }
    private int getItemNoise(int index) {
        return  AppState.INSTANCE.getActivity().parseChannelWidth(((AccessPoint.Item) heatmapSquares.get(index)).getChannelWidth());
    }
    private String getItemName(int index) {
        return ((AccessPoint.Item) heatmapSquares.get(index)).getName();
    }

    private void setupViewPager() {

        // The pager is set up once per fragment instance; later calls return here without
        // rebuilding the adapter or tabs.
        if(initialized)return;
        initialized=true;

        // Create an adapter that knows which fragment should be shown on each page
        infoFragment = new MapPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager viewPager = (ViewPager) getView().findViewById(ViewIds.viewPager);

        viewPager.setAdapter(infoFragment);

        tabLayout = (TabLayout) getView().findViewById(ViewIds.tabLayout);
        // Old tabs are removed before binding so a rebuilt layout does not keep stale tabs next to
        // the adapter's four.
        tabLayout.removeAllTabs();

        tabLayout.setupWithViewPager(viewPager);
        // The first scroll callback that lands exactly at offset 0 is passed on as a selection of
        // page 0. The flag belongs to this listener and limits that to one time.
        viewPager.c(new ViewPager.SimpleOnPageChangeListener() {

            Boolean first=true;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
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

        // After a 10 ms delay the pager goes back to page 0 and the calibration radius is reset to
        // match it.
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
     * If either of the first two flags is set, the last marker is undone. Otherwise the heatmap
     * overlay is only switched to panning mode.
     */
    final void goToNextStep(boolean flushHeatMapCacheOnObstacles, boolean forcePlanningDraw, boolean flushSIRseekbarStateToNAN) {

        AppState.INSTANCE.getActivity().onTitleUpdated("nextStep step #1-2");
        updateStepViews(1, "nextStepNext");
        if (flushHeatMapCacheOnObstacles || forcePlanningDraw) {
            undoLastMarker(false);
        }
        else {
            TriangulationView2 heatMapOverlayView = mapView2.getHeatMapOverlayView();
            if (heatMapOverlayView != null)
                heatMapOverlayView.setPanning(true, "nextStepNext");
        }

        getMapView().setTouchEventsEnable(true);
        // Orientation is handed back to the sensor and redraw is unblocked before touch is
        // disabled and the start button is reset.
        AppState.INSTANCE.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setRedrawBlocked(false);

        setTouchEnabled(false);
        updateStartButton(0);

        if (flushSIRseekbarStateToNAN)
            AppState.INSTANCE.getActivity().showFirstScanFreeDialog(false);

        // The finish prompt appears only for a survey at 100 % progress while mapReady holds.
        // Choosing the negative button clears mapReady, so later calls do not show the prompt
        // again.
        if (mapData.isSurvey() && mapData.getProgress() == 100 &&
                mapReady && canNavigate2("nextStepNext")) {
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
        AppState.INSTANCE.getActivity().onTitleUpdated("nextStep step #1-3");
    }

    private void updateViewVisibility(){
        final int level = ConnectionManager.getNetworkType();

        boolean isFast=true;
        // For network type 2, the panels count as fast only with a hard keyboard, premium access
        // or a large screen. For any other type they always count as fast.
        if(level==2){
            AppState appState = AppState.INSTANCE;
            final MainActivity activity = appState.getActivity();
            isFast =  (activity.isHardKeyboardAttached() || activity.hasPremiumAccess() || appState.getActivity().isLargeScreen());
        }

        final View infoPanelContainer= (LinearLayout) getView().findViewById(ViewIds.infoPanel);
        final View survayModePanel= (LinearLayout) getView().findViewById(ViewIds.surveyModePanel);
        final View survayStartPanel= (LinearLayout) getView().findViewById(ViewIds.surveyStartPanel);
        final View reportsPanel= (LinearLayout) getView().findViewById(ViewIds.reportsPanel);
        final View deviceAnalyzerPanel= (LinearLayout) getView().findViewById(ViewIds.deviceAnalyzerPanel);
        final View connectModePanel= (LinearLayout) getView().findViewById(ViewIds.connectModePanel);
        final LinearLayout connectingPanel= (LinearLayout) getView().findViewById(ViewIds.connectingPanel);

        // In a non-survey map at stage 2 on a supported device, the info panel is hidden.
        final boolean noSurvayViewForContinuous=!mapData.isSurvey() && AppState.INSTANCE.getActivity().isSupported() && mapData.getStage()==2;

        infoPanelContainer.setVisibility(mapData.getStage()==3 || noSurvayViewForContinuous ?View.GONE:View.VISIBLE);
        reportsPanel.setVisibility((mapData.isReadOnly() ||
                (mapData.isSurvey() && !isFast)) ?View.GONE:View.VISIBLE);

        if(mapData.isSurvey()){
            survayModePanel.setVisibility(mapData.getStage()==2 && isFast ? View.VISIBLE : View.GONE);
            survayStartPanel.setVisibility(mapData.getStage()==2 && isFast? View.VISIBLE : View.GONE);
        }
        else {
            survayModePanel.setVisibility(View.GONE);
            survayStartPanel.setVisibility(View.GONE);
        }
        if(mapData !=null && mapData.getStage()==3 && !mapData.isReadOnly()){
            connectModePanel.setVisibility(!mapData.isReadOnly() ? View.VISIBLE : View.GONE);
            if(mapData.isSurvey()){
                if(AppState.INSTANCE.getActivity().isHardKeyboardAttached() || AppState.INSTANCE.getActivity().isLargeScreen()) deviceAnalyzerPanel.setVisibility(View.VISIBLE);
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
            editRouterItem.setVisible(mapData.isSurvey() && mapData.getStage()==3 && !mapData.isReadOnly());
        if (menuItemRefresh != null)
            menuItemRefresh.setVisible(mapData.isSurvey() && mapData.isReadOnly());
        // The title joins the plan name and the floor name with a bullet, for example "Office •
        // Floor 1".
        String titleString=ConnectionManager.formatLabel(mapData.getPlanName() + " \u2022 " + mapData.getFloorName(),true);
        AppState.INSTANCE.getActivity().setToolbarTitle(titleString,true,"setVisuality");

        updateLayerVisibility(activeWall ,"setVisuality");

    }

    private void handleConfigChange(Configuration newConfig) {

        // The map size is read before visibility changes, and the incremented change counter goes
        // along with it to updateLayers2.
        int actualHeight = mapView2.getHeight();
        int actualWidth = mapView2.getWidth();

        this.configChangeCount++;

        updateViewVisibility();
        updateLayers2(newConfig, actualWidth, actualHeight, configChangeCount);

    }

    private void setPendingRefresh(boolean active, String reason){
        refreshCompleted = active;
    }

    private void sendLayerEvent(String layerName) {

        boolean sendEvent = true;
        // The layer name is lower-cased, and spaces and hyphens become underscores. For example
        // "SIR" becomes "v_sir", and in planning mode it becomes "planning_v_sir".
        String eventLabel = "v_" + layerName.toLowerCase().replace(" ","_").replace("-","_");

        if (!mapData.isSurvey()) {
            eventLabel = "planning_" + eventLabel;

            // For the planning signal and SIR layers, the event is sent only when syncProjectFlag
            // returns false.
            if (eventLabel.equalsIgnoreCase("planning_v_signal"))
                sendEvent = !AppState.INSTANCE.getActivity().syncProjectFlag(mapData, SurveyStep.planning_v_signal);
            if (eventLabel.equalsIgnoreCase("planning_v_sir"))
                sendEvent = !AppState.INSTANCE.getActivity().syncProjectFlag(mapData, SurveyStep.planning_v_sir);

        }
        if (sendEvent)
            AppState.INSTANCE.getActivity().logSimpleEvent(eventLabel);

    }

    private void reportMapState() {
        AccessPoint acc = getCurrentAccessPoint();
        int accCount = acc == null ? 0 : acc.getCount();

        // With no access point the details are opened with title "1" and no count. Otherwise title
        // "4" is used and the count goes in the button text.
        if(acc==null)
        {
            String title="1";
            String message="";
            String button="";
            AppState.INSTANCE.getActivity().openRouterDetails(title,message,button);
            return;
        }

        String title="4";
        String message="";
        String button=String.valueOf(accCount);

        AppState.INSTANCE.getActivity().openRouterDetails(title,message,button);
    }

    private void setCaptionsVisible(boolean visible, boolean safeMode) {
        if (getView() != null) {
            RelativeLayout t = (RelativeLayout) getView().findViewById(ViewIds.legendLayout);
            if (t != null) {
                ImageView i = (ImageView) getView().findViewById(ViewIds.readyIndicator);

                if (i!= null) {
                    // The legend visibility is changed only once the ready indicator carries the
                    // tag "ready". Until then it stays as it was.
                    if (i.getTag() != null && i.getTag().equals("ready"))
                        t.setVisibility(mapData.isReadOnly() ? View.VISIBLE : View.GONE);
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

    private void resetOnPanEnd() {
        // Floor, zone and map state are reset only when a pan has ended and no router is selected.
        if (mapView.getPanEndStatus()) {
            final MapMarker selectedRouter = getSelectedRouter();

            if (selectedRouter == null) {
                setPredictiveFloor(null);
                setCurrentZone(null);
                reportMapState();
            }
        }
    }

    private void openVisualizationOptions(){
        // When auto scan is off or the fragment is stopped, a toast is shown. When controls are
        // disabled, the method returns silently.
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
        final String currentHeatMapId = String.valueOf(mapData.getScanId());

        AppState.INSTANCE.getActivity().showVisualizationOptions(mode, fragmentTitle,fragmentId,currentSurveyId,currentHeatMapId);

    }

    final void refreshHeatMap(boolean isTimerSurvey) {
        // When the heatmap is hidden, the overlay is updated and drawing is turned off, and no
        // computation starts.
        if(!showHeatmap){
            updateHeatMapOverlay("refreshHeatMap hide");
            setDrawEnabled(false, "скрыть хитмап");
            return;
        }
        else
            setDrawEnabled(true, "показ хитмап");

        // The layer event is logged only when the map has no survey data.
        if (!mapData.hasSurveyData()) {
            sendLayerEvent(displayMode.getKey());

        }

        if (mapData.isSurvey()) {

            setScanId(mapData.getScanId());

            // The display mode's range is normalised before the task reads it.
            normalizeSignalRange(displayMode);

            setInteractionLocked(false);

            setPendingRefresh(false,"refreshHeatMap survey начали считать хитмап");

            // The update flag is cleared before the task starts, so any request made while it runs
            // sets the flag again.
            heatMapNeedsUpdate=false;

            heatMapTask = new HeatmapTask(mapData, heatMapListener, mapView2, colorScale, getRouterMarkers(), displayMode, isTimerSurvey);
            // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
            // AsyncTasks on the serial default executor.
            heatMapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[0]);
        }
        else {

            setScanId(mapData.getScanId());

            setInteractionLocked(false);
            setRefreshing("refreshHeatMap");

            setPendingRefresh(false,"refreshHeatMap предиктив начали считать хитмап");

            heatMapNeedsUpdate=false;
            predictiveTask = new MarkerLoadTask(heatMapListener, displayMode);
            predictiveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    private void stopAimAnimation() {

        Drawable verticalDrawable = mapView.getAimImageView().getDrawable();
        // Only an AnimatedVectorDrawable can be stopped. Any other drawable is left alone.
        if (verticalDrawable instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable animatable = (AnimatedVectorDrawable) verticalDrawable;
            animatable.stop();
        }

    }

    public class MapPagerAdapter extends androidx.fragment.app.p_2 {

        public MapPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Pages are 0-based here, but SectionFragment numbers start at 1.
         */
        @Override
        public Fragment p(int position) {
            return SectionFragment.newInstance(position + 1);
        }

        /**
         * The page count of 4 must match the four titles below.
         */
        @Override
        public int c() {
            return 4;
        }

        @Override
        public CharSequence e(int position) {
            switch (position) {
                case 0:
                    return getResources().getText(ResourceIdsD.tabTitle1);
                case 1:
                    return getResources().getText(ResourceIdsD.tabTitle2);
                case 2:
                    return getResources().getText(ResourceIdsD.tabTitle3);
                case 3:
                    return getResources().getText(ResourceIdsD.tabTitle4);

            }
            // Positions outside 0–3 have no title.
            return null;
        }

    }
    private void updateHeatMapOverlay(String tag) {
        TriangulationView2 heatMapOverlayView = mapView2.getHeatMapOverlayView();
        if (heatMapOverlayView != null) {
            // The original image is shown only while the heatmap is on and originalVisible is set.
            // The overlay stays locked for as long as the heatmap is shown.
            final boolean showOriginal = showHeatmap && originalVisible;
            mapView2.setHeatMapState(showOriginal,mapData.isSurvey());
            heatMapOverlayView.setLocked(showHeatmap);
        }
    }

    private Rect getCellRect(float left, float top) {

        // cellSize serves as the column count and currentSection as the row count.
        float cellWidth = cellSize;
        float cellHeight = currentSection;

        // Calculate the index number using the two indexes by multiplying out the rows
        left = computeZoomSteps(left, false);
        top = computeZoomSteps(top, false);
        float horizontalTileIndex = left;
        float verticalTileIndex = top;
        // Coordinates past the last row or column are clamped to that last row or column.
        if (top >= cellHeight)
            verticalTileIndex = cellHeight - 1;
        if (left >= cellWidth)
            horizontalTileIndex = cellWidth - 1;
        // Worked example: with 10 columns, 5 rows, left 3 and top 2, the index is 3 + 2·10 = 23.
        // The rect is then (13, 14, 23, 24).
        float tileIndex = horizontalTileIndex + (verticalTileIndex * cellWidth);
        int temp = (int) (tileIndex + 1);
        int right = (int) tileIndex;

        return new Rect((int) (right - cellWidth),
                (int) (temp - cellWidth),
                right,
                temp);
    }

    private void updateSignalAtLocation(String source) {

        // A value is shown only for a read-only map with an orientation tracker present.
        if (mapView2 != null && mapData.isReadOnly() && orientationTracker != null) {
            SignalPoint mapPoint = getCurrentCenterPoint();

            if (mapData.isSurvey()) {
                // -1000 marks a point outside the surveyed area
                if (!this.isPointInsidePath((float) mapPoint.getX(), (float) mapPoint.getY())) {
                    showSignalLabel(-1000, source);
                    return;
                }
                TriangulationResult result = mapData.getTriangulationResult();
                if(result!=null){
                    try {
                        // If the computation throws, the label keeps its previous value.
                        double signalValue = result.computeAt(mapPoint, false, currentSettings, null, pathPoints, displayMode,false);
                        showSignalLabel(signalValue, source);
                    } catch (Exception E) {

                    }
                }
            } else {
                // A predictive map with no data points shows nothing.
                if (dataPoints == null || dataPoints.size() == 0)
                    return;
                double tempV = computeSignalAt(mapPoint, "");
                showSignalLabel(tempV, source);
            }
        }

    }

    private  void showSignalLabel(final double v, String source){
        final DecimalFormat df = new DecimalFormat("#00");

        // The views are touched only on the UI thread, so this may be called from any thread.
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
                        // Both texts are made fully opaque for a point outside the area.
                        mimg2.setAlpha(1);
                        mimg.setAlpha(1);
                    }

                    if (colorScale != null) {

                        if (v != -1000) {
                            float radius4dp = ConnectionManager.dpToPx(4);
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) leg1.getLayoutParams();
                            if (layoutParams != null) {

                                int leg2Width = leg2.getWidth();

                                // Worked example: with min −100, max −30 and v = −65, the ratio is
                                // 0.5. On a 400 px bar the pointer then sits at 200 px. Values
                                // outside the range are clamped to 0 or 1.
                                double relative_to_colour = (v - displayMode.getMinValue()) / (double) (displayMode.getMaxValue() - displayMode.getMinValue());
                                if (relative_to_colour < 0)
                                    relative_to_colour = 0;
                                if (relative_to_colour > 1)
                                    relative_to_colour = 1;

                                float leftPosition = leg2Width * (float) relative_to_colour;
                                // The pointer is kept inside the bar. At the right end it sits a
                                // further 2 dp in from the edge.
                                if ((leftPosition - radius4dp / 2) + radius4dp > leg2Width) {
                                    leftPosition = leg2Width - radius4dp / 2 - ConnectionManager.dpToPx(2);
                                }
                                if ((leftPosition - radius4dp / 2) < 0) {
                                    leftPosition = radius4dp / 2;
                                }

                                layoutParams.setMargins((int) (leftPosition - radius4dp / 2), 0, 0, 0);
                                leg1.setLayoutParams(layoutParams);
                            }
                        }
                        // The cast truncates toward zero, so −65.7 shows as −65 while its colour
                        // still comes from −65.7.
                        mapView.showLabel((int) v, colorScale.colorAt(v));
                    }

                    leg1.setVisibility(v == -1000 ? View.GONE : View.VISIBLE);
                }

            }
        });

    }
    private void normalizeSignalRange(SignalKind mapMode) {
        // A minimum or maximum above the ceiling is reset to its default. This changes the mode
        // object itself, so everyone holding it sees the new range.
        if (mapMode.getMinValue() > mapMode.getCeilValue())
            mapMode.setMinValue(mapMode.getDefaultMin());
        if (mapMode.getMaxValue() > mapMode.getCeilValue())
            mapMode.setMaxValue(mapMode.getDefaultMax());
    }

    private void updateLayers() {
        // Each call stamps a new date, and that date is passed to the survey render.
        this.scanDate = new Date();
        if(mapData.isSurvey()) {

            // Auto scan is switched off before survey markers are rendered.
            setAutoScanEnabled(false);
            layerTask=markerRenderer.render(mapData, mapView2, scanDate);
        }else{
                markerRenderer.clearMarkers(mapData,mapView2);
        }
        // The remaining layers are attached for both survey and predictive maps, after the markers
        // are rendered or cleared.
        infoPanel.attach(mapData, mapView2);

        heatMapView.setData(mapData, mapView2);
        heatMapView.setRootView(mapView);
        calibrationView.setModel(mapData);
        triangulationView.setData(mapData, mapView2);

        if(mapData.isSurvey()) {
            setDrawEnabled(true, "updateLayers");
            apLayer.attach(mapData, mapView2);
        }

        detailPanel.update(mapData, mapView2);
    }

    private void removeMapView() {
        try{
            // The map is released before it is detached. Any exception from either step is
            // ignored.
            mapView2.release();
            mapView.removeView(mapView2);
        }catch (Exception e){

        }
    }
}
