/*
 * Places and manages the markers on a tiled map view: scan points, access points and draggable
 * routers. Each one is a MovableMarker whose string tag starts with one of the three tag
 * constants. init or setMapPredictive must run first to bind the Map and MapView and install the
 * tap listener. The draw methods then build views from the Map's marker lists, the AP and router
 * ones posted onto the UI thread. Taps and router drags go through tapOnMarkerNew and
 * routerMarkerMoveCallback into MapViewFragment, which holds the shared move owner and the current
 * marker. addNewMarker puts a new marker at the screen centre with an animated grab view, whose
 * MovableMarkerClickCallback can start a scan and writes the point's results to the ScanPoints,
 * WlanNetworks and ActiveScansData tables.
 */
package com.lansatec.netspot.menu.mapview;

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

import com.lansatec.netspot.HeatMapOverlayView;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.core.map.maploader.tasks.MapMarkerImportTask;
import markerview.AnimatedMarkerView;
import com.lansatec.netspot.menu.mapview.components.MovableMarker;
import com.lansatec.netspot.menu.tools.MarkerTouchMoveListener;
import speedtest.SpeedTester;
import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.netspot.wifi.band.WiFiWidth;
import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.netspot.wifi.model.WiFiConnection;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.predictive.Router;
import com.lansatec.predictive.RouterDiagramView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import ovh.plrapps.mapview.MapView;
import ovh.plrapps.mapview.api.MarkerApiKt;
import app.tiles.TileProjection;
import ovh.plrapps.mapview.markers.MarkerTapListener;

/**
 * init registers this class with the MapLoader singleton, so the loader's marker-update callback
 * ends in drawMarkers here.
 */
public class MarkerLayer implements MapLoader.MapMarkerUpdateListener {

    Vibrator vibrator;

    /**
     * Sentinel for addNewMarker: a relX or relY equal to it is replaced by the screen-centre
     * position, and any other value is clamped to 0..1.
     */
    public static final double DEFAULT_EDITABLE_ROUTER_COORDINATE = -100.0;
    /**
     * Tag prefixes: scan points get a 1-based counter appended, APs their BSSID, routers their
     * name or alias. tapOnMarkerNew tells the kinds apart with contains on these prefixes.
     */
    public static final String DEFAULT_MARKER_TAG = "ScanPointMarker";
    public static final String DEFAULT_MARKER_AP_TAG = "MarkerAP";
    public static final String DEFAULT_MARKER_ROUTER_TAG = "MarkerRouter";

    /**
     * Bound by init or setMapPredictive. Most methods dereference it without a null check, so they
     * must not run before that; drawRouterMarkers is the one that waits for it.
     */
    private Map mMap;
    private MapView mMapView;
    private Context mContext;
    /**
     * Last marker accepted by tapOnMarkerNew; getCurrentMarker reads it back.
     */
    private MovableMarker mCurrentMovableMarker;
    private MapViewFragment mapViewFragment;

    /**
     * Drag handler shared by router markers' MarkerTouchMoveListener. The first non-end event
     * claims the fragment's single move owner. Later events move only that owner, and the owner's
     * end event finishes the drag through tapOnMarkerNew with isRouter true, so only one router
     * moves at a time.
     */
    MarkerTouchMoveListener.MarkerMoveCallback routerMarkerMoveCallback = new MarkerTouchMoveListener.MarkerMoveCallback() {
        @Override
        public void onMarkerMove(MapView mapView, View markerView, double newRelativeX, double newRelativeY, double dlat, double dlon, float bearing, float azimuth, boolean isEnd, boolean isRouter) {

            // Drags are ignored entirely while a scan runs.
            if (mapViewFragment.isScanning()) return;

            MovableMarker movableMarker;
            try {
                //проверка, навелись ли на маркер. Исключение появится при тапе или драге на карту.
                movableMarker = (MovableMarker) markerView;
                if (movableMarker == null) return;
            } catch (Exception e) {
                return;
            }

            //владелец Move-стейта (если он есть)
            MovableMarker currentMovableMarker = mapViewFragment.getMovableRouterMarker();

            //предиктивная дочерняя вьюха
            View childRouterView = movableMarker.getMarker().getRouterView();

            // Ownership is matched by tag string, not by view identity; a release from any marker
            // other than the owner does nothing.
            if (isEnd) { //палец отпустился одним из predictive-маркеров
                if (currentMovableMarker != null && currentMovableMarker.getTag().equals(movableMarker.getTag())) {

                    MarkerLayer.this.tapOnMarkerNew(markerView, "onMarkerMove", true);

                }
            } else {

                if (currentMovableMarker == null) { //нет владельца - начинаем перемещение этого маркера
                    // Claiming the drag only records the owner, sets its finger flag and hides the
                    // predictive child view; the marker itself starts moving on the next event.
                    mapViewFragment.setMovableRouterMarker(movableMarker);

                    movableMarker.getRouter().setMovableByFingerRightNow(true, "onMarkerMove");

                    if (childRouterView != null) childRouterView.setVisibility(View.GONE);

                } else if (currentMovableMarker.getTag().equals(movableMarker.getTag())) {

                    // Moves the view to the new relative position, then lets the fragment
                    // recompute the predictive routers from it.
                    MarkerApiKt.moveMarkerFloat(mapView, markerView, newRelativeX, newRelativeY);
                    mapViewFragment.updatePredictiveRouters(movableMarker.getRouter(), newRelativeX, newRelativeY, "onMarkerMove");
                }
            }
        }
    };

    /**
     * Only stores the context and fragment and looks up the vibrator; the map and map view arrive
     * later through init or setMapPredictive.
     */
    MarkerLayer(View parent, Context context, MapViewFragment mapViewFragment) {
        mContext = context;
        this.mapViewFragment = mapViewFragment;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Создание и добавление MarkerGrab.
     */
    private static AnimatedMarkerView attachMarkerGrab(MovableMarker movableMarker, MapView mapView, Map mMap, Context context) {

        MarkerTouchMoveListener.MarkerMoveCallback markerMoveCallback = new MarkerTouchMoveListener.MarkerMoveCallback() {
            @Override
            public void onMarkerMove(MapView mapView, View markerView, double newRelativeX, double newRelativeY, double dlat, double dlon, float bearing, float azimuth, boolean isEnd, boolean isRouter) {
            }
        };

        // Builds the grab view with a click callback bound to this marker and map, and starts its
        // animation before the caller adds it to the map.
        AnimatedMarkerView markerGrab = new AnimatedMarkerView(context);
        markerGrab.setMarkerClickCallback(new MovableMarkerClickCallback(movableMarker, markerGrab, mapView, mMap));
        markerGrab.startAnimation();
        return markerGrab;
    }

    /**
     * Data of the last tapped marker, or null before any tap has been accepted.
     */
    MarkerGson.Marker getCurrentMarker() {
        return mCurrentMovableMarker != null ? mCurrentMovableMarker.getMarker() : null;
    }

    @Override
    public void onMapMarkerUpdate() {
        // Redraws every scan-point marker from mMap.getMarkers().
        drawMarkers();
    }


    /**
     * Хендлинг нажатия на маркер
     */
    private void tapOnMarkerNew(View view, String caller, boolean isRouter) {

        // Any tap on a marker closes the options menu first, even when the tap is then ignored.
        AppState.INSTANCE.getActivity().closeOptionsMenuGlobal();

        if (!(view instanceof MovableMarker) || mapViewFragment.isScanning()) {
            return;
        }

        boolean isap = false;
        // The kind is read from the tag prefix; a tag with neither prefix is treated as a scan
        // point.
        if (view.getTag() != null) isap = ((String) view.getTag()).contains(DEFAULT_MARKER_AP_TAG);

        boolean isaprouter = false;
        if (view.getTag() != null) isaprouter = ((String) view.getTag()).contains(DEFAULT_MARKER_ROUTER_TAG);

        // With the survey visualization shown, scan points ignore taps and only AP and router
        // markers go on.
        if (mMap.checkStoredShowVisualization() == true && !isap && !isaprouter) {
            return;
        }

        MovableMarker movableMarker = (MovableMarker) view;
        // Stored before branching, so getCurrentMarker reflects this tap in both branches.
        mCurrentMovableMarker = movableMarker;

        // Map touch input is switched off from here on in both branches.
        mMapView.setTouchEventsEnable(false);

        // центр экрана
        float halfX = mMapView.getScrollX() + mMapView.getWidth() / 2.0f - mMapView.getOffsetX();
        float halfY = mMapView.getScrollY() + mMapView.getHeight() / 2.0f - mMapView.getOffsetY();
        TileProjection coordinateTranslater = mMapView.getCoordinateTranslater();
        double mapviewCenterX = coordinateTranslater.fractionToX(halfX, mMapView.getScale());
        double mapviewCenterY = coordinateTranslater.fractionToY(halfY, mMapView.getScale());
        double markerX = movableMarker.getRelativeX();
        double markerY = movableMarker.getRelativeY();
        // Offset from the screen centre to the marker in relative units, turned into tile-cell
        // counts at the current scale; a marker already at the centre gives 0 and 0.
        int x = coordinateTranslater.xToTileCell(markerX - mapviewCenterX, mMapView.getScale());
        int y = coordinateTranslater.yToTileCell(markerY - mapviewCenterY, mMapView.getScale());
        // A non-zero pan distance (x/y) on either axis marks a real scroll for setRealyScrolling.

        //Фикс ориентации здесь
        AppState.INSTANCE.getActivity().fixOrientationWhileScrolling();

        // The heat map is refreshed before either branch runs; it may be null when the view has no
        // overlay.
        HeatMapOverlayView hm = ((MapViewExtended) mMapView).getHeatMapOverlayView();

        if (hm != null) hm.refresh(false, "tapOnMarkerNew");

        // isRouter is true only from routerMarkerMoveCallback at the end of a drag; ordinary taps
        // from the tap listener pass false.
        if (isRouter) {

            if (movableMarker != null) {

                // The dragged view's centre in map-view pixels is converted back to relative lon
                // and lat, so the marker stores where the drag left it.
                float markerLeftX = view.getX() + view.getWidth() / 2.0f;
                float markerTopY = view.getY() + view.getHeight() / 2.0f;
                movableMarker.getMarker().lon = coordinateTranslater.fractionToX(markerLeftX, mMapView.getScale());
                movableMarker.getMarker().lat = coordinateTranslater.fractionToY(markerTopY, mMapView.getScale());

                mapViewFragment.setCurrentMarker(movableMarker);
                // Sets orientation back to sensor rotation after the fix taken above.
                AppState.INSTANCE.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                // The returned marker, not the tapped one, gets the finger flag cleared and the
                // action menu.
                MovableMarker updatedMarker = mapViewFragment.applyRouterMoving(movableMarker, false, true, "onMarkerMove checkPanEndStatus");
                updatedMarker.getRouter().setMovableByFingerRightNow(false, "onMarkerMove");

                mapViewFragment.showMarkerActions(updatedMarker, mMapView, mMap, isap, isaprouter, true);

            }
            // Routers are not centred on screen; the method ends here.
            return;
        }

        // Scan points and APs: animate the map over 500 ms to centre the marker, then pass the
        // marker and its kind to scheduleRedraw.
        MarkerApiKt.moveToMarker(mMapView, movableMarker, true, 500);
        mapViewFragment.setRealyScrolling(
                x != 0 || y != 0
        );

        mapViewFragment.scheduleRedraw(false, false, 1, movableMarker, mMapView, mMap, isap, isaprouter, false, false, false);

    }

    /**
     * Устанавливает MapView и обработчик нажатия на маркеры
     *
     * @param mapView
     */
    private void setMapView(MapView mapView) {

        // Stored even when null. The tap listener is installed only for a non-null view.
        mMapView = mapView;

        if (mapView == null) return;

        // Only the float tap overload reacts. The int overload and long taps do nothing.
        MarkerApiKt.setMarkerTapListener(mapView, new MarkerTapListener() {
            @Override
            public void onMarkerTap(View view, int x, int y) {

            }

            @Override
            public void onMarkerTap(View view, float x, float y) {
                tapOnMarkerNew(view, "onMarkerTap", false);
            }

            @Override
            public void onMarkerLongTap(View view, float x, float y) {

            }

            @Override
            public boolean isSurveyVisualization() {
                // Tells the map view whether the survey visualization is on; false while no map is
                // bound.
                if (mMap != null) return mMap.checkStoredShowVisualization();
                else return false;
            }
        });
    }

    /**
     * Инициализация
     *
     * @param map
     * @param mapView
     * @param serviceParam дата, передаваемая в загрузку маркеров
     */
    public MapMarkerImportTask init(final Map map, MapView mapView, Date serviceParam) {

        // Order matters: the map, the view and the tap listener are set before any drawing,
        // because drawMarkers reads both fields.
        mMap = map;
        mMapView = mapView;

        setMapView(mapView);

        MapLoader.getInstance().setMapMarkerUpdateListener(this);

        // Markers already loaded: draw now and return null, so callers must handle a null task.
        // Otherwise the import task built with serviceParam is returned.
        if (mMap.areMarkersDefined()) { //если маркеры уже загружены
            MarkerLayer.this.drawMarkers();
            return null;
        } else {
            return MapLoader.getInstance().getMarkersForMap(mMap, serviceParam);
        }
    }

    /**
     * Инициализация для predictive-режима
     *
     * @param map
     * @param mapView
     */
    public void setMapPredictive(Map map, MapView mapView) {
        // Predictive mode binds the map and the tap listener only. There is no loader registration
        // and no drawing here; the draw methods are called separately.
        mMap = map;

        setMapView(mapView);
    }


    /**
     * Рисуем APшки согласно mMap.getMarkersAP(). Запускать после onMapReady
     */
    public void drawAPMarkers() {

        // Hops to the UI thread, then posts again with zero delay, so the work runs after the
        // messages already queued there.
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            public void run() {

                new Handler().postDelayed(new Runnable() {

                    List<MarkerGson.Marker> mMarkers = null;

                    public void run() {

                        // The list is read when the post runs, not when drawAPMarkers is called. A
                        // null list draws nothing and leaves the loading progress untouched.
                        mMarkers = mMap.getMarkersAP();
                        if (mMarkers == null) return;

                        MarkerApiKt.removeAPMarkers(mMapView, false);

                        // Locks on the list itself, so other code that synchronizes on it cannot
                        // change it during the loop.
                        synchronized (mMarkers) {
                            for (MarkerGson.Marker marker : mMarkers) {

                                // The tag is the prefix plus the BSSID, so entries with the same
                                // BSSID share one view and later ones only re-initialise it.
                                String markerTag = DEFAULT_MARKER_AP_TAG + marker.BSSID;
                                View movable = MarkerApiKt.getMarkerByTag(mMapView, markerTag);

                                if (movable == null) {

                                    MovableMarker movableMarker = new MovableMarker(mContext, marker, null, null);

                                    // Without a projection lon and lat serve directly as the
                                    // relative position; with one, proj_x and proj_y do.
                                    if (mMap.getProjection() == null) {
                                        movableMarker.setRelativeX(marker.lon);
                                        movableMarker.setRelativeY(marker.lat);
                                    } else {
                                        movableMarker.setRelativeX(marker.proj_x);
                                        movableMarker.setRelativeY(marker.proj_y);
                                    }

                                    initMarker(movableMarker, marker);

                                    movableMarker.setTag(markerTag);

                                    // The -0.5 anchors centre the view on its point; the tag
                                    // string is also passed as the marker's name in the map view.
                                    MarkerApiKt.addMarker(mMapView, movableMarker, movableMarker.getRelativeX(), movableMarker.getRelativeY(), -0.5f, -0.5f, 0f, 0f, String.valueOf(movableMarker.getTag()));

                                } else {

                                    MovableMarker movableMarker = (MovableMarker) movable;
                                    initMarker(movableMarker, marker);
                                }

                            }

                            // Progress is cleared only after every AP has been placed.
                            mapViewFragment.clearLoadingProgress("drawAPMarkers");

                        }
                    }

                }, 0);
            }
        });

    }

    /**
     * Рисуем роутеры согласно mMap.getMarkersRouter(). Запускать после onMapReady
     */
    public void drawRouterMarkers() {

        // A no-argument Handler binds to the calling thread's looper, so this must be called from
        // a thread that has one, normally the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int counter = 0;

            @Override
            public void run() {

                if (mMap == null || mMapView == null) {

                    // counter lives in the Runnable, which reposts itself as this, so it counts
                    // across retries: at most 500 tries at 10 ms, about 5 s, then it stops without
                    // drawing.
                    if (counter < 500) {
                        System.out.println("-------waiting for mMap & mMapView");
                        counter++;
                        handler.postDelayed(this, 10);
                    }

                } else {
                    drawRouterMarkersInt();
                }
            }
        }, 0);
    }

    /**
     * Рабочая часть drawRouterMarkers
     */
    public void drawRouterMarkersInt() {
        // Uses the same UI-thread hop and zero-delay post as drawAPMarkers. Unlike that method, it
        // neither removes nor looks up existing router views before adding new ones.
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {

            public void run() {
                new Handler().postDelayed(new Runnable() {

                    List<MarkerGson.Marker> mMarkers = null;

                    @Override
                    public void run() {
                        if (mMap == null) return;

                        mMarkers = mMap.getMarkersRouter();
                        if (mMarkers == null) return;

                        // One touch listener serves every router marker and sends their drags to
                        // routerMarkerMoveCallback.
                        MarkerTouchMoveListener onMarkerTouchListener = new MarkerTouchMoveListener(mMapView, routerMarkerMoveCallback, null);

                        synchronized (mMarkers) {
                            for (MarkerGson.Marker markerItem : mMarkers) {

                                String markerTag = DEFAULT_MARKER_ROUTER_TAG + markerItem.name;

                                boolean routerViewDefined = markerItem.getRouterView() != null;

                                // The Router comes from an existing predictive RouterDiagramView when
                                // there is one. Otherwise the marker carries no Router.
                                RouterDiagramView routerView = routerViewDefined ? (RouterDiagramView) markerItem.getRouterView() : null;
                                Router router = routerViewDefined ? MovableMarker.toMapRouter(routerView.getRouter()) : null;

                                MovableMarker newRouter = new MovableMarker(mContext, markerItem, null, router);

                                // Routers are placed by lon and lat even when the map has a
                                // projection, unlike scan points and APs.
                                newRouter.setRelativeX(markerItem.lon);
                                newRouter.setRelativeY(markerItem.lat);

                                newRouter.initStatic();

                                newRouter.setTag(markerTag);
                                newRouter.setOnTouchListener(onMarkerTouchListener);

                                MarkerApiKt.addMarker(mMapView, newRouter, newRouter.getRelativeX(), newRouter.getRelativeY(), -0.5f, -0.5f, 0f, 0f, String.valueOf(newRouter.getTag()));

                                // Outside survey projects each drawn router also goes onto the
                                // undo list, with its isDbRecord flag.
                                if (mMap.isSurvey() == false) {
                                    mMap.addUndoRouter(newRouter, newRouter.getMarker().isDbRecord);
                                }

                            }
                            mapViewFragment.clearLoadingProgress("drawRouterMarkersInt");

                            // The fragment is notified once, after all routers have been added.
                            mapViewFragment.notifyRoutersChanged("drawRouterMarkersInt");

                        }
                    }
                }, 0);
            }
        });
    }

    private void initMarker(MovableMarker movableMarker, MarkerGson.Marker marker) {

        // runOnUiThread runs at once when already on the UI thread, as it is when called from
        // drawAPMarkers, and posts otherwise.
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                movableMarker.initAPStatic(marker);
                // AP views are shown only when the AP placement setting equals 1; otherwise they
                // are GONE.
                movableMarker.setVisibility((AppState.INSTANCE.getSettings().getVisAPPlacement() == 1 ? View.VISIBLE : View.GONE));
            }
        });
    }

    /**
     * Рисуем маркеры согласно map.mMarkers, запускать после onMapReady.
     */
    private void drawMarkers() {

        // Unlike the AP and router draws, this runs on the caller's thread and adds a fresh view
        // for every entry.
        List<MarkerGson.Marker> markers = mMap.getMarkers();

        if (markers != null) {
            synchronized (markers) {

                int cnt = 0;
                // Progress goes from 1 to N as each marker is added.
                mMap.setProgressTotal(markers.size(), "рисуем маркеры точек замеров");

                for (MarkerGson.Marker marker : markers) {

                    cnt++;
                    mMap.setProgress(cnt, "drawMarkers");

                    MovableMarker movableMarker = new MovableMarker(mContext, marker, null, null);

                    if (mMap.getProjection() == null) {
                        movableMarker.setRelativeX(marker.lon);
                        movableMarker.setRelativeY(marker.lat);
                    } else {
                        movableMarker.setRelativeX(marker.proj_x);
                        movableMarker.setRelativeY(marker.proj_y);
                    }

                    // With the visualization on, scan points get a blank form instead of the
                    // static one.
                    if (!mMap.checkStoredShowVisualization()) {
                        // устанавливаем входную статическую форму.
                        movableMarker.initStatic();
                    } else {
                        movableMarker.initBlank();
                    }

                    movableMarker.setVisibility(View.VISIBLE);
                    // Tags run ScanPointMarker1..N in list order. addNewMarker uses the list size
                    // after adding, which continues the same numbering.
                    movableMarker.setTag(DEFAULT_MARKER_TAG + cnt);

                    MarkerApiKt.addMarker(mMapView, movableMarker, movableMarker.getRelativeX(), movableMarker.getRelativeY(), -0.5f, -0.5f, 0f, 0f, String.valueOf(movableMarker.getTag()));
                }

                mapViewFragment.clearLoadingProgress("drawMarkers");
            }
        }

        // Set even when the list is null, so the fragment is never left waiting.
        mapViewFragment.setMarkersLoadingComplete(true);

    }

    /**
     * True for even column indices, because ix / 2 * 2 == ix only then: 4 gives 2*2=4, true; 3
     * gives 1*2=2, false. Even columns are walked toward higher rows, odd ones toward lower rows.
     */
    private boolean checkMoveDirection(int ix) {

        int DIRECTION_INCREMENT = 2;
        int nearest = ix / DIRECTION_INCREMENT;
        return nearest * DIRECTION_INCREMENT == ix ? true : false;
    }

    /**
     * Returns a point in map pixels. With justFindBestPlace false it returns the screen centre and
     * never scrolls. Otherwise it searches the green-layer grid for a free cell, slides the map to
     * it over 1000 ms and returns the cell centre. cycleStep allows at most two recursive retries.
     */
    public PointF doScrollForNewMarker(boolean justFindBestPlace, boolean strictGreenRestriction, int cycleStep) {

        // With no map bound, null is returned, and addNewMarker then adds nothing.
        if (mMap == null) return null;

        ((MapViewExtended) mMapView).getHeatMapOverlayView();

        // центр экрана
        float halfX = mMapView.getScrollX() + mMapView.getWidth() / 2.0f - mMapView.getOffsetX();
        float halfY = mMapView.getScrollY() + mMapView.getHeight() / 2.0f - mMapView.getOffsetY();
        TileProjection coordinateTranslater = mMapView.getCoordinateTranslater();
        // Screen centre as map fractions; multiplied by the map size below it gives pixels, e.g.
        // 0.5 on a 2000 px wide map gives 1000 px.
        double mapviewCenterX = coordinateTranslater.fractionToX(halfX, mMapView.getScale());
        double mapviewCenterY = coordinateTranslater.fractionToY(halfY, mMapView.getScale());

        float centerOfScreenX = (float) (mMap.getWidthPx() * mapviewCenterX);
        float centerOfScreenY = (float) (mMap.getHeightPx() * mapviewCenterY);

        if (!justFindBestPlace) { //если не ищем лучшее место - возвращаем центр экрана
            return new PointF(centerOfScreenX, centerOfScreenY);
        }

        // The grid is indexed [column][row]; each cell has pixel bounds X0..X1 and Y0..Y1 and the
        // flags hasMarker and ready.
        ArrayList<ArrayList<Map.MapSquare>> greenLayer = mMap.getGreenLayer();
        int len_x = greenLayer.size();
        // An empty grid, or no markers yet below, falls back to the screen centre without
        // scrolling.
        if (len_x == 0) return new PointF(centerOfScreenX, centerOfScreenY);

        int len_y;

        int idx_x = 0;
        int idx_y = 0;

        List<MarkerGson.Marker> markers = mMap.getMarkers();
        if (markers.size() == 0) return new PointF(centerOfScreenX, centerOfScreenY);

        //координаты последнего маркера
        MarkerGson.Marker m = markers.get(markers.size() - 1);
        // The search starts from the most recently added marker, in pixels: lon 0.25 on a 2000 px
        // map gives 500.
        double d_x = m.lon * mMap.getWidthPx();             //координаты последней точки в пикселях
        double d_y = m.lat * mMap.getHeightPx();

        // ====исходное положение=============
        //индексы ячейки, соответствующей последнему маркеру
        len_y = greenLayer.get(0).size();
        // The row is found from the first column's Y ranges and the column from the first row's X
        // ranges. A position outside every range leaves the index at 0.
        for (int ix = 0; ix < len_y; ix++) {
            if (d_y >= greenLayer.get(0).get(ix).Y0 && d_y <= greenLayer.get(0).get(ix).Y1) {
                idx_y = ix;
                break;
            }
        }
        for (int ix = 0; ix < len_x; ix++) {
            if (d_x >= greenLayer.get(ix).get(0).X0 && d_x <= greenLayer.get(ix).get(0).X1) {
                idx_x = ix;
                break;
            }
        }

        // Steps one cell past the last marker in its column's snake direction.
        if (checkMoveDirection(idx_x)) idx_y++;
        else idx_y--;

        //try the nearest place (one step)
        float freeSpotX = 0;
        float freeSpotY = 0;

        // At most two passes: the first starts next to the last marker, the second restarts at
        // column 0.
        int nearSize = 2;
        boolean greenFail = true;

        for (int k = 0; greenFail == true && k < nearSize; ) {

            boolean found = false;

            // обход колонок змейкой: четные - вниз, нечетные - вверх
            while (!found && idx_x <= len_x - 1) {

                // Still inside the column means row below len_y for an even column, or at least 0
                // for an odd one; otherwise the search moves to the next column.
                if (checkMoveDirection(idx_x) ? idx_y <= len_y - 1 : idx_y >= 0) {

                    // Strict mode counts only cells holding a marker as taken; non-strict mode
                    // also skips cells flagged ready.
                    boolean occupied = strictGreenRestriction ?
                            greenLayer.get(idx_x).get(idx_y).hasMarker
                            : greenLayer.get(idx_x).get(idx_y).hasMarker || greenLayer.get(idx_x).get(idx_y).ready;

                    if (occupied) {
                        if (checkMoveDirection(idx_x)) idx_y++;
                        else idx_y--;

                    } else {
                        //the center of the cell
                        freeSpotY = greenLayer.get(idx_x).get(idx_y).Y1 - (greenLayer.get(idx_x).get(idx_y).Y1 - greenLayer.get(idx_x).get(idx_y).Y0) / 2.0f;
                        // Cell centre, e.g. Y0 100 and Y1 200 give 200 - 50 = 150, clamped to the
                        // map height.
                        if (freeSpotY >= mMap.getHeightPx()) freeSpotY = mMap.getHeightPx();
                        freeSpotX = greenLayer.get(idx_x).get(idx_y).X1 - (greenLayer.get(idx_x).get(idx_y).X1 - greenLayer.get(idx_x).get(idx_y).X0) / 2.0f;

                        if (freeSpotX >= mMap.getWidthPx()) freeSpotX = mMap.getWidthPx();

                        // Cells in the first or last row or column snap to the map border instead
                        // of their centre.
                        if (idx_y == 0) freeSpotY = 0f; //ибо scrollY
                        if (idx_x == len_x - 1) freeSpotX = mMap.getWidthPx() - 0; //ибо scrollX
                        else if (idx_x == 0) freeSpotX = 0;
                        if (idx_y == len_y - 1) freeSpotY = mMap.getHeightPx() - 0f; //ибо scrollY
                        found = true;
                    }

                } else {
                    // The next column starts at the top row if its index is even, at the bottom
                    // row if odd.
                    idx_x++;
                    idx_y = checkMoveDirection(idx_x) ? 0 : len_y - 1;
                }
            }

            // A spot of exactly (0,0) counts as not found and starts the next pass.
            if (freeSpotX == 0 && freeSpotY == 0) {

                k++;    //пробуем следующую итерацию с начала
                idx_x = 0;
                idx_y = checkMoveDirection(idx_x) ? 0 : len_y - 1;

            } else greenFail = false;


        }

        // When both passes fail and some cells are not yet ready, the search retries with
        // cycleStep+1 while cycleStep is below 2; the strict flag passed is always true here,
        // because total differs from ready.
        if (freeSpotX == 0 && freeSpotY == 0 && greenFail) {

            int total = mMap.getGreenLayerItemsTotal();
            int ready = mMap.getGreenLayerItemsReady(true);

            if (total != ready && cycleStep < 2) {
                return doScrollForNewMarker(justFindBestPlace, total == ready ? false : true, cycleStep + 1);

            }
        }

        float newScrollX, newScrollY;
        if (freeSpotX == 0 && freeSpotY == 0) {
            freeSpotX += 0;
            freeSpotY += 0;
        }

        // The spot becomes a fraction, and its offset from the current centre becomes scaled
        // pixels added to the scroll, so the spot ends at the screen centre. With no spot found,
        // the slide goes toward the map origin.
        double modifiedMapviewCenterX = freeSpotX / mMap.getWidthPx();
        double modifiedMapviewCenterY = freeSpotY / mMap.getHeightPx();
        newScrollX = coordinateTranslater.xToFractionScaled(modifiedMapviewCenterX - mapviewCenterX, mMapView.getScale());
        newScrollY = coordinateTranslater.yToFractionScaled(modifiedMapviewCenterY - mapviewCenterY, mMapView.getScale());

        mMapView.slideToCustomDuration((int) (mMapView.getScrollX() + newScrollX), (int) (mMapView.getScrollY() + newScrollY), 1000);

        return new PointF(freeSpotX, freeSpotY);
    }

    //проверяет границы точек и роутеров
    private String checkNearestMarkers(PointF newMarkerPoint, String markerName) {

        // Survey projects check against scan points, other projects against routers.
        List<MarkerGson.Marker> checkRouters;
        if (mMap.isSurvey())
            checkRouters = mMap.getMarkers();
        else
            checkRouters = mMap.getMarkersRouter();

        //сотня см, переводим в пиксели
        int mindist = (int) (100 / mMap.getPx2centimeterRatio());

        // mindist is 100 divided by the px-to-centimetre ratio, e.g. ratio 2 gives 50 px. A marker
        // conflicts when both axis distances are below half of it, a square of ±25 px, not a
        // circle.
        for (MarkerGson.Marker marker : checkRouters) {

            // Relative lon and lat times the map size give pixels; the cast truncates, so 24.9 px
            // counts as 24.
            int px = (int) Math.abs(marker.lon * mMap.getWidthPx() - newMarkerPoint.x);
            int py = (int) Math.abs(marker.lat * mMap.getHeightPx() - newMarkerPoint.y);

            // A marker whose name equals markerName, ignoring case, is skipped, so a router
            // checked under its own name does not match itself.
            if (px < mindist / 2
                    && py < mindist / 2
                    && (markerName == null || !markerName.equalsIgnoreCase(marker.name))
            ) {
                // The first conflict found returns a description; the empty string returned below
                // means no conflict, and callers test for it with equals.
                return "Radius = " + (mindist / 2) + ", x distance = " + px + ", y distance = " + py;
            }

        }
        return "";
    }

    public boolean checkPredictiveRouterPosition(PointF newMarkerPoint, String markerName) {

        // A null point means the current screen centre, taken without scrolling. On conflict the
        // too-close toast is shown and false is returned.
        if (newMarkerPoint == null) newMarkerPoint = doScrollForNewMarker(false, false, 0);

        String nearestError = checkNearestMarkers(newMarkerPoint, markerName);

        if (!nearestError.equals("")) {

            String toastString = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.error_too_close_scan_point);

            AppState.INSTANCE.getActivity().toastFromMainThread(toastString);

            return false;

        } else {
            return true;
        }


    }

    /**
     * Добавляет новый маркер точки замера или роутера.
     *
     * @param router роутер или null для точки замера
     */
    public View addNewMarker(Router router, double relX, double relY) {

        // No marker is added while the map is sliding, scaling, flinging or being dragged; null is
        // returned.
        if (mMapView.isSliding()
                || mMapView.isScaling()
                || mMapView.isFlinging()
                || mMapView.isDragging()
        ) {
            return null;
        }

        HeatMapOverlayView hm = ((MapViewExtended) mMapView).getHeatMapOverlayView();
        // Also refused while the heat map reports that a marker already exists.
        if (hm != null && hm.checkMarkerAlwaysExists()) return null;

        PointF newMarkerPoint;

        //место для новой метки
        newMarkerPoint = doScrollForNewMarker(false, false, 0);

        // Only scan points get the proximity check; routers skip it.
        if (router == null) {
            String nearestError = checkNearestMarkers(newMarkerPoint, "from addNewMarker");

            if (!nearestError.equals("")) {
                String toastString = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.error_too_close_scan_point);
                AppState.INSTANCE.getActivity().toastFromMainThread(toastString);

                return null;
            }
        }

        if (newMarkerPoint == null) return null;

        // Sentinel coordinates take the screen-centre point: x 500 px on a 2000 px map gives 0.25.
        if (relX == DEFAULT_EDITABLE_ROUTER_COORDINATE)
            relX = (double) newMarkerPoint.x / mMap.getWidthPx();
        if (relY == DEFAULT_EDITABLE_ROUTER_COORDINATE)
            relY = (double) newMarkerPoint.y / mMap.getHeightPx();

        // Clamped into 0..1, e.g. -0.1 becomes 0 and 1.2 becomes 1.
        if (relX < 0) relX = 0;
        if (relY < 0) relY = 0;
        if (relX > 1) relX = 1;
        if (relY > 1) relY = 1;

        MarkerGson.Marker marker = new MarkerGson.Marker();
        marker.timestamp = Calendar.getInstance().getTime();

        // Same lon/lat versus proj_x/proj_y split as when drawing. With a projection, lon and lat
        // come from undoProjection and stay unset if it returns null.
        if (mMap.getProjection() == null) {
            marker.lat = relY;
            marker.lon = relX;
        } else {
            marker.proj_x = relX;
            marker.proj_y = relY;

            double[] reprojected = mMap.getProjection().undoProjection(relX, relY);
            if (reprojected != null) {
                marker.lon = reprojected[0];
                marker.lat = reprojected[1];
            }
        }

        MovableMarker movableMarker = new MovableMarker(mContext, marker, null, router);

        movableMarker.setRelativeX(relX);
        movableMarker.setRelativeY(relY);
        movableMarker.initStatic();

        // The map's marker and undo lists are updated before the view is added. Survey maps use
        // the general undo list, other maps the router undo list.
        if (mMap != null) {
            if (router == null) {
                mMap.addMarker(marker);
            } else {
                mMap.addMarkerRouter(marker);
            }

            if (mMap.isSurvey() == false) {
                mMap.addUndoRouter(movableMarker);
            } else {
                mMap.addUndoList(movableMarker);
            }

        }

        AnimatedMarkerView markerGrab = attachMarkerGrab(movableMarker, mMapView, mMap, mContext);
        movableMarker.setMarkerGrab(markerGrab);
        // The scan-point tag uses the list size after addMarker, so the new point's number is its
        // 1-based position, as in drawMarkers. Router tags use the router's alias.
        String markerTag = (router == null) ? DEFAULT_MARKER_TAG + mMap.getMarkers().size() : DEFAULT_MARKER_ROUTER_TAG + router.getAlias();
        movableMarker.setTag(markerTag);

        // Only routers get the drag listener.
        if (router != null)
            movableMarker.setOnTouchListener(new MarkerTouchMoveListener(mMapView, routerMarkerMoveCallback, null));

        MarkerApiKt.addMarker(
                mMapView,
                movableMarker,
                relX, relY,
                -0.5f, -0.5f,
                0f, 0f,
                markerTag);

        // The heat map marks the new point at its relative position.
        if (hm != null) {
            hm.drawSquare(relX, relY);
        }

        // The grab view is returned, not the marker; null means nothing was added.
        return markerGrab;

    }

    /**
     * Turns the marker back to its static form, then plays the grab's switch animation and removes
     * the grab from the map when it ends. A null markerGrab falls back to the grab stored on the
     * marker.
     */
    public static void clearMorph(AnimatedMarkerView markerGrab, MovableMarker movables, MapView mapView) {

        movables.morphToStaticForm();

        AnimatedMarkerView markerGrab1 = (markerGrab != null) ? markerGrab : movables.getMarkerGrab();

        if (markerGrab1 != null) {
            markerGrab1.switchTo(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    if (markerGrab1 != null) {
                        MarkerApiKt.removeMarker(mapView, markerGrab1);
                    }
                }
            });
        }
    }


    /**
     * Null, blank, "<unknown ssid>" and "02:00:00:00:00:00" all count as empty.
     * "00:00:00:00:00:00" does not.
     */
    private static boolean isSSIDOrBSSIDEmpty(String wifiString) {
        // Values are compared after trim and ignoring case.
        return (wifiString == null || wifiString.trim().length() == 0 ||
                wifiString.trim().equalsIgnoreCase("<unknown ssid>") ||
                wifiString.trim().equalsIgnoreCase("02:00:00:00:00:00"));
    }

    /**
     * Grab click handler. It holds the marker and grab weakly, so it does not keep those views
     * alive; the map view and map are held strongly.
     */
    public static class MovableMarkerClickCallback implements MarkerTouchMoveListener.MarkerClickCallback {

        private WeakReference<MovableMarker> mMovableMarkerWeakReference;
        private WeakReference<AnimatedMarkerView> mMarkerGrabWeakReference;
        private MapView mMapView;
        private Map mMap;

        MovableMarkerClickCallback(MovableMarker movableMarker, AnimatedMarkerView markerGrab, MapView mapView, Map map) {
            mMovableMarkerWeakReference = new WeakReference<MovableMarker>(movableMarker);
            mMarkerGrabWeakReference = new WeakReference<AnimatedMarkerView>(markerGrab);
            mMapView = mapView;
            mMap = map;
        }

        @Override
        public void onMarkerClick(int code) {
            // Only code -777 acts: it hands this callback to the Wi-Fi controller's survey scan.
            // Other codes are ignored.
            switch (code) {
                case -777:
                    AppState.INSTANCE.getWifiController().performWiFiScanForSurveyRunnable(this);
                    break;
            }
        }


        /**
         * Продолжение стека
         */
        private void mapViewNotificate(boolean isZeroPoint, boolean isRouter, boolean isFirstScanPoint) {

            AppState.INSTANCE.getActivity().log("mapViewNotificate step #1");
            // Does nothing when the activity has no map fragment.
            MapViewFragment mapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
            if (mapViewFragment != null) {
                mapViewFragment.goToNextStep(isZeroPoint, isRouter, isFirstScanPoint);
            }
        }

        /**
         * Сохраняет результаты сканирования в точке. data == null означает пустую точку.
         *
         * @param data
         */
        public void setMarketClickResult(WiFiData data) {

            AppState.INSTANCE.getActivity().log("setMarketClickResult step #1");

            // Null data marks an empty point: the ScanPoints row is still written but no networks
            // are, and wrongMarker ends up true.
            boolean isZeroPoint = (data == null) ? true : false;

            // If the marker has been collected, nothing is saved and only the final log runs.
            MovableMarker movableMarker = mMovableMarkerWeakReference.get();

            // сохраняем данные сканирования и результаты активного теста, если таковые имеются.
            if (movableMarker != null) {

                AppState.INSTANCE.getActivity().log("setMarketClickResult step #2");

                MarkerLayer.clearMorph(mMarkerGrabWeakReference.get(), movableMarker, mMapView);

                MarkerGson.Marker marker = movableMarker.getMarker();

                boolean isFirstScanPoint = false;

                AppState.INSTANCE.getActivity().log("setMarketClickResult step #2-2");

                // переносим получившиеся координаты в маркер.
                if (mMap.getProjection() == null) {
                    // The view's current position becomes the stored coordinate, so a marker moved
                    // before the click is saved where it now is.
                    marker.lon = movableMarker.getRelativeX();
                    marker.lat = movableMarker.getRelativeY();
                } else {

                    marker.proj_x = movableMarker.getRelativeX();
                    marker.proj_y = movableMarker.getRelativeY();

                    double[] reprojected = mMap.getProjection().undoProjection(marker.proj_x, marker.proj_y);
                    if (reprojected != null) {
                        marker.lon = reprojected[0];
                        marker.lat = reprojected[1];
                    }
                }

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                // All database writes and the marker data updates below happen only when a
                // database is returned.
                if (db != null) {

                    List<WiFiDetail> wiFiDetailArrayInPoint = null;
                    try {
                    AppState.INSTANCE.getActivity().log("setMarketClickResult step #2-3");

                    ContentValues cv = new ContentValues();
                    int widthPx = mMap.getWidthPx();
                    int heightPx = mMap.getHeightPx();
                    // Position in metres, the same ratio as the one-metre check: lon 0.5, width
                    // 2000, ratio 2 gives 0.5·2000·2/100 = 20.
                    double pos2x = marker.lon * widthPx * mMap.getPx2centimeterRatio() / 100.0;
                    double pos2y = marker.lat * heightPx * mMap.getPx2centimeterRatio() / 100.0;

                    cv.put("x", pos2x);
                    cv.put("y", pos2y);
                    cv.put("SnapId", mMap.getSnapshotsID());
                    cv.put("SnapPathNum", 0);

                    // markerID 0 means no row exists yet: insert one and keep its id. Otherwise
                    // the existing row is updated, so repeated scans of a marker reuse one
                    // ScanPoints row.
                    if (marker.markerID == 0) {
                        marker.markerID = (int) db.insert("ScanPoints", null, cv);
                        // Row id 1 in a non-demo survey flags a first scan point; isFirstScanPoint
                        // is set only without a subscription and outside the free version.
                        if (marker.markerID == 1 && !mMap.isDemoProject() && mMap.isSurvey()) {
                            isFirstScanPoint = !AppState.INSTANCE.getActivity().checkSubscription()
                                    && !AppState.INSTANCE.getActivity().isFreeVersion();

                            AppState.INSTANCE.getActivity().logSimpleEvent("survey_first_scan");
                        }

                    } else {
                        db.update("ScanPoints", cv, "_id=?",
                                new String[]{String.valueOf(marker.markerID)});
                    }

                    AppState.INSTANCE.getActivity().log("setMarketClickResult step #2-4");

                    // данные сетей пишем только при первом сохранении непустой точки
                    if (!marker.hasWiFiData && !isZeroPoint) {

                        AppState.INSTANCE.getActivity().log("setMarketClickResult step #2-5");

                        List<WiFiDetail> wiFiDetails = data.getWiFiDetails();

                        // Duplicate BSSIDs are dropped, keeping the first entry: [A,B,A] becomes
                        // [A,B]. The comparison is case-sensitive.
                        wiFiDetailArrayInPoint = new ArrayList<>();
                        for (WiFiDetail wi : wiFiDetails) {
                            String BSSID = wi.getBSSID();
                            Boolean flag = false;
                            for (WiFiDetail wiTmp : wiFiDetailArrayInPoint) {
                                String BSSIDTmp = wiTmp.getBSSID();
                                if (BSSID.equals(BSSIDTmp)) {
                                    flag = true;
                                    break;
                                }
                            }
                            if (!flag) wiFiDetailArrayInPoint.add(wi);
                        }
                        wiFiDetails = wiFiDetailArrayInPoint;

                        // данные текущего подключения
                        WiFiConnection mConnectedInfo = data.getConnection().getWiFiAdditional().getWiFiConnection();
                        String BSSID_connect = mConnectedInfo.getBSSID();
                        String SSID_connect = mConnectedInfo.getSSID();

                        // Empty connection values fall back to the activity's global SSID and
                        // BSSID.
                        if (isSSIDOrBSSIDEmpty(SSID_connect))
                            SSID_connect = AppState.INSTANCE.getActivity().getGlobalConnectionSSID();
                        if (isSSIDOrBSSIDEmpty(BSSID_connect))
                            BSSID_connect = AppState.INSTANCE.getActivity().getGlobalConnectionBSSID();

                        cv = new ContentValues();
                        // Reused for every network row; each pass overwrites the same keys.
                        boolean islink = false;

                        // заносим ScanResults
                        for (WiFiDetail aResult : wiFiDetails) {
                            // islink becomes true when any scanned BSSID matches the connected
                            // one, ignoring case, and the SSID is then taken from that scan row.
                            if (BSSID_connect.equalsIgnoreCase(aResult.getBSSID())) {
                                islink = true;
                                SSID_connect = aResult.getSSID();
                            }

                            Random rand = new Random();
                            double random_default_value = rand.nextDouble();
                            double RSSIlevel = aResult.getWiFiSignal().getLevel();

                            cv.put("ScanPointId", marker.markerID);
                            cv.put("BSSID", aResult.getBSSID());
                            String SSID = aResult.getSSID();
                            // A hidden SSID is stored as empty, and the empty value is also what
                            // Security.findAllForDB receives.
                            if (SSID.equals("[Hidden SSID]")) SSID = "";
                            cv.put("SSID", SSID);
                            cv.put("RSSI", RSSIlevel);
                            // Noise не меряем, но колонка существует в БД
                            cv.putNull("Noise");

                            boolean isWiFiBandExists = AppState.INSTANCE.getActivity().isWiFiBandExistsInDB();

                            cv.put("ChannelPrimary", aResult.getWiFiSignal().getPrimaryWiFiChannel().getChannel());
                            cv.put("ChannelCenter", aResult.getWiFiSignal().getCenterWiFiChannel().getChannel());
                            cv.put("ChannelWidth", aResult.getWiFiSignal().getWiFiWidth().name());

                            cv.put("ieData", "");
                            boolean isIBSS = aResult.getCapabilities().contains("[IBSS]");
                            if (isIBSS) cv.put("IBSS", true);
                            else cv.put("IBSS", false);

                            cv.put("PHYModes", "");

                            String security = Security.findAllForDB(aResult.getCapabilities(), SSID);
                            // SecurityMode is the raw capabilities string followed by
                            // Security.findAllForDB's result.
                            cv.put("SecurityMode", aResult.getCapabilities() + security);

                            // WiFiBand is written only when the column exists; since cv keeps its
                            // keys, every row behaves alike either way.
                            if (isWiFiBandExists)
                                cv.put("WiFiBand", aResult.getWiFiSignal().getWiFiBand().ordinal());

                            long id = db.insert("WlanNetworks", null, cv);
                            AppState.INSTANCE.getActivity().log("WlanNetworks row inserted, ID = " + id);
                        }

                        MapViewFragment mapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
                        // Without a speed-test result from the fragment, no ActiveScansData row is
                        // written.
                        SpeedTester.SpeedResult speedTestTaskResult = (mapViewFragment != null) ? mapViewFragment.getActiveScanData() : null;

                        AppState.INSTANCE.getActivity().log("setMarketClickResult step #2-6");

                        String WirelessTransmitRate = null;
                        if (speedTestTaskResult != null) {

                            AppState.INSTANCE.getActivity().log("setMarketClickResult step #2-7");
                            int linkSpeed = mConnectedInfo.getLinkSpeed();

                            String linkSpeedStr;
                            // A link speed of -1 is stored as null.
                            if (linkSpeed != -1) linkSpeedStr = String.valueOf(linkSpeed);
                            else linkSpeedStr = null;

                            WirelessTransmitRate = linkSpeedStr;    //active scan
                            // Without the Wi-Fi check, a carrier row with the all-zero BSSID and
                            // RSSI -96 is inserted and the transmit rate cleared.
                            // isSSIDOrBSSIDEmpty does not treat that BSSID as empty, so the
                            // ActiveScansData row below is still written for it.
                            if (mapViewFragment != null && !mapViewFragment.getCheckWiFiForActiveScan()) {

                                // активный тест без WiFi: записываем сеть оператора как нулевую точку
                                SSID_connect = AppState.INSTANCE.getActivity().getCarrierName();

                                ContentValues zeroCv = new ContentValues();
                                zeroCv.put("ScanPointId", marker.markerID);
                                zeroCv.put("BSSID", "00:00:00:00:00:00");
                                zeroCv.put("SSID", SSID_connect);
                                zeroCv.put("RSSI", -96);
                                zeroCv.putNull("Noise");
                                zeroCv.put("ChannelPrimary", 0);
                                zeroCv.put("ChannelCenter", 0);
                                zeroCv.put("ChannelWidth", WiFiWidth.MHZ_20.name());
                                zeroCv.put("ieData", "");
                                zeroCv.put("IBSS", false);
                                zeroCv.put("PHYModes", "");
                                zeroCv.put("SecurityMode", "[Unknown]");
                                zeroCv.put("WiFiBand", 0);
                                db.insert("WlanNetworks", null, zeroCv);

                                WirelessTransmitRate = null;
                                islink = true;
                                BSSID_connect = "00:00:00:00:00:00";
                            }

                            // One ActiveScansData row needs a link plus a non-empty SSID and
                            // BSSID.
                            if (islink && !isSSIDOrBSSIDEmpty(SSID_connect) && !isSSIDOrBSSIDEmpty(BSSID_connect)) {
                                cv = new ContentValues();
                                cv.put("ScanPointId", marker.markerID);
                                cv.put("SSID", SSID_connect);
                                cv.put("BSSID", BSSID_connect);
                                cv.put("DownloadSpeed", speedTestTaskResult.getDownloadSpeed());
                                cv.put("WirelessTransmitRate", WirelessTransmitRate);
                                db.insert("ActiveScansData", null, cv);
                            }
                        }
                    }

                    } finally {
                    // closeDatabase runs even if an insert throws. The exception still leaves the
                    // method, skipping the marker updates below.
                    DatabaseManager.getInstance().closeDatabase();
                    }

                    AppState.INSTANCE.getActivity().log("setMarketClickResult step #2-8");

                    marker.value = 0.0;
                    // Not set by an empty point, so a later scan of this marker still writes its
                    // networks; once set, it stops later network writes for this marker.
                    boolean hadWiFiData = marker.hasWiFiData;
                    marker.hasWiFiData = hadWiFiData || !isZeroPoint;

                    // New networks replace the marker's detail data: a BSSID-keyed map when point
                    // maps are used, otherwise a list copy. With none written, both are cleared
                    // only if the marker never had data; otherwise earlier data stays.
                    if (wiFiDetailArrayInPoint != null) {
                        if (AppState.INSTANCE.getSettings().usesPointMaps()) {

                            marker.WiFiDetailArrayInPointSet = new HashMap<>();
                            for (WiFiDetail wi : wiFiDetailArrayInPoint) {
                                marker.WiFiDetailArrayInPointSet.put(wi.getBSSID(), wi);
                            }
                        } else {
                            marker.WiFiDetailArrayInPoint = new ArrayList<>(wiFiDetailArrayInPoint);
                        }
                    } else if (!hadWiFiData) {
                        marker.WiFiDetailArrayInPoint = null;
                        marker.WiFiDetailArrayInPointSet = null;
                    }

                }

                // Set on every save, so a later non-empty scan clears the flag.
                marker.wrongMarker = isZeroPoint;

                //Добавлена ли новая точка?
                if (!isZeroPoint) {

                    AppState.INSTANCE.getActivity().log("setMarketClickResult step #2-9");

                    // Only a non-empty point clears the heat-map square and recomputes
                    // triangulation.
                    HeatMapOverlayView hm = ((MapViewExtended) mMapView).getHeatMapOverlayView();
                    if (hm != null) hm.clearSquare();

                    mMap.setTriangulation("добавили маркер", true);
                }

                // время последнего изменения в проекте. Заносим сразу после сохранения изменений маркера
                Date now = Calendar.getInstance().getTime();
                // The project's modification time is updated for empty points too.
                AppState.INSTANCE.getActivity().updateTimeModifiedForProject(mMap, null, now, now, "добавили маркер");

                AppState.INSTANCE.getActivity().log("setMarketClickResult step #2-10");

                // Always reports a non-zero, non-router step; only isFirstScanPoint varies.
                mapViewNotificate(
                        false,
                        false,
                        isFirstScanPoint);

                AppState.INSTANCE.getActivity().log("setMarketClickResult step #111");

            }
            AppState.INSTANCE.getActivity().log("setMarketClickResult step #3");
        }
    }
}
