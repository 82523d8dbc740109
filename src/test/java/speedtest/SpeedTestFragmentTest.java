package speedtest;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.TestStart;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.util.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.resources.StringIds;
import app.resources.ViewIds;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The speed-test screen opened from MainActivity, run against the local server stand-in
 * (stubs/server/java/stubs/StubServer), which the speed-test server setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestFragmentTest {
    private StubServer stub;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        stub = new StubServer().start(0);
        activity = TestStart.start();
        AppState.INSTANCE.getSettings().saveSpeedTestServer(stub.getBaseUrl());
    }

    @After
    public void tearDown() {
        // the stored results outlive the test
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if (db != null) {
            db.delete("Results", null, null);
            DatabaseManager.getInstance().closeDatabase();
        }
        stub.stop();
    }

    /** A full test: server info, ping, download; the result is saved, listed (and on the start screen), folded, shared and deleted. */
    @Test
    public void testRunsSavesListsAndDeletes() {
        SpeedTestFragment fragment = open();
        ResultsAdapter adapter = adapter(fragment);
        Button start = fragment.getView().findViewById(ViewIds.start_button);
        assertEquals("start", start.getTag());

        start.performClick();
        assertEquals("stop", start.getTag());
        waitFor(() -> adapter.getItemCount() == 1, 40);

        SpeedTester.SpeedResult result = adapter.getItems().get(0);
        assertTrue(result.getDownloadSpeed() > 0);
        assertTrue("ping " + result.getPing(), result.getPing().matches("\\d+"));
        assertEquals("Loopback", result.getIsp());
        assertTrue(result.getTestUrl().startsWith(stub.getBaseUrl()));
        assertTrue(stub.getBytesSent() > 0);
        assertEquals(1, countStoredResults());
        assertEquals("start", start.getTag());

        // the start screen's card shows the saved result
        for (int i = 0; i < 10; i++) {
            step();
        }
        TextView card = activity.getStartFragment().getView().findViewById(ViewIds.u9).findViewById(ViewIds.b9);
        assertTrue(card.getText().toString(), card.getText().toString().endsWith(ResultsAdapter.formatSpeed(result) + " Mbps ↓"));

        // the new result's row opens expanded (its selected layout)
        RecyclerView list = fragment.getView().findViewById(ViewIds.results_list);
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter.getItemViewType(0));

        // the expanded row's share area: a PNG in the cache folder, sent through the FileProvider
        View share = list.getChildAt(0).findViewById(2131298526);
        assertTrue(share.isShown() && share.getHeight() > 0);
        share.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lansatec.netspotapp.fileprovider", shared.getAuthority());
        assertTrue(new File(activity.getCacheDir(), "NetspotSpeedtest.png").length() > 0);

        // a tap on the row folds it
        list.getChildAt(0).performClick();
        assertEquals(0, adapter.getItemViewType(0));

        // the swipe's delete button calls deleteResult with the row's position
        fragment.deleteResult(0);
        assertEquals(0, adapter.getItemCount());
        assertEquals(0, countStoredResults());
    }

    /** An ISP config page without the client element (an error page): the test ends and saves ISP "?". */
    @Test
    public void testIspConfigWithoutClientInfo() {
        stub.serve("/alt/speedtest-config.php", "text/html", "<html><body>Service unavailable</body></html>");
        stub.serve("/alt/netflix/speedtest/v2", "application/json; charset=utf-8",
                "{\"client\":{\"ip\":\"127.0.0.1\",\"location\":{\"city\":\"Localhost\",\"country\":\"Local\"}},"
                + "\"targets\":[{\"name\":\"t\",\"url\":\"" + stub.getBaseUrl() + "/speedtest/download?size=1048576\","
                + "\"location\":{\"city\":\"Loopback\",\"country\":\"Local\"}}]}");
        AppState.INSTANCE.getSettings().saveSpeedTestServer(stub.getBaseUrl() + "/alt");
        SpeedTestFragment fragment = open();
        ResultsAdapter adapter = adapter(fragment);
        fragment.getView().findViewById(ViewIds.start_button).performClick();
        waitFor(() -> adapter.getItemCount() == 1, 40);
        assertEquals("?", adapter.getItems().get(0).getIsp());
        assertEquals(1, countStoredResults());
    }

    /** Stop during a test: the downloads end, nothing is saved, the list shows again. */
    @Test
    public void testStopDuringTest() {
        stub.setDownload(64L * 1024 * 1024, 1024 * 1024);
        SpeedTestFragment fragment = open();
        Button start = fragment.getView().findViewById(ViewIds.start_button);
        start.performClick();
        waitFor(() -> stub.getBytesSent() > 0, 20);

        start.performClick();
        assertEquals("wait", start.getTag());
        waitFor(() -> "start".equals(start.getTag()), 20);
        assertEquals(0, adapter(fragment).getItemCount());
        assertEquals(0, countStoredResults());
    }

    /** Server unreachable: the failure state with the retry button, no result. */
    @Test
    public void testServerUnreachableShowsFailure() {
        stub.stop();
        SpeedTestFragment fragment = open();
        Button start = fragment.getView().findViewById(ViewIds.start_button);
        start.performClick();
        waitFor(() -> "retry".equals(start.getTag()), 20);

        TextView status = fragment.getView().findViewById(ViewIds.status_text);
        assertEquals(activity.getString(StringIds.speedtest_failed), status.getText().toString());
        assertEquals(0, adapter(fragment).getItemCount());
        // the reset button beside retry reads its word
        Button reset = fragment.getView().findViewById(ViewIds.reset_button);
        assertTrue(reset.isShown());
        assertEquals("Reset", reset.getText().toString());
    }

    /** A stored result from this day of last year is not dated like one from today. */
    @Test
    public void testLastYearResultNotDatedToday() {
        Calendar day = Calendar.getInstance();
        SimpleDateFormat noon = new SimpleDateFormat("yyyy-MM-dd 12:00:00");
        String today = noon.format(day.getTime());
        day.add(Calendar.YEAR, -1);
        storeResult(noon.format(day.getTime()));
        storeResult(today);
        ResultsAdapter adapter = adapter(open());
        assertEquals(2, adapter.getItemCount());
        assertNotEquals(ResultsAdapter.formatDate(adapter.getItems().get(0)), ResultsAdapter.formatDate(adapter.getItems().get(1)));
    }

    private SpeedTestFragment open() {
        activity.openSpeedTest(false);
        ShadowLooper.idleMainLooper();
        SpeedTestFragment fragment = (SpeedTestFragment) activity.getSupportFragmentManager().findFragmentByTag("SpeedTestFragment");
        // the stored results load on a thread of their own
        for (int i = 0; i < 10; i++) {
            step();
        }
        return fragment;
    }

    private static ResultsAdapter adapter(SpeedTestFragment fragment) {
        View list = fragment.getView().findViewById(ViewIds.results_list);
        return (ResultsAdapter) ((RecyclerView) list).getAdapter();
    }

    /** Stores a result started at start ("yyyy-MM-dd HH:mm:ss"). */
    private static void storeResult(String start) {
        MapLoader.DEFAULT_SPEEDTEST_DIR.mkdirs();
        DatabaseManager.getInstance().setDatabase("", false, "test");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("start", start);
            values.put("ping", "1");
            values.put("downSpeed", 20.0);
            values.put("isp", "Loopback");
            db.insert("Results", null, values);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    private static int countStoredResults() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM Results", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /** Runs the main looper (its clock along with real time) until done, for at most seconds. */
    private static void waitFor(BooleanSupplier done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step();
        }
    }

    private static void step() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
