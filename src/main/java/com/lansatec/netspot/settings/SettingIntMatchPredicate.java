/*
 * Tests a WallEditDialog.WallSettings against the stored int key through Settings.matchesIntKey;
 * arguments of other types fail the cast.
 */
package com.lansatec.netspot.settings;

import java.util.function.Predicate;

import app.router.WallEditDialog;

public final class SettingIntMatchPredicate implements Predicate {
    public final int key;

    public SettingIntMatchPredicate(int key) {
        this.key = key;
    }

    @Override
    public boolean test(Object t) {
        return Settings.matchesIntKey(this.key, (WallEditDialog.WallSettings) t);
    }
}
