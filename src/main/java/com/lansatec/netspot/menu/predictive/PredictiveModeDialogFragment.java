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
import com.lansatec.predictive.MarkerEnum;
import com.lansatec.predictive.Wall;
import com.lansatec.predictive.WallView;
import com.lansatec.predictive.WorkDataBase;
import com.lansatec.predictive.wallCommand.CopyCommand;
import com.lansatec.predictive.wallCommand.DeleteCommand;
import com.lansatec.predictive.wallCommand.DuplicateCommand;
import com.lansatec.predictive.wallCommand.PasteCommand;
import com.lansatec.predictive.wallCommand.SettingsCommand;
import com.lansatec.predictive.wallCommand.UnjoinCommand;

import java.util.List;

/**
 * Bottom menu of wall actions for the predictive layout. Each item hands one command to the layout
 * and then closes the menu. Commands act only on selectedWalls.get(0); any other selected walls
 * are ignored.
 */
public class PredictiveModeDialogFragment extends BottomSheetFragment {
    private MapViewExtended mMapView;
    private View rootView;
    private float touchX;
    private float touchY;
    private MapListFragment parentFragment;
    private List<Wall> selectedWalls;

    private MarkerEnum markerEnum;

    private TextView unjoin;
    private TextView copy;
    private TextView paste;
    private TextView duplicate;
    private TextView settings;
    private TextView delete;

    private PredictiveModeDialogFragment(MapListFragment parentFragment, List<Wall> selectedWalls, MapViewExtended mapView,
                                         float touchX, float touchY, MarkerEnum markerEnum) {
        this.parentFragment = parentFragment;
        this.selectedWalls = selectedWalls;
        this.mMapView = mapView;
        this.touchX = touchX;
        this.touchY = touchY;
        // A null marker is treated as MIDDLE, so markerEnum is never null after construction and
        // the later markerEnum null checks always pass.
        this.markerEnum = markerEnum == null ? MarkerEnum.MIDDLE : markerEnum;
    }

    public static PredictiveModeDialogFragment newInstance(MapListFragment parentFragment, List<Wall> selectedWalls,
                                                           MapViewExtended mapView, float touchX, float touchY, MarkerEnum markerEnum) {
        return new PredictiveModeDialogFragment(parentFragment, selectedWalls, mapView, touchX, touchY, markerEnum);
    }
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Cancelling lets the parent show a dialog again. onDismiss repeats this and also resets the
     * wall state.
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
            // Undoes the ACTIVE_MENU state set in onCreateView, so the active wall waits for a
            // long tap again after the menu closes by any route.
            if (mMapView != null && mMapView.getPredictiveModel() != null && mMapView.getPredictiveModel().getPredictiveLayout() != null) {
                WallView wallViewActive = mMapView.getPredictiveModel().getPredictiveLayout().getWallViewActive();
                if (wallViewActive != null) {
                    wallViewActive.setStatusView(WallView.StatusView.WAIT_LONG_TAP);
                }
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_predictive_painting_menu_dialog, container, false);
        // The active wall stays in ACTIVE_MENU for as long as the menu is open. onDismiss is the
        // only place that resets it.
        if (mMapView != null && mMapView.getPredictiveModel() != null && mMapView.getPredictiveModel().getPredictiveLayout() != null) {
            WallView wallViewActive = mMapView.getPredictiveModel().getPredictiveLayout().getWallViewActive();
            if (wallViewActive != null) {
                wallViewActive.setStatusView(WallView.StatusView.ACTIVE_MENU);
            }
        }
        return rootView;
    }

    /**
     * An item is shown only when at least one wall is selected and the touch counted as a tap on
     * it.
     */
    private void setTextViewVisible(TextView textView, boolean viewFromTap) {
        boolean visible = false;
        if (selectedWalls != null && !selectedWalls.isEmpty() && viewFromTap) {
            visible = true;
        }
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /**
     * Unjoin also needs the first selected wall to be joined at the end the marker refers to.
     * MIDDLE needs either end joined, FIRST needs the start, and any other marker needs the end.
     */
    private void setTextViewVisibleUnjoin(TextView textView, boolean viewFromTap) {
        boolean visible = false;
        if (selectedWalls != null && !selectedWalls.isEmpty() && viewFromTap) {
            visible = true;
        }
        if (visible) {
            // The chained getters are not null-checked here. This line runs only when the
            // selection is non-empty.
            WorkDataBase.UndoRedoParamWall wallParams = mMapView.getPredictiveModel().getPredictiveLayout().getUndoPeekParamWall(selectedWalls.get(0).getIdWall());
            if (markerEnum != null) {
                if (markerEnum == MarkerEnum.MIDDLE) {
                    visible = wallParams.getIsJoinEnd() || wallParams.getIsJoinStart();
                } else if (markerEnum == MarkerEnum.FIRST) {
                    visible = wallParams.getIsJoinStart();
                } else {
                    visible = wallParams.getIsJoinEnd();
                }
            }
        }
        textView.setVisibility(visible && viewFromTap ? View.VISIBLE : View.GONE);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        // A touch on an end marker always counts as a tap. Otherwise the layout decides from the
        // touch point.
        boolean viewFromTap = markerEnum == MarkerEnum.FIRST || markerEnum == MarkerEnum.SECOND ? true :
                mMapView.getPredictiveModel().getPredictiveLayout().isViewFromTap(touchX, touchY);
        // End markers always count as tapped; only the middle is checked against the selected wall
        if (markerEnum != MarkerEnum.FIRST && markerEnum != MarkerEnum.SECOND
                && viewFromTap && selectedWalls != null && !selectedWalls.isEmpty()) {
            // This narrows the tap test to the first selected wall. It runs only if the general
            // test already passed.
            viewFromTap = mMapView.getPredictiveModel().getPredictiveLayout().isViewFromTap(touchX, touchY, selectedWalls.get(0));
        }
        unjoin = view.findViewById(R.id.unjoinMenuItem);
        setTextViewVisibleUnjoin(unjoin, viewFromTap);
        if (unjoin != null) {
            unjoin.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // The command is set only when all references are present, but the menu is
                    // dismissed either way, so a tap always closes it.
                    if (parentFragment != null && mMapView != null && selectedWalls != null && !selectedWalls.isEmpty() && markerEnum != null) {
                        mMapView.getPredictiveModel().getPredictiveLayout().setPredictiveCommand(new UnjoinCommand(selectedWalls.get(0), markerEnum));
                    }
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
                        mMapView.getPredictiveModel().getPredictiveLayout().setPredictiveCommand(new CopyCommand(selectedWalls.get(0)));
                    }
                    PredictiveModeDialogFragment.this.dismiss();
                }
            });
        }
        paste = view.findViewById(R.id.pasteMenuItem);
        // Paste ignores the selection and the tap test. It is shown only while the layout holds a
        // copied wall.
        paste.setVisibility(mMapView.getPredictiveModel().getPredictiveLayout().isCopyWall() ? View.VISIBLE : View.GONE);
        if (paste != null) {
            paste.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (parentFragment != null && mMapView != null) {
                        // The wall is pasted at the touch point captured when the menu was
                        // created, not where the menu item was tapped.
                        mMapView.getPredictiveModel().getPredictiveLayout().setPredictiveCommand(new PasteCommand(touchX, touchY));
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
                        mMapView.getPredictiveModel().getPredictiveLayout().setPredictiveCommand(new DuplicateCommand(selectedWalls.get(0)));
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
                        mMapView.getPredictiveModel().getPredictiveLayout().setPredictiveCommand(new SettingsCommand(selectedWalls.get(0)));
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
                        mMapView.getPredictiveModel().getPredictiveLayout().setPredictiveCommand(new DeleteCommand(selectedWalls.get(0)));
                    }
                    PredictiveModeDialogFragment.this.dismiss();
                }
            });
        }
    }



}
