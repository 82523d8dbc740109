/*
 * Dialog for a router marker on the map that shows the router and its sibling access points and
 * offers floor, lock, info, calibrate and delete actions. The constructor takes the marker's
 * router and its siblings. onCreateView inflates the layout and wires the vendor selector.
 * onViewCreated sorts the siblings by name, switches to the first one and binds the views.
 * Choosing a sibling from the popup menu replaces router and host, makes that zone current and
 * binds again. Cancelling or dismissing re-enables marker dialogs on the map view.
 */
package app.ui;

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

import app.dialog.BaseDialog;
import app.resources.ResourceIds;
import app.resources.ResourceIdsA;
import app.resources.ResourceIdsD;
import app.resources.ViewIds;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.VisualizationOptionsFragment;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.predictive.AccessPoint;
import com.google.android.material.snackbar.Snackbar;

import map.MapMarker;
import util.CompareChain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ModelSelectDialog extends BaseDialog {

    /**
     * Marker the actions apply to; replaced after sorting and whenever another sibling is chosen.
     */
    private MapMarker host;
    /**
     * Siblings from the router's getSiblings, sorted by name in onViewCreated; the size decides
     * whether the logo and selector menu are active.
     */
    private ArrayList models;
    /**
     * Confirmation snackbar from the delete button, kept so its action can be attached before it
     * is shown.
     */
    private Snackbar  snackbar = null;
    private View contentView;
    private ImageView logo;

    private final MapViewFragment mapView;
    private AccessPoint router;

    public ModelSelectDialog(MapMarker Host, MapViewFragment MapView)
    {
        host = Host;
        mapView = MapView;
        router = Host.getRouter();
        models = Host.getRouter().getSiblings();
    }

    /**
     * Returns the first sibling whose name matches case-insensitively, else the first sibling, or
     * null if there are none; with siblings "A" and "B", name "c" gives "A".
     */
    private AccessPoint findModel(String name)
    {
        AccessPoint result = null;
        if(models.size()>0)
            result = (AccessPoint) models.get(0);
        for( AccessPoint item: (ArrayList<AccessPoint>) models)
        {
            if(item.getName().equalsIgnoreCase(name))
            {
                result = item;
                break;
            }
        }
        return result;
    }

    public static ModelSelectDialog newInstance(MapMarker Host, MapViewFragment MapView)
    {
        ModelSelectDialog result = new ModelSelectDialog(Host,MapView);

        return result;
    }

    /**
     * Does nothing without a router; relies on contentView and logo from onCreateView, so it must
     * run after the view is created.
     */
    private void bindViews() {
        if(router == null)
        {
            return;
        }

        // Logo shows only with two or more siblings, and its visibility then picks the on/off and
        // calibrate labels below.
        logo.setVisibility( (models.size() > 1) ? View.VISIBLE:View.GONE);

        //тип и имя редактируемого устройства.
        ((TextView) contentView.findViewById(ViewIds.routerName)).setText(router.getName());

        ((TextView) contentView.findViewById(ViewIds.vendorModelInfo)).setText(router.getModelInfo().vendor + " | " + router.getModelInfo().Name);

        // Finds the button through getView, which is already set when onViewCreated calls
        // bindViews.
        updateToggleIcon();


        TextView floorButton = contentView.findViewById(ViewIds.floorButton);
        if (floorButton != null) {
            floorButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(@androidx.annotation.NonNull View v)
                {
                // Closes any open snackbar, then moves the map to this router's predictive floor,
                // logs the model id and closes the dialog.
                if(mapView !=null)
                    {
                        dismissSnackbar();
                    mapView.setPredictiveFloor(router);
                        AppState.INSTANCE.getActivity().logEvent("4", "", String.valueOf(router.getModelInfo().Id));
                    dismiss();
                    }
                }
            });
        }


        TextView toggleButton = contentView.findViewById(ViewIds.toggleButton);
        if (toggleButton != null) {
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(@androidx.annotation.NonNull View v)
                {
                    if(mapView != null)
                    {
                        dismissSnackbar();
                        if(router != null)
                        {
                            // Toggles the marker through the map, then refreshes the lock icon and
                            // label from router.isLocked before closing.
                            mapView.toggleRouter(host);
                            updateToggleIcon();
                        }
                        dismiss();
                    }
                }
            });
        }

        TextView infoButton = contentView.findViewById(ViewIds.infoButton);
        if (infoButton != null) {
            // Reads on when the logo is visible, that is with more than one sibling, and off
            // otherwise.
            infoButton.setText((logo.getVisibility() == View.VISIBLE ? (String) AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.labelOn) : (String) AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.labelOff)));
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(@androidx.annotation.NonNull View v)
                {


                    // Closes the dialog first, then shows a fixed message through the activity's
                    // snackbar.
                    dismiss();
                    AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.messageLabelChanged)), 10000, true, false);

                }
            });
        }

        TextView calibrateButton = contentView.findViewById(ViewIds.calibrateButton);
        if (calibrateButton != null) {
            // Shown only for routers whose getKind returns 1.
            calibrateButton.setVisibility(router.getKind() == 1 ? View.VISIBLE:View.GONE);
            calibrateButton.setText((logo.getVisibility() == View.VISIBLE ? (String) AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.labelCalibrateStop) : (String) AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.labelCalibrateStart)));
            calibrateButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(@androidx.annotation.NonNull View v)
                {
                    dismiss();
                    AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.messageCalibrate)), 10000, true, false);

                }
            });
        }

        TextView deleteButton = contentView.findViewById(ViewIds.deleteButton);
        if (deleteButton != null)
        {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(@androidx.annotation.NonNull View v)
                {
                    if(mapView !=null)
                    {
                        dismissSnackbar();
                        // While the activity is scanning, nothing is removed and the dialog just
                        // closes. Otherwise a snackbar asks for confirmation, and only its action
                        // removes the marker from the map and the marker manager and updates the
                        // undo button.
                        if (!AppState.INSTANCE.getActivity().isScanning()) {

                            snackbar = AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(ResourceIdsD.messageConfirmDelete)), 0, false, true);
                            // Removal lives in the action, so a snackbar dismissed without a tap
                            // leaves the router on the map.
                            snackbar.setAction(ResourceIdsD.labelUndo, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mapView.removeRouterMarker(host);
                                    mapView.getMarkerManager().remove(host);
                                    mapView.updateUndoButton("project_action_delete");
                                }
                            });
                            snackbar.show();
                        }
                        dismiss();
                    }
                }
            });
        }
    }


    /**
     * Dismisses the activity's current snackbar, if any, and clears the activity's reference to
     * it.
     */
    private void dismissSnackbar()
    {
        Snackbar tmp = AppState.INSTANCE.getActivity().getSnackbar();
        if (tmp != null) {
            tmp.dismiss();
            AppState.INSTANCE.getActivity().setNullSnackbar();
        }
    }

    /**
     * Does nothing before the view exists or without a router; the icon shows the locked state,
     * while the label names the opposite action.
     */
    private void updateToggleIcon()
    {
        if(router!= null)
        {
            View root = getView();
            if(root != null) {
                TextView toggleButton = root.findViewById(ViewIds.toggleButton);
                if (toggleButton != null) {
                    toggleButton.setCompoundDrawablesWithIntrinsicBounds(router.isLocked() ? ResourceIds.iconLocked : ResourceIds.iconUnlocked, 0, 0, 0);
                    toggleButton.setText(router.isLocked() ? ResourceIdsD.labelUnlock : ResourceIdsD.labelLock);
                }
            }
        }
    }

    /**
     * Adds one menu entry per sibling name; a pick is resolved back by name, so duplicate names
     * resolve to the first such sibling in sorted order.
     */
    private void showVendorMenu(View v) {
        PopupMenu popup = new PopupMenu(getContext(), v);

        if (models.size()> 0)
        {
            for (AccessPoint model:(ArrayList<AccessPoint>) models)
            {
                popup.getMenu().add(model.getName());
            }
        }



        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                router = findModel(item.getTitle().toString());

                // Looks up the marker again by the chosen router's name, so setCurrentZone and
                // later actions use that sibling's marker.
                host = mapView.findRouterView(router.getName());
                mapView.setCurrentZone(host);
                bindViews();
                return true;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            // Respond to popup being dismissed.
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });
        // Exceptions from forcing icons are ignored so the menu is still shown.
        try {
            VisualizationOptionsFragment.forceShowIcons(popup);
        }
        catch (Exception ex)
        {

        }

        popup.show();

    }


    @Override
    public void onCancel(@androidx.annotation.NonNull DialogInterface di) {
        super.onCancel(di);
        // Re-enables marker dialogs on the map when the dialog is cancelled.
        if (mapView != null) {
            mapView.setMarkerDialogEnabled(true);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @androidx.annotation.Nullable
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsA.modelSelectLayout, container, false);
        contentView = view;
        logo = contentView.findViewById(ViewIds.modelLogo);

        Object btnItem = (LinearLayout)contentView.findViewById(ViewIds.vendorSelector);
        if (btnItem != null) {
            ((LinearLayout)btnItem).setOnClickListener(clickListener);
        }
        return view;
    }
    /**
     * Initialised before the constructor body runs, but it reads models only on click, after the
     * constructor has set them.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(models.size()>1)
                showVendorMenu(v);
        }
    };

    @Override
    public void onDismiss(@androidx.annotation.NonNull DialogInterface di) {
        super.onDismiss(di);
        // Re-enables marker dialogs on the map on every dismissal.
        if (mapView != null) {
            mapView.setMarkerDialogEnabled(true);
        }

    }

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {

        // Sorting and taking the first entry means the dialog opens on the first sibling by name,
        // not necessarily the marker it was opened for; with no siblings the constructor's router
        // is kept.
        if (models.size()> 0) {
            Collections.sort(models, new Comparator<AccessPoint>() {
                public int compareItems(AccessPoint lhs, AccessPoint rhs) {
                    return new CompareChain()
                            .compareString(lhs.getName(), rhs.getName())
                            .result();
                }

                @Override
                public int compare(AccessPoint a, AccessPoint b) {
                    return compareItems(a,b);
                }

            });

            router = (AccessPoint) models.get(0);
            host = mapView.findRouterView(router.getName());
        }

        bindViews();
    }


}
