/*
 * Matches hidden maps, so removeIf in MapAdapter.loadMaps drops them.
 */
package app.map.ui;

import app.map.model.MapData;

import java.util.function.Predicate;

public final class MapFilterPredicate implements Predicate {
    @Override
    public final boolean test(Object object) {
        return MapAdapter.isMapHidden((MapData) object);
    }
}
