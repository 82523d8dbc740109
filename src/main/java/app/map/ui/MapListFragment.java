/*
 * Lists saved projects in a grid or a single column, backed by the map adapter that the start
 * fragment owns. It turns taps, menu items and dialog results into opening, renaming, archiving
 * and sharing, importing, selecting and deleting projects. Work is handed to the activity held by
 * AppState. onAttach must run first, because the host context supplies both the open listener and
 * the project store that saves and looks up the current project. Four canShow flags keep the
 * guarded dialogs to one at a time: each such dialog path clears its flag and the matching setter
 * restores it. Imports, archive exports and batch operations share one progress bar that only
 * moves forward until a reset, while onMapListUpdate and setSyncState switch listEnabled and
 * refresh the empty-state views.
 */
package app.map.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.StartFragment;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.core.map.gson.MapGson;
import com.lansatec.netspot.settings.DataFeedback;
import com.google.android.material.snackbar.Snackbar;

import analytics.AnalyticsEvent;
import app.database.FileUtils;
import app.database.MapArchiver;
import app.database.MapBuilderTask;
import app.database.ProjectImportTask;
import app.dialog.Labeled;
import app.mapcreate.ProjectTypeDialog;
import archive.ArchiveMapDialog;
import mapdata.MapData;
import mapdata.MapProject;
import mapmanager.AppPaths;
import project.ProjectStore;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import np.NPFog;

/**
 * Implements several callback interfaces so the adapter, dialogs, map manager and the shared
 * utility singleton can call back into it. onAttach also stores this instance as both map manager
 * callbacks.
 */
public class MapListFragment extends Fragment implements
        MapAdapter.MapItemListener,
        AppPaths.MapListener2,
        ArchiveMapDialog.ArchiveListener,
        MiscUtils.Filter,
        MiscUtils.Predicate2,
        MapBuilderTask.MapListener,
        MiscUtils.StateListener,
        AppPaths.MapManagerCallback, AppPaths.MapManagerDeleteCallback, Labeled {

    /**
     * Host activity, cast in onAttach and set to null in onDetach. While it is null, viewZoneList,
     * openMap and handleLastSnapshotOpen skip the host.
     */
    private OnMapListFragmentInteractionListener listener;

    /**
     * Both point at this fragment after onAttach and are handed to the adapter's delete calls.
     */
    private AppPaths.MapManagerCallback mapCallback;
    private AppPaths.MapManagerDeleteCallback deleteCallback;

    /**
     * Inflated once in onCreateView and kept because the instance is retained. getProgressBar,
     * refreshEmptyState and setNestedScrollEnabled search views through it, so onCreateView must
     * have run first.
     */
    private FrameLayout rootLayout;
    private RecyclerView recyclerView;

    /**
     * Current project-name filter. It starts empty and is set from the search dialog through test
     * action "3". Imports and refreshAdapter(true) clear it, and the menu looks only at its
     * trimmed length.
     */
    private String filterText = "";
    private String filterCache;
    /**
     * True when the list shows one row per project. onViewCreated reads it from the toggle icon's
     * tag, and the toggle click flips it.
     */
    private boolean linearListMode = false;

    /**
     * The attached context cast to ProjectStore in onAttach; every project save and lookup in this
     * class goes through it.
     */
    private ProjectStore projectStore;

    /**
     * Items processed since showProgressStart reset the count; onItemProcessed hides the bar when
     * it reaches the adapter's marked count.
     */
    private int progressCount = 0;
    /**
     * Each of these four flags is cleared when its dialog is shown and restored through its
     * setter. canShowDialogs needs all four, so one open dialog blocks the other guarded dialogs
     * and the options menu.
     */
    private boolean canShowActionDialog = true;
    private boolean canShowDialog = true;

    private boolean canShowOrderDialog = true;

    private boolean canShowZoneDialog = true;

    /**
     * Chooses between two views in refreshEmptyState: true shows the list container, false shows
     * the recycler view. onMapListUpdate clears it, and setSyncState sets it to the state it is
     * given.
     */
    private boolean listEnabled = true;

    /**
     * Progress state for imports. progressStep counts onProgress calls and lastProgress keeps the
     * bar from moving back, while base, scale and max place the steps. handleImportedFile resets
     * step and lastProgress, and setProgressParams sets base and scale.
     */
    private int progressStep = 0;
    private float lastProgress = 0.0f;
    private int progressBase = 0;
    private float progressScale = 0.0f;
    private float progressMax = 100.0f;

    private Snackbar snackbar = null;
    // --- MapListener ---

    @Override
    public void onTilesTotal(int total) {
        // Total tile count of the current stage; onProgress divides the step count by it. It
        // starts at 100.
        progressMax = total;
    }

    /**
     * Starts a new stage: restarts the step count and sets where the stage begins and how wide it
     * is. The method is synchronized on this fragment.
     */
    public synchronized void setProgressParams(final int base, final float scale) {
        progressStep = 0;
        progressBase = base;
        progressScale = scale;
    }

    /**
     * Copies the bar's visibility onto its parent, which must be a LinearLayout, so the whole row
     * appears and disappears with the bar. A null bar is ignored.
     */
    private void syncProgressBarVisibility(ProgressBar progressBar) {
        if (progressBar != null) {
            LinearLayout linearLayout = (LinearLayout) progressBar.getParent();
            linearLayout.setVisibility(progressBar.getVisibility());
        }
    }

    /**
     * Worked example: with base 2, scale 35 and 100 tiles, the 50th call gives 1 * 35 + 35 * 50 /
     * 100 + 30 = 82.5, sent as 82 of 100. A value not above the last one sent is dropped, so
     * within a run the bar only moves forward, even if a new stage starts lower. None of the four
     * parameters are read.
     */
    @Override
    public void onProgress(int meanignOnlyForDZ, boolean fromNativeMethod, String source, final int ressureExportTip) {
        // Each step adds its share of the current stage on top of a fixed 30% offset
        int currentProgress = ++progressStep;
        float scale = progressScale;
        float value = (progressBase - 1) * scale + scale * currentProgress / progressMax + 30.0f;
        if (value > lastProgress) {
            updateProgress(100, (int) value, false, "MapListFragment onProgress");
            lastProgress = value;
        }
    }

    /**
     * Map builder callbacks with no work to do in this fragment.
     */
    @Override
    public void onTimeEstimate(float seconds) {}

    @Override
    public void onMapReady(File image, String planName, MapGson.MapSize mapSize, String path, long mapId) {}

    @Override
    public void onComplete(boolean success) {}

    /**
     * Saves the given map, then rebuilds the activity's last-opened snapshot through
     * prepareSelectedZoneOrSnapshot with no map. That call takes the store's current project and
     * loads its exported file. Nothing happens without a listener, in selection mode, or when
     * either lookup returns null. With dialog set and no snapshot stored at its time, a survey
     * asks first, and a planning map checks licenses and may show a message before opening.
     * Otherwise it opens directly.
     */
    public void handleLastSnapshotOpen(final MapData map, final String source, boolean dialog) {
        notifyMapSelected(map, "onLastSnapshotOpen");
        if (listener != null) {
            if (!AppState.INSTANCE.getActivity().isSelectionMode()) {
                LastSnapshot lastOpened = AppState.INSTANCE.getActivity().getLastSnapshot(null, "onLastSnapshotOpen");
                if (lastOpened != null) {
                    final MapData mapTest = prepareSelectedZoneOrSnapshot(null, lastOpened.time, lastOpened.name, lastOpened.note, lastOpened.scale, lastOpened.zoom, lastOpened.score);
                    if (mapTest != null) {
                        // Survey without a stored snapshot: the positive button opens it with
                        // dialog false. That skips openSnapshot's upgrade and feedback checks and
                        // stores the snapshot flag as off.
                        if (mapTest.isSurvey() && dialog && !mapTest.hasSnapshot(mapTest.getSnapshotTime())) {
                            AlertDialog alert = new AlertDialog.Builder(AppState.INSTANCE.getActivity(),
                                    AppState.INSTANCE.getActivity().getDialogTheme()
                            ).setMessage(2131820984)
                                    .setPositiveButton(2131821111, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int id) {
                                            openSnapshot(mapTest, mapTest.getSnapshotTime(), false, source);
                                        }
                                    }).setNegativeButton(2131820987, null).show();
                            AppState.INSTANCE.getActivity().setCurrentDialog(alert);
                            return;
                        }
                        // Planning map without a stored snapshot: pro is the license count for the
                        // map's licenseId, and count is the one for the snapshot time truncated to
                        // int.
                        if (!mapTest.isSurvey() && dialog && !mapTest.hasSnapshot(mapTest.getSnapshotTime())) {
                            int pro = AppState.INSTANCE.getActivity().getLicenseCount(mapTest.licenseId, -1);

                            int count = AppState.INSTANCE.getActivity().getLicenseCount("", (int) mapTest.getSnapshotTime());

                            String optionUnaccessibleMessage = "";
                            String optionOnMessage;
                            boolean useLocalSettings = true;
                            int mode = mapTest.getSnapshotMode();
                            // Modes 1 and 2 become 3 when pro is at least 1. With pro below 1, the
                            // first message pair is prepared and the mode is kept, so the next
                            // block sends that pair to the dialog. For example, mode 2 with pro 0
                            // shows that pair and does not switch tabs.
                            if (mode == 1 || mode == 2) {
                                if (pro < 1) {
                                    optionUnaccessibleMessage = AppState.INSTANCE.getActivity().getString(NPFog.d(2131823988));
                                    optionOnMessage = AppState.INSTANCE.getActivity().getString(NPFog.d(2131823989));
                                } else {
                                    mapTest.setSnapshotMode(3);
                                    optionOnMessage = "";
                                }
                            } else {
                                optionOnMessage = "";
                            }

                            boolean openMapView = false;
                            // In mode 3, a count below 1 prepares the second message pair and
                            // makes the positive button select tab 3 first; for example, mode 1
                            // with pro 2 and count 0 ends here. With a count of at least 1, local
                            // settings and the snapshot are switched on and openSnapshot runs with
                            // dialog true, without a message.
                            if (mapTest.getSnapshotMode() == 3) {
                                if (count < 1) {
                                    optionUnaccessibleMessage = AppState.INSTANCE.getActivity().getString(NPFog.d(2131823977));
                                    optionOnMessage = AppState.INSTANCE.getActivity().getString(NPFog.d(2131823978));
                                    openMapView = true;
                                    useLocalSettings = false;
                                } else {
                                    mapTest.setLocalSettings(true, (int) mapTest.getSnapshotTime());
                                    mapTest.setSnapshot(true, (int) mapTest.getSnapshotTime(), "onLastSnapshotOpen");
                                }
                            } else {
                                useLocalSettings = false;
                            }

                            // Any case that did not keep useLocalSettings shows the message
                            // dialog. Its positive button opens the snapshot with dialog false,
                            // and the negative one only closes it. The dialog is registered as the
                            // activity's current dialog.
                            if (!useLocalSettings) {
                                final boolean showMapView = openMapView;
                                AlertDialog alert = new AlertDialog.Builder(AppState.INSTANCE.getActivity(),
                                        AppState.INSTANCE.getActivity().getDialogTheme()
                                ).setMessage(optionUnaccessibleMessage)
                                        .setPositiveButton(optionOnMessage, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int id) {
                                                if (showMapView) {
                                                    MapViewFragment mapView = AppState.INSTANCE.getActivity().getMapViewFragment();
                                                    if (mapView != null) {
                                                        mapView.selectTab(3);
                                                    }
                                                }
                                                openSnapshot(mapTest, mapTest.getSnapshotTime(), false, source);
                                            }
                                        }).setNegativeButton(2131820589, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int id) {
                                            }
                                        }).show();
                                AppState.INSTANCE.getActivity().setCurrentDialog(alert);
                                return;
                            }
                            openSnapshot(mapTest, mapTest.getSnapshotTime(), true, source);
                            return;
                        }
                        // Reached when dialog is false or a snapshot is already stored at its
                        // time; the caller's dialog flag is passed on unchanged.
                        openSnapshot(mapTest, mapTest.getSnapshotTime(), dialog, source);
                    }
                }
            }
        }
    }

    /**
     * Opens the zone list of a map.
     */
    public void viewZoneList(MapData map, String source) {

        // The map is saved even when the listener is skipped; the listener is told only outside
        // selection mode.
        notifyMapSelected(map, "onViewZoneList");
        if (listener != null && !AppState.INSTANCE.getActivity().isSelectionMode())
            listener.onViewZoneList(map, source);
    }

    /**
     * Saves the map, checks format and subscription, stamps the open date and asks the listener to
     * open. The second argument reaches onOpenMap unchanged, and openSnapshot passes its log
     * source there.
     */
    public void openMap(final MapData map, String available) {

        notifyMapSelected(map, "onMapSelected");
        // A planning map is refused with an error when the activity lacks the "WallsPoints"
        // feature; surveys skip this check.
        if (!map.isSurvey() && !AppState.INSTANCE.getActivity().hasFeature("WallsPoints")) {
            AppState.INSTANCE.getActivity().showError("Wrong old predictive format");
            return;
        }

        // Demo maps and the free version keep their snapshot flag. Otherwise, without a
        // subscription, the flag is turned off before the map opens.
        if (!AppState.INSTANCE.getActivity().checkSubscription() && !AppState.INSTANCE.getActivity().isFreeVersion() && !map.isDemo()) {

            map.setSnapshot(false, map.getSnapshotTime(), "onMapSelected некупленная");
        }

        // Only the third date slot gets the current time here. addSnapshotToMap fills the second
        // slot as well when the snapshot has a positive scale.
        AppState.INSTANCE.getActivity().updateMapDates(map, null,
                null,
                Calendar.getInstance().getTime(),
                "onMapSelected просто открыли");

        if (listener != null && !AppState.INSTANCE.getActivity().isSelectionMode())
            listener.onOpenMap(available);
    }

    /**
     * Stores the snapshot flag and time on the map and opens it: surveys always, planning maps
     * only while the planner is available. For a planning map the dialog request is kept only when
     * a license covers the snapshot, so the stored flag can end up false even when true was
     * passed.
     */
    public void openSnapshot(final MapData map, long snapshotTime, boolean dialog, final String openSourceLog) {
        StartFragment viewBill = AppState.INSTANCE.getActivity().getStartFragment();
        Fragment listFragment = AppState.INSTANCE.getActivity().getMapListFragment();
        // Being on the start screen or on this list exempts the call from the upgrade screen
        // below. Both fragments are dereferenced, so the activity must return them.
        boolean fromPlanRoomEditOrZone = viewBill.isVisible() || listFragment.isVisible();

        // The upgrade screen replaces opening only when all of these hold: dialog requested, no
        // subscription, not the free version, not a demo, and neither list visible.
        if (dialog && !AppState.INSTANCE.getActivity().checkSubscription() && !AppState.INSTANCE.getActivity().isFreeVersion()
                && !map.isDemo() && !fromPlanRoomEditOrZone) {
            AppState.INSTANCE.getActivity().logEvent("viewGetPlusWin", "TryViewHeatmap");
            AppState.INSTANCE.getActivity().showUpgradeScreen(false);
            return;
        }

        // Feedback bookkeeping only; it never stops the opening. Status 1 advances to 2, and the
        // visualization counter is bumped.
        if (AppState.INSTANCE.getActivity().isRateQueryEnabled() &&
                dialog &&
                !map.isDemo() &&
                AppState.INSTANCE.getActivity().isFeedbackDialogDue("openSnapshot")) {

            if (AppState.INSTANCE.getActivity().getStatusNewProjectVisualizationAndResumScanForFeedback() == 1) {
                AppState.INSTANCE.getActivity().setStatusNewProjectVisualizationAndResumScanForFeedback(2);
            }
            AppState.INSTANCE.getActivity().setCountShowVisualizationForFeedback();
        }

        // A planning snapshot opens with its settings only if a license covers it
        boolean available;
        // For example, a planning map in mode 1 whose snapshot time has no license gives available
        // false, so dialog becomes false and the map opens without its snapshot. With one license,
        // the map moves to mode 3 with local settings. Surveys, and calls without dialog, count as
        // available.
        if (!map.isSurvey() && dialog) {
            available = map.getSnapshotMode() >= 3;
            if (!available) {
                int time = (int) snapshotTime;
                available = AppState.INSTANCE.getActivity().getLicenseCount("", time) > 0;
                if (available) {
                    map.setSnapshotMode(3);
                    map.setLocalSettings(true, time);
                }
            }
        } else {
            available = true;
        }

        if (!map.isSurvey()) {
            dialog = dialog && available;
        }

        // Stored before openMap runs, and openMap can still clear it for a paid map without a
        // subscription.
        map.setSnapshot(dialog, snapshotTime, "openSnapshot в Карточке проекта или из больших кнопок");
        if (map.isSurvey()) {
            openMap(map, openSourceLog);
            return;
        }
        // When the planner is unavailable, a planning map is not opened, although its snapshot
        // state was already set above.
        if (AppState.INSTANCE.getActivity().isPlannerAvailable()) {
            openMap(map, openSourceLog);
        }
    }

    /**
     * Saves the map through the project store; source only labels the call. Needs onAttach to have
     * set the store.
     */
    public void notifyMapSelected(MapData map, String source) {

        projectStore.saveProject(map, source);
    }


    /**
     * True only when none of the four guarded dialogs is marked as showing. The order, create,
     * action and zone dialogs and the options menu all check it first.
     */
    public boolean canShowDialogs() {
        return canShowActionDialog && canShowDialog && canShowOrderDialog && canShowZoneDialog;
    }

    /**
     * Ends an archive run. It reads the archiving map name before clearing the flag, so the same
     * name reaches setArchiveProgressVisible. The view work is posted with runOnUiThread, so the
     * method can be called from any thread.
     */
    public void hideProgress() {
        final String mapName = AppState.INSTANCE.getActivity().getArchivingMapName();
        AppState.INSTANCE.getActivity().setArchiving(mapName, false);
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState.INSTANCE.getActivity().setArchiveProgressVisible(false, mapName);
                ProgressBar progressBar = getProgressBar();
                if (progressBar != null) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    syncProgressBarVisibility(progressBar);
                }
            }
        });
    }

    /**
     * Looks the bar up from the root of the window's view tree, not just this fragment's layout,
     * and may return null; every caller checks for null.
     */
    private ProgressBar getProgressBar() {
        return (ProgressBar) rootLayout.getRootView().findViewById(NPFog.d(2131300282));
    }

    /**
     * Replaces the layout manager to match linearListMode: a grid whose column count follows the
     * screen width, or a single column. Skipped while the fragment is not visible or has no
     * adapter. After each change the adapter position is set back to 0.
     */
    private void updateLayoutManager(final MapAdapter adapter, Context context) {
        if (isVisible() && adapter != null) {

            LinearLayoutManager lm;
            if (!linearListMode) {
                float w;
                float designWidth;
                if (AppState.INSTANCE.getActivity().isLargeScreen()) {
                    w = MiscUtils.pxToDp(MiscUtils.getRealScreenSize().x);
                    designWidth = 220.0f;
                } else {
                    w = MiscUtils.pxToDp(MiscUtils.getRealScreenSize().x);
                    designWidth = 158.0f;
                }

                // Column count is the screen width divided by a card width. Both use dp, against
                // 220 on large screens and 158 on others; for example 411 dp / 158 gives 2 columns
                // and 1280 dp / 220 gives 5. The count never drops below 1.
                int c = (int) (w / designWidth);
                if (c < 1) c = 1;

                lm = new GridLayoutManager(context, c);
            } else {
                lm = new LinearLayoutManager(context);
            }
            recyclerView.setLayoutManager(lm);

            adapter.setPosition(0);
        }
    }

    /**
     * Posts to the UI thread and returns at once while the activity is finishing. reset sets the
     * bar to 0 without reading max, so callers pass max 0 there. Otherwise value becomes a
     * percentage of max and is applied only when it is higher, so the bar never moves back. For
     * example, 45 of 100 sets 45, but not when the bar already shows 60.
     */
    @Override
    public void updateProgress(final int max, final int value, final boolean reset, String source) {
        if (AppState.INSTANCE.getActivity().isFinishing()) return;

        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar;
                if (reset) {
                    progressBar = getProgressBar();
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                } else {
                    // Fractions are truncated: 1 of 3 gives 33.3, stored as 33.
                    int progress = (int) ((float) value / max * 100.0f);
                    progressBar = getProgressBar();
                    if (progressBar != null && progress > progressBar.getProgress()) {
                        progressBar.setProgress(progress);
                    }
                }

                // Runs after both branches; the parent row follows whatever visibility the bar
                // already has, since updateProgress never changes it.
                syncProgressBarVisibility(progressBar);
            }
        });
    }

    /**
     * Two-pass export. The first map.archive call passes false as its last flag; when it finishes,
     * archiveIntoZip archives again with that flag true and shares the result. Failure hides the
     * progress, and cancellation does nothing.
     */
    @Override
    public void doArchiveMap(final int type, final boolean isV6) {
        // The argument is only a label passed to the project store; a null result ends the export
        // before any logging.
        final MapData map = getMapByName("doArchiveMap");
        if (map == null) return;

        // Export analytics skip demo maps. For planning maps, the generic event is logged only
        // when trackMapEvent returns false.
        if (!map.isDemo()) {
            if (map.isSurvey()) {
                AppState.INSTANCE.getActivity().logEvent("survey_press_export");
            } else if (!AppState.INSTANCE.getActivity().trackMapEvent(map, AnalyticsEvent.planning_press_export)) {
                AppState.INSTANCE.getActivity().logEvent("planning_press_export");
            }
        }

        // When setArchiving returns false, nothing below runs and no progress is shown.
        if (AppState.INSTANCE.getActivity().setArchiving(map.getName(), true)) {

            AppState.INSTANCE.getActivity().setArchiveSurvey(map.isSurvey());
            showArchiveProgress(map.getName());

            updateProgress(0, 0, true, "doArchiveMap step #1");

            map.archive(new MapArchiver.Listener() {
                @Override
                public void onArchived(final File file) {
                    archiveIntoZip(type, isV6);
                }

                @Override
                public void onProgress(int progress) {
                    updateProgress(100, progress, false, "doArchiveMap step #2 onProgress");
                }

                @Override
                public void onFailed() {
                    hideProgress();
                }

                @Override
                public void onCancelled() {
                }
            }, isV6, false);
        }
    }

    /**
     * Marks the archive progress as visible for the plan name and shows a bar reset to 0, on the
     * UI thread.
     */
    public void showArchiveProgress(final String planName) {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState.INSTANCE.getActivity().setArchiveProgressVisible(true, planName);
                ProgressBar progressBar = getProgressBar();
                if (progressBar != null) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                    syncProgressBarVisibility(progressBar);
                }
            }
        });
    }



    /**
     * Second export pass: looks the map up again, restarts the bar at 0 and archives with async
     * true. On success it shares the file, shows a message only while the fragment still has a
     * view, and ends the progress. On failure it only ends the progress.
     */
    public void archiveIntoZip(final int type, final boolean isV6) {

        boolean async = true;
        final MapData map = getMapByName("doAnotherArchiveIntoZip");
        if (map == null) return;

        showArchiveProgress(map.getName());

        updateProgress(0, 0, true, "doAnotherArchiveIntoZip step #1");
        map.archive(new MapArchiver.Listener() {
            @Override
            public void onArchived(final File file) {
                // requireContext throws IllegalStateException once the fragment is detached, so
                // this callback relies on the fragment still being attached.
                String message = requireContext().getString(NPFog.d(2131824362));

                shareFile(file);
                if (getView() != null) {
                    AppState.INSTANCE.getActivity().showMessage(message, -1, true, true);
                }
                hideProgress();
            }

            @Override
            public void onProgress(int progress) {
                updateProgress(100, progress, false, "doAnotherArchiveIntoZip step #2 onProgress");
            }

            @Override
            public void onFailed() {
                hideProgress();
            }

            @Override
            public void onCancelled() {
            }
        }, isV6, async);

    }

    /**
     * Opens the sort dialog only while the activity is neither finishing nor busy and no guarded
     * dialog is showing. canShowOrderDialog stays cleared until setCanShowOrderDialog(true) runs.
     */
    private void showOrderDialog() {
        if (!AppState.INSTANCE.getActivity().isFinishing() &&
                !AppState.INSTANCE.getActivity().isBusy() && canShowDialogs()) {
            canShowOrderDialog = false;
            SortOptionsDialog dialog = SortOptionsDialog.newInstance(AppState.INSTANCE.getActivity().getMapListFragment()
            );
            dialog.show(getParentFragmentManager(), "map_list_order_fragment");
        }
    }

    /**
     * Opens the project type dialog under the same guards as the sort dialog. fromB and map go to
     * ProjectTypeDialog.newInstance unchanged; onMapAction passes false and null. Selection mode
     * is left before the dialog appears.
     */
    public void startNewProject(final boolean fromB, final MapData map) {

        if (!AppState.INSTANCE.getActivity().isFinishing() &&
                !AppState.INSTANCE.getActivity().isBusy() && canShowDialogs()) {

            // Cleared before the dialog is created. If creation fails, the error is shown and the
            // flag is restored.
            canShowDialog = false;

            if (AppState.INSTANCE.getActivity().isSelectionMode()) {
                AppState.INSTANCE.getActivity().setSelectionMode(false, "startNewProject");
            }

            try {

                ProjectTypeDialog dialog = ProjectTypeDialog.newInstance(AppState.INSTANCE.getActivity().getMapListFragment(), fromB
                        , map
                );

                dialog.show(getParentFragmentManager(), "map_create_mode_fragment");
            } catch (OutOfMemoryError | Exception e) {
                e.printStackTrace();
                setCanShowDialog(true);
                AppState.INSTANCE.getActivity().showError(e.getLocalizedMessage());
            }

        }
    }

    /**
     * The four zone and snapshot editors and editTextFragment differ only in title resource and
     * action code: "7", "6", "5", "4" and "1". test below handles code "1" as a rename and "3" as
     * the filter.
     */
    public void editZoneSnapshotFragment(final MapData map, final String newName) {
        Context context = AppState.INSTANCE.getActivity();
        String title = (String) context.getResources().getText(2131821130);
        AppState.INSTANCE.getActivity().showEditTextDialog("7", title, newName, map, "editTextZoneSnapshotFragment");
    }

    public void editZoneSnapshotDescription(final MapData map, final String newName) {
        Context context = AppState.INSTANCE.getActivity();
        String title = (String) context.getResources().getText(2131821132);
        AppState.INSTANCE.getActivity().showEditTextDialog("6", title, newName, map, "editTextZoneSnapshotFragment");
    }

    public void editZoneSnapshotName(final MapData map, final String newName) {
        Context context = AppState.INSTANCE.getActivity();
        String title = (String) context.getResources().getText(2131821174);
        AppState.INSTANCE.getActivity().showEditTextDialog("5", title, newName, map, "editTextZoneSnapshotFragment");
    }

    public void editZoneSnapshotNote(final MapData map, String newName) {
        Context context = AppState.INSTANCE.getActivity();
        String title = (String) context.getResources().getText(2131821401);
        AppState.INSTANCE.getActivity().showEditTextDialog("4", title, newName, map, "editTextZoneSnapshotFragment");
    }

    /**
     * Unlike the editors above, newName is ignored and the dialog starts from the map's current
     * name. test compares its callback argument with the entered text and renames only when they
     * differ.
     */
    public void editTextFragment(final MapData map, final String newName) {
        Context context = AppState.INSTANCE.getActivity();
        String title = (String) context.getResources().getText(2131821107);
        AppState.INSTANCE.getActivity().showEditTextDialog("1", title, map.getName(), map, "editTextFragment");
    }

    /**
     * Refreshes after the project set changes. It shows the recycler view in place of the
     * container, scrolls to the top, and leaves selection mode unless set is true. A non-blank
     * test2 clears the filter; when a map with exactly that name exists, it is saved and its last
     * snapshot is opened with dialog true. The callback and run arguments are not read.
     */
    @Override
    public void onMapListUpdate(String source, boolean set, AppPaths.MapListener2 callback, boolean run, String test2) {
        if (AppState.INSTANCE.getActivity().isFinishing()) return;
        listEnabled = false;
        refreshEmptyState();

        resetState();
        recyclerView.smoothScrollToPosition(0);

        if (!set) AppState.INSTANCE.getActivity().setSelectionMode(false, "onMapListUpdate from " + source);

        if (test2 != null && test2.trim().length() > 0) {

            setFilterText("");
            MapData importMap = null;
            // Select the just imported project, looked up by its name
            for (int i = 0; i < AppPaths.getInstance().getMaps().size(); i++) {
                // Exact, case-sensitive match; the first equal name wins.
                if (((MapData) AppPaths.getInstance().getMaps().get(i)).getName().equals(test2)) {
                    importMap = (MapData) AppPaths.getInstance().getMaps().get(i);
                    break;
                }
            }
            if (importMap != null) {

                notifyMapSelected(importMap, "after importing");
                handleLastSnapshotOpen(importMap, "onlyForImport", true);
            }

            // Importing mode ends whether or not the named project was found.
            AppState.INSTANCE.getActivity().setImporting(false);
            if (AppState.INSTANCE.getActivity().isRateQueryEnabled()) {
                AppState.INSTANCE.getActivity().setStatusNewProjectFeedback(1);
            }
        }
    }

    /**
     * Routes a project tap by two flags. startfromV6 without dialog starts a new project, and
     * dialog without startfromV6 opens the action dialog. No flag, or both flags together, opens
     * project details. In selection mode, a tap with no flag or the action path toggles the map's
     * selection instead. Does nothing while the activity is finishing or busy, or without a start
     * fragment.
     */
    @Override
    public void onMapAction(final MapData map, boolean startfromV6, boolean dialog) {
        if (AppState.INSTANCE.getActivity().isFinishing() ||
                AppState.INSTANCE.getActivity().isBusy()) return;

        if (map != null) {
            // A non-null map becomes the activity's current map; demo maps are prepared first.
            AppState.INSTANCE.getActivity().setCurrentMap(map);

            if (map.isDemo()) {
                AppState.INSTANCE.getActivity().prepareDemoMap(map, true);
            }
        }


        final StartFragment viewBill = AppState.INSTANCE.getActivity().getStartFragment();
        if (viewBill != null) {

            boolean selectMode = AppState.INSTANCE.getActivity().isSelectionMode() && !startfromV6 && !dialog;
            boolean oldNewCreateMode = startfromV6 && !dialog;
            final boolean appInfo = !startfromV6 && dialog;

            if (oldNewCreateMode &&
                    AppState.INSTANCE.getActivity().isRateQueryEnabled() &&
                    AppState.INSTANCE.getActivity().isFeedbackDialogDue("onProjectClick")) {

                final DataFeedback feedback = AppState.INSTANCE.getSettings().getFeedbackCount();
                int sessionAppStartCount = AppState.INSTANCE.getSettings().getAppStartCountTotal();
                final DataFeedback.DataPart dataPart = feedback.getNewProject();

                final String result = "-------S check window dataPart.countRun = " + dataPart.countRun + ", appStartCount = " + sessionAppStartCount + ", dataPart.currentSession = " + dataPart.currentSession + ", dataPart.countRun = " + dataPart.countRun;
                AppState.INSTANCE.getActivity().log(result);

                // The feedback prompt replaces project creation when countRun is 2 or more, or
                // when it is 1 and the app start count still equals currentSession. For example,
                // countRun 1 with currentSession 5 shows it at start count 5, but not at 6.
                if ((dataPart.countRun == 1 && sessionAppStartCount == dataPart.currentSession) || dataPart.countRun >= 2) {
                    AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppState.INSTANCE.getActivity().showAskFeedback(feedback, dataPart);
                        }
                    });
                    return;
                }
            }

            // Project details open with the source tag of whichever list is visible; this path
            // does not mark the start fragment busy.
            if (!oldNewCreateMode && !appInfo && !selectMode) {

                notifyMapSelected(map, "onProjectClick projectDetail");
                String sourceTag = "mapListFragment";
                if (viewBill.isVisible()) {
                    sourceTag = "startFragment";
                }
                AppState.INSTANCE.getActivity().showProjectDetails(sourceTag, "onProjectClick");
                return;
            }

            // The start fragment stays busy until setCanShowActionDialog, setCanShowDialog,
            // setCanShowOrderDialog or onHiddenChanged calls notifyActionDialogState.
            if (!AppState.INSTANCE.getActivity().isSelectionMode()) {
                viewBill.setBusy(true, "onProjectClick");
            }

            dismissSnackbar();

            if (oldNewCreateMode) {
                AppState.INSTANCE.getActivity().logEvent("click_create_project");
                startNewProject(false, null);
            } else if (map != null && !AppState.INSTANCE.getActivity().isBusy()) {
                if (!AppState.INSTANCE.getActivity().isSelectionMode()) {

                    // canShowActionDialog stays cleared until setCanShowActionDialog(true) runs.
                    if (canShowDialogs()) {
                        notifyMapSelected(map, "onProjectClick longClick");
                        canShowActionDialog = false;
                        MapActionsDialog dialog2 = MapActionsDialog.newInstance(map,
                                MapListFragment.this, viewBill.isVisible() ? "startFragment" : "mapListFragment");
                        dialog2.show(getParentFragmentManager(), "map_action_dialog_fragment");
                    }

                } else {
                    ((MapAdapter) recyclerView.getAdapter()).updateMapSelection(map, !map.isSelected());
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Demo maps are refused with a message. Otherwise a confirmation dialog is shown. Its positive
     * button does nothing while the activity is busy; if the request came from the bottom sheet,
     * it closes the sheet first. It then marks the map selected, calls the adapter's
     * deleteSelectedMaps with this fragment as both callbacks, and removes the predictive wall
     * settings stored under the map's name.
     */
    public void deleteMapDialog(final MapData map, boolean fromDialog) {

        if (map == null) return;
        if (map.isDemo()) {
            AppState.INSTANCE.getActivity().showMessage(
                    String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(2131820971)), 0, true, true);
            return;
        }
        final boolean fromDialog2 = fromDialog;
        final AlertDialog alert = new AlertDialog.Builder(AppState.INSTANCE.getActivity(),
                AppState.INSTANCE.getActivity().getDialogTheme()
        ).setMessage(2131821152)
                .setPositiveButton(2131821399, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (AppState.INSTANCE.getActivity().isBusy()) return;

                        if (fromDialog2) {
                            AppState.INSTANCE.getActivity().closeBottomSheet("deleteMapFromBottomSheet");
                        }

                        ((MapAdapter) recyclerView.getAdapter()).updateMapSelection(map, true);
                        ((MapAdapter) recyclerView.getAdapter()).deleteSelectedMaps(mapCallback, deleteCallback);

                        AppState.INSTANCE.getSettings().deletePredictiveWallSettings(map.getName());
                    }
                }).setNegativeButton(2131820970, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();

        AppState.INSTANCE.getActivity().setCurrentDialog(alert);
    }

    /**
     * Opens the archive format dialog for a map while the activity is idle. The dialog gets the
     * map's version and a flag that is true when the name equals "NSDEBUG_PROJECT", ignoring case.
     * The map is stored on the activity, and the dialog shown, only when a fragment manager
     * exists.
     */
    public void showArchiveDialog(MapData map) {
        if (map != null && !AppState.INSTANCE.getActivity().isBusy()) {

            ArchiveMapDialog dlg = ArchiveMapDialog.newInstance(map.getVersion(),
                    map.getName().equalsIgnoreCase("NSDEBUG_PROJECT")
            );
            if (getFragmentManager() != null) {
                AppState.INSTANCE.getActivity().setArchiveMap(map);
                dlg.show(getFragmentManager(), "ArchiveMapDialog");
            }
        }
    }

    public void openFileChooser() {
        if (isAdded()) {

            Intent chooseFile = new Intent().setType("application/*").setAction(Intent.ACTION_GET_CONTENT);

            CharSequence title = AppState.INSTANCE.getActivity().getResources().getText(2131820851);

            Intent intent = Intent.createChooser(chooseFile, title);

            try {
                this.startActivityForResult(intent, 123);
            } catch (ActivityNotFoundException e) {
            } catch (SecurityException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Overridable from the same package. createShareIntent starts from this intent, and shareFile
     * builds its chooser through createChooser.
     */
    Intent createSendIntent() {
        return new Intent(Intent.ACTION_SEND);
    }

    /**
     * Builds the send intent for a zip archive with title, subject and stream extras, plus read
     * permission on the URI.
     */
    private Intent createShareIntent(String shareTitle, String subject, Uri contentUri) {
        Intent shareIntent = createSendIntent();
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_TITLE, shareTitle);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.setType("application/zip");
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        return shareIntent;
    }

    /**
     * Shares the archive 100 ms later through a Handler bound to the calling thread's Looper, so
     * the caller's thread must have one. The delayed task does nothing once the fragment is
     * detached.
     */
    public void shareFile(final File file) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!isAdded()) return;
                final String shareProject = (String) AppState.INSTANCE.getActivity().getResources().getText(2131821102);

                // The subject is the map info name for the current project's kind, falling back to
                // the file name when that name is null or blank.
                MapInfo info = AppState.INSTANCE.getActivity().getMapInfo(getMapByName("NewIntentInThread").isSurvey());

                String subject = info != null ? info.name : null;
                if ((subject == null) ||
                        (subject.trim().length() == 0)) {
                    subject = file.getName();
                }

                // FileProvider throws IllegalArgumentException when the file lies outside the
                // paths configured for this authority.
                Uri map2 = FileProvider.getUriForFile(
                        AppState.INSTANCE.getActivity(),
                        "com.lansatec.netspotapp.fileprovider",
                        file);

                Intent shareIntent = createShareIntent(shareProject, subject, map2);

                Intent chooser = createChooser(shareIntent,
                        shareProject);

                // Every app the chooser query returns gets read and write access to the URI, on
                // top of the read flag carried by the intent.
                List<ResolveInfo> resInfoList =
                        AppState.INSTANCE.getActivity().getPackageManager().queryIntentActivities(chooser, 65536);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    AppState.INSTANCE.getActivity().grantUriPermission(packageName, map2, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // A missing target is shown as a toast; a SecurityException is only printed.
                try {
                    AppState.INSTANCE.getActivity().startActivity(chooser);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(AppState.INSTANCE.getActivity(), ex.getLocalizedMessage(),
                            Toast.LENGTH_LONG).show();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }, 100L);
    }

    Intent createChooser(Intent target, String title) {
        return Intent.createChooser(target, title);
    }

    /**
     * Ignored while busy. Counts selected maps across the map manager's full list and does nothing
     * when there are none. Otherwise it shows a confirmation with the count formatted in, whose
     * positive button calls the adapter's deleteSelectedMaps. The menu's delete-selected item
     * calls this method.
     */
    public void archiveSelectedMaps() {
        if (AppState.INSTANCE.getActivity().isBusy()) return;

        int selectedCount = 0;
        for (int i = 0; i < AppPaths.getInstance().getMaps().size(); i++) {

            if (((MapData) AppPaths.getInstance().getMaps().get(i)).isSelected()) {
                selectedCount++;
            }
        }

        if (selectedCount > 0) {

            String msg = String.format(AppState.INSTANCE.getActivity().getString(NPFog.d(2131824293)), String.valueOf(selectedCount));
            final AlertDialog b = new AlertDialog.Builder(AppState.INSTANCE.getActivity(),
                    AppState.INSTANCE.getActivity().getDialogTheme()
            ).setMessage(msg)
                    .setPositiveButton(2131821399, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((MapAdapter) recyclerView.getAdapter()).deleteSelectedMaps(mapCallback, deleteCallback);
                        }
                    }).setNegativeButton(2131820970, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).show();

            AppState.INSTANCE.getActivity().setCurrentDialog(b);
        }
    }

    /**
     * Counts over AppPaths' full list rather than the adapter's items; onCreateOptionsMenu uses
     * the result to pick the delete item's icon.
     */
    public boolean hasSelectedMaps() {
        int selectedCount = 0;
        for (int i = 0; i < AppPaths.getInstance().getMaps().size(); i++) {

            if (((MapData) AppPaths.getInstance().getMaps().get(i)).isSelected()) {
                selectedCount++;
            }
        }

        return selectedCount > 0;
    }

    /**
     * Asks the activity to enter selection and redraws every row; does nothing for an empty list.
     */
    public void selectProjects() {

        if (AppState.INSTANCE.getActivity().isFinishing() ||
                recyclerView.getAdapter().getItemCount() <= 0) return;

        AppState.INSTANCE.getActivity().onSelectProjectsClick(null);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Setting the action-dialog flag either way also clears the start fragment's busy state.
     */
    public void setCanShowActionDialog(boolean canShowActionDialog) {
        this.canShowActionDialog = canShowActionDialog;

        notifyActionDialogState("setCanShowActionDialog");
    }

    /**
     * Clears the start fragment's busy flag when there is a start fragment; reason only labels the
     * call.
     */
    private void notifyActionDialogState(String reason) {
        StartFragment viewBill = AppState.INSTANCE.getActivity().getStartFragment();
        if (viewBill != null) {
            viewBill.setBusy(false, reason);
        }
    }

    /**
     * Unlike the other three setters, this one leaves the start fragment's busy state alone.
     */
    public void setCanShowZoneDialog(boolean canShowZoneDialog) {
        this.canShowZoneDialog = canShowZoneDialog;
    }

    public MapAdapter getAdapter() {
        return (MapAdapter) recyclerView.getAdapter();
    }


    public void setCanShowDialog(boolean canShowDialog) {
        this.canShowDialog = canShowDialog;

        notifyActionDialogState("setCanShowDialog");
    }

    public void setCanShowOrderDialog(boolean canShowOrderDialog) {
        this.canShowOrderDialog = canShowOrderDialog;

        notifyActionDialogState("setCanShowOrderDialog");
    }

    /**
     * Counts finished items of a batch against the adapter's marked count. A count of -2 hides the
     * bar at once, and -1 hides it and starts a sync. Otherwise the bar hides when the count
     * equals the target; with 3 marked, the third call hides it. Only showProgressStart resets the
     * count, so calls past the target do not hide the bar again.
     */
    @Override
    public void onItemProcessed(String mapName) {
        if (recyclerView.getAdapter() == null) return;

        int v = ((MapAdapter) recyclerView.getAdapter()).getMarkedCount();

        if (v == -2) {
            hideProgressBar();
            return;
        } else if (v == -1) {
            hideProgressBar();
            AppPaths.getInstance().startSync("");
            return;
        }

        if (++progressCount == v) {
            hideProgressBar();
        }
    }

    /**
     * Leaves processing mode and hides the bar, on the UI thread.
     */
    public void hideProgressBar() {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState.INSTANCE.getActivity().setProcessing(false);
                ProgressBar progressBar = getProgressBar();
                if (progressBar != null) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    syncProgressBarVisibility(progressBar);
                }
            }
        });
    }

    /**
     * Starts a batch on the UI thread: the processed count returns to 0, processing mode turns on,
     * and the bar shows at 0.
     */
    public void showProgressStart() {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressCount = 0;
                AppState.INSTANCE.getActivity().setProcessing(true);
                ProgressBar progressBar = getProgressBar();
                if (progressBar != null) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                    syncProgressBarVisibility(progressBar);
                }
            }
        });
    }

    /**
     * Shared-state change from the utility singleton; a history list update also clears the
     * filter.
     */
    @Override
    public void onStateChanged(boolean historyListUpdate) {
        refreshAdapter(historyListUpdate);
    }

    /**
     * Passes the text to the adapter's deleteMap together with both callbacks.
     */
    public void filterAdapter(String filterText) {
        ((MapAdapter) recyclerView.getAdapter()).deleteMap(mapCallback, deleteCallback, filterText);
    }

    /**
     * Reapplies the adapter filter and updates the empty-state views; viewUpdate clears the filter
     * text first. Returns early without the recycler view or its adapter.
     */
    public void refreshAdapter(boolean viewUpdate) {
        if (recyclerView == null || recyclerView.getAdapter() == null) return;

        if (viewUpdate) setFilterText("");
        ((MapAdapter) recyclerView.getAdapter()).applyFilter();
        refreshEmptyState();
    }

    private void resetState() {
    }

    /**
     * On the UI thread, listEnabled picks the container or the recycler view. The empty message
     * shows when the adapter is missing or has no items, the label row shows only when there are
     * items, and the menu is rebuilt. The second lookup passes the same argument as the
     * recyclerView lookup in onViewCreated.
     */
    private void refreshEmptyState() {
        if (AppState.INSTANCE.getActivity().isFinishing()) return;
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MapAdapter mapAdapter = (MapAdapter) recyclerView.getAdapter();
                boolean hasMaps = mapAdapter != null && mapAdapter.getItemCount() > 0;

                String MSG_EmptyList = (String) AppState.INSTANCE.getActivity().getResources().getText(2131820900);

                View listContainer = rootLayout.findViewById(NPFog.d(2131299994));
                View listView = rootLayout.findViewById(NPFog.d(2131300121));
                listContainer.setVisibility(listEnabled ? View.VISIBLE : View.GONE);
                listView.setVisibility(!listEnabled ? View.VISIBLE : View.GONE);

                TextView emptyMessage = (TextView) rootLayout.findViewById(NPFog.d(2131299992));
                emptyMessage.setText(MSG_EmptyList);

                View emptyView = rootLayout.findViewById(NPFog.d(2131299999));
                emptyView.setVisibility(hasMaps ? View.GONE : View.VISIBLE);

                View currentUserLabel = rootLayout.findViewById(NPFog.d(2131298547));
                currentUserLabel.setVisibility(hasMaps ? View.VISIBLE : View.GONE);

                AppState.INSTANCE.getActivity().refreshMenu();
            }
        });
    }

    /**
     * Dismisses the snackbar that the activity holds and clears it there.
     */
    private void dismissSnackbar() {

        final Snackbar snackbar = AppState.INSTANCE.getActivity().getSnackbar();
        if (snackbar != null) {
            snackbar.dismiss();
            AppState.INSTANCE.getActivity().clearSnackbar();

        }
    }

    /**
     * true marks the container as the shown view and starts a map manager sync with the message.
     * false stops syncing and pushes a list update to the start fragment's adapter, using this
     * fragment's name as source, set true and an empty import name. Synchronized on the fragment.
     */
    private synchronized void setSyncState(final boolean state, String message) {
        listEnabled = state;
        if (state) {
            AppPaths.getInstance().startSync(message);
        } else {
            AppPaths.getInstance().stopSync();
            AppState.INSTANCE.getActivity().getStartFragment().getMapAdapter().onMapListUpdate(AppState.INSTANCE.getActivity().getFragmentName(
                    MapListFragment.this, 4),
                    true, null, false, "");
        }
    }



    /**
     * Trimmed for the menu checks, so a filter of only spaces counts as empty.
     */
    public String getFilterTextTrimmed() {
        return filterText.trim();
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    /**
     * Handles results of the activity's edit-text dialog. Action "3" stores the trimmed text as
     * the filter. Action "1" returns false when there is no edited map; otherwise, if the text
     * differs from callback, it renames into a sibling path, refusing with an error and false when
     * that path exists. After an unchanged name or a rename it starts a sync. Other actions only
     * return true.
     */
    @Override
    public boolean test(String action, String callback, String text) {
        if (action.equals("3")) {
            setFilterText(text.trim());
        }

        if (action.equals("1")) {
            MapData mapData = AppState.INSTANCE.getActivity().getEditedMap();

            if (mapData == null) return false;
            if (!text.equals(callback)) {
                // The target is the old file's parent plus the text: for parent directory P and
                // text Office, it checks and renames to P/Office.
                File file = new File(mapData.getFile().getParent() + "/" + text);
                if (file.exists()) {
                    String message = String.format(getString(NPFog.d(2131824279)), text);
                    AppState.INSTANCE.getActivity().showError(message);
                    return false;
                }
                AppState.INSTANCE.getActivity().renameMap(mapData, mapData.getFile().getPath(), mapData.getFile().getParent() + "/" + text);
            }

            setSyncState(true, "");
        }

        return true;
    }

    /**
     * Builds the snapshot map through prepareSelectedZoneOrSnapshot and opens it, giving up on
     * null. A positive scale stamps the current time into both date slots of updateMapDates. Name
     * and note are set again after preparation, and available goes to openMap unchanged.
     */
    public void addSnapshotToMap(final MapData mapDataV5, final int snapshotTime,
                                 final String name, final String note,
                                 final int scale, float zoom, float score, String available) {

        final MapData mapData = prepareSelectedZoneOrSnapshot(mapDataV5, snapshotTime, name, note, scale, zoom, score);

        if (mapData == null) return;

        if (scale > 0) {
            Date dtt = Calendar.getInstance().getTime();

            AppState.INSTANCE.getActivity().updateMapDates(mapData, null, dtt, dtt,
                    "onMapSelected добавлялся снепшот");
        }

        mapData.setSnapshotName(name);
        mapData.setSnapshotNote(note);

        openMap(mapData, available);
    }

    /**
     * With a map given, it only sets the snapshot name and note. With null, it takes the store's
     * current project, finds the exported file whose folder matches name, loads it and applies
     * time, scale, zoom and score, returning null if loading or applying fails. If no file
     * matches, map stays null, the naming below throws, the catch swallows it, and null is
     * returned.
     */
    public MapData prepareSelectedZoneOrSnapshot(MapData map, int snapshotTime, String name, String note,
                                                 int scale, float zoom, float score) {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return null;
        }
        if (map == null) {
            MapData current = AppPaths.getInstance().findMap(getMapByName("prepareSelectedZoneOrSnapshot").getName());
            File file = findExportedFile(current.getProject(), name);
            if (file != null) {
                map = AppState.INSTANCE.getActivity().loadMap(file, current.getProject(), false, "prepareSelectedZoneOrSnapshot");
                if (map == null) {
                    return null;
                }
                long time = snapshotTime;
                try {
                    map.setSnapshotTime(time);
                    map.setScale(scale, false);
                    // Zoom is stored inverted, so 2.0 becomes 0.5; score is truncated, so 7.9
                    // becomes 7.
                    map.setZoom(1.0f / zoom);
                    map.setScore((int) score);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        try {
            // A time of -1 registers the map's name with the activity's map registry.
            if (snapshotTime == -1) {
                AppState.INSTANCE.getActivity().getMapRegistry().register(map.getName(), "prepareSelectedZoneOrSnapshot");
            }
            map.setSnapshotName(name);
            map.setSnapshotNote(note);
        } catch (Exception e) {
            // map stays unchanged, e.g. when no exported snapshot file was found
        }
        return map;
    }

    /**
     * Receives the map list's open requests.
     */
    public interface OnMapListFragmentInteractionListener {
        /**
         * openMap passes its second argument here unchanged.
         */
        void onOpenMap(String available);

        void onViewZoneList(MapData map, String source);
    }

    /**
     * Shows the sort direction beside the sort label and makes it toggle between ASC and DESC on
     * click. When isTablet is false this is an icon button; otherwise it is a text label worded
     * for the sort group. Needs the fragment's view.
     */
    private void updateSortHeader(ProjectSortBy sortBy) {
        View.OnClickListener ls = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder();
            }
        };

        SortOrder order = AppState.INSTANCE.getSettings().getProjectSortByOrder();

        ImageView sortOrderButton = ((ImageView) getView().findViewById(NPFog.d(2131298544)));
        TextView list_sort_order_text = ((TextView) getView().findViewById(NPFog.d(2131298545)));
        TextView list_sort_order_comma = ((TextView) getView().findViewById(NPFog.d(2131298546)));
        if (!isTablet()) {
            sortOrderButton.setVisibility(View.VISIBLE);
            list_sort_order_text.setVisibility(View.GONE);
            list_sort_order_comma.setVisibility(View.GONE);
            sortOrderButton.setBackground(AppState.INSTANCE.getActivity().getDrawable(order.getIconResAlt()));
            sortOrderButton.setOnClickListener(ls);
        } else {
            sortOrderButton.setVisibility(View.GONE);
            list_sort_order_text.setVisibility(View.VISIBLE);
            list_sort_order_comma.setVisibility(View.VISIBLE);
            list_sort_order_text.setText(order.getLabelFor(sortBy.getGroup()));
            list_sort_order_text.setOnClickListener(ls);
        }
    }

    /**
     * Accepts a file only when its name has a dot after the first character and its extension
     * matches, ignoring case: one of three extensions with the planner available, one of two
     * without. For example, "site.ZIP" passes, while "archive" and ".zip" reach the invalid-file
     * message at the end. A name the sanitizer would change is refused with its own message. Valid
     * files run ProjectImportTask on the thread pool.
     */
    private void handleImportedFile(Uri uri) {
        String fileName = FileUtils.getFileName(uri);

        if (fileName.lastIndexOf(".") > 0) {
            String extension = fileName.substring(fileName.lastIndexOf("."));

            boolean validFile = AppState.INSTANCE.getActivity().isPlannerAvailable() ?
                    extension.equalsIgnoreCase(".zip") || extension.equalsIgnoreCase(".netspu") || extension.equalsIgnoreCase(".netspp")
                    :
                    extension.equalsIgnoreCase(".zip") || extension.equalsIgnoreCase(".netspu");

            if (validFile) {
                if (!fileName.equals(MiscUtils.sanitizeFileName(fileName, false))) {
                    String MSG_wrong_chars_in_name_project = String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(2131820855));
                    AppState.INSTANCE.getActivity().showMessage(MSG_wrong_chars_in_name_project, 0, true, true);
                    return;
                }

                // A fresh import restarts the step count and last value, so onProgress moves the
                // bar from the beginning.
                progressStep = 0;
                lastProgress = 0.0f;
                updateProgress(0, 0, true, "onActivityResult step #1");

                ProgressBar progressBar = getProgressBar();
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    syncProgressBarVisibility(progressBar);
                }

                AsyncTask task = new ProjectImportTask(
                        new ProjectImportTask.ImportCallback() {
                            @Override
                            public void onProgress(int progress) {
                                updateProgress(100, progress, false, "onActivityResult step #2 onProgress");
                            }

                            // On error, the bar is hidden, the message shown and importing mode
                            // ended. On success, the bar is hidden and setSyncState(true) starts a
                            // sync with the task's message.
                            @Override
                            public void onError(String message) {
                                ProgressBar progressBar = getProgressBar();
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                    syncProgressBarVisibility(progressBar);
                                }

                                AppState.INSTANCE.getActivity().showMessage(message, 10000, true, false);
                                AppState.INSTANCE.getActivity().setImporting(false);
                            }

                            @Override
                            public void onSuccess(String message) {
                                ProgressBar progressBar = getProgressBar();
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                    syncProgressBarVisibility(progressBar);
                                }

                                setSyncState(true, message);
                            }
                        },
                        uri,
                        getContext(),
                        this
                );

                // Importing mode is set before executeOnExecutor starts the task.
                AppState.INSTANCE.getActivity().setImporting(true);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                return;
            }
        }

        // Reached for a name without a usable extension or with one not in the allowed set.
        String msg = String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(2131820854));
        AppState.INSTANCE.getActivity().showMessage(msg, 0, true, true);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so rootLayout, the flags and the filter outlive configuration changes, and
        // onCreateView can return the existing layout.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
    }

    /**
     * Rebuilds the menu on each call, and it stays empty while there is no recycler view. Both
     * search items show only outside selection mode: the first for an empty filter with at least
     * one item, the second for an active filter. The select item needs an adapter map count of at
     * least 3, so 2 maps hide it. The select-all and delete items show only in selection mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        if (recyclerView == null) {
            return;
        }
        int mapsCount = recyclerView.getAdapter().getItemCount();
        boolean atLeastOne = mapsCount > 0;

        inflater.inflate(2131558406, menu);
        menu.findItem(2131296690).setVisible(!
                AppState.INSTANCE.getActivity().isSelectionMode() && getFilterTextTrimmed().length() == 0 && atLeastOne);
        menu.findItem(2131296691).setVisible(
                !AppState.INSTANCE.getActivity().isSelectionMode() && getFilterTextTrimmed().length() > 0);

        menu.findItem(2131296783).setVisible(false);

        MenuItem deleteSelected = menu.findItem(2131297296);
        // The delete item's icon changes with whether any map in the full list is selected.
        if (hasSelectedMaps()) {
            deleteSelected.setIcon(2131230941);
        } else {
            deleteSelected.setIcon(2131230942);
        }
        deleteSelected.setVisible(AppState.INSTANCE.getActivity().isSelectionMode());

        int mapCount = ((MapAdapter) recyclerView.getAdapter()).getMapCount();
        menu.findItem(2131297298).setVisible(
                !AppState.INSTANCE.getActivity().isSelectionMode() &&
                        atLeastOne &&
                        mapCount > 2
        );
        menu.findItem(2131297295).setVisible(
                AppState.INSTANCE.getActivity().isSelectionMode() &&
                        atLeastOne);
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Inflates the layout only the first time; later calls return the same root, kept by the
     * retained instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootLayout == null) {
            rootLayout = (FrameLayout) inflater.inflate(
                    NPFog.d(2131496091), container, false);
        }
        return rootLayout;
    }

    public boolean isTablet() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Imports only for request code 123 from openFileChooser, with an OK result, data and a
     * non-null URI.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 123 && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                handleImportedFile(uri);
            }
        }
    }

    /**
     * The argument is passed straight to the store's findProject; callers pass a label naming
     * themselves, not a map name.
     */
    public MapData getMapByName(String errorMessage) {
        return projectStore.findProject(errorMessage);
    }


    /**
     * Returns the first existing file of the project whose parent folder's last path segment,
     * split on "/", equals planName; for example, a file in .../Office matches "Office". Null for
     * a null or empty project, or when nothing matches.
     */
    public File findExportedFile(MapProject map, String planName) {
        if (map != null && map.getFileCount() > 0) {
            for (File file : (List<File>) map.getFiles()) {
                String planId = file.getParentFile().getPath();

                planId = planId.substring(planId.lastIndexOf("/") + 1);
                if (planId.equals(planName) && file.exists()) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Deselects every map in the map manager's list, redraws, and passes all on to the activity.
     * Does nothing without the recycler view or its adapter.
     */
    public void clearSelection(boolean all) {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            for (int i = 0; i < AppPaths.getInstance().getMaps().size(); i++) {
                ((MapAdapter) recyclerView.getAdapter()).updateMapSelection(
                        (MapData) AppPaths.getInstance().getMaps().get(i),
                        false
                );
            }
            recyclerView.getAdapter().notifyDataSetChanged();
            AppState.INSTANCE.getActivity().onSelectionCleared(all);
        }
    }

    /**
     * Opens the zone and snapshot action dialog with all given values while the activity is idle
     * and no guarded dialog shows. The map is saved first, and canShowZoneDialog stays cleared
     * until setCanShowZoneDialog(true) runs.
     */
    public void setZoneSnapshotActionDialog(final MapData map, final int type, final int snapshotTime,
                                            final String snapshotZoneName, final String snapshotZoneNote, final int snapshotZoneScale,
                                            final String fileMapPath, final String fileSnapshotPath,
                                            final float fileSnapshotZoom, final float score) {
        if (AppState.INSTANCE.getActivity().isFinishing() ||
                AppState.INSTANCE.getActivity().isBusy()) return;
        if (canShowDialogs()) {
            canShowZoneDialog = false;

            notifyMapSelected(map, "setZoneSnapshotActionDialog");

            FileLoader actionsDialog =
                    FileLoader.newInstance(map, MapListFragment.this,
                            type, snapshotTime,
                            snapshotZoneName, snapshotZoneNote, snapshotZoneScale,
                            fileMapPath, fileSnapshotPath, fileSnapshotZoom, score);

            actionsDialog.show(getParentFragmentManager(), "zone_snapshot_action_dialog_fragment");
        }
    }

    /**
     * While any guarded flag is cleared, every item is consumed without effect. Both search items
     * open the same edit dialog with action "3", prefilled with the current filter, and test
     * stores the result. The two link items open a browser view when the fragment is attached,
     * ignoring a missing browser.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (!canShowDialogs()) {
            return true;
        }
        switch (menuItem.getItemId()) {
            case 2131296690: {
                if (AppState.INSTANCE.getActivity().isBusy()) return true;
                String MSG_EnterProjectName = (String) AppState.INSTANCE.getActivity().getResources().getText(2131821166);
                AppState.INSTANCE.getActivity().showEditTextDialog("3", MSG_EnterProjectName, filterText, null, "editTextFragment");
                return true;
            }
            case 2131296691: {
                if (AppState.INSTANCE.getActivity().isBusy()) return true;
                String MSG_EnterProjectName_1 = (String) AppState.INSTANCE.getActivity().getResources().getText(2131821166);
                AppState.INSTANCE.getActivity().showEditTextDialog("3", MSG_EnterProjectName_1, filterText, null, "editTextFragment");
                return true;
            }
            case 2131296757:
                if (isAdded()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/help/android-manual/"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {

                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            case 2131296783:
                if (AppState.INSTANCE.getActivity().isBusy()) return true;
                openFileChooser();
                return true;
            case 2131296788:
                if (isAdded()) {
                    Intent arLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/android-app-feedback.html"));
                    try {
                        startActivity(arLink);
                    } catch (ActivityNotFoundException e) {

                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            // Select-all toggle: with 3 of 5 selected, every map becomes selected; with 5 of 5,
            // every map is deselected. With no maps both counts are 0, and the loop does nothing.
            case 2131297295: {
                if (AppState.INSTANCE.getActivity().isBusy()) return true;

                int selectedCount = 0;
                for (int i = 0; i < AppPaths.getInstance().getMaps().size(); i++) {
                    if (((MapData) AppPaths.getInstance().getMaps().get(i)).isSelected()) {
                        selectedCount++;
                    }
                }

                // Select all unless everything is already selected
                boolean selectionMode = selectedCount != AppPaths.getInstance().getMaps().size();

                for (int i = 0; i < AppPaths.getInstance().getMaps().size(); i++) {
                    ((MapAdapter) recyclerView.getAdapter()).updateMapSelection(
                            (MapData) AppPaths.getInstance().getMaps().get(i), selectionMode);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
                return true;
            }
            case 2131297296:
                archiveSelectedMaps();
                return true;
            case 2131297298:
                if (AppState.INSTANCE.getActivity().isBusy()) return true;
                selectProjects();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * The context must implement the listener interface, or a RuntimeException is thrown. It must
     * also be a ProjectStore, or the cast throws ClassCastException. From here on, both callback
     * fields point at this fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMapListFragmentInteractionListener) {
            listener = (OnMapListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMapListFragmentInteractionListener");
        }

        mapCallback = this;
        deleteCallback = this;

        projectStore = (ProjectStore) context;
    }

    /**
     * A new one-shot layout listener rebuilds the layout manager after the next layout pass. While
     * the fragment is visible, the activity's screen is also updated and named.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        attachLayoutListener();
        if (isVisible()) {
            String viewName = AppState.INSTANCE.getActivity().getFragmentName(this, 4);
            AppState.INSTANCE.getActivity().updateScreen(viewName + " - onConfigurationChanged", true, true, null, this);
            AppState.INSTANCE.getActivity().setCurrentScreen("MapListFragment");
        }
    }

    /**
     * One-shot: after the next global layout, it runs updateLayoutManager and a full redraw, then
     * removes itself. Nothing is attached without a recycler view.
     */
    private void attachLayoutListener() {
        if (recyclerView != null) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateLayoutManager((MapAdapter) recyclerView.getAdapter(), getContext());
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Once the listener is null, the open paths skip notifying the host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Hiding clears every selection and tells the activity. Showing again reattaches the shared
     * adapter, registers this fragment with the utility singleton again, and clears the start
     * fragment's busy flag.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            clearSelection(true);

            AppState.INSTANCE.getActivity().setMapListHidden(true);

            AppState.INSTANCE.getActivity().updateScreen(AppState.INSTANCE.getActivity().getFragmentName(
                    this, 4) + " - hidden", false, true, null, this);

        } else {
            applyAdapter();
            registerListeners();

            notifyActionDialogState("onHiddenChanged");
        }
    }

    /**
     * Attaches the start fragment's map adapter to the list.
     */
    public void applyAdapter() {

        // Also applies the current list mode, schedules the layout manager update, and runs
        // onMapListUpdate with set true and no import name, which shows the recycler view and
        // scrolls to the top. Nothing changes without a start fragment or its adapter.
        MainActivity activity = AppState.INSTANCE.getActivity();
        StartFragment viewBill = activity.getStartFragment();
        if (viewBill != null) {
            MapAdapter mapAdapter = viewBill.getMapAdapter();
            if (mapAdapter != null) {

                recyclerView.setAdapter(mapAdapter);
                mapAdapter.setCompactMode(linearListMode, "list setAdapter");

                attachLayoutListener();

                ((MapAdapter) recyclerView.getAdapter()).notifyDataSetChanged();

                onMapListUpdate(AppState.INSTANCE.getActivity().getFragmentName(this, 4), true, null, false, "");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Finds the recycler view and reads the list mode from the toggle icon's tag. It attaches the
     * start fragment's adapter when available, registers the listeners, and sets up the sort label
     * and header. Finally it starts any import the activity has pending.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) rootLayout.findViewById(NPFog.d(2131300121));
        recyclerView.setHasFixedSize(false);

        final ImageView toggleIcon = (ImageView) rootLayout.findViewById(NPFog.d(2131299991));

        // The tag is compared with == against Integer.valueOf(1). That matches when the tag holds
        // a boxed 1, because Java caches small Integer values.
        linearListMode = toggleIcon.getTag() == Integer.valueOf(1);

        LinearLayout viewToggler = (LinearLayout) rootLayout.findViewById(NPFog.d(2131299984));
        viewToggler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click always flips the tag and icon. With an adapter, it also switches compact
                // mode, updates linearListMode, rebuilds the layout manager and reloads the list.
                boolean isLinearMode = toggleIcon.getTag() == Integer.valueOf(
                        1);

                if (isLinearMode) {
                    toggleIcon.setTag(Integer.valueOf(0));
                    toggleIcon.setImageResource(2131231330);
                } else {
                    toggleIcon.setTag(Integer.valueOf(1));
                    toggleIcon.setImageResource(2131231329);
                }

                if (recyclerView.getAdapter() != null) {
                    ((MapAdapter) recyclerView.getAdapter()).setCompactMode(!isLinearMode, "list onViewCreated");
                    linearListMode = !isLinearMode;
                    updateLayoutManager((MapAdapter) recyclerView.getAdapter(), getContext());
                    reloadList();
                }
            }
        });

        if (AppState.INSTANCE.getActivity().getStartFragment() != null) {
            applyAdapter();
        }

        registerListeners();

        ProjectSortBy order = AppState.INSTANCE.getSettings().getProjectSortBy();
        final TextView list_sort_text = (TextView) getView().findViewById(NPFog.d(2131298556));
        list_sort_text.setText(order.getLabelRes());

        list_sort_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrderDialog();
            }
        });

        updateSortHeader(order);

        // Handled last, after the recycler view, adapter and sort views are set up.
        Uri uri = AppState.INSTANCE.getActivity().getPendingImportUri();
        if (uri != null) {
            handleImportedFile(uri);
        }
    }

    /**
     * Refreshes the sort label and header from settings, stops syncing and pushes a list update
     * through setSyncState(false), then scrolls to the top. Needs the fragment's view.
     */
    public void reloadList() {
        ProjectSortBy order = AppState.INSTANCE.getSettings().getProjectSortBy();

        TextView list_sort_text = (TextView) getView().findViewById(NPFog.d(2131298556));
        list_sort_text.setText(order.getLabelRes());

        updateSortHeader(order);

        setSyncState(false, "");

        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * ASC becomes DESC, and any other order becomes ASC; the saved order is then reloaded into the
     * header and list.
     */
    public void toggleSortOrder() {

        SortOrder order = AppState.INSTANCE.getSettings().getProjectSortByOrder();

        if (order == SortOrder.ASC) {
            AppState.INSTANCE.getSettings().saveProjectSortByOrder(SortOrder.DESC);
        } else {
            AppState.INSTANCE.getSettings().saveProjectSortByOrder(SortOrder.ASC);
        }

        reloadList();
    }

    /**
     * Marks the list as shown and makes this fragment the utility singleton's filter, predicate
     * and state listener. It then reapplies the activity's current selection mode with a reason
     * label.
     */
    private void registerListeners() {
        AppState.INSTANCE.getActivity().setMapListHidden(false);

        MiscUtils.getInstance().setFilter(this, true);
        MiscUtils.getInstance().setPredicate(this);
        MiscUtils.getInstance().setListener(this);

        AppState.INSTANCE.getActivity().setSelectionMode(AppState.INSTANCE.getActivity().isSelectionMode(), "setDefaultVisibility");
    }

    /**
     * Filter check from the utility singleton: it always dismisses the snackbar first. It passes
     * only when the adapter exists and reports an update while the activity is not refreshing.
     */
    @Override
    public boolean accept(String action) {
        dismissSnackbar();

        if (getAdapter() == null)
            return false;

        return getAdapter().isUpdated() && !AppState.INSTANCE.getActivity().isRefreshing();
    }

    @Override
    public String getLabel() {
        return "MapListFragment";
    }

    /**
     * Turns nested scrolling on or off for the layout's scroll view; ignored when the lookup
     * returns null.
     */
    public void setNestedScrollEnabled(boolean state) {
        NestedScrollView scrollView = (NestedScrollView) rootLayout.findViewById(NPFog.d(2131300297));
        if (scrollView != null) {
            scrollView.setNestedScrollingEnabled(state);
        }
    }

    public void setFilterCache(String filterCache) {
        this.filterCache = filterCache;
    }
}
