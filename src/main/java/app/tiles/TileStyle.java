/*
 * Per-tile styling hooks whose defaults give a 0.07 threshold and no color filter for every tile.
 */
package app.tiles;

import android.graphics.ColorFilter;

public interface TileStyle {

    default float getThreshold(){
        return 0.07f;
    }

    default ColorFilter colorFilterFor(int zoom, int row, int col) {
        return null;
    }


}
