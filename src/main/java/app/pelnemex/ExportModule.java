/*
 * Declares one export call that takes map data and its view and returns a boolean.
 */
package app.pelnemex;

import com.lansatec.netspot.menu.mapview.MapViewExtended;

import com.lansatec.netspot.core.map.Map;

public interface ExportModule {
	boolean export(Map mapData, MapViewExtended mapView);
}
