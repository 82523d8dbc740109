/*
 * Runs a network speed test screen that swaps between a gauge panel and a list of stored results
 * by animating the two containers' layout weights. The start button's tag ("start", "stop",
 * "wait", "retry") is written by updateButtonState and read by onStartButtonClick and accept to
 * decide what a press or a back action does. Starting a test schedules a SpeedTester with this
 * fragment as its listener; its callbacks post view updates through the activity's runOnUiThread.
 * A finished result is inserted into the "Results" table on a worker thread, then prepended to the
 * adapter, and swipe-to-delete removes rows from that same table. Shared state includes the static
 * activity reference, panelState (0 list, 1 gauge), the cancelled flag, and startTime, which keeps
 * the on-screen timer loop running while it is non-zero.
 */
package speedtest;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.NetSpotHelper;
import com.lansatec.netspot.StartFragment;

import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.lansatec.netspot.core.map.Map;
import app.dialog.Labeled;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.netspot.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Acts as the filter, results-adapter listener, speed test listener and labeled screen; the
 * overridden methods below serve those roles, and most need onCreateView to have run first because
 * they touch views found there.
 */
public class SpeedTestFragment
        extends Fragment
        implements MiscUtils.Filter,
        ResultsAdapter.ResultsListener, SpeedTester.SpeedTestListener,
        Labeled {

    /**
     * Carries no methods; onAttach throws unless the hosting context implements it, so it works
     * only as a type check on the host.
     */
    public interface SpeedTestHost {
    }

    // capture screen
    @Override
    public void shareScreenshot(View host) {
        // getActivity() is used below for the cache directory, so a detached fragment must stop
        // here.
        if (!isAdded()) return;
        // Hide stats before capture
        LinearLayout stats = host.findViewById(ViewIds.stats_layout);
        // The stats panel is hidden only while the bitmap is drawn, so it is left out of the
        // image; VISIBLE is just a placeholder for when no stats view exists.
        int oldVis = View.VISIBLE;
        if (stats != null) {
            oldVis = stats.getVisibility();
            stats.setVisibility(View.GONE);
        }
        // Capture bitmap

        Bitmap bitmap = FileUtils.loadBitmapFromView(host);
        // Visibility comes back right after the capture and before any file work, so a later
        // IOException cannot leave the panel hidden.
        if (stats != null) {
            stats.setVisibility(oldVis);
        }
        // Save to cache
        String imageName = "NetspotSpeedtest.png";
        // A fixed file name in the cache directory means each share overwrites the previous
        // screenshot.
        String imagePath = getActivity().getCacheDir().getAbsolutePath() + "/" + imageName;
        try {
            FileOutputStream fos1 = new FileOutputStream(imagePath);
            // PNG is lossless, so Bitmap.compress ignores the quality of 90; the finally closes
            // the stream even when compress or flush throws, and that IOException then reaches the
            // outer catch.
            try {
                // Compress and save image
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos1);
                fos1.flush();
            } finally {
                fos1.close();
            }
            // The bitmap is freed as soon as it is written and must not be drawn again after this
            // point.
            bitmap.recycle();
            // Share image
            File file = new File(imagePath);
            if (file.exists()) {
                Intent intent = createShareIntent();
                // FileProvider turns the cache path into a content URI; the file has to sit in a
                // path configured for that provider authority, or getUriForFile throws
                // IllegalArgumentException.
                Uri u = FileProvider.getUriForFile(activity, "com" + ".lansatec.netspotapp.fileprovider", file);
                intent.putExtra(Intent.EXTRA_STREAM, u);
                Intent mockIntent = createChooserIntent(intent, "");
                // Each activity that resolves the chooser intent is granted read and write access
                // to the URI before the chooser starts.
                List<ResolveInfo> resInfoList =
                        AppState.INSTANCE.getActivity().getPackageManager().queryIntentActivities(mockIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    var ff = AppState.INSTANCE.getActivity();
                    ff.grantUriPermission(packageName, u, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // A missing target is reported to the user as a toast, while a SecurityException
                // is only printed.
                try {
                    activity.startActivity(mockIntent);
                } catch (ActivityNotFoundException exc) {
                    Toast.makeText(activity, exc.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            // Failures while opening, writing or closing the cache file are shown as a toast and
            // nothing is shared.
            Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private Intent createShareIntent() {
        Intent shareIntent = createSendIntent();
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("image/*");
        return shareIntent;
    }

    /**
     * Intent construction sits in small package-private methods that can be overridden, so other
     * code can change which intents shareScreenshot builds.
     */
    Intent createSendIntent() {
        return new Intent(Intent.ACTION_SEND);
    }

    Intent createChooserIntent(Intent shareIntent, String shareCharooserTitle) {
        return Intent.createChooser(shareIntent, shareCharooserTitle);
    }

    /**
     * Set by a stop press and cleared by a start press; readable through isStopRequested.
     */
    private boolean stopRequested = false;
    private SpeedTestHost listener;
    private TextView speedText;
    private TextView statusText;
    private ImageView statusIcon;
    private TextView label0;
    private TextView label10;
    private TextView label50;
    private TextView label100;
    private TextView label200;
    private TextView label500;
    private TextView label1000;
    /**
     * Starts at -1 so the first setGaugeState call always installs a drawable, whatever state it
     * asks for.
     */
    private int gaugeState = -1;
    ProgressBar speedProgress;
    ProgressBar barProgress;
    private TextView timerText;
    private TextView serverNameText;
    private TextView serverCountryText;
    /**
     * Set by onError and cleared only when a new test starts, so a result or speed reading that
     * arrives after an error is ignored.
     */
    private boolean cancelled = false;
    private ResultsAdapter resultsAdapter;
    private RecyclerView resultsList;
    private Context appContext;
    /**
     * Besides the list (0), the test code uses 1 for the gauge panel; accept, the reset button's
     * visibility and the bottom layout's visibility all depend on it.
     */
    private int panelState = 0; // 0 - results list

    private boolean paused = false;

    /**
     * Static, so it is shared by every instance; newInstance sets it and startTestTask fills it
     * when empty, and it supplies strings, drawables and runOnUiThread throughout.
     */
    private static MainActivity activity;
    /**
     * Creates the speed test directory and any missing parents when it is absent; the result of
     * mkdirs is not checked.
     */
    private void ensureCacheDirectory() {
        File directory = MapLoader.DEFAULT_SPEEDTEST_DIR;
        if (!(directory.exists() && directory.isDirectory()))
            directory.mkdirs();
    }

    Button startButton;
    Button resetButton;
    /**
     * A non-zero startTime means a test is running; the timer loop in startTimer keeps going only
     * while it stays above zero.
     */
    private long startTime;
    private long endTime;

    /**
     * new Handler() with no arguments binds to the calling thread's Looper, so this must be called
     * on a thread that has one. The SpeedTester is created 10 ms later on that thread; its third
     * argument is true only when getSourceName(listener, 8) equals "MapViewFragment", and
     * signalsData is passed through unchanged (null from this fragment).
     */
    public static void startTestTask(SpeedTester.SpeedTestListener listener, @Nullable Map signalsData) {
        // A finishing activity gets no new test.
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }
        final Handler handler = new Handler();
        if (activity == null) {
            activity = AppState.INSTANCE.getActivity();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new SpeedTester(listener, activity, AppState.INSTANCE.getActivity().getSourceName(listener, 8).equals("MapViewFragment"), signalsData);
            }
        }, 10);
    }

    /**
     * Nothing needs to happen when the tester reports idle.
     */
    @Override
    public void onIdle() {

    }

    private FrameLayout resultsContainer;
    /**
     * cachedHeight is read only once, from the first portrait layout pass, and is then reused.
     */
    private int cachedIndex = -1;
    private int cachedHeight = -1;
    /**
     * A negative value means no reading has been shown yet; onSpeedChanged turns it into 0 before
     * animating from it.
     */
    private double lastSpeed = -1;
    /**
     * Read and written only through the synchronized isAnimating and setAnimating, so one speed
     * animation at a time can claim it.
     */
    private boolean animating = false;
    private Context hostContext;

    public SpeedTestFragment() {
    }

    SwipeActionCallback swipeCallback = null;

    /**
     * Needs rootView and every view field assigned first, because setPanelState(0) reaches
     * updateButtonState and updateEmptyView; onCreateView calls it last for that reason.
     */
    private void setupViews() {
        appContext = getContext();
        /*
         * result list
         */
        resultsList = rootView.findViewById(ViewIds.results_list);
        resultsList.setNestedScrollingEnabled(false);
        resultsList.setHasFixedSize(false);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(appContext);
        // The directory and the database selection are prepared before the adapter is built, so
        // the adapter is created against the speed test database.
        ensureCacheDirectory();
        DatabaseManager.getInstance().setDatabase("", false, "generateList speedtest");

        resultsList.setLayoutManager(mLinearLayoutManager);
        resultsAdapter = new ResultsAdapter(this, "", this, appContext.getColor(ColorIds.results_primary), appContext.getColor(ColorIds.results_secondary), appContext.getColor(ColorIds.results_tertiary));
        resultsList.setAdapter(resultsAdapter);
        resultsAdapter.setRecyclerView(resultsList);

        // swipe action that deletes a result
        swipeCallback = new SwipeActionCallback(NetSpotHelper.getAppContext(), resultsList) {
            @Override
            public void createButtons(RecyclerView.ViewHolder viewHolder, List<SwipeButton> actions) {
                actions.add(new SwipeButton(activity.getString(StringIds.delete), 0, Color.parseColor("#ff3b30"), new ButtonClickListener() {
                    @Override
                    public void onButtonClick(int position) {
                        deleteResult(position);
                    }
                }));
            }
        };
        resultsAdapter.setSharedCallback(swipeCallback);
        // Setting state 0 here gives the start button its first tag, which accept and
        // onStartButtonClick read.
        setPanelState(0);
        // Passing true delays the size logic until the first global layout, when baseLayout has a
        // real height.
        adjustLayoutForOrientation(true);
    }

    /**
     * The two parameters are kept in the arguments Bundle, so onCreate can read them back after
     * the fragment is recreated; the static activity reference is refreshed here too.
     */
    public static SpeedTestFragment newInstance(String param1, String param2) {
        SpeedTestFragment fragment = new SpeedTestFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        activity = AppState.INSTANCE.getActivity();
        return fragment;
    }

    //region resultsAdapter events
    @Override
    public void deleteResult(int position) {
        // Returns when there is no adapter, the list is empty, or the position is past the last
        // item.
        if (resultsAdapter == null || resultsAdapter.getItemCount() == 0 || position >= resultsAdapter.getItemCount()) {
            return;
        }
        SpeedTester.SpeedResult result = (SpeedTester.SpeedResult) resultsAdapter.getItems().get(position);
        // Stays -1 when no database can be opened, so in that case only an adapter that is not
        // backed by the database removes the item.
        long res = -1;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if (db == null) {
        } else {
            String whereClause = "_id=?";
            String[] whereArgs = new String[]{String.valueOf(result.getId())};
            // Deletes by row id, the id that SaveResultTask set after inserting; res is the number
            // of rows removed.
            res = db.delete("Results", whereClause, whereArgs);
            DatabaseManager.getInstance().closeDatabase();
        }
        // The list changes only if a row was actually deleted or the list is not stored in the
        // database; selection is then turned off and the start fragment is told with a null
        // result.
        if (res > 0 || !resultsAdapter.isStoredInDatabase()) {
            resultsAdapter.removeItem(position);
            updateEmptyView();
            resultsAdapter.setSelectable(false);
            notifyResultSaved(null);
        }
    }
    //endregion

    @Override
    public boolean accept(String src) {
        // Returns true when this fragment handled the action. On the list (panelState 0) it is
        // handled and the toolbar title is reset if visible. On the gauge panel a "retry" tag
        // returns true at once; any other tag is passed to onStartButtonClick, and the result is
        // false unless that call brought panelState back to 0.
        boolean consumed = true;
        if (panelState != 0 && rootView != null) {
            boolean isRetry = ((String) startButton.getTag()).equals("retry");
            if (isRetry)
                return true;
            onStartButtonClick(startButton);
        }
        // The options menu is only rebuilt while the list is showing; onCreateOptionsMenu checks
        // this flag.
        menuVisible = panelState == 0;
        if (panelState != 0) {
            consumed = false;
        }
        if (isVisible() && consumed) {
            AppState.INSTANCE.getActivity().setToolbarTitle("",false, "showSpeedTestFragmentDoBack");
        }
        return consumed;
    }

    // 0 - results list, normal speed test mode
    public boolean setPanelState(int newState) {
        // Only state 0 resets the button to "start"; other states leave the button to the caller,
        // which is why onStartButtonClick sets it right after. Always returns true.
        panelState = newState;
        if (newState == 0) {
            updateButtonState(0, "");
        }

        updateEmptyView();
        animatePanels(newState);
        return true;
    }

    private boolean menuVisible = false;

    public void onStartButtonClick(View view) {
        // The tag is cast to String, so the button must already have a tag; setupViews gives it
        // one through setPanelState(0). A "wait" press does nothing.
        String stat = (String) view.getTag();
        if (stat.equals("wait")) {
            return;
        } else if (view.getTag() == "stop") {
            updateButtonState(3, "");
            stopRequested = true;
            panelState = 1;
        } else {
            // Flags are cleared before the panel switch so that late readings from an earlier
            // failed run are not dropped once the new test is under way. The gauge is zeroed and
            // set to its disabled drawable, the test is scheduled, and the timer starts last; its
            // first tick comes 10 ms later, after startTime is set.
            stopRequested = false;
            lastSpeed = -1;
            reportSpeedTestEvent(false);
            cancelled = false;
            // setPanelState(1) leaves the button alone, so the "stop" state with the starting
            // message is applied next.
            setPanelState(1);
            resetGauge();
            updateButtonState(2, activity.getString(StringIds.speedtest_starting));
            setGaugeState(0);
            adjustLayoutForOrientation(true);
            startTestTask(this, null);
            startTime = System.currentTimeMillis();
            startTimer();
        }
    }

    /**
     * Falls back to the application context and does nothing if none exists. The reset button
     * shows outside panel 0 but is hidden again for stop and wait. Each state writes the tag read
     * by onStartButtonClick and accept; an arg outside 0–3 only changes the status text and the
     * reset button.
     */
    private void updateButtonState(int arg, String stext) {
        // 0 - start, 1 - retry, 2 - stop, 3 - wait/disabled
        if (appContext == null) {
            appContext = NetSpotHelper.getAppContext();
            if (appContext == null) {
                return;
            }
        }

        resetButton.setVisibility(panelState != 0 ? View.VISIBLE : View.GONE);

        statusText.setText(stext);
        if (arg == 0) { // start
            statusIcon.setBackground(null);
            startButton.setText(activity.getString(StringIds.start));
            startButton.setTextColor(appContext.getColor(ColorIds.button_text));
            startButton.setTag("start");
            startButton.setBackground(activity.getDrawable(DrawableIds.speedtest_button_play_bg));
        } else if (arg == 1) { // retry
            statusIcon.setBackground(activity.getDrawable(DrawableIds.error_warning));
            startButton.setText(activity.getString(StringIds.retry));
            startButton.setTextColor(appContext.getColor(ColorIds.retry_button_text));
            startButton.setTag("retry");
            startButton.setBackground(activity.getDrawable(DrawableIds.speedtest_button_retry_bg));
        } else if (arg == 2) { // stop
            statusIcon.setBackground(null);
            startButton.setText("");
            startButton.setTextColor(appContext.getColor(ColorIds.button_text));
            startButton.setTag("stop");
            startButton.setBackground(activity.getDrawable(DrawableIds.speedtest_button_stop_bg));
            resetButton.setVisibility(View.GONE);
        } else if (arg == 3) { // wait
            statusIcon.setBackground(null);
            startButton.setText("");
            startButton.setTextColor(appContext.getColor(ColorIds.button_text));
            startButton.setTag("wait");
            startButton.setBackground(activity.getDrawable(DrawableIds.speedtest_button_wait_bg));
            resetButton.setVisibility(View.GONE);
        }
    }

    /**
     * Logs "speedtest_open" when a test starts and "speedtest_finish" after its result is saved.
     */
    private void reportSpeedTestEvent(boolean finished) {
        AppState appState = AppState.INSTANCE;
        String log_event;
        if (finished) {
            log_event = "speedtest_finish";
        } else {
            log_event = "speedtest_open";
        }
        appState.getActivity().logSimpleEvent(log_event);
    }

    /**
     * Returns the new row id, or -1 when no database opens, when SQLiteDatabase.insert fails (it
     * returns -1 on error) or when filling the values throws; the finally closes the database
     * whenever it was opened.
     */
    private long saveResultToDatabase(SpeedTester.SpeedResult result) {
        long id = -1;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues contentValues;
        if (db != null) {
            contentValues = new ContentValues();
            try {
                contentValues.put("server", result.getTestUrl());
                contentValues.put("ping", result.getPing());
                contentValues.put("localIP", result.getIp());
                contentValues.put("localTown", result.getCity());
                contentValues.put("remoteCoutry", result.getCountry());
                contentValues.put("remoteTown", result.getServerCity());
                contentValues.put("downSpeed", result.getDownloadSpeed());
                contentValues.put("upSpeed", result.getUploadSpeed());
                contentValues.put("isp", result.getIsp());
                contentValues.put("ispRating", result.getIspRating());
                contentValues.put("AP", result.getSsid());
                id = db.insert("Results", null, contentValues);
            } catch (Exception e) {
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return id;
    }

    private String argument2;
    private String argument1;

    /**
     * Runs on its own thread started by onResultReady: it inserts the result, then posts the list
     * and feedback updates back to the UI thread.
     */
    private class SaveResultTask implements Runnable {
        private SpeedTester.SpeedResult result;

        public SaveResultTask(SpeedTester.SpeedResult result) {
            this.result = result;
        }

        @Override
        public void run() {
            if (AppState.INSTANCE.getActivity().isFinishing()) {
                return;
            }
            // Lowers only this worker thread's priority, so the database write competes less with
            // the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                long itemId = saveResultToDatabase(result);
                // Only a stored row gets its id copied into the result, and deleteResult later
                // relies on that id.
                if (itemId != -1) {
                    result.setId(itemId);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The start fragment is told first, then the result goes in at index
                            // 0; the list scrolls to the top, the panel switches back to the list,
                            // and the new first item is selected.
                            notifyResultSaved(result);
                            resultsAdapter.getItems().add(0, result); // add to the beginning of list
                            resultsList.scrollToPosition(0);
                            setPanelState(0);
                            resultsAdapter.notifyItemRangeInserted(0, 1);
                            resultsAdapter.notifyDataSetChanged();
                            resultsAdapter.selectPosition(0, true);
                            boolean pause = paused;
                            reportSpeedTestEvent(true);
                            var ap = AppState.INSTANCE;
                            // Feedback counting, shown with countRun c: on the first saved result
                            // (c=0), c becomes 1 and the current session is recorded. A second
                            // result in the same session (c=1), or any result once c=2, shows the
                            // ask-feedback dialog without counting. With c=1 in a later session, c
                            // becomes 2 and is saved, so the next result shows the dialog.
                            if (ap.getActivity().isNotMdm() && ap.getActivity().isFeedbackDialogDue("SaveSpeedTestDataToDatabaseInThread")) {
                                var feedbackCount = ap.getSettings().getFeedbackCount();
                                var lastSession = ap.getSettings().getAppStartCountTotal();
                                var speedTest = feedbackCount.getSpeedTest();
                                if (speedTest.countRun == 0) {
                                    speedTest.countRun++;
                                    speedTest.currentSession = lastSession;
                                    ap.getSettings().saveFeedbackCount(feedbackCount);
                                } else if ((speedTest.countRun == 1 && lastSession == speedTest.currentSession) || speedTest.countRun == 2) {
                                    ap.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            var currentMainActivity = AppState.INSTANCE.getActivity();
                                            currentMainActivity.showAskFeedback(feedbackCount, speedTest);
                                        }
                                    });
                                } else {
                                    speedTest.countRun++;
                                    ap.getSettings().saveFeedbackCount(feedbackCount);
                                }
                            }
                        }
                    });
                } else {
                    // A failed insert adds nothing; the list is only reset to its unselected top.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetResults();
                        }
                    });
                }
            } catch (Exception e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    /**
     * Clears the selection, scrolls to the top, returns to the list panel and redraws every row.
     */
    private void resetResults() {
        resultsAdapter.selectPosition(-1, false);
        resultsList.scrollToPosition(0);
        setPanelState(0);
        resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Stops any running gauge animation before zeroing the text, the progress and the server
     * fields.
     */
    private void resetGauge() {
        speedProgress.clearAnimation();
        speedText.setText("0.00");
        speedProgress.setProgress(0);
        serverNameText.setText("?");
        serverCountryText.setText("");
    }

    /**
     * True while speed_text is at 42 dp; onSpeedChanged recomputes it on every reading, and only
     * at that size is the speed animated.
     */
    boolean defaultTextSize = true;
    /**
     * Both sizes start at 200 dp and are replaced in updateLayoutForScreen by the screen width
     * minus 130 dp for the current orientation.
     */
    int portraitSize = (int) MiscUtils.dpToPx(200);
    int landscapeSize = (int) MiscUtils.dpToPx(200);

    private synchronized void setAnimating(boolean value) {
        animating = value;
    }

    private void refreshToolbar() {
        var mainActivity = AppState.INSTANCE;
        mainActivity.getActivity().setToolbarTitle(String.valueOf(mainActivity.getActivity().getResources().getText(StringIds.speedtest_title)), false, "updateToolbarState");
        mainActivity.getActivity().showExpandedToolbar(mainActivity.getActivity().getSourceName(this, 8) + " - updateToolbarState", false, true, null);
    }

    //region results list events and data
    public int getPortraitSize() {
        return portraitSize;
    }

    public int getLandscapeSize() {
        return landscapeSize;
    }

    public SpeedTestHost getListener() {
        return listener;
    }

    /**
     * Needs rootView to exist; visibility is left unchanged when no adapter is set yet.
     */
    public void updateEmptyView() {
        TextView emptyView = rootView.findViewById(ViewIds.empty_view);
        if (emptyView != null) {
            emptyView.setText(activity.getString(StringIds.speedtest_no_results));
            if (resultsAdapter != null) {
                boolean noData = resultsAdapter.getItemCount() <= 0;
                emptyView.setVisibility(noData ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * A text size other than the default reports "not animating", because in that mode readings
     * are written straight to the text and no animation is ever started.
     */
    public synchronized boolean isAnimating() {
        if (!defaultTextSize) {
            return false;
        }
        return animating;
    }

    @Override
    public void onResultReady(SpeedTester.SpeedResult result, boolean isAdmin) {
        // Zeroing startTime stops the timer on its next tick, whatever happens to the result.
        startTime = 0;
        // cancelled is set by onError and cleared only by the next start, so a result
        // arriving after a failure is discarded. A null result only resets the list.
        if (cancelled || result == null) {
            if (result == null)
                resetResults();
            return;
        }
        // The database write runs on a new thread so the caller is not blocked; the UI updates
        // come back through runOnUiThread.
        Runnable runnable = new SaveResultTask(result);
        Thread t = new Thread(runnable);
        t.start();

    }
    //endregion

    public boolean isStopRequested() {
        return stopRequested;
    }

    @Override
    public void onSpeedChanged(double speed) {
        // Readings are dropped once the activity is finishing; the real work is posted to the UI
        // thread.
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readings that arrive after an error, or before the views exist, are ignored.
                if (cancelled || speedText == null || speedProgress == null) {
                    return;
                }
                int maxGaugeProgress = ((speed > 101) ? 10 : 1);
                statusText.setText(activity.getString(StringIds.speedtest_measuring));
                if (statusIcon.getBackground() == null) {
                    statusIcon.setBackground(activity.getDrawable(DrawableIds.prolet_list_normal_icon));
                }
                double roundedSpeed = speed + 0;
                // Example: 25 with scale 10 gives speedVal 2.5, in the 1–5 segment, so 25 + 12.5 ×
                // 1.5 / 4 = 29.6875, which is cast to 29.
                int i = calculateGaugeProgress(roundedSpeed, 10);
                int currentProgress = speedProgress.getProgress();

                if (lastSpeed < 0) {
                    lastSpeed = 0D;
                }
                // The measured size in dp is compared with 42, the portrait size that
                // updateLayoutForScreen sets; landscape sets 100, so in landscape the reading is
                // written without animation.
                int scaledTextSize = 42;
                if (rootView != null) {
                    TextView downText = rootView.findViewById(ViewIds.speed_text);
                    if (downText != null) {
                        scaledTextSize = Math.round(downText.getTextSize() / downText.getResources().getDisplayMetrics().density);
                    }
                }
                defaultTextSize = (scaledTextSize == 42);
                if (!defaultTextSize) {
                    // The comma is replaced so locales that use a decimal comma still show a dot.
                    String realSpeedFormat = String.format("%.2f", roundedSpeed).replace(",", ".");
                    speedText.setText(realSpeedFormat);
                    return;
                }
                // A reading that arrives while an animation runs is dropped; the next one animates
                // from lastSpeed, which changes only when an animation ends.
                if (isAnimating()) {
                    return;
                }
                setAnimating(true);
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // Text and progress move together from the last reading to the new one.
                        // The drawable is disabled at 0, normal up to 86 and red above; with scale
                        // 10, progress 87 is first reached at a speed of 980.
                        double newSpeed = lastSpeed + (roundedSpeed - lastSpeed) * interpolatedTime;
                        int gaugeProgress = (int) (currentProgress + (i - currentProgress) * interpolatedTime);
                        int newGaugeState = gaugeProgress == 0 ? 0 : (gaugeProgress <= 86 ? 1 : 2);
                        setGaugeState(newGaugeState);
                        speedProgress.setProgress(gaugeProgress);
                        String newSpeedFormat = String.format("%.2f", newSpeed).replace(",", ".");
                        speedText.setText(newSpeedFormat);
                    }
                };
                // Each reading animates for one second, so new values are shown at most about once
                // per second.
                a.setDuration(1000);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Show the gauge labels once the animation starts
                        label0.setText("0");
                        // The labels are filled in on every animation start, so they stay unset
                        // until the first animated reading.
                        label10.setText("10");
                        label50.setText("50");
                        label100.setText("100");
                        label200.setText("200");
                        label500.setText("500");
                        label1000.setText("1000");
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Releasing the lock and storing the end value here lets the next reading
                        // start from exactly where this one stopped.
                        setAnimating(false);
                        lastSpeed = roundedSpeed;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                speedProgress.startAnimation(a);
            }
        });
    }

    /**
     * Does nothing when the state has not changed; any state other than 0–2 throws.
     */
    private void setGaugeState(int newGaugeState) {
        if (newGaugeState == gaugeState)
            return;
        gaugeState = newGaugeState;
        barProgress.setProgress(0);
        Drawable newGaugeDrawable;
        switch (newGaugeState) {
            case 0:
                newGaugeDrawable = activity.getDrawable(DrawableIds.progress_drawable_disabled);
                break;
            case 1:
                newGaugeDrawable = activity.getDrawable(DrawableIds.progress_drawable_default);
                break;
            case 2:
                newGaugeDrawable = activity.getDrawable(DrawableIds.progress_drawable_red);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + newGaugeState);
        }
        // The new drawable takes the old drawable's bounds so it draws in the same place, and the
        // progress goes from 0 to 23 so the bar sees a change and redraws.
        newGaugeDrawable.setBounds(barProgress.getProgressDrawable().getBounds());
        barProgress.setProgressDrawable(newGaugeDrawable);
        //for force redraw
        barProgress.setProgress(23);
    }

    // Maps a speed onto the gauge: each scale segment takes 12.5% of the progress
    private int calculateGaugeProgress(double x, int scale) {
        double speedVal = x / scale;
        if (speedVal == 0) {
            return 0;
        } else if (speedVal >= 0 && speedVal <= 1) {
            return (int) (12.5 + 12.5 * (speedVal - 0) / (1 - 0));
        } else if (speedVal > 1 && speedVal <= 5) {
            return (int) (25 + 12.5 * (speedVal - 1) / (5 - 1));
        } else if (speedVal > 5 && speedVal <= 10) {
            return (int) (37.5 + 12.5 * (speedVal - 5) / (10 - 5));
        } else if (speedVal > 10 && speedVal <= 20) {
            return (int) (50 + 12.5 * (speedVal - 10) / (20 - 10));
        } else if (speedVal > 20 && speedVal <= 50) {
            return (int) (62.5 + 12.5 * (speedVal - 20) / (50 - 20));
        } else if (speedVal > 50 && speedVal < 100) {
            return (int) (75 + 12.5 * (speedVal - 50) / (100 - 50));
        }
        return 100;
    }

    @Override
    public void onServerInfo(String name, String location) {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (serverNameText != null) {
                    serverNameText.setText(location);
                }
                if (serverCountryText != null) {
                    serverCountryText.setText(name);
                }
            }
        });
    }


    /**
     * The Handler is tied to the calling thread's Looper, normally the UI thread when the start
     * button is pressed. Example: an elapsed time of 75,250 ms is shown as 01:15.250; minutes wrap
     * at 60.
     */
    public void startTimer() {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The loop reposts itself every 100 ms and stops on the first tick after
                // onResultReady or onError sets startTime to 0.
                if (startTime > 0) {
                    endTime = System.currentTimeMillis();
                    long elapsed = endTime - startTime;
                    String timeText = String.format("%02d:%02d.%03d", (elapsed / 60000) % 60, (elapsed / 1000) % 60, elapsed % 1000);
                    timerText.setText(timeText);
                    handler.postDelayed(this, 100);
                }
            }
        }, 10);
    }

    @Override
    public void onError(String reason) {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }
        // Both fields are set before posting, so the timer and onResultReady see the failure
        // straight away; only the button change waits for the UI thread.
        cancelled = true;
        startTime = 0;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The "retry" tag makes accept return true without acting, while a press on the
                // button starts a new test.
                updateButtonState(1, activity.getString(StringIds.speedtest_failed));
            }
        });
    }

    //region animations
    public void animatePanels(final int newState) {
        final FrameLayout panel1 = rootView.findViewById(ViewIds.gauge_container);
        final FrameLayout panel2 = rootView.findViewById(ViewIds.results_container);
        if (panel1 == null || panel2 == null) {
            return;
        }
        final float targetWeight1;
        final float targetWeight2;
        switch (newState) {
            case 0:
                targetWeight1 = 0;
                targetWeight2 = 100;
                break;
            case 1:
                targetWeight1 = 100;
                targetWeight2 = 0;
                break;
            default:
                targetWeight1 = 0;
                targetWeight2 = 0;
                break;
        }
        final float startWeight1 = ((LinearLayout.LayoutParams) panel1.getLayoutParams()).weight;
        final float startWeight2 = ((LinearLayout.LayoutParams) panel2.getLayoutParams()).weight;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int newWeight1 = (int) (startWeight1 + (targetWeight1 - startWeight1) * interpolatedTime);
                int newWeight2 = (int) (startWeight2 + (targetWeight2 - startWeight2) * interpolatedTime);
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, newWeight1);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, newWeight2);
                panel1.setLayoutParams(layoutParams1);
                panel2.setLayoutParams(layoutParams2);
            }
        };
        a.setDuration(400); // in ms
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the return to the list zeroes the gauge, so the hidden gauge starts from
                // zero at the next test.
                if (newState != 0) {
                    return;
                }
                resetGauge();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rootView.startAnimation(a);
    }
    //endregion

    @Override
    public void onAttach(Context context) {
        // A host that does not implement SpeedTestHost makes the attach fail at once with a
        // RuntimeException.
        super.onAttach(context);
        if (context instanceof SpeedTestHost) {
            listener = (SpeedTestHost) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener"
                    + " && SpeedTestListChangeListenerProvider");
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustLayoutForOrientation(true);
        if (isVisible()) {
            AppState.INSTANCE.getActivity().updateAllAlerts("SpeedTestFragment");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including the adapter and test state, across
        // configuration changes.
        setRetainInstance(true);
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            return;
        }

        refreshToolbar();

        MiscUtils.getInstance().setFilter(this, false);

        if (DatabaseManager.getInstance().isNotSpeedtest()) {
            DatabaseManager.getInstance().setDatabase("", false, "onHiddenChanged speedtest");
        }
        resultsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MiscUtils.getInstance().setFilter(this, false);
        refreshToolbar();
    }

    @Override
    public String getLabel() {
        return "SpeedTestFragment";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!menuVisible) {
            return;
        }
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private View rootView;

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * With true, the update runs once after the next global layout and the listener then removes
     * itself; with false it runs now. In both cases any open swipe buttons are closed.
     */
    private void adjustLayoutForOrientation(boolean adjustToRotate) {

        if (rootView != null) {
            final LinearLayout baseLayout = rootView.findViewById(ViewIds.base_layout);
            if (baseLayout != null) {
                if (adjustToRotate) {
                    baseLayout.getViewTreeObserver().
                            addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    updateLayoutForScreen(baseLayout);
                                    baseLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            });
                } else {
                    updateLayoutForScreen(baseLayout);
                }
            }
        }
        if (swipeCallback != null)
            swipeCallback.clearSwipedItem("checkOrientation", -1); // update buttons
    }

    /**
     * Width is screen width minus 130 dp; on a Chromebook the screen width is first passed through
     * dpToPx. Example at density 3: a 1080 px width gives 1080 − 390 = 690 for the current
     * orientation. Chromebooks and tablet mode stop after that step. Phones then hide controls
     * when the cached portrait height is under 360 dp, and in landscape every time.
     */
    public void updateLayoutForScreen(LinearLayout baseLayout) {

        resultsAdapter.notifyDataSetChanged();

        int orientation = MiscUtils.getOrientation();
        AppState appState = AppState.INSTANCE;
        MainActivity mainActivity = appState.getActivity();
        int androidVersionCheckSpeedtestWidth=0;
        if (mainActivity.isChromebook()) {
            androidVersionCheckSpeedtestWidth = (int) MiscUtils.dpToPx(MiscUtils.getScreenSize().x);
        } else {
            androidVersionCheckSpeedtestWidth = MiscUtils.getScreenSize().x;
        }
        int gaugeSize = (int) MiscUtils.dpToPx(130);
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            //portrait
            portraitSize = (androidVersionCheckSpeedtestWidth - gaugeSize);
        } else {
            //landscape
            landscapeSize = (androidVersionCheckSpeedtestWidth - gaugeSize);
        }

        if (resultsAdapter != null) {
            int selectedIndex = resultsAdapter.getSelectedPosition();
            if (selectedIndex != -1) {
                resultsList.scrollToPosition(selectedIndex);
            }
        }

        if (mainActivity.isChromebook() || activity.isTabletMode()) {
            return;
        }
        int minGaugeSize = (int) MiscUtils.dpToPx(300);
        int MIN_HEIGHT_FOR_CONTROLS = (int) MiscUtils.dpToPx(360);
        boolean tooSmallWidth = false;
        boolean tooSmallHeight = false;
        boolean isLandscape = false;
        boolean smallLayout = false;
        LinearLayout bottomLayout;
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // PORTRAIT  MODE
            if (cachedHeight <= 0) {
                cachedHeight = baseLayout.getHeight();
            }
            tooSmallHeight = cachedHeight < MIN_HEIGHT_FOR_CONTROLS;
        } else {
            // LANDSCAPE MODE
            resultsAdapter.selectPosition(-1, false);
            tooSmallHeight = true;
            isLandscape = true;
        }
        smallLayout = tooSmallWidth || tooSmallHeight;

        bottomLayout = rootView.findViewById(ViewIds.bottom_layout);
        if (bottomLayout != null) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                bottomLayout.setVisibility(View.GONE);
            } else {
                // On the list panel the bottom layout always shows; on the gauge panel it hides
                // only when the layout is too small.
                bottomLayout.setVisibility(panelState == 0 ? View.VISIBLE : (smallLayout ? View.GONE : View.VISIBLE));
            }
        }

        bottomLayout = rootView.findViewById(ViewIds.details_layout);

        if (bottomLayout != null)
            bottomLayout.setVisibility(smallLayout ? View.GONE : View.VISIBLE);

        // the remaining controls are hidden in landscape only
        LinearLayout smallSpeedtestButtonsLayout = rootView.findViewById(ViewIds.small_buttons_layout);
        if (smallSpeedtestButtonsLayout != null)
            smallSpeedtestButtonsLayout.setVisibility(isLandscape ? View.GONE : View.VISIBLE);

        LinearLayout fullSpeedtestButtonsLayout = rootView.findViewById(ViewIds.full_buttons_layout);
        LinearLayout smallButtons = rootView.findViewById(ViewIds.small_buttons);
        if (smallButtons != null)
            smallButtons.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        LinearLayout mainLayout = rootView.findViewById(ViewIds.main_layout);
        if (mainLayout != null)
            mainLayout.setVisibility(isLandscape ? View.GONE : View.VISIBLE);

        ImageView statusIconGauge = rootView.findViewById(ViewIds.status_icon);
        if (statusIconGauge != null)
            statusIconGauge.setVisibility(isLandscape ? View.GONE : View.VISIBLE);

        TextView label0 = rootView.findViewById(ViewIds.label_0);
        if (label0 != null)
            label0.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        TextView label10 = rootView.findViewById(ViewIds.label_10);
        if (label10 != null)
            label10.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        TextView label50 = rootView.findViewById(ViewIds.label_50);
        if (label50 != null)
            label50.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        TextView label100 = rootView.findViewById(ViewIds.label_100);
        if (label100 != null)
            label100.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        TextView label200 = rootView.findViewById(ViewIds.label_200);
        if (label200 != null)
            label200.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        TextView label500 = rootView.findViewById(ViewIds.label_500);
        if (label500 != null)
            label500.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        TextView label1000 = rootView.findViewById(ViewIds.label_1000);
        if (label1000 != null)
            label1000.setVisibility(isLandscape ? View.GONE : View.VISIBLE);

        TextView speedText = rootView.findViewById(ViewIds.speed_text);
        if (speedText != null) {
            // 100 dp in landscape and 42 dp in portrait; onSpeedChanged compares against 42 to
            // choose between animated and plain updates.
            if (isLandscape) {
                speedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 100);
            } else {
                speedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 42);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Results start with weight 1 and the gauge with 0, so the list fills the screen;
        // animatePanels later animates from these weights. All view fields are assigned before
        // setupViews, which depends on them.
        rootView = inflater.inflate(LayoutIds.fragment_speed_test, container, false);

        LinearLayout.LayoutParams layoutParamsEven = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        LinearLayout.LayoutParams layoutParamsZero = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);

        resultsContainer = rootView.findViewById(ViewIds.results_container);
        resultsContainer.setLayoutParams(layoutParamsEven);
        rootView.findViewById(ViewIds.gauge_container).setLayoutParams(layoutParamsZero);

        timerText = rootView.findViewById(ViewIds.timer_text);
        serverNameText = rootView.findViewById(ViewIds.server_name_text);
        serverCountryText = rootView.findViewById(ViewIds.server_country_text);
        hostContext = getActivity();
        startButton = rootView.findViewById(ViewIds.start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartButtonClick(v);
            }
        });
        resetButton = rootView.findViewById(ViewIds.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the list without touching a running test's flags.
                setPanelState(0);
            }
        });

        speedText = rootView.findViewById(ViewIds.speed_text);
        speedProgress = rootView.findViewById(ViewIds.speed_progress);
        barProgress = rootView.findViewById(ViewIds.bar_progress);
        statusText = rootView.findViewById(ViewIds.status_text);
        statusIcon = rootView.findViewById(ViewIds.status_icon);

        label0 = rootView.findViewById(ViewIds.label_0);
        label10 = rootView.findViewById(ViewIds.label_10);
        label50 = rootView.findViewById(ViewIds.label_50);
        label100 = rootView.findViewById(ViewIds.label_100);
        label200 = rootView.findViewById(ViewIds.label_200);
        label500 = rootView.findViewById(ViewIds.label_500);
        label1000 = rootView.findViewById(ViewIds.label_1000);

        setupViews();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The paused flag is copied inside SaveResultTask but changes nothing there.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // Resuming lets onCreateOptionsMenu act again even if accept turned it off.
        menuVisible = true;
    }

    private void notifyResultSaved(SpeedTester.SpeedResult result) {
        // Forwards the saved result, or null after a deletion, to the start fragment when one
        // exists; nothing is forwarded otherwise.
        StartFragment startFragment = AppState.INSTANCE.getActivity().getStartFragment();
        if (startFragment != null) {
            startFragment.scheduleSpeedResult(result, 100, false, "добавляем/удаляем замеры в окне спидтеста");
        }
    }

}
