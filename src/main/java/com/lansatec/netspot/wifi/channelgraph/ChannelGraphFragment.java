/*
 * Hosts a pager of graphs above a selectable list of access points, with a button that cycles how
 * the screen height is split between them. onCreateView builds one ChannelSelectedAccessPoints and
 * hands that same instance to every pager page and to the list adapter, so a selection made in the
 * list is what each graph draws. The adapter and this fragment are registered with the Scanner
 * once; the scanner reveals hidden tabs through update and is unregistered in onDestroy. Choosing
 * a page sets mCurrentGraphType and calls inThreadRefreshing, which allows one pending timer task
 * per graph type; that task waits until the activity reports every swipe finished, then refreshes
 * on the UI thread if its page is still current.
 */
package com.lansatec.netspot.wifi.channelgraph;

import android.content.res.ColorStateList;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.menu.discover.DiscoverMainFragment;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.scanner.GraphVisibleNotifier;
import com.lansatec.netspot.wifi.scanner.Scanner;
import app.graph.SeriesFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Graphs layout
 */
public class ChannelGraphFragment extends Fragment implements ChannelSelectedAccessPoints.OnSelectionAPInteractionListener, GraphVisibleNotifier {
    /**
     * Last measured size of rootView, compared by the global-layout listener. currentH starts at
     * -1000, which getHeight never returns, so the first layout pass always counts as a size
     * change and triggers updateBlur.
     */
    int currentW;
    int currentH = -1000;
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayoutBottom;
    private ListView mSelectableListView;
    private TabLayout mTabs;
    private ViewPager mViewPager;
    /**
     * Index of the page shown in the pager, 0 to 11; it is also the graph type passed to
     * inThreadRefreshing, because setupViewPager gives page n graph type n.
     */
    private int mCurrentGraphType = 0;
    private AccessPointsAdapterForGraph accessPointsAdapterForGraph;
    /**
     * Set after the first onCreateView so that a second view creation on the same fragment reuses
     * the existing adapter and does not register it with the scanner a second time.
     */
    private boolean alwaysConfiguredAdapter = false;
    /**
     * graphSwipe acts only while this is non-null, and onCreateView always sets it before any
     * swipe can arrive.
     */
    private Date graphSwipeLastTimeStamp;
    /**
     * True from a page selection until 300 ms later; graphSwipe ignores touches while it is set,
     * so one gesture cannot step through several pages.
     */
    private boolean swipeInProccess = false;
    /**
     * Layout mode last applied by animatedNewWeight: 0 splits graph and list 60/40, 1 gives the
     * list all height, 2 gives the graph all height. It starts at 0, so a first call with mode 0
     * changes nothing.
     */
    private int animatedNewWeightMode = 0;
    private TextView mSelectionCount;
    private DiscoverMainFragment mDiscoverMainFragment;
    private ChannelSelectedAccessPoints channelSelectedAccessPoints;
    /**
     * One gate per graph type: false while an UpdateGraphTask for that type is pending.
     * inThreadRefreshing refuses to schedule another task for a closed gate, and the task reopens
     * it on the UI thread when done.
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
     * True when the pager has no partial scroll offset; it is written and read only through the
     * synchronized accessors below.
     */
    private boolean viewPagerSwipeFinished = true;
    private FloatingActionButton mLockFAB;
    //To Avoid setting of AP selection Panel invisible if wrong orientation
    private int tempSelectedAPCount = 0;

    public View getRootView() {
        return rootView;
    }

    public void setDiscoverMainFragment(DiscoverMainFragment discoverMainFragment) {
        mDiscoverMainFragment = discoverMainFragment;
    }

    /**
     * Before onCreateView has created the fragment's own instance, this falls back to the
     * activity's instance and keeps it; after onCreateView it returns the instance shared with the
     * pager pages.
     */
    public ChannelSelectedAccessPoints getChannelSelectedAccessPoints() {
        if (channelSelectedAccessPoints == null)
            channelSelectedAccessPoints = AppState.INSTANCE.getActivity().getChannelSelectedAccessPoints();
        return channelSelectedAccessPoints;
    }

    public int getCurrentGraphType() {
        return mCurrentGraphType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.graph_content, container, false);
        /* Getting the current time */
        Calendar calendar2 = Calendar.getInstance();
        // Backdating by a day only makes the timestamp non-null before the first swipe, which is
        // what graphSwipe checks.
        calendar2.add(Calendar.DATE, -1);  // number of days
        graphSwipeLastTimeStamp = calendar2.getTime();
        mLockFAB = rootView.findViewById(R.id.fab_lock);
        mLockFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap moves the layout on to the next of the three height modes; see
                // changeAPHeightRate.
                changeAPHeightRate();
            }
        });
        // Must be created before setupViewPager, because every page is handed this instance there;
        // creating it later would leave the pages without the shared selection.
        channelSelectedAccessPoints = new ChannelSelectedAccessPoints();
        mViewPager = rootView.findViewById(R.id.viewpager);
        setupViewPager(mViewPager);
        mTabs = rootView.findViewById(R.id.fixture_tabs_graph);
        mTabs.setupWithViewPager(mViewPager);
        //hack to make some pages non selectable, making them invisible
        TabLayout.Tab temp = null;
        // Tabs from index 2 on start hidden, leaving only tabs 0 and 1; update() makes the ones
        // the scanner reports visible again.
        for (int i = 2; i < mTabs.getTabCount(); i++) {
            temp = mTabs.getTabAt(i);
            temp.view.setVisibility(View.GONE);
        }
        // Each override only calls super, so the tabs drive the pager exactly as the stock
        // ViewPagerOnTabSelectedListener does.
        mTabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Set first so that graphSwipe ignores touches while this page change is handled;
                // the delayed runnable below clears it.
                swipeInProccess = true;
                boolean someWrongTab = false;
                // A hidden tab cannot be shown, so the selection is moved to the nearest visible
                // tab in the swipe direction. Example: current page 1, pager lands on hidden tab
                // 2; tabs 2 to 11 are scanned forward and, if 5 is the first visible one, tab 5 is
                // selected. If none is visible, localCurrentGraphType stays at the current page.
                if (mTabs.getTabAt(position).view.getVisibility() != View.VISIBLE) {//if tab invisible
                    // nearest visible tab in the swipe direction, or the current one if there is none
                    int localCurrentGraphType = mCurrentGraphType;
                    if (mCurrentGraphType < position) {
                        int localCounter = position;
                        for (; localCounter < mTabs.getTabCount(); localCounter++) {
                            if (mTabs.getTabAt(localCounter).view.getVisibility() == View.VISIBLE) {
                                localCurrentGraphType = localCounter;
                                break;
                            }
                        }
                    } else {
                        // Going backwards the scan starts just below the landed position and runs
                        // down to tab 0, which is never hidden in this code, so a backward scan
                        // always finds a tab.
                        int localCounter = position - 1;
                        for (; localCounter >= 0; localCounter--) {
                            if (mTabs.getTabAt(localCounter).view.getVisibility() == View.VISIBLE) {
                                localCurrentGraphType = localCounter;
                                break;
                            }
                        }

                    }
                    position = localCurrentGraphType;
                    // Finding no visible tab means the only candidate is the page already shown;
                    // that case skips the refresh and switches the parent's tab instead.
                    if (localCurrentGraphType == mCurrentGraphType) {
                        someWrongTab = true;
                    }
                    // The tab listener moves the pager to this tab as well, so the pager does not
                    // stay on a hidden page.
                    mTabs.getTabAt(localCurrentGraphType).select();
                }
                if (!someWrongTab) {
                    // Keeps swipeInProccess set for 300 ms after the selection, giving the page
                    // change time to settle before graphSwipe acts again.
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    swipeInProccess = false;
                                }
                            },
                            300);
                    // Every case stores the position and schedules a refresh for it; a position
                    // outside 0 to 11 would leave mCurrentGraphType unchanged, but the adapter
                    // holds exactly twelve pages.
                    switch (position) {
                        case 0:
                            mCurrentGraphType = 0;
                            inThreadRefreshing(mCurrentGraphType);
                            break;
                        case 1:
                            mCurrentGraphType = 1;
                            inThreadRefreshing(mCurrentGraphType);
                            break;
                        case 2:
                            mCurrentGraphType = 2;
                            inThreadRefreshing(mCurrentGraphType);
                            break;
                        case 3:
                            mCurrentGraphType = 3;
                            inThreadRefreshing(mCurrentGraphType);
                            break;
                        case 4:
                            mCurrentGraphType = 4;
                            inThreadRefreshing(mCurrentGraphType);
                            break;
                        case 5:
                            mCurrentGraphType = 5;
                            inThreadRefreshing(mCurrentGraphType);
                            break;
                        case 6:
                            mCurrentGraphType = 6;
                            inThreadRefreshing(mCurrentGraphType);
                            break;
                        case 7:
                            mCurrentGraphType = 7;
                            inThreadRefreshing(mCurrentGraphType);
                            break;
                        case 8:
                            mCurrentGraphType = 8;
                            inThreadRefreshing(mCurrentGraphType);
                            break;
                        case 9:
                            mCurrentGraphType = 9;
                            inThreadRefreshing(mCurrentGraphType);
                            break;
                        case 10:
                            mCurrentGraphType = 10;
                            inThreadRefreshing(mCurrentGraphType);
                            break;
                        case 11:
                            mCurrentGraphType = 11;
                            inThreadRefreshing(mCurrentGraphType);
                            break;
                    }
                } else {
                    // Reached when no visible tab lies in the swipe direction; the parent's tab
                    // bar moves to its third tab if it has more than two. This needs
                    // setDiscoverMainFragment to have been called first.
                    TabLayout tabs = mDiscoverMainFragment.getTabs();
                    if (tabs != null) {
                        if (tabs.getTabCount() > 2) {
                            tabs.getTabAt(2).select();
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {
                // A pixel offset of 0 means the pager rests exactly on a page, so the swipe counts
                // as finished.
                setViewPagerSwipeFinished(positionOffsetPixels == 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        FragmentActivity context = getActivity();
        swipeRefreshLayoutBottom = (SwipeRefreshLayout) rootView.findViewById(R.id.graphRefreshBottom);
        // The adapter is built once per fragment instance; on a later view creation the existing
        // adapter is attached to the new ListView.
        if (!alwaysConfiguredAdapter) {
            accessPointsAdapterForGraph = new AccessPointsAdapterForGraph(context, channelSelectedAccessPoints, this);
        }
        mSelectableListView = (ListView) rootView.findViewById(R.id.accessPointsViewForGraph);
        mSelectableListView.setAdapter(accessPointsAdapterForGraph);
        mSelectionCount = (TextView) rootView.findViewById(R.id.selectionCount);
        CheckBox checkBoxSelection = rootView.findViewById(R.id.checkBoxSelection);

        // Both the checked and the default state map to the same silver, so the box keeps one tint
        // whatever its state.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{}  // unchecked
        };

        int[] colors = new int[]{
                ContextCompat.getColor(AppState.INSTANCE.getActivity(), R.color.custom_silver),
                ContextCompat.getColor(AppState.INSTANCE.getActivity(), R.color.custom_silver)
        };

        ColorStateList checkBoxTint = new ColorStateList(states, colors);

        CompoundButtonCompat.setButtonTintList(checkBoxSelection, checkBoxTint);
        checkBoxSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Prevents from calling in 2 times.
                if (compoundButton.isPressed()) {
                    // setChecked calls made by checkSelectedAP are not presses, so updating the
                    // box from code does not select or clear every access point again.
                    if (checked) {
                        SelectAllAP();

                    } else {
                        UnselectAllAP();
                    }
                }
            }
        });
        // Starts on tab 1; because the page listener is already attached, this selection runs
        // onPageSelected and schedules the first refresh for graph type 1.
        TabLayout.Tab temp2 = mTabs.getTabAt(1);
        temp2.select();
        mSelectableListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Object item = parent.getItemAtPosition(position);
                        CheckBox show_selected;
                        // The row's tag is expected to be its CheckBox; when the tag is some other
                        // type the cast throws and the click is ignored.
                        try {
                            show_selected = (CheckBox) view.getTag();
                        } catch (Exception e) {
                            return;
                        }


                        // The box is toggled and then its click listener is run, so tapping
                        // anywhere on the row has the same effect as tapping the box itself.
                        if (show_selected.isChecked()) {
                            show_selected.setChecked(false);
                        } else {
                            show_selected.setChecked(true);
                        }


                        show_selected.callOnClick();

                    }
                }
        );
        // Registration happens once, paired with the unregister calls in onDestroy.
        if (!alwaysConfiguredAdapter) {
            Scanner scanner = AppState.INSTANCE.getWifiController();
            scanner.register(accessPointsAdapterForGraph);
            scanner.registerGraph(this);
            alwaysConfiguredAdapter = true;
        }
        LinearLayout bottomSheetInstruction = (LinearLayout) rootView.findViewById(R.id.instruction);
        if (bottomSheetInstruction != null) {
            // The instruction panel is optional in the layout. A tap records a different analytics
            // event depending on isNewPayWall, then opens the subscription prompt.
            bottomSheetInstruction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!AppState.INSTANCE.getActivity().isNewPayWall()) {
                        AppState.INSTANCE.getActivity().logSimpleEvent("Comparison_GetPlus");
                    } else {
                        AppState.INSTANCE.getActivity().trackPromoView("viewGetPlusWin", "Comparison");
                    }
                    AppState.INSTANCE.getActivity().showSubscriptionPrompt(false);
                }
            });
        }
        if (rootView != null) {
            // Global layout callbacks fire on every layout pass; the size comparison limits
            // updateBlur to passes where the root view's width or height actually changed.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int w = rootView.getWidth();
                            int h = rootView.getHeight();
                            if (currentW != w || currentH != h) {
                                AppState.INSTANCE.getActivity().updateBlur(null, "onGlobalLayout", rootView, 1, false);

                                currentW = w;
                                currentH = h;
                            }
                        }
                    }
            );
        }
        return rootView;
    }

    /**
     * True for an empty list, or when the first visible child's top edge is at 0.
     */
    private boolean listIsAtTop(ListView listView) {
        if (listView.getChildCount() == 0) return true;
        return listView.getChildAt(0).getTop() == 0;
    }

    public TabLayout getTabs() {
        return mTabs;
    }

    /**
     * The row position is looked up now; the scroll is posted 100 ms later so the list can lay out
     * first, and any exception from the scroll is dropped.
     */
    public void setToRow(final String selectedWifiNetworkBSSID) {
        final int tempPosition = ((AccessPointsAdapterForGraph) mSelectableListView.getAdapter()).getPositionByBSSID(selectedWifiNetworkBSSID);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mSelectableListView.smoothScrollToPosition(tempPosition);
                } catch (Exception ignored) {
                }

            }
        }, 100);
    }

    public FloatingActionButton getLockFAB() {
        return mLockFAB;
    }

    /**
     * Returns to the 60/40 split; because animatedNewWeight skips a repeated mode, this does
     * nothing when mode 0 is already applied.
     */
    public void customUIhack() {
        animatedNewWeight(0);
    }

    /**
     * Picks the next mode from the graph area's current weight: weight 100 (graph only) goes to
     * mode 0, any other positive weight such as 60 goes to mode 1, and 0 (list only) goes to mode
     * 2, cycling 0, 1, 2, 0. The weights are the ones animatedNewWeight sets.
     */
    public void changeAPHeightRate() {
        RelativeLayout grapList = (RelativeLayout) getView().findViewById(R.id.graphList);
        if (grapList != null) {
            float currentWeight = ((LinearLayout.LayoutParams) grapList.getLayoutParams()).weight;
            if (currentWeight > 0) {
                if (currentWeight == 100) {
                    animatedNewWeight(0);
                } else {
                    animatedNewWeight(1);
                }
            } else {
                animatedNewWeight(2);

            }
        }
    }

    /**
     * A call repeating the last mode returns at once. The mode is stored before the view checks,
     * so a call made while the fragment has no view still counts as the applied mode.
     */
    public void animatedNewWeight(int mode) {
        if (animatedNewWeightMode != mode) {
            animatedNewWeightMode = mode;
        } else {
            return;
        }
        View currentView1 = getView();
        if (currentView1 == null) {
            return;
        }
        final FloatingActionButton fabLock = (FloatingActionButton) currentView1.findViewById(R.id.fab_lock);
        if (fabLock == null) {
            return;
        }
        // Both weights default to 0, so each case sets only the side that gets space: mode 1
        // leaves the graph at 0 and mode 2 leaves the list at 0.
        float newGraphListWeight = 0;
        float newAPSelectionPanel = 0;
        boolean hideOrientation = false;
        switch (mode) {
            case 0:
                fabLock.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_border_top_black_24dp, null));
                newGraphListWeight = 60;
                newAPSelectionPanel = 40;
                break;
            case 1:
                fabLock.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_border_bottom_black_24dp, null));
                newAPSelectionPanel = 100;
                hideOrientation = true;
                break;
            case 2:
                fabLock.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_border_horizontal_black_24dp, null));
                newGraphListWeight = 100;
                hideOrientation = false;
                break;
        }
        fabLock.bringToFront();

        final float newGraphListWeightTmp = newGraphListWeight;
        final float newAPSelectionPanelTmp = newAPSelectionPanel;
        RelativeLayout grapList = null;
        LinearLayout AptableList = null;
        LinearLayout accessPointsSelectionPanel = null;
        View currentView = getView();
        if (currentView != null) {
            grapList = (RelativeLayout) getView().findViewById(R.id.graphList);
            AptableList = (LinearLayout) getView().findViewById(R.id.networkList);
            accessPointsSelectionPanel = (LinearLayout) getView().findViewById(R.id.accessPointsSelectionPanel);
        }
        if (grapList == null || AptableList == null) return;
        // The selection panel is shown only in mode 1 (list only) and only when the last count
        // given to showSelectionPanel was above zero; in every other case it is hidden.
        accessPointsSelectionPanel.setVisibility((!hideOrientation || tempSelectedAPCount <= 0) ? View.GONE : View.VISIBLE);
        // The animation starts from the weights currently in the layout, so an interrupted change
        // continues from wherever it stopped.
        final float initialWeight1 = ((LinearLayout.LayoutParams) grapList.getLayoutParams()).weight;
        final float initialWeight2 = ((LinearLayout.LayoutParams) AptableList.getLayoutParams()).weight;

        final RelativeLayout finalGrapList = grapList;
        final LinearLayout finalAptableList = AptableList;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Linear interpolation truncated to a whole number. Example: going from mode 0 to
                // mode 1, the list moves from 40 to 100; at interpolatedTime 0.5 it is 40 + 60 *
                // 0.5 = 70 and the graph is 60 - 60 * 0.5 = 30.
                float weight1 = (int) (initialWeight1 + (newGraphListWeightTmp - initialWeight1) * interpolatedTime);
                float weight2 = (int) (initialWeight2 + (newAPSelectionPanelTmp - initialWeight2) * interpolatedTime);
                // Height 0 with a weight lets the parent LinearLayout share its height by the two
                // weights alone.
                LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, weight1);
                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, weight2);
                finalGrapList.setLayoutParams(param1);
                finalAptableList.setLayoutParams(param2);
            }
        };
        a.setDuration(100);
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the weights have settled, the parent re-evaluates what to show for the
                // current orientation.
                if (mDiscoverMainFragment != null) {
                    mDiscoverMainFragment.checkOrientationVisible(MiscUtils.getOrientation());
                }

            }
        });
        // The animation is started on the root view; applyTransformation runs as that view is
        // redrawn and rewrites the child layout params each frame.
        currentView.startAnimation(a);
    }

    @Override
    public void update(HashSet<String> visibleTabs) {
        for (String temp : visibleTabs) {
            int tabNomer = Integer.parseInt(temp);

            TabLayout.Tab temp3 = mTabs.getTabAt(tabNomer);
            temp3.view.setVisibility(View.VISIBLE);

        }
        AppState.INSTANCE.getActivity().updateBlur(null, "update", rootView, 1, false);
    }


    /**
     * Gate check: a type with a task already pending returns early, and any type outside 0 to 11
     * returns too. Otherwise the gate closes and a task is scheduled 200 ms out on a fresh Timer.
     */
    public void inThreadRefreshing(final int localCurrentGraphType) {
        switch (localCurrentGraphType) {
            case 0:
                if (mCurrentGraphType0Finished) {
                    mCurrentGraphType0Finished = false;
                } else {
                    return;
                }
                break;
            case 1:
                if (mCurrentGraphType1Finished) {
                    mCurrentGraphType1Finished = false;
                } else {
                    return;
                }
                break;
            case 2:
                if (mCurrentGraphType2Finished) {
                    mCurrentGraphType2Finished = false;
                } else {
                    return;
                }
                break;
            case 3:
                if (mCurrentGraphType3Finished) {
                    mCurrentGraphType3Finished = false;
                } else {
                    return;
                }
                break;
            case 4:
                if (mCurrentGraphType4Finished) {
                    mCurrentGraphType4Finished = false;
                } else {
                    return;
                }
                break;
            case 5:
                if (mCurrentGraphType5Finished) {
                    mCurrentGraphType5Finished = false;
                } else {
                    return;
                }
                break;
            case 6:
                if (mCurrentGraphType6Finished) {
                    mCurrentGraphType6Finished = false;
                } else {
                    return;
                }
                break;
            case 7:
                if (mCurrentGraphType7Finished) {
                    mCurrentGraphType7Finished = false;
                } else {
                    return;
                }
                break;
            case 8:
                if (mCurrentGraphType8Finished) {
                    mCurrentGraphType8Finished = false;
                } else {
                    return;
                }
                break;
            case 9:
                if (mCurrentGraphType9Finished) {
                    mCurrentGraphType9Finished = false;
                } else {
                    return;
                }
                break;
            case 10:
                if (mCurrentGraphType10Finished) {
                    mCurrentGraphType10Finished = false;
                } else {
                    return;
                }
                break;
            case 11:
                if (mCurrentGraphType11Finished) {
                    mCurrentGraphType11Finished = false;
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        final Timer timer = new Timer();
        // The task cancels its own Timer after running, which ends that timer's thread, so each
        // call uses one short-lived thread.
        UpdateGraphTask updateGraphTask = new UpdateGraphTask(localCurrentGraphType, this) {
            @Override
            public void run() {
                super.run();
                timer.cancel();
            }
        };
        timer.schedule(updateGraphTask, 200);
    }

    /**
     * Synchronized so writes from the page listener and reads from any thread see the same value.
     */
    public synchronized boolean getViewPagerSwipeFinished() {
        return viewPagerSwipeFinished;
    }

    public synchronized void setViewPagerSwipeFinished(boolean flag) {
        viewPagerSwipeFinished = flag;
    }

    /**
     * Returns the same field as getCurrentGraphType.
     */
    public int getGraphType() {
        return mCurrentGraphType;
    }

    public int getAnimatedNewWeightMode() {
        return animatedNewWeightMode;
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Page 0 is a SeriesFragment with setMaxPoints(0); pages 1 to 11 are ChannelGraphFragmentInner
     * instances whose graph type equals their page index, which keeps mCurrentGraphType and page
     * positions interchangeable. Every page shares channelSelectedAccessPoints.
     */
    private void setupViewPager(ViewPager viewPager) {
        Adapter adapter = new Adapter(getChildFragmentManager());
        adapter.addFragment(new SeriesFragment(), getString(R.string.string_2131820840));
        ((SeriesFragment) adapter.getItem(0)).setDataSet(channelSelectedAccessPoints);
        ((SeriesFragment) adapter.getItem(0)).setMaxPoints(0);
        adapter.addFragment(new ChannelGraphFragmentInner(), getString(R.string.graph_name_24));
        ((ChannelGraphFragmentInner) adapter.getItem(1)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner) adapter.getItem(1)).setGraphType(1);
        adapter.addFragment(new ChannelGraphFragmentInner(), getString(R.string.graph_name_5_36_64));
        ((ChannelGraphFragmentInner) adapter.getItem(2)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner) adapter.getItem(2)).setGraphType(2);
        adapter.addFragment(new ChannelGraphFragmentInner(), getString(R.string.graph_name_5_100_144));
        ((ChannelGraphFragmentInner) adapter.getItem(3)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner) adapter.getItem(3)).setGraphType(3);
        adapter.addFragment(new ChannelGraphFragmentInner(), getString(R.string.graph_name_5_149_165));
        ((ChannelGraphFragmentInner) adapter.getItem(4)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner) adapter.getItem(4)).setGraphType(4);
        adapter.addFragment(new ChannelGraphFragmentInner(), getString(R.string.graph_name_6_1_29));
        ((ChannelGraphFragmentInner) adapter.getItem(5)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner) adapter.getItem(5)).setGraphType(5);
        adapter.addFragment(new ChannelGraphFragmentInner(), getString(R.string.graph_name_6_33_61));
        ((ChannelGraphFragmentInner) adapter.getItem(6)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner) adapter.getItem(6)).setGraphType(6);
        adapter.addFragment(new ChannelGraphFragmentInner(), getString(R.string.graph_name_6_65_93));
        ((ChannelGraphFragmentInner) adapter.getItem(7)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner) adapter.getItem(7)).setGraphType(7);
        adapter.addFragment(new ChannelGraphFragmentInner(), getString(R.string.graph_name_6_97_125));
        ((ChannelGraphFragmentInner) adapter.getItem(8)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner) adapter.getItem(8)).setGraphType(8);
        adapter.addFragment(new ChannelGraphFragmentInner(), getString(R.string.graph_name_6_129_157));
        ((ChannelGraphFragmentInner) adapter.getItem(9)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner) adapter.getItem(9)).setGraphType(9);
        adapter.addFragment(new ChannelGraphFragmentInner(), getString(R.string.graph_name_6_161_189));
        ((ChannelGraphFragmentInner) adapter.getItem(10)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner) adapter.getItem(10)).setGraphType(10);
        adapter.addFragment(new ChannelGraphFragmentInner(), getString(R.string.graph_name_6_193_229));
        ((ChannelGraphFragmentInner) adapter.getItem(11)).setChannelSelectedAccessPoints(channelSelectedAccessPoints);
        ((ChannelGraphFragmentInner) adapter.getItem(11)).setGraphType(11);
        // The adapter is attached only after all twelve pages are added and configured, so the
        // pager sees the full page count from the start.
        viewPager.setAdapter(adapter);
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayoutBottom;
    }

    /**
     * Asks the scanner to push fresh data to its notifiers; byUser is passed through and this
     * class's name identifies where the request came from.
     */
    private void refresh(boolean byUser) {
        AppState.INSTANCE.getWifiController().updateNotifiersFromGraph(byUser, false, this.getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Undoes both registrations made on the first onCreateView before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        Scanner scanner = AppState.INSTANCE.getWifiController();
        scanner.unregister(accessPointsAdapterForGraph);
        scanner.unregisterGraph(this);
        super.onDestroy();
    }

    /**
     * Inner class which is responsible for refreshing the list of visible Access Points.
     */
    private class ListViewOnRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            // A pull-to-refresh counts as a user-initiated refresh.
            refresh(true);
        }
    }

    /**
     * Keeps fragments and titles in two lists indexed by page position; addFragment appends to
     * both, so they stay the same length. getItem returns the stored instance, which is why
     * setupViewPager can configure a page through getItem right after adding it.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        Adapter(FragmentManager fm) {
            super(fm);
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
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Runs on the Timer thread, then hands its result to the UI thread. The fields hold the graph
     * type it was scheduled for; the refresh decision compares that type with the outer fragment's
     * mCurrentGraphType.
     */
    class UpdateGraphTask extends TimerTask {
        private int localCurrentGraphType;
        private ChannelGraphFragment mChannelGraphFragment;

        public UpdateGraphTask(int graphType,
                               ChannelGraphFragment channelGraphFragment) {
            localCurrentGraphType = graphType;
            mChannelGraphFragment = channelGraphFragment;
        }

        @Override
        public void run() {
            // Polls every 10 ms and blocks the timer thread until the activity reports that no
            // swipe is in progress; an interrupt only prints a trace and polling continues.
            while (!AppState.INSTANCE.getActivity().isAllSwipeFinished()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
            AppState.INSTANCE.getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Re-checked on the UI thread because a new swipe or page change can
                            // start between the poll and this runnable. Example: quick swipes 1,
                            // 2, 3 leave the task for type 2 seeing mCurrentGraphType 3, so it
                            // skips the refresh.
                            if (AppState.INSTANCE.getActivity().isAllSwipeFinished() &&
                                    localCurrentGraphType == mCurrentGraphType) {
                                refresh(true);
                            }
                            // The gate is reopened whether or not a refresh happened, so a later
                            // selection of this type can schedule again.
                            switch (localCurrentGraphType) {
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
                            }
                        }
                    }
            );
        }
    }

    /**
     * Touches do nothing before onCreateView or within 300 ms of a page selection. A touch on the
     * right half moves one page forward, the left half one back; with a screen width of 1080, rawX
     * 700 is at least 540 and goes forward. ViewPager clamps positions below 0 or past the last
     * page.
     */
    public void graphSwipe(MotionEvent event) {

        if (graphSwipeLastTimeStamp != null) {
            Date date2 = Calendar.getInstance().getTime();
            if (swipeInProccess) return;
            Point point = MiscUtils.getScreenSize();
            graphSwipeLastTimeStamp = Calendar.getInstance().getTime();
            if (event.getRawX() >= point.x / 2) {
                mViewPager.setCurrentItem(mCurrentGraphType + 1);
            } else {
                mViewPager.setCurrentItem(mCurrentGraphType - 1);
            }
            // The refresh is scheduled under type 0's gate whatever page is now shown, so its task
            // refreshes only if page 0 is current; the page change itself schedules a refresh for
            // the new type through onPageSelected.
            inThreadRefreshing(0);
        }
    }

    /**
     * Walks every row of the list adapter and removes its BSSID from the shared selection, passing
     * the colour already stored for that BSSID; a colour of 0 is treated as none assigned and a
     * fresh one is taken from nextColor. Listeners are notified once at the end, as a non-user
     * refresh.
     */
    public void UnselectAllAP() {

        WiFiDetail accessPoint;
        int numberOfObject = mSelectableListView.getAdapter().getCount();
        int colorId;
        for (int j = 0; j < numberOfObject; j++) {
            accessPoint = (WiFiDetail) this.mSelectableListView.getAdapter().getItem(j);
            colorId = MiscUtils.getIntByName(channelSelectedAccessPoints, accessPoint.getBSSID());
            if (colorId == 0) {
                colorId = MiscUtils.nextColor();
            }
            channelSelectedAccessPoints.removeAccessPoint(accessPoint.getBSSID(), colorId);
        }
        AppState.INSTANCE.getWifiController().updateNotifiersFromGraph(false, false, this.getClass().getName());
    }

    /**
     * Same walk as UnselectAllAP but adds each BSSID with its stored or newly picked colour, then
     * notifies listeners once as a non-user refresh.
     */
    public void SelectAllAP() {

        WiFiDetail accessPoint;
        int numberOfObject = mSelectableListView.getAdapter().getCount();
        int colorId;
        for (int j = 0; j < numberOfObject; j++) {
            accessPoint = (WiFiDetail) this.mSelectableListView.getAdapter().getItem(j);
            colorId = MiscUtils.getIntByName(channelSelectedAccessPoints, accessPoint.getBSSID());

            if (colorId == 0) {
                colorId = MiscUtils.nextColor();
            }
            channelSelectedAccessPoints.addAccessPoint(accessPoint.getBSSID(), colorId, true);
        }
        AppState.INSTANCE.getWifiController().updateNotifiersFromGraph(false, false, this.getClass().getName());
    }

    @Override
    public void OnSelectionAPInteraction() {
    }

    /**
     * Stores the count for animatedNewWeight, then hides the panel when the count is zero or less.
     * A positive count shows it only in mode 1; in modes 0 and 2 a positive count leaves the
     * current visibility as it is.
     */
    public void showSelectionPanel(int APCount) {
        boolean showSelectionPanel = false;
        if (APCount > 0) {
            showSelectionPanel = true;
        }
        tempSelectedAPCount = APCount;
        LinearLayout accessPointsSelectionPanel = (LinearLayout) getView().findViewById(R.id.accessPointsSelectionPanel);
        if (!showSelectionPanel) {
            accessPointsSelectionPanel.setVisibility(View.GONE);
        }
        if (getAnimatedNewWeightMode() == 1 && showSelectionPanel) {
            accessPointsSelectionPanel.setVisibility(View.VISIBLE);
        }
    }

    public void checkSelectedAP() {
        // Holds the selection set's monitor while counting, so code synchronizing on the same
        // object cannot change it mid-count.
        synchronized (channelSelectedAccessPoints) {
            WiFiDetail accessPoint;
            int numberOfObject = mSelectableListView.getAdapter().getCount();

            int selected = 0;
            // Counts list rows whose BSSID appears among the checked entries, comparing every row
            // against every checked entry.
            for (int k = 0; k < numberOfObject; k++) {
                accessPoint = (WiFiDetail) this.mSelectableListView.getAdapter().getItem(k);

                for (ChannelSelectedAccessPoints.SelectedAccessPoints tempAccessPoint : channelSelectedAccessPoints.getCheckedBSSID()) {
                    if (tempAccessPoint.getBSSID().equals(accessPoint.getBSSID())) {
                        selected++;
                    }
                }

            }

            CheckBox checkBoxSelection = getView().findViewById(R.id.checkBoxSelection);
            // The box is checked when every row is selected and cleared when none is; a partial
            // selection leaves it as it was. An empty list gives 0 of 0, which takes the first
            // branch and checks the box.
            if (selected == numberOfObject) {
                checkBoxSelection.setChecked(true);
            } else if (selected == 0) {
                checkBoxSelection.setChecked(false);
            }

            // Example: 3 of 5 rows selected shows "3/5" followed by the selected label.
            mSelectionCount.setText(selected + "/" + numberOfObject + " " + AppState.INSTANCE.getActivity().getResources().getText(R.string.selected));
        }
    }
}
