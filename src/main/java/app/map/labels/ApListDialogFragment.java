/*
 * Shows a marker's access points in a dialog. Modes 1 and 3 use a swipeable pager of per-AP detail
 * pages, and mode 2 uses a flat list of signal rows taken from items. Any mode other than 3
 * gathers the APs from the map fragment's network group for the marker's BSSID. Mode 3 builds
 * AccessPoints from the enabled networks of the marker router's bands and sorts them by SSID.
 * onCreateView picks the layout by mode, onViewCreated fills it through setupPager or refreshList
 * or dismisses, and cancel or dismiss re-enables marker dialogs or clicks on the map fragment.
 * Pager pages read the outer accessPoints list by index.
 */
package app.map.labels;

import android.content.Context;
import android.content.DialogInterface;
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
import androidx.viewpager.widget.ViewPager;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.baseClasses.ViewPagerExtended;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.predictive.Router;
import com.google.android.material.tabs.TabLayout;

import app.compare.CompareChain;
import app.dialog.BaseDialogFragment;
import app.map.markers.MapMarker;
import app.resources.AttrIds;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.StyleIds;
import app.resources.ViewIds;
import app.util.EnumParser;
import app.wifi.Band;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApListDialogFragment extends BaseDialogFragment {

    /**
     * Source of the BSSID or router; when it is null, accessPoints stays null and the pager modes
     * dismiss at onViewCreated.
     */
    MapMarker marker;
    /**
     * Rows for mode 2, read by ApListAdapter as AccessPointInfo objects.
     */
    List items;
    /**
     * Stays null without a marker; otherwise it is filled in the constructor, and mode 3 always
     * gets a non-null list, possibly empty.
     */
    List accessPoints = null;
    LinearLayout listContainer;
    /**
     * Value 1 or 3 selects the pager and 2 the list; any other value inflates the list layout, but
     * onViewCreated then fills nothing.
     */
    private int mode;
    private MapViewFragment mapView;
    /**
     * Passed to the pager adapter as hideUnknown, so when it is true the detail pages hide their
     * capabilities row.
     */
    private boolean showDetails;

    private ApPagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    private ApListAdapter listAdapter;

    /**
     * With this constructor every field keeps its default, so mode is 0: the list layout is
     * inflated and left unfilled, and cancel or dismiss return early on the null mapView.
     */
    public ApListDialogFragment() {
    }

    public ApListDialogFragment(MapMarker marker, int mode, MapViewFragment mapView, List items, boolean details) {
        this.mode = mode;
        this.mapView = mapView;
        this.marker = marker;
        this.items = items;
        this.showDetails = details;
        if (marker != null) {

            // mapView must be non-null here whenever marker is set, or the group lookup throws.
            if (mode != 3) {
                this.accessPoints = this.mapView.findNetworkGroup(marker.getMarker().BSSID);
            } else {
                this.accessPoints = new ArrayList();
                Router ap = marker.getRouter();
                if (ap != null) {
                    // Walks only bands that have networks, skipping null or disabled networks.
                    ArrayList<Router> bandAps = ap.getBandRouters();

                    if (bandAps.size() > 0) {
                        for (Router band : bandAps) {
                            if (!band.getNetworks().isEmpty()) {
                                for (Object entry : band.getNetworks()) {
                                    Router.Network network = (Router.Network) entry;
                                    if (network != null) {
                                        if (network.isEnabled()) {
                                            // Band.GHZ2 is passed to EnumParser as the fallback
                                            // for this band string.
                                            Band b = (Band) EnumParser.parse(Band.class, network.getBand(), Band.GHZ2);
                                            // Created at position 0,0 with strength and level 0.
                                            // The vendor comes from the band's vendor info, or is
                                            // null so that AccessPoint looks it up by BSSID.
                                            AccessPoint tt = new AccessPoint(0, 0, network.getBssid(), network.getSsid(), 0, network.getChannel(), network.getChannel(), 0, network.getSecurity(), "", b, network.getCapabilities(), band.getVendorInfo() != null ? band.getVendorInfo().vendor : null);

                                            this.accessPoints.add(tt);
                                        }
                                    }
                                }
                            }

                        }

                        if (this.accessPoints.size() > 0) {
                            // Orders by upper-cased SSID, so case is ignored: "beta" (BETA) sorts
                            // before "Cafe" (CAFE).
                            Collections.sort(this.accessPoints, new Comparator() {
                                public int compareAccessPoints(AccessPoint x, AccessPoint y) {
                                    return (new CompareChain()).add(x.getSsid().toUpperCase(), y.getSsid().toUpperCase()).result();
                                }

                                @Override
                                public int compare(Object a, Object b) {
                                    return this.compareAccessPoints((AccessPoint) a, (AccessPoint) b);
                                }
                            });
                        }
                    }
                }


            }
        }


        // Only more than one AP switches the base dialog to multi-page; zero or one AP leaves it
        // as it is.
        if (this.accessPoints != null && this.accessPoints.size() > 1) {

            super.setMultiPage(true);
        }


    }


    /**
     * Rebuilds the container from scratch: it clears the container, then adds a freshly built row
     * for each adapter position. Calling it again therefore does not duplicate rows. It does
     * nothing until onViewCreated has set both the adapter and the container.
     */
    private void refreshList() {
        if (listAdapter == null || listContainer == null) return;

        int count = listAdapter.getCount();
        listContainer.removeAllViews();

        for (int i = 0; i < count; i++) {

            View view = listAdapter.getView(i, null, null);
            listContainer.addView(view);
        }
    }


    /**
     * Returns null when the map fragment isn't visible, so callers must check the result; mapView
     * must be non-null.
     */
    public static ApListDialogFragment create(MapMarker marker, int mode, MapViewFragment mapView, List items, boolean details) {


        MapViewFragment f = mapView;
        if (!f.isVisible()) return null;

        return new ApListDialogFragment(marker, mode, mapView, items, details);
    }

    private void setupPager() {
        if (getView() != null) {
            final ViewPagerExtended pager = getView().findViewById(ViewIds.apPager);

            // A lone page drops the pager padding. This size check needs accessPoints to be
            // non-null, which onViewCreated ensures before calling.
            if (accessPoints.size() == 1) {
                pager.setPadding(0, 0, 0, 0);

            }

            this.tabLayout = getView().findViewById(ViewIds.apTabs);

            if (pager != null && this.tabLayout != null) {
                // Compact mode follows whether the activity's map fragment reports its map as
                // ready, and is false when there is no map fragment.
                MapViewFragment f = AppState.INSTANCE.getActivity().getMapViewFragment();
                boolean isSpecial = false;

                if (f != null) {
                    isSpecial = f.isMapReady();
                }


                pagerAdapter = new ApPagerAdapter(getChildFragmentManager());
                pagerAdapter.setCompactMode(isSpecial);
                pagerAdapter.setHideUnknown(this.showDetails);

                pager.setAdapter(pagerAdapter);


                // Clears tabs from any earlier setup before the tabs are linked to the pager.
                this.tabLayout.removeAllTabs();
                this.tabLayout.setupWithViewPager(pager);

                pager.c(new ViewPager.SimpleOnPageChangeListener() {


                    // Lets the first settled scroll callback (offset 0.0 and 0 px) be forwarded to
                    // onPageSelected(0) exactly once; onPageSelected itself does nothing.
                    Boolean firstScroll = true;

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {

                        if (firstScroll && positionOffset == 0.0 && positionOffsetPx == 0) {
                            onPageSelected(0);
                            firstScroll = false;
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {


                    }
                });
                // After 10 ms the pager is moved to the first page.
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(0);
                    }
                }, 10);


            }
        }

    }

    /**
     * A pager mode (1 or 3) with a list other than a single AP picks its own style: theme mode 2
     * means dark, API 26 gets dedicated styles, and tablets get the large styles. For example,
     * three APs on a dark non-26 tablet give dialogDarkLarge. A single AP or any other mode falls
     * back to the base theme.
     */
    @Override
    public int getTheme() {


        if (this.mode == 1 || this.mode == 3) {
            if (accessPoints != null && accessPoints.size() == 1) {
                return super.getTheme();
            }

            int theme = MiscUtils.getThemeMode();

            boolean isDark = theme == 2;

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                return isDark ? StyleIds.dialogDarkApi26 : StyleIds.dialogLightApi26;

            } else {
                if (AppState.INSTANCE.getActivity().isTabletMode()) {
                    return isDark ? StyleIds.dialogDarkLarge : StyleIds.dialogLightLarge;
                } else {
                    return isDark ? StyleIds.dialogDark : StyleIds.dialogLight;
                }
            }
        }

        return super.getTheme();

    }


    /**
     * Mode 1 and 3 re-enable the marker dialog and mode 2 re-enables marker clicks; onDismiss
     * repeats the same switch.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);


        if (this.mapView == null) return;

        switch (this.mode) {
            case 1: {
                this.mapView.setMarkerDialogEnabled(true);
                break;
            }
            case 2: {
                this.mapView.setMarkerClicksEnabled(true);
                break;
            }
            case 3: {
                this.mapView.setMarkerDialogEnabled(true);
                break;
            }

        }
    }


    /**
     * Modes 1 and 3 share the pager layout; mode 2 and any unlisted mode get the list layout.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        switch (this.mode) {
            case 2: {
                return inflater.inflate(LayoutIds.apListDialog, container, false);
            }
            case 1: {

                return inflater.inflate(LayoutIds.apPagerDialog, container, false);
            }
            case 3: {
                return inflater.inflate(LayoutIds.apPagerDialog, container, false);
            }
        }
        return inflater.inflate(LayoutIds.apListDialog, container, false);
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (this.mapView == null) return;

        switch (this.mode) {
            case 1: {
                this.mapView.setMarkerDialogEnabled(true);
                break;
            }
            case 2: {
                this.mapView.setMarkerClicksEnabled(true);
                break;
            }
            case 3: {
                this.mapView.setMarkerDialogEnabled(true);
                break;
            }


        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        switch (this.mode) {
            case 2: {
                // Without items the list can't be built, so the dialog closes.
                if (this.items != null) {
                    listContainer = view.findViewById(ViewIds.apListContainer);
                    listAdapter = new ApListAdapter(getContext());
                    refreshList();

                    TextView heading = view.findViewById(ViewIds.apListTitle);

                    if (heading != null) {
                        heading.setText(this.mapView.getDisplayMode().getTitle());
                    }

                    TextView subHeading = view.findViewById(ViewIds.apListCount);
                    if (subHeading != null) {

                        // Shows the count label followed by the number of rows; for example, four
                        // items give "<count label>: 4".
                        subHeading.setText(getResources().getText(StringIds.apCountLabel) + ": " + this.listAdapter.getCount());

                    }
                } else {
                    dismiss();
                }
                break;
            }
            case 1: {
                // With a marker, mode 1 has the map fragment's group list here. An empty list
                // still sets up a pager with zero pages.
                if (accessPoints != null) {


                    setupPager();

                } else {
                    dismiss();
                }
                break;
            }
            case 3: {
                // Mode 3 with a marker always has a list here, even when the router had no enabled
                // networks, so this branch dismisses only when the marker was null.
                if (accessPoints != null) {


                    setupPager();

                } else {
                    dismiss();
                }
                break;
            }
        }
    }

    /**
     * Pages over the outer accessPoints list: c returns its size, p builds a detail page for a
     * position, and e returns an empty title for every position.
     */
    public class ApPagerAdapter extends androidx.fragment.app.p_2 {
        private boolean compactMode;
        private boolean hideUnknown;


        public ApPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }


        @Override
        public int c() {
            return accessPoints.size();
        }

        public void setCompactMode(boolean compactMode) {
            this.compactMode = compactMode;
        }

        public void setHideUnknown(boolean hide) {
            this.hideUnknown = hide;
        }

        /**
         * Each call creates a new page and passes the index and the total, so the page can show
         * its place, for example "1" of "3".
         */
        @Override
        public Fragment p(int position) {
            return ApDetailFragment.newInstance((AccessPoint) accessPoints.get(position), position, c(), compactMode, hideUnknown);
        }


        @Override
        public CharSequence e(int position) {
            return "";
        }

    }

    public static class ApDetailFragment extends Fragment {

        private AccessPoint accessPoint;
        private int index;
        private boolean compact;

        private int total;
        private boolean hideUnknown;


        /**
         * Delegates with a null AP, so a page built this way returns no view.
         */
        public ApDetailFragment() {
            this(null, 0, 0, false, false);
        }

        public ApDetailFragment(AccessPoint accessPoint, int index, int total, boolean compact, boolean hideUnknown) {
            this.accessPoint = accessPoint;
            this.index = index;
            this.total = total;
            this.compact = compact;
            this.hideUnknown = hideUnknown;
        }


        public static ApDetailFragment newInstance(AccessPoint accessPoint, int index, int total, boolean compact, boolean hideUnknown) {
            return new ApDetailFragment(accessPoint, index, total, compact, hideUnknown);
        }


        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            View layout = null;

            // A page recreated by the system has no entry to show, so it stays empty.
            if (accessPoint == null) {
                return null;
            }

            // A total of 1 uses the single layout and hides the index label; otherwise the label
            // gets index+1 and total, so index 0 of 3 shows "1" and "3".
            int layoutId = this.total == 1 ? LayoutIds.apDetailSingle : LayoutIds.apDetailPaged;
            layout = inflater.inflate(layoutId, container, false);
            TextView indexLabel = layout.findViewById(ViewIds.apDetailIndex);
            indexLabel.setVisibility(this.total == 1 ? View.GONE : View.VISIBLE);
            indexLabel.setText(String.format(getString(StringIds.apIndexFormat), String.valueOf(this.index + 1), String.valueOf(this.total)));

            // When the BSSID matches this literal address, the BSSID, vendor, security,
            // capabilities and channel fields all show "-" instead.
            boolean hideBSSIDLabelVendor = accessPoint.getBssid().equalsIgnoreCase("00:00:00:00:00:00");

            TextView nameView = layout.findViewById(ViewIds.apDetailSsid);
            if (nameView != null) {
                nameView.setText(accessPoint.getSsid());
            }

            TextView BSSIDEView = layout.findViewById(ViewIds.apDetailBssid);
            if (BSSIDEView != null) {
                BSSIDEView.setText(accessPoint.getBssid().toUpperCase());

                if (hideBSSIDLabelVendor) {
                    BSSIDEView.setText("-");
                }
            }


            TableRow row = layout.findViewById(ViewIds.apDetailVendorRow);
            // The vendor row shows only when the vendor has non-blank text, so a vendor of "  "
            // hides it.
            row.setVisibility(accessPoint.getVendor().trim().length() > 0 ? View.VISIBLE : View.GONE);

            TextView vendor = layout.findViewById(ViewIds.apDetailVendor);
            if (vendor != null) {
                vendor.setText(accessPoint.getVendor());

                if (hideBSSIDLabelVendor) {
                    vendor.setText("-");
                }
            }

            TextView typeLabel = layout.findViewById(ViewIds.apDetailSecurity);
            View typeLinear = layout.findViewById(ViewIds.apDetailSecurityLayout);
            if (typeLabel != null && typeLinear != null) {
                // The unknown flag overrides the formatted security label.
                String name = accessPoint.isUnknown() ? "Unknown" : accessPoint.getSecurityType();

                typeLabel.setText(name);
                if (hideBSSIDLabelVendor) {
                    typeLabel.setText("-");
                }
            }


            TextView cap = layout.findViewById(ViewIds.apDetailCapabilities);
            View capLayout = layout.findViewById(ViewIds.apDetailCapabilitiesLayout);
            if (cap != null && capLayout != null) {

                cap.setText(accessPoint.getCapabilities());
                if (hideBSSIDLabelVendor) {
                    cap.setText("-");
                }
                // Hidden when the dialog's showDetails flag arrived here as hideUnknown = true.
                capLayout.setVisibility(this.hideUnknown ? View.GONE : View.VISIBLE);

            }


            TextView channels = layout.findViewById(ViewIds.apDetailChannel);
            if (channels != null) {
                // Channel followed by the band name in parentheses, for example "6 (" plus the
                // band's resource text plus ")".
                channels.setText(accessPoint.getChannel() + " (" + accessPoint.getBandName() + ")");
                if (hideBSSIDLabelVendor) {
                    channels.setText("-");
                }
            }


            return layout;

        }


    }

    /**
     * Backed by items, whose entries must be AccessPointInfo objects. Each row is inflated fresh
     * and convertView is ignored, which matches refreshList passing null.
     */
    private class ApListAdapter extends ArrayAdapter {

        public ApListAdapter(Context context) {
            super(context, LayoutIds.apListItem, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AccessPointInfo item = (AccessPointInfo) getItem(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(LayoutIds.apListItem, (ViewGroup) null);
            SignalKind displayMode = mapView.getDisplayMode();
            // A row is out of range when its level falls outside the display mode's inclusive min
            // and max. For example, with min -90 and max -30, -95 is out of range and uses the
            // out-of-range text color.
            boolean isCapture = !(item.getSignalLevel() >= displayMode.getMin() && item.getSignalLevel() <= displayMode.getMax());

            TextView labelView = view.findViewById(ViewIds.apItemName);
            if (labelView != null) {
                labelView.setText(item.getLabel());
                labelView.setTextColor(isCapture ? AppState.INSTANCE.getActivity().getColor(ColorIds.outOfRangeText) : MiscUtils.getThemeColor(AttrIds.itemTextColor));
            }

            TextView levelView = view.findViewById(ViewIds.apItemLevel);
            if (levelView != null) {
                // Level with unit, for example "-67 dBm".
                String levelString = item.getSignalLevel() + " dBm";
                levelView.setText(levelString);
                levelView.setTextColor(isCapture ? AppState.INSTANCE.getActivity().getColor(ColorIds.outOfRangeText) : MiscUtils.getThemeColor(AttrIds.itemTextColor));
            }

            TextView detailsView = view.findViewById(ViewIds.apItemDetails);
            if (detailsView != null) {
                detailsView.setText(item.getDetails());
            }


            return view;
        }


    }


}
