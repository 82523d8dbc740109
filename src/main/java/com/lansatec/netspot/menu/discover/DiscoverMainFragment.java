/*
 * Runs the Wi-Fi discovery screen and builds one of two layouts when its view is created. The
 * phone layout has one pager holding the network list, a comparison graph and an optional
 * best-channels page. The tablet layout has three pagers (eleven graph pages, one series page and
 * a network list) that all share one ChannelSelectedAccessPoints object. Lifecycle callbacks pause
 * and resume the shared Scanner, rebuild the options menu and resize the filter bar after layout.
 * In tablet mode, selecting a graph page schedules a Timer task that waits for swipes to settle
 * and then refreshes on the UI thread, with one flag per page so refreshes do not stack. The host
 * activity must implement all four listener interfaces, which onAttach checks.
 */
package com.lansatec.netspot.menu.discover;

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

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import ui.accesspoint.NetworkListFragment;
import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.channelgraph.ChannelGraphFragment;
import com.lansatec.netspot.wifi.channelgraph.ChannelGraphFragmentInner;
import com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints;
import app.wifi.channels.BestChannelsFragment;
import app.ui.wifi.WifiDialogController;
import com.lansatec.netspot.wifi.filter.adapter.EnumFilterAdapter;
import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.netspot.wifi.model.SortBy;
import com.lansatec.netspot.wifi.scanner.GraphVisibleNotifier;
import com.lansatec.netspot.wifi.scanner.Scanner;
import app.graph.SeriesFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections4.Closure;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DiscoverMainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DiscoverMainFragment extends Fragment implements MiscUtils.Filter, GraphVisibleNotifier {
    /**
     * Bundle keys written by newInstance and read back in onCreate, so the values survive when the
     * system recreates the fragment.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Joins the names of the selected filter values into one button caption, for example two
     * selected bands become their two text resources with a single space between them.
     */
    private static final char FILTER_BUTTON_CAPTION_SEPARATOR_CHAR = ' ';

    /**
     * Set in onPause: it is false when onPause itself paused a running scanner and true when the
     * scanner was already stopped. onResume resumes the scanner only when it is false, so a scan
     * the user paused with the menu button stays paused after returning.
     */
    private boolean scannerPausedByButton = false;
    /**
     * Flipped on every overflow-menu visibility callback registered in setListenerInThread. It
     * matches the real open or closed state only while those callbacks alternate.
     */
    public boolean isOverflowMenuOpen = false;
    private String mParam1;
    private String mParam2;
    /**
     * Captured in onCreateView from the activity's tablet-mode check; it picks the layout and
     * whether the tablet left panel may be narrowed.
     */
    private boolean isTabletModeCurrentState = false;
    private OnFragmentInteractionListener mListener;
    private OnOpenFilterInteractionListener mListenerFilter;
    private OnSaveFiltersFromMainActivityInteractionListener mListenerSaveFiltersFromMainActivity;
    private OnSpeedTestFromMainActivityInteractionListener mListenerSpeedTestFromMainActivity;
    private View mDiscoverMainView;
    private TabLayout mTabs;
    private TabLayout mTabsTop;
    private NetworkListFragment mAccessPointsFragment;
    private ChannelGraphFragment mChannelGraphFragment;
    private BestChannelsFragment mChannelsFragment;
    /**
     * Created only in setTabletMode and handed to every tablet graph page, the series page and the
     * tablet network list, so a selection made in one of them is seen by the others.
     */
    private ChannelSelectedAccessPoints channelSelectedAccessPoints;
    /**
     * Drawable currently shown on the pause/resume menu item; the pulse callback restarts it
     * through this field.
     */
    private AnimatedVectorDrawable mStaticToDynamic;
    /**
     * Filter dialog controller injected by setFilter; the security and band buttons open its pages
     * 0 and 1, and onPause dismisses its dialog.
     */
    private WifiDialogController mFilter;
    private TextView tabletwarning;

    private Handler menuListenerHandler;
    /**
     * Written from onPageScrolled on the UI thread and read through synchronized accessors,
     * because refresh tasks check swipe state from a Timer thread.
     */
    private boolean viewPagerSwipeFinished = true;


    /**
     * Tablet-only pagers for graphs, the series view and the network list; they stay null in phone
     * mode.
     */
    private ViewPager mViewPager;
    private ViewPager mViewPagerTop;
    private ViewPager mViewPagerTabletAPList;

    /**
     * Phone page index set in onPageSelected: 0 is networks, 1 is comparison, 2 is channels. It
     * also hides the filter menu item on page 2 and picks which statistic onHiddenChanged reports.
     */
    private int mCurrentGraphType;
    /**
     * Index of the selected tablet graph page. A pending UpdateGraphTask refreshes only if this
     * still equals the page it was created for.
     */
    private int mCurrentGraphTypeTablet;
    /**
     * One flag per tablet graph page index from 0 to 11. inThreadRefreshing clears a flag when it
     * schedules a task, and UpdateGraphTask sets it again on the UI thread, so each page has at
     * most one pending refresh.
     */
    private boolean mCurrentGraphType0Finished = true;
    private boolean mCurrentGraphType1Finished = true;
    private boolean mCurrentGraphType2Finished = true;
    private boolean mCurrentGraphType3Finished = true;
    private boolean mCurrentGraphType4Finished = true;
    private boolean mCurrentGraphType5Finished = true;
    private boolean mCurrentGraphType6Finished = true;
    private boolean mCurrentGraphType7Finished = true;
    private boolean mCurrentGraphType8Finished = true;
    private boolean mCurrentGraphType9Finished = true;
    private boolean mCurrentGraphType10Finished = true;
    private boolean mCurrentGraphType11Finished = true;

    /**
     * Read in setupViewPager and setNonTabletMode, so it must be changed before the view is
     * created; when false the phone pager has only two pages and no channels caption.
     */
    public boolean isChannelsTabEnabled = true;

    public ChannelGraphFragment getChannelGraphFragment() {
        return mChannelGraphFragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     *
     * @return A new instance of fragment DiscoverMainFragment.
     */
    public static DiscoverMainFragment newInstance(String param1, String param2) {
        // Parameters travel in the arguments bundle rather than a constructor, because fragments
        // are recreated through their no-argument constructor.
        DiscoverMainFragment fragment = new DiscoverMainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Work is deferred to the app bar's next global layout so its width is measured. A null
     * configuration means a call from view creation or unhiding: that also triggers the activity's
     * rating prompt, and the orientation is read from the device instead.
     */
    private void updateConfiguration(Configuration tempConfiguration){
        if(mDiscoverMainView == null) {
            return;
        }
        final View appBar = mDiscoverMainView.findViewById(R.id.appbar);
        if(tempConfiguration == null){
            AppState.INSTANCE.getActivity().rateForDiscover();
        }
        appBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                int currentOrientation = MiscUtils.getOrientation();
                // A passed configuration wins over the device reading, since during
                // onConfigurationChanged the current orientation may not yet reflect the change.
                int orientation = (tempConfiguration != null) ? tempConfiguration.orientation : currentOrientation;

                checkOrientationVisible(orientation);

                AppState.INSTANCE.getActivity().setThrottlingAlertSize();
                Fragment f = AppState.INSTANCE.getActivity().getDiscoverFragment();
                if(f != null){
                    if( f.isVisible() ) {
                        AppState.INSTANCE.getActivity().updateAllAlerts("Discover");
                    }
                }
                if(!AppState.INSTANCE.getActivity().isTabletMode()) {
                    if (mDiscoverMainView != null && appBar != null) {
                        LinearLayout ll = (LinearLayout) mDiscoverMainView.findViewById(R.id.discover_filters);
                        if (ll != null) {
                            ViewGroup.LayoutParams layoutParams = ll.getLayoutParams();
                            if (layoutParams != null) {
                                // In phone landscape the filter bar is narrowed only on a wide app
                                // bar: with a 1000 px bar above dpToPx(350)+5, the bar becomes
                                // (int)(1000*0.8) = 800 px; a narrower bar, and any portrait bar,
                                // gets the full app bar width.
                                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    if (appBar.getWidth() > (MiscUtils.dpToPx(350.0f) + 5)) {
                                        layoutParams.width = (int) (appBar.getWidth() * 0.8);
                                    } else {
                                        layoutParams.width = appBar.getWidth();
                                    }
                                } else {
                                    layoutParams.width = appBar.getWidth();
                                }
                                ll.setLayoutParams(layoutParams);
                            }
                        }
                    }
                }
                // Each updateConfiguration call adds a new listener, so removing it here makes
                // every call act on exactly one layout pass instead of running again on each later
                // layout.
                appBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateConfiguration(configuration);

        // Blur is recomputed only for a visible fragment, because a hidden one will redo it in
        // onHiddenChanged when shown.
        if(isVisible()){
            updateBlur("onConfigurationChanged");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so fields such as the current page
        // indices and the filter controller survive while the view is rebuilt.
        setRetainInstance(true);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Shows a Wi-Fi-off prompt only when the WifiManager reports Wi-Fi disabled. "Yes" asks the
     * activity to turn Wi-Fi on and "No" just closes the dialog; the dialog is registered with the
     * activity through setAlertDialog.
     */
    private void checkWifiEnable(){
        if(!AppState.INSTANCE.getWifiController().getWifiManager().isWifiEnabled()) {
            AlertDialog ad = new AlertDialog.Builder(AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getDialogTheme())
                    .setIcon(R.drawable.ic_signal_wifi_off_black_24dp)
                    .setTitle(R.string.wifi_off)
                    .setMessage(R.string.wifi_on_query)
                    .setPositiveButton(R.string.wifi_on_query_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User clicked OK button
                            AppState.INSTANCE.getActivity().activateWiFi();
                        }
                    })
                    .setNegativeButton(R.string.wifi_on_query_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
            AppState.INSTANCE.getActivity().setAlertDialog(ad);
        }
    }

    /**
     * The right panel exists only in the tablet layout, so in phone mode the lookup returns null
     * and no blur update is sent.
     */
    private void updateBlur(String from){
        final View mDropDownFAB = mDiscoverMainView.findViewById(R.id.tabletModeRightPanel);
        if(mDropDownFAB != null){
            AppState.INSTANCE.getActivity().updateBlur(null, "discover updateBlur from " + from, mDropDownFAB, 0, false);
        }
    }

    /**
     * The fragment is shown and hidden rather than recreated, so becoming visible reruns the setup
     * done in onViewCreated (layout, toolbar, Wi-Fi prompt, filter registration) plus blur and, on
     * phones, the statistic for the current page.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden){
            return;
        }

        // Phone-only, since page indices 1 and 2 mean comparison and channels only in the phone
        // pager.
        if(!AppState.INSTANCE.getActivity().isChromebook() && !AppState.INSTANCE.getActivity().isTabletMode()) {
            if(mCurrentGraphType == 1)
                AppState.INSTANCE.getActivity().updateComparisonStat();

            if(mCurrentGraphType == 2)
                AppState.INSTANCE.getActivity().updateBestChannelsStat();
        }

        updateConfiguration(null);

        updateToolbarState();
        checkWifiEnable();

        MiscUtils.getInstance().setFilter(this, false);
        updateBlur("onHiddenChanged");
    }


    @Override
    public void onDestroy() {
        // Mirrors the registerGraph call made in onCreateView for tablet mode.
        AppState.INSTANCE.getWifiController().unregisterGraph(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Needs the view to exist; getView() returning null would throw inside debugSleep.
        debugSleep(false);

        Scanner sc = AppState.INSTANCE.getWifiController();
        // Resumes only a stopped scanner and only when onPause was the one that stopped it; the
        // menu icons are refreshed whenever the scanner was found stopped.
        if(AppState.INSTANCE.getWifiController().isRunning() == false) {
            if (scannerPausedByButton == false) {
                sc.resume();
            }
            AppState.INSTANCE.getActivity().refreshOptionIcons();
        }

    }

    public void debugSleep(boolean pause){
        // Hides the debug text view whatever the argument; it requires a created view.
        TextView sleepDebug = (TextView)getView().findViewById(R.id.sleepDebug);
        sleepDebug.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Captions are updated before the filter dialog is dismissed, so the buttons show the
        // current filter when the fragment returns.
        if(mFilter != null) {
            AppState.INSTANCE.getActivity().updateFilterButtonsCaptions();
            mFilter.getDialog().dismiss();
        }
        debugSleep(true);

        Scanner scanner = AppState.INSTANCE.getWifiController();
        // Assumes the user paused the scanner; the check below clears that assumption when onPause
        // itself stops a running scan.
        scannerPausedByButton = true;
        if(AppState.INSTANCE.getWifiController().isRunning()) {
            scannerPausedByButton = false;
            scanner.pause();
            AppState.INSTANCE.getActivity().refreshOptionIcons();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is rebuilt only while the activity reports the discover screen as running;
        // otherwise the existing menu is left as it is.
        if (!AppState.INSTANCE.getActivity().isDiscoverNowRunning()) {
            return;
        }
        // Cleared first so repeated invalidations, and the activity's own items, do not stack
        // duplicate entries.
        menu.clear();
        // Filter mode replaces the whole menu with the filter-saving menu; none of the items below
        // exist in it.
        if(AppState.INSTANCE.getActivity().getFilterMode() == true) {
            inflater.inflate(R.menu.menu_fragment_discover_filters, menu);
        }else {
            inflater.inflate(R.menu.menu_fragment_accesspoints, menu);
            MenuItem pauseItem = menu.findItem(R.id.discover_pause_icon);
            if (AppState.INSTANCE.getWifiController().isRunning()) {
                pauseItem.setTitle(R.string.action_pause);
                // While scanning, the item shows a pulsing drawable. The callback restarts it on
                // the main looper each time it ends, until the scanner stops or the activity is
                // finishing, so the pulse loops only as long as the scan runs.
                pauseItem.setIcon(mStaticToDynamic = (AnimatedVectorDrawable) AppState.INSTANCE.getActivity().getDrawable(R.drawable.pulse_alpha));
                final Handler mainHandler = new Handler(Looper.getMainLooper());

                // Restart the pulse animation while the scanner keeps running
                mStaticToDynamic.registerAnimationCallback(new Animatable2.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(final Drawable drawable) {
                        if (!AppState.INSTANCE.getActivity().isFinishing()) {
                            if(AppState.INSTANCE.getWifiController().isRunning()) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mStaticToDynamic.start();
                                    }
                                });
                            }
                        }
                    }
                });
                mStaticToDynamic.start();
            } else {
                // A stopped scanner gets the stop drawable played once, with no restart callback.
                pauseItem.setTitle(R.string.action_resume);
                pauseItem.setIcon(mStaticToDynamic = (AnimatedVectorDrawable) AppState.INSTANCE.getActivity().getDrawable(R.drawable.pulse_alpha_stop));
                mStaticToDynamic.start();
            }

            MenuItem bestChannelsItem = menu.findItem(R.id.best_channels_icon);
            // Shown only on Chromebook or in tablet mode, because the phone layout reaches best
            // channels through its own pager tab.
            bestChannelsItem.setVisible(AppState.INSTANCE.getActivity().isChromebook() || AppState.INSTANCE.getActivity().isTabletMode());

            MenuItem filterItem = menu.findItem(R.id.filter_icon);

            // The presenter's active state picks between the two filter icons, so the icon shows
            // whether a filter is applied.
            if(AppState.INSTANCE.getPresenter().isActive()){
                filterItem.setIcon(R.drawable.filter);
            }else{
                filterItem.setIcon(R.drawable.filter_rounded);
            }
            // Hidden on phone page 2, where filtering is not offered.
            filterItem.setVisible(mCurrentGraphType == 2 ? false : true);

            SortBy sortBy = AppState.INSTANCE.getSettings().getSortBy();
            MenuItem strengthItem = menu.findItem(R.id.ap_sort_strength);
            MenuItem ssidItem = menu.findItem(R.id.ap_sort_ssid);
            // Exactly one sort item gets the check icon: STRENGTH checks the strength item, and
            // any other value checks the SSID item.
            if (strengthItem != null) {
                if (sortBy == SortBy.STRENGTH) {
                    strengthItem.setIcon(R.drawable.ic_check_black_24dp);
                    ssidItem.setIcon(R.drawable.ic_check_menu_null_24dp);
                } else {
                    strengthItem.setIcon(R.drawable.ic_check_menu_null_24dp);
                    ssidItem.setIcon(R.drawable.ic_check_black_24dp);
                }
            }

            // Help and feedback entries appear only when MainActivity.DISCOVER_ONLY_BUILD is true.
            menu.findItem(R.id.help).setVisible(MainActivity.DISCOVER_ONLY_BUILD);
            menu.findItem(R.id.instabug).setVisible(MainActivity.DISCOVER_ONLY_BUILD);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean accept(String whoCall) {
        AppState.INSTANCE.getActivity().setToolbarTitle("", false, "showDiscoverFragmentDoBack");
        return true;
    }

    @Override
    public void update(HashSet<String> graphNames) {
        for(String graphName: graphNames){
            mTabs.getTabAt(Integer.parseInt(graphName) - 1).view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The Handler binds to the calling thread's looper, and after 100 ms it attaches an
     * overflow-menu visibility listener to the action bar. It tries at most ten times within that
     * one run, stopping once an action bar is found; any exception is caught and ignored.
     */
    public void setListenerInThread() {
        menuListenerHandler = new Handler();
        menuListenerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppState.INSTANCE.getActivity().isDiscoverNowRunning()) {
                        MainActivity tempActivity;
                        boolean createTemp = true;
                        int count = 0;
                        while (createTemp) {
                            count++;
                            if(count>10) break; //таймаут
                            tempActivity = (MainActivity) getActivity();
                            if (tempActivity == null) {
                                testMess("tempActivity == null step 1");
                            } else {
                                ActionBar temp = tempActivity.getSupportActionBar();
                                if (temp != null) {
                                    createTemp = false;
                                    temp.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
                                        @Override
                                        public void onMenuVisibilityChanged(boolean isVisible) {
                                            isOverflowMenuOpen = !isOverflowMenuOpen;
                                            MainActivity tempActivity = (MainActivity) getActivity();
                                            // A closing menu refreshes the option icons so the
                                            // pulse drawable and check marks match the current
                                            // state again.
                                            if (!isVisible && tempActivity != null) {
                                                tempActivity.refreshOptionIcons();
                                                testMess("Отмена меню");
                                            } else {
                                                if (!isVisible) {
                                                    testMess("нот визибле");
                                                }
                                                if (tempActivity == null) {
                                                    testMess("равно нулл");
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    testMess("temp = null");
                                }
                            }
                        }
                    }
                }catch (Exception e) {
                }

            }
        }, 100);
    }

    public void testMess(String mess){
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.ap_sort_ssid:
                // Saves the sort order first, then rebuilds the icons so the check mark moves,
                // then asks the activity to re-sort the lists.
                AppState.INSTANCE.getSettings().saveSortOrder(SortBy.SSID);
                AppState.INSTANCE.getActivity().refreshOptionIcons();
                AppState.INSTANCE.getActivity().updateFromMenu();

                return true;

            case R.id.ap_sort_strength:
                AppState.INSTANCE.getSettings().saveSortOrder(SortBy.STRENGTH);
                AppState.INSTANCE.getActivity().refreshOptionIcons();
                AppState.INSTANCE.getActivity().updateFromMenu();

                return true;

            case R.id.help:
                // startActivity needs an attached fragment. If no app can open the link,
                // ActivityNotFoundException is ignored and the item still counts as handled.
                if(isAdded()) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/help/android-manual/"));
                    try {
                        startActivity(i);
                    }catch (ActivityNotFoundException anfe) {
                    }catch (java.lang.SecurityException ee){
                        ee.printStackTrace();
                    }
                }
                return true;
            case R.id.instabug:
                if(isAdded()) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/android-app-feedback.html"));
                    try {
                        startActivity(i);
                    }catch (ActivityNotFoundException anfe) {
                    }catch (java.lang.SecurityException ee){
                        ee.printStackTrace();
                    }
                }
                return true;
            // Unlike the other items this breaks instead of returning, so the event also reaches
            // super.onOptionsItemSelected.
            case R.id.filter_icon:
                if(mListenerFilter != null)
                    mListenerFilter.OnOpenFilterInteraction();
                break;
            case R.id.filter_save_icon:
                if(mListenerSaveFiltersFromMainActivity != null)
                    mListenerSaveFiltersFromMainActivity.OnSaveFiltersFromMainActivityInteraction(true);
                return true;
            case R.id.best_channels_icon:
                AppState.INSTANCE.getActivity().showBestChannelsFragment();
                return true;
            // Toggles the scanner; refreshOptionIcons then rebuilds the menu, which swaps between
            // the pulse and stop drawables.
            case R.id.discover_pause_icon: {
                Scanner sc = AppState.INSTANCE.getWifiController();

                if (AppState.INSTANCE.getWifiController().isRunning()) {
                    sc.pause();
                } else {
                    sc.resume();
                }

                AppState.INSTANCE.getActivity().refreshOptionIcons();
            }
            return true;
            case R.id.filter_crash_icon:
                AppState.INSTANCE.getActivity().goCrash();
                return true;
            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on a Timer thread: it polls every 10 ms until the activity reports all swipes finished,
     * then switches to the UI thread. There it refreshes only if its page is still the selected
     * tablet page, and re-enables scheduling for that page.
     */
    class UpdateGraphTask extends TimerTask {
        private int localCurrentGraphType;

        public UpdateGraphTask(int _localCurrentGraphType){
            localCurrentGraphType = _localCurrentGraphType;
        }

        @Override
        public void run(){
            // Wait until all page swipes have settled before refreshing
            while(!AppState.INSTANCE.getActivity().isAllSwipeFinished()){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Swipe state is checked again on the UI thread because a new swipe may start
                    // between polling and running. If it has, the page's flag is left cleared.
                    if(AppState.INSTANCE.getActivity().isAllSwipeFinished()) {
                        // A page swiped away from during the wait gets no refresh, but its flag is
                        // still reset below.
                        if(localCurrentGraphType == mCurrentGraphTypeTablet)
                            refresh( true );

                        switch(localCurrentGraphType){
                            case 0:
                                mCurrentGraphType0Finished = true;
                                break;
                            case 1:
                                mCurrentGraphType1Finished = true;
                                break;
                            case 2:
                                mCurrentGraphType2Finished = true;
                                break;
                            case 3:
                                mCurrentGraphType3Finished = true;
                                break;
                            case 4:
                                mCurrentGraphType4Finished = true;
                                break;
                            case 5:
                                mCurrentGraphType5Finished = true;
                                break;
                            case 6:
                                mCurrentGraphType6Finished = true;
                                break;
                            case 7:
                                mCurrentGraphType7Finished = true;
                                break;
                            case 8:
                                mCurrentGraphType8Finished = true;
                                break;
                            case 9:
                                mCurrentGraphType9Finished = true;
                                break;
                            case 10:
                                mCurrentGraphType10Finished = true;
                                break;
                            case 11:
                                mCurrentGraphType11Finished = true;
                                break;
                            default:
                                break;

                        }
                    }
                }
            });
        }
    }

    public int getCurrentGraphType() {
        return mCurrentGraphType;
    }

    /**
     * Synchronized because the UI thread writes this flag while Timer threads may read it.
     */
    public synchronized boolean getViewPagerSwipeFinished() {
        return viewPagerSwipeFinished;
    }

    public synchronized void setViewPagerSwipeFinished(boolean _viewPagerSwipeFinished) {
        this.viewPagerSwipeFinished = _viewPagerSwipeFinished;
    }

    /**
     * Inflates the phone layout and links its tab strip to the pager built by setupViewPager; tab
     * indices follow the page order added there.
     */
    private View setNonTabletMode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_discover_main, container, false);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        mTabs = (TabLayout) view.findViewById(R.id.fixture_tabs);
        // Existing tabs are removed first so a rebuilt view does not keep tabs from an earlier
        // setup.
        mTabs.removeAllTabs();
        mTabs.setupWithViewPager(viewPager);
        int tabCount = mTabs.getTabCount();

        // Captions are set on the tabs directly because every adapter page title is an empty
        // string. Tab 2 exists only when the channels page was added.
        mTabs.getTabAt(0).setText(R.string.discover_tab_networks_caption);
        mTabs.getTabAt(1).setText(R.string.discover_tab_comparison_caption);
        if(isChannelsTabEnabled) {
            mTabs.getTabAt(2).setText(R.string.discover_tab_channels_caption);
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                // Recomputes which of list and graph is visible in landscape, since those rules
                // depend on the page the user is on.
                checkOrientationVisible( MiscUtils.getOrientation() );
                mCurrentGraphType = position;
                switch(position){
                    case 0:
                    break;
                    case 1:
                        AppState.INSTANCE.getActivity().updateComparisonStat();
                        break;
                    case 2:
                        AppState.INSTANCE.getActivity().updateBestChannelsStat();
                        // Opening the channels page while in filter mode makes the activity go
                        // back, leaving filter mode.
                        if( AppState.INSTANCE.getActivity().getFilterMode() == true ) {
                            AppState.INSTANCE.getActivity().goBackWithAction( "onPageSelected channels" );
                        }
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffsetPixels is the page offset in pixels. Zero means a page is fully settled, so the
                // swipe counts as finished. The flag is synchronized because UpdateGraphTask reads
                // swipe state from a Timer thread.
                setViewPagerSwipeFinished((positionOffsetPixels == 0) ? true : false);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

            // The phone pager always starts on the network list.
            viewPager.setCurrentItem(0);
        return view;
    }

    public TabLayout getTabs(){
        return mTabs;
    }

    /**
     * Builds the tablet layout: a graph pager with its tab strip, a top series pager and a
     * network-list pager, all wired to one shared selection object.
     */
    private View setTabletMode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_discover_main_tablet, container, false);
        getActivity();

            // Must be created before the setup calls below, which pass it to every page they
            // build.
            channelSelectedAccessPoints = new ChannelSelectedAccessPoints();

            ViewPager graphViewPager = (ViewPager)view.findViewById(R.id.viewpager);
            ViewPager topViewPager = (ViewPager)view.findViewById(R.id.viewpager_top);
            ViewPager apListViewPager = (ViewPager)view.findViewById(R.id.viewpagerAPList);
            mViewPager = graphViewPager;
            mViewPagerTop = topViewPager;
            mViewPagerTabletAPList = apListViewPager;

            setupViewPagerGraph(graphViewPager);
            setupViewPagerGraphTop(topViewPager);
            setupViewPagerTabletAPList(apListViewPager);

            mTabs = (TabLayout) view.findViewById(R.id.fixture_tabs_graph);
            mTabs.setupWithViewPager(graphViewPager);
            // Only the first graph tab starts visible; update() reveals more tabs as graph
            // notifications arrive.
            for(int i = 1; i < mTabs.getTabCount(); i++){
                mTabs.getTabAt(i).view.setVisibility(View.GONE);
            }
            mTabsTop = (TabLayout) view.findViewById(R.id.fixture_tabs_graph_top);
            mTabsTop.setupWithViewPager(topViewPager);


            graphViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
                @Override
                public void onPageSelected(int position) {
                    // Hidden tabs are skipped in the swipe direction. Example: tabs 0 and 3
                    // visible, page 0 selected, swipe to 1: since 0 < 1 the forward search from 1
                    // finds 3. Swiping from 3 to hidden 2 searches back from 1 and finds 0. If
                    // nothing visible is found, the current page is kept.
                    int newPosition = -1;

                    // Skip hidden tabs: move to the nearest visible one in the swipe direction
                    if(mTabs.getTabAt(position).view.getVisibility() != View.VISIBLE){
                        int oldPosition = position;
                        newPosition = mCurrentGraphTypeTablet;
                        if(mCurrentGraphTypeTablet < oldPosition){
                            for(int i = oldPosition; i < mTabs.getTabCount(); i++){
                                if(mTabs.getTabAt(i).view.getVisibility() == View.VISIBLE) {
                                    newPosition = i;
                                    break;
                                }
                            }
                        }else{
                            for(int i = oldPosition - 1; i >= 0; i--){
                                if(mTabs.getTabAt(i).view.getVisibility() == View.VISIBLE) {
                                    newPosition = i;
                                    break;
                                }
                            }
                        }
                        // With setupWithViewPager, selecting a tab moves the pager, which calls
                        // onPageSelected again for the visible page. Its refresh sets the page
                        // flag first, so the outer call below schedules no duplicate.
                        mTabs.getTabAt(newPosition).select();
                        position = newPosition;
                    }


                    // Each index from 0 to 11 records the page and schedules a delayed refresh;
                    // any other position changes nothing.
                    switch(position){
                        case 0:
                            mCurrentGraphTypeTablet = 0;
                            inThreadRefreshing(mCurrentGraphTypeTablet);
                            break;
                        case 1:
                            mCurrentGraphTypeTablet = 1;
                            inThreadRefreshing(mCurrentGraphTypeTablet);
                            break;
                        case 2:
                            mCurrentGraphTypeTablet = 2;
                            inThreadRefreshing(mCurrentGraphTypeTablet);
                            break;
                        case 3:
                            mCurrentGraphTypeTablet = 3;
                            inThreadRefreshing(mCurrentGraphTypeTablet);
                            break;
                        case 4:
                            mCurrentGraphTypeTablet = 4;
                            inThreadRefreshing(mCurrentGraphTypeTablet);
                            break;
                        case 5:
                            mCurrentGraphTypeTablet = 5;
                            inThreadRefreshing(mCurrentGraphTypeTablet);
                            break;
                        case 6:
                            mCurrentGraphTypeTablet = 6;
                            inThreadRefreshing(mCurrentGraphTypeTablet);
                            break;
                        case 7:
                            mCurrentGraphTypeTablet = 7;
                            inThreadRefreshing(mCurrentGraphTypeTablet);
                            break;
                        case 8:
                            mCurrentGraphTypeTablet = 8;
                            inThreadRefreshing(mCurrentGraphTypeTablet);
                            break;
                        case 9:
                            mCurrentGraphTypeTablet = 9;
                            inThreadRefreshing(mCurrentGraphTypeTablet);
                            break;
                        case 10:
                            mCurrentGraphTypeTablet = 10;
                            inThreadRefreshing(mCurrentGraphTypeTablet);
                            break;
                        case 11:
                            mCurrentGraphTypeTablet = 11;
                            inThreadRefreshing(mCurrentGraphTypeTablet);
                            break;

                        default:
                            break;

                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // A zero pixel offset means the page has settled; this flag gates the refresh
                    // tasks started above.
                    setViewPagerSwipeFinished((positionOffsetPixels == 0) ? true : false);

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Both tab strips start on their first tab, which is also the only graph tab visible
            // at start.
            mTabs.getTabAt(0).select();
            mTabsTop.getTabAt(0).select();

            LinearLayout instructionMassage = (LinearLayout)view.findViewById(R.id.instruction);

            if(instructionMassage != null){
                instructionMassage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records one of two analytics events, depending on the activity's
                        // new-paywall check, before showing the subscription prompt.
                        if(!AppState.INSTANCE.getActivity().isNewPayWall()) {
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

    private void updateToolbarState(){
        // Skipped while hidden, so a fragment created hidden does not take over the shared
        // toolbar.
        if(!isHidden()) {
            AppState.INSTANCE.getActivity().showExpandedToolbar("discover", false, true, String.valueOf(getResources().getText(R.string.discover_title)));
            AppState.INSTANCE.getActivity().getToolbarMain().setTitleTextAppearance(AppState.INSTANCE.getActivity(), R.style.Toolbar_TitleText);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers this fragment as the active filter target; onHiddenChanged repeats the call
        // whenever the fragment is shown again.
        MiscUtils.getInstance().setFilter(this, false);
        checkWifiEnable();
        updateConfiguration(null);
        updateToolbarState();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Stops the soft keyboard from resizing or panning the layout while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // The assignment records the mode for later use in this method while choosing the layout.
        if(!(isTabletModeCurrentState = AppState.INSTANCE.getActivity().isTabletMode())){
            view = setNonTabletMode(inflater, container, savedInstanceState);
        }else{
            view = setTabletMode(inflater, container, savedInstanceState);
            // Graph-visibility notifications, which reveal tabs through update(), are registered
            // only in tablet mode; onDestroy unregisters.
            AppState.INSTANCE.getWifiController().registerGraph(this);
        }

        tabletwarning = (TextView)view.findViewById(R.id.tabletwarning);

        // Both layouts must contain these buttons, since they are used without a null check; they
        // open pages 0 (security) and 1 (bands) of the filter dialog.
        Button buttonSecurity = (Button) view.findViewById(R.id.buttonSecurity);
        buttonSecurity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mFilter != null) mFilter.showPage(0);
            }
        });
        Button buttonBands = (Button) view.findViewById(R.id.buttonBands);
        buttonBands.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mFilter != null) mFilter.showPage(1);
            }
        });
        final TextView sleepDebug = (TextView) view.findViewById(R.id.sleepDebug);
        if(sleepDebug != null){
            sleepDebug.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returns false so the touch still reaches the view's normal handling after
                    // the text changes.
                    sleepDebug.setText("Clear");
                    return false;
                }
            });
        }

        // Stored before the calls below, because checkOrientationVisible's callees and
        // updateFilterButtonsCaptions read this field.
        mDiscoverMainView = view;

        if (isTabletModeCurrentState) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // Pixels are divided by density to get dp: a 1600x1200 px display at density 2 is
            // 800x600 dp, and since 600 < 700 the left panel is fixed at 300 dp.
            float height = ((float)displaymetrics.heightPixels / (float)displaymetrics.density);
            float width = ((float)displaymetrics.widthPixels / (float)displaymetrics.density);
            if(width < 700.0f || height < 700.0f){

                if (mDiscoverMainView != null) {
                    LinearLayout tabletModeLeftPanel = (LinearLayout)mDiscoverMainView.findViewById(R.id.tabletModeLeftPanel);
                    if(tabletModeLeftPanel != null) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)tabletModeLeftPanel.getLayoutParams();
                        layoutParams.width = (int)MiscUtils.dpToPx(300f);
                        tabletModeLeftPanel.setLayoutParams(layoutParams);
                    }
                }
            }
        }
        checkOrientationVisible(MiscUtils.getOrientation());
        updateFilterButtonsCaptions();
        return view;
    }

    /**
     * Asks the scanner to push its data to registered notifiers, tagged with this class name as
     * the caller.
     */
    private void refresh(boolean force){
        AppState.INSTANCE.getWifiController().updateNotifiersFromGraph(force, false, this.getClass().getName());
    }

    /**
     * Schedules at most one refresh per graph page: a page whose flag is cleared already has a
     * task pending, so this call does nothing. Indices outside 0 to 11 never schedule.
     */
    public void inThreadRefreshing(int _currentGraphType){
        UpdateGraphTask updateGraphTask;
        Timer timer;
        boolean startProcedure = false;
        switch(_currentGraphType){
            case 0:
                if(mCurrentGraphType0Finished){
                    mCurrentGraphType0Finished = false;
                    startProcedure = true;
                }
                break;
            case 1:
                if(mCurrentGraphType1Finished){
                    mCurrentGraphType1Finished = false;
                    startProcedure = true;
                }
                break;
            case 2:
                if(mCurrentGraphType2Finished){
                    mCurrentGraphType2Finished = false;
                    startProcedure = true;
                }
                break;
            case 3:
                if(mCurrentGraphType3Finished){
                    mCurrentGraphType3Finished = false;
                    startProcedure = true;
                }
                break;
            case 4:
                if(mCurrentGraphType4Finished){
                    mCurrentGraphType4Finished = false;
                    startProcedure = true;
                }
                break;
            case 5:
                if(mCurrentGraphType5Finished){
                    mCurrentGraphType5Finished = false;
                    startProcedure = true;
                }
                break;
            case 6:
                if(mCurrentGraphType6Finished){
                    mCurrentGraphType6Finished = false;
                    startProcedure = true;
                }
                break;
            case 7:
                if(mCurrentGraphType7Finished){
                    mCurrentGraphType7Finished = false;
                    startProcedure = true;
                }
                break;
            case 8:
                if(mCurrentGraphType8Finished){
                    mCurrentGraphType8Finished = false;
                    startProcedure = true;
                }
                break;
            case 9:
                if(mCurrentGraphType9Finished){
                    mCurrentGraphType9Finished = false;
                    startProcedure = true;
                }
                break;
            case 10:
                if(mCurrentGraphType10Finished){
                    mCurrentGraphType10Finished = false;
                    startProcedure = true;
                }
                break;
            case 11:
                if(mCurrentGraphType11Finished){
                    mCurrentGraphType11Finished = false;
                    startProcedure = true;
                }
                break;

            default :
                break;

        }
        if(startProcedure) {
            // Each refresh gets its own Timer, and the task cancels that Timer after running so
            // its thread ends. The 200 ms delay lets the page change settle before polling starts.
            timer = new Timer();
            final Timer ownTimer = timer;
            updateGraphTask = new UpdateGraphTask(_currentGraphType) {
                @Override
                public void run() {
                    super.run();
                    ownTimer.cancel();
                }
            };
            timer.schedule(updateGraphTask, 200);
        }
    }

    private void setupViewPagerGraphTop(ViewPager viewPager) {
        Adapter adapter = new Adapter(this.getChildFragmentManager());

        // The series page shows the shared selection; getItem returns the instance just added, so
        // it can be configured through the cast.
        adapter.addFragment(new SeriesFragment(), "");
        ((SeriesFragment)adapter.getItem(0)).setDataSet(channelSelectedAccessPoints);
        ((SeriesFragment)adapter.getItem(0)).setMaxPoints(0);

        viewPager.setAdapter(adapter);
    }

    private void setupViewPagerTabletAPList(ViewPager viewPager) {
        Adapter adapter = new Adapter(this.getChildFragmentManager());

        mAccessPointsFragment = new NetworkListFragment();
        // The tablet network list reports selections into the shared object the graphs read.
        mAccessPointsFragment.setCallback(channelSelectedAccessPoints);
        adapter.addFragment(mAccessPointsFragment, "");

        viewPager.setAdapter(adapter);
    }

    public NetworkListFragment getAccessPointsFragment() {
        return mAccessPointsFragment;
    }

    public BestChannelsFragment getChannelsFragment() {
        return mChannelsFragment;
    }

    /**
     * Adds eleven graph pages, with pager index i getting graph type i + 1. This matches update(),
     * where name "n" reveals tab n - 1.
     */
    private void setupViewPagerGraph(ViewPager viewPager) {
        Adapter adapter = new Adapter(this.getChildFragmentManager());

        adapter.addFragment(new ChannelGraphFragmentInner(), "");
        ((ChannelGraphFragmentInner)adapter.getItem(0)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner)adapter.getItem(0)).setGraphType(1);

        adapter.addFragment(new ChannelGraphFragmentInner(), "");
        ((ChannelGraphFragmentInner)adapter.getItem(1)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner)adapter.getItem(1)).setGraphType(2);

        adapter.addFragment(new ChannelGraphFragmentInner(), "");
        ((ChannelGraphFragmentInner)adapter.getItem(2)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner)adapter.getItem(2)).setGraphType(3);

        adapter.addFragment(new ChannelGraphFragmentInner(), "");
        ((ChannelGraphFragmentInner)adapter.getItem(3)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner)adapter.getItem(3)).setGraphType(4);

        adapter.addFragment(new ChannelGraphFragmentInner(), "");
        ((ChannelGraphFragmentInner)adapter.getItem(4)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner)adapter.getItem(4)).setGraphType(5);

        adapter.addFragment(new ChannelGraphFragmentInner(), "");
        ((ChannelGraphFragmentInner)adapter.getItem(5)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner)adapter.getItem(5)).setGraphType(6);

        adapter.addFragment(new ChannelGraphFragmentInner(), "");
        ((ChannelGraphFragmentInner)adapter.getItem(6)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner)adapter.getItem(6)).setGraphType(7);

        adapter.addFragment(new ChannelGraphFragmentInner(), "");
        ((ChannelGraphFragmentInner)adapter.getItem(7)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner)adapter.getItem(7)).setGraphType(8);

        adapter.addFragment(new ChannelGraphFragmentInner(), "");
        ((ChannelGraphFragmentInner)adapter.getItem(8)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner)adapter.getItem(8)).setGraphType(9);

        adapter.addFragment(new ChannelGraphFragmentInner(), "");
        ((ChannelGraphFragmentInner)adapter.getItem(9)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner)adapter.getItem(9)).setGraphType(10);

        adapter.addFragment(new ChannelGraphFragmentInner(), "");
        ((ChannelGraphFragmentInner)adapter.getItem(10)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner)adapter.getItem(10)).setGraphType(11);

        viewPager.setAdapter(adapter);
    }

    public void updateFilterButtonsCaptions(){
        // Does nothing before the view exists; onCreateView calls it again once the view is
        // stored.
        if(mDiscoverMainView == null) return;

        Button buttonSecurity = (Button) mDiscoverMainView.findViewById(R.id.buttonSecurity);

        // On Chromebook the security button is made invisible with zero weight and margins, and
        // the bands button below takes weight 1 to fill the row.
        if(AppState.INSTANCE.getActivity().isChromebook()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonSecurity.getLayoutParams();
            buttonSecurity.setVisibility(View.INVISIBLE);
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.weight = 0;
            buttonSecurity.setLayoutParams(layoutParams);
        }

        EnumFilterAdapter<Security> securityAdapter = AppState.INSTANCE.getPresenter().getSecurityFilter();
        buttonSecurity.setText(R.string.filter_button_security_protocol);
        // The default caption stays when every enum value is selected. Otherwise the caption lists
        // the selected values in enum order, joined by a space.
        if(securityAdapter.getValues().size() != com.lansatec.netspot.wifi.model.Security.values().length) {
            List<String> temp = new ArrayList<String>();
            IterableUtils.forEach(Arrays.asList(Security.values()), new ButtonSecurityCaptionClosure(temp));
            buttonSecurity.setText(StringUtils.join(temp, (char)FILTER_BUTTON_CAPTION_SEPARATOR_CHAR));
        }

        Button buttonBands = (Button) mDiscoverMainView.findViewById(R.id.buttonBands);

        if(AppState.INSTANCE.getActivity().isChromebook()){
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonBands.getLayoutParams();
            layoutParams.weight = 1.0f;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            buttonBands.setLayoutParams(layoutParams);
        }

        EnumFilterAdapter<WiFiBand> wiFiBandAdapter = AppState.INSTANCE.getPresenter().getBandFilter();
        buttonBands.setText(R.string.filter_button_bands);
        if(wiFiBandAdapter.getValues().size() != WiFiBand.values().length) {
            List<String> temp = new ArrayList<String>();
            IterableUtils.forEach(Arrays.asList(WiFiBand.values()), new ButtonBandsCaptionClosure(temp));
            buttonBands.setText(StringUtils.join(temp, FILTER_BUTTON_CAPTION_SEPARATOR_CHAR));
        }


    }

    /**
     * Adds the text of each visited enum value that the security filter contains, so the caption
     * keeps enum order rather than selection order.
     */
    private class ButtonSecurityCaptionClosure implements Closure<Security> {
        private final List<String> items;
        private EnumFilterAdapter<Security> tempSecurityAdapter;

        private ButtonSecurityCaptionClosure(List<String> _items){
                this.items = _items;
                // The adapter is read once per closure, so one caption build uses one consistent
                // filter.
                tempSecurityAdapter = AppState.INSTANCE.getPresenter().getSecurityFilter();
            }

        @Override
        public void execute(Security item) {
            if(tempSecurityAdapter.getValues().contains(item) == true){
                int res = item.getTextResource();
                items.add((String)AppState.INSTANCE.getActivity().getResources().getText(res));
            }
        }
    }


    /**
     * Same as the security closure but for the band filter.
     */
    private class ButtonBandsCaptionClosure implements Closure<WiFiBand> {
        private final List<String> items;
        private EnumFilterAdapter<WiFiBand> tempWiFiBandAdapter;

        private ButtonBandsCaptionClosure(List<String> _items){
            this.items = _items;
            tempWiFiBandAdapter = AppState.INSTANCE.getPresenter().getBandFilter();
        }

        @Override
        public void execute(WiFiBand item) {
            if(tempWiFiBandAdapter.getValues().contains(item) == true){
                int res = item.getTextResource();
                items.add((String)AppState.INSTANCE.getActivity().getResources().getText(res));
            }
        }
    }

    public View getDiscoverMainView(){
        return mDiscoverMainView;
    }

    /**
     * Phone only, since mChannelGraphFragment is created in setupViewPager. It selects the graph
     * fragment's first inner tab, moves the pager to page 1 (comparison) and highlights the row
     * for the BSSID. Without a view, pager or graph fragment it does nothing.
     */
    public void goGraph(String BSSID){
        View view = getView();
        if(view == null){
            return;
        }
        ViewPager vp = (ViewPager) view.findViewById(R.id.viewpager);
        if(vp == null){
            return;
        }
        if(mChannelGraphFragment != null) {
            TabLayout graphTabs = mChannelGraphFragment.getTabs();
            graphTabs.getTabAt(0).select();
            vp.setCurrentItem(1);
            mChannelGraphFragment.setToRow( BSSID );
        }
    }

    public void goConnected(final String BSSID) {
        // Both layouts create mAccessPointsFragment, but only once the view has been built; called
        // earlier this throws NullPointerException.
        mAccessPointsFragment.scrollToGroup( BSSID );
    }


    /**
     * Always refreshes option icons first. ORIENTATION_UNDEFINED is replaced by the device's
     * current one, while a defined orientation is used as given. Chromebook and tablet layouts
     * return before any view changes.
     */
    public void checkOrientationVisible(int orientation){
        AppState.INSTANCE.getActivity().refreshOptionIcons();

        if (getActivity() != null) {
            if (orientation == Configuration.ORIENTATION_UNDEFINED) {
                orientation = MiscUtils.getOrientation();
            }
            MainActivity mainActivity = AppState.INSTANCE.getActivity();
            if (mainActivity.isChromebook()) {
                return;
            }
            if (mainActivity.isTabletMode()) {
                return;
            }

            // When the activity needs blur, landscape list and graph visibility is left unchanged.
            boolean isBlur = AppState.INSTANCE.getActivity().needBlurForGraphAndChannels();

            View apList = null;
            View graph = null;
            View lockButton = null;
            // -1 is the value used when no networkList layout is found: it fails the weight > 0
            // test so landscape swaps nothing, while portrait still shows the graph since -1 <
            // 100.
            float weight = -1.0f;
            View view = getView();
            if(view != null) {
                apList = view.findViewById(R.id.networkList);
                graph = view.findViewById(R.id.graphList);
                LinearLayout apAndGraphLL = (LinearLayout) view.findViewById(R.id.networkList);
                if (apAndGraphLL != null) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) apAndGraphLL.getLayoutParams();
                    weight = layoutParams.weight;
                }

            }
            if (mChannelGraphFragment != null) {
                lockButton = mChannelGraphFragment.getLockFAB();
            }

            // Landscape shows one of the two panels, and only when weight is strictly between 0
            // and 100: the graph outside filter mode, the list in filter mode. The graph lock
            // button is always hidden in landscape.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (AppState.INSTANCE.getActivity().getFilterMode() == false) {
                    AppState.INSTANCE.getActivity().isDiscoverNowRunning();
                    if (!isBlur) {
                        if (weight > 0 && weight < 100.0f) {
                            if (apList != null)
                                apList.setVisibility(View.GONE);
                            if (graph != null)
                                graph.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (!isBlur) {
                        if (weight > 0 && weight < 100.0f) {
                            if (apList != null)
                                apList.setVisibility(View.VISIBLE);
                            if (graph != null)
                                graph.setVisibility(View.GONE);
                        }
                    }
                }
                if (lockButton != null) lockButton.setVisibility(View.GONE);
            } else {
                // Portrait always shows the tabs, the network list and the lock button; the graph
                // is shown when the list weight is below 100.
                mTabs.setVisibility(View.VISIBLE);
                AppState.INSTANCE.getActivity().isDiscoverNowRunning();
                if (apList != null)
                    apList.setVisibility(View.VISIBLE);
                if (lockButton != null) lockButton.setVisibility(View.VISIBLE);
                if (weight < 100.0f) {
                    if (graph != null) {
                        graph.setVisibility(View.VISIBLE);
                    }
                }

            }

            MiscUtils.hideKeyboard();
        }

    }

    /**
     * Page order fixes the phone indices: 0 network list, 1 comparison graph, 2 best channels when
     * enabled. mCurrentGraphType and the tab captions rely on this order.
     */
    private void setupViewPager(ViewPager viewPager) {
        DiscoverMainFragment.Adapter adapter = new Adapter(this.getChildFragmentManager());

        mAccessPointsFragment = new NetworkListFragment();
        // A null callback means the phone network list reports selections to no shared object.
        mAccessPointsFragment.setCallback(null);

        adapter.addFragment(mAccessPointsFragment, "");

        mChannelGraphFragment = new ChannelGraphFragment();
        mChannelGraphFragment.setDiscoverMainFragment(this);
        adapter.addFragment(mChannelGraphFragment, "");

        if(isChannelsTabEnabled) {
            mChannelsFragment = new BestChannelsFragment();
            adapter.addFragment(mChannelsFragment, "");
        }

        viewPager.setAdapter(adapter);
    }

    public void setFilter(WifiDialogController _filter){
        mFilter = _filter;
    }

    /**
     * Pager adapter over two parallel lists filled by addFragment before setAdapter. getItem
     * returns the stored instance, which the setup methods rely on when they cast getItem(i) to
     * configure the page just added.
     */
    static class Adapter extends FragmentPagerAdapter{
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();


        Adapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Forwards the URI to the host activity's listener, if it is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity missing any of the four interfaces throws, so a host must
        // implement all of them.
        if (context instanceof OnFragmentInteractionListener && context instanceof OnOpenFilterInteractionListener && context instanceof OnSpeedTestFromMainActivityInteractionListener && context instanceof OnSaveFiltersFromMainActivityInteractionListener)  {
            mListener = (OnFragmentInteractionListener) context;
            mListenerFilter = (OnOpenFilterInteractionListener) context;
            mListenerSaveFiltersFromMainActivity = (OnSaveFiltersFromMainActivityInteractionListener) context;
            mListenerSpeedTestFromMainActivity = (OnSpeedTestFromMainActivityInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener && OnOpenFilterInteractionListener && OnSaveFiltersFromMainActivityInteractionListener && OnSpeedTestFromMainActivityInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the two listener references used from menu and button code after detaching.
        mListener = null;
        mListenerFilter = null;
    }

    /**
     * Host callback used by onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Host callback stored in onAttach.
     */
    public interface OnSpeedTestFromMainActivityInteractionListener {
        public void OnSpeedTestFromMainActivityInteraction( );
    }

    /**
     * Host callback that opens the filter UI when the filter menu item is chosen.
     */
    public interface OnOpenFilterInteractionListener {
        public void OnOpenFilterInteraction( );
    }

    /**
     * Host callback for the filter-save menu item; this fragment always passes true.
     */
    public interface OnSaveFiltersFromMainActivityInteractionListener {
        public void OnSaveFiltersFromMainActivityInteraction( boolean saveSSID );
    }

}
