/*
 * Shows the saved maps in a list or grid and routes every action on them: opening, selecting,
 * sorting, filtering, renaming, deleting, archiving, sharing and importing. The RecyclerView's
 * adapter belongs to the start fragment and is attached here. The map list, the current selection
 * and most app flags live in the CacheDirectories singleton, the activity held by AppState, and
 * the MapProvider host. Dialogs are gated by four canShow flags: each launcher clears its flag,
 * and the matching setter restores it. Long-running archive and import tasks report back through
 * callbacks that post their progress bar updates to the UI thread. Opening a map goes through
 * prepareZoneOrSnapshot, openSnapshot and openMap, and ends in the host's
 * OnMapListFragmentInteractionListener.
 */
package app.map.list;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.StartFragment;
import com.lansatec.netspot.core.map.gson.MapGson;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.settings.DataFeedback;
import com.google.android.material.snackbar.Snackbar;

import app.resources.Drawables;
import app.resources.Ids;
import app.resources.Layouts;
import app.resources.Menus;
import app.resources.Strings;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import archive.ArchiveMapDialog;
import cache.CacheDirectories;
import create.MapCreateModeDialog;
import events.SurveyStep;
import input.RenameListener;
import mapdata.MapData;
import mapdata.MapFileList;
import provider.MapProvider;
import tasks.ArchiveTask;
import tasks.CaptureRequester;
import tasks.ImportTask;
import tasks.ViewCapture;

public class MapListFragment extends Fragment implements MapAdapter.OnMapItemActionListener, CacheDirectories.MapListUpdateListener, ArchiveMapDialog.ArchiveListener, MiscUtils.Filter, MiscUtils.NetworkObserver, CaptureRequester.Listener, MiscUtils.StateListener, CacheDirectories.SelectionListener, CacheDirectories.DataListener, RenameListener {

    /**
     * Host activity that opens maps and zone lists; it is set in onAttach and cleared in onDetach,
     * so open requests made while detached are dropped.
     */
    private OnMapListFragmentInteractionListener interactionListener;
    /**
     * Inflated layout, kept across view re-creations while the inflater's context stays the same;
     * every view lookup in this class goes through it.
     */
    private FrameLayout rootView;
    private RecyclerView recyclerView;
    /**
     * Stored by setSearchQuery but not read anywhere in this class.
     */
    private String searchQuery;
    /**
     * Raw filter text from the edit dialog (request code "3"); getFilterQuery trims it, and the
     * empty string means no filter.
     */
    private String filterQuery = "";
    /**
     * True when the list shows one row per map, false for the grid; it mirrors the toggle image's
     * tag, where 1 means linear.
     */
    private boolean useLinearLayout = false;
    /**
     * Both listeners point at this fragment once attached; the adapter receives them when deleting
     * or filtering maps.
     */
    private CacheDirectories.DataListener dataListener;
    private CacheDirectories.SelectionListener selectionListener;
    /**
     * The host activity seen as a MapProvider; it holds the currently selected map for
     * findSnapshot and markSelected.
     */
    private MapProvider mapDataProvider;
    /**
     * Together with the next three flags this makes up canShowDialogs: each starts true, and
     * showing the matching dialog sets it false until its setter runs again.
     */
    private boolean canShowActionDialog = true;
    private boolean canShowDialog = true;
    private boolean canShowOrderDialog = true;
    private boolean canShowZoneDialog = true;
    /**
     * True when the empty-state container is shown instead of the RecyclerView; refreshEmptyState
     * reads it and onMapListUpdated sets it false.
     */
    private boolean listMode = true;
    /**
     * The next five fields feed onPartialProgress: progressStep counts partial callbacks,
     * lastProgress keeps the bar from going backwards, totalSteps and stepWeight come from
     * setProgressParams, and maxProgress from setMaxStep.
     */
    private int progressStep = 0;
    private float lastProgress = 0;
    private int totalSteps = 0;
    private float stepWeight = 0;
    private float maxProgress = 100;
    /**
     * Declared here, but dismissal goes through the activity's own snackbar.
     */
    private Snackbar snackbar = null;

    @Override
    public void onAttach(@NonNull Context context) {
        // The host has to be both the interaction listener and a MapProvider; a host that is only
        // the former fails the cast with a ClassCastException instead of the RuntimeException
        // below.
        super.onAttach(context);
        if (context instanceof OnMapListFragmentInteractionListener) {
            this.interactionListener = (OnMapListFragmentInteractionListener) context;
            selectionListener = this;
            dataListener = this;
            mapDataProvider = (MapProvider) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnMapListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.interactionListener = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 123 is the request code that openFilePicker passes, so only results from that
        // picker start an import.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    importFile(uri);
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields across configuration changes; onCreateView builds
        // the view again on the new activity.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated once per activity and reused on later view creations.
        if (rootView == null || rootView.getContext() != inflater.getContext()) {
            // A new context means a new activity after a configuration change, so the old views
            // can't be reused.
            rootView = (FrameLayout) inflater.inflate(Layouts._fragment_map_list, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lookups go through rootView, which onCreateView returned as this view.
        recyclerView = rootView.findViewById(Ids.map_list);
        recyclerView.setHasFixedSize(false);
        final ImageView toggle = rootView.findViewById(Ids.image_toggle_list);
        // The comparison is by reference, and it works because Integer.valueOf returns a cached
        // instance for small values; a missing tag reads as grid mode.
        useLinearLayout = toggle.getTag() == Integer.valueOf(1);
        LinearLayout toggleLayout = rootView.findViewById(Ids.layout_toggle_list);
        toggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old mode is read from the tag before it is flipped. The adapter, layout
                // manager and sort reload then apply the new mode, which is the opposite of the
                // old one.
                boolean oldShowLinear = toggle.getTag() == Integer.valueOf(1);
                if (oldShowLinear) {
                    toggle.setTag(Integer.valueOf(0));
                    toggle.setImageResource(Drawables.ny_grid_icon);
                } else {
                    toggle.setTag(Integer.valueOf(1));
                    toggle.setImageResource(Drawables.ny_list_icon);
                }
                // Until attachAdapter has run there is no adapter, so a click only changes the
                // icon and tag; onViewCreated reads the tag again the next time the view is built.
                if (recyclerView.getAdapter() != null) {
                    ((MapAdapter) recyclerView.getAdapter()).setCompactMode(!oldShowLinear, "list onViewCreated");
                    useLinearLayout = !oldShowLinear;
                    updateLayoutManager((MapAdapter) recyclerView.getAdapter(), getContext());
                    reloadSortedList();

                }


            }

        });
        // The adapter lives in the start fragment, so without it the list stays empty until
        // onHiddenChanged attaches it later.
        if (AppState.INSTANCE.getActivity().getStartFragment() != null) {
            attachAdapter();
        }
        registerMapListeners();
        final ProjectSortBy projectSortBy = AppState.INSTANCE.getSettings().getProjectSortBy();
        TextView sortByText = getView().findViewById(Ids.textSortBy);
        sortByText.setText(projectSortBy.getTitleRes());
        sortByText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortOrderDialog();
            }
        });
        updateSortHeader(projectSortBy);
        // An import URI queued on the activity before this view existed is handled once the views
        // it needs for progress are in place.
        Uri uri = AppState.INSTANCE.getActivity().getPendingImportUri();
        if (uri != null) {
            importFile(uri);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first prevents duplicate items on each rebuild. Before the view and its adapter
        // exist the menu stays empty.
        menu.clear();
        // A null recyclerView or adapter also guards the getMapAdapter call further down, which
        // would otherwise dereference null.
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        int count = recyclerView.getAdapter().getItemCount();
        boolean hasData = count > 0;
        inflater.inflate(Menus.menu_list, menu);

        MenuItem filterItem = menu.findItem(Ids.action_search);
        // The search item only appears with no filter active, outside selection mode and with at
        // least one item; once a filter is set, the delete-filter item replaces it.
        filterItem.setVisible(!AppState.INSTANCE.getActivity().isSelectionMode() && getFilterQuery().length() == 0 && hasData);

        MenuItem filterDeleteItem = menu.findItem(Ids.action_search_delete);
        filterDeleteItem.setVisible(!AppState.INSTANCE.getActivity().isSelectionMode() && getFilterQuery().length() > 0);

        MenuItem importItem = menu.findItem(Ids.import_item);
        importItem.setVisible(false);
        MenuItem deleteItem = menu.findItem(Ids.delete_project_menu_item);
        if (hasSelectedMaps()) {
            deleteItem.setIcon(Drawables.ic_action_remove_enabled_projects_menu);
        } else {
            deleteItem.setIcon(Drawables.ic_action_remove_disabled_menu);
        }
        deleteItem.setVisible(AppState.INSTANCE.getActivity().isSelectionMode());
        // Select-projects needs more than two maps in the adapter's list: with 3 maps it shows,
        // with 2 it stays hidden.
        int activeMapsCount = getMapAdapter().getListSize();
        MenuItem selectProjectsItem = menu.findItem(Ids.select_projects_menu_item);
        selectProjectsItem.setVisible(!AppState.INSTANCE.getActivity().isSelectionMode() && hasData && activeMapsCount > 2);

        MenuItem selectAllProjectsItem = menu.findItem(Ids.select_all_projects_menu_item);
        // Delete and select-all only appear in selection mode; the delete icon switches to its
        // enabled look once at least one map is selected.
        selectAllProjectsItem.setVisible(AppState.INSTANCE.getActivity().isSelectionMode() && hasData);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // An open dialog has cleared one of the canShow flags, so every menu item is consumed and
        // ignored until that dialog resets its flag.
        if (!canShowDialogs()) {
            return true;
        }

        final int i = item.getItemId();
        if (i == Ids.action_search) {
            if (AppState.INSTANCE.getActivity().isBusy()) {
                return true;
            }
            String title = (String) AppState.INSTANCE.getActivity().getResources().getText(Strings.filter);

            // Search and search-delete open the same edit dialog, prefilled with the current
            // filter; request code "3" brings the result back to handleRename, which stores it as
            // the filter.
            AppState.INSTANCE.getActivity().showEditTextDialog("3", title, filterQuery, null, "editTextFragment");
            return true;
        } else if (i == Ids.action_search_delete) {
            if (AppState.INSTANCE.getActivity().isBusy()) {
                return true;
            }
            String title = (String) AppState.INSTANCE.getActivity().getResources().getText(Strings.filter);

            AppState.INSTANCE.getActivity().showEditTextDialog("3", title, filterQuery, null, "editTextFragment");

            return true;
        } else if (i == Ids.import_item) {
            if (AppState.INSTANCE.getActivity().isBusy()) {
                return true;
            }
            openFilePicker();
            return true;
        } else if (i == Ids.select_projects_menu_item) {
            if (AppState.INSTANCE.getActivity().isBusy()) {
                return true;
            }
            openProjectSelection();
            return true;
        } else if (i == Ids.delete_project_menu_item) {
            confirmBulkAction();
            return true;
        } else if (i == Ids.select_all_projects_menu_item) {
            if (AppState.INSTANCE.getActivity().isBusy()) {
                return true;
            }

            // Select-all acts as a toggle. If any map is unselected, every map becomes selected;
            // if all already are, all are cleared. For example, 1 of 3 selected gives allSelected
            // true and selects all 3, while 3 of 3 gives false and clears them. An empty list
            // gives false and changes nothing.
            int selected = 0;
            for (int idx = 0; idx < CacheDirectories.getInstance().getMaps().size(); idx++) {
                MapData mapData = (MapData) CacheDirectories.getInstance().getMaps().get(idx);
                if (mapData.isSelected()) {
                    selected++;
                }
            }

            boolean allSelected = selected != CacheDirectories.getInstance().getMaps().size();

            for (int idx = 0; idx < CacheDirectories.getInstance().getMaps().size(); idx++) {
                MapData mapData = (MapData) CacheDirectories.getInstance().getMaps().get(idx);
                ((MapAdapter) recyclerView.getAdapter()).updateSelection(mapData, allSelected);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        } else if (i == Ids.menu_help2) {
            if (isAdded()) {
                // With no activity to handle a web link the exception is swallowed and the tap
                // does nothing; a SecurityException is only printed.
                Intent openManual = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.wifisurvey.example/help/android-manual/"));
                try {
                    startActivity(openManual);
                } catch (ActivityNotFoundException ignored) {
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            return true;
        } else if (i == Ids.menu_feedback) {
            if (isAdded()) {
                Intent openManual = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wifisurvey.example/android-app-feedback.html"));
                try {
                    startActivity(openManual);
                } catch (ActivityNotFoundException ignored) {
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    private void updateLayoutManager(MapAdapter adapter, Context context) {
        // The column count depends on the visible window, so a hidden fragment is skipped. The
        // next layout pass from addLayoutListener computes it again.
        if (!isVisible() || adapter == null) {
            return;
        }
        // Grid columns are the screen width in dp divided by a cell width: 220 on large screens,
        // otherwise 158. For example, a 411 dp phone gives 2 columns, and a 1280 dp large screen
        // gives 5. There is always at least 1.
        RecyclerView.LayoutManager lm = null;
        if (useLinearLayout) {
            lm = new LinearLayoutManager(context);
        } else {
            float width = MiscUtils.toDp(MiscUtils.getScreenSize().x);
            float padding = 158f;
            if (AppState.INSTANCE.getActivity().isLargeScreen()) {
                padding = 220;
            }
            int columns = (int) (width / padding);
            if (columns < 1) {
                columns = 1;
            }
            lm = new GridLayoutManager(context, columns);
        }
        recyclerView.setLayoutManager(lm);
        // Each layout change resets the adapter's limit to 0, the value onItemLoaded compares its
        // load count against.
        adapter.setLimit(0);

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen width changes only after the new configuration is laid out, so the layout manager
        // is rebuilt from a one-shot layout listener and not right here.
        addLayoutListener();

        if (isVisible()) {
            AppState.INSTANCE.getActivity().updateToolbar(AppState.INSTANCE.getActivity().getSourceName(this, 4) + " - onConfigurationChanged", true, true, null, this);
            AppState.INSTANCE.getActivity().updateTitle("MapListFragment");
        }
    }

    /**
     * Each call adds a fresh listener that runs once on the next global layout pass. It rebuilds
     * the layout manager, redraws every item and then unregisters itself, so repeated calls don't
     * pile up listeners.
     */
    private void addLayoutListener() {
        if (recyclerView != null) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateLayoutManager((MapAdapter) recyclerView.getAdapter(), getContext());
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    ViewTreeObserver obs = recyclerView.getViewTreeObserver();

                    obs.removeOnGlobalLayoutListener(this);
                }
            });

        }

    }

    /**
     * Clears the start fragment's busy state; the dialog-flag setters call it so the list reacts
     * to taps again after a dialog closes.
     */
    private void notifyMapSettingChanged(String _debugKey) {
        StartFragment startFragment = AppState.INSTANCE.getActivity().getStartFragment();
        if (startFragment != null) {
            startFragment.setBusy(false, _debugKey);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // When the list is hidden the selection is dropped and the activity is told, so
            // selection mode doesn't carry over to other screens.
            deselectAll(true);
            AppState.INSTANCE.getActivity().setMapListHidden(true);
            AppState.INSTANCE.getActivity().updateToolbar(AppState.INSTANCE.getActivity().getSourceName(this, 4) + " - hidden", false, true, null, this);
        } else {
            // On becoming visible again the shared adapter is reattached and the listeners
            // registered, because the start fragment may have used the adapter while this list was
            // hidden.
            attachAdapter();
            registerMapListeners();
            notifyMapSettingChanged("onHiddenChanged");
        }
    }

    private void clearPending() {
    }

    private void registerMapListeners() {
        // Marks the list as visible and registers this fragment with the MiscUtils instance
        // through register, addListener and addCallback. It then reapplies the activity's default
        // visibility for the current selection mode.
        AppState.INSTANCE.getActivity().setMapListHidden(false);
        MiscUtils.getInstance().register(this, true);
        MiscUtils.getInstance().addListener(this);
        MiscUtils.getInstance().addCallback(this);
        AppState.INSTANCE.getActivity().setDefaultVisibility(AppState.INSTANCE.getActivity().isSelectionMode(), "setDefaultVisibility");
    }

    public void openProjectSelection() {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }
        // Selection mode is only entered when the list has at least one item.
        if (recyclerView.getAdapter().getItemCount() > 0) {
            AppState.INSTANCE.getActivity().onSelectProjectsClick(null);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void updateSortHeader(final ProjectSortBy projectSortBy) {
        View.OnClickListener toggleSortOrder = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder();
            }
        };
        final SortOrder sortOrder = AppState.INSTANCE.getSettings().getProjectSortByOrder();
        final ImageView order1 = (ImageView) getView().findViewById(Ids.orderBy1);
        final TextView order2 = (TextView) getView().findViewById(Ids.orderBy2);
        final TextView order3 = (TextView) getView().findViewById(Ids.orderBy3);

        // shouldShowSortHeader returns true here, so the text label with its order caption is
        // used; the icon-only branch runs only when it returns false. Both variants toggle the
        // order on click.
        if ((!shouldShowSortHeader())) {
            order1.setVisibility(View.VISIBLE);
            order2.setVisibility(View.GONE);
            order3.setVisibility(View.GONE);
            order1.setBackground(AppState.INSTANCE.getActivity().getDrawable(sortOrder.getIconRes()));
            order1.setOnClickListener(toggleSortOrder);
            return;
        }
        order1.setVisibility(View.GONE);
        order2.setVisibility(View.VISIBLE);
        order3.setVisibility(View.VISIBLE);

        order2.setText(sortOrder.getLabel(projectSortBy.getType()));
        order2.setOnClickListener(toggleSortOrder);
    }

    public boolean shouldShowSortHeader() {
        return true;
    }

    public void toggleSortOrder() {
        final SortOrder sortOrder = AppState.INSTANCE.getSettings().getProjectSortByOrder();

        // Any order other than ASC switches to ASC, so the setting only ever alternates between
        // the two.
        if (sortOrder == SortOrder.ASC) {
            AppState.INSTANCE.getSettings().saveProjectSortByOrder(SortOrder.DESC);

        } else {
            AppState.INSTANCE.getSettings().saveProjectSortByOrder(SortOrder.ASC);
        }
        reloadSortedList();

    }

    public void reloadSortedList() {
        ProjectSortBy projectSortBy = AppState.INSTANCE.getSettings().getProjectSortBy();
        ((TextView) getView().findViewById(Ids.textSortBy)).setText(projectSortBy.getTitleRes());
        updateSortHeader(projectSortBy);
        applyListState(false, "");
        recyclerView.smoothScrollToPosition(0);
    }

    private void showSortOrderDialog() {
        if (AppState.INSTANCE.getActivity().isFinishing() || AppState.INSTANCE.getActivity().isBusy() || !canShowDialogs()) {
            return;
        }
        // The flag stays false until the dialog calls setCanShowOrderDialog(true), and meanwhile
        // canShowDialogs blocks every other dialog and menu action.
        canShowOrderDialog = false;
        ProjectSortDialog dialog = ProjectSortDialog.newInstance(AppState.INSTANCE.getActivity().getLayoutPlanFragment());
        dialog.show(getParentFragmentManager(), "map_list_order_fragment");

    }

    @Override
    public void updateProgress(final int max, final int percent, final boolean reset, String _debugKey) {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }

        // Callers include background archive and import tasks, so every change to the bar is
        // posted to the UI thread.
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
                    // Scales to a percentage of max: max 100 with percent 42 gives 42, and 3 of
                    // max 4 gives 75. A reset skips this division and sets 0.
                    int progress = (int) (percent / (float) max * 100.0f);
                    progressBar = getProgressBar();
                    // Outside a reset the bar only moves forward, so a late callback with a lower
                    // value can't pull it back; a reset is the only way down.
                    if ((progressBar != null) && (progress > progressBar.getProgress())) {
                        progressBar.setProgress(progress);
                    }
                }
                syncProgressVisibility(progressBar);
            }
        });

    }

    public void showSyncProgress() {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Restarts the load count that onItemLoaded compares against the adapter's limit.
                refreshStep = 0;
                AppState.INSTANCE.getActivity().showSyncIndicator(true);
                ProgressBar progressBar = getProgressBar();
                if (progressBar != null) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                    syncProgressVisibility(progressBar);
                }
            }
        });
    }

    public void showArchiveProgress(final String name) {

        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState.INSTANCE.getActivity().showArchiveIndicator(true, name);
                ProgressBar progressBar = getProgressBar();

                if (progressBar != null) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                    syncProgressVisibility(progressBar);
                }
            }
        });
    }

    public void hideArchiveProgress() {
        // The archiving name is read and cleared on the caller's thread before the UI post, so the
        // indicator is hidden for the same name that was just cleared.
        final String name = AppState.INSTANCE.getActivity().getArchivingName();

        AppState.INSTANCE.getActivity().setArchiving(name, false);
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState.INSTANCE.getActivity().showArchiveIndicator(false, name);
                final ProgressBar progressBar = getProgressBar();

                if (progressBar != null) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    syncProgressVisibility(progressBar);
                }
            }
        });
    }

    /**
     * Loaded items counted since the last showSyncProgress; onItemLoaded ends the progress when
     * the count reaches the adapter's limit.
     */
    private int refreshStep = 0;

    @Override
    public void onItemLoaded(String mapName) {
        if (recyclerView.getAdapter() == null) {
            return;
        }
        int limit = ((MapAdapter) recyclerView.getAdapter()).getLimit();
        // negative limits end the progress at once
        if (limit == -2) {
            hideProgress();
            return;
        }
        // A limit of -1 also reloads the map cache with an empty key, so onMapListUpdated won't
        // select an imported map.
        if (limit == -1) {
            hideProgress();
            CacheDirectories.getInstance().reload("");
            return;
        }
        refreshStep++;
        // The comparison is exact: with a limit of 5 the progress hides on the fifth load only,
        // and a limit of 0 can't match because the count is already 1 after the first load.
        if (refreshStep == limit) {
            hideProgress();
        }
    }

    @Override
    public void onPartialProgress(int num, boolean event, String path, int size) {
        progressStep++;

        // Places the bar after the finished steps plus a fraction of the current one, offset by
        // 30. For example, totalSteps 3, stepWeight 20, progressStep 5 and maxProgress 100 give
        // 2*20 + 20*5/100 + 30 = 71, sent as 71 out of 100.
        float sizeDone = totalSteps - 1;
        float progress = sizeDone * stepWeight + stepWeight * progressStep / maxProgress + 30.0f;

        // lastProgress is reset only by importFile, so across one import the bar is updated only
        // when it grows.
        if (progress > lastProgress) {
            updateProgress(100, (int) progress, false, "MapListFragment onProgress");
            lastProgress = progress;
        }

    }

    @Override
    public void setMaxStep(int m) {
        // The divisor of the per-step fraction in onPartialProgress.
        maxProgress = m;
    }

    @Override
    public void onZoomChanged(float value) {

    }

    /**
     * Starts a new stage: the partial step count goes back to 0, and later callbacks are weighted
     * by _stepWeight with size finished steps assumed.
     */
    public synchronized void setProgressParams(int size, float _stepWeight) {
        progressStep = 0;
        totalSteps = size;
        stepWeight = _stepWeight;
    }

    public void hideProgress() {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState.INSTANCE.getActivity().showSyncIndicator(false);
                ProgressBar progressBar = getProgressBar();

                if (progressBar != null) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    syncProgressVisibility(progressBar);
                }
            }
        });
    }

    private void syncProgressVisibility(ProgressBar progressBar) {
        if (progressBar != null) {
            // The bar's parent has to be a LinearLayout; the wrapper copies the bar's visibility
            // so it takes no space while the bar is gone.
            LinearLayout wrap = (LinearLayout) progressBar.getParent();
            wrap.setVisibility(progressBar.getVisibility());
        }


    }

    private ProgressBar getProgressBar() {
        // Searches from the top of the view hierarchy, so the bar is found even when it sits
        // outside this fragment's own layout.
        return rootView.getRootView().findViewById(Ids.progress_bar_view);
    }

    @Override
    public void onRefreshChanged(boolean refreshing) {

    }

    @Override
    public void onRefreshRequested(boolean showRefreshing) {
        refreshList(showRefreshing);
    }

    @Override
    public boolean canDismiss(String clearState) {
        // The activity's snackbar is dismissed on every call, even when the answer is false.
        dismissSnackbar();
        if (getMapAdapter() == null) {
            return false;
        }
        // True only when the adapter reports it is updated and the activity has no pending
        // changes; without an adapter the answer is false.
        return getMapAdapter().isUpdated() && !AppState.INSTANCE.getActivity().hasPendingChanges();
    }

    public void attachAdapter() {
        StartFragment startFragment = AppState.INSTANCE.getActivity().getStartFragment();
        if (startFragment != null) {
            // The adapter is shared with the start fragment; if that fragment hasn't built it yet,
            // the list stays unattached.
            MapAdapter adapter = startFragment.getAdapter();
            if (adapter == null) {
                return;
            }
            recyclerView.setAdapter(adapter);
            // Compact mode follows the current toggle state, and the layout manager is set on the
            // next layout pass because its column count needs the laid-out width.
            adapter.setCompactMode(useLinearLayout, "list setAdapter");
            addLayoutListener();
            ((MapAdapter) recyclerView.getAdapter()).notifyDataSetChanged();
            // Zoom is allowed and the key is empty, so this refresh only shows the list and
            // doesn't select or open an imported map.
            onMapListUpdated(AppState.INSTANCE.getActivity().getSourceName(this, 4), true, null, false, "");
        }
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    private void dismissSnackbar() {
        Snackbar snackbar = AppState.INSTANCE.getActivity().getSnackbar();

        if (snackbar != null) {
            snackbar.dismiss();
            AppState.INSTANCE.getActivity().clearSnackbar();
        }
    }

    private void refreshEmptyState() {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, so the adapter's count is read at the moment the views
                // are updated.
                MapAdapter adapter = (MapAdapter) recyclerView.getAdapter();
                boolean hasMaps = adapter != null && adapter.getItemCount() > 0;

                String empty = (String) AppState.INSTANCE.getActivity().getResources().getText(Strings.drop_file_message);

                RelativeLayout listLayout = rootView.findViewById(Ids.map_empty);
                RecyclerView listView = rootView.findViewById(Ids.map_list);
                // listMode true shows the empty container and hides the list, false does the
                // reverse. The drop-file hint shows only when there are no maps, and the filter
                // bar only when there is at least one.
                int listVisibility = listMode ? View.VISIBLE : View.GONE;
                listLayout.setVisibility(listVisibility);
                listView.setVisibility(!listMode ? View.VISIBLE : View.GONE);
                TextView textView = (TextView) rootView.findViewById(Ids.map_empty_text);
                textView.setText(empty);
                rootView.findViewById(Ids.map_empty_layout).setVisibility(hasMaps ? View.GONE : View.VISIBLE);
                rootView.findViewById(Ids.map_filter_bar).setVisibility(!hasMaps ? View.GONE : View.VISIBLE);
                AppState.INSTANCE.getActivity().refreshMainButtons();
            }
        });
    }

    @Override
    public void onExportFinished(File file, String mapName, MapGson.MapSize mapSize, String zoneName, long snapshotId) {
    }

    @Override
    public void archiveMap(final int _position, final boolean share) {
        // The map to archive is the host's selected map and not the item at _position; without a
        // selection nothing happens.
        final MapData mapData = findSnapshot("doArchiveMap");
        if (mapData == null) {
            return;
        }
        // Example maps are archived without logging an event; a planning map logs one only when
        // handlePressEvent doesn't handle the press itself.
        if (!mapData.isExample()) {
            if (mapData.isSurvey()) {
                AppState.INSTANCE.getActivity().logEvent("survey_press_export");
            } else {
                if (!AppState.INSTANCE.getActivity().handlePressEvent(mapData, SurveyStep.planning_press_export)) {
                    AppState.INSTANCE.getActivity().logEvent("planning_press_export");
                }
            }
        }

        // Archiving starts only if the activity accepts the name as the one being archived;
        // otherwise the call returns without showing progress.
        if (AppState.INSTANCE.getActivity().setArchiving(mapData.getName(), true)) {
            AppState.INSTANCE.getActivity().onExportStarted(mapData.isSurvey());
            showArchiveProgress(mapData.getName());
            updateProgress(0, 0, true, "doArchiveMap step #1");

            // Archiving runs in two passes: this one is called with false as its last argument,
            // and its onFinished starts archiveIntoZip, whose pass uses true and shares the
            // result. A failure or cancel in either pass hides the progress and clears the
            // archiving name.
            mapData.archive(new ArchiveTask.Listener() {
                @Override
                public void onProgress(int percent) {
                    updateProgress(100, percent, false, "doArchiveMap step #2 onProgress");
                }

                @Override
                public void onFailed() {
                    hideArchiveProgress();
                }

                @Override
                public void onCancelled() {
                    hideArchiveProgress();
                }

                @Override
                public void onFinished(File file) {
                    archiveIntoZip(_position, share);
                }
            }, share, false);

        }

    }

    @Override
    public void onItemAction(MapData mapData, boolean newProject, boolean long_click) {
        if (AppState.INSTANCE.getActivity().isFinishing() || AppState.INSTANCE.getActivity().isBusy()) {
            return;
        }
        boolean addProject = false;
        if (mapData != null) {
            // The tapped map becomes current before any branch runs, including the feedback prompt
            // that may return early.
            AppState.INSTANCE.getActivity().setCurrentMap(mapData);
            if (mapData.isExample()) {
                AppState.INSTANCE.getActivity().markExampleOpened(mapData, true);
            }
        }

        StartFragment startFragment = AppState.INSTANCE.getActivity().getStartFragment();
        if (startFragment != null) {
            // Three tap kinds lead to the action path. A short tap on the new-project item creates
            // a project. A short tap on a map in selection mode toggles its selection. A long
            // press on a map opens the action dialog. Any other tap opens the project detail.
            boolean longPress = false;
            if (AppState.INSTANCE.getActivity().isSelectionMode()) {
                if (!newProject) {
                    if (!long_click) {
                        longPress = true;
                    }
                }
            }
            boolean deselect = !newProject && long_click;
            if (newProject && !long_click) {
                addProject = true;
            }
            if (addProject && AppState.INSTANCE.getActivity().isRateQueryEnabled() && AppState.INSTANCE.getActivity().isFeedbackDialogDue("onProjectClick")) {
                DataFeedback settings = AppState.INSTANCE.getSettings().getFeedbackCount();
                final int appStartCount = AppState.INSTANCE.getSettings().getAppStartCountTotal();
                final DataFeedback.DataPart dataPart = settings.getNewProject();
                AppState.INSTANCE.getActivity().log("-------S check window dataPart.countRun = " + dataPart.countRun + ", appStartCount = " + appStartCount + ", dataPart.currentSession = " + dataPart.currentSession + ", dataPart.countRun = " + dataPart.countRun);

                final DataFeedback dataFeedback = settings;
                // The feedback prompt takes the place of project creation when the counter has run
                // once in the current session or at least twice. For example, countRun 1 with
                // appStartCount 5 and currentSession 5 shows it; countRun 1 with currentSession 4
                // creates the project.
                if ((dataPart.countRun == 1 && appStartCount == dataPart.currentSession) || (dataPart.countRun >= 2)) {
                    AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppState.INSTANCE.getActivity().showAskFeedback(dataFeedback, dataPart);
                        }
                    });
                    return;
                }
            }
            if (addProject || longPress || deselect) {
                if (!AppState.INSTANCE.getActivity().isSelectionMode()) {
                    // In selection mode the start fragment isn't marked busy, so repeated toggling
                    // stays responsive.
                    startFragment.setBusy(true, "onProjectClick");
                }
                dismissSnackbar();
                if (newProject) {
                    AppState.INSTANCE.getActivity().logEvent("click_create_project");
                    startNewProject(false, null);
                } else if (mapData != null && !AppState.INSTANCE.getActivity().isBusy()) {
                    if (AppState.INSTANCE.getActivity().isSelectionMode()) {
                        ((MapAdapter) recyclerView.getAdapter()).updateSelection(mapData, !mapData.isSelected());
                        recyclerView.getAdapter().notifyDataSetChanged();
                    } else {
                        if (canShowDialogs()) {
                            // The long-pressed map becomes the host's selection, because the
                            // action dialog's actions read it back through findSnapshot; the
                            // action-dialog flag then blocks other dialogs until the dialog resets
                            // it.
                            markSelected(mapData, "onProjectClick longClick");
                            canShowActionDialog = false;
                            MapActionDialog actionDialog = MapActionDialog.newInstance(mapData, this, startFragment.isVisible() ? "startFragment" : "mapListFragment");
                            actionDialog.show(getParentFragmentManager(), "map_action_dialog_fragment");
                        }

                    }
                }
            } else {
                markSelected(mapData, "onProjectClick projectDetail");
                AppState.INSTANCE.getActivity().showProjectDetail(startFragment.isVisible() ? "startFragment" : "mapListFragment", "onProjectClick");
            }
        }
    }


    /**
     * Null until attachAdapter has set the adapter; callers such as canDismiss check for that.
     */
    public MapAdapter getMapAdapter() {
        return ((MapAdapter) recyclerView.getAdapter());
    }

    public void startNewProject(boolean showEditDialog, MapData _mapData) {
        if (AppState.INSTANCE.getActivity().isFinishing() || AppState.INSTANCE.getActivity().isBusy() || !canShowDialogs()) {
            return;
        }
        // The flag blocks other dialogs until the create dialog calls setCanShowDialog(true); if
        // showing fails it is restored at once, or every dialog would stay blocked.
        canShowDialog = false;
        if (AppState.INSTANCE.getActivity().isSelectionMode()) {
            AppState.INSTANCE.getActivity().setDefaultVisibility(false, "startNewProject");
        }
        try {
            MapCreateModeDialog dialog = MapCreateModeDialog.newInstance(AppState.INSTANCE.getActivity().getLayoutPlanFragment(), showEditDialog, _mapData);
            dialog.show(getParentFragmentManager(), "map_create_mode_fragment");
        } catch (OutOfMemoryError | Exception e) {
            canShowDialog = true;
            e.printStackTrace();
            AppState.INSTANCE.getActivity().showError(e.getLocalizedMessage());
        }
    }

    @Override
    public String getFragmentTag() {
        return "MapListFragment";
    }

    /**
     * Synchronized because both the UI and import callbacks call it. true reloads the map cache
     * from storage, passing the key through so that onMapListUpdated can select an imported map by
     * that name. false keeps the cache, clears the selection and has the start fragment's adapter
     * refresh its list, with an empty key.
     */
    private synchronized void applyListState(boolean _listMode, String _debugKey) {
        listMode = _listMode;

        if (_listMode) {
            CacheDirectories.getInstance().reload(_debugKey);
        } else {
            CacheDirectories.getInstance().clearSelection();
            // Requires the start fragment to exist; a null fragment here throws a
            // NullPointerException.
            StartFragment fragment = AppState.INSTANCE.getActivity().getStartFragment();
            String dbgKey = "";
            fragment.getAdapter().onMapListUpdated(AppState.INSTANCE.getActivity().getSourceName(this, 4), true, null, false, dbgKey);

        }
    }

    @Override
    public void onMapListUpdated(String _caller, boolean _allowZoom, final CacheDirectories.MapListUpdateListener listener, final boolean incremental, final String dbgKey) {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }
        // Any list update switches from the empty container to the list view before the empty
        // state is redrawn.
        listMode = false;
        refreshEmptyState();
        clearPending();
        recyclerView.smoothScrollToPosition(0);

        if (!_allowZoom) {
            AppState.INSTANCE.getActivity().setDefaultVisibility(false, "onMapListUpdate from " + _caller);

        }
        // A non-blank key is the name of a just-imported map. The filter is cleared so it is
        // visible, the first map with exactly that name is selected and its last snapshot opened,
        // and the importing state ends. A blank key only refreshes.
        if (dbgKey != null && dbgKey.trim().length() > 0) {
            setFilterQuery("");
            MapData mapData = null;
            for (int i = 0; i < CacheDirectories.getInstance().getMaps().size(); i++) {
                if (((MapData) CacheDirectories.getInstance().getMaps().get(i)).getName().equals(dbgKey)) {
                    mapData = (MapData) CacheDirectories.getInstance().getMaps().get(i);
                    break;
                }
            }
            if (mapData != null) {
                markSelected(mapData, "after importing");
                showLastSnapshot(mapData, "onlyForImport", true);
            }
            AppState.INSTANCE.getActivity().setImporting(false);
            if (AppState.INSTANCE.getActivity().isRateQueryEnabled()) {
                AppState.INSTANCE.getActivity().setStatusNewProjectFeedback(1);
            }

        }
    }

    public void openMap(MapData mapData, int zoneDimension, String zoneName, String paintMode, int size, float scaleX, float scaleY, String _debugKey) {
        // Returns early when the activity is finishing or the zone can't be loaded.
        MapData selected = prepareZoneOrSnapshot(mapData, zoneDimension, zoneName, paintMode, size, scaleX, scaleY);
        if (selected == null) {
            return;
        }
        // A positive size means a snapshot was just added, so two dates are updated with the
        // current time; opening alone (next method) updates only one.
        if (size > 0) {
            Date changeDate = Calendar.getInstance().getTime();
            AppState.INSTANCE.getActivity().updateMapDates(selected, null, changeDate, changeDate, "onMapSelected добавлялся снепшот");

        }
        selected.setZoneName(zoneName);
        selected.setPaintMode(paintMode);
        openMap(selected, _debugKey);
    }


    public void openMap(MapData data, String _debugKey) {
        markSelected(data, "onMapSelected");
        // Maps that aren't surveys need the "WallsPoints" format; without it an error shows and
        // nothing opens.
        if (!data.isSurvey()) {
            if (!AppState.INSTANCE.getActivity().isFormatSupported("WallsPoints")) {
                AppState.INSTANCE.getActivity().showError("Wrong old predictive format");
                return;
            }
        }

        // Without a subscription, in a build that isn't the free version, a map that isn't an
        // example opens with heatmap mode off for its current snapshot.
        if (!AppState.INSTANCE.getActivity().checkSubscription() && !AppState.INSTANCE.getActivity().isFreeVersion() && !data.isExample()) {
            data.setHeatmapMode(false, data.getSnapshotId(), "onMapSelected некупленная");
        }

        Date changeDate = Calendar.getInstance().getTime();
        AppState.INSTANCE.getActivity().updateMapDates(data, null, null, changeDate, "onMapSelected просто открыли");
        // Nothing is opened in selection mode, though the map is still marked selected and its
        // date updated.
        if (interactionListener != null && !AppState.INSTANCE.getActivity().isSelectionMode()) {
            interactionListener.onOpenMap(_debugKey);
        }

    }

    public void viewZoneList(MapData data, String _debugKey) {
        markSelected(data, "onViewZoneList");

        // In selection mode the map is selected but the zone list isn't opened.
        if (interactionListener != null && !AppState.INSTANCE.getActivity().isSelectionMode()) {

            interactionListener.onViewZoneList(data, _debugKey);
        }

    }

    /**
     * Returns the first existing file whose parent folder's last segment equals path, using "/" as
     * the separator. For example, a file under ".../zones/B/" matches path "B" but not "BB". A
     * null or empty list, or no existing match, gives null.
     */
    public File findSnapshotFile(MapFileList snapshotList, String path) {
        if ((snapshotList == null) || (snapshotList != null && snapshotList.getCount() <= 0)) {
            return null;
        }
        File snapshotFile, latestSubfolder = null;
        List<File> listFiles = (List<File>) snapshotList.getFiles();

        for (int index = 0; index < listFiles.size(); index++) {
            snapshotFile = listFiles.get(index);
            File parentFolder = snapshotFile.getParentFile();
            String fullPath = parentFolder.getPath();
            String lastSegmentPath = fullPath.substring(fullPath.lastIndexOf("/") + 1);

            if (lastSegmentPath.equals(path)) {
                if (snapshotFile.exists()) {
                    latestSubfolder = snapshotFile;
                    break;
                }
            }
        }
        return latestSubfolder;
    }

    public void archiveIntoZip(final int _position, final boolean share) {
        // The second archive pass, reached from archiveMap's onFinished; it also works on the
        // selected map, so a change of selection in between archives the newly selected map.
        MapData mapData = findSnapshot("doAnotherArchiveIntoZip");
        if (mapData == null) {
            return;
        }
        showArchiveProgress(mapData.getName());
        updateProgress(0, 0, true, "doAnotherArchiveIntoZip step #1");

        mapData.archive(new ArchiveTask.Listener() {
            @Override
            public void onProgress(int progress) {
                updateProgress(100, progress, false, "doAnotherArchiveIntoZip step #2 onProgress");
            }

            @Override
            public void onFailed() {
                hideArchiveProgress();
            }

            @Override
            public void onCancelled() {
                hideArchiveProgress();
            }

            @Override
            public void onFinished(File file) {
                final String title = AppState.INSTANCE.getActivity().getString(Strings.share);

                // The share starts before the progress is hidden; the snackbar with the share
                // title only shows while this fragment still has a view.
                shareFile(file);
                if (getView() != null) {
                    AppState.INSTANCE.getActivity().showSnackbar(title, -1, true, true);
                }
                hideArchiveProgress();
            }
        }, share, true);
    }

    public void shareFile(final File file) {
        // The no-argument Handler posts to the calling thread's Looper, so this has to be called
        // on a thread with one. The 100 ms delay runs the share after the current callback
        // returns, and isAdded drops it if the fragment is gone by then.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {

                    String title = (String) AppState.INSTANCE.getActivity().getResources().getText(Strings.share);

                    // A null selected map here throws a NullPointerException when isSurvey is
                    // called on it.
                    MapData mapData = findSnapshot("NewIntentInThread");
                    DatabaseStats stats = AppState.INSTANCE.getActivity().getDatabaseStats(mapData.isSurvey());
                    String caption = null;
                    if (stats != null) {
                        caption = stats.caption;
                    }

                    // The subject comes from the database stats caption; a missing or blank
                    // caption falls back to the archive's file name.
                    if (caption == null || caption != null && caption.trim().length() == 0) {
                        caption = file.getName();
                    }

                    // The file is exposed through a FileProvider content URI, whose authority has
                    // to match a provider declared for the app.
                    Uri uri = FileProvider.getUriForFile(AppState.INSTANCE.getActivity(), "com.lansatec.netspotapp.fileprovider", file);
                    Intent intent = createShareIntent(title, caption, uri);

                    Intent shareIntent = createChooser(intent, title);
                    // Each app that can handle the chooser intent gets read and write access to
                    // the URI before the chooser starts.
                    List<ResolveInfo> resInfoList = AppState.INSTANCE.getActivity().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        AppState.INSTANCE.getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    try {
                        AppState.INSTANCE.getActivity().startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(AppState.INSTANCE.getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }

                }
            }
        }, 100);
    }

    private Intent createShareIntent(String title, String caption, Uri uri) {
        Intent intent = createSendIntent();
        // The read grant on the intent lets the receiving app open the zip stream passed as
        // EXTRA_STREAM.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(Intent.EXTRA_SUBJECT, caption);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent;
    }

    Intent createSendIntent() {
        return new Intent(Intent.ACTION_SEND);
    }

    Intent createChooser(Intent intent, String title) {
        return Intent.createChooser(intent, title);
    }

    public void refreshList(boolean removeQuery) {
        // With no view or adapter there is nothing to filter; passing true also clears the stored
        // filter before the adapter applies it.
        if (recyclerView == null || recyclerView != null && recyclerView.getAdapter() == null) {
            return;
        }
        if (removeQuery) {
            setFilterQuery("");
        }
        ((MapAdapter) recyclerView.getAdapter()).applyMapFilter();
        refreshEmptyState();
    }

    public void showZoneSnapshotActionDialog(MapData mapData, final int whatShouldIDo, final int snapshotViewMode, final String zoneName, final String paintMode, final int size, final String titleUpdate, String title, final float scaleX, final float scaleY) {
        if (AppState.INSTANCE.getActivity().isFinishing() || AppState.INSTANCE.getActivity().isBusy() || !canShowDialogs()) {
            return;
        }
        // setCanShowZoneDialog restores this flag without calling notifyMapSettingChanged, unlike
        // the other three setters.
        canShowZoneDialog = false;

        markSelected(mapData, "setZoneSnapshotActionDialog");
        ZoneSnapshotDialog dialog = ZoneSnapshotDialog.newInstance(mapData, this, whatShouldIDo, snapshotViewMode, zoneName, paintMode, size, titleUpdate, title, scaleX, scaleY);
        dialog.show(getParentFragmentManager(), "zone_snapshot_action_dialog_fragment");
    }

    public void updateAdapterFilter(String query) {
        ((MapAdapter) recyclerView.getAdapter()).openMap(selectionListener, dataListener, query);
    }

    public void editMapName(MapData mapData, String _debugKey) {
        String title = (String) AppState.INSTANCE.getActivity().getResources().getText(Strings.map_name);

        // The request codes passed to showEditTextDialog choose what handleRename does with the
        // result: "1" renames the map and "3" sets the filter. Codes "4" to "7" from the zone and
        // snapshot editors are not handled by handleRename.
        AppState.INSTANCE.getActivity().showEditTextDialog("1", title, mapData.getName(), mapData, "editTextFragment");
    }

    public void editSnapshotName(MapData mapData, String _debugKey) {
        String title = (String) AppState.INSTANCE.getActivity().getResources().getText(Strings.snapshot_title);

        // Here _debugKey is the text the dialog starts with, namely the current snapshot title.
        AppState.INSTANCE.getActivity().showEditTextDialog("5", title, _debugKey, mapData, "editTextZoneSnapshotFragment");
    }

    public void editZoneTitle(MapData mapData, String _debugKey) {
        String title = (String) AppState.INSTANCE.getActivity().getResources().getText(Strings.edit_zone_title);

        AppState.INSTANCE.getActivity().showEditTextDialog("4", title, _debugKey, mapData, "editTextZoneSnapshotFragment");
    }


    public void editZoneNotes(MapData mapData, String _debugKey) {
        String title = (String) AppState.INSTANCE.getActivity().getResources().getText(Strings.edit_zone_notes);

        AppState.INSTANCE.getActivity().showEditTextDialog("7", title, _debugKey, mapData, "editTextZoneSnapshotFragment");
    }

    public void editZoneLabel(MapData mapData, String _debugKey) {
        String title = (String) AppState.INSTANCE.getActivity().getResources().getText(Strings.edit_zone_label);

        AppState.INSTANCE.getActivity().showEditTextDialog("6", title, _debugKey, mapData, "editTextZoneSnapshotFragment");
    }

    public void confirmBulkAction() {
        if (AppState.INSTANCE.getActivity().isBusy()) {
            return;
        }
        int count = 0;
        for (int idx = 0; idx < CacheDirectories.getInstance().getMaps().size(); idx++) {
            MapData mapData = (MapData) CacheDirectories.getInstance().getMaps().get(idx);
            if (mapData.isSelected()) {
                count++;
            }
        }
        // With nothing selected no dialog is shown; otherwise the count fills the message, for
        // example "3" for three selected maps.
        if (count <= 0) {
            return;
        }

        String message = String.format(AppState.INSTANCE.getActivity().getString(Strings.delete_several_projects), String.valueOf(count));

        AlertDialog dialog = new AlertDialog.Builder(AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getDialogTheme())
                .setMessage(message)
                .setPositiveButton(Strings.delete, new DialogInterface.OnClickListener() {
                    // The adapter deletes every selected map and reports back through this
                    // fragment's listeners.
                    public void onClick(DialogInterface dialog, int id) {
                        ((MapAdapter) recyclerView.getAdapter()).deleteSelectedMaps(selectionListener, dataListener);
                    }
                })
                .setNegativeButton(Strings.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .show();
        // The dialog is registered with the activity, which can then track it.
        AppState.INSTANCE.getActivity().registerDialog(dialog);

    }

    public boolean hasSelectedMaps() {
        int count = 0;
        for (int idx = 0; idx < CacheDirectories.getInstance().getMaps().size(); idx++) {
            MapData mapData = (MapData) CacheDirectories.getInstance().getMaps().get(idx);
            if (mapData.isSelected()) {
                count++;
            }
        }
        // True when at least one map in the cache is selected; onCreateOptionsMenu uses it to
        // choose the delete icon.
        return count > 0;
    }

    public void setCanShowDialog(boolean canShow) {
        this.canShowDialog = canShow;
        notifyMapSettingChanged("setCanShowDialog");
    }

    public void setCanShowActionDialog(boolean canShowActionDialog) {
        this.canShowActionDialog = canShowActionDialog;
        notifyMapSettingChanged("setCanShowActionDialog");
    }

    public void setCanShowOrderDialog(boolean canShowOrderDialog) {
        this.canShowOrderDialog = canShowOrderDialog;
        notifyMapSettingChanged("setCanShowOrderDialog");
    }

    public void setCanShowZoneDialog(boolean _b) {
        this.canShowZoneDialog = _b;
    }

    public boolean canShowDialogs() {
        // All four flags have to be true: any open list, create, order or zone dialog blocks the
        // rest.
        return canShowActionDialog && canShowDialog && canShowOrderDialog && canShowZoneDialog;
    }

    public void deselectAll(boolean removeMap) {
        if (recyclerView == null || recyclerView != null && recyclerView.getAdapter() == null) {
            return;
        }
        // Every map in the cache is cleared, not just the adapter's visible ones; removeMap is
        // passed on to the activity.
        for (int idx = 0; idx < CacheDirectories.getInstance().getMaps().size(); idx++) {
            MapData mapData = (MapData) CacheDirectories.getInstance().getMaps().get(idx);
            ((MapAdapter) recyclerView.getAdapter()).updateSelection(mapData, false);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        AppState.INSTANCE.getActivity().onSelectionCleared(removeMap);
    }

    public MapData findSnapshot(String _debugKey) {
        // The host decides which map is selected; the archive, share and zone code read the
        // selection through here.
        return mapDataProvider.getSelectedMap(_debugKey);
    }

    public void markSelected(MapData mapData, String _debugKey) {
        mapDataProvider.selectMap(mapData, _debugKey);
    }

    public void showArchiveDialog(MapData mapData) {
        if (mapData == null) {
            return;
        }
        if (AppState.INSTANCE.getActivity().isBusy()) {
            return;
        }
        // The second argument is true only for a map named "NSDEBUG_PROJECT", ignoring case.
        ArchiveMapDialog dialog = ArchiveMapDialog.newInstance(mapData.getDisplayName(), mapData.getName().equalsIgnoreCase("NSDEBUG_PROJECT"));
        // The dialog is shown only while a fragment manager is available; the map to archive is
        // stored on the activity first.
        if (getFragmentManager() != null) {
            AppState.INSTANCE.getActivity().setArchiveMap(mapData);
            dialog.show(getFragmentManager(), "ArchiveMapDialog");
        }
    }

    public void confirmDeleteMap(final MapData mapData, final boolean closeSlider) {
        if (mapData == null) {
            return;
        }
        // Example maps can't be deleted; a snackbar explains that instead of the dialog.
        if (mapData.isExample()) {
            AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(Strings.example_inst)), 0, true, true);
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getDialogTheme())
                .setMessage(Strings.remove_map_msg)
                .setPositiveButton(Strings.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Busy is checked when the button is tapped, since the state may change
                        // while the dialog is open.
                        if (AppState.INSTANCE.getActivity().isBusy()) {
                            return;
                        }

                        if (closeSlider) {
                            AppState.INSTANCE.getActivity().closeBottomSheet("deleteMapFromBottomSheet");
                        }
                        ((MapAdapter) recyclerView.getAdapter()).updateSelection(mapData, true);
                        ((MapAdapter) recyclerView.getAdapter()).deleteSelectedMaps(selectionListener, dataListener);

                        // Predictive wall settings are stored by map name, so they are removed
                        // along with the map.
                        AppState.INSTANCE.getSettings().deletePredictiveWallSettings(mapData.getName());
                    }
                })
                .setNegativeButton(Strings.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .show();
        AppState.INSTANCE.getActivity().registerDialog(dialog);
    }

    public void openFilePicker() {
        if (!isAdded()) {
            return;
        }
        Intent intent = new Intent().setType("application/*").setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(Intent.createChooser(intent, AppState.INSTANCE.getActivity().getResources().getText(Strings.drop_file_title)), 123);
        } catch (ActivityNotFoundException ex) {
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void importFile(final Uri _uri) {
        String importFile = ViewCapture.getFileName(_uri);
        String fileExtension = null;
        // The extension is taken after the last dot, and a dot at index 0 doesn't count, so ".zip"
        // alone is rejected. "a.b.zip" gives ".zip". ".netspp" is accepted only with planning
        // enabled, and ".zip" and ".netspu" always; anything else shows the import-issue snackbar.
        if (importFile.lastIndexOf(".") > 0) {
            fileExtension = importFile.substring(importFile.lastIndexOf("."));
            if (AppState.INSTANCE.getActivity().isPlanningEnabled()) {
                if (!(fileExtension.equalsIgnoreCase(".zip") || fileExtension.equalsIgnoreCase(".netspu")
                        || fileExtension.equalsIgnoreCase(".netspp"))) {
                    fileExtension = null;
                }
            } else {
                if (!(fileExtension.equalsIgnoreCase(".zip") || fileExtension.equalsIgnoreCase(".netspu"))) {
                    fileExtension = null;
                }
            }
        }


        if (fileExtension != null) {
            // A name that sanitizeFileName would change is refused, so imported names never need
            // altering.
            if (!importFile.equals(MiscUtils.sanitizeFileName(importFile, false))) {
                AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(Strings.import_file_issue_illegal_symbols)), 0, true, true);
                return;
            }
            // Resets the counters for onPartialProgress; this fragment is also passed to the task
            // as a listener.
            progressStep = 0;
            lastProgress = 0;

            updateProgress(0, 0, true, "onActivityResult step #1");
            final ProgressBar progressBar = getProgressBar();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                syncProgressVisibility(progressBar);
            }
            ImportTask importTask = new ImportTask(new ImportTask.Callback() {
                @Override
                public void onProgress(int percent) {
                    updateProgress(100, percent, false, "onActivityResult step #2 onProgress");
                }

                @Override
                public void onImported(String _dbg) {
                    ProgressBar progressBar = getProgressBar();

                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        syncProgressVisibility(progressBar);
                    }
                    // A successful import reloads the cache with the task's key, which
                    // onMapListUpdated uses to select and open the imported map.
                    applyListState(true, _dbg);
                }

                @Override
                public void onError(String title) {
                    ProgressBar progressBar = getProgressBar();

                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        syncProgressVisibility(progressBar);
                    }
                    // The error snackbar stays for 10 seconds, and the importing state is cleared
                    // because onMapListUpdated won't run.
                    AppState.INSTANCE.getActivity().showSnackbar(title, 10000, true, false);
                    AppState.INSTANCE.getActivity().setImporting(false);
                }
            }, _uri, getContext(), this);
            // The importing flag is set before the task starts; THREAD_POOL_EXECUTOR runs it in
            // parallel with other AsyncTasks.
            AppState.INSTANCE.getActivity().setImporting(true);
            importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(Strings.import_file_issue)), 0, true, true);
        }
    }

    @Override
    public boolean handleRename(String _requestCode, String _oldValue, String _newValue) {
        if (_requestCode.equals("3")) {
            // Only the filter is stored here, trimmed; the list is filtered on the next
            // refreshList.
            setFilterQuery(_newValue.trim());
        }
        if (_requestCode.equals("1")) {
            MapData mapData = AppState.INSTANCE.getActivity().getEditedMap();
            if (mapData == null) {
                return false;
            }
            // An unchanged name only reloads the list. Otherwise the target is the sibling path,
            // for example ".../maps/B" for the new name "B". If that exists, an error shows and
            // false is returned; if not, the map is renamed and the cache reloaded.
            if (_newValue.equals(_oldValue)) {
                applyListState(true, "");
            } else {
                File checkFile = new File(mapData.getFile().getParent() + "/" + _newValue);
                if (checkFile.exists()) {
                    String message = String.format(getString(Strings.map_rename_failed_existed_file), _newValue);
                    AppState.INSTANCE.getActivity().showError(message);
                    return false;
                }
                AppState.INSTANCE.getActivity().renameMap(mapData, mapData.getFile().getPath(), mapData.getFile().getParent() + "/" + _newValue);
                applyListState(true, "");
            }
        }


        // Also true for request codes not handled above.
        return true;
    }

    public String getFilterQuery() {
        return filterQuery.trim();
    }

    public void setFilterQuery(String query) {
        filterQuery = query;
    }

    public void setNestedScrollEnabled(boolean enable) {

        NestedScrollView view = rootView.findViewById(Ids.nested_content);
        if (view != null) {
            view.setNestedScrollingEnabled(enable);
        }

    }

    public MapData prepareZoneOrSnapshot(MapData mapData, int zone_dimension_size, String zoneName, String paintMode, int size, float scaleX, float scaleY) {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return null;
        }
        MapData selected = mapData;
        // With no map given, the zone is loaded from the selected map's zone files by zone name.
        // scaleX is stored inverted (2 becomes 0.5) and scaleY truncated to an int (2.7 becomes
        // 2); any failure there gives null.
        if (selected == null) {
            MapData compact = CacheDirectories.getInstance().getByName(findSnapshot("prepareSelectedZoneOrSnapshot").getName());
            File zoneFile = findSnapshotFile(compact.getZoneFiles(), zoneName);
            if (zoneFile != null) {
                selected = AppState.INSTANCE.getActivity().loadMap(zoneFile, compact.getZoneFiles(), false, "prepareSelectedZoneOrSnapshot");
                if (selected == null) {
                    return null;
                }
                try {

                    selected.setZoneDimension(zone_dimension_size);
                    selected.setSize(size, false);
                    selected.setScaleX(1 / scaleX);
                    selected.setScaleY((int) scaleY);
                } catch (Exception e) {

                    return null;
                }
            }

        }
        try {
            // A dimension of -1 records the map in the selection history.
            if (zone_dimension_size == -1) {
                AppState.INSTANCE.getActivity().getSelectionHistory().add(selected.getName(), "prepareSelectedZoneOrSnapshot");
            }
            // When no zone file matched, selected is still null here; the exceptions are caught
            // and null is returned.
            selected.setZoneName(zoneName);
            selected.setPaintMode(paintMode);
        } catch (Exception ignored) {

        }

        return selected;
    }

    /**
     * The host activity has to implement this; onAttach throws otherwise.
     */
    public interface OnMapListFragmentInteractionListener {
        void onOpenMap(String _debugKey);

        void onViewZoneList(MapData map, String _debugKey);
    }

    public void openSnapshot(MapData mapData, long id, boolean longClick, String _debugKey) {
        final boolean startFragmentActive, layoutPlanActive;
        Fragment startFragment = AppState.INSTANCE.getActivity().getStartFragment();
        Fragment mapFragment = AppState.INSTANCE.getActivity().getLayoutPlanFragment();

        // Both fragments have to exist, as isVisible is called on them directly.
        startFragmentActive = startFragment.isVisible();
        layoutPlanActive = mapFragment.isVisible();
        boolean showPlusDialog = layoutPlanActive || startFragmentActive;
        // A long press without subscription shows the purchase prompt only when neither the start
        // nor the layout plan fragment is visible; otherwise it carries on.
        if (longClick && !AppState.INSTANCE.getActivity().checkSubscription() && !AppState.INSTANCE.getActivity().isFreeVersion() && !mapData.isExample() && !showPlusDialog) {
            AppState.INSTANCE.getActivity().logScreen("viewGetPlusWin", "TryViewHeatmap");
            AppState.INSTANCE.getActivity().showSubscriptionPrompt(false);
            return;
        }
        if (AppState.INSTANCE.getActivity().isRateQueryEnabled() && longClick && !mapData.isExample()) {
            if (AppState.INSTANCE.getActivity().isFeedbackDialogDue("openSnapshot")) {
                if (AppState.INSTANCE.getActivity().getStatusNewProjectVisualizationAndResumScanForFeedback() == 1) {
                    AppState.INSTANCE.getActivity().setStatusNewProjectVisualizationAndResumScanForFeedback(2);
                }
                AppState.INSTANCE.getActivity().setCountShowVisualizationForFeedback();
            }

        }


        boolean tapOk;
        // A long press on a map that isn't a survey needs something to display. A zone view mode
        // of 3 or more is enough. Otherwise snapshots for id are counted, and if there are any the
        // mode switches to 3 and that snapshot is selected. With none, the heatmap request is
        // dropped.
        if (!mapData.isSurvey() && longClick) {
            tapOk = mapData.getZoneViewMode() >= 3;
            if (!tapOk) {
                int snapshotId = (int) id;
                tapOk = AppState.INSTANCE.getActivity().countSnapshots("", snapshotId) > 0;
                if (tapOk) {
                    mapData.setZoneViewMode(3);
                    mapData.setSnapshotSelected(true, snapshotId);
                }
            }
        } else {
            tapOk = true;
        }

        if (!mapData.isSurvey()) {
            longClick = longClick && tapOk;
        }

        // longClick now decides heatmap mode: surveys keep the original long press, and other maps
        // keep it only if tapOk passed.
        mapData.setHeatmapMode(longClick, id, "openSnapshot в Карточке проекта или из больших кнопок");

        if (mapData.isSurvey()) {
            openMap(mapData, _debugKey);
        } else {
            // Maps that aren't surveys open only with planning enabled; otherwise the heatmap mode
            // set above stays on the map without opening it.
            if (!AppState.INSTANCE.getActivity().isPlanningEnabled()) {
                return;
            }
            openMap(mapData, _debugKey);
        }

    }

    public void showLastSnapshot(MapData mapData, final String _debugKey, final boolean onlyForImport) {
        markSelected(mapData, "onLastSnapshotOpen");

        if (interactionListener != null && !AppState.INSTANCE.getActivity().isSelectionMode()) {
            // The last snapshot info gives the zone, paint mode, size and scale, so
            // prepareZoneOrSnapshot loads the zone from the selected map.
            LastSnapshotInfo lssta = AppState.INSTANCE.getActivity().getLastSnapshotInfo(null, "onLastSnapshotOpen");

            if (lssta == null) {
                return;
            }

            final MapData c = prepareZoneOrSnapshot(null, lssta.zoneDimension, lssta.zoneName, lssta.paintMode, lssta.size, lssta.scaleX, lssta.scaleY);
            if (c == null) {
                return;
            }

            // After importing a survey it is opened at once if calibrated, with heatmap requested.
            // If not, a dialog offers calibration, and its button opens the snapshot without the
            // heatmap.
            if (c.isSurvey() && onlyForImport) {
                boolean isCalibrated = c.isCalibrated(c.getSnapshotId());
                if (!isCalibrated) {
                    AlertDialog dlg = new AlertDialog.Builder(AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getDialogTheme())
                            .setMessage(Strings.need_to_calibrate)
                            .setPositiveButton(Strings.perform_calibrate_now, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openSnapshot(c, c.getSnapshotId(), false, _debugKey);
                                }
                            })
                            .setNegativeButton(Strings.later, null)
                            .show();
                    AppState.INSTANCE.getActivity().registerDialog(dlg);
                } else {
                    openSnapshot(c, c.getSnapshotId(), onlyForImport, _debugKey);
                }
                return;
            }
            if (!c.isSurvey() && onlyForImport) {
                boolean isCalibrated = c.isCalibrated(c.getSnapshotId());
                if (!isCalibrated) {
                    int snapshotCount = AppState.INSTANCE.getActivity().countSnapshots(c.currentZone, -1);
                    int zoneCount = AppState.INSTANCE.getActivity().countSnapshots("", (int) c.getSnapshotId());
                    boolean showDialog = false;
                    String message = "";
                    String btnText = "";
                    int zoneViewMode = c.getZoneViewMode();
                    boolean onlyShow = false;
                    // Modes 1 and 2 move to 3 when the current zone has snapshots; with none, the
                    // message asks to create the zone and the mode stays, which leads to the
                    // dialog below.
                    if (zoneViewMode == 1 || zoneViewMode == 2) {
                        if (snapshotCount < 1) {
                            message = AppState.INSTANCE.getActivity().getString(Strings.cannot_preview_zone);
                            btnText = AppState.INSTANCE.getActivity().getString(Strings.create_edit_zone);
                        } else {
                            c.setZoneViewMode(3);
                        }
                    }

                    // In mode 3 with no snapshots for the id, a dialog asks to create one, and its
                    // button first sets the map fragment's mode to 3. With snapshots, the snapshot
                    // is selected, heatmap turned on, and it opens directly.
                    if (c.getZoneViewMode() == 3) {
                        if (zoneCount < 1) {
                            showDialog = true;
                            message = AppState.INSTANCE.getActivity().getString(Strings.cannot_preview_snapshot);
                            btnText = AppState.INSTANCE.getActivity().getString(Strings.create_edit_snapshot);
                            onlyShow = true;
                        } else {
                            c.setSnapshotSelected(true, (int) c.getSnapshotId());
                            c.setHeatmapMode(true, (int) c.getSnapshotId(), "onLastSnapshotOpen");
                        }
                    } else {
                        showDialog = true;
                    }

                    if (showDialog) {
                        final boolean onlyShowFinal = onlyShow;
                        AlertDialog dlg = new AlertDialog.Builder(AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getDialogTheme())
                                .setMessage(message)
                                .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (onlyShowFinal) {
                                            MapViewFragment mapFragment = AppState.INSTANCE.getActivity().getMapFragment();
                                            if (mapFragment != null) {
                                                mapFragment.setMode(3);
                                            }
                                        }
                                        openSnapshot(c, c.getSnapshotId(), false, _debugKey);
                                    }
                                })
                                .setNegativeButton(Strings.close, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .show();
                        AppState.INSTANCE.getActivity().registerDialog(dlg);
                        return;
                    } else {
                        openSnapshot(c, c.getSnapshotId(), true, _debugKey);
                        return;
                    }
                }
            }
            // Reached outside import, and for calibrated imports of maps that aren't surveys;
            // onlyForImport is passed through as the long-click flag.
            openSnapshot(c, c.getSnapshotId(), onlyForImport, _debugKey);
        }
    }
}
