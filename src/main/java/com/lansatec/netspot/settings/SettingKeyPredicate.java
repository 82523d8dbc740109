/*
 * Tests a String key with Settings.isValidKey; non-String arguments fail the cast.
 */
package com.lansatec.netspot.settings;

import java.util.function.Predicate;

public final class SettingKeyPredicate implements Predicate {
    @Override
    public boolean test(Object t) {
        return Settings.isValidKey((String) t);
    }
}
