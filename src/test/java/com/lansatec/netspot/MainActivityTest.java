package com.lansatec.netspot;

import android.os.Looper;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: MainActivity opens the start screen, whose list shows the projects found on storage.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void clearProjects() {
        FileUtils.deleteRecursive(new File(MapLoader.DEFAULT_APP_DIR_PATH), null);
        new File(MapLoader.DEFAULT_APP_DIR_PATH).mkdirs();
    }

    private static void project(String name) throws Exception {
        File zone = new File(MapLoader.DEFAULT_APP_DIR_PATH + name + "/Android/Zone 1");
        assertTrue(zone.mkdirs());
        Files.writeString(new File(zone, "map.json").toPath(), "{}");
    }

    @Test
    public void startScreenListsTheProjectsOnStorage() throws Exception {
        project("North wing");
        project("South wing");
        MainActivity activity = TestStart.start();
        StartFragment startFragment = activity.getStartFragment();
        assertTrue(startFragment.isVisible());
        assertEquals(2, startFragment.getAdapter().getListSize());
    }

    @Test
    public void bottomMenuOpensDiscoverThroughTheStartScreen() throws Exception {
        MainActivity activity = TestStart.start();
        BottomNavigationView menu = activity.findViewById(R.id.main_bottom_menu);
        menu.setSelectedItemId(R.id.main_tab_discover);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getDiscoverFragment().isVisible());
        assertTrue(activity.getStartFragment().isHidden());
    }

    @Test
    public void noProjectsLeavesTheListEmptyAndHidesTheAllProjectsLink() throws Exception {
        MainActivity activity = TestStart.start();
        assertEquals(0, activity.getStartFragment().getAdapter().getListSize());
        assertEquals(View.GONE, activity.findViewById(ViewIds.s6).getVisibility());
    }
}
