/*
 * Runs the app once under Robolectric so its screens can be seen without a device. Scan results
 * read from a file go into the WifiManager shadow, and a local StubServer stands in for both the
 * speed test server and the settings server. MainActivity is then taken through its lifecycle. A
 * settle lets posted and background work finish, open selects one bottom-menu tab, and a second
 * settle follows. printTexts then walks the visible view tree, and the decor view is drawn into a
 * bitmap saved as a PNG.
 */
package com.lansatec.netspot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.lansatec.netspot.settings.Settings;

import stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's launcher (README): does the host's part under Robolectric. It feeds the Wi-Fi
 * shadow from a small file, starts MainActivity through its lifecycle, opens the screen named by
 * -Dlaunch.screen through the app's own navigation, prints the texts on screen and writes a PNG of
 * the window (a phone-size one) to target/launch-SCREEN.png. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Without -Dlaunch.screen, the start screen is the one captured.
        String screen = System.getProperty("launch.screen", "start");
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(readScanResults(new File(System.getProperty("launch.scans", "src/test/resources/launcher/scan_results.csv"))));
        StubServer server = new StubServer().start(0);
        // Both URLs are saved before MainActivity is built, so whatever it reads at start-up
        // already holds the stub's address.
        Settings settings = new Settings();
        settings.saveSpeedTestServer(server.getBaseUrl());
        settings.saveSettingsServerUrl(server.getBaseUrl());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        open(activity, screen);
        settle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== screen: " + screen);
        printTexts(root);
        File png = new File("target/launch-" + screen + ".png");
        // Bitmap.createBitmap rejects a width or height of 0, so a window that was never laid out
        // still yields a 1 x 1 picture instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
        server.stop();
    }

    /** Lets background loading and posted work finish. */
    private static void settle() throws InterruptedException {
        // There are 80 rounds, each a 25 ms real sleep that gives background threads time to run.
        // Each sleep is followed by running the main looper's work due within the next 100 ms, so
        // about 2 s of wall time passes in all.
        for (int i = 0; i < 80; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The screens are opened through the bottom menu, as a person would.
     */
    private static void open(MainActivity activity, String screen) {
        int[] tabs = {R.id.main_tab_start, R.id.main_tab_discover, R.id.main_tab_projects, R.id.main_tab_speedtest};
        String[] names = {"start", "discover", "projects", "speedtest"};
        // The two arrays are parallel, so the index found in names picks the tab id at the same
        // position. For example, "projects" gives index 2 and so R.id.main_tab_projects.
        int index = java.util.Arrays.asList(names).indexOf(screen);
        if (index < 0) {
            throw new IllegalArgumentException("unknown screen " + screen + ", one of " + String.join(", ", names));
        }
        ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.main_bottom_menu)).setSelectedItemId(tabs[index]);
    }

    static List<ScanResult> readScanResults(File file) throws Exception {
        List<ScanResult> results = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // A limit of 5 keeps any further commas inside the fifth field, the capabilities text.
            // A line with fewer than five fields throws ArrayIndexOutOfBoundsException, and a
            // non-numeric level or frequency throws NumberFormatException; either ends the run.
            String[] field = line.split(",", 5);
            ScanResult result = new ScanResult();
            result.SSID = field[0];
            result.BSSID = field[1];
            // Only level and frequency are trimmed, so SSID, BSSID and capabilities keep any
            // spaces around the commas.
            result.level = Integer.parseInt(field[2].trim());
            result.frequency = Integer.parseInt(field[3].trim());
            result.capabilities = field[4];
            // ScanResult.timestamp is in microseconds, hence milliseconds × 1000.
            result.timestamp = System.currentTimeMillis() * 1000;
            results.add(result);
        }
        return results;
    }

    private static void printTexts(View view) {
        // Returning here skips the whole subtree, so children of an INVISIBLE or GONE parent are
        // not printed even when they are VISIBLE themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
