/*
 * Shows the user's projects in a RecyclerView whose MapAdapter is taken from the start fragment,
 * and turns taps, long presses and option-menu items into project actions: opening a project or
 * its latest snapshot, renaming, deleting, exporting to a shared zip and importing a picked file.
 * The map list itself lives in the MapLoader singleton, which reports back through onMapListUpdate
 * and the delete callbacks. Import, zip and delete work all report through onMapDeletedProgress,
 * which drives a single ProgressBar found in the activity layout. Four mCanShow* flags let only
 * one action dialog open at a time, and their setters reopen the gate. The fragment also registers
 * itself with MiscUtils, so search and rename text arrives in test and onStateChanged.
 */
package com.lansatec.netspot.menu.maplist;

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
import com.lansatec.netspot.R;
import com.lansatec.netspot.StartFragment;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.SurveyProject;
import com.lansatec.netspot.core.map.gson.MapGson;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.menu.MapProvider;
import app.map.list.MapAdapter;
import app.mapcreate.ProjectTypeDialog;
import com.lansatec.netspot.menu.maplist.dialogs.ArchiveMapDialog;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.settings.DataFeedback;
import com.lansatec.netspot.statistics.StatisticsEvents;
import com.lansatec.netspot.util.FileUtils;
import com.lansatec.netspot.util.ImportProjectTask;
import com.lansatec.netspot.util.PrepareImageForMapTask;
import com.lansatec.netspot.util.ZipTask;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * Implements the adapter, loader, dialog, MiscUtils and progress callback interfaces itself, so
 * this one instance is handed to each of those sources as its listener.
 */
public class MapListFragment extends Fragment implements MapAdapter.MapSelectionListener, MapAdapter.OnMapItemActionListener, MapLoader.MapListUpdateListener, ArchiveMapDialog.ArchiveMapListener,
        MiscUtils.Filter, MiscUtils.Predicate2, PrepareImageForMapTask.PrepareImageForMapProgressionListener, MiscUtils.StateListener, MapLoader.DeleteMapListener,
        MapLoader.DeleteMapProgressListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; every navigation call checks it for
     * null before using it.
     */
    private OnMapListFragmentInteractionListener mListener;
    private Map mCurrentMap;

    /**
     * The host activity cast to MapProvider; getCurrentMap and setCurrentMap only delegate to it,
     * so the current map is held by the activity rather than by this fragment.
     */
    private MapProvider mMapProvider;

    private String backFragmentTag;

    /**
     * Stored as typed and possibly untrimmed; getSearchString trims it, and the options menu uses
     * its trimmed length to choose between the plain and the highlighted search icon.
     */
    private String searchString = "";
    /**
     * True means the compact linear list and false means the grid; it mirrors the listMode image
     * tag, where tag 1 stands for the list.
     */
    private boolean mlistMode = false;
    /**
     * Number of onMapDeleted callbacks seen in the current delete batch; startMapsDelete resets it
     * and onMapDeleted stops the progress display when it reaches the adapter's selection count.
     */
    private int mapsForDeletingCounterLocal = 0;
    /**
     * This flag and the three below are false while their dialog is open; canClickButton requires
     * all four to be true before another dialog or menu action is allowed.
     */
    private boolean mCanShowActionDialog = true;
    private boolean mCanShowDialog = true;
    private boolean mCanShowOrderDialog = true;
    private boolean mCanShowZoneSnapshotActionDialog = true;
    /**
     * True while MapLoader rebuilds the list from scratch; setVisibleElements then shows the
     * loading spinner instead of the list. It starts true, so the spinner shows until the first
     * onMapListUpdate clears it.
     */
    private boolean globalRescanInProgress = true;

    /**
     * Step-progress state read by onProgress: a tick counter within the current step, the highest
     * value already pushed to the bar, the current step number, the width of one step and the
     * divisor for ticks.
     */
    private int progressCounterTemp = 0;
    private float intervalCurrent = 0;
    private int progressCounterCurrentStep = 0;
    private float progressCounterStep = 0;
    private float progressMaxForBar = 100;

    /**
     * Both point at this fragment (set in onAttach) and are passed to the adapter's delete and
     * open calls so those results come back to onMapDeleted and onMapDeletedProgress.
     */
    private MapLoader.DeleteMapListener mDeleteMapListener;
    private MapLoader.DeleteMapProgressListener mDeleteMapProgressListener;

    private FloatingActionButton mLockFAB;
    private RecyclerView recyclerView;
    /**
     * Kept across view recreation; onCreateView reuses it while the inflater context is unchanged.
     */
    private FrameLayout rootView;

    private boolean fromStartFragment;

    private Snackbar snackbar = null;

    /**
     * Requires the host to implement OnMapListFragmentInteractionListener, or a RuntimeException
     * is thrown; the host is also cast to MapProvider without a check, so a host lacking it fails
     * with ClassCastException.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnMapListFragmentInteractionListener) {
            mListener = (OnMapListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMapListFragmentInteractionListener");
        }
        mDeleteMapListener = this;
        mDeleteMapProgressListener = this;
        mMapProvider = (MapProvider) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the search string and the
        // dialog flags survive rotation.
        setRetainInstance(true);

        // Makes the framework call onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written to the bundle; state is kept by the retained instance instead.
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the adapter from recyclerView, which is only assigned in onViewCreated; the result is
     * null until setAdapter has bound one.
     */
    public MapAdapter getAdapter() {
        return (MapAdapter) recyclerView.getAdapter();
    }

    /**
     * Deselects every map in the MapLoader list through the adapter, repaints the list once, then
     * lets the activity finish leaving selection mode with needStopSelecting passed through. Does
     * nothing while the view or adapter is missing.
     */
    public void clearAllMapSelectedStatus(boolean needStopSelecting) {
        if ((recyclerView != null)
                && (recyclerView.getAdapter() != null)) {
            for (int i = 0; i < MapLoader.getInstance().getMaps().size(); i++) {
                ((MapAdapter) recyclerView.getAdapter()).updateSelection(MapLoader.getInstance().getMaps().get(i), false);
            }
            recyclerView.getAdapter().notifyDataSetChanged();

            AppState.INSTANCE.getActivity().finisSelectionClearing(needStopSelecting);
        }
    }

    public void setBackFragmentTag(String backFragmentTag) {
        this.backFragmentTag = backFragmentTag;
    }

    public String getBackFragmentTag() {
        return backFragmentTag;
    }

    /**
     * On hiding, clears selections, hides the new-project button and collapses the toolbar. On
     * showing, rebinds the start fragment's adapter, re-registers the MiscUtils callbacks and
     * clears the start fragment's busy state, so a fragment that was hidden mid-action becomes
     * usable again.
     */
    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        if (isHidden) {
            clearAllMapSelectedStatus(true);
            AppState.INSTANCE.getActivity().hideNewProjectButton(true);
            AppState.INSTANCE.getActivity().showExpandedToolbar(getClass().getSimpleName() + " - hidden",false, true, null);
        } else {
            setAdapter();
            setDefaultVisibility();

            enableStartFragmentClicks("onHiddenChanged");
        }
    }

    /**
     * Re-registering here routes MiscUtils filter, predicate and state callbacks to this fragment,
     * then restores the toolbar in whatever selection mode the activity currently reports.
     */
    private void setDefaultVisibility() {
        AppState.INSTANCE.getActivity().hideNewProjectButton(false);

        MiscUtils.getInstance().setFilter(this, true);
        MiscUtils.getInstance().setPredicate(this);

        MiscUtils.getInstance().setListener(this);

        AppState.INSTANCE.getActivity().setMapListToolbarMode(AppState.INSTANCE.getActivity().isMapListSelectedMode(), "setDefaultVisibility");
    }

    /**
     * True when at least one map in the MapLoader list is marked selected; an empty list gives
     * false.
     */
    public boolean isSelectedMaps() {
        int counter = 0;
        for (int i = 0; i < MapLoader.getInstance().getMaps().size(); i++) {
            if (MapLoader.getInstance().getMaps().get(i).getSelected()) {
                counter++;
            }
        }
        return counter > 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so re-creating it does not duplicate items. It stays empty
        // until the list view and its adapter exist.
        menu.clear();

        // Returning before inflating leaves the menu empty, so no item can act on a missing
        // adapter.
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        boolean hasItems = Objects.requireNonNull(recyclerView.getAdapter()).getItemCount() > 0;
        inflater.inflate(R.menu.menu_fragment_map_list, menu);
        // The plain search icon needs a non-empty list and no search text; the highlighted icon
        // replaces it whenever search text exists, even if the filtered list is empty. Neither
        // shows in selection mode.
        menu.findItem(R.id.find_id).setVisible((!AppState.INSTANCE.getActivity().isMapListSelectedMode()) && (getSearchString().length() == 0) && hasItems);
        menu.findItem(R.id.find_id_blue).setVisible((!AppState.INSTANCE.getActivity().isMapListSelectedMode()) && (getSearchString().length() > 0));
        menu.findItem(R.id.import_id).setVisible(false);

        // In selection mode the delete item is always shown, coloured only when something is
        // selected, and grey as a disabled hint when nothing is.
        MenuItem deleteItem = menu.findItem(R.id.select_delete_id);
        boolean isSelectedMaps = isSelectedMaps();
        if (isSelectedMaps) {
            deleteItem.setIcon(R.drawable.delete);
        } else {
            deleteItem.setIcon(R.drawable.delete_gray);
        }
        deleteItem.setVisible(AppState.INSTANCE.getActivity().isMapListSelectedMode());

        // The select item needs more than two entries by the adapter's list size, so a list of
        // exactly two never offers selection mode; select-all only needs a non-empty list.
        int count = ((MapAdapter) recyclerView.getAdapter()).getListSize();
        menu.findItem(R.id.select_id).setVisible(!AppState.INSTANCE.getActivity().isMapListSelectedMode() && hasItems && count > 2);
        menu.findItem(R.id.select_all_id).setVisible(AppState.INSTANCE.getActivity().isMapListSelectedMode() && hasItems);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Ignores a null map or a call while a map task runs. The project named NSDEBUG_PROJECT, in
     * any letter case, opens the dialog with its flag set; the dialog's choice comes back through
     * doArchiveMap.
     */
    public void exportSurveyFromBottomSheet(Map map) {
        if (map == null) {
            return;
        }
        if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
            return;
        }

        ArchiveMapDialog archiveMapDialog = ArchiveMapDialog.newInstance(map.getId(), map.getName().equalsIgnoreCase("NSDEBUG_PROJECT"));
        // Duplicates are removed only when the dialog can actually be shown, just before showing
        // it.
        if (getFragmentManager() != null) {
            // Удаляем дубликаты BSSID
            AppState.INSTANCE.getActivity().deleteDoubledBSSIDAndPoints(map);
            archiveMapDialog.show(getFragmentManager(), "ArchiveMapDialog");
        }
    }

    /**
     * Searched from the root of the whole view hierarchy, not only this fragment's layout, so the
     * bar belongs to the activity; the result may be null.
     */
    private ProgressBar getProgressBar() {
        return rootView.getRootView().findViewById(R.id.progressBarMapsOperation);
    }

    /**
     * Copies the bar's visibility onto its parent so the surrounding panel appears and disappears
     * with it. The parent must be a LinearLayout or the cast fails; a null bar leaves everything
     * unchanged.
     */
    private void parentProgressHide(ProgressBar pb) {
        if (pb == null) {
            return;
        }
        ((LinearLayout) pb.getParent()).setVisibility(pb.getVisibility());
    }

    /**
     * Posted to the UI thread because it can be called from a worker. Resetting the counter makes
     * onMapDeleted count this batch from zero, and the activity's delete flag makes
     * getMapActiveTaskExecuting block other actions.
     */
    public void startMapsDelete() {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapsForDeletingCounterLocal = 0;

                AppState.INSTANCE.getActivity().setDeleteMapTaskExecuting(true);

                ProgressBar pb = getProgressBar();
                if (pb != null) {
                    pb.setProgress(0);
                    pb.setVisibility(View.VISIBLE);
                    parentProgressHide(pb);
                }
            }
        });
    }

    /**
     * Clears the activity's delete flag and hides the bar together with its panel; called from
     * onMapDeleted once the batch is done.
     */
    public void stopMapsDelete() {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState.INSTANCE.getActivity().setDeleteMapTaskExecuting(false);

                ProgressBar pb = getProgressBar();
                if (pb != null) {
                    pb.setProgress(0);
                    pb.setVisibility(View.GONE);
                    parentProgressHide(pb);
                }
            }
        });
    }

    /**
     * Same as startMapsDelete but sets the export flag; doArchiveMap and doAnotherArchiveIntoZip
     * call it before zipping.
     */
    public void startExport() {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState.INSTANCE.getActivity().setExportMapTaskExecuting(true);

                ProgressBar pb = getProgressBar();
                if (pb != null) {
                    pb.setProgress(0);
                    pb.setVisibility(View.VISIBLE);
                    parentProgressHide(pb);
                }
            }
        });
    }

    /**
     * Clears the export flag and hides the bar; each zip error and the final zip success end here.
     */
    public void stopExport() {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState.INSTANCE.getActivity().setExportMapTaskExecuting(false);

                ProgressBar pb = getProgressBar();
                if (pb != null) {
                    pb.setProgress(0);
                    pb.setVisibility(View.GONE);
                    parentProgressHide(pb);
                }
            }
        });
    }

    /**
     * Demo projects cannot be deleted and only get a snackbar. Otherwise a confirmation dialog is
     * shown and registered with the activity.
     */
    public void deleteMapFromBottomSheet(Map tempMap, boolean doAnotherBack) {
        if (tempMap == null) {
            return;
        }
        if (tempMap.isDemoProject()) {
            AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.noDeleteForDemoWarning)), Snackbar.LENGTH_LONG, true, true);
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getDialogTheme())
                .setMessage(R.string.removeProjectConfirmation)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Checked again on confirmation because a task may have started while the
                        // dialog was open.
                        if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
                            return;
                        }
                        // Reuses the batch delete path: the map is marked selected and the adapter
                        // then deletes the selected maps, with results reported to onMapDeleted;
                        // the map's predictive settings are removed by name right after.
                        if (doAnotherBack) {
                            AppState.INSTANCE.getActivity().goBackWithAction("deleteMapFromBottomSheet");
                        }
                        ((MapAdapter) recyclerView.getAdapter()).updateSelection(tempMap, true);
                        ((MapAdapter) recyclerView.getAdapter()).deleteSelectedMaps(mDeleteMapListener, mDeleteMapProgressListener);

                        // Удаляем настройки Предиктива для удаляемого проекта
                        AppState.INSTANCE.getSettings().deletePredictiveWallSettings(tempMap.getName());
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();

        AppState.INSTANCE.getActivity().setAlertDialog(alertDialog);
    }

    /**
     * Opens the shared text editor with operation code 1, prefilled with the current project name;
     * the confirmed text comes back through test, which handles the rename.
     */
    public void renameMapFromBottomSheet(Map mapRename, String newDbVersion) {
        String toolbarCaption = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.projectActionRenameToolbarCaption);
        AppState.INSTANCE.getActivity().showEditTextFragment("1", toolbarCaption, mapRename.getName(), mapRename, "editTextFragment");
    }

    /**
     * Opens the editor with code 4, prefilled with the given zone name; test in this class handles
     * only codes 1 and 3.
     */
    public void renameZoneFromBottomSheet(Map mapRename, String newZoneName) {
        String toolbarCaption = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.zoneActionRenameToolbarCaption);
        AppState.INSTANCE.getActivity().showEditTextFragment("4", toolbarCaption, newZoneName, mapRename, "editTextZoneSnapshotFragment");
    }

    /**
     * Opens the editor with code 5, prefilled with the string passed in, for renaming a snapshot.
     */
    public void renameSnapshotFromBottomSheet (Map mapRename, String newDbVersion) {
        String toolbarCaption = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.snapshotActionRenameToolbarCaption);
        AppState.INSTANCE.getActivity().showEditTextFragment("5", toolbarCaption, newDbVersion, mapRename, "editTextZoneSnapshotFragment");
    }

    /**
     * Opens the editor with code 6 to edit the zone description.
     */
    public void changeZoneDescriptionFromBottomSheet(Map mapRename, String newZoneDescription) {
        String toolbarCaption = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.projectInformationZoneDescriptionCaption);
        AppState.INSTANCE.getActivity().showEditTextFragment("6", toolbarCaption, newZoneDescription, mapRename, "editTextZoneSnapshotFragment");
    }

    /**
     * Opens the editor with code 7 to edit the snapshot description.
     */
    public void changeSnapshotDescriptionFromBottomSheet(Map mapRename, String newSnapshotDescription) {
        String toolbarCaption = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.projectInformationSnapshotDescriptionCaption);
        AppState.INSTANCE.getActivity().showEditTextFragment("7", toolbarCaption, newSnapshotDescription, mapRename, "editTextZoneSnapshotFragment");
    }

    /**
     * Calls the adapter's openMap with the delete listeners and the project name, so its results
     * arrive in onMapDeleted and onMapDeletedProgress; throws NullPointerException if no adapter
     * is bound.
     */
    public void fakeDeleteMap(String mapName) {
        ((MapAdapter) Objects.requireNonNull(recyclerView.getAdapter())).openMap(mDeleteMapListener, mDeleteMapProgressListener, mapName);
    }

    /**
     * True only when none of the four gated dialogs is open.
     */
    public boolean canClickButton() {
        return mCanShowActionDialog && mCanShowDialog && mCanShowOrderDialog && mCanShowZoneSnapshotActionDialog;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // While any gated dialog is open, every item is consumed and ignored.
        if (!canClickButton()) {
            return true;
        }

        switch (item.getItemId()) {
            // Both search items open the editor with code 3 and the current search text; test
            // stores the result as the new search string.
            case R.id.find_id:
                if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
                    return true;
                }
                String editTextCaption = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.search);
                AppState.INSTANCE.getActivity().showEditTextFragment("3", editTextCaption, searchString, null, "editTextFragment");
                return true;

            case R.id.find_id_blue:
                if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
                    return true;
                }
                editTextCaption = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.search);
                AppState.INSTANCE.getActivity().showEditTextFragment("3", editTextCaption, searchString, null, "editTextFragment");
                return true;

            case R.id.select_delete_id:
                deleteSelectedProjects();
                return true;

            // Acts as a toggle: if any map is unselected, all become selected; if all are already
            // selected, all are cleared. For example with 3 maps and 2 selected, selectAllAction
            // is true and all 3 end up selected; with 3 of 3 selected all are cleared. An empty
            // list changes nothing.
            case R.id.select_all_id:
                if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
                    return true;
                }
                // Определяем существуют ли невыбранные проекты
                int countSelected = 0;
                for (int i = 0; i < MapLoader.getInstance().getMaps().size(); i++) {
                    if (MapLoader.getInstance().getMaps().get(i).getSelected()) {
                        countSelected++;
                    }
                }
                boolean selectAllAction = countSelected != MapLoader.getInstance().getMaps().size();
                for (int i = 0; i < MapLoader.getInstance().getMaps().size(); i++) {
                    ((MapAdapter) Objects.requireNonNull(recyclerView.getAdapter())).updateSelection(MapLoader.getInstance().getMaps().get(i), selectAllAction);
                }
                Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
                return true;

            case R.id.select_id:
                if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
                    return true;
                }
                selectProjectsFunction();
                return true;

            case R.id.import_id:
                if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
                    return true;

                }
                importProject();
                return true;

            // Opens a web page in an external app; a device with no handler is ignored and a
            // SecurityException is only printed.
            case R.id.instabug:
                if (isAdded()) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/android-app-feedback.html"));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // не работаем
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                return true;

            case R.id.help:
                if (isAdded()) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/help/android-manual/"));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // не работаем
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    public void importProject() {
        if (isAdded()) {
            Intent intent = new Intent()
                    .setType("application/*")
                    .setAction(Intent.ACTION_GET_CONTENT);
            try {
                startActivityForResult(Intent.createChooser(intent, AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectPrompt)), 123);
            } catch (ActivityNotFoundException e) {
                // We are not working
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a new step for onProgress: clears the tick counter and sets the step number and step
     * width. Synchronized with other callers of this method.
     */
    public synchronized void resetProgressCounterTemp(int progressCounterCurrent, float progressCounterStepInt) {
        progressCounterTemp = 0;
        progressCounterCurrentStep = progressCounterCurrent;
        progressCounterStep = progressCounterStepInt;
    }

    /**
     * Checks the picked file before importing. There must be a dot after the first character, so
     * "archive" and ".zip" are both rejected. ".zip" and ".netspu" are always accepted, ".netspp"
     * only while predictive mode is enabled, all ignoring case; "Survey.NETSPU" passes. The name
     * must also be unchanged by sanitizeFileName.
     */
    private void importProjectInt(Uri contentUri) {
        String fileName = FileUtils.getFileName(contentUri);
        String extension = "";
        int dotPos = fileName.lastIndexOf(".");
        if (dotPos > 0) {
            extension = fileName.substring(dotPos);
        } else {
            AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectsFormatWarning)), Snackbar.LENGTH_LONG, true, true);
            return;
        }
        boolean isPredictiveEnabled = AppState.INSTANCE.getActivity().isPredictiveEnabled();
        if (!(isPredictiveEnabled ? (extension.equalsIgnoreCase(".zip") || extension.equalsIgnoreCase(".netspu") || extension.equalsIgnoreCase(".netspp")) : (extension.equalsIgnoreCase(".zip") || extension.equalsIgnoreCase(".netspu")))) {
            AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectsFormatWarning)), Snackbar.LENGTH_LONG, true, true);
            return;
        }
        if (!fileName.equals(MiscUtils.sanitizeFileName(fileName, false))) {
            AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.importProjectsWrongNameWarning)), Snackbar.LENGTH_LONG, true, true);
            return;
        }

        // Resets the step counters and clears the bar before the bar is shown, so progress left
        // from an earlier task does not appear.
        progressCounterTemp = 0;
        intervalCurrent = 0;
        onMapDeletedProgress(0, 0, true, "onActivityResult step #1");

        ProgressBar pb = getProgressBar();
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
            parentProgressHide(pb);
        }

        ImportProjectTask unpackExportZipFileTask = new ImportProjectTask(new ImportProjectTask.ImportProgressionListener() {
            @Override
            public void onProgress(int progress) {
                // Progress is reported out of 100, so onMapDeletedProgress shows the task's value
                // directly as a percentage.
                onMapDeletedProgress(100, progress, false, "onActivityResult step #2 onProgress");
            }

            @Override
            public void onImportFinished(String newProjectName) {
                ProgressBar bar = getProgressBar();
                if (bar != null) {
                    bar.setVisibility(View.GONE);
                    parentProgressHide(bar);
                }
                generateMapList(true, newProjectName);
            }

            @Override
            public void onImportError(String errorMessageResource) {
                ProgressBar bar = getProgressBar();
                if (bar != null) {
                    bar.setVisibility(View.GONE);
                    parentProgressHide(bar);
                }
                AppState.INSTANCE.getActivity().showSnackbar(errorMessageResource, 10000, true, false);
                AppState.INSTANCE.getActivity().setImportMapTaskExecuting(false);
            }

        }, contentUri, getContext(), this);
        // The importing flag is set before the task starts; while it is set, accept returns false.
        AppState.INSTANCE.getActivity().setImportMapTaskExecuting(true);
        unpackExportZipFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 123 is handled; a cancelled pick, missing data or a missing URI does
        // nothing.
        switch (requestCode) {
            case 123:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri contentUri = data.getData();
                        if (contentUri != null) {
                            importProjectInt(contentUri);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Enters selection mode through the activity only when the adapter has at least one item, then
     * repaints the list.
     */
    public void selectProjectsFunction() {
        if (!AppState.INSTANCE.getActivity().isFinishing()) {
            if (recyclerView.getAdapter().getItemCount() > 0) {
                AppState.INSTANCE.getActivity().onSelectProjectsClick(null);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Counts selected maps in the MapLoader list; with none selected nothing happens. The count
     * fills the confirmation text, so 3 selected maps format it with "3", and confirming lets the
     * adapter delete them with results reported to onMapDeleted.
     */
    public void deleteSelectedProjects() {
        if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
            return;
        }
        int selectedCount = 0;
        for (int i = 0; i < MapLoader.getInstance().getMaps().size(); i++) {
            if (MapLoader.getInstance().getMaps().get(i).getSelected()) {
                selectedCount++;
            }
        }

        if (selectedCount > 0) {
            String deletePromptCaptionTmp = AppState.INSTANCE.getActivity().getString(R.string.removeProjectsConfirmation);
            String deleteCaption = String.format(deletePromptCaptionTmp, String.valueOf(selectedCount));

            AlertDialog alertDialog = new AlertDialog.Builder(AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getDialogTheme())
                    .setMessage(deleteCaption)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((MapAdapter) recyclerView.getAdapter()).deleteSelectedMaps(mDeleteMapListener, mDeleteMapProgressListener);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();

            AppState.INSTANCE.getActivity().setAlertDialog(alertDialog);
        }
    }

    /**
     * Refused while the activity finishes, a map task runs or another dialog is open.
     * mCanShowDialog is cleared before showing the project type dialog and leaving selection mode.
     */
    public void startNewProject(boolean isPlusZone, Map addZoneMap) {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }

        if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
            return;
        }

        if (!canClickButton()) {
            return;
        }

        mCanShowDialog = false;
        if (AppState.INSTANCE.getActivity().isMapListSelectedMode()) {
            AppState.INSTANCE.getActivity().setMapListToolbarMode(false, "startNewProject");
        }

        // Any exception, including OutOfMemoryError, reopens the gate through setCanShowDialog,
        // which also clears the start fragment's busy state, and shows the error text as a toast.
        try {
            ProjectTypeDialog mapCreateProjectModeDialogFragment = ProjectTypeDialog.newInstance(AppState.INSTANCE.getActivity().getMapListFragment(),  isPlusZone, addZoneMap);
            mapCreateProjectModeDialogFragment.show(getParentFragmentManager(), "map_create_mode_fragment");
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            setCanShowDialog(true);
            AppState.INSTANCE.getActivity().toastFromMainThread(e.getLocalizedMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment once per activity and reuse it afterwards
        if (rootView == null || rootView.getContext() != inflater.getContext()) {
            rootView = (FrameLayout) inflater.inflate(R.layout.fragment_map_list, container, false);
        }

        return rootView;
    }

    /**
     * Turns nested scrolling of the list's scroll container on or off; does nothing if that view
     * is absent.
     */
    public void setNestedScrolling(boolean isPanelVisible) {
        NestedScrollView nestedScrollView = rootView.findViewById(R.id.nestedScrollViewMapList);
        if (nestedScrollView != null) {
            nestedScrollView.setNestedScrollingEnabled(isPanelVisible);
        }
    }

    /**
     * Same gate as startNewProject; mCanShowOrderDialog stays false until the sort dialog calls
     * setCanShowOrderDialog.
     */
    private void setOrderDialog() {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }

        if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
            return;
        }

        if (!canClickButton()) {
            return;
        }

        mCanShowOrderDialog = false;

        MapListProjectSortDialogFragment mapListProjectSortDialogFragment = MapListProjectSortDialogFragment.newInstance(AppState.INSTANCE.getActivity().getMapListFragment());
        mapListProjectSortDialogFragment.show(getParentFragmentManager(), "map_list_order_fragment");
    }

    /**
     * Gated like the other dialogs. The current map is set before the dialog opens, so the actions
     * it starts, such as the rename editors, act on this map.
     */
    public void setZoneSnapshotActionDialog(Map mapAction, int zoneID, int snapID, String zoneName, String snapName, int snapCount, String zoneDescription, String snapshotDescription, float px2centimeterRatioFromDB, float scanDiameterCm) {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }

        if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
            return;
        }

        if (!canClickButton()) {
            return;
        }

        mCanShowZoneSnapshotActionDialog = false;

        setCurrentMap(mapAction, "setZoneSnapshotActionDialog");

        ZoneSnapshotActionDialogFragment zoneSnapshotActionDialogFragment = ZoneSnapshotActionDialogFragment.newInstance(mapAction, this, zoneID, snapID, zoneName, snapName, snapCount, zoneDescription, snapshotDescription, px2centimeterRatioFromDB, scanDiameterCm);
        zoneSnapshotActionDialogFragment.show(getParentFragmentManager(), "zone_snapshot_action_dialog_fragment");
    }

    /**
     * Reapplies the saved sort, refreshes the caption, rebuilds the list from MapLoader's existing
     * list without rescanning and scrolls to the top; needs the fragment's view to exist.
     */
    public void refreshSort() {
        ProjectsSortBy projectSortBy = AppState.INSTANCE.getSettings().getProjectSortBy();
        final TextView sortingText = getView().findViewById(R.id.sortingText);
        sortingText.setText(projectSortBy.getTextResource());

        refreshSortCaption(projectSortBy);

        generateMapList(false, "");
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Binds only when the start fragment and its adapter both exist. After applying compact mode
     * and queuing the layout manager change, it calls onMapListUpdate itself, which clears the
     * rescan flag and refreshes the panels and toolbar without waiting for MapLoader.
     */
    public void setAdapter() {
        StartFragment startFragment = AppState.INSTANCE.getActivity().getStartFragment();
        if (startFragment != null) {
            MapAdapter mapAdapter = startFragment.getAdapter();
            if (mapAdapter != null) {
                recyclerView.setAdapter(mapAdapter);
                mapAdapter.setCompactMode(mlistMode, "list setAdapter");

                updateListOrientation();

                ((MapAdapter) recyclerView.getAdapter()).notifyDataSetChanged();
                onMapListUpdate(MapListFragment.this.getClass().getSimpleName(), true, null, false, "");
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // List mode is read from the image tag rather than a default because the cached root view
        // keeps the tag across view recreation.
        recyclerView = rootView.findViewById(R.id.recyclerViewMapList);
        recyclerView.setHasFixedSize(false);

        final ImageView listMode = rootView.findViewById(R.id.listMode);
        mlistMode = Integer.valueOf(1).equals(listMode.getTag());

        final LinearLayout listModeButton = rootView.findViewById(R.id.listModeButton);
        // isOpen means the list is currently shown. For example with tag 1 a click sets tag 0,
        // shows the list icon, switches the adapter out of compact mode and lays items out as a
        // grid. The switch is only applied when an adapter is bound; otherwise just the icon
        // changes.
        listModeButton.setOnClickListener(view1 -> {
            boolean isOpen = Integer.valueOf(1).equals(listMode.getTag());
            if (isOpen) {
                listMode.setTag(0);
                listMode.setImageResource(R.drawable.view_list);
            } else {
                listMode.setTag(1);
                listMode.setImageResource(R.drawable.view_grid);
            }

            if (recyclerView.getAdapter() != null) {
                ((MapAdapter) recyclerView.getAdapter()).setCompactMode(!isOpen, "list onViewCreated");
                mlistMode = !isOpen;

                updateListMode((MapAdapter) recyclerView.getAdapter(), getContext());

                refreshSort();
            }
        });

        if (AppState.INSTANCE.getActivity().getStartFragment() != null) {
            setAdapter();
        }

        setDefaultVisibility();

        // Добываем активную прошлую сортировку проектов и ставим ее на место
        ProjectsSortBy projectSortBy = AppState.INSTANCE.getSettings().getProjectSortBy();
        final TextView sortingText = getView().findViewById(R.id.sortingText);
        sortingText.setText(projectSortBy.getTextResource());
        sortingText.setOnClickListener(view12 -> setOrderDialog());

        refreshSortCaption(projectSortBy);

        // A file URI handed to the activity at launch goes through the same checks and import as a
        // file picked from the chooser.
        Uri launchUri = AppState.INSTANCE.getActivity().getLaunchFilePath();
        // Если открываем файл через приложение и файл правильного формата, то автоматически запускаем его импорт
        if (launchUri != null) {
            importProjectInt(launchUri);
        }
    }

    /**
     * Wires clickSortOrder to whichever caption is shown. Because getViewModeNew returns true, the
     * text caption is shown and the arrow image is hidden; the arrow branch uses the order's image
     * resource instead.
     */
    private void refreshSortCaption(ProjectsSortBy projectSortBy) {
        final View.OnClickListener onClickListener = view -> clickSortOrder();

        ProjectsSortByOrder projectSortByOrder = AppState.INSTANCE.getSettings().getProjectSortByOrder();
        ImageView sortingOrder = getView().findViewById(R.id.sortingOrder);
        TextView sortingOrderText = getView().findViewById(R.id.sortingOrderText);
        TextView sortingOrderTextDivider = getView().findViewById(R.id.sortingOrderTextDivider);

        boolean newViewMode = getViewModeNew();
        if (!newViewMode) {
            sortingOrder.setVisibility(View.VISIBLE);
            sortingOrderText.setVisibility(View.GONE);
            sortingOrderTextDivider.setVisibility(View.GONE);
            sortingOrder.setBackground(AppState.INSTANCE.getActivity().getDrawable(projectSortByOrder.getImageResourceForCaption()));
            sortingOrder.setOnClickListener(onClickListener);
        } else {
            sortingOrder.setVisibility(View.GONE);
            sortingOrderText.setVisibility(View.VISIBLE);
            sortingOrderTextDivider.setVisibility(View.VISIBLE);
            sortingOrderText.setText(projectSortByOrder.getSortCaption(projectSortBy.getSortCaption()));
            sortingOrderText.setOnClickListener(onClickListener);
        }
    }

    /**
     * Any order other than ASC is treated as DESC and becomes ASC, so repeated clicks alternate;
     * the new order is saved before refreshSort reads it back.
     */
    public void clickSortOrder() {
        if (AppState.INSTANCE.getSettings().getProjectSortByOrder() == ProjectsSortByOrder.ASC) {
            AppState.INSTANCE.getSettings().saveProjectSortByOrder(ProjectsSortByOrder.DESC);
        } else {
            AppState.INSTANCE.getSettings().saveProjectSortByOrder(ProjectsSortByOrder.ASC);
        }
        refreshSort();
    }

    /**
     * Dismisses the activity's current snackbar and clears its reference there.
     */
    private void removeOpenedSnackbar() {
        Snackbar snackbar = AppState.INSTANCE.getActivity().getSnackbar();
        if (snackbar != null) {
            snackbar.dismiss();
            AppState.INSTANCE.getActivity().setNullSnackbar();
        }
    }

    /**
     * Filter callback from MiscUtils. It always dismisses any open snackbar first, then returns
     * true only when an adapter is bound, the adapter reports isUpdated and no import is running.
     */
    @Override
    public boolean accept(String caller) {
        removeOpenedSnackbar();
        if (getAdapter() == null) {
            return false;
        }
        return getAdapter().isUpdated() && !AppState.INSTANCE.getActivity().getImportMapTaskExecuting();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Both accessors delegate to the activity's MapProvider; the caller tag is only passed
     * through.
     */
    public Map getCurrentMap(String whoseCall) {
        return mMapProvider.getCurrentMap(whoseCall);
    }

    public void setCurrentMap(Map map, String whoseCall) {
        mMapProvider.setCurrentMap(map, whoseCall);
    }

    /**
     * Waits for the next layout pass before applying the layout manager and repainting; the
     * listener removes itself, so it runs once per call rather than on every layout.
     */
    private void updateListOrientation() {
        if (recyclerView != null) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateListMode((MapAdapter) recyclerView.getAdapter(), getContext());
                    if (recyclerView.getAdapter() != null) {
                        Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
                    }
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * The grid column count depends on screen width, so it is recomputed after rotation; toolbar
     * and alerts are refreshed only while the fragment is visible.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateListOrientation();
        if (isVisible()) {
            AppState.INSTANCE.getActivity().showExpandedToolbar(getClass().getSimpleName() + " - onConfigurationChanged", true, true, null);
            AppState.INSTANCE.getActivity().updateAllAlerts("MapListFragment");
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * true starts a full rescan through clearAndGenerateMaps and keeps the spinner on until
     * onMapListUpdate clears the flag. false reloads MapLoader's existing list and pushes an
     * update straight to the start fragment's adapter, which requires the start fragment to exist.
     */
    private synchronized void generateMapList(boolean generateOnStart, String newProjectName) {
        globalRescanInProgress = generateOnStart;
        if (generateOnStart) {
            MapLoader.getInstance().clearAndGenerateMaps(newProjectName);
        } else {
            MapLoader.getInstance().getOldMapList();

            StartFragment startFragment = AppState.INSTANCE.getActivity().getStartFragment();
            MapAdapter mapAdapter = startFragment.getAdapter();
            mapAdapter.onMapListUpdate(MapListFragment.this.getClass().getSimpleName(), true, null, false, "");
        }
    }

    /**
     * Does nothing while hidden or without an adapter. The grid's column count is the screen width
     * divided by a fixed item width and truncated: pixels over 220 when isChromebook is true, for
     * example 1920 px gives 8, otherwise dp over 158, for example 411 dp gives 2.
     */
    private void updateListMode(MapAdapter mapAdapter, Context context) {
        if (!isVisible()) {
            return;
        }
        if (mapAdapter == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager;
        if (!mlistMode) {
            int spanCounts;
            if (AppState.INSTANCE.getActivity().isChromebook()) {
                spanCounts = (int) (MiscUtils.getRealScreenSize().x / 220.0F);
            } else {
                spanCounts = (int) (MiscUtils.pxToDp(MiscUtils.getRealScreenSize().x) / 158.0F);
            }
            layoutManager = new GridLayoutManager(context, spanCounts);
        } else {
            layoutManager = new LinearLayoutManager(context);
        }
        recyclerView.setLayoutManager(layoutManager);
        mapAdapter.setLimit(0);
    }

    /**
     * Finds the map file whose parent directory's last path segment equals the zone name:
     * ".../Project/ZoneA/plan.svg" matches "ZoneA". The first match that exists on disk wins; a
     * null project, zero zones or no match gives null.
     */
    public File getOutMapFileFromSurveyProject(SurveyProject surveyProject, String requestedZoneName) {
        if ((surveyProject != null)
                && (surveyProject.getZoneCount() > 0)) {
            for (File mapFile : surveyProject.getMaps()) {
                String layerDirectoryPath = mapFile.getParentFile().getPath();
                layerDirectoryPath = layerDirectoryPath.substring(layerDirectoryPath.lastIndexOf("/") + 1);
                if (layerDirectoryPath.equals(requestedZoneName)) {
                    if (mapFile.exists()) {
                        return mapFile;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the activity is finishing.
     */
    public Map prepareSelectedZoneOrSnapshot(Map map, int zoneID, String zoneName, String snapName, int snapshotID, float px2centimeterRatioFromDB, float scanDiameterCm) {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return null;
        }
        // With no map passed in, a virtual map is built from the current project's file for the
        // named zone. The stored ratio is inverted, so 0.5 from the database becomes 2, and the
        // scan diameter is truncated to whole centimetres. Any failure while setting these returns
        // null.
        if (map == null) {
            Map sourceMap = MapLoader.getInstance().getMap(getCurrentMap("prepareSelectedZoneOrSnapshot").getName());
            SurveyProject surveyProject = sourceMap.getSurveyProject();
            File outMapFile = getOutMapFileFromSurveyProject(surveyProject, zoneName);
            if (outMapFile != null) {
                map = AppState.INSTANCE.getActivity().getVirtualMap(outMapFile, surveyProject, false, "prepareSelectedZoneOrSnapshot");
                if (map == null) {
                    return null;
                }
                try {
                    map.setMapID(zoneID);
                    map.setSnapshotsID(snapshotID, false);
                    map.setPx2centimeterRatio(1 / px2centimeterRatioFromDB);
                    map.setRadius((int) scanDiameterCm);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        // If no zone file was found, map is still null, the call below throws and is caught, and
        // null is returned. Zone ID -1 also refreshes the project's thumbnail in the start
        // fragment's adapter.
        try {
            if (zoneID == -1) {
                AppState.INSTANCE.getActivity().getStartFragment().getAdapter().updateMapThumbnail(map.getName(), "prepareSelectedZoneOrSnapshot");
            }
            map.setZoneName(zoneName);
            map.setSnapshotName(snapName);
        } catch (Exception ignored) {

        }
        return map;
    }

    /**
     * Records the map as current, refuses non-survey maps when the WallsPoints table is missing,
     * and stores visualization as hidden when the user has no subscription and the app is not the
     * free version, except for demo projects. The project's modified time is then updated and the
     * host navigates, unless selection mode is on.
     */
    @Override
    public void onMapSelected(Map map, String backFragmentTag) {
        setCurrentMap(map, "onMapSelected");
        if (!map.isSurvey() && !AppState.INSTANCE.getActivity().ifTableExists("WallsPoints")) {
            AppState.INSTANCE.getActivity().toastFromMainThread("Wrong old predictive format");
            return;
        }
        if (!AppState.INSTANCE.getActivity().checkSubscription() && !AppState.INSTANCE.getActivity().isFreeVersion() && !map.isDemoProject()) {
            map.updateStoredShowVisualization(false, map.getSnapshotsID(), "onMapSelected некупленная");
        }
        Date now = Calendar.getInstance().getTime();
        AppState.INSTANCE.getActivity().updateTimeModifiedForProject(map, null, null, now, "onMapSelected просто открыли");
        if (mListener != null && !AppState.INSTANCE.getActivity().isMapListSelectedMode()) {
            mListener.onMapSelectedFragmentInteraction(backFragmentTag);
        }
    }

    /**
     * Stops quietly when the zone or snapshot cannot be prepared. Zone and snapshot names are set
     * again because the preparing step can swallow an exception after building the map.
     */
    @Override
    public void onMapSelected(Map mapSelected, int zoneID, String zoneName, String snapName, int snapshotID, float px2centimeterRatioFromDB, float scanDiameterCm, String backFragmentTag) {
        Map map = prepareSelectedZoneOrSnapshot(mapSelected, zoneID, zoneName, snapName, snapshotID, px2centimeterRatioFromDB, scanDiameterCm);
        if (map == null) {
            return;
        }

        // Проекты, в которые добавился снепшот, становятся свежими
        if (snapshotID > 0) {
            Date now = Calendar.getInstance().getTime();
            AppState.INSTANCE.getActivity().updateTimeModifiedForProject(map, null, now, now,"onMapSelected добавлялся снепшот");
        }

        map.setZoneName(zoneName);
        map.setSnapshotName(snapName);
        onMapSelected(map, backFragmentTag);
    }

    /**
     * Records the map as current and asks the host to open its zone list, except in selection
     * mode.
     */
    @Override
    public void onViewZoneList(Map map, String backFragmentTag) {
        setCurrentMap(map, "onViewZoneList");
        if (mListener != null && !AppState.INSTANCE.getActivity().isMapListSelectedMode()) {
            mListener.onMapZoneSelectedFragmentInteraction(map, backFragmentTag);
        }
    }

    /**
     * Shows the subscription prompt instead of opening only when a visualization is wanted, there
     * is no subscription, the app is not free, the project is not a demo and neither the start
     * fragment nor this list is visible; throws if the activity has no start fragment.
     */
    public void openSnapshot(Map map, long snapshotID, boolean needToShow, String backFragmentTag) {
        StartFragment startFragment = AppState.INSTANCE.getActivity().getStartFragment();
        MapListFragment mapListFragment = AppState.INSTANCE.getActivity().getMapListFragment();
        boolean fromFragment = startFragment.isVisible() || mapListFragment.isVisible();
        if (needToShow
                && (!AppState.INSTANCE.getActivity().checkSubscription() && !AppState.INSTANCE.getActivity().isFreeVersion() && !map.isDemoProject())
                && !fromFragment) {
            AppState.INSTANCE.getActivity().trackPromoView("viewGetPlusWin", "TryViewHeatmap");
            AppState.INSTANCE.getActivity().showSubscriptionPrompt(false);
            return;
        }

        if (AppState.INSTANCE.getActivity().isRateQueryEnabled()
                && needToShow
                && !map.isDemoProject()
                && AppState.INSTANCE.getActivity().isFeedbackDialogDue("openSnapshot")) {
            // A feedback status of 1 advances to 2 here; the visualization counter for feedback is
            // bumped whenever the rate query is due.
            if (AppState.INSTANCE.getActivity().getStatusNewProjectVisualizationAndResumScanForFeedback() == 1) {

                AppState.INSTANCE.getActivity().setStatusNewProjectVisualizationAndResumScanForFeedback(2);
            }
            AppState.INSTANCE.getActivity().setCountShowVisualizationForFeedback();
        }

        boolean readyForVisualization = true;
        // A non-survey project counts as ready from stage 3. A lower stage is promoted to 3 and
        // stored as ready when the snapshot already has routers in the table; a non-ready project
        // then has its show request turned off.
        if (!map.isSurvey() && needToShow) {
            readyForVisualization = map.getProjectStage() >= 3;
            if (!readyForVisualization) {
                if ((AppState.INSTANCE.getActivity().getWallRoutersCountInTable("", (int) snapshotID)) > 0) {
                    readyForVisualization = true;
                    map.setProjectStage(3);
                    map.updateStoredReadyForVisualization(true, (int) snapshotID);
                }
            }
        }
        if (!map.isSurvey()) {
            needToShow = needToShow && readyForVisualization;
        }
        map.updateStoredShowVisualization(needToShow, snapshotID, "openSnapshot в Карточке проекта или из больших кнопок");
        // Survey projects always open; non-survey projects open only while predictive mode is
        // enabled, though the show flag has been stored in both cases.
        if (map.isSurvey()) {
            onMapSelected(map, backFragmentTag);
        } else {
            if (AppState.INSTANCE.getActivity().isPredictiveEnabled()) {
                onMapSelected(map, backFragmentTag);
            }
        }
    }

    /**
     * Acts only with a host and outside selection mode. The latest zone and snapshot come from the
     * activity, and a virtual map is built from the current map set just above; a missing item or
     * map stops quietly.
     */
    public void onLastSnapshotOpen(Map map, String backFragmentTag, boolean needToShow) {
        setCurrentMap(map, "onLastSnapshotOpen");
        if (mListener != null && !AppState.INSTANCE.getActivity().isMapListSelectedMode()) {
            ZoneSnapshotItem zoneSnapshotItem = AppState.INSTANCE.getActivity().updateMapZonesFragmentAdapter(null, "onLastSnapshotOpen");
            if (zoneSnapshotItem == null) {
                return;
            }
            Map tempMap = prepareSelectedZoneOrSnapshot(null, zoneSnapshotItem.zone_id, zoneSnapshotItem.zoneName, zoneSnapshotItem.snapName, zoneSnapshotItem.snapshot_id, zoneSnapshotItem.px2centimeterRatioFromDB, zoneSnapshotItem.scanDiameterCm);
            if (tempMap == null) {
                return;
            }

            if (tempMap.isSurvey()) {
                // A survey snapshot that is not stored as ready gets a notice whose positive
                // button opens it without visualization; otherwise it opens as requested.
                if (needToShow && !tempMap.checkStoredReadyForVisualization(tempMap.getSnapshotsID())) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getDialogTheme())
                            .setMessage(R.string.notReadyForVisualization)
                            .setPositiveButton(R.string.projectActionResumeScanPrompt, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    openSnapshot(tempMap, tempMap.getSnapshotsID(), false, backFragmentTag);
                                }
                            })
                            .setNegativeButton(R.string.ok_dialog, null);

                    AlertDialog pointDrawHelpDialog = alertDialog.show();

                    AppState.INSTANCE.getActivity().setAlertDialog(pointDrawHelpDialog);
                } else {
                    openSnapshot(tempMap, tempMap.getSnapshotsID(), needToShow, backFragmentTag);
                }
            } else {
                // Non-survey readiness is checked in stages. At stage 1 or 2 with no walls the
                // user is asked to add walls; with walls the stage becomes 3 and the router check
                // below runs. For example stage 2 with 4 walls and no routers is promoted to 3 and
                // gets the add-routers prompt.
                if (needToShow && !tempMap.checkStoredReadyForVisualization(tempMap.getSnapshotsID())) {
                    boolean readyForVisualization = true;

                    String alertTitle = "";
                    String alertButton = "";

                    int routerCounter = AppState.INSTANCE.getActivity().getWallRoutersCountInTable(tempMap.zoneName, -1); // стены
                    int zoneRouterCounter = AppState.INSTANCE.getActivity().getWallRoutersCountInTable("", (int) tempMap.getSnapshotsID()); // роутеры
                    boolean updateStageWhenSwitchingToRouters = false;
                    if ((tempMap.getProjectStage() == 1)
                            || (tempMap.getProjectStage() == 2)) {
                        if (routerCounter < 1) {
                            readyForVisualization = false;
                            alertTitle = AppState.INSTANCE.getActivity().getString(R.string.noWallsAlertTitle);
                            alertButton = AppState.INSTANCE.getActivity().getString(R.string.noWallsAlertTitleAdd);
                        } else {
                            tempMap.setProjectStage(3);
                        }
                    }
                    // With routers the ready and show flags are stored and the snapshot opens with
                    // visualization. A stage outside 1 to 3 is never ready and leaves the alert
                    // text and button empty.
                    if (tempMap.getProjectStage() == 3) {
                        if (zoneRouterCounter < 1) {
                            readyForVisualization = false;
                            updateStageWhenSwitchingToRouters = true;
                            alertTitle = AppState.INSTANCE.getActivity().getString(R.string.noRoutersAlertTitle);
                            alertButton = AppState.INSTANCE.getActivity().getString(R.string.noRoutersAlertTitleAdd);
                        } else {
                            tempMap.updateStoredReadyForVisualization(true, (int) tempMap.getSnapshotsID());
                            tempMap.updateStoredShowVisualization(true, (int) tempMap.getSnapshotsID(), "onLastSnapshotOpen");
                        }
                    } else {
                        readyForVisualization = false;
                    }

                    if (readyForVisualization) {
                        openSnapshot(tempMap, tempMap.getSnapshotsID(), true, backFragmentTag);
                    } else {
                        final boolean finalUpdateStageWhenSwitchingToRouters = updateStageWhenSwitchingToRouters;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getDialogTheme())
                                .setMessage(alertTitle)
                                .setPositiveButton(alertButton, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Only the missing-routers prompt moves the map view to
                                        // step 3 before opening the snapshot without
                                        // visualization.
                                        if (finalUpdateStageWhenSwitchingToRouters) {
                                            MapViewFragment mapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
                                            if (mapViewFragment != null) {
                                                mapViewFragment.setCurrentStep(3);
                                            }
                                        }
                                        openSnapshot(tempMap, tempMap.getSnapshotsID(), false, backFragmentTag);
                                    }
                                }).setNegativeButton(R.string.alert_close, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });

                        AlertDialog pointDrawHelpDialog = alertDialog.show();
                        AppState.INSTANCE.getActivity().setAlertDialog(pointDrawHelpDialog);
                    }
                } else {
                    openSnapshot(tempMap, tempMap.getSnapshotsID(), needToShow, backFragmentTag);
                }
            }
        }
    }

    /**
     * Posted to the UI thread and skipped while the activity finishes. It shows the spinner or the
     * list from globalRescanInProgress, shows the empty panel when no adapter is bound or it has
     * no items, and hides the sort panel in that case.
     */
    private void setVisibleElements() {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }

        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MapAdapter mapAdapter = (MapAdapter) recyclerView.getAdapter();
                boolean isMapListEmpty = mapAdapter == null || mapAdapter.getItemCount() <= 0;

                String loadingText = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.mapListCreatingWaitText);
                RelativeLayout progressBarLayout = rootView.findViewById(R.id.loadingSpinnerPanel);
                // Looks up the list view again by id; it is the same view held in the field.
                RecyclerView recyclerView = rootView.findViewById(R.id.recyclerViewMapList);

                progressBarLayout.setVisibility(globalRescanInProgress ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(globalRescanInProgress ? View.GONE : View.VISIBLE);

                TextView loadingPanelEmptyListText = rootView.findViewById(R.id.loadingPanelEmptyListText);
                loadingPanelEmptyListText.setText(loadingText);
                rootView.findViewById(R.id.loadingPanelEmptyList).setVisibility(isMapListEmpty ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.sortingPanel).setVisibility(isMapListEmpty ? View.GONE : View.VISIBLE);

                AppState.INSTANCE.getActivity().refreshOptionIcons();
            }
        });
    }

    // выставляем видимость кнопок Тулбара тут же за одно
    @Override
    public void onMapListUpdate(String whoseCalling, boolean refreshThumbnails, MapLoader.MapListUpdateListener adapterNotifyListener, boolean fromCreating, String newProjectName) {
        // MapLoader calls this when the list is ready. It clears the rescan flag, refreshes
        // panels, scrolls to the top and leaves selection mode unless the update comes from
        // creating a project.
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }
        globalRescanInProgress = false;
        setVisibleElements();
        setNewProjectButton();

        recyclerView.smoothScrollToPosition(0);

        if (!fromCreating) {
            AppState.INSTANCE.getActivity().setMapListToolbarMode(false, "onMapListUpdate from " + whoseCalling);
        }

        // A non-blank new project name comes from import or creation. The search is cleared so the
        // project is not filtered out, the first map with exactly that name is opened at its
        // latest snapshot with visualization, and the importing flag is cleared even if no match
        // is found.
        if ((newProjectName != null)
                && (newProjectName.trim().length() > 0)) {
            setSearchString("");
            Map newMap = null;
            for (int i = 0; i < MapLoader.getInstance().getMaps().size(); i++) {
                if (MapLoader.getInstance().getMaps().get(i).getName().equals(newProjectName)) {
                    newMap = MapLoader.getInstance().getMaps().get(i);
                    break;
                }
            }
            if (newMap != null) {
                setCurrentMap(newMap, "after importing");
                onLastSnapshotOpen(newMap, "onlyForImport", true);
            }
            AppState.INSTANCE.getActivity().setImportMapTaskExecuting(false);

            if (AppState.INSTANCE.getActivity().isRateQueryEnabled()) {
                AppState.INSTANCE.getActivity().setStatusNewProjectFeedback(1);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Clearing the listener turns the navigation calls that check it into no-ops after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Navigation callbacks the host must implement: one opens the selected map, the other opens a
     * map's zone list.
     */
    public interface OnMapListFragmentInteractionListener {
        void onMapSelectedFragmentInteraction(String backFragmentTag);
        void onMapZoneSelectedFragmentInteraction(Map map, String backFragmentTag);
    }

    /**
     * Ignored while the activity finishes or a map task runs. Demo projects have their database
     * restored before any branch runs.
     */
    @Override
    public void onItemAction(final Map map, boolean isLongClickNew, boolean isAddPlusZone) {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }

        if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
            return;
        }

        if (map != null) {
            AppState.INSTANCE.getActivity().upgradeNoGuidDB(map);
            if (map.isDemoProject()) {
                AppState.INSTANCE.getActivity().backupRestoreDB(map, true);
            }
        }
        StartFragment startFragment = AppState.INSTANCE.getActivity().getStartFragment();
        if (startFragment == null) {
            return;
        }

        // A tap that is neither create nor add counts as a selection toggle only in selection
        // mode. isCreate is a long click on the new-project tile without the zone flag, and
        // isAddSnapshot is the zone flag without a long click.
        boolean isLongClickSnapshot = (AppState.INSTANCE.getActivity().isMapListSelectedMode()) && !isLongClickNew && !isAddPlusZone;

        final boolean isCreate = isLongClickNew && !isAddPlusZone;
        boolean isAddSnapshot = !isLongClickNew && isAddPlusZone;

        if (isCreate && (AppState.INSTANCE.getActivity().isRateQueryEnabled())
                && AppState.INSTANCE.getActivity().isFeedbackDialogDue("onProjectClick")) {
            final DataFeedback dataFeedback = AppState.INSTANCE.getSettings().getFeedbackCount();
            int appStartCount = AppState.INSTANCE.getSettings().getAppStartCountTotal();

            DataFeedback.DataPart dataPart = dataFeedback.getNewProject();

            String dataDebugPart = "-------S check window " +
                    "dataPart.countRun = " + dataPart.countRun +
                    ", appStartCount = " + appStartCount +
                    ", dataPart.currentSession = " + dataPart.currentSession +
                    ", dataPart.countRun = " + dataPart.countRun;
            AppState.INSTANCE.getActivity().rateDebug(dataDebugPart);

            // The feedback prompt replaces project creation when the counter shows exactly one run
            // in the current session, or two or more runs. For example countRun 1, appStartCount 7
            // and currentSession 7 shows the prompt and returns without creating anything.
            if ((((dataPart.countRun == 1) && (appStartCount == dataPart.currentSession)) || (dataPart.countRun >= 2))
            ) {
                final DataFeedback.DataPart dataFeedbackFinal = dataPart;

                AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppState.INSTANCE.getActivity().showAskFeedback(dataFeedback, dataFeedbackFinal);
                    }
                });

                return;
            }
        }

        // A plain tap outside selection mode opens the project information screen, passing whether
        // it was reached from the start fragment or this list.
        if (!isCreate && !isAddSnapshot && !isLongClickSnapshot) {
            setCurrentMap(map, "onProjectClick projectDetail");
            AppState.INSTANCE.getActivity().showMapViewInformationFragment(startFragment.isVisible() ? "startFragment" : "mapListFragment", "onProjectClick");
            return;
        }
        // The start fragment is marked busy before a dialog opens; the setCanShow setters below
        // clear it again.
        if (!AppState.INSTANCE.getActivity().isMapListSelectedMode()) {
            startFragment.setBusy(true, "onProjectClick");
        }

        removeOpenedSnackbar();
        if (isCreate) {
            AppState.INSTANCE.getActivity().logSimpleEvent("click_create_project");
            startNewProject(false, null);
        } else if (map != null) {
            if (AppState.INSTANCE.getActivity().getMapActiveTaskExecuting()) {
                return;
            }
            // In selection mode a tap flips the map's selection. Otherwise the project action
            // dialog opens only while no other dialog is open, with the map made current first.
            if (AppState.INSTANCE.getActivity().isMapListSelectedMode()) {
                ((MapAdapter) Objects.requireNonNull(recyclerView.getAdapter())).updateSelection(map, !map.getSelected());
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                if (canClickButton()) {
                    setCurrentMap(map, "onProjectClick longClick");
                    mCanShowActionDialog = false;
                    MapListProjectActionDialogFragment mapActionFragment = MapListProjectActionDialogFragment.newInstance(map, this, startFragment.isVisible() ? "startFragment" : "mapListFragment");
                    mapActionFragment.show(getParentFragmentManager(), "map_action_dialog_fragment");
                }
            }
        }
    }

    /**
     * Clears the start fragment's busy state, if it exists, passing the caller tag.
     */
    private void enableStartFragmentClicks(String whoseCall) {
        StartFragment startFragment = AppState.INSTANCE.getActivity().getStartFragment();
        if (startFragment != null) {
            startFragment.setBusy(false, whoseCall);
        }
    }

    /**
     * Each of these setters reopens one dialog gate; all except the zone and snapshot setter also
     * clear the start fragment's busy state.
     */
    public void setCanShowDialog(boolean canShowDialog) {
        mCanShowDialog = canShowDialog;
        enableStartFragmentClicks("setCanShowDialog");
    }

    public void setCanShowActionDialog(boolean canShowActionDialog) {
        mCanShowActionDialog = canShowActionDialog;
        enableStartFragmentClicks("setCanShowActionDialog");
    }

    public void setCanShowZoneSnapshotActionDialog(boolean canShowZoneSnapshotActionDialog) {
        mCanShowZoneSnapshotActionDialog = canShowZoneSnapshotActionDialog;
    }

    public void setCanShowOrderDialog(boolean canShowOrderDialog) {
        mCanShowOrderDialog = canShowOrderDialog;
        enableStartFragmentClicks("setCanShowOrderDialog");
    }

    /**
     * Logs export statistics for non-demo projects; the planning event is sent only the first time
     * per project. Export then runs as two zip passes: this one with the last flag false, and on
     * success doAnotherArchiveIntoZip runs a second pass whose file is shared. A failure in either
     * pass ends the export.
     */
    @Override
    public void doArchiveMap(final int mapID, boolean isQuality) {
        final Map pelneMex = getCurrentMap("doArchiveMap");
        if (pelneMex == null) {
            return;
        }
        if (!pelneMex.isDemoProject()) {
            if (pelneMex.isSurvey()) {
                AppState.INSTANCE.getActivity().logSimpleEvent("survey_press_export");
            } else {
                // Проверяем отправлялась ли это событие в статистику
                if (!AppState.INSTANCE.getActivity().firstEventInProjectAlreadySendedInStat(pelneMex, StatisticsEvents.planning_press_export)) {
                    AppState.INSTANCE.getActivity().logSimpleEvent("planning_press_export");
                }
            }
        }
        startExport();
        onMapDeletedProgress(0, 0, true, "doArchiveMap step #1");
        pelneMex.zip(new ZipTask.ZipProgressionListener() {
            @Override
            public void fileListAcquired() {}

            @Override
            public void onProgress(int progress) {
                onMapDeletedProgress(100, progress, false, "doArchiveMap step #2 onProgress");
            }

            @Override
            public void onZipFinished(File result) {
                doAnotherArchiveIntoZip(mapID, isQuality);
            }

            @Override
            public void onZipError() {
                stopExport();
            }

        }, isQuality, false);
    }

    /**
     * Works on the current map again, so the current map must not change between the two passes.
     * On success the zip is shared and the snapshot is shown only while the view exists; success
     * and error both end the export.
     */
    public void doAnotherArchiveIntoZip (final int mapID, boolean isQuality) {
        final Map pelneMex = getCurrentMap("doAnotherArchiveIntoZip");
        if (pelneMex == null) {
            return;
        }
        startExport();
        onMapDeletedProgress(0, 0, true, "doAnotherArchiveIntoZip step #1");
        pelneMex.zip(new ZipTask.ZipProgressionListener() {
            @Override
            public void fileListAcquired() {}

            @Override
            public void onProgress(int progress) {
                onMapDeletedProgress(100, progress, false, "doAnotherArchiveIntoZip step #2 onProgress");
            }

            @Override
            public void onZipFinished(File result) {
                String message = AppState.INSTANCE.getActivity().getString(R.string.projectActionExportPrompt);
                NewIntentInThread(result);
                if (getView() != null) {
                    AppState.INSTANCE.getActivity().showSnackbar(message, Snackbar.LENGTH_SHORT, true, true);
                }
                stopExport();
            }

            @Override
            public void onZipError() {
                stopExport();
            }
        }, isQuality, true);
    }

    /**
     * Runs 100 ms later on a Handler created on the calling thread, and does nothing if the
     * fragment is no longer attached.
     */
    public void NewIntentInThread(File result) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                String title = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.projectActionExportPrompt);
                String description = null;
                ProjectStat projectStat = AppState.INSTANCE.getActivity().getScanPointsCount(getCurrentMap("NewIntentInThread").isSurvey());
                if (projectStat != null) {
                    description = projectStat.description;
                }
                // The share subject is the project description when it is not blank, otherwise the
                // zip's file name; a description of only spaces therefore gives the file name.
                String subject = description != null ? (description.trim().length() != 0 ? description : result.getName()) : result.getName();
                Uri contentUri = FileProvider.getUriForFile(AppState.INSTANCE.getActivity(), "com.lansatec.netspotapp.fileprovider", result);
                Intent unityIntent = createIntent(title, subject, contentUri);
                Intent intentSnd = createChooserIntent(unityIntent, title);
                // Read and write access to the file's URI is granted to every package that
                // resolves the chooser intent before it starts; a missing handler shows a toast.
                for (ResolveInfo resolveInfo : AppState.INSTANCE.getActivity().getPackageManager().queryIntentActivities(intentSnd, PackageManager.MATCH_DEFAULT_ONLY)) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    AppState.INSTANCE.getActivity().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                try {
                    AppState.INSTANCE.getActivity().startActivity(intentSnd);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(AppState.INSTANCE.getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * Builds an ACTION_SEND intent for the zip with the URI in EXTRA_STREAM. setFlags replaces any
     * earlier flags with the read grant alone.
     */
    private Intent createIntent(String title, String subject, Uri contentUri) {
        Intent shareIntent = createSendIntent();
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.setType("application/zip");
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        return shareIntent;
    }

    Intent createSendIntent() {
        return new Intent(Intent.ACTION_SEND);
    }

    Intent createChooserIntent(Intent shareIntent, String title) {
        return Intent.createChooser(shareIntent, title);
    }

    public String getSearchString() {
        return searchString.trim();
    }

    /**
     * Clears the search first when asked, then lets the adapter reapply its filter and updates the
     * empty and sort panels; does nothing without a view or adapter.
     */
    public void selectMapsFromSearch(boolean turnOffSelector) {
        if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
            if (turnOffSelector) {
                setSearchString("");
            }
            ((MapAdapter) recyclerView.getAdapter()).applyMapFilter();

            setVisibleElements();
        }
    }

    @Override
    public void onStateChanged(boolean turnOffSelector) {
        selectMapsFromSearch(turnOffSelector);
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    /**
     * Receives editor results. Code 3 stores the trimmed search text. Code 1 renames the project
     * folder within its parent directory, for example .../Projects/Old to .../Projects/New, and
     * then rescans. Other codes return true without action.
     */
    @Override
    public boolean test(String operation, String oldText, String newText) {
        if (operation.equals("3")) {
            setSearchString(newText.trim());
        }
        if (operation.equals("1")) {
            Map mapForRenaming = AppState.INSTANCE.getActivity().getMapForRenaming();
            // Returns false without a map to rename, and also when a sibling folder with the new
            // name already exists, after showing the error toast.
            if (mapForRenaming == null) {
                return false;
            }
            // An unchanged name skips the rename, but the full rescan still runs.
            if (!newText.equals(oldText)) {
                boolean isFolderExists = new File(mapForRenaming.getProjectDirectory().getParent() + "/" + newText).exists();
                if (isFolderExists) {
                    String lrg = getString(R.string.projectRenameAlreadyExistsWhileRenamingError);
                    lrg = String.format(lrg, newText);

                    AppState.INSTANCE.getActivity().toastFromMainThread(lrg);

                    return false;
                }
                AppState.INSTANCE.getActivity().renameProjectOrZone(mapForRenaming, mapForRenaming.getProjectDirectory().getPath(), mapForRenaming.getProjectDirectory().getParent() + "/" + newText);
            }
            generateMapList(true, "");
        }
        return true;
    }

    /**
     * The adapter's selection count can carry two special values: -2 only stops the progress
     * display, and -1 stops it and triggers a full rescan. Otherwise each callback counts one
     * deleted map, so with 3 selected the third call stops the display. Without an adapter nothing
     * happens.
     */
    @Override
    public void onMapDeleted(String mapName) {
        if (recyclerView.getAdapter() != null) {
            int maxMapCount = ((MapAdapter) recyclerView.getAdapter()).getSelectionCount();
            if (maxMapCount == -2) {
                stopMapsDelete();
                return;
            }
            if (maxMapCount == -1) {
                stopMapsDelete();
                MapLoader.getInstance().clearAndGenerateMaps("");
                return;
            }
            mapsForDeletingCounterLocal++;
            if (mapsForDeletingCounterLocal == maxMapCount) {
                stopMapsDelete();
            }
        }
    }

    /**
     * Shared progress entry for delete, import and export, skipped while the activity finishes.
     * clearBar resets the bar to 0; otherwise the percentage is current over max, truncated, and
     * only ever moves forward. For example max 100 and current 42 shows 42, and a later 30 is
     * ignored. The panel's visibility is then synced to the bar.
     */
    @Override
    public void onMapDeletedProgress(int maxVal, int currentVal, boolean clearBar, String whoseCall) {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }

        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar pb = null;
                if (clearBar) {
                    pb = getProgressBar();
                    if (pb != null) {
                        pb.setProgress(0);
                    }
                } else {
                    int progressStatus = (int) ((currentVal / (float) maxVal) * 100);
                    pb = getProgressBar();
                    if ((pb != null) && (progressStatus > pb.getProgress())) {
                        pb.setProgress(progressStatus);
                    }
                }

                parentProgressHide(pb);
            }
        });
    }

    /**
     * Each call adds one tick within the current step: (step - 1) times width, plus ticks times
     * width over the maximum, plus 30. For example step 2, width 20, maximum 100 and tick 10 give
     * 20 + 2 + 30 = 52. Only values above the last one pushed reach the bar, and the arguments are
     * not used.
     */
    @Override
    public void onProgress(int maxRadiusValue, boolean dontUpdatePg, String stepScan, int progress) {
        progressCounterTemp++;
        float newInterval = (progressCounterCurrentStep - 1) * progressCounterStep + (float) (progressCounterTemp) * progressCounterStep / progressMaxForBar + 30;
        if (newInterval > intervalCurrent) {
            onMapDeletedProgress(100, (int) newInterval, false, "MapListFragment onProgress");
            intervalCurrent = newInterval;
        }
    }

    /**
     * Sets the tick divisor used by onProgress.
     */
    @Override
    public void setMaximalProgressValueInSeconds(int durationInSeconds) {
        progressMaxForBar = durationInSeconds;
    }

    @Override
    public void onPrepareImageForMapFinished(File svgFile, String fileName, MapGson.MapSize mapSize, String plan, long layerID) {
    }

    private void setNewProjectButton() {
    }

    @Override
    public void fakePNGCompressProgress(boolean doProgress) {
    }

    /**
     * Fixed to true, so refreshSortCaption always shows the text caption and never the arrow
     * image.
     */
    public boolean getViewModeNew() {
        return true;
    }

    @Override
    public void setMaximalProgressValueInSecondsInt(float progressMaxForBarInt) {
    }
}
