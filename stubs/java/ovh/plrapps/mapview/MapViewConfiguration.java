/*
 * Stand-in for ovh.plrapps:mapview (not served): MapViewConfiguration, what a MapView shows: a
 * map of fullWidth x fullHeight pixels cut in square tiles of tileSize read from a
 * TileStreamSource (app.tiles, the library's TileStreamProvider), with the scale limits, the
 * tile options (app.tiles.TileStyle), and the heat-map visualisation and marker mode drawn with
 * the tiles.
 */
package ovh.plrapps.mapview;

import app.tiles.TileStreamSource;
import app.tiles.TileStyle;
import ovh.plrapps.mapview.view.HeatMapVisualisation;
import ovh.plrapps.mapview.view.HeatMapVisualization;
import ovh.plrapps.mapview.view.MarkersMode;

public class MapViewConfiguration {
    final int levelCount;
    final int fullWidth;
    final int fullHeight;
    final int tileSize;
    final TileStreamSource tileStreamProvider;
    final HeatMapVisualisation heatMapVisualisation;
    HeatMapVisualization heatMapVisualization;
    final MarkersMode markersMode;
    float minScale = 0f;
    float maxScale = 2f;
    float startScale = 0f;
    MinimumScaleMode minimumScaleMode = MinimumScaleMode.FIT;
    TileStyle tileOptions = new TileStyle() {
    };

    public MapViewConfiguration(int levelCount, int fullWidth, int fullHeight, int tileSize,
                                TileStreamSource tileStreamProvider,
                                HeatMapVisualisation heatMapVisualisation, MarkersMode markersMode) {
        this.levelCount = levelCount;
        this.fullWidth = fullWidth;
        this.fullHeight = fullHeight;
        this.tileSize = tileSize;
        this.tileStreamProvider = tileStreamProvider;
        this.heatMapVisualisation = heatMapVisualisation;
        this.markersMode = markersMode;
    }

    /** The same with the visualisation under the library's other spelling (drawn per tile as well). */
    public MapViewConfiguration(int levelCount, int fullWidth, int fullHeight, int tileSize,
                                TileStreamSource tileStreamProvider,
                                HeatMapVisualization heatMapVisualization, MarkersMode markersMode) {
        this(levelCount, fullWidth, fullHeight, tileSize, tileStreamProvider, (HeatMapVisualisation) null, markersMode);
        this.heatMapVisualization = heatMapVisualization;
    }

    public MapViewConfiguration setMaxScale(float maxScale) {
        this.maxScale = maxScale;
        return this;
    }

    public MapViewConfiguration setMinScale(float minScale) {
        this.minScale = minScale;
        return this;
    }

    public MapViewConfiguration setMinimumScaleMode(MinimumScaleMode minimumScaleMode) {
        this.minimumScaleMode = minimumScaleMode;
        return this;
    }

    /** The scale the map opens at, kept within the scale limits. */
    public MapViewConfiguration setStartScale(float startScale) {
        this.startScale = startScale;
        return this;
    }

    public MapViewConfiguration setTileOptions(TileStyle tileOptions) {
        if (tileOptions != null) {
            this.tileOptions = tileOptions;
        }
        return this;
    }
}
