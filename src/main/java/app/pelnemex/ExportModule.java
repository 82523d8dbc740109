package app.pelnemex;

import com.lansatec.netspot.menu.mapview.MapViewExtended;

import mapdata.MapData;

public interface ExportModule {
	/**
	 * Returns false when the export is abandoned before completion.
	 */
	boolean export(MapData mapData, MapViewExtended mapView);
}
