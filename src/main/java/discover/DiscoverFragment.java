/*
 * Builds and runs the Discover tab, choosing in onCreateView between a phone layout and a tablet
 * layout. On phones one pager holds a search page, a details page and an optional spectrum page;
 * on tablets a band pager of channel pages, a stats pager and a search pager share one
 * ChannelSelection. onAttach checks the host's listener interfaces, onCreateView builds the view
 * and filter buttons, and onViewCreated and onHiddenChanged prompt for Wi-Fi, size the list and
 * set the toolbar title. Scanning follows pause and resume through pausedFlag, and the options
 * menu mirrors scan, filter and sort state. On tablets each band tab selection schedules a delayed
 * ResetTabTask on a shared Timer, which reports visibility to the WifiController.
 */
package discover;

import app.channels.BandFragment;

import routerTemplate.TabVisibilityListener;

import routerTemplate.WifiController;

import newRouter.RouterTab;

import ui.ChannelPage;
import ui.ChannelSelection;
import ui.DiscoverPage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.MiscUtils.Filter;
import com.lansatec.netspot.MainActivity;
import com.google.android.material.tabs.TabLayout;

import resources.R;

import app.ui.wifi.WifiDialogController;

import survey.Survey;

import bands.Band;

import settings.EnumSettings;
import settings.SearchModel;

import networks.SecurityType;
import networks.SortOrder;

import collections.Collector;
import collections.EnumUtil;

import text.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Discover tab
 */
public class DiscoverFragment extends Fragment implements FragmentObserver, TabVisibilityListener {

    /**
     * Set only at the end of onCreateView, so it is null before the first view is built;
     * updateFilterButtons, adjustListWidth and updateBlur read it instead of getView().
     */
    private View rootView;

    /**
     * On phones these are the main page tabs; on tablets they are the band tabs bound to
     * bandPager. refreshLayout makes them visible in portrait.
     */
    private TabLayout tabs;
    /**
     * Tablet only: bound to statsPager, which holds a single page.
     */
    private TabLayout secondaryTabs;

    /**
     * The three pagers below are only assigned in createTabletView and stay null on phones.
     */
    private ViewPager bandPager;
    private ViewPager statsPager;
    private ViewPager searchPager;

    /**
     * the fragment initialization parameters
     */
    private String paramOne;
    /**
     * Filled together with paramOne from the "param2" argument in onCreate.
     */
    private String paramTwo;

    // set when paused while scanning was off, so that resuming does not start a scan
    private boolean pausedFlag = false;

    /**
     * Page 1 of the phone pager. It stays null on tablets, where setupMainPager is not called, so
     * refreshLayout and showQueryResults skip it there.
     */
    private DiscoverPage discoverPage;
    /**
     * Assigned by both setupMainPager and setupSearchPager, so it holds the Survey of whichever
     * layout was built most recently.
     */
    private Survey searchPage;
    /**
     * Only created when extraTabEnabled is true at view creation; otherwise getScanFragment
     * returns null.
     */
    private BandFragment scanFragment;

    /**
     * Replaced by a new Handler on each openMenuWhenReady call.
     */
    private Handler handler;

    /**
     * One Timer shared by every ResetTabTask. It is created lazily in scheduleTabReset and
     * cancelled and cleared in onDestroy, so a later call starts a fresh one.
     */
    private Timer resetTimer;

    /**
     * The four listener fields are the same host object, cast in onAttach after the instanceof
     * checks pass.
     */
    private FragmentListener fragmentListener;
    private OpenFilterListener openFilterListener;
    private SaveFiltersListener saveFiltersListener;
    private SpeedTestListener speedTestListener;

    /**
     * Flipped on every action bar menu visibility change once openMenuWhenReady has registered its
     * listener; it does not read the isVisible argument.
     */
    public boolean menuOpen = false;

    /**
     * Recorded in onCreateView from isLargeScreen and later decides whether the side panel is
     * narrowed.
     */
    private boolean tabletMode = false;

    /*
     * to keep track whether the pager currently rests exactly on a page
     */
    private boolean pageAtStart = true;
    /**
     * One flag per band tab position 0 to 11. True means no reset is pending for that tab:
     * scheduleTabReset sets it false when it schedules a task, and ResetTabTask sets it back to
     * true on the UI thread.
     */
    private boolean tab0Shown = true;
    private boolean tab1Shown = true;
    private boolean tab2Shown = true;
    private boolean tab3Shown = true;
    private boolean tab4Shown = true;
    private boolean tab5Shown = true;
    private boolean tab6Shown = true;
    private boolean tab7Shown = true;
    private boolean tab8Shown = true;
    private boolean tab9Shown = true;
    private boolean tab10Shown = true;
    private boolean tab11Shown = true;

    /**
     * Created in createTabletView before the pagers are set up, so every ChannelPage, the
     * RouterTab and the tablet Survey get the same instance; it stays null on phones.
     */
    private ChannelSelection channelSelection;

    /**
     * Read only while the phone view is built, so it must be set before onCreateView to add or
     * drop the third page and its tab text.
     */
    public boolean extraTabEnabled = true;

    /**
     * The last band tab position that onPageSelected accepted. It sets the direction when skipping
     * hidden tabs, and ResetTabTask compares against it so only the tab still selected reports
     * visibility.
     */
    private int lastPosition;

    private TextView titleView;

    /**
     * Injected through setMenuHelper. While it is null, the filter buttons do nothing and onPause
     * skips dismissing its dialog.
     */
    private WifiDialogController menuHelper;

    /**
     * Index of the selected phone page, 0 until the user changes pages. It hides the filter item
     * on page 2 and tells onHiddenChanged which page handler to rerun.
     */
    private int currentPage;

    /**
     * Replaced each time onCreateOptionsMenu runs with the scanning or the disabled icon, and
     * started there.
     */
    private AnimatedVectorDrawable wifiIcon;

    /**
     * Stores both strings under the keys "param1" and "param2", which onCreate reads back. Passing
     * them as arguments lets the framework restore them when it recreates the fragment.
     */
    public static DiscoverFragment newInstance(String param1, String param2) {
        DiscoverFragment fragment = new DiscoverFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so any input
     * must go through newInstance arguments rather than constructor parameters.
     */
    public DiscoverFragment() {
        // Required empty public constructor
    }

    /**
     * The body is empty, so the debug messages passed from openMenuWhenReady are discarded.
     */
    public void logDebug(String message) {
    }

    /**
     * Forwards the visibility flag, a fixed false and this class's name as the caller tag to
     * WifiController.setScanning. ResetTabTask calls it with true once a band tab has settled.
     */
    public void reportVisibility(boolean visible) {
        WifiController wifiController = AppState.INSTANCE.getWifiController();

        wifiController.setScanning(visible, false, this.getClass().getName());
    }

    /**
     * Setup pager for main tabs
     *
     * @param pager instance of {@link ViewPager}
     *              to attach main tabs to
     */
    private void setupMainPager(ViewPager pager) {
        // Page order is fixed here and relied on elsewhere: 0 is the Survey, 1 the DiscoverPage
        // and 2 the BandFragment. createPhoneView labels tabs and onPageSelected dispatches by
        // these indices.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        searchPage = new Survey();
        // The phone Survey gets no ChannelSelection; only the tablet layout creates one.
        searchPage.setChannelSelection(null);
        adapter.addFragment(searchPage, "");

        discoverPage = new DiscoverPage();
        // DiscoverPage calls back into this fragment through the listener set here.
        discoverPage.setListener(this);
        adapter.addFragment(discoverPage, "");

        if (extraTabEnabled) {
            scanFragment = new BandFragment();
            adapter.addFragment(scanFragment, "");
        }

        // The adapter is attached only after all pages are added, so the pager sees the final page
        // count.
        pager.setAdapter(adapter);
    }

    /*
     * tablet pager initialization
     */
    private void setupBandPager(ViewPager pager) {
        // Adds eleven ChannelPages where pager position p gets band index p + 1. setVisibleTabs
        // depends on this mapping: band "3" reveals tab index 2.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        // getItem returns the stored instance, so the casts right after each add configure the
        // page that was just added.
        adapter.addFragment(new ChannelPage(), "");
        ((ChannelPage) adapter.getItem(0)).setChannelSelection(channelSelection);
        ((ChannelPage) adapter.getItem(0)).setBandIndex(1);

        adapter.addFragment(new ChannelPage(), "");
        ((ChannelPage) adapter.getItem(1)).setChannelSelection(channelSelection);
        ((ChannelPage) adapter.getItem(1)).setBandIndex(2);

        adapter.addFragment(new ChannelPage(), "");
        ((ChannelPage) adapter.getItem(2)).setChannelSelection(channelSelection);
        ((ChannelPage) adapter.getItem(2)).setBandIndex(3);

        adapter.addFragment(new ChannelPage(), "");
        ((ChannelPage) adapter.getItem(3)).setChannelSelection(channelSelection);
        ((ChannelPage) adapter.getItem(3)).setBandIndex(4);

        adapter.addFragment(new ChannelPage(), "");
        ((ChannelPage) adapter.getItem(4)).setChannelSelection(channelSelection);
        ((ChannelPage) adapter.getItem(4)).setBandIndex(5);

        adapter.addFragment(new ChannelPage(), "");
        ((ChannelPage) adapter.getItem(5)).setChannelSelection(channelSelection);
        ((ChannelPage) adapter.getItem(5)).setBandIndex(6);

        adapter.addFragment(new ChannelPage(), "");
        ((ChannelPage) adapter.getItem(6)).setChannelSelection(channelSelection);
        ((ChannelPage) adapter.getItem(6)).setBandIndex(7);

        adapter.addFragment(new ChannelPage(), "");
        ((ChannelPage) adapter.getItem(7)).setChannelSelection(channelSelection);
        ((ChannelPage) adapter.getItem(7)).setBandIndex(8);

        adapter.addFragment(new ChannelPage(), "");
        ((ChannelPage) adapter.getItem(8)).setChannelSelection(channelSelection);
        ((ChannelPage) adapter.getItem(8)).setBandIndex(9);

        adapter.addFragment(new ChannelPage(), "");
        ((ChannelPage) adapter.getItem(9)).setChannelSelection(channelSelection);
        ((ChannelPage) adapter.getItem(9)).setBandIndex(10);

        adapter.addFragment(new ChannelPage(), "");
        ((ChannelPage) adapter.getItem(10)).setChannelSelection(channelSelection);
        ((ChannelPage) adapter.getItem(10)).setBandIndex(11);

        // Attached after all eleven pages exist, which gives tabs.setupWithViewPager eleven tabs
        // to create.
        pager.setAdapter(adapter);
    }

    /*
     * tablet pager initialization
     */
    private void setupStatsPager(ViewPager pager) {
        // The stats pager holds a single RouterTab with band index 0, unlike the band pages, which
        // start at 1.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        adapter.addFragment(new RouterTab(), "");
        ((RouterTab) adapter.getItem(0)).setChannelSelection(channelSelection);
        ((RouterTab) adapter.getItem(0)).setBandIndex(0);

        pager.setAdapter(adapter);
    }

    /*
     * tablet pager initialization
     */
    private void setupSearchPager(ViewPager pager) {
        // Overwrites searchPage with a Survey that shares the tablet ChannelSelection, so
        // getSearchPage returns this instance on tablets.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        searchPage = new Survey();
        searchPage.setChannelSelection(channelSelection);
        adapter.addFragment(searchPage, "");
        pager.setAdapter(adapter);
    }

    /**
     * Asks the activity to refresh the blur only when the layout has a blur_view. The place string
     * is added to the label passed along for tracing the caller.
     */
    private void updateBlur(String place) {
        View v = rootView.findViewById(R.id.blur_view);

        if (v != null) {
            AppState.INSTANCE.getActivity().updateBlur(null, "discover updateBlur from " + place, v, 0, false);
        }
    }

    /**
     * A null cfg marks the calls from onViewCreated and onHiddenChanged: the activity's
     * rateForDiscover runs, and the layout pass uses the current orientation. Otherwise
     * cfg.orientation is used. The listener removes itself after one pass, so each call resizes
     * once.
     */
    private void adjustListWidth(final Configuration cfg) {
        if (rootView != null) {
            final View v = rootView.findViewById(R.id.discover_root);

            if (cfg == null) {
                AppState.INSTANCE.getActivity().rateForDiscover();
            }

            // Waiting for a global layout pass makes v.getWidth() return the measured width
            // instead of zero.
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    int orientation;

                    int defaultOrientation = MiscUtils.getOrientation();

                    if (cfg != null) {
                        orientation = cfg.orientation;
                    } else {
                        orientation = defaultOrientation;
                    }

                    // Panel visibility is recomputed before the list width so the container is
                    // sized for the new orientation.
                    refreshLayout(orientation);

                    AppState.INSTANCE.getActivity().hideToolbarShadow();

                    Fragment mapDiscoverF = AppState.INSTANCE.getActivity().getMapDiscoverFragment();

                    // The ad listeners are notified only while the activity's map discover
                    // fragment is showing.
                    if ((mapDiscoverF != null) && (mapDiscoverF.isVisible())) {
                        AppState.INSTANCE.getActivity().notifyAdListeners("Discover");
                    }

                    // Large screens keep their layout widths; only phone layouts resize the list
                    // container.
                    if (!AppState.INSTANCE.getActivity().isLargeScreen()) {
                        int orientation2 = MiscUtils.getOrientation();

                        if ((rootView != null) && (v != null)) {
                            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.list_container);

                            if (container != null) {
                                ViewGroup.LayoutParams containerParams = container.getLayoutParams();

                                if (containerParams != null) {
                                    if (orientation2 == Configuration.ORIENTATION_LANDSCAPE) {
                                        // In landscape the list takes 80% of the root width once
                                        // the root is wider than 350 dp plus 5 px. For example, if
                                        // dpToPx(350) gave 700, a 1000 px root gives an 800 px
                                        // list, while a 700 px root keeps the full 700.
                                        if (v.getWidth() > (int) MiscUtils.dpToPx(350.0F) + 5) {
                                            containerParams.width = (int) (v.getWidth() * 0.8);
                                        } else {
                                            containerParams.width = v.getWidth();
                                        }
                                    } else {
                                        // Portrait always uses the full root width.
                                        containerParams.width = v.getWidth();
                                    }

                                    container.setLayoutParams(containerParams);
                                }
                            }
                        }
                    }

                    // Removing the listener here keeps later layout passes from resizing again
                    // until the next adjustListWidth call.
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * set title in main toolbar for this tab
     */
    private void updateTitle() {
        // Only the visible tab updates the toolbar, so a hidden Discover fragment does not
        // overwrite another tab's title.
        if (isVisible()) {
            final CharSequence title = getResources().getText(R.string.tab_discover);

            AppState.INSTANCE.getActivity().updateToolbarState("discover", false, true, String.valueOf(title), this);
            AppState.INSTANCE.getActivity().getToolbar().setTitleTextAppearance(AppState.INSTANCE.getActivity(), R.style.ToolbarTitle);
        }
    }

    /**
     * Shows the dialog only when the WifiManager reports Wi-Fi disabled. The positive button opens
     * the system Wi-Fi settings through the activity, and the dialog is handed to the activity
     * with setAlertDialog.
     */
    private void promptWifiEnable() {
        if (!AppState.INSTANCE.getWifiController().getWifiManager().isWifiEnabled()) {
            AlertDialog dialog = new AlertDialog.Builder(AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getDialogTheme())
                    .setIcon(R.drawable.ic_settings_alert_wifi)
                    .setTitle(R.string.wifi_disabled)
                    .setMessage(R.string.enable_wifi_prompt_discover)
                    .setPositiveButton(R.string.wifi_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppState.INSTANCE.getActivity().openWifiSettings();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel has no action of its own; AlertDialog dismisses itself after a
                        // button click.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            AppState.INSTANCE.getActivity().setAlertDialog(dialog);
        }
    }

    /**
     * Inflates the phone layout, fills the main pager, binds the tabs and labels them, and hooks
     * page changes to the activity's comparison and best-channel screens.
     */
    private View createPhoneView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.discover_layout, container, false);
        ViewPager pager = view.findViewById(R.id.main_pager);

        setupMainPager(pager);
        tabs = view.findViewById(R.id.main_tabs);
        // setupWithViewPager creates one tab per adapter page. The adapter titles are empty
        // strings, which is why the labels are set by hand below.
        tabs.removeAllTabs();
        tabs.setupWithViewPager(pager);

        int tabCount = tabs.getTabCount();

        // Tabs 0 and 1 always exist because setupMainPager always adds two pages.
        tabs.getTabAt(0).setText(R.string.heading_search_results);
        tabs.getTabAt(1).setText(R.string.heading_ssid_details);

        if (extraTabEnabled) {
            // Tab 2 exists only when the spectrum page was added, so labelling it is guarded by
            // the same flag.
            tabs.getTabAt(2).setText(R.string.cmd_spectrum);
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // The last argument is the offset in pixels, so zero means the pager rests exactly
                // on a page rather than mid-swipe.
                setPageAtStart(arg2 == 0);
            }

            @Override
            public void onPageSelected(int arg0) {
                int orientation = MiscUtils.getOrientation();

                refreshLayout(orientation);

                currentPage = arg0;

                // Page 1 opens the comparison and page 2 opens best channels, updating the
                // channels toolbar in channel mode. Page 0 only gets the layout refresh and the
                // currentPage update.
                if (arg0 != 1) {
                    if (arg0 == 2) {
                        AppState.INSTANCE.getActivity().openBestChannels();

                        if (AppState.INSTANCE.getActivity().isChannelMode()) {
                            AppState.INSTANCE.getActivity().updateChannelsToolbar("onPageSelected channels");
                        }
                    }
                } else {
                    AppState.INSTANCE.getActivity().openComparison();
                }
            }
        });
        // Starts on the search results page.
        pager.setCurrentItem(0); /* forcefully set first tab */

        return view;
    }

    /**
     * Builds the tablet layout. Only tab 0 of the band tabs is visible at first; setVisibleTabs
     * reveals more, and page changes skip hidden tabs and schedule visibility reports.
     */
    private View createTabletView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.discover_tablet_layout, container, false);
        getActivity();

        // Must exist before the three setup calls below, which hand it to their pages.
        channelSelection = new ChannelSelection();
        bandPager = view.findViewById(R.id.main_pager);
        statsPager = view.findViewById(R.id.stats_pager);
        searchPager = view.findViewById(R.id.search_pager);
        setupBandPager(bandPager);
        setupStatsPager(statsPager);
        setupSearchPager(searchPager);
        tabs = view.findViewById(R.id.band_tabs);
        tabs.setupWithViewPager(bandPager);

        /* hide all tabs except the first one by default */
        for (int i = 1; i < tabs.getTabCount(); i++) {
            // Starts at 1, so only the first band tab remains visible until setVisibleTabs reveals
            // others.
            tabs.getTabAt(i).view.setVisibility(View.GONE);
        }

        secondaryTabs = view.findViewById(R.id.stats_tabs);
        secondaryTabs.setupWithViewPager(statsPager);

        bandPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                setPageAtStart(arg2 == 0);
            }

            @Override
            public void onPageSelected(int arg0) {
                // Swiping onto a hidden tab jumps to the nearest visible tab in the swipe
                // direction. From lastPosition 2, landing on hidden tab 3 with tab 4 visible moves
                // to 4. If no visible tab is found, it stays at lastPosition.
                if (tabs.getTabAt(arg0).view.getVisibility() != View.VISIBLE) {
                    /*
                     * move to the nearest visible tab in the scroll direction if the selected one is hidden
                     */
                    int newPosition = lastPosition;

                    if (lastPosition < arg0) {
                        for (int i = arg0; i < tabs.getTabCount(); i++) {
                            if (tabs.getTabAt(i).view.getVisibility() == View.VISIBLE) {
                                newPosition = i;

                                break;
                            }
                        }
                    } else {
                        // Searching backward can start below arg0 because tab arg0 is already
                        // known to be hidden.
                        for (int i = arg0 - 1; i >= 0; i--) {
                            if (tabs.getTabAt(i).view.getVisibility() == View.VISIBLE) {
                                newPosition = i;

                                break;
                            }
                        }
                    }

                    // Selecting the tab also moves the bound pager, which fires onPageSelected
                    // again for the visible position.
                    arg0 = newPosition;
                    tabs.getTabAt(arg0).select();
                }

                // Each case stores its position as lastPosition before scheduling, so a pending
                // ResetTabTask can tell whether the user has since moved on.
                switch (arg0) {
                    case 0: {
                        lastPosition = 0;
                        scheduleTabReset(lastPosition);

                        break;
                    }

                    case 1: {
                        lastPosition = 1;
                        scheduleTabReset(lastPosition);

                        break;
                    }

                    case 2: {
                        lastPosition = 2;
                        scheduleTabReset(lastPosition);

                        break;
                    }

                    case 3: {
                        lastPosition = 3;

                        scheduleTabReset(lastPosition);

                        break;
                    }

                    case 4: {
                        lastPosition = 4;
                        scheduleTabReset(lastPosition);

                        break;
                    }

                    case 5: {
                        lastPosition = 5;
                        scheduleTabReset(lastPosition);

                        break;
                    }

                    case 6: {
                        lastPosition = 6;
                        scheduleTabReset(lastPosition);

                        break;
                    }

                    case 7: {
                        lastPosition = 7;
                        scheduleTabReset(lastPosition);

                        break;
                    }

                    case 8: {
                        lastPosition = 8;
                        scheduleTabReset(lastPosition);

                        break;
                    }

                    case 9: {
                        lastPosition = 9;
                        scheduleTabReset(lastPosition);

                        break;
                    }

                    case 10: {
                        lastPosition = 10;
                        scheduleTabReset(lastPosition);

                        break;
                    }

                    case 11: {
                        lastPosition = 11;
                        scheduleTabReset(lastPosition);

                        break;
                    }
                }
            }
        });

        // Selects the first band tab and the only stats tab so both pagers start on page 0.
        tabs.getTabAt(0).select();
        secondaryTabs.getTabAt(0).select();

        // Only layouts that contain get_plus_layout get the subscription prompt handler.
        LinearLayout getPlusView = view.findViewById(R.id.get_plus_layout);

        if (getPlusView != null) {
            getPlusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Which analytics event is logged depends on the activity's paywall mode; both
                    // paths then show the subscription prompt.
                    if (!AppState.INSTANCE.getActivity().isNewPayWall()) {
                        AppState.INSTANCE.getActivity().logSimpleEvent("Comparison_GetPlus");
                    } else {
                        AppState.INSTANCE.getActivity().trackPromoView("viewGetPlusWin", "Comparison");
                    }

                    AppState.INSTANCE.getActivity().showSubscriptionPrompt(false);
                }
            });
        }

        return view;
    }

    /**
     * Each entry must be a String holding a 1-based band index, so "1" reveals tab 0. A
     * non-numeric entry throws NumberFormatException, and an index past the tab count gives no
     * tab. Tabs are only revealed, never hidden.
     */
    @Override
    public void setVisibleTabs(HashSet visibleBandsList) {
        for (Object visibleBandName : visibleBandsList) {
            tabs.getTabAt(Integer.parseInt((String) visibleBandName) - 1).view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collector for Band values that adds the label text of each one selected in the band filter,
     * keeping iteration order.
     */
    private class ChannelNameCollector implements Collector {
        private final List names;

        private EnumSettings selectedChannels;

        private ChannelNameCollector(List names) {
            this.names = names;

            // Takes the band filter once at construction, so one instance reflects the filter as
            // it was when it was built.
            selectedChannels = AppState.INSTANCE.getSettings().getBandFilter();
        }

        @Override
        public void accept(Object item) {
            // EnumUtil.forEach passes plain Objects, so the item is cast to the enum this
            // collector expects.
            collect((Band) item);
        }

        public void collect(Band t) {
            if (selectedChannels.getSelected().contains(t)) {
                int resId = t.getLabelRes();
                names.add((String) AppState.INSTANCE.getActivity().getResources().getText(resId));
            }
        }
    }

    /**
     * Collector for SecurityType values that adds the label text of each one selected in the
     * security filter.
     */
    private class BandNameCollector implements Collector {
        private final List names;

        private EnumSettings selectedBands;

        private BandNameCollector(List names) {
            this.names = names;

            selectedBands = AppState.INSTANCE.getSettings().getSecurityFilter();
        }

        @Override
        public void accept(Object item) {
            // The same cast as in ChannelNameCollector, here to SecurityType.
            collect((SecurityType) item);
        }

        public void collect(SecurityType t) {
            if (selectedBands.getSelected().contains(t)) {
                int resId = t.getLabelRes();
                names.add((String) AppState.INSTANCE.getActivity().getResources().getText(resId));
            }
        }
    }

    /**
     * band_filter_button summarizes the security filter and channel_filter_button summarizes the
     * band filter. A button shows its no-selection text when every value is selected; otherwise it
     * shows the selected labels joined by spaces. For example, with two of four security types
     * selected, the first button shows those two labels.
     */
    public void updateFilterButtons() {
        if (rootView != null) {
            Button bandButton = rootView.findViewById(R.id.band_filter_button);

            // In the simplified layout the band button turns invisible with zero weight and
            // margins, so the channel button, given weight 1 below, takes the whole row.
            if (AppState.INSTANCE.getActivity().isSimplifiedLayout()) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bandButton.getLayoutParams();
                bandButton.setVisibility(View.INVISIBLE);
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                lp.weight = 0;
                bandButton.setLayoutParams(lp);
            }

            SearchModel settings = AppState.INSTANCE.getSettings().getSecurityFilter();

            // The no-selection text is set first and replaced below only when the selection is
            // partial.
            bandButton.setText(R.string.selected_frequency_bands_no_selection);

            // Comparing the selected count with the number of enum values is what decides between
            // a full and a partial selection.
            if (settings.getSelected().size() != SecurityType.values().length) {
                List names = new ArrayList();

                EnumUtil.forEach(Arrays.asList(SecurityType.values()),
                        new BandNameCollector(names));

                bandButton.setText(StringUtil.join(names, ' '));
            }

            Button channelButton = rootView.findViewById(R.id.channel_filter_button);

            if (AppState.INSTANCE.getActivity().isSimplifiedLayout()) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) channelButton.getLayoutParams();
                lp.weight = 1;
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                channelButton.setLayoutParams(lp);
            }

            // The same variable is reused for the band filter that drives the second button.
            settings = AppState.INSTANCE.getSettings().getBandFilter();

            channelButton.setText(R.string.selected_frequency_channels_no_selection);

            if (settings.getSelected().size() != Band.values().length) {
                List names = new ArrayList();

                EnumUtil.forEach(Arrays.asList(Band.values()),
                        new ChannelNameCollector(names));

                channelButton.setText(StringUtil.join(names, ' '));
            }
        }
    }

    /*
     * show or hide the top, details and scan panels depending on orientation
     */
    public void refreshLayout(int newOrientation) {
        // The options menu is refreshed even when the fragment is detached. Simplified and
        // large-screen layouts return early, so only the phone layout changes panel visibility.
        AppState.INSTANCE.getActivity().refreshOptionsMenu();

        if (getActivity() == null) {
            return;
        }

        // ORIENTATION_UNDEFINED is replaced by the current orientation. Any other value is used
        // as given.
        if (newOrientation == Configuration.ORIENTATION_UNDEFINED) {
            newOrientation = MiscUtils.getOrientation();
        }

        MainActivity activity = AppState.INSTANCE.getActivity();

        if (activity.isSimplifiedLayout()) {
            return;
        }

        if (activity.isLargeScreen()) {
            return;
        }

        // During onCreateView getView() is still null, so only the scan view and tabs can change
        // on that call; later calls reach the panels.
        boolean isIdle = AppState.INSTANCE.getActivity().isIdle();
        View v = getView();
        LinearLayout layout = null;
        View scanView = null;
        View topView = null;
        View discoverV = null;
        // Stays at -1 when there is no top_panel; the range checks below treat that as outside 0
        // to 100.
        float currentTopWeight = -1;

        if (v != null) {
            // topView and layout are the same top_panel view, read once for visibility and once
            // for its weight.
            topView = v.findViewById(R.id.top_panel);
            discoverV = v.findViewById(R.id.details_panel);
            layout = v.findViewById(R.id.top_panel);
        }

        if (layout != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();

            currentTopWeight = lp.weight;
        }

        if (discoverPage != null) {
            scanView = discoverPage.getContentView();
        }

        // In landscape the panels change only when the activity is not idle and the top panel
        // weight is strictly between 0 and 100. Channel mode then shows the top panel and hides
        // details; other modes hide the top panel and show details. A weight of 50 outside channel
        // mode, for example, gives details only.
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (AppState.INSTANCE.getActivity().isChannelMode()) {
                if (isIdle || (currentTopWeight <= 0) || (currentTopWeight >= 100)) {
                    // keep panels as they are
                } else {
                    if (topView != null) {
                        topView.setVisibility(View.VISIBLE);
                    }

                    if (discoverV != null) {
                        discoverV.setVisibility(View.GONE);
                    }
                }
            } else {
                AppState.INSTANCE.getActivity().canShowMenu();

                if (!isIdle && (currentTopWeight > 0) && (currentTopWeight < 100)) {
                    if (topView != null) {
                        topView.setVisibility(View.GONE);
                    }

                    if (discoverV != null) {
                        discoverV.setVisibility(View.VISIBLE);
                    }
                }
            }

            // In landscape the discover page content is hidden regardless of mode.
            if (scanView != null) {
                scanView.setVisibility(View.GONE);
            }
        } else {
            // Portrait restores the tabs, the top panel and the scan view, and shows details
            // unless the top panel weight is 100 or more. The -1 of a missing panel counts as
            // below 100.
            tabs.setVisibility(View.VISIBLE);

            AppState.INSTANCE.getActivity().canShowMenu();

            if (topView != null) {
                topView.setVisibility(View.VISIBLE);
            }

            if (scanView != null) {
                scanView.setVisibility(View.VISIBLE);
            }

            if ((currentTopWeight < 100) && (discoverV != null)) {
                discoverV.setVisibility(View.VISIBLE);
            }
        }

        MiscUtils.applyLayout();
    }

    /**
     * Reads getView() without a null check, so it must only run while the view exists, as in
     * onPause and onResume.
     */
    public void setClearButtonVisible(boolean visible) {
        View v = getView();

        TextView clearButton = v.findViewById(R.id.clear_button);
        if (clearButton != null) {
            clearButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns whichever Survey the last built layout created, or null before any view is built.
     */
    public Survey getSearchPage() {
        return searchPage;
    }

    public DiscoverPage getDiscoverPage() {
        return discoverPage;
    }

    public BandFragment getScanFragment() {
        return scanFragment;
    }

    public View getRootView() {
        return rootView;
    }

    public TabLayout getTabs() {
        return tabs;
    }

    /*
     * check whether the pager currently rests exactly on a page
     */
    public synchronized boolean getPageAtStart() {
        return pageAtStart;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /*
     the hosting activity has to implement all listener interfaces
    */
    @Override
    public void onAttach(Context arg0) {
        // The host must implement all four listener interfaces; otherwise a RuntimeException
        // naming the context is thrown, and none of the listener fields are set.
        super.onAttach(arg0);

        if (!(arg0 instanceof FragmentListener) ||
                !(arg0 instanceof OpenFilterListener) ||
                !(arg0 instanceof SpeedTestListener) ||
                !(arg0 instanceof SaveFiltersListener)) {
            throw new RuntimeException(arg0.toString()
                    + " must implement "
                    + "OnFragmentInteractionListener && "
                    + "OnOpenFilterInteractionListener && "
                    + "OnSaveFiltersFromMainActivityInteractionListener && "
                    + "OnSpeedTestFromMainActivityInteractionListener");
        }

        fragmentListener = (FragmentListener) arg0;
        openFilterListener = (OpenFilterListener) arg0;
        saveFiltersListener = (SaveFiltersListener) arg0;
        speedTestListener = (SpeedTestListener) arg0;
    }

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg);

        // Passing cfg makes the width pass use the new orientation from the configuration rather
        // than querying it.
        adjustListWidth(cfg);

        // The blur is refreshed only while this tab is shown.
        if (isVisible()) {
            updateBlur("onConfigurationChanged");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps its fields across activity recreation, so pausedFlag, the tab
        // flags and the Timer survive a configuration change.
        setRetainInstance(true);

        if (getArguments() != null) {
            paramOne = getArguments().getString("param1");
            paramTwo = getArguments().getString("param2");
        }

        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the activity refuses a menu, the existing menu is left as it is, not cleared.
        if (!AppState.INSTANCE.getActivity().canShowMenu()) {
            return;
        }

        menu.clear();

        // Channel mode inflates only the channel menu and returns before the scan, filter, sort
        // and help items below are configured.
        if (AppState.INSTANCE.getActivity().isChannelMode()) {
            inflater.inflate(R.menu.main_channels_menu, menu);
            super.onCreateOptionsMenu(menu, inflater);
            return;
        } else {
            inflater.inflate(R.menu.main_menu, menu);
        }

        // The scan item is titled with the action a tap performs, so while scanning it offers to
        // turn scanning off.
        MenuItem item = menu.findItem(R.id.action_toggle_scan);

        WifiController wifiController = AppState.INSTANCE.getWifiController();

        if (wifiController.isScanning()) {
            item.setTitle(R.string.wifi_scanning_off);
            this.wifiIcon = ((AnimatedVectorDrawable) AppState.INSTANCE.getActivity().getDrawable(R.drawable.wifi));
            item.setIcon(wifiIcon);

            final Handler mainHandler = new Handler(Looper.getMainLooper());

            // When an animation pass ends, the icon restarts on the main looper, but only while
            // scanning continues and the activity is not finishing. The icon keeps cycling until
            // scanning stops.
            wifiIcon.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    if (!AppState.INSTANCE.getActivity().isFinishing() && AppState.INSTANCE.getWifiController().isScanning()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                wifiIcon.start();
                            }
                        });
                    }
                }
            });

            wifiIcon.start();
        } else {
            item.setTitle(R.string.wifi_scanning_on);
            // When not scanning, the disabled icon animation is started once with no repeat
            // callback.
            this.wifiIcon = ((AnimatedVectorDrawable) AppState.INSTANCE.getActivity().getDrawable(R.drawable.wifi_disabled));
            item.setIcon(wifiIcon);
            wifiIcon.start();
        }

        item = menu.findItem(R.id.action_settings);

        // The settings item is shown only in simplified or large-screen layouts.
        boolean useRegularMenu = AppState.INSTANCE.getActivity().isSimplifiedLayout() ||
                AppState.INSTANCE.getActivity().isLargeScreen();

        item.setVisible(useRegularMenu);
        item = menu.findItem(R.id.action_filter);

        // The filter icon shows whether any filter is active.
        if (AppState.INSTANCE.getSettings().isFilterActive()) {
            item.setIcon(R.drawable.ic_action_filter_on);
        } else {
            item.setIcon(R.drawable.ic_action_filter_off);
        }

        // The filter item is hidden while the third phone page is selected.
        item.setVisible((currentPage != 2));

        /*
         * sort items
         */
        SortOrder order = AppState.INSTANCE.getSortSettings().getSortBy();

        MenuItem sortBySignal = menu.findItem(R.id.action_sort_strength);
        MenuItem sortByName = menu.findItem(R.id.action_sort_ssid);

        // The two sort icons swap depending on the stored order. The name item is assumed present
        // whenever the strength item is.
        if (sortBySignal != null) {
            if (order == SortOrder.STRENGTH) {
                sortBySignal.setIcon(R.drawable.ic_depth_dark_24dp);
                sortByName.setIcon(R.drawable.ic_ssid_light_24dp);
            } else {
                sortBySignal.setIcon(R.drawable.ic_ssid_light_24dp);
                sortByName.setIcon(R.drawable.ic_depth_dark_24dp);
            }
        }

        /*
         * manual and contact support options are shown only when enabled
         */
        item = menu.findItem(R.id.action_manual);
        // Both help entries follow the static MainActivity.helpItemsEnabled flag.
        item.setVisible(MainActivity.helpItemsEnabled);

        item = menu.findItem(R.id.action_feedback);
        item.setVisible(MainActivity.helpItemsEnabled);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window is not resized or panned for the soft keyboard while this tab's view is
        // created.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        View view;

        // Records the layout mode and builds the matching view. Only the tablet path attaches this
        // fragment to the WifiController, while onDestroy detaches it in both modes.
        if (!(tabletMode = AppState.INSTANCE.getActivity().isLargeScreen())) {
            view = createPhoneView(inflater, container, savedInstanceState);
        } else {
            view = createTabletView(inflater, container, savedInstanceState);

            AppState.INSTANCE.getWifiController().attach(this);
        }

        titleView = view.findViewById(R.id.title_text);

        // Both layouts must contain band_filter_button and channel_filter_button, since their
        // listeners are set without null checks. They open pages 0 and 1 of the menu helper.
        Button bandButton = view.findViewById(R.id.band_filter_button);
        bandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuHelper != null) {
                    menuHelper.showPage(0);
                }
            }
        });

        Button channelButton = view.findViewById(R.id.channel_filter_button);
        channelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuHelper != null) {
                    menuHelper.showPage(1);
                }
            }
        });

        final TextView clearButton = (TextView) view.findViewById(R.id.clear_button);

        if (clearButton != null) {
            // Every touch sets the text to "Clear", and returning false lets the touch continue to
            // the button's normal handling.
            View.OnTouchListener emptyListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    clearButton.setText("Clear");

                    return false;
                }
            };

            clearButton.setOnTouchListener(emptyListener);
        }

        // Assigned before updateFilterButtons, which reads rootView instead of getView().
        rootView = view;

        // On tablets with a side below 700 dp, the side panel is narrowed to 300 dp. A 1200 x 1920
        // px display at density 2 is 600 dp wide, so it is narrowed.
        if (tabletMode) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            float height = metrics.heightPixels;
            float density = metrics.density;

            if (metrics.widthPixels / density < 700 || height / density < 700) {
                if (rootView != null) {
                    LinearLayout section1 = rootView.findViewById(R.id.side_panel);

                    if (section1 != null) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) section1.getLayoutParams();

                        lp.width = (int) MiscUtils.dpToPx(300.0F);

                        section1.setLayoutParams(lp);
                    }
                }
            }
        }

        // Sets the initial panel visibility for the current orientation, then fills in the filter
        // button texts.
        refreshLayout(MiscUtils.getOrientation());

        updateFilterButtons();

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelling the shared Timer drops pending ResetTabTasks so none run after destruction.
        AppState.INSTANCE.getWifiController().detach(this);

        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Once detached, the filter menu action finds no listener and skips opening the filter.
        fragmentListener = null;
        openFilterListener = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Only the transition to shown does work. On phone layouts the current page's handler runs
        // again as if it had just been selected, then width, title, Wi-Fi prompt, observer
        // tracking and blur are refreshed.
        if (hidden) {
        } else {
            // no need to do anything for tablet
            if (!AppState.INSTANCE.getActivity().isSimplifiedLayout() &&
                    !AppState.INSTANCE.getActivity().isLargeScreen()) {
                /* refresh respective pages by pretending they have been selected */
                if (currentPage == 1) {
                    AppState.INSTANCE.getActivity().openComparison();
                }

                if (currentPage == 2) {
                    AppState.INSTANCE.getActivity().openBestChannels();
                }
            }

            adjustListWidth(null);
            updateTitle();
            promptWifiEnable();

            MiscUtils.getObserver().track(this, false);

            updateBlur("onHiddenChanged");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        // After starting or stopping the scan, refreshing the menu rebuilds it so the scan item
        // title and icon match the new state.
        if (itemId == R.id.action_toggle_scan) {
            WifiController wifiController = AppState.INSTANCE.getWifiController();

            if (AppState.INSTANCE.getWifiController().isScanning()) {
                wifiController.stopScan();
            } else {
                wifiController.startScan();
            }

            AppState.INSTANCE.getActivity().refreshOptionsMenu();

            return true;
        }

        if (itemId == R.id.action_save_filters) {
            /* check if activity has set the listener */
            if (saveFiltersListener != null) {
                // Delegates to the host, passing true, and reports the item handled even when no
                // listener is set.
                saveFiltersListener.saveFilters(true);
            }

            return true;
        }

        if (itemId == R.id.action_test_crash) {
            AppState.INSTANCE.getActivity().throwTestCrash();

            return true;
        }

        if (itemId == R.id.action_manual) {
            // startActivity needs an attached host, so the link opens only while added. A missing
            // browser is ignored, a SecurityException is printed, and the item counts as handled
            // either way.
            if (isAdded()) {
                Intent manualIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/help/android-manual/"));

                try {
                    startActivity(manualIntent);
                } catch (ActivityNotFoundException ane) {
                } catch (SecurityException se) {
                    se.printStackTrace();
                }
            }

            return true;
        }

        if (itemId == R.id.action_sort_strength) {
            // Saving the order and refreshing the menu swaps the sort icons; the visit is then
            // logged with the activity.
            AppState.INSTANCE.getSortSettings().saveSortOrder(SortOrder.STRENGTH);
            AppState.INSTANCE.getActivity().refreshOptionsMenu();
            AppState.INSTANCE.getActivity().logActivityVisit();

            return true;
        }

        if (itemId == R.id.action_sort_ssid) {
            AppState.INSTANCE.getSortSettings().saveSortOrder(SortOrder.SSID);
            AppState.INSTANCE.getActivity().refreshOptionsMenu();
            AppState.INSTANCE.getActivity().logActivityVisit();

            return true;
        }

        if (itemId == R.id.action_feedback) {
            if (isAdded()) {
                Intent manualIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/android-app-feedback.html"));

                try {
                    startActivity(manualIntent);
                } catch (ActivityNotFoundException ane) {
                } catch (SecurityException se) {
                    se.printStackTrace();
                }
            }

            return true;
        }

        if (itemId == R.id.action_settings) {
            AppState.INSTANCE.getActivity().openSettings();

            return true;
        }

        if (itemId == R.id.action_filter) {
            // handle the preference action here.
            if (openFilterListener != null) {
                openFilterListener.openFilter();
            }

            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A filter dialog opened through menuHelper is dismissed so it does not stay over a paused
        // screen.
        if (menuHelper != null) {
            AppState.INSTANCE.getActivity().refreshPanel();
            menuHelper.getDialog().dismiss();
        }

        setClearButtonVisible(true);

        WifiController wifiController = AppState.INSTANCE.getWifiController();

        // pausedFlag ends up true only when scanning was already off; otherwise scanning stops and
        // the flag stays false so onResume restarts it. Pausing during a scan thus resumes
        // scanning, while pausing with scanning off leaves it off.
        pausedFlag = true;

        if (AppState.INSTANCE.getWifiController().isScanning()) {
            pausedFlag = false;
            wifiController.stopScan();
            AppState.INSTANCE.getActivity().refreshOptionsMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setClearButtonVisible(false);

        WifiController wifiController = AppState.INSTANCE.getWifiController();

        // A scan starts on resume only when none is running and pausedFlag is false, which
        // includes the first resume, since the flag starts false. The menu is refreshed whenever
        // scanning was found off.
        if (!AppState.INSTANCE.getWifiController().isScanning()) {
            if (pausedFlag == false) {
                wifiController.startScan();
            }

            AppState.INSTANCE.getActivity().refreshOptionsMenu();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After the view exists, the fragment is registered with the shared observer, Wi-Fi is
        // checked, the list is sized with the current orientation and the toolbar title is set.
        MiscUtils.getObserver().track(this, false);

        promptWifiEnable();
        adjustListWidth(null);
        updateTitle();
    }

    public synchronized void setPageAtStart(boolean atStart) {
        // The pager callbacks write this flag on the UI thread; the lock pairs with
        // getPageAtStart.
        pageAtStart = atStart;
    }

    /**
     * This and SpeedTestListener declare no methods; onAttach only checks that the host implements
     * them.
     */
    public interface FragmentListener {
    }

    public interface OpenFilterListener {
        void openFilter();
    }

    public interface SaveFiltersListener {
        /**
         * Called from the save-filters menu item with true.
         */
        void saveFilters(boolean isResetChanel);
    }

    public interface SpeedTestListener {
    }

    public void applyQuery(String query) {
        // Requires a view to have been built, since searchPage is null until one of the pager
        // setups runs.
        searchPage.setTitle(query);
    }

    /**
     * Selects the details page's first tab, moves the pager to page 1 and then shows the results.
     * On tablets discoverPage is never created, so nothing happens.
     */
    public void showQueryResults(final String query) {
        ViewPager pager;
        View v = getView();

        if (v != null) {
            pager = v.findViewById(R.id.main_pager);

            if (pager != null) {
                if (discoverPage != null) {
                    discoverPage.getTabs().getTabAt(0).select();
                    pager.setCurrentItem(1);
                    discoverPage.showResults(query);
                }
            }
        }
    }

    /*
     * waits until the activity is ready, then reports visibility for the current tab
     * and releases the tab's pending flag
     */
    class ResetTabTask extends TimerTask {
        /**
         * The band tab position this task was scheduled for; the UI-thread part compares it with
         * lastPosition.
         */
        private int position;

        public ResetTabTask(int pos) {
            super();

            position = pos;
        }

        @Override
        public void run() {
            // Runs on the Timer thread and polls every 10 ms until the activity reports its UI
            // ready. An interrupt is printed and polling continues.
            while (!AppState.INSTANCE.getActivity().isUiReady()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reports visibility only if the UI is still ready and the user is still on
                    // this tab. Selecting tab 2 and then tab 4 within 200 ms lets only the task
                    // for tab 4 report, yet both tasks release their flags below.
                    if (AppState.INSTANCE.getActivity().isUiReady()) {
                        if (position == lastPosition) {
                            reportVisibility(true);
                        }
                    }

                        // The tab's flag is set back to true whether or not visibility was
                        // reported, so a later selection can schedule a new task. This runs on the
                        // UI thread, like onPageSelected, which clears the flag.
                        switch (position) {
                            case 0: {
                                tab0Shown = true;

                                break;
                            }

                            case 1: {
                                tab1Shown = true;

                                break;
                            }

                            case 2: {
                                tab2Shown = true;

                                break;
                            }

                            case 3: {
                                tab3Shown = true;

                                break;
                            }

                            case 4: {
                                tab4Shown = true;

                                break;
                            }

                            case 5: {
                                tab5Shown = true;

                                break;
                            }

                            case 6: {
                                tab6Shown = true;

                                break;
                            }

                            case 7: {
                                tab7Shown = true;

                                break;
                            }

                            case 8: {
                                tab8Shown = true;

                                break;
                            }

                            case 9: {
                                tab9Shown = true;

                                break;
                            }

                            case 10: {
                                tab10Shown = true;

                                break;
                            }

                            case 11: {
                                tab11Shown = true;

                                break;
                            }
                        }
                }
            });
        }
    }

    /**
     * For positions 0 to 11 the call returns at once while that tab's task is still pending;
     * otherwise it marks the tab pending and schedules a ResetTabTask. Any other position is
     * ignored.
     */
    public void scheduleTabReset(int position) {

        /*
         * schedule the reset 200 milliseconds later, at most once per pending tab
         */
        Timer timer;

        switch (position) {
            case 0: {
                if (!tab0Shown) {
                    return;
                } else {
                    tab0Shown = false;

                    break;
                }
            }

            case 1: {
                if (!tab1Shown) {
                    return;
                } else {
                    tab1Shown = false;

                    break;
                }
            }

            case 2: {
                if (!tab2Shown) {
                    return;
                } else {
                    tab2Shown = false;

                    break;
                }
            }

            case 3: {
                if (!tab3Shown) {
                    return;
                } else {
                    tab3Shown = false;

                    break;
                }
            }

            case 4: {
                if (!tab4Shown) {
                    return;
                } else {
                    tab4Shown = false;

                    break;
                }
            }

            case 5: {
                if (!tab5Shown) {
                    return;
                } else {
                    tab5Shown = false;

                    break;
                }
            }

            case 6: {
                if (!tab6Shown) {
                    return;
                } else {
                    tab6Shown = false;

                    break;
                }
            }

            case 7: {
                if (!tab7Shown) {
                    return;
                } else {
                    tab7Shown = false;

                    break;
                }
            }

            case 8: {
                if (!tab8Shown) {
                    return;
                } else {
                    tab8Shown = false;

                    break;
                }
            }

            case 9: {
                if (!tab9Shown) {
                    return;
                } else {
                    tab9Shown = false;

                    break;
                }
            }

            case 10: {
                if (!tab10Shown) {
                    return;
                } else {
                    tab10Shown = false;

                    break;
                }
            }

            case 11: {
                if (!tab11Shown) {
                    return;
                } else {
                    tab11Shown = false;

                    break;
                }
            }

            default: {
                return;
            }
        }

        // The Timer is created lazily on first use and again after onDestroy has cancelled and
        // cleared it.
        if (resetTimer == null) {
            resetTimer = new Timer();
        }
        timer = resetTimer;
        TimerTask task = new ResetTabTask(position);

        // All scheduled resets share one Timer, and each task runs once after 200 ms.
        timer.schedule(task, 200);
    }

    @Override
    public boolean onBackPressed(String place) {
        // Clears the toolbar title and returns true.
        AppState.INSTANCE.getActivity().setToolbarTitle("", false, "showDiscoverFragmentDoBack");

        return true;
    }

    /**
     * Keeps fragments and titles in two parallel lists in the order they were added. getItem hands
     * back the same stored instance, which the setup methods rely on to configure pages right
     * after adding them.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> fragmentTitles = new ArrayList<>();

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is the number of added fragments, fixed once the adapter is attached.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every caller passes an empty title, which is why the tab texts are set directly on
            // the tabs.
            return fragmentTitles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Appending to both lists at once keeps a page's index the same in both.
         */
        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            fragmentTitles.add(title);
        }
    }

    /**
     * Supplies the helper used by the filter buttons and by onPause; until it is set, those paths
     * do nothing.
     */
    public void setMenuHelper(WifiDialogController menuHelper) {
        this.menuHelper = menuHelper;
    }

    /*
     * after a short delay, register a menu visibility listener on the action bar,
     * trying up to 10 times
     */
    public void openMenuWhenReady() {
        // new Handler() binds to the calling thread's looper, so this must be called from a looper
        // thread such as the UI thread. After 100 ms, and only if the activity allows a menu, it
        // makes up to ten attempts and stops after the first registration succeeds.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppState.INSTANCE.getActivity().canShowMenu()) {
                        int retries = 0;
                        boolean retry = true;

                        while ((retries < 10) && retry) {
                            retries++;

                            // The activity is re-read on each attempt because the fragment may be
                            // detached, in which case getActivity() returns null.
                            MainActivity tempActivity = (MainActivity) getActivity();

                            if (tempActivity != null) {
                                ActionBar temp = tempActivity.getSupportActionBar();

                                if (temp != null) {
                                    temp.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
                                        @Override
                                        public void onMenuVisibilityChanged(boolean isVisible) {
                                            menuOpen = (menuOpen == false);

                                            MainActivity tempActivity = (MainActivity) getActivity();

                                            // When the menu closes while an activity is attached,
                                            // the options menu is refreshed so it reflects any
                                            // state changed in the meantime.
                                            if ((!isVisible) && (tempActivity != null)) {
                                                tempActivity.refreshOptionsMenu();
                                                logDebug("\u041e\u0442\u043c\u0435\u043d\u0430 \u043c\u0435\u043d\u044e");
                                                return;
                                            }

                                            if (!isVisible) {
                                                logDebug("\u043d\u043e\u0442 \u0432\u0438\u0437\u0438\u0431\u043b\u0435");
                                            }

                                            if (tempActivity == null) {
                                                logDebug("\u0440\u0430\u0432\u043d\u043e \u043d\u0443\u043b\u043b");
                                            }
                                        }
                                    });

                                    // Clearing retry ends the loop after the first successful
                                    // registration.
                                    retry = false;
                                } else {
                                    logDebug("temp = null");
                                }
                            } else {
                                logDebug("tempActivity == null step 1");
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, 100);
    }
}
