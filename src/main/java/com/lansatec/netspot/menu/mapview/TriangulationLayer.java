/*
 * Waits until the map has finished its triangulation work, then draws the result and ends the
 * loading state. init stores the map and a weak reference to the view, then starts a handler loop.
 * While triangulation is in progress, the loop checks the map again every 100 ms. When it stops,
 * the view draws the triangulation if one is defined. Loading is ended when stored visualization
 * is off and the map fragment is visible. init must run before waitTriangulationTimer, which reads
 * mMap directly.
 */
package com.lansatec.netspot.menu.mapview;

import android.os.Handler;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.core.map.Map;

import java.lang.ref.WeakReference;

public class TriangulationLayer {

    private static final String TAG = "TriangulationLayer";

    private Map mMap;
    /**
     * Held weakly so this layer does not keep the view alive; if the view has been collected,
     * drawing is skipped.
     */
    private WeakReference<MapViewExtended> mMapViewWeakReference;

    public void waitTriangulationTimer() {
        // A Handler made with no looper binds to the calling thread's looper, so every check runs
        // on that thread.
        Handler switchDiscoverModeHandler = new Handler();
        switchDiscoverModeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean areTriangulationInProccess = mMap.areTriangulationInProccess();
                if (areTriangulationInProccess) {
                    AppState.INSTANCE.getActivity().log("init() step #1");
                    // Reposts this same runnable, so polling continues in 100 ms steps until the
                    // map reports it is no longer triangulating.
                    switchDiscoverModeHandler.postDelayed(this, 100);
                } else {
                    boolean areTriangulationDefined = mMap.areTriangulationDefined();
                    if (areTriangulationDefined) {
                        MapViewExtended mapViewExtended = mMapViewWeakReference.get();
                        if (mapViewExtended != null) mapViewExtended.drawTriangulation();
                    }
                    // With stored visualization off, nothing else will end loading, so it is ended
                    // here, but only if the fragment is currently visible.
                    if (!mMap.checkStoredShowVisualization()) {
                        MapViewFragment mapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
                        if (mapViewFragment != null && mapViewFragment.isVisible()) {
                            mapViewFragment.loadingMap(false, "waitTriangulationTimer");
                        }
                    }
                }
            }
        }, 0);
    }

    public void init(Map map, MapViewExtended mapViewExtended) {
        mMap = map;
        mMapViewWeakReference = new WeakReference<>(mapViewExtended);
        waitTriangulationTimer();
    }

}
