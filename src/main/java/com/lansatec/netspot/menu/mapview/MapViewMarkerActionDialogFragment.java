/*
 * Shows a bottom sheet for one movable marker on the map and lets the user delete that data point.
 * The marker, map view, map and parent fragment come in through the constructor or newInstance and
 * live only in fields, so a sheet rebuilt without them closes itself as soon as its view exists.
 * Deleting removes the marker from the view, deletes its record from the map through MapLoader and
 * hands it to the map fragment's refreshUndo. Cancel and dismiss both re-enable the parent's
 * marker dialog and reset the aim icon.
 */
package com.lansatec.netspot.menu.mapview;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import app.dialog.BottomSheetFragment;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.menu.mapview.components.MovableMarker;

import ovh.plrapps.mapview.MapView;
import ovh.plrapps.mapview.api.MarkerApiKt;

public class MapViewMarkerActionDialogFragment extends BottomSheetFragment {
    MovableMarker mMovableMarker;
    MapView mMapView;
    Map mMap;

    private TextView dataPointDelete;

    private MapViewFragment parentFragment;


    /**
     * Leaves every field null, so onViewCreated dismisses at once and onCancel/onDismiss skip
     * their reset because parentFragment is null.
     */
    public MapViewMarkerActionDialogFragment() {
    }

    public MapViewMarkerActionDialogFragment(MovableMarker movableMarker, MapView mapView, Map map, MapViewFragment mapViewFragment) {
        this.mMovableMarker = movableMarker;
        this.mMapView = mapView;
        this.mMap = map;
        this.parentFragment = mapViewFragment;
    }

    public static MapViewMarkerActionDialogFragment newInstance(MovableMarker mMovableMarker, MapView mMapView, Map mMap, MapViewFragment mapViewFragment) {
        return new MapViewMarkerActionDialogFragment(mMovableMarker, mMapView, mMap, mapViewFragment);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The reset runs only when the sheet was built with a parent fragment; a sheet made with
        // the empty constructor does nothing here.
        if (parentFragment != null) {
            parentFragment.setMarkerDialogEnabled(true);
            removeBlueMarker();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (parentFragment != null) {
            parentFragment.setMarkerDialogEnabled(true);
            removeBlueMarker();
        }
    }

    /**
     * Looks the map fragment up through the activity rather than using parentFragment, and puts
     * the aim icon back to the default scan marker drawable.
     */
    private void removeBlueMarker() {
       MapViewFragment mapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
        if (mapViewFragment!=null) {
            mapViewFragment.getMapView2().setAimImageViewIcon(R.drawable.ic_scan_marker_default);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout to use as dialog or embedded fragment
        return inflater.inflate(R.layout.fragment_map_view_marker_action_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A sheet recreated by the system has no marker to show, so it is closed.
        if (mMovableMarker == null) {
            dismiss();
            return;
        }
        ((TextView) view.findViewById(R.id.data_point_delete_caption)).setText(String.format(this.getString(R.string.surveyScanActionRemoveDataPointCaption), String.valueOf(mMovableMarker.getMarker().markerID)));
        ((TextView) view.findViewById(R.id.data_point_delete_caption_small)).setText(AppState.INSTANCE.getActivity().getLastEditTime(mMovableMarker.getMarker().timestamp, true));
        // The caption above shows the marker's ID through the format string, and the small caption
        // shows its last edit time taken from the marker timestamp.
        dataPointDelete = (TextView) view.findViewById(R.id.data_point_delete);
        dataPointDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While the activity reports unsaved modifications, the delete is skipped and the
                // sheet only closes.
                if (AppState.INSTANCE.getActivity().isModified()) {
                    dismiss();
                    return;
                }

                // The marker record is read before the view marker is removed, and that same
                // record is passed to deleteMarker.
                MarkerGson.Marker oldMarker = mMovableMarker.getMarker();

                MarkerApiKt.removeMarker(mMapView, mMovableMarker);
                MapLoader.getInstance().deleteMarker(mMap, oldMarker);
                // refreshUndo receives the removed view marker, reached through the activity's map
                // fragment rather than parentFragment.
                AppState
                        .INSTANCE
                        .getActivity()
                        .getMapViewFragment()
                        .refreshUndo(mMovableMarker);

                dismiss();
            }
        });
    }

}
