/*
 * Runs the start screen: a scroll view with a short recent-maps list, speed-test result cards,
 * promo banners and links that open help pages. onViewCreated sets ready to false and schedules a
 * delayed speed-result load. That load either shows a given result, starts a background results
 * loader, or calls initAdapter, which builds the MapAdapter on the UI thread, registers it and
 * this fragment with MapLoader, and sets ready back to true. MapLoader then calls onMapListUpdate,
 * which hides the loading overlay, refreshes the site count and attaches the adapter. The start
 * actions share the ready and busy flags, so a tap is ignored until the screen is ready and until
 * onHiddenChanged clears busy when the screen returns.
 */
package com.lansatec.netspot;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.map.list.MapAdapter;
import com.lansatec.netspot.menu.maplist.MapListFragment;
import com.lansatec.netspot.menu.maplist.ProjectsSortBy;

import com.lansatec.netspot.core.map.Map;

import app.dialog.Labeled;

import com.lansatec.netspot.core.map.maploader.MapLoader;

import com.lansatec.netspot.util.DesktopAD;
import com.lansatec.netspot.util.DatabaseManager;

import app.resources.ColorIds;
import resources.LayoutIds;
import resources.MenuIds;
import resources.StringIds;
import app.resources.ViewIds;

import speedtest.ResultsAdapter;
import speedtest.SpeedTester;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Listens to MapLoader list updates and serves as the MapAdapter's item listener; the filter
 * callback accepts every query.
 */
public class StartFragment extends Fragment implements
        MiscUtils.Filter,
        MapAdapter.OnMapItemActionListener,
        MapLoader.MapListUpdateListener,
        Labeled {

    /**
     * False from onViewCreated until initAdapter runs; while false, start actions return early,
     * menu taps are not consumed and banner clicks are only logged.
     */
    private boolean ready = true;
    /**
     * Set by a start action just before it navigates away, and cleared in onHiddenChanged when
     * this screen is shown again; it stops a second tap from opening another screen meanwhile.
     */
    private boolean busy = false;
    /**
     * Stored and returned as given; the source strings passed to the getter and setter are not
     * read.
     */
    private Map currentItem;
    /**
     * Built once by initAdapter and reused after that.
     */
    MapAdapter adapter;
    private RecyclerView recyclerView;
    private NestedScrollView scrollView;

    /**
     * Last value passed to showSpeedResult, reapplied when the screen is shown again so the cards
     * keep their result.
     */
    private SpeedTester.SpeedResult speedResult;



    /**
     * Builds the link text as the first string, a space, then the second string, and styles only
     * the first string as a link.
     */
    private void setupFeaturesLink() {

        TextView su = (TextView) getView().findViewById(ViewIds.r9);
        if (su == null) {
            return;
        }

        String a = (String) getResources().getText(StringIds.G0);
        String b = getResources().getText(StringIds.G0) + " " + getResources().getText(StringIds.H0);
        // b starts with a, so indexOf returns 0 and b is rebuilt unchanged; e.g. a = "Get" and b =
        // "Get more" gives start_b 0, substring(3) = " more", so b is again "Get more".
        int start_b = b.indexOf(a);
        b = a + b.substring(start_b + a.length(), b.length());
        Spannable spanText = null;
        int text_color = MiscUtils.getThemeColor(android.R.attr.textColorPrimary);
        spanText = new SpannableString(b);
        // Both spans cover only characters 0 to a.length(), so only the leading phrase gets the
        // primary text color and underline; the trailing text keeps its default style.
        spanText.setSpan(new ForegroundColorSpan(text_color), 0, a.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new UnderlineSpan(), 0, a.length(), 0);


        su.setText(spanText, TextView.BufferType.SPANNABLE);

        // A tap anywhere on the text opens the page, not just the underlined part.
        su.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity on a fragment that is no longer attached throws
                // IllegalStateException, so a tap that lands after detaching is dropped.
                if (!isAdded()) {
                    return;
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/features.html?utm_source=android_app&utm_medium=start_screen&utm_campaign=android_app_start_screen_desktop&utm_id=android_app_start_screen_desktop"));
                // With no app to handle the link, the tap does nothing; a SecurityException is
                // only printed.
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException anfe) {
                } catch (java.lang.SecurityException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * Looks the overlay up through scrollView, so onCreateView must have run; initAdapter shows it
     * and the first list update hides it.
     */
    private void setOverlayVisible(boolean visible) {
        RelativeLayout section = scrollView.findViewById(ViewIds.r4);

        if (section != null) {
            section.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the banner and its skip link only when the stored start-banner setting is 0; the skip
     * link stores 0, so the banner stays hidden on later views.
     */
    private void hideBanner() {
        if (AppState.INSTANCE.getSettings().getStartBanner() == 0) {
            getView().findViewById(ViewIds.q6).setVisibility(View.GONE);
            getView().findViewById(ViewIds.Z).setVisibility(View.GONE);
        }
    }


    private void logEvent(String event) {
    }

    private void logBlocked(String event) {
    }



    /**
     * Returns early while the fragment is not visible, so the layout listener or a later call must
     * apply it once the screen shows.
     */
    private void configureList(MapAdapter adapter, Context context) {

        if (!isVisible()) {
            return;
        }

        int type = MiscUtils.getOrientation();

        MainActivity activity = AppState.INSTANCE.getActivity();
        // Rows shown in the compact list: 4 on a Chromebook, in tablet mode or when the
        // orientation value is 2, otherwise 3.
        int limit = activity.isChromebook() || activity.isTabletMode() || type == 2 ? 4 : 3;

        RecyclerView.LayoutManager Manager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(Manager);
        adapter.setLimit(limit);
        adapter.notifyDataSetChanged();

        // Orientation 2 shows the side card and hides the top card; any other value does the
        // opposite, so one speed card is visible at a time.
        LinearLayout cardOne = (LinearLayout) getView().findViewById(ViewIds.w9);
        if (cardOne != null) {
            cardOne.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
        }

        // Настройка второго блока (card two)
        LinearLayout cardTwo = (LinearLayout) getView().findViewById(ViewIds.u9);
        if (cardTwo != null) {
            cardTwo.setVisibility(type == 2 ? View.GONE : View.VISIBLE);
        }

        LinearLayout speedView = (LinearLayout) getView().findViewById(ViewIds.v9);
        if (speedView != null) {
            // Width is 0 so the weight alone sets the width: 0.55 of the row when the orientation
            // value is 2, the full row otherwise.
            LinearLayout.LayoutParams speedParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    (type == 2) ? 0.55f : 1f
            );
            speedView.setLayoutParams(speedParams);
        }

        // Runs after setLimit because updateSiteCount compares the list size with the new limit.
        updateSiteCount();
        updateSaleBanners();

        LinearLayout offerWallBannerArea = (LinearLayout) getView().findViewById(ViewIds.la);
        if (offerWallBannerArea != null) {
            offerWallBannerArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap toggles the log text view only while the activity reports
                    // isMapVisible2 as true; otherwise it does nothing.
                    if (AppState.INSTANCE.getActivity().isMapVisible2()) {

                        // toggles the log view
                        TextView tv = (TextView) getView().findViewById(ViewIds.C1);
                        if (tv != null) {
                            if (tv.getVisibility() == View.VISIBLE) {
                                tv.setVisibility(View.GONE);
                            } else {
                                tv.setVisibility(View.VISIBLE);
                            }

                        }

                    }
                }
            });
        }
      }

      /**
       * Waits for a layout pass in which the list already has an adapter, then configures it and
       * removes itself; passes before the adapter is attached leave the listener in place for the
       * next pass.
       */
      private void setupLayoutListener() {
          if (recyclerView != null) {
              ViewTreeObserver vto = recyclerView.getViewTreeObserver();
              vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                  @Override
                  public void onGlobalLayout() {


                      if (recyclerView.getAdapter() != null) {

                          configureList((MapAdapter) recyclerView.getAdapter(), getContext());

                          // configureList skips its notify when the fragment is not visible, so
                          // this refresh still runs in that case.
                          recyclerView.getAdapter().notifyDataSetChanged();

                          recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                      }


                  }
              });

          }
      }

    /**
     * The label reads the text, a bullet and the list size, and appears only when the size is at
     * least the limit: with limit 3 it shows at size 3 but not at size 2. Tapping it opens the
     * full map list.
     */
    private void updateSiteCount() {
        View view = getView();
        TextView s6 = view != null ? (TextView) view.findViewById(ViewIds.s6) : null;
        if (s6 != null) {
            s6.setText( getResources().getText(StringIds.F4) + " • " + adapter.getListSize());
            s6.setVisibility(adapter.getLimit() - 1 < adapter.getListSize() ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Fills the result line of one speed card with the date and download speed in Mbps; a null
     * result empties and hides it.
     */
    private void showSpeedInView(SpeedTester.SpeedResult result, View view) {
        TextView speedTestResult = (TextView) view.findViewById(ViewIds.b9);

        if (speedTestResult == null) {
            return;
        }

        if (result != null) {
            speedTestResult.setText(ResultsAdapter.formatDate(result) + ": " + ResultsAdapter.formatSpeed(result) + " Mbps ↓");
        } else {
            speedTestResult.setText("");
        }

        speedTestResult.setVisibility(result != null ? View.VISIBLE : View.GONE);
    }

    /**
     * None of the parameters are read; each update refreshes the site count, hides the loading
     * overlay and sets the adapter on the list again.
     */
    @Override
    public void onMapListUpdate(String method, boolean silent, MapLoader.MapListUpdateListener listener, boolean saveToCache, String bssid) {

        AppState state = AppState.INSTANCE;

        // No view work once the activity is finishing.
        if (state.getActivity().isFinishing()) {
            return;
        }

        if (adapter != null) {
            updateSiteCount();
        }

        setOverlayVisible(false);
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
        // Clears the flag that onViewCreated set.
        state.getActivity().setCalibrationDirty(false);
    }

    /**
     * Both speed cards hold a text view with the same id, so the coupon text is written into each
     * one.
     */
    public void updateSaleBanners() {


        if (isVisible()) {

            LinearLayout top = (LinearLayout) scrollView.findViewById(ViewIds.u9);
            LinearLayout side = (LinearLayout) scrollView.findViewById(ViewIds.w9);
            TextView textView1 = top.findViewById(ViewIds.F1);
            TextView textView2 = side.findViewById(ViewIds.F1);

            AppState state = AppState.INSTANCE;
            DesktopAD.DesktopADCoupon dataManager = state.getActivity().getDesktopADCoupon();
            if (dataManager != null) {
                // puts the current discount into the text template
                String default_explanation = ((String) state.getActivity().getResources().getText(StringIds.A0))
                        .replaceAll("50", String.valueOf(dataManager.sale));

                if (textView1 != null) {
                    textView1.setText(default_explanation);
                }
                if (textView2 != null) {
                    textView2.setText(default_explanation);
                }
            }

            // With no coupon the text views are hidden but keep whatever text they had.
            if (textView1 != null) {
                textView1.setVisibility(dataManager != null ? View.VISIBLE : View.GONE);
            }

            if (textView2 != null) {
                textView2.setVisibility(dataManager != null ? View.VISIBLE : View.GONE);
            }
        }

    }

    /**
     * Shows or hides the upgrade panel; forceView overrides every condition, so forceHide and
     * forceView both true still shows it.
     */
    public void updatePlusWindow(boolean forceHide, boolean forceView) {

        if (!isVisible()) {
            return;
        }

        View view = getView();

        if (view == null) {
            return;
        }

        RelativeLayout upgradeTwo = (RelativeLayout) view.findViewById(ViewIds.y7);

        AppState state = AppState.INSTANCE;
        // When isNotMdm is false the panel is always hidden and nothing else is set up.
        if (!state.getActivity().isNotMdm()) {
            upgradeTwo.setVisibility(View.GONE);
            return;
        }

        if (upgradeTwo != null) {
            // Shown only with no subscription, no scan, no forceHide and no running map task.
            boolean show = !state.getActivity().checkSubscription()
                    && !state.getActivity().isScanning()
                    && !forceHide
                    && !state.getActivity().getMapActiveTaskExecuting();

            LinearLayout upgradeTwoHorizontal = (LinearLayout) getView().findViewById(ViewIds.z7);
            if (upgradeTwoHorizontal != null) {
                // The horizontal variant is shown only in tablet mode or on a Chromebook.
                upgradeTwoHorizontal.setVisibility(state.getActivity().isTabletMode()
                                                   || state.getActivity().isChromebook() ? View.VISIBLE : View.GONE);
            }

            upgradeTwo.setVisibility(show || forceView ? View.VISIBLE : View.GONE);



            // The click listener is set again on every call; a tap records the promo view before
            // opening the subscription prompt.
            upgradeTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppState state = AppState.INSTANCE;
                    state.getActivity().trackPromoView("viewGetPlusWin", "StartWindow");
                    state.getActivity().showSubscriptionPrompt(false);
                }
            });
        }
    }

    /**
     * A newline goes in before each entry so every entry starts on its own line after the existing
     * text; does nothing while there is no view.
     */
    public void appendLog(String string) {
        View view = getView();
        TextView tv = view != null ? (TextView) view.findViewById(ViewIds.C1) : null;
        if (tv != null) {
            tv.append("\n");
            tv.append(string);
        }
    }

    public Map getCurrentItem(String source) {
        return currentItem;
    }

    public MapAdapter getAdapter() {
        return adapter;
    }

    /**
     * Works on a copy so sorting never reorders the caller's list; every element must be a Map and
     * filterQuery must not be null.
     */
    public List filterAndSort(List networks, ProjectsSortBy projectSortBy, String filterQuery, String ezxIp) {
        List copy = new ArrayList(networks);
        List result = null;

        // A non-blank query keeps names that contain it, both lowercased and trimmed; e.g. query "
        // Off " matches "office 2" and then the matches are sorted.
        if (filterQuery.trim().length() > 0) {
            result = new ArrayList();
            for (int i = 0; i < copy.size(); i++) {
                String value = ((Map) copy.get(i)).getName().toLowerCase().trim();
                if (value.contains(filterQuery.toLowerCase().trim())) {
                    result.add(((Map) copy.get(i)));
                }
            }
            Collections.sort(result, projectSortBy.comparator());
            return result;
        }

        // A blank query sorts every item; if the sort throws ConcurrentModificationException the
        // copy is returned in whatever order it was left.
        try {
            Collections.sort(copy, projectSortBy.comparator());
        } catch (ConcurrentModificationException e) {
        }
        return copy;
    }

    @Override
    public boolean accept(String filterQuery) {
        return true;
    }


    public boolean isBusy() {
        return busy;
    }

    /**
     * The Handler binds to the calling thread's looper, so this must be called from a looper
     * thread such as the UI thread; the page opens about 100 ms later.
     */
    public void openHelpPage() {
        android.os.Handler handler = new android.os.Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, since the fragment can detach during the delay.
                if (!isAdded()) {
                    return;
                }
                Intent i = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://www.vendor.example/help/wifi-site-survey-on-android/?utm_source=android&utm_medium=app&utm_campaign=start"));
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException anfe) {
                } catch (java.lang.SecurityException e) {
                    e.printStackTrace();
                }
            }

        };
        handler.postDelayed(r, 100);
    }

    public void setCurrentItem(Map currentItem, String source) {
        this.currentItem = currentItem;
    }

    public void setBusy(boolean busy, String source) {
        this.busy = busy;
    }


    /**
     * Refreshes toolbar, navigation state and tablet padding each time the screen appears, and
     * adds the one-shot layout listener so the list is configured after the next layout. Called
     * from onViewCreated, from onHiddenChanged when shown and from onConfigurationChanged while
     * visible.
     */
    public void resumeScreen() {
        AppState state = AppState.INSTANCE;

        state.getActivity().setToolbarTitle(state.getActivity().updateEmptyStateText(), false, "setVisibility");

        state.getActivity().showExpandedToolbar(state.getActivity().getSourceName(this, 2), state.getActivity().updateScrollingState(), true, null);

        state.getActivity().setNavigationState(false, "setVisibility");

        setupLayoutListener();

        state.getActivity().updateWindowPaddingForTablet(scrollView);

        // The first tab is selected only when isNotMdm is true.
        if (state.getActivity().isNotMdm()) {
            state.getActivity().setSelectedTab(0);
        }
    }


    @Override
    public void onItemAction(Map project, boolean value, boolean longPressed) {

    }

    /**
     * Guards run in order: not ready, any premium feature or a running map task return silently;
     * busy is logged as blocked. Busy is set before the discover screen opens so repeated taps
     * stop here.
     */
    public void startDiscover() {
        if (!ready) {
            return;
        }
        AppState state = AppState.INSTANCE;
        if (state.getActivity().hasAnyPremiumFeature() || state.getActivity().getMapActiveTaskExecuting()) {
            return;
        }
        if (isBusy()) {
            logBlocked("startDiscover");
            return;
        }
        setBusy(true, "startDiscover");
        state.getActivity().logSimpleEvent("start_inspector");
        state.getActivity().showDiscoverFragment();
    }

    /**
     * Same guards as startDiscover, then opens the map list.
     */
    public void startMapList() {
        if (!ready) {
            return;
        }
        AppState state = AppState.INSTANCE;
        if (state.getActivity().hasAnyPremiumFeature() || state.getActivity().getMapActiveTaskExecuting()) {
            return;
        }
        if (isBusy()) {
            logBlocked("startMapList");
            return;
        }
        setBusy(true, "startMapList");
        state.getActivity().showMapListFragment(false, "startFragment");
    }

    /**
     * Same guards as startDiscover; the text argument is not read.
     */
    public void startSpeedTest(String text) {
        if (!ready) {
            return;
        }
        AppState state = AppState.INSTANCE;
        if (state.getActivity().hasAnyPremiumFeature() || state.getActivity().getMapActiveTaskExecuting()) {
            return;
        }
        if (isBusy()) {
            logBlocked("startSpeedTest");
            return;
        }
        setBusy(true, "startSpeedTest");
        state.getActivity().openSpeedTest(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The toolbar shadow is hidden on every change; alerts and the screen state are refreshed
        // only while visible.
        super.onConfigurationChanged(newConfig);
        AppState state = AppState.INSTANCE;
        state.getActivity().hideToolbarShadow();
        if (isVisible()) {
            state.getActivity().updateAllAlerts("StartFragment");
        }
        if (isVisible()) {
            resumeScreen();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives activity recreation, so fields such as adapter, speedResult, ready
        // and busy keep their values.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear all the menu items
        menu.clear();

        // Inflate the standard menu
        inflater.inflate(MenuIds.i, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);

        // Feedback, manual and about are hidden while a map task runs; each item is assumed to
        // exist in the inflated menu.
        MenuItem feedback = menu.findItem(ViewIds.D3);
        feedback.setVisible(!AppState.INSTANCE.getActivity().getMapActiveTaskExecuting());

        MenuItem manual = menu.findItem(ViewIds.q3);
        manual.setVisible(!AppState.INSTANCE.getActivity().getMapActiveTaskExecuting());

        MenuItem about = menu.findItem(ViewIds.c);
        about.setVisible(!AppState.INSTANCE.getActivity().getMapActiveTaskExecuting());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppState.INSTANCE.getActivity();
        // Stored so the other methods can find child views through it, even where getView is not
        // used.
        scrollView = (NestedScrollView) inflater.inflate(LayoutIds.g0, container, false);
        return scrollView;
    }

    /**
     * Hidden: the toolbar shows the source name with a hidden suffix. Shown: restores compact
     * mode, clears the map list search, may ask for feedback, resumes the screen, clears busy and
     * reapplies the last speed result.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {

            AppState state = AppState.INSTANCE;
            String name = state.getActivity().getSourceName(this, 2) + " - hidden";
            state.getActivity().showExpandedToolbar(name, false, true, null);
        } else {
            AppState state = AppState.INSTANCE;
            // Nothing is restored once the activity is finishing.
            if (state.getActivity().isFinishing()) {
                return;
            }

            if (adapter != null) {
                adapter.setCompactMode(true, "start fragment onHiddenChanged");
            }

            MapListFragment mapListFragment = state.getActivity().getMapListFragment();
            if (mapListFragment != null) {
                mapListFragment.setSearchString("");
            }

            if (state.getActivity().isNotMdm()) {
                // The feedback prompt is considered only when isNotMdm is true and the mode is 2.
                if (state.getActivity().getMode() == 2) {
                    state.getActivity().showFeedbackIfNeeded(1);
                }
            }

            resumeScreen();
            // Clears the flag set by whichever start action opened the other screen, so the start
            // buttons work again.
            setBusy(false, "onHiddenChanged StartFragment");
            showSpeedResult(speedResult);
        }
    }

    /**
     * Returns false while not ready so the tap is not consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!ready) {
            logEvent("menu " + item);
            return false;
        }
        int itemId = item.getItemId();

        if (itemId == ViewIds.q3) {
            // A handled item returns true even when the fragment is detached, so no other handler
            // gets it.
            if (!isAdded()) {
                return true;
            }
            Intent i = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://www.vendor.example/help/android-manual/"));
            try {
                startActivity(i);
            } catch (android.content.ActivityNotFoundException anfe) {
            } catch (java.lang.SecurityException e) {
                e.printStackTrace();
            }
            return true;
        }
        if (itemId == ViewIds.c) {
            if (!isAdded()) {
                return true;
            }
            AppState state = AppState.INSTANCE;
            state.getActivity().showAboutDialog();
            return true;
        }
        if (itemId == ViewIds.D3) {
            if (!isAdded()) {
                return true;
            }
            Intent i = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://vendor.example/android-app-feedback.html"));
            try {
                startActivity(i);
            } catch (android.content.ActivityNotFoundException anfe) {
            } catch (java.lang.SecurityException e) {
                e.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }




    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Marks calibration dirty and blocks input until initAdapter sets ready again; the first
        // list update clears the dirty flag.
        super.onViewCreated(view, savedInstanceState);

        AppState.INSTANCE.getActivity().setCalibrationDirty(true);
        ready = false;

        // The 100 ms delayed load leads to initAdapter(true), which builds the list and sets ready
        // back to true.
        scheduleSpeedResult(null, 100, true, "запуск приложения");

        TextView s6 = (TextView) view.findViewById(ViewIds.s6);
        if (s6 != null) {
            // The site-count label works as a link to the full map list.
            s6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMapList();
                }
            });
        }

        hideBanner();

        LinearLayout offerWallBannerArea = (LinearLayout) view.findViewById(ViewIds.q6);

        if (offerWallBannerArea != null) {
            offerWallBannerArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The banner opens the help page only once ready; earlier taps are only
                    // logged.
                    if (ready) {
                        openHelpPage();
                    } else {
                        logEvent("баннер со стартового окна");
                    }
                }
            });
        }

        TextView bannerLinkSkip = (TextView) view.findViewById(ViewIds.Z);

        if (bannerLinkSkip != null) {
            bannerLinkSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ready) {
                        // Saving 0 is what makes hideBanner hide the banner now and on later
                        // views.
                        AppState.INSTANCE.getSettings().saveStartBanner(0);
                        hideBanner();
                    } else {
                        logEvent("bannerLinkSkip");
                    }
                }
            });
        }

        AppState.INSTANCE.getActivity().setToolbarVisible(true);
        resumeScreen();

        // Runs after resumeScreen because it reads views through getView, which is set by now.
        setupFeaturesLink();
    }



    /**
     * A given result is shown directly, with no adapter setup. Without one, an existing speed-test
     * folder starts ResultsLoader on a new thread; otherwise initAdapter runs at once.
     */
    public void loadSpeedResult(SpeedTester.SpeedResult runResult, boolean load) {

        if (runResult != null) {
            showSpeedResult(runResult);
        } else {
            if (MapLoader.DEFAULT_SPEEDTEST_DIR.exists() && MapLoader.DEFAULT_SPEEDTEST_DIR.isDirectory()) {
                DatabaseManager.getInstance().setDatabase("", false, "updateSpeedtestBanner");
                ResultsAdapter.ResultsLoader task = new ResultsAdapter.ResultsLoader(null, null, load);
                new Thread(task).start();
            } else {
                initAdapter(load);
            }
        }

    }
    /**
     * The delay is in milliseconds, on the calling thread's looper; the explanation string is not
     * read.
     */
    public void scheduleSpeedResult(SpeedTester.SpeedResult runResult, int timeout, boolean load, String explanation) {

        android.os.Handler handler = new android.os.Handler();

        Runnable r = new Runnable() {
            public void run() {
                loadSpeedResult(runResult, load);
            }
        };
        handler.postDelayed(r, timeout);
    }

    /**
     * Stores the result before updating the views so onHiddenChanged can reapply it; a null result
     * clears both cards.
     */
    public void showSpeedResult(SpeedTester.SpeedResult runResult) {

        speedResult = runResult;

        LinearLayout top = (LinearLayout) scrollView.findViewById(ViewIds.u9);
        LinearLayout side = (LinearLayout) scrollView.findViewById(ViewIds.w9);

        if (side != null) {
            showSpeedInView(runResult, side);
        }

        if (top != null) {
            showSpeedInView(runResult, top);
        }



    }


    /**
     * With appearZero false only ready is set. Otherwise the setup is posted to the UI thread and
     * ready is set right after posting, which can be before the setup has run.
     */
    public void initAdapter(boolean appearZero) {
        if (appearZero) {
            AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    AppState state = AppState.INSTANCE;

                    StartFragment startFrg = state.getActivity().getStartFragment();

                    Context context = getContext();

                    // Falls back to the application context when the fragment is detached, since
                    // the colors still need a context.
                    if (context == null) {
                        context = NetSpotHelper.getAppContext();
                    }

                    recyclerView = (RecyclerView) scrollView.findViewById(ViewIds.r8);

                    // The adapter is built only once; later calls leave the existing list and its
                    // listeners as they are.
                    if (adapter == null) {
                        // The overlay stays until MapLoader's first list update calls
                        // onMapListUpdate.
                        setOverlayVisible(true);
                        adapter = new MapAdapter(null, startFrg, context.getColor(ColorIds.b), context.getColor(ColorIds.m), context.getColor(ColorIds.l));

                        if (recyclerView != null) {

                            adapter.setCompactMode(true, "start fragment init #1");

                            configureList(adapter, context);

                            MapLoader.getInstance().log("новый адаптер и чистим все листенеры");
                            // The adapter and this fragment are registered before
                            // clearAndGenerateMaps runs, so both receive the update it produces.
                            MapLoader.getInstance().addListener(adapter);
                            MapLoader.getInstance().addListener(startFrg);
                            MapLoader.getInstance().clearAndGenerateMaps("");

                            // When the map list fragment already exists it shares this adapter and
                            // receives item actions and list updates too.
                            MapListFragment mapListFragment = state.getActivity().getMapListFragment();
                            if (mapListFragment != null) {
                                mapListFragment.setAdapter();
                                adapter.setListener(mapListFragment);
                                adapter.setCompactMode(true, "start fragment init #2");
                                MapLoader.getInstance().addListener(mapListFragment);
                            }

                        }
                    }
                }
            });
        }
        ready = true;
    }

    /**
     * Fixed label used to identify this screen.
     */
    @Override
    public String getLabel() {
        return "StartFragment";
    }

}
