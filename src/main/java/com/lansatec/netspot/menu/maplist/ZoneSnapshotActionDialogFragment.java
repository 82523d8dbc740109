/*
 * Bottom sheet offering actions on one zone or one snapshot of a project: rename, edit the
 * description, open, open as a visualization, add a snapshot to a zone, and remove. A zoneID of 0
 * selects snapshot mode and any other value zone mode, which decides the labels, the visible
 * entries and the branch each handler takes. Each action is passed to the parent MapListFragment,
 * the activity's map list or map information fragment, or the database, and the sheet then closes.
 * Cancelling or dismissing tells the parent it may open another sheet. Removals ask for
 * confirmation in a snackbar that outlives the sheet.
 */
package com.lansatec.netspot.menu.maplist;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import app.dialog.BottomSheetFragment;
import com.lansatec.netspot.core.map.Map;
import app.mapinfo.MapViewInformationFragment;
import com.lansatec.netspot.util.DatabaseManager;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class ZoneSnapshotActionDialogFragment extends BottomSheetFragment {
    /**
     * All state arrives through the constructor, and with the no-argument constructor, which the
     * framework uses when it recreates a fragment, map is null and onViewCreated closes the sheet
     * at once.
     */
    private final Map map;
    private final MapListFragment parentFragment;
    private Snackbar snackbar = null;
    /**
     * Labels and visibility test zoneID == 0 while click handlers test zoneID > 0, and the two
     * tests agree for every non-negative id.
     */
    private final int zoneID;
    private final int snapID;
    private final String zoneName;
    private final String snapName;
    /**
     * Snapshot count of the zone when the sheet was built; it gates snapshot removal and is passed
     * on when a snapshot is added.
     */
    private final int snapCount;
    private final String zoneDescription;
    private final String snapDescription;
    /**
     * The two calibration values are not used here; they are only passed unchanged to addSnapshot.
     */
    float px2centimeterRatioFromDB;
    float scanDiameterCm;

    public static ZoneSnapshotActionDialogFragment newInstance(Map map, MapListFragment fragment, int zoneID, int snapID, String zoneName, String snapName, int snapCount, String zoneDescription, String snapDescription, float px2centimeterRatioFromDB, float scanDiameterCm) {
        return new ZoneSnapshotActionDialogFragment(map, fragment, zoneID, snapID, zoneName, snapName, snapCount, zoneDescription, snapDescription, px2centimeterRatioFromDB, scanDiameterCm);
    }

    public ZoneSnapshotActionDialogFragment() {
        // Passes nulls and zeros, so an instance made this way always has a null map and dismisses
        // itself in onViewCreated.
        this(null, null, 0, 0, null, null, 0, null, null, 0f, 0f);
    }

    public ZoneSnapshotActionDialogFragment(Map map, MapListFragment fragment, int zoneID, int snapID, String zoneName, String snapName, int snapCount, String zoneDescription, String snapDescription, float px2centimeterRatioFromDB, float scanDiameterCm) {
        this.map = map;
        this.parentFragment = fragment;
        this.zoneID = zoneID;
        this.snapID = snapID;
        this.zoneName = zoneName;
        this.snapName = snapName;
        this.snapCount = snapCount;
        this.zoneDescription = zoneDescription;
        this.snapDescription = snapDescription;
        this.px2centimeterRatioFromDB = px2centimeterRatioFromDB;
        this.scanDiameterCm = scanDiameterCm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_zone_snapshot_action_dialog, container, false);

        return v;
    }

    /**
     * Both cancel and dismiss restore the parent's flag, so whichever way the sheet closes, the
     * next request can open a new one.
     */
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (parentFragment != null) {
            parentFragment.setCanShowZoneSnapshotActionDialog(true);
        }
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (parentFragment != null) {
            parentFragment.setCanShowZoneSnapshotActionDialog(true);
        }
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a map no action can work, so the sheet closes before any view is filled in.
        if (map == null) {
            dismiss();
            return;
        }
        String projectName;
        // The title is the sanitized snapshot name in snapshot mode and the sanitized zone name in
        // zone mode.
        if (this.zoneID == 0) {
            projectName = MiscUtils.sanitizeFileName(snapName, true);
        } else {
            projectName = MiscUtils.sanitizeFileName(zoneName, true);
        }
        ((TextView) view.findViewById(R.id.map_name)).setText(projectName);
        // The last-opened time is looked up by snapID in both modes, and its row is hidden when
        // the lookup returns null.
        Date timeLastOpened = AppState.INSTANCE.getActivity().getSnapshotTimeLastOpenedFromDB(this.snapID);
        if (timeLastOpened != null) {
            String timeLastOpenedCaptionText = AppState.INSTANCE.getActivity().getLastEditTime(timeLastOpened, true);
            ((TextView) view.findViewById(R.id.map_scan_status)).setText(timeLastOpenedCaptionText);
        } else {
            ((TextView) view.findViewById(R.id.map_scan_status)).setVisibility(View.GONE);
        }

        TextView renameZoneCaption = view.findViewById(R.id.zone_snapshot_action_rename);
        renameZoneCaption.setText((zoneID == 0) ? R.string.zoneSnapshotDialogItemRenameSnapshot : R.string.zoneSnapshotDialogItemRenameZone);
        renameZoneCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zone mode renames by zone name and snapshot mode by snapshot name; without a
                // parent fragment the click does nothing and the sheet stays open.
                if (parentFragment != null) {
                    if (zoneID > 0) {
                        if(parentFragment != null) {
                            parentFragment.renameZoneFromBottomSheet(map, zoneName);
                        }
                    } else {
                        parentFragment.renameSnapshotFromBottomSheet(map, snapName);
                    }
                    dismiss();
                }
            }
        });

        TextView changeZoneDescription = view.findViewById(R.id.zone_snapshot_action_description);
        changeZoneDescription.setText((zoneID == 0) ? R.string.projectInformationSnapshotDescriptionCaption : R.string.projectInformationZoneDescriptionCaption);
        changeZoneDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same branching as rename, passing the current description so the editor can
                // start from it.
                if (parentFragment != null) {
                    if (zoneID > 0) {
                        if(parentFragment != null) {
                            parentFragment.changeZoneDescriptionFromBottomSheet(map, zoneDescription);
                        }
                    } else {
                        parentFragment.changeSnapshotDescriptionFromBottomSheet(map, snapDescription);
                    }
                    dismiss();
                }
            }
        });

        TextView dublicateZone = view.findViewById(R.id.zone_snapshot_action_dublicate);
        // Always hidden, so its listener cannot be reached from this layout.
        dublicateZone.setVisibility(View.GONE);
        dublicateZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parentFragment != null) {
                    AppState.INSTANCE.getActivity().toastFromMainThread("дублирования зон и снепшотов пока нет");
                    dismiss();
                }
            }
        });

        TextView showSnapshot = view.findViewById(R.id.zone_snapshot_action_open);
        showSnapshot.setText(R.string.zoneSnapshotDialogItemOpenSnapshot);
        showSnapshot.setVisibility((zoneID == 0) ? View.VISIBLE : View.GONE);
        showSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parentFragment != null) {
                    // Opening goes through the activity's current map list fragment rather than
                    // parentFragment; the third argument is false here and true for the
                    // visualization entry.
                    MapListFragment mlf= AppState.INSTANCE.getActivity().getMapListFragment();
                    if (mlf != null) {
                        mlf.openSnapshot(map, snapID, false, "mapInformationFragment");
                    }
                    dismiss();
                }
            }
        });

        // The divider takes the visibility of the open entry, so it appears only in snapshot mode.
        view.findViewById(R.id.zone_snapshot_divider).setVisibility(showSnapshot.getVisibility());

        TextView showSnapshotVisualization = view.findViewById(R.id.zone_snapshot_action_visualization);
        // The && short-circuits, so checkStoredReadyForVisualization runs only in snapshot mode.
        boolean readyForVisualization = zoneID == 0 && map.checkStoredReadyForVisualization(snapID);
        showSnapshotVisualization.setVisibility(readyForVisualization ? View.VISIBLE : View.GONE);
        showSnapshotVisualization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parentFragment != null) {
                    MapListFragment mlf= AppState.INSTANCE.getActivity().getMapListFragment();
                    if (mlf != null) {
                        mlf.openSnapshot(map, snapID, true, "mapInformationFragment");
                    }
                    dismiss();
                }
            }
        });

        TextView addSnapshotZone = view.findViewById(R.id.zone_snapshot_action_add_snapshot);
        // Adding a snapshot is offered only for zones, the inverse of the open entry.
        addSnapshotZone.setVisibility((zoneID == 0) ? View.GONE :  View.VISIBLE);
        addSnapshotZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parentFragment != null) {
                    MapViewInformationFragment mvif= AppState.INSTANCE.getActivity().getMapInformationFragment();
                    if (mvif != null) {
                        // Passes the project name, the zone's snapshot count, the zone id and
                        // name, and the two calibration values.
                        mvif.addSnapshot(map.getName(), snapCount, zoneID, zoneName, px2centimeterRatioFromDB, scanDiameterCm);
                    }
                    dismiss();
                }
            }
        });

        TextView deleteZoneSnapshot = view.findViewById(R.id.zone_snapshot_action_remove);
        deleteZoneSnapshot.setText((zoneID == 0) ? R.string.zoneSnapshotDialogItemSnapshotRemove : R.string.zoneSnapshotDialogItemZoneRemove);
        deleteZoneSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (parentFragment != null) {
                    if (zoneID > 0) {
                        // The first tap only shows a confirmation snackbar; nothing is removed
                        // until its Yes action runs.
                        snackbar = AppState.INSTANCE.getActivity().showSnackbar(
                                String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.removeZoneConfirmation)),
                                Snackbar.LENGTH_LONG, false, true);
                        snackbar.setAction(R.string.yes, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MapListFragment mlf= AppState.INSTANCE.getActivity().getMapListFragment();
                                if (mlf != null) {
                                    // Refuses to remove the last remaining zone, and both the zone
                                    // count and the folder path come from the activity's current
                                    // map rather than from map.
                                    if (AppState.INSTANCE.getActivity().getCurrentMap("zone_snapshot_action_remove step #1").getSurveyProject().getZoneCount() > 1) {
                                        // Example: a config file at P/ZoneA/config has P as its
                                        // grandparent, so the zone path becomes P plus the
                                        // separator plus zoneName.
                                        String zonePath = AppState.INSTANCE.getActivity().getCurrentMap("zone_snapshot_action_remove step #2").getConfigFile().getParentFile().getParentFile().getPath() + File.separator + zoneName;
                                        // Steps run in this order: the map list forgets the
                                        // folder, then the database drops the zone, then the
                                        // project's timestamps are set.
                                        mlf.fakeDeleteMap(zonePath);
                                        AppState.INSTANCE.getActivity().removeZoneFromDB(zonePath);
                                        Date timeModified = Calendar.getInstance().getTime();
                                        // Both timestamp arguments receive the same current time.
                                        AppState.INSTANCE.getActivity().updateTimeModifiedForProject(map, null, timeModified, timeModified, "удаляем зону");
                                    } else {
                                        AppState.INSTANCE.getActivity().showSnackbar(
                                                String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.cannotDeleteOnlyOneZone)),
                                                Snackbar.LENGTH_LONG, true, true);
                                    }
                                }
                            }
                        });
                        snackbar.show();
                    } else {
                        snackbar = AppState.INSTANCE.getActivity().showSnackbar(
                                String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.removeSnapshotConfirmation)),
                                Snackbar.LENGTH_LONG, false, true);
                        snackbar.setAction(R.string.yes, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //
                                // Remove Snapshot ONLY if there is more than 1 snapshot in the zone
                                //
                                if (snapCount > 1) {
                                    // openDatabase is paired with closeDatabase below; when it
                                    // returns null, nothing is deleted and no message is shown.
                                    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                                    if (db != null) {
                                        String whereClause = "_id=?";
                                        String[] whereArgs = new String[]{String.valueOf(snapID)};
                                        // The snapshot row is deleted by _id, and for survey maps
                                        // its ActiveScans rows are deleted by SnapId using the
                                        // same argument array.
                                        db.delete("Snapshots", whereClause, whereArgs);
                                        if (map.isSurvey()) {
                                            String whereClause2 = "SnapId=?";
                                            db.delete("ActiveScans", whereClause2, whereArgs);
                                        }
                                        // The database is closed before the timestamps and zone
                                        // list are updated.
                                        DatabaseManager.getInstance().closeDatabase();
                                        Date timeModified = Calendar.getInstance().getTime();
                                        AppState.INSTANCE.getActivity().updateTimeModifiedForProject(map, null, timeModified, timeModified, "удаляем снепшот");
                                        MapViewInformationFragment mvif = AppState.INSTANCE.getActivity().getMapInformationFragment();
                                        if (mvif != null) {
                                            // Refreshes the zone list of the map information
                                            // fragment, when one exists, so the removed snapshot
                                            // disappears.
                                            AppState.INSTANCE.getActivity().updateMapZonesFragmentAdapter(mvif, "удаляем снепшот");
                                        }
                                    }
                                }
                                else
                                {
                                    // Cannot delete Snapshot
                                    AppState.INSTANCE.getActivity().showSnackbar(
                                            String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.cannotDeleteOnlyOneSnapsot)),
                                            Snackbar.LENGTH_LONG, true, true);
                                }
                            }
                        });
                        snackbar.show();
                    }
                    // The sheet closes right after the snackbar appears, and the Yes handlers use
                    // only captured fields and the activity, so they still run after it is gone.
                    dismiss();
                }
            }
        });

    }

}
