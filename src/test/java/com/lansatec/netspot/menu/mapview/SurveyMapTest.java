package com.lansatec.netspot.menu.mapview;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.TestProjects;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.netspot.util.FileUtils;
import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;


import app.resources.ViewIds;
import res.Ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The survey map: opened from the project list, calibrated, measured point by point (Wi-Fi scan
 * stored with each point, undo), heat map from three points, finish, JPEG export.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the heat map is drawn: its pixels are checked
public class SurveyMapTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        BillingClient.setPurchasesForTest();
        // The main thread's animation clock keeps the last case's later time: read it anew.
        android.view.animation.AnimationUtils.unlockAnimationClock();
        android.view.animation.AnimationUtils.currentAnimationTimeMillis();
        FileUtils.deleteRecursive(new File(MapLoader.DEFAULT_APP_DIR_PATH), null);
        new File(MapLoader.DEFAULT_APP_DIR_PATH).mkdirs();
        // The loader singleton outlives a case: its list would still hold the last case's projects.
        MapLoader.getInstance().getMaps().clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DatabaseManager.initializeInstance();
        // The measurement's speed test gets no server (connection refused): the point keeps its Wi-Fi scan only.
        com.lansatec.netspot.AppState.INSTANCE.getSettings().saveSpeedTestServer("http://127.0.0.1:9");
        settle(); // the start screen's delayed loading
    }

    @After
    public void tearDown() {
        BillingClient.setPurchasesForTest();
    }

    /**
     * Polls (background tasks, main looper in 100 ms steps) until done or 500 steps (settle: 100). Each step is a
     * frame: the map view's scroll animation advances as a draw would (Robolectric draws nothing).
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            MapViewFragment fragment = com.lansatec.netspot.AppState.INSTANCE.getActivity().getMapViewFragment();
            if (fragment != null && fragment.getMapView() != null) {
                fragment.getMapView().computeScroll();
            }
        }
    }

    private static void settle() throws Exception {
        int[] steps = {0};
        waitFor(() -> ++steps[0] > 100);
    }

    /** A survey project on storage (512 x 256 px plan, database), at the given stage. */
    private static void makeProject(String name, int stage, float ratio) throws Exception {
        Map map = TestProjects.make(name, 512, 256, true);
        map.setProjectStage(stage);
        map.setPx2centimeterRatio(ratio);
        MapLoader.getInstance().saveMap(map, false, "test");
    }

    /** Plus bought (the billing stand-in's test setter): the heat map is shown. */
    private static void paid() {
        BillingClient.setPurchasesForTest(new com.android.billingclient.api.Purchase("plus_lifetime", false));
    }

    /** Opens the project's map from the project list, as a tap on its snapshot does. */
    private Map openFromList(String name) throws Exception {
        return open(listed(name));
    }

    /** The project list shows the projects on storage; the named one. */
    private Map listed(String name) throws Exception {
        activity.showMapListFragment(false, "test");
        MapLoader.getInstance().clearAndGenerateMaps("");
        com.lansatec.netspot.TestStart.scansEnded();
        return MapLoader.getInstance().getMap(name);
    }

    private Map open(Map map) throws Exception {
        activity.getMapListFragment().onMapSelected(map, "mapListFragment");
        settle();
        assertTrue(activity.getMapViewFragment().isVisible());
        return map;
    }

    /** Projects → new → survey from a picture: the create screen takes a plan of 768 x 256 px; the list opens its map. */
    private Map surveyFromPicture(String name) throws Exception {
        File image = new File(activity.getCacheDir(), "plan.png");
        java.awt.image.BufferedImage plan = new java.awt.image.BufferedImage(768, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = plan.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 768, 256);
        g.dispose();
        javax.imageio.ImageIO.write(plan, "png", image);
        activity.showMapListFragment(false, "test");
        activity.getMapListFragment().startNewProject(false, null);
        settle();
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        sheet.findViewById(com.lansatec.netspot.R.id.typeFixed).performClick();
        sheet.findViewById(com.lansatec.netspot.R.id.map_download).performClick();
        settle();
        com.lansatec.netspot.menu.mapcreate.MapCreateFragment create = activity.getMapCreateFragment();
        ((EditText) create.getView().findViewById(com.lansatec.netspot.R.id.editText2)).setText(name);
        // the picker's answer, as the device would hand it back
        create.onActivityResult(123, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(image)));
        waitFor(() -> !activity.getCreateMapTaskExecuting());
        create.getView().findViewById(com.lansatec.netspot.R.id.buttonNext).performClick();
        waitFor(() -> MapLoader.getInstance().getMap(name) != null && !activity.getCreateMapTaskExecuting());
        return openFromList(name);
    }

    /** A tap at (x, y) of the map view. */
    private static void tap(MapViewExtended mapView, float x, float y) throws Exception {
        mapView.onSingleTapConfirmed(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    @Test
    public void twoPointsMarkedOnThePlanCalibrateIt() throws Exception {
        Map map = surveyFromPicture("Office");
        assertEquals(1, map.getProjectStage()); // a new survey from a picture starts at its calibration
        MapViewFragment fragment = activity.getMapViewFragment();
        MapViewExtended mapView = fragment.getMapView();
        // two points 200 px apart on the screen, typed as 5 m apart
        tap(mapView, 50, 150);
        assertFalse(fragment.getCalibrationOverlay().isShown());
        tap(mapView, 250, 150);
        assertTrue(fragment.getCalibrationOverlay().isShown());
        ((EditText) fragment.getCalibrationOverlay().findViewById(ViewIds.distance_input)).setText("5");
        fragment.getView().findViewById(Ids.zoneLayout).performClick(); // Next
        settle();
        float ratio = 500f / (200f / mapView.getScale());
        assertEquals(ratio, map.getPx2centimeterRatio(), 0.001f);
        assertEquals(2, map.getProjectStage());
        // kept after reopening: the list reads the project again from disk, its row opens the
        // details, whose resume-survey row opens the map
        MapLoader.getInstance().getMaps().clear();
        activity.getMapListFragment().onItemAction(listed("Office"), false, false);
        settle();
        activity.getMapInformationFragment().getView().findViewById(ViewIds.hideVisualizationButton).performClick();
        settle();
        assertTrue(activity.getMapViewFragment().isVisible());
        assertEquals(ratio, activity.getMapViewFragment().getScanSession().getPx2centimeterRatio(), 0.001f);
        MapLoader.getInstance().getMaps().clear();
        assertEquals(ratio, listed("Office").getPx2centimeterRatio(), 0.001f);
    }

    @Test
    public void exportOfAPlanImageThatNoLongerDecodesSharesNothing() throws Exception {
        surveyWithThreePoints(-40, -65, -90);
        Map map = openHeatMap();
        // the plan's image on storage is damaged after the map has shown it
        java.nio.file.Files.write(new File(MapLoader.DEFAULT_APP_DIR_PATH + map.getName() + "/Maps/" + map.getZoneName() + ".png").toPath(), new byte[]{1, 2, 3});
        activity.getMapViewFragment().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(ViewIds.survey_export_heatmap));
        settle();
        assertEquals(null, findJpeg(activity.getCacheDir()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLengthWithADecimalCommaTypedAndEnterEndsTheCalibration() throws Exception {
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY); // the decimal separator is a comma
        try {
            surveyFromPicture("Office");
            MapViewFragment fragment = activity.getMapViewFragment();
            MapViewExtended mapView = fragment.getMapView();
            tap(mapView, 50, 150);
            tap(mapView, 250, 150);
            assertTrue(fragment.getCalibrationOverlay().isShown());
            EditText input = fragment.getCalibrationOverlay().findViewById(ViewIds.distance_input);
            input.setText("5,5");
            input.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
            settle();
            assertFalse(fragment.getCalibrationOverlay().isShown());
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    private static ScanResult scanResult(String ssid, String bssid, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.frequency = frequency;
        result.level = level;
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return result;
    }

    /** The next Wi-Fi scan (Robolectric's WifiManager) finds these networks. */
    private static void scanFinds(ScanResult... results) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(Arrays.asList(results));
    }

    private static int count(String sql) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        android.database.Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return n;
    }

    /** Taps the start button: a point is measured at the aim; waits until its scan is stored and the points are triangulated. */
    private static void measure(MapViewFragment fragment, Map map) throws Exception {
        int before = map.getMarkers().size();
        fragment.getView().findViewById(ViewIds.startButton).performClick();
        waitFor(() -> map.getMarkers().size() > before && map.getMarkers().get(before).hasWiFiData && !fragment.isScanning() && !map.areTriangulationInProccess());
    }

    @Test
    public void measurementStoresTheScanWithThePointAndUndoRemovesIt() throws Exception {
        // unpaid: the calibrated map opens with the upgrade note in its title
        scanFinds(scanResult("home", "00:11:22:33:44:01", 2412, -45), scanResult("shop", "00:11:22:33:44:02", 5180, -60));
        makeProject("Office", 3, 2f);
        Map map = openFromList("Office");
        MapViewFragment fragment = activity.getMapViewFragment();

        measure(fragment, map);
        assertEquals(1, map.getMarkers().size());
        com.lansatec.netspot.core.map.gson.MarkerGson.Marker point = map.getMarkers().get(0);
        assertEquals(1, count("SELECT count(*) FROM ScanPoints"));
        assertEquals(2, count("SELECT count(*) FROM WlanNetworks WHERE ScanPointId = " + point.markerID));
        assertEquals(1, count("SELECT count(*) FROM WlanNetworks WHERE BSSID = '00:11:22:33:44:02' AND RSSI = -60"));

        fragment.getView().findViewById(ViewIds.undoMarkerButton).performClick();
        settle();
        assertEquals(0, map.getMarkers().size());
        assertEquals(0, count("SELECT count(*) FROM ScanPoints"));
    }

    /**
     * The user pans the map so that the aim (the view's centre, where a point is measured) is over
     * the plan at (relX, relY); a second point under the same aim is refused as too close.
     */
    private static void aimAt(MapViewFragment fragment, double relX, double relY) throws Exception {
        MapViewExtended mapView = fragment.getMapView();
        ovh.plrapps.mapview.MapView view = mapView;
        view.scrollToAndCenter(Math.round(mapView.getCoordinateTranslater().xToFractionScaled(relX, mapView.getScale())),
                Math.round(mapView.getCoordinateTranslater().yToFractionScaled(relY, mapView.getScale())));
        settle();
    }

    /** Three points across the plan (left to right) measured with the given signals (dBm) of one network, a second one at -85 dBm at each; Done after each. */
    private Map surveyWithThreePoints(int... levels) throws Exception {
        paid();
        makeProject("Office", 3, 2f);
        Map map = openFromList("Office");
        MapViewFragment fragment = activity.getMapViewFragment();
        double[] places = {0.25, 0.5, 0.75};
        for (int i = 0; i < levels.length; i++) {
            int level = levels[i];
            aimAt(fragment, places[i], 0.5);
            scanFinds(scanResult("home", "00:11:22:33:44:01", 2412, level), scanResult("shop", "00:11:22:33:44:02", 2437, -85));
            measure(fragment, map);
            window(); // the map with its triangulated points is drawn
            fragment.getView().findViewById(ViewIds.doneButton).performClick();
            settle();
            if (map.getMarkers().size() < 3) {
                // Done with fewer than three points is refused: no heat map is asked for.
                assertFalse(map.checkStoredShowVisualization());
                assertFalse(new File(MapLoader.DEFAULT_APP_DIR_PATH + "heatmap.png").exists());
            }
        }
        return map;
    }

    /**
     * The heat map of the finished snapshot, opened from the project details as a tap on the
     * snapshot does (Done itself only stores the done state): the project list reads the project
     * again and the map screen loads it with its heat map. Returns the map as read again.
     */
    private static File heatMapFile() {
        return new File(MapLoader.DEFAULT_APP_DIR_PATH + "heatmap.png");
    }

    /** The heat map file is written to its end (a PNG ends with its IEND chunk), not only opened. */
    private static boolean heatMapWritten() throws java.io.IOException {
        byte[] bytes = heatMapFile().exists() ? java.nio.file.Files.readAllBytes(heatMapFile().toPath()) : new byte[0];
        return bytes.length > 12 && new String(bytes, bytes.length - 8, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("IEND");
    }


    private Map openHeatMap() throws Exception {
        Map map = listed("Office");
        activity.setCurrentMap(map, "test");
        activity.showMapViewInformationFragment("mapListFragment", "test");
        settle();
        activity.getMapListFragment().openSnapshot(map, map.getSnapshotsID(), true, "mapInformationFragment");
        // the heat map is written and the markers' load has ended (the map's actions are enabled)
        waitFor(() -> heatMapWritten() && activity.getMapViewFragment().isAutoScanEnabled());
        assertTrue(activity.getMapViewFragment().isVisible());
        assertTrue(heatMapFile().exists());
        return map;
    }

    private static int colourAt(android.graphics.Bitmap heatMap, Map map, com.lansatec.netspot.core.map.gson.MarkerGson.Marker point) {
        int x = (int) Math.min(heatMap.getWidth() - 1, point.lon * heatMap.getWidth());
        int y = (int) Math.min(heatMap.getHeight() - 1, point.lat * heatMap.getHeight());
        return heatMap.getPixel(x, y);
    }

    /** The window drawn as the screen shows it. */
    private android.graphics.Bitmap window() {
        android.view.View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** The colour the window shows 40 px below a point of the plan, the map panned to put the point at the aim. */
    private int windowColourAt(com.lansatec.netspot.core.map.gson.MarkerGson.Marker point) throws Exception {
        MapViewExtended mapView = activity.getMapViewFragment().getMapView();
        aimAt(activity.getMapViewFragment(), point.lon, point.lat);
        int[] at = new int[2];
        mapView.getLocationInWindow(at);
        return window().getPixel(at[0] + mapView.getWidth() / 2, at[1] + mapView.getHeight() / 2 + 40);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void threePointsGiveAHeatMapColouredByTheirSignals() throws Exception {
        Map map = surveyWithThreePoints(-40, -65, -90);
        assertEquals(3, map.getMarkers().size());
        assertTrue(map.checkStoredShowVisualization());
        map = openHeatMap();
        android.graphics.Bitmap heatMap = android.graphics.BitmapFactory.decodeFile(heatMapFile().getPath());
        int strong = colourAt(heatMap, map, map.getMarkers().get(0));
        int weak = colourAt(heatMap, map, map.getMarkers().get(2));
        // The ramp runs from blue (weak) to red (strong).
        assertTrue(android.graphics.Color.red(strong) - android.graphics.Color.blue(strong) > android.graphics.Color.red(weak) - android.graphics.Color.blue(weak));
        // and the window shows it over the plan (the first run's tips skipped)
        if (activity.getOnboardingHint().getVisibility() == android.view.View.VISIBLE) {
            activity.getOnboardingHint().findViewById(com.lansatec.netspot.R.id.skip_all_tips).performClick();
        }
        strong = windowColourAt(map.getMarkers().get(0));
        weak = windowColourAt(map.getMarkers().get(2));
        assertTrue(android.graphics.Color.red(strong) - android.graphics.Color.blue(strong) > android.graphics.Color.red(weak) - android.graphics.Color.blue(weak));
        // the visualization button opens the options screen of the heat map's modes
        activity.getMapViewFragment().getView().findViewById(ViewIds.visualizationButton).performClick();
        settle();
        assertTrue(activity.getOverlayFragment().isVisible());
    }

    /**
     * The finger scrolls the map's panel until the view is in it (when it lies in the panel) and
     * taps it at the given share of its width: it must lie in the window, at least 24 dp on each side.
     */
    private void tapReached(android.view.View view, float across) {
        android.view.View scroll = view;
        while (scroll != null && !(scroll instanceof android.widget.ScrollView)) {
            scroll = scroll.getParent() instanceof android.view.View ? (android.view.View) scroll.getParent() : null;
        }
        if (scroll != null) {
            android.graphics.Rect rect = new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight());
            ((android.widget.ScrollView) scroll).offsetDescendantRectToMyCoords(view, rect);
            scroll.scrollTo(0, rect.top);
        }
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(view.isShown() && view.getGlobalVisibleRect(shown));
        android.view.View window = activity.getWindow().getDecorView();
        float dp = view.getResources().getDisplayMetrics().density;
        assertTrue(shown.toString(), shown.width() >= 24 * dp && shown.height() >= 24 * dp && shown.bottom <= window.getHeight());
        float x = shown.left + across * shown.width();
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, shown.centerY(), 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, shown.centerY(), 0));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void backFromTheOptionsTheSignalSettingsAndThePaywallShowsTheMap() throws Exception {
        makeProject("Office", 3, 2f); // unpaid: the title holds the upgrade note
        openFromList("Office");
        MapViewFragment fragment = activity.getMapViewFragment();
        if (activity.getOnboardingHint().getVisibility() == android.view.View.VISIBLE) {
            activity.getOnboardingHint().findViewById(com.lansatec.netspot.R.id.skip_all_tips).performClick();
        }
        // the visualization button, the signal settings beside it, the legend (its colour bar),
        // the Wi-Fi choice of the menu and the title strip
        Runnable[] opens = {
                () -> tapReached(fragment.getView().findViewById(ViewIds.visualizationButton), 0.5f),
                () -> tapReached(fragment.getView().findViewById(ViewIds.visualizationLayout), 0.97f),
                () -> tapReached(fragment.getView().findViewById(ViewIds.legendBar), 0.5f),
                () -> fragment.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(ViewIds.menu_refresh)),
                () -> tapReached(fragment.getView().findViewById(ViewIds.scanHeaderTitle), 0.5f)};
        String[] tags = {"visualizationOptionsFragment", "visualizationOptionsFragment", "visualizationOptionsFragment", "visualizationOptionsFragment", "payWallFragment"};
        String[] modes = {"1", "3", "3", "2", null}; // the screen's mode: options, signal settings, Wi-Fi choice
        for (int i = 0; i < opens.length; i++) {
            opens[i].run();
            settle();
            androidx.fragment.app.Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tags[i]);
            assertTrue(shown.isVisible());
            if (modes[i] != null) {
                assertEquals(modes[i], shown.requireArguments().getString("param0"));
            }
            activity.onBackPressed();
            settle();
            assertTrue(fragment.isVisible());
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void backFromTheMapAfterThePaywallOfTheFirstPointLeavesTheBottomMenu() throws Exception {
        scanFinds(scanResult("home", "00:11:22:33:44:01", 2412, -45));
        makeProject("Office", 3, 2f); // unpaid
        Map map = openFromList("Office");
        MapViewFragment fragment = activity.getMapViewFragment();
        if (activity.getOnboardingHint().getVisibility() == android.view.View.VISIBLE) {
            activity.getOnboardingHint().findViewById(com.lansatec.netspot.R.id.skip_all_tips).performClick();
        }
        for (double place : new double[]{0.25, 0.5, 0.75}) {
            aimAt(fragment, place, 0.5);
            int before = map.getMarkers().size();
            tapReached(fragment.getView().findViewById(ViewIds.startButton), 0.5f); // Start
            waitFor(() -> map.getMarkers().size() > before && !fragment.isScanning() && !map.areTriangulationInProccess());
            if (before == 0) { // the paywall after the first point, closed by Back
                assertTrue(activity.getSupportFragmentManager().findFragmentByTag("payWallFragment").isVisible());
                activity.onBackPressed();
                settle();
            }
            assertTrue(fragment.isVisible());
        }
        activity.onBackPressed(); // from the map to the project list, then the bottom menu's Discover (second of four)
        settle();
        assertTrue(activity.getMapListFragment().isVisible());
        tapReached(activity.findViewById(com.lansatec.netspot.R.id.main_bottom_menu), 0.375f);
        settle();
        assertTrue(activity.getDiscoverFragment().isVisible());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void aPointNearEachCornerOfThePlanIsMeasured() throws Exception {
        scanFinds(scanResult("home", "00:11:22:33:44:01", 2412, -45));
        makeProject("Office", 3, 2f);
        Map map = openFromList("Office");
        MapViewFragment fragment = activity.getMapViewFragment();
        double[][] corners = {{0.02, 0.02}, {0.98, 0.02}, {0.02, 0.98}, {0.98, 0.98}};
        for (double[] corner : corners) {
            aimAt(fragment, corner[0], corner[1]);
            measure(fragment, map);
            com.lansatec.netspot.core.map.gson.MarkerGson.Marker point = map.getMarkers().get(map.getMarkers().size() - 1);
            assertEquals(corner[0], point.lon, 0.01);
            assertEquals(corner[1], point.lat, 0.01);
        }
        assertEquals(4, map.getMarkers().size());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void oneTickedNetworkIsSavedForTheHeatMap() throws Exception {
        surveyWithThreePoints(-40, -65, -90);
        Map map = openHeatMap();
        if (activity.getOnboardingHint().getVisibility() == android.view.View.VISIBLE) {
            activity.getOnboardingHint().findViewById(com.lansatec.netspot.R.id.skip_all_tips).performClick();
        }
        // red over blue at the first point (home -40 dBm, shop -85 dBm), in the written heat map and on screen
        java.util.function.IntUnaryOperator warmth = colour -> android.graphics.Color.red(colour) - android.graphics.Color.blue(colour);
        int written = warmth.applyAsInt(colourAt(android.graphics.BitmapFactory.decodeFile(heatMapFile().getPath()), map, map.getMarkers().get(0)));
        int shown = warmth.applyAsInt(windowColourAt(map.getMarkers().get(0)));
        // the menu's network choice: the first network's box (home) unticked, the second (shop) left ticked, then back
        activity.getMapViewFragment().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(ViewIds.menu_refresh));
        settle();
        android.view.View box = activity.getSupportFragmentManager().findFragmentByTag("visualizationOptionsFragment").getView().findViewById(2131299783);
        assertTrue(box.isShown() && box.getHeight() > 0);
        assertEquals("home", ((android.widget.TextView) ((android.view.View) box.getParent()).findViewById(2131298344)).getText().toString());
        heatMapFile().delete();
        box.performClick();
        settle();
        activity.onBackPressed(); // applies the choice
        waitFor(() -> heatMapWritten() && !activity.getMapViewFragment().isBusy());
        activity.onBackPressed();
        settle();
        assertTrue(activity.getMapViewFragment().isVisible());
        assertEquals(1, count("SELECT count(*) FROM SelectedNetworks WHERE BSSID = '00:11:22:33:44:02'"));
        assertEquals(1, count("SELECT count(*) FROM SelectedNetworks"));
        assertFalse(DatabaseManager.getInstance().isOpened()); // the project database is closed again
        // the heat map follows shop alone: colder there, in the written heat map and on screen
        assertTrue(written > warmth.applyAsInt(colourAt(android.graphics.BitmapFactory.decodeFile(heatMapFile().getPath()), map, map.getMarkers().get(0))));
        assertTrue(shown > warmth.applyAsInt(windowColourAt(map.getMarkers().get(0))));
        // the map is no longer busy: back leaves it
        activity.onBackPressed();
        settle();
        assertFalse(activity.getMapViewFragment().isVisible());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
    public void theSignalSettingsRangeIsTheLegendsAndTheHeatMaps() throws Exception {
        surveyWithThreePoints(-40, -65, -90);
        openHeatMap();
        if (activity.getOnboardingHint().getVisibility() == android.view.View.VISIBLE) {
            activity.getOnboardingHint().findViewById(com.lansatec.netspot.R.id.skip_all_tips).performClick();
        }
        android.view.View map = activity.getMapViewFragment().getView();
        tapReached(map.findViewById(ViewIds.visualizationLayout), 0.97f); // the signal settings
        settle();
        android.view.View screen = activity.getOverlayFragment().getView();
        // max -40, min -60 typed in their fields, each left for the next (which moves its bar)
        EditText max = screen.findViewById(ViewIds.maxEdit);
        tapReached(max, 0.5f);
        max.setText("-40");
        EditText min = screen.findViewById(ViewIds.minEdit);
        tapReached(min, 0.5f);
        min.setText("-60");
        tapReached(screen.findViewById(ViewIds.signalEdit), 0.5f);
        heatMapFile().delete();
        activity.onBackPressed(); // applies the range
        waitFor(() -> heatMapWritten() && !activity.getMapViewFragment().isBusy());
        activity.onBackPressed();
        settle();
        assertTrue(activity.getMapViewFragment().isVisible());
        // the legend's ends read the range set (its bar runs from weak, blue, at the left, to strong, red); so
        // does the range stored for the heat map (the kind's getters are crosswise: getMaxValue the bottom)
        assertEquals("-60dBm", ((android.widget.TextView) map.findViewById(ViewIds.maxValueText)).getText().toString());
        assertEquals("-40dBm", ((android.widget.TextView) map.findViewById(ViewIds.minValueText)).getText().toString());
        assertEquals(-60, app.map.markers.SignalMetric.SIGNAL.getMaxValue());
        assertEquals(-40, app.map.markers.SignalMetric.SIGNAL.getMinValue());
    }

    @Test
    public void heatMapOfAnUnpaidUserIsNotShown() throws Exception {
        makeProject("Office", 3, 2f);
        Map map = listed("Office");
        activity.setCurrentMap(map, "test");
        activity.showMapViewInformationFragment("mapListFragment", "test");
        settle();
        // The heat map of a snapshot asked from the project details: the paywall, no map.
        activity.getMapListFragment().openSnapshot(map, map.getSnapshotsID(), true, "mapInformationFragment");
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("payWallFragment"));
        assertFalse(map.checkStoredShowVisualization());
        assertTrue(activity.getMapViewFragment() == null || !activity.getMapViewFragment().isVisible());
    }

    @Test
    public void finishingTheSurveySetsTheDoneState() throws Exception {
        Map map = surveyWithThreePoints(-40, -65, -90);
        assertTrue(map.checkStoredReadyForVisualization(map.getSnapshotsID()));
        assertTrue(map.checkStoredShowVisualization());
        // the finish screen shows the project; its close opens the project's details
        androidx.fragment.app.Fragment finish = activity.getSupportFragmentManager().findFragmentByTag("finishSurveyFragment");
        assertTrue(finish.isVisible());
        assertEquals("Office", ((android.widget.TextView) finish.getView().findViewById(com.lansatec.netspot.R.id.projectName)).getText().toString());
        finish.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.lansatec.netspot.R.id.close_id));
        settle();
        assertTrue(activity.getMapInformationFragment().isVisible());
    }

    @Test
    public void exportWritesAJpegOfTheMapWithItsHeatMap() throws Exception {
        surveyWithThreePoints(-40, -65, -90);
        Map map = openHeatMap();
        activity.getMapViewFragment().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(ViewIds.survey_export_heatmap));
        File[] jpeg = new File[1];
        waitFor(() -> (jpeg[0] = findJpeg(activity.getCacheDir())) != null);
        assertNotNull(jpeg[0]);
        android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeFile(jpeg[0].getPath());
        assertEquals(map.getWidthPx(), image.getWidth());
        // the heat map's colours over the plan (black), 40 px below the points (their markers)
        int strong = image.getPixel((int) (map.getMarkers().get(0).lon * image.getWidth()), (int) (map.getMarkers().get(0).lat * image.getHeight()) + 40);
        int weak = image.getPixel((int) (map.getMarkers().get(2).lon * image.getWidth()), (int) (map.getMarkers().get(2).lat * image.getHeight()) + 40);
        assertTrue(android.graphics.Color.red(strong) - android.graphics.Color.blue(strong) > android.graphics.Color.red(weak) - android.graphics.Color.blue(weak));
        // and it is handed to the share chooser
        android.content.Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
    }

    private static File findJpeg(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                File found = file.isDirectory() ? findJpeg(file) : (file.getName().endsWith(".jpeg") ? file : null);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aTappedPointIsTheMarkerLayersCurrentMarker() throws Exception {
        scanFinds(scanResult("home", "00:11:22:33:44:01", 2412, -45));
        makeProject("Office", 3, 2f);
        Map map = openFromList("Office");
        MapViewFragment fragment = activity.getMapViewFragment();
        measure(fragment, map);
        com.lansatec.netspot.core.map.gson.MarkerGson.Marker point = map.getMarkers().get(0);
        MapViewExtended mapView = fragment.getMapView();
        android.view.View marker = mapView.findViewWithTag(MarkerLayer.DEFAULT_MARKER_TAG + point.markerID);
        int[] at = new int[2];
        int[] base = new int[2];
        marker.getLocationInWindow(at);
        mapView.getLocationInWindow(base);
        tap(mapView, at[0] - base[0] + marker.getWidth() / 2f, at[1] - base[1] + marker.getHeight() / 2f);
        assertEquals(point.markerID, fragment.getMapPresenter().getCurrentMarker().markerID);
    }

    @Test
    public void loadedPointsAreReportedWithoutHoldingTheScreenWhileATriangulationRuns() throws Exception {
        makeProject("Office", 3, 2f);
        Map map = openFromList("Office");
        java.util.Date start = new java.util.Date();
        java.util.Date[] reported = new java.util.Date[1];
        new com.lansatec.netspot.core.map.maploader.tasks.MapMarkerImportTask(null, date -> reported[0] = date, map, new com.google.gson.Gson(), start)
                .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR).get(); // the points are read
        // a marker is added meanwhile: its triangulation runs (held here until the import is reported)
        java.util.concurrent.CountDownLatch reportedLatch = new java.util.concurrent.CountDownLatch(1);
        boolean[] screenHeld = new boolean[1];
        Thread triangulationTime = new Thread(() -> {
            synchronized (map) {
                try {
                    screenHeld[0] = !reportedLatch.await(5, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        triangulationTime.start();
        while (triangulationTime.getState() != Thread.State.TIMED_WAITING) Thread.sleep(1);
        map.setTriangulation("test", true);
        shadowOf(Looper.getMainLooper()).idle(); // the import's end reaches the main thread
        reportedLatch.countDown();
        triangulationTime.join();
        assertEquals(start, reported[0]);
        assertFalse(screenHeld[0]);
    }
}
