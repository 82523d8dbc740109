package com.lansatec.netspot.menu.mapview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.map.labels.AccessPointInfo;
import resources.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.CalibrationRectangleView;
import com.lansatec.netspot.ConnectionManager;
import com.lansatec.predictive.PredictiveModel;
import com.google.android.gms.common.api.GoogleApiClient;

import motion.MapMotionListener;
import results.ResultsCallback;
import storage.CacheDirectories;
import speedtest.SpeedTestFragment;
import speedtest.SpeedTestRunner;
import java.util.Comparator;

public class MapViewFragment extends Fragment 
        implements GoogleApiClient.ConnectionCallbacks,
                   GoogleApiClient.OnConnectionFailedListener, 
                   CacheDirectories.LoadListener,
                   FrameLayoutMapView.GestureListener, 
                   FrameLayoutMapView.LayoutListener, 
                   CacheDirectories.SaveListener, 
                   ConnectionManager.FragmentObserver, 
                   CacheDirectories.MapStateSource, 
                   SpeedTestRunner.SpeedTestCallback,
                   MapMotionListener, 
                   PredictiveModel.PredictionListener, 
                   MapContentView.ContentListener, 
                   ConnectionManager.StateListener, 
                   MapContentView.SelectionListener, 
                   ResultsCallback {

    private SpeedTestFragment.Result speedTestResult;
    private MenuItem menuItem;
    private boolean editing = false;
    private boolean firstStart = true;
    int selectedPage = 0;

    /**
     * Signal levels are passed second-then-first while names are passed first-then-second, so the
     * two keys are compared in opposite argument order.
     */
    private class ApMarkerComparator implements Comparator<AccessPointInfo> {
        private ApMarkerComparator() {
        }

        @Override
        public int compare(AccessPointInfo first, AccessPointInfo second) {
            return new V1.a_2().e(second.getSignalLevel(), first.getSignalLevel()).g(first.getName(), second.getName()).u();
        }
    }

    public static class SectionFragment extends Fragment {
        /**
         * The section number goes into the arguments rather than a field so that it survives when
         * the system recreates the fragment.
         */
        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override // androidx.fragment.app.Fragment
        public View onCreateView(LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState) {
            String area;
            View rootView = inflater.inflate(Layouts.section_page, container, false);
            AppState appState = AppState.INSTANCE;
            CalibrationRectangleView cView = appState.getMainActivity().getMapContainer().calibrationView;
            // Falls back to the calibration view of the inflated page; the cast requires
            // section_page to have a FrameLayoutMapView as its root.
            if (cView == null) {
                cView = ((FrameLayoutMapView) rootView).getCalibrationRectangleView();
            }
            if (appState.getMainActivity().getMapContainer().triangulationView == null) {
                ((FrameLayoutMapView) rootView).getTriangulationView();
            }
            // Section numbers start at 1 and size indexes at 0, so section 1 reads getSize(0).
            int index = getArguments().getInt("section_number") - 1;
            int mode = cView.getMode();
            float val = cView.getSize(index);
            getResources().getConfiguration().locale.getLanguage();
            // For example, val 5.0 fills area_format with "5x5".
            String fSize = String.format(getString(Strings.area_format), String.format("%.0f", Float.valueOf(val)) + "x" + String.format("%.0f", Float.valueOf(val)));
            String size = String.format("%.0f", Float.valueOf(val)) + "x" + String.format("%.0f", Float.valueOf(val)) + "m";
            // Only modes above 100 keep the area_format title; mode 100 and below reach the else
            // branch.
            if (mode > 100) {
                // Show the size in feet only
                area = String.format("%.2f", Float.valueOf(val * 3.28084f)) + "x" + String.format("%.2f", Float.valueOf(val * 3.28084f)) + "ft";
            } else {
                // For example, val 5.0 gives "5x5m (16.40x16.40ft)".
                area = size + " (" + String.format("%.2f", Float.valueOf(val * 3.28084f)) + "x" + String.format("%.2f", Float.valueOf(val * 3.28084f)) + "ft)";
                // Below mode 100 the title stays blank; mode 100 replaces it in the switch.
                fSize = "";
            }
            ImageView imageView = rootView.findViewById(Ids.section_icon);
            // In mode 100 each section shows its own title text
            switch (getArguments().getInt("section_number")) {
                case 1:
                    if (mode == 100) {
                        fSize = (String) getResources().getText(Strings.section_quick);
                    }
                    imageView.setImageDrawable(x.b_2.b(getResources(), Drawables.signal_tower_icon, appState.getMainActivity().getTheme()));
                    break;
                case 2:
                    if (mode == 100) {
                        fSize = (String) getResources().getText(Strings.section_room);
                    }
                    imageView.setImageDrawable(x.b_2.b(getResources(), Drawables.room_location_icon, appState.getMainActivity().getTheme()));
                    break;
                case 3:
                    if (mode == 100) {
                        fSize = (String) getResources().getText(Strings.section_large);
                    }
                    imageView.setImageDrawable(x.b_2.b(getResources(), Drawables.home_location_icon, appState.getMainActivity().getTheme()));
                    break;
                case 4:
                    if (mode == 100) {
                        fSize = (String) getResources().getText(Strings.section_more);
                    }
                    imageView.setImageDrawable(x.b_2.b(getResources(), Drawables.office_location_icon, appState.getMainActivity().getTheme()));
                    break;
            }
            ((TextView) rootView.findViewById(Ids.section_title)).setText(fSize);
            ((TextView) rootView.findViewById(Ids.section_size)).setText(area);
            return rootView;
        }
    }
}
