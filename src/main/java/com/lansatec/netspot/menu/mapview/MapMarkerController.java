/*
 * Places and manages the marker views on a floor-plan map: scan-point markers, router markers and
 * AP markers, all drawn through ScaleRenderer at relative positions from 0 to 1. setup binds the
 * survey and map controller and registers for MarkerLoader callbacks, so scan markers are drawn at
 * once or after loading. addMarker picks a spot, registers a new marker in the survey and returns
 * an animated grab overlay. That overlay's MarkerClickHandler later takes a NetworkScan, writes
 * ScanPoints, WlanNetworks and ActiveScansData rows, saves the survey and moves the fragment on.
 * Touches on router markers go through markerTouchListener and handleMarkerTouch, which center the
 * map and open the host fragment's views.
 */
package com.lansatec.netspot.menu.mapview;

import wifi.AccessPoint;
import wifi.ConnectionInfo;
import wifi.NetworkScan;
import wifi.SecurityDetails;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;

import mapdata.MapData;
import app.database.DatabaseManager;
import app.gesture.MapController;
import listeners.MarkerTapListener;
import loader.MarkerLoader;
import app.map.overlay.MapPathView;
import app.scale.ScaleRenderer;
import tasks.MarkerLoadTask;
import app.tiles.TileProjection;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.predictive.RouterDiagramView;
import com.lansatec.predictive.RouterInfo;
import markerview.AnimatedMarkerView;
import markerview.MarkerIconView;
import speedtest.SpeedTester;
import touch.MarkerTouchHandler;
import channel.ChannelWidth;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class MapMarkerController implements MarkerLoader.Listener {
    /**
     * Set by setup or rebind and null before that; almost every method reads it without a null
     * check.
     */
    private MapData survey;
    private Context context;
    /**
     * Assigned in setup and in attachMapView; a null controller leaves it null and registers no
     * tap listener.
     */
    private MapController mapView;
    /**
     * Fragment that owns scanning state, the selected router and the dialogs this controller
     * opens.
     */
    private MapViewFragment host;
    Vibrator vibrator;

    /**
     * Attached through MarkerTouchHandler only to router markers, in addMarker and
     * drawRouterMarkers; scan and AP markers get taps through the listener set in attachMapView.
     */
    MarkerTouchHandler.MoveCallback markerTouchListener = new MarkerTouchHandler.MoveCallback() {
        // Handles touch events on the router markers
        @Override
        public void onMarkerMove(MapController mapController, View view, double relativeX, double relativeY, double scrollX, double scrollY, float offsetX, float offsetY, boolean isOverPanningAllowedArea, boolean doubleTap) {

            // Router markers cannot be dragged or selected while a scan runs.
            if (host.isScanning()) {
                return;
            }

            MarkerIconView touchedMarker;
            // A cast of a view of another type throws and is swallowed, so such touches are
            // ignored; a null view casts to null and is caught by the check.
            try {
                touchedMarker = (MarkerIconView) view;
                if (touchedMarker == null) {
                    return;
                }
            } catch (Exception e) {
                return;
            }

            // The selected router comes from the host; touchedRouter is the router view linked to
            // this marker's data and may be null.
            View markerToMove = host.getSelectedRouter();
            View touchedRouter = touchedMarker.getMarker().getRouterView();

            // With the flag set, only the currently selected marker is handled: its final position
            // is stored through handleMarkerTouch with checkPanEndStatus true. Any other marker is
            // ignored.
            if (isOverPanningAllowedArea) {
                if (markerToMove != null && markerToMove.getTag().equals(touchedMarker.getTag())) {
                    // If touched marker = marker that should be moved by orientation
                    handleMarkerTouch(view, "onMarkerMove", true);
                }
            } else if (markerToMove == null) {
                // With nothing selected, the touched marker becomes the selection: it is handed to
                // the host, its router is flagged favorite, and its router view is hidden while it
                // moves.
                host.setSecondaryMapView(touchedMarker);
                touchedMarker.getRouter().setFavorite(true, "onMarkerMove");

                if (touchedRouter != null) {
                    touchedRouter.setVisibility(View.GONE);
                }
            } else if (markerToMove.getTag().equals(touchedMarker.getTag())) {
                // Move the selected marker manually
                ScaleRenderer.moveMarker(mapController, view, relativeX, relativeY);
                // Predictive routers are recomputed from the same relative coordinates the marker
                // was moved to.
                host.updatePredictiveRouters(touchedMarker.getRouter(), relativeX, relativeY, "onMarkerMove");
            }
        }
    };

    /**
     * Click callback of the animated grab overlay made in createMarkerGrab. It holds the marker
     * view and overlay through weak references, so a pending callback does not keep removed views
     * reachable; when the marker is gone, setMarkerClickResult only logs.
     */
    public static class MarkerClickHandler implements MarkerTouchHandler.ClickCallback {
        private WeakReference markerRef;
        private WeakReference markerGrabRef;
        private MapController mapView;
        private MapData survey;

        MarkerClickHandler(MarkerIconView markerIconView, AnimatedMarkerView markerGRAB, MapController mapCntr, MapData hwMap) {
            markerRef = new WeakReference(markerIconView);
            markerGrabRef = new WeakReference(markerGRAB);
            mapView = mapCntr;
            survey = hwMap;
        }

        /**
         * The fragment is looked up from the activity on every call, not stored; when it is null,
         * the step is skipped.
         */
        private void notifyMapView(boolean isScanning, boolean flag, boolean isForUpdate) {
            AppState.INSTANCE.getActivity().log("mapViewNotificate step #1");
            MapViewFragment dlg = AppState.INSTANCE.getActivity().getMapViewFragment();
            if (dlg != null) {
                dlg.goToNextStep(isScanning, flag, isForUpdate);
            }
        }

        @Override
        public void onPlacementStatus(int status) {
            // Only a status of -777 unregisters this handler from the wifi detector; every other
            // status is ignored.
            if (status == -777) {
                AppState.INSTANCE.getWifiDetector().removePlacementListener(this);
            }
        }

        /**
         * A null scan marks a wrong marker: its position is still saved and the survey still
         * stored, but no network rows are written and the heat-map touch point is kept. Database
         * work and the in-memory Wi-Fi update run only when a database is available.
         */
        public void setMarkerClickResult(NetworkScan networkScan) {
            AppState app = AppState.INSTANCE;

            app.getActivity().log("setMarketClickResult step #1");

            boolean isWrongMarker = false;
            if (networkScan == null) {
                isWrongMarker = true;
            }

            MarkerIconView marker = (MarkerIconView) markerRef.get();
            if (marker != null) {
                app.getActivity().log("setMarketClickResult step #2");
                // The grab animation is finished first; the overlay removes itself from the map
                // when that animation ends.
                finishMarkerGrab((AnimatedMarkerView) markerGrabRef.get(), marker, mapView);

                MarkerGson.Marker point = marker.getMarker();
                List<AccessPoint> wifiDetails = null;

                app.getActivity().log("setMarketClickResult step #2-2");
                // lon holds relative X and lat relative Y, the same fractions addMarker clamped to
                // 0..1.
                point.lon = marker.getRelativeX();
                point.lat = marker.getRelativeY();

                boolean isForUpdate = false;
                DatabaseManager mgr = DatabaseManager.getInstance();
                SQLiteDatabase db = mgr.getDatabase();
                if (db != null) {
                    try {
                    app.getActivity().log("setMarketClickResult step #2-3");
                    ContentValues scanEntry = new ContentValues();
                    int floorPlanWidth = survey.getPlanWidth();
                    int floorPlanHeight = survey.getPlanHeight();
                    // Relative position is turned into plan units scaled by the survey percentage.
                    // For example, lon 0.25, plan width 2000 and scale 50 give 0.25 * 2000 * 50 /
                    // 100 = 250.
                    double valX = point.lon * floorPlanWidth * survey.getScalePercent() / 100.0;
                    double valY = point.lat * floorPlanHeight * survey.getScalePercent() / 100.0;
                    scanEntry.put((String) "x", (Double) valX);
                    scanEntry.put((String) "y", (Double) valY);
                    scanEntry.put((String) "SnapId", Long.valueOf(survey.getSnapId()));
                    scanEntry.put((String) "SnapPathNum", (Integer) 0);
                    // markerID 0 means the point has no row yet. The row id returned by insert, -1
                    // on failure, becomes the marker id, which later rows use as ScanPointId.
                    if (point.markerID == 0) {
                        // save result row id as ID of the new scan point
                        point.markerID = (int) db.insert((String) "ScanPoints", null, scanEntry);
                        // The first row of a survey-mode, non-roaming survey sets isForUpdate
                        // unless the first scan was already handled or the guide is off, and a
                        // first-scan event is logged either way.
                        if ((point.markerID == 1) && (survey.isRoamingMode() == false) && (survey.isSurveyMode())) {
                            if (app.getActivity().isFirstScanHandled() || app.getActivity().isGuideDisabled()) {
                                isForUpdate = false;
                            } else {
                                isForUpdate = true;
                            }
                            app.getActivity().logSimpleEvent("survey_first_scan");
                        }
                    } else {
                        // A point that already has a row only gets its coordinates updated, keyed
                        // by _id.
                        db.update((String) "ScanPoints", (ContentValues) scanEntry, (String) "_id=?", new String[]{String.valueOf(point.markerID)});
                    }

                    app.getActivity().log("setMarketClickResult step #2-4");
                    // Network rows are written once per point: a point that already has Wi-Fi data
                    // keeps its old rows when it is placed again, and a null scan writes none.
                    if (point.hasWiFiData == false && !isWrongMarker) {
                        app.getActivity().log("setMarketClickResult step #2-5");
                        List<AccessPoint> scannedWiFiDetails = networkScan.getAccessPoints();
                        List<AccessPoint> filteredWiFiDetails = new ArrayList<AccessPoint>();

                        // skip access points with the same BSSID
                        for (AccessPoint wiFiDetail : scannedWiFiDetails) {
                            // Duplicate BSSIDs are dropped and the first entry is kept, with a
                            // linear search per access point. For example, the BSSIDs A, B, A
                            // become A, B.
                            String currentBSSID = wiFiDetail.getBssid();

                            Boolean alreadyInList = false;
                            for (AccessPoint element : filteredWiFiDetails) {
                                if (currentBSSID.equals(element.getBssid())) {
                                    alreadyInList = true;
                                    break;
                                }
                            }

                            if (alreadyInList == false) {
                                filteredWiFiDetails.add(wiFiDetail);
                            }
                        }
                        wifiDetails = filteredWiFiDetails;

                        // Values that isUnknownSsid rejects are replaced with the connection SSID
                        // and BSSID the activity keeps globally.
                        ConnectionInfo connectedInfo = networkScan.getWiFiData().getConnection().getInfo();
                        String connectedBSSID = connectedInfo.getConnectedBssid();
                        String connectedSSID = connectedInfo.getConnectedSsid();
                        if (isUnknownSsid(connectedSSID)) connectedSSID = AppState.INSTANCE.getActivity().getGlobalConnectionSSID();
                        if (isUnknownSsid(connectedBSSID)) connectedBSSID = AppState.INSTANCE.getActivity().getGlobalConnectionBSSID();

                        ContentValues wirelessNetworksEntry = new ContentValues();
                        boolean isWiFiConnected = false;
                        // One WlanNetworks row per distinct access point. The same ContentValues
                        // object is reused, and every key is rewritten each pass, so no value
                        // carries over between rows.
                        for (AccessPoint wiFiDetail : filteredWiFiDetails) {
                            // The BSSID match is case-insensitive; on a match, the scan's SSID
                            // replaces the connection's and the point counts as connected.
                            if (connectedBSSID.equalsIgnoreCase(wiFiDetail.getBssid())) {
                                connectedSSID = wiFiDetail.getSsid();
                                isWiFiConnected = true;
                            }
                            new Random().nextDouble();
                            double rssiValue = wiFiDetail.getSignal().getLevel();

                            wirelessNetworksEntry.put("ScanPointId", point.markerID);
                            wirelessNetworksEntry.put("BSSID", wiFiDetail.getBssid());
                            String SSID = wiFiDetail.getSsid();
                            // The hidden-network label is stored as an empty SSID, and that empty
                            // value is also what SecurityDetails.describe receives.
                            if (SSID.equals("[Hidden SSID]")) SSID = "";
                            wirelessNetworksEntry.put("SSID", SSID);
                            wirelessNetworksEntry.put("RSSI", (Double) rssiValue);
                            wirelessNetworksEntry.putNull("Noise");
                            app = AppState.INSTANCE;
                            boolean isWiFiBandEnabled = app.getActivity().isWiFiBandEnabled();
                            wirelessNetworksEntry.put("ChannelPrimary", wiFiDetail.getSignal().getPrimaryChannel().getNumber());
                            wirelessNetworksEntry.put("ChannelCenter", wiFiDetail.getSignal().getCenterChannel().getNumber());
                            wirelessNetworksEntry.put("ChannelWidth", wiFiDetail.getSignal().getChannelWidth().name());
                            wirelessNetworksEntry.put("ieData", "");
                            // The ad-hoc flag is derived from the capabilities string containing
                            // "[IBSS]".
                            if (wiFiDetail.getCapabilities().contains("[IBSS]")) {
                                wirelessNetworksEntry.put("IBSS", true);
                            } else {
                                wirelessNetworksEntry.put("IBSS", false);
                            }
                            wirelessNetworksEntry.put("PHYModes", "");
                            // SecurityMode stores the raw capabilities string followed directly by
                            // its description.
                            String securityDetails = wiFiDetail.getCapabilities() + SecurityDetails.describe(wiFiDetail.getCapabilities(), SSID);
                            wirelessNetworksEntry.put("SecurityMode", securityDetails);
                            // The band ordinal is written only when the activity enables the band
                            // setting; otherwise the column is left out of the insert.
                            if (isWiFiBandEnabled) {
                                wirelessNetworksEntry.put("WiFiBand", wiFiDetail.getSignal().getBand().ordinal());
                            }

                            long newRowId = db.insert((String) "WlanNetworks", null, wirelessNetworksEntry);
                            app.getActivity().log("WlanNetworks row inserted, ID = " + newRowId);

                        }

                        app = AppState.INSTANCE;
                        MapViewFragment dlg = app.getActivity().getMapViewFragment();
                        // Without a fragment or a speed-test result, no ActiveScansData row is
                        // written.
                        SpeedTester.SpeedResult speedResult = null;
                        if (dlg != null) {
                            speedResult = dlg.getSpeedTestResult();
                        }

                        app.getActivity().log("setMarketClickResult step #2-6");

                        if ((speedResult != null)) {
                            app.getActivity().log("setMarketClickResult step #2-7");
                            String wrt = null;
                            // A link speed of -1 leaves the transmit rate null, so the column is
                            // stored as null.
                            int WRT = connectedInfo.getLinkSpeed();
                            if (WRT != -1) wrt = String.valueOf(WRT);

                            // With auto-suggest off, a placeholder network is inserted with a zero
                            // BSSID, the activity's unknown-network name, RSSI -96 and zero
                            // channels. The speed result is then attributed to that network with a
                            // null rate.
                            if (dlg != null && (dlg.isAutoSuggest() == false)) {
                                connectedSSID = app.getActivity().getUnknownNetworkName();

                                wirelessNetworksEntry = new ContentValues();
                                wirelessNetworksEntry.put("ScanPointId", point.markerID);
                                wirelessNetworksEntry.put("BSSID", "00:00:00:00:00:00");
                                wirelessNetworksEntry.put("SSID", connectedSSID);
                                wirelessNetworksEntry.put("RSSI", -96);
                                wirelessNetworksEntry.putNull("Noise");
                                wirelessNetworksEntry.put("ChannelPrimary", 0);
                                wirelessNetworksEntry.put("ChannelCenter", 0);
                                wirelessNetworksEntry.put("ChannelWidth", ChannelWidth.MHZ_20.name());
                                wirelessNetworksEntry.put("ieData", "");
                                wirelessNetworksEntry.put("IBSS", false);
                                wirelessNetworksEntry.put("PHYModes", "");
                                String securityDetails = "[Unknown]";
                                wirelessNetworksEntry.put("SecurityMode", securityDetails);
                                wirelessNetworksEntry.put("WiFiBand", 0);
                                db.insert((String) "WlanNetworks", null, wirelessNetworksEntry);

                                connectedBSSID = "00:00:00:00:00:00";
                                wrt = null;
                                isWiFiConnected = true;
                            }

                            // The active-scan row needs a connected network and an SSID and BSSID
                            // that isUnknownSsid accepts; the zero BSSID of the placeholder passes
                            // that check.
                            if (isWiFiConnected == true && !isUnknownSsid(connectedSSID) && !isUnknownSsid(connectedBSSID)) {

                                ContentValues activeScansDataEntry = new ContentValues();
                                activeScansDataEntry.put("ScanPointId", point.markerID);
                                activeScansDataEntry.put("SSID", connectedSSID);
                                activeScansDataEntry.put("BSSID", connectedBSSID);
                                activeScansDataEntry.put("DownloadSpeed", Double.valueOf(speedResult.getDownloadSpeed()));
                                activeScansDataEntry.put("WirelessTransmitRate", wrt);
                                db.insert((String) "ActiveScansData", null, activeScansDataEntry);
                            }
                        }
                    }
                    } finally {
                    // The manager is released in finally, so it runs even when an insert or update
                    // throws.
                    DatabaseManager.getInstance().release();
                    }

                    app = AppState.INSTANCE;
                    app.getActivity().log("setMarketClickResult step #2-8");
                    point.value = 0;
                    boolean hadWiFiData = point.hasWiFiData;
                    // Wi-Fi data, once present, is never cleared here; any valid scan sets it.
                    point.hasWiFiData = point.hasWiFiData || !isWrongMarker;

                    // In point-set mode the APs are keyed by BSSID, otherwise they are kept as a
                    // list copy. A point that already had data keeps its lists; a wrong marker
                    // without data ends up with both cleared.
                    if (wifiDetails != null) {
                        if (app.getActivity().isPointSetMode()) {
                            // Duplicates are already removed, so each BSSID maps to exactly one
                            // access point.
                            point.WiFiDetailArrayInPointSet = new HashMap<>();
                            for (AccessPoint element : wifiDetails) {
                                String key = element.getBssid();
                                point.WiFiDetailArrayInPointSet.put(key, element);
                            }
                        } else {
                            point.WiFiDetailArrayInPoint = new ArrayList<>(wifiDetails);
                        }
                    } else if (!hadWiFiData) {
                        point.WiFiDetailArrayInPoint = null;
                        point.WiFiDetailArrayInPointSet = null;
                    }
                }

                // Set whether or not a database was available.
                point.wrongMarker = isWrongMarker;
                if (isWrongMarker == false) {
                    AppState.INSTANCE.getActivity().log("setMarketClickResult step #2-9");
                    // Assumes the controller is a MapViewExtended; a valid marker clears the heat
                    // map's pending touch point and flags the survey as modified.
                    MapPathView mapPathView = ((MapViewExtended) mapView).getHeatMapOverlayView();
                    if (mapPathView != null) mapPathView.clearTouchPoint();
                    survey.setModified("\u0434\u043e\u0431\u0430\u0432\u0438\u043b\u0438 \u043c\u0430\u0440\u043a\u0435\u0440", true);
                }

                // One timestamp is passed as both time arguments of saveSurvey.
                Date saveTime = Calendar.getInstance().getTime();
                app = AppState.INSTANCE;
                app.getActivity().saveSurvey(survey, null, saveTime, saveTime, "\u0434\u043e\u0431\u0430\u0432\u0438\u043b\u0438 \u043c\u0430\u0440\u043a\u0435\u0440");
                app.getActivity().log("setMarketClickResult step #2-10");

                // Notify map that we add new marker
                this.notifyMapView(false, false, isForUpdate);

                app.getActivity().log("setMarketClickResult step #111");
            }
            AppState.INSTANCE.getActivity().log("setMarketClickResult step #3");
        }
    }

    /**
     * Integer division truncates toward zero, so the test also works for negatives: 5 gives 4 and
     * is odd, -1 gives 0 and is odd, -2 gives -2 and is even.
     */
    private boolean isEven(int val) {
        return (val / 2 * 2 == val);
    }

    /**
     * Only the context, host and vibrator are set here; survey and mapView stay null until setup
     * or rebind.
     */
    MapMarkerController(final View inflatedViews, final Context context, MapViewFragment iHost) {

        this.context = context;
        this.host = (MapViewFragment) iHost;

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Registers the tap listener on the given controller and makes it the current one.
     */
    private void attachMapView(MapController mapCntr) {
        mapView = mapCntr;
        if (mapCntr != null) {
            ScaleRenderer.setTapListener(mapCntr, new MarkerTapListener() {
                @Override
                public void onMarkerDrag(View view, float xPos, float yPos) {
                    // Unused
                }

                @Override
                public boolean isMarkerMovable() {
                    // Markers can be moved only in no-plan mode
                    if (survey != null) {
                        return survey.isNoPlanMode();
                    }
                    return false;
                }

                @Override
                public void onMarkerTap(View view, float xPos, float yPos) {
                    // A tap opens the marker's view without storing a new position.
                    handleMarkerTouch(view, "onMarkerTap", false);
                }
            });
        }
    }

    /**
     * Returns a non-empty description when any existing marker lies near webCoord, or an empty
     * string when none does. Scan points are checked in survey mode and router points otherwise,
     * skipping a marker whose name equals markerName.
     */
    private String describeCollision(PointF webCoord, String markerName) {
        List<MarkerGson.Marker> pinsArray;
        if (survey.isSurveyMode() == true) {
            pinsArray = survey.getScanPoints();
        } else {
            pinsArray = survey.getRouterPoints();
        }

        // The cast applies to 100 / scale before the integer halving; scale 25 gives 4 / 2 = 2,
        // and scale 50 gives 2 / 2 = 1.
        int radius = (int) (100 / survey.getScalePercent()) / 2;

        String result = "";

        for (MarkerGson.Marker markerPt : pinsArray) {
            // Distances are in plan units and must be strictly below the radius on both axes, so
            // the test area is a square, not a circle.
            int xPt = (int) Math.abs(markerPt.lon * survey.getPlanWidth() - webCoord.x);
            int yPt = (int) Math.abs(markerPt.lat * survey.getPlanHeight() - webCoord.y);

            if (xPt < radius && yPt < radius) {
                // The name comparison ignores case; a null markerName excludes no marker.
                if (markerName == null || !markerName.equalsIgnoreCase(markerPt.name)) {

                    result = "Radius = " + radius +
                            ", x distance = " + xPt +
                            ", y distance = " + yPt;
                    break;
                }
            }
        }
        return result;

    }

    /**
     * Used for both SSIDs and BSSIDs. After trimming, null, blank, either form of the unknown-SSID
     * label, and 02:00:00:00:00:00 all count as unknown, compared without regard to case.
     */
    private static boolean isUnknownSsid(String SSID) {

        return (SSID == null ||       // if SSID is null
                SSID.trim().length() == 0 ||    // SSID is empty
                SSID.trim().equalsIgnoreCase("\u2039unknown ssid>") ||
                SSID.trim().equalsIgnoreCase("<unknown ssid>") ||
                SSID.trim().equalsIgnoreCase("02:00:00:00:00:00")
        );
    }

    /**
     * Creates the grab overlay and wires a MarkerClickHandler bound to the marker, controller and
     * survey, then starts its animation. The overlay is returned but not placed on the map here.
     */
    private static AnimatedMarkerView createMarkerGrab(MarkerIconView markerView, MapController mapCntr, MapData map, Context context) {
        AnimatedMarkerView overlay;

        MarkerTouchHandler.MoveCallback markerTouchListener = new MarkerTouchHandler.MoveCallback() {
            @Override
            public void onMarkerMove(MapController mapController, View view, double relativeX, double relativeY, double scrollX, double scrollY, float offsetX, float offsetY, boolean isOverPanningAllowedArea, boolean doubleTap) {

            }
        };

        overlay = new AnimatedMarkerView(context);
        MarkerClickHandler listener = new MarkerClickHandler(markerView, overlay, mapCntr, map);
        overlay.setMarkerClickCallback(listener);
        overlay.startAnimation();
        return overlay;
    }

    /**
     * markerView must be non-null. When no overlay is passed, the one stored on the marker is
     * used. The overlay stays on the map until its finish animation ends, and then it is removed.
     */
    public static void finishMarkerGrab(AnimatedMarkerView markerGrab, MarkerIconView markerView, MapController mapCntr) {
        markerView.startActiveAnimation();
        MarkerIconView marker = markerView;
        final AnimatedMarkerView grab;
        if (markerGrab == null) {
            grab = (AnimatedMarkerView) marker.getMarkerGrab();
        } else {
            grab = markerGrab;
        }

        if (grab != null) {
            // Start the finish animation
            grab.switchTo(new Animatable2.AnimationCallback() {
                              @Override
                              public void onAnimationEnd(Drawable drawable) {
                                  super.onAnimationEnd(drawable);
                                  if (grab != null) {
                                      ScaleRenderer.removeMarkerView(mapCntr, grab);
                                  }
                              }
                          }
            );
        }
    }

    @Override
    public void onMarkersLoaded() {
        drawScanMarkers();
    }

    /**
     * Returns the new marker's grab overlay, or null when the map is importing, initializing,
     * scanning or exporting, when the heat map holds a touch point, when no spot is found, or when
     * a new scan point would collide with an existing marker.
     */
    public View addMarker(RouterInfo router, double relativeX, double relativeY) {
        if (mapView.isImporting() || mapView.isInitializing() || mapView.isScanInProgress() || mapView.isExporting()) {
            return null;
        }

        MapPathView mapPathView = ((MapViewExtended) mapView).getHeatMapOverlayView();
        if (mapPathView != null && mapPathView.hasTouchPoint()) {
            return null;
        }

        // With limited search off, findOpenSpot returns the current screen center in plan units
        // and does not scroll.
        PointF webCoord = findOpenSpot(false, false, 0);

        // Collisions are checked only for scan points; a router marker may be placed over an
        // existing marker.
        if (router == null) {
            if (describeCollision(webCoord, "from addNewMarker").equals("") == false) {
                AppState app = AppState.INSTANCE;
                String failMessage = (String) app.getActivity().getResources().getText(R.string.noPlaceFound);
                app.getActivity().toastFromMainThread(failMessage);
                return null;
            }
        }

        if (webCoord == null) return null;

        // -100 on either axis takes that coordinate from webCoord; for example, x 500 on a
        // 2000-wide plan gives 0.25.
        if (relativeX == -100) {
            relativeX = webCoord.x / (double) survey.getPlanWidth();
        }

        if (relativeY == -100) {
            relativeY = webCoord.y / (double) survey.getPlanHeight();
        }

        // Clamped into 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
        if (relativeX < 0) relativeX = 0;
        if (relativeY < 0) relativeY = 0;
        if (relativeX > 1) relativeX = 1;
        if (relativeY > 1) relativeY = 1;

        MarkerGson.Marker marker = new MarkerGson.Marker();
        marker.timestamp = Calendar.getInstance().getTime();
        marker.lat = relativeY;
        marker.lon = relativeX;

        MarkerIconView markerView = new MarkerIconView(context, marker, null, router);

        markerView.setRelativeX(relativeX);
        markerView.setRelativeY(relativeY);
        markerView.showDefaultIcon();

        // The data goes to the scan or router list, and the view is registered as a predictive
        // marker outside survey mode or a survey marker inside it.
        if (survey != null) {
            if (router == null)
                survey.addScanPoint(marker);
            else
                survey.addRouterPoint(marker);

            if (survey.isSurveyMode() == false) {
                survey.addPredictiveMarker(markerView);
            } else {
                survey.addSurveyMarker(markerView);
            }
        }

        AnimatedMarkerView markerGrab = createMarkerGrab(markerView, mapView, survey, context);
        markerView.setMarkerGrab(markerGrab);

        String tag;
        if (router == null) {
            // The count is taken after the new point was added, so the tag is 1-based and matches
            // the numbering used by drawScanMarkers.
            tag = "ScanPointMarker" + survey.getScanPoints().size();
        } else {
            tag = "MarkerRouter" + router.getName();
        }
        markerView.setTag(tag);

        // Only router markers get the drag handler; scan markers react through the tap listener
        // from attachMapView.
        if (router != null) {
            // Router marker
            markerView.setOnTouchListener(new MarkerTouchHandler(mapView, markerTouchListener, null));
        }

        ScaleRenderer.placeMarker(mapView, markerView, relativeX, relativeY, -0.5f, -0.5f, 0, 0, tag);

        // The heat-map overlay is told the new position.
        if (mapPathView != null) {
            mapPathView.onPositionChanged(relativeX, relativeY);
        }

        return markerGrab;
    }

    /**
     * Returns a plan-unit point for a new marker. Without limited search, this is the screen
     * center. Otherwise cells are walked column by column in a serpentine order, starting just
     * past the cell of the last scan point, and the first free cell's center is taken, with edge
     * cells snapped to the plan border. The map then scrolls to it.
     */
    public PointF findOpenSpot(boolean searchInLimitedArea, boolean observeher, int recursionLvl) {

        if (survey == null) return null;

        ((MapViewExtended) mapView).getHeatMapOverlayView();

        // Screen center in map content coordinates: scroll position plus half the view, minus the
        // controller offset.
        float centerX = mapView.getScrollX() + mapView.getWidth() / 2.0f - mapView.getOffsetX();
        float centerY = mapView.getScrollY() + mapView.getHeight() / 2.0f - mapView.getOffsetY();

        TileProjection calculator = mapView.getCoordinateTranslater();
        double x = calculator.toRelativeX(centerX, mapView.getScale());
        double y = calculator.toRelativeY(centerY, mapView.getScale());
        // Relative center times plan size; for example, 0.5 on a 2000-wide plan gives 1000.
        float x0 = (float) (x * (double) survey.getPlanWidth());
        float y0 = (float) (y * (double) survey.getPlanHeight());

        if (searchInLimitedArea == false) return new PointF(x0, y0);

        ArrayList<ArrayList<MapData.MapCell>> cells = survey.getCells();

        int cellRowSize = cells.size();
        // With no grid or no earlier scan point there is nothing to walk from, so the center is
        // returned without scrolling.
        if (cellRowSize == 0) return new PointF(x0, y0);

        MarkerGson.Marker previousPoint;
        List<MarkerGson.Marker> pointsArray = survey.getScanPoints();
        if (pointsArray.size() == 0) {
            return new PointF(x0, y0);
        } else {
            previousPoint = pointsArray.get(pointsArray.size() - 1);
        }

        double previousX = previousPoint.lon * survey.getPlanWidth();
        double previousY = previousPoint.lat * survey.getPlanHeight();

        int colNumber = 0;
        int rowNumber = 0;
        // every column is scanned with the row count of the first column
        int cellColumnSize = cells.get(0).size();

        // The row is found by the previous point's Y in column 0's top/bottom bounds, and stays 0
        // if none contains it.
        for (int j = 0; j < cellColumnSize; j++) {
            if (previousY >= cells.get(0).get(j).top && previousY <= cells.get(0).get(j).bottom) {
                rowNumber = j;
                break;
            }
        }

        // The column is found by the previous point's X in each column's first cell left/right
        // bounds, and stays 0 if none contains it.
        for (int i = 0; i < cellRowSize; i++) {
            if (previousX >= cells.get(i).get(0).left && previousX <= cells.get(i).get(0).right) {
                colNumber = i;
                break;
            }

        }

        // even columns are walked downwards, odd columns upwards
        if (isEven(colNumber)) {
            // Steps past the previous point's cell; for example, a point in odd column 1, row 3
            // starts the search at row 2.
            rowNumber++;
        } else {
            rowNumber--;
        }

        boolean notFoundOpenSpot = true;

        int paddingX = 0;
        int paddingY = 0;
        float x00 = 0;
        float y00 = 0;

        // At most two passes: the first from after the last point, the second from column 0, row
        // 0.
        for (int restartCount = 0; notFoundOpenSpot == true && restartCount < 2; ) {
            boolean recordFound = false;
            // When the row runs past the end of a column, the walk moves to the next column,
            // starting at its top if even or its bottom if odd, until the columns run out.
            while (recordFound == false && colNumber <= cellRowSize - 1) {
                // Even columns run while the row is at most the last index; odd columns run while
                // it is at least 0.
                if (isEven(colNumber) ? rowNumber <= cellColumnSize - 1 : rowNumber >= 0) {
                    MapData.MapCell cell = cells.get(colNumber).get(rowNumber);
                    boolean skipCell;
                    // Blocked cells are skipped only when observeher is false; the recursive retry
                    // passes true, so only occupied cells are skipped then.
                    if (observeher == false) {
                        skipCell = cell.occupied || cell.blocked;
                    } else {
                        skipCell = cell.occupied;
                    }
                    if (skipCell) {
                        if (isEven(colNumber)) {
                            rowNumber++;
                        } else {
                            rowNumber--;
                        }
                        continue;
                    }

                    recordFound = true;

                    // The cell's center, capped at the plan size; for example, top 100 and bottom
                    // 200 give 150.
                    y00 = cell.bottom - (cell.bottom - cell.top) / 2.0f;
                    if (y00 >= survey.getPlanHeight()) y00 = survey.getPlanHeight();
                    x00 = cell.right - (cell.right - cell.left) / 2.0f;
                    if (x00 >= survey.getPlanWidth()) x00 = survey.getPlanWidth();

                    // With zero padding, cells on the border snap to it: row 0 to y 0, the last
                    // row to the plan height, column 0 to x 0, and the last column to the plan
                    // width.
                    if (rowNumber == 0) y00 = paddingY;
                    if (colNumber == cellRowSize - 1) {
                        x00 = survey.getPlanWidth() - paddingX;
                    } else if (colNumber == 0) {
                        x00 = paddingX;
                    }
                    if (rowNumber == cellColumnSize - 1) y00 = survey.getPlanHeight() - paddingY;
                } else {
                    colNumber++;
                    if (isEven(colNumber)) {
                        rowNumber = 0;
                    } else {
                        rowNumber = cellColumnSize - 1;
                    }
                }
            }
            // Both coordinates still zero is read as no cell accepted, which starts the next pass
            // from column 0.
            if (x00 == 0 && y00 == 0) {
                // restart from cell 0,0
                restartCount++;
                colNumber = 0;
                if (isEven(colNumber)) {
                    rowNumber = 0;
                } else {
                    rowNumber = cellColumnSize - 1;
                }
            } else {
                // spot is found, exiting loop
                notFoundOpenSpot = false;
            }
        }

        // After both passes fail, a differing pair of point counts allows up to two recursive
        // retries that ignore blocked cells.
        if (x00 == 0 && y00 == 0 && notFoundOpenSpot == true) {
            // no free cell in all map from cell 0,0
            int pointsNumberWithResolverOff = survey.getPointCount();
            int pointsNumberWithResolverOn = survey.countResolvedPoints(true);
            boolean needToRecalcPointsArray = false;
            if (pointsNumberWithResolverOff != pointsNumberWithResolverOn) {
                needToRecalcPointsArray = true;
            }

            if (needToRecalcPointsArray && recursionLvl < 2) {
                return findOpenSpot(searchInLimitedArea, needToRecalcPointsArray, recursionLvl + 1);
            }
        }

        // The chosen cell replaces the screen center; if both coordinates are still zero, the zero
        // padding leaves them at the origin.
        x0 = x00;
        y0 = y00;

        if (x0 == 0 && y0 == 0) {
            x0 = x00 + paddingX;
            y0 = y00 + paddingY;
        }
        double relativeX = x0 / survey.getPlanWidth();
        double relativeY = y0 / survey.getPlanHeight();

        // The difference between target and current relative center is converted to a scroll
        // offset and animated with a duration argument of 1000.
        float vx = calculator.toScrollX(relativeX - x, mapView.getScale());
        float vy = calculator.toScrollY(relativeY - y, mapView.getScale());
        mapView.smoothScrollTo((int) (mapView.getScrollX() + vx), (int) (mapView.getScrollY() + vy), 1000);

        return new PointF((float) x0, (float) y0);
    }

    /**
     * Creates AP markers missing from the map and refreshes existing ones, matched by the tag
     * "MarkerAP" plus BSSID, then clears the loading progress. The work is posted to the UI thread
     * and then through a zero-delay handler, so it runs on a later message, not within the current
     * one.
     */
    public void drawApMarkers() {
        AppState app = AppState.INSTANCE;
        // Draw AP markers when we have everything in place
        app.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    List<MarkerGson.Marker> apArray = null;

                    @Override
                    public void run() {
                        apArray = survey.getApMarkers();
                        if (apArray == null) {
                            return;
                        }

                        // Markers are unlocked on the map before placing or updating them.
                        ScaleRenderer.setMarkersLocked(mapView, false);
                        // Iterates while holding the list's monitor, so other code that locks the
                        // same list cannot run alongside it.
                        synchronized (apArray) {
                            for (MarkerGson.Marker wifi : apArray) {
                                String tag = "MarkerAP" + wifi.BSSID;

                                View view = ScaleRenderer.findMarker(mapView, tag);
                                if (view == null) {
                                    MarkerIconView marker = new MarkerIconView(context, wifi, null, null);
                                    marker.setRelativeX(wifi.lon);
                                    marker.setRelativeY(wifi.lat);
                                    updateApMarker(marker, wifi);
                                    marker.setTag(tag);
                                    ScaleRenderer.placeMarker(mapView, marker, marker.getRelativeX(), marker.getRelativeY(),
                                            -0.5f, -0.5f, 0, 0, String.valueOf(marker.getTag()));
                                } else {
                                    updateApMarker((MarkerIconView) view, wifi);
                                }

                            }

                            host.clearLoadingProgress("drawAPMarkers");
                        }
                    }
                }, 0);
            }
        });
    }

    /**
     * Posted to the UI thread again. Visibility follows the AP placement setting: only value 1
     * shows the marker.
     */
    private void updateApMarker(final MarkerIconView marker, final MarkerGson.Marker wifi) {
        AppState app = AppState.INSTANCE;
        app.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                marker.updateIcon(wifi);
                int placement = AppState.INSTANCE.getSettings().getVisAPPlacement();
                marker.setVisibility((placement == 1) ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Retries every 10 ms, with the first try posted at once, until survey and mapView are set.
     * After 500 retries it stops silently. The counter lives in the Runnable, which reposts
     * itself, so the count survives between tries.
     */
    public void deferDrawRouterMarkers() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int attempts = 0;

            @Override
            public void run() {
                if (survey != null && mapView != null) {
                    drawRouterMarkers();
                } else {
                    // wait until mMap and mMapView will be assigned and try to draw again
                    if (attempts < 500) {
                        System.out.println("-------waiting for mMap & mMapView");
                        attempts++;
                        handler.postDelayed(this, 10);
                    }
                }
            }
        }, 0);
    }

    /**
     * Adds a new view for every router point on each call, unlike drawApMarkers, which reuses
     * views. All markers share one touch handler, and each gets its RouterInfo from the attached
     * RouterDiagramView when there is one.
     */
    public void drawRouterMarkers() {

        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    List<MarkerGson.Marker> pointsArray = null;

                    @Override
                    public void run() {
                        if (survey == null) return;
                        pointsArray = survey.getRouterPoints();
                        if (pointsArray == null) {
                            return;
                        }

                        MarkerTouchHandler touchListener = new MarkerTouchHandler(mapView, markerTouchListener, null);

                        synchronized (pointsArray) {
                            for (MarkerGson.Marker markerPt : pointsArray) {
                                String tag = "MarkerRouter" + markerPt.name;
                                RouterInfo routerInfo = null;

                                if (markerPt.getRouterView() != null) {
                                    RouterDiagramView router = (RouterDiagramView) markerPt.getRouterView();
                                    routerInfo = router.getRouter();
                                }

                                MarkerIconView pt = new MarkerIconView(context, markerPt, null, routerInfo);
                                pt.setRelativeX(markerPt.lon);
                                pt.setRelativeY(markerPt.lat);
                                pt.showDefaultIcon();

                                pt.setTag(tag);
                                pt.setOnTouchListener(touchListener);

                                ScaleRenderer.placeMarker(mapView, pt, pt.getRelativeX(), pt.getRelativeY(),
                                        -0.5f, -0.5f, 0, 0, String.valueOf(pt.getTag()));

                                // Outside survey mode, each marker is registered with the survey
                                // along with whether its data came from a database record.
                                if (survey.isSurveyMode() == false) {
                                    survey.registerRouterMarker(pt, pt.getMarker().isDbRecord);
                                }
                            }
                            // Progress is cleared and predictive data refreshed only after every
                            // router marker is placed.
                            host.clearLoadingProgress("drawRouterMarkersInt");
                            host.refreshPredictive("drawRouterMarkersInt");
                        }
                    }
                }, 0);
            }
        });
    }

    /**
     * Survey and controller are assigned before registering as listener, so onMarkersLoaded can
     * draw. Returns null when the survey is already loaded, since markers are drawn at once;
     * otherwise it returns the load task.
     */
    public MarkerLoadTask setup(MapData map, MapController mapCntr, Date date) {
        survey = map;
        mapView = mapCntr;
        attachMapView(mapCntr);
        MarkerLoader.shared().setListener(this);
        if (survey.isLoaded()) {
            drawScanMarkers();
            return null;
        }
        return MarkerLoader.shared().load(survey, date);
    }

    /**
     * Swaps survey and controller and re-registers the tap listener, but neither redraws markers
     * nor re-registers with MarkerLoader.
     */
    public void rebind(MapData map, MapController mapCntr) {
        survey = map;
        attachMapView(mapCntr);
    }

    /**
     * Places one view per scan point, with 1-based tags and progress reported per marker. In
     * no-plan mode the icon is hidden but the view is still visible. Predictive display is enabled
     * even when the list is null.
     */
    private void drawScanMarkers() {

        List<MarkerGson.Marker> pointsArray = survey.getScanPoints();
        if (pointsArray != null) {
            synchronized (pointsArray) {

                survey.beginMarkerDraw(pointsArray.size(), "\u0440\u0438\u0441\u0443\u0435\u043c \u043c\u0430\u0440\u043a\u0435\u0440\u044b \u0442\u043e\u0447\u0435\u043a \u0437\u0430\u043c\u0435\u0440\u043e\u0432");

                int pointIndex = 0;
                for (MarkerGson.Marker markerPt : pointsArray) {

                    pointIndex++;
                    survey.onMarkerDrawn(pointIndex, "drawMarkers");
                    MarkerIconView gpsLocation = new MarkerIconView(context, markerPt, null, null);

                    gpsLocation.setRelativeX(markerPt.lon);
                    gpsLocation.setRelativeY(markerPt.lat);

                    if (!survey.isNoPlanMode()) {
                        gpsLocation.showDefaultIcon();
                    } else {
                        gpsLocation.hideIcon();
                    }

                    gpsLocation.setVisibility(View.VISIBLE);
                    gpsLocation.setTag("ScanPointMarker" + pointIndex);

                    ScaleRenderer.placeMarker(mapView, gpsLocation, gpsLocation.getRelativeX(),
                            gpsLocation.getRelativeY(), -0.5f, -0.5f, 0, 0,
                            String.valueOf(gpsLocation.getTag()));
                }

                host.clearLoadingProgress("drawMarkers");
            }
        }

        host.setPredictiveVisible(true);
    }

    /**
     * Shared by taps (checkPanEndStatus false) and the end of a router drag (true). In no-plan
     * mode only AP and router markers, classified by tag, react. Map touch events are turned off
     * here and not turned back on in this method.
     */
    private void handleMarkerTouch(View view, String fromWhere, boolean checkPanEndStatus) {
        AppState app = AppState.INSTANCE;
        app.getActivity().onMarkerTouched();

        // Always false here; it is passed through to the host calls.
        boolean hideRouterView = false;
        if (view instanceof MarkerIconView && !host.isScanning()) {
            MarkerIconView markerView = null;
            boolean isAutoDetectionOnLowAP = false;
            boolean isAutoDetectionOnYOUR = false;
            if (((String) view.getTag()) != null) {
                isAutoDetectionOnLowAP = ((String) view.getTag()).contains("MarkerAP");
            }
            if (((String) view.getTag()) != null) {
                isAutoDetectionOnYOUR = ((String) view.getTag()).contains("MarkerRouter");
            }

            if (survey.isNoPlanMode() == false || isAutoDetectionOnLowAP || isAutoDetectionOnYOUR) {
                markerView = (MarkerIconView) view;

                mapView.setTouchEventsEnable(false);

                float centerX = mapView.getScrollX() + mapView.getWidth() / 2.0f - mapView.getOffsetX();
                float centerY = mapView.getScrollY() + mapView.getHeight() / 2.0f - mapView.getOffsetY();
                TileProjection calculator = mapView.getCoordinateTranslater();
                double mapCenterX = calculator.toRelativeX(centerX, mapView.getScale());
                double mapCenterY = calculator.toRelativeY(centerY, mapView.getScale());
                double markerX = markerView.getRelativeX();
                double markerY = markerView.getRelativeY();
                // Pixel offset from the map center to the marker; for example, marker 0.6 and
                // center 0.5 give toPixelX(0.1, scale).
                int deltaX = (int) calculator.toPixelX(markerX - mapCenterX, mapView.getScale());
                int deltaY = (int) calculator.toPixelY(markerY - mapCenterY, mapView.getScale());

                int x = mapView.getScrollX() + deltaX;
                int y = mapView.getScrollY() + deltaY;

                app.getActivity().extendIdleTimeout();

                MapPathView mapPathView = ((MapViewExtended) mapView).getHeatMapOverlayView();
                if (mapPathView != null) mapPathView.setPanning(false, "tapOnMarkerNew");

                if (checkPanEndStatus) {
                    // Store the new position of the dragged marker
                    float x0 = view.getX() + view.getWidth() / 2.0f;
                    // The dragged view's center in map coordinates is converted back to relative
                    // coordinates and stored on the marker.
                    float y0 = view.getY() + view.getHeight() / 2.0f;
                    markerView.getMarker().lon = calculator.toRelativeX(x0, mapView.getScale());
                    markerView.getMarker().lat = calculator.toRelativeY(y0, mapView.getScale());

                    // The marker becomes primary, orientation returns to sensor-driven, and the
                    // host's move result replaces the view, which then loses the favorite flag set
                    // when the drag began before its dialog opens.
                    host.setPrimaryMapView(markerView);

                    app.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                    markerView = host.applyRouterMoving(markerView, hideRouterView, true, "onMarkerMove checkPanEndStatus");

                    markerView.getRouter().setFavorite(false, "onMarkerMove");
                    host.showMarkerDialog(markerView, mapView, survey, isAutoDetectionOnLowAP, isAutoDetectionOnYOUR, true);
                } else {
                    // A tap animates the map to the marker with a duration argument of 500.
                    ScaleRenderer.focusMarker(mapView, markerView, true, 500);

                    // The map is locked whenever the pan to the marker is not 0,0.
                    host.setMapLocked((deltaX != 0 || deltaY != 0) ? true : false);
                    // The tap path ends in the host's predictive view for this marker.
                    host.showPredictiveView(hideRouterView, false, 1, markerView, mapView, survey, isAutoDetectionOnLowAP, isAutoDetectionOnYOUR, false, false, false);
                }
            }
        }
    }
}
