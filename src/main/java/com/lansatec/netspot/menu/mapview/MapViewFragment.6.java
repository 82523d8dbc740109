package com.lansatec.netspot.menu.mapview;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.ConnectionManager;
import com.lansatec.predictive.AccessPoint;
import com.lansatec.predictive.PredictionMap;
import com.lansatec.predictive.PredictiveModel;
import com.lansatec.predictive.PredictiveStats;
import com.google.android.gms.common.api.GoogleApiClient;
import database.DatabaseHelper;
import geometry.CoordinateTranslater;
import interaction.MarkerTouch;
import app.map.labels.AccessPointInfo;
import labels.ApLocation;
import app.map.labels.SignalKind;
import mapmenu.MapMenu;
import markers.MapMarker;
import markers.MarkerGrab;
import app.resources.ColorIds;
import app.resources.ViewIds;
import results.ResultsCallback;
import security.SecurityType;
import session.MapData;
import speedtest.SpeedTestRunner;
import util.EnumUtils;
import viewport.MapViewport;
import viewport.ViewportListener;
import wifi.Band;
import wifi.ChannelWidth;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MapViewFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        MapMenu.ItemListener,
        FrameLayoutMapView.TouchListener,
        FrameLayoutMapView.ZoomListener,
        MapMenu.EditListener,
        ConnectionManager.StateListener,
        MapMenu.ActionListener,
        SpeedTestRunner.SpeedTestCallback,
        ViewportListener,
        PredictiveModel.DataListener,
        MapContentView.SlideListener,
        ConnectionManager.ScanListener,
        MapContentView.LayoutListener,
        ResultsCallback {

    MapContentView mapView2;
    FrameLayoutMapView mapView;
    private CoordinateTranslater coordinateTranslater;
    MapData scanSession;
    private MenuItem undoMenuItem;
    private MenuItem redoMenuItem;
    private Button visualizationButton;
    private List pathPoints;
    private MarkerRenderer infoProvider;
    private boolean initialized = false;
    private boolean aiming = false;
    private boolean stopped = false;
    private SignalKind displayMode = SignalKind.SIGNAL;
    private List heatPoints = null;
    private boolean pendingAction = false;
    private boolean legendReady = true;
    boolean stopped2 = false;
    private boolean legendVisible = true;
    int currentSection = 0;

    private ArrayList obstacles;
    private ArrayList routers;
    private float startX;
    private float lastTouchX;
    private float stepSize;
    private SpeedTestRunner.SpeedTestResult overlayConfig;

    public boolean isBusy() {
        return stopped;
    }

    public MapMarker getSelectedMarker() {
        return createMovingRouter(getSelectedRouter());
    }

    /**
     * Defers the work by 10 ms to a PanEndStatusPoller on the calling thread's looper, and hands
     * it the same handler. The caller's thread must have a Looper.
     */
    public void scheduleRedraw(boolean aiming_, boolean moveMap, int activeMarkerId, MapMarker selectedMarker, MapViewport panPoint, MapData scanSession, boolean showInfo, boolean updateLegend, boolean keepSelection, boolean skipAnimation, boolean forceRedraw) {
        final Handler handler2 = new Handler();
        handler2.postDelayed(new PanEndStatusPoller(
                this, activeMarkerId, aiming_, moveMap, keepSelection, selectedMarker, panPoint, scanSession, showInfo, updateLegend, handler2), 10L);
    }

    /**
     * When there is no button, the mode is neither changed nor saved. The guide advances only on a
     * real change that was not forced.
     */
    public void setVisualizationType(SignalKind displayMode1, boolean force) {
        if (visualizationButton != null) {
            if (AppState.INSTANCE.getActivity().isGuideActive()
                    && AppState.INSTANCE.getActivity().isGuideStep("changeVisualizationType")
                    && displayMode != displayMode1 && !force) {
                AppState.INSTANCE.getActivity().nextGuideStep();
            }

            displayMode = displayMode1;
            visualizationButton.setText(displayMode1.getTitleRes());
            AppState.INSTANCE.getSettings().saveLastVisualizationType(displayMode);
        }
    }

    /**
     * Rebuilds the shared pathPoints list in place, one entry per selected BSSID of the current
     * snapshot. It is synchronized so two loads cannot clear and refill the list at the same time.
     * It does nothing when no database is available, and it closes the shared database when it
     * finishes.
     */
    public synchronized void loadSelectedNetworks() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();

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

                String queryString = "ALTER TABLE WlanNetworks ADD COLUMN WiFiBand INTEGER";
                db.beginTransaction();
                db.execSQL(queryString);

                queryString = "UPDATE WlanNetworks SET WiFiBand = 0 WHERE ChannelCenter < 36";
                db.execSQL(queryString);

                queryString = "UPDATE WlanNetworks SET WiFiBand = 1 WHERE ChannelCenter >= 36";
                db.execSQL(queryString);

                db.setTransactionSuccessful();
                db.endTransaction();

                // The connection is reopened and the column is checked again, so hasBandColumn
                // reflects the schema the new connection actually sees.
                DatabaseHelper.getInstance().close();
                db = DatabaseHelper.getInstance().getDatabase();

                c = db.rawQuery("SELECT * FROM WlanNetworks ORDER BY _id ASC LIMIT 1", null);
                hasBandColumn = c.getColumnIndex("WiFiBand") != -1;
                AppState.INSTANCE.getActivity().setHasBandColumn(hasBandColumn);
                c.close();
            }

            // GROUP BY BSSID keeps one row per network even when WlanNetworks holds many scans of
            // it. The WiFiBand column is selected only when it exists.
            String queryString = "SELECT DISTINCT SelectedNetworks.BSSID, WlanNetworks.SSID, WlanNetworks.SecurityMode, " +
                    "WlanNetworks.ChannelPrimary, WlanNetworks.ChannelCenter, " +
                    "WlanNetworks.ChannelWidth " + (hasBandColumn ? ", WlanNetworks.WiFiBand" : "") + " FROM " +
                    "SelectedNetworks, WlanNetworks WHERE SelectedNetworks.SnapId=" + scanSession.getSnapId() +
                    " AND WlanNetworks.BSSID = SelectedNetworks.BSSID GROUP BY SelectedNetworks.BSSID";
            c = db.rawQuery(queryString, null);

            ChannelWidth channelWidth = ChannelWidth.MHZ_20;

            if (c.moveToFirst()) {
                do {
                    try {
                        // The width is stored as an enum constant name. A null or unknown value
                        // falls back to MHZ_20.
                        channelWidth = ChannelWidth.valueOf(c.getString(c.getColumnIndexOrThrow("ChannelWidth")));
                    } catch (Exception e) {
                        channelWidth = ChannelWidth.MHZ_20;
                    }

                    // An out-of-range ordinal, or a database without the band column, is treated
                    // as GHZ2.
                    Band bandGlobal = (Band) EnumUtils.fromOrdinal(Band.class,
                            hasBandColumn ? c.getInt(c.getColumnIndexOrThrow("WiFiBand")) : Band.GHZ2.ordinal(), Band.GHZ2);

                    int primary = c.getInt(c.getColumnIndexOrThrow("ChannelPrimary"));
                    // Channel 0 is mapped to 1 so the frequency lookup below always has a usable
                    // key.
                    if (primary == 0) primary = 1;

                    int center = c.getInt(c.getColumnIndexOrThrow("ChannelCenter"));
                    if (center == 0) center = 1;

                    try {
                        // In the 6 GHz band the lookup uses the 6 GHz channel table, and in every
                        // other band it uses selectedModel. If the lookup or the cast fails, the
                        // catch below drops this network without any notice.
                        int channelFrequencyPrimary = hasBandColumn ? (Integer) ((bandGlobal == Band.GHZ6) ? AppState.INSTANCE.getActivity().channels6GHz.get(primary) : AppState.INSTANCE.getActivity().selectedModel.get(primary)) : (Integer) AppState.INSTANCE.getActivity().selectedModel.get(primary);
                        int channelFrequencyCenter = hasBandColumn ? (Integer) ((bandGlobal == Band.GHZ6) ? AppState.INSTANCE.getActivity().channels6GHz.get(center) : AppState.INSTANCE.getActivity().selectedModel.get(center)) : (Integer) AppState.INSTANCE.getActivity().selectedModel.get(center);
                        String sec = c.getString(c.getColumnIndexOrThrow("SecurityMode"));

                        pathPoints.add(new AccessPointInfo(c.getString(c.getColumnIndexOrThrow("BSSID")),
                                c.getString(c.getColumnIndexOrThrow("SSID")),
                                channelFrequencyPrimary,
                                channelFrequencyCenter,
                                channelWidth, "", sec, false, 0));
                    } catch (Exception e) {
                    }

                } while (c.moveToNext());
            }
            c.close();

            DatabaseHelper.getInstance().close();
        }

    }

    /**
     * Returns "" for a null router or a router without a device. Device Id 1 is named "Custom AP",
     * and other devices are named "vendor Name". If that name is already taken, the first free
     * suffix from 2 to 999 is appended. For example, when "Custom AP" and "Custom AP 2" exist, the
     * result is "Custom AP 3". If all 998 suffixes are taken, the plain name is returned.
     */
    public String generateApName(AccessPoint router) {
        if (router == null) {
            return "";
        } else if (router.getDevice() == null) {
            return "";
        } else {
            String newName = "";
            if (router.getDevice().Id == 1) {
                newName = "Custom AP";
            } else {
                newName = router.getDevice().vendor + " " + router.getDevice().Name;
            }

            if (routers != null && !routers.isEmpty()) {
                for(int i = 0; i < routers.size(); ++i) {
                    AccessPoint routerInfo = (AccessPoint)routers.get(i);
                    if (routerInfo.getName() != null && routerInfo.getName().equals(newName)) {
                        for(int j = 2; j < 1000; ++j) {
                            int counter = 0;

                            label111:
                            for(int x = 0; x < routers.size(); ++x) {
                                routerInfo = (AccessPoint)routers.get(x);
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
     * not used by a virtual MAC of a router with the same vendorBSSID or by pathPoints1. The
     * entries of pathPoints1 must be AccessPoint.VirtualMac, and every router must have a device.
     * When routers is null or nothing is in use, the fixed ":00:00:01" suffix is returned without
     * any check.
     */
    public String generateUniqueBssid(String newBssidBase, ArrayList pathPoints1) {
        String vendorBssidMask = newBssidBase + ":00:00:01";
        if (routers != null) {
            ArrayList devices = new ArrayList();

            for (int i = 0; i < routers.size(); ++i) {
                AccessPoint routerInfo = (AccessPoint) routers.get(i);
                String vendorBSSID = routerInfo.getDevice().vendorBSSID;
                if (vendorBSSID != null && vendorBSSID.equals(newBssidBase) && !routerInfo.getVirtualMacs().isEmpty()) {
                    ArrayList readFromBaseDB = routerInfo.getVirtualMacs();

                    for (int j = 0; j < readFromBaseDB.size(); ++j) {
                        AccessPoint.VirtualMac routerPoint = (AccessPoint.VirtualMac) readFromBaseDB.get(j);
                        if (routerPoint != null) {
                            devices.add(routerPoint);
                        }
                    }
                }
            }

            if (pathPoints1 != null && pathPoints1.size() > 0) {
                devices.addAll(pathPoints1);
            }

            if (devices.size() > 0) {
                for (int k = 1; k < 65280; ++k) {
                    String strHex = newBssidBase + ":" + formatMac(k);
                    boolean matched = false;

                    for (int l = 0; l < devices.size(); ++l) {
                        if (((AccessPoint.VirtualMac) devices.get(l)).getBssid().equals(strHex)) {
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
     * The snapshot timestamps are updated even when routerData is null. In that case false is
     * returned.
     */
    public boolean saveRouter(AccessPoint routerData) {
        Date creationDate = Calendar.getInstance().getTime();
        AppState.INSTANCE.getActivity().updateSnapshot(scanSession, null, creationDate, creationDate, "saveRouterToDb");
        boolean doRouterSaved = false;
        if (routerData != null) {
            doRouterSaved = AppState.INSTANCE.getActivity().getDataService().getAdapter()
                    .insertRouter(routerData, scanSession.getSnapId());
        }

        return doRouterSaved;
    }

    /**
     * Predictive sessions base the undo colour on the list of predictive changes, and other
     * sessions base it on the stored undo data.
     */
    public void updateUndoButton(String source) {
        View rootView = getView();
        if (rootView != null) {
            Button undoButton = (Button)rootView.findViewById(ViewIds.undoButton);
            if (undoButton != null && scanSession != null) {
                if (!scanSession.isPredictive()) {
                    if (scanSession.getUndoData() == null) {
                        undoButton.setTextColor(AppState.INSTANCE.getActivity().getColor(ColorIds.inactiveText));
                    } else {
                        undoButton.setTextColor(AppState.INSTANCE.getActivity().getColor(ColorIds.activeText));
                    }
                } else {
                    List changes = scanSession.getPredictiveChanges();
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

    public FrameLayoutMapView getMapView2() {
        return mapView;
    }

    /**
     * Counts virtual MACs, and only for routers with getMacCount() above 0. With includeAll set,
     * selection is ignored at both levels. routers must already be set by onDataUpdate.
     */
    public int countVisibleAps(boolean includeAll) {
        int counter = 0;

        for (int i = 0; i < routers.size(); ++i) {
            AccessPoint router = (AccessPoint) routers.get(i);
            if (router.getMacCount() > 0 && (includeAll || router.isSelected())) {
                ArrayList virtualMacs = router.getVirtualMacs();

                for (int j = 0; j < virtualMacs.size(); ++j) {
                    AccessPoint.VirtualMac vMac = (AccessPoint.VirtualMac) virtualMacs.get(j);
                    if (vMac != null && (includeAll || vMac.isSelected())) {
                        ++counter;
                    }
                }
            }
        }

        return counter;
    }

    @Override
    public void onDataUpdate(ArrayList arg, ArrayList routers, PredictiveStats stats, float startX, float lastTouchX, float stepSize, String error) {
        // error must not be null. Only a blank error together with non-null lists counts as
        // success. The data is stored only when a prediction map exists, and is dropped silently
        // otherwise.
        if (error.trim().length() <= 0 && arg != null && routers != null) {
            if (mapView2 != null) {
                PredictiveModel predModel = mapView2.getPredictiveModel();
                if (predModel != null) {
                    PredictionMap predictionMap = predModel.getPredictionMap();
                    if (predictionMap != null) {
                        this.obstacles = arg;
                        this.routers = routers;
                        this.startX = startX;
                        this.lastTouchX = lastTouchX;
                        this.stepSize = stepSize;
                        this.showLoading(true, "\u043d\u0430\u0447\u0430\u043b\u0438 \u043e\u0442\u0440\u0438\u0441\u043e\u0432\u043a\u0443 \u0441\u0442\u0435\u043d \u0438 \u0440\u043e\u0443\u0442\u0435\u0440\u043e\u0432 \u0432 \u043f\u0440\u0435\u0434\u0438\u043a\u0442\u0438\u0432\u0435, step = " + stepSize);
                        stopped2 = true;
                        AppState.INSTANCE.getActivity().runOnUiThread(new WallRouterLoadStarter(
                                this, arg, routers, predictionMap, predModel));
                        // The scale is applied right after the UI-thread work is posted, so the
                        // layout can be rescaled before the walls and routers are drawn.
                        mapView2.getPredictiveLayout().applyScale(mapView2.getScale(), true);
                        refreshPredictiveView();
                    }
                }
            }
        } else {
            AppState.INSTANCE.getActivity().showMessage(error, 10000, true, false);
            AppState.INSTANCE.getActivity().hideProgress("onDataUpdate error");
        }

    }

    @Override
    public void onMapTouch(MotionEvent motionEvent) {
        if (!scanSession.isPredictive() && mapView2.getPredictiveModel() != null) {
            mapView2.getPredictiveModel().getPredictionMap();
        }

    }

    @Override
    public void onSliding() {
        // Panning is reported only for non-predictive sessions that have a prediction map.
        if (!scanSession.isPredictive() && mapView2.getPredictiveModel() != null
                && mapView2.getPredictiveModel().getPredictionMap() != null) {
            onMapPanned("-------onSliding");
        }

    }

    @Override
    public void onZoom(float scale) {
        if (scanSession != null && !scanSession.isPredictive()) {
            // Router refresh is skipped while a double tap is in progress.
            if (!mapView2.getOnDoubleTapInProgress()) {
                notifyRoutersChanged("\u043f\u0440\u0438 \u0437\u0443\u043c\u0435");
            }
        }

    }

    @Override
    public void onNewSpeedTestData(SpeedTestRunner.SpeedTestResult speedTestResult, final boolean stateChanged) {
        // Nothing is scheduled once the activity is finishing.
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }

        AppState.INSTANCE.getActivity().trace("onNewSpeedTestData step #1");
        overlayConfig = speedTestResult;
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean wasAiming = aiming;
                AppState.INSTANCE.getActivity().trace("onNewSpeedTestData step #2");
                MapMarker selectedMarker = getCurrentRouter();
                if (selectedMarker == null) {
                    AppState.INSTANCE.getActivity().trace("onNewSpeedTestData step #4");
                    applySpeedTestResult(stateChanged, wasAiming, false);
                } else {
                    // A state change or aiming hides the current marker before the result is
                    // applied. Otherwise the marker's own click callback handles the result.
                    if (stateChanged || wasAiming) {
                        selectedMarker.setVisibility(View.GONE);
                        if (infoProvider != null) {
                            MarkerRenderer.hideMarker(null, selectedMarker, mapView2);
                        }
                    }

                    if (!stateChanged && !wasAiming) {
                        AppState.INSTANCE.getActivity().trace("onNewSpeedTestData step #5");
                        MarkerGrab markerWithGrab = selectedMarker.getMarkerGrab();
                        if (markerWithGrab != null) {
                            MarkerTouch.ClickCallback markerClickCallback = markerWithGrab.getMarkerClickCallback();
                            if (markerClickCallback != null) {
                                markerClickCallback.onClick(-777);
                            }
                        }
                    } else {
                        AppState.INSTANCE.getActivity().trace("onNewSpeedTestData step #4");
                        applySpeedTestResult(stateChanged, wasAiming, false);
                    }
                }

            }
        }, 100L);

    }

    /**
     * Rebuilds heatPoints with one estimated location per selected BSSID of the current snapshot.
     * The estimate comes from the scan points where that BSSID reached its strongest RSSI, and
     * only when that maximum meets the detection signal setting.
     */
    public synchronized void loadSignalPoints() {
        long snapId = scanSession.getSnapId();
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

        Band visAPBand = Band.GHZ2;
        int mCurrentCenterChannel = 0;
        int mCurrentPrimaryChannel = 0;
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        if (db != null) {
            String bandSQL = "";
            if (!AppState.INSTANCE.getActivity().hasBandColumn()) {
                bandSQL = visAPBand.sqlValue() + " as WiFiBand, ";
            }

            AppState.INSTANCE.getSettings().getVisAPDetectionSignal();
            // signal_temp holds the maximum RSSI per BSSID over this snapshot's scan points. The
            // table is dropped first, so a leftover table from an earlier call cannot make CREATE
            // fail.
            String tempTableSignalSQL = "DROP TABLE IF EXISTS signal_temp;";
            db.execSQL(tempTableSignalSQL);
            String tempTableSignalSQL1 = "CREATE TEMP TABLE signal_temp(BSSID TEXT, maxSignal REAL)";
            db.execSQL(tempTableSignalSQL1);
            tempTableSignalSQL1 = "INSERT INTO signal_temp SELECT WlanNetworks.BSSID, max(WlanNetworks.RSSI) AS maxSignal FROM WlanNetworks WHERE WlanNetworks.ScanPointId IN (SELECT _id FROM  ScanPoints WHERE SnapId = " + snapId + ") GROUP BY WlanNetworks.BSSID ORDER BY BSSID;";
            db.execSQL(tempTableSignalSQL1);
            // Rows come in BSSID order, so all rows for one network are adjacent. A network can
            // return several rows when more than one scan point ties at its maximum RSSI.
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
                        if (!mCurrentBSSID.equals(selectBSSID)) {
                            // A change of BSSID closes the previous group. Its position is the
                            // mean of the tied points. For example, (10,20) and (30,40) give
                            // (20,30). The other fields come from the group's last row.
                            ApLocation accessPoint = new ApLocation(getVisAPX / (double)counter, getVisAPY / (double)counter, mCurrentBSSID, getVisAPSSID, getVisAPSignal, mCurrentCenterChannel, mCurrentPrimaryChannel, 1, getVisAPSecurity, "-", visAPBand, "", null);
                            markNearbyPoints(accessPoint);
                            heatPoints.add(accessPoint);
                            mCurrentBSSID = selectBSSID;
                            counter = 1;
                            getVisAPX = mSelectSignalCursor.getDouble(mSelectSignalCursor.getColumnIndexOrThrow("x"));
                            getVisAPY = mSelectSignalCursor.getDouble(mSelectSignalCursor.getColumnIndexOrThrow("y"));
                            getVisAPSignal = mSelectSignalCursor.getFloat(mSelectSignalCursor.getColumnIndexOrThrow("maxSignal"));
                            getVisAPSSID = mSelectSignalCursor.getString(mSelectSignalCursor.getColumnIndexOrThrow("SSID"));
                            getVisAPSSID = ConnectionManager.normalizeSsid(getVisAPSSID);
                            mCurrentCenterChannel = mSelectSignalCursor.getInt(mSelectSignalCursor.getColumnIndexOrThrow("ChannelCenter"));
                            if (mCurrentCenterChannel == 0) {
                                mCurrentCenterChannel = 1;
                            }

                            mCurrentPrimaryChannel = mSelectSignalCursor.getInt(mSelectSignalCursor.getColumnIndexOrThrow("ChannelPrimary"));
                            if (mCurrentPrimaryChannel == 0) {
                                mCurrentPrimaryChannel = 1;
                            }

                            getVisAPSecurity = mSelectSignalCursor.getString(mSelectSignalCursor.getColumnIndexOrThrow("SecurityMode"));
                            getVisAPSecurity = SecurityType.describe(getVisAPSecurity, "");
                            int getVisAPBand = mSelectSignalCursor.getInt(mSelectSignalCursor.getColumnIndexOrThrow("WiFiBand"));
                            visAPBand = (Band) EnumUtils.fromOrdinal(Band.class, getVisAPBand, Band.GHZ2);
                        } else {
                            ++counter;
                            // -1.0 marks that no position has been collected yet. The first row of
                            // the first group takes its position directly instead of adding to it.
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
                            getVisAPSSID = ConnectionManager.normalizeSsid(getVisAPSSID);
                            mCurrentCenterChannel = mSelectSignalCursor.getInt(mSelectSignalCursor.getColumnIndexOrThrow("ChannelCenter"));
                            if (mCurrentCenterChannel == 0) {
                                mCurrentCenterChannel = 1;
                            }

                            mCurrentPrimaryChannel = mSelectSignalCursor.getInt(mSelectSignalCursor.getColumnIndexOrThrow("ChannelPrimary"));
                            if (mCurrentPrimaryChannel == 0) {
                                mCurrentPrimaryChannel = 1;
                            }

                            getVisAPSecurity = mSelectSignalCursor.getString(mSelectSignalCursor.getColumnIndexOrThrow("SecurityMode"));
                            getVisAPSecurity = SecurityType.describe(getVisAPSecurity, "");
                            int mCurrentWiFiBand = mSelectSignalCursor.getInt(mSelectSignalCursor.getColumnIndexOrThrow("WiFiBand"));
                            visAPBand = (Band) EnumUtils.fromOrdinal(Band.class, mCurrentWiFiBand, Band.GHZ2);
                        }
                    } while(mSelectSignalCursor.moveToNext());

                    // The last group is never closed inside the loop, so it is flushed here.
                    if (getVisAPX != -1.0) {
                        ApLocation accessPoint2 = new ApLocation(getVisAPX / (double)counter, getVisAPY / (double)counter, mCurrentBSSID, getVisAPSSID, getVisAPSignal, mCurrentCenterChannel, mCurrentPrimaryChannel, 1, getVisAPSecurity, "-", visAPBand, "", null);
                        markNearbyPoints(accessPoint2);
                        heatPoints.add(accessPoint2);
                    }
                }
            } catch (SQLiteException ignored) {
            }

            if (mSelectSignalCursor != null) {
                mSelectSignalCursor.close();
            }

            DatabaseHelper.getInstance().close();
        }

    }
}
