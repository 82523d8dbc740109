/*
 * Waits for map data to stop updating by polling every 100 ms on a Handler bound to the calling
 * thread's looper. Once updating is over it resets the heat map when the data asks for it, and
 * refreshes triangulation on the activity's map fragment when triangulation is not bound and that
 * fragment is visible. start must come before scheduleCheck, because the check reads the state and
 * the map reference that start stores. The map is held only weakly, so a pending check does not
 * keep it alive.
 */
package app.map.marker;

import android.os.Handler;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.menu.mapview.MapView;
import com.lansatec.netspot.menu.mapview.MapViewFragment;

import java.lang.ref.WeakReference;

import mapdata.MapData;

public class TriangulationWaitTimer {

    private WeakReference mapRef;
    private MapData state;

    public void start(MapData state, MapView map) {

        this.state = state;
        this.mapRef = new WeakReference(map);

        scheduleCheck();
    }

    public void scheduleCheck() {
        // The no-argument Handler binds to the current thread's Looper, so this must run on a
        // thread that has one, such as the main thread.
        final Handler timerHandler = new Handler();

        // Checks again every 100 ms while the map data is still updating
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!state.isUpdating()) {

                    if (state.isHeatMapResetNeeded()) {
                        // The map may already have been collected; the heat map reset is then
                        // skipped while the triangulation step still runs.
                        MapView map = (MapView) mapRef.get();
                        if (map != null) {
                            map.resetHeatMap();
                        }
                    }

                    if (!state.isTriangulationBound()) {

                        MapViewFragment mapFragment = AppState.INSTANCE.getActivity().getMapViewFragment();

                        if (mapFragment != null && mapFragment.isVisible()) {
                            mapFragment.refreshTriangulation(false, "waitTriangulationTimer");
                        }
                    }
                } else {
                    AppState.INSTANCE.getActivity().log("init() step #1");
                    // Re-posts this same Runnable; the loop ends only on the first check where
                    // isUpdating is false, and nothing is scheduled after that.
                    timerHandler.postDelayed(this, 100);
                }
            }
        }, 0);
    }
}
