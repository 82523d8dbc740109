/*
 * Starts MainActivity through TestStart against a prepared app folder and checks the start
 * screen's project list. It also checks how the first start and later starts treat that folder,
 * and that the bottom menu switches between screens. Each test begins from the empty but existing
 * folder left by clearProjects. A start on that folder lists nothing, while deleting the folder
 * makes the next start put two example projects there. Several tests tap through the decor view
 * with tap, so each touch travels the real view hierarchy in a 411 x 891 dp window.
 */
package com.lansatec.netspot;

import android.os.Looper;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lansatec.netspot.core.map.TestProjects;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.resources.ViewIds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: MainActivity opens the start screen, whose list shows the projects found on storage
 * (the first start puts the example projects there).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void clearProjects() {
        // The folder is recreated so that starts see an existing, empty folder rather than a fresh
        // install; the second test deletes it again to get the fresh-install case.
        FileUtils.deleteRecursive(new File(MapLoader.DEFAULT_APP_DIR_PATH), null);
        new File(MapLoader.DEFAULT_APP_DIR_PATH).mkdirs();
    }

    @Test
    public void startScreenListsTheProjectsOnStorage() throws Exception {
        // This first start runs on the empty folder, so no examples are added, and the count of 2
        // below covers only the two projects made here, found by the second start.
        TestStart.start();
        TestProjects.make("North wing", 256, 256, true);
        TestProjects.make("South wing", 256, 256, true);
        MainActivity activity = TestStart.start();
        StartFragment startFragment = activity.getStartFragment();
        assertTrue(startFragment.isVisible());
        assertEquals(2, startFragment.getAdapter().getListSize());
    }

    @Test
    public void firstStartInstallsTheExamplesAndTheNextPrunesAHalfMadeProject() throws Exception {
        FileUtils.deleteRecursive(new File(MapLoader.DEFAULT_APP_DIR_PATH), null); // as on a fresh install
        MainActivity activity = TestStart.start();
        // The count of 2 is the two example projects: "Home", which is a survey, and "Sample -
        // Office Space", which is not.
        assertEquals(2, activity.getStartFragment().getAdapter().getListSize());
        assertTrue(MapLoader.getInstance().getMap("Home").isSurvey());
        assertFalse(MapLoader.getInstance().getMap("Sample - Office Space").isSurvey());

        // a project folder without its Maps folder and database is gone after the next start's scan
        File halfMade = new File(MapLoader.DEFAULT_APP_DIR_PATH + "Half/Android/Zone 1");
        // mkdirs returns true only when it created the folders, so this also confirms no Half
        // folder was left over.
        assertTrue(halfMade.mkdirs());
        Files.writeString(new File(halfMade, "map.json").toPath(), "{}");
        activity = TestStart.start();
        // The whole top-level Half folder is removed, not just Zone 1, and the list stays at the
        // two examples.
        assertFalse(new File(MapLoader.DEFAULT_APP_DIR_PATH + "Half").exists());
        assertEquals(2, activity.getStartFragment().getAdapter().getListSize());
    }

    @Test
    public void bottomMenuOpensDiscoverThroughTheStartScreen() throws Exception {
        MainActivity activity = TestStart.start();
        BottomNavigationView menu = activity.findViewById(R.id.main_bottom_menu);
        menu.setSelectedItemId(R.id.main_tab_discover);
        // This runs the work posted on the main looper, so the fragment switch has happened before
        // the visibility checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getDiscoverFragment().isVisible());
        assertTrue(activity.getStartFragment().isHidden());
    }

    /** A finger tap in the middle of the view, which must be shown in the window. */
    private static void tap(MainActivity activity, View view) {
        android.graphics.Rect shown = new android.graphics.Rect();
        // getGlobalVisibleRect returns false when no part of the view is on screen, and then shown
        // would hold no usable middle to tap.
        assertTrue(view.isShown() && view.getGlobalVisibleRect(shown));
        View window = activity.getWindow().getDecorView();
        long now = android.os.SystemClock.uptimeMillis();
        // Both events share the down time, and the up comes 50 ms later, well short of a long
        // press, so the pair counts as a click.
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY(), 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, shown.centerX(), shown.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void skipHidesTheStartBannerNowAndOnTheNextStart() throws Exception {
        MainActivity activity = TestStart.start();
        tap(activity, activity.findViewById(ViewIds.Z)); // Skip
        assertFalse(activity.findViewById(ViewIds.Z).isShown());
        assertFalse(activity.findViewById(ViewIds.q6).isShown()); // the help link
        // A second start still hides both views, so the Skip choice lasts beyond this activity.
        activity = TestStart.start();
        assertFalse(activity.findViewById(ViewIds.Z).isShown());
        assertFalse(activity.findViewById(ViewIds.q6).isShown());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void bottomMenuOpensEachScreenFromDiscover() throws Exception {
        MainActivity activity = TestStart.start();
        View menu = activity.findViewById(R.id.main_bottom_menu);
        tap(activity, menu.findViewById(R.id.main_tab_discover));
        assertTrue(activity.getDiscoverFragment().isVisible());
        tap(activity, menu.findViewById(R.id.main_tab_projects));
        assertTrue(activity.getMapListFragment().isVisible());
        tap(activity, menu.findViewById(R.id.main_tab_speedtest));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SpeedTestFragment").isVisible());
        tap(activity, menu.findViewById(R.id.main_tab_discover));
        assertTrue(activity.getDiscoverFragment().isVisible());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void discoverTitleShowsOnEveryVisit() throws Exception {
        MainActivity activity = TestStart.start();
        View menu = activity.findViewById(R.id.main_bottom_menu);
        // Discover is left and entered again by way of start and speedtest, so the title check
        // covers a return visit rather than the first one.
        for (int tab : new int[]{R.id.main_tab_discover, R.id.main_tab_start, R.id.main_tab_speedtest, R.id.main_tab_discover}) {
            tap(activity, menu.findViewById(tab));
        }
        assertEquals(activity.getString(R.string.discover_title), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void noProjectsLeavesTheListEmptyAndHidesTheAllProjectsLink() throws Exception {
        MainActivity activity = TestStart.start();
        assertEquals(0, activity.getStartFragment().getAdapter().getListSize());
        // With an empty list, ViewIds.s6 is GONE rather than merely INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(ViewIds.s6).getVisibility());
    }
}
