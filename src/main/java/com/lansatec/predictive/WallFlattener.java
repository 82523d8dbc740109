package com.lansatec.predictive;

import java.util.Collection;
import java.util.function.Function;

/**
 * Flattens the values of a wall's join map: each value (the list of walls joined at one point)
 * becomes a stream of its walls.
 */
public final class WallFlattener implements Function {
    @Override
    public Object apply(Object joined) {
        return ((Collection) joined).stream();
    }
}
