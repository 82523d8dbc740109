/*
 * Shows a bottom sheet for map markers in one of three modes, picked by the int mode. Mode 1 pages
 * through the samples related to the marker's BSSID, mode 3 pages through access points built from
 * the hidden scan results of the marker router's neighbours, and mode 2 lists the given clients
 * with their noise levels. The constructor gathers the entries and onCreateView picks the layout
 * from the mode. onViewCreated then builds the pager for modes 1 and 3, fills the list for mode 2,
 * or dismisses the sheet when there is no data. DetailsPagerAdapter builds one ApDetailFragment
 * per AccessPoint, and cancelling or dismissing re-enables marker handling on the map fragment
 * passed in.
 */
package app.map.markers;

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
import androidx.fragment.app.p_2;
import androidx.viewpager.widget.ViewPager;

import app.dialog.BottomSheetFragment;
import app.enums.EnumUtils;
import markerview.MarkerIconView;
import app.radio.WifiBand;
import app.text.TextComparison;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.baseClasses.ViewPagerExtended;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.predictive.RouterInfo;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApDetailsDialog extends BottomSheetFragment {

    private int mode;
    private MapViewFragment mapFragment;
    MarkerIconView target;
    /**
     * Stays null when target is null, and then onViewCreated dismisses the sheet in modes 1 and 3.
     */
    List entries = null;
    List clients;
    LinearLayout listContainer;
    private ApDetailsDialog.DetailsPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ApDetailsDialog.SignalListAdapter listAdapter;
    /**
     * Passed to every details page, where it hides the region row.
     */
    private boolean compactMode;

    public ApDetailsDialog(MarkerIconView target, int mode, MapViewFragment m, List clients, boolean compactMode) {

        this.mode = mode;
        this.mapFragment = m;
        this.target = target;
        this.clients = clients;
        this.compactMode = compactMode;

        if (target != null) {

            // Every mode other than 3, including mode 2, loads the related samples here.
            if (mode != 3) {
                // get all samples / entries related to this target's BSSID
                entries = m.findRelatedSamples(target.getMarker().BSSID);
            } else {
                // manually build entries from RouterInfo neighbors
                entries = new ArrayList();

                RouterInfo ri = target.getRouter();
                if (ri != null) {

                    ArrayList<RouterInfo> neighbors = ri.getNeighbors();
                    if (neighbors.size() > 0) {

                        for (RouterInfo neighbor : neighbors) {

                            if (!neighbor.getScanResults().isEmpty()) {

                                for (RouterInfo.ScanResult scanResult : neighbor.getScanResults()) {

                                    // Only hidden scan results become entries; null results and
                                    // visible ones are skipped.
                                    if (scanResult != null && scanResult.isHidden()) {

                                        Class<WifiBand> bandEnum = WifiBand.class;
                                        int bandGroup = scanResult.getBandGroup();
                                        // The scan result's band group index is mapped to a
                                        // WifiBand, with GHZ2 passed as the default.
                                        WifiBand band = EnumUtils.enumAt(bandEnum, bandGroup, WifiBand.GHZ2);

                                        // Positions are passed as zero. A neighbour without a
                                        // model passes a null vendor, and AccessPoint then looks
                                        // the vendor up from the value given in its BSSID
                                        // position.
                                        AccessPoint ap = new AccessPoint(
                                                0,
                                                0,
                                                scanResult.getNetworkName(),
                                                scanResult.getEncryption(),
                                                0,
                                                scanResult.getChannelNumber(),
                                                scanResult.getChannelNumber(),
                                                0,
                                                scanResult.getCapabilities(),
                                                "",
                                                band,
                                                scanResult.getBssid(),
                                                neighbor.getModel() != null ? neighbor.getModel().vendor : null
                                        );
                                        entries.add(ap);
                                    }
                                }
                            }
                        }

                        if (entries.size() > 0) {
                            // Sorted by upper-cased SSID through TextComparison, so letter case
                            // does not change the order; compare just delegates to compareByName.
                            Collections.sort(entries, new Comparator<AccessPoint>() {
                                public int compareByName(AccessPoint a, AccessPoint b) {
                                    return new TextComparison().append(a.getSsid().toUpperCase(), b.getSsid().toUpperCase()).toResult();
                                }

                                @Override
                                public int compare(AccessPoint one, AccessPoint two) {
                                    return compareByName(one, two);
                                }
                            });
                        }
                    }
                }
            }

        }

        // expand dialog to use full width
        if (entries != null && entries.size() > 1) {
            // Only a pager with several entries gets full width; a single entry keeps the default
            // width, which matches the single-entry case in getTheme.
            super.setFullWidth(true);
        }

    }

    /**
     * Rebuilds the list rows eagerly by inflating every adapter row and adding it to the plain
     * LinearLayout. Old rows are cleared first, so repeated calls do not duplicate them. With ten
     * clients this adds ten views at once, with no recycling.
     */
    private void refreshList() {
        if (listAdapter != null && listContainer != null) {

            int count = listAdapter.getCount();

            listContainer.removeAllViews();

            for (int i = 0; i < count; i++) {
                // Passing null for convertView and parent works because getView inflates a fresh
                // row on every call.
                View view = listAdapter.getView(i, null, null);
                listContainer.addView(view);
            }
        }
    }

    /**
     * No-argument constructor required for system recreation. It leaves mode at zero and every
     * list null, so onViewCreated takes none of its branches.
     */
    public ApDetailsDialog() {

    }

    /**
     * Returns null when the map fragment is not visible, so callers must check the result before
     * showing it.
     */
    public static ApDetailsDialog create(MarkerIconView target, int mode, MapViewFragment mapFragment, List clients, boolean compactMode) {
        if (!mapFragment.isVisible()) {
            return null;
        }
        return new ApDetailsDialog(target, mode, mapFragment, clients, compactMode);
    }

    /**
     * Does nothing until the view exists. entries must be non-null here, which onViewCreated
     * checks before calling.
     */
    private void setupPager() {

        if (getView() != null) {

            ViewPagerExtended viewPager = (ViewPagerExtended) getView().findViewById(R.id.ap_details_viewPager);

            // With one entry there are no neighbouring pages, so the pager's padding is removed.
            if (entries.size() == 1) {
                viewPager.setPadding(0, 0, 0, 0);
            }

            tabLayout = getView().findViewById(R.id.ap_details_tabDots);

            if (viewPager != null && tabLayout != null) {

                // The calibration state is handed to every page as its expanded flag; without a
                // map fragment it stays false.
                boolean calibrationInProgress = false;
                MapViewFragment mapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
                if (mapViewFragment != null) {
                    calibrationInProgress = mapViewFragment.isCalibrationActive();
                }

                pagerAdapter = new ApDetailsDialog.DetailsPagerAdapter(getChildFragmentManager());
                pagerAdapter.setExpanded(calibrationInProgress);
                pagerAdapter.setCompact(compactMode);
                viewPager.setAdapter(pagerAdapter);

                // Old tabs are removed before linking, so setting the pager up again leaves no
                // stale tabs.
                tabLayout.removeAllTabs();
                tabLayout.setupWithViewPager(viewPager);

                viewPager.c(new ViewPager.SimpleOnPageChangeListener() {
                    // Makes the first scroll callback at zero offset call onPageSelected(0)
                    // exactly once; later scrolls skip it.
                    Boolean initialPage = true;

                    @Override
                    public void onPageScrolled(int i, float v, int i1) {
                        if (initialPage) {
                            if (v == 0 && i1 == 0) {
                                onPageSelected(0);
                                initialPage = false;
                            }
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }
                });

                // select the first page after a short delay
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(0);
                    }
                }, 10);
            }
        }
    }

    /**
     * Modes 1 and 3 with more than one entry get a wide theme chosen by orientation, checking for
     * Android 8.0 first and then for the dark theme. Every other case uses the parent theme.
     * Example: mode 3 with five entries, in landscape, with the dark theme on a newer Android
     * version, gives Landscape_Wide_Dark.
     */
    @Override
    public int getTheme() {
        // set theme for bottom-sheet
        if (mode == 1 || mode == 3) {

            if (entries != null && entries.size() == 1) {
                return super.getTheme(); // use default theme if entries count == 1 (ap details)
            }

            boolean portrait = true;
            if (MiscUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                portrait = false;
            }

            // On Android 8.0 the dark theme setting is not consulted.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                // Android 8.0 devices
                if (portrait) {
                    return (R.style.AppTheme_BottomSheetDialog_Wide8_0);
                } else {
                    return (R.style.AppTheme_BottomSheetDialog_Landscape_Wide8_0);
                }
            } else if (AppState.INSTANCE.getActivity().isDarkTheme()) {
                if (portrait) {
                    return (R.style.AppTheme_BottomSheetDialog_Wide_Dark);
                } else {
                    return (R.style.AppTheme_BottomSheetDialog_Landscape_Wide_Dark);
                }
            } else {
                if (portrait) {
                    return (R.style.AppTheme_BottomSheetDialog_Wide);
                } else {
                    return (R.style.AppTheme_BottomSheetDialog_Landscape_Wide);
                }
            }

        } else {
            return super.getTheme();
        }
    }

    /**
     * Cancel and dismiss both re-enable map handling by mode: marker actions for modes 1 and 3,
     * and marker interaction for mode 2.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (mapFragment != null) {
            if (mode == 1 || mode == 3) {
                mapFragment.setMarkerActionEnabled(true);
            } else if (mode == 2) {
                mapFragment.setMarkerInteractionEnabled(true);
            }
        }
    }

    /**
     * Modes 1 and 3 share the details layout; mode 2 and any unknown mode get the signal strength
     * layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutID = -1;
        if (mode == 1) {
            layoutID = R.layout.bottom_sheet_ap_details;
        } else if (mode == 2) {
            layoutID = R.layout.bottom_sheet_signal_strength;
        } else if (mode == 3) {
            layoutID = R.layout.bottom_sheet_ap_details;
        } else {
            layoutID = R.layout.bottom_sheet_signal_strength;
        }

        return inflater.inflate(layoutID, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mapFragment != null) {
            if (mode == 1 || mode == 3) {
                mapFragment.setMarkerActionEnabled(true);
            } else if (mode == 2) {
                mapFragment.setMarkerInteractionEnabled(true);
            }
        }
    }

    /**
     * Runs after the layout is inflated, so views can be looked up. When the data is missing, the
     * sheet dismisses at once instead of showing empty.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (mode == 1 || mode == 3) {

            if (entries != null) {
                setupPager();

            } else {
                this.dismiss();
            }
        } else if (mode == 2) {
            if (clients != null) {

                listContainer = (LinearLayout) view.findViewById(R.id.list_container);
                listAdapter = new ApDetailsDialog.SignalListAdapter(getContext());
                refreshList();

                TextView modeText = (TextView) view.findViewById(R.id.mode_text);
                if (modeText != null) {
                    // The title names the visualization metric the map currently uses, and the
                    // same metric decides the row colours.
                    SignalMetric type = mapFragment.getVisualizationType();
                    modeText.setText(type.getTitle());
                }

                TextView apCount = (TextView) view.findViewById(R.id.ap_count);
                if (apCount != null) {
                    // The label text is followed by ": " and the row count, so four clients end in
                    // ": 4".
                    apCount.setText(getResources().getText(R.string.label_numberOfEntries) + ": " + listAdapter.getCount());
                }
            } else {
                // if no clients

                this.dismiss();

            }
        }
    }

    /**
     * Adapter over the clients list; getView casts each item to WifiItem.
     */
    private class SignalListAdapter extends ArrayAdapter {

        public SignalListAdapter(@NonNull Context context) {
            super(context, R.layout.list_item_signal_data, clients);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            WifiItem item = (WifiItem) getItem(position);

            LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(getContext());
            // A new row is inflated on every call, ignoring convertView and parent, which is why
            // refreshList can pass nulls.
            View rootView = inflater.inflate(R.layout.list_item_signal_data, null);

            SignalMetric metric = (SignalMetric) mapFragment.getVisualizationType();

            // total is true when the noise lies within the metric's range, bounds included; rows
            // outside it show SSID and noise in dark red. Example: with a range of -90 to -30 dBm,
            // a noise of -95 is outside and turns red, while -90 is inside.
            boolean total = !(item.getNoiseLevel() > metric.getMaxValue() || item.getNoiseLevel() < metric.getMinValue());

            TextView ssid = (TextView) rootView.findViewById(R.id.item_ssid);
            if (ssid != null) {
                ssid.setText(item.getSsid());
                ssid.setTextColor(total ? MiscUtils.getThemeColor(R.attr.text_color): AppState.INSTANCE.getActivity().getColor(R.color.darkRed));
            }

            TextView noise = (TextView) rootView.findViewById(R.id.item_noise);
            if (noise != null) {
                noise.setText(item.getNoiseLevel() + " dBm");
                noise.setTextColor(total ? MiscUtils.getThemeColor(R.attr.text_color): AppState.INSTANCE.getActivity().getColor(R.color.darkRed));
            }

            TextView mac = (TextView) rootView.findViewById(R.id.item_mac);
            if (mac != null) {
                mac.setText(item.getMac());
            }

            return rootView;
        }
    }

    /**
     * Serves one page per entry and reads entries on each call, so entries must stay non-null
     * while the pager is attached.
     */
    public class DetailsPagerAdapter extends p_2 {

        private boolean expanded;
        private boolean compact;

        public DetailsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Empty titles leave the linked tabs without text.
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its position and the total count for its index label, and the
            // expanded flag is passed as the page's hideRow.
            return ApDetailFragment.newInstance(
                    (AccessPoint) entries.get(position),
                    position, getCount(),
                    expanded,
                    compact
            );
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public void setCompact(boolean compact) {
            this.compact = compact;
        }
    }

    /**
     * One page of AP details. Its fields are set only by the full constructor, so an instance the
     * system makes through the empty constructor renders nothing.
     */
    public static class ApDetailFragment extends Fragment {
        private AccessPoint accessPoint;
        private int index;
        private int total;
        private boolean hideRow;
        private boolean compact;

        public ApDetailFragment() {
        }

        public ApDetailFragment(AccessPoint accessPoint, int index, int total, boolean hideRow, boolean compact) {
            this.accessPoint = accessPoint;
            this.index = index;
            this.total = total;
            this.compact = compact;
            this.hideRow = hideRow;
        }

        public static ApDetailFragment newInstance(AccessPoint accessPoint, int index, int total, boolean hideRow, boolean compact) {

            ApDetailFragment fragment = new ApDetailFragment(accessPoint, index, total, hideRow, compact);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A page recreated by the system has no entry to show, so it stays empty.
            if (accessPoint == null) {
                return null;
            }
            int layoutID;
            // A lone entry uses the standalone layout and hides the index label; pager pages use
            // the item layout.
            if (total == 1){
                layoutID = R.layout.ap_details_view;
            } else {
                layoutID = R.layout.ap_details_view_pager_item;
            }

            View inflatedView = inflater.inflate(layoutID, container, false);

            TextView networkIndex = (TextView)inflatedView.findViewById(R.id.ap_index);
            networkIndex.setVisibility(total == 1 ? View.GONE : View.VISIBLE);
            // The index is shown one-based: position 0 of 3 fills the format with "1" and "3". The
            // local total shadows the field, hence this.total.
            String i = String.valueOf(index+1);
            String total = String.valueOf(this.total);
            networkIndex.setText(String.format(getString(R.string.formatted_network_index), i, total));

            // An all-zero BSSID sets isEmpty, and each field below then shows a dash instead of
            // its value.
            boolean isEmpty = accessPoint.getBssid().equalsIgnoreCase("00:00:00:00:00:00");

            TextView ssid = (TextView) inflatedView.findViewById(R.id.ap_ssid);
            if (ssid != null) {
                ssid.setText(accessPoint.getSsid());
            }

            TextView mac = (TextView) inflatedView.findViewById(R.id.ap_mac);
            if (mac != null) {
                mac.setText(accessPoint.getBssid().toUpperCase());
                if (isEmpty) { mac.setText("-"); }
            }

            TableRow vendorContainer = (TableRow) inflatedView.findViewById(R.id.vendor_container);
            // The vendor row is hidden when the vendor is blank after trimming; getVendor must not
            // return null here.
            boolean hideVendor = (accessPoint.getVendor().trim().length() > 0) ? false : true;
            vendorContainer.setVisibility(hideVendor ? View.GONE : View.VISIBLE);

            TextView vendor = (TextView) inflatedView.findViewById(R.id.ap_vendor);
            if (vendor != null) {
                vendor.setText(accessPoint.getVendor());
                if (isEmpty) { vendor.setText("-"); }
            }

            TextView security = (TextView) inflatedView.findViewById(R.id.ap_security);
            LinearLayout secCon = (LinearLayout) inflatedView.findViewById(R.id.security_container);
            if (security != null && secCon != null) {
                // The normalized security string is shown unless the raw value was "[Unknown]".
                String pe = !accessPoint.isSecurityUnknown() ? accessPoint.getSecurity() : "Unknown";
                security.setText(pe);
                if (isEmpty) { security.setText("-"); }
            }

            TextView regionTxt = (TextView) inflatedView.findViewById(R.id.ap_region);
            LinearLayout reCon = (LinearLayout) inflatedView.findViewById(R.id.region_container);
            if (regionTxt != null && reCon != null) {
                String pe = accessPoint.getRegion();
                regionTxt.setText(pe);
                if (isEmpty) { regionTxt.setText("-"); }
                // Compact mode hides the region row even though its text is still set.
                reCon.setVisibility(compact ? View.GONE : View.VISIBLE);
            }

            TextView channel = (TextView) inflatedView.findViewById(R.id.ap_channel);
            if (channel != null) {
                // This view shows the width value and then the band label in parentheses, so a
                // width of 40 gives "40 (" plus the label plus ")".
                channel.setText(accessPoint.getWidth() + " (" + accessPoint.getBandLabel() + ")");
                if (isEmpty) { channel.setText("-"); }
            }

            return inflatedView;
        }
    }

}
