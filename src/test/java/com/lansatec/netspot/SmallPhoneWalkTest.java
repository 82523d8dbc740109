package com.lansatec.netspot;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.resources.ViewIds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The walk from the start on a small phone (360 x 740 dp): each control on the way is shown whole
 * in its window, not 0 px, and a finger's touch at its middle reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class SmallPhoneWalkTest {

    @Test
    public void eachScreenWithinThreeTouchesOfTheStartIsUsable() throws Exception {
        FileUtils.deleteRecursive(new File(MapLoader.DEFAULT_APP_DIR_PATH), null); // the examples come back
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(AppLauncher.readScanResults(new File("src/test/resources/launcher/scan_results.csv")));
        MainActivity activity = TestStart.start();
        View start = activity.getStartFragment().getView();
        reachable(start.findViewById(ViewIds.q6)); // Help
        reachable(start.findViewById(ViewIds.Z)); // Skip

        // the Plus card, the paywall's intro and its plans
        touch(start.findViewById(ViewIds.y7));
        touch(activity.findViewById(2131299455)); // Continue
        reachable(activity.findViewById(2131300075)); // a plan
        shown(activity.findViewById(2131300053)); // the page dots
        reachable(activity.findViewById(2131300049)); // Buy
        touch(activity.findViewById(2131300245)); // close
        assertTrue(activity.getStartFragment().isVisible());

        View menu = activity.findViewById(R.id.main_bottom_menu);
        touch(menu.findViewById(R.id.main_tab_discover));
        View discover = activity.getDiscoverFragment().getView();
        reachable(discover.findViewById(R.id.buttonBands));
        reachable(discover.findViewById(R.id.buttonSecurity));
        TestStart.scansEnded();
        touch(activity.findViewById(2131299420)); // the first network's row
        Dialog details = ShadowDialog.getLatestDialog();
        touch(details.findViewById(2131300253)); // close
        touch(((TabLayout) discover.findViewById(R.id.fixture_tabs)).getTabAt(1).view); // comparison
        touch(discover.findViewById(R.id.fab_lock)); // the split: the graph folds away
        reachable(discover.findViewById(R.id.fab_lock));

        touch(menu.findViewById(R.id.main_tab_projects));
        touch(activity.findViewById(R.id.sortingText));
        Dialog sort = ShadowDialog.getLatestDialog();
        touch(sort.findViewById(R.id.project_sort_datemodified)); // the longest field name
        touch(sort.findViewById(R.id.sort_by_done));
        shown(activity.findViewById(R.id.recyclerViewMapList));

        touch(menu.findViewById(R.id.main_tab_speedtest));
        reachable(activity.findViewById(R.id.start_button));

        // the example survey project, its details and its map
        touch(menu.findViewById(R.id.main_tab_start));
        touch(row(activity.getStartFragment().getView(), "Home"));
        touch(shownOne(activity.getWindow().getDecorView(), R.id.hideVisualizationButton));
        View map = activity.findViewById(R.id.mapFrame);
        Rect frame = shown(map);
        Rect panel = shown(activity.findViewById(R.id.floorLayout));
        assertTrue("the aim, the map's middle, is above the panel", frame.centerY() < panel.top);
        reachable(activity.findViewById(R.id.startButton));
        reachable(activity.findViewById(R.id.undoMarkerButton));

        // the example plan: its first tip shows whole and its Skip all tips is reached
        touch(menu.findViewById(R.id.main_tab_start));
        touch(row(activity.getStartFragment().getView(), "Sample - Office Space"));
        touch(shownOne(activity.getWindow().getDecorView(), R.id.hideVisualizationButton));
        shown(shownOne(activity.getWindow().getDecorView(), R.id.onboarding_window));
        touch(shownOne(activity.getWindow().getDecorView(), R.id.skip_all_tips));
        reachable(activity.findViewById(R.id.startButton));
    }

    /** The list row that shows the name. */
    private static View row(View list, String name) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        list.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The one shown view of the id where a screen holds it twice. */
    private static View shownOne(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownOne(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger's touch at the middle of the control, which must be reachable. */
    private static void touch(View control) {
        Rect shown = reachable(control);
        View window = control.getRootView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, shown.centerX(), shown.centerY(), 0));
        for (int frame = 0; frame < 20; frame++) { // slides and fades are drawn to their end
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            View top = control.getRootView();
            top.draw(new Canvas(Bitmap.createBitmap(Math.max(top.getWidth(), 1), Math.max(top.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The view is shown, not 0 px and whole inside its window once a finger scrolls to it. */
    private static Rect shown(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        String name = name(view);
        assertTrue(name + " is shown", view.isShown());
        assertTrue(name + " is not 0 px", view.getWidth() > 0 && view.getHeight() > 0);
        Rect shown = new Rect();
        View window = view.getRootView();
        assertTrue(name + " is on the screen", view.getGlobalVisibleRect(shown)
                && shown.width() == view.getWidth() && shown.height() == view.getHeight()
                && shown.right <= window.getWidth() && shown.bottom <= window.getHeight());
        return shown;
    }

    /** The control is shown and the topmost clickable view under its middle is it or one of its children. */
    private static Rect reachable(View control) {
        Rect shown = shown(control);
        String name = name(control);
        View hit = hit(control.getRootView(), shown.centerX(), shown.centerY());
        for (View up = hit; up != control; up = (View) up.getParent()) {
            assertTrue(name + " is reached by a touch, not " + hit, up != null && up.getParent() instanceof View);
        }
        return shown;
    }

    private static String name(View view) {
        return view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
    }

    private static View hit(View view, int x, int y) {
        Rect area = new Rect();
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(area) || !area.contains(x, y)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View inner = hit(group.getChildAt(i), x, y);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return view.isClickable() ? view : null;
    }
}
