/*
 * Maps a WallSegment to the value its getUniqueId returns.
 */
package com.lansatec.predictive;

import java.util.function.Function;

public final class ItemResultFunction implements Function {
    @Override
    public Object apply(Object t) {
        return ((WallSegment) t).getUniqueId();
    }
}
