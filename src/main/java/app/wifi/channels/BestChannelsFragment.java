/*
 * Shows the least crowded Wi-Fi channels of one band next to a details panel for the access point
 * selected in the network list. Every refresh goes through setNetwork. It stores the scan, hands
 * it to the ChannelListAdapter (which reads the band field to filter it), rebuilds the details
 * panel and asks the activity to redo its blur. Scans reach setNetwork from the stored network
 * when the view is built, from the network list's last scan on resume, and from a band button. On
 * tablets and Chromebooks they also come from the adapter once it is registered with the Wi-Fi
 * controller. Phones in landscape hide the details panel and the channel list.
 */
package app.wifi.channels;

import com.lansatec.netspot.menu.discover.DiscoverMainFragment;
import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.netspot.wifi.model.Strength;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.model.WiFiSignal;
import ui.accesspoint.AccessPointListAdapter;
import ui.accesspoint.NetworkListFragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;

import java.util.Locale;

import np.NPFog;

public class BestChannelsFragment extends Fragment {
    String sourceTag;
    /**
     * The band the adapter filters scans by. ChannelListAdapter.refresh reads it directly and only
     * selectBand changes it; it starts at 2.4 GHz, matching position 0.
     */
    WiFiBand band = WiFiBand.GHZ2;
    int bandIndex = 0;
    boolean pending = false;
    boolean busy = false;
    /**
     * Starts at -1000 so the first layout pass can never match a real size, since view heights are
     * not negative, and always reaches updateBlur; lastWidth starts at 0.
     */
    int lastHeight = -1000;
    Button button2GHz;
    Button button5GHz;
    Button button6GHz;
    private View rootView;
    /**
     * The last scan shown. It stays null until a scan is loaded, and a null value makes onResume
     * fetch one.
     */
    private WiFiData network = null;
    private ChannelListAdapter adapter;
    private Activity activity;
    /**
     * Records whether adapter is registered with the Wi-Fi controller for live updates, so a
     * recreated view can unregister the old adapter before it builds a new one.
     */
    private boolean adapterRegistered = false;
    int lastWidth;
    /**
     * Passed as true to updateBlur on the first size change only, then cleared.
     */
    boolean firstLayout = true;

    private NetworkListFragment getNetworkListFragment() {
        // Returns null when the activity has no discover fragment; the cast assumes any fragment
        // it returns is a DiscoverMainFragment.
        DiscoverMainFragment comparisonHost = (DiscoverMainFragment) AppState.INSTANCE.getActivity().getDiscoverFragment();
        if (comparisonHost != null) {
            return comparisonHost.getAccessPointsFragment();
        } else {
            return null;
        }
    }


    /**
     * Position is 0, 1 or 2 for 2.4, 5 and 6 GHz; any other value keeps the current band but still
     * recolours and refreshes. Example: the 5 GHz button passes 1, band becomes GHZ5, and
     * setNetwork re-runs with the stored scan so the adapter re-filters it for the new band
     * without waiting for a new scan.
     */
    private void selectBand(int position, View view) {
        // All three buttons are reset to the normal colour first, so only the tapped view keeps
        // the highlight colour.
        button2GHz.setTextColor(AppState.INSTANCE.getActivity().getResources().getColor(NPFog.d(2131102845)));
        button5GHz.setTextColor(AppState.INSTANCE.getActivity().getResources().getColor(NPFog.d(2131102845)));
        button6GHz.setTextColor(AppState.INSTANCE.getActivity().getResources().getColor(NPFog.d(2131102845)));
        ((Button) view).setTextColor(AppState.INSTANCE.getActivity().getResources().getColor(NPFog.d(2131102971)));
        switch (position) {
            case 0:
                band = WiFiBand.GHZ2;
                break;
            case 1:
                band = WiFiBand.GHZ5;
                break;
            case 2:
                band = WiFiBand.GHZ6;
                break;
        }
        setNetwork(network, "selectBand");
    }

    /**
     * Rebuilds the panel from the item the network list has selected, not from the stored scan,
     * and does nothing before onCreateView sets rootView.
     */
    private void refreshDetails() {
        WiFiDetail selectedItem = null;
        NetworkListFragment networkFragment = getNetworkListFragment();

        if (networkFragment != null) {
            selectedItem = networkFragment.getSelectedItem();
        }
        if (rootView != null) {
            int orientation = MiscUtils.getOrientation();
            LinearLayout rootLayout = (LinearLayout) this.rootView.findViewById(NPFog.d(2131299729));
            View bottomBorder = rootView.findViewById(NPFog.d(2131299735));

            if (rootLayout != null && bottomBorder != null) {
                // A blank or whitespace-only BSSID counts as no selection, and the panel is
                // hidden.
                if (selectedItem != null && selectedItem.getBSSID().trim().length() > 0) {
                    // Tablets and Chromebooks always show the panel; phones hide it in landscape.
                    if (AppState.INSTANCE.getActivity().isChromebook() || AppState.INSTANCE.getActivity().isTabletMode())
                        rootLayout.setVisibility(View.VISIBLE);
                    else
                        rootLayout.setVisibility((orientation == Configuration.ORIENTATION_LANDSCAPE) ? View.GONE : View.VISIBLE);
                    // The border copies the panel's visibility, so it never shows without the
                    // panel.
                    bottomBorder.setVisibility(rootLayout.getVisibility());
                    WiFiSignal channelInfo = selectedItem.getWiFiSignal();
                    TextView statusView = rootView.findViewById(NPFog.d(2131299346));
                    if (statusView != null)
                        statusView.setText(this.activity.getString(NPFog.d(2131823641)) + ": ");
                    TextView channelView = (TextView) this.rootView.findViewById(NPFog.d(2131299825));
                    if (channelView != null) {
                        channelView.setText(channelInfo.getChannelDisplay());
                    }

                    ((TextView) this.rootView.findViewById(NPFog.d(2131299824))).setText(String.format(Locale.ENGLISH, "%ddBm", (int) channelInfo.getLevel()));
                    ProgressBar signalProgress = rootView.findViewById(NPFog.d(2131300287));
                    Strength signalLevel = channelInfo.getStrength();
                    // The bar drawable and the dBm label background both come from the same
                    // Strength, which keeps their colours in step.
                    signalProgress.setProgressDrawable(AppState.INSTANCE.getActivity().getDrawable(signalLevel.xmlResourceDark()));
                    // Maps the level onto the bar by adding 100 after truncating it to an int, so
                    // -65 dBm gives progress 35.
                    signalProgress.setProgress((int) channelInfo.getLevel() + 100);

                    // This variable holds the vendor name. When the name is present it becomes a "
                    // | " suffix, so the line reads the BSSID, a space, then " | Vendor". A null
                    // or blank name leaves the BSSID and a trailing space.
                    String securityLabel = selectedItem.getWiFiAdditional().getVendorName();
                    if (securityLabel == null || securityLabel.trim().length() == 0)
                        securityLabel = "";
                    else
                        securityLabel = " | " + securityLabel;

                    ((TextView) this.rootView.findViewById(NPFog.d(2131298463))).setText(selectedItem.getBSSID() + " " + securityLabel);
                    ((LinearLayout) this.rootView.findViewById(NPFog.d(2131299793))).setVisibility(View.GONE);
                    TextView ssidView = (TextView) this.rootView.findViewById(NPFog.d(2131298456));
                    if (ssidView != null) {
                        ssidView.setText(selectedItem.getSSID());
                    }

                    ((TextView) this.rootView.findViewById(NPFog.d(2131299824))).setBackground(AppState.INSTANCE.getActivity().getDrawable(signalLevel.dbmColor()));

                    ImageView securityIconView = (ImageView) this.rootView.findViewById(NPFog.d(2131298504));
                    Security securityDetails = selectedItem.getSecurity();
                    // Open networks get resource 0, which clears the icon; other security types
                    // show their icon tinted with a fixed colour.
                    if (securityDetails != Security.NONE) {
                        securityIconView.setImageResource(securityDetails.getImageResource());
                        securityIconView.setColorFilter(ContextCompat.getColor(activity, 2131099885));
                    } else {
                        securityIconView.setImageResource(0);
                    }
                } else {
                    rootLayout.setVisibility(View.GONE);
                    bottomBorder.setVisibility(View.GONE);
                }
            }

            // The channel list container follows the same device and orientation rule as the panel
            // but does not depend on a selection.
            LinearLayout channel_list = rootView.findViewById(NPFog.d(2131299436));
            if (channel_list != null) {
                if (AppState.INSTANCE.getActivity().isChromebook() || AppState.INSTANCE.getActivity().isTabletMode())
                    channel_list.setVisibility(View.VISIBLE);
                else
                    channel_list.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Takes the network list's last scan. If the host, the list fragment or its adapter is
     * missing, network keeps its old value.
     */
    private void loadNetwork() {
        DiscoverMainFragment comparisonHost = (DiscoverMainFragment) AppState.INSTANCE.getActivity().getDiscoverFragment();
        if (comparisonHost != null) {
            NetworkListFragment fragment = comparisonHost.getAccessPointsFragment();
            if (fragment != null) {
                AccessPointListAdapter adapter = fragment.getAdapter();
                if (adapter != null) {
                    network = adapter.getLastScan();
                }
            }
        }
    }

    /**
     * ChannelListAdapter looks up its summary views through this root, so it must not be used
     * before onCreateView runs.
     */
    public View getRootView() {
        return rootView;
    }


    /**
     * Stores the scan even when it is null. caller only builds the reason text passed on to
     * updateBlur.
     */
    public void setNetwork(final WiFiData scan, String caller) {
        // Before onCreateView the adapter is null, so only the scan is kept; refreshDetails also
        // returns early while rootView is null.
        network = scan;
        if (adapter != null)
            adapter.refresh(scan);

        // refreshDetails reads the selection from the network list, so the panel updates even when
        // scan is null.
        refreshDetails();

        AppState.INSTANCE.getActivity().updateBlur(null, "refresh from " + caller, rootView, 0, false);
    }


    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation decides panel visibility on phones and padding on tablets, so both are
        // redone, but only while the fragment is visible.
        if (isVisible()) {
            AppState.INSTANCE.getActivity().updateWindowPaddingForTablet(rootView);
            refreshDetails();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the string and colour lookups in refreshDetails.
        this.activity = getActivity();
        rootView = inflater.inflate(NPFog.d(2131496177), container, false);

        // The checkbox is always hidden on this screen.
        CheckBox showBestChannelCheckbox = rootView.findViewById(NPFog.d(2131299781));
        if (showBestChannelCheckbox != null) {
            showBestChannelCheckbox.setVisibility(View.GONE);
        }


        ListView channelList = rootView.findViewById(NPFog.d(2131299369));
        TextView summaryView = rootView.findViewById(NPFog.d(2131299363));

        if (adapterRegistered) {
            AppState.INSTANCE.getWifiController().unregister(adapter);
            adapterRegistered = false;
        }
        // The adapter needs this fragment for the band and root-view lookups, and summaryView for
        // its one-line summary.
        adapter = new ChannelListAdapter(getActivity(), summaryView, this);
        channelList.setAdapter(adapter);

        // Only tablets and large screens take live scan updates. A recreated view replaces the
        // previous view's registered adapter with its own.
        if (AppState.INSTANCE.getActivity().isChromebook() || AppState.INSTANCE.getActivity().isTabletMode()) {
            if (!adapterRegistered) {
                AppState.INSTANCE.getWifiController().register(adapter);
                adapterRegistered = true;
            }

        }

        // Each band button is shown only for a band the device supports; the 2.4 GHz button is
        // never hidden.
        WifiManager wifiManager = AppState.INSTANCE.getWifiController().getWifiManager();
        button2GHz = rootView.findViewById(NPFog.d(2131299371));
        if (button2GHz != null) {
            button2GHz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectBand(0, v);
                }
            });
        }

        button5GHz = rootView.findViewById(NPFog.d(2131299380));
        if (button5GHz != null) {
            button5GHz.setVisibility(wifiManager.is5GHzBandSupported() ? View.VISIBLE : View.GONE);
            button5GHz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectBand(1, v);
                }
            });
        }

        button6GHz = rootView.findViewById(NPFog.d(2131299381));
        if (button6GHz != null) {
            // is6GHzBandSupported exists only from API 30 (Android R), so older devices hide the 6
            // GHz button without asking.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                button6GHz.setVisibility(!BandSupport.is6GHzSupported(wifiManager) ? View.GONE : View.VISIBLE);
            else
                button6GHz.setVisibility(View.GONE);
            button6GHz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectBand(2, v);
                }
            });
        }
        LinearLayout getPlusEntry = (LinearLayout) rootView.findViewById(NPFog.d(2131300049));
        if (getPlusEntry != null) {
            getPlusEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens one of two purchase screens depending on isNewPayWall, then resets the
                    // prompt-shown flag in either case.
                    if (!AppState.INSTANCE.getActivity().isNewPayWall()) {
                        AppState.INSTANCE.getActivity().showGetPlus("BestChannels_GetPlus");
                    } else {
                        AppState.INSTANCE.getActivity().showGetPlusWindow("viewGetPlusWin", "BestChannels");
                    }
                    AppState.INSTANCE.getActivity().setPromptShown(false);
                }
            });
        }

        // onCreateView runs on the UI thread, where runOnUiThread runs the action at once, so the
        // padding is applied before the view is returned.
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (AppState.INSTANCE.getActivity().isChromebook() || AppState.INSTANCE.getActivity().isTabletMode()) {
                    float widthPx = MiscUtils.pxToDp(MiscUtils.getRealScreenSize().x);
                    int orientation = MiscUtils.getOrientation();

                    View layout = rootView.findViewById(NPFog.d(2131298322));
                    if (layout != null) {
                        // Side padding is a fifth of the screen width in landscape and a sixth in
                        // portrait, worked in dp. Example: a landscape screen 1280 dp wide gets
                        // 256 dp on each side.
                        float padding = widthPx / ((orientation == Configuration.ORIENTATION_LANDSCAPE) ? 5F : 6F);
                        layout.setPadding((int) MiscUtils.dpToPx(padding), 0, (int) MiscUtils.dpToPx(padding), 0);
                    }
                }
            }
        });

        if (rootView != null) {
            // Stays registered for the life of the view and fires on every layout pass, but acts
            // only when the size changed, so the blur is redone after resizes rather than on each
            // pass.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int newWidth = rootView.getWidth();
                    int newHeight = rootView.getHeight();
                    if (lastWidth == newWidth && lastHeight == newHeight)
                        return;

                    AppState.INSTANCE.getActivity().updateBlur(null, "onGlobalLayout", rootView, 0, firstLayout);
                    firstLayout = false;
                    lastWidth = newWidth;
                    lastHeight = newHeight;
                }
            });
        }

        // Shows whatever scan this fragment instance already holds. If that is null, the adapter
        // shows its empty view.
        setNetwork(network, "onCreatedView");
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the adapter that the latest onCreateView created.
        AppState.INSTANCE.getWifiController().unregister(adapter);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On tablets and Chromebooks the toolbar title is set again each time the fragment is
        // shown, not only in onViewCreated.
        if (!hidden) {
            if (AppState.INSTANCE.getActivity().isChromebook() || AppState.INSTANCE.getActivity().isTabletMode())
                AppState.INSTANCE.getActivity().setToolbarTitle(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(2131820633)), false, "onViewCreated");
        }
    }

    @Override
    public void onResume() {
        // A one-shot listener: it removes itself first, so the code below runs once per resume,
        // after the next layout pass.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // With no scan yet, the network list's last scan is loaded and applied; otherwise
                // only the blur is redone and the stored scan stays as it is.
                if (network == null) {
                    loadNetwork();
                    setNetwork(network, "onResume");
                } else {
                    AppState.INSTANCE.getActivity().updateBlur(null, "onResume", rootView, 0, false);
                }
            }
        });
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tablet and Chromebook setup only: the title, the tablet bar and the network view. Phones
        // skip all of it.
        if (AppState.INSTANCE.getActivity().isChromebook() || AppState.INSTANCE.getActivity().isTabletMode()) {
            AppState.INSTANCE.getActivity().setToolbarTitle(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(2131820633)), false, "onViewCreated");
            RelativeLayout tabletBar = getRootView().findViewById(NPFog.d(2131299997));
            if (tabletBar != null) {
                tabletBar.setVisibility(View.VISIBLE);
            }
            AppState.INSTANCE.getActivity().updateNetworkView();
        }
    }

}
