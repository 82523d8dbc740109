/*
 * Passes the stored int key and a WallEditDialog.WallSettings argument to Settings.checkIntKey;
 * other argument types fail the cast.
 */
package com.lansatec.netspot.settings;

import java.util.function.Predicate;

import app.router.WallEditDialog;

public final class SettingIntCheckPredicate implements Predicate {
    public final int key;

    public SettingIntCheckPredicate(int key) {
        this.key = key;
    }

    @Override
    public boolean test(Object t) {
        return Settings.checkIntKey(this.key, (WallEditDialog.WallSettings) t);
    }
}
