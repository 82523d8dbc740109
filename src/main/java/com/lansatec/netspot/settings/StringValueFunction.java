/*
 * Maps a String through String.valueOf, so a null input becomes the text "null".
 */
package com.lansatec.netspot.settings;

import java.util.function.Function;

public final class StringValueFunction implements Function {
    @Override
    public Object apply(Object t) {
        return String.valueOf((String) t);
    }
}
