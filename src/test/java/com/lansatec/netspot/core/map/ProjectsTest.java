/*
 * Robolectric cases for the projects features: the list screen (sorting, search, selection,
 * deletion), export and import as zip, new projects and zones made from a picked image or a blank
 * layout, the details screen, and the project database. Each case starts through setUp, which
 * starts the activity, wipes the shared projects folder and rescans, so a case sees only the
 * projects it makes. Projects are made on disk with makeProject and reach the list only through
 * rescan, which reloads the MapLoader singleton. The MapLoader and DatabaseManager singletons, the
 * AppState settings and the projects folder are shared across cases in the JVM. Work that runs in
 * the background is waited on by polling (waitFor, the loops around Thread.sleep,
 * TestStart.scansEnded), and posted main-thread work runs only when idle or idleFor drains the
 * main looper.
 */
package com.lansatec.netspot.core.map;

import android.app.Activity;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.map.list.MapAdapter;
import app.resources.ViewIds;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.TestStart;
import com.lansatec.netspot.R;
import com.lansatec.netspot.menu.mapcreate.MapCreateFragment;
import com.lansatec.netspot.menu.maplist.ZoneSnapshotItem;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.menu.maplist.MapListFragment;
import com.lansatec.netspot.menu.maplist.ProjectsSortBy;
import com.lansatec.netspot.menu.maplist.ProjectsSortByOrder;
import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.netspot.util.FileUtils;
import com.lansatec.netspot.util.ZipTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Projects: the list read from storage (sorted, searched, deleted), export and import as zip, new
 * projects and zones from an image or a blank layout, a new project's map and database, details
 * (rename checked against existing folders).
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
    /**
     * The activity each case drives; cases that recreate or restart it reassign this field, so
     * that row, rows, tapInList and openList read the current instance.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The start screen builds the shared list adapter after its delayed first load (its scan
        // ended: a scan prunes half-made project folders); the list screen is reached only after that.
        activity = TestStart.start();
        // Sets up the manager that makeProject, setDatabase and openDatabase later reach through
        // DatabaseManager.getInstance().
        DatabaseManager.initializeInstance();
        // The projects folder is a static path shared by every case in the JVM, so the projects an
        // earlier case made are removed here.
        FileUtils.deleteRecursive(new File(MapLoader.DEFAULT_APP_DIR_PATH), null);
        // Recreated empty so that makeProject and imports have a parent folder to write into.
        new File(MapLoader.DEFAULT_APP_DIR_PATH).mkdirs();
        // Brings the loader's list in line with the now empty folder before the case starts.
        rescan();
    }

    private static void idle() {
        // Runs only the main-looper tasks that are already due; it does not advance the looper
        // clock, so delayed posts need idleFor (as in waitFor and detailsText).
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rescans and waits for the list to come back on the main thread. */
    private static void rescan() throws InterruptedException {
        // Rebuilds the loader's list from disk; the argument is passed as it stands. scansEnded
        // then waits for the queued scan, and idle delivers whatever that scan posted to the main
        // thread.
        MapLoader.getInstance().clearAndGenerateMaps("");
        TestStart.scansEnded();
        idle();
    }

    /** A survey project as the create screen leaves it, with a JPEG of its plan beside the PNG. */
    private static Map makeProject(String name) throws Exception {
        // The plan is 512 x 256 px; projectListIsReadFromStorageSortedSearchedAndDeleted asserts
        // the 512 width after a rescan.
        Map map = TestProjects.make(name, 512, 256, true);
        // The ".jpeg" file holds text, not image data. exportZipsTheProjectTwice asserts that the
        // export leaves it out, and countJpegs counts only ".jpg", so it never adds to a tile
        // count.
        FileUtils.saveStringToFile("jpeg", new File(MapLoader.DEFAULT_APP_DIR_PATH + name + "/Maps", "Zone 1.jpeg"));
        return map;
    }

    /** The name on the list screen's row at a position (row 0 is the header). */
    private String row(int position) {
        // Row reading does not depend on what the RecyclerView has laid out: a fresh holder is
        // created for the row's view type and bound directly, so any position up to getListSize
        // can be read.
        MapAdapter adapter = activity.getMapListFragment().getAdapter();
        RecyclerView list = activity.getMapListFragment().getView().findViewById(R.id.recyclerViewMapList);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(ViewIds.mapName)).getText().toString();
    }

    @Test
    public void projectListIsReadFromStorageSortedSearchedAndDeleted() throws Exception {
        makeProject("B site");
        makeProject("A site");
        // The sort settings are saved before the screen is shown; refreshSort then applies them to
        // the adapter.
        AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectsSortBy.NAME);
        AppState.INSTANCE.getSettings().saveProjectSortByOrder(ProjectsSortByOrder.ASC);
        activity.showMapListFragment(false, "test");
        rescan();
        MapListFragment screen = activity.getMapListFragment();
        screen.refreshSort();
        // getListSize counts projects without the header row: two projects give 2, while their
        // rows sit at positions 1 and 2.
        assertEquals(2, screen.getAdapter().getListSize());
        assertEquals("A site", row(1));
        // Flips ASC to DESC, so the first project row becomes "B site".
        screen.clickSortOrder();
        assertEquals("B site", row(1));
        // The arguments are passed as they stand; together with onStateChanged(false) they narrow
        // the list to one project, and onStateChanged(true) brings both back.
        screen.test("3", "", " b ");
        screen.onStateChanged(false);
        assertEquals(1, screen.getAdapter().getListSize());
        assertEquals("B site", row(1));
        screen.onStateChanged(true);
        assertEquals(2, screen.getAdapter().getListSize());

        // delete from the row's sheet, confirmed in its dialog
        Map first = MapLoader.getInstance().getMap("A site");
        assertEquals(512, first.getWidthPx());
        // Opens the confirmation dialog; pressing its positive button starts the deletion, which
        // ends after the click returns.
        screen.deleteMapFromBottomSheet(first, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for up to 500 x 20 ms = 10 s, idling each pass so that main-thread callbacks of
        // the deletion run.
        for (int i = 0; i < 500 && new File(MapLoader.DEFAULT_APP_DIR_PATH + "A site").exists(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(new File(MapLoader.DEFAULT_APP_DIR_PATH + "A site").exists());
        // The loader's list is checked as well as the folder: one project is left, and it is "B
        // site".
        assertEquals(1, MapLoader.getInstance().getMaps().size());
        assertEquals("B site", MapLoader.getInstance().getMaps().get(0).getName());
    }

    @Test
    public void sortSheetTurnsTheActiveFieldsOrderAndClosesWithDone() throws Exception {
        makeProject("B site");
        makeProject("A site");
        AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectsSortBy.NAME);
        AppState.INSTANCE.getSettings().saveProjectSortByOrder(ProjectsSortByOrder.DESC);
        activity.showMapListFragment(false, "test");
        rescan();
        activity.getMapListFragment().refreshSort();
        assertEquals("B site", row(1));
        activity.getMapListFragment().getView().findViewById(R.id.sortingText).performClick();
        idle();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        // Tapping the field that is already active reverses its order (DESC to ASC) without
        // changing the field, so "A site" comes first.
        sheet.findViewById(R.id.project_sort_name).performClick();
        assertEquals("A site", row(1));
        // Done closes the sheet; the idle lets the dismissal run before isShowing is checked.
        sheet.findViewById(R.id.sort_by_done).performClick();
        idle();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void nameSortOrdersTheNumbersInNamesByValue() throws Exception {
        // "Site 105" sorts before "Site 16" in plain string order ('0' < '6'), so the expected
        // order is reached only if the digits compare as numbers. The 14-digit numbers are larger
        // than Integer.MAX_VALUE (2147483647), so the value comparison must hold beyond the int
        // range.
        makeProject("Scan 20240101120000");
        makeProject("Scan 20231231120000");
        makeProject("Site 105");
        makeProject("Site 16");
        AppState.INSTANCE.getSettings().saveProjectSortBy(ProjectsSortBy.NAME);
        AppState.INSTANCE.getSettings().saveProjectSortByOrder(ProjectsSortByOrder.ASC);
        activity.showMapListFragment(false, "test");
        rescan();
        activity.getMapListFragment().refreshSort();
        assertEquals(java.util.Arrays.asList("Scan 20231231120000", "Scan 20240101120000", "Site 16", "Site 105"), rows());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void sheetsShownWhileTheScreenTurnsLeaveTheListUsable() throws Exception {
        makeProject("A site");
        // The case builds its own controller because recreate() lives on the ActivityController,
        // and setUp's activity came from TestStart without one.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Repeats TestStart.start's waits for the new activity: first the start screen's adapter,
        // then the scans that its first load queued.
        waitFor(() -> activity.getStartFragment().getAdapter() != null);
        TestStart.scansEnded();
        openList();

        // the sort sheet comes back after the turn
        activity.getMapListFragment().getView().findViewById(R.id.sortingText).performClick();
        idle();
        // canClickButton is false while the sort sheet is open.
        assertFalse(activity.getMapListFragment().canClickButton());
        // Simulates the screen turn: the activity is destroyed and rebuilt, so controller.get()
        // must be read again.
        controller.recreate();
        idle();
        activity = controller.get();
        // the list is built again on the new activity, not kept from the old one
        org.junit.Assert.assertSame(activity, activity.getMapListFragment().getView().getContext());
        // The sheet shown again after the turn is dismissed; canClickButton must then be true
        // again.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(activity.getMapListFragment().canClickButton());

        // a project's action sheet, opened by a long press on its tile
        RecyclerView list = activity.getMapListFragment().getView().findViewById(R.id.recyclerViewMapList);
        // Child 0 is the header tile, so child 1 is the "A site" tile.
        list.getChildAt(1).performLongClick();
        idle();
        assertFalse(activity.getMapListFragment().canClickButton());
        controller.recreate();
        idle();
        activity = controller.get();
        // Unlike the sort sheet, nothing needs to be dismissed here: after the turn the list is
        // clickable straight away.
        assertTrue(activity.getMapListFragment().canClickButton());
    }

    /** The names on the list screen's rows. */
    private java.util.List<String> rows() {
        java.util.List<String> names = new java.util.ArrayList<>();
        // The loop runs from 1 through getListSize inclusive because position 0 is the header.
        for (int i = 1; i <= activity.getMapListFragment().getAdapter().getListSize(); i++) {
            names.add(row(i));
        }
        return names;
    }

    /** Types text into the shown text editor and presses Enter. */
    private void enterText(String text) {
        // The editor belongs to whichever fragment is current, which is the text-entry screen
        // opened by the search, rename or description menu.
        EditText editor = activity.getCurrentFragment().getView().findViewById(R.id.editText);
        editor.setText(text);
        // Only the ACTION_DOWN of Enter is sent; the idle that follows runs whatever the editor
        // posts when it accepts the text.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    @Test
    public void searchFromTheMenuFiltersTheListUntilCleared() throws Exception {
        // "Carport" and "Bar" contain "ar" and "Home" does not, so the search "ar" must keep
        // exactly the first two.
        makeProject("Carport");
        makeProject("Bar");
        makeProject("Home");
        activity.showMapListFragment(false, "test");
        rescan();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.find_id).isVisible());
        shadowOf(activity).clickMenuItem(R.id.find_id);
        enterText("ar");
        assertTrue(activity.getMapListFragment().isVisible());
        assertTrue(rows().containsAll(java.util.Arrays.asList("Carport", "Bar")));
        assertFalse(rows().contains("Home"));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.find_id_blue).isVisible());
        // the active search reopens on its text; emptied, every project is back
        shadowOf(activity).clickMenuItem(R.id.find_id_blue);
        assertEquals("ar", ((EditText) activity.getCurrentFragment().getView().findViewById(R.id.editText)).getText().toString());
        enterText("");
        assertTrue(activity.getMapListFragment().isVisible());
        assertTrue(rows().containsAll(java.util.Arrays.asList("Carport", "Bar", "Home")));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.find_id_blue).isVisible());
    }

    @Test
    public void exportZipsTheProjectTwice() throws Exception {
        Map map = makeProject("Office");
        // The array lets the anonymous listener hand the finished file back to the test method.
        final File[] result = new File[1];
        ZipTask.ZipProgressionListener listener = new ZipTask.ZipProgressionListener() {
            public void fileListAcquired() {}
            public void onProgress(int progress) {}
            public void onZipFinished(File file) { result[0] = file; }
            public void onZipError() {}
        };
        // With the last argument false, the export is a ".netspu" holding the database and the PNG
        // plan but not the ".jpeg" file.
        map.zip(listener, false, false);
        // Waits up to 50 x 20 ms = 1 s for onZipFinished.
        for (int i = 0; i < 50 && result[0] == null; i++) { Thread.sleep(20); idle(); }
        assertEquals("Office.netspu", result[0].getName());
        ZipFile inner = new ZipFile(result[0]);
        assertNotNull(inner.getEntry("database.db3"));
        assertNotNull(inner.getEntry("Maps/Zone 1.png"));
        assertNull(inner.getEntry("Maps/Zone 1.jpeg"));
        inner.close();
        // Reset, so that the second wait cannot be satisfied by the first file.
        result[0] = null;
        // With the last argument true, the result is a ".zip" wrapping the ".netspu" under the
        // project's name.
        map.zip(listener, false, true);
        for (int i = 0; i < 50 && result[0] == null; i++) { Thread.sleep(20); idle(); }
        assertEquals("Office.zip", result[0].getName());
        ZipFile outer = new ZipFile(result[0]);
        assertNotNull(outer.getEntry("Office.netspu"));
        outer.close();
    }

    @Test
    public void newProjectHasMapAndDatabase() throws Exception {
        Map map = makeProject("Home");
        // map.json lies in the map's own directory, while the project directory is named after the
        // project.
        assertTrue(new File(map.getDirectory(), "map.json").exists());
        assertEquals("Home", map.getProjectDirectory().getName());
        DatabaseManager.getInstance().setDatabase("Home", true, true, "test");
        assertEquals("Home", activity.getSurveyNameFromDB(true));
        // The project database is expected at version 3 and to hold a ScanPoints table.
        assertEquals(3, activity.getProjectVersion(true));
        assertTrue(activity.ifTableExists("ScanPoints"));
        map.updateStoredReadyForVisualization(true, 7);
        // The stored value is checked on a map loaded again from its config file, so it must have
        // been persisted and not just kept in memory.
        assertTrue(MapLoader.getInstance().loadMap(map.getConfigFile(), map.getSurveyProject()).checkStoredReadyForVisualization(7));
    }

    @Test
    public void projectDatabaseChangedWhileHeldOpensOnceTheHolderCloses() throws Exception {
        makeProject("One");
        makeProject("Two");
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.setDatabase("One", true, true, "test");
        // openDatabase leaves the database held open until closeDatabase is called.
        assertNotNull(manager.openDatabase());
        // another thread changes the project while this holder still has the database open
        Thread change = new Thread(() -> manager.setDatabase("Two", true, true, "test"));
        // Daemon threads cannot keep the JVM alive if one of them hangs.
        change.setDaemon(true);
        change.start();
        // The pause lets the change thread reach setDatabase while the database is still held; the
        // case then expects the change to finish once closeDatabase has run.
        Thread.sleep(200);
        Thread close = new Thread(manager::closeDatabase);
        close.setDaemon(true);
        close.start();
        // Each join is bounded at 5 s; the isAlive checks that follow fail the case if either
        // thread is still running.
        close.join(5000);
        change.join(5000);
        assertFalse(close.isAlive());
        assertFalse(change.isAlive());
        // The survey name comes from "Two", so the change did take effect after the holder closed.
        assertEquals("Two", activity.getSurveyNameFromDB(true));
    }

    @Test
    public void renameRefusesAnExistingFolder() throws Exception {
        Map first = makeProject("One");
        makeProject("Two");
        String parent = first.getProjectDirectory().getParent();
        // Refused because the target folder "Two" already exists; "Three" is free and is accepted,
        // and the database's survey name follows the new name.
        assertFalse(activity.renameProjectOrZone(first, first.getProjectDirectory().getPath(), parent + "/Two"));
        assertTrue(activity.renameProjectOrZone(first, first.getProjectDirectory().getPath(), parent + "/Three"));
        DatabaseManager.getInstance().setDatabase("Three", true, true, "test");
        assertEquals("Three", activity.getSurveyNameFromDB(true));
    }

    @Test
    public void exportFromTheDetailsIsShared() throws Exception {
        // FileProvider keeps the folders of the first case in this JVM that shared a file: forget them
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is reached by reflection; get(null) reads it
        // because the field is static.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        makeProject("Office");
        activity.showMapListFragment(false, "test");
        rescan();
        // the row opens the details; their export row asks the export prompt, whose OK zips and shares
        activity.getMapListFragment().onItemAction(MapLoader.getInstance().getMap("Office"), false, false);
        idle();
        activity.getMapInformationFragment().getView().findViewById(ViewIds.surveyButton).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Single-slot array because the waitFor lambda assigns it, and a lambda can write only
        // through an effectively final reference.
        Intent[] shared = new Intent[1];
        waitFor(() -> (shared[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The share goes out as a chooser wrapping a send intent; the stream extra of that inner
        // intent carries the zip.
        assertEquals(Intent.ACTION_CHOOSER, shared[0].getAction());
        Uri zip = ((Intent) shared[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip lies in the app's cache folder under the project's name and is exposed through
        // the app's FileProvider.
        assertEquals("content://com.lansatec.netspotapp.fileprovider/cache/Office.zip", zip.toString());
    }

    /** Polls (background tasks, main looper, 1 s steps of the looper clock) until done or ~20 s. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Each pass sleeps 50 ms of real time so background threads can progress, then advances
        // the looper clock by 1 s so that delayed posts fire. It returns silently when the limit
        // is reached, which is why callers assert again after waiting.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
    }

    private static int countJpegs(File dir) {
        int count = 0;
        // listFiles gives null for a missing folder, which counts as 0.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only names ending in ".jpg" count, so the ".jpeg" file from makeProject is never
                // included.
                count += file.isDirectory() ? countJpegs(file) : (file.getName().endsWith(".jpg") ? 1 : 0);
            }
        }
        return count;
    }

    @Test
    public void exportedZipIsImportedThroughTheListScreen() throws Exception {
        Map map = makeProject("Office");
        // A map must be at least 256 px on each side; 512 x 256 gives two tiles.
        ImageIO.write(new BufferedImage(512, 256, BufferedImage.TYPE_INT_RGB), "png", new File(map.getProjectDirectory(), "Maps/Zone 1.png"));
        final File[] zip = new File[1];
        ZipTask.ZipProgressionListener listener = new ZipTask.ZipProgressionListener() {
            public void fileListAcquired() {}
            public void onProgress(int progress) {}
            public void onZipFinished(File file) { zip[0] = file; }
            public void onZipError() {}
        };
        map.zip(listener, false, false);
        waitFor(() -> zip[0] != null);
        // Reset between the two exports so the second wait waits for the outer zip.
        zip[0] = null;
        map.zip(listener, false, true);
        waitFor(() -> zip[0] != null);
        // The project is deleted so that only the import can bring it back.
        FileUtils.deleteRecursive(map.getProjectDirectory(), null);

        activity.showMapListFragment(false, "test");
        // Hands the outer zip to the list screen as a picked file's result; the request code is
        // passed as it stands.
        activity.getMapListFragment().onActivityResult(123, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip[0])));
        final File zoneConfig = new File(MapLoader.DEFAULT_APP_DIR_PATH + "Office/Android/Zone 1/map.json");
        // Both conditions are needed: the config can appear before the import task has finished
        // writing the rest.
        waitFor(() -> zoneConfig.exists() && !activity.getImportMapTaskExecuting());
        assertTrue(zoneConfig.exists());
        assertTrue(new File(MapLoader.DEFAULT_APP_DIR_PATH + "Office/database.db3").exists());
        // The 512 x 256 plan gives two 256-px tiles in the zone's "0" folder.
        assertEquals(2, countJpegs(new File(MapLoader.DEFAULT_APP_DIR_PATH + "Office/Android/Zone 1/0")));
    }

    @Test
    public void fileOfAnotherKindIsNotImported() throws Exception {
        File notes = new File(activity.getCacheDir(), "notes.txt");
        FileUtils.saveStringToFile("text", notes);
        activity.showMapListFragment(false, "test");
        // A text file given as the picked result must be ignored.
        activity.getMapListFragment().onActivityResult(123, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        idle();
        assertFalse(activity.getImportMapTaskExecuting());
        File[] projects = new File(MapLoader.DEFAULT_APP_DIR_PATH).listFiles();
        // A null listFiles counts as no projects, like an empty array.
        assertEquals(0, projects == null ? 0 : projects.length);
    }

    @Test
    public void blankLayoutBecomesATiledProject() throws Exception {
        // the list's new-project sheet: its blank-layout choice
        activity.showMapListFragment(false, "test");
        // Opens the new-project sheet; live_map picks the blank layout.
        activity.getMapListFragment().startNewProject(false, null);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.typeRooted).performClick(); // planning
        ShadowDialog.getLatestDialog().findViewById(R.id.live_map).performClick();
        idle();
        MapCreateFragment fragment = activity.getMapCreateFragment();
        ((EditText) fragment.getView().findViewById(R.id.editText2)).setText("Blank");
        ((EditText) fragment.getView().findViewById(R.id.layoutW)).setText("10");
        ((EditText) fragment.getView().findViewById(R.id.layoutH)).setText("20");
        fragment.getView().findViewById(R.id.buttonNext).performClick();
        final File project = new File(MapLoader.DEFAULT_APP_DIR_PATH + "Blank");
        waitFor(() -> MapLoader.getInstance().getMap("Blank") != null);
        Map map = MapLoader.getInstance().getMap("Blank");
        assertNotNull(map);
        assertTrue(new File(project, "database.db3").exists());
        // 10 m x 20 m: the short edge is 256 px, the long one 512 px, cut into two 256-px tiles.
        assertEquals(256, map.getWidthPx());
        assertEquals(512, map.getHeightPx());
        assertEquals(2, countJpegs(new File(map.getDirectory(), "0")));
        assertTrue(map.isFromBlankLayout());
        // The blank layout leaves no emptylayout.png in the projects folder.
        assertFalse(new File(MapLoader.DEFAULT_APP_DIR_PATH + "emptylayout.png").exists());
        // the form gives way to the list, whose prompt for walls opens the new plan
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(activity.getMapListFragment().isVisible());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getMapViewFragment() != null && activity.getMapViewFragment().isVisible());
        assertTrue(activity.getMapViewFragment().isVisible());
        assertEquals("Blank", activity.getCurrentMap().getName());
    }

    @Test
    public void blankLayoutNamedLikeAProjectOnceCleanedIsRefused() throws Exception {
        makeProject("Office");
        activity.showMapListFragment(false, "test");
        rescan();
        activity.getMapListFragment().startNewProject(false, null);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.live_map).performClick();
        idle();
        MapCreateFragment fragment = activity.getMapCreateFragment();
        // the colon, which no folder name holds, is dropped: what is left names the existing project
        ((EditText) fragment.getView().findViewById(R.id.editText2)).setText("Office:");
        ((EditText) fragment.getView().findViewById(R.id.layoutW)).setText("10");
        ((EditText) fragment.getView().findViewById(R.id.layoutH)).setText("20");
        fragment.getView().findViewById(R.id.buttonNext).performClick();
        idle();
        // The refusal is shown as a toast, and no creation task starts.
        assertEquals(activity.getString(R.string.projectRenameAlreadyExistsWhileRenamingError), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getCreateMapTaskExecuting());
    }

    @Test
    public void pickedImageBecomesATiledProject() throws Exception {
        File image = new File(activity.getCacheDir(), "plan.png");
        ImageIO.write(new BufferedImage(768, 256, BufferedImage.TYPE_INT_RGB), "png", image);
        // Opens the create form; the arguments are passed as they stand.
        activity.createProject(0, true, null, 0);
        MapCreateFragment fragment = activity.getMapCreateFragment();
        // the picker's answer, as the device would hand it back; the name is typed after it
        fragment.onActivityResult(123, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The picked image is processed first; the name is typed only after that task has ended.
        waitFor(() -> !activity.getCreateMapTaskExecuting());
        ((EditText) fragment.getView().findViewById(R.id.editText2)).setText("Photo");
        fragment.getView().findViewById(R.id.buttonNext).performClick();
        waitFor(() -> MapLoader.getInstance().getMap("Photo") != null);
        Map map = MapLoader.getInstance().getMap("Photo");
        assertNotNull(map);
        assertEquals(768, map.getWidthPx());
        assertEquals(3, countJpegs(new File(map.getDirectory(), "0")));
        assertFalse(map.isFromBlankLayout());
        // the form gives way to the list, which offers the new survey; the list has its date
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(activity.getMapListFragment().isVisible());
        assertEquals(activity.getString(R.string.notReadyForVisualization),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The creation time is set, so the list has a date to show for the project.
        assertTrue(MapLoader.getInstance().getMap("Photo").getTimeCreated().getTime() > 0);
        // exported and imported elsewhere, the project comes back under its database name
        DatabaseManager.getInstance().setDatabase("Photo", true, true, "test");
        assertEquals("Photo", activity.getSurveyNameFromDB(true));
    }

    @Test
    public void zoneIsAddedToAProjectFromABlankLayout() throws Exception {
        makeProject("Office");
        activity.showMapListFragment(false, "test");
        rescan();
        // Opens the create form for a new zone of "Office"; the arguments are passed as they
        // stand.
        activity.createProject(2, false, MapLoader.getInstance().getMap("Office"), 0);
        MapCreateFragment fragment = activity.getMapCreateFragment();
        EditText name = fragment.getView().findViewById(R.id.editText2);
        assertEquals("Zone 2", name.getText().toString()); // the next free zone name
        name.setText("Hall");
        ((EditText) fragment.getView().findViewById(R.id.layoutW)).setText("10");
        ((EditText) fragment.getView().findViewById(R.id.layoutH)).setText("20");
        fragment.getView().findViewById(R.id.buttonNext).performClick();
        File zone = new File(MapLoader.DEFAULT_APP_DIR_PATH + "Office/Android/Hall");
        // The config can appear before the creation task ends, so both conditions are checked.
        waitFor(() -> new File(zone, "map.json").exists() && !activity.getCreateMapTaskExecuting());
        TestStart.scansEnded(); // the scan the new zone starts
        // The 10 x 20 layout gives two tiles, as in blankLayoutBecomesATiledProject.
        assertEquals(2, countJpegs(new File(zone, "0")));
        DatabaseManager.getInstance().setDatabase("Office", true, true, "test");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Ordered by _id, so moveToLast lands on the newest zone; a count of 2 means "Zone 1" plus
        // "Hall".
        try (android.database.Cursor zones = db.rawQuery("SELECT Name FROM Zones ORDER BY _id", null)) {
            zones.moveToLast();
            assertEquals(2, zones.getCount());
            assertEquals("Hall", zones.getString(0));
        } finally {
            // Closed in finally so the manager is not left held open for later cases.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void detailsScreenListsZonesAndRenamesTheProject() throws Exception {
        makeProject("Office"); // its zone "Zone 1" with snapshot "#1"
        activity.showMapListFragment(false, "test");
        rescan();

        activity.setCurrentMap(MapLoader.getInstance().getMap("Office"), "test");
        activity.showMapViewInformationFragment("mapListFragment", "test");
        app.mapinfo.MapViewInformationFragment details = activity.getMapInformationFragment();
        assertNotNull(details);
        ZoneSnapshotItem last = activity.updateMapZonesFragmentAdapter(details, "test");
        assertEquals("#1", last.snapName);
        assertEquals("Zone 1", last.zoneName);

        // the details' rename opens the editor on the name; saved, it returns to the details
        details.getView().findViewById(ViewIds.renameButton).performClick();
        assertEquals("Office", ((EditText) activity.getCurrentFragment().getView().findViewById(R.id.editText)).getText().toString());
        enterText("Office 2");
        // The rename ends in the background; the details must show again before the files are
        // checked.
        waitFor(details::isVisible);
        assertFalse(details.isRenaming());
        assertTrue(new File(MapLoader.DEFAULT_APP_DIR_PATH + "Office 2/database.db3").exists());
        assertNotNull(MapLoader.getInstance().getMap("Office 2"));
        DatabaseManager.getInstance().setDatabase("Office 2", true, true, "test");
        assertEquals("Office 2", activity.getSurveyNameFromDB(true));

        // a new snapshot of the zone (the zone list's "new snapshot" row): numbered after the last, opened
        android.view.ViewGroup rowsShown = details.getView().findViewById(ViewIds.itemsContainer);
        int rowCount = rowsShown.getChildCount();
        details.addSnapshot("Office 2", last.snapCount, last.zone_id, last.zoneName, last.px2centimeterRatioFromDB, last.scanDiameterCm);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (android.database.Cursor snapshots = db.rawQuery("SELECT _id, Name FROM Snapshots WHERE ZoneId = ? ORDER BY _id", new String[]{String.valueOf(last.zone_id)})) {
            assertEquals(2, snapshots.getCount());
            snapshots.moveToLast();
            // Two snapshots in the zone, the new one named from "#2 " on; the current map points
            // at its row id.
            assertTrue(snapshots.getString(1), snapshots.getString(1).startsWith("#2 "));
            assertEquals(snapshots.getLong(0), activity.getCurrentMap().getSnapshotsID());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        // back from the map returns to the details it was opened from, and from there to the list
        waitFor(() -> activity.getMapViewFragment().isVisible() && activity.getMapViewFragment().isAutoScanEnabled());
        activity.onBackPressed();
        idle();
        assertTrue(details.isVisible());
        // The zone list on the details gained one row, and the count shown is "2".
        assertEquals(rowCount + 1, rowsShown.getChildCount());
        assertEquals("2", detailsText(ViewIds.secondStatValue)); // the snapshot count follows
        activity.onBackPressed();
        idle();
        assertTrue(activity.getMapListFragment().isVisible());
    }

    /** Opens the list through the bottom menu and lets it be laid out. */
    private void openList() throws Exception {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.main_bottom_menu)).setSelectedItemId(R.id.main_tab_projects);
        // The list fragment may not exist until the tab switch has run, so it is checked for null
        // first.
        waitFor(() -> activity.getMapListFragment() != null && activity.getMapListFragment().isVisible());
        // 500 ms of looper time lets the list lay out its tiles before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the list through the bottom menu and taps the project's tile (the header tile for null). */
    private void tapInList(String name) throws Exception {
        openList();
        RecyclerView list = activity.getMapListFragment().getView().findViewById(R.id.recyclerViewMapList);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View tile = list.getChildAt(i);
            TextView text = tile.findViewById(ViewIds.mapName);
            // The header is recognised by adapter position 0, not by its child index.
            boolean header = list.getChildAdapterPosition(tile) == 0;
            // With a null name only the header matches; otherwise only a non-header tile whose
            // name text equals the name matches.
            if (name == null ? header : !header && text != null && name.equals(text.getText().toString())) {
                // The tile must be shown with a height, so the tap lands on a tile that is laid
                // out.
                assertTrue(tile.isShown() && tile.getHeight() > 0);
                tile.performClick();
                idle();
                return;
            }
        }
        // Only children that are laid out are searched; a project whose tile is off screen is not
        // found.
        throw new AssertionError("no tile for " + name);
    }

    /** The details' text of a view, once the details' counts (read a second later) have come. */
    private String detailsText(int id) throws Exception {
        waitFor(() -> activity.getMapInformationFragment().isVisible());
        // 1.5 s of looper time covers the one-second delay before the counts arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return ((TextView) activity.getMapInformationFragment().getView().findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void detailsMenuEditsTheDescriptionKeptAfterReopening() throws Exception {
        makeProject("Office");
        rescan();
        tapInList("Office");
        // the toolbar over the details: the project's name and the details' menu
        assertTrue(activity.getToolbarMain().isShown());
        assertEquals("Office", activity.getSupportActionBar().getTitle().toString());
        // The details' menu offers Edit description while the details are shown.
        assertTrue(activity.getToolbarMain().getMenu().findItem(ViewIds.actionEditDescription).isVisible());
        shadowOf(activity).clickMenuItem(ViewIds.actionEditDescription);
        enterText("Second floor");
        assertEquals("Second floor", detailsText(ViewIds.descriptionText));

        // started again, the project's details read it back from its database
        activity = TestStart.start();
        tapInList("Office");
        assertEquals("Second floor", detailsText(ViewIds.descriptionText));
        // The description view is shown, not only filled.
        assertTrue(activity.getMapInformationFragment().getView().findViewById(ViewIds.descriptionText).isShown());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void renamedFromTheMenuTheDetailsTakeANewZone() throws Exception {
        makeProject("Office");
        rescan();
        tapInList("Office");
        shadowOf(activity).clickMenuItem(ViewIds.actionRename);
        enterText("Office 2");
        waitFor(() -> activity.getMapInformationFragment().isVisible() && !activity.getMapInformationFragment().isRenaming());
        // The details and the toolbar title both take the new name.
        assertEquals("Office 2", detailsText(ViewIds.mapNameText));
        assertEquals("Office 2", activity.getSupportActionBar().getTitle().toString());

        // the details' "add zone": a blank layout, made in the renamed project
        android.view.View addZone = activity.getMapInformationFragment().getView().findViewById(ViewIds.addZoneLayout);
        assertTrue(addZone.isShown());
        addZone.performClick();
        idle();
        // The "add zone" sheet, on the blank-layout choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.live_map).performClick();
        idle();
        MapCreateFragment fragment = activity.getMapCreateFragment();
        ((EditText) fragment.getView().findViewById(R.id.editText2)).setText("Hall");
        ((EditText) fragment.getView().findViewById(R.id.layoutW)).setText("10");
        ((EditText) fragment.getView().findViewById(R.id.layoutH)).setText("20");
        fragment.getView().findViewById(R.id.buttonNext).performClick();
        File zone = new File(MapLoader.DEFAULT_APP_DIR_PATH + "Office 2/Android/Hall");
        waitFor(() -> new File(zone, "map.json").exists() && !activity.getCreateMapTaskExecuting());
        TestStart.scansEnded();
        assertTrue(new File(zone, "map.json").exists());
        // The old folder is gone: the new zone went into "Office 2", not into a recreated
        // "Office".
        assertFalse(new File(MapLoader.DEFAULT_APP_DIR_PATH + "Office").exists());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void listTitleReturnsAfterDeletingASelection() throws Exception {
        makeProject("A site");
        makeProject("B site");
        makeProject("C site");
        rescan();
        openList();
        shadowOf(activity).clickMenuItem(R.id.select_id);
        shadowOf(activity).clickMenuItem(R.id.select_all_id);
        // Select-all marks all three projects, and the title becomes a count.
        assertEquals("3 " + activity.getString(R.string.selectedCount), activity.getSupportActionBar().getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.select_delete_id);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the list is empty and the last folder is deleted, then for the scans the
        // deletion queued, before the title goes back to the app name.
        waitFor(() -> MapLoader.getInstance().getMaps().isEmpty() && !new File(MapLoader.DEFAULT_APP_DIR_PATH + "C site").exists());
        TestStart.scansEnded();
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void deletingASearchedSelectionDropsTheWallSettingsOfTheDeletedProjectsOnly() throws Exception {
        makeProject("A site");
        makeProject("B site");
        rescan();
        openList();
        // The wall settings are keyed by the project name's String.hashCode, one entry for each
        // project.
        String json = "[{\"materialKey\":" + "A site".hashCode() + "},{\"materialKey\":" + "B site".hashCode() + "}]";
        AppState.INSTANCE.getSettings().savePredictiveWallSettings(new com.google.gson.Gson().fromJson(json,
                new com.google.gson.reflect.TypeToken<java.util.ArrayList<app.router.WallEditDialog.WallSettings>>() {}.getType()));
        MapListFragment screen = activity.getMapListFragment();
        // Narrows the list to "B site" as in the first case, so select-all covers only that
        // project.
        screen.test("3", "", " b ");
        screen.onStateChanged(false);
        shadowOf(activity).clickMenuItem(R.id.select_id);
        shadowOf(activity).clickMenuItem(R.id.select_all_id);
        shadowOf(activity).clickMenuItem(R.id.select_delete_id);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(MapLoader.DEFAULT_APP_DIR_PATH + "B site").exists());
        TestStart.scansEnded();
        // the search hid "A site": it stays, with its settings; the deleted one's are gone
        assertTrue(new File(MapLoader.DEFAULT_APP_DIR_PATH + "A site").exists());
        // Only the deleted project's entry is dropped; A's entry, with its key, is left.
        assertEquals(1, AppState.INSTANCE.getSettings().getPredictiveWallSettings().size());
        assertEquals("A site".hashCode(), AppState.INSTANCE.getSettings().getPredictiveWallSettings().get(0).materialKey);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void withEveryProjectDeletedAndTheAppStartedAgainAProjectIsMade() throws Exception {
        makeProject("Only");
        rescan();
        tapInList("Only"); // its details (their counts come a second later), then Delete, confirmed
        // The details count 1 for the fresh project; detailsText waits for the delayed counts.
        assertEquals("1", detailsText(ViewIds.secondStatValue));
        android.view.View delete = activity.getMapInformationFragment().getView().findViewById(ViewIds.deleteButton);
        assertTrue(delete.isShown());
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the folder to be gone, then for the scans the deletion queued.
        waitFor(() -> !new File(MapLoader.DEFAULT_APP_DIR_PATH + "Only").exists());
        TestStart.scansEnded();

        // started again on the empty projects folder, the list's new-project tile makes one
        activity = TestStart.start();
        // The header tile starts a new project, even on an empty projects folder.
        tapInList(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.live_map).performClick();
        idle();
        MapCreateFragment fragment = activity.getMapCreateFragment();
        ((EditText) fragment.getView().findViewById(R.id.editText2)).setText("Fresh");
        ((EditText) fragment.getView().findViewById(R.id.layoutW)).setText("10");
        ((EditText) fragment.getView().findViewById(R.id.layoutH)).setText("20");
        fragment.getView().findViewById(R.id.buttonNext).performClick();
        waitFor(() -> MapLoader.getInstance().getMap("Fresh") != null);
        // The new project reached the loader's list.
        assertNotNull(MapLoader.getInstance().getMap("Fresh"));
    }
}
