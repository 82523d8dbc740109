/*
 * Shows a bottom sheet for one map marker with its ID and formatted timestamp, and a button that
 * removes the marker unless the activity is read-only. The marker view, its distance layer, the
 * map data and the owning fragment come in through the constructor or newInstance and live only in
 * fields, so a sheet recreated without them closes itself in onViewCreated. Cancel and dismiss
 * both re-enable touch on the owning fragment and restore the default aim icon.
 */
package app.map.marker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.menu.mapview.MapViewFragment;

import app.dialog.BottomSheetFragment;
import gesture.MapController;
import mapdata.MapData;
import markerview.MarkerIconView;
import app.scale.ScaleRenderer;
import storage.AppPaths;

import np.NPFog;

public class MarkerInfoDialog extends BottomSheetFragment {


    private TextView actionButton;

    MarkerIconView markerView;
    MapController distanceLayer;
    MapData stateCallback;
    private MapViewFragment mapFragment;

    public MarkerInfoDialog() {

    }

    /**
     * Stores the four collaborators as given; none is checked for null here, and the click handler
     * and the cancel and dismiss handlers read them later.
     */
    public MarkerInfoDialog(MarkerIconView marker, MapController distanceLayer, MapData callback, MapViewFragment owner) {

        this.markerView = marker;
        this.distanceLayer = distanceLayer;
        this.stateCallback = callback;
        this.mapFragment = owner;
    }

    public static MarkerInfoDialog newInstance(MarkerIconView marker, MapController distanceLayer, MapData callback, MapViewFragment owner) {

        MarkerInfoDialog fragment = new MarkerInfoDialog(marker, distanceLayer, callback, owner);
        return fragment;
    }

    /**
     * Looks up the activity's current map fragment through AppState rather than the stored owner,
     * so the icon is reset on whichever fragment the activity holds now; with no fragment nothing
     * happens.
     */
    private void resetAimIcon() {

        MapViewFragment currentFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
        if (currentFragment != null) {
            currentFragment.getMapView().setAimImageViewIcon(R.drawable.ic_map_aim);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // A null owner, as with the no-argument constructor, skips both touch re-enabling and the
        // icon reset.
        if (mapFragment != null) {
            mapFragment.setMapTouchEnabled(true);
            resetAimIcon();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(NPFog.d(2131496110), container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mapFragment != null) {
            mapFragment.setMapTouchEnabled(true);
            resetAimIcon();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // A sheet recreated by the system has no marker to show, so it is closed.
        if (this.markerView == null) {
            dismiss();
            return;
        }

        TextView txt = (TextView) view.findViewById(NPFog.d(2131299827));
        // The resource format string receives the marker ID converted to text.
        txt.setText(String.format(getString(NPFog.d(2131824132)), String.valueOf(this.markerView.getMarker().markerID)));

        txt = (TextView) view.findViewById(NPFog.d(2131299836));
        txt.setText(AppState.INSTANCE.getActivity().formatTimestamp(this.markerView.getMarker().timestamp, true));


        actionButton = (TextView) view.findViewById(NPFog.d(2131299826));
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                AppState gv = AppState.INSTANCE;
                // In read-only mode the button only closes the sheet; the marker view, stored data
                // and router are left untouched.
                if (gv.getActivity().isReadOnly()) {
                    dismiss();
                    return;
                }

                // The marker is read before removal so the same object can be passed to AppPaths
                // after the view is taken off the layer.
                MarkerGson.Marker marker = markerView.getMarker();

                // Removal runs view first, then stored marker data, then the router tied to this
                // view; dismiss comes last and in turn runs onDismiss, which re-enables map touch.
                ScaleRenderer.removeMarkerView(distanceLayer, markerView);
                AppPaths.getInstance().removeMarker(stateCallback, marker);

                gv.getActivity().getMapViewFragment().removeRouter(markerView);

                dismiss();
            }

        });
    }


}
