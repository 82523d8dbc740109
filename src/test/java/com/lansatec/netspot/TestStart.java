package com.lansatec.netspot;

import android.os.AsyncTask;
import android.os.Looper;

import com.lansatec.netspot.core.map.maploader.MapLoader;

import org.robolectric.Robolectric;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity started for a test, its start screen's delayed first loading (the project scan in
 * the background, then the list adapter) ended: none of it runs on into the next case.
 */
public final class TestStart {
    private TestStart() {
    }

    public static MainActivity start() throws InterruptedException {
        final boolean[] loaded = {false};
        MapLoader.MapListUpdateListener listener = (who, thumbnails, notify, creating, name) -> loaded[0] = true;
        MapLoader.getInstance().addListener(listener);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 400 && !(loaded[0] && activity.getStartFragment().getAdapter() != null); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        MapLoader.getInstance().removeListener(listener);
        scansEnded();
        return activity;
    }

    /**
     * The project scans and deletions queued so far (a case's last ones too) have ended and told
     * their listeners: a scan prunes project folders and switches the project database, so none
     * may run on while a case makes or opens projects.
     */
    public static void scansEnded() throws InterruptedException {
        final boolean[] drained = {false};
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained[0] = true);
        for (int i = 0; i < 400 && !drained[0]; i++) {
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
