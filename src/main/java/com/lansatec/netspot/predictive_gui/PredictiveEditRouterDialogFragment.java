/*
 * Shows a bottom sheet of actions for the router under a tapped map marker and passes each action
 * back to the map fragment that opened it. The constructor takes the router and the list of
 * routers that share its spot from the marker. onViewCreated sorts that list by alias and makes
 * the first entry current, then refreshRouterData fills the labels and wires the action buttons.
 * When more than one router overlaps, tapping the top strip opens a popup of aliases; choosing one
 * swaps the current router and marker and refills the sheet. Cancelling or dismissing the sheet
 * re-enables marker dialogs on the map fragment.
 */
package com.lansatec.netspot.predictive_gui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.VisualizationOptionsFragment;
import app.dialog.BottomSheetFragment;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.menu.mapview.components.MovableMarker;
import com.lansatec.predictive.Router;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.builder.CompareToBuilder;

/**
 * The current router and its marker are mutable fields, and every action listener reads them at
 * click time, so switching routers in the popup retargets all actions without re-creating the
 * sheet.
 */
public class PredictiveEditRouterDialogFragment extends BottomSheetFragment {
    /**
     * Confirmation snackbar made by the delete action; it is kept so its Yes action can be
     * attached before it is shown.
     */
    private Snackbar snackbar = null;
    private View rootView;
    private MovableMarker movableMarker;
    private Router mRouter;
    /**
     * Null only when the no-argument constructor built the sheet, so the button handlers and close
     * handlers check it before use; onViewCreated and the popup reach it only when the overlapped
     * list exists, which only the two-argument constructor sets.
     */
    private final MapViewFragment parentFragment;
    /**
     * Routers stacked at the marker's position, taken from the marker's router; null marks a sheet
     * with no marker, and onViewCreated sorts it in place by alias.
     */
    private ArrayList<Router> overlappedRouters;
    /**
     * Visible only when more than one router overlaps; its visibility also picks the single or
     * group wording of the move and antenna labels.
     */
    private ImageView buttonOverlappedRouters;

    /**
     * The system recreates the sheet through this constructor; it has no marker, and onViewCreated
     * closes it.
     */
    public PredictiveEditRouterDialogFragment() {
        // The field is final, so this constructor must assign it; null here makes every handler
        // that checks it skip the map fragment.
        parentFragment = null;
    }

    public PredictiveEditRouterDialogFragment(MovableMarker movableMarker, MapViewFragment parentFragment) {
        this.movableMarker = movableMarker;
        this.parentFragment = parentFragment;
        // Starting router; onViewCreated replaces it with the alphabetically first overlapped
        // router whenever that list is non-empty.
        mRouter = movableMarker.getRouter();
        overlappedRouters = movableMarker.getRouter().getOverlappedRouters();
    }

    public static PredictiveEditRouterDialogFragment newInstance(MovableMarker movableMarker, MapViewFragment parentFragment) {
        return new PredictiveEditRouterDialogFragment(movableMarker, parentFragment);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_predictive_edit_router_action_dialog, container, false);
        buttonOverlappedRouters = rootView.findViewById(R.id.buttonOverlappedRouters);
        LinearLayout topRouterDialog = rootView.findViewById(R.id.router_dialogs_top);
        if (topRouterDialog!= null) {
            // The whole top strip is the trigger for switching among overlapped routers.
            topRouterDialog.setOnClickListener(viewClickListenerOverlappedRouters);
        }
        return rootView;
    }

    View.OnClickListener viewClickListenerOverlappedRouters =
            new View.OnClickListener() {
                @Override
                public void onClick(View clickContentView) {
                    // With zero or one router there is nothing to choose, so the tap is ignored.
                    if (overlappedRouters.size() > 1) {
                        showPopupMenuOverlappedRouters(clickContentView);
                    }
                }
            };

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (parentFragment != null) {
            // Lets the map open another marker sheet once this one is gone; onDismiss does the
            // same so both closing paths restore it.
            parentFragment.setMarkerDialogEnabled(true);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (parentFragment != null) {
            parentFragment.setMarkerDialogEnabled(true);
        }
    }

    private void removeOpenedSnackbar() {
        // Dismisses whatever snackbar the activity holds and clears its reference, so an action
        // does not put a new message over an old one.
        Snackbar snackbar = AppState.INSTANCE.getActivity().getSnackbar();
        if (snackbar != null) {
            snackbar.dismiss();
            AppState.INSTANCE.getActivity().setNullSnackbar();
        }
    }

    private void setSwitchIcon() {
        if (mRouter != null) {
            View view = getView();
            if (view != null) {
                TextView switchButton = view.findViewById(R.id.project_action_switch);
                if (switchButton != null) {
                    // A checked router shows the off icon and the switch-off label, an unchecked
                    // one the on pair; it is called again after a toggle so the sheet follows the
                    // new state.
                    switchButton.setCompoundDrawablesWithIntrinsicBounds(mRouter.getChecked() ? R.drawable.baseline_wifi_off_24 : R.drawable.baseline_wifi_on_24, 0,0,0);
                    switchButton.setText(mRouter.getChecked() ? R.string.editRouterDialogSwitchOff : R.string.editRouterDialogSwitchOn);
                }
            }
        }
    }

    /**
     * Fills the sheet from mRouter and registers every action listener again; it runs on first
     * display and after each popup choice, and setOnClickListener replaces the earlier listeners
     * rather than adding to them.
     */
    private void refreshRouterData() {
        if (mRouter != null) {
            // For example, three overlapped routers show the indicator; a single router hides it
            // and frees its space.
            buttonOverlappedRouters.setVisibility(overlappedRouters.size() > 1?View.VISIBLE:View.GONE);
            TextView projectName = rootView.findViewById(R.id.router_alias);
            projectName.setText(mRouter.getAlias());
            TextView tvAddress = rootView.findViewById(R.id.router_ssid);
            // Second line joins the model's vendor and name with a vertical bar, so vendor V and
            // model M give "V | M".
            String ssid = mRouter.getModel().vendor + " | " + mRouter.getModel().Name;
            tvAddress.setText(ssid);
            setSwitchIcon();

            TextView openSettings = rootView.findViewById(R.id.project_action_open_settings);
            if (openSettings != null) {
                openSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (parentFragment != null) {
                            removeOpenedSnackbar();
                            // Marks the access point and current marker on the map fragment before
                            // opening settings for the router's model id, then closes the sheet.
                            parentFragment.setSelectedAccessPoint(parentFragment.getRouterInfo(movableMarker));
                            parentFragment.setCurrentMarker(movableMarker);
                            AppState.INSTANCE.getActivity().openRouterSettings("4", "", String.valueOf(mRouter.getModel().Id));
                            dismiss();
                        }
                    }
                });
            }
            TextView switchOnOff = rootView.findViewById(R.id.project_action_switch);
            if (switchOnOff != null) {
                switchOnOff.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (parentFragment != null) {
                            removeOpenedSnackbar();
                            if (mRouter != null) {
                                // The map fragment flips the router's state through the marker;
                                // the icon is refreshed before the sheet closes.
                                parentFragment.toggleRouter(movableMarker);
                                setSwitchIcon();
                            }
                            dismiss();

                        }
                    }
                });
            }
            TextView moveRouter = rootView.findViewById(R.id.project_action_move_router);
            if (moveRouter != null) {
                // Reads the indicator's visibility, which this method set just above from the
                // overlapped count, so that step must stay before this one.
                String text = (String) (buttonOverlappedRouters.getVisibility() == View.VISIBLE?
                        AppState.INSTANCE.getActivity().getResources().getText(R.string.editRouterDialogMoveRouterGroup) :
                        AppState.INSTANCE.getActivity().getResources().getText(R.string.editRouterDialogMoveRouter));
                moveRouter.setText(text);
                moveRouter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the sheet first, then shows an instruction snackbar; no move is
                        // made here.
                        dismiss();
                        AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.editRouterDialogMoveRouterText)), 10000, true, false);

                    }
                });
            }
            TextView changeAntennaOrientation = rootView.findViewById(R.id.project_action_change_antenna_orientation);
            if (changeAntennaOrientation != null) {
                // Shown only for routers whose direction type is 1; the label still uses group
                // wording when several routers overlap.
                changeAntennaOrientation.setVisibility(mRouter.getDirectionType() == 1?View.VISIBLE:View.GONE);
                String text = (String) (buttonOverlappedRouters.getVisibility() == View.VISIBLE?
                        AppState.INSTANCE.getActivity().getResources().getText(R.string.editRouterDialogChangeAntennaCornerGroup) :
                        AppState.INSTANCE.getActivity().getResources().getText(R.string.editRouterDialogChangeAntennaCorner));
                changeAntennaOrientation.setText(text);
                changeAntennaOrientation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.editRouterDialogChangeAntennaCornerText)), 10000, true, false);

                    }
                });
            }
            TextView deleteButaddUndoRouterton = rootView.findViewById(R.id.project_action_delete);
            if (deleteButaddUndoRouterton != null) {
                deleteButaddUndoRouterton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (parentFragment != null) {
                            removeOpenedSnackbar();
                            // Confirmation is offered only while the activity reports no
                            // modification; otherwise the tap just closes the sheet.
                            if (!AppState.INSTANCE.getActivity().isModified()) {
                                snackbar = AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources()
                                        .getText(R.string.removeRouterConfirmation)), 0, false, true);
                                // The Yes action removes the router from the map, adds the marker
                                // to the scan session's undo list and updates the undo button; it
                                // runs after the sheet has closed and reads the marker field of
                                // this fragment instance.
                                snackbar.setAction(R.string.yes, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        parentFragment.deleteRouterMap(movableMarker);
                                        parentFragment.getScanSession().addUndoRouter(movableMarker);
                                        parentFragment.updateUndoButton("project_action_delete");

                                    }
                                });
                                snackbar.show();
                            }

                            // Reached whether or not a confirmation snackbar was shown.
                            dismiss();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A sheet recreated by the system has no marker to act on, so it is closed.
        if (overlappedRouters == null) {
            dismiss();
            return;
        }
        // An empty list leaves the router from the constructor in place.
        if (overlappedRouters.size() > 0) {
            // Orders routers by alias with CompareToBuilder, so the popup and the default choice
            // follow alphabetical order; aliases B, A, C become A, B, C and A becomes current.
            Collections.sort(overlappedRouters, new Comparator<Router>() {
                @Override
                public int compare(Router lhs, Router rhs) {
                    return new CompareToBuilder()
                            .append(lhs.getAlias(), rhs.getAlias())
                            .toComparison();
                }
            });
            mRouter = overlappedRouters.get(0);
            // Looks up the marker for the chosen alias so later actions act on that router's
            // marker, not necessarily on the one tapped.
            movableMarker = parentFragment.findRouterView(mRouter.getAlias());
        }
        // Runs after the sort and selection so the labels and listeners reflect the chosen router.
        refreshRouterData();
    }

    /**
     * Menu items carry only alias titles in sorted order, so a choice is mapped back to a router
     * by name.
     */
    private void showPopupMenuOverlappedRouters(View viewButton) {
        PopupMenu popup = new PopupMenu(getContext(), viewButton);
        if (overlappedRouters.size() > 0) {
            for (Router router : overlappedRouters) {
                popup.getMenu().add(router.getAlias());
            }
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Resolves the title to a router, makes its marker current on the map fragment and
                // refills the sheet without closing it.
                mRouter = getRouterByName(item.getTitle().toString());
                movableMarker = parentFragment.findRouterView(mRouter.getAlias());
                parentFragment.setCurrentMarker(movableMarker);
                refreshRouterData();
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });
        // Any exception from forcing icons is ignored so the menu still opens.
        try {
            app.router.RouterBandAdapter.forceShowMenuIcons(popup);
        } catch (Exception exception) {
        }
        popup.show();
    }

    /**
     * Returns the first router whose alias equals the name ignoring case, for example name "ap1"
     * matches alias "AP1"; with no match it returns the first listed router, and it returns null
     * only for an empty list.
     */
    private Router getRouterByName(String routerName) {
        Router result = null;
        if (overlappedRouters.size() > 0) {
            result = overlappedRouters.get(0);
            for (Router router : overlappedRouters) {
                if (router.getAlias().equalsIgnoreCase(routerName)) {
                    result = router;
                    break;
                }
            }
        }
        return result;
    }

}
