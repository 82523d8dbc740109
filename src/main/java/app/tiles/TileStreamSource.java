/*
 * Opens an input stream for the tile at a given zoom, row and column.
 */
package app.tiles;

import java.io.InputStream;

public interface TileStreamSource {
    InputStream openStream(int zoom, int row, int column);
}
