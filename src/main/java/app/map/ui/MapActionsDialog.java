/*
 * Bottom sheet of per-map actions: it shows the map's name and formatted last-modified time, and
 * wires six buttons to the list fragment or the activity. The map, handler and key are fixed at
 * construction, and newInstance only forwards to the constructor. Every button does nothing when
 * the handler is null. Otherwise it clears the activity's snackbar, runs its action, then closes
 * the sheet. Both cancel and dismiss pass true to setCanShowActionDialog, so the handler is told
 * however the sheet closes.
 */
package app.map.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.google.android.material.snackbar.Snackbar;

import app.dialog.BottomSheetFragment;
import app.map.model.MapData;

public class MapActionsDialog extends BottomSheetFragment {
    private final MapData map;
    private final MapListFragment actionHandler;
    /**
     * mapKey goes on to editTextFragment, openMapDetails and viewZoneList; the select, archive and
     * delete actions use only the map.
     */
    private String mapKey;

    public MapActionsDialog(MapData map, MapListFragment actionHandler, String mapKey) {
        this.map = map;
        this.actionHandler = actionHandler;
        this.mapKey = mapKey;
    }

    public static MapActionsDialog newInstance(MapData map, MapListFragment actionHandler, String mapKey) {
        return new MapActionsDialog(map, actionHandler, mapKey);
    }
    /**
     * Dismisses the snackbar held by the activity, then clears the activity's reference, so later
     * calls find null and skip; with no snackbar it does nothing.
     */
    private void dismissSnackbar()
    {
        AppState s = AppState.INSTANCE;
        Snackbar sb = s.getActivity().getSnackbar();
        if(sb != null)
        {
            sb.dismiss();
            s.getActivity().clearSnackbar();
        }
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (actionHandler != null) actionHandler.setCanShowActionDialog(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // attachToRoot is false because the fragment framework attaches the returned view, not
        // this method.
        return inflater.inflate(R.layout.map_dialog_actions, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (actionHandler != null) actionHandler.setCanShowActionDialog(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.mapCard_mapNameTV)).setText(map.getName());
        ((TextView) view.findViewById(R.id.mapCard_Info)).setText(AppState.INSTANCE.getActivity().formatDateTime(this.map.getLastModified(), true));
        view.findViewById(R.id.mapCard_EditTextLayersButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionHandler != null) {
                    dismissSnackbar();
                    actionHandler.editTextFragment(map, mapKey);
                    dismiss();
                }
            }
        });
        view.findViewById(R.id.mapCard_OpenDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionHandler != null) {
                    dismissSnackbar();
                    // Details open through the activity rather than the handler, but the button
                    // still needs a non-null handler to act.
                    AppState.INSTANCE.getActivity().openMapDetails(false, mapKey);
                    dismiss();
                }
            }
        });
        TextView selectButton = view.findViewById(R.id.mapCard_SelectHideShow);
        // Shown only when the activity is not already in selection mode and the map is not hidden;
        // in selection mode, or for a hidden map, the button is removed from the layout.
        selectButton.setVisibility((!AppState.INSTANCE.getActivity().isSelectionMode() && ! map.isHidden()) ? View.VISIBLE : View.GONE);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionHandler != null) {
                    dismissSnackbar();
                    AppState s = AppState.INSTANCE;
                    // Outside map-manager mode the list fragment is switched to project selection
                    // and then told about the map with both flags false; inside it, the click only
                    // closes the sheet.
                    if(s.getActivity().isMapManagerActive() == false)
                    {
                        s.getActivity().getMapListFragment().selectProjects();
                        s.getActivity().getMapListFragment().onMapAction(map, false, false);
                    }

                    dismiss();
                }
            }
        });
        view.findViewById(R.id.mapCard_OpenListView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionHandler != null) {
                    dismissSnackbar();
                    actionHandler.viewZoneList(map, mapKey);
                    dismiss();
                }
            }
        });
        view.findViewById(R.id.mapCard_archiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionHandler != null) {
                    dismissSnackbar();
                    actionHandler.showArchiveDialog(map);
                    dismiss();
                }
            }
        });
        view.findViewById(R.id.mapCard_deleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionHandler != null) {
                    dismissSnackbar();
                    // Deletion is handed to deleteMapDialog along with the map; the sheet closes
                    // right after that call returns.
                    actionHandler.deleteMapDialog(map, false);
                    dismiss();
                }
            }
        });
    }


}
