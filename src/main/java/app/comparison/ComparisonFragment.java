/*
 * Hosts a comparison screen that pairs a selectable list of networks with a swipeable pager of
 * twelve chart pages, all sharing one AttributeSet2 that records which networks are selected.
 * Ticking list rows or the select-all box adds or removes entries in that set and notifies the
 * app-wide ListenerRegistry, which the list adapter also listens to. The floating button cycles
 * three layouts by animating the weights of the top and bottom panels. Switching pages skips
 * hidden tabs, and a per-tab flag with a one-shot Timer reports the selected tab once the activity
 * is ready. onCreateView must run before the list, pager and tab methods are used, since it builds
 * the views they touch.
 */
package app.comparison;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.p_2;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import app.graph.SeriesFragment;
import app.host.ComparisonHost;
import app.listeners.ListenerRegistry;
import app.listeners.TabVisibilityListener;
import app.networks.AccessPoint;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import np.NPFog;

public class ComparisonFragment extends Fragment implements TabVisibilityListener {
    private View rootView;
    /**
     * Last root-view size seen by the global layout listener, so a log entry is written only when
     * the size changes.
     */
    int lastWidth;
    /**
     * Starts at an impossible height so the first layout pass always differs and is logged.
     */
    int lastHeight = -1000;

    private ViewPager viewPager;
    /**
     * Shared selection set handed to every pager page and to the list adapter; created once in
     * onCreateView while initialized is false, and lazily fetched from the activity by
     * getComparison if still null.
     */
    private AttributeSet2 comparison;
    private ListView listView;
    private FloatingActionButton fab;
    private SwipeRefreshLayout swipeRefresh;
    private NetworkListAdapter listAdapter;
    private TextView summaryText;
    private TabLayout tabLayout;
    /**
     * Pager position last accepted by onPageSelected; TabUnlockTask compares against it before
     * reporting the tab as active.
     */
    private int currentTab = 0;
    /**
     * Set to one day before the moment onCreateView runs.
     */
    private Date cutoffDate;
    /**
     * Becomes true at the end of the first onCreateView, so later view recreations reuse the same
     * comparison set and list adapter and do not register listeners twice.
     */
    private boolean initialized = false;
    private boolean pageSwitching = false;
    private int mode = 0;   // 0: split view, 1 and 2: a single panel expanded
    /**
     * One flag per pager page, indexes 0 to 11; true means no unlock timer is pending for that
     * page, false means scheduleTabUnlock has started one that has not yet finished.
     */
    private boolean tabLoaded0 = true;
    private boolean tabLoaded1 = true;
    private boolean tabLoaded2 = true;
    private boolean tabLoaded3 = true;
    private boolean tabLoaded4 = true;
    private boolean tabLoaded5 = true;
    private boolean tabLoaded6 = true;
    private boolean tabLoaded7 = true;
    private boolean tabLoaded8 = true;
    private boolean tabLoaded9 = true;
    private boolean tabLoaded10 = true;
    private boolean tabLoaded11 = true;
    /**
     * Written from the pager scroll callback and read through synchronized accessors.
     */
    private boolean atStart = true;
    private ComparisonHost host;
    /**
     * Last count passed to updateBottomBar; setMode uses it to decide whether the bottom bar shows
     * in mode 1.
     */
    private int selectedCount = 0;

    /**
     * Passes setActive through to the registry with false as the second flag and this class's name
     * as the source.
     */
    private void reportTabState(boolean setActive) {
        AppState.INSTANCE.getListenerRegistry().notifyDataChanged(setActive, false, getClass().getName());
    }

    /**
     * One-shot timer task that waits for the activity to be ready, then on the UI thread reports
     * the tab as active if it is still the current one and sets its tabLoaded flag back to true.
     */
    class TabUnlockTask extends TimerTask {
        private int tabIndex;
        private ComparisonFragment owner;

        public TabUnlockTask(int tabIndex, ComparisonFragment owner) {
            this.tabIndex = tabIndex;
            this.owner = owner;
        }
        /**
         * Runs on the Timer's background thread, polling readiness every 10 ms with no upper
         * bound, so the UI-thread work below happens only after isReady() returns true.
         */
        public void run() {
            while (true) {
                AppState app = AppState.INSTANCE;
                if (app.getActivity().isReady()) {
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The check and the field writes are posted to the UI thread so currentTab and the
            // tabLoaded flags are only touched there.
            AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Readiness is checked again because it may have changed between the poll and
                    // this post; if the user has moved to another page meanwhile, nothing is
                    // reported but the flag is still reset.
                    if (AppState.INSTANCE.getActivity().isReady() && tabIndex == currentTab) {
                        reportTabState(true);
                    }
                    // Resetting the flag lets a later selection of the same page schedule a new
                    // unlock; an index outside 0 to 11 leaves every flag unchanged.
                    switch (tabIndex) {
                        case 0:
                            tabLoaded0 = true;
                            break;
                        case 1:
                            tabLoaded1 = true;
                            break;
                        case 2:
                            tabLoaded2 = true;
                            break;
                        case 3:
                            tabLoaded3 = true;
                            break;
                        case 4:
                            tabLoaded4 = true;
                            break;
                        case 5:
                            tabLoaded5 = true;
                            break;
                        case 6:
                            tabLoaded6 = true;
                            break;
                        case 7:
                            tabLoaded7 = true;
                            break;
                        case 8:
                            tabLoaded8 = true;
                            break;
                        case 9:
                            tabLoaded9 = true;
                            break;
                        case 10:
                            tabLoaded10 = true;
                            break;
                        case 11:
                            tabLoaded11 = true;
                    }
                }
            });
        }
    };

    /**
     * Builds the pager with twelve pages whose positions match the tab indexes used by
     * onPageSelected and the twelve tabLoaded flags; comparison must already be set, because every
     * page receives it here.
     */
    private void setupPager(ViewPager viewPager) {
        TabPagerAdapter adapter= new TabPagerAdapter(getChildFragmentManager());
        // Position 0 is the only SeriesFragment and is given a maximum of 0 points.
        adapter.addFragment(new SeriesFragment(), "");
        ((SeriesFragment)adapter.p(0)).setDataSet(comparison);
        ((SeriesFragment)adapter.p(0)).setMaxPoints(0);

        // Positions 1 to 11 are ComparisonTabFragment instances, each told its own index so it
        // matches its pager position.
        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(1)).setDataSet(comparison);
        ((ComparisonTabFragment)adapter.p(1)).setTabIndex(1);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(2)).setDataSet(comparison);
        ((ComparisonTabFragment)adapter.p(2)).setTabIndex(2);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(3)).setDataSet(comparison);
        ((ComparisonTabFragment)adapter.p(3)).setTabIndex(3);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(4)).setDataSet(comparison);
        ((ComparisonTabFragment)adapter.p(4)).setTabIndex(4);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(5)).setDataSet(comparison);
        ((ComparisonTabFragment)adapter.p(5)).setTabIndex(5);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(6)).setDataSet(comparison);
        ((ComparisonTabFragment)adapter.p(6)).setTabIndex(6);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(7)).setDataSet(comparison);
        ((ComparisonTabFragment)adapter.p(7)).setTabIndex(7);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(8)).setDataSet(comparison);
        ((ComparisonTabFragment)adapter.p(8)).setTabIndex(8);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(9)).setDataSet(comparison);
        ((ComparisonTabFragment)adapter.p(9)).setTabIndex(9);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(10)).setDataSet(comparison);
        ((ComparisonTabFragment)adapter.p(10)).setTabIndex(10);

        adapter.addFragment(new ComparisonTabFragment(), "");
        ((ComparisonTabFragment)adapter.p(11)).setDataSet(comparison);
        ((ComparisonTabFragment)adapter.p(11)).setTabIndex(11);

        // Titles are all empty strings, so tab labels come from nothing supplied here.
        viewPager.setAdapter(adapter);
    }

    /**
     * Makes the named tabs visible; each entry is cast to String and parsed as an int, so every
     * entry must be a decimal string naming an existing tab index. Tabs are only ever shown here,
     * never hidden again.
     */
    @Override
    public void onTabsUpdated(HashSet updatedTabs) {
        for (Object str : updatedTabs) {
            int tabId = Integer.parseInt((String)str);
            tabLayout.getTabAt(tabId).view.setVisibility(View.VISIBLE);
        }
        AppState.INSTANCE.getActivity().log(null, "update", rootView, 1, false);
    }

    /**
     * Adds every row currently in the list adapter to the comparison set and sends one change
     * notification at the end rather than one per row.
     */
    public void selectAllItems() {
        int n = listView.getAdapter().getCount();
        for (int i = 0; i < n; i++) {
            AccessPoint item = (AccessPoint)(listView.getAdapter().getItem(i));
            int index = MiscUtils.getIntByName(comparison, item.getName());
            // A stored value of 0 for the name is replaced by the next colour from MiscUtils, so
            // each added entry receives a non-zero value.
            if (index == 0) {
                index = MiscUtils.nextColor();
            }
            comparison.addItem(item.getName(), index, true);
        }
        AppState.INSTANCE.getListenerRegistry().notifyDataChanged(false, false, getClass().getName());
    }

    /**
     * Mirror of selectAllItems: removes every listed row by name and value, then sends one change
     * notification.
     */
    public void deselectAllItems() {
        int n = listView.getAdapter().getCount();
        for (int i = 0; i < n; i++) {
            AccessPoint item = (AccessPoint)(listView.getAdapter().getItem(i));
            int index = MiscUtils.getIntByName(comparison, item.getName());
            if (index == 0) {
                index = MiscUtils.nextColor();
            }
            comparison.removeItem(item.getName(), index);
        }
        AppState.INSTANCE.getListenerRegistry().notifyDataChanged(false, false, getClass().getName());
    }

    /**
     * Applies a layout mode only when it differs from the current one, so calling it again with
     * the same mode does nothing, not even an icon refresh.
     */
    public void setMode(int newMode) {
        if (mode != newMode) {
            mode = newMode;
        } else {
            return;
        }

        // Without an attached view the mode is still stored but no icon, bar or panel changes
        // happen.
        View rootView = getView();
        if (rootView != null) {
            FloatingActionButton fab = rootView.findViewById(NPFog.d(2131299670));
            if (fab != null) {
                float networkWeight = 0.0f;
                float graphWeight = 0.0f;
                // Picks the button icon and target weights: mode 0 gives the top panel 60 and the
                // bottom 40, mode 1 gives the bottom panel all 100, mode 2 gives the top panel all
                // 100. Any other value leaves both targets at 0.
                switch (newMode) {
                    case 0:
                        fab.setImageDrawable(ResourcesCompat.getDrawable(getResources(), 2131231029, null));
                        networkWeight = 40.0f;
                        graphWeight = 60.0f;
                        break;
                    case 1:
                        fab.setImageDrawable(ResourcesCompat.getDrawable(getResources(), 2131231027, null));
                        networkWeight = 100.0f;
                        graphWeight = 0.0f;
                        break;
                    case 2:
                        fab.setImageDrawable(ResourcesCompat.getDrawable(getResources(), 2131231028, null));
                        networkWeight = 0.0f;
                        graphWeight = 100.0f;
                        break;
                }

                // Brought to the front so the button stays drawn above the panels whose sizes are
                // about to change.
                fab.bringToFront();

                View panelView = getView();
                RelativeLayout topPanel = null;
                LinearLayout bottomPanel = null;
                LinearLayout bottomBar = null;
                if (panelView != null) {
                    topPanel = panelView.findViewById(NPFog.d(2131299616));
                    bottomPanel = panelView.findViewById(NPFog.d(2131300298));
                    bottomBar = panelView.findViewById(NPFog.d(2131299543));
                }
                // Both panels are needed for the animation; if either is missing the method stops
                // after the icon change.
                if (topPanel == null || bottomPanel == null) {
                    return;
                }

                // The bottom bar shows only when the list fills the screen and at least one
                // network is selected, for example mode 1 with selectedCount 3.
                bottomBar.setVisibility(newMode == 1 && selectedCount > 0 ? View.VISIBLE : View.GONE);

                // Starting weights are read from the panels' current layout params, so the
                // animation begins from wherever the panels are now, even mid-change.
                final float startWeightTopPanel = ((LinearLayout.LayoutParams) topPanel.getLayoutParams()).weight;
                final float endWeightTopPanel = graphWeight;
                final float startWeightBottomPanel = ((LinearLayout.LayoutParams) bottomPanel.getLayoutParams()).weight;
                final float endWeightBottomPanel = networkWeight;
                final RelativeLayout finalTopPanel = topPanel;
                final LinearLayout finalBottomPanel = bottomPanel;
                // Each frame replaces both panels' layout params with a height of 0 and an
                // interpolated weight, letting the parent LinearLayout split space by weight
                // alone.
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // Weights are truncated to int; going from 60 to 0, a frame at time 0.5
                        // gives 30 and one at 0.99 gives 0.
                        int interpHeightTopPanel = (int) (startWeightTopPanel +
                                (endWeightTopPanel - startWeightTopPanel) * interpolatedTime);
                        int interpHeightBottomPanel = (int) (startWeightBottomPanel +
                                (endWeightBottomPanel - startWeightBottomPanel) * interpolatedTime);
                        LinearLayout.LayoutParams layoutParamsTopPanel =
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, interpHeightTopPanel);
                        LinearLayout.LayoutParams layoutParamsBottomPanel =
                                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, interpHeightBottomPanel);
                        finalTopPanel.setLayoutParams(layoutParamsTopPanel);
                        finalBottomPanel.setLayoutParams(layoutParamsBottomPanel);
                    }
                };

                // The transition lasts 100 ms and is run by starting it on the fragment's root
                // view.
                a.setDuration(100);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    // After the last frame the host, if one was set, is asked to relayout for the
                    // current orientation.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (host != null) {
                            host.updateLayout(MiscUtils.getOrientation());
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                panelView.startAnimation(a);
            }
        }
    }

    /**
     * Chooses the next mode from the top panel's current weight rather than from the mode field:
     * 100 goes to 0, any other positive weight goes to 1, and 0 goes to 2. The split view at 60
     * therefore cycles through mode 1, then 2, then back to 0.
     */
    public void toggleMode() {
        RelativeLayout topPanel = getView().findViewById(NPFog.d(2131299616));

        if (topPanel != null) {
            float weight = ((LinearLayout.LayoutParams) topPanel.getLayoutParams()).weight;
            // A weight of exactly 0 means the list currently fills the screen, so the next step is
            // the full-size top panel.
            if (weight > 0) {
                if (weight == 100.0f) {
                    setMode(0);
                } else {
                    setMode(1);
                }
            } else {
                setMode(2);
            }
        }
    }

    /**
     * Recounts how many listed networks appear in the comparison set and updates the select-all
     * box and the summary text from it.
     */
    public void updateSelectionCount() {
        // Locks on the shared set so the item list cannot be changed through the same lock while
        // it is scanned.
        synchronized (comparison) {
            int selected = 0;
            int n = listView.getAdapter().getCount();
            for (int i = 0; i < n; i++) {
                AccessPoint item = (AccessPoint)(listView.getAdapter().getItem(i));

                ArrayList attributes = comparison.getItems();
                // Every attribute whose name equals the row's name adds one, so the count is per
                // matching attribute, not per row.
                for (Object a : attributes) {
                    if (((AttributeSet2.Attribute)a).getName().equals(item.getName())) {
                        selected++;
                    }
                }
            }

            CheckBox selectAllBtn = (CheckBox) getView().findViewById(NPFog.d(2131299379));
            // The box is set only at the extremes, checked when all n are selected and unchecked
            // when none are; a partial selection such as 2 of 5 leaves it as it was. These calls
            // do not trigger select-all because its listener ignores changes made while the box is
            // not pressed.
            if (selected == n) {
                selectAllBtn.setChecked(true);
            } else if (selected == 0) {
                selectAllBtn.setChecked(false);
            }

            // Shows the count as selected/total followed by a resource string, for example "2/5"
            // and that text.
            summaryText.setText(selected + "/" + n + " " + AppState.INSTANCE.getActivity().getResources().getText(2131821170));
        }
    }

    /**
     * Pager adapter backed by two parallel lists: index i of each holds the fragment and title for
     * page i.
     */
    static class TabPagerAdapter extends p_2 {
        private final List arrayList_fragments = new ArrayList();
        private final List arrayList_titles = new ArrayList();

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Page count is the number of fragments added; e returns the title and p the fragment at
         * the same index, throwing for an index not yet added.
         */
        @Override
        public int c() {
            return arrayList_fragments.size();
        }

        @Override
        public CharSequence e(int position) {
            return (CharSequence) arrayList_titles.get(position);
        }

        @Override
        public Fragment p(int position) {
            return (Fragment) arrayList_fragments.get(position);
        }

        /**
         * Appending to both lists together keeps fragment and title indexes aligned.
         */
        void addFragment(Fragment fragment, String title) {
            arrayList_fragments.add(fragment);
            arrayList_titles.add(title);
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Falls back to the activity's comparison data only while no set has been assigned here.
     */
    public AttributeSet2 getComparison() {
        if (comparison == null) {
            comparison = AppState.INSTANCE.getActivity().getComparisonData();
        }

        return comparison;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Builds and wires all views each time the fragment's view is created; the shared set, list
     * adapter and registry listeners are created only on the first call.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate root view
        rootView = inflater.inflate(NPFog.d(2131496010), container, false);

        // pre-init cutoff report date
        Calendar cal = Calendar.getInstance();
        // Moves the current time back one calendar day.
        cal.add(Calendar.DATE, -1);
        cutoffDate = cal.getTime();

        fab = (FloatingActionButton)rootView.findViewById(NPFog.d(2131299670));
        fab.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMode();
            }
        });

        // On later calls the existing set is kept so selections survive the view being rebuilt.
        if (!initialized) {
            comparison = new AttributeSet2();
        }

        viewPager = (ViewPager) rootView.findViewById(NPFog.d(2131298768));
        setupPager(viewPager);
        tabLayout = rootView.findViewById(NPFog.d(2131299704));
        tabLayout.setupWithViewPager(viewPager);

        // Only pages 0 and 1 start with visible tabs; the others stay hidden until onTabsUpdated
        // reveals them.
        for (int i=2; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).view.setVisibility(View.GONE);
        }

        // Selecting, reselecting or unselecting a tab is passed to the base listener, which moves
        // the pager to the tab's position.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
            }
        });

        // track scrolling and tab switching
        viewPager.c(new ViewPager.m_2() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            // atStart is true only while arg2 is 0.
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                setAtStart(arg2 == 0);
            }

            @Override
            public void onPageSelected(int position) {
                // Marked true on every selection and cleared 300 ms later unless the switch is
                // prevented below.
                pageSwitching = true;

                boolean preventPageSwitch = false;

                // A hidden tab cannot be shown, so the target is moved to the nearest visible tab
                // in the direction of travel.
                if (tabLayout.getTabAt(position).view.getVisibility() != View.VISIBLE) {
                    int initTab = currentTab;

                    // Moving right searches upward from the requested position; moving left
                    // searches downward from just below it. If nothing visible is found the target
                    // stays the current page.
                    if (currentTab < position) {
                        // scrolling to the right
                        for (int i = position; i < tabLayout.getTabCount(); i++) {
                            if (tabLayout.getTabAt(i).view.getVisibility() == View.VISIBLE) {
                                initTab = i;
                                break;
                            }
                        }
                    } else {
                        // scrolling to the left
                        for (int i = position-1; i >= 0; i--) {
                            if (tabLayout.getTabAt(i).view.getVisibility() == View.VISIBLE) {
                                initTab = i;
                                break;
                            }
                        }
                    }

                    // With currentTab 1 and tabs 2 to 11 hidden, a swipe to 2 finds nothing and
                    // falls back to 1.
                    if (initTab == currentTab) {
                        position = currentTab;
                    } else {
                        // switch to initTab
                        position = initTab;
                    }

                    // no visible tab other than the current one was found
                    preventPageSwitch = position == currentTab;

                    // preventPageSwitch is true only when no other visible tab was found, and that
                    // tab is then selected again so the tab strip and pager return to it.
                    tabLayout.getTabAt(position).select();
                }

                // When the switch is refused, the host's filter tab layout is moved to its third
                // tab if it has more than two, and the selection handling stops here.
                if (preventPageSwitch) {
                    TabLayout filterLayout = host.getFilterTabLayout();
                    if (filterLayout != null && filterLayout.getTabCount() > 2) {
                        filterLayout.getTabAt(2).select();
                    }
                    return;
                }

                // clear the switching flag after 300ms
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        pageSwitching = false;
                    }
                }, 300);

                // Records the accepted page and starts its unlock timer; a repeat call for a page
                // whose timer is still pending is ignored by scheduleTabUnlock.
                switch (position) {
                    case 0:
                        currentTab = 0;
                        scheduleTabUnlock(currentTab);
                        break;
                    case 1:
                        currentTab = 1;
                        scheduleTabUnlock(currentTab);
                        break;
                    case 2:
                        currentTab = 2;
                        scheduleTabUnlock(currentTab);
                        break;
                    case 3:
                        currentTab = 3;
                        scheduleTabUnlock(currentTab);
                        break;
                    case 4:
                        currentTab = 4;
                        scheduleTabUnlock(currentTab);
                        break;
                    case 5:
                        currentTab = 5;
                        scheduleTabUnlock(currentTab);
                        break;
                    case 6:
                        currentTab = 6;
                        scheduleTabUnlock(currentTab);
                        break;
                    case 7:
                        currentTab = 7;
                        scheduleTabUnlock(currentTab);
                        break;
                    case 8:
                        currentTab = 8;
                        scheduleTabUnlock(currentTab);
                        break;
                    case 9:
                        currentTab = 9;
                        scheduleTabUnlock(currentTab);
                        break;
                    case 10:
                        currentTab = 10;
                        scheduleTabUnlock(currentTab);
                        break;
                    case 11:
                        currentTab = 11;
                        scheduleTabUnlock(currentTab);
                        break;
                }
            }
        });

        final FragmentActivity activity = this.getActivity();

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(NPFog.d(2131299630));

        // The adapter is built once around the shared set and kept for later view recreations, so
        // it keeps listening to the registry.
        if (!initialized) {
            listAdapter = new NetworkListAdapter(activity, comparison, this);
        }

        // listAdapter initialization
        listView = (ListView)rootView.findViewById(NPFog.d(2131299537));
        listView.setAdapter(listAdapter);

        summaryText = (TextView)rootView.findViewById(NPFog.d(2131298512));

        // Both states use the same colour, so the box tint does not change when checked.
        CheckBox selectAllBtn = (CheckBox)rootView.findViewById(NPFog.d(2131299379));
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked}, // checked
                new int[] { }  // unchecked
        };
        int[] colors = new int[] {
                ContextCompat.getColor(AppState.INSTANCE.getActivity(), 2131099833),
                ContextCompat.getColor(AppState.INSTANCE.getActivity(), 2131099833),
        };
        ColorStateList csl = new ColorStateList(states, colors);
        CompoundButtonCompat.setButtonTintList(selectAllBtn, csl);
        // Only changes made while the box is pressed select or deselect everything, so setChecked
        // calls from updateSelectionCount do not clear or fill the whole selection.
        selectAllBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                // react only to user taps
                if (btn.isPressed()) {
                    if (isChecked) {
                        selectAllItems();
                    } else {
                        deselectAllItems();
                    }
                }
            }
        });

        // Page 1 is selected at start, so the first comparison page opens instead of page 0.
        tabLayout.getTabAt(1).select();

        // setup items click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Each row's tag is expected to hold its CheckBox; a tag of another type makes the
                // cast fail and the click is dropped.
                Object o = parent.getItemAtPosition(position);

                CheckBox selectBtn = null;
                try {
                    selectBtn = (CheckBox)v.getTag();
                } catch (Exception ex) {
                    return;
                }

                // The box is flipped first and then clicked programmatically, so whatever click
                // handler the box carries runs as if the box itself had been tapped.
                if (selectBtn.isChecked()) {
                    selectBtn.setChecked(false);
                } else {
                    selectBtn.setChecked(true);
                }
                selectBtn.callOnClick();
            }
        });

        // Registering only once pairs with the single removal in onDestroy.
        if (!initialized) {
            // register listeners
            ListenerRegistry listenerRegistry = AppState.INSTANCE.getListenerRegistry();
            listenerRegistry.addDataListener(listAdapter);
            listenerRegistry.addTabListener(this);

            initialized = true;
        }

        // get plus link
        View vGetPlus = (LinearLayout)rootView.findViewById(NPFog.d(2131300049));
        // The upgrade link exists only in some layouts; its click picks one of two upgrade screens
        // from the activity's paywall setting and then closes the menu.
        if (vGetPlus != null) {
            vGetPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!AppState.INSTANCE.getActivity().isNewPayWall()) {
                        AppState.INSTANCE.getActivity().showGetPlus("Comparison_GetPlus");
                    } else {
                        AppState.INSTANCE.getActivity().showGetPlusWindow("viewGetPlusWin", "Comparison");
                    }

                    AppState.INSTANCE.getActivity().setMenuOpen(false);
                }
            });
        }

        if (rootView != null) {
            // The listener stays registered for the life of the view and runs on every layout
            // pass, but logs only when width or height changed.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int outerWidthA = rootView.getWidth();
                    int outerHeightA = rootView.getHeight();

                    if (lastWidth != outerWidthA || lastHeight != outerHeightA) {
                        AppState.INSTANCE.getActivity().log(null, "onGlobalLayout", rootView, 1, false);

                        lastWidth = outerWidthA;
                        lastHeight = outerHeightA;
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Removes the two listeners added in the first onCreateView.
     */
    @Override
    public void onDestroy() {
        // unregister listeners
        ListenerRegistry listenerRegistry = AppState.INSTANCE.getListenerRegistry();
        listenerRegistry.removeDataListener(listAdapter);
        listenerRegistry.removeTabListener(this);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public FloatingActionButton getFab() {
        return fab;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * Synchronized so reads match writes from setAtStart across threads.
     */
    public synchronized boolean isAtStart() {
        return atStart;
    }

    /**
     * Starts at most one pending unlock per page: a page whose flag is already false returns at
     * once, and an index outside 0 to 11 does nothing.
     */
    public void scheduleTabUnlock(int selectedTabId) {
        switch (selectedTabId) {
            case 0:
                if (tabLoaded0) {
                    tabLoaded0 = false;
                } else {
                    return;
                }
                break;
            case 1:
                if (tabLoaded1) {
                    tabLoaded1 = false;
                } else {
                    return;
                }
                break;
            case 2:
                if (tabLoaded2) {
                    tabLoaded2 = false;
                } else {
                    return;
                }
                break;
            case 3:
                if (tabLoaded3) {
                    tabLoaded3 = false;
                } else {
                    return;
                }
                break;
            case 4:
                if (tabLoaded4) {
                    tabLoaded4 = false;
                } else {
                    return;
                }
                break;
            case 5:
                if (tabLoaded5) {
                    tabLoaded5 = false;
                } else {
                    return;
                }
                break;
            case 6:
                if (tabLoaded6) {
                    tabLoaded6 = false;
                } else {
                    return;
                }
                break;
            case 7:
                if (tabLoaded7) {
                    tabLoaded7 = false;
                } else {
                    return;
                }
                break;
            case 8:
                if (tabLoaded8) {
                    tabLoaded8 = false;
                } else {
                    return;
                }
                break;
            case 9:
                if (tabLoaded9) {
                    tabLoaded9 = false;
                } else {
                    return;
                }
                break;
            case 10:
                if (tabLoaded10) {
                    tabLoaded10 = false;
                } else {
                    return;
                }
                break;
            case 11:
                if (tabLoaded11) {
                    tabLoaded11 = false;
                } else {
                    return;
                }
                break;
            // Out-of-range indexes leave every flag as it is and schedule nothing.
            default:
                return;
        }

        // A fresh Timer per call; it is cancelled after its single task runs, which lets its
        // thread end.
        final Timer timer = new Timer();
        TabUnlockTask task = new TabUnlockTask(selectedTabId, this) {
            @Override
            public void run() {
                super.run();
                timer.cancel();
            }
        };
        // The task starts 200 ms after scheduling and then waits, as long as needed, for the
        // activity to be ready.
        timer.schedule(task, 200);
    }

    public void setHost(ComparisonHost comparisonHost) {
        host = comparisonHost;
    }

    /**
     * Looks up the row index through the list adapter now, then scrolls 100 ms later, ignoring any
     * exception the scroll throws.
     */
    public void scrollToItem(String name) {
        int position = ((NetworkListAdapter) listView.getAdapter()).indexOfNetwork(name);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    listView.smoothScrollToPosition(position);
                } catch (Exception ex) {
                    // ignored
                }
            }
        }, 100);
    }

    public synchronized void setAtStart(boolean b) {
        atStart = b;
    }

    /**
     * Stores the count for setMode and hides the bottom bar when it is 0. It shows the bar only in
     * mode 1 with a positive count; in other modes a positive count leaves its visibility
     * unchanged.
     */
    public void updateBottomBar(int networksSelected) {
        boolean checked = networksSelected > 0;
        selectedCount = networksSelected;

        LinearLayout bottomPanel = getView().findViewById(NPFog.d(2131299543));
        if (!checked) {
            bottomPanel.setVisibility(View.GONE);
        }

        if (getMode() == 1 && checked) {
            bottomPanel.setVisibility(View.VISIBLE);
        }
    }
}
