/*
 * Shows one of three option screens picked by the mode string: a BLE device panel for "1", a
 * grouped, checkable Wi-Fi network list for "2" and "4", and signal visualisation settings for
 * "3". User edits set the changed flag. Apply, reset, or accept() with pending edits go through
 * applyAndExit to submitIfValid, which validates and calls sendResult; clearing the filter calls
 * submitIfValid directly. sendResult stops an idle map view and starts a ResultPoller, which later
 * has ResultApplier save the values and call the validator channel. The busy flag blocks repeat
 * submissions, and initializing keeps setupViews' own control updates from counting as edits.
 */
package com.lansatec.netspot;

import app.map.markers.WifiItem;
import app.map.markers.ApListAdapter;
import app.map.markers.MarkerSizeType;
import app.map.markers.MarkerVisibilityType;
import app.map.markers.SignalMetric;
import resources.AttrIds;
import app.resources.ColorIds;
import resources.LayoutIds;
import resources.MenuIds;
import app.resources.ResourceIds;
import resources.SignalIcons;
import resources.StringIds;
import app.resources.ViewIds;
import com.lansatec.netspot.wifi.band.WiFiWidth;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.menu.mapview.MapViewFragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link VisualizationOptionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VisualizationOptionsFragment extends Fragment implements MiscUtils.Filter {
    // the fragment initialization parameters
    private static final String ARG_PARAM0 = "param0";
    /**
     * Bundle keys under which newInstance stores mode, selected title and subtitle; onCreate reads
     * the same three keys back, so both sides must change together.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Screen selector from the arguments: "1" BLE device, "2" and "4" Wi-Fi selection, "3" signal
     * settings. The menu, the view and most handlers branch on it with equals, so onCreate must
     * have read it before they run.
     */
    private String mode;
    /**
     * Compared with the row texts of the BLE device layout to highlight the current choice, and
     * passed to the validator channel by ResultApplier.
     */
    String selectedTitle;//для BLE
    private String subtitle;
    private View rootView;
    /**
     * Set by submitIfValid when a submission starts. Only a failed signal-screen check clears it
     * again, so after a successful submission every further one returns false.
     */
    private boolean busy = false;
    /**
     * True while setupViews loads stored values into the controls, so the listener callbacks that
     * loading fires do not call markChanged.
     */
    private boolean initializing = true;
    /**
     * Pending-edit flag read by accept(); sendResult clears it through markChanged(false, ...).
     */
    private boolean changed = false;
    /**
     * Taken from map.isSurvey() in onCreate and left true without a map view or scan session. When
     * false, several sections are hidden and vendor text is kept in the Wi-Fi rows.
     */
    private boolean controlsVisible = true;
    private MenuItem clearItem;
    private EditText signalEdit;
    private EditText minEdit;
    private EditText maxEdit;
    private TextView signalLabel;
    private TextView rangeLabel;
    /**
     * Package-visible so ResultApplier can read the slider values through progressToValue.
     */
    SeekBar signalSeekBar;
    SeekBar minSeekBar;
    SeekBar maxSeekBar;
    /**
     * Metric from the map view's getDisplayMode(). The min and max bars and their labels use its
     * limits, and ResultApplier writes the new min and max into it. Stays null if no map view
     * fragment existed in onCreate.
     */
    SignalMetric signalRange;
    /**
     * Selected heatmap gradient, loaded from Settings and set to 1, 2 or 3 by the gradient option
     * clicks.
     */
    int gradientType;
    /**
     * Switch states loaded from Settings in setupViews, updated by each switch's listener and
     * saved as 1 or 0 by ResultApplier.
     */
    boolean underlyingMapVisible;
    boolean pathVisible;
    boolean greyOutVisible;
    boolean apTitlesVisible;
    boolean apPlacementSelected;
    /**
     * Popup menu choices; the menu listeners replace them and ResultApplier saves them.
     */
    MarkerVisibilityType markersVisibleType;
    MarkerSizeType markersSizeType;
    private TextView markersVisibleLabel;
    private TextView markersSizeLabel;

    public void refresh() {
    }

    /**
     * Registration runs in the constructor, so it also happens when the framework recreates the
     * fragment, which it does through this no-argument constructor.
     */
    public VisualizationOptionsFragment() {
        // Required empty public constructor
        MiscUtils.getInstance().setFilter(this, false);
    }


    /**
     * Values go into the arguments Bundle rather than fields so they are restored with the
     * fragment after recreation; onCreate reads them back.
     */
    public static VisualizationOptionsFragment newInstance(String mode, String selectedTitle, String subtitle) {
        VisualizationOptionsFragment fragment = new VisualizationOptionsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM0, mode);
        args.putString(ARG_PARAM1, selectedTitle);
        args.putString(ARG_PARAM2, subtitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tablet window padding is reapplied on every configuration change, but the activity is only
     * notified while the fragment is visible.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppState appState = AppState.INSTANCE;
        appState.getActivity().updateWindowPaddingForTablet(rootView);

        if (this.isVisible()) appState.getActivity().onFragmentConfigurationChanged("VisualizationOptionsFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mode = getArguments().getString(ARG_PARAM0);
            selectedTitle = getArguments().getString(ARG_PARAM1);
            subtitle = getArguments().getString(ARG_PARAM2);

            // signalRange and controlsVisible come from the map view fragment. Without it
            // signalRange stays null and controlsVisible keeps its default true; without a scan
            // session only controlsVisible keeps its default.
            MapViewFragment fragment = AppState.INSTANCE.getActivity().getMapViewFragment();
            if (fragment != null) {
                signalRange = fragment.getDisplayMode();
                Map map = fragment.getScanSession();
                if (map != null) {
                    controlsVisible = map.isSurvey();
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items already in the menu are removed before this screen's own set is inflated, so
        // actions of the previous screen do not stay.
        menu.clear();
        inflater.inflate(MenuIds.visualizationOptions, menu);

        final MenuItem liveItem = menu.findItem(ViewIds.actionClearFilter);
        // The clear-filter action is shown only while the activity's filter text is non-empty.
        liveItem.setVisible(AppState.INSTANCE.getActivity().getFilterText().length() > 0);
        liveItem.setActionView(LayoutIds.actionClearFilterLayout);
        // With a custom action view, taps reach the view rather than the menu item, so each
        // listener forwards the tap to onOptionsItemSelected with its item.
        MenuItemCompat.getActionView(liveItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(liveItem);

            }
        });

        final MenuItem resetItem = menu.findItem(ViewIds.actionReset);
        // Reset appears only outside modes 1, 2 and 4, so among the known modes only on the signal
        // settings screen.
        resetItem.setVisible(!mode.equals("1") && !mode.equals("2") && !mode.equals("4"));
        resetItem.setActionView(LayoutIds.actionResetLayout);
        MenuItemCompat.getActionView(resetItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(resetItem);

            }
        });

        clearItem = menu.findItem(ViewIds.actionApply);
        clearItem.setActionView(LayoutIds.actionApplyLayout);

        if (mode.equals("1")) {
            clearItem.setVisible(false);//Button in BLE device screen
        }
        // After this the apply action is hidden in every mode; its click listener is still
        // installed.
        clearItem.setVisible(false);
        MenuItemCompat.getActionView(clearItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(clearItem);

            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Modes 1 and 3 hide the activity's bottom menu; accept() shows it again when it runs
        // while the fragment is visible in these modes.
        if (mode.equals("1") || mode.equals("3"))
            AppState.INSTANCE.getActivity().setBottomMenuVisible(false);
        if (mode.equals("1")) {//BLE device
            rootView = inflater.inflate(LayoutIds.fragmentBleDevice, container, false);
            LinearLayout layoutAccessPoint = rootView.findViewById(ViewIds.accessPointLayout);
            TextView textView = rootView.findViewById(ViewIds.accessPointText);
            ImageView icon = rootView.findViewById(ViewIds.accessPointIcon);
            // Each of the three option rows gets the selected background and its icon only when
            // its label text equals selectedTitle; the access point row is also hidden unless
            // controlsVisible.
            if (layoutAccessPoint != null) {
                layoutAccessPoint.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);

                if (textView.getText().equals(selectedTitle)) {
                    layoutAccessPoint.setBackgroundColor(MiscUtils.getThemeColor(AttrIds.selectedItemBackground));
                    icon.setVisibility(View.VISIBLE);
                }
            }
            LinearLayout layoutBeacon = rootView.findViewById(ViewIds.beaconLayout);
            TextView beaconText = rootView.findViewById(ViewIds.beaconText);
            ImageView beaconIcon = rootView.findViewById(ViewIds.beaconIcon);
            if (layoutBeacon != null) {
                if (beaconText.getText().equals(selectedTitle)) {
                    layoutBeacon.setBackgroundColor(MiscUtils.getThemeColor(AttrIds.selectedItemBackground));
                    beaconIcon.setVisibility(View.VISIBLE);
                }
            }
            LinearLayout layoutBle = rootView.findViewById(ViewIds.bleLayout);
            TextView bleText = rootView.findViewById(ViewIds.bleText);
            ImageView bleIcon = rootView.findViewById(ViewIds.bleIcon);
            if (layoutBle != null) {
                if (bleText.getText().equals(selectedTitle)) {
                    layoutBle.setBackgroundColor(MiscUtils.getThemeColor(AttrIds.selectedItemBackground));
                    bleIcon.setVisibility(View.VISIBLE);
                }
            }

            TextView textMobileModel = rootView.findViewById(ViewIds.deviceModelText);
            if (textMobileModel != null) {
                // Device name in upper case, built from the Build manufacturer and model.
                textMobileModel.setText((Build.MANUFACTURER + " " + Build.MODEL).toUpperCase());
            }
            TextView textTxt = rootView.findViewById(ViewIds.txPowerText);
            if (textTxt != null) {
                textTxt.setText(((String) getResources().getText(StringIds.txPower)).toUpperCase());
            }

            // When both panels exist, exactly one of the supported and unsupported panels is
            // visible, chosen by controlsVisible.
            LinearLayout layoutBLEsupported = rootView.findViewById(ViewIds.bleSupportedLayout);
            if (layoutBLEsupported != null) {
                layoutBLEsupported.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
            }
            LinearLayout layoutBLENONsupported = rootView.findViewById(ViewIds.bleUnsupportedLayout);
            if (layoutBLENONsupported != null) {
                layoutBLENONsupported.setVisibility(!controlsVisible ? View.VISIBLE : View.GONE);
            }
        }
        if (mode.equals("2") || mode.equals("4")) {//Wi-Fi selections
            rootView = inflater.inflate(LayoutIds.fragmentWifiSelection, container, false);
            ExpandableListView accessPointList = rootView.findViewById(ViewIds.accessPointList);
            // Group headers in display order, each header's child rows, and the positions of
            // groups to expand because they hold a selected network.
            HashMap<WifiItem, List<WifiItem>> mapAccessPointList = new HashMap<>();
            List<WifiItem> listGroupHeader = new ArrayList<>();
            List<Integer> expandGroupList = new ArrayList<>();
            List<WifiItem> mac_data_list;
            String netName;
            MapViewFragment fragment = AppState.INSTANCE.getActivity().getMapViewFragment();
            // The list is built only when the map view supplies a non-empty overlay list;
            // otherwise the adapter gets empty data and netName is empty.
            if ((fragment != null) && ((mac_data_list = fragment.getOverlayItems()) != null && mac_data_list.size() > 0)) {
                // Holds the current run of consecutive entries sharing one SSID; a run closes when
                // the SSID changes, so equal SSIDs that are not adjacent end up in separate runs.
                List<WifiItem> listNosortek = new ArrayList<>();
                // groups with a single entry are collected here
                List<WifiItem> listUngrouped = new ArrayList<>();
                String groupName = mac_data_list.get(0).getSsid();
                // netName tracks the MAC with the highest getNoiseLevel() over all entries.
                // Starting at -96 means only levels above -96 can set it; otherwise it stays
                // empty.
                int netLevel = -96;
                netName = "";
                // Example: SSIDs A, A, B, C, C give groups "A (2)" and "C (2)", while B becomes
                // the only row of "UNGROUPED (1)".
                for (int i = 0; i < mac_data_list.size(); i++) {
                    if (mac_data_list.get(i).getSsid().equals(groupName)) {
                        int rssi = mac_data_list.get(i).getNoiseLevel();
                        if (netLevel < rssi) {
                            netName = mac_data_list.get(i).getMac();
                            netLevel = rssi;
                        }
                        // Each row is a new WifiItem copying the source fields, except that vendor
                        // text is kept only when controlsVisible is false, and the last argument
                        // is the getNoiseLevel() value.
                        listNosortek.add(new WifiItem(
                                mac_data_list.get(i).getMac(),
                                mac_data_list.get(i).getSsid(),
                                mac_data_list.get(i).getChannel(),
                                mac_data_list.get(i).getSignalLevel(),
                                mac_data_list.get(i).getBandwidth(),
                                controlsVisible ? "" : mac_data_list.get(i).getVendor(),
                                mac_data_list.get(i).getSecurity(),
                                mac_data_list.get(i).isSelected(),
                                rssi
                        ));
                    } else {
                        // A run of one entry forms no group and goes to the ungrouped list. The
                        // run is never empty here, since the first entry always matches groupName
                        // and each closed run is refilled at once.
                        if (listNosortek.size() < 2) {
                            listUngrouped.add(listNosortek.get(0));
                        } else {
                            // Header rows are WifiItems whose only content is the title, SSID plus
                            // run length such as "X (3)", with zero or empty other fields.
                            WifiItem groupHeader = new WifiItem("", groupName + " (" + listNosortek.size() + ")", 0, 0, WiFiWidth.MHZ_20, "", "", false, 0);
                            listGroupHeader.add(groupHeader);
                            // The run is copied because listNosortek is cleared and reused for the
                            // next run; storing it directly would empty the group.
                            List<WifiItem> listTmp = new ArrayList<>(listNosortek.size());
                            listTmp.addAll(listNosortek);
                            int count = countSelected(listTmp);
                            // The header is checked only when every child is selected, and the
                            // group is queued for expansion when at least one is; its position is
                            // taken as the map size after the put.
                            if (count == listTmp.size()) {
                                groupHeader.setSelected(true);
                            }
                            mapAccessPointList.put(groupHeader, listTmp);
                            if (count > 0) {
                                expandGroupList.add(mapAccessPointList.size() - 1);
                            }
                        }
                        listNosortek.clear();
                        int rssi = mac_data_list.get(i).getNoiseLevel();
                        if (netLevel < rssi) {
                            netName = mac_data_list.get(i).getMac();
                            netLevel = rssi;
                        }
                        listNosortek.add(new WifiItem(
                                mac_data_list.get(i).getMac(),
                                mac_data_list.get(i).getSsid(),
                                mac_data_list.get(i).getChannel(),
                                mac_data_list.get(i).getSignalLevel(),
                                mac_data_list.get(i).getBandwidth(),
                                controlsVisible ? "" : mac_data_list.get(i).getVendor(),
                                mac_data_list.get(i).getSecurity(),
                                mac_data_list.get(i).isSelected(),
                                rssi
                        ));
                        // groupName moves to the new SSID only after the old run was stored under
                        // its name, and the current entry already starts the new run.
                        groupName = mac_data_list.get(i).getSsid();
                    }
                }
                // Closes the final run, which the loop leaves open because no later SSID change
                // closes it.
                if (listNosortek.size() < 2) {
                    listUngrouped.add(listNosortek.get(0));
                } else {
                    WifiItem groupHeader = new WifiItem("", groupName + " (" + listNosortek.size() + ")", 0, 0, WiFiWidth.MHZ_20, "", "", false, 0);
                    listGroupHeader.add(groupHeader);
                    List<WifiItem> listTmp = new ArrayList<>(listNosortek.size());
                    listTmp.addAll(listNosortek);
                    int count = countSelected(listTmp);
                    if (count == listTmp.size()) {
                        groupHeader.setSelected(true);
                    }
                    mapAccessPointList.put(groupHeader, listTmp);
                    if (count > 0) {
                        expandGroupList.add(mapAccessPointList.size() - 1);
                    }
                }

                // Singleton runs form one trailing UNGROUPED group after all SSID groups; its
                // header is checked only when it has selected children and all of them are.
                int countAllSelected = countSelected(listUngrouped);
                if (listUngrouped.size() > 0) {
                    listGroupHeader.add(new WifiItem("", "UNGROUPED" + " (" + listUngrouped.size() + ")", 0, 0, WiFiWidth.MHZ_20, "", "", false, 0));
                    if (countAllSelected > 0 && countAllSelected == listUngrouped.size()) {
                        listGroupHeader.get(listGroupHeader.size() - 1).setSelected(true);
                    }
                    mapAccessPointList.put(listGroupHeader.get(listGroupHeader.size() - 1), listUngrouped);
                    if (countAllSelected > 0) {
                        expandGroupList.add(mapAccessPointList.size() - 1);
                    }
                }
            } else {
                netName = "";
            }
            ApListAdapter groupedListAdapter = new ApListAdapter(getActivity(), listGroupHeader, mapAccessPointList, this);

            if (accessPointList != null) {
                accessPointList.setAdapter(groupedListAdapter);
                // Group clicks only toggle expansion; returning true marks the click as handled so
                // the list adds no default handling.
                accessPointList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        if (parent.isGroupExpanded(groupPosition)) {
                            parent.collapseGroup(groupPosition);
                        } else {
                            parent.expandGroup(groupPosition);
                        }
                        return true;
                    }
                });
            }


            // Groups with selected networks are expanded. If there are none, the group holding the
            // netName entry, the one with the highest getNoiseLevel(), is opened instead.
            if (expandGroupList.size() > 0) {
                for (int i = 0; i < expandGroupList.size(); i++) {
                    accessPointList.expandGroup(expandGroupList.get(i));
                }
            } else {
                for (int i = 0; i < groupedListAdapter.getGroupCount(); i++) {//все строки
                    for (int j = 0; j < groupedListAdapter.getChildrenCount(i); j++) {//строки группы
                        WifiItem child = (WifiItem) groupedListAdapter.getChild(i, j);
                        if (child.getMac().equals(netName)) {
                            accessPointList.expandGroup(i);
                            break;
                        }
                    }
                }
            }
        }
        if (mode.equals("3")) {//Signal settings
            rootView = inflater.inflate(LayoutIds.fragmentSignalSettings, container, false);
            // setupViews looks up every control in rootView, so the layout must be inflated first.
            setupViews();
        }

        rootView.setNestedScrollingEnabled(false);

        return rootView;
    }

    /**
     * Maps progress 0..100 linearly onto the bar's range. The signal bar uses SignalMetric.SIGNAL,
     * and the min and max bars use signalRange. Example: for a range of -100..0, progress 40 gives
     * -60.
     */
    final int progressToValue(SeekBar sb) {
        // getMaxLimit gives the value at progress 0 and getMinLimit the value at progress 100;
        // setSeekBarValue, validateSignal and validateMinMax use the same pairing.
        float min = (sb == signalSeekBar ? SignalMetric.SIGNAL : signalRange).getMaxLimit();
        float max = (sb == signalSeekBar ? SignalMetric.SIGNAL : signalRange).getMinLimit();
        // The result is rounded to an integer, so with a span wider than 100 units neighbouring
        // progress steps skip values; a 200-unit span moves 2 per step.
        return (int) Math.round(min + ((float) sb.getProgress()) * (max - min) / 100.0f);
    }

    /**
     * Walks every group's children in adapter order and returns the selected ones; header rows are
     * not included. Returns an empty list when the root view has no access point list.
     */
    final List getSelectedItems() {
        List<WifiItem> itemsList = new ArrayList<>();
        ExpandableListView accessPointList = rootView.findViewById(ViewIds.accessPointList);
        if (accessPointList != null) {
            ApListAdapter groupedListAdapter = (ApListAdapter) accessPointList.getExpandableListAdapter();
            for (int i = 0; i < groupedListAdapter.getGroupCount(); i++) {
                for (int j = 0; j < groupedListAdapter.getChildrenCount(i); j++) {
                    WifiItem item = (WifiItem) groupedListAdapter.getChild(i, j);
                    if (item.isSelected()) {
                        itemsList.add(item);
                    }
                }
            }
        }
        return itemsList;
    }

    private int countSelected(List<WifiItem> items) {
        int count = 0;
        for (WifiItem item : items) {
            if (item.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Inverse of progressToValue: a value equal to getMaxLimit gives progress 0, one equal to
     * getMinLimit gives 100. Example: with limits -100 and 0, value -60 gives round(100 * 40 /
     * 100) = 40. Values outside the limits yield progress below 0 or above 100, which SeekBar
     * clamps.
     */
    private void setSeekBarValue(SeekBar sb, int value) {
        float min = (sb == signalSeekBar ? SignalMetric.SIGNAL : signalRange).getMaxLimit();
        float max = (sb == signalSeekBar ? SignalMetric.SIGNAL : signalRange).getMinLimit();
        int provideValue = Math.round(100.0F * (value - min) / (max - min));
        // Skipping an unchanged progress avoids firing the bar's listener again, which matters
        // because those listeners call this method themselves.
        if (sb.getProgress() != provideValue) {
            sb.setProgress(provideValue);
        }
    }

    /**
     * Returns false and does nothing while busy is set.
     */
    private boolean submitIfValid() {
        boolean result = true;
        if (busy) {
            return false;
        } else {
            busy = true;
            // Without a registered validator nothing is sent, but busy stays set and true is
            // returned.
            if (MiscUtils.getInstance().getValidator() != null) {
                // Wi-Fi modes send at once; applyAndExit has already checked that something is
                // selected.
                if (mode.equals("2") || mode.equals("4")) {//Wi-Fi selections
                    sendResult(mode);
                }
                if (mode.equals("3")) { //Signal screen
                    MiscUtils.hideKeyboard();
                    boolean valueChecked = true;
                    // Fields are checked in the order signal, min, max, and the first invalid one
                    // takes focus; each valid check with apply true also moves its slider.
                    boolean isValid = validateSignal(String.valueOf(signalEdit.getText()), true);
                    if (!isValid) {
                        signalEdit.requestFocus();
                        valueChecked = false;
                    } else {
                        isValid = this.validateMinMax(String.valueOf(minEdit.getText()), true, true);
                        if (!isValid) {
                            minEdit.requestFocus();
                            valueChecked = false;
                        } else {
                            isValid = this.validateMinMax(String.valueOf(maxEdit.getText()), false, true);
                            if (!isValid) {
                                maxEdit.requestFocus();
                                valueChecked = false;
                            }
                        }
                    }
                    // On failure busy is cleared so the user can correct and apply again; on
                    // success it stays set.
                    if (!valueChecked || !isValid) {
                        busy = false;
                        result = false;
                    } else {
                        sendResult(mode);
                    }
                }
            }
        }
        return result;
    }

    /**
     * message is the mode string, which ResultPoller and ResultApplier branch on.
     */
    private void sendResult(final String message) {
        // Clearing changed first means accept() will not start another apply for the same edits.
        markChanged(false, "setResultInt");
        final MapViewFragment mapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
        final MiscUtils.Validator resultsChannel = MiscUtils.getInstance().getValidator();
        if (mapViewFragment != null) {
            AppState.INSTANCE.getActivity().log("setResult() 2");
            // wasIdle records whether the map view was not busy; an idle map view is stopped, and
            // the flag travels on to the channel call in ResultApplier.
            final boolean wasIdle = !mapViewFragment.isBusy();
            if (wasIdle) {
                mapViewFragment.setStopped(true);
            }
            // A Handler made this way binds to the calling thread's looper, and the poller reposts
            // itself on it. If the map view fragment is gone, nothing is sent and busy stays set.
            final Handler handler = new Handler();
            handler.postDelayed(new ResultPoller(this, mapViewFragment, message, resultsChannel, wasIdle, handler), 10L);
        }
    }

    /**
     * Loads stored settings into every signal-screen control and wires their listeners. It runs
     * from onCreateView and again after a confirmed reset. The initializing flag spans the whole
     * method so this loading does not count as a user edit.
     */
    private void setupViews() {
        initializing = true;

        View.OnClickListener viewClickListenerMarkersVisible = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get the contextual-toolbar layout
                LinearLayout toolbarSection = rootView.findViewById(ViewIds.markersVisibleAnchor);
                //if valid layout received
                if (toolbarSection != null) {
                    // Opening the menu already marks the screen changed, before any item is
                    // chosen.
                    markChanged(true, "markersVisibleType");

                    //call popup menu
                    showMarkersVisibleMenu(toolbarSection);
                }
            }
        };
        View.OnClickListener viewClickListenerMarkersSize = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get the contextual-toolbar layout
                LinearLayout toolbarSection = rootView.findViewById(ViewIds.markersSizeAnchor);
                //if valid layout received
                if (toolbarSection != null) {
                    markChanged(true, "viewClickListenerMarkersSize");

                    //call popup menu
                    showMarkersSizeMenu(toolbarSection);
                }
            }
        };


        ImageView s1v = rootView.findViewById(ViewIds.gradientImage1);
        if (s1v != null) {
            // Each preview draws gradient type 1, 2 or 3 over the current signalRange.
            s1v.setImageBitmap(SignalIcons.getGradientBitmap(1,signalRange));
        }

        ImageView s2v = rootView.findViewById(ViewIds.gradientImage2);
        if (s2v != null) {
            s2v.setImageBitmap(SignalIcons.getGradientBitmap(2,signalRange));
        }

        ImageView s3v = rootView.findViewById(ViewIds.gradientImage3);
        if (s3v != null) {
            s3v.setImageBitmap(SignalIcons.getGradientBitmap(3,signalRange));
        }

        // With init true, setGradientType highlights the stored option without marking a change.
        gradientType = AppState.INSTANCE.getSettings().getHeatmapType();
        setGradientType(gradientType, true);

        LinearLayout apDetectionSection = rootView.findViewById(ViewIds.apDetectionSection);
        if (apDetectionSection != null) {
            apDetectionSection.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        }

        LinearLayout markersVisibleSection = rootView.findViewById(ViewIds.markersVisibleSection);
        if (markersVisibleSection != null) {
            markersVisibleSection.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
            markersVisibleSection.setOnClickListener(viewClickListenerMarkersVisible);
        }
        LinearLayout markersSizeSection = rootView.findViewById(ViewIds.markersSizeSection);
        if (markersSizeSection != null) {
            markersSizeSection.setOnClickListener(viewClickListenerMarkersSize);
        }

        LinearLayout signalRangeSection1 = rootView.findViewById(ViewIds.signalRangeSection1);
        if (signalRangeSection1 != null) {
            signalRangeSection1.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        }
        LinearLayout signalRangeSection2 = rootView.findViewById(ViewIds.signalRangeSection2);
        if (signalRangeSection2 != null) {
            signalRangeSection2.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        }

        signalSeekBar = rootView.findViewById(ViewIds.signalSeekBar);
        signalEdit = rootView.findViewById(ViewIds.signalEdit);
        minSeekBar = rootView.findViewById(ViewIds.minSeekBar);
        maxSeekBar = rootView.findViewById(ViewIds.maxSeekBar);
        minEdit = rootView.findViewById(ViewIds.minEdit);
        maxEdit = rootView.findViewById(ViewIds.maxEdit);



        TextView minRangeLabel, maxRangeLabel;
        minRangeLabel = rootView.findViewById(ViewIds.minRangeStart);
        maxRangeLabel = rootView.findViewById(ViewIds.maxRangeStart);
        if ((minRangeLabel != null) && (maxRangeLabel != null)) {
            // The start labels of both range bars show getMaxLimit and the end labels getMinLimit,
            // matching the progress 0 and 100 ends used by progressToValue.
            minRangeLabel.setText(String.valueOf(signalRange.getMaxLimit()));
            maxRangeLabel.setText(String.valueOf(signalRange.getMaxLimit()));
        }

        minRangeLabel = rootView.findViewById(ViewIds.minRangeEnd);
        maxRangeLabel = rootView.findViewById(ViewIds.maxRangeEnd);
        if ((minRangeLabel != null) && (maxRangeLabel != null)) {
            minRangeLabel.setText(String.valueOf(signalRange.getMinLimit()));
            maxRangeLabel.setText(String.valueOf(signalRange.getMinLimit()));
        }

        signalLabel = (TextView) rootView.findViewById(ViewIds.minSignalLabel);
        if (signalLabel != null) {
            signalLabel.setText(signalRange.getTitle());
        }
        rangeLabel = (TextView) rootView.findViewById(ViewIds.maxSignalLabel);
        if (rangeLabel != null) {
            rangeLabel.setText(signalRange.getShortLabel());
        }

        // One watcher serves all three fields; a validator runs when its field's current text has
        // the same hashCode as the changed Editable s. These calls pass apply false, so typing
        // only recolours the field and leaves the sliders alone until Enter or loss of focus.
        TextWatcher textChangeListener = new TextWatcher() {
            private String textOf(Editable editable) {
                return editable.toString();
            }

            public void afterTextChanged(Editable s) {
                String inVal = this.textOf(s);
                if (!initializing) {
                    markChanged(true, "afterTextChanged");
                }
                if (signalEdit.getText().hashCode() == s.hashCode()) {
                    validateSignal(inVal, false);
                }
                if (minEdit.getText().hashCode() == s.hashCode()) {
                    validateMinMax(inVal, true, false);
                }
                if (maxEdit.getText().hashCode() == s.hashCode()) {
                    validateMinMax(inVal, false, false);
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        signalEdit.addTextChangedListener(textChangeListener);
        // Enter validates with apply true, which moves the slider; a valid value consumes the key
        // and an invalid one lets it through.
        signalEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String inVal = String.valueOf(signalEdit.getText());
                    return validateSignal(inVal, true);
                }
                return false;
            }
        });
        // Leaving the field applies its value the same way Enter does.
        signalEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String inVal = String.valueOf(signalEdit.getText());
                    validateSignal(inVal, true);
                }

            }
        });
        minEdit.addTextChangedListener(textChangeListener);
        minEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String inVal = String.valueOf(minEdit.getText());
                    return validateMinMax(inVal, true, true);
                }
                return false;
            }
        });
        minEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String inVal = String.valueOf(minEdit.getText());
                    validateMinMax(inVal, true, true);
                }

            }
        });
        maxEdit.addTextChangedListener(textChangeListener);
        maxEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String inVal = String.valueOf(maxEdit.getText());
                    return validateMinMax(inVal, false, true);
                }
                return false;
            }
        });
        maxEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String inVal = String.valueOf(maxEdit.getText());
                    validateMinMax(inVal, false, true);
                }

            }
        });

        // Each bar gets 10 dp side padding, converted to pixels.
        signalSeekBar.setPadding(((int) MiscUtils.dpToPx(10.0F)), 0, ((int) MiscUtils.dpToPx(10.0F)), 0);
        SeekBar.OnSeekBarChangeListener sbChangeListener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                if (!initializing) {
                    markChanged(true, "слайдер AP Detection");
                }
                // Writing the bar's value into the field fires the shared TextWatcher, then the
                // value is validated with apply true.
                if (signalEdit != null) signalEdit.setText(String.valueOf(progressToValue(signalSeekBar)));

                validateSignal(String.valueOf(signalEdit.getText()), true);


            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        signalSeekBar.setOnSeekBarChangeListener(sbChangeListener);

        minSeekBar.setPadding(((int) MiscUtils.dpToPx(10.0F)), 0, ((int) MiscUtils.dpToPx(10.0F)), 0);
        SeekBar.OnSeekBarChangeListener minSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Outside setup, a min bar reaching or passing the max bar is pushed back to one
                // unit below it, and setSeekBarValue re-enters this listener with the corrected
                // progress. Example: max at -50 and min dragged to -48 resets min to -51.
                if (!initializing) {
                    markChanged(true, "слайдер минимального сигнала");
                    int oldMin = progressToValue(seekBar);
                    int nextMin = progressToValue(maxSeekBar);
                    if (oldMin >= nextMin) {
                        setSeekBarValue(seekBar, progressToValue(maxSeekBar) - 1);
                    }
                }
                if (minEdit != null) minEdit.setText(String.valueOf(progressToValue(minSeekBar)));

                // Both fields are revalidated because moving the min bar can change whether the
                // max field's value is valid.
                validateMinMax(String.valueOf(minEdit.getText()), true, true);
                validateMinMax(String.valueOf(maxEdit.getText()), false, true);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        minSeekBar.setOnSeekBarChangeListener(minSeekBarListener);

        maxSeekBar.setPadding(((int) MiscUtils.dpToPx(10.0F)), 0, ((int) MiscUtils.dpToPx(10.0F)), 0);
        SeekBar.OnSeekBarChangeListener maxSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                // Mirror of the min bar rule: max stays at least one unit above min, so with min
                // at -70 a max dragged to -72 resets to -69.
                if (!initializing) {
                    markChanged(true, "слайдер максимального сигнала");
                    int oldMax = progressToValue(seekBar);
                    int nextMax = progressToValue(minSeekBar);
                    if (oldMax <= nextMax) {
                        setSeekBarValue(seekBar, progressToValue(minSeekBar) + 1);
                    }
                }
                if (maxEdit != null) maxEdit.setText(String.valueOf(progressToValue(maxSeekBar)));

                validateMinMax(String.valueOf(minEdit.getText()), true, true);
                validateMinMax(String.valueOf(maxEdit.getText()), false, true);


            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        maxSeekBar.setOnSeekBarChangeListener(maxSeekBarListener);

        // Each bar is first set to 40 so that the following setSeekBarValue call changes its
        // progress, which fires the listener that fills the matching edit field, unless the stored
        // value also maps to 40.
        signalSeekBar.setProgress(40);
        minSeekBar.setProgress(40);
        maxSeekBar.setProgress(40);

        AppState appState = AppState.INSTANCE;

        setSeekBarValue(signalSeekBar, appState.getSettings().getVisAPDetectionSignal());
        setSeekBarValue(minSeekBar, signalRange.getMaxValue());
        setSeekBarValue(maxSeekBar, signalRange.getMinValue());


        Switch swichUnderlyingMap = (Switch) rootView.findViewById(ViewIds.switchUnderlyingMap);
        // A stored switch value counts as on only when it equals 1.
        underlyingMapVisible = appState.getSettings().getVisUnderlyingMap() == 1;
        if (swichUnderlyingMap != null) {
            swichUnderlyingMap.setChecked(underlyingMapVisible);
            swichUnderlyingMap.setOnCheckedChangeListener((buttonView, isChecked) -> {
                markChanged(true, "switchUnderlyingMap");
                underlyingMapVisible = isChecked;
            });

            // Tapping the surrounding row toggles the switch, which runs the same checked-change
            // listener as a direct tap.
            LinearLayout swichUnderlyingMapSwipe = (LinearLayout) rootView.findViewById(ViewIds.switchUnderlyingMapRow);
            if (swichUnderlyingMapSwipe != null) {
                swichUnderlyingMapSwipe.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        swichUnderlyingMap.setChecked(!swichUnderlyingMap.isChecked());
                    }

                });
            }
        }

        Switch swichPath = (Switch) rootView.findViewById(ViewIds.switchPath);
        pathVisible = appState.getSettings().getVisPath() == 1;
        if (swichPath != null) {
            swichPath.setChecked(pathVisible);
            swichPath.setOnCheckedChangeListener((buttonView, isChecked) -> {
                markChanged(true, "switchPath");
                pathVisible = isChecked;
            });
            LinearLayout swichPathSwipe = (LinearLayout) rootView.findViewById(ViewIds.switchPathRow);
            if (swichPathSwipe != null) {
                // The path and grey-out rows are hidden when controlsVisible is false, though
                // their switches are still loaded and wired.
                swichPathSwipe.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
                swichPathSwipe.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        swichPath.setChecked(!swichPath.isChecked());
                    }

                });
            }
        }

        Switch swichGreyOut = (Switch) rootView.findViewById(ViewIds.switchGreyOut);
        greyOutVisible = appState.getSettings().getVisGreyOut() == 1;
        if (swichGreyOut != null) {
            swichGreyOut.setChecked(greyOutVisible);
            swichGreyOut.setOnCheckedChangeListener((buttonView, isChecked) -> {
                markChanged(true, "switchGreyOut");
                greyOutVisible = isChecked;
            });
            LinearLayout swichGreyOutSwipe = (LinearLayout) rootView.findViewById(ViewIds.switchGreyOutRow);
            if (swichGreyOutSwipe != null) {
                swichGreyOutSwipe.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
                swichGreyOutSwipe.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        swichGreyOut.setChecked(!swichGreyOut.isChecked());
                    }

                });
            }
        }
        Switch swichAPTitles = (Switch) rootView.findViewById(ViewIds.switchApTitles);
        apTitlesVisible = appState.getSettings().getVisAPTitles() == 1;
        if (swichAPTitles != null) {
            swichAPTitles.setChecked(apTitlesVisible);
            swichAPTitles.setOnCheckedChangeListener((buttonView, isChecked) -> {
                markChanged(true, "switchAPTitles");
                apTitlesVisible = isChecked;
            });
            LinearLayout swichAPTitlesSwipe = (LinearLayout) rootView.findViewById(ViewIds.switchApTitlesRow);
            if (swichAPTitlesSwipe != null) {
                swichAPTitlesSwipe.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        swichAPTitles.setChecked(!swichAPTitles.isChecked());
                    }

                });
            }

        }


        Switch swichAPPlacementSelected = (Switch) rootView.findViewById(ViewIds.switchApPlacement);
        apPlacementSelected = appState.getSettings().getVisAPPlacement() == 1;
        if (swichAPPlacementSelected != null) {
            swichAPPlacementSelected.setChecked(apPlacementSelected);
            swichAPPlacementSelected.setOnCheckedChangeListener((buttonView, isChecked) -> {
                markChanged(true, "switchAPPlacementSelected");
                apPlacementSelected = isChecked;
            });

        }


        // The label view is looked up only when a stored type exists, so the label field stays
        // null otherwise.
        markersVisibleType = appState.getSettings().getMarkersVisibleType();
        if (markersVisibleType != null) {
            markersVisibleLabel = rootView.findViewById(ViewIds.markersVisibleLabel);
            if (markersVisibleLabel != null) {
                markersVisibleLabel.setText(markersVisibleType.getLabelRes());
            }
        }

        markersSizeType = appState.getSettings().getMarkersSizeType();
        if (markersSizeType != null) {
            markersSizeLabel = rootView.findViewById(ViewIds.markersSizeLabel);
            if (markersSizeLabel != null) {
                markersSizeLabel.setText(markersSizeType.getLabelRes());
            }
        }

        // From here on, slider, text and switch callbacks mark the screen changed.
        initializing = false;

    }

    /**
     * Sets the field's text to the invalidValue colour or the theme's primary text colour and
     * returns valid unchanged, so validators can return the call's result directly;
     * updateSignalColor does the same for the signal field.
     */
    private boolean updateMinMaxColor(boolean valid, boolean isMin) {
        if (isMin) {
            minEdit.setTextColor(!valid ? AppState.INSTANCE.getActivity().getColor(ColorIds.invalidValue) : MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
            return valid;
        }
        maxEdit.setTextColor(!valid ? AppState.INSTANCE.getActivity().getColor(ColorIds.invalidValue) : MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
        return valid;
    }

    private boolean updateSignalColor(boolean valid) {
        signalEdit.setTextColor(!valid ? AppState.INSTANCE.getActivity().getColor(ColorIds.invalidValue) : MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
        return valid;
    }

    /**
     * Finds PopupMenu's mPopup field by reflection and calls setForceShowIcon(true) on it so the
     * radio icons appear. The loop stops at the first matching field, and any failure, such as a
     * missing field or method, is swallowed, leaving the menu without icons.
     */
    @SuppressLint({"RestrictedApi", "DiscouragedPrivateApi"})
    public static void forceShowIcons(PopupMenu popupMenu) {
        try {
            for (Field field : popupMenu.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Choosing an item only updates markersSizeType; the label is refreshed on dismiss, and the
     * value is saved later by ResultApplier.
     */
    private void showMarkersSizeMenu(View v) {
        //1. Instance of popup menu.
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        //2.Inflate the menu resource file.
        popupMenu.inflate(MenuIds.markersSize);

        //3. Current value
        MarkerSizeType selectedValue = markersSizeType;

        //4.Find target contextual item.
        MenuItem itemKeepInput = popupMenu.getMenu().findItem(ViewIds.markersSizeSmall);
        MenuItem itemClearInput = popupMenu.getMenu().findItem(ViewIds.markersSizeMedium);
        MenuItem itemRestoreInput = popupMenu.getMenu().findItem(ViewIds.markersSizeLarge);

        //5. set target item's icon based on current selection.
        itemKeepInput.setIcon(ResourceIds.radioUnchecked);
        itemClearInput.setIcon(ResourceIds.radioUnchecked);
        itemRestoreInput.setIcon(ResourceIds.radioUnchecked);
        // A null current type leaves all three items unchecked.
        if (selectedValue == MarkerSizeType.SMALL) {
            itemKeepInput.setIcon(ResourceIds.radioChecked);
        }
        if (selectedValue == MarkerSizeType.MEDIUM) {
            itemClearInput.setIcon(ResourceIds.radioChecked);
        }
        if (selectedValue == MarkerSizeType.LARGE) {
            itemRestoreInput.setIcon(ResourceIds.radioChecked);
        }

        //6. change the current value on selection of menu item.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == ViewIds.markersSizeSmall) {
                    markersSizeType = MarkerSizeType.SMALL;
                    return true;
                } else if (id == ViewIds.markersSizeMedium) {
                    markersSizeType = MarkerSizeType.MEDIUM;
                    return true;
                } else if (id == ViewIds.markersSizeLarge) {
                    markersSizeType = MarkerSizeType.LARGE;
                    return true;
                } else {
                    // Unknown item ids return false and leave the choice unchanged.
                    return false;
                }
            }
        });

        //7. Show text of current setting.
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (markersSizeType != null) {
                    markersSizeLabel.setText(markersSizeType.getLabelRes());
                }
            }
        });
        try {
            forceShowIcons(popupMenu);
        } catch (Exception ex) {
            //нет иконок
        }
        popupMenu.show();
    }

    /**
     * Same flow as the size menu, for marker visibility NONE, SIMPLE or DETAILED.
     */
    private void showMarkersVisibleMenu(View v) {
        //1. Instance of popup menu.
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        //2.Inflate the menu resource file.
        popupMenu.inflate(MenuIds.markersVisible);

        //3. Current value
        MarkerVisibilityType selectedValue = markersVisibleType;

        //4. match the corressponding menu item and set the properties
        MenuItem itemKeepInput = popupMenu.getMenu().findItem(ViewIds.markersVisibleNone);
        MenuItem itemClearInput = popupMenu.getMenu().findItem(ViewIds.markersVisibleSimple);
        MenuItem itemRestoreInput = popupMenu.getMenu().findItem(ViewIds.markersVisibleDetailed);

        //5. set target item's icon based on current selection.
        itemKeepInput.setIcon(ResourceIds.radioUnchecked);
        itemClearInput.setIcon(ResourceIds.radioUnchecked);
        itemRestoreInput.setIcon(ResourceIds.radioUnchecked);
        if (selectedValue == MarkerVisibilityType.NONE) {
            itemKeepInput.setIcon(ResourceIds.radioChecked);
        }
        if (selectedValue == MarkerVisibilityType.SIMPLE) {
            itemClearInput.setIcon(ResourceIds.radioChecked);
        }
        if (selectedValue == MarkerVisibilityType.DETAILED) {
            itemRestoreInput.setIcon(ResourceIds.radioChecked);
        }

        //6. change the current value on selection of menu item.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == ViewIds.markersVisibleNone) {
                    markersVisibleType = MarkerVisibilityType.NONE;
                    return true;
                } else if (id == ViewIds.markersVisibleSimple) {
                    markersVisibleType = MarkerVisibilityType.SIMPLE;
                    return true;
                } else if (id == ViewIds.markersVisibleDetailed) {
                    markersVisibleType = MarkerVisibilityType.DETAILED;
                    return true;
                } else {
                    return false;
                }
            }
        });

        //7. Show text of current setting.
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (markersVisibleLabel != null) {
                    markersVisibleLabel.setText(markersVisibleType.getLabelRes());
                }
            }
        });
        try {
            forceShowIcons(popupMenu);
        } catch (Exception ex) {
            //нет иконок
        }
        popupMenu.show();
    }

    /**
     * Highlights option value among the three gradient views and reinstalls their click listeners;
     * each click stores its number in gradientType and calls back here with init false, which
     * marks a change. A value other than 1 to 3 highlights none.
     */
    private void setGradientType(int value, boolean init) {

        if (!init) {
            markChanged(true, "updateGradientType");
        }

        View vg1 = rootView.findViewById(ViewIds.gradientOption1);
        if (vg1 != null) {
            vg1.setBackgroundResource(value == 1 ? ResourceIds.gradientSelectedBackground : ResourceIds.gradientBackground);
            vg1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gradientType = 1;
                    setGradientType(gradientType, false);
                }
            });
        }
        View vg2 = rootView.findViewById(ViewIds.gradientOption2);
        if (vg2 != null) {
            vg2.setBackgroundResource(value == 2 ? ResourceIds.gradientSelectedBackground : ResourceIds.gradientBackground);
            vg2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gradientType = 2;
                    setGradientType(gradientType, false);
                }
            });
        }
        View vg3 = rootView.findViewById(ViewIds.gradientOption3);
        if (vg3 != null) {
            vg3.setBackgroundResource(value == 3 ? ResourceIds.gradientSelectedBackground : ResourceIds.gradientBackground);
            vg3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gradientType = 3;
                    setGradientType(gradientType, false);
                }
            });
        }

    }


    /**
     * Accepts integers within SignalMetric.SIGNAL's inclusive bounds. Anything else, including empty
     * or non-numeric text, only recolours the field. With apply set, a valid value also closes the
     * keyboard and moves the signal slider.
     */
    private boolean validateSignal(String inVal, boolean apply) {
        // The lower bound is getMaxLimit and the upper bound getMinLimit, the ends progressToValue
        // maps to progress 0 and 100 for the signal bar.
        try {
            int value = Integer.parseInt(inVal);
            int min = SignalMetric.SIGNAL.getMaxLimit();
            int max = SignalMetric.SIGNAL.getMinLimit();

            if (value < min) {
                return updateSignalColor(false);
            }

            if (value > max) {
                return updateSignalColor(false);
            }

            // With apply false, as while typing, only the colour changes.
            if (apply) {
                MiscUtils.hideKeyboard();
                setSeekBarValue(signalSeekBar, value);
            }

            return updateSignalColor(true);
        } catch (NumberFormatException e) {
            return updateSignalColor(false);
        }
    }

    /**
     * Checks a min or max field against signalRange's limits and against the other bar's current
     * value: min must be strictly below the max bar, max strictly above the min bar. Example: with
     * the max bar at -40, typing -40 as min fails and -41 passes. Non-numeric text fails through
     * NumberFormatException; with apply set, a valid value hides the keyboard and moves its bar.
     */
    private boolean validateMinMax(String inVal, boolean min, boolean apply) {
        try {
            int value = Integer.parseInt(inVal);
            int mmin = signalRange.getMaxLimit();
            int mmax = signalRange.getMinLimit();

            // The comparison uses bar positions, not the other field's text, so an unapplied edit
            // in the other field is not considered.
            int _min = progressToValue(minSeekBar);
            int _max = progressToValue(maxSeekBar);

            if (value < mmin) {
                return updateMinMaxColor(false, min);
            }

            if (value > mmax) {
                return updateMinMaxColor(false, min);
            }

            if (min) {
                if (value >= _max) {
                    return updateMinMaxColor(false, min);
                }
            } else {
                if (value <= _min) {
                    return updateMinMaxColor(false, min);
                }
            }

            if (apply) {
                MiscUtils.hideKeyboard();
                if (min) {
                    setSeekBarValue(minSeekBar, value);
                } else {
                    setSeekBarValue(maxSeekBar, value);
                }
            }
            return updateMinMaxColor(true, min);
        } catch (NumberFormatException e) {
            return updateMinMaxColor(false, min);
        }
    }

    /**
     * Wi-Fi modes refuse to submit with no network checked and show a snackbar; otherwise the
     * result of submitIfValid is returned.
     */
    private boolean applyAndExit() {
        if (mode.equals("2") || mode.equals("4")) {//Wi-Fi selections
            if (getSelectedItems().size() == 0) {
                AppState appState = AppState.INSTANCE;
                appState.getActivity().showSnackbar(String.valueOf(appState.getActivity().getResources().getText(StringIds.noNetworksSelected)), 0, true, true);
                return false;
            }
        }
        return submitIfValid();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // On OK the map view resets its visualization, setupViews reloads the controls from
        // settings, and the result is applied at once; Cancel does nothing. The shown dialog is
        // handed to the activity.
        if (id == ViewIds.actionReset) {
            // confirm the reset first
            AppState appState = AppState.INSTANCE;
            AlertDialog dialog = new AlertDialog.Builder(appState.getActivity(), appState.getActivity().getDialogTheme())
                    .setMessage(StringIds.resetConfirmation)
                    .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            MapViewFragment fragment = AppState.INSTANCE.getActivity().getMapViewFragment();
                            if (fragment != null) {
                                fragment.resetVisualization();
                            }
                            setupViews();
                            applyAndExit();
                        }
                    })
                    .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    })
                    .show();
            appState.getActivity().setAlertDialog(dialog);
            return true;
        }
        if (id == ViewIds.actionApply) {
            return applyAndExit();
        }
        // Clearing the filter empties the filter field in this fragment's view and submits through
        // submitIfValid, without applyAndExit's Wi-Fi selection check; it always reports the item
        // handled.
        if (id == ViewIds.actionClearFilter) {
            ((EditText) getView().findViewById(ViewIds.filterEdit)).setText("");
            submitIfValid();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Uses rootView from onCreateView, the same view the framework passes in here.
        AppState.INSTANCE.getActivity().updateWindowPaddingForTablet(rootView);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Acts only while visible: modes 1 and 3 restore the bottom menu hidden in onCreateView, and
     * with pending edits outside mode 1 it applies them and returns false. Every other case,
     * including when not visible, returns true; tag is not used.
     */
    @Override
    public boolean accept(String tag) {
        if (isVisible()) {
            if (mode.equals("1") || mode.equals("3"))
                AppState.INSTANCE.getActivity().setBottomMenuVisible(true);

            if (changed && !mode.equals("1")) {//Кроме BLE device
                applyAndExit();
                return false;
            }
        }
        return true;
    }

    /**
     * Only the flag is stored; tag is ignored.
     */
    public void markChanged(boolean changed, String tag) {
        this.changed = changed;
    }
}
