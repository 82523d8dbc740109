/*
 * Shows the bottom-sheet dialog for a map marker in one of several modes. Modes 1 and 3 show one
 * swipeable page per access point. Mode 1 gets its access points from the parent map fragment by
 * the marker's BSSID. Mode 3 builds them from the checked bands of the routers that overlap the
 * marker's router, sorted by SSID. Mode 2 lists the networks passed in, inflating each row
 * straight into a LinearLayout. The constructor gathers all the data, getTheme and onCreateView
 * pick a style and layout from the mode and list size, onViewCreated fills the view or dismisses
 * when data is missing, and closing the dialog re-enables the matching handler on the parent.
 */
package com.lansatec.netspot.visualization;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import app.dialog.BottomSheetFragment;
import app.map.markers.AccessPoint;
import app.map.markers.SignalMetric;
import com.lansatec.netspot.baseClasses.ViewPagerExtended;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.menu.mapview.components.MovableMarker;
import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.predictive.Router;
import app.enums.EnumUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.builder.CompareToBuilder;

/**
 * All state lives in plain fields set by the constructor, not in a Bundle, so an instance built
 * through the no-argument constructor has mode 0, null lists and no parent.
 */
public class MapViewAPMarkerDialogFragment extends BottomSheetFragment {
    private int mode; // 1, 3 - access point tabs, 2 - list of networks around this place
    private boolean isSurvey; // if true - survey mode.

    //for modes 1 & 3.
    List<AccessPoint> APList;
    /**
     * The marker the dialog was opened for. It supplies the BSSID looked up in mode 1 and the
     * router expanded in mode 3.
     */
    MovableMarker mMovableMarker;

    //for mode 2.
    LinearLayout mListView;
    /**
     * Built in onViewCreated over the networks list, and read once by listViewFillData to create
     * every row.
     */
    private APListAdapter mAPListAdapter;
    List<Networks> networks;

    //tabs management
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private TabLayout mTabs;

    /**
     * Needed by both close handlers, by the mode 2 title and by each list row, which reads the
     * current display metric from it.
     */
    private MapViewFragment parentFragment; // mapview parent.

    /**
     * Leaves mode at 0 and parentFragment null, so onCreateView inflates the default layout,
     * onViewCreated does nothing, and neither close handler touches a parent.
     */
    public MapViewAPMarkerDialogFragment() {
        APList = null;
    }

    public MapViewAPMarkerDialogFragment(MovableMarker mMovableMarker, int mode, MapViewFragment parentFragment,
                                         List<Networks> networks, boolean survey) {
        APList = null;
        this.mode = mode;
        this.parentFragment = parentFragment;
        this.mMovableMarker = mMovableMarker;
        this.networks = networks;
        this.isSurvey = survey;
        if (mMovableMarker != null) {
            if(mode != 3){
                // Any mode other than 3 with a non-null marker, mode 2 included, asks the parent
                // for access points related to the marker's BSSID. In modes 1 and 3 a null result
                // makes onViewCreated dismiss.
                this.APList = parentFragment.getRelatedNetworks(mMovableMarker.getMarker().BSSID);
            }else {
                Router router = mMovableMarker.getRouter();
                // Mode 3 always starts from an empty list, never null, so it is not dismissed for
                // lack of data even when no router or band qualifies.
                this.APList = new ArrayList<>();
                if(router != null) {
                    ArrayList<Router> routers = router.getOverlappedRouters();
                    if(routers.size() > 0){
                        for (Router r : routers) {
                            if(!r.getBandsList().isEmpty()) {
                                for (Router.Band b : r.getBandsList()) {
                                    // Only checked bands become entries, one AccessPoint per band,
                                    // so a router with two checked bands appears twice.
                                    if (b != null && b.isChecked()) {
                                        WiFiBand wiFiBand = (WiFiBand) EnumUtils.enumAt(WiFiBand.class, b.getTypeBand(), WiFiBand.GHZ2);
                                        // Entries built here carry zero coordinates and zero
                                        // signal. The channel fills two parameters, and the vendor
                                        // comes from the router's model when it has one, otherwise
                                        // null.
                                        AccessPoint ap = new AccessPoint(0.0D, 0.0D, b.getBssid(), b.getSsid(), 0F, b.getChannel(),
                                                b.getChannel(), 0, b.getSecurityMode(), "", wiFiBand,
                                                b.getMode(), r.getModel() != null ? r.getModel().vendor : null);
                                        APList.add(ap);
                                    }
                                }
                            }
                        }
                        if(APList.size() > 0){
                            // Orders entries by upper-cased SSID, so "beta" and "Alpha" end up as
                            // "Alpha", "beta". Collections.sort is stable, so SSIDs that differ
                            // only in case keep their band order.
                            Collections.sort(APList, new Comparator<AccessPoint>() {
                                @Override
                                public int compare(AccessPoint o1, AccessPoint o2) {
                                    return new CompareToBuilder()
                                            .append(o1.getSsid().toUpperCase() , o2.getSsid().toUpperCase())
                                            .toComparison();
                                }
                            });

                        }
                    }
                }
            }
        }

        // More than one entry makes the sheet full width. getTheme uses the same size test
        // (anything but exactly one) to choose the list styles.
        if (APList != null && APList.size() > 1) {
            setFullWidth(true);
        }
    }

    /**
     * Returns null when the parent is not visible, so callers must check for null before showing
     * the dialog.
     */
    public static MapViewAPMarkerDialogFragment newInstance(MovableMarker movableMarker, int mode,
                                                            MapViewFragment parentFragment,
                                                            List<Networks> networks, boolean ifSurvey) {

        if(!parentFragment.isVisible()){
            return null;
        }
        return new MapViewAPMarkerDialogFragment(movableMarker, mode, parentFragment, networks, ifSurvey);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (parentFragment != null) {
            // Both onCancel and onDismiss reset the same parent flag. Whichever path closes the
            // dialog, the parent may then open another dialog of this kind: the marker dialog for
            // modes 1 and 3, marker clicks (the list of networks) for mode 2.
            switch (mode) {
                case 1:
                case 3:
                    parentFragment.setMarkerDialogEnabled(true);
                    break;
                case 2:
                    parentFragment.setMarkerClicksEnabled(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Uses the same mode-to-flag mapping as onCancel; a new mode must be added to both
        // switches.
        super.onDismiss(dialog);
        if (parentFragment != null) {
            switch (mode) {
                case 1:
                case 3:
                    parentFragment.setMarkerDialogEnabled(true);
                    break;
                case 2:
                    parentFragment.setMarkerClicksEnabled(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates every row eagerly, with no view recycling and a null convertView and parent.
     * Clearing the container first means a repeated call replaces the rows instead of duplicating
     * them.
     */
    private void listViewFillData() {
        if (mAPListAdapter != null && mListView != null) {
            int count = mAPListAdapter.getCount();
            mListView.removeAllViews();
            for (int i = 0; i < count; i++) {
                View item = mAPListAdapter.getView(i, null, null);
                mListView.addView(item);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Modes 1 and 3 share the pager-and-tabs layout; modes 0, 2 and any unknown value share
        // the central marker layout that holds the network list.
        switch (mode) {
            case 1:
                return inflater.inflate(R.layout.fragment_map_view_marker_several_ap_action_dialog, container, false);
            case 2:
                return inflater.inflate(R.layout.fragment_map_view_central_marker_action_dialog, container, false);
            case 3:
                return inflater.inflate(R.layout.fragment_map_view_marker_several_ap_action_dialog, container, false);
            case 0:
            default:
                return inflater.inflate(R.layout.fragment_map_view_central_marker_action_dialog, container, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        TextView title;
        switch (mode) {
            case 0:
                break;
            case 1:
            case 3:
                if (APList != null) {
                    // setTabs reads getView(), which already returns the view that onCreateView
                    // created by the time onViewCreated runs.
                    setTabs();
                } else {
                    //close dialog - no data
                    dismiss();
                }
                break;
            case 2:
                if (networks != null) {
                    mListView = view.findViewById(R.id.listAPInThisPlace);
                    // The adapter reads parentFragment for each row, so mode 2 needs a non-null
                    // parent as well as non-null networks.
                    mAPListAdapter = new APListAdapter(getContext());
                    listViewFillData();

                    title = view.findViewById(R.id.visualization_name);
                    if (title != null) {
                        title.setText(parentFragment.getDisplayMode().getTitle());
                    }
                    title = view.findViewById(R.id.visualization_description);
                    if (title != null) {
                        // The description ends with the row count; for five networks it reads the
                        // string resource followed by ": 5".
                        String text = getResources().getText(R.string.ap_list_around_this_place_description)
                                + ": " +
                                mAPListAdapter.getCount();
                        title.setText(text);
                    }
                } else {
                    //close dialog - no data
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getTheme() {

        // The list styles apply in modes 1 and 3 whenever the list is null, empty or longer than
        // one entry. A single entry, and every other mode, keeps the base sheet theme.
        if ((mode == 1 || mode == 3) && (APList == null || APList.size() != 1)) {
            //show APList
            boolean portrait = (MiscUtils.getOrientation() != Configuration.ORIENTATION_LANDSCAPE);
            // API 26 gets its own pair of styles before the edge-to-edge check. For example, on
            // API 30 in landscape with edge-to-edge on, three entries give
            // BaseBottomSheetDialogAPListLandscapeEdge.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                return portrait ? R.style.BaseBottomSheetDialogAPListOreo : R.style.BaseBottomSheetDialogAPListOreoLandscape;
            }
            if (AppState.INSTANCE.getActivity().isEdgeToEdgeEnabled()) {
                return portrait ? R.style.BaseBottomSheetDialogAPListEdge : R.style.BaseBottomSheetDialogAPListLandscapeEdge;
            } else {
                return portrait ? R.style.BaseBottomSheetDialogAPList : R.style.BaseBottomSheetDialogAPListLandscape;
            }
        } else {
            return super.getTheme();
        }
    }

    private void setTabs() {
        if (getView() != null) {
            ViewPagerExtended mViewPager = getView().findViewById(R.id.viewpager_map_ap_list);
            // With one entry the pager drops its padding, which the getTheme and layout choices
            // for a single entry rely on.
            if (APList.size() == 1) {
                //setting padding to 0.
                mViewPager.setPadding(0, 0, 0, 0);
            }

            mTabs = getView().findViewById(R.id.fixture_tabs_ap_list);
            if (mViewPager != null && mTabs != null) {
                boolean chromebook = false;
                MapViewFragment mapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
                if(mapViewFragment != null){
                    // The Chromebook flag comes from the activity's map view fragment and its scan
                    // session, not from parentFragment, and stays false when that fragment is
                    // absent.
                    chromebook = AppState.INSTANCE.getActivity().isChromebookProject(mapViewFragment.getScanSession().isSurvey());
                }
                mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
                mSectionsPagerAdapter.setChromebookProject(chromebook);
                mSectionsPagerAdapter.setSurvey(this.isSurvey);
                mViewPager.setAdapter(mSectionsPagerAdapter);
                // Old tabs are cleared first, then setupWithViewPager rebuilds one tab per page
                // from getPageTitle, which is always empty.
                mTabs.removeAllTabs();
                mTabs.setupWithViewPager(mViewPager);
                mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    Boolean first = true;

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        //first will be called only 1 time!
                        if (first && positionOffset == 0.0f && positionOffsetPixels == 0) {
                            onPageSelected(0);
                            first = false;
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }
                });
                // Selects page 0 after a 10 ms delay, once the current message has finished, so
                // the pager opens on the first entry.
                mViewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.setCurrentItem(0);
                    }
                }, 10);
            }
        }
    }


    /**
     * A very simple adapter to fill the list
     */
    private class APListAdapter extends ArrayAdapter<Networks> {
        public APListAdapter(Context context) {
            // The ArrayAdapter is built over the enclosing networks list, so getCount and getItem
            // read that list.
            super(context, R.layout.fragment_map_view_central_marker_action_ap_list, networks);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            TextView textView;
            Networks item = getItem(position);

            // A fresh row is inflated on every call and convertView is ignored, which is how
            // listViewFillData can pass null for both arguments.
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.fragment_map_view_central_marker_action_ap_list, null);
            SignalMetric visualizationType = parentFragment.getDisplayMode();
            // cantDraw is 0 when the signal lies between the metric's getMaxValue() and
            // getMinValue(), both inclusive. If these were -90 and -30, a signal of -60 gives 0
            // and the theme text colour, while -95 gives 1 and silver.
            int cantDraw = (item.getSignal() >= visualizationType.getMaxValue() &&
                    item.getSignal() <= visualizationType.getMinValue()) ? 0 : 1;
            textView = view.findViewById(R.id.ap_name);
            if (textView != null) {
                textView.setText(item.getSSID());
                textView.setTextColor(cantDraw == 0 ? MiscUtils.getThemeColor(R.attr.bottom_sheet_text_color) :
                        AppState.INSTANCE.getActivity().getColor(R.color.custom_silver));
            }
            textView = view.findViewById(R.id.ap_signal);
            if (textView != null) {
                textView.setText(item.getSignal() + " dBm");
                textView.setTextColor(cantDraw == 0 ? MiscUtils.getThemeColor(R.attr.bottom_sheet_text_color) :
                        AppState.INSTANCE.getActivity().getColor(R.color.custom_silver));
            }
            textView = view.findViewById(R.id.ap_bssid);
            if (textView != null) {
                // Only the SSID and signal are greyed out; the BSSID keeps the layout's own
                // colour.
                textView.setText(item.getBSSID());
            }
            return view;
        }
    }


    /**
     * A simple pager adapter that represents PlaceholderFragment objects, in
     * sequence.
     */

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Copied into every page that getItem creates; setChromebookProject and setSurvey must run
         * before the adapter is attached, or pages get the defaults.
         */
        private boolean isChromebookProject;
        private boolean isSurvey;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // for chromebook projects
        public void setChromebookProject(boolean cr) {
            isChromebookProject = cr;
        }
        public void setSurvey(boolean mIsSurvey){
            this.isSurvey = mIsSurvey;
        }

        @Override
        public Fragment getItem(int position) {
            // fill all items
            return PlaceholderFragment.newInstance(APList.get(position), position, getCount(), isChromebookProject, this.isSurvey);
        }

        @Override
        public int getCount() {
            // Show total pages.
            return APList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Empty titles leave the tabs without text.
            return "";
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Held in memory rather than in fragment arguments, so a page that the system recreates
         * through the no-argument constructor has a null entry.
         */
        private final AccessPoint currentAP;
        private int position;
        private int total;
        private boolean isChromebookProject;
        private boolean isSurvey;

        public PlaceholderFragment() {
            this(null, 0, 0, false, false);
        }

        public PlaceholderFragment(AccessPoint currentAP, int p, int t, boolean chromebookProject, boolean ifSurvey) {
            this.currentAP = currentAP;
            this.position = p;
            this.total = t;
            this.isChromebookProject = chromebookProject;
            this.isSurvey = ifSurvey;
        }

        public static PlaceholderFragment newInstance(AccessPoint currentAP, int p, int t, boolean chromebookProject,
                                                      boolean ifSurvey) {
            return new PlaceholderFragment(currentAP, p, t, chromebookProject, ifSurvey);
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // A page recreated by the system has no entry to show, so it stays empty.
            if (currentAP == null) {
                return null;
            }
            int fragmentLayout = R.layout.map_ap_list_tabs;
            // A single entry uses the map_ap_list_tabs_int layout and hides the counter.
            if (total == 1) {
                fragmentLayout = R.layout.map_ap_list_tabs_int;
            }
            View view = inflater.inflate(fragmentLayout, container, false);
            TextView textView;
            TableRow tableRow;
            LinearLayout linearLayout;
            textView = view.findViewById(R.id.ap_list_counter);
            textView.setVisibility((total == 1) ? View.GONE : View.VISIBLE);
            if (textView != null) {
                // The counter is one-based: position 0 of 3 formats the string with "1" and "3".
                String text = String.format(getString(R.string.ap_list_counter), String.valueOf(this.position + 1), String.valueOf(this.total));
                textView.setText(text);
            }
            // An entry whose BSSID equals this literal, ignoring case, still shows its SSID but
            // shows "-" for BSSID, vendor, security, PHY mode and channel.
            boolean isThisMarkerForAllAP = this.currentAP.getBssid().equalsIgnoreCase("00:00:00:00:00:00");

            textView = view.findViewById(R.id.ap_list_ssid);
            if (textView != null) {
                textView.setText(currentAP.getSsid());
            }
            textView = view.findViewById(R.id.ap_list_bssid);
            if (textView != null) {
                textView.setText(currentAP.getBssid().toUpperCase());
                if (isThisMarkerForAllAP) {
                    textView.setText("-");
                }
            }
            tableRow = view.findViewById(R.id.ap_list_vendor_row);
            // The vendor row is shown only when the vendor text is not blank after trimming.
            tableRow.setVisibility(currentAP.getVendor().trim().length() > 0 ? View.VISIBLE : View.GONE);
            textView = view.findViewById(R.id.ap_list_vendor);
            if (textView != null) {
                textView.setText(currentAP.getVendor());
                if (isThisMarkerForAllAP) {
                    textView.setText("-");
                }
            }
            textView = view.findViewById(R.id.ap_list_security);
            linearLayout = view.findViewById(R.id.ap_list_security_row);
            if (textView != null && linearLayout != null) {
                // The literal "Unknown" replaces the security string when the access point reports
                // its security as unknown.
                String textSecurity = currentAP.isSecurityUnknown() ? "Unknown" :
                        currentAP.getSecurity();
                textView.setText(textSecurity);
                if (isThisMarkerForAllAP) {
                    textView.setText("-");
                }
            }
            textView = view.findViewById(R.id.ap_list_phy_mode);
            linearLayout = view.findViewById(R.id.ap_list_phy_mode_row);
            if (textView != null && linearLayout != null) {
                textView.setText(currentAP.getRegion());
                if (isThisMarkerForAllAP) {
                    textView.setText("-");
                }
                //hide if mode is survey
                linearLayout.setVisibility(isSurvey ? View.GONE : View.VISIBLE);
            }
            textView = view.findViewById(R.id.ap_list_channel);
            if (textView != null) {
                // Shows the width followed by the band label in parentheses; a width of 40 with
                // label "5 GHz" would read "40 (5 GHz)".
                textView.setText(currentAP.getWidth() + " (" + currentAP.getBandLabel() + ")");
                if (isThisMarkerForAllAP) {
                    textView.setText("-");
                }
            }
            return view;
        }
    }
}
