/*
 * Shows the channels of one Wi-Fi band and a panel about the current network. onCreateView builds
 * the views, wires the three band buttons and creates a ChannelAdapter, which on tablets and large
 * screens is also registered with the Wi-Fi controller. Each new set of scan results, or a change
 * of band, goes through setResults. That method hands the results to the adapter, redraws the info
 * panel and asks the activity to refresh the layout. Until results arrive, currentResults stays
 * null; onResume fills it from the survey's latest measurement on the next layout pass.
 */
package app.channels;

import survey.Measurement;
import survey.Survey;

import band.Band;

import pages.MainPage;

import wifi.AccessPoint;
import wifi.ChannelInfo;
import wifi.ScanResults;
import wifi.SecurityType;
import wifi.Signal;

import app.resources.ColorIds;
import resources.LayoutIds;
import resources.StringIds;
import app.resources.ViewIds;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Locale;

public class BandFragment extends Fragment {
    Button band24Button;
    Button band5Button;
    Button band6Button;

    private ScanResults currentResults = null;
    /**
     * Band whose channels the adapter lists; ChannelAdapter reads this field directly when results
     * change. Starts at 2.4 GHz to match the first band button.
     */
    Band selectedBand = Band.GHZ2;
    int bandIndex = 0;
    String title;
    private View rootView;
    private Activity activity;
    private ChannelAdapter adapter;

    boolean dataLoaded = false;
    boolean loadPending = false;

    /**
     * Size recorded at the last refresh by the global layout listener; starting lastHeight at
     * -1000 makes the very first layout pass count as a change, because a real view height is
     * never negative.
     */
    int lastWidth;
    int lastHeight = -1000;

    /**
     * True while the adapter is registered with the Wi-Fi controller, so a recreated view can
     * unregister the old adapter before creating a new one.
     */
    private boolean receiverRegistered = false;
    /**
     * Passed to refreshLayout on the first size-triggered refresh only, then cleared.
     */
    boolean firstLayout = true;

    private void onBandSelected(int bandIndex, View view)
    {
        // All three buttons are reset to the normal colour before the clicked one is highlighted,
        // so only one button shows as selected at a time.
        band24Button.setTextColor(AppState.INSTANCE.getActivity().getResources().getColor(ColorIds.band_button_text));
        band5Button.setTextColor(AppState.INSTANCE.getActivity().getResources().getColor(ColorIds.band_button_text));
        band6Button.setTextColor(AppState.INSTANCE.getActivity().getResources().getColor(ColorIds.band_button_text));
        ((Button)view).setTextColor(AppState.INSTANCE.getActivity().getResources().getColor(ColorIds.band_button_selected));

        // Index 0, 1 and 2 map to 2.4, 5 and 6 GHz; any other index leaves selectedBand as it was.
        switch(bandIndex) {
            case 0:
                selectedBand = Band.GHZ2;
                break;
            case 1:
                selectedBand = Band.GHZ5;
                break;
            case 2:
                selectedBand = Band.GHZ6;
                break;
        }
        // Re-applies the same scan results so the adapter filters them again for the newly
        // selected band.
        setResults(currentResults, "selectBand");
   }

    private Survey getSurvey()
    {
        // Returns the main page's search page, or null when the main page does not exist yet.
        MainPage page = AppState.INSTANCE.getActivity().getMainPage();
        if (page != null)
            return page.getSearchPage();
        return null;
    }

    /**
     * Fills the current-network panel from the survey's current network and sets the visibility of
     * the panel, graph and header for the device type and orientation mode.
     */
    private void updateInfoPanel()
    {
        AccessPoint network = null;
        Survey searchResult = getSurvey();

        if (searchResult != null)
            network = searchResult.getCurrentNetwork();

        if (rootView != null) {
            int wifiMode = MiscUtils.getOrientation();

            LinearLayout wifiInfoPanel = rootView.findViewById(ViewIds.wifi_info_panel);
            View graphView = rootView.findViewById(ViewIds.graph_view);

            if( (wifiInfoPanel != null) && (graphView != null) ) {
                // With no current network, or an SSID that is blank after trimming, both the info
                // panel and the graph are hidden and none of the labels are filled.
                if ((network == null) || (network.getSsid().trim().length() <= 0) )
                {
                    wifiInfoPanel.setVisibility(View.GONE);
                    graphView.setVisibility(View.GONE);
                }
                else {
                    // Tablets and large screens always show the panel; phones hide it when
                    // MiscUtils.getOrientation returns 2.
                    if (AppState.INSTANCE.getActivity().isTablet() || AppState.INSTANCE.getActivity().isLargeScreen()) {
                        //for tablet
                        wifiInfoPanel.setVisibility(View.VISIBLE);
                    } else {
                        //for phone
                        wifiInfoPanel.setVisibility((wifiMode == 2) ? View.GONE : View.VISIBLE);
                    }

                    // The graph always takes the same visibility as the info panel.
                    graphView.setVisibility(wifiInfoPanel.getVisibility());

                    Signal info = network.getSignal();
                    TextView nameLabel = rootView.findViewById(ViewIds.name_label);
                    if (nameLabel != null)
                        nameLabel.setText(activity.getString(StringIds.network_label) + ": ");

                    TextView channelLabel = rootView.findViewById(ViewIds.channel_label);
                    if (channelLabel != null)
                        channelLabel.setText(info.getChannelDisplay());

                    TextView levelLabel = rootView.findViewById(ViewIds.level_label);

                    levelLabel.setText(String.format(Locale.ENGLISH, "%ddBm", (int) info.getLevel()));

                    ProgressBar levelProgressBar = rootView.findViewById(ViewIds.level_progress_bar);
                    ChannelInfo channelInfo = info.getChannelInfo();
                    levelProgressBar.setProgressDrawable(AppState.INSTANCE.getActivity().getDrawable(channelInfo.getProgressDrawable()));
                    // Shifts the dBm level into the bar's range by adding 100, e.g. a level of -65
                    // dBm gives progress 35.
                    levelProgressBar.setProgress((int) info.getLevel() + 100);

                    String wiFiVersionString = network.getAdditionalInfo().getWiFiVersion();
                    // A null or blank Wi-Fi version adds nothing; otherwise " | " and the version
                    // string are appended after the SSID.
                    if ((wiFiVersionString == null) || (wiFiVersionString.trim().length() == 0)) {
                        wiFiVersionString = "";
                    } else {
                        wiFiVersionString = " | " + wiFiVersionString;
                    }
                    TextView ssidText = rootView.findViewById(ViewIds.ssid_text);
                    ssidText.setText(network.getSsid() + " " + wiFiVersionString);

                    LinearLayout warningLayout = rootView.findViewById(ViewIds.warning_layout);
                    warningLayout.setVisibility(View.GONE);

                    TextView bssidView = rootView.findViewById(ViewIds.bssid_text);
                    if (bssidView != null)
                        bssidView.setText(network.getBssid());

                    levelLabel.setBackground(AppState.INSTANCE.getActivity().getDrawable(channelInfo.getBackgroundDrawable()));

                    //security icon
                    ImageView securityImageView = rootView.findViewById(ViewIds.security_image);

                    SecurityType securityType = network.getSecurity();
                    // Networks with security show that type's icon, tinted; SecurityType.NONE
                    // clears the image with resource 0.
                    if (securityType != SecurityType.NONE) {
                        securityImageView.setImageResource(securityType.getIconResource());
                        securityImageView.setColorFilter(ContextCompat.getColor(activity, ColorIds.security_icon));
                    } else {
                        securityImageView.setImageResource(0);
                    }
                }
            }

            // The header uses the same tablet-or-phone visibility rule as the info panel, and it
            // is updated even when there is no current network.
            LinearLayout header =  rootView.findViewById(ViewIds.header);
            if( (header != null) ) {
                if (AppState.INSTANCE.getActivity().isTablet() || AppState.INSTANCE.getActivity().isLargeScreen()) {
                    //for tablet
                    header.setVisibility(View.VISIBLE);
                } else {
                    header.setVisibility((wifiMode == 2) ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    //load initial value for Wi-Fi data
    private void loadCurrentResults()
    {
        // Takes the scan results of the survey's latest measurement; if the main page, survey or
        // measurement is missing, currentResults keeps its previous value.
        MainPage page = AppState.INSTANCE.getActivity().getMainPage();
        if (page != null) {
            Survey s = page.getSearchPage();
            if(s != null){
                Measurement latestMeasure = s.getLatestMeasurement();
                if(latestMeasure != null){
                    currentResults = latestMeasure.getScanResults();
                }

            }
        }
    }

    public View getRootView()
    {
        return rootView;
    }

    /**
     * Central entry point for new data, called by the band buttons, the adapter's Wi-Fi callback
     * and the view lifecycle; results may be null, in which case the adapter shows its empty
     * message.
     */
    public void setResults(ScanResults results, String source)
    {
        currentResults =results;
        // The adapter is null until onCreateView has run, so earlier calls only store the results.
        if (adapter != null)
            adapter.onResultsChanged(currentResults);

        updateInfoPanel();
        AppState.INSTANCE.getActivity().refreshLayout(null, "refresh from "+ source, rootView,0, false);

    }

    public void setTitle(String title){
        this.title = title;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a visible fragment redoes the tablet padding and the info panel after a
        // configuration change.
        if (isVisible()) {
            AppState.INSTANCE.getActivity().updateWindowPaddingForTablet(rootView);
            updateInfoPanel();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        activity = getActivity();
        // The view is not attached to the container here; the fragment framework adds it.
        rootView = inflater.inflate(LayoutIds.band_fragment, container, false);

        CheckBox selectAllCheckBox = rootView.findViewById(ViewIds.select_all_checkbox);
        if (selectAllCheckBox != null) {
            selectAllCheckBox.setVisibility(View.GONE);
        }

        ListView channelViewList = rootView.findViewById(ViewIds.channel_list);  //for list
        TextView textView = rootView.findViewById(ViewIds.channel_summary); //for summary fields

        // A recreated view would otherwise leave the previous adapter registered and still
        // receiving updates.
        if (receiverRegistered) {
            AppState.INSTANCE.getWifiController().unregister(adapter);
            receiverRegistered = false;
        }
        adapter = new ChannelAdapter(getActivity(), textView,  this);
        channelViewList.setAdapter(adapter);

        // Only tablets and large screens subscribe the adapter to Wi-Fi updates. A recreated view
        // unsubscribes the previous adapter above before subscribing the new one.
        if( (AppState.INSTANCE.getActivity().isTablet() || AppState.INSTANCE.getActivity().isLargeScreen()) && !receiverRegistered) {
            AppState.INSTANCE.getWifiController().register(adapter);
            receiverRegistered = true;
        }

        WifiManager wifiManager = AppState.INSTANCE.getWifiController().getWifiManager();
        band24Button = rootView.findViewById(ViewIds.band_24_button);
        if (band24Button != null) {
            band24Button.setOnClickListener(new View.OnClickListener() {
                @Override  public void onClick(View view)
                {
                    onBandSelected(0, view);
                }
            });
        }

        band5Button = rootView.findViewById(ViewIds.band_5_button);
        if (band5Button != null) {
            // The 5 GHz button is shown only when the device reports 5 GHz support.
            band5Button.setVisibility(wifiManager.is5GHzBandSupported() ? View.VISIBLE : View.GONE);
            band5Button.setOnClickListener(new View.OnClickListener() {
                @Override  public void onClick(View view)
                {
                    onBandSelected(1, view);
                }
            });
        }

        band6Button = rootView.findViewById(ViewIds.band_6_button);
        if (band6Button != null) {
            // WifiManager.is6GHzBandSupported exists only from API level 30 (R), so older devices
            // always hide the 6 GHz button.
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.R) {
                band6Button.setVisibility(wifiManager.is6GHzBandSupported() ? View.VISIBLE : View.GONE);
            } else {
                band6Button.setVisibility( View.GONE );
            }
            band6Button.setOnClickListener(new View.OnClickListener() {
                @Override  public void onClick(View view)
                {
                    onBandSelected(2, view);
                }
            });
        }

        LinearLayout getPlusLayout = rootView.findViewById(ViewIds.get_plus_layout);
        if( getPlusLayout != null ) {
            getPlusLayout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Opens either the older Get Plus screen or the newer paywall window,
                    // depending on which paywall the activity uses, and then closes the menu.
                    if (!AppState.INSTANCE.getActivity().isNewPayWall()) {
                        AppState.INSTANCE.getActivity().showGetPlus("BestChannels_GetPlus");
                    } else {
                        AppState.INSTANCE.getActivity().showGetPlusWindow("viewGetPlusWin", "BestChannels");
                    }
                    AppState.INSTANCE.getActivity().setMenuOpen(false);
                }
            });
        }

        // on tablets, pad the scroll layout horizontally by a fraction of the screen width
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppState.INSTANCE.getActivity().isTablet() || AppState.INSTANCE.getActivity().isLargeScreen()) {
                    // Screen width in dp is divided by 5 in orientation mode 2 and by 6 otherwise,
                    // and the result is used for both the left and the right padding, e.g. 1200 dp
                    // gives 240 dp or 200 dp on each side.
                    float leftMargin = MiscUtils.pxToDp(MiscUtils.getScreenSize().x);
                    int wifiMode = MiscUtils.getOrientation();

                    View horizontalScrollLayout = rootView.findViewById(ViewIds.horizontal_scroll_layout);

                    if (horizontalScrollLayout != null) {
                        leftMargin = leftMargin/((wifiMode == 2) ? 5.0f : 6.0f);
                        horizontalScrollLayout.setPadding((int) MiscUtils.dpToPx(leftMargin), 0, (int) MiscUtils.dpToPx(leftMargin), 0);
                    }
                }
            }
        });

        if (rootView != null) {
            ViewTreeObserver vto = rootView.getViewTreeObserver();
            // This listener stays registered for the life of the view and asks the activity to
            // refresh the layout only when the root view's width or height has changed since the
            // last refresh.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout()
                {
                    int width  = rootView.getWidth();
                    int height = rootView.getHeight();

                    if( (lastWidth != width) || (lastHeight != height) ) {
                        AppState.INSTANCE.getActivity().refreshLayout(null, "onGlobalLayout", rootView, 0, firstLayout);

                        firstLayout = false;
                        lastWidth = width;
                        lastHeight = height;
                    }
                }
            });
        }
        // On a first creation currentResults is usually still null, so this mainly shows the empty
        // state; real data arrives in onResume or from the Wi-Fi callback.
        setResults(currentResults, "onCreatedView");

        return rootView;
}

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unregisters the adapter even when it was never registered, for example on phones.
        AppState.INSTANCE.getWifiController().unregister(adapter);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // On tablets and large screens the best-channels title is restored whenever the fragment
        // is shown again.
        if( !hidden && ( AppState.INSTANCE.getActivity().isTablet() || AppState.INSTANCE.getActivity().isLargeScreen() )) {
            AppState.INSTANCE.getActivity().updateTitle(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(StringIds.best_channels_title)), false, "onViewCreated");
        }
    }


    @Override
    public void onResume() {
        // One-shot listener: it removes itself on the first layout pass after resuming, so the
        // data load runs once the view has been laid out.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The first resume with no data loads the latest measurement and runs the full
                // setResults path; later resumes only refresh the layout.
                if (currentResults == null) {
                    loadCurrentResults();
                    setResults(currentResults, "onResume");
                } else {
                    AppState.INSTANCE.getActivity().refreshLayout(null, "onResume", rootView, 0, false);
                }
            }
        });
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Phones skip the rest; only tablets and large screens set the title, show the checkbox
        // row and update the header here.
        if( !( AppState.INSTANCE.getActivity().isTablet() || AppState.INSTANCE.getActivity().isLargeScreen() ))
            return;

        AppState.INSTANCE.getActivity().updateTitle(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(StringIds.best_channels_title)), false, "onViewCreated");

        RelativeLayout layoutCheckBox = rootView.findViewById(ViewIds.checkbox_layout); //checkbox
        if(layoutCheckBox != null) {
            layoutCheckBox.setVisibility(View.VISIBLE);
        }

        AppState.INSTANCE.getActivity().updateHeader();
    }

}
