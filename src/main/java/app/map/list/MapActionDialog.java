/*
 * Shows one map's name and time and offers actions on it: rename, switch view, open, zones,
 * archive and delete. Every button handler does nothing when no list fragment is held. Otherwise
 * it dismisses any visible snackbar, runs its action through the list fragment or through the
 * activity reached via AppState, and then dismisses the dialog. Closing the dialog by cancel or by
 * dismiss lets the list fragment show an action dialog again. The map, fragment and source tag
 * live only in fields, so a re-created instance has none of them.
 */
package app.map.list;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import app.resources.ViewIds;
import app.resources.LayoutIds;

import com.lansatec.netspot.AppState;

import app.model.MapData;

import app.core.BaseDialogFragment;

public class MapActionDialog extends BaseDialogFragment {
    /**
     * Map whose details and actions are shown; it is null only when the no-argument constructor
     * built the dialog.
     */
    private final MapData map;
    private final MapListFragment callback;
    /**
     * Passed unchanged to the rename, view switch and zone list calls.
     */
    private String sourceTag;

    /**
     * Needed by the fragment framework for re-creation; it leaves every field null, which
     * onViewCreated checks for.
     */
    public MapActionDialog() {
        this(null, null, null);
    }

    public MapActionDialog(MapData mapData, MapListFragment mapListFragment, String sourceTag) {
        this.map = mapData;
        this.callback = mapListFragment;
        this.sourceTag = sourceTag;
    }

    /**
     * Closes the activity's current snackbar before an action runs, and tells the activity only
     * when a snackbar was actually closed.
     */
    private void dismissSnackbar() {
        Snackbar snackbar = AppState.INSTANCE.getActivity().getSnackbar();
        if (snackbar != null) {
            snackbar.dismiss();
            AppState.INSTANCE.getActivity().onSnackbarDismissed();
        }
    }

    /**
     * Lets the list fragment open an action dialog again; a null callback means a re-created
     * dialog with nothing to notify.
     */
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        MapListFragment mapListFragment = this.callback;
        if (mapListFragment != null) {
            mapListFragment.setCanShowActionDialog(true);
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        return layoutInflater.inflate(LayoutIds.mapActionDialog, viewGroup, false);
    }

    /**
     * Same re-enable as onCancel, so the list can open a new dialog however this one closes.
     */
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        MapListFragment mapListFragment = this.callback;
        if (mapListFragment != null) {
            mapListFragment.setCanShowActionDialog(true);
        }
    }


    /**
     * Same as the constructor; the arguments are not stored in a Bundle, so they do not survive
     * re-creation.
     */
    public static MapActionDialog newInstance(MapData mapData, MapListFragment mapListFragment, String sourceTag) {

        return new MapActionDialog(mapData, mapListFragment, sourceTag);
    }

    public void onViewCreated(View view, Bundle bundle) {
        if (this.map == null) {
            // Re-created by the framework without its map; there is nothing to show.
            dismiss();
            return;
        }
        ((TextView) view.findViewById(ViewIds.mapName)).setText((CharSequence) this.map.getName());
        ((TextView) view.findViewById(ViewIds.mapDate)).setText((CharSequence) AppState.INSTANCE.getActivity().formatTime(this.map.getTimestamp(), true));
        ((TextView) view.findViewById(ViewIds.editNameButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (MapActionDialog.this.callback != null) {
                    MapActionDialog.this.dismissSnackbar();
                    // Rename goes through the list fragment together with the source tag, and the
                    // dialog closes after that call returns.
                    MapActionDialog.this.callback.editMapName(MapActionDialog.this.map, MapActionDialog.this.sourceTag);
                    MapActionDialog.this.dismiss();
                }
            }
        });
        ((TextView) view.findViewById(ViewIds.switchViewButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (MapActionDialog.this.callback != null) {
                    MapActionDialog.this.dismissSnackbar();
                    // The switch goes through the activity rather than the callback, but it still
                    // runs only when a callback is held.
                    AppState.INSTANCE.getActivity().switchView(false, MapActionDialog.this.sourceTag);
                    MapActionDialog.this.dismiss();
                }
            }
        });
        TextView textView = (TextView) view.findViewById(ViewIds.openButton);
        // Open is hidden while a map is already open or when this map is read-only.
        textView.setVisibility((AppState.INSTANCE.getActivity().isMapOpen() || this.map.isReadOnly()) ? View.GONE : (char) 0);
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (MapActionDialog.this.callback != null) {
                    MapActionDialog.this.dismissSnackbar();
                    // In selection mode nothing is opened and the click only closes the dialog;
                    // otherwise the map is opened through the activity's map list with false for
                    // both flags.
                    if (!AppState.INSTANCE.getActivity().isSelectionMode()) {
                        AppState.INSTANCE.getActivity().getMapList().prepareOpen();
                        AppState.INSTANCE.getActivity().getMapList().onItemAction(MapActionDialog.this.map, false, false);
                    }

                    MapActionDialog.this.dismiss();
                }
            }
        });
        ((TextView) view.findViewById(ViewIds.zonesButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (MapActionDialog.this.callback != null) {
                    MapActionDialog.this.dismissSnackbar();
                    MapActionDialog.this.callback.viewZoneList(MapActionDialog.this.map, MapActionDialog.this.sourceTag);
                    MapActionDialog.this.dismiss();
                }
            }
        });
        ((TextView) view.findViewById(ViewIds.archiveButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (MapActionDialog.this.callback != null) {
                    MapActionDialog.this.dismissSnackbar();
                    // Archive and delete are handed to the list fragment; delete passes false as
                    // its second argument.
                    MapActionDialog.this.callback.showArchiveDialog(MapActionDialog.this.map);
                    MapActionDialog.this.dismiss();
                }
            }
        });
        ((TextView) view.findViewById(ViewIds.deleteButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (MapActionDialog.this.callback != null) {
                    MapActionDialog.this.dismissSnackbar();
                    MapActionDialog.this.callback.confirmDeleteMap(MapActionDialog.this.map, false);
                    MapActionDialog.this.dismiss();
                }
            }
        });
    }
}
