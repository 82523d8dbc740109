package com.lansatec.predictive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.TestProjects;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.onboarding.OnboardingHint;
import com.lansatec.netspot.onboarding.OnboardingLayout;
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
 * under the aim; its dialog switches it off. A first run shows the onboarding tips over the map.
 * The example projects open from the list. A blank layout's size is its zone's scale; the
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
        com.lansatec.netspot.TestStart.scansEnded();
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

    /** Opens the project's map from the list. */
    private MapViewFragment open(Map map) throws Exception {
        activity.showMapListFragment(false, "test");
        waitFor(() -> false);
        activity.getMapListFragment().onMapSelected(map, "mapListFragment");
        waitFor(() -> false);
        return activity.getMapViewFragment();
    }

    /** An access point from the catalogue screens: the first vendor's first model, its bands' Done. */
    private void placeAccessPoint(MapViewFragment fragment) throws Exception {
        fragment.getView().findViewById(ViewIds.startButton).performClick();
        waitFor(() -> false);
        tapRow(shown("predictiveVendorsFragment"), 1);
        tapRow(shown("predictiveModelsFragment"), 0);
        shown("predictiveSettingsFragment").getView().findViewById(2131299433).performClick();
        waitFor(() -> false);
    }

    /** The plan's objects dialog (add button), confirmed with its OK. */
    private void addObject(MapViewFragment fragment, int button, String tag) throws Exception {
        Thread.sleep(1100); // the add buttons take one tap a second
        fragment.getView().findViewById(button).performClick();
        waitFor(() -> false);
        ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(2131299453).performClick();
        waitFor(() -> false);
    }

    private static List<com.lansatec.netspot.menu.mapview.components.MovableMarker> routerMarkers(View view, List<com.lansatec.netspot.menu.mapview.components.MovableMarker> found) {
        if (view instanceof com.lansatec.netspot.menu.mapview.components.MovableMarker && ((com.lansatec.netspot.menu.mapview.components.MovableMarker) view).getRouter() != null) {
            found.add((com.lansatec.netspot.menu.mapview.components.MovableMarker) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                routerMarkers(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** A tap on a marker through the map's tap path. */
    private void tap(MapViewFragment fragment, View marker) {
        View markers = (View) marker.getParent();
        ovh.plrapps.mapview.MapView mapView = fragment.getMapView();
        float x = markers.getLeft() + (marker.getLeft() + marker.getRight()) / 2f - mapView.getScrollX();
        float y = markers.getTop() + (marker.getTop() + marker.getBottom()) / 2f - mapView.getScrollY();
        mapView.onSingleTapConfirmed(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A finger's tap on a view as the window shows it (drawn, the first run's tips skipped, scrolled
     * into sight): it must be shown, its part inside its window at least 24 dp each side; the touch
     * goes down and up through the window's root at that part's centre.
     */
    private void finger(View view) throws Exception {
        finger(view, () -> false);
    }

    /** A finger's tap, then the app's work until done (or ~10 s). */
    private void finger(View view, Callable<Boolean> done) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.getOnboardingHint().getVisibility() == View.VISIBLE) {
            activity.getOnboardingHint().findViewById(com.lansatec.netspot.R.id.skip_all_tips).performClick();
        }
        touch(view, done);
    }

    /** A finger's tap as in finger, with no frame drawn first and the tips left as they are. */
    private void touch(View view, Callable<Boolean> done) throws Exception {
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = view.getRootView();
        android.graphics.Rect seen = new android.graphics.Rect(); // the part of the view inside its window
        float dp = view.getResources().getDisplayMetrics().density;
        assertTrue(view.isShown() && view.getGlobalVisibleRect(seen) && seen.width() >= 24 * dp && seen.height() >= 24 * dp);
        float x = seen.exactCenterX();
        float y = seen.exactCenterY();
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        waitFor(done);
    }

    /** Projects → new → planning → blank layout (20 m x 12 m) named so → Next. */
    private void newBlankLayout(String name) throws Exception {
        activity.showMapListFragment(false, "test");
        activity.getMapListFragment().startNewProject(false, null);
        waitFor(() -> false);
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        sheet.findViewById(com.lansatec.netspot.R.id.typeRooted).performClick();
        sheet.findViewById(com.lansatec.netspot.R.id.live_map).performClick();
        waitFor(() -> false);
        View create = activity.getMapCreateFragment().getView();
        ((android.widget.EditText) create.findViewById(com.lansatec.netspot.R.id.editText2)).setText(name);
        ((android.widget.EditText) create.findViewById(com.lansatec.netspot.R.id.layoutW)).setText("20");
        ((android.widget.EditText) create.findViewById(com.lansatec.netspot.R.id.layoutH)).setText("12");
        create.findViewById(com.lansatec.netspot.R.id.buttonNext).performClick();
    }

    /**
     * Projects → new → planning → blank layout (20 m x 12 m) → Next; the new project opens through
     * the list's prompt (no walls yet: its add button): the map at stage 1.
     */
    private MapViewFragment blankPlan(String name) throws Exception {
        newBlankLayout(name);
        waitFor(() -> activity.getActiveDialog() != null);
        finger(activity.getActiveDialog().findViewById(android.R.id.button1));
        return activity.getMapViewFragment();
    }

    /** A finger's tap on a row of the screen's list. */
    private void fingerRow(Fragment screen, int position) throws Exception {
        RecyclerView list = findList(screen.getView());
        list.scrollToPosition(position);
        waitFor(() -> false);
        finger(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /** The access point's marker: one on the plan. */
    private View marker(MapViewFragment fragment) {
        List<com.lansatec.netspot.menu.mapview.components.MovableMarker> markers = routerMarkers(fragment.getMapView(), new ArrayList<>());
        assertEquals(1, markers.size());
        return markers.get(0);
    }

    /** A finger's tap on the access point's marker; its dialog's view by id. */
    private View routerDialog(MapViewFragment fragment, int id) throws Exception {
        finger(marker(fragment));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("edit_router_dialog_fragment") != null);
        return ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_router_dialog_fragment")).getDialog().findViewById(id);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void accessPointIsOpenedByFingerAndItsEditIsSavedByUse() throws Exception {
        Map map = planningProject("Plan");
        MapViewFragment fragment = open(map);
        placeAccessPoint(fragment);
        // switched off from its dialog
        finger(routerDialog(fragment, com.lansatec.netspot.R.id.project_action_switch));
        assertEquals(0, checkedBands(map));
        // its settings: a band switched on, then back to the map: the edit is saved
        finger(routerDialog(fragment, com.lansatec.netspot.R.id.project_action_open_settings));
        finger(shown("predictiveSettingsFragment").getView().findViewById(2131298372));
        while (!fragment.isVisible()) {
            activity.onBackPressed();
            waitFor(() -> false);
        }
        assertEquals(1, checkedBands(map));
        assertEquals(2, rows(map));

        // kept after reopening; deleted from its dialog, kept deleted
        fragment = open(MapLoader.getInstance().getMap("Plan"));
        List<RouterInfo> routers = fragment.getMapView().getPredictiveModel().getPlanView().getRouters();
        assertEquals(1, routers.size());
        assertEquals(1, routers.get(0).getScanResults().stream().filter(RouterInfo.ScanResult::isHidden).count());
        finger(routerDialog(fragment, com.lansatec.netspot.R.id.project_action_delete), () -> activity.getSnackbar() != null && activity.getSnackbar().isShown());
        finger(activity.getSnackbar().getView().findViewById(com.google.android.material.R.id.snackbar_action));
        assertEquals(0, rows(map));
        fragment = open(MapLoader.getInstance().getMap("Plan"));
        assertEquals(0, routerMarkers(fragment.getMapView(), new ArrayList<>()).size());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void planMadeThroughTheScreensReachesTheHeatMapStageAndShowsItsHeatMap() throws Exception {
        com.android.billingclient.api.BillingClient.setPurchasesForTest(new com.android.billingclient.api.Purchase("plus_lifetime", false));
        try {
            MapViewFragment fragment = blankPlan("Blank");
            finger(fragment.getView().findViewById(res.Ids.zoneLayout));
            assertEquals(2, fragment.getScanSession().getProjectStage());
            Thread.sleep(1100); // the add buttons take one tap a second
            finger(fragment.getView().findViewById(ViewIds.addWallButton));
            android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("predictive_add_wall_fragment")).getDialog();
            finger(dialog.findViewById(2131298754)); // vertical
            ((android.widget.EditText) dialog.findViewById(2131300257)).setText("320"); // its length, cm
            ((android.widget.EditText) dialog.findViewById(2131298795)).setText("12"); // its absorption
            finger(dialog.findViewById(2131299453));
            // the map dragged 1.7 m left by finger: the access point goes under the aim, 1.7 m right of the wall
            float metre = fragment.getMapView().getScale() * 100 / fragment.getScanSession().getPx2centimeterRatio();
            drag(fragment.getMapView(), -1.7f * metre);
            // an access point: vendor → model → its bands' Done
            finger(fragment.getView().findViewById(ViewIds.startButton));
            fingerRow(shown("predictiveVendorsFragment"), 1);
            fingerRow(shown("predictiveModelsFragment"), 0);
            finger(shown("predictiveSettingsFragment").getView().findViewById(2131299433));
            assertEquals(2, rows(fragment.getScanSession()));
            // stage 2's Next shows in the panel as it is (no drag), above the bottom menu
            assertTrue(wholeAboveTheBottomMenu(fragment.getView().findViewById(com.lansatec.netspot.R.id.zoneLayoutPredictive)));
            finger(fragment.getView().findViewById(com.lansatec.netspot.R.id.zoneLayoutPredictive));
            assertEquals(3, fragment.getScanSession().getProjectStage());
            // the heat-map button: the predicted heat map is written and drawn over the plan, red by the access point (the aim)
            File heatMap = new File(MapLoader.DEFAULT_APP_DIR_PATH + "heatmap_predictive.png");
            finger(fragment.getView().findViewById(ViewIds.heatMapButton), heatMap::exists);
            assertTrue(heatMap.exists());
            waitFor(() -> redBesideTheAim() > 50);
            assertTrue(redBesideTheAim() > 50);
            // the wall weakens the signal behind it: a bluer hue than the open side's at the same distance
            assertTrue(hueBesideTheAim(-2.5f * metre) > hueBesideTheAim(2.5f * metre) + 5);
            // stage 3's Next and the legend show whole, above the bottom menu
            assertTrue(wholeAboveTheBottomMenu(fragment.getView().findViewById(res.Ids.zoneLayout)));
            assertTrue(wholeAboveTheBottomMenu(fragment.getView().findViewById(ViewIds.legendLayout)));
        } finally {
            com.android.billingclient.api.BillingClient.setPurchasesForTest();
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void firstWallAddedToANewPlanIsStoredAndDrawn() throws Exception {
        MapViewFragment fragment = blankPlan("Blank");
        finger(fragment.getView().findViewById(res.Ids.zoneLayout));
        Thread.sleep(1100); // the add buttons take one tap a second
        finger(fragment.getView().findViewById(ViewIds.addWallButton));
        android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("predictive_add_wall_fragment")).getDialog();
        ((android.widget.EditText) dialog.findViewById(2131300257)).setText("900"); // its length, cm
        finger(dialog.findViewById(2131299453));
        assertEquals(1, walls());
        WallView wall = fragment.getMapView().getPredictiveModel().getPlanView().getWallViewActive();
        assertTrue(wall.isShown() && wall.getWidth() > 0 && wall.getHeight() > 0);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void heatMapButtonShowsThePaywallToAnUnpaidUser() throws Exception {
        MapViewFragment fragment = open(planningProject("Plan"));
        placeAccessPoint(fragment);
        finger(fragment.getView().findViewById(ViewIds.heatMapButton));
        assertNotNull(shown("payWallFragment"));
    }

    @Test
    public void accessPointOfAReopenedProjectOpensItsDialogAndStaysDeleted() throws Exception {
        Map map = planningProject("Plan");
        placeAccessPoint(open(map));
        assertEquals(2, rows(map));

        // reopened: the access point is read from the database; a tap on it opens its dialog
        MapViewFragment fragment = open(MapLoader.getInstance().getMap("Plan"));
        List<com.lansatec.netspot.menu.mapview.components.MovableMarker> markers = routerMarkers(fragment.getMapView(), new ArrayList<>());
        assertEquals(1, markers.size());
        tap(fragment, markers.get(0));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("edit_router_dialog_fragment") != null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.lansatec.netspot.R.id.project_action_switch).performClick();
        waitFor(() -> false);
        assertEquals(0, checkedBands(map));
        assertEquals(2, rows(map));
        // edited through its bands screen: its rows are written anew, none left behind
        tap(fragment, markers.get(0));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("edit_router_dialog_fragment") != null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.lansatec.netspot.R.id.project_action_open_settings).performClick();
        waitFor(() -> false);
        shown("predictiveSettingsFragment").getView().findViewById(2131299433).performClick();
        waitFor(() -> false);
        assertEquals(2, rows(map));
        markers = routerMarkers(fragment.getMapView(), new ArrayList<>());
        assertEquals(1, markers.size());
        tap(fragment, markers.get(0));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("edit_router_dialog_fragment") != null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.lansatec.netspot.R.id.project_action_delete).performClick();
        waitFor(() -> false);
        activity.getSnackbar().getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> false);
        assertEquals(0, routerMarkers(fragment.getMapView(), new ArrayList<>()).size());
        assertEquals(0, rows(map));

        fragment = open(MapLoader.getInstance().getMap("Plan"));
        assertEquals(0, routerMarkers(fragment.getMapView(), new ArrayList<>()).size());
    }

    /**
     * A finger drags the access point's marker 100 px right (stage 2): it stays where it is let go,
     * its rows keep the new place after reopening, and the heat map drawn again follows it.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void accessPointIsMovedByAFingerDragAndKeptThere() throws Exception {
        com.android.billingclient.api.BillingClient.setPurchasesForTest(new com.android.billingclient.api.Purchase("plus_lifetime", false));
        try {
            MapViewFragment fragment = blankPlan("Blank");
            finger(fragment.getView().findViewById(res.Ids.zoneLayout));
            Map map = fragment.getScanSession();
            placeAccessPoint(fragment);
            View marker = marker(fragment);
            drag(marker, 100);
            float moved = routerX(map);
            assertTrue(moved > 10.3f);
            finger(fragment.getView().findViewById(ViewIds.heatMapButton));
            // the weaker the signal, the more green (red, orange, yellow): more green left of the old place than right
            waitFor(() -> android.graphics.Color.green(besideTheAim(-100, -80)) - android.graphics.Color.green(besideTheAim(100, -80)) > 30);
            assertTrue(android.graphics.Color.green(besideTheAim(-100, -80)) - android.graphics.Color.green(besideTheAim(100, -80)) > 30);
            // the project list → the row's details → open: kept there
            activity.showMapListFragment(false, "test");
            waitFor(() -> false);
            fingerRow(shown("mapListFragment"), 1);
            finger(activity.getMapInformationFragment().getView().findViewById(ViewIds.hideVisualizationButton));
            assertEquals(2, rows(map));
            assertEquals(moved, routerX(map), 0.01f);
            assertEquals(moved / 20, ((com.lansatec.netspot.menu.mapview.components.MovableMarker) marker(activity.getMapViewFragment())).getRelativeX(), 0.01);
        } finally {
            com.android.billingclient.api.BillingClient.setPurchasesForTest();
        }
    }

    private static float routerX(Map map) {
        return count("SELECT MIN(CAST(X * 100 AS INTEGER)) FROM Routers WHERE SnapId = ?", String.valueOf(map.getSnapshotsID())) / 100f;
    }

    private static int rows(Map map) {
        return count("SELECT COUNT(*) FROM Routers WHERE SnapId = ?", String.valueOf(map.getSnapshotsID()));
    }

    private static int count(String sql, String... args) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        android.database.Cursor rows = db.rawQuery(sql, args);
        rows.moveToFirst();
        int count = rows.getInt(0);
        rows.close();
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    @Test
    public void objectPanelEditsAndDeletesTheSelectedObject() throws Exception {
        Map map = planningProject("Plan");
        MapViewFragment fragment = open(map);
        addObject(fragment, ViewIds.addWallButton, "predictive_add_wall_fragment");
        WallEditorView plan = fragment.getMapView().getPredictiveModel().getPlanView();
        assertEquals(1, plan.getCountWalls());
        // the new wall is the selected object: the panel shows for it
        assertEquals(View.VISIBLE, fragment.getView().findViewById(com.lansatec.netspot.R.id.object_params).getVisibility());

        Thread.sleep(1100);
        fragment.getView().findViewById(ViewIds.objectEditButton).performClick();
        waitFor(() -> false);
        androidx.fragment.app.DialogFragment edit = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("predictive_edit_door_window_wall_fragment");
        assertNotNull(edit);
        edit.dismiss();
        waitFor(() -> false);

        fragment.getView().findViewById(ViewIds.objectDeleteButton).performClick();
        waitFor(() -> false);
        assertEquals(0, plan.getCountWalls());
        assertEquals(0, walls());
    }

    @Test
    public void longPressOnAWallOpensItsActionSheet() throws Exception {
        Map map = planningProject("Plan");
        MapViewFragment fragment = open(map);
        addObject(fragment, ViewIds.addWallButton, "predictive_add_wall_fragment");
        WallEditorView plan = fragment.getMapView().getPredictiveModel().getPlanView();
        WallView wall = plan.getWallViewActive();
        // a finger held on the selected wall's middle handle
        View handle = wall.getMarker(MarkerType.MIDDLE);
        long now = android.os.SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, handle.getWidth() / 2f, handle.getHeight() / 2f, 0));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("openOptionsMenu") != null);
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("openOptionsMenu");
        assertNotNull(sheet);
        // the sheet alone: no wall settings dialog with it
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("predictive_settings_wall_fragment"));
        assertEquals(WallView.TouchStatus.ACTIVE_MENU, wall.getStatusView());
        // a lone wall: nothing to unjoin, nothing copied to paste
        assertEquals(View.GONE, sheet.getView().findViewById(com.lansatec.netspot.R.id.unjoinMenuItem).getVisibility());
        assertEquals(View.GONE, sheet.getView().findViewById(com.lansatec.netspot.R.id.pasteMenuItem).getVisibility());
        sheet.getView().findViewById(com.lansatec.netspot.R.id.duplicateMenuItem).performClick();
        waitFor(() -> false);
        assertEquals(2, plan.getCountWalls());
        assertEquals(2, walls());
        assertEquals(WallView.TouchStatus.WAIT_LONG_TAP, wall.getStatusView());
    }

    /**
     * The screen turns (the activity is made anew) with the dialog of this tag shown; the screens
     * behind it are taken out first, so the dialog alone comes back: it is closed.
     */
    private void turnWithOnly(org.robolectric.android.controller.ActivityController<MainActivity> controller, String tag) throws Exception {
        androidx.fragment.app.FragmentTransaction out = activity.getSupportFragmentManager().beginTransaction();
        for (Fragment screen : activity.getSupportFragmentManager().getFragments()) {
            if (!tag.equals(screen.getTag())) out.remove(screen);
        }
        out.commitNow();
        controller.recreate();
        activity = controller.get();
        waitFor(() -> false);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** The add-wall dialog shown while the screen turns: the activity comes back, the dialog closed. */
    @Test
    public void wallDialogShownWhileTheScreenTurnsIsClosed() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        MapViewFragment fragment = open(planningProject("Plan"));
        Thread.sleep(1100); // the add buttons take one tap a second
        fragment.getView().findViewById(ViewIds.addWallButton).performClick();
        waitFor(() -> false);
        assertNotNull(shown("predictive_add_wall_fragment"));
        turnWithOnly(controller, "predictive_add_wall_fragment");
    }

    /** The access point's sheet shown while the screen turns: the activity comes back, the sheet closed. */
    @Test
    public void accessPointSheetShownWhileTheScreenTurnsIsClosed() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        MapViewFragment fragment = open(planningProject("Plan"));
        placeAccessPoint(fragment);
        tap(fragment, marker(fragment));
        waitFor(() -> false);
        assertNotNull(shown("edit_router_dialog_fragment"));
        turnWithOnly(controller, "edit_router_dialog_fragment");
    }

    @Test
    public void nextWithWallsAndAnAccessPointReachesTheHeatMapStage() throws Exception {
        Map map = planningProject("Plan");
        MapViewFragment fragment = open(map);
        addObject(fragment, ViewIds.addWallButton, "predictive_add_wall_fragment");
        placeAccessPoint(fragment);
        fragment.getView().findViewById(com.lansatec.netspot.R.id.zoneLayoutPredictive).performClick();
        waitFor(() -> false);
        assertEquals(3, fragment.getScanSession().getProjectStage());
    }

    private static int walls() {
        return count("SELECT COUNT(*) FROM Walls");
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
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h3000dp")
    public void onboardingTipsShowInTheirOrderUntilSkipped() throws Exception {
        Map map = planningProject("Plan");
        activity.getMapListFragment().onMapSelected(map, "mapListFragment");
        waitFor(() -> false);
        OnboardingHint hint = activity.getOnboardingHint();
        // the tips whose controls the planning map shows, in the code's order
        List<String> tips = new ArrayList<>();
        for (OnboardingLayout.OnboardingArray tip : OnboardingLayout.OnboardingArray.values()) {
            View control = activity.findViewById(tip.getControlId());
            if (control != null && control.isShown()) {
                tips.add(activity.getString(tip.getTextResource()));
            }
        }
        assertTrue(tips.toString(), tips.size() >= 2);

        assertEquals(tips.get(0), drawnTip());
        hint.findViewById(com.lansatec.netspot.R.id.instruction).performClick(); // closes this tip
        assertEquals(tips.get(1), drawnTip());
        hint.findViewById(com.lansatec.netspot.R.id.skip_all_tips).performClick();
        assertNull(drawnTip());
        activity.getMapListFragment().onMapSelected(map, "mapListFragment");
        waitFor(() -> false);
        assertNull(drawnTip());
    }

    /**
     * Frames draw only the views asked to redraw, as on a phone: a plan made through the screens
     * shows its first tip by itself, its next brings the following one, and then the frames stop.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void tipsComeUpByThemselvesAsAPhoneDraws() throws Exception {
        org.robolectric.shadows.ShadowView.setUseRealDrawTraversals(true);
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            MapViewFragment fragment = blankPlan("Blank");
            OnboardingHint hint = activity.getOnboardingHint();
            TextView title = hint.findViewById(com.lansatec.netspot.R.id.onboarding_title);
            waitFor(() -> hint.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, hint.getVisibility());
            // its next (the only tip of stage 1), then the zone's Next: the tips of stage 2
            touch(hint.findViewById(com.lansatec.netspot.R.id.instruction), () -> hint.getVisibility() == View.GONE);
            touch(fragment.getView().findViewById(res.Ids.zoneLayout), () -> hint.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, hint.getVisibility());
            String first = title.getText().toString();
            touch(hint.findViewById(com.lansatec.netspot.R.id.instruction), () -> hint.getVisibility() == View.VISIBLE && !title.getText().toString().equals(first));
            assertEquals(View.VISIBLE, hint.getVisibility());
            assertTrue(first, !title.getText().toString().equals(first));
            // and the frames stop
            int[] frames = {0};
            activity.getWindow().getDecorView().getViewTreeObserver().addOnDrawListener(() -> frames[0]++);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue("frames: " + frames[0], frames[0] < 5);
        } finally {
            org.robolectric.shadows.ShadowView.setUseRealDrawTraversals(false);
        }
    }

    /** Draws the window (the overlay finds its tip while drawing): the tip's text, null without one. */
    private String drawnTip() {
        View decor = activity.getWindow().getDecorView();
        for (int i = 0; i < 3; i++) {
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idle();
        }
        OnboardingHint hint = activity.getOnboardingHint();
        return hint.getVisibility() == View.VISIBLE
                ? ((TextView) hint.findViewById(com.lansatec.netspot.R.id.onboarding_title)).getText().toString() : null;
    }

    /**
     * A planning map with its first tip shown, Back to the list: the first finger on a row opens
     * it. Frames draw only the views asked to redraw, as on a phone.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void firstTouchOnTheListAfterAPlanWithItsTipsOpensTheRow() throws Exception {
        org.robolectric.shadows.ShadowView.setUseRealDrawTraversals(true);
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> false); // the new start's background look at the projects folder ends first
            open(planningProject("Plan"));
            assertNotNull(drawnTip());
            activity.onBackPressed();
            waitFor(() -> false);
            RecyclerView list = findList(shown("mapListFragment").getView());
            touch(list.findViewHolderForAdapterPosition(1).itemView, () -> shown("mapInformationFragment") != null);
            assertNotNull(shown("mapInformationFragment"));
        } finally {
            org.robolectric.shadows.ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    public void exampleProjectsOpenFromTheList() throws Exception {
        // a projects folder made by the scan gets the two example projects
        FileUtils.deleteRecursive(new File(MapLoader.DEFAULT_APP_DIR_PATH), null);
        activity.showMapListFragment(false, "test");
        MapLoader.getInstance().clearAndGenerateMaps("");
        com.lansatec.netspot.TestStart.scansEnded();
        assertEquals(2, MapLoader.getInstance().getMaps().size());
        // a tap on a project's row opens its database first (onItemAction)
        activity.upgradeNoGuidDB(MapLoader.getInstance().getMap("Home"));
        activity.getMapListFragment().onMapSelected(MapLoader.getInstance().getMap("Home"), "mapListFragment");
        waitFor(() -> false);
        assertTrue(activity.getMapViewFragment().isVisible());
        assertTrue(activity.getCurrentMap().isSurvey());
        activity.onBackPressed();
        waitFor(() -> false);

        // the planning sample: its wall and its access point (two bands) on the plan
        activity.upgradeNoGuidDB(MapLoader.getInstance().getMap("Sample - Office Space"));
        activity.getMapListFragment().onMapSelected(MapLoader.getInstance().getMap("Sample - Office Space"), "mapListFragment");
        waitFor(() -> false);
        MapViewFragment fragment = activity.getMapViewFragment();
        assertTrue(fragment.isVisible());
        WallEditorView plan = ((com.lansatec.netspot.menu.mapview.MapViewExtended) fragment.getMapView()).getPredictiveModel().getPlanView();
        assertEquals(1, plan.getCountWalls());
        assertEquals(1, plan.getRouters().size());
        assertEquals(2, plan.getRouters().get(0).getScanResults().size());
    }

    @Test
    public void blankLayoutSizeBecomesTheZoneScale() throws Exception {
        newBlankLayout("Blank");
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
        // kept after reopening: read again from disk, its row's details open the plan again
        MapLoader.getInstance().getMaps().clear();
        MapLoader.getInstance().clearAndGenerateMaps("");
        com.lansatec.netspot.TestStart.scansEnded();
        activity.getMapListFragment().onItemAction(MapLoader.getInstance().getMap("Blank"), false, false);
        waitFor(() -> false);
        activity.getMapInformationFragment().getView().findViewById(ViewIds.hideVisualizationButton).performClick();
        waitFor(() -> false);
        map = activity.getMapViewFragment().getScanSession();
        assertEquals(20f, map.getWidthPx() * map.getPx2centimeterRatio() / 100f, 0.05f);
        // the plan's walls are sized at the zone's scale (pixels per metre)
        WallEditorView plan = activity.getMapViewFragment().getMapView().getPredictiveModel().getPlanView();
        assertEquals(map.getWidthPx() / 20f, plan.getScaleZonePx(), 0.5f);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void predictedHeatMapIsShownOverThePlan() throws Exception {
        com.android.billingclient.api.BillingClient.setPurchasesForTest(new com.android.billingclient.api.Purchase("plus_lifetime", false));
        try {
            Map map = planningProject("Plan");
            // an access point from the catalogues, placed under the aim (the plan's centre)
            placeAccessPoint(open(map));
            // the project list shows the heat map of the snapshot (as a tap on it does): stage 3
            activity.showMapListFragment(false, "test");
            waitFor(() -> false);
            activity.getMapListFragment().openSnapshot(map, map.getSnapshotsID(), true, "mapListFragment");
            File heatMap = new File(MapLoader.DEFAULT_APP_DIR_PATH + "heatmap_predictive.png");
            waitFor(() -> heatMap.exists());
            waitFor(() -> false);
            assertEquals(3, map.getProjectStage());
            assertTrue(activity.getMapViewFragment().isVisible());
            // the first run's tips are skipped; the window shows the heat map over the plan: red beside the access point (the aim, the view's centre)
            // (the overlay finds its tip while the window is drawn: skipped when it shows)
            waitFor(() -> {
                if (activity.getOnboardingHint().getVisibility() == View.VISIBLE) {
                    activity.getOnboardingHint().findViewById(com.lansatec.netspot.R.id.skip_all_tips).performClick();
                }
                return redBesideTheAim() > 50;
            });
            assertTrue(redBesideTheAim() > 50);
        } finally {
            com.android.billingclient.api.BillingClient.setPurchasesForTest();
        }
    }

    /** How much redder than blue the window is 80 px above the map view's centre (clear of the marker and a wall through it). */
    private int redBesideTheAim() {
        int beside = besideTheAim(0, -80);
        return android.graphics.Color.red(beside) - android.graphics.Color.blue(beside);
    }

    /** The hue (0 red: strong; greener, bluer: weaker) of the window dx px right of and 30 px above the map view's centre. */
    private float hueBesideTheAim(float dx) {
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(besideTheAim(dx, -30), hsv);
        return hsv[0];
    }

    /** The window's colour dx, dy px from the map view's centre. */
    private int besideTheAim(float dx, float dy) {
        View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap window = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(window));
        View mapView = activity.getMapViewFragment().getMapView();
        int[] at = new int[2];
        mapView.getLocationInWindow(at);
        return window.getPixel(Math.round(at[0] + mapView.getWidth() / 2f + dx), Math.round(at[1] + mapView.getHeight() / 2f + dy));
    }

    /** Whether the view shows whole in the map screen's panel (nothing of it scrolled off) and above the bottom menu. */
    private boolean wholeAboveTheBottomMenu(View view) {
        android.graphics.Rect shown = new android.graphics.Rect();
        int[] menu = new int[2];
        activity.findViewById(com.lansatec.netspot.R.id.main_bottom_menu).getLocationInWindow(menu);
        return view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight() && shown.bottom <= menu[1];
    }

    /** A finger's drag from a view's centre by dx px, held still before it lifts (no fling). */
    private void drag(View view, float dx) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 300 * i, actions[i], x + dx * Math.min(i, 2) / 2, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        waitFor(() -> false);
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
