/*
 * Shows a bottom sheet of actions for one map: its name and last-opened time at the top, then
 * rename, information, select mode, zone list, export and delete entries. Each entry first clears
 * any snackbar the activity holds, then hands the work to the parent list fragment or the
 * activity, then closes the sheet. Closing the sheet by cancel or dismiss sets the parent's flag
 * back to true so that another action dialog may open. The map and parent arrive only through the
 * constructor, so an instance rebuilt by the framework has both null and closes itself as soon as
 * its view is created.
 */
package com.lansatec.netspot.menu.maplist;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import app.dialog.BottomSheetFragment;
import com.lansatec.netspot.core.map.Map;
import com.google.android.material.snackbar.Snackbar;

public class MapListProjectActionDialogFragment extends BottomSheetFragment {

    /**
     * The map whose actions are offered; it is null when the no-argument constructor built this
     * instance.
     */
    private final Map map;
    /**
     * Passed through unchanged to the rename, information and zone list calls so those screens
     * know where to return.
     */
    private String backFragmentTag;
    /**
     * Receives the chosen action and the flag reset; every action handler does nothing while this
     * is null.
     */
    private final MapListFragment parentFragment;

    /**
     * Used by the framework when it re-creates the fragment; all three fields end up null, which
     * onViewCreated handles by dismissing.
     */
    public MapListProjectActionDialogFragment() {
        this(null, null, null);
    }

    public MapListProjectActionDialogFragment(Map map, MapListFragment parentFragment, String backFragmentTag) {
        this.map = map;
        this.parentFragment = parentFragment;
        this.backFragmentTag = backFragmentTag;
    }

    public static MapListProjectActionDialogFragment newInstance(Map map, MapListFragment parentFragment, String backFragmentTag) {
        return new MapListProjectActionDialogFragment(map, parentFragment, backFragmentTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map_list_project_action_dialog_list_dialog, container, false);
        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Sets the parent's flag back to true so a new action dialog may be shown; onDismiss does
        // the same for closes that are not cancels.
        super.onCancel(dialog);
        if (parentFragment != null)
            parentFragment.setCanShowActionDialog(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (parentFragment != null)
            parentFragment.setCanShowActionDialog(true);
    }

    private void removeOpenedSnackbar() {
        // Dismisses the activity's current snackbar, if there is one, and then asks the activity
        // to drop its reference to it, so that no message stays over the screen an action opens.
        Snackbar snackBar = AppState.INSTANCE.getActivity().getSnackbar();
        if (snackBar != null) {
            snackBar.dismiss();
            AppState.INSTANCE.getActivity().setNullSnackbar();
        }
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        if (map == null) {
            // Re-created by the framework without its map; there is nothing to show.
            dismiss();
            return;
        }

        TextView map_name = v.findViewById(R.id.map_name);
        map_name.setText(map.getName());
        TextView map_scan_status = v.findViewById(R.id.map_scan_status);
        // The second line of the header is the activity's formatted text for the time the map was
        // last opened.
        map_scan_status.setText(AppState.INSTANCE.getActivity().getLastEditTime(map.getTimeLastOpened(), true));

        TextView project_action_rename = v.findViewById(R.id.project_action_rename);
        project_action_rename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (parentFragment != null) {
                    removeOpenedSnackbar();
                    parentFragment.renameMapFromBottomSheet(map, backFragmentTag);
                    dismiss();
                }
            }
        });

        TextView project_action_information = v.findViewById(R.id.project_action_information);
        project_action_information.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (parentFragment != null) {
                    removeOpenedSnackbar();
                    // Information is opened through the activity and is not given the map, yet it
                    // still requires a non-null parent like the other entries.
                    AppState.INSTANCE.getActivity().showMapViewInformationFragment(backFragmentTag, "getProjectInformation");
                    dismiss();
                }
            }
        });

        TextView project_action_select_mode = v.findViewById(R.id.project_action_select_mode);
        // Select mode is hidden when the activity reports the start or map list state, or when the
        // map is a demo project; otherwise it is shown.
        project_action_select_mode.setVisibility((AppState.INSTANCE.getActivity().isStartOrMapList() || map.isDemoProject()) ? View.GONE : View.VISIBLE);
        project_action_select_mode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (parentFragment != null) {
                    removeOpenedSnackbar();
                    // Only switches the list into selection mode and marks this map when the list
                    // is not already in selected mode; if it is, the tap just clears the snackbar
                    // and closes the sheet.
                    if (!AppState.INSTANCE.getActivity().isMapListSelectedMode()) {
                        AppState.INSTANCE.getActivity().getMapListFragment().selectProjectsFunction();
                        AppState.INSTANCE.getActivity().getMapListFragment().onItemAction(map, false, false);
                    }
                    dismiss();
                }
            }
        });

        TextView project_action_project_information = v.findViewById(R.id.project_action_project_information);
        project_action_project_information.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (parentFragment != null) {
                    removeOpenedSnackbar();
                    parentFragment.onViewZoneList(map, backFragmentTag);
                    dismiss();
                }
            }
        });

        TextView project_action_export = v.findViewById(R.id.project_action_export);
        project_action_export.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (parentFragment != null) {
                    removeOpenedSnackbar();
                    parentFragment.exportSurveyFromBottomSheet(map);
                    dismiss();
                }
            }
        });

        TextView project_action_delete = v.findViewById(R.id.project_action_delete);
        project_action_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (parentFragment != null) {
                    removeOpenedSnackbar();
                    parentFragment.deleteMapFromBottomSheet(map, false);
                    dismiss();
                }
            }
        });

    }
}
