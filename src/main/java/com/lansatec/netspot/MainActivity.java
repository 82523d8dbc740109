package com.lansatec.netspot;

import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * The launcher activity. It sets up the app state and hosts the screens as fragments in one
 * container, opening the start screen first.
 */
public class MainActivity extends AppCompatActivity implements com.lansatec.netspot.menu.MapProvider,
        com.lansatec.netspot.menu.maplist.MapListFragment.OnMapListFragmentInteractionListener,
        com.lansatec.netspot.menu.mapview.components.CalibrationOverlay.CalibrationListener,
        com.lansatec.predictive.PredictiveLoader.PlanHost,
        speedtest.SpeedTestFragment.SpeedTestHost,
        com.lansatec.netspot.menu.discover.DiscoverMainFragment.OnFragmentInteractionListener,
        com.lansatec.netspot.menu.discover.DiscoverMainFragment.OnOpenFilterInteractionListener,
        com.lansatec.netspot.menu.discover.DiscoverMainFragment.OnSaveFiltersFromMainActivityInteractionListener,
        com.lansatec.netspot.menu.discover.DiscoverMainFragment.OnSpeedTestFromMainActivityInteractionListener,
        ui.accesspoint.NetworkCardPresenter.CardActionListener {
    static final String START_TAG = "startFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        com.lansatec.netspot.util.DatabaseManager.initializeInstance();
        AppState.INSTANCE.init(this, false);
        if (savedInstanceState == null) {
            showFragment(new StartFragment(), START_TAG);
        }
        // The project list is made up front, hidden: screens shown later look it up while
        // fragments change, when it can't be added.
        getMapListFragment();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) findViewById(R.id.main_bottom_menu))
                .setOnItemSelectedListener(this::onBottomMenuItem);
        getOnboardingLayout();
        updateDesktopAD();
    }

    // ---- navigation ----

    /**
     * Shows the fragment with the given tag, adding it when it is not there yet, and hides the
     * others.
     */
    public void showFragment(Fragment fragment, String tag) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment existing = manager.findFragmentByTag(tag);
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment shown : manager.getFragments()) {
            if (shown != existing && !shown.isHidden()) {
                transaction.hide(shown);
            }
        }
        if (existing == null) {
            transaction.add(R.id.main_container, fragment, tag);
        } else {
            transaction.show(existing);
        }
        transaction.commitNow();
        onViewDrawn("showFragment");
        if (START_TAG.equals(tag)) {
            updatePlusWindow();
        }
    }

    /** Shows the screen with this tag; no tag: the back step (goBackWithAction). */
    public void showFragment(String tag, String whoseCall) {
        Fragment fragment = tag != null ? getSupportFragmentManager().findFragmentByTag(tag) : null;
        if (fragment != null) {
            showFragment(fragment, tag);
        } else {
            goBackWithAction(whoseCall);
        }
    }

    public StartFragment getStartFragment() {
        return (StartFragment) getSupportFragmentManager().findFragmentByTag(START_TAG);
    }

    // ---- start screen ----
    private boolean promptShown;

    /**
     * Graphs and channel ratings are blurred for users who have not bought the app.
     */
    public boolean needBlurForGraphAndChannels() {
        return !checkSubscription() && !isFreeVersion();
    }

    /**
     * Blurs the view while needBlurForGraphAndChannels holds, clears the blur otherwise.
     */
    public void updateBlur(Object owner, String whoseCall, android.view.View view, int kind, boolean force) {
        if (view == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            return;
        }
        view.setRenderEffect(needBlurForGraphAndChannels()
                ? android.graphics.RenderEffect.createBlurEffect(12f, 12f, android.graphics.Shader.TileMode.CLAMP)
                : null);
    }

    public void updateComparisonStat() {
        logSimpleEvent("comparison_view");
    }

    public void updateBestChannelsStat() {
        logSimpleEvent("best_channels_view");
    }

    public void setPromptShown(boolean shown) {
        promptShown = shown;
    }

    /**
     * The connection card's text carries no bullet on this host.
     */
    public boolean isBulletShown() {
        return false;
    }

    public boolean isThrottlingDisabled() {
        WifiManager wifiManager = AppState.INSTANCE.getWifiController().getWifiManager();
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R
                || !com.lansatec.netspot.settings.WifiThrottleCheck.isThrottleEnabled(wifiManager);
    }

    /**
     * Tells why scans bring nothing new: scan throttling (throttling true) or location turned off.
     */
    public void showThrottlingWarning(boolean throttling, boolean force) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(throttling ? R.string.main_throttling_warning : R.string.main_location_warning)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Refreshes the connected network's card on the discover screen.
     */
    public void updateNetworkView() {
        AppState.INSTANCE.getWifiController().update(false, "updateNetworkView");
    }
    private boolean calibrationDirty;
    private int selectedTab;

    /**
     * The start screen's title.
     */
    public String updateEmptyStateText() {
        return getString(R.string.app_name);
    }

    /**
     * The start screen's toolbar stays in place while its content scrolls.
     */
    public boolean updateScrollingState() {
        return false;
    }

    public void setSelectedTab(int tab) {
        selectedTab = tab;
        android.view.Menu tabs = ((com.google.android.material.bottomnavigation.BottomNavigationView) findViewById(R.id.main_bottom_menu)).getMenu();
        if (tab >= 0 && tab < tabs.size()) {
            tabs.getItem(tab).setChecked(true);
        }
    }

    /**
     * The bottom menu opens the screens the start screen leads to, through its own start actions
     * (which refuse while it is not ready or busy).
     */
    private boolean onBottomMenuItem(android.view.MenuItem item) {
        StartFragment startFragment = getStartFragment();
        startFragment.setBusy(false, "bottom menu"); // busy guards the start screen's own taps only
        int id = item.getItemId();
        if (id == R.id.main_tab_start) {
            showFragment(startFragment, START_TAG);
        } else if (id == R.id.main_tab_discover) {
            startFragment.startDiscover();
        } else if (id == R.id.main_tab_projects) {
            startFragment.startMapList();
        } else if (id == R.id.main_tab_speedtest) {
            startFragment.startSpeedTest("bottom menu");
        }
        return true;
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    /**
     * This host has no collapsing header and footer around the screens: callers get null.
     */
    public android.view.View getHeaderView() {
        return null;
    }

    public android.view.View getFooterView() {
        return null;
    }

    /**
     * The screens share one FrameLayout container; there is no separate map layout.
     */
    public android.widget.LinearLayout getMapLayout() {
        return null;
    }

    /**
     * Lays the screens out again after a screen changed the widths it uses.
     */
    public void refreshLayoutParams() {
        findViewById(R.id.main_container).requestLayout();
    }

    /**
     * Set while the start screen builds its project list, cleared when the list has arrived.
     */
    public void setCalibrationDirty(boolean dirty) {
        calibrationDirty = dirty;
    }

    /**
     * The mode of the project that is open: 1 planning, 2 survey (Map.getMode), 0 with none.
     */
    public int getMode() {
        com.lansatec.netspot.core.map.Map map = getCurrentMap("getMode");
        return map != null ? map.getMode() : 0;
    }

    /**
     * True while the paywall is on screen: the start screen then opens no other screen.
     */
    public boolean hasAnyPremiumFeature() {
        Fragment payWall = getSupportFragmentManager().findFragmentByTag(PAYWALL_TAG);
        return payWall != null && payWall.isVisible();
    }

    /**
     * A Wi-Fi scan is running.
     */
    public boolean isScanning() {
        return AppState.INSTANCE.getWifiController() != null && AppState.INSTANCE.getWifiController().isRunning();
    }

    public boolean isMapVisible2() {
        return getMapViewFragment() != null && getMapViewFragment().isVisible();
    }

    public void showAboutDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getAppVersion())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ---- host: chrome, messages, dialogs, device, logging ----

    /** The host has no bottom menu of its own; screens record whether theirs may show. */
    private boolean bottomMenuVisible = true;

    public void setBottomMenuVisible(boolean visible) {
        bottomMenuVisible = visible;
        findViewById(R.id.main_bottom_menu).setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    public boolean isBottomMenuVisible() {
        return bottomMenuVisible;
    }

    static final String LOG_TAG = "WifiSurvey";

    // toolbar and menu (the app bar is the window's action bar of MainTheme)

    /** True while the shown screen lets the toolbar scroll away with its content. */
    private boolean toolbarScrolling = false;

    /** The toolbar the window's action bar is drawn in, or null before the content is set. */
    public androidx.appcompat.widget.Toolbar getToolbarMain() {
        android.view.View view = findViewById(R.id.action_bar);
        return view instanceof androidx.appcompat.widget.Toolbar ? (androidx.appcompat.widget.Toolbar) view : null;
    }

    /** Sets the toolbar title; backVisible shows the back arrow. */
    public void setToolbarTitle(String title, boolean backVisible, String whoseCall) {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
        setNavigationState(backVisible, whoseCall);
    }

    /** Shows or hides the back arrow at the left of the toolbar. */
    public void setNavigationState(boolean backVisible, String whoseCall) {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(backVisible);
        }
    }

    /**
     * A screen's toolbar: scrolling tells whether it may scroll away with the content, visible
     * shows or hides it, and a title (null keeps the current one) is set.
     */
    public void showExpandedToolbar(String whoseCall, boolean scrolling, boolean visible, String title) {
        toolbarScrolling = scrolling;
        setToolbarVisible(visible);
        if (title != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public boolean isToolbarScrolling() {
        return toolbarScrolling;
    }

    public void setToolbarVisible(boolean visible) {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    public void hideToolbarShadow() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
        }
    }

    /** The host's app bar does not collapse, so it is never between states. */
    public boolean isCollapsedToolbarNowChangeState() {
        return false;
    }

    /** The host's app bar is the plain action bar: there is no collapsing layout. */
    public com.google.android.material.appbar.CollapsingToolbarLayout getCollapsingToolbar() {
        return null;
    }

    /** The onboarding root frame the screens are laid in, or null when the layout has none. */
    public android.widget.FrameLayout getMainFrame() {
        android.view.View view = findViewById(R.id.main_container);
        while (view != null) {
            if (view instanceof com.lansatec.netspot.onboarding.MainAppViewOnboarding) {
                return (android.widget.FrameLayout) view;
            }
            view = view.getParent() instanceof android.view.View ? (android.view.View) view.getParent() : null;
        }
        return null;
    }

    public void closeOptionsMenuGlobal() {
        closeOptionsMenu();
    }

    /** The onboarding overlay follows the controls it points at while a tip shows. */
    public void onViewDrawn(String whoseCall) {
        if (onboardingLayout != null && onboardingHint != null && onboardingHint.getVisibility() == android.view.View.VISIBLE) {
            onboardingLayout.refresh(whoseCall);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        goBackWithAction("onSupportNavigateUp");
        return true;
    }

    // messages

    private com.google.android.material.snackbar.Snackbar snackbar;

    /**
     * A snackbar over the content. duration is a Snackbar length or milliseconds; show false
     * leaves showing to the caller (after it set an action); singleLine false lets a long text
     * take several lines. The snackbar is kept as the current one (getSnackbar).
     */
    public com.google.android.material.snackbar.Snackbar showSnackbar(String text, int duration, boolean show, boolean singleLine) {
        snackbar = com.google.android.material.snackbar.Snackbar.make(findViewById(android.R.id.content), text, duration);
        if (!singleLine) {
            android.widget.TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            if (textView != null) {
                textView.setMaxLines(8);
            }
        }
        if (show) {
            snackbar.show();
        }
        return snackbar;
    }

    public com.google.android.material.snackbar.Snackbar getSnackbar() {
        return snackbar;
    }

    public void setNullSnackbar() {
        snackbar = null;
    }

    /** A long toast; callable from any thread. */
    public void toastFromMainThread(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.widget.Toast.makeText(MainActivity.this, text, android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    // dialogs

    private android.app.Dialog activeDialog;
    private final java.util.List<app.dialog.CustomAlertDialog> customDialogs = new java.util.ArrayList<>();
    private boolean customDialogVisible = false;

    /** Keeps the dialog a screen just opened (read back by getActiveDialog). */
    public void setAlertDialog(android.app.Dialog dialog) {
        activeDialog = dialog;
    }

    /** The dialog last opened by a screen while it is still showing, else null. */
    public android.app.Dialog getActiveDialog() {
        return activeDialog != null && activeDialog.isShowing() ? activeDialog : null;
    }

    public boolean isDialogOpen() {
        return customDialogVisible || getActiveDialog() != null;
    }

    public void addDialog(app.dialog.CustomAlertDialog dialog) {
        customDialogs.add(dialog);
    }

    public void removeDialog(app.dialog.CustomAlertDialog dialog) {
        customDialogs.remove(dialog);
    }

    public void setDialogVisible(boolean visible, String whoseCall) {
        customDialogVisible = visible;
    }

    /** Alert dialog theme: dark or light after the app theme, sized for API 26 and large screens. */
    public int getDialogTheme() {
        boolean dark = isDarkTheme();
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O) {
            return dark ? R.style.dialogDarkApi26 : R.style.dialogLightApi26;
        }
        if (isTabletMode()) {
            return dark ? R.style.dialogDarkLarge : R.style.dialogLightLarge;
        }
        return dark ? R.style.dialogDark : R.style.dialogLight;
    }

    /** After a configuration change: the open alerts take the layout of the new orientation. */
    public void updateAllAlerts(String whoseCall) {
        for (app.dialog.CustomAlertDialog dialog : new java.util.ArrayList<>(customDialogs)) {
            if (dialog.isShowing()) {
                dialog.showWithListener();
            }
        }
    }

    /** The open throttling alert takes the layout of the new orientation. */
    public void setThrottlingAlertSize() {
        for (app.dialog.CustomAlertDialog dialog : new java.util.ArrayList<>(customDialogs)) {
            if (dialog.isShowing() && dialog.getType() == app.dialog.CustomAlertDialog.DialogType.THROTTLING) {
                dialog.showWithListener();
            }
        }
    }

    // device and screen

    public enum NavigationBarPosition { LEFT, RIGHT, BOTTOM }

    /** Where the system navigation bar is, from the last window insets. */
    public NavigationBarPosition navigationBarPosition = NavigationBarPosition.BOTTOM;

    /** Set while the orientation is held in landscape (fixOrientationWhileScrolling). */
    public boolean landscapeLocked = false;
    private boolean rotationLocked = false;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(),
                new app.map.overlay.InsetsListener(this, getWindow()));
    }

    /** Records the navigation bar side from the insets, then lets the view apply them as usual. */
    public static androidx.core.view.WindowInsetsCompat applyWindowInsets(MainActivity activity, android.view.Window window, android.view.View view, androidx.core.view.WindowInsetsCompat insets) {
        // A side inset of the system bars is the navigation bar laid at that side.
        if (insets.getSystemWindowInsetLeft() > 0) {
            activity.navigationBarPosition = NavigationBarPosition.LEFT;
        } else if (insets.getSystemWindowInsetRight() > 0) {
            activity.navigationBarPosition = NavigationBarPosition.RIGHT;
        } else {
            activity.navigationBarPosition = NavigationBarPosition.BOTTOM;
        }
        return androidx.core.view.ViewCompat.onApplyWindowInsets(view, insets);
    }

    public boolean isLandscapeMode() {
        return getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The requested orientation holds the screen in landscape. */
    public boolean isLandscapeForced() {
        int requested = getRequestedOrientation();
        return requested == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requested == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || requested == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || requested == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
    }

    /** Holds the current orientation while the map scrolls to a marker (unlockRotation frees it). */
    public void fixOrientationWhileScrolling() {
        if (!rotationLocked) {
            rotationLocked = true;
            landscapeLocked = isLandscapeMode();
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    public boolean isRotationLocked() {
        return rotationLocked;
    }

    public void unlockRotation() {
        rotationLocked = false;
        landscapeLocked = false;
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** The theme is dark (MainTheme's isLightTheme is false). */
    public boolean isDarkTheme() {
        android.util.TypedValue value = new android.util.TypedValue();
        return getTheme().resolveAttribute(R.attr.isLightTheme, value, true) && value.data == 0;
    }

    /** The window draws behind the system bars: the platform enforces it from API 35 for apps targeting it. */
    public boolean isEdgeToEdgeEnabled() {
        return android.os.Build.VERSION.SDK_INT >= 35 && getApplicationInfo().targetSdkVersion >= 35;
    }

    /** The root frame pads itself for the system bars when the window is edge to edge. */
    public boolean shouldFitSystemWindows() {
        return isEdgeToEdgeEnabled();
    }

    /** On large screens the screen's content is kept at most 600 dp wide, centred. */
    public void updateWindowPaddingForTablet(android.view.View view) {
        if (view == null) {
            return;
        }
        int side = 0;
        if (isTabletMode()) {
            int widthDp = getResources().getConfiguration().screenWidthDp;
            side = (int) MiscUtils.dpToPx(Math.max(0, (widthDp - 600) / 2));
        }
        view.setPadding(side, view.getPaddingTop(), side, view.getPaddingBottom());
    }

    // logging and analytics (no analytics backend on this host: events go to the log)

    /** Debug trace. */
    public void log(String message) {
        android.util.Log.d(LOG_TAG, message);
    }

    /** An analytics event. */
    public void logSimpleEvent(String event) {
        android.util.Log.i(LOG_TAG, "event: " + event);
    }

    /** An analytics event with the place it came from (paywall and "Get Plus" views). */
    public void trackPromoView(String event, String source) {
        android.util.Log.i(LOG_TAG, "event: " + event + " from " + source);
    }

    /** Debug menu item: crashes the app on purpose. */
    public void goCrash() {
        throw new RuntimeException("Test crash");
    }

    // navigation

    /** The caller's name for traces (the int is the caller's own trace number). */
    public String getSourceName(Object caller, int index) {
        return caller == null ? "" : caller.getClass().getSimpleName();
    }

    /** The screen shown in the container, or null. */
    public Fragment getCurrentFragment() {
        Fragment current = null;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.isAdded() && !fragment.isHidden() && fragment.getId() == R.id.main_container) {
                current = fragment;
            }
        }
        return current;
    }

    public String getCurrentFragmentTag() {
        Fragment current = getCurrentFragment();
        return current != null ? current.getTag() : null;
    }

    /** The screen each screen's back goes to, by tag, as the screen was opened. */
    private final java.util.Map<String, String> backTags = new java.util.HashMap<>();

    /**
     * Back: the shown screen's filter (MiscUtils.setFilter) may refuse it (accept false keeps the
     * screen). Otherwise the back stack is popped; an access-point model screen goes to the one
     * before it that is still there (band settings, models, vendors, the map); the map and the
     * project details go to the screen they were opened from (their backFragmentTag); else the
     * start screen is shown; on the start screen the app closes.
     */
    public void goBackWithAction(String action) {
        MiscUtils.Filter filter = MiscUtils.getInstance().getFilter();
        if (filter != null && !filter.accept(action)) {
            return;
        }
        MiscUtils.getInstance().setFilter(null, false);
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return;
        }
        String[] routerSteps = {"predictiveSettingsFragment", "predictiveModelsFragment", "predictiveVendorsFragment", MAP_VIEW_TAG};
        for (int i = java.util.Arrays.asList(routerSteps).indexOf(getCurrentFragmentTag()) + 1; i > 0 && i < routerSteps.length; i++) {
            Fragment previous = manager.findFragmentByTag(routerSteps[i]);
            if (previous != null) {
                showFragment(previous, routerSteps[i]);
                return;
            }
        }
        Fragment current = getCurrentFragment();
        String backTag = current != null ? backTags.get(current.getTag()) : null;
        Fragment source = backTag != null ? manager.findFragmentByTag(backTag) : null;
        if (source != null && source != current) {
            showFragment(source, backTag);
            return;
        }
        StartFragment start = getStartFragment();
        if (start != null && current != start) {
            showFragment(start, START_TAG);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        goBackWithAction("onBackPressed");
    }

    // Wi-Fi and device information

    private String globalConnectionSSID = "";
    private String globalConnectionBSSID = "";

    private android.net.wifi.WifiInfo readConnection() {
        android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        android.net.wifi.WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if (info != null && info.getBSSID() != null) {
            String ssid = info.getSSID();
            if (ssid != null && !ssid.equals(android.net.wifi.WifiManager.UNKNOWN_SSID)) {
                globalConnectionSSID = ssid.replaceAll("^\"|\"$", "");
            }
            globalConnectionBSSID = info.getBSSID();
        }
        return info;
    }

    /** SSID of the current connection, or the last one seen when the platform reports none. */
    public String getGlobalConnectionSSID() {
        readConnection();
        return globalConnectionSSID;
    }

    /** BSSID of the current connection, or the last one seen when the platform reports none. */
    public String getGlobalConnectionBSSID() {
        readConnection();
        return globalConnectionBSSID;
    }

    /** The device's Wi-Fi MAC address as the platform reports it. */
    public String getDeviceAddress() {
        android.net.wifi.WifiInfo info = readConnection();
        return info != null && info.getMacAddress() != null ? info.getMacAddress() : "";
    }

    public boolean isWifiEnabled() {
        android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /** Name of the mobile network operator, "" without one. */
    public String getCarrierName() {
        android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String name = telephony != null ? telephony.getNetworkOperatorName() : null;
        return name != null ? name : "";
    }

    /** Location services are on (Wi-Fi scans return results only then). */
    public boolean checkLocationStatus() {
        android.location.LocationManager locationManager = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    // channel plan: channel number -> centre frequency in MHz

    /** 2.4 GHz channels 1-14 and 5 GHz channels 32-177. */
    public final java.util.HashMap<Integer, Integer> channelMap = new java.util.HashMap<>();
    /** 6 GHz channels 1-233. */
    public final java.util.HashMap<Integer, Integer> channelMap6Ghz = new java.util.HashMap<>();

    {
        for (int channel = 1; channel <= 13; channel++) {
            channelMap.put(channel, 2407 + 5 * channel);
        }
        channelMap.put(14, 2484);
        for (int channel = 32; channel <= 177; channel++) {
            channelMap.put(channel, 5000 + 5 * channel);
        }
        for (int channel = 1; channel <= 233; channel++) {
            channelMap6Ghz.put(channel, 5950 + 5 * channel);
        }
    }

    // build flags

    /** The device is not under mobile device management. */
    public boolean isNotMdm() {
        return true;
    }

    /** Triangulation debug drawing: off. */
    public boolean isTriangulationDebug() {
        return false;
    }

    /** The network the triangulation debug drawing shows (debug off: none). */
    public String getDebugBSSID() {
        return "";
    }

    // ---- projects (maps) ----
    /**
     * The open project's WlanNetworks table has the WiFiBand column (older projects lack it).
     */
    public boolean isWiFiBandExistsInDB() {
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db == null) {
            return false;
        }
        boolean found = false;
        android.database.Cursor c = db.rawQuery("PRAGMA table_info(WlanNetworks)", null);
        while (c.moveToNext()) {
            if ("WiFiBand".equals(c.getString(c.getColumnIndexOrThrow("name")))) {
                found = true;
            }
        }
        c.close();
        com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
        return found;
    }

    /**
     * True when the event was already sent for this project; otherwise it is marked as sent (in
     * the map's map.json) and false is returned, so the caller sends it once per project.
     */
    public boolean firstEventInProjectAlreadySendedInStat(com.lansatec.netspot.core.map.Map map, com.lansatec.netspot.statistics.StatisticsEvents event) {
        java.util.HashMap<String, Boolean> sent = map.getMapGson().sentStatEvents;
        if (sent == null) {
            sent = map.getMapGson().sentStatEvents = new java.util.HashMap<>();
        }
        if (Boolean.TRUE.equals(sent.get(event.name()))) {
            return true;
        }
        sent.put(event.name(), true);
        map.save();
        return false;
    }

    /**
     * Name of the current project; empty when none is open.
     */
    public String getCurrentProjectName() {
        return currentMap != null && currentMap.getName() != null ? currentMap.getName() : "";
    }

    /**
     * The project list has no floating new-project button of its own (its header tile creates
     * projects), so there is nothing to show or hide.
     */
    public void hideNewProjectButton(boolean hide) {
    }

    /**
     * True while the start screen (its project tiles are a short list) or the project list is the
     * one shown.
     */
    public boolean isStartOrMapList() {
        StartFragment startFragment = getStartFragment();
        return (startFragment != null && startFragment.isVisible()) || (mapListFragment != null && mapListFragment.isVisible());
    }

    /**
     * The project-type sheet's layout without the location-service option.
     */
    public boolean isProlocateAvailable() {
        return false;
    }

    public boolean isWorldMapDisabled() {
        return false;
    }

    /**
     * Date and time of a last edit; withTime false gives the date alone.
     */
    public String getLastEditTime(java.util.Date date, boolean withTime) {
        if (date == null) {
            return "";
        }
        java.text.DateFormat format = withTime
                ? java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                : java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
        return format.format(date);
    }

    /**
     * A project database could not be opened.
     */
    public void dbError(String message) {
        android.util.Log.e("projects", "database: " + message);
    }

    static final String MAP_LIST_TAG = "mapListFragment";
    static final String MAP_INFO_TAG = "mapInformationFragment";
    static final String MAP_CREATE_TAG = "mapCreateFragment";
    static final String MAP_ZONES_TAG = "mapZonesFragment";

    private com.lansatec.netspot.menu.maplist.MapListFragment mapListFragment;
    private com.lansatec.netspot.core.map.Map currentMap;
    private com.lansatec.netspot.core.map.Map mapForRenaming;
    private boolean mapListSelectedMode = false;
    private boolean mapCreateAddNewZone = false;
    private String mapCreateBackTag = null;
    private boolean mapCreateSurvey = true;
    private boolean createMapTaskExecuting = false;
    private boolean importMapTaskExecuting = false;
    private boolean exportMapTaskExecuting = false;
    private boolean deleteMapTaskExecuting = false;
    private android.net.Uri imageUri;
    private boolean launchFileTaken = false;

    /**
     * The project list, added hidden at start (or the first time it is asked for), so the start
     * screen's project tiles can hand their clicks to it before it is ever shown.
     */
    public com.lansatec.netspot.menu.maplist.MapListFragment getMapListFragment() {
        if (mapListFragment == null) {
            mapListFragment = (com.lansatec.netspot.menu.maplist.MapListFragment) getSupportFragmentManager().findFragmentByTag(MAP_LIST_TAG);
        }
        if (mapListFragment == null && !isFinishing()) {
            mapListFragment = new com.lansatec.netspot.menu.maplist.MapListFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, mapListFragment, MAP_LIST_TAG)
                    .hide(mapListFragment)
                    .commitNowAllowingStateLoss();
        }
        return mapListFragment;
    }

    public void showMapListFragment(boolean fromMenu, String whoseCall) {
        com.lansatec.netspot.menu.maplist.MapListFragment fragment = getMapListFragment();
        getSupportFragmentManager().executePendingTransactions();
        showFragment(fragment, MAP_LIST_TAG);
        if (getStartFragment() != null && getStartFragment().getAdapter() != null) {
            getStartFragment().getAdapter().setListener(fragment);
            // The list takes the projects read so far: a scan that found none leaves the shared
            // adapter's items unset (no rows, not even the new-project tile).
            getStartFragment().getAdapter().applyMapFilter();
        }
        com.lansatec.netspot.core.map.maploader.MapLoader.getInstance().addListener(fragment);
    }

    @Override
    public com.lansatec.netspot.core.map.Map getCurrentMap(String whoseCall) {
        return currentMap;
    }

    /** The project whose map or details are shown. */
    public com.lansatec.netspot.core.map.Map getCurrentMap() {
        return currentMap;
    }

    static final String FINISH_SURVEY_TAG = "finishSurveyFragment";

    /**
     * A survey just finished (Done) shows the finish screen; otherwise (its close) the current
     * project's details.
     */
    public void getProjectInformation(boolean surveyFinished) {
        if (surveyFinished) {
            Fragment finish = getSupportFragmentManager().findFragmentByTag(FINISH_SURVEY_TAG);
            showFragment(finish != null ? finish : new FinishSurveyFragment(), FINISH_SURVEY_TAG);
        } else {
            showMapViewInformationFragment(MAP_LIST_TAG, "getProjectInformation");
        }
    }

    @Override
    public void setCurrentMap(com.lansatec.netspot.core.map.Map map, String whoseCall) {
        currentMap = map;
    }

    @Override
    public void onMapSelectedFragmentInteraction(String backFragmentTag) {
        showMapViewFragment(backFragmentTag);
    }

    @Override
    public void onMapZoneSelectedFragmentInteraction(com.lansatec.netspot.core.map.Map map, String backFragmentTag) {
        setCurrentMap(map, "onMapZoneSelectedFragmentInteraction");
        showMapViewInformationFragment(backFragmentTag, "onMapZoneSelectedFragmentInteraction");
    }

    public boolean isMapListSelectedMode() {
        return mapListSelectedMode;
    }

    /**
     * Selection mode of the project list: the menu is rebuilt for it. Out of it, the list when
     * shown has its title (the start screen's) again, in place of a selection count or the title
     * of the screen shown before.
     */
    public void setMapListToolbarMode(boolean selectedMode, String whoseCall) {
        Fragment list = getSupportFragmentManager().findFragmentByTag(MAP_LIST_TAG);
        if (!selectedMode && list != null && !list.isHidden()) {
            setToolbarTitle(updateEmptyStateText(), false, whoseCall);
        }
        mapListSelectedMode = selectedMode;
        invalidateOptionsMenu();
    }

    public void onSelectProjectsClick(android.view.View view) {
        setMapListToolbarMode(true, "onSelectProjectsClick");
    }

    public void finisSelectionClearing(boolean needStopSelecting) {
        if (needStopSelecting) {
            setMapListToolbarMode(false, "finisSelectionClearing");
        }
    }

    public boolean getMapActiveTaskExecuting() {
        return createMapTaskExecuting || importMapTaskExecuting || exportMapTaskExecuting || deleteMapTaskExecuting;
    }

    public boolean getCreateMapTaskExecuting() {
        return createMapTaskExecuting;
    }

    public void setCreateMapTaskExecuting(boolean executing) {
        createMapTaskExecuting = executing;
    }

    public boolean getImportMapTaskExecuting() {
        return importMapTaskExecuting;
    }

    public void setImportMapTaskExecuting(boolean executing) {
        importMapTaskExecuting = executing;
    }

    public void setExportMapTaskExecuting(boolean executing) {
        exportMapTaskExecuting = executing;
    }

    public void setDeleteMapTaskExecuting(boolean executing) {
        deleteMapTaskExecuting = executing;
    }

    /**
     * Opens the create screen: mode 0 image file, 1 camera, 2 blank layout. Without a project a
     * new project is made (survey for type 0, planning for type 1); with one, a zone is added to
     * it and takes its kind.
     */
    public void createProject(int mode, boolean isNewProject, com.lansatec.netspot.core.map.Map project, int type) {
        mapCreateAddNewZone = project != null;
        if (project != null) {
            setCurrentMap(project, "createProject");
        }
        boolean isSurvey = project != null ? project.isSurvey() : type == 0;
        androidx.fragment.app.Fragment old = getSupportFragmentManager().findFragmentByTag(MAP_CREATE_TAG);
        if (old != null) {
            getSupportFragmentManager().beginTransaction().remove(old).commitNow();
        }
        mapCreateBackTag = MAP_LIST_TAG;
        backTags.put(MAP_CREATE_TAG, mapCreateBackTag);
        mapCreateSurvey = isSurvey;
        showFragment(com.lansatec.netspot.menu.mapcreate.MapCreateFragment.newInstance(mode, isSurvey), MAP_CREATE_TAG);
    }

    public com.lansatec.netspot.menu.mapcreate.MapCreateFragment getMapCreateFragment() {
        return (com.lansatec.netspot.menu.mapcreate.MapCreateFragment) getSupportFragmentManager().findFragmentByTag(MAP_CREATE_TAG);
    }

    public boolean getMapCreateAddNewZone() {
        return mapCreateAddNewZone;
    }

    /**
     * The screen the create screen returns to; null when it was not opened from another one.
     */
    public String getBackFragmentTag() {
        return mapCreateBackTag;
    }

    /**
     * Zones are named after the zone name given at creation, so each has its own folder.
     */
    public boolean getManyZonesMode() {
        return true;
    }

    /**
     * Projects are written with GUID columns (current format).
     */
    public boolean isNoGUIDVersion() {
        return false;
    }

    public String getProjectDefaultName() {
        return getString(R.string.projectDefaultName);
    }

    public String getZoneDefaultName() {
        return getString(R.string.zoneDefaultName);
    }

    /** The planning sample project is installed with the projects folder: the planner is part of this build. */
    public boolean isPredictiveSampleEnabled() {
        return true;
    }

    /** This build's version code; the scan adds the planning sample to an existing projects folder only at 265. */
    public int getMapVersion() {
        try {
            return (int) androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public String getTimeForSnapshotName(java.util.Date date) {
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(date);
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public boolean isChromebook() {
        return getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public android.net.Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(android.net.Uri uri) {
        imageUri = uri;
    }

    /**
     * The project file the app was opened with (a VIEW intent), handed out once.
     */
    public android.net.Uri getLaunchFilePath() {
        if (launchFileTaken) {
            return null;
        }
        launchFileTaken = true;
        android.content.Intent intent = getIntent();
        if (intent != null && android.content.Intent.ACTION_VIEW.equals(intent.getAction())) {
            return intent.getData();
        }
        return null;
    }

    /**
     * Shows the details of the current project; a details screen already there is replaced. Back
     * returns to backFragmentTag.
     */
    public void showMapViewInformationFragment(String backFragmentTag, String whoseCall) {
        androidx.fragment.app.Fragment old = getSupportFragmentManager().findFragmentByTag(MAP_INFO_TAG);
        if (old != null) {
            getSupportFragmentManager().beginTransaction().remove(old).commitNow();
        }
        app.mapinfo.MapViewInformationFragment fragment = new app.mapinfo.MapViewInformationFragment(currentMap);
        backTags.put(MAP_INFO_TAG, backFragmentTag);
        showFragment(fragment, MAP_INFO_TAG);
        updateMapZonesFragmentAdapter(fragment, whoseCall);
    }

    public app.mapinfo.MapViewInformationFragment getMapInformationFragment() {
        return (app.mapinfo.MapViewInformationFragment) getSupportFragmentManager().findFragmentByTag(MAP_INFO_TAG);
    }

    /**
     * Opens the text editor on text (caption goes along as its extra); map is the project the edit
     * is about (read back by getMapForRenaming). Back and saving return to the screen it was opened from.
     */
    public void showEditTextFragment(String operation, String caption, String text, com.lansatec.netspot.core.map.Map map, String tag) {
        mapForRenaming = map;
        if (!tag.equals(getCurrentFragmentTag())) {
            backTags.put(tag, getCurrentFragmentTag());
        }
        androidx.fragment.app.Fragment old = getSupportFragmentManager().findFragmentByTag(tag);
        if (old != null) {
            getSupportFragmentManager().beginTransaction().remove(old).commitNow();
        }
        showFragment(EditTextFragment.newInstance(operation, text, caption), tag);
    }

    public com.lansatec.netspot.core.map.Map getMapForRenaming() {
        return mapForRenaming;
    }

    /**
     * A zone's map of the given project, read from its map.json.
     */
    public com.lansatec.netspot.core.map.Map getVirtualMap(java.io.File mapFile, com.lansatec.netspot.core.map.SurveyProject surveyProject, boolean notify, String whoseCall) {
        return com.lansatec.netspot.core.map.maploader.MapLoader.getInstance().loadMap(mapFile, surveyProject);
    }

    /**
     * Renames a project (or zone) folder. For a project the name in its database goes along; for
     * a zone (a folder under the project's Android folder) its Zones row, and the list is rescanned.
     * A null map is the create screen's new project (its folder is made before the name is typed).
     */
    public boolean renameProjectOrZone(com.lansatec.netspot.core.map.Map map, String fromPath, String toPath) {
        java.io.File from = new java.io.File(fromPath);
        java.io.File to = new java.io.File(toPath);
        if (to.exists() || !from.renameTo(to)) {
            return false;
        }
        if (map != null && !from.equals(map.getProjectDirectory())) {
            com.lansatec.netspot.util.DatabaseManager.getInstance().setDatabase(map.getProjectDirectory().getName(), true, map.isSurvey(), "renameProjectOrZone");
            android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
            if (db != null) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("Name", to.getName());
                db.update("Zones", values, "Name = ?", new String[]{from.getName()});
                com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
            }
            com.lansatec.netspot.core.map.maploader.MapLoader.getInstance().clearAndGenerateMaps("");
        } else if (map != null || !mapCreateAddNewZone) {
            boolean survey = map != null ? map.isSurvey() : mapCreateSurvey;
            com.lansatec.netspot.util.DatabaseManager.getInstance().setDatabase(to.getName(), true, survey, "renameProjectOrZone");
            android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
            if (db != null) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("Name", to.getName());
                db.update(survey ? "SurveyData" : "PredictiveData", values, null, null);
                com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
            }
        }
        return true;
    }

    /**
     * Drops the Zones row named after the zone folder of path from the open project database.
     */
    public void removeZoneFromDB(String path) {
        String zoneName = new java.io.File(path).getName();
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db != null) {
            db.delete("Zones", "Name = ?", new String[]{zoneName});
            com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Sets the dates that are given (null leaves one as it is) and saves the map.
     */
    public void updateTimeModifiedForProject(com.lansatec.netspot.core.map.Map map, java.util.Date created, java.util.Date modified, java.util.Date lastOpened, String whoseCall) {
        if (map == null) {
            return;
        }
        if (created != null) {
            map.setTimeCreated(created);
        }
        if (modified != null) {
            map.setTimeModified(modified);
        }
        if (lastOpened != null) {
            map.setTimeLastOpened(lastOpened);
        }
        map.save();
    }

    /**
     * The create screen's result: mode 1 names the new zone and snapshot, stores the description
     * and saves the map at stage 1 (its calibration); mode 2 stores the calibration (units per pixel,
     * scan radius). Then the project list is rescanned with the new project's name, so it opens.
     */
    @Override
    public void onCalibrated(com.lansatec.netspot.core.map.Map map, int mode, float unitsPerPixel, int radius, String zoneName, String snapshotName, String comment, int createMode) {
        if (mode == 1) {
            map.setZoneName(zoneName);
            map.setSnapshotName(snapshotName);
            if (!mapCreateAddNewZone) {
                // A new zone's comment is its own (stored in its Zones row), not the project's.
                map.setDescription(comment);
            }
            map.setProjectStage(1);
        } else if (mode == 2) {
            map.setPx2centimeterRatio(unitsPerPixel);
            map.setRadius(radius);
            // The zone's Scale (pixels per unit) is what a project opened again reads.
            com.lansatec.netspot.util.DatabaseManager.getInstance().setDatabase(map.getProjectDirectory().getName(), true, map.isSurvey(), "onCalibrated");
            android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
            if (db != null) {
                db.execSQL("UPDATE Zones SET Scale = ? WHERE _id = (SELECT ZoneId FROM Snapshots WHERE _id = ?)", new Object[]{1 / unitsPerPixel, map.getSnapshotsID()});
                com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
            }
        }
        if (createMode == -1) {
            // The map screen's next step (createMode -1): mode is the stage it moves to.
            map.setProjectStage(mode);
        }
        com.lansatec.netspot.core.map.maploader.MapLoader.getInstance().saveMap(map, false, "onCalibrated");
        setCurrentMap(map, "onCalibrated");
        if (mode == 1) {
            // After the caller's remaining steps (the create screen saves the calibration and the
            // dates next); the create screen is left for the list first.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (createMode != -1 && getCurrentFragment() != null && getCurrentFragment() == getMapCreateFragment()) {
                    goBackWithAction("onCalibrated");
                }
                com.lansatec.netspot.core.map.maploader.MapLoader.getInstance().clearAndGenerateMaps(map.getName());
            });
        }
    }

    private String queryProjectString(String sql, String[] args) {
        String result = null;
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db != null) {
            android.database.Cursor c = db.rawQuery(sql, args);
            if (c.moveToFirst()) {
                result = c.getString(0);
            }
            c.close();
            com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
        }
        return result;
    }

    public String getSurveyNameFromDB(boolean survey) {
        return queryProjectString("SELECT Name FROM " + (survey ? "SurveyData" : "PredictiveData") + " ORDER BY _id LIMIT 1", null);
    }

    public int getProjectVersion(boolean survey) {
        String version = queryProjectString("SELECT Version FROM " + (survey ? "SurveyData" : "PredictiveData") + " ORDER BY _id LIMIT 1", null);
        try {
            return version != null ? Integer.parseInt(version.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isAndroidProject(boolean survey) {
        String os = queryProjectString("SELECT OS FROM " + (survey ? "SurveyData" : "PredictiveData") + " ORDER BY _id LIMIT 1", null);
        return os != null && os.startsWith("Android");
    }

    public boolean isChromebookProject(boolean survey) {
        String author = queryProjectString("SELECT Author FROM " + (survey ? "SurveyData" : "PredictiveData") + " ORDER BY _id LIMIT 1", null);
        return com.lansatec.netspot.menu.mapcreate.MapCreateFragment.DEFAULT_ANDROID_CHROMEBOOK_AUTHOR.equals(author);
    }

    public boolean isIOSProject(boolean survey) {
        String author = queryProjectString("SELECT Author FROM " + (survey ? "SurveyData" : "PredictiveData") + " ORDER BY _id LIMIT 1", null);
        return com.lansatec.netspot.menu.mapcreate.MapCreateFragment.DEFAULT_IOS_AUTHOR.equals(author);
    }

    /**
     * The zone whose map image is the given file (PNG name in Maps); the file's base name when no
     * row matches.
     */
    public String getZoneNameFromMapName(String mapFileName) {
        String name = queryProjectString("SELECT Zones.Name FROM Zones, Maps WHERE Zones.MapId = Maps._id AND Maps.PngName = ?", new String[]{mapFileName});
        return name != null ? name : org.apache.commons.io.FilenameUtils.removeExtension(mapFileName);
    }

    public boolean ifTableExists(String table) {
        return queryProjectString("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table}) != null;
    }

    /**
     * With a zone name: the walls of that zone. Otherwise: the routers of snapshot snapId.
     */
    public int getWallRoutersCountInTable(String zoneName, int snapId) {
        String count;
        if (zoneName != null && zoneName.length() > 0) {
            count = queryProjectString("SELECT count(*) FROM Walls, Zones WHERE Walls.ZoneId = Zones._id AND Zones.Name = ?", new String[]{zoneName});
        } else {
            count = queryProjectString("SELECT count(*) FROM Routers WHERE SnapId = ?", new String[]{String.valueOf(snapId)});
        }
        return count != null ? Integer.parseInt(count) : 0;
    }

    public void upgradeNoGuidDB(com.lansatec.netspot.core.map.Map map) {
        com.lansatec.netspot.util.DatabaseManager.getInstance().setDatabase(map.getProjectDirectory().getName(), true, map.isSurvey(), "upgradeNoGuidDB");
        upgradeNoGuidDB(map.isSurvey());
    }

    /**
     * Adds the GUID columns an older project database lacks (the current format has them).
     */
    public void upgradeNoGuidDB(boolean survey) {
        if (isNoGUIDVersion()) {
            return;
        }
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db == null) {
            return;
        }
        String[][] columns = {{survey ? "SurveyData" : "PredictiveData", "ProjectGuid"}, {"Zones", "ZoneGuid"}, {"Zones", "MapGuid"}, {"Snapshots", "SnapshotGuid"}};
        for (String[] column : columns) {
            android.database.Cursor c = db.rawQuery("PRAGMA table_info(" + column[0] + ")", null);
            boolean found = false;
            while (c.moveToNext()) {
                if (column[1].equals(c.getString(c.getColumnIndexOrThrow("name")))) {
                    found = true;
                }
            }
            c.close();
            if (!found) {
                db.execSQL("ALTER TABLE " + column[0] + " ADD COLUMN " + column[1] + " TEXT");
            }
        }
        com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * A demo project's database is put back from its backup copy (database.db3.bak), if any.
     */
    public void backupRestoreDB(com.lansatec.netspot.core.map.Map map, boolean restore) {
        java.io.File db = new java.io.File(map.getProjectDirectory(), "database.db3");
        java.io.File backup = new java.io.File(map.getProjectDirectory(), "database.db3.bak");
        try {
            if (restore && backup.exists()) {
                com.lansatec.netspot.util.FileUtils.copyFile(backup, db);
            } else if (!restore && db.exists()) {
                com.lansatec.netspot.util.FileUtils.copyFile(db, backup);
            }
        } catch (java.io.IOException e) {
            android.util.Log.e("projects", "backupRestoreDB", e);
        }
    }

    /**
     * Before an export: networks recorded twice at one scan point keep their first row.
     */
    public void deleteDoubledBSSIDAndPoints(com.lansatec.netspot.core.map.Map map) {
        if (!map.isSurvey()) {
            return;
        }
        com.lansatec.netspot.util.DatabaseManager.getInstance().setDatabase(map.getProjectDirectory().getName(), true, true, "deleteDoubledBSSIDAndPoints");
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db != null) {
            db.execSQL("DELETE FROM WlanNetworks WHERE _id NOT IN (SELECT min(_id) FROM WlanNetworks GROUP BY ScanPointId, BSSID)");
            com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Counts of the open project database: zones, snapshots, scan points (survey), and the
     * project description.
     */
    public com.lansatec.netspot.menu.maplist.ProjectStat getScanPointsCount(boolean survey) {
        String zones = queryProjectString("SELECT count(*) FROM Zones", null);
        String snaps = queryProjectString("SELECT count(*) FROM Snapshots", null);
        String points = survey ? queryProjectString("SELECT count(*) FROM ScanPoints", null) : "0";
        if (zones == null || snaps == null || points == null) {
            return null;
        }
        String description = queryProjectString("SELECT Description FROM " + (survey ? "SurveyData" : "PredictiveData") + " ORDER BY _id LIMIT 1", null);
        return new com.lansatec.netspot.menu.maplist.ProjectStat(Integer.parseInt(zones), Integer.parseInt(snaps), Integer.parseInt(points), description);
    }

    /**
     * The rows of the current project's details screen, read from its database: per zone a ZONE
     * row (standing for the zone's last snapshot), its SNAPSHOT rows and a NEW_SNAPSHOT row, then
     * one NEW_ZONE row. The given details screen gets them with the last snapshot (latest Time)
     * as the selected row; that row is returned (null when the project has none).
     */
    public com.lansatec.netspot.menu.maplist.ZoneSnapshotItem updateMapZonesFragmentAdapter(app.mapinfo.MapViewInformationFragment fragment, String whoseCall) {
        com.lansatec.netspot.core.map.Map map = getCurrentMap(whoseCall);
        if (map == null) {
            return null;
        }
        com.lansatec.netspot.util.DatabaseManager.getInstance().setDatabase(map.getProjectDirectory().getName(), true, map.isSurvey(), whoseCall);
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db == null) {
            return null;
        }
        java.util.List<com.lansatec.netspot.menu.maplist.ZoneSnapshotItem> items = new java.util.ArrayList<>();
        com.lansatec.netspot.menu.maplist.ZoneSnapshotItem last = null;
        String lastTime = null;
        android.database.Cursor zones = db.rawQuery("SELECT _id, Name, Scale, Description, " + (map.isSurvey() ? "ScanDiameterCm" : "0") + " FROM Zones ORDER BY _id", null);
        while (zones.moveToNext()) {
            int zoneId = zones.getInt(0);
            String zoneName = zones.getString(1);
            String zoneDescription = zones.getString(3) != null ? zones.getString(3) : "";
            float scale = zones.getFloat(2);
            float diameter = zones.getFloat(4);
            java.util.List<com.lansatec.netspot.menu.maplist.ZoneSnapshotItem> snapshots = new java.util.ArrayList<>();
            android.database.Cursor c = db.rawQuery("SELECT _id, Name, Description, Time FROM Snapshots WHERE ZoneId = ? ORDER BY _id", new String[]{String.valueOf(zoneId)});
            int snapCount = c.getCount();
            com.lansatec.netspot.menu.maplist.ZoneSnapshotItem zoneLast = null;
            while (c.moveToNext()) {
                com.lansatec.netspot.menu.maplist.ZoneSnapshotItem snapshot = new com.lansatec.netspot.menu.maplist.ZoneSnapshotItem(c.getString(1), zoneId, c.getInt(0),
                        com.lansatec.netspot.menu.maplist.ZoneSnapshotItemType.SNAPSHOT, c.getString(2) != null ? c.getString(2) : "", zoneName, map.getName(),
                        snapCount, c.getString(1), scale, diameter, parseDbTime(c.getString(3)), map.checkStoredReadyForVisualization(c.getInt(0)));
                snapshots.add(snapshot);
                zoneLast = snapshot;
                String time = c.getString(3) != null ? c.getString(3) : "";
                if (last == null || time.compareTo(lastTime) >= 0) {
                    last = snapshot;
                    lastTime = time;
                }
            }
            c.close();
            items.add(new com.lansatec.netspot.menu.maplist.ZoneSnapshotItem(zoneName, zoneId, zoneLast != null ? zoneLast.snapshot_id : 0,
                    com.lansatec.netspot.menu.maplist.ZoneSnapshotItemType.ZONE, zoneDescription, zoneName, map.getName(),
                    snapCount, zoneLast != null ? zoneLast.snapName : null, scale, diameter, null, false));
            items.addAll(snapshots);
            items.add(new com.lansatec.netspot.menu.maplist.ZoneSnapshotItem("", zoneId, 0,
                    com.lansatec.netspot.menu.maplist.ZoneSnapshotItemType.NEW_SNAPSHOT, "", zoneName, map.getName(),
                    snapCount, null, scale, diameter, null, false));
        }
        zones.close();
        com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
        items.add(new com.lansatec.netspot.menu.maplist.ZoneSnapshotItem("", 0, 0,
                com.lansatec.netspot.menu.maplist.ZoneSnapshotItemType.NEW_ZONE, "", null, map.getName(), 0, null, 0, 0, null, false));
        if (fragment != null) {
            fragment.setProjectParameters(items, last);
        }
        return last;
    }

    /**
     * A DATETIME column (UTC "yyyy-MM-dd HH:mm:ss", as CURRENT_TIMESTAMP writes it); null when
     * empty or in another form.
     */
    private java.util.Date parseDbTime(String time) {
        if (time == null) {
            return null;
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(time);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /**
     * When the snapshot was last written (its Time), from the open project database.
     */
    public java.util.Date getSnapshotTimeLastOpenedFromDB(int snapID) {
        return parseDbTime(queryProjectString("SELECT Time FROM Snapshots WHERE _id = ?", new String[]{String.valueOf(snapID)}));
    }

    /**
     * Sets a snapshot's description and, when name is given, its name in the open project
     * database.
     */
    public void renameSnapshot(com.lansatec.netspot.core.map.Map map, String description, String name, long snapshotID) {
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db == null) {
            return;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        if (description != null) {
            values.put("Description", description);
        }
        if (name != null) {
            values.put("Name", name);
        }
        if (values.size() > 0) {
            db.update("Snapshots", values, "_id = ?", new String[]{String.valueOf(snapshotID)});
        }
        com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
        updateMapZonesFragmentAdapter(getMapInformationFragment(), "renameSnapshot");
    }

    /**
     * Snapshots of the selected row's zone (the details screen words its title by it).
     */
    public int getSurveyCount(com.lansatec.netspot.menu.maplist.ZoneSnapshotItem item) {
        return item != null ? item.snapCount : 0;
    }

    // ---- discover ----

    /**
     * True while the Discover screen (phone layout) shows its comparison page, the channel graphs.
     */
    public boolean isComparisonVisible() {
        Fragment discover = getDiscoverFragment();
        return discover instanceof com.lansatec.netspot.menu.discover.DiscoverMainFragment && discover.isVisible()
                && ((com.lansatec.netspot.menu.discover.DiscoverMainFragment) discover).getCurrentGraphType() == 1;
    }

    private ui.accesspoint.NetworkCardPresenter discoverCardPresenter;

    /**
     * The connected network's card and the empty-list note of the Discover screen follow every
     * scan from the first time the screen is opened.
     */
    void registerDiscoverCard() {
        if (discoverCardPresenter == null) {
            discoverCardPresenter = new ui.accesspoint.NetworkCardPresenter(this);
            AppState.INSTANCE.getWifiController().register(discoverCardPresenter);
        }
    }

    /**
     * A tap on the connected network's card: the speed test of that connection.
     */
    @Override
    public void onAction() {
        OnSpeedTestFromMainActivityInteraction();
    }

    /**
     * Build flavour with the Discover screen only (shows its help and feedback items); off here.
     */
    public static final boolean DISCOVER_ONLY_BUILD = false;
    static final String DISCOVER_EXPORT_TAG = "discoverExportFragment";

    /**
     * Opens the list of networks seen so far, for export as CSV files.
     */
    public void showDiscoverExportFragment() {
        Fragment existing = getSupportFragmentManager().findFragmentByTag(DISCOVER_EXPORT_TAG);
        showFragment(existing != null ? existing : new com.lansatec.netspot.wifi.exportdiscover.DiscoverExportFragment(), DISCOVER_EXPORT_TAG);
    }

    static final String DISCOVER_TAG = "discoverFragment";
    static final String BEST_CHANNELS_TAG = "bestChannelsFragment";
    private boolean discoverFilterMode = false;
    private boolean discoverUpdateStatus = false;
    private com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints discoverSelectedAccessPoints;
    private app.ui.wifi.WifiDialogController discoverFilterDialog;

    /**
     * Opens the Discover screen and hands it the filter dialog.
     */
    public void showDiscoverFragment() {
        Fragment existing = getDiscoverFragment();
        com.lansatec.netspot.menu.discover.DiscoverMainFragment discover = existing != null
                ? (com.lansatec.netspot.menu.discover.DiscoverMainFragment) existing
                : com.lansatec.netspot.menu.discover.DiscoverMainFragment.newInstance("", "");
        if (discoverFilterDialog == null) {
            discoverFilterDialog = app.ui.wifi.WifiDialogController.create(null);
        }
        discover.setFilter(discoverFilterDialog);
        showFragment(discover, DISCOVER_TAG);
        registerDiscoverCard();
    }

    public Fragment getDiscoverFragment() {
        return getSupportFragmentManager().findFragmentByTag(DISCOVER_TAG);
    }

    /**
     * True while the Discover screen or its export list is shown; the scanner scans only then.
     */
    public boolean isDiscoverNowRunning() {
        Fragment discover = getDiscoverFragment();
        Fragment export = getSupportFragmentManager().findFragmentByTag(DISCOVER_EXPORT_TAG);
        return (discover != null && discover.isAdded() && !discover.isHidden())
                || (export != null && export.isAdded() && !export.isHidden());
    }

    /**
     * False while a Discover pager (the screen's own or the channel graphs') is between pages.
     */
    public boolean isAllSwipeFinished() {
        Fragment discover = getDiscoverFragment();
        if (!(discover instanceof com.lansatec.netspot.menu.discover.DiscoverMainFragment)) {
            return true;
        }
        com.lansatec.netspot.menu.discover.DiscoverMainFragment main = (com.lansatec.netspot.menu.discover.DiscoverMainFragment) discover;
        com.lansatec.netspot.wifi.channelgraph.ChannelGraphFragment graph = main.getChannelGraphFragment();
        return main.getViewPagerSwipeFinished() && (graph == null || graph.getViewPagerSwipeFinished());
    }

    /**
     * Records whether the last scan reached the lists (false when it was dropped during a swipe).
     */
    public void setUpdateStatus(boolean updated, String from, boolean useHandler) {
        discoverUpdateStatus = updated;
    }

    public boolean getUpdateStatus() {
        return discoverUpdateStatus;
    }

    public com.lansatec.netspot.wifi.channelgraph.ChannelGraphFragment getGraphFragment() {
        Fragment discover = getDiscoverFragment();
        return discover instanceof com.lansatec.netspot.menu.discover.DiscoverMainFragment
                ? ((com.lansatec.netspot.menu.discover.DiscoverMainFragment) discover).getChannelGraphFragment() : null;
    }

    /**
     * The selection shared by graphs that were given none of their own.
     */
    public com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints getChannelSelectedAccessPoints() {
        if (discoverSelectedAccessPoints == null) {
            discoverSelectedAccessPoints = new com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints();
        }
        return discoverSelectedAccessPoints;
    }

    /**
     * From a network row: the channel graph page, scrolled to that network.
     */
    public void goGraph(String bssid) {
        Fragment discover = getDiscoverFragment();
        if (discover instanceof com.lansatec.netspot.menu.discover.DiscoverMainFragment) {
            ((com.lansatec.netspot.menu.discover.DiscoverMainFragment) discover).goGraph(bssid);
        }
    }

    public void showBestChannelsFragment() {
        Fragment existing = getSupportFragmentManager().findFragmentByTag(BEST_CHANNELS_TAG);
        showFragment(existing != null ? existing : new app.wifi.channels.BestChannelsFragment(), BEST_CHANNELS_TAG);
    }

    /**
     * After a new sort order: the lists are rebuilt from the last scan.
     */
    public void updateFromMenu() {
        refreshList();
    }

    /**
     * The lists are rebuilt from the last scan, and the filter captions follow the filters.
     */
    public void refreshList() {
        AppState.INSTANCE.getWifiController().updateNotifiersFromGraph(true, false, "refreshList");
        updateFilterButtonsCaptions();
    }

    public void updateFilterButtonsCaptions() {
        Fragment discover = getDiscoverFragment();
        if (discover instanceof com.lansatec.netspot.menu.discover.DiscoverMainFragment) {
            ((com.lansatec.netspot.menu.discover.DiscoverMainFragment) discover).updateFilterButtonsCaptions();
        }
    }

    public void onFilterDialogClosed() {
        updateFilterButtonsCaptions();
    }

    public void refreshOptionIcons() {
        invalidateOptionsMenu();
    }

    /**
     * True while the filter row is open (menu: save filters instead of open filters).
     */
    public boolean getFilterMode() {
        return discoverFilterMode;
    }

    public void OnOpenFilterInteraction() {
        discoverFilterMode = true;
        showDiscoverFilterRow(true);
        refreshOptionIcons();
    }

    public void OnSaveFiltersFromMainActivityInteraction(boolean saveSSID) {
        AppState.INSTANCE.getPresenter().applyFilters();
        discoverFilterMode = false;
        showDiscoverFilterRow(false);
        refreshOptionIcons();
        refreshList();
    }

    /**
     * Discover's filter row (SSID search and strength toggles): shown and bound to a new filter
     * controller while filter mode is open, hidden when it closes.
     */
    private void showDiscoverFilterRow(boolean open) {
        Fragment discover = getDiscoverFragment();
        if (!(discover instanceof com.lansatec.netspot.menu.discover.DiscoverMainFragment)
                || ((com.lansatec.netspot.menu.discover.DiscoverMainFragment) discover).getDiscoverMainView() == null) {
            return;
        }
        android.widget.LinearLayout row = ((com.lansatec.netspot.menu.discover.DiscoverMainFragment) discover).getDiscoverMainView().findViewById(R.id.discover_filters);
        row.setVisibility(open ? android.view.View.VISIBLE : android.view.View.GONE);
        if (open) {
            discoverFilterDialog = app.ui.wifi.WifiDialogController.create(row);
            ((com.lansatec.netspot.menu.discover.DiscoverMainFragment) discover).setFilter(discoverFilterDialog);
            discoverFilterDialog.showOptions(null, null, null, (CustomSearchView) row.findViewById(R.id.filter_search));
        }
    }

    public void onFragmentInteraction(android.net.Uri uri) {
    }

    /**
     * Large screens (smallest width 600 dp) get the tablet layout.
     */
    public boolean isTabletMode() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Switches Wi-Fi on where the app may; from Android 10 on, the system's Wi-Fi panel is opened.
     */
    public void activateWiFi() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startActivity(new android.content.Intent(android.provider.Settings.Panel.ACTION_WIFI));
        } else {
            AppState.INSTANCE.getWifiController().getWifiManager().setWifiEnabled(true);
        }
    }

    // ---- speed test ----

    /** Time of day in the default locale's short form, e.g. "14:05" (a speed-test result's time). */
    public String formatTime(java.util.Date date) {
        return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(date);
    }
    @Override
    public void OnSpeedTestFromMainActivityInteraction() {
        openSpeedTest(false);
    }


    /**
     * Opens the speed-test screen (its results list with the gauge panel folded away). The flag
     * is the caller's; the screen opens the same way for both values.
     */
    public void openSpeedTest(boolean flag) {
        Fragment existing = getSupportFragmentManager().findFragmentByTag("SpeedTestFragment");
        showFragment(existing != null ? existing : speedtest.SpeedTestFragment.newInstance("", ""), "SpeedTestFragment");
    }

    /**
     * Day and abbreviated month in the default locale, e.g. "Mar 5", with the year after it when
     * withYear is set.
     */
    public String formatShortDate(java.util.Date date, boolean withYear) {
        return new java.text.SimpleDateFormat(withYear ? "MMM d, yyyy" : "MMM d", java.util.Locale.getDefault()).format(date);
    }

    /**
     * The connected network's SSID taken from the latest scan (matched by BSSID), for when the
     * platform reports "<unknown ssid>"; empty when no scan result matches.
     */
    public String getFallbackSsid() {
        android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null && info.getBSSID() != null) {
            for (android.net.wifi.ScanResult result : wifiManager.getScanResults()) {
                if (info.getBSSID().equalsIgnoreCase(result.BSSID)) {
                    return result.SSID;
                }
            }
        }
        return "";
    }

    /**
     * Writes an error that the code reports without showing it to the log.
     */
    public void reportError(String message) {
        android.util.Log.e("WifiSurvey", message);
    }

    // ---- survey map ----

    /** Before a plan is built for a newly shown map: no fingers, moving access point, touch listeners or progress of the last plan remain. */
    public void prepareMapState() {
        planFingersCount = 0;
        movingRouterName = null;
        planTouchListeners.clear();
        planProgressDone = 0;
        planProgressTotal = 0;
    }

    /**
     * Drawing of the heat-map overlay (MapOverlayView, read when the map view is built): the heat map
     * is clipped to the measured outline (no skip); the outline is filled from the bitmap through the
     * map clip when the heat map comes as a bitmap (useBitmapDecoding), else the drawable is
     * clipped to it; layered mode (rotation, outline, underlying-map and grey-out settings), not plain;
     * heat-map images cover the plan exactly, so no offset bounds.
     */
    public boolean isSkipMapClip() {
        return false;
    }

    public boolean isUseMapClip() {
        return useBitmapDecoding() && isPredictiveEnabled();
    }

    public boolean isPlainOverlayMode() {
        return false;
    }

    public boolean isOffsetBoundsEnabled() {
        return false;
    }

    /**
     * The map screen is the shown screen; not while an access point's screens are over it (their
     * back commits an edit of a placed access point, RouterFragment.accept).
     */
    public boolean isInForeground() {
        return getCurrentFragment() != null && getCurrentFragment() == getMapViewFragment();
    }

    /** The activity is not started (in the background): map layers skip drawing. */
    public boolean isInBackground() {
        return !getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED);
    }

    /** Survey heat-map blur: the large radius (25; 20 otherwise). */
    public boolean isNewAlgoritm() {
        return true;
    }

    /** Survey heat-map blur switched off (build flag): off, the heat map is blurred. */
    public boolean isAndroid8Algoritm() {
        return false;
    }

    /** Centre frequency (MHz) of a channel: band 2 (6 GHz) from channelMap6Ghz, other bands from channelMap; 0 when unknown. */
    public int getChannelValue(int channel, int band) {
        Integer frequency = band == 2 ? channelMap6Ghz.get(channel) : channelMap.get(channel);
        return frequency != null ? frequency : 0;
    }

    /** Width in MHz of a stored channel width (a WiFiWidth name); 20 MHz when unknown. */
    public int parseChannelWidth(String width) {
        try {
            return com.lansatec.netspot.wifi.band.WiFiWidth.valueOf(width).getFrequencyWidth();
        } catch (Exception e) {
            return com.lansatec.netspot.wifi.band.WiFiWidth.MHZ_20.getFrequencyWidth();
        }
    }

    /**
     * Opens the visualization options screen under tag: mode "1" visualization, "2"/"4" calibration,
     * "3" networks of a heat map; title and subtitle head it. id names the map or heat map it is
     * about (the screen reads both from the map screen). Back returns to the screen it was opened from.
     */
    public void showVisualizationOptions(String mode, String title, String tag, String subtitle, String id) {
        Fragment old = getSupportFragmentManager().findFragmentByTag(tag);
        if (old != null) {
            getSupportFragmentManager().beginTransaction().remove(old).commitNow();
        }
        backTags.put(tag, getCurrentFragmentTag());
        showFragment(com.lansatec.netspot.VisualizationOptionsFragment.newInstance(mode, title, subtitle), tag);
    }

    /** The options screen laid over the map screen, or null. */
    public Fragment getOverlayFragment() {
        return getSupportFragmentManager().findFragmentByTag("visualizationOptionsFragment");
    }

    /** Closes the options screen laid over the map screen (the map's size changed under it). */
    public void closeOverlayFragment(String whoseCall) {
        Fragment overlay = getOverlayFragment();
        if (overlay != null && !isFinishing()) {
            getSupportFragmentManager().beginTransaction().remove(overlay).commitAllowingStateLoss();
        }
    }

    private Boolean predictiveSupported;

    /** The device runs the planner's heat-map engine (its native library loads). */
    public boolean isSupported() {
        if (predictiveSupported == null) {
            try {
                System.loadLibrary("predictive");
                predictiveSupported = true;
            } catch (Throwable e) {
                predictiveSupported = false;
            }
        }
        return predictiveSupported;
    }

    /** Onboarding is on and step names one of its tips. */
    public boolean isGuideStep(String step) {
        for (com.lansatec.netspot.onboarding.OnboardingLayout.OnboardingArray tip : com.lansatec.netspot.onboarding.OnboardingLayout.OnboardingArray.values()) {
            if (tip.name().equalsIgnoreCase(step)) return isOnboardingEnabled();
        }
        return false;
    }

    /** The user did what the tip asked: the onboarding overlay redraws (showing the next tip). */
    public void nextGuideStep() {
        if (isOnboardingEnabled()) getOnboardingLayout().refresh("nextGuideStep");
    }

    /** While the map measures a point, the bottom menu is hidden and the options menu redrawn. */
    public void setScanMode(boolean scanning, boolean fromBackground, String whoseCall) {
        setBottomMenuVisible(!scanning);
        refreshOptionIcons();
    }

    /** Scan points measured in snapshot snapId of the open project. */
    public int countScanPoints(long snapId) {
        android.database.sqlite.SQLiteDatabase db = com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
        if (db == null) return 0;
        int count = 0;
        android.database.Cursor c = db.rawQuery("SELECT count(*) FROM ScanPoints WHERE SnapId = ?", new String[]{String.valueOf(snapId)});
        if (c.moveToFirst()) count = c.getInt(0);
        c.close();
        com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /** Whether the open project's WlanNetworks has the WiFiBand column, as the map screen last found it (null: ask the database). */
    private Boolean wlanBandColumn;

    public void setHasBandColumn(boolean hasBandColumn) {
        wlanBandColumn = hasBandColumn;
    }

    public boolean hasBandColumn() {
        return wlanBandColumn != null ? wlanBandColumn : isWiFiBandExistsInDB();
    }

    /**
     * Whether the analytics event of this step was already sent for the project; marks it sent,
     * so a step's event goes out once per project (stored per project name).
     */
    public boolean isEventLogged(com.lansatec.netspot.core.map.Map map, events.SurveyStep step) {
        if (map == null || step == null) return false;
        android.content.SharedPreferences prefs = getSharedPreferences("survey_events", MODE_PRIVATE);
        String key = map.getName() + "|" + step.name();
        boolean logged = prefs.getBoolean(key, false);
        if (!logged) prefs.edit().putBoolean(key, true).apply();
        return logged;
    }

    /** The network filter typed on the visualization screens (its clear action shows while non-empty). */
    private String filterText = "";

    public String getFilterText() {
        return filterText;
    }

    public void setFilterText(String text) {
        filterText = text == null ? "" : text;
    }

    /** A screen's configuration changed (rotation): rebuilds its view by detaching and attaching it. */
    public void onFragmentConfigurationChanged(String tag) {
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null && !isFinishing()) {
            getSupportFragmentManager().beginTransaction().detach(fragment).commitNowAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(fragment).commitNowAllowingStateLoss();
        }
    }

    /**
     * True while the open project comes from the other platform (isIOSProject) and Plus is not
     * bought (checkSubscription): such a project needs the purchase before its survey or plan is
     * marked done.
     */
    public boolean checkIosPurchase(boolean isSurvey) {
        return isIOSProject(isSurvey) && !checkSubscription();
    }

    /** A map is open (the map screen has something to show). */
    public boolean isMapEnabled() {
        return getCurrentMap("isMapEnabled") != null;
    }

    /** The open map is a planning (predictive) project. */
    public boolean isPredictiveEnabled() {
        com.lansatec.netspot.core.map.Map map = getCurrentMap("isPredictiveEnabled");
        return map != null && !map.isSurvey();
    }

    /**
     * Heat maps come as drawables, planning ones too: the overlay draws a bitmap only through the
     * measured outline, which a plan has not.
     */
    public boolean useBitmapDecoding() {
        return false;
    }

    /** Map rotation by two-finger gesture: off (the map screen offers no rotation setting). */
    private boolean mapRotationEnabled = false;

    public boolean getRotationEnabled() {
        return mapRotationEnabled;
    }

    /** A view that takes the map's touches in place of the map (marker drags, measuring), and its listener. */
    public static class TouchTarget {
        private final android.view.View.OnTouchListener listener;
        private final android.view.View view;

        public TouchTarget(android.view.View.OnTouchListener listener, android.view.View view) {
            this.listener = listener;
            this.view = view;
        }

        public android.view.View.OnTouchListener getListener() {
            return listener;
        }

        public android.view.View getView() {
            return view;
        }
    }

    /** The view now taking the map's touches (null: the map itself); while set, forwarding is blocked. */
    private android.view.View touchOwner;

    public boolean isTouchBlocked() {
        return touchOwner != null;
    }

    public void notifyTouch(android.view.View owner, String whoseCall) {
        touchOwner = owner;
    }

    static final String MAP_VIEW_TAG = "mapFragment";
    private com.lansatec.netspot.menu.mapview.MapViewFragment mapViewFragment;
    /** The map screen's gesture state (ovh.plrapps.mapview.MapView.STATE_*). */
    private int mapState;

    /** The survey map screen, or null before it was first opened. */
    public com.lansatec.netspot.menu.mapview.MapViewFragment getMapViewFragment() {
        if (mapViewFragment == null) {
            Fragment shown = getSupportFragmentManager().findFragmentByTag(MAP_VIEW_TAG);
            if (shown instanceof com.lansatec.netspot.menu.mapview.MapViewFragment) {
                mapViewFragment = (com.lansatec.netspot.menu.mapview.MapViewFragment) shown;
            }
        }
        return mapViewFragment;
    }

    /** Opens the current map (getCurrentMap) on the survey map screen; back returns to backFragmentTag. */
    public void showMapViewFragment(String backFragmentTag) {
        if (getMapViewFragment() == null) {
            mapViewFragment = new com.lansatec.netspot.menu.mapview.MapViewFragment();
        }
        mapViewFragment.setSourceFragmentTag(backFragmentTag);
        backTags.put(MAP_VIEW_TAG, backFragmentTag);
        showFragment(mapViewFragment, MAP_VIEW_TAG);
    }

    /** Tile drawing options of the map view: the library defaults. */
    public app.tiles.TileStyle getTileOptions() {
        return new app.tiles.TileStyle() {
        };
    }

    public void setState(int state) {
        mapState = state;
    }

    public int getState() {
        return mapState;
    }

    // ---- planner ----

    /**
     * A new access point was saved from the model screens: the map shows again and lays its access
     * points out anew.
     */
    public void refreshRouterList(String actionId) {
        if (getMapViewFragment() != null) {
            showFragment(getMapViewFragment(), MAP_VIEW_TAG);
            getMapViewFragment().notifyRoutersChanged(actionId);
        }
    }

    /**
     * Opens the access-point model screen: mode "1" the vendor list, "2" the models of the vendor
     * named by value, "4" the band settings of the model whose id is value. A fresh screen each time.
     */
    public void openRouterSettings(String mode, String type, String value) {
        String tag = "1".equals(mode) ? "predictiveVendorsFragment" : "2".equals(mode) ? "predictiveModelsFragment" : "predictiveSettingsFragment";
        Fragment old = getSupportFragmentManager().findFragmentByTag(tag);
        if (old != null) {
            getSupportFragmentManager().beginTransaction().remove(old).commitNow();
        }
        showFragment(app.router.RouterFragment.newInstance(mode, value), tag);
    }

    // PredictiveLoader.PlanHost: the plan editor's host. Several members carry names that differ
    // from what they do; each says what it does.
    private com.lansatec.predictive.PredictiveLoader planLoader;
    private com.lansatec.predictive.WallSegment activePlanWall;
    private String movingRouterName;
    private int planFingersCount;
    private int planProgressDone, planProgressTotal;
    private final java.util.ArrayList<android.view.View.OnTouchListener> planTouchListeners = new java.util.ArrayList<>();

    /** The plan editor of the map on screen, or null when no plan is shown. */
    private com.lansatec.predictive.WallEditorView findPlanView(android.view.View view) {
        if (view instanceof com.lansatec.predictive.WallEditorView) return (com.lansatec.predictive.WallEditorView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                com.lansatec.predictive.WallEditorView found = findPlanView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The map view the plan lies on (the plan view's parent), or null. */
    private android.view.View planMapView() {
        com.lansatec.predictive.PredictiveLoader loader = getLoader();
        if (loader == null || !(loader.getPlanView().getParent() instanceof android.view.View)) return null;
        return (android.view.View) loader.getPlanView().getParent();
    }

    /** The loader of the plan shown on the map. */
    @Override
    public com.lansatec.predictive.PredictiveLoader getLoader() {
        com.lansatec.predictive.WallEditorView planView = findPlanView(getWindow().getDecorView());
        if (planView != null) planLoader = planView.getModel();
        return planLoader;
    }

    /** The loader starts reading the plan of a map; it is found on screen from then on. */
    @Override
    public void beginLoad() {
        planLoader = null;
        activePlanWall = null;
    }

    /** True in visualization mode (the plan is only shown); the planner always edits. */
    @Override
    public boolean isLoaded() {
        return false;
    }

    /** True on a demo project, whose plan and access points may not be edited. */
    @Override
    public boolean isModified() {
        com.lansatec.netspot.menu.mapview.MapViewFragment mapScreen = getMapViewFragment();
        return mapScreen != null && mapScreen.getScanSession() != null && mapScreen.getScanSession().isDemoProject();
    }

    /** The name of the access point being moved by a finger, null when none is. */
    @Override
    public String getFilesPath() {
        return movingRouterName;
    }

    /** True while the map slides under a finger. */
    @Override
    public boolean isEditing() {
        return planFingersCount > 1;
    }

    /** The number of fingers on the screen in the current gesture. */
    @Override
    public int getOrientation() {
        return planFingersCount;
    }

    /** True while the plan is read-only: walls cannot be selected or added. */
    @Override
    public boolean isFirstRun() {
        return false;
    }

    /** A marker of the active wall was released after a long press: opens the wall's action sheet. */
    @Override
    public void moveMarker(final com.lansatec.predictive.MarkerType type, final float x, final float y) {
        com.lansatec.netspot.menu.mapview.MapViewFragment mapScreen = getMapViewFragment();
        if (getLoader() == null || mapScreen == null) return;
        java.util.List<com.lansatec.predictive.WallSegment> walls = new java.util.ArrayList<>();
        if (activePlanWall != null) walls.add(activePlanWall);
        com.lansatec.netspot.menu.predictive.PredictiveModeDialogFragment.newInstance(getMapListFragment(), walls, mapScreen.getMapView(), x, y, type)
                .show(getSupportFragmentManager(), "openOptionsMenu");
    }

    /** Looks up a string resource by its name; the name itself when there is none. */
    @Override
    public String getResourceString(String key) {
        int id = getResources().getIdentifier(key, "string", getPackageName());
        return id == 0 ? key : getString(id);
    }

    /** The wall whose handles are shown (null: none). */
    @Override
    public void addWall(com.lansatec.predictive.WallSegment wall) {
        activePlanWall = wall;
        if (getMapViewFragment() != null && getMapViewFragment().getView() != null) {
            getMapViewFragment().updateMarkerViews(wall, "addWall");
        }
    }

    /** The open project's database. */
    @Override
    public android.database.sqlite.SQLiteDatabase getDatabase() {
        return com.lansatec.netspot.util.DatabaseManager.getInstance().openDatabase();
    }

    /** Releases the database handed out by getDatabase. */
    @Override
    public void resetView() {
        com.lansatec.netspot.util.DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Selects a wall, as addWall does: the map's object panel shows for it (its settings open from
     * the panel's edit button or the wall sheet's Settings).
     */
    @Override
    public void selectWall(com.lansatec.predictive.WallSegment wall) {
        addWall(wall);
    }

    /** How far access-point captions are shifted down, in pixels. */
    @Override
    public float getDensityScale() {
        return getResources().getDisplayMetrics().density;
    }

    @Override
    public android.graphics.Point getDisplaySize() {
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new android.graphics.Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The first access point was added to the plan. */
    @Override
    public void hideMenu() {
    }

    /** The first wall was added to the plan. */
    @Override
    public void updateLayout() {
    }

    /** The plan's catalogue files: [0] access-point models, [1] wall materials. */
    @Override
    public String[] getModelPaths() {
        String dir = getFilesDir() + java.io.File.separator + "Json" + java.io.File.separator;
        return new String[]{dir + "RouterModels.json", dir + "WallMaterials.json"};
    }

    @Override
    public String[] getStringPaths() {
        return getModelPaths();
    }

    /** Horizontal scroll of the map under the plan, plus offset. */
    @Override
    public float toDp(float offset) {
        android.view.View map = planMapView();
        return map == null ? offset : map.getScrollX() + offset;
    }

    /** Vertical scroll of the map under the plan, plus offset. */
    @Override
    public float toPixels(float offset) {
        android.view.View map = planMapView();
        return map == null ? offset : map.getScrollY() + offset;
    }

    /** Scrolls the map under the plan to this position. */
    @Override
    public void scrollBy(int x, int y) {
        android.view.View map = planMapView();
        if (map != null) map.scrollTo(x, y);
    }

    /** Progress of the heat-map calculation: readings done of total. */
    @Override
    public void setViewSize(int total, int done) {
        planProgressTotal = total;
        planProgressDone = done;
    }

    /** A wall moved: the map's undo and redo state may have changed. */
    @Override
    public void refreshView() {
        android.view.View map = planMapView();
        if (map != null) map.invalidate();
    }

    /** An access point's view takes the touches of the current gesture. */
    @Override
    public void setTouchListener(android.view.View.OnTouchListener onTouch, android.view.View panView) {
        if (!planTouchListeners.contains(onTouch)) planTouchListeners.add(onTouch);
    }

    /** The gesture ended: no access point's view takes the touches any more. */
    @Override
    public void clearSelection() {
        planTouchListeners.clear();
    }

    /** True when the context dialog of a marker may be shown. */
    @Override
    public boolean isReady() {
        return !isFinishing();
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        int action = event.getActionMasked();
        planFingersCount = action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL
                ? 0 : event.getPointerCount();
        return super.dispatchTouchEvent(event);
    }

    // ---- paywall, onboarding, feedback ----

    /** Store products: Plus by subscription, Plus for life (and its undiscounted price), Pro. */
    static final String PLUS_SUBSCRIPTION_ID = "plus_subscription";
    static final String PLUS_LIFETIME_ID = "plus_lifetime";
    static final String PLUS_LIFETIME_FULL_ID = "plus_lifetime_full";
    static final String PRO_LICENSE_ID = "pro_license";
    static final String PAYWALL_TAG = "payWallFragment";

    private com.android.billingclient.api.BillingClient billingClient;
    /** The result of the last purchase flow, null before any. */
    com.android.billingclient.api.d_2 lastBillingResult;

    private com.lansatec.netspot.onboarding.OnboardingLayout onboardingLayout;
    private com.lansatec.netspot.onboarding.OnboardingHint onboardingHint;
    private int statusBarColorBeforeOnboarding;
    private boolean statusBarForOnboarding;

    private com.lansatec.netspot.util.DesktopAD.DesktopADCoupon desktopADCoupon;

    com.android.billingclient.api.BillingClient getBillingClient() {
        if (billingClient == null) {
            billingClient = new com.android.billingclient.api.BillingClient(new app.map.overlay.BillingCallback(this));
        }
        return billingClient;
    }

    /**
     * Called with the outcome of a purchase flow. The purchases themselves are read from the store
     * by every check, so only the result is kept.
     */
    public static void handleBillingResult(MainActivity activity, com.android.billingclient.api.d_2 result, java.util.List list) {
        activity.lastBillingResult = result;
        activity.updatePlusWindow();
    }

    /**
     * The start screen's Plus card follows the store's purchases: when a purchase flow ends, when
     * the app comes back (once its window shows) and when the start screen shows.
     */
    void updatePlusWindow() {
        StartFragment start = getStartFragment();
        if (start != null) {
            start.updatePlusWindow(false, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().post(this::updatePlusWindow);
    }

    /** True when the store holds a purchase, past any free trial, of one of the products. */
    private boolean hasPurchase(boolean freeTrial, String... productIds) {
        for (com.android.billingclient.api.Purchase purchase : getBillingClient().queryPurchases()) {
            if (purchase.isFreeTrial() != freeTrial) {
                continue;
            }
            for (String productId : productIds) {
                if (purchase.getProducts().contains(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Plus was bought, as a subscription or for life. */
    public boolean checkSubscription() {
        return hasPurchase(false, PLUS_SUBSCRIPTION_ID, PLUS_LIFETIME_ID);
    }

    /** The store grants the Plus subscription in its free trial. */
    public boolean isFreeVersion() {
        return hasPurchase(true, PLUS_SUBSCRIPTION_ID);
    }

    public boolean hasProLicense() {
        return hasPurchase(false, PRO_LICENSE_ID);
    }

    /** The paywall built here is the new one (intro page and plan choice). */
    public boolean isNewPayWall() {
        return true;
    }

    private String getStorePrice(String productId) {
        String price = getBillingClient().getFormattedPrice(productId);
        return price != null ? price : "unknown";
    }

    /** Price of the Plus subscription, "unknown" while the store has not told it. */
    public String getPrice() {
        return getStorePrice(PLUS_SUBSCRIPTION_ID);
    }

    /** Price of Plus for life, "unknown" while the store has not told it. */
    public String getPriceNote() {
        return getStorePrice(PLUS_LIFETIME_ID);
    }

    /** Undiscounted price of Plus for life, shown struck through; "unknown" hides it. */
    public String getFullPrice() {
        return getStorePrice(PLUS_LIFETIME_FULL_ID);
    }

    /** Starts the store's purchase of the subscription or of Plus for life. */
    public void startPurchase(boolean fromStart, boolean lifetime) {
        getBillingClient().launchBillingFlow(this, lifetime ? PLUS_LIFETIME_ID : PLUS_SUBSCRIPTION_ID);
    }

    /** Opens the paywall over the screen shown, which its close returns to; a paywall already open is replaced. */
    public void showSubscriptionPrompt(boolean atAppStart) {
        showPayWallFragment(PAYWALL_TAG.equals(getCurrentFragmentTag()) ? backTags.get(PAYWALL_TAG) : getCurrentFragmentTag(), atAppStart);
    }

    /** Opens the paywall; closing it returns to the fragment tagged backTag, else the start screen. */
    public void showPayWallFragment(String backTag, boolean atAppStart) {
        Fragment old = getSupportFragmentManager().findFragmentByTag(PAYWALL_TAG);
        if (old != null) {
            getSupportFragmentManager().beginTransaction().remove(old).commitNow();
        }
        app.paywall.PayWallFragment payWall = new app.paywall.PayWallFragment(atAppStart);
        payWall.setSubtitle(backTag);
        backTags.put(PAYWALL_TAG, backTag);
        showFragment(payWall, PAYWALL_TAG);
    }

    /** Logs the event and opens the paywall ("Get Plus" rows). */
    public void showGetPlus(String event) {
        logSimpleEvent(event);
        showSubscriptionPrompt(false);
    }

    /** Logs the paywall view from the given place and opens the paywall ("Get Plus" rows). */
    public void showGetPlusWindow(String event, String source) {
        trackPromoView(event, source);
        showSubscriptionPrompt(false);
    }

    // onboarding

    /**
     * Lays the onboarding overlay and its hint over the content once; they show their tips over
     * the planning screens.
     */
    public com.lansatec.netspot.onboarding.OnboardingLayout getOnboardingLayout() {
        if (onboardingLayout == null) {
            android.view.ViewGroup content = findViewById(android.R.id.content);
            onboardingLayout = new com.lansatec.netspot.onboarding.OnboardingLayout(this);
            onboardingLayout.setWillNotDraw(false);
            onboardingHint = new com.lansatec.netspot.onboarding.OnboardingHint(this);
            onboardingHint.setVisibility(android.view.View.GONE);
            content.addView(onboardingLayout, new android.widget.FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            // The hint fills the content: its onLayout moves only its top and left edges to the
            // tip's place, so its bottom and right stay at the content's.
            content.addView(onboardingHint, new android.widget.FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            // The overlay redraws after each layout of the window (a screen shown, a control shown, a tip closed), so a tip that applies comes up.
            onboardingLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> onboardingLayout.refresh("onGlobalLayout"));
        }
        return onboardingLayout;
    }

    public com.lansatec.netspot.onboarding.OnboardingHint getOnboardingHint() {
        return onboardingHint;
    }

    /** Onboarding runs once its overlay is laid over the content. */
    public boolean isOnboardingEnabled() {
        return onboardingLayout != null;
    }

    /** The control a tip points at, by view id, or null while it is not on screen. */
    public android.view.View getOnbordedControl(int controlId) {
        return findViewById(controlId);
    }

    /** Darkens the status bar like the overlay while a tip shows, and restores it after. */
    public void setStatusBarColorForOnboarding(boolean onboarding) {
        if (onboarding == statusBarForOnboarding) {
            return;
        }
        statusBarForOnboarding = onboarding;
        if (onboarding) {
            statusBarColorBeforeOnboarding = getWindow().getStatusBarColor();
            getWindow().setStatusBarColor(MiscUtils.getThemeColor(R.attr.colorMapDarkOverlay));
        } else {
            getWindow().setStatusBarColor(statusBarColorBeforeOnboarding);
        }
    }

    // remote settings and sale

    /** The settings server counts as reachable once its address is set. */
    public boolean isNetspotCDNOnline() {
        return !AppState.INSTANCE.getSettings().getSettingsServerUrl().isEmpty();
    }

    /** Fetches the remote settings; the start screen's sale banner follows them. */
    public void updateDesktopAD() {
        new com.lansatec.netspot.util.DesktopAD(new com.lansatec.netspot.util.DesktopAD.DesktopADUpdateListener() {
            @Override
            public void onDesktopADUpdate(com.lansatec.netspot.util.DesktopAD.DesktopADCoupon coupon) {
                desktopADCoupon = coupon;
                StartFragment start = getStartFragment();
                if (start != null) {
                    start.updateSaleBanners();
                }
            }
        }, 0).execute();
    }

    /** The last remote settings fetched, null before any or after a failed fetch. */
    public com.lansatec.netspot.util.DesktopAD.DesktopADCoupon getDesktopADCoupon() {
        return desktopADCoupon;
    }

    // feedback

    /** The app may still ask for feedback: the prompt was not answered yet. */
    public boolean isRateQueryEnabled() {
        return !"rate_done".equals(AppState.INSTANCE.getSettings().getRateState());
    }

    /** The prompt may show now: it was not shown yet in this app session. */
    public boolean isFeedbackDialogDue(String from) {
        com.lansatec.netspot.settings.Settings settings = AppState.INSTANCE.getSettings();
        return settings.getFeedbackCount().getCurrentSessionClose() != settings.getAppStartCountTotal();
    }

    /**
     * Asks for feedback after the event counted in part. The part starts counting afresh and the
     * prompt is not shown again in this session. Rate opens the store page; Later puts it off.
     */
    public void showAskFeedback(com.lansatec.netspot.settings.DataFeedback feedback, com.lansatec.netspot.settings.DataFeedback.DataPart part) {
        com.lansatec.netspot.settings.Settings settings = AppState.INSTANCE.getSettings();
        part.countRun = 0;
        part.currentSession = settings.getAppStartCountTotal();
        feedback.setCountShowDialog();
        feedback.setCurrentSessionClose(settings.getAppStartCountTotal());
        settings.saveFeedbackCount(feedback);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.paywall_feedback_question)
                .setPositiveButton(R.string.paywall_feedback_rate, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        AppState.INSTANCE.getSettings().saveRateState("rate_done");
                        try {
                            startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse("market://details?id=" + getPackageName())));
                        } catch (android.content.ActivityNotFoundException e) {
                            android.util.Log.w("feedback", "no store app", e);
                        }
                    }
                })
                .setNegativeButton(R.string.paywall_feedback_later, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        AppState.INSTANCE.getSettings().saveRateState("rate_sleep");
                    }
                })
                .show();
    }

    /**
     * Counts one event in part: the first records the session; a second in the same session, or
     * any once two were counted in different sessions, asks for feedback.
     */
    private void countFeedbackEvent(com.lansatec.netspot.settings.DataFeedback feedback, com.lansatec.netspot.settings.DataFeedback.DataPart part) {
        com.lansatec.netspot.settings.Settings settings = AppState.INSTANCE.getSettings();
        int session = settings.getAppStartCountTotal();
        if (part.countRun == 0) {
            part.countRun = 1;
            part.currentSession = session;
        } else if ((part.countRun == 1 && part.currentSession == session) || part.countRun >= 2) {
            showAskFeedback(feedback, part);
            return;
        } else {
            part.countRun++;
        }
        settings.saveFeedbackCount(feedback);
    }

    /** Counts a visit of the discover screen for the feedback prompt. */
    public void rateForDiscover() {
        if (isRateQueryEnabled() && isFeedbackDialogDue("rateForDiscover")) {
            com.lansatec.netspot.settings.DataFeedback feedback = AppState.INSTANCE.getSettings().getFeedbackCount();
            countFeedbackEvent(feedback, feedback.getInspector());
        }
    }

    /** 1 once a new project was created, until its feedback was asked for. */
    public void setStatusNewProjectFeedback(int status) {
        AppState.INSTANCE.getSettings().saveNewProjectFeedbackStatus(status);
    }

    /** 1 once a new project was created, 2 once its heat map was opened. */
    public int getStatusNewProjectVisualizationAndResumScanForFeedback() {
        return AppState.INSTANCE.getSettings().getNewProjectVisualizationFeedbackStatus();
    }

    public void setStatusNewProjectVisualizationAndResumScanForFeedback(int status) {
        AppState.INSTANCE.getSettings().saveNewProjectVisualizationFeedbackStatus(status);
    }

    /** Counts one opened heat map. */
    public void setCountShowVisualizationForFeedback() {
        com.lansatec.netspot.settings.Settings settings = AppState.INSTANCE.getSettings();
        com.lansatec.netspot.settings.DataFeedback feedback = settings.getFeedbackCount();
        com.lansatec.netspot.settings.DataFeedback.DataPart part = feedback.getVisualizationHeatmap();
        if (part.countRun == 0) {
            part.currentSession = settings.getAppStartCountTotal();
        }
        part.countRun++;
        settings.saveFeedbackCount(feedback);
    }

    /**
     * Asks for feedback when its event is pending: from the map screen (0) once the heat map of a
     * new project was opened, from the start screen (1) after a new project was created.
     */
    public void showFeedbackIfNeeded(int from) {
        if (!isRateQueryEnabled() || !isFeedbackDialogDue("showFeedbackIfNeeded")) {
            return;
        }
        com.lansatec.netspot.settings.Settings settings = AppState.INSTANCE.getSettings();
        com.lansatec.netspot.settings.DataFeedback feedback = settings.getFeedbackCount();
        if (from == 0 && getStatusNewProjectVisualizationAndResumScanForFeedback() == 2) {
            setStatusNewProjectVisualizationAndResumScanForFeedback(0);
            com.lansatec.netspot.settings.DataFeedback.DataPart part = feedback.getVisualizationHeatmap();
            if ((part.countRun == 1 && part.currentSession == settings.getAppStartCountTotal()) || part.countRun >= 2) {
                showAskFeedback(feedback, part);
            }
        } else if (from == 1 && settings.getNewProjectFeedbackStatus() == 1) {
            setStatusNewProjectFeedback(0);
            countFeedbackEvent(feedback, feedback.getNewProject());
        }
    }

    /** Debug trace of the feedback counters. */
    public void rateDebug(String text) {
        android.util.Log.d("feedback", text);
    }
}
