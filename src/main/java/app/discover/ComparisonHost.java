/*
 * Hosts the Wi-Fi discover screen and builds one of two layouts, picked by AppState's tablet check
 * in onCreateView. On phones, one ViewPager holds a network list, a comparison page and, when
 * showThirdTab is set, a best-channels page. On tablets, three pagers hold eleven
 * ComparisonTabFragment pages, a SeriesFragment and a NetworkListFragment, all sharing one
 * AttributeSet2; every primary tab but the first starts hidden until onTabsUpdated reveals it.
 * Settling on a tablet tab arms a per-tab pageReady flag and starts a 200 ms timer that reports
 * visibility through the ListenerRegistry. The options menu, pause/resume and the deferred layout
 * pass are all driven by AppState's shared activity, registry, sort and selection state, and the
 * host activity must implement the four listener interfaces or onAttach throws.
 */
package app.discover;

import app.comparison.AttributeSet2;
import app.comparison.ComparisonFragment;
import app.comparison.ComparisonTabFragment;
import app.graph.SeriesFragment;
import app.wifi.channels.BestChannelsFragment;
import ui.accesspoint.NetworkListFragment;

import filter.FilterPopup;
import selection.SelectionModel;
import selection.SelectionView;
import util.WifiUtils;
import model.SecurityDetails;
import model.SortOrder;
import scan.ListenerRegistry;
import scan.TabVisibilityListener;
import band.WifiBand;
import functional.Iteration;
import functional.ItemCallback;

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
import androidx.viewpager.widget.ViewPager;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ComparisonHost#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ComparisonHost extends Fragment implements MiscUtils.Filter, TabVisibilityListener {
    /**
     * Bundle keys shared by newInstance, which writes both strings, and onCreate, which reads them
     * back into firstParam and secondParam.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String secondParam;

    /**
     * Flipped by the action-bar menu visibility listener that scheduleMenuUpdate attaches, on
     * every callback whatever its argument, so it tracks a count of visibility changes rather than
     * the isVisible value itself.
     */
    public boolean menuOpen = false;
    /**
     * Replaced by a new Handler on each scheduleMenuUpdate call; it is bound to the looper of the
     * thread that makes that call.
     */
    private Handler delayHandler;
    /**
     * Set by setupPrimaryPager on phones and by setupStatsPager on tablets; applyStatsFilter
     * dereferences it, so it must be called only after one of those has run.
     */
    private NetworkListFragment statsFragment;
    /**
     * Created only in setupPrimaryPager, so it stays null in the tablet layout; the null checks in
     * updateLayoutForOrientation and showScanResult depend on this.
     */
    private ComparisonFragment scanFragment;
    /**
     * Created only when showThirdTab is true at the time setupPrimaryPager runs.
     */
    private BestChannelsFragment extraFragment;

    /**
     * Bound in onAttach from the host context; onDetach clears fragmentListener and
     * filterListener, which is why the filter menu action checks filterListener for null.
     */
    private OnFragmentInteractionListener fragmentListener;
    private OnOpenFilterListener filterListener;
    private OnSpeedTestListener speedTestListener;
    private OnSaveFiltersListener saveFiltersListener;

    /**
     * The phone tab strip or the tablet primary tab strip, set in createPagerView or
     * createTabletView before onCreateView calls updateLayoutForOrientation, which makes it
     * visible in portrait.
     */
    private TabLayout tabLayout;
    /**
     * The tablet pagers and the secondary strip are assigned only in createTabletView and stay
     * null on phones.
     */
    private TabLayout secondaryTabLayout;
    private ViewPager primaryPager;
    private ViewPager secondaryPager;
    private ViewPager tertiaryPager;

    /**
     * The animated play/pause icon from the latest onCreateOptionsMenu; the restart Runnable reads
     * this field when it runs, so it restarts whichever drawable is current at that moment.
     */
    private AnimatedVectorDrawable menuIcon;
    /**
     * Written in onPause and read in onResume: false after onPause stopped a running scan, so
     * onResume resumes it; true when the scan was already stopped, so onResume leaves it stopped.
     */
    private boolean wasPlaying = false;
    /**
     * Phone pager index recorded in onPageSelected; onCreateOptionsMenu hides the filter item on
     * page 2 and onHiddenChanged re-notifies the activity about pages 1 and 2.
     */
    private int currentPage;
    /**
     * Assigned near the end of onCreateView, so updateButtons and scheduleLayoutAdjust treat null
     * as "view not built yet" and return early.
     */
    private View rootView;
    private boolean isTabletLayout = false;
    /**
     * Created at the start of createTabletView and handed to every tablet child page, so they all
     * read and write the same instance; it stays null in the phone layout.
     */
    private AttributeSet2 discoverState;
    /**
     * Supplied from outside through setFilterPopup; until then the security and band buttons do
     * nothing and onPause skips dismissal.
     */
    private FilterPopup filterPopup;
    private TextView statusText;

    /**
     * Written from pager scroll callbacks through the synchronized setter; true when the scroll
     * offset in pixels is 0.
     */
    private boolean scrolledToStart = true;
    /**
     * Tablet primary tab the pager last settled on; TabResetTask compares its own index against it
     * when the 200 ms delay ends, and the hidden-tab search uses it to tell swipe direction.
     */
    private int selectedTab;

    /**
     * One flag per possible tablet primary tab index 0 to 11: true means no reset timer is pending
     * for that tab. scheduleTabReset clears a flag when it starts a timer and TabResetTask sets it
     * back on the UI thread.
     */
    private boolean pageReady0 = true;
    private boolean pageReady1 = true;

    private boolean pageReady2 = true;
    private boolean pageReady3 = true;
    private boolean pageReady4 = true;
    private boolean pageReady5 = true;
    private boolean pageReady6 = true;
    private boolean pageReady7 = true;
    private boolean pageReady8 = true;
    private boolean pageReady9 = true;
    private boolean pageReady10 = true;
    private boolean pageReady11 = true;
    /**
     * Read by setupPrimaryPager and createPagerView, so it has to be set before the view is
     * created to change the phone tabs.
     */
    public boolean showThirdTab = true;

    /**
     * Packs both strings into the arguments Bundle so they survive fragment recreation; onCreate
     * reads them back.
     */
    public static ComparisonHost newInstance(String param1, String param2) {
        ComparisonHost fragment = new ComparisonHost();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from the filter menu action through filterListener.
     */
    public interface OnOpenFilterListener {
        void onOpenFilter();
    }

    /**
     * Carries no methods, but onAttach still requires the host context to implement it and
     * OnSaveFiltersListener.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Called with true when the throughput menu action is chosen.
     */
    public interface OnSpeedTestListener {
        void onSpeedTest(boolean show);
    }

    public interface OnSaveFiltersListener {
    }

    /**
     * Timer task carrying the tablet tab index it was scheduled for; run executes on the Timer's
     * background thread, not the UI thread.
     */
    class TabResetTask extends TimerTask {
        private int tabindex;

        public TabResetTask(int index) {
            this.tabindex = index;
        }

        public void run() {
            // Polls the shared activity every 10 ms until it reports resumed; sleeping here is on
            // the timer thread and does not block the UI. An interrupt is printed and the loop
            // keeps polling.
            while (!AppState.INSTANCE.getActivity().isResumed()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Moves the rest of the work onto the UI thread, where selectedTab and the pageReady
            // flags are written by the pager callbacks.
            AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // не работаем, пока не станем активны
                    // Only a tab still selected when the delay ends reports visibility. A tab
                    // swiped past within 200 ms only gets its flag re-armed.
                    if (tabindex == selectedTab && AppState.INSTANCE.getActivity().isResumed()) {
                        notifyVisibility(true);
                    }

                    // Re-arms this tab's flag so that a later selection can start a new timer.
                    // Example: selecting tab 3 clears pageReady3 and starts a timer; 200 ms later
                    // it is true again, and a repeat selection inside that window starts nothing.
                    switch (tabindex) {
                        case 0:
                            pageReady0 = true;
                            break;
                        case 1:
                            pageReady1 = true;
                            break;
                        case 2:
                            pageReady2 = true;
                            break;
                        case 3:
                            pageReady3 = true;
                            break;
                        case 4:
                            pageReady4 = true;
                            break;
                        case 5:
                            pageReady5 = true;
                            break;
                        case 6:
                            pageReady6 = true;
                            break;
                        case 7:
                            pageReady7 = true;
                            break;
                        case 8:
                            pageReady8 = true;
                            break;
                        case 9:
                            pageReady9 = true;
                            break;
                        case 10:
                            pageReady10 = true;
                            break;
                        case 11:
                            pageReady11 = true;
                            break;
                    }
                }
            });
        }
    }


    /**
     * Reports to the registry with the given visibility, a false second flag and this class's name
     * as the source; the code here calls it only with true.
     */
    private void notifyVisibility(boolean isVisible) {
        AppState.INSTANCE.getListenerRegistry().notifyVisibility(isVisible, false, getClass().getName());
    }


    /**
     * Pager adapter keeping pages and titles in two parallel lists: c returns how many pages were
     * added, e returns the title at a position and p returns the fragment at a position.
     */
    static class TabPagerAdapter extends androidx.fragment.app.p_2 {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int c() {
            return this.fragments.size();
        }

        @Override
        public CharSequence e(int position) {
            return (CharSequence) this.titles.get(position);
        }

        @Override
        public Fragment p(int position) {
            return (Fragment) this.fragments.get(position);
        }

        /**
         * Appends to both lists together so a page and its title share an index; every page must
         * be added before the adapter is set on a pager.
         */
        void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

        /**
         * Raw lists, hence the casts in e and p; the page at index i pairs with the title at index
         * i.
         */
        private final List fragments = new ArrayList<>();
        private final List titles = new ArrayList<>();
    }

    /**
     * Builds the phone pager in a fixed order: list at 0, comparison at 1, best channels at 2 when
     * showThirdTab is set. The tab labels in createPagerView and the page checks in onPageSelected
     * and onCreateOptionsMenu rely on this order.
     */
    private void setupPrimaryPager(ViewPager viewPager) {
        ComparisonHost.TabPagerAdapter adapter = new ComparisonHost.TabPagerAdapter(getChildFragmentManager());
        statsFragment = new NetworkListFragment();
        // Passes a null callback because the phone layout has no shared AttributeSet2.
        statsFragment.setCallback(null);

        adapter.addFragment(statsFragment, "");

        scanFragment = new ComparisonFragment();
        // Gives the comparison page a back-reference to this host.
        scanFragment.setHost(this);
        adapter.addFragment(scanFragment, "");

        if (showThirdTab) {
            extraFragment = new BestChannelsFragment();
            adapter.addFragment(extraFragment, "");
        }

        // Adapter is attached after all pages are added, so the pager and a tab strip linked to it
        // later see the full page count.
        viewPager.setAdapter(adapter);
    }

    /**
     * Builds the tablet primary pager with eleven ComparisonTabFragment pages, each given the
     * shared discoverState and a 1-based tab index: page 0 gets 1 and page 10 gets 11.
     * onTabsUpdated uses the same 1-based numbering when it reveals tabs.
     */
    private void setupTabPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        // The fragment is fetched back with adapter.p right after adding so it can be configured
        // before the adapter is set.
        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(0)).setDiscoverState(discoverState);
        ((ComparisonTabFragment)adapter.p(0)).setTabIndex(1);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(1)).setDiscoverState(discoverState);
        ((ComparisonTabFragment)adapter.p(1)).setTabIndex(2);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(2)).setDiscoverState(discoverState);
        ((ComparisonTabFragment)adapter.p(2)).setTabIndex(3);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(3)).setDiscoverState(discoverState);
        ((ComparisonTabFragment)adapter.p(3)).setTabIndex(4);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(4)).setDiscoverState(discoverState);
        ((ComparisonTabFragment)adapter.p(4)).setTabIndex(5);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(5)).setDiscoverState(discoverState);
        ((ComparisonTabFragment)adapter.p(5)).setTabIndex(6);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(6)).setDiscoverState(discoverState);
        ((ComparisonTabFragment)adapter.p(6)).setTabIndex(7);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(7)).setDiscoverState(discoverState);
        ((ComparisonTabFragment)adapter.p(7)).setTabIndex(8);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(8)).setDiscoverState(discoverState);
        ((ComparisonTabFragment)adapter.p(8)).setTabIndex(9);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(9)).setDiscoverState(discoverState);
        ((ComparisonTabFragment)adapter.p(9)).setTabIndex(10);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(10)).setDiscoverState(discoverState);
        ((ComparisonTabFragment)adapter.p(10)).setTabIndex(11);

        viewPager.setAdapter(adapter);
    }

    /**
     * Builds the tablet secondary pager with one SeriesFragment that shares discoverState and is
     * given 0 through setMaxPoints.
     */
    private void setupChannelPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        adapter.addFragment(new SeriesFragment(), "");
        ((SeriesFragment)adapter.p(0)).setDataSet(discoverState);
        ((SeriesFragment)adapter.p(0)).setMaxPoints(0);

        viewPager.setAdapter(adapter);
    }

    /**
     * Builds the tablet tertiary pager with one list page bound to discoverState; this replaces
     * any statsFragment reference held before.
     */
    private void setupStatsPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

        statsFragment = new NetworkListFragment();
        statsFragment.setCallback(discoverState);

        adapter.addFragment(statsFragment, "");

        viewPager.setAdapter(adapter);
    }


    /**
     * Looks up discover_layout inside rootView and, only when it exists, asks the activity to blur
     * it, passing a message naming the caller; callers run after rootView is set.
     */
    private void updateBlur(String string) {
        View viewGroup = rootView.findViewById(R.id.discover_layout);
        if (viewGroup != null) {
            AppState.INSTANCE.getActivity().applyBlur(null, "discover updateBlur from " + string, viewGroup, 0, false);
        }
    }

    /**
     * Has an empty body, so the diagnostic messages in scheduleMenuUpdate produce no output.
     */
    public void logMessage(String str) {
    }

    /**
     * Defers width-dependent layout work until the next global layout pass, when contentView has
     * measured sizes. A null configuration means the call comes from view creation or re-showing
     * and resets the activity layout first; onConfigurationChanged passes the new configuration
     * instead.
     */
    private void scheduleLayoutAdjust(final Configuration configuration) {
        if (rootView == null) return;

        final View contentView = rootView.findViewById(R.id.overview_content);

        if (configuration == null) {
            AppState.INSTANCE.getActivity().resetLayout();
        }

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Orientation comes from the supplied configuration when present,
                        // otherwise from MiscUtils.
                        int orientation = MiscUtils.getOrientation();
                        if (configuration != null) {
                            orientation = configuration.orientation;
                        }
                        updateLayoutForOrientation(orientation);

                        // Refreshes the activity content and, when the activity's current fragment
                        // is visible, shows the Discover fragment again.
                        AppState.INSTANCE.getActivity().refreshContent();
                        final Fragment current = AppState.INSTANCE.getActivity().getCurrentFragment();
                        if (current != null) {
                            if (current.isVisible()) {
                                AppState.INSTANCE.getActivity().showFragment("Discover");
                            }
                        }

                        // Phones only: sizes the png_bottom_margina block from contentView,
                        // re-reading orientation from MiscUtils rather than from the
                        // configuration.
                        if (!AppState.INSTANCE.getActivity().isTablet()) {
                            orientation = MiscUtils.getOrientation();

                            if (rootView != null && contentView != null) {
                                LinearLayout logLayout = (LinearLayout) rootView.findViewById(R.id.png_bottom_margina);
                                if (logLayout != null) {
                                    ViewGroup.LayoutParams params = logLayout.getLayoutParams();
                                    if (params != null) {
                                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            // Example: in landscape with contentView 1000 px wide
                                            // and dpToPx(350) + 5 below that, the block gets 800
                                            // px (80%); at or below the threshold, or in portrait,
                                            // it gets the full width.
                                            if (contentView.getWidth() > (int) MiscUtils.dpToPx(350) + 5) {
                                                params.width = (int) (contentView.getWidth() * 0.8);
                                            } else {
                                                params.width = contentView.getWidth();
                                            }
                                        } else {
                                            params.width = contentView.getWidth();
                                        }
                                        logLayout.setLayoutParams(params);
                                    }
                                }
                            }
                        }

                        // The listener removes itself, so each scheduleLayoutAdjust call runs this
                        // body once; without this it would run on every later layout pass and keep
                        // resizing the block.
                        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * refreshMenu runs before the attachment check, so the menu is refreshed even when the
     * fragment is detached. A nonzero argument is replaced by MiscUtils.getOrientation(); 0 is
     * kept and matches neither orientation, so it falls into the portrait branch.
     */
    public void updateLayoutForOrientation(final int orientation) {
        AppState.INSTANCE.getActivity().refreshMenu();
        if (getActivity() == null) return;

        int actualOrientation = orientation;
        if (orientation != 0) {
            actualOrientation = MiscUtils.getOrientation();
        }

        MainActivity mainActivity = AppState.INSTANCE.getActivity();

        // Purchased or tablet state leaves every view as it is.
        if (mainActivity.isPurchased() || mainActivity.isTablet()) return;

        final boolean compactLayout = AppState.INSTANCE.getActivity().isCompactLayout();

        View sideLayout = null;
        final View listLayout;
        View scanParent = null;
        float scanParentWeight = -1;
        View fab = null;

        // sideLayout and listLayout are the same png_bottom_margin view; scanParent is adView3.
        View view = getView();
        if (view != null) {
            final int id = R.id.png_bottom_margin;
            sideLayout = view.findViewById(id);
            scanParent = view.findViewById(R.id.adView3);
            listLayout = (LinearLayout) view.findViewById(id);
        } else {
            listLayout = null;
        }

        // Reads the list's LinearLayout weight; it stays -1 when the view is missing, which fails
        // the 0 to 100 landscape test but passes the portrait "below 100" test.
        if (listLayout != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listLayout.getLayoutParams();
            scanParentWeight = layoutParams.weight;
        }

        if (scanFragment != null) {
            fab = scanFragment.getFab();
        }

        // Landscape: in normal mode the side block is hidden and adView3 shown, in special mode
        // the reverse, both only when the layout is not compact and the weight is strictly between
        // 0 and 100. The comparison FAB is hidden either way.
        if (actualOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!AppState.INSTANCE.getActivity().isSpecialMode()) {
                AppState.INSTANCE.getActivity().isReady();
                if (!compactLayout && scanParentWeight > 0 && scanParentWeight < 100) {
                    if (sideLayout != null) {
                        sideLayout.setVisibility(View.GONE);
                    }
                    if (scanParent != null) {
                        scanParent.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (!compactLayout && scanParentWeight > 0 && scanParentWeight < 100) {
                    if (sideLayout != null) {
                        sideLayout.setVisibility(View.VISIBLE);
                    }
                    if (scanParent != null) {
                        scanParent.setVisibility(View.GONE);
                    }
                }
            }
            if (fab != null) {
                fab.setVisibility(View.GONE);
            }
        } else {
            // Portrait: the tab strip, side block and FAB are shown, and adView3 too when the
            // weight is below 100.
            tabLayout.setVisibility(View.VISIBLE);

            AppState.INSTANCE.getActivity().isReady();
            if (sideLayout != null) {
                sideLayout.setVisibility(View.VISIBLE);
            }
            if (fab != null) {
                fab.setVisibility(View.VISIBLE);
            }
            if (scanParentWeight < 100) {
                if (scanParent != null) {
                    scanParent.setVisibility(View.VISIBLE);
                }
            }
        }

        // Hides the soft keyboard after every layout update, including each phone page change.
        MiscUtils.hideKeyboard();
    }

    /**
     * Uses getView(), so it must be called while the view exists; onPause shows the clear control
     * and onResume hides it.
     */
    public void setClearVisible(boolean visible) {
        TextView clearView = (TextView) getView().findViewById(R.id.text_filter_clear);
        clearView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /**
     * Sets up the toolbar only while this fragment is visible, with the app name as title and the
     * ToolbarTitle text style.
     */
    private void updateTitle() {
        if (isVisible()) {
            AppState.INSTANCE.getActivity().setupToolbar("discover", false, true, String.valueOf(getResources().getText(R.string.app_name)), this);
            AppState.INSTANCE.getActivity().getToolbar().setTitleTextAppearance(AppState.INSTANCE.getActivity(), R.style.ToolbarTitle);

        }
    }
    public NetworkListFragment getStatsFragment() {
        return statsFragment;
    }

    /**
     * Null in the tablet layout because only setupPrimaryPager creates it.
     */
    public ComparisonFragment getScanFragment() {
        return scanFragment;
    }

    public BestChannelsFragment getExtraFragment() {
        return extraFragment;
    }

    public View getRootView() {
        return rootView;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }


    /**
     * Refreshes the security and band filter button labels; it returns before the view exists.
     * Purchased users get the security button hidden with zero weight and margins, and the band
     * button takes weight 1 so it fills the row.
     */
    public void updateButtons() {
        // check if layout created already
        if (rootView == null) { return;}

        final Button securityButton = (Button) rootView.findViewById(R.id.security_button);
        if (AppState.INSTANCE.getActivity().isPurchased()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) securityButton.getLayoutParams();
            securityButton.setVisibility(View.INVISIBLE);
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.weight = 0;
            securityButton.setLayoutParams(params);
        }
        SelectionModel<SecurityDetails> securitySelection = AppState.INSTANCE.getSelectionState().getSecuritySelection();
        securityButton.setText(R.string.all_label);
        // Shows the "all" label while every SecurityDetails value is selected; otherwise the
        // selected values' labels are joined with spaces in enum order. Example: two of four
        // selected gives their two labels separated by one space, and none selected gives empty
        // text.
        if (securitySelection.getItems().size() != SecurityDetails.values().length) {
            final List<String> labels = new ArrayList<String>();
            Iteration.forEach(Arrays.asList(SecurityDetails.values()), new BandLabelCollector(labels));
            securityButton.setText(WifiUtils.join(labels, ' '));
        }
      //тут дополнительно создается новый лист каждый раз

        final Button bandButton = (Button) this.rootView.findViewById(R.id.band_button);
        if (AppState.INSTANCE.getActivity().isPurchased()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bandButton.getLayoutParams();
            params.weight = 1;
            params.leftMargin = 0;
            params.rightMargin = 0;
            bandButton.setLayoutParams(params);
        }
        SelectionModel<WifiBand> bandSelection = AppState.INSTANCE.getSelectionState().getWifiBandSelection();

        bandButton.setText(R.string.frequency_band_label);
        // Same rule for Wi-Fi bands: the plain band label while every WifiBand is selected,
        // otherwise the selected bands' labels joined with spaces.
        if (bandSelection.getItems().size() != WifiBand.values().length) {
            final List<String> labels = new ArrayList<String>();
            Iteration.forEach(Arrays.asList(WifiBand.values()), new ChannelLabelCollector(labels));
            bandButton.setText(WifiUtils.join(labels, ' '));
        }
//тут дополнительно создается новый лист каждый раз
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener
                && context instanceof OnOpenFilterListener
                && context instanceof OnSaveFiltersListener
                && context instanceof OnSpeedTestListener) {
            fragmentListener = (OnFragmentInteractionListener) context;
            filterListener = (OnOpenFilterListener) context;
            speedTestListener = (OnSpeedTestListener) context;
            saveFiltersListener = (OnSaveFiltersListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener && OnOpenFilterInteractionListener && OnSaveFiltersFromMainActivityInteractionListener && OnSpeedTestFromMainActivityInteractionListener" );
        }

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        scheduleLayoutAdjust(configuration);

        if (isVisible()) {
            updateBlur("onConfigurationChanged");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }

        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Returns without touching the menu until the activity reports ready, so whatever items
        // were there stay.
        if (!AppState.INSTANCE.getActivity().isReady()) return;

        menu.clear();
        // Special mode shows the filter menu only; the play, sort, purchase and extras items below
        // exist only in the discover menu.
        if (AppState.INSTANCE.getActivity().isSpecialMode()) {
            menuInflater.inflate(R.menu.menu_filter, menu);
        } else {
            menuInflater.inflate(R.menu.menu_discover, menu);


            final MenuItem playItem = (MenuItem) menu.findItem(R.id.action_play);
            // While scanning, the play item shows the pause label and a play-to-pause animation
            // that restarts itself when it ends, as long as scanning continues and the activity is
            // not finishing; the restart is posted to the main looper rather than called inside
            // the callback.
            if (AppState.INSTANCE.getListenerRegistry().isPlaying()) {
                playItem.setTitle(R.string.pause_label);
                menuIcon = (AnimatedVectorDrawable) AppState.INSTANCE.getActivity().getDrawable(R.drawable.play_to_pause);
                playItem.setIcon(menuIcon);

                final Handler handler = new Handler(Looper.getMainLooper());
                menuIcon.registerAnimationCallback(new Animatable2.AnimationCallback() {
                                                       @Override
                                                       public void onAnimationEnd(Drawable drawable) {
                                                           if (!AppState.INSTANCE.getActivity().isFinishing() && AppState.INSTANCE.getListenerRegistry().isPlaying()) {
                                                               handler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    menuIcon.start();
                                                                                }
                                                                            }
                                                               );
                                                           }

                                                       }
                                                   }
                );

                menuIcon.start();
            } else {
                // While stopped, the play-to-pause animation is replaced by a pause-to-play one
                // that runs once.
                playItem.setTitle(R.string.play_label);
                menuIcon = (AnimatedVectorDrawable) AppState.INSTANCE.getActivity().getDrawable(R.drawable.pause_to_play);
                playItem.setIcon(menuIcon);
                menuIcon.start();
            }

            MenuItem sync = menu.findItem(R.id.action_purchase);
            // The purchase item is shown for purchased users or on tablets.
            sync.setVisible(AppState.INSTANCE.getActivity().isPurchased() || AppState.INSTANCE.getActivity().isTablet());

            MenuItem filtering = menu.findItem(R.id.action_filters);
            // The filter icon shows whether a filter is active, and the item is hidden on phone
            // page 2.
            if (AppState.INSTANCE.getSelectionState().isFilterActive()) {
                filtering.setIcon(R.drawable.net_spot_toolbar_filterset);
            } else {
                filtering.setIcon(R.drawable.net_spot_toolbar_filter);
            }
            filtering.setVisible(currentPage != 2);

            // STRENGTH sort gives the signal item the numeric-down icon and the name item the
            // alpha-down icon; any other order swaps them. Only the signal item is null-checked.
            SortOrder sortOrder = AppState.INSTANCE.getSortSettings().getSortBy();
            final MenuItem signal = (MenuItem) menu.findItem(R.id.action_sort_signal);
            final MenuItem name = (MenuItem) menu.findItem(R.id.action_sort_ssid);
            if (signal != null) {
                if (sortOrder == SortOrder.STRENGTH) {
                    signal.setIcon(R.drawable.ic_sort_numeric_down);
                    name.setIcon(R.drawable.ic_sort_alpha_down);
                } else {
                    signal.setIcon(R.drawable.ic_sort_alpha_down);
                    name.setIcon(R.drawable.ic_sort_numeric_down);
                }
            }

            // Manual and feedback items follow MainActivity.showExtras.
            MenuItem manual = menu.findItem(R.id.action_manual);
            manual.setVisible(MainActivity.showExtras);
            MenuItem feedback = menu.findItem(R.id.action_feedback);
            feedback.setVisible(MainActivity.showExtras);

        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stops the soft keyboard from resizing or panning this screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        View view;
        // Tablets also register this fragment with the registry so it receives onTabsUpdated;
        // onDestroy unregisters in both layouts.
        isTabletLayout = AppState.INSTANCE.getActivity().isTablet();
        if (!isTabletLayout) {
            view = createPagerView(inflater, container, savedInstanceState);
        } else {
            view = createTabletView(inflater, container, savedInstanceState);
            AppState.INSTANCE.getListenerRegistry().register(this);
        }

        statusText = (TextView) view.findViewById(R.id.text_filtering_summary);
        // Security and band buttons open the filter popup on tab 0 and tab 1; with no popup set
        // they do nothing.
        Button button = (Button) view.findViewById(R.id.security_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterPopup != null) {
                    filterPopup.selectTab(0);
                }
            }
        });
        button = (Button) view.findViewById(R.id.band_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterPopup != null) {
                    filterPopup.selectTab(1);
                }
            }
        });

        // Touching the clear control sets its text and returns false, so normal click handling
        // still runs.
        final TextView clearView = (TextView) view.findViewById(R.id.text_filter_clear);
        if (clearView != null) {
            clearView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    clearView.setText("Clear");
                    return false;
                }
            });
        }
        // Assigned after both layout branches so the helpers called below can use rootView.
        rootView = view;


        // Small tablets, under 700 dp in width or height, get adView fixed at 300 dp. Example:
        // 1200 by 1920 px at density 2.0 is 600 by 960 dp, so the width is fixed; 1600 by 2560 px
        // at 2.0 is 800 by 1280 dp and stays as laid out.
        if (isTabletLayout) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float heightDp = displayMetrics.heightPixels / displayMetrics.density;
            float widthDp = displayMetrics.widthPixels / displayMetrics.density;

            if (widthDp < 700 || heightDp < 700) {
                if (rootView != null) {
                    LinearLayout logLayout = (LinearLayout) rootView.findViewById(R.id.adView);
                    if (logLayout != null) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) logLayout.getLayoutParams();
                        params.width = (int) MiscUtils.dpToPx(300);
                        logLayout.setLayoutParams(params);
                    }
                }
            }
        }

        // Applies the orientation layout and filter button labels for the freshly built view.
        int orientation =  MiscUtils.getOrientation();
        updateLayoutForOrientation(orientation);
        updateButtons();

        return view;
    }

    /**
     * Phone layout: the pager gets its adapter before setupWithViewPager so the strip creates one
     * tab per page; removeAllTabs drops any tabs left in the inflated strip.
     */
    private View createPagerView(LayoutInflater inflater, final ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overview, container,false);

        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager_overview);
        setupPrimaryPager(viewPager);

        tabLayout = (TabLayout) view.findViewById(R.id.tablayout_overview);
        tabLayout.removeAllTabs();

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabCount();

        tabLayout.getTabAt(0).setText(R.string.signal_graph_label);
        tabLayout.getTabAt(1).setText(R.string.scan_result_label);
        // Tab 2 exists only when showThirdTab added the third page, so its label is set only then.
        if (showThirdTab) tabLayout.getTabAt(2).setText(R.string.best_channels_label);


        // Page listener: a pixel offset of 0 marks the pager as at the start; a page selection
        // re-runs the orientation layout, records the page and tells the activity when page 1 or 2
        // is chosen.
        viewPager.c(new ViewPager.m_2() {
            public void onPageScrollStateChanged(int i) {
            }

            public void onPageScrolled(int i, float f, int j) {
                setScrolledToStart(j == 0);
            }

            public void onPageSelected(int i) {
                updateLayoutForOrientation(MiscUtils.getOrientation());
                currentPage = i;
                if (i == 1) {
                    AppState.INSTANCE.getActivity().onStatsPageSelected();
                } else if (i == 2) {
                    AppState.INSTANCE.getActivity().onChannelsPageSelected();
                    if (AppState.INSTANCE.getActivity().isSpecialMode()) {
                        AppState.INSTANCE.getActivity().logPage("onPageSelected channels");
                    }
                }
            }
        });

        // Starts on the list page.
        viewPager.setCurrentItem(0);

        return  view;
    }


    /**
     * Tablet layout: discoverState is created before the three setup calls because each of them
     * hands it to child pages.
     */
    private View createTabletView(LayoutInflater inflater, final ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comparison_host, container, false);
        getActivity();

        discoverState = new AttributeSet2();

        primaryPager = (ViewPager) view.findViewById(R.id.viewpager_overview);
        secondaryPager = (ViewPager) view.findViewById(R.id.secondary_viewpager);
        tertiaryPager = (ViewPager) view.findViewById(R.id.tertiary_viewpager);

        setupTabPager(primaryPager);
        setupChannelPager(secondaryPager);
        setupStatsPager(tertiaryPager);


        tabLayout = (TabLayout) view.findViewById(R.id.primary_tablayout);
        tabLayout.setupWithViewPager(primaryPager);
        // Hides every primary tab except the first; onTabsUpdated makes the others visible later,
        // and no code here hides them again.
        for (int i = 1; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.view.setVisibility(View.GONE);
        }
        secondaryTabLayout = (TabLayout) view.findViewById(R.id.secondary_tablayout);
        secondaryTabLayout.setupWithViewPager(secondaryPager);


        primaryPager.c(new ViewPager.m_2() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int p1, float p2, int p3) {
                setScrolledToStart(p3 == 0);
            }

            // A swipe can land on a hidden tab. Moving right it looks from that tab upward, moving
            // left from the one before it downward, for the nearest visible tab; when none exists
            // it falls back to selectedTab. Example: selectedTab 0, only tabs 0 and 4 visible,
            // landing on 1 scans 1 to 4 and selects 4. Selecting it moves the pager, which calls
            // this listener again for the new index.
            public void onPageSelected(int p1) {

                //выбрана вкладка
                if (tabLayout.getTabAt(p1).view.getVisibility() != View.VISIBLE) {
                    // если она не существует, выбирается лучшая заменяющая
                    int newtab = selectedTab;
                    if (selectedTab < p1) {
                        for (int j = p1; j < tabLayout.getTabCount(); j++) {
                            if (tabLayout.getTabAt(j).view.getVisibility() == View.VISIBLE) {
                                newtab = j;
                                break;
                            }
                        }
                    } else {
                        for (int j = p1 - 1; j >= 0; --j) {
                            if (tabLayout.getTabAt(j).view.getVisibility() == View.VISIBLE) {
                                newtab = j;
                                break;
                            }
                        }
                    }
                    p1 = newtab;
                    tabLayout.getTabAt(p1).select();
                }
                // Records indexes 0 to 11 as selectedTab and schedules their reset; any other
                // index leaves selectedTab unchanged.
                switch (p1) {
                    case 0:
                        selectedTab = 0;
                        scheduleTabReset(selectedTab);
                        break;
                    case 1:
                        selectedTab = 1;
                        scheduleTabReset(selectedTab);
                        break;
                    case 2:
                        selectedTab = 2;
                        scheduleTabReset(selectedTab);
                        break;
                    case 3:
                        selectedTab = 3;
                        scheduleTabReset(selectedTab);
                        break;
                    case 4:
                        selectedTab = 4;
                        scheduleTabReset(selectedTab);
                        break;
                    case 5:
                        selectedTab = 5;
                        scheduleTabReset(selectedTab);
                        break;
                    case 6:
                        selectedTab = 6;
                        scheduleTabReset(selectedTab);
                        break;
                    case 7:
                        selectedTab = 7;
                        scheduleTabReset(selectedTab);
                        break;
                    case 8:
                        selectedTab = 8;
                        scheduleTabReset(selectedTab);
                        break;
                    case 9:
                        selectedTab = 9;
                        scheduleTabReset(selectedTab);
                        break;
                    case 10:
                        selectedTab = 10;
                        scheduleTabReset(selectedTab);
                        break;
                    case 11:
                        selectedTab = 11;
                        scheduleTabReset(selectedTab);
                        break;
                }
            }

        });

        // Selects the first tab of both strips so the initial page matches the only visible
        // primary tab.
        TabLayout.Tab temp = tabLayout.getTabAt(0);
        temp.select();
        TabLayout.Tab temp2 = secondaryTabLayout.getTabAt(0);
        temp2.select();

        // The get-plus block opens the old or the new purchase window depending on the activity's
        // paywall setting, then disables the navigation drawer.
        LinearLayout getPlus = (LinearLayout) view.findViewById(R.id.get_plus_layout);

        if (getPlus != null) {
            getPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!AppState.INSTANCE.getActivity().isNewPayWall()) {
                        AppState.INSTANCE.getActivity().showGetPlus("Comparison_GetPlus");
                    } else {
                        AppState.INSTANCE.getActivity().showGetPlusWindow("viewGetPlusWin", "Comparison");
                    }
                    AppState.INSTANCE.getActivity().setDrawerEnabled(false);
                }
            });
        }
        return view;
    }

    @Override
    public void onTabsUpdated(HashSet tabsFound) {
        // indexes are 1-based
        for (String string : (HashSet<String>) tabsFound) {
            int number = Integer.parseInt(string) - 1;
            tabLayout.getTabAt(number).view.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onDestroy() {
        // Unregisters in both layouts, although only the tablet layout registered.
        AppState.INSTANCE.getListenerRegistry().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentListener = null;
        filterListener = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        if (hidden) return;

        MainActivity mainActivity = AppState.INSTANCE.getActivity();

        if (!mainActivity.isPurchased() && !mainActivity.isTablet()) {
            if (currentPage == 1) {
                AppState.INSTANCE.getActivity().onStatsPageSelected();
            }

            if (currentPage == 2) {
                AppState.INSTANCE.getActivity().onChannelsPageSelected();
            }
        }

        scheduleLayoutAdjust(null);

        updateTitle();

        showWifiDialog();

        MiscUtils.getInstance().setFilter(this, false);
        updateBlur("onHiddenChanged");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_manual: {
                if (isAdded()) {

                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/help/android-manual/"));
                    try {
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {

                    } catch (SecurityException e) {
                        e.printStackTrace();

                    }

                }
                return true;
            }
            case R.id.action_feedback: {
                if (isAdded()) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/android-app-feedback.html"));
                    try {
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {

                    } catch (SecurityException e) {
                        e.printStackTrace();

                    }

                }
                return true;
            }
            case R.id.action_settings:
                AppState.INSTANCE.getActivity().openSettings();
                return true;
            // The filter action breaks instead of returning true, so the item also falls through
            // to the superclass.
            case R.id.action_filters:
                if (filterListener != null) {
                    filterListener.onOpenFilter();
                }
                break;
            // Toggles scanning through the registry, then refreshMenu rebuilds the menu so the
            // play icon and title follow the new state.
            case R.id.action_play:
                final ListenerRegistry aggregator = AppState.INSTANCE.getListenerRegistry();

                if (AppState.INSTANCE.getListenerRegistry().isPlaying()) {
                    aggregator.pause();
                } else {
                    aggregator.resume();
                }
                AppState.INSTANCE.getActivity().refreshMenu();
                return true;
            // Sort actions save the order, then refresh the menu icons and the discover list in
            // that order.
            case R.id.action_sort_ssid:
                AppState.INSTANCE.getSortSettings().saveSortOrder(SortOrder.SSID);
                AppState.INSTANCE.getActivity().refreshMenu();
                AppState.INSTANCE.getActivity().refreshDiscover();
                return true;
            case R.id.action_sort_signal:
                AppState.INSTANCE.getSortSettings().saveSortOrder(SortOrder.STRENGTH);
                AppState.INSTANCE.getActivity().refreshMenu();
                AppState.INSTANCE.getActivity().refreshDiscover();
                return true;
            case R.id.action_purchase:
                AppState.INSTANCE.getActivity().openFilters();
                return true;
            case R.id.action_throughput:
                if (speedTestListener != null) {
                    speedTestListener.onSpeedTest(true);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (filterPopup != null) {
            AppState.INSTANCE.getActivity().dismissPopup();
            filterPopup.getDialog().dismiss();
        }
        setClearVisible(true);

        final ListenerRegistry aggregator = AppState.INSTANCE.getListenerRegistry();

        wasPlaying = true;
        if (AppState.INSTANCE.getListenerRegistry().isPlaying()) {
            wasPlaying = false;
            aggregator.pause();
            AppState.INSTANCE.getActivity().refreshMenu();
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        final ListenerRegistry aggregator = AppState.INSTANCE.getListenerRegistry();

        setClearVisible(false);

        if (!AppState.INSTANCE.getListenerRegistry().isPlaying()) {
            if (!wasPlaying) {
                aggregator.resume();
            }
            AppState.INSTANCE.getActivity().refreshMenu();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MiscUtils.getInstance().setFilter(this, false);
        showWifiDialog();
        scheduleLayoutAdjust(null);
        updateTitle();

    }


    /**
     * Returns at once while Wi-Fi is enabled; otherwise it shows a warning whose positive button
     * opens Wi-Fi settings, and hands the dialog to the activity. It runs on view creation and on
     * every re-show, so the warning can appear each time.
     */
    private void showWifiDialog() {
        if (AppState.INSTANCE.getListenerRegistry().getWifiManager().isWifiEnabled()) {
            return;
        }

        AlertDialog alertDialog =
                new AlertDialog.Builder((Context) AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getDialogTheme())
                        .setIcon(R.drawable.ic_warning)
                        .setTitle(R.string.wifi_off_title)
                        .setMessage(R.string.wifi_off_message)
                        .setPositiveButton(R.string.open_settings,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        AppState.INSTANCE.getActivity().openWifiSettings();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // nothing
                            }
                        })
                        .show();

        AppState.INSTANCE.getActivity().setActiveDialog(alertDialog);
    }
    /**
     * Synchronized with setScrolledToStart because callers may read it off the UI thread.
     */
    public synchronized boolean isScrolledToStart()
    {
        return scrolledToStart;
    }

    /**
     * Forwards the group name to the list page; needs statsFragment to have been created.
     */
    public void applyStatsFilter(final String string) {
        statsFragment.scrollToGroup(string);
    }

    /**
     * Phone jump to a scan result: selects the comparison page's first inner tab, moves the outer
     * pager to page 1, then scrolls to the item. It does nothing without a view, pager or
     * scanFragment, which covers the tablet layout.
     */
    public void showScanResult(String string) {
        View view = getView();
        if (view != null) {
            ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager_overview);
            if (viewPager != null && scanFragment  != null) {
                scanFragment.getTabLayout().getTabAt(0).select();
                viewPager.setCurrentItem(1);
                scanFragment.scrollToItem(string);
            }
        }
    }
    /**
     * Test-and-clear on the tab's pageReady flag: the first selection starts a 200 ms timer and
     * clears the flag, while repeats inside that window start nothing. An index outside 0 to 11
     * leaves startTask false and returns.
     */
    public void scheduleTabReset(final int tabIndex) {
        boolean startTask = false;
        switch (tabIndex) {
            case 0:
                startTask = pageReady0;
                pageReady0 = false;
                break;
            case 1:
                startTask = pageReady1;
                pageReady1 = false;
                break;
            case 2:
                startTask = pageReady2;
                pageReady2 = false;
                break;
            case 3:
                startTask = pageReady3;
                pageReady3 = false;
                break;
            case 4:
                startTask = pageReady4;
                pageReady4 = false;
                break;
            case 5:
                startTask = pageReady5;
                pageReady5 = false;
                break;
            case 6:
                startTask = pageReady6;
                pageReady6 = false;
                break;
            case 7:
                startTask = pageReady7;
                pageReady7 = false;
                break;
            case 8:
                startTask = pageReady8;
                pageReady8 = false;
                break;
            case 9:
                startTask = pageReady9;
                pageReady9 = false;
                break;
            case 10:
                startTask = pageReady10;
                pageReady10 = false;
                break;
            case 11:
                startTask = pageReady11;
                pageReady11 = false;
                break;

        }
        if (startTask == false) return;
        // Each timer gets its own Timer; the subclass cancels it after the task body so its thread
        // ends.
        final Timer timer = new Timer();
        TabResetTask task = new TabResetTask(tabIndex) {
            @Override
            public void run() {
                super.run();
                timer.cancel();
            }
        };
        timer.schedule(task, 200);   //set the task
    }


    @Override
    public boolean accept(String str) {
        AppState.INSTANCE.getActivity().showDiscover("", false, "showDiscoverFragmentDoBack");
        return true;
    }

    /**
     * Collects display labels for the SecurityDetails values in the security selection, which is
     * captured once at construction.
     */
    private class BandLabelCollector implements ItemCallback {
        private final List<String> labels;
        private SelectionView<SecurityDetails>  enabledBands;

        private BandLabelCollector(final List<String> labels) {
            this.labels = labels;
            enabledBands = AppState.INSTANCE.getSelectionState().getSecuritySelection();
        }

        @Override
        public void onItem(Object item) {
            addBandLabel((SecurityDetails) item);
        }

        public void addBandLabel(final SecurityDetails detail) {
            if (enabledBands.getItems().contains(detail)) {
                int labelId = detail.getLabelRes();
                labels.add((String) AppState.INSTANCE.getActivity().getResources().getText(labelId));
            }
        }
    }

    public void setFilterPopup(FilterPopup filterPopup) {
        this.filterPopup = filterPopup;
    }

    /**
     * Collects display labels for the WifiBand values in the Wi-Fi band selection captured at
     * construction.
     */
    private class ChannelLabelCollector implements ItemCallback {
        private final List<String> labels;
        private SelectionView<WifiBand>  enabledChannels;

        private ChannelLabelCollector(final List<String> labels) {
            this.labels = labels;
            enabledChannels = AppState.INSTANCE.getSelectionState().getWifiBandSelection();
        }

        @Override
        public void onItem(Object item) {
            addChannelLabel((WifiBand) item);
        }

        public void addChannelLabel(final WifiBand detail) {
            if (enabledChannels.getItems().contains(detail)) {
                int labelId = detail.getLabelRes();
                labels.add((String) AppState.INSTANCE.getActivity().getResources().getText(labelId));
            }
        }
    }

    /**
     * After 100 ms, if the activity is ready, tries up to ten times to get the action bar and give
     * it a menu visibility listener, stopping after the first success; any exception is swallowed.
     */
    public void scheduleMenuUpdate() {
        delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
                                     @Override
                                     public void run() {

                                         // once the activity is ready, track the options menu visibility through the action bar
                                         boolean result = true;
                                         try {
                                             if (AppState.INSTANCE.getActivity().isReady()) {
                                                 int count = 10;
                                                 while (count-- > 0 && result) {
                                                     MainActivity activity = (MainActivity) getActivity();
                                                     if (activity != null) {
                                                         ActionBar temp = activity.getSupportActionBar();
                                                         if (temp != null) {
                                                             temp.g(new ActionBar.OnMenuVisibilityListener() {
                                                                 @Override
                                                                 public void onMenuVisibilityChanged(boolean isVisible)
                                                                 {
                                                                     // Flips menuOpen on each callback; on a hide with
                                                                     // the activity still attached it refreshes the menu.
                                                                     menuOpen = !menuOpen;
                                                                     MainActivity activity = (MainActivity) getActivity();
                                                                     if (!isVisible && (activity != null))  {
                                                                         activity.refreshMenu();
                                                                         logMessage("Отмена меню");
                                                                     } else {
                                                                         if (!isVisible) logMessage("нот визибле");
                                                                         if (activity == null)  logMessage("равно нулл");
                                                                     }
                                                                 }
                                                             });
                                                             result = false;
                                                         } else {
                                                             logMessage("temp = null");
                                                         }
                                                     } else {
                                                         logMessage("tempActivity == null step 1");
                                                     }
                                                 }
                                             }
                                     } catch (Exception e) {
                                   }
                                     }
                                 }
                , 100);
    }

    /**
     * Synchronized with isScrolledToStart; the pager scroll callbacks are its callers here.
     */
    public synchronized void setScrolledToStart(boolean scrolled) {
        scrolledToStart = scrolled;

    }
}
