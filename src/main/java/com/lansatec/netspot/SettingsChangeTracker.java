/*
 * Remembers the last seen theme style, access point view, connection view type and graph maximum Y
 * from Settings, and reports whether any of them has changed. The constructor takes the first
 * snapshot. Each hasChanges call compares the current settings against the snapshot and stores any
 * new value it finds, so the same change is not reported again.
 */
package com.lansatec.netspot;

import com.lansatec.netspot.settings.Settings;
import com.lansatec.netspot.settings.ThemeStyle;

import view.AccessPointView;
import view.ConnectionViewType;

class SettingsChangeTracker {
    private AccessPointView accessPointView;
    private ConnectionViewType connectionViewType;
    private int graphMaximumY;
    private ThemeStyle themeStyle;

    SettingsChangeTracker(Settings settings) {
        setThemeStyle(settings.getThemeStyle());
        setAccessPointView(settings.getAccessPointView());
        setConnectionViewType(settings.getConnectionViewType());
        setGraphMaximumY(settings.getGraphMaximumY());
    }

    /**
     * The comparison calls equals on the stored value, so that value must not be null. A value
     * that differs replaces the stored one.
     */
    private boolean updateAccessPointView(Settings settings) {
        AccessPointView accessPointView = settings.getAccessPointView();
        boolean changed = !getAccessPointView().equals(accessPointView);
        if (changed) {
            setAccessPointView(accessPointView);
        }
        return changed;
    }

    private boolean updateConnectionViewType(Settings settings) {
        ConnectionViewType connectionViewType = settings.getConnectionViewType();
        boolean changed = !getConnectionViewType().equals(connectionViewType);
        if (changed) {
            setConnectionViewType(connectionViewType);
        }
        return changed;
    }

    private boolean updateGraphMaximumY(Settings settings) {
        int graphMaximumY = settings.getGraphMaximumY();
        // This is a plain int comparison. For example, stored 100 against settings 120 reports a
        // change and stores 120, and the next call with 120 reports none.
        boolean changed = graphMaximumY != getGraphMaximumY();
        if (changed) {
            setGraphMaximumY(graphMaximumY);
        }
        return changed;
    }

    private boolean updateThemeStyle(Settings settings) {
        ThemeStyle themeStyle = settings.getThemeStyle();
        boolean changed = !getThemeStyle().equals(themeStyle);
        if (changed) {
            setThemeStyle(themeStyle);
        }
        return changed;
    }

    private void setAccessPointView(AccessPointView accessPointView) {
        this.accessPointView = accessPointView;
    }

    private void setConnectionViewType(ConnectionViewType connectionViewType) {
        this.connectionViewType = connectionViewType;
    }

    private void setGraphMaximumY(int graphMaximumY) {
        this.graphMaximumY = graphMaximumY;
    }

    private void setThemeStyle(ThemeStyle themeStyle) {
        this.themeStyle = themeStyle;
    }

    AccessPointView getAccessPointView() {
        return this.accessPointView;
    }

    ConnectionViewType getConnectionViewType() {
        return this.connectionViewType;
    }

    int getGraphMaximumY() {
        return this.graphMaximumY;
    }

    ThemeStyle getThemeStyle() {
        return this.themeStyle;
    }

    /**
     * The || chain stops at the first field that differs, so the fields after it are neither
     * compared nor stored on that call. For example, if the theme and the graph maximum both
     * change, the first call updates only the theme, and the next call reports the graph change.
     */
    boolean hasChanges(Settings settings) {
        return updateThemeStyle(settings) ||
                updateAccessPointView(settings) ||
                updateConnectionViewType(settings) ||
                updateGraphMaximumY(settings);
    }
}
