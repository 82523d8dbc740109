package com.lansatec.predictive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.TestProjects;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.netspot.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;


import app.resources.ViewIds;

/**
 * Access points on a planning project's map opened from the project list: the start button opens
 * the vendor list, a vendor its models, a model its band settings; saving places the access point
 * under the aim; its dialog switches it off. A blank layout's size is its zone's scale; the
 * predicted heat map is drawn over the plan.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the predicted heat map is drawn: its pixels are checked (one sandbox: the native heat-map library loads once)
public class PlanningMapTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        FileUtils.deleteRecursive(new File(MapLoader.DEFAULT_APP_DIR_PATH), null);
        new File(MapLoader.DEFAULT_APP_DIR_PATH).mkdirs();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DatabaseManager.initializeInstance();
        String[] paths = activity.getModelPaths();
        new File(paths[0]).getParentFile().mkdirs();
        Files.copy(new File("src/main/res/raw/raw_2131758302.json").toPath(), new File(paths[0]).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("src/main/res/raw/raw_2131758298.json").toPath(), new File(paths[1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
        waitFor(() -> false);
    }

    /**
     * Background work and the main looper in 100 ms steps until done or ~10 s; each step is a
     * frame of the map view's scroll animation (Robolectric draws nothing).
     */
    private void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            MapViewFragment fragment = activity.getMapViewFragment();
            if (fragment != null && fragment.getMapView() != null) {
                fragment.getMapView().computeScroll();
            }
        }
    }

    /** A calibrated planning project on storage (1000 x 500 px plan, its database), listed. */
    private Map planningProject(String name) throws Exception {
        Map map = TestProjects.make(name, 1000, 500, false);
        map.setProjectStage(2);
        map.setPx2centimeterRatio(1f);
        MapLoader.getInstance().saveMap(map, false, "test");
        activity.showMapListFragment(false, "test");
        MapLoader.getInstance().clearAndGenerateMaps("");
        waitFor(() -> MapLoader.getInstance().getMap(name) != null);
        return MapLoader.getInstance().getMap(name);
    }

    private Fragment shown(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    /** Taps a row of the screen's list. */
    private void tapRow(Fragment screen, int position) throws Exception {
        RecyclerView list = findList(screen.getView());
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        waitFor(() -> false);
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void accessPointIsChosenFromTheCataloguesAndPlaced() throws Exception {
        Map map = planningProject("Plan");
        activity.getMapListFragment().onMapSelected(map, "mapListFragment");
        waitFor(() -> false);
        MapViewFragment fragment = activity.getMapViewFragment();
        assertTrue(fragment.isVisible());

        // the start button with no access point selected opens the vendor list
        fragment.getView().findViewById(ViewIds.startButton).performClick();
        waitFor(() -> false);
        tapRow(shown("predictiveVendorsFragment"), 1); // row 0 is a header
        assertNotNull(shown("predictiveModelsFragment"));
        activity.onBackPressed(); // back to the vendors
        tapRow(shown("predictiveVendorsFragment"), 1);
        tapRow(shown("predictiveModelsFragment"), 0);
        Fragment bands = shown("predictiveSettingsFragment");
        assertNotNull(bands);
        bands.getView().findViewById(2131299433).performClick(); // Done
        waitFor(() -> false);
        assertTrue(fragment.isVisible());

        // the model's bands are saved with the access point, placed under the aim (the plan's centre: 10 m x 5 m)
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        android.database.Cursor rows = db.rawQuery("SELECT WiFiBand, X, Y FROM Routers WHERE SnapId = ? ORDER BY WiFiBand", new String[]{String.valueOf(map.getSnapshotsID())});
        List<String> saved = new ArrayList<>();
        while (rows.moveToNext()) {
            saved.add(rows.getInt(0) + "@" + rows.getFloat(1) + "," + rows.getFloat(2));
        }
        rows.close();
        DatabaseManager.getInstance().closeDatabase();
        assertEquals(Arrays.asList("0@5.0,2.5", "1@5.0,2.5"), saved);
        assertEquals(2, fragment.getNetworkState().getScanResults().size());

        // a tap on the access point's marker opens its dialog, which switches it off: its bands are saved unchecked
        View marker = fragment.getCurrentRouter();
        View markers = (View) marker.getParent();
        ovh.plrapps.mapview.MapView mapView = fragment.getMapView();
        float x = markers.getLeft() + (marker.getLeft() + marker.getRight()) / 2f - mapView.getScrollX();
        float y = markers.getTop() + (marker.getTop() + marker.getBottom()) / 2f - mapView.getScrollY();
        mapView.onSingleTapConfirmed(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("edit_router_dialog_fragment") != null);
        assertEquals(2, checkedBands(map));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.lansatec.netspot.R.id.project_action_switch).performClick();
        waitFor(() -> false);
        assertEquals(0, checkedBands(map));
    }

    @Test
    public void blankLayoutSizeBecomesTheZoneScale() throws Exception {
        // Projects → new → planning → blank layout, 20 m x 12 m
        activity.showMapListFragment(false, "test");
        activity.getMapListFragment().startNewProject(false, null);
        waitFor(() -> false);
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        sheet.findViewById(com.lansatec.netspot.R.id.typeRooted).performClick();
        sheet.findViewById(com.lansatec.netspot.R.id.live_map).performClick();
        waitFor(() -> false);
        View create = activity.getMapCreateFragment().getView();
        ((android.widget.EditText) create.findViewById(com.lansatec.netspot.R.id.editText2)).setText("Blank");
        ((android.widget.EditText) create.findViewById(com.lansatec.netspot.R.id.layoutW)).setText("20");
        ((android.widget.EditText) create.findViewById(com.lansatec.netspot.R.id.layoutH)).setText("12");
        create.findViewById(com.lansatec.netspot.R.id.buttonNext).performClick();
        waitFor(() -> MapLoader.getInstance().getMap("Blank") != null && !activity.getCreateMapTaskExecuting());
        // the project's row opens its map; Next leaves the set-up stage for the walls
        Map map = MapLoader.getInstance().getMap("Blank");
        activity.getMapListFragment().onMapSelected(map, "mapListFragment");
        waitFor(() -> false);
        activity.getMapViewFragment().getView().findViewById(res.Ids.zoneLayout).performClick();
        waitFor(() -> false);
        assertEquals(2, map.getProjectStage());
        assertEquals(20f, map.getWidthPx() * map.getPx2centimeterRatio() / 100f, 0.05f);
        assertEquals(12f, map.getHeightPx() * map.getPx2centimeterRatio() / 100f, 0.05f);
    }

    @Test
    public void predictedHeatMapIsShownOverThePlan() throws Exception {
        com.android.billingclient.api.BillingClient.setPurchasesForTest(new com.android.billingclient.api.Purchase("plus_lifetime", false));
        try {
            Map map = planningProject("Plan");
            activity.getMapListFragment().onMapSelected(map, "mapListFragment");
            waitFor(() -> false);
            // an access point from the catalogues, placed under the aim (the plan's centre)
            activity.getMapViewFragment().getView().findViewById(ViewIds.startButton).performClick();
            waitFor(() -> false);
            tapRow(shown("predictiveVendorsFragment"), 1);
            tapRow(shown("predictiveModelsFragment"), 0);
            shown("predictiveSettingsFragment").getView().findViewById(2131299433).performClick(); // Done
            waitFor(() -> false);
            // the project list shows the heat map of the snapshot (as a tap on it does): stage 3
            activity.showMapListFragment(false, "test");
            waitFor(() -> false);
            activity.getMapListFragment().openSnapshot(map, map.getSnapshotsID(), true, "mapListFragment");
            File heatMap = new File(MapLoader.DEFAULT_APP_DIR_PATH + "heatmap_predictive.png");
            waitFor(() -> heatMap.exists());
            waitFor(() -> false);
            assertEquals(3, map.getProjectStage());
            assertTrue(activity.getMapViewFragment().isVisible());
            // the window shows the heat map over the plan: red beside the access point (the aim, the view's centre)
            waitFor(() -> redBesideTheAim() > 50);
            assertTrue(redBesideTheAim() > 50);
        } finally {
            com.android.billingclient.api.BillingClient.setPurchasesForTest();
        }
    }

    /** How much redder than blue the window is 50 px right of the map view's centre. */
    private int redBesideTheAim() {
        View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap window = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(window));
        View mapView = activity.getMapViewFragment().getMapView();
        int[] at = new int[2];
        mapView.getLocationInWindow(at);
        int beside = window.getPixel(at[0] + mapView.getWidth() / 2 + 50, at[1] + mapView.getHeight() / 2);
        return android.graphics.Color.red(beside) - android.graphics.Color.blue(beside);
    }

    private static int checkedBands(Map map) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        android.database.Cursor rows = db.rawQuery("SELECT COUNT(*) FROM Routers WHERE IsChecked = 1 AND SnapId = ?", new String[]{String.valueOf(map.getSnapshotsID())});
        rows.moveToFirst();
        int count = rows.getInt(0);
        rows.close();
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }
}
