/*
 * Equality and hashing use only zoom, row, col and subSample, not bitmap.
 */
package app.tiles

import android.graphics.Bitmap
import android.graphics.Paint

data class Tile(val zoom: Int, val row: Int, val col: Int, val subSample: Int) {
    lateinit var bitmap: Bitmap
    var paint: Paint? = null
}
