/*
 * Applies the stored int key to each WallEditDialog.WallSettings it receives through
 * Settings.applyIntKey; other argument types fail the cast.
 */
package com.lansatec.netspot.settings;

import java.util.function.Consumer;

import app.router.WallEditDialog;

public final class SettingIntConsumer implements Consumer {
    public final int key;

    public SettingIntConsumer(int key) {
        this.key = key;
    }

    @Override
    public void accept(Object t) {
        Settings.applyIntKey(this.key, (WallEditDialog.WallSettings) t);
    }
}
