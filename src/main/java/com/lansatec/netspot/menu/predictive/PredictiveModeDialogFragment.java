/*
 * Shows a bottom-sheet context menu for a wall in the predictive plan. It is opened at a touch
 * point with the selected walls and a marker that tells whether the wall's middle or one of its
 * ends was touched. onViewCreated uses the touch and the selection to decide which items appear.
 * Each item's click passes one command object for the first selected wall to the plan view through
 * setPredictiveCommand, then dismisses the menu. While the menu is open the active wall view is
 * held in ACTIVE_MENU status; on dismiss it goes back to WAIT_LONG_TAP and the parent fragment may
 * show a dialog again.
 */
package com.lansatec.netspot.menu.predictive;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansatec.netspot.R;
import app.dialog.BottomSheetFragment;
import com.lansatec.netspot.menu.maplist.MapListFragment;
import com.lansatec.netspot.menu.mapview.MapViewExtended;
import com.lansatec.predictive.MarkerType;
import com.lansatec.predictive.WallSegment;
import com.lansatec.predictive.WallView;
import com.lansatec.predictive.WallPlanDatabase;
import app.command.CopyWallCommand;
import app.command.ResetModelCommand;
import app.command.OverlayCommand;
import app.command.OffsetCommand;
import app.command.ModelOverlayCommand;
import app.command.LayerCommand;

import java.util.List;

public class PredictiveModeDialogFragment extends BottomSheetFragment {
    private MapViewExtended mMapView;
    private View rootView;
    private float touchX;
    private float touchY;
    private MapListFragment parentFragment;
    private List<WallSegment> selectedWalls;

    /**
     * Which part of the wall the menu was opened on; the constructor turns a null argument into
     * MIDDLE.
     */
    private MarkerType markerEnum;

    private TextView unjoin;
    private TextView copy;
    private TextView paste;
    private TextView duplicate;
    private TextView settings;
    private TextView delete;

    private PredictiveModeDialogFragment(MapListFragment parentFragment, List<WallSegment> selectedWalls, MapViewExtended mapView,
                                         float touchX, float touchY, MarkerType markerEnum) {
        this.parentFragment = parentFragment;
        this.selectedWalls = selectedWalls;
        this.mMapView = mapView;
        this.touchX = touchX;
        this.touchY = touchY;
        // A null marker is treated as a touch on the wall's middle, so the tap test in
        // onViewCreated runs against the plan view.
        this.markerEnum = markerEnum == null ? MarkerType.MIDDLE : markerEnum;
    }

    public static PredictiveModeDialogFragment newInstance(MapListFragment parentFragment, List<WallSegment> selectedWalls,
                                                           MapViewExtended mapView, float touchX, float touchY, MarkerType markerEnum) {
        return new PredictiveModeDialogFragment(parentFragment, selectedWalls, mapView, touchX, touchY, markerEnum);
    }
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Lets the parent list open another dialog once this menu is cancelled.
     */
    @Override public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (parentFragment != null) {
            parentFragment.setCanShowDialog(true);
        }
    }
    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (parentFragment != null) {
            parentFragment.setCanShowDialog(true);
            // Each link of the model chain may be null, so each is checked before the active wall
            // is reset. The reset ends the ACTIVE_MENU status set in onCreateView so the wall
            // waits for a long tap again. It only happens when a parent fragment was given.
            if (mMapView != null && mMapView.getPredictiveModel() != null && mMapView.getPredictiveModel().getPlanView() != null) {
                WallView wallViewActive = mMapView.getPredictiveModel().getPlanView().getWallViewActive();
                if (wallViewActive != null) {
                    wallViewActive.setStatusView(WallView.TouchStatus.WAIT_LONG_TAP);
                }
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_predictive_painting_menu_dialog, container, false);
        if (mMapView != null && mMapView.getPredictiveModel() != null && mMapView.getPredictiveModel().getPlanView() != null) {
            WallView wallViewActive = mMapView.getPredictiveModel().getPlanView().getWallViewActive();
            if (wallViewActive != null) {
                wallViewActive.setStatusView(WallView.TouchStatus.ACTIVE_MENU);
            }
        }
        return rootView;
    }

    /**
     * An item is shown only when at least one wall is selected and the touch counts as a tap on
     * it; otherwise it is GONE and takes no space.
     */
    private void setTextViewVisible(TextView textView, boolean viewFromTap) {
        boolean visible = false;
        if (selectedWalls != null && !selectedWalls.isEmpty() && viewFromTap) {
            visible = true;
        }
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /**
     * Same gate as setTextViewVisible, then narrowed by the neighbours recorded in the first
     * selected wall's history snapshot. MIDDLE needs neighbours at either end, FIRST needs start
     * neighbours, and any other marker needs end neighbours. Example: a FIRST marker on a wall
     * joined only at its end hides the item.
     */
    private void setTextViewVisibleUnjoin(TextView textView, boolean viewFromTap) {
        boolean visible = false;
        if (selectedWalls != null && !selectedWalls.isEmpty() && viewFromTap) {
            visible = true;
        }
        if (visible) {
            WallPlanDatabase.WallSnapshot wallParams = mMapView.getPredictiveModel().getPlanView().getHistoryItem(selectedWalls.get(0).getUniqueId());
            if (markerEnum != null) {
                if (markerEnum == MarkerType.MIDDLE) {
                    visible = wallParams.hasEndNeighbors() || wallParams.hasStartNeighbors();
                } else if (markerEnum == MarkerType.FIRST) {
                    visible = wallParams.hasStartNeighbors();
                } else {
                    visible = wallParams.hasEndNeighbors();
                }
            }
        }
        textView.setVisibility(visible && viewFromTap ? View.VISIBLE : View.GONE);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        // Touches on an end marker always count as a tap; a middle touch counts only if the plan
        // view has a wall at the touch coordinates.
        boolean viewFromTap = markerEnum == MarkerType.FIRST || markerEnum == MarkerType.SECOND ? true :
                mMapView.getPredictiveModel().getPlanView().hasWallAt(touchX, touchY);
        // End markers always count as tapped; only the middle is checked against the selected wall
        if (markerEnum != MarkerType.FIRST && markerEnum != MarkerType.SECOND
                && viewFromTap && selectedWalls != null && !selectedWalls.isEmpty()) {
            // Runs only when the first test passed, so for a middle touch both hasWallAt and
            // isPointOnOtherWall must be true to show the wall items.
            viewFromTap = mMapView.getPredictiveModel().getPlanView().isPointOnOtherWall(touchX, touchY, selectedWalls.get(0));
        }
        unjoin = view.findViewById(R.id.unjoinMenuItem);
        setTextViewVisibleUnjoin(unjoin, viewFromTap);
        if (unjoin != null) {
            unjoin.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (parentFragment != null && mMapView != null && selectedWalls != null && !selectedWalls.isEmpty() && markerEnum != null) {
                        // The command carries both the wall and the marker, so the plan view knows
                        // which end, or both, to split.
                        mMapView.getPredictiveModel().getPlanView().setPredictiveCommand(new LayerCommand(selectedWalls.get(0), markerEnum));
                    }
                    // Dismissal happens even when the guard fails, so the menu always closes and
                    // onDismiss restores the wall's touch status.
                    PredictiveModeDialogFragment.this.dismiss();
                }
            });
        }

        copy = view.findViewById(R.id.copyMenuItem);
        setTextViewVisible(copy, viewFromTap);
        if (copy != null) {
            copy.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (parentFragment != null && mMapView != null && selectedWalls != null && !selectedWalls.isEmpty()) {
                        mMapView.getPredictiveModel().getPlanView().setPredictiveCommand(new CopyWallCommand(selectedWalls.get(0)));
                    }
                    PredictiveModeDialogFragment.this.dismiss();
                }
            });
        }
        paste = view.findViewById(R.id.pasteMenuItem);
        // Paste visibility ignores the tap test and the selection; it depends only on whether the
        // plan view holds a selected wall.
        paste.setVisibility(mMapView.getPredictiveModel().getPlanView().hasSelectedWall() ? View.VISIBLE : View.GONE);
        if (paste != null) {
            paste.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (parentFragment != null && mMapView != null) {
                        // The offset uses the touch coordinates the menu was opened with, so the
                        // paste lands where the user pressed.
                        mMapView.getPredictiveModel().getPlanView().setPredictiveCommand(new OffsetCommand(touchX, touchY));
                    }
                    PredictiveModeDialogFragment.this.dismiss();
                }
            });
        }
        duplicate = view.findViewById(R.id.duplicateMenuItem);
        setTextViewVisible(duplicate, viewFromTap);
        if (duplicate != null) {
            duplicate.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (parentFragment != null && mMapView != null && selectedWalls != null && !selectedWalls.isEmpty()) {
                        // Like every other wall item, only the first selected wall is passed on,
                        // even if more are selected.
                        mMapView.getPredictiveModel().getPlanView().setPredictiveCommand(new OverlayCommand(selectedWalls.get(0)));
                    }
                    PredictiveModeDialogFragment.this.dismiss();
                }
            });
        }
        settings = view.findViewById(R.id.settingsMenuItem);
        setTextViewVisible(settings, viewFromTap);
        if (settings != null) {
            settings.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (parentFragment != null && mMapView != null && selectedWalls != null && !selectedWalls.isEmpty()) {
                        mMapView.getPredictiveModel().getPlanView().setPredictiveCommand(new ModelOverlayCommand(selectedWalls.get(0)));
                    }
                    PredictiveModeDialogFragment.this.dismiss();
                }
            });
        }
        delete = view.findViewById(R.id.deleteMenuItem);
        setTextViewVisible(delete, viewFromTap);
        if (delete != null) {
            delete.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (parentFragment != null && mMapView != null && selectedWalls != null && !selectedWalls.isEmpty()) {
                        // The delete item hands the wall to a ResetModelCommand; all the removal
                        // work is left to the plan view that receives it.
                        mMapView.getPredictiveModel().getPlanView().setPredictiveCommand(new ResetModelCommand(selectedWalls.get(0)));
                    }
                    PredictiveModeDialogFragment.this.dismiss();
                }
            });
        }
    }



}
