/*
 * Maps a String to its trimmed form; a null input throws.
 */
package com.lansatec.netspot.settings;

import java.util.function.Function;

public final class StringTrimmer implements Function {
    @Override
    public Object apply(Object t) {
        return ((String) t).trim();
    }
}
