/*
 * Keeps the app-wide objects in one enum singleton. init builds the settings, store, service,
 * Wi-Fi scanner and presenter and records the activity, and the public getters give them to the
 * rest of the app. Every getter returns null until init has run.
 */
package com.lansatec.netspot;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.lansatec.netspot.settings.Settings;

import core.AppStore;
import core.NetSpotService;
import presenter.AppPresenter;
import app.map.overlay.RenderConfig;
import com.lansatec.netspot.wifi.scanner.Scanner;

public enum AppState {
    /**
     * The single constant makes the enum a process-wide singleton, and every field below belongs
     * to it.
     */
    INSTANCE;

    private Settings settings;
    private MainActivity activity;
    private Scanner wifiController;
    private NetSpotService service;
    private AppStore store;
    private RenderConfig appFlags;
    private AppPresenter presenter;

    void init(MainActivity mainActivity, boolean isDemoBuild) {
        Context context = NetSpotHelper.getAppContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The no-argument Handler binds to the Looper of the calling thread, so init must run on a
        // thread that has one, such as the main thread.
        Handler wifiHandler = new Handler();

        Settings settings = new Settings();

        RenderConfig appFlags = new RenderConfig(isDemoBuild);

        setActivity(mainActivity);
        setAppFlags(appFlags);
        setStore(new AppStore());
        // Defaults are filled in before this one Settings object is stored and passed to the
        // scanner and the presenter, so all three share an instance that already holds its
        // defaults.
        settings.initializeDefaultValues();
        setSettings(settings);
        setService(new NetSpotService());
        setWifiController(new Scanner(wifiManager, wifiHandler, settings));
        setPresenter(new AppPresenter(settings));
    }

    void setAppFlags(RenderConfig appFlags) {
        this.appFlags = appFlags;
    }

    void setStore(AppStore store) {
        this.store = store;
    }

    void setPresenter(AppPresenter presenter) {
        this.presenter = presenter;
    }

    void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    void setWifiController(Scanner wifiController) {
        this.wifiController = wifiController;
    }

    void setSettings(Settings settings) {
        this.settings = settings;
    }

    void setService(NetSpotService service) {
        this.service = service;
    }

    public RenderConfig getAppFlags() {
        return this.appFlags;
    }

    public AppStore getStore() {
        return this.store;
    }

    public AppPresenter getPresenter() {
        return this.presenter;
    }

    public MainActivity getActivity() {
        return this.activity;
    }

    public Scanner getWifiController() {
        return this.wifiController;
    }

    public Settings getSettings() {
        return this.settings;
    }

    public NetSpotService getService() {
        return service;
    }
}
